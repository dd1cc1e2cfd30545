package jp.co.welrirel.android.xmdf;

/**
 * The character pitch settings offered to the layout engine.
 */
public class LtxCharPitchDataInfo {
    private int[] charPitch;

    public LtxCharPitchDataInfo(int[] charPitch) {
        this.charPitch = charPitch;
    }

    public int[] getCharPitch() {
        return charPitch;
    }

}
