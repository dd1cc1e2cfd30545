/*
 * Computes pixel sizes for text layout (font size, minimum and free line spacing, and margins for
 * both tategaki and yokogaki text) from resource tables and the viewer's font-size and margin
 * modes. loadResources must run first: it fills the static tables from string-array resources,
 * picking one set by device type, and reads both modes from ViewerPreference. setLayout,
 * setFontSize and setLayoutMode update the modes, turn each enum ordinal minus one into a table
 * index, and call computeLayout, which stores a fresh LayoutMetrics for getLayout. All state is
 * static and shared by every caller.
 */
package app.util;

import jp.telbevo.reader.R;
import android.content.Context;
import android.content.res.Resources;

import app.preference.ViewerPreference;
import app.shelf.CommonEnvironment;
import jp.telbevo.reader.viewer.config.ViewerSettings;

public abstract class LayoutCalculator {
    /**
     * stateIndex is 0 for landscape and 1 for portrait, and indexes the two-entry ratio tables;
     * layoutIndex indexes the five-entry tables. With calcFontSize false, actualFontSize and
     * minSpacing keep the values of the previous call, so before any call with true they are 0.
     * Every float is truncated to int only when LayoutMetrics is built.
     */
    private static LayoutMetrics computeLayout(boolean calcFontSize, int imageWidth, int baseFontSize,
            int layoutIndex, int stateIndex) {
        LogUtil2.logInfo("FontLayout",
                "設定のフォントサイズ : " + baseFontSize + " 画面幅 : " + imageWidth + " 余白設定 : "
                        + layoutIndex + " 画面状態 : " + stateIndex);
        if (calcFontSize) {
            // Font size comes first because minSpacing is derived from it after truncation to int,
            // and freeSpacing after that.
            actualFontSize = computeFontSize(baseFontSize, stateIndex);
            minSpacing = minLineSpacing((int) actualFontSize);
        }
        // Always recomputed, since it depends on the margin layout as well as the font size.
        freeSpacing = getFreeLineSpacing(layoutIndex, actualFontSize);

        float topMarginSize = topMargin(layoutIndex, stateIndex);
        float bottomMarginSize = bottomMargin(layoutIndex, stateIndex);
        // Example: a width entry of 10, spacing ratio 1.0, scale 1.5 and density 2 give a side
        // margin of 30.
        float sideMargin = widthTable[layoutIndex] * spacingRatios[stateIndex] * scale[0] * density[0];

        // The tategaki methods receive imageWidth as the extent they divide into columns.
        float tategakiRightMarginSize = tategakiRightMargin(sideMargin, imageWidth, layoutIndex, stateIndex,
                actualFontSize, freeSpacing, minSpacing);
        float tategakiLeftMarginSize = tategakiLeftMargin(sideMargin, imageWidth, layoutIndex, stateIndex,
                actualFontSize, freeSpacing, minSpacing);
        float yokogakiRightMarginSize = yokogakiRightMargin(sideMargin, imageWidth, actualFontSize, stateIndex);
        float yokogakiLeftMarginSize = yokogakiLeftMargin(sideMargin, imageWidth, actualFontSize, stateIndex);

        LogUtil2.logInfo("FontLayout",
                "実フォントサイズ : " + actualFontSize + " 最低行間 : " + minSpacing + " 自由行間 : " + freeSpacing
                        + " 上余白 : " + topMarginSize + " 下余白 : " + bottomMarginSize
                        + " 縦書き右余白 : " + tategakiRightMarginSize + " 縦書き左余白 : " + tategakiLeftMarginSize
                        + " 横書き右余白 : " + yokogakiRightMarginSize + " 横書き左余白 : "
                        + yokogakiLeftMarginSize);

        LayoutMetrics metrics = new LayoutMetrics((int) actualFontSize, (int) topMarginSize,
                (int) bottomMarginSize, (int) tategakiRightMarginSize, (int) tategakiLeftMarginSize,
                (int) yokogakiRightMarginSize, (int) yokogakiLeftMarginSize, (int) minSpacing, (int) freeSpacing);
        return metrics;
    }

