package jp.telbevo.reader.commonmenu.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.access.PageAccess;
import app.model.DownloadEntry;
import app.viewer.ViewerBaseControl;
import jp.co.welvimex.android.epubviewer.EpubViewerJobsTest;
import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.TestEpubs;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.viewer.EpubViewer;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerDetailConfigActivity;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.telbevo.reader.viewer.config.bookmark.ViewerBookmarkActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The common viewer (ViewerBaseActivity with ViewerBaseControl) over the fixed-layout EPUB
 * viewer, started as EpubViewer starts it from the shelf, on a book without DRM (data URI).
 */
@RunWith(RobolectricTestRunner.class)
public class CommonViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The screen the viewer started for the given request code. */
    public static Intent started(Activity viewer, int requestCode) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        while ((next = shadowOf(viewer).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) {
                return next.intent;
            }
        }
        return null;
    }

    /** The fixed-layout EPUB viewer on a five-page book, as the shelf opens it (EpubViewer). */
    public static ActivityController<FxlEpubViewerActivity> openViewer(TemporaryFolder tmp) throws Exception {
        app.preference.ViewerPreference.getInstance().setShowViewerShelfAnnounce(true);
        File book = TestEpubs.write(tmp.newFile("common.epub"), false, new String[] { null, null, null, null, null }, 60, 90);
        return openViewer(book, "101", "Book 101", false);
    }

    /** The fixed-layout EPUB viewer on a book of volume 1 of the title, as the shelf opens it (autoClose: DelegateViewer sets it for a logged-in account). */
    public static ActivityController<FxlEpubViewerActivity> openViewer(File book, String titleId, String titleName, boolean autoClose) throws Exception {
        ViewerContents contents = new ViewerContents(new DownloadEntry());
        contents.setTitleId(titleId);
        contents.setVolumeNo("1");
        contents.setTitleName(titleName);
        contents.setAutoClose(autoClose);
        return openViewer(book, contents);
    }

    /** The fixed-layout EPUB viewer on the book, with the contents as DelegateViewer fills them from the shelf's entry. */
    public static ActivityController<FxlEpubViewerActivity> openViewer(File book, ViewerContents contents) throws Exception {
        contents.setContentFormat(ContentFormat.EPUB_FXL);
        contents.setFilePath2(book.getPath());
        contents.setEntryPoint(ViewerContents.EntryPoint.SHELF);
        ViewerSettings settings = new ViewerSettings();
        settings.setNavigation(ViewerSettings.Navigation.FLICK);
        settings.setPageEffect(ViewerSettings.PageEffect.SLIDE);
        contents.setViewerConfig(settings);
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        new EpubViewer().showMenu(shelf, contents);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        intent.setData(android.net.Uri.fromFile(book));

        ActivityController<FxlEpubViewerActivity> controller = Robolectric.buildActivity(FxlEpubViewerActivity.class, intent);
        EpubViewerJobsTest.start(controller, R.id.fxl_container);
        return controller;
    }

    @Test
    public void opensBookWithNonNumericTitleId() throws Exception {
        File book = TestEpubs.write(tmp.newFile("alpha.epub"), false, new String[] { null, null, null }, 60, 90);
        ActivityController<FxlEpubViewerActivity> controller = openViewer(book, "A101", "Book A101", false);
        FxlEpubViewerActivity viewer = controller.get();
        assertFalse(viewer.isFinishing());
        assertNotNull(viewer.getBaseController().getPageAccess());
    }

    @Test
    public void menuSeekBarIndexSettingsBookmarksAndClose() throws Exception {
        ActivityController<FxlEpubViewerActivity> controller = openViewer(tmp);
        FxlEpubViewerActivity viewer = controller.get();
        ViewerBaseControl control = viewer.getBaseController();
        PageAccess pages = control.getPageAccess();

        // the menu opens over the page
        control.onMenuToggle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(control.isVisibleViewerMenu());

        // the footer's seek bar jumps to the page under the thumb
        SeekBar seekBar = viewer.findViewById(2131297028);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3);
        seek.onProgressChanged(seekBar, 3, true);
        seek.onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pages.getCurrentPage());

        // the index button shows the book's table of contents
        viewer.findViewById(2131296761).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // the settings button (no inline font panel for a fixed-layout book) opens the settings screen
        viewer.findViewById(2131296544).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent config = started(viewer, 1);
        assertEquals(ViewerDetailConfigActivity.class.getName(), config.getComponent().getClassName());
        assertNotNull(config.getSerializableExtra("config"));
        controller.pause().resume();

        // the bookmark button opens the book's bookmarks with the current position
        viewer.findViewById(2131296448).performClick();
        Intent bookmarks = started(viewer, 256);
        assertEquals(ViewerBookmarkActivity.class.getName(), bookmarks.getComponent().getClassName());
        assertNotNull(bookmarks.getParcelableExtra("config_bookmark"));

        // the top bar's shelf button closes the menu, plays the bookmark ribbon (the auto-bookmark)
        // and ends the viewer, telling the shelf
        controller.pause().resume();
        if (!control.isVisibleViewerMenu()) {
            control.onMenuToggle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        viewer.findViewById(R.id.back_shelf_layout).performClick();
        for (int i = 0; i < 100 && !viewer.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(viewer.isFinishing());
        controller.pause().stop().destroy();
        boolean ended = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            ended |= (RuntimeEnvironment.getApplication().getPackageName() + "EndVierwew").equals(i.getAction());
        }
        assertTrue(ended);
    }
}
