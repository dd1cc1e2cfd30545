/*
 * Runs the launch sequence that ends in starting BSFragmentActivity, or in finishing when a check
 * fails. onCreate requires every permission, initializes the shared managers and environment, and
 * records the WebView user agent. It also starts RefreshSettingsThread unless an earlier database
 * upgrade failed. The first window focus after onCreate reads the launching intent and compares
 * versions, then runs the DRM check, the optional upgrade thread, the update-info request and the
 * auth-state request before runStartupFlow picks a login path. The shelf opens only after
 * dataSyncHandler has received both a what=1 message from requestSync and a what=2 message from
 * RefreshSettingsThread. The static flags needsFocusSetup, startupState and keepResources are
 * shared by every instance of the class.
 */
package jp.telbevo.reader.main;

import app.exception.ApiException2;
import app.exception.ConfigException;
import app.exception.CryptoException;
import app.exception.ShelfException;

import app.dialog.ConfirmDialog;
import app.dialog.EditDialog;
import app.dialog.ErrorDialog;


import app.preference.AccountManager;
import app.preference.AccountSkipPreference;
import app.preference.AppSettings;
import app.preference.ErrorStateStore;
import app.preference.FirstGuidancePreference;
import app.preference.LockDialogSettings;
import app.preference.MarlinBbRegistry;
import app.preference.ReadingSamplePreference;
import app.preference.ShelfDetailPreference;
import app.preference.ShelfStateStore;
import app.preference.UpdateInfoPreference;
import app.preference.ViewerPreference;

import app.push.PushControl;

import app.shelf.AccessControlManager;
import app.shelf.ActionReceiverRegistrar;
import app.shelf.BLPreferenceManager;
import app.shelf.BookShelfDao;
import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import app.shelf.DownloadManager;
import app.shelf.FontManager;
import app.shelf.KeystoreCipher;
import shelf.DrmLicenseManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;

import app.util.ActivityUtil;
import app.util.AppException;
import app.util.DeviceUtil;
import app.util.ExceptionSite;
import app.util.LogUtil2;
import app.util.NetworkUtil;
import app.util.PermissionHelper;
import app.util.ScreenSizeUtil;
import app.util.ServerConfig;
import app.util.SessionReset;
import app.util.StringUtils;

import theme.ThemeHelper;
import app.sdk.SdkInitializer;
import app.analytics.AnalyticsTracker;
import app.guidance.GuidanceCallback;
import app.guidance.GuidanceSettings;
import app.toast.ToastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import jp.telbevo.reader.common.enumeration.BuildFlavor;
import jp.telbevo.reader.control.helper.ApiHttpClient;
import jp.telbevo.reader.control.helper.DatabaseUpgrader;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfInfo;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.util.activity.LoginWebActivity;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.config.ViewerSettings;

/**
 * 
 * メインプロセスアクティビティ
 *
 */
public class MainProcessActivity extends Activity {
	
/*** メンバー変数 ***/

	/**
	 * リソースバンドル
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
	
	/**
	 * Uriオブジェクト
	 */
	private Uri intentUri = null;

	/**
	 * 静的 Uri
	 */
	private static Uri launchUri = null;

	/**
	 * フォーカス取得時に起動処理を行うかのフラグ
	 */
	private static boolean needsFocusSetup = false;

	/**
	 * 遅延起動処理の状態
	 */
	private static int startupState = 0;

	/**
	 * アカウント変更フラグ
	 */
	public static boolean accountChanged = false;

	/**
	 * 停止フラグ
	 */
	private static boolean keepResources = false;

	/**
     * アクティベーションURL
     */
    private String activationUrl = null;
    
	/**
	 * アカウント情報設定クラス
	 */
	private AccountManager accountPref;
	
	/**
	 * 1度目の起動チェックするフラグ
	 */
	private boolean firstLaunch;
	
	/**
	 * 前回のバージョン
	 */
	private int previousVersion;

	/**
	 * 本アプリのバージョン
	 */
	private int currentVersion;
	
	/**
	 * 本アプリのバージョン
	 */
	private final String versionTag = "1";
	
	/**
	 * ネットワーク接続チェック
	 */

	/**
	 * パスワード・サブドメイン入力ダイアログ
	 */
	private EditDialog passwordDialog = null;

	/**
	 * 遅延ハンドラー
	 */
	private Handler delayedHandler;

	/**
	 * ドメインリスト更新用ハンドラー
	 */
	private Handler promoHandler = null;

	/**
	 * 遅延タスク
	 */
	private Runnable delayedTask;
	
	/**
	 * スレッド(プロモーション)
	 */
	private Thread promotionThread;

	/**
	 * スレッド(同期処理)
	 */
	private Thread syncThread;
	
	/**
	 * スレッド(起動チェック)
	 */
	private Thread networkThread;

	/**
	 * データコンテントを同期が取れたか
	 */
	private boolean dataLoaded = false;
	
	/**
	 * 環境設定テーブルを同期が取れたか
	 */
	private boolean settingsLoaded = false;

	/**
	 * ネットワーク接続エラーを通知するハンドラー
	 */
	private Handler networkErrorHandler = null;
	
	/**
	 * パスワード・サブドメイン入力欄
	 */
	private EditText passwordField;

	/**
	 * 上部のWebViewのURL
	 */
	private String webPageUrl;
	
	/**
	 * Created in onCreate and registered for the action package name + "endapp". A broadcast
	 * finishes this activity only when it carries "endapptrue" set to true. The broadcast sent by
	 * showNetworkErrorDialog has no such extra, so this receiver does nothing with it. The
	 * receiver is unregistered at the end of onDestroy.
	 */
	private BroadcastReceiver endAppReceiver = null;
	
	/**
	 * プッシュ通知起動画面表示用 titleID
	 */
	private String pushTitleId = null;
	
	/**
	 * プッシュ通知起動画面表示用 volume
	 */
	private String pushVolNo = null;

	/**
	 * プッシュ通知起動画面表示用 shelfID
	 */
	private int pushShelfId = -1;

	/**
	 * プッシュ通知タイプ
	 */
	private int pushStartType = 0;
	
	/**
	 * WebMaskの返し先URL
	 */
	private String callbackUrl = null;
	
	/**
	 * WebMask表示リクエスト
	 */
	public int webMaskRequest = 0;

	/**
	 * アクセス認証用ワンタイムトークン
	 */
	private String oneTimeToken = null;

	/** アクセス認証したステータス */
	private String oneTimeTokenStatus = "";

	/** 最終保存済み状態フラグ */
	private boolean savedInstanceFlag = false;

	/**
	 * 画面表示指定
	 */
	public enum ShelfPage {
		/** 指定なし */
		NONE,
		/** シェルフ */
		FIRST_SHELF,
		/** ダウンロード */
		DOWNLOAD_SHELF,
		/** 購入ストア */
		STORE,
		/** 試し読み本棚 */
		SAMPLE_SHELF,
		/**
		 * Each value is sent to BSFragmentActivity in the "primary_page" extra. openShelfActivity
		 * itself only picks NONE, DOWNLOAD_SHELF, MULTIPLE_DOWNLOAD_SHELF, SAMPLE_SHELF, STORE or
		 * FREE_READING.
		 */
		KEEP_SHELF,
		/** デフォルト本棚 (Viewerから) */
		DEFAULT_SHELF_FROM_VIEWER,
		/** 絞込み本棚(ホーム) (Viewerから) */
		HOME_SHELF_FROM_VIEWER,
		/** 試し読み本棚 (Viewerから) */
		SAMPLE_SHELF_FROM_VIEWER,
		/** グループ本棚 (Viewerから) */
		GROUP_SHELF_FROM_VIEWER,
		/** 複数ダウンロードシェルフ */
		MULTIPLE_DOWNLOAD_SHELF,
		/** 読み放題 */
		FREE_READING,
		/** 読み放題 (Viewerから) */
		FREE_READING_FROM_VIEWER,
		/** おすすめ (Viewerから) */
		RECOMMEND_FROM_VIEWER
	};

	/** 説明ポップアップ指定 */
	public enum TutorialShelf {
		/**
		 * openShelfActivity picks a value other than NONE only while the tutorial is incomplete
		 * and guidance has not been shown yet. The value is sent in the "primary_tutorial" extra.
		 */
		NONE, HOME_SHELF, SAMPLE_SHELF, DEFAULT_SHELF
	};

