/*
 * BookEntry with a shelf position and name, either copied from a DownloadEntry or set directly.
 * ShelfColumnIndex adds the shelf_id, shelf_name and shelf_group_title_num column positions to the
 * base index, and each is -1 when the cursor lacks that column.
 */
package app.model;

import android.database.Cursor;

public class ShelfEntry extends BookEntry {
    /**
     * -1 until set, unlike DownloadEntry's shelfOrder, which starts at 0.
     */
    private int shelfOrder = -1;
    private String shelfName = "";

    public static class ShelfColumnIndex extends BookEntry.ColumnIndex {
        public final int shelfId;
        public final int shelfName;
        public final int shelfGroupTitleNum;

        public ShelfColumnIndex(Cursor cursor) {
            super(cursor);
            this.shelfId = cursor.getColumnIndex("shelf_id");
            this.shelfName = cursor.getColumnIndex("shelf_name");
            this.shelfGroupTitleNum = cursor.getColumnIndex("shelf_group_title_num");
        }
    }

    public ShelfEntry() {
    }

    public ShelfEntry(DownloadEntry downloadEntry) {
        super(downloadEntry);
        this.shelfOrder = downloadEntry.getShelfOrder();
        this.shelfName = downloadEntry.getShelfName();
    }

    public int getShelfOrder() {
        return this.shelfOrder;
    }

    public void setShelfOrder(int i) {
        this.shelfOrder = i;
    }

    public String getShelfName() {
        return this.shelfName;
    }

    public void setShelfName(String str) {
        this.shelfName = str;
    }

    /** A row without a volume title of its own shows on one line. */
    public boolean isSingleLine() {
        // Tests subFolder, the field that BookEntry.getTitle returns; null or "" gives true.
        return getSubFolder() == null || getSubFolder().length() == 0;
    }
}
