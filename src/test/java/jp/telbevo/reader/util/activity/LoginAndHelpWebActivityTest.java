/*
 * Drives the two web activities as the app opens them. A Before step grants permissions and
 * initialises the shared environment, shelf database, preferences and domain list, then idles the
 * main looper so that work they posted finishes. Each test builds the page URL from the resource
 * bundle, starts the activity with Robolectric, and reads the loaded URL from the WebView shadow.
 * The login tests then check the account in AccountManager and the activity's result, and the help
 * test sends a broadcast and checks that the activity finishes.
 */
package jp.telbevo.reader.util.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ResourceBundle;

import app.preference.AccountManager;
import app.shelf.BLPreferenceManager;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import app.util.PermissionHelper;
import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.util.web.WebViewUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login page as the boot (MainProcessActivity) opens it, and the help page as the
 * shelf (BSFragmentActivity.openHelp) opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndHelpWebActivityTest {
    private Application app;
    private ResourceBundle res;

    @Before
    public void boot() {
        app = RuntimeEnvironment.getApplication();
        // Every permission that PermissionHelper lists is granted before any component is started.
        shadowOf(app).grantPermissions(PermissionHelper.getAllPermissions());
        CommonEnvironment.initialize(app);
        BookShelfDao.getInstance().init(app);
        BLPreferenceManager.getInstance().init(app);
        DomainListManager.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        // The bundle gives the protocol and the login, activation and help values; each value is
        // trimmed before use.
        res = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    }

    @Test
    public void loginPageStoresTheAccountAndReturnsTheChange() throws Exception {
        // The saved account is loaded first, so that getUserId later reads the account the page
        // reported.
        AccountManager.getInstance().load();
        String loginUrl = WebViewUtil.getBLSiteFixURLwithAff(res.getString("protocolHttps").trim(),
                res.getString("loginURL").trim());
        Intent intent = new Intent(app, LoginWebActivity.class);
        intent.putExtra("Extra_Login_Url", loginUrl);
        intent.putExtra("Extra_Login_Type", LoginWebActivity.LoginType.BOOT);
        LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class, intent).setup().get();
        WebView webView = login.findViewById(R.id.browser);
        // startsWith rather than equals, so the check still passes when the loaded URL carries
        // more after the built one.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(loginUrl));

        // the login page reports the member it logged in
        Object page = shadowOf(webView).getJavascriptInterface("telbevo");
        // The interface is typed Object here, so setUserInfo is found and invoked by reflection,
        // and setAccessible allows the call even when the class is not public.
        java.lang.reflect.Method setUserInfo = page.getClass().getMethod("setUserInfo", String.class, String.class);
        setUserInfo.setAccessible(true);
        setUserInfo.invoke(page, "12345678", "key1");
        // Idling runs any work that the call posted, such as storing the account and finishing,
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("12345678", AccountManager.getInstance().getUserId());
        assertTrue(login.isFinishing());
        ShadowActivity shadow = shadowOf(login);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The result action is the package name followed by the shelf's account change constant,
        // and the shelf contents id extra is the empty string.
        assertEquals(app.getPackageName() + BSFragmentActivity.ACCOUNT_CHANGE_ACTION, result.getAction());
        assertEquals("", result.getStringExtra("Shelf_contents_Id"));
    }

    @Test
    public void activationPageStartsFromAClearedAccount() {
        AccountManager account = AccountManager.getInstance();
        account.load();
        // A user id is saved first, so the check below shows that opening the activation page
        // cleared it.
        account.setAccount("12345678", "");
        account.save();
        String activation = WebViewUtil.getBLSiteFixURLwithAff(res.getString("protocolHttps").trim(),
                res.getString("primaryActivation").trim());
        Intent intent = new Intent(app, LoginWebActivity.class);
        intent.putExtra("Extra_Activation_Url", activation);
        intent.putExtra("Extra_Login_Type", LoginWebActivity.LoginType.BOOT);
        LoginWebActivity login = Robolectric.buildActivity(LoginWebActivity.class, intent).setup().get();
        assertEquals("", AccountManager.getInstance().getUserId());
        assertTrue(shadowOf((WebView) login.findViewById(R.id.browser)).getLastLoadedUrl().startsWith(activation));
    }

    @Test
    public void helpPageLoadsAndClosesOnTheLocalPush() {
        Intent intent = new Intent(app, HelpWebActivity.class);
        // The help URL is built from the protocol, an empty middle part and the help domain, and
        // unlike the login URL it must match the loaded URL exactly.
        String helpUrl = WebViewUtil.getBLSiteFixURL(res.getString("protocolHttps").trim(), "",
                res.getString("helpDomain").trim());
        intent.putExtra("Extra_Help_Url", helpUrl);
        intent.putExtra("Extra_Help_Title", "Help");
        HelpWebActivity help = Robolectric.buildActivity(HelpWebActivity.class, intent).setup().get();
        WebView webView = help.findViewById(R.id.helpWebView);
        assertEquals(helpUrl, shadowOf(webView).getLastLoadedUrl());
        // a local push starting a viewer closes the help page
        app.sendBroadcast(new Intent(app.getPackageName() + "StartUpLocalPushStartViewer"));
        // The broadcast is delivered through the main looper, so the activity only finishes after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(help.isFinishing());
    }
}
