/*
 * Shows a help page in a WebView, loading the URL passed in the "Extra_Help_Url" extra, under a
 * menu bar with a back item and a title item. The back key and back item step through WebView
 * history. The title item reloads the first URL and sets a flag that WebProgressListener.finish
 * consumes to clear history once that load ends. onCreate checks state and permissions, builds the
 * menu and WebView, and registers a receiver that closes the screen on certain package-prefixed
 * broadcasts. onResume loads the URL once and onDestroy tears everything down. When
 * "Extra_Help_Type" is true, reading-statistics broadcasts are sent on resume and when the user
 * leaves.
 */
package jp.telbevo.reader.util.activity;

import theme.ThemeHelper;

import app.shelf.ActionReceiverRegistrar;
import app.shelf.CommonEnvironment;

import app.menu.BaseMenuBar;
import app.menu.MenuCallback;
import app.menu.MenuItemState;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.ViewerDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.telbevo.reader.R;
import jp.telbevo.reader.util.web.PageProgress;
import jp.telbevo.reader.util.web.WebViewSettings;

import kotlin.Pair;

/**
 * ヘルプ表示クラス
 *
 */
public class HelpWebActivity extends Activity {
    /**
     * メニューバー
     */
    private BaseMenuBar actionBar;
    /**
     * ヘルプURL
     */
    private String helpUrl;

    /**
     * 画面回転後の再描画までの遅延時間(ミリ秒)
     */
    private final int delayMillis = 200;

    /**
     * 未使用のパラメータ
     */
    private Map<String, Object> pendingExtras = new HashMap<>();

    /**
     * Helpタイトル
     */
    private String helpTitle = "";

    /**
     * WebViewオブジェクト
     */
    private WebView webView;

    /**
     * WebView設定オブジェクト
     */
    private WebViewSettings webViewSettings;

    /**
     * 読み込み完了時に履歴を消去するかどうか
     */
    private boolean clearHistoryOnFinish = false;

    /**
     * ActionReceiver.
     */
    private BroadcastReceiver actionReceiver = null;

    /**
     * メニューコールバック
     */
    private class HelpMenuCallback implements MenuCallback {
        /**
         * {@inheritDoc}
         */
        @Override
        public ArrayList<MenuItemState> getItems () {
            // Two entries in display order, item 13 first and then item 1; onItemSelected maps
            // each id to a navigateBack mode.
            ArrayList<MenuItemState> items = new ArrayList<MenuItemState>();

            // 戻る
            items.add(new MenuItemState(13, true));
            // タイトル
            items.add(new MenuItemState(1, true));

            return items;
        }

        /**
           {@inheritDoc}
         */
        @Override
        public String getTitle () {
            // titleを取得する
            String menuTitle = null;
            // Uses the intent-supplied title when it is non-null and non-empty. Otherwise it falls
            // back to the string resource, which is also the case after onDestroy resets helpTitle
            // to "".
            if (null != helpTitle && !helpTitle.equals("")) {
                menuTitle = getHelpTitle();
            } else{
                menuTitle = getString(R.string.help_title).toString();
            }

            return menuTitle;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemSelected (int itemId) {
            // Item 13 steps one page back and item 1 returns to the start page; either closes the
            // screen when there is no history. Unknown ids are ignored.
            switch (itemId) {
            case 13:
                // 戻る
                navigateBack(false);
                break;
            case 1:
                // タイトル
                navigateBack(true);
                break;
            default:
                break;
            }
        }
    }

    /**
     * ヘルプタイトル取得
     */
    private String getHelpTitle() {
        return this.helpTitle;
    }

    /**
     * WebView取得
     * @return WebView
     */
    private WebView getWebView() {
        return this.webView;
    }

    /**
     * With isClose true and history present, it reloads helpUrl and raises clearHistoryOnFinish.
     * After that load finishes the history is cleared, canGoBack becomes false, and the next back
     * closes the activity. Without history, both modes simply finish.
     */
    private void navigateBack(final boolean isClose) {
        final WebView webView = this.getWebView();
        if (isClose) {
            if (webView.canGoBack()) {
                // 次からはWebView.goBack()で戻されないようにするため、読み込み完了時に履歴を消去する
                this.clearHistoryOnFinish = true;
                // 最初のURLを読み込み直す
                webView.loadUrl(this.helpUrl);
            } else {
                this.finish();
            }
        } else {
            if (webView.canGoBack()) {
                // 一つ前のURLへさかのぼる
                webView.goBack();
            } else {
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key walks WebView history first and only
        // finishes when nothing is left.
        LogUtil2.logTagged("HelpWebActivity", "start");

        // 戻る（履歴が無い場合は画面を閉じる）
        navigateBack(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // ViewerDataUtil gets the rotation status here; onCreate sets the finish status and
        // onDestroy sets the init status.
        super.onConfigurationChanged(newConfig);

        // 画面状態を更新
        ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_ROTATION);

        // 少し遅れて画面を再描画する
        Handler handler = new Handler();
        // Redraws 200 ms after the change. The null check covers onDestroy having already released
        // the WebView before the runnable runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 画面を更新する
                WebView v = getWebView();
                if (v != null) {
                    v.invalidate();
                }
            }
        }, delayMillis);
    }

