/*
 * Robolectric tests start the fixed-layout and OMF EPUB viewer activities from the intent
 * EpubViewer.showMenu launches, then drive them with synthesized touches and key events. They
 * check the page index, pager mode, zoom and error dialogs. The helpers build on one another:
 * viewerIntent captures the launch intent, dataUriIntent adds the book's file URI, start sets up
 * the activity, and waitForPage polls until a rendered pager exists. Page turns and zooms settle
 * only as the main looper advances. So tap, doubleTap and pinch each end with frames, which idles
 * the looper and runs the scroll and draw steps before any assertion.
 */
package jp.co.welvimex.android.epubviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.model.DownloadEntry;
import jp.co.welvimex.android.epubviewer.api.AutoBookmark;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util.Page;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.viewer.EpubViewer;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;

/**
 * The EPUB viewers started as the app starts them: the intent EpubViewer sends, with a data URI for
 * a book without DRM.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubViewerJobsTest {
	// helpers are used by app.EpubViewerMenuTest too
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fills ViewerContents with the book's path and format plus flick navigation and slide effect.
	 * It passes them to showMenu from a bare Activity and returns whatever activity intent that
	 * call recorded on it.
	 */
	public static Intent viewerIntent(File book, ContentFormat format) {
		ViewerContents contents = new ViewerContents(new DownloadEntry());
		// Title "101" and volume "1" are the same values the DRM test writes into
		// book_title_volume, so that row and this intent describe one volume.
		contents.setTitleId("101");
		contents.setVolumeNo("1");
		contents.setContentFormat(format);
		contents.setFilePath2(book.getPath());
		ViewerSettings settings = new ViewerSettings();
		settings.setNavigation(ViewerSettings.Navigation.FLICK);
		settings.setPageEffect(ViewerSettings.PageEffect.SLIDE);
		contents.setViewerConfig(settings);
		// The shelf activity exists only so shadowOf(shelf) can record the intent showMenu starts;
		// nothing is really launched.
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		new EpubViewer().showMenu(shelf, contents);
		return shadowOf(shelf).getNextStartedActivity();
	}

	/**
	 * Advances the main looper in 20 ms slices until millis is reached. A call with 600 runs 30
	 * slices, and 610 runs 31 because t goes 0, 20, …, 600. Before layout the width is 0, so only
	 * the looper advances.
	 */
	public static void frames(View view, int millis) {
		for (int t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (view.getWidth() > 0) {
				// the window is not drawn under Robolectric: run the scroll step its drawing runs
				view.computeScroll();
				// Each slice draws into a fresh off-screen bitmap the size of the view, so the
				// view's onDraw runs as it would on screen.
				view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}

	/**
	 * Polls up to 200 times for the container's first child, which must be a PagerSurfaceView or
	 * the cast throws. It returns once the child is laid out and its current page holds a bitmap,
	 * and otherwise fails with an AssertionError.
	 */
	public static PagerSurfaceView waitForPage(Activity activity, int containerId) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup container = activity.findViewById(containerId);
			if (container != null && container.getChildCount() > 0) {
				PagerSurfaceView pager = (PagerSurfaceView) container.getChildAt(0);
				if (pager.getWidth() > 0 && pager.getCurrentPage().hasBitmap()) {
					return pager;
				}
			}
			// idle() runs only tasks already queued on the main looper. The sleep lets real time
			// pass for anything else the page load waits on, at about 4 s over 200 tries.
			Thread.sleep(20);
		}
		throw new AssertionError("page not shown");
	}

	/**
	 * Down and up at one point, 30 ms apart, followed by 600 ms of frames so a page-turn animation
	 * has finished before the caller reads the page index.
	 */
	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		frames(view, 600);
	}

	@Test
	public void drmBookWithoutLicenceShowsTheDrmError() throws Exception {
		// A fixed-layout book whose shelf row marks it DCF; the viewer must show the DRM error
		// string in a dialog.
		File book = TestEpubs.write(tmp.newFile("drm.epub"), true, new String[] { null, null }, 60, 90);
		// the shelf knows the book (by its base name) as a Marlin DCF file: the licence is checked
		app.shelf.DomainListManager.getInstance().init(RuntimeEnvironment.getApplication());
		// Both singletons are initialised against the application before getDatabase() is used for
		// the insert.
		app.shelf.BookShelfDao.getInstance().init(RuntimeEnvironment.getApplication());
		android.content.ContentValues volume = new android.content.ContentValues();
		volume.put("title_id", "101");
		volume.put("vol_no", "1");
		volume.put("title_vol_name", "1");
		volume.put("contents_id", "drm");
		volume.put("drm_type", "DCF");
		app.shelf.BookShelfDao.getInstance().getDatabase().insert("book_title_volume", null, volume);
		// This intent is used as showMenu built it, with no data URI, unlike the other viewer
		// tests.
		Intent intent = viewerIntent(book, ContentFormat.EPUB_FXL);
		assertEquals(FxlEpubViewerActivity.class.getName(), intent.getComponent().getClassName());

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.epub_error_drm),
				errorShown(Robolectric.buildActivity(FxlEpubViewerActivity.class, intent)));
	}

	@Test
	public void brokenBookShowsTheParsersError() throws Exception {
		File book = tmp.newFile("broken.epub");
		// A hand-built archive whose container.xml points at a.opf, but the package document stops
		// inside an item tag with no closing elements, so the OMF viewer must report the parser
		// error.
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(book));
		TestEpubs.put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"a.opf\"/></rootfiles></container>");
		TestEpubs.put(zip, "a.opf", "<package><manifest><item id=\"x\" href=\"x.xhtml\"");
		zip.close();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.epub_error_parser),
				errorShown(Robolectric.buildActivity(OmfEpubViewerActivity.class, dataUriIntent(book, ContentFormat.EPUB_OMF))));
	}

	/**
	 * Runs setup, then polls up to 200 times, idling and sleeping 20 ms, for the latest dialog. It
	 * fails if none appears. The dialog must be an AlertDialog for the cast, and its message text
	 * is returned.
	 */
	private static String errorShown(ActivityController<? extends Activity> controller) throws Exception {
		controller.setup();
		Dialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
			Thread.sleep(20);
		}
		assertNotNull(dialog);
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/**
	 * setup() drives the activity through its creation lifecycle; waitForPage then returns the
	 * pager once a page is rendered.
	 */
	public static PagerSurfaceView start(ActivityController<? extends Activity> controller, int containerId) throws Exception {
		controller.setup();
		return waitForPage(controller.get(), containerId);
	}

	public static Intent dataUriIntent(File book, ContentFormat format) {
		Intent intent = viewerIntent(book, format);
		// Uri.fromFile encodes the path, so a name such as "harbor lights.epub" reaches the viewer
		// with its space encoded.
		intent.setData(Uri.fromFile(book));
		return intent;
	}

	@Test
	public void fixedLayoutBookFromDataUriIsRead() throws Exception {
		// not the first start: the first one opens the viewer menu, which keeps volume keys for the system
		app.preference.ViewerPreference.getInstance().setShowViewerShelfAnnounce(true);
		// Each step below starts from the page the previous step left, so the order matters: 0,
		// then 1, 2, 3, then past the end.
		File book = TestEpubs.write(tmp.newFile("fxl.epub"), true, new String[] { null, null, null, null }, 60, 90);
		ActivityController<FxlEpubViewerActivity> controller =
				Robolectric.buildActivity(FxlEpubViewerActivity.class, dataUriIntent(book, ContentFormat.EPUB_FXL));
		PagerSurfaceView pager = start(controller, R.id.fxl_container);
		FxlEpubViewerActivity activity = controller.get();
		assertEquals(4, pager.getPageCount());
		assertEquals(0, activity.getBaseController().getPageAccess().getCurrentPage());
		assertNotNull(pager.getCurrentPage().getPageBitmapHolder().getFirstBitmap());

		// a tap on the left third of a right-to-left book turns to the next page
		tap(pager, 10, pager.getHeight() / 2f);
		assertEquals(1, activity.getBaseController().getPageAccess().getCurrentPage());

		// a drag to the right (towards the next page of a right-to-left book)
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 40 + i * 50, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 290, y, 0));
		frames(pager, 600);
		assertEquals(2, activity.getBaseController().getPageAccess().getCurrentPage());

		// a volume key turns the page (volume-key mode 2: down is the next page)
		app.preference.ViewerPreference.getInstance().setPageNumber(2);
		long k = SystemClock.uptimeMillis() + 1000;
		activity.dispatchKeyEvent(new android.view.KeyEvent(k, k, android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_VOLUME_DOWN, 0));
		frames(pager, 600);
		assertEquals(3, activity.getBaseController().getPageAccess().getCurrentPage());

		// a turn past the last page opens the after-reading page
		shadowOf(activity).clearNextStartedActivities();
		tap(pager, 10, y);
		Intent after = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebPageViewActivity.class.getName(), after.getComponent().getClassName());
		assertEquals("afterreadingviewerfront", after.getAction());

		// two fingers spread apart zoom the page in; a double tap zooms it out again
		pinch(pager, 160, 235, 60, 80, 120, 160);
		assertTrue(pager.getZoomScale() > 1.5f);
		doubleTap(pager, 150, y);
		assertFalse(pager.isZoomed());
	}

	/**
	 * Two 20 ms presses at one point with the second down 80 ms after the first, short enough to
	 * count as a double tap, then 600 ms of frames.
	 */
	public static void doubleTap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 80, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		frames(view, 600);
	}

	/** Two fingers around (cx, cy), each (dx0, dy0) from it, moving out to (dx1, dy1). */
	public static void pinch(View view, float cx, float cy, float dx0, float dy0, float dx1, float dy1) {
		// Pointer 0 goes down alone, pointer 1 joins at i = 0, both spread over five moves,
		// pointer 1 lifts, then pointer 0. With dx0 = 60 and dx1 = 120, step i = 1 puts the
		// fingers at dx = 72.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - dx0, cy - dy0, 0));
		for (int i = 0; i <= 5; i++) {
			float dx = dx0 + (dx1 - dx0) * i / 5, dy = dy0 + (dy1 - dy0) * i / 5;
			// The pointer index 1 in the action's index bits tells the view that the second
			// finger, not the first, went down or up.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(twoFingers(t, t + 10 + i * 10, action, cx - dx, cy - dy, cx + dx, cy + dy));
		}
		view.dispatchTouchEvent(twoFingers(t, t + 70, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				cx - dx1, cy - dy1, cx + dx1, cy + dy1));
		// After pointer 1 has lifted, the last event is a plain single-pointer up for pointer 0 at
		// its final position.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, cx - dx1, cy - dy1, 0));
		frames(view, 300);
	}

	/**
	 * Builds one touchscreen event with finger pointers 0 and 1, where pointer index 1 carries
	 * (x1, y1). The trailing arguments are meta state, button state, x and y precision, device id,
	 * edge flags, source and flags.
	 */
	private static MotionEvent twoFingers(long down, long time, int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = i == 0 ? y0 : y1;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void fixedLayoutBookWithASpaceInItsFileNameIsRead() throws Exception {
		// The space in the file name must survive the data URI for the fixed-layout viewer to open
		// the book.
		File book = TestEpubs.write(tmp.newFile("harbor lights.epub"), true, new String[] { null, null, null, null }, 60, 90);
		PagerSurfaceView pager = start(Robolectric.buildActivity(FxlEpubViewerActivity.class,
				dataUriIntent(book, ContentFormat.EPUB_FXL)), R.id.fxl_container);
		assertEquals(4, pager.getPageCount());
		assertNotNull(pager.getCurrentPage().getPageBitmapHolder().getFirstBitmap());
	}

	@Test
	public void omfBookWithASpaceInItsFileNameIsRead() throws Exception {
		File book = TestEpubs.write(tmp.newFile("paper birds.epub"), true, new String[] { null, null, null, null }, 60, 90);
		PagerSurfaceView pager = start(Robolectric.buildActivity(OmfEpubViewerActivity.class,
				dataUriIntent(book, ContentFormat.EPUB_OMF)), R.id.content_layout);
		// Only a non-zero page count is required of the OMF viewer here, unlike the exact 4 for
		// fixed layout.
		assertTrue(pager.getPageCount() > 0);
		assertNotNull(pager.getCurrentPage().getPageBitmapHolder().getFirstBitmap());
	}

	@Test
	@Config(qualifiers = "land")
	public void omfComicInLandscapeShowsSpreadsAndDoubleTapTurnsToVerticalScroll() throws Exception {
		// In landscape the four-page book first shows as two spreads; a double tap at the centre
		// switches to single pages in vertical scroll.
		File book = TestEpubs.write(tmp.newFile("omf.epub"), true, new String[] { null, null, null, null }, 60, 90);
		ActivityController<OmfEpubViewerActivity> controller =
				Robolectric.buildActivity(OmfEpubViewerActivity.class, dataUriIntent(book, ContentFormat.EPUB_OMF));
		PagerSurfaceView pager = start(controller, R.id.content_layout);
		assertEquals(PagerSurfaceView.Mode.LANDSCAPE_SPREAD, pager.getmMode());
		assertEquals(2, pager.getPageCount());

		long t = SystemClock.uptimeMillis();
		float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 80, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t + 80, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		frames(pager, 600);
		assertEquals(PagerSurfaceView.Mode.LANDSCAPE_ZOOM, pager.getmMode());
		assertTrue(pager.isVerticalScroll());
		assertEquals(4, pager.getPageCount());

		// the page is fitted to the width and taller than the screen: a tap on the lower third
		// scrolls it down to its foot, the next one turns to the page below
		OmfEpubViewerActivity activity = controller.get();
		app.access.PageAccess pages = activity.getBaseController().getPageAccess();
		Page page = pager.getCurrentPage();
		// A tap 5 px above the bottom edge lands in the lower third for any height over 15 px.
		tap(pager, x, pager.getHeight() - 5);
		// The page's y position must sit within 1 px of its lowest allowed offset, which is more
		// than 100 px above the top, while the page index stays 0.
		assertEquals(page.getCanScaleMinY(), page.getPosition().y, 1);
		assertTrue(page.getCanScaleMinY() < -100);
		assertEquals(0, pages.getCurrentPage());
		tap(pager, x, pager.getHeight() - 5);
		assertEquals(1, pages.getCurrentPage());

		// turned upright, the single page becomes a spread shown at the page being read
		RuntimeEnvironment.setQualifiers("port");
		controller.configurationChange();
		// The configuration change rebuilds the views, so the pager is fetched again instead of
		// reusing the old reference.
		pager = waitForPage(activity, R.id.content_layout);
		assertEquals(PagerSurfaceView.Mode.PORTRAIT_SPREAD, pager.getmMode());
		assertEquals(1, activity.getBaseController().getBookmarkAccess().getCurrentPos().getKind());
	}

	@Test
	@Config(qualifiers = "land")
	public void settingsFromTheSettingsScreenAreApplied() throws Exception {
		// Starts in landscape zoom mode with RGB_565 page bitmaps, then moves to page 2 before the
		// new settings arrive.
		File book = TestEpubs.write(tmp.newFile("settings.epub"), true, new String[] { null, null, null, null }, 60, 90);
		ActivityController<FxlEpubViewerActivity> controller =
				Robolectric.buildActivity(FxlEpubViewerActivity.class, dataUriIntent(book, ContentFormat.EPUB_FXL));
		PagerSurfaceView pager = start(controller, R.id.fxl_container);
		FxlEpubViewerActivity activity = controller.get();
		assertEquals(PagerSurfaceView.Mode.LANDSCAPE_ZOOM, pager.getmMode());
		assertEquals(Bitmap.Config.RGB_565, pager.getCurrentPage().getPageBitmapHolder().getFirstBitmap().getConfig());
		activity.getBaseController().getPageAccess().jumpPage(2);

		// spreads (view mode), full-colour pictures, left/right tap mode, no paging animation
		ViewerSettings settings = new ViewerSettings();
		settings.setSpreadUnchecked(true);
		settings.setShowMargin(true);
		settings.setNavigation(ViewerSettings.Navigation.LRTAP);
		settings.setPageEffect(ViewerSettings.PageEffect.NONE);
		// The settings screen's answer is simulated with request code 1, result code 1 and the
		// settings under the "config" extra; the viewer rebuilds its pager from them.
		activity.onActivityResult(1, 1, new Intent().putExtra("config", settings));
		pager = waitForPage(activity, R.id.fxl_container);
		assertEquals(PagerSurfaceView.Mode.LANDSCAPE_SPREAD, pager.getmMode());
		assertEquals(1, activity.getBaseController().getPageAccess().getCurrentPage());
		assertEquals(Bitmap.Config.ARGB_8888, pager.getCurrentPage().getPageBitmapHolder().getFirstBitmap().getConfig());

		// in a right-to-left book the right side goes back; the page is drawn at once where it ends
		long t = SystemClock.uptimeMillis();
		// Only the looper is idled here, with no computeScroll or draw, so the assertions below
		// see the state the tap leaves before any scroll step runs.
		float x = pager.getWidth() - 5, y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, activity.getBaseController().getPageAccess().getCurrentPage());
		// A one-element array lets the anonymous Canvas record the x shift, keeping only the last
		// translate call.
		final float[] shift = new float[1];
		pager.onDraw(new Canvas(Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				shift[0] = dx;
			}
		});
		// The recorded shift must equal the negated position of the current page within 0.5 px,
		// which means the page is drawn where it ends with no animation offset.
		assertEquals(-pager.getPagePositionX(pager.getCurrentPageIndex()), shift[0], 0.5f);

		// a spread shows both its pages and zooms as one on a double tap
		frames(pager, 400);
		assertNotNull(pager.getCurrentPage().getLeftBitmap());
		assertNotNull(pager.getCurrentPage().getRightBitmap());
		doubleTap(pager, pager.getWidth() / 2f, y);
		assertTrue(pager.isZoomed());
	}
}
