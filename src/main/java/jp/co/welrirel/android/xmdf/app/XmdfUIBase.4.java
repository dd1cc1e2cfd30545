package jp.co.welrirel.android.xmdf.app;

import app.shelf.BookmarkStore;

import app.model.SyncRecord;
import app.model.PurchaseItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.util.ScreenSizeUtil;
import app.util.ViewerUtil;
import app.util.LogUtil2;
import app.util.DeviceUtil;

import java.util.ArrayList;

import app.exception.ContentsManagerException;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.ScrollUpdateListener;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.co.welrirel.android.xmdf.app.view.ImeEditText;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

public class XmdfUIBase {

    /**
     * XMDF処理で発生した例外の通知を受けるリスナー
     */
    public interface OnXmdfExceptionListener {
        void onXmdfException(Exception e);
    }

    /**
     * リクエストリソース取得にて、アプリ毎の定義値をSDKへ通知するリスナー
     */
    public interface OnRequestResourceListener {

        /**
         * マーカーコピー用の選択肢文字列
         * @return String文字列リソースID
         */
        int getTextCopyResource();

        /**
         * 検索して該当ページがない場合の通知ダイアログ
         * @return リソースID
         */
        int getNotSearchResultListener();

        /**
         * 検索用のエディットテキストヒント
         * @return リソースID
         */
        int getSearhHintResource();

        /**
         * 例外発生時、ダイアログボタンのリソースID取得
         * @return リソースID
         */
        int getExceptionDialogButtonResource();

        /**
         * 例外発生時、ダイアログのメッセージのリソースID取得
         * @return リソースID
         */
        int getExceptionDialogMessageResource();

        /**
         * 動画再生アイコン（再生⇒停止、停止⇒再生時に設定するアイコン）の設定を行う
         * @return アイコンのリソースID
         */
        int getMovieStopIcon();

        /**
         * 動画再生アイコン（動画再生中時に設定するアイコン）の設定を行う
         */
        int getMovieStopResource();

        /**
         * 動画再生アイコン（再生⇒停止、停止⇒再生時に設定するアイコン）の設定を行う
         * @return アイコンのリソースID
         */
        int getMovieRestartIcon();

        /**
         * 動画再生アイコン（動画再生停止中時に設定するアイコン）の設定を行う
         */
        int getMovieRestartResource();
    }

    /**
     * XMDFフレームワークからリクエストリソース取得用リスナー
     */
    private OnRequestResourceListener mOnRequestResourceListener = null;

    /** 画面サイズ計算 */
    private RelativeLayout.LayoutParams getScrollViewLayoutParams(
            String contentPath, long fontSize) {
        RelativeLayout.LayoutParams params
                = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        int statusBarHeight = ScreenSizeUtil.getStatusBarHeight((Activity)mContext);
        if (mContext != null) {
            Point smallestDisplaySize = new Point();
            Point largestDisplaySize = new Point();
            ((Activity)mContext).getWindowManager().getDefaultDisplay()
                    .getCurrentSizeRange(smallestDisplaySize, largestDisplaySize);
            Math.abs(statusBarHeight);
        }

        ScreenSizeUtil.isContentLaidOut(mContext);
        // The MATCH_PARENT size is replaced by the computed view size. mContext must be an
        // Activity here.
        ScreenSizeUtil.ViewSize sSize = ScreenSizeUtil.computeViewSize((Activity)mContext,
                ScreenSizeUtil.hasNavigationBar(mContext));

        params.width = sSize.getWidth();
        params.height = sSize.getHeight();

        // ZBK content keeps the computed view size and skips the zoom calculation and store.
        if (checkZBKFile(contentPath)) {
            return params;
        }

        int zoom;
        SimpleBookInfo bookInfo = getSimpleBookInfo(contentPath);
        if ( bookInfo != null ) {
                short dispx = bookInfo.getDisplaySizeX();

                short dispy = bookInfo.getDisplaySizeY();

                T_BookConfig bookConfigDao = DaoFactory.getInstance(mContext).getBookConfig();

                if (dispx != 0 && dispy != 0) {

                    // The zoom is an integer percentage, and the smaller axis ratio is kept so the
                    // page fits both ways. For example, a 1080x1920 view with a 600x800 display
                    // size gives 180 and 240, so 180 is used.
                    int temp1 = (params.width * 100) / dispx;
                    int temp2 = (params.height * 100) / dispy;
                    if (temp1 < temp2) {
                        zoom = temp1;
                    } else {
                        zoom = temp2;
                    }
                } else {
                    // When the book gives no display size, the density bucket picks the zoom.
                    // Buckets 0-1 give 100 and buckets 2-3 give 200. Any other bucket gives 250,
                    // which the flooring below turns into 200.
                    final int bucket = DeviceUtil.getDensityBucket(mContext);
                    switch (bucket) {
                        case 0:
                        case 1:
                            zoom = 100;
                            break;
                        case 2:
                        case 3:
                            zoom = 200;
                            break;
                        default:
                            zoom = 250;
                            break;
                    }
                }


                // The zoom is clamped to 100..300 and floored to a whole hundred. 180 becomes 100,
                // 250 becomes 200, 350 becomes 300, and anything below 100 becomes 100.
                if (zoom > 300) {
                    zoom = 300;
                } else if (zoom >= 100) {
                    zoom = zoom / 100 * 100;

                    if (zoom == 0) {
                        zoom = 100;
                    }
                } else {
                    zoom = 100;
                }

                // The computed zoom is stored in the book config under key 10 on every call for a
                // non-ZBK book.
                bookConfigDao.insert(10, zoom);

        }

        return params;
    }

