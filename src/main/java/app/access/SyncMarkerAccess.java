package app.access;

/** Completion of the marker sync with the store. */
public interface SyncMarkerAccess extends ViewerAccess {
    void completeSyncMarker();
}
