package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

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
}
