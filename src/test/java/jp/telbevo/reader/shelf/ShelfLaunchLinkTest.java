package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.DownloadEntry;
import app.shelf.BookShelfDao;
import app.shelf.DownloadManager;
import app.util.PermissionHelper;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainActivity;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.main.SplashActivity;
import storeserver.StoreServer;

/**
 * A store link (the store's host) opened outside the app reaches the launcher,
 * whose boot logs in with its one-time token and names its volume to the shelf; on a fresh
 * install the volume is not in the database yet, and the shelf takes it once the first sync has
 * brought it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfLaunchLinkTest {

    @After
    public void tearDown() {
        DownloadManager.getInstance().cancelAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aStoreLinkOnAFreshInstallTakesItsVolumeAfterTheFirstSync() throws Exception {
        StoreServer.start().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getAllPermissions());
        ResourceBundle res = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        Uri uri = new Uri.Builder().scheme("https").authority("shop.example")
                .appendQueryParameter(res.getString("primaryOneTimeToken").trim(), "OTT-READER-0001")
                .appendQueryParameter(res.getString("primaryQuery2").trim(), "1001")
                .appendQueryParameter(res.getString("primaryQuery3").trim(), "002").build();
        Intent link = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // the browser finds the app by its VIEW/BROWSABLE filter for the store's host
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Activity launcher = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        Intent boot = shadowOf(splash).getNextStartedActivity();
        Intent start = BootLoginTest.bootUntil(BootLoginTest.boot(boot), BSFragmentActivity.class);
        assertNotNull("no shelf", start);
        assertEquals(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF, start.getSerializableExtra("primary_page"));
        // a fresh install: the volume is not in the database before the shelf's sync
        BookShelfDao dao = BookShelfDao.getInstance();
        assertNull(dao.getTitleVolume("C1001002"));
        Robolectric.buildActivity(BSFragmentActivity.class, start).setup();
        ShelfTestStart.await(() -> dao.getTitleVolume("C1001002") != null);
        ShelfTestStart.awaitDownloaded("C1001002");
        assertEquals(DownloadEntry.DownloadStatus.STATUS_NORMAL, dao.getTitleVolume("C1001001").getDownloadState());
    }
}
