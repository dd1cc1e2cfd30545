package jp.co.welrirel.android.xmdf.app;
import app.exception.ContentsManagerException;
import app.shelf.BookmarkStore;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.View;

import app.util.DisplayUtil;
import app.util.LogUtil2;

import app.model.PurchaseItem;

import java.util.ArrayList;

import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.commonmenu.viewer.BookmarkAnimationTask;
import jp.telbevo.reader.viewer.ViewerContents;
import app.exception.BookmarkException;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.EventExecInfo;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.app.view.ImeEditText;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

/**
 * XMDFビューアのUI処理.
 */
public class XmdfUIBase {
    /** コンテキスト */
    private Context mContext = null;
    /** 描画処理用Java側のC側操作オブジェクト */
    private BookView mBookView = null;
    /** クリック座標情報 */
    private PointerInfo mCharSelData;
    /** クリックイベント情報 */
    private EventExecInfo mCharSelectEvent = null;
    /** SurfaceViewオブジェクト */
    private XmdfDraw mXmdfSurfaceView = null;
    /** スクロールレイアウトオブジェクト */
    private ScrollLayout mScrollLayout = null;
    /** 検索エディットテキスト */
    private ImeEditText mSearchEditText = null;
    /** サムネイル画像呼び出し */
    private OnShowThumbListener mOnShowThumbListener;
    /** 文字選択時コンテキストメニュー呼び出し */
    private OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener;
    /** マーカークリックメニュー呼び出し */
    private OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener;
    /** 検索結果0件ダイアログオブジェクト */
    private Dialog mNotSearchResultDialog = null;
    /** マーカー削除確認ダイアログオブジェクト */
    private Dialog mMarkerDeleteDialog = null;
    /** マーカーメモダイアログオブジェクト */
    private Dialog mMarkerMemoDialog = null;
    /** Applicationが提供する外部クラスのイベントリスナ */
    private OnRequestResourceListener mOnRequestResourceListener = null;
    /** ジェスチャ */
    private GestureDetector.OnGestureListener mOnGestrueListener = null;
    /** ダブルタップ */
    private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = null;
    /** コアが自身のステータスを変更した際に通知するリスナー */
    private OnXmdfCoreStateListener mOnXmdfCoreListener = null;
    /** 例外発生の通知リスナー */
    private OnXmdfExceptionListener mOnXmdfExceptionListener;
    /** 検索Viewのダイアログ表示非表示の通知リスナー  */
    private OnShowDialogListener mOnShowInputDialogListener;
    /** ジャンプ画面遷移時保存リスナー  */
    private OnSaveJumpPageListener mOnSaveJumpPageListener;
    /** フリング有効フラグ */
    private boolean mIsEnableFling;
    /** ロングタッチ状態 */
    private boolean mIsLongToutch;
    /** タッチイベントの移動量保持用(X座標) */
    private float mDistanceX;
    /** タッチイベントの移動量保持用(Y座標) */
    private float mDistanceY;
    /** 移動無効フラグ */
    private boolean mDisableMove;
    /** 拡大縮小Viewの処理実装 */
    private ScalableView mWorkObject;
    /** アクティブViewステータス */
    private int mActiveViewState;
    /** ScaleViewを起動した際の画面向き */
    private int mScaleViewRotation;
    /** マーカー情報バックアップ用 */
    private MarkInfo mBackupMarkInfo;
    /** 文字選択の状態 */
    private int mCharSelState;
    /** 移動量 */
    private Point mDistance;
    /** ViewerContents保持用オブジェクト */
    private ViewerContents mViewerContents;
    /** 現在ページのブックマーク情報 */
    private BookMark[] mCurrentPageBookmark;
    /** 操作対象のマーカー情報 */
    private MarkInfo mMarkInfo;
    /** マーカー情報バックアップ用XMDFマーカーモデル */
    private PurchaseItem mOldModel;
    /** マーカーメモダイアログに表示するもともとのメモ保持用 */
    private String mBeforeMemo;
    /** 登録済みのマーカーの有効範囲削除を行う前の状態 */
    private int mOldCharSelState;
    /** マーカーメモダイアログで確認中に表示されるダイアログで使用する文字列 */
    private String mMemoTemp;
    /** メモ無しマーカーの色 */
    private int mNoneMemoMarkerColor;
    /** メモ有りマーカーの色 */
    private int mMemoMarkerColor;
    /** 部分ズームView */
    private TextOverlayView mPartialZoomView;
    /** ブックマーク表示アニメ */
    private BookmarkAnimationTask mViewerBookmarkAnimationAsyncTask;
    /** aef形式か判定用 */
    private boolean mIsEpubAef;
    /** 入力ダイアログ */
    private Dialog mInputDialog = null;
    /** マーカー削除済みフラグ */
    private boolean mIsDeleted;
    /** テキストライン移動実装フラグ */
    private boolean mIsLineScroll;
    /** 開始矢印View */
    private View mStartArrow;
    /** ダイアログのキャンセルリスナー */
    private DialogInterface.OnCancelListener mCancelListener;
    /** マーカーメモ破棄確認ダイアログの否定ボタンリスナー */
    private DialogInterface.OnClickListener mMarkerMemoEditConfirmDiscardNegativeButtonListener;
    /** 検索エディットテキストのクリックリスナー */
    private DialogInterface.OnClickListener mSearchEditTextOnClickListener;

