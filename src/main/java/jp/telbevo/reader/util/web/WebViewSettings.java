/*
 * Sets up a WebView for the store pages: it installs a WebViewClient and a WebChromeClient, a
 * JavaScript bridge and a custom user agent, and turns page events and bridge calls into Handler
 * messages with numeric what codes. Navigation passes through shouldOverrideUrlLoading, which
 * forwards custom schemes and runs http(s) URLs through IWebViewURL. onPageStarted and
 * onPageFinished then classify and report each page. Requests that
 * BinbViewerLauncher.Companion.isBinbUrl matches are fetched directly with the custom user agent,
 * and can trigger a one-shot reload coordinated by mIsReloadInProgress and mTargetReloadUrl.
 * Static state (the relogin flag and the captured default user agent) is shared by every instance.
 * The five-argument constructor supplies the URL converter that the http(s) branch calls.
 */
package jp.telbevo.reader.util.web;

import app.analytics.AnalyticsTracker;
import app.dravozo.BinbViewerLauncher;
import app.dialog.ConfirmDialog;
import app.exception.ApiException2;
import app.exception.CipherException;
import app.exception.CryptoException;
import app.exception.ShelfException;
import app.guidance.GuidanceSettings;
import app.preference.AccountManager;
import app.preference.FirstGuidancePreference;
import app.preference.ReadingSamplePreference;
import app.preference.ShelfDetailPreference;
import app.preference.ShelfStateStore;
import app.sdk.SdkInitializer;
import app.shelf.CommonEnvironment;
import app.util.CryptoUtils;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.ServerConfig;
import app.util.StringUtils;
import jp.telbevo.reader.store.StoreManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns the clients of one WebView, while the relogin flag and the default user agent
 * are class-wide, so a change through one instance affects every other.
 */
public class WebViewSettings {

    private static final String LOG_TAG = "WebSettings";
    /**
     * Together with HTTP_STATUS_REDIRECT_START this bounds the accepted response codes to 200–299
     * inclusive; any other code, redirects included, makes the fetch helper return null.
     */
    private static final int HTTP_STATUS_OK = 200;
    private static final int HTTP_STATUS_REDIRECT_START = 300;
    /**
     * A cid must split on "_" into at least this many parts (product id and product type) before a
     * reload URL can be built.
     */
    private static final int CID_PARTS_COUNT = 2;
    private static final String ENCODING_UTF_8 = "UTF-8";
    private static final String URL_QUERY_PARAM_CID = "cid";
    private static final String CHARSET_PREFIX = "charset=";
    private static final String MIME_TYPE_TEXT_PLAIN = "text/plain";
    /**
     * Used as the split limit so a value containing "=" stays whole: "cid=a=b" gives ["cid",
     * "a=b"].
     */
    private static final int URL_KEY_VALUE_PARTS_COUNT = 2;

    public static final int WEBSETTING_ACCESS_TIME = 1;
    public static final int WAIT_BACK_TO_SHELF_EXCEPTION = 500;

    /**
     * Loaded once when the class initialises, and every URL, scheme and user-agent prefix below is
     * read from it; a missing key makes getString throw MissingResourceException, which fails
     * class loading when it happens here.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    /**
     * onPageStarted matches this as a suffix of the query-less URL, whereas the register and
     * unpurchase URLs are matched anywhere in it.
     */
    public static final String URL_LOGIN = resources.getString("loginURL").trim();
    // 会員登録
    public static final String URL_MEMBER_REGISTER = resources.getString("memberinputURL").trim();
    // 未購入本表示URL
    public static final String URL_UNPURCHASE = resources.getString("unpurchaseURL").trim();
    //会員登録後のスマアプリランディングURL
    public static final String URL_REGISTER_LANDING = resources.getString("memberRegisterLandingURL").trim();

    /**
     * Written by every constructor from the WebView's own user agent before that is replaced, so
     * it holds the value from the most recent construction and is null until the first one.
     */
    private static String mDefaultUserAgent = null;

    //操作イベントを各アクティビティに配信する
    private Handler WebHandler;

    //プログレスバー制御用
    private PageProgress progress;

    //JS連携用
    private WebInterface mJSInterface = null;
    /**
     * Stays null when only the three-argument constructor is used.
     */
    private IWebViewURL mIWebViewURL = null;

    /**
     * Pending Basic-auth credentials, set by setBasicAuth or by an accepted auth challenge;
     * onPageFinished stores them in the WebView and clears this field, and a non-null value during
     * a challenge marks that challenge as a retry.
     */
    private BasicAuthModel mBasicAuth = null;

    //リロード関連変数
    private final BinBUrlCorrector mBinBUrlCorrecter;

    //拡張 START(会員登録URL)
    //会員登録申込一時完了における判定用のURL格納用
    private String mMemberInputURL = null;
    private String mTempCompleteURL = null;
    //拡張 END(会員登録URL)

    //リロード無限繰り返し防止用
    private String mLastLoadingUrl = null;

    //JsResult
    private JsResult JsDialogResult;

    /**
     * Needed only by onJsConfirm to build its dialog; it is null with the three-argument
     * constructor.
     */
    private Context mContext = null;

