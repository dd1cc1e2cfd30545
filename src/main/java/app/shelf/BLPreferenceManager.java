/*
 * Reads, writes and clears named preference files, either directly through SharedPreferences in
 * this process or through the bound IBLPreferenceService. Each accessor maps a PrefFileType to a
 * file name with getPrefsName and then takes one of three paths. It uses the local files while
 * useLocalPrefs is true. When the service proxy or the inherited connected flag is missing, it
 * logs a line and does nothing, or returns the caller's default for a read. Otherwise it makes a
 * remote call. useLocalPrefs is true from connect or disconnect until onServiceConnected sets it
 * false, so calls made before the asynchronous bind completes still reach the local files through
 * the inherited context.
 */
package app.shelf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.AppException;
import app.util.DebugLog;
import app.util.LogUtil2;

import java.util.Map;

import jp.telbevo.reader.service.common.BLPreferenceService;
import jp.telbevo.reader.service.common.IBLPreferenceService;

/**
 * BookLiveのPreferenceファイルの読み書きをサービス経由、もしくはローカルで行う。
 * Manager作成時の処理:
 * <pre>
     // コンテキストアタッチ、BLPreferenceServiceへコネクト
     context = aActivityContext;
     BLPreferenceManager.getInstance().connect(context);
   Manager破棄時の処理:
     // ServiceとDisconnect
     if (context != null) {
        BLPreferenceManager.getInstance().disconnect();
     }
 * </pre>
 * と処理する必要がある。
 *
 */
public class BLPreferenceManager extends BaseDao {

	/**
	 * Proxy from onServiceConnected, set back to null in onServiceDisconnected; every remote
	 * branch checks it for null before use.
	 */
	private IBLPreferenceService service = null;
	/**
	 * True from bindService until unbindService, including while a bind is pending.
	 */
	private boolean bound = false;
	/**
	 * True sends every accessor to the local files; only onServiceConnected sets it false, and
	 * connect and disconnect set it back to true. getAll2 ignores it and always reads locally.
	 */
	private boolean useLocalPrefs = true;
	/**
	 * Created lazily by getInstance and never replaced, so all callers share one connection state.
	 */
	private static BLPreferenceManager instance;

	/**
	 * SharedPreferenceのモードを返します
	 * @return モード
	 */
	public static int getPrefsMode() {
		// MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
		// it; MODE_PRIVATE limits the file to this app.
		return Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
	}
	/**
	 * Same as getPrefsMode.
	 */
	public static int getPreferenceMode() {
		return getPrefsMode();
	}

	/**
	 * Gives the manager the application context at process start, so that reads and writes work
	 * on the local files until connect() binds the service.
	 */
	public void setup(Context appContext) {
		attachContext(appContext);
	}

	/**
	 * Delegates to getAll2, which always reads the local file whatever the connection state.
	 */
	public Map getAll(PrefFileType aPrefType) {
		return getAll2(aPrefType);
	}

	public boolean getBoolean(String aKey, boolean aValues, PrefFileType aPrefType) {
		return getBoolean2(aKey, aValues, aPrefType);
	}

	public int getInt(String aKey, int aValues, PrefFileType aPrefType) {
		return getInt2(aKey, aValues, aPrefType);
	}

	public String getString(String aKey, String aValues, PrefFileType aPrefType) {
		return getString2(aKey, aValues, aPrefType);
	}

	/**
	 * 自身のインスタンスを返す。
	 * @return 自身
	 */
	public static synchronized BLPreferenceManager getInstance() {
		// synchronized so two threads cannot both see null and create separate managers with
		// separate connection state.
		if (instance == null) {
			instance = new BLPreferenceManager();
		}
		return instance;
	}

