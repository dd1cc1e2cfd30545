/*
 * Runs the reading screen around the BookView core: initializeXmdfCore builds the core and its
 * draw, image, timer, media and vibration helpers, bookOpen sizes and opens a book, and the touch,
 * gesture and key handlers turn input into core calls for paging, line scrolling, links and
 * character selection. Selection moves through mCharSelState (0 none, 1 started, 2 fixed, 3 and 4
 * dragging the start or end handle, 5 cancelled) and ends as a MarkInfo that isCorrectMarker
 * checks before registMarker stores it through BookmarkStore and draws it. mRestoreBookData keeps
 * path, bookmark and status so resumeBookView can reopen the book after destroyAll. Many entry
 * points return early while mBookView is null.
 */
package jp.co.welrirel.android.xmdf.app;

import jp.telbevo.reader.R;
import app.analytics.AnalyticsTracker;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import app.bl2d.render.EffectView;
import app.exception.BookmarkException;
import app.exception.ContentsManagerException;
import app.model.PurchaseItem;
import app.model.SyncRecord;
import app.preference.FontPreference;
import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironmentViewer;
import app.util.CircleOffsets;
import app.util.DeviceUtil;
import app.util.DisplayUtil;
import app.util.LayoutCalculator;
import app.util.LayoutMetrics;
import app.util.LogUtil2;
import app.util.PageColorFilter;
import app.util.ScreenSizeUtil;
import app.util.ViewerDataUtil;
import app.util.ViewerUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.ComicController;
import jp.co.welrirel.android.xmdf.EventExecInfo;
import jp.co.welrirel.android.xmdf.FlowDefaultAttribute;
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
import jp.co.welrirel.android.xmdf.PointerStatusInfo;
import jp.co.welrirel.android.xmdf.ScrollUpdateListener;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.XmdfViewer;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.co.welrirel.android.xmdf.app.db.T_BookMarkForViewer;
import jp.co.welrirel.android.xmdf.app.view.ImeEditText;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.MediaListenerImpl;
import jp.co.welrirel.android.xmdf.depend.VibrationListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfFontInfo;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;
import jp.co.welrirel.android.xmdfBook.PointerInfo;
import jp.co.welrirel.android.xmdfBook.ViewerActivity;
import jp.telbevo.reader.commonmenu.viewer.BookmarkAnimationTask;
import jp.telbevo.reader.commonmenu.viewer.CommonMenuFactory;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.ViewerContents;
import app.toast.ToastManager;

/**
 * XMDFビューアのアプリ部の基底
 */

public class XmdfUIBase {
    /**
     * Suffix that identifies a ZBK book; getScrollViewLayoutParams and getSimpleBookInfo skip
     * their zoom and book-info work for such paths.
     */
    public static final String ZBK_EXTENSION = ".zbk";

    public static final int MDPI_RESOLUTION = 0;
    public static final int HDPI_RESOLUTION = 4;
    public static final int XHDPI_RESOLUTION = 8;
    
    /**
     * Shared by every instance and computed at most once: 0 means not yet known, and getDpi fills
     * it from the display metrics on first use and returns the cached value afterwards.
     */
    private static float mDpi = 0;
    private static final float NO_DPI_ANALYZE = 0;
    /**
     * If xdpi is more than this many dpi away from densityDpi or from ydpi, getDpi uses densityDpi
     * instead; e.g. xdpi 440 with densityDpi 320 differ by 120, so 320 is used.
     */
    private static final float DPI_CORRECTION_RANGE = 79; // ±79dpi以内なら同じ解像度と判定

    public static final int ADJUST_SCROLL_DISTANCE = 1000; // スクロール位置調整用量:縦スクロール
    public static final int CHARSELECT_MAX_LEN = 1000; // 文字選択の最大許容範囲値
    /**
     * The search EditText built in getSearchEditText applies a LengthFilter with the same limit of
     * 255 characters.
     */
    public static final int MAX_SEARCH_LENGTH = 255; // 文字列検索文字数の最大値
    
    /**
     * updateScreenSize substitutes the same value, 100, when it receives a magnify rate of 0.
     */
    private static final int DEFAULT_MAGNIFY = 100; // 拡大率の初期値
    
    private static final String SAVE_VIEW_STATE_KEY          = "ActiveViewSaveKey"; // ViewerStatusの取得用キー
    private static final String SAVE_SCALABLE_VIEW_ROTATE_KEY = "ScalableViewRotateSaveKey"; // ScalableViewの回転角度の保存用キー
    /**
     * Same text as the key that saveIsDisplayBookmarkAnimation and
     * restoreIsDisplayBookmarkAnimation write and read with literals.
     */
    private static final String SAVE_BOOT_VIEWER = "IsDisplayBookmarkAnimation";
    
    /**
     * mCurrentPageBookmark holds the page's first bookmark at index 0 and its last at index 1;
     * isBookmarkExistPageForSentence and registMarkerToCore read them at these positions.
     */
    private static final int INDEX_HEAD_BOOKMARK = 0; // ジャンプ用の先頭ブックマークIndex
    private static final int INDEX_TAIL_BOOKMARK = 1; // ジャンプ用の末尾ブックマークIndex
    
    // 保存ブックマークの状態 戻る/進む
    private static final int SAVE_BACKWARD = 0; // 戻る
    /**
     * notifyTouchXmdf passes 0 with the bookmark taken before a page-changing event and 1 with the
     * bookmark taken after it to OnSaveJumpPageListener.saveStateListener.
     */
    private static final int SAVE_FORWARD = 1; // 進む
    
    // アクティブビュー種別
    public static final int ACTIVE_VIEW_NORMAL = 0; // 縦横不可
    /**
     * activateScalableView sets 1 for a plain ScalableView and 2 for a TextScalableView,
     * activateNomalView resets to 0, and saveViewState stores the value so restoreViewState can
     * pick the matching view after recreation.
     */
    public static final int ACTIVE_VIEW_SCARABLE = 1; // 回転可
    public static final int ACTIVE_VIEW_BODY_SCALABLE = 2; // 文字可変
    
    // 文字選択中かどうか
    static boolean mIsTextSelected = false;
    
    // 文字選択のときのdistance
    private Point mDistance;
    
    // 文字選択生成時保持状態
    private int mOldCharSelState;
    /**
     * Baseline from the flow default attribute read in bookOpen; when the book does not allow
     * choosing the direction, isVerticalDirection forces horizontal text for 3 or 4 and vertical
     * for 1 or 2, and isSpread uses the same split for spreads.
     */
    private int mBaseLine;
    /**
     * Magnifier overlay set through setZoomView; bookOpen, startScroll, endCharacterSelect and
     * pageMoved call it without a null check, so it must be set before a book is opened.
     */
    private TextOverlayView mPartialZoomView;
    /**
     * Start and end handle views, set through setStartArrow and setEndArrow; onTouch hit-tests
     * them while a selection is fixed (state 2).
     */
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
    /**
     * Both base values are set in bookOpen and redrawBookViewer; startSearchBody and searchBodyEnd
     * resize the canvas and window back to them.
     */
    private int mBaseHeight = 0; // 基準領域（高さ）
    
    /**
     * postKeyClickForMarker uses the same 500 ms as a literal delay before probing for a marker or
     * character under the finger.
     */
    private static final int START_CHARACTER_SELECT_DELAY_TIME = 500;
    /**
     * Created on the constructing thread's Looper; it is handed to XmdfDraw, XmdfImageDecoder and
     * XmdfTimer and also runs mKeyRunnable for key presses.
     */
    private Handler mHandler = new Handler(); // 長押し処理のディレイ用ハンドラ

    /**
     * 長押し
     */
    private boolean mIsLongToutch = false; // 長押し処理実行用フラグ
    
    // CoreからのIO操作用 Listener
    private XmdfImageDecoder mXmdfImageDecoder = null;
    /**
     * The helpers in this group are created lazily in initializeXmdfCore and kept across later
     * calls, so a rebuilt BookView reuses the same timer, vibration and media objects.
     */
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
    private Dialog mMarkerMemoErrorDialog = null;
    // マーカーが複数のコンテンツに設定されていた場合のダイアログ
    private Dialog mMarkerMultipleMemoDialog = null;

    private static final int DISABLE_TAP_SCROLL = 0;
    private static final int ENABLE_TAP_SCROLL_DEPEND = 1;
    
    // リソース取得用Listener
    private OnRequestResourceListener mOnRequestResourceListener = null;
    
    // バックライトオンオフ取得用Listener
    private OnRequestBackLightListener mBackLightListener = null;
    
    // XmdfExceptionListener

    /** XmdfException発生したときのリスナー **/
    private OnXmdfExceptionListener mOnXmdfExceptionListener = null;

    // サイズ変更リスナー
    private EffectView.SizeChangedListener mOnSizeChangedListener = null;
    // スクロールレイアウトのサイズ変更リスナー
    private EffectView.SizeChangedListener mOnScrollLayoutSizeChangedListener =
        new EffectView.SizeChangedListener() {

        @Override
        public void onSizeChanged(int sizeX, int sizeY, int oldSizeX,
                int oldSizeY) {
            // Pushes a scroll update only when the core and surface both exist and the core status
            // is not 0; exceptions go to the exception listener, which rethrows as
            // RuntimeException when none is set.
            try {
                if (!(mBookView == null
                        || mXmdfSurfaceView == null)
                    && isOpenBook()) {
                    mXmdfSurfaceView.updateScroll();
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, mOnXmdfExceptionListener);
            }
        }

    };
    
