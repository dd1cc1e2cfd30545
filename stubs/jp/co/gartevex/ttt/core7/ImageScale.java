// Stand-in for the Phoenix engine's image scale setting (jp.co.gartevex.ttt.core7, the "Core7"
// engine, which can't be had): how the engine scales a book's images. It only keeps the mode.
package jp.co.gartevex.ttt.core7;

public final class ImageScale {
    public enum Mode {
        ORIGINAL,
        FIT
    }

    private static Mode mode = Mode.FIT;

    private ImageScale() {
    }

    /** The mode for a scale value of the display settings: 0 keeps the original size. */
    public static Mode fromValue(int value) {
        return value == 0 ? Mode.ORIGINAL : Mode.FIT;
    }

    public static void setMode(Mode newMode) {
        mode = newMode;
    }
}
