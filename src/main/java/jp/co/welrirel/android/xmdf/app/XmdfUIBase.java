package jp.co.welrirel.android.xmdf.app;

import app.exception.ContentsManagerException;
import search.OnShowTextSearchBarListener;
import app.shelf.BookmarkStore;
import app.exception.BookmarkException;
import websearch.WebSearchDialog;
import widget.ResizeLayout;

import app.model.PurchaseItem;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;

import app.util.LogUtil2;
import app.util.LayoutMetrics;

import java.util.ArrayList;

import jp.telbevo.reader.commonmenu.viewer.CommonMenuFactory;
import jp.telbevo.reader.commonmenu.viewer.BookmarkAnimationTask;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.EventExecInfo;
import jp.co.welrirel.android.xmdf.KeyControlListener;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.app.view.ImeEditText;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.MediaListenerImpl;
import jp.co.welrirel.android.xmdf.depend.VibrationListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

/**
 * XMDFビューアのアプリ部の基底
 */

public class XmdfUIBase {
    /**
     * Includes the leading dot, so it can be compared directly with a file-name suffix.
     */
    public static final String ZBK_EXTENSION = ".zbk";

    public static final int MDPI_RESOLUTION = 0;
    public static final int HDPI_RESOLUTION = 4;
    public static final int XHDPI_RESOLUTION = 8;
    
    /**
     * Process-wide cache shared by every instance; 0 means not yet measured, so the first display
     * measured fixes the value for the life of the process.
     */
    private static float mDpi = 0;
    private static final float NO_DPI_ANALYZE = 0;
    private static final float DPI_CORRECTION_RANGE = 79; // ±79dpi以内なら同じ解像度と判定

    /**
     * Applies to vertical scrolling.
     */
    public static final int ADJUST_SCROLL_DISTANCE = 1000; // スクロール位置調整用量:縦スクロール
    /**
     * Upper bound on the length of a character selection.
     */
    public static final int CHARSELECT_MAX_LEN = 1000; // 文字選択の最大許容範囲値
    /**
     * Upper bound on the number of characters in a text search.
     */
    public static final int MAX_SEARCH_LENGTH = 255; // 文字列検索文字数の最大値
    
    private static final int DEFAULT_MAGNIFY = 100; // 拡大率の初期値
    
    private static final String SAVE_VIEW_STATE_KEY          = "ActiveViewSaveKey"; // ViewerStatusの取得用キー
    private static final String SAVE_SCALABLE_VIEW_ROTATE_KEY = "ScalableViewRotateSaveKey"; // ScalableViewの回転角度の保存用キー
    private static final String SAVE_BOOT_VIEWER = "IsDisplayBookmarkAnimation";
    
    private static final int INDEX_HEAD_BOOKMARK = 0; // ジャンプ用の先頭ブックマークIndex
    private static final int INDEX_TAIL_BOOKMARK = 1; // ジャンプ用の末尾ブックマークIndex
    
    // 保存ブックマークの状態 戻る/進む
    private static final int SAVE_BACKWARD = 0; // 戻る
    private static final int SAVE_FORWARD = 1; // 進む
    
    // アクティブビュー種別
    public static final int ACTIVE_VIEW_NORMAL = 0; // 縦横不可
    /**
     * Must match the value saved under SAVE_VIEW_STATE_KEY, because the restored state is compared
     * against these constants.
     */
    public static final int ACTIVE_VIEW_SCARABLE = 1; // 回転可
    public static final int ACTIVE_VIEW_BODY_SCALABLE = 2; // 文字可変
    
    // 文字選択中かどうか
    static boolean mIsTextSelected;
    
    // 文字選択のときのdistance
    private Point mDistance;
    
    // 文字選択生成時保持状態
    private int mOldCharSelState;
    private int mBaseLine;
    private TextOverlayView mPartialZoomView;
    private View mStartArrow;
    private View mEndArrow;
    
    // シリアルデータ復帰用の書籍データ
    private BookData mRestoreBookData;
    
