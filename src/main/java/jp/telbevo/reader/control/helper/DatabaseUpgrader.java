/*
 * Runs one-time maintenance on an Android SQLite database and the app's preferences.
 * upgradeDatabase steps through version numbers from the stored version up to the one in the
 * databaseVersion resource, inside one transaction, and then records the target version in
 * AppSettings. initialize starts a background thread that removes local content and resume data
 * for every contents_id in book_title_volume. On the calling thread it then updates the shelf
 * name, removes the thumbnail directory and resets the recently-read and history preferences.
 */
package jp.telbevo.reader.control.helper;

import app.preference.AppSettings;
import app.preference.HistoryPreference;
import app.preference.RecentlyReadBooks;
import app.shelf.BookShelfDao;
import app.util.LogUtil2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ResourceBundle;

public class DatabaseUpgrader
{
	private SQLiteDatabase mDatabase;
	private Context mContext;
	/**
	 * Loaded once in the static initializer; if the bundle cannot be found, loading the class
	 * fails.
	 */
	private static ResourceBundle 		resources;

	static {
		resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
	}

	public DatabaseUpgrader(Context context, SQLiteDatabase db){
		mDatabase = db;
		mContext = context;
	}

	/**
	 * The transaction wraps only the query over book_title_volume; the file removal for each row
	 * goes through LocalFileManager. Any exception is logged and swallowed, and the rows not yet
	 * visited are left alone.
	 */
	private void cleanupBookContents(){
		Cursor cursor = null;
		try {
			mDatabase.beginTransaction();
			String[] columnName = new String[]{ "contents_id" };
			cursor = mDatabase.query("book_title_volume", columnName, null, null, null, null, null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					String contentsId = cursor.getString(cursor.getColumnIndex("contents_id"));
					cleanupContent(contentsId);
				}
				cursor.close();
			}
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtil2.logExceptionDetail(e);
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
			if (null != mDatabase && mDatabase.inTransaction()) {
				mDatabase.endTransaction();
			}
		}
	}

	private void cleanupContent(final String contentsId) {
			LocalFileManager.getInstance(mContext).removeContents(contentsId);
			LocalFileManager.getInstance(mContext).removeResumeFromAll(contentsId);
	}

	public void upgradeDatabase(){
		// Parsed before the try, so a non-numeric resource value throws here and no AppSettings
		// flag is touched.
		int TARGET_VERSION = Integer.parseInt(resources.getString("databaseVersion"));
		int currentVersion = AppSettings.getStoredVersion(mContext);
		try{
			mDatabase.beginTransaction();

			// バージョンごとの移行処理（現在は対象なし）
			do{
				switch(currentVersion){
					default:
						break;
				}
			}while(++currentVersion < TARGET_VERSION);
			mDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			AppSettings.setUpgradeFailed(mContext, true);
			LogUtil2.logExceptionDetail(e);
		} finally {
			// Runs on both success and failure, so the target version is stored either way; a
			// failure is marked separately through setUpgradeFailed.
			AppSettings.setUpgradeInProgress(mContext, false);
			AppSettings.setStoredVersion(mContext, TARGET_VERSION);
			if (null != mDatabase && mDatabase.inTransaction()) {
				mDatabase.endTransaction();
			}
		}
	}

	public void initialize(){

		// initialize returns without waiting for this thread, so the cleanup overlaps the steps
		// below.
		new Thread(new Runnable(){
            public void run() {
            	cleanupBookContents();
            }
		}).start();

		BookShelfDao.getInstance().updateShelfName("", "0");
		LocalFileManager fileManager = LocalFileManager.getInstance(mContext);
		fileManager.removeThumbnailDir();

		RecentlyReadBooks prefernces = new RecentlyReadBooks(mContext);
		prefernces.markDeleted();
		prefernces.clearDeleteFlag();
		RecentlyReadBooks lastPreferences = new RecentlyReadBooks(mContext,RecentlyReadBooks.PreferenceTarget.LAST_PREFERNCE);
		lastPreferences.markDeleted();
		lastPreferences.clearDeleteFlag();
		HistoryPreference historyPreference = new HistoryPreference(mContext);
		historyPreference.resetAcquisitionDate();

	}

}
