package jp.telbevo.reader.shelf;

/**
 * Told by BSFragmentViewPager about the first scroll of a page move, so that the page being
 * left can hold or release its own scrolling.
 */
public interface ShelfScrollController {
    /** A new page move may be reported again. */
    void onReset();

    /** The pager's scroll state (1 = dragging). */
    int getScrollState();

    void setScrollEnabled(boolean enabled);
}
