package jp.co.welrirel.android.xmdf.depend;

/**
 * Layout state of the drawing side, reset with XmdfFontInfo when the fonts are set up and when a
 * book closes: the drawn page's character layout is dropped.
 */
public final class XmdfLayout {
    private XmdfLayout() {
    }

    public static void init() {
        XmdfPageDrawInfos.clear();
    }
}
