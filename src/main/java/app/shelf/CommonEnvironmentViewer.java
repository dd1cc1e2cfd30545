/*
 * Keeps its own copy of the process-wide state and startup logic for the viewer side, apart from
 * CommonEnvironment's static fields, so initializing one does not mark the other initialized. The
 * first call to initialize stores the application context and builds the singleton whose
 * constructor starts the shared managers. Later calls re-ensure six of them, and every call
 * initializes DrmLicenseManager. getEnvironmentModel builds and caches a StorageInfo the same way,
 * and the class also stores a store URL.
 */
package app.shelf;

import app.exception.ApiException2;
import app.exception.ShelfException;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.model.StorageInfo;
import app.toast.ToastManager;
import app.util.DebugLog;
import app.util.DeviceIds;
import app.util.LogUtil2;

import java.io.File;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.shelf.ShelfInfo;
import shelf.DrmLicenseManager;

public class CommonEnvironmentViewer {

	// 文字列などEnvironment共通のリソースを置くFileBundle
	protected static ResourceBundle resources =
	        ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

	// 初期化済フラグ
	private static boolean initialized = false;
	// 自身のシングルトン
	private static CommonEnvironmentViewer instance = null;
	// アプリケーションコンテキスト
	private static Context appContext = null;
	// プラットフォーム(ユーザを含む)情報格納
	private static StorageInfo environmentModel = null;
	// 共通汎用文字列
	private static String storedString = null;
	// 現在のアクティビティ
	private static Activity currentActivity = null;

	static {
		// Each class loads the library in its own static block; when the library is already loaded
		// by the same class loader, System.loadLibrary returns without loading it again. Failures
		// here are only logged.
		try {
			System.out.println(
					"java.library.path: " + System.getProperty("java.library.path"));
			System.loadLibrary("telbevo");
		} catch (Exception e) {
			LogUtil2.logExceptionDetail(e);
		} catch (UnsatisfiedLinkError e) {
			DebugLog.log("loadLibrary failed: " + e);
		}
	}

	/**
	 * 各Managerの初期化処理をするコンストラクタ
	 */
	private CommonEnvironmentViewer() {
		// appContext is only set by initialize, just before construction, so a construction
		// without it starts no manager.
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

	public static String getBaseName(File fn) {
		return getBaseName(fn.getName());
	}

	/**
	 * 本IDをファイル名から取得
	 * @param fn ファイル名
	 * @return 本ID fnがnullの場合はnull
	 */
	public static String getBaseName(String fn) {
		// Example: "12345_2.epub" gives "12345"; the dot is quoted because split takes a regular
		// expression.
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
		// Falls back to MainApplication's context before initialize and while the constructor
		// starts the managers.
		if (isInitialized()) {
			return appContext;
		} else {
			DebugLog.log("getCurrentContext : CommonEnvironmentViewer is not initialized");
			return MainApplication.getAppContext();
		}
	}

	/**
	 * 環境情報モデルを取得する
	 * @return StorageInfo モデル
	 * @throws ApiException2 パッケージが取得できない
	 * @throws ShelfException 環境情報モデルの生成に失敗
	 */
	public static StorageInfo getEnvironmentModel() throws ApiException2, ShelfException {

		// Cached after the first successful build; this class has no reset, so the model then
		// stays for the life of the process.
		if (environmentModel == null) {
			DebugLog.log("start CommonEnvironmentViewer.getEnvironmentModel");

            Context context = getCurrentContext();
            String packageName = context.getPackageName();
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager()
						.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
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
				// The parent of getFilesDir is the app's data directory, so these folders sit
				// beside "files".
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
				environmentModel.setBackupDir(fontDir);

			} catch (Exception e) {
				// A failed build leaves the field null so the next call retries.
				environmentModel = null;
				throw new ShelfException("CommonEnvironmentViewer is not initialized");
			}
		}

		return environmentModel;
	}



	/**
	 * CommonEnvironmentViewerの初期化
	 * @param aContext 初回は起動時の必須情報として利用
	 * @return CommonEnvironmentViewer
	 */
	public static CommonEnvironmentViewer initialize(Context aContext) {
		// appContext is set before the constructor, which needs it to start the managers. aContext
		// must not be null on any call, and DrmLicenseManager is initialized on every call with
		// the first appContext.
		if (instance == null) {
			DebugLog.log("start CommonEnvironmentViewer.initialize 初回");
			appContext = aContext.getApplicationContext();
			instance = new CommonEnvironmentViewer();
			// Set only after the constructor, and nothing in this class clears it, so once true it
			// stays true.
			initialized = true;
			LogUtil2.init(aContext);
			// ShelfInfo
			ShelfInfo.initialize(aContext);
		} else {
			//2回目以降はManager類の再コネクトを考慮
			DebugLog.log("start CommonEnvironmentViewer.initialize 2回目以降");
			// Later calls only re-ensure these six; BookShelfDao, BookmarkStore and
			// DomainListManager are not started again here.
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
	 * 初期済みの場合はtrue
	 * @return boolean
	 */
	/** Same as initialize. */
	public static void init(Context aContext) {
		initialize(aContext);
	}

	/** Same as getCurrentContext. */
	public static Context getContext() {
		return getCurrentContext();
	}

	/** The store page the viewer was opened from. */
	private static String storeUrl = null;

	/**
	 * Static and never cleared in this class; the last URL set stays until replaced.
	 */
	public static void setStoreUrl(String url) {
		storeUrl = url;
	}

	public static String getStoreUrl() {
		return storeUrl;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Static reference kept until the next call replaces it; this class has no method that clears
	 * it.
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


}
