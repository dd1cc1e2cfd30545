package jp.co.gartevex.ttt.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerActivity;
import jp.telbevo.reader.commonmenu.viewer.SelectEndMarker;
import jp.telbevo.reader.commonmenu.viewer.SelectStartMarker;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtils;
import jp.co.welrirel.android.xmdf.BookMark;

import k8.BookmarkJumpAddon;

import l9.PageScroller;
import l9.SizeAwareLayout;

import q9.BookState;

/**
 * Reader activity that connects gestures, page moves, load-progress messages and marker memo
 * dialogs to the static BookCore state. All handlers here run on the UI thread's Handler.
 */
public class PhoenixViewer extends CommonViewerActivity {
    private static q9.Logger logger = new q9.Logger("PhoenixViewer");
    /**
     * Shared scratch and tap-position state is static, so it is shared by every instance of this
     * activity in the process.
     */
    static PointF scratchPoint = new PointF();
    public static boolean forceFlag = false;
    static String searchWord;
    static boolean searchStarted = false;
    /**
     * The last saved tap position, replayed by viewSizeChangeListener after a resize.
     */
    private static float savedX = 0, savedY = 0;
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    public i9.SelectionPopup popupMenu;
    public final int readyTotal = 20;
    public final int dialogRequest = 16;
    public final int maxPages = 100;
    private int pageLimit = 100;
    private ViewFlipper viewFlipper = null;
    private View currentView = null;
    private int currentIndex = 0; // flipper view position
    private int[] pageIds = null; // flipper view id
    private int currentPage = 0; // currentView display page
    private int columnCount = -1;
    /**
     * Page waiting to be shown, or -1 for none.
     */
    private int pendingPage = -1;
    private BookState bookState = null;
    private boolean firstLaunch = true;
    private GestureDetector gestureDetector;
    private boolean isReversed = false;
    boolean isHorizontal = false;
    boolean askUserAnswer = false;
    boolean answerReceived = false;
    LoadTask flingThread;
    private boolean isInvalidUri = false;
    private jp.telbevo.reader.viewer.BookInfo viewerContents = null;
    private jp.telbevo.reader.viewer.config.ViewerConfig viewerConfig = null;
    private boolean finished = false;
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    private long pageIndex;
    private PowerManager.WakeLock wakeLock = null;
    private int lastPage = 0;
    private ViewGroup progressHolder = null;
    private float scrollOffset = 0;
    private float zoomScale = 1.0f;
    private float pendingZoom = -1f;
    private ScrollTask overlay;
    private boolean zoomEnabled = true;
    private PageView pageView = null;
    // Popup dialogs
    private Dialog aboutDialog = null;
    private Dialog memoDialog = null;
    private Dialog confirmDialog = null;
    private int dialogState = 0;
    private boolean isConfigChanged = true;
    private PageRequester pageController = null;
    private PageScroller.MoveEvent firstPageInfo = null;
    private PageScroller.MoveEvent lastMove = null;
    /**
     * -1 marks that no touch-down has been recorded.
     */
    private float downX = -1, downY = -1;
    private boolean bookmarkSyncPending = false;
    private boolean autoResume = true;
    private int pageTurnCount = 0;
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog activeDialog = null;
    /**
     * -1 is the reset value. computeTargetPage compares the current zoom offset against it
     * exactly.
     */
    private float originX = -1;
    private Toast toast = null;
    private boolean zoomed = false;
    private boolean syncDialogChecked = false;
    private boolean autoSaveEnabled = true;
    private boolean isSearching = false;
    private Handler mainHandler = new Handler();
    private View commonMenuView = null;
    private View commonMenuSubView = null;
    private final int leftCode = 0x01;
    private final int pageBorder = 0x02;
    private Handler handler2 = new Handler();
    private Point selectPoint = null;
    private boolean jumpPending = false;
    private Dialog markerDialog = null;
    private boolean hasSelection = false;
    private AlertDialog errorDialog = null;
    private w8.Bookmark pendingMarker = null;
    private n8.MarkerHelper markerHelper = null;
    private boolean dialogPending = false;
    private boolean isLoaded = false;
    private int dialogId = -1;
    private boolean dialogShown = false;
    private AlertDialog alertDialog = null;
    private boolean ignoreEvents = false;
    private String selectedText = null;
    private String searchText = null;
    private String memoText = null;
    /**
     * Saves the reading position before refreshing the bookmark display.
     */
    private Runnable bookmarkRunnable = new Runnable() {
        @Override
        public void run() {
            saveLastAccessPage();
            displayBookmark(false);
        }
    };
    private h9.LayoutUtil.Size layoutBounds = new h9.LayoutUtil.Size(0, 0);
    private long lastTapTime = 0;
    /**
     * Delay of 500, passed to DelayHandler.
     */
    DelayHandler delayHandler = new DelayHandler(500);
    /**
     * Every callback returns early while ignoreEvents is set, so touches are swallowed during
     * reloads.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            if (ignoreEvents) {
                return true;
            }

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
                h9.Log.debug("ViewInvisible");
                return false;
            }
            // アニメーション中、またはページ移動中は以降処理を行わない
            if (pageController.isAnimating() || (firstPageInfo != null)) {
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
                    if (jp.co.gartevex.ttt.core7.BookCore
                            .getLayoutMode() != 1) {
                        // 拡大する
                        pageController.setZoomMode(4);
                    }

                    zoomed = true;
                }
                // Double tap toggles between exactly 1x and 2x, centred on the tap point.
                float scale = zoomed ? 2 : 1;
                if (scale < 1) {
                    scale = 1;
                }
                currentIndex = 0;

                float x = event.getX();
                float y = event.getY();
                ((PageView) currentView).zoomAt(x, y, scale);
                zoomScale = scale;
            }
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

        @Override
        public boolean onDown(MotionEvent arg0) {
            if (ignoreEvents) {
                return true;
            }
            // Pending scroll is scheduled only for reflowable content, with no text selection
            // active and no sample content.
            if (!jp.co.gartevex.ttt.core7.BookCore.isFixedLayout()) {
                if (jp.co.gartevex.ttt.core7.BookCore.getSelectMode() == 0
                        && !getSampleContents()) {
                    schedulePendingScroll(arg0);
                }
            }
            return super.onDown(arg0);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // GestureDetector can deliver a null start event, so such flings are dropped.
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
                h9.Log.debug("ViewInvisible");
                return false;
            }
            // In layout mode 1 a fling turns the page only when it travels more than a fifth of
            // the view width. For example, a view width of 1080 needs more than 216 px. Other
            // layouts turn on any fling.
            if (jp.co.gartevex.ttt.core7.BookCore
                    .getLayoutMode() == 1) {
                // 1/5よりもfling幅が大きかったら改页を実施する
                if (!zoomed
                        && !isVisibleViewerMenu()
                        && (jp.co.gartevex.ttt.core7.BookCore.getViewWidth() != 0)) {
                    float len = e2.getX() - e1.getX();
                    float limit = jp.co.gartevex.ttt.core7.BookCore.getViewWidth() / 5F;
                    if (Math.abs(len) > limit) {
                        pageController.onFling(e1, e2,
                                velocityX, velocityY);
                    }
                }
            } else {
                // 改页
                if (!zoomed && !isVisibleViewerMenu() &&
                        (jp.co.gartevex.ttt.core7.BookCore
                                .getViewWidth() != 0)) {
                    pageController.onFling(e1, e2, velocityX,
                            velocityY);
                }
            }

            if (zoomed) {
                int newIndex = 0;
                newIndex = computeTargetPage(((PageView) currentView).getOx());
                // newIndexが0の場合は次ページへ移動しない。
                if (newIndex != 0) {
                    currentIndex = 0;
                    zoomScale = 1.0f;
                    zoomed = false;

                    originX = -1;
                    ((PageView) currentView).resetZoom();
                    updatePageView(newIndex);
                    jumpToPage(newIndex, 0);
                    if (jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() != 1) {
                        jp.co.gartevex.ttt.core7.BookCore.refreshLayout();
                    }
                    ((PageView) currentView).postInvalidate();

                    showAfterReadGuide();
                }
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        // ズーム中に端までスクロールした場合の移動先ページを返す。移動しない場合は0
        private int computeTargetPage(float offsetX) {
            // Returns the page to move to when a zoomed view is flung at its edge, or 0 for no
            // move, so callers treat 0 as "stay". The edge is found from offsetX. 0 is the left
            // edge. The right edge is reached when offsetX plus the view width equals the zoomed
            // width, cast to int. For example, with a view width of 1080 and zoomScale 2 the
            // zoomed width is 2160, so offsetX must be exactly 1080.0.
            int result = 0;
            int target;
            // 1:次ページへ 2:前ページへ
            int direction;

            if (offsetX == 0) {
                // ズームされてない場合は何もしない
                if (Math.abs(offsetX - originX) != 0) {
                    return result;
                }
                // At the left edge, right-to-left books advance to the next page and left-to-right
                // books go back one page. The right edge below uses the mirror mapping.
                if (jp.co.gartevex.ttt.core7.BookCore.isRightToLeft()) {
                    target = jp.co.gartevex.ttt.core7.BookCore.getNextPage();
                    direction = 1;
                } else {
                    target = jp.co.gartevex.ttt.core7.BookCore.getPreviousPage();
                    direction = 2;
                }
                // Direction 1 means next and 2 means previous, as in pageMoveHandler. Stepping
                // past the first or last page returns 0, so the zoom is kept.
                if (direction == 2 && jp.co.gartevex.ttt.core7.BookCore.isFirstPage()
                        || direction == 1 && jp.co.gartevex.ttt.core7.BookCore.isLastPage()) {
                    return result;
                }
            } else {
                // offsetXにviewの横幅を足して、一番右にならない場合は何もしない
                if (jp.co.gartevex.ttt.core7.BookCore.getViewWidth() + offsetX !=
                        (int) (jp.co.gartevex.ttt.core7.BookCore.getViewWidth() * zoomScale)
                        || Math.abs(offsetX - originX) != 0) {
                    return result;
                }
                if (jp.co.gartevex.ttt.core7.BookCore.isRightToLeft()) {
                    target = jp.co.gartevex.ttt.core7.BookCore.getPreviousPage();
                    direction = 2;
                } else {
                    target = jp.co.gartevex.ttt.core7.BookCore.getNextPage();
                    direction = 1;
                }
                if (direction == 2 && jp.co.gartevex.ttt.core7.BookCore.isFirstPage()
                        || direction == 1 && jp.co.gartevex.ttt.core7.BookCore.isLastPage()) {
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

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (ignoreEvents) {
                return true;
            }
            int x = (int) event.getX();
            int y = (int) event.getY();
            Point point = new Point(x, y);
            jp.co.gartevex.ttt.core7.PageLayout layout =
                    jp.co.gartevex.ttt.core7.BookCore.layout;
            if (layout != null) {
                // リンクタップ処理
                if (layout.getLinkAt(point,
                        jp.co.gartevex.ttt.core7.BookCore.getCurrentPage()) != null) {
                    // リンク判定用変数
                    int[] linkData = new int[]{ 0, 0, 0 };
                    String[] value = new String[1];
                    int res = -1;
                    Point point2 = new Point(point);
                    // The tap is mapped from screen to unscaled content coordinates as (x + OX) /
                    // zoomScale. For example, x = 300, OX = 200 and zoom 2 give 250. The unmapped
                    // point is still passed as the first argument.
                    point2.x = (int) ((point2.x += ((PageView) currentView).getOX()) /
                            zoomScale);
                    point2.y = (int) ((point2.y += ((PageView) currentView).getOY()) /
                            zoomScale);
                    res = jp.co.gartevex.ttt.core7.BookCore
                            .layout.findLink(point, linkData, value,
                                    point2);
                    // findLink codes: 0 or more is an in-book link to page linkData[2], -3 returns
                    // to the previously open page, -100 opens value[0] in a browser and -200 opens
                    // it in a mail app. Any other code falls back to the layout's link URL.
                    if (res >= 0) {
                        BookmarkAccessAddonHolder: {
                            k8.BookmarkAccessAddon bookmarkProvider = mController.getBookmarkAccess();

                            // The current page and offset are saved as the return point only when
                            // a jump history already exists. The current position is then pushed
                            // in either case.
                            if (getBaseController().getHistoryCount() != 0) {
                                // 现在ページ保存
                                getBaseController().savedPage =
                                        getBaseController().currentPage;
                                getBaseController().savedOffset =
                                        getBaseController().currentOffset;
                            }

                            getBaseController().pushJumpHistory(
                                    bookmarkProvider.getCurrentPos());
                        }
                        // リンク先へ移動
                        jp.co.gartevex.ttt.core7.BookCore
                                .addHistory(jp.co.gartevex.ttt.core7
                                        .BookCore.getCurrentLocation());
                        // A zoomed view is reset to scale 1 before the jump, so the target page is
                        // not opened magnified.
                        if (zoomed) {
                            zoomed = false;
                            zoomScale = 1.0f;
                            jumpToPage(linkData[2], 0);
                            updatePageView(linkData[2]);
                        } else {
                            jumpToPage(linkData[2], 0);
                            pageController.refresh();
                        }

                        updateSpreadPosition();

                        jumpToPage(linkData[2], 0);
                        pageController.refresh();
                        saveLastAccessPage();
                        return super.onSingleTapConfirmed(event);
                    } else if (res == -3) {
                        // 前回開いていたページのリンクを押した場合
                        if (jumpToSavedPosition()) {
                            // If no saved position can be restored, the tap falls through to the
                            // menu and page-tap handling below.
                            return super.onSingleTapConfirmed(event);
                        }
                    } else if (res == -100) {
                        // 外部リンク_ブラウザが起動
                        Uri url = Uri.parse(value[0]);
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
                        String urlString = jp.co.gartevex.ttt.core7.BookCore.layout.getLinkUrl();
                        if (urlString != null) {
                            // An http URL is opened only when its query parameter named by
                            // externalLinkParameter equals externalLinkData, both trimmed. Other
                            // http links fall through to the menu and page-tap handling.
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
                    h9.LayoutUtil.Size bounds = h9.LayoutUtil.getViewSize
                            (PhoenixViewer.this, R.id.vj_layout_main_root);
                    // A tap strictly inside the middle fifth band opens the options menu. Integer
                    // division sets the band: width 1000 gives 400 < x < 600, and width 1080 gives
                    // 432 < x < 648.
                    int width = bounds.getWidth();
                    int leftSide = ((width / 5) * 2);
                    int rightSide = ((width / 5) * 3);

                    if ((x > leftSide) && (x < rightSide)) {
                        PhoenixViewer.this.closeOptionsMenu();
                        PhoenixViewer.this.openOptionsMenu();
                        return super.onSingleTapConfirmed(event);
                    }
                }

                if (!zoomed) {
                    jp.co.gartevex.ttt.core7.BookCore.getCurrentPage();

                    // 連続モードでは最終ページを考慮する
                    if (jp.co.gartevex.ttt.core7.BookCore.layout
                            .displaySettings.continuous) {
                        int lastPageNo = jp.co.gartevex.ttt.core7.BookCore.getPageCount() - 1;
                    }

                    // Outside the link and menu cases, an unzoomed tap goes to the page
                    // controller, which may turn the page. Zoomed taps are not passed on.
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
    private PageChangeListener pageChangeListener =
            new PageChangeListener() {
                @Override
                public boolean pageChange(PageScroller.MoveEvent eventType) {
                    // Event codes passed to PageMoveTask are 5 = next, 6 = previous, 7 = commit, 8
                    // = cancel and 9 = last page reached. -1 means the move is refused.
                    int event = -1;
                    // firstPageInfo is non-null while a move is in flight. While it is set,
                    // double-tap zoom is blocked, and pageMoveHandler clears it. The previous
                    // value is kept so a refused move can restore it.
                    PageScroller.MoveEvent backupFirstPageInfo = firstPageInfo;

                    // テキスト選択中はページ移動しない
                    if (jp.co.gartevex.ttt.core7.BookCore
                            .getSelectMode() != 0) {
                        return false;
                    }

                    firstPageInfo = eventType;
                    if (eventType == PageScroller.MoveEvent.EBLPageMovedUp) {
                        // 最終ページ到達時の処理を行う
                        if (jp.co.gartevex.ttt.core7.BookCore.isLastPage()) {
                            event = 9;
                        } else {
                            event = 5;
                            clearBookmarkAnimation();
                        }
                    } else if (eventType == PageScroller.MoveEvent.EBLPageMovedDown) {
                        // Moving down on the first page leaves event at -1, so the move is refused
                        // and firstPageInfo is restored.
                        if (!jp.co.gartevex.ttt.core7.BookCore.isFirstPage()) {
                            event = 6;
                            clearBookmarkAnimation();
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
                                jp.co.gartevex.ttt.core7.BookCore.getCurrentPage();
                        PageMoveTask thread =
                                new PageMoveTask(pageMoveHandler, event,
                                        targetPageNo);
                        h9.Log.debug("startThread!");
                        thread.run();
                        // Returns true for accepted moves except the last-page event 9.
                        return event != 9;
                    } else {
                        //移動不可オペレーション時に戻す
                        firstPageInfo = backupFirstPageInfo;
                        h9.Log.debug("NonStartThread...Event:" + event);
                    }
                    return false;
                }

                @Override
                public void render() {

                }

                @Override
                public void cancel() {
                    // A cancel is always reported as event 8 for the current page. pageMoveHandler
                    // undoes it according to the last recorded move direction.
                    int pageNo = jp.co.gartevex.ttt.core7.BookCore.getCurrentPage();
                    new PageMoveTask(pageMoveHandler, 8, pageNo).run();
                }
            };
    Handler loadHandler = new Handler() {
        // アドインを登録し、ページコントローラを初期化する
        private void deployAddons() {
            PhoenixViewer.super.deploy(new NavigationAddon());
            PhoenixViewer.super.deploy(new DisplayAddon());
            PhoenixViewer.super.deploy(new BookmarkPositionListener());
            PhoenixViewer.super.deploy(new AlwaysEnabledListener());
            PhoenixViewer.super.deploy(new ViewerStatusProvider());
            PhoenixViewer.super.deploy(new AlwaysEnabledFeatureC());
            PhoenixViewer.super.deploy(new BookmarkJumpListener());
            PhoenixViewer.super.deploy(new AlwaysEnabledFeatureB());
            PhoenixViewer.super.deploy(new AlwaysEnabled());
            // Text selection, search and marker addons are deployed only for reflowable content.
            // Fixed layouts get the common addons only.
            if (!jp.co.gartevex.ttt.core7.BookCore.isFixedLayout()) {
                PhoenixViewer.super.deploy(new TextSelectionAddon());
                PhoenixViewer.super.deploy(new TextSearchAddon());
                PhoenixViewer.super.deploy(new TextMarkerAddon());
            }
            if (pageController != null) {
                // The config is applied before the view size is set, so the controller sizes pages
                // with the current direction and spread mode.
                pageController.applyConfig(viewerConfig, jp.co.gartevex.ttt.core7.BookCore.isRightToLeft(),
                        jp.co.gartevex.ttt.core7.BookCore.getSpreadMode());
                pageController.setViewSize(jp.co.gartevex.ttt.core7.BookCore.getViewWidth(),
                        jp.co.gartevex.ttt.core7.BookCore.getViewHeight(),
                        jp.co.gartevex.ttt.core7.BookCore.getViewWidth(),
                        jp.co.gartevex.ttt.core7.BookCore.getViewHeight());
                if (jp.co.gartevex.ttt.core7.BookCore.isVerticalWriting()) {
                    setSelectVisibility(menuListener, commonMenuListener,
                            jp.telbevo.reader.viewer.config.ViewerConfig.Direction.VERTICAL);
                } else {
                    setSelectVisibility(menuListener, commonMenuListener,
                            jp.telbevo.reader.viewer.config.ViewerConfig.Direction.HORIZON);
                }
                addContentView(getZoomViewInstance(), new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                clearPendingJump();
            }
        }

        @Override
        public void handleMessage(Message message) {
            int total = message.getData().getInt("total");
            // The message's "total" value selects the path. Values 2 to 8 are dialog requests
            // handled further down. Any other value at or above 20 (readyTotal) completes loading.
            // Values below 20 outside 2 to 8 are ignored.
            if (total != 2 && total != 3 && total != 4 && total != 5 && total != 6 && total != 7 && total != 8) {
                if (total >= 20) {
                    try {
                        flingThread = null;
                        jp.co.gartevex.ttt.core7.BookCore.onLoadFinished();
                        // Exactly 20 runs the full first-display setup: position, view size, page
                        // controller and selection menus. Values above 20 only finish loading and
                        // hide the progress area.
                        if (total == 20) {
                            jp.co.gartevex.ttt.core7.BookCore.prepareDisplay();
                            // The saved position is applied only when a jump is pending and no
                            // jump info was supplied. In a fixed layout the start page comes from
                            // the last-read index. In layout mode 2 that index is halved, rounding
                            // up: index 5 gives 5/2 + 5%2 = 3 and index 4 gives 2. Other layouts
                            // use pageIndex truncated to int.
                            if (jumpPending && mJumpInfo == null) {
                                jp.co.gartevex.ttt.core7.BookCore.resetPosition();
                                int savedPage = (int) pageIndex;
                                int startPage = jp.co.gartevex.ttt.core7.BookCore.isFixedLayout()
                                        ? jp.co.gartevex.ttt.core7.BookCore.getPageForIndex(
                                        jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() == 2
                                        ? jp.co.gartevex.ttt.core7.BookCore.getLastReadIndex() / 2
                                        + jp.co.gartevex.ttt.core7.BookCore.getLastReadIndex() % 2
                                        : jp.co.gartevex.ttt.core7.BookCore.getLastReadIndex())
                                        : savedPage;
                                jumpToPage(startPage, 0);
                                jumpPending = false;
                            }
                            h9.LayoutUtil.Size bounds = h9.LayoutUtil.getViewSize(PhoenixViewer.this,
                                    R.id.vj_layout_main_root);
                            int width = bounds.getWidth();
                            int height = bounds.getHeight();
                            Configuration configuration = getResources().getConfiguration();
                            // 固定レイアウトでは画面の向きに合わせて幅と高さを入れ替える
                            if (jp.co.gartevex.ttt.core7.BookCore.isFixedLayout()) {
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
                            // The core view size and pages are rebuilt only when width and height
                            // both differ from the stored values. A change in one dimension alone
                            // leaves the layout as it is here.
                            if (jp.co.gartevex.ttt.core7.BookCore.getViewWidth() != width
                                    && jp.co.gartevex.ttt.core7.BookCore.getViewHeight() != height) {
                                jp.co.gartevex.ttt.core7.BookCore.setViewSize(width, height,
                                        jp.co.gartevex.ttt.core7.BookCore.isFixedLayout()
                                                && !viewerConfig.isRotationLocked());
                                jp.co.gartevex.ttt.core7.BookCore.resetLayout();
                                jp.co.gartevex.ttt.core7.BookCore.rebuildPages();
                            }
                            if (pageController != null) {
                                // An uninitialised controller gets its addons and first config. An
                                // initialised one is only re-configured, and only once content and
                                // a non-zero view size exist.
                                if (!pageController.isInitialized()) {
                                    deployAddons();
                                } else if (jp.co.gartevex.ttt.core7.BookCore.getContent() != null
                                        && jp.co.gartevex.ttt.core7.BookCore.getViewWidth() != 0
                                        && jp.co.gartevex.ttt.core7.BookCore.getViewHeight() != 0
                                        && pageController.isInitialized()) {
                                    // Layout mode 1 is configured with a fresh ViewerConfig that
                                    // has clipping turned off. Only the margin mode is carried
                                    // over from the user's config; viewSizeChangeListener applies
                                    // the same rule.
                                    if (jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() == 1) {
                                        jp.telbevo.reader.viewer.config.ViewerConfig viewerConfig2 =
                                                new jp.telbevo.reader.viewer.config.ViewerConfig();
                                        viewerConfig2.setClipMode(
                                                jp.telbevo.reader.viewer.config.ViewerConfig.ClipMode.NONE);
                                        viewerConfig2.setMarginMode(viewerConfig.getMarginMode());
                                        pageController.applyConfig(viewerConfig2,
                                                jp.co.gartevex.ttt.core7.BookCore.isRightToLeft(),
                                                jp.co.gartevex.ttt.core7.BookCore.getSpreadMode());
                                    } else {
                                        pageController.applyConfig(viewerConfig,
                                                jp.co.gartevex.ttt.core7.BookCore.isRightToLeft(),
                                                jp.co.gartevex.ttt.core7.BookCore.getSpreadMode());
                                    }
                                }
                            } else {
                                showLoadErrorDialog();
                            }
                            if (commonMenuView != null) {
                                ((ViewGroup) commonMenuView).removeView(commonMenuView);
                                commonMenuView = null;
                                commonMenuView = jp.telbevo.reader.commonmenu.viewer.SelectionMenus
                                        .createCharMenu(getApplicationContext(), charSelectListener);
                                commonMenuView.setVisibility(View.INVISIBLE);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                addContentView(commonMenuView, params);
                            }
                            if (commonMenuView != null) {
                                ((ViewGroup) commonMenuSubView).removeView(commonMenuSubView);
                                commonMenuSubView = null;
                                commonMenuSubView = jp.telbevo.reader.commonmenu.viewer.SelectionMenus
                                        .createMarkerMenu(getApplicationContext(), markerSelectListener);
                                commonMenuSubView.setVisibility(View.INVISIBLE);
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                addContentView(commonMenuSubView, params);
                            }
                        }
                        if (dialogPending) {
                            try {
                                if (dialogId == 0 || dialogId == 1) {
                                    removeViewerDialog(dialogId);
                                }
                            } catch (Exception e) {
                                logger.error("HanleMessage() dialog(" + dialogId
                                        + ") remove failed. (" + e.getMessage() + ")");
                            }
                            dialogPending = false;
                            if (isHorizontal) {
                                reloadContent();
                            } else {
                                isHorizontal = false;
                                ignoreEvents = false;
                            }
                        }
                        if (currentView != null) {
                            currentView.setVisibility(View.VISIBLE);
                        } else {
                            h9.Log.warn("currentView is null since total is " + total);
                        }
                        onEmptyEvent();
                        jp.co.gartevex.ttt.core7.BookCore.setStartInfo(null);
                        mStartAutoBookMarkSync = true;
                        startDisplayNavigation();
                        if (!syncDialogChecked) {
                            syncDialogChecked = true;
                            checkDisplaySyncDialog();
                        }
                        // Only a plain total of 20 applies a start bookmark or marker. A start
                        // bookmark takes precedence over a start marker, and each is consumed once
                        // by invalidBookmarkMarkerInfo.
                        if (total > 20) {
                            if (progressHolder == null) {
                                progressHolder = (ViewGroup) findViewById(R.id.LinearLayoutProgressHolder);
                            }
                            progressHolder.setVisibility(View.GONE);
                            showProgress(false);
                        } else {
                            w8.PageLocation startBookmark = getStartBookmarkInfo();
                            w8.Bookmark startMarker = getStartMarkerInfo();
                            if (startBookmark != null) {
                                doBookmarkAccessJumpToBookmark(startBookmark);
                                invalidBookmarkMarkerInfo();
                            } else if (startMarker != null) {
                                // A marker is turned into a page location so both start cases
                                // share one jump path. Its start offset goes through
                                // BookCore.toOffset first.
                                w8.PageLocation location = new w8.PageLocation();
                                location.setFileIndex(startMarker.getFileIndex());
                                location.setPageNo(startMarker.getPageNo());
                                location.setOffset(jp.co.gartevex.ttt.core7.BookCore
                                        .toOffset(startMarker.getStartOffset()));
                                doBookmarkAccessJumpToBookmark(location);
                                invalidBookmarkMarkerInfo();
                            } else {
                                clearPendingJump();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while finishing the load ends the viewer. This happens only
                        // when the tracked current activity is a PhoenixViewer, so a failure after
                        // leaving the viewer closes nothing.
                        if (l8.ActivityTracker.getCurrentActivity() instanceof PhoenixViewer) {
                            PhoenixViewer viewer = (PhoenixViewer) l8.ActivityTracker.getCurrentActivity();
                            viewer.setViewerProcessKill(true);
                            viewer.setViewerEnd(true);
                            viewer.finished = false;
                            viewer.finishViewer(true);
                        }
                    }
                }
                return;
            }
            // Dialog requests act only while a dialog is pending with dialogId 0. Values 2 and 4
            // reach here but show nothing.
            if (dialogPending && dialogId == 0) {
                // The answer is returned through askUserAnswer, with answerReceived set in both
                // buttons. Anything waiting on the answer must check answerReceived rather than
                // askUserAnswer alone.
                if (total == 3) {
                    // フォント利用の確認ダイアログ
                    n8.DialogFactory.createBuilder(PhoenixViewer.this)
                            .setTitle(R.string.vj_font_askuser_dialog_title)
                            .setMessage(R.string.vj_font_askuser_dialog_msg)
                            .setPositiveButton(R.string.vj_font_askuser_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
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
                                    // Consuming the search key keeps it from acting while this
                                    // non-cancelable dialog is up. All other keys pass through.
                                    return keyCode == KeyEvent.KEYCODE_SEARCH;
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else if (total == 5) {
                    showFontDownloadDialog();
                } else if (total == 6) {
                    showFontErrorDialog();
                } else if (total == 7) {
                    showErrorDialog((String) message.obj);
                    Activity activity = l8.ActivityTracker.getCurrentActivity();
                    if (activity instanceof BSFragmentActivity) {
                        ((BSFragmentActivity) activity).setFontDownloadListener(null);
                    }
                } else if (total == 8) {
                    showLoadErrorDialog();
                    Activity activity = l8.ActivityTracker.getCurrentActivity();
                    if (activity instanceof BSFragmentActivity) {
                        ((BSFragmentActivity) activity).setFontDownloadListener(null);
                    }
                }
            }
        }
    };
    private SizeAwareLayout.OnSizeChangedListener viewSizeChangeListener = new SizeAwareLayout.OnSizeChangedListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // 保留中のマーカーを登録する
            if (pendingMarker != null) {
                ArrayList<w8.Bookmark> bookmarkList =
                        new ArrayList<w8.Bookmark>();
                jp.co.gartevex.ttt.core7.BookCore
                        .addMarker
                                (viewerContents, pendingMarker, bookmarkList);
                jp.co.gartevex.ttt.core7.BookCore.saveMarkers(viewerContents);
                pendingMarker = null;
            }

            if (pageController != null) {
                // Zero sizes, a missing config, no content or an unmeasured core view skip the
                // re-configuration. The tap replay below still runs.
                if ((w == 0) || (h == 0) || (viewerConfig == null)) {
                    // ViewerConfigが未設定の場合はスルーする
                } else if ((jp.co.gartevex.ttt.core7.BookCore.getContent() == null)
                        || (jp.co.gartevex.ttt.core7.BookCore.getViewWidth() == 0)
                        || (jp.co.gartevex.ttt.core7.BookCore.getViewHeight() == 0)) {
                } else if (pageController.isInitialized()) {
                    if (jp.co.gartevex.ttt.core7.BookCore
                            .getLayoutMode() == 1) {
                        jp.telbevo.reader.viewer.config.ViewerConfig
                                viewerConfig2 = new
                                jp.telbevo.reader.viewer.config
                                        .ViewerConfig();
                        // ページクリップをNONEにする
                        viewerConfig2.setClipMode
                                (jp.telbevo.reader
                                        .viewer.config.ViewerConfig
                                        .ClipMode.NONE);
                        viewerConfig2.setMarginMode(viewerConfig.getMarginMode());
                        pageController.applyConfig
                                (viewerConfig2,
                                        jp.co.gartevex.ttt.core7.BookCore.isRightToLeft(),
                                        jp.co.gartevex.ttt.core7.BookCore.getSpreadMode());
                    } else {
                        pageController.applyConfig(viewerConfig,
                                jp.co.gartevex.ttt.core7.BookCore.isRightToLeft(),
                                jp.co.gartevex.ttt.core7.BookCore.getSpreadMode());
                    }

                    // コンテンツのサイズが初期化済みでない場合はビューアを再起動する
                    if (jp.co.gartevex.ttt.core7.BookCore.getPartSize() <= 0) {
                        h9.Log.warn("partSize:" + jp.co.gartevex.ttt.core7.BookCore.getPartSize());
                        restartViewer();
                        return;
                    }
                }
            }

            // On release "4.2" the saved tap is always replayed after a resize. In multi-window
            // mode it is replayed only when the size actually changed.
            if ("4.2".equals(Build.VERSION.RELEASE)) {
                pageView.performTap(savedX, savedY, true);
            } else if (h9.DeviceUtil.supportsMultiWindow() && ShelfUtils.isInMultiWindow(
                    PhoenixViewer.this)) {
                if ((h != oldh) || (w != oldw)) {
                    // タップ処理を行って表示する
                    pageView.performTap(savedX, savedY, true);
                }
            }

            // skipNextResize suppresses exactly one sync-dialog trigger and is then cleared.
            if (!skipNextResize) {
                setSyncDialogShown(true);
            } else {
                skipNextResize = false;
            }
        }
    };
    Handler pageMoveHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message m) {
            int event = -1;
            int dir = 0; //step dir
            Bundle bundle = m.getData();
            int ret = bundle.getInt("ret");

            // ret 5 and 6 step to the next or previous page, with dir 1 or 2. ret 8 reverses
            // lastMove. ret 9 only shows the after-read guide. Any other value moves nothing but
            // still rotates the move state below.
            if (ret == 5) {
                event = jp.co.gartevex.ttt.core7.BookCore.getNextPage();
                dir = 1;
            } else if (ret == 6) {
                event = jp.co.gartevex.ttt.core7.BookCore.getPreviousPage();
                dir = 2;
            } else if (ret == 9) {
                mAfterReadGuideManager.showGuide();
            } else if (ret == 8) {
                // キャンセル時は直前の移動を戻す
                if (lastMove == PageScroller.MoveEvent.EBLPageMovedUp) {
                    event = jp.co.gartevex.ttt.core7.BookCore.getPreviousPage();
                    dir = 2;
                } else if (lastMove == PageScroller.MoveEvent.EBLPageMovedDown) {
                    event = jp.co.gartevex.ttt.core7.BookCore.getNextPage();
                    dir = 1;
                }
            }

            if (event != -1) {
                h9.Log.debug("CurrentPage:" + event);
                jumpToPage(event, dir);
                if (pageController != null) {
                    pageController.onPageMoved(dir);
                }
            }
            // This must run for every message. lastMove feeds the next cancel, and clearing
            // firstPageInfo re-enables double-tap zoom and the next move.
            lastMove = firstPageInfo;
            firstPageInfo = null;
        }
    };
    private DialogInterface.OnClickListener aboutCloseListener = new DialogInterface
            .OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            //Highlighter	キャッシュクリア
            jp.co.gartevex.ttt.core7.BookCore.clearHighlightCache
                    (viewerContents);
            ((PageView) currentView).clearCache();
            ((PageView) currentView).postInvalidate();
            // The highlight cache and view cache are cleared before dismissing, so the page
            // redraws without stale highlights.
            aboutDialog.dismiss();

            resetZoomState();
            // ソフトキーボード消去を行う
            h9.DeviceUtil.hideSoftKeyboard(PhoenixViewer.this);
        }
    };
    private i9.SelectionPopup.OnWebSearchListener dictListener =
            new i9.SelectionPopup.OnWebSearchListener() {
                @Override
                public void onWebSearch(Intent intent, String text) {
                    if ((intent == null) && (text == null)) {
                        // 表示のリセット処理
                        popupMenu.reset();
                    }
                    // searchWord is overwritten even when the search is not started. The activity
                    // is launched only when both the intent and the text are present.
                    searchWord = text;
                    // インテントが取れなかったときのクラッシュ回避
                    if ((intent != null) && (text != null)) {
                        searchStarted = true;
                        startActivity(intent);
                    }
                }
            };
    private jp.telbevo.reader.commonmenu.viewer.SelectionMenus.OnMarkerSelectListener
            markerSelectListener =
            new jp.telbevo.reader.commonmenu.viewer.SelectionMenus.OnMarkerSelectListener() {
                @Override
                public void onMarkerSelectFunc(int id) {
                    runDictAction(id);
                }
            };
    private jp.telbevo.reader.commonmenu.viewer.SelectionMenus.OnCharSelectListener
            charSelectListener = new
            jp.telbevo.reader.commonmenu.viewer.SelectionMenus.OnCharSelectListener() {
                @Override
                public void onCharSelectFunc(int id) {
                    runSelectAction(id);
                }
            };
    private n8.MemoDialogs.OnMarkerEditListener markerRefreshListener =
            new n8.MemoDialogs.OnMarkerEditListener() {
                @Override
                public void onEdited(w8.Bookmark marker,
                                     ArrayList<w8.Bookmark> list, boolean memoShown) {
                    resetZoomState();
                }
            };
    private n8.MemoDialogs.OnMarkerEditListener markerRetryListener =
            new n8.MemoDialogs.OnMarkerEditListener() {
                @Override
                public void onEdited(w8.Bookmark marker, ArrayList<w8.Bookmark> list,
                                     boolean memoShown) {
                    showMemoDialog(marker, null, marker.getMemo(), memoShown);
                }
            };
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
    private n8.MemoDialogs.OnMemoSaveListener memoSaveListener =
            new n8.MemoDialogs.OnMemoSaveListener() {
                @Override
                public void onSave(final String memo, final w8.Bookmark marker,
                                   final ArrayList<w8.Bookmark> list, final boolean popUp) {
                    memoDialog.dismiss();

                    // 選択中でメモが空の場合は削除の確認を行う
                    boolean errored = false;
                    // An empty or null memo on an active selection is not saved directly. A delete
                    // confirmation decides whether to store the empty memo or return to the editor
                    // with the same text.
                    if (hasSelection && (memo == null || memo.length() <= 0)) {
                        errored = true;
                    }
                    if (errored) {
                        // 空文字の確認ダイアログ表示
                        n8.MemoDialogs.OnMemoDeleteRegisterListener
                                registerListener = new n8.MemoDialogs.OnMemoDeleteRegisterListener
                                () {
                            @Override
                            public void onMarkerMemoDeleteRegister() {
                                marker.setMemo(memo);

                                // A marker already present at the same start and end offsets gets
                                // its memo updated. Otherwise it is added, so one range never
                                // produces two markers.
                                if (jp.co.gartevex.ttt.core7.BookCore.hasMarkerAt
                                        (marker.getStartOffset(), marker.getEndOffset())) {
                                    // 登録済みのマーカーはメモを更新する
                                    jp.co.gartevex.ttt.core7.BookCore.updateMarkerMemo(viewerContents
                                                    .getContentId(), viewerContents
                                                    .getFilePath(),
                                            marker.getStartOffset(),
                                            marker.getEndOffset(), memo);
                                } else {
                                    // 未登録なら登録する
                                    jp.co.gartevex.ttt.core7.BookCore.addMarker
                                            (viewerContents,
                                                    marker, list);
                                }
                                // pendingMarker is cleared before saving, so the size-change
                                // handler does not register it again.
                                pendingMarker = null;
                                jp.co.gartevex.ttt.core7.BookCore.saveMarkers(viewerContents);
                                resetZoomState();
                                // キャッシュクリアと再描画を行う。
                                ((PageView) currentView).clearCache();
                                ((PageView) currentView).postInvalidate();
                            }
                        };
                        n8.MemoDialogs.OnMemoDeleteCancelListener cancelListener =
                                new n8.MemoDialogs.OnMemoDeleteCancelListener() {
                                    @Override
                                    public void onMarkerMemoDeleteCanceler() {
                                        // 戻る
                                        showMemoDialog(marker, list, memo, popUp);
                                    }
                                };
                        errorDialog =
                                n8.MemoDialogs.createMemoDeleteDialog
                                        (PhoenixViewer.this, memo,
                                                registerListener,
                                                cancelListener);
                        errorDialog.show();
                        h9.DeviceUtil.hideSoftKeyboard(PhoenixViewer.this);
                        return;
                    }

                    // The memo is set on the marker before validation. A rejected memo therefore
                    // still stays on the marker object passed in.
                    marker.setMemo(memo);

                    // エラーコードの初期化
                    int[] errorCodes = new int[1];
                    // エラーメッセージ
                    StringBuilder errorMessage = new StringBuilder();

                    // メモが不正かチェック
                    int check = h9.SelectionUtil.validateMemo(PhoenixViewer.this,
                            memo, errorCodes, errorMessage);
                    // A non-zero result from validateMemo shows the error and returns without
                    // storing anything. Retry and cancel both reopen the memo editor.
                    if (check != 0) {
                        markerDialog = n8.MemoDialogs.createMemoErrorDialog(PhoenixViewer.this,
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

                    if (jp.co.gartevex.ttt.core7.BookCore.hasMarkerAt
                            (marker.getStartOffset(), marker.getEndOffset())) {
                        // 登録済みのマーカーはメモを更新する
                        jp.co.gartevex.ttt.core7.BookCore.updateMarkerMemo(viewerContents
                                        .getContentId(), viewerContents
                                        .getFilePath(),
                                marker.getStartOffset(),
                                marker.getEndOffset(), memo);
                    } else {
                        // 未登録なら登録する
                        jp.co.gartevex.ttt.core7.BookCore.addMarker
                                (viewerContents, marker, list);
                    }
                    pendingMarker = null;
                    jp.co.gartevex.ttt.core7.BookCore.saveMarkers(viewerContents);
                    resetZoomState();
                    // キャッシュクリアと再描画を行う。
                    ((PageView) currentView).clearCache();
                    ((PageView) currentView).postInvalidate();

                    // ソフトキーボード消去を行う
                    h9.DeviceUtil.hideSoftKeyboard(PhoenixViewer.this);

                    return;
                }
            };
    public n8.MemoDialogs.OnMemoCloseListener bookmarkListener = new n8.MemoDialogs.OnMemoCloseListener() {
        @Override
        public void onClose(final String[] memo, final w8.Bookmark marker,
                            final ArrayList<w8.Bookmark> list, final boolean popUp) {
            memoDialog.dismiss();

            // Without popUp, closing simply redraws. With popUp, a discard confirmation appears,
            // and backing out reopens the editor with memo[1].
            if (!popUp) {
                resetZoomState();
                // キャッシュクリアと再描画を行う。
                ((PageView) currentView).clearCache();
                ((PageView) currentView).postInvalidate();
            } else {
                // 確認ダイアログを表示する
                confirmDialog = n8.MemoDialogs.createDiscardConfirmDialog(PhoenixViewer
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
                        new n8.MemoDialogs.OnConfirmListener() {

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
    public n8.MemoDialogs.OnConfirmListener confirmCancelListener = new n8.MemoDialogs.OnConfirmListener() {
        @Override
        public void onConfirm() {
            aboutDialog.dismiss();
            resetZoomState();
            // キャッシュクリアと再描画を行う。
            ((PageView) currentView).clearCache();
            ((PageView) currentView).postInvalidate();
        }
    };
    public SelectEndMarker.Listener commonMenuListener =
            new SelectEndMarker.Listener() {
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
                        // Select mode and touch mode 4 are set once per drag of the end handle.
                        // The start handle uses 3. The anchor point is taken from the handle view
                        // at touch-down.
                        if (jp.co.gartevex.ttt.core7.BookCore.getSelectMode() != 4) {
                            jp.co.gartevex.ttt.core7.BookCore.setSelectMode(4);
                            jp.co.gartevex.ttt.core7.BookCore.setTouchMode(4);
                            View tmp = getEndSelectImageView();
                            if (tmp != null) {
                                selectPoint = h9.SelectionUtil
                                        .getMarkerPoint(jp.co.gartevex.ttt.core7.BookCore.isVerticalWriting(),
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
                        getZoomViewInstance().moveTo((int) event.getX(),
                                (int) event.getY());
                    } else if (((event.getAction() & MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_UP) || ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_CANCEL)) {
                        // ページ位置にあわせてHighlighterを再セットする
                        jp.co.gartevex.ttt.core7.BookCore.setSelectionLock(true);
                        jumpToPage(getCurrentPageIndex(), 0);
                        jp.co.gartevex.ttt.core7.BookCore.setSelectionLock(false);
                        pageController.refresh();

                        showEditMenu(1);
                    } else if ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_MOVE) {
                        hitTestPoint((int) event.getX(),
                                (int) event.getY());
                    }
                }
            };
    public SelectStartMarker.Listener menuListener = new SelectStartMarker.Listener() {
                @Override
                public void OnSelectStartMarkerTouch
                        (MotionEvent event) {
                    // Start-handle counterpart of commonMenuListener. It uses select and touch
                    // mode 3 and marks the point as a start point.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (commonMenuView.isShown()) {
                            commonMenuView.setVisibility(View.INVISIBLE);
                        }
                        if (commonMenuSubView.isShown()) {
                            commonMenuSubView.setVisibility(View.INVISIBLE);
                        }
                        if (jp.co.gartevex.ttt.core7.BookCore.getSelectMode() != 3) {
                            jp.co.gartevex.ttt.core7.BookCore.setSelectMode(3);
                            jp.co.gartevex.ttt.core7.BookCore.setTouchMode(3);
                            View tmp = getStartSelectImageView();
                            if (tmp != null) {
                                selectPoint = h9.SelectionUtil
                                        .getMarkerPoint(jp.co.gartevex.ttt.core7.BookCore.isVerticalWriting(),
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
                        getZoomViewInstance().moveTo((int) event.getX(),
                                (int) event.getY());
                    } else if (((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_UP) || ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_CANCEL)) {
                        // ページ位置にあわせてHighlighterを再セットする
                        jp.co.gartevex.ttt.core7.BookCore.setSelectionLock(true);
                        jumpToPage(getCurrentPageIndex(), 0);
                        jp.co.gartevex.ttt.core7.BookCore.setSelectionLock(false);

                        showEditMenu(1);
                    } else if ((event.getAction() &
                            MotionEvent.ACTION_MASK) ==
                            MotionEvent.ACTION_MOVE) {
                        hitTestPoint((int) event.getX(),
                                (int) event.getY());
                    }
                }
            };
    /**
     * Consumed by viewSizeChangeListener to skip one sync-dialog trigger.
     */
    private boolean skipNextResize = false;
    private boolean needsRefresh = false;

