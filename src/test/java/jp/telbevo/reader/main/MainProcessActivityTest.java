/*
 * Drives the boot screen end to end under Robolectric. It rewrites the store data so the latest
 * version is newer than the installed one, starts the store server, grants permissions and binds
 * the preference service in process, then builds MainProcessActivity and gives it window focus.
 * The version answer does not arrive in step with the test, so it polls the main looper until an
 * alert dialog shows. It then checks that the store saw a version inquiry, that the dialog names
 * the newer version, and that the positive button opens the store's download URL.
 */
package jp.telbevo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
 * The boot screen initialises the managers, asks the store for the app version and shows
 * the update dialog when the store has a newer version than the one installed; its download opens
 * the store's download URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MainProcessActivityTest {

    @Test
    public void bootAsksForTheVersionAndOffersTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the store's latest version is newer than the installed one (the manifest's 1.0.0)
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                new File(System.getProperty("storeserver.data")).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // Setting latest_version to 9.9.9 makes the store newer whatever the shared data held;
        // every other field, download_url included, is kept for the final comparison.
        data.getAsJsonObject("version").addProperty("latest_version", "9.9.9");
        File newer = new File("target/store-data-newer.json");
        Files.write(newer.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The changed data goes to its own file, and the property points at it before
        // StoreServer.start, so the server serves the raised version.
        System.setProperty("storeserver.data", newer.getPath());
        StoreServer server = StoreServer.start();
        server.reset();
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        // the preference service is bound in the app's own process
        Intent prefs = new Intent(app, BLPreferenceService.class).setPackage(app.getPackageName());
        // The binder comes from a freshly created service and is registered for an intent naming
        // the app's package, so a bind made with that intent receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(prefs,
                new ComponentName(app, BLPreferenceService.class),
                Robolectric.buildService(BLPreferenceService.class).create().get().onBind(prefs));

        MainProcessActivity activity = Robolectric.buildActivity(MainProcessActivity.class,
                new Intent(app, MainProcessActivity.class)).setup().get();
        // Window focus is reported by hand after setup() before the wait for the dialog begins.
        activity.onWindowFocusChanged(true);

        AlertDialog dialog = null;
        // Polls for up to 20 seconds: each pass runs queued main-looper work, takes the newest
        // alert dialog and sleeps 20 ms, stopping as soon as a dialog exists.
        long end = System.currentTimeMillis() + 20000;
        while (dialog == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            Thread.sleep(20);
        }
        // The server's request log must hold a version inquiry, so the dialog followed a real
        // request to the store.
        assertTrue(server.requests().contains("versionInquiryCmd"));
        assertNotNull("no update dialog", dialog);
        // The message must contain 9.9.9, the value written above, so any other dialog would fail
        // here.
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("9.9.9"));

        // Idling after the click lets the button's handler run; the activity it starts is then
        // read from the shadow's record.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The view intent's data must equal download_url from the same data the server was given.
        assertEquals(data.getAsJsonObject("version").get("download_url").getAsString(), download.getDataString());
    }
}