    /**
     * マーカー登録処理.<br>
     * 1)マーカーの登録処理<br>
     * 2)再描画処理<br>
     *
     * @param reDrawFlag
     *            再描画制御済みフラグ。描画制御後にtrueとなる。
     * @param model
     *            マーカーのデータ
     * @param markList
     *            マーカー情報リスト
     */
    private void registMarker(boolean[] reDrawFlag, PurchaseItem model,
            ArrayList<PurchaseItem> markList) {
        // reDrawFlag is a one-element array used as an in/out flag, so drawControl runs once for a
        // whole batch of registMarker calls. If mBookView is null the flag stays false.
        if (mBookView != null && !reDrawFlag[0]) {
            mBookView.drawControl('\0');
            reDrawFlag[0] = true;
        }
        registMarker(model);
        // The model is added to markList even when mBookView is null and nothing was registered in
        // the core.
        markList.add(model);
    }

    /**
     * マーカー登録処理.<br>
     *
     * @param model
     *            マーカーのデータ
     */
    private void registMarker(PurchaseItem model) {
        MarkInfo markInfo = new MarkInfo();

        // These fields are read back in the same mapping createMarkerModel writes: flow index from
        // end time, start offset from duration, end offset from size.
        markInfo.setFlowIndex(model.getEndTime());
        markInfo.setStartOffset(model.getDuration());
        markInfo.setEndOffset(model.getSize());

        // マーカーの色
        if ("".equals(model.getNote())) {
            // Only an exactly empty note picks the no-memo color; a null note takes the memo
            // color. setMarkColor is also called, so the last marker registered sets the current
            // color.
            markInfo.setMarkColor(mNoneMemoMarkerColor);
            setMarkColor(mNoneMemoMarkerColor);
        } else {
            markInfo.setMarkColor(mMemoMarkerColor);
            setMarkColor(mMemoMarkerColor);
        }

        if (mBookView != null) {
            // マーカー登録
            mBookView.getMarkController().setUserMark(markInfo);
        }
    }

    /**
     * 通常Viewを表示し、拡大縮小Viewを非表示にします。<br>
     */
    private void activateNomalView() {
        // 前回の状態が通常Viewの場合、処理しない。
        if (mActiveViewState == 0) {
            // Already in the normal view; without this return, mWorkObject, which is null here,
            // would be dereferenced.
            return;
        }
        // マルチタッチズームViewを非アクティブ化
        mScrollLayout.setVisibility(View.VISIBLE);
        mWorkObject.setVisibility(View.INVISIBLE);
        mActiveViewState = 0;
        // mWorkObject is cleared, so a scalable view must be assigned again before
        // activateScalableView is called. Rotation -1 means no scalable view is active.
        mWorkObject = null;
        mScaleViewRotation = -1;
        LogUtil2.logDebug("XMDF Change View State : ACTIVE_VIEW_NORMAL");
    }

