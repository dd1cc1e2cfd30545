package jp.co.welrirel.android.xmdf;

/**
 * The font sizes offered to the layout engine, for vertical and horizontal text.
 */
public class LtxFontSizeDataInfo {
    private LtxFontSizeInfo[] verticalFontSizeInfo;
    private LtxFontSizeInfo[] horizontalFontSizeInfo;

    public LtxFontSizeDataInfo(LtxFontSizeInfo[] verticalFontSizeInfo, LtxFontSizeInfo[] horizontalFontSizeInfo) {
        this.verticalFontSizeInfo = verticalFontSizeInfo;
        this.horizontalFontSizeInfo = horizontalFontSizeInfo;
    }

    public LtxFontSizeInfo[] getVerticalFontSizeInfo() {
        return verticalFontSizeInfo;
    }

    public LtxFontSizeInfo[] getHorizontalFontSizeInfo() {
        return horizontalFontSizeInfo;
    }

}
