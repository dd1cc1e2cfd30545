/*
 * Keeps a volume's bookmarks, text markers and last reading position in three SQLite tables, keyed
 * by a title id plus a volume column that is named vol_no in bookmarks and book_marker but vol_id
 * in reading_book. Marker deletion works in two stages: rows are first flagged delete_reserved,
 * and when no live marker remains a tombstone row carrying the last marker_revision is added,
 * while deleteMarkerRows and removeMarker later purge the flagged rows. Bookmark rows written by
 * insertBookmarkRow hold the text "null" in lastupdate, so the list reads and getBookmarkCounts
 * hide them while countBookmarks and the revision lookups still see them. Edits such as
 * saveBookmark, updateBookmark, insertMarker and the marker deletes end by setting change_flg or
 * marker_update_flg on every row of the volume. Reads turn rows into SyncRecord, PurchaseItem or
 * DownloadRecord objects through fixed column-to-setter mappings that mirror the writers.
 */
package app.shelf;

import app.exception.BookmarkException;
import app.model.DownloadRecord;
import app.model.PurchaseItem;
import app.model.SyncRecord;
import app.util.DateUtil;
import app.util.LogUtil;
import app.util.StringUtils;

import jp.telbevo.reader.viewer.ViewerContents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Singleton store for the bookmarks, book_marker and reading_book tables. Every write runs in its
 * own transaction on the database from BookShelfDao, so methods that call other writes commit in
 * several steps, not as one.
 */
public class BookmarkStore extends BaseDao {

    /**
     * Single shared store, created on the first getInstance call.
     */
    private static BookmarkStore instance;

    /**
     * Private so that getInstance is the only way to obtain a store.
     */
    private BookmarkStore() {
    }

    /**
     * Creates the store on the first call and returns that same object on later calls; the null
     * check and the assignment use no locking.
     */
    public static BookmarkStore getInstance() {
        if (null == instance) {
            instance = new BookmarkStore();
        }
        return instance;
    }

    /**
     * Removes the bookmarks row whose bookmark_id equals getRank, then keeps the volume
     * represented: if no bookmarks row at all is left for its title_id and vol_no, it inserts a
     * placeholder built from the record's texts and revision with change_flg "1". Finally every
     * row of the volume is flagged changed. Each step commits on its own, so a failure midway can
     * leave the row deleted without the placeholder. A null record throws BookmarkException before
     * any database access.
     */
    public void saveBookmark(SyncRecord bookmark) throws BookmarkException {
        if (null == bookmark) {
            throw new BookmarkException();
        }

        // Deleting first matters, because countBookmarks below must see the volume without this
        // row. Example: a volume with one bookmark drops to zero rows here, so a placeholder is
        // added; a volume with three drops to two and nothing is added.
        deleteBookmark(bookmark.getRank());
        // countBookmarks counts placeholder rows too, so an existing placeholder blocks a second
        // one; it also returns 0 when its query fails, which leads to an insert.
        if (countBookmarks(bookmark.getTag(), bookmark.getNote()) == 0) {
            // Only texts, revision (getCount), title and volume are copied; insertBookmarkRow
            // writes the text "null" into the position columns and lastupdate, which keeps the row
            // out of getBookmarks and getBookmarkCounts.
            SyncRecord b = new SyncRecord();
            b.setPrimaryText(bookmark.getPrimaryText());
            b.setSecondaryText(bookmark.getSecondaryText());
            b.setCount(bookmark.getCount());
            // Becomes the row's change_flg inside insertBookmarkRow.
            b.setCode("1");
            b.setTag(bookmark.getTag());
            b.setNote(bookmark.getNote());
            insertBookmarkRow(b);
        }
        // Runs whether or not a placeholder was added, so the remaining bookmarks of the volume
        // are marked changed as well.
        updateChangeFlag(bookmark.getTag(), bookmark.getNote(), "1");
    }