    /**
     * 拡大縮小Viewを表示します。<br>
     *
     */
    private void activateScalableView() {
        // mWorkObject must be non-null here.
        mWorkObject.setVisibility(View.VISIBLE);
        mScrollLayout.setVisibility(View.INVISIBLE);

        // テキストコピー用の拡大縮小Viewは2、それ以外は1
        if (mWorkObject instanceof TextScalableView) {
            // State 2 marks the text-copy scalable view; state 1 is any other scalable view, and
            // state 0 is the normal view.
            mActiveViewState = 2;
        } else {
            mActiveViewState = 1;
        }
        // The rotation is recorded so later code can tell whether the screen turned while the
        // scalable view was active.
        mScaleViewRotation = DisplayUtil
                .getDisplayRotation(mContext);
        LogUtil2.logDebug("XMDF Change View State : ACTIVE_VIEW_SCARABLE");
    }

    /**
     * Restores a saved viewer state: reopens the book, then re-enters the screen recorded in the
     * status. Returns false for null data or if opening or restoring throws anything. Statuses
     * other than 3, 4, 13 and 6 only reopen the book.
     */
    private boolean bookOpenFromRestoreData(BookData aBookData) {
        if (aBookData == null) {
            return false;
        }
        try {
            bookOpen(aBookData.getContentsPath(),
                    aBookData.getPassword(), aBookData.getBookMark(),
                    aBookData.getOpenType(), aBookData.getDirection());

            switch (aBookData.getStatus()) {
            case 3:
                openTableOfContents();
                break;
            case 4:
                openBookInfo();
                break;
            case 13:
                openPageView();
                break;

            case 6:
                startSelectMode(aBookData.getSelectMaxLength(),
                        aBookData.getSelectMode());
                break;

            default:
                break;
            }
        } catch (Exception ee) {
            return false;
        }
        return true;
    }

    /**
     * コアのステータス変化のコールバック処理.<br>
     * 1)呼出処理<br>
     */
    private void callCoreStateChangeListener() {
        // Maps the core status to the code passed to onChange: 1 to 0, 6 to 1 or 2, 2 to 3, 4 to
        // 6, 3 to 5 and 13 to 4. Cases 1 and 6 call mBookView without a null check, so it must be
        // set whenever the listener is set.
        if (mOnXmdfCoreListener != null) {
            // コアのステータスが変化した際にリスナに通知
            switch (getBookViewStatus()) {
            case 1:
                if (mBookView.getFocusedEventKind() != 0) {
                    // イベントのフォーカス領域上に居る場合
                    mOnXmdfCoreListener.onChange((byte) 0, true);
                } else {
                    mOnXmdfCoreListener.onChange((byte) 0, false);
                }
                break;
            case 6:
                // 選択状態を確認
                int selState = mBookView.getSelectStatus();
                // 選択開始状態
                if (selState == 1) {
                    mOnXmdfCoreListener
                    .onChange(
                            (byte) 1,
                            false);
                    // 選択状態
                } else if (selState == 2) {
                    mOnXmdfCoreListener
                    .onChange(
                            (byte) 2,
                            false);
                }
                break;
            case 2:
                mOnXmdfCoreListener
                .onChange(
                        (byte) 3,
                        false);
                break;
            case 4:
                mOnXmdfCoreListener
                .onChange(
                        (byte) 6,
                        false);
                break;
            case 3:
                mOnXmdfCoreListener
                .onChange(
                        (byte) 5,
                        false);
                break;
            case 13:
                mOnXmdfCoreListener
                .onChange(
                        (byte) 4,
                        false);
                break;
            default:
                break;
            }
        }
    }

