package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ResourceBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.PermissionHelper;
import jp.telbevo.reader.main.MainProcessActivity;
import storeserver.StoreServer;

/**
 * Issue 13 item 6: the host reports the app's task with its top activity, so the shelf that the
 * boot opens syncs with the store on its first open.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfFirstOpenSyncTest {

    @Test
    public void theShelfTheBootOpensSyncsOnItsFirstOpen() throws Exception {
        StoreServer server = StoreServer.start();
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getAllPermissions());
        String key = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("primaryOneTimeToken").trim();
        Uri uri = new Uri.Builder().scheme("https").authority("shop.example")
                .appendQueryParameter(key, "OTT-SECOND-0002").build();
        Intent launch = new Intent(Intent.ACTION_VIEW, uri).setClass(RuntimeEnvironment.getApplication(), MainProcessActivity.class);
        MainProcessActivity boot = Robolectric.buildActivity(MainProcessActivity.class, launch).setup().windowFocusChanged(true).get();

        Intent shelf = null;
        for (long end = System.currentTimeMillis() + 20000; shelf == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; shelf == null && (next = shadowOf(boot).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && BSFragmentActivity.class.getName().equals(next.getComponent().getClassName())) {
                    shelf = next;
                }
            }
        }
        assertNotNull("no shelf", shelf);
        int before = server.requests().size();
        Robolectric.buildActivity(BSFragmentActivity.class, shelf).setup();
        ShelfTestStart.await(() -> server.requests().subList(before, server.requests().size()).contains("historyCmd"));
    }
}
