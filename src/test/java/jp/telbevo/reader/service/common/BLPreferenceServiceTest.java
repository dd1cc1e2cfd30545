/*
 * Checks that BLPreferenceManager, once connected to BLPreferenceService, writes through the
 * service into the preference file named for each PrefFileType and reads values back. The service
 * is set up directly and its binder registered for its component, so the manager's bind is
 * answered in process. After commit, the account value is read straight from the accountPreference
 * file, and a key never written returns the default it was given.
 */
package jp.telbevo.reader.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * BLPreferenceManager writes and reads through BLPreferenceService once bound, and the
 * values land in the named preference file.
 */
@RunWith(RobolectricTestRunner.class)
public class BLPreferenceServiceTest {

    @Test
    public void valuesGoThroughTheServiceIntoTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BLPreferenceService service = Robolectric.setupService(BLPreferenceService.class);
        // The binder is taken with a null intent and registered for the service's component, so
        // any bind naming that component receives it.
        IBinder binder = service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLPreferenceService.class), binder);

        BLPreferenceManager manager = BLPreferenceManager.getInstance();
        manager.connect(app);
        // The connection is delivered through the main looper; idling hands it over before the
        // first put.
        ShadowLooper.idleMainLooper();

        manager.putString("store_user", "reader@example.com", PrefFileType.ACCOUNT_PREFERENCE);
        manager.putInt("launch_count", 3, PrefFileType.VERSION_PREFERENCE);
        // Each file type written is committed separately before anything is read back.
        manager.commitPrefs(PrefFileType.ACCOUNT_PREFERENCE);
        manager.commitPrefs(PrefFileType.VERSION_PREFERENCE);

        assertEquals("reader@example.com",
                app.getSharedPreferences("accountPreference", Context.MODE_PRIVATE).getString("store_user", null));
        assertEquals(3, manager.getInt("launch_count", 0, PrefFileType.VERSION_PREFERENCE));
        // A key never written falls back to the supplied default, here true.
        assertTrue(manager.getBoolean("missing", true, PrefFileType.SHELF_PREFERNCE));
        // The manager is obtained through getInstance, so disconnecting leaves the next test free
        // to connect anew.
        manager.disconnect();
    }
}