    // 現在のコンテクスト
    private Context mContext = null;
    
    // 書籍設定
    private BookConfig mBookConfig;
    
    // 書籍オブジェクト
    private BookView mBookView = null;
    // しおり
    private BookMark mBookMark = null;
    // CharSelectEvent
    private EventExecInfo mCharSelectEvent = null;
    // 文字選択位置：画面座標
    private Point mTouchStartPoint = null;
    // リサイズ時の表示領域保存用
    private int mBaseWidth = 0; // 基準領域（幅）
    private int mBaseHeight = 0; // 基準領域（高さ）
    
    private static final int START_CHARACTER_SELECT_DELAY_TIME = 500;
    /**
     * Handler() binds to the Looper of the thread running the constructor, so this class must be
     * built on a thread that has one, normally the UI thread.
     */
    private Handler mHandler = new Handler(); // 長押し処理のディレイ用ハンドラ
    private boolean mIsLongToutch; // 長押し処理実行用フラグ
    
    // CoreからのIO操作用 Listener
    private XmdfImageDecoder mXmdfImageDecoder = null;
    private XmdfTimer mXmdfTimer = null;
    private VibrationListenerImpl mVibrator = null;
    private MediaListenerImpl mMediaListenerImp = null;
  
    
    // 本文表示用アクティブView(SurfaceView)
    private XmdfDraw mXmdfSurfaceView = null;
    // スクロールレイアウト
    private ScrollLayout mScrollLayout = null;
    // 検索用EditView
    private ImeEditText mSearchEditText = null;
    // 入力用ダイアログ
    private Dialog mInputDialog = null;
    // 検索結果無しダイアログ
    private Dialog mNotSearchResultDialog = null;
    // マーカー削除確認用ダイアログ
    private Dialog mMarkerDeleteDialog = null;
    // マーカーメモ設定用ダイアログ
    private Dialog mMarkerMemoDialog = null;
    // マーカーメモ設定時のエラーダイアログ
    private Dialog mMarkerMemoErrorDialog;
    // マーカーが複数のコンテンツに設定されていた場合のダイアログ
    private Dialog mMarkerMultipleMemoDialog = null;

    private static final int DISABLE_TAP_SCROLL = 0;
    private static final int ENABLE_TAP_SCROLL_DEPEND = 1;
    
    // リソース取得用Listener
    private OnRequestResourceListener mOnRequestResourceListener = null;
    
    // バックライトオンオフ取得用Listener
    private OnRequestBackLightListener mBackLightListener = null;
    
    // XmdfExceptionListener
    private OnXmdfExceptionListener mOnXmdfExceptionListener;

    // サイズ変更リスナー
    private ResizeLayout.OnSizeChangedListener mOnSizeChangedListener = null;
    // スクロールレイアウトのサイズ変更リスナー
    private ResizeLayout.OnSizeChangedListener mOnScrollLayoutSizeChangedListener;
    
    private GestureDetector.OnGestureListener mOnGestrueListener = null;
    private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = null;
    private OnXmdfCoreStateListener mOnXmdfCoreListener = null;
    private GestureDetector.SimpleOnGestureListener mXmdfUiBaseGestureDetector;
    private View.OnTouchListener mOnTouchListener;
    
    private DialogUtil.OnMarkerMemoCancelFuncListener mMarkerMemoCancelFuncListener;
    private DialogUtil.OnMarkerMemoFuncListener mMarkerMemoFuncListener;
    private DialogUtil.OnMarkerErrorListener mMarkerErrorListener;
    private DialogInterface.OnClickListener mMarkerDeleteButtonListener;
    private DialogInterface.OnClickListener mMarkerMemoEditConfirmDiscardNegativeButtonListener;
    private DialogInterface.OnCancelListener mCancelListener;
    // メモ付きマーカーの色
    private int mMemoMarkerColor;
    
    // メモなしマーカーの色
    private int mNoneMemoMarkerColor;

