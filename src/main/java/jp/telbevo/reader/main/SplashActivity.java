package jp.telbevo.reader.main;

import app.util.PermissionHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.telbevo.reader.R;

/**
 * The splash screen. MainActivity forwards the launch intent here; once the app holds every
 * permission of PermissionHelper.getAllPermissions() it hands the same intent (action, data and
 * extras) on to MainProcessActivity, which boots the app.
 */
public class SplashActivity extends Activity {

    private static final int REQUEST_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION
                == PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions())) {
            startMainProcess();
        } else {
            requestPermissions(PermissionHelper.getAllPermissions(), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION
                == PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions())) {
            startMainProcess();
        } else {
            // The app does not run without its permissions.
            finish();
        }
    }

    private void startMainProcess() {
        Intent intent = new Intent(getIntent());
        intent.setClass(this, MainProcessActivity.class);
        intent.setPackage(getPackageName());
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
}
