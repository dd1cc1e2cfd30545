/*
 * Builds a dialog whose layout and window size depend on whether the device is a phone or a full
 * tablet, and leaves the layout choice and the content setup to subclasses. The constructor reads
 * the device type and resolves the layout resource once. show() then creates the Dialog, inflates
 * the layout, calls the subclass content hook and sizes the window, after which the matching size
 * hook receives the final width and height. The dialog field is set only by show(), so
 * refreshLayout, the listener setters and showBottomPanel depend on show() having run. Within this
 * class only showIfHidden puts the dialog on screen.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.DeviceUtil;
import app.util.DeviceUtil.DeviceType;
import app.util.LogUtil2;
import app.util.ScreenSizeUtil;

import jp.telbevo.reader.R;
import jp.telbevo.reader.guidance.FirstGuidanceActivity;
import jp.telbevo.reader.main.SplashActivity;

/**
 * 画面サイズによって 電話／タブレットでレイアウトを変えるダイアログの共通クラス
 */
public abstract class BaseSizeDialog {
    // region member
    private final String tag = "SizeVariableDialog";
    /**
     * Used for inflation, window metrics and the activity-specific branches in showPhoneDialog;
     * the window setup methods do nothing when it is null.
     */
    protected Activity activity = null;
    private Dialog dialog = null;
    private int layoutResId = -1;
    /**
     * Defaults to phone but is replaced in the constructor; any type other than phone or full
     * tablet makes show() only log an error.
     */
    private DeviceUtil.DeviceType deviceType = DeviceType.DEVICE_SMART_PHONE;
    /**
     * Fraction of the shorter screen side used for the square tablet window; it is set to 0.8
     * whenever a full tablet is detected, and applyTabletWindow runs only for full tablets, so the
     * 0.9 default never reaches it.
     */
    private float heightRatio = 0.9f;
    /**
     * When true, phone windows go fullscreen and are laid out in the whole screen, and
     * getStatusBarOffset returns the status bar height instead of 0.
     */
    private boolean statusBarInset = false;
    // endregion member

    public BaseSizeDialog(Activity activity, boolean statusBarInset) {
        this.activity = activity;
        // Resource Resolve
        deviceType = DeviceUtil.getDeviceType(activity);
        // Must follow the deviceType assignment, because resolveLayoutRes branches on it and also
        // sets heightRatio for tablets.
        layoutResId = resolveLayoutRes();

        this.statusBarInset = statusBarInset;
    }

    /**
     * 端末のサイズをもとに、適切なレイアウトIDを切り替える
     */
    private int resolveLayoutRes() {
        int resourceId = -1;

        // Phone and full tablet are the two supported types; anything else keeps -1 and is logged,
        // and show() will then also refuse to build a dialog.
        if (deviceType == DeviceType.DEVICE_SMART_PHONE) {
            resourceId = getPhoneLayoutRes();
        } else if (deviceType == DeviceType.DEVICE_TABLET_FULL) {
            resourceId = getTabletLayoutRes();
            heightRatio = 0.8f;
        } else {
            LogUtil2.logTagged(tag, "### ERROR ### Resource ID Error!!");
        }

        return resourceId;
    }

    private void showPhoneDialog() {
        // Phone and tablet dialogs are created with the same style.
        dialog = new Dialog(activity, R.style.PhoneDialogSetting);
        // requestFeature must be called before setContentView or Android throws, so the content is
        // set only after this.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        if (statusBarInset) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        }

        // Only the two listed activities get the resolved layout inflated here; for any other
        // activity the base class sets no content view, so onPhoneContentCreated must supply it.
        if (activity instanceof FirstGuidanceActivity) {
            ConstraintLayout layout = (ConstraintLayout) activity.getLayoutInflater().inflate(layoutResId, null);
            dialog.setContentView(layout);
        } else if (activity instanceof SplashActivity) {
            ConstraintLayout layout = (ConstraintLayout) activity.getLayoutInflater().inflate(layoutResId, null);
            dialog.setContentView(layout);

            // The splash case uses a bottom-anchored, full-window setup instead of
            // applyPhoneWindow, and returns early so the phone setup is not applied on top of it.
            onPhoneContentCreated(dialog);
            applyBottomWindow();
            return;
        }

        // コンテンツ作成
        onPhoneContentCreated(dialog);
        applyPhoneWindow();
    }

    private void showTabletDialog() {
        dialog = new Dialog(activity, R.style.PhoneDialogSetting);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ConstraintLayout layout = (ConstraintLayout) activity.getLayoutInflater().inflate(layoutResId, null);
        dialog.setContentView(layout);

        // コンテンツ作成
        onTabletContentCreated(dialog);
        applyTabletWindow();
    }

    /**
     * 電話画面用のウィンドウをセットアップする
     */
    private void applyPhoneWindow() {
        if (activity == null) return;
        // The attributes are edited and then written back with setAttributes so that the change
        // reaches the window.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        // ウィンドウサイズを指定
        ScreenSizeUtil.ViewSize viewSize = ScreenSizeUtil.computeViewSize(activity, false);
        // Size comes from ScreenSizeUtil.computeViewSize with false as its second argument; the
        // same call feeds the tablet sizing.
        params.width = viewSize.getWidth();
        params.height = viewSize.getHeight();

        // ウィンドウの位置を指定
        params.y = getStatusBarOffset();
        // 0 is Gravity.NO_GRAVITY, which clears any gravity coming from the style.
        params.gravity = 0;

        // パラメータにセット
        dialog.getWindow().setAttributes(params);

        // ウィンドウ背景を透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Called after setAttributes so the subclass sees the size that was actually applied.
        onPhoneSizeChanged(dialog, params.width, params.height);
    }