    /**
     * Optional outer gesture listener; down, fling, scroll and single-tap-up are offered to it
     * first and stop here when it returns true, while long press and show press are only
     * forwarded.
     */
    private GestureDetector.OnGestureListener mOnGestrueListener = null;
    private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = null;
    private OnXmdfCoreStateListener mOnXmdfCoreListener = null;
    /**
     * Gesture callbacks installed on the ScrollLayout by initializeApp; the down, fling,
     * long-press, scroll, tap and double-tap handlers return early while mBookView is null, and
     * fling, long press, confirmed tap and double tap treat state 5 (selection just cancelled) by
     * resetting it to 0 and consuming the event.
     */
    private GestureDetector.SimpleOnGestureListener
        mXmdfUiBaseGestureDetector = new GestureDetector.SimpleOnGestureListener() {
        // ----------- Methods -----------
        /**
         * シングルタップ時のイベントを判別処理を行う.
         * 判別結果にしたがってコアーにイベント通知を行うか否かを決定する.
         */
        private boolean decisionTapEvent(MotionEvent event) {
            // コアーの動作開始をしていなければ処理しない
            if (mBookView != null) {
                int status =
                    mBookView.getStatus();
                // In status 1 a tap is ignored on an enlarged image, sent with kind 1 for body,
                // dictionary or search flows so the middle strip can open the menu, or kind 0 for
                // comic flows; statuses 2 and 3 always use kind 0; any other status leaves the tap
                // unhandled.
                switch (status) {
                case 1:
                    if (isBigImage()) {
                        return false;
                    }
                    int listType = getActiveContentsInfo();
                    if (isDisplayFlowBodyOrWord(listType)
                        || isDisplayFlowSearch(listType)) {
                        return notifyTouchXmdf(event, 1);
                    } else if (isDisplayFlowComic(listType)) {
                        return notifyTouchXmdf(event, 0);
                    }
                    break;
                case 2:
                    return notifyTouchXmdf(event, 0);
                case 3:
                    return notifyTouchXmdf(event, 0);
                default:
                    break;
                }
            }
            return false;
        }

        /**
         * タッチイベントをコアーに通知する.
         * 必要に応じてコアーの関数もコールする.
         */
        private boolean notifyTouchXmdf(MotionEvent event, int kind) {
            BookMark oldBookmark;
            BookMark newBookmark;
            // Event coordinates are truncated to ints because the pointer controller works on a
            // Point.
            Point point =
                new Point(
                        (int) event.getX(),
                        (int) event.getY());

            PointerController poinerController =
                mBookView
                .getPoinerController();
            // Only when the point lies on an event area does the core get focus and a pointer
            // release; otherwise the tap falls through to the menu-strip handling below.
            PointerStatusInfo pointerStatus = poinerController
                          .getPointerStatus(point);

            if (pointerStatus.getEvent()) {
                // setFocus runs only when the status reports the event as not yet selected.
                if (!pointerStatus.getEventSelected()) {
                    poinerController.setFocus(point);
                }

                // When bit 0x200 of the focused event kind is set, the bookmark is captured before
                // and after the release, reported to the jump listener, and the cached page draw
                // info is cleared and rebuilt.
                boolean isTurn = (mBookView
                .getFocusedEventKind()
                    & 0x200) != 0;
                if (isTurn) {
                    // 遷移前のBookMark情報を取得しておく.
                    oldBookmark = mBookView
                        .getBookMark();
                    // Requires mOnSaveJumpPageListener to have been set through
                    // setOnSaveJumpPageListener, since it is called here without a null check.
                    mOnSaveJumpPageListener
                    .saveStateListener(0,
                            oldBookmark);
                    XmdfPageDrawInfos.clear();
                } else {
                    // 実行しない場合はnullを代入
                    oldBookmark = null;
                }

                // releasePointer clamps negative coordinates to 0 and stores the core's reply in
                // mCharSelectEvent.
                releasePointer(point);

                if (isTurn) {
                    // The background colour is refreshed before pageMoved so the magnifier
                    // receives the colour of the new page.
                    setZoomTextBackGroundColor();
                    pageMoved(
                    getFontInfo().getDirection());

                    // 遷移後のBookMark情報を取得
                    newBookmark  = mBookView
                    .getBookMark();
                    // 遷移前と遷移後のBookmarkを比較し、移動していれば現在ページを保存する.
                    if (oldBookmark != null &&
                        (oldBookmark.getFlowID()
                            != newBookmark.getFlowID()
                        || oldBookmark.getOffset()
                            != newBookmark.getOffset())) {
                        // The guidance toast check and the page save run only for a real move, so
                        // a link that lands on the same flow and offset saves nothing.
                        displayAfterReadingGuidanceToast();
                        saveCurrentPagetoDB();
                    }
                    // State 1 is reported even when the position did not change, so the listener
                    // always receives a before/after pair.
                    mOnSaveJumpPageListener
                    .saveStateListener(1,
                                newBookmark);
                }

                // A paused core is resumed after handling the event.
                if (mBookView
                            .pauseCheck()) {
                    // 一時停止中なら再開しておく.
                    mBookView.resume();
                }

                return true;
            }

            // For kind 1 a tap strictly between 2/5 and 3/5 of the view width opens the options
            // menu; e.g. a width of 1080 gives the strip 432 < x < 648, and a tap outside it
            // returns false. Kind 0 consumes the tap without a menu.
            if (kind == 1) {
                // 画面中央付近のタッチはメニューを表示する
                ScreenSizeUtil.ViewSize viewSize =
                    ScreenSizeUtil.computeViewSize((Activity) mContext,
                            ScreenSizeUtil.hasNavigationBar(mContext));
                // Dividing by 5f keeps the bounds fractional, so a width of 1082 gives 432.8 and
                // 649.2 rather than rounded values.
                float menuLeftX = (viewSize.getWidth() / 5f) * 2;
                float menuRightX = (viewSize.getWidth() / 5f) * 3;
                int pointX = point.x;
                if (pointX > menuLeftX && pointX < menuRightX) {
                    ((Activity) mContext)
                        .openOptionsMenu();
                    return true;
                }
            } else if (kind == 0) {
                // メニュー表示しないので何もしない
                return true;
            }
            return false;
        }
        // ----------- OnGestureListener Methods -----------
        @Override
        public boolean onDown(MotionEvent event) {
            // Without a core the down is not consumed, so the detector does not continue this
            // gesture here.
            if (mBookView == null) {
                return false;
            }

            // While a selection is fixed (state 2), a down outside the selection cancels it but
            // keeps the selected area visible (cancelMarker(true) ends in state 5), and the down
            // is consumed.
            if (mCharSelState == 2) {
                if (mIsCharSelHit) {
                    /* 選択範囲に触れている */
                } else {
                    // 範囲選択モードを解除する.
                    cancelMarker(true);
                    return true;
                }
            }

            if (mOnGestrueListener != null
                    && mOnGestrueListener
            .onDown(event)) {
                return true;
            }

            // On a comic page view and on enlarged images the press goes to the pointer controller
            // so links there can be hit; in status 6 nothing is pressed; otherwise a delayed probe
            // for a marker or character is scheduled.
            if (isShowingComicPage()) {
                Point point =
                    new Point(
                            (int) event.getX(),
                            (int) event.getY());
                mBookView
                .getPoinerController()
                .pressPointer(point);
            } else if (isBigImage()) {
                //リンクを選択できるようにする
                Point point =
                    new Point(
                            (int) event.getX(),
                            (int) event.getY());
                mBookView
                .getPoinerController()
                .pressPointer(point);
            } else if (getBookViewStatus() == 6) {
                // この状態では押下によるページ送りを行わない.
            } else {
                startScroll(event);
                // The probe runs 500 ms later unless finger up or a selection change cancels it
                // through cancelKeyClickForMarker.
                postKeyClickForMarker(event);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            // コアーが動作開始されていなければ処理しない
            if (mBookView == null) {
                return false;
            }

            // A fling right after a cancelled selection only clears state 5 and is consumed.
            if (mCharSelState == 5) {
                setCharSelState(0);
                return true;
            }
            if (mOnGestrueListener != null
                    && mOnGestrueListener
            .onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }

            // In line-scroll mode each 100 units of vertical velocity send one line key press:
            // velocity 850 gives scroll 8.5 and the loop runs 9 times (i = 0 to 8); a positive
            // velocity presses up, a negative one presses down.
            if (mIsLineScroll) {
                // スクロールさせる
                float scroll = Math.abs(velocityY / 100.0F);

                // Nearly every fling passes this test; only a purely horizontal one (velocityY 0,
                // velocityX not 0) is skipped, and it is still consumed.
                if (Math.abs(velocityX)
                        <= Math.abs(velocityY) * 1000.0F) {
                    if (0.0f < velocityY) {
                        // 下フリック
                        for (int i = 0; i < scroll; i++) {
                            mBookView
                            .getKeyController()
                            .pressUpKey(false, true, 16);
                        }
                    } else {
                        // 上フリック
                        for (int i = 0; i < scroll; i++) {
                            mBookView
                            .getKeyController()
                            .pressDownKey(false, true, 16);
                        }
                    }
                }
                return true;
            }
            // Outside line-scroll mode the fling is left to the ScrollLayout, whose
            // OnFlingListener decides on a page turn.
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            if (mBookView == null) {
                return;
            }

            // A long press right after a cancelled selection only clears state 5.
            if (mCharSelState == 5) {
                setCharSelState(0);
                return;
            }

            if (mOnGestrueListener != null) {
                mOnGestrueListener.onLongPress(e);
            }

            // The ScrollLayout context menu opens only when its layout status is 0.
            if (mScrollLayout
            .getLayoutStatus() == 0) {
                mScrollLayout
                .openContextMenu();
            }

            // In selection status 6 a long press sets mIsLongToutch, so onTouch treats the
            // following moves as a drag and the release as the end of a drag.
            if (getBookViewStatus() == 6) {
                mIsLongToutch = true;
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // コアーが動作開始されていなければ処理しない
            if (mBookView == null) {
                return false;
            }

            // Distances are accumulated before any other check so later line and comic steps can
            // use the running totals; vertical text and comics use updateVerticalDistance,
            // horizontal text updateDistance, both with a ratio of 1000.
            if (isShowingBook() && isDisplayFlowBodyOrWord()) {
                if (getFontInfo().getDirection()) {
                    updateVerticalDistance(distanceX, distanceY, 1000);
                } else {
                    updateDistance(distanceX, distanceY, 1000);
                }
            } else if (isDisplayFlowComic()) {
                updateVerticalDistance(distanceX, distanceY, 1000);
            } else {
                //他は初期化だけしておく.
                mDistanceX = 0;
                mDistanceY = 0;
            }

            // While mIgnoreScroll is set the scroll is consumed after accumulating; onTouch clears
            // the flag on finger up.
            if (mIgnoreScroll) {
                return true;
            }
            if (mOnGestrueListener != null
                    && mOnGestrueListener
            .onScroll(e1, e2, distanceX, distanceY)) {
                return true;
            }
            // During selection the drag marks the gesture as moved, moves the pointer and
            // refreshes the handles from mCharSelData.
            if (getBookViewStatus() == 6) {
                mIsDragMoved = true;
                startScroll(e2);
                updateDragSelection();
                return true;
            }

            if (mIsLineScroll) {
                // スクロールさせる
                if (Math.abs(distanceX) <= Math.abs(distanceY) * 1000.0F) {
                    // With a 16-pixel threshold a step of -20 presses up one line and +20 presses
                    // down one; steps within ±16 fall through to startScroll at the end.
                    if (distanceY < -16.0F) {
                        c_pressUp();
                        return true;
                    } else if (distanceY > 16.0F) {
                        mBookView
                                .getKeyController()
                                .pressDownKey(false, true, 16);
                        return true;
                    }
                }
            } else if (isDisplayFlowComic()) {
                // 一定距離を超えたらページをめくる
                float calcPos = Math.abs(mDistanceX);
                // Once the accumulated horizontal drag reaches 96 one page key is sent and 96 is
                // taken off, keeping the rest: 130 presses up and leaves 34, -100 presses down and
                // leaves -4.
                float comicDistance = 96;
                if (calcPos >= comicDistance) {
                    // Clearing mIsScroll makes the next OnFlingListener call consume the fling
                    // when its margin value is 2.
                    mIsScroll = false;
                    if (mDistanceX > 0) {
                        mDistanceX = mDistanceX - comicDistance;
                        mBookView.getKeyController().pressUpKey(
                                false, true, 0);
                    } else {
                        mDistanceX = mDistanceX + comicDistance;
                        mBookView
                                .getKeyController()
                                .pressDownKey(false, true, 0);
                    }
                    // mDisableMove stays set until onTouch clears it on finger up.
                    mDisableMove = true;
                }
                return true;
            } else if (!isBigImage()
                    && isShowingBook()
                    && isDisplayFlowBodyOrWord()) {
                // A nonzero value under BookConfig key 20 turns off drag line scrolling for body
                // text; the scroll is still consumed.
                if (DaoFactory.getInstance(
                        mContext)
                        .getBookConfig()
                    .read(20) != 0) {
                    LogUtil2.debug("XmdfUIBase-##onScroll "
                            + "true Return");
                } else {
                    // textLineScroll may switch on line-scroll mode and send one line key per 32
                    // accumulated pixels.
                    textLineScroll(e1, e2,
                            distanceX, distanceY);
                }
                return true;
            }
            // Falling through here returns false so the ScrollLayout may still process the scroll
            // itself.
            startScroll(e2);
            return false;
        }

        /** 行スクロール時に上方向へ送る. */
        private void c_pressUp() {
            mBookView
                    .getKeyController()
                    .pressUpKey(false, true, 16);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mOnGestrueListener != null) {
                mOnGestrueListener.onShowPress(e);
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (mBookView == null) {
                return false;
            }

            if (mCharSelState == 5) {
                setCharSelState(0);
                return true;
            }

            // The outer double-tap listener can claim the confirmed tap before it is sent to the
            // core.
            if (mOnDoubleTapListener != null
                    && mOnDoubleTapListener
            .onSingleTapConfirmed(e)) {
                return true;
            }
            // Core handling is done on the confirmed tap, not on single tap up, so a double tap
            // does not also count as a tap.
            return decisionTapEvent(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mBookView == null) {
                return false;
            }

            if (mOnGestrueListener != null
                    && mOnGestrueListener
            .onSingleTapUp(e)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mBookView == null) {
                return false;
            }

            if (mCharSelState == 5) {
                setCharSelState(0);
                return true;
            }
            // The outer listener alone decides the double tap; without one it returns false.
            if (mOnDoubleTapListener != null) {
                return mOnDoubleTapListener.onDoubleTap(e);
            }
            return false;
        }
    };
    /**
     * Raw touch listener set on the ScrollLayout by initializeApp: a down checks handle hits,
     * states 3 and 4 drag a selection end, finger up fixes the selection or resized marker, and
     * the tail handles drag or long-touch release in selection mode.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event1) {
            //Default
            mXmdfSurfaceView.setOverWrite(false);

            // Overwrite on the surface is switched off for every touch event; searchBodyEnd
            // switches it back on.
            if (event1.getAction() == MotionEvent.ACTION_DOWN) {
                // Each down re-enables scrolling; the comic page step in onScroll clears it again.
                mIsScroll = true;

                // In state 2 a down on a handle restores the marker backup when an existing marker
                // is being edited, keeps the finger-to-handle offset in mDistance so the handle
                // stays under the same spot, and enters state 3 (start) or 4 (end) with the
                // magnifier shown.
                if (mCharSelState == 2) {
                    // 選択範囲のつまみに触れたか判定する
                    if (ViewerUtil.isInsideTouchArea(
                            getFontInfo().getDirection(), true,
                            mStartArrow,
                                    (int) event1.getX(),
                                    (int) event1.getY())) {
                        if (mBackupMarkInfo != null) {
                            restoreMarker(mBackupMarkInfo);
                        }
                        // mDistance is the offset between the touch point and the handle's anchor,
                        // applied to every move of this drag.
                        mDistance = ViewerUtil.computeArrowPoint(
                                getFontInfo().getDirection(), true,
                                mStartArrow,
                                        (int) event1.getX(),
                                        (int) event1.getY());
                        // The magnifier becomes the listener for changes of the selected string
                        // while a handle is dragged.
                        setSelectedStringChangeListener();
                        // setCharSelState keeps the previous state 2 in mOldCharSelState, which
                        // createMarkInfo reads on release.
                        setCharSelState(3);

                        setZoomViewDirection();
                        //拡大表示
                        showZoomView((int) event1.getX(),
                                (int) event1.getY());
                    } else if (ViewerUtil.isInsideTouchArea(
                            getFontInfo().getDirection(), false,
                            mEndArrow,
                                    (int) event1.getX(),
                                    (int) event1.getY())) {
                        if (mBackupMarkInfo != null) {
                            restoreMarker(mBackupMarkInfo);
                        }
                        mDistance = ViewerUtil.computeArrowPoint(
                                getFontInfo().getDirection(), false,
                                mEndArrow,
                                        (int) event1.getX(),
                                        (int) event1.getY());
                        setSelectedStringChangeListener();
                        setCharSelState(4);
                        setZoomViewDirection();
                        //拡大表示
                        showZoomView((int) event1.getX(),
                                (int) event1.getY());
                    }
                }
            }
            // Handle dragging here
            if (mCharSelState == 3) {
                // Both context menus are hidden while a handle is dragged; these listeners must be
                // set, since they are called without null checks.
                if (mOnShowCharaSelectedContextMenuListener.isShown()) {
                    mOnShowCharaSelectedContextMenuListener.hideListener();
                }

                if (mOnShowMarkerSelectedContextMenuListener.isShown()) {
                    mOnShowMarkerSelectedContextMenuListener.hideListener();
                }

                // For the start handle mDistance.x is subtracted from x in vertical text
                // (direction true) and added in horizontal text, while mDistance.y is always
                // added.
                if (getFontInfo().getDirection()) {
                    mCharSelData = mBookView
                          .getMarkController().changeCharSel(true,
                              (int) event1.getX() -
                              mDistance.x,
                              (int) event1.getY() +
                              mDistance.y);
                } else {
                    mCharSelData = mBookView
                          .getMarkController().changeCharSel(true,
                              (int) event1.getX() +
                              mDistance.x,
                              (int) event1.getY() +
                              mDistance.y);
                }

                // The handle views are redrawn on each move from the range the core returns.
                if (mOnShowThumbListener != null) {
                    mOnShowThumbListener.showListener(
                                    mCharSelData,
                                    mIsThumbStartIconEnable,
                                    mIsThumbEndIconEnable);
                }
            } else if (mCharSelState == 4) {

                if (mOnShowCharaSelectedContextMenuListener.isShown()) {
                    mOnShowCharaSelectedContextMenuListener.hideListener();
                }

                if (mOnShowMarkerSelectedContextMenuListener.isShown()) {
                    mOnShowMarkerSelectedContextMenuListener.hideListener();
                }

                // For the end handle the signs flip: x gets +mDistance.x in vertical text and
                // -mDistance.x in horizontal text, and y always gets -mDistance.y.
                if (getFontInfo().getDirection()) {
                    mCharSelData = mBookView
                            .getMarkController().changeCharSel(false,
                                    (int) event1.getX() +
                                    mDistance.x,
                                    (int) event1.getY() -
                                    mDistance.y);
                } else {
                    mCharSelData = mBookView
                          .getMarkController().changeCharSel(false,
                              (int) event1.getX() -
                              mDistance.x,
                              (int) event1.getY() -
                              mDistance.y);
                }

                if (mOnShowThumbListener != null) {
                    mOnShowThumbListener.showListener(
                                    mCharSelData,
                                    mIsThumbStartIconEnable,
                                    mIsThumbEndIconEnable);
                }
            }
            //指を離したら
            if (event1.getAction() == MotionEvent.ACTION_UP
                    || event1.getAction() == MotionEvent.ACTION_CANCEL) {
                //キーリピートの連続実行を無効
                cancelKeyClickForMarker();
                // Besides stopping the pending long-press probe, finger up clears the ignore flag,
                // both drag totals and the move block so the next gesture starts fresh.
                mIgnoreScroll = false;
                // 移動距離をクリア.
                mDistanceX = 0;
                mDistanceY = 0;
                mDisableMove = false;
                // A selection being started or a handle being dragged is fixed here: releasing the
                // pointer makes the core return the range into mCharSelectEvent, the state becomes
                // 2 and the magnifier is hidden.
                if (mCharSelState == 1
                        || mCharSelState == 3
                        || mCharSelState == 4) {
                    Point point = new Point((int) event1.getX(), (int) event1.getY());
                    releasePointer(point);

                    setCharSelState(2);
                    hideZoomView();
                    // A null mMarkInfo means a new text selection: the PointerInfo is built from
                    // the event's string, flow index, offsets and start/end character rectangles,
                    // both handles are enabled, and the text context menu is shown.
                    if (mMarkInfo == null) {
                        // 選択範囲の情報を保持する
                        mCharSelData = new PointerInfo(
                                mCharSelectEvent.getContentsString(),
                                mCharSelectEvent.getCharSelFlowIndex(),
                                mCharSelectEvent.getCharSelStartOffset(),
                                        mCharSelectEvent.getCharSelEndOffset(),
                                                mCharSelectEvent.getCharSelStartCharRect().left,
                                                        mCharSelectEvent.getCharSelStartCharRect().top,
                                                                mCharSelectEvent.getCharSelStartCharRect().right,
                                                                        mCharSelectEvent.getCharSelStartCharRect().bottom,
                                                                                mCharSelectEvent.getCharSelEndCharRect().left,
                                                                                        mCharSelectEvent.getCharSelEndCharRect().top,
                                                                                                mCharSelectEvent.getCharSelEndCharRect().right,
                                                                                                        mCharSelectEvent.getCharSelEndCharRect().bottom,
                                                                                                                0,
                                                                                                                0);
                        mIsThumbStartIconEnable = true;
                        mIsThumbEndIconEnable = true;
                        if (mOnShowThumbListener != null) {
                            mOnShowThumbListener.showListener(
                                    mCharSelData,
                                    mIsThumbStartIconEnable,
                                    mIsThumbEndIconEnable);
                        }
                        // This listener is called without a null check, so it must be set before
                        // selections are made.
                        mOnShowCharaSelectedContextMenuListener.showListener(
                                mCharSelData);

                        mIsMarkerSelected = false;
                    } else {
                        // Otherwise an existing marker was resized: its range is rebuilt by
                        // createMarkInfo, selection ends, and the new range is checked through
                        // insertUserMark.
                        int status = getBookViewStatus();

                        mMarkInfo = createMarkInfo();

                        // 拡大表示のキャンセル
                        mBookView.drawControl('\0');
                        // Selection ends before the marker check because isCorrectMarker
                        // trial-draws marks in the core.
                        endCharacterSelect(status, false);
                        ArrayList<PurchaseItem> markList = new ArrayList<PurchaseItem>();

                        // Without the stored record of the marker being resized there is nothing
                        // to re-register, so the touch is consumed here.
                        if (mOldModel == null) {
                            return true;
                        }
                        PurchaseItem newModel = createMarkerModel(mMarkInfo,
                                        mOldModel.getMemo());

                        // A non-empty memo makes the change count as an edit, which insertUserMark
                        // passes to isCorrectMarker as isNew false.
                        boolean isEdit = !"".equals(
                                newModel.getMemo());

                        int retInsertUserMark = insertUserMark(newModel,
                                markList, isEdit);
                        // 0 registers the marker and redraws; -4 asks through a dialog whether to
                        // replace overlapping markers; any other result drops the edit state and
                        // redraws.
                        if (retInsertUserMark == 0) {
                            registMarkerAndRedraw(newModel,
                                    markList);
                            mMarkInfo = null;
                            mOldModel = null;
                            mMarkerList = null;
                            mIsMarkerSelected = false;
                        } else if (retInsertUserMark == -4) {

                            showMultipleMemoDialog(new DialogUtil.OnOldMarkerMemoDeleteListener() {
                                @Override
                                public void onOldMarkerDelete(
                                        PurchaseItem model,
                                        ArrayList<PurchaseItem> markList) {
                                    registMarkerAndRedraw(model,
                                            markList);
                                    mMarkInfo = null;
                                    mOldModel = null;
                                    mMarkerList = null;
                                    mIsMarkerSelected = false;
                                }
                            },
                            new DialogUtil.OnOldMarkerMemoDeleteCancelListener() {
                                // Cancelling the overlap dialog rebuilds mMarkInfo from the backup
                                // taken when the marker was selected and registers the old record
                                // unchanged.
                                @Override
                                public void onOldMarkerDeleteCancel() {
                                    // 保持していたオブジェクトにリセット
                                    mMarkInfo = new MarkInfo(
                                    mBackupMarkInfo.getFlowID(),
                                            mBackupMarkInfo.getFlowIndex(),
                                            mBackupMarkInfo.getStartOffset(),
                                            mBackupMarkInfo.getEndOffset(),
                                            mBackupMarkInfo.getMarkString(),
                                            mBackupMarkInfo.getMarkPosRate(),
                                            mBackupMarkInfo.getMarkColor(),
                                            mBackupMarkInfo.getMarkPermitType());
                                    registMarkerAndRedraw(mOldModel,
                                        null);
                                    mMarkInfo = null;
                                    mOldModel = null;
                                    mMarkerList = null;
                                    mIsMarkerSelected = false;
                                }
                            },
                            newModel, markList);
                        } else {
                            // Failure codes -2 and -3 have already shown their error dialog inside
                            // isCorrectMarker; here drawing is switched back on and the page
                            // redrawn.
                            mMarkInfo = null;
                            mMarkerList = null;
                            mOldModel = null;
                            mBookView
                            .drawControl('\u00ff');
                            mBookView
                            .redraw();
                            mIsMarkerSelected = false;
                        }
                    }
                    return true;
                } else if (isBigImage()) {
                    // 注釈表示解除
                    Point point = new Point((int) event1.getX(), (int) event1.getY());
                    // Releasing the pointer over an enlarged image clears any note shown by the
                    // press.
                    releasePointer(point);
                } else if (mNeedsRedraw) {
                    // A pending redraw is applied once on finger up: draw info is cleared, the
                    // page redrawn and the magnifier colour refreshed.
                    mNeedsRedraw = false;
                    XmdfPageDrawInfos.clear();
                    if (mBookView != null) {
                        mBookView
                        .redraw();
                        setZoomTextBackGroundColor();
                        pageMoved(getFontInfo()
                        .getDirection());
                    }
                }
            }
            try {
                if (mBookView == null) {
                    return false;
                }
                // Animation value 6 is also what pressKey and onKeyDown set, so touches reset the
                // surface animation the same way.
                mXmdfSurfaceView
                .setAnimation((byte) 6);
                int action = event1.getAction();

                // Lifting after a drag or long touch in selection: if the core is in the
                // end-of-selection state the pointer is released and false returned; otherwise
                // both flags reset and the event is consumed.
                if ((mIsDragMoved || mIsLongToutch)
                        && action == MotionEvent.ACTION_UP) {
                    if (isCharSelectingEnd()) {
                        Point point = new Point((int) event1.getX(), (int) event1.getY());
                        releasePointer(point);
                        return false;
                    }
                    mIsDragMoved = false;
                    mIsLongToutch = false;
                    return true;
                } else if (mIsLongToutch
                        && action == MotionEvent.ACTION_MOVE) {
                    // A move after a long touch counts as a drag and moves the pointer unless no
                    // selection exists or it is fixed.
                    mIsDragMoved = true;
                    if (mCharSelState != 0
                    && mCharSelState != 2) {
                        startScroll(event1);
                    }
                    return true;
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, mOnXmdfExceptionListener);
            }
            return false;
        }
    };
    
    /**
     * Both memo-dialog listeners are replaced by showMarkerMemoEditDialogFromMarker or
     * showMarkerMemoEditDialogFromText before each memo dialog opens.
     */
    private DialogUtil.OnMarkerMemoCancelFuncListener mMarkerMemoCancelFuncListener;
    private DialogUtil.OnMarkerMemoFuncListener mMarkerMemoFuncListener;

    /**
     * マーカーメモのエラーダイアログを閉じたときのリスナー
     */
    private DialogUtil.OnMarkerErrorListener mMarkerErrorListener =
        new DialogUtil.OnMarkerErrorListener() {
        // Closing the memo error dialog reopens the memo dialog with the rejected text and the
        // cancel flag set.
        @Override
        public void onMarkerMemoErrorClosed(String errorMarkerMemo) {
            showMarkerMemoDialog(errorMarkerMemo,
                    true);
        }
    };
    /**
     * Delete button: the marker is removed from the store by its offsets, cleared from the core
     * and a refresh broadcast sent; mMarkInfo is cleared on success and on both failure paths.
     */
    private DialogInterface.OnClickListener mMarkerDeleteButtonListener =
        new DialogInterface.OnClickListener() {
        // Dialogの削除ボタン押下時のアクション
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // 選択マーカーを削除
            if (mMarkInfo != null) {
                try {
                    BookmarkStore.getInstance().deleteMarkerByOffset(mViewerContents.getTitleId(), mViewerContents
                            .getVolNo(), mMarkInfo.getStartOffset(), mMarkInfo.getEndOffset());
                    mBookView.getMarkController().clearUserMark(mMarkInfo);
                    ViewerDataUtil.sendBookmarkRefreshBroadcast(mContext);
                    mMarkInfo = null;
                } catch (BookmarkException e) {
                    LogUtil2.error("データベース連携エラー"
                            + "[マーカーデータ削除失敗(ContentsManagerException)]"
                            + ":" + e.getMessage());
                    mMarkInfo = null;
                } catch (Exception e) {
                    LogUtil2.error("コアー連携エラー"
                            + "[マーカーデータ削除失敗(Exception)]"
                            + ":" + e.getMessage());
                    mMarkInfo = null;
                }
            }
        }
    };
    private DialogInterface.OnClickListener
        mMarkerMemoEditConfirmDiscardNegativeButtonListener =
            new DialogInterface.OnClickListener() {
        @Override
        // Dialog キャンセルボタン押下時のアクション
        public void onClick(DialogInterface dialog, int which) {
            // Declining to discard reopens the memo dialog with the text kept in mMemoTemp by
            // execMarkerMemoCanceler.
            showMarkerMemoDialog(mMemoTemp,
                    true);
            mMemoTemp = null;
        }
    };
    /**
     * Replaced in each memo cancel callback; it reopens the memo dialog with the text and edit
     * flag of that cancel.
     */
    private DialogInterface.OnCancelListener mCancelListener = null;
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
    private OnShowThumbListener mOnShowThumbListener = null;
    /**
     * Several paths (onTouch, destroyAll, dismissPopupWindow, isCharacterSelect) call these
     * listeners without null checks, so both must be set before touches arrive.
     */
    private OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener = null;
    private OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener = null;
    
    // マーカーメモ設定時の確認ダイアログ
    private AlertDialog mMarkerMemoDeleteConfirmDialog = null;
    // ジャンプ元ページ保存用リスナー
    private OnSaveJumpPageListener mOnSaveJumpPageListener = null;
    // 現在、画面に表示されているページのブックマーク

    /**
     * 現在のページのブックマークリスト
     */
    private BookMark mCurrentPageBookmark[] = null;
    // フォントレイアウト情報
    private LayoutMetrics mFontLayoutInfo;
    // マーカーが削除されたかの判定文
    private boolean mIsDeleted = false;
    // 表示倍率の同期フラグ
    private boolean mIsSyncDisplayMagnify = false;
    
    // マーカーレコード一覧
    private ArrayList<PurchaseItem> mMarkerList = null;
    
    // コンテンツ位置情報一時保存用
    private MarkInfo mMarkInfo;

    // マーカーの選択状態
    private boolean mIsMarkerSelected = false;

    // 文字選択情報
    private PointerInfo mCharSelData;
    // 選択範囲の開始・終了アイコンの有効状態
    private boolean mIsThumbStartIconEnable;
    private boolean mIsThumbEndIconEnable;

    // ダイアログ表示用リスナー
    private OnShowDialogListener mOnShowInputDialogListener = null;
    private OnShowTextSearchBarListener mOnShowTextSearchBarListener = null;
    /**
     * Decides page turns requested by the ScrollLayout: true is returned with no core, for the
     * first fling after a comic step when margin is 2, during selection, for comic flows, and for
     * a single page; a multi-page layout returns false unless it is on the last page and not the
     * first.
     */
    private ScrollLayout.OnFlingListener mOnFlingListener =
            new ScrollLayout.OnFlingListener() {
        @Override
        public boolean onFling(
                final boolean isSinglePage,
                final boolean isFirst, final boolean isLast,
                final byte direction, final byte arrow, final int marginValue) {
            if (mBookView
            == null) {
                return true;
            }

            // mIsScroll false means onScroll just made a comic page step; it is re-armed here.
            if (!mIsScroll) {
                mIsScroll = true;

                if (marginValue == 2) {
                    return true;
                }
            }

            if (getBookViewStatus() == 6) {
                return true;
            }
            if (isDisplayFlowComic()) {
                return true;
            }

            if (!isSinglePage) {
                // Traced: first and last both true gives false, last only gives true, first only
                // or neither gives false.
                if (isFirst && isLast || !isLast) {
                    LogUtil2.debug("## direction:" + direction);
                    return false;
                }
            }
            return true;
        }
    };
    /**
     * Set on each down and by the static setter, cleared by a comic page step in onScroll.
     */
    private boolean mIsScroll = false;
    /**
     * Cleared when a drag line-scroll step fires; the static isEnableFling exposes it.
     */
    private boolean mIsEnableFling = true;

    /**
     * KEYKODEキーコード
     */
    private int mKeyCode = -1;
    // キーリピート中かの判定

    /**
     * KEYKODEキーリピート
     */
    private boolean mIsKeyRepeat = false;

    /**
     * notifyTouchXmdf computes the same 2/5 to 3/5 menu strip with literals.
     */
    public static final float OPTIONMENU_RIGHT_TOUCHAREA  = 3.0f;
    public static final float OPTIONMENU_LEFT_TOUCHAREA   = 2.0f;
    public static final float OPTIONMENU_TOUCHAREA_DIVIDE_NUM = 5.0f;

    // マーカー同期完了フラグ
    private boolean mIsCompleteSyncMarker = false;
    /**
     * Binding from the flow default attribute read in bookOpen; in EPUB-AEF mode 1 and 2 fix
     * vertical text and spreads.
     */
    private int mBinding = 0;
    /**
     * Same 96-pixel step that onScroll uses as a literal for comic page turns.
     */
    private static final int COMIC_SCROLL_AMOUNT            = 96;

    
    /** フォントサイズ変更状態 */
    private boolean mIsEnableFontSizeChange = true;
    
    /** EPUB-AEF */
    private boolean mIsEpubAef = false;

    /** 背景色 */

    /** 最後にセットされた背景色 */
    private int mBgColor = 0;

    // 読了後ガイダンス用

    /**
     * 既読記録後のToast表示用Handler
     */
    private Handler mAfterReadingGuidanceToastHandler = new Handler();
    /**
     * Only read and written through getIsNeedAfterReadingGuidance and
     * setIsNeedAfterReadingGuidance.
     */
    private boolean isNeedAfterReadingGuidance = true;

    //文字列検索ダイアログ表示切り替え用フラグ
    /** Web検索の実行後にWebSearchDialogを表示するかどうか. */
    static boolean mShowWebSearchDialog = false;// ネット検索ダイアログを表示するかを示すフラグ true:ネット検索ダイアログ表示 false:設定ダイアログ表示
    public WebSearchDialog  mWebSearchDialog;// ネット検索設定ダイアログ

    /** Web検索した語句. */
    static String mWebSearchWord = null;
    /** webSearchListener */
    private WebSearchDialog.WebSearchListener mWebSearchListener =
        new WebSearchDialog.WebSearchListener() {
        // The word is remembered in static state even when no search is started; the activity
        // starts only when both intent and word are present.
        @Override
        public void onWebSearch(final Intent intent, final String word) {
            if (mWebSearchDialog != null && mWebSearchDialog.isShowing()) {
                mWebSearchDialog.dismiss();
            }
            mWebSearchWord = word;
            if (intent != null && word != null) {
                mShowWebSearchDialog = true;
                mContext.startActivity(intent);
            }
        }
    };

    /**
     * 検索ダイアログで OKを指定されたときのリスナー
     */
    private DialogInterface.OnClickListener mSearchEditTextOnClickListener =
            new DialogInterface.OnClickListener() {
        // OK button of the input dialog: runs searchIndex with the field text, shows the not-found
        // dialog on failure when resources are available, then reports any core status change.
        @Override
        public void onClick(
                final DialogInterface dialog, final int which) {
            try {
                // コアーが動作開始されていなければ処理しない
                if (mBookView
                == null) {
                    return;
                }

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int status = getBookViewStatus();
                    // テキスト検索
                    if (!mBookView
                            .searchIndex(mSearchEditText.getText().toString(), 0)) {
                        // エラーダイアログ表示
                        if (mOnRequestResourceListener != null) {
                            // The not-found dialog is created once and reused for later searches.
                            if (mNotSearchResultDialog == null) {
                                mNotSearchResultDialog = DialogUtil
                                        .createErrorDialog(
                                                mContext,
                                                        mOnRequestResourceListener.getNotSearchResultListener(),
                                                                null,
                                                                android.R.string.ok);
                            }
                            // The host may take over showing the dialog through
                            // mOnShowInputDialogListener; otherwise it is shown directly.
                            if (mOnShowInputDialogListener != null) {
                                mOnShowInputDialogListener
                                .showNotSearchResultDialogListener(mNotSearchResultDialog);
                            } else {
                                mNotSearchResultDialog.show();
                            }
                        }
                    }
                    // 状態を元に戻す
                    checkCoreStateChange(status);
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, mOnXmdfExceptionListener);
            }
        }
    };
    private KeyControlListener mKeyControlListener =
        new KeyControlListener() {
        // Called by the core when an event runs; the type bits are tested in order 0x800 dial,
        // 0x1000 send-to, 0x400 view, 0x100 input, 0x10000 page jump, so a type with several bits
        // takes the first match. The result is always 0.
        @Override
        public int enterKeyPressed(final EventExecInfo eventExecInfo) {

            long type = eventExecInfo.getEventExecType();

            try {
                Intent intent = new Intent();

                // Each test compares the masked bit with its own value (0x800 is 2048), so it is a
                // single-bit check.
                if ((type & 0x800L) == 2048L) {
                    /* 電話 */
                    PackageManager pm = mContext
                    .getPackageManager();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(
                    Uri.parse(eventExecInfo.getContentsString()));
                    // queryIntentActivities guards startActivity, so with no handler installed the
                    // error dialog is shown instead of an ActivityNotFoundException.
                    if (pm.queryIntentActivities(intent, 0).size() > 0) {
                        mContext
                        .startActivity(intent);
                    } else {
                        (DialogUtil.createErrorDialogWithMessage(
                                mContext,
                                        2131886323,
                                2131886378,
                                null,
                                2131886156,
                                            true)).show();
                    }
                } else if ((type & 0x1000L) == 4096L) {
                    // メール送信
                    PackageManager pm = mContext
                    .getPackageManager();
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(
                            eventExecInfo.getContentsString()));
                    if (pm.queryIntentActivities(intent, 0).size() > 0) {
                        mContext
                        .startActivity(intent);
                    } else {
                        (DialogUtil.createErrorDialogWithMessage(
                                mContext,
                                        2131886323,
                                2131886378,
                                                null,
                                                2131886156,
                                                            true)).show();
                    }
                } else if ((type & 0x400L) == 1024L) {
                    // リンク実行
                    PackageManager pm = mContext
                    .getPackageManager();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(
                    Uri.parse(eventExecInfo.getContentsString()));
                    if (pm.queryIntentActivities(intent, 0).size() > 0) {
                        mContext
                        .startActivity(intent);
                    } else {
                        (DialogUtil.createErrorDialogWithMessage(
                                mContext,
                                        2131886323,
                                2131886378,
                                            null,
                                            2131886156,
                                            true)).show();
                    }
                } else if ((type & 0x100L) == 256L) {
                    /* インプット */
                    String initStr = eventExecInfo.getContentsString();

                    short rawInputType = eventExecInfo.getInputType();
                    // Flags 8 or 1 give input type 1 directly; otherwise getInputType maps flag 2
                    // to 145, flag 4 to 2 and no flag to 0.
                    int inputType = (rawInputType & 8) != 8 && (rawInputType & 1) != 1
                            ? XmdfUIBase.getInputType(rawInputType) : 1;

                    // The EditText is created once and reused; only its text and input type change
                    // per event.
                    mSearchEditText = getSearchEditText(
                         mContext.getApplicationContext(),
                         initStr, inputType);

                    if (mOnRequestResourceListener != null) {
                        // The input dialog is also created once, wrapping the same EditText, and
                        // only when the resource listener is set.
                        if (mInputDialog == null) {
                            mInputDialog = DialogUtil
                                    .createInputDialog(
                                    mContext,
                                            mSearchEditText,
                                            mSearchEditTextOnClickListener,
                                    android.R.string.ok,
                                    android.R.string.cancel);
                        }

                        if (mOnShowInputDialogListener != null) {
                            mOnShowInputDialogListener
                            .showInputDialogListener(mInputDialog);
                        } else {
                            mInputDialog.show();
                        }
                    }
                } else if ((type & 0x10000L) == 65536L) {
                    // ページジャンプ実行
                    checkCoreStateChange(6);

                    // 飛び先が空なら何もしない
                    if (eventExecInfo.getContentsString().length() == 0) {
                        // checkCoreStateChange(6) above reports a change unless the core is
                        // already in status 6; an empty target then stops here without redrawing.
                        return 0;
                    }
                    jumpToLink(eventExecInfo);
                    // If the text context menu is open it is hidden and the magnifier left
                    // unchanged; otherwise the magnifier is hidden.
                    if (mOnShowCharaSelectedContextMenuListener.isShown()) {
                        mOnShowCharaSelectedContextMenuListener.hideListener();
                        return 0;
                    }
                    hideZoomView();
                }
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, mOnXmdfExceptionListener);
            }
            return 0;
        }
    };
    
    // スクロールモードの状態
    private boolean mIsLineScroll = false;
    
    // スクロール時間
    private static final int SCROLL_DURATION = 300;

    // スクロール値
    private static final int PAGE_MOVE_AMOUNT               = 16;
    /**
     * Matches the 32-pixel line step used by horizontalTextLineScroll and verticalTextLineScroll.
     */
    private static final int TEXT_SCROLL_AMOUNT             = 32;

    /** スクロール量 */

    /**
     * ドラッグ中の横移動距離
     */
    private float mDistanceX = 0;
    /** スクロール量 */
    /**
     * ドラッグ中の縦移動距離
     */
    private float mDistanceY = 0;
    
    /** 移動無効フラグ */
    private boolean mDisableMove = false;
    
    /** スケール可能ビュー */

    /**
     * ページ表示用のScalableView
     */
    private ScalableView mScalableView = null;
    
    /** リフロー用スケール可能ビュー */

    /**
     * 文字選択時用のScalableView
     */
    private TextScalableView mTextScalableView = null;
    /**
     * The scalable view currently shown (mScalableView or mTextScalableView), or null while the
     * normal ScrollLayout is active; restoreViewState picks it from the saved state.
     */
    private ScalableView mWorkObject = null;
    
    /** 状態保存用 */
    private int mActiveViewState = ACTIVE_VIEW_NORMAL;

    /** スケール可能ビューの角度. */
    private int mScaleViewRotation = 0;

    // しおりアニメーション
    private BookmarkAnimationTask mViewerBookmarkAnimationAsyncTask = null;
    /**
     * True until the first viewer-start check consumes it; saved and restored through a Bundle so
     * a rotation does not show the start animation again.
     */
    private boolean mIsDisplayBookmarkAnimation = true;
    /**
     * Set by setIsRequestBookmarkAnimation and cleared by asyncDisplayBookmark or by a new
     * character selection.
     */
    private boolean mIsRequestBookmarkAnimation = false;

    /** しおり保存用Handler */
    private Handler mBookmark = new Handler();

    /** 現在ページをしおりとして保存し、しおり表示を消す処理. */
    private Runnable mBookmarkRunnable = new Runnable() {
        // Runs on the mBookmark handler: saves the page, then runs the manual bookmark display for
        // the page.
        @Override
        public void run() {
            // しおりを保存
            saveCurrentPagetoDB();
            displayBookmark(false);
        }
    };

    /**
     * マーカー選択中のキー連続処理用Handler
     */
    private Handler mMarkerHandler = new Handler();

    /**
     * マーカー選択状態のキープレス連続取得処理
     */
    private KeyClickForMarker mMarkerRunnable = new KeyClickForMarker();

    /**
     * 表示中のコンテンツ情報.
     */
    private ViewerContents mViewerContents = null;

    /**
     * Only setCharSelState writes this field, so the previous value is always kept in
     * mOldCharSelState.
     */
    private int mCharSelState;
    /**
     * Lets the ScrollLayout ask whether an enlarged image or a body search is shown.
     */
    private ScrollLayout.UiStatusListener mUiStatusListener =
            new ScrollLayout.UiStatusListener() {

        @Override
        public boolean isDisplayFlowBigImage() {
            return isBigImage();
        }

        @Override
        public boolean isTextSearch() {
            return isSearchBody();
        }
    };
    private CommonMenuFactory.CharSelectListener mCharSelectChangedListener =
            new CommonMenuFactory.CharSelectListener() {
                @Override
                public void onCharSelectFunc(final int selector) {
                    execCharSelectFunc(selector);
                }
    };

    /**
     * マーカー選択メニューのリスナー.
     */
    private CommonMenuFactory.MarkerSelectListener mMarkerSelectChangedListener =
            new CommonMenuFactory.MarkerSelectListener() {
        @Override
        public void onMarkerSelectFunc(final int selector) {
            execMarkerSelectFunc(selector);
        }
    };

    /**
     * Values of mCharSelState; the handlers compare against the raw numbers.
     */
    public static final int STATE_NOT_CHAR_SEL       = 0; // 文字選択なし
    public static final int STATE_CHAR_SEL_START     = 1; // 文字選択開始
    public static final int STATE_CHAR_SEL_FIX       = 2; // 文字選択確定(メニュー表示)
    public static final int STATE_CHAR_SEL_ADJUST_START  = 3; // 文字選択範囲調整開始	
    public static final int STATE_CHAR_SEL_ADJUST_END = 4; //選択範囲設定状態からの出力用(コンテキストメニュー表示処理など)
    public static final int STATE_CHAR_SEL_CANCEL    = 5; // 文字選択Deactive処理用

    /**
     * Results of isCorrectMarker and insertUserMark; callers check 0 and -4, and -2 and -3 have
     * already shown an error dialog when returned.
     */
    private static final int    MARKER_REGIST_RESULT_OK           = 0; // 登録・更新 成功
    private static final int    MARKER_REGIST_RESULT_ERROR        = -1;// 登録・更新 失敗
    private static final int    MARKER_REGIST_RESULT_NUMBER_OVER  = -2;// 登録・更新 個数限界突破
    private static final int    MARKER_REGIST_RESULT_STRING_OVER  = -3;// 登録・更新 文字数限界突破
    private static final int MARKER_REGIST_RESULT_MULTIPLE_MEMO = -4;// マーカ登録失敗(文字選択範囲に複数のマーカーを含むもの)

    // マーカーカラーデフォルト.
    private static final int MARKER_COLOR_DEFAULT = 0x61d6ff;
    
   
    /**
     * リソース取得用リスナ
     */
    public interface OnRequestResourceListener {
        /**
         * Resource IDs from the host: the search hint, the media dialog and control resources, and
         * the not-found message. initializeXmdfCore calls it without a null check when it first
         * creates MediaListenerImpl.
         */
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
        // Delegates with a null listener, then uses the Context itself when it implements
        // OnXmdfExceptionListener, so exceptions are reported instead of rethrown.
        this(context, scrollLayout, scalableView, textScalableView, viewerBookmarkAnimationAsyncTask, null);
        if (context instanceof OnXmdfExceptionListener) {
            mOnXmdfExceptionListener = (OnXmdfExceptionListener) context;
        }
    }
    
    
    public static float getDpi(Context context) {
        // A cached value is returned directly; otherwise the default display is measured.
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
        // Starts from xdpi, uses 160 when xdpi is under 120, and falls back to densityDpi when
        // xdpi differs from densityDpi or ydpi by more than 79; e.g. xdpi 100 gives 160, xdpi 400
        // with ydpi 402 and densityDpi 420 keeps 400.
        if(mDpi == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            mDpi = metrics.xdpi;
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
        try {
            // Each overlapping record is deleted from the store and its mark cleared from the core
            // before the new record is inserted.
            if (updateList != null) {
                for (PurchaseItem updateRecord : updateList) {
                    BookmarkStore.getInstance().deleteMarkerByOffset(
                            mViewerContents.getTitleId(), 
                            mViewerContents.getVolNo(),
                            updateRecord.getDuration(), 
                            updateRecord.getSize()
                                                    );
                    // PurchaseItem carries marker data under other names, as createMarkerModel
                    // fills it: startTime is the flow ID, endTime the flow index, duration and
                    // size the start and end offsets, category the marked text, price the reading
                    // rate and minAge the permit type.
                    MarkInfo delMark = new MarkInfo(
                            updateRecord.getStartTime(), updateRecord.getEndTime(), 
                            updateRecord.getDuration(), updateRecord.getSize(), 
                            updateRecord.getCategory(), updateRecord.getPrice(), 0, 
                            updateRecord.getMinAge().intValue());
                    // An empty note selects the no-memo colour and any other note the memo colour,
                    // the same rule used when marks are drawn.
                    if ("".equals(updateRecord.getNote())) {
                        delMark.setMarkColor(mNoneMemoMarkerColor);
                    } else {
                        delMark.setMarkColor(mMemoMarkerColor);
                    }
                    this.mBookView.getMarkController().clearUserMark(delMark);
                }
            }
            BookmarkStore.getInstance().insertMarker(addRecord);
            if ("".equals(addRecord.getNote())) {
                setMarkColor(mNoneMemoMarkerColor);
            } else {
                setMarkColor(mMemoMarkerColor);
            }
            // The core draws mMarkInfo rather than addRecord, so mMarkInfo must already hold the
            // same range; isCorrectMarker updates it before this runs.
            this.mBookView.getMarkController().setUserMark(mMarkInfo);
        } catch (BookmarkException e) {
            LogUtil2.logForced("\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u9023\u643a\u30a8\u30e9\u30fc[\u30de\u30fc\u30ab\u30fc\u767b\u9332(ContentsManagerException)]:" + e.getMessage());
            // After a store error the new mark is removed from the core so the screen does not
            // show a marker that was not stored.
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
        // Bit 1 or bit 0x20 of the contents info; e.g. 0x21 and 0x20 are true, 0x04 is false.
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
        // Bit 4 of the contents info marks a comic flow.
        boolean result = false;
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
        // Bit 2 of the contents info marks a search flow.
        boolean result = false;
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
        // getActiveContentsInfo returns 0 without a core, so these three checks all report false
        // then.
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
         * callCoreStateChangeListener maps core statuses onto these: 1 to 0, 6 to 1 or 2 by select
         * status, 2 to 3, 3 to 5, 4 to 6, and 13 to 4.
         */
        public static final byte STATE_OPENED = 0; // オープンしているコンテンツ一覧
        public static final byte STATE_AREA_COPY_START = 1; // ブロックコピー状態監視
        public static final byte STATE_AREA_COPY_END = 2; // ブロックコピー削除監視
        public static final byte STATE_SEARCH_RESULT = 3; // 検索コンテンツの最後まで見終わった監視
        public static final byte STATE_COMIC_PAGE = 4; // コミック単ページ表示状態監視
        public static final byte STATE_INDEX = 5; // インデックスデータ監視
        public static final byte STATE_BOOKINFO  = 6; // 解説処理監視

        /**
         * isMinus is true only for status 1 when an event area has focus.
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
         * State 0 carries the bookmark before a page-changing event and state 1 the bookmark after
         * it.
         */
        public void saveStateListener(int state, BookMark bookMark);
    }

    public interface OnShowThumbListener {
        public void hideListener();
        /**
         * The flags enable or disable the start and end handles separately.
         */
        public void showListener(PointerInfo pointerInfo, boolean isStartEnable, boolean isEndEnable);
    }

    public interface OnShowContextMenuListener {
        public void hideListener();
        public boolean isShown();
        public void showListener(PointerInfo pointerInfo);
    }
        
        // キーリピート判定用Runnable
    private final Runnable mKeyRunnable = new Runnable() {
        // Runs the key and repeat flag that onKeyDown stored just before posting; onKeyDown
        // removes earlier posts, so only the latest key waits.
        @Override
        public void run() {
            try {
                pressKey(mKeyCode,
                        mIsKeyRepeat);
            } catch (Exception e) {
                // ここでは、停止処理をしない
                onXmdfException(e, mOnXmdfExceptionListener);
            }
        }
    };

    public XmdfUIBase(Context context, ScrollLayout scrollLayout,
            ScalableView scalableView, TextScalableView textScalableView,
            BookmarkAnimationTask viewerBaseAsyncTask,
        OnXmdfExceptionListener listener) {

        // Context, ScrollLayout, ScalableView and the animation task are required;
        // TextScalableView may be null.
        if (context == null
            || scrollLayout == null
            || scalableView == null
            || viewerBaseAsyncTask == null) {
            throw new NullPointerException();
        }

        mContext = context;
        mScrollLayout = scrollLayout;
        mScalableView = scalableView;
        mTextScalableView = textScalableView;
        mViewerBookmarkAnimationAsyncTask = viewerBaseAsyncTask;
        mIsDisplayBookmarkAnimation = true;
        mOnXmdfExceptionListener = listener;
        // Starting in state 0 also sets mOldCharSelState to the previous field value.
        setCharSelState(0);
        mCharSelData = null;
        mMarkInfo = null;
        mIsThumbStartIconEnable = false;
        mIsThumbEndIconEnable = false;

        // Clears the XmdfPageDrawInfos not-receive flag, as searchBodyEnd does.
        XmdfPageDrawInfos.setIsNotReceive(false);
    }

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
        // reDrawFlag is a one-element array so the caller sees the change: the first marker
        // registered turns drawing off with drawControl('\0') and sets the flag, which makes
        // registMarkerToCore redraw at the end.
        if (mBookView != null && !reDrawFlag[0]) {
            mBookView.drawControl('\0');
            reDrawFlag[0] = true;
        }
        registMarker(model);
        // Registered records are collected so registMarkerToCore can remove them from mMarkerList
        // afterwards.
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

        // Only flow index and offsets are set; the flow ID stays at the MarkInfo default.
        markInfo.setFlowIndex(model.getEndTime());
        markInfo.setStartOffset(model.getDuration());
        markInfo.setEndOffset(model.getSize());

        // マーカーの色
        if ("".equals(model.getNote())) {
            markInfo.setMarkColor(mNoneMemoMarkerColor);
            setMarkColor(mNoneMemoMarkerColor);
        } else {
            markInfo.setMarkColor(mMemoMarkerColor);
            setMarkColor(mMemoMarkerColor);
        }

        // The colour is set both on the MarkInfo and as the controller's current colour before
        // setUserMark.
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
            // Already normal: nothing to hide, and mWorkObject may be null.
            return;
        }
        // マルチタッチズームViewを非アクティブ化
        mScrollLayout.setVisibility(View.VISIBLE);
        // mWorkObject must be non-null whenever the state is not 0, which activateScalableView and
        // restoreViewState ensure.
        mWorkObject.setVisibility(View.INVISIBLE);
        mActiveViewState = 0;
        mWorkObject = null;
        // -1 marks that no scalable view rotation is recorded.
        mScaleViewRotation = -1;
        LogUtil2.logDebug("XMDF Change View State : ACTIVE_VIEW_NORMAL");
    }

    /**
     * 拡大縮小Viewを表示します。<br>
     *
     */
    private void activateScalableView() {
        // Requires mWorkObject, set by showScalableView or restoreViewState.
        mWorkObject.setVisibility(View.VISIBLE);
        mScrollLayout.setVisibility(View.INVISIBLE);

        // テキストコピー用の拡大縮小Viewは2、それ以外は1
        if (mWorkObject instanceof TextScalableView) {
            // A TextScalableView is state 2 and any other scalable view state 1, matching what
            // restoreViewState maps back.
            mActiveViewState = 2;
        } else {
            mActiveViewState = 1;
        }
        // The rotation at activation lets restoreScalableView tell whether a text view survived a
        // rotation.
        mScaleViewRotation = DisplayUtil
                .getDisplayRotation(mContext);
        LogUtil2.logDebug("XMDF Change View State : ACTIVE_VIEW_SCARABLE");
    }

    private boolean bookOpenFromRestoreData(BookData aBookData) {
        if (aBookData == null) {
            return false;
        }
        try {
            // Reopens the saved book, then returns to the saved screen: status 3 table of
            // contents, 4 book info, 13 page view, 6 selection mode with the saved length and
            // mode; any exception gives false.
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
        if (mOnXmdfCoreListener != null) {
            // コアのステータスが変化した際にリスナに通知
            switch (getBookViewStatus()) {
            // Status 1 reports whether an event area has focus through the isMinus flag.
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
        // The mark is cleared and redrawn because its colour changes; mMarkInfo must be non-null.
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
        // True only when both values have the same nonzero sign: (-5, -3) true, (5, -3) false, (0,
        // 7) false, so a zero total always restarts accumulation.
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
        // status is the value taken before the core call, so the listener fires only when the call
        // changed the status.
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
        // Case-sensitive suffix test: a path ending in ".ZBK" returns false.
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
            // A new marker takes its whole range straight from mCharSelectEvent.
            markInfo.setFlowIndex(mCharSelectEvent.getCharSelFlowIndex());
            markInfo.setStartOffset(mCharSelectEvent.getCharSelStartOffset());
            markInfo.setEndOffset(mCharSelectEvent.getCharSelEndOffset());
            markInfo.setMarkString(mCharSelectEvent.getContentsString());
        } else {
            // マーカー有効範囲削除後処理
            // 開始、終了位置とも元のマーカー
            if (mOldCharSelState == 2) {
                // Resizing an existing marker: mOldCharSelState tells which handle moved. Old
                // state 2 keeps both stored offsets, 3 (start handle) takes the new start and
                // stored end, 4 (end handle) the stored start and new end; another state leaves
                // the offsets unset.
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
        // The flow ID always comes from the page's first bookmark, so mCurrentPageBookmark must be
        // loaded before this runs.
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
        PurchaseItem model = new PurchaseItem();
        model.setTitle(mViewerContents.getTitleId());
        model.setCode(mViewerContents.getVolNo());
        model.setNote(memo);
        // These setters fill the field mapping that registMarker, registMarkerToCore and
        // deleteReservedMarker read back.
        model.setStartTime(markInfo.getFlowID());
        model.setEndTime(markInfo.getFlowIndex());
        model.setEndTime(markInfo.getFlowIndex());
        model.setDuration(markInfo.getStartOffset());
        model.setSize(markInfo.getEndOffset());
        model.setCategory(markInfo.getMarkString());
        // The reading rate at creation is kept in the price field.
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
            // Deletion is by title, volume and offsets, so a record with other data in the same
            // range is removed too.
            BookmarkStore.getInstance().deleteMarkerByOffset(
                    mViewerContents.getTitleId(), mViewerContents.getVolNo(),
                    markerInfo.getStartOffset(), markerInfo.getEndOffset());
            // destroyAll reinserts mOldModel when this flag is set.
            mIsDeleted = true;
        } catch (BookmarkException cme) {
            // データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]
            LogUtil2.logForced(
                    "データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:"
                            + cme.getMessage());
            // A failed delete drops the edit state so no later step writes the half-changed
            // marker.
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
        // Animates only when the current page has a bookmark; the direction flag is true for
        // EPUB-AEF binding 1 or binding 0 with vertical text, false for other AEF bindings, and
        // the font direction otherwise.
        if (isBookmarkExistPage()) {
            // 現在のアニメーションページ位置
            int[] pageIndexArray;

            pageIndexArray = new int[1];
            pageIndexArray[0] = 0;
            if (mIsEpubAef) {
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
        // Uses restartPatternAnimation with the same direction rule as displayManualBookmark, and
        // runs at most once because the check consumes its flag.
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

        // An edited memo is copied to mMemoTemp and a discard confirmation shown: its positive
        // button redraws, its negative button reopens the memo with mMemoTemp, and cancel uses
        // mCancelListener. An unedited memo is dropped and the page redrawn at once.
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
        // Flags are tested in the order 8, 1, 2, 4: e.g. flags 6 (2 and 4) return 145 because 2 is
        // tested first, and 0 is returned when no flag matches.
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

    /** 画面サイズ計算 */
    private RelativeLayout.LayoutParams getScrollViewLayoutParams(
            String contentPath, long fontSize) {
        // Sizes the ScrollLayout to the computed view size, and for non-ZBK books also stores a
        // zoom percentage under BookConfig key 10.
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
        ScreenSizeUtil.ViewSize sSize = ScreenSizeUtil.computeViewSize((Activity)mContext,
                ScreenSizeUtil.hasNavigationBar(mContext));

        // Width and height come from the view size with or without the navigation bar.
        params.width = sSize.getWidth();
        params.height = sSize.getHeight();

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

                    // Zoom is the smaller of the width and height ratios to the book's design
                    // size: a 1080x1920 view and a 480x800 design give 225 and 240, so 225.
                    int temp1 = (params.width * 100) / dispx;
                    int temp2 = (params.height * 100) / dispy;
                    if (temp1 < temp2) {
                        zoom = temp1;
                    } else {
                        zoom = temp2;
                    }
                } else {
                    // Without a design size the density bucket decides: 0 or 1 give 100, 2 or 3
                    // give 200, higher ones 250.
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


                // The zoom is capped at 300 and floored to a whole hundred, at least 100: 225
                // becomes 200, 350 becomes 300, 80 becomes 100.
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

                // setDefaultScreenSize reads this key 10 back as the magnify rate.
                bookConfigDao.insert(10, zoom);

        }

        return params;
    }

    /** 検索用エディットテキストを取得（未生成時は生成）し、文字列と入力種別を設定する */
    private ImeEditText getSearchEditText(Context context, String text, int inputType) {
        // The hint is set only at creation and only if the resource listener is already set then.
        if (mSearchEditText == null) {
            mSearchEditText = new ImeEditText(context);
            if (mOnRequestResourceListener != null) {
                mSearchEditText.setHint(mOnRequestResourceListener.getSearhHintResource());
            }
            mSearchEditText.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mSearchEditText.setSingleLine();
            // Each call replaces the text and input type of the same field.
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
                // Scroll updates before the core exists or while no book is open are dropped.
                if (mBookView == null) {
                    return;
                }
                if (!XmdfUIBase.this.isOpenBook()) {
                    return;
                }
                mXmdfSurfaceView.updateScroll(
                        positionX, positionY, isVertical, isTop, isBottom, rangeX, rangeY);
                // Every scroll update also reports the core status to the state listener, even
                // when it did not change.
                callCoreStateChangeListener();
            }
        };
    }

    /* 内部クラスからのフィールドアクセス用 */

    static boolean isDisableMove(XmdfUIBase base) {
        // The static helpers from here on read or write one field of the given instance directly,
        // with no checks, for use elsewhere in the package.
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
        // Takes one 32-pixel line from the accumulated vertical drag per call, keeping the
        // remainder: 70 sends one down key and leaves 38, -40 sends one up key and leaves -8.
        float abs = Math.abs(mDistanceY);
        float lineHeight = 32;
        if (abs >= lineHeight) {
            // Once a line step fires, flinging is disabled for this instance.
            mIsEnableFling = false;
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
            // Comics compare cell numbers and text compares ranges; any store error counts as no
            // bookmark.
            ArrayList<SyncRecord> list = BookmarkStore.getInstance().getShelfBookmarks(
                    mViewerContents.getTitleId(), mViewerContents.getVolNo(), mViewerContents);
            exists = mScrollLayout.isComic()
                    ? isBookmarkExistPageForComic(list) : isBookmarkExistPageForSentence(list);
        } catch (ContentsManagerException | BookmarkException e) {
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
            // A comic page has a bookmark when a record's position equals the current cell number.
            if (currentCellNumber == list.get(index).getPosition()) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    private boolean isBookmarkExistPageForSentence(ArrayList<SyncRecord> list) {
        int size = list.size();
        // Without the page bookmarks loaded no range can be compared.
        if (mCurrentPageBookmark == null) {
            return false;
        }
        BookMark startMark = mCurrentPageBookmark[0];
        BookMark endMark = mCurrentPageBookmark[1];
        long startFlowId = startMark.getFlowID();
        long startOffset = startMark.getOffset();
        long endFlowId = endMark.getFlowID();
        long endOffset = endMark.getOffset();
        // A record with a positive flow ID matches when its flow ID and offset each lie within the
        // page's start and end values; a record without one matches when its rate equals the
        // current reading rate, e.g. rate 42 against current 42.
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
        // Returns 0, -1, -2, -3 or -4 as listed; on the way it trial-draws the candidate in the
        // core to find the range the core accepts.
        if (mBookView == null) {
            return -1;
        }
        // mMarkInfo must be set; a null marked string is an error.
        if (mMarkInfo.getMarkString() == null) {
            return -1;
        }
        try {
            int[] overlapCount = {0};
            // ViewerUtil.mergeMarkers fills overlapList and overlapCount[0] for the candidate.
            overlapList.addAll(ViewerUtil.mergeMarkers(
                    mViewerContents.getTitleId(), mViewerContents.getVolNo(), model, overlapCount));
            // With 100 or more stored markers a marker that overlaps none is refused with -2.
            if (BookmarkStore.getInstance().countMarkers(
                    mViewerContents.getTitleId(), mViewerContents.getVolNo(), false) >= 100
                    && overlapList.size() == 0) {
                mMarkerMemoErrorDialog = DialogUtil.createMarkerErrorDialog(mContext, 2131886308, 2131886343);
                mMarkerMemoErrorDialog.show();
                return -2;
            }
            ArrayList<MarkInfo> overlapInfoList = new ArrayList<>();
            // Overlapping marks are cleared from the core for the trial and remembered with their
            // colours so they can be put back.
            for (PurchaseItem overlap : overlapList) {
                MarkInfo overlapInfo = new MarkInfo(overlap.getFlowId(), overlap.getFlowIndex(),
                        overlap.getStartOffset(), overlap.getEndOffset(), overlap.getMarkChars(),
                        (long) overlap.getPosition(), 0, overlap.getMinAge().intValue());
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
            // The candidate is drawn in the core so its actual extent can be read back.
            mBookView.getMarkController().setUserMark(info);
            // The probe point is the centre of the selection's first character: start at (200,
            // 300) with size 40x40 gives (220, 320).
            MarkInfo userMarkPos = mBookView.getMarkController()
                    .getUserMarkPos(mCharSelData.getStart_x() + mCharSelData.getStart_width() / 2,
                    mCharSelData.getStart_y() + mCharSelData.getStart_height() / 2);
            // No mark under the probe: the overlapping marks are restored, drawing switched on and
            // -1 returned.
            if (userMarkPos == null) {
                LogUtil2.debug("isCorrectMarker", "regetMakerInfo is null !!!");
                for (MarkInfo overlapInfo : overlapInfoList) {
                    mBookView.getMarkController().setMarkColor(overlapInfo.getMarkColor());
                    mBookView.getMarkController().setUserMark(overlapInfo);
                }
                mBookView.drawControl('\u00ff');
                return -1;
            }
            // The trial mark is removed and the overlapping marks restored in their own colours.
            mBookView.getMarkController().clearUserMark(userMarkPos);
            // 一時的に消した重なりマーカーを元に戻す
            for (MarkInfo overlapInfo : overlapInfoList) {
                mBookView.getMarkController().setMarkColor(overlapInfo.getMarkColor());
                mBookView.getMarkController().setUserMark(overlapInfo);
            }
            // When the core's mark ends at another offset than requested the range is refused with
            // -3, after re-registering the marker being edited.
            if (model.getEndOffset() != userMarkPos.getEndOffset()) {
                if (mOldModel != null) {
                    registMarker(mOldModel);
                }
                mMarkerMemoErrorDialog = DialogUtil.createMarkerErrorDialog(mContext, 2131886344, 2131886345);
                mMarkerMemoErrorDialog.show();
                return -3;
            }
            // The record takes the marked text as the core reports it, and mMarkInfo takes the
            // record's range and colour for the later registMarker.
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
            // New marker: 0 when it overlaps nothing, else -4; edited marker: 0 when the overlap
            // count is at most 1, else -4. E.g. new with count 2 gives -4, edited with count 1
            // gives 0.
            if (!isNew || overlapCount[0] <= 0) {
                if (isNew) {
                    return 0;
                }
                if (overlapCount[0] <= 1) {
                    return 0;
                }
            }
            return -4;
        } catch (BookmarkException e) {
            // Store or other errors end as -1; a store error also clears mMarkInfo from the core.
            LogUtil2.error("\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\u9023\u643a\u30a8\u30e9\u30fc[\u30de\u30fc\u30ab\u30fc\u767b\u9332(ContentsManagerException)]:"
                    + e.getMessage());
            mBookView.getMarkController().clearUserMark(mMarkInfo);
        } catch (Exception e) {
            LogUtil2.error("\u30b3\u30a2\u30fc\u9023\u643a\u30a8\u30e9\u30fc[\u30de\u30fc\u30ab\u30fc\u767b\u9332(Exception)]:"
                    + e.getMessage());
        }
        return -1;
    }

    /** メモ文字列が正しいか確認し、不正な場合はエラーダイアログを表示する */
    private boolean isCorrectMemoValue(String memo) {
        // A nonzero result from validateText shows the error dialog, which reopens the memo dialog
        // with this text when closed.
        int[] errorType = new int[1];
        StringBuilder builder = new StringBuilder();
        if (ViewerUtil.validateText(mContext, memo, errorType, builder) != 0) {
            mMarkerMemoErrorDialog = DialogUtil.createMarkerMemoErrorDialog(mContext, errorType[0], builder,
                    mMarkerErrorListener, memo);
            mMarkerMemoErrorDialog.show();
            return false;
        }
        return true;
    }

    /** 決定・Enter・DelキーはUP時、それ以外のキーはDOWN時に処理する */
    private boolean isDispatchKeyEvent(KeyEvent event) {
        // Center, Enter and Del act on key up, all other keys on key down; e.g. Enter down and
        // DPAD_UP up both return false.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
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

    /**
     * One-shot check: the page is the cell number minus 1 for comics or the reading rate for text;
     * on page 0 without BookZeroPage the animation shows only if the page has a bookmark,
     * otherwise it always shows.
     */
    private boolean isDisplayViewerStartBookmarkAnimation() {
        boolean isDisplay = false;
        if (mIsDisplayBookmarkAnimation) {
            mIsDisplayBookmarkAnimation = false;
            int page = mScrollLayout.isComic() ? getCurrentCellNumber() - 1 : getCurrentRate();
            isDisplay = !mScrollLayout.BookZeroPage && page == 0 ? isBookmarkExistPage() : true;
        }
        return isDisplay;
    }

    private boolean isKeyRepeat(KeyEvent event) {
        return event.getRepeatCount() != 0;
    }

    /**
     * True in statuses 2, 3 and 4, or in status 1 with a search flow.
     */
    private boolean isPressKeyScrollable() {
        int bookViewStatus = getBookViewStatus();
        return bookViewStatus == 4 || bookViewStatus == 3 || bookViewStatus == 2
                || isShowingBook() && isDisplayFlowSearch();
    }

    private void notifyZoomTextBackGroundColor() {
        mPartialZoomView.setTextBackGroundColor(TextOverlayView.quantizeColor(mBgColor));
    }

    /** リスナー未設定時は例外をRuntimeExceptionとして送出する */
    public static void onXmdfException(Exception e, OnXmdfExceptionListener listener) {
        // Without a listener the exception becomes the cause of a new RuntimeException that is
        // thrown.
        if (listener == null) {
            RuntimeException exception = new RuntimeException();
            exception.initCause(e);
            throw exception;
        }
        listener.onXmdfException(e);
    }

    /** サンプルでない場合、長押しによるマーカー選択を遅延実行する */
    private void postKeyClickForMarker(MotionEvent event) {
        // Sample contents get no long-press marker or selection probe; mContext must be a
        // ViewerBaseActivity.
        if (!((ViewerBaseActivity) mContext).getSampleContents()) {
            mMarkerRunnable.setPosition(event);
            mMarkerHandler.postDelayed(mMarkerRunnable, 500L);
        }
    }

    /** キー入力をBookViewへ通知する */
    private void pressKey(int keyCode, boolean repeat) {
        if (mBookView == null) {
            return;
        }
        // Option 16 is passed on comic page view (status 13), 0 otherwise.
        int option;
        if (isShowingComicPage()) {
            option = 16;
        } else {
            option = 0;
        }
        // Up and down map to up and down keys except on enlarged images, where they do nothing;
        // vertical book text also switches the layout and sets animation 0 or 1 first.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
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
            // Left on a comic flow presses down; on an enlarged image in book view it presses up
            // in vertical text and down in horizontal text; otherwise it presses left.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isDisplayFlowComic()) {
                    mBookView.getKeyController().pressDownKey(repeat, true, option);
                    break;
                }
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
            // Right mirrors left: comic flows press up, enlarged images press down in vertical
            // text and up in horizontal text, otherwise right.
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
                // Enter reports a status change caused by the press and resumes a paused core.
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
        // Each key ends by setting animation value 6 again.
        mXmdfSurfaceView.setAnimation((byte) 6);
    }

    /**
     * Registers the record, removes the listed overlapping ones, then switches drawing on and
     * redraws.
     */
    private void registMarkerAndRedraw(PurchaseItem i_model, ArrayList<PurchaseItem> i_failList) {
        // マーカーを登録しリ描画を行う
        registMarker(i_model, i_failList);
        mBookView.drawControl('\u00ff');
        mBookView.redraw();
    }

    /** 現在の表示倍率で画面サイズを再設定する */
    private void reloadScreenSize() {
        // Requires mRestoreBookData, which supplies the contents path.
        FontInfo fontInfo = getFontInfo();
        if (fontInfo != null) {
            updateScreenSize(mRestoreBookData.getContentsPath(), fontInfo.getMagnifyRate());
        }
    }


	/**
	 * マーカーを再登録して再描画します。
	 * 
	 * @param memo マーカーメモ
	 */
	private void reregistMarker(String memo) {
		// Used when a memo update found no stored record: the marker is rebuilt from mMarkInfo and
		// checked as an existing marker (isNew false).
		mBookView.drawControl('\0');
		ArrayList<PurchaseItem> deleteList = new ArrayList<PurchaseItem>();
		PurchaseItem registerMarker = createMarkerModel(mMarkInfo, memo);
		int isCorrectMarker = isCorrectMarker(registerMarker, deleteList,false);
		if(isCorrectMarker == 0) {// 登録可能
			registMarkerAndRedraw(registerMarker, deleteList);
		}
		else if(isCorrectMarker == -4) {// 既存のマーカーと重なる
			showMultipleMemoDialog(
					new DialogUtil.OnOldMarkerMemoDeleteListener() {
						@Override
						public void onOldMarkerDelete(PurchaseItem registerMarker,
								ArrayList<PurchaseItem> deleteList) {
							registMarkerAndRedraw(registerMarker, deleteList);
							mMarkInfo = null;
						}
					},

					new DialogUtil.OnOldMarkerMemoDeleteCancelListener() {
						@Override
						public void onOldMarkerDeleteCancel() {
							mMarkInfo = null;
							mBookView.drawControl('\u00ff');
							mBookView.redraw();
						}
					}, registerMarker, deleteList);
		}
		else {
			mBookView.drawControl('\u00ff');
			mBookView.redraw();
		}
	}

	/**
	 * マーカーメモの追加・編集ダイアログを表示する.
	 * 
	 * @param aMemo マーカーメモ
	 * @param aIsCancel ダイアログに渡すフラグ
	 */
	private void showMarkerMemoDialog(String aMemo, boolean aIsCancel) {
        // The dialog uses whichever memo listeners were installed last, so those must be set
        // before this call.
        mMemoTemp = null;
        mMarkerMemoDialog = DialogUtil.createMarkerMemoDialog(mContext,
                2131493015,
                aMemo,
                aIsCancel,
                mMarkerMemoFuncListener,
                mMarkerMemoCancelFuncListener);
        mMarkerMemoDialog.show();
    }

	/**
	 * Reinitialises the page effect without the book-open flag and redraws it.
	 */
	public void BookEffectReInit() {
		if (mScrollLayout != null) {
			mScrollLayout.initBookEffect(false);
			mScrollLayout.drawEffect();
		}
	}

	public boolean ComicInfoGet() {
		int tmpState = getActiveContentsInfo();

		return isDisplayFlowComic(tmpState);
	}

	/**
	 * マーカーメモ編集用のダイアログを表示する。
	 * 
	 * @param memo マーカーメモ
	 */
	private void showMarkerMemoEditDialogFromMarker(final String memo) {
		// メモの編集
		mMarkerMemoFuncListener = new DialogUtil.OnMarkerMemoFuncListener() {
			// Register handler for editing an existing marker's memo: clearing a previously
			// non-empty memo asks for confirmation first; otherwise the memo is validated, updated
			// in the store, the marker re-registered if the store lost it, and recoloured.
			@Override
			public void onMarkerMemoRegister(String title, final String markerMemo) {
				mMarkerMemoDialog.dismiss();
				// mBeforeMemo holds the memo at dialog open, so a non-empty old memo with a null
				// or empty new one goes to the confirmation.
				if ((0 < mBeforeMemo.length())
						&& ((markerMemo == null) || (markerMemo.length() <= 0))) {
					DialogUtil.OnMarkerMemoDeleteFuncListener deleteListener = new DialogUtil.OnMarkerMemoDeleteFuncListener() {
						@Override
						public void onMarkerMemoDeleteRegister() {
							try {
								BookmarkStore bookmarkStore = BookmarkStore
										.getInstance();
								bookmarkStore
										.updateMarkerMemo(mViewerContents.getTitleId(),
												mViewerContents.getVolNo(), mMarkInfo
														.getStartOffset(),
												mMarkInfo.getEndOffset(),
												markerMemo);
								// マーカーが削除された場合は再登録する
								PurchaseItem markerModel = bookmarkStore.findMarker(mViewerContents.getTitleId(),mViewerContents.getVolNo(),
										mMarkInfo.getStartOffset(), mMarkInfo.getEndOffset());
								// If updating the memo left no record at these offsets, the marker
								// is registered again with the new memo.
								if (markerModel == null) {
									reregistMarker(markerMemo);
								}
								// A cleared memo means the marker takes the no-memo colour.
								changeMarkerColor(mNoneMemoMarkerColor);
								ViewerDataUtil
										.sendBookmarkRefreshBroadcast(
												mContext);
							} catch (BookmarkException e) {
								LogUtil2
										.logForced("データベース連携エラー[マーカーメモアップデート:(ContentsManagerException)]"
												+ e
														.getMessage());
							}
						}
					};
					DialogUtil.OnMarkerMemoDeleteCancelFuncListener deleteCancelListener = new DialogUtil.OnMarkerMemoDeleteCancelFuncListener() {
						@Override
						public void onMarkerMemoDeleteCanceler() {
							showMarkerMemoDialog(markerMemo, true);
						}
					};

					mMarkerMemoDeleteConfirmDialog = DialogUtil
							.showMemoDeleteConfirmDialog(mContext,
									memo, deleteListener, deleteCancelListener);
					mMarkerMemoDeleteConfirmDialog.show();
					return;
				}
				// On a validation failure the error dialog reopens the memo dialog; the marker
				// keeps its old memo.
				if (isCorrectMemoValue(markerMemo)) {
					try {
						BookmarkStore bookmarkStore = BookmarkStore
								.getInstance();
						bookmarkStore.updateMarkerMemo(mViewerContents.getTitleId(),
								mViewerContents.getVolNo(), mMarkInfo
										.getStartOffset(), mMarkInfo
										.getEndOffset(), markerMemo);

						PurchaseItem markerModel = bookmarkStore.findMarker(mViewerContents.getTitleId(),mViewerContents.getVolNo(),
								mMarkInfo.getStartOffset(), mMarkInfo.getEndOffset());
						if (markerModel == null) {
							reregistMarker(markerMemo);
						}

						// A non-empty memo takes the memo colour, an empty one the no-memo colour.
						if (markerMemo != null && markerMemo.length() > 0) {
							changeMarkerColor(mMemoMarkerColor);
						} else {
							changeMarkerColor(mNoneMemoMarkerColor);
						}
						ViewerDataUtil.sendBookmarkRefreshBroadcast(mContext);
						mBeforeMemo = null;
						mMemoTemp = null;
						mMarkInfo = null;
					} catch (BookmarkException e) {
						LogUtil2
						.logForced("データベース連携エラー[マーカーメモアップデート:(ContentsManagerException)]"
								+ e.getMessage());
					}
				}
			}
		};
		mMarkerMemoCancelFuncListener = new DialogUtil.OnMarkerMemoCancelFuncListener() {
			@Override
			public void onMarkerMemoCanceler(final boolean isEdited,
					final String markerMemo) {
				// The cancel listener reopens this memo dialog with the text and edit flag of this
				// cancel.
				mCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showMarkerMemoDialog(markerMemo, isEdited);
					}
				};
				execMarkerMemoCanceler(isEdited, 2131886337, markerMemo);
			}
		};
		// mBeforeMemo records the memo at open so the register handler can tell a memo that was
		// cleared.
		mBeforeMemo = new String(memo);
		showMarkerMemoDialog(mBeforeMemo, false);
	}
	
    /**
     * マーカーメモ新規登録用のダイアログを表示する。
     * 
     * @param registerMarker マーカー情報
     * @param deleteList 削除対象のマーカーリスト
     */
    private void showMarkerMemoEditDialogFromText(final PurchaseItem registerMarker,
            final ArrayList<PurchaseItem> deleteList) {
        // Register handler for a new marker from selected text: a valid memo becomes the record's
        // note, and the record and its overlap list are registered.
        mMarkerMemoFuncListener = new DialogUtil.OnMarkerMemoFuncListener() {
            @Override
            public void onMarkerMemoRegister(String title, String markerMemo) {
                mMarkerMemoDialog.dismiss();
                if (isCorrectMemoValue(markerMemo)) {
                    registerMarker.setNote(markerMemo);
					registMarkerAndRedraw(registerMarker, deleteList);
                	
                	ViewerDataUtil.sendBookmarkRefreshBroadcast(mContext);
                	mBeforeMemo = null;
                	mMemoTemp = null;
                	mMarkInfo = null;
                }
            }
        };
        mMarkerMemoCancelFuncListener = new DialogUtil.OnMarkerMemoCancelFuncListener() {

            @Override
            public void onMarkerMemoCanceler(final boolean isEdited,
                    final String markerMemo) {
            	mCancelListener = new DialogInterface.OnCancelListener() {
            			@Override
            			public void onCancel(DialogInterface dialog) {
            			    showMarkerMemoDialog(markerMemo, isEdited);
            			}
            		};
            	execMarkerMemoCanceler(isEdited, 2131886337, markerMemo);
            }
        };
        // A new marker starts with an empty memo, so the delete-confirmation path is never taken
        // for it.
        mBeforeMemo = new String("");
        showMarkerMemoDialog(mBeforeMemo, false);
    }

	private void showMultipleMemoDialog(
			DialogUtil.OnOldMarkerMemoDeleteListener onOldMarkerDeleteListener,
			DialogUtil.OnOldMarkerMemoDeleteCancelListener onOldMarkerDeleteCancelListener,
			PurchaseItem registerMarker, ArrayList<PurchaseItem> deleteList) {
        mMemoTemp = null;
        // The overlap dialog passes the record and overlap list back to the delete listener.
        mMarkerMultipleMemoDialog = DialogUtil.createOldMarkerMemoDeleteComfirmDialog(mContext,
        		onOldMarkerDeleteListener,
        		onOldMarkerDeleteCancelListener,
        		registerMarker,
        		deleteList);
        mMarkerMultipleMemoDialog.show();

	}

	private void startScroll(MotionEvent paramMotionEvent) {
		// Points with a negative coordinate are ignored.
		if ((paramMotionEvent.getY() < 0) || (paramMotionEvent.getX() < 0))
			return;
		Point pt = new Point((int) paramMotionEvent.getX(), (int) paramMotionEvent.getY());

		// The pointer moves only on comic page view, in selection status 6 or on an enlarged
		// image; outside comic page view the magnifier orientation also follows the finger.
		if (isShowingComicPage() || getBookViewStatus() == 6 || isBigImage()) {
			 if(!isShowingComicPage()){
				 mPartialZoomView.switchOrientationAt(paramMotionEvent.getX(),
				 paramMotionEvent.getY());
			 }
			// 文字選択中はポインタを移動しない
			if (mCharSelState != 3
					&& mCharSelState != 4
					&& mCharSelState != 2) {
				mBookView.getPoinerController().movePointer(pt);
			}
		}
	}

	private void updateDistance(float distanceX, float distanceY, int scrollcnt) {
		// Horizontal text counts a step as vertical only when |dy| exceeds 1000·|dx|: dx 0, dy 5
		// is vertical, dx 0.01, dy 5 is horizontal because 10 is not under 5.
		if (Math.abs(distanceX) * scrollcnt < Math.abs(distanceY)) {
			// 上下スクロール：Y軸方向のスクロール幅を蓄積
			mDistanceX = 0;
			// The other axis is zeroed and the kept axis adds while the sign stays the same, else
			// restarts at the new step: a total of -20 followed by +5 becomes 5.
			if(checkAddDistance(mDistanceY, distanceY)) {
				mDistanceY += distanceY;
			} else {
				mDistanceY = distanceY;
			}
		} else {
			// 左右スクロール：X軸方向のスクロール幅を蓄積
			mDistanceY = 0;
			if(checkAddDistance(mDistanceX, distanceX)) {
				mDistanceX += distanceX;
			} else {
				mDistanceX = distanceX;
			}
		}
	}

	/**
	 * Vertical text and comics count a step as horizontal only when |dx| exceeds 1000·|dy|: dx 30,
	 * dy 0 is horizontal, dx 30, dy 0.1 is vertical because 30 ≤ 100.
	 */
	private void updateVerticalDistance(float distanceX, float distanceY,
			int scrollcnt) {
		if (Math.abs(distanceX) <= Math.abs(scrollcnt * distanceY)) {
			// 上下スクロール：Y軸方向のスクロール幅を蓄積
			mDistanceX = 0;
			if(checkAddDistance(mDistanceY, distanceY)) {
				mDistanceY += distanceY;
			} else {
				mDistanceY = distanceY;
			}
		} else {
			// 左右スクロール：X軸方向のスクロール幅を蓄積
			mDistanceY = 0;
			if(checkAddDistance(mDistanceX, distanceX)) {
				mDistanceX += distanceX;
			} else {
				mDistanceX = distanceX;
			}
		}
	}

	/**
	 * Takes one 32-pixel step from the accumulated horizontal drag per call: a positive total
	 * presses right, a negative total presses left, and the remainder is kept.
	 */
	private void verticalTextLineScroll() {
		// 縦書き用縦方向(横スクロール方向)対応
		if (Math.abs(mDistanceX) >= 32) {
			mIsEnableFling = false;
			// 画面を左方向に移動する場合
			if (mDistanceX > 0) {
				mDistanceX = mDistanceX - 32;
				mBookView.getKeyController().pressRightKey(false, false, 0);
			}
			// 画面を右方向に移動する場合
			else {
				mDistanceX = mDistanceX + 32;
				mBookView.getKeyController().pressLeftKey(false, false, 0);
			}
		}
	}

	/**
	 * No line scrolling on enlarged images.
	 */
	private void textLineScroll(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (isBigImage()) {
			return;
		}
		// Vertical text: a drag to the right needs Book100Page and to the left BookZeroPage;
		// horizontal text: a downward drag needs BookZeroPage and an upward one Book100Page;
		// otherwise nothing happens.
		if (getFontInfo().getDirection()) {
			if(e1.getX() - e2.getX() < 0) {
				if(!mScrollLayout.Book100Page) {
					return;
				}
			} else {
				if(!mScrollLayout.BookZeroPage) {
					return;
				}
			}
		} else {
			if(e1.getY() - e2.getY() < 0) {
				if(!mScrollLayout.BookZeroPage) {
					return;
				}
			} else {
				if(!mScrollLayout.Book100Page) {
					return;
				}
			}
		}
		mScrollLayout.setHorizontal(getFontInfo().getDirection());
		// Line-scroll mode starts only when the drag began at least 300 ms after the down, so a
		// quick swipe does not start it.
		long time = SystemClock.uptimeMillis()- e1.getDownTime();
		if(time < 300) {
			return;
		}

		mIsLineScroll = true;

		// 縦書き用横方向の動作対応
		if (getFontInfo().getDirection()) {
			verticalTextLineScroll();
		}
		// 横書き用上下方向の動作対応
		else {
			horizontalTextLineScroll();
		}
	}

	public void PageRequestInfoSetWrap() {
		mScrollLayout.PageRequestInfoSet();
	}

	/**
	 * Posts the save-and-display runnable when requested or for comics; the request flag is
	 * cleared in every case.
	 */
	public void asyncDisplayBookmark() {
        if (mIsRequestBookmarkAnimation || isComic()) {
            mBookmark.post(mBookmarkRunnable);
        }
        mIsRequestBookmarkAnimation = false;
    }

	/**
	 * マーカーメモ編集ダイヤログが出る前にマーカーの色をを設定します。
	 * 
	 * @param memo マーカーメモ
	 */
	private void updateMarker(String memo) {
		// The handles are hidden first; with a null marked string nothing is drawn.
		if(mOnShowThumbListener != null) {
			mOnShowThumbListener.hideListener();
		}
		if(mMarkInfo.getMarkString() == null) return;

		// mMarkInfo must be non-null; its colour follows the memo given.
		if ("".equals(memo)) {// マーカーメモなし.
			mMarkInfo.setMarkColor(mNoneMemoMarkerColor);
			setMarkColor(mNoneMemoMarkerColor);
		} else {
			mMarkInfo.setMarkColor(mMemoMarkerColor);
			setMarkColor(mMemoMarkerColor);
		}

		// マーカー描画
		mBookView.getMarkController().setUserMark(mMarkInfo);
	}

    /**
     * A magnify rate of 0 becomes 100; getScrollViewLayoutParams also stores the zoom as a side
     * effect.
     */
    private void updateScreenSize(String memo, long length) {
        if (length == 0) {
            length = 100;
        }
        RelativeLayout.LayoutParams params = getScrollViewLayoutParams(memo, length);
        // The layout is reapplied only when width or height changed.
        if (mScrollLayout.getLayoutParams().width != params.width
                || mScrollLayout.getLayoutParams().height != params.height) {
            mScrollLayout.setLayoutParams(params);
            mScrollLayout.invalidate();
            mScrollLayout.requestLayout();
        }
    }

	/**
	 * 書籍を開く。
	 */
	public void bookOpen(String path, String password, BookMark mark, int justOpen, int forceMono) {
		// Without a core nothing is opened; initializeXmdfCore must run first.
		if ( mBookView == null)
			return;

		// Cleared first and rebuilt only after the core opened, so an exception midway leaves
		// saveBookData with nothing to save.
		mRestoreBookData = null;
		FontInfo fi = DaoFactory.getInstance(mContext).getBookConfig().read();  // 設定情報を取得
		RelativeLayout.LayoutParams params = getScrollViewLayoutParams(path, fi.getMagnifyRate());
		Configuration configuration =((Activity) mContext).getResources().getConfiguration();
		boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
		int width = params.width;
		int height = params.height;
		// The layout depends on the configured font size, margin, the computed width and the
		// orientation; mContext must be a ViewerActivity.
		LayoutCalculator.setLayout(((ViewerActivity)mContext).getConfigFontSize(),
									((ViewerActivity)mContext).getConfigMargin(),
									width, isPortrait);
		mFontLayoutInfo = LayoutCalculator.getLayout();

		// 設定画面で選択されている文字サイズを反映する
		fi.setCharSizeIndex((byte)mFontLayoutInfo.getFontSize());
		fi.setLtxCharPitchDataInfo(getCharPitchList(fi.getCharPitch()));
		fi.setLtxLinePitchDataInfo(getLinePitchList(fi.getLinePitch()));
		// 組み方向の指定がある場合は余白と段組みを反映する(0:縦組み)
		if (forceMono != -1) {
			fi.setLtxMarginDataInfo(getMarginList(forceMono == 0));
			setColumn(forceMono == 0, fi);
		}
		String fontNameEx = FontPreference.getInstance().getFontName();
		// 未設定の場合は表示中のビューアーのフォントを使う
		if(fontNameEx.equals("")){
			fontNameEx = ((ViewerActivity)CommonEnvironmentViewer.getCurrentActivity()).getFontName();
		}
		String fontName = "";
		// Mincho maps to serif and Gothic to sans-serif; any other name gives an empty font name.
		if (fontNameEx.equals(XmdfFontInfo.FONT_NAME_MINCHO)) {
			fontName = "serif";
		} else if (fontNameEx.equals(XmdfFontInfo.FONT_NAME_GOTHIC)) {
			fontName = "sans-serif";
		}
		fi.setFontName(fontName);

		mBaseWidth = width;
		mBaseHeight = height;

		// Markers, page bookmarks and the drawing switch are prepared before opening so
		// postRegistMarkerToCore at the end can draw the markers.
		getMarkerList();
		getCurrentBookMark();
		prepareRegistMarkerToCore();

		XmdfPageDrawInfos.clear();

		// The core draws into the forward canvas at the layout size, and the window rectangle is
		// taken from that canvas.
		Canvas canvas = mXmdfSurfaceView.getForwardCanvas(width, height, true);
		// The colour mode is set before and again after open; comic-only contents always use the
		// original colours.
		PageColorFilter.setColorMode(isComicOnly() ? PageColorFilter.ColorMode.ORIGINAL : PageColorFilter.fromViewerMode(((ViewerActivity)mContext).getConfigColorTheme()));
		// The dpi is rounded to a whole number for the core.
		mBookView.open(path, password, mark, fi, canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), justOpen, Math.round(getDpi(mContext)));
		PageColorFilter.setColorMode(isComicOnly() ? PageColorFilter.ColorMode.ORIGINAL : PageColorFilter.fromViewerMode(((ViewerActivity)mContext).getConfigColorTheme()));
		FlowDefaultAttribute attr = mBookView.getFlowDefaultAttribute();
		mBinding = attr.getBinding();
		mBaseLine = attr.getBaseline();
		mBookConfig = mBookView.getBookConfig();
		// colSetting 1 means vertical; the saved direction is colSetting ^ 1, so 0 is vertical and
		// 1 horizontal, the same meaning as forceMono.
		int colSetting = isVerticalDirection(fi.getDirection()) ? 1 : 0; // 1:縦組み
		boolean vertical = colSetting != 0;
		fi.setLtxMarginDataInfo(getMarginList(vertical));
		setColumn(vertical, fi);
		// The background is reset to white after open, before the font info is applied.
		fi.setBackgroundColor(Color.WHITE);
		mBookView.setFontInfo(fi);
		mRestoreBookData = new BookData();
		mRestoreBookData.setBookMark(mark);
		mRestoreBookData.setContentsPath(path);
		mRestoreBookData.setPassword(password);
		mRestoreBookData.setOpenType(justOpen);
		mRestoreBookData.setDirection(colSetting ^ 1);
		mScrollLayout.initBookEffect(true);
		// 6412031 equals 0x61d6ff, the MARKER_COLOR_DEFAULT value.
		setMarkColor(6412031);
		// The magnifier is initialised at the ScrollLayout size with the quantised background
		// colour.
		mPartialZoomView.initialize(TextOverlayView.Orientation.LEFT,
					mScrollLayout.getWidth(),mScrollLayout.getHeight(),
					getFontInfo().getDirection(),
					TextOverlayView.quantizeColor(getFontInfo().getBackgroundColor() ),isEpubAef());// AEF背景色対応
		setZoomTextBackGroundColor();
		pageMoved(getFontInfo().getDirection());
		// Markers are registered on the next handler turn with a forced redraw.
		postRegistMarkerToCore(true);
	}

	/**
	 * キーリピート処理を中止する<br>
	 */
	public void cancelKeyClickForMarker(){
		// Detaches the magnifier from selection changes and removes a pending long-press probe.
		mXmdfSurfaceView.setSelectedStringChangeListener(null);
		mMarkerHandler.removeCallbacks(mMarkerRunnable);
	}
	/**
	 * マーカー＆メモの登録をキャンセルします。
	 *
	 */
	public void cancelMarker(boolean isVisibleSelectedArea) {
		// When an existing marker was being edited its mark is drawn again in its old memo colour;
		// selection then ends in state 5 or 0 and all selection data is dropped.
		int preStatus = getBookViewStatus();
		if (mMarkInfo != null && mOldModel != null) {
			String oldMemo = mOldModel.getNote();
			updateMarker(oldMemo);
		}
		endCharacterSelect(preStatus,isVisibleSelectedArea);
		mMarkInfo = null;
		mCharSelData = null;
		mOldModel = null;
	}

	public void clearEffectBitmap() {
		mScrollLayout.clearEffectBitmap();
	}


	/**
	 * マーカー同期結果をコアに反映する
	 */
	public void completeSyncMarkerImpl() {

		// Reloads page bookmarks and markers, switches drawing off, removes every mark from the
		// core and redraws from the new list; the sync flag is cleared even with no book open.
		if (isOpenBook())
		{
			getCurrentBookMark();
			getMarkerList(); // 再表示対象取得
			prepareRegistMarkerToCore();
			getmBookView().getMarkController().clearAllUserMark();
			postRegistMarkerToCore(true);

		}
		setIsCompleteSyncMarker(false);
	}

	/**
	 * 指定のマーカー情報を削除する
	 *
	 * @param markInfo 対象となるmarkInfo
	 */
	public void deleteMarker(MarkInfo markInfo) {
		if (mBookView != null && markInfo != null) {
			mBookView.getMarkController().clearUserMark(markInfo);
		}
	}

	/**
	 * 再表示用の仮登録したマーカーの情報を削除する
	 *
	 */
	public void deleteReservedMarker() {
		if (mBookView != null && mViewerContents != null) {
			// Reads the records returned for the true flag, removes them for this title and
			// volume, and clears their marks from an open core.
			try {
			    BookmarkStore controller = BookmarkStore.getInstance();

				ArrayList<PurchaseItem> newList = controller.getMarkers(mViewerContents.getTitleId(),
		            	mViewerContents.getVolNo(),true);

				List<MarkInfo> MarkInfoList = new ArrayList<MarkInfo>();
				// With no such records nothing is removed.
				if (newList.size() < 1) {
					return;
				}

				controller.removeMarker(mViewerContents.getTitleId(),
						mViewerContents.getVolNo());
				// コピー(内容)
				for (PurchaseItem data: newList) {
					MarkInfo markInfo = new MarkInfo();
					markInfo.setFlowID(data.getStartTime());
					markInfo.setFlowIndex(data.getEndTime());
					markInfo.setMarkPermitType(data.getMinAge().intValue());
					markInfo.setMarkString(data.getCategory());
					markInfo.setStartOffset(data.getDuration());
					markInfo.setEndOffset(data.getSize());
					MarkInfoList.add(markInfo);
				}

				if (isOpenBook()) {
					for (MarkInfo markInfo: MarkInfoList) {
						// Records with an empty marked text are not cleared from the core.
						if ("".equals(markInfo.getMarkString())) {
							continue;
						}
						mBookView.getMarkController().clearUserMark(
								markInfo);
					}
				}
			} catch (BookmarkException e) {
				LogUtil2.logForced("データベース連携エラー[マーカー削除フラグが１のデータ削除(ContentsManagerException)]:"+e.getMessage());
			} catch(Exception e) {
				LogUtil2.logForced("コアー連携エラー[マーカー削除エラー(Exception)]:"+e.getMessage());
			}
		}
	}

	/**
	 * 格納されているデータの破棄。必須である
	 */
	public BookMark destroyAll() {
		// Without a core the last stored bookmark is returned, so repeated calls are harmless.
		if (mBookView == null) {
			return mBookMark;
		}

		if (mOnShowThumbListener != null) {
			mOnShowThumbListener.hideListener();
		}
		//文字選択時のコンテキストメニューを非表示にする
		if (mOnShowCharaSelectedContextMenuListener.isShown()) {
			mOnShowCharaSelectedContextMenuListener.hideListener();
		}
		//マーカー選択時のコンテキストメニューを非表示にする
		if (mOnShowMarkerSelectedContextMenuListener.isShown()) {
			mOnShowMarkerSelectedContextMenuListener.hideListener();
		}

		final BookView bookView = mBookView;

		bookView.drawControl('\0');
		// A marker deleted during an edit is inserted again from mOldModel so the edit does not
		// lose it.
		if (mIsDeleted) {
			if (mOldModel != null) {
				final BookmarkStore controller = BookmarkStore.getInstance();
				try {
					controller.insertMarker(mOldModel);
				} catch (BookmarkException e) {
					LogUtil2.logForced("データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:"+e.getMessage());
				} catch (Exception e) {
					LogUtil2.logForced("コアー連携エラー[マーカーデータ削除失敗(Exception)]:"+e.getMessage());
				}
			}
		}

		mOldModel = null;
		mMarkInfo = null;
		bookView.getMarkController().clearAllUserMark();

		// The status is read before close so mRestoreBookData remembers the screen that was shown.
		int status = getBookViewStatus();

		if (isOpenBook()) {
			XmdfPageDrawInfos.clear();

			// close returns the last reading position, which resumeBookView reopens through
			// mRestoreBookData.
			this.mBookMark = bookView.close();

			if (mRestoreBookData != null) {
				mRestoreBookData.setBookMark(this.mBookMark);
				mRestoreBookData.setStatus(status);
			} else {
				LogUtil2.logTagged("XmdfUIBase", "mRestoreBookData is null.");
			}
		}
		// The core is destroyed after close; mBookView is then nulled so later calls take their
		// no-core paths.
		bookView.destroy(); // 保持データを破棄する

		// 開放すべきリソース類
		mBookView = null;
		if (mXmdfSurfaceView!=null) {
			mXmdfSurfaceView.releaseBitmap(); // ビットマップの解放
		}
		if (mScalableView != null) {
			mScalableView.destroy();
		}
		if (mTextScalableView != null) {
			mTextScalableView.destroy();
		}
		if (mXmdfImageDecoder != null) {
			mXmdfImageDecoder.destroy();
		}
		// Tells the scalable view that drawing is done, as no further draws will come.
		notifyDrawComplete(); // 明示的に通知

		return mBookMark;
	}
	/*
	 * 表示中のダイアログを閉じる
	 */
	public void dismissAllDialog(){
		// Only the marker-related dialogs are closed; the input and not-found dialogs are left as
		// they are.
		if(mMarkerMemoDialog != null && mMarkerMemoDialog.isShowing()){
			mMarkerMemoDialog.dismiss();
		}
		if(mMarkerDeleteDialog != null && mMarkerDeleteDialog.isShowing()){
			mMarkerDeleteDialog.dismiss();
		}
		if(mMarkerMultipleMemoDialog != null && mMarkerMultipleMemoDialog.isShowing()){
			mMarkerMultipleMemoDialog.dismiss();
		}
		if(mMarkerMemoErrorDialog != null && mMarkerMemoErrorDialog.isShowing()){
			mMarkerMemoErrorDialog.dismiss();
		}
		if(mMarkerMemoDeleteConfirmDialog != null && mMarkerMemoDeleteConfirmDialog.isShowing()){
			mMarkerMemoDeleteConfirmDialog.dismiss();
		}
	}
	/**
	 * ポップアップWindowを消す処理
	 */
	public void dismissPopupWindow() {
		// Ends selection in status 6 and body search in status 11, then hides both context menus.
		int status = getBookViewStatus();
		// 文字選択中かの判断
		if (6 == status) {
			endCharacterSelect(status, false);
		}
		// 文字列検索中の判断
		if (status == 11) {
			XmdfUIBase.this.searchBodyEnd();
		}
		// ポップアップWindowを消す
		if (mOnShowCharaSelectedContextMenuListener.isShown()) {
			mOnShowCharaSelectedContextMenuListener.hideListener();
		}
		// ポップアップWindowを消す
		if (mOnShowMarkerSelectedContextMenuListener.isShown()) {
			mOnShowMarkerSelectedContextMenuListener.hideListener();
		}
	}
	/**
	 * 例外発生の伝達
	 * @param e
	 */
	public void dispatchXmdfException(Exception e) {
		onXmdfException(e, mOnXmdfExceptionListener);
	}
	/**
	 * 読了後ガイダンス表示
	 */
	public void displayAfterReadingGuidanceToast(){
		// Posted to run after the current work; the toast shows only at a reading rate of 100.
		mAfterReadingGuidanceToastHandler.post(new Runnable(){
			@Override
			public void run() {
				if (getCurrentRate() == 100) {
					// Direction type 2 of the page effect view shows the toast for the left side,
					// any other type for the right.
					if(2 == mScrollLayout.getTelbeVoPageEffectView().getDirectionType()) {
						((ViewerBaseActivity)mContext).getAfterReadingGuidanceManager().showGuidanceToast(ViewerBaseActivity.GuidanceDirection.LEFT);
					} else {
						((ViewerBaseActivity)mContext).getAfterReadingGuidanceManager().showGuidanceToast(ViewerBaseActivity.GuidanceDirection.RIGHT);
					}
				}
			}
		});
	}

	/**
	 * ブックマーク位置を表示する<br>
	 * @param isOpen ビューアー起動時かどうか
	 */
	public void displayBookmark(boolean isOpen) {
		if (mBookView == null) {
			LogUtil2.logForced("BookView is null.");
			return;
		}
		// The read progress maximum is updated before the bookmark display.
		if (mContext != null) {
			((ViewerBaseActivity)mContext).updateReadProgressMax();
		}

		try {
			if (isOpen) {
				displayViewerStartBookmark();
			} else {
				displayManualBookmark();
			}
		} catch (Exception e) {
			onXmdfException(e,mOnXmdfExceptionListener);
		}
	}
	/**
	 * コアーのテクスチャに書き込み
	 */
	public void drawCache(Bitmap bitmap) {
			mScrollLayout.drawCache(bitmap);
	}

	/**
	 * 文字選択時のポップアップを消し、文字選択を終了する。
	 */
	public void endCharacterSelect(int preStatus,boolean isVisibleSelectedArea) {
		// The clear key is pressed once, and a second time when the core is still in status 6.
		if (6 == getBookViewStatus()) {
			mBookView.getKeyController().pressClearKey(); // クリアキー押下

			// まだ文字選択中であれば再度クリアキーを押す
			if (6 == getBookViewStatus()) {
				// Only after a second press are the core event dropped and a status change
				// reported.
				mBookView.getKeyController().pressClearKey(); // クリアキー押下
				mCharSelectEvent = null;
				checkCoreStateChange(preStatus);
			}
		}
		// The handles and both context menus are hidden here with null checks.
		if (mOnShowThumbListener != null) {
			mOnShowThumbListener.hideListener();
		}
		//文字選択時のコンテキストメニューを非表示にする
		if (mOnShowCharaSelectedContextMenuListener != null) {
			mOnShowCharaSelectedContextMenuListener.hideListener();
		}
		//マーカー選択時のコンテキストメニューを非表示にする
		if (mOnShowMarkerSelectedContextMenuListener != null) {
			mOnShowMarkerSelectedContextMenuListener.hideListener();
		}
		// true keeps the selected area visible through state 5, which the next touch resets to 0.
		if(isVisibleSelectedArea){
			setCharSelState(5);
		} else {
			setCharSelState(0);
		}
		mPartialZoomView.setDirection(TextOverlayView.Direction.FORWARD);
		mPartialZoomView.resetAll();
		// キー長押しの停止
		cancelKeyClickForMarker();
		// hideZoomView acts only in states 0 and 2, so in state 5 the magnifier's visibility is
		// left unchanged.
		hideZoomView();

		// マーカー同期処理
		if (mIsCompleteSyncMarker && !isSearchBody()) {
			// A marker sync that arrived during selection runs now, unless body search is active.
			completeSyncMarkerImpl();
		}
	}

	/**
	 * 文字選択時の、ポップアップ選択項目の実行。
	 *
	 * @param itemId
	 *            選択したItemId(1:検索 2:マーカー 3:メモ 4:Web検索)
	 */
	public void execCharSelectFunc(int itemId) {
		// 文字列検索中の判断
		if (isSearchBody()) {
			// Actions are ignored during body search, without a core event, or outside status 6: 1
			// search, 2 marker, 3 marker with memo, 4 web search.
			return;
		}
		final int preStatus = getBookViewStatus();
		if (mCharSelectEvent == null || 6 != preStatus) {
			return;
		}

		final ArrayList<PurchaseItem> oldMarkerModels = new ArrayList<PurchaseItem>();
        Bundle params = new Bundle();
		switch(itemId) {
		case 1: {
			// The selected text is read before ending selection, which can clear the core event.
			if (isOpenBook()) {
				String searchText = mCharSelectEvent.getContentsString();
				endCharacterSelect(preStatus,false);
				mMarkInfo = null;
				mCharSelData = null;
				mOldModel = null;
				if(mOnShowTextSearchBarListener != null){
					mOnShowTextSearchBarListener.searchRequestListener(searchText);
				}
			}
			break;
		}
		case 2: {
			// MARKER
            params.putString("select_type", "marker");
            AnalyticsTracker.getInstance().sendEvent("select_sentence",params);
			// createMarkInfo reads mCharSelectEvent, which endCharacterSelect can set to null, so
			// it runs first.
			mMarkInfo = createMarkInfo();

			mBookView.drawControl('\0');
			endCharacterSelect(preStatus,false);
			mOldModel = null;
			PurchaseItem model = createMarkerModel(mMarkInfo, "");
			// A plain marker is checked as an existing one (isNew false); 0 registers it and
			// broadcasts, -4 asks about overlaps, anything else redraws.
			int err = isCorrectMarker(model, oldMarkerModels, false);
			if (err == 0) {
				registMarkerAndRedraw(model, oldMarkerModels);
				// Bookshelfに伝える
				ViewerDataUtil.sendBookmarkRefreshBroadcast(mContext);
			} else if (err == -4 ) {
				//マーカーメモが既にある場合
				showMultipleMemoDialog(new DialogUtil.OnOldMarkerMemoDeleteListener() {
					@Override
					public void onOldMarkerDelete(PurchaseItem model,
							ArrayList<PurchaseItem> oldModels) {
						registMarkerAndRedraw(model, oldModels);
						mMarkInfo = null;
					}}, new DialogUtil.OnOldMarkerMemoDeleteCancelListener() {
					@Override
					public void onOldMarkerDeleteCancel() {
						mMarkInfo = null;
						mBookView.drawControl('\u00ff');
						mBookView.redraw();
					}
				},model, oldMarkerModels);
			} else {
				mBookView.drawControl('\u00ff');
				mBookView.redraw();
			}
			break;
		}
		case 3: {
			params.putString("select_type", "memo");
            AnalyticsTracker.getInstance().sendEvent("select_sentence",params);
			mMarkInfo = createMarkInfo();

			mBookView.drawControl('\0');
			endCharacterSelect(preStatus,false);
			mOldModel = null;

			PurchaseItem mmodel = createMarkerModel(mMarkInfo, "");
			// A memo marker is checked as new (isNew true), so any overlap gives -4 and the
			// overlap dialog before the memo dialog opens.
			int err = isCorrectMarker(mmodel, oldMarkerModels, true);
			//マーカーメモ反映処理
			if (err == 0) {
				showMarkerMemoEditDialogFromText(mmodel, oldMarkerModels);
			} else if(err == -4) {
				showMultipleMemoDialog(new DialogUtil.OnOldMarkerMemoDeleteListener(){
					@Override
					public void onOldMarkerDelete(PurchaseItem model,
							ArrayList<PurchaseItem> oldModels) {
						showMarkerMemoEditDialogFromText(model, oldModels);
					}}, new DialogUtil.OnOldMarkerMemoDeleteCancelListener(){
						@Override
						public void onOldMarkerDeleteCancel() {
							mMarkInfo = null;
							mBookView.drawControl('\u00ff');
							mBookView.redraw();
						}}, mmodel, oldMarkerModels);
			} else {
				mMarkInfo = null;
				mBookView.drawControl('\u00ff');
				mBookView.redraw();
			}
			break;
		}
		case 4: {
			// The dialog is shown with the selected text, then selection ends.
			if (mCharSelectEvent.getContentsString() != null) {
				mIsTextSelected = true;
				WebSearchDialog dialog = new WebSearchDialog(mContext, mCharSelectEvent.getContentsString(), mIsTextSelected, mWebSearchListener);
				mWebSearchDialog =dialog;
				mWebSearchDialog.show();
				endCharacterSelect(preStatus,false);
				mMarkInfo = null;
				mCharSelData = null;
				mOldModel = null;
			}
			break;
		}
		}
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

        // Restores the colour of the marker being edited, ends selection, then runs 1 delete
        // confirmation, 2 memo edit, 3 text search or 4 web search for mMarkInfo.
        if(isSearchBody()){
            return;
        }
        String memo = "";

        int status = getBookViewStatus();
        // selectedMarker cleared the mark from the core, so it is drawn again before the action.
        if (mOldModel !=null) {
            updateMarker(mOldModel.getNote());
            memo = mOldModel.getNote();

        }
        endCharacterSelect(status, false);
        mOldModel = null;

        switch (action) {
            case 1: {
                int resId;
                int messageId;
                BookmarkStore provider = BookmarkStore.getInstance();
                try {
                    // A stored memo selects the delete texts that mention the memo.
                    if( 0 < provider.findMarker(mViewerContents.getTitleId(),mViewerContents.getVolNo(),mMarkInfo.getStartOffset(),mMarkInfo.getEndOffset()).getNote().length() ) {
                        resId = R.string.commonmenu_overlay_context_marker_select_delete_message_with_memo;
                        messageId = R.string.error_deleteNote;
                    } else {
                        resId = R.string.commonmenu_overlay_context_marker_select_delete_message;
                        messageId = R.string.error_delete;
                    }

                } catch (BookmarkException e) {
                    LogUtil2.logForced("データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:" + e.getMessage());
                    mMarkInfo = null;
                    return;
                } catch (Exception e) {
                    LogUtil2.logForced("コアー連携エラー[マーカーデータ削除失敗(Exception)]:" +e.getMessage());
                    mMarkInfo = null;
                    return;
                }

                // The delete button runs mMarkerDeleteButtonListener, which removes the marker by
                // mMarkInfo's offsets.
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
                    mOnShowTextSearchBarListener.searchRequestListener(mMarkInfo.getMarkString());
                }
                mMarkInfo = null;

                break;
            }

            case 4: {

                mIsTextSelected = false;
                mWebSearchDialog = new WebSearchDialog(mContext, mMarkInfo.getMarkString(), mIsTextSelected,mWebSearchListener);
                // Marker web search runs at once through search() instead of showing the dialog.
                mWebSearchDialog.search();
                mMarkInfo = null;
                break;
            }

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
        // The ScrollLayout builds a touch event from the trackball event and the default display.
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        return mScrollLayout.createDummyTouchEvent(trackballEvent, display);

    }

    /**
     * ScrollLayoutのTurnPageWithEffectを呼び出し、エフェクト付きでページをめくります。
     * @param request ページめくり要求
     */
    public void execTurnPageWithEffect(ViewerBaseActivity.PageRequest request) {
        if (mScrollLayout != null) {
            mScrollLayout.turnPageWithEffect(request);
        }
    }

    /**
     * アクティブコンテンツ情報を取得します。
     * @return BookView.getActiveContentsInfo の値
     */
    public int getActiveContentsInfo() {
        // 0 without a core, which makes every flow and image check false.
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
        // -1 without a core.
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

    /**
     * 0 without a core, so isOpenBook is false and status comparisons fail.
     */
    public int getBookViewStatus() {
        if (mBookView == null) {
            return 0;
        }
        return mBookView.getStatus();
    }

    /**
     * Always one pitch entry of 0, whatever direction is passed.
     */
    public LtxCharPitchDataInfo getCharPitchList(int direction) {
        int[] charPitchList = new int[1];
        charPitchList[0] = 0;
        return new LtxCharPitchDataInfo(charPitchList);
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
        // The core's page bookmark array is used as a BookMark array; null clears the stored page
        // range.
        Object[] obArray;

        obArray = getPageBookMark();
        if( obArray == null ) {
            mCurrentPageBookmark = null;
            return;
        }

        BookMark[] bookMarks = (BookMark[])obArray;

        mCurrentPageBookmark = bookMarks;
    }

    public BookMark getCurrentBookmark(){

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


    /**
     * -1 without a core.
     */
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


    /**
     * All five entries share one info with minimum and maximum both set to the given value.
     */
    public LtxFontSizeDataInfo getFontSizeList(int excludeFontNum) {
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
            // The image is taken only when the press hits an event whose kind has bit 4 set.
            if (mBookView.getPoinerController().pressPointer(pPointer)) {
                if ((mBookView.getFocusedEventKind() & 4) != 0) {
                    image = mBookView.getImage(pPointer.x, pPointer.y);
                }
            }
        } catch (OutOfMemoryError e) {
            // Running out of memory shows a toast for 4000 ms instead of failing.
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
        // Outside status 1 the count is 0.
        if (isShowingBook()) {
            indexNum = mBookView.getIndexNum();
        }

        return indexNum;
    }


    public Dialog getInputDialog() {
        return mInputDialog;
    }

    public boolean getIsNeedAfterReadingGuidance() {
        return isNeedAfterReadingGuidance;
    }

    public KeyController getKeyController() {
        return (mBookView == null) ? null : mBookView.getKeyController();
    }

    /**
     * Uses the free line spacing from mFontLayoutInfo, so bookOpen must have computed the layout
     * first.
     */
    public LtxLinePitchDataInfo getLinePitchList(int direction) {
        LtxLinePitchSizeInfo[] ltxlinePitchList = new LtxLinePitchSizeInfo[1];
        ltxlinePitchList[0] = new LtxLinePitchSizeInfo(mFontLayoutInfo.getFreeLineSpacing(), 0);
        return new LtxLinePitchDataInfo(ltxlinePitchList);
    }

    public LtxMarginDataInfo getMarginList(boolean isVertical) {
        int verticalMargin;
        int upMargin;
        int downMargin;
        int horizontalMargin;
        // Vertical text takes the vertical left and right margins with line spacing taken off the
        // right one; horizontal text takes the horizontal left and right with line spacing taken
        // off the top; e.g. top 40 and spacing 8 give 32.
        if (isVertical) {
            verticalMargin = mFontLayoutInfo.getMargins().tategakiLeft;
            upMargin = mFontLayoutInfo.getMargins().tategakiRight - mFontLayoutInfo.getFreeLineSpacing();
            downMargin = mFontLayoutInfo.getMargins().top;
            horizontalMargin = mFontLayoutInfo.getMargins().bottom;
        } else {
            verticalMargin = mFontLayoutInfo.getMargins().yokogakiLeft;
            upMargin = mFontLayoutInfo.getMargins().yokogakiRight;
            downMargin = mFontLayoutInfo.getMargins().top - mFontLayoutInfo.getFreeLineSpacing();
            horizontalMargin = mFontLayoutInfo.getMargins().bottom;
        }

        LtxMarginSizeInfo[] ltxMargineList = new LtxMarginSizeInfo[1];
        ltxMargineList[0] = new LtxMarginSizeInfo(verticalMargin, upMargin, downMargin, horizontalMargin);
        return new LtxMarginDataInfo(ltxMargineList);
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

        // Sample contents get no markers; mContext must be a ViewerBaseActivity.
        if (((ViewerBaseActivity)mContext).getSampleContents()) {
            mMarkerList = null;
            return;
        }

        try {
                // Without viewer contents the list is cleared; a store error keeps the previous
                // list.
                if (mViewerContents != null) {
                    mMarkerList = BookmarkStore.getInstance()
                            .getMarkers(mViewerContents.getTitleId(), mViewerContents.getVolNo(), false);
                } else {
                    mMarkerList = null;
                }

        } catch (BookmarkException e) {
            LogUtil2.logForced( "データベース連携エラー[マーカー登録(ContentsManagerException)]:" + e.getMessage());
            return;
        }


    }

    public MediaManager getMediaManager() {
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
        if (mBookView == null || checkZBKFile(path)) {
            return null;
        }

        return mBookView.getSimpleBookInfo(path);
    }

    public WebSearchDialog.WebSearchListener getWebSearchListener() {
        return mWebSearchListener;
    }

    public int getWidth() {
        // The ScrollLayout's measured width.
        ScrollLayout scrlay = mScrollLayout;
        return scrlay.getWidth();
    }

    public BookView getmBookView() {
        return mBookView;
    }

    public XmdfDraw getmXmdfSurfaceView() {
        return mXmdfSurfaceView;
    }

    public void hideBookmark() {
        mViewerBookmarkAnimationAsyncTask.stopAnimation();
    }

    public void hideZoomView() {
        // Hidden only with no selection or a fixed one; while selecting or dragging the magnifier
        // stays.
        if (mCharSelState == 0
                || mCharSelState == 2) {
            mPartialZoomView.setVisibility(View.GONE);
        }
    }

    public void initializeApp() {

        // All touch, fling, exception, size, status and gesture listeners are attached here, with
        // ScrollLayout scrolling off.
        mScrollLayout.setScrollable(false);
        mScrollLayout.setOnTouchListener(mOnTouchListener);

        mScrollLayout.setOnFlingListener(mOnFlingListener);
        mScrollLayout.setXmdfExceptionListener(mOnXmdfExceptionListener);
        mScrollLayout.setOnSizeChangedListener(mOnScrollLayoutSizeChangedListener);
        mScrollLayout.setUiStatusListener(mUiStatusListener);
        mScrollLayout.setOnGestureListener(mXmdfUiBaseGestureDetector);
    }

    public void initializeXmdfCore() {
        // A new BookView is created on every call, while the surface, image decoder, timer, media
        // and vibration helpers are made only once and reused.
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
            // The resource listener must be set before the first call, since its IDs configure
            // MediaListenerImpl here.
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
        // The backlight listener is optional.
        if (mBackLightListener != null) {
            mBookView.setBackLightRequestListener(mBackLightListener.getBackLightListener());
        }

        // The app's files directory is passed to the core as its active object path.
        mBookView.setActiveObject(mContext.getFilesDir().getPath());
    }

    /**
     * 画像拡大表示中=true
     */
    public boolean isBigImage() {
        // Bit 0x80 of the contents info marks an enlarged image.
        int conetntsInfo = getActiveContentsInfo();
        return (conetntsInfo & 0x80) == 0x80;
    }

    /**
     * 文字選択の終端処理が可能か否かを取得します。
     * @return true:処理可能 false：処理不可能
     */
    public boolean isCharSelectingEnd() {
        // Needs status 6 with select status 2; isCharSelectingStart below needs select status 1.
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
        // Any visible magnifier or context menu counts as selection.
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
        // Bit 8 of the contents info marks comic-only contents.
        int contentsInfo;
        contentsInfo = getActiveContentsInfo();
        return (contentsInfo & 8) == 8;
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
        // Body or dictionary text in status 1 follows the book config's start and end flags; comic
        // flows always allow jumps.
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
            
     		// Needs a core, permission from setEnableFontSizeChange, status 1 and the book
     		// config's font size flag.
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
        // Any status other than 0 counts as an open book.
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
        // Portrait never spreads; in EPUB-AEF binding 2 spreads and 1 does not, otherwise the
        // result is the inverse of isRight.
        if(mContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }

        if(isEpubAef()){
            if(mBinding == 2 ){
                return true ;
            }else if(mBinding == 1){
                return false;
            }
            else {
                return !isRight ;
            }
        } else if(mBookConfig != null && mBookConfig.isDirectionAvailable()) {
            // When the direction can be chosen, or the baseline is not 1 to 4, the result is the
            // inverse of isRight; baseline 3 or 4 spreads and 1 or 2 does not.
            return isRight ? false : true;

        } else if (mBaseLine == 3 ||
                mBaseLine == 4) {
            return true;
        } else if (mBaseLine == 1 ||
                mBaseLine == 2) {
            return false;
        }
        return (isRight ? false : true);
    }
	
	public void setEpubAef(boolean aIsAefEpub) {
		mIsEpubAef = aIsAefEpub;
	}
	
	/**
	 * Restore viewer information.
	 * @param aBundle Information of viewer
	 * @return True:OK、False:NG.
	 */
	public boolean restoreBookOpen(Bundle aBundle) {

		// The restored data is kept even if reopening fails.
		mRestoreBookData = BookData.restore(aBundle);
		return bookOpenFromRestoreData(mRestoreBookData);
	}

    /**Restore the active view state.
     * @param aBundle Bundle object.
     */

	public void restoreViewState(Bundle aBundle) {

		if (aBundle != null) {

	    	// State 0 means no scalable view, 1 the page view, and any other value the text view.
	    	mActiveViewState = aBundle.getInt(ActiveViewSaveKey, 0);
	    	if(mActiveViewState == 0) {
	    		mWorkObject = null;
	    	} else if(mActiveViewState == 1) {
	    		mWorkObject = mScalableView;
	    	} else {
	    		mWorkObject = mTextScalableView;
	    	}	    	
            mScaleViewRotation = aBundle.getInt(
                    ScalableViewRotateSaveKey, 0);			
		}
	}    		

	public void restoreScalableView(Bundle aBundle) {

    	// Restores the scalable view's content, then shows the page view, or the text view only if
    	// the rotation still matches; otherwise the text view is told drawing is complete.
    	if(mWorkObject != null && mWorkObject.restore(aBundle)) { 
    		if(mActiveViewState == 1) {
    			mWorkObject.restoreView();
    			activateScalableView();
    		} else if(mActiveViewState == 2) {
    			if(DisplayUtil.getDisplayRotation(mContext) == mScaleViewRotation) {
    				activateScalableView();        					
    			} else {
    				mWorkObject.notifyDrawComplete();
    			}    				
    		}
    	} 	    	
    }    		
	public void saveViewState(Bundle outState) {
		// Keys are the literal strings shared with restoreViewState.
		outState.putInt(ActiveViewSaveKey, mActiveViewState);	    	
        outState.putInt(ScalableViewRotateSaveKey, mScaleViewRotation);
	}
	
	private static final String ActiveViewSaveKey = "ActiveViewSaveKey";
	private static final String ScalableViewRotateSaveKey 
	    = "ScalableViewRotateSaveKey";
	public void saveScalableView(Bundle aBundle) {

    	// Only an active scalable view is saved.
    	if(mWorkObject != null) {
    		mWorkObject.backup(aBundle);    		    		    		
    	}
   }    		

	/**
	 * Store viewer information
	 * @param aBundle Bundle information.
	 * @return True:OK、False:NG.
	 */
	public boolean saveBookData(Bundle aBundle) {

		boolean isRet = false;
		// Nothing is saved until a book has been opened.
		if(mRestoreBookData != null) {
			isRet = BookData.save(aBundle, mRestoreBookData);
		}

		return isRet;
	}


	/**
	 * Pause viewer.
	 */
	public void pauseBookView() {
		if (mBookView == null) {
			return;
		}
		// Core and media are paused only if not already paused; mMediaListenerImp must exist.
		if (!mBookView.pauseCheck()) {
			mBookView.pause();
			mMediaListenerImp.getMediaManager().pause();
		}
	}

	/**
	 * Restart viewer.
	 */
	public void resumeBookView() {
		// After destroyAll the core is rebuilt and the saved book reopened; otherwise a paused
		// core and its media are resumed.
		if (mBookView == null) {
			initializeXmdfCore();
			bookOpenFromRestoreData(mRestoreBookData);
		} else if (mBookView.pauseCheck()) {
			mBookView.resume();
			mMediaListenerImp.getMediaManager().reloadVolume();
			mMediaListenerImp.getMediaManager().restart();
		}
		// A selection left open is cancelled on resume.
		if(getBookViewStatus() == 6) {
			cancelMarker(false);
		}
		// Markers and page bookmarks are reloaded and registered without a forced redraw.
		getMarkerList();
		getCurrentBookMark();
		postRegistMarkerToCore(false);
	}

	/**
	 * Release memory.
	 */
	public void releaseMemory() {

		if (mXmdfImageDecoder != null) {
			mXmdfImageDecoder.releaseMemory();
		}

		if (mXmdfSurfaceView != null) {
			mXmdfSurfaceView.releaseMemory();
		}
	}

	/**
	 * Key down.
	 * @param keyCode Key code.
	 * @param event Key event.
	 * @return status.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (mBookView == null) {
				return false;
			}

			// Each key first resets the animation value to 6.
			mXmdfSurfaceView.setAnimation((byte) 6);

			// Keys outside their dispatch half (see isDispatchKeyEvent) are not handled.
			if (!isDispatchKeyEvent(event)) {
				return false;
			}

			if (mBookView.getStatus() == 0) {
				return false;
			}

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is handled here only when no book config is available (not status 1):
				// selection is cancelled or the clear key pressed, scrolling disabled and the core
				// resumed; in status 1 Back returns false for the host.
				BookConfig bookConf = null;
				if (isShowingBook()) {
					bookConf = mBookView.getBookConfig();
				}
				if (bookConf == null) {
					int status = getBookViewStatus();
					if (6 == status) {
						this.cancelMarker(false);
					} else {
						mBookView.getKeyController().pressClearKey();
					}
					checkCoreStateChange(status);
					mScrollLayout.setScrollable(false);
					resumeBookView();
					return true;
				}
				return false;
			// The menu key cancels any selection but still returns false, so the host opens the
			// menu.
			case KeyEvent.KEYCODE_MENU:
				cancelMarker(false);
				return false;
			case KeyEvent.KEYCODE_DEL:
				// Del goes back in page history when the book config allows it.
				BookConfig historyConf = null;
				if (isShowingBook()) {
					historyConf = mBookView.getBookConfig();
				}
				if (historyConf != null && historyConf.historyBackwardAvailable) {
					mBookView.getPageController().prevHistory();
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_SPACE:
				// Space pages down, or up with Shift, only for body or dictionary text in status
				// 1.
				if (isShowingBook() == false) {
					return false;
				}
				if (isDisplayFlowBodyOrWord()) {
					if (event.isShiftPressed()) {
						getKeyController().pressPageUpKey(false, true);
					} else {
						getKeyController().pressPageDownKey(false, true);
					}
					return true;
				} else {
					return false;
				}
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Arrow and Enter keys with Alt, Shift or Sym are ignored.
				if (event.isAltPressed() || event.isShiftPressed()
						|| event.isSymPressed()) {
					return false;
				}
				mKeyCode = keyCode;
				mIsKeyRepeat = isKeyRepeat(event);
				// The key is handled on the next handler turn; the method returns false even after
				// posting.
				mHandler.removeCallbacks(mKeyRunnable);
				mHandler.post(mKeyRunnable);
				return false;
			default:
				return false;
			}
		} catch (Exception e) {
			onXmdfException(e, mOnXmdfExceptionListener);
		}

		return false;
	}
	
	/**
	 * Menu open
	 */
	public boolean onPrepareOptionsMenu() {
		// The options menu is allowed only with a core, active status 0 and no page scalable view.
		if (mBookView == null) {
			return false;
		} else {
			if (mBookView.getActiveStatus() != 0) {
				return false;
			}
		}

		if (mActiveViewState == 1) {
			return false;
		}

		return true;
	}

	public void onOptionsMenuClosed() {

		if(mBookView == null) {
			return;
		}

		int viewerStatus = getBookViewStatus();

		// A paused core restarts after the menu closes, except in statuses 3 and 4.
		if (mBookView.pauseCheck()
				&& viewerStatus != 4
				&& viewerStatus != 3) {
			mBookView.resume();
			mMediaListenerImp.getMediaManager().restart();
		}
	}
	
    public void registMarkerToCore(final boolean aIsForceRedraw) {

    	// The one-element array lets registMarker record that drawing was switched off.
    	boolean[] redraw = {aIsForceRedraw};
        if(mMarkerList != null && mMarkerList.size() > 0) {
			// Without page bookmarks no range is known; a forced redraw still runs.
			if(mCurrentPageBookmark == null) {
		        LogUtil2.logForced(
		                "not yet obtaioned mCurrentPageBookmark!!!");
				if(aIsForceRedraw && mBookView != null) {
					XmdfPageDrawInfos.clear();
					mBookView.drawControl('\u00ff');
					mBookView.redraw();
		        	setZoomTextBackGroundColor();
		        	pageMoved(getFontInfo().getDirection());
				}
				return;
			}
        	BookMark start = mCurrentPageBookmark[0];
        	BookMark end = mCurrentPageBookmark[1];
        	// startPos holds the flow index and startIndex the offset of the page's start; endPos
        	// and endIndex those of its end.
        	long startPos = start.getFlowIndex();
        	long startIndex = start.getOffset();
        	long endPos = end.getFlowIndex();
        	long endIndex = end.getOffset();
			ArrayList<PurchaseItem> deleteMarker = new ArrayList<PurchaseItem>();
        	for(PurchaseItem marker : mMarkerList) {
	        	long stmrkstr = marker.getEndTime();
	        	long stmrkidx = marker.getDuration();
	        	long edmrkstr = marker.getSize();
	        	// A marker is registered when the page's start and end share its flow index and
	        	// its start offset or end offset lies within the page, or it covers the whole
	        	// page, which also stops the loop; e.g. page 1000–1500: 900–1100 matches by its
	        	// end, 800–1600 covers it.
	        	if(stmrkstr == startPos && stmrkstr == endPos) {
	        		if(stmrkidx >= startIndex && stmrkidx <= endIndex) {
	        			registMarker(redraw, marker, deleteMarker);
	        		} else if(edmrkstr >= startIndex && edmrkstr <= endIndex) {
	        			registMarker(redraw, marker, deleteMarker);
	        		} else if(stmrkidx <= startIndex 
	        				&& edmrkstr >= endIndex) {
	        			registMarker(redraw, marker, deleteMarker);
	        			break;	        			
	        		}
	        	}
        	}

        	// Registered markers leave mMarkerList so the next page does not register them again.
        	Iterator<PurchaseItem> ite = deleteMarker.iterator();
        	while(ite.hasNext()) {
        		mMarkerList.remove(ite.next());
        	}
        	
        }

        if(mBookView != null) {

        	// The page is redrawn when forced or when any marker was registered.
        	if(redraw[0]) {
        		XmdfPageDrawInfos.clear();
        		mBookView.drawControl('\u00ff');
				mBookView.redraw();
	        	setZoomTextBackGroundColor();
	        	pageMoved(getFontInfo().getDirection());
        	}
        }
    }    

    public void postRegistMarkerToCore(
            final boolean aIsForceRedraw) {
        // Nothing is posted for an empty list, so even a forced redraw is skipped then.
        if(mMarkerList != null && mMarkerList.size() > 0) {
        	mMarkerHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			registMarkerToCore(aIsForceRedraw);
        		}
        	});
        }        
    }

	public void prepareRegistMarkerToCore() {
		if(mMarkerList != null && mMarkerList.size() > 0) {
			// Drawing is switched off only when markers will be registered afterwards.
			mBookView.drawControl('\0');
		}	
	}   
	
	public void postGetCurrentBookMark() {
    	mMarkerHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			// A selection is cancelled before the page bookmarks are read again.
    			if(getBookViewStatus() == 6) {
    				cancelMarker(false);
    			}
    			getCurrentBookMark();
    		}
    	});        
    }
	
	public void postDisplayBookmark(final boolean aIsViewerStart) {
    	mMarkerHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			// The page is saved before its bookmark is shown.
    			saveCurrentPagetoDB();
    			displayBookmark(aIsViewerStart);
    		}
    	});        
    }    

	/**
	 * Open table of contents
	 */
	public void openTableOfContents() {
		if (mBookView == null) {
			return;
		}
		// Opens only from status 1; the rectangle comes from the forward canvas.
		if (isShowingBook()) {
			int status = getBookViewStatus();
			Canvas canvas = mXmdfSurfaceView.getForwardCanvas(
					0, 0, false);
			mBookView.openTableOfContents( new Rect( 0, 0,
					canvas.getWidth(), canvas.getHeight()));
			checkCoreStateChange(status);
		}
	}

	/*
	 * Open pager and show comic
	 */
	public void openPageView() {
		if (mBookView == null) {
			return;
		}
		if (isShowingBook()) {
			int status = getBookViewStatus();
			// Opens the comic page view through the comic controller from status 1.
			getComicController().openPageView();
			checkCoreStateChange(status);
		}
	}

	/**
	 * Information display
	 */
	public void openBookInfo() {
		if (mBookView == null) {
			return;
		}
		if (isShowingBook()) {
			int status = getBookViewStatus();
			Canvas canvas = mXmdfSurfaceView.getForwardCanvas(
					0, 0, false);
			mBookView.openBookInfo(
					new Rect( 0, 0,
					canvas.getWidth(), canvas.getHeight()));
			checkCoreStateChange(status);
		}
	}

	/**
	 * Set font information
	 * @param aFontInfo font info
	 */
	public void setFontInfo(FontInfo aFontInfo) {
		if (mBookView == null) {
			return;
		}
		// Font info reaches the core even when magnify sync is off.
		mBookView.setFontInfo(aFontInfo);

		if(mIsSyncDisplayMagnify == true) {
			// The foreground colour is made opaque (alpha 255) before quantising for the surface
			// text colour.
			int fgColor = aFontInfo.getForegroundColor();
			mXmdfSurfaceView.setTextColor(
					TextOverlayView.quantizeColor(
							(255<<24)|fgColor));

			XmdfPageDrawInfos.clear();
			mBookView.redraw();
			setZoomTextBackGroundColor();
			pageMoved(getFontInfo().getDirection());
			reloadScreenSize();
			FontInfo fontInfo = getFontInfo();
			if (fontInfo != null) {
				// Canvas and window are resized only when the new font info sets a magnify rate.
				if (aFontInfo.isSetMagnifyRate()) {
					RelativeLayout.LayoutParams params = 
							getScrollViewLayoutParams(
					        mRestoreBookData.getContentsPath(),
					        fontInfo.getMagnifyRate());
					mXmdfSurfaceView.reloadCanvasSizeBySize(
							params.width, params.height);
					Rect rect = new Rect( 0, 0, params.width, params.height);
					mBookView.setWindowRect(rect);
				}
			}
		}
		// mRestoreBookData must exist; 1 saves horizontal and 0 vertical, as in bookOpen.
		mRestoreBookData.setDirection(
                !isVerticalDirection(aFontInfo.getDirection()) ? 1 : 0);
	}

	public boolean isVerticalDirection(boolean aDefVertical) {

		boolean isVertical = aDefVertical;
		// EPUB-AEF binding 2 forces horizontal and 1 vertical; otherwise, when the book does not
		// allow choosing, baseline 3 or 4 forces horizontal and 1 or 2 vertical; in other cases
		// the requested value stays. mBookConfig must be set by bookOpen.
		if(isEpubAef()) {
			if(mBinding == 2) {
				isVertical = false;
			} else if(mBinding == 1) {
				isVertical = true;
			}
		} else if(!mBookConfig.isDirectionAvailable()) {
			if(mBaseLine == 3 || mBaseLine == 4) { 
				isVertical = false;
			} else if(mBaseLine == 1 || mBaseLine == 2) {  
				isVertical = true;
			}
		} 
		return isVertical;	
	}    
	
	/**
	 * Jump to a user mark.
	 * @param aMarkInfo BookMark information to jump.
	 */
	public void jumpToMarker(MarkInfo aMarkInfo) {

		if(mBookView != null && aMarkInfo != null) {
			mBookView.getMarkController().jumpUserMark(aMarkInfo);
		}
	}    
	
    /**
	 * Notifies the active scalable view that drawing has finished.
	 */
	public void notifyDrawComplete() {

		if(mWorkObject != null) {
			mWorkObject.notifyDrawComplete();
		}
	}
	
    /**
	 * Forwards the start of a double tap to the text scalable view.
	 */
	public void notifyStartDoubleTap(MotionEvent aEvent) {
		mTextScalableView.notifyStartDoubleTap(aEvent);
	}

    public boolean onTouchEventFromOther(View v, MotionEvent ev, 
            MotionEvent rawEvent) {

    	return mTextScalableView.onTouchFromOtherView(v, ev, rawEvent);
    }
    
	/**
	 * Opens the options menu when a comic flow is active.
	 */
	public void onRelativeTouch(View v, MotionEvent e) {
		LogUtil2.logDebug("+++ onRelativeTouch-OptionMenu Open +++");
		if (isDisplayFlowComic(getActiveContentsInfo())) {
			((Activity) mContext).openOptionsMenu();
		}
	}
	
    /**
	 * Sets whether the font size can be changed.
	 */	
    public void setEnableFontSizeChange(boolean aIsEnable) {

    	mIsEnableFontSizeChange = aIsEnable;
    }    
    
    public void setEndArrow(View aEndArrow) {
    	mEndArrow = aEndArrow;
    }

    /**
	 * Set the 1-spreadPage or 2-spreadPages.
	 */	
	public void setColumn(boolean isSpreadPage, FontInfo aFontInfo) {
    	// Two columns and spread page info when isSpread is true, else one column.
    	if(isSpread(isSpreadPage)) {
			aFontInfo.setColumn(2, true);
			XmdfPageDrawInfos.setSpread(true);
		} else {
			aFontInfo.setColumn(1, false);
			XmdfPageDrawInfos.setSpread(false);
		}
	}
	
	public void setCharSelState(int aCharSelState) {
		// The old value is kept so createMarkInfo can tell which handle was dragged.
		mOldCharSelState = mCharSelState;
		mCharSelState = aCharSelState;
	}
	
    public void pageMoved(boolean aLTR) {
		// The magnifier gets the quantised background colour, then the page's character info is
		// passed on for the direction.
		notifyZoomTextBackGroundColor();
    	XmdfPageDrawInfos.transferCharacterInfo(aLTR);
    }
    
    /**
    * Set backlight listener.
    * @param listener Listener providing the backlight implementation.
    */
    public void setBackLightListener(OnRequestBackLightListener listener) {
       mBackLightListener = listener;
    }
    
    public void restoreIsDisplayBookmarkAnimation(Bundle aBundle) {
    	
    	// A missing key reads as false.
    	if(aBundle != null) {
    		mIsDisplayBookmarkAnimation = 
    				aBundle.getBoolean("IsDisplayBookmarkAnimation");
    	}
    }
    
    public void saveIsDisplayBookmarkAnimation(Bundle aBundle) {
        aBundle.putBoolean("IsDisplayBookmarkAnimation", 
				mIsDisplayBookmarkAnimation );
    }    
    
	/**
	 * Redraw.
	 */
	public void redraw() {
		if (mBookView == null) {
			return;
		}
		mBookView.redraw();
	}    

	public void redrawScaleView() {
		
		if(mWorkObject != null) {
			mWorkObject.redrawBitmap();
		}
	}    
    
	public void redrawBookViewer(FontInfo aFontInfo) {
		if (mBookView == null) {
			return;
		}
		// Clears page info, redraws and resizes canvas and window to the new magnify rate, then
		// records the new base size.
		XmdfPageDrawInfos.clear();
		mBookView.redraw();
		setZoomTextBackGroundColor();
		pageMoved(aFontInfo.getDirection());
		reloadScreenSize();
		RelativeLayout.LayoutParams params = 
				getScrollViewLayoutParams(
		        mRestoreBookData.getContentsPath(),
		        aFontInfo.getMagnifyRate());
		mXmdfSurfaceView.reloadCanvasSizeBySize(
				params.width, params.height);
		Rect rect = new Rect( 0, 0, params.width, params.height);
		mBookView.setWindowRect(rect);			
		mBaseWidth   = params.width;
		mBaseHeight   = params.height;		
	}    
    
    /**
    * Applies the screen size for the stored magnify rate.
    * @param aBook_root Contents path.
    */
	public void setDefaultScreenSize(String aBook_root) {
		// Reads the zoom stored under key 10 by getScrollViewLayoutParams.
		long rate = DaoFactory.getInstance(mContext)
				.getBookConfig().read(10);
		updateScreenSize(aBook_root, rate);
	}
	
    /**
	 * Set Draw distribution state.
	 */
	public void setDrawDistributionState(int aState) {
		mXmdfSurfaceView.setDistributionState(aState);
	}    
    
	public void requestDrawNextPage(int aPage) {
		mScrollLayout.requestDrawNextPage(aPage);
	}

    public void releasePointer(Point point) {
    	if (mBookView == null) {
    		return;
    	}
    	// Negative coordinates are clamped to 0 in the caller's Point itself.
    	if (point.x < 0) {
    		point.x = 0;
    	}
    	if (point.y < 0) {
    		point.y = 0;
    	}
    	// in character selection the engine answers with the selected range
    	mCharSelectEvent = mBookView.getPoinerController().releasePointer(point);
    }
    
    public void searchBodyEnd() {
    	// Only in status 11: overwrite and writing direction are restored, draw info reset, the
    	// clear key leaves the search, and canvas and window return to the base size.
    	if (isSearchBody()) {
    		mXmdfSurfaceView.setOverWrite(true);
    		mXmdfSurfaceView.setVerticalWrite(getFontInfo().getDirection());
    		setZoomTextBackGroundColor();
    		XmdfPageDrawInfos.setIsNotReceive(false);
    		XmdfPageDrawInfos.clear();
    		mBookView.getKeyController().pressClearKey();
    		mXmdfSurfaceView.reloadCanvasSizeBySize(mBaseWidth, mBaseHeight);
    		mBookView.setWindowRect(new Rect(0, 0, mBaseWidth, mBaseHeight));
    		// A marker sync deferred during the search runs now.
    		if (mIsCompleteSyncMarker) {
    			completeSyncMarkerImpl();
    		}
    	}
    }

    public boolean searchBodyNext(String keyword) {

        boolean ret = false;
    	if (isSearchBody()) {
            // Before and after bookmarks are compared so only a real move saves the page; next
            // also checks the end-of-reading toast, prev does not.
            BookMark bm = getCurrentBookmark();
    		ret = mBookView.searchBodyNextPrev(keyword, true, 1);
            BookMark bm2 = getCurrentBookmark();
    		if(bm.getFlowID() != bm2.getFlowID() ||
    		        bm.getOffset() != bm2.getOffset()) {
                displayAfterReadingGuidanceToast();
                saveCurrentPagetoDB();
    		}
    	}
    	return ret;
    }
    
    public boolean searchBodyPrev(String keyword) {
    	
        boolean ret = false;
    	if (isSearchBody()) {
            BookMark bm = getCurrentBookmark();
    		ret = mBookView.searchBodyNextPrev(keyword, false, 1);
            BookMark bm2 = getCurrentBookmark();
            if(bm.getFlowID() != bm2.getFlowID() ||
                    bm.getOffset() != bm2.getOffset()) {
                saveCurrentPagetoDB();
            }
    	}
    	return ret;
    }

	public void saveCurrentPagetoDB() {
		// The page bookmarks are refreshed first; without them nothing is saved.
		getCurrentBookMark();
		if(mCurrentPageBookmark == null) {
			LogUtil2.logForced("saveCurrentPagetoDB(): mCurrentPageBookmark is null");
			return ;
		}
		BookMark bookMark = mCurrentPageBookmark[0];
		T_BookMarkForViewer bookMarkdb = DaoFactory.getInstance(mContext).getBookMarkForViewer();
		if (bookMarkdb != null) {
			// Only opens from the shelf or free reading are saved, with the contents path and type
			// 3.
			if (mViewerContents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
					|| mViewerContents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING) {
				bookMarkdb.insert(bookMark, mRestoreBookData.getContentsPath(),
						3);
			}
		}
	}

    public void setFontInfoForReading(FontInfo fontInfo) {
        if (mBookView == null) {
            return;
        }

        mBookView.setFontInfo(fontInfo);

        // With magnify sync the background and opaque text colours are refreshed and the screen
        // resized; the page is not redrawn here.
        if (mIsSyncDisplayMagnify) {
            setZoomTextBackGroundColor();
            mXmdfSurfaceView.setTextColor(
                    TextOverlayView.quantizeColor(0xFF000000 | fontInfo.getForegroundColor()));
            reloadScreenSize();
            FontInfo details = getFontInfo();
            if (details != null && fontInfo.isSetMagnifyRate()) {
                RelativeLayout.LayoutParams params3 = getScrollViewLayoutParams(
                        mRestoreBookData.getContentsPath(), details.getMagnifyRate());

                mXmdfSurfaceView.reloadCanvasSizeBySize(params3.width, params3.height);
                mBookView.setWindowRect(new Rect(0, 0, params3.width, params3.height));
            }
        }
    }

    public void setInputDialogTextFocus(){
        if(mSearchEditText != null){
            mSearchEditText.requestFocus();
        }
    }

    public void setIsCompleteSyncMarker(boolean isCompleteSyncMarker) {
        mIsCompleteSyncMarker = isCompleteSyncMarker;
    }

    public void setIsNeedAfterReadingGuidance(boolean isNeedGuidance) {
        isNeedAfterReadingGuidance = isNeedGuidance;
    }

    public void setIsRequestBookmarkAnimation() {
        mIsRequestBookmarkAnimation = true;
    }

    public void setMarkColor(int markColorIndex) {
        if (mBookView != null) {
            mBookView.getMarkController().setMarkColor(markColorIndex);
        }
    }

    public void setMemoMarkerColor(int color) {
        mMemoMarkerColor = color;
    }

    public void setNavigationRuunable(Runnable runnable) {
        mScrollLayout.setNavigationRuunable(runnable);
    }

    public void setNoneMemoMarkerColor(int color) {
        mNoneMemoMarkerColor = color;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        // A listener that also implements OnDoubleTapListener receives double taps; otherwise the
        // old double-tap listener is dropped.
        mOnGestrueListener = listener;
        mOnDoubleTapListener = null;
        if (mOnGestrueListener instanceof GestureDetector.OnDoubleTapListener) {
            mOnDoubleTapListener = (GestureDetector.OnDoubleTapListener) mOnGestrueListener;
        }
    }

    public void setOnRequestResourceListener(OnRequestResourceListener listner) {
        mOnRequestResourceListener = listner;
    }

    public void setOnSaveJumpPageListener(OnSaveJumpPageListener paramOnSaveJumpPageListener) {
        mOnSaveJumpPageListener = paramOnSaveJumpPageListener;
    }

    public void setOnShowCharaSelectedContextMenuListener(
            OnShowContextMenuListener onShowContextMenuListener) {
        mOnShowCharaSelectedContextMenuListener = onShowContextMenuListener;
    }

    public void setOnShowInputDialogListener(OnShowDialogListener listener) {
        mOnShowInputDialogListener = listener;
    }

    public void setOnShowMarkerSelectedContextMenuListener(
            OnShowContextMenuListener onShowContextMenuListener) {
        mOnShowMarkerSelectedContextMenuListener = onShowContextMenuListener;
    }

    public void setOnShowTextSearchBarListener(OnShowTextSearchBarListener listener) {
        mOnShowTextSearchBarListener = listener;
    }

    public void setOnShowThumbListener(OnShowThumbListener onShowThumbListener) {
        mOnShowThumbListener = onShowThumbListener;
    }

    public void setOnSizeChangedListener(EffectView.SizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    public void setOnXmdfCoreStateListenter(OnXmdfCoreStateListener listener) {
        mOnXmdfCoreListener = listener;
    }

    public void setSelectedStringChangeListener() {
        // The magnifier is told about each change of the selected string.
        mXmdfSurfaceView.setSelectedStringChangeListener(mPartialZoomView);
    }

    public void setStartArrow(View view) {
        mStartArrow = view;
    }

    public void setSyncDisplayMagnify(boolean isSyncDisplayMagnify) {
        mIsSyncDisplayMagnify = isSyncDisplayMagnify;
    }

    public void setViewerContents(ViewerContents viewerContents) {
        mViewerContents = viewerContents;
    }

    public void setZoomTextBackGroundColor() {
        // Only stores the background colour; pageMoved sends it to the magnifier.
        mBgColor = mBookView.getFontInfo().getBackgroundColor();
    }

    public void setZoomView(TextOverlayView view) {
        mPartialZoomView = view;
    }

    public void setZoomViewDirection() {
        // State 3 (start handle) uses the backward direction; states 1 and 4 use forward.
        if (mCharSelState == 1) {
            mPartialZoomView.setDirection(TextOverlayView.Direction.FORWARD);
        } else if (mCharSelState == 3) {
            mPartialZoomView.setDirection(TextOverlayView.Direction.BACKWARD);
        } else if (mCharSelState == 4) {
            mPartialZoomView.setDirection(TextOverlayView.Direction.FORWARD);
        }
    }

    public void showScalableView(Bitmap bitmap, int type) {
        try {
            FontInfo fontInfo = mBookView.getFontInfo();
            int bgColor = fontInfo.getBackgroundColor();
            boolean direction = true;
            // In sepia mode the low bits of the background are dropped (3 of red, 2 of green, 3 of
            // blue): (0xF5, 0xEB, 0xD7) becomes (0xF0, 0xE8, 0xD0).
            switch (PageColorFilter.getColorMode()) {
                case SEPIA:
                    // セピア時は背景色の下位ビットを落とす
                    int r = (Color.red(bgColor) & 0xF8) ;
                    int g = (Color.green(bgColor) & 0xFC) ;
                    int b = (Color.blue(bgColor) & 0xF8) ;
                    bgColor = Color.rgb(r, g, b);
                    break;
                default:
                    break;

            }
            // The direction follows the same binding rule as the bookmark animation in EPUB-AEF,
            // else the font direction.
            if (mIsEpubAef) {
                int binding = this.getBinding();
                if (binding != 1
                        && !(binding == 0 && fontInfo.getDirection())) {
                    direction = false;
                }
            } else {
                direction = fontInfo.getDirection();
            }

            // Type 0 shows the page view with the colour filter applied, any other type the text
            // view.
            mWorkObject = (type == 0) ? mScalableView : mTextScalableView;
            mWorkObject.initializeView(bitmap, direction, bgColor);
            if (type == 0) {
                PageColorFilter.applyViewFilter(mWorkObject);
            }
            // Showing the scalable view also stops the pending probe and ends any selection.
            activateScalableView();
            cancelKeyClickForMarker();
            endCharacterSelect(getBookViewStatus(), false);

        } catch (NullPointerException exception) {
            // A null bitmap or font info ends here with a log entry.
            LogUtil2.logNotice("showScalableView", "Illegal Bitmap");
        }
    }

    public void showScrollLayout() {
        activateNomalView();
    }

    public void showZoomView(int x, int y) {
        // Vertical text puts the magnifier on the side away from the finger (left half shows it
        // RIGHT, right half LEFT); horizontal text uses BOTTOM for the upper half and TOP
        // otherwise, e.g. width 1080 and x 300 give RIGHT.
        if (mCharSelState == 1
                || mCharSelState == 3
                || mCharSelState == 4) {
            TextOverlayView.Orientation or = null;
            if (getFontInfo().getDirection()) {
                if (x < (mScrollLayout.getWidth() / 2)) {
                    or = TextOverlayView.Orientation.RIGHT;
                } else {
                    or = TextOverlayView.Orientation.LEFT;
                }
            } else {
                if (y < (mScrollLayout.getHeight() / 2)) {
                    or = TextOverlayView.Orientation.BOTTOM;
                } else {
                    or = TextOverlayView.Orientation.TOP;
                }
            }
            mPartialZoomView.initialize(or, mScrollLayout.getWidth(), mScrollLayout.getHeight(), getFontInfo().getDirection(), TextOverlayView.quantizeColor(getFontInfo().getBackgroundColor()), isEpubAef());
            mPartialZoomView.setVisibility(View.VISIBLE);
        }
    }

    public void startSearchBody(int top) {
        if (mBookView != null) {
            if (mBookView.getStatus() == 1) {
                // Body search starts only from status 1, with the window starting at the given
                // top.
                mXmdfSurfaceView.reloadCanvasSizeBySize(mBaseWidth, mBaseHeight);
                mBookView.setWindowRect(new Rect(0, top, mBaseWidth, mBaseHeight));
                mBookView.startSearchBody();
            }
        }
    }

    public void startSelectMode(int paramInt1, int paramInt2) {
        if (mBookView == null) {
            return;
        }
        // Selection starts only for body or dictionary text in status 1, with ScrollLayout
        // scrolling off.
        if ((isShowingBook()) && (isDisplayFlowBodyOrWord())) {
            int i = getBookViewStatus();
            this.mScrollLayout.setScrollable(false);
            this.mBookView.startSelectMode(paramInt1, paramInt2);
            // Length and mode are saved so bookOpenFromRestoreData can restart selection.
            if (this.mRestoreBookData != null) {
                this.mRestoreBookData.setSelectMaxLength(paramInt1);
                this.mRestoreBookData.setSelectMode(paramInt2);
            }
            checkCoreStateChange(i);
        }
    }

    public int width() {
        return this.mScrollLayout.getWidthForBookmark();
    }

    /**
     * Delayed long-press probe: from the down position it tries circle offsets level by level,
     * starting a marker edit when a probe hits a user mark or a new selection when it hits a
     * selectable character; the first hit stops the search.
     */
    private class KeyClickForMarker implements Runnable {
        private int mCalcX;

        private int mCalcY;

        private int mX;

        private int mY;

        private boolean selected(int offsetX, int offsetY) {
            this.mCalcX = (this.mX + offsetX);
            this.mCalcY = (this.mY + offsetY);
            Point localPoint = new Point(this.mCalcX, this.mCalcY);
            PointerStatusInfo pointerInfo = mBookView.getPoinerController().getPointerStatus(localPoint);
            // mMarkInfo is overwritten by every probe, so a miss leaves it null.
            mMarkInfo = mBookView.getMarkController().getUserMarkPos(localPoint.x, localPoint.y);
            if (mMarkInfo != null) {
                selectedMarker(localPoint);
                return true;
            }
            // Object type bits 1, 64, 32 or 128 with bit 4 clear count as selectable: 0x21
            // qualifies, 0x05 does not.
            if ((((pointerInfo.getObjectType() & 1L) == 1L)
                    || ((pointerInfo.getObjectType() & 64L) == 64L)
                    || ((pointerInfo.getObjectType() & 32L) == 32L) || ((pointerInfo
                    .getObjectType() & 128L) == 128L))
                    && ((pointerInfo.getObjectType() & 4L) != 4L)) {
                selectedChar(localPoint);
                return true;
            }
            return false;
        }

        private void selectedChar(Point p) {
            // Selection mode starts with length 1000 and mode 33, state 1, and a press at the
            // probe point; the magnifier opens at the original touch.
            mIsLongToutch = true;
            mTouchStartPoint = p;
            mIsRequestBookmarkAnimation = false;

            mXmdfSurfaceView.setSelectedStringChangeListener(mPartialZoomView);
            mBookView.getPoinerController().changePenKeyStatus(false);
            startSelectMode(1000, 33);
            setCharSelState(1);
            setZoomViewDirection();
            mBookView.getPoinerController().pressPointer(p);
            showZoomView(this.mX, this.mY);
            // A null backup marks a new selection, so handle drags later restore nothing.
            mBackupMarkInfo = null;
        }

        private void selectedMarker(Point p) {
            mIsLongToutch = false;

            // The marker's rectangles and a backup copy are kept before its mark is cleared from
            // the core.
            mCharSelData = mBookView.getMarkController().getMarkRect(mMarkInfo);
            mBackupMarkInfo = new MarkInfo(
                    mMarkInfo.getFlowID(), mMarkInfo.getFlowIndex(),
                    mMarkInfo.getStartOffset(),
                    mMarkInfo.getEndOffset(), mMarkInfo
                            .getMarkString(), mMarkInfo.getMarkPosRate(),
                    mMarkInfo.getMarkColor(), mMarkInfo.getMarkPermitType());
            // Each handle is enabled only when bits 0x6 of its adjust flag are clear.
            mIsThumbStartIconEnable = (mCharSelData.getAdjust_start_mark() & 0x6) == 0;
            mIsThumbEndIconEnable = (mCharSelData.getAdjust_end_mark() & 0x6) == 0;

            // 既存のしおり削除
            mBookView.getMarkController().clearUserMark(
                    mMarkInfo);

            // The stored record becomes mOldModel; on an error the marker edit is abandoned.
            try{
                BookmarkStore markerManager = BookmarkStore.getInstance();
                mOldModel = markerManager.findMarker(mViewerContents
                        .getTitleId(), mViewerContents.getVolNo(),
                                mMarkInfo.getStartOffset(), mMarkInfo.getEndOffset());
            } catch (BookmarkException e) {
                LogUtil2.logForced(
                        "データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:" + e.getMessage());
                mMarkInfo = null;
                mOldModel = null;
                return ;
            } catch (Exception e) {
                LogUtil2.logForced(
                        "コアー連携エラー[マーカーデータ削除失敗(Exception)]:" + e.getMessage());
                mMarkInfo = null;
                mOldModel = null;
                return ;
            }

            mXmdfSurfaceView.setSelectedStringChangeListener(mPartialZoomView);
            mBookView.getPoinerController().changePenKeyStatus(false);
            startSelectMode(1000, 33);
            // The core selects the marker's range by a press at its start and a change of the end
            // to its end point, fixing it at state 2 with the marker menu.
            Point localPoint2 = new Point(mCharSelData.getStart_x(), mCharSelData.getStart_y());
            mBookView.getPoinerController().pressPointer(localPoint2);
            mCharSelData = mBookView.getMarkController().changeCharSel(false,
                    mCharSelData.getEnd_x(), mCharSelData.getEnd_y());
            setCharSelState(2);
            if (mOnShowThumbListener != null) {
                mOnShowThumbListener.showListener(mCharSelData, mIsThumbStartIconEnable, mIsThumbEndIconEnable);
            }
            mOnShowMarkerSelectedContextMenuListener.showListener(mCharSelData);
            mIsMarkerSelected = true;
        }

        public void run() {
            // Runs only in status 1 and not on comic frames, body search, a page effect or text
            // scaling.
            if (getBookViewStatus() == 1) {
                if (isShowingComicKoma())
                    return;
                if (isSearchBody())
                    return;
                if (mScrollLayout.isOnPageEffect())
                    return;
                if (mScrollLayout.isScalingText()) {
                    return;
                }
                for (int i = CircleOffsets.getMinLevel(); i <= CircleOffsets
                        .getMaxLevel(); i++) {
                    // Offsets depend on the text direction.
                    int[][] circleOffsets = CircleOffsets.getOffsets(getFontInfo().getDirection(), i);
                    for (int j = 0; j < circleOffsets.length; j++) {
                        int[] coord = circleOffsets[j];
                        // Offsets that would put the probe at a negative x or y coordinate are
                        // skipped, so no point beyond the left or top edge is probed.
                        if (this.mX + coord[0] < 0)
                            continue;
                        if (this.mY + coord[1] < 0)
                            continue;
                        // The first hit ends the search.
                        if (selected(coord[0], coord[1]))
                            return;
                    }
                }
            }
        }

        public void setPosition(MotionEvent event) {
            // The calculated position starts at the touch point until a probe moves it.
            this.mY = ((int) event.getY());
            this.mX = ((int) event.getX());
            this.mCalcX = this.mX;
            this.mCalcY = this.mY;
        }
    }

    // 選択範囲のドラッグ中か
    private boolean mIsDragMoved;
    // スクロールを無視するか（指を離すまで）
    private boolean mIgnoreScroll;
    // 指を離したときに再描画が必要か
    private boolean mNeedsRedraw;
    // 選択範囲に触れているか
    private boolean mIsCharSelHit;


    /** 編集中のマーカーを退避しておいた範囲に戻す */
    private void restoreMarker(MarkInfo backup) {
        // A new MarkInfo is built so later changes do not alter the backup.
        mMarkInfo = new MarkInfo(backup.getFlowID(), backup.getFlowIndex(),
                backup.getStartOffset(), backup.getEndOffset(), backup.getMarkString(),
                backup.getMarkPosRate(), backup.getMarkColor(), backup.getMarkPermitType());
    }

    /** 範囲を変えたマーカーの登録可否を確認する (0:登録可、-4:既存マーカーと重なる、他:不可) */
    private int insertUserMark(PurchaseItem model, ArrayList<PurchaseItem> overlapList,
            boolean isEdit) {
        // isEdit is inverted into isNew, so a marker with a memo counts as an existing one.
        return isCorrectMarker(model, overlapList, !isEdit);
    }

    /** 文字選択中のドラッグ後、選択範囲の表示を更新する */
    private void updateDragSelection() {
        // Handles are refreshed only when a selection rectangle exists.
        if (mOnShowThumbListener != null && mCharSelData != null) {
            mOnShowThumbListener.showListener(mCharSelData, mIsThumbStartIconEnable,
                    mIsThumbEndIconEnable);
        }
    }

    /** リンクによるページジャンプ後、移動先を表示する */
    private void jumpToLink(EventExecInfo eventExecInfo) {
        // The page is redrawn and the magnifier informed; the event itself is not read here.
        XmdfPageDrawInfos.clear();
        mBookView.redraw();
        pageMoved(getFontInfo().getDirection());
    }
}
