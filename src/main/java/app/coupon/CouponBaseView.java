/*
 * Shows a coupon offer dialog over a viewer activity, fills it from CouponPreference and the
 * ViewerContents, and runs a countdown until the offer expires. The constructor fixes the layout
 * and whether coupons are enabled. showCouponDialog installs the keyboard and resize listeners
 * once, builds the dialog through createDialog, fills it through setPreferenceText (which starts
 * the countdown) and then shows it. Page changes, countdown expiry and text setup all drive the
 * buy button through updateButtonState. Tapping the offer or dismissing the dialog ends in
 * finishViewer, which clears the stored coupon and either opens the after-reading page or finishes
 * the activity.
 */
package app.coupon;

import app.shelf.StoreApiClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.ScreenSizeUtil;

import app.preference.CouponPreference;
import app.analytics.AnalyticsTracker;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.coupon.CouponTextView;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailLoader;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.ViewerContents;

public class CouponBaseView {
    /**
     * Multiplied by HOUR_MILLI in setCouponCountDown, so it counts hours: the coupon window is 72
     * hours (259,200,000 ms) after the coupon mode start date.
     */
    private static final long COUNT_DOWN_DAY = 72;

    private static final long HOUR_MILLI = 3600 * 1000;

    private static final long MINUTE_MILLI = 60 * 1000;

    private static final long SECOND_MILLI = 1000;

    private static final long TICK_INTERVAL_1000_MILLI = 1000;

    /**
     * Pixel gap between the root view height and the visible display frame above which the
     * keyboard counts as open.
     */
    private static final int KEYBOAD_THRESHOLD = 100;

    private final String tag = "CouponBaseView";

    private Activity activity = null;

    private ViewerContents viewer = null;

    /**
     * Copied from isAutoClose in the constructor; when false, createDialog returns null and
     * showCouponDialog never shows anything.
     */
    private boolean couponEnabled = false;

    /**
     * Chosen once in the constructor; isTablet decides tablet or phone sizing only by comparing
     * against this value.
     */
    private int layoutId = 0;

    private ViewPager viewPager = null;

    private CountDownTimer countDownTimer = null;

    /**
     * Set only by button state 3 and never cleared here, so once the offer has expired every later
     * updateButtonState call is ignored.
     */
    private boolean finished = false;

    /**
     * Titles longer than this are cut to this many characters plus an ellipsis in
     * setPreferenceText.
     */
    private int maxTitleLength = 13;

    private Dialog dialog = null;

    private int couponId = 0;

    private String itemName = null;

    /**
     * Last code read from the edit text by readCouponCodeInput or given through setCouponCode.
     */
    private String couponCode = "";

    /**
     * 0 is the offer page and 1 the code entry page; setPreferenceText uses it to restore the
     * right button when the dialog is rebuilt.
     */
    private int pageIndex = 0;

    /**
     * Button label loaded from the preference, restored when the pager returns to page 0 or state
     * 0 is set.
     */
    private String buttonText = "";

    /**
     * Keyboard state and height from the last global layout pass; the listener compares new values
     * against these to detect a change.
     */
    private boolean keyboardOpen = false;

    private int keyboardHeight = 0;

    /**
     * Set when the offer tap opened the store page, so finishViewer finishes the activity instead
     * of opening the after-reading page; reset after each finish.
     */
    private boolean storeAccessShown = false;

    /**
     * Guards against adding the layout listeners again, since each call to
     * addOnGlobalLayoutListener adds another listener.
     */
    private boolean layoutListenersSet = false;

    /**
     * The activity must be stored before resolveLayoutId runs, because that method reads
     * this.activity and falls back to the smartphone layout when it is null.
     */
    public CouponBaseView(Activity a, ViewerContents v) {
        activity = a;
        viewer = v;
        couponEnabled = v.isAutoClose();
        layoutId = resolveLayoutId();
    }

