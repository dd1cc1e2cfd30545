package jp.telbevo.reader.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.util.PermissionHelper;
import jp.telbevo.reader.service.common.BLPreferenceService;
import storeserver.StoreServer;

/**
 * Job 1: the boot screen initialises the managers, asks the store for the app version and shows
 * the update dialog when the store has a newer version than the one installed.
 */
@RunWith(RobolectricTestRunner.class)
public class MainProcessActivityTest {

    @Test
    public void bootAsksForTheVersionAndOffersTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreServer server = StoreServer.start();
        server.reset();
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        // the preference service is bound in the app's own process
        Intent prefs = new Intent(app, BLPreferenceService.class).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(prefs,
                new ComponentName(app, BLPreferenceService.class),
                Robolectric.buildService(BLPreferenceService.class).create().get().onBind(prefs));
        // the installed version is older than the store's latest ("1.0.0")
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";

        MainProcessActivity activity = Robolectric.buildActivity(MainProcessActivity.class,
                new Intent(app, MainProcessActivity.class)).setup().get();
        activity.onWindowFocusChanged(true);

        AlertDialog dialog = null;
        long end = System.currentTimeMillis() + 20000;
        while (dialog == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(20);
        }
        assertTrue(server.requests().contains("versionInquiryCmd"));
        assertNotNull("no update dialog", dialog);
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("1.0.0"));
    }
}
