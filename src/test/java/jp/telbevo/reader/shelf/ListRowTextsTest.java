/*
 * Marks every volume downloaded and gives one a reading limit, then opens the downloaded list and
 * the search screen and compares the texts their rows show. The activity starts only after the
 * database updates, so both pages load the changed rows. For each list the test waits until the
 * adapter holds the expected count, then runs the main looper briefly so the rows are laid out
 * before getChildAt reads them.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.TreeSet;

import org.junit.Test;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * The downloaded list and the search results show the books' titles, volume
 * titles, authors, volume numbers and reading limits, from the store's catalogue as synced.
 */
public class ListRowTextsTest extends ShelfJobTestBase {

    @Test
    public void rowsShowTitlesAuthorsVolumesAndDates() throws Exception {
        // With a null where clause the update below changes every row of book_title_volume, so
        // every seeded volume counts as fully downloaded and appears in the downloaded list.
        ContentValues downloaded = new ContentValues();
        downloaded.put("download_status", "STATUS_DOWNLOAD_COMPLETE");
        downloaded.put("downloaded_size", 100);
        dao.getDatabase().update("book_title_volume", downloaded, null, null);
        // Only C1002001 gets a reading limit, so only the Paper Birds row shows a date; the Harbor
        // Lights row's date text is empty.
        ContentValues limited = new ContentValues();
        limited.put("read_expiration", "2099-03-31 00:00:00");
        dao.getDatabase().update("book_title_volume", limited, "contents_id = ?", new String[]{"C1002001"});
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);

        // the downloaded list: a row a title; a title of two volumes shows its name, one of a
        // single volume its volume's title
        activity.showDownloadList();
        final ListView downloads = activity.getCurrentShelfFragment().getView().findViewById(R.id.listview_download_shelf);
        ShelfTestStart.await(() -> downloads.getAdapter() != null && downloads.getAdapter().getCount() == 2);
        // The adapter can report its count before the ListView has made its child rows; letting
        // the looper run first keeps getChildAt from returning null.
        layout();
        // The TreeSet sorts the row texts, so the check does not depend on the order the adapter
        // lists the titles in.
        TreeSet<String> rows = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            rows.add(text(downloads.getChildAt(i), R.id.listTextTitle) + " / " + text(downloads.getChildAt(i), R.id.listTextAuthor)
                    + " / " + text(downloads.getChildAt(i), R.id.listtextdate));
        }
        assertEquals("[Harbor Lights / Aki Mori / , Paper Birds 1 / Ren Kato / 2099-03-31 00:00:00]", rows.toString());
        // Back leaves the downloaded list before the search shelf is pushed.
        activity.handleBack();
        idle();

        // the search results: title, authors, volume number, reading limit
        activity.pushSearchShelf();
        idle();
        SearchFragment search = (SearchFragment) activity.getCurrentShelfFragment();
        final ListView results = search.getView().findViewById(R.id.result_list);
        ((EditText) search.getView().findViewById(R.id.search_bar_edit)).setText("Ren");
        // "Ren" matches only the author Ren Kato, so exactly one result row is awaited.
        ShelfTestStart.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        layout();
        View row = results.getChildAt(0);
        assertEquals("Paper Birds", text(row, R.id.search_item_title));
        assertEquals("Ren Kato", text(row, R.id.search_item_authors));
        assertEquals("Vol. 001", text(row, R.id.search_item_info));
        assertEquals("2099-03-31 00:00:00", text(row, R.id.search_item_date));
    }

    /**
     * Runs the main looper for 100 ms of Robolectric time, so queued layout and posted tasks
     * finish.
     */
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Reads the text of the TextView with the given id inside one row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
