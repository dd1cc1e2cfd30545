package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.preference.LockDialogSettings;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * Job 9: the shelf lock from the shelf: a key is set and confirmed, entered (wrong, then right),
 * and a forgotten key is reset after the store checks the account password.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfLockTest {

    @Test
    public void keyIsSetEnteredAndResetWithTheAccountPassword() throws Exception {
        ShelfTestStart.storeSynced();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        LockDialogSettings settings = LockDialogSettings.getInstance();
        LockScreenController lock = LockScreenController.getInstance(activity);

        lock.open(LockScreenController.LockMode.LOCK_SETTING);
        enter("1234");
        enter("1234");
        settings.loadLockSettings(activity);
        assertTrue(settings.hasPassword() && settings.checkPassword("1234"));

        lock.open(LockScreenController.LockMode.LOCK_INPUT);
        enter("9999");
        assertEquals(activity.getString(R.string.alert_title_key_error), shownTitle());
        click(DialogInterface.BUTTON_POSITIVE);

        // the key asked again; forgotten: the account password, checked by the store
        click(DialogInterface.BUTTON_NEUTRAL);
        enter("wrong-pass");
        ShelfTestStart.await(() -> activity.getString(R.string.alert_title_error).equals(shownTitle()));
        click(DialogInterface.BUTTON_POSITIVE);
        enter("reader-pass-1");
        ShelfTestStart.await(() -> activity.getString(R.string.alert_title_information).equals(shownTitle()));
        click(DialogInterface.BUTTON_POSITIVE);
        enter("5678");
        enter("5678");
        settings.loadLockSettings(activity);
        assertTrue(settings.checkPassword("5678"));
        assertFalse(settings.checkPassword("1234"));
    }

    /** Types into the dialog shown and presses OK. */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShelfTestStart.idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String shownTitle() {
        ShelfTestStart.idle();
        return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
