package jp.co.gartevex.ttt.phoenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.ResourceBundle;

import analytics.AnalyticsLogger;
import bookmark.Bookmark;
import controller.ViewerController;
import dialog.DialogFactory;
import dictionary.LookupDialog;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonMenuViewer;
import jp.telbevo.reader.commonmenu.viewer.ZoomPopup;
import jp.telbevo.reader.commonmenu.viewer.ZoomView;
import jp.telbevo.reader.viewer.BookInfo;
import jp.telbevo.reader.viewer.config.ViewerConfig;
import jp.co.gartevex.ttt.core7.BookCore;
import logging.Logger;
import app.util.DebugLog;
import util.MarkerUtil;
import util.ViewSizeUtil;

/**
 * Viewer activity for BookCore content. It turns touches and keys into drags, pinch zoom and page
 * turns, and writes the last accessed page on exit.
 */
public class PhoenixViewer extends CommonMenuViewer {
    static String currentTag = null;

    private static Logger logger = new Logger("PhoenixViewer");

    // Touch mode: 0 = none, 1 = dragging, 2 = pinch zooming
    private int currentIndex = 0;

    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();

    private float scrollOffset = 0F;
    private float zoomScale = 1;
    private PageView pageView = null;

    private GestureDetector gestureDetector;

    private boolean autoResume = true;
    private boolean zoomed = false;
    private long pageIndex;
    
    private boolean dialogPending = false;
    private boolean isLoaded = false;

    LoadTask flingThread;
    private int dialogId = -1;
    
    private boolean dialogShown = false;
    private AlertDialog alertDialog = null;
    private boolean m_bIgnoreEvent = false;
    private long m_lTapEventTime = 0L;

    // Center point of the current pinch gesture
    static PointF tempPoint = new PointF();

    /**
     * These statics are shared by all instances and outlive any single activity.
     */
    static boolean isTouching = false;
    private static boolean isPaused = false;
    private static float defaultZoom = 0.0F;
    private static float baseZoom = 0.0F;
    private static float lastScale = 1.0F;

    private DialogInterface.OnClickListener clickListener;

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    private ZoomView menuController;

    public LookupDialog popupMenu;
    private LookupDialog.Listener dictListener;

    private String bookPath = null;
    private Uri bookUri = null;
    private String author = null;

    DelayHandler delayHandler;

    public void runDictAction(int type) {
        // Selection points are reset to -1 before any action runs.
        setSelectStartPoint(-1, -1);
        setSelectEndPoint(-1, -1);

        Bookmark currentBookmark = BookCore.getSelectedMarker();
        switch (type) {
        case 3:
            if (getSearchEnable()) {
                getBaseController().startSearch(BookCore.getSelectedText());
            }
            resetZoomState();
            break;
        case 1:
            // Empty bookmark text selects the WD0819/WD2004 strings, otherwise WD1018/WD2005.
            this.aboutDialog = DialogFactory.createConfirmDialog(this, "".equals(currentBookmark.getText()) ? R.string.WD0819 : R.string.WD1018, "".equals(currentBookmark.getText()) ? R.string.WD2004 : R.string.WD2005, this.clickListener, this.confirmCancelListener, this.cancelListener);

            this.aboutDialog.show();
            break;
        case 2:
            this.hasSelection = !"".equals(currentBookmark.getText());
            showMemoDialog(currentBookmark, null, currentBookmark.getText(), false);
            ((PageView) this.currentView).resetSelection();
            ((PageView) this.currentView).postInvalidate();
            break;
        case 4:
            this.popupMenu = new LookupDialog(this, BookCore.getSelectedText(), false, this.dictListener);
            this.popupMenu.show();
            resetZoomState();
            break;
        }
    }

