/*
 * Marker commands on the engine. User marks are set, cleared, jumped to and found at a point as
 * MarkInfo values, while changeCharSel and getMarkRect return PointerInfo for the selection and
 * for a mark's area.
 */
package jp.co.welrirel.android.xmdf;

import jp.co.welrirel.android.xmdfBook.PointerInfo;

/**
 * Engine interface implemented by MarkControllerImpl over the native engine.
 */
public interface MarkController {
    PointerInfo changeCharSel(boolean startSelect, int offset, int isUlContent);
    void clearAllUserMark();
    void clearUserMark(MarkInfo markinfo);
    int getMarkColor();
    PointerInfo getMarkRect(MarkInfo markInfo);
    MarkInfo getUserMarkPos(int x, int y);
    void jumpUserMark(MarkInfo markinfo);
    void setMarkColor(int color);
    void setUserMark(MarkInfo markinfo);
}
