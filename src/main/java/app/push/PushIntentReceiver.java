/*
 * Turns the startup broadcast sent by PushControl.sendPushIntent into an activity launch. An http
 * or https "open_browser" URL opens a VIEW intent; otherwise an http or https "open_url" URL
 * restarts the main screen with that URL; anything else opens MainActivity as a normal launcher
 * start.
 */
package app.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util.LogUtil2;

import java.util.Locale;

import jp.telbevo.reader.main.MainActivity;
import jp.telbevo.reader.main.RestartMainActivity;
import jp.telbevo.reader.util.web.WebViewUtil;

public class PushIntentReceiver extends BroadcastReceiver {
   private boolean isHttpUrl(String url) {
      boolean isHttp = false;
      if (url == null) {
         return false;
      } else {
         url = url.toLowerCase(Locale.ENGLISH);
         boolean result;
         if (url.startsWith("http://")) {
            result = true;
         } else {
            result = isHttp;
            if (url.startsWith("https://")) {
               result = true;
            }
         }

         return result;
      }
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      LogUtil2.logInfo("PushIntentReceiver", "Received intent: " + intent.toString());
      String action = intent.getAction();
      if (action != null) {
         // Other actions are ignored.
         if (action.equals("jp.telbevo.readerStartUpPushTelbevo")) {
            Intent launchIntent = new Intent();
            launchIntent.setFlags(268435456);
            String url = intent.getStringExtra("open_browser");
            if (this.isHttpUrl(url)) {
               // The address is passed through WebViewUtil.getURLwithAff before it becomes both
               // the intent data and the web page extra.
               url = WebViewUtil.getURLwithAff(url);
               Uri uri = Uri.parse(url);
               launchIntent.setAction("android.intent.action.VIEW");
               launchIntent.setData(uri);
               launchIntent.putExtra("Extra_WebPageView_Url", url);
            } else {
               launchIntent.setAction("android.intent.action.MAIN");
               url = intent.getStringExtra("open_url");
               if (this.isHttpUrl(url)) {
                  launchIntent.putExtra("Extra_WebPageView_Url", WebViewUtil.getURLwithAff(url));
                  launchIntent.setClass(context, RestartMainActivity.class);
               } else {
                  launchIntent.addCategory("android.intent.category.LAUNCHER");
                  launchIntent.setClass(context, MainActivity.class);
               }
            }

            context.startActivity(launchIntent);
         }
      }

   }
}
