/*
 * Drives a font download end to end under Robolectric. setUp resets the StoreServer, binds a real
 * FontDownloaderService instance to the IFontDownloaderService intent, and starts FontManager.
 * download() then registers a Recorder, requests one font and pumps the main looper until
 * onCompleted fires. The success test checks every entry of the server's zip against the font
 * folder by name and size. The failure test asks for a name the server lacks and expects a failure
 * reason and an emptied folder.
 */
package jp.telbevo.reader.service.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.ParcelableItem;
import app.shelf.CommonEnvironment;
import app.shelf.FontDownloadListener;
import app.shelf.FontManager;
import app.shelf.RequestState;
import jp.telbevo.reader.service.common.FailureReason;
import storeserver.StoreServer;

/**
 * FontManager → FontDownloaderService: the font zip is downloaded from the store stand-in
 * and unzipped into the font folder; an unknown font is reported as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {
    private Application app;
    private StoreServer server;

    /**
     * Its fields are volatile so the polling loop on the test thread sees writes made by whichever
     * thread delivers the callbacks.
     */
    static class Recorder implements FontDownloadListener {
        volatile boolean completed;
        volatile FailureReason failure;

        @Override public void onStarted(ParcelableItem item) { }
        @Override public void onCompleted() { completed = true; }
        @Override public void onProgress(ParcelableItem item, long inProgress) { }
        /**
         * download() waits only on completed, so the failure test can pass only if onCompleted
         * also follows onFailed.
         */
        @Override public void onFailed(ParcelableItem item, FailureReason reason) { failure = reason; }
        @Override public void information(List list) { }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StoreServer.start();
        server.reset();
        FontDownloaderService service = Robolectric.buildService(FontDownloaderService.class).create().get();
        Intent intent = new Intent(IFontDownloaderService.class.getName()).setPackage(app.getPackageName());
        // Robolectric returns this binder for any bindService call with a matching intent, so
        // FontManager talks to the in-process service built above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FontDownloaderService.class), service.onBind(intent));
        CommonEnvironment.initialize(app);
        FontManager.getInstance().ensureStarted(app);
        // Running the main looper's pending work, such as the service connection posted by
        // ensureStarted, before any download is requested.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Recorder download(String fontName) throws Exception {
        Recorder recorder = new Recorder();
        FontManager.getInstance().registerListener(recorder);
        ArrayList<ParcelableItem> fonts = new ArrayList<>();
        fonts.add(new ParcelableItem(fontName));
        FontManager.getInstance().startDownloads(new RequestState(), fonts);
        // Each pass idles the main looper so posted callbacks run, then sleeps 20 ms for
        // background work; after 20 seconds the assert below fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!recorder.completed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("font download did not end", recorder.completed);
        return recorder;
    }

    @Test
    public void theFontZipIsUnzippedIntoTheFontFolder() throws Exception {
        String name = "TsukuMinPr6N";
        Recorder recorder = download(name);

        assertEquals(null, recorder.failure);
        File fontDir = CommonEnvironment.getInstance().getFontDir();
        byte[] zip = server.fontBytes(name);
        assertNotNull(zip);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                File unzipped = new File(fontDir, e.getName());
                assertTrue(unzipped.getName(), unzipped.exists());
                // When a streamed entry's size is unknown (-1), the expected value becomes the
                // file's own length, so only existence is checked for it.
                assertEquals(e.getSize() < 0 ? unzipped.length() : e.getSize(), unzipped.length());
            }
        }
    }

    @Test
    public void aFontTheServerDoesNotHaveFails() throws Exception {
        Recorder recorder = download("NoSuchFont");

        assertNotNull(recorder.failure);
        // HTTP 404 is reported as the unexpected-response reason, and the font folder is cleared
        assertEquals(15, recorder.failure.getReason());
        File fontDir = CommonEnvironment.getInstance().getFontDir();
        long end = System.currentTimeMillis() + 5000;
        // The folder is cleared asynchronously, so the test polls for up to 5 seconds; list()
        // returning null (no directory) also counts as cleared.
        while (System.currentTimeMillis() < end && fontDir.list() != null && fontDir.list().length > 0) {
            Thread.sleep(20);
        }
        String[] left = fontDir.list();
        assertFalse(left != null && left.length > 0);
    }
}
