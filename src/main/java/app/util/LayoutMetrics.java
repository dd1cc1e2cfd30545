/*
 * Holds one computed layout: font size, the minimum and free line spacings, and six margins
 * grouped in a nested Margins object, all as int pixels already truncated by LayoutCalculator.
 */
package app.util;

public class LayoutMetrics {
    private int fontSize;

    public LayoutMetrics(int fontSize, int topMargin, int bottomMargin, int tategakiRightMargin,
            int tategakiLeftMargin, int yokogakiRightMargin, int yokogakiLeftMargin,
            int minLineSpacing, int freeLineSpacing) {
        this.fontSize = fontSize;

        margins.top = topMargin;
        margins.bottom = bottomMargin;
        margins.tategakiRight = tategakiRightMargin;
        margins.tategakiLeft = tategakiLeftMargin;
        margins.yokogakiRight = yokogakiRightMargin;
        margins.yokogakiLeft = yokogakiLeftMargin;

        minLineSize = minLineSpacing;
        freeLineSize = freeLineSpacing;
    }

    public int getFontSize() {
        return fontSize;
    }

    public class Margins {
        public int top, bottom, tategakiRight, tategakiLeft, yokogakiRight, yokogakiLeft;
    }

    public int getFreeLineSpacing() {
        return freeLineSize;
    }

    /**
     * Returns the internal instance itself, so writes to its public fields change this
     * LayoutMetrics.
     */
    public Margins getMargins() {
        return margins;
    }

    private Margins margins = new Margins();
    private int minLineSize, freeLineSize;
}
