/*
 * Checks MainApplication's restart offer when the multi-window mode stored in ShelfStateStore
 * differs from the one last recorded. A plain Activity is set up first, and its first resume only
 * records the mode. A different mode is then stored and showDialogForActivity called directly,
 * which must show an alert dialog and raise the restart-dialog flag. Pressing the positive button
 * must clear the flag and start SplashActivity from that activity.
 */
package jp.telbevo.reader.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import app.preference.ShelfStateStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainApplication offers a restart when the window mode changed since the last start. */
@RunWith(RobolectricTestRunner.class)
public class MultiWindowRestartTest {

    @Test
    public void changedWindowModeOffersARestartThroughTheSplash() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first resume only records the mode.
        assertFalse(ShelfStateStore.isRestartAppDialog());

        // Storing a mode value other than the one recorded at resume is what makes the next call
        // offer a restart.
        ShelfStateStore.setMultiWindowMode(2);
        app.showDialogForActivity(activity);
        assertTrue(ShelfStateStore.isRestartAppDialog());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs everything the click queued before the flag and the started activity are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShelfStateStore.isRestartAppDialog());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }
}
