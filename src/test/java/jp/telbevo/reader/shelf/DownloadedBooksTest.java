/*
 * Tests the downloaded-books list opened from the shelf activity. ShelfTestStart builds a database
 * of volumes and starts BSFragmentActivity with no initial page, and showDownloadList puts a
 * DownloadedBooksFragment on screen. The first test sorts by title, opens a title's group, deletes
 * its volumes and reads the database back. The second calls the adapter's updateProgress directly
 * with a downloading and a paused entry and checks the bar. Each wait goes through
 * ShelfTestStart.await, because loading and sorting finish after the calls that start them.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** The downloaded list from the shelf's start: only downloaded books, a row a title, sorted, a title's group opened, selected, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedBooksTest {

    @Test
    public void downloadedListSortsSelectsAndDeletes() throws Exception {
        final BookShelfDao dao = ShelfTestStart.database();
        // Four volumes across three titles, yet the list is expected to show two rows: T1's two
        // volumes share one row, and T2, given -1 as its last argument, is left out.
        ShelfTestStart.volume("T3", "1", "Gamma", "Gil", 200);
        ShelfTestStart.volume("T1", "1", "Alpha", "Anne", 300);
        ShelfTestStart.volume("T1", "2", "Alpha", "Anne", 100);
        ShelfTestStart.volume("T2", "1", "Beta", "Bob", -1);
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);

        activity.showDownloadList();
        final DownloadedBooksFragment list = (DownloadedBooksFragment) activity.getCurrentShelfFragment();
        final ListView view = list.getView().findViewById(R.id.listview_download_shelf);
        ShelfTestStart.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);

        // by title, A to Z: one row a title, counting its volumes
        list.getView().findViewById(R.id.sortbar_title).performClick();
        // Sorting completes asynchronously, so the wait needs both T1 on top and the helper no
        // longer busy before the row is read.
        ShelfTestStart.await(() -> "T1".equals(first(view).getLocation()) && !list.getViewModeHelper().isSortingBusy());
        // For T1 the row's priority is expected to be 2, one for each of its volumes.
        assertEquals(2, first(view).getPriority());

        // the title's row opens its group list; select all (10), delete (8) and confirm
        list.onItemClick(view, null, 0, 0);
        // The group list sits in the same fragment view and must show T1's two volumes before
        // anything is selected.
        final ListView group = list.getView().findViewById(R.id.group_listview_download_shelf);
        ShelfTestStart.await(() -> group.getAdapter() != null && group.getAdapter().getCount() == 2);
        list.onItemSelected(10);
        assertEquals(2, list.selectedContents.size());
        list.onItemSelected(8);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the confirm click lets the posted deletion finish before the database is
        // queried.
        ShelfTestStart.idle();
        // Ordered by download size, only T3 is expected to remain: both T1 volumes were deleted,
        // and T2 was never listed as downloaded.
        assertEquals("T3", ((BookEntry) dao.queryBooks(BookShelfDao.SortOrder.ORDER_BY_DL_SIZE, 0, null).get(0)).getLocation());
        assertEquals(1, dao.queryBooks(BookShelfDao.SortOrder.ORDER_BY_DL_SIZE, 0, null).size());
    }

    @Test
    public void recycledBarShowsTheNextBooksDownloadState() throws Exception {
        final BookShelfDao dao = ShelfTestStart.database();
        ShelfTestStart.volume("T1", "1", "Alpha", "Anne", 300);
        ShelfTestStart.volume("T2", "1", "Beta", "Bob", 200);
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        activity.showDownloadList();
        final DownloadedBooksFragment list = (DownloadedBooksFragment) activity.getCurrentShelfFragment();
        final ListView view = list.getView().findViewById(R.id.listview_download_shelf);
        ShelfTestStart.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);
        ShelfItemAdapter adapter = list.getCurrentAdapter();
        // showProgress is switched on directly instead of through a running download.
        adapter.showProgress = true;

        // both books at 40 percent: the first downloading, the second paused and not queued
        BookEntry downloading = new BookEntry(dao.getTitleVolume("CT11"));
        downloading.setDownloadState(DownloadEntry.DownloadStatus.STATUS_DOWNLOADING);
        BookEntry paused = new BookEntry(dao.getTitleVolume("CT21"));
        paused.setDownloadState(DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME);
        // One ShelfItem per contents id, each at 40 percent, is added to the activity's
        // downloadInfos, from which updateProgress is expected to take the bar's value.
        for (String id : new String[]{"CT11", "CT21"}) {
            ShelfItem info = new ShelfItem();
            info.setTitle(id);
            info.setProgressRate(40);
            activity.downloadInfos.add(info);
        }
        // A horizontal-style bar so that it has a progress drawable for updateProgress to
        // recolour.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);

        // The same bar is reused for both books, as a recycled row would be; the two expected ARGB
        // values differ, so a colour left over from the first call fails the second check.
        adapter.updateProgress(bar, downloading);
        assertEquals(0xFF1E88E5, ((GradientDrawable) bar.getProgressDrawable()).getColor().getDefaultColor());
        adapter.updateProgress(bar, paused);
        assertEquals(0xFF43A047, ((GradientDrawable) bar.getProgressDrawable()).getColor().getDefaultColor());
        assertEquals(40, bar.getProgress());
    }

    /**
     * Reads the first item of the main list in its current order.
     */
    private static BookEntry first(ListView view) {
        ListAdapter adapter = view.getAdapter();
        return (BookEntry) adapter.getItem(0);
    }
}
