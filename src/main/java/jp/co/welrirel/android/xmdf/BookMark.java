package jp.co.welrirel.android.xmdf;

import java.io.Serializable;

/**
 * A reading position in a book: flow, index within the flow and character offset. The engine returns it and takes it back to jump.
 */
public class BookMark implements Serializable {
    private long flowID;
    private long flowIndex;
    private long offset;
    private String sioriString;

    public BookMark() {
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

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public String getSioriString() {
        return sioriString;
    }

    public void setSioriString(String sioriString) {
        this.sioriString = sioriString;
    }

    private static final long serialVersionUID = 1L;
}
