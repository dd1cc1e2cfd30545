package jp.telbevo.reader.shelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.preference.AccountManager;
import app.shelf.DownloadManager;
import app.util.PermissionHelper;
import jp.telbevo.reader.R;
import jp.telbevo.reader.main.BootLoginTest;
import storeserver.StoreServer;

/**
 * After a login at the boot (the launch URL's one-time token, as BootLoginTest
 * logs in) the shelf's sync ends at the shelf (its StoreSyncListener), whose pages then show the
 * synced books; a sync the store refuses (30000) asks to log in again.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfSyncTest {

    private static final ResourceBundle RES = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    @Before
    public void setUp() {
        StoreServer.start().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getAllPermissions());
    }

    @After
    public void tearDown() {
        DownloadManager.getInstance().cancelAll(RuntimeEnvironment.getApplication());
    }

    /** The boot logs in with the launch URL's one-time token and opens the shelf with the intent it sends. */
    private static ActivityController<BSFragmentActivity> shelfAfterBoot() throws Exception {
        Uri uri = new Uri.Builder().scheme("https").authority("shop.example")
                .appendQueryParameter(RES.getString("primaryOneTimeToken").trim(), "OTT-READER-0001").build();
        Intent start = BootLoginTest.bootUntil(BootLoginTest.boot(new Intent(Intent.ACTION_VIEW, uri)), BSFragmentActivity.class);
        assertNotNull("no shelf", start);
        ActivityController<BSFragmentActivity> shelf = Robolectric.buildActivity(BSFragmentActivity.class, start).setup();
        ShelfTestStart.idle();
        return shelf;
    }

    private static int collectionCount(BSFragmentActivity activity) {
        DefaultShelfFragment page = (DefaultShelfFragment) activity.getShelfFragment(2);
        if (page.getView() == null) {
            return -1;
        }
        return ((ThumbnailAdapter) ((GridView) page.getView().findViewById(R.id.shelf_grid)).getAdapter()).getBookCount();
    }

    @Test
    public void theSyncEndShowsThePurchasesOnTheShelfPagesAndARefusalAsksToLogInAgain() throws Exception {
        ActivityController<BSFragmentActivity> shelf = shelfAfterBoot();
        BSFragmentActivity activity = shelf.get();
        activity.switchToPage(2);
        ShelfTestStart.idle();

        // the shelf syncs (on its first open, or when the user comes back to it); the sync's end
        // fills the page shown
        shelf.pause().stop().restart().start().resume();
        ShelfTestStart.await(() -> collectionCount(activity) == 2);
        ShelfTestStart.await(() -> !activity.isSyncRequested());

        // the store no longer takes the login (the key stored is not one it knows):
        // the pull to refresh on the home page syncs, and the refusal asks to log in again
        AccountManager.getInstance().setAccount(AccountManager.getInstance().getUserId(), "AK-READER-EXPIRED");
        AccountManager.getInstance().save();
        activity.switchToPage(1);
        ShelfTestStart.idle();
        BookshelfFragment home = (BookshelfFragment) activity.getShelfFragment(1);
        java.lang.reflect.Field refresh = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) refresh.get(home.getSwipeLayout())).onRefresh();
        String relogin = activity.getString(R.string.relogin_title);
        ShelfTestStart.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && relogin.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(activity.isSyncRequested());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.relogin_button), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // the message keeps the store's reason and the help address
        String message = String.valueOf(shadowOf(dialog).getMessage());
        assertTrue(message, message.contains("(Please log in again.)") && message.endsWith("?URLBlrAndr/auth-error"));
    }
}
