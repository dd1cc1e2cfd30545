/*
 * Builds its own database through ShelfTestStart.database, seeds volumes with
 * ShelfTestStart.volume, then starts the activity with no shelf page and reaches the search
 * fragment either directly or from the home's menu. Each step types into the search bar, waits
 * until the result list's adapter holds the expected count, and then checks the fragment's books,
 * its selection or the database against the DAO. The two series tests set order_group directly in
 * book_title_volume before the search is opened, and share searchAnneFromTheHome for typing the
 * keyword.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.BookEntry;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** The shelf's search screen: keywords against title and author, sort, select, move; the store tab's web search. */
@RunWith(RobolectricTestRunner.class)
public class SearchShelfTest {

    @Test
    public void keywordsFindBooksByTitleOrAuthor() throws Exception {
        // A normal shelf named Comics is inserted before the activity starts, so it is among the
        // shelves offered when books are moved; its id is kept for reading its books back.
        BookShelfDao dao = ShelfTestStart.database();
        app.model.Shelf comics = new app.model.Shelf();
        comics.setShelfType(app.model.Shelf.ShelfType.SHELF_TYPE_NORMAL);
        comics.setTitle("Comics");
        comics.setOffset(1);
        int comicsId = dao.insertShelf(comics);
        // Two of the three volumes have the author Anne, so the keyword Anne yields two results;
        // only the third title contains a percent sign.
        ShelfTestStart.volume("T1", "1", "Alpha", "Anne", 300);
        ShelfTestStart.volume("T2", "1", "Beta", "Bob", -1);
        ShelfTestStart.volume("T3", "1", "Gamma 100%", "Anne", -1);
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);

        activity.pushSearchShelf();
        final SearchFragment search = (SearchFragment) activity.getCurrentShelfFragment();
        ShelfTestStart.idle();
        EditText box = search.getView().findViewById(R.id.search_bar_edit);
        final ListView results = search.getView().findViewById(R.id.result_list);

        box.setText("Anne");
        ShelfTestStart.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        // by title (the sort bar's direction for titles)
        search.getView().findViewById(R.id.sortbar_title).performClick();
        // The sort runs in the background; the assertions wait until the helper reports it is no
        // longer busy.
        ShelfTestStart.await(() -> !search.getViewModeHelper().isSortingBusy());
        assertEquals(BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA,
                search.getViewModeHelper().orderForButtonId(search.getViewModeHelper().getSelectedButtonId()));
        // The fragment's books must come in the same order as the DAO's own search with the same
        // sort order and the single keyword Anne.
        assertEquals(titles(BookShelfDao.getInstance().querySearchBooks(BookShelfDao.SortOrder.ORDER_BY_TITLE_KANA, 0,
                new java.util.ArrayList<>(java.util.Arrays.asList("Anne")))), titles(search.shelfBooks));
        // a wildcard character is searched as itself
        box.setText("0%");
        // "0%" occurs only in the title "Gamma 100%", so the single row awaited is T3.
        ShelfTestStart.await(() -> results.getAdapter().getCount() == 1);
        assertEquals("T3", ((BookEntry) results.getAdapter().getItem(0)).getLocation());

        // select (11) and select all (10)
        search.onItemSelected(11);
        search.onItemSelected(10);
        // With one result listed, select all ticks exactly one book.
        assertEquals(1, search.selectedContents.size());
        // move (7) to the shelf picked
        search.onItemSelected(7);
        // Finds the index of Comics among the displayed shelves, the index then used as the row of
        // the shelf dialog; if no shelf is named Comics, target stays -1.
        int target = -1;
        for (int i = 0; i < ShelfInfo.getInstance().getDisplayShelves().size(); i++) {
            if ("Comics".equals(((app.model.Shelf) ShelfInfo.getInstance().getDisplayShelves().get(i)).getTitle())) {
                target = i;
            }
        }
        // Clicking with a null view picks the row at target in the latest dialog's list; the
        // positive button then confirms the move.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, target, target);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestStart.idle();
        // titles puts a space after each id, so one moved book reads "T3 ".
        assertEquals("T3 ", titles(dao.loadBookList(comicsId, BookShelfDao.SortOrder.ORDER_BY_SHELF, 0)));

        // the store tab's web search page
        WebView web = search.getView().findViewById(R.id.webview);
        // The failure message is the loaded URL itself, so a failing check shows which page the
        // web view opened.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains(
                java.util.ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("searchStoreURL").trim()));
    }

    /** Reached from the home's menu, a touched result row of a series opens its volumes. */
    @Test
    public void aTouchedResultRowOpensItsSeries() throws Exception {
        // Two volumes share title T1; setting order_group to T1 on every row groups them into one
        // series.
        ShelfTestStart.database();
        ShelfTestStart.volume("T1", "1", "Alpha", "Anne", -1);
        ShelfTestStart.volume("T1", "2", "Alpha", "Anne", -1);
        android.content.ContentValues series = new android.content.ContentValues();
        series.put("order_group", "T1");
        BookShelfDao.getInstance().getDatabase().update("book_title_volume", series, null, null);
        SearchFragment search = searchAnneFromTheHome();
        final ListView results = search.getView().findViewById(R.id.result_list);
        // Tapping the Alpha row opens the group list, which must then list both volumes.
        ShelfTestStart.tap(ShelfTestStart.row(results, "Alpha"));
        final ListView group = search.getView().findViewById(R.id.search_group_list);
        ShelfTestStart.await(() -> group.getAdapter() != null && group.getAdapter().getCount() == 2);
    }

    /** A touched result row of a series whose group has no volumes: the search results stay. */
    @Test
    public void aTouchedSeriesWithAnEmptyGroupKeepsTheResults() throws Exception {
        ShelfTestStart.database();
        ShelfTestStart.volume("T1", "1", "Alpha", "Anne", -1);
        ShelfTestStart.volume("T2", "1", "Beta", "Anne", -1);
        android.content.ContentValues series = new android.content.ContentValues();
        // Only T1's rows get the group T9, which is the title_id of no seeded volume, so the
        // series' group is empty.
        series.put("order_group", "T9");
        BookShelfDao.getInstance().getDatabase().update("book_title_volume", series, "title_id = ?", new String[]{"T1"});
        SearchFragment search = searchAnneFromTheHome();
        final ListView results = search.getView().findViewById(R.id.result_list);
        ShelfTestStart.tap(ShelfTestStart.row(results, "Alpha"));
        // Twenty rounds of a 50 ms sleep and a looper idle give background work started by the tap
        // time to finish before the results are checked again.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShelfTestStart.idle();
        }
        ShelfTestStart.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
    }

    /** The search opened from the home's menu, "Anne" typed; returns once both volumes are listed. */
    private static SearchFragment searchAnneFromTheHome() throws Exception {
        // Opens search from the home's menu and types Anne; both seeded volumes have that author,
        // so it returns once two rows are listed.
        SearchFragment search = HomeSectionsTest.openSearch(ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null));
        final ListView results = search.getView().findViewById(R.id.result_list);
        ((EditText) search.getView().findViewById(R.id.search_bar_edit)).setText("Anne");
        ShelfTestStart.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        return search;
    }

    /**
     * Joins each entry's location with a trailing space; an empty list gives an empty string.
     */
    private static String titles(java.util.List books) {
        StringBuilder sb = new StringBuilder();
        for (Object o : books) {
            sb.append(((BookEntry) o).getLocation()).append(' ');
        }
        return sb.toString();
    }
}