    /** 検索用エディットテキストを取得（未生成時は生成）し、文字列と入力種別を設定する */
    private ImeEditText getSearchEditText(Context context, String text, int inputType) {
        // The field is created once and reused. The hint, the single-line mode and the
        // 255-character limit are set only on creation, while the text and input type are replaced
        // on every call.
        if (mSearchEditText == null) {
            mSearchEditText = new ImeEditText(context);
            if (mOnRequestResourceListener != null) {
                mSearchEditText.setHint(mOnRequestResourceListener.getSearhHintResource());
            }
            mSearchEditText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mSearchEditText.setSingleLine();
            mSearchEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        }
        mSearchEditText.setText(text);
        mSearchEditText.setInputType(inputType);
        return mSearchEditText;
    }

    /** スクロール更新をDrawViewerへ伝えるリスナーを生成 */
    private ScrollUpdateListener getUpdateScrollListener() {
        return new ScrollUpdateListener() {
            @Override
            public void updateScroll(int positionX, int positionY, boolean isVertical,
                    boolean isTop, boolean isBottom, int rangeX, int rangeY) {
                // Scroll updates are ignored until a BookView exists and a book is open. After
                // forwarding, the core state listener is notified.
                if (XmdfUIBase.getBookView(XmdfUIBase.this) == null) {
                    return;
                }
                if (!XmdfUIBase.this.isOpenBook()) {
                    return;
                }
                XmdfUIBase.getXmdfSurfaceView(XmdfUIBase.this).updateScroll(
                        positionX, positionY, isVertical, isTop, isBottom, rangeX, rangeY);
                XmdfUIBase.invokeCoreStateChangeListener(XmdfUIBase.this);
            }
        };
    }

    /** スクロール処理中フラグ */
    private boolean mIsScroll;

    /** キーオンリピートフラグ */
    private boolean mIsKeyRepeat;

    /**
     * Contextのキャッシュ
     */
    private Context mContext = null;

    /** インスタンス */
    private BookView mBookView = null;

    /** 移動処理用ポイント */
    private Point mDistance;

    /** フリック処理を実行するか否か */
    private boolean mIsEnableFling;

    /** X方向移動量 */
    private float mDistanceX;

    /** Y方向移動量 */
    private float mDistanceY;

    private boolean mDisableMove;

    private Point mTouchStartPoint = null;

    /** DrawViewer */
    private XmdfDraw mXmdfSurfaceView = null;

    private boolean mIsRequestBookmarkAnimation;

    /** ビューア起動時のしおりアニメーション表示フラグ */
    private boolean mIsDisplayBookmarkAnimation;

    private ScrollLayout mScrollLayout = null;

    private ImeEditText mSearchEditText = null;

    private BookData mRestoreBookData;

    private ViewerContents mViewerContents;

    /** マーカーの選択状態を判定 */
    private boolean mIsMarkerSelected;

