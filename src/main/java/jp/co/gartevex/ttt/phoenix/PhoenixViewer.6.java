package jp.co.gartevex.ttt.phoenix;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.View;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.ResourceBundle;
import jp.telbevo.reader.commonmenu.viewer.CommonMenuViewer;
import jp.telbevo.reader.viewer.BookInfo;
import jp.telbevo.reader.viewer.config.ViewerConfig;
import jp.co.gartevex.ttt.core7.BookCore;
import q9.Logger;

import w8.Memo;
import w8.ReadingBookmark;

public class PhoenixViewer extends CommonMenuViewer {
    private static Logger logger = new Logger("PhoenixViewer");
    private static float baseZoom = 0.0F;
    private static ResourceBundle rBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    private long l_index;
    private int mLimit = 100;
    private float mScaleX = 1.0F;
    //ズーム中かどうか
    private boolean  mIsZoom = false;
    private long t_lastTime = 0L;
    private String mDbPath = null;
    private ViewFlipper mFlipper;
    private View mView;
    private int[] pageIds;
    private int currentPage;
    private int prevPage;
    private int nextPage;
    private BookInfo viewerContents;
    private ViewerConfig dConfig;
    private boolean is_finish;
    private int mDialogFlag;
    private boolean isConfigChanged;
    private PageRequester requester;
    private float dowX;
    private float dowY;
    private View common_menu_;
    private View common_menu;
    private final int mMenuOffset;
    private Memo mMarker;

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
    protected void execTurnPage(PageMove move){
    	// In vertical writing, pages advance right to left, so "next" requests the left page.
    	// Horizontal text requests the right page.
    	if(mController.getConfig().getDirection() == ViewerConfig.Direction.VERTICAL){
    		// 次へ
    		if(PageMove.GO_NEXT_PAGE == move){
    	    	requester.request(PageRequest.LEFT_PAGE_REQUEST);
    		// 前へ
    		}else if(PageMove.GO_PREV_PAGE == move){
    	    	requester.request(PageRequest.RIGHT_PAGE_REQUEST);
    		}
    	}else{
    		// 次へ
    		if(PageMove.GO_NEXT_PAGE == move){
    	    	requester.request(PageRequest.RIGHT_PAGE_REQUEST);
    		// 前へ
    		}else if(PageMove.GO_PREV_PAGE == move){
    	    	requester.request(PageRequest.LEFT_PAGE_REQUEST);
    		}
    	}
    }

    @Override
    public ReadingBookmark getCurrentPageReadingBookmarkInfo() {
        ReadingBookmark current = null;

        if (!BookCore.isBookOpened()) {
            h9.Log.debug("dotbook getCurrentPageRedingBookmarkInfo 3");
            return current;
        }

        String dirName = mDbPath;
        if (dirName == null) {
            h9.Log.debug("dotbook getCurrentPageRedingBookmarkInfo 3");
            return null;
        }

        // The key is the last two path segments joined by "_", e.g. "/x/books/123" gives
        // "books_123.last_access_page". The path needs at least one '/', or d.length - 2 is
        // negative.
        String[] d = dirName.split("/");
        String title = d[d.length - 2] + "_" + d[d.length - 1]
                + ".last_access_page";

        this.l_index = BookCore.getSavedLong(title);

        // -1 means nothing was saved. Comics store a page index, and other books store a position.
        if (l_index == -1L) {
            h9.Log.debug("dotbook getCurrentPageRedingBookmarkInfo -1");
            return null;
        } else {
            current = new ReadingBookmark();
            if (BookCore.isComic)
                current.setPageIndex((int) l_index);
            else
                current.setPosition(l_index);
            // This call overwrites l_index with the engine's current page number, so the saved
            // value read just above survives only in the returned bookmark.
            getShowDetailConfigData();
        }

        return current;
    }

    @Override
    protected ViewerConfig getShowDetailConfigData() {
        CharSequence[] fl = new CharSequence[1];
        ArrayList<Integer> il = new ArrayList<Integer>();
        // The config shows the page one-based: engine page 4 is reported as 5.
        int current_page = (int) ((this.l_index = BookCore.getCurrentPageNo()) + 1L);
        this.mLimit = BookCore.getMaxPageNo();
        ViewerConfig.ContentType type = BookCore.isComic ? ViewerConfig.ContentType.DOTBOOK_COMIC
                : ViewerConfig.ContentType.DOTBOOK_TEXT;

        this.dConfig.setContentType(type);
        this.dConfig.setHelpFile(this.rBundle.getString("dotbookHelpFile").trim());
        this.dConfig.setTitle(this.viewerContents.getTitle());
        this.dConfig.setAuthor(this.viewerContents.getAuthor());
        this.dConfig.setMaxPage(mLimit);
        this.dConfig.setCurrentPage(current_page);
        // Chapters are disabled, so an empty one-slot title array and an empty page list are
        // passed.
        this.dConfig.setChapterTitles(fl);
        this.dConfig.setChapterPages(il);
        this.dConfig.setChapterEnabled(false);

        this.dConfig.setBookId(this.viewerContents.getBookId());

        this.dConfig.setOpenDirection(BookCore.getOpenDirection());
        this.dConfig.setPageProgression(BookCore.getPageProgression());

        return this.dConfig;

    }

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

