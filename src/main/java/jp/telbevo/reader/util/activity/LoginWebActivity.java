/*
 * Runs a WebView screen for logging in, registering or activating an account, and turns page
 * events into account, session and DRM license updates and an activity result. onCreate reads the
 * intent extras to choose the start URL, then setupWebIf wires the WebIfHandler listeners and
 * loads that URL, so webView, webViewHelper and currentUrl must be set before it runs. The
 * listeners share mutable state with the back handling and finishing code: loginMode,
 * isLoggingOut, currentUrl, pendingResult and needsIntentAction. Every exit goes through
 * finishActivityWithError or a direct setResult/finish, which builds the Intent the caller
 * receives.
 */
package jp.telbevo.reader.util.activity;

import app.dialog.ConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.InformationDialog;
import app.dialog.ListDialog;

import app.menu.BaseMenuBar;
import app.menu.MenuCallback;
import app.menu.MenuItemState;

import app.preference.AccountManager;
import app.preference.FirstGuidancePreference;
import app.preference.MarlinBbRegistry;
import app.preference.ShelfStateStore;

import app.shelf.ActionReceiverRegistrar;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import shelf.DrmLicenseManager;

import app.util.ExceptionSite;
import app.util.LogUtil2;
import app.util.NetworkUtil;
import app.util.PermissionHelper;
import app.util.ServerConfig;
import app.util.SessionReset;

import theme.ThemeHelper;
import app.analytics.AnalyticsTracker;
import app.guidance.GuidanceSettings;
import app.toast.ToastManager;
import jp.telbevo.reader.store.GoBackShelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.util.web.IWebViewURL;
import jp.telbevo.reader.util.web.PageProgress;
import jp.telbevo.reader.util.web.RequestMonitorLogger;
import jp.telbevo.reader.util.web.WebIfHandler;
import jp.telbevo.reader.util.web.WebViewSettings;
import jp.telbevo.reader.util.web.WebViewUtil;

public class LoginWebActivity extends FragmentActivity {
	private static ResourceBundle bundle =
		ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
	/**
	 * Local error page address, built by joining two resource values. It is matched against the
	 * WebView URL so that back navigation skips the failed page, and so that the error page is
	 * never stored as currentUrl.
	 */
	private static final String errorUrl =
		bundle.getString("baseLocalURL").trim() +
		bundle.getString("errorFile").trim();

	private BaseMenuBar titleBar;
	private WebView webView;
	private WebViewUtil webViewHelper;
	private String currentUrl;
	private WebViewSettings webViewSettings;
	private BroadcastReceiver receiver;
	private Timer timer; // 終了メッセージ停止用タイマー
	protected ListDialog state;
	/**
	 * Replaced in onCreate by the "Extra_Login_Type" extra, so it is null when that extra is
	 * missing; then every comparison with BOOT, SHELF or STORE is false.
	 */
	LoginType loginType = LoginType.NONE;
	private WebIfHandler ifHandler = null;
	private Map pendingParams = new HashMap();
	/**
	 * True while the user is still on the login pages. In this state goBack finishes with result
	 * code 1 instead of walking history. It turns false, after the history is cleared, once a user
	 * id is registered, the register page is reported or an activation resumes.
	 */
	private boolean loginMode = true;
	/**
	 * Set when an activation URL arrives and kept across recreation in the saved state; onResume
	 * acts on it once and then resets it.
	 */
	private boolean isActivating = false;
	/**
	 * One-shot flag raised after the account changes. addPackageAction consumes it, so only the
	 * next result Intent carries the account-change action.
	 */
	private boolean needsIntentAction = false;

	public enum LoginType { NONE, BOOT, SHELF, STORE };
	/**
	 * Non-null from the moment a domain list update is posted until its runnable has run. Callers
	 * test for null so that only one update is queued at a time.
	 */
	private Handler handler = null;
	private ConfirmDialog dialog = null;
	private CheckBox checkBox = null;
	/**
	 * URL the open-browser confirm dialog launches if the user accepts. It is cleared by either
	 * button.
	 */
	private String pendingUrl = null;
	private AlertDialog alertDialog = null;
	private EditText userIdField = null;
	private EditText passwordField = null;
	/**
	 * Schema result held back while the ListDialog in state is showing. finishActivityWithError
	 * delivers it in preference to building a new result.
	 */
	Intent pendingResult = null;
	/** ログアウト開始からログアウト完了ページ表示までの間、操作を無効にするためのフラグ */
	private boolean isLoggingOut = false;
	private boolean hadPendingFlag = false;

