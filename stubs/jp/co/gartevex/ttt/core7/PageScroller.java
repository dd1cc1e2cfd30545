// Stand-in for the Phoenix engine's page scroller events (jp.co.gartevex.ttt.core7, the "Core7"
// engine, which can't be had): the kinds of page move the engine reports.
package jp.co.gartevex.ttt.core7;

public final class PageScroller {
    private PageScroller() {
    }

    public enum MoveEvent {
        EBLPageMovedUp,
        EBLPageMovedDown,
        EBLPageMovedCommit,
        EBLPageMovedCancel
    }
}
