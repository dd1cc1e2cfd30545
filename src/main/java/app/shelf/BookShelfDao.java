/*
 * Single process-wide access object over the local SQLite database. It reads shelves and volumes
 * into Shelf and DownloadEntry objects, writes download state, shelf membership, free-reading rows
 * and cloud-sync records, and merges store responses into the tables. init or attachContext must
 * run before anything else, since getDatabase throws until the DatabaseHelper exists. Every list
 * query maps rows through toEntry, which reads columns by name so each query can select its own
 * set, and orderBy supplies their ORDER BY text. Shelf edits set the change flag in
 * ShelfRevisionPreference, which the sync code reads back through getShelfTypeNames.
 */
package app.shelf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.model.BookDetail2;
import app.model.BookList;
import app.model.BookUrls;
import app.model.BookDraft;
import app.model.BookEntry;
import app.model.BookRecord;
import app.model.DownloadEntry;
import app.model.DownloadEntry.DownloadStatus;
import app.model.DownloadRecord;
import app.model.ItemList;
import app.model.Shelf;
import app.model.ShelfCollection;
import app.model.ShelfEntry;
import app.model.ShelfInfo;
import app.preference.HistoryPreference;
import app.preference.ShelfRevisionPreference;
import app.util.LogUtil2;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.DatabaseHelper;

/**
 * The one DAO of the local database (book_shelf, book_title_volume, book_shelf_relation,
 * bookmarks, reading_book, book_marker, book_title_not_purchase, book_free_reading), opened
 * through {@link DatabaseHelper}. The shelf sync steps that fetch from the store
 * (purchase history, notifications, title volumes) go through {@link StoreApiClient} and are
 * merged here. Values are always bound as parameters.
 */
public class BookShelfDao extends BaseDao {

    /** Shelf attribute codes (book_shelf.shelf_attribute). */
    public static final int ATTR_NORMAL = 1;
    /**
     * The codes are stored and compared as single values. typeOf and getShelfIdByAttribute match
     * one exact code, so a value such as 3 is read as a normal shelf.
     */
    public static final int ATTR_SAMPLE = 2;
    public static final int ATTR_KEEP = 4;
    public static final int ATTR_RECOMMEND = 8;
    public static final int ATTR_FREE_READING = 16;

    /** 履歴取得の1ページ件数 */
    private static final int HISTORY_PAGE_SIZE = 100;

    /**
     * Table names. getTitleCount accepts only T_VOLUME or T_NOT_PURCHASE because it concatenates
     * the name into its SQL.
     */
    private static final String T_SHELF = "book_shelf";
    private static final String T_VOLUME = "book_title_volume";
    private static final String T_RELATION = "book_shelf_relation";
    private static final String T_NOT_PURCHASE = "book_title_not_purchase";
    private static final String T_FREE = "book_free_reading";

    /** 並び順 */
    public enum SortOrder {
        /**
         * orderBy maps this constant, ORDER_BY_RECOMMEND and a null order all to "v.disp_order
         * ASC".
         */
        ORDER_BY_DB,
        ORDER_BY_PURCHASE_DATE,
        ORDER_BY_PURCHASE_DATE_NOGROUP,
        ORDER_BY_TITLE_KANA,
        ORDER_BY_AUTHOR_NAME_KANA,
        ORDER_BY_GENRE,
        /**
         * With ORDER_BY_USER_SETTING this sorts by the relation's list_order only when the query
         * joins book_shelf_relation as r; otherwise it falls back to disp_order.
         */
        ORDER_BY_SHELF,
        ORDER_BY_KEEP_DATE,
        ORDER_BY_DL_SIZE,
        ORDER_BY_READING_DATE,
        ORDER_BY_DOWNLOADED_SIZE,
        ORDER_BY_DL_START_DATE,
        ORDER_BY_USER_SETTING,
        ORDER_BY_RECOMMEND
    }

    /** ログイン状態（ためとく無料本の整理に使う） */
    public enum LoginState {
        /**
         * With LOGIN_ON, removeFreeReading2 keeps the free-reading rows that have a reading date.
         * With LOGIN_OFF it deletes every row.
         */
        LOGIN_ON,
        LOGIN_OFF
    }

    /**
     * Created lazily under the class lock by getInstance, and then kept for the life of the
     * process.
     */
    private static BookShelfDao instance;
    /**
     * Built by attachContext. getDatabase throws IllegalStateException while this is still null.
     */
    private DatabaseHelper helper;

    private BookShelfDao() {
    }

