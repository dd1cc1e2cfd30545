package jp.co.welrirel.android.xmdf.app;

import app.exception.ContentsManagerException;
import search.OnShowTextSearchBarListener;
import app.shelf.BookmarkStore;

import app.model.PurchaseItem;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.util.LogUtil2;
import app.util.LayoutMetrics;

import java.util.ArrayList;

import jp.telbevo.reader.commonmenu.viewer.CommonMenuFactory;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.commonmenu.viewer.BookmarkAnimationTask;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.ComicController;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.KeyControlListener;
import jp.co.welrirel.android.xmdf.KeyController;
import jp.co.welrirel.android.xmdf.LtxCharPitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxFontSizeDataInfo;
import jp.co.welrirel.android.xmdf.LtxFontSizeInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchSizeInfo;
import jp.co.welrirel.android.xmdf.LtxMarginDataInfo;
import jp.co.welrirel.android.xmdf.LtxMarginSizeInfo;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.PageController;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.XmdfViewer;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.MediaListenerImpl;
import jp.co.welrirel.android.xmdf.depend.VibrationListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;
import app.exception.BookmarkException;
import app.toast.ToastManager;
import websearch.WebSearchDialog;
import app.bl2d.render.EffectView;

/**
 * Wraps one BookView and the ScrollLayout that shows it. Most getters fall back to null, 0 or -1
 * when no BookView exists yet, so callers must handle those values before initializeXmdfCore has
 * run.
 */
public class XmdfUIBase {
    static boolean mIsTextSelected = false;
    private int mBaseLine;
    private int mBinding;
    private BookConfig mBookConfig;
    private int mCharSelState;
    private LayoutMetrics mFontLayoutInfo;
    private Context mContext = null;
    private BookView mBookView = null;
    private int mBaseWidth = 0;
    private int mBaseHeight =0;

    private Handler mHandler = new Handler();
    private XmdfImageDecoder mXmdfImageDecoder = null;
    private XmdfTimer mXmdfTimer = null;
    private VibrationListenerImpl mVibrator = null;
    private MediaListenerImpl mMediaListenerImp = null;
    private XmdfDraw mXmdfSurfaceView = null;
    private ScrollLayout mScrollLayout = null;

    private Dialog mInputDialog = null;
    private Dialog mNotSearchResultDialog = null;
    private Dialog mMarkerDeleteDialog = null;
    private boolean mIsEpubAef;
    private PurchaseItem mOldModel;
    private OnRequestResourceListener mOnRequestResourceListener = null;
    private OnRequestBackLightListener mBackLightListener = null;
    private OnShowTextSearchBarListener mOnShowTextSearchBarListener;
    private boolean mIsEnableFontSizeChange;
    private ScalableView mWorkObject;
    private TextOverlayView mPartialZoomView;
    private ViewerContents mViewerContents;
    private BookmarkAnimationTask mViewerBookmarkAnimationAsyncTask;
    private boolean mIsDisplayBookmarkAnimation;
    private ArrayList<PurchaseItem> mMarkerList;
    private BookMark[] mCurrentPageBookmark;
    private int mOldCharSelState;
    public WebSearchDialog mWebSearchDialog;
    private OnXmdfExceptionListener mOnXmdfExceptionListener;
    private OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener;
    private OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener;
    private CommonMenuFactory.CharSelectListener mCharSelectChangedListener;
    private WebSearchDialog.WebSearchListener mWebSearchListener;
    private CommonMenuFactory.MarkerSelectListener mMarkerSelectChangedListener;
    private DialogInterface.OnClickListener mMarkerDeleteButtonListener;
    private EffectView.OnSizeChangedListener mOnScrollLayoutSizeChangedListener;
    private ScrollLayout.UiStatusListener mUiStatusListener;
    private View.OnTouchListener mOnTouchListener;
    private GestureDetector.SimpleOnGestureListener mXmdfUiBaseGestureDetector;
    private ScrollLayout.OnFlingListener mOnFlingListener;
    private KeyControlListener mKeyControlListener;
    private MarkInfo mMarkInfo;
    public interface OnRequestBackLightListener {
        public BackLightListenerImpl getBackLightListener();
    }

