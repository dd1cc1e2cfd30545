package jp.co.welrirel.android.xmdf;

/**
 * The margin settings offered to the layout engine.
 */
public class LtxMarginDataInfo {
    private LtxMarginSizeInfo[] marginSizeInfo;

    public LtxMarginDataInfo(LtxMarginSizeInfo[] marginSizeInfo) {
        this.marginSizeInfo = marginSizeInfo;
    }

    public LtxMarginSizeInfo[] getMarginSizeInfo() {
        return marginSizeInfo;
    }

}
