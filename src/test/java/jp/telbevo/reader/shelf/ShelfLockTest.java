/*
 * Drives the shelf lock screen the way a user does: a key is set and confirmed, entered wrong and
 * then right, reset through the account password that the store checks, and used to release one
 * locked shelf. Each step enters text and presses dialog buttons through the shared start helpers,
 * and the lock settings are reloaded before each check so the asserts read what the controller
 * stored.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.preference.LockDialogSettings;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * The shelf lock from the shelf: a key is set and confirmed, entered (wrong, then right),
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

        // In setting mode the key is entered twice, once to set it and once to confirm it.
        lock.open(LockScreenController.LockMode.LOCK_SETTING);
        ShelfTestStart.enter("1234");
        ShelfTestStart.enter("1234");
        // Reloaded so the check reads the stored key, not the object's state from before the
        // dialog.
        settings.loadLockSettings(activity);
        assertTrue(settings.hasPassword() && settings.checkPassword("1234"));

        lock.open(LockScreenController.LockMode.LOCK_INPUT);
        ShelfTestStart.enter("9999");
        // A wrong key shows the key error alert.
        assertEquals(activity.getString(R.string.alert_title_key_error), ShelfTestStart.shownTitle());
        ShelfTestStart.click(DialogInterface.BUTTON_POSITIVE);

        // the key asked again; forgotten: the account password, checked by the store
        ShelfTestStart.click(DialogInterface.BUTTON_NEUTRAL);
        ShelfTestStart.enter("wrong-pass");
        // Waited for because the password check goes through the store, so the error title appears
        // only once its answer arrives.
        ShelfTestStart.await(() -> activity.getString(R.string.alert_title_error).equals(ShelfTestStart.shownTitle()));
        ShelfTestStart.click(DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.enter("reader-pass-1");
        // The correct account password leads to the information alert, after which a new key is
        // asked for.
        ShelfTestStart.await(() -> activity.getString(R.string.alert_title_information).equals(ShelfTestStart.shownTitle()));
        ShelfTestStart.click(DialogInterface.BUTTON_POSITIVE);
        ShelfTestStart.enter("5678");
        ShelfTestStart.enter("5678");
        settings.loadLockSettings(activity);
        assertTrue(settings.checkPassword("5678"));
        // The new key replaced the old one, so the old key no longer matches.
        assertFalse(settings.checkPassword("1234"));
    }

    @Test
    public void releasingAShelfWithTheKeyKeepsTheShelfLockOn() throws Exception {
        ShelfTestStart.storeSynced();
        BSFragmentActivity activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        LockDialogSettings settings = LockDialogSettings.getInstance();
        LockScreenController lock = LockScreenController.getInstance(activity);
        lock.setCompletionListener(null);

        lock.open(LockScreenController.LockMode.LOCK_SETTING);
        ShelfTestStart.enter("1234");
        ShelfTestStart.enter("1234");
        // Turns the shelf lock setting on after a key exists.
        settings.setLocked(activity, true);

        // the key opens one locked shelf; the shelf lock setting stays on
        lock.open(LockScreenController.LockMode.LOCK_RELEASE);
        ShelfTestStart.enter("1234");
        settings.loadLockSettings(activity);
        // Releasing one shelf with the key leaves the stored lock setting on.
        assertTrue(settings.isLocked());
    }
}
