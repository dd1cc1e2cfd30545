package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ShelfItem;
import app.preference.HomePreference;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/** Edit the home sections: hide one, drag one to the top; both saved as JSON, the shelf stays open. */
@RunWith(RobolectricTestRunner.class)
public class HomeSectionsTest {

    @Test
    public void sectionsAreHiddenReorderedAndSaved() throws Exception {
        ShelfTestStart.database();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        // the home dashboard's default sections
        HomeShelfAdapterConfig config = HomeShelfAdapterConfig.getInstance(activity);
        config.loadDefaultItems();
        List<ShelfItem> before = config.loadShelfItems();
        assertTrue(before.size() > 2);

        activity.showEditHome();
        HomeShelfFragment edit = (HomeShelfFragment) activity.getCurrentShelfFragment();
        ListView list = edit.getView().findViewById(R.id.home_conf_listview);
        ShelfTestStart.idle();
        // a tap (down and up) on the first section's box toggles it once
        android.view.View box = list.getChildAt(0).findViewById(R.id.bookCheckBox);
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        box.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        ShelfTestStart.idle();

        // 28: the order of the sections
        edit.onItemSelected(28);
        HomeShelfFragment2 order = (HomeShelfFragment2) activity.getCurrentShelfFragment();
        RecyclerView rows = order.getView().findViewById(R.id.view_shelf_drag_recyclerview);
        // a drag from the third place to the top passes the second
        ((ShelfRecyclerAdapter) rows.getAdapter()).onItemMove(2, 1);
        ((ShelfRecyclerAdapter) rows.getAdapter()).onItemMove(1, 0);
        activity.onBackPressed();
        assertTrue(activity.getCurrentShelfFragment() instanceof HomeShelfFragment);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(activity.isShelfOpen());

        List<ShelfItem> after = config.loadShelfItems();
        assertEquals(before.get(2).getKey(), after.get(0).getKey());
        assertEquals(before.get(0).getKey(), after.get(1).getKey());
        assertEquals(!before.get(0).isChecked(), after.get(1).isChecked());
        assertTrue(HomePreference.getInstance().getCustomize().startsWith("["));
    }

    /** The home's third menu button opens the search; a keyword is typed and the result sorted by touch. */
    @Test
    public void theHomeMenuOpensTheSearchSortedByTouch() throws Exception {
        ShelfTestStart.database();
        ShelfTestStart.volume("T1", "1", "Alpha", "Anne", -1);
        ShelfTestStart.volume("T2", "2", "Beta", "Anne", -1);
        final SearchFragment search = openSearch(ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null));
        EditText box = search.getView().findViewById(R.id.search_bar_edit);
        final ListView results = search.getView().findViewById(R.id.result_list);
        ShelfTestStart.tap(box);
        box.setText("Anne");
        ShelfTestStart.await(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        ShelfTestStart.tap(search.getView().findViewById(R.id.sortbar_title));
        ShelfTestStart.await(() -> !search.getViewModeHelper().isSortingBusy());
        // by title, where the purchases' order had the later one first
        assertEquals("T1", ((app.model.BookEntry) search.shelfBooks.get(0)).getLocation());
    }

    /** The home's third menu button touched: the search. */
    static SearchFragment openSearch(BSFragmentActivity activity) throws Exception {
        androidx.recyclerview.widget.RecyclerView home = activity.getShelfFragment(1).getView().findViewById(R.id.shelf_list2);
        ShelfTestStart.await(() -> home.getAdapter() != null);
        home.scrollToPosition(12);
        ShelfTestStart.idle();
        ShelfTestStart.tap(home.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.menuThird));
        return (SearchFragment) activity.getCurrentShelfFragment();
    }
}
