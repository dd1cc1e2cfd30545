/*
 * Keyboard navigation commands on the engine. Each press method returns a boolean result, except
 * the enter key: its press returns an int, and getEnterKeyEvent returns the EventExecInfo
 * describing what the key ran.
 */
package jp.co.welrirel.android.xmdf;

/**
 * Engine interface implemented by KeyControllerImpl over the native engine.
 */
public interface KeyController {
    int checkDirectionKey();
    EventExecInfo getEnterKeyEvent();
    void pressClearKey();
    /**
     * flag1 and flag2 are passed on to the engine; only the single-step direction keys also take
     * iRepeatCount, while the page, line, slide and index keys do not.
     */
    boolean pressDownKey(boolean flag1, boolean flag2, int iRepeatCount);
    int pressEnterKey();
    boolean pressLeftDownKey(boolean flag1, boolean flag2, int iRepeatCount);
    boolean pressLeftKey(boolean flag1, boolean flag2, int iRepeatCount);
    boolean pressLeftUpKey(boolean flag1, boolean flag2, int iRepeatCount);
    boolean pressLineDownKey(boolean flag1, boolean flag2);
    boolean pressLineUpKey(boolean flag1, boolean flag2);
    boolean pressNextIndexKey(boolean flag1, boolean flag2);
    boolean pressPageDownKey(boolean flag1, boolean flag2);
    boolean pressPageUpKey(boolean flag1, boolean flag2);
    boolean pressPrevIndexKey(boolean flag1, boolean flag2);
    boolean pressRightDownKey(boolean flag1, boolean flag2, int iRepeatCount);
    boolean pressRightKey(boolean flag1, boolean flag2, int iRepeatCount);
    boolean pressRightUpKey(boolean flag1, boolean flag2, int iRepeatCount);
    boolean pressSlideDownKey(boolean flag1, boolean flag2);
    boolean pressSlideUpKey(boolean flag1, boolean flag2);
    boolean pressUpKey(boolean flag1, boolean flag2, int iRepeatCount);
}