    /**
     * マーカーカラーの変更処理.<br>
     * カラーの設定を行う<br>
     * マーカー登録領域を一旦削除後、マーカーの設定を行う<br>
     *
     * @param color :Color value.
     */
    private void changeMarkerColor(int color) {
        // mMarkInfo must be non-null. The same object is deleted and then registered again, so its
        // range is unchanged and only its color differs.
        deleteMarker(mMarkInfo);
        setMarkColor(color);
        mMarkInfo.setMarkColor(color);
        mBookView.getMarkController().setUserMark(mMarkInfo);
    }

    /**
     * 【概要】<br>
     * 引数のtouchDistanceXとtouchDistanceYの組み合わせより、
     * 該当Viewのxy座標を足し算するか否かを判定する。<br>
     * ※ xyの組み合わせで＋両方、－両方のみ足し算を行う。
     *
     * @param aTouchDistanceX
     *            最初にタッチした座標とスライドNGの判定を行いたい座標の差分(X座標)
     * @param aTouchDistanceY
     *            最初にタッチした座標とスライドNGの判定を行いたい座標の差分(Y座標)
     * @return 両方が＋または両方が－の場合true、それ以外false。
     *
     */
    private boolean checkAddDistance(float aTouchDistanceX, float aTouchDistanceY) {
        // X equal to 0 always gives false. For example (-3, -5) gives true, (4, -1) gives false
        // and (0, 2) gives false.
        boolean lDistanceXY = false;
        // 最初にタッチした座標とスライドNGの判定を行いたい座標の差分(X座標)が0未満の場合
        if (aTouchDistanceX < 0) {
            lDistanceXY = aTouchDistanceY < 0 ? true : false;
            // 最初にタッチした座標とスライドNGの判定を行いたい座標の差分(X座標)が0より大きい場合
        } else if (aTouchDistanceX > 0) {
            lDistanceXY = aTouchDistanceY > 0 ? true : false;
        }
        return lDistanceXY;
    }

    /**
     * コアのステータス変化後の監視処理<br>
     * 1)処理後のステータスを取得し、コア変化の判定を行う。<br>
     * 2)変化していた場合、コアのステータス変化のコールバックを呼びだす。<br>
     *
     * @param status
     *            コア処理前のステータス.
     */
    private void checkCoreStateChange(int status) {
        // status must be read before the core operation runs; the listener fires only when the
        // status after it differs.
        if (status != getBookViewStatus()) {
            callCoreStateChangeListener();
        }
    }

    /**
     * ZBKファイル判別メソッド.<br>
     *
     * @param aContentsPath
     *            書籍が存在するパス
     * @return true:zbkファイル、false:zbkファイル以外
     */

    public static boolean checkZBKFile(String aContentsPath) {
        // The suffix match is case-sensitive, so ".ZBK" returns false, and a null path throws
        // NullPointerException.
        if (aContentsPath.endsWith(".zbk")) {
            return true;
        }
        return false;
    }

