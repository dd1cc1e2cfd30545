/*
 * Drives PushControl, a static push control over the AppVisorPush SDK, under Robolectric. It
 * covers starting push, turning it off, the confirm dialog, and an app launch from a push. The
 * callback appends each outcome to calls, so both the order of succeeded and finished and their
 * count can be asserted. PushControl state is static and persists between calls, so each step
 * builds on the one before it.
 */
package app.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.shelf.BLPreferenceManager;
import biz.appvisor.push.android.sdk.AppVisorPush;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.RestartMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push over the AppVisor stand-in: start, turning it off, the push dialog, a push launch. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Each callback method appends its outcome to calls, where the asserts check order and count.
     */
    private final PushControl.PushCallback callback = new PushControl.PushCallback() {
        public void onFinished() { calls.add("finished"); }
        public void onFailed() { calls.add("failed"); }
        public void onSucceeded() { calls.add("succeeded"); }
    };

    @Test
    public void pushStartsAndIsTurnedOff() {
        Application app = RuntimeEnvironment.getApplication();
        // as the app's start does (BlPreferenceManagerInitializer)
        BLPreferenceManager.getInstance().setup(app);
        PushControl.startPush(app);
        assertFalse(PushControl.isPushStopped());
        // A second startPush on an application that is already started returns 1.
        assertEquals(1, PushControl.startPush(app));

        // The SDK status is first forced on, so the disable that follows is a real change and the
        // callback reports succeeded once.
        AppVisorPush.sharedInstance().changePushReceiveStatus(true);
        PushControl.setEnablePush(false, callback);
        assertEquals(Arrays.asList("succeeded"), calls);
        assertFalse(AppVisorPush.sharedInstance().getPushReceiveStatus());
        assertFalse(PushControl.isEnabling());
        // no change to ask for: finished at once
        PushControl.setEnablePush(false, callback);
        assertEquals(Arrays.asList("succeeded", "finished"), calls);

        // confirming the push dialog saves the SDK's status as the setting
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // The setting is forced on before the dialog. After the confirm, it must follow the SDK
        // status, which is still off from the disable above, so it reads false.
        PushControl.setPushEnabled(true);
        assertTrue(PushControl.isPushEnabled());
        final boolean[] confirmed = {false};
        AlertDialog dialog = (AlertDialog) PushControl.createPushDialog(activity, () -> confirmed[0] = true, R.string.push_dialog_title);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click left queued on the main looper, so the asserts see its result.
        ShadowLooper.idleMainLooper();
        assertTrue(confirmed[0]);
        assertFalse(PushControl.isPushEnabled());
    }

    @Test
    public void pushLaunchOpensItsPage() {
        Application app = RuntimeEnvironment.getApplication();
        PushControl.startPush(app);
        // The launch intent carries a JSON payload under extra "w" with an open_url field, and the
        // push checks read that field.
        Intent launch = new Intent().putExtra("w", "{\"open_url\":\"https://store.example/campaign\"}");
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        // isStartByPush reads the activity's launch intent. isLaunchedByPush then reports the same
        // result without an activity.
        assertTrue(PushControl.isStartByPush(activity));
        assertTrue(PushControl.isLaunchedByPush());

        // sendPushIntent finishes the launching activity and starts RestartMainActivity with the
        // page URL as an extra.
        PushControl.sendPushIntent(activity);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartMainActivity.class.getName(), started.getComponent().getClassName());
        // Only the prefix is compared, so text may be appended after the URL.
        assertTrue(started.getStringExtra("Extra_WebPageView_Url").startsWith("https://store.example/campaign"));
    }
}