    /**
     * @param action
     * マーカー選択シーンでの選択結果に基づき、処理を呼び分けます。
     *                 1 ：マーカー削除確認ダイアログ表示
     *                 2 ：メモ編集ダイアログ表示
     *                 3 ：本文内検索
     *                 4 ：ネット辞書ダイアログ表示
     *
     */
    public void execMarkerSelectFunc(int action) {

        // When the status is 11 the whole call does nothing. mOldModel and mMarkInfo are left as
        // they were, and no selection is ended.
        if(isSearchBody()){
            return;
        }
        String memo = "";

        // The status is read before the marker update and before selection ends, so
        // endCharacterSelect gets the state the view was in when the action was chosen.
        int status = getBookViewStatus();
        // The pending marker is saved with its own note, and that note is reused as the memo for
        // action 2. Without a pending marker the memo stays an empty string.
        if (mOldModel !=null) {
            updateMarker(mOldModel.getNote());
            memo = mOldModel.getNote();

        }
        endCharacterSelect(status, false);
        // The pending model is cleared before dispatch, so every action starts without one,
        // including unknown actions and the early returns below.
        mOldModel = null;

        switch (action) {
            case 1: {
                int resId;
                int messageId;
                BookmarkStore provider = BookmarkStore.getInstance();
                try {
                    // The stored note decides which delete message is shown, one with a memo or
                    // one without. Any exception raised during the lookup, including one from
                    // reading the note of its result, is caught below.
                    if( 0 < provider.findMarker(mViewerContents.getTitleId(),mViewerContents.getVolumeId(),mMarkInfo.getStartOffset(),mMarkInfo.getEndOffset()).getNote().length() ) {
                        resId = R.string.commonmenu_overlay_context_marker_select_delete_message_with_memo;
                        messageId = R.string.error_deleteNote;
                    } else {
                        resId = R.string.commonmenu_overlay_context_marker_select_delete_message;
                        messageId = R.string.error_delete;
                    }

                } catch (BookmarkException e) {
                    LogUtil2.logForced("データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:" + e.getMessage());
                    // On a failed lookup the selection is dropped and no dialog appears.
                    mMarkInfo = null;
                    return;
                } catch (Exception e) {
                    LogUtil2.logForced("コアー連携エラー[マーカーデータ削除失敗(Exception)]:" +e.getMessage());
                    mMarkInfo = null;
                    return;
                }

                // On success this branch leaves mMarkInfo set, unlike cases 3 and 4, which clear
                // it after use.
                mMarkerDeleteDialog = DialogUtil.createMarkerDeleteDialog(mContext, resId, messageId, mMarkerDeleteButtonListener,null, null);
                mMarkerDeleteDialog.show();
                break;
            }
            case 2: {
                showMarkerMemoEditDialogFromMarker(memo);
                break;
            }

            case 3: {
                if( mOnShowTextSearchBarListener != null ) {
                    // Without a listener no search is requested, but the selection is still
                    // cleared below.
                    mOnShowTextSearchBarListener.searchRequestListener(mMarkInfo.getMarkString());
                }
                mMarkInfo = null;

                break;
            }

            case 4: {

                // This field is static, so resetting it affects every instance. It is reset before
                // being handed to the dialog.
                mIsTextSelected = false;
                mWebSearchDialog = new WebSearchDialog(mContext, mMarkInfo.getMarkString(), mIsTextSelected,mWebSearchListener);
                mWebSearchDialog.search();
                mMarkInfo = null;
                break;
            }

            // Other action values only save the marker and end the selection above.
            default:
                break;
        }


    }

    /**
     * 外部から指定されたタッチイベントを新しいタッチイベントを生成し、ScrollLayoutに渡します。
     * @param trackballEvent
     * @return 正常に実行結果を渡したらtrue
     *         実行結果にエラーがある場合はfalseを返します。
     */
    public boolean execTrackballEvent(MotionEvent trackballEvent) {
        // The default display is passed along so the layout can build its touch event from the
        // trackball event.
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return mScrollLayout.createDummyTouchEvent(trackballEvent, display);

    }

    /**
     * ScrollLayoutのTurnPageWithEffectを呼び出し、エフェクト付きでページをめくります。
     * @param request ページめくり要求
     */
    public void execTurnPageWithEffect(ViewerBaseActivity.PageRequest request) {
        // Does nothing until the layout exists.
        if (mScrollLayout != null) {
            mScrollLayout.turnPageWithEffect(request);
        }
    }

