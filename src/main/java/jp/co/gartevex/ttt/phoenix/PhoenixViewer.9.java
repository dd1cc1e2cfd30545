package jp.co.gartevex.ttt.phoenix;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import h9.Log;
import java.util.ArrayList;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerActivity;
import jp.telbevo.reader.commonmenu.viewer.MenuDialogHelper;
import jp.telbevo.reader.commonmenu.viewer.MenuPanelHelper;
import jp.telbevo.reader.viewer.BookInfo;
import jp.telbevo.reader.viewer.config.ViewerConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.gartevex.ttt.core7.BookCore;

import k8.BookmarkJumpAccess;
import k8.IndexAccess;

import l8.ContentsManager;

import app.exception.ContentsManagerException;

/**
 * Viewer activity for the Phoenix reader.
 */
public class PhoenixViewer extends CommonViewerActivity {
    static String currentTag;
    private static q9.Logger logger = new q9.Logger("PhoenixViewer");
    static PointF touchPoint = new PointF();
    public static boolean inMultiWindowMode = false;
    private static float defaultZoom = 0.0F;
    private long pageIndex;
    LoadTask progressThread;
    private boolean zoomEnabled = true;
    private float zoomScale = 1.0F;
    private boolean autoResume = true;
    private boolean zoomed = false;
    private boolean dialogPending = false;
    private int dialogId = -1;
    private boolean ignoreEvents = false;
    private View currentView;
    private int pendingPage;
    boolean isHorizontal;
    boolean restartPending;
    private BookInfo bookInfo;
    private ViewGroup progressHolder;
    private PageRequester pageController;
    private Toast toast;
    private boolean displayDialog;
    private boolean isSearching;
    private View overlayView;
    private h9.ViewSizeUtil.LayoutBounds layoutBounds;
    Handler handler;
    public MenuDialogHelper.Listener menuDialogListener;
    public MenuPanelHelper.Listener menuPanelListener;
    private boolean isClosing;

    /**
     * Shows the loading progress and either restarts the viewer (book still
     * loading with auto resume) or starts the progress thread.
     */
    void showProgressAndLoad() {
        // When the core is already loading, autoResume decides the path. If it is set, the viewer
        // is restarted below. If it is clear, this call returns at once and nothing is shown or
        // started.
        boolean alreadyLoaded = BookCore.isLoading() && autoResume;
        boolean requestedReopen = BookCore.isLoading() && !autoResume;
        if (requestedReopen) {
            logger.debug("Loading now!!");
            return;
        }

        dialogPending = true;
        // The dialog id follows autoResume: 0 when it is set, 1 otherwise.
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

        // This branch clears the core's loading flag and forces autoResume back on before
        // restarting the viewer. The next call then goes through the normal load path instead of
        // restarting again.
        if (alreadyLoaded) {
            autoResume = true;
            BookCore.setLoading(false);
            restartViewer();
        } else {
            startProgressThread();
        }
    }
    
    /**
     * Pushes the previous view state onto the history only when the page really changed. In
     * fixed-layout spread mode (mode 2), (page + 1) / 2 maps both pages of a spread to one number,
     * so a move within a spread counts as no move. For example, pages 1 and 2 both give 1, and
     * pages 3 and 4 both give 2. Otherwise any existing history is cleared.
     */
    public void updateSpreadPosition() {
    	w8.BookmarkModel pos = createViewState();
    	int cPage = mController.currentPosition.getPage();
    	int cCalc = BookCore.toPageIndex(mController.currentPosition.getPosition());
    	int oPage = pos.getPage();
    	int oCalc = BookCore.toPageIndex(pos.getPosition());
    	boolean checkPage = (BookCore.getSpreadMode()==2)&&(BookCore.isFixedLayout());
    	if (checkPage)
    		checkPage = ((cPage + 1)/2 == (oPage + 1)/2);
    	if ((cCalc != oCalc)&&(!checkPage)) {
    		getBaseController().pushHistory(pos);
    	} else {
    		if (getBaseController().getHistoryCount() != 0)
    			getBaseController().clearHistory();
    	}
    }

