package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.model.BookEntry;
import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerTest;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * Issue 13: a viewer opened from the shelf closes (its end broadcast, EndVierwew); the shelf hides
 * the opening's progress and takes the next tap: a book not on the device downloads.
 */
public class ShelfViewerEndTest extends ShelfJobTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aClosedViewerLeavesTheShelfReadyForTheNextBook() throws Exception {
        start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        // the shelf as DelegateViewer leaves it once the licence step has passed (the fade's progress,
        // the XMDF viewer's cover, finishSetup's busy): the licence stand-in refuses, so the test begins behind it
        activity.findViewById(R.id.progress_container).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.library_main_container).setVisibility(View.VISIBLE);
        activity.setBusy(true);

        // the viewer, closed by its shelf button
        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(tmp);
        FxlEpubViewerActivity viewer = controller.get();
        if (!viewer.getBaseController().isVisibleViewerMenu()) {
            viewer.getBaseController().onMenuToggle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        viewer.findViewById(R.id.back_shelf_layout).performClick();
        for (int i = 0; i < 100 && !viewer.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.library_main_container).getVisibility());

        // the next tap: a bought book not on the device downloads
        GridView grid = ((DefaultShelfFragment) activity.getShelfFragment(2)).getView().findViewById(R.id.shelf_grid);
        int position = 0;
        while (!"C1002001".equals(((BookEntry) grid.getAdapter().getItem(position)).getContentsId())) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        awaitDownloaded("C1002001");
    }
}
