// Stand-in for the Phoenix engine's page layout (jp.co.gartevex.ttt.core7.PageLayout, part of the
// "Core7" engine, which can't be had): the links laid out on a page and the display settings. With
// no book laid out there is no link anywhere.
package jp.co.gartevex.ttt.core7;

import android.graphics.Point;

public class PageLayout {
    public static final class DisplaySettings {
        public boolean continuous;
    }

    public final DisplaySettings displaySettings = new DisplaySettings();

    /** The link at the point on the page, or null. */
    public Object getLinkAt(Point point, int page) {
        return null;
    }

    /** The URL of the link last found, or null. */
    public String getLinkUrl() {
        return null;
    }

    /**
     * The link at the point: 0 or more for an in-book link (its page in linkData[2]), -3 back,
     * -100 a web link and -200 a mail link (value[0]). With nothing laid out: -1, no link.
     */
    public int findLink(Point point, int[] linkData, String[] value, Point contentPoint) {
        return -1;
    }
}
