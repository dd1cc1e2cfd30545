/*
 * Tests the store page's WebPageViewActivity in Robolectric. Before each test, openStorePage
 * repeats the boot's initialisation, stores a logged-in account and opens a fresh activity on the
 * store URL built from the resources bundle. Tests drive the page in three ways: its "telbevo"
 * JavaScript interface called by reflection, its WebViewClient for deep links and load errors, and
 * its toolbar menu. Results are read from the account, the WebView's last loaded URL, the latest
 * shelf broadcast and the next started activity.
 */
package jp.telbevo.reader.store;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.ResourceBundle;

import app.preference.AccountManager;
import app.shelf.BLPreferenceManager;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import app.util.PermissionHelper;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.util.web.WebViewUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shelf opens the store page (BSFragmentActivity.openStore) in WebPageViewActivity,
 * whose WebView loads that URL; the page's JavaScript calls, deep links back to the shelf, the
 * toolbar menu and the outside-browser confirm.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageViewActivityTest {
    private Application app;
    /**
     * The exact string handed to the activity, kept so tests can compare it with what the WebView
     * loaded.
     */
    private String url;
    private WebPageViewActivity activity;
    private WebView webView;

    @Before
    public void openStorePage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        // what the boot (MainProcessActivity) sets up first
        CommonEnvironment.initialize(app);
        BookShelfDao.getInstance().init(app);
        BLPreferenceManager.getInstance().init(app);
        DomainListManager.getInstance().init(app);
        // Runs anything the initialisers posted to the main looper before the account is loaded
        // and changed.
        shadowOf(Looper.getMainLooper()).idle();
        // a logged-in account, stored as the login stores it
        AccountManager account = AccountManager.getInstance();
        account.load();
        account.setAccount("12345678", "");
        // Saving stores the account, so the id read back in
        // storePageLoadsAndLogoutClearsTheAccount is this one.
        account.save();

        ResourceBundle res = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        url = WebViewUtil.getBLSiteFixURLwithAff(res.getString("protocolHttps").trim(),
                res.getString("storeBandCURL").trim());
        Intent intent = new Intent(app, WebPageViewActivity.class);
        intent.putExtra("Extra_WebPageView_Url", url);
        intent.putExtra("Extra_WebPageView_Url_CallBack", (String) null);
        intent.putExtra("Extra_Web_Mask_View_Request", 0);
        activity = Robolectric.buildActivity(WebPageViewActivity.class, intent).setup().get();
        // Fails early if the activity finished itself during setup, since no later check would
        // then mean anything.
        assertFalse(activity.isFinishing());
        webView = activity.findViewById(2131296281);
    }

    /** The page's JavaScript interface "telbevo", called as the page calls it. */
    private void callPage(String name, String... args) throws Exception {
        // Gets the object the activity registered under the name "telbevo".
        Object page = shadowOf(webView).getJavascriptInterface("telbevo");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // Looks the method up with one String parameter per argument, so a method with other
        // parameter types throws NoSuchMethodException.
        Method method = page.getClass().getMethod(name, types);
        // setAccessible lets reflection call the method even when the interface's class is not
        // public.
        method.setAccessible(true);
        method.invoke(page, (Object[]) args);
        // Idling runs whatever the call posted to the main thread, so the caller's assertions see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastShelfBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans newest to oldest and returns the latest broadcast whose action is the package name
        // directly followed by "BSMainShelfFragmentActivity", or null if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((app.getPackageName() + "BSMainShelfFragmentActivity").equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void storePageLoadsAndLogoutClearsTheAccount() throws Exception {
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertEquals("12345678", AccountManager.getInstance().getUserId());
        // An empty user id from the page leaves the stored account with an empty id.
        callPage("setUserId", "");
        assertEquals("", AccountManager.getInstance().getUserId());
    }

    @Test
    public void purchaseThenDeepLinkOpensTheDownloadShelf() throws Exception {
        callPage("purchaseComplete");
        // the store page links back to the shelf by the app's scheme
        String link = "telbevo://open?" + Uri.encode("api/primaryQuery2") + "=T001&"
                + Uri.encode("api/primaryQuery3") + "=2";
        // True means the client handled the app-scheme link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        // parseSchema runs on an executor; its result comes back to the main looper
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds, idling the main looper every 20 ms so the executor's posted
        // result can run.
        while (lastShelfBroadcast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent shelf = lastShelfBroadcast();
        assertNotNull(shelf);
        assertEquals(MainProcessActivity.ShelfPage.DOWNLOAD_SHELF, shelf.getSerializableExtra("primary_page"));
        // The title id comes from the link's primaryQuery2 value, T001.
        assertEquals("T001", shelf.getStringExtra("primary_title_id"));
        assertEquals(link, shelf.getStringExtra("SchemaURL"));
        // With false as the default, the check passes only if need_update was really sent as true.
        assertTrue(shelf.getBooleanExtra("need_update", false));
        assertEquals(BSFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolbarBookshelfItemReturnsToTheShelf() {
        // menu item "bookshelf" (3)
        shadowOf(activity).clickMenuItem(2131296890);
        // The menu path sends no deep-link data: it marks End_SearchShelf and asks for no update.
        Intent shelf = lastShelfBroadcast();
        assertNotNull(shelf);
        assertTrue(shelf.getBooleanExtra("End_SearchShelf", false));
        // The default of true makes this check fail if need_update is missing, not only if it is
        // true.
        assertFalse(shelf.getBooleanExtra("need_update", true));
        assertEquals(BSFragmentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedLoadShowsTheErrorPage() throws Exception {
        // Calls the client's error callback directly for the page's own URL, as if its host lookup
        // had failed.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", url);
        shadowOf(Looper.getMainLooper()).idle();
        // The page is replaced by the bundled error asset, and the asset's text is read from the
        // app's assets below.
        assertEquals("file:///android_asset/error.html", shadowOf(webView).getLastLoadedUrl());
        try (java.io.InputStream in = activity.getAssets().open("error.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("could not be loaded"));
        }
    }

    @Test
    public void outsideBrowserAsksFirst() throws Exception {
        WebViewUtil.setConfirmDialog(false);
        callPage("openDefaultBrowser", "https://example.com/help");
        // The browser must not start before the user confirms.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
    }
}
