/*
 * Starts the activity on a fresh database, adds shelves through the pager's last page and then
 * edits them in ShelfEditFragment, checking the user shelves the DAO lists by title after each
 * step. The steps build on each other: rename, lock, reorder and delete each act on the shelves
 * the previous step left, and the indexes passed to selectItem follow that order.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Shelf;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * Add a shelf from the add tab (a prohibited word and a taken name refused), then edit the
 * shelves: rename, lock, drag to reorder, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfAddEditTest {

    @Test
    public void shelvesAreAddedRenamedReorderedAndDeleted() throws Exception {
        BookShelfDao dao = ShelfTestStart.database();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        // The page count is taken before any shelf is added, so the test can later check that
        // exactly two pages were added.
        int pages = pager.getAdapter().getCount();

        // The first name is refused with a dialog whose title must equal the string resource;
        // after it is dismissed, Comics is entered.
        addShelf(activity, pager, "fuck");
        assertEquals(activity.getString(2131886235), ShelfTestStart.shownTitle());
        ShelfTestStart.click(DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.enter("Comics");
        // A second Comics is refused with a different dialog, after which Novels is entered,
        // leaving two user shelves.
        addShelf(activity, pager, "Comics");
        assertEquals(activity.getString(2131886316), ShelfTestStart.shownTitle());
        ShelfTestStart.click(DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.enter("Novels");
        assertEquals("[Comics, Novels]", names(dao.listUserEditBooks()));
        pager = activity.findViewById(R.id.shelf_pager);
        assertEquals(pages + 2, pager.getAdapter().getCount());

        // edit shelves: rename the first, drag it below the second, delete it
        activity.openEdit();
        ShelfEditFragment edit = (ShelfEditFragment) activity.getCurrentShelfFragment();
        edit.selectItem(0);
        edit.showEditDialog();
        ShelfTestStart.enter("Manga");
        assertEquals("[Manga, Novels]", names(dao.listUserEditBooks()));
        // the lock (as the lock screen's completion sets it)
        edit.selectItem(1);
        // The second shelf is locked directly, as the lock screen's completion does; the call must
        // report success, and the locked ids must then be exactly that shelf's id.
        assertTrue(edit.setBookStatus(1));
        assertEquals("[" + ((Shelf) dao.listUserEditBooks().get(1)).getId() + "]", dao.getLockedShelfIds().toString());
        ShelfListAdapter rows = (ShelfListAdapter) ((RecyclerView) edit.getView().findViewById(R.id.recyclerLayout)).getAdapter();
        // onItemMove swaps the rows in the adapter and dispatchChange passes the change on; after
        // both, the DAO lists Novels before Manga.
        rows.onItemMove(0, 1);
        rows.dispatchChange(0, 1);
        assertEquals("[Novels, Manga]", names(dao.listUserEditBooks()));
        // After the reorder, row 1 is Manga, so Manga is the shelf removed.
        edit.selectItem(1);
        edit.showRemoveConfirmDialog();
        ShelfTestStart.click(DialogInterface.BUTTON_POSITIVE);
        // The delete ends in the background, so the list is polled until only Novels is left.
        ShelfTestStart.await(() -> "[Novels]".equals(names(dao.listUserEditBooks())));
        assertFalse(names(dao.getAllShelves()).contains("Manga"));
        assertTrue(activity.getShelfItemCount() > 0);
    }

    /**
     * The add tab is the pager's last page; it is shown without smooth scrolling and the looper is
     * idled so its view exists before the add button is clicked.
     */
    private static void addShelf(BSFragmentActivity activity, ViewPager pager, String name) {
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        ShelfTestStart.idle();
        activity.getCurrentPageFragment().getView().findViewById(R.id.item_add).performClick();
        ShelfTestStart.idle();
        ShelfTestStart.enter(name);
    }

    /**
     * Lists the shelves' titles in the order the DAO returned them, so a check on this string also
     * checks the order.
     */
    private static String names(ArrayList shelves) {
        ArrayList<String> names = new ArrayList<>();
        for (Object o : shelves) {
            names.add(((Shelf) o).getTitle());
        }
        return names.toString();
    }
}
