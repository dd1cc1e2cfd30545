package jp.telbevo.reader.commonmenu.viewer;

/**
 * Colours the viewer puts behind its pages.
 */
public final class ViewerColorUtil {
    private ViewerColorUtil() {
    }

    /**
     * The window background for a page colour: the same colour, fully opaque, so that the window
     * around the page in multi-window mode matches the page.
     */
    public static int adjustBackgroundColor(int color) {
        return color | 0xFF000000;
    }
}
