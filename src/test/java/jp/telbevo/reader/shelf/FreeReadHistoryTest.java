package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.BookEntry;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.store.WebPageViewActivity;

/** The free-read history lists the free-reading books read (book_free_reading), last read first; the recommended list its shelf. */
@RunWith(RobolectricTestRunner.class)
public class FreeReadHistoryTest {

    @Test
    public void historyListsTheFreeReadingBooksRead() throws Exception {
        BookShelfDao dao = ShelfTestStart.storeSynced();
        read(dao, "F1", "1", "2026-03-01 10:00:00");
        read(dao, "F2", "1", "2026-03-02 10:00:00");
        read(dao, "F3", "1", null);
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);

        FreeReadBookHistoryFragment history = openHistory(activity);
        ListView list = (ListView) history.getPullListView().getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, history.shelfBooks.size());
        assertEquals("F2", ((BookEntry) history.shelfBooks.get(0)).getLocation());
        assertEquals("Free F1", ((app.model.DownloadEntry) history.shelfBooks.get(1)).getTitleName());
        assertEquals(2, adapter.getCount() - ((android.widget.HeaderViewListAdapter) adapter).getHeadersCount()
                - ((android.widget.HeaderViewListAdapter) adapter).getFootersCount());

        // remove one from the history (8, confirmed)
        history.setEditMode(true);
        history.addSelected("CF21");
        history.onItemSelected(8);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestStart.await(() -> dao.loadFreeReadingList().size() == 2);
        java.util.TreeSet<String> left = new java.util.TreeSet<>();
        for (Object row : dao.loadFreeReadingList()) {
            left.add(((String[]) row)[0]);
        }
        assertEquals("[F1, F3]", left.toString());
        // a free-reading book read but not downloaded (no volume row) opens
        dao.getDatabase().execSQL("DELETE FROM book_title_volume WHERE title_id = 'F1'");
        history.setEditMode(false);
        history.onItemClick(null, new android.widget.FrameLayout(activity), history.shelfBooks.size() - 1, 0);
        ShelfTestStart.idle();
        assertEquals("F1", ((app.model.DownloadEntry) activity.getDownloadingModel()).getLocation());
        activity.onBackPressed();

        // the recommended list: the books of the recommend shelf (the store's recommendations for the member)
        ShelfTestStart.await(() -> dao.countShelfItems(ShelfInfo.getInstance().getRecommendShelfId()) > 0);
        activity.showRecommendList();
        ShelfTestStart.idle();
        RecommendedBookListFragment recommend = (RecommendedBookListFragment) activity.getCurrentShelfFragment();
        assertEquals("1001", ((BookEntry) recommend.shelfBooks.get(0)).getLocation());
        // a tap takes the book to the shelf's opening
        recommend.onItemClick(null, new android.widget.FrameLayout(activity), 0, 0);
        assertEquals("1001", ((app.model.DownloadEntry) activity.getDownloadingModel()).getLocation());
    }

    /** The reading history shows its rows; one touched in edit mode is ticked and removed. */
    @Test
    public void aHistoryRowTouchedInEditModeIsRemoved() throws Exception {
        BookShelfDao dao = ShelfTestStart.storeSynced();
        ShelfTestStart.volume("T1", "1", "Bought", "Anne", 300);
        read(dao, "F1", "1", "2026-03-01 10:00:00");
        read(dao, "F2", "2", "2026-03-02 10:00:00");
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        FreeReadBookHistoryFragment history = openHistory(activity);
        ListView list = (ListView) history.getPullListView().getRefreshableView();

        select(activity, R.id.menu_remove_item);
        // a row shows its volume's title
        ShelfTestStart.tap(ShelfTestStart.row(list, "2"));
        select(activity, R.id.option_display);
        ShelfTestStart.click(android.content.DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.await(() -> dao.loadFreeReadingList().size() == 1);
        ShelfTestStart.row(list, "1");
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    /** A free read taken from a store page shows its volume's title and author in the reading history. */
    @Test
    public void aFreeReadFromTheStorePageShowsItsTitleAndAuthor() throws Exception {
        ShelfTestStart.storeSynced();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        // the page's link to a free read of Paper Birds 1
        followFreeReadLink(activity, "1002", "001");
        // it downloads (the shelf's downloader, as the page's progress dialog asks)
        ShelfTestStart.awaitDownloaded("C1002001");

        ListView list = (ListView) openHistory(activity).getPullListView().getRefreshableView();
        assertSame(ShelfTestStart.row(list, "Paper Birds 1"), ShelfTestStart.row(list, "Ren Kato"));
    }

    /** A free read of a volume not bought, which the store marks free, downloads and shows in the reading history. */
    @Test
    public void aFreeReadOfAVolumeNotBoughtDownloads() throws Exception {
        BookShelfDao dao = ShelfTestStart.storeSynced();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        followFreeReadLink(activity, "1001", "003");
        ShelfTestStart.awaitDownloaded("C1001003");
        assertFalse(dao.isVolumePurchased("1001", "003"));

        ListView list = (ListView) openHistory(activity).getPullListView().getRefreshableView();
        assertSame(ShelfTestStart.row(list, "Harbor Lights 3"), ShelfTestStart.row(list, "Aki Mori"));
    }

    /** The shelf's store item opens the store page, whose link to a free read of the volume is followed. */
    private static void followFreeReadLink(BSFragmentActivity activity, String titleId, String volNo) {
        select(activity, R.id.option_store);
        Intent open = shadowOf(activity).getNextStartedActivity();
        while (!WebPageViewActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(activity).getNextStartedActivity();
        }
        WebView page = Robolectric.buildActivity(WebPageViewActivity.class, open).setup().get().findViewById(2131296281);
        String link = "telbevo://open?" + Uri.encode("api/primaryFreeReading") + "=1&" + Uri.encode("api/primaryQuery2")
                + "=" + titleId + "&" + Uri.encode("api/primaryQuery3") + "=" + volNo;
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
    }

    /** The home's "more" under its recent books, touched: the reading history. */
    private static FreeReadBookHistoryFragment openHistory(BSFragmentActivity activity) throws Exception {
        // the first open's sync ends before the user taps
        ShelfTestStart.await(() -> !activity.isSyncRequested());
        ShelfTestStart.await(() -> { // the home as shown now (a sync's or a download's end may rebuild it, even under a touch)
            View more = null;
            RecyclerView home = ((BookshelfFragment) activity.getShelfFragment(1)).getView().findViewById(R.id.shelf_list2);
            for (int position = 0; more == null && home.getAdapter() != null && position < home.getAdapter().getItemCount(); position++) {
                home.scrollToPosition(position);
                ShelfTestStart.idle();
                RecyclerView.ViewHolder holder = home.findViewHolderForAdapterPosition(position);
                more = holder == null ? null : holder.itemView.findViewById(R.id.recentMoreButton);
            }
            if (more != null && more.isShown()) {
                ShelfTestStart.tap(more);
            }
            return activity.getCurrentShelfFragment() instanceof FreeReadBookHistoryFragment;
        });
        return (FreeReadBookHistoryFragment) activity.getCurrentShelfFragment();
    }

    /** Taps an item of the options menu that the activity shows. */
    private static void select(BSFragmentActivity activity, int id) {
        activity.invalidateOptionsMenu();
        ShelfTestStart.idle();
        android.view.MenuItem item = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu().findItem(id);
        org.junit.Assert.assertTrue(item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
        ShelfTestStart.idle();
    }

    /** A free-reading volume of the store's free list; a reading date marks it read (and downloaded). */
    private static void read(BookShelfDao dao, String titleId, String volNo, String date) {
        if (date != null) {
            ShelfTestStart.volume(titleId, volNo, "Free " + titleId, "Anne", 10);
        }
        ContentValues free = new ContentValues();
        free.put("title_id", titleId);
        free.put("vol_no", volNo);
        free.put("home_id", 1);
        free.put("reading_date", date);
        dao.getDatabase().insert("book_free_reading", null, free);
        ContentValues name = new ContentValues();
        name.put("title_id", titleId);
        name.put("vol_no", volNo);
        name.put("contents_id", "C" + titleId);
        name.put("title_vol_name", "Free " + titleId);
        dao.getDatabase().insert("book_title_not_purchase", null, name);
    }
}
