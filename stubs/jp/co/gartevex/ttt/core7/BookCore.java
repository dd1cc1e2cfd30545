// Stand-in for the Phoenix viewer's text engine (jp.co.gartevex.ttt.core7.BookCore, the "Core7"
// engine, which can't be had). The real engine opens a book file, lays out its text in pages,
// draws them and keeps markers, memos and reading positions. This one holds the state the viewer
// sets and reads (the static fields), has no book open, lays out nothing and stores nothing:
// queries answer "none" (false, 0, null, an empty Rect), load() reports that no book was loaded,
// and the font download fails.
package jp.co.gartevex.ttt.core7;

import android.app.Activity;
import android.content.Context;

import app.exception.ContentException;
import android.graphics.Rect;

import java.util.ArrayList;

import app.model.PurchaseItem;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;

public final class BookCore {
    private BookCore() {
    }

    /** The engine's part (file) table. */
    public static final class Engine {
        public int currentPart;

        /** -1: no part holds the position. */
        public int findPart(int position) {
            return -1;
        }

        public Object getArea(int areaIndex) {
            return null;
        }
    }

    /** The text of the open book. */
    public static final class Document {
        /** The text between two offsets; none with no book open. */
        public String getText(long start, long end) {
            return "";
        }
    }

    private static final Document DOCUMENT = new Document();

    /** A page slot of the layout: the area drawn in it. */
    public static final class PageSlot {
        public int areaIndex = -1;
        public Object area;
    }

    public static final class Edge {
        public boolean stopAtFirst;
        public boolean stopAtLast;
    }

    public static final class Settings {
        public final Edge edge = new Edge();
    }

    public static final class DisplaySettings {
        public int getScaleValue() {
            return 0;
        }
    }

    public static Activity activity;
    public static ViewerSettings viewerConfig;
    /** The shop check runs while this is set (the engine's default). */
    public static boolean drmCheckEnabled = true;
    public static String filePath;
    public static String fileName;
    public static int fileIndex;
    /** Keys of the engine's fonts in the app's resource bundle (the .book format's fonts). */
    public static String mainFontName = "FontMainNameDotbook";
    public static String kigoFontName = "FontKigoNameDotbook";
    public static String gaijiFontName = "FontGaijiNameDotbook";
    public static final Engine engine = new Engine();
    public static final PageLayout layout = new PageLayout();
    public static final Settings settings = new Settings();
    public static final DisplaySettings displaySettings = new DisplaySettings();
    public static PageSlot[] pageSlots = {new PageSlot(), new PageSlot(), new PageSlot()};
    public static boolean autoScroll;
    public static boolean horizontalSwipe;
    public static boolean isComic;
    public static int lastAccessPage;
    public static int layoutMode;
    public static boolean loading;
    public static float maxZoom = 1.0f;
    public static boolean orientationLocked;
    public static float pitch;
    public static boolean ready;
    public static boolean reloadRequested;
    public static int scaleMode;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean scrollFixed;
    public static int scrollMode;
    public static int spacing;
    public static int viewWidth;
    public static int viewHeight;

    public static void addMarker(ViewerContents a0, PurchaseItem a1, ArrayList<PurchaseItem> a2) {
    }

    public static int addMarkerWithoutMemo(ViewerContents a0, PurchaseItem a1, ArrayList<PurchaseItem> a2, int a3) {
        return 0;
    }

    public static void beginLoad() {
    }

    public static void clearHighlightCache(ViewerContents a0) {
    }

    public static void clearPages() {
    }

    public static void clearSelection() {
    }

    public static boolean containsKey(String a0) {
        return false;
    }

    public static void deleteMarker(ViewerContents a0, PurchaseItem a1, ArrayList<PurchaseItem> a2) {
    }

    /** -1: the font download failed (there is no engine to install it). */
    public static int downloadFont(String a0) {
        return -1;
    }

    public static void drawArea(Object a0, int a1) {
    }

