/*
 * Forwards pointer input at a screen Point (press, move, release, focus) to native methods, along
 * with pen key status and pointer status queries. Each method unpacks the Point into x and y and
 * calls the native method in a try block. Any Exception goes to dispatchXmdfException, and the
 * method returns a fallback: false, null, or a PointerStatusInfo built from zeros.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Point;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

/**
 * PointerControllerの実装クラスです。
 * 
 */
public class PointerControllerImpl implements PointerController {

    static {
        System.loadLibrary("telbevo");
    }

    private long heapPtr;

    public PointerControllerImpl(long heapPtr) {
        super();
        this.heapPtr = heapPtr;
    }

    /**
     * {@inheritDoc} APIがエラーを返却する場合は、XMDFラッパーでcatch(Exception e)して返却します。
     */
    @Override
    public void changePenKeyStatus(final boolean status) {
        try {
            // The status flag goes to native code as given; failures are only reported, never
            // rethrown.
            JNI_changePenKeyStatus(status);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public boolean getPenKeyStatus() {
        try {
            return JNI_getPenKeyStatus();
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return false;
    }

    @Override
    public PointerStatusInfo getPointerStatus(final Point pt) {
        try {
            // pt.x is read inside the try, so a null pt raises a NullPointerException that is
            // dispatched like any other Exception, and the zero fallback is returned.
            return JNI_getPointerStatus(pt.x, pt.y);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        // The fallback is built from 0L, false, false, (short) 0 and 0L, so callers get a non-null
        // status object.
        return new PointerStatusInfo(0L, false, false, (short) 0, 0L);
    }

    @Override
    public String getSelectString() {
        // Returns null with no native call.
        return null;
    }

    @Override
    public boolean movePointer(final Point pt) {
        try {
            // Result of the native move; false is also the value after any Exception.
            return JNI_movePointer(pt.x, pt.y);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return false;
    }

    @Override
    public boolean pressPointer(final Point pt) {
        try {
            return JNI_pressPointer(pt.x, pt.y);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return false;
    }

    @Override
    public EventExecInfo releasePointer(final Point pt) {
        try {
            // Unlike getPointerStatus, this returns null on failure, so callers must check for
            // null.
            return JNI_releasePointer(pt.x, pt.y);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return null;
    }

    @Override
    public boolean setFocus(final Point pt) {
        try {
            // The native result is returned directly; a failure gives false.
            return JNI_setFocus(pt.x, pt.y);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return false;
    }

    private native void JNI_changePenKeyStatus(boolean status);

    private native boolean JNI_getPenKeyStatus();

    private native PointerStatusInfo JNI_getPointerStatus(final int x, final int y);

    private native boolean JNI_movePointer(final int x, final int y);

    private native boolean JNI_pressPointer(final int x, final int y);

    private native EventExecInfo JNI_releasePointer(final int x, final int y);

    private native boolean JNI_setFocus(final int x, final int y);



}
