/*
 * Page navigation commands on the engine: checks for a page before or after, jumps by cell, index,
 * rate or bookmark, jumps to the start or end, and steps through the jump history.
 */
package jp.co.welrirel.android.xmdf;

/**
 * Engine interface implemented by PageControllerImpl over the native engine.
 */
public interface PageController {
    boolean hasBackwardPage();
    boolean hasForwardPage();
    void jumpByCell(int cellIndex);
    void jumpByIndex(int cellIndex, int position, boolean hasFurigana, boolean bookmarkFlag);
    void jumpByRate(int rate);
    void jumpToBookMark(BookMark bookMark);
    void jumpToEnd();
    void jumpToTop();
    void nextHistory();
    void prevHistory();
}
