/*
 * A mutable settings holder that the app fills through setters before handing it to the engine;
 * every setter stores its value without checking it. The defaults are opaque white background,
 * opaque black text, size index 2, one column, vertical direction, 100 percent magnification and
 * ruby on.
 */
package jp.co.welrirel.android.xmdf;

/**
 * The reader's display settings handed to the engine: font, size, pitches, margins, colours,
 * direction (true = vertical) and the device effects the book may use.
 */
public class FontInfo {
    /**
     * Colours are packed ARGB ints, so 0xffffffff is opaque white and 0xff000000 is opaque black.
     */
    private int backgroundColor = 0xffffffff;
    private int foregroundColor = 0xff000000;
    private boolean backlightBlinkFlag;
    private boolean boldFlag;
    private int charPitch;
    /**
     * Index 2 is the default, taken from the 1 to 5 indices that FontInfoDef offers.
     */
    private byte charSizeIndex = 2;
    private boolean columnCenterSpread;
    private int columnSetting = 1;
    /**
     * true means vertical text; setDirection and setDirectionForApp both write this same field.
     */
    private boolean direction = true;
    private boolean hardwareVibrationFlag;
    private boolean horizontalFitFlag;
    private int linePitch;
    private int magnifyRate = 100;
    /**
     * This flag becomes true only in setMagnifyRate(int) and nothing here clears it. So
     * isSetMagnifyRate reports whether a rate was ever set, even one equal to the default 100.
     */
    private boolean setMagnifyRate;
    private boolean rubyFlag = true;
    /**
     * Stays null until setFontName is called.
     */
    private String fontName;
    private int margin;
    /**
     * The four Ltx tables start null and have setters but no getters in this class.
     */
    private LtxCharPitchDataInfo ltxCharPitchDataInfo;
    private LtxLinePitchDataInfo ltxLinePitchDataInfo;
    private LtxMarginDataInfo ltxMarginDataInfo;
    private LtxFontSizeDataInfo ltxFontSizeDataInfo;

    public FontInfo() {
    }

    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public int getForegroundColor() { return foregroundColor; }
    public void setForegroundColor(int color) { foregroundColor = color; }
    public boolean getBacklightBlinkFlag() { return backlightBlinkFlag; }
    public void setBacklightBlinkFlag(boolean flag) { backlightBlinkFlag = flag; }
    public boolean getBoldFlag() { return boldFlag; }
    public void setBoldFlag(boolean flag) { boldFlag = flag; }
    public int getCharPitch() { return charPitch; }
    public void setCharPitch(int pitch) { charPitch = pitch; }
    public byte getCharSizeIndex() { return charSizeIndex; }
    public void setCharSizeIndex(byte index) { charSizeIndex = index; }
    public boolean getColumnCenterSpread() { return columnCenterSpread; }
    public int getColumnSetting() { return columnSetting; }
    /**
     * Column count and centre-spread flag have no separate setters, so both must be given in this
     * one call.
     */
    public void setColumn(int column, boolean centerSpread) {
        columnSetting = column;
        columnCenterSpread = centerSpread;
    }
    public boolean getDirection() { return direction; }
    public void setDirection(boolean vertical) { direction = vertical; }
    /**
     * In this class this does exactly what setDirection does.
     */
    public void setDirectionForApp(boolean vertical) { direction = vertical; }
    public boolean getHardwareVibrationFlag() { return hardwareVibrationFlag; }
    public void setHardwareVibrationFlag(boolean flag) { hardwareVibrationFlag = flag; }
    public boolean getHorizontalFitFlag() { return horizontalFitFlag; }
    public void setHorizontalFitFlag(boolean flag) { horizontalFitFlag = flag; }
    public int getLinePitch() { return linePitch; }
    public void setLinePitch(int pitch) { linePitch = pitch; }
    public int getMagnifyRate() { return magnifyRate; }
    public void setMagnifyRate(int rate) {
        magnifyRate = rate;
        setMagnifyRate = true;
    }
    public boolean isSetMagnifyRate() { return setMagnifyRate; }
    public boolean getRubyFlag() { return rubyFlag; }
    public void setRubyFlag(boolean flag) { rubyFlag = flag; }
    public String getFontName() { return fontName; }
    public void setFontName(String name) { fontName = name; }
    public int getMargin() { return margin; }
    public void setMargin(int margin) { this.margin = margin; }
    public void setLtxCharPitchDataInfo(LtxCharPitchDataInfo info) { ltxCharPitchDataInfo = info; }
    public void setLtxLinePitchDataInfo(LtxLinePitchDataInfo info) { ltxLinePitchDataInfo = info; }
    public void setLtxMarginDataInfo(LtxMarginDataInfo info) { ltxMarginDataInfo = info; }
    public void setLtxFontSizeDataInfo(LtxFontSizeDataInfo info) { ltxFontSizeDataInfo = info; }
}
