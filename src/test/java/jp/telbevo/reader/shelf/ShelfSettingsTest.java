package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.shelf.CommonEnvironment;

/** Job 8: the shelf opens its settings (openViewSettings' intent); a change comes back in the result. */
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
        ShelfDetailConfigFragment settings = ShelfDetailConfigFragment.getInstance();
        assertNotNull(settings.seriesCheckBox);
        assertNotNull(settings.storageScreen.getSummary());

        boolean before = settings.seriesCheckBox.isChecked();
        settings.seriesCheckBox.setChecked(!before);
        activity.onBackPressed();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("new_indication_result", -1));
        assertEquals(!before, result.getBooleanExtra("new_indication_value", before));
        assertEquals(0, result.getIntExtra("lock_result", -1));
    }
}
