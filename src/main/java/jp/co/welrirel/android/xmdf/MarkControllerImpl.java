/*
 * Routes text-mark operations to native methods in the telbevo library: changing the character
 * selection, setting, clearing and jumping to user marks, finding the mark at a point, reading a
 * mark's rectangle, and getting or setting the mark color. Each public method calls one private
 * native method inside a try block. Any Exception goes to the UI base's dispatchXmdfException, and
 * the method then returns a fallback value (an empty PointerInfo, 0 or null) or simply returns.
 * The heapPtr given to the constructor is kept per instance.
 */
package jp.co.welrirel.android.xmdf;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

/**
 * MarkControllerの実装クラスです。
 *
 */
public final class MarkControllerImpl implements MarkController {

    public static final int MARK_PERMIT_TYPE_MASKON =
        1;

    public static final int MARK_PERMIT_TYPE_UNLIMITED =
        2;

    static {
        // Runs once, when the class is first initialized, so the native methods below are bound
        // before any instance method can call them; if the library cannot be loaded, loadLibrary
        // throws an Error and class initialization fails.
        System.loadLibrary("telbevo");
    }

    /**
     * Long handle received at construction; no Java statement in this class changes it afterwards.
     */
    private long heapPtr;

    public MarkControllerImpl(long heapPtr){
        super();
        this.heapPtr = heapPtr;
    }
    /**
     * APIがエラーを返却する場合は、XMDFラッパーでcatch(Exception e)して返却します。
     */

    @Override
    public PointerInfo changeCharSel(final boolean startSelect, final int offset, final int isUlContent) {
        try {
            // Passes startSelect, offset and isUlContent through unchanged; only Exception
            // subclasses are caught here, so an Error such as UnsatisfiedLinkError still reaches
            // the caller.
            return JNI_changeCharSelRange(startSelect, offset, isUlContent);
        } catch(final Exception e){
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
            // The fallback is a new, non-null PointerInfo, so after a failure callers get an
            // object rather than null.
            return new PointerInfo();
        }
    }
    
    @Override
    public void clearAllUserMark() {
        try {
            JNI_clearAllUserMark();
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void clearUserMark(final MarkInfo markinfo) {
        try {
            JNI_clearUserMark(markinfo);
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public int getMarkColor() {
        try {
            return JNI_getMarkColor();
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        // Reached only when the native call threw; 0 is then returned as the color.
        return 0;
    }

    @Override
    public PointerInfo getMarkRect(final MarkInfo markInfo) {
        try {
            return JNI_getMarkRect(markInfo);
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return new PointerInfo();
    }

    @Override
    public MarkInfo getUserMarkPos(final int x, final int y) {
        try {
            // On failure the method falls through and returns null, so callers must handle a null
            // MarkInfo.
            return JNI_getUserMarkPos(x, y);
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return null;
    }

    @Override
    public void jumpUserMark(final MarkInfo markinfo) {
        try {
            JNI_jumpUserMark(markinfo);
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void setMarkColor(final int color) {
        try {
            JNI_setMarkColor(color);
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void setUserMark(final MarkInfo markinfo) {
        try {
            JNI_setUserMark(markinfo);
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    private native PointerInfo JNI_changeCharSelRange(boolean startSelect, int offset, int isUlContent);

    private native void JNI_clearAllUserMark();

    private native void JNI_clearUserMark(MarkInfo markInfo);

    private native int JNI_getMarkColor();

    private native PointerInfo JNI_getMarkRect(MarkInfo markInfo);

    private native MarkInfo JNI_getUserMarkPos(int x, int y);

    private native void JNI_jumpUserMark(MarkInfo markInfo);

    private native void JNI_setMarkColor(int color);

    private native void JNI_setUserMark(MarkInfo markInfo);


}