    boolean setPage(int viewpos, int part, int pos, int index) {
        mDialogFlag = BookCore.engine.currentPart;
        if (mView == null)
            mView = mFlipper.getCurrentView();

        // With a negative currentPage nothing is drawn, but the timestamp is still updated and
        // true is returned.
        if(currentPage >= 0) {
            // neighbouring pages wrap around the page list
	        prevPage = currentPage - 1;
	        nextPage = currentPage + 1;
			// Neighbours wrap around: with 3 page ids, page 0 has previous 2 and next 1.
			if(prevPage < 0) prevPage = pageIds.length - 1;
			if(nextPage >= pageIds.length) nextPage = 0;

            int[] areas={-1,-1,-1};

            // Invalid arguments and books without parts are rejected before any engine state
            // changes.
            if(part < 0 || viewpos < 0 || pos < 0)return false;
            if(BookCore.isFixedLayout() && BookCore.getPartCount() <= 0){
                return false;
            }
            if(!BookCore.isFixedLayout() && BookCore.getPartCount() <= 0){
                h9.Log.debug("partsize:"+part+" size=0");
                return false;
            }

            if(BookCore.getPartCount() <= part || BookCore.getPartPage(part) < 0){
                h9.Log.debug("part:"+part+" is null setpage = 0");
                return false;

            }

            int ppno = BookCore.getPartPage(part);

            // The area index is the distance between the part's page offset and the part that was
            // current on entry, since mDialogFlag still holds engine.currentPart here. For
            // example, offset 12 with current part 10 gives area 2.
            areas[currentPage]
                    = Math.abs(BookCore.getPageOffset(ppno) - mDialogFlag);

            mScaleX = 1f;
            mIsZoom = false;

            BookCore.prepareRender();

            // The part is reloaded only after a configuration change or when it differs from the
            // current part.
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
                    // In display mode 2 the position is part * 2 - 1, clamped at 0. Part 0 gives
                    // -1, which becomes 0, and part 3 gives 5.
                    BookCore.setPagePosition(BookCore.engine.currentPart * 2 - 1);

                    if (BookCore.getPagePosition() < 0)
                        BookCore.setPagePosition(0);
                } else
                    BookCore.setPagePosition(BookCore.engine.currentPart);
            }
            // The part now current is kept, so the next call measures area distances from it.
            mDialogFlag = BookCore.engine.currentPart;
        }
        t_lastTime = SystemClock.uptimeMillis();
        return true;
    }

    /**
     * Synchronized so page moves do not interleave. Negative pages and a finished viewer are
     * rejected.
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
                // In layout mode 2 the stored position is halved and rounded up. Position 5 gives
                // 2 + 1 = 3, position 4 gives 2, and position 0 gives 0.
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
            // The flag is cleared before setPage runs, so setPage calls setPart only when the
            // requested part differs from the current one.
            isConfigChanged = false;
        } else if (BookCore.isPositionPage(p)) {

            if (BookCore.getPagePosition() != -1) {
                if( BookCore.layoutMode == 2) {
                    // This branch halves p itself rather than the stored position. p = 7 gives 3 +
                    // 1 = 4.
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
                // The engine is reloaded only when the computed part differs from the current one.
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
            // Otherwise the engine finds the part holding p. A result of -1 means it was not
            // found, so nothing moves.
            posIndex = BookCore.engine.findPart(p);
            if (posIndex == -1)
                return false;
        }

        if (mView == null)
            mView = mFlipper.getCurrentView();
        boolean result = setPage(0, posIndex,  p,  offset) ;
        if (result) {
            ((PageView) mView).showPage(p, offset);
            l_index = p;

            // The reading direction is updated only for reflowable books in view mode 0.
            if (BookCore.isFixedLayout() || BookCore.getViewMode() != 0)
                return result;

            if (BookCore.isVerticalWriting())
                setSelectDirection(ViewerConfig.Direction.VERTICAL);
            else
                setSelectDirection(ViewerConfig.Direction.HORIZON);
        }
        return result;

    }

    @Override
    public void moveToPage(ReadingBookmark current) {

        // If currently zoomed, return to the original zoom.
        boolean bReturnUnnormalZoom = false;
        // Leaving zoom here means the page is redrawn through updatePageView instead of movePage
        // and refresh.
        if (mIsZoom) {
            mIsZoom = false;
            mScaleX = 1f;
            bReturnUnnormalZoom = true;
        }

        long pageno = 0;
        // Values above Integer.MAX_VALUE do not fit an int, so they are always read as positions.
        // Smaller values are read as an index in fixed layout and as an offset otherwise.
        if (current.getPosition() > Integer.MAX_VALUE) {
            pageno = BookCore.pageFromPosition(current.getPosition());

        } else {
            if (BookCore.isFixedLayout()) {
                long position = current.getPosition();

                if (BookCore.getDisplayMode() == 2) {
                    if (position != 0) {
                        // In display mode 2 a nonzero position is halved plus one, so 4 and 5 both
                        // give 3, while 0 stays 0.
                        position = (position / 2) + 1;
                    }
                }
                pageno = BookCore.pageFromIndex((int)position);
            } else {
                pageno = BookCore.pageFromOffset((int) current.getPosition());
            }
        }

        if (bReturnUnnormalZoom) {
            updatePageView((int) pageno);
        } else {
            movePage((int) pageno, 0);
            requester.refresh();
        }

        showAfterReadGuide();
    }

    public void showMarkerMenu(int page){

        // If either menu is missing or already visible, only the zoom state is reset.
        if(common_menu_ == null || common_menu == null || common_menu_.isShown() || common_menu.isShown() ){
            resetZoomState();

            return;
        }


        int b = -1, t = -1, r = -1, l = -1;
        boolean en = false;
        // View modes 1, 5 and 6 place the menu from the selection rectangles. If the selection end
        // is not past its start, the rectangles swap roles and en is set. For horizontal text, r
        // and l take the left and right edges respectively.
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


        Point menu =
                h9.ViewPosition.calcMenuPosition(
                        this,
                        common_menu,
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
                ArrayList<Memo> deleteMemo = new ArrayList<Memo>();

                String c_text = me.getStampText();

                // Command 3 is used for a memo without stamp text, and command 4 when its stamp
                // text is non-empty.
                int command = 3;
                if(c_text != null && c_text.length() > 0 ){
                    command = 4;

                }
                int result = handleMarkerResult(me, null, command, deleteMemo, oldMeMo);

                // On result 0 the tapped memo is saved with its deletions. On -2 the previous memo
                // is restored if one exists, and the method then still returns below as a nonzero
                // result.
                if(result == 0) {
                    BookCore.saveMemo(viewerContents, me, deleteMemo);
                    mMarker = null;
                }else if(result == -2) {
                    if(oldMeMo != null) {
                        BookCore.saveMemo(viewerContents, oldMeMo, null);
                        mMarker = null;
                        BookCore.reloadMemos(viewerContents);
                        BookCore.clearSelection();
                        BookCore.setSelectedMemo(null);
                    }
                }
                // -3 returns without resetting zoom, unlike the other nonzero results.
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

        // A second tap with no memo shows common_menu_ unless in view mode 5. A first tap on a
        // memo only resets zoom. Other first taps show common_menu_, and the remaining second taps
        // show common_menu.
        if(page == 2 && me == null
                && BookCore.getViewMode() != 5){
            if(common_menu_ != null){
                common_menu_.setPadding(menu.x, menu.y, 0, 0);
                common_menu_.setVisibility(View.VISIBLE);
            }
        }else if(me != null && page == 1){
            if(common_menu != null)
                resetZoomState();
        }else if(page == 1 ){
            if(common_menu_ != null){
                common_menu_.setPadding(menu.x, menu.y, 0, 0);
                common_menu_.setVisibility(View.VISIBLE);
            }
        }else if(page == 2){
            if(common_menu != null){
                common_menu.setPadding(menu.x, menu.y, 0, 0);
                common_menu.setVisibility(View.VISIBLE);
            }
        }

        // Every path that reaches here hides the zoom view, clears the marker, redraws and
        // refreshes the selection points.
        getZoomViewInstance().setVisibility(View.GONE);
        ((PageView)mView).clearMarker();

        ((PageView)mView).postInvalidate();
        updateSelectionPoints();


    }

}
