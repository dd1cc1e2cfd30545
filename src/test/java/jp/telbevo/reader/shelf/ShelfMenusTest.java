package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Shelf;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.util.activity.HelpWebActivity;

/**
 * The help menu opens the settings, the help pages, the guide and the licence page, and the
 * help page and the settings show their bars; the shelf navigator jumps to a shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfMenusTest {

    @Test
    public void helpMenuAndShelfNavigator() throws Exception {
        BookShelfDao dao = ShelfTestStart.database();
        Shelf comics = new Shelf();
        comics.setShelfType(Shelf.ShelfType.SHELF_TYPE_NORMAL);
        comics.setTitle("Comics");
        comics.setShelfName("shelf");
        comics.setOffset(1);
        int comicsId = dao.insertShelf(comics);
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        // the empty collection tells what fills it
        ViewPager tabs = activity.findViewById(R.id.shelf_pager);
        tabs.setCurrentItem(2, false);
        ShelfTestStart.idle();
        android.widget.TextView empty = activity.getCurrentPageFragment().getView().findViewById(R.id.firstLabel);
        assertEquals("Your collection is empty.", empty.getText().toString());

        // the help menu, an item of the shelf's options menu
        activity.invalidateOptionsMenu();
        ShelfTestStart.idle();
        shadowOf(activity).clickMenuItem(R.id.option_settings);
        ShelfTestStart.idle();
        ListView items = activity.getCurrentShelfFragment().getView().findViewById(R.id.settings_listView);
        assertEquals(5, items.getAdapter().getCount());
        items.performItemClick(items.getChildAt(0), 0, 0);
        Intent config = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BSShelfDetailConfigActivity.class.getName(), config.getComponent().getClassName());
        // the settings screen shows its bar: its title, and the back item, which returns to the shelf
        BSShelfDetailConfigActivity settings = Robolectric.buildActivity(BSShelfDetailConfigActivity.class, config).setup().get();
        assertEquals("Settings", ((TextView) settings.getSupportActionBar().getCustomView().findViewById(R.id.label1)).getText().toString());
        ShelfTestStart.tap(settings.getSupportActionBar().getCustomView().findViewById(R.id.button1));
        assertTrue(settings.isFinishing());
        Thread.sleep(1100);
        items.performItemClick(items.getChildAt(2), 2, 2);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpWebActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("Extra_Help_Url").startsWith("https://"));
        // the help page shows its bar: its title, and the back item, which closes the page
        HelpWebActivity page = Robolectric.buildActivity(HelpWebActivity.class, help).setup().get();
        assertEquals("Help", ((TextView) BootLoginTest.barItem(page, R.id.menubar_title)).getText().toString());
        ShelfTestStart.tap(BootLoginTest.barItem(page, R.id.menubar_button1));
        assertTrue(page.isFinishing());
        // the guide on the help site, the licence page shipped with the app
        Thread.sleep(1100);
        items.performItemClick(items.getChildAt(1), 1, 1);
        assertEquals("https://help.shop.example/api/supportNewUserURL", shadowOf(activity).getNextStartedActivity().getDataString());
        Thread.sleep(1100);
        items.performItemClick(items.getChildAt(3), 3, 3);
        String licence = shadowOf(activity).getNextStartedActivity().getStringExtra("Extra_Help_Url");
        try (java.io.InputStream in = activity.getAssets().open(licence.replace("file:///android_asset/", ""))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Apache License"));
        }
        activity.onBackPressed();

        // the navigator: a tap on a shelf shows its page
        activity.showBookshelfList();
        ListView shelves = activity.getCurrentShelfFragment().getView().findViewById(R.id.listView);
        ShelfTestStart.idle();
        int row = -1;
        for (int i = 0; i < shelves.getChildCount(); i++) {
            android.widget.TextView title = shelves.getChildAt(i).findViewById(R.id.shelf_title);
            if ("Comics".contentEquals(title.getText())) {
                row = i;
            }
        }
        shelves.getChildAt(row).performClick();
        ShelfTestStart.idle();
        ViewPager pager = activity.findViewById(R.id.shelf_pager);
        assertEquals(ShelfInfo.getInstance().getPosition(comicsId), pager.getCurrentItem());
        assertTrue(!activity.isShelfOpen());
    }
}
