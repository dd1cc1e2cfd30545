package jp.co.welrirel.android.xmdf.app;

import android.content.Context;

/**
 * The character size indices the viewer offers, smallest first (the font size dialog lists the
 * first five).
 */
public final class FontInfoDef {
    public static int[] FONT_SIZE_VALUE = {1, 2, 3, 4, 5};

    private FontInfoDef() {
    }

    /**
     * Sets the table up for the device; the indices do not depend on the screen, so the same five
     * are kept.
     */
    public static void init(Context context) {
        FONT_SIZE_VALUE = new int[] {1, 2, 3, 4, 5};
    }
}
