/*
 * A mutable record of one user mark: where it lies (flow ID, flow index, start and end character
 * offsets), its text, a position rate, a colour and a permit type. MarkController takes it to set,
 * clear and jump to a mark, and returns it from getUserMarkPos.
 */
package jp.co.welrirel.android.xmdf;

/**
 * A user marker (highlight) range in the book, as the engine draws it.
 */
public class MarkInfo {
    private long flowID;
    private long flowIndex;
    /**
     * The start and end offsets have independent setters, and nothing in this class keeps start at
     * or below end.
     */
    private long startOffset;
    private long endOffset;
    private String markString;
    private double markPosRate;
    private int markColor;
    private int markPermitType;

    /**
     * Leaves the numbers at 0, the rate at 0.0 and markString null until the setters run.
     */
    public MarkInfo() {
    }

    /**
     * Arguments follow field order. flowID and flowIndex are both long, as are the two offsets, so
     * swapping either pair compiles without any error.
     */
    public MarkInfo(long flowID, long flowIndex, long startOffset, long endOffset, String markString, double markPosRate, int markColor, int markPermitType) {
        this.flowID = flowID;
        this.flowIndex = flowIndex;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.markString = markString;
        this.markPosRate = markPosRate;
        this.markColor = markColor;
        this.markPermitType = markPermitType;
    }

    public long getFlowID() {
        return flowID;
    }

    public void setFlowID(long flowID) {
        this.flowID = flowID;
    }

    public long getFlowIndex() {
        return flowIndex;
    }

    public void setFlowIndex(long flowIndex) {
        this.flowIndex = flowIndex;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public String getMarkString() {
        return markString;
    }

    public void setMarkString(String markString) {
        this.markString = markString;
    }

    public double getMarkPosRate() {
        return markPosRate;
    }

    public void setMarkPosRate(double markPosRate) {
        this.markPosRate = markPosRate;
    }

    public int getMarkColor() {
        return markColor;
    }

    public void setMarkColor(int markColor) {
        this.markColor = markColor;
    }

    public int getMarkPermitType() {
        return markPermitType;
    }

    public void setMarkPermitType(int markPermitType) {
        this.markPermitType = markPermitType;
    }

}