	/**
	 * コンストラクタ
	 */
	public MainProcessActivity() {
		super();

		oneTimeToken = null;
	}

	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	    // The theme is applied before super.onCreate and setContentView, so the splash layout is
	    // inflated with it.
	    setTheme(new ThemeHelper().getThemeResId());
		try {
			super.onCreate(savedInstanceState);
			// The flag is true only when the system recreates this activity from saved state.
			// onResume then sends the app back to the splash screen, and onDestroy skips all
			// teardown for that instance.
			if (null != savedInstanceState) {
				savedInstanceFlag = savedInstanceState.getBoolean("isSaveInstance", false);
			}

			// Startup needs every permission returned by getAllPermissions. If any is missing, the
			// activity finishes before any library or environment setup runs.
			PermissionHelper.PermissionState state = PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions());
			if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != state) {
				finish();
				return;
			}
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
			
			// While keepResources stays true, onDestroy leaves the download, font, preference and
			// cipher managers attached. The overridden finish() and openShelfActivity set it back
			// to false.
			keepResources = true;
			
			// The singleton managers get the application context here, before anything below uses
			// them.
			this.initLibraries();
			
	        // Analytics, トラッキング初期化
			AppInitializer.initialize(this);

			LockDialogSettings lockDialog = LockDialogSettings.getInstance();
			lockDialog.load(this);
			if (lockDialog.isEnabled() && lockDialog.isShown() == false) {
				lockDialog.setShown(this, true);
			}

			// A second launch in the same process resets the environment from the earlier run
			// before it initializes again.
			if(CommonEnvironment.isInitialized()) {
				CommonEnvironment.reset();
			}
			CommonEnvironment.initialize(this);
			
			// This local variable hides the field accountPref. The field stays null until
			// runStartupFlow, proceedStartup, ensureMemberFlag or logStartupState assigns it.
			AccountManager accountPref = AccountManager.getInstance();
			accountPref.load();
			FirebaseCrashlytics.getInstance().setUserId(accountPref.getUserId());
			AnalyticsTracker.getInstance().setUserId(accountPref.getUserId());
			ShelfStateStore shelfPref = new ShelfStateStore(this);
			// The shelf state starts as not launched on every create.
			shelfPref.setLaunched(false);

	        // Paired with setStarted(false) in onDestroy, unless the instance is only being
	        // recreated.
	        GuidanceSettings.getInstance().setStarted(true);
			
			ServerConfig.getInstance().init(this);
			
		    // Android accepts window features only before content is set, so this call must stay
		    // ahead of setContentView.
		    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
 
		    //ベースレイアウトを設定
		    PaintDrawable background = new PaintDrawable(Color.argb(0, 0, 0, 0));
			// A fully transparent background (alpha 0) is used until the splash layout draws.
			getWindow().setBackgroundDrawable(background);
			WebViewUtil.setConfirmDialog(false);
			
			//スプラッシュ画面のレイアウトを読み込む
			setContentView(2131493012);

			try {
				// Creating a throwaway WebView is how the default user-agent string is read and
				// stored in CommonEnvironment. Creation can throw when the system WebView cannot
				// be loaded.
				WebView webview = new WebView(this);
				String userAgent = webview.getSettings().getUserAgentString();
				CommonEnvironment.setStoredString(userAgent);
			} catch (Exception ex) {
				// The WebView update error flag allows a dialog for only the first failure in a
				// row. On the first failure the flag is set and a dialog appears whose button
				// finishes the activity. If the flag is already set, the activity finishes at once
				// with no dialog. The flag is cleared right after a successful WebView creation.
				boolean mErrorWebViewUpdate = ErrorStateStore.getInstance().isWebViewUpdateError();
				FirebaseCrashlytics.getInstance().recordException(ex);
				FirebaseCrashlytics.getInstance().setCustomKey("ErrorWebViewUpdate", mErrorWebViewUpdate);
				if (mErrorWebViewUpdate == false) {
					ErrorStateStore.getInstance().setWebViewUpdateError(true);
					new ErrorDialog(this, 2131886521, 2131886522, 2131886156, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									finish();
								}
							}, false, true);
					return;
				}
				finish();
				return;
			}
			//WebView更新エラーを解除する
			ErrorStateStore.getInstance().setWebViewUpdateError(false);
			try {
				// This arms the one-time startup block in onWindowFocusChanged. That block clears
				// it again, and onActivityResult also clears it.
				needsFocusSetup = true;
				// RefreshSettingsThread delivers the what=2 half of the shelf-opening condition.
				// After a failed upgrade it is started instead by updateAccountPreference or
				// PromotionRemovalThread, once the database has been upgraded.
				if (!AppSettings.isUpgradeFailed(this)) {
					RefreshSettingsThread rsh = new RefreshSettingsThread(dataSyncHandler, this);
					rsh.start();
				}
				
				// 終了BroadcastReceiverを受信するようにする
				endAppReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						// The action string is built from the package name, so only this app's own
						// end broadcast matches.
						if (action.equals(getPackageName() + "endapp")) {
							boolean endtrue = intent.getBooleanExtra("endapptrue", false);
							if (endtrue && !isFinishing()) {
								// The shelf state is reset before finishing, so the next launch
								// starts without the shared shelf state.
								ShelfStateStore.reset();
								finish(); // Activityを終了
							}
						}
					}
				};
				// ActionReceiverRegistrar registers endAppReceiver for the single action listed
				// below.
				ActionReceiverRegistrar x = new ActionReceiverRegistrar(this,endAppReceiver);
				x.register(new String[]{getPackageName() + "endapp"},true);
				
			}catch (SecurityException e) {
			}
		}
		catch (SecurityException e) {
		}
	}

	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// firstLaunch and the static startupState are saved together with a marker. On recreation,
		// onCreate reads the marker and onRestoreInstanceState restores the two values.
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("first", this.firstLaunch);
		outState.putInt("state", MainProcessActivity.startupState);

		outState.putBoolean("isSaveInstance", true);
	}

	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// These keys mirror onSaveInstanceState. A missing key reads as false or 0.
		this.firstLaunch = savedInstanceState.getBoolean("first");
		MainProcessActivity.startupState = savedInstanceState.getInt("state");
	}


	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onPause() {
		super.onPause(); 
		
		// 遅延処理を解除
		if (delayedHandler != null && MainProcessActivity.startupState != 1) {
			// This branch runs only when startupState is not 1. While a delayed login or
			// activation launch is pending (state 1), its callback survives the pause. After the
			// task has run and reset the state to 0, the handler is dropped.
			delayedHandler.removeCallbacks(delayedTask);
			delayedHandler = null;
		}
	}

	
	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 保存済みインスタンスから復帰した場合はスプラッシュに戻る
		if (savedInstanceFlag) {
			Handler enTimeHandler = new Handler();
			enTimeHandler.post(new Runnable() {
				@Override
				public void run() {
					ShelfUtil.restartToSplash(MainProcessActivity.this);
				}
			});
		}
	}

	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onDestroy() {
		// A recreated instance skips every teardown step below and only clears its flag.
		if (savedInstanceFlag) {
			savedInstanceFlag = false;
			super.onDestroy();
			return;
		}
		
		GuidanceSettings.getInstance().setStarted(false);
		LockDialogSettings lockDialog = LockDialogSettings.getInstance();
		lockDialog.load(this);
		if (lockDialog.isEnabled() && lockDialog.isShown() == false) {
			lockDialog.setShown(this, true);
		}
		// Every download is cancelled when the activity is destroyed, whether or not it finished
		// normally.
		DownloadManager.getInstance().cancelAll(
				getApplicationContext());

		// The step counter advances at most once. A step of 0 is marked not completed and moved to
		// 1, a step of 1 is left as it is, and any other value triggers a flush. For example, step
		// 0 becomes 1 here, and the next destroy leaves it at 1.
		ShelfStateStore localStateStore = new ShelfStateStore(this);
		int step = localStateStore.getStep();
		switch(step){
			case 0:
				localStateStore.setStepCompleted(false);
				localStateStore.setStep(1);
				break;
			case 1:
				break;
			default:
				localStateStore.flush();
		}

		// keepResources is still true here when neither finish() nor openShelfActivity ran after
		// onCreate. In that case the shared managers stay attached.
		if (!keepResources) {
			DownloadManager.getInstance().detach();
			FontManager.getInstance().stop();
			BLPreferenceManager.getInstance().disconnect();
			KeystoreCipher.getInstance().clear();
		}

		// The DRM license manager is released only when isRunning reports false for this context.
		if (!DrmLicenseManager.getInstance().isRunning(this)) {
			DrmLicenseManager.getInstance().release();
		}

		super.onDestroy();

        // 終了BroadcastReceiverを受信を解除
        if (endAppReceiver != null) {
        	// Unregistering after super.onDestroy is fine, because the receiver was registered
        	// against this activity.
        	this.unregisterReceiver(endAppReceiver);
        	endAppReceiver = null;
        }
	}

	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls return this intent. onWindowFocusChanged reads it
		// only while needsFocusSetup is still true.
		super.onNewIntent(intent);

		// インテントの置換
		setIntent(intent);
	}

    @Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode,Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode,newConfig);
		// The activity is registered again with the new multi-window state each time that state
		// changes.
		ActivityUtil.registerActivity(this,isInMultiWindowMode);
	}

	/** 
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Permissions are checked again on every focus change, not only in onCreate, and a missing
		// one finishes the activity.
		PermissionHelper.PermissionState mState = PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions());
		if (mState != PermissionHelper.PermissionState.ALL_WITH_PERMISSION)
		{
			finish();
			return;
		}

		if(hasFocus){
			// The status bar height is measured in a posted task, after focus handling ends, and
			// stored for the viewer. Any failure is ignored.
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					try{
						final int result = ScreenSizeUtil.getStatusBarHeight(MainProcessActivity.this);
						ViewerPreference.getInstance().setStatusBarHeight(getApplicationContext(), result);
					}catch(Exception e) {
					}
				}
			});
		} 
		
		// This block runs once per onCreate. The flag set there is cleared at the end of this
		// block, or earlier by onActivityResult.
		if (needsFocusSetup) {
			// 画面トラッキング
			AccountManager ap = AccountManager.getInstance();
			// The screen is tracked as "home" for a valid account. Otherwise it is "login" once
			// first guidance is complete, and "first_login" if it is not.
			if(AccountManager.AccountStatus.CORRECT_ACCOUNT == ap.validateSetting()){
				AnalyticsTracker.getInstance().trackScreen(this,"home","MainProcessActivity");
			}else{
				FirstGuidancePreference fp = FirstGuidancePreference.getInstance();
				if(fp.hasKey("first_guidance_complete") && fp.isGuidanceComplete()){
					AnalyticsTracker.getInstance().trackScreen(this,"login","MainProcessActivity");
				}else{
					AnalyticsTracker.getInstance().trackScreen(this,"first_login","MainProcessActivity");
				}
			}
			// Open Event
			AnalyticsTracker.getInstance().logEvent("open");

			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			Rect outRect = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
			Point displaySize = new Point();
			disp.getSize(displaySize);
			// The navigation bar height is the display height minus the bottom of the visible
			// frame. For example, a 1920 px display with a visible bottom at 1794 gives 126.
			int navigationBarHeight = displaySize.y - outRect.bottom;
			try {
				CommonEnvironment.getEnvironmentModel().setNavigationBarHeight(navigationBarHeight);
			} catch (ShelfException e) {
				LogUtil2.logExceptionDetail(e);
			} catch (ApiException2 e) {
				LogUtil2.logExceptionDetail(e);
			}

			Intent intent = getIntent();
			String action = intent.getAction();
		    
			// Only ACTION_VIEW intents provide a URI. It is kept in the instance for
			// runStartupFlow and openShelfActivity, and in the static launchUri for getLaunchUri.
			if (Intent.ACTION_VIEW.equals(action)) {
				launchUri = intentUri = intent.getData();
			}

			// 上部のWebViewのURL
			webPageUrl = intent.getStringExtra("Extra_WebPageView_Url");

			//プッシュ通知で起動/shelfID/titleID/volNo
			pushStartType = intent.getIntExtra("extra_start_push_app", 0);
			// The push extras are read only when a nonzero start type was sent. Otherwise
			// pushShelfId keeps -1 and the title and volume stay null.
			if (0 != pushStartType) {
				pushTitleId = intent.getStringExtra("extra_Title_Id");
				pushVolNo = intent.getStringExtra("extra_vol_no");
				pushShelfId = intent.getIntExtra("extra_shelf_Id", -1);
			}

			// バージョンアップのチェック
			firstLaunch = this.checkVersionUpgrade();
			
			// On a first launch with neither a fixed server nor a subdomain, the subdomain prompt
			// is shown, unless BuildFlavor.of for the given name resolves to MOCK. Every other
			// case goes straight to showAccountDialog.
			if (firstLaunch) {
				//インストール後初回の起動
				ServerConfig config = ServerConfig.getInstance();
				if(config.hasFixedServer() == false && config.hasSubdomain() == false){
					if(BuildFlavor.of("honten-prod") == BuildFlavor.MOCK){
						accountChanged = true;
						showAccountDialog();
					}else{
						//サブドメインの設定
						showIdInputDialog();
					}
				}else{
					accountChanged = true;
					showAccountDialog();
				}
			} else {
				FirstGuidancePreference.getInstance().load();
				showAccountDialog();
			}

			// The push state is sent as the user property "is_push", with 1 for enabled and 0 for
			// disabled.
			boolean push = PushControl.isPushEnabled();

			// PUSHパラメータの設定
			AnalyticsTracker.getInstance().setUserProperty("is_push", String.valueOf(push ? 1 : 0));
			needsFocusSetup = false;
		}
	}

	
	/**
	 * ライフサイクルメソッド オーバーライド
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// フラグクリア
		needsFocusSetup = false;
		
		// Request 1 is the shelf activity started by openShelfActivity. When it returns, this
		// activity finishes as well.
		if (1 == requestCode && !isFinishing()) {
			finish();
		} else if (3 == requestCode) {
			// Request 3 is the login or activation page. Only results OK, CANCELED and 1 continue.
			// Any other result is logged and finishes the activity.
			if (RESULT_OK == resultCode || RESULT_CANCELED == resultCode || 1 == resultCode) {
				
				// 戻り値を取得する
				if (data != null) {
					// A non-empty "SchemaURL" result replaces intentUri, so openShelfActivity
					// navigates using the URL returned by the login page.
					String url = data.getStringExtra("SchemaURL");
					if (url != null && url.length() != 0) {
						intentUri = Uri.parse(url);
					}
				}

				ensureMemberFlag();
				// OK and CANCELED reload guidance and send the what=1 sync message. Result 1
				// finishes the activity.
				if (RESULT_OK == resultCode || RESULT_CANCELED == resultCode) {
					// 再度、前処理をする
					GuidanceSettings.getInstance().reload(this);
					requestSync();
				} else {
					finish();
				}
			} else {
				LogUtil2.logForced("acount setting error.");
				finish();
			}
		}
	}

	/**
	 * onBackPressed
	 */
	@Override
	public void onBackPressed() {
		// Back presses finish the activity, and the check avoids finishing twice.
		if (!isFinishing()) {
			finish();
		}
	}
	
	
	/**
	 * Returns the URI of the last ACTION_VIEW launch. It stays set until clearLaunchUri, even
	 * across instances, because the field is static.
	 */
	public static Uri getLaunchUri() {
		return launchUri;
	}
	
	
	/**
	 * Clears the static URI so that later callers of getLaunchUri get null.
	 */
	public static void clearLaunchUri() {
		launchUri = null;
	}
	
	
	/**
	 * 同期を要求する
	 */
	private void requestSync() {
		// ハンドラ送信→ openShelfActivity()
		sendSyncMessage();
	}
	
	/**
	 * アカウント設定
	 */
	private void setAccountSetting() {
		// The stored user id restores the store API session. A ConfigException is only logged, and
		// startup continues.
		String userId = accountPref.getUserId();
		try {
			StoreApiClient.getInstance().restoreSession(userId);
		} catch (ConfigException e) {
			LogUtil2.logForced("setAccountSetting() catched exception e:" + e);
		}
	}

	/**
	 * メッセージ送信
	 */
	private void sendSyncMessage() {
		// what=1 sets dataLoaded in dataSyncHandler. The shelf opens only after the what=2
		// settings message has also arrived.
		Message message = new Message();
		message.what = 1;
		dataSyncHandler.sendMessage(message);
	}
	
	/**
	 * 
	 * データベースアップグレードを行うスレッド
	 *
	 */
	private class PromotionRemovalThread extends Thread {
		
		/**
		 * メッセージハンドラー
		 */
		private Handler handler;
		
		/**
		 * Used for the upgrade check, the database upgrader and the follow-up
		 * RefreshSettingsThread.
		 */
		private Context context;
		
		/**
		 * コンストラクタ
		 * @param handler
		 * @param context
		 */
		PromotionRemovalThread(Handler handler, Context context) {
			this.handler = handler;
			this.context = context;
		}
		
		@Override
		public void run() {
			
			// The empty message is sent whatever the upgrade outcome, because any exception is
			// caught and only logged. The handler given by PasswordConfirmListener is
			// restartHandler, which calls requestSync for any message.
			Message message = new Message();
			
			try {
				// データベースアップグレード
				if (AppSettings.isUpgradeFailed(context)) {
					// The upgrade runs only after a failed earlier upgrade. The
					// RefreshSettingsThread started next supplies the what=2 message that onCreate
					// skipped in that case.
					DatabaseUpgrader dbu = new DatabaseUpgrader(context, BookShelfDao.getInstance().getDatabase());
					dbu.upgradeDatabase();

					RefreshSettingsThread rsh = new RefreshSettingsThread(dataSyncHandler, context);
					rsh.start();
				}
			} catch (Exception e) {
				LogUtil2.logForced("removePromotion");
			}
			
			// ハンドラ送信
			handler.sendMessage(message);
		}
	}

	/**
	 * Called when runStartupFlow gets a CryptoException. It logs an analytics event with view_type
	 * "4", records a crash report and shows a dialog whose button finishes the activity.
	 */
	private void showErrorDialog() {
		Bundle logParam = new Bundle();
		logParam.putString("view_type", "4");
		AnalyticsTracker.getInstance().logEventWithParams("aks_error_dialog", logParam);

		FirebaseCrashlytics.getInstance().recordException(new AppException());

		new ErrorDialog(this, 2131886652, 2131886661, 2131886156, this::onFinishClick);
	}

	private void onFinishClick(DialogInterface dialog, int i) {
		finish();
	}

	/**
	 * Runs the one-time-token login on a worker thread. The network call in authenticateUser
	 * therefore does not block the main thread.
	 */
	private class AuthenticationThread extends Thread {
		@Override
		public void run() {
			LogUtil2.logTagged("Main", "AuthenticationThread run enter.");

			HashMap resultData = new HashMap();
			// authenticateUser fills resultData with "user_id" and "auth_key". On failure it has
			// already posted the error dialog.
			if (MainProcessActivity.this.authenticateUser(resultData) == true) {
				AccountManager accountPref = AccountManager.getInstance();
				accountPref.load();

				// oneTimeTokenStatus comes from the launch URI. Only the value "register" marks
				// the account as newly registered.
				boolean needsRegisterCheck = "register".equals(oneTimeTokenStatus); // （登録チェック）
				accountPref.setNewRegistration(needsRegisterCheck);
				accountPref.save();

				// （ユーザーID/認証キー登録）
				MainProcessActivity.this.registerUserKey((String) resultData.get("user_id"), (String) resultData.get("auth_key"));
				String userId = accountPref.getUserId();
				ShelfStateStore shelfPref = new ShelfStateStore(MainProcessActivity.this);

				// An empty user id marks the user as a non-member for crash reports and analytics.
				// A login event is logged only for a new registration with a user id.
				if ("".equals(userId)) {
					ServerConfig.setCrashUserId(userId);
					AnalyticsTracker.getInstance().setUserProperty("is_member", String.valueOf(0));
				} else {
					if (needsRegisterCheck) {
						Bundle logParam = new Bundle();
						logParam.putString("method", "login");
						AnalyticsTracker.getInstance().logEventWithParams("login", logParam);
					}
				}

				// The shelf state is flushed, guidance is marked as needed and a shelf refresh is
				// requested before the what=1 sync message opens the shelf.
				shelfPref.flush();
				ShelfDetailPreference sdp = ShelfDetailPreference.getInstance();
				sdp.load(MainProcessActivity.this);
				sdp.setGuidanceState(MainProcessActivity.this, true, false);
				shelfPref.setNeedsRefresh(true);
				GuidanceSettings.getInstance().reload(MainProcessActivity.this);
				requestSync();
			} else {
				// After a failed login no callback URL is passed on. The error dialog posted by
				// authenticateUser continues startup through proceedStartup.
				MainProcessActivity.this.callbackUrl = "";
			}

			LogUtil2.logTagged("Main", "AuthenticationThread run leave.");
		}
	}

	private boolean authenticateUser(HashMap resultData) {
		// The current session's RequestState receives the error details when loginWithToken
		// returns false.
		RequestState res = StoreApiClient.getInstance().getSession();
		boolean user = StoreApiClient.getInstance().loginWithToken(res, oneTimeToken, resultData);

		if (user == false) {
			final String errorCode = res.getErrorInfo().getCode();
			final String errorMsg = res.getErrorInfo().getMessage();

            // 認証が失敗した時エラーメッセージポップアップを表示する
			networkErrorHandler.post(new Runnable() {
				@Override
				public void run() {
					MainProcessActivity.this.showNetworkErrorDialog(Integer.valueOf(errorCode), errorMsg, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
                            // Dismissing the error continues startup without the token login.
                            MainProcessActivity.this.proceedStartup();
						}
					});
				}
			});
		}

		return user;
	}

	private void registerUserKey(final String userIdStr, final String authKey) {
		WebViewUtil webViewUtil = new WebViewUtil();
		// Returns null when nothing is registered, in which case every step below is skipped.
		String userId = webViewUtil.registUserIdkey(userIdStr, authKey);

		if (userId != null) {
			// When the user changed, a non-empty id logs "login_others", the session data is
			// reset, and a domain-list update is queued if one is needed and none is pending. A
			// previous sample-only user instead has its revision code and sample books cleared.
			if (webViewUtil.isChangeUser()) {
				if (userId.length() > 0) {
					AnalyticsTracker.getInstance().logEvent("login_others");
				}
				SessionReset.reset(this);

				if (promoHandler == null && DomainListManager.getInstance().isUpdateRequired()) {
					startBackgroundInit();
				}
			} else if (webViewUtil.isSamplePreviousUser()) {
				webViewUtil.clearRevisionCode();
                // 試し読みのデータ
                ShelfStateStore shelfStore = new ShelfStateStore(this);
                shelfStore.clearSamples();
                BookShelfDao.getInstance().deleteSamples();
			}

			AccountManager accountPref = AccountManager.getInstance();
			// The registry is cleared, and the DRM license is registered again with the stored
			// auth key. The exception site tags any DRM error with this login path.
			MarlinBbRegistry.getInstance().clear();
			DrmLicenseManager.getInstance().setExceptionSite(ExceptionSite.MainProcessActivity_performLoginProcess);
			DrmLicenseManager.getInstance().register(this, accountPref.getAuthKey());
		}
	}

	// 終了BroadcastReceiver(共有データ初期化処理)
	@Override
	public void finish() {
		// The FinishSplash broadcast goes out first. keepResources is then cleared so that
		// onDestroy detaches the shared managers.
		sendBroadcast(new Intent(getPackageName() + "FinishSplash"));
		keepResources = false;
		super.finish();
	}

	/**
	 * 起動状態チェック
	 */
	private void checkStartupState() {
		// バージョンアップチェック
		final boolean needChkUpgrade = needsUpgradeCheck();
		
		// 前回実行時にSQliteアップデート失敗しているか判定する
		if (needChkUpgrade || AppSettings.isUpgradeFailed(this)) {
			if (networkThread == null) {
				networkThread = new StartupCheckThread(networkCheckHandler);
				networkThread.start();
			}
		} else {
			startNetworkCheck();
		}
	}

	private void checkNetwork() {
		// Continues with the update-info request when connected. Otherwise it shows a dialog that
		// finishes the activity.
		if (true == NetworkUtil.isConnected(this)) {

			startNetworkCheck();

		} else {

			new ErrorDialog(this, 2131886144, 2131886210, 2131886156, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
	}

	/**
	 * 更新情報の取得
	 */
	private void startNetworkCheck() {
		RequestState state = new RequestState();
		state.setStatusCode(ApiHttpClient.connectTimeout);
		// Every branch of the callback continues startup. A finished request skips the update
		// check, and any exception, such as a failed cast, falls back to observeAuthState. Only a
		// result that shouldSaveUpdate accepts is saved and shown through showPromotionDialog.
		StoreRequestTask task = new StoreRequestTask(state, new StoreRequestTask.ResponseCallback() {
			@Override
			public void onResponse(RequestState request, Object object) {
				try {
                    if (request.isFinished()) {
                        observeAuthState();
                    } else {
                        AppVersionInfo info = (AppVersionInfo) object;
						if (shouldSaveUpdate(info)) {
							saveUpdatePreference(info);
							showPromotionDialog();
						} else {
							observeAuthState();
						}
					}
				} catch (Exception e) {
                    observeAuthState();
				}
			}
		});
		// The task takes a single argument of 0.
		task.execute(new Integer[]{ Integer.valueOf(0) });
	}
	
	private void observeAuthState() {
		// The callback result decides how startup continues. Mode 999 stops here. Mode 1 sets the
		// account-skip preference, so runStartupFlow takes its skip branch. Every other mode goes
		// straight to runStartupFlow.
		GuidanceSettings.getInstance().requestAuthState(this, new GuidanceCallback() {
			/** 
			 * {@inheritDoc}
			 */
			@Override
			public void onResult(int mode) {
				if (999 == mode) {
					return;
				}

				// During a first launch, any mode other than 999 sets the static accountChanged
				// flag.
				if (firstLaunch) {
					accountChanged = true;
				}

				if (1 == mode) {
					ensureMemberFlag();
					AccountSkipPreference skip = new AccountSkipPreference(MainProcessActivity.this);
					skip.setSkipped(true, MainProcessActivity.this);
				}

				runStartupFlow();
			}
		});
	}

	/**
	 * バージョンアップのチェック
	 * @return バージョンが変わった場合 true
	 */
	private boolean checkVersionUpgrade() {
		boolean upgraded = false;
		previousVersion = 0;
		try {
			// The environment's version code is compared with the version saved in AppSettings. If
			// the environment read fails, the value stays 0.
			previousVersion = CommonEnvironment.getEnvironmentModel().getVersionCode();
		} catch (ShelfException e) {
			LogUtil2.logExceptionDetail(e);
		} catch (ApiException2 e) {
			LogUtil2.logExceptionDetail(e);
		}
		currentVersion = AppSettings.getSavedVersion(this);
		ShelfStateStore shelfPref = new ShelfStateStore(this);
		// If the versions are equal, only first guidance is loaded. If they differ and the saved
		// version is nonzero, the upgrade branch runs. A saved version of 0 means a first install.
		// For example, environment 12 with saved 11 is an upgrade, while saved 0 is a first
		// install.
		if (previousVersion != currentVersion) {
			boolean firstInstall;
			if (currentVersion != 0) {
				// バージョンアップ
				shelfPref.setSampleShelfState(2);
				ViewerPreference.getInstance().setInitialized(this, true);
				// The device type is stored only if the viewer has no value for this key and the
				// shelf layout is DEFAULT.
				String key = getString(2131886243);
				if (!ViewerPreference.getInstance().hasKey(key)) {
					ShelfDetailPreference.getInstance().load(this);
					if (ShelfDetailPreference.getInstance().getLayoutType() == ShelfDetailPreference.LayoutType.DEFAULT) {
						ViewerPreference.getInstance().setDeviceType(this, DeviceUtil.getDeviceType(this));
					}
				}
				// commit writes the viewer preference file synchronously before startup continues.
				getApplicationContext().getSharedPreferences("viewerPreference", BLPreferenceManager.getPreferenceMode()).edit().commit();
				FirstGuidancePreference.getInstance().load();
				firstInstall = false;
			} else {
				// インストール後初回の起動
				shelfPref.setSampleShelfState(2);
				// Only a first install resets guidance and viewer defaults and logs the first-open
				// events.
				initFirstLaunchSettings();
				Bundle bundle = new Bundle();
				bundle.putString("config", "OFF");
				AnalyticsTracker.getInstance().logEventWithParams("view_fullscreen_off", bundle);
				SdkInitializer.getInstance().trackEvent(this, "af_app_first_opened");
				firstInstall = true;
			}
			shelfPref.setFirstInstall(firstInstall);
			if (!PushControl.isPushEnabled()) {
				PushControl.setPushEnabled(false);
			}
			// The return value becomes firstLaunch and is true for both an upgrade and a first
			// install.
			upgraded = true;
		} else {
			FirstGuidancePreference.getInstance().load();
		}
		return upgraded;
	}

	/**
	 * バージョンアップ時のチェックが必要か判定し、現在のバージョンを保存する
	 */
	private boolean needsUpgradeCheck() {
		previousVersion = 0;
		try {
			previousVersion = CommonEnvironment.getEnvironmentModel().getVersionCode();
		} catch (ShelfException e) {
			LogUtil2.logExceptionDetail(e);
		} catch (ApiException2 e) {
			LogUtil2.logExceptionDetail(e);
		}
		int savedVersion = AppSettings.getSavedVersion(this);
		currentVersion = savedVersion;
		// True only when a version was saved before and it differs. For example, saved 0 gives
		// false, and saved 11 against 12 gives true. saveVersion then overwrites the stored value,
		// so a second call compares against the value it wrote.
		boolean result = savedVersion != 0 && previousVersion != savedVersion;
		AppSettings.saveVersion(this);
		return result;
	}

	/**
	 * 更新情報を保存する必要があるか判定する
	 */
	private boolean shouldSaveUpdate(AppVersionInfo info) {
		boolean result = false;
		// A null info returns false.
		if (info != null) {
			UpdateInfoPreference u = UpdateInfoPreference.getInstance();
			u.load(this);
			String checkDate = u.getCheckDate();
			Date date = new Date();
			// 本日確認済みの場合は表示しない
			if (checkDate.equals(new SimpleDateFormat("yyyyMMdd").format(date)) && !info.getUpdateType().equals("0")) {
				return false;
			}
			// Any update code other than "0" means there is update information to save.
			if (!info.getUpdateCode().equals("0")) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * 更新情報を保存する
	 */
	private void saveUpdatePreference(AppVersionInfo info) {
		LogUtil2.logTagged("Main", "[ShelfSyncTask] saveUpdatePreference start");
		UpdateInfoPreference u = UpdateInfoPreference.getInstance();
		u.load(this);
		Date date = new Date();
		// The stored date is the value that shouldSaveUpdate compares on the next launch the same
		// day.
		u.setCheckDate(new SimpleDateFormat("yyyyMMdd").format(date));
		u.setUpdateRequired(!info.getUpdateCode().equals("0"));
		u.setUpdateCode(info.getUpdateCode());
		// The update type is parsed as an integer, so it must be numeric text.
		u.setUpdateType(Integer.valueOf(info.getUpdateType()));
		u.setVersionName(info.getVersionName());
		u.setDetail(info.getDetail());
		u.save(getApplicationContext());
	}

	/**
	 * インストール後初回起動時の設定
	 */
	private void initFirstLaunchSettings() {
		// These values are set only on the first run after install: default viewer settings, the
		// push state and push enabled, and the first-launch flag.
		FirstGuidancePreference.getInstance().initialize();
		ViewerPreference.getInstance().setInitialized(this, true);
		ViewerPreference.getInstance().setBookmarkPosition(this, ViewerSettings.PageJump.FIRST_PAGE);
		ViewerPreference.getInstance().setFullscreen(this, false);
		ViewerPreference.getInstance().setDeviceType(this, DeviceUtil.getDeviceType(this));
		getApplicationContext().getSharedPreferences("viewerPreference", BLPreferenceManager.getPreferenceMode()).edit().commit();
		PushControl.setState(new PushStateChecker(this).getState());
		PushControl.setPushEnabled(true);
		AppSettings.setFirstLaunch(true);
	}

	/**
	 * 起動状態をログ出力する
	 */
	private void logStartupState(String step) {
		// Loads the account into the field if it is still null. Any exception goes to the crash
		// reporter, so logging never stops startup.
		try {
			if (accountPref == null) {
				accountPref = AccountManager.getInstance();
				accountPref.load();
			}
			// The token and user id key go through maskSecret, so the log shows only whether they
			// exist.
			LogUtil2.logInfo("[" + step + "] mOneTimeToken:" + maskSecret(oneTimeToken)
					+ ", NetworkUtil.isConnected(getApplicationContext()):"
					+ NetworkUtil.isConnected(getApplicationContext()) + ", activation:" + activationUrl
					+ ", accountPref.validateSetting():" + accountPref.validateSetting()
					+ ", accountPref.getUserIDKey():" + maskSecret(accountPref.getUserIDKey())
					+ ", loginType:" + accountPref.validateSetting()
					+ ", FirstGuidancePreference.getInstance().isTutorialComplete():"
					+ FirstGuidancePreference.getInstance().isTutorialComplete());
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * ログ出力用に秘密の値を伏せる
	 */
	private static String maskSecret(String value) {
		// Null and empty values are returned unchanged, and anything else becomes "****". For
		// example, "abc" is logged as "****".
		return (value == null || value.length() == 0) ? value : "****";
	}

	/**
	 * ログイン画面を開く
	 */
	private void openLoginPage() {
		if (!isFinishing()) {
			// The login URL is built from the https protocol and login keys in the resource
			// bundle.
			String loginUrl = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(),
					resourceBundle.getString("loginURL").trim());
			Intent intent = new Intent(this, LoginWebActivity.class);
			intent.putExtra("Extra_Login_Url", loginUrl);
			intent.putExtra("Extra_Login_Type", LoginWebActivity.LoginType.BOOT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Request code 3 returns through onActivityResult to the login-result branch.
			startActivityForResult(intent, 3);
		}
	}

	/**
	 * アクティベーション画面を開く
	 */
	private void openActivationPage() {
		Intent intent = new Intent(this, LoginWebActivity.class);
		intent.putExtra("Extra_Activation_Url", activationUrl);
		intent.putExtra("Extra_Login_Type", LoginWebActivity.LoginType.BOOT);
		// Uses the same request code 3 as the login page, so the result is handled the same way.
		startActivityForResult(intent, 3);
	}

	/**
	 * 起動時のアカウント状態に応じた処理
	 */
	private void runStartupFlow() {
		// These resource-bundle keys name the launch URI query parameters.
		String keyActivation = resourceBundle.getString("primaryActivation").trim();
		String keyOneTimeToken = resourceBundle.getString("primaryOneTimeToken").trim();
		String keySuccessUrl = resourceBundle.getString("primarySuccesUrl").trim();
		String keyStatus = resourceBundle.getString("primaryStatus").trim();
		AccountSkipPreference skipPref = new AccountSkipPreference(this);
		// The path is chosen in this order: one-time token, activation URL, skipped account,
		// unregistered account (login page), valid account without a key (password prompt), and
		// then normal startup.
		boolean skipped = skipPref.isSkipped();
		try {
			if (intentUri != null) {
				callbackUrl = null;
				// callbackUrl starts as the success URL. If the token is missing or empty, the
				// activation parameter replaces it, and a non-empty activation value forces the
				// skip path.
				oneTimeToken = intentUri.getQueryParameter(keyOneTimeToken);
				callbackUrl = intentUri.getQueryParameter(keySuccessUrl);
				oneTimeTokenStatus = intentUri.getQueryParameter(keyStatus);
				if (oneTimeToken == null || "".equals(oneTimeToken)) {
					String activation = intentUri.getQueryParameter(keyActivation);
					callbackUrl = activation;
					if (activation != null && !"".equals(activation)) {
						skipped = true;
					}
				}
			}

			// ワンタイムトークンによる認証
			if (oneTimeToken != null && !"".equals(oneTimeToken) && NetworkUtil.isConnected(getApplicationContext())) {
				logStartupState("Onetime token");
				AccountManager.getInstance().save();
				CommonEnvironment.clearSession(this);
				networkErrorHandler = new Handler();
				startBackgroundInit();
				new AuthenticationThread().start();
				return;
			}

			// アクティベーション
			if (activationUrl != null && NetworkUtil.isConnected(getApplicationContext())) {
				logStartupState("Activation");
				delayedHandler = new Handler();
				// The activation page opens after 500 ms. startupState is 1 while the task is
				// pending, and the task sets it back to 0.
				delayedTask = new Runnable() {
					@Override
					public void run() {
						if (DomainListManager.getInstance().isUpdateRequired()) {
							DomainListManager.getInstance().update();
						}
						openActivationPage();
						startupState = 0;
					}
				};
				delayedHandler.postDelayed(delayedTask, 500L);
				startupState = 1;
				return;
			}

			if (skipped) {
				startBackgroundInit();
				accountPref = AccountManager.getInstance();
				accountPref.load();
				// The skip flag is cleared right away, so only this launch skips.
				skipPref.setSkipped(false, this);
				// A non-empty user id sends "is_member" as 1, otherwise 0.
				int isMember = !StringUtils.isEmpty(accountPref.getUserId()) ? 1 : 0;
				AnalyticsTracker.getInstance().setUserProperty("is_member", String.valueOf(isMember));
				// A valid account with an empty user id key still needs a password before the
				// shelf can open.
				if (AccountManager.AccountStatus.CORRECT_ACCOUNT == accountPref.validateSetting() && accountPref.getUserIDKey().equals("")) {
					logStartupState("Account skip");
					showPasswordDialog(true);
					return;
				}
				GuidanceSettings.getInstance().reload(this);
				requestSync();
				return;
			}

			startBackgroundInit();
			accountPref = AccountManager.getInstance();
			accountPref.load();
			AccountManager.AccountStatus status = accountPref.validateSetting();
			// Any status other than CORRECT_ACCOUNT opens the login page after 500 ms, with
			// startupState 1 while the task is pending.
			if (AccountManager.AccountStatus.CORRECT_ACCOUNT != status) {
				// 未登録の場合、ログイン画面を表示する
				logStartupState("User ID not registered");
				delayedHandler = new Handler();
				delayedTask = new Runnable() {
					@Override
					public void run() {
						openLoginPage();
						startupState = 0;
					}
				};
				delayedHandler.postDelayed(delayedTask, 500L);
				startupState = 1;
				return;
			}
			// A valid account whose encrypted user id is empty also needs a password.
			if (AccountManager.AccountStatus.CORRECT_ACCOUNT == status && accountPref.getEncryptedUserId().equals("")) {
				logStartupState("Correct user & No user ID key");
				showPasswordDialog(true);
				return;
			}
			logStartupState("Normal startup");
			ShelfDetailPreference.getInstance().load(this);
			int isMember = !StringUtils.isEmpty(accountPref.getUserId()) ? 1 : 0;
			AnalyticsTracker.getInstance().setUserProperty("is_member", String.valueOf(isMember));
			// The normal path restores the session and reloads guidance before the what=1 sync
			// message.
			setAccountSetting();
			GuidanceSettings.getInstance().reload(this);
			requestSync();
		} catch (CryptoException e) {
			// Crypto failures anywhere in the flow end in the error dialog, which finishes the
			// activity.
			showErrorDialog();
		}
	}

	private void showPromotionDialog() {

		UpdateInfoPreference uInfo = UpdateInfoPreference.getInstance();
		uInfo.load(this);

		// When no update is required, startup continues through observeAuthState.
		if (uInfo.isUpdateRequired()) {
			ConfirmDialog dialog = null;
			String version = uInfo.getVersion();
			String message = "";

			// A stored update type of 0 uses one message format, and any other type uses a second
			// format. Both take the version and the same second string.
			if (readStoredInt() == 0) {
				message = String.format(getString(2131886134),
						version, getString(2131886093));
			} else {
				message = String.format(getString(2131886160),
						version, getString(2131886093));
			}

			// The three listeners open the store URL, show the stored message through
			// ReloadStartupListener, or apply RetryStartupListener's rule.
			dialog = new ConfirmDialog(this,
					2131886202, message,
					2131886156, 2131886220,
					2131886157, new OpenUrlListener(),
					new ReloadStartupListener(),
					new RetryStartupListener(), false);
		} else {
            observeAuthState();
		}
	}

	private void showConfirmDialog() {
		// Shows the stored update message. Its buttons open the URL or apply the retry rule.
		new ConfirmDialog(this, 2131886201, readStoredText(), 2131886202, 2131886157,
				new OpenUrlListener(), new RetryStartupListener(), false);
	}

    /**
     * Reloads the preference before reading, so the value matches the latest saveUpdatePreference.
     */
    private String readStoredText() {
        UpdateInfoPreference u = UpdateInfoPreference.getInstance();
        u.load(this);
        return u.getMessage();
    }

    /**
     * Returns the stored update type, reloaded each time. Both the dialog message and the retry
     * rule depend on it.
     */
    private int readStoredInt() {
        UpdateInfoPreference u = UpdateInfoPreference.getInstance();
        u.load(this);
        return u.getUpdateType();
    }

    class OpenUrlListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // URLの読み出し
            UpdateInfoPreference u = UpdateInfoPreference.getInstance();
            u.load(MainProcessActivity.this.getApplicationContext());
            String url = u.getUrl();

            // An empty stored URL does nothing. Otherwise the URL opens in a new task and this
            // activity finishes.
            if (!url.equals("")) {
                Uri uri = Uri.parse(url);
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                finish();
            }
        }
    }

    class RetryStartupListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // With update type 0, this button ends the app. Any other type continues startup.
            if (readStoredInt() == 0) {
                MainProcessActivity.this.finish();
            } else {
                MainProcessActivity.this.observeAuthState();
            }
        }
    }

    class ReloadStartupListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Shows the second dialog with the stored update message.
            showConfirmDialog();
        }
    }
	
	private void startBackgroundInit() {
		// A non-null promoHandler means an update is already queued, so repeated calls do nothing
		// until it has run.
		if (promoHandler == null) {
			if (DomainListManager.getInstance().isUpdateRequired()) {
				// The handler uses the main looper, so update() later runs on the main thread
				// rather than on a worker.
				promoHandler = new Handler(Looper.getMainLooper());

				Runnable backgroundTask = new Runnable() {
					@Override
					public void run() {
						DomainListManager.getInstance().update();

						// Clearing the handler after the update lets a later call queue another
						// update if one is still needed.
						promoHandler = null;
						LogUtil2.logTagged("Main", "Runnable end.");
					}
				};

				promoHandler.post(backgroundTask); // バック処理を開始
			}
		}
	}

	private void initLibraries() {
		// Each singleton gets the application context rather than the activity, so it does not
		// hold on to this activity.
		BookShelfDao.getInstance().init(this.getApplicationContext());
		StoreApiClient.getInstance().init(this.getApplicationContext());
		DownloadManager.getInstance().init(this.getApplicationContext());
		BookmarkStore.getInstance().init(this.getApplicationContext());
		FontManager.getInstance().init(this.getApplicationContext());
		BLPreferenceManager.getInstance().init(this.getApplicationContext());
		DomainListManager.getInstance().init(this.getApplicationContext());
		ToastManager.getInstance().init(this.getApplicationContext());

	}
	
	/**
	 * 画面表示
	 */
	private void openShelfActivity() {
		ShelfPage navigateTo = ShelfPage.NONE;
		TutorialShelf tutorialShelf = TutorialShelf.NONE;
		String titleId = null;
		String volNo = null;
		String orderGroupId = null;

		// 初回起動チェック
		boolean isTutorialFinished = FirstGuidancePreference.getInstance().isTutorialComplete();
		// The shelf choice goes in this order: an incomplete tutorial, then the launch URI, then
		// the store web URL, then push data. The first match wins.
		if (!isTutorialFinished) {
			if (!GuidanceSettings.getInstance().isGuidanceShown()) {
				// The tutorial shelf is DEFAULT_SHELF when the chosen shelf id is the normal
				// shelf. Otherwise it is HOME_SHELF if home is selected, and SAMPLE_SHELF if not.
				int chosenShelf = FirstGuidancePreference.getInstance().getSelectedShelfId();
				if (ShelfInfo.getInstance().getNormalShelfId() == chosenShelf) {
					tutorialShelf = TutorialShelf.DEFAULT_SHELF;
				} else if (FirstGuidancePreference.getInstance().isHomeShelf()) {
					tutorialShelf = TutorialShelf.HOME_SHELF;
				} else {
					tutorialShelf = TutorialShelf.SAMPLE_SHELF;
				}
			}
		} else if (intentUri != null) {
			// プライマリージャンプ条件(URLスキーム)
			String queryKeySample = resourceBundle.getString("primarySample").trim();
			String queryKeyCiteTitleId = resourceBundle.getString("primaryQuery2").trim();
			String queryKeyCiteVolumeNo = resourceBundle.getString("primaryQuery3").trim();
			String queryKeyOrderGroupId = resourceBundle.getString("primaryQuery4").trim();

			String sampleFlag = intentUri.getQueryParameter(queryKeySample);
			titleId = intentUri.getQueryParameter(queryKeyCiteTitleId);
			volNo = intentUri.getQueryParameter(queryKeyCiteVolumeNo);
			orderGroupId = intentUri.getQueryParameter(queryKeyOrderGroupId);
			// A URI with neither a title nor a volume leaves the page as NONE. With an order group
			// the page is MULTIPLE_DOWNLOAD_SHELF. Otherwise sample=1 gives SAMPLE_SHELF, and a
			// missing or other sample value gives DOWNLOAD_SHELF. For example, sample=0 opens
			// DOWNLOAD_SHELF.
			if (titleId != null || volNo != null) {
				if (orderGroupId != null) {
					navigateTo = ShelfPage.MULTIPLE_DOWNLOAD_SHELF;
				} else if (sampleFlag == null) {
					navigateTo = ShelfPage.DOWNLOAD_SHELF;
				// sample パラメータが 1 の場合のみ試し読み本棚、それ以外はダウンロード
				} else if (sampleFlag.equals("1")) {
					navigateTo = ShelfPage.SAMPLE_SHELF;
				} else {
					navigateTo = ShelfPage.DOWNLOAD_SHELF;
				}
			}
		} else if (webPageUrl != null && !"".equals(webPageUrl)) {
			navigateTo = ShelfPage.STORE;
		} else if (0 != pushStartType) {
			// Sample or recommend shelf ids go to SAMPLE_SHELF. The free-reading value goes to
			// FREE_READING, and any other id, including the default -1, goes to DOWNLOAD_SHELF.
			if (pushShelfId == ShelfInfo.getInstance().getSampleShelfId() ||
				pushShelfId == ShelfInfo.getInstance().getRecommendShelfId()) {
				navigateTo = ShelfPage.SAMPLE_SHELF;
			} else if (pushShelfId == ShelfInfo.getInstance().getFreeReadingShelfType()) {
				navigateTo = ShelfPage.FREE_READING;
			} else {
				navigateTo = ShelfPage.DOWNLOAD_SHELF;
			}
			titleId = pushTitleId;
			volNo = pushVolNo;
		}
		
		// カスタムWebView
		String salesUrl = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps")
				.trim(), resourceBundle.getString("storeBandCURL").trim());

		// The store URL is saved on every shelf opening, whatever page was chosen.
		ReadingSamplePreference.getInstance().setLastUrl(salesUrl);
		ReadingSamplePreference.getInstance().saveLastUrl(this);

		// Nothing is launched when the activity is already finishing.
		if (!isFinishing()) {
			// リソース保持フラグをクリアする
			keepResources = false;
			
			LockDialogSettings lockDialog = LockDialogSettings.getInstance();
			lockDialog.load(this);
			if (lockDialog.isEnabled() && lockDialog.isShown() == false) {
				lockDialog.setShown(this, true);
				// ShelfInfo is initialized again only in the same case that marks the lock dialog
				// as shown.
				ShelfInfo.initialize(this);
			}

			// 試し読み本棚を開く場合、コールバックURLをなしにする
			if (ShelfPage.SAMPLE_SHELF == navigateTo) {
				// The sample shelf gets no callback URL and no web mask, and a sample shelf state
				// of 1 moves to 2.
				callbackUrl = "";
				webMaskRequest = 0;

				// 試し読み本棚に戻ったステータスに変更
				ShelfStateStore shelfPref = new ShelfStateStore(this);
				if (shelfPref.getSampleShelfState() == 1) {
					shelfPref.setSampleShelfState(2);
				}
			}
			 
			Intent intent = new Intent(this, BSFragmentActivity.class);
			intent.putExtra("primary_page", navigateTo);
			intent.putExtra("primary_tutorial", tutorialShelf);
			intent.putExtra("primary_title_id", titleId);
			intent.putExtra("primary_vol_no", volNo);
			intent.putExtra("order_group", orderGroupId);
			// Intent に載せるWebView URL
			intent.putExtra("Extra_WebPageView_Url", webPageUrl);

			if (pushStartType != 0) {
				intent.putExtra("extra_start_push_app", pushStartType);
				intent.putExtra("extra_shelf_Id", pushShelfId);
			}

			intent.putExtra("Extra_WebPageView_Url_CallBack", callbackUrl);

			intent.putExtra("Extra_Web_Mask_View_Request", webMaskRequest);

			intent.putExtra("Extra_OneTimeToken_Status", oneTimeTokenStatus);
			// Request code 1 makes onActivityResult finish this activity when the shelf returns.
			startActivityForResult(intent, 1);
			// Zero for both resources turns off the enter and exit animations.
			overridePendingTransition(0, 0); // フェードイン
		}
	}

	private void showAccountDialog() {
		// Without a DRM error, startup continues through checkStartupState. With one, only the
		// error dialog is shown, and its button finishes the activity.
		if (!DrmLicenseManager.getInstance().hasError()) {
			checkStartupState();
		} else {
			// エラーメッセージポップアップを表示する
			String messageText = getString(2131886291);
			int titleText;
			// A license error switches to the license message and title, and appends a nonzero
			// error code. For example, code 5 adds "(5)" to the message.
			if (DrmLicenseManager.getInstance().isLicenseError()) {
				messageText = getString(2131886489);
				titleText = 2131886480;
				if (DrmLicenseManager.getErrorCode() != 0) {
					messageText += "("
							+ DrmLicenseManager.getErrorCode() + ")";
				}
			} else {
				titleText = 2131886304;
			}
			ErrorDialog dialog = new ErrorDialog(this, titleText, messageText,
					2131886156, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, null, false, false);
			dialog.show();
		}
	}

	private Handler networkCheckHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// networkThread is cleared so that a later checkStartupState can start a new check.
			networkThread = null;
			// updateAccountPreference returns true whenever it completes, so StartupCheckThread
			// sends 0 and startNetworkCheck follows.
			if (1 == msg.what) {
				new ErrorDialog(MainProcessActivity.this,
						2131886197,
						2131886198, 2131886156,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			} else {
				startNetworkCheck();
			}
		}
	};

	/**
	 * アカウント設定
	 * 
	 */
	private boolean updateAccountPreference() {
		LogUtil2.logTagged("Main", 
		        "### update preference BL2 -> BL2");
		// Runs on StartupCheckThread. The update flag and check date are cleared, so the next
		// update-info response is saved again.
		UpdateInfoPreference u = UpdateInfoPreference.getInstance();
		u.load(this);

		u.setUpdateRequired(false);

		u.setCheckDate("");

		u.save(this);
		AccountManager accountPref = AccountManager.getInstance();
		// Stored user id and auth key are moved to their current storage before any database
		// upgrade.
		accountPref.migrateUserId();
		accountPref.migrateAuthKey();

		// If the earlier upgrade failed, the database is upgraded and RefreshSettingsThread is
		// started, supplying the what=2 message that onCreate skipped.
		if (AppSettings.isUpgradeFailed(this)) {
			DatabaseUpgrader dbu = new DatabaseUpgrader(
					this, BookShelfDao.getInstance().getDatabase());
			dbu.upgradeDatabase();

			// 環境データを復活させる
			RefreshSettingsThread rsh = new RefreshSettingsThread(dataSyncHandler, this);
			rsh.start();
		}

		return true;
	}

	
	/**
	 * Continues startup without a token login after a network error. The result is sent as the
	 * what=1 message.
	 */
	private void proceedStartup() {
		startBackgroundInit();

		AccountManager accountPref = AccountManager.getInstance();
		this.accountPref = accountPref;
		accountPref.load();
		AccountManager.AccountStatus status = accountPref.validateSetting();
		// The session is restored for a valid account, or when offline whatever the status.
		// Otherwise the domain-list update is requested again, which does nothing if one is
		// already queued.
		if (AccountManager.AccountStatus.CORRECT_ACCOUNT == status || true != NetworkUtil.isConnected(getApplicationContext())) {
			setAccountSetting();
		} else {
			startBackgroundInit();
		}

		GuidanceSettings.getInstance().reload(this);
		requestSync();
	}

	
	private class StartupCheckThread extends Thread {
		private Handler h;

		StartupCheckThread(Handler h) {
			this.h = h;
		}

		@Override
		public void run() {
			Message m = new Message();
			// Sends 0 when the account migration reports success and 1 otherwise.
			m.what = updateAccountPreference() ? 0 : 1;
			h.sendMessage(m);
		}
	}

	/**
	 * 環境設定再取得
	 * 
	 */
	private class RefreshSettingsThread extends Thread {
		private Handler h1;
		private Context c;

		public RefreshSettingsThread(Handler h1, Context c) {
			this.h1 = h1;
			this.c = c;
		}

		@Override
		public void run() {

			// ダウンロードを停止する
			DownloadManager.getInstance().cancelAll(
					c.getApplicationContext());
			// ダウンロードを再開する
			DownloadManager.getInstance().resumeAll(
					c.getApplicationContext());

			Message m = new Message();
			m.what = 2;

			h1.sendMessage(m);
		}
	}


	/**
	 * ネットワーク接続でエラーメッセージポップアップを表示する
	 * @param errorCode
	 * @param localizedMessage
	 */
	public void showNetworkErrorDialog(int errorCode, String localizedMessage, DialogInterface.OnClickListener listener) {
		LogUtil2.logTagged("devtest", "showNetworkErrorDialog:" + errorCode);
		// This end broadcast has no "endapptrue" extra, so endAppReceiver does not finish this
		// activity because of it.
		sendBroadcast(new Intent(getPackageName() + "endapp"));
		
		// 既知のエラーコードでない場合は置き換える
		if (true != ErrorStateStore.getInstance().isKnownCode(String.valueOf(errorCode))) {
			String validCode = ErrorStateStore.getInstance().getLastErrorCode();
			if (null != validCode)
				errorCode = Integer.parseInt(validCode);
		}
		
		HashMap mapp = new HashMap();
		
		// 処理モードを指定
		AccessControlManager.DialogType type = null;
		// buildErrorDialog fills the map with "titleId" and "message" and returns how the error is
		// handled.
		type = AccessControlManager.buildErrorDialog(this, errorCode, 2131886303, localizedMessage, mapp);
		
		// DIALOG_NONE and DIALOG_ACCESS_ERROR show nothing and continue startup at once. Every
		// other type shows a dialog with the code in parentheses, and its button runs the given
		// listener. For example, code -1 is shown as "(99999)".
		switch(type) {
			case DIALOG_NONE:
			case DIALOG_ACCESS_ERROR: {
				proceedStartup();
				return;
			}
			
			default: {
				int errorTitle = (Integer) mapp.get("titleId");
				String errorMessage = (String) mapp.get("message");

				// -1エラー
				if (-1 == errorCode) {
					errorCode = 99999;
				}
				
				// No dialog is shown once the activity is finishing.
				if (!isFinishing()) {
					new ErrorDialog(this, errorTitle, errorMessage + "(" + errorCode + ")", 2131886156, listener, null, false, true);
				}
				return;
			}
		}
	}

	
	/**
	 * 未登録ユーザーの会員フラグを設定する
	 */
	private void ensureMemberFlag() {
		// Loads the account into the field. Only an empty user id changes anything, setting the
		// crash user id and "is_member" to 0.
		accountPref = AccountManager.getInstance();
		accountPref.load();
		String userId = accountPref.getUserId();
		if (true == "".equals(userId)) {
			ServerConfig.setCrashUserId(userId);
			AnalyticsTracker.getInstance().setUserProperty("is_member", String.valueOf(0));
		}
	}

	/**
	 * サブドメイン入力
	 */
	private void showIdInputDialog() {
		// The subdomain field uses URI input. passwordField holds whichever field the current
		// dialog uses, so PasswordFieldWatcher reads this one.
		passwordField = new EditText(this);
		this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_URI);
		passwordDialog = new EditDialog(this, passwordField, 
				2131886435,
				2131886156, 2131886157,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed. Empty input, or a host for which isValidHost
						// returns true, shows the prompt again, the second case after an error
						// dialog. Otherwise the subdomain is saved and startup continues through
						// showAccountDialog.
						String subDomian = MainProcessActivity.this.passwordField
								.getText().toString().trim();
						
						if(subDomian.length() > 0) {
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.hideSoftInputFromWindow(passwordField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}
							
							if (ServerConfig.getInstance().isValidHost(MainProcessActivity.this, subDomian)) {
								new ErrorDialog(MainProcessActivity.this,
										2131886435,
										2131886436, 2131886156,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												showIdInputDialog();
											}
										});
							} else {
								ServerConfig.getInstance().setSubdomain(subDomian);
								// アカウント設定
								accountChanged = true;
								showAccountDialog();
							}
						}else {
							showIdInputDialog();
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling the subdomain prompt finishes the activity.
						finish();
					}
				}, false, true);
		// The OK button starts disabled. PasswordFieldWatcher enables it once the field has text.
		passwordDialog.setPositiveEnabled(false);
		this.passwordField.addTextChangedListener(new PasswordFieldWatcher());
	}
	
	
	private void showPasswordDialog(final boolean forOneBook) {
		this.passwordField = new EditText(this);
		this.passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		String message;
		int title;
		// true shows the first-time message and title. false is used after an empty or rejected
		// password.
		if (forOneBook) {
			message = this.getString(2131886251);
			title = 2131886203;
		} else {
			message = this.getString(2131886252);
			title = 2131886330;
		}
		// OK runs PasswordConfirmListener. The negative button and cancelling the dialog both
		// finish the activity.
		passwordDialog = new EditDialog(this,
				this.passwordField, title, message,
				2131886156, 2131886157,
				new PasswordConfirmListener(), new FinishActivityListener(), new FinishOnCancelListener());
		passwordDialog.setPositiveEnabled(false);
		this.passwordField.addTextChangedListener(new PasswordFieldWatcher());
	}

	private class PasswordConfirmListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The text is read before the field reference is cleared. An empty value shows the
			// prompt again in retry mode.
			final String pass = MainProcessActivity.this.passwordField.getText().toString();
			MainProcessActivity.this.passwordField = null;
			if (!pass.equals("")) {
				final String id = accountPref.getUserId();
				
				final StoreApiClient client = StoreApiClient.getInstance();
				final RequestState request = client.getSession();
				
				// login runs on a worker thread, so the main thread does not wait for the network.
				// Its result is handled on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String authKey = "";
						try {
							// An exception leaves authKey empty.
							authKey = client.login(request, id, pass);
						} catch (ApiException2 e) {
							LogUtil2.logExceptionDetail(e);
						} catch (IOException e) {
							LogUtil2.logExceptionDetail(e);
						}
						final String loginKey = authKey;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
				
								// A request that is not finished counts as a successful login. The
								// account is stored, the session is restored, and
								// PromotionRemovalThread is started with restartHandler so that it
								// ends in requestSync. Otherwise the prompt is shown again in
								// retry mode.
								if (true != request.isFinished()) {
									accountPref.setAccount(id, loginKey);
									setAccountSetting();
					
									accountPref.save();
					
									ServerConfig.setCrashUserId(id);

									MainProcessActivity.this.promotionThread = new PromotionRemovalThread(
											MainProcessActivity.this.restartHandler, MainProcessActivity.this);
									MainProcessActivity.this.promotionThread.start();
					
									// プッシュ登録
									PushControl.register();
					
									WebViewUtil webViewUtil = new WebViewUtil();
									// After a previous sample-only user logs in with a password,
									// the stored sample books are cleared.
									if (webViewUtil.isSamplePreviousUser()) {
										// 試し読みのデータ
										ShelfStateStore shelfStore = new ShelfStateStore(MainProcessActivity.this);
										shelfStore.clearSamples();
										BookShelfDao.getInstance().deleteSamples();
									}
									DrmLicenseManager.getInstance().setExceptionSite(ExceptionSite.MainProcessActivity_PasswardInputPosiListener);
									// The DRM license is registered with the new auth key. The
									// exception site tags errors with the password path.
									DrmLicenseManager.getInstance().register(MainProcessActivity.this, accountPref.getAuthKey());
								} else {
									MainProcessActivity.this.showPasswordDialog(false);
								}
							}
						});
					}
				}).start();
			} else {
				MainProcessActivity.this.showPasswordDialog(false);
			}
		}
	}
	
	private class FinishActivityListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Used by the password prompt's negative button.
			MainProcessActivity.this.finish();
		}
	}
	
	private class FinishOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the password dialog, for example with back, also finishes the activity.
			MainProcessActivity.this.finish();
		}
	}
	
	public class PasswordFieldWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			// OK is enabled only while the current field has text. The watcher reads the
			// passwordField and passwordDialog fields, so it follows whichever dialog was created
			// most recently.
			if (MainProcessActivity.this.passwordField.getText().toString().length() > 0) {
				MainProcessActivity.this.passwordDialog.setPositiveEnabled(true);
			} else {
				MainProcessActivity.this.passwordDialog.setPositiveEnabled(false);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * 再起動ハンドラー
	 * 
	 */
	private Handler restartHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message leads to requestSync. PromotionRemovalThread sends it after its upgrade
			// step.
			requestSync();
		}
	};
	
	
	/**
	 * エラーハンドラー
	 * 
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Clears syncThread. what=1 shows a fixed error, and what=2 shows the String in
			// msg.obj. Both finish the activity when dismissed. Any other value runs checkNetwork.
			MainProcessActivity.this.syncThread = null;
			if (1 == msg.what) {
				new ErrorDialog(MainProcessActivity.this,
						2131886144,
						2131886209, 2131886156,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			} else if (2 == msg.what) {
				new ErrorDialog(MainProcessActivity.this,
						2131886144,
						(String) msg.obj, 2131886156,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			} else {
				checkNetwork();
			}
		}
	};

	/**
	 * データと環境設定の同期完了を待って本棚を開くハンドラー
	 *
	 */
	private Handler dataSyncHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			// Each message sets one flag. For example, if what=2 arrives first, settingsLoaded is
			// set and nothing opens. When what=1 arrives later, both flags are true and the shelf
			// opens.
			if (1 == msg.what) {
				MainProcessActivity.this.dataLoaded = true;
			} else if (2 == msg.what) {
				MainProcessActivity.this.settingsLoaded = true;
			}

			if (MainProcessActivity.this.dataLoaded && MainProcessActivity.this.settingsLoaded) {
				MainProcessActivity.this.openShelfActivity();
				// Both flags are reset after opening, so a new pair of messages is needed before
				// the shelf opens again.
				MainProcessActivity.this.dataLoaded = false;
				MainProcessActivity.this.settingsLoaded = false;
			}

		}
	};
}