    //BinBViewerページのリロード制御用
    private final AtomicBoolean mIsReloadInProgress = new AtomicBoolean(false);
    /**
     * Bound to the main looper because shouldInterceptRequest runs off the UI thread, and
     * performReload must call stopLoading and loadUrl on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because performReload writes it on the main thread while shouldInterceptRequest
     * reads it on a request thread.
     */
    private volatile String mTargetReloadUrl = null;

    //再ログイン中判定用
    private static boolean mIsRelogin = false;


    /**
     * Bridge object exposed to page JavaScript; most of its methods only post a message whose what
     * code and payload the receiving Handler interprets, and with a null handler those methods do
     * nothing.
     */
    private static class WebInterface {
        Handler handler;

        public WebInterface(Handler handler) {
            this.handler = handler;
        }

        @JavascriptInterface
        public void openDefaultBrowser(String url) {
            if (handler != null) {
                // Message 105 carries the URL string as its obj.
                handler.sendMessage(handler.obtainMessage(105, url));
            }
        }

        @JavascriptInterface
        public void openBrowserNextUrl(String url, String nextUrl) {
            // Message 117 receives a two-element array in the order [url, nextUrl].
            String [] params = new String[]{url,nextUrl};

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(117, params));
            }
        }

        @JavascriptInterface
        public void exception(String code) {
            if (handler != null) {
                // The code is logged before the handler sees it, so message 201 never arrives
                // without a matching log entry.
                LogUtil2.logTd("store_err_code_response", code);
                handler.sendMessage(handler.obtainMessage(201, code));
            }

        }

        @JavascriptInterface
        public void purchaseComplete() {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(109));
            }

        }

        @JavascriptInterface
        public void firstPurchase(String json) {
        }

        @JavascriptInterface
        public void setUserId(String id) {
            if (handler != null) {
                // The id reaches SdkInitializer only when a handler exists, in the same step that
                // sends message 102.
                SdkInitializer.getInstance().setUserId(id);
                handler.sendMessage(handler.obtainMessage(102,id));
            }
        }

        @JavascriptInterface
        public void setUserId(String name,String id) {
            String [] args = new String[2];
            args[0] = name;
            args[1] = id;
            if (handler != null) {
                // This overload passes name, its first argument, to SdkInitializer, while message
                // 103 carries both values as [name, id].
                SdkInitializer.getInstance().setUserId(name);
                handler.sendMessage(handler.obtainMessage(103,args));
            }
        }

        @JavascriptInterface
        public void notifyRegisterPage() {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(104));
            }
        }

        @JavascriptInterface
        public void offlineClosedBinBViewer() {
            if(handler != null) {
                handler.sendMessage(handler.obtainMessage(203));
            }
        }

        /**
         * アプリがオンラインに復帰したときのHTML再読み込み通知.
         */
        @JavascriptInterface
        public void offlineRefresh() {
            if(handler != null) {
                handler.sendMessage(handler.obtainMessage(116));
            }
        }

        @JavascriptInterface
        public void sendFirebaseAndroid(String action) {
            // Some event names are rewritten before tracking: "sign_up_begin" becomes
            // "first_sign_up_begin" only on first launch, "tentative_sign_up" becomes
            // "tentative_sign", and every other name passes through unchanged with null data.
            if("sign_up_begin".equals(action)) {
                if(GuidanceSettings.getInstance().isFirstLaunch()) {
                    action = "first_sign_up_begin";
                }
            } else if("tentative_sign_up".equals(action)) {
                action = "tentative_sign";
            }

            AnalyticsTracker.getInstance().trackEvent(action,null);
        }


        @JavascriptInterface
        public void sendFirebaseAndroid(String action,String dataJson) {
            // A "sign_up" may log an extra event first: with sample status 1 the tracker gets
            // "sign_up_end_page_sample" and then "sign_up", and the status is reset; any status
            // other than 0 or 1 adds no event and keeps the status.
            if("sign_up".equals(action)) {
                int status = ReadingSamplePreference.getInstance().getFinishReadingSample();
                switch( status ) {
                    case 0  :
                        AnalyticsTracker.getInstance().trackEvent("sign_up_end_page_free",null);
                        ReadingSamplePreference.getInstance().resetFinishReadingSample();
                        break;
                    case 1  :
                        AnalyticsTracker.getInstance().trackEvent("sign_up_end_page_sample",null);
                        ReadingSamplePreference.getInstance().resetFinishReadingSample();
                        break;
                    default:
                }
            }

            // Runs for every action, after any extra sign-up event, so the original name is always
            // tracked with its data.
            AnalyticsTracker.getInstance().trackEvent(action,dataJson);
        }
        @JavascriptInterface
        public void sendRepro(String action) {
            // Only two action names are acted on and all others are ignored; the first posts
            // message 118 and changes nothing locally.
            if("member_temp-complete".equals(action)) {
                if(handler != null) {
                    handler.sendMessage(handler.obtainMessage(118));
                }
            } else if("member_complete".equals(action)) {
                try {
                    // Any failure while resetting the shelf and account state is swallowed, so
                    // message 119 is still sent after a partial reset.
                    Context context = CommonEnvironment.getCurrentContext();
                    // タブ初期化
                    ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
                    pref.load(context);
                    // Resets the shelf tab settings before the state store and account are put
                    // back to their first-launch values.
                    pref.saveFixed(context, true, false);
                    // 初回起動時の状態に初期化
                    ShelfStateStore store = new ShelfStateStore(context);
                    store.resetFirstUser();
                    store.setConfirmedSync(true);
                    AccountManager.getInstance().setNewUser(true);
                    AccountManager.getInstance().save();
                } catch (Exception ex) {
                    // 何もしない
                }
                if(handler != null) {
                    handler.sendMessage(handler.obtainMessage(119));
                }
            }

        }
        @JavascriptInterface
        public void setUserInfo(String id,String key) {
            // The key is masked in the log and only the id is written out.
            LogUtil2.logTd("setUserInfo","aId : " + id + " aKey : ***");
            // Both values being empty is tracked as a "release_terminal" screen; message 110 is
            // still sent with the two empty values.
            if( StringUtils.isEmpty(id) && StringUtils.isEmpty(key)) {
                AnalyticsTracker.getInstance().trackScreen("release_terminal");
            }
            String [] args = new String[2];
            args[0] = id;
            args[1] = key;
            if (handler != null) {
                SdkInitializer.getInstance().setUserId(id);
                handler.sendMessage(handler.obtainMessage(110,args));
            }

        }

        @JavascriptInterface
        public void sendAppsFlyerAndroid(String action ,
                                         String dataJson) {
            // Copies each top-level key of dataJson into a map; opt leaves nested objects and
            // arrays as JSON values instead of flattening them. A null dataJson sends null params,
            // while malformed JSON is logged and nothing is sent.
            try {
                Map<String, Object>  params = null;
                if(dataJson != null) {
                    JSONObject json = new JSONObject(dataJson);
                    params = new HashMap<>();
                    Iterator<String> paramsKey = json.keys();
                    while (paramsKey.hasNext()) {
                        String key = paramsKey.next();
                        params.put(key,json.opt(key));
                    }
                }
                SdkInitializer.getInstance().sendAppsFlyerEvent(CommonEnvironment.getCurrentContext(),action,params);
            } catch(JSONException jex) {
                LogUtil2.logMessage(LOG_TAG,"JSONException:"+jex.getMessage());
            } catch(Exception ex) {
                LogUtil2.logMessage(LOG_TAG,"Exception:"+ex.getMessage());
            }

        }
    }

    /**
     * Installs the page client, the chrome client and the settings on the given WebView; the
     * bridge is registered only when aHandler is non-null.
     */
    public WebViewSettings(WebView webView, PageProgress aProgress, Handler aHandler) {
        progress = aProgress;
        WebHandler = aHandler;
        mBinBUrlCorrecter = new BinBUrlCorrector();
        webView.setWebViewClient(new WebViewClient() {
            // Counts how often the same URL passed through shouldOverrideUrlLoading while it was
            // mLastLoadingUrl; countFinish counts the matching page finishes. Both are reset to 1
            // for each newly converted URL.
            private int countClick = 1;
            private int countFinish = 1;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // 画面遷移情報を通知する。
                String[] args = { url, "store" };
                try {
                    if (url != null) {
                        String baseUrl = url;
                        // The query is cut off so the login suffix test sees only the path:
                        // ".../login?x=1" becomes ".../login".
                        if (url.indexOf("?") >= 0) {
                            baseUrl = url.substring(0, url.indexOf("?"));
                        }
                        // The special-URL check runs on the full URL, query included, and takes
                        // precedence over the login, register and unpurchase tests.
                        if (StoreManager.getInstance().isSpecialUrl(url)) {
                            args[1] = "finishreading"; // 後続処理で「完読」としてスクリーンに記録する。
                        } else if (baseUrl.endsWith(URL_LOGIN)) {
                            if(GuidanceSettings.getInstance().isFirstLaunch()) {
                                args[1] = "first_login";
                            } else {
                                args[1] = "login";
                            }
                        } else if (baseUrl.contains(URL_MEMBER_REGISTER)) {
                            args[1] = "member_register";
                        } else if (baseUrl.contains(URL_UNPURCHASE)) {
                            args[1] = "unpurchase";
                        } else {
                            args[1] = "store";
                        }
                    }
                } catch (Exception ex) {
                    args[1] = "store";
                }

                //拡張 START(会員登録URL)
                //会員登録一時完了ページ
                if (WebViewUtil.compareUrlExceptProtocol(mMemberInputURL, url)) {
                    //再ログイン
                    if( mIsRelogin == true ) {
                        // Reaching the member input page while a relogin is in progress posts
                        // message 202.
                        if (WebHandler != null) {
                            WebHandler.sendMessage(WebHandler.obtainMessage(202));
                        }
                    }
                }

                // On the temporary-completion page the guidance status is only ever raised to
                // 1002, never lowered (1000 becomes 1002, 1005 is kept), and the first-launch flag
                // is cleared.
                if (WebViewUtil.compareUrlExceptProtocol(mTempCompleteURL, url)) {
                    FirstGuidancePreference guidancePreference = FirstGuidancePreference.getInstance();
                    FirstGuidancePreference.GuidanceType guidanceType = FirstGuidancePreference.GuidanceType.GUIDANCE;
                    if (guidancePreference.getStatus(guidanceType) < 1002) {
                        guidancePreference.setGuidanceStatus(guidanceType, 1002);
                    }
                    if (GuidanceSettings.getInstance().isFirstLaunch()) {
                        GuidanceSettings.getInstance().setFirstLaunch(false);
                    }
                }
                //拡張 END(会員登録URL)

                progress.start(url);

                if (WebHandler != null) {
                    // Message 106 carries [url, screen name] and is posted after progress.start.
                    WebHandler.sendMessage(WebHandler.obtainMessage(106, args));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cleared so getTriggerType gets null until the next main-frame request that
                // isBinbUrl matches sets it again.
                mCurrentPageUrl = null;
                super.onPageFinished(view, url);

                // mLastLoadingUrl is released only after as many finishes as clicks: with
                // countClick at 2, the first finish raises countFinish to 2 and the second finish
                // clears the URL.
                if (mLastLoadingUrl != null && mLastLoadingUrl.equals(url)) {
                    if (countClick == countFinish) {
                        mLastLoadingUrl = null;
                    } else {
                        countFinish++;
                    }
                }

                // Stores pending credentials in the WebView for their host and realm, then clears
                // them, so the next challenge is treated as a first attempt again.
                if (mBasicAuth != null) {
                    view.setHttpAuthUsernamePassword(mBasicAuth.getHost(), mBasicAuth.getRealm(), mBasicAuth.getUser(), mBasicAuth.getPass());
                    mBasicAuth = null;
                }

                progress.finish(url);

                if (WebHandler != null) {
                    // Message 107 carries [original URL, title] rather than the url argument, so
                    // it reports the URL before any redirect.
                    String [] args = {view.getOriginalUrl(),view.getTitle()};
                    WebHandler.sendMessage(WebHandler.obtainMessage(107, args));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. Without a handler,
                // the URL is only logged and the default behaviour applies.
                if (WebHandler != null) {
                    // カスタムスキームの場合はハンドラへ通知する
                    if (url.indexOf(resources.getString("schema1").trim()) == 0
                            || url.indexOf(resources.getString("schema2").trim()) == 0) {
                        // URLs that start with either configured custom scheme are consumed here
                        // and sent to the handler as message 100.
                        WebHandler.sendMessage(WebHandler.obtainMessage(100, url));
                        return true;
                    // URLが http or httpsの場合、URL変換処理
                    } else if (url.indexOf(resources.getString("protocolHttp").trim()) == 0
                            || url.indexOf(resources.getString("protocolHttps").trim()) == 0) {

                        // A repeat of the URL being loaded is let through without conversion and
                        // only counted, so a reload does not run through the converter again.
                        if (mLastLoadingUrl != null) {
                            if (mLastLoadingUrl.equals(url)) {
                                countClick++;
                                return false;
                            }
                        }

                        // mIWebViewURL is set only by the five-argument constructor, which this
                        // branch depends on.
                        String resUrl = mIWebViewURL.convertUrlBeforeLoad(url);

                        Object isBibClose = view.getTag();
                        // The URL is recorded unless the view's tag is Boolean.TRUE and the
                        // converted URL contains bibCloseUrl or contactURL; a non-Boolean or null
                        // tag always records it.
                        if (   (!(isBibClose instanceof Boolean) || !((Boolean)isBibClose) )
                            || ( !resUrl.contains(resources.getString("bibCloseUrl"))
                            && !resUrl.contains(resources.getString("contactURL")) )) {
                            mLastLoadingUrl = resUrl;
                        }

                        countClick =1;
                        countFinish=1;

                        // The converter decides whether the WebView loads the converted URL; the
                        // original URL is never loaded here.
                        return mIWebViewURL.webIfUrl(resUrl);
                    } else {
                        // Any scheme other than the custom ones and http(s) is swallowed without a
                        // message.
                        return true;
                    }
                } else {
                    LogUtil2.logMessage(LOG_TAG, "link:URL-" + url);
                    return super.shouldOverrideUrlLoading( view, url );
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Clearing the last URL lets the failed URL be converted again on the next attempt
                // instead of passing through as a repeat.
                mLastLoadingUrl = null;
                if (WebHandler != null) {
                    String[] args = {String.valueOf(errorCode), description, failingUrl};
                    // Message 108 carries [error code, description, failing URL] as strings; the
                    // bridge is then registered again under the same name.
                    WebHandler.sendMessage(WebHandler.obtainMessage(108, args));
                    if (mJSInterface != null) {
                        view.addJavascriptInterface(mJSInterface, "telbevo");
                    }
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
            {
                // Any port is stripped before looking up stored credentials: "host:8443" becomes
                // "host".
                final String[] hostDomain = host.split(":");
                if (hostDomain != null && hostDomain.length > 0) {
                    host = hostDomain[0];
                }

                String[] auth = view.getHttpAuthUsernamePassword(host, realm);
                if (null != auth && auth.length == 2) {
                    // Outside the isProd2 configuration, the first use of stored credentials
                    // records them in mBasicAuth; a second challenge before onPageFinished clears
                    // the saved credentials and retries with mBasicAuth null. That retry either
                    // proceeds with whatever pair is still stored or asks the handler through
                    // message 115.
                    if (!ServerConfig.getInstance().isProd2()) {
                        if (mBasicAuth == null) {
                            mBasicAuth = new BasicAuthModel(host, realm, auth[0], auth[1]);
                            handler.proceed(auth[0], auth[1]);
                        } else {
                            WebViewDatabase.getInstance(view.getContext()).clearHttpAuthUsernamePassword();
                            mBasicAuth = null;
                            onReceivedHttpAuthRequest(view, handler, host, realm);
                        }
                    } else {
                        // In the isProd2 configuration, stored credentials are used on every
                        // challenge without any retry tracking.
                        handler.proceed(auth[0], auth[1]);
                    }
                } else {
                    if (!ServerConfig.getInstance().isProd2()) {
                        if (mBasicAuth == null) {
                            if (WebHandler != null) {
                                Object[] message = {handler, host, realm};
                                // The handler receives the live HttpAuthHandler in [handler, host,
                                // realm] and is responsible for calling proceed or cancel on it.
                                WebHandler.sendMessage(WebHandler.obtainMessage(115, message));
                            }
                        } else {
                            mBasicAuth = null;
                            handler.cancel();
                        }
                    } else {
                        LogUtil2.logDebug("Could not find user/pass for domain :" + host + " with realm = " + realm);
                        handler.cancel();
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Cleared for every HTTP error, but message 108 and the bridge registration happen
                // only for URLs that isBinbUrl matches.
                mLastLoadingUrl = null;
                if (WebHandler != null && BinbViewerLauncher.Companion.isBinbUrl(request.getUrl().toString())) {
                    String[] args = {String.valueOf(errorResponse.getStatusCode()), errorResponse.getReasonPhrase(),
                            String.valueOf(request.getUrl())};
                    WebHandler.sendMessage(WebHandler.obtainMessage(108, args));
                    if (mJSInterface != null) {
                        view.addJavascriptInterface(mJSInterface, "telbevo");
                    }
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

                // Cancels any pending JavaScript dialog before posting message 200; returning true
                // tells the platform the app handles the crash, so this WebView cannot be used
                // again.
                finish();
                if (WebHandler != null) {
                    WebHandler.sendMessage(WebHandler.obtainMessage(200));
                }

                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Only URLs that isBinbUrl matches are fetched here; everything else, and any
                // request whose fetch throws IOException, falls back to the WebView's own loading.
                if (BinbViewerLauncher.Companion.isBinbUrl(url)) {
                    try {
                        // While a reload is running, only the reload target is fetched and it ends
                        // the reload; every other matching request gets an empty text/plain body,
                        // so the abandoned page's leftover requests fail.
                        if (mIsReloadInProgress.get()) {
                            if (url.equals(mTargetReloadUrl)) {
                                mIsReloadInProgress.set(false);
                                mTargetReloadUrl = null;
                                WebResourceResponse response = createBinBWebResourceResponse(url);
                                return (response != null) ? response : super.shouldInterceptRequest(view, request);
                            } else {
                                // これはリロード時の同一ページでの再度のリソースなので意図的に失敗させる
                                return new WebResourceResponse(MIME_TYPE_TEXT_PLAIN, ENCODING_UTF_8, new ByteArrayInputStream("".getBytes()));
                            }
                        } else {
                            if (request.isForMainFrame()) {
                                mCurrentPageUrl = url;
                            }
                            // Main-frame URLs are recorded first, so the corrector compares each
                            // request with the page that issued it.
                            BinBUrlCorrector.ReloadTriggerType ReloadTriggerType = mBinBUrlCorrecter.getTriggerType(mCurrentPageUrl, url);
                            if (ReloadTriggerType != BinBUrlCorrector.ReloadTriggerType.NONE) {
                                // compareAndSet lets only one of several triggering requests
                                // schedule the reload, while every triggering request still gets
                                // an empty body.
                                if (mIsReloadInProgress.compareAndSet(false, true)) {
                                    performReload(mCurrentPageUrl, ReloadTriggerType);
                                }
                                return new WebResourceResponse(MIME_TYPE_TEXT_PLAIN, ENCODING_UTF_8, new ByteArrayInputStream("".getBytes()));
                            }

                            WebResourceResponse response = createBinBWebResourceResponse(url);
                            // A null result (non-2xx status or missing resource key) makes the
                            // WebView load the URL itself, so that URL is requested a second time.
                            return (response != null) ? response : super.shouldInterceptRequest(view, request);
                        }
                    } catch (IOException e) {
                        LogUtil2.logExceptionDetail(e);
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            // The last main-frame URL that isBinbUrl matched; it is written on request threads and
            // cleared by onPageFinished.
            private static String mCurrentPageUrl = null;

            // Runs on the main thread: it stops the current load and rebuilds the viewer URL from
            // the cid query parameter of mainFrameUrl. For "...?cid=12345_01&x=y", the image
            // viewer gets getBinBURL("12345", "01", null) and the text viewer gets "2" as the
            // third argument. Every failure path clears the in-progress flag so later triggers can
            // fire.
            private void performReload(String mainFrameUrl, BinBUrlCorrector.ReloadTriggerType ReloadTriggerType) {
                mHandler.post(() -> {
                    webView.stopLoading();
                    try {
                        URL parsedURL = new URL(mainFrameUrl);
                        String query = parsedURL.getQuery();
                        // A page without a query has no cid, so the reload is abandoned.
                        if (query == null) {
                            mIsReloadInProgress.set(false);
                            return;
                        }

                        String cid = null;
                        for (String param : query.split("&")) {
                            String[] kv = param.split("=", URL_KEY_VALUE_PARTS_COUNT);
                            if (kv.length == URL_KEY_VALUE_PARTS_COUNT && URL_QUERY_PARAM_CID.equals(kv[0])) {
                                try {
                                    // Percent escapes are decoded before splitting, so "a%5Fb"
                                    // becomes "a_b"; if UTF-8 were unsupported, the raw value
                                    // would be used instead.
                                    cid = URLDecoder.decode(kv[1], ENCODING_UTF_8);
                                } catch (UnsupportedEncodingException e) {
                                    cid = kv[1];
                                }
                                break;
                            }
                        }
                        if (cid != null) {
                            // Parts after the second are ignored: "1_2_3" gives product id "1" and
                            // type "2".
                            final String[] cArray = cid.split("_");
                            if (cArray.length < CID_PARTS_COUNT) {
                                mIsReloadInProgress.set(false);
                                return;
                            }
                            String productId = cArray[0];
                            String productType = cArray[1];

                            String reloadURL = null;
                            // Trigger types other than the two viewer targets leave reloadURL
                            // null, which clears the flag below.
                            switch (ReloadTriggerType){
                                case TO_IMAGE_VIEWER:
                                    reloadURL = WebViewUtil.getBinBURL(productId, productType, null);
                                    break;
                                case TO_TEXT_VIEWER:
                                    reloadURL = WebViewUtil.getBinBURL(productId, productType, "2");
                                    break;
                            }

                            if(reloadURL != null) {
                                // The target is stored before loadUrl so that
                                // shouldInterceptRequest can recognise the reload's own request.
                                mTargetReloadUrl = reloadURL;
                                webView.loadUrl(reloadURL);
                            } else {
                                mIsReloadInProgress.set(false);
                            }
                        } else {
                            mIsReloadInProgress.set(false);
                        }
                    } catch (Exception e) {
                        // A null or malformed mainFrameUrl throws from new URL and ends here,
                        // which clears the flag and reports the trigger type with the message.
                        mIsReloadInProgress.set(false);
                        LogUtil2.reportToCrashlytics("BinBViewer " + ReloadTriggerType + " Reload failed. " + e.getMessage());
                    }
                });
            }

            // Passes reads straight through and disconnects the connection when the WebView closes
            // the stream, so the connection lives exactly as long as the response body is read.
            private InputStream createDisconnectingInputStream(final InputStream originalInputStream, final HttpsURLConnection connectionToDisconnect) {
                return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return originalInputStream.read();
                    }
                    @Override
                    public int read(byte[] b) throws IOException {
                        return originalInputStream.read(b);
                    }
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        return originalInputStream.read(b, off, len);
                    }
                    @Override
                    public void close() throws IOException {
                        try {
                            originalInputStream.close();
                        } finally {
                            connectionToDisconnect.disconnect();
                        }
                    }
                };
            }

            // Fetches the URL with the custom user agent, sent under the header name stored at key
            // BinBUA, plus the SDK level. Ownership of the connection passes to the returned
            // stream on success, and it is disconnected on the error paths.
            private WebResourceResponse createBinBWebResourceResponse(String url) throws IOException {
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty(resources.getString("BinBUA"), WebViewSettings.getUserAgent());
                    connection.setRequestProperty("X-Api-Level", String.valueOf(Build.VERSION.SDK_INT));

                    int responseCode = connection.getResponseCode();

                    if (responseCode < HTTP_STATUS_OK || responseCode >= HTTP_STATUS_REDIRECT_START ) {
                        LogUtil2.reportToCrashlytics("BinB適用失敗");
                        connection.disconnect();
                        return null;
                    }

                    InputStream inputStream = connection.getInputStream();
                    String contentType = connection.getContentType();
                    String mimeType = null;
                    String encoding = null;

                    if (contentType != null) {
                        // "text/html; charset=UTF-8" yields mime type "text/html" and encoding
                        // "UTF-8"; a missing Content-Type leaves both null, and a missing charset
                        // leaves only the encoding null.
                        String[] contentTypeParts = contentType.split(";");
                        mimeType = contentTypeParts[0].trim();
                        for (int i = 1; i < contentTypeParts.length; i++) {
                            String part = contentTypeParts[i].trim();
                            if (part.startsWith(CHARSET_PREFIX)) {
                                encoding = part.substring(CHARSET_PREFIX.length()).trim();
                                break;
                            }
                        }
                    }

                    InputStream wrappedStream = createDisconnectingInputStream(inputStream, connection);

                    return new WebResourceResponse(mimeType, encoding, wrappedStream);
                } catch (android.content.res.Resources.NotFoundException e) {
                    LogUtil2.reportToCrashlytics("BinBUA resource string not found. " + e.getMessage());
                    return null;
                } catch (IOException e) {
                    // The connection is disconnected before the IOException is rethrown; the
                    // caller catches it and falls back to default loading.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    throw e;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     android.webkit.JsResult result) {
                // The result is kept so finish() can cancel it later; the alert itself uses the
                // default handling.
                JsDialogResult = result;
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       android.webkit.JsResult result) {
                // Returning true tells the WebView the app resolves the confirm. The dialog's
                // positive and negative listeners call confirm and cancel on the stored result,
                // and with a null mContext the result stays pending until finish() cancels it.
                JsDialogResult = result;
                if (mContext != null) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(
                            mContext,
                            2131887106,
                            message,
                            2131886156,
                            2131886157,
                            (dialog,which) -> JsDialogResult.confirm(),
                            (dialog,which) -> JsDialogResult.cancel(),
                            false);
                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Forwards the 0–100 progress value unchanged.
                progress.progress(newProgress);
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if ( WebHandler != null ) {
            mJSInterface = new WebInterface(WebHandler);
            // The name given here must match the one used when onReceivedError and
            // onReceivedHttpError register the bridge again.
            webView.addJavascriptInterface(mJSInterface, "telbevo");
        }
        settings.setLoadWithOverviewMode( true );
        settings.setUseWideViewPort( true );
        settings.setSupportZoom( true );
        settings.setBuiltInZoomControls(true);

        // Sets a private field through reflection to clear built-in zoom controls while zoom
        // support stays enabled; if the field does not exist or access fails, the public setter
        // turns them off instead.
        try {
            Field mBuiltInZoomControls;
            mBuiltInZoomControls = settings.getClass().getDeclaredField("mBuiltInZoomControls");
            mBuiltInZoomControls.setAccessible(true);
            mBuiltInZoomControls.set(settings, false);

        } catch (Exception e) {
            settings.setBuiltInZoomControls(false);
        }

        settings.setSaveFormData(false);
        settings.setSupportMultipleWindows(false);

        // Read before setUserAgentString below replaces it, so the WebView's own user agent is
        // kept.
        mDefaultUserAgent = settings.getUserAgentString();

        // Viewer用の設定
        settings.setUserAgentString( getUserAgent() );

        // BIB ローカルストレージの設定
        settings.setDomStorageEnabled( true );

    }

    /**
     * Uses the account's encrypted user id; if decryption throws, the id is "" and the user agent
     * carries an empty id segment.
     */
    public static String getUserAgent() {
        String content = "";
        AccountManager accountManager = AccountManager.getInstance();
        try {
            content = accountManager.getEncryptedUserId();
        } catch (CryptoException e) {
            LogUtil2.logException(e);
        }
        return getUserAgent(content);
    }

    /**
     * Builds "prefix + encrypted(id|epochSeconds); name+model; tid+terminal; ver+app name;
     * storeAff+00000; PFver+SDK; ". For id "abc" at 1700000000123 ms, "abc|1700000000" is
     * encrypted. Because of the timestamp, each call gives a new value, and the WebView keeps the
     * one from construction.
     */
    public static String getUserAgent( String aUserId ) {
        // すでにリログインして、同期中。
        if(mIsRelogin) {
            //もし中身が残っていたら、空文字に
            aUserId = "";
        }
        String ua = resources.getString("userAgentPrefix").trim();
        // 暗号化処理後のユーザーID文字列を生成
        byte[] res = new byte[0];
        // Only "" skips encryption, so a null id is appended as the text "null"; an encryption
        // failure also leaves the segment empty.
        if (!"".equals(aUserId)) {
            String rawUserId = aUserId + "|";
            rawUserId = rawUserId + Long.toString(System.currentTimeMillis() / 1000);
            LogUtil2.logTd("userAgent", "aUserIdKey:" + rawUserId);
            try {
                res = CryptoUtils.encryptApiParam(rawUserId);
            } catch (CipherException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }
        // The encrypted bytes are turned into text with the platform default charset.
        ua += new String(res) + "; ";
        ua += resources.getString("BLnamePrefix").trim() + Build.MODEL + "; ";
        ua += resources.getString("BLtidPrefix").trim() + DeviceUtil.getTerminalId() + "; ";
        String appVer = "";
        try {
            // If the environment lookup throws, the version segment is empty and the user agent is
            // still returned.
            appVer = CommonEnvironment.getEnvironmentModel().getName();
        } catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ApiException2 e) {
            LogUtil2.logExceptionDetail(e);
        }
        ua += resources.getString("BLverPrefix").trim() + appVer + "; ";
        ua += resources.getString("BLstoreAffPrefix").trim() + "00000; ";
        // PFver:Androidバージョン
        ua += resources.getString("PFVerPrefix").trim() + android.os.Build.VERSION.SDK_INT + "; ";

        LogUtil2.logTd("userAgent", "UA:" + ua);
        return ua;
    }

    ///////////////////////////////////////////////////////
    //
    //  クーポン配布を許可する為のUserAgent生成
    //
    ///////////////////////////////////////////////////////

    public static String getUserAgentEnableCoupon() {
        String content = "";
        AccountManager accountManager = AccountManager.getInstance();
        try {
            content = accountManager.getEncryptedUserId();
        } catch (CryptoException e) {
            LogUtil2.logException(e);
        }
        return getUserAgentEnableCoupon(content);
    }

    /**
     * Same format as getUserAgent(String), except that the affiliate segment comes from the
     * couponAffiliateId resource, the relogin flag is not checked, and nothing is logged.
     */
    public static String getUserAgentEnableCoupon( String aUserId ) {
        String ua = resources.getString("userAgentPrefix").trim();
        // 暗号化処理後のユーザーID文字列を生成
        byte[] res = new byte[0];
        if (!"".equals(aUserId)) {
            String rawUserId = aUserId + "|";
            rawUserId = rawUserId + Long.toString(System.currentTimeMillis() / 1000);
            try {
                res = CryptoUtils.encryptApiParam(rawUserId);
            } catch (CipherException e) {
                LogUtil2.logExceptionDetail(e);
            }
        }
        ua += new String(res) + "; ";
        ua += resources.getString("BLnamePrefix").trim() + Build.MODEL + "; ";
        ua += resources.getString("BLtidPrefix").trim() + DeviceUtil.getTerminalId() + "; ";
        String appVer = "";
        try {
            appVer = CommonEnvironment.getEnvironmentModel().getName();
        } catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ApiException2 e) {
            LogUtil2.logExceptionDetail(e);
        }
        ua += resources.getString("BLverPrefix").trim() + appVer + "; ";
        String affCode = resources.getString("couponAffiliateId").trim();
        ua += resources.getString("BLstoreAffPrefix").trim() + affCode + "; ";
        // PFver:Androidバージョン
        ua += resources.getString("PFVerPrefix").trim() + android.os.Build.VERSION.SDK_INT + "; ";

        return ua;
    }

    // 全Cookieを削除する
    public static void cleanCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means the caller is not told when the removal, which the platform
        // performs asynchronously, is complete.
        cookieManager.removeAllCookies(null);
        LogUtil2.logMessage( LOG_TAG, "#### Clear all cookies." );
    }

    public static String getDefaultUserAgent() {
        // Null until some instance has been constructed.
        return mDefaultUserAgent;
    }

    /**
     * Creates the credentials or overwrites them in place; they are applied at the next
     * onPageFinished, and until then the next auth challenge is treated as a retry.
     */
    public void setBasicAuth(String host, String realm, String user, String pass) {
        if(mBasicAuth == null) {
            mBasicAuth = new BasicAuthModel(host, realm, user, pass);
        } else {
            mBasicAuth.setHost(host);
            mBasicAuth.setRealm(realm);
            mBasicAuth.setUser(user);
            mBasicAuth.setPass(pass);
        }
    }

    /**
     * The clients installed by the delegated constructor read these fields when their callbacks
     * run, so assigning them afterwards works as long as no page has been loaded yet.
     */
    public WebViewSettings(WebView webView,
                           PageProgress aProgress, Handler aHandler, IWebViewURL aIWebViewURL, Context context) {
        this(webView, aProgress, aHandler);

        this.mContext = context;

        mIWebViewURL = aIWebViewURL;

        // The completion URL and the member input URL are built with the https protocol; the input
        // URL adds the BodyOnly suffix to the register URL.
        mTempCompleteURL = WebViewUtil.getBLSiteFixURL(resources.getString("protocolHttps").trim(),resources.getString("tempCompleteURL").trim());
        mMemberInputURL = WebViewUtil.getBLSiteFixURL(resources.getString("protocolHttps").trim(),URL_MEMBER_REGISTER + resources.getString("BodyOnly"));

    }

    public BasicAuthModel getBasicAuth() {
        return mBasicAuth;
    }

    public static boolean hasCookies(){


        CookieManager mCookieManager = CookieManager.getInstance();

        LogUtil2.logMessage(LOG_TAG, "#### Check Has Cookies." );

        return mCookieManager.hasCookies();

    }

    /**
     * Cancelling the stored result unblocks page script waiting on an alert or confirm; calling it
     * again does nothing because the field is cleared.
     */
    public void finish() {

        if( JsDialogResult != null) {
            JsDialogResult.cancel();
            JsDialogResult = null;
        }
    }

    /**
     * A URL set here goes straight to the WebView on its next shouldOverrideUrlLoading call,
     * skipping conversion, until a finish, an error or a new URL clears it.
     */
    public void setLastLoadingUrl( String aUrl ) {
        this.mLastLoadingUrl = aUrl;
    }

    public static boolean isRelogin() {
        return mIsRelogin;
    }
    /**
     * The flag can be set only while the account is valid; otherwise it is forced to false. It
     * blanks the user id in getUserAgent and enables message 202 in onPageStarted.
     */
    public static void setIsRelogin(boolean isRelogin) {
        if ( AccountManager.getInstance().hasCorrectAccount() == false ) {
            mIsRelogin = false;
            return;
        }
        mIsRelogin = isRelogin;
    }
}
