package jp.co.welrirel.android.xmdf.depend;

/**
 * Layout state of the drawing side, reset with XmdfFontInfo when the fonts are set up and when a
 * book closes. The line layout itself is kept by the engine, so there is nothing to reset here.
 */
public final class XmdfLayout {
    private XmdfLayout() {
    }

    public static void init() {
    }
}
