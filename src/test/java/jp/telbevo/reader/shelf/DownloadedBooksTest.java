package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.BookEntry;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** Job 5: the downloaded list from the shelf's start: only downloaded books, sorted, selected, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedBooksTest {

    @Test
    public void downloadedListSortsSelectsAndDeletes() throws Exception {
        final BookShelfDao dao = ShelfTestStart.database();
        ShelfTestStart.volume("T1", "1", "Alpha", "Anne", 300);
        ShelfTestStart.volume("T1", "2", "Alpha", "Anne", 100);
        ShelfTestStart.volume("T2", "1", "Beta", "Bob", -1);
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);

        activity.showDownloadList();
        final DownloadedBooksFragment list = (DownloadedBooksFragment) activity.getCurrentShelfFragment();
        final ListView view = list.getView().findViewById(R.id.listview_download_shelf);
        ShelfTestStart.await(() -> view.getAdapter() != null && view.getAdapter().getCount() == 2);

        // by size, largest first; then by download date, latest first
        list.getView().findViewById(R.id.sortbar_dlsize).performClick();
        ShelfTestStart.await(() -> "1".equals(first(view).getPublisher()) && !list.getViewModeHelper().isSortingBusy());
        list.getView().findViewById(R.id.sortbar_dl_start_date).performClick();
        ShelfTestStart.await(() -> "2".equals(first(view).getPublisher()) && !list.getViewModeHelper().isSortingBusy());

        // select (11), select all (10), delete (8) and confirm
        list.onItemSelected(11);
        list.onItemSelected(10);
        assertEquals(2, list.selectedContents.size());
        list.onItemSelected(8);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestStart.idle();
        assertEquals(0, dao.queryBooks(BookShelfDao.SortOrder.ORDER_BY_DL_SIZE, 0, null).size());
    }

    private static BookEntry first(ListView view) {
        ListAdapter adapter = view.getAdapter();
        return (BookEntry) adapter.getItem(0);
    }
}
