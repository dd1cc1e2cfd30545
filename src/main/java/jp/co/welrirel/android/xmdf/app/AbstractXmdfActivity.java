/*
 * Hosts the XMDF book viewer as an Activity that the concrete viewers extend. onCreate builds one
 * static XmdfUIBase from views the subclass supplies, registers this class's listeners on it,
 * stacks the reading views, selection arrows and context menus into the window, and restores saved
 * state. After that, most lifecycle, key, menu, dialog and search events are passed to that shared
 * UI base. The book is paused or destroyed on pause, or on stop and destroy in multi-window mode,
 * and each destroy records the closing rate and bookmark. The four selection-arrow bitmaps live
 * from the first onResume until onDestroy.
 */
package jp.co.welrirel.android.xmdf.app;


import jp.telbevo.reader.R;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.bl2d.render.EffectView;
import jp.telbevo.reader.toast.CustomToast;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.StringUtils;
import app.util.ViewerUtil;

import java.util.ResourceBundle;

import jp.telbevo.reader.commonmenu.viewer.BookmarkAnimationView;
import jp.telbevo.reader.commonmenu.viewer.CommonMenuFactory;
import jp.telbevo.reader.commonmenu.viewer.SelectEndMarkerView.OnSelectEndMarkerListener;
import jp.telbevo.reader.commonmenu.viewer.SelectStartMarkerView.OnSelectStartMarkerListener;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.ViewerContents.ContentType;
import jp.telbevo.reader.viewer.config.ViewerSettings.Direction;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.XmdfApp;
import jp.co.welrirel.android.xmdf.ComicController;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.KeyController;
import jp.co.welrirel.android.xmdf.PageController;
import jp.co.welrirel.android.xmdf.PointerController;
import jp.co.welrirel.android.xmdf.SimpleBookInfo;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

/**
 * Subclasses supply the content path, the scroll, scalable and text-scalable views, the layout
 * mode, the heap size and the resource listener. This class drives them in a fixed order in
 * onCreate.
 */
public abstract class AbstractXmdfActivity extends AbstractSoftGuideKeyActivity {

    /**
     * Dialog ids sit just below Integer.MAX_VALUE, at 2147483645 and 2147483644. onCreateDialog,
     * onPrepareDialog and removeDialog in onSaveInstanceState match on these same two values.
     */
    public static final int DIALOG_ID_INPUT_DIALOG = Integer.MAX_VALUE -2;
    public static final int DIALOG_ID_NOT_SEARCH_RESULT_DIALOG = Integer.MAX_VALUE -3;
    /**
     * Possible results of isSetScrollLayoutView. onCreate only builds the view hierarchy for
     * SET_SCROLL_LAYOUT_WITH_SIMPLE_BOOK_INFO; any other value skips it.
     */
    public static final byte SET_SCROLL_LAYOUT_NONE = 0;
    public static final byte SET_SCROLL_LAYOUT_WITH_SIMPLE_BOOK_INFO = 1;
    /**
     * viewerStatus codes read by savePageRequest; any value other than these two is ignored there.
     */
    private static final int BACKWARD = 0;
    private static final int FORWARD = 1;
    /**
     * Static, so every instance of this class or a subclass shares one UI base. Each onCreate that
     * passes the finishing check replaces it, and the static getters return the latest one.
     */
    private static XmdfUIBase mXmdfUiBase;

    /**
     * Filled each time the book is destroyed, in releaseBook, onFinalizeApp or
     * onSaveInstanceState. The rate is read first, then destroyAll supplies the bookmark. Both
     * stay null and 0 until then.
     */
    private BookMark mCloseBookMark = null;
    private int mCloseRute = 0;
    
    /**
     * Only one search toast is kept; each new message cancels the one before so toasts do not
     * queue up.
     */
    private Toast mSearchResultToast;
    /**
     * Created in setScrollLayoutView, so they exist only when isSetScrollLayoutView returned the
     * simple-book-info mode; the thumb listener moves and shows them.
     */
    private ImageView mStartArrow; 
    private ImageView mEndArrow;

    /**
     * The vertical start bitmap doubles as the flag onResume and onDestroy test to tell whether
     * all four exist.
     */
    private Bitmap mVerticalStartArrowBitmap = null;
    private Bitmap mHorizontalStartArrowBitmap = null;
    private Bitmap mVerticalEndArrowBitmap = null;
    private Bitmap mHorizontalEndArrowBitmap = null;
    
    
    /**
     * The four arrow bitmaps exist from the first onResume until onDestroy. This must run inside
     * that window, or it sets null or recycled bitmaps.
     */
    protected void setArrowDrawable( boolean isVertical )
    {
        // fittingThumbVertical passes true and fittingThumbHorizontal passes false, so the
        // drawable always matches the direction the arrows are then laid out for.
        if( isVertical == true )
        {
            mStartArrow.setImageBitmap( mVerticalStartArrowBitmap );
            mEndArrow.setImageBitmap( mVerticalEndArrowBitmap );
        }
        else
        {
            mStartArrow.setImageBitmap( mHorizontalStartArrowBitmap );
            mEndArrow.setImageBitmap( mHorizontalEndArrowBitmap );
        }
    }
    
