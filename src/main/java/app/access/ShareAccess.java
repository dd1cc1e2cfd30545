package app.access;

/** Sharing the open book. */
public interface ShareAccess extends ViewerAccess {
}
