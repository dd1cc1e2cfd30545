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

import app.model.DownloadEntry;
import app.model.DownloadRecord;
import app.model.ShelfInfo;
import app.model.SyncRecord;
import app.preference.AccountManager;
import app.shelf.BookShelfDao;
import app.shelf.BookmarkStore;
import app.shelf.DomainListManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import storeserver.StoreServer;

/**
 * Job 2, the StoreService side of the sync: StoreApiClient.requestSynchronize runs the service's
 * synchronize request, which fills the database from the purchase history and ends in
 * StoreSyncListener.endSynchronize, or reports the store's refusal to failedSynchronize.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreServiceSyncTest {
    private Application app;
    private RequestState session;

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
        StoreApiClient client = StoreApiClient.getInstance();
        client.start(app);
        shadowOf(Looper.getMainLooper()).idle();
        Listener listener = new Listener();
        client.removeSyncListener2(listener); // registers the listener with the service
        client.requestSynchronize(session, false, 0);
        assertTrue("sync did not end", listener.done.await(20, TimeUnit.SECONDS));
        return listener;
    }

    /** The account and its key, stored as the boot stores them (the requests carry the key). */
    private void login() throws Exception {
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
        assertNotNull(BookShelfDao.getInstance().getTitleVolume("C1002001"));
        assertTrue(BookShelfDao.getInstance().isVolumePurchased("1001", "002"));
    }

    @Test
    public void aKeyTheStoreNoLongerKnowsIsRefusedAndTheListenerHearsIt() throws Exception {
        AccountManager.getInstance().load();
        AccountManager.getInstance().setAccount("reader@example.com", "AK-READER-EXPIRED");
        AccountManager.getInstance().save();
        Listener listener = synchronize();

        assertEquals(StoreServer.CODE_NEED_LOGIN, listener.failedCode);
    }

    /** The viewer's bookmark sync (PrimaryPlayer's requestSyncBookMark) of volume 1 of title 1002; waits for its end. */
    private void syncBookmarks(int direction) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        StoreApiClient.getInstance().addBookMarkListener(new StoreBookMarkListener.Stub() {
            @Override public void endSyncBookMark() { done.countDown(); }
            @Override public void failedSyncBookMark(String error) { done.countDown(); }
            @Override public void endBookMarkInquiry(int code, String error) { }
            @Override public void failedBookMarkInquiry(String error) { }
            @Override public void endGetReadingBook(int code, String error, DownloadRecord record) { }
            @Override public void failedGetReadingBook(String error) { }
            @Override public void endSetReadingBook() { }
            @Override public void failedSetReadingBook(String error) { }
        });
        StoreApiClient.getInstance().requestSyncBookMark(session, direction, 1002, 1,
                jp.telbevo.reader.common.enumeration.ContentFormat.EPUB_FXL, DownloadEntry.DEFAULT_DATE);
        assertTrue("bookmark sync did not end", done.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aBookmarkMadeOnAnotherDeviceIsFoundByTheViewer() throws Exception {
        login();
        synchronize();
        // the volume as the store and the shelf's database write it (store-data.json)
        String volNo = "001";
        // another device: its viewer saves a bookmark of the volume, its sync sends it up
        SyncRecord mark = new SyncRecord();
        mark.setPrimaryText("C1002001");
        mark.setTag("1002");
        mark.setNote(volNo);
        mark.setSecondaryText("Chapter 2");
        mark.setKind(3);
        BookmarkStore.getInstance().insertBookmark(mark);
        syncBookmarks(2);
        BookShelfDao.getInstance().getDatabase().delete("bookmarks", null, null);

        // this device's sync takes the store's bookmarks; the viewer looks them up by the book's volume
        syncBookmarks(1);
        java.util.List marks = BookmarkStore.getInstance().getShelfBookmarks("1002", volNo, null);
        assertEquals(1, marks.size());
        assertEquals("Chapter 2", ((SyncRecord) marks.get(0)).getSecondaryText());
    }
}