    /**
     * Activityの起動時に呼ばれる.
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // A recreated instance (non-null saved state) marks the finish status and closes at
            // once instead of restoring the help page.
            if (null != savedInstanceState) {
                ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_FINISH);
                finish();
                return;
            }

            // パーミッションのチェックを行う.
            if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions())) {
                finish();
                return;
            }

            CommonEnvironment.initialize(this);

            Intent intent = getIntent();
            // helpUrl is read only here. onResume and the title item both load it, and onNewIntent
            // does not refresh it.
            this.helpUrl = intent.getStringExtra("Extra_Help_Url").toString();
            // The title extra is optional; when it is absent helpTitle stays "" and getTitle uses
            // the resource title.
            if (null != intent.getStringExtra("Extra_Help_Title")) {
                this.helpTitle = intent.getStringExtra("Extra_Help_Title").toString();
            }
            LogUtil2.logTagged("HelpWebActivity", "web activity start!");

            ThemeHelper helper = new ThemeHelper();
            // The theme is applied before setContentView so the layout is inflated with it.
            setTheme(helper.getThemeResId());
            setContentView(R.layout.help_webview_layout);

            // タイトルの設定
            actionBar = BaseMenuBar.create(this);
            // イベントリスナ登録
            actionBar.setCallback(new HelpMenuCallback());

            actionBar.initMenuItems();
            // 更新
            actionBar.refresh();

            // The view must come from the layout before the receiver and onResume use it; onResume
            // calls loadUrl on it directly.
            webView = (WebView)findViewById(R.id.helpWebView);

            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            // ActionReceiverの定義
            actionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each of the three package-prefixed actions closes the screen; any other
                    // action is ignored.
                    if (intent.getAction().equals(HelpWebActivity.this.getPackageName() + "removedSD")) {
                        HelpWebActivity.this.finish();
                    } else if (intent.getAction().equals(HelpWebActivity.this.getPackageName() + "viewer_end")) {
                        HelpWebActivity.this.finish();
                    } else if (intent.getAction().equals(HelpWebActivity.this.getPackageName() + "StartUpLocalPushStartViewer")) {
                        HelpWebActivity.this.finish();
                    }
                }
            };

            // The final copy lets the anonymous map initializer below read the launching intent.
            final Intent sourceIntent = intent;

            // ActionFilterの定義
            HashMap<Pair<ActionReceiverRegistrar.FilterKind, String>, String> actionFilter = new HashMap<Pair<ActionReceiverRegistrar.FilterKind, String>, String>() {{
                if (sourceIntent.getBooleanExtra("Extra_Help_Type", false) == true) {
                    put(new Pair<ActionReceiverRegistrar.FilterKind, String>(ActionReceiverRegistrar.FilterKind.ACTION, HelpWebActivity.this.getPackageName() + "removedSD"), HelpWebActivity.this.getPackageName() + "viewer_end");
                } else {
                    // SDカードアンマウント
                    put(new Pair<ActionReceiverRegistrar.FilterKind, String>(ActionReceiverRegistrar.FilterKind.NONE, HelpWebActivity.this.getPackageName() + "removedSD"), null);
                }
                // ローカルプッシュ
                put(new Pair<ActionReceiverRegistrar.FilterKind, String>(ActionReceiverRegistrar.FilterKind.NONE, HelpWebActivity.this.getPackageName() + "StartUpLocalPushStartViewer"), null);
            }};

            ActionReceiverRegistrar actionReceiverRegistrar = new ActionReceiverRegistrar(this, actionReceiver);
            // ActionReceiverの登録
            actionReceiverRegistrar.register(actionFilter, false);
        } catch (final SecurityException secE) {
            // アクセス許可エラー
        }
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            // 画面状態を更新
            ViewerDataUtil.setStatus(ViewerDataUtil.RotationStatus.STATUS_INIT);

            // actionReceiver is still null when onCreate returned early, so unregistering is
            // skipped then.
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }

            // Clients are detached before destroy, and the field is nulled so the delayed redraw
            // and the progress listener see null and skip it.
            if (webView != null) {
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                webView.destroy();
                webView = null;
            }

            helpTitle = "";
        } catch (SecurityException secE) {
            // アクセス許可エラー
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Activityインテントを更新
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil2.logTagged("HelpWebActivity", "start");

        // 読書統計情報
        if (getIntent().getBooleanExtra("Extra_Help_Type", false) == true) {
            // アプリ復帰
            {
                Intent intent = new Intent(getPackageName() + "ActionReadingStatistics");
                // 読書統計情報開始
                intent.putExtra("ReadingStatisticsAction", 1);
                sendBroadcast(intent);
            }
        }

        // webViewSettings doubles as a load-once guard: it is set on the first resume, so later
        // resumes keep the current page and history.
        if (null != webViewSettings) {
            // すでにWebViewをロードしている場合はWebView.loadUrlを実行しない
            return;
        }

        // WebViewの設定
        webViewSettings = new WebViewSettings(this.webView, new WebProgressListener(), null);
        LogUtil2.logDebug("#### connect to " + helpUrl );
        // URLを読み込む
        webView.loadUrl(helpUrl);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // 読書統計情報
        if (getIntent().getBooleanExtra("Extra_Help_Type", false) == true) {
            // バックグラウンド遷移
            {
                Intent intent = new Intent(getPackageName() + "ActionReadingStatistics");
                // 読書統計情報中止
                intent.putExtra("ReadingStatisticsAction", 2);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * WebViewの読み込み状態をプログレスバーに通知する
     */
    private class WebProgressListener implements PageProgress {
        @Override
        public void start(String url) {
            // Shows the indeterminate progress indicator while a page is loading.
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public void progress(int progress) {
            // 何もしない
        }

        @Override
        public void finish(String url) {
            setProgressBarIndeterminateVisibility(false);
            // History is cleared only after the reloaded start page finishes, so that page is kept
            // and earlier entries go. The flag is reset so later loads keep their history.
            if (clearHistoryOnFinish && getWebView() != null) {
                clearHistoryOnFinish = false;
                getWebView().clearHistory();
            }
        }
    }
}
