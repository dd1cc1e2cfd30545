/*
 * Holds process-wide state for the shelf side of the app in static fields and starts the shared
 * managers. The static block loads the native library. The first call to initialize stores the
 * application context, builds the singleton whose constructor starts each manager, and marks the
 * class initialized. Later calls only re-ensure six of those managers, and every call then
 * initializes DrmLicenseManager. getEnvironmentModel builds a StorageInfo from the package info
 * and resource-bundle directory names on first use and caches it until reset, which also makes the
 * next initialize run its first-call branch again.
 */
package app.shelf;

import app.exception.ApiException2;
import app.exception.ShelfException;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import app.model.DownloadEntry;
import app.model.StorageInfo;
import app.preference.ShelfDetailPreference;
import app.toast.ToastManager;
import app.util.DebugLog;
import app.util.SessionReset;
import app.util.DeviceIds;
import app.util.LogUtil2;
import app.util.StorageUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.shelf.ShelfInfo;
import shelf.DrmLicenseManager;

public class CommonEnvironment {

	// 文字列などEnvironment共通のリソースを置くFileBundle
	protected static ResourceBundle resources =
	        ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

	// 初期化済フラグ
	private static boolean initialized = false;
	// 自身のシングルトン
	private static CommonEnvironment instance = null;
	// アプリケーションコンテキスト
	private static Context appContext = null;
	// プラットフォーム(ユーザを含む)情報格納
	private static StorageInfo environmentModel = null;
	// 共通汎用文字列
	private static String storedString = null;
	// 外部ストレージディレクトリ
	private static String externalRootDir = null;
	// 上書きフラグ
	private static boolean overrideFlag = false;

	// 現在のアクティビティ
	private static Activity currentActivity = null;

	static {
		// Runs once when the class is loaded. UnsatisfiedLinkError is an Error rather than an
		// Exception, so it needs its own catch; both failures are only logged and the class still
		// loads.
		try {
			System.out.println(
					"java.library.path: " + System.getProperty("java.library.path"));
			System.loadLibrary("telbevo");
		} catch (Exception e) {
			LogUtil2.logExceptionDetail(e);
		} catch (UnsatisfiedLinkError e) {
			LogUtil2.logTagged("CommonEnvironment", "loadLibrary failed: " + e.getMessage());
		}
	}

	/**
	 * 各Managerの初期化処理をするコンストラクタ
	 */
	private CommonEnvironment() {
		// appContext is null unless initialize has set it, so a construction without it starts no
		// manager.
		if (appContext != null) {
			BookShelfDao.getInstance().attachContext(appContext);
			StoreApiClient.getInstance().start(appContext);
			DownloadManager.getInstance().attach(appContext);
			BookmarkStore.getInstance().connect(appContext);
			FontManager.getInstance().start(appContext);
			BLPreferenceManager.getInstance().connect(appContext);
			DomainListManager.getInstance().connect(appContext);
			ToastManager.getInstance().connect(appContext);
			KeystoreCipher.getInstance().initializeIfNeeded(appContext);
		}
	}

	/**
	 * リセット処理
	 */
	public static void reset() {
		// Clears the singleton and the cached model so the next initialize constructs again and
		// getEnvironmentModel rebuilds; currentActivity, storedString, externalRootDir and
		// overrideFlag keep their values.
		initialized = false;
		instance = null;
		appContext = null;
		environmentModel = null;
	}
	/**
	 * contentの完成品のファイルパスを取得し
	 * 存在しない場合専用ディレクトリも作成
	 * @param prefix 前半
	 * @param postfix 後半
	 * @param secondaryDir 格納ディレクトリ
	 * @return フルパス secondaryDirがnullの場合はnull
	 */
	public static String makeFilePath(String prefix, Long postfix, File secondaryDir) {
		if (secondaryDir == null)
			return null;

		String concatenated;
		// The postfix is appended only when non-null and greater than DownloadEntry.DEFAULT_DATE.
		// With prefix "abc" that gives "abc_" followed by the postfix; otherwise the name is just
		// "abc".
		if ((postfix != null) && (postfix > DownloadEntry.DEFAULT_DATE)) {
			concatenated = prefix + "_" + postfix.toString();
		} else {
			concatenated = prefix;
		}

		// The result of mkdirs is not checked, so the path is returned even when the directory
		// could not be created.
		secondaryDir.mkdirs();

		return new File(secondaryDir, concatenated).getAbsolutePath();
	}

