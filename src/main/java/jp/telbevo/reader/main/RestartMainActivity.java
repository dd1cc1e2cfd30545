package jp.telbevo.reader.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.push.PushControl;

/**
 * Entry of push launches: the push SDK opens it on a tapped notification (PushControl.startPush),
 * and its payload goes on to PushIntentReceiver (PushControl.sendPushIntent). A launch that
 * carries a page to open ("Extra_WebPageView_Url") starts the app again from the splash screen
 * with that page, so MainProcessActivity hands it to the shelf.
 */
public class RestartMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PushControl.isStartByPush(this)) {
            PushControl.sendPushIntent(this);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setClass(this, SplashActivity.class);
        intent.setPackage(getPackageName());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