	/**
	 * 戻る
	 */
	private void goBack() {
		// Used by the menu items and the local-push broadcast. It does nothing while a logout is
		// in progress, and in login mode it always finishes with result code 1 without touching
		// history.
		LogUtil2.logTagged("LoginWebActivity", "start");
		if (isLoggingOut) {
			return;
		}
		// エラーページ表示中はその一つ前のページを飛ばして戻る
		int index = -1;
		// When the error page is showing, the entry just before it is the page that failed, so the
		// step is -2 to land on the page before that.
		if (webView.getUrl() != null && webView.getUrl().equals(errorUrl)) {
			index = -2;
		}

		if (!loginMode) {
			if (webView.canGoBackOrForward(index)) {
				// The user agent is switched before navigating so that the target page reloads
				// with the agent its domain needs.
				applyUserAgent(index);
				webView.goBackOrForward(index);
			} else {
				finishActivity(false);
			}

		} else {
			finishActivity(true);
		}
	}
	
	/**
	 * Reads the history entry at the current index plus the offset. For example, with current
	 * index 3 and offset -2 it reads entry 1. Callers check canGoBackOrForward first, so the entry
	 * exists. Domain types other than the two handled leave the user agent unchanged.
	 */
	private void applyUserAgent(int index) {
		//ヒストリからユーザーエージェントをかける
		WebBackForwardList webBackForwardList = webView.copyBackForwardList();
		String preUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() + index).getUrl();
		DomainListManager.UserAgentType preUserAgentType = DomainListManager.getInstance().getUserAgentType(preUrl);
		switch (preUserAgentType) {
		case DEFAULT_UA: // デフォルトUA
			webViewHelper.setDefaultUserAgent(webView);
			break;
		case CUSTOM_UA: // カスタムUA
			webViewHelper.setUserAgent(webView);
			break;
		}
	}

	private void addPackageAction(Intent intent) {
		// Clearing the flag here keeps later results from repeating the account-change action.
		if (needsIntentAction) {
			intent.setAction(getPackageName() + BSFragmentActivity.ACCOUNT_CHANGE_ACTION);
			needsIntentAction = false;
		}
	}
	
	private String rewriteLoginUrl(String url) {
		String lastUrl = "";
		String tempUrl = "";
		String targetString = "";
		String insertString = "";
		String targetUrl = url != null ? url : "";
		if(url != null) {
			lastUrl = url.toLowerCase().trim();
		}
		
		try {
			//会員URLかチェック
			String rewriteUrl = bundle.getString("protocolHttps").trim() + "://" + ServerConfig.getInstance().getServerHost().toLowerCase().trim();

			String loginUrl = rewriteUrl + "/" + bundle.getString("loginURL").trim();
			// Parsing happens before the checks so that an unparseable URL drops into the catch
			// and is returned as it came in.
			URL androidUrl = new URL(url);
			if(lastUrl.contains(rewriteUrl) && !lastUrl.contains(loginUrl)) {
				//login以外の会員URLの場合

				//クエリパラメータがあるかチェック
				if(androidUrl.getQuery() == null || androidUrl.getQuery().equals("")) {
					//会員URLの場合に受け取ったURLにBodyOnlyの文字列を追加
					targetString = "#";
					insertString = bundle.getString("BodyOnly");

					if(lastUrl.contains(targetString)) {
						int insertPosition = url.trim().indexOf(targetString);
						tempUrl = new StringBuilder(url.trim()).insert(insertPosition, insertString).toString();
						targetUrl = tempUrl;
					} else {
						tempUrl = url + bundle.getString("BodyOnly");
						targetUrl = tempUrl;
					}
				}
			}
		} catch(Exception e) {
		}

		return targetUrl;
	}

	/**
	 * アクティビティの終了
	 * @param login trueなら結果コード1で終了する
	 */
	private void finishActivity(boolean login) {
		// Ends without an error code; see finishActivityWithError for how the result is chosen.
		finishActivityWithError(login, null);
	}

	/**
	 * アクティビティの終了(エラーあり)
	 * @param login trueなら結果コード1で終了する
	 * @param code エラーコード
	 */
	private void finishActivityWithError(boolean login, String code) {
		if (pendingResult != null) {
			if (code != null) {
				pendingResult.putExtra("WebViewExceptionCode", code);
				pendingResult.putExtra("WebViewPlace", 1);
			}
			setResult(Activity.RESULT_OK, pendingResult);
			pendingResult = null;
		} else if (!AccountManager.getInstance().hasCorrectAccount()) {
			ShelfUtil.restartToSplash(this);
		} else {
			Intent data = new Intent();

			data.putExtra("Shelf_to_goBack", GoBackShelf.NONE);
			data.putExtra("Shelf_contents_Id", "");
			data.putExtra("SchemaURL", "");
			addPackageAction(data);
			if (code != null) {
				data.putExtra("WebViewExceptionCode", code);
				data.putExtra("WebViewPlace", 1);
			}
			if (login) {
				setResult(1, data);
			} else {
				setResult(Activity.RESULT_OK, data);
			}
		}

		finish();
	}

	private void showBasicAuthDialog(final HttpAuthHandler handler, final String host, final String realm) {
		// Only one credentials dialog exists at a time. Both buttons reset alertDialog so that the
		// next request can open a new one.
		if (alertDialog != null) {
			return;
		}

		userIdField = new EditText(getApplicationContext());
		passwordField = new EditText(getApplicationContext());
		alertDialog = DialogHelper.createDoubleEditDialog(this, userIdField, passwordField,
			R.string.auth_title, R.string.auth_userid, R.string.auth_password,
				(dialog, which) -> {
				String userId = userIdField.getText().toString();
				String password = passwordField.getText().toString();

				// The credentials are stored through WebViewSettings before the handler proceeds.
				webViewSettings.setBasicAuth(host, realm, userId, password);
				handler.proceed(userId, password);

				alertDialog = null;
				}, (dialog, which) -> {
			handler.cancel();
			alertDialog = null;
			});
		alertDialog.show();

	}

	private void showOpenBrowserDialog(String url) {
		// A second request is ignored while a dialog is showing, and pendingUrl keeps the first
		// URL.
		if (dialog == null || !dialog.isShowing()) {
			View view = LayoutInflater.from(this).inflate(R.layout.checkbox_dialog, (ViewGroup)findViewById(R.id.root));
			checkBox = (CheckBox)view.findViewById(R.id.checker);
			pendingUrl = url;

			TextView textView = (TextView)view.findViewById(R.id.checktext);
			textView.setTextColor(Color.BLACK);
			checkBox.setTextColor(Color.BLACK);

			dialog = new ConfirmDialog(this,
				2131887106, view, R.string.ok, R.string.cancel,
		        (dialog, which) -> {
                    // Ticking the checkbox records "don't ask again", after which UrlHandler and
                    // OpenBrowserListener open the browser directly.
                    if (checkBox.isChecked()) {
                        WebViewUtil.setConfirmDialog(true);
                    }
                    Uri uri = Uri.parse(pendingUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    //外部ブラウザ遷移時例外キャッチ
                    WebViewUtil.startActivityIgnoreException(LoginWebActivity.this, intent);
                    pendingUrl = null;
                    LoginWebActivity.this.dialog = null;
                }, (dialog, which) -> {
                    pendingUrl = null;
                    LoginWebActivity.this.dialog = null;
			}, true);
		}
	}

	/**
	 * Posts the domain list refresh to a Handler on the calling thread, so it runs after the
	 * current callback returns. The handler field stays non-null until the runnable clears it,
	 * which is the guard every caller checks.
	 */
	private void startStartupTask() {
		LogUtil2.logTagged("LoginWebActivity", "Runnable start.");
		handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// DomainListManager動作実装
				DomainListManager.getInstance().updateDomainList();
				handler = null;
				LogUtil2.logTagged("LoginWebActivity", "Runnable end.");
				return;
			}
		};
		handler.post(runnable);
	}

	/**
	 * アプリ終了メッセージの表示
	 */
	private void showExitMessage() {
		String messageFormat = getString(R.string.iexit);
		String messageContent = getString(R.string.app_name);
		String message = String.format(messageFormat, messageContent);
		final String string = ToastManager.getInstance().show(message, false, 2000);
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer = null;
					ToastManager.getInstance().hide(string);
				}
			}, 2000);
		}
	}

	private void clearWebViewHistory() {
		this.webView.clearHistory();
	}

	/**
	 * WebViewハンドラー・リスナーの設定
	 */
	private void setupWebIf() {
		ifHandler = new WebIfHandler();
		webViewSettings = new WebViewSettings(webView, new ProgressListener(), ifHandler, new UrlHandler(), LoginWebActivity.this);

		ifHandler.setOnSetUserIDListener(new UserIdListener());
		ifHandler.setOnNotifyRegisterPageListener(new RegisterPageListener());
		ifHandler.setOnReceivedSchemaListener(new SchemaListener());
		ifHandler.setOnReceivedPageStartedListener(new PageStartedListener());
		ifHandler.setOnReceivedPageFinishedListener(new PageFinishedListener());
		ifHandler.setOnReceivedPageFailureListener(new PageFailureListener());
		ifHandler.setOnReceivedOpenBrwserListener(new OpenBrowserListener());
		ifHandler.setOnBasicAuthenticationListener(new BasicAuthListener());
		ifHandler.setOnOfflineRefreshListener(new OfflineRefreshListener());
		ifHandler.setOnRenderProcessGoneListener(new RenderProcessGoneListener());
		ifHandler.setOnAuthenticationErrDelListener(new AuthenticationErrDelListener());
		ifHandler.setOnExceptionListener(new ExceptionListener());

		//URLに接続する
		LogUtil2.logDebug("#### connect to "+currentUrl);

		webViewHelper.wrapLoadUrl(webView, this.currentUrl);
	}

	@Override
	public void onBackPressed() {
		LogUtil2.logTagged("LoginWebActivity", "start");
		if (isLoggingOut) {
			return;
		}
		if (WebViewUtil.isContainsURL(this.currentUrl, "logout")) {
			ShelfUtil.restartToSplash(this);
		}
		int index = -1;
		if (webView.getUrl() != null && webView.getUrl().equals(errorUrl)) {
			index = -2;
		}
		if (webView.canGoBackOrForward(index)) {
			applyUserAgent(index);
			webView.goBackOrForward(index);
		} else {
			// With no history left, a BOOT login needs two presses within the toast window to end
			// the app. Other types finish, with loginMode choosing the result code.
			if (loginType == LoginType.BOOT) {
				if (null == timer) {
					if (!isFinishing()) {
						showExitMessage();
					}
				} else {
					// Broadcasts the package-prefixed "endapp" action with a true flag to
					// components listening for it, then drops the timer and all toasts before
					// finishing.
					Intent intent = new Intent(getPackageName() + "endapp");
					intent.putExtra("endapptrue", true);
					sendBroadcast(intent);
					timer = null;
					ToastManager.getInstance().hideAll();
					finish();
				}
			} else {
				finishActivity(loginMode);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LogUtil2.logTagged("LoginWebActivity", "start");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			setTheme(new ThemeHelper().getThemeResId());
			super.onCreate(savedInstanceState);
		if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions())) {
			this.finish();
			return;
		}

			CommonEnvironment.initialize(this);
			webViewHelper = new WebViewUtil();

			LogUtil2.logTagged("LoginWebActivity", "login web activity start!");

			setContentView(R.layout.container_webview);
			webView = (WebView) findViewById(R.id.browser);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);	//スクロールバーオーバーレイ

			//intentを受け取るブロードキャストを登録
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(getPackageName() + "StartUpLocalPushStartViewer")) {
						goBack();
					}
				}
			};
			String[] actions = {
				getPackageName() + "StartUpLocalPushStartViewer",
				Intent.ACTION_SCREEN_OFF,
				TelephonyManager.ACTION_PHONE_STATE_CHANGED,
				Intent.ACTION_SCREEN_ON
				};
			ActionReceiverRegistrar registrar = new ActionReceiverRegistrar(this, receiver);
			registrar.register(actions, false);

			//URLを受け取る 初期URLは設定
			Intent intent = getIntent();
			loginType = (LoginType) intent.getSerializableExtra("Extra_Login_Type");
			String activateUrl = intent.getStringExtra("Extra_Activation_Url");

			boolean relogin = intent.getBooleanExtra("Extra_Login_Relogin", false);
			// The relogin flag is static in WebViewSettings and outlives this activity until
			// onDestroy resets it. When it is set, cookies are wiped before any page loads.
			WebViewSettings.setIsRelogin(relogin);

			//再ログイン時にクッキーをクリア
			if (WebViewSettings.isRelogin()) {
				WebViewUtil.cleanCookies();
			}

			// Activation path. The session is cleared and the previous user id is read before
			// reset(), because the DRM restart below needs that id after the account is emptied.
			if(activateUrl != null) {
				isActivating = true;

				SessionReset.clearSession(this);
				AccountManager accountManager = AccountManager.getInstance();
				String prevId = accountManager.getUserId();
				accountManager.reset(); // リセット
				//	サンプルユーザの場合はゲスト扱いに戻す
				WebViewUtil webViewUttil = new WebViewUtil();
				if(webViewUttil.isSamplePreviousUser()){
					new ShelfStateStore(this).setLoginAsGuest();
				}

				DrmLicenseManager.getInstance().setLastStage(ExceptionSite.LoginWebViewActivity_OnCreate);
				DrmLicenseManager.getInstance().restart(this, prevId); // マーリン復旧
				this.currentUrl = activateUrl.toString();
			} else  {
				String loginUrl = intent.getStringExtra("Extra_Login_Url");
				this.currentUrl = loginUrl.toString();
			}

			titleBar = BaseMenuBar.create(this);
			titleBar.setCallback(new TopMenuListener());
			titleBar.initMenuItems();
			titleBar.refresh();

			// Skips the update when one is already queued or the list does not need it.
			if(handler == null && DomainListManager.getInstance().needsUpdate()) {
				//ドメインリスト動作実装
				startStartupTask();
			}

			hadPendingFlag = GuidanceSettings.getInstance().isActive();
			// WebViewの設定
			setupWebIf();
		} catch (SecurityException e) {
			//SecurityExceptionは無視する
		}
	}

	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			GuidanceSettings.getInstance().setActive(false);
			if (webViewSettings != null) {
				webViewSettings.finish();
				webViewSettings = null;
			}
			if (webView != null) {
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
	
				webView.destroy();
				webView = null;
			}
	
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (SecurityException e) {
			//SecurityExceptionは無視する
		} finally {
			RequestMonitorLogger.recordCrashlyticsLog();
			//再ログインフラグを戻す
			if (WebViewSettings.isRelogin()) {
				WebViewSettings.setIsRelogin(false);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		LogUtil2.logTagged("LoginWebActivity", "start");
		this.currentUrl = savedInstanceState.getString("url");
		this.loginMode = savedInstanceState.getBoolean("mode");
		this.isActivating = savedInstanceState.getBoolean("activate");
	}

	@Override
	protected void onResume() {
		super.onResume();

		LogUtil2.logTagged("LoginWebActivity", "start");

		// アカウント情報の再読み込み
		AccountManager.getInstance().load();

		if(handler == null && DomainListManager.getInstance().needsUpdate()) {
			// DomainListManager動作実装
			startStartupTask();
		}
		if(!(loginMode)) {
			clearWebViewHistory();
		}

		if(isActivating) {
			clearWebViewHistory();
			loginMode = false;
			isActivating = false;
		}

		// メイン画面が使えない場合はスプラッシュからやり直し
		if (!ShelfUtil.isFeatureEnabled(this, MainProcessActivity.class.getName())) {
			// Posted rather than called directly, so the restart happens after onResume has
			// finished.
			new Handler().post(
				new Runnable() {
					public void run() {
						ShelfUtil.restartToSplash(LoginWebActivity.this);
					}
				});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		LogUtil2.logTagged("LoginWebActivity", "start");

		savedInstanceState.putString("url", this.currentUrl);
		savedInstanceState.putBoolean("mode", this.loginMode);
		savedInstanceState.putBoolean("activate", this.isActivating);
	}

	/**
	 * ユーザー情報の変更・登録再取得
	 */
	public void setUserInfo() {
		AccountManager accountManager = AccountManager.getInstance();

		accountManager.load(); // 再読み込み
		accountManager.setNewUser(false);
		accountManager.save(); // 保存

		String userId = "";
		webViewHelper.registUserIdkey(userId, "");

		SessionReset.clearSession(this);

		if(handler == null && DomainListManager.getInstance().needsUpdate()) {
			// DomainListManager動作実装
			startStartupTask();
		}
		this.needsIntentAction = true;

		if(this.webView != null) {
			webViewHelper.setUserAgent(webView);
		}

		// マーリンライセンス
		MarlinBbRegistry.getInstance().clearBbRegistry();
		DrmLicenseManager.getInstance().setLastStage(ExceptionSite.LoginWebViewActivity_OnSetUserInfo);
		DrmLicenseManager.getInstance().restart(getApplicationContext(), accountManager.getPreviousUserId());
	}

	/**
	 * Adapter that WebViewSettings consults before and instead of ordinary URL loads.
	 */
	private class UrlHandler implements IWebViewURL {

		@Override
		public String convertUrlBeforeLoad(String url) {
			return rewriteLoginUrl(url);
		}

		/**
		 * Chooses how to open a URL from its domain's user-agent type. It returns true except for
		 * DEFAULT_UA, where the helper's result is passed on. For CUSTOM_UA, the member-input URL
		 * and any other URL are loaded alike; only the store URL is not loaded and instead clears
		 * the last loading URL. Unknown types are also not loaded.
		 */
		@Override
		public boolean webIfUrl(String url) {
			DomainListManager.UserAgentType type = DomainListManager.getInstance().getUserAgentType(url);
			boolean result = true;
			switch (type) {
			case CUSTOM_UA: // カスタムUA
				if(webView != null) {
					String memberIputURL = WebViewUtil.getBLSiteFixURL(bundle.getString("protocolHttps").trim(), bundle.getString("memberinputURL").trim());
					if(memberIputURL != null && memberIputURL.equals(url)) {
						webViewHelper.wrapLoadUrl(webView, url);
					} else {
						String storeBandCURL = WebViewUtil.getBLSiteFixURLwithAff(bundle.getString("protocolHttps").trim(), bundle.getString("storeBandCURL").trim());
						if (storeBandCURL != null && storeBandCURL.equals(url)) {
							if (webViewSettings != null) {
								webViewSettings.setLastLoadingUrl(null);
							}
						} else {
							webViewHelper.wrapLoadUrl(webView, url);
						}
					}
				}
				break;
			case DEFAULT_UA: // デフォルトUA
				if(webView != null) {
					result = webViewHelper.wrapLoadUrlByDeaultUserAgent(webView, url);
				}
				break;
			// External-browser domains never load in the WebView. They go through the confirm
			// dialog unless "don't ask again" is set.
			case OUTSITE_BROWER: // 外部ブラウザを立ち上げるもの
				if (webViewSettings != null) {
					webViewSettings.setLastLoadingUrl(null);
				}
				if (!WebViewUtil.isConfirmDialog()) {
					// 「今後表示しない」のチェックが入っていない場合にダイアログを表示
					showOpenBrowserDialog(url);
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					//外部ブラウザ遷移時例外キャッチ
					WebViewUtil.startActivityIgnoreException(LoginWebActivity.this, intent);
				}
				break;
			default:
				if (webViewSettings != null) {
					webViewSettings.setLastLoadingUrl(null);
				}
				break;
			}
			return result;
		}

	}

	private class UserIdListener implements WebIfHandler.OnSetUserIDListener {

		/**
		 * ユーザID(メールアドレス)登録通知イベント
		 */
		@Override
		public void OnSetUserID(String result) {
			// The account is saved before the id is checked, so the new-user flag is cleared even
			// when registration returns null, in which case nothing else happens.
			AccountManager accountManager = AccountManager.getInstance();
			accountManager.load(); // 再読み込み
			accountManager.setNewUser(false);
			accountManager.save(); // 保存

			String registered = webViewHelper.registUserId(result);
			if (registered != null) {
				// A different user gets a session reset and a domain update. A returning sample
				// user instead gets its revision code cleared and the shelf status refreshed.
				if (webViewHelper.isChangeUser()) {
					// 前回と違うユーザの場合
					if (registered.length() > 0) {
						AnalyticsTracker.getInstance().logEvent("login_others");
					}
					SessionReset.clearSession(LoginWebActivity.this);
					// DomainListManager動作実装
					if (handler == null && DomainListManager.getInstance().needsUpdate()) {
						startStartupTask();
					}
				} else if (webViewHelper.isSamplePreviousUser()) {
					// サンプルユーザの場合
					webViewHelper.clearRevisionCode();	// 更新情報クリア
					BookShelfDao.getInstance().refreshShelfStatus();	// 本棚ステータスを更新
				}

				LoginWebActivity.this.needsIntentAction = true;
				// Login mode ends only for a non-empty registered id, and the history is cleared
				// so back cannot return to the login form.
				if (loginMode && !registered.equals("")) {
					clearWebViewHistory();
					loginMode = false;
				}
				if(webView != null) {
					webViewHelper.setUserAgent(webView);
				}
				// マーリン実装を流用(OnSetUserID)
				MarlinBbRegistry.getInstance().clearBbRegistry();
				DrmLicenseManager.getInstance().setLastStage(ExceptionSite.LoginWebViewActivity_OnSetUserID);
				DrmLicenseManager.getInstance().restart(getApplicationContext(), accountManager.getPreviousUserId());

				// ユーザIDが取得できればガイダンス状態もリセットする
				if (!result.equals("")) {
					ShelfStateStore shelf = new ShelfStateStore(LoginWebActivity.this);
					if (shelf.isFirstUserFlow())
						shelf.resetFirstUser();
					if(webViewHelper.isSamplePreviousUser()) {
						shelf.setLoginAsGuest();
					}
					FirstGuidancePreference.getInstance();
					if (GuidanceSettings.getInstance().isActive()) {
						GuidanceSettings.getInstance().setActive(false);
					}
					finishActivity(false);
				}
			}
		}

		/**
		 * ユーザID(メールアドレス)登録通知イベント
		 */
		@Override
		public void OnSetUserID(String result, String message) {
			//ユーザーID取得時通知メッセージあり
			LoginWebActivity.this.needsIntentAction = true;
			OnSetUserID(result);
			if (message != null && !message.equals("")) {
				new InformationDialog(LoginWebActivity.this,
					2131887049, message, R.string.ok, null);
			}
		}

		/**
		 * ユーザ情報注入イベント
		 * @param id ユーザID(メールアドレス)
		 * @param idKey ユーザIDキー
		 */
		@Override
		public void OnSetUserInfo(String id, String idKey) {
			AccountManager accountManager = AccountManager.getInstance();
			accountManager.load(); // 再読み込み
			accountManager.setNewUser(false);
			accountManager.save(); // 保存

			String revisionInfo = webViewHelper.registUserIdkey(id, idKey);
			if (id != null) {
				if (webViewHelper.isChangeUser()) {
					// 前回と違うユーザの場合
					if (id.length() > 0) {
						AnalyticsTracker.getInstance().logEvent("login_others");
					}
					SessionReset.clearSession(LoginWebActivity.this);
					// DomainListManager動作実装
					if (handler == null && DomainListManager.getInstance().needsUpdate()) {
						startStartupTask();
					}
				} else if (webViewHelper.isSamplePreviousUser()) {
					// サンプルユーザの場合
					webViewHelper.clearRevisionCode();	// 更新情報クリア
					BookShelfDao.getInstance().refreshShelfStatus();	// 本棚ステータスを更新
				}

				LoginWebActivity.this.needsIntentAction = true;
				if (loginMode && !revisionInfo.equals("")) {
					clearWebViewHistory();
					loginMode = false;
				}

				if (webView != null) {
					webViewHelper.setUserAgent(webView);
				}

				// マーリン実装を流用OnSetUserInfo
				MarlinBbRegistry.getInstance().clearBbRegistry();
				DrmLicenseManager.getInstance().setLastStage(ExceptionSite.LoginWebViewActivity_OnSetUserInfo);
				DrmLicenseManager.getInstance().restart(getApplicationContext(), accountManager.getPreviousUserId());

				// ユーザIDが取得できればガイダンス状態もリセットする
				if (!id.equals("")) {
					ShelfStateStore shelf = new ShelfStateStore(LoginWebActivity.this);
					if (shelf.isFirstUserFlow()) {
						shelf.resetFirstUser();
					}
					if(webViewHelper.isSamplePreviousUser()) {
						shelf.setLoginAsGuest();
					}

					FirstGuidancePreference.getInstance();
					if (GuidanceSettings.getInstance().isActive()) {
						GuidanceSettings.getInstance().setActive(false);
					}
					finishActivity(false);
				}
			}
		}

	}

	private class RegisterPageListener implements WebIfHandler.OnNotifyRegisterPageListener {

		/**
		 * 会員登録ページ遷移通知イベント
		 */
		@Override
		public void OnNotifyRegisterPage() {
			if (loginMode) {
				clearWebViewHistory();
				loginMode = false;
			}
		}

	}

	private class SchemaListener implements WebIfHandler.OnReceivedSchemaListener {

		@Override
		public void OnReceivedSchema(String result) {
			Intent intent = new Intent(LoginWebActivity.this, MainProcessActivity.class);
			intent.putExtra("SchemaURL", result);
			intent.putExtra("LastUrl", LoginWebActivity.this.currentUrl);
			addPackageAction(intent);

			//ダイアログ表示中は結果を保留する
			if(state != null && state.isShowing()) {
				pendingResult = intent;
			}else {
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}

		@Override
		public void OnReceivedUrl(String result){
		}
	}

	private class PageStartedListener implements WebIfHandler.OnReceivedPageStartedListener {

		@Override
		public void OnReceivedPageStarted(String url, String pageType) {
			if (WebViewUtil.isContainsURL(url, "logout") && !isLoggingOut) {
				isLoggingOut = true;
			}

			// The error page is never stored in currentUrl, so reloads and offline refresh return
			// to the page that failed.
			if (!errorUrl.equals(url)) {
				currentUrl = url;
				if (WebViewUtil.isContainsURL(url, "logout")) {
					titleBar.refresh();
				}
				// Analytics用の画面遷移を送信
				try {
					// Analytics failures are swallowed so they cannot break page navigation.
					if ("member_register".equals(pageType)) {
						AnalyticsTracker.getInstance().logEvent("begin_sign");
					}
					AnalyticsTracker.getInstance().sendScreen(LoginWebActivity.this, pageType);
				} catch (Exception e) {
				}
			}
		}

	};

	private class PageFinishedListener implements WebIfHandler.OnReceivedPageFinishedListener {

		@Override
		public void OnReceivedPageFinished(String title, String url) {
			if (WebViewUtil.isContainsURL(title, "logoutComplete") && isLoggingOut) {
				isLoggingOut = false;
			}

			if (!(errorUrl.equals(title))) {
				if (NetworkUtil.isConnected(LoginWebActivity.this)) {
					webViewHelper.updateLastMemberCheck();
					currentUrl = title;
				}
			}
		}

	};

	private class PageFailureListener implements WebIfHandler.OnReceivedPageFailureListener {

		/**
		 * ページ読み込み失敗通知イベント
		 */
		@Override
		public void OnReceivedPageFailure(int status, String description, String failingUrl) {
			LogUtil2.logVerbose("LoginWebActivity", "Http Status:"+status+" ("+description+") / URL="+failingUrl);

			isLoggingOut = false;

			//エラーページ遷移処理
			webViewHelper.wrapLoadUrl(webView,errorUrl);
		}

	};

	private class OpenBrowserListener implements WebIfHandler.OnReceivedOpenBrwserListener {

		@Override
		public void OnReceivedOpenBrwser(String url) {
			if (!WebViewUtil.isConfirmDialog()) {
				// 「今後表示しない」のチェックが入っていない場合にダイアログを表示
				showOpenBrowserDialog(url);
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				//外部ブラウザ遷移時例外キャッチ
				WebViewUtil.startActivityIgnoreException(LoginWebActivity.this, intent);
			}
		}

		@Override
		public void OnReceivedOpenBrwserWithNextUrl(String url,
				String nextUrl) {
			if (!WebViewUtil.isConfirmDialog()) {
				// 「今後表示しない」のチェックが入っていない場合にダイアログを表示
				showOpenBrowserDialog(url);
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				//外部ブラウザ遷移時例外キャッチ
				WebViewUtil.startActivityIgnoreException(LoginWebActivity.this, intent);
			}
		}

	};

	private class BasicAuthListener implements WebIfHandler.OnBasicAuthenticationListener {

		@Override
		public void OnBasicAuthEntry(HttpAuthHandler handler, String host, String realm) {
			showBasicAuthDialog(handler, host, realm);
		}

	};

	private class OfflineRefreshListener implements WebIfHandler.OnOfflineRefreshListener {

		/**
		 * オフライン時リフレッシュ処理の開始
		 */
		@Override
		public void OnOfflineRefresh() {

			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			if(webBackForwardList.getSize() > 1 && webBackForwardList.getItemAtIndex(0).getUrl().equals(errorUrl)) {
				//履歴の先頭がエラーページなら履歴をクリアする
				webView.clearHistory();
			}
			webViewHelper.wrapLoadUrl(webView, currentUrl);
		}

	}

	private class RenderProcessGoneListener implements WebIfHandler.OnRenderProcessGoneListener {

		@Override
		public void OnRenderProcessGone() {
			webViewSettings = null;
			if (ifHandler != null) {
				ifHandler.initListener();
				ifHandler = null;
			}
			if(webView != null) {
				webView.stopLoading();
				webView.setWebChromeClient(null);
				webView.setWebViewClient(null);
				unregisterForContextMenu(webView);
				ViewGroup tp = (ViewGroup) webView.getParent();
				if(tp != null) {
					tp.removeView(webView);
				}
				webView.destroy();
				webView = null;
			}

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			webView = new WebView(LoginWebActivity.this);
			webView.setLayoutParams(lp);
			FrameLayout frameLayout = (FrameLayout)findViewById(2131296282);
			frameLayout.addView(webView);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);	//スクロールバーオーバーレイ

			setupWebIf();
		}

	};

	private class AuthenticationErrDelListener implements WebIfHandler.OnAuthenticationErrDelListener {

		@Override
		public void OnAuthenticationErrDel() {
			Bundle bundle = new Bundle();
			// Both buttons write into the same Bundle, so "select" always holds the latest choice.
			DialogInterface.OnClickListener positiveCallback = (dialogInterface, i) -> {
				bundle.putString("select", "ok");
				AnalyticsTracker.getInstance().logEventWithParams("dialog_authentication_error_delete", bundle);

				WebViewSettings.setIsRelogin(false);

				//ユーザ情報の変更・再登録
				setUserInfo();
			};

			DialogInterface.OnClickListener negativeCallback = (dialogInterface, i) -> {
				bundle.putString("select", "cancel");
				AnalyticsTracker.getInstance().logEventWithParams("dialog_authentication_error_delete", bundle);

				// Cancelling sets relogin, and onBackPressed walks history when it can instead of
				// closing.
				WebViewSettings.setIsRelogin(true);

				//LoginWebActivityを閉じる
				onBackPressed();
			};
			new ConfirmDialog(LoginWebActivity.this, 2131886124, R.string.authentication_error,
				R.string.ok, R.string.cancel, positiveCallback, negativeCallback, false);
		}

	};

	private class ExceptionListener implements WebIfHandler.OnExceptionListener {
		@Override
		public void OnException(final String code) {
			Handler handler = new Handler();
			handler.postDelayed(() -> finishActivityWithError(false, code), 500);
		}
	}

	/**
	 * Shows the title bar progress bar during loads and hides it 500 ms after progress reaches
	 * 100.
	 */
	private class ProgressListener implements PageProgress {
		private final int hideDelay = 500;
		private final int completeValue = 100;
		private int hiddenVisibility = View.INVISIBLE;

		@Override
		public void progress(final int value) {
			if(titleBar != null && titleBar.getProgressBar() != null) {
				// Each progress call resets the pending visibility to VISIBLE, and the delayed
				// hide reads it when it runs. For example, progress 100 at 0 ms and then 10 at 200
				// ms means the 500 ms task sets VISIBLE and the bar stays.
				hiddenVisibility = View.VISIBLE;
				if(titleBar.getProgressBar().getVisibility() != View.VISIBLE) {
					titleBar.getProgressBar().setVisibility(View.VISIBLE);
				}
				titleBar.getProgressBar().setProgress(value);
				if(value >= completeValue) {
					hiddenVisibility = View.INVISIBLE;

					Handler handler = new Handler();
					handler.postDelayed(
						() -> {
							if(titleBar.getProgressBar().getVisibility() == View.VISIBLE) {
								titleBar.getProgressBar().setVisibility(hiddenVisibility);
							}
						}, hideDelay);
				}
			}
		}

		@Override
		public void start(String currentUrl) {
		}

		@Override
		public void finish(String currentUrl) {
		}
	};

	private class TopMenuListener implements MenuCallback {
		@Override
		public String getTitle() {
			// A null title is returned when the logout menu does not apply.
			if (shouldShowLogout()) {
				if (WebViewUtil.isContainsURL(currentUrl, "logout")) {
					return getString(R.string.logout_complete).toString();
				} else {
					return getString(R.string.menu_logout).toString();
				}
			} else {
				return null;
			}
		}

		@Override
		public void onItemSelected(int s) {
			// Items 1 and 13, the two offered when logout applies, both go back through goBack.
			switch(s) {
			case 1:
			case 13:
				goBack();
				break;
			}
		}

		@Override
		public ArrayList getItems() {
			ArrayList<MenuItemState> list = new ArrayList<MenuItemState>();
			if (shouldShowLogout()) {
				list.add(new MenuItemState(13, true));
				list.add(new MenuItemState(1, true));
			} else {
				list.add(new MenuItemState(0, true));
			}
			return list;
		}

		/**
		 * True for a SHELF or STORE login whose account status is not NOT_REGISTERED, or whenever
		 * the current URL contains "logout". The && binds tighter than ||, so a BOOT login on a
		 * logout URL is also true.
		 */
		private boolean shouldShowLogout() {
			AccountManager am = AccountManager.getInstance();
			boolean b = (loginType == LoginType.SHELF || loginType == LoginType.STORE)
					&& am.getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED
					|| WebViewUtil.isContainsURL(currentUrl, "logout");
			return b;
		}
	};
}
