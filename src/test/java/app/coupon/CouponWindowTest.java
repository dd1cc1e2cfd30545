/*
 * Robolectric tests that store a coupon offer in CouponPreference, open the coupon dialog through
 * CouponBaseView, and read back the shown rate, offer name, countdown and buy button. showCoupon
 * places the coupon-mode start and the offer end relative to the current clock, so each test
 * chooses how much of the 72-hour window and of the offer remains. The countdown shows whichever
 * end comes first. Once it reaches zero, the buy button stops being clickable.
 */
package app.coupon;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.model.DownloadEntry;
import app.preference.CouponPreference;
import app.shelf.BLPreferenceManager;
import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.ViewerContents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The end-of-reading coupon: its offer and the 72-hour window that its buy button depends on. */
@RunWith(RobolectricTestRunner.class)
public class CouponWindowTest {
    /**
     * The L suffix makes HOUR a long, so products such as 240 * HOUR (864,000,000) and offsets
     * added to currentTimeMillis stay in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // as the app's start does (BlPreferenceManagerInitializer)
        BLPreferenceManager.getInstance().setup(app);
        // The activity goes through its full lifecycle and gets the app theme before the dialog is
        // inflated into it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    /**
     * Formats an epoch time as a local date string at one-second resolution, the form the coupon
     * setters receive here. Dropped milliseconds and elapsed time are why countdown checks also
     * accept a value one second short.
     */
    private static String at(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * Saves a complete offer whose start lies 100 hours back, then opens the dialog and returns
     * it. For example, showCoupon(70, 240) makes coupon mode 70 hours old and the offer end 240
     * hours ahead, so the window's end (2 hours away) is the nearer one.
     */
    private Dialog showCoupon(long startedHoursAgo, long offerEndsInHours) {
        long now = System.currentTimeMillis();
        CouponPreference coupon = CouponPreference.getInstance();
        coupon.setCouponModeStartDate(at(now - startedHoursAgo * HOUR));
        coupon.setOfferStart(at(now - 100 * HOUR));
        coupon.setOfferEnd(at(now + offerEndsInHours * HOUR));
        coupon.setOfferId(7);
        coupon.setOfferName("Spring sale");
        coupon.setOfferUnit(1);
        coupon.setOfferValue(30);
        coupon.setPrice(500);
        coupon.setUiLabel("Buy at the store");
        // The offer is saved before the view is created so the dialog shows these values.
        coupon.save(activity);

        ViewerContents contents = new ViewerContents(new DownloadEntry());
        contents.setAutoClose(true);
        new CouponBaseView(activity, contents).showCouponDialog();
        // ShadowDialog keeps the most recently shown dialog, which is the coupon dialog just
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void offerCountsDownThe72Hours() {
        // 70 hours into the window with 240 hours of offer left: 72 - 70 = 2 hours remain, so
        // 02:00:00 is shown, or 01:59:xx if a second has passed.
        Dialog dialog = showCoupon(70, 240);
        assertTrue(dialog.isShowing());
        // With unit 1, the value 30 is rendered as a percentage.
        assertEquals("30% OFF", text(dialog, R.id.textview_rate));
        assertEquals("Spring sale", text(dialog, R.id.textview_store));
        String left = text(dialog, R.id.textview_countdown);
        assertTrue(left, left.equals("02:00:00") || left.startsWith("01:59:"));
        Button buy = dialog.findViewById(R.id.dialog_button);
        assertEquals("Buy at the store", buy.getText().toString());
        assertTrue(buy.isClickable());
    }

    @Test
    public void windowOrOfferOverDisablesTheButton() {
        // 73 hours is past the 72-hour window, so the countdown is held at zero instead of going
        // negative, and the button is disabled.
        Dialog late = showCoupon(73, 240);
        assertEquals("00:00:00", text(late, R.id.textview_countdown));
        assertFalse(((Button) late.findViewById(R.id.dialog_button)).isClickable());

        // the offer ends before the window does: the countdown runs to the offer's end
        Dialog ending = showCoupon(10, 1);
        // 10 hours in leaves 62 hours of window, but the offer ends in 1 hour, so 01:00:00 (or
        // 00:59:xx) is shown.
        String left = text(ending, R.id.textview_countdown);
        assertTrue(left, left.equals("01:00:00") || left.startsWith("00:59:"));

        // An offer that ended an hour ago zeroes the countdown and disables the button, even
        // though 62 hours of the window remain.
        Dialog ended = showCoupon(10, -1);
        assertEquals("00:00:00", text(ended, R.id.textview_countdown));
        assertFalse(((Button) ended.findViewById(R.id.dialog_button)).isClickable());
    }
}
