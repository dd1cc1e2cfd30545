/*
 * An application object that registers itself for activity lifecycle callbacks and keeps app-wide
 * state. onTrimMemory marks the app as in the background when its UI is hidden. The next created
 * or started activity other than MainActivity, SplashActivity or RestartMainActivity clears that
 * mark and queues one "open" event, which onActivityResumed sends. onActivityResumed also records
 * the current activity, pauses or resumes ToastManager depending on whether a viewer-related
 * screen is in front, and compares the stored multi-window mode to decide on a restart dialog.
 * Activities created without all permissions are sent back to SplashActivity.
 */
package jp.telbevo.reader.main;

import app.analytics.AnalyticsTracker;
import app.dialog.InformationDialog;
import app.preference.ShelfStateStore;
import app.push.PushControl;
import app.sdk.SdkInitializer;
import app.toast.ToastManager;
import app.util.ActivityUtil;
import app.util.PermissionHelper;
import app.util.ServerConfig;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.util.activity.HelpWebActivity;
import jp.telbevo.reader.viewer.config.ViewerDetailConfigActivity;
import jp.telbevo.reader.viewer.config.bookmark.ViewerBookmarkActivity;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Class names of created activities, one entry per creation, so a name can appear several
     * times; each destruction removes one occurrence.
     */
    private static ArrayList activityNames = new ArrayList();
    /**
     * Every restart dialog built by showDialogForActivity, kept so dismissDialogs can close them
     * all at once.
     */
    private static ArrayList<InformationDialog> dialogQueue = new ArrayList<InformationDialog>();
    private static Context appContext = null;
    private static Activity currentActivity = null;
    private final int maxRetries = 100;
    /**
     * ビューア関連にいる場合にtrue
     */
    private boolean inViewerMenu = false;
    /**
     * バックグランド状態の場合にtrue
     */
    private boolean inBackground = false;
    /**
     * まだ"open"を送信していないならtrue
     */
    private boolean pendingOpen = false;

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Compares the layout mode stored from an earlier run with the current one. A stored 0 means
     * there is no earlier value, so the current mode is stored and no dialog is shown. A different
     * value, for example stored 1 and current 2, stores 2 and sets the restart-dialog flag. The
     * flag stays set until a dialog button is pressed, so each resume while it is set builds
     * another dialog.
     */
    public void showDialogForActivity(final Activity startActivity) {
        try {
            int restoredMode = ShelfStateStore.getMultiWindowMode();
            int currentMode = ActivityUtil.getLayoutMode(startActivity);
            if (restoredMode == 0) {
                // 初回起動時
                ShelfStateStore.setMultiWindowMode(currentMode);
                ShelfStateStore.setRestartAppDialog(false);
            } else if (restoredMode != currentMode) {
                // 現在起動中のモードと保存されたモードが不一致の場合
                ShelfStateStore.setMultiWindowMode(currentMode);
                // モード不一致の場合はダイアログ表示する
                ShelfStateStore.setRestartAppDialog(true);
            }
            if (ShelfStateStore.isRestartAppDialog()) {
                // Built on getCurrentActivity; when called from onActivityResumed, that is the
                // activity just resumed.
                InformationDialog dialog = new InformationDialog(getCurrentActivity(),
                        R.string.mash_app_restart,
                        R.string.mash_information,
                        R.string.mash_application,
                        R.string.mash_restart,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //OKボタンが押された場合
                                ShelfStateStore.setRestartAppDialog(false);

                                // Posted, so dismissDialogs below runs before the restart.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ShelfUtil.restartToSplash(getCurrentActivity());
                                        } catch ( Exception e ) {}
                                    }
                                });

                                dismissDialogs();
                            }

                        },
                        new DialogInterface.OnClickListener() {
                            //cancelの場合
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShelfStateStore.setRestartAppDialog(false);
                                dismissDialogs();
                            }
                        },
                        false);
                dialogQueue.add(dialog);
            }
        } catch (Exception e) {
        }
    }

    /**
     * @param activity
     * @return true=ガイダンス判定する false=ガイダンス判定しない
     */
    public boolean needsGuidance(Activity activity) {
        // True only for activities other than MainActivity, SplashActivity and RestartMainActivity
        // while the background flag is set, that is, the first such screen after the UI was
        // hidden.
        return !((activity instanceof MainActivity) || (activity instanceof SplashActivity) || (activity instanceof RestartMainActivity)) &&
                isInBackground();
    }

    protected void dismissDialogs() {
        try {
            for ( InformationDialog dialog : MainApplication.dialogQueue ) {
                try {
                    // A failing dismiss does not stop the rest, and the finally block empties the
                    // queue even if the loop itself throws.
                    dialog.getDialog().dismiss();
                } catch ( Exception e ) {}
            }
        } catch ( Exception e ) {} finally {
            if ( MainApplication.dialogQueue!=null ) {
                MainApplication.dialogQueue.clear();
            }
        }
    }

    public boolean isActivityTracked(String activityName) {
        return activityNames.contains(activityName);
    }

    public boolean isInBackground() {
        return this.inBackground;
    }

    public void setInBackground(Boolean flag) {
        // Takes a Boolean, so passing null throws when unboxed.
        this.inBackground = flag.booleanValue();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Clearing the flag here makes the following onActivityStarted for the same activity see
        // needsGuidance false, so pendingOpen is set once per return.
        if (needsGuidance(activity)) {
            setInBackground(false);
            pendingOpen = true;
        }
        activityNames.add(activity.getClass().getName());

        // スプラッシュ画面、本体・リスタート画面は何もせずに戻す
        if (activity instanceof MainActivity || activity instanceof SplashActivity || activity instanceof RestartMainActivity) {
            return;
        }

        // Any missing permission sends the user to SplashActivity with CLEAR_TOP and no transition
        // animation.
        PermissionHelper.PermissionState currentState = PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions());
        if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != currentState) {
            Intent startIntent = new Intent(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.setClass(this, SplashActivity.class);
            startIntent.setPackage(this.getPackageName());
            activity.startActivity(startIntent);
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            String activityClassName = activity.getClass().getName();
            // Matched by class name, so destroying any instance of the current activity's class
            // clears currentActivity, even a different instance.
            if (currentActivity != null) {
                if (activityClassName.equals(currentActivity.getClass().getName())) {
                    currentActivity = null;
                }
            }
            if (isActivityTracked(activityClassName)) {
                // ArrayList.remove(Object) drops only the first matching name.
                activityNames.remove(activityClassName);
            }
        } catch (Exception e) {}
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (needsGuidance(activity)) {
            setInBackground(false);
        }
        // Set before the foreground check and showDialogForActivity, which both read
        // getCurrentActivity.
        currentActivity = activity;
        if ( ShelfUtil.isAppInForeground(getCurrentActivity()) ) {
            ToastManager.getInstance().setSuspended(false);

            // inViewerMenu becomes true on a viewer screen, stays true through the help, bookmark
            // and detail config screens that follow, and becomes false on any other screen.
            if ( activity instanceof ViewerBaseActivity ) {
                inViewerMenu = true;
            } else if ( inViewerMenu ) {
                if ( !( activity instanceof HelpWebActivity || activity instanceof ViewerBookmarkActivity || activity instanceof ViewerDetailConfigActivity) ) {
                    inViewerMenu = false;
                }
            }
            // Toasts run on web page and viewer screens and while inViewerMenu is true; on other
            // screens they are paused.
            if ( ( (activity instanceof WebPageViewActivity) || (activity instanceof ViewerBaseActivity) ) || inViewerMenu==true) {
                ToastManager.getInstance().resumeToasts();
            } else {
                ToastManager.getInstance().pauseToasts();
            }
            AnalyticsTracker.getInstance().trackScreen(activity);
            if (activity instanceof BSFragmentActivity) {
                ((BSFragmentActivity)activity).trackShelfView();
            }

            // pendingOpen is set by onActivityCreated or onActivityStarted on a return from the background, so "open"
            // is sent once per return.
            if (pendingOpen) {
                pendingOpen = false;
                AnalyticsTracker.getInstance().trackEvent("open");
            }
            // Runs on every resume while in the foreground, so the restart-dialog flag is checked
            // each time.
            showDialogForActivity(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Same handling as onActivityCreated, so a return that only restarts an existing activity
        // also queues "open".
        if (needsGuidance(activity)) {
            setInBackground(false);
            pendingOpen = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // When the app is no longer in the foreground after a stop, ToastManager is marked
        // suspended and resumeToasts is called on it.
        if (!ShelfUtil.isAppInForeground(activity)) {
            ToastManager.getInstance().setSuspended(true);
            ToastManager.getInstance().resumeToasts();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // トーストの位置変更
        ToastManager.getInstance().refreshToasts();
    }

    /** アプリ起動時に呼ばれる(Activity起動の前) */
    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first, so getAppContext already returns it during the init calls below.
        appContext = getApplicationContext();
        AnalyticsTracker.getInstance().init(this);
        ServerConfig.getInstance().init(this);
        SdkInitializer.getInstance().init(this);
        PushControl.clearErrors();
        PushControl.startPush(this);
        ShelfStateStore.resetRestartState();
        // アクティビティ管理用の初期化をここで実施する (参照先もクリアする)
        currentActivity = null;
        // Registered after the state above is reset; from here on, every activity lifecycle event
        // reaches this class.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * UIが非表示になったらバックグラウンド状態とする
     * @param level
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_UI_HIDDEN sets the background flag; other levels leave it as it is.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            setInBackground(true);
        }
    }
}
