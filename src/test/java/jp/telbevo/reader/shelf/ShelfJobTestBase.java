/*
 * Base for the shelf job tests. Before each test it resets the store server, binds the download
 * service, initializes the environment, domain list, DAO, shelves and API client, logs in, and
 * syncs the purchases into the database. Subclasses then call start to open BSFragmentActivity and
 * use the helpers to idle the main looper, tap menu items and dialog buttons, and wait for
 * downloads. tearDown cancels every download so that no test leaves work running into the next.
 */
package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.model.DownloadEntry;
import app.preference.AccountManager;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import app.shelf.DownloadManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import app.preference.AccountManager;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.service.download.ContentsDownloaderService;
import jp.telbevo.reader.service.download.IContentsDownloaderService;
import storeserver.StoreServer;

/**
 * The start of the shelf's job tests: the purchases synced from the store stand-in, the download
 * service bound, and BSFragmentActivity started with the extras MainProcessActivity.openShelfActivity
 * sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShelfJobTestBase {

    protected Application app;
    protected BookShelfDao dao;
    protected BSFragmentActivity activity;
    protected org.robolectric.android.controller.ActivityController<BSFragmentActivity> controller;
    /** The key the store's login gave. */
    private static String authKey;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StoreServer.start().reset();
        // The service is created here and its binder is registered for the bind intent, so a
        // bindService call with this action returns that binder.
        ContentsDownloaderService service = Robolectric.buildService(ContentsDownloaderService.class).create().get();
        Intent bind = new Intent(IContentsDownloaderService.class.getName()).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ContentsDownloaderService.class), service.onBind(bind));
        CommonEnvironment.initialize(app);
        DomainListManager.getInstance().init(app);
        dao = BookShelfDao.getInstance();
        dao.init(app);
        // the shelves a fresh process seeds (CommonEnvironment.initialize, once a JVM here)
        ShelfInfo.initialize(app);
        StoreApiClient.getInstance().init(app);
        RequestState session = new RequestState();
        // the account and its key, stored as the boot stores them (the requests carry the key)
        authKey = StoreApiClient.getInstance().login(session, "reader@example.com", "reader-pass-1");
        // Must follow the login, since it stores the key the login just returned.
        recordLogin();
        StoreApiClient.getInstance().restoreSession("reader@example.com");
        // Fills the volume tables from the store's purchases for the session logged in above.
        dao.syncContents(session);
    }

    @After
    public void tearDown() {
        DownloadManager.getInstance().cancelAll(app);
    }

    /**
     * The extras match those MainProcessActivity.openShelfActivity sends with no tutorial, no
     * callback URL and no mask request; setup runs create, start and resume, and the idle lets the
     * shelf's posted work run.
     */
    protected void start(MainProcessActivity.ShelfPage page) {
        Intent intent = new Intent(app, BSFragmentActivity.class);
        intent.putExtra("primary_page", page);
        intent.putExtra("primary_tutorial", MainProcessActivity.TutorialShelf.NONE);
        intent.putExtra("Extra_WebPageView_Url_CallBack", "");
        intent.putExtra("Extra_Web_Mask_View_Request", 0);
        intent.putExtra("Extra_OneTimeToken_Status", "");
        controller = Robolectric.buildActivity(BSFragmentActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /** The account and its key as the login records them (WebViewUtil.registUserIdkey): the pages' menus are a member's. */
    protected static void recordLogin() {
        // Loads the stored account before changing it and saves it after, so the record persists
        // as the login writes it.
        AccountManager account = AccountManager.getInstance();
        account.load();
        account.setAccount("reader@example.com", authKey);
        account.save();
    }

    /** Taps an item of the options menu that the activity shows. */
    protected void selectMenuItem(int id) {
        // Rebuilding the menu first lets its items reflect the activity's current state.
        activity.invalidateOptionsMenu();
        idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        // A hidden or disabled item fails here rather than being selected in a way no user could.
        assertTrue(item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * which is a DialogInterface button constant, for example BUTTON_POSITIVE.
     */
    protected static void clickLatestDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(which).performClick();
        idle();
    }

    protected void awaitDownloaded(String... contentsIds) throws Exception {
        for (String id : contentsIds) {
            // Up to 150 tries 100 ms apart, about 15 seconds per id, idling the looper between
            // tries so the completion callbacks on the main thread can run.
            for (int i = 0; i < 150 && dao.getTitleVolume(id).getDownloadState() != DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE; i++) {
                Thread.sleep(100);
                idle();
            }
            // The id is the assertion message, so a failure names the volume that did not finish.
            assertEquals(id, DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE, dao.getTitleVolume(id).getDownloadState());
        }
    }
}