	/**
	 * prefファイルファイル名取得
	 * @param prefType PrefFileType
	 * @return prefファイルファイル名
	 */
	private String getPrefsName(PrefFileType prefType) {

		// An empty name is never returned. Every PrefFileType constant has a case, the default
		// branch throws for a constant without one, and a null prefType fails at the switch with
		// NullPointerException. A new enum constant therefore needs a case here before any
		// accessor can use it.
		String strFileName = "";
		switch(prefType) {
		case ACCOUNT_PREFERENCE:
			strFileName = "accountPreference";
			break;
		case VERSION_PREFERENCE:
			strFileName = "versionPreference";
			break;
		case SHELF_PREFERNCE:
			strFileName = "shelfPreference";
			break;
		case VIEWER_PREFERENCE:
			strFileName = "viewerPreference";
			break;
		case CURRENT_READING_PREFERENCE:
			strFileName = "currentReadingBook";
			break;
		case DL_CONTENTS_ID_PREFERENCE:
			strFileName = "dlContentsIdInfo";
			break;
		case DL_FONT_SKIP_PREFERENCE:
			strFileName = "Pref_dlfont_skip";
			break;
		case RECENTLY_PREFERENCE:
			strFileName = "recentlyReadBooks";
			break;
		case RECENTLY_LAST_PREFERENCE:
			strFileName = "recentlyReadBooksLast";
			break;
		case SHELF_REVISION_PREFERENCE:
			strFileName = "shelfRevision";
			break;
		case TITLE_VOLUME_PREFERENCE:
			strFileName = "titleVolume";
			break;
		case KINESIS_LOG_PREFERENCE:
			strFileName = "kinesisLogPreference";
			break;
		case FIRST_GUIDANCE_PREFERNCE:
			strFileName = "firstGuidancePreference";
			break;
		case DRM_LICENSE_PREFERNCE:
			strFileName = "drmLicensePreference";
			break;
		case SOCIAL_SHARE_PREFERNCE:
			strFileName = "socialSharePreference";
			break;
		case LOCK_SHELF_PREFERNCE:
			strFileName = "lockShelfPreference";
			break;
		case SORT_SHELF_PREFERNCE:
			strFileName = "sortShelfPreference";
			break;
		case HOME_SHELF_PREFERNCE:
			strFileName = "homeShelfPreference";
			break;
		case VIEWER_SUB_PREFERNCE:
			strFileName = "viewerSubPreference";
			break;
		// Locally, DEFAULT_PREFERENCE is read from PreferenceManager.getDefaultSharedPreferences
		// rather than a file of this name; this name is only passed to the service on the remote
		// path.
		case DEFAULT_PREFERENCE:
			strFileName = "defaultPreference";
			break;
		case COUPON_PREFERENCE:
			strFileName = "couponPreference";
			break;
		default:
			LogUtil2.logForced("Preference FileType Error");
			throw new RuntimeException();
		}
		return strFileName;
	}

	/**
	 * Binds BLPreferenceService for the given context. A null context binds nothing, and a
	 * different context first drops the old binding. Because bindService returns before
	 * onServiceConnected, useLocalPrefs is set back to true and callers keep using the local files
	 * until the callback arrives.
	 */
	@Override
	public void connect(Context aActivityContext) {
		// コンテキストがnullの場合も考慮

		// 別のコンテキストを設定された場合、一旦リセット
		if ((context != null) && (context != aActivityContext) && bound) {
			// Unbinding and clearing connected here lets the block below bind again with the new
			// context; otherwise connected stays true and the new context is never bound.
			context.unbindService(connection);
			bound = false;
			connected = false;
		}

		// Skips binding when already connected, so repeated calls with the same context keep the
		// existing binding.
		if ((aActivityContext != null) && !connected) {
			super.connect(aActivityContext);
			// The intent targets this app's own package and is built from the inherited context
			// after super.connect.
			Intent aInt = new Intent(context, BLPreferenceService.class);
			aInt.setPackage(context.getPackageName());
			context.bindService(aInt, connection, Context.BIND_AUTO_CREATE);
			bound = true;
			useLocalPrefs = true;
		}
	}

	/**
	 * Unbinds only while connected. Whatever the state, it ends with connected false and
	 * useLocalPrefs true, so later calls read and write the local files.
	 */
	@Override
	public void disconnect() {
		if ((context != null) && (connection != null) && connected) {
			context.unbindService(connection);
			bound = false;
		}
		connected = false;
		useLocalPrefs = true;
	}

