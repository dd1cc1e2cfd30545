/*
 * Hosts the viewer detail settings screen: it shows the ViewerConfig fragment, offers static
 * helpers that log each setting choice as an analytics event, and hands the edited config data
 * back to its caller. onCreate finishes early when the activity is restored from saved state or
 * when permissions are missing. Otherwise it attaches the fragment, records whether the device is
 * in tablet-full mode, and registers a receiver that finishes the screen on three package-prefixed
 * broadcasts. A rotation that flips the tablet-full state closes the screen. onDestroy unregisters
 * the receiver and reloads default viewer preferences if the fragment was initialized, while
 * onResume and onUserLeaveHint broadcast resume and stop actions for reading statistics.
 */
package jp.telbevo.reader.viewer.config;

import app.shelf.ActionReceiverRegistrar;
import app.shelf.CommonEnvironmentViewer;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.ScreenSizeUtil;
import app.util.ViewerDataUtil;
import app.menu.ToolbarMenu;
import app.preference.ViewerPreference;
import app.analytics.AnalyticsTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import jp.telbevo.reader.R;

import kotlin.Pair;

/**
 * 閲覧設定詳細画面
 */
public class ViewerDetailConfigActivity extends AppCompatActivity
{
    private final static String LOG_TAG = "ViewerDetailConfigActivity";

    /**
     * The fragment placed on screen in onCreate; returnToBookConfig reads its configData and its
     * restartRequired and settingChanged flags, and onDestroy reads its initialized flag.
     */
    ViewerConfig viewerConfig = ViewerConfig.newInstance();
    /**
     * Created by showProgress and titled with the loading string.
     */
    private ToolbarMenu progressDialog;
    /**
     * Gates the orientation update that onPause makes while the activity is finishing.
     */
    private boolean readingStatsEnabled = false;
    /**
     * Assigned in onCreate; onDestroy unregisters it and then sets it to null, so the null check
     * there runs the unregister step only once.
     */
    private BroadcastReceiver endReceiver = null;
    /**
     * A snapshot of the device type taken in onCreate, which onConfigurationChanged compares
     * against the type after rotation.
     */
    private boolean tabletFullMode = false;

    /**
     * ブックマークを開く位置の変更を解析
     */
    public static void setBookmarkPosition(ViewerSettings.PageJump pageJump)
    {
        Bundle bd = new Bundle();
        // The default label shares the FIRST_PAGE branch, so any value other than LAST_PAGE is
        // logged as "first".
        switch(pageJump)
        {
            case FIRST_PAGE: //表紙側
            default:
                bd.putString("select", "first");
                break;
            case LAST_PAGE://ページ側
                bd.putString("select", "last");
                break;
        }
        AnalyticsTracker.getInstance().logEvent("set_bookmark_position", bd);
    }

    /**
     * 文字カラーの変更を解析
     */
    public static void setColorMode(ViewerSettings.ColorMode colorMode)
    {
        Bundle bd = new Bundle();
        // The value is the mode's toString lower-cased, so the logged text follows whatever the
        // enum's toString returns.
        bd.putString("select",  colorMode.toString().toLowerCase());
        AnalyticsTracker.getInstance().logEvent("set_colortheme", bd);
    }

    /**
     * 縦書きにするかどうかの設定を解析
     */
    public static void setWritingDirection(ViewerSettings.Direction direction)
    {
        Bundle bd = new Bundle();
        // There is no default branch, so a value outside these three cases still logs the event,
        // but without a "select" entry; the same holds for the page effect, fullscreen and tap
        // switches below.
        switch(direction)
        {
            case NONE:
                bd.putString("select", "none");
                break;
            case VERTICAL:
                bd.putString("select", "vertical");
                break;
            case HORIZON:
                bd.putString("select", "horizontal");
                break;
        }
        AnalyticsTracker.getInstance().logEvent("set_writing_direction", bd);
    }

    /**
     * キャプチャモードON/OFF のログ
     */
    public static void setPhotoMode(boolean modeOn)
    {
        Bundle bd = new Bundle();
        if(modeOn){
            bd.putString("select",  "ON");
        }else
        {
            bd.putString("select", "OFF");
        }
        AnalyticsTracker.getInstance().logEvent("set_photomode", bd);
    }

    /**
     * ページ送り方法のログ
     */
    public static void setPageEffect(ViewerSettings.PageEffect pageEffect)
    {
        Bundle bd = new Bundle();
        switch(pageEffect)
        {
            case NONE: //なし
                bd.putString("select", "none");
                break;
            case CURL: //ページめくり
                bd.putString("select", "Page turning");
                break;
            case SLIDE: //スライド
                bd.putString("select", "slide");
                break;
        }
        AnalyticsTracker.getInstance().logEvent("set_page_effect", bd);
    }

