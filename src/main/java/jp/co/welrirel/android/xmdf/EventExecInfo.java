/*
 * Holds what the engine reports after it runs an event: a type value, the event's text, an input
 * type, and a character selection given as a flow index, start and end offsets and the rectangles
 * of its first and last characters. The constructor sets every field and no setters follow, so a
 * caller reads each value through its getter.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Rect;

/**
 * The event the engine ran on a pointer release or enter key: its kind bits, contents and the selection range.
 */
public class EventExecInfo {
    private long eventExecType;
    /**
     * These initial values, the empty string and the two new Rects, are always overwritten by the
     * constructor, so passing null for one of them leaves that field null.
     */
    private String contentsString = "";
    private short inputType;
    private long charSelFlowIndex;
    private long charSelStartOffset;
    private long charSelEndOffset;
    private Rect charSelStartCharRect = new Rect();
    private Rect charSelEndCharRect = new Rect();

    public EventExecInfo(long eventExecType, String contentsString, short inputType, long charSelFlowIndex, long charSelStartOffset, long charSelEndOffset, Rect charSelStartCharRect, Rect charSelEndCharRect) {
        this.eventExecType = eventExecType;
        this.contentsString = contentsString;
        this.inputType = inputType;
        this.charSelFlowIndex = charSelFlowIndex;
        this.charSelStartOffset = charSelStartOffset;
        this.charSelEndOffset = charSelEndOffset;
        this.charSelStartCharRect = charSelStartCharRect;
        this.charSelEndCharRect = charSelEndCharRect;
    }

    public long getEventExecType() {
        return eventExecType;
    }

    public String getContentsString() {
        return contentsString;
    }

    public short getInputType() {
        return inputType;
    }

    public long getCharSelFlowIndex() {
        return charSelFlowIndex;
    }

    public long getCharSelStartOffset() {
        return charSelStartOffset;
    }

    public long getCharSelEndOffset() {
        return charSelEndOffset;
    }

    /**
     * Returns the stored Rect object itself, not a copy, so changing its coordinates also changes
     * what later callers of this getter see.
     */
    public Rect getCharSelStartCharRect() {
        return charSelStartCharRect;
    }

    public Rect getCharSelEndCharRect() {
        return charSelEndCharRect;
    }

}
