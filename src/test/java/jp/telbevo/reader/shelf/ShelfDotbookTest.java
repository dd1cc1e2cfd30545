package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.BookEntry;
import app.preference.AccountManager;
import app.preference.ErrorStateStore;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.store.WebPageViewActivity;

/**
 * A web-rendered (DOTBOOK) volume tapped on the shelf opens through
 * BinbViewerLauncher in the store's web view; offline, or with the login needed, it shows the
 * error and the shelf is uncovered again; leaving the web view for the shelf (its bookshelf item, the
 * store's way back with Store_State NORMAL) uncovers it too, and so does the book's own end (its
 * close address).
 */
public class ShelfDotbookTest extends ShelfJobTestBase {

    /** The collection shelf with a bought volume that the store renders on the web (no file to download). */
    private void startShelf() throws Exception {
        startShelf(null);
    }

    /** As startShelf(), the shelf's start naming a volume (a deep link, the store's way back). */
    private void startShelf(String volNo) throws Exception {
        ContentValues format = new ContentValues();
        format.put("current_file_format_type", ContentFormat.DOTBOOK.getFormatType());
        dao.getDatabase().update("book_title_volume", format, "contents_id = ?", new String[] {"C1002001"});
        // the account as the login page records it (WebViewUtil)
        AccountManager account = AccountManager.getInstance();
        account.load();
        account.setAccount("reader@example.com", "");
        account.save();
        if (volNo == null) {
            start(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        } else {
            activity = ShelfTestStart.start(MainProcessActivity.ShelfPage.NONE, "1002", volNo);
        }
    }

    /** Taps the volume's cover. */
    private void tapDotbook() {
        GridView grid = ((DefaultShelfFragment) activity.getShelfFragment(2)).getView().findViewById(R.id.shelf_grid);
        int position = 0;
        while (!"C1002001".equals(((BookEntry) grid.getAdapter().getItem(position)).getContentsId())) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** Back on the shelf: its mask and overlay hidden, its pager on. */
    private void assertShelfUncoveredOnReturn() {
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.OverlayLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MaskView).getVisibility());
        assertTrue(activity.findViewById(R.id.shelf_pager).isEnabled());
    }

    /** Runs the cover's fade and the launcher's worker until the condition holds. */
    private void runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void aDotbookVolumeTappedOnTheShelfOpensInTheStoresWebView() throws Exception {
        startShelf();
        tapDotbook();
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no web view", started[0]);
        assertEquals(WebPageViewActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("From_Binb_Viewer", false));
        assertEquals("C1002001", started[0].getStringExtra("Contents_Id"));
        assertTrue(started[0].getStringExtra("Extra_WebPageView_Url"), started[0].getStringExtra("Extra_WebPageView_Url").contains("/dravozo/?cid=1002_001"));
        assertTrue(storeserver.StoreServer.start().requests().contains("memberCheckCmd"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.OverlayLayout).getVisibility());
    }

    @Test
    public void theBookshelfItemOfTheDotbooksWebViewUncoversTheShelf() throws Exception {
        startShelf();
        tapDotbook();
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MaskView).getVisibility());
        controller.pause().stop();
        WebPageViewActivity web = org.robolectric.Robolectric.buildActivity(WebPageViewActivity.class, started[0]).setup().get();
        // the web view's toolbar item "bookshelf" (3)
        shadowOf(web).clickMenuItem(2131296890);
        assertShelfUncoveredOnReturn();
    }

    @Test
    public void theDotbooksOwnEndUncoversTheShelf() throws Exception {
        startShelf();
        tapDotbook();
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        controller.pause().stop();
        WebPageViewActivity web = org.robolectric.Robolectric.buildActivity(WebPageViewActivity.class, started[0]).setup().get();
        // the book's page goes to its close address (rurl) when the reader ends the book
        String url = started[0].getStringExtra("Extra_WebPageView_Url");
        String close = url.substring(url.indexOf("&rurl=") + "&rurl=".length());
        assertEquals("https://shop.example/api/bibCloseUrl", close);
        android.webkit.WebView page = web.findViewById(2131296281);
        // the page before the book's (Robolectric's history list fails on an entry before the first
        // one, where Android's gives none)
        shadowOf(page).pushEntryToHistory("https://shop.example/api/storeBandCURL");
        shadowOf(page).pushEntryToHistory(url);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, close);
        assertShelfUncoveredOnReturn();
    }

    @Test
    public void aDotbookVolumeNamedInTheShelfsStartOpensWithoutADownload() throws Exception {
        startShelf("001");
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("no web view", started[0]);
        assertTrue(started[0].getBooleanExtra("From_Binb_Viewer", false));
        assertFalse(storeserver.StoreServer.start().requests().contains("download"));
    }

    @Test
    public void offlineTheTapShowsTheNetworkErrorAndOpensNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        startShelf();
        shadowOf(cm).setActiveNetworkInfo(null);
        tapDotbook();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.binbapi_error_network_unavailable), String.valueOf(shadowOf(dialog).getMessage()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withTheLoginNeededTheTapShowsTheAccountErrorAndUncoversTheShelf() throws Exception {
        // as the shelf's relogin path leaves it after a store answer 30000 (AccessControlManager)
        startShelf();
        ErrorStateStore.getInstance().setErrorNeedLogin(true);
        tapDotbook();
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error shown", dialog);
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("(30000)"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.OverlayLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.MaskView).getVisibility());
    }
}
