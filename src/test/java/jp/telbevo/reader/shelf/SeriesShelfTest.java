package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import org.junit.Test;

import app.preference.ShelfDetailPreference;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** The series shelf: list and grid in the series order, a store page, remove an expired volume, download all. */
public class SeriesShelfTest extends ShelfJobTestBase {

    @Test
    public void seriesShelf() throws Exception {
        android.content.ContentValues expired = new android.content.ContentValues();
        expired.put("read_expiration", "2020-01-01 00:00:00");
        dao.getDatabase().update("book_title_volume", expired, "contents_id = ?", new String[]{"C1001002"});
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        DefaultShelfFragment collection = (DefaultShelfFragment) activity.getShelfFragment(2);
        // the list, newest volume first as the settings ask
        ShelfDetailPreference.getInstance().setSortOrder(activity, ShelfDetailPreference.SortOrder.DESCENDING);
        collection.onItemSelected(16);
        activity.showSeriesShelf(2, "1001");
        idle();
        ShelfListFragment2 list = (ShelfListFragment2) activity.getCurrentShelfFragment();
        assertEquals("C1001002", ((ShelfBookItem) list.displayItems.get(0)).getTitle());
        assertEquals("C1001001", ((ShelfBookItem) list.displayItems.get(1)).getTitle());
        activity.handleBack();
        idle();

        // the grid, in volume order
        ShelfDetailPreference.getInstance().setSortOrder(activity, ShelfDetailPreference.SortOrder.ASCENDING);
        collection.onItemSelected(16);
        activity.showSeriesShelf(2, "1001");
        idle();
        ShelfListFragment series = (ShelfListFragment) activity.getCurrentShelfFragment();
        GridView grid = series.getView().findViewById(R.id.grid_shelf);
        assertEquals("C1001001", ((ShelfBookItem) series.displayItems.get(0)).getTitle());
        assertEquals("C1001002", ((ShelfBookItem) series.displayItems.get(1)).getTitle());

        // an expired volume is offered for removal
        Thread.sleep(1100);
        grid.getChildAt(1).performClick();
        idle();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, dao.getTitleVolume("C1001002"));

        // download all
        selectMenuItem(R.id.series_menu_download_all);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        awaitDownloaded("C1001001");
    }

    /** A bought volume not on the device is downloaded by a tap, not sold again. */
    @Test
    public void aBoughtVolumeNotDownloadedIsDownloadedByATap() throws Exception {
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        activity.showSeriesShelf(2, "1001");
        idle();
        ShelfListFragment series = (ShelfListFragment) activity.getCurrentShelfFragment();
        GridView grid = series.getView().findViewById(R.id.grid_shelf);
        assertEquals("C1001001", ((ShelfBookItem) series.displayItems.get(0)).getTitle());
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the pages the start opened
        }
        grid.getChildAt(0).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(store == null || !jp.telbevo.reader.store.WebPageViewActivity.class.getName().equals(store.getComponent().getClassName()));
        awaitDownloaded("C1001001");
    }

    /** The series page, opened by a touch on its row, is left by a touch on its back button. */
    @Test
    public void theSeriesBackButtonReturns() throws Exception {
        openSeriesByItsCover();
        ShelfListFragment page = (ShelfListFragment) activity.getCurrentShelfFragment();
        ShelfTestStart.tap(page.getView().findViewById(R.id.btn_back));
        assertTrue(!activity.isShelfOpen());
    }

    /** A series whose new-arrival mark is cleared, opened by a touch on its cover, shows its volumes; a touched one downloads. */
    @Test
    public void aSeriesWithANewArrivalShowsItsVolumes() throws Exception {
        android.content.ContentValues mark = new android.content.ContentValues();
        mark.put("sequel_arrival", 1);
        dao.getDatabase().update("book_title_volume", mark, "title_id = ?", new String[]{"1001"});
        java.util.List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler given = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            openSeriesByItsCover();
            GridView cells = activity.getCurrentShelfFragment().getView().findViewById(R.id.grid_shelf);
            // the series' load from the store runs 300 ms after the screen opens, on its own thread
            for (int i = 0; i < 20; i++) {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(100);
            }
            assertEquals("[]", thrown.toString());
            assertTrue(cells.getChildCount() >= 2 && cells.getChildAt(1).isShown());
            // a touched volume downloads
            ShelfTestStart.tap(cells.getChildAt(0));
            awaitDownloaded("C1001001");
            assertEquals("[]", thrown.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(given);
        }
    }

    /** The shelf opened on its collection page, the series 1001's cover touched. */
    private void openSeriesByItsCover() throws Exception {
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        DefaultShelfFragment collection = (DefaultShelfFragment) activity.getShelfFragment(2);
        GridView grid = collection.getView().findViewById(R.id.shelf_grid);
        int series = "C1001001".equals(((app.model.BookEntry) collection.shelfBooks.get(0)).getTitleKey()) ? 0 : 1;
        // a while after the shelf shows (the grid takes no second touch within a second)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        ShelfTestStart.tap(grid.getChildAt(series));
    }
}