    /** マーカースタートHandler */
    private Handler mMarkerHandler;

    /** マーカー選択処理Runnable */
    private KeyClickForMarker mMarkerRunnable;

    private PointerInfo mCharSelData;

    private MarkInfo mMarkInfo;

    private BookMark[] mCurrentPageBookmark;

    private Dialog mMarkerMemoErrorDialog;

    private Dialog mNotSearchResultDialog = null;

    private boolean mIsLongToutch;

    /** マーカーメモ入力画面 */
    private Dialog mInputDialog = null;

    private View mEndArrow;

    /** メモ文字列 */
    private String mMemoTemp;

    private boolean mIsLineScroll;

    private int mMemoMarkerColor;

    private int mNoneMemoMarkerColor;

    private DialogUtil.OnMarkerErrorListener mMarkerErrorListener;

    /** マーカー処理中に使用 */
    private PurchaseItem mOldModel;

    /** マーカーメモ確認画面 */
    private AlertDialog mMarkerMemoDeleteConfirmDialog;

    private TextOverlayView mPartialZoomView;

    private int mBgColor;

    private boolean mIsThumbStartIconEnable;

    private boolean mIsThumbEndIconEnable;

    /* 内部クラスからのフィールドアクセス用 */

    static boolean isDisableMove(XmdfUIBase base) {
        return base.mDisableMove;
    }

    static void setMarkerSelected(XmdfUIBase base, boolean isMarkerSelected) {
        base.mIsMarkerSelected = isMarkerSelected;
    }

    static Point getDistance(XmdfUIBase base) {
        return base.mDistance;
    }

    static void setRequestBookmarkAnimation(XmdfUIBase base, boolean isRequestBookmarkAnimation) {
        base.mIsRequestBookmarkAnimation = isRequestBookmarkAnimation;
    }

    static float getDistanceX(XmdfUIBase base) {
        return base.mDistanceX;
    }

    static void setScrolling(XmdfUIBase base, boolean isScroll) {
        base.mIsScroll = isScroll;
    }

    static View getEndArrow(XmdfUIBase base) {
        return base.mEndArrow;
    }

    static void setThumbEndIconEnable(XmdfUIBase base, boolean isThumbEndIconEnable) {
        base.mIsThumbEndIconEnable = isThumbEndIconEnable;
    }

    static Dialog getInputDialog(XmdfUIBase base) {
        return base.mInputDialog;
    }

    static void setThumbStartIconEnable(XmdfUIBase base, boolean isThumbStartIconEnable) {
        base.mIsThumbStartIconEnable = isThumbStartIconEnable;
    }

    static boolean isEnableFling(XmdfUIBase base) {
        return base.mIsEnableFling;
    }

    static void setMarkInfo(XmdfUIBase base, MarkInfo markInfo) {
        base.mMarkInfo = markInfo;
    }

    static boolean isKeyRepeating(XmdfUIBase base) {
        return base.mIsKeyRepeat;
    }

    static void setMarkerMemoDeleteConfirmDialog(XmdfUIBase base, AlertDialog dialog) {
        base.mMarkerMemoDeleteConfirmDialog = dialog;
    }

    static boolean isLineScroll(XmdfUIBase base) {
        return base.mIsLineScroll;
    }

    static void setMemoTemp(XmdfUIBase base, String memoTemp) {
        base.mMemoTemp = memoTemp;
    }

    static boolean isLongTouch(XmdfUIBase base) {
        return base.mIsLongToutch;
    }

    static void setNotSearchResultDialog(XmdfUIBase base, Dialog dialog) {
        base.mNotSearchResultDialog = dialog;
    }

    static boolean isMarkerSelected(XmdfUIBase base) {
        return base.mIsMarkerSelected;
    }

    static void setOldModel(XmdfUIBase base, PurchaseItem oldModel) {
        base.mOldModel = oldModel;
    }

    static boolean isScrolling(XmdfUIBase base) {
        return base.mIsScroll;
    }

    static void setTouchStartPoint(XmdfUIBase base, Point touchStartPoint) {
        base.mTouchStartPoint = touchStartPoint;
    }

