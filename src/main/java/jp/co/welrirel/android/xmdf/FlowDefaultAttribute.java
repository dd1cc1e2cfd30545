/*
 * Holds a flow's layout attributes in final fields that the constructor sets once. Only binding
 * and baseline are exposed through getters, and both are widened from byte to int.
 */
package jp.co.welrirel.android.xmdf;

/**
 * The attributes of the displayed flow as fixed when the book opened. The app reads the binding
 * (page order) and the baseline type (1 and 2 vertical, 3 and 4 horizontal).
 */
public class FlowDefaultAttribute {
    private final int width;
    private final int height;
    private final int fontSize;
    private final int charPitch;
    private final int linePitch;
    private final int margin;
    private final String fontName;
    private final int foregroundColor;
    private final int backgroundColor;
    private final int markColor;
    private final boolean ruby;
    /**
     * These six codes are bytes, and the getters widen them with sign extension: a code passed in
     * as (byte) 200 is stored as -56 and reads back as -56.
     */
    private final byte binding;
    private final byte baseline;
    private final byte align;
    private final boolean bold;
    private final byte column;
    private final byte pageEffect;
    private final byte scroll;
    private final int magnifyRate;

    /**
     * Arguments are assigned in declaration order, and many neighbouring ones share a type (int,
     * byte or boolean), so two swapped arguments compile without any error.
     */
    public FlowDefaultAttribute(int width, int height, int fontSize, int charPitch, int linePitch,
            int margin, String fontName, int foregroundColor, int backgroundColor, int markColor,
            boolean ruby, byte binding, byte baseline, byte align, boolean bold, byte column,
            byte pageEffect, byte scroll, int magnifyRate) {
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.charPitch = charPitch;
        this.linePitch = linePitch;
        this.margin = margin;
        this.fontName = fontName;
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.markColor = markColor;
        this.ruby = ruby;
        this.binding = binding;
        this.baseline = baseline;
        this.align = align;
        this.bold = bold;
        this.column = column;
        this.pageEffect = pageEffect;
        this.scroll = scroll;
        this.magnifyRate = magnifyRate;
    }

    public int getBinding() {
        return binding;
    }

    public int getBaseline() {
        return baseline;
    }
}