	/**
	 * 指定ファイルのPreferenceをクリアする
	 * @param prefType 対象ファイル
	 */
	public void clearPrefs(PrefFileType prefType) {

		// Locally the clear is committed at once; remotely the service clears the file by name.
		// When the service is not ready, nothing is cleared and only a log line is written.
		String strPrefName = getPrefsName(prefType);

		try {
			if (useLocalPrefs) {
				SharedPreferences prefs;
				if (prefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
			} else if (service == null || !connected) {
				LogUtil2.logForced("BLPreferenceService Not Ready");
			} else {
				service.clear(strPrefName);
			}
		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}
	}

	/**
	 * 指定ファイルのPreferenceを書き込む
	 * @param prefType 対象ファイル
	 */
	public void commitPrefs(PrefFileType prefType) {

		// Each put method already commits its local write, so this only acts on the remote path,
		// where the service is asked to commit the named file; in local mode it does nothing.
		String strPrefName = getPrefsName(prefType);
		try {
			if (!useLocalPrefs) {
				if (service == null || !connected) {
					LogUtil2.logForced("BLPreferenceService Not Ready");
				} else {
					service.commit(strPrefName);
				}
			}
		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}

	}

	/**
	 * Always reads the local file, even after the service has connected, and needs the inherited
	 * context to be set.
	 */
	public Map getAll2(PrefFileType aPrefType) {
		String strPrefName = getPrefsName(aPrefType);
		SharedPreferences prefs;
		if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		else
			prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
		return prefs.getAll();
	}

	/**
	 * Boolean型値の取得
	 * @param aKey キー
	 * @param aValues 値
	 * @param aPrefType PrefFileType
	 * @return 取得値
	 */
	public boolean getBoolean2(String aKey, boolean aValues, PrefFileType aPrefType) {

		String strPrefName = getPrefsName(aPrefType);
		// The caller's default is the result whenever the service is not ready or the remote call
		// throws RemoteException. Example: getBoolean2("k", true, SHELF_PREFERNCE) whose remote
		// call throws returns true.
		boolean aValue = aValues;

		try {
			if (useLocalPrefs) {
				SharedPreferences prefs;
				if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				aValue = prefs.getBoolean(aKey, aValues);

			} else if (service == null || !connected) {
				// Reached when useLocalPrefs is false but the proxy is null or connected is false;
				// nothing is read and the default is returned.
				LogUtil2.logForced("BLPreferenceService Not Ready  Key:" + aKey);
			} else {
				aValue = service.getBoolean(aKey, aValues, strPrefName);
			}

		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}

		return aValue;
	}

	/**
	 * int型値の取得
	 * @param aKey キー
	 * @param aValues 値
	 * @param aPrefType PrefFileType
	 * @return 取得値
	 */
	public int getInt2(String aKey, int aValues, PrefFileType aPrefType) {

		String strPrefName = getPrefsName(aPrefType);
		// Same routing as getBoolean2, so the default comes back on a not-ready service or a
		// RemoteException.
		int aValue = aValues;

		try {
			if (useLocalPrefs) {
				SharedPreferences prefs;
				if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				aValue = prefs.getInt(aKey, aValues);

			} else if (service == null || !connected) {
				LogUtil2.logForced("BLPreferenceService Not Ready  Key:" + aKey);
			} else {
				aValue = service.getInt(aKey, aValues, strPrefName);
			}

		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}

		return aValue;
	}

	/**
	 * String型値の取得
	 * @param aKey キー
	 * @param aValues 値
	 * @param aPrefType PrefFileType
	 * @return 取得値
	 */
	public String getString2(String aKey, String aValues, PrefFileType aPrefType) {

		// Unlike the other readers, the local path here checks the context. With no context
		// attached it returns the caller's default and records a non-fatal report through
		// Crashlytics instead of failing. Example: getString2("id", "none", ACCOUNT_PREFERENCE)
		// then returns "none".
		String strPrefName = getPrefsName(aPrefType);
		String aValue = aValues;

		try {
			if (!useLocalPrefs) {
				if (service == null || !connected) {
					LogUtil2.logForced("BLPreferenceService Not Ready  Key:" + aKey);
				} else {
					aValue = service.getString(aKey, aValues, strPrefName);
				}
				// Returning here keeps the local code below for local mode only.
				return aValue;
			}
			if (context != null) {
				SharedPreferences prefs;
				if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				aValue = prefs.getString(aKey, aValues);
				return aValue;
			}
		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
			return aValue;
		}

		// Reached only in local mode with a null context; any exception from the reporting itself
		// is swallowed so the default is still returned.
		try {
			DebugLog.log("BLPreferenceManager.getString アプリ起動中 context == null");
			String strException  = "【フェイルセーフ作動】BLPreferenceManager.getStringでContextがnullでした。キー: " + aKey;
			AppException exception = new AppException(strException);
			FirebaseCrashlytics.getInstance().recordException(exception);
		} catch (Exception e) {
			/* do nothing */
		}
		return aValue;
	}

	/**
	 * コネクトされていないの場合、connectします
	 * @param newContext コンテキスト
	 */
	public void ensureConnected(Context newContext) {
		// While a bind is still pending, connected is false, so this calls connect again.
		if (connected) {
			return;
		} else {
			connect(newContext);
		}
	}

	/**
	 * Boolean型値の保存
	 */
	public void putBoolean(String aKey, boolean aValues, PrefFileType aPrefType) {

		// Each put commits the local file synchronously before returning. On the remote path the
		// value is handed to the service; when the service is not ready, the value is dropped
		// after a log line.
		String strPrefName = getPrefsName(aPrefType);

		try {
			if (useLocalPrefs) {
				SharedPreferences prefs;
				if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(aKey, aValues);
				editor.commit();

			} else if (service == null || !connected) {				LogUtil2.logForced("BLPreferenceService Not Ready  Key:" + aKey);
			} else {
				service.putBoolean(aKey, aValues, strPrefName);
			}
		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}

		return;
	}

	/**
	 * int型値の保存
	 */
	public void putInt(String aKey, int aValues, PrefFileType aPrefType) {

		// Same routing as putBoolean, including the dropped write when the service is not ready.
		String strPrefName = getPrefsName(aPrefType);

		try {
			if (useLocalPrefs) {
				SharedPreferences prefs;
				if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(aKey, aValues);
				editor.commit();

			} else if (service == null || !connected) {
				LogUtil2.logForced("BLPreferenceService Not Ready  Key:" + aKey);
			} else {
				service.putInt(aKey, aValues, strPrefName);
			}
		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}
		return;
	}

	/**
	 * String型値の保存
	 */
	public void putString(String aKey, String aValues, PrefFileType aPrefType) {
		// Same routing as putBoolean; locally, a null aValues given to Editor.putString removes
		// the key.
		String strPrefName = getPrefsName(aPrefType);

		try {
			if (useLocalPrefs) {
				SharedPreferences prefs;
				if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(aKey, aValues);
				editor.commit();

			} else if (service == null || !connected) {
				LogUtil2.logForced("BLPreferenceService Not Ready  Key:" + aKey);
			} else {
				service.putString(aKey, aValues, strPrefName);
			}
		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}
		return;
	}

	/**
	 * 特定のキーを削除
	 */
	public void removePref(String aKey, PrefFileType aPrefType) {

		// Removes one key; on the remote path the service removes it by key and file name.
		String strPrefName = getPrefsName(aPrefType);

		try {
			if (useLocalPrefs) {
				SharedPreferences prefs;
				if (aPrefType == PrefFileType.DEFAULT_PREFERENCE)
					prefs = PreferenceManager.getDefaultSharedPreferences(context);
				else
					prefs = context.getSharedPreferences(strPrefName, getPrefsMode());
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(aKey);
				editor.commit();

			} else if (service == null || !connected) {
				LogUtil2.logForced("BLPreferenceService Not Ready  Key:" + aKey);
			} else {
				service.remove(aKey, strPrefName);
			}
		} catch (RemoteException e) {
			LogUtil2.logExceptionDetail(e);
		}
		return;
	}

	/**
	 * The platform calls these binding callbacks on the main thread. They are the only place the
	 * proxy is set and the only place useLocalPrefs becomes false.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName aArg0, IBinder aArg1) {
			service = IBLPreferenceService.Stub.asInterface(aArg1);
			connected = true;
			// From here every accessor except getAll2 goes to the service.
			useLocalPrefs = false;
		}

		@Override
		public void onServiceDisconnected(ComponentName aArg0) {
			service = null;
			// Reconnects only if the connection had been established. connect(context) with the
			// same context skips the unbind, binds again because connected is now false, and sets
			// useLocalPrefs back to true, so calls go to the local files until the next
			// onServiceConnected.
			if (connected) {
				connected = false;
				getInstance().connect(context);
			}
		}
	};

	/**
	 * Each constant maps to exactly one file name in getPrefsName; DEFAULT_PREFERENCE is the one
	 * read locally from the default preferences file.
	 */
	public enum PrefFileType {
		ACCOUNT_PREFERENCE, 	// アカウント関連
		VERSION_PREFERENCE,		// バージョン関連
		SHELF_PREFERNCE,		// 本棚一覧関連
		VIEWER_PREFERENCE,		// ビューアー関連
		CURRENT_READING_PREFERENCE,	// カレントブック
		DL_CONTENTS_ID_PREFERENCE,	// ダウンロード用コンテンツID
		DL_FONT_SKIP_PREFERENCE,	// ダウンロードフォントスキップ
		RECENTLY_PREFERENCE,	// 最近読んだ本
		RECENTLY_LAST_PREFERENCE,	// 最近読んだ本(前回作業)
		SHELF_REVISION_PREFERENCE,	// リビジョン
		TITLE_VOLUME_PREFERENCE,
		KINESIS_LOG_PREFERENCE,	// Kinesisログ関連
		COUPON_PREFERENCE,	// 本棚クーポン
		FIRST_GUIDANCE_PREFERNCE,		// 初回ガイダンス
		DRM_LICENSE_PREFERNCE,	// DRMライセンス関連
		SOCIAL_SHARE_PREFERNCE,	// ソーシャル共有関連
		LOCK_SHELF_PREFERNCE, 	// 本棚ロック関連
		SORT_SHELF_PREFERNCE,	// ソート関連情報
		HOME_SHELF_PREFERNCE,	// ホーム本棚関連
		VIEWER_SUB_PREFERNCE, //ビューア付加情報
		DEFAULT_PREFERENCE; //デフォルト

	}
}
