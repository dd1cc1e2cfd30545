/*
 * Shows a full-screen welcome dialog when started with the action "dialog_welcome" and finishes in
 * every other case. Confirming the dialog records the guidance as seen, logs analytics events and
 * dismisses it; the dismiss listener finishes the activity, and onDestroy passes resultCode to the
 * GuidanceCallback fetched in onCreate. Back presses inside the dialog need two steps: the first
 * shows a hint toast and starts a two-second timer, and a second press while that timer exists
 * broadcasts an end-app intent and finishes with 999. After a restore from saved state, onResume
 * restarts the app through the splash screen.
 */
package jp.telbevo.reader.guidance;

import app.guidance.GuidanceCallback;
import app.guidance.GuidanceSettings;

import app.guidanceview.GuidanceDialogView;

import app.preference.FirstGuidancePreference;

import app.analytics.AnalyticsTracker;

import app.toast.ToastManager;

import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.PermissionHelper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.shelf.ShelfUtil;

public class FirstGuidanceActivity extends Activity{
    private final String TAG = FirstGuidanceActivity.class.getSimpleName();
    private GuidanceDialogView guidanceDialog = null;
    /**
     * Non-null only during the two seconds after the back-press hint, and handleBackPress reads it
     * as the second-press flag. It is volatile because the TimerTask clears it on the timer
     * thread.
     */
    private volatile Timer timer=null;
    /**
     * Passed to the callback in onDestroy: it stays 0 unless the dialog is confirmed (2) or the
     * app is exited by a double back press (999).
     */
    private int resultCode = 0;
    private GuidanceCallback callback = null;
    /**
     * onSaveInstanceStateにより状態が保存されて復帰した場合にtrue
     */
    private boolean restoredFromSave = false;
    /**
     * Set when the dialog is shown and cleared by the next onResume, so "tutorial_begin" is sent
     * once.
     */
    private boolean tutorialPending = false;

