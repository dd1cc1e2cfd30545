package jp.telbevo.reader.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry of push launches that carry a page to open ("Extra_WebPageView_Url"): the app starts
 * again from the splash screen with that page, so MainProcessActivity hands it to the shelf.
 */
public class RestartMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
