/*
 * Opens a text book the way the shelf opens it and checks the viewer's inline font panel from end
 * to end. The test writes a small book file, gives it contents and settings, and stores
 * FONT_SIZE_3 as the reader's font size. XMDFViewer.showMenu then starts the viewer, and the test
 * builds that viewer from the intent the shelf activity recorded. In the viewer it toggles the
 * menu, opens the panel, presses plus, and expects the stored preference to read FONT_SIZE_4. Back
 * must then close the panel. The main looper is idled between steps so that posted UI work has run
 * before each click or check.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.app.Activity;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.model.DownloadEntry;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The common viewer's inline font size and margin panel, which only a text book has
 * (the XMDF viewer's CharSettingAccess).
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerSettingPanelTest {
    /**
     * Each test gets a fresh directory that is removed afterwards, so the book file never carries
     * over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xmdfTextInlineFontPanelChangesTheFontSize() throws Exception {
        // a text book opened as the shelf opens it (XMDFViewer), over the libtelbevo stand-in
        File book = tmp.newFile("text.zbf");
        java.nio.file.Files.writeString(book.toPath(), "page=one\npage=two\n");
        ViewerContents contents = new ViewerContents(new DownloadEntry());
        contents.setFilePath2(book.getAbsolutePath());
        contents.setEntryPoint(ViewerContents.EntryPoint.SHELF);
        contents.setContentFormat(ContentFormat.XMDF);
        contents.setTitleId("100");
        contents.setVolumeNo("1");
        ViewerSettings settings = new ViewerSettings();
        // The format must be XMDF_TEXT, since only a text book has this panel. Starting at
        // FONT_SIZE_3 means one press of plus should give FONT_SIZE_4.
        settings.setContentFormat(ViewerSettings.ContentFormat.XMDF_TEXT);
        settings.setFontSize(ViewerSettings.FontSize.FONT_SIZE_3);
        settings.setMargin(ViewerSettings.MarginSize.MARGIN_STANDARD);
        settings.setDirection(ViewerSettings.Direction.VERTICAL);
        contents.setViewerConfig(settings);
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        // the reader's stored font size
        app.preference.ViewerPreference.getInstance().setFontSize(shelf, ViewerSettings.FontSize.FONT_SIZE_3);
        app.preference.ViewerPreference.getInstance().saveSettings(shelf);
        // showMenu only starts an activity from the shelf, so the next line has to take the
        // recorded intent and build the viewer from it.
        new jp.telbevo.reader.viewer.XMDFViewer().showMenu(shelf, contents);
        ViewerBaseActivity viewer = Robolectric.buildActivity(jp.co.welrirel.android.xmdfBook.ViewerActivity.class,
                shadowOf(shelf).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the settings button of a text book opens the inline panel; plus makes the text larger
        viewer.getBaseController().onMenuToggle();
        // Moves the looper clock on by one second so that delayed menu steps run before the
        // settings button is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        viewer.findViewById(2131296544).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Checked before plus is pressed, because a click on a hidden panel would prove nothing.
        assertTrue(viewer.isVisibleFontMenu());
        viewer.findViewById(R.id.viewer_setting_font_size_plus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The value is read back from the viewer preference file under the FONT_SIZE_PREF key. The
        // default "" makes a missing value fail the assertion.
        assertEquals("FONT_SIZE_4", app.shelf.BLPreferenceManager.getInstance().getString2(
                viewer.getString(R.string.FONT_SIZE_PREF), "", app.shelf.BLPreferenceManager.PrefFileType.VIEWER_PREFERENCE));
        viewer.onBackPressed();
        // Back closes only the panel, which is why the viewer can still be asked about the panel
        // afterwards.
        assertFalse(viewer.isVisibleFontMenu());
    }
}