    public static int findAnchorPage(String a0, int a1) {
        return 0;
    }

    public static int findLinkPage(String a0, int a1) {
        return 0;
    }

    public static void finishLoad() {
    }

    public static int getAnchorOffset() {
        return 0;
    }

    public static Rect getAnchorRect() {
        return new Rect();
    }

    public static Object getBook() {
        return null;
    }

    public static int getCharIndexAt(int a0, int a1) {
        return 0;
    }

    public static Object getContent() {
        return null;
    }

    public static int getCurrentChapter() {
        return 0;
    }

    public static int getCurrentIndex() {
        return 0;
    }

    public static int getCurrentLocation() {
        return 0;
    }

    public static Memo getCurrentMemo(ViewerContents a0) {
        return null;
    }

    public static int getCurrentPage() {
        return 0;
    }

    public static long getCurrentPageNo() {
        return 0L;
    }

    public static int getCurrentPageNumber() {
        return 0;
    }

    public static int getCurrentPosition() {
        return 0;
    }

    public static int getCurrentTocIndex() {
        return 0;
    }

    public static int getDefaultKumiDirection() {
        return 0;
    }

    public static int getDisplayMode() {
        return 0;
    }

    public static Document getDocument() {
        return DOCUMENT;
    }

    public static int getEndPage() {
        return 0;
    }

    public static Rect getEndRect() {
        return new Rect();
    }

    public static int getFirstPage() {
        return 0;
    }

    public static int getFixedPageCount() {
        return 0;
    }

    public static int getFocusOffset() {
        return 0;
    }

    public static Rect getFocusRect() {
        return new Rect();
    }

    public static int getFontSize() {
        return 0;
    }

    public static int getIndexPage() {
        return 0;
    }

    public static int getInt(String a0) {
        return 0;
    }

    public static int getLastAccessPage() {
        return 0;
    }

    public static int getLastReadIndex() {
        return 0;
    }

    public static int getLayoutMode() {
        return 0;
    }

    public static int getLayoutPosition() {
        return 0;
    }

    public static Rect getMarkerEndRect() {
        return new Rect();
    }

    public static Rect getMarkerStartRect() {
        return new Rect();
    }

    public static int getMaxPageNo() {
        return 0;
    }

    public static int getNextPage() {
        return 0;
    }

    public static int getOpenDirection() {
        return 0;
    }

    public static int getPage(String a0) {
        return 0;
    }

    public static int getPageAbove() {
        return 0;
    }

    public static int getPageAreaHeight() {
        return 0;
    }

    public static int getPageAreaWidth() {
        return 0;
    }

    public static int getPageAt(int a0, int a1) {
        return 0;
    }

    public static int getPageBelow() {
        return 0;
    }

    public static int getPageCount() {
        return 0;
    }

    public static int getPageEndPosition() {
        return 0;
    }

    public static int getPageForIndex(int a0) {
        return 0;
    }

    public static int getPageFromOffset(long a0) {
        return 0;
    }

    public static int getPageLayout() {
        return 0;
    }

    public static int getPageOffset(int a0) {
        return 0;
    }

    public static int getPagePosition() {
        return 0;
    }

    public static int getPageProgression() {
        return 0;
    }

    public static int getPartCount() {
        return 0;
    }

    public static int getPartPage(int a0) {
        return 0;
    }

    public static int getPartSize() {
        return 0;
    }

    public static int getPrevPage() {
        return 0;
    }

    public static int getPreviousPage() {
        return 0;
    }

    public static long getSavedLong(String a0) {
        return 0L;
    }

    public static long getSavedOffset() {
        return 0L;
    }

    public static int getScreenHeight() {
        return 0;
    }

    public static int getScreenWidth() {
        return 0;
    }

    public static int getSelectMode() {
        return 0;
    }

    public static PurchaseItem getSelectedMarker() {
        return null;
    }