    /**
     * タブレット画面用にウィンドウをセットアップする
     */
    private void applyTabletWindow() {
        if (activity == null) return;

        // ウィンドウサイズを算出
        ScreenSizeUtil.ViewSize viewSize = ScreenSizeUtil.computeViewSize(activity, false);
        float physicalWidth = viewSize.getWidth();
        float physicalHeight = viewSize.getHeight();

        float targetSize;
        // Both branches reduce to heightRatio times the shorter side: for 1600x2560 with ratio
        // 0.8, 1600/2560*0.8*2560 gives 1280, and for 2560x1600 the else branch also gives 1280.
        if (physicalWidth < physicalHeight) {
            targetSize = (physicalWidth / physicalHeight * heightRatio) * physicalHeight;
        } else {
            targetSize = (physicalHeight / physicalWidth * heightRatio) * physicalWidth;
        }

        // パラメータにセット
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Width and height are equal, so the tablet window is a square; the float is truncated
        // toward zero.
        params.width = (int) targetSize;
        params.height = (int) targetSize;
        dialog.getWindow().setAttributes(params);

        onTabletSizeChanged(dialog, params.width, params.height);
    }

    /**
     * 電話画面用のウィンドウ設定する
     */
    private void applyBottomWindow() {
        if (activity == null) return;

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        // ウィンドウのサイズを設定する
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
            params.width = windowMetrics.getBounds().width();
            params.height = windowMetrics.getBounds().height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            params.width = dm.widthPixels;
            params.height = dm.heightPixels;
        }

        // ウィンドウの位置を指定
        params.gravity = Gravity.BOTTOM;

        // パラメータにセット
        dialog.getWindow().setAttributes(params);

        // ウィンドウ背景を透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Reports through the phone hook, so subclasses cannot tell this sizing from
        // applyPhoneWindow by the callback alone.
        onPhoneSizeChanged(dialog, params.width, params.height);
    }

    /**
     * レイアウトを更新する
     */
    public void refreshLayout() {
        // Needs show() to have created the dialog first. Phone dialogs are always re-sized with
        // applyPhoneWindow, including those first set up by applyBottomWindow.
        if (deviceType == DeviceType.DEVICE_SMART_PHONE) {
            applyPhoneWindow();
        } else if (deviceType == DeviceType.DEVICE_TABLET_FULL) {
            applyTabletWindow();
        }
    }

    /**
     * ダイアログを作成する
     * 各端末の場合分け
     */
    public void show() {
        if (deviceType == DeviceType.DEVICE_SMART_PHONE) {
            showPhoneDialog();
        } else if (deviceType == DeviceType.DEVICE_TABLET_FULL) {
            showTabletDialog();
        } else {
            LogUtil2.logTagged(tag, "### ERROR ### DeviceType is not applicable!!");
        }
    }

    public void dismiss() {
        // Null-safe, so calling this before show() does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * タブレット用のレイアウトリソースを取得する。
     */
    public abstract int getTabletLayoutRes();

    /**
     * スマートフォン用のレイアウトリソースを取得する
     */
    public abstract int getPhoneLayoutRes();

    /**
     * ステータスバーの位置({@link ScreenSizeUtil#getStatusBarHeight}) を取得する。
     *
     * @return ステータスバーの位置。
     */
    public int getStatusBarOffset() {
        // Stays 0 when statusBarInset is false, which leaves the phone window at y 0.
        int offset = 0;

        // ステータスバーの位置を調整する
        if (statusBarInset) {
            offset = ScreenSizeUtil.getStatusBarHeight(activity);
        }

        return offset;
    }

    /**
     * スマートフォンのダイアログのコンテンツが作成された時の処理
     */
    public abstract void onPhoneContentCreated(Dialog dialog);

    /**
     * 電話画面サイズが変更された際に呼び出される
     */
    public abstract void onPhoneSizeChanged(Dialog dialog, int width, int height);

    /**
     * タブレットのダイアログのコンテンツが作成された時の処理
     */
    public abstract void onTabletContentCreated(Dialog dialog);

    /**
     * タブレット画面のサイズが変換された際に呼び出される
     */
    public abstract void onTabletSizeChanged(Dialog dialog, int width, int height);

    // region setup other events
    public boolean isShowing() {
        // False before show() as well as after the dialog has been dismissed.
        return dialog != null && dialog.isShowing();
    }

    public void setDismissListener(final DialogInterface.OnDismissListener dismissListener) {
        // The dialog exists only after show(), so this must be called after it; the same holds for
        // setKeyListener.
        dialog.setOnDismissListener(dismissListener);
    }

    @SuppressWarnings("unused")
    public void setKeyListener(final DialogInterface.OnKeyListener keyListener) {
        dialog.setOnKeyListener(keyListener);
    }
    // endregion

    public void showBottomPanel() {
        // Acts only on Android 13 (TIRAMISU) and later, and only after show(); the layout must
        // then contain a LinearLayout with id launch_panel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (dialog != null) {
                LinearLayout linearLayout = dialog.findViewById(R.id.launch_panel);
                linearLayout.setVisibility(LinearLayout.VISIBLE);
            }
        }
    }

    public void showIfHidden() {
        if (dialog != null && !dialog.isShowing()) {
            // Made non-cancelable each time before showing, so the back key and outside touches do
            // not cancel it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