    /**
     * Fits whole font-size cells into the text width and splits the leftover evenly between the
     * sides. Example: width 1000, sideMargin 30, font 40 gives 23 cells (920), leftover 20, margin
     * 40. The left margin uses the same formula, so both sides are equal.
     */
    private static int yokogakiRightMargin(float sideMargin, int imageWidth, float fontSize,
            int stateIndex) {
        float textWidth = imageWidth - 2 * sideMargin;
        int lines = (int) (textWidth / fontSize);
        float lineWidth = fontSize * lines;
        // the leftover is taken from the text width, not from the full width
        float extraSpace = textWidth - lineWidth;
        float margin = sideMargin + extraSpace / 2;

        return (int) margin;
    }

    private static int yokogakiLeftMargin(float sideMargin, int imageWidth, float fontSize,
            int stateIndex) {
        float textWidth = imageWidth - 2 * sideMargin;
        int lines = (int) (textWidth / fontSize);
        float lineWidth = fontSize * lines;
        float extraSpace = textWidth - lineWidth;
        float margin = sideMargin + extraSpace / 2;

        return (int) margin;
    }

    /**
     * Scaled like the font size and then by the bottom ratio, truncating once at the end: an
     * offset entry of 20 with scale 1.5, font ratio 1.0, density 2 and bottom ratio 0.5 gives 30.
     */
    private static int bottomMargin(int layoutIndex, int stateIndex) {
        float raw = offsetTable[layoutIndex];
        return (int) ((raw * scale[0] * fontRatios[stateIndex]) * density[0]
                * bottomRatios[stateIndex]);
    }

    /**
     * Same formula as bottomMargin but with lineGapTable and paddingRatios.
     */
    private static int topMargin(int layoutIndex, int stateIndex) {
        float raw = lineGapTable[layoutIndex];
        return (int) ((raw * scale[0] * fontRatios[stateIndex]) * density[0]
                * paddingRatios[stateIndex]);
    }

    /**
     * Each column takes fontSize + minSize + freeSize, but the last one needs only fontSize +
     * minSize, so that is subtracted before counting whole columns. The leftover is split in half,
     * and this side moves by -minSize/2. Example: extent 1000, side 50, font 40, min 10, free 20
     * gives 12 columns (850 / 70), total 840, leftover 10, so this margin is 50 + 5 - 5 = 50.
     */
    private static int tategakiRightMargin(float sideMargin, int imageHeight,
            int layoutIndex, int stateIndex, float fontSize, float freeSize,
            float minSize) {
        float textHeight = imageHeight - 2 * sideMargin;
        int lines = (int) ((textHeight - fontSize - minSize) / (fontSize + minSize + freeSize));
        float lineHeight = fontSize + minSize + freeSize;
        float lineTotal = lineHeight * lines;
        float extraSpace = imageHeight - lineTotal - fontSize - minSize - 2 * sideMargin;
        float margin = sideMargin + extraSpace / 2 - minSize / 2;

        return (int) margin;
    }

    /**
     * Same count as tategakiRightMargin but adds minSize/2, so the two sides differ by minSize; in
     * the example there the left margin is 60, and 50 + 60 + 840 + 40 + 10 fills the 1000 exactly.
     */
    private static int tategakiLeftMargin(float sideMargin, int imageHeight,
            int layoutIndex, int stateIndex, float fontSize, float freeSize,
            float minSize) {
        float textHeight = imageHeight - 2 * sideMargin;
        int lines = (int) ((textHeight - fontSize - minSize) / (fontSize + minSize + freeSize));
        float lineHeight = fontSize + minSize + freeSize;
        float lineTotal = lineHeight * lines;
        float extraSpace = imageHeight - lineTotal - fontSize - minSize - 2 * sideMargin;
        float margin = sideMargin + extraSpace / 2 + minSize / 2;

        return (int) margin;
    }

    /**
     * Example: a size ratio of 0.5 and font size 40 give 20, truncated toward zero.
     */
    private static int getFreeLineSpacing(int layoutIndex, float fontSize) {
        float freeLineSpacing = sizeRatios[layoutIndex] * fontSize;

        return (int) freeLineSpacing;
    }

    /**
     * Example: base 16, density 2, scale 1.5 and font ratio 1.0 give 48.
     */
    private static int computeFontSize(int baseFontSize, int stateIndex) {
        float computedSize = baseFontSize * density[0] * scale[0] * fontRatios[stateIndex];

        return (int) computedSize;
    }

    /**
     * A ratio of the font size plus two fixed offsets: 0.1 * 48 + 2 + 3 = 9.8, truncated to 9.
     */
    private static int minLineSpacing(int baseFontSize) {
        int minSpacing = (int) (lineSpacingRatio[0] * baseFontSize
                + baseMargin[0] + baseOffset[0]);

        return minSpacing;
    }