    /**
     * synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized BookShelfDao getInstance() {
        if (instance == null) {
            instance = new BookShelfDao();
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        attachContext(context);
    }

    @Override
    public synchronized void attachContext(Context context) {
        if (context == null) {
            return;
        }
        // The application context is kept so that the singleton does not hold an activity. The
        // given context is used only when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new helper is made only when the stored context changes or none exists yet. Repeated
        // init calls with the same application context therefore reuse the helper and its open
        // database.
        if (this.context != app || helper == null) {
            this.context = app;
            helper = new DatabaseHelper(app);
        }
    }

    /** The open database (created or upgraded on first use). */
    public synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("BookShelfDao not initialised");
        }
        // Every read and write in this class goes through here, so any call made before init
        // throws instead of touching a database.
        return helper.getWritableDatabase();
    }

    // ------------------------------------------------------------------ helpers

    private static String[] args(Object... values) {
        // Each value becomes its String.valueOf text for binding, and a null stays null. For
        // example, args(3, "007", null) gives {"3", "007", null}. queryString returns null without
        // querying when any argument is null.
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? null : String.valueOf(values[i]);
        }
        return out;
    }

    private static String now() {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe. The
        // fixed-width "yyyy-MM-dd HH:mm:ss" text sorts in time order as plain strings, which the
        // string comparisons in cleanPromotionSamples and syncContents depend on.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String str(Cursor c, String col) {
        // getColumnIndex gives -1 for a column the query did not select, so these helpers work
        // across queries with different column sets. A missing or NULL column yields null.
        int i = c.getColumnIndex(col);
        return (i < 0 || c.isNull(i)) ? null : c.getString(i);
    }

    private static int integer(Cursor c, String col, int def) {
        int i = c.getColumnIndex(col);
        if (i < 0 || c.isNull(i)) {
            return def;
        }
        try {
            // Reads the value as text and parses it, so TEXT columns convert too: " 12 " gives 12,
            // "007" gives 7, and "abc" gives def.
            return Integer.parseInt(c.getString(i).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Long longOrNull(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        if (i < 0 || c.isNull(i)) {
            return null;
        }
        try {
            // Same approach as integer, but a missing, NULL or non-numeric value gives null, so
            // the caller can tell that there was no value.
            return Long.parseLong(c.getString(i).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static DownloadStatus status(String value) {
        // Null, or text that is not an enum constant's name, gives STATUS_NORMAL, so a bad stored
        // status never throws.
        if (value == null) {
            return DownloadStatus.STATUS_NORMAL;
        }
        try {
            return DownloadStatus.valueOf(value);
        } catch (IllegalArgumentException e) {
            return DownloadStatus.STATUS_NORMAL;
        }
    }

    /** One book_title_volume row (optionally joined) as a DownloadEntry. */
    private static DownloadEntry toEntry(Cursor c) {
        // Columns the query did not select leave their fields unset, or at the defaults below:
        // vol_no -1, disp_order 0, volume_count 1.
        DownloadEntry e = new DownloadEntry();
        e.setLocation(str(c, "title_id"));
        // title_id goes into location and vol_no into publisher. volumeValues and
        // restoreItemsToShelves read them back from those same fields, so both sides must change
        // together.
        e.setPublisher(str(c, "vol_no"));
        // The same vol_no is also parsed as an int: "007" gives 7, and a non-numeric value gives
        // -1.
        e.setVolumeNo(integer(c, "vol_no", -1));
        e.setDispOrder(integer(c, "disp_order", 0));
        e.setContentsId(str(c, "contents_id"));
        // the lists show the title (subFolder), the volume's title (sampleKey), the authors
        // (contentsKey, "|" separated) and the reading limit (iconUrl)
        e.setSubFolder(str(c, "title_name"));
        e.setSampleKey(str(c, "title_vol_name"));
        e.setContentsKey(str(c, "author_name"));
        e.setTitleName(str(c, "title_name"));
        // the shelf's key of a book is its contents id (BookEntry.getContentsId reads it)
        e.setTitleKey(str(c, "contents_id"));
        e.setAuthorName(str(c, "author_name"));
        String authorKana = str(c, "author_name_kana");
        if (authorKana != null) {
            e.setAuthorKana(authorKana);
        }
        e.setVolumeName(str(c, "title_vol_name"));
        e.setReadableName(str(c, "vol_name"));
        e.setLabel(str(c, "publisher_name"));
        e.setImageUrl(str(c, "image_url"));
        if (e.getImageUrl() != null) {
            // the shelves load a book's cover from its source id (BookEntry.getThumbnailUrl)
            e.setSourceId(e.getImageUrl());
        }
        e.setDownloadState(status(str(c, "download_status")));
        e.setFileSize(longOrNull(c, "file_size"));
        Long length = longOrNull(c, "contents_length");
        // A missing contents_length becomes -1. volumeValues writes contents_length back only when
        // it is 0 or more, so -1 is never stored.
        e.setTotalBytes(length == null ? -1 : length);
        e.setDownloadedSize(str(c, "downloaded_size"));
        e.setLastModified(str(c, "last_modified"));
        e.setViewerFlag(integer(c, "viewer_flg", 0));
        e.setEnabledFlag(str(c, "supported"));
        e.setGroupName(str(c, "order_group"));
        // a group row (one per title) counts its volumes; the group lists open by the title id
        e.setPriority(integer(c, "volume_count", 1));
        e.setSeriesName(str(c, "title_id"));
        e.setStoragePath(str(c, "save_location_path"));
        // The same save path is set on storage path, file path and last sync time.
        e.setFilePath(str(c, "save_location_path"));
        // the save path, as the openers read it (DelegateViewer, DrmLicenseManager)
        e.setLastSyncTime(str(c, "save_location_path"));
        String expiration = str(c, "read_expiration");
        if (expiration != null) {
            e.setIconUrl(expiration);
        }
        // ContentFormat.of receives null when the column is missing or not numeric.
        e.setCurrentStatus(ContentFormat.of(integerOrNull(c, "current_file_format_type")));
        e.setDownloadStatus(ContentFormat.of(integerOrNull(c, "download_file_format_type")));
        Long currentModified = longOrNull(c, "current_file_last_modified");
        if (currentModified != null) {
            e.setLastUpdate(currentModified);
        }
        Long downloadModified = longOrNull(c, "download_file_last_modified");
        if (downloadModified != null) {
            e.setServerTime(downloadModified);
        }
        // Only the exact text "DCF" sets a format type; any other drm_type leaves the entry's
        // default.
        if ("DCF".equals(str(c, "drm_type"))) {
            e.setFormatType(DownloadEntry.FormatType.DCF);
        }
        String purchase = str(c, "purchase_date");
        if (purchase != null) {
            try {
                // If the text does not parse, the purchase time stays unset and the row is still
                // returned.
                Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(purchase);
                e.setPurchaseTime(d.getTime());
            } catch (Exception ignore) {
                // 日付以外はそのまま
            }
        }
        String downloadDate = str(c, "lastdownload_date");
        if (downloadDate != null) {
            try {
                // Stored as a java.sql.Date holding the parsed instant in milliseconds.
                e.setDownloadDate(new java.sql.Date(
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(downloadDate).getTime()));
            } catch (Exception ignore) {
                // 日付以外は無視
            }
        }
        int shelfIdx = c.getColumnIndex("shelf_id");
        // shelf_id is present only in queries that select it, such as SELECT_SHELF_VOLUMES.
        // Entries from other queries keep their default shelf order.
        if (shelfIdx >= 0 && !c.isNull(shelfIdx)) {
            e.setShelfOrder(c.getInt(shelfIdx));
        }
        return e;
    }

    private static Integer integerOrNull(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        if (i < 0 || c.isNull(i)) {
            return null;
        }
        try {
            return Integer.valueOf(c.getString(i).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * try-with-resources closes the cursor even when toEntry throws partway through the rows.
     */
    private ArrayList<DownloadEntry> queryEntries(String sql, String[] selectionArgs) {
        ArrayList<DownloadEntry> list = new ArrayList<>();
        try (Cursor c = getDatabase().rawQuery(sql, selectionArgs)) {
            while (c.moveToNext()) {
                list.add(toEntry(c));
            }
        }
        return list;
    }

    private String queryString(String sql, String[] selectionArgs) {
        // Android binds no null; in SQL "= NULL" matches no row, so a null value finds nothing.
        if (selectionArgs != null && java.util.Arrays.asList(selectionArgs).contains(null)) {
            // Returning null makes queryInt use its default. For example, isVolumePurchased with a
            // null vol no gives false without running the query.
            return null;
        }
        try (Cursor c = getDatabase().rawQuery(sql, selectionArgs)) {
            // Only the first column of the first row is read. An aggregate that yields NULL, such
            // as MAX over no rows, counts as no value.
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        }
        return null;
    }

    /**
     * "12" gives 12. NULL, no row, a null argument or non-numeric text gives def. For example,
     * MAX(shelf_id) on an empty table gives def.
     */
    private int queryInt(String sql, String[] selectionArgs, int def) {
        String value = queryString(sql, selectionArgs);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static String orderBy(SortOrder order, int flag) {
        // This two-argument form assumes the query joins book_shelf_relation as r, because the
        // shelf orders use r.list_order.
        return orderBy(order, flag, true);
    }

    /** ORDER BY terms over book_title_volume v (joined with book_shelf_relation r when joined). */
    private static String orderBy(SortOrder order, int flag, boolean joined) {
        // flag 1 (SortBarController2.getOrderFlag: dates and sizes) runs newest/largest first, 0 A to Z
        String dir = flag == 1 ? " DESC" : " ASC";
        // A null order always gives display order, whatever the flag.
        if (order == null) {
            return "v.disp_order ASC";
        }
        switch (order) {
            case ORDER_BY_PURCHASE_DATE:
                // order_group is sorted first so that a group's volumes stay together. Ties always
                // fall back to ascending disp_order, whatever the direction.
                return "v.order_group" + dir + ", v.purchase_date" + dir + ", v.disp_order ASC";
            case ORDER_BY_PURCHASE_DATE_NOGROUP:
                return "v.purchase_date" + dir + ", v.disp_order ASC";
            case ORDER_BY_TITLE_KANA:
                return "v.title_kana" + dir + ", v.disp_order ASC";
            case ORDER_BY_AUTHOR_NAME_KANA:
                return "v.author_name_kana" + dir + ", v.title_kana ASC, v.disp_order ASC";
            case ORDER_BY_GENRE:
                return "v.order_by_genre" + dir + ", v.title_kana ASC";
            case ORDER_BY_KEEP_DATE:
                return "v.keep_date" + dir;
            case ORDER_BY_DL_SIZE:
                // file_size is stored as text. The CAST makes "900" sort below "1200", which a
                // text comparison would reverse.
                return "CAST(v.file_size AS INTEGER)" + dir;
            case ORDER_BY_DOWNLOADED_SIZE:
                return "v.downloaded_size" + dir;
            case ORDER_BY_DL_START_DATE:
                return "v.download_start_date" + dir;
            case ORDER_BY_READING_DATE:
                return "v.lastdownload_date" + dir;
            case ORDER_BY_SHELF:
            case ORDER_BY_USER_SETTING:
                // Without the join, r.list_order would be an unknown column. That is why callers
                // pass joined = false for queries over book_title_volume alone.
                return joined ? "r.list_order" + dir + ", r.list_group_order ASC" : "v.disp_order" + dir;
            case ORDER_BY_RECOMMEND:
            case ORDER_BY_DB:
            default:
                return "v.disp_order ASC";
        }
    }

    /**
     * The inner join keeps only volumes that have both a relation row and a volume row. Callers
     * append their WHERE and ORDER BY straight after the trailing space.
     */
    private static final String SELECT_SHELF_VOLUMES =
            "SELECT v.*, r.shelf_id AS shelf_id FROM book_title_volume v "
                    + "JOIN book_shelf_relation r ON r.title_id = v.title_id AND r.vol_no = v.vol_no ";

    /** A free-reading book's columns, from its volume row or else its not-purchased row, and their tables. */
    private static final String FREE_READING_VOLUMES =
            "COALESCE(v.contents_id, n.contents_id) AS contents_id, COALESCE(v.title_name, n.title_vol_name) AS title_name, "
                    + "COALESCE(v.title_vol_name, n.title_vol_name) AS title_vol_name, COALESCE(v.author_name, n.author_name) AS author_name, "
                    + "COALESCE(v.image_url, n.image_url) AS image_url, v.download_status AS download_status, "
                    + "v.save_location_path AS save_location_path FROM book_free_reading f "
                    + "LEFT JOIN book_title_volume v ON v.title_id = f.title_id AND v.vol_no = f.vol_no "
                    + "LEFT JOIN book_title_not_purchase n ON n.title_id = f.title_id AND n.vol_no = f.vol_no ";

    // ------------------------------------------------------------------ shelves

    private static Shelf toShelf(Cursor c) {
        // Shelf fields carry other columns: title holds shelf_name, shelfName holds shelf_icon,
        // count holds default_flg, limit holds sort_mode, pageSize holds sort, and offset holds
        // user_list_order. shelfValues and updateShelfSort write them back the same way.
        Shelf shelf = new Shelf();
        shelf.setId(integer(c, "shelf_id", 0));
        shelf.setTitle(str(c, "shelf_name"));
        // A NULL icon becomes an empty string.
        shelf.setShelfName(str(c, "shelf_icon") != null ? str(c, "shelf_icon") : "");
        // A missing or non-numeric attribute reads as ATTR_NORMAL.
        int attribute = integer(c, "shelf_attribute", ATTR_NORMAL);
        shelf.setShelfType(typeOf(attribute));
        shelf.setCount(integer(c, "default_flg", 0));
        shelf.setLimit(integer(c, "sort_mode", 1));
        shelf.setPageSize(integer(c, "sort", 0));
        // the shelf's position carries its lock (1 locked), as the shelf screens set it
        shelf.setPosition(integer(c, "has_lock", 0));
        shelf.setOffset(integer(c, "user_list_order", 0));
        return shelf;
    }

    private static Shelf.ShelfType typeOf(int attribute) {
        // Any unlisted code, ATTR_NORMAL included, gives the normal type. attributeOf is the
        // reverse mapping, with null read as normal.
        switch (attribute) {
            case ATTR_SAMPLE:
                return Shelf.ShelfType.SHELF_TYPE_SAMPLE;
            case ATTR_KEEP:
                return Shelf.ShelfType.SHELF_TYPE_KEEPBOX;
            case ATTR_RECOMMEND:
                return Shelf.ShelfType.SHELF_TYPE_RECOMMEND;
            case ATTR_FREE_READING:
                return Shelf.ShelfType.SHELF_TYPE_FREEREADING;
            default:
                return Shelf.ShelfType.SHELF_TYPE_NORMAL;
        }
    }

    private static int attributeOf(Shelf.ShelfType type) {
        if (type == null) {
            return ATTR_NORMAL;
        }
        switch (type) {
            case SHELF_TYPE_SAMPLE:
                return ATTR_SAMPLE;
            case SHELF_TYPE_KEEPBOX:
                return ATTR_KEEP;
            case SHELF_TYPE_RECOMMEND:
                return ATTR_RECOMMEND;
            case SHELF_TYPE_FREEREADING:
                return ATTR_FREE_READING;
            default:
                return ATTR_NORMAL;
        }
    }

    private ContentValues shelfValues(Shelf shelf) {
        // Writes every shelf column except shelf_id and sort. Callers add shelf_id, and only
        // updateShelfSort writes sort.
        ContentValues values = new ContentValues();
        values.put("shelf_name", shelf.getTitle() != null ? shelf.getTitle() : "");
        values.put("shelf_attribute", String.valueOf(attributeOf(shelf.getShelfType())));
        values.put("shelf_icon", shelf.getShelfName());
        // default_flg is 1 only for a normal shelf whose count is 1. A special shelf can therefore
        // never become the default that getDefaultShelfId picks.
        values.put("default_flg", shelf.getCount() == 1 && shelf.getShelfType() == Shelf.ShelfType.SHELF_TYPE_NORMAL ? 1 : 0);
        values.put("sort_mode", shelf.getLimit());
        values.put("user_list_order", shelf.getOffset());
        // Any position other than 1 is stored as unlocked.
        values.put("has_lock", shelf.getPosition() == 1 ? 1 : 0);
        return values;
    }

    /** Saves a shelf under the given id (insert or replace). */
    public void saveShelf(Shelf shelf, int shelfId) throws DatabaseException {
        try {
            ContentValues values = shelfValues(shelf);
            values.put("shelf_id", shelfId);
            // CONFLICT_REPLACE removes a conflicting row and inserts this one. Columns not in
            // values, such as sort, take their table defaults instead of the old row's values.
            getDatabase().insertWithOnConflict(T_SHELF, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    /** Adds a user shelf and returns its new id. */
    public int insertShelf(Shelf shelf) throws DatabaseException {
        try {
            // A new id is one above the largest and never below 100. With shelves 1 to 8 the next
            // id is 100; with 100 and 104 it is 105. An empty table gives MAX NULL, so 0 + 1,
            // raised to 100.
            int id = queryInt("SELECT MAX(shelf_id) FROM book_shelf", null, 0) + 1;
            if (id < 100) {
                id = 100;
            }
            ContentValues values = shelfValues(shelf);
            values.put("shelf_id", id);
            // insertOrThrow turns a constraint failure into an exception, which is wrapped in
            // DatabaseException below.
            getDatabase().insertOrThrow(T_SHELF, null, values);
            // Sets the local change flag that getShelfTypeNames returns. getSyncStatusCode treats
            // any flag other than "0" as unsent shelf changes.
            new ShelfRevisionPreference(context).setChangeFlag("1");
            return id;
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    public void updateShelf(Shelf shelf) throws DatabaseException {
        try {
            // The shelf is matched by its id. No row changes when no shelf has that id, and no
            // error is raised.
            getDatabase().update(T_SHELF, shelfValues(shelf), "shelf_id = ?", args(shelf.getId()));
            new ShelfRevisionPreference(context).setChangeFlag("1");
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    public void updateShelfSort(Shelf shelf) throws DatabaseException {
        try {
            ContentValues values = new ContentValues();
            // pageSize goes to sort and limit goes to sort_mode, the same pairing toShelf reads.
            values.put("sort", shelf.getPageSize());
            values.put("sort_mode", shelf.getLimit());
            getDatabase().update(T_SHELF, values, "shelf_id = ?", args(shelf.getId()));
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    /** Deletes a user shelf; its books go back to the default shelf. */
    public void deleteShelf(int shelfId) throws DatabaseException, ShelfException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // The default shelf is looked up inside the transaction, before any relation moves.
            int def = getDefaultShelfId();
            // Copies the shelf's relations onto the default shelf, keeping their orders, before
            // deleting them. OR IGNORE skips any row that conflicts with an existing one, which
            // keeps that existing row as it is.
            db.execSQL("INSERT OR IGNORE INTO book_shelf_relation (shelf_id, title_id, vol_no, list_order, list_group_order) "
                    + "SELECT ?, title_id, vol_no, list_order, list_group_order FROM book_shelf_relation WHERE shelf_id = ?",
                    new Object[]{def, shelfId});
            db.delete(T_RELATION, "shelf_id = ?", args(shelfId));
            db.delete(T_SHELF, "shelf_id = ?", args(shelfId));
            // Marked successful only after all three statements have run. An exception skips this
            // line, so endTransaction rolls all of them back.
            db.setTransactionSuccessful();
            new ShelfRevisionPreference(context).setChangeFlag("1");
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Moves a shelf to the given list order; the shelves between move one place to make room. */
    public void reorderShelf(Shelf shelf, int order) throws DatabaseException {
        try {
            // When the shelf is not found, old defaults to order, so no other shelf shifts.
            int old = queryInt("SELECT user_list_order FROM book_shelf WHERE shelf_id = ?", args(shelf.getId()), order);
            // Moving down: from 2 to 5, the shelves at 3, 4 and 5 each move up one to 2, 3 and 4,
            // and this shelf then takes 5.
            if (old < order) {
                getDatabase().execSQL("UPDATE book_shelf SET user_list_order = user_list_order - 1 "
                        + "WHERE user_list_order > ? AND user_list_order <= ? AND shelf_id <> ?", new Object[]{old, order, shelf.getId()});
            } else if (old > order) {
                getDatabase().execSQL("UPDATE book_shelf SET user_list_order = user_list_order + 1 "
                        + "WHERE user_list_order >= ? AND user_list_order < ? AND shelf_id <> ?", new Object[]{order, old, shelf.getId()});
            }
            ContentValues values = new ContentValues();
            values.put("user_list_order", order);
            getDatabase().update(T_SHELF, values, "shelf_id = ?", args(shelf.getId()));
            new ShelfRevisionPreference(context).setChangeFlag("1");
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    public ArrayList getAllShelves() throws DatabaseException {
        ArrayList<Shelf> list = new ArrayList<>();
        // Shelves with equal user_list_order are ordered by id.
        try (Cursor c = getDatabase().rawQuery("SELECT * FROM book_shelf ORDER BY user_list_order, shelf_id", null)) {
            while (c.moveToNext()) {
                list.add(toShelf(c));
            }
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
        return list;
    }

    /** User shelves (normal, not default) in their display order. */
    public ArrayList<Shelf> listUserEditBooks() throws DatabaseException {
        ArrayList<Shelf> list = new ArrayList<>();
        // Only normal-attribute shelves that are not the default are listed.
        try (Cursor c = getDatabase().rawQuery(
                "SELECT * FROM book_shelf WHERE shelf_attribute = ? AND default_flg = 0 ORDER BY user_list_order, shelf_id",
                args(ATTR_NORMAL))) {
            while (c.moveToNext()) {
                list.add(toShelf(c));
            }
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
        return list;
    }

    public ArrayList getUserEditBooks() throws DatabaseException {
        return listUserEditBooks();
    }

    public Shelf getShelf(int shelfId) throws DatabaseException {
        try (Cursor c = getDatabase().rawQuery("SELECT * FROM book_shelf WHERE shelf_id = ?", args(shelfId))) {
            if (c.moveToFirst()) {
                // Only the first matching row is read; null is returned when the id is unknown.
                return toShelf(c);
            }
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
        return null;
    }

    /** A shelf with its books in purchase order. */
    public Shelf getShelfInPurchaseOrder(int shelfId) throws DatabaseException {
        Shelf shelf = getShelf(shelfId);
        if (shelf != null) {
            // Newest purchase first, with disp_order breaking ties.
            shelf.setBooks(queryEntries(SELECT_SHELF_VOLUMES + "WHERE r.shelf_id = ? ORDER BY v.purchase_date DESC, v.disp_order",
                    args(shelfId)));
        }
        return shelf;
    }

    /** Sort settings of a shelf (its sort mode is returned as limit). */
    public Shelf getSortValue2(int shelfId) throws DatabaseException {
        Shelf shelf = getShelf(shelfId);
        // Never returns null. A missing shelf gives a new Shelf with its field defaults.
        return shelf != null ? shelf : new Shelf();
    }

    public int getDefaultShelfId() throws DatabaseException {
        // The lowest-id shelf with default_flg = 1. Gives 1 when no shelf is marked default.
        return queryInt("SELECT shelf_id FROM book_shelf WHERE default_flg = 1 ORDER BY shelf_id LIMIT 1", null, 1);
    }

    public int getShelfIdByAttribute(int attribute) throws DatabaseException {
        // Gives -1 when no shelf has the attribute. Callers that compare a shelf id with this
        // result do not match any shelf stored with a positive id.
        return queryInt("SELECT shelf_id FROM book_shelf WHERE shelf_attribute = ? ORDER BY shelf_id LIMIT 1",
                args(attribute), -1);
    }

    public int getSampleShelfId() throws DatabaseException {
        return getShelfIdByAttribute(ATTR_SAMPLE);
    }

    public int getRecommendShelfId() throws DatabaseException {
        return getShelfIdByAttribute(ATTR_RECOMMEND);
    }

    public int getFreeReadingShelfId() throws DatabaseException {
        return getShelfIdByAttribute(ATTR_FREE_READING);
    }

    private int keepShelfId() throws DatabaseException {
        return getShelfIdByAttribute(ATTR_KEEP);
    }

    public ArrayList<Integer> getLockedShelfIds() throws DatabaseException {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor c = getDatabase().rawQuery("SELECT shelf_id FROM book_shelf WHERE has_lock = 1", null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    public void lockShelves(ArrayList<Integer> shelfIds) throws DatabaseException {
        ContentValues values = new ContentValues();
        values.put("has_lock", 1);
        // Each id is updated in its own statement, with no transaction around the loop.
        for (Integer id : shelfIds) {
            getDatabase().update(T_SHELF, values, "shelf_id = ?", args(id));
        }
    }

    public int countShelfTitles(int shelfId) throws DatabaseException {
        // Counts titles, not volumes. Three volumes of one title plus one of another give 2 here
        // and 4 from countShelfItems.
        return queryInt("SELECT COUNT(DISTINCT title_id) FROM book_shelf_relation WHERE shelf_id = ?", args(shelfId), 0);
    }

    public int countShelfItems(int shelfId) throws DatabaseException {
        return queryInt("SELECT COUNT(*) FROM book_shelf_relation WHERE shelf_id = ?", args(shelfId), 0);
    }

    public long getTotalFileSize(int shelfId, SortOrder order) throws DatabaseException {
        // Only ORDER_BY_DOWNLOADED_SIZE sums downloaded_size; every other order sums file_size.
        String column = order == SortOrder.ORDER_BY_DOWNLOADED_SIZE ? "v.downloaded_size" : "v.file_size";
        // Values are cast to integers and only positives are summed, so "500", "-1" and "" add up
        // to 500. SUM over no rows is NULL, which becomes 0 below.
        String value = queryString("SELECT SUM(CAST(" + column + " AS INTEGER)) FROM book_title_volume v "
                + "JOIN book_shelf_relation r ON r.title_id = v.title_id AND r.vol_no = v.vol_no "
                + "WHERE r.shelf_id = ? AND CAST(" + column + " AS INTEGER) > 0", args(shelfId));
        return value == null ? 0L : Long.parseLong(value);
    }

    public ShelfEntry findShelfItem(int shelfId, String titleId) throws DatabaseException {
        // The title's first volume on that shelf, by disp_order.
        try (Cursor c = getDatabase().rawQuery(SELECT_SHELF_VOLUMES + "WHERE r.shelf_id = ? AND v.title_id = ? ORDER BY v.disp_order LIMIT 1",
                args(shelfId, titleId))) {
            if (c.moveToFirst()) {
                ShelfEntry entry = new ShelfEntry(toEntry(c));
                // The entry's shelf order is set to the shelf asked for.
                entry.setShelfOrder(shelfId);
                return entry;
            }
        }
        return null;
    }

    /** The normal shelf a volume is on (the default shelf when it is on none). */
    public int findNormalShelfId(String titleId, String volNo) throws DatabaseException {
        // Sorting by default_flg descending prefers the default shelf when the volume is on
        // several normal shelves. The fallback getDefaultShelfId runs before the query, even when
        // it is not needed.
        return queryInt("SELECT r.shelf_id FROM book_shelf_relation r JOIN book_shelf s ON s.shelf_id = r.shelf_id "
                        + "WHERE r.title_id = ? AND r.vol_no = ? AND s.shelf_attribute = ? ORDER BY s.default_flg DESC LIMIT 1",
                args(titleId, volNo, ATTR_NORMAL), getDefaultShelfId());
    }

    /** Moves the given volumes ({titleId, volNo}) from one shelf to another. */
    public void saveShelfOrder(ArrayList<String[]> volumes, int fromShelfId, int toShelfId) throws DatabaseException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // New list orders continue after the target's highest. With a maximum of 7, two
            // volumes get 8 and 9; an empty shelf gives 1 and 2.
            int order = queryInt("SELECT MAX(list_order) FROM book_shelf_relation WHERE shelf_id = ?", args(toShelfId), 0);
            for (String[] v : volumes) {
                // The volume is deleted from the source first and then replaced into the target,
                // so a volume already on the target takes the new order.
                db.delete(T_RELATION, "shelf_id = ? AND title_id = ? AND vol_no = ?", args(fromShelfId, v[0], v[1]));
                ContentValues values = new ContentValues();
                values.put("shelf_id", toShelfId);
                values.put("title_id", v[0]);
                values.put("vol_no", v[1]);
                values.put("list_order", ++order);
                values.put("list_group_order", 0);
                db.insertWithOnConflict(T_RELATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            new ShelfRevisionPreference(context).setChangeFlag("1");
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Puts every volume of a title on the default shelf. */
    public void assignTitleToShelf(String titleId) throws DatabaseException {
        // list_order takes each volume's disp_order. INSERT OR IGNORE skips any conflicting row
        // that is already there.
        getDatabase().execSQL("INSERT OR IGNORE INTO book_shelf_relation (shelf_id, title_id, vol_no, list_order, list_group_order) "
                + "SELECT ?, title_id, vol_no, disp_order, 0 FROM book_title_volume WHERE title_id = ?",
                new Object[]{getDefaultShelfId(), titleId});
    }

    /**
     * Puts the selected books (contents ids; the rows of {@code items} with those keys) back from
     * the keep shelf on the normal shelf they belong to (the collection shelf when none). False
     * when none was restored.
     */
    public boolean restoreItemsToShelves(ArrayList contentsIds, ArrayList items) throws DatabaseException, InterruptedException {
        // Selects the items whose title key, which toEntry fills with the contents id, is in
        // contentsIds. location and publisher hold the title id and vol no.
        ArrayList<String[]> volumes = new ArrayList<>();
        for (Object item : items) {
            BookEntry book = (BookEntry) item;
            if (contentsIds.contains(book.getTitleKey())) {
                volumes.add(new String[]{book.getLocation(), book.getPublisher()});
            }
        }
        // Each volume gets its own call because its target shelf can differ. Each call commits on
        // its own.
        for (String[] v : volumes) {
            ArrayList<String[]> one = new ArrayList<>();
            one.add(v);
            saveShelfOrder(one, keepShelfId(), findNormalShelfId(v[0], v[1]));
        }
        // True when any item matched, whether or not a relation row was actually moved.
        return !volumes.isEmpty();
    }

    // ------------------------------------------------------------------ book lists

    public Shelf queryShelfBooks(int shelfId, SortOrder order, int flag) throws DatabaseException {
        // A missing shelf still returns a Shelf, carrying only the id asked for.
        Shelf shelf = getShelf(shelfId);
        if (shelf == null) {
            shelf = new Shelf();
            shelf.setId(shelfId);
        }
        // the sort bar reads a shelf's books as its sub items
        shelf.setSubItems(shelfId == getFreeReadingShelfId() ? queryFreeReadingHistory()
                : queryEntries(SELECT_SHELF_VOLUMES + "WHERE r.shelf_id = ? ORDER BY " + orderBy(order, flag), args(shelfId)));
        return shelf;
    }

    /** The free-reading shelf (attribute 16) holds the free-reading books read, last read first. */
    private ArrayList queryFreeReadingHistory() throws DatabaseException {
        // Rows are grouped per volume, keeping the latest reading date, and rows without a reading
        // date are left out. Columns this query does not select stay at toEntry's defaults.
        return queryEntries("SELECT f.title_id AS title_id, f.vol_no AS vol_no, MAX(f.reading_date) AS reading_date, "
                + FREE_READING_VOLUMES + "WHERE f.reading_date IS NOT NULL GROUP BY f.title_id, f.vol_no ORDER BY MAX(f.reading_date) DESC", null);
    }

    /** Books of the shelf with the given attribute, at most {@code limit}. */
    public ArrayList queryShelfBooks(SortOrder order, int flag, ArrayList filter, boolean sampleOnly, boolean downloadedOnly,
            int limit) throws DatabaseException {
        // "WHERE 1 = 1" lets each optional condition below start with AND.
        StringBuilder sql = new StringBuilder("SELECT v.* FROM book_title_volume v WHERE 1 = 1 ");
        if (downloadedOnly) {
            // The status is stored as the enum constant's name, so it is compared as text.
            sql.append("AND v.download_status = 'STATUS_DOWNLOAD_COMPLETE' ");
        }
        if (sampleOnly) {
            sql.append("AND v.sample_contents_id IS NOT NULL ");
        }
        sql.append("ORDER BY ").append(orderBy(order, flag, false)).append(" LIMIT ?");
        return queryEntries(sql.toString(), args(limit));
    }

    /** The keep box: the books on the keep shelf (the sort bar asks for it by the keep shelf's id). */
    public Shelf getBookList(SortOrder order, int flag, ArrayList filter) throws DatabaseException {
        Shelf shelf = new Shelf();
        // titleFilter starts its clause with "WHERE", so the keep-shelf test is added with AND
        // after it, or opens its own WHERE when there is no filter.
        String where = titleFilter(filter);
        ArrayList<String> values = new ArrayList<>();
        // Filter arguments go first because their placeholders come first in the SQL; the keep
        // shelf id binds the last one. The keyword abc gives {"%abc%", "%abc%", keepId}.
        if (filterArgs(filter) != null) {
            values.addAll(java.util.Arrays.asList(filterArgs(filter)));
        }
        values.add(String.valueOf(keepShelfId()));
        shelf.setSubItems(queryEntries("SELECT v.* FROM book_title_volume v "
                + "JOIN book_shelf_relation r ON r.title_id = v.title_id AND r.vol_no = v.vol_no "
                + (where.isEmpty() ? "WHERE " : where + " AND ") + "r.shelf_id = ? ORDER BY " + orderBy(order, flag, false),
                values.toArray(new String[0])));
        return shelf;
    }

    /** Puts a book (contents id) into the keep box: off the normal shelves, onto the keep shelf, dated. */
    public void keepBook(String contentsId) throws DatabaseException {
        SQLiteDatabase db = getDatabase();
        // Read before the transaction opens. When there is no keep shelf this is -1, and the
        // relations are written with that id.
        int keepId = keepShelfId();
        db.beginTransaction();
        try {
            // Every volume row with that contents id is handled, each in the same transaction.
            try (Cursor c = db.rawQuery("SELECT title_id, vol_no FROM book_title_volume WHERE contents_id = ?", args(contentsId))) {
                while (c.moveToNext()) {
                    String titleId = c.getString(0);
                    String volNo = c.getString(1);
                    // Only relations on normal-attribute shelves are removed; sample and recommend
                    // relations stay.
                    db.delete(T_RELATION, "title_id = ? AND vol_no = ? AND shelf_id IN "
                            + "(SELECT shelf_id FROM book_shelf WHERE shelf_attribute = ?)", args(titleId, volNo, ATTR_NORMAL));
                    ContentValues relation = new ContentValues();
                    relation.put("shelf_id", keepId);
                    relation.put("title_id", titleId);
                    relation.put("vol_no", volNo);
                    // The maximum is read again for each row inside the transaction, so several
                    // volumes sharing one contents id get increasing orders.
                    relation.put("list_order", queryInt("SELECT MAX(list_order) FROM book_shelf_relation WHERE shelf_id = ?", args(keepId), 0) + 1);
                    relation.put("list_group_order", 0);
                    db.insertWithOnConflict(T_RELATION, null, relation, SQLiteDatabase.CONFLICT_REPLACE);
                    ContentValues kept = new ContentValues();
                    kept.put("keep_flg", 1);
                    // The keep date is now's text. clearKeepFlagsExceptCurrent later clears
                    // keep_flg once the keep-shelf relation is gone.
                    kept.put("keep_date", now());
                    db.update(T_VOLUME, kept, "title_id = ? AND vol_no = ?", args(titleId, volNo));
                }
            }
            db.setTransactionSuccessful();
            new ShelfRevisionPreference(context).setChangeFlag("1");
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        } finally {
            db.endTransaction();
        }
    }

    public Shelf getSampleTitles(SortOrder order, int flag) throws DatabaseException {
        // With no sample shelf the id is -1, and queryShelfBooks returns a Shelf with that id and
        // no books.
        return queryShelfBooks(getSampleShelfId(), order, flag);
    }

    public ArrayList querySearchBooks(SortOrder order, int flag, ArrayList filter) throws DatabaseException {
        // With no keywords, titleFilter gives "" and filterArgs gives null, so every volume is
        // listed.
        return shelfEntries(queryEntries("SELECT v.* FROM book_title_volume v " + titleFilter(filter) + " ORDER BY " + orderBy(order, flag, false),
                filterArgs(filter)));
    }

    /** The downloaded books (the downloaded list, shelf -4): one row a title, its first volume, counting its volumes. */
    public ArrayList queryBooks(SortOrder order, int flag, ArrayList filter) throws DatabaseException {
        String where = titleFilter(filter);
        // The rows are grouped by title. SQLite fills the other columns from the row that holds
        // MIN(disp_order), so each result row is the title's first downloaded volume, and
        // volume_count counts its downloaded volumes.
        return shelfEntries(queryEntries("SELECT v.*, COUNT(*) AS volume_count, MIN(v.disp_order) FROM book_title_volume v "
                + (where.isEmpty() ? "WHERE " : where + " AND ")
                + "v.download_status = 'STATUS_DOWNLOAD_COMPLETE' GROUP BY v.title_id ORDER BY " + orderBy(order, flag, false),
                filterArgs(filter)));
    }

    /** The search and downloaded lists show their rows as ShelfEntry. */
    private static ArrayList shelfEntries(ArrayList entries) {
        // Each DownloadEntry is wrapped in a new ShelfEntry, in the same order.
        ArrayList<ShelfEntry> list = new ArrayList<>();
        for (Object o : entries) {
            list.add(new ShelfEntry((DownloadEntry) o));
        }
        return list;
    }

    public ArrayList getBookmarkedTitles(SortOrder order, int flag) throws DatabaseException {
        // EXISTS lists each volume once, however many bookmarks it has.
        return queryEntries("SELECT v.* FROM book_title_volume v WHERE EXISTS (SELECT 1 FROM bookmarks b "
                + "WHERE b.title_id = v.title_id AND b.vol_no = v.vol_no) ORDER BY " + orderBy(order, flag, false), null);
    }

    /**
     * A filter list holds search keywords (LIKE wildcards escaped with a backslash by
     * SearchBarController.splitKeywords): each must match the title or the author name.
     */
    private static String titleFilter(ArrayList filter) {
        if (filter == null || filter.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("WHERE ");
        for (int i = 0; i < filter.size(); i++) {
            // Each keyword adds one bracketed pair with two placeholders, joined with AND, so
            // every keyword must match. Two keywords need four arguments.
            sb.append(i == 0 ? "" : " AND ")
                    .append("(v.title_name LIKE ? ESCAPE '\\' OR v.author_name LIKE ? ESCAPE '\\')");
        }
        return sb.toString();
    }

    private static String[] filterArgs(ArrayList filter) {
        if (filter == null || filter.isEmpty()) {
            return null;
        }
        // Two arguments per keyword, and i / 2 maps both to the same keyword. {"a", "b"} gives
        // {"%a%", "%a%", "%b%", "%b%"}.
        String[] out = new String[filter.size() * 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = "%" + filter.get(i / 2) + "%";
        }
        return out;
    }

    public ArrayList loadBookList(int shelfId, SortOrder order, int flag) throws DatabaseException {
        // The free-reading shelf lists its reading history instead of its relation rows.
        if (shelfId == getFreeReadingShelfId()) {
            return queryFreeReadingHistory();
        }
        return queryEntries(SELECT_SHELF_VOLUMES + "WHERE r.shelf_id = ? ORDER BY " + orderBy(order, flag), args(shelfId));
    }

    /** The shelf's books, one row a title: its first volume, counting its volumes on the shelf. */
    public ArrayList loadShelfTitles(int shelfId, SortOrder order, int flag) throws DatabaseException {
        // Grouped like queryBooks: each title's other columns come from its MIN(disp_order) row,
        // and volume_count counts that title's volumes on this shelf.
        return queryEntries("SELECT v.*, r.shelf_id AS shelf_id, COUNT(*) AS volume_count, MIN(v.disp_order) FROM book_title_volume v "
                + "JOIN book_shelf_relation r ON r.title_id = v.title_id AND r.vol_no = v.vol_no "
                + "WHERE r.shelf_id = ? GROUP BY v.title_id ORDER BY " + orderBy(order, flag), args(shelfId));
    }

    public ArrayList<Shelf> getAllTitleVolumes() throws DatabaseException {
        ArrayList<Shelf> list = new ArrayList<>();
        Shelf all = new Shelf();
        // One Shelf wrapper holds every volume, ordered by title and then by disp_order.
        all.setBooks(queryEntries("SELECT * FROM book_title_volume v ORDER BY v.title_id, v.disp_order", null));
        list.add(all);
        return list;
    }

    public ArrayList getTitleVolumes(String titleId, boolean downloadedOnly, int shelfId) throws DatabaseException {
        // Ordered by disp_order. downloadedOnly adds the completed-status condition.
        return queryEntries("SELECT * FROM book_title_volume WHERE title_id = ?"
                + (downloadedOnly ? " AND download_status = 'STATUS_DOWNLOAD_COMPLETE'" : "") + " ORDER BY disp_order", args(titleId));
    }

    public ArrayList getDownloadableVolumes(String titleId, int shelfId) throws DatabaseException {
        // A supported value of NULL, or anything but '0', counts as downloadable. A NULL
        // download_status fails the <> test, so that row is left out.
        return queryEntries("SELECT * FROM book_title_volume WHERE title_id = ? AND download_status <> 'STATUS_DOWNLOAD_COMPLETE' "
                + "AND (supported IS NULL OR supported <> '0') ORDER BY disp_order", args(titleId));
    }

    /**
     * The series' volumes: downloads gets their rows, the answer their shelf items. sortIndex is
     * the series order the callers pass (ShelfSortSettings.getSortIndex: 0 ascending, else
     * descending; 1 for a series of type "5").
     */
    public ArrayList getGroupTitleInfoList(String titleId, boolean arriveOff, int sortIndex, int page, ArrayList downloads,
            ArrayList details, int sex) throws DatabaseException {
        // sortIndex 0 gives ascending disp_order; any other value gives descending.
        ArrayList<DownloadEntry> list = queryEntries("SELECT * FROM book_title_volume WHERE title_id = ? ORDER BY disp_order"
                + (sortIndex == 0 ? " ASC" : " DESC"), args(titleId));
        if (list.isEmpty()) {
            // Returns null, not an empty list, when the title has no volume rows.
            return null;
        }
        if (downloads != null) {
            // downloads receives the entries in the same order as the returned items.
            downloads.addAll(list);
        }
        ArrayList items = new ArrayList();
        for (DownloadEntry volume : list) {
            items.add(new jp.telbevo.reader.shelf.ShelfBookItem(volume.getContentsId(), true, volume.getVolumeNo(),
                    volume.getVolumeSortKey(), volume.getVolumeNo()));
        }
        return items;
    }

    public ArrayList getImageUrls() {
        ArrayList<String> urls = new ArrayList<>();
        // DISTINCT lists a cover shared by several volumes only once.
        try (Cursor c = getDatabase().rawQuery("SELECT DISTINCT image_url FROM book_title_volume WHERE image_url IS NOT NULL", null)) {
            while (c.moveToNext()) {
                urls.add(c.getString(0));
            }
        }
        return urls;
    }

    // ------------------------------------------------------------------ volumes

    /** A free-reading book not bought (no book_title_volume row), named by book_title_not_purchase. */
    private static final String SELECT_FREE_READING_VOLUME = "SELECT f.title_id AS title_id, f.vol_no AS vol_no, "
            + "n.contents_id AS contents_id, n.title_vol_name AS title_name, n.title_vol_name AS title_vol_name, "
            + "n.author_name AS author_name, n.image_url AS image_url FROM book_free_reading f "
            + "LEFT JOIN book_title_not_purchase n ON n.title_id = f.title_id AND n.vol_no = f.vol_no ";

    /** A sample's columns, by the names of the book's own (a sample is read and written as a book of its own). */
    private static final String[][] SAMPLE_COLUMNS = {{"contents_id", "sample_contents_id"}, {"file_size", "sample_file_size"},
            {"contents_length", "sample_contents_length"}, {"downloaded_size", "sample_downloaded_size"},
            {"download_status", "sample_download_status"}, {"viewer_flg", "sample_viewer_flg"},
            {"current_file_format_type", "current_sample_file_format_type"},
            {"current_file_last_modified", "current_sample_file_last_modified"},
            {"download_file_format_type", "sample_download_file_format_type"},
            {"download_file_last_modified", "sample_download_file_last_modified"},
            {"save_location_path", "sample_save_location_path"}, {"drm_type", "sample_drm_type"}};

    /** A sample's row with its sample columns under the book's names (the later column of a name wins). */
    private static final String SELECT_SAMPLE_VOLUME = selectSampleVolume();

    private static String selectSampleVolume() {
        // Built once when the class loads. Because toEntry finds columns by name, the aliases make
        // it read the sample values without any special case.
        StringBuilder sql = new StringBuilder("SELECT v.*");
        for (String[] column : SAMPLE_COLUMNS) {
            sql.append(", v.").append(column[1]).append(" AS ").append(column[0]);
        }
        return sql.append(" FROM book_title_volume v ").toString();
    }

    /** A volume by its contents id (main or sample: a sample as its own book), or the free-reading book of that id. */
    public DownloadEntry getTitleVolume(String contentsId) throws DatabaseException {
        // Lookup order: main contents id, then sample contents id, then the not-purchased name of
        // a free-reading volume. The first match wins.
        ArrayList<DownloadEntry> list = queryEntries(
                "SELECT * FROM book_title_volume WHERE contents_id = ? LIMIT 1", args(contentsId));
        if (list.isEmpty()) {
            list = queryEntries(SELECT_SAMPLE_VOLUME + "WHERE v.sample_contents_id = ? LIMIT 1", args(contentsId));
        }
        if (list.isEmpty()) {
            // That last query selects only ids, names and the image, so the download fields stay
            // at toEntry's defaults.
            list = queryEntries(SELECT_FREE_READING_VOLUME + "WHERE n.contents_id = ? LIMIT 1", args(contentsId));
        }
        return list.isEmpty() ? null : list.get(0);
    }

    public DownloadEntry getDownloadEntry(String contentsId) throws DatabaseException {
        return getTitleVolume(contentsId);
    }

    public DownloadEntry readBook(String contentsId) throws DatabaseException {
        return getTitleVolume(contentsId);
    }

    public DownloadEntry loadVolume(String titleId, String volNo, int shelfId, boolean sample) throws DatabaseException {
        // the sample shelf's books are samples
        ArrayList<DownloadEntry> list = queryEntries((sample || shelfId == getSampleShelfId() ? SELECT_SAMPLE_VOLUME : "SELECT * FROM book_title_volume v ")
                + "WHERE v.title_id = ? AND v.vol_no = ? LIMIT 1", args(titleId, volNo));
        if (list.isEmpty()) {
            // Falls back to a free-reading volume with no purchased row, matched by title and vol
            // no.
            list = queryEntries(SELECT_FREE_READING_VOLUME + "WHERE f.title_id = ? AND f.vol_no = ? LIMIT 1", args(titleId, volNo));
        }
        if (list.isEmpty()) {
            return null;
        }
        DownloadEntry entry = list.get(0);
        // The shelf order becomes the shelf id passed in, so callers know which shelf the volume
        // was opened from.
        entry.setShelfOrder(shelfId);
        return entry;
    }

    /** The volume; for a group row of the downloaded lists (downloadable, shelfId < 0) its title's downloaded volume count. */
    public DownloadEntry getTitleInfo(String titleId, String volNo, int shelfId, boolean downloadable) throws DatabaseException {
        DownloadEntry entry = loadVolume(titleId, volNo, shelfId, false);
        // Only group rows, where the id is negative and downloadable is true, get the count.
        if (entry != null && downloadable && shelfId < 0) {
            // Math.max keeps the count at least 1, so a title with no completed volume still shows
            // 1. args turns the enum into its name.
            entry.setPriority(Math.max(1, queryInt("SELECT COUNT(*) FROM book_title_volume WHERE title_id = ? AND download_status = ?",
                    args(titleId, DownloadStatus.STATUS_DOWNLOAD_COMPLETE), 1)));
        }
        return entry;
    }

    /** Volume (matched by number, so "7" and "007" agree) or null. */
    public BookEntry getVolumeInfo(String titleId, String volNo, boolean sample) throws DatabaseException {
        // The CAST makes "7" and "007" match.
        ArrayList<DownloadEntry> list = queryEntries(
                "SELECT * FROM book_title_volume WHERE title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER) LIMIT 1",
                args(titleId, volNo));
        return list.isEmpty() ? null : list.get(0);
    }

    private ContentValues volumeValues(DownloadEntry e) {
        // The reverse of toEntry: location goes to title_id and publisher to vol_no.
        ContentValues v = new ContentValues();
        v.put("title_id", e.getLocation());
        v.put("vol_no", e.getPublisher());
        v.put("disp_order", e.getDispOrder());
        v.put("contents_id", e.getContentsId());
        v.put("title_name", e.getTitleName());
        v.put("author_name", e.getAuthorName());
        // A null volume name is stored as an empty string.
        v.put("title_vol_name", e.getVolumeName() != null ? e.getVolumeName() : "");
        v.put("image_url", e.getImageUrl());
        // A null state is written as the text "null", which status() reads back as STATUS_NORMAL.
        v.put("download_status", String.valueOf(e.getDownloadState()));
        // Optional fields are written only when set, so an update keeps the stored values of the
        // fields left null.
        if (e.getFileSize() != null) {
            v.put("file_size", String.valueOf(e.getFileSize()));
        }
        // -1 means an unknown length, which is toEntry's default, so it is not written.
        if (e.getTotalBytes() >= 0) {
            v.put("contents_length", e.getTotalBytes());
        }
        if (e.getDownloadedSize() != null) {
            v.put("downloaded_size", e.getDownloadedSize());
        }
        v.put("viewer_flg", e.getViewerFlag());
        if (e.getStoragePath() != null) {
            v.put("save_location_path", e.getStoragePath());
        }
        if (e.getFormatType() == DownloadEntry.FormatType.DCF) {
            v.put("drm_type", "DCF");
        }
        return v;
    }

    /** Writes a volume (insert or update on title id + vol no). */
    public void saveTitleVolume(DownloadEntry entry) throws DatabaseException {
        try {
            ContentValues values = volumeValues(entry);
            // When the entry's contents id is some row's sample id, the entry came from
            // SELECT_SAMPLE_VOLUME, and its values are moved into the sample columns.
            if (entry.getContentsId() != null && queryInt("SELECT COUNT(*) FROM book_title_volume WHERE sample_contents_id = ?",
                    args(entry.getContentsId()), 0) > 0) {
                // a sample (read by its sample id) goes back into its sample columns
                for (String[] column : SAMPLE_COLUMNS) {
                    // Only keys present in values are renamed. Contents id S1 becomes
                    // sample_contents_id S1, and the row's own contents_id is left unchanged.
                    if (values.containsKey(column[0])) {
                        Object value = values.get(column[0]);
                        values.remove(column[0]);
                        // The moved values are stored as text, so a viewer flag of 1 becomes "1".
                        values.put(column[1], value == null ? null : String.valueOf(value));
                    }
                }
            }
            SQLiteDatabase db = getDatabase();
            // Update first, and insert only when no row matched, so existing columns missing from
            // values survive. insertOrThrow raises on a constraint failure.
            if (db.update(T_VOLUME, values, "title_id = ? AND vol_no = ?", args(entry.getLocation(), entry.getPublisher())) == 0) {
                db.insertOrThrow(T_VOLUME, null, values);
            }
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Saves a title detail seen on a store page and puts it on the sample shelf (sample) or the
     * default shelf. Returns true when the volume still needs downloading.
     */
    public boolean saveTitleVolume(BookDraft detail, boolean sample) throws DatabaseException {
        try {
            // The detail's fields carry other data: name holds the title id, phone the vol no,
            // email the volume name, summary the contents id, and description the sample id.
            String titleId = detail.getName();
            String volNo = detail.getPhone();
            ContentValues values = new ContentValues();
            values.put("title_id", titleId);
            values.put("vol_no", volNo);
            values.put("title_name", detail.getTitleName());
            values.put("title_vol_name", detail.getEmail() != null ? detail.getEmail() : "");
            values.put("author_name", detail.getAuthorName());
            values.put("publisher_name", detail.getPublisher());
            // the ids and formats of the store's product detail (StoreApiClient.fillProductDetail)
            if (detail.getSummary() != null && !detail.getSummary().isEmpty()) {
                // An empty id is skipped so that an update does not blank an id already stored.
                values.put("contents_id", detail.getSummary());
            }
            if (detail.getDescription() != null && !detail.getDescription().isEmpty()) {
                values.put("sample_contents_id", detail.getDescription());
            }
            if (detail.getCoverPath() != null) {
                values.put("image_url", detail.getCoverPath());
            }
            if (detail.getSaleType() != null) {
                values.put("current_file_format_type", detail.getSaleType().getFormatType());
            }
            if (detail.getBookType() != null) {
                values.put("current_sample_file_format_type", detail.getBookType().getFormatType());
            }
            SQLiteDatabase db = getDatabase();
            if (db.update(T_VOLUME, values, "title_id = ? AND vol_no = ?", args(titleId, volNo)) == 0) {
                db.insertOrThrow(T_VOLUME, null, values);
            }
            // With no sample shelf the id is -1, and the relation is written with that id.
            int shelfId = sample ? getSampleShelfId() : getDefaultShelfId();
            // CONFLICT_IGNORE keeps an existing relation and its order.
            addRelation(db, shelfId, titleId, volNo);
            String status = queryString("SELECT " + (sample ? "sample_download_status" : "download_status")
                    + " FROM book_title_volume WHERE title_id = ? AND vol_no = ?", args(titleId, volNo));
            // The status is read after the write. NULL, for a volume never downloaded, counts as
            // still needing a download.
            return !"STATUS_DOWNLOAD_COMPLETE".equals(status);
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    private static void addRelation(SQLiteDatabase db, int shelfId, String titleId, String volNo) {
        // New relations get list_order 0; an existing row keeps its order because conflicts are
        // ignored.
        ContentValues values = new ContentValues();
        values.put("shelf_id", shelfId);
        values.put("title_id", titleId);
        values.put("vol_no", volNo);
        values.put("list_order", 0);
        values.put("list_group_order", 0);
        db.insertWithOnConflict(T_RELATION, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** 0: normal, 1: downloading, 2: resume, 3: complete; -1 when the volume is not on the shelf. */
    public int getDownloadStatus(String titleId, String volNo, String shelfId) throws DatabaseException {
        // Joined to the relation, so a volume that is only on another shelf gives -1.
        String status = queryString("SELECT v.download_status FROM book_title_volume v JOIN book_shelf_relation r "
                        + "ON r.title_id = v.title_id AND r.vol_no = v.vol_no WHERE v.title_id = ? AND v.vol_no = ? AND r.shelf_id = ?",
                args(titleId, volNo, shelfId));
        // Returns the enum ordinal, so the numbers in the comment above hold only while the
        // constants keep that order.
        return status == null ? -1 : status(status).ordinal();
    }

    public void updateDownloadStatus(String contentsId, DownloadStatus status) throws DatabaseException {
        try {
            ContentValues values = new ContentValues();
            values.put("download_status", String.valueOf(status));
            // Only downloading stamps the start date, and only complete stamps lastdownload_date.
            // Other statuses leave both dates as they are.
            if (status == DownloadStatus.STATUS_DOWNLOADING) {
                values.put("download_start_date", now());
            } else if (status == DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
                values.put("lastdownload_date", now());
            }
            ContentValues sample = new ContentValues();
            sample.put("sample_download_status", String.valueOf(status));
            SQLiteDatabase db = getDatabase();
            // The id may be a main or a sample contents id, so both columns are tried. The sample
            // update writes the status only, with no dates.
            db.update(T_VOLUME, values, "contents_id = ?", args(contentsId));
            db.update(T_VOLUME, sample, "sample_contents_id = ?", args(contentsId));
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    /** Downloads left running when the process ended become resumable. */
    public void markInterruptedDownloads() throws DatabaseException {
        try {
            // Only STATUS_DOWNLOADING changes, to STATUS_DOWNLOAD_RESUME, for the main and sample
            // statuses. Every other status is left alone.
            getDatabase().execSQL("UPDATE book_title_volume SET download_status = ? WHERE download_status = ?",
                    new Object[]{String.valueOf(DownloadStatus.STATUS_DOWNLOAD_RESUME), String.valueOf(DownloadStatus.STATUS_DOWNLOADING)});
            getDatabase().execSQL("UPDATE book_title_volume SET sample_download_status = ? WHERE sample_download_status = ?",
                    new Object[]{String.valueOf(DownloadStatus.STATUS_DOWNLOAD_RESUME), String.valueOf(DownloadStatus.STATUS_DOWNLOADING)});
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    public void updateSavePath(String contentsId, String path) throws DatabaseException {
        try {
            ContentValues values = new ContentValues();
            values.put("save_location_path", path);
            // As in updateDownloadStatus, the id is tried as a main contents id and then as a
            // sample id.
            getDatabase().update(T_VOLUME, values, "contents_id = ?", args(contentsId));
            ContentValues sample = new ContentValues();
            sample.put("sample_save_location_path", path);
            getDatabase().update(T_VOLUME, sample, "sample_contents_id = ?", args(contentsId));
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    public void updateVolumeDownloadInfo(DownloadEntry entry) {
        // Matches main contents ids only. No DatabaseException wrapping is done, so runtime errors
        // pass straight to the caller.
        ContentValues values = new ContentValues();
        values.put("download_status", String.valueOf(entry.getDownloadState()));
        if (entry.getDownloadedSize() != null) {
            values.put("downloaded_size", entry.getDownloadedSize());
        }
        if (entry.getStoragePath() != null) {
            values.put("save_location_path", entry.getStoragePath());
        }
        getDatabase().update(T_VOLUME, values, "contents_id = ?", args(entry.getContentsId()));
    }

    public void updateShelfFlag(DownloadEntry entry) {
        ContentValues values = new ContentValues();
        // The viewer flag is written to the main column or the sample column, whichever contents
        // id matches.
        values.put("viewer_flg", entry.getViewerFlag());
        getDatabase().update(T_VOLUME, values, "contents_id = ?", args(entry.getContentsId()));
        ContentValues sample = new ContentValues();
        sample.put("sample_viewer_flg", entry.getViewerFlag());
        getDatabase().update(T_VOLUME, sample, "sample_contents_id = ?", args(entry.getContentsId()));
    }

    /** "DCF" for Marlin-protected files, else null. */
    public String getDrmType(String contentsId) throws DatabaseException {
        // Looks at the main contents id first and then the sample id; gives null when neither
        // matches.
        String type = queryString("SELECT drm_type FROM book_title_volume WHERE contents_id = ?", args(contentsId));
        if (type == null) {
            type = queryString("SELECT sample_drm_type FROM book_title_volume WHERE sample_contents_id = ?", args(contentsId));
        }
        return type;
    }

    /** Removes a volume's download state (the files are removed by the caller). */
    public void deleteBook(String contentsId) throws DatabaseException, ShelfException {
        try {
            ContentValues values = new ContentValues();
            values.put("download_status", String.valueOf(DownloadStatus.STATUS_NORMAL));
            // A downloaded size of -1 marks that nothing is downloaded.
            values.put("downloaded_size", -1);
            values.putNull("save_location_path");
            values.putNull("lastdownload_date");
            values.putNull("download_start_date");
            values.putNull("etag");
            getDatabase().update(T_VOLUME, values, "contents_id = ?", args(contentsId));
            ContentValues sample = new ContentValues();
            sample.put("sample_download_status", String.valueOf(DownloadStatus.STATUS_NORMAL));
            sample.put("sample_downloaded_size", -1);
            sample.putNull("sample_save_location_path");
            sample.putNull("sample_download_start_date");
            // The sample reset clears fewer columns than the main one: there is no sample
            // lastdownload_date or etag.
            getDatabase().update(T_VOLUME, sample, "sample_contents_id = ?", args(contentsId));
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    /** Files of a volume: its save path. */
    public ArrayList getContentsFiles(String contentsId) throws DatabaseException, ShelfException {
        ArrayList<String> files = new ArrayList<>();
        // Only main-contents rows with a save path; each path is one list entry.
        try (Cursor c = getDatabase().rawQuery(
                "SELECT save_location_path FROM book_title_volume WHERE contents_id = ? AND save_location_path IS NOT NULL",
                args(contentsId))) {
            while (c.moveToNext()) {
                files.add(c.getString(0));
            }
        }
        return files;
    }

    /** Removes a volume from the database (row and shelf relations). */
    public void deleteContents(String contentsId) throws DatabaseException, ShelfException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Relations are removed for every title and vol no that have this contents id, before
            // the volume row itself.
            try (Cursor c = db.rawQuery("SELECT title_id, vol_no FROM book_title_volume WHERE contents_id = ?", args(contentsId))) {
                while (c.moveToNext()) {
                    db.delete(T_RELATION, "title_id = ? AND vol_no = ?", args(c.getString(0), c.getString(1)));
                }
            }
            db.delete(T_VOLUME, "contents_id = ?", args(contentsId));
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** Downloaded files under {@code rootPath}: contents id → file size. */
    public HashMap getDownloadInfoMap(String rootPath, LinkedHashMap storageTypes) throws DatabaseException {
        // Keys are file paths and values are File.length results.
        HashMap<String, Long> map = new HashMap<>();
        try (Cursor c = getDatabase().rawQuery("SELECT contents_id, save_location_path FROM book_title_volume "
                + "WHERE download_status = 'STATUS_DOWNLOAD_COMPLETE' AND save_location_path IS NOT NULL", null)) {
            while (c.moveToNext()) {
                File f = new File(c.getString(1));
                // Files that do not exist are skipped, and so are files already under rootPath. A
                // null rootPath keeps every existing file.
                if (f.exists() && (rootPath == null || !f.getPath().startsWith(rootPath))) {
                    map.put(f.getPath(), f.length());
                }
            }
        }
        return map;
    }

    /** Moves a downloaded file into {@code rootPath} and records its new path. */
    public boolean moveContentFile(String filePath, String rootPath) throws DatabaseException {
        File from = new File(filePath);
        // The file keeps its name under rootPath.
        File to = new File(rootPath, from.getName());
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        // renameTo does not copy, so it can fail across file systems. False leaves both the file
        // and the database unchanged.
        if (!from.renameTo(to)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("save_location_path", to.getAbsolutePath());
        // Every row whose save path matches the old path exactly is updated.
        getDatabase().update(T_VOLUME, values, "save_location_path = ?", args(filePath));
        return true;
    }

    public boolean hasPurchased(String contentsId) throws DatabaseException {
        // A purchase date is what marks a volume as bought.
        return queryInt("SELECT COUNT(*) FROM book_title_volume WHERE contents_id = ? AND purchase_date IS NOT NULL",
                args(contentsId), 0) > 0;
    }

    public boolean isVolumePurchased(String titleId, String volNo) throws DatabaseException {
        return queryInt("SELECT COUNT(*) FROM book_title_volume WHERE title_id = ? AND vol_no = ? AND purchase_date IS NOT NULL",
                args(titleId, volNo), 0) > 0;
    }

    public boolean hasSampleEntry(String contentsId) throws DatabaseException {
        return queryInt("SELECT COUNT(*) FROM book_title_volume WHERE sample_contents_id = ?", args(contentsId), 0) > 0;
    }

    public boolean hasRecommendEntry(String contentsId) throws DatabaseException {
        // When there is no recommend shelf, the id is -1, nothing joins, and the result is false.
        return queryInt("SELECT COUNT(*) FROM book_title_volume v JOIN book_shelf_relation r ON r.title_id = v.title_id "
                + "AND r.vol_no = v.vol_no WHERE v.contents_id = ? AND r.shelf_id = ?", args(contentsId, getRecommendShelfId()), 0) > 0;
    }

    public boolean hasSampleVolume(String titleId) throws DatabaseException {
        // True for a volume with a sample that has not been bought.
        return queryInt("SELECT COUNT(*) FROM book_title_volume WHERE title_id = ? AND sample_contents_id IS NOT NULL "
                + "AND purchase_date IS NULL", args(titleId), 0) > 0;
    }

    public boolean hasSampleMagazine(String titleId) throws DatabaseException {
        // promotion_sample is compared with the text '1'.
        return queryInt("SELECT COUNT(*) FROM book_title_volume WHERE title_id = ? AND promotion_sample = '1'", args(titleId), 0) > 0;
    }

    public boolean isSampleTitle(String titleId) throws DatabaseException {
        // True when any volume of the title is on the sample shelf.
        return queryInt("SELECT COUNT(*) FROM book_shelf_relation WHERE title_id = ? AND shelf_id = ?",
                args(titleId, getSampleShelfId()), 0) > 0;
    }

    /** The number of the title's next volume held locally, or 0. */
    public int getNextVolumeNo(String titleId, String volNo) throws DatabaseException {
        // With volumes "001", "003" and "010" held, asking after "003" gives 10. No higher volume
        // gives 0.
        return queryInt("SELECT CAST(vol_no AS INTEGER) FROM book_title_volume WHERE title_id = ? "
                + "AND CAST(vol_no AS INTEGER) > CAST(? AS INTEGER) ORDER BY CAST(vol_no AS INTEGER) LIMIT 1", args(titleId, volNo), 0);
    }

    public String getRelatedPayTitleId(String titleId) {
        // Null when the title has no related pay id. Database errors are not wrapped here.
        return queryString("SELECT related_pay_title_id FROM book_title_volume WHERE title_id = ? AND related_pay_title_id IS NOT NULL LIMIT 1",
                args(titleId));
    }

    public String getRelatedPayMaxVolNo(String titleId) throws DatabaseException {
        return queryString("SELECT related_pay_max_vol_no FROM book_title_volume WHERE title_id = ? LIMIT 1", args(titleId));
    }

    public void updateRelatedMaxVolNo(String titleId, String maxVolNo) throws DatabaseException {
        ContentValues values = new ContentValues();
        values.put("related_pay_max_vol_no", maxVolNo);
        getDatabase().update(T_VOLUME, values, "title_id = ?", args(titleId));
    }

    /** The title's volume count (max_vol_no) into {@code info}; false when no volume of the title is held. */
    public boolean loadTitleVolumeInfo(String titleId, BookDetail2 info) {
        // MAX gives NULL both when there are no rows and when every max_vol_no is NULL, and either
        // case returns false.
        String count = queryString("SELECT MAX(max_vol_no) FROM book_title_volume WHERE title_id = ?", args(titleId));
        if (count == null) {
            return false;
        }
        info.setTitleId(titleId);
        info.setVolumeCount(count);
        return true;
    }

    /** Number of volumes of a title in the given table (book_title_volume or book_title_not_purchase). */
    public int getTitleCount(String titleId, String table) {
        // Only these two names are allowed because the name is concatenated into the SQL. Anything
        // else throws IllegalArgumentException.
        if (!T_VOLUME.equals(table) && !T_NOT_PURCHASE.equals(table)) {
            throw new IllegalArgumentException(table);
        }
        return queryInt("SELECT COUNT(*) FROM " + table + " WHERE title_id = ?", args(titleId), 0);
    }

    public int updateNewArrival(String titleId, int value) throws DatabaseException {
        ContentValues values = new ContentValues();
        values.put("sequel_arrival", value);
        // The <> test skips rows already at the value, so the returned count is the rows actually
        // changed. Rows whose sequel_arrival is NULL fail <> as well.
        return getDatabase().update(T_VOLUME, values, "title_id = ? AND sequel_arrival <> ?", args(titleId, value));
    }

    public void updateReadState() throws DatabaseException {
        // reading_book names the volume column vol_id. Only rows with viewer_flg 0 move to 1.
        getDatabase().execSQL("UPDATE book_title_volume SET viewer_flg = 1 WHERE viewer_flg = 0 AND "
                + "EXISTS (SELECT 1 FROM reading_book b WHERE b.title_id = book_title_volume.title_id AND b.vol_id = book_title_volume.vol_no)");
    }

    /** Takes a title, or the volume of a contents id (the sample shelf's delete), off the sample shelf. */
    public void updateSampleShelfRelationForTitle(String titleId) throws DatabaseException, ShelfException {
        // titleId is also tried as a contents id. A relation goes when its title id equals it, or
        // when its volume's main or sample contents id does.
        getDatabase().delete(T_RELATION, "shelf_id = ? AND (title_id = ? OR EXISTS (SELECT 1 FROM book_title_volume v "
                + "WHERE v.title_id = book_shelf_relation.title_id AND v.vol_no = book_shelf_relation.vol_no "
                + "AND (v.contents_id = ? OR v.sample_contents_id = ?)))",
                args(getSampleShelfId(), titleId, titleId, titleId));
    }

    /** Deletes every sample (sample shelf relations and volumes bought by nobody). */
    public void deleteSamples() {
        try {
            SQLiteDatabase db = getDatabase();
            int sample = getSampleShelfId();
            // Relations go first so that the next delete finds those volumes on no shelf.
            db.delete(T_RELATION, "shelf_id = ?", args(sample));
            // Removes every unbought volume that is on no shelf at all, not only the former
            // samples.
            db.delete(T_VOLUME, "purchase_date IS NULL AND NOT EXISTS (SELECT 1 FROM book_shelf_relation r "
                    + "WHERE r.title_id = book_title_volume.title_id AND r.vol_no = book_title_volume.vol_no)", null);
        } catch (RuntimeException e) {
            // Errors are logged and not thrown, so callers cannot tell that the delete failed.
            LogUtil2.logException(e);
        }
    }

    // ------------------------------------------------------------------ free reading

    public ArrayList loadFreeReadingList() throws DatabaseException {
        ArrayList<String[]> list = new ArrayList<>();
        try (Cursor c = getDatabase().rawQuery("SELECT title_id, vol_no, home_id, reading_date FROM book_free_reading", null)) {
            while (c.moveToNext()) {
                // Rows are {title id, vol no, home_id, reading_date}; saveFreeReadings reads
                // positions 0, 1 and 3 back.
                list.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
            }
        }
        return list;
    }

    public void removeFreeReading2(LoginState state) throws DatabaseException {
        if (state == LoginState.LOGIN_ON) {
            getDatabase().delete(T_FREE, "reading_date IS NULL", null);
        } else {
            getDatabase().delete(T_FREE, null, null);
        }
    }

    /**
     * Stores free-reading volumes from the store (BookRecord rows of the free lists: title id as
     * code, volume, home section as type), with their names in book_title_not_purchase.
     */
    public void insertVolumeRelations(ArrayList books) throws DatabaseException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // list_order follows the input order from 0 and counts only the items that are stored.
            int order = 0;
            for (Object o : books) {
                ContentValues values = new ContentValues();
                ContentValues names = null;
                if (o instanceof BookRecord) {
                    BookRecord r = (BookRecord) o;
                    // The record's code is the title id and its type is the home section, read
                    // back by getFreeReadingShelf.
                    values.put("title_id", r.getCode());
                    values.put("vol_no", r.getVolume());
                    values.put("home_id", r.getType());
                    values.put("price", r.getPrice());
                    values.put("promo_flg", r.getPromoFlag());
                    names = new ContentValues();
                    names.put("title_id", r.getCode());
                    names.put("vol_no", r.getVolume());
                    names.put("disp_order", r.getDispOrder());
                    names.put("title_vol_name", r.getTitle() != null ? r.getTitle() : "");
                    names.put("author_name", r.getAuthor());
                    names.put("image_url", r.getThumbnail());
                } else if (o instanceof BookEntry) {
                    values.put("title_id", ((BookEntry) o).getLocation());
                    values.put("vol_no", ((BookEntry) o).getPublisher());
                } else {
                    // Items of any other type are skipped without taking an order number.
                    continue;
                }
                values.put("list_order", order++);
                values.put("list_group_order", 0);
                // IGNORE keeps an existing row together with its reading date.
                db.insertWithOnConflict(T_FREE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                // Names are kept only for volumes that are not bought; REPLACE refreshes names
                // stored earlier.
                if (names != null && queryInt("SELECT COUNT(*) FROM book_title_volume WHERE title_id = ? AND vol_no = ?",
                        args(names.getAsString("title_id"), names.getAsString("vol_no")), 0) == 0) {
                    db.insertWithOnConflict(T_NOT_PURCHASE, null, names, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        } finally {
            db.endTransaction();
        }
    }

    public void saveFreeReadings(ArrayList list) throws DatabaseException {
        for (Object o : list) {
            // Each row has the shape loadFreeReadingList returns.
            String[] row = (String[]) o;
            ContentValues values = new ContentValues();
            values.put("reading_date", row[3]);
            // Only rows that already exist get the date; nothing is inserted here.
            getDatabase().update(T_FREE, values, "title_id = ? AND vol_no = ?", args(row[0], row[1]));
        }
    }

    public void addFreeReadingIfAbsent(String titleId, String volNo) throws DatabaseException {
        ContentValues values = new ContentValues();
        values.put("title_id", titleId);
        values.put("vol_no", volNo);
        // IGNORE keeps an existing row and its reading date.
        getDatabase().insertWithOnConflict(T_FREE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateReadingDate(String titleId, String volNo, boolean clear) throws DatabaseException {
        ContentValues values = new ContentValues();
        // A cleared date drops the volume out of queryFreeReadingHistory, which skips NULL dates.
        if (clear) {
            values.putNull("reading_date");
        } else {
            values.put("reading_date", now());
        }
        getDatabase().update(T_FREE, values, "title_id = ? AND vol_no = ?", args(titleId, volNo));
    }

    // ------------------------------------------------------------------ history

    /** Clears purchase history rows (shelf relations of history and volumes). */
    public void deleteHistory() throws DatabaseException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Removes every relation, user shelves included, but keeps the shelf rows themselves.
            db.delete(T_RELATION, null, null);
            db.delete(T_VOLUME, null, null);
            db.delete(T_NOT_PURCHASE, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void resetHistory() throws DatabaseException {
        new HistoryPreference(context).resetAcquisitionDate();
    }

    /** Marks a shelf reload with the error code that caused it (kept as the shelf change flag). */
    public void reloadShelf(String code) throws DatabaseException, ShelfException {
        // The code is not stored; only the shelf change flag is set to "1".
        new ShelfRevisionPreference(context).setChangeFlag("1");
    }

    public void refreshShelfStatus() {
        new HistoryPreference(context).resetAcquisitionDate();
    }

    /** Opens the database (creating it) for a context. */
    public void resetDatabase(Context context) {
        attachContext(context);
        // getDatabase opens, or creates, the database right away rather than on first query.
        getDatabase();
    }

    /** Deletes every row of every table (logout). */
    public void resetAllData(boolean withShelves) throws DatabaseException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // All listed tables are emptied in one transaction. Shelf rows are removed only when
            // withShelves is true.
            for (String table : new String[]{T_RELATION, T_VOLUME, T_NOT_PURCHASE, T_FREE, "bookmarks", "reading_book", "book_marker"}) {
                db.delete(table, null, null);
            }
            if (withShelves) {
                db.delete(T_SHELF, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The preferences are reset after the transaction has committed, outside it.
        new ShelfRevisionPreference(context).clear();
        resetHistory();
    }

    // ------------------------------------------------------------------ store sync

    /**
     * Purchase history since the last sync into book_title_volume, each new volume on the default
     * shelf. Errors are left in {@code session}.
     */
    public void syncContents(RequestState session) throws Exception {
        HistoryPreference preference = new HistoryPreference(context);
        String since = preference.getAcquisitionDate3();
        String from = "19700101";
        if (since != null && since.length() >= 10) {
            // Takes the stored date's first ten characters and drops '-' and '/', so a yyyy-MM-dd
            // prefix becomes yyyyMMdd. A shorter or missing value keeps the fixed start value
            // above.
            from = since.substring(0, 10).replace("-", "").replace("/", "");
        }
        int defaultShelf = getDefaultShelfId();
        String newest = null;
        // Pages are numbered from 1, and the loop runs until a page comes back short or empty.
        for (int page = 1; ; page++) {
            ItemList list = StoreApiClient.getInstance().getHistoryList(session, page, HISTORY_PAGE_SIZE, from);
            // When the session has finished, return at once. Pages already committed stay, but the
            // acquisition date is not moved, so the next sync fetches them again.
            if (session.isFinished()) {
                return;
            }
            List books = list.getList();
            if (books == null || books.isEmpty()) {
                break;
            }
            SQLiteDatabase db = getDatabase();
            // One transaction per page: a failure rolls back that page only.
            db.beginTransaction();
            try {
                for (Object o : books) {
                    BookDetail2 book = (BookDetail2) o;
                    saveHistoryVolume(db, book);
                    // IGNORE keeps an existing relation. removeRelationOverlaps later removes the
                    // default-shelf row of a volume that is also on a user shelf.
                    addRelation(db, defaultShelf, book.getTitleId(), book.getVolNo());
                    String purchased = book.getPurchaseDate() == null ? null
                            : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(book.getPurchaseDate());
                    // Plain text comparison works because the format is fixed width with the most
                    // significant field first.
                    if (purchased != null && (newest == null || purchased.compareTo(newest) > 0)) {
                        newest = purchased;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // With 250 purchases the pages hold 100, 100 and 50, and the short third page ends the
            // loop. With exactly 200, a third request returns empty and ends it.
            if (books.size() < HISTORY_PAGE_SIZE) {
                break;
            }
        }
        if (newest != null) {
            // Stored only after every page has succeeded. The full timestamp is kept, and its
            // first ten characters are read back next time.
            preference.setAcquisitionDate3(newest);
        }
    }

    private void saveHistoryVolume(SQLiteDatabase db, BookDetail2 book) {
        // Writes the history row and returns nothing; the caller's transaction commits or rolls it
        // back.
        ContentValues v = new ContentValues();
        v.put("title_id", book.getTitleId());
        v.put("vol_no", book.getVolNo());
        v.put("disp_order", book.getDispOrder());
        v.put("contents_id", book.getContentsId());
        v.put("title_name", book.getTitleName());
        v.put("title_kana", book.getTitleKana());
        v.put("author_name", book.getAuthorName());
        v.put("author_name_kana", book.getAuthorNameKana());
        v.put("title_vol_name", book.getVolumeTitle() != null ? book.getVolumeTitle() : "");
        v.put("vol_name", book.getVolName());
        v.put("publisher_name", book.getPublisherName());
        v.put("image_url", book.getImageUrl());
        // A null purchase date is left out, so an update keeps the stored one.
        if (book.getPurchaseDate() != null) {
            v.put("purchase_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(book.getPurchaseDate()));
        }
        if (book.getFileSize() != null) {
            v.put("file_size", book.getFileSize());
        }
        v.put("dt_open", book.getOpenDate());
        v.put("read_expiration", book.getReadExpiration());
        v.put("publish_type", book.getPublishType());
        v.put("supported", book.getSupported());
        v.put("dt_close", book.getCloseDate());
        v.put("last_modified", book.getLastModified());
        v.put("order_group", book.getOrderGroup());
        v.put("has_series", book.getHasSeries());
        v.put("related_pay_title_id", book.getRelatedPayTitleId());
        if (book.getFormat() != null) {
            v.put("current_file_format_type", book.getFormat().getFormatType());
        }
        if (book.getLastModifiedTime() != null) {
            v.put("current_file_last_modified", book.getLastModifiedTime());
        }
        // Update first, and insert only when no row matched, so columns not written here survive.
        if (db.update(T_VOLUME, v, "title_id = ? AND vol_no = ?", args(book.getTitleId(), book.getVolNo())) == 0) {
            db.insertOrThrow(T_VOLUME, null, v);
        }
        // A bought volume leaves the not-purchased list.
        db.delete(T_NOT_PURCHASE, "title_id = ? AND vol_no = ?", args(book.getTitleId(), book.getVolNo()));
    }

    /** Notifications from the store. */
    public ShelfInfo getContentsInfo(RequestState session) throws Exception {
        return StoreApiClient.getInstance().getNotifications(session);
    }

    /** Volumes of a title from the store; unbought ones are kept in book_title_not_purchase. */
    public ArrayList fetchTitleVolumeListFromServer(RequestState session, String titleId, int subType, boolean arriveOff)
            throws Exception {
        ArrayList result = new ArrayList();
        app.model.ShelfContent content = StoreApiClient.getInstance().getTitleVolumeList(session, titleId, subType, "1", "1", false);
        // An empty list is returned when the request failed or the store sent no items.
        if (session.isFinished() || content == null || content.getItems() == null) {
            return result;
        }
        SQLiteDatabase db = getDatabase();
        for (Object o : content.getItems()) {
            result.add(o);
            // Items of other types are returned as they are, without being stored.
            if (o instanceof BookDetail2) {
                keepNotPurchased(db, (BookDetail2) o);
            }
        }
        return result;
    }

    /** A volume that is not bought is kept in book_title_not_purchase. */
    private void keepNotPurchased(SQLiteDatabase db, BookDetail2 b) {
        // Only volumes without a purchased row are stored.
        if (queryInt("SELECT COUNT(*) FROM book_title_volume WHERE title_id = ? AND vol_no = ?",
                args(b.getTitleId(), b.getVolNo()), 0) == 0) {
            ContentValues v = new ContentValues();
            v.put("title_id", b.getTitleId());
            v.put("vol_no", b.getVolNo());
            v.put("disp_order", b.getDispOrder());
            v.put("contents_id", b.getContentsId());
            v.put("title_vol_name", b.getVolumeTitle() != null ? b.getVolumeTitle() : "");
            v.put("author_name", b.getAuthorName());
            v.put("image_url", b.getImageUrl());
            v.put("dt_close", b.getCloseDate());
            v.put("last_modified", b.getLastModified());
            v.put("read_expiration", b.getReadExpiration());
            v.put("supported", b.getSupported());
            // REPLACE refreshes an earlier not-purchased row of the same volume.
            db.insertWithOnConflict(T_NOT_PURCHASE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The store's recommendations for the given titles (title and volume) into the recommend shelf. */
    public void loadRecommendInfoByIds(RequestState session, int[] titleIds, int[] volNos) throws Exception {
        StoreApiClient api = StoreApiClient.getInstance();
        ArrayList books = new ArrayList();
        // Titles and volumes are paired by index; the shorter array sets the count.
        for (int i = 0; i < titleIds.length && i < volNos.length; i++) {
            ArrayList list = api.getRecommendList(session, 0, api.buildTitleVolParams(String.valueOf(titleIds[i]),
                    new java.text.DecimalFormat("000").format(volNos[i])));
            if (list != null) {
                books.addAll(list);
            }
        }
        saveRecommends(session, books);
    }

    /** The store's recommendations from the purchase history into the recommend shelf. */
    public void loadRecommendInfo(RequestState session, boolean buyAlertOrder, String excludeTitle, String excludeAuthor)
            throws Exception {
        StoreApiClient api = StoreApiClient.getInstance();
        // A null list from the store leaves the recommend shelf untouched, because saveRecommends
        // returns on null.
        saveRecommends(session, api.getRecommendList(session, 1, api.buildHistoryRecommendParams(buyAlertOrder, excludeTitle, excludeAuthor)));
    }

    /** The recommend shelf holds the books the store recommended; books not bought are kept in book_title_not_purchase. */
    private void saveRecommends(RequestState session, ArrayList books) throws DatabaseException {
        // A finished session or a missing list leaves the current recommendations in place.
        if (session.isFinished() || books == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        int shelf = getRecommendShelfId();
        db.beginTransaction();
        try {
            // The old recommendations are cleared in the same transaction, so on failure the
            // rollback keeps them.
            db.delete(T_RELATION, "shelf_id = ?", args(shelf));
            for (Object o : books) {
                // An item of another type throws ClassCastException. That is wrapped below, and
                // the whole replacement rolls back.
                BookDetail2 b = (BookDetail2) o;
                keepNotPurchased(db, b);
                addRelation(db, shelf, b.getTitleId(), b.getVolNo());
            }
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        } finally {
            db.endTransaction();
        }
    }

    /** The store's new volumes: a bought title whose last volume is beyond the bought ones has a sequel arrived. */
    public void saveNewTitles(BookList newTitles) throws DatabaseException {
        // A null list, or a list without items, changes nothing.
        if (newTitles == null || newTitles.getItems() == null) {
            return;
        }
        for (Object o : newTitles.getItems()) {
            BookUrls title = (BookUrls) o;
            ContentValues values = new ContentValues();
            values.put("last_vol_no", title.getLastVolNo());
            values.put("last_dt_open", title.getOpenDate());
            values.put("last_image_url", title.getCoverUrl());
            values.put("sequel_arrival", 1);
            // Applies only when the store's last volume is above the highest held vol no, and then
            // every row of the title is updated. Held up to 5, store last 6: all rows are marked;
            // store last 5: none are. A title with no rows has MAX NULL and matches nothing.
            getDatabase().update(T_VOLUME, values, "title_id = ? AND CAST(? AS INTEGER) > "
                    + "(SELECT MAX(CAST(vol_no AS INTEGER)) FROM book_title_volume WHERE title_id = ?)",
                    args(title.getTitleId(), title.getLastVolNo(), title.getTitleId()));
        }
    }

    // ------------------------------------------------------------------ shelf revision

    /** {shelf revision, local change flag}. */
    public String[] getShelfTypeNames() throws DatabaseException {
        // Returns the array as ShelfRevisionPreference gives it; loadRecords reads position 0 as
        // the revision.
        return new ShelfRevisionPreference(context).getRevisions();
    }

    /** Stores the cloud shelf revision and the local change flag. */
    public void updateShelfName(String revision, String changeFlag) {
        // A null revision is stored as "0".
        new ShelfRevisionPreference(context).saveRevision(revision == null ? "0" : revision, changeFlag);
    }

    /**
     * Shelf sync inquiry result: "0" when the cloud holds no shelf, "3" when the cloud revision
     * differs from the local one or the local shelf has unsent changes, else "1".
     */
    public String getSyncStatusCode(String localRevision, String changeFlag, String cloudRevision) throws DatabaseException {
        // Local "5", flag "0", cloud "5" gives "1". Cloud "6", or flag "1", gives "3". A null
        // local revision with any cloud value gives "3".
        if (cloudRevision == null) {
            return "0";
        }
        if (!cloudRevision.equals(localRevision) || !"0".equals(changeFlag)) {
            return "3";
        }
        return "1";
    }

    /** Volumes bought again lose their keep flag; volumes still in the keep shelf keep it. */
    public void clearKeepFlagsExceptCurrent() throws DatabaseException {
        // A keep flag stays only while a relation to the keep shelf exists. With no keep shelf the
        // id is -1, and every keep flag is cleared.
        getDatabase().execSQL("UPDATE book_title_volume SET keep_flg = 0 WHERE keep_flg = 1 AND NOT EXISTS ("
                + "SELECT 1 FROM book_shelf_relation r WHERE r.title_id = book_title_volume.title_id "
                + "AND r.vol_no = book_title_volume.vol_no AND r.shelf_id = ?)", new Object[]{keepShelfId()});
    }

    /** A volume on a user shelf is removed from the default shelf. */
    public void removeRelationOverlaps() throws DatabaseException {
        int def = getDefaultShelfId();
        // A default-shelf row is removed when the same volume is also on any other normal shelf.
        getDatabase().execSQL("DELETE FROM book_shelf_relation WHERE shelf_id = ? AND EXISTS (SELECT 1 FROM book_shelf_relation o "
                + "JOIN book_shelf s ON s.shelf_id = o.shelf_id WHERE o.title_id = book_shelf_relation.title_id "
                + "AND o.vol_no = book_shelf_relation.vol_no AND o.shelf_id <> ? AND s.shelf_attribute = ?)",
                new Object[]{def, def, String.valueOf(ATTR_NORMAL)});
    }

    /** Every purchased volume is on some normal shelf, and group orders follow disp_order. */
    public void rebuildGroupOrder() {
        try {
            SQLiteDatabase db = getDatabase();
            int def = getDefaultShelfId();
            // Bought volumes with no normal relation are added to the default shelf, with
            // list_order 0 and their disp_order as group order.
            db.execSQL("INSERT OR IGNORE INTO book_shelf_relation (shelf_id, title_id, vol_no, list_order, list_group_order) "
                    + "SELECT ?, v.title_id, v.vol_no, 0, v.disp_order FROM book_title_volume v WHERE v.purchase_date IS NOT NULL "
                    + "AND NOT EXISTS (SELECT 1 FROM book_shelf_relation r JOIN book_shelf s ON s.shelf_id = r.shelf_id "
                    + "WHERE r.title_id = v.title_id AND r.vol_no = v.vol_no AND s.shelf_attribute = ?)",
                    new Object[]{def, String.valueOf(ATTR_NORMAL)});
            // Every relation whose volume row exists takes that volume's disp_order. Relations to
            // unbought volumes keep their value because of the EXISTS test.
            db.execSQL("UPDATE book_shelf_relation SET list_group_order = (SELECT v.disp_order FROM book_title_volume v "
                    + "WHERE v.title_id = book_shelf_relation.title_id AND v.vol_no = book_shelf_relation.vol_no) "
                    + "WHERE EXISTS (SELECT 1 FROM book_title_volume v WHERE v.title_id = book_shelf_relation.title_id "
                    + "AND v.vol_no = book_shelf_relation.vol_no)");
        } catch (RuntimeException e) {
            // Errors are logged and not thrown.
            LogUtil2.logException(e);
        }
    }

    /** Promotion samples whose promotion has closed leave the sample shelf. */
    public void cleanPromotionSamples() {
        try {
            // Dates are compared as text, which works for the fixed-width format of now(). A NULL
            // close date is never removed.
            getDatabase().execSQL("DELETE FROM book_shelf_relation WHERE shelf_id = ? AND EXISTS (SELECT 1 FROM book_title_volume v "
                    + "WHERE v.title_id = book_shelf_relation.title_id AND v.vol_no = book_shelf_relation.vol_no "
                    + "AND v.promotion_close_date IS NOT NULL AND v.promotion_close_date < ?)", new Object[]{getSampleShelfId(), now()});
        } catch (RuntimeException e) {
            LogUtil2.logException(e);
        }
    }

    // ------------------------------------------------------------------ rebuild

    public void backupTables() throws DatabaseException {
        // Each call replaces the backups. CREATE TABLE AS copies columns and rows but not keys or
        // constraints.
        SQLiteDatabase db = getDatabase();
        db.execSQL("DROP TABLE IF EXISTS book_shelf_relation_backup");
        db.execSQL("CREATE TABLE book_shelf_relation_backup AS SELECT * FROM book_shelf_relation");
        db.execSQL("DROP TABLE IF EXISTS book_title_volume_backup");
        db.execSQL("CREATE TABLE book_title_volume_backup AS SELECT * FROM book_title_volume");
    }

    /** Empties the history tables so that the next sync fetches the whole history again. */
    public void migrateTitleVolume() throws DatabaseException {
        // Not wrapped in a transaction. Shelves, bookmarks and the not-purchased rows stay.
        SQLiteDatabase db = getDatabase();
        db.delete(T_RELATION, null, null);
        db.delete(T_VOLUME, null, null);
        new HistoryPreference(context).resetAcquisitionDate();
    }

    /** Download state of the backed-up volumes goes back onto the refetched rows. */
    public void runMigration() throws DatabaseException {
        // Without a backup table there is nothing to restore, and nothing changes.
        if (!backupExists("book_title_volume_backup")) {
            return;
        }
        // Four download columns are copied from the matching backup row. The WHERE EXISTS keeps
        // rows without a backup untouched; the subqueries alone would set them to NULL.
        getDatabase().execSQL("UPDATE book_title_volume SET "
                + "download_status = (SELECT b.download_status FROM book_title_volume_backup b WHERE b.title_id = book_title_volume.title_id AND b.vol_no = book_title_volume.vol_no), "
                + "downloaded_size = (SELECT b.downloaded_size FROM book_title_volume_backup b WHERE b.title_id = book_title_volume.title_id AND b.vol_no = book_title_volume.vol_no), "
                + "save_location_path = (SELECT b.save_location_path FROM book_title_volume_backup b WHERE b.title_id = book_title_volume.title_id AND b.vol_no = book_title_volume.vol_no), "
                + "viewer_flg = (SELECT b.viewer_flg FROM book_title_volume_backup b WHERE b.title_id = book_title_volume.title_id AND b.vol_no = book_title_volume.vol_no) "
                + "WHERE EXISTS (SELECT 1 FROM book_title_volume_backup b WHERE b.title_id = book_title_volume.title_id AND b.vol_no = book_title_volume.vol_no)");
    }

    /** User shelf relations from the backup come back, then the backups are dropped. */
    public void restoreFromBackup() throws DatabaseException {
        SQLiteDatabase db = getDatabase();
        if (backupExists("book_shelf_relation_backup")) {
            // Relations come back only for volumes present now, and IGNORE keeps relations the
            // sync already added. SELECT * relies on the backup having the same column order,
            // since it was copied from this table.
            db.execSQL("INSERT OR IGNORE INTO book_shelf_relation SELECT * FROM book_shelf_relation_backup b WHERE EXISTS ("
                    + "SELECT 1 FROM book_title_volume v WHERE v.title_id = b.title_id AND v.vol_no = b.vol_no)");
        }
        // The backups are dropped whether or not they existed.
        db.execSQL("DROP TABLE IF EXISTS book_shelf_relation_backup");
        db.execSQL("DROP TABLE IF EXISTS book_title_volume_backup");
    }

    public void compactDatabase() throws DatabaseException {
        try {
            // SQLite cannot VACUUM inside an open transaction, so this fails if one is open on
            // this database.
            getDatabase().execSQL("VACUUM");
        } catch (RuntimeException e) {
            throw new DatabaseException(e);
        }
    }

    private boolean backupExists(String table) {
        // sqlite_master lists the schema, so a count above 0 means the table exists.
        return queryInt("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", args(table), 0) > 0;
    }

    // ------------------------------------------------------------------ cloud records

    /**
     * "auto_bookmark_52_007_9_2024..." → {"52", "007"}: the keys pad the volume to three digits,
     * as the book's vol_no reads, under which the viewer looks its bookmarks up (BookmarkStore).
     */
    private static String[] keyVolume(String key) {
        // "markermemo_52_007" gives parts 1 and 2. The auto and manual bookmark keys have one more
        // prefix word, so they use parts 2 and 3. A key with too few parts throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = key.split("_");
        int start = key.startsWith("markermemo_") ? 1 : 2;
        return new String[]{parts[start], parts[start + 1]};
    }

    /**
     * Column order matters: rows reads values by position, and insertRows pairs each value with
     * the column at the same index.
     */
    private static final String[] SHELF_COLUMNS = {"shelf_id", "shelf_name", "shelf_attribute", "shelf_icon", "default_flg",
            "sort", "sort_mode", "user_list_order", "has_lock"};
    private static final String[] RELATION_COLUMNS = {"shelf_id", "title_id", "vol_no", "list_order", "list_group_order"};
    /**
     * loadRecords and saveSyncData reorder reading rows using these indexes: offset 0, percentage
     * 1, nowpage 2, maxpage 3, flow_id 4, flowIndex 5.
     */
    private static final String[] READING_COLUMNS = {"offset", "percentage", "nowpage", "maxpage", "flow_id", "flowIndex"};
    private static final String[] BOOKMARK_COLUMNS = {"contents_id", "bookmark_name", "ratio", "offset", "page_no", "text_head",
            "lastupdate", "flow_id", "flowIndex"};
    private static final String[] MARKER_COLUMNS = {"marker_string", "marker_memo", "marker_startoffset", "marker_endoffset",
            "update_date", "marker_pos", "marker_flowid", "marker_index", "marker_type"};

    private ArrayList<String[]> rows(String table, String[] columns, String where, String[] whereArgs) {
        ArrayList<String[]> list = new ArrayList<>();
        // A NULL value becomes an empty string, so rows never holds null.
        try (Cursor c = getDatabase().query(table, columns, where, whereArgs, null, null, null)) {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = c.isNull(i) ? "" : c.getString(i);
                }
                list.add(row);
            }
        }
        return list;
    }

    /**
     * Each value is paired with the column at its index, and the extra columns, such as title,
     * volume and revision, are added to every row. REPLACE overwrites any conflicting row.
     */
    private static void insertRows(SQLiteDatabase db, String table, String[] columns, ArrayList rows, String[] extraColumns,
            Object[] extraValues) {
        if (rows == null) {
            return;
        }
        for (Object o : rows) {
            String[] row = (String[]) o;
            ContentValues values = new ContentValues();
            // A row shorter than the column list leaves the remaining columns out.
            for (int i = 0; i < columns.length && i < row.length; i++) {
                values.put(columns[i], row[i]);
            }
            for (int i = 0; i < extraColumns.length; i++) {
                // Extra values are stored as their String.valueOf text.
                values.put(extraColumns[i], String.valueOf(extraValues[i]));
            }
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Fills {@code model} with the local data stored under a cloud key: the shelves
     * ({@code "shelf"}), the auto bookmark (reading position), the manual bookmarks or the
     * marker memos of one volume. The current revision goes into the model's revision.
     */
    public void loadRecords(String key, ShelfCollection model, DownloadRecord reading) {
        if ("shelf".equals(key)) {
            // The shelf key takes three table snapshots; item order, settings and options are sent
            // as empty lists.
            model.setLabels(rows(T_SHELF, SHELF_COLUMNS, null, null));
            model.setItems(rows(T_RELATION, RELATION_COLUMNS, null, null));
            // Only kept volumes, each with its keep date.
            model.setDateEntries(rows(T_VOLUME, new String[]{"title_id", "vol_no", "keep_date"}, "keep_flg = 1", null));
            model.setItemOrder(new ArrayList<String[]>());
            model.setSettings(new ArrayList<String[]>());
            model.setOptions(new ArrayList<String[]>());
            model.setRevNo(new ShelfRevisionPreference(context).getRevisions()[0]);
            return;
        }
        String[] tv = keyVolume(key);
        if (key.startsWith("auto_bookmark_")) {
            // One row {title, volume, nowpage, maxpage, percentage, offset, flow_id, flowIndex},
            // as StoreService reads the series list back: the reading position being sent, else
            // the stored one.
            ArrayList<String[]> rows = new ArrayList<>();
            if (reading != null) {
                rows.add(new String[]{tv[0], tv[1], String.valueOf(reading.getVolume()), String.valueOf(reading.getSortOrder()),
                        String.valueOf(reading.getPageCount()), String.valueOf(reading.getFileSize()),
                        String.valueOf(reading.getAddedAt()), String.valueOf(reading.getModifiedAt())});
            } else {
                for (String[] r : rows("reading_book", READING_COLUMNS,
                        "title_id = ? AND CAST(vol_id AS INTEGER) = CAST(? AS INTEGER)", args(tv[0], tv[1]))) {
                    // Rebuilds the row layout from READING_COLUMNS positions: nowpage, maxpage,
                    // percentage, offset, flow_id, flowIndex.
                    rows.add(new String[]{tv[0], tv[1], r[2], r[3], r[1], r[0], r[4], r[5]});
                }
            }
            model.setDateEntries(rows);
            // The revision is the higher of the reading_book and bookmarks revisions, 0 when there
            // is neither.
            model.setRevNo(String.valueOf(getBookmarkRevision(tv[0], tv[1])[0]));
        } else if (key.startsWith("manual_bookmark_")) {
            model.setItems(rows("bookmarks", BOOKMARK_COLUMNS,
                    "title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER)", args(tv[0], tv[1])));
            model.setRevNo(String.valueOf(getBookmarkRevision(tv[0], tv[1])[0]));
        } else if (key.startsWith("markermemo_")) {
            model.setItems(rows("book_marker", MARKER_COLUMNS,
                    "title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER) AND delete_reserved = 0", args(tv[0], tv[1])));
            model.setRevNo(String.valueOf(getMarkerRevisions(tv[0], tv[1])[0]));
        }
    }

    /** Replaces the local data stored under a cloud key with the cloud's. */
    public void saveSyncData(String key, ShelfCollection model) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            if ("shelf".equals(key)) {
                // An empty or null label list keeps the local shelves. A null item list keeps the
                // relations, but an empty one deletes them all.
                if (model.getLabels() != null && !model.getLabels().isEmpty()) {
                    db.delete(T_SHELF, null, null);
                    insertRows(db, T_SHELF, SHELF_COLUMNS, model.getLabels(), new String[0], new Object[0]);
                }
                if (model.getItems() != null) {
                    db.delete(T_RELATION, null, null);
                    insertRows(db, T_RELATION, RELATION_COLUMNS, model.getItems(), new String[0], new Object[0]);
                }
                if (model.getDateEntries() != null) {
                    for (Object o : model.getDateEntries()) {
                        String[] row = (String[]) o;
                        ContentValues values = new ContentValues();
                        values.put("keep_flg", 1);
                        values.put("keep_date", row[2]);
                        // Keep flags are only set here; flags already stored on other volumes are
                        // not cleared.
                        db.update(T_VOLUME, values, "title_id = ? AND vol_no = ?", args(row[0], row[1]));
                    }
                }
            } else {
                String[] tv = keyVolume(key);
                // A missing revision is stored as "0".
                String rev = model.getRevNo() == null ? "0" : model.getRevNo();
                if (key.startsWith("auto_bookmark_")) {
                    // A null or empty list keeps the stored reading position.
                    if (model.getDateEntries() != null && !model.getDateEntries().isEmpty()) {
                        db.delete("reading_book", "title_id = ? AND CAST(vol_id AS INTEGER) = CAST(? AS INTEGER)", args(tv[0], tv[1]));
                        ArrayList<String[]> rows = new ArrayList<>();
                        for (Object o : model.getDateEntries()) {
                            String[] e = (String[]) o;
                            if (e.length >= 8) {
                                // {title, volume, nowpage, maxpage, percentage, offset, flow_id, flowIndex}
                                rows.add(new String[]{e[5], e[4], e[2], e[3], e[6], e[7]});
                            }
                        }
                        // Title and volume come from the key. change_flg "0" marks the rows as
                        // already in sync.
                        insertRows(db, "reading_book", READING_COLUMNS, rows,
                                new String[]{"title_id", "vol_id", "revision", "change_flg"}, new Object[]{tv[0], tv[1], rev, "0"});
                    }
                } else if (key.startsWith("manual_bookmark_")) {
                    // The old bookmarks are deleted even when the item list is null, and
                    // insertRows then adds nothing.
                    db.delete("bookmarks", "title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER)", args(tv[0], tv[1]));
                    insertRows(db, "bookmarks", BOOKMARK_COLUMNS, model.getItems(),
                            new String[]{"title_id", "vol_no", "revision", "change_flg"}, new Object[]{tv[0], tv[1], rev, "0"});
                } else if (key.startsWith("markermemo_")) {
                    db.delete("book_marker", "title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER)", args(tv[0], tv[1]));
                    insertRows(db, "book_marker", MARKER_COLUMNS, model.getItems(),
                            new String[]{"title_id", "vol_no", "marker_revision", "marker_update_flg"}, new Object[]{tv[0], tv[1], rev, "0"});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** {revision, 1 when the bookmarks of the volume have unsent changes else 0}. */
    public int[] getBookmarkRevision(String titleId, String volNo) {
        // The highest revision across both tables, 0 when there is none.
        int rev = Math.max(
                queryInt("SELECT MAX(revision) FROM reading_book WHERE title_id = ? AND CAST(vol_id AS INTEGER) = CAST(? AS INTEGER)",
                        args(titleId, volNo), 0),
                queryInt("SELECT MAX(revision) FROM bookmarks WHERE title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER)",
                        args(titleId, volNo), 0));
        // The count of changed rows across both tables; any one of them gives a flag of 1.
        int changed = queryInt("SELECT COUNT(*) FROM reading_book WHERE title_id = ? AND CAST(vol_id AS INTEGER) = CAST(? AS INTEGER) "
                + "AND change_flg = '1'", args(titleId, volNo), 0)
                + queryInt("SELECT COUNT(*) FROM bookmarks WHERE title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER) "
                + "AND change_flg = '1'", args(titleId, volNo), 0);
        return new int[]{rev, changed > 0 ? 1 : 0};
    }

    public void updateBookmarkRevision(String key, String revision, String changeFlag) throws DatabaseException {
        String[] tv = keyVolume(key);
        ContentValues values = new ContentValues();
        values.put("revision", revision);
        values.put("change_flg", changeFlag);
        // Only auto_bookmark keys use reading_book; every other key updates bookmarks.
        String table = key.startsWith("auto_bookmark_") ? "reading_book" : "bookmarks";
        String volColumn = key.startsWith("auto_bookmark_") ? "vol_id" : "vol_no";
        // The column name is one of two fixed values, so concatenating it adds no outside text.
        getDatabase().update(table, values, "title_id = ? AND CAST(" + volColumn + " AS INTEGER) = CAST(? AS INTEGER)", args(tv[0], tv[1]));
    }

    /** {marker revision, 1 when the markers of the volume have unsent changes else 0}. */
    public int[] getMarkerRevisions(String titleId, String volNo) {
        int rev = queryInt("SELECT MAX(marker_revision) FROM book_marker WHERE title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER)",
                args(titleId, volNo), 0);
        // A marker reserved for deletion counts as an unsent change.
        int changed = queryInt("SELECT COUNT(*) FROM book_marker WHERE title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER) "
                + "AND (marker_update_flg = '1' OR delete_reserved = 1)", args(titleId, volNo), 0);
        return new int[]{rev, changed > 0 ? 1 : 0};
    }

    /** After an upload: deleted markers go, the rest take the new revision and flag. */
    public void updateMarker(String key, String revision, String changeFlag) throws DatabaseException {
        String[] tv = keyVolume(key);
        SQLiteDatabase db = getDatabase();
        // Deleted markers are removed first, so the update touches only the ones that remain.
        db.delete("book_marker", "title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER) AND delete_reserved = 1", args(tv[0], tv[1]));
        ContentValues values = new ContentValues();
        values.put("marker_revision", revision);
        values.put("marker_update_flg", changeFlag);
        db.update("book_marker", values, "title_id = ? AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER)", args(tv[0], tv[1]));
    }

    // ------------------------------------------------------------------ shelf screens

    /** Number of downloaded volumes. */
    public int countDownloading() throws DatabaseException {
        return queryInt("SELECT COUNT(*) FROM book_title_volume WHERE download_status = ?",
                args(String.valueOf(DownloadStatus.STATUS_DOWNLOAD_COMPLETE)), 0);
    }

    /** A shelf with its books in shelf order, or null when there is no such shelf. */
    public Shelf getBookAt(int shelfId) throws DatabaseException {
        if (getShelf(shelfId) == null) {
            return null;
        }
        // Sub items come from the shelf query with shelf order and flag 1, which sorts by
        // list_order descending. The books below are sorted by list_order ascending.
        Shelf shelf = queryShelfBooks(shelfId, SortOrder.ORDER_BY_SHELF, 1);
        // the home's recommend section reads the shelf's books: bought ones and those named by book_title_not_purchase
        shelf.setBooks(queryEntries("SELECT r.title_id AS title_id, r.vol_no AS vol_no, "
                + "COALESCE(v.contents_id, n.contents_id) AS contents_id, COALESCE(v.title_name, n.title_vol_name) AS title_name, "
                + "COALESCE(v.title_vol_name, n.title_vol_name) AS title_vol_name, COALESCE(v.author_name, n.author_name) AS author_name, "
                + "COALESCE(v.image_url, n.image_url) AS image_url, v.download_status AS download_status, "
                + "v.save_location_path AS save_location_path FROM book_shelf_relation r "
                + "LEFT JOIN book_title_volume v ON v.title_id = r.title_id AND v.vol_no = r.vol_no "
                + "LEFT JOIN book_title_not_purchase n ON n.title_id = r.title_id AND n.vol_no = r.vol_no "
                + "WHERE r.shelf_id = ? AND COALESCE(v.title_id, n.title_id) IS NOT NULL ORDER BY r.list_order", args(shelfId)));
        return shelf;
    }

    /** The free-reading books shown in one home section. */
    public Shelf getFreeReadingShelf(int section) throws DatabaseException {
        Shelf shelf = new Shelf();
        shelf.setShelfType(Shelf.ShelfType.SHELF_TYPE_FREEREADING);
        // The section number is bound as text and compared with home_id. Books follow list_order,
        // which is the input order from insertVolumeRelations.
        shelf.setBooks(queryEntries("SELECT f.title_id AS title_id, f.vol_no AS vol_no, "
                + FREE_READING_VOLUMES + "WHERE f.home_id = ? ORDER BY f.list_order", args(section)));
        return shelf;
    }

    /** The home's unpurchased sequels: a row (the last bought volume) a title whose next volumes have arrived. */
    public ArrayList getRecentlyOpenedTitles() throws DatabaseException {
        // The other columns come from each title's MAX(disp_order) row. Newest last_dt_open comes
        // first, and at most 20 rows are returned.
        return queryEntries("SELECT *, MAX(disp_order) FROM book_title_volume WHERE sequel_arrival = 1 "
                + "GROUP BY title_id ORDER BY last_dt_open DESC LIMIT 20", null);
    }

    /** Volumes of a title (a group), by volume order; sortOrder 1 gives the last volume first. */
    public List getGroupTitleInfos(String titleId, boolean downloadedOnly, int sortOrder, int limit) throws DatabaseException {
        // sortOrder 1 gives descending disp_order, and any other value ascending. The limit is
        // bound as a query argument.
        return queryEntries("SELECT * FROM book_title_volume WHERE title_id = ?"
                + (downloadedOnly ? " AND download_status = 'STATUS_DOWNLOAD_COMPLETE'" : "")
                + " ORDER BY disp_order " + (sortOrder == 1 ? "DESC" : "ASC") + " LIMIT ?", args(titleId, limit));
    }

    /** A title whose volumes are all gone leaves the shelves and the unbought list. */
    public void removeTitle(String titleId) throws DatabaseException {
        SQLiteDatabase db = getDatabase();
        // Only relations whose volume row no longer exists are removed.
        db.delete(T_RELATION, "title_id = ? AND NOT EXISTS (SELECT 1 FROM book_title_volume v "
                + "WHERE v.title_id = book_shelf_relation.title_id AND v.vol_no = book_shelf_relation.vol_no)", args(titleId));
        // Every not-purchased row of the title is removed.
        db.delete(T_NOT_PURCHASE, "title_id = ?", args(titleId));
    }

    /** A free-reading book removed from the history leaves book_free_reading. */
    public void updateFreeReadingState(String contentsId, LinkedHashMap contents) throws DatabaseException {
        // A free-reading row goes when a volume with that title and vol no has the id as its main
        // or sample contents id.
        getDatabase().execSQL("DELETE FROM book_free_reading WHERE EXISTS (SELECT 1 FROM book_title_volume v "
                + "WHERE v.title_id = book_free_reading.title_id AND v.vol_no = book_free_reading.vol_no "
                + "AND (v.contents_id = ? OR v.sample_contents_id = ?))", new Object[]{contentsId, contentsId});
    }

    /**
     * The volumes of one group (title), for the search and downloaded-books group lists: order
     * type 2 sorts them by file size, any other by volume order; sortOrder 1 is descending.
     */
    public ArrayList searchGroupBooks(String titleId, boolean downloadedOnly, int sortOrder, int orderType) throws DatabaseException {
        // sortOrder 1 gives descending and any other value ascending. orderType 2 sorts by file
        // size cast to an integer.
        String dir = (sortOrder == 1) ? " DESC" : " ASC";
        return queryEntries("SELECT * FROM book_title_volume v WHERE v.title_id = ?"
                + (downloadedOnly ? " AND v.download_status = 'STATUS_DOWNLOAD_COMPLETE'" : "")
                + " ORDER BY " + (orderType == 2 ? "CAST(v.file_size AS INTEGER)" : "v.disp_order") + dir, args(titleId));
    }
}