    /**
     * アクティブコンテンツ情報を取得します。
     * @return BookView.getActiveContentsInfo の値
     */
    public int getActiveContentsInfo() {
        if (mBookView == null) {
            return 0;
        }
        getBookViewStatus();
        return mBookView.getActiveContentsInfo();
    }

    /**
     * 書籍の全セルを取得します。<br>
     *
     * @return 書籍の全セル数を返ります。(エラーの場合は -1を返す)
     */
    public int getAllCellCount() {
        // -1 means no BookView, so callers can tell it apart from a real count of 0.
        int cellNum = -1;

        if (mBookView == null) {
            return cellNum;
        }

        cellNum = mBookView.getAllCellCount();

        return cellNum;
    }

    public int getBaseHeight() {
        return mBaseHeight;
    }

    /**
     * 端末の基準線の方向を取得します。
     * @return 基準線の方向
     */
    public int getBaseLine() {
        return mBaseLine;
    }

    public int getBaseWidth() {
        return mBaseWidth;
    }
    /**
     * Bind的位置の取得
     * @return 綴じ位置
     */
    public int getBinding(){
        return mBinding;
    }

    /**
     * コンテンツの設定値を取得する。
     * @return コンテンツの設定値
     */
    public BookConfig getBookConfig() {
        if (mBookView == null) {
            return null;
        }

        return mBookView.getBookConfig();
    }

    /**
     * BookViewのbookMarkを取得します
     * @return BookViewのbookMark
     */
    public BookMark getBookMark() {
        if (mBookView == null) {
            return null;
        }

        return mBookView.getBookMark();
    }

    public int getBookViewStatus() {
        if (mBookView == null) {
            return 0;
        }
        return mBookView.getStatus();
    }

    public LtxCharPitchDataInfo getCharPitchList(int direction) {
        // direction is ignored. The list always holds one pitch of 0.
        int[] charPitchList = new int[1];
        charPitchList[0] = 0;
        LtxCharPitchDataInfo charPitchData = new LtxCharPitchDataInfo(charPitchList);
        return charPitchData;
    }

    public int getCharSelState() {
        return mCharSelState;
    }

    /**
     * @return BookViewのComicControllerを返します。
     */
    public ComicController getComicController() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getComicController();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     *
     * 現在ページのブックマークを取得して保持する
     */
    public void getCurrentBookMark() {
        Object[] obArray;

        obArray = getPageBookMark();
        if( obArray == null ) {
            mCurrentPageBookmark = null;
            return;
        }

        // This cast succeeds only if the core returns an actual BookMark[]. A plain Object[]
        // holding bookmarks would throw ClassCastException.
        BookMark[] bookMarks = (BookMark[])obArray;

        mCurrentPageBookmark = bookMarks;
    }

    public BookMark getCurrentBookmark(){

        // Unlike getBookMark, there is no null check here, so this requires a BookView.
        return mBookView.getBookMark();
    }

    /**
     * 書籍の現在のセル位置を取得します。<br>
     *
     * @return 書籍の現在のセル位置を返ります。(エラーの場合は -1を返す)
     */
    public int getCurrentCellNumber() {
        int cellNum = -1;

        if (mBookView == null) {
            return cellNum;
        }

        cellNum = mBookView.getCurrentCellNumber();

        return cellNum;
    }


    public int getCurrentRate() {
        int cellRate = -1;

        if (mBookView == null) {
            return cellRate;
        }

        cellRate = mBookView.getCurrentRate();
        return cellRate;
    }

    /**
     * @return フォント情報
     */
    public FontInfo getFontInfo() {
        return (mBookView == null) ? null : mBookView.getFontInfo();
    }


    public LtxFontSizeDataInfo getFontSizeList(int excludeFontNum) {
        // excludeFontNum is used for both constructor arguments. All five slots hold the same
        // object, and the same array is passed twice, so a change to one entry shows in all of
        // them.
        LtxFontSizeInfo fontSizeinfo = new LtxFontSizeInfo(excludeFontNum, excludeFontNum);

            LtxFontSizeInfo[] ltxFontSizelist = new LtxFontSizeInfo[5];
            ltxFontSizelist[0] = fontSizeinfo;
            ltxFontSizelist[1] = fontSizeinfo;
            ltxFontSizelist[2] = fontSizeinfo;
            ltxFontSizelist[3] = fontSizeinfo;
            ltxFontSizelist[4] = fontSizeinfo;


            LtxFontSizeDataInfo fontSizeinfolist = new LtxFontSizeDataInfo(ltxFontSizelist, ltxFontSizelist);

        return fontSizeinfolist;
    }