    public void runSelectAction(int type) {
        setSelectStartPoint(-1, -1);

        setSelectEndPoint(-1, -1);

        ArrayList<Bookmark> matches = new ArrayList<Bookmark>();
        Bookmark bm = new Bookmark();
        Bundle bundle = new Bundle();
        switch (type) {
        case 3:
            bundle.putString("select_type", "memo");
            AnalyticsLogger.getInstance().logEvent("select_sentence", bundle);

            this.hasSelection = false;
            // A result of 0 from findMarkerIndex lets the memo or marker go ahead.
            if (findMarkerIndex(bm, null, 2, matches) == 0) {
                showMemoDialog(bm, matches, bm.getText(), false);
                ((PageView) this.currentView).resetSelection();

                ((PageView) this.currentView).postInvalidate();
            } else {
                resetZoomState();
            }
            // Returns early, so the shared resetZoomState at the end is skipped. On this path zoom
            // is reset only when findMarkerIndex returns nonzero.
            return;
        case 1:
            if (getSearchEnable())
                getBaseController().startSearch(BookCore.getSelectedText());
            break;
        case 2:
            bundle.putString("select_type", "marker");
            AnalyticsLogger.getInstance().logEvent("select_sentence", bundle);

            if (findMarkerIndex(bm, null, 1, matches) == 0) {
                BookCore.addMarker(this.viewerContents, bm, matches);

                MarkerUtil.onMarkerAdded(this);
            }
            // Cleared and refreshed whether or not a marker was added.
            this.editingMarker = null;
            BookCore.updateMarkers(this.viewerContents);
            break;

        case 4:
            this.popupMenu = new LookupDialog(this, BookCore.getSelectedText(), true, this.dictListener);
            this.popupMenu.show();
            break;
        }

        resetZoomState();
    }

    public void hideOverlays(boolean refresh) {
        if (this.commonMenuView != null && this.commonMenuView.isShown())
            this.commonMenuView.setVisibility(4);
        if (this.commonMenuSubView != null && this.commonMenuSubView.isShown()) {
            this.commonMenuSubView.setVisibility(4);
        }
        BookCore.clearSelection(refresh);

        setSelectStartPoint(-1, -1);
        setSelectEndPoint(-1, -1);

        refreshPage(getCurrentPageIndex(), 0);
    }

    public float getProgressPercent() {
        float totalPages = getTotalPages();
        float currentPageIndex;

        // In spread mode 2 of a fixed layout, progress follows the spread index rather than the
        // page index.
        if ((BookCore.getSpreadMode() == 2) && (BookCore.isFixedLayout())) {
            currentPageIndex = BookCore.getSpreadPageIndex();
        } else {
            currentPageIndex = getCurrentPageIndex();
        }

        // A -1 from either source means the value is unknown, and 0% is reported.
        if ((totalPages == -1.0F) || (currentPageIndex == -1.0F)) {
            return 0.0F;
        }

        if (!BookCore.isFixedLayout()) {
            // Reflowable progress counts from the start page. Example: start 10, total 110,
            // current 60 gives 50%.
            float prePageCount = BookCore.getStartPage();
            currentPageIndex = Math.abs((currentPageIndex - prePageCount) / (totalPages - prePageCount) * 100.0F);
        }
        else

        {
            // Fixed layout uses current*100/total. Example: page 25 of 200 gives 12.5.
            currentPageIndex = (currentPageIndex + 1.0F - 1.0F) * 100.0F / totalPages;
        }

        if (currentPageIndex <= 0.0F) {
            currentPageIndex = 0.0F;
        }

        // The added half point is taken back once the sum reaches 100, so 99.6 stays 99.6 rather
        // than 100.1. The last page always returns 100.
        currentPageIndex = (float) (currentPageIndex + 0.5D);
        if (currentPageIndex >= 100.0F) {
            currentPageIndex = (float) (currentPageIndex - 0.5D);
        }

        if (BookCore.isLastPage()) {
            currentPageIndex = 100.0F;
        }

        return currentPageIndex;
    }

