package app.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.preference.CouponPreference;
import app.shelf.CommonEnvironment;
import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.TestEpubs;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerTest;
import jp.telbevo.reader.store.WebPageViewActivity;
import storeserver.StoreServer;

/**
 * The coupon: a book opened as the shelf opens it (a book without DRM, by a
 * logged-in account) asks the store for its offer; closing it shows the coupon window, whose code
 * page refuses an empty code and takes a typed one to the store's coupon page; a book without an
 * offer read first leaves the next book's offer.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void closingABookWithAnOfferShowsTheCouponWindow() throws Exception {
        StoreServer.start().reset();
        CommonEnvironment.initialize(RuntimeEnvironment.getApplication());
        app.preference.ViewerPreference.getInstance().setShowViewerShelfAnnounce(true);
        File book = TestEpubs.write(tmp.newFile("coupon.epub"), false, new String[] { null, null }, 60, 90);
        // the volume the store's data file has an offer for, by a logged-in account
        ActivityController<FxlEpubViewerActivity> controller = CommonViewerTest.openViewer(book, "1001", "Harbor Lights 1", true);
        FxlEpubViewerActivity viewer = controller.get();

        // the offer arrives while the book is read
        assertEquals(701, awaitOffer(viewer));
        assertTrue(StoreServer.start().requests().contains("CouponRequestURL"));

        // back closes the book: the coupon window shows instead
        viewer.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(viewer.isFinishing());

        // its code page: an empty code is refused, a typed one is taken
        dialog.findViewById(R.id.coupon_enter_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button apply = dialog.findViewById(R.id.dialog_button);
        touch(apply);
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.coupon_code)).setText("HARBOR30");
        touch(apply);
        Intent store = shadowOf(viewer).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(WebPageViewActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getStringExtra("Extra_WebPageView_Url"), store.getStringExtra("Extra_WebPageView_Url").contains("701"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aBookWithoutAnOfferLeavesTheNextBooksOffer() throws Exception {
        StoreServer.start().reset();
        CommonEnvironment.initialize(RuntimeEnvironment.getApplication());
        app.preference.ViewerPreference.getInstance().setShowViewerShelfAnnounce(true);
        // a volume the store's data file has no offer for, read and closed first
        File plain = TestEpubs.write(tmp.newFile("plain.epub"), false, new String[] { null, null }, 60, 90);
        FxlEpubViewerActivity first = CommonViewerTest.openViewer(plain, "1002", "Paper Birds 1", true).get();
        first.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        // then the volume with an offer
        File book = TestEpubs.write(tmp.newFile("coupon.epub"), false, new String[] { null, null }, 60, 90);
        FxlEpubViewerActivity viewer = CommonViewerTest.openViewer(book, "1001", "Harbor Lights 1", true).get();
        assertEquals(701, awaitOffer(viewer));
    }

    /** The offer stored by the book's coupon check (0 if none came). */
    private static int awaitOffer(FxlEpubViewerActivity viewer) {
        CouponPreference offer = CouponPreference.getInstance();
        for (int i = 0; i < 100 && offer.getOfferId() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            offer.load(viewer);
        }
        return offer.getOfferId();
    }

    /** A finger's tap where the view shows in its window. */
    private static void touch(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