    /**
     * 指定位置の画像を取得します。
     * @param pPointer ポインタ情報
     * @return 画像（取得できない場合はnull）
     */
    public Bitmap getImage(Point pPointer) {
        Bitmap image = null;
        try {
            // pressPointer must succeed first. An image is read only if bit 4 of the focused event
            // kind is then set.
            if (mBookView.getPoinerController().pressPointer(pPointer)) {
                if ((mBookView.getFocusedEventKind() & 4) != 0) {
                    image = mBookView.getImage(pPointer.x, pPointer.y);
                }
            }
        } catch (OutOfMemoryError e) {
            // On running out of memory a toast is shown for 4000 ms and null is returned. Other
            // exceptions, including one from a missing BookView, go to the exception listener and
            // also return null.
            ToastManager.getInstance().show(mContext.getString(R.string.toast_cant_exec_image), false, 4000);
        } catch (Exception e) {
            onXmdfException(e, mOnXmdfExceptionListener);
        }
        return image;
    }


    /**
     * 引数で指定したインデックス番号のインデックスの情報をXMDFコアから取得します。
     * @param index インデックス番号
     * @return 指定したインデックスの情報を返します。
     */
    public BookMark getIndexInfo(long index) {

        if (mBookView == null) {
            LogUtil2.logNotice("getIndexInfo", "mBookView is null.");
            return null;
        }

        return mBookView.getIndexInfo(index);
    }

    /**
     * 目次のサイズであるインデックス数をXMDFコアから取得し返却します。
     * 書籍表示中でなければ0を返します。
     */
    public long getIndexNum() {
        if (mBookView == null) {
            LogUtil2.logNotice("getIndexNum", "mBookView is null.");
            return 0;
        }

        long indexNum = 0;
        // The core is asked only while the status is 1. Any other status reports 0 entries.
        if (isShowingBook()) {
            indexNum = mBookView.getIndexNum();
        }

        return indexNum;
    }


    public Dialog getInputDialog() {
        return mInputDialog;
    }

    private boolean isNeedAfterReadingGuidance;

    public boolean getIsNeedAfterReadingGuidance() {
        return isNeedAfterReadingGuidance;
    }

    public KeyController getKeyController() {
        return (mBookView == null) ? null : mBookView.getKeyController();
    }

    public LtxLinePitchDataInfo getLinePitchList(int direction) {
        LtxLinePitchSizeInfo[] ltxlinePitchList = new LtxLinePitchSizeInfo[1];
        // Only one line pitch is offered, taken from the free line spacing.
        ltxlinePitchList[0] = new LtxLinePitchSizeInfo(mFontLayoutInfo.getFreeLineSpacing(), 0);
        LtxLinePitchDataInfo linePitchData = new LtxLinePitchDataInfo(ltxlinePitchList);
        return linePitchData;
    }

    public LtxMarginDataInfo getMarginList(boolean isVertical) {
        int verticalMargin;
        int upMargin;
        int downMargin;
        int horizontalMargin;
        if (isVertical) {
            verticalMargin = mFontLayoutInfo.getMargins().verticalModeMargin;
            // In vertical mode the free line spacing comes off the up margin. For example, an up
            // margin of 40 with spacing 8 gives 32.
            upMargin = mFontLayoutInfo.getMargins().verticalModeUpMargin - mFontLayoutInfo.getFreeLineSpacing();
            downMargin = mFontLayoutInfo.getMargins().downMargin;
            horizontalMargin = mFontLayoutInfo.getMargins().sideMargin;
        } else {
            verticalMargin = mFontLayoutInfo.getMargins().horizontalModeMargin;
            upMargin = mFontLayoutInfo.getMargins().horizontalModeUpMargin;
            // In horizontal mode the spacing comes off the down margin instead. For example, 30
            // with spacing 8 gives 22.
            downMargin = mFontLayoutInfo.getMargins().downMargin - mFontLayoutInfo.getFreeLineSpacing();
            horizontalMargin = mFontLayoutInfo.getMargins().sideMargin;
        }

        LtxMarginSizeInfo[] ltxMargineList = new LtxMarginSizeInfo[1];
        ltxMargineList[0] = new LtxMarginSizeInfo(verticalMargin, upMargin, downMargin, horizontalMargin);
        LtxMarginDataInfo margineData = new LtxMarginDataInfo(ltxMargineList);
        return margineData;
    }

