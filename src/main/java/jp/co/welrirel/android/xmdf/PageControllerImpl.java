/*
 * Moves the reading position through native calls (by cell, index, rate or bookmark, to top or
 * end, and back or forward through history) and reports whether a backward or forward page exists.
 * Each public move runs four steps in order: clear the static XmdfPageDrawInfos, call the matching
 * *Impl method, reset the zoom text background color, and call pageMoved with the current font
 * direction. Every *Impl method wraps its native call in try/catch and forwards Exceptions to
 * dispatchXmdfException. The *Impl methods are public, so a caller can also move the position
 * without the clear and the UI updates.
 */
package jp.co.welrirel.android.xmdf;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;

/**
 * PageControllerの実装クラスです。
 * 
 */
public class PageControllerImpl implements PageController {

    static {
        System.loadLibrary("telbevo");
    }

    /**
     * Handle stored once by the constructor and not changed by Java code here.
     */
    private long heapPtr;

    public PageControllerImpl(long heapPtr) {
        super();
        this.heapPtr = heapPtr;
    }

    /**
     * APIがエラーを返却する場合は、XMDFラッパーでcatch(Exception e)して返却します。
     */
    @Override
    public boolean hasBackwardPage() {
        try {
            // A failed check returns false, which callers cannot tell apart from "no backward
            // page".
            return JNI_checkTurnBackward();
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return false;
    }

    @Override
    public boolean hasForwardPage() {
        try {
            return JNI_checkTurnForward();
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        return false;
    }

    @Override
    public void jumpByCell(final int cellIndex) {
        // The clear runs before the native jump. Because jumpByCellImpl swallows Exceptions, the
        // color reset and pageMoved below still run even if the jump failed.
        XmdfPageDrawInfos.clear();
        jumpByCellImpl(cellIndex);
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        // The direction passed to pageMoved is read from the UI base's current FontInfo at the
        // moment of the call.
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    /**
     * Makes only the native jump, with exception dispatch; it skips the draw-info clear, the color
     * reset and the pageMoved notification.
     */
    public void jumpByCellImpl(final int cellIndex) {
        try {
            JNI_jumpByCell(cellIndex);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void jumpByIndex(final int cellIndex, final int position, final boolean hasFurigana,
            final boolean bookmarkFlag) {
        // Same clear, jump, color, notify order as jumpByCell.
        XmdfPageDrawInfos.clear();
        jumpByIndexImpl(cellIndex, position, hasFurigana, bookmarkFlag);
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    public void jumpByIndexImpl(final int cellIndex, final int position, final boolean hasFurigana,
            final boolean bookmarkFlag) {
        try {
            // cellIndex, position and both flags are passed to native code unchanged.
            JNI_jumpByIndex(cellIndex, position, hasFurigana, bookmarkFlag);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void jumpByRate(final int rate) {
        XmdfPageDrawInfos.clear();
        // Same four-step order; rate is handed to the native jump without any range check in Java.
        jumpByRateImpl(rate);
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    public void jumpByRateImpl(final int rate) {
        try {
            JNI_jumpByRate(rate);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void jumpToBookMark(final BookMark bookMark) {
        XmdfPageDrawInfos.clear();
        // Same four-step order; the BookMark object itself is passed to native code.
        jumpToBookMarkImpl(bookMark);
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    public void jumpToBookMarkImpl(final BookMark bookMark) {
        try {
            JNI_jumpToBookMark(bookMark);
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void jumpToEnd() {
        // Same four-step order as the other jumps, with no arguments.
        XmdfPageDrawInfos.clear();
        jumpToEndImpl();
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    public void jumpToEndImpl() {
        try {
            JNI_jumpToEnd();
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void jumpToTop() {
        XmdfPageDrawInfos.clear();
        jumpToTopImpl();
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    public void jumpToTopImpl() {
        try {
            JNI_jumpToTop();
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void nextHistory() {
        // History steps follow the same clear, move, color, notify order as the jumps.
        XmdfPageDrawInfos.clear();
        nextHistoryImpl();
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    public void nextHistoryImpl() {
        try {
            JNI_nextHistory();
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void prevHistory() {
        // Backward history step, ordered the same way as nextHistory.
        XmdfPageDrawInfos.clear();
        prevHistoryImpl();
        AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
        AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
    }
    
    public void prevHistoryImpl() {
        try {
            JNI_prevHistory();
        } catch (final Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    /**
     * Each native declaration below is called from exactly one Java method above.
     */
    private native boolean JNI_checkTurnBackward();

    private native boolean JNI_checkTurnForward();

    private native void JNI_jumpByCell(int cellIndex);

    private native void JNI_jumpByIndex(int cellIndex, int position, boolean hasFurigana, boolean bookmarkFlag);

    private native void JNI_jumpByRate(int cellIndex);

    private native void JNI_jumpToBookMark(BookMark bookMark);

    private native void JNI_jumpToEnd();

    private native void JNI_jumpToTop();

    private native void JNI_nextHistory();

    private native void JNI_prevHistory();


}
