package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.main.SplashActivity;

/** The settings' results (ints, as BSShelfDetailConfigActivity puts them) reach the shelf: a lock change rebuilds its tabs. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSettingsResultTest {

    @Test
    public void lockChangeFromTheSettingsRebuildsTheShelves() {
        ShelfTestStart.database();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        ViewPager pager = activity.findViewById(R.id.shelf_pager);

        activity.openViewSettings();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BSShelfDetailConfigActivity.class.getName(), settings.getComponent().getClassName());
        PagerAdapter tabs = pager.getAdapter();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("lock_result", 0)
                .putExtra("series_indication_result", 0).putExtra("new_indication_result", 0).putExtra("all_unread_run_result", 0));
        assertEquals(tabs, pager.getAdapter());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("lock_result", 1));
        assertNotSame(tabs, pager.getAdapter());
    }

    /** The settings' Layout dialog shows both choices; a touch on Tablet and OK saves it and restarts. */
    @Test
    public void layoutDialogShowsBothChoices() throws Exception {
        ShelfTestStart.storeSynced();
        BSFragmentActivity shelf = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        shelf.openViewSettings();
        org.robolectric.android.controller.ActivityController<BSShelfDetailConfigActivity> controller = Robolectric.buildActivity(
                BSShelfDetailConfigActivity.class, shadowOf(shelf).getNextStartedActivityForResult().intent).setup();
        BSShelfDetailConfigActivity settings = controller.get();
        ShelfTestStart.tap(row("Layout (phone or tablet)"));

        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_list);
        assertEquals(2, choices.getChildCount());
        assertEquals(settings.getString(R.string.tablet), ((TextView) choices.getChildAt(1)).getText().toString());
        ShelfTestStart.tap(choices.getChildAt(1));
        ShelfTestStart.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy(); // as a device ends it: its settings fragment, one a process, is free for the next test
    }

    /**
     * After a password login, the shelf menu's "Settings", the "Sync with other devices"
     * row and OK: the shelf restarts and the sync choice that the viewers read (ShelfDetailPreference) is on.
     */
    @Test
    public void syncWithOtherDevicesTurnsTheViewersSyncOn() throws Exception {
        ShelfTestStart.storeSynced();
        BSFragmentActivity shelf = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        BSShelfDetailConfigActivity settings = openShelfSettings(shelf).get();
        ShelfTestStart.tap(row("Sync with other devices"));
        ShelfTestStart.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, shadowOf(settings).getResultCode());
        app.preference.ShelfDetailPreference.getInstance().load(settings);
        org.junit.Assert.assertTrue(app.preference.ShelfDetailPreference.getInstance().isFixed());
    }

    /**
     * A purchase made on another device, then "Sync with other devices" turned on (its
     * row and OK): the shelf restarts and gets the shelves again, and the new volume arrives on it.
     */
    @Test
    public void syncWithOtherDevicesGetsTheShelvesAgain() throws Exception {
        ShelfTestStart.storeSynced();
        BSFragmentActivity shelf = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        ShelfTestStart.await(() -> !shelf.isSyncRequested());
        // the account buys Harbor Lights 3 on another device (the store's data)
        com.google.gson.JsonObject bought = ShelfTestStart.buyOnAnotherDevice("1001", "003");
        try {
            org.robolectric.android.controller.ActivityController<BSShelfDetailConfigActivity> controller = openShelfSettings(shelf);
            BSShelfDetailConfigActivity settings = controller.get();
            ShelfTestStart.tap(row("Sync with other devices"));
            ShelfTestStart.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
            controller.pause().stop().destroy(); // as a device ends it: its settings fragment, one a process, is free for the next test
            // the host's part: the settings' result goes back to the shelf
            shadowOf(shelf).receiveResult(controller.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
            ShelfTestStart.await(() -> app.shelf.BookShelfDao.getInstance().getTitleVolume("C1001003") != null && !shelf.isSyncRequested());
        } finally {
            ShelfTestStart.purchases().remove(bought);
        }
    }

    /** The shelf menu's "Settings" on the collection page, its first row: the shelf settings' screen that it starts. */
    private static org.robolectric.android.controller.ActivityController<BSShelfDetailConfigActivity> openShelfSettings(BSFragmentActivity shelf) {
        ((ViewPager) shelf.findViewById(R.id.shelf_pager)).setCurrentItem(2, false);
        shelf.invalidateOptionsMenu();
        ShelfTestStart.idle();
        shadowOf(shelf).clickMenuItem(R.id.option_settings);
        ShelfTestStart.idle();
        ListView items = shelf.getCurrentShelfFragment().getView().findViewById(R.id.settings_listView);
        items.performItemClick(items.getChildAt(0), 0, 0);
        return Robolectric.buildActivity(BSShelfDetailConfigActivity.class, shadowOf(shelf).getNextStartedActivityForResult().intent).setup();
    }

    /** The settings list scrolled down to the row that shows the title. */
    private static View row(String title) {
        androidx.recyclerview.widget.RecyclerView list = ShelfDetailConfigFragment.getInstance().getListView();
        ArrayList<View> rows = new ArrayList<>();
        for (int position = 0; rows.isEmpty() && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShelfTestStart.idle();
            list.findViewsWithText(rows, title, View.FIND_VIEWS_WITH_TEXT);
        }
        return rows.get(0);
    }
}