    /**
     * 選択範囲を元にMarkInfoを作成します。<br>
     * 有効範囲削除後の場合は、元のマーカーの範囲も使用します。<br>
     */
    private MarkInfo createMarkInfo() {
        MarkInfo markInfo = new MarkInfo();
        // マーカー新規作成
        if (mOldModel == null) {
            markInfo.setFlowIndex(mCharSelectEvent.getCharSelFlowIndex());
            markInfo.setStartOffset(mCharSelectEvent.getCharSelStartOffset());
            markInfo.setEndOffset(mCharSelectEvent.getCharSelEndOffset());
            markInfo.setMarkString(mCharSelectEvent.getContentsString());
        } else {
            // マーカー有効範囲削除後処理
            // 開始、終了位置とも元のマーカー
            if (mOldCharSelState == 2) {
                // State 2 keeps both ends of the old marker: an old range 10 to 40 stays 10 to 40
                // whatever is selected now.
                markInfo.setFlowIndex(mCharSelectEvent.getCharSelFlowIndex());
                markInfo.setStartOffset(mOldModel.getDuration());
                markInfo.setEndOffset(mOldModel.getSize());
                markInfo.setMarkString(mCharSelectEvent.getContentsString());
                // 開始位置は選択範囲、終了位置は元のマーカー
            } else if (mOldCharSelState == 3) {
                markInfo.setFlowIndex(mCharSelectEvent.getCharSelFlowIndex());
                markInfo.setStartOffset(mCharSelectEvent.getCharSelStartOffset());
                markInfo.setEndOffset(mOldModel.getSize());
                markInfo.setMarkString(mCharSelectEvent.getContentsString());
                // 開始位置は元のマーカー、終了位置は選択範囲
            } else if (mOldCharSelState == 4) {
                markInfo.setFlowIndex(mCharSelectEvent.getCharSelFlowIndex());
                markInfo.setStartOffset(mOldModel.getDuration());
                markInfo.setEndOffset(mCharSelectEvent.getCharSelEndOffset());
                markInfo.setMarkString(mCharSelectEvent.getContentsString());
            }
        }
        // mCurrentPageBookmark must hold at least one entry; its first entry supplies the flow ID.
        markInfo.setFlowID(mCurrentPageBookmark[0].getFlowID());
        return markInfo;
    }

    /**
     * マーカーデータのセット処理.
     *
     * @param markInfo
     *            マーカー情報.
     * @param memo
     *            メモ.
     * @return PurchaseItem.
     */
    private PurchaseItem createMarkerModel(MarkInfo markInfo, String memo) {
        // Writes the inverse of the mapping used in registMarker: flow ID to start time, flow
        // index to end time, start offset to duration, end offset to size.
        PurchaseItem model = new PurchaseItem();
        model.setTitle(mViewerContents.getTitle());
        model.setCode(mViewerContents.getCode());
        model.setNote(memo);
        model.setStartTime(markInfo.getFlowID());
        model.setEndTime(markInfo.getFlowIndex());
        model.setEndTime(markInfo.getFlowIndex());
        model.setDuration(markInfo.getStartOffset());
        model.setSize(markInfo.getEndOffset());
        model.setCategory(markInfo.getMarkString());
        model.setPrice(getCurrentRate());
        model.setMinAge((int) markInfo.getMarkPermitType());
        return model;
    }

    /**
     * DBからマーカーを削除する.<br>
     *
     * @param markerInfo
     *            MarkerInfo.
     */
    private void deleteMarkerFromDB(MarkInfo markerInfo) {
        // DB連携
        try {
            // The row is matched by title, code and the two offsets only; flow index and flow ID
            // are not part of the key.
            BookmarkStore.getInstance().deleteMarkerByOffset(
                    mViewerContents.getTitle(), mViewerContents.getCode(),
                    markerInfo.getStartOffset(), markerInfo.getEndOffset());
            // Set only when the delete succeeds.
            mIsDeleted = true;
        } catch (BookmarkException cme) {
            // データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]
            LogUtil2.logForced(
                    "データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:"
                            + cme.getMessage());
            // Clearing both fields on failure makes a later createMarkInfo build the marker from
            // the selection alone.
            mMarkInfo = null;
            mOldModel = null;
        } catch (Exception e) {
            // コアー連携エラー[マーカーデータ削除失敗(Exception)]
            LogUtil2.logForced(
                    "コアー連携エラー[マーカーデータ削除失敗(Exception)]:"
                            + e.getMessage());
            mMarkInfo = null;
            mOldModel = null;
        }
    }

