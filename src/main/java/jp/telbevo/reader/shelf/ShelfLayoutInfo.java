/*
 * Works out pixel sizes for shelf lists and grids from the screen. Available width is the screen
 * width minus side padding on both edges. Available height is the display height minus a reserved
 * part and a bottom inset. Spans depend on a landscape flag and on whether the display is taller
 * than it is wide. `setListRows`, `setColumns` and `setBottomInset` take dp and store pixels,
 * while `setTileSpan`, `setLimit` and `setOffset` store their values unchanged.
 */
package jp.telbevo.reader.shelf;

import jp.telbevo.reader.R;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.ScreenSizeUtil;

import android.content.Context;

public class ShelfLayoutInfo {
    private int paddingTotal;
    private boolean isTablet;
    private Context context;
    private int reservedHeight = 0;
    private int bottomInset = 0;
    private int listRows = 0;
    private int columnsCount = 0;
    private int tileSpan = 0;
    private int limit = 0;
    private int offset = 0;

    public int dpToPx(int dp) {
        // Adds 0.5 before truncating, so the result is rounded. For example, 10 dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) ((float) dp * density + 0.5f);
    }

    private float density;


    public ShelfLayoutInfo(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        isTablet = DeviceUtil.isLargeScreen(this.context);
        int horizontalPadding = isTablet
                ? this.context.getResources().getDimensionPixelSize(R.dimen.spacing12)
                : this.context.getResources().getDimensionPixelSize(R.dimen.spacing8);
        // The padding is applied to both the left and right edges, so it is doubled.
        paddingTotal = horizontalPadding * 2;
    }

    public int getCellSpan(boolean isLandscape) {
        int width = getAvailableWidth();
        // True when the display height is greater than the available width, which is the case on a
        // tall screen. Results: landscape gives 5 or 6; otherwise 3 or 5.
        boolean isSquareScreen = (ScreenSizeUtil.getDisplayHeight(context) > width);
        if (isLandscape) {
            return isSquareScreen ? 5 : 6;
        } else {
            return isSquareScreen ? 3 : 5;
        }
    }

    public int getMaxSpan() {
        return 3;
    }

    public int getAvailableHeight() {
        int baseHeight = ScreenSizeUtil.getDisplayHeight(context);
        // Worked out once, on the first call where the context is a BSFragmentActivity, and
        // cached. For example, display 2000 and pager 1700 give a reserve of 300, which later
        // calls reuse even if the pager height changes.
        if (reservedHeight == 0 && (context != null && context instanceof BSFragmentActivity)) {
            reservedHeight = baseHeight - ((BSFragmentActivity) context).getPagerHeight();
        }
        return baseHeight - reservedHeight - bottomInset;
    }


    public int getAvailableWidth() {
        return DeviceUtil.getScreenWidth(context) - paddingTotal;
    }

    public int getMinSpan() {
        return 1;
    }

    public int getDefaultSpan() {
        return 2;
    }

    public int getSpanOne() {
        return 1;
    }

    public int getSpanTwo() {
        return 1;
    }

    public int getSpanThree() {
        return 1;
    }

    public int getRecommendSpan() {
        return 1;
    }

    public int getPopularFemaleSpan() {
        return 1;
    }

    /** Columns of the home shelf's recycler grids. */
    public int getGridColumns() {
        // isTablet is passed as the isLandscape flag, so tablets get 5 or 6 columns and phones get
        // 3 or 5.
        return getCellSpan(isTablet);
    }

    public int getRowsPerScreen() {
        return getAvailableWidth() / getCellSpan(isTablet);
    }

    public int getColumnsPerScreen() {
        return columnsCount == 0 ? 1 : getAvailableWidth() / columnsCount;
    }

    public int getTileColumns() {
        // Unlike columnsCount, tileSpan is not converted from dp. A value of 0 gives 1 and so
        // avoids dividing by zero.
        return tileSpan == 0 ? 1 : getAvailableWidth() / tileSpan;
    }

    public int getRowCount(int index) {
        int rows;
        int adjustHeight = getAvailableHeight();
        if (listRows == 0) {
            rows = 30;
        } else {
            // This rounds up, unless the remainder is smaller than 1 dp. For example, height 1644
            // with rows of 150 px and 1 dp = 3 px gives 1791 / 150 = 11; height 1501 gives 1648 /
            // 150 = 10.
            rows = (adjustHeight + listRows - dpToPx(1)) / listRows;
        }

        LogUtil2.logTagged("ShelfLayoutInfo", "## available view height: " + adjustHeight + " listRow: " + listRows);
        return rows;
    }

    public int getPageRows(int total, int index) {
        int pagerRows = getRowCount(index);
        // Ceiling of total / index; for example, total 25 and index 3 give 27 / 3 = 9. An index of
        // 0 throws ArithmeticException. The method returns the larger of the screen rows and this
        // value.
        int totalRows = (total + index - 1) / index;
        return pagerRows > totalRows ? pagerRows : totalRows;
    }

    public int getDefaultGridSpan() {
        return 1;
    }


    public void setListRows(int rows) {
        this.listRows = dpToPx(rows);
    }


    public void setColumns(int columns) {
        this.columnsCount = dpToPx(columns);
    }

    public void setBottomInset(int bottomInset) {
        this.bottomInset = dpToPx(bottomInset);
    }

    public void setTileSpan(int tileSpan) {
        this.tileSpan = tileSpan;
    }

    /** Number of rows a list adapter shows at most (0: no limit). */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    /** Index of the first row a list adapter shows. */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }


}
