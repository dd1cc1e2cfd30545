/*
 * An activity with no UI that routes launches. Intents from a push sender become a browser view, a
 * RestartMainActivity start or a launcher relaunch. The local push action broadcasts the title,
 * volume and shelf to the running app and may start a fresh MainActivity with the same data. Any
 * other launch goes to SplashActivity unless the app is already running. The activity finishes as
 * soon as it is paused, so it does not stay once another screen takes over.
 */
package jp.telbevo.reader.main;

import app.analytics.AnalyticsTracker;
import app.localpush.LocalPushUtils;
import app.push.PushControl;
import app.push.PushIntentReceiver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.telbevo.reader.util.web.WebViewUtil;

public class MainActivity extends Activity{
    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }

    PushIntentReceiver localPushReceiver = null;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();

        if(PushControl.isFromPushSender(this, startIntent.getExtras())){
            AnalyticsTracker.getInstance().trackEvent("notification_open_others");

            // Starts empty; each branch below sets an action only when it has a target, and an
            // intent left without an action is not started.
            Intent intent = new Intent();

            Bundle tempIntentExtras = startIntent.getExtras();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // open_browser is checked before open_url, so it wins when both are present. If the
            // value fails isProtocol, no action is set and nothing is started.
            if(tempIntentExtras.containsKey("open_browser") == true) {
                if(WebViewUtil.isProtocol(tempIntentExtras.getString("open_browser")) == true) {
                    String targetUrl = WebViewUtil.getURLwithAff(tempIntentExtras.getString("open_browser"));
                    Uri targetUri = Uri.parse(targetUrl);
                    // A VIEW intent with the URL as data lets the system choose the handler; the
                    // same URL also goes into Extra_WebPageView_Url.
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(targetUri);
                    intent.putExtra("Extra_WebPageView_Url", targetUrl);
                }
            } else if(tempIntentExtras.containsKey("open_url") == true) {
                if(WebViewUtil.isProtocol(tempIntentExtras.getString("open_url")) == true) {
                    intent.setAction(Intent.ACTION_MAIN);
                    String targetUrl = WebViewUtil.getURLwithAff(tempIntentExtras.getString("open_url"));
                    intent.putExtra("Extra_WebPageView_Url", targetUrl);
                    intent.putExtra("Extra_WebPageView_Url", targetUrl);
                    // Targets RestartMainActivity inside this package, with the URL in
                    // Extra_WebPageView_Url.
                    intent.setClass(this, RestartMainActivity.class);
                    intent.setPackage(getPackageName());
                }
            } else {
                // With no URL key, this activity is launched again as a launcher start; the new
                // intent carries none of the push extras.
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(this, MainActivity.class);
            }
            // Finishes before starting the next activity, whichever branch ran.
            finish();
            if(intent.getAction() != null) {
                startActivity(intent);
            }
        /**
         * ローカルPUSH通知でローカル起動された場合
         */
        } else if( startIntent.getAction()!=null && startIntent.getAction().equals("jp.telbevo.reader.ACTION_LOCAL_PUSH") ) {
            // Reads the title id, volume number and shelf id from the local push intent.
            LocalPushUtils.LocalPushData pushData = LocalPushUtils.LocalPushParser.parse(startIntent);
            String extraTitleId = pushData.getTitleId();
            String extraVolNo =  pushData.getVolNo();
            int extraShelfId = pushData.getShelfId();

            // TitleID　VolNoをMain本体に渡す
            String startViewerAction = getPackageName()+"StartUpLocalPushStartViewer";
            Intent startViwerIntent = new Intent(startViewerAction);
            startViwerIntent.setAction(getPackageName()+"StartUpLocalPushStartViewer");
            startViwerIntent.putExtra("extra_Title_Id", extraTitleId);
            startViwerIntent.putExtra("extra_vol_no", extraVolNo);
            startViwerIntent.putExtra("extra_shelf_Id", extraShelfId);

            // Receivers in the running app get the data through the action packageName +
            // "StartUpLocalPushStartViewer".
            sendBroadcast(startViwerIntent);

            // Starts a new MainActivity when this is the task root, or when the intent was neither
            // brought to front nor a launcher start. Otherwise the app is treated as running, and
            // only this activity finishes.
            if (isTaskRoot() || ((startIntent.getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)==0 && !startIntent.hasCategory(Intent.CATEGORY_LAUNCHER))) {
                Intent mainIntent = new Intent(Intent.ACTION_VIEW);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainIntent.addFlags(0x00020000 | 0x04000000);
                mainIntent.setClass(this, MainActivity.class);
                // extra_start_push_app = 1 travels with the same three push extras to the new
                // MainActivity.
                mainIntent.putExtra("extra_start_push_app", 1);
                mainIntent.putExtra("extra_Title_Id", extraTitleId);
                mainIntent.putExtra("extra_vol_no", extraVolNo);
                mainIntent.putExtra("extra_shelf_Id", extraShelfId);
                mainIntent.setPackage(getPackageName());
                startActivity(mainIntent);
            } else {
                finish();
            }
            // 分析トラッキング情報追加
            AnalyticsTracker.getInstance().trackEvent("notification_foreground_download");
        /**
         * ローカルPUSH通知以外でローカル起動された場合
         */
        } else {
            // アプリ起動中の場合は、このアクティビィティは破棄して処理終了
            if(!isTaskRoot() && ((startIntent.getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)!=0 || startIntent.hasCategory(Intent.CATEGORY_LAUNCHER))) {
                finish();
                return;
            }
            // アプリ未起動時の場合は、スプラッシュ画面を表示してアプリを立ち上げる
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Reuses the original start intent, with its action, data and extras, and sends it to
            // SplashActivity in this package; CLEAR_TOP removes any activities above an existing
            // SplashActivity in the task.
            startIntent.setClass(this, SplashActivity.class);
            startIntent.setPackage(this.getPackageName());
            startActivity(startIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current; all routing runs in onCreate.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.localPushReceiver != null) {
            unregisterReceiver(this.localPushReceiver);
            this.localPushReceiver = null;
        }
    }
}
