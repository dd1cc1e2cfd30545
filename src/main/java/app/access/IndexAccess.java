package app.access;

/** The table of contents of the open content. */
public interface IndexAccess extends ViewerAccess {
    boolean showIndexes();
}
