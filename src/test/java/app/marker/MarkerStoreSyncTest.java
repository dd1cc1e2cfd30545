/*
 * Robolectric test that starts a local StoreServer, logs an account in, and uses StoreApiClient to
 * upload one marker memo record under markermemo_1001_001, as another device would. A
 * MarkerSyncController for title 1001, volume 001 then runs its inquiry. The listener's completion
 * releases a latch. The test checks error code 0, marker revision 1 in BookShelfDao and the memo
 * text in the loaded records.
 */
package app.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.DownloadEntry;
import app.model.ShelfCollection;
import app.preference.AccountManager;
import app.shelf.BookShelfDao;
import app.shelf.DomainListManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.viewer.ViewerContents;
import storeserver.StoreServer;

/**
 * The viewer's marker sync takes the markers another device stored in the store
 * (markermemo_<title>_<vol>) into this device's database.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkerStoreSyncTest {

    @Test
    public void theStoresMarkersComeIntoTheDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoreServer.start().reset();
        // The domain list, DAO and client are initialised with the application before any request
        // is made.
        DomainListManager.getInstance().init(app);
        BookShelfDao.getInstance().init(app);
        StoreApiClient client = StoreApiClient.getInstance();
        client.init(app);
        RequestState session = new RequestState();
        // the account and its key, stored as the boot stores them (the requests carry the key)
        AccountManager.getInstance().load();
        AccountManager.getInstance().setAccount("reader@example.com",
                client.login(session, "reader@example.com", "reader-pass-1"));
        AccountManager.getInstance().save();
        client.restoreSession("reader@example.com");
        // another device has stored one marker memo of volume 1001/001
        ShelfCollection other = new ShelfCollection();
        ArrayList<String[]> markers = new ArrayList<>();
        // One row of nine string fields; field 1 holds the memo text checked at the end.
        markers.add(new String[]{"marked words", "a memo", "0", "12", "2026-12-15 10:30:00", "p1", "0", "0", "1"});
        other.setItems(markers);
        client.syncCloudData(session, other, "markermemo_1001_001");

        // start is called after the upload; idling the main looper runs what it posted.
        client.start(app);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadEntry entry = new DownloadEntry();
        entry.setTitleId("1001");
        entry.setVolumeNo("001");
        entry.setContentFormat(ContentFormat.XMDF);
        MarkerSyncController sync = new MarkerSyncController(app, new ViewerContents(entry), true);
        // The sync answers asynchronously, so a latch limited to 20 seconds waits for
        // receiveCompleteMarker.
        final CountDownLatch done = new CountDownLatch(1);
        // Stays -1 if no answer arrives.
        final int[] result = {-1};
        sync.setListener(new MarkerSyncController.SyncListener() {
            @Override public void receiveCompleteMarker(int errorCode) { result[0] = errorCode; done.countDown(); }
            @Override public void receiveCompleteRequestSyncMarker(String updateDate) { }
        });
        sync.startMarkerInquiry();

        assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
        assertEquals(0, result[0]);
        // The first revision value is 1 once the single remote record has been taken in.
        assertEquals(1, BookShelfDao.getInstance().getMarkerRevisions("1001", "001")[0]);
        ShelfCollection stored = new ShelfCollection();
        BookShelfDao.getInstance().loadRecords("markermemo_1001_001", stored, null);
        assertEquals("a memo", stored.getItems().get(0)[1]);
    }
}
