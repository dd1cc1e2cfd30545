/*
 * Checks the search-group query of the book DAO against a database seeded with four volumes of one
 * title and one volume of another. Each result list is reduced to its volume numbers joined into
 * one string, so a single assertEquals checks both which rows came back and their order.
 */
package jp.telbevo.reader.shelf;

import app.shelf.DomainListManager;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.DownloadEntry;
import app.shelf.BookShelfDao;

/** The group lists of search and downloaded books: every volume of the title, in the asked order. */
@RunWith(RobolectricTestRunner.class)
public class ShelfGroupListQueryTest {

    private BookShelfDao dao;

    /**
     * The domain list is initialized before the DAO is, and each test starts from the rows
     * inserted below.
     */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        dao = BookShelfDao.getInstance();
        DomainListManager.getInstance().init(app);
        dao.init(app);
        SQLiteDatabase db = dao.getDatabase();
        // four volumes, more than any fixed limit of three; sizes run against the volume order
        for (int i = 1; i <= 4; i++) {
            ContentValues v = new ContentValues();
            v.put("title_id", "T1");
            v.put("vol_no", String.valueOf(i));
            v.put("title_vol_name", "Vol " + i);
            v.put("disp_order", i);
            // File sizes are 900, 800, 700 and 600 for volumes 1 to 4, so sorting by size
            // ascending gives the reverse of volume order.
            v.put("file_size", String.valueOf(1000 - i * 100));
            db.insert("book_title_volume", null, v);
        }
        // A row of another title, which must never show up in the lists for T1.
        ContentValues other = new ContentValues();
        other.put("title_id", "T2");
        other.put("vol_no", "1");
        other.put("title_vol_name", "Other");
        db.insert("book_title_volume", null, other);
    }

    /**
     * Joins the volume numbers in list order; the four volumes in volume order give "1234".
     */
    private static String volumes(ArrayList list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list) {
            sb.append(((DownloadEntry) o).getVolNo());
        }
        return sb.toString();
    }

    @Test
    public void groupHoldsAllVolumesInVolumeOrderOrReversed() throws Exception {
        assertEquals("1234", volumes(dao.searchGroupBooks("T1", false, 0, 0)));
        // Per these assertions, the arguments 1 and 3 give descending volume order, where 0 and 0
        // give ascending.
        assertEquals("4321", volumes(dao.searchGroupBooks("T1", false, 1, 3)));
    }

    @Test
    public void sizeOrderSortsByFileSize() throws Exception {
        // Sizes 600, 700, 800, 900 belong to volumes 4, 3, 2, 1, so an ascending size order yields
        // "4321".
        assertEquals("4321", volumes(dao.searchGroupBooks("T1", false, 0, 2)));
    }
}
