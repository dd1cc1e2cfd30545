/*
 * One entry of LtxMarginDataInfo's array. The four margins come in the order left, top, right,
 * bottom, which is also the constructor's argument order, so swapping two int arguments moves a
 * margin to another side without any error.
 */
package jp.co.welrirel.android.xmdf;

/**
 * One margin setting: left, top, right and bottom.
 */
public class LtxMarginSizeInfo {
    private int left;
    private int top;
    private int right;
    private int bottom;

    public LtxMarginSizeInfo(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

}
