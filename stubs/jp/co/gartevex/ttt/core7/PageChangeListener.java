// Stand-in for the Phoenix engine's page-change callback (jp.co.gartevex.ttt.core7, the "Core7"
// engine, which can't be had), which the page requester calls as pages move.
package jp.co.gartevex.ttt.core7;

public interface PageChangeListener {
    /** A page move of the given kind; false refuses it. */
    boolean pageChange(PageScroller.MoveEvent eventType);

    void render();

    void cancel();
}
