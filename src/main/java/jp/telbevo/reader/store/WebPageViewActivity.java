/*
 * Shows store web pages in a WebView and sends the user back to the bookshelf screen through
 * broadcasts and activity starts. onCreate reads the launch intent (page URL, contents, title and
 * volume ids, the From_Viewer shelf page), builds the toolbar and calls setupWebInterface, which
 * attaches the WebIfHandler listeners and loads currentUrl. The listeners track currentUrl and
 * switch pull-to-refresh, toolbar and full-screen mode depending on whether a URL is a BinB page
 * or a StoreManager special page. Schema URLs are parsed on a worker thread and their result is
 * applied on the main thread by SchemaResultRunnable. Most exits broadcast an intent whose action
 * is the package name plus "BSMainShelfFragmentActivity" and then start BSFragmentActivity.
 * currentUrl, lastUrl, historyResetPending, trialReadingMode, userChanged and purchaseCompleted
 * are shared by the lifecycle methods, the listeners and the receiver registered in onCreate.
 */
package jp.telbevo.reader.store;

import app.analytics.AnalyticsTracker;

import app.dialog.ConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.DownloadProgressFragment;
import app.dialog.ErrorDialog;
import app.dialog.InformationDialog;
import app.dialog.MessageDialogFragment;

import app.menu.BaseMenuBar;
import app.menu.MenuCallback;
import app.menu.MenuItemState;

import app.preference.AccountManager;
import app.preference.MarlinBbRegistry;
import app.preference.ReadingSamplePreference;
import app.preference.ShelfStateStore;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.os.HandlerCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.ServerConfig;
import app.util.LogUtil2;
import app.util.NetworkUtil;
import app.util.PermissionHelper;
import app.util.SessionReset;
import app.util.DeviceUtil;
import app.util.ExceptionSite;

import app.shelf.ActionReceiverRegistrar;
import app.shelf.AccessControlManager;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.shelf.DomainListManager;
import app.shelf.DownloadManager;
import shelf.DrmLicenseManager;

import app.model.DownloadEntry;

import app.dravozo.BinbViewerLauncher;


import app.guidance.GuidanceSettings;

import theme.ThemeHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.shelf.swiperefresh.ShelfSwipeRefreshLayout;
import jp.telbevo.reader.util.activity.LoginWebActivity;
import jp.telbevo.reader.util.web.IWebViewURL;
import jp.telbevo.reader.util.web.PageProgress;
import jp.telbevo.reader.util.web.RequestMonitorLogger;
import jp.telbevo.reader.util.web.WebIfHandler;
import jp.telbevo.reader.util.web.WebViewSettings;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.ViewerContents;

public class WebPageViewActivity extends FragmentActivity {
    /**
     * Loaded once when the class is initialised; every URL fragment and marker string in this
     * activity is read from this bundle, and ResourceBundle.getBundle throws
     * MissingResourceException if it cannot be found.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    /**
     * The three local page URLs are built by joining baseLocalURL with a file name. They are
     * compared by exact string equality with WebView and history URLs, so that error and dummy
     * pages can be left out of back navigation and out of the URL handed to the shelf.
     */
    private static final String errorPageUrl = resourceBundle.getString("baseLocalURL").trim() + resourceBundle.getString("errorFile").trim();
    private static final String bibErrorPageUrl = resourceBundle.getString("baseLocalURL").trim() + resourceBundle.getString("bibErrorFile").trim();
    private static final String dummyPageUrl = resourceBundle.getString("baseLocalURL").trim() + resourceBundle.getString("dummyFile").trim();

    /**
     * Created again by setupWebInterface, including after a render process crash, and released in
     * onDestroy.
     */
    private WebIfHandler webIfHandler;
    private WebViewSettings webViewSettings;
    public FrameLayout maskView;
    private Context appContext;
    /**
     * Sent as StartActivityNextBookStartUp in sendViewerEndBroadcast. onStop also reads it:
     * together with a BinB lastUrl it makes onStop broadcast EndVierwew.
     */
    private boolean startNextBook = false;
    private BroadcastReceiver endAppReceiver = null;
    /**
     * Read from the From_Viewer extra, which can be null when the extra is absent. In that case
     * isFromViewer and isFreeReading return false, because the checks only compare enum
     * references.
     */
    private MainProcessActivity.ShelfPage fromViewer = MainProcessActivity.ShelfPage.NONE;
    private WebView webView;
    /**
     * These default to "0" and are replaced from intent extras. startShelfAfterReading and
     * startShelfFromStore send them to the shelf.
     */
    private String contentsId = "0";
    private String titleId = "0";
    private String volumeNo = "0";
    /**
     * Set in ViewerMenuCallback.getItems by formatting the next volume number with %03d, so 7
     * becomes "007". startShelfDownload sends it as primary_vol_no.
     */
    private String volumeNoPadded = "000";
    /**
     * Stays non-null from the moment startHandlerRunnable posts a domain list update until that
     * runnable has run. Callers check that it is null before scheduling, so only one update is
     * queued at a time.
     */
    private Handler handler = null;
    private ConfirmDialog pendingDialog = null;
    private CheckBox confirmCheckBox = null;
    /**
     * Holds the external URL while the confirm dialog is open. It is cleared by both buttons, and
     * the positive button passes it to openExternalUrl.
     */
    private String pendingUrl = null;
    private ErrorDialog alertDialog = null;
    /**
     * Set by PurchaseCompleteListener. needUpdate reports it as need_update in each shelf
     * broadcast, and it is reset to false after every such broadcast.
     */
    private boolean purchaseCompleted = false;
    /**
     * Set when the logged-in user changes. applyPendingAction turns it into the account change
     * action on the next shelf intent and clears it, so the action is sent once.
     */
    private boolean userChanged = false;
    private WebViewUtil webViewUtil;
    private String currentUrl;
    /**
     * Set by onNewIntent. onResume then runs onRestart again, and onRestart clears the flag when
     * it finishes.
     */
    private boolean newIntentReceived = false;
    /**
     * When true, PageFinishedListener clears the WebView history once a page matching lastUrl or
     * the store top URL has finished loading. onBackPressed treats the history as empty while it
     * is true.
     */
    private boolean historyResetPending = false;
    private String lastUrl = "";
    /**
     * Holds the result of getPageCategory. onPause clears it, and onResume and
     * PageFinishedListener set it again.
     */
    private String pageCategory = "";
    private AlertDialog authDialog = null;
    private EditText userNameField = null;
    private EditText passwordField = null;
    ShelfSwipeRefreshLayout refreshLayout;
    private BaseMenuBar toolbarHelper;
    private Intent launchIntent;
    public final float maskTextSize = 13.0f;
    private String loginUrl = null;
    private boolean endSearchShelf = false;
    private DownloadProgressFragment viewerDialog = null;
    private boolean guestMenu = false;
    private boolean resumed = true;
    private String loginCompleteUrl = null;
    /**
     * A small state machine held as strings: "", process_trial_reading_from_store,
     * process_trial_reading_from_last_page and
     * process_trial_reading_from_last_page_product_details. PageStartedListener,
     * SchemaResultRunnable and handleNewViewerIntent move it between these states.
     */
    private String trialReadingMode = "";
    private MessageDialogFragment progressDialog = null;
    /**
     * True from the moment a schema URL is submitted for parsing until SchemaResultRunnable
     * finishes with it. While true, further schema URLs are ignored.
     */
    private boolean schemaProcessing = false;
    /**
     * Becomes true when a deviceDelete page starts. It is cleared when a logoutComplete page
     * finishes or a page fails. While true, the back key and the shelf menu item do nothing.
     */
    private boolean deviceDeleting = false;
    private boolean returnToFreeReading = false;
    /**
     * onBackPressed compares the target history entry with this URL and steps one entry further
     * back when they match.
     */
    private String purchaseCompleteUrl = WebViewUtil.getBLSiteFixURL(
            resourceBundle.getString("protocolHttps").trim(),
            resourceBundle.getString("purchaseCompleteURL").trim());
    /**
     * 0 means nothing is pending. readFinishReadingExtra sets 1, 2 or 3, and
     * sendFinishReadingAnalytics, which onResume calls, logs the matching events and sets it back
     * to 0.
     */
    private int finishReadingType = 0;
    private final int progressHideDelay = 500;
    /**
     * The URL most recently passed to PageProgressListener.start. onBackPressed checks it for the
     * "/purchase/bitcash" suffix.
     */
    private String loadingUrl = null;
    /**
     * Analytics screen name. It is the title of the page that last started, or "finishreading"
     * after a finish-reading event, and it is passed to the shelf as firebase_screen_name.
     */
    private String firebaseScreenName = "store";
    /**
     * Set when an exception code of 20017 reaches finishToShelf2. That call then finishes the
     * activity, and onDestroy keeps the saved last URL instead of clearing it.
     */
    private boolean regionError = false;
    /**
     * Reset in onStart and set just before ExceptionListener calls finishToShelf2. While it is
     * set, finishToShelf2 does not hand a special page back as LastUrl.
     */
    private boolean exceptionOccurred = false;
    /**
     * Created lazily by setupFullscreenController the first time a URL needs the system bars shown
     * or hidden.
     */
    private BinbViewerLauncher.Companion.ViewerCallback fullscreenController = null;

    private boolean isFreeReading() {
        return fromViewer == MainProcessActivity.ShelfPage.FREE_READING_FROM_VIEWER ||
                fromViewer == MainProcessActivity.ShelfPage.FREE_READING;
    }

    /**
     * True for the six listed *_FROM_VIEWER shelf pages. These mark that the store was opened from
     * the viewer, and they decide whether exits send the viewer end broadcast and the ToStore
     * extra.
     */
    private boolean isFromViewer() {
        return (fromViewer == MainProcessActivity.ShelfPage.DEFAULT_SHELF_FROM_VIEWER ||
                fromViewer == MainProcessActivity.ShelfPage.HOME_SHELF_FROM_VIEWER ||
                fromViewer == MainProcessActivity.ShelfPage.FREE_READING_FROM_VIEWER ||
                fromViewer == MainProcessActivity.ShelfPage.RECOMMEND_FROM_VIEWER ||
                fromViewer == MainProcessActivity.ShelfPage.SAMPLE_SHELF_FROM_VIEWER ||
                fromViewer == MainProcessActivity.ShelfPage.GROUP_SHELF_FROM_VIEWER);
    }

    /**
     * True only while the download progress fragment exists and has created its dialog. Menu taps
     * and schema URLs are ignored during that time.
     */
    private boolean hasViewerDialog() {
        if (viewerDialog == null || viewerDialog.getDialog() == null) {
            return false;
        }
        return true;
    }

    /**
     * Calls onViewerClosed, which sets cutout mode 2 and hides the system bars.
     */
    private void hideSystemBars() {
        if (this.fullscreenController != null) {
            this.fullscreenController.onViewerClosed();
        }
    }

    /**
     * Registered only below API 30, in onNewIntent. When the bars reappear on a BinB page, they
     * are hidden again after 300 ms, which gives the transient reveal time to show.
     */
    private void onSystemUiVisibilityChanged(final View view, final int visibility) {
        // Re-hide the system bars once they become visible again on a BinB viewer page
        if ((visibility & 4) == 0) {
            if (BinbViewerLauncher.Companion.isBinbUrl(this.currentUrl)) {
                view.postDelayed(new Runnable() {
                    public void run() {
                        WebPageViewActivity.this.hideSystemBars();
                    }
                }, 300);
            }
        }
    }

    /**
     * Only the values 1, 2 and 3 are accepted. A missing extra reads as 0, and 0 or any other
     * value leaves finishReadingType as it was instead of resetting it.
     */
    private void readFinishReadingExtra() {
        int est = this.launchIntent.getIntExtra("Extra_Analytics_Finish_Reading", 0);
        if (est == 1) {
            this.finishReadingType = 1;
        } else if (est == 2) {
            this.finishReadingType = 2;
        } else if (est == 3) {
            this.finishReadingType = 3;
        }
    }

    /**
     * Each case logs a finish-reading event and sets the screen name. Type 1 marks the sample as
     * finished with setFinishReadingSample(1), and type 3 sets it to 0. Resetting to 0 at the end
     * makes each request report only once, even though onResume calls this on every resume.
     */
    private void sendFinishReadingAnalytics() {
        Bundle bundle = new Bundle();
        switch (this.finishReadingType) {
            case 1:
                AnalyticsTracker.getInstance().logEvent("view_end_page_sample");
                ReadingSamplePreference.getInstance().setFinishReadingSample(1);
                firebaseScreenName = "finishreading";
                AnalyticsTracker.getInstance().setCurrentScreen(this, firebaseScreenName);
                bundle.putString("content_type", "sample");
                AnalyticsTracker.getInstance().logEvent("view_finishreading", bundle);
                break;
            case 2:
                AnalyticsTracker.getInstance().logEvent("view_end_page_normal");
                firebaseScreenName = "finishreading";
                AnalyticsTracker.getInstance().setCurrentScreen(this, firebaseScreenName);
                bundle.putString("content_type", "normal");
                AnalyticsTracker.getInstance().logEvent("view_finishreading", bundle);
                break;
            case 3:
                AnalyticsTracker.getInstance().logEvent("view_end_page_free_all");
                ReadingSamplePreference.getInstance().setFinishReadingSample(0);
                firebaseScreenName = "finishreading";
                AnalyticsTracker.getInstance().setCurrentScreen(this, firebaseScreenName);
                bundle.putString("content_type", "free");
                AnalyticsTracker.getInstance().logEvent("view_finishreading", bundle);
                break;
        }
        this.finishReadingType = 0;
    }

    /**
     * Calls setContentView, so it has to run before any findViewById. getToolbarHelper calls it
     * lazily with the same layout when the toolbar has not been built yet.
     */
    private void setupToolbar(int layoutId) {
        setContentView(layoutId);
        this.toolbarHelper = BaseMenuBar.create(this);
        this.toolbarHelper.setCallback(new ViewerMenuCallback());
        this.toolbarHelper.initMenuItems();
        this.toolbarHelper.refresh();
    }