    public static String getSelectedText() {
        return null;
    }

    public static int getSelectionEnd() {
        return 0;
    }

    public static Rect getSelectionEndRect() {
        return new Rect();
    }

    public static int getSelectionStart() {
        return 0;
    }

    public static Rect getSelectionStartRect() {
        return new Rect();
    }

    public static int getSpreadMode() {
        return 0;
    }

    public static int getSpreadPageIndex() {
        return 0;
    }

    public static boolean getSpreadSetting() {
        return false;
    }

    public static int getStartPage() {
        return 0;
    }

    public static Rect getStartRect() {
        return new Rect();
    }

    public static Memo getTappedMemo() {
        return null;
    }

    public static int getTotalPages() {
        return 0;
    }

    public static int getTouchScale() {
        return 0;
    }

    public static int getTouchState() {
        return 0;
    }

    public static int getViewHeight() {
        return 0;
    }

    public static int getViewMode() {
        return 0;
    }

    public static int getViewWidth() {
        return 0;
    }

    public static int getWidth() {
        return 0;
    }

    public static boolean hasMarkerAt(long a0, long a1) {
        return false;
    }

    public static int hitTestLink(int a0, int a1) {
        return 0;
    }

    public static int hitTestText(int a0, int a1) {
        return 0;
    }

    public static void init(Context a0) {
    }

    public static void initLayout(int a0, int a1, boolean a2) {
    }

    public static boolean isBookOpened() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    public static boolean isCanceled() {
        return false;
    }

    public static boolean isClosed() {
        return false;
    }

    public static boolean isCover() {
        return false;
    }

    public static boolean isFirstPage() {
        return false;
    }

    public static boolean isFixedLayout() {
        return false;
    }

    public static boolean isImageBook() {
        return false;
    }

    public static boolean isImageMode() {
        return false;
    }

    public static boolean isLandscape() {
        return false;
    }

    public static boolean isLastPage() {
        return false;
    }

    public static boolean isLeftToRight() {
        return false;
    }

    public static boolean isLoaded() {
        return false;
    }

    public static boolean isLoading() {
        return false;
    }

    public static boolean isNonReflow() {
        return false;
    }

    public static boolean isOpen() {
        return false;
    }

    public static boolean isOperationRunning() {
        return false;
    }

    public static boolean isPageMapped() {
        return false;
    }

    public static boolean isPortrait() {
        return false;
    }

    public static boolean isPositionPage(int a0) {
        return false;
    }

    public static boolean isPrepared() {
        return false;
    }

    public static boolean isReflowBook() {
        return false;
    }

    public static boolean isRestoreMode() {
        return false;
    }

    public static boolean isRightToLeft() {
        return false;
    }

    public static boolean isRubyEnabled() {
        return false;
    }

    public static boolean isSpread() {
        return false;
    }

    public static boolean isTwoPageCapable() {
        return false;
    }

    public static boolean isVertical() {
        return false;
    }

    public static boolean isVerticalWriting() {
        return false;
    }

    /** -1: no book could be loaded (there is no engine to read it). */
    public static int load() {
        return -1;
    }

    public static void loadFontNames() {
    }

    public static void loadSpacing() {
    }

    public static boolean moveEndTo(int a0, int a1, int a2) {
        return false;
    }

    public static boolean moveStartTo(int a0, int a1, int a2) {
        return false;
    }

    public static void onLoadFinished() {
    }

    /** The real engine throws ContentException for a book file it cannot read. */
    public static boolean openBook(ViewerContents a0, Context a1, boolean a2) throws ContentException {
        return false;
    }

    public static int pageFromIndex(int a0) {
        return 0;
    }

    public static int pageFromOffset(int a0) {
        return 0;
    }

    public static int pageFromPosition(double a0) {
        return 0;
    }

    public static void pause(ViewerContents a0) {
    }

    public static void prepare() {
    }

    public static void prepareDisplay() {
    }

