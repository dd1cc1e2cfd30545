package jp.telbevo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.preference.AccountManager;
import app.preference.DownloadingContentsIdPreference;
import app.shelf.BLPreferenceManager;
import app.shelf.DomainListManager;
import app.util.PermissionHelper;
import jp.telbevo.reader.R;
import jp.telbevo.reader.guidance.FirstGuidanceActivity;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.util.activity.LoginWebActivity;
import jp.telbevo.reader.util.web.WebViewSettings;
import shelf.DrmLicenseManager;
import storeserver.StoreServer;

/**
 * The logins of the boot screen: a one-time token in the launch URL, the login page's
 * result, and the password dialog (a wrong password is asked again); each ends on the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class BootLoginTest {

    @Before
    public void setUp() {
        StoreServer.start().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getAllPermissions());
    }

    /** Boots as the host does (the window gets focus) and waits for the activity it starts. */
    public static Intent bootUntil(Activity activity, Class<?> type) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
        }
        return null;
    }

    /** Boots a fresh install: the first guidance's welcome shows and the new user goes on from it. */
    public static MainProcessActivity boot(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), MainProcessActivity.class);
        MainProcessActivity activity = Robolectric.buildActivity(MainProcessActivity.class, intent).setup().windowFocusChanged(true).get();
        Intent guidance = bootUntil(activity, FirstGuidanceActivity.class);
        assertNotNull("no first guidance", guidance);
        passGuidance(guidance);
        return activity;
    }

    /** The welcome of the first guidance: its button is pressed; the host then ends the finished screen. */
    public static void passGuidance(Intent guidance) {
        org.robolectric.android.controller.ActivityController<FirstGuidanceActivity> welcome =
                Robolectric.buildActivity(FirstGuidanceActivity.class, guidance).setup();
        shadowOf(Looper.getMainLooper()).idle();
        findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.get().isFinishing());
        welcome.pause().stop().destroy();
    }

    /** The key is kept when a request builds its User-Agent on another thread as the login stores it. */
    @Test
    public void oneTimeTokenInTheLaunchUrlLogsInAndOpensTheShelf() throws Exception {
        String key = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("primaryOneTimeToken").trim();
        Uri uri = new Uri.Builder().scheme("https").authority("shop.example")
                .appendQueryParameter(key, "OTT-SECOND-0002").build();
        PrintStream log = ShadowLog.stream;
        // the login's analytics event comes between the account being set and being saved
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.startsWith("D/FirebaseAnalytics: login ")) {
                    Thread request = new Thread(WebViewSettings::getUserAgent);
                    request.start();
                    try {
                        request.join();
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        Intent shelf;
        try {
            shelf = bootUntil(boot(new Intent(Intent.ACTION_VIEW, uri)), BSFragmentActivity.class);
        } finally {
            ShadowLog.stream = log;
        }
        assertNotNull("no shelf", shelf);
        assertEquals(MainProcessActivity.ShelfPage.NONE, shelf.getSerializableExtra("primary_page"));
        assertEquals("second@example.com", AccountManager.getInstance().getUserId());
        assertEquals("AK-SECOND-0002", AccountManager.getInstance().getAuthKey());
    }

    /** A one-time token of another account while the stored account's key has expired (the domain list is refused). */
    @Test
    public void oneTimeTokenOfAnotherAccountAfterARefusedDomainListOpensTheShelf() throws Exception {
        // as in a new process: no licence step of an earlier test's login has failed
        DrmLicenseManager.getInstance().reset();
        storeAccount("reader@example.com", "AK-EXPIRED-0000");
        String key = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("primaryOneTimeToken").trim();
        Uri uri = new Uri.Builder().scheme("https").authority("shop.example")
                .appendQueryParameter(key, "OTT-SECOND-0002").build();
        PrintStream log = ShadowLog.stream;
        // the login goes on once the boot's domain list update has had its answer
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.startsWith("D/FirebaseAnalytics: login ")) {
                    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                            && !StoreServer.start().requests().contains("domainListURL"); ) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                        }
                    }
                    synchronized (DomainListManager.getInstance()) {
                    }
                }
            }
        };
        Intent shelf;
        try {
            shelf = bootUntil(boot(new Intent(Intent.ACTION_VIEW, uri)), BSFragmentActivity.class);
        } finally {
            ShadowLog.stream = log;
        }
        assertNotNull("no shelf", shelf);
        assertEquals("second@example.com", AccountManager.getInstance().getUserId());
        assertEquals("AK-SECOND-0002", AccountManager.getInstance().getAuthKey());
    }

    @Test
    public void theLoginPageOpensForANewUserAndItsResultOpensTheShelf() throws Exception {
        storeAccount("");
        MainProcessActivity activity = boot(new Intent(Intent.ACTION_MAIN));
        Intent login = bootUntil(activity, LoginWebActivity.class);
        assertNotNull("no login page", login);
        assertEquals(LoginWebActivity.LoginType.BOOT, login.getSerializableExtra("Extra_Login_Type"));
        // the page shows its bar: the boot's login page has item 0 and no title
        LoginWebActivity page = Robolectric.buildActivity(LoginWebActivity.class, login).setup().get();
        barItem(page, R.id.menubar_button2);
        assertEquals("", ((TextView) page.getActionBar().getCustomView().findViewById(R.id.menubar_title)).getText().toString());

        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("SchemaURL", ""));
        assertNotNull("no shelf", bootUntil(activity, BSFragmentActivity.class));
    }

    /** A download still listed as running whose book is no longer in the database: the boot still opens the shelf. */
    @Test
    public void aListedDownloadOfABookNoLongerStoredStillOpensTheShelf() throws Exception {
        storeAccount("");
        DownloadingContentsIdPreference.getInstance(RuntimeEnvironment.getApplication()).addDownloadingContentsId("C-GONE-0001");
        MainProcessActivity activity = boot(new Intent(Intent.ACTION_MAIN));
        Intent login = bootUntil(activity, LoginWebActivity.class);
        assertNotNull("no login page", login);

        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("SchemaURL", ""));
        assertNotNull("no shelf", bootUntil(activity, BSFragmentActivity.class));
    }

    @Test
    public void aWrongPasswordIsAskedAgainAndTheRightOneOpensTheShelf() throws Exception {
        storeAccount("reader@example.com");
        MainProcessActivity activity = boot(new Intent(Intent.ACTION_MAIN));

        AlertDialog first = enterPassword(null, "wrong");
        AlertDialog again = enterPassword(first, "reader-pass-1");
        assertNotSame(first, again);
        assertTrue(StoreServer.start().requests().contains("loginURL"));

        assertNotNull("no shelf", bootUntil(activity, BSFragmentActivity.class));
        assertEquals("AK-READER-0001", AccountManager.getInstance().getAuthKey());
    }

    /** The password dialog's OK does not wait for the store: the login's answer is taken on the main thread afterwards. */
    @Test
    public void thePasswordDialogsOkReturnsBeforeTheLoginsAnswerIsTaken() throws Exception {
        storeAccount("reader@example.com");
        MainProcessActivity activity = boot(new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && dialog == null; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue("no password dialog", dialog != null && dialog.isShowing());
        findView(dialog.getWindow().getDecorView(), EditText.class).setText("reader-pass-1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // while the main thread takes the click, the login's request waits for the account (its User-Agent)
        synchronized (AccountManager.getInstance()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", AccountManager.getInstance().getAuthKey());
        }

        assertNotNull("no shelf", bootUntil(activity, BSFragmentActivity.class));
        assertEquals("AK-READER-0001", AccountManager.getInstance().getAuthKey());
    }

    /** A guest (the login page closed without a login) syncs the shelf with no relogin dialog; a restart boots to the login page again. */
    @Test
    public void aGuestIsNotAskedToLogInAgainOnTheShelfNorAfterARestart() throws Exception {
        storeAccount("");
        MainProcessActivity activity = boot(new Intent(Intent.ACTION_MAIN));
        shadowOf(activity).receiveResult(bootUntil(activity, LoginWebActivity.class), Activity.RESULT_OK, new Intent().putExtra("SchemaURL", ""));
        BSFragmentActivity shelf = Robolectric.buildActivity(BSFragmentActivity.class, bootUntil(activity, BSFragmentActivity.class)).setup().get();
        // the shelf's sync (purchase history first) runs to its end
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && !(StoreServer.start().requests().contains("historyCmd") && !shelf.isSyncRequested()); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShelfUtil.restartToSplash(shelf);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        MainProcessActivity second = Robolectric.buildActivity(MainProcessActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().windowFocusChanged(true).get();
        assertNotNull("no login page", bootUntil(second, LoginWebActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A view of the screen's action bar, where MenuBarView puts its bar: shown, laid out, with a word or an image. */
    public static View barItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getActionBar().isShowing());
        View view = activity.getActionBar().getCustomView().findViewById(id);
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // it shows a word or an image
        assertTrue(view instanceof TextView ? ((TextView) view).length() > 0 : ((android.widget.ImageView) view).getDrawable() != null);
        return view;
    }

    /** The account the app finds stored (the JVM's singletons outlive each test's app). */
    private static void storeAccount(String userId) {
        storeAccount(userId, "");
    }

    /** The account and its key, stored in this test's app as the boot stores them. */
    private static void storeAccount(String userId, String key) {
        BLPreferenceManager.getInstance().disconnect();
        BLPreferenceManager.getInstance().init(RuntimeEnvironment.getApplication());
        AccountManager.getInstance().setAccount(userId, key);
        AccountManager.getInstance().save();
    }

    /** Waits for a password dialog other than {@code previous}, types the password and presses OK. */
    private AlertDialog enterPassword(AlertDialog previous, String password) throws Exception {
        AlertDialog dialog = null;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (dialog == null || dialog == previous); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue("no password dialog", dialog != null && dialog != previous && dialog.isShowing());
        findView(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    public static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findView(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
