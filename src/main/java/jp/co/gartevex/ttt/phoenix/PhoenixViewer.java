/*
 * Runs the book reader screen. It builds the page views, loads the book on a background LoadTask,
 * and turns touch, key and trackball input into page turns, zoom and text selection, with marker,
 * memo, bookmark and search dialogs. onCreate creates the PageRequester, a PageFlipper holding one
 * PageView and the controller's view, the gesture detector and two common menus.
 * showProgressAndLoad starts a LoadTask, which posts "total" codes to loadHandler on the main
 * thread until a final 20, 21 or 101 arrives. Most moves end in jumpToPage, which stores pageIndex
 * and redraws through updatePageView. zoomed, zoomScale and currentIndex hold the zoom state that
 * the gesture, touch, key and trackball handlers share.
 */
package jp.co.gartevex.ttt.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import app.access.BookmarkAccess;
import app.access.ContentInfoAccess;
import app.access.IndexAccess;
import app.access.JumpAccess;
import app.access.MarkerAccess;
import app.access.PageAccess;
import app.access.ReadModeAccess;
import app.access.SearchAccess;
import app.access.ShareAccess;
import app.access.SyncMarkerAccess;
import app.access.ViewerAccess;
import app.access.ViewerStatus;
import app.analytics.AnalyticsTracker;
import app.dialog.DialogFactory;
import app.dialog.ErrorDialog;
import app.exception.BookmarkException;
import app.exception.ContentException;
import app.model.DownloadRecord;
import app.model.PurchaseItem;
import app.model.SyncRecord;
import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironment;
import app.shelf.CommonEnvironmentViewer;
import app.util.DebugLog;
import app.util.LogUtil2;
import app.util.ScreenSizeUtil;
import app.util.StorageUtils;
import app.util.ViewerUtil;
import app.viewer.ViewerBaseControl;
import app.bl2d.render.EffectView;
import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import jp.co.gartevex.ttt.core7.BookCore;
import jp.co.gartevex.ttt.core7.BookState;
import jp.co.gartevex.ttt.core7.DF;
import jp.co.gartevex.ttt.core7.FontManager;
import jp.co.gartevex.ttt.core7.ImageScale;
import jp.co.gartevex.ttt.core7.KeyHolder;
import jp.co.gartevex.ttt.core7.Memo;
import jp.co.gartevex.ttt.core7.PageChangeListener;
import jp.co.gartevex.ttt.core7.PageFlipper;
import jp.co.gartevex.ttt.core7.PageRequester;
import jp.co.gartevex.ttt.core7.PageScroller;
import jp.co.gartevex.ttt.core7.PageView;
import jp.co.gartevex.ttt.core7.ResourceLoader;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.app.WebSearchDialog;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonMenuFactory;
import jp.telbevo.reader.commonmenu.viewer.SelectEndMarkerView;
import jp.telbevo.reader.commonmenu.viewer.SelectStartMarkerView;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.toast.CustomToast;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;

/**
 * Uses the base activity's deploy, getBaseController, mController, mJumpInfo and
 * mAfterReadGuideManager, and its selection-handle helpers. State lives in fields spread through
 * the class. The zoom fields (zoomed, zoomScale, currentIndex) are read and written by the gesture
 * listener, handleTouch, dispatchKeyEvent, onTrackballEvent and several jump helpers, so a change
 * to one handler's zoom rules has to be checked against the others.
 */
public class PhoenixViewer extends ViewerBaseActivity {
    static String currentTag;
    private static final String LOG_TAG = "PhoenixViewer";
    /**
     * Pinch centre carried between touch events. averageTouchPoint writes it when a second finger
     * lands and on each pinch step, and the pointer-up branch of handleTouch zooms around it. It
     * is static, so it is shared by every instance of this class.
     */
    static PointF tempPoint = new PointF();
    /**
     * True when the application configuration reports portrait. onCreate and
     * onConfigurationChanged recompute it.
     */
    public static boolean displayEnabled = false;
    /**
     * Multi-window state. onCreate sets it from isInMultiWindowMode on API 24 and later, and both
     * onMultiWindowModeChanged overloads update it.
     */
    public static boolean inMultiWindowMode = false;
    static boolean isActive = false;
    private static boolean isReady = false;
    private static float zoomStep = 0.0f;
    private static float minScale = 0.0f;
    private static float defaultScale = 1.0f;
    /**
     * Resource bundle that onSingleTapConfirmed reads for the external-link query parameter name
     * and value, and setFontKind reads for font file names. Values are trimmed before use.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private TextOverlayView menuController;
    public WebSearchDialog popupMenu;
    private long lastEventTime;
    private GestureDetector gestureDetector;
    /**
     * LoadTask of the last load. loadHandler clears it when a final code arrives, and redrawBook
     * skips its relayout while this thread is still alive.
     */
    LoadTask flingThread;
    /**
     * Master switch for zoom, checked by the double-tap, ENTER/DPAD_CENTER, trackball-release and
     * handleTouch paths. reloadContents sets it back to true.
     */
    private boolean zoomEnabled = true;
    private int pageLimit = 100;
    /**
     * Gesture state of handleTouch: 0 idle, 1 one-finger drag of a zoomed page, 2 pinch in
     * progress. Double-tap, key and trackball zoom reset it to 0, so a half-tracked gesture does
     * not carry into the new zoom.
     */
    private int currentIndex = 0;
    /**
     * Position of the last ACTION_DOWN. On release, handleTouch sets BookCore.horizontalSwipe when
     * the x distance from here is larger than the y distance; for example, down at (100,500) and
     * up at (400,520) counts as horizontal.
     */
    private PointF startPoint = new PointF();
    /**
     * Last tracked finger position during a drag. (-1,-1) means no drag is being tracked, and the
     * pointer-up branch of handleTouch sets it back to that.
     */
    private PointF endPoint = new PointF();
    /**
     * Scratch distance reused by handleTouch: first the larger axis movement while deciding
     * whether a drag has started, then the span between the two pinching fingers.
     */
    private float scrollOffset = 0.0f;
    private float zoomScale = 1.0f;
    /**
     * The single PageView created in onCreate. handleTouch, key and trackball zoom act on it,
     * while most redraw calls go through currentView, the flipper's current child.
     */
    private PageView pageView = null;
    /**
     * Chooses how LoadTask runs: true opens the book from bookUri, with font checks; false only
     * relays out the open book. It also decides whether showProgressAndLoad uses dialogId 0 or 1.
     */
    private boolean autoResume = true;
    private boolean zoomed = false;
    /**
     * Set by showProgressAndLoad while a load is in flight, and cleared when loadHandler receives
     * a final code. onTouchEvent drops every touch while it is set.
     */
    private boolean dialogPending = false;
    private boolean isLoaded = false;
    /**
     * Id of the progress dialog for the current load: 0 for a full open, 1 for a relayout.
     * loadHandler shows the font dialogs only when the id is 0.
     */
    private int dialogId = -1;
    private boolean dialogShown = false;
    private AlertDialog alertDialog = null;
    /**
     * Set on configuration change and on the reload after returning to the screen. While it is
     * set, most gesture callbacks consume events without acting. loadHandler clears it after a
     * load unless isHorizontal asks for one more reload.
     */
    private boolean ignoreEvents = false;
    private long lastTapTime = 0;
    private String bookPath = null;
    private Uri bookUri = null;
    private String bookKey = null;
    private String author = null;
    public final int readyTotal = 20;
    public int minSize;
    public final int maxPages = 100;
    private ViewFlipper viewFlipper;
    private View currentView;
    /**
     * Ids of the flipper's page views. Three slots are allocated, but onCreate fills only slot 0.
     * setPage wraps its neighbour indexes over this length.
     */
    private int[] pageIds;
    /**
     * Slot of the displayed page view, 0 unless changed. setPage uses it as the index into its
     * three-entry area array and into BookCore.pageSlots.
     */
    private int currentPage;
    private int columnCount = -1;
    private int pendingPage = -1;
    private BookState bookState;
    private boolean firstLaunch = true;
    private boolean isReversed;
    /**
     * When this is true at the end of a load, loadHandler reloads the contents once more through
     * resetDisplay, which also clears it.
     */
    boolean isHorizontal;
    boolean askUserAnswer;
    boolean wantsRelayout;
    private boolean isInvalidUri;
    private ViewerContents viewerContents;
    private ViewerSettings viewerConfig;
    private boolean finished;
    /**
     * Dim-screen wake lock created in onCreate. releaseWakeLock releases it once for each count
     * held in wakeLockCount.
     */
    private PowerManager.WakeLock wakeLock;
    private int lastPage;
    private ViewGroup progressHolder;
    /**
     * Holds the window's screenBrightness attribute as it was read in onCreate.
     */
    private float pendingZoom = -1f;
    private Dialog aboutDialog;
    private Dialog memoDialog;
    private Dialog confirmDialog;
    private int dialogState;
    /**
     * True after a reload or a configuration change. setPage then calls BookCore.setPart even when
     * the part is unchanged, and movePage takes its comic position path once. Both reset it to
     * false.
     */
    private boolean isConfigChanged = true;
    /**
     * Page controller whose view sits in the flipper beside pageView. It handles swipes, page
     * requests and zoom modes. Many methods use it without a null check, so it must exist before
     * input arrives; onCreate creates it only for an allowed book.
     */
    private PageRequester pageController;
    /**
     * Move event of the page turn in progress. pageChangeListener sets it and pageMoveHandler
     * clears it. While it is non-null, double taps are consumed and handleTouch is not called, so
     * zoom cannot start in the middle of a turn.
     */
    private PageScroller.MoveEvent firstPageInfo;
    /**
     * Move event of the last completed turn, copied from firstPageInfo. Cancel events,
     * onConfigurationChanged and onKeyDown use it to decide which way to step back.
     */
    private PageScroller.MoveEvent lastMove;
    /**
     * Coordinates of the last ACTION_DOWN. The synthetic ACTION_CANCEL and ACTION_UP events sent
     * to pageController are placed here, so the controller closes the gesture where it started.
     */
    private float downX = -1;
    private float downY = -1;
    /**
     * Whether the current touch sequence is still forwarded to pageController as a page swipe.
     * ACTION_DOWN sets it only when the page is unzoomed. A second finger, a zoom change, a
     * selection touch or the end of the gesture clears it.
     */
    private boolean bookmarkSyncPending;
    /**
     * Counter for one touch sequence: +1 on a second finger down (outside page layout 1), +2 on
     * pointer up, +4 on up or cancel. Exactly 4 means a one-finger gesture ended, while a pinch
     * ends at 1+2+4=7. onTouchEvent resets it once it reaches 4 or more.
     */
    private int pageTurnCount;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog activeDialog;
    /**
     * Horizontal page offset captured on ACTION_DOWN while zoomed. computeTargetPage turns the
     * page only when the offset at fling time still equals it, so the finger must already start at
     * the page edge.
     */
    private float originX = -1;
    private Toast toast;
    private boolean displayDialog;
    /**
     * One-shot gate in isDisplayBookmarkAnimationViewerStart. The first call computes the start
     * animation and clears this flag; later calls return no animation.
     */
    private boolean autoSaveEnabled = true;
    /**
     * Set by markRestartRequested. flushPendingRedraw posts bookmarkRunnable once if it is set,
     * then clears it.
     */
    private boolean isSearching;
    private Handler mainHandler = new Handler();
    private View commonMenuView;
    private View commonMenuSubView;
    private final int leftCode = 0x01;
    private final int pageBorder = 0x02;
    /**
     * Runs the delayed ScrollTask. handleTouchAction, selectNearPoint and onViewerIdle remove the
     * callback.
     */
    private Handler handler2 = new Handler();
    /**
     * Offset between the finger and the selection handle's arrow point, computed by
     * ViewerUtil.computeArrowPoint on handle touch-down. hitTestPoint adds it with signs that
     * depend on writing direction and on which handle is dragged.
     */
    private Point offset;
    private boolean isWaiting;
    private Dialog markerDialog;
    /**
     * Whether the memo dialog was opened on a marker with non-empty marked characters. When it is
     * set, saving an empty memo asks for confirmation first.
     */
    private boolean hasSelection;
    private AlertDialog errorDialog;
    private PurchaseItem bookmark;
    /**
     * Last root size that triggered a relayout in redrawBook, so the same size is not reloaded
     * twice.
     */
    private ViewBounds.Size layoutBounds = new ViewBounds.Size(0, 0);
    /**
     * 500 ms timer for key and trackball input; see DelayHandler.
     */
    DelayHandler delayHandler = new DelayHandler(500);
    Handler handler;
    private PageRequester.ScrollListener eventListener;
    Handler animHandler;
    private DialogInterface.OnClickListener clickListener;
    private boolean initialized;
    /**
     * Backing flag shared by isSyncDialogShown and setSyncDialogShown.
     */
    private boolean isClosing;

    /**
     * Delayed action for a held press. onDown posts it after the double-tap timeout, and
     * handleTouchAction removes it on release or cancel, so it runs only when the finger stays
     * down that long. It then selects text or a link near the press point.
     */
    private class ScrollTask implements Runnable {
        private int touchX;
        private int touchY;

        /**
         * Copies the press position in view coordinates; the event object itself is not kept.
         */
        public ScrollTask(MotionEvent event) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
        }

