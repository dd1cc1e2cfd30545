/*
 * Touch commands on the engine that take screen Points: press, move and release, where
 * releasePointer returns the EventExecInfo of whatever ran. getPointerStatus asks what lies under
 * a point.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Point;

/**
 * Engine interface implemented by PointerControllerImpl over the native engine.
 */
public interface PointerController {
    void changePenKeyStatus(boolean status);
    boolean getPenKeyStatus();
    PointerStatusInfo getPointerStatus(Point pt);
    String getSelectString();
    boolean movePointer(Point pt);
    boolean pressPointer(Point pt);
    EventExecInfo releasePointer(Point pt);
    boolean setFocus(Point pt);
}