    public PhoenixViewer() {
    }

    /**
     * Addons deployed in deployAddons. Each reports isEnable as always true, so each is active
     * whenever it is deployed.
     */
    private class ViewerStatusProvider implements k8.ContentInformationAddon {

        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public k8.ViewerStatus getViewerStatus() {
            return doContentInformationGetViewerStatus();
        }

    }

    private class AlwaysEnabledListener implements k8.ListenerAddon {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class AlwaysEnabled implements k8.StateAddon {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class AlwaysEnabledFeatureB implements k8.FeatureAddon {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class BookmarkJumpListener implements BookmarkJumpAddon {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public void bookMarkJump(BookMark bookMark) {
        }

        @Override
        public void bookMarkModelJump(w8.PageLocation bookMarkInfo) {
            doBookmarkAccessJumpToBookmark(bookMarkInfo);
        }

    }

    private class AlwaysEnabledFeatureC implements k8.OptionAddon {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class BookmarkPositionListener implements k8.BookmarkAccessAddon {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public void jumpToBookmark(w8.PageLocation bookmarkInfo) {
            doBookmarkAccessJumpToBookmark(bookmarkInfo);
        }

        @Override
        public w8.PageLocation getCurrentPos() {
            return createViewState();
        }

        /**
         * Always null here. The position is exposed only through getCurrentPos.
         */
        @Override
        public BookMark getCurrentBookmark() {
            return null;
        }
    }

}
