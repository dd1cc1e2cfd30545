/*
 * Robolectric tests for two action-bar implementations fed by the same MenuCallback. The callback
 * supplies a title and a list of MenuItemState entries, each an id with an enabled flag, and
 * records selected ids. ToolbarMenu is checked for button visibility, click reporting and the
 * disabled icon. BaseMenuBar is checked for its custom-view buttons and for filling an options
 * Menu, whose items it handles by reporting their id.
 */
package app.menu;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jp.telbevo.reader.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shelf's action bar (BaseMenuBar/MenuBarView) and the AppCompat toolbar (ToolbarMenu). */
@RunWith(RobolectricTestRunner.class)
public class MenuBarTest {
    /**
     * Ids reported through onItemSelected in click order, shared by every callback the test
     * builds.
     */
    private final List<Integer> selected = new ArrayList<>();

    /**
     * The theme is set before setup so getSupportActionBar returns a bar for the custom views.
     */
    private AppCompatActivity activity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    /**
     * Builds a callback whose getItems returns a new raw ArrayList of the given states on each
     * call.
     */
    private MenuCallback callback(final MenuItemState... states) {
        return new MenuCallback() {
            public ArrayList getItems() {
                ArrayList items = new ArrayList();
                for (MenuItemState s : states) {
                    items.add(s);
                }
                return items;
            }

            public String getTitle() {
                return "Bookshelf";
            }

            public void onItemSelected(int i) {
                selected.add(i);
            }
        };
    }

    @Test
    public void toolbarShowsItsItemsAndReportsClicks() {
        AppCompatActivity activity = activity();
        ToolbarMenu toolbar = new ToolbarMenu(activity);
        toolbar.init();
        // Id 7 is enabled and id 12 disabled; no other ids are supplied.
        toolbar.setListener(callback(new MenuItemState(7, true), new MenuItemState(12, false)));
        toolbar.updateMenu();

        View bar = activity.getSupportActionBar().getCustomView();
        assertEquals("Bookshelf", ((TextView) bar.findViewById(R.id.label1)).getText().toString());
        // Buttons are found by resource ids matching the item ids, such as button7 for item 7.
        ImageButton sort = bar.findViewById(R.id.button7);
        assertEquals(View.VISIBLE, sort.getVisibility());
        sort.performClick();
        assertEquals(Integer.valueOf(7), selected.get(0));
        ImageButton discard = bar.findViewById(R.id.button12);
        assertEquals(View.VISIBLE, discard.getVisibility());
        assertFalse(discard.isEnabled());
        // A disabled item shows the disable variant of its icon as well as being disabled.
        assertEquals(R.drawable.ic_action_discard_disable, shadowOf(discard.getDrawable()).getCreatedFromResId());
        // Item 8 was not supplied, so its button is hidden with GONE.
        assertEquals(View.GONE, bar.findViewById(R.id.button8).getVisibility());
    }

    @Test
    public void shelfBarShowsButtonsAndOptionItems() {
        AppCompatActivity activity = activity();
        BaseMenuBar bar = BaseMenuBar.create(activity);
        bar.initMenuItems();
        // Item 0 appears as the custom-view button menubar_button2; items 7 and 12 are checked in
        // the options menu.
        bar.setCallback(callback(new MenuItemState(0, true), new MenuItemState(7, true), new MenuItemState(12, false)));
        bar.refresh();

        View root = activity.getSupportActionBar().getCustomView();
        assertEquals("Bookshelf", ((TextView) root.findViewById(R.id.menubar_title)).getText().toString());
        View first = root.findViewById(R.id.menubar_button2);
        assertEquals(View.VISIBLE, first.getVisibility());
        first.performClick();
        assertEquals(Integer.valueOf(0), selected.get(0));

        // MenuBuilder provides a concrete Menu to fill without the activity's options menu.
        Menu menu = new MenuBuilder(activity);
        bar.populateMenu(menu);
        MenuItem sort = menu.findItem(R.id.option_sort);
        assertTrue(sort.isVisible());
        MenuItem discard = menu.findItem(R.id.option_discard);
        assertTrue(discard.isVisible());
        assertFalse(discard.isEnabled());
        // An item whose id is not in the callback's list stays hidden.
        assertFalse(menu.findItem(R.id.option_find).isVisible());
        // handleMenuItem returns true and reports the item's id, here 7 as the second selection.
        assertTrue(bar.handleMenuItem(sort));
        assertEquals(Integer.valueOf(7), selected.get(1));
    }
}
