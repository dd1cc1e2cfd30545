package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.DownloadEntry;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** A book deleted from the shelf goes to the keep box; tapped there and restored, it is back on its shelf. */
public class KeepBoxRestoreTest extends ShelfJobTestBase {

    @Test
    public void aKeptBookIsSelectedByATapAndRestored() throws Exception {
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        DefaultShelfFragment shelf = (DefaultShelfFragment) activity.getShelfFragment(2);
        int keepId = ShelfInfo.getInstance().getKeepShelfId();

        // delete (8) the selected books: they leave the shelf for the keep box
        selectMenuItem(R.id.bsmenu_edit_mode);
        shelf.addSelected("C1002001");
        shelf.addSelected("C1001001");
        selectMenuItem(R.id.option_display);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(dao.findShelfItem(dao.getDefaultShelfId(), "1002"));
        assertEquals(2, dao.countShelfItems(keepId));

        // the bar's button opens the keep box, which lists them; Restore (7) waits for a selection
        activity.findViewById(R.id.menubar_button24).performClick();
        idle();
        final ListView list = ((ShelfContentsFragment) activity.getCurrentShelfFragment()).getView().findViewById(R.id.content_list);
        ShelfTestStart.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        java.util.TreeSet<String> rows = new java.util.TreeSet<>();
        for (int i = 0; i < 2; i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + " / "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.detail)).getText());
        }
        assertEquals("[Harbor Lights 1 / Aki Mori, Paper Birds 1 / Ren Kato]", rows.toString());
        DownloadEntry book = (DownloadEntry) list.getAdapter().getItem(0);
        View row = list.getChildAt(0);
        assertFalse(optionsMenuItem(R.id.option_sort).isEnabled());

        // a tap on the row selects it
        long t = SystemClock.uptimeMillis();
        int y = row.getTop() + row.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.mycheckbox)).isChecked());

        // Restore, confirmed: the book is back on its shelf, the other one stays in the keep box
        selectMenuItem(R.id.option_sort);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.await(() -> dao.countShelfItems(keepId) == 1);
        assertEquals(2, dao.countShelfItems(dao.getDefaultShelfId()));
        assertEquals(book.getLocation(), dao.findShelfItem(dao.getDefaultShelfId(), book.getLocation()).getLocation());
        assertEquals(book.getLocation().equals("1001") ? "1002" : "1001",
                ((DownloadEntry) dao.loadBookList(keepId, BookShelfDao.SortOrder.ORDER_BY_SHELF, 0).get(0)).getLocation());
    }

    /**
     * Edit mode lists the collection's books; rows touched are ticked, one is deleted
     * into the keep box, one moved to a user shelf, the first restored; each page shows its books
     * as they now are.
     */
    @Test
    public void rowsTouchedInEditModeAreDeletedMovedAndRestored() throws Exception {
        // the boot's shelf registry (its shelves) for this test's database: CommonEnvironment makes it once a JVM
        ShelfInfo.initialize(app);
        app.model.Shelf reading = new app.model.Shelf();
        reading.setTitle("Reading Now");
        int readingId = dao.insertShelf(reading);
        recordLogin();
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        DefaultShelfFragment shelf = (DefaultShelfFragment) activity.getShelfFragment(2);
        DefaultShelfFragment readingPage = (DefaultShelfFragment) activity.getShelfFragment(3);
        ListView list = (ListView) shelf.getPullListView().getRefreshableView();

        selectMenuItem(R.id.bsmenu_edit_mode);
        ShelfTestStart.tap(ShelfTestStart.row(list, "Paper Birds 1"));
        assertEquals("[C1002001]", shelf.selectedContents.toString());
        selectMenuItem(R.id.option_display);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        selectMenuItem(R.id.bsmenu_edit_mode);
        ShelfTestStart.tap(ShelfTestStart.row(list, "Harbor Lights 2"));
        selectMenuItem(R.id.option_sort);
        ListView shelves = ShadowAlertDialog.getLatestAlertDialog().getListView();
        ShelfTestStart.tap(ShelfTestStart.row(shelves, "Reading Now"));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[C1001002]", keys(readingPage));
        assertEquals("[C1001001]", keys(shelf));

        // the keep box: its one book ticked and restored; the empty box returns to the collection
        View keepBox = activity.findViewById(R.id.menubar_button24);
        ShelfTestStart.tap(keepBox);
        final ListView kept = ((ShelfContentsFragment) activity.getCurrentShelfFragment()).getView().findViewById(R.id.content_list);
        ShelfTestStart.await(() -> kept.getAdapter() != null && kept.getAdapter().getCount() == 1);
        ShelfTestStart.tap(kept.getChildAt(0));
        selectMenuItem(R.id.option_sort);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.await(() -> dao.countShelfItems(ShelfInfo.getInstance().getKeepShelfId()) == 0
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(shelf, activity.getCurrentShelfFragment());
        assertEquals("[C1001001, C1002001]", keys(shelf));
        assertEquals(1, dao.countShelfItems(readingId));
    }

    /** The books a page lists, by their contents ids. */
    private static String keys(AbstractShelfFragment page) {
        java.util.TreeSet<String> keys = new java.util.TreeSet<>();
        for (Object book : page.shelfBooks) {
            keys.add(((app.model.BookEntry) book).getTitleKey());
        }
        return keys.toString();
    }

    /** The item of the options menu that the activity shows. */
    private MenuItem optionsMenuItem(int id) {
        activity.invalidateOptionsMenu();
        idle();
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }
}
