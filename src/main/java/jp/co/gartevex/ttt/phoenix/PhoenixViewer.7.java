package jp.co.gartevex.ttt.phoenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ResourceBundle;

import app.ActivityGuard;

import common.BookState;
import common.KeyHolder;
import common.Logger;

import content.ViewerStatus;
import content.ViewerStatusSource;

import dialog.DialogFactory;
import dialog.ProgressPopup;
import dialog.ViewerDialogs;

import distribution.Distribution;

import edition.Edition;
import edition.ExternalEdition;
import edition.FontEdition;
import edition.SdEdition;

import jp.telbevo.reader.commonmenu.viewer.BaseViewerActivity;
import jp.telbevo.reader.commonmenu.viewer.CommonMenuViews;
import jp.telbevo.reader.commonmenu.viewer.MenuActionHandler;
import jp.telbevo.reader.viewer.BookInfo;
import jp.telbevo.reader.viewer.config.ViewerConfig;
import jp.co.gartevex.ttt.core7.BookCore;
import jp.co.gartevex.ttt.core7.DF;

import menu.ReadingMenu;

import scroll.ScrollController;
import scroll.ScrollEvent;

import app.util.DebugLog;
import util.DirectionUtil;
import util.OrientationUtil;
import util.ScreenInfo;
import util.StorageUtil;

/**
 * Reading activity for a single book. It builds the page views in onCreate, applies changed
 * settings when the settings screen returns, rebuilds the layout on rotation and tears everything
 * down in onDestroy. The static fields are shared by every instance.
 */
public class PhoenixViewer extends BaseViewerActivity {
    static String currentTag;
    private static Logger logger = new Logger("PhoenixViewer");
    static PointF tempPoint = new PointF();
    /**
     * 縦向きかどうか
     */
    public static boolean displayEnabled = false;
    /**
     * アプリの分割表示の状態
     */
    public static boolean inMultiWindowMode = false;
    private static float defaultZoom = 0.0F;
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    public ReadingMenu popupMenu;
    private long pageIndex;
    private GestureDetector gestureDetector;
    LoadTask flingThread;
    private boolean zoomEnabled = true;
    private int pageLimit = 100;
    private int currentPage = 0;
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    private float scrollOffset = 0.0F;
    private float zoomScale = 1.0F;
    private PageView pageView = null;
    private boolean firstLaunch = true;
    private boolean zoomed = false;
    private boolean dialogPending = false;
    private boolean dialogShown = false;
    private int dialogId = -1;
    private boolean alertShowing = false;
    private AlertDialog alertDialog = null;
    private boolean ignoreEvents = false;
    private long lastTapTime = 0L;
    private String bookPath = null;
    private Uri bookUri = null;
    private String bookKey = null;
    /**
     * ショップID
     */
    private String author = null;
    public final int viewerType;
    private ViewFlipper viewFlipper;
    private View currentView;
    private int[] pageIds;
    private int pendingPage;
    private BookState bookState;
    private boolean bookAllowed;
    private boolean isIndexEnabled;
    boolean startupChecked;
    private boolean isInvalidUri;
    private BookInfo viewerContents;
    private ViewerConfig viewerConfig;
    private PowerManager.WakeLock wakeLock;// TTS用WakeLock
    private ViewGroup progressHolder;
    /**
     * 画面の明るさ
     */
    private float pendingZoom;
    private Dialog aboutDialog;
    private Dialog memoDialog;
    private Dialog confirmDialog;
    private boolean fontSchemeChanged;
    private PageRequester pageController;
    private ScrollEvent.Type firstPageInfo;
    private ScrollEvent.Type lastMove;
    private float downX;
    private float downY;
    private boolean touching;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog activeDialog;
    private Toast toast;
    private boolean layoutSettled;
    private boolean overlayShown;
    private Handler mainHandler;
    private View commonMenuView;
    private View commonMenuSubView;
    private Handler handler2;
    private boolean reloadPending;
    private Dialog markerDialog;
    private AlertDialog errorDialog;
    private ProgressPopup progressPopup;
    private Runnable bookmarkRunnable;
    DelayHandler delayHandler;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private PageChangeListener pageChangeListener;
    Handler handler;
    private ScrollController.Listener eventListener;
    private CommonMenuViews.SubMenuListener markerSelectListener;
    private CommonMenuViews.MenuListener charSelectListener;
    public ViewerDialogs.Callback dialogCallback;
    public MenuActionHandler.Listener menuListener;
    private boolean pageEffectChanged;

