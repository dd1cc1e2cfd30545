package app.access;

/** The read mode (menu-less reading). */
public interface ReadModeAccess extends ViewerAccess {
}