    /**
     * ブックマーク表示.<br>
     * ブックマークが存在するページの場合は、<br>
     * ブックマークアニメ処理を呼び出し、ブックマークを表示します。<br>
     */
    private void displayManualBookmark() {
        if (isBookmarkExistPage()) {
            // 現在のアニメーションページ位置
            int[] pageIndexArray;

            pageIndexArray = new int[1];
            pageIndexArray[0] = 0;
            if (mIsEpubAef) {
                // For aef content, binding 1 always passes true, binding 0 follows the font
                // direction, and any other binding passes false. Other content always follows the
                // font direction.
                int binding = getBinding();
                if (binding == 1
                        || (binding == 0 && getFontInfo().getDirection())) {
                    mViewerBookmarkAnimationAsyncTask.startPatternAnimation(pageIndexArray, true, true, width(),
                            false);
                } else {
                    mViewerBookmarkAnimationAsyncTask.startPatternAnimation(pageIndexArray, true, false, width(),
                            false);
                }
            } else {
                mViewerBookmarkAnimationAsyncTask.startPatternAnimation(pageIndexArray, true, getFontInfo()
                        .getDirection(), width(), false);
            }
        }
    }

    /**
     * ビューアー開始時のブックマーク表示処理.<br>
     * ブックマークアニメ処理を呼び出し、ブックマークを表示します。<br>
     */
    private void displayViewerStartBookmark() {
        // Same direction rules as displayManualBookmark, but restarts the animation instead of
        // starting it.
        if (isDisplayViewerStartBookmarkAnimation()) {
            // 現在のアニメーションページ位置
            int[] pageIndexArray;

            pageIndexArray = new int[1];
            pageIndexArray[0] = 0;
            if (mIsEpubAef) {
                int binding = getBinding();
                if (binding == 1
                        || (binding == 0 && getFontInfo().getDirection())) {
                    mViewerBookmarkAnimationAsyncTask.restartPatternAnimation(pageIndexArray, true, true,
                            width(), false);
                } else {
                    mViewerBookmarkAnimationAsyncTask.restartPatternAnimation(pageIndexArray, true, false,
                            width(), false);
                }
            } else {
                mViewerBookmarkAnimationAsyncTask.restartPatternAnimation(pageIndexArray, true, getFontInfo()
                        .getDirection(), width(), false);
            }
        }
    }

    /**
     * マーカーメモのキャンセル処理.<br>
     * メモを入力中にキャンセル処理が走った場合に処理をする。<br>
     * メモが入力されていれば破棄するかを確認する。<br>
     * メモが入力されていなければ、そのまま破棄する。<br>
     *
     * @param isDetermineDisable
     *            editTextに文字があるかどうか判定するための真偽値
     * @param widthInDp
     *            ダイアログのwidth
     * @param lenDebug
     *            入力中のメモ
     */
    private void execMarkerMemoCanceler(boolean isDetermineDisable, int widthInDp,
            String lenDebug) {
        // メモ入力ダイアログキャンセル
        mMarkerMemoDialog.dismiss();

        // With text entered, a copy of it is kept in mMemoTemp for the discard-confirmation
        // dialog. The positive button redraws without saving the memo.
        if (isDetermineDisable) {
            mMemoTemp = new String(lenDebug);
            mMarkerDeleteDialog = DialogUtil.createMarkerDeleteDialog(mContext,
                    2131886315, widthInDp,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mBookView.drawControl('\u00ff');
                    mBookView.redraw();
                }
            },
            mMarkerMemoEditConfirmDiscardNegativeButtonListener,
            mCancelListener);