    /**
     * 余白サイズの変更を解析
     */
    public static void setMargin(ViewerSettings.MarginSize marginSize)
    {
        Bundle bd = new Bundle();
        // Logs the enum ordinal as an int, so reordering the MarginSize constants changes the
        // logged numbers.
        bd.putInt("select", marginSize.ordinal());
        AnalyticsTracker.getInstance().logEvent("set_margin", bd);
    }

    /**
     * 見開き表示変更を解析
     */
    public static void setSpread(boolean isSpred)
    {
        Bundle bd = new Bundle();
        if(isSpred)
        {
            bd.putString("select", "ON");
        } else
        {
            bd.putString("select", "OFF");
        }
        AnalyticsTracker.getInstance().logEvent("set_spread", bd);
    }

    /**
     * 全画面モードを解析
     */
    public static void setFullscreen(ViewerSettings.ToggleState toggleState)
    {
        Bundle bd = new Bundle();
        switch(toggleState)
        {
            case ON:
                bd.putString("select", "ON");
                break;
            case OFF:
                bd.putString("select", "OFF");
                break;
        }
        AnalyticsTracker.getInstance().logEvent("set_fullscreen", bd);
    }

    /**
     * ボリューム設定
     */
    public static void setVolumeButton(int pageKey)
    {
        Bundle bd = new Bundle();
        // Unlike the other helpers, the event is logged only for keys 0, 1 and 2; any other key
        // logs nothing at all.
        switch (pageKey){
            case 0:
                bd.putString("select", "none");
                AnalyticsTracker.getInstance().logEvent("set_volume_button", bd);
                break;
            case 1:
                bd.putString("select", "up");
                AnalyticsTracker.getInstance().logEvent("set_volume_button", bd);
                break;
            case 2:
                bd.putString("select", "down");
                AnalyticsTracker.getInstance().logEvent("set_volume_button", bd);
                break;
            default:
                break;
        }
    }

    /**
     * タップ動作設定
     */
    public static void setTapMode(ViewerSettings.Navigation operationType){
        Bundle bd = new Bundle();
        switch (operationType){
            case NONE:
                bd.putString("select", "none");
                break;
            case FLICK:
                bd.putString("select", "tap&flick");
                break;
            case LRTAP:
                bd.putString("select", "areatap");
                break;
        }
        AnalyticsTracker.getInstance().logEvent("set_tap", bd);
    }

    /**
     * フォント設定
     */
    public static void setFontFace(ViewerSettings.FontFace fontFace){
        Bundle bd = new Bundle();
        // Any other font falls to default and still logs set_font, but without a "select" value.
        switch (fontFace){
            case TUKUSHI_MINCHO:
                bd.putString("select", "筑紫明朝");
                break;
            case TUKUSHI_GOTHIC:
                bd.putString("select", "筑紫ゴシック");
                break;
            default:
                break;
        }
        AnalyticsTracker.getInstance().logEvent("set_font", bd);
    }

    /**
     * フォントサイズ設定
     */
    public static void setFontSize(ViewerSettings.FontSize fontSize){
        Bundle bd = new Bundle();
        // Logged as the ordinal, like the margin helper.
        bd.putInt("select", fontSize.ordinal());
        AnalyticsTracker.getInstance().logEvent("set_font_size", bd);
    }

    /**
     * ポップアップ表示
     */
    private void showProgress() {
        // Called from onCreate before super.onCreate and before the early-finish checks, so the
        // menu is built even when the screen closes at once.
        progressDialog = new ToolbarMenu(this);
        progressDialog.init();
        progressDialog.updateMenu();
        progressDialog.setTitle(getString(R.string.common_loading));
    }