    // マーカー更新前のメモ
    private String mBeforeMemo;
    // 追加・変更保留時のメモ
    private String mMemoTemp;
    // 更新保留時のマーカー情報
    private MarkInfo mBackupMarkInfo;
    // 更新前のマーカーレコード
    private PurchaseItem mOldModel;
    // サム・コンテキストメニュー表示用リスナー
    private OnShowThumbListener mOnShowThumbListener;
    private OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener;
    private OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener;
    
    // マーカーメモ設定時の確認ダイアログ
    private AlertDialog mMarkerMemoDeleteConfirmDialog;
    // ジャンプ元ページ保存用リスナー
    private OnSaveJumpPageListener mOnSaveJumpPageListener;
    // 現在、画面に表示されているページのブックマーク
    private BookMark[] mCurrentPageBookmark;
    // フォントレイアウト情報
    private LayoutMetrics mFontLayoutInfo;
    // マーカーが削除されたかの判定文
    private boolean mIsDeleted;
    // 表示倍率の同期フラグ
    private boolean mIsSyncDisplayMagnify;
    
    // マーカーレコード一覧
    private ArrayList<PurchaseItem> mMarkerList;
    
    // コンテンツ位置情報一時保存用
    private MarkInfo mMarkInfo;

    // マーカーの選択状態
    private boolean mIsMarkerSelected;

    // 文字選択情報
    private PointerInfo mCharSelData;
    // 選択範囲の開始・終了アイコンの有効状態
    private boolean mIsThumbStartIconEnable;
    private boolean mIsThumbEndIconEnable;

    // ダイアログ表示用リスナー
    private OnShowDialogListener mOnShowInputDialogListener;
    private OnShowTextSearchBarListener mOnShowTextSearchBarListener;
    private ScrollLayout.OnFlingListener mOnFlingListener;
    private boolean mIsScroll;
    private boolean mIsEnableFling;
    private int mKeyCode;
    // キーリピート中かの判定
    private boolean mIsKeyRepeat;

    public static final float OPTIONMENU_RIGHT_TOUCHAREA  = 3.0f;
    public static final float OPTIONMENU_LEFT_TOUCHAREA   = 2.0f;
    public static final float OPTIONMENU_TOUCHAREA_DIVIDE_NUM = 5.0f;

    // マーカー同期完了フラグ
    private boolean mIsCompleteSyncMarker;
    
    
    private int mBinding;
    private static final int COMIC_SCROLL_AMOUNT            = 96;

    
    /** フォントサイズ変更状態 */
    private boolean mIsEnableFontSizeChange;
    
    /** EPUB-AEF */
    private boolean mIsEpubAef;

    /** 背景色 */
    private int mBgColor;

    // 読了後ガイダンス用
    private Handler mAfterReadingGuidanceToastHandler;
    private boolean isNeedAfterReadingGuidance;

    //文字列検索ダイアログ表示切り替え用フラグ
    static boolean   mShowWebSearchDialog;// ネット検索ダイアログを表示するかを示すフラグ true:ネット検索ダイアログ表示 false:設定ダイアログ表示
    /**
     * Public and shared with callers; static fields mShowWebSearchDialog and mWebSearchWord hold
     * state common to every instance.
     */
    public WebSearchDialog  mWebSearchDialog;// ネット検索設定ダイアログ
    /**
     * Static, so the last search word survives across instances of this class.
     */
    static  String   mWebSearchWord;
    private WebSearchDialog.WebSearchListener mWebSearchListener;
    private DialogInterface.OnClickListener mSearchEditTextOnClickListener;
    
    private KeyControlListener mKeyControlListener;
    
    // スクロールモードの状態
    private boolean mIsLineScroll;
    
    // スクロール時間
    private static final int SCROLL_DURATION = 300;

    // スクロール値
    private static final int PAGE_MOVE_AMOUNT               = 16;
    private static final int TEXT_SCROLL_AMOUNT             = 32;

    /** スクロール量 */
    private float mDistanceX;
    /** スクロール量 */
    private float mDistanceY;
    
    /** 移動無効フラグ */
    private boolean mDisableMove;
    