    /** Y方向の移動量が1行分に達するごとに1行スクロールする */
    private void horizontalTextLineScroll() {
        // One line is 32 units. Only one line is scrolled per call, and the remainder is kept. For
        // example, 70 scrolls one line and leaves 38, and the next call leaves 6. Once a line
        // scroll happens, fling is turned off.
        float abs = Math.abs(mDistanceY);
        float lineHeight = 32;
        if (abs >= lineHeight) {
            mIsEnableFling = false;
            // Positive accumulated movement maps to the down key and negative to the up key.
            if (mDistanceY > 0.0F) {
                mDistanceY = mDistanceY - lineHeight;
                mBookView.getKeyController().pressDownKey(false, false, 0);
            } else {
                mDistanceY = mDistanceY + lineHeight;
                mBookView.getKeyController().pressUpKey(false, false, 0);
            }
        }
    }

    /** 現在のページにしおりが存在するか */
    private boolean isBookmarkExistPage() {
        boolean exists;
        try {
            ArrayList<SyncRecord> list = BookmarkStore.getInstance().getBookmarkList(
                    mViewerContents.getContentId(), mViewerContents.getUserId(), mViewerContents);
            exists = mScrollLayout.isComic()
                    ? isBookmarkExistPageForComic(list) : isBookmarkExistPageForSentence(list);
        } catch (ContentsManagerException e) {
            // A store failure is treated as no bookmark on the page.
            LogUtil2.logWarn("isBookmarkExistPage", "ContentsManagerException");
            exists = false;
        }
        return exists;
    }

