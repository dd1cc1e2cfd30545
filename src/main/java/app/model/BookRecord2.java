/*
 * Keeps one book row's title id, author, sort index, volume, read position, home id, list order
 * and reading date in a mutable holder that callers fill through setters. The nested ColumnIndexes
 * looks up where eight named columns sit in an Android Cursor once. Code that reads many rows can
 * then fetch each value by position instead of by name.
 */
package app.model;

import android.database.Cursor;

public class BookRecord2 implements AdapterCallback {

    public static class ColumnIndexes {

        public final int titleIdIndex;

        public final int volNoIndex;

        public final int homeIdIndex;

        public final int listOrderIndex;

        public final int listGroupOrderIndex;

        public final int priceIndex;

        public final int promoFlgIndex;

        public final int readingDateIndex;

        /**
         * Cursor.getColumnIndex returns -1 for a name the cursor lacks, so any of these fields can
         * be -1 and must be checked before a positional read. Positions come from this cursor's
         * columns, so build one per cursor and reuse it for all of that cursor's rows.
         */
        public ColumnIndexes(Cursor cursor) {
            titleIdIndex = cursor.getColumnIndex("title_id");
            volNoIndex = cursor.getColumnIndex("vol_no");
            homeIdIndex = cursor.getColumnIndex("home_id");
            listOrderIndex = cursor.getColumnIndex("list_order");
            listGroupOrderIndex = cursor.getColumnIndex("list_group_order");
            priceIndex = cursor.getColumnIndex("price");
            promoFlgIndex = cursor.getColumnIndex("promo_flg");
            readingDateIndex = cursor.getColumnIndex("reading_date");
        }

    }

    private String titleId;
    private String author;
    private int sortIndex;
    private int volumeNumber;
    private int readPosition;
    private String homeId;
    private String listOrder;
    private String readingDate;

    /**
     * sortIndex starts at -1 and readingDate at an empty string, while the ids, author and list
     * order start null.
     */
    public BookRecord2() {
        titleId = null;
        author = null;
        sortIndex = -1;
        volumeNumber = 0;
        readPosition = 0;
        homeId = null;
        listOrder = null;
        readingDate = "";
    }

    public int getReadPosition() {
        return readPosition;
    }

    public int getVolumeNumber() {
        return volumeNumber;
    }

    public String getHomeId() {
        return homeId;
    }

    public String getListOrder() {
        return listOrder;
    }

    public String getReadingDate() {
        return readingDate;
    }

    public String getTitleId() {
        return titleId;
    }

    public String getAuthor() {
        return author;
    }

    public void setReadPosition(int readPosition) {
        this.readPosition = readPosition;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setVolumeNumber(int volumeNumber) {
        this.volumeNumber = volumeNumber;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public void setListOrder(String listOrder) {
        this.listOrder = listOrder;
    }

    public void setReadingDate(String readingDate) {
        this.readingDate = readingDate;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
}
