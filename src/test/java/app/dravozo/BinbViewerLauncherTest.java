/*
 * Robolectric tests of BinbViewerLauncher in store mode and of the URL checks on its companion
 * object. Offline, openViewer shows an alert, sets no listener and starts no activity. The URL
 * checks recognise BinB pages by a fragment read from the app's resource bundle, and they limit
 * where such a page may navigate.
 */
package app.dravozo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.DownloadEntry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web viewer's launcher as the store page uses it (OpenMode.STORE): offline it only says so;
 * the store page asks it which pages are BinB pages and where they may lead.
 */
@RunWith(RobolectricTestRunner.class)
public class BinbViewerLauncherTest {

    /**
     * A download entry with its title, volume and contents ids set, passed to the launcher's
     * constructor.
     */
    private DownloadEntry book() {
        DownloadEntry entry = new DownloadEntry();
        entry.setTitleId("T9");
        entry.setVolumeNo("3");
        entry.setContentsId("C9");
        return entry;
    }

    /**
     * A lifecycle whose reset and hide do nothing; the offline test asserts nothing about them.
     */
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
        // A null active network makes the connectivity manager report no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        BinbViewerLauncher launcher = new BinbViewerLauncher(activity, book());
        launcher.openViewer(null, BinbViewerLauncher.OpenMode.STORE, lifecycle);
        // Runs work posted to the main looper so it has finished before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertNull(launcher.getListener());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void binbPagesAndTheirLinks() {
        // The page fragments come from the app's resource bundle rather than literals, so the test
        // follows whatever values they hold.
        java.util.ResourceBundle res = java.util.ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        // A URL containing the dravozo entry, with any suffix, counts as a BinB page.
        String binbPage = "https://store.invalid/" + res.getString("dravozo") + "x";
        assertTrue(BinbViewerLauncher.Companion.isBinbUrl(binbPage));
        assertFalse(BinbViewerLauncher.Companion.isBinbUrl("https://store.invalid/top"));
        // null is accepted and gives false.
        assertFalse(BinbViewerLauncher.Companion.isBinbUrl(null));
        // From a BinB page only its own outside links may be followed.
        assertFalse(BinbViewerLauncher.Companion.isAllowedNavigation(binbPage, "https://other.invalid/"));
        assertTrue(BinbViewerLauncher.Companion.isAllowedNavigation(binbPage,
                "https://store.invalid/" + res.getString("contactURL")));
        // From a page that is not a BinB page, any destination is allowed.
        assertTrue(BinbViewerLauncher.Companion.isAllowedNavigation("https://store.invalid/top", "https://other.invalid/"));
    }
}
