/*
 * One entry of LtxLinePitchDataInfo's array, which holds the vertical and horizontal pitch
 * together in one element instead of in two arrays.
 */
package jp.co.welrirel.android.xmdf;

/**
 * One line pitch setting (vertical and horizontal).
 */
public class LtxLinePitchSizeInfo {
    private int vertical;
    private int horizontal;

    public LtxLinePitchSizeInfo(int vertical, int horizontal) {
        this.vertical = vertical;
        this.horizontal = horizontal;
    }

    public int getVertical() {
        return vertical;
    }

    public int getHorizontal() {
        return horizontal;
    }

}