    /**
     * Moves and sizes the dialog window for the keyboard, and only while the dialog is showing.
     * Phones keep the full display size and shift up by the whole keyboard height. Tablets use a
     * square of 0.9 of the shorter side: for 1200x1920 portrait the side is 1920 * (1200 / 1920 *
     * 0.9) = 1080, and an 800 px keyboard gives 800 - (1920 - 1080) / 2 = 380, so y becomes -380.
     */
    private void keyboardVisibilityChanged(boolean aIsOpen, int aHeight) {
        LogUtil2.logTagged(tag, "keyboardVisibilityChanged enter. aIsOpen = " + aIsOpen +
                           ", aHeight = " + aHeight);

        if (isDialogShowing()) {
            float deviceWidth = 0.0f;
            float deviceHeight = 0.0f;
            float viewerHeightOriginal = 0.0f;
            float viewerWidth = 0.0f;
            float viewerHeight = 0.0f;
            try {
                ScreenSizeUtil.ViewSize viewSize = ScreenSizeUtil.getDisplaySize(activity,
                                                                        ScreenSizeUtil.shouldUseRealSize(activity));
                deviceWidth = (float)viewSize.getWidth();
                deviceHeight = (float)viewSize.getHeight();

                viewerWidth = deviceWidth;
                viewerHeight = deviceHeight;
                viewerHeightOriginal = (float)viewSize.getHeight();
            } catch (Exception e) {
                LogUtil2.logException(e);
                return;
            }

            int height = aHeight;
            if (true == aIsOpen) {
                if (true == isTablet()) {
                    if (deviceWidth < deviceHeight) {
                        viewerWidth = (float)(deviceHeight * ((deviceWidth / deviceHeight)
                                              * 0.9));
                    } else {
                        viewerWidth = (float)(deviceWidth * ((deviceHeight / deviceWidth)
                                              * 0.9));
                    }
                    viewerHeight = viewerWidth;
                    // The shift is reduced by half of the height the square window leaves unused,
                    // so the window moves less than the full keyboard height.
                    height = aHeight -
                             (int)((viewerHeightOriginal - viewerHeight) / 2.0f);
                }
            } else {
                if (true == isTablet()) {
                    if (deviceWidth < deviceHeight) {
                        viewerWidth = (float)(deviceHeight * ((deviceWidth / deviceHeight)
                                              * 0.9));
                    } else {
                        viewerWidth = (float)(deviceWidth * ((deviceHeight / deviceWidth)
                                              * 0.9));
                    }
                    viewerHeight = viewerWidth;
                }
                // On close the vertical offset goes back to zero; the window size is recomputed
                // the same way as when opening.
                height = 0;
            }
            WindowManager.LayoutParams params = this.dialog.getWindow().getAttributes();
            params.width = (int)viewerWidth;
            params.height = (int)viewerHeight;

            // キーボード表示時の位置調整
            params.y = -height;
            params.gravity = Gravity.NO_GRAVITY;

            this.dialog.getWindow().setAttributes(params);
            ((LinearLayout)this.dialog.findViewById(
                     R.id.dialog_layout)).invalidate();
        }
        LogUtil2.logTagged(tag, "keyboardVisibilityChanged leave.");
    }

    /**
     * Records the affiliate state and saves it to storage before the store page is opened.
     */
    private void refreshCouponSettings() {
        CouponPreference cp = CouponPreference.getInstance();
        cp.setAffState(true);
        cp.save(activity);
    }

    /**
     * Formats milliseconds as hh:mm:ss; hours do not wrap at 24, so the full window shows
     * 72:00:00. Example: 3,723,000 ms gives 3723000 / 3600000 = 1, then 123000 / 60000 = 2, then
     * 3000 / 1000 = 3, so 01:02:03.
     */
    private void updateCountDownText(long ms) {
        String textTime = "";
        String hh = String.format("%02d", ms / HOUR_MILLI);
        String mm = String.format("%02d", ms % HOUR_MILLI / MINUTE_MILLI);
        String ss = String.format("%02d", ms % MINUTE_MILLI / SECOND_MILLI);
        textTime = hh + ":" + mm + ":" + ss;
        CouponTextView tv = (CouponTextView)this.dialog.findViewById(
                                    R.id.textview_countdown);
        tv.setText(textTime);
    }