    public int getMarkColor() {
        int color = 0;
        if (mBookView != null) {
            color = mBookView.getMarkController().getMarkColor();
        }

        return color;
    }

    /**
     *
     * マーカーリストを取得して保持する
     */
    public void getMarkerList() {

        // mContext must be a ViewerBaseActivity, or this cast throws. Sample contents never have
        // markers.
        if (((ViewerBaseActivity)mContext).getSampleContents()) {
            mMarkerList = null;
            return;
        }

        try {
                if (mViewerContents != null) {
                    mMarkerList = BookmarkStore.getInstance()
                            .getMarkers(mViewerContents.getTitleId(), mViewerContents.getVolumeId(), false);
                } else {
                    mMarkerList = null;
                }

        } catch (BookmarkException e) {
            // On a database error the previous list is kept unchanged.
            LogUtil2.logForced( "データベース連携エラー[マーカー登録(ContentsManagerException)]:" + e.getMessage());
            return;
        }


    }

    public MediaManager getMediaManager() {
        // The media helper exists only after initializeXmdfCore has run.
        return mMediaListenerImp.getMediaManager();
    }

    /**
     * 検索結果なしダイアログを取得します。
     */
    public Dialog getNotSearchResultDialog() {
        return mNotSearchResultDialog;
    }

    public int getOldCharSelState() {
        return mOldCharSelState;
    }

    // 文字選択シーン選択時のコールバック取得
    public CommonMenuFactory.CharSelectListener getOnCharSelectFuncListener() {
        return mCharSelectChangedListener;
    }

    // マーカ選択シーン選択時のコールバック取得
    public CommonMenuFactory.MarkerSelectListener getOnMarkerSelectFuncListener() {
        return mMarkerSelectChangedListener;
    }

    /**
     * xmdfコアのライブラリからページブックマークを取得して返す
     */
    public Object[] getPageBookMark() {
        if (mBookView == null) {
            return null;
        }
        return mBookView.getPageBookmark();
    }

    /**
     * ページコントローラを取得します。
     * @return PageController
     */
    public PageController getPageController() {
        return (mBookView == null) ? null : mBookView.getPageController();
    }

    /**
     * ポインタコントローラを取得します。
     * @return PointerController
     */
    public PointerController getPointerController() {
        return (mBookView == null) ? null : mBookView.getPoinerController();
    }

    /**
     * 簡易書籍情報の取得
     * @param path 書籍ファイルのパス
     * @return 簡易書籍情報（取得できない場合はnull）
     */
    public SimpleBookInfo getSimpleBookInfo(String path) {
        // Returns null without asking the core when checkZBKFile reports true for the path.
        if (mBookView == null || checkZBKFile(path)) {
            return null;
        }

        return mBookView.getSimpleBookInfo(path);
    }

    public WebSearchDialog.WebSearchListener getWebSearchListener() {
        return mWebSearchListener;
    }

    public int getWidth() {
        ScrollLayout scrlay = mScrollLayout;
        // This requires the layout to be set.
        return scrlay.getWidth();
    }

    public BookView getmBookView() {
        return mBookView;
    }

    public XmdfDraw getmXmdfSurfaceView() {
        return mXmdfSurfaceView;
    }

    public void hideBookmark() {
        // This requires the animation task to be set.
        mViewerBookmarkAnimationAsyncTask.stopAnimation();
    }

    public void hideZoomView() {
        // The zoom view is hidden only in selection states 0 and 2. In any other state it stays as
        // it is.
        if (mCharSelState == 0
                || mCharSelState == 2) {
            mPartialZoomView.setVisibility(View.GONE);
        }
    }

    public void initializeApp() {

        // mScrollLayout must already be set. Scrolling starts disabled before the listeners are
        // attached.
        mScrollLayout.setScrollable(false);
        mScrollLayout.setOnTouchListener(mOnTouchListener);

        mScrollLayout.setOnFlingListener(mOnFlingListener);
        mScrollLayout.setXmdfExceptionListener(mOnXmdfExceptionListener);
        mScrollLayout.setOnSizeChangedListener(mOnScrollLayoutSizeChangedListener);
        mScrollLayout.setUiStatusListener(mUiStatusListener);
        mScrollLayout.setOnGestureListener(mXmdfUiBaseGestureDetector);
    }

