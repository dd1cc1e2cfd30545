/*
 * Runs real book downloads end to end: DownloadManager queues each entry,
 * ContentsDownloaderService is bound in process, and its downloader fetches content from
 * StoreServer into the files folder. Setup prepares the environment, database and API client, logs
 * in, saves the account and syncs the titles, so every test starts with a bought library. Each
 * test enqueues ids through the enqueue helper and waits on a Recorder. It then compares saved
 * files with the server's bytes or checks the wait list, the partial file, the recorded status or
 * the licence step. tearDown cancels whatever is still running or queued.
 */
package jp.telbevo.reader.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import app.model.DownloadEntry;
import app.preference.AccountManager;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DownloadListener;
import app.shelf.DownloadManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import com.intertrust.wasabi.ErrorCodeException;
import jp.telbevo.reader.service.common.FailureReason;
import shelf.DrmLicenseManager;
import storeserver.StoreServer;

/**
 * DownloadManager.enqueueDownload → ContentsDownloaderService → ContentsDownloader.run()
 * against the store stand-in, and the rules it rests on (one shelf download at a time, Range
 * resume, restart after 416, the DRM licence step refused by the Wasabi stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {
    private Application app;
    private StoreServer server;
    private BookShelfDao dao;
    private DownloadManager manager;

    /** Records one contents id's events; done counts down on completion or failure. */
    static class Recorder implements DownloadListener {
        /**
         * A count of one, so the first end event, completion or failure, releases await.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Sizes are added on the downloader thread and read by the test thread, hence a
         * copy-on-write list.
         */
        final List<Long> progress = new CopyOnWriteArrayList<>();
        /**
         * Written on the downloader thread and read after await; volatile makes those writes
         * visible to the test thread.
         */
        volatile boolean completed;
        volatile FailureReason failure;
        /** The thread the end came on (the service's downloader, which then goes on to the next queued item). */
        volatile Thread thread;

        @Override public void onStarted(String contentsId, String titleName, int shelfId) { }
        @Override public void onProgress(String contentsId, long size, String titleName, int shelfId) { progress.add(size); }
        @Override public void onCompleted(String contentsId, String titleName, int shelfId, DownloadManager.ShelfCategory category) {
            // completed is true only if no failure was recorded earlier for the same id.
            completed = failure == null;
            thread = Thread.currentThread();
            done.countDown();
        }
        @Override public void onFailed(String contentsId, FailureReason reason) {
            failure = reason;
            done.countDown();
        }
        @Override public void onFatalError() { }

        void await() throws InterruptedException {
            // Each wait is bounded at 20 seconds; a download that never ends fails with this
            // message instead of hanging the run.
            assertTrue("download did not end", done.await(20, TimeUnit.SECONDS));
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StoreServer.start();
        server.reset();
        // the download service is bound in the app's own process
        ContentsDownloaderService service = Robolectric.buildService(ContentsDownloaderService.class).create().get();
        // The action is the service interface's class name plus the app's package, the same action
        // the unbindable test blocks; only this intent gets the binder.
        Intent intent = new Intent(IContentsDownloaderService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ContentsDownloaderService.class), service.onBind(intent));

        CommonEnvironment.initialize(app);
        dao = BookShelfDao.getInstance();
        dao.init(app);
        StoreApiClient.getInstance().init(app);
        RequestState session = new RequestState();
        // the account and its key, stored as the boot stores them (the requests carry the key)
        AccountManager.getInstance().load();
        // The key returned by login is stored with the user before saving, and the session is
        // restored for that user afterwards.
        AccountManager.getInstance().setAccount("reader@example.com",
                StoreApiClient.getInstance().login(session, "reader@example.com", "reader-pass-1"));
        AccountManager.getInstance().save();
        StoreApiClient.getInstance().restoreSession("reader@example.com");
        // Syncing after the session is restored fills the database with the volumes the tests look
        // up by contents id.
        dao.syncContents(session);

        manager = DownloadManager.getInstance();
        manager.attach(app);
        // Idling after attach runs whatever it queued on the main looper, so the manager is ready
        // before any enqueue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Cancelling everything keeps a running or queued download from carrying into the next
        // test.
        manager.cancelAll(app);
    }

    /**
     * The recorder is registered before enqueueDownload so no early event is missed; the stored
     * volume goes to the default shelf as a shelf download under the files folder.
     */
    private Recorder enqueue(String contentsId) throws Exception {
        Recorder recorder = new Recorder();
        manager.addListener(contentsId, recorder);
        DownloadEntry entry = dao.getTitleVolume(contentsId);
        manager.enqueueDownload(entry, dao.getDefaultShelfId(), app.getFilesDir().getPath(),
                DownloadManager.DownloadSource.SHELF, DownloadManager.ShelfCategory.SHELF, "");
        return recorder;
    }

    /**
     * The part path is built from the id, the volume's contents version and the environment's tmp
     * folder, where the downloader keeps an unfinished file.
     */
    private File partFile(String contentsId) throws Exception {
        DownloadEntry entry = dao.getTitleVolume(contentsId);
        return new File(CommonEnvironment.makeTmpFilePath(contentsId, entry.getContentsVersion(),
                CommonEnvironment.getEnvironmentModel().getTmpDir()));
    }

    /**
     * Reads the file at the storage path the database records for the volume.
     */
    private byte[] savedFile(String contentsId) throws Exception {
        return Files.readAllBytes(new File(dao.getTitleVolume(contentsId).getStoragePath()).toPath());
    }

    @Test
    public void aPurchasedBookIsDownloadedWithProgressAndRecordedAsComplete() throws Exception {
        Recorder recorder = enqueue("C1001001");
        recorder.await();

        assertTrue(recorder.completed);
        byte[] expected = server.contentBytes("C1001001");
        assertArrayEquals(expected, savedFile("C1001001"));
        // At least one progress event must have come before completion.
        assertFalse(recorder.progress.isEmpty());
        assertEquals(DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE, dao.getTitleVolume("C1001001").getDownloadState());
        // Once the download completes, its part file must be gone.
        assertFalse(partFile("C1001001").exists());
    }

    @Test
    public void aSecondShelfDownloadWaitsForTheFirst() throws Exception {
        Recorder first = enqueue("C1001001");
        Recorder second = enqueue("C1001002");
        // Checked right after enqueuing: the second id waits while the first downloads, since one
        // shelf download runs at a time.
        assertTrue(manager.getWaitIds().contains("C1001002"));

        first.await();
        second.await();
        assertTrue(first.completed && second.completed);
        assertArrayEquals(server.contentBytes("C1001002"), savedFile("C1001002"));
        // When both have ended, no id is left waiting.
        assertTrue(manager.getWaitIds().isEmpty());
    }

    @Test
    public void aQueuedDownloadStaysQueuedWhenTheServiceCannotBeBoundAndLaterDownloadsStillRun() throws Exception {
        Recorder first = enqueue("C1001001");
        Recorder second = enqueue("C1001002");
        // the download service cannot be bound when the first download ends
        shadowOf(app).declareActionUnbindable(IContentsDownloaderService.class.getName());
        first.await();
        // Joining the thread the completion came on waits out its attempt at the next queued item,
        // so the wait list is read after that attempt.
        first.thread.join(20000);
        assertTrue(manager.getWaitIds().contains("C1001002"));

        // bound again: the next shelf download starts, and at its end the one still queued
        ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).getUnbindableActions().clear();
        // With binding restored, a third download starts; the second still waiting must follow it,
        // proving the failed bind left it queued.
        Recorder third = enqueue("C1002001");
        third.await();
        second.await();
        assertTrue(third.completed && second.completed);
        assertArrayEquals(server.contentBytes("C1001002"), savedFile("C1001002"));
    }

    @Test
    public void aQueuedDownloadCancelledLeavesTheQueue() throws Exception {
        Recorder first = enqueue("C1001001");
        enqueue("C1001002");
        // Cancelling a queued id removes it from the wait list at once, while the first is still
        // downloading.
        manager.cancelDownload("C1001002");
        assertFalse(manager.getWaitIds().contains("C1001002"));
        first.await();
        // After the first ends, the cancelled id must neither be running nor queued again.
        assertFalse(manager.isDownloadingOrQueued("C1001002"));
    }

    @Test
    public void aResumedDownloadAsksOnlyForTheMissingBytes() throws Exception {
        byte[] expected = server.contentBytes("C1001002");
        // 10000 zero bytes are written as the already-downloaded part; the resume must fetch only
        // bytes 10000 onwards.
        int kept = 10000;
        // a part left by an interrupted download: its bytes are kept, the rest comes by Range
        File part = partFile("C1001002");
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(new byte[kept]);
        }
        // The RESUME status has the downloader keep the part file and request the rest.
        dao.updateDownloadStatus("C1001002", DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME);

        Recorder recorder = enqueue("C1001002");
        recorder.await();

        assertTrue(recorder.completed);
        byte[] saved = savedFile("C1001002");
        assertEquals(expected.length, saved.length);
        // The first 10000 bytes are still zeros, not the server's bytes, so they were not fetched
        // again; a full restart would have replaced them.
        assertArrayEquals(new byte[kept], Arrays.copyOfRange(saved, 0, kept));
        assertArrayEquals(Arrays.copyOfRange(expected, kept, expected.length), Arrays.copyOfRange(saved, kept, saved.length));
    }

    @Test
    public void aPartPastTheEndIsDroppedAndTheDownloadStartsAgain() throws Exception {
        byte[] expected = server.contentBytes("C1001001");
        File part = partFile("C1001001");
        part.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
            // A part one byte longer than the content asks for a range past its end; it must be
            // dropped and the whole file fetched again.
            out.write(new byte[expected.length + 1]);
        }
        dao.updateDownloadStatus("C1001001", DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME);

        Recorder recorder = enqueue("C1001001");
        recorder.await();

        assertTrue(recorder.completed);
        assertArrayEquals(expected, savedFile("C1001001"));
    }

    @Test
    public void aBookNotBoughtIsRefused() throws Exception {
        // Saved directly into the database without coming from the sync, so the store holds no
        // purchase for this volume.
        DownloadEntry notBought = new DownloadEntry();
        notBought.setTitleId("1001");
        notBought.setPublisher("003");
        notBought.setContentsId("C1001003");
        notBought.setTitleName("Harbor Lights 3");
        dao.saveTitleVolume(notBought);

        Recorder recorder = enqueue("C1001003");
        // A second download queued behind the refused one checks that the failure frees the shelf
        // slot.
        Recorder next = enqueue("C1001001");
        recorder.await();

        // 15 is the failure reason code expected for this refusal.
        assertEquals(15, recorder.failure.getReason());
        // the failed download gives the shelf slot to the queued one
        next.await();
        assertTrue(next.completed);
        // The refused volume must not be recorded as complete.
        assertFalse(dao.getTitleVolume("C1001003").getDownloadState() == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE);
    }

    @Test
    public void theDrmLicenceIsRefusedByTheLicenceServer() throws Exception {
        DownloadEntry entry = dao.getTitleVolume("C1002001");
        // The DCF format type sends this volume through the licence step after its file arrives.
        entry.setFormatType(DownloadEntry.FormatType.DCF);
        dao.saveTitleVolume(entry);

        Recorder recorder = enqueue("C1002001");
        recorder.await();

        // the file is downloaded; the licence step asks the store for a token, and the Wasabi
        // stand-in's licence server refuses it
        assertTrue(recorder.completed);
        assertTrue(server.requests().contains("licenseTokenCmd"));
        // DrmLicenseManager keeps the last error code, which must be the server-refused code, and
        // no licence exists for the content id built from 1002 and 001.
        assertEquals(ErrorCodeException.ERROR_SERVER_REFUSED, DrmLicenseManager.getLastErrorCode());
        assertFalse(DrmLicenseManager.getInstance().checkLicense(DrmLicenseManager.buildContentId("1002", "001", false)));
    }
}