    public boolean handleTouch(MotionEvent event) {
        if (this.m_bIgnoreEvent) {
            // A tap time of 0 swallows every event and never clears the flag here. Otherwise only
            // events older than the recorded time are dropped, so events left over from a finished
            // drag or zoom are ignored.
            if ((this.m_lTapEventTime == 0L) || (this.m_lTapEventTime > event.getEventTime())) {
                return true;
            }

            this.m_bIgnoreEvent = false;
        }

        if (this.zoomEnabled) {
            // Masking drops the pointer index: 0 DOWN, 1 UP, 2 MOVE, 5 POINTER_DOWN, 6 POINTER_UP.
            switch (event.getAction() & 0xFF) {
            case 0:
                BookCore.horizontalSwipe = false;

                this.endPoint.set(event.getX(), event.getY());
                this.startPoint.set(event.getX(), event.getY());
                break;
            case 2:
                // An x of -1 means no gesture is in progress.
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
            case 1:
                isPaused = false;
                float upX = event.getX();
                float upY = event.getY();

                if ((this.currentIndex == 1) && (isContentsZoomActive())) {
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
                if (this.currentIndex == 2) {
                    // A release at up to 1.1x snaps back to 1x, and zoomed stays true only above
                    // 1x.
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
            case 5:
                this.scrollOffset = getTouchSpan(event);
                // Two fingers closer than 10 px do not start a pinch.
                if (this.scrollOffset > 10.0F) {
                    averageTouchPoint(tempPoint, event);
                    this.currentIndex = 2;
                }
                break;
            case 2:
                if ((this.currentIndex == 1) && (isContentsZoomActive())) {
                    float offsetX = event.getX() - this.endPoint.x;
                    float offsetY = event.getY() - this.endPoint.y;
                    ((PageView) this.currentView).drag(offsetX, offsetY);

                    isPaused = true;
                    // While dragging, these statics hold the last offset and lastScale is 0. While
                    // pinching, they hold the pinch center and the scale.
                    defaultZoom = offsetX;
                    baseZoom = offsetY;
                    lastScale = 0.0F;
                    
                    // Moving the anchor makes each drag call incremental.
                    this.endPoint.x = event.getX();
                    this.endPoint.y = event.getY();
                }
                else if (this.currentIndex == 2) {
                    float captionHeight = this.pageView.getCurSize();
                    float origHeight = this.pageView.getCurSizeOrg();

                    // The change in finger span since the last move is multiplied by the current
                    // zoom and added to the displayed size. Example: size 1000, original 1000,
                    // zoom 1 and a span 50 px wider give 1050/1000 = 1.05, which the next step
                    // nudges to 1.0605.
                    float newSize = captionHeight + (getTouchSpan(event) - this.scrollOffset)
                            * this.zoomScale;
                    float scale = newSize / origHeight;
                    // Pushes the scale another 1% in the direction the pinch is going, so zoom
                    // moves a little faster than the fingers.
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

                    // Storing the current span means the next move measures only the change since
                    // this one.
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

    void showZoomView(int viewX, int viewY) {
        ZoomPopup.Direction direction = ZoomPopup.Direction.BOTTOM;

        if (BookCore.isLandscape()) {
            // In landscape the popup opens toward the other half, so a touch in the left half
            // opens it to the RIGHT. In portrait a touch in the lower half opens it on TOP.
            direction = (viewX <= BookCore.getScreenWidth() / 2) ? ZoomPopup.Direction.RIGHT
                    : ZoomPopup.Direction.LEFT;
        }
        else {
            direction = (viewY > BookCore.getScreenHeight() / 2) ? ZoomPopup.Direction.TOP
                    : ZoomPopup.Direction.BOTTOM;
        }

        // Set up before it is handed to BookCore and made visible.
        getZoomViewInstance().setup(direction, BookCore.getScreenWidth(),
                BookCore.getScreenHeight(), BookCore.isLandscape(), BookCore.isSpread());

        this.menuController = getZoomViewInstance();

        BookCore.setZoomView(this.menuController);
        updateZoomDirection();

        getZoomViewInstance().setVisibility(View.VISIBLE);
    }

    private boolean isPendingReset;
    private boolean hasSelection;
    private boolean displayDialog;
    private boolean zoomEnabled = true;
    private int pageLimit = 100;
    private int[] pageIds;

    private boolean isConfigChanged;
    private Dialog aboutDialog;
    private boolean finished;
    private ViewFlipper viewFlipper;

    private PageRequester pageController;
    private Bookmark editingMarker;
    private BookInfo viewerContents;
    private ViewerConfig viewerConfig;
    private View currentView;
    private View commonMenuView;
    private View commonMenuSubView;
    public DialogFactory.CancelButtonListener confirmCancelListener;
    public DialogInterface.OnCancelListener cancelListener;
    public DialogFactory.InputListener bookmarkListener;

    public void restartViewer() {
        this.displayDialog = false;
        if (this.currentView != null) {
            if (this.zoomed) {
                ((PageView) this.currentView).postInvalidate();
            }

            ((PageView) this.currentView).setNotDraw(true);
        }
        if (this.bookPath != null) {
            // The file name comes from the last two path segments, so "x/shelf/book1" becomes
            // "shelf_book1.last_access_page". bookPath needs at least one '/'.
            String[] strpath = this.bookPath.split("/");
            BookCore.writeLastAccessPage(strpath[(strpath.length - 2)] + "_" + strpath[(strpath.length - 1)] + ".last_access_page");
        }

        closeOptionsMenu();

        // A tap time of 0 blocks all touch and key input until a later tap time is set.
        this.m_bIgnoreEvent = true;
        this.m_lTapEventTime = 0L;
        onEmptyEvent();

        if (this.dialogShown) {
            if (this.alertDialog != null) {
                this.alertDialog.cancel();
            }
        }

        if (BookCore.isOperationRunning()) {
            logger.debug("running operation thread. stop thread.");
            BookCore.stopOperation();
            // Polls every 100 ms on the calling thread until the running operation stops, so the
            // reload below never overlaps it.
            while (BookCore.isOperationRunning())
                try {
                    Thread.sleep(100L);
                }
                catch (Exception e) {

                    logger.debug("Thread sleep failed. " + e.getMessage());
                }
        }
        if (this.dialogPending) {
            try {
                onPageChanged(this.dialogId);
            }
            catch (Exception e) {

                logger.debug("onConfigrationChanged#removeDialog_v2() failed.(" + e.getMessage() + ")");
            }

            this.dialogPending = false;
        }

        // Resume only when the book was not loaded yet.
        boolean resume = !BookCore.isLoaded();
        BookCore.reloadRequested = true;

        reloadContents(resume);
    }

    public void reloadContents(boolean resume) {
        // Nothing is reloaded until the URI, contents and gesture detector all exist.
        if ((this.bookUri == null) || (this.viewerContents == null) || (this.gestureDetector == null)) {
            DebugLog.warn("inputUri:" + this.bookUri + " viewerContents:" + this.viewerContents + " m_clGestureDetector:" + this.gestureDetector);

            return;
        }

        ViewSizeUtil.Size displayPair = ViewSizeUtil.measure(
                this, R.id.vj_layout_main_root);

        boolean isOnePageToSeries = BookCore.isFixedLayout() && !this.viewerConfig.isFixedZoom();

        // The view size reaches BookCore before the layout is prepared and reset.
        BookCore.setViewSize(displayPair.getWidth(), displayPair.getHeight(), isOnePageToSeries);

        BookCore.prepareLayout();
        BookCore.resetLayout();

        this.zoomEnabled = true;

        // Image books in auto scroll switch to scroll mode 1, unless zoom is fixed or scrollFixed
        // is set.
        if ((BookCore.isImageBook()) && (BookCore.autoScroll) && (!this.viewerConfig.isFixedZoom()) && (!BookCore.scrollFixed)) {
            BookCore.scrollMode = 1;
        }

        // Kept in step with BookCore.resetZoom so that both the touch handling and the core start
        // at 1x.
        this.zoomScale = 1.0F;

        BookCore.resetZoom();

        this.autoResume = resume;

        int last_Access_Page = BookCore.getLastAccessPage();
        // A negative last access page leaves pageIndex unchanged.
        if (last_Access_Page >= 0) {
            this.pageIndex = last_Access_Page;
        }

        this.flingThread = null;

        PageView pageView = (PageView) this.viewFlipper.findViewById(this.pageIds[0]);

        pageView.reset();
        this.isConfigChanged = true;

        onViewerIdle();

        showProgressAndLoad();
    }

    public void finishViewer(boolean finishNow) {
        ViewerController controller = this.mController;
        // Runs at most once, because finished blocks repeats. A closed controller skips the
        // teardown entirely.
        if ((controller == null || !controller.isClosed()) && !this.finished) {
            if ((this.pageView != null) && (this.bookPath != null)) {
                String[] strpath = this.bookPath.split("/");
                BookCore.writeLastAccessPage(strpath[(strpath.length - 2)] + "_" + strpath[(strpath.length - 1)] + ".last_access_page");
            }

            BookInfo contents = this.viewerContents;
            // The read position is saved only for shelf and free-reading launches.
            if (contents != null && (contents.getLaunchSource() == BookInfo.LaunchSource.SHELF
                    || this.viewerContents.getLaunchSource() == BookInfo.LaunchSource.FREE_READING)) {
                BookCore.saveReadPosition(this.viewerContents);
            }

            // Below API 24, or when finishing immediately, the viewer end flag is set here.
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
            // -1 is Activity.RESULT_OK.
            setResult(-1);
            this.finished = true;
            if (finishNow) {
                finish();
            }
        }
    }

    public void closeViewer(boolean saveLastPage) {
        // Unlike finishViewer, there is no controller check here. The last page is written only
        // when saveLastPage is set.
        if (!this.finished) {
            if ((this.pageView != null) && saveLastPage && (this.bookPath != null)) {
                String[] strpath = this.bookPath.split("/");
                BookCore.writeLastAccessPage(strpath[(strpath.length - 2)] + "_" + strpath[(strpath.length - 1)] + ".last_access_page");
            }

            BookCore.stop();
            BookCore.clearPages();
            BookCore.resetLayout();
            releaseWakeLock();
            setResult(-1);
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

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While search is active, keys skip the viewer's handling entirely.
        if (IsSearchable()) {
            return super.dispatchKeyEvent(event);
        }
        if (this.m_bIgnoreEvent) {
            if ((this.m_lTapEventTime == 0L) || (this.m_lTapEventTime > event.getEventTime())) {
                return true;
            }

            this.m_bIgnoreEvent = false;
        }

        // Key 82 (MENU) is swallowed while the book is not loaded or an operation is running.
        if ((event.getKeyCode() == 82) && ((!BookCore.isLoaded())
                || (BookCore.isOperationRunning()))) {
            return true;
        }

        // Action 1 is ACTION_UP. Keys 66 (ENTER) and 23 (DPAD_CENTER) toggle between 1x and 2x
        // around the view center.
        if (event.getAction() == 1) {
            switch (event.getKeyCode()) {
            case 66:
            case 23:
                if (IsSearchable())
                    return false;
                if (this.zoomEnabled) {
                    this.zoomed = (!(this.zoomed));

                    float zoom = this.zoomed ? 2.0F : 1.0F;

                    zoom = (zoom < 1.0F) ? 1.0F : zoom;

                    this.currentIndex = 0;
                    this.m_bIgnoreEvent = true;
                    float tempX = BookCore.viewWidth / 2.0F;
                    float tempY = BookCore.viewHeight / 2.0F;

                    // Zoom state 3 marks 1x and 4 marks zoomed.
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
        else if (event.getAction() == 0) {
            // Action 0 is ACTION_DOWN. Keys 19 to 22 are DPAD up, down, left and right. Each pans
            // by 20 px, and when zoomed each pan restarts the delay timer.
            switch (event.getKeyCode()) {
            case 19:
                if (this.zoomed) {
                    this.pageView.moveBy(0.0F, 20.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    this.pageView.moveBy(0.0F, 20.0F);
                }
                return true;
            case 20:
                if (this.zoomed) {
                    this.pageView.moveBy(0.0F, -20.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    this.pageView.moveBy(0.0F, -20.0F);
                }
                return true;
            case 21:
                if (this.zoomed) {
                    this.pageView.moveBy(20.0F, 0.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    // When not zoomed, left and right turn pages, and the swipe codes are swapped
                    // according to reading direction.
                    simulateSwipe(!(BookCore.isLeftToRight()) ? 6 : 5);
                }

                return true;
            case 22:
                if (this.zoomed) {
                    this.pageView.moveBy(-20.0F, 0.0F);

                    this.delayHandler.restartTimer();
                }
                else {
                    simulateSwipe(!(BookCore.isLeftToRight()) ? 5 : 6);
                }

                break;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
