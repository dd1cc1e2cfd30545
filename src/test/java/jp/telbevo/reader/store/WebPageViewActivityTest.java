package jp.telbevo.reader.store;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ResourceBundle;

import app.preference.AccountManager;
import app.shelf.BLPreferenceManager;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import app.util.PermissionHelper;
import jp.telbevo.reader.util.web.WebViewUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the shelf opens the store page (BSFragmentActivity.openStore) in WebPageViewActivity,
 * whose WebView loads that URL; the page's setUserId("") (logout) clears the stored account.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageViewActivityTest {

    @Test
    public void storePageLoadsAndLogoutClearsTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        // what the boot (MainProcessActivity) sets up first
        CommonEnvironment.initialize(app);
        BookShelfDao.getInstance().init(app);
        BLPreferenceManager.getInstance().init(app);
        DomainListManager.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        // a logged-in account, stored as the login stores it
        AccountManager account = AccountManager.getInstance();
        account.load();
        account.setAccount("12345678", "");
        account.save();

        ResourceBundle res = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        String url = WebViewUtil.getBLSiteFixURLwithAff(res.getString("protocolHttps").trim(),
                res.getString("storeBandCURL").trim());
        Intent intent = new Intent(app, WebPageViewActivity.class);
        intent.putExtra("Extra_WebPageView_Url", url);
        intent.putExtra("Extra_WebPageView_Url_CallBack", (String) null);
        intent.putExtra("Extra_Web_Mask_View_Request", 0);
        WebPageViewActivity activity = Robolectric.buildActivity(WebPageViewActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());

        WebView webView = activity.findViewById(2131296281);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        assertEquals("12345678", AccountManager.getInstance().getUserId());
        Object page = shadowOf(webView).getJavascriptInterface("telbevo");
        java.lang.reflect.Method setUserId = page.getClass().getMethod("setUserId", String.class);
        setUserId.setAccessible(true);
        setUserId.invoke(page, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", AccountManager.getInstance().getUserId());
    }
}
