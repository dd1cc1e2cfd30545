package jp.telbevo.reader.control.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Shelf;
import app.shelf.BookShelfDao;
import app.shelf.DomainListManager;

/** The database is created, upgraded from an old version, and served by the one DAO. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private Application app;
    /**
     * The database file name from the bundle. The upgrade test uses it with getDatabasePath so
     * that the old file it builds sits where the helper will look for it.
     */
    private String name;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // trim keeps surrounding whitespace in the bundle value out of the file name.
        name = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("databaseName").trim();
        DomainListManager.getInstance().connect(app);
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(c.getColumnIndex("name")))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void newDatabaseHasEveryTableAndTheDefaultDomains() {
        // Getting a writable database makes the helper create its schema when no file exists yet.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        for (String table : new String[]{"book_shelf", "book_title_volume", "book_shelf_relation", "bookmarks",
                "domain_list", "reading_book", "book_title_not_purchase", "book_marker", "book_free_reading"}) {
            // A count of exactly 1 from sqlite_master means the table exists once. The table name
            // is the assertion message, so a failure names the missing table.
            try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{table})) {
                c.moveToFirst();
                assertEquals(table, 1, c.getInt(0));
            }
        }
        // The new database must already hold the default domain row for shop.example, with
        // request_header set to 1.
        try (Cursor c = db.rawQuery("SELECT request_header FROM domain_list WHERE domain = ?", new String[]{"shop.example"})) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void upgradeFromVersion65AddsColumnsAndRetiresDotbookBooks() {
        File file = app.getDatabasePath(name);
        // The databases directory may not exist yet in a fresh test environment, and
        // openOrCreateDatabase needs its parent directory.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // book_title_volume as version 65 had it: without the download start and last-volume columns
        old.execSQL("create table book_title_volume (title_id text not null, vol_no text not null, disp_order integer default 0, "
                + "contents_id text, title_name text, title_kana text, author_name text, author_name_kana text, "
                + "title_vol_name text not null, vol_name text, publisher_name text, image_url text, purchase_date text, "
                + "download_status text default 'STATUS_NORMAL', file_size text default '-1', contents_length integer, "
                + "downloaded_size integer default -1, lastdownload_date text, etag text, log_sequence text, "
                + "viewer_flg integer default 0, text_to_speech_flg text default 'false', category_id integer default -1, "
                + "dt_open text, keep_flg integer default 0, keep_date text, restrict_num integer default -1, "
                + "min_vol_no integer default 1, max_vol_no integer default 1, has_series integer default 0, publish_type text, "
                + "order_by_genre text, read_expiration text, supported text, page_num integer, user_subscription integer, "
                + "subscription_rest_count integer, subscription_updatable integer, report_param text, dt_close text, "
                + "last_modified text, file_format_cd text, order_group text, promotion_id text, promotion_name text, "
                + "promotion_close_date text, promotion_next_present text, promotion_last_update text, promotion_sample text, "
                + "sample_contents_id text, sample_file_size text default '-1', sample_contents_length integer, "
                + "sample_downloaded_size integer default -1, sample_download_status text default 'STATUS_NORMAL', "
                + "sample_etag text, sample_log_sequence text, sample_viewer_flg integer default 0, "
                + "two_days_read_expiration text, two_days_last_accessed text, two_days_checksum text, "
                + "need_sell_license integer default 0, related_pay_title_id integer, related_pay_max_vol_no text, "
                + "current_file_format_type integer, current_file_last_modified integer default 19700101000000, "
                + "download_file_format_type integer, download_file_last_modified integer, "
                + "file_redownload_alert_status integer default 0, current_sample_file_format_type integer, "
                + "current_sample_file_last_modified integer default 19700101000000, "
                + "sample_file_redownload_alert_status integer default 0, sample_download_file_format_type integer, "
                + "sample_download_file_last_modified integer, sequel_arrival integer default 0, last_vol_no integer default 0, "
                + "save_location_path text, sample_save_location_path text, drm_type text, sample_drm_type text, "
                + "primary key(title_id, vol_no))");
        // This row has current_file_format_type 1, a complete download, a save path and supported
        // "1". After the upgrade the test expects supported "0", download_status "STATUS_NORMAL"
        // and a null save path.
        ContentValues dotbook = new ContentValues();
        dotbook.put("title_id", "7");
        dotbook.put("vol_no", "001");
        dotbook.put("contents_id", "DOT0001");
        dotbook.put("title_vol_name", "Old dotbook");
        dotbook.put("download_status", "STATUS_DOWNLOAD_COMPLETE");
        dotbook.put("current_file_format_type", 1);
        dotbook.put("save_location_path", "/data/old/DOT0001");
        dotbook.put("supported", "1");
        old.insert("book_title_volume", null, dotbook);
        // This row has format type 9 and is still downloading. It should keep supported "1" and
        // gain a download_start_date, which separates the two upgrade paths.
        ContentValues epub = new ContentValues();
        epub.put("title_id", "8");
        epub.put("vol_no", "001");
        epub.put("contents_id", "EPB0001");
        epub.put("title_vol_name", "Epub");
        epub.put("download_status", "STATUS_DOWNLOADING");
        epub.put("current_file_format_type", 9);
        epub.put("supported", "1");
        old.insert("book_title_volume", null, epub);
        // setVersion writes SQLite's user_version, so the helper sees 65 and runs its upgrade from
        // there. The file is closed so the helper opens it fresh.
        old.setVersion(65);
        old.close();

        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Checking for a version above 71 proves the upgrade ran past 71 without fixing the
        // current version number.
        assertTrue(db.getVersion() > 71);
        assertTrue(hasColumn(db, "book_title_volume", "download_start_date"));
        assertTrue(hasColumn(db, "book_title_volume", "last_image_url"));
        try (Cursor c = db.rawQuery("SELECT supported, download_status, save_location_path FROM book_title_volume WHERE contents_id = ?",
                new String[]{"DOT0001"})) {
            assertTrue(c.moveToFirst());
            assertEquals("0", c.getString(0));
            assertEquals("STATUS_NORMAL", c.getString(1));
            assertNull(c.getString(2));
        }
        try (Cursor c = db.rawQuery("SELECT supported, download_start_date FROM book_title_volume WHERE contents_id = ?",
                new String[]{"EPB0001"})) {
            assertTrue(c.moveToFirst());
            assertEquals("1", c.getString(0));
            // The upgrade filled a start date for the row that was downloading. Only non-null is
            // checked, not the value.
            assertTrue(c.getString(1) != null);
        }
        db.close();
    }

    @Test
    public void theDaoKeepsShelvesAndMovesBooksOfADeletedShelf() throws Exception {
        // The DAO is a singleton, so init binds it to this test's application before any call.
        BookShelfDao dao = BookShelfDao.getInstance();
        dao.init(app);
        Shelf normal = new Shelf();
        normal.setTitle("Books");
        normal.setShelfName("default");
        normal.setCount(1);
        // Saved with 1, this shelf is the one getDefaultShelfId reports as 1 below.
        dao.saveShelf(normal, 1);
        Shelf mine = new Shelf();
        mine.setTitle("Favourites");
        // insertShelf returns the new shelf's id, which the order and delete calls below rely on.
        int id = dao.insertShelf(mine);
        assertEquals(1, dao.getDefaultShelfId());
        ArrayList<String[]> volumes = new ArrayList<>();
        volumes.add(new String[]{"1001", "001"});
        // Puts the one volume, title 1001 vol 001, on the new shelf, so countShelfTitles(id) is 1.
        dao.saveShelfOrder(volumes, 1, id);
        assertEquals(1, dao.countShelfTitles(id));
        // Deleting the shelf moves its book to shelf 1, whose count becomes 1, and leaves a single
        // shelf in getAllShelves.
        dao.deleteShelf(id);
        assertEquals(1, dao.countShelfTitles(1));
        assertEquals(1, dao.getAllShelves().size());
    }
}
