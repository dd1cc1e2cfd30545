/*
 * Shows the app information screen with a fixed core version text. It uses the same permission
 * gate as the book details screen: if any required permission is missing, the activity finishes
 * before any layout is set.
 */
package jp.co.gartevex.ttt.phoenix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.util.PermissionHelper;

import jp.telbevo.reader.R;

import app.shelf.CommonEnvironmentViewer;

/**
 * アプリ情報表示画面クラス
 */
public class BookViewerAbout extends Activity{
	/** 作成時処理
	 * 
	 * @param savedInstanceState Bundle
	 * @return void
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			if(PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissions(this, PermissionHelper.getRequiredPermissions())) {
				finish();
				return;
			}
			CommonEnvironmentViewer.setCurrentActivity(this);

			setContentView(R.layout.vj_about);

			TextView TextViewCoreVersion = (TextView)findViewById(R.id.vj_TextViewCoreVersion);
			// The version text is a literal set at runtime, not a resource.
			TextViewCoreVersion.setText("Core7 20110920-1 NS");

		} catch(SecurityException se) {
			return;
		}
	}
	
	/** 開始時処理
	 * 
	 * @param 無し
	 * @return void
	 */
	@Override
	public void onStart() {
		super.onStart();

	}
}