    // Horizontal arrows are the vertical ones rotated by 270 degrees.
    private void createHorizontalArrowBitmap()
    {
        mVerticalStartArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_tate_img);
        // A 270 degree rotation swaps the axes in the new bitmap, so a 20 by 40 arrow yields a 40
        // by 20 horizontal one; filtering is on to smooth the rotated pixels.
        int width = mVerticalStartArrowBitmap.getWidth();
        int height = mVerticalStartArrowBitmap.getHeight();
        Matrix mtx = new Matrix();
        mtx.postRotate(270);
        mHorizontalStartArrowBitmap = Bitmap.createBitmap(mVerticalStartArrowBitmap, 0, 0, width, height, mtx, true);
        
        // The end arrow repeats the same steps with a fresh Matrix so the first rotation is not
        // applied twice.
        mVerticalEndArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_tate_img_2);
        width = mVerticalEndArrowBitmap.getWidth();
        height = mVerticalEndArrowBitmap.getHeight();
        mtx = new Matrix();
        mtx.postRotate(270);
        mHorizontalEndArrowBitmap = Bitmap.createBitmap(mVerticalEndArrowBitmap, 0, 0, width, height, mtx, true);
    }

    /**
     * Built in setScrollLayoutView and shown or hidden only through the two context-menu listeners
     * below.
     */
    private View mCharaSelectedContextMenu;
    private View mMarkerSelectedContextMenu;

    /**
     * While true, releaseBook only pauses the book view. Once false, set by onDestroy or a
     * subclass, releaseBook and onSaveInstanceState destroy the book and record the close values
     * instead.
     */
    private boolean mIsEnableBookViewOnPause = true;

    /**
     * One-shot request: refreshBookView clears it and then calls jumpBookOpen.
     */
    public boolean isJumpBookOpen = false;

    public static XmdfUIBase getmXmdfUiBase() {
        return mXmdfUiBase;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Redraws only in multi-window mode or when the new orientation is portrait; a landscape
        // change outside multi-window is left alone here. A failed redraw is logged and not
        // rethrown.
        if((ShelfUtil.isInMultiWindow(this)) || (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)) {   
            try {
                FontInfo changeFontInfo = getFontInfo();
                mXmdfUiBase.redrawBookViewer(changeFontInfo);
                mXmdfUiBase.notifyDrawComplete();
            } catch (Exception e) {
                LogUtil2.logForced("onConfigurationChanged redraw error.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips all setup, so the static UI base keeps whatever an earlier onCreate
        // left in it.
        if (isViewerFinishing() == true) {
            return;
        }
        try {
            // The XMDF runtime is initialized with the subclass heap size before any view or UI
            // base exists.
            XmdfApp.initializeAll(getXmdfHeapSize());
            ScrollLayout scrollLayout = initializeScrollView();

            ScalableView scalableView = initializeScalableView();

            TextScalableView textScalableView = initializeTextScalableView();

            // Replaces the shared UI base that every static getter and listener in this class
            // reads.
            mXmdfUiBase = new XmdfUIBase(this, scrollLayout, scalableView, textScalableView, mAsyncTask);

            // The intent extra "viewerContents" must be present; the EPUB AEF flag is set for
            // either the colour or the BW AEF content type.
            ViewerContents mViewerContents = (ViewerContents) getIntent().getSerializableExtra( "viewerContents" );
            mXmdfUiBase.setEpubAef( mViewerContents.getContentType() == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
                    || mViewerContents.getContentType() == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW );

            // initializeApp registers the listeners before initializeXmdfCore runs, so the core
            // can report state through them.
            initializeApp();
            initializeXmdfCore();

            // Only this mode adds views to the window. Otherwise the arrows and context menus are
            // never created, and the listeners that touch them would find null fields.
            if (isSetScrollLayoutView() == SET_SCROLL_LAYOUT_WITH_SIMPLE_BOOK_INFO) {
                setScrollLayoutView(scrollLayout, initializeContentsFilePath());
                setScalableView(scalableView);
                setTextScalableView(textScalableView);

                setViewerBookmarkAnimationView(mAsyncTask.getAnimationView());

                mXmdfUiBase.setZoomView(mZoomView);

                setZoomView(mZoomView);
                mXmdfUiBase.setMemoMarkerColor(ContextCompat.getColor(this, R.color.colorXdgMemoColor));
                mXmdfUiBase.setNoneMemoMarkerColor(ContextCompat.getColor(this, R.color.colorXdgMemoNoneColor));
            }
            // savedInstanceState is passed through as is, so it is null on a fresh start; the four
            // restores run in a fixed order, starting with book open.
            onInitializedRestoreBookOpen(savedInstanceState);


            onInitializedRestoreViewState(savedInstanceState);

            onInitializedRestoreScalableView(savedInstanceState);

            onInitializedRestoreIsDisplayBookmarkAnimation(savedInstanceState);

            getResources().getConfiguration();

            // When the UI base runs this, it first sets the inherited auto-bookmark-sync flag,
            // then starts navigation and checks for the sync dialog.
            mXmdfUiBase.setNavigationRuunable(new Runnable() {
                @Override
                public void run() {
                    mStartAutoBookMarkSync = true;
                    startDisplayNavigation();
                    checkDisplaySyncDialog();
                }
            });
            
        } catch (Exception e) {
            // Any failure during setup is handed to onXmdfException instead of propagating out of
            // onCreate.
            onXmdfException(e);
        }
    }

    /**
     * Overridable hooks so a subclass can change or skip each restore step.
     */
    protected void onInitializedRestoreBookOpen(Bundle savedInstanceState) {
        mXmdfUiBase.restoreBookOpen(savedInstanceState);
    }
    
    protected void onInitializedRestoreViewState(Bundle savedInstanceState) {
        mXmdfUiBase.restoreViewState(savedInstanceState);
    }

    protected void onInitializedRestoreScalableView(Bundle savedInstanceState) {
        mXmdfUiBase.restoreScalableView(savedInstanceState);
    }

    /**
     * The core-state, input-dialog, thumb and both context-menu listeners are set before
     * mXmdfUiBase.initializeApp(); the resource, backlight, size, search-bar and jump-page
     * listeners are set after it.
     */
    protected void initializeApp() {
        mXmdfUiBase.setOnXmdfCoreStateListenter(mOnXmdfCoreStateListener);
        mXmdfUiBase.setOnShowInputDialogListener(mOnShowInputDialogListener);
        mXmdfUiBase.setOnShowThumbListener(mOnShowThumbListener);
        mXmdfUiBase.setOnShowCharaSelectedContextMenuListener(mOnShowCharaSelectedContextMenuListener);
        mXmdfUiBase.setOnShowMarkerSelectedContextMenuListener(mOnShowMarkerSelectedContextMenuListener);
        mXmdfUiBase.initializeApp();
        mXmdfUiBase.setOnRequestResourceListener(setOnRequestListener());
        mXmdfUiBase.setBackLightListener(mRequestBackLightListener);
        mXmdfUiBase.setOnSizeChangedListener(mOnSizeChangedListener);
        mXmdfUiBase.setOnShowTextSearchBarListener(mOnShowTextSearchBarListener);
        mXmdfUiBase.setOnSaveJumpPageListener(mOnSaveJumpPageListener);
    }

    protected abstract String initializeContentsFilePath();

    protected abstract ScrollLayout initializeScrollView();

    protected abstract ScalableView initializeScalableView();

    protected abstract TextScalableView initializeTextScalableView();

    /**
     * Must return one of the SET_SCROLL_LAYOUT_ constants; onCreate compares against the
     * simple-book-info value.
     */
    protected abstract byte isSetScrollLayoutView();

    protected abstract int getXmdfHeapSize();

    /**
     * Each request builds a new BackLightListenerImpl on the current window and its attributes,
     * with a new Handler on the calling thread's looper.
     */
    private XmdfUIBase.OnRequestBackLightListener mRequestBackLightListener = new XmdfUIBase.OnRequestBackLightListener() {

        @Override
        public BackLightListenerImpl getBackLightListener() {
            return new BackLightListenerImpl(getWindow(), getWindow().getAttributes(), new Handler(),
                    AbstractXmdfActivity.this);
        }
    };

    /**
     * Size changes of the effect view reach subclasses only through the empty onViewSizeChanged
     * hook.
     */
    private EffectView.SizeChangedListener mOnSizeChangedListener = new EffectView.SizeChangedListener() {

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            onViewSizeChanged();
        }
    };

    protected void onViewSizeChanged() {
    }

    /**
     * With no book open it returns false without any toast. A failed search shows the "no result"
     * toast and returns false; a success shows the reading-rate toast and returns true.
     */
    public boolean prevSearchStart(String searchWord) {
        if (mXmdfUiBase.isOpenBook()) {

                if (!mXmdfUiBase.searchBodyPrev(searchWord)) {
                    notifySearchFail(true);
                    return false;
                }


            notifyPageRate();
            return true;
        }

        return false;
    }

    /**
     * Mirrors prevSearchStart but searches forward through the body.
     */
    public boolean nextSearchStart(String searchWord) {
        if (mXmdfUiBase.isOpenBook()) {

                if (!mXmdfUiBase.searchBodyNext(searchWord)) {
                    notifySearchFail(true);
                    return false;
                }

            notifyPageRate();
            return true;
        }

        return false;
    }

    public boolean searchWordVerification(String word) {
        // Counts code points, so a surrogate pair counts as one character; 255 code points pass
        // and 256 fail.
        return StringUtils.codePointLength(word) < 256;
    }


    /**
     * Builds the message as the reading_rate text followed by the rate and a percent sign, so a
     * rate of 42 appends "42%".
     */
    private void notifyPageRate() {
        String reading_rate = getResources().getString(R.string.reading_rate);

        int currentRate = 0;
        try {
            if (mSearchResultToast != null) {
                mSearchResultToast.cancel();
                mSearchResultToast = null;
            }
            
            currentRate = getCurrentRate();
            mSearchResultToast = CustomToast.makeText(this, reading_rate + currentRate + "%", Toast.LENGTH_LONG);
            mSearchResultToast.show();
        } catch (Exception e) {
        }
        updateReadProgressMax();
    }

    /**
     * With true, the current toast is replaced by the search_result message. With false, it is
     * only cancelled and the reference is kept.
     */
    private void notifySearchFail(boolean nSearchStart) {
        if (nSearchStart) {
            try {
                if (mSearchResultToast != null) {
                    mSearchResultToast.cancel();
                    mSearchResultToast = null;
                }
                mSearchResultToast = CustomToast.makeText(this, getString(R.string.search_result), Toast.LENGTH_LONG); 
                mSearchResultToast.show();        
            } catch (Exception e) {
            }
        } else {
            if (mSearchResultToast != null) {
                mSearchResultToast.cancel();
            }
        }
    }

    /**
     * Package-level static access used by the root layout's touch listener in setScrollLayoutView.
     */
    static XmdfUIBase getSharedXmdfUiBase() {
        return mXmdfUiBase;
    }

    private XmdfUIBase.OnXmdfCoreStateListener mOnXmdfCoreStateListener = new XmdfUIBase.OnXmdfCoreStateListener() {
        
        @Override
        public void onChange(byte status, boolean isBookState) {
            onXmdfCoreStateChange(status, isBookState);
        }
    };

    /**
     * The Dialog arguments are not used; only the ids are shown, and onCreateDialog fetches the
     * actual dialogs from the UI base.
     */
    private XmdfUIBase.OnShowDialogListener mOnShowInputDialogListener = new XmdfUIBase.OnShowDialogListener() {

        @Override
        public void showInputDialogListener(Dialog dialog) {
            showDialog(DIALOG_ID_INPUT_DIALOG);
        }
        
        @Override
        public void showNotSearchResultDialogListener(Dialog dialog) {
            showDialog(DIALOG_ID_NOT_SEARCH_RESULT_DIALOG);
        }
    };

    /**
     * The UI base reports jump-page saves here, and savePageRequest turns them into
     * base-controller bookmark calls.
     */
    private XmdfUIBase.OnSaveJumpPageListener mOnSaveJumpPageListener = new XmdfUIBase.OnSaveJumpPageListener() {

        @Override
        public void saveStateListener(int viewerStatus, BookMark bookMark) {
            savePageRequest(viewerStatus, bookMark);
        }
    };

    /**
     * Empty default; subclasses override it to react to XMDF core state changes.
     */
    protected void onXmdfCoreStateChange(byte status, boolean isBookState) {
    }

    private void onInitializedRestoreIsDisplayBookmarkAnimation(final Bundle bundle) {
        mXmdfUiBase.restoreIsDisplayBookmarkAnimation(bundle);
    }

    private void releaseBook() {
        try {
            // The book is destroyed when the activity is finishing or pause-keeping is off;
            // otherwise it is only paused so resumeBookView can bring it back.
            if (isFinishing() || !mIsEnableBookViewOnPause)
            {
                // The rate is read before destroyAll, whose returned bookmark becomes the close
                // bookmark.
                mCloseRute = getCurrentRate();
                mCloseBookMark = mXmdfUiBase.destroyAll();
            }
            else
            {
                mXmdfUiBase.pauseBookView();
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
    }

    private void savePageRequest(int viewerStatus, BookMark bookMark) {
        switch (viewerStatus) {
        case FORWARD:
            // The position reached: page-back is armed toward it unless it is the saved return
            // point.
            super.getBaseController().jumpToBookmarkState(bookMark);
            break;
        case BACKWARD:
            // The position left: kept as the return point of page-back.
            super.getBaseController().setSavedBookmark(bookMark);
            break;
        default:
            break;
        }
    }
    
    private void searchStartRequest(String word) {
        // Page-draw info reception is switched off and the stored infos cleared before the base
        // controller starts the text search.
        XmdfPageDrawInfos.setIsNotReceive(true);
        XmdfPageDrawInfos.clear();
        super.getBaseController().searchText(word);
    }
    
    protected abstract XmdfUIBase.OnRequestResourceListener setOnRequestListener();

    @Override    
    protected Dialog onCreateDialog( final int id )    
    {        
        // The superclass result is kept for any other id, and also for these two ids if fetching
        // from the UI base throws.
        Dialog result = super.onCreateDialog( id );        
        
        try
        {            
            if ( id == AbstractXmdfActivity.DIALOG_ID_INPUT_DIALOG )            
            {                
                result = mXmdfUiBase.getInputDialog();            
            }            
            else if ( id == AbstractXmdfActivity.DIALOG_ID_NOT_SEARCH_RESULT_DIALOG )            
            {                
                result = mXmdfUiBase.getNotSearchResultDialog();            
            }        
        }        
        catch ( Exception e )        
        {            
            onXmdfException( e );        
        }        
        return result;    
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == DIALOG_ID_INPUT_DIALOG )
        {
            // The input dialog gets text focus each time it is prepared for showing, not only when
            // it is first created.
            mXmdfUiBase.setInputDialogTextFocus();
        }
    }  

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the viewer menu is visible, keys bypass the UI base entirely; otherwise the UI
        // base sees them first and the superclass handles only those it declines.
        if (isVisibleViewerMenu()) {
            return super.onKeyDown(keyCode, event);
        }

        boolean result = mXmdfUiBase.onKeyDown(keyCode, event);
        if (!result) {
            return super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // False from the UI base suppresses the menu; if the call throws, the exception is
            // reported and the superclass decides.
            boolean menuEnable = mXmdfUiBase.onPrepareOptionsMenu();
            if (!menuEnable) {
                return false;
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        try {
            // The UI base is notified only when this window has focus; with focus elsewhere,
            // onWindowFocusChanged does it once focus returns.
            if (hasWindowFocus()) {
                mXmdfUiBase.onOptionsMenuClosed();
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The arrow bitmaps are created on the first resume and kept until onDestroy recycles them.
        if (mVerticalStartArrowBitmap == null) {
            createHorizontalArrowBitmap();
        }
        try {
            // The book view is resumed before the reserved marker is deleted and before any
            // web-search dialog is reopened.
            resumeBookView();

            mXmdfUiBase.deleteReservedMarker();


            // The static flag is cleared before the dialog is built, so a pending web search
            // dialog is reopened on one resume only.
            if (XmdfUIBase.mWebSearchWord != null && XmdfUIBase.mShowWebSearchDialog == true) {
                XmdfUIBase.mShowWebSearchDialog = false;
                mXmdfUiBase.mWebSearchDialog = new WebSearchDialog(mXmdfUiBase.getContext(),
                        XmdfUIBase.mWebSearchWord, XmdfUIBase.mIsTextSelected, mXmdfUiBase.getWebSearchListener());
                mXmdfUiBase.mWebSearchDialog.showDialog();
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Gaining focus runs the same menu-closed handling as onOptionsMenuClosed; losing focus
        // pauses the book view. Both happen before the superclass call.
        if (hasFocus) {
            mXmdfUiBase.onOptionsMenuClosed();
        } else {
            mXmdfUiBase.pauseBookView();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onFinalizeApp() {
        super.onFinalizeApp();
        // Records the close rate and bookmark, then tears down the UI base and the XMDF runtime,
        // in that order.
        mCloseRute = getCurrentRate();
        mCloseBookMark = mXmdfUiBase.destroyAll();
        XmdfApp.destroyAll();

        // Clears the core-state, input-dialog, resource, backlight and size-changed listeners on
        // the shared UI base.
        mXmdfUiBase.setOnXmdfCoreStateListenter(null);
        mXmdfUiBase.setOnShowInputDialogListener(null);
        mXmdfUiBase.setOnRequestResourceListener(null);
        mXmdfUiBase.setBackLightListener(null);
        mXmdfUiBase.setOnSizeChangedListener(null);

        releaseMemory();
    }

    public void releaseMemory()
    {
        // The static UI base is null only if no onCreate has created one yet.
        if ( mXmdfUiBase != null )
            mXmdfUiBase.releaseMemory();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Popups, the search toast and all dialogs are dismissed before any state is written to
        // the bundle.
        mXmdfUiBase.dismissPopupWindow();
        notifySearchFail(false);
        
        mXmdfUiBase.dismissAllDialog();

        mXmdfUiBase.saveViewState(outState);
        mXmdfUiBase.saveScalableView(outState);

        // When pause-keeping is off, the book is destroyed here and the close values recorded,
        // before the book data is saved.
        if (!mIsEnableBookViewOnPause) {
            mCloseRute = getCurrentRate();
            mCloseBookMark = mXmdfUiBase.destroyAll();
        }

        // Managed dialogs are removed so the system does not try to restore them after recreation.
        if (mXmdfUiBase.getInputDialog() != null) {
            removeDialog(DIALOG_ID_INPUT_DIALOG);
        }
        if (mXmdfUiBase.getNotSearchResultDialog() != null) {
            removeDialog(DIALOG_ID_NOT_SEARCH_RESULT_DIALOG);
        }

        mXmdfUiBase.saveBookData(outState);
        mXmdfUiBase.saveIsDisplayBookmarkAnimation(outState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The arrow bitmaps created in onResume are recycled and nulled here, once the views
        // no longer draw.
        if (mVerticalStartArrowBitmap != null) {
            mVerticalStartArrowBitmap.recycle();
            mVerticalStartArrowBitmap = null;
            mVerticalEndArrowBitmap.recycle();
            mVerticalEndArrowBitmap = null;
            mHorizontalStartArrowBitmap.recycle();
            mHorizontalStartArrowBitmap = null;
            mHorizontalEndArrowBitmap.recycle();
            mHorizontalEndArrowBitmap = null;
        }
        // Pause-keeping is turned off first, so the multi-window releaseBook below destroys the
        // book instead of pausing it.
        setEnableBookViewOnPasue(false);

        if ((ShelfUtil.isInMultiWindow(this))) {
            releaseBook();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Outside multi-window the book is released on pause; in multi-window the release waits
        // for onStop or onDestroy.
        if(!(ShelfUtil.isInMultiWindow(this))) {   
            releaseBook();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ((ShelfUtil.isInMultiWindow(this))) {
            releaseBook();
        }
    }
    
    protected void setEnableBookViewOnPasue(boolean isEnable) {
        mIsEnableBookViewOnPause = isEnable;
    }

    protected void setEnableFontSizeChange(boolean enable) {
        mXmdfUiBase.setEnableFontSizeChange(enable);
    }

    protected void redraw() {
        mXmdfUiBase.redraw();
    }

    protected void setFontInfoForReading(FontInfo fontInfo) {
        mXmdfUiBase.setFontInfoForReading(fontInfo);
    }

    protected int getAllCellCount() {
        return mXmdfUiBase.getAllCellCount();
    }

    protected FontInfo getFontInfo() {
        return mXmdfUiBase.getFontInfo();
    }

    protected void setFontInfo(FontInfo fontInfo) {
        mXmdfUiBase.setFontInfo(fontInfo);
    }

    protected void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        mXmdfUiBase.setOnGestureListener(listener);
    }

    public void startSelectMode(int currentCellNum, int next) {
        mXmdfUiBase.startSelectMode(currentCellNum, next);
    }

    /**
     * A percentage, shown in the search toast with a "%" suffix and stored as the close rate.
     */
    protected int getCurrentRate() {
        return mXmdfUiBase.getCurrentRate();
    }

    protected int getCurrentCellNumber() {
        return mXmdfUiBase.getCurrentCellNumber();
    }

    protected SimpleBookInfo getSimpleBookInfo(String xurl) {
        return mXmdfUiBase.getSimpleBookInfo(xurl);
    }

    protected void initializeXmdfCore() {
        mXmdfUiBase.initializeXmdfCore();
    }
    
    protected int getBookViewStatus()
    {
        return mXmdfUiBase.getBookViewStatus();
    }

    protected void bookOpen(String xurl, String folderName, BookMark bm, int i) {
        // Always passes -1 as the last argument to the UI base.
        mXmdfUiBase.bookOpen(xurl, folderName, bm, i, -1);
    }

    protected boolean isComicOnly() {
        return mXmdfUiBase.isComicOnly();
    }

    protected BookMark getIndexInfo(long num) {
        return mXmdfUiBase.getIndexInfo(num);
    }

    protected long getIndexNum() {
        return mXmdfUiBase.getIndexNum();
    }

    protected boolean isDisplayFlowBodyOrWord() {
        return mXmdfUiBase.isDisplayFlowBodyOrWord();
    }

    protected boolean isShowingComicPage() {
        return mXmdfUiBase.isShowingComicPage();
    }

    protected boolean isOpenBook() {
        return mXmdfUiBase.isOpenBook();
    }

    protected boolean isShowingBook() {
        return mXmdfUiBase.isShowingBook();
    }


    protected boolean isFontSizeChangable() {
        return mXmdfUiBase.isFontSizeChangable();
    }

    protected boolean isShowingComicKoma() {
        return mXmdfUiBase.isShowingComicKoma();
    }

    protected boolean isEnablePageJump() {
        return mXmdfUiBase.isEnablePageJump();
    }

    protected void openTableOfContents() {
        mXmdfUiBase.openTableOfContents();
    }

    protected void openPageView() {
        mXmdfUiBase.openPageView();
    }

    protected void openBookInfo() {
        mXmdfUiBase.openBookInfo();
    }

    protected void resumeBookView() {
        mXmdfUiBase.resumeBookView();
    }

    protected BookMark getBookMark() {
        return mXmdfUiBase.getBookMark();
    }

    @Override
    public boolean isCover() {
        return false;
    }

    @Override
    public boolean isDoublePage() {
        return false;
    }

    @Override
    public int width() {
        return mXmdfUiBase.width();
    }

    public void startTextSearch() {
        // Reads "headerHeight" from the resources bundle and trims it; a non-numeric value makes
        // parseInt throw out of this method.
        String strTopthumbHeight = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString(
                "headerHeight");
        int topthumbHeight = Integer.parseInt(strTopthumbHeight.trim());

        // The compound assignment truncates back to int, so with a fractional ratio 45 times 1.5
        // gives 67.
        topthumbHeight *= DeviceUtil.getDensityRatio(getApplicationContext());

        mXmdfUiBase.startSearchBody(topthumbHeight);
        mXmdfUiBase.notifyDrawComplete();
    }

    public void endTextSearch() {
        // With no book open, this does nothing and leaves the toast as it is.
        if (mXmdfUiBase.isOpenBook()) {
            notifySearchFail(false);
            mXmdfUiBase.searchBodyEnd();
        }
    }

    protected BookConfig getBookConfig() {
        return mXmdfUiBase.getBookConfig();
    }

    protected ComicController getComicController() {
        return mXmdfUiBase.getComicController();
    }

    protected KeyController getKeyController() {
        return mXmdfUiBase.getKeyController();
    }

    protected PageController getPageController() {
        return mXmdfUiBase.getPageController();
    }

    protected MediaManager getMediaManager() {
        return mXmdfUiBase.getMediaManager();
    }
    
    public PointerController getPointerController() {
        return mXmdfUiBase.getPointerController();
    }

    /**
     * Both values are null and 0 until the book has been destroyed at least once.
     */
    protected BookMark getCloseBookMark() {
        return mCloseBookMark;
    }

    protected int getCloseRute() {
        return mCloseRute;
    }

    protected void refreshBookView() {
        try {
            FontInfo changeFontInfo = getFontInfo();
            mXmdfUiBase.redrawBookViewer(changeFontInfo);

            // The flag is cleared before jumpBookOpen runs, so the jump happens once per request
            // even if the call throws.
            if (isJumpBookOpen) {
                isJumpBookOpen = false;
                jumpBookOpen();
            }
            mXmdfUiBase.notifyDrawComplete();
        } catch (Exception e) {
            LogUtil2.logForced("onConfigurationChanged redraw error.");
        }
    }

    /**
     * Empty hook run by refreshBookView when isJumpBookOpen was set.
     */
    public void jumpBookOpen() {
    }

    @Override
    public boolean direction() {
        // True means vertical text: the context menus map true to Direction.VERTICAL, and the
        // thumb listener uses the vertical arrow layout for it.
        return mXmdfUiBase.getFontInfo().getDirection();
    }
    
    private OnShowTextSearchBarListener mOnShowTextSearchBarListener = new OnShowTextSearchBarListener() {
        @Override
        public void searchRequestListener(String word) {
            searchStartRequest(word);
        }
    };

    private XmdfUIBase.OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener = new XmdfUIBase.OnShowContextMenuListener() {
        public void showListener(final PointerInfo info) {
            // The marker menu always anchors with selectTop true; its end y adds the end height,
            // so the anchor is the bottom edge of the last selected character.
            setSelectDirection(direction() ? Direction.VERTICAL : Direction.HORIZON);
            Point position = ViewerUtil.computeMenuPosition(AbstractXmdfActivity.this,
                    mMarkerSelectedContextMenu, info.getStart_x(), info.getStart_y(),
                    info.getEnd_x(), info.getEnd_y() + info.getEnd_height(), true,
                    direction());

            // The menu fills its RelativeLayout and is placed by padding, so the computed point
            // becomes its top-left offset.
            mMarkerSelectedContextMenu.setPadding(position.x, position.y, 0, 0);
            mMarkerSelectedContextMenu.setVisibility(View.VISIBLE);
        }

        public void hideListener() {
            mMarkerSelectedContextMenu.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean isShown() {
            return mMarkerSelectedContextMenu.isShown();
        }


    };
    
    private XmdfUIBase.OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener = 
    new XmdfUIBase.OnShowContextMenuListener() {
        public void showListener(final PointerInfo info) {
            int charSelectState = mXmdfUiBase.getOldCharSelState();
            // The menu opens only for selection states 1, 3 and 4; any other state leaves it as it
            // was.
            if(charSelectState == 1 ||
               charSelectState == 4 ||
               charSelectState == 3) {
                boolean selectTop;
                // State 3 anchors the menu with selectTop false; states 1 and 4 anchor it with
                // true.
                if(charSelectState != 3) {
                    selectTop = true;
                } else {
                    selectTop = false;
                }
                setSelectDirection(direction() ? Direction.VERTICAL : Direction.HORIZON);
                Point position = ViewerUtil.computeMenuPosition(AbstractXmdfActivity.this,
                        mCharaSelectedContextMenu, info.getStart_x(), info.getStart_y(), 
                        info.getEnd_x(), info.getEnd_y() + info.getEnd_height(), selectTop, 
                        direction());

                mCharaSelectedContextMenu.setPadding(position.x, position.y, 0, 0);
                mCharaSelectedContextMenu.setVisibility(View.VISIBLE);
            }
        }

        public void hideListener() {
            mCharaSelectedContextMenu.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean isShown() {
            return mCharaSelectedContextMenu.isShown();
        }
    };
    
    private XmdfUIBase.OnShowThumbListener mOnShowThumbListener = new XmdfUIBase.OnShowThumbListener() {

        @Override
        public void showListener(PointerInfo pointerInfo, boolean showingTop, boolean showingEnd) {
            
            // getDirection false picks the horizontal layout and true picks the vertical one,
            // matching direction().
            if(!getFontInfo().getDirection()) {
                fittingThumbHorizontal(pointerInfo, showingTop, showingEnd);
            } else {
                fittingThumbVertical(pointerInfo, showingTop, showingEnd);
            }
        }

        @Override
        public void hideListener() {

            mStartArrow.setVisibility(View.INVISIBLE);
            mEndArrow.setVisibility(View.INVISIBLE);
        }

        
        // Places the start arrow above and to the left of the first character, and the end arrow
        // below and to the right of the last one.
        private void fittingThumbHorizontal(PointerInfo pointerInfo, boolean showingStart, boolean showingEnd) {
            setArrowDrawable(false);
            if (showingStart) {

                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mHorizontalStartArrowBitmap.getWidth(), mHorizontalStartArrowBitmap.getHeight());
                // With the start character at (100, 200) and a 40 by 20 rotated arrow, the margins
                // are left 60 and top 180.
                param.leftMargin = pointerInfo.getStart_x() - mHorizontalStartArrowBitmap.getWidth();
                param.topMargin = pointerInfo.getStart_y() - mHorizontalStartArrowBitmap.getHeight();
                mStartArrow.setLayoutParams(param);
                mStartArrow.setVisibility(View.VISIBLE);
            } else {
                mStartArrow.setVisibility(View.INVISIBLE);
            }
            if (showingEnd) {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mHorizontalEndArrowBitmap.getWidth(), mHorizontalEndArrowBitmap.getHeight());
                // With the end character at x 300, width 16, y 200 and height 24, the margins are
                // left 316 and top 224.
                param.leftMargin = pointerInfo.getEnd_x() + pointerInfo.getEnd_width();
                param.topMargin = pointerInfo.getEnd_y() + pointerInfo.getEnd_height();
                mEndArrow.setLayoutParams(param);
                mEndArrow.setVisibility(View.VISIBLE);
            } else {
                mEndArrow.setVisibility(View.INVISIBLE);
            }
        }

        // Places the start arrow above and to the right of the first character, and the end arrow
        // below and to the left of the last one.
        private void fittingThumbVertical(PointerInfo pointerInfo, boolean showingStart, boolean showingEnd) {
            setArrowDrawable(true);
            if (showingStart) {
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mVerticalStartArrowBitmap.getWidth(), mVerticalStartArrowBitmap.getHeight());
                // With the start character at x 100 and width 24, and y 200 with a 20 by 40 arrow,
                // the margins are left 124 and top 160.
                param.leftMargin = pointerInfo.getStart_x() + pointerInfo.getStart_width();
                param.topMargin = pointerInfo.getStart_y() - mVerticalStartArrowBitmap.getHeight();
                mStartArrow.setLayoutParams(param);
                mStartArrow.setVisibility(View.VISIBLE);
            } else {
                mStartArrow.setVisibility(View.INVISIBLE);
            }
            if (showingEnd) {
                // With the end character at x 300, y 200 and height 24, and a 20 wide arrow, the
                // margins are left 280 and top 224.
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(mVerticalEndArrowBitmap.getWidth(), mVerticalEndArrowBitmap.getHeight());
                param.leftMargin = pointerInfo.getEnd_x() - mVerticalEndArrowBitmap.getWidth();
                param.topMargin = pointerInfo.getEnd_y() + pointerInfo.getEnd_height();
                mEndArrow.setLayoutParams(param);
                mEndArrow.setVisibility(View.VISIBLE);
            } else {
                mEndArrow.setVisibility(View.INVISIBLE);
            }
        }
    };
    

    /**
     * Builds the root layout: the scroll layout comes first, then the two arrow frames and the two
     * menu layouts, so each later child draws over the earlier ones.
     */
    private void setScrollLayoutView(ScrollLayout view, String contentsFileName) {

        RelativeLayout.LayoutParams params = 
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout parentLayout = new RelativeLayout(this);
        
        parentLayout.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the root layout's own touch
                // handling still runs after the UI base has seen it.
                getSharedXmdfUiBase().onRelativeTouch(v, event);
                return false;
            }

        });
        
        parentLayout.addView(view, params);
        // Each arrow sits alone in its own FrameLayout, so the FrameLayout.LayoutParams margins
        // set by the thumb listener position it.
        mStartArrow = new ImageView(this);
        // The vertical image is only the initial one; setArrowDrawable swaps in the cached bitmaps
        // once the thumbs are shown.
        mStartArrow.setImageResource(R.drawable.arrow_tate_img);
        mStartArrow.setVisibility(View.INVISIBLE);
        FrameLayout startLayout = new FrameLayout(this);
        startLayout.addView(mStartArrow);
        parentLayout.addView(startLayout);
        mXmdfUiBase.setStartArrow(mStartArrow);
        mEndArrow = new ImageView(this);
        mEndArrow.setImageResource(R.drawable.arrow_tate_img_2);
        mEndArrow.setVisibility(View.INVISIBLE);
        FrameLayout endLayout = new FrameLayout(this);
        endLayout.addView(mEndArrow);
        parentLayout.addView(endLayout);
        mXmdfUiBase.setEndArrow(mEndArrow);

        
        
        mCharaSelectedContextMenu = CommonMenuFactory.createCharSelectMenu(getApplicationContext(),
                mXmdfUiBase.getOnCharSelectFuncListener());
        mCharaSelectedContextMenu.setVisibility(View.INVISIBLE);
        
        ViewGroup mCharaSelectedContextMenuLayout = new RelativeLayout(getApplicationContext());
        mCharaSelectedContextMenuLayout.addView( mCharaSelectedContextMenu );
        
        parentLayout.addView(mCharaSelectedContextMenuLayout);
        
        mMarkerSelectedContextMenu = CommonMenuFactory.createMarkerSelectMenu(getApplicationContext(),
                mXmdfUiBase.getOnMarkerSelectFuncListener());
        mMarkerSelectedContextMenu.setVisibility(View.INVISIBLE);
        
        ViewGroup mMarkerSelectedContextMenuLayout = new RelativeLayout(getApplicationContext());
        mMarkerSelectedContextMenuLayout.addView( mMarkerSelectedContextMenu );
        
        parentLayout.addView(mMarkerSelectedContextMenuLayout);
        
        // Both marker callbacks are no-ops and the initial direction is vertical; the context-menu
        // listeners reset the direction before showing.
        setSelectVisibility(new OnSelectStartMarkerListener() {
            
            @Override
            public void OnSelectStartMarkerTouch(MotionEvent event) {
            }
        }, new OnSelectEndMarkerListener() {

            @Override
            public void OnSelectEndMarkerTouch(MotionEvent event) {
            }
        }, Direction.VERTICAL);
        
        


        // Replaces the window content; the scalable, text-scalable, zoom and bookmark-animation
        // views are then stacked above it with addContentView.
        setContentView(parentLayout);
        
        // Runs after setContentView, with the subclass content path used to set the default screen
        // size.
        mXmdfUiBase.setSyncDisplayMagnify(true);
        mXmdfUiBase.setDefaultScreenSize(contentsFileName);


    }
    
    
    /**
     * Added full-size and centred over the content but GONE, so it takes no space until the UI
     * base shows it.
     */
    private void setScalableView(ScalableView view) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addContentView(view, params);
        view.setVisibility(View.GONE);
    }
    
    private void setTextScalableView(TextScalableView view) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addContentView(view, params);
        view.setVisibility(View.GONE);
    }
    
    /**
     * Same full-size, hidden placement for the zoom overlay that was also handed to the UI base in
     * onCreate.
     */
    private void setZoomView(TextOverlayView zoomView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addContentView(zoomView, params);
        zoomView.setVisibility(View.GONE);
    }

    /**
     * Added full-size and centred like the other overlays, but its visibility is left unchanged.
     */
    private void setViewerBookmarkAnimationView(
            final BookmarkAnimationView viewerBookmarkAnimationView) {
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addContentView(viewerBookmarkAnimationView, params);

    }
}
