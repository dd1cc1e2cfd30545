package jp.telbevo.reader.guidance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.guidance.GuidanceSettings;
import app.preference.FirstGuidancePreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: the boot asks for the welcome (GuidanceSettings.requestAuthState); the welcome screen's
 * confirm stores the answer and reports it to the boot's callback when the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstGuidanceActivityTest {

    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void welcomeConfirmIsStoredAndReported() {
        // the boot's first-launch settings
        app.shelf.BLPreferenceManager.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        FirstGuidancePreference.getInstance().initialize();
        Activity boot = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> answers = new ArrayList<>();
        GuidanceSettings.getInstance().requestAuthState(boot, answers::add);
        Intent intent = shadowOf(boot).getNextStartedActivity();
        assertEquals(FirstGuidanceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dialog_welcome", intent.getAction());

        ActivityController<FirstGuidanceActivity> welcome = Robolectric.buildActivity(FirstGuidanceActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        button(dialog.getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.get().isFinishing());
        welcome.pause().stop().destroy();

        assertEquals(1001, FirstGuidancePreference.getInstance().getStatus(FirstGuidancePreference.GuidanceType.GUIDANCE));
        assertEquals(List.of(2), answers);
    }
}