    /** スケール可能ビュー */
    private ScalableView mScalableView;
    
    /** リフロー用スケール可能ビュー */
    private TextScalableView mTextScalableView;
    
    private ScalableView    mWorkObject;
    
    /** 状態保存用 */
    private int mActiveViewState = ACTIVE_VIEW_NORMAL;

    /** スケール可能ビューの角度. */
    private int mScaleViewRotation = 0;

    // しおりアニメーション
    private BookmarkAnimationTask mViewerBookmarkAnimationAsyncTask;
    private boolean mIsDisplayBookmarkAnimation;
    private boolean mIsRequestBookmarkAnimation;
    private Handler mBookmark;
    private Runnable mBookmarkRunnable;
    
    private Handler mMarkerHandler;
    private KeyClickForMarker mMarkerRunnable;
    private ViewerContents mViewerContents;

    private int mCharSelState;
    
    private ScrollLayout.UiStatusListener mUiStatusListener;
    private CommonMenuFactory.CharSelectListener mCharSelectChangedListener;
    private CommonMenuFactory.MarkerSelectListener mMarkerSelectChangedListener;

    /**
     * Text-selection states held in mCharSelState and mOldCharSelState. 0 means no selection; 5 is
     * used only to deactivate a selection.
     */
    public static final int STATE_NOT_CHAR_SEL       = 0; // 文字選択なし
    public static final int STATE_CHAR_SEL_START     = 1; // 文字選択開始
    public static final int STATE_CHAR_SEL_FIX       = 2; // 文字選択確定(メニュー表示)
    public static final int STATE_CHAR_SEL_ADJUST_START  = 3; // 文字選択範囲調整開始	
    public static final int STATE_CHAR_SEL_ADJUST_END = 4; //選択範囲設定状態からの出力用(コンテキストメニュー表示処理など)
    public static final int STATE_CHAR_SEL_CANCEL    = 5; // 文字選択Deactive処理用

    /**
     * 0 is the only success value; every failure code is negative.
     */
    private static final int    MARKER_REGIST_RESULT_OK           = 0; // 登録・更新 成功
    private static final int    MARKER_REGIST_RESULT_ERROR        = -1;// 登録・更新 失敗
    private static final int    MARKER_REGIST_RESULT_NUMBER_OVER  = -2;// 登録・更新 個数限界突破
    private static final int    MARKER_REGIST_RESULT_STRING_OVER  = -3;// 登録・更新 文字数限界突破
    /**
     * Returned when the selected range overlaps more than one marker.
     */
    private static final int MARKER_REGIST_RESULT_MULTIPLE_MEMO = -4;// マーカ登録失敗(文字選択範囲に複数のマーカーを含むもの)

    // マーカーカラーデフォルト.
    private static final int MARKER_COLOR_DEFAULT = 0x61d6ff;
    
   
    /**
     * リソース取得用リスナ
     */
    public interface OnRequestResourceListener {
        public int getSearhHintResource();
        public int getTextCopyResource();
        public int getExceptionDialogMessageResource();
        public int getExceptionDialogButtonResource();
        public int getMovieStopResource();
        public int getMovieRestartResource();
        public int getMovieStopIcon();
        public int getMovieRestartIcon();
        public int getNotSearchResultListener();
    }

    
    //----------------------------------------------------------------------
    //   public method
    //----------------------------------------------------------------------
    
