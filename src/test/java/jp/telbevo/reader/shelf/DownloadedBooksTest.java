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

/** The downloaded list from the shelf's start: only downloaded books, a row a title, sorted, a title's group opened, selected, deleted. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedBooksTest {

    @Test
    public void downloadedListSortsSelectsAndDeletes() throws Exception {
        final BookShelfDao dao = ShelfTestStart.database();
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
        ShelfTestStart.await(() -> "T1".equals(first(view).getLocation()) && !list.getViewModeHelper().isSortingBusy());
        assertEquals(2, first(view).getPriority());

        // the title's row opens its group list; select all (10), delete (8) and confirm
        list.onItemClick(view, null, 0, 0);
        final ListView group = list.getView().findViewById(R.id.group_listview_download_shelf);
        ShelfTestStart.await(() -> group.getAdapter() != null && group.getAdapter().getCount() == 2);
        list.onItemSelected(10);
        assertEquals(2, list.selectedContents.size());
        list.onItemSelected(8);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestStart.idle();
        assertEquals("T3", ((BookEntry) dao.queryBooks(BookShelfDao.SortOrder.ORDER_BY_DL_SIZE, 0, null).get(0)).getLocation());
        assertEquals(1, dao.queryBooks(BookShelfDao.SortOrder.ORDER_BY_DL_SIZE, 0, null).size());
    }

    private static BookEntry first(ListView view) {
        ListAdapter adapter = view.getAdapter();
        return (BookEntry) adapter.getItem(0);
    }
}
