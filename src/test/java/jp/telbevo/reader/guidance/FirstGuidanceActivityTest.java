/*
 * Takes a fresh install through the launcher chain MainActivity, SplashActivity,
 * MainProcessActivity, building each activity from the intent the one before it started. All
 * permissions are granted first. BootLoginTest.bootUntil polls the boot screen until it starts
 * FirstGuidanceActivity. The guidance status is 0 before the welcome and 1001 after passGuidance
 * presses its button. The same boot screen then goes on to start LoginWebActivity.
 */
package jp.telbevo.reader.guidance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.preference.FirstGuidancePreference;
import app.util.PermissionHelper;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainActivity;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.main.SplashActivity;
import jp.telbevo.reader.util.activity.LoginWebActivity;
import storeserver.StoreServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fresh install started from the launcher runs the first-launch settings and shows the
 * first guidance's welcome (GuidanceSettings.requestAuthState); its confirm stores the answer and
 * the boot goes on to the login page.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstGuidanceActivityTest {

    @Test
    public void aFreshInstallShowsTheWelcomeAndGoesOnToTheLogin() throws Exception {
        StoreServer.start().reset();
        // Grants every permission PermissionHelper lists, as the user would, before any activity
        // is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getAllPermissions());
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The window is given focus as on a device, because the boot screen waits for focus before
        // it goes on.
        Activity boot = Robolectric.buildActivity(MainProcessActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();

        // bootUntil drains the started intents and returns the first one for
        // FirstGuidanceActivity. If none comes within twenty seconds it returns null, and the next
        // line fails.
        Intent welcome = BootLoginTest.bootUntil(boot, FirstGuidanceActivity.class);
        assertNotNull("no first guidance", welcome);
        assertEquals("dialog_welcome", welcome.getAction());
        assertEquals(0, FirstGuidancePreference.getInstance().getStatus(FirstGuidancePreference.GuidanceType.GUIDANCE));
        BootLoginTest.passGuidance(welcome);
        // Pressing the welcome's button stores 1001 as the guidance status.
        assertEquals(1001, FirstGuidancePreference.getInstance().getStatus(FirstGuidancePreference.GuidanceType.GUIDANCE));

        // The same boot activity is polled again, because it carries on to the login page once the
        // guidance is finished.
        assertNotNull("no login page", BootLoginTest.bootUntil(boot, LoginWebActivity.class));
    }
}
