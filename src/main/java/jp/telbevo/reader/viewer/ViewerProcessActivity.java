/*
 * A screen-less activity that checks the app's permissions: if all are granted it initializes the
 * common viewer environment, and in every case it then finishes.
 */
package jp.telbevo.reader.viewer;

import app.shelf.CommonEnvironmentViewer;
import app.util.PermissionHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ViewerProcessActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			//アプリの許可チェック
			PermissionHelper.PermissionState state = PermissionHelper.checkPermissionState(this,PermissionHelper.getAllPermissions());
			// Any state other than ALL_WITH_PERMISSION finishes at once, without initializing.
			if(PermissionHelper.PermissionState.ALL_WITH_PERMISSION!=state){
				finish();
				return;
			}

			//共通環境設定変更
			CommonEnvironmentViewer.initialize(this);
			finish();
		}catch(SecurityException e){
		}
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent returns the latest one.
        setIntent(intent);
    }
}
