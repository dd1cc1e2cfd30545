/*
 * Tests that broadcasts reaching the running shelf change it as the app expects: a DRM error opens
 * its alert, a settings update rereads the lock setting, a version-up end finishes it, and
 * download requests from the in-book shelf and the store's dialog end in finished downloads. send
 * builds each action from the package name and a suffix, then idles the main looper so receivers
 * run before the asserts. lastSent searches the broadcasts Robolectric recorded, newest first, for
 * the shelf's own replies.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.DownloadProgressFragment;
import app.preference.LockDialogSettings;
import app.shelf.BLPreferenceManager;
import app.shelf.DownloadManager;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import shelf.DrmLicenseManager;

/** The app's broadcasts to the shelf, sent as their senders send them. */
@RunWith(RobolectricTestRunner.class)
public class ShelfBroadcastsTest {

    /**
     * Every action is the package name of this application followed by a suffix, so send and
     * lastSent must build actions the same way.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Seeds a fresh database with one volume of title T41 and starts the shelf with no page and no
     * volume named.
     */
    private BSFragmentActivity startShelf() {
        ShelfTestStart.database();
        ShelfTestStart.volume("T41", "1", "Broadcast Book", "A", -1);
        return ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
    }

    private void send(String suffix, Intent intent) {
        intent.setAction(app.getPackageName() + suffix);
        app.sendBroadcast(intent);
        // Without this idle the receivers would still be queued on the main looper and the asserts
        // would see the shelf as it was before delivery.
        ShelfTestStart.idle();
    }

    /**
     * Returns null when no broadcast with that action was sent, so a caller that reads extras from
     * it fails with a NullPointerException, not an assertion message.
     */
    private Intent lastSent(String suffix) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks backward so that the latest of several replies with the same action is the one
        // returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((app.getPackageName() + suffix).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void drmErrorShowsOnTheShelfAndLockSettingIsReread() {
        BSFragmentActivity shelf = startShelf();
        // Sent by the DRM manager itself, the way its own callers send it, rather than built by
        // hand here.
        DrmLicenseManager.getInstance().sendDrmBroadcast(app, 1, 4031);
        ShelfTestStart.idle();
        assertTrue(shelf.alertDialog2.isShowing());

        // Setting true and then false means each assert can pass only if the shelf reread the
        // saved setting, not kept a value from before.
        for (boolean locked : new boolean[]{true, false}) {
            BLPreferenceManager.getInstance().putBoolean(app.getString(R.string.key_lock), locked,
                    BLPreferenceManager.PrefFileType.LOCK_SHELF_PREFERNCE);
            // Committed before the broadcast, because the receiver reads the saved preference
            // file.
            BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.LOCK_SHELF_PREFERNCE);
            send("UpdateLocalSetting", new Intent().putExtra("lock_action", 2));
            assertEquals(locked, LockDialogSettings.getInstance().isLocked());
        }

        // The shelf finishes itself on this broadcast.
        send("VERSIONUP_APP_END", new Intent());
        assertTrue(shelf.isFinishing());
    }

    @Test
    public void downloadRequestsOfTheViewerAndTheStoreReachTheDownloadManager() throws Exception {
        // the purchases of the store stand-in, so that the requested downloads are real
        ShelfTestStart.storeSynced();
        BSFragmentActivity shelf = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);
        try {
            // the viewer's in-book shelf: a tap on a book not downloaded
            send("ActionViewerShelfToShelf", new Intent().putExtra("viewer_action", 1)
                    .putExtra("title_id", "1001").putExtra("volume_no", "001").putExtra("contents_id", "C1001001"));
            // The shelf answers the viewer with a broadcast of its own that carries the requested
            // contents id back.
            Intent reply = lastSent("ActionShelfToViewerShelf");
            assertEquals(1, reply.getIntExtra("shelf_action", 0));
            assertEquals("C1001001", reply.getStringExtra("contents_id"));
            ShelfTestStart.awaitDownloaded("C1001001");

            // the store's download dialog shown over the shelf
            Bundle args = new Bundle();
            args.putString(DownloadProgressFragment.titleIdKey, "1001");
            args.putString(DownloadProgressFragment.volNoKey, "002");
            args.putString(DownloadProgressFragment.contentsIdKey, "C1001002");
            args.putInt(DownloadProgressFragment.downloadTypeKey, DownloadProgressFragment.dialogTypeProgress);
            DownloadProgressFragment dialog = DownloadProgressFragment.newInstance(args);
            // Set before show so the dialog already has its result intent when it starts the
            // download.
            dialog.setResultIntent(new Intent(app.getPackageName() + "StoreDownloadResult"));
            dialog.show(shelf.getSupportFragmentManager(), "download");
            ShelfTestStart.idle();
            ShelfTestStart.awaitDownloaded("C1001002");
        } finally {
            // Cancelled in finally so that downloads still running after a failed assert do not
            // carry over into later tests.
            DownloadManager.getInstance().cancelAll(shelf);
        }
    }
}