    private boolean isBookmarkExistPageForComic(ArrayList<SyncRecord> list) {
        int size = list.size();
        int currentCellNumber = getCurrentCellNumber();
        boolean exists = false;
        for (int index = 0; index < size; index++) {
            // Comic bookmarks match on the exact current cell number.
            if (currentCellNumber == list.get(index).getCellNumber()) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private boolean isBookmarkExistPageForSentence(ArrayList<SyncRecord> list) {
        int size = list.size();
        if (mCurrentPageBookmark == null) {
            return false;
        }
        // The page range needs at least two entries: index 0 is the start and index 1 is the end.
        BookMark startMark = mCurrentPageBookmark[0];
        BookMark endMark = mCurrentPageBookmark[1];
        long startFlowId = startMark.getFlowID();
        long startOffset = startMark.getOffset();
        long endFlowId = endMark.getFlowID();
        long endOffset = endMark.getOffset();
        for (int index = 0; index < size; index++) {
            SyncRecord record = list.get(index);
            long flowId = record.getFlowId();
            long offset = record.getOffset();
            // フローIDが無い場合は読書率で比較する
            if (flowId > 0L
                    ? startFlowId <= flowId && flowId <= endFlowId
                            && startOffset <= offset && offset <= endOffset
                    : getCurrentRate() == record.getRate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 登録するマーカーの妥当性を確認する。
     * @return 0:正常、-1:エラー、-2:上限超過、-3:範囲不正、-4:重複
     */
    private int isCorrectMarker(PurchaseItem model, ArrayList<PurchaseItem> overlapList, boolean isNew) {
        if (mBookView == null) {
            return -1;
        }
        if (mMarkInfo.getMarkString() == null) {
            return -1;
        }
        try {
            // A single-element array serves as an out-parameter for the overlap count. overlapList
            // is appended to, so the caller receives the overlapping markers through it.
            int[] overlapCount = {0};
            overlapList.addAll(ViewerUtil.getOverlapMarkers(
                    mViewerContents.getContentId(), mViewerContents.getUserId(), model, overlapCount));
            // The 100-marker limit applies only when nothing overlaps. A marker that overlaps
            // existing ones can still be placed when the total is already at 100.
            if (BookmarkStore.getInstance().getMarkerCount(
                    mViewerContents.getContentId(), mViewerContents.getUserId(), false) >= 100
                    && overlapList.size() == 0) {
                mMarkerMemoErrorDialog = DialogUtil.createMarkerErrorDialog(mContext, 2131886308, 2131886343);
                mMarkerMemoErrorDialog.show();
                return -2;
            }
            ArrayList<MarkInfo> overlapInfoList = new ArrayList<>();
            for (PurchaseItem overlap : overlapList) {
                // Overlapping markers are cleared from the view before the trial mark is drawn,
                // and rebuilt with their memo-dependent colour so they can be restored afterwards.
                // The restore happens both on the -1 path below and after the probe succeeds.
                MarkInfo overlapInfo = new MarkInfo(overlap.getFlowId(), overlap.getFlowIndex(),
                        overlap.getStartOffset(), overlap.getEndOffset(), overlap.getMarkChars(),
                        (long) overlap.getPosition(), 0, overlap.getCategory().intValue());
                if ("".equals(overlap.getMemo())) {
                    overlapInfo.setMarkColor(mNoneMemoMarkerColor);
                } else {
                    overlapInfo.setMarkColor(mMemoMarkerColor);
                }
                mBookView.getMarkController().clearUserMark(overlapInfo);
                overlapInfoList.add(overlapInfo);
            }
            if ("".equals(model.getMemo())) {
                setMarkColor(mNoneMemoMarkerColor);
            } else {
                setMarkColor(mMemoMarkerColor);
            }
            MarkInfo info = new MarkInfo();
            info.setFlowID(model.getFlowId());
            info.setFlowIndex(model.getFlowIndex());
            info.setStartOffset(model.getStartOffset());
            info.setEndOffset(model.getEndOffset());
            if ("".equals(model.getMemo())) {
                info.setMarkColor(mNoneMemoMarkerColor);
            } else {
                info.setMarkColor(mMemoMarkerColor);
            }
            mBookView.getMarkController().setUserMark(info);
            // The probe point is the centre of the first selected character, for example x 100 +
            // 24/2 = 112. The mark read back there shows where the view actually placed the trial
            // mark.
            MarkInfo userMarkPos = mBookView.getMarkController()
                    .getUserMarkPos(mCharSelData.getStart_x() + mCharSelData.getStart_width() / 2,
                    mCharSelData.getStart_y() + mCharSelData.getStart_height() / 2);
            if (userMarkPos == null) {
                LogUtil2.logDebug("isCorrectMarker", "regetMakerInfo is null !!!");
                for (MarkInfo overlapInfo : overlapInfoList) {
                    mBookView.getMarkController().setMarkColor(overlapInfo.getMarkColor());
                    mBookView.getMarkController().setUserMark(overlapInfo);
                }
                mBookView.drawControl('\u00ff');
                return -1;
            }
            // The trial mark is only a probe and is removed. Registration is left to the caller.
            mBookView.getMarkController().clearUserMark(userMarkPos);
            // 一時的に消した重なりマーカーを元に戻す
            for (MarkInfo overlapInfo : overlapInfoList) {
                mBookView.getMarkController().setMarkColor(overlapInfo.getMarkColor());
                mBookView.getMarkController().setUserMark(overlapInfo);
            }
            // If the view's end offset differs from the requested one, the selection did not map
            // cleanly. The previous model, when present, is reset and registered again so the edit
            // leaves the old marker intact, and -3 is returned.
            if (model.getEndOffset() != userMarkPos.getEndOffset()) {
                if (mOldModel != null) {
                    BookmarkStore.getInstance().resetMarker(mOldModel);
                    registMarker(mOldModel);
                }
                mMarkerMemoErrorDialog = DialogUtil.createMarkerErrorDialog(mContext, 2131886344, 2131886345);
                mMarkerMemoErrorDialog.show();
                return -3;
            }
            // The marked text is taken from the view's read-back rather than from the model, so it
            // matches what the view actually covers.
            model.setMarkString(new String(userMarkPos.getMarkString()));
            mMarkInfo.setFlowID(model.getFlowId());
            mMarkInfo.setFlowIndex(model.getFlowIndex());
            mMarkInfo.setStartOffset(model.getStartOffset());
            mMarkInfo.setEndOffset(model.getEndOffset());
            if ("".equals(model.getMemo())) {
                mMarkInfo.setMarkColor(mNoneMemoMarkerColor);
            } else {
                mMarkInfo.setMarkColor(mMemoMarkerColor);
            }
            // A new marker passes only when it overlaps nothing (count 0). An edited marker passes
            // with a count of up to 1, because its own stored record is counted among the
            // overlaps. Any other combination yields -4.
            if (!isNew || overlapCount[0] <= 0) {
                if (isNew) {
                    return 0;
                }
                if (overlapCount[0] <= 1) {
                    return 0;
                }
            }
            return -4;
        } catch (ContentsManagerException e) {
            LogUtil2.logError("\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u9023\u643a\u30a8\u30e9\u30fc[\u30de\u30fc\u30ab\u30fc\u767b\u9332(ContentsManagerException)]:"
                    + e.getMessage());
            // Only the database-error path clears mMarkInfo from the view. Other exceptions just
            // log, and both paths end in -1.
            mBookView.getMarkController().clearUserMark(mMarkInfo);
        } catch (Exception e) {
            LogUtil2.logError("\u30b3\u30a2\u30fc\u9023\u643a\u30a8\u30e9\u30fc[\u30de\u30fc\u30ab\u30fc\u767b\u9332(Exception)]:"
                    + e.getMessage());
        }
        return -1;
    }

    /** メモ文字列が正しいか確認し、不正な場合はエラーダイアログを表示する */
    private boolean isCorrectMemoValue(String memo) {
        // errorType is a single-element out-parameter that ViewerUtil.checkMemo fills. Any
        // non-zero result shows the error dialog and rejects the memo.
        int[] errorType = new int[1];
        StringBuilder builder = new StringBuilder();
        if (ViewerUtil.checkMemo(mContext, memo, errorType, builder) != 0) {
            mMarkerMemoErrorDialog = DialogUtil.createMarkerMemoErrorDialog(mContext, errorType[0], builder,
                    mMarkerErrorListener, memo);
            mMarkerMemoErrorDialog.show();
            return false;
        }
        return true;
    }

    /** 決定・Enter・DelキーはUP時、それ以外のキーはDOWN時に処理する */
    private boolean isDispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Centre, Enter and Del act on key release, and every other key acts on press, so each
        // physical press is handled once.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_DEL) {
            if (action == KeyEvent.ACTION_DOWN) {
                return true;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            return true;
        }
        return false;
    }

    private boolean isDisplayViewerStartBookmarkAnimation() {
        boolean isDisplay = false;
        // This is a one-shot flag, cleared on the first call, so the animation is considered at
        // most once per request.
        if (mIsDisplayBookmarkAnimation) {
            mIsDisplayBookmarkAnimation = false;
            // Comic cells are counted from 1, so the first cell gives page 0.
            int page = mScrollLayout.isComic() ? getCurrentCellNumber() - 1 : getCurrentRate();
            // On page 0 of a book without a zero page, the animation shows only if that page has a
            // bookmark. Every other page shows it.
            isDisplay = !mScrollLayout.BookZeroPage && page == 0 ? isBookmarkExistPage() : true;
        }
        return isDisplay;
    }

    private boolean isKeyRepeat(KeyEvent event) {
        // Any non-zero repeat count counts as a repeat, so the first press is never treated as
        // one.
        return event.getRepeatCount() != 0;
    }

    private boolean isPressKeyScrollable() {
        // Scrolling by key is allowed in statuses 2, 3 and 4, or while a book is showing in
        // flow-search display.
        int bookViewStatus = getBookViewStatus();
        return bookViewStatus == 4 || bookViewStatus == 3 || bookViewStatus == 2
                || isShowingBook() && isDisplayFlowSearch();
    }

    private void notifyZoomTextBackGroundColor() {
        mPartialZoomView.setTextBackGroundColor(TextOverlayView.quantizeColor(mBgColor));
    }

    /** リスナー未設定時は例外をRuntimeExceptionとして送出する */
    public static void onXmdfException(Exception e, OnXmdfExceptionListener listener) {
        // With no listener, the exception is rethrown unchecked and keeps the original as its
        // cause.
        if (listener == null) {
            RuntimeException exception = new RuntimeException();
            exception.initCause(e);
            throw exception;
        }
        listener.onXmdfException(e);
    }

    /** サンプルでない場合、長押しによるマーカー選択を遅延実行する */
    private void postKeyClickForMarker(MotionEvent event) {
        // mContext must be a ViewerBaseActivity. Sample contents never start marker selection.
        // Otherwise selection starts only if the runnable is still pending after 500 ms.
        if (!((ViewerBaseActivity) mContext).getSampleContents()) {
            mMarkerRunnable.setPosition(event);
            mMarkerHandler.postDelayed(mMarkerRunnable, 500L);
        }
    }

    /** キー入力をBookViewへ通知する */
    private void pressKey(int keyCode, boolean repeat) {
        // Keys are dropped while no BookView exists.
        if (mBookView == null) {
            return;
        }
        int option;
        if (isShowingComicPage()) {
            option = 16;
        } else {
            option = 0;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up and down are ignored while a big image is shown.
                if (!isBigImage()) {
                    if (isShowingBook() && getFontInfo().getDirection()) {
                        mScrollLayout.setHorizontal(getFontInfo().getDirection());
                        mXmdfSurfaceView.setAnimation((byte) 0);
                    }
                    mBookView.getKeyController().pressUpKey(repeat, true, option);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!isBigImage()) {
                    if (isShowingBook() && getFontInfo().getDirection()) {
                        mScrollLayout.setHorizontal(getFontInfo().getDirection());
                        mXmdfSurfaceView.setAnimation((byte) 1);
                    }
                    mBookView.getKeyController().pressDownKey(repeat, true, option);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // In flow comics the horizontal keys are mapped to vertical movement: left to down
                // and right to up.
                if (isDisplayFlowComic()) {
                    mBookView.getKeyController().pressDownKey(repeat, true, option);
                    break;
                }
                // For big images, the horizontal keys are handled only while a book is showing.
                // The text direction decides whether each key pages up or down.
                if (isBigImage()) {
                    if (isShowingBook()) {
                        mScrollLayout.setHorizontal(getFontInfo().getDirection());
                        if (getFontInfo().getDirection()) {
                            mXmdfSurfaceView.setAnimation((byte) 0);
                            mBookView.getKeyController().pressUpKey(repeat, true, option);
                        } else {
                            mXmdfSurfaceView.setAnimation((byte) 5);
                            mBookView.getKeyController().pressDownKey(repeat, true, option);
                        }
                    }
                    break;
                }
                if (isShowingBook() && !getFontInfo().getDirection()) {
                    mScrollLayout.setHorizontal(getFontInfo().getDirection());
                    mXmdfSurfaceView.setAnimation((byte) 1);
                }
                mBookView.getKeyController().pressLeftKey(repeat, true, option);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isDisplayFlowComic()) {
                    mBookView.getKeyController().pressUpKey(repeat, true, option);
                    break;
                }
                if (isBigImage()) {
                    if (isShowingBook()) {
                        mScrollLayout.setHorizontal(getFontInfo().getDirection());
                        if (getFontInfo().getDirection()) {
                            mXmdfSurfaceView.setAnimation((byte) 1);
                            mBookView.getKeyController().pressDownKey(repeat, true, option);
                        } else {
                            mXmdfSurfaceView.setAnimation((byte) 4);
                            mBookView.getKeyController().pressUpKey(repeat, true, option);
                        }
                    }
                    break;
                }
                if (isShowingBook() && !getFontInfo().getDirection()) {
                    mScrollLayout.setHorizontal(getFontInfo().getDirection());
                    mXmdfSurfaceView.setAnimation((byte) 5);
                }
                mBookView.getKeyController().pressRightKey(repeat, true, option);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The status is read before Enter is sent so that checkCoreStateChange can compare
                // the state before and after.
                int bookViewStatus = getBookViewStatus();
                mBookView.getKeyController().pressEnterKey();
                checkCoreStateChange(bookViewStatus);
                if (mBookView.pauseCheck()) {
                    mBookView.resume();
                }
                break;
            default:
                break;
        }
        // The animation is reset to 6 after every key, including keys that fall to the default
        // branch.
        mXmdfSurfaceView.setAnimation((byte) 6);
    }

    private void registMarkerAndRedraw(PurchaseItem i_model, ArrayList<PurchaseItem> i_failList) {
        // マーカーを登録しリ描画を行う
        registMarker(i_model, i_failList);
        // The redraw follows registration so the new marker appears at once.
        mBookView.drawControl('\u00ff');
        mBookView.redraw();
    }

    /** 現在の表示倍率で画面サイズを再設定する */
    private void reloadScreenSize() {
        FontInfo fontInfo = getFontInfo();
        // Nothing happens without font info. mRestoreBookData must already be set.
        if (fontInfo != null) {
            updateScreenSize(mRestoreBookData.getContentsPath(), fontInfo.getMagnifyRate());
        }
    }
}