    /**
     * コンストラクタ
     * @param context 現在のコンテクスト
     */
    public XmdfUIBase(Context context, ScrollLayout scrollLayout, ScalableView scalableView,
            TextScalableView textScalableView, BookmarkAnimationTask viewerBookmarkAnimationAsyncTask) {
        // The delegated constructor gets a null exception listener; it is then replaced by the
        // context when the context implements the listener interface, otherwise it stays null.
        this(context, scrollLayout, scalableView, textScalableView, viewerBookmarkAnimationAsyncTask, null);
        if (context instanceof OnXmdfExceptionListener) {
            mOnXmdfExceptionListener = (OnXmdfExceptionListener) context;
        }
    }
    
    
    public static float getDpi(Context context) {
        // Delegates only on the first call; afterwards the cached value is returned without
        // touching the WindowManager.
        if(mDpi == 0) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            return getDpi(display);
        }
        return mDpi;
    }
    
    /**
     * ディスプレイのDPIを返す
     * 
     * @param display ディスプレイ
     * @return DPI値
     */
    public static float getDpi(Display display) {
        // Computed only once; later calls return the cached value even for a different Display.
        if(mDpi == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            mDpi = metrics.xdpi;
            // A horizontal DPI below 120 is treated as unreliable and replaced by a fixed 160.
            if(mDpi < 120) {
                mDpi = 160;
            } else if(Math.abs(mDpi - metrics.densityDpi) > DPI_CORRECTION_RANGE
            || Math.abs(mDpi - metrics.ydpi) > DPI_CORRECTION_RANGE) {
                mDpi = metrics.densityDpi;
            }
        }
        return mDpi;
    }
    
    /**
     * マーカーを登録する。更新対象のマーカーはDBとコアから消去する
     * @param addRecord 登録するマーカー
     * @param updateList 消去するマーカーの一覧
     */
    private void registMarker(PurchaseItem addRecord, ArrayList<PurchaseItem> updateList) {
        // Old markers are removed from the database before each one is cleared in the core, and
        // the new record is inserted only after every old one is gone. A BookmarkException at any
        // step skips the rest of the loop and the insert.
        try {
            if (updateList != null) {
                for (PurchaseItem updateRecord : updateList) {
                    BookmarkStore.getInstance().deleteMarkerByOffset(
                            mViewerContents.getContentsId(), 
                            mViewerContents.getContentsNo(),
                            updateRecord.getDuration(), 
                            updateRecord.getSize()
                                                    );
                    MarkInfo delMark = new MarkInfo(
                            updateRecord.getStartTime(), updateRecord.getEndTime(), 
                            updateRecord.getDuration(), updateRecord.getSize(), 
                            updateRecord.getCategory(), updateRecord.getPrice(), 0, 
                            updateRecord.getMinAge().intValue());
                    // The color set here decides which marker the core clears, so it must match
                    // how the marker was drawn: an empty note takes the no-memo color. A null note
                    // does not equal "" and takes the memo color.
                    if ("".equals(updateRecord.getNote())) {
                        delMark.setMarkColor(mNoneMemoMarkerColor);
                    } else {
                        delMark.setMarkColor(mMemoMarkerColor);
                    }
                    // The delMark constructor arguments take the record's offsets and category in
                    // the order the core expects; 0 is passed as a fixed argument.
                    this.mBookView.getMarkController().clearUserMark(delMark);
                }
            }
            BookmarkStore.getInstance().insertMarker(addRecord);
            // The same empty-note rule picks the color for the new marker.
            if ("".equals(addRecord.getNote())) {
                setMarkColor(mNoneMemoMarkerColor);
            } else {
                setMarkColor(mMemoMarkerColor);
            }
            // The core is given mMarkInfo, not addRecord, so mMarkInfo must already describe the
            // same range as addRecord before this call.
            this.mBookView.getMarkController().setUserMark(mMarkInfo);
        } catch (BookmarkException e) {
            LogUtil2.logForced("\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u9023\u643a\u30a8\u30e9\u30fc[\u30de\u30fc\u30ab\u30fc\u767b\u9332(ContentsManagerException)]:" + e.getMessage());
            // On a database failure the marker is taken back out of the core, so the screen does
            // not show a marker that was never stored.
            this.mBookView.getMarkController().clearUserMark(mMarkInfo);
        } catch (Exception e) {
            LogUtil2.logForced("\u30b3\u30a2\u30fc\u9023\u643a\u30a8\u30e9\u30fc[\u30de\u30fc\u30ab\u30fc\u767b\u9332(Exception)]:" + e.getMessage());
        }
    }
    
    /**
     * 本文または辞書の表示フローかどうかを調べる
     * @return true:該当する
     */
    public boolean isDisplayFlowBodyOrWord(int category) {
        // category is a bit set. Bit 0x01 or bit 0x20 means body or dictionary, so 0x21, 0x01 and
        // 0x20 all return true.
        boolean result = false;
        if (((category & 1) == 1) ||
             ((category & 0x20) == 0x20)) {
             result = true;
        }
        return result;
    }
    
    /**
     * コミックの表示フローかどうかを調べる
     * @return true:該当する
     */
    public boolean isDisplayFlowComic(int category) {
        boolean result = false;
        // Bit 0x04 is checked alone, so a category can be both comic and search. For example, 6
        // has bits 0x04 and 0x02.
        if ((category & 4) == 4) {
            result = true;
        }
        return result;
    }
    
    /**
     * 検索の表示フローかどうかを調べる
     * @return true:該当する
     */
    public boolean isDisplayFlowSearch(int category) {
        boolean result = false;
        // Bit 0x02 is checked alone, so 0x03 counts as both search and body.
        if ((category & 2) == 2) {
            result = true;
        }
        return result;
    }
    
    /**
     * 表示中のコンテンツが本文または辞書の表示フローかどうかを調べる
     * @return true:該当する
     */
    public boolean isDisplayFlowBodyOrWord() {
        // The category comes from the active contents, so the result follows whichever content is
        // active at call time.
        return isDisplayFlowBodyOrWord(getActiveContentsInfo());
    }
    
    /**
     * 表示中のコンテンツがコミックの表示フローかどうかを調べる
     * @return true:該当する
     */
    public boolean isDisplayFlowComic() {
        return isDisplayFlowComic(getActiveContentsInfo());
    }
    
    /**
     * 表示中のコンテンツが検索の表示フローかどうかを調べる
     * @return true:該当する
     */
    public boolean isDisplayFlowSearch() {
        return isDisplayFlowSearch(getActiveContentsInfo());
    }
    
    //----------------------------------------------------------------------
    //   interface
    //----------------------------------------------------------------------
    public interface OnXmdfCoreStateListener {
        /**
         * Values passed as operationType to onChange.
         */
        public static final byte STATE_OPENED = 0; // オープンしているコンテンツ一覧
        public static final byte STATE_AREA_COPY_START = 1; // ブロックコピー状態監視
        public static final byte STATE_AREA_COPY_END = 2; // ブロックコピー削除監視
        public static final byte STATE_SEARCH_RESULT = 3; // 検索コンテンツの最後まで見終わった監視
        public static final byte STATE_COMIC_PAGE = 4; // コミック単ページ表示状態監視
        public static final byte STATE_INDEX = 5; // インデックスデータ監視
        public static final byte STATE_BOOKINFO  = 6; // 解説処理監視

        /**
         * operationType is one of the STATE_ byte constants above; isMinus is passed through
         * unchanged.
         */
        public void onChange(byte operationType, boolean isMinus);
    }

    public interface OnXmdfExceptionListener {
        public void onXmdfException(Exception exception);
    }

    public interface OnRequestBackLightListener {
        public BackLightListenerImpl getBackLightListener();
    }

    public interface OnShowDialogListener {
        public void showInputDialogListener(Dialog dialog);
        public void showNotSearchResultDialogListener(Dialog dialog);
    }

    public interface OnSaveJumpPageListener {
        /**
         * state is SAVE_BACKWARD or SAVE_FORWARD.
         */
        public void saveStateListener(int state, BookMark bookMark);
    }

    public interface OnShowThumbListener {
        public void hideListener();
        /**
         * The two flags say whether the start and end handles of the selection may be dragged.
         */
        public void showListener(PointerInfo pointerInfo, boolean isStartEnable, boolean isEndEnable);
    }

    public interface OnShowContextMenuListener {
        public void hideListener();
        public boolean isShown();
        public void showListener(PointerInfo pointerInfo);
    }
        
        // キーリピート判定用Runnable
        private final Runnable mKeyRunnable;

}