        @Override
        public void run() {
            // Convert the touch position to content coordinates before handling the tap
            int topInset = PhoenixViewer.this.getTopInset();
            touchY -= topInset;
            // selectNearPoint checks animation, select mode, menu and zoom again before acting,
            // because any of them may have changed during the delay.
            selectNearPoint(touchX, touchY);
        }
    }

    /**
     * Main-thread timer with two messages. Message 1 re-enables trackball page turns after
     * scheduleReset. Message 2 moves the current page view back to (0,0) after panning stops.
     * finishPendingFlip runs a pending message 2 at once.
     */
    private class DelayHandler extends Handler {
        private boolean enabled = true;
        private int delayMillis;

        public DelayHandler(int delayMillis) {
            this.delayMillis = delayMillis;
        }

        /**
         * Any pending message 2 is removed first, so a series of pans keeps only one recentre,
         * delayMillis after the last pan. For example, pans at 0 and 300 ms recentre at 800 ms.
         */
        public void restartTimer() {
            removeMessages(2);
            Message msg = new Message();
            msg.what = 2;
            sendMessageDelayed(msg, delayMillis);
        }

        /**
         * Blocks further trackball page turns until message 1 arrives delayMillis later; isEnabled
         * reports the current state.
         */
        public void scheduleReset() {
            enabled = false;
            Message msg = new Message();
            msg.what = 1;
            sendMessageDelayed(msg, delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    enabled = true;
                    break;
                case 2:
                    // No page view exists yet, or onDestroy has cleared it, so there is nothing to
                    // recentre.
                    if (currentView == null) {
                        break;
                    }
                    ((PageView) currentView).moveTo(0.0f, 0.0f, true);
                    break;
            }
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    static PointF scratchPoint = new PointF();
    public static boolean forceFlag = false;
    static String searchWord;
    static boolean searchStarted = false;
    /**
     * Coordinates passed to pageView.performTap when the root size changes on release string 4.2
     * or in multi-window mode.
     */
    private static float savedX = 0, savedY = 0;
    public final int dialogRequest = 16;
    /**
     * Hand-off between LoadTask, which polls this flag every 500 ms while a dialog is open, and
     * the dialog buttons on the main thread, which set it. It is volatile so the loading thread
     * sees the button's write. LoadTask clears it before each dialog and after each wait.
     */
    volatile boolean answerReceived = false;
    /**
     * Page to show, in view pages. It is a long because a stored position may exceed the int
     * range; updatePageView and LoadTask convert such values with toPageIndex before use.
     */
    private long pageIndex;
    /**
     * Makes checkDisplaySyncDialog run only after the first finished load of this activity.
     */
    private boolean syncDialogChecked = false;
    /**
     * Read by loadHandler: when set and no jump info is pending, the first successful load resets
     * the position and jumps to the saved page.
     */
    private boolean jumpPending = false;
    /**
     * Marker waiting to be added. The next root size change adds it, saves the markers and clears
     * this field.
     */
    private PurchaseItem pendingMarker = null;
    private String selectedText = null;
    private String searchText = null;
    private String memoText = null;
    /**
     * Saves the last page and runs the non-resume bookmark animation. flushPendingRedraw posts it.
     */
    private Runnable bookmarkRunnable = new Runnable() {
        @Override
        public void run() {
            saveLastAccessPage();
            displayBookmark(false);
        }
    };
    /**
     * Detector callbacks, fed from onTouchEvent while handleGesture stays true. Most of them check
     * ignoreEvents first and consume the event without acting while a reload is under way.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Toggles between 1x and 2x around the tap point. The zoom modes sent to pageController
        // are 3 to unzoom and 4 to zoom. In layout mode 1 no zoom mode is sent when zooming in,
        // but zoomed still flips.
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            if (ignoreEvents) {
                return true;
            }

            // Without a controller or a view there is nothing to zoom; returning false leaves the
            // tap unconsumed.
            if ((pageController == null) || (currentView == null)) {
                return false;
            }
            if (isVisibleViewerMenu()) {
                return false;
            }
            // View非表示の場合は以降処理を行わない
            if ((currentView.getVisibility() == android.view.View.GONE) ||
                    (pageController.getView().getVisibility() ==
                    android.view.View.GONE)) {
                LogUtil2.debug("ViewInvisible");
                return false;
            }
            // アニメーション中、またはページ移動中は以降処理を行わない
            if (pageController.isAnimating() || (firstPageInfo != null)) {
                // A running animation or an unfinished page turn consumes the double tap without
                // zooming.
                return true;
            }
            // ズーム変更可能
            if (zoomEnabled) {
                // ズーム済み
                if (zoomed) {
                    // ズームを解除する。
                    pageController.setZoomMode(3);
                    zoomed = false;
                } else {
                    if (BookCore
                            .getLayoutMode() != 1) {
                        // 拡大する
                        pageController.setZoomMode(4);
                    }

                    zoomed = true;
                }
                float scale = zoomed ? 2 : 1;
                if (scale < 1) {
                    scale = 1;
                }
                // Resets handleTouch's gesture state so a drag or pinch tracked before the double
                // tap does not apply to the new zoom.
                currentIndex = 0;

                float x = event.getX();
                float y = event.getY();
                ((PageView) currentView).zoomAt(x, y, scale);
                zoomScale = scale;
            }
            // Redraws the stored page through updatePageView(-1), then sets the page view's redraw
            // index to -1.
            clearPendingJump();
            ((PageView) currentView).setRedraw(-1);
            return super.onDoubleTap(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent arg0) {
            if (ignoreEvents) {
                return true;
            }
            return super.onDoubleTapEvent(arg0);
        }

        // In reflowable books, with no selection and outside sample contents, schedules the
        // held-press ScrollTask. Fixed-layout books get no press selection.
        @Override
        public boolean onDown(MotionEvent arg0) {
            if (ignoreEvents) {
                return true;
            }
            if (!BookCore.isFixedLayout()) {
                if (BookCore.getSelectMode() == 0
                        && !getSampleContents()) {
                    schedulePendingScroll(arg0);
                }
            }
            return super.onDown(arg0);
        }

        // When the page is unzoomed and no menu is open, forwards flings to pageController as page
        // turns. When zoomed, a fling at the page edge instead unzooms and moves to the
        // neighbouring page.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Either event can be null if the detector did not see the down event; nothing is done
            // then.
            if ((e1 == null) || (e2 == null)) {
                return false;
            }
            if (pageController == null || currentView == null) {
                return false;
            }
            // View非表示の場合は以降処理を行わない
            if ((currentView.getVisibility() == android.view.View.GONE) ||
                    (pageController.getView().getVisibility() ==
                    android.view.View.GONE)) {
                LogUtil2.debug("ViewInvisible");
                return false;
            }
            if (BookCore
                    .getLayoutMode() == 1) {
                // 1/5よりもfling幅が大きかったら改页を実施する
                if (!zoomed
                        && !isVisibleViewerMenu()
                        && (BookCore.getViewWidth() != 0)) {
                    float len = e2.getX() - e1.getX();
                    // One fifth of the view width; for example, 1080 px gives 216 px, so a 200 px
                    // fling is ignored in layout mode 1.
                    float limit = BookCore.getViewWidth() / 5F;
                    if (Math.abs(len) > limit) {
                        pageController.onFling(e1, e2,
                                velocityX, velocityY);
                    }
                }
            } else {
                // 改页
                if (!zoomed && !isVisibleViewerMenu() &&
                        (BookCore
                                .getViewWidth() != 0)) {
                    pageController.onFling(e1, e2, velocityX,
                            velocityY);
                }
            }

            // Zoomed flings were not forwarded above. Here the page's x offset decides whether the
            // fling crossed an edge.
            if (zoomed) {
                int newIndex = 0;
                newIndex = computeTargetPage(((PageView) currentView).getOx());
                // newIndexが0の場合は次ページへ移動しない。
                if (newIndex != 0) {
                    // All zoom state is reset before moving, so updatePageView takes its unzoomed
                    // path and the new page opens at 1x.
                    currentIndex = 0;
                    zoomScale = 1.0f;
                    zoomed = false;

                    originX = -1;
                    ((PageView) currentView).resetZoom();
                    updatePageView(newIndex);
                    jumpToPage(newIndex, 0);
                    if (BookCore.getLayoutMode() != 1) {
                        BookCore.refreshLayout();
                    }
                    ((PageView) currentView).postInvalidate();

                    showAfterReadGuide();
                }
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        // ズーム中に端までスクロールした場合の移動先ページを返す。移動しない場合は0
        private int computeTargetPage(float offsetX) {
            // Returns the page to move to when a zoomed page sits at an edge, or 0 for no move. At
            // offset 0 a right-to-left book goes to the next page and a left-to-right book to the
            // previous one. At the far offset, where viewWidth + offsetX equals viewWidth *
            // zoomScale (1000 px at 2x needs offsetX 1000), the directions swap. The offset must
            // also equal originX, and moves stop at the first and last pages.
            int result = 0;
            int target;
            // 1:次ページへ 2:前ページへ
            int direction;

            if (offsetX == 0) {
                // ズームされてない場合は何もしない
                if (Math.abs(offsetX - originX) != 0) {
                    return result;
                }
                if (BookCore.isRightToLeft()) {
                    target = BookCore.getNextPage();
                    direction = 1;
                } else {
                    target = BookCore.getPreviousPage();
                    direction = 2;
                }
                if (direction == 2 && BookCore.isFirstPage()
                        || direction == 1 && BookCore.isLastPage()) {
                    return result;
                }
            } else {
                // offsetXにviewの横幅を足して、一番右にならない場合は何もしない
                if (BookCore.getViewWidth() + offsetX !=
                        (int) (BookCore.getViewWidth() * zoomScale)
                        || Math.abs(offsetX - originX) != 0) {
                    return result;
                }
                if (BookCore.isRightToLeft()) {
                    target = BookCore.getPreviousPage();
                    direction = 2;
                } else {
                    target = BookCore.getNextPage();
                    direction = 1;
                }
                if (direction == 2 && BookCore.isFirstPage()
                        || direction == 1 && BookCore.isLastPage()) {
                    return result;
                }
            }
            result = target;
            return result;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if (ignoreEvents) {
                return;
            }
            super.onLongPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (ignoreEvents) {
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent arg0) {
            if (ignoreEvents) {
                return;
            }
            super.onShowPress(arg0);
        }

        // Handles a confirmed single tap in this order: a link under the tap, then a tap in the
        // middle fifth of the width that opens the options menu, then, when unzoomed, the
        // controller's own tap handling.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (ignoreEvents) {
                return true;
            }
            int x = (int) event.getX();
            int y = (int) event.getY();
            Point point = new Point(x, y);
            jp.co.gartevex.ttt.core7.PageLayout layout =
                    BookCore.layout;
            // Only a tap on a link of the current page goes through link resolution. Other taps
            // fall through to the menu band check.
            if (layout != null) {
                // リンクタップ処理
                if (layout.getLinkAt(point,
                        BookCore.getCurrentPage()) != null) {
                    // リンク判定用変数
                    int[] linkData = new int[]{ 0, 0, 0 };
                    // findLink fills linkData, whose index 2 is the target page, and value[0] with
                    // an external URL, and returns the kind of link.
                    String[] value = new String[1];
                    int res = -1;
                    Point point2 = new Point(point);
                    // Converts the tap to content coordinates by adding the view origin and
                    // dividing by the zoom; for example, x 300 with origin 200 at 2x gives 250.
                    point2.x = (int) ((point2.x += ((PageView) currentView).getOX()) /
                            zoomScale);
                    point2.y = (int) ((point2.y += ((PageView) currentView).getOY()) /
                            zoomScale);
                    res = BookCore
                            .layout.findLink(point, linkData, value,
                                    point2);
                    // A non-negative result is an in-book link to page linkData[2].
                    if (res >= 0) {
                        BookmarkAccessAddonHolder: {
                            BookmarkAccess bookmarkProvider = mController.getBookmarkAccess();

                            // With a jump mode active, the current and jump positions are kept so
                            // the base controller can return to them.
                            if (getBaseController().getJumpMode() != 0) {
                                // 现在ページ保存
                                getBaseController().savedCurrentPos =
                                        getBaseController().currentPos;
                                getBaseController().savedJumpPos =
                                        getBaseController().jumpPos;
                            }

                            getBaseController().setCurrentPos(
                                    bookmarkProvider.getCurrentPos());
                        }
                        // リンク先へ移動
                        BookCore
                                .addHistory(jp.co.gartevex.ttt.core7
                                        .BookCore.getCurrentLocation());
                        // When zoomed, the zoom is dropped before moving so the target page opens
                        // at 1x.
                        if (zoomed) {
                            zoomed = false;
                            zoomScale = 1.0f;
                            jumpToPage(linkData[2], 0);
                            updatePageView(linkData[2]);
                        } else {
                            jumpToPage(linkData[2], 0);
                            pageController.refresh();
                        }

                        // Lets the base controller record the move as a bookmark position or
                        // finish a pending jump.
                        updateSpreadPosition();

                        jumpToPage(linkData[2], 0);
                        pageController.refresh();
                        saveLastAccessPage();
                        return super.onSingleTapConfirmed(event);
                    } else if (res == -3) {
                        // 前回開いていたページのリンクを押した場合
                        if (jumpToSavedPosition()) {
                            // Result -3 is a link back to the previously open page. The tap is
                            // consumed only if a saved offset exists; otherwise it falls through
                            // to the menu check.
                            return super.onSingleTapConfirmed(event);
                        }
                    } else if (res == -100) {
                        // 外部リンク_ブラウザが起動
                        Uri url = Uri.parse(value[0]);
                        // ACTION_VIEW hands the URL to whichever app handles it; startActivity
                        // throws ActivityNotFoundException if no app does.
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_VIEW, url);
                        startActivity(intent);
                        return super.onSingleTapConfirmed(event);
                    } else if (res == -200) {
                        // 外部リンク_メーラーアプリが起動
                        Uri url = Uri.parse(value[0]);
                        Intent intent = new Intent(
                                android.content.Intent.ACTION_SENDTO, url);
                        startActivity(intent);
                        return super.onSingleTapConfirmed(event);
                    } else {
                        // For other results the layout's link URL is used. An http URL opens
                        // outside only when the query parameter named by externalLinkParameter
                        // equals externalLinkData; otherwise the tap continues to the menu band
                        // check.
                        String urlString = BookCore.layout.getLinkUrl();
                        if (urlString != null) {
                            if (urlString.indexOf("http") == 0) {
                                Uri url = Uri.parse(urlString);
                                // 外部リンク判断
                                String paramName = resourceBundle
                                        .getString("externalLinkParameter").trim();
                                String paramValue = resourceBundle
                                        .getString("externalLinkData").trim();
                                String paramString = url.getQueryParameter(
                                        paramName);
                                if ((paramString != null) && (paramString
                                        .equals(paramValue))) {
                                    // 外部リンクアプリを起動する
                                    Intent intent = new Intent(
                                            android.content.Intent.ACTION_VIEW, url);
                                    startActivity(intent);
                                    return super.onSingleTapConfirmed(event);
                                }
                            } else if (urlString.indexOf("mailto") == 0) {
                                // 外部メーラーアプリ起動
                                Uri url = Uri.parse(urlString);
                                Intent intent = new Intent(
                                        android.content.Intent.ACTION_SENDTO, url);
                                startActivity(intent);
                                return super.onSingleTapConfirmed(event);
                            }
                        }
                    }
                }

                if (!isVisibleViewerMenu()) {
                    // 画面中央のタップでメニューを表示する
                    ViewBounds.Size bounds = ViewBounds.measure(PhoenixViewer.this, R.id.vj_layout_main_root);
                    int width = bounds.getWidth();
                    // The band is the open interval between two fifths and three fifths of the
                    // root width, for example 432 to 648 for 1080 px. Integer division happens
                    // first, so 1000 px gives 400 to 600.
                    int leftSide = ((width / 5) * 2);
                    int rightSide = ((width / 5) * 3);

                    if ((x > leftSide) && (x < rightSide)) {
                        PhoenixViewer.this.closeOptionsMenu();
                        PhoenixViewer.this.openOptionsMenu();
                        return super.onSingleTapConfirmed(event);
                    }
                }

                // Unzoomed taps that hit no link and miss the band go to the page controller,
                // whose result becomes the tap's result.
                if (!zoomed) {
                    BookCore.getCurrentPage();

                    // 連続モードでは最終ページを考慮する
                    if (BookCore.layout
                            .displaySettings.continuous) {
                        int lastPageNo = BookCore.getPageCount() - 1;
                    }

                    if (!zoomed
                            && (pageController != null)) {
                        return pageController.onSingleTap(event);
                    }
                }
            }

            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    };
    /**
     * Maps scroller move events to PageMoveTask codes: 5 next page, 6 previous page, 7 commit, 8
     * cancel, 9 last page reached. The task runs directly on the calling thread with
     * pageMoveHandler. A true return, given for every code except 9, tells the scroller the move
     * went ahead.
     */
    private PageChangeListener pageChangeListener =
            new PageChangeListener() {
                @Override
                public boolean pageChange(PageScroller.MoveEvent eventType) {
                    int event = -1;
                    PageScroller.MoveEvent backupFirstPageInfo = firstPageInfo;

                    // テキスト選択中はページ移動しない
                    if (BookCore
                            .getSelectMode() != 0) {
                        // While text is selected no page move starts, and firstPageInfo keeps its
                        // old value.
                        return false;
                    }

                    // The move is recorded before the task runs, so double taps and handleTouch
                    // stay blocked until pageMoveHandler clears it.
                    firstPageInfo = eventType;
                    if (eventType == PageScroller.MoveEvent.EBLPageMovedUp) {
                        // 最終ページ到達時の処理を行う
                        if (BookCore.isLastPage()) {
                            // Moving up on the last page triggers the after-reading guide (code 9)
                            // instead of a page move.
                            event = 9;
                        } else {
                            event = 5;
                            cancelBookmarkAnimation();
                        }
                    } else if (eventType == PageScroller.MoveEvent.EBLPageMovedDown) {
                        // Moving down on the first page maps to no code, so the recorded move is
                        // undone below.
                        if (!BookCore.isFirstPage()) {
                            event = 6;
                            cancelBookmarkAnimation();
                        }
                    } else if (eventType == PageScroller.MoveEvent.EBLPageMovedCancel) {
                        event = 8;
                    } else if (eventType == PageScroller.MoveEvent.EBLPageMovedCommit) {
                        event = 7;
                        saveLastAccessPage();
                        displayBookmark(false);
                        showAfterReadGuide();
                    }
                    if (event != -1) {
                        int targetPageNo =
                                BookCore.getCurrentPage();
                        PageMoveTask thread =
                                new PageMoveTask(pageMoveHandler, event,
                                        targetPageNo);
                        LogUtil2.debug("startThread!");
                        // run() is called instead of start(), so the task executes on this thread
                        // rather than a new one.
                        thread.run();
                        return event != 9;
                    } else {
                        //移動不可オペレーション時に戻す
                        firstPageInfo = backupFirstPageInfo;
                        LogUtil2.debug("NonStartThread...Event:" + event);
                    }
                    return false;
                }

                @Override
                public void render() {

                }

                @Override
                public void cancel() {
                    // A cancel arriving here also reaches pageMoveHandler as code 8, which
                    // reverses lastMove.
                    int pageNo = BookCore.getCurrentPage();
                    new PageMoveTask(pageMoveHandler, 8, pageNo).run();
                }
            };
    /**
     * Main-thread receiver of LoadTask progress. The Bundle key "total" carries the code: 2 to 8
     * are progress and dialog requests, 20 a finished load, 21 a failed one and 101 a cancelled
     * one. Other values below 20 are ignored.
     */
    Handler loadHandler = new Handler() {
        // アドインを登録し、ページコントローラを初期化する
        private void deployAddons() {
            // Registers the access providers the base activity exposes to its menus; marker,
            // search and marker-sync providers are added only for reflowable books. It then sets
            // the controller's configuration, view size and handle direction, adds the zoom view
            // and redraws.
            PhoenixViewer.super.deploy(new PageInfoProvider());
            PhoenixViewer.super.deploy(new IndexListener());
            PhoenixViewer.super.deploy(new BookmarkPositionListener());
            PhoenixViewer.super.deploy(new AlwaysEnabledListener());
            PhoenixViewer.super.deploy(new ViewerStatusProvider());
            PhoenixViewer.super.deploy(new BookmarkJumpListener());
            PhoenixViewer.super.deploy(new AlwaysEnabled());
            if (!BookCore.isFixedLayout()) {
                PhoenixViewer.super.deploy(new MarkerListener());
                PhoenixViewer.super.deploy(new SearchListener());
                PhoenixViewer.super.deploy(new SyncMarkerListener());
            }
            if (pageController != null) {
                pageController.applyConfig(viewerConfig, BookCore.isRightToLeft(),
                        BookCore.getSpreadMode());
                pageController.setViewSize(BookCore.getViewWidth(),
                        BookCore.getViewHeight(),
                        BookCore.getViewWidth(),
                        BookCore.getViewHeight());
                if (BookCore.isVerticalWriting()) {
                    setSelectVisibility(menuListener, commonMenuListener,
                            ViewerSettings.Direction.VERTICAL);
                } else {
                    setSelectVisibility(menuListener, commonMenuListener,
                            ViewerSettings.Direction.HORIZON);
                }
                addContentView(getZoomViewInstance(), new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                clearPendingJump();
            }
        }

        @Override
        public void handleMessage(Message message) {
            int total = message.getData().getInt("total");
            // Codes 2 to 8 skip this block and go to the dialog branch below. Every other code
            // returns here after the final-code work.
            if (total != 2 && total != 3 && total != 4 && total != 5 && total != 6 && total != 7 && total != 8) {
                if (total >= 20) {
                    try {
                        flingThread = null;
                        BookCore.onLoadFinished();
                        // Only a successful load (20) prepares the display; 21 and 101 go straight
                        // to the shared cleanup.
                        if (total == 20) {
                            BookCore.prepareDisplay();
                            // Handles a pending start jump. Fixed layouts jump to the last-read
                            // index, halved and rounded up in layout mode 2 (index 7 gives 3 + 1 =
                            // 4). Reflowable books jump to the saved pageIndex.
                            if (jumpPending && mJumpInfo == null) {
                                BookCore.resetPosition();
                                int savedPage = (int) pageIndex;
                                int startPage = BookCore.isFixedLayout()
                                        ? BookCore.getPageForIndex(
                                        BookCore.getLayoutMode() == 2
                                        ? BookCore.getLastReadIndex() / 2
                                        + BookCore.getLastReadIndex() % 2
                                        : BookCore.getLastReadIndex())
                                        : savedPage;
                                jumpToPage(startPage, 0);
                                jumpPending = false;
                            }
                            ViewBounds.Size bounds = ViewBounds.measure(PhoenixViewer.this,
                                    R.id.vj_layout_main_root);
                            int width = bounds.getWidth();
                            int height = bounds.getHeight();
                            Configuration configuration = getResources().getConfiguration();
                            // 固定レイアウトでは画面の向きに合わせて幅と高さを入れ替える
                            if (BookCore.isFixedLayout()) {
                                // Fixed layouts take the measured size in the current orientation.
                                // A landscape configuration with a taller root, or portrait with a
                                // wider one, swaps width and height; for example, 1080x1920 in
                                // landscape becomes 1920x1080.
                                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (height > width) {
                                        width = bounds.getHeight();
                                        height = bounds.getWidth();
                                    }
                                } else if (width > height) {
                                    width = bounds.getHeight();
                                    height = bounds.getWidth();
                                }
                            }
                            // Relayout happens only when both dimensions differ from BookCore's; a
                            // change in just one of them keeps the existing layout here.
                            if (BookCore.getViewWidth() != width
                                    && BookCore.getViewHeight() != height) {
                                BookCore.setViewSize(width, height,
                                        BookCore.isFixedLayout()
                                                && viewerConfig.isSpread());
                                BookCore.resetLayout();
                                BookCore.rebuildPages();
                            }
                            if (pageController != null) {
                                // On the first load the providers are registered. On later loads
                                // the configuration is applied again, using a fresh ViewerSettings
                                // with margins for layout mode 1.
                                if (!pageController.isInitialized()) {
                                    deployAddons();
                                } else if (BookCore.getContent() != null
                                        && BookCore.getViewWidth() != 0
                                        && BookCore.getViewHeight() != 0
                                        && pageController.isInitialized()) {
                                    // Layout mode 1 is configured with a fresh ViewerSettings that
                                    // has clipping turned off. Only the margin mode is carried
                                    // over from the user's config; viewSizeChangeListener applies
                                    // the same rule.
                                    if (BookCore.getLayoutMode() == 1) {
                                        ViewerSettings viewerConfig2 =
                                                new ViewerSettings();
                                        viewerConfig2.setShowMargin(true);
                                        viewerConfig2.setMargin(viewerConfig.getMargin());
                                        pageController.applyConfig(viewerConfig2,
                                                BookCore.isRightToLeft(),
                                                BookCore.getSpreadMode());
                                    } else {
                                        pageController.applyConfig(viewerConfig,
                                                BookCore.isRightToLeft(),
                                                BookCore.getSpreadMode());
                                    }
                                }
                            } else {
                                // No controller means onCreate rejected the book or found its
                                // storage missing. The load is reported as an error whose dialog
                                // closes the viewer.
                                showLoadErrorDialog();
                            }
                            // The selection menu is recreated and added again so it comes after
                            // the views deployAddons added to the content layout; it starts
                            // invisible.
                            if (commonMenuView != null) {
                                ((ViewGroup) commonMenuView.getParent()).removeView(commonMenuView);
                                commonMenuView = null;
                                commonMenuView = CommonMenuFactory
                                        .createCharSelectMenu(getApplicationContext(), charSelectListener);
                                commonMenuView.setVisibility(View.INVISIBLE);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                addContentView(commonMenuView, params);
                            }
                            if (commonMenuView != null) {
                                ((ViewGroup) commonMenuSubView.getParent()).removeView(commonMenuSubView);
                                commonMenuSubView = null;
                                commonMenuSubView = CommonMenuFactory
                                        .createMarkerSelectMenu(getApplicationContext(), markerSelectListener);
                                commonMenuSubView.setVisibility(View.INVISIBLE);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                addContentView(commonMenuSubView, params);
                            }
                        }
                        // Removes the progress dialog of this load. Ids 0 and 1 are the ones
                        // showProgressAndLoad uses, and a failed removal is only logged.
                        if (dialogPending) {
                            try {
                                if (dialogId == 0 || dialogId == 1) {
                                    removeDialog(dialogId);
                                }
                            } catch (Exception e) {
                                LogUtil2.errorWithTag(LOG_TAG, "HanleMessage() dialog(" + dialogId
                                        + ") remove failed. (" + e.getMessage() + ")");
                            }
                            dialogPending = false;
                            // isHorizontal asks for one more reload; otherwise input is accepted
                            // again.
                            if (isHorizontal) {
                                resetDisplay();
                            } else {
                                isHorizontal = false;
                                ignoreEvents = false;
                            }
                        }
                        // Page views are hidden during a configuration change; showing the current
                        // one here ends that state.
                        if (currentView != null) {
                            currentView.setVisibility(View.VISIBLE);
                        } else {
                            DebugLog.warn("currentView is null since total is " + total);
                        }
                        onEmptyEvent();
                        BookCore.setStartInfo(null);
                        mStartAutoBookMarkSync = true;
                        startDisplayNavigation();
                        if (!syncDialogChecked) {
                            syncDialogChecked = true;
                            checkDisplaySyncDialog();
                        }
                        // A failed or cancelled load (21, 101) only hides the progress views. A
                        // successful one jumps to a start bookmark or start marker if the caller
                        // supplied one, and otherwise redraws.
                        if (total > 20) {
                            if (progressHolder == null) {
                                progressHolder = (ViewGroup) findViewById(R.id.LinearLayoutProgressHolder);
                            }
                            progressHolder.setVisibility(View.GONE);
                            showProgress(false);
                        } else {
                            SyncRecord startBookmark = getStartBookmarkInfo();
                            PurchaseItem startMarker = getStartMarkerInfo();
                            if (startBookmark != null) {
                                doBookmarkAccessJumpToBookmark(startBookmark);
                                invalidBookmarkMarkerInfo();
                            } else if (startMarker != null) {
                                // A start marker is turned into a bookmark record from its flow
                                // id, flow index and start offset, so both cases share
                                // doBookmarkAccessJumpToBookmark.
                                SyncRecord location = new SyncRecord();
                                location.setFlowId(startMarker.getFlowId());
                                location.setFlowIndex(startMarker.getFlowIndex());
                                location.setOffset(BookCore
                                        .toOffset(startMarker.getStartOffset()));
                                doBookmarkAccessJumpToBookmark(location);
                                invalidBookmarkMarkerInfo();
                            } else {
                                clearPendingJump();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while finishing the load closes the current viewer
                        // activity, with its process-kill and end flags set.
                        if (CommonEnvironmentViewer.getCurrentActivity() instanceof PhoenixViewer) {
                            PhoenixViewer viewer = (PhoenixViewer) CommonEnvironmentViewer.getCurrentActivity();
                            viewer.setViewerProcessKill(true);
                            viewer.setViewerEnd(true);
                            viewer.finished = false;
                            viewer.finishViewer(true);
                        }
                    }
                }
                return;
            }
            // Dialog codes are acted on only while the full-open dialog (id 0) is pending: 3 asks
            // about font use, 5 reports a failed font download, 6 a missing font, 7 a content
            // error with its message in msg.obj, and 8 a format error. Codes 2 and 4 need no
            // dialog.
            if (dialogPending && dialogId == 0) {
                if (total == 3) {
                    // フォント利用の確認ダイアログ
                    DialogFactory.createAlertDialogBuilder(PhoenixViewer.this)
                            .setTitle(R.string.vj_font_askuser_dialog_title)
                            .setMessage(R.string.vj_font_askuser_dialog_msg)
                            .setPositiveButton(R.string.vj_font_askuser_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Either button ends LoadTask's wait, and
                                            // askUserAnswer tells it whether to download the font.
                                            askUserAnswer = true;
                                            answerReceived = true;
                                        }
                                    })
                            .setNegativeButton(R.string.vj_font_askuser_dialog_no,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askUserAnswer = false;
                                            answerReceived = true;
                                        }
                                    })
                            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                    // The SEARCH key is consumed, so it cannot act on this
                                    // non-cancelable dialog.
                                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else if (total == 5) {
                    showFontDownloadError();
                } else if (total == 6) {
                    showFontMissingError();
                } else if (total == 7) {
                    showErrorDialog((String) message.obj);
                    // After a load error, the shelf activity's font download listener is cleared
                    // so it no longer reports to this viewer.
                    Activity activity = CommonEnvironmentViewer.getCurrentActivity();
                    if (activity instanceof BSFragmentActivity) {
                        ((BSFragmentActivity) activity).setFontDownloadListener(null);
                    }
                } else if (total == 8) {
                    showLoadErrorDialog();
                    Activity activity = CommonEnvironmentViewer.getCurrentActivity();
                    if (activity instanceof BSFragmentActivity) {
                        ((BSFragmentActivity) activity).setFontDownloadListener(null);
                    }
                }
            }
        }
    };
    /**
     * Called from the root layout listener in onCreate whenever the root's width or height
     * changes. It adds a pending marker, applies the controller configuration again once the book
     * and view size are ready, and restarts the viewer if the content has no part size yet.
     */
    private EffectView.SizeChangedListener viewSizeChangeListener = new EffectView.SizeChangedListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // 保留中のマーカーを登録する
            if (pendingMarker != null) {
                ArrayList<PurchaseItem> bookmarkList =
                        new ArrayList<PurchaseItem>();
                BookCore
                        .addMarker
                                (viewerContents, pendingMarker, bookmarkList);
                BookCore.saveMarkers(viewerContents);
                pendingMarker = null;
            }

            if (pageController != null) {
                // A zero size or a missing config means layout is not ready, so nothing is
                // applied.
                if ((w == 0) || (h == 0) || (viewerConfig == null)) {
                    // ViewerConfigが未設定の場合はスルーする
                } else if ((BookCore.getContent() == null)
                        || (BookCore.getViewWidth() == 0)
                        || (BookCore.getViewHeight() == 0)) {
                } else if (pageController.isInitialized()) {
                    if (BookCore
                            .getLayoutMode() == 1) {
                        ViewerSettings
                                viewerConfig2 = new
                                jp.telbevo.reader.viewer.config
                                        .ViewerSettings();
                        // ページクリップをNONEにする
                        viewerConfig2.setShowMargin(true);
                        viewerConfig2.setMargin(viewerConfig.getMargin());
                        pageController.applyConfig
                                (viewerConfig2,
                                        BookCore.isRightToLeft(),
                                        BookCore.getSpreadMode());
                    } else {
                        pageController.applyConfig(viewerConfig,
                                BookCore.isRightToLeft(),
                                BookCore.getSpreadMode());
                    }

                    // コンテンツのサイズが初期化済みでない場合はビューアを再起動する
                    if (BookCore.getPartSize() <= 0) {
                        DebugLog.warn("partSize:" + BookCore.getPartSize());
                        // Returning here skips the tap replay and the sync-dialog flag below.
                        restartViewer();
                        return;
                    }
                }
            }

            // On that release string, and in multi-window mode when the size really changed, a tap
            // is replayed on the page view at savedX/savedY.
            if ("4.2".equals(Build.VERSION.RELEASE)) {
                pageView.performTap(savedX, savedY, true);
            } else if (Build.VERSION.SDK_INT >= 24 && ShelfUtil.isInMultiWindow(
                    PhoenixViewer.this)) {
                if ((h != oldh) || (w != oldw)) {
                    // タップ処理を行って表示する
                    pageView.performTap(savedX, savedY, true);
                }
            }

            // skipNextResize suppresses one setSyncDialogShown(true); every other resize sets it.
            if (!skipNextResize) {
                setSyncDialogShown(true);
            } else {
                skipNextResize = false;
            }
        }
    };
    /**
     * Applies PageMoveTask results. Code 5 jumps forward (dir 1), 6 backward (dir 2), 8 reverses
     * the last completed move and 9 shows the after-reading guide. Whatever the code, the end
     * moves firstPageInfo into lastMove and clears it, which unblocks double taps and zoom.
     */
    Handler pageMoveHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message m) {
            int event = -1;
            int dir = 0; //step dir
            Bundle bundle = m.getData();
            int ret = bundle.getInt("ret");

            if (ret == 5) {
                event = BookCore.getNextPage();
                dir = 1;
            } else if (ret == 6) {
                event = BookCore.getPreviousPage();
                dir = 2;
            } else if (ret == 9) {
                mAfterReadGuideManager.onLastPageReached();
            } else if (ret == 8) {
                // キャンセル時は直前の移動を戻す
                if (lastMove == PageScroller.MoveEvent.EBLPageMovedUp) {
                    event = BookCore.getPreviousPage();
                    dir = 2;
                } else if (lastMove == PageScroller.MoveEvent.EBLPageMovedDown) {
                    event = BookCore.getNextPage();
                    dir = 1;
                }
            }

            if (event != -1) {
                LogUtil2.debug("CurrentPage:" + event);
                // pageController.onPageMoved follows the jump so the controller's view matches the
                // new page.
                jumpToPage(event, dir);
                if (pageController != null) {
                    pageController.onPageMoved(dir);
                }
            }
            lastMove = firstPageInfo;
            firstPageInfo = null;
        }
    };
    /**
     * Clears the highlight and page caches so the page redraws without the old highlight, then
     * clears the selection and hides the keyboard.
     */
    private DialogInterface.OnClickListener aboutCloseListener = new DialogInterface
            .OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Highlighter	キャッシュクリア
            BookCore.clearHighlightCache
                    (viewerContents);
            ((PageView) currentView).clearCache();
            ((PageView) currentView).postInvalidate();
            aboutDialog.dismiss();

            resetZoomState();
            // ソフトキーボード消去を行う
            hideSoftKeyboard();
        }
    };
    /**
     * Result of the web-search dialog. Both values null means the dialog should close. With both
     * set, the text is kept in searchWord and the intent is started.
     */
    private WebSearchDialog.WebSearchListener dictListener =
            new WebSearchDialog.WebSearchListener() {
                @Override
                public void onWebSearch(Intent intent, String text) {
                    if ((intent == null) && (text == null)) {
                        // 表示のリセット処理
                        popupMenu.dismiss();
                    }
                    searchWord = text;
                    // インテントが取れなかったときのクラッシュ回避
                    if ((intent != null) && (text != null)) {
                        searchStarted = true;
                        startActivity(intent);
                    }
                }
            };
    /**
     * Routes the marker menu's item id to runDictAction.
     */
    private CommonMenuFactory.MarkerSelectListener
            markerSelectListener =
            new CommonMenuFactory.MarkerSelectListener() {
                @Override
                public void onMarkerSelectFunc(int id) {
                    runDictAction(id);
                }
            };
    /**
     * Routes the selection menu's item id to runSelectAction.
     */
    private CommonMenuFactory.CharSelectListener
            charSelectListener = new
            CommonMenuFactory.CharSelectListener() {
                @Override
                public void onCharSelectFunc(int id) {
                    runSelectAction(id);
                }
            };
    /**
     * Marker error dialogs clear the selection when edited.
     */
    private MemoDialogs.OnMarkerEditListener markerRefreshListener =
            new MemoDialogs.OnMarkerEditListener() {
                @Override
                public void onEdited(PurchaseItem marker,
                                     ArrayList<PurchaseItem> list, boolean memoShown) {
                    resetZoomState();
                }
            };
    /**
     * The memo error dialog's retry reopens the memo editor with the marker's own memo.
     */
    private MemoDialogs.OnMarkerEditListener markerRetryListener =
            new MemoDialogs.OnMarkerEditListener() {
                @Override
                public void onEdited(PurchaseItem marker, ArrayList<PurchaseItem> list,
                                     boolean memoShown) {
                    showMemoDialog(marker, null, marker.getMemo(), memoShown);
                }
            };
    /**
     * Shared cancel handler for marker and confirm dialogs: clears the selection, drops the page
     * cache and redraws.
     */
    public DialogInterface.OnCancelListener cancelListener = new
            DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    resetZoomState();
                    // キャッシュクリアと再描画を行う。
                    ((PageView) currentView).clearCache();
                    ((PageView) currentView).postInvalidate();
                    arg0.dismiss();
                }
            };
    /**
     * Saves a memo. An empty memo on a selection with marked text first asks for confirmation, and
     * either choice continues from there. Invalid text shows an error dialog that returns to the
     * editor. Valid text updates a marker already at the same offsets or adds a new one, then all
     * markers are saved.
     */
    private MemoDialogs.OnMemoSaveListener memoSaveListener =
            new MemoDialogs.OnMemoSaveListener() {
                @Override
                public void onSave(final String memo, final PurchaseItem marker,
                                   final ArrayList<PurchaseItem> list, final boolean popUp) {
                    memoDialog.dismiss();

                    // 選択中でメモが空の場合は削除の確認を行う
                    boolean errored = false;
                    // Empty means null or length 0; for example, "" with hasSelection set takes
                    // the confirm path.
                    if (hasSelection && (memo == null || memo.length() <= 0)) {
                        errored = true;
                    }
                    if (errored) {
                        // 空文字の確認ダイアログ表示
                        MemoDialogs.OnMemoDeleteRegisterListener
                                registerListener = new MemoDialogs.OnMemoDeleteRegisterListener
                                () {
                            @Override
                            public void onMarkerMemoDeleteRegister() {
                                marker.setNote(memo);

                                if (BookCore.hasMarkerAt
                                        (marker.getStartOffset(), marker.getEndOffset())) {
                                    // 登録済みのマーカーはメモを更新する
                                    BookCore.updateMarkerMemo(viewerContents
                                                    .getContentId(), viewerContents
                                                    .getFilePath(),
                                            marker.getStartOffset(),
                                            marker.getEndOffset(), memo);
                                } else {
                                    // 未登録なら登録する
                                    BookCore.addMarker
                                            (viewerContents,
                                                    marker, list);
                                }
                                pendingMarker = null;
                                BookCore.saveMarkers(viewerContents);
                                resetZoomState();
                                // キャッシュクリアと再描画を行う。
                                ((PageView) currentView).clearCache();
                                ((PageView) currentView).postInvalidate();
                            }
                        };
                        MemoDialogs.OnMemoDeleteCancelListener cancelListener =
                                new MemoDialogs.OnMemoDeleteCancelListener() {
                                    @Override
                                    public void onMarkerMemoDeleteCanceler() {
                                        // 戻る
                                        showMemoDialog(marker, list, memo, popUp);
                                    }
                                };
                        // The keyboard is hidden after the confirm dialog opens, and the method
                        // returns without saving; the dialog's buttons do the saving.
                        errorDialog =
                                MemoDialogs.createMemoDeleteDialog
                                        (PhoenixViewer.this, memo,
                                                registerListener,
                                                cancelListener);
                        errorDialog.show();
                        hideSoftKeyboard();
                        return;
                    }

                    marker.setNote(memo);

                    // エラーコードの初期化
                    int[] errorCodes = new int[1];
                    // エラーメッセージ
                    StringBuilder errorMessage = new StringBuilder();

                    // メモが不正かチェック
                    int check = ViewerUtil.validateText(PhoenixViewer.this,
                            memo, errorCodes, errorMessage);
                    // validateText fills errorCodes[0] and errorMessage, and a non-zero result
                    // rejects the memo.
                    if (check != 0) {
                        markerDialog = MemoDialogs.createMemoErrorDialog(PhoenixViewer.this,
                                errorCodes[0], errorMessage.toString(), marker, markerRetryListener, list, popUp);
                        markerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // 戻る
                                showMemoDialog(marker, list, memo, popUp);
                            }
                        });
                        markerDialog.show();
                        return;
                    }

                    if (BookCore.hasMarkerAt
                            (marker.getStartOffset(), marker.getEndOffset())) {
                        // 登録済みのマーカーはメモを更新する
                        BookCore.updateMarkerMemo(viewerContents
                                        .getContentId(), viewerContents
                                        .getFilePath(),
                                marker.getStartOffset(),
                                marker.getEndOffset(), memo);
                    } else {
                        // 未登録なら登録する
                        BookCore.addMarker
                                (viewerContents, marker, list);
                    }
                    // The memo now belongs to a saved marker, so no marker stays pending for the
                    // next resize.
                    pendingMarker = null;
                    BookCore.saveMarkers(viewerContents);
                    resetZoomState();
                    // キャッシュクリアと再描画を行う。
                    ((PageView) currentView).clearCache();
                    ((PageView) currentView).postInvalidate();

                    // ソフトキーボード消去を行う
                    hideSoftKeyboard();

                    return;
                }
            };
    /**
     * Closing the memo editor. Without popUp it only clears the selection. With popUp a confirm
     * dialog asks first: its OK clears the selection, while Confirm or cancel reopen the editor
     * with memo[1].
     */
    public MemoDialogs.OnMemoCloseListener bookmarkListener = new MemoDialogs.OnMemoCloseListener() {
        @Override
        public void onClose(final String[] memo, final PurchaseItem marker,
                            final ArrayList<PurchaseItem> list, final boolean popUp) {
            memoDialog.dismiss();

            if (!popUp) {
                resetZoomState();
                // キャッシュクリアと再描画を行う。
                ((PageView) currentView).clearCache();
                ((PageView) currentView).postInvalidate();
            } else {
                // 確認ダイアログを表示する
                confirmDialog = MemoDialogs.createConfirmDialog(PhoenixViewer
                                .this, R.string.WD1022,
                        R.string.WD2003, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetZoomState();
                                // キャッシュクリアと再描画を行う。
                                ((PageView) currentView).clearCache();
                                ((PageView) currentView).postInvalidate();
                            }
                        },
                        new MemoDialogs.OnConfirmListener() {

                            @Override
                            public void onConfirm() {
                                // メモ入力ダイアログに戻る
                                showMemoDialog(marker, list, memo[1], popUp);
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // メモ入力ダイアログに戻る
                                showMemoDialog(marker, list, memo[1], popUp);
                            }
                        });
                confirmDialog.show();
            }
        }
    };
    /**
     * Closes aboutDialog and clears the selection.
     */
    public MemoDialogs.OnConfirmListener confirmCancelListener = new MemoDialogs.OnConfirmListener() {
        @Override
        public void onConfirm() {
            aboutDialog.dismiss();
            resetZoomState();
            // キャッシュクリアと再描画を行う。
            ((PageView) currentView).clearCache();
            ((PageView) currentView).postInvalidate();
        }
    };
    /**
     * Touches on the selection end handle. Down hides both menus, enters select and touch mode 4,
     * computes the finger-to-arrow offset and shows the zoom view. Move extends the selection
     * through hitTestPoint. Up or cancel redraws the page with the selection locked, refreshes the
     * controller and shows the selection menu.
     */
    public SelectEndMarkerView.OnSelectEndMarkerListener commonMenuListener =
            new SelectEndMarkerView.OnSelectEndMarkerListener() {
                @Override
                public void OnSelectEndMarkerTouch
                        (MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (commonMenuView.isShown()) {
                            commonMenuView.setVisibility(View.INVISIBLE);
                        }
                        if (commonMenuSubView.isShown()) {
                            commonMenuSubView.setVisibility(View.INVISIBLE);
                        }
                        if (BookCore.getSelectMode() != 4) {
                            BookCore.setSelectMode(4);
                            BookCore.setTouchMode(4);
                            View tmp = getEndSelectImageView();
                            if (tmp != null) {
                                offset = ViewerUtil
                                        .computeArrowPoint(BookCore.isVerticalWriting(),
                                                false, tmp,
                                                (int) event.getX(),
                                                (int) event.getY());
                            }
                        }
                        // ズームを表示し、移動開始
                        if (getZoomViewInstance().getVisibility() == View.GONE) {
                            // ズームを表示する
                            showZoomView((int) event.getX(),
                                    (int) event.getY());
                            // 方向セット
                            updateZoomDirection();
                            // 表示
                            getZoomViewInstance().setVisibility(View.VISIBLE);
                            ((PageView) currentView).clearCache();
                            ((PageView) currentView).postInvalidate();
                        }
                        // The zoom view is repositioned on every down, including when it was
                        // already visible.
                        getZoomViewInstance().switchOrientationAt((int) event.getX(),
                                (int) event.getY());
                    } else if (((event.getAction() & MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_UP) || ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_CANCEL)) {
                        // ページ位置にあわせてHighlighterを再セットする
                        BookCore.setSelectionLock(true);
                        // Redraws at the current page with the selection locked, so the highlight
                        // is placed again for that page position.
                        jumpToPage(getCurrentPageIndex(), 0);
                        BookCore.setSelectionLock(false);
                        pageController.refresh();

                        showMarkerMenu(1);
                    } else if ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_MOVE) {
                        hitTestPoint((int) event.getX(),
                                (int) event.getY());
                    }
                }
            };
    /**
     * Same flow for the start handle, using select and touch mode 3. On release it redraws and
     * shows the menu but does not refresh the page controller.
     */
    public SelectStartMarkerView.OnSelectStartMarkerListener menuListener = new SelectStartMarkerView.OnSelectStartMarkerListener() {
                @Override
                public void OnSelectStartMarkerTouch
                        (MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (commonMenuView.isShown()) {
                            commonMenuView.setVisibility(View.INVISIBLE);
                        }
                        if (commonMenuSubView.isShown()) {
                            commonMenuSubView.setVisibility(View.INVISIBLE);
                        }
                        if (BookCore.getSelectMode() != 3) {
                            BookCore.setSelectMode(3);
                            BookCore.setTouchMode(3);
                            View tmp = getStartSelectImageView();
                            if (tmp != null) {
                                offset = ViewerUtil
                                        .computeArrowPoint(BookCore.isVerticalWriting(),
                                                true, tmp,
                                                (int) event.getX(),
                                                (int) event.getY());
                            }
                        }
                        // ズームを表示し、移動開始
                        if (getZoomViewInstance().getVisibility() == View.GONE) {
                            // ズームを表示する
                            showZoomView((int) event.getX(),
                                    (int) event.getY());
                            // 方向セット
                            updateZoomDirection();
                            // 表示
                            getZoomViewInstance().setVisibility(View.VISIBLE);
                            ((PageView) currentView).clearCache();
                            ((PageView) currentView).postInvalidate();
                        }
                        getZoomViewInstance().switchOrientationAt((int) event.getX(),
                                (int) event.getY());
                    } else if (((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_UP) || ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_CANCEL)) {
                        // ページ位置にあわせてHighlighterを再セットする
                        BookCore.setSelectionLock(true);
                        jumpToPage(getCurrentPageIndex(), 0);
                        BookCore.setSelectionLock(false);

                        showMarkerMenu(1);
                    } else if ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_MOVE) {
                        hitTestPoint((int) event.getX(),
                                (int) event.getY());
                    }
                }
            };
    /**
     * Set to skip one sync-dialog update in viewSizeChangeListener.
     */
    private boolean skipNextResize = false;
    private boolean needsRefresh = false;

    public PhoenixViewer() {
    }

	private static float defaultZoom = 0;

	/**
	 * Pending held-press task, or null when none is scheduled; schedulePendingScroll posts only
	 * when it is null.
	 */
	private ScrollTask scrollTask;

	// ＜内部使用＞
	private boolean zoomable = true;

	// リソースクラス
	private ResourceLoader fontResources;

	// WakeLockの取得回数
	private int wakeLockCount;

	/**
	 * Opens the table of contents with the current entry marked, or with none when BookCore
	 * reports -1. It always returns true, which IndexListener passes on.
	 */
	private boolean updateIndexDialog() {

		final int curPageNo = BookCore.getCurrentTocIndex();
		if (curPageNo == -1) {
			mIndexDialog.createIndexDialog(-1, -1);
		} else {
			mIndexDialog.createIndexDialog(curPageNo, -1);
		}

		return true;
	}

	/**
	 * Jumps to a position chosen on the page slider. Fixed layouts convert the value with
	 * toViewPage. Reflowable books map a percentage onto the range from the first page to the
	 * total; for example, 25% of pages 10 to 200 gives 10 + 0.25 * 190 = 57.5, truncated to 57.
	 */
	private void setPageByPercent(final int percent) {

		boolean hasZoomComplete = false;
		// A zoomed view is unzoomed first, and the jump then goes through l2Jump.
		if (zoomed) {
			hasZoomComplete = true;
			zoomed = false;
			zoomScale = 1;
		}

		final int pp = percent;
		float val = 0f;
		if (BookCore.isFixedLayout()) {
			val = BookCore.toViewPage(pp);
		} else {
			final float max = getTotalPages();
			getCurrentPageIndex();

			final int chap = BookCore.getFirstPage();
			float inchap = max - chap;
			final float lev = pp / 100f;
			float point = lev * inchap;
			val = point + chap;

			// Clamps to 0..max. At 100% the value equals max, so it falls to the last branch and
			// becomes max - 1, e.g. 199 of 200.
			if (val > max) {
				val = max;
			} else if (val < 0) {
				val = 0;
			} else if (percent == 100) {
				val = max - 1;
			}
		}

		// ズーム解除してjump
		if (hasZoomComplete) {
			l2Jump((int) val);
		} else {
			jumpToPage((int) val, 0);
		}

		// Flags the next flushPendingRedraw to save the position and refresh the bookmark
		// animation.
		markRestartRequested();

		if (null != pageController && null != pageController.getCurrentRequest()
				&& !hasZoomComplete) {
			((PageView) currentView).postInvalidate();
		}

		showAfterReadGuide();
	}

	/**
	 * Jumps, then redraws through showPageUnzoomed, which also clears any selection.
	 */
	private void l2Jump(final int page) {
		jumpToPage(page, 0);
		showPageUnzoomed(page);
	}

	/**
	 * While a selection handle is dragged (select mode 3 start, 4 end), moves that handle to the
	 * text under the finger. The arrow offset is added with signs set by handle and writing
	 * direction; for example, offset (12, 30) in horizontal text gives +12,+30 for the start
	 * handle and -12,-30 for the end. Returns the page hit, or -1.
	 */
	private int hitTestPoint(int x, int y) {

		int pageNo = -1;

		if (BookCore.getSelectMode() == 3 || BookCore.getSelectMode() == 4) {

			// 表示画面位置補正
			int moveX = 0;
			int moveY = 0;
			if (offset != null) {
				if (BookCore.isVertical()) {
					if (BookCore.getSelectMode() == 3) {
						moveX = -offset.x;
						moveY = offset.y;
					} else if (BookCore.getSelectMode() == 4) {
						moveX = offset.x;
						moveY = -offset.y;
					}
				} else {
					if (BookCore.getSelectMode() == 3) {
						moveX = offset.x;
						moveY = offset.y;
					} else if (BookCore.getSelectMode() == 4) {
						moveX = -offset.x;
						moveY = -offset.y;
					}
				}
			}

			TextOverlayView zoomView = getZoomViewInstance();

			// 補正後の座標を通知
			zoomView.switchOrientationAt(x + moveX, y + moveY);

			pageNo = BookCore.getPageAt(x + moveX, y + moveY);

			if (pageNo != -1) {
				boolean moved = false;
				// A handle is moved only when the hit page differs from the page getStartPage or
				// getEndPage reports.
				if (BookCore.getSelectMode() == 3 && pageNo != BookCore.getStartPage()) {
					moved = BookCore.moveStartTo(pageNo, x + moveX, y
							+ moveY);
				} else if (BookCore.getSelectMode() == 4
						&& pageNo != BookCore.getEndPage()) {
					moved = BookCore.moveEndTo(pageNo, x + moveX, y
							+ moveY);
				}
				// A successful move re-renders the page and repositions the handle views.
				if (moved) {
					((PageView) currentView).refreshPage();

					updateSelectionPoints();

					((PageView) currentView).postInvalidate();
				}
			}
		}
		return pageNo;
	}

	/**
	 * Reloads the contents, reflowing unless the book is non-reflow, and clears isHorizontal.
	 */
	private void resetDisplay() {

		isHorizontal = false;
		boolean reflow = !BookCore.isNonReflow();
		reloadContents(reflow);
	}

	/**
	 * 選択範囲の端をドラッグしている間のタッチ処理
	 * 
	 * @param event
	 * @return
	 */
	private boolean handleTouch2(final MotionEvent event) {

		// Release redraws and shows the selection menu. Down cancels the controller's gesture and
		// returns false, so onTouchEvent skips the gesture detector. Any other action drags the
		// handle.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
				|| (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {

			// 項目選択中フラグON
			BookCore.setSelecting(true);
			// 再描画
			jumpToPage(getCurrentPageIndex(), 0);
			// 項目選択中フラグOFF
			BookCore.setSelecting(false);
			showMarkerMenu(1);

			return true;
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

			// A pending recentre runs now, so the page is at rest before the handle drag.
			finishPendingFlip();

			// キャンセルを発行する
			MotionEvent cancel = MotionEvent.obtain(
					1,
					0,
					MotionEvent.ACTION_CANCEL,
					downX,
					downY,
					0);

			// The cancel uses downX/downY and a fixed event time; it closes the gesture the
			// controller began on the previous down.
			pageController.dispatchTouch(cancel);
			cancel.recycle();
			bookmarkSyncPending = false;
			return false;
		} else {
			hitTestPoint((int) event.getX(), (int) event.getY());
		}

		return true;
	}

	/**
	 * Undoes zoom when zoomable allows it. In display mode 1 it also moves the current view to
	 * currentPage, ignoring any failure, then redraws.
	 */
	private void resetZoom() {

		if (this.zoomable && this.zoomed) {
			this.zoomed = false;
			this.zoomScale = 1;

			this.currentIndex = 0;

			try {
				if (BookCore.getDisplayMode() == 1) {
					if (this.currentView == null) {
						this.currentView = this.viewFlipper
								.getCurrentView();
					}
					((PageView) this.currentView)
							.setViewPos(this.currentPage);
				}
			} catch (Exception e) {
				// 無視する
			}
			clearPendingJump();
		}
	}

	/**
	 * Returns -1 without a book; otherwise the fixed page count for fixed layouts or the reflowed
	 * page count.
	 */
	private int getTotalPages() {
		if (BookCore.getBook() == null) {
			return -1;
		} else {
			return BookCore.isFixedLayout() ? BookCore.getFixedPageCount() : BookCore.getPageCount();
		}
	}

	/**
	 * 表示開始位置のY座標を返す
	 * 
	 * @return Y座標値(px)
	 */
	private int getTopInset() {
		// Status bar height when the window is not full screen. ScrollTask and selection moves
		// shift their touch y up by this amount.
		return isFullScreen() ? 0 : ScreenSizeUtil.getStatusBarHeight(this);
	}

	/**
	 * Get average of the touch points of pointers 0 and 1
	 *
	 * @param avg
	 * @param event
	 */
	/**
	 * The distance between pointers 0 and 1, as the pinch span. With fewer than two pointers it
	 * is 0, which starts no pinch.
	 */
	private float getTouchSpan(final MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0f;
		}
		final float dx = event.getX(0) - event.getX(1);
		final float dy = event.getY(0) - event.getY(1);
		// For example, pointers at (0,0) and (30,40) give 50.
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Midpoint of pointers 0 and 1, found by reflection on getX(int) and getY(int); for example,
	 * (100,200) and (300,400) give (200,300). If those methods are missing, the single-pointer
	 * getX() and getY() are used. A failed call leaves (0,0), or the previous value on the
	 * fallback path.
	 */
	private void averageTouchPoint(final PointF avg, final MotionEvent event) {
		try {
			final Method getXMethod = event.getClass().getMethod("getX", int.class);
			final Method getYMethod = event.getClass().getMethod("getY", int.class);
			try {
				avg.set((((Float) getXMethod.invoke(event, 0)).floatValue() + ((Float) getXMethod.invoke(event, 1)).floatValue()) / 2f, (((Float) getYMethod.invoke(event, 0)).floatValue() + ((Float) getYMethod.invoke(event, 1)).floatValue()) / 2f);
			} catch (final Exception ex) {
				avg.set(0f, 0f);
			}

		} catch (final NoSuchMethodException ex) {
			final Method getXMethod;
			final Method getYMethod;
			try {
				getXMethod = event.getClass().getMethod("getX");
				getYMethod = event.getClass().getMethod("getY");
			} catch (final SecurityException | NoSuchMethodException ex2) {
				avg.set(0f, 0f);
				return;
			}
			try {
				avg.set(((Float) getXMethod.invoke(event)).floatValue(), ((Float) getYMethod.invoke(event)).floatValue());
			} catch (final Exception ex2) {
				// 無視する
			}
		}
	}

	/**
	 * Returns to BookCore's saved offset. It returns false when no offset is saved (negative),
	 * which lets the link tap fall through.
	 */
	private boolean jumpToSavedPosition() {
		final long pageOffset = BookCore.getSavedOffset();

		if (pageOffset < 0) {
			return false;
		}

		final int index = BookCore.getPageFromOffset(pageOffset);

		jumpToPage(index, 0);

		pageController.notifyPageChanged();

		return true;
	}

	/**
	 * TTS用のWakeLockを解放する
	 */
	private void releaseWakeLock() {
		// Releases only while the lock is held, once for each counted acquisition.
		if (wakeLock != null && wakeLock.isHeld()) {
			while (wakeLockCount > 0) {
				wakeLock.release();
				--wakeLockCount;
				LogUtil2.debug("TTSWakeLock", "lock count: " + wakeLockCount);
			}
		}
	}

	/**
	 * Posts at most one ScrollTask at a time, after the system double-tap timeout. Until it runs
	 * or is removed, later presses do not reschedule it.
	 */
	private void schedulePendingScroll(MotionEvent event) {
		// スクロールのキックは遅延する
		if (scrollTask == null) {
			scrollTask = new ScrollTask(event);
			handler2.postDelayed(scrollTask, ViewConfiguration.getDoubleTapTimeout());
		}
	}

	/**
	 * Next-hit search jump: finds the anchor's page in the current chapter. On the same page it
	 * only resets the current view's zoom; elsewhere it records history and jumps. Returns false
	 * while loading, without a book, or when the anchor is not found.
	 */
	private boolean jumpToAnchor(String anchor) {
		if (BookCore.getBook() != null) {
			if (BookCore.loading) {
				return false;
			}
			int index = BookCore.findAnchorPage(anchor, BookCore.getCurrentChapter());
			if (index != -1) {
				if (BookCore.getCurrentPage() == index) {
					((PageView) currentView).setZoom(0.0f, 0.0f, 1.0f);
					zoomScale = 1.0f;
				} else {
					BookCore.saveHistory();
					jumpToPage(index, 0);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same as jumpToAnchor, but resolves through findLinkPage and resets pageView rather than
	 * currentView. prevSearch uses it.
	 */
	private boolean jumpToAnchorOnView(String anchor) {
		if (BookCore.getBook() != null) {
			if (BookCore.loading) {
				return false;
			}
			int index = BookCore.findLinkPage(anchor, BookCore.getCurrentChapter());
			if (index != -1) {
				if (BookCore.getCurrentPage() == index) {
					pageView.setZoom(0.0f, 0.0f, 1.0f);
					zoomScale = 1.0f;
				} else {
					BookCore.saveHistory();
					jumpToPage(index, 0);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Takes the book URI from viewerContents' file path, replacing the intent data read in
	 * onCreate, with BookCore.ready false during the parse. With a book key set, it loads
	 * resources and picks Japanese for a JP locale and English otherwise.
	 */
	private void initFromIntent() {
		getIntent();

		BookCore.ready = false;
		bookUri = Uri.parse(viewerContents.getFilePath());
		BookCore.ready = true;

		if (null != bookKey) {
			fontResources = new ResourceLoader(bookKey);
			fontResources.load();
			if (Locale.getDefault().getCountry().equals("JP")) {
				fontResources.setLanguage("ja");
			} else {
				fontResources.setLanguage("en");
			}
		}
	}

	/**
	 * Jumps to a bookmark's offset, skipped while BookCore is busy or input is ignored. An offset
	 * with no page only redraws if zoom was undone. Fixed layouts in display mode 2 halve the
	 * index, rounding up, before toViewPage (5 gives 3). The current page is then set to the
	 * unconverted index and the bookmark animation runs.
	 */
	private void doBookmarkAccessJumpToBookmark(SyncRecord bookmark) {
		if (!BookCore.isBusy() && !ignoreEvents) {
			final long pageOffset = bookmark.getOffset();
			boolean pageMoved = false;
			boolean hasZoomComplete = false;
			if (zoomed) {
				hasZoomComplete = true;
				zoomed = false;
				zoomScale = 1;
			}
			final int index = BookCore.getPageFromOffset(pageOffset);
			if (index <= -1) {
				if (hasZoomComplete) {
					clearPendingJump();
				}
				return;
			}
			LogUtil2.debug("## pageOffset" + pageOffset + "page(from Offset): " + index);
			int viewPage;
			if (BookCore.isFixedLayout()) {
				viewPage = BookCore.toViewPage(BookCore.getDisplayMode() == 2 ? (index + 1) / 2 : index);
			} else {
				viewPage = index;
			}
			if (!hasZoomComplete) {
				pageMoved = jumpToPage(viewPage, 0);
			} else {
				showPageUnzoomed(viewPage);
			}
			BookCore.setCurrentPage(index);
			if (!hasZoomComplete && pageMoved) {
				pageController.notifyPageChanged();
			}
			displayBookmark(true);
		}
	}

	/**
	 * 現在の表示状態を返す
	 * 
	 * @return ViewerStatusオブジェクト
	 */
	private ViewerStatus doContentInformationGetViewerStatus() {

		ViewerStatus status = new ViewerStatus();
		status.setContents(this.viewerContents);

		return status;
	}

	/**
	 * Places the selection handles. In select modes 1, 5 and 6, whichever of anchor and focus
	 * comes first supplies the start; modes 3 and 4 use the start and end rects. Vertical text
	 * takes the start at the rect's right-top and the end at left-bottom; horizontal text uses
	 * left-top and right-bottom. Other modes give -1 and leave the handles as they are.
	 */
	private void updateSelectionPoints() {
		int startX;
		int startY;
		int endX;
		int endY;
		if (BookCore.getSelectMode() == 1 || BookCore.getSelectMode() == 5 ||
				BookCore.getSelectMode() == 6) {
			// Focus after anchor, with an anchor present, means the anchor starts the selection.
			if (BookCore.getFocusOffset() > BookCore.getAnchorOffset()
					&& BookCore.getAnchorOffset() != -1) {
				// Start First
				if (BookCore.isVertical()) {
					startX = BookCore.getAnchorRect().right;
					startY = BookCore.getAnchorRect().top;
					endX = BookCore.getFocusRect().left;
					endY = BookCore.getFocusRect().bottom;
				} else {
					startX = BookCore.getAnchorRect().left;
					startY = BookCore.getAnchorRect().top;
					endX = BookCore.getFocusRect().right;
					endY = BookCore.getFocusRect().bottom;
				}
			} else {
				// End First
				if (BookCore.isVertical()) {
					startX = BookCore.getFocusRect().right;
					startY = BookCore.getFocusRect().top;
					endX = BookCore.getAnchorRect().left;
					endY = BookCore.getAnchorRect().bottom;
				} else {
					startX = BookCore.getFocusRect().left;
					startY = BookCore.getFocusRect().top;
					endX = BookCore.getAnchorRect().right;
					endY = BookCore.getAnchorRect().bottom;
				}
			}
		} else if (BookCore.getSelectMode() == 4 || BookCore.getSelectMode() == 3) {
			if (BookCore.getSelectMode() == 4) {
				if (BookCore.isVertical()) {
					startX = BookCore.getStartRect().right;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().left;
					endY = BookCore.getEndRect().bottom;
				} else {
					startX = BookCore.getStartRect().left;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().right;
					endY = BookCore.getEndRect().bottom;
				}
			} else {
				if (BookCore.isVertical()) {
					startX = BookCore.getStartRect().right;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().left;
					endY = BookCore.getEndRect().bottom;
				} else {
					startX = BookCore.getStartRect().left;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().right;
					endY = BookCore.getEndRect().bottom;
				}
			}
		} else {
			startX = -1;
			startY = -1;
			endX = -1;
			endY = -1;
		}
		LogUtil2.debug("startx=" + startX + " starty=" + startY);
		if (startX != -1 && startY != -1) {
			setSelectStartPoint(startX, startY);
		}
		LogUtil2.debug("endx=" + endX + " endy=" + endY);
		if (endX != -1 && endY != -1) {
			setSelectEndPoint(endX, endY);
		}

	}

	/**
	 * フォントの種類の設定を行う
	 */
	private void setFontKind() {
		// Points FontManager at three files: the font directory plus the file name the resource
		// bundle lists under BookCore.mainFontName, kigoFontName and gaijiFontName. Without a font
		// directory nothing changes.
		LogUtil2.debug("## setFondKind!\u3000mainFontName:" + BookCore.mainFontName
				+ " kigoFontName:" + BookCore.kigoFontName + " gaijiFontName:" + BookCore.gaijiFontName);

		// getFontDir logs a storage failure itself and returns null.
		File file = CommonEnvironment.getInstance().getFontDir();
		if (file == null) {
			return;
		}

		final String basedir = file.toString() + java.io.File.separator;

		FontManager.setFonts(
				basedir + resourceBundle.getString(BookCore.mainFontName).trim(),
				basedir + resourceBundle.getString(BookCore.kigoFontName).trim(),
				basedir + resourceBundle.getString(BookCore.gaijiFontName).trim());

	}

	/**
	 * ブックマーク表示アニメーション用のページ情報取得
	 * 
	 * @param isInsert
	 * @param isStart
	 * @return
	 */
	private int[] getBookmarkExistPage(boolean isInsert, boolean isStart) {
		// Runs the bookmark search into two fresh flags and turns them into the animation array.
		boolean isBookmarkExistStart = false;
		boolean isBookmarkExistEnd = false;

		boolean[] bookmarkExist_start = { isBookmarkExistStart };
		boolean[] bookmarkExist_end = { isBookmarkExistEnd };

		getBookmarkExistPage(isInsert, isStart, bookmarkExist_start,
				bookmarkExist_end);

		return createBookmarkPageInfo(bookmarkExist_start[0],
				bookmarkExist_end[0]);
	}

	/**
	 * Current local time formatted as yyyy-MM-dd HH:mm:ss; createViewState stores it as the
	 * record's time.
	 */
	private String getTimeData() {
		String strReturn = null;
		long iTime = System.currentTimeMillis();
		Date date = new Date(iTime);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strReturn = df.format(date);
		return strReturn;
	}

	/**
	 * Animation flags for the first display after a load. Only the first call computes them; later
	 * calls flush a pending redraw and return null. Image mode uses the regular search. Otherwise
	 * one flag is preset from isInsert and touchTop, and for inserts the search may set more.
	 */
	private int[] isDisplayBookmarkAnimationViewerStart(boolean isInsert,
			boolean touchTop) {
		boolean isBookmarkExistStart = false;
		boolean isBookmarkExistEnd = false;

		boolean[] bookmarkExist_start = { isBookmarkExistStart };
		boolean[] bookmarkExist_end = { isBookmarkExistEnd };

		if (autoSaveEnabled) {

			autoSaveEnabled = false;

			if (BookCore.isImageMode()) {
				return getBookmarkExistPage(isInsert, touchTop);
			}

			if (isInsert) {
				if (touchTop) {
					bookmarkExist_end[0] = true;
				} else {
					bookmarkExist_start[0] = true;
				}
				getBookmarkExistPage(isInsert, touchTop,
						bookmarkExist_start, bookmarkExist_end);
			} else {
				if (touchTop) {
					bookmarkExist_start[0] = true;
				} else {
					bookmarkExist_end[0] = true;
				}
			}
		} else {
			flushPendingRedraw();
		}
		return createBookmarkPageInfo(bookmarkExist_start[0],
				bookmarkExist_end[0]);
	}

    private int[] positions;
    boolean errorAcknowledged;
    /**
     * Copy of a marker being replaced through the overlap dialog; onPause saves it if the dialog
     * is still open.
     */
    private PurchaseItem editingMarker;
    /**
     * Notice dialog currently shown; stops showNoticeDialog from opening a second copy.
     */
    private ErrorDialog activeTask;

    private boolean suspended;

    /**
     * Adds a marker and maps BookCore's result to a status: 0 added, 1 gives -1 and 2 gives -2
     * with an error dialog, 3 gives -3 with an overlap dialog. Kinds 3 and 4 add without a memo;
     * other kinds pass the memo, or "" for null. A sourceMarker means an existing marker is being
     * replaced, which changes what the overlap dialog's button and cancel do.
     */
    private int handleMarkerResult(PurchaseItem bookmark, String memo, int markerKind, ArrayList<PurchaseItem> markers,
            PurchaseItem sourceMarker)
    {
        int result;
        if (markerKind != 3 && markerKind != 4)
        {
            if (memo == null)
            {
                result = BookCore.addMarker(viewerContents, bookmark, "", markers, markerKind);
            }
            else
            {
                result = BookCore.addMarker(viewerContents, bookmark, memo, markers, markerKind);
            }
        }
        else
        {
            result = BookCore.addMarkerWithoutMemo(viewerContents, bookmark, markers, markerKind);
        }

        int status = 0;
        if (result != 0)
        {
            if (result == 1)
            {
                Dialog dialog = markerDialog = MemoDialogs.createMarkerErrorDialog(this, R.string.WD1013,
                        getResources().getString(R.string.WD2012), bookmark, markerRefreshListener, markers, false);
                // Cancelling the error dialog clears the selection only when no marker is being
                // replaced.
                if (sourceMarker == null)
                {
                    dialog.setOnCancelListener(cancelListener);
                }
                status = -1;
            }
            else if (result == 2)
            {
                status = -2;
                Dialog dialog = markerDialog = MemoDialogs.createMarkerErrorDialog(this, R.string.WD2013,
                        getResources().getString(R.string.WD2014), bookmark, markerRefreshListener, markers, false);
                if (sourceMarker == null)
                {
                    dialog.setOnCancelListener(cancelListener);
                }
            }
            else if (result == 3)
            {
                status = -3;
                MemoDialogs.OnDeleteListener deleteListener = new MemoDialogs.OnDeleteListener()
                {
                    @Override
                    public void onOldMarkerDelete(PurchaseItem oldMarker, ArrayList<PurchaseItem> oldMarkers)
                    {
                        // The overlap dialog's delete choice removes the old marker and redraws.
                        // For kind 2 it opens the memo editor on the old marker instead.
                        if (markerKind != 2)
                        {
                            BookCore.deleteMarker(viewerContents, oldMarker, oldMarkers);
                            editingMarker = null;
                            BookCore.reloadMarkers(viewerContents);
                            refreshViewerState();
                            ((PageView) currentView).refresh();
                            ((PageView) currentView).postInvalidate();
                        }
                        else
                        {
                            PhoenixViewer.this.showMemoDialog(oldMarker, oldMarkers, "", false);
                        }
                    }
                };

                if (sourceMarker != null)
                {
                    // Keep a copy of the marker being replaced, with its current text
                    (editingMarker = new PurchaseItem(sourceMarker)).setMarkString(BookCore.getDocument()
                            .getText(sourceMarker.getStartOffset(), sourceMarker.getEndOffset()));
                    // In replacement mode the dialog's button deletes the marker being replaced,
                    // clears the selection and the kept copy, and redraws; cancel below does the
                    // same.
                    markerDialog = MemoDialogs.createOverlapDialog(this, deleteListener, bookmark, markers,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (sourceMarker != null)
                                    {
                                        BookCore.deleteMarker(viewerContents, sourceMarker, null);
                                    }
                                    editingMarker = null;
                                    BookCore.reloadMarkers(viewerContents);
                                    BookCore.clearSelection();
                                    BookCore.setSelectedMarker(null);
                                    refreshViewerState();
                                    ((PageView) currentView).refresh();
                                    ((PageView) currentView).postInvalidate();
                                    dialog.dismiss();
                                }
                            });
                }
                else
                {
                    markerDialog = MemoDialogs.createOverlapDialog(this, deleteListener, bookmark, markers, null);
                }

                if (sourceMarker == null)
                {
                    markerDialog.setOnCancelListener(cancelListener);
                }
                else
                {
                    markerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (sourceMarker != null)
                            {
                                BookCore.deleteMarker(viewerContents, sourceMarker, null);
                            }
                            editingMarker = null;
                            BookCore.reloadMarkers(viewerContents);
                            BookCore.clearSelection();
                            BookCore.setSelectedMarker(null);
                            refreshViewerState();
                            ((PageView) currentView).refresh();
                            ((PageView) currentView).postInvalidate();
                            dialog.dismiss();
                        }
                    });
                }
            }
            markerDialog.show();
        }
        return status;
    }

    /**
     * Sets which way the zoom view tracks the selection. In mode 1 it is BACKWARD when the
     * selection end lies after the start and FORWARD otherwise; mode 4 uses FORWARD and mode 3
     * BACKWARD.
     */
    private void updateZoomDirection()
    {
        if (BookCore.getSelectMode() == 1)
        {
            if (BookCore.getSelectionEnd() > BookCore.getSelectionStart())
            {
                getZoomViewInstance().setDirection(TextOverlayView.Direction.BACKWARD);
            }
            else
            {
                getZoomViewInstance().setDirection(TextOverlayView.Direction.FORWARD);
            }
        }
        else if (BookCore.getSelectMode() == 4)
        {
            getZoomViewInstance().setDirection(TextOverlayView.Direction.FORWARD);
        }
        else if (BookCore.getSelectMode() == 3)
        {
            getZoomViewInstance().setDirection(TextOverlayView.Direction.BACKWARD);
        }
    }

    /**
     * Shows the reading percentage as a toast, such as the label followed by 42%, replacing any
     * earlier toast. Toast failures are ignored, and the progress maximum is updated either way.
     */
    private void notifyPageRate()
    {
        String label = getResources().getString(R.string.WD0836);
        float percentage = getProgressPercent();

        try
        {
            if (toast != null)
            {
                toast.cancel();
                toast = null;
            }

            toast = CustomToast.makeText(this, label + (int) percentage + "%", 1);
            toast.show();
        }
        catch (Exception ex)
        {
        }

        updateReadProgressMax();
    }

    /**
     * Error dialog whose OK closes the viewer. The shelf activity's pending action is cleared.
     */
    private void showErrorDialog(String reason)
    {
        new ErrorDialog(
                this,
                R.string.viewer_error_title,
                reason,
                R.string.WD0235,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finishViewer(true);
                    }
                });

        Activity activity = CommonEnvironmentViewer.getCurrentActivity();
        if (activity instanceof BSFragmentActivity)
        {
            ((BSFragmentActivity) activity).setPendingAction(null);
        }
    }

    /**
     * Shows one notice at a time while the activity is not finishing. Its OK closes whichever
     * viewer is current and allows another notice.
     */
    private void showNoticeDialog()
    {
        if (!isFinishing() && activeTask == null)
        {
            activeTask = new ErrorDialog(
                    this, R.string.WD2027, R.string.WD2073, R.string.WD0235,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (CommonEnvironmentViewer.getCurrentActivity() instanceof PhoenixViewer)
                            {
                                ((PhoenixViewer) CommonEnvironmentViewer.getCurrentActivity()).finishViewer(true);
                            }
                            activeTask = null;
                        }
                    });
        }
        Activity activity = CommonEnvironmentViewer.getCurrentActivity();
        if (activity instanceof BSFragmentActivity)
        {
            ((BSFragmentActivity) activity).setPendingAction(null);
        }
    }

    /**
     * Font download failure. Its OK ends LoadTask's wait, and because the dialog is non-cancelable
     * only that button closes it.
     */
    private void showFontDownloadError()
    {
        DialogFactory.createAlertDialogBuilder(this).setTitle(R.string.vj_font_download_error_dialog_title)
                .setMessage(R.string.vj_font_download_error_dialog_message)
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                answerReceived = true;
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Missing font, shown for code 6, with the same handshake as showFontDownloadError.
     */
    private void showFontMissingError()
    {
        DialogFactory.createAlertDialogBuilder(this).setTitle(R.string.vj_font_missing_error_dialog_title)
                .setMessage(R.string.vj_font_missing_error_dialog_message)
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                answerReceived = true;
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Because the held-press task is removed on release, ScrollTask fires only when a press lasts
     * past the double-tap timeout.
     */
    private void handleTouchAction(MotionEvent event)
    {
        if ((event.getAction() & 255) == MotionEvent.ACTION_POINTER_DOWN
                || (event.getAction() & 255) == MotionEvent.ACTION_UP
                || (event.getAction() & 255) == MotionEvent.ACTION_CANCEL
                || (event.getAction() & 255) == MotionEvent.ACTION_MOVE
                || (event.getAction() & 255) == MotionEvent.ACTION_DOWN)
        {
            boolean released = (event.getAction() & 255) == MotionEvent.ACTION_UP
                    || (event.getAction() & 255) == MotionEvent.ACTION_CANCEL;
            LogUtil2.debug("" + released);
            // On release or cancel the pending delayed tap is dropped. scrollTask is cleared
            // only when handler2 exists.
            if (released)
            {
                if (handler2 != null)
                {
                    handler2.removeCallbacks(scrollTask);
                    scrollTask = null;
                }
            }
        }
    }

    /**
     * Creates a new memo editor each time and keeps it in memoDialog so pause and configuration
     * changes can dismiss it. Save and close go to memoSaveListener and bookmarkListener.
     */
    private void showMemoDialog(PurchaseItem bookmark, ArrayList<PurchaseItem> markers, String text, boolean editMode)
    {
        this.memoDialog = MemoDialogs.createMemoDialog(this, R.layout.marker_memo_dialog, bookmark, text,
                this.memoSaveListener, this.bookmarkListener, markers, editMode);
        this.memoDialog.show();
    }

    /**
     * Central redraw. When zoomed, outside layout mode 1, the PageView is brought to front in
     * display state 4. Otherwise the controller's view goes to front in state 3, BookCore prepares
     * a redraw, zoom is reset outside layout mode 1, and the page view draws redrawIndex, or the
     * stored pageIndex when given -1.
     */
    private void updatePageView(int redrawIndex)
    {
        if (currentView != null && pageController != null && BookCore.getLayoutMode() != 1
                && (zoomed || zoomScale > 1.0))
        {
            LogUtil2.debug("currentView visible");
            if (progressHolder.getVisibility() == View.VISIBLE)
            {
                viewFlipper.bringChildToFront(pageController.getView());
                pageController.getView().setVisibility(View.VISIBLE);
            }

            viewFlipper.bringChildToFront(currentView);
            currentView.setVisibility(View.VISIBLE);

            pageController.setDisplayState(4);
            if (progressHolder.getVisibility() != View.GONE)
            {
                progressHolder.setVisibility(View.GONE);
            }
        }
        else if (pageController != null && pageController.getView() != null)
        {
            if (progressHolder.getVisibility() != View.GONE) progressHolder.setVisibility(View.GONE);

            viewFlipper.bringChildToFront(pageController.getView());
            if (pageController.getView().getVisibility() != View.VISIBLE)
            {
                pageController.getView().setVisibility(View.VISIBLE);
            }

            pageController.setDisplayState(3);
            if (BookCore.getLayoutMode() != 1)
            {
                BookCore.prepareRedraw();
            }

            int pageToRender;
            if (redrawIndex == -1)
            {
                // While BookCore is busy or input is ignored, -1 is drawn instead of the stored
                // page.
                if (BookCore.isBusy() || ignoreEvents)
                {
                    pageToRender = -1;
                }
                else
                {
                    // Values beyond int range are converted to a page index first
                    if (pageIndex > 2147483647L)
                    {
                        int l = BookCore.toPageIndex(pageIndex);
                        pageIndex = (l < 0 ? 0 : l);
                    }
                    pageToRender = (int) pageIndex;
                    // With a page map, layout mode 2 halves BookCore's page, rounding up (7 gives
                    // 4), before mapping it to a display page.
                    if (BookCore.isPageMapped())
                    {
                        int totalPages = (BookCore.getLayoutMode() == 2
                                ? BookCore.getCurrentPage() / 2
                                        + BookCore.getCurrentPage() % 2
                                : BookCore.getCurrentPage());
                        pageToRender = BookCore.toDisplayPage(totalPages);
                    }
                }
            }
            else
            {
                pageToRender = redrawIndex;
            }

            if (currentView == null) currentView = viewFlipper.getCurrentView();

            if (BookCore.getLayoutMode() != 1)
            {
                ((PageView) currentView).resetZoom();
            }

            ((PageView) currentView).setRedraw(pageToRender);
            ((PageView) currentView).invalidate();
            LogUtil2.debug("effectView visible");
        }
    }

    /**
     * Shown when the book's external storage is not mounted; its OK closes the viewer.
     */
    private void showSdRemovedError()
    {
        DialogFactory.createAlertDialogBuilder(this).setTitle(R.string.vj_error_sd_removed_title)
                .setMessage(R.string.vj_error_sd_removed_message)
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finishViewer(true);
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Distance between pointers 0 and 1, found by reflection; a failed call on that path returns
     * 0.
     */
    private float getPinchDistance(MotionEvent event)
    {
        float distance = 0.0F;
        Method getXMethod = null;
        Method getYMethod;

        // Distance between the first two pointers, looked up by reflection
        try
        {
            getXMethod = event.getClass().getMethod("getX", int.class);
            getYMethod = event.getClass().getMethod("getY", int.class);
            try
            {
                float dx = (Float) getXMethod.invoke(event, new Integer(0)) - (Float) getXMethod.invoke(event, new Integer(1));
                float dy = (Float) getYMethod.invoke(event, new Integer(0)) - (Float) getYMethod.invoke(event, new Integer(1));
                return (float) Math.sqrt(dx * dx + dy * dy);
            }
            catch (Exception ex)
            {
                return distance;
            }
        }
        catch (NoSuchMethodException ex)
        {
        }

        // Fallback when per-pointer accessors are missing
        try
        {
            getXMethod = event.getClass().getMethod("getX");
            getYMethod = event.getClass().getMethod("getY");
        }
        catch (SecurityException | NoSuchMethodException ex)
        {
            getYMethod = null;
        }
        try
        {
            distance = Math.abs(((Float) getYMethod.invoke(event)).floatValue()
                    - ((Float) getXMethod.invoke(event)).floatValue());
        }
        catch (Exception ex)
        {
        }
        return distance;
    }

    /**
     * Any pending delayed tap is cancelled first. A search runs only when no page animation
     * is running, select mode is 0, the menu is hidden and the page is unzoomed at scale 1.
     */
    private void selectNearPoint(int x, int y)
    {
        Handler handler = this.handler2;
        if (handler != null)
        {
            handler.removeCallbacks(scrollTask);
            scrollTask = null;
        }
        if (!pageController.isAnimating() && BookCore.getSelectMode() == 0
                && !isVisibleViewerMenu() && !zoomed && zoomScale == 1.0F)
        {
            int level = TouchArea.getMinLevel();
            int hitX = x;
            int hitY = y;
            int textHit = 0;
            int linkIndex = -1;
            // Search outward, level by level, for text or a link near the touched point
            for (; level <= TouchArea.getMaxLevel(); level++)
            {
                // TouchArea supplies, for each level, offsets around the point scaled by the touch
                // scale. The first offset that hits text or a link ends the search, and text is
                // tested before links at each offset.
                int[][] offsets = TouchArea.getOffsets(BookCore.getTouchScale(), level);
                for (int k = 0; k < offsets.length; k++)
                {
                    hitX = offsets[k][0] + x;
                    hitY = offsets[k][1] + y;
                    textHit = BookCore.hitTestText(hitX, hitY);
                    if (textHit != 0)
                    {
                        break;
                    }
                    linkIndex = BookCore.hitTestLink(hitX, hitY);
                    if (linkIndex != -1)
                    {
                        break;
                    }
                }
                if (textHit != 0 || linkIndex != -1)
                {
                    break;
                }
            }
            if (textHit != 0)
            {
                // Text hit: select the text at that point and enter touch mode 2.
                BookCore.selectTextAt(hitX, hitY);
                BookCore.setTouchMode(2);
                ((PageView) currentView).refresh();
                ((PageView) currentView).postInvalidate();
            }
            else if (linkIndex != -1)
            {
                // Link hit: mark the link and replay a tap on it, then move the zoom view to it.
                BookCore.selectLinkAt(hitX, hitY, linkIndex);
                ((PageView) currentView).refresh();
                ((PageView) currentView).postInvalidate();
                onLinkSelected(hitX, hitY);
                getZoomViewInstance().switchOrientationAt(hitX, hitY);
            }
        }
        LogUtil2.debug("" + BookCore.getSelectMode());
    }

    /**
     * The current position as a bookmark row (SyncRecord: page_no in kind, offset in timestamp),
     * the form the common menu's page-back pair and bookmark jumps take.
     */
    private SyncRecord createViewState()
    {
        // In layout mode 2 with a page map, BookCore's own page is stored; otherwise the current
        // position is.
        SyncRecord record = new SyncRecord();
        int page = BookCore.getLayoutMode() == 2 && BookCore.isPageMapped()
                ? BookCore.getCurrentPage() : getCurrentPageIndex();
        record.setContentsId(viewerContents.getBookId());
        record.setTime(getTimeData());
        record.setKind(page);
        record.setOffset(BookCore.getPageOffset(page));
        record.setRate((int) getProgressPercent());
        record.setCount(BookCore.getTotalPages());
        return record;
    }

    /**
     * A link found near the touch is followed as a tap on it.
     */
    private void onLinkSelected(int x, int y)
    {
        ((PageView) currentView).performTap(x, y, true);
    }

    /**
     * Markers changed: the highlight cache is cleared so the page redraws without stale
     * highlights.
     */
    private void refreshViewerState()
    {
        BookCore.clearHighlightCache(viewerContents);
        ((PageView) currentView).clearCache();
    }

    /**
     * A page move still waiting on the delay handler (message 2) runs now.
     */
    private void finishPendingFlip()
    {
        if (delayHandler != null && delayHandler.hasMessages(2))
        {
            delayHandler.removeMessages(2);
            // Message 2 is DelayHandler's recentre, so this snaps a panned page back to (0,0) at
            // once.
            delayHandler.handleMessage(Message.obtain(delayHandler, 2));
        }
    }

    /**
     * Drops the delayed tap that has not run yet, before the viewer reloads or resumes.
     */
    private void onViewerIdle()
    {
        if (handler2 != null && scrollTask != null)
        {
            handler2.removeCallbacks(scrollTask);
        }
        scrollTask = null;
    }

    /**
     * The load finished without a book to show: the error closes the viewer.
     */
    private void showLoadErrorDialog()
    {
        showErrorDialog(getString(R.string.phoenix_load_error));
    }

    /**
     * Shows or hides the progress text if the layout contains it.
     */
    private void showProgress(boolean show)
    {
        View progressText = findViewById(R.id.progress_text);
        if (progressText != null)
        {
            progressText.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends a synthetic down, move and up to the controller at a single x just beyond a screen
     * edge, with y 10. Direction 5 uses x -1, and 6 uses the screen width + 10 (1090 on a 1080 px
     * screen). finishTouch after the up completes the gesture, and each event is recycled after
     * dispatch.
     */
    private void simulateSwipe(int direction)
    {
        float startX, endX;

        if (direction == 5)
        {
            startX = endX = -1;
        }
        else
        {
            startX = endX = BookCore.getScreenWidth() + 10;
        }

        MotionEvent downEvent = MotionEvent.obtain(1L, 0L, 0, startX, 10.0F, 0);
        pageController.dispatchTouch(downEvent);
        downEvent.recycle();

        MotionEvent moveEvent = MotionEvent.obtain(1L, 1L, MotionEvent.ACTION_MOVE, endX, 10.0F, 0);
        pageController.dispatchTouch(moveEvent);
        moveEvent.recycle();

        MotionEvent endEvent = MotionEvent.obtain(2L, 2L, MotionEvent.ACTION_UP, endX, 10.0F, 0);
        pageController.dispatchTouch(endEvent);
        pageController.finishTouch(endEvent);
        endEvent.recycle();
    }

    /**
     * Set after a zoom change so touches and keys from before it are dropped: an event is ignored
     * while m_lTapEventTime is 0 or later than the event's time. A time of 0 therefore blocks
     * input until a later zoom stores a real time.
     */
    private boolean m_bIgnoreEvent = false;
    private long m_lTapEventTime = 0L;

    /**
     * isPaused is set while a drag or pinch is moving the page, and onResume then restores the
     * zoom from defaultZoom, baseZoom and lastScale. lastScale 0 marks a drag, whose offsets are
     * held in defaultZoom and baseZoom; otherwise those hold the pinch centre.
     */
    static boolean isTouching = false;
    private static boolean isPaused = false;
    private static float baseZoom = 0.0F;
    private static float lastScale = 1.0F;

    /**
     * Marker menu actions: 3 searches the selected text if search is enabled, 1 opens a confirm
     * dialog whose texts depend on whether the marker has marked characters, 2 opens the memo
     * editor on the selected marker, 4 opens web search. The handles are hidden first.
     */
    public void runDictAction(int type) {
        setSelectStartPoint(-1, -1);
        setSelectEndPoint(-1, -1);

        PurchaseItem currentBookmark = BookCore.getSelectedMarker();
        switch (type) {
        case 3:
            if (getSearchEnable()) {
                getBaseController().searchText(BookCore.getSelectedText());
            }
            resetZoomState();
            break;
        case 1:
            this.aboutDialog = MemoDialogs.createConfirmDialog(this, "".equals(currentBookmark.getMarkChars()) ? R.string.WD0819 : R.string.WD1018, "".equals(currentBookmark.getMarkChars()) ? R.string.WD2004 : R.string.WD2005, this.clickListener, this.confirmCancelListener, this.cancelListener);

            this.aboutDialog.show();
            break;
        case 2:
            this.hasSelection = !"".equals(currentBookmark.getMarkChars());
            showMemoDialog(currentBookmark, null, currentBookmark.getMarkChars(), false);
            ((PageView) this.currentView).resetSelection();
            ((PageView) this.currentView).postInvalidate();
            break;
        case 4:
            this.popupMenu = new WebSearchDialog(this, BookCore.getSelectedText(), false, this.dictListener);
            this.popupMenu.show();
            resetZoomState();
            break;
        }
    }

    /**
     * Selection menu actions: 3 adds a memo marker (kind 2) and opens the editor, 1 searches, 2
     * adds a marker (kind 1) and renews markers, 4 opens web search. Choices 3 and 2 are logged to
     * analytics. Every action except 3 clears the selection at the end.
     */
    public void runSelectAction(int type) {
        setSelectStartPoint(-1, -1);

        setSelectEndPoint(-1, -1);

        ArrayList<PurchaseItem> matches = new ArrayList<PurchaseItem>();
        PurchaseItem bm = new PurchaseItem();
        Bundle bundle = new Bundle();
        switch (type) {
        case 3:
            bundle.putString("select_type", "memo");
            AnalyticsTracker.getInstance().logEvent("select_sentence", bundle);

            this.hasSelection = false;
            // The editor opens only when the marker was added (status 0); otherwise the error
            // dialog stays and the selection is cleared.
            if (findMarkerIndex(bm, null, 2, matches) == 0) {
                showMemoDialog(bm, matches, bm.getMarkChars(), false);
                ((PageView) this.currentView).resetSelection();

                ((PageView) this.currentView).postInvalidate();
            } else {
                resetZoomState();
            }
            return;
        case 1:
            if (getSearchEnable())
                getBaseController().searchText(BookCore.getSelectedText());
            break;
        case 2:
            bundle.putString("select_type", "marker");
            AnalyticsTracker.getInstance().logEvent("select_sentence", bundle);

            if (findMarkerIndex(bm, null, 1, matches) == 0) {
                BookCore.addMarker(this.viewerContents, bm, matches);

                getBaseController().renewMarker();
            }
            this.editingMarker = null;
            BookCore.updateMarkers(this.viewerContents);
            break;

        case 4:
            this.popupMenu = new WebSearchDialog(this, BookCore.getSelectedText(), true, this.dictListener);
            this.popupMenu.show();
            break;
        }

        resetZoomState();
    }

    /**
     * Hides both menus, clears the selection (refresh is passed to BookCore), hides the handles
     * and redraws the current page. resetZoomState calls it with false, and it does not change
     * zoom.
     */
    public void hideOverlays(boolean refresh) {
        if (this.commonMenuView != null && this.commonMenuView.isShown())
            this.commonMenuView.setVisibility(View.INVISIBLE);
        if (this.commonMenuSubView != null && this.commonMenuSubView.isShown()) {
            this.commonMenuSubView.setVisibility(View.INVISIBLE);
        }
        BookCore.clearSelection(refresh);

        setSelectStartPoint(-1, -1);
        setSelectEndPoint(-1, -1);

        jumpToPage(getCurrentPageIndex(), 0);
    }

    /**
     * Reading percentage. Reflowable: the distance from the start page over the pages after it, so
     * total 250, start 50 and current 150 give 50. Fixed: index * 100 / total, so 9 of 40 gives
     * 22.5. Then 0.5 is added for callers that truncate (22.5 becomes 23.0), taken back off when
     * the sum reaches 100, and the last page forces 100. Returns 0 without a book or position.
     */
    public float getProgressPercent() {
        float totalPages = getTotalPages();
        float currentPageIndex;

        if ((BookCore.getSpreadMode() == 2) && (BookCore.isFixedLayout())) {
            currentPageIndex = BookCore.getSpreadPageIndex();
        } else {
            currentPageIndex = getCurrentPageIndex();
        }

        if ((totalPages == -1.0F) || (currentPageIndex == -1.0F)) {
            return 0.0F;
        }

        if (!BookCore.isFixedLayout()) {
            float prePageCount = BookCore.getStartPage();
            currentPageIndex = Math.abs((currentPageIndex - prePageCount) / (totalPages - prePageCount) * 100.0F);
        }
        else

        {
            currentPageIndex = (currentPageIndex + 1.0F - 1.0F) * 100.0F / totalPages;
        }

        if (currentPageIndex <= 0.0F) {
            currentPageIndex = 0.0F;
        }

        currentPageIndex = (float) (currentPageIndex + 0.5D);
        if (currentPageIndex >= 100.0F) {
            currentPageIndex = (float) (currentPageIndex - 0.5D);
        }

        if (BookCore.isLastPage()) {
            currentPageIndex = 100.0F;
        }

        return currentPageIndex;
    }

    /**
     * Drag and pinch zoom. The first switch tracks one-finger drags and finishes gestures on
     * release. The second starts pinches on a second finger and applies a drag or pinch step on
     * each move. It always returns true, and onTouchEvent uses that as its own result.
     */
    public boolean handleTouch(MotionEvent event) {
        if (this.m_bIgnoreEvent) {
            // Once an event is at or after the stored zoom time, the flag clears and handling
            // resumes.
            if ((this.m_lTapEventTime == 0L) || (this.m_lTapEventTime > event.getEventTime())) {
                return true;
            }

            this.m_bIgnoreEvent = false;
        }

        if (this.zoomEnabled) {
            switch (event.getAction() & 0xFF) {
            // case 0 is ACTION_DOWN: reset the swipe flag and start tracking at the touch point.
            case 0:
                BookCore.horizontalSwipe = false;

                this.endPoint.set(event.getX(), event.getY());
                this.startPoint.set(event.getX(), event.getY());
                break;
            // ACTION_MOVE: a drag starts once either axis moves more than 10 px from the last
            // point.
            case 2:
                if ((this.currentIndex == 0) && (this.endPoint.x != -1.0F)) {
                    float moveX = Math.abs(event.getX() - this.endPoint.x);
                    float moveY = Math.abs(event.getY() - this.endPoint.y);
                    this.scrollOffset = (moveX >= moveY) ? moveX : moveY;
                    // Start dragging once the finger has moved far enough
                    if (this.scrollOffset > 10.0F) {
                        this.currentIndex = 1;
                    }
                }
                break;
            // ACTION_UP: a drag of a zoomed page ends with endDrag, skipped in auto scroll mode 1
            // unless zoomed. Control then falls into the pointer-up case to finish a pinch.
            case 1:
                isPaused = false;
                float upX = event.getX();
                float upY = event.getY();

                if ((this.currentIndex == 1) && (isContentsZooming())) {
                    float offsetX = upX - this.endPoint.x;
                    float offsetY = upY - this.endPoint.y;

                    if (!BookCore.autoScroll || (BookCore.scrollMode != 1) || this.zoomed) {
                        this.pageView.endDrag(offsetX, offsetY, false);
                    }
                    this.m_bIgnoreEvent = true;
                    this.m_lTapEventTime = SystemClock.uptimeMillis();
                }

                float diffX = this.startPoint.x - upX;
                float diffY = this.startPoint.y - upY;
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    BookCore.horizontalSwipe = true;
                }
                this.currentIndex = 0;
                // fall through
            case 6:
                // Pinch end: scales up to 1.1 snap back to 1, zoomed follows the final scale, and
                // the zoom is applied around the pinch centre.
                if (this.currentIndex == 2) {
                    if (this.zoomScale <= 1.1F) {
                        this.zoomScale = 1.0F;
                    }
                    this.m_bIgnoreEvent = true;
                    this.m_lTapEventTime = SystemClock.uptimeMillis();
                    float localScale = this.zoomScale;
                    this.zoomed = !(localScale <= 1.0F);
                    this.currentIndex = 0;
                    this.pageView.applyZoom(tempPoint.x, tempPoint.y, localScale);

                    clearPendingJump();

                    ((PageView) this.currentView).setRedraw(-1);
                    return true;
                }

                this.currentIndex = 0;
                this.endPoint.set(-1.0F, -1.0F);
                break;
            default:
                break;
            }
            int type = event.getAction() & 0xFF;
            switch (type) {
            // ACTION_POINTER_DOWN: a pinch starts when the two fingers are more than 10 px apart.
            case 5:
                this.scrollOffset = getTouchSpan(event);
                if (this.scrollOffset > 10.0F) {
                    averageTouchPoint(tempPoint, event);
                    this.currentIndex = 2;
                }
                break;
            case 2:
                if ((this.currentIndex == 1) && (isContentsZooming())) {
                    float offsetX = event.getX() - this.endPoint.x;
                    float offsetY = event.getY() - this.endPoint.y;
                    ((PageView) this.currentView).drag(offsetX, offsetY);

                    isPaused = true;
                    defaultZoom = offsetX;
                    baseZoom = offsetY;
                    lastScale = 0.0F;
                    
                    this.endPoint.x = event.getX();
                    this.endPoint.y = event.getY();
                }
                else if (this.currentIndex == 2) {
                    // Pinch step: the size grows by the span change times the current scale. For
                    // example, size 1000 of original 1000 at scale 1 with the span going from 200
                    // to 250 gives 1.05, nudged 1% to 1.0605, then clamped to 1..maxZoom.
                    float captionHeight = this.pageView.getCurSize();
                    float origHeight = this.pageView.getCurSizeOrg();

                    float newSize = captionHeight + (getTouchSpan(event) - this.scrollOffset)
                            * this.zoomScale;
                    float scale = newSize / origHeight;
                    if (scale - this.zoomScale > 0.0F)
                        scale *= 1.01F;
                    else {
                        scale *= 0.99F;
                    }

                    scale = (scale > BookCore.maxZoom) ? BookCore.maxZoom : scale;
                    scale = (scale < 1.0F) ? 1.0F : scale;
                    // Snap to the original size when close to it
                    if ((0.99F < scale) && (scale < 1.01F)) {
                        scale = 1.0F;
                    }

                    this.zoomScale = scale;

                    isPaused = true;
                    defaultZoom = tempPoint.x;
                    baseZoom = tempPoint.y;
                    lastScale = this.zoomScale;

                    this.pageView.previewZoom(tempPoint.x, tempPoint.y, this.zoomScale);

                    // Span and centre are read again at each step, so the next step measures its
                    // change from here.
                    this.scrollOffset = getTouchSpan(event);
                    if (this.scrollOffset > 10.0F) {
                        averageTouchPoint(tempPoint, event);
                        this.currentIndex = 2;
                    }

                    clearPendingJump();

                    ((PageView) this.currentView).setRedraw(-1);
                }
                break;
            default:
                break;
            }
        }
        return true;
    }

    /**
     * Sets up the zoom view on the side away from the finger. In landscape it opens to the right
     * for touches in the left half and to the left otherwise; in portrait it opens to the top for
     * the lower half and to the bottom otherwise. The view is also handed to BookCore.
     */
    void showZoomView(int viewX, int viewY) {
        TextOverlayView.Orientation direction = TextOverlayView.Orientation.BOTTOM;

        if (BookCore.isLandscape()) {
            direction = (viewX <= BookCore.getScreenWidth() / 2) ? TextOverlayView.Orientation.RIGHT
                    : TextOverlayView.Orientation.LEFT;
        }
        else {
            direction = (viewY > BookCore.getScreenHeight() / 2) ? TextOverlayView.Orientation.TOP
                    : TextOverlayView.Orientation.BOTTOM;
        }

        getZoomViewInstance().initialize(direction, BookCore.getScreenWidth(),
                BookCore.getScreenHeight(), BookCore.isLandscape(),
                TextOverlayView.quantizeColor(android.graphics.Color.WHITE), false);

        this.menuController = getZoomViewInstance();

        BookCore.setZoomView(this.menuController);
        updateZoomDirection();

        getZoomViewInstance().setVisibility(View.VISIBLE);
    }

    private boolean isPendingReset;

    /**
     * Full reload. It stops drawing, saves the last page, blocks input until the next zoom
     * timestamp and cancels the alert. It stops a running BookCore operation by polling every 100
     * ms on this thread, removes the progress dialog and reloads, resuming only when the book is
     * not loaded.
     */
    public void restartViewer() {
        this.displayDialog = false;
        if (this.currentView != null) {
            if (this.zoomed) {
                ((PageView) this.currentView).postInvalidate();
            }

            ((PageView) this.currentView).setNotDraw(true);
        }
        if (this.bookPath != null) {
            String[] strpath = this.bookPath.split("/");
            // The last-page key joins the last two path segments with "_"; for example,
            // .../123/book.dat gives 123_book.dat.last_access_page.
            BookCore.writeLastAccessPage(strpath[(strpath.length - 2)] + "_" + strpath[(strpath.length - 1)] + ".last_access_page");
        }

        closeOptionsMenu();

        this.m_bIgnoreEvent = true;
        this.m_lTapEventTime = 0L;
        onEmptyEvent();

        if (this.dialogShown) {
            if (this.alertDialog != null) {
                this.alertDialog.cancel();
            }
        }

        if (BookCore.isOperationRunning()) {
            LogUtil2.debug(LOG_TAG, "running operation thread. stop thread.");
            BookCore.stopOperation();
            while (BookCore.isOperationRunning())
                try {
                    Thread.sleep(100L);
                }
                catch (Exception e) {

                    LogUtil2.debug(LOG_TAG, "Thread sleep failed. " + e.getMessage());
                }
        }
        if (this.dialogPending) {
            try {
                removeDialog(this.dialogId);
            }
            catch (Exception e) {

                LogUtil2.debug(LOG_TAG, "onConfigrationChanged#removeDialog_v2() failed.(" + e.getMessage() + ")");
            }

            this.dialogPending = false;
        }

        boolean resume = !BookCore.isLoaded();
        BookCore.reloadRequested = true;

        reloadContents(resume);
    }

    /**
     * Relays out at the measured root size and starts a load. It needs bookUri, viewerContents and
     * gestureDetector, which onCreate sets; without them it only logs. Image books with auto
     * scroll and spread, when not scroll-fixed, switch to scroll mode 1.
     */
    public void reloadContents(boolean resume) {
        if ((this.bookUri == null) || (this.viewerContents == null) || (this.gestureDetector == null)) {
            DebugLog.warn("inputUri:" + this.bookUri + " viewerContents:" + this.viewerContents + " m_clGestureDetector:" + this.gestureDetector);

            return;
        }

        ViewBounds.Size displayPair = ViewBounds.measure(
                this, R.id.vj_layout_main_root);

        boolean isOnePageToSeries = BookCore.isFixedLayout() && this.viewerConfig.isSpread();

        BookCore.setViewSize(displayPair.getWidth(), displayPair.getHeight(), isOnePageToSeries);

        BookCore.prepareLayout();
        BookCore.resetLayout();

        this.zoomEnabled = true;

        if ((BookCore.isImageBook()) && (BookCore.autoScroll) && (this.viewerConfig.isSpread()) && (!BookCore.scrollFixed)) {
            BookCore.scrollMode = 1;
        }

        this.zoomScale = 1.0F;

        BookCore.resetZoom();

        this.autoResume = resume;

        // A stored last access page replaces pageIndex; a negative value keeps the current one.
        int last_Access_Page = BookCore.getLastAccessPage();
        if (last_Access_Page >= 0) {
            this.pageIndex = last_Access_Page;
        }

        this.flingThread = null;

        // pageIds[0] is the PageView added in onCreate.
        PageView pageView = (PageView) this.viewFlipper.findViewById(this.pageIds[0]);

        pageView.reset();
        this.isConfigChanged = true;

        onViewerIdle();

        showProgressAndLoad();
    }

    /**
     * Runs once per activity, guarded by finished. It saves the last page and, for shelf or
     * free-reading entry, the read position; then it stops and clears BookCore, releases the wake
     * lock and sets RESULT_OK. finishNow, or an API level below 24, also sets the base viewer's
     * end flag. Only finishNow calls finish(); onDestroy passes false.
     */
    public void finishViewer(boolean finishNow) {
        ViewerBaseControl controller = this.mController;
        // Skipped when the base controller exists but holds no contents.
        if ((controller == null || controller.getContents() != null) && !this.finished) {
            if ((this.pageView != null) && (this.bookPath != null)) {
                String[] strpath = this.bookPath.split("/");
                BookCore.writeLastAccessPage(strpath[(strpath.length - 2)] + "_" + strpath[(strpath.length - 1)] + ".last_access_page");
            }

            ViewerContents contents = this.viewerContents;
            if (contents != null && (contents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
                    || this.viewerContents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING)) {
                BookCore.saveReadPosition(this.viewerContents);
            }

            if (Build.VERSION.SDK_INT < 24 || finishNow) {
                super.setViewerEnd(true);
            }

            if (this.pageView != null) {
                this.pageView.setIsFinishViewer(true);
            }

            BookCore.setListener(null);
            BookCore.stop();
            BookCore.clearPages();
            BookCore.resetLayout();
            releaseWakeLock();
            setResult(RESULT_OK);
            this.finished = true;
            if (finishNow) {
                finish();
            }
        }
    }

    /**
     * Like finishViewer, but without the read-position save and the listener reset; it finishes at
     * once and requests garbage collection.
     */
    public void closeViewer(boolean saveLastPage) {
        if (!this.finished) {
            if ((this.pageView != null) && saveLastPage && (this.bookPath != null)) {
                String[] strpath = this.bookPath.split("/");
                BookCore.writeLastAccessPage(strpath[(strpath.length - 2)] + "_" + strpath[(strpath.length - 1)] + ".last_access_page");
            }

            BookCore.stop();
            BookCore.clearPages();
            BookCore.resetLayout();
            releaseWakeLock();
            setResult(RESULT_OK);
            this.finished = true;
            System.gc();
            finish();
        }
    }

    public void saveLastAccessPage() {
        if ((this.pageView != null) && (this.bookPath != null)) {
            String[] strpath = this.bookPath.split("/");
            BookCore.writeLastAccessPage(strpath[(strpath.length - 2)] + "_" + strpath[(strpath.length - 1)] + ".last_access_page");
        }
    }

    /**
     * While searchable, keys go straight to the base class. Otherwise keys from before the last
     * zoom change are dropped, ENTER and DPAD_CENTER toggle zoom on release, and DPAD keys on
     * press either pan a zoomed page or turn pages.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (IsSearchable()) {
            return super.dispatchKeyEvent(event);
        }
        if (this.m_bIgnoreEvent) {
            if ((this.m_lTapEventTime == 0L) || (this.m_lTapEventTime > event.getEventTime())) {
                return true;
            }

            this.m_bIgnoreEvent = false;
        }

        // The MENU key is swallowed while the book is not loaded or an operation is running.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) && ((!BookCore.isLoaded())
                || (BookCore.isOperationRunning()))) {
            return true;
        }

        // ENTER and DPAD_CENTER toggle between 1x and 2x
        // around the view center.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (IsSearchable())
                    return false;
                if (this.zoomEnabled) {
                    this.zoomed = (!(this.zoomed));

                    float zoom = this.zoomed ? 2.0F : 1.0F;

                    zoom = (zoom < 1.0F) ? 1.0F : zoom;

                    this.currentIndex = 0;
                    this.m_bIgnoreEvent = true;
                    // The zoom centre is the view centre; for example, 1080x1920 gives (540, 960).
                    float tempX = BookCore.viewWidth / 2.0F;
                    float tempY = BookCore.viewHeight / 2.0F;

                    // 3 and 4 are the unzoom and zoom states, the same codes onDoubleTap sends.
                    int zoom4Page = zoom == 1.0D ? 3 : 4;

                    this.pageController.setZoomState(zoom4Page);
                    this.pageView.applyZoom(tempX, tempY, zoom);

                    this.zoomScale = zoom;

                    clearPendingJump();

                    ((PageView) this.currentView).setRedraw(-1);
                    this.m_lTapEventTime = SystemClock.uptimeMillis();
                }
                return true;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The DPAD up, down, left and right keys each pan
            // by 20 px, and when zoomed each pan restarts the delay timer.
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (this.zoomed) {
                    this.pageView.moveBy(0.0F, 20.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    this.pageView.moveBy(0.0F, 20.0F);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (this.zoomed) {
                    this.pageView.moveBy(0.0F, -20.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    this.pageView.moveBy(0.0F, -20.0F);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (this.zoomed) {
                    this.pageView.moveBy(20.0F, 0.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    // An unzoomed left key turns the page through a synthetic swipe, code 6 for
                    // left-to-right books and 5 otherwise; the right key does the reverse.
                    simulateSwipe(!(BookCore.isLeftToRight()) ? 6 : 5);
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (this.zoomed) {
                    this.pageView.moveBy(-20.0F, 0.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    simulateSwipe(!(BookCore.isLeftToRight()) ? 5 : 6);
                }

                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private static ResourceBundle rBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    /**
     * Page value last read from storage or from BookCore; getShowDetailConfigData overwrites it.
     */
    private long l_index;
    private int mLimit = 100;
    /**
     * Zoom flags used only by setPage, movePage and moveToPage, kept apart from zoomed and
     * zoomScale.
     */
    private float mScaleX = 1.0F;
    //ズーム中かどうか
    private boolean  mIsZoom = false;
    private long t_lastTime = 0L;
    private View mView;
    private int prevPage;
    private int nextPage;
    /**
     * Becomes the same object as viewerConfig once getShowDetailConfigData has run.
     */
    private ViewerSettings dConfig;
    private boolean is_finish;
    /**
     * Part index read from BookCore.engine at the start and end of setPage.
     */
    private int mDialogFlag;
    /**
     * Menu position showMarkerMenu falls back to when no selection rectangle is known.
     */
    private float dowX;
    private float dowY;
    private int mMenuOffset;
    private Memo mMarker;

    /**
     * Updates the progress maximum and plays a bookmark animation: the resume variant after a
     * load, and the manual one after page moves. The double-page and reflow-book flags choose
     * which pages are checked.
     */
    public void displayBookmark(boolean bResumeProcess){

        boolean bDoublePage = this.isDoublePage();
        boolean book_type = BookCore.isReflowBook();

        this.updateReadProgressMax();
        if(bResumeProcess) {
			int[] animRes = isDisplayBookmarkAnimationViewerStart(bDoublePage, book_type);
			if(animRes != null) {
				displayViewerStartBookmarkAnimation(animRes, !bDoublePage, book_type, BookCore.getPageAreaWidth());
			}
        }
        else {
			int[] animRes = isDisplayBookmarkAnimation(bDoublePage, book_type);
			if(animRes != null) {
				displayManualBookmarkAnimation(animRes, !bDoublePage, book_type, BookCore.getPageAreaWidth());
			}
        }
    }


    /*
     *
     * 前ページ・次ページへの移動時の処理
     */
    @Override
    protected void execTurnPage(PageTurnKey move){
    	// Next and previous keys map to screen sides. Vertical text goes to the left page for next
    	// and the right page for previous; horizontal text does the reverse.
    	if(viewerConfig.getDirection() == ViewerSettings.Direction.VERTICAL){
    		// 次へ
    		if(PageTurnKey.GO_NEXT_PAGE == move){
    	    	pageController.request(PageRequest.LEFT_PAGE_REQUEST);
    		// 前へ
    		}else if(PageTurnKey.GO_PREV_PAGE == move){
    	    	pageController.request(PageRequest.RIGHT_PAGE_REQUEST);
    		}
    	}else{
    		// 次へ
    		if(PageTurnKey.GO_NEXT_PAGE == move){
    	    	pageController.request(PageRequest.RIGHT_PAGE_REQUEST);
    		// 前へ
    		}else if(PageTurnKey.GO_PREV_PAGE == move){
    	    	pageController.request(PageRequest.LEFT_PAGE_REQUEST);
    		}
    	}
    }

    /**
     * Builds a record from the last-access value saved under the book's key. It returns null if no
     * book is open, no path is known or nothing was saved (-1). The value is stored in fileSize,
     * cast to int for comics.
     */
    @Override
    public DownloadRecord getCurrentPageReadingBookmarkInfo() {
        DownloadRecord current = null;

        if (!BookCore.isBookOpened()) {
            LogUtil2.debug("dotbook getCurrentPageRedingBookmarkInfo 3");
            return current;
        }

        String dirName = bookPath;
        if (dirName == null) {
            LogUtil2.debug("dotbook getCurrentPageRedingBookmarkInfo 3");
            return null;
        }

        String[] d = dirName.split("/");
        String title = d[d.length - 2] + "_" + d[d.length - 1]
                + ".last_access_page";

        this.l_index = BookCore.getSavedLong(title);

        if (l_index == -1L) {
            LogUtil2.debug("dotbook getCurrentPageRedingBookmarkInfo -1");
            return null;
        } else {
            current = new DownloadRecord();
            if (BookCore.isComic)
                current.setFileSize((int) l_index);
            else
                current.setFileSize(l_index);
            // This also refreshes the detail config, which rewrites l_index with BookCore's
            // current page number.
            getShowDetailConfigData();
        }

        return current;
    }

    /**
     * Fills the viewer's own config, not a copy, with format, help file, title, author, page count
     * and a 1-based current page (BookCore page 4 gives 5). onPause and the bookmark record call
     * it.
     */
    @Override
    protected ViewerSettings getShowDetailConfigData() {
        CharSequence[] fl = new CharSequence[1];
        ArrayList<Integer> il = new ArrayList<Integer>();
        int current_page = (int) ((this.l_index = BookCore.getCurrentPageNo()) + 1L);
        this.mLimit = BookCore.getMaxPageNo();
        ViewerSettings.ContentFormat type = BookCore.isComic ? ViewerSettings.ContentFormat.DOTBOOK_COMIC
                : ViewerSettings.ContentFormat.DOTBOOK_TEXT;

        // The detail config is the viewer's own config, as in the other viewers.
        this.dConfig = this.viewerConfig;
        this.dConfig.setContentFormat(type);
        this.dConfig.setFileName(this.rBundle.getString("dotbookHelpFile").trim());
        this.dConfig.setTitle(this.viewerContents.getTitleName());
        this.dConfig.setAuthor(this.viewerContents.getAuthorName());
        this.dConfig.setPageCount(mLimit);
        this.dConfig.setPageIndex(current_page);
        this.dConfig.setLabels(fl);
        this.dConfig.setBookmarkList(il);
        this.dConfig.setFlag(false);

        this.dConfig.setFilePath(this.viewerContents.getBookId());

        this.dConfig.setDirection(BookCore.getOpenDirection() == 1
                ? ViewerSettings.Direction.VERTICAL : ViewerSettings.Direction.HORIZON);

        return this.dConfig;

    }

    /**
     * True only for fixed layouts on a portrait device when the page area is wider than it is
     * tall.
     */
    @Override
    public boolean isDoublePage() {
        boolean bDoublePage = false;
        if (BookCore.getPageAreaWidth() > BookCore.getPageAreaHeight()
                && BookCore.isFixedLayout() && BookCore.isPortrait())
            bDoublePage = true;
        else
            bDoublePage = false;
        return bDoublePage;
    }

    /**
     * Prepares a part for drawing in slot currentPage. Neighbour slots wrap, so slot 0 of 3 has
     * neighbours 2 and 1. It returns false for negative arguments, no parts, or a part without a
     * page. The part is set only after a configuration change or when it differs from the current
     * part. Fixed layouts in display mode 2 set the page position to part * 2 - 1, clamped at 0
     * (part 3 gives 5).
     */
    boolean setPage(int viewpos, int part, int pos, int index) {
        mDialogFlag = BookCore.engine.currentPart;
        if (mView == null)
            mView = viewFlipper.getCurrentView();

        if(currentPage >= 0) {
            // neighbouring pages wrap around the page list
	        prevPage = currentPage - 1;
	        nextPage = currentPage + 1;
			if(prevPage < 0) prevPage = pageIds.length - 1;
			if(nextPage >= pageIds.length) nextPage = 0;

            int[] areas={-1,-1,-1};

            if(part < 0 || viewpos < 0 || pos < 0)return false;
            if(BookCore.isFixedLayout() && BookCore.getPartCount() <= 0){
                return false;
            }
            if(!BookCore.isFixedLayout() && BookCore.getPartCount() <= 0){
                LogUtil2.debug("partsize:"+part+" size=0");
                return false;
            }

            if(BookCore.getPartCount() <= part || BookCore.getPartPage(part) < 0){
                LogUtil2.debug("part:"+part+" is null setpage = 0");
                return false;

            }

            int ppno = BookCore.getPartPage(part);

            // The area index is the distance between the part's page offset and the previous part
            // number; it is stored on the view and on BookCore's page slot.
            areas[currentPage]
                    = Math.abs(BookCore.getPageOffset(ppno) - mDialogFlag);

            mScaleX = 1f;
            mIsZoom = false;

            BookCore.prepareRender();

            if (isConfigChanged || mDialogFlag != part) {
                BookCore.setPart(part);
            }
            isConfigChanged = false;
            BookCore.drawArea(null, areas[currentPage]);

            ((PageView) mView).setViewPos(currentPage);

            ((PageView) mView).areaIndex = areas[currentPage];
            BookCore.pageSlots[currentPage].areaIndex = areas[currentPage];
            BookCore.pageSlots[currentPage].area = BookCore.engine.getArea(areas[currentPage]);
            if (BookCore.isFixedLayout()) {
                if (BookCore.getDisplayMode() == 2) {
                    BookCore.setPagePosition(BookCore.engine.currentPart * 2 - 1);

                    if (BookCore.getPagePosition() < 0)
                        BookCore.setPagePosition(0);
                } else
                    BookCore.setPagePosition(BookCore.engine.currentPart);
            }
            mDialogFlag = BookCore.engine.currentPart;
        }
        t_lastTime = SystemClock.uptimeMillis();
        return true;
    }

    /**
     * Synchronized page move used by moveToPage. Comics after a configuration change, and position
     * pages, derive the part from the page position (layout mode 2 halves and rounds up, so
     * position 5 gives 3). Other pages ask engine.findPart. Returns false for negative pages,
     * after finish, or when no part is found.
     */
    synchronized boolean movePage(int p, int offset) {
        if (p <= -1) {
            return false;
        }
        if(is_finish)
            return false;

        int posIndex;
        if (BookCore.isComic && isConfigChanged) {

            // layout mode 2 shows two pages per spread
            if( BookCore.layoutMode == 2) {
                posIndex = BookCore.getPagePosition()/2 + (BookCore.getPagePosition()%2);
            }
            else if( BookCore.layoutMode == 0
                    || BookCore.layoutMode == 1 ) {

                posIndex = BookCore.getPagePosition();

                // a negative position falls back to the first page
                if(posIndex < 0) posIndex = 0;
            }
            else {
                posIndex = 0;
            }
            isConfigChanged = false;
        } else if (BookCore.isPositionPage(p)) {

            if (BookCore.getPagePosition() != -1) {
                if( BookCore.layoutMode == 2) {
                    posIndex = p%2 + (p/2);
                }
                else if( BookCore.layoutMode == 0
                        || BookCore.layoutMode == 1 ) {
                    posIndex = BookCore.getPagePosition();

                    if(posIndex < 0) posIndex = 0;
                }
                else {
                    posIndex = 0;
                }
                if (posIndex != BookCore.engine.currentPart) {
                    BookCore.setPart(posIndex);
                    BookCore.reloadPart();

                }
            } else {
                posIndex = 0;
            }
        } else {
            if (BookCore.engine == null)
                return false;
            posIndex = BookCore.engine.findPart(p);
            if (posIndex == -1)
                return false;
        }

        if (mView == null)
            mView = viewFlipper.getCurrentView();
        boolean result = setPage(0, posIndex,  p,  offset) ;
        if (result) {
            ((PageView) mView).showPage(p, offset);
            l_index = p;

            // The handle direction is updated only for reflowable text in view mode 0.
            if (BookCore.isFixedLayout() || BookCore.getViewMode() != 0)
                return result;

            if (BookCore.isVerticalWriting())
                setSelectDirection(ViewerSettings.Direction.VERTICAL);
            else
                setSelectDirection(ViewerSettings.Direction.HORIZON);
        }
        return result;

    }

    /**
     * Jumps to a record's position held in fileSize. Values beyond the int range convert with
     * pageFromPosition. Fixed layouts in display mode 2 halve and add one except at 0 (6 gives 4).
     * Reflowable books convert an offset. A zoomed page is only redrawn unzoomed.
     */
    @Override
    public void moveToPage(DownloadRecord current) {

        // If currently zoomed, return to the original zoom.
        boolean bReturnUnnormalZoom = false;
        if (mIsZoom) {
            mIsZoom = false;
            mScaleX = 1f;
            bReturnUnnormalZoom = true;
        }

        long pageno = 0;
        if (current.getFileSize() > Integer.MAX_VALUE) {
            pageno = BookCore.pageFromPosition(current.getFileSize());

        } else {
            if (BookCore.isFixedLayout()) {
                long position = current.getFileSize();

                if (BookCore.getDisplayMode() == 2) {
                    if (position != 0) {
                        position = (position / 2) + 1;
                    }
                }
                pageno = BookCore.pageFromIndex((int)position);
            } else {
                pageno = BookCore.pageFromOffset((int) current.getFileSize());
            }
        }

        if (bReturnUnnormalZoom) {
            updatePageView((int) pageno);
        } else {
            movePage((int) pageno, 0);
            pageController.refresh();
        }

        showAfterReadGuide();
    }

    /**
     * Shows the selection or marker menu next to the selection. If a menu is already showing or
     * missing, it only clears the selection. In view modes 3 and 4 a tapped memo is first saved as
     * a marker, and a failed save ends the method there.
     */
    public void showMarkerMenu(int page){

        if(commonMenuView == null || commonMenuSubView == null || commonMenuView.isShown() || commonMenuSubView.isShown() ){
            resetZoomState();

            return;
        }


        int b = -1, t = -1, r = -1, l = -1;
        boolean en = false;
        // In modes 1, 5 and 6, the earlier end of the selection gives r and t and the later one
        // gives l and b; en marks a selection whose end is not after its start.
        if(BookCore.getViewMode() == 1
                || BookCore.getViewMode() == 5
                || BookCore.getViewMode() == 6){
            if(BookCore.getSelectionEnd() > BookCore.getSelectionStart()) {
                if(BookCore.isVerticalWriting()) {
                    r = BookCore.getSelectionStartRect().right;
                    t = BookCore.getSelectionStartRect().top;
                    l = BookCore.getSelectionEndRect().left;
                    b = BookCore.getSelectionEndRect().bottom;
                }else {
                    r = BookCore.getSelectionStartRect().left;
                    t = BookCore.getSelectionStartRect().top;
                    l = BookCore.getSelectionEndRect().right;
                    b = BookCore.getSelectionEndRect().bottom;
                }
            }else {
                en = true;
                if(BookCore.isVerticalWriting()) {
                    r = BookCore.getSelectionEndRect().right;
                    t = BookCore.getSelectionEndRect().top;
                    l = BookCore.getSelectionStartRect().left;
                    b = BookCore.getSelectionStartRect().bottom;
                }else {
                    r = BookCore.getSelectionEndRect().left;
                    t = BookCore.getSelectionEndRect().top;
                    l = BookCore.getSelectionStartRect().right;
                    b = BookCore.getSelectionStartRect().bottom;
                }

            }

        }else if(BookCore.getViewMode() == 4 || BookCore.getViewMode() == 3){

            // Modes 3 and 4 use the marker rects, and en is set for mode 4.
            if(BookCore.getViewMode() == 4){
                en = true;
                if(BookCore.isVerticalWriting()) {
                    r = BookCore.getMarkerStartRect().right;
                    t = BookCore.getMarkerStartRect().top;
                    l = BookCore.getMarkerEndRect().left;
                    b = BookCore.getMarkerEndRect().bottom;
                }else {
                    r = BookCore.getMarkerStartRect().left;
                    t = BookCore.getMarkerStartRect().top;
                    l = BookCore.getMarkerEndRect().right;
                    b = BookCore.getMarkerEndRect().bottom;
                }
            }else {
                if(BookCore.isVerticalWriting()) {
                    r = BookCore.getMarkerStartRect().right;
                    t = BookCore.getMarkerStartRect().top;
                    l = BookCore.getMarkerEndRect().left;
                    b = BookCore.getMarkerEndRect().bottom;
                }else {
                    r = BookCore.getMarkerStartRect().left;
                    t = BookCore.getMarkerStartRect().top;
                    l = BookCore.getMarkerEndRect().right;
                    b = BookCore.getMarkerEndRect().bottom;
                }

            }
        }

        // without a selection rectangle the menu is placed at the touch point
        if(r == -1 && t == -1 && l == -1 && b == -1){
            r = (int)dowX;
            t = (int)dowY;
            l = (int)dowX;
            b = (int)dowY;
        }


        // The menu position is computed from the rectangle, en and the writing direction.
        Point menu =
                ViewerUtil.computeMenuPosition(
                        this,
                        commonMenuSubView,
                        r,
                        t,
                        l,
                        b,
                        en,
                        BookCore.isVerticalWriting()
                        );
        Memo me = null;

        if(BookCore.getViewMode() == 4
                || BookCore.getViewMode() == 3){

            me = BookCore.getTappedMemo();

            if(me != null){
                Memo oldMeMo = BookCore.getCurrentMemo(viewerContents);
                ArrayList<PurchaseItem> deleteMemo = new ArrayList<PurchaseItem>();

                String c_text = me.getStampText();

                // Command 4 when the memo has stamp text and 3 otherwise; both add without a memo.
                int command = 3;
                if(c_text != null && c_text.length() > 0 ){
                    command = 4;

                }
                int result = handleMarkerResult(me, null, command, deleteMemo, oldMeMo);

                if(result == 0) {
                    BookCore.saveMemo(viewerContents, me, deleteMemo);
                    mMarker = null;
                }else if(result == -2) {
                    // Result -2 restores the previous memo and clears the selection.
                    if(oldMeMo != null) {
                        BookCore.saveMemo(viewerContents, oldMeMo, null);
                        mMarker = null;
                        BookCore.reloadMemos(viewerContents);
                        BookCore.clearSelection();
                        BookCore.setSelectedMemo(null);
                    }
                }
                // Result -3 leaves the overlap dialog open and only hides the zoom view.
                if(result == -3) {
                    getZoomViewInstance().setVisibility(View.GONE);

                    ((PageView)mView).clearMarker();


                    ((PageView)mView).postInvalidate();

                    return;
                }
                else if(result != 0) {
                    resetZoomState();
                    getZoomViewInstance().setVisibility(View.GONE);

                    ((PageView)mView).clearMarker();
                    ((PageView)mView).postInvalidate();

                    return;
                }
                else {
                    BookCore.reloadMemos(viewerContents);
                    BookCore.clearSelection();
                    BookCore.setSelectedMemo(null);
                    BookCore.setRedrawFlag(6);
                }
            }
        }

        // A second tap with no memo shows commonMenuView unless in view mode 5. A first tap on a
        // memo only resets zoom. Other first taps show commonMenuView, and the remaining second taps
        // show commonMenuSubView.
        if(page == 2 && me == null
                && BookCore.getViewMode() != 5){
            if(commonMenuView != null){
                commonMenuView.setPadding(menu.x, menu.y, 0, 0);
                commonMenuView.setVisibility(View.VISIBLE);
            }
        }else if(me != null && page == 1){
            if(commonMenuSubView != null)
                resetZoomState();
        }else if(page == 1 ){
            if(commonMenuView != null){
                commonMenuView.setPadding(menu.x, menu.y, 0, 0);
                commonMenuView.setVisibility(View.VISIBLE);
            }
        }else if(page == 2){
            if(commonMenuSubView != null){
                commonMenuSubView.setPadding(menu.x, menu.y, 0, 0);
                commonMenuSubView.setVisibility(View.VISIBLE);
            }
        }

        // Every path that reaches here hides the zoom view, clears the marker drawing and
        // repositions the handles.
        getZoomViewInstance().setVisibility(View.GONE);
        ((PageView)mView).clearMarker();

        ((PageView)mView).postInvalidate();
        updateSelectionPoints();


    }

    private boolean alertShowing = false;
    public int viewerType;
    /**
     * Result of the shop check in onCreate; when false, the deny dialog is shown instead of
     * building views.
     */
    private boolean bookAllowed;
    /**
     * A field separate from the isIndexEnabled() method, which IndexListener calls and which
     * returns true.
     */
    private boolean isIndexEnabled;
    boolean startupChecked;
    private boolean fontSchemeChanged;
    private boolean touching;
    private boolean layoutSettled;
    private boolean overlayShown;
    private boolean reloadPending;
    private Dialog progressPopup;
    /**
     * Set when a returned config changes the page effect.
     */
    private boolean pageEffectChanged;

    /**
     * 他画面からの結果を処理します.
     *
     * @param requestCode
     *            リクエストコード
     * @param resultCode
     *            結果コード
     * @param resultData
     *            結果データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Until isIndexEnabled is set, any returned result closes the viewer and nothing below
        // runs. onCreate sets it once the book passes the shop check.
        if (!isIndexEnabled) {
            finish();
            return;
        }
        // resultCode 1 first snaps any panned page back.
        if (resultCode == 1) {
            finishPendingFlip();
        }
        boolean collapseSpread = false;
        // A result that arrives during a BookCore operation or a reload leads to a full restart at
        // the end.
        if (BookCore.isOperationRunning() || ignoreEvents) {
            collapseSpread = true;
        }
        findViewById(jp.telbevo.reader.R.id.progress_text).setVisibility(View.GONE);
        if (requestCode != REQ_CODE_CONFIG) {
            // Results from the bookmark screen flag a redraw, and a bookmark move also sets the
            // sync-dialog flag.
            if ((requestCode == REQ_CODE_CONFIG_BOOKMARK) && (resultCode == RESULT_BOOKMARK_MOVE || resultCode == RESULT_SYNC || resultCode == RESULT_NOT_SYNC)) {
                markRestartRequested();
                if (RESULT_BOOKMARK_MOVE == resultCode) {
                    setSyncDialogShown(true);
                }
            }
            super.onActivityResult(requestCode, resultCode, resultData);
        } else {
            if (resultData == null) {
                return;
            }
            Bundle extras = resultData.getExtras();
            // In restore mode, the saved last position is read back into pageIndex.
            if (BookCore.isRestoreMode()) {
                if (this.bookPath != null) {
                    String[] tempPath = this.bookPath.split("/");
                    this.pageIndex = BookCore.readPosition((tempPath[tempPath.length - 2] + "_" + tempPath[tempPath.length - 1]) + ".last_access_page");
                }
            }
            if (resultCode == 1) {
                boolean verticalConfig = ((ViewerSettings) extras.getSerializable("config")).getDirection()
                        == ViewerSettings.Direction.VERTICAL;
                // A direction that no longer matches the start config turns off isShowReadMode.
                if (getStartConfigDirection() != verticalConfig) {
                    isShowReadMode = false;
                }
                super.onActivityResult(requestCode, resultCode, resultData);
                ViewerSettings.PageEffect oldType = viewerConfig.getPageEffect();
                boolean isRubySettingChanged = BookCore.isRubyEnabled();
                int oldFontSize = BookCore.getFontSize();
                boolean oldSpreadSetting = viewerConfig.isSpread();
                ViewerSettings.Direction oldDirection = viewerConfig.getDirection();
                int oldOrientation = viewerConfig.getOrientation();
                viewerConfig = (ViewerSettings) extras.getSerializable("config");
                viewerContents.setViewerConfig(viewerConfig);
                BookCore.viewerConfig = viewerConfig;
                if (viewerConfig.getPageEffect() != oldType) {
                    pageEffectChanged = true;
                }
                boolean isLayoutReset = false;
                boolean isFontChanged = false;
                boolean isDirectionChanged = false;
                // The controller config is applied again only if page effect, ruby, font size or
                // spread changed. A ruby change also resets the layout.
                if (!(viewerConfig.getPageEffect() == oldType && isRubySettingChanged == BookCore.isRubyEnabled() && oldFontSize == BookCore.getFontSize() && oldSpreadSetting == viewerConfig.isSpread())) {
                    if (pageController != null) {
                        if (isRubySettingChanged != BookCore.isRubyEnabled()) {
                            BookCore.resetLayout();
                            fontSchemeChanged = true;
                            isLayoutReset = true;
                        }
                        // In layout mode 1 a fresh config with page effect NONE and the chosen
                        // spread mode is applied. All its other settings are ViewerSettings
                        // defaults.
                        if (BookCore.getLayoutMode() == 1) {
                            ViewerSettings tempConfig = new ViewerSettings();
                            tempConfig.setPageEffect(ViewerSettings.PageEffect.NONE);
                            tempConfig.setSpreadUnchecked(viewerConfig.isSpread());
                            pageController.applyConfig(tempConfig, BookCore.getSpreadSetting(), BookCore.isRubyEnabled());
                        } else {
                            pageController.applyConfig(viewerConfig, BookCore.getSpreadSetting(), BookCore.isRubyEnabled());
                        }
                    }
                }

                String mainFontName = BookCore.mainFontName;
                String kigoFontName = BookCore.kigoFontName;
                String gaijiFontName = BookCore.gaijiFontName;
                BookCore.loadFontNames();
                // Font names are loaded again, and any changed name resets the font files and
                // counts as a font change.
                if (!mainFontName.equals(BookCore.mainFontName) || !kigoFontName.equals(BookCore.kigoFontName) || !gaijiFontName.equals(BookCore.gaijiFontName)) {
                    DebugLog.print("## onActivityResult!\u3000mainFontName:" + BookCore.mainFontName + " kigoFontName:" + BookCore.kigoFontName + " gaijiFontName:" + BookCore.gaijiFontName);
                    setFontKind();
                    BookCore.reloadFonts();
                    isFontChanged = true;
                }

                float oldPitch = BookCore.pitch;
                int oldSpacing = BookCore.spacing;
                BookCore.loadSpacing();

                int newFontSize = BookCore.getFontSize();
                if (oldDirection != viewerConfig.getDirection()) {
                    BookCore.setKumiDirection(viewerConfig.getDirection() == ViewerSettings.Direction.VERTICAL ? 1 : 0);
                    isDirectionChanged = true;
                }

                // A change to pitch, spacing, fonts, font size, direction, orientation or layout
                // triggers a reload; otherwise nothing is redone.
                if (BookCore.pitch != oldPitch || BookCore.spacing != oldSpacing || isFontChanged == true || oldFontSize != newFontSize || isDirectionChanged == true || oldOrientation != viewerConfig.getOrientation() || isLayoutReset == true) {
                    flingThread = null;
                    firstLaunch = false;
                    showProgressAndLoad();
                    reloadPending = true;
                } else {
                    onEmptyEvent();
                }
            }
        }
        if (collapseSpread) {
            restartViewer();
            reloadPending = true;
        }
    }

    /**
     * アプリの表示状態の変更イベントを処理します.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Ends all in-flight interaction before relaying out. It unzooms, saves the position,
        // dismisses every dialog, cancels an active touch or half-done page drag, ignores input,
        // takes the orientation from the root size, waits for a BookCore operation and reloads.
        if (zoomed) {
            zoomed = false;
            zoomScale = 1f;
        }
        // デバイスの縦横情報を保持する
        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            displayEnabled = true;
        } else {
            displayEnabled = false;
        }
        layoutSettled = false;
        if (this.bookPath != null) {
            String[] tempPath2 = this.bookPath.split("/");
            BookCore.savePosition((tempPath2[tempPath2.length - 2] + "_" + tempPath2[tempPath2.length - 1]) + ".last_access_page");
        }

        if (memoDialog != null && memoDialog.isShowing()) {
            memoDialog.dismiss();
        }
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        if (markerDialog != null && markerDialog.isShowing()) {
            markerDialog.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (aboutDialog != null && aboutDialog.isShowing()) {
            aboutDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (progressPopup != null && progressPopup.isShowing()) {
            progressPopup.dismiss();
            progressPopup = null;
        }

        // タッチ中の操作を取り消す
        if (BookCore.getTouchState() != 0) {
            // Action 3 is ACTION_CANCEL, placed at the last down point.
            MotionEvent event = MotionEvent.obtain(1, 0, 3, downX, downY, 0);
            pageController.handleTouch(event);
            event.recycle();
            touching = false;
            jumpToPage(getCurrentPageIndex(), 0);
            resetZoomState();
        }

        BookCore.setViewerContents(viewerContents);

        if (getZoomViewInstance().getVisibility() == View.VISIBLE) {
            getZoomViewInstance().setVisibility(View.GONE);
        }

        if (currentView != null) {
            ((PageView) currentView).setNotDraw(true);
            if (((PageView) currentView).getDrawEnd()) {
                findViewById(jp.telbevo.reader.R.id.progress_text).setVisibility(View.GONE);
            }
        }

        if (toast != null) {
            toast.cancel();
        }

        // A drag interrupted mid-turn is cancelled and the page jumps above after an up move or
        // below after a down move, with the matching direction code.
        if (pageController.isDragging()) {
            if (lastMove == PageScroller.MoveEvent.EBLPageMovedUp
                    || lastMove == PageScroller.MoveEvent.EBLPageMovedDown) {
                int direction = 0;
                int index = -1;
                if (lastMove == PageScroller.MoveEvent.EBLPageMovedUp) {
                    direction = 2;
                    index = BookCore.getPageAbove();
                } else if (lastMove == PageScroller.MoveEvent.EBLPageMovedDown) {
                    direction = 1;
                    index = BookCore.getPageBelow();
                }
                MotionEvent event = MotionEvent.obtain(1, 0, 3, downX, downY, 0);
                pageController.handleTouch(event);
                event.recycle();
                touching = false;
                if (index != -1) {
                    jumpToPage(index, direction);
                }
                lastMove = null;
            }
        }
        closeOptionsMenu();

        ignoreEvents = true;
        lastTapTime = 0;
        onViewerIdle();
        super.onConfigurationChanged(configuration);

        if (!BookCore.orientationLocked) {
            ViewBounds.Size info = ViewBounds.measure(this, R.id.vj_layout_main_root);
            // The orientation follows the root's shape, and a square root keeps the configured
            // one; for example, 1920x1080 gives landscape.
            int changedConfig = info.getWidth() > info.getHeight() ? Configuration.ORIENTATION_LANDSCAPE
                    : info.getWidth() < info.getHeight() ? Configuration.ORIENTATION_PORTRAIT : viewerConfig.getOrientation();
            if (changedConfig != viewerConfig.getOrientation()) {
                viewerConfig.setOrientation(changedConfig);
            }
            BookCore.viewerConfig = viewerConfig;
        }
        if (alertShowing) {
            if (alertDialog != null) {
                alertDialog.cancel();
            }
        }
        if (currentView != null) {
            currentView.setVisibility(View.INVISIBLE);
        }
        if (BookCore.isOperationRunning()) {
            LogUtil2.debug(LOG_TAG, "running operation thread. stop thread.");
            BookCore.stopOperation();
            while (BookCore.isOperationRunning()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    LogUtil2.debug(LOG_TAG, "Thread sleep failed. " + e.getMessage());
                }
            }
        }
        if (dialogPending) {
            try {
                removeDialog(dialogId);
            } catch (Exception e) {
                LogUtil2.debug(LOG_TAG, "onConfigrationChanged#removeDialog_v2() failed.(" + e.getMessage() + ")");
            }
            dialogPending = false;
        }
        // Outside restore mode, the reload reopens the book.
        boolean firstInit = !BookCore.isRestoreMode();
        BookCore.reloadRequested = true;
        reloadContents(firstInit);
    }

    /**
     * アプリ起動時の処理を行います.
     *
     * @param savedInstanceState
     *            状態復元用データ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the viewer from the intent. It reads viewerContents and the config, initialises
        // BookCore and fonts, passes the content key to DF and KeyHolder, checks storage and then
        // the shop. Only an allowed book gets the controller, flipper, page view, gesture detector
        // and menus; a denied book shows a dialog that closes the viewer. A SecurityException ends
        // onCreate without further action.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            super.onCreate(savedInstanceState);
            // デバイスの縦横情報を保持する
            if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                displayEnabled = true;
            } else {
                displayEnabled = false;
            }
            if (Build.VERSION.SDK_INT >= 24) {
                inMultiWindowMode = isInMultiWindowMode();
            }

            // A viewer that is already finishing stops here.
            if (isViewerFinishing()) {
                return;
            }

            onViewerIdle();

            // 画面の明るさを保持
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            pendingZoom = lp.screenBrightness;

            Intent intent = getIntent();
            if (intent != null) {
                // initFromIntent below replaces this intent data.
                bookUri = intent.getData();
            }

            CommonEnvironmentViewer.setCurrentActivity(this);

            // TTS用のWakeLock取得
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "TTS");
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    this.viewerContents = (ViewerContents) extras.getSerializable("viewerContents");

                    this.viewerConfig = viewerContents.getViewerConfig();
                    Context applicationContext = this.getApplicationContext();
                    // BookCore starts with a zero layout; the real size is set once the views are
                    // built.
                    BookCore.initLayout(0, 0, false);

                    BookCore.viewerConfig = viewerConfig;
                    BookCore.init(applicationContext);
                    setFontKind();
                    if (Distribution.current.getClass() == Distribution.FontEdition.class) {
                        setFontKind();
                    }
                    author = extras.getString(this.getString(jp.telbevo.reader.R.string.vj_intent_dataname_shopid));
                    String cpMasterKey = extras.getString(this.getString(jp.telbevo.reader.R.string.vj_intent_dataname_cpmasterkey));
                    // The key string's bytes in the default charset are passed on; a null key
                    // clears both holders.
                    if (cpMasterKey != null) {
                        DF.setCpMasterKey(cpMasterKey.getBytes());
                        KeyHolder.instance.setKey(cpMasterKey.getBytes());
                    } else {
                        DF.setCpMasterKey(null);
                        KeyHolder.instance.setKey(null);
                    }
                } else {
                    DF.setCpMasterKey(null);
                    KeyHolder.instance.setKey(null);
                }
            }
            initFromIntent();

            String sdCardPath = StorageUtils.getStoragePath(false);

            // The URI counts as external when it contains the external storage path, or when the
            // distribution is exactly Distribution.SdEdition or Distribution.ExternalEdition. Subclasses do not match
            // getClass(). External books open only if that storage is mounted.
            if (bookUri.toString().contains(sdCardPath)) {
                isInvalidUri = true;
            } else {
                Distribution.Edition storage = Distribution.current;
                if (storage.getClass() == Distribution.SdEdition.class || storage.getClass() == Distribution.ExternalEdition.class) {
                    isInvalidUri = true;
                }
            }

            // SDカードが利用できない場合はエラー表示
            if (isInvalidUri && !StorageUtils.isAvailable(sdCardPath)) {
                showSdRemovedError();
            } else {
                // The shop check runs only when DRM checking is enabled and a shop id came with
                // the intent.
                if (BookCore.drmCheckEnabled && author != null) {
                    this.bookAllowed = DF.checkShop(this.viewerContents, author);
                } else {
                    this.bookAllowed = true;
                }
                if (bookAllowed) {
                    BookCore.activity = this;
                    BookCore.initLayout(0, 0, BookCore.isTwoPageCapable() && viewerConfig.isSpread());
                    pageController = new PageRequester(this.getApplicationContext());
                    setContentView(pageController.getView());
                    // The second setContentView replaces the first, and the controller's view is
                    // added to the flipper below.
                    setContentView(jp.telbevo.reader.R.layout.vj_main);
                    findViewById(jp.telbevo.reader.R.id.progress_text).setVisibility(View.VISIBLE);
                    ViewGroup rootLayout = (ViewGroup) findViewById(jp.telbevo.reader.R.id.vj_layout_main_root);
                    // The root's size changes reach viewSizeChangeListener.
                    rootLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                            // Only real size changes are forwarded, so a layout pass at the same
                            // 1080x1920 is ignored.
                            if (r - l != or - ol || b - t != ob - ot) {
                                viewSizeChangeListener.onSizeChanged(r - l, b - t, or - ol, ob - ot);
                            }
                        }
                    });
                    viewFlipper = new PageFlipper(getApplicationContext());
                    rootLayout.addView(viewFlipper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    pageIds = new int[3];
                    pageView = new PageView(this, pageController);
                    // Flipper children: the page view with id 0 and the controller's view with id
                    // 4.
                    pageView.setId(0);
                    viewFlipper.addView(pageView);
                    pageIds[0] = 0;
                    BookCore.setPageController(pageController);
                    pageController.getView().setId(4);
                    viewFlipper.addView(pageController.getView());

                    pageController.setPageChangeListener(pageChangeListener);
                    pageController.setScrollListener(eventListener);
                    currentView = viewFlipper.getCurrentView();

                    gestureDetector = new GestureDetector(this, gestureListener);
                    flingThread = null;
                    // From here on, onActivityResult handles results instead of closing the viewer.
                    isIndexEnabled = true;

                    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    // The progress animation is added over the page and stays shown until the load
                    // finishes.
                    addContentView(mAsyncTask.getAnimationView(), progressParams);
                    mAsyncTask.getAnimationView().setVisibility(View.VISIBLE);

                    commonMenuView = CommonMenuFactory.createCharSelectMenu(this.getApplicationContext(), charSelectListener);
                    commonMenuView.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams commonMenuParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    addContentView(commonMenuView, commonMenuParams);

                    commonMenuSubView = CommonMenuFactory.createMarkerSelectMenu(this.getApplicationContext(), markerSelectListener);
                    commonMenuSubView.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams commonMenuSubParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    addContentView(commonMenuSubView, commonMenuSubParams);
                } else {
                    AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(this);
                    builder.setTitle(jp.telbevo.reader.R.string.vj_dialog_title_denybook).setMessage(jp.telbevo.reader.R.string.vj_dialog_message_denybook).setPositiveButton(jp.telbevo.reader.R.string.vj_dialog_button_denybook, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishViewer(true);
                        }
                    }).setCancelable(false);

                    final AlertDialog dialog = builder.create();
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogts, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							} else {
								return false;
							}
						}
					});

                    dialog.show();
                }
            }
        } catch (SecurityException ex) {
        }
    }

    /**
     * 終了時にリソースを解放します.
     */
    @Override
    protected void onDestroy() {
        // Finishes without calling finish() again and closes the progress popup. It then drops
        // references so the activity's views and listeners can be collected, releases
        // pageController, and calls BookCore.release last.
        try {
            finishViewer(false);

            if (progressPopup != null && progressPopup.isShowing()) {
                progressPopup.dismiss();
                progressPopup = null;
            }

            super.onDestroy();

            startPoint = null;
            endPoint = null;
            gestureDetector = null;
            flingThread = null;
            pageView = null;
            alertDialog = null;

            bookPath = null;
            bookUri = null;
            bookKey = null;
            author = null;

            if (viewFlipper != null) {
                viewFlipper.removeAllViews();
                viewFlipper = null;
            }

            currentView = null;
            pageIds = null;
            bookState = null;
            viewerContents = null;
            viewerConfig = null;

            wakeLock = null;

            if (pageController != null)
                pageController.release();

            pageController = null;
            firstPageInfo = null;

            // dialog
            dialogBuilder = null;
            activeDialog = null;

            // handler
            mainHandler = null;
            bookmarkRunnable = null;

            // listener
            eventListener = null;
            gestureListener = null;
            handler = null;
            delayHandler = null;

            BookCore.release();

            progressHolder = null;
            lastMove = null;
        } catch (SecurityException ex) {

        }
    }

    static String bookName;
    public static boolean active = false;
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private long openedTime;
    private Handler uiHandler;

	/**
	 * Every key is consumed while loading. A busy page drag with a selection active is cancelled
	 * and rolled back first. BACK clears a selection, or otherwise closes the viewer unless a menu
	 * is open or the book came from the store sample or recommendation entry. MENU with a
	 * selection clears it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (BookCore.isLoading()) {
			return true;
		}

        if (pageController.isBusy() &&
            ((lastMove == PageScroller.MoveEvent.EBLPageMovedUp) ||
            (lastMove == PageScroller.MoveEvent.EBLPageMovedDown)) &&
            BookCore.getSelectMode() != 0) {
            int newPage = -1;
            int condition = 0;
            if (lastMove == PageScroller.MoveEvent.EBLPageMovedUp) {
                newPage = BookCore.getPrevPage();
                condition = 2;
            } else if (lastMove == PageScroller.MoveEvent.EBLPageMovedDown) {
                newPage = BookCore.getNextPage();
                condition = 1;
            }

            MotionEvent event2 = MotionEvent.obtain(1, 0, MotionEvent.ACTION_CANCEL, downX, downY, 0);
            pageController.onTouch(event2);
            event2.recycle();
            bookmarkSyncPending = false;

            if (newPage != -1) {
                jumpToPage(newPage, condition);
            }

            lastMove = null;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (BookCore.getSelectMode() != 0) {
                resetZoomState();
                getZoomViewInstance().setVisibility(View.GONE);

                return true;
            } else if (!isVisibleViewerMenu()) {
                ViewerContents cnt = (ViewerContents)this.getIntent().getSerializableExtra("viewerContents");
                boolean bStore = false;

                if (cnt != null && (cnt.getEntryPoint() == ViewerContents.EntryPoint.STORE_SAMPLE ||
                    cnt.getEntryPoint() == ViewerContents.EntryPoint.RECOMMEND)) {
                    bStore = true;
                }

                if (!bStore) {
                    this.finishViewer(true);
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU && BookCore.getSelectMode() != 0) {
            resetZoomState();
            getZoomViewInstance().setVisibility(View.GONE);
        }

		return super.onKeyDown(keyCode, event);
	}

    /**
     * Before API 26 this overload records the state; on newer releases the two-argument overload
     * does.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);

            inMultiWindowMode = isInMultiWindowMode;
        }
    }

	/**
	 * Saves reading state for shelf and free-reading books, snaps a panned page back, saves a
	 * marker copy left by an open overlap dialog, clears the selection and pauses BookCore. It
	 * then hides the zoom view and toast, dismisses dialogs (redrawing if any was open), saves the
	 * last page and refreshes the detail config.
	 */
	@Override
    protected void onPause() {
        if (viewerContents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
                || viewerContents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING) {
            BookCore.saveReadingState(viewerContents);
        }

        try {
            finishPendingFlip();
        } catch (Exception e) {
            // whenever exception occurred, do nothing.
        }

        LogUtil2.debug(LOG_TAG, "onPause()");

        if (editingMarker != null) {
			BookCore.saveMarker(this.viewerContents, this.editingMarker, new ArrayList<>());
			editingMarker = null;
		}

        if (BookCore.getSelectMode() != 0) {
            resetZoomState();
        }

        BookCore.pause(this.viewerContents);

        if (getZoomViewInstance().getVisibility() == View.VISIBLE) {
            getZoomViewInstance().setVisibility(View.GONE);
        }

        if (toast != null) {
            toast.cancel();
        }

        boolean bRet = false;
        if (memoDialog != null && memoDialog.isShowing()) {
            memoDialog.dismiss();
            bRet = true;
        }

        if (markerDialog != null && markerDialog.isShowing()) {
            markerDialog.dismiss();
            bRet = true;
        }

        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            bRet = true;
        }

        if (aboutDialog != null && aboutDialog.isShowing()) {
            aboutDialog.dismiss();
            bRet = true;
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            bRet = true;
        }

        if (bRet) {
            resetZoomState();
            ((PageView)currentView).postInvalidate();
        }

        if (BookCore.isOpen()) {
            if (bookPath != null) {
                String[] parts = bookPath.split("/");
                String key = parts[parts.length - 2] + "_" + parts[parts.length - 1];
                BookCore.saveLastPage(key + ".last_access_page");
            }
        }

        getShowDetailConfigData();

        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (BookCore.getSelectMode() != 0)
            resetZoomState();

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		LogUtil2.debug("## restore data");

        // The keys match those written in onSaveInstanceState.
        this.viewerConfig = (ViewerSettings) savedInstanceState.getSerializable("config");
        this.viewerContents = (ViewerContents) savedInstanceState.getSerializable("viewer_contents");
	}

    /**
     * If a drag or pinch was moving the page when paused, the zoom is restored: lastScale 0 means
     * a drag, replayed with zoomToPoint at its offsets; otherwise setZoom is applied at the pinch
     * centre and scale. On API 24 and later a pending isReversed reload runs here; older releases
     * run it in onWindowFocusChanged.
     */
    @Override
    public void onResume() {
        if (isPaused) {
            if (zoomScale > 1 || zoomed) {
                    if (lastScale == 0) {
                        PageView v = pageView;
                        if (v != null)
                            v.zoomToPoint(PhoenixViewer.defaultZoom, PhoenixViewer.baseZoom, true);
                    } else {
                        PageView v = pageView;
                        if (v != null)
                            v.setZoom(PhoenixViewer.defaultZoom, PhoenixViewer.baseZoom, PhoenixViewer.lastScale);
                    }
                zoomed = true;
            }

            isPaused = false;
        }

        super.onResume();

        if (currentView != null) {
            PageView v = (PageView)currentView;
            v.postInvalidate();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isReversed) {
                ignoreEvents = true;
                this.lastTapTime = 0;
                reloadContents(true);
                isReversed = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		LogUtil2.debug("## save data");

        outState.putSerializable("config", this.viewerConfig);
        outState.putSerializable("viewer_contents", this.viewerContents);

        // The last page is also written under the book's key, as in onPause.
        if (pageView != null) {
            if (bookPath != null) {
                String[] parts = bookPath.split("/");
                String key = parts[parts.length - 2] + "_" + parts[parts.length - 1];
                BookCore.saveLastPage(key + ".last_access_page");
            }
        }
    }

    /**
     * Saves the writing direction under key.kumi_direction, 1 for right-to-left and 0 otherwise;
     * LoadTask reads it back on the next open.
     */
    @Override
    public void onStop() {
        if (pageView != null) {
            if (bookPath != null) {
                String[] parts = bookPath.split("/");
                String key = parts[parts.length - 2] + "_" + parts[parts.length - 1];
                BookCore.saveSetting(key + ".kumi_direction", BookCore.isRightToLeft() ? 1 : 0);
            }
        }

        super.onStop();
    }

	/**
	 * Touch pipeline. Touches are dropped without a controller or view, while the menu is open, or
	 * during a load. Otherwise the event goes, in order, to the controller as a swipe, to
	 * handleTouch for drag and pinch, to the selection handlers by select mode, and to the gesture
	 * detector. pageTurnCount and bookmarkSyncPending decide whether the controller sees the touch
	 * sequence.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (pageController == null || isVisibleViewerMenu() || dialogPending || null == currentView) {
			return true;
		}

        boolean result;
        boolean lastZoomed = zoomed;
        float old_x = downX;
        float old_y = downY;
        boolean touchFlag = false;
        boolean returnTrue = false;

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();

            // Only unzoomed touches start as controller swipes. Zoomed ones record originX for
            // edge detection instead.
            if (zoomed == false) {
                bookmarkSyncPending = true;
            } else {
                bookmarkSyncPending = false;
            }

            if (zoomed) {
                originX = ((PageView)currentView).getOx();
            }
        }
        else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {//pointer_down
            // Close the first finger's gesture with an up event at its down position.
            if (BookCore.getPageLayout() != 1) {
                pageTurnCount = 1;
                int mOldAction = event.getAction();
                float mOldX = event.getX();
                float mOldY = event.getY();
                event.setAction(MotionEvent.ACTION_UP);
                event.setLocation(downX,downY);

                result = pageController.onTouch(event);

                // The event is restored before the rest of the pipeline sees it.
                event.setAction(mOldAction);
                event.setLocation(mOldX, mOldY);
                touchFlag = true;
                returnTrue = result;

                bookmarkSyncPending = false;
            }
        }
        else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {//pointer_up
            pageTurnCount += 2;
            bookmarkSyncPending = false;
        } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ||
                   (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            pageTurnCount += 4;
        }

        // Runs before the controller and the gesture detector see the event.
        handleTouchAction(event);

        // Events of a one-finger sequence (counter still 0) go to the controller while the page is
        // unzoomed, nothing is selected, and the sequence is still a swipe.
        if (zoomed == false && pageController != null && pageTurnCount == 0) {
            if (touchFlag == false && BookCore.getSelectMode() == 0) {
                touchFlag = true;
                if (bookmarkSyncPending) {
                    if (BookCore.getPageLayout() != 1) {
                        result = pageController.onTouch(event);
                        returnTrue = result;
                    }

                }
            }
        }

        // A busy controller keeps handleTouch and the selection drags from acting on this event.
        boolean ignoreFingerMove = pageController.isBusy();

        if (!ignoreFingerMove) {
            if (firstPageInfo == null && BookCore.getSelectMode() == 0) {
                returnTrue = handleTouch(event);
            }
        }

        if (lastZoomed != zoomed) {
            bookmarkSyncPending = false;
        }

        // At the end of a sequence, the final up of a one-finger gesture (counter exactly 4) goes
        // to the controller, since the block above did not send it. The counter then restarts.
        if (pageTurnCount >= 4) {
            if ((!zoomed) && (pageController != null)) {
                if (pageTurnCount == 4) {
                    if (touchFlag == false && BookCore.getSelectMode() == 0) {
                        if (bookmarkSyncPending && BookCore.getPageLayout() != 1) {
                            pageController.onTouch(event);
                        }
                    }
                }
            }
            pageTurnCount = 0;
        }

        boolean handleGesture = true;

        // Select modes 1 and 2: release shows the selection menu, a new down cancels the selection
        // and the controller gesture, and moves extend the selection to the text under the finger.
        if (!ignoreFingerMove && (BookCore.getSelectMode() == 2 || BookCore.getSelectMode() == 1)) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ||
                (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
                BookCore.setSelecting(true);
                int page = getCurrentPageIndex();
                jumpToPage(page, 0);
                BookCore.setSelecting(false);
                showMarkerMenu(1);
            }
            else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                resetZoomState();
                MotionEvent event2 = MotionEvent.obtain(1, 0, MotionEvent.ACTION_CANCEL, old_x, old_y, 0);
                pageController.onTouch(event2);
                event2.recycle();
                bookmarkSyncPending = false;
                returnTrue = true;
                handleGesture = false;
            }
            else {
                int top_y = getTopInset();

                // The character hit uses y minus the status bar inset, while selectTo receives the
                // raw y.
                int idx = BookCore.getCharIndexAt((int)event.getX(), ((int)event.getY()) - top_y);

                if (idx != BookCore.getSelectionStart() && idx != BookCore.getSelectionEnd() && idx != -1) {
                    if (BookCore.selectTo((int)event.getX(), (int)event.getY(), idx)) {
                        updateZoomDirection();

                        ((PageView)currentView).refresh();

                        ((PageView)currentView).postInvalidate();
                        getZoomViewInstance().switchOrientationAt((int)event.getX(), (int)event.getY());
                    }
                }
            }
        }
        else if (!ignoreFingerMove && (BookCore.getSelectMode() == 4 || BookCore.getSelectMode() == 3)) {
            // Handle drags in modes 3 and 4 go to handleTouch2, which decides whether the detector
            // runs.
            handleGesture = handleTouch2(event);
        }
        else if (BookCore.getSelectMode() == 6 || BookCore.getSelectMode() == 5) {
            // In modes 5 and 6, a new down clears the selection and swallows the gesture.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN ){
                resetZoomState();
                MotionEvent event2 = MotionEvent.obtain(1, 0, MotionEvent.ACTION_CANCEL, old_x, old_y, 0);
                pageController.onTouch(event2);
                event2.recycle();
                bookmarkSyncPending = false;
                returnTrue = true;
                handleGesture = false;
            }
        }

        if (handleGesture) {
            gestureDetector.onTouchEvent(event);
        }

        // A zoom change or the end of the gesture stops forwarding swipes for the rest of the
        // sequence.
        if (lastZoomed != zoomed ||
            (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ||
            (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            bookmarkSyncPending = false;
        }

        return returnTrue;
	}

	/**
	 * Trackball moves are scaled by 100 into pixels. When zoomed they pan and restart the recentre
	 * timer. In scroll mode 1, a mostly horizontal move turns one page if turns are enabled,
	 * honouring stopAtFirst and stopAtLast, then blocks turns for 500 ms; other motion pans. Other
	 * scroll modes also need |moveX| of at least 16, a trackball x of 0.16. Release toggles zoom
	 * at the screen centre.
	 */
	@Override
	public boolean onTrackballEvent(android.view.MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: {
                float moveX = event.getX() * 100;
                float moveY = event.getY() * 100;

                int nCurrentIndex = BookCore.getCurrentIndex();

                boolean hitStopFlag = false;

                if (this.zoomed) {
                    this.pageView.pan(moveX, moveY);
                    delayHandler.restartTimer();
                } else {
                    if (BookCore.scrollMode == 1) {
                        if (Math.abs(moveX) > Math.abs(moveY) && delayHandler.isEnabled()) {
                            // Positive x in a left-to-right book steps with code 6, which at index
                            // 0 is done only without stopAtFirst. In a right-to-left book it steps
                            // with code 5, which at the last index is done only without
                            // stopAtLast.
                            if (moveX > 0) {
                                if (!BookCore.isRightToLeft()) {
                                    if (nCurrentIndex > 0) {
                                        simulateSwipe(6);
                                    } else if (nCurrentIndex == 0) {
                                        if (!BookCore.settings.edge.stopAtFirst) {
                                            simulateSwipe(6);
                                        }
                                    }
                                } else {
                                    if (nCurrentIndex < BookCore.getPageCount() - 1) {
                                        simulateSwipe(5);
                                    } else if (nCurrentIndex == BookCore.getPageCount() - 1) {
                                        if (!BookCore.settings.edge.stopAtLast) {
                                            simulateSwipe(5);
                                        }

                                        hitStopFlag = true;
                                    }
                                }
                            } else {
                                if (BookCore.isRightToLeft()) {
                                    if (nCurrentIndex > 0) {
                                        simulateSwipe(6);
                                    } else if (nCurrentIndex == 0) {
                                        if (!BookCore.settings.edge.stopAtFirst) {
                                            simulateSwipe(6);
                                        }
                                    }
                                } else {
                                    if (nCurrentIndex < BookCore.getPageCount() - 1) {
                                        simulateSwipe(5);
                                        // Returning here skips delayHandler.scheduleReset().
                                        return true;
                                    } else if (nCurrentIndex == BookCore.getPageCount() - 1) {
                                        if (!BookCore.settings.edge.stopAtLast) {
                                            simulateSwipe(5);
                                            return true;
                                        }

                                        hitStopFlag = true;
                                    }
                                }
                            }

                            // 読後ガイドチェック
                            if (BookCore.settings.edge.stopAtLast &&
                                nCurrentIndex == BookCore.getPageCount() - 1 &&
                                hitStopFlag == true) {
                                mAfterReadGuideManager.onLastPageReached();
                            }

                            delayHandler.scheduleReset();
                        } else {
                            this.pageView.pan(moveX, moveY);
                        }
                    } else {
                        if (Math.abs(moveX) > Math.abs(moveY) && delayHandler.isEnabled()) {
                            if (!(Math.abs(moveX) < 16.0)) {
                                if (moveX > 0) {
                                    if (!BookCore.isRightToLeft()) {
                                        if (nCurrentIndex > 0) {
                                            simulateSwipe(6);
                                        } else if (nCurrentIndex == 0) {
                                            if (!BookCore.settings.edge.stopAtFirst) {
                                                simulateSwipe(6);
                                            }
                                        }
                                    } else {
                                        if (nCurrentIndex < BookCore.getPageCount() - 1) {
                                             simulateSwipe(5);
                                        } else if (nCurrentIndex == BookCore.getPageCount() - 1) {
                                            if (!BookCore.settings.edge.stopAtLast) {
                                                simulateSwipe(5);
                                            }

                                            hitStopFlag = true;
                                        }
                                    }
                                } else {
                                    if (BookCore.isRightToLeft()) {
                                        if (nCurrentIndex > 0) {
                                            simulateSwipe(6);
                                            return true;
                                        } else if (nCurrentIndex == 0) {
                                            if (!BookCore.settings.edge.stopAtFirst) {
                                                simulateSwipe(6);
                                                return true;
                                            }
                                        }
                                    } else {
                                        if (nCurrentIndex < BookCore.getPageCount() - 1) {
                                            simulateSwipe(5);
                                            return true;
                                        } else if (nCurrentIndex == BookCore.getPageCount() - 1) {
                                            if (!BookCore.settings.edge.stopAtLast) {
                                                simulateSwipe(5);
                                                return true;
                                            }

                                            hitStopFlag = true;
                                        }
                                    }
                                }

                                // 読後ガイドチェック
                                if (BookCore.settings.edge.stopAtLast &&
                                    nCurrentIndex == BookCore.getPageCount() - 1 &&
                                    hitStopFlag == true) {
                                    mAfterReadGuideManager.onLastPageReached();
                                }

                                delayHandler.scheduleReset();
                            }
                        }
                    }
                }
            }
			return true;

			case MotionEvent.ACTION_UP: {
                // Release toggles 1x/2x around the screen centre, as ENTER does around the view
                // centre.
                if (this.zoomEnabled) {
                    this.zoomed = !this.zoomed;

                    currentIndex = 0;

                    float newScale = this.zoomed ? 2.0f : 1.0f;
                    if (newScale < 1) {
                        newScale = 1;
                    }

                    float x = BookCore.screenWidth / 2.0F;
                    float y = BookCore.screenHeight / 2.0F;

                    PageView pv = (PageView) currentView;
                    pv.setZoom(x, y, newScale);

                    clearPendingJump();
                    pv.setRedraw(-1);
                    zoomScale = newScale;
                }

                return true;
            }
		}
		return false;
	}

	/**
	 * Before API 24, the isReversed reload waits for window focus instead of running in onResume.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (isReversed && hasFocus) {
                ignoreEvents = true;
                this.lastTapTime = 0;
                reloadContents(true);
                isReversed = false;
            }
        }
    }

    /**
     * Posts bookmarkRunnable at most once for each markRestartRequested; it is called when the
     * start animation has already been used.
     */
    public void flushPendingRedraw() {
        if( isSearching == true ) {
			mainHandler.post( bookmarkRunnable );
        }
        isSearching = false;
    }

    /**
     * Relays out only when no load runs, the root has a positive size, and that size differs from
     * both BookCore's view size and the last size handled here. For example, a second call at
     * 1080x1920 after one at that size does nothing.
     */
    @Override
    public void redrawBook() {
        if (flingThread != null && flingThread.isAlive()) {
            return;
        }

        if (BookCore.isLoading()) {
            return;
        }

		ViewBounds.Size rect = ViewBounds.measure(this, R.id.vj_layout_main_root);

		if (rect.getWidth() > 0 && rect.getHeight() > 0 &&
			(BookCore.getViewWidth() != rect.getWidth() || BookCore.getViewHeight() != rect.getHeight()) &&
			(layoutBounds.getWidth() != rect.getWidth() || layoutBounds.getHeight() != rect.getHeight()))	{
            layoutBounds.setWidth(rect.getWidth());
            layoutBounds.setHeight(rect.getHeight());

			resetDisplay();
		}
	}

    /**
     * Jumps to BookCore's index page from the table of contents. A zoomed view is unzoomed,
     * redrawn and reset to its origin; otherwise the jump updates the spread position and
     * refreshes.
     */
    @Override
    public void sendIndexPage(int paramInt) {
        boolean bCanceled = false;
        if (zoomed) {
            zoomed = false;

            bCanceled = true;

            zoomScale = 1;
        }

        int index = BookCore.getIndexPage();

        if (bCanceled) {
            updatePageView(index);
            ((PageView)currentView).resetPosition();
        } else {
            jumpToPage(index, 0);
            updateSpreadPosition();
        }

        if (!bCanceled) {
            ((PageView)currentView).refresh();
            ((PageView)currentView).postInvalidate();
        }
    }

    static PointF touchPoint = new PointF();
    LoadTask progressThread;
    boolean restartPending;
    private View overlayView;

    /**
     * Shows the loading progress and either restarts the viewer (book still
     * loading with auto resume) or starts the progress thread.
     */
    void showProgressAndLoad() {
        // If a load is running with autoResume, the viewer restarts. Without autoResume the
        // request is dropped and the running load is left alone.
        boolean alreadyLoaded = BookCore.isLoading() && autoResume;
        boolean requestedReopen = BookCore.isLoading() && !autoResume;
        if (requestedReopen) {
            LogUtil2.debug(LOG_TAG, "Loading now!!");
            return;
        }

        dialogPending = true;
        dialogId = autoResume ? 0 : 1;

        if (progressHolder == null) {
            progressHolder = (ViewGroup) findViewById(R.id.LinearLayoutProgressHolder);
        }

        // The page slider stays visible on the SO-01B model only.
        if (!"SO-01B".equals(Build.MODEL)) {
            PageRequester controller = pageController;
            if (controller != null) controller.getPageSlider().setVisibility(View.GONE);
        }
        progressHolder.setVisibility(View.VISIBLE);

        if (alreadyLoaded) {
            autoResume = true;
            BookCore.setLoading(false);
            restartViewer();
        } else {
            startProgressThread();
        }
    }
    
    /**
     * Compares the bookmark controller's current position with the view's. If they differ, and in
     * a fixed spread layout are not in the same spread, the view's position becomes the bookmark
     * position; otherwise a pending jump is applied. Pages 3 and 4 share a spread because (3+1)/2
     * and (4+1)/2 are both 2.
     */
    public void updateSpreadPosition() {
    	SyncRecord pos = createViewState();
    	int cPage = mController.currentPos.getKind();
    	int cCalc = BookCore.toPageIndex(mController.currentPos.getPosition());
    	int oPage = pos.getKind();
    	int oCalc = BookCore.toPageIndex(pos.getPosition());
    	boolean checkPage = (BookCore.getSpreadMode()==2)&&(BookCore.isFixedLayout());
    	if (checkPage)
    		checkPage = ((cPage + 1)/2 == (oPage + 1)/2);
    	if ((cCalc != oCalc)&&(!checkPage)) {
    		getBaseController().setBookmarkPosition(pos);
    	} else {
    		if (getBaseController().getJumpMode() != 0)
    			getBaseController().applyJump();
    	}
    }

    /**
     * Redraws the current page and refreshes the page controller.
     */
    public void resetPagePosition() {
    	BookCore.resetState();
    	jumpToPage(getCurrentPageIndex(), 0);
    	pageController.refresh();
    }

    /**
     * Waits for a running progress thread, then starts a new one.
     */
    void startProgressThread() {
        if (progressThread != null) {
            try {
                LogUtil2.debug("progressThread::join");
                // The previous load is interrupted first, so a wait for a dialog answer, which
                // this blocked thread could not deliver, ends. This blocks the calling thread until
                // the previous load finishes, so two LoadTasks never run together. If the wait is
                // interrupted, no new task is started.
                progressThread.interrupt();
                progressThread.join();
            } catch (InterruptedException e) {
                LogUtil2.debug("progressThread::joinError" + e);
                LogUtil2.printStackTrace(e);
                return;
            }
        }
        BookCore.prepareLoading();
        progressThread = new LoadTask(loadHandler);
        // A pending jump forces a full resume and clears the loading flag.
        if (mJumpInfo != null) {
            BookCore.setLoading(false);
            autoResume = true;
        }
        progressThread.start();
    }
    
    public void showAfterReadGuide() {
        if (BookCore.isLastPage()) {
            // Direction type 2 shows the guide pointing left; any other type points it right.
            if (2 == pageController.getPageSlider().getDirectionType()) {
                mAfterReadGuideManager.showGuidanceToast(GuidanceDirection.LEFT);
            } else {
                mAfterReadGuideManager.showGuidanceToast(GuidanceDirection.RIGHT);
            }
        }
    }

    /**
     * Feeds the page slider: reflowable books use a 0 to 100 percent scale, and fixed layouts use
     * page indexes.
     */
    private class PageInfoProvider implements PageAccess {
        @Override
        public int getContentsMax() {
            // Fixed layouts return the last page index, counted in spreads in spread mode 2; for
            // example, 41 pages give (41+1)/2 - 1 = 20.
            int maxPage = 100;
            if (BookCore.isFixedLayout()) {
                maxPage = getTotalPages();
                if (BookCore.getSpreadMode() == 2) {
                    maxPage = (maxPage + 1) / 2;
                }
                maxPage--;
            }
            return maxPage;
        }

        @Override
        public int getCurrentPage() {
            int currentPage = 0;
            if (BookCore.isFixedLayout()) {
                currentPage = getCurrentPageIndex();
            } else {
                currentPage = (int) getProgressPercent();
            }
            return currentPage;
        }

        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public ViewerSettings.Direction getDirection() {
            ViewerSettings.Direction direction;
            if (BookCore.isVertical()) {
                direction = ViewerSettings.Direction.VERTICAL;
            } else {
                direction = ViewerSettings.Direction.HORIZON;
            }
            return direction;
        }

        @Override
        public PageAccess.PageUnit getPerType() {
            PageAccess.PageUnit type;
            if (BookCore.isFixedLayout()) {
                type = PageAccess.PageUnit.PAGE;
            } else {
                type = PageAccess.PageUnit.PERCENT;
            }
            return type;
        }

        @Override
        public int getDispPageCount() {
            return 1;
        }

        @Override
        public void jumpPage(double targetPage) {
        	// The slider value is passed on as an int, read as percent or page according to
        	// getPerType.
        	setPageByPercent((int)targetPage);
        }

        @Override
        public void nextPage() {
            execTurnPage(PageTurnKey.GO_NEXT_PAGE);
        }

        @Override
        public void prevPage() {
            execTurnPage(PageTurnKey.GO_PREV_PAGE);
        }
        
    }

    /**
     * Scans the shelf bookmarks for ones on the current view. Fixed layouts match by page index,
     * by spread ((index+1)/2) in spread mode 2; reflowable books match a bookmark from the current
     * position up to the page end. scroll picks which flag a hit sets. With spread, a second match
     * by bookmark page number in the same spread sets the other flag. Bookmark read errors are
     * logged.
     */
    private void getBookmarkExistPage(boolean spread, boolean scroll, boolean exist[], boolean spreadNow[]) {
        try {
            ArrayList<SyncRecord> bookmarkList = BookmarkStore.getInstance().getShelfBookmarks(viewerContents.getTitleId(), viewerContents.getVolNo(), viewerContents);
            for (int i = 0; i < bookmarkList.size(); i++) {
                int bmpage = 0;
        		long targetPageIndex = BookCore.toPageIndex(bookmarkList.get(i).getPosition());
        		int pageIndex = getCurrentPageIndex();
        		if (BookCore.isFixedLayout()) {
            		if (BookCore.getSpreadMode() == 2) {
            			bmpage = 1;
            			targetPageIndex=((targetPageIndex + bmpage)/2);
            		}
            		if (targetPageIndex == pageIndex) {
                		bmpage = 1;
            		} else {
                		bmpage = 0;
            		}
            	} else {
            		int to = BookCore.getPageEndPosition();
                	if ((pageIndex <= targetPageIndex)&&(targetPageIndex < to)) {
                		bmpage = 1;
                	} else {
                		bmpage = 0;
                	}
            	}
				if (bmpage != 0) {
					if(!scroll){
						exist[0] = true;
					} else {
						spreadNow[0] = true;
					}
				}
				if (spread) {
					long targetPageIndex2 = bookmarkList.get(i).getKind();
					int nowPageIndex = BookCore.getCurrentPageNumber();
					boolean canMark = (BookCore.isFixedLayout() && ((targetPageIndex2 + 1)/2 == (nowPageIndex + 1) / 2));
					if (canMark) {
						if(!scroll){
							spreadNow[0] = true;
						} else {
							exist[0] = true;
						}
					}
				}
            }
        } catch (BookmarkException e) {
            LogUtil2.logWarn("isBookmarkExistPage", "BookmarkException");
        }
    }
    
    /**
     * Encodes the flags: both set gives {1,0}, only existC gives {0}, only existS gives {1}, and
     * neither gives null (no animation).
     */
    private int[] createBookmarkPageInfo(boolean existS, boolean existC) {
    	if(existC&&existS) {
    		int[] retLeft = {1,0};
    		return retLeft;
    	}
    	if(existC&&!existS) {
    		int[] retLeft = {0};
    		return retLeft;
    	}
    	if(!existC&&existS) {
    		int[] retLeft = {1};
    		return retLeft;
    	}
    	return null;
    }

    private int[] isDisplayBookmarkAnimation(boolean spread, boolean scroll) {
        return getBookmarkExistPage(spread, scroll);
    }

    /**
     * Adds a marker with no replaced marker and returns handleMarkerResult's status.
     */
    private int findMarkerIndex(PurchaseItem marker, String uuid, int limit, ArrayList<PurchaseItem> markers) {
        return handleMarkerResult(marker, uuid, limit, markers, null);
    }

    private int getCurrentPageIndex() {
        return BookCore.getCurrentPosition();
    }

    private void stopBookmarkAnimation() {
        cancelBookmarkAnimation();
    }

    private boolean isZooming() {
        return zoomed || BookCore.scaleMode == 1;
    }

    private void onPageEvent(int page) {
    }

    /**
     * Redraws the stored page through updatePageView, or -1 while BookCore is busy.
     */
    private void clearPendingJump() {
        updatePageView(-1);
    }

    /**
     * Moves to the page (a view page index); direction is the kind of move (0: a jump). False when
     * the engine is busy or the page lies outside the book.
     */
    private boolean jumpToPage(int page, int direction) {
        // The page is checked against getTotalPages, which counts fixed or reflowed pages; its -1
        // without a book rejects every page.
        if (BookCore.isBusy() || page < 0 || page >= getTotalPages()) {
            return false;
        }
        pageIndex = page;
        BookCore.setCurrentPage(page);
        updatePageView(page);
        return true;
    }

    /** Hides the soft keyboard of the memo editor. */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /** Whether the window covers the status bar. */
    private boolean isFullScreen() {
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** Shows the page with the zoom reset. */
    private void showPageUnzoomed(int page) {
        resetZoomState();
        updatePageView(page);
    }

    private boolean isIndexEnabled() {
        return true;
    }

    public boolean isSyncDialogShown() {
        return isClosing;
    }

    @Override
    public void checkDisplaySyncDialog() {
        super.checkDisplaySyncDialog();
    }

    /**
     * Clears the selection and menus through hideOverlays; zoomed and zoomScale are left
     * unchanged.
     */
    public void resetZoomState() {
        hideOverlays(false);
    }

    /**
     * Only sets isSearching, which flushPendingRedraw consumes.
     */
    public void markRestartRequested() {
        isSearching = true;
    }

    public void setSyncDialogShown(boolean isShown) {
        isClosing = isShown;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        inMultiWindowMode = isInMultiWindowMode;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void onEmptyEvent() {
    }

    private void onRedrawEvent() {
    }
    
    /**
     * Whether the text runs vertically.
     */
    @Override
    public boolean direction() {
        return BookCore.isVertical();
    }

    @Override
    protected void forcedTerminationViewer() {
        finishViewer(true);
    }

    @Override
    public boolean isDisplayDialog() {
        return displayDialog;
    }

    @Override
    public boolean isContentsZooming() {
        return (zoomEnabled &&
                zoomed);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        super.onMenuItemSelected(featureId, item);
        return true;
    }

    /**
     * Menu items are consumed here without reaching the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    public void onClose(View view) {
        finishViewer(true);
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public boolean isCover() {
        return BookCore.isCover();
    }
    
    @Override
    public int width() {
        return BookCore.getWidth();
    }
    
    private class MarkerListener implements MarkerAccess {
        @Override
        public boolean isEnable() {
        	return !(BookCore.isFixedLayout());
        }

        @Override
        public void jumpToMarker(PurchaseItem dest) {
            // The marker's start offset is used directly as the page number, and a zoomed view is
            // only redrawn at it.
            if (!BookCore.isLoading() && !ignoreEvents) {
            	int to = (int) dest.getStartOffset();
            	if(to <= -1){
            		LogUtil2.error("MarkerOffsetNG:" + to);
            		return;
            	}
                if (zoomed) {
                    zoomed = false;
                    zoomScale = 1.0f;
                    updatePageView(to);
                } else {
                    jumpToPage(to, 0);
                    pageController.refresh();
                }
                setSyncDialogShown(true);
            }
        }

        /**
         * After markers change, they are loaded again and the current page is redrawn unzoomed.
         */
        @Override
        public void markerRenewal() {
            if (zoomed) {
                zoomed = false;
                zoomScale = 1.0f;
                clearPendingJump();
            }
            BookCore.reloadMarkers(viewerContents);
            jumpToPage(getCurrentPageIndex(), 0);
            pageController.refresh();
        }

    }
    
    /**
     * Reloads the markers after a sync and redraws the page.
     */
    private class SyncMarkerListener implements SyncMarkerAccess {
        @Override
        public boolean isEnable() {
        	return !(BookCore.isFixedLayout());
        }

        @Override
        public void completeSyncMarker() {
            BookCore.reloadMarkers(viewerContents);
            if (zoomed) {
                zoomed = false;
                zoomScale = 1.0f;
                clearPendingJump();
            } else {
                jumpToPage(getCurrentPageIndex(), 0);
            }
            // pageIndex is clamped at 0 before it is handed to the page view.
            if (pageIndex < 0) {
                pageIndex = 0;
            }
            ((PageView) currentView).setRedraw((int)pageIndex);
            ((PageView) currentView).prepareRedraw();
            ((PageView) currentView).postInvalidate();
        }
    }

    
    /**
     * Listener for jumping to bookmarks.
     */
    private class BookmarkJumpListener implements JumpAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        /**
         * BookMark objects are not handled; bookmark jumps arrive as SyncRecord through
         * bookMarkModelJump.
         */
        @Override
        public void bookMarkJump(BookMark bookmark) {
        	
        }
        
        @Override
        public void bookMarkModelJump(SyncRecord pos) {
        	doBookmarkAccessJumpToBookmark(pos);
        }

        @Override
        public void pageJump(int page) {
            jumpToPage(page, 0);
        }
    }
    
    private class ViewerStatusProvider implements ContentInfoAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public ViewerStatus getViewerStatus() {
            return doContentInformationGetViewerStatus();
        }
    }

    private class BookmarkPositionListener implements BookmarkAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public SyncRecord getCurrentPos() {
            return createViewState();
        }

        @Override
        public BookMark getCurrentBookmark() {
            return null;
        }

        @Override
        public void jumpToBookmark(SyncRecord bookMark) {
            doBookmarkAccessJumpToBookmark(bookMark);
        }
    }

    private class AlwaysEnabledListener implements ReadModeAccess {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class AlwaysEnabled implements ShareAccess {
        @Override
        public boolean isEnable() {
            return true;
        }
    }


    
    private class IndexListener implements IndexAccess {
        @Override
        public boolean isEnable() {
            return isIndexEnabled();
        }

        @Override
        public boolean showIndexes() {
            return updateIndexDialog();
        }
    }

    /**
     * Handles the search bar: header layout, next and previous hits and the
     * not-found toast.
     */
    private class SearchListener implements SearchAccess {
        @Override
        public boolean isEnable() {
        	return !(BookCore.isFixedLayout());
        }

        /**
         * Search mode 12 is set while searching and 11 after it, and the search header takes space
         * from the view during the search.
         */
        @Override
        public void startSearch() {
            PageView view = (PageView) currentView;
            view.setSearchMode(12);
            applyHeaderLayout(true);
        }

        @Override
        public void endSearch() {
            applyHeaderLayout(false);
            PageView view = (PageView) currentView;
            view.setSearchMode(11);
            resetPagePosition();
            if (toast != null) {
                toast.cancel();
            }
        }

        @Override
        public boolean nextSearch(String anchor) {
            // A next hit resolves anchors and may show the after-reading guide; a miss shows a
            // not-found toast.
            boolean res = jumpToAnchor(anchor);
            if (res) {
                PageView view = (PageView) currentView;
                view.setSearchMode(12);
                notifyPageRate();
                showAfterReadGuide();
            } else {
                try {
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    toast = CustomToast.makeText(getApplicationContext(), getString(R.string.WD0815), Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception e) {
                    // noop
                }
            }
            return res;
        }

        @Override
        public boolean prevSearch(String anchor) {
            boolean res = jumpToAnchorOnView(anchor);
            if (res) {
                PageView view = (PageView) currentView;
                view.setSearchMode(12);
                notifyPageRate();
            } else {
                try {
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    toast = CustomToast.makeText(getApplicationContext(), getString(R.string.WD0815), Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception e) {
                    // noop
                }
            }
            return res;
        }

        /**
         * Relays out with or without the search header, whose height is the headerHeight resource
         * times the screen density (48 at density 2.0 is 96 px). A zoomed view is unzoomed and
         * only redrawn at the layout position; otherwise the move goes through jumpToPage.
         */
        private void applyHeaderLayout(boolean applyHeader) {
        	int i = 0;
            if (zoomed) {
                zoomed = false;
                zoomScale = 1.0f;
                i = 1;
            } 
            ViewBounds.Size layout = ViewBounds.measure(PhoenixViewer.this, R.id.vj_layout_main_root);
            int w = layout.getWidth();
            int h = layout.getHeight();
            
            int Height = 0;
            if (applyHeader) {
                int textSize = (int) (Integer.parseInt(ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("headerHeight").trim()) * getResources().getDisplayMetrics().density);
                Height = textSize;
            } 
            BookCore.setHeaderHeight(Height);
            BookCore.setViewSize(w, h);
            BookCore.relayout();
            if (0 == i) {
            	jumpToPage(BookCore.getLayoutPosition(), 0);
            } else {
            	updatePageView(BookCore.getLayoutPosition());
            }
        }
    }

    static String bookTitle;
    private boolean firstDisplay = true;
    private float pageOffset = 0.0f;
    private float scale = 1.0f;
    private int orientation;
    private int maxTextureSize;

    /**
     * Background load. run() opens the book or relays it out and reports through sendTotal to
     * loadHandler: 0 start, 4 font download, 3 ask about fonts, 5 download failed, 6 font
     * declined, 2 loading, 7 and 8 errors, and a final 20, 21 or 101. Dialog codes block this
     * thread until a dialog button sets answerReceived.
     */
    private class LoadTask extends Thread {
        int phase;
        int result;
        Handler handler;

        LoadTask(Handler l) {
            handler = l;
        }

        /**
         * Posts one code under the Bundle key "total". handler is cleared when run ends, so no
         * code can be sent after that.
         */
        public void sendTotal(int total) {
            Message sendMsg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("total", total);
            sendMsg.setData(data);
            handler.sendMessage(sendMsg);
        }

        /**
         * Like sendTotal, with a message in Message.obj, which code 7 reads.
         */
        public void sendError(int total, String message) {
            Message sendMsg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("total", total);
            sendMsg.setData(data);
            sendMsg.obj = message;
            handler.sendMessage(sendMsg);
        }

        @Override
        public void run() {

            // Phase 1 marks a load in progress, and the final code is sent only while it is still
            // 1.
            setPhase(1);
            sendTotal(0);
            // 21 is the final code whenever status is neither 0 nor 101.
            int errorCode = 21;
            int status = 0;

            try {
                // For a full open, the file path, index and name come from bookUri.
                if (autoResume && bookUri != null) {
                    bookPath = bookUri.toString();
                    BookCore.filePath = bookPath;
                    BookCore.fileIndex = 0;
                    BookCore.fileName = bookUri.getLastPathSegment();
                }

                if (bookPath != null) {
                    String[] paths = bookPath.split("/");
                    // Writing direction: a value saved for this book wins. Otherwise the default
                    // is stored and applied, or 1 is applied when no settings exist.
                    if (autoResume) {
                        if (BookCore.containsKey(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction")) {
                            BookCore.setKumiDirection(BookCore.getInt(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction"));
                        } else if (BookCore.settings != null) {
                            BookCore.putInt(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction", BookCore.getDefaultKumiDirection());
                            BookCore.setKumiDirection(BookCore.getDefaultKumiDirection());
                        } else {
                            BookCore.putInt(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".kumi_direction", BookCore.getDefaultKumiDirection());
                            BookCore.setKumiDirection(1);
                        }

                        if (BookCore.openBook(viewerContents, getApplicationContext(), PhoenixViewer.super.getSampleContents()) == true) {
                            BookCore.setBookInfo(viewerContents);

                            // Condition classes are matched exactly: Unavailable needs nothing,
                            // Font may download and ask, Split asks first, and Full sets
                            // full-screen mode.
                            BookState.BookCondition bookCondition = BookState.condition;
                            if (bookCondition.getClass() == BookState.UnavailableCondition.class) {
                                // nothing to prepare for this condition
                            } else if (bookCondition.getClass() == BookState.FontCondition.class) {
                                if (!BookCore.isPrepared()) {
                                    sendTotal(4);
                                    if (BookCore.downloadFont(getString(R.string.vj_font_downloadurl)) < 0) {
                                        if (bookCondition.canAsk()) {

                                            answerReceived = false;
                                            sendTotal(5);
                                            // wait until the user has answered the dialog
                                            do {
                                                Thread.yield();
                                                sleep(500);
                                            } while (answerReceived == false);
                                            answerReceived = false;

                                            // A declined font sets status -1, which skips loading.
                                            if (BookState.condition.isDeclined()) {
                                                status = -1;
                                            }
                                        }
                                    }
                                }
                                if (status != -1) {
                                    BookCore.setFullScreenMode(false);
                                }
                            } else if (bookCondition.getClass() == BookState.SplitCondition.class) {
                                if (!BookCore.isPrepared()) {

                                    answerReceived = false;
                                    sendTotal(3);
                                    do {
                                        Thread.yield();
                                        sleep(500);
                                    } while (answerReceived == false);
                                    answerReceived = false;

                                    if (askUserAnswer) {
                                        sendTotal(4);
                                        if (BookCore.downloadFont(getString(R.string.vj_font_downloadurl)) < 0) {
                                            if (BookState.condition.canAsk()) {
                                                answerReceived = false;
                                                sendTotal(5);
                                                do {
                                                    Thread.yield();
                                                    sleep(500);
                                                } while (answerReceived == false);
                                                answerReceived = false;

                                                if (BookState.condition.isDeclined()) {
                                                    status = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (status != -1) {
                                    BookCore.setFullScreenMode(false);
                                }
                            } else if (bookCondition.getClass() == BookState.FullCondition.class) {
                                BookCore.setFullScreenMode(true);
                            }

                            // The load proper: view size, prepare and load. The last access page
                            // then becomes pageIndex, converted for fixed layouts (from the spread
                            // in spread mode 2), with a negative value giving 0.
                            if (status != -1) {
                                if (!BookCore.isCanceled()) {
                                    BookCore.beginLoad();
                                    sendTotal(2);
                                    BookCore.reset();
                                    ImageScale.setMode(BookCore.isFixedLayout() ? ImageScale.Mode.ORIGINAL : ImageScale.fromValue(BookCore.displaySettings.getScaleValue()));
                                    ViewBounds.Size bound = ViewBounds.measure(PhoenixViewer.this, R.id.vj_layout_main_root);
                                    BookCore.setViewSize(bound.getWidth(), bound.getHeight(), BookCore.isFixedLayout() && viewerConfig.isSpread());
                                    BookCore.prepare();
                                    status = BookCore.load();
                                    int lastPage = BookCore.getPage(paths[paths.length - 2] + "_" + paths[paths.length - 1] + ".last_access_page");
                                    BookCore.lastAccessPage = lastPage;
                                    if (BookCore.isFixedLayout()) {
                                        if (BookCore.getSpreadMode() == 2) {
                                            lastPage = BookCore.toPageIndex((BookCore.getCurrentPage() - 1) / 2);
                                        } else {
                                            lastPage = BookCore.toPageIndex(BookCore.getCurrentPage());
                                        }
                                    }
                                    pageIndex = lastPage < 0 ? 0 : lastPage;
                                }
                            } else {

                                // A declined font shows the missing-font dialog and waits for its
                                // button.
                                if (BookState.condition.isDeclined()) {
                                    answerReceived = false;
                                    sendTotal(6);
                                    do {
                                        Thread.yield();
                                        sleep(500);
                                    } while (answerReceived == false);
                                    answerReceived = false;
                                }
                            }

                            BookCore.saveBookInfo(viewerContents);
                        }
                    } else {
                        // Relayout path: load again at the current size and convert a pageIndex
                        // beyond the int range.
                        BookCore.reset();
                        ViewBounds.Size bound = ViewBounds.measure(PhoenixViewer.this, R.id.vj_layout_main_root);
                        BookCore.setViewSize(bound.getWidth(), bound.getHeight(), BookCore.isFixedLayout() && viewerConfig.isSpread());
                        BookCore.prepare();
                        status = BookCore.load();
                        if (pageIndex > Integer.MAX_VALUE) {
                            int page = BookCore.toPage(pageIndex);
                            if (BookCore.isFixedLayout()) {
                                if (BookCore.getSpreadMode() == 2) {
                                    page = BookCore.toPageIndex((BookCore.getCurrentPage() - 1) / 2);
                                } else {
                                    page = BookCore.toPageIndex(BookCore.getCurrentPage());
                                }
                            }
                            pageIndex = page < 0 ? 0 : page;
                        }
                    }
                }
            } catch (ContentException ex) {
                // Content errors are reported as code 7 and number format errors as code 8, each
                // with its message. Other exceptions are logged and set status to 21.
                sendError(7, ex.getMessage());
            } catch (java.lang.NumberFormatException ex) {
                sendError(8, ex.getMessage());
            } catch (java.lang.Exception ex) {
                LogUtil2.errorWithTag(LOG_TAG, "Exception(" + ex.getMessage() + ")");
                status = errorCode;
            } finally {
                if (!BookCore.isClosed()) {
                    if (phase == 1) {
                        // Status 0 gives 20, 101 gives 101 and anything else 21; cancellation
                        // overrides with 101. A closed book ends the load without sending a final
                        // code.
                        result = status == 0 ? 20 : errorCode;
                        if (status == 101) {
                            result = 101;
                        }
                        if (BookCore.isCanceled()) {
                            result = 101;
                        }
                        BookCore.finishLoad();
                        sendTotal(result);
                        setPhase(0);
                    }
                } else {
                    BookCore.finishLoad();
                    setPhase(0);
                }
            }
            handler = null;
        }

        public void setPhase(int ph) {
            phase = ph;
        }

    }

	/**
	 * Calls the base class deploy directly.
	 */
	private void superDeploy(ViewerAccess target) {
		super.deploy(target);
	}

}