    /**
     * Counts down the smaller of the time left in the 72-hour window and the time left until the
     * offer end. Example: started 70 hours ago leaves 2 hours; with the end 5 hours away the timer
     * runs 2 hours, with the end 1 hour away it runs 1 hour. If either has run out, it shows
     * 00:00:00 and locks the button with state 3.
     */
    private void setCouponCountDown(String aStartDate, String aOfferEndDate) {
        LogUtil2.logTagged(tag, "setCouponCountDown aStartDate　= " + aStartDate +
                           ", aOfferEndDate = " + aOfferEndDate);

        StoreApiClient sa = StoreApiClient.getInstance();
        long time = sa.getElapsedMillis(aStartDate);
        long countdownMSec = 0;
        long countdownRiminMSec = COUNT_DOWN_DAY * HOUR_MILLI;
        if (countdownRiminMSec > time) {
            countdownMSec = countdownRiminMSec - time;
            // The remainder exceeds the window only when the elapsed time is negative, that is a
            // start date still ahead, and then it is capped at 72 hours.
            if (countdownMSec > countdownRiminMSec) {
                countdownMSec = countdownRiminMSec;
            }
            time = sa.getElapsedMillis(aOfferEndDate);
            // Negating the elapsed time since the offer end gives the time still left until it;
            // zero or less means the offer has ended.
            long now = -1 * time;
            if (0 >= now) {
                updateCountDownText(0);
                updateButtonState(3);
            } else {
                if ((countdownMSec) > (now)) {
                    startCountDown(now, TICK_INTERVAL_1000_MILLI);
                } else {
                    startCountDown(countdownMSec, TICK_INTERVAL_1000_MILLI);
                }
            }
        } else {
            updateCountDownText(0);
            updateButtonState(3);
        }
    }

