/*
 * One entry of LtxFontSizeDataInfo's tables, which keep separate arrays for vertical and
 * horizontal text; size and pitch are fixed by the constructor.
 */
package jp.co.welrirel.android.xmdf;

/**
 * One font size setting (size and pitch).
 */
public class LtxFontSizeInfo {
    private int size;
    private int pitch;

    public LtxFontSizeInfo(int size, int pitch) {
        this.size = size;
        this.pitch = pitch;
    }

    public int getSize() {
        return size;
    }

    public int getPitch() {
        return pitch;
    }

}