    /**
     * 本棚設定画面に戻る
     */
    public void returnToBookConfig()
    {
        LogUtil2.logTagged(LOG_TAG,"## doBackToBooKConfig");

        Intent resultIntent = new Intent();
        resultIntent.putExtra("config", viewerConfig.configData); //データの受け渡し

        // Result code: restartRequired wins and gives 10 whatever settingChanged says; otherwise
        // an unchanged setting gives RESULT_OK; a change without restart keeps RESULT_FIRST_USER.
        // Example: settingChanged true and restartRequired false gives RESULT_FIRST_USER.
        int resultSet = RESULT_FIRST_USER;

        if (viewerConfig.restartRequired)
        {
            resultSet = 10;
        } else if (!viewerConfig.settingChanged)
        {
            resultSet = RESULT_OK;
        }
        setResult(resultSet, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // The result is set and finish is called before the default back handling runs.
        returnToBookConfig();
        super.onBackPressed();

        LogUtil2.logTagged(LOG_TAG,"## onBackPressed");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Marks the state as rotating and clears DeviceUtil's cache, so getDeviceType below is
        // evaluated for the new configuration.
        ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_ROTATION);
        DeviceUtil.resetCache();

        boolean currentTabletFull = (DeviceUtil.getDeviceType(this) == DeviceUtil.DeviceType.DEVICE_TABLET_FULL);
        if (currentTabletFull != this.tabletFullMode) {
            // 画面回転後、タブレットフル⇔その他の変更があった場合には閲覧設定画面を閉じる
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is applied before super.onCreate, so it is in effect when the views are
            // created.
            setTheme(R.style.Theme_TelbeVo_Dark);
            showProgress();
            super.onCreate(savedInstanceState);

            // A non-null saved state means the system is recreating the activity; it marks the
            // status finished and closes instead of restoring the screen.
            if (savedInstanceState != null) {
                ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_FINISH);
                finish();
                return;
            }

            // 必要な権限がすべて揃っていない場合はすぐに終了させる
            PermissionHelper.PermissionState state = PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions());
            if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != state) {
                finish();
                return;
            }

            CommonEnvironmentViewer.initialize(this);

            setContentView(R.layout.viewer_config_activity);
            // Puts the ViewerConfig fragment into the root content container.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, viewerConfig).commit();

            // Stored for the comparison in onConfigurationChanged.
            tabletFullMode = DeviceUtil.getDeviceType(this) == DeviceUtil.DeviceType.DEVICE_TABLET_FULL;

            // ブロードキャスト追加
            // ・『removedSD』
            // ・『viewer_end』
            // ・『StartUpLocalPushStartViewer』
            this.endReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each action is the package name with the suffix appended directly, with no
                    // separator, and it must match exactly.
                    if (intent.getAction().equals(getPackageName() + "removedSD") ||
                            intent.getAction().equals(getPackageName() + "viewer_end") ||
                            intent.getAction().equals(getPackageName() + "StartUpLocalPushStartViewer")) {
                        // いずれかを受信したらactivityを終了させる
                        finish();
                    }
                }
            };
            // Built with double-brace initialization, an anonymous HashMap subclass. The removedSD
            // entry carries viewer_end as its value and the push entry carries null.
            Map<Pair<ActionReceiverRegistrar.FilterKind, String>, String> actions = new HashMap<Pair<ActionReceiverRegistrar.FilterKind, String>, String>() {{
                put(new Pair<>(ActionReceiverRegistrar.FilterKind.ACTION, getPackageName() + "removedSD"), getPackageName() + "viewer_end");
                put(new Pair<>(ActionReceiverRegistrar.FilterKind.NONE, getPackageName() + "StartUpLocalPushStartViewer"), null);
            }};
            final ActionReceiverRegistrar receiverRegistrar = new ActionReceiverRegistrar(this, endReceiver);
            receiverRegistrar.register(actions, true);

        } catch (SecurityException se) {
            //DO NOT FINISH
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            // Resets the rotation status to its initial state for the next viewer screen.
            ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_INIT);

            if (endReceiver != null) {
                unregisterReceiver(endReceiver);
                endReceiver = null;
            }

            if (viewerConfig.initialized) {

                //設定をデフォルトに戻す
                ViewerPreference viewerPref = ViewerPreference.getInstance();
                if (null != viewerPref) {
                    viewerPref.loadDefaults(this);
                    // After defaults are loaded, the stored slide effect is set again as the
                    // current page effect.
                    viewerPref.setEffect(this.getApplicationContext(), viewerPref.getSlideEffect());
                }

                // 初期化済みのフラグをリセット
                viewerConfig.initialized = false;
            }
        } catch (SecurityException se) {
            //DO NOT FINISH
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later calls to getIntent return the newest one.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil2.logTagged(LOG_TAG,"## onPause");

        // Runs only while finishing with statistics enabled. Landscape (width greater than height)
        // stores 2; otherwise it stores 1, so a square view also stores 1. Example: a 1080x1920
        // view stores 1.
        if (isFinishing() && this.readingStatsEnabled) {
            ScreenSizeUtil.ViewSize viewSize = ScreenSizeUtil.computeViewSize(this, false);
            if (viewSize.getWidth() > viewSize.getHeight()) {
                viewerConfig.configData.setOrientation(2);
            } else {
                viewerConfig.configData.setOrientation(1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil2.logTagged(LOG_TAG, "## onResume");

        Intent conIntent = new Intent(getPackageName() + "ActionReadingStatistics");
        conIntent.putExtra("ReadingStatisticsAction", 1);        //1:復帰
        sendBroadcast(conIntent);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Android calls this when the user chooses to leave, for example with Home, so statistics
        // pause then.
        Intent stopIntent = new Intent(getPackageName() + "ActionReadingStatistics");
        stopIntent.putExtra("ReadingStatisticsAction", 2);        //2:停止
        sendBroadcast(stopIntent);
    }
}
