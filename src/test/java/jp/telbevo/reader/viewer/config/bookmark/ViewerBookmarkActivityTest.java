/*
 * Tests the bookmark screen against a working viewer. The shelf environment and database are
 * initialised, CommonViewerTest opens an EPUB viewer over a temporary folder, and the intent the
 * viewer's bookmark button starts is fetched with 256. That intent builds ViewerBookmarkActivity
 * with Robolectric, and adding or choosing bookmarks is done by clicks, with the main looper idled
 * after each. The first test hands the bookmark screen's result back to the viewer itself, pausing
 * and resuming the viewer around receiveResult.
 */
package jp.telbevo.reader.viewer.config.bookmark;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.model.SyncRecord;
import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerTest;
import jp.telbevo.reader.shelf.ShelfTestStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer's bookmark button opens the book's bookmarks; a bookmark is added at the
 * reading position, listed, and choosing it jumps the viewer there.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerBookmarkActivityTest {
    /**
     * Holds the opened book's files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The list the fragment shows now. */
    private static ListView bookmarkList(ViewerBookmarkActivity bookmarks) {
        android.view.ViewGroup frame = bookmarks.findViewById(R.id.viewer_config_contents_frame);
        // The frame's children end with the bookmark list and then the marker list, so the child
        // second from the end holds the bookmark list.
        return frame.getChildAt(frame.getChildCount() - 2).findViewById(R.id.viewer_bookmark_list);
    }

    @Test
    public void addListAndJump() throws Exception {
        // the shelf's database, as the boot opens it
        app.shelf.CommonEnvironment.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        app.shelf.BookShelfDao.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(tmp);
        FxlEpubViewerActivity viewer = controller.get();
        // Page 3 is the reading position the bookmark should record, and the menu is toggled so
        // that its buttons can be clicked.
        viewer.getBaseController().getPageAccess().jumpPage(3);
        viewer.getBaseController().onMenuToggle();
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(2131296448).performClick();
        // The intent the click started, fetched through CommonViewerTest with 256, opens the
        // bookmark screen below.
        Intent open = CommonViewerTest.started(viewer, 256);

        ViewerBookmarkActivity bookmarks = Robolectric.buildActivity(ViewerBookmarkActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = bookmarkList(bookmarks);
        // The book has no bookmarks yet, so the list starts empty.
        assertEquals(0, list.getAdapter().getCount());
        bookmarks.findViewById(R.id.btn_add_bookmark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is fetched again from the frame after the add rather than reused.
        list = bookmarkList(bookmarks);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(3, ((SyncRecord) list.getAdapter().getItem(0)).getKind());

        // back at page 0, choosing the bookmark returns it and the viewer jumps there
        viewer.getBaseController().getPageAccess().jumpPage(0);
        // getView builds the row for position 0, and clicking it chooses that bookmark, which
        // finishes the screen with a result.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bookmarks.isFinishing());
        org.robolectric.shadows.ShadowActivity result = shadowOf(bookmarks);
        // Pause, receiveResult with the screen's code and intent for the request in open, then
        // resume is the order in which an activity gets a result; the idle lets the jump run.
        controller.pause();
        shadowOf(viewer).receiveResult(open, result.getResultCode(), result.getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer was moved to page 0 before the bookmark was chosen, so being at page 3 shows
        // that the jump came from the bookmark.
        assertEquals(3, viewer.getBaseController().getPageAccess().getCurrentPage());
    }

    /** After two adds by touch the frame holds one bookmark list and one Add button. */
    @Test
    public void twoAddsLeaveOneListAndOneAddButton() throws Exception {
        app.shelf.CommonEnvironment.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        app.shelf.BookShelfDao.getInstance().init(org.robolectric.RuntimeEnvironment.getApplication());
        FxlEpubViewerActivity viewer = CommonViewerTest.openViewer(tmp).get();
        // the viewer's menu, its bookmark button
        if (!viewer.getBaseController().isVisibleViewerMenu()) {
            viewer.getBaseController().onMenuToggle();
        }
        // Two seconds of looper time are idled, so delayed menu work finishes before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ShelfTestStart.tap(viewer.findViewById(R.id.footer_bookmark_button));
        ViewerBookmarkActivity bookmarks = Robolectric.buildActivity(ViewerBookmarkActivity.class,
                CommonViewerTest.started(viewer, 256)).setup().get();
        // Add is tapped twice, each time through ShelfTestStart.tap.
        ShelfTestStart.tap(bookmarks.findViewById(R.id.btn_add_bookmark));
        ShelfTestStart.tap(bookmarks.findViewById(R.id.btn_add_bookmark));

        android.view.ViewGroup frame = bookmarks.findViewById(R.id.viewer_config_contents_frame);
        assertEquals(2, frame.getChildCount()); // the bookmark list and the marker list
        // findViewsWithText collects every view in the frame whose text matches the Add button's
        // text, so a count of 1 means the second add created no extra button.
        java.util.ArrayList<android.view.View> buttons = new java.util.ArrayList<>();
        frame.findViewsWithText(buttons, ((android.widget.Button) bookmarks.findViewById(R.id.btn_add_bookmark)).getText(),
                android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, buttons.size());
    }
}