    /**
     * Builds two versions of the same show and hide pair. Below API 30, onViewerOpened clears the
     * system UI flags and onViewerClosed sets them. From API 30, a WindowInsetsControllerCompat
     * shows or hides the system bars. Both versions write layoutInDisplayCutoutMode through
     * reflection, and reflection failures are silently ignored.
     */
    private void setupFullscreenController() {
        final View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT < 30) {
            // Cutout mode 0 is the default, 2 keeps content out of the cutout; 5126 hides the system bars (immersive sticky)
            this.fullscreenController = new BinbViewerLauncher.Companion.ViewerCallback() {
                Field cutoutField;

                final WindowManager.LayoutParams params = getWindow().getAttributes();

                @Override
                public void onViewerOpened() {
                    try {
                        // The cutout field exists only from API 28, so on older versions only the
                        // system UI visibility flags are changed.
                        if (Build.VERSION.SDK_INT >= 28) {
                            this.cutoutField = this.params.getClass().getField("layoutInDisplayCutoutMode");
                            this.cutoutField.setInt(this.params, 0);
                        }
                        decorView.setSystemUiVisibility(0);
                    } catch (NoSuchFieldException e) {
                    } catch (IllegalAccessException e) {
                    }
                }

                @Override
                public void onViewerClosed() {
                    try {
                        if (Build.VERSION.SDK_INT >= 28) {
                            this.cutoutField = this.params.getClass().getField("layoutInDisplayCutoutMode");
                            this.cutoutField.setInt(this.params, 2);
                        }
                        decorView.setSystemUiVisibility(5126);
                    } catch (NoSuchFieldException e) {
                    } catch (IllegalAccessException e) {
                    }
                }
            };
        } else {
            // Obtained once and captured by both callbacks, so the behaviour set here applies each
            // time the bars are hidden.
            final WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(this.getWindow(), decorView);
            insetsController.setSystemBarsBehavior(2);
            this.fullscreenController = new BinbViewerLauncher.Companion.ViewerCallback() {
                Field cutoutField;
                final WindowManager.LayoutParams params = getWindow().getAttributes();

                @Override
                public void onViewerOpened() {
                    try {
                        // From API 30 the field is always present, so the reflection is not
                        // guarded by a version check.
                        this.cutoutField = this.params.getClass().getField("layoutInDisplayCutoutMode");
                        this.cutoutField.setInt(this.params, 0);
                        insetsController.show(WindowInsetsCompat.Type.systemBars());
                    } catch (NoSuchFieldException e) {
                    } catch (IllegalAccessException e) {
                    }
                }

                @Override
                public void onViewerClosed() {
                    try {
                        this.cutoutField = this.params.getClass().getField("layoutInDisplayCutoutMode");
                        this.cutoutField.setInt(this.params, 2);
                        insetsController.hide(WindowInsetsCompat.Type.systemBars());
                    } catch (NoSuchFieldException e) {
                    } catch (IllegalAccessException e) {
                    }
                }
            };

        }
    }

    private void setSchemaProcessing(boolean b) {
        this.schemaProcessing = b;
    }

    /**
     * A pull disables swiping and triggers a reload. The indicator offset is set to 2000, and
     * PageProgressListener resets it to 0 once progress reaches 100 and the bar is hidden. Swiping
     * is turned back on by the page start, page finish or progress callbacks that follow.
     */
    public void setupPullToRefresh() {
        if (this.refreshLayout != null) {
            this.refreshLayout.setTargetView(this.webView, new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (refreshLayout != null) {
                        refreshLayout.setSwipeRefreshEnabled(false);
                        new ReloadTask().execute();
                    }
                    setRefreshIndicatorOffset(2000);
                }
            });
        }
    }

    /**
     * The background step does nothing and returns null, so the only effect is webView.reload() in
     * onPostExecute on the main thread, after one pass through the AsyncTask executor.
     */
    private class ReloadTask extends AsyncTask<Void, Void, String[]> {
        protected String[] loadInBackground(Void... params) {
            return null;
        }

        protected void reloadOnPostExecute(String[] list) {
            webView.reload();
            super.onPostExecute(list);
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            return loadInBackground(voids);
        }

        @Override
        protected void onPostExecute(String[] list) {
            reloadOnPostExecute(list);
        }
    }

    private void setRefreshIndicatorOffset(int offset) {
        if (this.refreshLayout != null) {
            this.refreshLayout.setIndicatorOffset(offset);
        }
    }

    /**
     * Shows nothing while an earlier close dialog is still showing. Confirming it sends the viewer
     * end broadcast when the store was opened from the viewer, then finishes the activity.
     * openExternalUrl calls this when it has no URL to open.
     */
    private void showCloseDialog() {
        if (this.alertDialog == null || !this.alertDialog.isShowing()) {
            this.alertDialog = new ErrorDialog(this,
                    2131886432, 2131886582, 2131886156,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (isFromViewer()) {
                                sendViewerEndBroadcast();
                            }
                            LogUtil2.logTd("WebPageViewActivity", "finish WebPageViewActivity");
                            finish();
                        }
                    }, false, true);
        }
    }

    /**
     * Only one credential dialog exists at a time, so a challenge that arrives while one is open
     * gets no dialog of its own. OK stores the credentials with WebViewSettings.setBasicAuth
     * before proceeding, and both buttons reset authDialog so the next challenge can show a new
     * dialog.
     */
    private void showBasicAuthDialog(final HttpAuthHandler httpAuthHandler, final String host, final String realm) {
        if (this.authDialog == null) {
            this.userNameField = new EditText(getApplicationContext());
            this.passwordField = new EditText(getApplicationContext());

            this.authDialog = DialogHelper.createDoubleEditDialog(this, this.userNameField, this.passwordField,
                    2131886441, 2131886442, 2131886443,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String username = userNameField.getText().toString();
                            String password = passwordField.getText().toString();
                            webViewSettings.setBasicAuth(host, realm, username, password);
                            httpAuthHandler.proceed(username, password);
                            authDialog = null;
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            httpAuthHandler.cancel();
                            authDialog = null;
                        }
                    });
            this.authDialog.show();
        }
    }

    /**
     * Copies the download type from the arguments into the result intent so the fragment can
     * return it. commitAllowingStateLoss is used because this runs from the posted schema result
     * and from the retry dialog in onResume, either of which may come after the state has been
     * saved.
     */
    private void openViewerDialogFromIntent(Intent intent, Bundle argumentBundle) {
        this.viewerDialog = DownloadProgressFragment.newInstance(argumentBundle);
        intent.putExtra(DownloadProgressFragment.downloadTypeKey, argumentBundle.getInt(DownloadProgressFragment.downloadTypeKey));
        this.viewerDialog.setResultIntent(intent);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(this.viewerDialog, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The checkbox persists the choice with WebViewUtil.setConfirmDialog(true). Callers check
     * WebViewUtil.isConfirmDialog() and open the URL directly once it returns true. A second
     * request while the dialog is showing is dropped.
     */
    private void showConfirmDialog(final String url, final String targetUrl) {
        if (this.pendingDialog == null || !this.pendingDialog.isShowing()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(2131493158, (ViewGroup) this.findViewById(2131296283));
            this.confirmCheckBox = (CheckBox) view.findViewById(2131296284);

            this.pendingUrl = url;
            TextView tv = (TextView) view.findViewById(2131296285);
            tv.setTextColor(Color.BLACK);
            this.confirmCheckBox.setTextColor(Color.BLACK);

            this.pendingDialog = new ConfirmDialog(this, 2131887106, view,
                    2131886156, 2131886157,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (confirmCheckBox.isChecked()) {
                                WebViewUtil.setConfirmDialog(true);
                            }
                            openExternalUrl(pendingUrl, targetUrl);
                            pendingUrl = null;
                            pendingDialog = null;
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            pendingUrl = null;
                            pendingDialog = null;
                        }
                    },
                    true);
        }
    }

    /**
     * The Handler is bound to the calling thread's looper, the main thread in every caller here,
     * so updateDomainList runs on that thread in a later message. Clearing handler inside the
     * runnable allows the next needsUpdate check to schedule another update.
     */
    private void startHandlerRunnable() {
        LogUtil2.logTagged("WebPageViewActivity", "Runnable start.");

        this.handler = new Handler();

        Runnable runnable = new Runnable() {
            public void run() {
                DomainListManager.getInstance().updateDomainList();
                handler = null;
                LogUtil2.logTagged("WebPageViewActivity", "Runnable end.");
            }
        };

        this.handler.post(runnable);
    }

    /**
     * Hands the URL to another app with ACTION_VIEW and ignores launch failures. When a target URL
     * is given, the WebView moves on to it so the store shows the follow-up page. A null URL shows
     * the close dialog instead.
     */
    private void openExternalUrl(String url, String targetUrl) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            WebViewUtil.startActivityIgnoreException(this, intent);

            if (targetUrl != null && !"".equals(targetUrl)) {
                this.currentUrl = targetUrl;
                this.webViewUtil.wrapLoadUrl(this.webView, targetUrl);
            }
        } else {
            showCloseDialog();
        }
    }

    /**
     * Besides pull-to-refresh, this also sets full-screen mode. A BinB URL hides the system bars
     * and the toolbar popup, and any other URL shows them. Swiping is allowed only when the URL is
     * neither BinB nor special. A null URL changes nothing.
     */
    private void updateSwipeRefreshState(String url) {
        if (url == null) {
            return;
        }

        boolean isBinbPage = BinbViewerLauncher.Companion.isBinbUrl(url);
        if (this.fullscreenController == null) {
            setupFullscreenController();
        }

        if (isBinbPage) {
            fullscreenController.onViewerClosed();
        } else {
            fullscreenController.onViewerOpened();
        }

        BaseMenuBar toolbar = this.toolbarHelper;
        if (toolbar != null) {
            toolbar.refresh();
            this.toolbarHelper.setPopupVisible(!isBinbPage);
        }

        if (this.refreshLayout != null) {
            boolean isSpecial = StoreManager.getInstance().isSpecialUrl(url);
            this.refreshLayout.setSwipeRefreshEnabled(!isBinbPage && !isSpecial);
        }
    }

    /**
     * Sends the viewer end broadcast, then broadcasts the shelf intent with the viewer's shelf
     * page and the title, volume and contents ids, and then brings up BSFragmentActivity. ToStore
     * is added only for a viewer-origin page with a registered account.
     */
    private void startShelfFromStore() {
        sendViewerEndBroadcast();
        Intent intent = new Intent(getPackageName() + "BSMainShelfFragmentActivity");
        intent.putExtra("Store_State", DisplayMode.NORMAL);

        intent.putExtra("primary_page", fromViewer);
        intent.putExtra("primary_title_id", titleId);
        intent.putExtra("primary_vol_no", volumeNo);
        intent.putExtra("Shelf_contents_Id", contentsId);
        intent.putExtra("need_update", needUpdate());
        applyPendingAction(intent);
        if (isFromViewer()) {
            if (AccountManager.getInstance().getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED) {
                intent.putExtra("ToStore", true);
            }
        }
        this.appContext.sendBroadcast(intent);
        this.purchaseCompleted = false;
        intent = new Intent(this, BSFragmentActivity.class);
        intent.addFlags(131072);

        startActivity(intent);
        overridePendingTransition(2130771998, 2130771997);
        LogUtil2.logTd("WebPageViewActivity", "start of BSFragmentActivity");
    }

    private void finishToShelf() {
        finishToShelf2(null, 0);
    }

    /**
     * Works out which LastUrl the shelf receives. For a real current page, a page matched by
     * isAirBookOrDigiplusUrl becomes the store top URL. BinB close or error pages, and special
     * pages after an exception, become "". Any other page is sent as it is, and the WebView is
     * then blanked. When currentUrl is null or a local page, the newest usable history entry is
     * sent and the history is cleared.
     */
    public void finishToShelf2(String queryCompleteString, int plce) {
        String historyUrl = "";
        this.trialReadingMode = "";
        MainProcessActivity.ShelfPage shelfPage = MainProcessActivity.ShelfPage.NONE;
        sendViewerEndBroadcast();
        Intent intent = new Intent(getPackageName() + "BSMainShelfFragmentActivity");
        applyPendingAction(intent);
        intent.putExtra("Store_State", DisplayMode.NORMAL);
        intent.putExtra("End_SearchShelf", endSearchShelf);

        intent.putExtra("primary_page", shelfPage);
        intent.putExtra("Shelf_contents_Id", "");
        if (currentUrl != null && !currentUrl.equals(dummyPageUrl) && !currentUrl.equals(errorPageUrl)
                && !currentUrl.equals(bibErrorPageUrl)) {
            if (isAirBookOrDigiplusUrl(currentUrl)) {
                LogUtil2.logTagged("WebPageViewActivity", "webPageFromWebBack mLastUrl = " + currentUrl);

                String targetUrl = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString(
                        "protocolHttps").trim(), resourceBundle.getString("storeBandCURL").trim());
                intent.putExtra("LastUrl", targetUrl);
                lastUrl = "";
            } else {
                if (currentUrl.contains(resourceBundle.getString("bibCloseUrl")) ||
                        currentUrl.contains(resourceBundle.getString("binbError")) ||
                        (exceptionOccurred && StoreManager.getInstance().isSpecialUrl(currentUrl))) {
                    intent.putExtra("LastUrl", "");
                } else {
                    intent.putExtra("LastUrl", currentUrl);
                }
                this.webViewUtil.wrapLoadUrl(this.webView, "");
            }
        } else {
            // Fall back to the newest history entry that is not a local error, dummy or BinB page
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (backForwardList.getSize() > 0) {
                // Walks the history from the newest entry to the oldest: with a size of 3 the
                // indices are 2, 1 and 0. It takes the first entry that is not a local page, not a
                // BinB page and not a BinB close URL.
                for (int i = backForwardList.getSize(); i > 0; i--) {
                    WebHistoryItem item = backForwardList.getItemAtIndex(i - 1);
                    if (item == null) {
                        continue;
                    }
                    String url = item.getUrl();
                    if (!errorPageUrl.equals(url) && !dummyPageUrl.equals(url) &&
                            !BinbViewerLauncher.Companion.isBinbUrl(url) && !bibErrorPageUrl.equals(url) &&
                            !url.contains(resourceBundle.getString("bibCloseUrl"))) {
                        historyUrl = url;
                        break;
                    }
                }
                webView.clearHistory();
            }
            intent.putExtra("LastUrl", historyUrl);
        }
        intent.putExtra("need_update", needUpdate());
        if (isFromViewer()) {
            if (AccountManager.getInstance().getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED) {
                intent.putExtra("ToStore", true);
            }
        }
        // A code of 20017 sets regionError, and the activity finishes after starting the shelf.
        // The code must be numeric, because Integer.parseInt throws on anything else before the
        // broadcast is sent.
        if (queryCompleteString != null) {
            intent.putExtra("WebViewExceptionCode", queryCompleteString);

            // Place 0 on a special page becomes 3, and place 0 elsewhere stays 0. Any other place
            // is passed through. Without a code, place 4 is sent as place 0 together with access
            // result 3.
            if (plce == 0 && StoreManager.getInstance().isSpecialUrl(currentUrl)) {
                intent.putExtra("WebViewPlace", 3);
            } else if (plce == 0) {
                intent.putExtra("WebViewPlace", 0);
            } else {
                intent.putExtra("WebViewPlace", plce);
            }
            if (Integer.parseInt(queryCompleteString) == 20017) {
                regionError = true;
            }
        } else if (plce == 4) {
            intent.putExtra("WebViewPlace", 0);
            intent.putExtra(AccessControlManager.accessResultKey, 3);
        }
        this.appContext.sendBroadcast(intent);
        this.purchaseCompleted = false;
        intent = new Intent(this, BSFragmentActivity.class);
        intent.addFlags(131072);

        startActivity(intent);
        overridePendingTransition(2130771998, 2130771997);
        LogUtil2.logTd("WebPageViewActivity", "start of BSFragmentActivity");
        if (this.regionError) {
            finish();
        }
    }

    /**
     * Builds the help URL from the protocol, path and help domain entries and opens it in an
     * external app, then logs view_help.
     */
    private void openHelpPage() {
        LogUtil2.logDebug("webPageGoHelp() start");

        String protocolHttps = resourceBundle.getString("protocolHttps").trim();
        String storeHelpUrl = resourceBundle.getString("storeHelpUrl").trim();
        String helpDomain = resourceBundle.getString("helpDomain").trim();
        String helpUrl = WebViewUtil.getBLSiteFixURL(protocolHttps, storeHelpUrl, helpDomain);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
        startActivity(intent);

        LogUtil2.logDebug("webPageGoHelp() end");
        AnalyticsTracker.getInstance().logEvent("view_help");
    }

    private void openMemberInputPage() {
        LogUtil2.logDebug("webPageGoMenberInput() start");
        String targetURL = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(), resourceBundle.getString("memberinputURL").trim());
        // Loads the member input page only when it is not already the current URL, so a repeated
        // tap does not reload it.
        if (targetURL != null && !this.currentUrl.equals(targetURL)) {
            this.webViewUtil.wrapLoadUrl(this.webView, targetURL);
        }
        LogUtil2.logDebug("webPageGoMenberInput() end");
    }

    /**
     * Login happens in LoginWebActivity with request code 0. Its result comes back through
     * onActivityResult, which can trigger an account change or an exception exit.
     */
    private void openMyPage() {
        LogUtil2.logDebug("webPageGoMypage() start");

        String targetURL = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(), resourceBundle.getString("loginURL").trim());
        Intent intent = new Intent(this, LoginWebActivity.class);
        intent.putExtra("Extra_Login_Url", targetURL);
        intent.putExtra("Extra_Login_Type", LoginWebActivity.LoginType.STORE);
        startActivityForResult(intent, 0);
        LogUtil2.logDebug("webPageGoMypage() end");
    }

    /**
     * Runs script in the current page through a javascript: URL. It only has an effect when the
     * page defines $ and dashboard_option.
     */
    private void toggleDashboard() {
        this.webView.loadUrl("javascript:$('#area_dashboard').toggle(0,dashboard_option );");
    }

    /**
     * Navigates to the store top unless it is already current. If it is current but the WebView is
     * showing the local error or BinB error page, the store top is loaded again.
     */
    private void openBandCPage() {
        String targetUrl = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(), resourceBundle.getString("storeBandCURL").trim());
        if (targetUrl != null && (this.currentUrl == null || !this.currentUrl.equals(targetUrl))) {
            this.currentUrl = targetUrl;
            this.webViewUtil.wrapLoadUrl(this.webView, targetUrl);
        } else if (targetUrl != null) {
            WebBackForwardList backForwardList = this.webView.copyBackForwardList();
            if (backForwardList != null && backForwardList.getCurrentItem() != null) {
                String url = backForwardList.getCurrentItem().getUrl();
                if (url != null) {
                    if (url.equals(errorPageUrl) || url.equals(bibErrorPageUrl)) {
                        this.currentUrl = targetUrl;
                        this.webViewUtil.wrapLoadUrl(this.webView, targetUrl);
                    }
                }
            }
        }
    }

    private void openSearchPage() {
        String url = resourceBundle.getString("searchStoreURL").trim();
        String searchStoreURL = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(), url);
        this.webViewUtil.wrapLoadUrl(this.webView, searchStoreURL);
    }

    /**
     * Used when a local push starts the viewer. Unlike the other exits, it sends no viewer end
     * broadcast and no LastUrl.
     */
    private void startShelfNormal() {
        Intent intent = new Intent(getPackageName() + "BSMainShelfFragmentActivity");
        applyPendingAction(intent);
        intent.putExtra("Store_State", DisplayMode.NORMAL);

        intent.putExtra("primary_page", MainProcessActivity.ShelfPage.NONE);
        intent.putExtra("Shelf_contents_Id", "");
        if (isFromViewer()) {
            if (AccountManager.getInstance().getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED) {
                intent.putExtra("ToStore", true);
            }
        }
        this.appContext.sendBroadcast(intent);
        this.purchaseCompleted = false;
        intent = new Intent(this, BSFragmentActivity.class);
        intent.addFlags(131072);

        startActivity(intent);
        overridePendingTransition(2130771998, 2130771997);
        LogUtil2.logTd("WebPageViewActivity", "start of BSFragmentActivity");
    }

    /**
     * Needs webView and webViewUtil to exist, which is why onCreate calls it after both are set
     * up. It registers every WebIfHandler callback and then loads currentUrl.
     * RenderProcessGoneListener calls it again after rebuilding the WebView.
     */
    private void setupWebInterface() {
        this.webIfHandler = new WebIfHandler();
        this.webViewSettings = new WebViewSettings(this.webView,
                new PageProgressListener(), this.webIfHandler, new UrlHandler(), this);

        this.webIfHandler.setOnSetUserIDListener(new UserIdListener());
        this.webIfHandler.setOnReceivedSchemaListener(new SchemaListener());
        this.webIfHandler.setOnReceivedPageStartedListener(new PageStartedListener());
        this.webIfHandler.setOnReceivedPageFinishedListener(new PageFinishedListener());
        this.webIfHandler.setOnReceivedPageFailureListener(new PageFailureListener());
        this.webIfHandler.setOnReceivedOpenBrwserListener(new OpenBrowserListener());
        this.webIfHandler.setOnPurchaseCompleteListener(new PurchaseCompleteListener());
        this.webIfHandler.setOnBasicAuthenticationListener(new BasicAuthListener());
        this.webIfHandler.setOnOfflineRefreshListener(new OfflineRefreshListener());
        this.webIfHandler.setOnOfflineClosedBinBViewerListener(new OfflineClosedListener());
        this.webIfHandler.setOnMemberCompleteListener(new MemberCompleteListener());
        this.webIfHandler.setOnRenderProcessGoneListener(new RenderProcessGoneListener());
        this.webIfHandler.setOnExceptionListener(new ExceptionListener());
        this.webViewUtil.wrapLoadUrl(this.webView, this.currentUrl);
    }

    private class ExceptionListener implements WebIfHandler.OnExceptionListener {
        private ExceptionListener() {
        }

        @Override
        public void OnException(final String code) {
            // Waits 500 ms on the calling thread's looper, then marks the exception and leaves for
            // the shelf with the code and place 0.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exceptionOccurred = true;
                    finishToShelf2(code, 0);
                }
            }, 500);
        }
    }

    /**
     * Stops and detaches the crashed WebView and destroys it, clears the old handler's listeners,
     * and inserts a new WebView into the container layout. The new WebView is then wired to
     * pull-to-refresh and to new listeners, and setupWebInterface reloads currentUrl into it.
     */
    private class RenderProcessGoneListener implements WebIfHandler.OnRenderProcessGoneListener {
        private RenderProcessGoneListener() {
        }

        @Override
        public void OnRenderProcessGone() {
            webViewSettings = null;
            if (webView != null) {
                webView.stopLoading();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                unregisterForContextMenu(webView);

                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                webView.destroy();
                webView = null;
            }

            if (webIfHandler != null) {
                webIfHandler.initListener();
                webIfHandler = null;
            }

            // Replace the crashed WebView with a fresh one
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webView = new WebView(WebPageViewActivity.this);
            webView.setLayoutParams(param);
            webView.setBackgroundColor(0xFFFFFFFF);

            LinearLayout layout = (LinearLayout) WebPageViewActivity.this.findViewById(2131296282);
            layout.addView(webView);

            setupPullToRefresh();
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            setupWebInterface();
        }
    }

    private class MemberCompleteListener implements WebIfHandler.OnMemberCompleteListener {
        private MemberCompleteListener() {
        }

        @Override
        public void OnMemberRegisterComplete() {
        }
    }

    private class OfflineClosedListener implements WebIfHandler.OnOfflineClosedBinBViewerListener {
        private OfflineClosedListener() {
        }

        @Override
        public void OnOfflineClosedBinBViewer() {
            finishToShelf();
        }
    }

    /**
     * Starts from an empty currentUrl and takes the newest history entry that is not a local page;
     * BinB pages are allowed here. It then clears the history. If nothing is found, it falls back
     * to the intent URL and then to the store top, and reloads that URL.
     */
    private class OfflineRefreshListener implements WebIfHandler.OnOfflineRefreshListener {
        private OfflineRefreshListener() {
        }

        @Override
        public void OnOfflineRefresh() {
            currentUrl = "";
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (backForwardList.getSize() > 0) {
                for (int i = backForwardList.getSize(); i > 0; i--) {
                    WebHistoryItem item = backForwardList.getItemAtIndex(i - 1);
                    if (item == null) {
                        continue;
                    }
                    String url = item.getUrl();
                    if (errorPageUrl.equals(url) || dummyPageUrl.equals(url) || bibErrorPageUrl.equals(url)) {
                        continue;
                    }
                    currentUrl = url;
                    break;
                }
                webView.clearHistory();
            }

            if (currentUrl == null || "".equals(currentUrl)) {
                if (launchIntent.getStringExtra("Extra_WebPageView_Url") != null) {
                    currentUrl = launchIntent.getStringExtra("Extra_WebPageView_Url").toString();
                } else {
                    currentUrl = WebViewUtil.getBLSiteFixURLwithAff(
                            resourceBundle.getString("protocolHttps").trim(), resourceBundle.getString("storeBandCURL").trim());
                }
            }
            webViewUtil.wrapLoadUrl(webView, currentUrl);
        }
    }

    /**
     * Covers the view with a gray layer at alpha 200 out of 255 and draws a white speech-balloon
     * shape with two centered lines of text. The mask view shows it when the launch intent
     * requests a mask.
     */
    class OfflineIconView extends View {
        public OfflineIconView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawARGB(200, 0x71, 0x71, 0x71);
            float width = (float) this.getWidth();
            float height = (float) this.getHeight();
            // The balloon icon is drawn on a 150 x 140 grid scaled to half of the shorter side
            float scale = (width > height ? height : width) / 2.0f / 150.0f;
            float icMaskSize = 150.0f * scale;
            float left = (width - icMaskSize) / 2.0f;
            float icMaskHeight = 140.0f * scale;
            float top = (height - icMaskHeight) / 2.0f;

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The int -1 is the ARGB value 0xFFFFFFFF, which is opaque white.
            paint.setColor(-1);

            Path path = new Path();
            float zero = 0.0f * scale;
            float startX = zero + left;
            float midY = 60.667f * scale + top;
            path.moveTo(startX, midY);
            float upperY = 27.136f * scale + top;
            float innerX = 33.507f * scale + left;
            float topY = zero + top;
            float centerX = 75.0f * scale + left;
            path.cubicTo(startX, upperY, innerX, topY, centerX, topY);
            float rightX = icMaskSize + left;
            path.cubicTo(116.493f * scale + left, topY, rightX, upperY, rightX, midY);
            path.cubicTo(rightX, 80.889f * scale + top, 137.847f * scale + left, 98.691f * scale + top,
                    119.097f * scale + left, 109.753f * scale + top);
            path.cubicTo(121.181f * scale + left, 125.309f * scale + top, 130.208f * scale + left,
                    134.469f * scale + top, 130.382f * scale + left, 134.642f * scale + top);
            path.cubicTo(131.25f * scale + left, 135.506f * scale + top, 131.424f * scale + left,
                    136.889f * scale + top, 131.076f * scale + left, 138.099f * scale + top);
            float bottomY = icMaskHeight + top;
            path.cubicTo(130.556f * scale + left, 139.309f * scale + top, 129.34f * scale + left, bottomY,
                    128.125f * scale + left, bottomY);
            path.cubicTo(110.069f * scale + left, bottomY, 95.486f * scale + left, 128.247f * scale + top,
                    87.674f * scale + left, 120.469f * scale + top);
            float baseY = 121.333f * scale + top;
            path.cubicTo(83.681f * scale + left, 120.988f * scale + top, 79.34f * scale + left, baseY, centerX, baseY);
            path.cubicTo(innerX, baseY, startX, 94.198f * scale + top, startX, midY);
            canvas.drawPath(path, paint);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The text size follows the same scale, so at a scale of 3.6 it is 46.8.
            textPaint.setTextSize(scale * 13.0f);
            textPaint.setColor(Color.BLACK);
            String textString = WebPageViewActivity.this.getString(2131886465);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textWidth = textPaint.measureText(textString);
            // startX equals left, so this works out to left + icMaskSize / 2, the horizontal
            // center of the balloon: 270 + 270 = 540 in the example.
            float textCenterX = (startX + icMaskSize + left) / 2.0f;
            // ascent is negative, so if ascent + descent is -32, the first line sits 48 pixels
            // above the balloon's vertical center, and the second line below is 64 pixels lower.
            float textY = top + icMaskHeight / 2.0f + (fm.ascent + fm.descent) * 1.5f;
            canvas.drawText(textString, textCenterX - textWidth / 2.0f, textY, textPaint);

            String textString2 = WebPageViewActivity.this.getString(2131886466);
            canvas.drawText(textString2, textCenterX - textPaint.measureText(textString2) / 2.0f,
                    textY - (fm.ascent + fm.descent) * 2.0f, textPaint);
        }
    }

    /**
     * Runs on a single-thread executor created by SchemaListener. parseSchema's intent, which may
     * be null, is posted back to the main-looper handler and processed there by
     * SchemaResultRunnable.
     */
    private class SchemaParseRunnable implements Runnable {
        private final Handler resultHandler;
        private final String schemaUrl;

        public SchemaParseRunnable(Handler resultHandler, String schemaUrl) {
            this.resultHandler = resultHandler;
            this.schemaUrl = schemaUrl;
        }

        @Override
        public void run() {
            Intent intent = webViewUtil.parseSchema(WebPageViewActivity.this, this.schemaUrl);

            SchemaResultRunnable schemaResultRunnable = new SchemaResultRunnable(intent, this.schemaUrl);
            this.resultHandler.post(schemaResultRunnable);
        }
    }

    private class PageFailureListener implements WebIfHandler.OnReceivedPageFailureListener {
        private PageFailureListener() {
        }

        @Override
        public void OnReceivedPageFailure(int errorCode, String message, String failingUrl) {
            LogUtil2.logVerbose("WebPageViewActivity", "Http Status:" + errorCode + " (" + message + ") / URL=" + failingUrl);
            deviceDeleting = false;
            if (StoreManager.getInstance().isSpecialUrl(failingUrl)) {
                refreshLayout.setSwipeRefreshEnabled(false);
            }
            if (BinbViewerLauncher.Companion.isBinbUrl(failingUrl) ||
                    BinbViewerLauncher.Companion.isBinbUrl(currentUrl)) {
                currentUrl = bibErrorPageUrl;
            } else {
                currentUrl = errorPageUrl;
            }
            webViewUtil.wrapLoadUrl(webView, currentUrl);
        }
    }

    private class PurchaseCompleteListener implements WebIfHandler.OnPurchaseCompleteListener {
        private PurchaseCompleteListener() {
        }

        @Override
        public void OnPurchaseComplete() {
            WebPageViewActivity.this.purchaseCompleted = true;
        }
    }

    private class BasicAuthListener implements WebIfHandler.OnBasicAuthenticationListener {
        private BasicAuthListener() {
        }

        @Override
        public void OnBasicAuthEntry(HttpAuthHandler httpAuthHandler, String host, String realm) {
            showBasicAuthDialog(httpAuthHandler, host, realm);
        }
    }

    private class UserIdListener implements WebIfHandler.OnSetUserIDListener {
        private UserIdListener() {
        }

        /**
         * A non-null previous id means the registration has to be processed. For a user change,
         * the session is cleared, and login_others is logged only when the previous id was not
         * empty. For a former sample user, the revision code is cleared and the shelf state
         * refreshed. Whatever the id is, the registry is cleared and DrmLicenseManager is
         * restarted with the previous user id.
         */
        @Override
        public void OnSetUserID(String hashUserId) {
            AccountManager accountManager = AccountManager.getInstance();
            String pastUserId = WebPageViewActivity.this.webViewUtil.registUserId(hashUserId);
            if (pastUserId != null) {
                if (WebPageViewActivity.this.webViewUtil.isChangeUser()) {
                    if (pastUserId.length() > 0) {
                        AnalyticsTracker.getInstance().logEvent("login_others");
                    }
                    SessionReset.clearSession(WebPageViewActivity.this.appContext);
                } else if (WebPageViewActivity.this.webViewUtil.isSamplePreviousUser()) {
                    WebPageViewActivity.this.webViewUtil.clearRevisionCode();
                    BookShelfDao.getInstance().refreshShelfStatus();
                }
                WebPageViewActivity.this.userChanged = true;
                WebPageViewActivity.this.webViewUtil.setUserAgent(WebPageViewActivity.this.webView);
                if (WebPageViewActivity.this.webViewUtil.isSamplePreviousUser()) {
                    new ShelfStateStore(WebPageViewActivity.this.appContext).setLoginAsGuest();
                }
            }
            MarlinBbRegistry.getInstance().clearBbRegistry();
            DrmLicenseManager.getInstance().setLastStage(ExceptionSite.WebPageViewActivity_OnSetUserID);
            DrmLicenseManager.getInstance().restart(getApplicationContext(), accountManager.getPreviousUserId());
        }

        @Override
        public void OnSetUserID(String hashUserId, String errorCode) {
            WebPageViewActivity.this.userChanged = true;
            OnSetUserID(hashUserId);
            if (errorCode != null && !errorCode.equals("")) {
                new InformationDialog(WebPageViewActivity.this, 2131887049, errorCode, 2131886156, null);
            }
        }

        @Override
        public void OnSetUserInfo(String hashUserId, String queryCompleteString) {
            AccountManager accountManager = AccountManager.getInstance();
            WebPageViewActivity.this.getToolbarHelper().initMenuItems();
            WebPageViewActivity.this.getToolbarHelper().refresh();

            accountManager.load();
            String pastUserId = WebPageViewActivity.this.webViewUtil.registUserIdkey(hashUserId, queryCompleteString);
            if (pastUserId != null) {
                if (WebPageViewActivity.this.webViewUtil.isChangeUser()) {
                    if (pastUserId.length() > 0) {
                        AnalyticsTracker.getInstance().logEvent("login_others");
                    }
                    SessionReset.clearSession(WebPageViewActivity.this.appContext);
                    if (WebPageViewActivity.this.handler == null &&
                            DomainListManager.getInstance().needsUpdate()) {
                        WebPageViewActivity.this.startHandlerRunnable();
                    }
                } else if (WebPageViewActivity.this.webViewUtil.isSamplePreviousUser()) {
                    WebPageViewActivity.this.webViewUtil.clearRevisionCode();
                    BookShelfDao.getInstance().refreshShelfStatus();
                    WebPageViewActivity.this.sendViewerEndBroadcast();
                }
                WebPageViewActivity.this.userChanged = true;
                WebPageViewActivity.this.webViewUtil.setUserAgent(WebPageViewActivity.this.webView);
                if (WebPageViewActivity.this.webViewUtil.isSamplePreviousUser()) {
                    new ShelfStateStore(WebPageViewActivity.this.appContext).setLoginAsGuest();
                }

            }
            MarlinBbRegistry.getInstance().clearBbRegistry();
            DrmLicenseManager.getInstance().setLastStage(ExceptionSite.WebPageViewActivity_OnSetUserInfo);
            DrmLicenseManager.getInstance().restart(WebPageViewActivity.this.getApplicationContext(), accountManager.getPreviousUserId());
        }
    }

    private class OpenBrowserListener implements WebIfHandler.OnReceivedOpenBrwserListener {
        private OpenBrowserListener() {
        }

        /**
         * Asks for confirmation until the user has chosen not to be asked, and opens the URL
         * directly after that.
         */
        private void openInBrowser(String url, String targetUrl) {
            if (!WebViewUtil.isConfirmDialog()) {
                WebPageViewActivity.this.showConfirmDialog(url, targetUrl);
            } else {
                openExternalUrl(url, targetUrl);
            }
        }

        @Override
        public void OnReceivedOpenBrwser(String url) {
            openInBrowser(url, null);
        }

        @Override
        public void OnReceivedOpenBrwserWithNextUrl(String url, String targetURL) {
            LogUtil2.logTagged("WebPageViewActivity", "OnReceivedOpenBrwserWithNextUrl nextPass = " + targetURL);

            String fixNextUrl = null;
            if (targetURL != null && !"".equals(targetURL)) {
                // Strips one leading separator so the path can be joined to the https site URL:
                // "/a/b" becomes "a/b". Android's File.separator is "/".
                if (targetURL.startsWith(File.separator)) {
                    targetURL = targetURL.substring(1);
                }
                fixNextUrl = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(), targetURL);
                LogUtil2.logTagged("WebPageViewActivity", "OnReceivedOpenBrwserWithNextUrl fixNextUrl = " + fixNextUrl);
            }
            openInBrowser(url, fixNextUrl);
        }
    }

    private class PageFinishedListener implements WebIfHandler.OnReceivedPageFinishedListener {
        private PageFinishedListener() {
        }

        /**
         * Runs after a page loads. It tracks device deletion and the page category, moves the
         * StoreManager phase from VIEWER_FINISHL back to INIT, clears history when a reset is
         * pending, records the member check time for real pages while online, and updates
         * pull-to-refresh.
         */
        @Override
        public void OnReceivedPageFinished(String url, String title) {
            LogUtil2.logVerbose("WebPageViewActivity", "OnReceivedPageFinished URL=" + url + " TITLE=" + title);

            if (WebViewUtil.isContainsURL(url, "logoutComplete") && WebPageViewActivity.this.deviceDeleting) {
                WebPageViewActivity.this.deviceDeleting = false;
            }

            String findPageCategory = getPageCategory();
            if (!WebPageViewActivity.this.pageCategory.equals(findPageCategory)) {
                WebPageViewActivity.this.pageCategory = findPageCategory;
            }

            if (StoreManager.getInstance().getState() == StoreManager.ViewerPhase.VIEWER_FINISHL) {
                StoreManager.getInstance().setState(StoreManager.ViewerPhase.INIT);
            }

            String string;
            string = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(), resourceBundle.getString("storeBandCURL").trim());
            // Because && binds tighter than ||, this holds whenever a reset is pending and the
            // finished page matches lastUrl or the store top URL. Clearing the history then makes
            // the page the first entry, and lastUrl becomes that page.
            if (WebPageViewActivity.this.historyResetPending && (WebViewUtil.checkUrl(WebPageViewActivity.this.lastUrl, url) || (WebViewUtil.checkUrl(string, url) || WebViewUtil.checkUrl(WebPageViewActivity.this.lastUrl, string) && WebViewUtil.checkUrl(string, url) && webView.canGoBack()))) {
                WebPageViewActivity.this.lastUrl = url;
                webView.clearHistory();
                WebPageViewActivity.this.historyResetPending = false;
            }

            if (!errorPageUrl.equals(url) && !bibErrorPageUrl.equals(url) &&
                    NetworkUtil.isConnected(WebPageViewActivity.this)) {
                webViewUtil.updateLastMemberCheck();
            }

            // With more than one entry, a local page that is still the oldest history entry causes
            // the history to be cleared, so back navigation cannot reach it.
            WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (backForwardList.getSize() > 1) {
                WebHistoryItem item = backForwardList.getItemAtIndex(0);
                String url2 = item.getUrl();
                if (url2.equals(errorPageUrl) || url2.equals(dummyPageUrl) ||
                        url2.equals(bibErrorPageUrl)) {
                    webView.clearHistory();
                }
            }

            if (refreshLayout != null) {
                refreshLayout.setSwipeRefreshEnabled(!BinbViewerLauncher.Companion.isBinbUrl(
                        WebPageViewActivity.this.currentUrl) &&
                        !StoreManager.getInstance().isSpecialUrl(url));
            }
        }
    }

    private class PageStartedListener implements WebIfHandler.OnReceivedPageStartedListener {
        private String titleIdPart = "";

        private PageStartedListener() {
        }

        /**
         * For a URL containing "title_id/123/vol_no/4", the part after title_id is "/123/vol_no/4"
         * and the part before vol_no is "/123/", which gives "123". A URL without title_id throws
         * and is caught, leaving "".
         */
        private void parseTitleId() {
            try {
                String firstPart = currentUrl.split("title_id")[1];
                titleIdPart = firstPart.split("vol_no")[0].replace("/", "");
            } catch (Exception e) {
                titleIdPart = "";
            }
        }

        /**
         * An empty titleIdPart is contained in every string, so in that case only the presence of
         * "vol_no" decides the result.
         */
        private boolean isSameTitleVolume() {
            if (currentUrl == null) {
                return false;
            }
            return currentUrl.contains(titleIdPart) && currentUrl.contains("vol_no");
        }

        @Override
        public void OnReceivedPageStarted(String url, String title) {
            LogUtil2.logVerbose("WebPageViewActivity", "OnReceivedPageStarted URL=" + url);

            if (WebViewUtil.isContainsURL(url, "deviceDelete") &&
                    !WebViewUtil.isContainsURL(url, "memberInformationConfirm") &&
                    !WebPageViewActivity.this.deviceDeleting) {
                WebPageViewActivity.this.deviceDeleting = true;
            }

            if (!WebPageViewActivity.errorPageUrl.equals(url) &&
                    !WebPageViewActivity.bibErrorPageUrl.equals(url)) {
                WebPageViewActivity.this.currentUrl = url;

                updateSwipeRefreshState(url);
                ArrayList<String> searchUrlList = new ArrayList<String>();
                searchUrlList.add("logout");
                searchUrlList.add("quitComplete");

                if (WebViewUtil.isContainsURL(url, searchUrlList)) {
                    WebPageViewActivity.this.toolbarHelper.refresh();
                } else if (WebPageViewActivity.this.toolbarHelper != null &&
                        !BinbViewerLauncher.Companion.isBinbUrl(url)) {
                    WebPageViewActivity.this.toolbarHelper.setPopupVisible(true);
                }

                if (WebPageViewActivity.this.fullscreenController == null) {
                    WebPageViewActivity.this.setupFullscreenController();
                }
                if (BinbViewerLauncher.Companion.isBinbUrl(WebPageViewActivity.this.currentUrl)) {
                    WebPageViewActivity.this.fullscreenController.onViewerClosed();
                } else {
                    WebPageViewActivity.this.fullscreenController.onViewerOpened();
                }

                // Because && binds tighter than ||, the from_last_page mode always moves to
                // product_details, while product_details stays only on a URL with the same title
                // and volume.
                if (StoreManager.getInstance().isSpecialUrl(WebPageViewActivity.this.currentUrl)) {
                    WebPageViewActivity.this.trialReadingMode = "process_trial_reading_from_last_page";
                    parseTitleId();
                } else if (WebPageViewActivity.this.trialReadingMode.equals("process_trial_reading_from_last_page")
                        || WebPageViewActivity.this.trialReadingMode.equals("process_trial_reading_from_last_page_product_details")
                        && isSameTitleVolume()) {
                    WebPageViewActivity.this.trialReadingMode = "process_trial_reading_from_last_page_product_details";
                }

                try {
                    firebaseScreenName = title;

                    if (getApplication() != null) {
                        MainApplication mainApplication = (MainApplication) getApplication();
                        if (MainApplication.getCurrentActivity() instanceof WebPageViewActivity) {
                            // Sign-up analytics are sent only while this activity is in front. The
                            // viewer-started variant also needs the launch action
                            // afterreadingviewerfront. Any exception in this block is swallowed so
                            // that analytics cannot interrupt page handling.
                            boolean sendViewerFirebaseEvent = (
                                    launchIntent.getAction() != null &&
                                    launchIntent.getAction().equals("afterreadingviewerfront"));

                            if ("member_register".equals(title)) {
                                AnalyticsTracker.getInstance().logEvent("begin_sign");
                            } else if (sendViewerFirebaseEvent) {
                                int paramsLocation = url.indexOf("?");
                                if (paramsLocation >= 0) {
                                    url = url.substring(0, url.indexOf("?"));
                                }
                                if (url.endsWith(WebViewSettings.URL_REGISTER_LANDING)) {
                                    Bundle bundle = new Bundle();
                                    if (StoreManager.getInstance().isSampleContent(WebPageViewActivity.this.contentsId)) {
                                        bundle.putString("content_type", "sample");
                                    } else {
                                        bundle.putString("content_type", "free");
                                    }
                                    AnalyticsTracker.getInstance().logEvent("begin_sign", bundle);
                                }
                            }
                            AnalyticsTracker.getInstance().setCurrentScreen(WebPageViewActivity.this, title);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    private class SchemaListener implements WebIfHandler.OnReceivedSchemaListener {
        private SchemaListener() {
        }

        @Override
        public void OnReceivedSchema(String schemaUrl) {
            if (WebPageViewActivity.this.appContext != null) {
                if (!hasViewerDialog() && !WebPageViewActivity.this.schemaProcessing) {
                    WebPageViewActivity.this.showProgressFragment();
                    Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                    SchemaParseRunnable webRunnable = new SchemaParseRunnable(handler, schemaUrl);
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.submit(webRunnable);
                    // Before shutdown, isTerminated() returns false, so this always sets
                    // schemaProcessing to true. SchemaResultRunnable clears it on both of its
                    // result paths.
                    setSchemaProcessing(!executorService.isTerminated());
                    executorService.shutdown();
                    WebPageViewActivity.this.webViewUtil.wrapLoadUrl(WebPageViewActivity.this.webView, "");
                    return;
                }
                return;
            }
            LogUtil2.logTd("WebPageViewActivity", "finish WebPageViewActivity");
            WebPageViewActivity.this.finish();
        }

        @Override
        public void OnReceivedUrl(String url) {
        }
    }

    private class UrlHandler implements IWebViewURL {
        private UrlHandler() {
        }

        @Override
        public String convertUrlBeforeLoad(String url) {
            return url;
        }

        @Override
        public boolean webIfUrl(String url) {
            DomainListManager.UserAgentType userAgentType = DomainListManager.getInstance().getUserAgentType(url);
            boolean result = true;
            boolean hasBinbIntent = WebPageViewActivity.this.launchIntent.getBooleanExtra("From_Binb_Viewer", false);
            if (! BinbViewerLauncher.Companion.isAllowedNavigation(currentUrl, url)) {
                return true;
            }

            switch (userAgentType) {
                case DEFAULT_UA:
                    if (webView != null) {
                        result = webViewUtil.wrapLoadUrlByDeaultUserAgent(webView, url);
                    }
                    break;
                case CUSTOM_UA:
                    if (webView != null) {
                        // A BinB close URL reached from a non-BinB page marks the history for
                        // reset and goes back. A contact URL opened from the BinB viewer is sent
                        // to the shelf screen as a Reload_Url.
                        if (! BinbViewerLauncher.Companion.isBinbUrl(url) &&
                                url.contains(resourceBundle.getString("bibCloseUrl"))) {
                            historyResetPending = true;
                            onBackPressed();
                        } else if (hasBinbIntent &&
                                url.contains(resourceBundle.getString("contactURL"))) {
                            openContactPage(url);
                        } else {
                            webViewUtil.wrapLoadUrl(webView, url);
                        }
                    }
                    break;
                case OUTSITE_BROWER:
                    // Clears the last loading URL recorded in WebViewSettings, then opens the URL
                    // in another app, with confirmation unless the user has opted out of it.
                    if (webViewSettings != null) {
                        webViewSettings.setLastLoadingUrl(null);
                    }
                    if (!WebViewUtil.isConfirmDialog()) {
                        WebPageViewActivity.this.showConfirmDialog(url, null);
                    } else {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        WebViewUtil.startActivityIgnoreException(WebPageViewActivity.this, intent);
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

    private class SchemaResultRunnable implements Runnable {
        private Intent intent;
        private String schemaUrl;

        public SchemaResultRunnable(Intent intent, String schemaUrl) {
            this.intent = intent;
            this.schemaUrl = schemaUrl;
        }

        private void showAlertDialog() {
            int msgId;
            // An alertMsgId of -1 means no resource message was given, and the literal alertMsg
            // string is shown instead.
            if ((msgId = this.intent.getIntExtra("alertMsgId", -1)) == -1) {
                new ErrorDialog(WebPageViewActivity.this,
                        this.intent.getIntExtra("alertTitleId", -1),
                        this.intent.getStringExtra("alertMsg"),
                        this.intent.getIntExtra("alertPosiId", -1), null);
            } else {
                new ErrorDialog(WebPageViewActivity.this,
                        this.intent.getIntExtra("alertTitleId", -1), msgId,
                        this.intent.getIntExtra("alertPosiId", -1), null);
            }
        }

        /**
         * Adds the coupon source and screen name, broadcasts the shelf intent, and then brings up
         * BSFragmentActivity, the same order used by the other exits.
         */
        private void startShelfWithExtras(Intent intent_) {
            intent_.putExtra("coupon_from", ViewerContents.ContentSource.FROM_STORE);
            intent_.putExtra("firebase_screen_name", firebaseScreenName);
            WebPageViewActivity.this.appContext.sendBroadcast(intent_);
            WebPageViewActivity.this.purchaseCompleted = false;

            Intent intent_bs = new Intent(WebPageViewActivity.this.appContext, BSFragmentActivity.class);
            intent_bs.addFlags(131072);
            intent_bs.putExtra("firebase_screen_name", firebaseScreenName);
            WebPageViewActivity.this.startActivity(intent_bs);
            WebPageViewActivity.this.overridePendingTransition(2130771998, 2130771997);
            LogUtil2.logTd("WebPageViewActivity", "start of BSFragmentActivity");
        }

        @Override
        public void run() {
            if (this.intent != null) {
                if (this.intent.getBooleanExtra("Error_Dialog_Is_Show", false)) {
                    WebPageViewActivity.this.dismissProgressFragment();
                    WebPageViewActivity.this.setSchemaProcessing(false);
                    showAlertDialog();
                } else {
                    int downloadAlertFlag = 0;
                    int freeReadingFlag = 0;
                    // A parse that starts with no trial mode is treated as started from the store.
                    // That mode is kept if the download dialog path is taken.
                    if (WebPageViewActivity.this.trialReadingMode.length() == 0) {
                        WebPageViewActivity.this.trialReadingMode = "process_trial_reading_from_store";
                    }

                    MainProcessActivity.ShelfPage shelfPage = (MainProcessActivity.ShelfPage) this.intent.getSerializableExtra(
                            "primary_page");
                    if (shelfPage == MainProcessActivity.ShelfPage.DOWNLOAD_SHELF ||
                            shelfPage == MainProcessActivity.ShelfPage.SAMPLE_SHELF ||
                            shelfPage == MainProcessActivity.ShelfPage.MULTIPLE_DOWNLOAD_SHELF) {
                        GuidanceSettings.getInstance().setShowShelfGuide(true);
                        GuidanceSettings.getInstance().setShowDownloadGuide(true);
                    }

                    this.intent.putExtra("End_SearchShelf", true);
                    this.intent.putExtra("SchemaURL", this.schemaUrl);
                    this.intent.putExtra("LastUrl", WebPageViewActivity.this.currentUrl);
                    this.intent.putExtra("need_update", needUpdate());

                    applyPendingAction(this.intent);
                    // True when the store was launched by the viewer's afterreadingviewerfront
                    // action, or when it was launched with a BinB URL and is now on a special
                    // page.
                    boolean actionFromIntent = (
                            WebPageViewActivity.this.launchIntent.getAction() != null &&
                            WebPageViewActivity.this.launchIntent.getAction().equals("afterreadingviewerfront")) ||
                            (BinbViewerLauncher.Companion.isBinbUrl(
                                    WebPageViewActivity.this.launchIntent.getStringExtra("Extra_WebPageView_Url")) &&
                                    StoreManager.getInstance().isSpecialUrl(WebPageViewActivity.this.currentUrl));
                    if (actionFromIntent) {
                        if ((MainProcessActivity.ShelfPage) this.intent.getSerializableExtra("primary_page") !=
                                MainProcessActivity.ShelfPage.MULTIPLE_DOWNLOAD_SHELF) {
                            WebPageViewActivity.this.startNextBook = true;
                            this.intent.putExtra("StartActivityNextBookStartUp", WebPageViewActivity.this.startNextBook);
                        } else if (!BinbViewerLauncher.Companion.isBinbUrl(
                                WebPageViewActivity.this.launchIntent.getStringExtra("Extra_WebPageView_Url"))) {
                            WebPageViewActivity.this.startNextBook = false;
                        }

                        WebPageViewActivity.this.sendViewerEndBroadcast();
                        this.intent.putExtra("ToStore", true);
                        if (StoreManager.getInstance().isSpecialUrl(WebPageViewActivity.this.currentUrl)) {
                            String targetUrl = WebViewUtil.getBLSiteFixURLwithAff(
                                    resourceBundle.getString("protocolHttps").trim(),
                                    resourceBundle.getString("storeBandCURL").trim());
                            this.intent.putExtra("LastUrl", targetUrl);
                            WebPageViewActivity.this.trialReadingMode = "process_trial_reading_from_last_page";
                        }
                    }

                    if ((MainProcessActivity.ShelfPage) this.intent.getSerializableExtra("primary_page") ==
                            MainProcessActivity.ShelfPage.SAMPLE_SHELF) {
                        downloadAlertFlag = 1;
                    }
                    if ((MainProcessActivity.ShelfPage) this.intent.getSerializableExtra("primary_page") ==
                            MainProcessActivity.ShelfPage.FREE_READING) {
                        freeReadingFlag = 1;
                    }
                    WebPageViewActivity.this.setSchemaProcessing(false);
                    if (downloadAlertFlag == 0 && freeReadingFlag == 0) {
                        WebPageViewActivity.this.dismissProgressFragment();
                        WebPageViewActivity.this.trialReadingMode = "";
                        startShelfWithExtras(this.intent);
                    } else {
                        WebPageViewActivity.this.returnToFreeReading = actionFromIntent;
                        int statusDownloadComplete = this.intent.getIntExtra("Store_Dl_Status", -1);
                        int formatType = this.intent.getIntExtra("Format_Type", ContentFormat.UNDEFINED.getFormatType());
                        ContentFormat contentFormat = ContentFormat.of(formatType);
                        boolean contentFormatDotBook = ContentFormat.DOTBOOK.equals(contentFormat);
                        // For example, a DOTBOOK item never opens the download dialog. Any other
                        // format whose status differs from STATUS_DOWNLOAD_COMPLETE opens it, as a
                        // progress dialog for the sample shelf and as an alert for free reading.
                        boolean statusDownloadNonComplete =
                                (statusDownloadComplete != DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE.ordinal()) &&
                                (! contentFormatDotBook);
                        if (statusDownloadNonComplete) {
                            if (WebPageViewActivity.this.trialReadingMode.equals("process_trial_reading_from_last_page") ||
                                    WebPageViewActivity.this.trialReadingMode.equals("process_trial_reading_from_last_page_product_details")) {
                                this.intent.putExtra("StartActivityNextBookStartUp", false);
                            }
                            String titleId = this.intent.getStringExtra("primary_title_id");
                            String volumeNo = this.intent.getStringExtra("primary_vol_no");
                            String contentId = this.intent.getStringExtra("Shelf_contents_Id");
                            String volumeTitle = this.intent.getStringExtra("primary_vol_name");
                            Bundle bundle = new Bundle();
                            bundle.putString(DownloadProgressFragment.titleIdKey, titleId);
                            bundle.putString(DownloadProgressFragment.volNoKey, volumeNo);
                            bundle.putString(DownloadProgressFragment.titleNameKey, volumeTitle);
                            bundle.putString(DownloadProgressFragment.contentsIdKey, contentId);
                            bundle.putInt(DownloadProgressFragment.downloadTypeKey, downloadAlertFlag != 0 ?
                                    DownloadProgressFragment.dialogTypeProgress : DownloadProgressFragment.dialogTypeAlert);
                            WebPageViewActivity.this.dismissProgressFragment();
                            openViewerDialogFromIntent(this.intent, bundle);
                            WebPageViewActivity.this.purchaseCompleted = false;
                        } else {
                            if (WebPageViewActivity.this.returnToFreeReading && WebPageViewActivity.this.fromViewer == MainProcessActivity.ShelfPage.SAMPLE_SHELF_FROM_VIEWER) {
                                this.intent.putExtra("StartActivityNextBookStartUp", false);
                            }
                            WebPageViewActivity.this.dismissProgressFragment();
                            startShelfWithExtras(this.intent);
                        }
                        if (freeReadingFlag != 0 && actionFromIntent) {
                            AnalyticsTracker.getInstance().logEvent("read_next_end_page_free_all");
                        }
                    }
                }
            }
        }
    }

    private class PageProgressListener implements PageProgress {
        private final int maxProgress = 100;
        private final int hideDelayMs = 500;
        private int pendingVisibility = View.INVISIBLE;

        private PageProgressListener() {
        }

        /**
         * The four-clause test is true when the old and new URL agree on being special and on
         * being BinB. In that case the menu is rebuilt only when exactly one of them matches
         * isAirBookOrDigiplusUrl. Otherwise the menu is rebuilt and swiping is reset: going from a
         * store page to a special page, for example, turns swiping off.
         */
        @Override
        public void start(String url) {
            WebPageViewActivity.this.loadingUrl = url;
            if ((!StoreManager.getInstance().isSpecialUrl(WebPageViewActivity.this.currentUrl) || StoreManager.getInstance().isSpecialUrl(url)) && (StoreManager.getInstance().isSpecialUrl(WebPageViewActivity.this.currentUrl) || !StoreManager.getInstance().isSpecialUrl(url)) && (!BinbViewerLauncher.Companion.isBinbUrl(WebPageViewActivity.this.currentUrl) || BinbViewerLauncher.Companion.isBinbUrl(url)) && (BinbViewerLauncher.Companion.isBinbUrl(WebPageViewActivity.this.currentUrl) || !BinbViewerLauncher.Companion.isBinbUrl(url))) {
                // Only refresh the menu when moving into or out of an AirBook/Digiplus page
                if (!WebPageViewActivity.this.isAirBookOrDigiplusUrl(url) || WebPageViewActivity.this.isAirBookOrDigiplusUrl(WebPageViewActivity.this.currentUrl)) {
                    if (WebPageViewActivity.this.isAirBookOrDigiplusUrl(url)) {
                        return;
                    }
                    if (!WebPageViewActivity.this.isAirBookOrDigiplusUrl(WebPageViewActivity.this.currentUrl)) {
                        return;
                    }
                }
                WebPageViewActivity.this.currentUrl = url;
                WebPageViewActivity.this.getToolbarHelper().initMenuItems();
                WebPageViewActivity.this.getToolbarHelper().refresh();
                return;
            }
            WebPageViewActivity.this.currentUrl = url;
            WebPageViewActivity.this.getToolbarHelper().initMenuItems();
            WebPageViewActivity.this.getToolbarHelper().refresh();
            WebPageViewActivity.this.refreshLayout.setSwipeRefreshEnabled(!StoreManager.getInstance().isSpecialUrl(WebPageViewActivity.this.currentUrl) && !BinbViewerLauncher.Companion.isBinbUrl(WebPageViewActivity.this.currentUrl));
        }

        @Override
        public void progress(int progress) {
            if (getToolbarHelper().getProgressBar() != null) {
                pendingVisibility = View.VISIBLE;
                if (getToolbarHelper().getProgressBar().getVisibility() != View.VISIBLE) {
                    getToolbarHelper().getProgressBar().setVisibility(View.VISIBLE);
                }
                getToolbarHelper().getProgressBar().setProgress(progress);

                if (progress >= maxProgress) {
                    pendingVisibility = View.INVISIBLE;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (getToolbarHelper().getProgressBar().getVisibility() == View.VISIBLE) {
                                getToolbarHelper().getProgressBar().setVisibility(pendingVisibility);
                                if (pendingVisibility == View.INVISIBLE) {
                                    setRefreshIndicatorOffset(0);
                                }
                            }
                        }
                    }, hideDelayMs);
                }
            }
        }

        @Override
        public void finish(String url) {
        }
    }

    /**
     * Ends the viewer, asks the shelf to reload the given URL, and brings up BSFragmentActivity
     * without finishing this activity.
     */
    public void openContactPage(String url) {
        this.sendViewerEndBroadcast();

        Intent intent =
                new Intent(this.getPackageName() + "BSMainShelfFragmentActivity");
        intent.putExtra("Reload_Url", url);
        this.appContext.sendBroadcast(intent);

        intent = new Intent(this, BSFragmentActivity.class);
        intent.addFlags(131072);
        this.startActivity(intent);
        this.overridePendingTransition(2130771998, 2130771997);
    }

    /**
     * True only when currentUrl contains the primarySample path followed by "/1" and the account
     * is NOT_REGISTERED. With a null currentUrl it is false.
     */
    public boolean isSampleStart() {
        boolean flag = false;
        if (currentUrl != null) {
            String subUrl =
                    resourceBundle.getString("primarySample").trim() + File.separator + "1";
            if (currentUrl.contains(subUrl) &&
                    AccountManager.getInstance().getAccountStatus() ==
                            AccountManager.AccountStatus.NOT_REGISTERED) {
                return true;
            } else {
                return flag;
            }
        }
        return flag;
    }

    /**
     * Shows the progress dialog only when none is showing. commitAllowingStateLoss lets it be
     * shown from callbacks that arrive after the state has been saved.
     */
    public void showProgressFragment() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = MessageDialogFragment.newInstance(2131493112);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(progressDialog, null);
            transaction.commitAllowingStateLoss();
        }
    }

    public void dismissProgressFragment() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * Called by the receiver for the afterreadingviewer broadcast. The Contents_Id, Book_TitleId
     * and Book_VolumeNo extras must be present because toString is called on them. A domain list
     * update is scheduled if one is needed.
     */
    void handleNewViewerIntent(Intent intent) {
        this.launchIntent = intent;
        if (intent.getStringExtra("Extra_WebPageView_Url") != null) {
            this.currentUrl = this.launchIntent
                    .getStringExtra("Extra_WebPageView_Url")
                    .toString();
        }

        this.lastUrl = this.currentUrl;
        if (!this.trialReadingMode.equals("process_trial_reading_from_store")) {
            this.historyResetPending = true;
        }
        this.contentsId = this.launchIntent.getStringExtra("Contents_Id").toString();
        this.titleId = this.launchIntent.getStringExtra("Book_TitleId").toString();
        this.volumeNo = this.launchIntent.getStringExtra("Book_VolumeNo").toString();

        if (this.handler == null && DomainListManager.getInstance().needsUpdate()) {
            startHandlerRunnable();
        }

        // With no trial mode, the URL is loaded. Otherwise, a URL equal to the WebView's current
        // page keeps the mode only if it contains "finish-reading". A different URL is loaded and
        // the mode is cleared, and a null URL also clears it.
        if (this.trialReadingMode.length() == 0) {
            this.webViewUtil.wrapLoadUrl(this.webView, currentUrl);
        } else {
            String testUrl = this.currentUrl;
            boolean flag = false;
            if (testUrl != null) {
                if (testUrl.equals(webView.getUrl())) {
                    flag = this.currentUrl.contains("finish-reading");
                } else {
                    this.webViewUtil.wrapLoadUrl(this.webView, this.currentUrl);
                }
            }
            if (!flag) {
                this.trialReadingMode = "";
            }
        }
        this.returnToFreeReading = false;
    }

    public BaseMenuBar getToolbarHelper() {
        if (this.toolbarHelper == null) {
            setupToolbar(2131493157);
        }
        return this.toolbarHelper;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        LogUtil2.logTagged("WebPageViewActivity", "start");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil2.logTagged("WebPageViewActivity", "start");
        // Saves the page URL under "url", and onRestoreInstanceState puts it back into currentUrl.
        outState.putString("url", this.currentUrl);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil2.logTagged("WebPageViewActivity", "start");
        this.currentUrl = savedInstanceState.getString("url");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            setTheme(new ThemeHelper().getThemeResId());
            super.onCreate(savedInstanceState);
            PermissionHelper.PermissionState permissionState = PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions());
            if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != permissionState) {
                LogUtil2.logTd("WebPageViewActivity", "finish WebPageViewActivity");
                finish();
                return;
            }
            CommonEnvironment.initialize(this);
            this.appContext = this;
            LogUtil2.logTagged("WebPageViewActivity", "WebPageView activity start!");
            this.launchIntent = getIntent();
            if (savedInstanceState != null) {
                // The double negation means the launch action equals afterreadingviewerfront.
                if (!(this.launchIntent.getAction() == null ||
                        !this.launchIntent.getAction().equals("afterreadingviewerfront"))) {
                    sendViewerEndBroadcast();
                }
                LogUtil2.logTd("WebPageViewActivity", "finish WebPageViewActivity");
                finish();
                return;
            }
            if (this.launchIntent.getStringExtra("Extra_WebPageView_Url") != null) {
                this.currentUrl = this.launchIntent
                        .getStringExtra("Extra_WebPageView_Url")
                        .toString();
            }

            if (this.launchIntent.getStringExtra("Extra_WebPageView_Url") != null) {
                this.lastUrl = this.launchIntent.getStringExtra("Extra_WebPageView_Url").toString();
            }
            this.fromViewer = (MainProcessActivity.ShelfPage) this.launchIntent.getSerializableExtra("From_Viewer");
            if (isFromViewer() || BinbViewerLauncher.Companion.isBinbUrl(this.currentUrl)) {
                this.contentsId = this.launchIntent.getStringExtra("Contents_Id").toString();
                this.titleId = this.launchIntent.getStringExtra("Book_TitleId").toString();
                this.volumeNo = this.launchIntent.getStringExtra("Book_VolumeNo").toString();
            }
            // Launched from the viewer, the store is marked active in the VIEWER_STARTING phase,
            // and the FailFinishReading suffix is appended to the page URL and to lastUrl.
            if (!(this.launchIntent.getAction() == null ||
                    !this.launchIntent.getAction().equals("afterreadingviewerfront"))) {
                StoreManager.getInstance().setActive(true);
                StoreManager.getInstance().setState(StoreManager.ViewerPhase.VIEWER_STARTING);

                this.currentUrl = this.currentUrl +
                        resourceBundle.getString("FailFinishReading").trim();
                this.lastUrl = this.currentUrl;
            }
            // The toolbar sets the content view, so it has to come before the WebView and refresh
            // layout are looked up.
            setupToolbar(2131493157);
            this.webView = (WebView) findViewById(2131296281);
            this.webView.setBackgroundColor(0xFFFFFFFF);
            this.refreshLayout = (ShelfSwipeRefreshLayout) findViewById(2131296280);
            setupPullToRefresh();
            this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

            boolean mf = this.launchIntent.getBooleanExtra("From_Binb_Viewer", false);
            this.webView.setTag(mf);
            this.webViewUtil = new WebViewUtil();

            // Handles six package-scoped actions. endapp either finishes the activity or, when the
            // viewer is not starting, the activity is not on top and it has resumed, blanks the
            // store with the dummy page. afterreadingviewer loads the new viewer page. EndVierwew
            // resets the viewer phase and may queue a history reset to the store top. The
            // remaining three open the shelf normally, confirm a free-reading exit, or blank the
            // WebView.
            this.endAppReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent receivedIntent) {
                    if (receivedIntent.getAction().equals(getPackageName() + "endapp")) {
                        if (receivedIntent.getBooleanExtra("endapptrue", false)) {
                            launchIntent = receivedIntent;
                            LogUtil2.logTd("WebPageViewActivity", "finish WebPageViewActivity");
                            finish();
                        } else {
                            if (StoreManager.getInstance().getState() != StoreManager.ViewerPhase.VIEWER_STARTING &&
                                    ShelfUtil.isTopInTask(WebPageViewActivity.this) != 1 && resumed) {
                                currentUrl = "";
                                lastUrl = "";
                                ReadingSamplePreference.getInstance().setLastUrl("");
                                ReadingSamplePreference.getInstance().saveLastUrl(context);
                                userChanged = false;
                                currentUrl = dummyPageUrl;
                                webViewUtil.wrapLoadUrl(webView, dummyPageUrl);
                            }
                        }
                    }
                    if (receivedIntent.getAction().equals(getPackageName() + "afterreadingviewer")) {
                        StoreManager.getInstance().setActive(true);
                        StoreManager.getInstance().setState(StoreManager.ViewerPhase.VIEWER_STARTING);
                        handleNewViewerIntent(receivedIntent);
                    }
                    if (receivedIntent.getAction().equals(getPackageName() + "EndVierwew")) {
                        StoreManager.getInstance().setState(StoreManager.ViewerPhase.INIT);
                        StoreManager.getInstance().setActive(false);

                        // A plain viewer end that does not go to the store sets lastUrl to the
                        // store top, marks the history for reset, and enters VIEWER_FINISHL. The
                        // next finished page then moves the phase back to INIT.
                        if (!receivedIntent.getBooleanExtra("ToStore", false) &&
                                launchIntent != null && launchIntent.getAction() != null &&
                                !launchIntent.getAction().equals(getPackageName() + "endapp") &&
                                webView != null) {
                            lastUrl = WebViewUtil.getBLSiteFixURLwithAff(
                                    resourceBundle.getString("protocolHttps").trim(),
                                    resourceBundle.getString("storeBandCURL").trim());
                            historyResetPending = true;
                            StoreManager.getInstance().setState(StoreManager.ViewerPhase.VIEWER_FINISHL);
                        }
                    } else if (receivedIntent.getAction().equals(getPackageName() + "StartUpLocalPushStartViewer")) {
                        if (viewerDialog != null) {
                            viewerDialog.onDialogClosed();
                            viewerDialog = null;
                        }
                        startShelfNormal();
                    } else if (receivedIntent.getAction().equals(getPackageName() + "End_After_Reading_Page")) {
                        new ErrorDialog(
                                WebPageViewActivity.this, 2131886432,
                                WebPageViewActivity.this.getApplicationContext().getString(2131886536), 2131886156,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        startShelfFreeReading();
                                    }
                                }, null, false, true);

                    } else if (receivedIntent.getAction().equals(getPackageName() + "EndViewerClearAfterReading")) {
                        webViewUtil.wrapLoadUrl(webView, "");
                    }
                }
            };
            String[] endAppAction = new String[]{
                    getPackageName() + "endapp",
                    getPackageName() + "afterreadingviewer",
                    getPackageName() + "EndVierwew",
                    getPackageName() + "StartUpLocalPushStartViewer",
                    getPackageName() + "End_After_Reading_Page",
                    getPackageName() + "EndViewerClearAfterReading"};
            new ActionReceiverRegistrar(this, this.endAppReceiver).register(endAppAction, true);

            if (this.handler == null && DomainListManager.getInstance().needsUpdate()) {
                startHandlerRunnable();
            }
            setupWebInterface();
            // A value of 1 covers the page with the offline overlay. Tapping the overlay, the menu
            // or the back key hides it.
            if (this.launchIntent.getIntExtra("Extra_Web_Mask_View_Request", 0) == 1) {
                this.maskView = (FrameLayout) findViewById(2131296288);
                this.maskView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
                            maskView.setVisibility(View.GONE);
                        }
                    }
                });
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                OfflineIconView flView = new OfflineIconView(this);
                this.maskView.addView(flView, param);
                this.maskView.setVisibility(View.VISIBLE);
            }

            boolean refreshEnable = !StoreManager.getInstance().isSpecialUrl(this.currentUrl) &&
                    ! BinbViewerLauncher.Companion.isBinbUrl(this.currentUrl);
            this.refreshLayout.setSwipeRefreshEnabled(refreshEnable);

            this.loginUrl = WebViewUtil.getBLSiteFixURL(
                    resourceBundle.getString("protocolHttps").trim(),
                    resourceBundle.getString("loginURL").trim());
            this.loginCompleteUrl = WebViewUtil.getBLSiteFixURL(
                    resourceBundle.getString("protocolHttps").trim(),
                    resourceBundle.getString("loginCompleteURL").trim());
        } catch (SecurityException e) {
        }
        updateSwipeRefreshState(this.currentUrl);
        readFinishReadingExtra();
    }

    private class ViewerMenuCallback implements MenuCallback {
        private ViewerMenuCallback() {
        }

        @Override
        public String getTitle() {
            ArrayList<String> searchUrlList = new ArrayList<String>();
            searchUrlList.add("logout");
            searchUrlList.add("quitComplete");
            if (WebViewUtil.isContainsURL(currentUrl, searchUrlList)) {
                return getString(2131886162);
            }
            return null;
        }

        @Override
        public ArrayList getItems() {
            ArrayList<MenuItemState> menuItemStateList = new ArrayList<MenuItemState>();
            ArrayList<String> searchUrlList = new ArrayList<String>();
            searchUrlList.add("logout");
            searchUrlList.add("quitComplete");

            if (WebViewUtil.isContainsURL(currentUrl, searchUrlList)) {
                menuItemStateList.add(new MenuItemState(13, true));
                menuItemStateList.add(new MenuItemState(1, true));
                return menuItemStateList;
            }

            Intent intent = getIntent();
            // This also refreshes the shared fromViewer field from the current intent, which later
            // exit methods rely on.
            fromViewer = (MainProcessActivity.ShelfPage) intent.getSerializableExtra("From_Viewer");
            if (StoreManager.getInstance().isSpecialUrl(currentUrl) && !isSampleStart()) {
                menuItemStateList.add(new MenuItemState(13, true));
                if (isFreeReading()) {
                    menuItemStateList.add(new MenuItemState(25, true));
                } else {
                    menuItemStateList.add(new MenuItemState(20, true));
                }
                menuItemStateList.add(new MenuItemState(19, true));

                if (!StoreManager.getInstance().isSampleContent(contentsId)) {
                    // queryStatus gives the next volume number. Only a positive number adds items
                    // 18 and 21. For example, 12 makes volumeNoPadded "012", which
                    // startShelfDownload later sends.
                    Object[] objArr = new Object[1];
                    int nextVolumeNo = StoreManager.getInstance().queryStatus(titleId, volumeNo);
                    objArr[0] = Integer.valueOf(nextVolumeNo);
                    volumeNoPadded = String.format("%03d", objArr);
                    if (nextVolumeNo > 0) {
                        menuItemStateList.add(new MenuItemState(18, true));
                        menuItemStateList.add(new MenuItemState(21, true));
                    }
                }
            } else {
                if (!isAirBookOrDigiplusUrl(currentUrl)) {
                    menuItemStateList.add(new MenuItemState(0, true));
                }
                if ((intent.getAction() == null ||
                        !intent.getAction().equals("afterreadingviewerfront")) &&
                        isFromViewer() && DeviceUtil.isTabletMode(WebPageViewActivity.this)) {
                    menuItemStateList.add(new MenuItemState(17, true));
                }
                if (WebViewUtil.isContainsURL(lastUrl, "memberInput") && !userChanged) {
                    return menuItemStateList;
                }
                menuItemStateList.add(new MenuItemState(3, true));
                menuItemStateList.add(new MenuItemState(27, true));
                return menuItemStateList;
            }
            return menuItemStateList;
        }

        @Override
        public void onItemSelected(int id) {
            if (maskView != null && maskView.getVisibility() == View.VISIBLE) {
                maskView.setVisibility(View.GONE);
            }
            if (hasViewerDialog()) {
                return;
            }

            switch (id) {
                case 0:
                    if (!WebViewUtil.isContainsURL(lastUrl, "memberInput") || userChanged) {
                        openBandCPage();
                    }
                    return;
                case 3:
                    if (!deviceDeleting) {
                        AnalyticsTracker.getInstance().logEvent("tap_bookshelf_icon");
                        // endSearchShelf is true only during this call, so only this route sends
                        // End_SearchShelf as true.
                        endSearchShelf = true;
                        finishToShelf();
                        endSearchShelf = false;
                    }
                    return;
                case 6:
                    AnalyticsTracker.getInstance().logEvent("tap_various_services");
                    toggleDashboard();
                    return;
                case 13:
                case 20:
                case 25:
                    ArrayList<String> terms = new ArrayList<String>();
                    terms.add("logout");
                    terms.add("quitComplete");
                    if (WebViewUtil.isContainsURL(currentUrl, terms)) {
                        ShelfUtil.restartToSplash(WebPageViewActivity.this);
                        return;
                    }
                    AnalyticsTracker.getInstance().logEvent("close_finishreading");
                    startShelfFreeReading();
                    return;
                case 27:
                    LogUtil2.logTd("StoreSearch", "\u30b9\u30c8\u30a2\u691c\u7d22\u30bf\u30c3\u30d7");

                    Bundle bundle = new Bundle();
                    bundle.putString("select_from", "icon");
                    AnalyticsTracker.getInstance().logEvent("search_begin", bundle);

                    openSearchPage();
                    return;
                case 17:
                    startShelfFromStore();
                    return;
                case 18:
                    startShelfDownload();
                    return;
                case 19:
                    // When the viewer page is the last URL, the viewer is reopened in the WebView
                    // with a history reset. Otherwise the user goes to the after-reading shelf.
                    if (BinbViewerLauncher.Companion.isBinbUrl(lastUrl)) {
                        if (webView != null) {
                            historyResetPending = true;
                            updateSwipeRefreshState(lastUrl);
                            webViewUtil.wrapLoadUrl(webView, lastUrl);
                        }
                        return;
                    }
                    startShelfAfterReading();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ArrayList<String> searchUrlList = new ArrayList<String>();
        searchUrlList.add("logout");
        searchUrlList.add("quitComplete");
        // No options menu is created on logout pages, or on the member input page before the user
        // has changed.
        if (WebViewUtil.isContainsURL(currentUrl, searchUrlList) ||
                (WebViewUtil.isContainsURL(lastUrl, "memberInput") && !userChanged)) {
            return false;
        }
        getMenuInflater().inflate(2131623936, menu);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.launchIntent = intent;
        // Unlike handleNewViewerIntent, missing ids fall back to "0" here. Setting
        // newIntentReceived makes onResume run onRestart, which loads the new URL.
        this.contentsId = intent.getStringExtra("Contents_Id") == null ? "0" : this.launchIntent.getStringExtra("Contents_Id");
        this.titleId = this.launchIntent.getStringExtra("Book_TitleId") == null ? "0" : this.launchIntent.getStringExtra("Book_TitleId");
        String volumeNo = this.launchIntent.getStringExtra("Book_VolumeNo");
        if (volumeNo == null) {
            volumeNo = "0";
        } else {
            volumeNo = this.launchIntent.getStringExtra("Book_VolumeNo");
        }
        this.volumeNo = volumeNo;
        this.fromViewer = (MainProcessActivity.ShelfPage) this.launchIntent.getSerializableExtra("From_Viewer");
        this.newIntentReceived = true;
        this.returnToFreeReading = false;
        readFinishReadingExtra();

        if (Build.VERSION.SDK_INT < 30) {
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    onSystemUiVisibilityChanged(decorView, visibility);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.exceptionOccurred = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the viewer page was the last URL and a next book is pending, this broadcasts
        // EndVierwew with the next-book flag and the shelf key, which defaults to 0, and moves
        // lastUrl to the current page.
        if (BinbViewerLauncher.Companion.isBinbUrl(this.lastUrl) &&
                this.startNextBook) {
            this.startNextBook = false;
            this.lastUrl = this.currentUrl;

            Intent intent =
                    new Intent(this.getPackageName() + "EndVierwew");
            intent.putExtra("StartActivityNextBookStartUp", true);
            intent.putExtra("SHELF_UNIQUE_KEY", this.launchIntent
                    .getLongExtra("SHELF_UNIQUE_KEY", 0L));
            this.appContext.sendBroadcast(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.pageCategory = "";
    }

    public String getFirebaseScreenName() {
        return this.firebaseScreenName;
    }

    /**
     * Item ids are menu resource ids. A NOT_REGISTERED account sets guestMenu, which is cleared
     * again if the viewer shelf item is added (not launched by afterreadingviewerfront, from the
     * viewer, not in tablet mode). One item is always added, and two more are added for a
     * CORRECT_ACCOUNT.
     */
    public ArrayList buildMenuItems() {
        ArrayList menuItemStateList = new ArrayList<>();
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager.getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED) {
            this.guestMenu = true;
        }

        Intent intent = getIntent();
        if ((intent.getAction() == null || !intent.getAction().equals("afterreadingviewerfront")) &&
                isFromViewer() &&
                !DeviceUtil.isTabletMode(this)) {
            menuItemStateList.add(new MenuItemState(2131296885, true));
            this.guestMenu = false;
        }

        menuItemStateList.add(new MenuItemState(2131296879, true));

        if (accountManager.getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT) {
            menuItemStateList.add(new MenuItemState(2131296880, true));
            menuItemStateList.add(new MenuItemState(2131296902, true));
        }
        return menuItemStateList;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        getToolbarHelper().populateMenu(menu);
        boolean result = true;

        // On a special page that is not a sample start, the toolbar's own items are used and none
        // of the items below are shown.
        if (!(this.webView == null || !StoreManager.getInstance().isSpecialUrl(this.currentUrl) || isSampleStart())) {
            return true;
        }

        ArrayList menuItemStateList = buildMenuItems();
        if (menuItemStateList.size() > 0) {
            for (int index = 0; index < menuItemStateList.size(); index++) {
                int itemId = ((MenuItemState) menuItemStateList.get(index)).getId();
                menu.findItem(itemId).setVisible(true);
                // The login item stays visible but is disabled while the override flag is set or a
                // download is waiting.
                if (itemId == 2131296880 &&
                        (CommonEnvironment.getOverrideFlag() ||
                        DownloadManager.getInstance().isWaiting())) {
                    menu.findItem(itemId).setEnabled(false);
                }
            }
        } else if (!this.guestMenu) {
            result = false;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (hasViewerDialog() && this.viewerDialog.getDialog().isShowing()) {
                this.viewerDialog.onDialogClosed();
            }
            this.viewerDialog = null;
            if (this.webViewSettings != null) {
                this.webViewSettings.finish();
                this.webViewSettings = null;
            }
            if (this.webView != null) {
                this.webView.stopLoading();
                this.webView.setWebChromeClient(null);
                this.webView.setWebViewClient(null);
                unregisterForContextMenu(this.webView);
                this.webView.destroy();
                this.webView = null;
            }
            if (this.endAppReceiver != null) {
                unregisterReceiver(this.endAppReceiver);
                this.endAppReceiver = null;
            }
            this.refreshLayout = null;
            if (!this.regionError) {
                ReadingSamplePreference.getInstance().setLastUrl("");
                ReadingSamplePreference.getInstance().saveLastUrl(this);
            }
            StoreManager.getInstance().setState(StoreManager.ViewerPhase.INIT);
            RequestMonitorLogger.recordCrashlyticsLog();
            if (this.webIfHandler != null) {
                this.webIfHandler.initListener();
                this.webIfHandler = null;
            }
        } catch (SecurityException e) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        dismissProgressFragment();
        // Restores the page URL from the saved last URL, parsed and rebuilt with the affiliate
        // site URL, and falls back to the store top when none is saved or the URL is malformed.
        // After this, previousUrl is never null.
        if (this.currentUrl == null) {
            String savedUrl = ReadingSamplePreference.getInstance().getLastUrl();
            if (savedUrl != null) {
                try {
                    this.currentUrl = WebViewUtil.getBLSiteURLwithAff(new URL(savedUrl));
                } catch (MalformedURLException e) {
                    LogUtil2.logError("showStore() catched exception:" + e);
                    this.currentUrl = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(),
                            resourceBundle.getString("storeBandCURL").trim());
                }
            } else {
                this.currentUrl = WebViewUtil.getBLSiteFixURLwithAff(resourceBundle.getString("protocolHttps").trim(),
                        resourceBundle.getString("storeBandCURL").trim());
            }
        }
        String previousUrl = this.currentUrl;
        String intentUrl;
        if (this.launchIntent.getStringExtra("Extra_WebPageView_Url") != null) {
            intentUrl = this.launchIntent.getStringExtra("Extra_WebPageView_Url").toString();
        } else {
            intentUrl = "";
        }
        // A new intent replaces both currentUrl and lastUrl with its URL. An intent without the
        // URL extra sets both to "".
        if (this.newIntentReceived && !intentUrl.equals(this.currentUrl)) {
            this.currentUrl = intentUrl;
            this.lastUrl = intentUrl;
        }
        this.fromViewer = (MainProcessActivity.ShelfPage) this.launchIntent.getSerializableExtra("From_Viewer");
        if (this.handler == null && DomainListManager.getInstance().needsUpdate()) {
            startHandlerRunnable();
        }
        if (isFromViewer() || BinbViewerLauncher.Companion.isBinbUrl(this.currentUrl)) {
            if (this.launchIntent.getStringExtra("Contents_Id") != null) {
                this.contentsId = this.launchIntent.getStringExtra("Contents_Id");
            }
            if (this.launchIntent.getStringExtra("Book_TitleId") != null) {
                this.titleId = this.launchIntent.getStringExtra("Book_TitleId");
            }
            if (this.launchIntent.getStringExtra("Book_VolumeNo") != null) {
                this.volumeNo = this.launchIntent.getStringExtra("Book_VolumeNo");
            }
        }
        // Decides whether the page is reloaded. Coming back from the viewer, lastUrl is loaded
        // unless the previous page was special. A changed URL is loaded. The reload extra loads
        // the page but keeps its history. In every other case the page is reloaded only when the
        // WebView is showing a local error page.
        boolean reloaded;
        if (this.newIntentReceived && this.launchIntent.getAction() != null
                && this.launchIntent.getAction().equals("afterreadingviewerfront")) {
            if (StoreManager.getInstance().isSpecialUrl(previousUrl)) {
                reloaded = false;
            } else {
                this.webViewUtil.wrapLoadUrl(this.webView, this.lastUrl);
                reloaded = true;
            }
        } else if (!previousUrl.equals(this.currentUrl)) {
            this.webViewUtil.wrapLoadUrl(this.webView, this.currentUrl);
            reloaded = true;
        } else if (this.newIntentReceived && this.launchIntent.getBooleanExtra("Extra_WebPageView_Url_reload", false)) {
            this.webViewUtil.wrapLoadUrl(this.webView, this.currentUrl);
            reloaded = false;
        } else {
            WebBackForwardList backForwardList = this.webView.copyBackForwardList();
            if (backForwardList == null || backForwardList.getCurrentItem() == null) {
                reloaded = false;
            } else {
                String url = backForwardList.getCurrentItem().getUrl();
                if (url == null || (!url.equals(errorPageUrl) && !url.equals(bibErrorPageUrl))) {
                    reloaded = false;
                } else {
                    this.webViewUtil.wrapLoadUrl(this.webView, this.currentUrl);
                    reloaded = true;
                }
            }
        }
        updateSwipeRefreshState(this.currentUrl);
        // A reload leaves a history reset pending. For example, going from page A to intent URL B
        // loads B, and B's history is cleared once it finishes.
        if (reloaded) {
            this.historyResetPending = true;
        }
        this.newIntentReceived = false;
    }

    @Override
    protected void onResume() {
        // onRestart is replayed for new intents so that the URL and ids they carry are applied
        // when resuming.
        if (this.newIntentReceived) {
            onRestart();
        }
        super.onResume();

        // A download dialog that needs a retry is replaced by a confirm dialog; its wording
        // depends on whether an error message exists. Confirming reopens the download with the
        // saved result intent and arguments.
        if (this.viewerDialog != null && this.viewerDialog.isRetryRequired()) {
            ConfirmDialog confirmDialog;
            final Intent resultIntent = this.viewerDialog.getResultIntent();
            final Bundle arguments = this.viewerDialog.getArguments();

            if (this.viewerDialog.getErrorMessage().length() == 0) {
                confirmDialog = new ConfirmDialog(this, 2131886498, 2131886499,
                        2131886500, 2131886157,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openViewerDialogFromIntent(resultIntent, arguments);
                            }
                        }, null);
            } else {
                confirmDialog = new ConfirmDialog(this, 2131886541, 2131886542,
                        2131886500, 2131886157,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                openViewerDialogFromIntent(resultIntent, arguments);
                            }
                        }, null);
            }
            this.viewerDialog.dismissSafely();
            this.viewerDialog = null;
        }

        this.resumed = true;
        String string = getPageCategory();
        if (!this.pageCategory.equals(string)) {
            this.pageCategory = string;
        }

        getToolbarHelper().initMenuItems();
        updateSwipeRefreshState(this.currentUrl);
        if (this.handler == null && DomainListManager.getInstance().needsUpdate()) {
            startHandlerRunnable();
        }
        sendFinishReadingAnalytics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar helper handles its own items first, and only the remaining ids are handled
        // here.
        if (getToolbarHelper().handleMenuItem(menuItem)) {
            return true;
        }
        if (this.maskView != null && this.maskView.getVisibility() == View.VISIBLE) {
            this.maskView.setVisibility(View.GONE);
        }

        switch (menuItem.getItemId()) {
            case 2131296880:
                AnalyticsTracker.getInstance().logEvent("view_login");
                openMyPage();
                break;
            case 2131296885:
                startShelfFromStore();
                break;
            case 2131296902:
                openHelpPage();
                break;
            case 2131296907:
                openMemberInputPage();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        AccountManager accountManager = AccountManager.getInstance();
        ArrayList<String> urlList = new ArrayList<String>();
        urlList.add("memberInformationConfirm");
        urlList.add("licenseComment");
        urlList.add("personalInfoPolicy");
        if (!accountManager.hasCorrectAccount() && !WebViewUtil.isContainsURL(this.currentUrl, urlList)) {
            ShelfUtil.restartToSplash(this);
            return;
        }

        if (this.loadingUrl != null && this.loadingUrl.endsWith("/purchase/bitcash")) {
            Bundle bundle = new Bundle();
            bundle.putString("place_uid", "bitcash_" + accountManager.getUserId());
            AnalyticsTracker.getInstance().logEvent("bug_check", bundle);
        }

        if (this.deviceDeleting) {
            return;
        }
        if (this.maskView != null && this.maskView.getVisibility() == View.VISIBLE) {
            this.maskView.setVisibility(View.GONE);
        } else {
            // Skip the local error page and the purchase complete page when going back
            int steps = -1;
            if (this.webView.getUrl() != null &&
                    (this.webView.getUrl().equals(errorPageUrl) ||
                            this.webView.getUrl().equals(dummyPageUrl) ||
                            this.webView.getUrl().equals(bibErrorPageUrl))) {
                steps = -2;
            }

            if (this.purchaseCompleteUrl.equals(getHistoryUrl(steps))) {
                steps--;
            }

            try {
                String string = resourceBundle.getString("bibCloseUrl");
                if (this.currentUrl != null && this.currentUrl.contains(string)) {
                    // While the current page is a BinB close page, consecutive close pages further
                    // back are skipped as well, until an entry without the marker, or no entry at
                    // all, is reached.
                    while (this.webView.canGoBackOrForward(steps)) {
                        String history = getHistoryUrl(steps);
                        if (history == null || !history.contains(string)) {
                            break;
                        } else {
                            steps--;
                        }
                    }
                }
            } catch (MissingResourceException e) {
                LogUtil2.logForced("Resource 'bibCloseUrl' not found.");
            }
            // With no usable back entry, or a reset pending, the user leaves: from a BinB close
            // page to the shelf; when the store is inactive to free reading or the shelf; when it
            // is active to the after-reading shelf. Otherwise the user agent is set for the target
            // entry before going back.
            if (!this.webView.canGoBackOrForward(steps) || this.historyResetPending) {
                if (this.currentUrl.contains(resourceBundle.getString("bibCloseUrl"))) {
                    finishToShelf();
                } else if (!StoreManager.getInstance().isActive()) {
                    if (this.returnToFreeReading) {
                        this.returnToFreeReading = false;
                        startShelfFreeReading();
                    } else {
                        finishToShelf();
                    }
                } else {
                    startShelfAfterReading();
                }
            } else {
                setUserAgentForIndex(steps);
                this.webView.goBackOrForward(steps);
            }
        }
    }

    private boolean needUpdate() {
        return this.purchaseCompleted;
    }

    /**
     * Returns "" for a null or FAQ URL, "EndReadBookWebView" for a special page and "StoreWebView"
     * for any other page.
     */
    private String getPageCategory() {
        String url = this.currentUrl;
        return url != null && !WebViewUtil.checkFAQUrl(url)
                ? StoreManager.getInstance().isSpecialUrl(this.currentUrl) ? "EndReadBookWebView" : "StoreWebView" : "";
    }

    /**
     * BinB pages always get the default user agent. Other pages get the type DomainListManager
     * reports for them, and unlisted types leave the user agent unchanged.
     */
    private void setUserAgentForIndex(int index) {
        String historyUrl = getHistoryUrl(index);
        DomainListManager.UserAgentType userAgentType;
        if (BinbViewerLauncher.Companion.isBinbUrl(historyUrl)) {
            userAgentType = DomainListManager.UserAgentType.DEFAULT_UA;
        } else {
            userAgentType = DomainListManager.getInstance().getUserAgentType(historyUrl);
        }

        switch (userAgentType) {
            case CUSTOM_UA:
                this.webViewUtil.setUserAgent(this.webView);
                break;

            case DEFAULT_UA:
                this.webViewUtil.setDefaultUserAgent(this.webView);
                break;
            default:
                break;
        }
    }

    /**
     * Like startShelfFromStore but without the viewer end broadcast, and with
     * actionendafterreadingfromviewer added so the shelf knows reading ended in the store.
     */
    private void startShelfAfterReading() {
        Intent intent = new Intent(getPackageName() + "BSMainShelfFragmentActivity");
        intent.putExtra("Store_State", DisplayMode.NORMAL);

        intent.putExtra("primary_page", this.fromViewer);
        intent.putExtra("primary_title_id", this.titleId);
        intent.putExtra("primary_vol_no", this.volumeNo);
        intent.putExtra("Shelf_contents_Id", this.contentsId);
        intent.putExtra("need_update", needUpdate());
        intent.putExtra("actionendafterreadingfromviewer", true);
        applyPendingAction(intent);
        if (isFromViewer()) {
            if (AccountManager.getInstance().getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED) {
                intent.putExtra("ToStore", true);
            }
        }
        this.appContext.sendBroadcast(intent);
        this.purchaseCompleted = false;
        intent = new Intent(this, BSFragmentActivity.class);
        intent.addFlags(131072);

        startActivity(intent);
        overridePendingTransition(2130771998, 2130771997);
        LogUtil2.logTd("WebPageViewActivity", "start of BSFragmentActivity");
    }

    /**
     * startNextBook is true while the viewer end and shelf broadcasts are sent. Afterwards it
     * holds whether lastUrl is a BinB page, and onStop may then send EndVierwew. The WebView is
     * blanked and a progress dialog is shown during the switch.
     */
    private void startShelfDownload() {
        this.startNextBook = true;
        sendViewerEndBroadcast();
        Intent intent = new Intent(getPackageName() + "BSMainShelfFragmentActivity");
        intent.putExtra("primary_page", MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
        intent.putExtra("primary_title_id", this.titleId);
        intent.putExtra("primary_vol_no", this.volumeNoPadded);
        intent.putExtra("Shelf_contents_Id", this.contentsId);
        intent.putExtra("need_update", needUpdate());
        intent.putExtra("StartActivityNextBookStartUp", this.startNextBook);
        intent.putExtra("LastUrl", "");
        this.webViewUtil.wrapLoadUrl(this.webView, "");
        showProgressFragment();
        this.appContext.sendBroadcast(intent);
        this.purchaseCompleted = false;

        overridePendingTransition(2130771998, 2130771997);
        intent = new Intent(this, BSFragmentActivity.class);
        intent.addFlags(131072);
        startActivity(intent);
        overridePendingTransition(2130771998, 2130771997);

        this.startNextBook = BinbViewerLauncher.Companion.isBinbUrl(this.lastUrl);
        LogUtil2.logTd("WebPageViewActivity", "start of BSFragmentActivity");
    }

    /**
     * Clears the trial mode and blanks the WebView. Free-reading launches go back to the
     * FREE_READING_FROM_VIEWER page, and all other launches go to no specific page.
     */
    private void startShelfFreeReading() {
        this.trialReadingMode = "";
        sendViewerEndBroadcast();
        Intent intent = new Intent(getPackageName() + "BSMainShelfFragmentActivity");
        applyPendingAction(intent);
        intent.putExtra("Store_State", DisplayMode.NORMAL);

        if (isFreeReading()) {
            intent.putExtra("primary_page", MainProcessActivity.ShelfPage.FREE_READING_FROM_VIEWER);
        } else {
            intent.putExtra("primary_page", MainProcessActivity.ShelfPage.NONE);
        }

        intent.putExtra("Shelf_contents_Id", "");
        intent.putExtra("LastUrl", "");
        this.webViewUtil.wrapLoadUrl(this.webView, "");

        intent.putExtra("need_update", needUpdate());
        if (isFromViewer()) {
            if (AccountManager.getInstance().getAccountStatus() != AccountManager.AccountStatus.NOT_REGISTERED) {
                intent.putExtra("ToStore", true);
            }
        }
        this.appContext.sendBroadcast(intent);
        this.purchaseCompleted = false;
        intent = new Intent(this, BSFragmentActivity.class);
        intent.addFlags(131072);

        startActivity(intent);
        overridePendingTransition(2130771998, 2130771997);
        LogUtil2.logTd("WebPageViewActivity", "start of BSFragmentActivity");
    }

    private void sendViewerEndBroadcast() {
        Intent intent = new Intent(getPackageName() + "viewer_end");
        intent.putExtra("StartActivityNextBookStartUp", startNextBook);
        this.appContext.sendBroadcast(intent);
    }

    /**
     * Config strings are joined into regular expressions without quoting, so a "." in the host or
     * path matches any character. A null URL returns false.
     */
    private boolean isAirBookOrDigiplusUrl(String url) {
        String serverHost = ServerConfig.getInstance().getServerHost().trim();

        String airBookShelfURL = resourceBundle.getString("AirBookShelfURL").trim();
        String airBookLandingURL = resourceBundle.getString("AirBookLandingPageURL").trim();
        String digiplusURL = resourceBundle.getString("DigiplusURL").trim();
        String digiplusLandingURL = resourceBundle.getString("DigiplusLandingURL").trim();
        String digiplusCouponURL = resourceBundle.getString("DigiplusCouponURL").trim();
        if ((url == null ||
                !(url.matches(".*" + serverHost + airBookShelfURL + ".*") ||
                        url.matches(".*" + serverHost + airBookLandingURL + ".*"))) &&
                (url == null || !(url.matches(".*" + serverHost + digiplusURL + ".*") ||
                        url.matches(".*" + serverHost + digiplusLandingURL + ".*") ||
                        url.matches(".*" + serverHost + digiplusCouponURL + ".*")))) {
            return false;
        }
        return true;
    }

    /**
     * The index is relative to the current entry: with current index 3, -2 reads entry 1. An index
     * outside the list yields no item, and "" is returned.
     */
    private String getHistoryUrl(int index) {
        WebBackForwardList backForwardList = this.webView.copyBackForwardList();
        WebHistoryItem item = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + index);
        if (item != null) {
            return item.getUrl();
        }
        return "";
    }

    /**
     * Consumes userChanged, so only the first shelf intent after a user change carries the account
     * change action.
     */
    private void applyPendingAction(Intent intent) {
        if (this.userChanged) {
            intent.setAction(getPackageName() + BSFragmentActivity.ACCOUNT_CHANGE_ACTION);
            this.userChanged = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is assumed non-null for both.
        if (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) {
            // An account change reported by the login screen updates the user agent and leaves for
            // the shelf. Otherwise, a returned exception code leaves for the shelf with the
            // returned place, which defaults to 0.
            String action = data.getAction();
            if (action != null &&
                    action.equals(getPackageName() + BSFragmentActivity.ACCOUNT_CHANGE_ACTION)) {
                this.userChanged = true;
                this.webViewUtil.setUserAgent(this.webView);
                finishToShelf();
            } else {
                String queryCompleteString = data.getStringExtra("WebViewExceptionCode");
                if (queryCompleteString != null) {
                    finishToShelf2(queryCompleteString, data.getIntExtra("WebViewPlace", 0));
                }
            }
        }
    }
}