    /**
     * Sets both modes and recomputes everything.
     */
    public static void setLayout(ViewerSettings.FontSize fontSize,
            ViewerSettings.MarginSize layoutSize, int imageWidth, boolean landscape) {
        fontSizeMode = fontSize;
        layoutMode = layoutSize;
        int sizeIndex = fontSizeMode.ordinal() - 1;
        int layoutIndex = layoutMode.ordinal() - 1;

        currentLayout = computeLayout(true, imageWidth, fontSizeTable[sizeIndex], layoutIndex, landscape ? 0 : 1);
    }

    /**
     * Reuses the margin mode held from an earlier setter or loadResources.
     */
    public static void setFontSize(ViewerSettings.FontSize fontSize, int imageWidth,
            boolean landscape) {
        fontSizeMode = fontSize;
        int sizeIndex = fontSizeMode.ordinal() - 1;
        int layoutIndex = layoutMode.ordinal() - 1;

        currentLayout = computeLayout(true, imageWidth, fontSizeTable[sizeIndex], layoutIndex, landscape ? 0 : 1);
    }

    /**
     * Passes false, so the font size and minimum spacing from the last computation are kept; the
     * base size looked up here only reaches the log line.
     */
    public static void setLayoutMode(ViewerSettings.MarginSize layoutSize, int imageWidth,
            boolean landscape) {
        layoutMode = layoutSize;
        int sizeIndex = fontSizeMode.ordinal() - 1;
        int layoutIndex = layoutMode.ordinal() - 1;

        currentLayout = computeLayout(false, imageWidth, fontSizeTable[sizeIndex], layoutIndex, landscape ? 0 : 1);
    }

    /**
     * Null until one of the setters has run.
     */
    public static LayoutMetrics getLayout() {
        return currentLayout;
    }