	/**
	 * contentの完成品のテンポラリファイルパスを取得し
	 * 存在しない場合専用ディレクトリも作成
	 * @param prefix 前半
	 * @param postfix 後半
	 * @param secondaryDir 格納ディレクトリ
	 * @return フルパス secondaryDirがnullの場合はnull
	 */
	public static String makeTmpFilePath(String prefix, Long postfix, File secondaryDir) {
		if (secondaryDir == null)
			return null;

		// Same name rule as makeFilePath. The name is then wrapped with the trimmed tmpfilePrefix,
		// tmpfileSuffix and partfileSuffix resource strings, in that order.
		String concatenated;
		if ((postfix != null) && (postfix > DownloadEntry.DEFAULT_DATE)) {
			concatenated = prefix + "_" + postfix.toString();
		} else {
			concatenated = prefix;
		}

		// テンポラリファイルパス
		String path = resources.getString("tmpfilePrefix").trim() +
				concatenated + resources.getString("tmpfileSuffix").trim() +
				resources.getString("partfileSuffix").trim();

		secondaryDir.mkdirs();

		return new File(secondaryDir, path).getAbsolutePath();
	}

	/**
	 * fn must not be null; only the String overload handles null.
	 */
	public static String getBaseName(File fn) {
		return getBaseName(fn.getName());
	}

	/**
	 * 本IDをファイル名から取得
	 * @param fn ファイル名
	 * @return 本ID fnがnullの場合はnull
	 */
	public static String getBaseName(String fn) {
		// Pattern.quote is needed because split takes a regular expression, where a bare "."
		// matches any character. Example: "12345_2.epub" becomes "12345_2" and then "12345"; a
		// name starting with "." gives an empty string.
		if (fn == null) return null;
		// 最初の"."より前、さらに最初の"_"より前を本IDとする
		return fn.split(Pattern.quote("."), 0)[0]
					.split("_", 0)[0];
	}

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * 現時点でのコンテキストを取得する
	 * @return Context コンテキスト
	 */
	public static Context getCurrentContext() {
		// Before initialize, and while the constructor starts the managers (initialized is set
		// only after it), the context comes from MainApplication.
		if (isInitialized()) {
			return appContext;
		} else {
			DebugLog.log("getCurrentContext : CommonEnvironment is not initialized");
			return MainApplication.getAppContext();
		}
	}

	/**
	 * 共通汎用文字列を取得する
	 * @return String 文字列
	 */
	public static String getStoredString() {
		return storedString;
	}

	/**
	 * 環境情報モデルを取得する
	 * @return StorageInfo モデル
	 * @throws ApiException2 パッケージが取得できない
	 * @throws ShelfException 環境情報モデルの生成に失敗
	 */
	public static StorageInfo getEnvironmentModel() throws ApiException2, ShelfException {

		// Built once and cached in the static field; a failure leaves it null so the next call
		// tries again.
		if (environmentModel == null) {
			DebugLog.log("start CommonEnvironment.getEnvironmentModel");

            Context context = getCurrentContext();
            String packageName = context.getPackageName();
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager()
						.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				// NameNotFoundException for this app's own package is wrapped as ApiException2.
				throw new ApiException2(e);
			}

			try {
				environmentModel = new StorageInfo();
				environmentModel.setName(packageInfo.versionName);
				environmentModel.setVersion(packageInfo.versionCode);
				environmentModel.setUserId(DeviceIds.getAndroidId(context));
				environmentModel.applyUserId();

				// データ各種ディレクトリ共通の親ディレクトリ
				File filesDir = context.getFilesDir();
				// getFilesDir is "files" inside the app's data directory, so its parent is that
				// directory and the four folders below sit beside "files".
				File androidDataDir = filesDir.getParentFile();

				final File dataDir =
						new File(androidDataDir, resources.getString("contentsBooksDir").trim());
				final File cacheDir =
						new File(androidDataDir, resources.getString("downloadsDir").trim());
				final File tempDir =
						new File(androidDataDir, resources.getString("thumbnailDir").trim());
				final File fontDir =
						new File(androidDataDir, resources.getString("fontDir").trim());

				environmentModel.setDataDir(dataDir);
				environmentModel.setCacheDir(cacheDir);
				environmentModel.setTempDir(tempDir);
				// The font folder is stored as the model's backup directory; getFontDir reads it
				// back from there.
				environmentModel.setBackupDir(fontDir);

			} catch (Exception e) {
				// Clearing the field keeps a half-filled model from being cached; the cause is not
				// attached to the ShelfException.
				environmentModel = null;
				throw new ShelfException("CommonEnvironment is not initialized");
			}
		}

