/*
 * Boots the app from a store link carrying a one-time token, passes the first guidance, and then
 * opens the shelf the boot asks for, expecting that shelf to request the store's history on its
 * first open. The request log of the store server is read before and after the shelf starts, so
 * that only requests made by the shelf count.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.ResourceBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PermissionHelper;
import jp.telbevo.reader.guidance.FirstGuidanceActivity;
import jp.telbevo.reader.main.BootLoginTest;
import jp.telbevo.reader.main.MainProcessActivity;
import storeserver.StoreServer;

/**
 * The host reports the app's task with its top activity, so the shelf that the
 * boot opens syncs with the store on its first open.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfFirstOpenSyncTest {

    @Test
    public void theShelfTheBootOpensSyncsOnItsFirstOpen() throws Exception {
        StoreServer server = StoreServer.start();
        server.reset();
        // Granting every permission the app asks for keeps the boot from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getAllPermissions());
        // The query key is read from the same resource bundle the app uses, so the link carries
        // the token under the name the boot looks for.
        String key = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("primaryOneTimeToken").trim();
        Uri uri = new Uri.Builder().scheme("https").authority("shop.example")
                .appendQueryParameter(key, "OTT-SECOND-0002").build();
        Intent launch = new Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), MainProcessActivity.class);
        MainProcessActivity boot = Robolectric.buildActivity(MainProcessActivity.class, launch).setup().windowFocusChanged(true).get();
        BootLoginTest.passGuidance(BootLoginTest.bootUntil(boot, FirstGuidanceActivity.class));
        Intent shelf = BootLoginTest.bootUntil(boot, BSFragmentActivity.class);
        assertNotNull("no shelf", shelf);
        // The log count before the shelf starts; only requests after this index are searched, so a
        // history request made during the boot cannot satisfy the wait.
        int before = server.requests().size();
        Robolectric.buildActivity(BSFragmentActivity.class, shelf).setup();
        ShelfTestStart.await(() -> server.requests().subList(before, server.requests().size()).contains("historyCmd"));
    }
}