    /**
     * Each resource array must hold at least as many entries as the table it fills, and each entry
     * must parse as a number, or this throws. When there are no resources fontSizeTable becomes
     * null, and later setters then throw NullPointerException while indexing it.
     */
    public static void loadResources() {
        Context context = CommonEnvironment.getCurrentContext();
        Resources resources = context.getResources();
        if (resources != null) {
            fontSizeMode = ViewerPreference.getInstance().getFontSize();
            layoutMode = ViewerPreference.getInstance().getMargin();

            String array[] = resources.getStringArray(R.array.fontsize_table);
            fontSizeTable = new int[array.length];
            for (int i = 0; i < fontSizeTable.length; i++) {
                fontSizeTable[i] = Integer.valueOf(array[i]);
            }
            density[0] = DeviceUtil.getLayoutWidth(context);
            scale[0] = DeviceUtil.getDensityScale(context);

            DeviceUtil.getLayoutWidth(context);

            array = resources.getStringArray(R.array.font_size_ratio);
            fontRatios[0] = Float.valueOf(array[0]);
            fontRatios[1] = Float.valueOf(array[1]);

            array = resources.getStringArray(R.array.line_spacing_ratio);
            lineSpacingRatio[0] = Float.valueOf(array[0]);

            array = resources.getStringArray(R.array.base_margin_table);
            baseMargin[0] = Integer.valueOf(array[0]);

            array = resources.getStringArray(R.array.base_offset_table);
            baseOffset[0] = Integer.valueOf(array[0]);

            // A full tablet reads the tablet tables; every other device type reads the fallback
            // set.
            switch (DeviceUtil.getDeviceType(context)) {
                case DEVICE_TABLET_FULL: {
                    array = resources.getStringArray(R.array.size_ratio_tablet);
                    sizeRatios[0] = Float.valueOf(array[0]);
                    sizeRatios[1] = Float.valueOf(array[1]);
                    sizeRatios[2] = Float.valueOf(array[2]);
                    sizeRatios[3] = Float.valueOf(array[3]);
                    sizeRatios[4] = Float.valueOf(array[4]);
                    array = resources.getStringArray(R.array.line_gap_table_tablet);
                    lineGapTable[0] = Integer.valueOf(array[0]);
                    lineGapTable[1] = Integer.valueOf(array[1]);
                    lineGapTable[2] = Integer.valueOf(array[2]);
                    lineGapTable[3] = Integer.valueOf(array[3]);
                    lineGapTable[4] = Integer.valueOf(array[4]);
                    array = resources.getStringArray(R.array.offset_table_tablet);
                    offsetTable[0] = Integer.valueOf(array[0]);
                    offsetTable[1] = Integer.valueOf(array[1]);
                    offsetTable[2] = Integer.valueOf(array[2]);
                    offsetTable[3] = Integer.valueOf(array[3]);
                    offsetTable[4] = Integer.valueOf(array[4]);
                    array = resources.getStringArray(R.array.width_table_tablet);
                    widthTable[0] = Integer.valueOf(array[0]);
                    widthTable[1] = Integer.valueOf(array[1]);
                    widthTable[2] = Integer.valueOf(array[2]);
                    widthTable[3] = Integer.valueOf(array[3]);
                    widthTable[4] = Integer.valueOf(array[4]);
                    break;
                }
                default: {
                    array = resources.getStringArray(R.array.size_ratio_backup);
                    sizeRatios[0] = Float.valueOf(array[0]);
                    sizeRatios[1] = Float.valueOf(array[1]);
                    sizeRatios[2] = Float.valueOf(array[2]);
                    sizeRatios[3] = Float.valueOf(array[3]);
                    sizeRatios[4] = Float.valueOf(array[4]);
                    array = resources.getStringArray(R.array.line_gap_table_backup);
                    lineGapTable[0] = Integer.valueOf(array[0]);
                    lineGapTable[1] = Integer.valueOf(array[1]);
                    lineGapTable[2] = Integer.valueOf(array[2]);
                    lineGapTable[3] = Integer.valueOf(array[3]);
                    lineGapTable[4] = Integer.valueOf(array[4]);
                    array = resources.getStringArray(R.array.offset_table_extra);
                    offsetTable[0] = Integer.valueOf(array[0]);
                    offsetTable[1] = Integer.valueOf(array[1]);
                    offsetTable[2] = Integer.valueOf(array[2]);
                    offsetTable[3] = Integer.valueOf(array[3]);
                    offsetTable[4] = Integer.valueOf(array[4]);
                    array = resources.getStringArray(R.array.width_table_backup);
                    widthTable[0] = Integer.valueOf(array[0]);
                    widthTable[1] = Integer.valueOf(array[1]);
                    widthTable[2] = Integer.valueOf(array[2]);
                    widthTable[3] = Integer.valueOf(array[3]);
                    widthTable[4] = Integer.valueOf(array[4]);
                    break;
                }
            }

            // These three ratio pairs are shared by all device types and indexed by landscape (0)
            // or portrait (1).
            array = resources.getStringArray(R.array.padding_ratio);
            paddingRatios[0] = Float.valueOf(array[0]);
            paddingRatios[1] = Float.valueOf(array[1]);

            array = resources.getStringArray(R.array.bottom_ratio);
            bottomRatios[0] = Float.valueOf(array[0]);
            bottomRatios[1] = Float.valueOf(array[1]);

            array = resources.getStringArray(R.array.spacing_ratio);
            spacingRatios[0] = Float.valueOf(array[0]);
            spacingRatios[1] = Float.valueOf(array[1]);
        } else {
            fontSizeTable = null;
        }
    }

    /**
     * Final arrays whose contents loadResources overwrites; single entries hold scalars,
     * five-entry tables are indexed by margin layout and two-entry tables by screen state.
     */
    private static final float[] density = new float[1];
    private static final float[] scale = new float[1];
    private static final float[] fontRatios = new float[2];
    private static final float[] lineSpacingRatio = new float[1];
    private static final float[] sizeRatios = new float[5];
    private static final int[] baseMargin = new int[1];
    private static final int[] baseOffset = new int[1];
    private static final int[] lineGapTable = new int[5];
    private static final int[] offsetTable = new int[5];
    private static final int[] widthTable = new int[5];
    private static final float[] paddingRatios = new float[2];
    private static final float[] bottomRatios = new float[2];
    private static final float[] spacingRatios = new float[2];

    private static int[] fontSizeTable;
    /**
     * Carried between computeLayout calls so setLayoutMode can reuse them.
     */
    private static float actualFontSize;
    private static float minSpacing;
    private static float freeSpacing;
    private static LayoutMetrics currentLayout;

    /**
     * NONE until loadResources reads the preferences or a setter runs.
     */
    private static ViewerSettings.FontSize fontSizeMode = ViewerSettings.FontSize.NONE;
    private static ViewerSettings.MarginSize layoutMode = ViewerSettings.MarginSize.NONE;
}
