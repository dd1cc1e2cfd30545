package app.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import app.model.DownloadEntry;
import app.preference.CouponPreference;
import app.shelf.CommonEnvironment;
import jp.co.welvimex.android.epubviewer.EpubViewerJobsTest;
import jp.co.welvimex.android.epubviewer.FxlEpubViewerActivity;
import jp.co.welvimex.android.epubviewer.TestEpubs;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.viewer.EpubViewer;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import storeserver.StoreServer;

/**
 * Issue 15 item 4, the coupon: a book opened as the shelf opens it (a book without DRM, by a
 * logged-in account) asks the store for its offer; closing it shows the coupon window, whose code
 * page refuses an empty code and takes a typed one to the store's coupon page.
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
        // the volume the store's data file has an offer for
        ViewerContents contents = new ViewerContents(new DownloadEntry());
        contents.setTitleId("1001");
        contents.setVolumeNo("1");
        contents.setTitleName("Harbor Lights 1");
        contents.setContentFormat(ContentFormat.EPUB_FXL);
        contents.setFilePath2(book.getPath());
        contents.setEntryPoint(ViewerContents.EntryPoint.SHELF);
        // DelegateViewer.open sets it for a logged-in account
        contents.setAutoClose(true);
        ViewerSettings settings = new ViewerSettings();
        settings.setNavigation(ViewerSettings.Navigation.FLICK);
        settings.setPageEffect(ViewerSettings.PageEffect.SLIDE);
        contents.setViewerConfig(settings);
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        new EpubViewer().showMenu(shelf, contents);
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        intent.setData(android.net.Uri.fromFile(book));
        ActivityController<FxlEpubViewerActivity> controller = Robolectric.buildActivity(FxlEpubViewerActivity.class, intent);
        EpubViewerJobsTest.start(controller, R.id.fxl_container);
        FxlEpubViewerActivity viewer = controller.get();

        // the offer arrives while the book is read
        CouponPreference offer = CouponPreference.getInstance();
        for (int i = 0; i < 100 && offer.getOfferId() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            offer.load(viewer);
        }
        assertEquals(701, offer.getOfferId());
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
        assertFalse(apply.isClickable());
        ((EditText) dialog.findViewById(R.id.coupon_code)).setText("HARBOR30");
        assertTrue(apply.isClickable());
        apply.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(viewer).getNextStartedActivity();
        assertNotNull(store);
        assertEquals(WebPageViewActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getStringExtra("Extra_WebPageView_Url"), store.getStringExtra("Extra_WebPageView_Url").contains("701"));
        assertTrue(viewer.isFinishing());
    }
}
