// Stand-in for the Phoenix engine's book state (jp.co.gartevex.ttt.core7, the "Core7" engine,
// which can't be had): the condition the opened book puts on its display (fonts to download, split
// or full screen), and whether the user may be asked about it. With no book open the condition is
// "unavailable", which asks nothing.
package jp.co.gartevex.ttt.core7;

public final class BookState {
    public static class BookCondition {
        /** Whether the user may be asked (for example to download a font). */
        public boolean canAsk() {
            return false;
        }

        /** Whether the user declined. */
        public boolean isDeclined() {
            return false;
        }
    }

    public static class UnavailableCondition extends BookCondition {
    }

    public static class FontCondition extends BookCondition {
    }

    public static class SplitCondition extends BookCondition {
    }

    public static class FullCondition extends BookCondition {
    }

    public static BookCondition condition = new UnavailableCondition();

    private BookState() {
    }
}
