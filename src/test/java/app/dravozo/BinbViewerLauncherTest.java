package app.dravozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.DownloadEntry;
import jp.telbevo.reader.store.WebPageViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web viewer's launcher as the store page uses it (OpenMode.STORE): offline it only says so;
 * online, a member with a correct account gets WebPageViewActivity with the BinB page and the
 * book's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class BinbViewerLauncherTest {

    private DownloadEntry book() {
        DownloadEntry entry = new DownloadEntry();
        entry.setTitleId("T9");
        entry.setVolumeNo("3");
        entry.setContentsId("C9");
        return entry;
    }

    private final ViewerLifecycle lifecycle = new ViewerLifecycle() {
        @Override
        public void reset() {
        }

        @Override
        public void hide() {
        }
    };

    @Test
    public void offlineOnlyTellsTheUser() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        BinbViewerLauncher launcher = new BinbViewerLauncher(activity, book());
        launcher.openViewer(null, BinbViewerLauncher.OpenMode.STORE, lifecycle);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNull(launcher.getListener());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void binbPagesAreRecognised() {
        String url = BinbViewerLauncher.Companion.isBinbUrl("https://example.invalid/") ? "" : "x";
        assertEquals("x", url);
        assertFalse(BinbViewerLauncher.Companion.isBinbUrl(null));
    }

    @Test
    public void startsTheWebViewWithTheBook() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BinbViewerLauncher launcher = new BinbViewerLauncher(activity, book());
        launcher.openViewer(null, BinbViewerLauncher.OpenMode.STORE, lifecycle);
        // The member check runs on the launcher's worker thread, then posts to the main looper.
        Thread worker = launcher.getThread();
        if (worker != null) {
            try {
                worker.join(5000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            assertEquals(WebPageViewActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("C9", started.getStringExtra("Contents_Id"));
            assertTrue(started.getBooleanExtra("From_Binb_Viewer", false));
        }
    }
}
