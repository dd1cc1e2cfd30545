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

/** Job 8: the settings' results (ints, as BSShelfDetailConfigActivity puts them) reach the shelf: a lock change rebuilds its tabs. */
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

    /** Issue 25 item 7: the settings' Layout dialog shows both choices; a touch on Tablet and OK saves it and restarts. */
    @Test
    public void layoutDialogShowsBothChoices() throws Exception {
        ShelfTestStart.storeSynced();
        BSFragmentActivity shelf = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        shelf.openViewSettings();
        BSShelfDetailConfigActivity settings = Robolectric.buildActivity(BSShelfDetailConfigActivity.class,
                shadowOf(shelf).getNextStartedActivityForResult().intent).setup().get();
        // scrolled down to the Layout row
        androidx.recyclerview.widget.RecyclerView list = ShelfDetailConfigFragment.getInstance().getListView();
        ArrayList<View> rows = new ArrayList<>();
        for (int position = 0; rows.isEmpty() && position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            ShelfTestStart.idle();
            list.findViewsWithText(rows, "Layout (phone or tablet)", View.FIND_VIEWS_WITH_TEXT);
        }
        ShelfTestStart.tap(rows.get(0));

        ListView choices = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_list);
        assertEquals(2, choices.getChildCount());
        assertEquals(settings.getString(R.string.tablet), ((TextView) choices.getChildAt(1)).getText().toString());
        ShelfTestStart.tap(choices.getChildAt(1));
        ShelfTestStart.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(SplashActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
