package app.access;

import app.model.PurchaseItem;

/** Markers (highlights) of the open content. */
public interface MarkerAccess extends ViewerAccess {
    void jumpToMarker(PurchaseItem marker);

    void markerRenewal();
}
