package app.access;

/** What the open content is. */
public interface ContentInfoAccess extends ViewerAccess {
    ViewerStatus getViewerStatus();
}
