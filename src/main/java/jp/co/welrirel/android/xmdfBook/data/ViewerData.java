package jp.co.welrirel.android.xmdfBook.data;

import android.graphics.Color;

/**
 * Fixed display values of the XMDF viewer.
 */
public final class ViewerData {
    private ViewerData() {
    }

    /**
     * The page background that goes with a text colour: white behind dark or coloured text, black
     * behind white text.
     */
    public static int getBgColor(int textColor) {
        return textColor == Color.WHITE ? Color.BLACK : Color.WHITE;
    }
}