    public void initializeXmdfCore() {
        // Each call creates a new BookView. The draw, decoder, timer, media and vibration helpers
        // are created only on the first call and are reattached to the new view afterwards.
        mBookView = new BookView();
        mScrollLayout.BookViewAdd(mBookView);

        if (mXmdfSurfaceView == null) {
            mXmdfSurfaceView = new XmdfDraw(mContext, mBookView, mScrollLayout, mHandler, mOnXmdfExceptionListener);
        }
        if (mXmdfImageDecoder == null) {
            mXmdfImageDecoder =	new XmdfImageDecoder(mHandler, mOnXmdfExceptionListener);
        }
        if (mXmdfTimer == null) {
            mXmdfTimer = new XmdfTimer(mHandler, mOnXmdfExceptionListener);
        }
        mBookView.setDrawClass(mXmdfSurfaceView);
        mBookView.setXmdfImageDecoder(mXmdfImageDecoder);
        mBookView.setXmdfTimer(mXmdfTimer);
        mBookView.setImageUpdateListener(mXmdfSurfaceView);
        mBookView.setScrollUpdateListener(getUpdateScrollListener());
        if (mMediaListenerImp == null) {
            mMediaListenerImp = new MediaListenerImpl(mContext);
            // mOnRequestResourceListener must be set before the first call, because the media
            // helper reads its resources here.
            mMediaListenerImp.setExceptionDialogResourceID(mOnRequestResourceListener.getExceptionDialogButtonResource(), mOnRequestResourceListener.getExceptionDialogMessageResource());
            mMediaListenerImp.setSoftGuideKeyResourceID(
                    mOnRequestResourceListener.getMovieStopResource(), mOnRequestResourceListener.getMovieRestartResource(),
                    mOnRequestResourceListener.getMovieStopIcon(), mOnRequestResourceListener.getMovieRestartIcon());
        }
        mBookView.setMediaControlCommandListener(mMediaListenerImp);
        mBookView.setKeyControlListener(mKeyControlListener);
        if (mVibrator == null) {
            mVibrator = new VibrationListenerImpl((Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE));
        }
        mBookView.setVibrationRequestListener(mVibrator);
        // The backlight listener is optional. Without it none is registered.
        if (mBackLightListener != null) {
            mBookView.setBackLightRequestListener(mBackLightListener.getBackLightListener());
        }

        // The files directory is passed last, after every listener has been attached.
        mBookView.setActiveObject(mContext.getFilesDir().getPath());
    }

    /**
     * 画像拡大表示中=true
     */
    public boolean isBigImage() {
        int conetntsInfo = getActiveContentsInfo();
        return (conetntsInfo & 0x80) == 0x80;
    }

    /**
     * 文字選択の終端処理が可能か否かを取得します。
     * @return true:処理可能 false：処理不可能
     */
    public boolean isCharSelectingEnd() {
        // Both selection checks need status 6. They differ only in the select status, 2 here and 1
        // for the start check.
        return mBookView != null &&
                getBookViewStatus() == 6 &&
                mBookView.getSelectStatus() == 2;
    }


    /**
     * 文字選択の開始処理が可能か否かを取得します。
     * @return  true:処理可能 false:処理不可能
     */
    public boolean isCharSelectingStart() {
        return mBookView != null &&
                getBookViewStatus() == 6 &&
                mBookView.getSelectStatus() == 1;
    }

    /**
     * 文字選択シーンもしくは、文字オーバーレイが表示中の場合。
     */
    public boolean isCharacterSelect() {
        // The zoom view and both context menu listeners must be set, or this throws.
        return (mPartialZoomView.getVisibility() == View.VISIBLE
                || mOnShowCharaSelectedContextMenuListener.isShown()
                || mOnShowMarkerSelectedContextMenuListener.isShown());
    }

    /**
     * ScrollLayoutがコミック表示中ならtrueを返します。
     */
    public boolean isComic() {
        return mScrollLayout.isComic();
    }

    /**
     * コミックのみうまっている状態か否か。
     * @return コミックのフラグが立っていればtrue
     */
    public boolean isComicOnly() {
        int contentsInfo;
        contentsInfo = getActiveContentsInfo();
        boolean isCOMIC = (contentsInfo & 8) == 8;
        return isCOMIC;
    }