    /**
     * Removes one bookmarks row by id in its own transaction; a SQLException is rethrown as
     * BookmarkException after endTransaction in the finally block has rolled the delete back.
     */
    public void deleteBookmark(Integer bookmark_id) throws BookmarkException {
        SQLiteDatabase db = null;
        try {
            String sql = "bookmark_id=?";
            String[] args = {String.valueOf(bookmark_id)};

            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.delete("bookmarks", sql, args);
            // Reached only when the delete did not throw; endTransaction then commits, and without
            // this call it rolls back.
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            // db is still null if getDatabase threw, and inTransaction is false if
            // beginTransaction never ran, so endTransaction runs only on an open transaction.
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes every bookmark of a volume, placeholder rows included, without touching change
     * flags, markers or the reading position.
     */
    public void deleteBookmarksByVolume(String aTitleId, String aVolId)
            throws BookmarkException {
        SQLiteDatabase db = null;
        try {
            String sql = "title_id=? AND vol_no=?";
            String[] args = {aTitleId, aVolId};

            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.delete("bookmarks", sql, args);
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Hard-deletes every book_marker row of the volume, live, delete-reserved and tombstone alike,
     * so no revision-carrying row remains for it.
     */
    public void deleteMarkersByVolume(String aTitleId, String aVolId)
            throws BookmarkException {
        SQLiteDatabase db = null;
        try {
            String sql = "title_id=? AND vol_no=?";
            String[] args = {aTitleId, aVolId};

            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.delete("book_marker", sql, args);
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Uses vol_id, the volume column name of reading_book, rather than the vol_no of the other two
     * tables.
     */
    public void deleteReadingBook(String aTitleId, String aVolId)
            throws BookmarkException {
        SQLiteDatabase db = null;
        try {
            String sql = "title_id=? AND vol_id=?";
            String[] args = {aTitleId, aVolId};

            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.delete("reading_book", sql, args);
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Purges the delete-reserved rows of a volume and then, if the volume has no live marker, adds
     * one tombstone carrying the revision read beforehand. The purge and the insert are separate
     * transactions.
     */
    public void removeMarker(String aTitleId, String aVolId)
            throws BookmarkException {

        //連携バージョンを保持
        final int revision = getMarkerRevision(aTitleId, aVolId);

        // The revision is read before this purge because getMarkerRevision returns the value of
        // the newest row, which may be one of the delete-reserved rows removed here; afterwards it
        // could fall back to an older row or to 0.
        deleteMarkerRows(aTitleId, aVolId);

        // Example: a volume with two live markers keeps them and gets no tombstone; a volume whose
        // markers were all delete-reserved ends with exactly one delete-reserved row holding the
        // saved revision.
        if (countMarkers(aTitleId, aVolId, false) == 0) {
            // Only title, volume and revision are set; insertDeleteMarker writes no offsets or
            // date, leaving those columns to the table's defaults.
            PurchaseItem bookMarker = new PurchaseItem();
            bookMarker.setTitle(aTitleId);
            bookMarker.setCode(aVolId);
            bookMarker.setMaxAge(revision);
            insertDeleteMarker(bookMarker);
        }
    }

    /**
     * Overwrites every mapped column of the row whose bookmark_id equals getRank, title_id and
     * vol_no included, and stamps lastupdate with the current time; a placeholder updated this way
     * gets a real lastupdate and becomes visible to getBookmarks. The whole volume is then flagged
     * changed in a second transaction.
     */
    public void updateBookmark(SyncRecord bookmark) throws BookmarkException {
        ContentValues values = new ContentValues();

        // String.valueOf gives the decimal text of each number, and the text "null" for a null
        // object.
        values.put("contents_id", String.valueOf(bookmark.getPrimaryText()));
        values.put("bookmark_name", bookmark.getSecondaryText());
        values.put("ratio", String.valueOf(bookmark.getRating()));
        values.put("offset", String.valueOf(bookmark.getTimestamp()));
        values.put("page_no", String.valueOf(bookmark.getKind()));
        values.put("text_head", String.valueOf(bookmark.getLabel()));
        // The java.sql.Date holds the full current millisecond value, not only the day.
        values.put("lastupdate",
                DateUtil.formatIsoDate(new Date(System.currentTimeMillis())));
        values.put("flow_id", bookmark.getDuration());
        // flow_id takes getDuration and flowIndex takes getSize as text, matching the setters
        // getBookmarks uses when reading them back.
        values.put("flowIndex", String.valueOf(bookmark.getSize()));
        // revision comes from the record as given, unlike insertBookmark, which copies it from the
        // newest row of the volume.
        values.put("revision", bookmark.getCount());
        values.put("title_id", bookmark.getTag());
        values.put("vol_no", bookmark.getNote());

        // getRank is the bookmark_id, the same mapping getBookmarks uses when it builds records.
        String sql = "bookmark_id= ?";
        String[] args = {String.valueOf(bookmark.getRank())};

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            // Matching no row is not an error; the method still goes on to set the change flag.
            db.update("bookmarks", values, sql, args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
        // Runs only after the update committed, since a BookmarkException leaves the method before
        // this point.
        updateChangeFlag(bookmark.getTag(), bookmark.getNote(), "1");
    }

    /**
     * Sets change_flg to aFlag on every bookmarks row of the volume, placeholders included; with
     * no matching row nothing changes and no error is raised.
     */
    public void updateChangeFlag(String aTitleId, String aVolId, String aFlag)
            throws BookmarkException {

        String sql = "title_id=? AND vol_no=?";
        String[] args = {aTitleId, aVolId};

        ContentValues values = new ContentValues();
        values.put("change_flg", aFlag);

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.update("bookmarks", values, sql, args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Marks the marker with this marker_id as delete-reserved instead of removing it, then flags
     * the whole volume updated and, if no live marker is left, appends a tombstone with the newest
     * revision. The three writes are separate transactions.
     */
    public void deleteMarkerById(String aTitleId, String aVolId, int marker_id)
            throws BookmarkException {
        ContentValues delValueSet = new ContentValues();
        delValueSet.put("delete_reserved", String.valueOf(1));
        // marker_update_flg is set on this row directly, and flagMarkersUpdated sets it again on
        // all rows of the volume below.
        delValueSet.put("marker_update_flg", 1);

        String sql = "title_id=? and vol_no =? and marker_id=? ";
        String[] args = {aTitleId, aVolId, String.valueOf(marker_id)};

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.update("book_marker", delValueSet, sql, args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }

        // Every marker of the volume gets marker_update_flg, not just the one deleted.
        flagMarkersUpdated(aTitleId, aVolId);

        //連携バージョンを保持
        final int revision = getMarkerRevision(aTitleId, aVolId);

        // The revision above was read after the soft delete committed; the row is still in the
        // table, so it remains a candidate for the newest row. Example: with markers 4 and 7 live,
        // deleting 7 leaves a count of 1 and no tombstone; deleting 4 afterwards leaves 0 and adds
        // one.
        if (countMarkers(aTitleId, aVolId, false) == 0) {
            PurchaseItem bookMarker = new PurchaseItem();
            bookMarker.setTitle(aTitleId);
            bookMarker.setCode(aVolId);
            bookMarker.setMaxAge(revision);
            insertDeleteMarker(bookMarker);
        }
    }

    /**
     * Works like deleteMarkerById but selects by position: every row of the volume whose start and
     * end offsets both match is marked delete-reserved, then the volume is flagged and a tombstone
     * is added if no live marker remains.
     */
    public void deleteMarkerByOffset(String aTitleId, String aVolId,
                                     long start_offset, long end_offset) throws BookmarkException {

        ContentValues delValueSet = new ContentValues();
        delValueSet.put("delete_reserved", String.valueOf(1));
        delValueSet.put("marker_update_flg", 1);

        // Both offsets must match; a marker with the same start but another end is left alone.
        String sql = "title_id=? and vol_no =? " +
                "and marker_startoffset=? and marker_endoffset=?";
        String[] args = {aTitleId, aVolId,
                String.valueOf(start_offset), String.valueOf(end_offset)};

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.update("book_marker", delValueSet, sql, args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }

        flagMarkersUpdated(aTitleId, aVolId);

        //連携バージョンを保持
        final int revision = getMarkerRevision(aTitleId, aVolId);

        // If this was the volume's last live marker, the count is 0 and a tombstone holding the
        // revision read above is added.
        if (countMarkers(aTitleId, aVolId, false) == 0) {
            PurchaseItem bookMarker = new PurchaseItem();
            bookMarker.setTitle(aTitleId);
            bookMarker.setCode(aVolId);
            bookMarker.setMaxAge(revision);
            insertDeleteMarker(bookMarker);
        }
    }

    /**
     * Replaces the memo of the rows at these offsets, stamps update_date with currentTimestamp and
     * sets marker_update_flg; delete-reserved rows at the same offsets are updated too, because
     * the filter has no delete_reserved term. A null title or volume throws before any database
     * access.
     */
    public void updateMarkerMemo(String aTitleId, String aVolId,
                                 long start_offset, long end_offset, String memo)
            throws BookmarkException {
        if (null == aTitleId || null == aVolId) {
            throw new BookmarkException("Content IDがNull");
        }

        ContentValues updateValueSet = new ContentValues();
        // A null memo is stored as SQL NULL; a null or blank memo leaves the marker out of the
        // memo count in getBookmarkCounts, whose filter needs length(trim(marker_memo)) > 0.
        updateValueSet.put("marker_memo", memo);
        updateValueSet.put("update_date", currentTimestamp());
        updateValueSet.put("marker_update_flg", 1);

        String sql = "title_id=? and vol_no =? "
                + "and marker_startoffset=? and marker_endoffset=?";
        String[] args = {aTitleId, aVolId,
                String.valueOf(start_offset), String.valueOf(end_offset)};

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.update("book_marker", updateValueSet, sql, args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
        // Flags every marker of the volume, not just the edited one, in a second transaction.
        flagMarkersUpdated(aTitleId, aVolId);
    }

    /**
     * Sets marker_update_flg to 1 on all book_marker rows of the volume, tombstones included; with
     * no rows nothing happens.
     */
    public void flagMarkersUpdated(String aTitleId, String aVolId)
            throws BookmarkException {
        ContentValues updateValueSet = new ContentValues();
        updateValueSet.put("marker_update_flg", 1);

        String sql = "title_id=? and vol_no =?";
        String[] args = {aTitleId, aVolId};

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.update("book_marker", updateValueSet, sql, args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes all nine columns of the reading_book row that matches title and volume; if no row
     * matches nothing is written, which is why saveReadingBook checks for a row first. getAuthor
     * supplies vol_id, getFileSize offset, getPageCount percentage, getVolume nowpage,
     * getSortOrder maxpage, getAddedAt flow_id, getModifiedAt flowIndex and getStatus revision,
     * and getReadingBook reads them back through the matching setters.
     */
    public void updateReadingBook(DownloadRecord displayBook)
            throws BookmarkException {
        ContentValues values = new ContentValues();

        // title_id and vol_id are written with the same values used in the WHERE clause, so the
        // row keeps its key.
        values.put("title_id", displayBook.getTitle());
        values.put("vol_id", displayBook.getAuthor());
        values.put("offset", displayBook.getFileSize());
        values.put("percentage", displayBook.getPageCount());
        values.put("nowpage", displayBook.getVolume());
        values.put("maxpage", displayBook.getSortOrder());
        values.put("flow_id", displayBook.getAddedAt());
        values.put("flowIndex", displayBook.getModifiedAt());
        values.put("revision", displayBook.getStatus());

        String sql = "title_id=? AND vol_id=?";
        String[] args = {displayBook.getTitle(), displayBook.getAuthor()};

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.update("reading_book", values, sql, args);
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }

    }

    /**
     * Delegates unchanged to BaseDao.
     */
    @Override
    public void attachContext(Context ctx) {
        super.attachContext(ctx);
    }

    /**
     * Inserts a visible bookmark, with a real lastupdate and change_flg "1", whose revision is
     * copied from the newest existing row of the same volume, or 0 when the volume has none. The
     * revision lookup runs outside the insert transaction.
     */
    public void insertBookmark(SyncRecord record) throws BookmarkException {
        ContentValues values = new ContentValues();

        values.put("contents_id", record.getPrimaryText());
        values.put("bookmark_name", record.getSecondaryText());
        values.put("ratio", String.valueOf(record.getRating()));
        values.put("offset", record.getTimestamp());
        values.put("page_no", String.valueOf(record.getKind()));
        // A null label is stored as an empty string rather than SQL NULL.
        values.put("text_head", record.getLabel() != null ? record.getLabel()
                : "");
        values.put("lastupdate",
                DateUtil.formatIsoDate(new Date(System.currentTimeMillis())));
        values.put("flow_id", record.getDuration());
        values.put("flowIndex", String.valueOf(record.getSize()));
        values.put("change_flg", "1");
        values.put("title_id", record.getTag());
        values.put("vol_no", record.getNote());

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = BookShelfDao.getInstance().getDatabase();

            // The newest row is the one with the highest bookmark_id, placeholders included, so a
            // placeholder left by saveBookmark with revision 5 gives the next inserted bookmark
            // revision 5.
            String sql = "select revision  "
                    + "   from bookmarks "
                    + "   where title_id = ? "
                    + "     and vol_no = ?"
                    + "     order by bookmark_id desc";
            String[] args = {record.getTag(), record.getNote()};

            cursor = db.rawQuery(sql, args);
            int revision = 0;
            // With no rows the revision stays 0.
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                revision = cursor.getInt(cursor.getColumnIndex("revision"));
                // Closed early here; the finally block closes the cursor only if it is still open.
                cursor.close();
            }
            values.put("revision", revision);

            db.beginTransaction();
            db.insert("bookmarks", null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Inserts a placeholder row: the texts, revision (getCount) and change flag (getCode) are
     * real, while the seven position and date columns get the four-character text "null", not SQL
     * NULL. getBookmarks, getShelfBookmarks and getBookmarkCounts recognise the row by that text
     * in lastupdate and skip it.
     */
    public void insertBookmarkRow(SyncRecord record) throws BookmarkException {
        ContentValues values = new ContentValues();

        values.put("contents_id", record.getPrimaryText());
        values.put("bookmark_name", record.getSecondaryText());
        values.put("ratio", "null");
        values.put("offset", "null");
        values.put("page_no", "null");
        values.put("text_head", "null");
        values.put("lastupdate", "null");
        values.put("flow_id", "null");
        values.put("flowIndex", "null");
        values.put("revision", record.getCount());
        values.put("change_flg", record.getCode());
        values.put("title_id", record.getTag());
        values.put("vol_no", record.getNote());

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();

            db.beginTransaction();
            db.insert("bookmarks", null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Inserts a live marker, delete_reserved 0 and stamped with currentTimestamp, whose
     * marker_revision is copied from the volume's newest marker row (highest marker_id, tombstones
     * included) or is 0. It then flags every marker of the volume updated in a separate
     * transaction. The marker text is shortened by abbreviate first.
     */
    public void insertMarker(PurchaseItem bookMarker) throws BookmarkException {
        String marker_string = abbreviate(bookMarker.getCategory());

        ContentValues values = new ContentValues();

        values.put("title_id", bookMarker.getTitle());
        values.put("vol_no", bookMarker.getCode());
        values.put("update_date", currentTimestamp());
        values.put("marker_memo", bookMarker.getNote());
        // The four position values are narrowed from long to int before storing; resetMarker
        // applies the same casts when it matches rows.
        values.put("marker_flowid", (int) bookMarker.getStartTime());
        values.put("marker_index", (int) bookMarker.getEndTime());
        values.put("marker_startoffset", (int) bookMarker.getDuration());
        values.put("marker_endoffset", (int) bookMarker.getSize());
        values.put("marker_string", marker_string);
        values.put("marker_pos", String.valueOf(bookMarker.getPrice()));
        values.put("marker_type", bookMarker.getMinAge());
        values.put("delete_reserved", String.valueOf(0));
        // Placeholder value; the revision found below replaces it before the insert.
        values.put("marker_revision", 0);
        values.put("marker_update_flg", String.valueOf(1));

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();

            // Same query as getMarkerRevision, but a SQLException here raises BookmarkException
            // instead of giving 0.
            String sql = "select marker_revision from book_marker where title_id = ? and vol_no = ? order by marker_id desc";
            String[] args = {String.valueOf(bookMarker.getTitle()), String.valueOf(bookMarker.getCode())};
            cursor = db.rawQuery(sql, args);

            int revision = 0;
            // The cursor is closed here whatever the row count, before the transaction starts.
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    revision = cursor.getInt(cursor.getColumnIndex("marker_revision"));
                }
                cursor.close();
            }
            values.put("marker_revision", revision);

            db.beginTransaction();
            db.insert("book_marker", null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
        // Runs only after the insert committed, so the new row is flagged along with the rest of
        // the volume.
        flagMarkersUpdated(bookMarker.getTitle(), bookMarker.getCode());
    }

    /**
     * Inserts a tombstone: a delete-reserved row with empty marker text, flagged updated and
     * carrying getMaxAge as marker_revision, so getMarkerRevision, which reads the newest row,
     * returns that revision afterwards. Columns not set here, such as the offsets and update_date,
     * are left to the table's defaults.
     */
    public void insertDeleteMarker(PurchaseItem bookMarker)
            throws BookmarkException {
        ContentValues values = new ContentValues();

        values.put("title_id", bookMarker.getTitle());
        values.put("vol_no", bookMarker.getCode());
        values.put("marker_string", "");
        values.put("delete_reserved", 1);
        values.put("marker_revision", bookMarker.getMaxAge());
        values.put("marker_update_flg", String.valueOf(1));

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();

            db.beginTransaction();
            db.insert("book_marker", null, values);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Stores the reading position: when a row for the title and vol_id exists, it closes the
     * cursor and hands off to updateReadingBook; otherwise it writes a new row with replace. A
     * null title throws BookmarkException before the database is touched. The existence check and
     * the write are separate steps, not one transaction.
     */
    public void saveReadingBook(DownloadRecord displayBook)
            throws BookmarkException {
        String sql = "title_id=? AND vol_id=?";
        String[] args = {displayBook.getTitle(), displayBook.getAuthor()};
        String[] columns = {"title_id", "vol_id"};

        if (null == displayBook.getTitle()) {
            throw new BookmarkException();
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = BookShelfDao.getInstance().getDatabase();
            // Empty groupBy, having and orderBy add no such clauses; only whether a row exists
            // matters, so the two key columns are enough.
            cursor = db.query("reading_book", columns, sql, args, "", "", "");

            if (null != cursor && cursor.getCount() > 0) {
                cursor.close();
                // updateReadingBook opens its own transaction; none is open here, so the finally
                // block only closes the cursor.
                updateReadingBook(displayBook);
                return;
            } else {

                ContentValues values = new ContentValues();
                values.put("title_id", displayBook.getTitle());
                values.put("vol_id", displayBook.getAuthor());
                values.put("offset", displayBook.getFileSize());
                values.put("percentage", displayBook.getPageCount());
                values.put("nowpage", displayBook.getVolume());
                values.put("maxpage", displayBook.getSortOrder());
                values.put("flow_id", displayBook.getAddedAt());
                values.put("flowIndex", displayBook.getModifiedAt());
                values.put("revision", displayBook.getStatus());

                db.beginTransaction();
                // replace inserts the row, or deletes and reinserts it if it conflicts with a
                // unique constraint of the table.
                db.replace("reading_book", null, values);
                db.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Parses text in the yyyy-MM-dd'T'HH:mm:ss.SSS pattern that currentTimestamp writes, in the
     * default time zone, into epoch milliseconds. Unparsable text prints the stack trace and
     * yields 0, so a result of 0 cannot be told apart from a failure.
     */
    public long parseDate(String date) {
        // A new formatter is built on each call, so no formatter is shared between calls.
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS");

        long result = 0;
        try {
            result = formatter.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Counts every bookmarks row of the volume, placeholders included, unlike the first count in
     * getBookmarkCounts. Any exception is logged and gives 0, so a failed query looks like an
     * empty volume to saveBookmark.
     */
    public int countBookmarks(String aTitleId, String aVolId) {
        int rtn = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = BookShelfDao.getInstance().getDatabase();

            String sql = "select count(*)  "
                    + "   from bookmarks "
                    + "   where title_id = ? "
                    + "     and vol_no = ?";
            String[] args = {aTitleId, aVolId};

            cursor = db.rawQuery(sql, args);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // count(*) yields one row, so column 0 holds the count.
                rtn = cursor.getInt(0);
                cursor.close();
            } else {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rtn;
    }

    /**
     * Returns three counts for the volume in this order: visible bookmarks, live markers, and live
     * markers with a non-blank memo. A bookmark counts only if its lastupdate is neither the text
     * "null" in any letter case nor SQL NULL, since comparing NULL yields NULL. Null ids give
     * null, and a failed query is logged and gives an empty list, so callers must check the size
     * before reading index 2.
     */
    public ArrayList getBookmarkCounts(String aTitleId, String aVolId) {
        if (null == aTitleId || null == aVolId) {
            return null;
        }

        ArrayList list = new ArrayList();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = BookShelfDao.getInstance().getDatabase();

            // The three one-row subqueries are joined without a condition, so the result is one
            // row of three counts. Example: 3 bookmarks plus a placeholder, 4 live markers of
            // which 2 have memos, and 1 tombstone give [3, 4, 2].
            String sql = "select bm.bookmark_count, mk.maker_count, mkm.memo_count " +
                    "   from (select count(*) as bookmark_count from bookmarks" +
                    "         where title_id = ? " +
                    "           and vol_no = ? " +
                    "           and LOWER(lastupdate) <> 'null') as bm," +

                    "        (select count(*) as maker_count from book_marker" +
                    "         where title_id = ? " +
                    "           and vol_no = ? " +
                    "           and delete_reserved = 0) as mk," +

                    "        (select count(*) as memo_count from book_marker" +
                    "         where title_id = ? " +
                    "           and vol_no = ? " +
                    "           and delete_reserved = 0 " +
                    "           and length(trim(marker_memo)) > 0) as mkm";

            // Each subquery has its own pair of placeholders, so title and volume are bound three
            // times in this order.
            String[] args = {
                    aTitleId, aVolId, aTitleId, aVolId, aTitleId, aVolId};

            cursor = db.rawQuery(sql, args);
            int count;
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                count = cursor.getInt(0);
                list.add(count);

                count = cursor.getInt(1);
                list.add(count);

                count = cursor.getInt(2);
                list.add(count);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns visible bookmarks only when the viewer was opened from the shelf: an info whose
     * entry point is anything but SHELF gives an empty list, while a null info is treated like the
     * shelf. Otherwise it behaves as getBookmarks.
     */
    public ArrayList getShelfBookmarks(String aTitleId, String aVolId, ViewerContents info) throws BookmarkException {

        ArrayList list = new ArrayList();
        if (null != info) {
            if (info.getEntryPoint() != ViewerContents.EntryPoint.SHELF) {
                return list;
            }
        }

        String sql = "title_id=? AND vol_no=?";
        String[] args = {aTitleId, aVolId};

        String[] columns = {"bookmark_id", "contents_id", "title_id",
                "vol_no", "bookmark_name", "ratio", "offset", "page_no",
                "text_head", "lastupdate", "flow_id", "flowIndex", "revision"};

        SQLiteDatabase db = null;
        Cursor cursor = null;

        // This check comes after the entry point check, so with a non-shelf info null ids return
        // an empty list instead of throwing.
        if (aTitleId == null || aVolId == null) {
            throw new BookmarkException();
        }

        try {

            db = BookShelfDao.getInstance().getDatabase();
            cursor = db.query("bookmarks", columns, sql, args, "", "", "");

            if (null != cursor) {
                int rowCount = cursor.getCount();
                if (rowCount > 0) {
                    cursor.moveToFirst();

                    // The loop runs once per row and advances the cursor on every path, the skip
                    // included, so the cursor position stays in step with i.
                    for (int i = 0; i < rowCount; i++) {

                        // Placeholder rows from insertBookmarkRow hold the text "null" here and
                        // are skipped; a real SQL NULL gives a null string, which this test does
                        // not match, so such a row is returned.
                        if ("null".equalsIgnoreCase(cursor.getString(cursor
                                .getColumnIndex("lastupdate")))) {
                            cursor.moveToNext();
                            continue;
                        }

                        SyncRecord record = new SyncRecord();

                        // bookmark_id becomes the rank, which updateBookmark and saveBookmark use
                        // as the key.
                        record.setRank(cursor.getInt(cursor
                                .getColumnIndex("bookmark_id")));
                        record.setPrimaryText(cursor.getString(cursor
                                .getColumnIndex("contents_id")));
                        record.setSecondaryText(cursor.getString(cursor
                                .getColumnIndex("bookmark_name")));
                        record.setRating(cursor.getDouble(cursor
                                .getColumnIndex("ratio")));
                        record.setTimestamp(cursor.getLong(cursor
                                .getColumnIndex("offset")));
                        record.setKind(cursor.getInt(cursor
                                .getColumnIndex("page_no")));
                        record.setLabel(cursor.getString(cursor
                                .getColumnIndex("text_head")));
                        record.setDuration(cursor.getLong(cursor
                                .getColumnIndex("flow_id")));
                        record.setSize(cursor.getLong(cursor
                                .getColumnIndex("flowIndex")));
                        record.setCount(cursor.getInt(cursor
                                .getColumnIndex("revision")));
                        record.setTag(cursor.getString(cursor
                                .getColumnIndex("title_id")));
                        record.setNote(cursor.getString(cursor.getColumnIndex("vol_no")));

                        list.add(record);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns the visible bookmarks of a volume in the database's default row order, skipping
     * placeholder rows; null ids throw, and an empty volume gives an empty list. The
     * column-to-setter mapping matches getShelfBookmarks and is the inverse of updateBookmark.
     */
    public ArrayList getBookmarks(String aTitleId, String aVolId) throws BookmarkException {

        ArrayList list = new ArrayList();
        String sql = "title_id=? AND vol_no=?";
        String[] args = {aTitleId, aVolId};

        String[] columns = {"bookmark_id", "contents_id", "title_id",
                "vol_no", "bookmark_name", "ratio", "offset", "page_no",
                "text_head", "lastupdate", "flow_id", "flowIndex", "revision"};

        SQLiteDatabase db = null;
        Cursor cursor = null;

        if (aTitleId == null || aVolId == null) {
            throw new BookmarkException();
        }

        try {

            db = BookShelfDao.getInstance().getDatabase();
            cursor = db.query("bookmarks", columns, sql, args, "", "", "");

            if (null != cursor) {
                int rowCount = cursor.getCount();
                if (rowCount > 0) {
                    cursor.moveToFirst();

                    for (int i = 0; i < rowCount; i++) {

                        // Same placeholder skip as in getShelfBookmarks; the cursor still advances
                        // before continue.
                        if ("null".equalsIgnoreCase(cursor.getString(cursor
                                .getColumnIndex("lastupdate")))) {
                            cursor.moveToNext();
                            continue;
                        }

                        SyncRecord record = new SyncRecord();

                        record.setRank(cursor.getInt(cursor
                                .getColumnIndex("bookmark_id")));
                        record.setPrimaryText(cursor.getString(cursor
                                .getColumnIndex("contents_id")));
                        record.setSecondaryText(cursor.getString(cursor
                                .getColumnIndex("bookmark_name")));
                        record.setRating(cursor.getDouble(cursor
                                .getColumnIndex("ratio")));
                        record.setTimestamp(cursor.getLong(cursor
                                .getColumnIndex("offset")));
                        record.setKind(cursor.getInt(cursor
                                .getColumnIndex("page_no")));
                        record.setLabel(cursor.getString(cursor
                                .getColumnIndex("text_head")));
                        record.setDuration(cursor.getLong(cursor
                                .getColumnIndex("flow_id")));
                        record.setSize(cursor.getLong(cursor
                                .getColumnIndex("flowIndex")));
                        record.setCount(cursor.getInt(cursor
                                .getColumnIndex("revision")));
                        record.setTag(cursor.getString(cursor
                                .getColumnIndex("title_id")));
                        record.setNote(cursor.getString(cursor.getColumnIndex("vol_no")));

                        list.add(record);
                        cursor.moveToNext();
                    }
                }
            }
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns the first live marker (delete_reserved 0) at exactly these offsets, or null if there
     * is none; delete-reserved rows at the same place are ignored.
     */
    public PurchaseItem findMarker(String aTitleId, String aVolId,
                                   long startOffset, long endOffset) throws BookmarkException {
        if (null == aTitleId || null == aVolId) {
            throw new BookmarkException("Content IDがNull");
        }

        String[] toReturn = {"marker_id", "title_id", "vol_no",
                "update_date", "marker_memo", "marker_flowid", "marker_index",
                "marker_startoffset", "marker_endoffset", "marker_string",
                "marker_pos", "marker_type", "marker_revision", "marker_update_flg", "delete_reserved"};

        String sql = "title_id=? and vol_no =? "
                + "and marker_startoffset=? and marker_endoffset=? and delete_reserved=?";
        String[] args = {aTitleId, aVolId,
                String.valueOf(startOffset), String.valueOf(endOffset),
                String.valueOf(0)};

        SQLiteDatabase db = null;
        Cursor cursor = null;
        PurchaseItem bookMarker = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            cursor = db.query("book_marker", toReturn, sql, args, "", "", "");

            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();

                bookMarker = new PurchaseItem();
                // marker_id becomes the quantity, which queryMarkers compares to detect
                // duplicates.
                bookMarker.setQuantity(cursor.getInt(cursor
                        .getColumnIndex("marker_id")));
                bookMarker.setTitle(cursor.getString(
                        cursor.getColumnIndex("title_id")));
                bookMarker.setCode(cursor.getString(
                        cursor.getColumnIndex("vol_no")));
                bookMarker.setCreatedAt(cursor.getString(cursor
                        .getColumnIndex("update_date")));
                bookMarker.setNote(cursor.getString(cursor
                        .getColumnIndex("marker_memo")));
                bookMarker.setStartTime(cursor.getLong(cursor
                        .getColumnIndex("marker_flowid")));
                bookMarker.setEndTime(cursor.getLong(cursor
                        .getColumnIndex("marker_index")));
                bookMarker.setDuration(cursor.getLong(cursor
                        .getColumnIndex("marker_startoffset")));
                bookMarker.setSize(cursor.getLong(cursor
                        .getColumnIndex("marker_endoffset")));
                bookMarker.setCategory(cursor.getString(cursor
                        .getColumnIndex("marker_string")));
                bookMarker.setPrice(cursor.getDouble(cursor
                        .getColumnIndex("marker_pos")));
                bookMarker.setMinAge(cursor.getInt(cursor
                        .getColumnIndex("marker_type")));
                bookMarker.setMaxAge(cursor.getInt(cursor
                        .getColumnIndex("marker_revision")));
                // marker_update_flg is read as a string into the image url field and
                // delete_reserved into rating; getMarkers and queryMarkers use the same mapping.
                bookMarker.setImageUrl(cursor.getString(cursor
                        .getColumnIndex("marker_update_flg")));
                bookMarker.setRating(cursor.getInt(cursor
                        .getColumnIndex("delete_reserved")));
                cursor.close();
            }
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return bookMarker;
    }

    /**
     * Counts the volume's rows that are delete-reserved when aDeleted is true, or live when it is
     * false, by fetching them and taking the cursor's row count. Null ids throw, and a failed
     * query raises BookmarkException.
     */
    public int countMarkers(String aTitleId, String aVolId, boolean aDeleted)
            throws BookmarkException {
        if (null == aTitleId || null == aVolId) {
            throw new BookmarkException("Content IDがNull");
        }

        String[] toReturn = {"marker_id", "title_id", "vol_no", "delete_reserved"};

        String sql = "title_id=? and vol_no =? and delete_reserved =? ";
        String[] args;
        if (aDeleted) {
            args = new String[]{aTitleId, aVolId, String.valueOf(1)};
        } else {
            args = new String[]{aTitleId, aVolId, String.valueOf(0)};
        }

        int rtn = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            cursor = db.query("book_marker", toReturn, sql, args, "", "", "");

            if (null != cursor) {
                rtn = cursor.getCount();
            }
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return rtn;
    }

    //連携バージョンを保持
    public int getMarkerRevision(String aTitleId, String aVolId) {
        // Returns marker_revision of the volume's row with the highest marker_id, live or
        // delete-reserved, or 0 when the volume has no rows or the query fails; failures are only
        // logged.
        int rtn = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = BookShelfDao.getInstance().getDatabase();

            String sql = "select marker_revision from book_marker where title_id = ? and vol_no = ? order by marker_id desc";
            String[] args = {aTitleId, aVolId};

            cursor = db.rawQuery(sql, args);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                rtn = cursor.getInt(cursor.getColumnIndex("marker_revision"));
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return rtn;
    }

    /**
     * Returns all rows of the volume with the chosen delete state, in the default row order, as
     * PurchaseItem objects mapped as in findMarker; null ids throw, and no match gives an empty
     * list.
     */
    public ArrayList getMarkers(String aTitleId, String aVolId,
                                boolean aDeleted) throws BookmarkException {
        if (null == aTitleId || null == aVolId) {
            throw new BookmarkException("aTitleIdかaVolIdがnull");
        }

        ArrayList list = new ArrayList();

        String[] toReturn = {"marker_id", "title_id", "vol_no",
                "update_date", "marker_memo", "marker_flowid", "marker_index",
                "marker_startoffset", "marker_endoffset", "marker_string",
                "marker_pos", "marker_type", "marker_revision", "marker_update_flg", "delete_reserved"};

        String sql = "title_id=? and vol_no =? and delete_reserved =? ";
        String[] args;
        if (aDeleted) {
            args = new String[]{aTitleId, aVolId, String.valueOf(1)};
        } else {
            args = new String[]{aTitleId, aVolId, String.valueOf(0)};
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            cursor = db.query("book_marker", toReturn, sql, args, "", "", "");

            if (null != cursor && cursor.getCount() > 0) {
                int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {

                    PurchaseItem bookMarker = new PurchaseItem();
                    bookMarker.setQuantity(cursor.getInt(cursor
                            .getColumnIndex("marker_id")));
                    bookMarker.setTitle(cursor.getString(
                            cursor.getColumnIndex("title_id")));
                    bookMarker.setCode(cursor.getString(
                            cursor.getColumnIndex("vol_no")));
                    bookMarker.setCreatedAt(cursor.getString(cursor
                            .getColumnIndex("update_date")));
                    bookMarker.setNote(cursor.getString(cursor
                            .getColumnIndex("marker_memo")));
                    bookMarker.setStartTime(cursor.getLong(cursor
                            .getColumnIndex("marker_flowid")));
                    bookMarker.setEndTime(cursor.getLong(cursor
                            .getColumnIndex("marker_index")));
                    bookMarker.setDuration(cursor.getLong(cursor
                            .getColumnIndex("marker_startoffset")));
                    bookMarker.setSize(cursor.getLong(cursor
                            .getColumnIndex("marker_endoffset")));
                    bookMarker.setCategory(cursor.getString(cursor
                            .getColumnIndex("marker_string")));
                    bookMarker.setPrice(cursor.getDouble(cursor
                            .getColumnIndex("marker_pos")));
                    bookMarker.setMinAge(cursor.getInt(cursor
                            .getColumnIndex("marker_type")));
                    bookMarker.setMaxAge(cursor.getInt(cursor
                            .getColumnIndex("marker_revision")));
                    bookMarker.setImageUrl(cursor.getString(cursor
                            .getColumnIndex("marker_update_flg")));
                    bookMarker.setRating(cursor.getInt(cursor
                            .getColumnIndex("delete_reserved")));
                    list.add(bookMarker);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Runs a caller-built selection and order on book_marker and appends each result to aList
     * unless aList already holds an item with an equal marker_id; aList must hold PurchaseItem
     * objects, since each element is cast. Example: aList holding ids 3 and 5 and a query
     * returning 5 and 8 gains only 8.
     */
    public void queryMarkers(String aSelection, String[] aSelectionArgs, String aOrderBy, ArrayList aList) throws BookmarkException {
        String[] toReturn = {"marker_id", "title_id", "vol_no",
                "update_date", "marker_memo", "marker_flowid", "marker_index",
                "marker_startoffset", "marker_endoffset", "marker_string",
                "marker_pos", "marker_type", "marker_revision", "marker_update_flg", "delete_reserved"};

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            cursor = db.query("book_marker", toReturn, aSelection, aSelectionArgs, "", "", aOrderBy);

            // moveToFirst returns false for an empty result, so the do-while body runs only when
            // at least one row exists.
            if (null != cursor && cursor.moveToFirst()) {
                do {
                    PurchaseItem bookMarker = new PurchaseItem();
                    bookMarker.setQuantity(cursor.getInt(cursor.getColumnIndex("marker_id")));
                    bookMarker.setTitle(cursor.getString(cursor.getColumnIndex("title_id")));
                    bookMarker.setCode(cursor.getString(cursor.getColumnIndex("vol_no")));
                    bookMarker.setCreatedAt(cursor.getString(cursor.getColumnIndex("update_date")));
                    bookMarker.setNote(cursor.getString(cursor.getColumnIndex("marker_memo")));
                    bookMarker.setStartTime(cursor.getLong(cursor.getColumnIndex("marker_flowid")));
                    bookMarker.setEndTime(cursor.getLong(cursor.getColumnIndex("marker_index")));
                    bookMarker.setDuration(cursor.getLong(cursor.getColumnIndex("marker_startoffset")));
                    bookMarker.setSize(cursor.getLong(cursor.getColumnIndex("marker_endoffset")));
                    bookMarker.setCategory(cursor.getString(cursor.getColumnIndex("marker_string")));
                    bookMarker.setPrice(cursor.getDouble(cursor.getColumnIndex("marker_pos")));
                    bookMarker.setMinAge(cursor.getInt(cursor.getColumnIndex("marker_type")));
                    bookMarker.setMaxAge(cursor.getInt(cursor.getColumnIndex("marker_revision")));
                    bookMarker.setImageUrl(cursor.getString(cursor.getColumnIndex("marker_update_flg")));
                    bookMarker.setRating(cursor.getInt(cursor.getColumnIndex("delete_reserved")));

                    // A linear scan per row, so merging n rows into a list of m items takes up to
                    // n times m comparisons. Items added earlier in this call are already in
                    // aList, so duplicates within one result are dropped too.
                    boolean isFound = false;
                    for (int i = 0; i < aList.size(); i++) {
                        if (bookMarker.getQuantity().equals(((PurchaseItem) aList.get(i)).getQuantity())) {
                            isFound = true;
                            break;
                        }
                    }

                    if (!isFound) {
                        aList.add(bookMarker);
                    }
                } while (cursor.moveToNext());
            }

        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Reads the reading_book row for the title and vol_id into a DownloadRecord with the inverse
     * of updateReadingBook's mapping; when no row exists it returns a new unfilled record rather
     * than null. A null title throws; the volume is not checked.
     */
    public DownloadRecord getReadingBook(String aTitleId, String aVolId) throws BookmarkException {

        String sql = "title_id=? AND vol_id=?";
        String[] args = {aTitleId, aVolId};

        String[] columns = {"title_id", "vol_id", "offset", "percentage",
                "nowpage", "maxpage", "flow_id", "flowIndex", "revision"};

        SQLiteDatabase db = null;
        Cursor cursor = null;
        // Created before the query so that the no-row case returns it unfilled.
        DownloadRecord displayBook = new DownloadRecord();

        if (aTitleId == null) {
            throw new BookmarkException();
        }

        try {
            db = BookShelfDao.getInstance().getDatabase();
            cursor = db.query("reading_book", columns, sql, args, "", "", "");

            if (null != cursor) {
                int rowCount = cursor.getCount();
                // Only the first matching row is read.
                if (rowCount > 0) {
                    cursor.moveToFirst();
                    displayBook.setTitle(cursor.getString(cursor
                            .getColumnIndex("title_id")));
                    displayBook.setAuthor(cursor.getString(cursor
                            .getColumnIndex("vol_id")));
                    displayBook.setFileSize(cursor.getLong(cursor
                            .getColumnIndex("offset")));
                    displayBook.setPageCount(cursor.getInt(cursor
                            .getColumnIndex("percentage")));
                    displayBook.setVolume(cursor.getInt(cursor
                            .getColumnIndex("nowpage")));
                    displayBook.setSortOrder(cursor.getInt(cursor
                            .getColumnIndex("maxpage")));
                    displayBook.setAddedAt(cursor.getLong(cursor
                            .getColumnIndex("flow_id")));
                    displayBook.setModifiedAt(cursor.getLong(cursor
                            .getColumnIndex("flowIndex")));
                    displayBook.setStatus(cursor.getInt(cursor
                            .getColumnIndex("revision")));
                }
            }
        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return displayBook;
    }

    /**
     * Returns null for null. Text whose codePointLength is 21 or more is cut by truncateCodePoints
     * with a limit of 19 and gets one ellipsis character appended; shorter text is returned
     * unchanged. Example: a 25-unit text becomes 19 units plus the ellipsis, 20 in all, while a
     * 20-unit text stays as it is.
     */
    private String abbreviate(String aText) {
        if (null == aText) {
            return aText;
        }

        String ELLIPSIS = "\u2026";
        int ABBREV_MAX_CHARS = 20;

        String marker_string = aText;
        // ">= ABBREV_MAX_CHARS + 1" is the same test as "> 20".
        if (StringUtils.codePointLength(marker_string) >= ABBREV_MAX_CHARS + 1) {
            marker_string = StringUtils.truncateCodePoints(marker_string, ABBREV_MAX_CHARS - 1)
                    + ELLIPSIS;
        }

        return marker_string;
    }

    /**
     * Physically removes only the delete-reserved rows of the volume, tombstones included; live
     * markers are untouched. removeMarker calls it after reading the revision.
     */
    private void deleteMarkerRows(String aTitleId, String aVolId)
            throws BookmarkException {
        String sql = "title_id =? and vol_no =? and delete_reserved=? ";
        String[] args = {aTitleId, aVolId, String.valueOf(1)};

        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.beginTransaction();
            db.delete("book_marker", sql, args);
            db.setTransactionSuccessful();

        } catch (SQLException e) {
            throw new BookmarkException(e);
        } finally {
            if (null != db && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Formats the current time with the pattern that parseDate reads, in the default time zone and
     * with no zone offset in the text.
     */
    private String currentTimestamp() {
        long now = System.currentTimeMillis();
        // java.sql.Date keeps the full millisecond value, so hours, minutes, seconds and
        // milliseconds are formatted too, not only the day.
        Date nowDate = new Date(now);
        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS");
        return formatter.format(nowDate);
    }

    /** The auto bookmark (reading position) of a volume; same as getReadingBook. */
    public DownloadRecord getAutoBookmark(String aTitleId, int aVolNo) throws BookmarkException {
        // The volume number becomes its decimal text to match the vol_id column; a record is
        // returned even when no row exists.
        return getReadingBook(aTitleId, String.valueOf(aVolNo));
    }

    /**
     * Same conversion and result as getAutoBookmark.
     */
    public DownloadRecord getReadingBook(String aTitleId, int aVolNo) throws BookmarkException {
        return getReadingBook(aTitleId, String.valueOf(aVolNo));
    }

    /** Same as saveReadingBook. */
    public void saveAutoBookmark(DownloadRecord displayBook) throws BookmarkException {
        // Inherits its null-title check and its check-then-write steps.
        saveReadingBook(displayBook);
    }

    /** Same as deleteMarkerByOffset. */
    public void deleteMarker(String aTitleId, String aVolId, long startOffset, long endOffset) throws BookmarkException {
        // Soft-deletes through deleteMarkerByOffset, so a tombstone may be added; resetMarker
        // removes rows outright instead.
        deleteMarkerByOffset(aTitleId, aVolId, startOffset, endOffset);
    }

    /** Forgets the context when the component that gave it goes away. */
    public void release(Context ctx) {
        // Clears the stored context when ctx is that same object, or when the stored one is ctx's
        // application context; any other ctx leaves it as it is.
        if (context == ctx || (context != null && ctx != null && context == ctx.getApplicationContext())) {
            context = null;
        }
    }

    /**
     * Removes the stored rows of a marker (same volume, start and end offset) outright, so that
     * the marker can be registered again as it was.
     */
    public void resetMarker(PurchaseItem bookMarker) throws BookmarkException {
        // Unlike the soft deletes, this removes every row at the offsets, live and delete-reserved
        // alike, with no explicit transaction, no marker_update_flg change and no tombstone. The
        // offsets are narrowed to int the same way insertMarker stores them, so the text bound
        // here matches the stored value.
        SQLiteDatabase db = null;
        try {
            db = BookShelfDao.getInstance().getDatabase();
            db.delete("book_marker", "title_id=? AND vol_no=? AND marker_startoffset=? AND marker_endoffset=?",
                    new String[]{bookMarker.getTitle(), bookMarker.getCode(),
                            String.valueOf((int) bookMarker.getDuration()), String.valueOf((int) bookMarker.getSize())});
        } catch (SQLException e) {
            throw new BookmarkException(e);
        }
    }
}
