package jp.co.gartevex.ttt.phoenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import bookmark.Bookmark;
import callback.ViewerEvents;
import event.PageEvent;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerMenuActivity;
import jp.telbevo.reader.viewer.BookInfo;
import jp.telbevo.reader.viewer.config.ViewerConfig;
import jp.co.gartevex.ttt.core7.BookCore;
import logging.Logger;
import util.Log;
import util.ViewSizeUtil;
import java.util.ArrayList;
import java.util.ResourceBundle;

public class PhoenixViewer extends ViewerMenuActivity {

    static String bookName;
    private static Logger logger = new Logger("PhoenixViewer");
    static PointF tempPoint = new PointF();
    public static boolean active = false;
    public static boolean inMultiWindowMode = false;
    private static boolean isPaused = false;
    private static float defaultZoom = 0.0F;
    private static float baseZoom = 0.0F;
    private static float lastScale = 1.0F;
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private long openedTime;
    private GestureDetector gestureDetector;
    LoadTask flingThread;
    private boolean zoomEnabled = true;
    private int currentIndex = 0;
    private float zoomScale = 1.0F;
    private PageView pageView = null;
    private boolean zoomed = false;
    private boolean dialogPending = false;
    private boolean ignoreEvents = false;
    private long lastTapTime = 0L;
    private String bookPath = null;
    private View currentView;
    private boolean isReversed;
    private BookInfo viewerContents;
    private ViewerConfig viewerConfig;
    private Dialog aboutDialog;
    private Dialog memoDialog;
    private Dialog confirmDialog;
    private PageController pageController;
    private PageEvent.Move firstPageInfo;
    private PageEvent.Move lastMove;
    private float downX;
    private float downY;
    private boolean bookmarkSyncPending;
    private int pageTurnCount;
    private float originX;
    private Toast toast;
    private boolean isSearching;
    private Handler mainHandler;
    private Handler uiHandler;
    private Dialog markerDialog;
    private AlertDialog errorDialog;
    private Bookmark editingMarker;
    private Runnable bookmarkRunnable;
    private ViewSizeUtil.Size layoutBounds;
    DelayHandler delayHandler;
    public ViewerEvents.Listener viewerListener;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (BookCore.isLoading()) {
			return true;
		}

