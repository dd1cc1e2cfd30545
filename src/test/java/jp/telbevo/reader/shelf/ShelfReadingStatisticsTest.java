/*
 * Closing a viewer opened over a running shelf must leave exactly one reading-statistics record in
 * the app's private kinesis directory, and that record's JSON must carry title_id 101. The shelf
 * starts first so it is there when the viewer closes; the viewer is opened from files in a
 * temporary folder, its menu is shown so the back-to-shelf button can be tapped, and the record is
 * then polled for.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerTest;
import jp.telbevo.reader.main.MainProcessActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * A viewer closed over the shelf broadcasts its reading statistics, and the
 * shelf submits them to the Kinesis stream that resources.properties names (the stand-in keeps
 * the record on disk).
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfReadingStatisticsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aClosedViewersStatisticsGoToTheKinesisStream() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShelfTestStart.database();
        ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, null, null);

        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(tmp);
        FxlEpubViewerActivity viewer = controller.get();
        // onMenuToggle flips the menu, so it is called only when the menu is hidden.
        if (!viewer.getBaseController().isVisibleViewerMenu()) {
            viewer.getBaseController().onMenuToggle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        viewer.findViewById(R.id.back_shelf_layout).performClick();
        // Gives the viewer up to 100 rounds of 100 ms of looper time to finish before it is torn
        // down.
        for (int i = 0; i < 100 && !viewer.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();

        File dir = app.getDir("kinesis", Context.MODE_PRIVATE);
        ShelfTestStart.await(() -> {
            File[] records = dir.listFiles((d, name) -> name.startsWith("reading_statistics-"));
            return records != null && records.length == 1
                    && new String(Files.readAllBytes(records[0].toPath())).contains("\"title_id\":\"101\"");
        });
    }
}