		return environmentModel;
	}

	/**
	 * フルパスから外部ディレクトリ名を取得する
	 * @param absolutePath フルパス
	 * @return 外部ディレクトリ名 見つからない場合はnull
	 */
	public static String getExternalDevRoot(String absolutePath) {
		final String appExternalRootDir = File.separator
				+ resources.getString("externalDevRootFilesDir");

		// indexOf finds the first occurrence. A match at index 0 counts as not found, since there
		// is no root before it. Example: "/storage/sd/TelbeVo/x" without the resource segment
		// reaches the second search and gives "/storage/sd". absolutePath must not be null.
		int lastSlashIndex = absolutePath.indexOf(appExternalRootDir);
		if (lastSlashIndex > 0) {
			return absolutePath.substring(0, lastSlashIndex);
		}

		lastSlashIndex = absolutePath.indexOf(File.separator + "TelbeVo");
		if (lastSlashIndex > 0) {
			return absolutePath.substring(0, lastSlashIndex);
		}

		return null;
	}

	/**
	 * 外部ストレージのディレクトリを取得する
	 * @return ディレクトリ文字列
	 */
	public static String getExternalRootDir() {
		// The result is cached once a context is available. While MainApplication has no context,
		// this returns null and tries again on the next call. The value is the trimmed resource
		// prefix followed by the package name.
		Context context = MainApplication.getAppContext();

		if (externalRootDir == null) {
			if (context != null) {
				externalRootDir = resources.getString("externalDevRootFilesDir").trim()
						+ context.getApplicationContext().getPackageName();
			}
		}

		return externalRootDir;
	}

    public static boolean getOverrideFlag() {
        return overrideFlag;
    }

	public static String getSaveLocation(ShelfDetailPreference.StorageMode mode) {
		// Returns the saved folder only when the requested mode equals the stored mode; otherwise
		// null.
		Context context = MainApplication.getAppContext();
		ShelfDetailPreference.StorageMode reloadMode = ShelfDetailPreference.getInstance().reloadStorage(context);
		if ( mode != reloadMode) {
			return null;
		}

		return ShelfDetailPreference.getInstance().loadFolderPath(context);
	}

	/**
	 * 保存先一覧作成
	 * @param context コンテキスト
	 * @param onForeground マウント状態をチェックするかどうか
	 * @return リスト一覧 contextがnullの場合はnull
	 */
	public static LinkedHashMap createSaveLocationList(Context context, boolean onForeground) {
		// Order matters: internal storage, then app-specific external roots, then primary external
		// storage, then removable volumes. The LinkedHashMap keeps that order, and addSaveLocation
		// keeps the first entry for a path, so a removable volume equal to an earlier path is
		// listed once with the earlier mode.
		if (context == null) return null;

		LinkedHashMap<String, ShelfDetailPreference.StorageMode> saveLocationsList = new LinkedHashMap<String, ShelfDetailPreference.StorageMode>();
		// 内部エリア
		addSaveLocation(saveLocationsList, StorageUtils.getDataDirPath(context), ShelfDetailPreference.StorageMode.INTERNAL, onForeground);

		// アプリ専用外部へ
		List<String> externalDirs = StorageUtils.getExternalRootPaths(context);
		for (String path : externalDirs) {
			addSaveLocation(saveLocationsList, path, ShelfDetailPreference.StorageMode.USER, onForeground);
		}

		// 外部ストレージ
		addSaveLocation(saveLocationsList, Environment.getExternalStorageDirectory().getPath(), ShelfDetailPreference.StorageMode.USER, onForeground);

		// microSD
		List<String> removableVols = StorageUtils.getRemovableVolumePaths(context);
		for (int cnt = 0; cnt < removableVols.size(); cnt++) {
			addSaveLocation(saveLocationsList, removableVols.get(cnt), ShelfDetailPreference.StorageMode.USER, onForeground);
		}
		return saveLocationsList;
	}

	/**
	 * CommonEnvironmentの初期化
	 * @param aContext 初回は起動時の必須情報として利用
	 * @return CommonEnvironment
	 */
	public static CommonEnvironment initialize(Context aContext) {
		// aContext must not be null on any call. DrmLicenseManager is initialized after either
		// branch, so it runs on every call with appContext.
		if (instance == null) {
			DebugLog.log("start CommonEnvironment.initialize 初回");
			// appContext is set before the constructor, which reads it to start the managers.
			appContext = aContext.getApplicationContext();
			instance = new CommonEnvironment();
			// Set after the constructor, so getCurrentContext called while the managers start
			// still falls back to MainApplication's context.
			initialized = true;
			LogUtil2.init(aContext);
			// ShelfInfo
			ShelfInfo.initialize(aContext);
		} else {
			//2回目以降はManager類の再コネクトを考慮
			DebugLog.log("start CommonEnvironment.initialize 2回目以降");
			// Only these six managers are re-ensured; BookShelfDao, BookmarkStore and
			// DomainListManager are started only by the constructor.
			DownloadManager.getInstance().startIfNeeded(aContext.getApplicationContext());
			FontManager.getInstance().ensureStarted(aContext.getApplicationContext());
			BLPreferenceManager.getInstance().ensureConnected(aContext.getApplicationContext());
			StoreApiClient.getInstance().ensureStarted(aContext.getApplicationContext());
			ToastManager.getInstance().ensureConnected(aContext.getApplicationContext());
			KeystoreCipher.getInstance().initializeIfNeeded(aContext.getApplicationContext());
		}

		// Marlin初期化
        DrmLicenseManager.getInstance().initialize(appContext);
		return instance;
	}

	/**
	 * Null before the first initialize and again after reset.
	 */
	public static CommonEnvironment getInstance() {
		return instance;
	}

	public StoreApiClient getApiClient() {
		return StoreApiClient.getInstance();
	}

	/** The app's version name (from the environment model). */
	public String getVersionName() throws ApiException2, ShelfException {
		return getEnvironmentModel().getName();
	}

	/** The font folder (kept in the environment model as its backup folder). */
	public File getFontDir() {
		// Returns null, after logging, when the model cannot be built.
		try {
			return getEnvironmentModel().getBackupDir();
		} catch (ApiException2 | ShelfException e) {
			LogUtil2.logExceptionDetail(e);
			return null;
		}
	}

	/** Clears the local session data (same as SessionReset.clearSession). */
	public static void clearSession(Activity activity) {
		SessionReset.clearSession(activity);
	}

	/**
	 * 初期済みの場合はtrue
	 * @return boolean
	 */
	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Keys are absolute paths. Only USER locations are checked for writability, and only when
	 * aEngageMountState is true; an unwritable one is skipped with a log line. An existing key is
	 * never overwritten.
	 */
	private static void addSaveLocation(LinkedHashMap aList, String aPath, ShelfDetailPreference.StorageMode aMode, boolean aEngageMountState) {
		if ((aList == null) || (aPath == null)) return;
		String absPath = new File(aPath).getAbsolutePath();

		if ((aMode == ShelfDetailPreference.StorageMode.USER) && aEngageMountState && !StorageUtils.isWritablePath(absPath)) {
			LogUtil2.logTagged("createSaveLocationList", absPath + "is unmounted");
			return;
		}

		if (!aList.containsKey(absPath)) {
			aList.put(absPath, aMode);
		}
	}

	/**
	 * カレントアクティビティを削除する。
	 */
	public static void clearCurrentActivity() {
		currentActivity = null;
	}

	/**
	 * Holds a static reference to the activity until clearCurrentActivity runs or the next call
	 * replaces it.
	 */
	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/**
	 * 共通汎用文字列の格納
	 * @param string 文字列
	 */
	public static void setStoredString(String string) {
		storedString = string;
	}

    /**
     * OverrideFlagを変更する
     * @param flag true/false
     */
    public static void setOverrideFlag(boolean flag) {
        overrideFlag = flag;
    }
}