    /**
     * @see mIsDisplayBookmarkAnimation
     */
    public boolean isDisplayBookmarkAnimation() {
        return mIsDisplayBookmarkAnimation;
    }
    
    /**
     * ページジャンプ可否状態を返す
     * @return true:ジャンプ可、false:ジャンプ不可
     */
    public boolean isEnablePageJump() {
        // ページジャンプを許可するかどうかを設定値に従う
        boolean retval = false;
        // A status of 1 implies a BookView exists, so getBookConfig cannot return null here. Text
        // flow allows a jump only if the top or the end of the book is available. Comic flow
        // always allows it, and anything else refuses.
        if (isShowingBook() && isDisplayFlowBodyOrWord()) {
            BookConfig conf = getBookConfig();
            retval = (conf.topOfBookAvailable || conf.endOfBookAvailable);
        }
        else if (isDisplayFlowComic()) {
            retval = true;
        }
        
        return retval;
    }

    public boolean isEpubAef() {
        return mIsEpubAef;
    }

    /**
     *@return true 字の大きさ変更可
     *        false 字の大きさ変更不可
     */
     public boolean isFontSizeChangable() {
            
        	boolean result = false;
            
     		// A null BookView or font size changes turned off always give false.
     		if(mBookView != null && mIsEnableFontSizeChange) {
     			if(isShowingBook() && getBookViewStatus() != 2){
         	        BookConfig conf = getBookConfig();
         	        result = conf.fontSizeAvailable;
         	             	
     			}
            }
            return result;
     }

    /**
     * 入力ダイアログが表示中かどうか
     * @see XmdfUIBase#mInputDialog
     */
    public boolean isInputDialogShowing() {
        return (mInputDialog != null && mInputDialog.isShowing());
    }

    /**
	 * 文字選択キーワード検索のダイアログ表示検査
	 * @return true　表示中
	 */
	public boolean isNotSearchResultDialogShowing() {
		boolean is_show_dialog;
		// A dialog that was never created counts as not showing.
		if(mNotSearchResultDialog == null || mNotSearchResultDialog.isShowing() == false){
			is_show_dialog = false;
		}else{
			is_show_dialog = true;
		}
		return is_show_dialog;
	}

    /**
     * BookViewのステータスが0でなければtrue
     * @return true ステータスが0でない場合
     *         false ステータスが0である場合
     */
    public boolean isOpenBook() {
        // With no BookView the status is 0, so this reports false.
        return 0 != getBookViewStatus();
    }

    // ScalableViewが表示中ならtrue
    public boolean isScalableViewVisible() {
        return (mWorkObject != null && mWorkObject.getVisibility() == View.VISIBLE);
    }

    /**
     *
     * @return true:BookViewのステータスが11の場合
     *         false:それ以外
     */
    public boolean isSearchBody() {
        return getBookViewStatus() == 11;
    }

    /**
     * 現在のBookView の Status が 1 であるかどうか
     * @return true 1 である場合
     *         false 1 でない場合
     */
    public boolean isShowingBook() {
        return getBookViewStatus() == 1;
    }

    /**
     * コミックコマ表示状態かチェックします。
     * @return コマ表示中の場合はtrue、それ以外はfalse
     */
    public boolean isShowingComicKoma() {
        return (isDisplayFlowComic() && isShowingBook());
    }

    public boolean isShowingComicPage() {
        return getBookViewStatus() == 13;
    }

    /**
     * 見開きかどうかを返す
     *
     * @return true:見開き false:単一ページ
     */
   public boolean isSpread(boolean isRight) {
        // Anything other than landscape is never a spread.
        if(mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }

        if(isEpubAef()){
            // For EPUB/AEF the binding decides: 2 always spreads, 1 never does, and any other
            // value falls back to the side.
            if(mBinding == 2 ){
                return true ;
            }else if(mBinding == 1){
                return false;
            }
            else {
                return !isRight ;
            }
        } else if(mBookConfig != null && mBookConfig.isDirectionAvailable()) {
            return isRight ? false : true;

        } else if (mBaseLine == 3 ||
                mBaseLine == 4) {
            return true;
        } else if (mBaseLine == 1 ||
                mBaseLine == 2) {
            return false;
        }
        // For any other base line only the left side is a spread.
        return (isRight ? false : true);
    }
}
