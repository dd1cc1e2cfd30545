/*
 * Exercises a full synchronization through StoreService under Robolectric. setUp resets the
 * StoreServer, binds a real StoreService instance to the explicit StoreService intent, and
 * initialises the domain list, DAO and StoreApiClient singletons. synchronize() starts the client,
 * registers a Listener and blocks on its latch until the service reports an end or a failure.
 * Tests that log in store a key obtained from the server and restore the session first; the
 * refusal test stores a key the server rejects and checks the failure code.
 */
package jp.telbevo.reader.service.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.ShelfInfo;
import app.preference.AccountManager;
import app.preference.ShelfStateStore;
import app.shelf.BookShelfDao;
import app.shelf.DomainListManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import storeserver.StoreServer;

/**
 * The StoreService side of the sync: StoreApiClient.requestSynchronize runs the service's
 * synchronize request, which fills the database from the purchase history and ends in
 * StoreSyncListener.endSynchronize, or reports the store's refusal to failedSynchronize.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreServiceSyncTest {
    private Application app;
    /**
     * One RequestState, made fresh in each setUp, is shared by login and synchronize within a
     * test.
     */
    private RequestState session;

    /**
     * Only endSynchronize and failedSynchronize count down the single-count latch, so
     * synchronize() returns after whichever comes first; every other callback is ignored.
     */
    static class Listener extends StoreSyncListener.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean ended;
        volatile String failedCode;

        @Override public void endSynchronize() { ended = true; done.countDown(); }
        @Override public void failedSynchronize(String code, String message) { failedCode = code; done.countDown(); }
        @Override public void endNotification(ShelfInfo info) { }
        @Override public void endFreeReading(int count) { }
        @Override public void endRecommend() { }
        @Override public void endsheifSyncInquiry(int result, String target) { }
        @Override public void failedNotification(String code, String message) { }
        @Override public void failedFreeReading(String code, String message) { }
        @Override public void failedRecommend(String code, String message) { }
        @Override public void failedsheifSyncInquiry(String code, String message) { }
        @Override public void syncStart() { }
        @Override public void syncProgress(int state) { }
        @Override public void syncEnd() { }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StoreServer.start().reset();
        StoreService service = Robolectric.buildService(StoreService.class).create().get();
        Intent intent = new Intent(app, StoreService.class).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, StoreService.class), service.onBind(intent));
        DomainListManager.getInstance().init(app);
        BookShelfDao.getInstance().init(app);
        StoreApiClient.getInstance().init(app);
        session = new RequestState();
    }

    private Listener synchronize() throws Exception {
        // The default mode is 0, used by the first and third tests.
        return synchronize(0);
    }

    private Listener synchronize(int mode) throws Exception {
        StoreApiClient client = StoreApiClient.getInstance();
        client.start(app);
        // Idling after start() runs the work it posted to the main looper, such as binding the
        // service, before requestSynchronize is called.
        shadowOf(Looper.getMainLooper()).idle();
        Listener listener = new Listener();
        client.removeSyncListener2(listener); // registers the listener with the service
        client.requestSynchronize(session, false, mode);
        // Nothing idles the main looper while waiting, so the test ends in time only if the
        // service delivers the end or failure callback off that looper; otherwise it fails after
        // 20 seconds.
        assertTrue("sync did not end", listener.done.await(20, TimeUnit.SECONDS));
        return listener;
    }

    /** The account and its key, stored as the boot stores them (the requests carry the key). */
    private void login() throws Exception {
        // Loads the stored accounts, sets this account with the key login() returned, and saves it
        // before restoreSession names the account, so the session is built from the entry just
        // written.
        AccountManager.getInstance().load();
        AccountManager.getInstance().setAccount("reader@example.com",
                StoreApiClient.getInstance().login(session, "reader@example.com", "reader-pass-1"));
        AccountManager.getInstance().save();
        StoreApiClient.getInstance().restoreSession("reader@example.com");
    }

    @Test
    public void theSyncFillsTheShelfAndEndsAtTheListener() throws Exception {
        login();
        Listener listener = synchronize();

        assertNull(listener.failedCode);
        assertTrue(listener.ended);
        // The volume C1002001 and volume 002 of title 1001 are expected from the server's purchase
        // history, so finding them shows the sync wrote the database.
        assertNotNull(BookShelfDao.getInstance().getTitleVolume("C1002001"));
        assertTrue(BookShelfDao.getInstance().isVolumePurchased("1001", "002"));
    }

    /** The shelf's database rebuild (BSFragmentActivity.startDatabaseRebuild) asks for sync 4; it ends at the listener. */
    @Test
    public void theRebuildSyncEndsAtTheListener() throws Exception {
        login();
        // The rebuild-recovery flag is set only around the mode-4 sync and cleared in finally, so
        // a failing assertion cannot leave it set for later tests.
        ShelfStateStore.setShelfRebuildRecovery(true);
        try {
            Listener listener = synchronize(4);

            assertNull(listener.failedCode);
            assertTrue(listener.ended);
        } finally {
            ShelfStateStore.setShelfRebuildRecovery(false);
        }
    }

    @Test
    public void aKeyTheStoreNoLongerKnowsIsRefusedAndTheListenerHearsIt() throws Exception {
        AccountManager.getInstance().load();
        // login() is skipped here: the saved key is one the server refuses, so the sync must end
        // through failedSynchronize with its need-login code.
        AccountManager.getInstance().setAccount("reader@example.com", "AK-READER-EXPIRED");
        AccountManager.getInstance().save();
        Listener listener = synchronize();

        assertEquals(StoreServer.CODE_NEED_LOGIN, listener.failedCode);
    }
}
