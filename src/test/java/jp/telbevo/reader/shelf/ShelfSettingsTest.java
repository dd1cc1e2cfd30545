/*
 * Drives the shelf's detail settings screen under Robolectric in config mode. One test toggles the
 * series box, presses back, and checks the result intent that reports the change. The other
 * recreates the activity and checks that exactly one settings fragment is attached, and that it
 * belongs to the new activity. Both tests reach the fragment through the static getInstance rather
 * than the fragment manager.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.shelf.CommonEnvironment;

/** The shelf opens its settings (openViewSettings' intent); a change comes back in the result. */
@RunWith(RobolectricTestRunner.class)
public class ShelfSettingsTest {

    @Test
    public void seriesSettingChangeIsReportedToTheShelf() {
        // as the app's start does (MainProcessActivity) before the shelf opens its settings
        CommonEnvironment.initialize(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BSShelfDetailConfigActivity.class);
        intent.putExtra("view_mode", BSShelfDetailConfigActivity.ViewMode.MODE_CONFIG);
        BSShelfDetailConfigActivity activity =
                Robolectric.buildActivity(BSShelfDetailConfigActivity.class, intent).setup().get();
        // This assumes setup() has already attached the fragment; the asserts below fail if its
        // views were never created.
        ShelfDetailConfigFragment settings = ShelfDetailConfigFragment.getInstance();
        assertNotNull(settings.seriesCheckBox);
        assertNotNull(settings.storageScreen.getSummary());

        // Flipping whatever state the box starts in keeps the test independent of the stored
        // default; for example, unchecked becomes checked, and the result must then carry true.
        boolean before = settings.seriesCheckBox.isChecked();
        settings.seriesCheckBox.setChecked(!before);
        activity.onBackPressed();

        Intent result = shadowOf(activity).getResultIntent();
        // The -1 defaults make a missing extra fail both this assert and the lock_result one,
        // since -1 matches neither 1 nor 0.
        assertEquals(1, result.getIntExtra("new_indication_result", -1));
        // The default is the old value, so a missing extra fails here instead of passing by
        // chance.
        assertEquals(!before, result.getBooleanExtra("new_indication_value", before));
        assertEquals(0, result.getIntExtra("lock_result", -1));
    }

    @Test
    public void turningTheDeviceShowsTheSettingsOnce() {
        CommonEnvironment.initialize(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BSShelfDetailConfigActivity.class);
        intent.putExtra("view_mode", BSShelfDetailConfigActivity.ViewMode.MODE_CONFIG);
        ActivityController<BSShelfDetailConfigActivity> controller =
                Robolectric.buildActivity(BSShelfDetailConfigActivity.class, intent).setup();
        // Destroys and rebuilds the activity as turning the device does; a restored fragment plus
        // a newly added one would make the count below 2.
        controller.recreate();

        int shown = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ShelfDetailConfigFragment) {
                shown++;
            }
        }
        assertEquals(1, shown);
        // getInstance must point to the fragment on the rebuilt activity, not on the destroyed
        // one.
        assertSame(controller.get(), ShelfDetailConfigFragment.getInstance().getActivity());
        assertNotNull(ShelfDetailConfigFragment.getInstance().seriesCheckBox);
        // Ends the lifecycle so the activity does not outlive the test.
        controller.pause().stop().destroy();
    }
}