        // If a key arrives while an up/down page move is still running in selection mode, the move
        // is cancelled and the target page is jumped to directly. lastMove is then cleared so this
        // happens at most once per move.
        if (pageController.isBusy() &&
            ((lastMove == PageEvent.Move.EBLPageMovedUp) ||
            (lastMove == PageEvent.Move.EBLPageMovedDown)) &&
            BookCore.getSelectMode() != 0) {
            int newPage = -1;
            int condition = 0;
            if (lastMove == PageEvent.Move.EBLPageMovedUp) {
                newPage = BookCore.getPrevPage();
                condition = 2;
            } else if (lastMove == PageEvent.Move.EBLPageMovedDown) {
                newPage = BookCore.getNextPage();
                condition = 1;
            }

            // MotionEvent.obtain returns a pooled object. It must be recycled after use, as it is
            // here.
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
            // In selection mode, Back only leaves the selection and is consumed.
            if (BookCore.getSelectMode() != 0) {
                resetZoomState();
                getZoomViewInstance().setVisibility(View.GONE);

                return true;
            } else if (!isVisibleViewerMenu()) {
                BookInfo cnt = (BookInfo)this.getIntent().getSerializableExtra("viewerContents");
                boolean bStore = false;

                // Store samples and recommendations do not finish the viewer here. Back then falls
                // through to the superclass.
                if (cnt != null && (cnt.getContentsType() == BookInfo.ContentsType.STORE_SAMPLE ||
                    cnt.getContentsType() == BookInfo.ContentsType.RECOMMEND)) {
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

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // inMultiWindowMode is updated only below API 26. On later releases this override leaves
        // it unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.onMultiWindowModeChanged(isInMultiWindowMode);

            inMultiWindowMode = isInMultiWindowMode;
        }
    }

	@Override
    protected void onPause() {
        if (viewerContents.getContentsType() == BookInfo.ContentsType.SHELF
                || viewerContents.getContentsType() == BookInfo.ContentsType.FREE_READING) {
            BookCore.saveReadingState(viewerContents);
        }

        try {
            // Exceptions are swallowed so the rest of the pause sequence (saves, dialog dismissal,
            // super.onPause) still runs.
            finishPendingFlip();
        } catch (Exception e) {
            // whenever exception occurred, do nothing.
        }

        logger.debug("onPause()");

        // A marker still being edited is saved with an empty list before pausing, then dropped.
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

        // If any dialog was open, zoom is reset and the page redrawn. currentView must be a
        // non-null PageView here.
        if (bRet) {
            resetZoomState();
            ((PageView)currentView).postInvalidate();
        }

        if (BookCore.isOpen()) {
            if (bookPath != null) {
                // Precondition: bookPath needs at least two '/'-separated parts. The key joins the
                // last two, e.g. "/books/abc/vol1" gives "abc_vol1". split drops trailing empty
                // strings, so "/books/abc/vol1/" gives the same key.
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

		Log.debug("## restore data");

        // These keys must match the ones written in onSaveInstanceState.
        this.viewerConfig = (ViewerConfig) savedInstanceState.getSerializable("config");
        this.viewerContents = (BookInfo) savedInstanceState.getSerializable("viewer_contents");
	}

    @Override
    public void onResume() {
        if (isPaused) {
            // isPaused is static. Zoom is restored from the static values: zoomToPoint when
            // lastScale is 0, otherwise setZoom with lastScale.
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

        // From API 24 the reversed-layout reload runs on resume. Below that, onWindowFocusChanged
        // does it once focus returns, so only one path runs on a given device.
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

		Log.debug("## save data");

        outState.putSerializable("config", this.viewerConfig);
        outState.putSerializable("viewer_contents", this.viewerContents);

        if (pageView != null) {
            if (bookPath != null) {
                String[] parts = bookPath.split("/");
                String key = parts[parts.length - 2] + "_" + parts[parts.length - 1];
                BookCore.saveLastPage(key + ".last_access_page");
            }
        }
    }

    @Override
    public void onStop() {
        if (pageView != null) {
            if (bookPath != null) {
                String[] parts = bookPath.split("/");
                String key = parts[parts.length - 2] + "_" + parts[parts.length - 1];
                // The reading direction is stored under the same book key, 1 for right-to-left and
                // 0 otherwise.
                BookCore.saveSetting(key + ".kumi_direction", BookCore.isRightToLeft() ? 1 : 0);
            }
        }

        super.onStop();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // While there is no controller or view, or a menu or dialog is in front, touches are
        // consumed and do nothing.
        if (pageController == null || isVisibleViewerMenu() || dialogPending || null == currentView) {
			return true;
		}

        boolean result;
        boolean lastZoomed = zoomed;
        // These still hold the previous gesture's down position. The synthetic cancels below send
        // them so the controller sees its earlier gesture end where it began.
        float old_x = downX;
        float old_y = downY;
        boolean touchFlag = false;
        boolean returnTrue = false;

        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();

            // A gesture may sync with the page controller only if it began unzoomed. Multi-touch,
            // a zoom change or the end of the gesture clear this again.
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
                // Bit 1 marks that a second finger joined. POINTER_UP adds 2 and the final UP or
                // CANCEL adds 4. A plain one-finger tap or swipe therefore ends at exactly 4.
                // Down, second finger, lift it, lift the first gives 1+2+4 = 7, and that gesture's
                // final event never reaches pageController.
                pageTurnCount = 1;
                // This closes the first finger's page gesture with an UP at the place it went
                // down.
                int mOldAction = event.getAction();
                float mOldX = event.getX();
                float mOldY = event.getY();
                // The same event object is still passed to handleTouchAction and the gesture
                // detector below, so its action and location must be put back after this call.
                event.setAction(MotionEvent.ACTION_UP);
                event.setLocation(downX,downY);

                result = pageController.onTouch(event);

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
            // Any value of 4 or more means the gesture has ended. The counter is cleared further
            // down so the next gesture starts from 0.
            pageTurnCount += 4;
        }

        handleTouchAction(event);

        // Down and move events are forwarded to the page controller only while no second finger
        // has been involved. On UP the counter is already 4, so the final event is forwarded by
        // the pageTurnCount == 4 branch instead.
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

        boolean ignoreFingerMove = pageController.isBusy();

        if (!ignoreFingerMove) {
            if (firstPageInfo == null && BookCore.getSelectMode() == 0) {
                returnTrue = handleTouch(event);
            }
        }

        if (lastZoomed != zoomed) {
            bookmarkSyncPending = false;
        }

        if (pageTurnCount >= 4) {
            if ((!zoomed) && (pageController != null)) {
                // Only an unmixed one-finger gesture delivers its UP here. With a second finger
                // the total is 7, or 6 when the page layout is 1, and the event is dropped.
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

        if (!ignoreFingerMove && (BookCore.getSelectMode() == 2 || BookCore.getSelectMode() == 1)) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ||
                (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
                // Lifting the finger in selection modes 1 and 2 commits the selection by jumping
                // to the current page. The jump is bracketed by setSelecting(true/false).
                BookCore.setSelecting(true);
                int page = getCurrentPageIndex();
                jumpToPage(page, 0);
                BookCore.setSelecting(false);
                updateViewerState(1);
            }
            else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                // A new touch in selection mode cancels the controller's gesture. The gesture
                // detector is skipped for this event.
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

                // Hit testing subtracts the top inset from Y, but selectTo is given the raw Y. The
                // selection grows only when the index is valid (not -1) and differs from both
                // current ends.
                int idx = BookCore.getCharIndexAt((int)event.getX(), ((int)event.getY()) - top_y);

                if (idx != BookCore.getSelectionStart() && idx != BookCore.getSelectionEnd() && idx != -1) {
                    if (BookCore.selectTo((int)event.getX(), (int)event.getY(), idx)) {
                        updateZoomDirection();

                        ((PageView)currentView).refresh();

                        ((PageView)currentView).postInvalidate();
                        getZoomViewInstance().showAt((int)event.getX(), (int)event.getY());
                    }
                }
            }
        }
        else if (!ignoreFingerMove && (BookCore.getSelectMode() == 4 || BookCore.getSelectMode() == 3)) {
            handleGesture = handleTouch2(event);
        }
        else if (BookCore.getSelectMode() == 6 || BookCore.getSelectMode() == 5) {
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

        if (lastZoomed != zoomed ||
            (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ||
            (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
            bookmarkSyncPending = false;
        }

        return returnTrue;
	}

	@Override
	public boolean onTrackballEvent(android.view.MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: {
                // Trackball movement is scaled by 100. In the non-scroll mode below, the 16.0
                // threshold means a raw horizontal move of at least 0.16.
                float moveX = event.getX() * 100;
                float moveY = event.getY() * 100;

                int nCurrentIndex = BookCore.getCurrentIndex();

                boolean hitStopFlag = false;

                if (this.zoomed) {
                    this.pageView.pan(moveX, moveY);
                    delayHandler.delay();
                } else {
                    if (BookCore.scrollMode == 1) {
                        // A page turn needs mostly horizontal movement and a ready delayHandler.
                        // In scroll mode 1 anything else pans the page.
                        if (Math.abs(moveX) > Math.abs(moveY) && delayHandler.isReady()) {
                            if (moveX > 0) {
                                if (!BookCore.isRightToLeft()) {
                                    // At the first page, a turn happens only when stopAtFirst is
                                    // off.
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

                                        // hitStopFlag is set at the last page even when a swipe
                                        // was sent. The guide below still appears only when
                                        // stopAtLast is on.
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
                                        // Returning here skips delayHandler.restart().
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
                                // The after-reading guide is shown only when stopping at the last
                                // page is enabled and the reader is already on it.
                                mAfterReadGuideManager.showGuide();
                            }

                            delayHandler.restart();
                        } else {
                            this.pageView.pan(moveX, moveY);
                        }
                    } else {
                        if (Math.abs(moveX) > Math.abs(moveY) && delayHandler.isReady()) {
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
                                    mAfterReadGuideManager.showGuide();
                                }

                                delayHandler.restart();
                            }
                        }
                    }
                }
            }
			return true;

			case MotionEvent.ACTION_UP: {
                if (this.zoomEnabled) {
                    // A trackball press toggles between 2x and 1x zoom, centred on the screen, and
                    // resets currentIndex to 0.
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

    public void flushPendingRedraw() {
        // bookmarkRunnable is posted at most once per search, because the flag is cleared right
        // after.
        if( isSearching == true ) {
			mainHandler.post( bookmarkRunnable );
        }
        isSearching = false;
    }

    @Override
    public void redrawBook() {
        // Relayout is skipped while a fling thread is alive or a book is loading.
        if (flingThread != null && flingThread.isAlive()) {
            return;
        }

        if (BookCore.isLoading()) {
            return;
        }

		ViewSizeUtil.Size rect = ViewSizeUtil.getSize(this, R.id.vj_layout_main_root);

		// A reset needs a non-zero size that differs from both the core's view size and the last
		// recorded bounds. The bounds are recorded first, so repeated calls with the same size
		// reset only once.
		if (rect.getWidth() > 0 && rect.getHeight() > 0 &&
			(BookCore.getViewWidth() != rect.getWidth() || BookCore.getViewHeight() != rect.getHeight()) &&
			(layoutBounds.getWidth() != rect.getWidth() || layoutBounds.getHeight() != rect.getHeight()))	{
            layoutBounds.setWidth(rect.getWidth());
            layoutBounds.setHeight(rect.getHeight());

			resetDisplay();
		}
	}

    @Override
    public void sendIndexPage(int paramInt) {
        boolean bCanceled = false;
        // When zoomed, an index request only cancels the zoom, shows the index page and resets the
        // position. The jump, spread update and refresh happen only when not zoomed.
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

}
