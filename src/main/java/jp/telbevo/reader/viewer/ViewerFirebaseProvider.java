/*
 * ContentProvider used only to run startup work: onCreate loads AppConfig and passes it to
 * FirebaseInitializer, and every data method returns null or 0.
 */
package jp.telbevo.reader.viewer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import appinit.AppConfig;
import appinit.FirebaseInitializer;

public class ViewerFirebaseProvider extends ContentProvider {

	/**
	 * Static, so the initialization runs once per process even if another instance's onCreate
	 * runs.
	 */
	private static boolean initialized = false;

	@Override
	public boolean onCreate() {
		if (initialized) {
			return false;
		}

		Context context = getContext();
		AppConfig config = AppConfig.load(context);
		FirebaseInitializer.initialize(context, config);

		initialized = true;
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
