package jp.co.gartevex.ttt.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.model.DownloadEntry;
import jp.co.gartevex.ttt.core7.BookCore;
import jp.co.gartevex.ttt.core7.BookState;
import app.access.PageAccess;
import app.model.SyncRecord;
import app.shelf.CommonEnvironment;
import jp.co.welrirel.android.xmdf.app.WebSearchDialog;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.telbevo.reader.viewer.config.bookmark.ViewerBookmarkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Phoenix viewer started with the intent it reads: viewerContents (its file path is the book) and the shop id. */
@RunWith(RobolectricTestRunner.class)
public class PhoenixViewerTest {

    static Intent intent(String shopId) {
        Context c = RuntimeEnvironment.getApplication();
        // the boot (MainProcessActivity) sets up the environment before any viewer opens
        CommonEnvironment.initialize(c);
        ViewerContents contents = new ViewerContents(new DownloadEntry());
        contents.setTitleId("101");
        contents.setVolumeNo("1");
        contents.setFilePath("/data/books/101/1");
        contents.setViewerConfig(new ViewerSettings());
        Intent intent = new Intent(c, PhoenixViewer.class)
                .putExtra("viewerContents", contents);
        if (shopId != null) {
            intent.putExtra(c.getString(R.string.vj_intent_dataname_shopid), shopId);
        }
        return intent;
    }

    /** A book from a shop; the shop check refuses it (the stand-in shows no book to be the shop's). */
    @Test
    public void openRefusedByTheShopCheck() {
        PhoenixViewer a = Robolectric.buildActivity(PhoenixViewer.class, intent("shop1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.vj_dialog_message_denybook),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // its only button closes the viewer
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    /** Starts the viewer with a book that names no shop and waits for its load thread to end. */
    static PhoenixViewer open() throws InterruptedException {
        PhoenixViewer a = Robolectric.buildActivity(PhoenixViewer.class, intent(null)).setup().get();
        View progress = a.findViewById(R.id.LinearLayoutProgressHolder);
        for (int i = 0; i < 250 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    /** The centre key, released a moment after the last key (the viewer ignores keys older than its last zoom). */
    static KeyEvent enter() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        long now = android.os.SystemClock.uptimeMillis();
        return new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
    }

    /** Without a shop id the load thread runs its phase; the first display deploys the common menu. */
    @Test
    public void openLoadsBehindTheProgress() throws Exception {
        PhoenixViewer a = open();
        assertEquals(View.GONE, a.findViewById(R.id.LinearLayoutProgressHolder).getVisibility());
        assertNotNull(a.getBaseController().getPageAccess());
    }

    /** Page turns and a percent jump through the common menu, zoom by key, the table of contents, a bookmark jump. */
    @Test
    public void pagesZoomTocAndJumps() throws Exception {
        PhoenixViewer a = open();
        PageAccess pages = a.getBaseController().getPageAccess();
        assertEquals(PageAccess.PageUnit.PERCENT, pages.getPerType());
        assertEquals(100, pages.getContentsMax());
        pages.nextPage();
        pages.prevPage();
        pages.jumpPage(50);
        assertEquals(0, pages.getCurrentPage());
        a.dispatchKeyEvent(enter());
        assertTrue(a.isContentsZooming());
        a.dispatchKeyEvent(enter());
        assertFalse(a.isContentsZooming());
        SyncRecord here = a.getBaseController().getBookmarkAccess().getCurrentPos();
        assertEquals(0, here.getKind());
        a.getBaseController().getBookmarkAccess().jumpToBookmark(here);
        a.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // the menu's table-of-contents button opens the index dialog
        a.findViewById(2131296761).performClick();
        AlertDialog toc = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(2130903079).length,
                toc.getListView().getAdapter().getCount());
    }

    /** The selection menu (dictionary look-up, memo), a marker, and a search through the common menu. */
    @Test
    public void selectionMenuSearchAndMarkers() throws Exception {
        PhoenixViewer a = open();
        a.findViewById(R.id.char_cancel).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebSearchDialog);
        a.findViewById(R.id.char_copy).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.marker_memo_text));
        a.findViewById(R.id.char_select).performClick();
        // the book has no hit for the word: the not-found toast
        a.getBaseController().searchText("word");
        assertEquals(a.getString(R.string.WD0815), ShadowToast.getTextOfLatestToast());
        // the menu's bookmark button opens the bookmark list at the viewer's position
        a.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(2131296448).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewerBookmarkActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(0, ((SyncRecord) list.getParcelableExtra("config_bookmark")).getKind());
    }

    /** Job 2: back from the bookmark list with nothing chosen returns to the open book. */
    @Test
    public void backFromTheBookmarkListKeepsTheBookOpen() throws Exception {
        PhoenixViewer a = open();
        a.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(2131296448).performClick();
        Intent list = shadowOf(a).getNextStartedActivity();
        Intent back = new Intent().putExtra("config_bookmark", (SyncRecord) list.getParcelableExtra("config_bookmark"));
        shadowOf(a).receiveResult(list, ViewerBaseActivity.RESULT_BACKBUTTON_CANCEL, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
    }

    /** The engine stand-in, but its book opens (and then puts its condition on the display). */
    @Implements(BookCore.class)
    public static class OpeningBookCore {
        @Implementation
        protected static boolean openBook(ViewerContents contents, Context context, boolean sample) {
            return true;
        }
    }

    /** Turning the device while the load waits for the answer to the font question reloads at once. */
    @Test
    @Config(shadows = OpeningBookCore.class, instrumentedPackages = "jp.co.gartevex.ttt.core7")
    public void turningWhileTheFontQuestionWaitsReloadsAtOnce() throws Exception {
        BookState.condition = new BookState.SplitCondition();
        PhoenixViewer a = Robolectric.buildActivity(PhoenixViewer.class, intent(null)).setup().get();
        AlertDialog question = null;
        for (int i = 0; i < 250 && question == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing() && a.getString(R.string.vj_font_askuser_dialog_msg).equals(
                    ((TextView) shown.findViewById(android.R.id.message)).getText().toString())) {
                question = shown;
            }
        }
        assertNotNull(question);
        // should the reload wait for the load thread, an answer comes after 3 s so that the test ends
        Thread answer = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            a.answerReceived = true;
        });
        answer.setDaemon(true);
        answer.start();
        long start = System.nanoTime();
        a.onConfigurationChanged(a.getResources().getConfiguration());
        long took = (System.nanoTime() - start) / 1000000L;
        answer.interrupt();
        assertTrue("the reload took " + took + " ms", took < 2000);
        // the new load asks again; its answer lets it end
        Thread load = ReflectionHelpers.getField(a, "progressThread");
        for (int i = 0; i < 250 && load.isAlive(); i++) {
            a.answerReceived = true;
            Thread.sleep(20);
        }
        BookState.condition = new BookState.UnavailableCondition();
    }
}
