package jp.co.gartevex.ttt.phoenix;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.util.ResourceBundle;

import jp.telbevo.reader.commonmenu.viewer.BaseViewer;
import jp.telbevo.reader.commonmenu.viewer.CommonMenu;
import jp.telbevo.reader.commonmenu.viewer.MenuController;
import jp.telbevo.reader.commonmenu.viewer.SelectionMenu;
import jp.telbevo.reader.commonmenu.viewer.ViewerMenu;
import jp.telbevo.reader.viewer.BookInfo;
import jp.telbevo.reader.viewer.config.ViewerConfig;

import bookmarks.Bookmark;

import layout.LayoutHelper;

import page.EventDispatcher;
import page.PageLayout;

import popup.PopupMenu;

import util.BookState;
import util.Logger;

import viewerdialog.SearchHelper;
import viewerdialog.ViewerDialogs;

/**
 * Viewer built on BaseViewer. The static fields are shared by every instance and outlive any
 * single one. The resource bundle is loaded when the class initializes, so a missing bundle makes
 * class loading fail.
 */
public class PhoenixViewer extends BaseViewer {
    static String currentTag;
    private static Logger logger = new Logger("PhoenixViewer");
    static PointF tempPoint = new PointF();
    public static boolean displayEnabled = false;
    public static boolean inMultiWindowMode = false;
    static boolean isActive = false;
    private static boolean isReady = false;
    private static float zoomStep = 0.0f;
    private static float minScale = 0.0f;
    private static float defaultScale = 1.0f;
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    private MenuController menuController;
    public PopupMenu popupMenu;
    private long lastEventTime;
    private GestureDetector gestureDetector;
    LoadTask flingThread;
    private ScrollTask overlay;
    private boolean zoomEnabled = true;
    private int pageLimit = 100;
    private int currentIndex = 0;
    private PointF startPoint = new PointF();
    private PointF endPoint = new PointF();
    private float scrollOffset = 0.0f;
    private float zoomScale = 1.0f;
    private PageView pageView = null;
    private boolean autoResume = true;
    private boolean zoomed = false;
    private boolean dialogPending = false;
    private boolean isLoaded = false;
    private int dialogId = -1;
    private boolean dialogShown = false;
    private AlertDialog alertDialog = null;
    private boolean ignoreEvents = false;
    private long lastTapTime = 0;
    private String bookPath = null;
    private Uri bookUri = null;
    private String bookKey = null;
    private String author = null;
    public final int readyTotal;
    public final int minSize;
    public final int maxPages;
    private ViewFlipper viewFlipper;
    private View currentView;
    private int[] pageIds;
    private int currentPage;
    private int columnCount;
    private int pendingPage;
    private BookState bookState;
    private boolean firstLaunch;
    private boolean isReversed;
    boolean isHorizontal;
    boolean askUserAnswer;
    boolean wantsRelayout;
    private boolean isInvalidUri;
    private BookInfo viewerContents;
    private ViewerConfig viewerConfig;
    private boolean finished;
    private PowerManager.WakeLock wakeLock;
    private int lastPage;
    private ViewGroup progressHolder;
    private float pendingZoom;
    private Dialog aboutDialog;
    private Dialog memoDialog;
    private Dialog confirmDialog;
    private int dialogState;
    private boolean isConfigChanged;
    private PageRequester pageController;
    private PageLayout.PageInfo firstPageInfo;
    private PageLayout.PageInfo lastMove;
    private float downX;
    private float downY;
    private boolean bookmarkSyncPending;
    private int pageTurnCount;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog activeDialog;
    private float originX;
    private Toast toast;
    private boolean displayDialog;
    private boolean autoSaveEnabled;
    private boolean isSearching;
    private Handler mainHandler;
    private View commonMenuView;
    private View commonMenuSubView;
    private final int leftCode;
    private final int pageBorder;
    private Handler handler2;
    private Point offset;
    private boolean isWaiting;
    private Dialog markerDialog;
    private boolean hasSelection;
    private AlertDialog errorDialog;
    private Bookmark bookmark;
    private SearchHelper searchHelper;
    private Runnable bookmarkRunnable;
    private LayoutHelper.Bounds layoutBounds;
    DelayHandler delayHandler;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private PageChangeListener pageChangeListener;
    Handler handler;
    private EventDispatcher.Listener eventListener;
    Handler animHandler;
    private DialogInterface.OnClickListener clickListener;
    private PopupMenu.DictionaryListener dictListener;
    private SelectionMenu.MarkerSelectListener markerSelectListener;
    private SelectionMenu.CharSelectListener charSelectListener;
    private ViewerDialogs.LoadListener contentLoader;
    private ViewerDialogs.LoadListener fallbackLoader;
    public DialogInterface.OnCancelListener cancelListener;
    private ViewerDialogs.MarkerSaveListener markerSaveListener;
    public ViewerDialogs.BookmarkListener bookmarkListener;
    public ViewerDialogs.ConfirmCancelListener confirmCancelListener;
    public CommonMenu.Listener commonMenuListener;
    public ViewerMenu.Listener menuListener;
    private boolean initialized;
    private boolean isClosing;

    /**
     * Handles a tap at a position taken from a touch event.
     */
    private class ScrollTask implements Runnable {
        private int touchX;
        private int touchY;

        /**
         * The coordinates are copied into ints here (fractions dropped), so the task does not keep
         * the MotionEvent, which the framework may reuse after dispatch.
         */
        public ScrollTask(MotionEvent event) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
        }

        @Override
        public void run() {
            // Convert the touch position to content coordinates before handling the tap
            int topInset = PhoenixViewer.this.getTopInset();
            // The stored value itself is changed, so running the same instance again subtracts the
            // inset a second time.
            touchY -= topInset;
            findTappedTarget(touchX, touchY);
        }
    }

    /**
     * Handler with one fixed delay for both messages. It runs on the Looper of the thread that
     * creates it. Message 1 restores the enabled flag and message 2 moves the current page to the
     * origin.
     */
    private class DelayHandler extends Handler {
        private boolean enabled = true;
        private int delayMillis;

        public DelayHandler(int delayMillis) {
            this.delayMillis = delayMillis;
        }

        /**
         * Pending message 2 is removed first, so repeated calls keep only the latest timer and the
         * move runs once, delayMillis after the last call.
         */
        public void restartTimer() {
            removeMessages(2);
            Message msg = new Message();
            msg.what = 2;
            sendMessageDelayed(msg, delayMillis);
        }

        /**
         * Earlier pending resets are not removed, so after several calls the flag returns to true
         * when the first one fires.
         */
        public void scheduleReset() {
            enabled = false;
            Message msg = new Message();
            msg.what = 1;
            sendMessageDelayed(msg, delayMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    enabled = true;
                    break;
                // The move is skipped when there is no current view. Otherwise currentView must be
                // a PageView, or the cast throws.
                case 2:
                    if (currentView == null) {
                        break;
                    }
                    ((PageView) currentView).moveTo(0.0f, 0.0f, true);
                    break;
            }
        }

        /**
         * False from scheduleReset until its delayed message is handled, true before any reset.
         */
        public boolean isEnabled() {
            return enabled;
        }
    }
}