            mMarkerDeleteDialog.show();
        } else {
            // With no text entered, both saved memo strings are cleared and the view is redrawn at
            // once.
            mBeforeMemo = null;
            mMemoTemp = null;
            mBookView.drawControl('\u00ff');
            mBookView.redraw();
        }
    }

    /**
     * 入力フィールドでのInputType設定取得処理.<br>
     *
     * @param lInFlg
     *            入力フィールドのステータス
     * @return InputType
     */
    public static int getInputType(short lInFlg) {
        // Bits are tested in this order and the first set bit wins. For example, flags 6 (bits 2
        // and 4) return 145 because bit 2 is tested first, and flags 0 return 0.
        if ((lInFlg & 8) == 8) {
            return 193;
        }
        if ((lInFlg & 1) == 1) {
            return 193;
        }
        if ((lInFlg & 2) == 2) {
            return 145;
        }
        if ((lInFlg & 4) == 4) {
            return 2;
        }
        return 0x00;
    }

    /**
     * アプリケーションからリソースIDを取得するためのリスナ.<br>
     */
    public interface OnRequestResourceListener {
        /**
         * リソース取得処理.<br>
         *
         * @return リソースID.
         */
        public abstract int getNotSearchResultListener();

        /**
         * 例外受信時のメッセージのキー取得処理.<br>
         *
         * @return リソースID.
         */
        public abstract int getExceptionDialogMessageResource();

        /**
         * 例外受信時のボタンのキー取得処理.<br>
         *
         * @return リソースID.
         */
        public abstract int getExceptionDialogButtonResource();

        /**
         * コピー文字列のリソースID取得処理.<br>
         *
         * @return リソースID
         */
        public abstract int getTextCopyResource();

        /**
         * 動画再生を停止するキー.<br>
         *
         * @return リソースID
         */
        public abstract int getMovieStopResource();

        /**
         * 動画再生を再開するキー.<br>
         *
         * @return リソースID
         */
        public abstract int getMovieRestartResource();

        /**
         * 「止」アイコン.<br>
         *
         * @return リソースID
         */
        public abstract int getMovieStopIcon();

        /**
         * 「動」アイコン.<br>
         *
         * @return リソースID
         */
        public abstract int getMovieRestartIcon();

        /**
         * サーチヒントのキー.<br>
         *
         * @return リソースID
         */
        public abstract int getSearhHintResource();

    }

    /**
     * 検索Viewのダイアログ表示非表示のコアー通知リスナー.<br>
     *
     */
    public interface OnShowDialogListener {
        /**
         * 入力ダイアログ表示のコアーの通知メソッド.<br>
         *
         * @param inputDialog
         *            ダイアログ
         */
        public abstract void showInputDialogListener(Dialog inputDialog);

        /**
         * 検索結果なしのコアー表示の通知メソッド.<br>
         *
         * @param alertDialog
         *            ダイアログ
         */
        public abstract void showNotSearchResultDialogListener(Dialog alertDialog);

    }

    /**
     * ジャンプ画面遷移を行う前のコアー通知リスナー.<br>
     *
     */
    public interface OnSaveJumpPageListener {
        /**
         * 履歴保存の通知メソッド.<br>
         *
         * @param currentRate
         *            現在の率
         * @param bookmark
         *            コンテンツ再生情報
         */
        public abstract void saveStateListener(int currentRate,BookMark bookmark);
    }

    /**
     * サムネイル表示のリスナー.<br>
     *
     */
    public interface OnShowThumbListener {
        /**
         * サムネイル画像の表示を呼び出すイベント.<br>
         *
         * @param ptInfo
         *            ポインタ情報
         * @param isLeftPage
         *            見開き時の左側判定
         * @param displayZero
         *            1ページ目から表示するか否か
         */
        public abstract void showListener(PointerInfo ptInfo,
                boolean isLeftPage, boolean displayZero);

        /**
         * サムネイル画像を非表示にするイベント.<br>
         */
        public abstract void hideListener();
    }

    /**
     * コンテキストメニュー表示にするためのイベントリスナ.<br>
     *
     */
    public interface OnShowContextMenuListener {
        /**
         * コンテキストメニュー表示状態を確認するメソッド.<br>
         *
         * @return コンテキストメニューが表示中の場合: true
         */
        public abstract boolean isShown();

        /**
         * コンテキストメニューの表示を呼び出すイベント.<br>
         *
         * @param ptInfo
         *            ポインタ情報
         */
        public abstract void showListener(PointerInfo ptInfo);

        /**
         * コンテキストメニューを非表示にするイベント.<br>
         */
        public abstract void hideListener();
    }

    /**例外発生の通知リスナー.<br>
     *
     */
    public interface OnXmdfExceptionListener {

        /**例外発生時にActivityに通知するイベント.<br>
         *
         * @param exception 例外
         */
        public abstract void onXmdfException(Exception exception);

    }
}
