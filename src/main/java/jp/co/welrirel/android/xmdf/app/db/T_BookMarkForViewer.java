/*
 * Stores and reads saved reading positions in one SQLite table, through a SQLiteOpenHelper the
 * caller supplies. Each row is keyed by a book path and a slot number, so insert overwrites any
 * earlier row for the same pair. read rebuilds a BookMark from the four stored columns, getIds
 * lists the paths that hold a given slot, and delete and truncate remove one row or every row.
 * Each method asks the helper for a database when it is called, so the table from CREATE_SQL has
 * to exist before the first call.
 */
package jp.co.welrirel.android.xmdf.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.xmdf.BookMark;

/**
 * The viewer's saved positions, keyed by book file path and slot: slots 1 and 2 are the reader's
 * bookmarks, slot 3 the last-read position.
 */
public class T_BookMarkForViewer {
    static final String TABLE = "T_BookMarkForViewer";
    /**
     * The composite primary key (path, slot) makes a second save for the same pair a conflict,
     * which insert turns into a replacement.
     */
    static final String CREATE_SQL = "CREATE TABLE " + TABLE
            + " (path TEXT NOT NULL, slot INTEGER NOT NULL, flow_id INTEGER, flow_index INTEGER,"
            + " char_offset INTEGER, siori TEXT, PRIMARY KEY (path, slot))";

    private final SQLiteOpenHelper mHelper;

    T_BookMarkForViewer(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    public void insert(BookMark bookMark, String path, int slot) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("slot", slot);
        values.put("flow_id", bookMark.getFlowID());
        values.put("flow_index", bookMark.getFlowIndex());
        values.put("char_offset", bookMark.getOffset());
        values.put("siori", bookMark.getSioriString());
        // With CONFLICT_REPLACE, saving path "a" in slot 3 twice leaves one row that holds the
        // second BookMark's values.
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return the position saved for path in slot, or null when there is none
     */
    public BookMark read(String path, int slot) {
        // A null path returns null without running a query.
        if (path == null) {
            return null;
        }
        Cursor c = mHelper.getReadableDatabase().rawQuery(
                "SELECT flow_id, flow_index, char_offset, siori FROM " + TABLE
                        + " WHERE path = ? AND slot = ?",
                new String[] {path, String.valueOf(slot)});
        try {
            // An empty result means nothing was saved, so the method returns null.
            if (!c.moveToFirst()) {
                return null;
            }
            BookMark mark = new BookMark();
            // Column indexes 0 to 3 follow the SELECT order, so the query and these reads must
            // change together.
            mark.setFlowID(c.getLong(0));
            mark.setFlowIndex(c.getLong(1));
            mark.setOffset(c.getLong(2));
            mark.setSioriString(c.getString(3));
            return mark;
        } finally {
            // Closing the cursor in finally releases it on the null return and on exceptions as
            // well.
            c.close();
        }
    }

    /**
     * @return the book paths that have a position saved in slot
     */
    public List<String> getIds(int slot) {
        List<String> ids = new ArrayList<String>();
        Cursor c = mHelper.getReadableDatabase().rawQuery(
                "SELECT path FROM " + TABLE + " WHERE slot = ?", new String[] {String.valueOf(slot)});
        try {
            // No ORDER BY is given, so the paths come in whatever order SQLite returns them; with
            // no match the list is empty.
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    public void delete(String path, int slot) {
        mHelper.getWritableDatabase().delete(TABLE, "path = ? AND slot = ?",
                new String[] {path, String.valueOf(slot)});
    }

    public void truncate() {
        // A null where clause deletes every row in every slot.
        mHelper.getWritableDatabase().delete(TABLE, null, null);
    }
}