    /**
     * Exposes this viewer's status through ViewerStatusSource. isEnable always returns true.
     */
    private class ViewerStatusProvider implements ViewerStatusSource {
        @Override
        public ViewerStatus getViewerStatus() {
            return PhoenixViewer.this.doContentInformationGetViewerStatus();
        }

        @Override
        public boolean isEnable() {
            return true;
        }
    }

    /**
     * 他画面からの結果を処理します.
     *
     * @param requestCode
     *            リクエストコード
     * @param resultCode
     *            結果コード
     * @param resultData
     *            結果データ
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // While isIndexEnabled is set, any returned result closes the viewer and nothing below
        // runs. onCreate sets it once the book passes the shop check.
        if (isIndexEnabled) {
            finish();
            return;
        }
        if (resultCode == 1) {
            finishPendingFlip();
        }
        // Captured on entry. If a core operation was running or events were being ignored, the
        // viewer restarts after the result is handled. The early returns above and below skip that
        // restart.
        boolean collapseSpread = false;
        if (BookCore.isOperationRunning() || ignoreEvents) {
            collapseSpread = true;
        }
        findViewById(jp.telbevo.reader.R.id.progress_text).setVisibility(View.GONE);
        // Request 1 carries the settings screen's "config" extra; every other request goes to the
        // base class. For request 256, results 256, 272 and 274 mark a restart, and only 256 also
        // shows the sync dialog.
        if (requestCode != 1) {
            if ((requestCode == 256) && (resultCode == 256 || resultCode == 272 || resultCode == 274)) {
                markRestartRequested();
                if (256 == resultCode) {
                    setSyncDialogShown(true);
                }
            }
            super.onActivityResult(requestCode, resultCode, resultData);
        } else {
            if (resultData == null) {
                return;
            }
            Bundle extras = resultData.getExtras();
            if (BookCore.isRestoreMode()) {
                // The key joins the last two path segments, e.g. "/x/shop/title.book" gives
                // "shop_title.book.last_access_page". bookPath must contain at least one "/".
                // onConfigurationChanged saves the position under the same key, so the two must
                // stay in step.
                if (this.bookPath != null) {
                    String[] tempPath = this.bookPath.split("/");
                    this.pageIndex = BookCore.readPosition((tempPath[tempPath.length - 2] + "_" + tempPath[tempPath.length - 1]) + ".last_access_page");
                }
            }
            if (resultCode == 1) {
                boolean verticalConfig = ((ViewerConfig) extras.getSerializable("config")).getWritingMode()
                        == ViewerConfig.WritingMode.VERTICAL;
                if (getStartConfigDirection() != verticalConfig) {
                    isShowReadModeDotBook = false;
                }
                super.onActivityResult(requestCode, resultCode, resultData);
                // These old values must be read before viewerConfig is replaced below; after the
                // swap the comparisons would only see the new settings. isRubySettingChanged holds
                // the ruby state from before the new config is installed.
                ViewerConfig.PageEffect oldType = viewerConfig.getPageEffect();
                boolean isRubySettingChanged = BookCore.isRubyEnabled();
                int oldFontSize = BookCore.getFontSize();
                ViewerConfig.SpreadMode oldSpreadSetting = viewerConfig.getSpreadMode();
                ViewerConfig.PageDirection oldDirection = viewerConfig.getPageDirection();
                ViewerConfig.Orientation oldOrientation = viewerConfig.getOrientation();
                viewerConfig = (ViewerConfig) extras.getSerializable("config");
                viewerContents.setViewerConfig(viewerConfig);
                BookCore.viewerConfig = viewerConfig;
                if (viewerConfig.getPageEffect() != oldType) {
                    pageEffectChanged = true;
                }
                boolean isLayoutReset = false;
                boolean isFontChanged = false;
                boolean isDirectionChanged = false;
                // The page controller is reconfigured only when page effect, ruby, font size or
                // spread mode differ.
                if (!(viewerConfig.getPageEffect() == oldType && isRubySettingChanged == BookCore.isRubyEnabled() && oldFontSize == BookCore.getFontSize() && oldSpreadSetting == viewerConfig.getSpreadMode())) {
                    if (pageController != null) {
                        if (isRubySettingChanged != BookCore.isRubyEnabled()) {
                            BookCore.resetLayout();
                            fontSchemeChanged = true;
                            isLayoutReset = true;
                        }
                        // In layout mode 1 a fresh config with page effect NONE and the chosen
                        // spread mode is applied. All its other settings are ViewerConfig
                        // defaults.
                        if (BookCore.getLayoutMode() == 1) {
                            ViewerConfig tempConfig = new ViewerConfig();
                            tempConfig.setPageEffect(ViewerConfig.PageEffect.NONE);
                            tempConfig.setSpreadMode(viewerConfig.getSpreadMode());
                            pageController.applyConfig(tempConfig, BookCore.getSpreadSetting(), BookCore.isRubyEnabled());
                        } else {
                            pageController.applyConfig(viewerConfig, BookCore.getSpreadSetting(), BookCore.isRubyEnabled());
                        }
                    }
                }

                // The names are captured before loadFontNames so a change can be detected. equals
                // is called on the old names, so they must be non-null here.
                String mainFontName = BookCore.mainFontName;
                String kigoFontName = BookCore.kigoFontName;
                String gaijiFontName = BookCore.gaijiFontName;
                BookCore.loadFontNames();
                if (!mainFontName.equals(BookCore.mainFontName) || !kigoFontName.equals(BookCore.kigoFontName) || !gaijiFontName.equals(BookCore.gaijiFontName)) {
                    DebugLog.print("## onActivityResult!\u3000mainFontName:" + BookCore.mainFontName + " kigoFontName:" + BookCore.kigoFontName + " gaijiFontName:" + BookCore.gaijiFontName);
                    setFontKind();
                    BookCore.reloadFonts();
                    isFontChanged = true;
                }

                // Captured before loadSpacing for the same reason.
                float oldPitch = BookCore.pitch;
                int oldSpacing = BookCore.spacing;
                BookCore.loadSpacing();

                int newFontSize = BookCore.getFontSize();
                if (oldDirection != viewerConfig.getPageDirection()) {
                    DirectionUtil.apply(DirectionUtil.convert(viewerConfig.getPageDirection()));
                    isDirectionChanged = true;
                }

                // Any layout-affecting change triggers a full reload behind the progress display,
                // run as a non-first launch. Otherwise only onEmptyEvent runs.
                if (BookCore.pitch != oldPitch || BookCore.spacing != oldSpacing || isFontChanged == true || oldFontSize != newFontSize || isDirectionChanged == true || oldOrientation != viewerConfig.getOrientation() || isLayoutReset == true) {
                    flingThread = null;
                    firstLaunch = false;
                    showProgressAndLoad();
                    reloadPending = true;
                } else {
                    onEmptyEvent();
                }
            }
        }
        if (collapseSpread) {
            restartViewer();
            reloadPending = true;
        }
    }

    /**
     * アプリの表示状態の変更イベントを処理します.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // Zoom does not survive rotation; the scale returns to 1.
        if (zoomed) {
            zoomed = false;
            zoomScale = 1f;
        }
        // デバイスの縦横情報を保持する
        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            displayEnabled = true;
        } else {
            displayEnabled = false;
        }
        layoutSettled = false;
        // Saves the position under the key that onActivityResult reads back.
        if (this.bookPath != null) {
            String[] tempPath2 = this.bookPath.split("/");
            BookCore.savePosition((tempPath2[tempPath2.length - 2] + "_" + tempPath2[tempPath2.length - 1]) + ".last_access_page");
        }

        if (memoDialog != null && memoDialog.isShowing()) {
            memoDialog.dismiss();
        }
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        if (markerDialog != null && markerDialog.isShowing()) {
            markerDialog.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (aboutDialog != null && aboutDialog.isShowing()) {
            aboutDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        // The popup is also cleared so a new one has to be created after rotation.
        if (progressPopup != null && progressPopup.isShowing()) {
            progressPopup.dismiss();
            progressPopup = null;
        }

        // タッチ中の操作を取り消す
        if (BookCore.getTouchState() != 0) {
            MotionEvent event = MotionEvent.obtain(1, 0, 3, downX, downY, 0);
            pageController.handleTouch(event);
            event.recycle();
            touching = false;
            jumpToPage(getCurrentPageIndex(), 0);
            resetZoomState();
        }

        BookCore.setViewerContents(viewerContents);

        if (getZoomViewInstance().getVisibility() == View.VISIBLE) {
            getZoomViewInstance().setVisibility(View.GONE);
        }

        if (currentView != null) {
            ((PageView) currentView).setNotDraw(true);
            if (((PageView) currentView).getDrawEnd()) {
                findViewById(jp.telbevo.reader.R.id.progress_text).setVisibility(View.GONE);
            }
        }

        if (toast != null) {
            toast.cancel();
        }

        // A drag that already moved a page up or down is cancelled and then finished on the
        // neighbouring page. Direction 2 means above and 1 means below. An index of -1 means there
        // is no neighbour, so no jump is made.
        if (pageController.isDragging()) {
            if (lastMove == ScrollEvent.Type.EBLPageMovedUp
                    || lastMove == ScrollEvent.Type.EBLPageMovedDown) {
                int direction = 0;
                int index = -1;
                if (lastMove == ScrollEvent.Type.EBLPageMovedUp) {
                    direction = 2;
                    index = BookCore.getPageAbove();
                } else if (lastMove == ScrollEvent.Type.EBLPageMovedDown) {
                    direction = 1;
                    index = BookCore.getPageBelow();
                }
                MotionEvent event = MotionEvent.obtain(1, 0, 3, downX, downY, 0);
                pageController.handleTouch(event);
                event.recycle();
                touching = false;
                if (index != -1) {
                    jumpToPage(index, direction);
                }
                lastMove = null;
            }
        }
        closeOptionsMenu();

        // Events stay ignored until the reload finishes, and no earlier tap time carries over
        // across the rotation.
        ignoreEvents = true;
        lastTapTime = 0;
        onViewerIdle();
        super.onConfigurationChanged(configuration);

        // Unless orientation is locked, the orientation setting is recomputed from the new screen
        // size.
        if (!BookCore.orientationLocked) {
            ScreenInfo.Size info = ScreenInfo.of(this);
            ViewerConfig.Orientation changedConfig = OrientationUtil.resolve(viewerConfig.getOrientation(), info);
            if (changedConfig != viewerConfig.getOrientation()) {
                viewerConfig.setOrientation(changedConfig);
            }
            BookCore.viewerConfig = viewerConfig;
        }
        if (alertShowing) {
            if (alertDialog != null) {
                alertDialog.cancel();
            }
        }
        if (currentView != null) {
            currentView.setVisibility(View.INVISIBLE);
        }
        // The reload below must not start while the previous core operation runs. This blocks in
        // 100 ms steps until it stops. A failed sleep is only logged and the wait goes on.
        if (BookCore.isOperationRunning()) {
            logger.debug("running operation thread. stop thread.");
            BookCore.stopOperation();
            while (BookCore.isOperationRunning()) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.debug("Thread sleep failed. " + e.getMessage());
                }
            }
        }
        // A failure to remove the dialog is only logged; the pending flag is cleared either way.
        if (dialogPending) {
            try {
                removeManagedDialog(dialogId);
            } catch (Exception e) {
                logger.debug("onConfigrationChanged#removeDialog_v2() failed.(" + e.getMessage() + ")");
            }
            dialogPending = false;
        }
        // Outside restore mode the reload starts from scratch.
        boolean firstInit = !BookCore.isRestoreMode();
        BookCore.reloadRequested = true;
        reloadContents(firstInit);
    }

    /**
     * アプリ起動時の処理を行います.
     *
     * @param savedInstanceState
     *            状態復元用データ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Window features must be requested before any content is added, so this comes first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            super.onCreate(savedInstanceState);
            // デバイスの縦横情報を保持する
            if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                displayEnabled = true;
            } else {
                displayEnabled = false;
            }
            // isInMultiWindowMode exists only from API 24; on older devices the flag stays false.
            if (Build.VERSION.SDK_INT >= 24) {
                inMultiWindowMode = isInMultiWindowMode();
            }

            if (isViewerFinishing()) {
                return;
            }

            onViewerIdle();

            // 画面の明るさを保持
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Keeps the window brightness as it was at start. -1 means no override.
            pendingZoom = lp.screenBrightness;

            Intent intent = getIntent();
            if (intent != null) {
                bookUri = intent.getData();
            }

            ActivityGuard.register(this);

            // TTS用のWakeLock取得
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The wake lock is only created here, not acquired.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "TTS");
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // The extras must carry "viewerContents"; its config is read without a null
                    // check.
                    this.viewerContents = (BookInfo) extras.getSerializable("viewerContents");

                    this.viewerConfig = viewerContents.getViewerConfig();
                    Context applicationContext = this.getApplicationContext();
                    // The first layout init is always single page. It runs again after the shop
                    // check, with the real two-page setting.
                    BookCore.initLayout(0, 0, false);

                    BookCore.viewerConfig = viewerConfig;
                    BookCore.init(applicationContext);
                    setFontKind();
                    if (Distribution.current.getClass() == FontEdition.class) {
                        setFontKind();
                    }
                    author = extras.getString(this.getString(jp.telbevo.reader.R.string.vj_intent_dataname_shopid));
                    String cpMasterKey = extras.getString(this.getString(jp.telbevo.reader.R.string.vj_intent_dataname_cpmasterkey));
                    // Whenever extras are present, both key holders are set, either to the passed
                    // key in the platform default charset or to null.
                    if (cpMasterKey != null) {
                        DF.setCpMasterKey(cpMasterKey.getBytes());
                        KeyHolder.instance.setKey(cpMasterKey.getBytes());
                    } else {
                        DF.setCpMasterKey(null);
                        KeyHolder.instance.setKey(null);
                    }
                } else {
                    DF.setCpMasterKey(null);
                    KeyHolder.instance.setKey(null);
                }
            }
            initFromIntent();

            String sdCardPath = StorageUtil.getExternalPath(false);

            // The URI counts as external when it contains the external storage path, or when the
            // distribution is exactly SdEdition or ExternalEdition. Subclasses do not match
            // getClass(). External books open only if that storage is mounted.
            if (bookUri.toString().contains(sdCardPath)) {
                isInvalidUri = true;
            } else {
                Edition storage = Distribution.current;
                if (storage.getClass() == SdEdition.class || storage.getClass() == ExternalEdition.class) {
                    isInvalidUri = true;
                }
            }

            // SDカードが利用できない場合はエラー表示
            if (isInvalidUri && !StorageUtil.isMounted(sdCardPath)) {
                showSdRemovedError();
            } else {
                // The shop check runs only with DRM checks enabled and a shop ID passed; otherwise
                // the book is allowed.
                if (BookCore.drmCheckEnabled && author != null) {
                    this.bookAllowed = DF.checkShop(this.viewerContents, author);
                } else {
                    this.bookAllowed = true;
                }
                if (bookAllowed) {
                    BookCore.activity = this;
                    BookCore.initLayout(0, 0, BookCore.isTwoPageCapable() && !viewerConfig.isSinglePage());
                    pageController = new PageRequester(this.getApplicationContext());
                    setContentView(pageController.getView());
                    // This second call replaces the first content. That detaches the page
                    // controller's view, so it can be added to the flipper below; a view with a
                    // parent cannot be added again.
                    setContentView(jp.telbevo.reader.R.layout.vj_main);
                    findViewById(jp.telbevo.reader.R.id.progress_text).setVisibility(View.VISIBLE);
                    ViewGroup rootLayout = (ViewGroup) findViewById(jp.telbevo.reader.R.id.vj_layout_main_root);
                    viewFlipper = new PageFlipper(getApplicationContext());
                    rootLayout.addView(viewFlipper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                    // Only slot 0 is filled. The flipper holds pageView (id 0) first and the
                    // controller view (id 4) second.
                    pageIds = new int[3];
                    pageView = new PageView(this, pageController);
                    pageView.setId(0);
                    viewFlipper.addView(pageView);
                    pageIds[0] = 0;
                    BookCore.setPageController(pageController);
                    pageController.getView().setId(4);
                    viewFlipper.addView(pageController.getView());

                    pageController.setPageChangeListener(pageChangeListener);
                    pageController.setScrollListener(eventListener);
                    // This is pageView, the flipper's first child. onConfigurationChanged casts
                    // currentView to PageView.
                    currentView = viewFlipper.getCurrentView();

                    gestureDetector = new GestureDetector(this, gestureListener);
                    flingThread = null;
                    // From here on, onActivityResult closes the viewer on any result.
                    isIndexEnabled = true;

                    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                    addContentView(mAsyncTask.getProgressView(), progressParams);
                    mAsyncTask.getProgressView().setVisibility(View.VISIBLE);

                    commonMenuView = CommonMenuViews.createMenuView(this.getApplicationContext(), charSelectListener);
                    commonMenuView.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams commonMenuParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    addContentView(commonMenuView, commonMenuParams);

                    commonMenuSubView = CommonMenuViews.createSubMenuView(this.getApplicationContext(), markerSelectListener);
                    commonMenuSubView.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams commonMenuSubParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    addContentView(commonMenuSubView, commonMenuSubParams);
                } else {
                    AlertDialog.Builder builder = DialogFactory.createBuilder(this);
                    builder.setTitle(jp.telbevo.reader.R.string.vj_dialog_title_denybook).setMessage(jp.telbevo.reader.R.string.vj_dialog_message_denybook).setPositiveButton(jp.telbevo.reader.R.string.vj_dialog_button_denybook, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishViewer(true);
                        }
                    }).setCancelable(false);

                    final AlertDialog dialog = builder.create();
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialogts, int keyCode, KeyEvent event) {
							// The deny dialog can't be cancelled, and the search key is consumed
							// too. Only the button leaves it, through finishViewer(true).
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							} else {
								return false;
							}
						}
					});

                    dialog.show();
                }
            }
        } catch (SecurityException ex) {
        }
    }

    /**
     * 終了時にリソースを解放します.
     */
    @Override
    protected void onDestroy() {
        try {
            // Runs first, while every field is still set.
            finishViewer(false);

            // Any dialog window still showing must be dismissed before the activity is destroyed,
            // or Android reports it as leaked.
            if (progressPopup != null && progressPopup.isShowing()) {
                progressPopup.dismiss();
                progressPopup = null;
            }

            super.onDestroy();

            startPoint = null;
            endPoint = null;
            gestureDetector = null;
            flingThread = null;
            pageView = null;
            alertDialog = null;

            bookPath = null;
            bookUri = null;
            bookKey = null;
            author = null;

            if (viewFlipper != null) {
                viewFlipper.removeAllViews();
                viewFlipper = null;
            }

            currentView = null;
            pageIds = null;
            bookState = null;
            viewerContents = null;
            viewerConfig = null;

            wakeLock = null;

            // The controller exists only if the book was allowed in onCreate.
            if (pageController != null)
                pageController.release();

            pageController = null;
            firstPageInfo = null;

            // dialog
            dialogBuilder = null;
            activeDialog = null;

            // handler
            mainHandler = null;
            bookmarkRunnable = null;

            // listener
            eventListener = null;
            gestureListener = null;
            handler = null;
            delayHandler = null;

            BookCore.release();

            progressHolder = null;
            lastMove = null;
        } catch (SecurityException ex) {

        }
    }
}