    public static void prepareLayout() {
    }

    public static void prepareLoading() {
    }

    public static void prepareRedraw() {
    }

    public static void prepareRender() {
    }

    public static void putInt(String a0, int a1) {
    }

    public static int readPosition(String a0) {
        return 0;
    }

    public static void rebuildPages() {
    }

    public static void refreshLayout() {
    }

    public static void relayout() {
    }

    public static void release() {
    }

    public static void reloadFonts() {
    }

    public static void reloadMarkers(ViewerContents a0) {
    }

    public static void reloadMemos(ViewerContents a0) {
    }

    public static void reloadPart() {
    }

    public static void reset() {
    }

    public static void resetLayout() {
    }

    public static void resetPosition() {
    }

    public static void resetState() {
    }

    public static void resetZoom() {
    }

    public static void saveBookInfo(ViewerContents a0) {
    }

    public static void saveHistory() {
    }

    public static void saveLastPage(String a0) {
    }

    public static void saveMarker(ViewerContents a0, PurchaseItem a1, ArrayList<PurchaseItem> a2) {
    }

    public static void saveMarkers(ViewerContents a0) {
    }

    public static void saveMemo(ViewerContents a0, Memo a1, ArrayList<PurchaseItem> a2) {
    }

    public static void savePosition(String a0) {
    }

    public static void saveReadPosition(ViewerContents a0) {
    }

    public static void saveReadingState(ViewerContents a0) {
    }

    public static void saveSetting(String a0, int a1) {
    }

    public static void selectLinkAt(int a0, int a1, int a2) {
    }

    public static void selectTextAt(int a0, int a1) {
    }

    public static boolean selectTo(int a0, int a1, int a2) {
        return false;
    }

    public static void setBookInfo(ViewerContents a0) {
    }

    public static void setCurrentPage(int a0) {
    }

    public static void setFullScreenMode(boolean a0) {
    }

    public static void setHeaderHeight(int a0) {
    }

    public static void setKumiDirection(int a0) {
    }

    public static void setListener(Object a0) {
    }

    public static void setLoading(boolean a0) {
    }

    public static void setPageController(PageRequester a0) {
    }

    public static void setPagePosition(int a0) {
    }

    public static void setPart(int a0) {
    }

    public static void setRedrawFlag(int a0) {
    }

    public static void setSelectMode(int a0) {
    }

    public static void setSelectedMarker(PurchaseItem a0) {
    }

    public static void setSelectedMemo(Memo a0) {
    }

    public static void setSelecting(boolean a0) {
    }

    public static void setSelectionLock(boolean a0) {
    }

    public static void setStartInfo(Object a0) {
    }

    public static void setTouchMode(int a0) {
    }

    public static void setViewSize(int a0, int a1, boolean a2) {
    }

    public static void setViewerContents(ViewerContents a0) {
    }

    public static void setZoomView(Object a0) {
    }

    public static void stop() {
    }

    public static void stopOperation() {
    }

    public static int toDisplayPage(int a0) {
        return 0;
    }

    public static int toPage(long a0) {
        return 0;
    }

    public static int toPageIndex(long a0) {
        return 0;
    }

    public static int toViewPage(int a0) {
        return 0;
    }

    public static void updateMarkerMemo(String a0, String a1, long a2, long a3, String a4) {
    }

    public static void updateMarkers(ViewerContents a0) {
    }

    public static void writeLastAccessPage(String a0) {
    }

    public static int addMarker(ViewerContents a0, PurchaseItem a1, String memo, ArrayList<PurchaseItem> a3, int kind) {
        return 0;
    }

    public static void clearSelection(boolean redraw) {
    }

    public static void setViewSize(int width, int height) {
    }

    /** The engine offset of a text offset. */
    public static long toOffset(long textOffset) {
        return textOffset;
    }

    /** Records a location in the engine's jump history. */
    public static void addHistory(int location) {
    }
}
