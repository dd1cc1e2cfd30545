package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.DownloadEntry;
import app.model.Shelf;
import app.shelf.DownloadManager;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** The collection shelf: download all after the free-space check, open a series or a book, select all, read state, delete (into the keep box), restore, move. */
public class CollectionShelfTest extends ShelfJobTestBase {

    @Test
    public void collectionShelf() throws Exception {
        // the boot's shelf registry (its shelves) for this test's database: CommonEnvironment makes it once a JVM
        ShelfInfo.initialize(app);
        Shelf favourites = new Shelf();
        favourites.setTitle("Favourites");
        int favouritesId = dao.insertShelf(favourites);
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.shelf_pager)).getCurrentItem());
        DefaultShelfFragment shelf = (DefaultShelfFragment) activity.getShelfFragment(2);
        GridView grid = shelf.getView().findViewById(R.id.shelf_grid);
        // the two volumes of C1001 show as one row, which opens the series
        assertEquals(2, ((ThumbnailAdapter) grid.getAdapter()).getBookCount());
        int series = "C1001001".equals(((app.model.BookEntry) shelf.shelfBooks.get(0)).getTitleKey()) ? 0 : 1;
        grid.performItemClick(grid.getChildAt(series), series, 0);
        assertTrue(activity.getCurrentShelfFragment() instanceof ShelfListFragment);
        activity.handleBack();
        idle();

        // download all: the size confirmation, the low-space confirmation, then the queue
        selectMenuItem(R.id.bsmenu_download_all_confirm);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // the low-space confirmation's OK queues the books: seen at once (they may all be down by the next idle)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertTrue(DownloadManager.getInstance().containsExcluded(shelf.currentShelf));
        awaitDownloaded("C1001001", "C1001002", "C1002001");
        for (int i = 0; i < 50 && DownloadManager.getInstance().isWaiting(); i++) {
            Thread.sleep(100);
            idle();
        }
        // the shelf's download-all has ended: it may be asked again
        assertFalse(DownloadManager.getInstance().containsExcluded(shelf.currentShelf));
        assertFalse(DownloadManager.getInstance().isWaiting());
        // a downloaded book opens: its file is found and the viewer's worker starts
        grid.performItemClick(grid.getChildAt(1 - series), 1 - series, 0);
        assertNotNull(activity.getReaderContents());

        // edit mode (single volumes): select all, mark read, delete, move
        selectMenuItem(R.id.bsmenu_edit_mode);
        assertTrue(shelf.isEditMode());
        shelf.onItemSelected(10);
        assertEquals(3, shelf.selectedContents.size());
        shelf.onItemSelected(23);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // delete (the selected one) takes its downloaded file off the device and the book off the shelf, into the keep box
        shelf.removeSelected("C1001001");
        shelf.removeSelected("C1001002");
        shelf.onItemSelected(8);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DownloadEntry.DownloadStatus.STATUS_NORMAL, dao.getTitleVolume("C1002001").getDownloadState());
        assertEquals(DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE, dao.getTitleVolume("C1001001").getDownloadState());
        assertFalse(shelf.isEditMode());
        int keepId = ShelfInfo.getInstance().getKeepShelfId();
        assertEquals(1, dao.countShelfItems(keepId));
        assertEquals(2, dao.countShelfItems(dao.getDefaultShelfId()));

        // restore contents: the book in the keep box goes back to the collection shelf; the empty
        // keep box says so and returns to the collection
        activity.showEditMenu();
        idle();
        ShelfContentsFragment contents = (ShelfContentsFragment) activity.getCurrentShelfFragment();
        android.widget.ListView list = activity.findViewById(R.id.content_list);
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() < 1); i++) {
            Thread.sleep(100);
            idle();
        }
        contents.onItemSelected(10);
        contents.onItemSelected(7);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 50 && !(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(0, dao.countShelfItems(keepId));
        assertEquals(3, dao.countShelfItems(dao.getDefaultShelfId()));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(shelf, activity.getCurrentShelfFragment());

        // move them to the user's shelf
        selectMenuItem(R.id.bsmenu_edit_mode);
        shelf.onItemSelected(10);
        shelf.onItemSelected(7);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, dao.countShelfItems(favouritesId));
    }

    /**
     * The view mode item switches the collection to its list, whose rows show the
     * titles (a series its name); a touched row acts on its own book: the series opens its page, a
     * single volume downloads.
     */
    @Test
    public void aTouchedListRowOpensItsSeriesOrBook() throws Exception {
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        DefaultShelfFragment shelf = (DefaultShelfFragment) activity.getShelfFragment(2);
        selectMenuItem(R.id.bsmenu_view_mode);
        android.widget.ListView list = (android.widget.ListView) shelf.getPullListView().getRefreshableView();
        ShelfTestStart.tap(ShelfTestStart.row(list, "Harbor Lights"));
        assertTrue(activity.getCurrentShelfFragment() instanceof ShelfListFragment2);
        activity.handleBack();
        idle();
        ShelfTestStart.tap(ShelfTestStart.row(list, "Paper Birds 1"));
        awaitDownloaded("C1002001");
    }
}
