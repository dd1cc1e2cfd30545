/*
 * Plain holder for a selection as the engine reports it: text, flow index, start and end offsets,
 * the rectangles of the first and last characters, and two adjust marks. The full constructor
 * fills the holder once and getters read it back; with no setters, the values cannot change after
 * construction.
 */
package jp.co.welrirel.android.xmdfBook;

/**
 * A character selection or marker as the engine reports it: the selected text, its flow index and
 * offsets, and the screen rectangles of its first and last characters (x, y, width, height), plus
 * whether the start and end handles may be adjusted.
 */
public class PointerInfo {
    private String contentsString;
    private long flowIndex;
    private long startOffset;
    private long endOffset;
    private int start_x;
    private int start_y;
    private int start_width;
    private int start_height;
    private int end_x;
    private int end_y;
    private int end_width;
    private int end_height;
    private int adjust_start_mark;
    private int adjust_end_mark;

    /**
     * Leaves contentsString null and every number 0.
     */
    public PointerInfo() {
    }

    /**
     * The parameters follow the field order: text, flow index, the two offsets, then x, y, width
     * and height for the start character, the same four for the end character, and finally the two
     * adjust marks.
     */
    public PointerInfo(String contentsString, long flowIndex, long startOffset, long endOffset,
            int start_x, int start_y, int start_width, int start_height,
            int end_x, int end_y, int end_width, int end_height,
            int adjust_start_mark, int adjust_end_mark) {
        this.contentsString = contentsString;
        this.flowIndex = flowIndex;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.start_x = start_x;
        this.start_y = start_y;
        this.start_width = start_width;
        this.start_height = start_height;
        this.end_x = end_x;
        this.end_y = end_y;
        this.end_width = end_width;
        this.end_height = end_height;
        this.adjust_start_mark = adjust_start_mark;
        this.adjust_end_mark = adjust_end_mark;
    }

    public String getContentsString() { return contentsString; }
    public long getFlowIndex() { return flowIndex; }
    public long getStartOffset() { return startOffset; }
    public long getEndOffset() { return endOffset; }
    public int getStart_x() { return start_x; }
    public int getStart_y() { return start_y; }
    public int getStart_width() { return start_width; }
    public int getStart_height() { return start_height; }
    public int getEnd_x() { return end_x; }
    public int getEnd_y() { return end_y; }
    public int getEnd_width() { return end_width; }
    public int getEnd_height() { return end_height; }
    /**
     * Both adjust marks are returned exactly as they were stored.
     */
    public int getAdjust_start_mark() { return adjust_start_mark; }
    public int getAdjust_end_mark() { return adjust_end_mark; }
}