    /**
     * Detects the keyboard by comparing the root view height with the visible display frame of the
     * activity's first content child; without such a child no listener is added.
     */
    private final void setKeyboardListener() {
        LogUtil2.logTagged(tag, "setKeyboardListener enter.");
        final View contentView = ((ViewGroup)this.activity.findViewById(
                                      android.R.id.content)).getChildAt(0);
        if (null == contentView) {
            return;
        }

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
            // One Rect is reused on every layout pass and refilled by
            // getWindowVisibleDisplayFrame.
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                contentView.getWindowVisibleDisplayFrame(this.rect);

                // check current root view height, keyboard state
                final int contentViewTop = contentView.getRootView()
                                           .getHeight();
                // Example: a root height of 1920 and a visible frame of 1120 give a gap of 800,
                // above the 100 threshold, so the keyboard counts as open.
                final int heightDiff = contentViewTop - this.rect.height();
                final boolean isKeyboardNowOpened = (heightDiff > KEYBOAD_THRESHOLD) ? true :
                                                    false;

                // With an unchanged open or closed state, a closed keyboard or an open one of the
                // same height is ignored, while an open keyboard that changed height falls through
                // and repositions the dialog with the new height.
                if (isKeyboardNowOpened == keyboardOpen) {
                    int keyboardDiff = keyboardHeight - heightDiff;
                    if (false == keyboardOpen || 0 == keyboardDiff) {
                        return;
                    }
                    LogUtil2.logTagged(tag, "onGlobalLayout Predict Open. keyboardDiff = " + keyboardDiff);
                }
                keyboardOpen = isKeyboardNowOpened;
                keyboardHeight = heightDiff;

                keyboardVisibilityChanged(isKeyboardNowOpened, heightDiff);
            }
        });
        LogUtil2.logTagged(tag, "setKeyboardListener leave.");
    }

    /**
     * Loads the coupon preference and fills the title, volume, price, store, discount and button
     * texts of the current dialog, doing nothing when no dialog exists. It also stores the coupon
     * id and name that the offer click uses for the store URL and analytics, and it starts the
     * countdown last.
     */
    private void setPreferenceText() {
        LogUtil2.logTagged(tag, "setPreferenceText enter.");
        if (null == this.dialog) {
            return;
        }

        String storeName = "";
        String price = "";
        int discountRate = 0;
        int originalPrice = 0;
        int offerUnit = 0;

        CouponPreference cp = CouponPreference.getInstance();
        cp.load(activity);
        this.couponId = cp.getOfferId();
        this.itemName = cp.getOfferName();

        // タイトル設定
        TextView titleTextView = (TextView)this.dialog.findViewById(
                                     R.id.textview_book_title_coupon);
        String title = this.viewer.getTitle();
        // Example: a 20-character title becomes its first 13 characters followed by an ellipsis.
        if (title.length() > this.maxTitleLength) {
            title = title.substring(0, this.maxTitleLength) + "…";
        }
        titleTextView.setText(title);

        // 巻数設定
        TextView volumeTextView = (TextView)this.dialog.findViewById(R.id.textview_book_volume);
        int volume = this.viewer.getVolumeNo();
        // A positive volume number is shown as is; otherwise the volume string is parsed so "03"
        // shows as 3, a non-numeric string is shown unchanged, and null or empty leaves the field
        // blank.
        if (0 < volume) {
            volumeTextView.setText(Integer.toString(volume));
        } else {
            String volumeStr = this.viewer.getVolumeNumber();
            if ((null != volumeStr) && (!"".equals(volumeStr))) {
                try {
                    volumeTextView.setText(Integer.toString(Integer.parseInt(volumeStr)));
                } catch (NumberFormatException e) {
                    volumeTextView.setText(volumeStr);
                }
            } else {
                volumeTextView.setText("");
            }
        }

        // 値段取得
        originalPrice = cp.getPrice();

        // 値段設定
        TextView priceTextView = (TextView)this.dialog.findViewById(
                                     R.id.textview_price);
        price = this.activity.getString(R.string.coupon_before_discount)
                + originalPrice
                + this.activity.getString(R.string.coupon_yen);
        priceTextView.setText(price);

        // オファー名取得
        storeName = cp.getOfferName();

        // storename 設定
        TextView storeTextView = (TextView)this.dialog.findViewById(
                                     R.id.textview_store);
        storeTextView.setText(storeName);

        // 割引額取得
        offerUnit = cp.getOfferUnit();
        discountRate = cp.getOfferValue();

        // 割引額設定
        TextView discountTextView = (TextView)this.dialog.findViewById(
                                        R.id.textview_rate);
        String discountFactor = "";
        // Unit 1 means a percentage, any other unit a yen amount: a value of 30 shows "30% OFF"
        // with unit 1 and "¥30 OFF" otherwise.
        if (1 == offerUnit) {
            discountFactor = Integer.toString(discountRate) + "% OFF";
        } else {
            discountFactor = "¥" + discountRate + " OFF";
        }
        discountTextView.setText(discountFactor);

        // ボタンテキスト設定
        Button buyButton = (Button)this.dialog.findViewById(R.id.dialog_button);
        // Kept in the field so the page change listener and state 0 can put the label back later.
        this.buttonText = cp.getUiLabel();
        String buttonText = this.buttonText;
        // When the dialog is rebuilt while the code page is current, the button shows the apply
        // label and is enabled only if a code has been typed (state 2), otherwise disabled (state
        // 1).
        if (0 != this.pageIndex) {
            buttonText = this.activity.getString(R.string.coupon_apply);
            EditText couponCodeEditText = (EditText)this.dialog.findViewById(
                                              R.id.coupon_code);
            String strCode = "";
            if (null != couponCodeEditText) {
                strCode = couponCodeEditText.getText().toString();
            }
            if ((strCode == null) || ("".equals(strCode))) {
                updateButtonState(1);
            } else {
                updateButtonState(2);
            }
        }
        buyButton.setText(buttonText);

        // カウントダウン設定
        setCouponCountDown(cp.getCouponModeStartDate(), cp.getOfferEnd());
        LogUtil2.logTagged(tag, "setPreferenceText leave.");
    }

    /**
     * Writes the starting value before the timer starts, and keeps the timer in the field so hide,
     * show, dismiss and finish can cancel it; when it finishes it shows zero and locks the button
     * with state 3.
     */
    private void startCountDown(long starttime, long interval) {
        updateCountDownText(starttime);
        this.countDownTimer = new CountDownTimer(starttime, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateCountDownText(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                updateCountDownText(0);
                updateButtonState(3);
            }
        }.start();
    }

    /**
     * On each layout pass of the activity's decor view, posts a resize to the handler so it runs
     * after the pass; it resizes only while the dialog is showing, and any exception there is
     * dropped.
     */
    private void setResizeListener() {
        if (this.activity != null) {
            this.activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (true == isDialogShowing()) {
                                    resizeDialog();
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
        }
    }

    // クーポンダイアログ生成
    private Dialog createDialog(int aLayoutID) {
        // With coupons disabled, no dialog is created, so the dialog field stays unchanged and the
        // later steps in showCouponDialog skip their work.
        if (!this.couponEnabled) {
            return null;
        }
        this.dialog = new Dialog(this.activity,
                                  R.style.SimpleDialogFullscreen);

        // Window features must be requested before setContentView adds content, so this comes
        // first.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                          | WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // In immersive mode the dialog window gets the same immersive flags so showing it keeps
        // the system bars hidden.
        if (ScreenSizeUtil.isImmersiveMode(activity)) {
            this.dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }

        LinearLayout ll = (LinearLayout)this.activity.getLayoutInflater().inflate(aLayoutID, null);
        RelativeLayout rl = (RelativeLayout)ll.findViewById(R.id.r_layout_img);

        // The thumbnail comes from a separate tablet or phone layout, is loaded without a frame
        // and is added into the r_layout_img container of the dialog layout.
        int layout;
        if (true == isTablet()) {
            layout = R.layout.fragment_shelf_thumbnail;
        } else {
            layout = R.layout.fragment_shelf_thumbnail_phone;
        }
        FrameLayout fl = (FrameLayout)this.activity.getLayoutInflater().inflate(layout, null);
        ThumbnailView img = (ThumbnailView)fl.findViewById(R.id.imageview_thumbnail);

        String imageUrl = this.viewer.getThumbnailUrl();
        LogUtil2.logTagged(tag, "Thumbnail imageUrl = " + imageUrl);
        img.setKind(ThumbnailView.ThumbnailKind.THUMB_FRAME_NONE);
        ThumbnailLoader.getInstance().load(img, imageUrl, false);

        rl.addView(fl);

        this.dialog.setContentView(ll);
        // Tablets get the square window, a background color and cancel on outside touch, which
        // dismisses and so finishes the viewer; phones get the full screen window and a close
        // button that dismisses the same way.
        if (true == isTablet()) {
            this.resizeTabletDialog();
            this.dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(ContextCompat.getColor(this.activity, R.color.coupon_dialog_background)));
            this.dialog.setCanceledOnTouchOutside(true);
        } else {
            this.resizePhoneDialog();
            ((Button)this.dialog.findViewById(
                    R.id.dialog_button_close)).setOnClickListener(this.dismissClickListener);
        }

        // 購入ボタンにタップに反応
        ((LinearLayout)this.dialog.findViewById(
                            R.id.buyBookButton)).setOnClickListener(
            this.presentOfferClickListener);

        ((Button)this.dialog.findViewById(R.id.dialog_button)).setOnClickListener(
            this.presentOfferClickListener);

        // The pager is given this view, page changes go to pageChangeListener, and dismissal goes
        // to dismissListener, which ends the viewer.
        SeriesShelfCallback adapter = new SeriesShelfCallback(
            activity, 1, this);
        this.viewPager = (ViewPager)this.dialog.findViewById(R.id.dialog_viewpager);
        this.viewPager.setAdapter(adapter);
        this.viewPager.setOnPageChangeListener(this.pageChangeListener);
        this.dialog.setOnDismissListener(this.dismissListener);
        return this.dialog;
    }

    /**
     * Cancels the countdown, clears and saves the coupon preference, then opens the after-reading
     * page for store content when no store page was opened, or otherwise marks the viewer ended
     * and finishes the activity. Clearing the activity afterwards makes a second call, such as a
     * dismissal after the offer tap, skip all of this except the timer cancel.
     */
    private void finishViewer() {
        if (null != this.countDownTimer) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (this.activity != null) {
            CouponPreference coupon = CouponPreference.getInstance();
            coupon.clear();
            coupon.save(this.activity);
            if ((viewer.getSource() ==
                    ViewerContents.ContentSource.FROM_STORE) && (storeAccessShown == false)) {
                if (this.activity instanceof ViewerBaseActivity) {
                    ((ViewerBaseActivity)this.activity).getAfterReadingGuidanceManager().openAfterReadingPage();
                }
            } else {
                if (this.activity instanceof ViewerBaseActivity) {
                    ((ViewerBaseActivity)this.activity).setViewerEnd(true);
                }
                this.activity.finish();
            }
            storeAccessShown = false;
            this.activity = null;
        }
    }

    /**
     * Only a full tablet device type gets the tablet layout; every other type and a null activity
     * get the smartphone layout.
     */
    private int resolveLayoutId() {
        if (null == this.activity) {
            return R.layout.coupon_dialog_smartphone;
        }
        DeviceUtil.DeviceType deviceType = DeviceUtil.getDeviceType(this.activity);
        if (DeviceUtil.DeviceType.DEVICE_TABLET_FULL == deviceType) {
            return R.layout.coupon_dialog_tablet;
        } else {
            return R.layout.coupon_dialog_smartphone;
        }
    }

    /**
     * Used by the phone close button; dismissing fires dismissListener, which ends the viewer.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtil2.logTagged(tag, "onClick.");
            if (null != dialog) {
                dialog.dismiss();
            }
        }
    };

    private View.OnClickListener showSecondPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if ((viewPager != null) && (viewPager.getCurrentItem() == 0)) {
                viewPager.setCurrentItem(1);
            }
        }
    };

    /**
     * Saves the affiliate state, builds the store URL from the title id, volume and coupon id, and
     * opens it when the activity is a ViewerBaseActivity. storeAccessShown is set before
     * finishViewer runs so that it finishes the activity instead of opening the after-reading
     * page. An analytics event with the coupon id and name is logged in between.
     */
    private View.OnClickListener presentOfferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refreshCouponSettings();
            String blAffURL = WebViewUtil.getBLSiteURLDiscountCoupon(viewer.getTitleId(),
                              viewer.getVolumeNumber(),
                              String.valueOf(couponId));
            if (activity instanceof ViewerBaseActivity) {
                storeAccessShown = true;
                ((ViewerBaseActivity)activity).showStoreAccessActivity(
                    blAffURL, viewer.getBookId());
            }

            final Bundle coupon_present_offer = new Bundle();
            coupon_present_offer.putString("item_id", String.valueOf(couponId));
            coupon_present_offer.putString("item_name", itemName);
            AnalyticsTracker.getInstance().logEvent("present_offer", coupon_present_offer);

            finishViewer();
        }
    };

    /**
     * Any dismissal that still has this listener ends the viewer; showCouponDialog and
     * hideCouponDialog remove it first to close the dialog without doing that.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (null != countDownTimer) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            finishViewer();
        }
    };

    /**
     * Page 1 shows the apply label and enables the button only when a code has been typed; page 0
     * restores the offer label with state 0, hides the keyboard and clears focus from the code
     * field. Other positions change nothing.
     */
    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (null == dialog) {
                return;
            }

            Button buyButton = (Button)dialog.findViewById(R.id.dialog_button);
            if (1 == position) {
                pageIndex = position;
                buyButton.setText(R.string.coupon_apply);

                EditText couponCodeEditText = (EditText)dialog.findViewById(R.id.coupon_code);
                String strCode = "";

                if (null != couponCodeEditText) {
                    strCode = couponCodeEditText.getText().toString();
                }
                if ((null == strCode) || ("".equals(strCode))) {
                    updateButtonState(1);
                } else {
                    updateButtonState(2);
                }
            } else if (position == 0) {
                pageIndex = position;
                buyButton.setText(buttonText);
                updateButtonState(0);
                View ed = (EditText)dialog.findViewById(R.id.coupon_code);
                if (null != ed) {
                    InputMethodManager imm = (InputMethodManager) activity.
                                             getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ed.getWindowToken(),
                                                InputMethodManager.HIDE_NOT_ALWAYS);
                    ed.clearFocus();
                }
            }
        }
    };

    public int getPageIndex() {
        return this.pageIndex;
    }

    /**
     * False when no dialog has been created or it has been cleared.
     */
    public boolean isDialogShowing() {
        return null != this.dialog && this.dialog.isShowing();
    }

    /**
     * Decided from the chosen layout, not by querying the device again.
     */
    public boolean isTablet() {
        return R.layout.coupon_dialog_tablet == this.layoutId ||
               R.layout.coupon_dialog_phone == this.layoutId;
    }

    /**
     * Sizes the window to the full display, anchors it at the top and pushes it below the status
     * bar unless in immersive mode. The buy area takes 30% of the height in landscape and 20% in
     * portrait: 1080x1920 gives 384 px, 1920x1080 gives 324 px. Failures are logged and the window
     * is left as it was.
     */
    public void resizePhoneDialog() {
        try {
            ScreenSizeUtil.ViewSize viewSize = ScreenSizeUtil.getDisplaySize(activity,
                                                                    ScreenSizeUtil.shouldUseRealSize(activity));
            float width = (float)viewSize.getWidth();
            float height = (float)viewSize.getHeight();

            int statusHeight = 0;
            if (false == ScreenSizeUtil.isImmersiveMode(activity)) {
                statusHeight = ScreenSizeUtil.getStatusBarHeight(activity);
            }
            WindowManager.LayoutParams params = this.dialog.getWindow().getAttributes();
            params.width = (int)width;
            params.height = (int)height;

            // Phoneの場合の高さ調整
            params.y = statusHeight;
            params.gravity = Gravity.TOP;

            this.dialog.getWindow().setAttributes(params);
            this.dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));

            if (width > height) {
                LinearLayout buy = (LinearLayout)this.dialog.findViewById(R.id.buy_button_phone_wrapper);
                buy.setLayoutParams(new LinearLayout.LayoutParams( -1, (int)(height * 0.3)));
            } else {
                LinearLayout buy = (LinearLayout)this.dialog.findViewById(R.id.buy_button_phone_wrapper);
                buy.setLayoutParams(new LinearLayout.LayoutParams( -1, (int)(height * 0.2)));
            }
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * Makes a square window of 0.9 of the shorter display side: 2560x1600 gives 2560 * (1600 /
     * 2560 * 0.9) = 1440, so 1440x1440. The display size is read without the real size option.
     */
    public void resizeTabletDialog() {
        try {
            ScreenSizeUtil.ViewSize viewSize = ScreenSizeUtil.getDisplaySize(activity,
                                                                    false);
            float width = (float)viewSize.getWidth();
            float height = (float)viewSize.getHeight();

            if (width < height) {
                width = (float)(height * ((width / height)
                                * 0.9));
            } else {
                width = (float)(width * ((height / width)
                                * 0.9));
            }
            height = width;

            WindowManager.LayoutParams params = this.dialog.getWindow().getAttributes();
            params.width = (int)width;
            params.height = (int)height;

            this.dialog.getWindow().setAttributes(params);
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * With no dialog yet, this builds and shows one; otherwise it resizes the existing window for
     * tablet or phone.
     */
    public void resizeDialog() {
        if (null == this.dialog) {
            showCouponDialog();
        } else {
            if (true == isTablet()) {
                resizeTabletDialog();
            } else {
                resizePhoneDialog();
            }
        }
    }

    /**
     * State 0 shows the offer label enabled, 1 the apply label disabled for an empty code, 2 the
     * apply label enabled, and 3 locks the button for an expired offer and sets finished so later
     * calls are ignored. Unknown states only resync the wrapper's clickability.
     */
    public void updateButtonState(int aState) {
        if (true == this.finished) {
            return;
        }

        if (null != this.dialog) {
            Button buyButton = (Button)this.dialog.findViewById(R.id.dialog_button);
            View buyButtonPhone = (LinearLayout)this.dialog.findViewById(R.id.buyBookButton);

            switch (aState) {
            case 0:
                buyButton.setText(this.buttonText);
                buyButton.setBackgroundColor(ContextCompat.getColor(
                                                 this.activity,
                                                 R.color.dialog_usually_button));
                buyButton.setClickable(true);

                break;
            case 1:
                buyButton.setText(R.string.coupon_apply);
                buyButton.setBackgroundColor(ContextCompat.getColor(
                                                 this.activity,
                                                 R.color.dialog_button_finished));
                buyButton.setClickable(false);

                break;
            case 2:
                buyButton.setText(R.string.coupon_apply);
                buyButton.setBackgroundColor(ContextCompat.getColor(
                                                 this.activity,
                                                 R.color.dialog_usually_button));
                buyButton.setClickable(true);
                break;
            case 3:
                this.finished = true;

                buyButton.setBackgroundColor(ContextCompat.getColor(
                                                 this.activity,
                                                 R.color.dialog_button_finished));
                buyButton.setClickable(false);
                buyButtonPhone.setClickable(false);
                break;
            default:
                break;
            }
            // the button's parent carries the same click listener and takes a touch the button lets through
            buyButtonPhone.setClickable(buyButton.isClickable());
        }
    }

    /**
     * Stored only; readCouponCodeInput replaces it with the edit text contents when the field
     * exists.
     */
    public void setCouponCode(String aCode) {
        this.couponCode = aCode;
    }

    public void setPageIndex(int aPageIndex) {
        this.pageIndex = aPageIndex;
    }

    /**
     * An existing dialog has its timer cancelled and is dismissed with its dismiss listener
     * removed, so rebuilding it does not end the viewer. The layout listeners are installed only
     * on a call made while no dialog exists and only once. The dialog is shown only if
     * createDialog produced one.
     */
    public void showCouponDialog() {
        LogUtil2.logTagged(tag, "showCouponDialog enter.");
        if (null != this.dialog) {
            if (null != this.countDownTimer) {
                this.countDownTimer.cancel();
                this.countDownTimer = null;
            }
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();

            this.dialog = null;
        } else if (!this.layoutListenersSet) {
            // 画面の回転やキーボードの対応リスナを設定
            setKeyboardListener();
            setResizeListener();
            this.layoutListenersSet = true;
        }

        createDialog(this.layoutId);

        CouponPreference cp = CouponPreference.getInstance();
        cp.load(this.activity);
        setPreferenceText();

        if (null != this.dialog && !this.dialog.isShowing()) {
            this.dialog.show();
        } else {
            LogUtil2.logTagged(tag, "showCouponDialog is null.");
        }
        LogUtil2.logTagged(tag, "showCouponDialog leave.");
    }

    /**
     * While the dialog shows, its window position is first reset for a closed keyboard, then it is
     * dismissed without its dismiss listener, so the viewer keeps running.
     */
    public void hideCouponDialog() {
        if (null != this.countDownTimer) {
            this.countDownTimer.cancel();
            this.countDownTimer = null;
        }
        if (true == isDialogShowing()) {
            if (true == this.keyboardOpen) {
                keyboardVisibilityChanged(false, 0);
            }
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();

            this.dialog = null;
        }
    }

    /**
     * Prefers the current edit text contents and caches them; with no dialog or no code field it
     * returns the last stored code.
     */
    public String readCouponCodeInput() {
        String code = this.couponCode;
        if (null != this.dialog) {
            EditText couponCodeEdit = (EditText)this.dialog.findViewById(
                                          R.id.coupon_code);
            if (null != couponCodeEdit) {
                code = couponCodeEdit.getText().toString();
                this.couponCode = code;
            }
        }
        return code;
    }

    /**
     * Returns the cached code without reading the edit text.
     */
    public String getCouponCode() {
        return this.couponCode;
    }
}