    private void addLayoutListener() {
        // Added only on phones; after every layout pass of the window, the dialog lays itself out
        // again.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Posting delays refreshLayout until the current layout pass is done; failures,
                // such as the dialog not existing yet, are ignored.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            guidanceDialog.refreshLayout();
                        } catch ( Exception ex ) {}
                    }
                });
            }
        });
    }

    private void showBackPressHint() {
        // Puts the app name into the format placeholder of the hint string.
        String hint = String.format(getString(R.string.apperror_esc_hint), getString(R.string.app_name));
        final String toastId = ToastManager.getInstance().showToast(hint,false,2000);
        // A hint shown while the timer is running does not start a second timer, so the window
        // still ends two seconds after the first press.
        if(timer==null) {
            final Timer t = new Timer();
            timer = t;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread after 2000 ms: it stops the timer, closes the exit
                    // window and removes the hint toast by the id returned when the toast was
                    // shown.
                    t.cancel();
                    timer = null;
                    ToastManager.getInstance().cancelToast(toastId);
                }
            }, 2000);
        }

    }

    private void showWelcomeDialog() {
        // A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
        if(guidanceDialog==null || !guidanceDialog.isShowing()) {
            guidanceDialog = new GuidanceDialogView(FirstGuidanceActivity.this);
            guidanceDialog.show();
            guidanceDialog.showBottomPanel();
            guidanceDialog.showIfHidden();
            tutorialPending = true;
            guidanceDialog.setConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Set before dismiss, because dismissing finishes the activity and
                        // onDestroy reports resultCode.
                        resultCode = 2;
                        FirstGuidancePreference.getInstance().setGuidanceStatus(FirstGuidancePreference.GuidanceType.GUIDANCE, 1001);
                        Bundle params = new Bundle();
                        params.putString("select", "login");
                        AnalyticsTracker.getInstance().trackEvent("end_welcome", params);
                        AnalyticsTracker.getInstance().trackEvent("welcome_login_sign_up_begin");

                        GuidanceSettings.getInstance().setWelcomeSeen(true);

                        guidanceDialog.dismiss();
                    } catch ( Exception e ) {
                        LogUtil2.logDebug("startWelcomeScreen() catched exception:" + e);
                    }
                }
            });
            guidanceDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Finishing here makes every way of closing the dialog end the activity, which
                    // leads to onDestroy and the callback.
                    finish();
                }
            });

            guidanceDialog.setKeyListener(new DialogInterface.OnKeyListener(){

                /**
                 * キー押下イベントを受け取る処理
                 */
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    // BackKeyの処理
                    if (KeyEvent.KEYCODE_BACK == keyCode &&
                            event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Only the key-down event is handled and consumed, so one press counts
                        // once.
                        handleBackPress();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    public void handleBackPress() {
        // No running timer means no recent hint, so this press only shows the hint, unless the
        // activity is already finishing.
        if(this.timer==null) {
            if(!isFinishing()) {
                showBackPressHint();
            }
            return;
        }

        // Second press inside the window: the action is the package name followed by "endapp", so
        // only receivers registered for that exact string react.
        Intent intent = new Intent(getPackageName()+"endapp");
        intent.putExtra("endapptrue", true);
        sendBroadcast(intent);
        resultCode = 999;

        timer = null;
        ToastManager.getInstance().clearToasts();
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration pNewConfig) {
        super.onConfigurationChanged(pNewConfig);
        if (guidanceDialog != null && guidanceDialog.isShowing()) {
            guidanceDialog.refreshLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // 状態保存フラグの取得
            if (savedInstanceState != null) {
                // Set by onSaveInstanceState below; true means the system recreated this activity
                // from saved state.
                restoredFromSave = savedInstanceState.getBoolean("isSaveInstance", false);
            }

            // 権限チェックNGの場合は即終了
            PermissionHelper.PermissionState currentState = PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions());
            // If any permission is missing, the activity ends before any UI is built and before a
            // callback is fetched.
            if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != currentState) {
                finish();
                return;
            }

            LogUtil2.logTagged(TAG, "onCreate enter.");
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            final LinearLayout screen = new LinearLayout(this);
            // Opaque white background behind the dialog.
            screen.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
            setContentView(screen);

            if (DeviceUtil.DeviceType.DEVICE_SMART_PHONE == DeviceUtil.getDeviceType(this)) {
                // スマートフォン の場合はポートレートで固定する
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                addLayoutListener();
            }
            if ("dialog_welcome".equals(getIntent().getAction())) {
                showWelcomeDialog();
            } else {
                finish();
            }
            // Also reached when the action did not match and finish() was called, so onDestroy
            // then reports 0.
            callback = GuidanceSettings.getInstance().getCallback();
        } catch ( SecurityException e ) {
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            LogUtil2.logTagged(TAG, "onDestroy enter.");
            // Dismissing a dialog that is still open here also fires its dismiss listener.
            if (guidanceDialog != null) {
                guidanceDialog.dismiss();
                guidanceDialog = null;
            }
            if (callback!=null) {
                callback.onResult(resultCode);
            }
        } catch ( SecurityException e ) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil2.logTagged(TAG, "onPause enter.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil2.logTagged(TAG, "onResume enter.");
        if (this.tutorialPending) {
            this.tutorialPending = false;
            AnalyticsTracker.getInstance().trackEvent("tutorial_begin");
        }
        // Taken when the activity was restored from saved state or the feature check for
        // MainProcessActivity returns false; posting lets onResume return before restartToSplash
        // runs.
        if (restoredFromSave || !ShelfUtil.isFeatureEnabled(this, MainProcessActivity.class.getName())) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ShelfUtil.restartToSplash(FirstGuidanceActivity.this);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // ガイダンスを実行中の状態保存の場合、ガイダンスからの復帰時にスプラッシュ経由で戻るようにフラグを立てる
        outState.putBoolean("isSaveInstance", true);
    }
}