    /**
     * Redraws the current page and refreshes the page controller.
     */
    public void resetPagePosition() {
    	// The core state is reset before jumping so the current index is redrawn from scratch. The
    	// page controller is refreshed last so it reads the new position.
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
                Log.debug("progressThread::join");
                // This blocks the calling thread until the previous load finishes, so two
                // LoadTasks never run together. If the wait is interrupted, no new task is
                // started.
                progressThread.join();
            } catch (InterruptedException e) {
                Log.debug("progressThread::joinError" + e);
                Log.stackTrace(e);
                return;
            }
        }
        BookCore.prepareLoading();
        progressThread = new LoadTask(handler);
        // With a pending jump, the loading flag is cleared and autoResume is forced on before the
        // task starts.
        if (mJumpInfo != null) {
            BookCore.setLoading(false);
            autoResume = true;
        }
        progressThread.start();
    }
    
    public void showAfterReadGuide() {
        if (BookCore.isLastPage()) {
            // Slider direction type 2 shows the guide on the left; every other type shows it on
            // the right.
            if (2 == pageController.getPageSlider().getDirectionType()) {
                mAfterReadGuideManager.show(CommonViewerActivity.GuideDirection.LEFT);
            } else {
                mAfterReadGuideManager.show(CommonViewerActivity.GuideDirection.RIGHT);
            }
        }
    }

    private class PageInfoProvider implements k8.PageAccess {
        @Override
        public int getContentsMax() {
            // Reflowable books are measured in percent, so the maximum is 100. Fixed layouts
            // return a zero-based last page index, halved (rounding up) in spread mode 2. For
            // example, 7 pages give 6, or (7 + 1) / 2 - 1 = 3 in spread mode. A book with 0 pages
            // gives -1.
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
                // The percentage is truncated to an int, matching the PERCENT type reported by
                // getPerType.
                currentPage = (int) getProgressPercent();
            }
            return currentPage;
        }

        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public ViewerConfig.Direction getDirection() {
            ViewerConfig.Direction direction;
            if (BookCore.isVertical()) {
                direction = ViewerConfig.Direction.VERTICAL;
            } else {
                direction = ViewerConfig.Direction.HORIZON;
            }
            return direction;
        }

        @Override
        public k8.PageAccess.PerType getPerType() {
            k8.PageAccess.PerType type;
            if (BookCore.isFixedLayout()) {
                type = k8.PageAccess.PerType.PAGE;
            } else {
                type = k8.PageAccess.PerType.PERCENT;
            }
            return type;
        }

        @Override
        public int getDispPageCount() {
            return 1;
        }

        @Override
        public void jumpPage(double targetPage) {
        	setPageByPercent((int)targetPage);
        }
        
    }

    /**
     * exist and spreadNow are one-element out parameters. They are only ever set to true, so the
     * caller must clear them first. When scroll is true, the two targets are swapped. If the
     * bookmark list cannot be read, a warning is logged and both are left unchanged.
     */
    private void getBookmarkExistPage(boolean spread, boolean scroll, boolean exist[], boolean spreadNow[]) {
        try {
            ArrayList<w8.BookmarkModel> bookmarkList = ContentsManager.getInstance().getBookmarkList(bookInfo.getBookId(), bookInfo.getVolumeId(), bookInfo);
            for (int i = 0; i < bookmarkList.size(); i++) {
                int bmpage = 0;
        		long targetPageIndex = BookCore.toPageIndex(bookmarkList.get(i).getPosition());
        		int pageIndex = getCurrentPageIndex();
        		if (BookCore.isFixedLayout()) {
            		if (BookCore.getSpreadMode() == 2) {
            			bmpage = 1;
            			// In spread mode the bookmark index becomes a spread number: (index + 1) /
            			// 2.
            			targetPageIndex=((targetPageIndex + bmpage)/2);
            		}
            		if (targetPageIndex == pageIndex) {
                		bmpage = 1;
            		} else {
                		bmpage = 0;
            		}
            	} else {
            		int to = BookCore.getPageEndPosition();
                	// For reflowable text, a bookmark is on screen when its position index lies in
                	// the half-open range from the current index up to the page end position.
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
					long targetPageIndex2 = bookmarkList.get(i).getPage();
					int nowPageIndex = BookCore.getCurrentPageNumber();
					// Bookmarks on the same fixed-layout spread are matched by page number, using
					// the same (page + 1) / 2 pairing as updateSpreadPosition.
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
        } catch (ContentsManagerException e) {
            Log.warn("isBookmarkExistPage", "ContentsManagerException");
        }
    }
    
    private int[] createBookmarkPageInfo(boolean existS, boolean existC) {
    	// The result depends on which flags are set. Both set gives {1, 0}, only existC gives {0},
    	// and only existS gives {1}. With neither set it returns null, which callers must handle.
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

    private int findMarkerIndex(w8.MarkerModel marker, String uuid, int limit, ArrayList<w8.MarkerModel> markers) {
        return handleMarkerResult(marker, uuid, limit, markers, null);
    }

    private int getCurrentPageIndex() {
        return BookCore.getCurrentPosition();
    }

    private void stopBookmarkAnimation() {
        cancelBookmarkAnimation();
    }

    private boolean isZooming() {
        // Scale mode 1 in the core counts as zooming even when the local zoomed flag is clear.
        return zoomed || BookCore.scaleMode == 1;
    }

    private void onPageEvent(int page) {
    }

    private void clearPendingJump() {
        updatePageView(-1);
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

    public void resetZoomState() {
        hideOverlays(false);
    }

    public void markRestartRequested() {
        isSearching = true;
    }

    public void setSyncDialogShown(boolean isShown) {
        isClosing = isShown;
    }
    
    /**
     * Handles a tap at the event position, shifted by the top inset.
     */
    private class ScrollTask implements Runnable {
        private int touchX, touchY;

        /**
         * The coordinates are copied in the constructor because Android may recycle the
         * MotionEvent once dispatch returns.
         */
        public ScrollTask(MotionEvent event) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
        }

        @Override
        public void run() {
            int topInset = getTopInset();
            // touchY is changed in place, so running the same task twice subtracts the inset
            // twice.
            touchY -= topInset;
            findTappedTarget(touchX, touchY);
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // This flag is static and shared by every viewer instance, so the last change wins.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled without calling super, so no item reaches the default
        // handling.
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
    
    private class MarkerListener implements k8.MarkerAccess {
        @Override
        public boolean isEnable() {
        	return !(BookCore.isFixedLayout());
        }

        @Override
        public void jumpToMarker(w8.MarkerModel dest) {
            // Jumps are ignored while the book is loading or while events are ignored. A negative
            // offset is logged and dropped.
            if (!BookCore.isLoading() && !ignoreEvents) {
            	int to = (int) dest.getOffset();
            	if(to <= -1){
            		Log.error("MarkerOffsetNG:" + to);
            		return;
            	}
                // When zoomed, the zoom is reset and the page view is updated directly instead of
                // jumping and refreshing the controller.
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

        @Override
        public void markerRenewal() {
            if (zoomed) {
                zoomed = false;
                zoomScale = 1.0f;
                clearPendingJump();
            }
            BookCore.reloadMarkers(bookInfo);
            // Jumping to the current index redraws the page with the reloaded markers.
            jumpToPage(getCurrentPageIndex(), 0);
            pageController.refresh();
        }

    }
    
    /**
     * Reloads the markers after a sync and redraws the page.
     */
    private class SyncMarkerListener implements k8.SyncMarkerAccess {
        @Override
        public boolean isEnable() {
        	return !(BookCore.isFixedLayout());
        }

        @Override
        public void completeSyncMarker() {
            BookCore.reloadMarkers(bookInfo);
            if (zoomed) {
                zoomed = false;
                zoomScale = 1.0f;
                clearPendingJump();
            } else {
                jumpToPage(getCurrentPageIndex(), 0);
            }
            // A negative index is clamped to 0 before it is narrowed to int for the redraw.
            // currentView must be a PageView here, or the cast throws.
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
    private class BookmarkJumpListener implements BookmarkJumpAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public void bookMarkJump(BookMark bookmark) {
        	
        }
        
        @Override
        public void bookMarkModelJump(w8.BookmarkModel pos) {
        	doBookmarkAccessJumpToBookmark(pos);
        }
    }
    
    private class ViewerStatusProvider implements k8.ContentInformationAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public k8.ViewerStatus getViewerStatus() {
            return doContentInformationGetViewerStatus();
        }
    }

    private class BookmarkPositionListener implements k8.BookmarkAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public w8.BookmarkModel getCurrentPos() {
            return createViewState();
        }

        @Override
        public BookMark getCurrentBookmark() {
            return null;
        }

        @Override
        public void jumpToBookmark(w8.BookmarkModel bookMark) {
            doBookmarkAccessJumpToBookmark(bookMark);
        }
    }

    private class AlwaysEnabledListener implements k8.ViewOptionAccess {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class AlwaysEnabled implements k8.MenuOptionAccess {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    
    private class AlwaysEnabledToolListener implements k8.ToolOptionAccess {
        @Override
        public boolean isEnable() {
            return true;
        }
    }
    private class AlwaysEnabledExtraListener implements k8.ExtraOptionAccess {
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
    private class SearchListener implements k8.SearchAccess {
        @Override
        public boolean isEnable() {
        	return !(BookCore.isFixedLayout());
        }

        @Override
        public void startSearch() {
            PageView view = (PageView) currentView;
            // Search mode 12 is used while searching and after each hit; endSearch sets 11.
            view.setSearchMode(12);
            applyHeaderLayout(true);
        }

        @Override
        public void endSearch() {
            applyHeaderLayout(false);
            PageView view = (PageView) currentView;
            view.setSearchMode(11);
            // The position is reset after the header is removed so the page is laid out again at
            // full height.
            resetPagePosition();
            if (toast != null) {
                toast.cancel();
            }
        }

        @Override
        public boolean nextSearch(String anchor) {
            boolean res = jumpToAnchor(anchor);
            if (res) {
                PageView view = (PageView) currentView;
                view.setSearchMode(12);
                notifyPageRate();
                showAfterReadGuide();
            } else {
                try {
                    // The previous not-found toast is cancelled first, so only one is visible at a
                    // time. Any failure while showing the toast is swallowed.
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }
                    toast = g9.CustomToast.makeText(getApplicationContext(), getString(R.string.WD0815), Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception e) {
                    // noop
                }
            }
            return res;
        }

        @Override
        public boolean prevSearch(String anchor) {
            // Unlike nextSearch, a backward hit uses jumpToAnchorOnView and does not show the
            // after-read guide.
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
                    toast = g9.CustomToast.makeText(getApplicationContext(), getString(R.string.WD0815), Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception e) {
                    // noop
                }
            }
            return res;
        }

        private void applyHeaderLayout(boolean applyHeader) {
        	int i = 0;
            if (zoomed) {
                zoomed = false;
                zoomScale = 1.0f;
                i = 1;
            } 
            h9.ViewSizeUtil.LayoutBounds layout = h9.ViewSizeUtil.getBounds(PhoenixViewer.this, R.id.vj_layout_main_root);
            int w = layout.getWidth();
            int h = layout.getHeight();
            
            int Height = 0;
            if (applyHeader) {
                // headerHeight is read from the resource bundle and scaled by the display density.
                // For example, 40 at a scale of 2.0 gives 80 px. A value that is not an integer
                // throws NumberFormatException.
                int textSize = (int) (Integer.parseInt(ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("headerHeight").trim()) * h9.DisplayUtil.getScale(getApplicationContext()));
                Height = textSize;
            } 
            // The header height and view size must be set before relayout, because
            // getLayoutPosition is read only after relayout.
            BookCore.setHeaderHeight(Height);
            BookCore.setViewSize(w, h);
            BookCore.relayout();
            // If a zoom was just cancelled, the page view is updated directly; otherwise it jumps
            // to the new layout position.
            if (0 == i) {
            	jumpToPage(BookCore.getLayoutPosition(), 0);
            } else {
            	updatePageView(BookCore.getLayoutPosition());
            }
        }
    }
}
