package jp.co.welvimex.android.epubviewer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.co.welvimex.android.epubviewer.EpubViewerJobsTest;
import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.TestEpubs;
import jp.co.welvimex.android.epubviewer.api.AutoBookmark;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;

/**
 * The common-menu hooks, the table of contents and the reading position of the EPUB viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubViewerMenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void commonMenuHooksTocAndReadingProgress() throws Exception {
		// not the first start, which opens the menu by itself
		app.preference.ViewerPreference.getInstance().setShowViewerShelfAnnounce(true);
		File book = TestEpubs.write(tmp.newFile("menu.epub"), false, new String[] { null, null, null, null, null }, 60, 90);
		ActivityController<FxlEpubViewerActivity> controller = Robolectric.buildActivity(FxlEpubViewerActivity.class,
				EpubViewerJobsTest.dataUriIntent(book, ContentFormat.EPUB_FXL));
		PagerSurfaceView pager = EpubViewerJobsTest.start(controller, R.id.fxl_container);
		FxlEpubViewerActivity activity = controller.get();

		app.access.PageAccess pages = activity.getBaseController().getPageAccess();
		assertEquals(4, pages.getContentsMax());
		pages.jumpPage(2);
		pages.nextPage();
		assertEquals(3, pages.getCurrentPage());
		pages.prevPage();
		app.model.SyncRecord position = activity.getBaseController().getBookmarkAccess().getCurrentPos();
		assertEquals(2, position.getKind());
		assertEquals(50.0, position.getRating(), 0.01);

		// a tap in the middle opens the viewer menu; its contents button shows the table of
		// contents, and a row jumps to its page
		EpubViewerJobsTest.tap(pager, pager.getWidth() / 2f, pager.getHeight() / 2f);
		activity.findViewById(R.id.footer_home_button).performClick();
		Dialog toc = ShadowDialog.getLatestDialog();
		assertTrue(toc.isShowing());
		ListView list = toc.findViewById(R.id.bl_epub_nav_list);
		assertEquals(5, list.getAdapter().getCount());
		shadowOf(list).performItemClick(4);
		assertEquals(4, pages.getCurrentPage());
		assertTrue(!toc.isShowing());
		// the page left (2) is kept for the menu's page-back button
		assertEquals(1, activity.getBaseController().getJumpMode());

		// the menu's read-mode button turns the book to vertical scrolling, on the same page
		EpubViewerJobsTest.tap(pager, pager.getWidth() / 2f, pager.getHeight() / 2f);
		activity.findViewById(R.id.footer_shelf_button).performClick();
		pager = EpubViewerJobsTest.waitForPage(activity, R.id.fxl_container);
		assertTrue(pager.isVerticalScroll());
		assertEquals(4, pages.getCurrentPage());

		// leaving the viewer saves the position as the auto-bookmark (title id, volume) and as the
		// reading progress (page, percent)
		controller.pause();
		assertEquals(4, AutoBookmark.query(activity, "101", "1").getNowPage());
		app.model.DownloadRecord reading = app.shelf.BookmarkStore.getInstance().getReadingBook("101", "1");
		assertEquals(4, reading.getVolume());
		assertEquals(100, reading.getPageCount());
	}
}
