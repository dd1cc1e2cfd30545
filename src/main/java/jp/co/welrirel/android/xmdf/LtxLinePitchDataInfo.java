package jp.co.welrirel.android.xmdf;

/**
 * The line pitch settings offered to the layout engine.
 */
public class LtxLinePitchDataInfo {
    private LtxLinePitchSizeInfo[] linePitchSizeInfo;

    public LtxLinePitchDataInfo(LtxLinePitchSizeInfo[] linePitchSizeInfo) {
        this.linePitchSizeInfo = linePitchSizeInfo;
    }

    public LtxLinePitchSizeInfo[] getLinePitchSizeInfo() {
        return linePitchSizeInfo;
    }

}
