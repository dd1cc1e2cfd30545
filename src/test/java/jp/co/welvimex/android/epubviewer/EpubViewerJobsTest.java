package jp.co.welvimex.android.epubviewer;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.model.DownloadEntry;
import jp.co.welvimex.android.epubviewer.api.AutoBookmark;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.view.PagerSurfaceView;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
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

	public static Intent viewerIntent(File book, ContentFormat format) {
		ViewerContents contents = new ViewerContents(new DownloadEntry());
		contents.setTitleId("101");
		contents.setVolumeNo("1");
		contents.setContentFormat(format);
		contents.setFilePath2(book.getPath());
		ViewerSettings settings = new ViewerSettings();
		settings.setNavigation(ViewerSettings.Navigation.FLICK);
		settings.setPageEffect(ViewerSettings.PageEffect.SLIDE);
		contents.setViewerConfig(settings);
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		new EpubViewer().showMenu(shelf, contents);
		return shadowOf(shelf).getNextStartedActivity();
	}

	public static void frames(View view, int millis) {
		for (int t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (view.getWidth() > 0) {
				// the window is not drawn under Robolectric: run the scroll step its drawing runs
				view.computeScroll();
				view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
			}
		}
	}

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
			Thread.sleep(20);
		}
		throw new AssertionError("page not shown");
	}

	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		frames(view, 600);
	}

	@Test
	public void drmBookWithoutLicenceShowsTheDrmError() throws Exception {
		File book = TestEpubs.write(tmp.newFile("drm.epub"), true, new String[] { null, null }, 60, 90);
		Intent intent = viewerIntent(book, ContentFormat.EPUB_FXL);
		assertEquals(FxlEpubViewerActivity.class.getName(), intent.getComponent().getClassName());

		Robolectric.buildActivity(FxlEpubViewerActivity.class, intent).setup();
		Dialog dialog = null;
		for (int i = 0; i < 200 && dialog == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
			Thread.sleep(20);
		}
		assertNotNull(dialog);
		assertEquals(RuntimeEnvironmentString(R.string.epub_error_drm),
				shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	private static String RuntimeEnvironmentString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	public static PagerSurfaceView start(ActivityController<? extends Activity> controller, int containerId) throws Exception {
		controller.setup();
		return waitForPage(controller.get(), containerId);
	}

	public static Intent dataUriIntent(File book, ContentFormat format) {
		Intent intent = viewerIntent(book, format);
		intent.setData(Uri.fromFile(book));
		return intent;
	}

	@Test
	public void fixedLayoutBookFromDataUriIsRead() throws Exception {
		// not the first start: the first one opens the viewer menu, which keeps volume keys for the system
		app.preference.ViewerPreference.getInstance().setShowViewerShelfAnnounce(true);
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

		// double tap zooms the page in
		long t2 = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t2, t2, MotionEvent.ACTION_DOWN, 150, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t2, t2 + 20, MotionEvent.ACTION_UP, 150, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t2 + 80, t2 + 80, MotionEvent.ACTION_DOWN, 150, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t2 + 80, t2 + 100, MotionEvent.ACTION_UP, 150, y, 0));
		frames(pager, 600);
		assertTrue(pager.isZoomed());
	}

	@Test
	@Config(qualifiers = "land")
	public void omfComicInLandscapeShowsSpreadsAndDoubleTapTurnsToVerticalScroll() throws Exception {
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
	}

	@Test
	public void settingsFromTheSettingsScreenAreApplied() throws Exception {
		File book = TestEpubs.write(tmp.newFile("settings.epub"), true, new String[] { null, null, null }, 60, 90);
		ActivityController<FxlEpubViewerActivity> controller =
				Robolectric.buildActivity(FxlEpubViewerActivity.class, dataUriIntent(book, ContentFormat.EPUB_FXL));
		PagerSurfaceView pager = start(controller, R.id.fxl_container);
		FxlEpubViewerActivity activity = controller.get();
		activity.getBaseController().getPageAccess().jumpPage(1);

		// left/right tap mode: in a right-to-left book the right side goes back
		ViewerSettings settings = new ViewerSettings();
		settings.setNavigation(ViewerSettings.Navigation.LRTAP);
		settings.setPageEffect(ViewerSettings.PageEffect.NONE);
		activity.onActivityResult(1, 1, new Intent().putExtra("config", settings));
		tap(pager, pager.getWidth() - 5, pager.getHeight() / 2f);
		assertEquals(0, activity.getBaseController().getPageAccess().getCurrentPage());
	}
}
