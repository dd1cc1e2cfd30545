package app.access;

import jp.telbevo.reader.viewer.config.ViewerSettings;

/** Page position and page jumps of the open content. */
public interface PageAccess extends ViewerAccess {
    /** How getCurrentPage and getContentsMax count. */
    enum PageUnit {
        PAGE,
        PERCENT,
        CELL
    }

    int getContentsMax();

    int getCurrentPage();

    ViewerSettings.Direction getDirection();

    int getDispPageCount();

    PageUnit getPerType();

    void jumpPage(double page);

    void nextPage();

    void prevPage();
}
