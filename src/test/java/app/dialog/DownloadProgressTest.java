/*
 * Robolectric test that shows DownloadProgressFragment over an AppCompatActivity and talks to it
 * only through broadcasts. When shown, the fragment broadcasts a request toward the shelf carrying
 * the title, volume and contents ids from its arguments. The test then plays the shelf: it
 * broadcasts numbered actions with size and byte extras and checks the ProgressDialog's percentage
 * and state. Finally it sends the completion action, after which the fragment starts the shelf
 * activity and broadcasts the result intent.
 */
package app.dialog;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.BSFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The store download's progress dialog: its requests to the shelf and the shelf's reports. */
@RunWith(RobolectricTestRunner.class)
public class DownloadProgressTest {
    /**
     * Assigned before report or lastSent run; both build action names from its package name.
     */
    private AppCompatActivity activity;

    /**
     * Sends one shelf report with its action number and optional extras, then idles the main
     * looper so the fragment's receiver has run before the caller asserts.
     */
    private void report(int action, Bundle extras) {
        Intent intent = new Intent(activity.getPackageName() + "ActionShelfToWebViewDownload");
        intent.putExtra("webview_download_action", action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the newest broadcast sent through the application, where Robolectric records them.
     */
    private Intent lastSent() {
        List<Intent> sent = shadowOf((Application) activity.getApplicationContext()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void progressFollowsTheShelfAndOpensTheShelfWhenDone() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup creates the activity, so AppCompat views inflate with the
        // app theme.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();

        Bundle args = new Bundle();
        args.putString(DownloadProgressFragment.titleIdKey, "1001");
        args.putString(DownloadProgressFragment.volNoKey, "2");
        args.putString(DownloadProgressFragment.contentsIdKey, "C-1001-2");
        args.putInt(DownloadProgressFragment.downloadTypeKey, 1);
        DownloadProgressFragment fragment = DownloadProgressFragment.newInstance(args);
        // At the end this intent is broadcast with a coupon_from extra added.
        fragment.setResultIntent(new Intent(activity.getPackageName() + "StoreDownloadResult"));
        fragment.show(activity.getSupportFragmentManager(), "download");
        // Idling lets the fragment transaction commit and the dialog show.
        ShadowLooper.idleMainLooper();

        ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        // shown: the shelf is asked to go on with this volume
        Intent request = lastSent();
        assertEquals(activity.getPackageName() + "ActionWebViewDownloadToShelf", request.getAction());
        assertEquals(1, request.getIntExtra("webview_download_action", 0));
        assertEquals("1001", request.getStringExtra("title_id"));
        assertEquals("2", request.getStringExtra("volume_no"));
        assertEquals("C-1001-2", request.getStringExtra("contents_id"));

        Bundle sizes = new Bundle();
        sizes.putLong("contents_size", 2000000L);
        sizes.putLong("resume_size", 0L);
        // Action 5 gives the total size 2,000,000 and resume point 0, after which the second
        // progress value is 5.
        report(5, sizes);
        assertEquals(5, dialog.getProgress2());
        Bundle bytes = new Bundle();
        bytes.putLong("byte", 500000L);
        report(6, bytes);
        // Action 6 reports bytes done: 500,000 of 2,000,000 is 25 percent.
        assertEquals(25, dialog.getProgress2());
        bytes.putLong("byte", 2000000L);
        report(6, bytes);
        // At 2,000,000 bytes (100 percent), the dialog turns indeterminate and its positive button
        // is disabled.
        assertTrue(dialog.isIndeterminate());
        assertFalse(dialog.getButton(ProgressDialog.BUTTON_POSITIVE).isEnabled());

        // Action 7 reports completion. The shelf activity starts later, so the loop polls up to
        // 100 times at 10 ms, about one second, idling the looper each time.
        report(7, null);
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Intent shelf = shadowOf(activity).getNextStartedActivity();
        assertEquals(BSFragmentActivity.class.getName(), shelf.getComponent().getClassName());
        boolean resultSent = false;
        // Any broadcast with the result action that carries coupon_from counts; the OR keeps the
        // flag once it is set.
        for (Intent sent : shadowOf((Application) activity.getApplicationContext()).getBroadcastIntents()) {
            resultSent |= (activity.getPackageName() + "StoreDownloadResult").equals(sent.getAction())
                    && sent.hasExtra("coupon_from");
        }
        assertTrue(resultSent);
    }
}
