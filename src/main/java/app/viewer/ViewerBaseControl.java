/*
 * Drives the viewer's shared overlay: a header bar, a footer with a page seek bar and buttons, a
 * drop-down option menu, a settings panel and text-selection marker views, all stacked in one
 * FrameLayout that initialize places over the activity's content. Content engines plug in through
 * registerAccess, and the access objects registered there turn on footer or header buttons whose
 * listeners call back into those same objects. Opening and closing the menus runs through
 * ViewAnimationHelper, whose callback switches view visibility and attaches or detaches the seek
 * bar listener. A page-back state (jumpMode with saved and jump bookmarks or positions) is armed
 * by seek, index and search jumps and flipped by the page-back button. The expected order is to
 * construct, register accesses, then initialize; release drops the views and references.
 */
package app.viewer;

import app.exception.ContentsManagerException;
import app.access.AnimationParams;
import app.access.BookmarkAccess;
import app.access.CharSettingAccess;
import app.access.ConfigAccess;
import app.access.ContentInfoAccess;
import app.access.IndexAccess;
import app.access.JumpAccess;
import app.access.MarkerAccess;
import app.access.PageAccess;
import app.access.ReadModeAccess;
import app.access.SearchAccess;
import app.access.ShareAccess;
import app.access.SyncMarkerAccess;
import app.access.ViewerAccess;
import app.exception.ViewerAccessException;

import app.analytics.AnalyticsTracker;

import app.exception.BookmarkException;

import app.model.BookEntry;
import app.model.DownloadRecord;
import app.model.PurchaseItem;
import app.model.SyncRecord;

import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.ScreenSizeUtil;
import app.util.ServerConfig;
import app.util.StringUtils;
import app.util.TukushiFonts;

import app.preference.AccountManager;
import app.preference.CouponPreference;
import app.preference.ViewerPreference;

import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironmentViewer;
import app.shelf.StoreApiClient;

import app.coupon.CouponBaseView;

import app.dialog.DialogFactory;
import app.dialog.InformationDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.CommonMenuActions;
import jp.telbevo.reader.commonmenu.viewer.FooterMenuView;
import jp.telbevo.reader.commonmenu.viewer.PopupMessageView;
import jp.telbevo.reader.commonmenu.viewer.ReadModeHintPopup;
import jp.telbevo.reader.commonmenu.viewer.SelectEndMarkerView;
import jp.telbevo.reader.commonmenu.viewer.SelectStartMarkerView;
import jp.telbevo.reader.commonmenu.viewer.TopBarView;
import jp.telbevo.reader.commonmenu.viewer.ViewAnimationHelper;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.commonmenu.viewer.ViewerSettingView;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerDetailConfigActivity;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.telbevo.reader.viewer.config.bookmark.ViewerBookmarkActivity;
import jp.co.welrirel.android.xmdf.BookMark;

public class ViewerBaseControl {
    /**
     * Static, so every instance shares whichever path deleteReviewThumbnail built last; the path
     * is rebuilt on each call rather than reused.
     */
    private static File reviewThumbnailFile;
    /**
     * Configuration strings read once when the class loads; the bar heights, share URL parts and
     * thumbnail path pieces all come from this bundle, so a missing key fails class initialization
     * instead of a later call.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    /**
     * Starts as the raw resource value but is not final: initHeaderHeight overwrites it with the
     * value scaled by the device density ratio, and since it is static every instance sees the
     * scaled value. Example: a raw value of 48 with a ratio of 3.0 becomes 144.
     */
    private static int headerHeight = Integer.parseInt(resourceBundle.getString("headerHeight").trim());
    /**
     * footerHeight and pageBarHeight stay unscaled; footerHeight is handed to layoutButtons, and
     * pageBarHeight is subtracted with the footer height when menuBottomY is computed.
     */
    private static final int footerHeight = Integer.parseInt(resourceBundle.getString("footerHeight").trim());
    private static final int pageBarHeight = Integer.parseInt(resourceBundle.getString("pageBarHeight").trim());
    /**
     * Static flag raised by openIndex and readable from outside; unlike the instance field
     * isIndexCalled it is shared by every instance of the control.
     */
    public static boolean indexCalled = false;
    private SelectStartMarkerView startMarkerView = null;
    private SelectEndMarkerView endMarkerView = null;
    private SyncMarkerAccess syncMarkerAccess = null;
    /**
     * Index 0 is registered for the header and index 1 for the footer in initialize, under
     * animation type 0 (open). The header values are built from minus headerHeight and the footer
     * values from footerHeight plus pageBarHeight; both are computed when the instance is created,
     * so a later rescaling of headerHeight by initHeaderHeight does not reach them.
     */
    private final AnimationParams[] openAnimParams = new AnimationParams[]{new AnimationParams(0.0f, 1.0f, 0.0f, 0.0f, (float) (headerHeight * -1), 0.0f), new AnimationParams(0.0f, 1.0f, 0.0f, 0.0f, (float) (footerHeight + pageBarHeight), 0.0f)};
    /**
     * Close counterparts of openAnimParams with the same header and footer indexes, registered
     * under animation type 1; their offsets appear as the final value, the open ones as the value
     * before it.
     */
    private final AnimationParams[] closeAnimParams = new AnimationParams[]{new AnimationParams(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, (float) (headerHeight * -1)), new AnimationParams(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, (float) (footerHeight + pageBarHeight))};
    private ViewerBaseActivity activity = null;
    private ViewerContents mContents = null;
    private TopBarView headerView = null;
    private FooterMenuView footerView = null;
    private CouponBaseView couponBaseView = null;
    private LinearLayout mMenuLayout = null;
    private FrameLayout mRootLayout = null;
    private PopupMessageView mSeekBarView = null;
    private ViewAnimationHelper animationHelper = null;
    /**
     * Receives the helper's per-view callbacks; kind 0 leads to onAnimVisible and kind 1 to
     * onAnimInvisibleEnd.
     */
    private ViewerBaseControl.MenuActionListener animListener = null;
    private PageAccess pageAccess = null;
    private IndexAccess indexAccess = null;
    private BookmarkAccess bookmarkAccess = null;
    private MarkerAccess markerAccess = null;
    private ConfigAccess configAccess = null;
    private ContentInfoAccess contentInfoAccess = null;
    private JumpAccess jumpAccess = null;
    private ReadModeAccess readModeAccess = null;
    private SearchAccess searchAccess = null;
    private ShareAccess shareAccess = null;
    /**
     * True while the header and footer are meant to be shown. updateMenuVisibility turns it into
     * View visibility, and touch, back key, index and share paths test it before acting.
     */
    private boolean visibleViewerMenu = false;
    /**
     * Lower edge of the tap band that closes the menu in onViewerTouch: view height minus footer
     * height minus pageBarHeight, recomputed in onScreenSizeChanged.
     */
    private int menuBottomY = 0;
    private boolean isInit = false;
    /**
     * Guards openIndex so the bookmark screen is launched only once until setIndexCalled(false)
     * clears it; while set, onScreenSizeChanged reads the page from pageAccess instead of from the
     * seek bar.
     */
    private boolean isIndexCalled = false;
    /**
     * Set by onMenuToggle when the menu opens and cleared by onCommonMenuHidden. While true,
     * formatPageText refreshes pageUnitText on every call and seek bar changes also refresh the
     * footer's bookmark marks.
     */
    private boolean menuOpened = false;
    /**
     * Cached suffix appended after the page number, such as the page word followed by the total;
     * formatPageText reuses it until isPageTextChanged reports a different total or the menu has
     * just opened.
     */
    private String pageUnitText = null;
    /**
     * Starts as NONE so the first startMenuOpenAnim always sees a change and pushes the direction
     * to the footer, not just the progress.
     */
    ViewerSettings.Direction lastDirection = ViewerSettings.Direction.NONE;
    /**
     * True until the first next or previous search after opening search; that first search records
     * searchStartBookmark, and closeSearch sets it back to true for the next session.
     */
    private boolean searchStartPending = true;
    /**
     * Result of the latest next or previous search; closeSearch reads it to decide whether the
     * search moved far enough to arm page-back.
     */
    boolean searchHit = false;
    private ViewerSettingView fontSettingView = null;
    private CharSettingAccess charSettingAccess = null;
    /**
     * When true, initialize opens the settings panel after layout and then clears it; the spinner
     * listeners that change theme, direction, page effect, tap and font ignore selections while it
     * is true.
     */
    private boolean mSettingClick = false;
    /**
     * Set by the end button so that onAnimInvisibleEnd asks the activity to play the auto-bookmark
     * animation once the close animation has finished, then cleared there.
     */
    private boolean autoBookmarkAnimPending = false;
    private ViewerBaseControl.SettingClickListener settingClickListener = null;
    private boolean searchMode = false;
    /**
     * Tracks whether the search box holds text; the search next and previous buttons ignore clicks
     * and press feedback while it is false.
     */
    private boolean searchTextEntered = false;
    /**
     * Page-back state. Viewers written against other names reach it as: getJumpStatus/setJumpStatus
     * and getBookmarkIconState = getJumpMode/setJumpMode; backward/forward bookmark =
     * getSavedBookmark/getJumpBookmark (field jumpBookmark), their previous values =
     * getSearchStartBookmark/getSearchEndBookmark; registerJump(BookMark) = jumpToBookmarkState;
     * updateBookmarkIcon(SyncRecord) = setBookmarkPosition (field jumpPos); clearJump and
     * refreshBookmarkIcon = applyJump; the current position = getBookmarkAccess().
     *
     * 0 means no page-back target. 1 means a target is armed and the next page-back returns to
     * savedBookmark or currentPos. -1 means the user already went back and the next page-back goes
     * forward to jumpBookmark or jumpPos.
     */
    private int jumpMode = 0;
    public int viewPageX = 0;
    public int viewPageY = 0;
    public int viewPageWidth = 0;
    public int viewPageHeight = 0;
    /**
     * Page-back pair for XMDF and AEF content: savedBookmark is where page-back returns to and
     * jumpBookmark where it goes forward to. searchStartBookmark and searchEndBookmark hold a
     * search's first and last positions, and also a snapshot of the pair taken before a seek or
     * index jump that applyJump copies back.
     */
    public BookMark savedBookmark = new BookMark();
    public BookMark searchStartBookmark = new BookMark();
    public BookMark jumpBookmark = new BookMark();
    public BookMark searchEndBookmark = new BookMark();
    /**
     * Same page-back roles as the bookmarks above for the other content types: currentPos is the
     * return position and jumpPos the forward one, with the saved copies serving as the snapshot
     * applyJump restores.
     */
    public SyncRecord currentPos = new SyncRecord();
    public SyncRecord savedCurrentPos = new SyncRecord();
    public SyncRecord jumpPos = new SyncRecord();
    public SyncRecord savedJumpPos = new SyncRecord();
    /**
     * 0 lets shouldShowCoupon offer the coupon; finishViewer sets it to 1 before showing the
     * coupon, so a second finish closes the viewer instead of showing it again.
     */
    public int viewerEndFlag = 0;
    /**
     * Height used as the header's top margin in initialize. When a measured value fails
     * isStatusBarHeightInvalid, a 25 dp fallback or 0 is stored and mStatusBarHeightReFlag makes
     * checkStatusBarHeight measure again on its next call.
     */
    private int mStatusBarHeight = 0;
    private boolean mStatusBarHeightReFlag = false;
    /**
     * Null until setHandler; sendHandlerMessage posts an empty message to it when the settings
     * button is pressed and does nothing while it is null.
     */
    private Handler messageHandler = null;

    /**
     * Builds the header, footer, option menu and their listeners but adds nothing to the window;
     * initialize attaches the views. No access objects exist yet, so the buttons that depend on
     * them are wired later in registerAccess.
     */
    public ViewerBaseControl(ViewerBaseActivity activity, ViewerContents contents) {
        this.activity = activity;
        mContents = contents;

        mRootLayout = new FrameLayout(this.activity);
        this.animationHelper = new ViewAnimationHelper(new ViewerBaseControl.MenuActionListener());
        mSeekBarView = new PopupMessageView(activity);
        animListener = new ViewerBaseControl.MenuActionListener();
        this.animationHelper = new ViewAnimationHelper(animListener);
        headerView = new TopBarView(activity);

        // end(back button)
        ViewerBaseControl.EndListener listener1 = new ViewerBaseControl.EndListener();
        // The header's back button runs EndListener, which marks the viewer as ending and closes
        // the menu.
        headerView.setBackShelfListener(listener1.asClickListener(), listener1.asTouchListener());

        // search
        ViewerBaseControl.SearchListener listener2 = new ViewerBaseControl.SearchListener();

        // store(product)
        ViewerBaseControl.StoreProductListener listener3 = new ViewerBaseControl.StoreProductListener();

        // share
        ViewerBaseControl.ShareListener listener4 = new ViewerBaseControl.ShareListener();

        ViewerBaseControl.HelpListener helpListener = new ViewerBaseControl.HelpListener();

        // Runs after headerView exists because it also installs the header's option-menu button
        // listener.
        setupMenuButtons(listener2, listener3, listener4, helpListener);

        LogUtil2.logTagged("ViewerBaseControl", "###### FooterMenu Create!!");
        footerView = new FooterMenuView(activity, contents);

        footerView.setSettingsListeners(helpListener.asClickListener(), helpListener.asTouchListener());
        footerView.updateButtonIcon(false, 6);
        // The store listener is shared: it serves both the option menu's store row and the
        // footer's previous button.
        footerView.setPreviousListeners(listener3.asClickListener(), listener3.asTouchListener());
        ViewerBaseControl.ReadModeListener readModeListener = new ViewerBaseControl.ReadModeListener();
        // Attached for every content type here, but its click and touch handlers only act for
        // fixed-layout EPUB with an enabled ReadModeAccess; registerAccess attaches a fresh
        // instance when such an access is enabled.
        footerView.setShelfListeners(readModeListener.asClickListener(), readModeListener.asTouchListener());
        // Fixed-layout EPUB shows the read-mode badge while the preference still marks it unseen;
        // every other type gets the shelf button disabled instead.
        if (isFixedLayoutEpub()) {
            if (ViewerPreference.getInstance().isReadModeBadgeShown(this.activity)) {
                footerView.setReadModeBadgeVisible(true);
            }
        } else {
            footerView.disableShelfButton();
        }
    }

    /**
     * Rereads the raw value from the bundle rather than scaling the current static one, so calling
     * it again, once per instance, always gives the same scaled height.
     */
    private void initHeaderHeight(float densityDpi) {
        headerHeight = (int) (Integer.parseInt(resourceBundle.getString("headerHeight").trim())
                * DeviceUtil.getDensityRatio(activity.getApplicationContext()));
    }

    /**
     * Chooses between two resource format strings by reading progress: below 100 the book name and
     * the percent are formatted in, at 100 only the name. getProgressPercent returns -1 without a
     * page access, which falls into the first branch and formats -1.
     */
    private String buildPageText(String bookName) {
        int percent = getProgressPercent();
        if (percent < 100) {
            return String.format(activity.getString(2131886491), bookName, Integer.valueOf(percent));
        }
        return String.format(activity.getString(2131886492), bookName);
    }

    /**
     * Copies the footer's layout params, sets margins by orientation and applies the copy. The
     * margin is 0 when hasNavigationBar reports true and the navigation bar height otherwise;
     * portrait puts it at the bottom and clears both sides.
     */
    private void layoutFooterMargins() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(footerView.getLayoutParams());
        int pixel;
        if (ScreenSizeUtil.hasNavigationBar(activity)) {
            pixel = 0;
        } else {
            pixel = ScreenSizeUtil.getNavigationBarHeight(activity);
        }

        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                layoutParams.bottomMargin = pixel;
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // With the navigation bar beside the content the margin goes on the side it
                // occupies: rotation 90 sets the right margin, rotation 270 the left, other
                // rotations keep the side margins; the bottom margin becomes 0. Other landscape
                // layouts keep the margin at the bottom.
                if (ScreenSizeUtil.getNavigationBarPosition(activity)
                        == ScreenSizeUtil.NavigationBarPosition.BESIDE) {
                    int rotation = activity.getWindowManager().getDefaultDisplay()
                            .getRotation();
                    switch (rotation) {
                        case Surface.ROTATION_90:
                            layoutParams.rightMargin = pixel;
                            layoutParams.leftMargin = 0;
                            break;
                        case Surface.ROTATION_270:
                            layoutParams.rightMargin = 0;
                            layoutParams.leftMargin = pixel;
                            break;
                        default:
                            break;
                    }

                    layoutParams.bottomMargin = 0;

                } else {
                    layoutParams.bottomMargin = pixel;
                }
                break;
            default:
                break;
        }
        footerView.setLayoutParams(layoutParams);
    }

    /**
     * Header counterpart of layoutFooterMargins using the same margin rule, but it only ever
     * changes the left and right margins; portrait clears both, and landscape beside-bar sets the
     * side matching rotation 90 or 270.
     */
    private void layoutHeaderMargins() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(headerView.getLayoutParams());
        int pixel;
        if (ScreenSizeUtil.hasNavigationBar(activity)) {
            pixel = 0;
        } else {
            pixel = ScreenSizeUtil.getNavigationBarHeight(activity);
        }

        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                layoutParams.rightMargin = 0;
                layoutParams.leftMargin = 0;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (ScreenSizeUtil.getNavigationBarPosition(activity)
                        == ScreenSizeUtil.NavigationBarPosition.BESIDE) {
                    int rotation = activity.getWindowManager().getDefaultDisplay()
                            .getRotation();
                    switch (rotation) {
                        case Surface.ROTATION_90:
                            layoutParams.rightMargin = pixel;
                            break;
                        case Surface.ROTATION_270:
                            layoutParams.leftMargin = pixel;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        headerView.setLayoutParams(layoutParams);
    }

    /**
     * Changes only params the footer already has; when getLayoutParams returns null the footer is
     * left alone.
     */
    private void clearFooterBottomMargin() {
        // with a navigation bar at the bottom the footer needs no bottom margin
        if (ScreenSizeUtil.hasBottomNavigationBar(activity)) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) footerView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.bottomMargin = 0;
                footerView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Both checks must hold before the bottom margin is cleared; clearFooterBottomMargin then
     * tests the bottom-bar condition again itself.
     */
    private void clearFooterMarginIfNeeded() {
        if (ScreenSizeUtil.hasNavigationBar(activity) && ScreenSizeUtil.hasBottomNavigationBar(activity)) {
            clearFooterBottomMargin();
        }
    }

    /**
     * Inflates the drop-down option menu and wires its four rows. The search row starts hidden and
     * startMenuOpenAnim shows it only for XMDF text. Each row's touch listener swaps its
     * background on press and release and returns false, so the click listener still receives the
     * tap.
     */
    private void setupMenuButtons(ViewerBaseControl.SearchListener listener2, ViewerBaseControl.StoreProductListener listener3, ViewerBaseControl.ShareListener listener4, ViewerBaseControl.HelpListener helpListener) {
        mMenuLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.viwer_menu_view, null);

        // search
        LinearLayout layout2 = (LinearLayout) mMenuLayout.findViewById(R.id.search_button);
        layout2.setVisibility(View.GONE);
        layout2.setOnClickListener(listener2.asClickListener());
        layout2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.ripple);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.ripple_top_margin);
                }
                return false;
            }
        });

        // store(product)
        LinearLayout layout3 = (LinearLayout) mMenuLayout.findViewById(R.id.store_button);
        layout3.setVisibility(View.VISIBLE);
        layout3.setOnClickListener(listener3.asClickListener());
        layout3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.ripple);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.ripple_top_margin);
                }
                return false;
            }
        });

        // share
        LinearLayout layout4 = (LinearLayout) mMenuLayout.findViewById(R.id.share_button);
        layout4.setVisibility(View.VISIBLE);
        layout4.setOnClickListener(listener4.asClickListener());
        layout4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.ripple);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.ripple_top_margin);
                }
                return false;
            }
        });

        LinearLayout layout5 = (LinearLayout) mMenuLayout.findViewById(R.id.help_button);
        layout5.setVisibility(View.VISIBLE);
        layout5.setOnClickListener(helpListener.asClickListener());
        layout5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.ripple);
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.ripple_top_margin);
                }
                return false;
            }
        });
        // The header's option button places the drop-down below the header by using headerHeight
        // as its top margin, aligned right, and toggles it between VISIBLE and GONE while keeping
        // the button's state in step. The touch handler passes the same icon index on press and
        // release.
        headerView.setOptionMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, headerHeight, 0, 0);
                params.gravity = Gravity.RIGHT;
                mMenuLayout.setLayoutParams(params);

                if (mMenuLayout.getVisibility() != View.VISIBLE) {
                    mMenuLayout.setVisibility(View.VISIBLE);
                    headerView.setOptionButtonState(true);
                } else {
                    mMenuLayout.setVisibility(View.GONE);
                    headerView.setOptionButtonState(false);
                }
            }

        }, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    headerView.setIconPressed(true, 4);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    headerView.setIconPressed(false, 4);
                }
                return false;
            }
        });
    }

    /**
     * Builds one CommonMenuActions per mark, in the same order, each bound to its SyncRecord and
     * to this control, and returns an empty list for an empty input. Every entry must be a
     * SyncRecord; callers pass the list only after checking it is not null.
     */
    private ArrayList createMarkerItems(ArrayList marks) {
        ArrayList items = new ArrayList<CommonMenuActions>();

        if (marks.size() != 0) {
            items = new ArrayList<CommonMenuActions>();

            for (int idx = 0; idx < marks.size(); idx++) {
                items.add(idx, new CommonMenuActions());
                ((CommonMenuActions) items.get(idx)).setListener((SyncRecord) marks.get(idx));
                ((CommonMenuActions) items.get(idx)).setActionHandler(this);
                ((CommonMenuActions) items.get(idx)).createClickListener();
            }
        }

        return items;
    }

    /**
     * Applies visibleViewerMenu to the header and footer at once, without animation, after always
     * closing the drop-down option menu. The close paths call startMenuCloseAnim first and this
     * method next, so the close animation has started before the views are set to GONE.
     */
    private void updateMenuVisibility() {
        LogUtil2.logTagged("ViewerBaseControl", "## isVisibleViewerMenu = " + visibleViewerMenu);
        hideOptionMenu();
        int visibilityValue;
        if (visibleViewerMenu) {
            showStatusBar();
            clearFooterMarginIfNeeded();
            visibilityValue = View.VISIBLE;
        } else {
            // Hidden branch: tells the activity the menu is gone, closes the options menu,
            // switches the status bar to the dark reading color and hides it.
            activity.inVisibleMenu(false);
            activity.closeOptionsMenu();
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.actionbar_black));
            hideStatusBar();
            visibilityValue = View.GONE;
        }

        headerView.setVisibility(visibilityValue);

        // The header's search dialog is disabled on every call, so startSearch has to run after
        // this method to show it again; searchText relies on that order.
        headerView.setSearchDialogEnable(false);

        footerView.setVisibility(visibilityValue);
    }

    /**
     * A null access counts as disabled. Every result is logged, so the many calls from button
     * handlers each leave a log line.
     */
    private boolean isAccessEnabled(ViewerAccess access) {
        boolean result = false;
        if (access != null) {
            result = access.isEnable();
        }
        LogUtil2.logTagged("ViewerBaseControl", "## result = " + result);
        return result;
    }

    /**
     * Returns false when pageUnitText already names this total: the page word followed by page or
     * page+1, either alone or followed by the percent text. formatPageText passes max and stores
     * max+1, so with max 9 and pageUnitText equal to the page word plus 10 the page+1 test matches
     * and the cached text is kept. A null cache or the bare percent text always returns true.
     */
    private boolean isPageTextChanged(int page) {
        String temp = activity.getResources().getString(R.string.str_page) + String.valueOf(page);

        if ((pageUnitText != null) &&
                (!pageUnitText.equals(activity.getResources().getString(R.string.str_page_percent)))) {
            boolean isCurrPageText;
            boolean isNextPageText;

            if (temp.equals(pageUnitText) ||
                    ((temp + activity.getResources().getString(R.string.str_page_percent))
                            .equals(pageUnitText))) {
                isCurrPageText = false;
            } else {
                isCurrPageText = true;
            }

            temp = activity.getResources().getString(R.string.str_page) + String.valueOf(page + 1);
            if (temp.equals(pageUnitText) ||
                    ((temp + activity.getResources().getString(R.string.str_page_percent))
                            .equals(pageUnitText))) {
                isNextPageText = false;
            } else {
                isNextPageText = true;
            }

            if (!isCurrPageText || !isNextPageText) {
                return false;
            }
        }

        return true;
    }

    /**
     * Treats a height as invalid when it exceeds the gap between the largest width and largest
     * height the display reports, or is below 18 pixels. Example: with largest sizes 2280 and 2214
     * the gap is 66, so 80 and 10 are rejected and 63 is accepted.
     */
    private boolean isStatusBarHeightInvalid(int height) {
        Point smallestSize = new Point();
        Point largestSize = new Point();
        activity.getWindowManager().getDefaultDisplay()
                .getCurrentSizeRange(smallestSize, largestSize);
        return (height > largestSize.x - largestSize.y) || (18 > height);
    }

    /**
     * Sets the header's top margin to 0 whenever the header already has FrameLayout params, which
     * lets it sit at the top edge of the root layout.
     */
    private void setHeaderTopMargin(Boolean isImmersive) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headerView.getLayoutParams();
        if (params != null) {
            params.topMargin = 0;
            headerView.setLayoutParams(params);
        }
    }

    /**
     * Measures again only when the stored height is invalid or the previous measurement had to
     * fall back. A good measurement is saved to preferences and stored; a bad one resets the saved
     * preference and keeps the retry flag raised.
     */
    private void checkStatusBarHeight() {
        if (isStatusBarHeightInvalid(mStatusBarHeight) || mStatusBarHeightReFlag) {
            mStatusBarHeightReFlag = false;
            int mTempHeight = ScreenSizeUtil.getStatusBarHeight(activity);
            LogUtil2.logTagged("ViewerBaseControl", "[checkStatusBarHeight] top = " + mTempHeight);
            if (isStatusBarHeightInvalid(mTempHeight)) {
                ViewerPreference.getInstance().resetStatusBarHeight(activity.getApplicationContext());
                // Fallback: a previously positive height becomes 25 dp converted to pixels, while
                // zero or negative becomes 0, so a missing status bar stays at no margin.
                if (mStatusBarHeight > 0) {
                    mStatusBarHeight = ViewerPreference.getInstance().dpToPx(activity, 25);
                } else {
                    mStatusBarHeight = 0;
                }
                mStatusBarHeightReFlag = true;
            } else {
                ViewerPreference.getInstance().setStatusBarHeight(activity, mTempHeight);
                mStatusBarHeight = mTempHeight;
            }
        }
    }

    /**
     * Leaves search: hides the menu state, disables the bars, detaches the seek listener, re-arms
     * searchStartPending and ends the search session on the access.
     */
    private void closeSearch() {
        visibleViewerMenu = false;
        headerView.setEnabled(false);
        footerView.setEnabled(false);
        if (isAccessEnabled(pageAccess)) {
            footerView.setSeekBarEvent(null);
        }
        searchMode = false;
        searchStartPending = true;
        // For XMDF and AEF content, a hit that ended in a different flow than the search started
        // in arms page-back. savedBookmark is set first because jumpToBookmarkState compares its
        // argument with savedBookmark to decide whether to arm.
        if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
            if ((searchStartBookmark != null) && (searchHit)) {
                if (searchStartBookmark.getFlowID() != searchEndBookmark.getFlowID()) {
                    searchHit = false;
                    setLastSavedBookmark(searchStartBookmark);
                    jumpToBookmarkState(searchEndBookmark);
                }
            }
        }

        headerView.clearEditText();
        headerView.hideKeyboard();
        // searchMode is only set by startSearch after searchAccess proved enabled, and closeSearch
        // runs only from search mode in this class, so searchAccess is not null here.
        searchAccess.endSearch();
        updateMenuVisibility();
    }

    /**
     * Hides the drop-down only when it is showing, and resets the header's option button state
     * with it.
     */
    private void hideOptionMenu() {
        if (mMenuLayout != null) {
            if (mMenuLayout.getVisibility() == View.VISIBLE) {
                mMenuLayout.setVisibility(View.GONE);
                headerView.setOptionButtonState(false);
            }
        }
    }

    /**
     * Builds the share body: the progress line from buildPageText, a newline, then a store URL
     * made of scheme, server host, four configured path parts with the book's location and
     * publisher, and four tracking parameters with fixed values.
     */
    private String buildShareText() {
        String text = "";

        BookEntry bookEntry = contentInfoAccess.getViewerStatus().getBookEntry();
        String bookname = bookEntry.getSampleKey();

        // Only a correct account gets the extra parameter, which starts with "&" so it joins the
        // query after the last tracking value.
        if (AccountManager.getInstance().getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT) {
            text = "&" + resourceBundle.getString("shareIntroduce").trim()
                    + AccountManager.getInstance().getUserId();
        }

        String shareUrlScheme = resourceBundle.getString("protocolHttps").trim();
        String serverHost = ServerConfig.getInstance().getServerHost().trim();
        // File.separator is "/" on Android, so it serves as the URL path separator here.
        String slashStr = File.separator;

        String url = shareUrlScheme
                + "://"
                + serverHost
                + slashStr
                + resourceBundle.getString("storeBuyURL").trim() + slashStr
                + resourceBundle.getString("buyURLTitle").trim() + slashStr
                + bookEntry.getLocation() + slashStr
                + resourceBundle.getString("buyURLVol").trim() + slashStr
                + bookEntry.getPublisher()
                + "?"
                + resourceBundle.getString("analyticsUtmSource").trim() + "social&"
                + resourceBundle.getString("analyticsUtmMedium").trim() + "social&"
                + resourceBundle.getString("analyticsUtmContent").trim() + "underway_reading&"
                + resourceBundle.getString("analyticsUtmCampaign").trim() + "sns"
                + text;

        // The first line uses the book entry's sample key as the name passed to buildPageText.
        return buildPageText(bookname) + "\n" + url;
    }

    /**
     * Hides the bars without animation if they are showing, then shows the settings panel. The
     * panel is built lazily and only while charSettingAccess is enabled; closeFontSettingView
     * nulls it, so each opening builds and adds a new panel to the root layout.
     */
    private void openSettingsView() {
        if (visibleViewerMenu) {
            visibleViewerMenu = false;
            footerView.setVisibility(View.INVISIBLE);
            headerView.setVisibility(View.INVISIBLE);
            hideStatusBar();
        }

        if (fontSettingView == null) {
            if ((charSettingAccess != null) && (charSettingAccess.isEnable())) {
                fontSettingView = new ViewerSettingView(activity);
                fontSettingView.setBookmarkListListener(new ViewerBaseControl.AutoBookmarkSelectListener());
                fontSettingView.setFontSizePlusEventListener(new ViewerBaseControl.FontPlusListener());
                fontSettingView.setFontSizeMinusEventListener(new ViewerBaseControl.FontMinusListener());
                fontSettingView.setMarginEventListener(new ViewerBaseControl.MarginListener());
                fontSettingView.setColorThemeListListener(new ViewerBaseControl.ColorThemeListener());
                fontSettingView.setVolumeControlListListener(new ViewerBaseControl.VolumeControlListener());
                fontSettingView.setDirectionListListener(new ViewerBaseControl.DirectionListener());
                fontSettingView.setSettingFullScreenListener(new ViewerBaseControl.FullScreenListener());
                fontSettingView.setPageEffectListListener(new ViewerBaseControl.PageEffectListener());
                fontSettingView.setTapListListener(new ViewerBaseControl.TapListener());
                // The font kind spinner gets a listener only when every font is selectable;
                // otherwise choosing a font kind changes nothing.
                if (TukushiFonts.getSelection() == TukushiFonts.FontSelection.ALL) {
                    fontSettingView.setFontKindListListener(new ViewerBaseControl.FontKindListener());
                }
                FrameLayout.LayoutParams layoutParams
                        = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                mRootLayout.addView(fontSettingView, layoutParams);
            }
        }

        if (fontSettingView != null) {
            fontSettingView.show();
        }
    }

    /**
     * Runs when the open animation finishes on a view: makes it visible and enabled, then attaches
     * the seek bar listener while a page access is enabled, so dragging only acts once the menu is
     * fully open.
     */
    private void onAnimVisible(View view) {
        LogUtil2.logTagged("ViewerBaseControl", "## kind = ANIM_KIND_VISIBLE");
        view.setVisibility(View.VISIBLE);
        view.setEnabled(true);

        if (isAccessEnabled(pageAccess)) {
            footerView.setSeekBarEvent(new ViewerBaseControl.ProgressChangeListener());
        }

        // no general access is ever deployed, so this branch is never taken
        if (isAccessEnabled(null)) {
            LogUtil2.logTagged("ViewerBaseControl", "## General Access onStart() called.");
            throw null;
        }

        // Created once, and only for XMDF text; it replaces the notes listener that registerAccess
        // installs for ConfigAccess, so settings open the in-viewer panel instead of posting a
        // handler message.
        if (settingClickListener == null && mContents.getViewerConfig().getContentFormat() == ViewerSettings.ContentFormat.XMDF_TEXT) {
            settingClickListener = new ViewerBaseControl.SettingClickListener();
            footerView.setNotesEvent(settingClickListener.asClickListener(), settingClickListener.asTouchListener());
        }

        // Comic and EPUB text formats get the note button disabled each time a view finishes
        // opening.
        switch (mContents.getViewerConfig().getContentFormat()) {
            case XMDF_COMIC:
            case EPUB_COMIC:
            case EPUB_TEXT:
                footerView.disableNoteButton();
                break;
            default:
                break;
        }
    }

    /**
     * Hides the status bar, then hands the request to whatever Handler was set with setHandler.
     */
    private void onSettingsButton() {
        LogUtil2.logTagged("ViewerBaseControl", "## viewer settings button pressed.");
        hideStatusBar();
        sendHandlerMessage();
    }

    /**
     * Root-layout touch handler; returning true consumes the event. Once the activity reports the
     * viewer ending every touch is swallowed. While the menu is visible every ACTION_DOWN is
     * consumed, and an open settings panel is closed by any ACTION_DOWN.
     */
    private boolean onViewerTouch(MotionEvent ev) {
        LogUtil2.logTagged("ViewerBaseControl", "## event action = " + ev.getAction());
        if (activity.getViewerEnd()) {
            // activity in end Viewer
            return true;
        }
        activity.updateReadProgressMax();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (visibleViewerMenu) {
                int h = (int) ev.getY();
                LogUtil2.logTagged("ViewerBaseControl", "## invisibleCheckBottomY = " + h);
                LogUtil2.logTagged("ViewerBaseControl", "## invisibleCheckTopY = " + headerHeight);
                LogUtil2.logTagged("ViewerBaseControl", "## invisibleCheckBottomY = " + menuBottomY);
                // Taps strictly between the header bottom and menuBottomY close the menu. Example:
                // view height 2000, footer 150 and page bar 60 give menuBottomY 1790, so a tap at
                // y 900 closes it and one at y 1850 over the footer does not.
                if (h > headerHeight && h < menuBottomY && !searchMode) {
                    LogUtil2.logTagged("ViewerBaseControl", "## viewer common menu invisible animation start.");
                    startMenuCloseAnim();
                    updateMenuVisibility();
                    return true;
                }
                // In search mode any tap below the header ends the search, which also hides the
                // menu through closeSearch.
                if (h > headerHeight && searchMode) {
                    closeSearch();
                }
                return true;
            }
            if (fontSettingView != null && fontSettingView.getDrawSetView()) {
                closeFontSettingView();
                return true;
            }
        }
        return false;
    }

    /**
     * Starts animation type 1 (close). The views themselves are hidden in onAnimInvisibleEnd; the
     * seek listener is removed now so progress changes during the close are ignored.
     */
    private void startMenuCloseAnim() {
        LogUtil2.logTagged("ViewerBaseControl", "## viewer common menu start close animation.");
        visibleViewerMenu = false;
        animationHelper.startAnimations(1);
        headerView.setEnabled(false);
        footerView.setEnabled(false);
        if (isAccessEnabled(pageAccess)) {
            footerView.setSeekBarEvent(null);
        }
        activity.updateReadProgressMax();
    }

    /**
     * Live seek bar update. A change counts when the menu has just opened or the user moved the
     * thumb; only user moves show the floating popup, while both update the footer text.
     */
    private void onAspectProgressChange(SeekBar seekBar, int position, boolean fetchedFromUser) {
        LogUtil2.logTagged("ViewerBaseControl", "## progress parameter changed.");

        boolean bool;
        if (menuOpened) {
            bool = true;
        } else {
            bool = fetchedFromUser;
        }

        if ((mSeekBarView != null) && (bool)) {
            // Vertical books run the bar right to left, so the page is mirrored: with max 200,
            // progress 50 shows page index 150. The text uses the single-page format.
            String text = formatPageText(
                    pageAccess.getDirection() == ViewerSettings.Direction.VERTICAL
                            ? footerView.getPageBar().getMax() - position : position,
                    footerView.getPageBar().getMax(),
                    true);
            if (fetchedFromUser) {
                mSeekBarView.show(text);
            }

            footerView.setPageText(text, false);

            ArrayList marks;
            try {
                marks = BookmarkStore.getInstance().getShelfBookmarks(mContents.getTitleId(),
                        mContents.getVolNo(),
                        mContents);
            } catch (BookmarkException e) {
                LogUtil2.logException(e);
                marks = null;
            }

            // Bookmark marks are refreshed only while menuOpened is set; a failed bookmark read is
            // logged and skips the refresh.
            if ((bool) && (menuOpened) && (marks != null)) {
                footerView.updateMarks(marks, createMarkerItems(marks));
            }
        }
    }

    /**
     * Runs when the close animation ends on a view: hides it, clears visibleViewerMenu, plays the
     * pending auto-bookmark animation once, and closes the options menu.
     */
    private void onAnimInvisibleEnd(View view) {
        LogUtil2.logTagged("ViewerBaseControl", "## kind = ANIM_KIND_INVISIBLE");
        view.setVisibility(View.INVISIBLE);

        // no general access is ever deployed, so this branch is never taken
        if (isAccessEnabled(null)) {
            LogUtil2.logTagged("ViewerBaseControl", "## General Access onFinished() called.");
            throw null;
        }

        visibleViewerMenu = false;
        if (autoBookmarkAnimPending) {
            autoBookmarkAnimPending = false;
            activity.displayAutoBookmarkAnimation();
        }
        activity.closeOptionsMenu();
    }

    /**
     * Prepares the footer from pageAccess before the open animation: totals, mirrored progress,
     * page text, bookmark marks, page-back icon and per-format buttons. Without an enabled page
     * access only the flag and the animation run.
     */
    private void startMenuOpenAnim() {
        if (isAccessEnabled(pageAccess)) {
            LogUtil2.logTagged("ViewerBaseControl", "## page bar available.");
            int current = pageAccess.getCurrentPage();
            int max = pageAccess.getContentsMax();
            ViewerSettings.Direction direction = pageAccess.getDirection();
            // Same mirroring as the seek bar: current 30 of max 100 is drawn at 70 for a vertical
            // book.
            if (direction == ViewerSettings.Direction.VERTICAL) {
                current = max - current;
            }

            footerView.setPageInfo(max, pageAccess.getDispPageCount());
            ArrayList marks;
            try {
                marks = BookmarkStore.getInstance().getShelfBookmarks(mContents.getTitleId(),
                        mContents.getVolNo(),
                        mContents);
            } catch (BookmarkException e) {
                LogUtil2.logForced("ContentsManagerException:" + e);
                marks = null;
            }
            // A change of direction redraws the whole bar; otherwise only the progress moves. The
            // flag computed next also lets setPageText know the direction changed.
            if (lastDirection != direction) {
                footerView.setDirectionAndProgress(current, max, direction);
            } else {
                footerView.updateSeekBarProgress(current, max);
            }

            boolean isChangedDirection = lastDirection != direction;
            lastDirection = direction;

            String text = formatPageText(pageAccess.getCurrentPage(),
                    pageAccess.getContentsMax(),
                    false);

            footerView.setPageText(text, isChangedDirection);

            if ((marks != null) && (marks.size() != 0)) {
                footerView.updateMarks(marks, createMarkerItems(marks));
            }

            // Redraws the page-back icon for modes 1 and -1; mode 0 leaves the icon as it is.
            applyJumpMode(jumpMode);
            switch (mContents.getViewerConfig().getContentFormat()) {
                case XMDF_COMIC:
                case EPUB_COMIC:
                case EPUB_TEXT:
                    footerView.disableNoteButton();
                    break;
                case XMDF_TEXT:
                    // XMDF text is the one format whose option menu offers search.
                    mMenuLayout.findViewById(R.id.search_button).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        // Set even without a page access, so the menu opens with whatever the footer last showed.
        visibleViewerMenu = true;
        animationHelper.startAnimations(0);
        LogUtil2.logTagged("ViewerBaseControl", "## viewer common menu start open animation.");
    }

    /**
     * Called when the user grabs the seek bar. It snapshots the current page-back pair into the
     * search or saved fields before overwriting the return point with the current position, so
     * onProgressJump can restore the pair if the drag ends on the same page.
     */
    private void onStartProgressChange(SeekBar seekBar) {
        LogUtil2.logTagged("ViewerBaseControl", "## start progress change.");
        int valueInt = seekBar.getProgress();

        if (pageAccess.getDirection() == ViewerSettings.Direction.VERTICAL) {
            valueInt = seekBar.getMax() - valueInt;
        }

        if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
            // Only an armed state has a pair worth keeping; at mode 0 the old snapshot stays in
            // place.
            if (getJumpMode() != 0) {
                searchStartBookmark = savedBookmark;
                searchEndBookmark = jumpBookmark;
            }
            setLastSavedBookmark(bookmarkAccess.getCurrentBookmark());
        } else if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) ||
                (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE)) {

            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getJumpMode() != 0) {
                    savedCurrentPos = currentPos;
                    savedJumpPos = jumpPos;
                }
                setCurrentPos(bookmarkAccess.getCurrentPos());

            } else {
                if (getJumpMode() != 0) {
                    savedCurrentPos = currentPos;
                    savedJumpPos = jumpPos;
                }
                setCurrentPos(bookmarkAccess.getCurrentPos());
            }
        } else {

            if (getJumpMode() != 0) {
                savedCurrentPos = currentPos;
                savedJumpPos = jumpPos;
            }
            setCurrentPos(bookmarkAccess.getCurrentPos());

        }

        // The value is already mirrored for vertical books, and the true flag keeps the text in
        // single-page form even on two-page spreads.
        String text = formatPageText(valueInt,
                seekBar.getMax(),
                true);

        footerView.setPageText(text, false);
    }

    /**
     * Called when the user releases the seek bar: jumps to the mirrored page, hides the popup,
     * shows the final page text, and then settles the page-back state against the return point
     * recorded in onStartProgressChange.
     */
    private void onProgressJump(SeekBar seekBar) {
        LogUtil2.logTagged("ViewerBaseControl", "## progress page jump.");
        if (isAccessEnabled(pageAccess)) {
            int valueInt = seekBar.getProgress();

            if (pageAccess.getDirection() == ViewerSettings.Direction.VERTICAL) {
                valueInt = seekBar.getMax() - valueInt;
            }

            pageAccess.jumpPage(valueInt);

            dismissPopup();

            String text = formatPageText(pageAccess.getCurrentPage(), pageAccess.getContentsMax(),
                    false);

            footerView.setPageText(text, false);

            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                // Landing at the same offset and flow as savedBookmark means no real move, so
                // applyJump restores the pair saved at drag start; any other landing arms
                // page-back through jumpToBookmarkState.
                if ((savedBookmark.getOffset() == bookmarkAccess.getCurrentBookmark().getOffset()) &&
                        (savedBookmark.getFlowID() == bookmarkAccess.getCurrentBookmark().getFlowID())) {
                    if (getJumpMode() != 0) {
                        applyJump();
                    }
                } else {

                    jumpToBookmarkState(bookmarkAccess.getCurrentBookmark());
                }
            } else if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE)) {

                // Fixed-layout and page types compare currentPos.getKind() with the page index now
                // shown; equal means no move, otherwise setBookmarkPosition records the new page
                // as the forward target.
                if (currentPos.getKind() == pageAccess.getCurrentPage()) {
                    if (getJumpMode() != 0) {
                        applyJump();
                    }
                } else {
                    setBookmarkPosition(bookmarkAccess.getCurrentPos());
                }

            } else {

                // For the remaining types setBookmarkPosition runs whether or not the page
                // matched; it arms page-back only when the new position's kind differs from
                // currentPos.
                if (currentPos.getKind() == pageAccess.getCurrentPage()) {
                    if (getJumpMode() != 0) {
                        applyJump();
                    }
                }
                setBookmarkPosition(bookmarkAccess.getCurrentPos());

            }

        }
    }

    /**
     * Ends the viewer, showing the coupon instead when shouldShowCoupon allows it. Store samples
     * and recommendations open the after-reading page before the activity finishes.
     */
    private void finishViewer() {
        LogUtil2.logTagged("ViewerBaseControl", "## viewer finish.");
        if (shouldShowCoupon()) {
            // Setting the flag first makes shouldShowCoupon false for the next finish, so the
            // coupon is offered once per session.
            setViewerEndFlag(1);
            showCouponView();
        } else {
            if (mContents != null) {
                if ((mContents.getEntryPoint() == ViewerContents.EntryPoint.STORE_SAMPLE) ||
                        (mContents.getEntryPoint() == ViewerContents.EntryPoint.RECOMMEND)) {
                    activity.getAfterReadingGuidanceManager().openAfterReadingPage();
                }
            }

            activity.finish();
        }
    }

    /**
     * Posts an empty Message obtained from the handler itself; nothing is sent while no handler is
     * set.
     */
    private void sendHandlerMessage() {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage();
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * Opens the bookmark screen once while bookmark access is enabled: records the current
     * position, marks the activity for init, snapshots the page-back pair as in
     * onStartProgressChange, rechecks the status bar height and starts the screen for a result.
     */
    private void openIndex() {
        indexCalled = true;
        LogUtil2.logTagged("ViewerBaseControl", "## viewer index called.");
        if (isAccessEnabled(bookmarkAccess) && !isIndexCalled) {
            isIndexCalled = true;

            // Read before the snapshot below replaces currentPos and is passed to the bookmark
            // screen as its starting position.
            SyncRecord beforePos = bookmarkAccess.getCurrentPos();

            activity.setIsInit();
            activity.mSyncControl.setSyncFlags(new boolean[]{true, true, false});

            CommonEnvironmentViewer.setCurrentActivity(activity);

            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                if (getJumpMode() != 0) {
                    searchStartBookmark = savedBookmark;
                    searchEndBookmark = jumpBookmark;
                }
                setLastSavedBookmark(bookmarkAccess.getCurrentBookmark());
            } else if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE)) {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (getJumpMode() != 0) {
                        savedCurrentPos = currentPos;
                        savedJumpPos = jumpPos;
                    }
                    setCurrentPos(bookmarkAccess.getCurrentPos());
                } else {

                    if (getJumpMode() != 0) {
                        savedCurrentPos = currentPos;
                        savedJumpPos = jumpPos;
                    }
                    setCurrentPos(bookmarkAccess.getCurrentPos());
                }
            } else {

                if (getJumpMode() != 0) {
                    savedCurrentPos = currentPos;
                    savedJumpPos = jumpPos;
                }
                setCurrentPos(bookmarkAccess.getCurrentPos());

            }

            checkStatusBarHeight();

            Intent intent = new Intent(activity, ViewerBookmarkActivity.class);
            intent.putExtra("config_bookmark", beforePos);
            intent.putExtra("viewerContents", mContents);

            intent.putExtra("config_marker_enable", isMarkerEnabled());

            // The result returns to the activity under REQ_CODE_CONFIG_BOOKMARK; isIndexCalled
            // stays true until something calls setIndexCalled(false).
            activity.startActivityForResult(intent, ViewerBaseActivity.REQ_CODE_CONFIG_BOOKMARK);
        }
    }

    /**
     * Shows the table of contents only while the menu is visible and index access is enabled,
     * after taking the same page-back snapshot as a seek, then closes the menu.
     */
    private void onIndexSelected() {
        LogUtil2.logTagged("ViewerBaseControl", "## viewer index called.");
        if (isAccessEnabled(indexAccess) && visibleViewerMenu) {

            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {

                if (getJumpMode() != 0) {
                    searchStartBookmark = savedBookmark;
                    searchEndBookmark = jumpBookmark;
                }

                setLastSavedBookmark(bookmarkAccess.getCurrentBookmark());
            } else if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE)) {

                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (getJumpMode() != 0) {
                        savedCurrentPos = currentPos;
                        savedJumpPos = jumpPos;
                    }

                    setCurrentPos(bookmarkAccess.getCurrentPos());

                } else {
                    if (getJumpMode() != 0) {
                        savedCurrentPos = currentPos;
                        savedJumpPos = jumpPos;
                    }

                    setCurrentPos(bookmarkAccess.getCurrentPos());

                }
            } else {

                if (getJumpMode() != 0) {
                    savedCurrentPos = currentPos;
                    savedJumpPos = jumpPos;
                }
                setCurrentPos(bookmarkAccess.getCurrentPos());

            }
            indexAccess.showIndexes();
            startMenuCloseAnim();
            updateMenuVisibility();
        }
    }

    /**
     * Page-back toggle. In mode 1 it stores the current place as the forward target, jumps back to
     * the return point and switches to -1. In mode -1 it stores the current place as the return
     * point, jumps forward and switches to 1. Mode 0 does nothing. Both moves close the menu.
     */
    private void toggleBookmarkJump() {
        if (jumpMode == 1) {
            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                // XMDF and AEF use bookmark jumps; every other type uses model jumps with
                // SyncRecord positions.
                jumpBookmark = bookmarkAccess.getCurrentBookmark();
                jumpAccess.bookMarkJump(savedBookmark);
            } else if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE)) {
                jumpPos = bookmarkAccess.getCurrentPos();
                jumpAccess.bookMarkModelJump(currentPos);
            } else {
                jumpPos = bookmarkAccess.getCurrentPos();
                jumpAccess.bookMarkModelJump(currentPos);
            }

            // Each move flips the icon's last argument, true while in mode -1 and false in mode 1,
            // matching applyJumpMode.
            footerView.updateHighlightIcon(false, 2, true);
            jumpMode = -1;
            startMenuCloseAnim();
            updateMenuVisibility();
        } else if (jumpMode == -1) {
            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                savedBookmark = bookmarkAccess.getCurrentBookmark();
                jumpAccess.bookMarkJump(jumpBookmark);
            } else if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE)) {
                currentPos = bookmarkAccess.getCurrentPos();
                jumpAccess.bookMarkModelJump(jumpPos);
            } else {
                currentPos = bookmarkAccess.getCurrentPos();
                jumpAccess.bookMarkModelJump(jumpPos);
            }

            footerView.updateHighlightIcon(false, 2, false);
            jumpMode = 1;
            startMenuCloseAnim();
            updateMenuVisibility();
        }
    }

    private void dismissPopup() {
        if (mSeekBarView != null) {
            mSeekBarView.hide();
        }
    }

    /**
     * Enters search mode only when the search access is enabled: shows the header's search dialog,
     * hides the footer and status bar, and starts the engine's search session.
     */
    private void startSearch() {
        if (isAccessEnabled(searchAccess)) {
            searchMode = true;
            headerView.setSearchDialogEnable(true);
            footerView.setVisibility(View.INVISIBLE);
            hideStatusBar();
            searchAccess.startSearch();
        }
    }

    /**
     * Searches forward in reading order. The first search of a session records where it began for
     * XMDF and AEF content, and every hit records where it landed so closeSearch can arm
     * page-back.
     */
    private void searchNext() {
        String text = headerView.getEditText();
        if (searchStartPending) {
            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                searchStartBookmark = bookmarkAccess.getCurrentBookmark();
            }

            searchStartPending = false;
        }
        // Reading order depends on direction: vertical books call nextSearch, horizontal ones
        // prevSearch. Any other direction searches nothing and leaves searchHit unchanged.
        if (pageAccess.getDirection() == ViewerSettings.Direction.VERTICAL) {
            searchHit = searchAccess.nextSearch(text);
        } else if (pageAccess.getDirection() == ViewerSettings.Direction.HORIZON) {
            searchHit = searchAccess.prevSearch(text);
        }
        if ((searchHit) &&
                ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                        (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                        (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW))) {
            searchEndBookmark = bookmarkAccess.getCurrentBookmark();
        }
    }

    /**
     * Mirror of searchNext: vertical books call prevSearch and horizontal ones nextSearch, with
     * the same start and hit bookkeeping.
     */
    private void searchPrev() {
        String text = headerView.getEditText();
        if (searchStartPending) {
            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                searchStartBookmark = bookmarkAccess.getCurrentBookmark();
            }

            searchStartPending = false;
        }
        if (pageAccess.getDirection() == ViewerSettings.Direction.VERTICAL) {
            searchHit = searchAccess.prevSearch(text);
        } else if (pageAccess.getDirection() == ViewerSettings.Direction.HORIZON) {
            searchHit = searchAccess.nextSearch(text);
        }
        if ((searchHit) &&
                ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                        (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                        (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW))) {
            searchEndBookmark = bookmarkAccess.getCurrentBookmark();
        }
    }

    /**
     * Offers share, plus review for full books; samples, recommendations and free reading get
     * share only. Share sends a text chooser, logs analytics and ends reading statistics once the
     * chooser has started.
     */
    private void showShareDialog() {
        if (isAccessEnabled(shareAccess)) {
            CharSequence[] items1
                    = {activity.getString(R.string.str_share), activity.getString(R.string.str_review)};
            CharSequence[] items2 = {activity.getString(R.string.str_share)};

            final CharSequence[] items = (isSampleOrRecommend()) ? items2 : items1;

            DialogFactory.createAlertDialogBuilder(activity)
                    .setTitle(R.string.str_menu_title)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int shareNum = 0;
                            // With only one item shown, the tapped index is forced to 0 so it
                            // always means share.
                            if (isSampleOrRecommend()) {
                                which = 0;
                            }

                            switch (which) {
                                case 0:

                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    String message = buildShareText();

                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                    intent.setType(resourceBundle.getString("textType")
                                            .trim());
                                    intent.putExtra(Intent.EXTRA_SUBJECT, buildPageText(mContents.getSampleKey()));
                                    intent.putExtra(Intent.EXTRA_TEXT, message);

                                    try {
                                        activity.startActivity(
                                                Intent.createChooser(intent,
                                                        activity.getString(R.string.str_share)));
                                        // Set only after the chooser starts without throwing; a
                                        // failure shows an error dialog instead, and reading
                                        // statistics are then not ended.
                                        shareNum = 1;
                                    } catch (Exception mE) {

                                        DialogFactory.createAlertDialogBuilder(activity)
                                                .setTitle(R.string.str_failure)
                                                .setMessage(activity.getString(R.string.str_share_error))
                                                .setNegativeButton(activity.getString(R.string.str_close),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                .show();
                                    }

                                    // Analytics content type: recommendations and store samples
                                    // report sample, shelf reports normal, free reading reports
                                    // free; other entry points send no content type.
                                    Bundle param = new Bundle();
                                    if (mContents.getEntryPoint() == ViewerContents.EntryPoint.RECOMMEND) {
                                        param.putString("content_type", "sample");
                                    } else if (mContents.getEntryPoint() == ViewerContents.EntryPoint.SHELF) {
                                        param.putString("content_type", "normal");
                                    } else if (mContents.getEntryPoint() == ViewerContents.EntryPoint.STORE_SAMPLE) {
                                        param.putString("content_type", "sample");
                                    } else if (mContents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING) {
                                        param.putString("content_type", "free");
                                    }
                                    param.putString("item_id",
                                            AnalyticsTracker.buildItemId(
                                                    mContents.getTitleId(),
                                                    mContents.getVolNo()));
                                    AnalyticsTracker.getInstance()
                                            .logEventWithParams("share", param);

                                    if (shareNum != 0) {

                                        activity.endReadingStatistics(true);

                                    }
                                    break;
                                case 1:

                                    AnalyticsTracker.getInstance().logEvent("view_review_product");
                                    // Page-back is cleared before leaving for the review page.
                                    setJumpMode(0);
                                    String url = WebViewUtil.getReviewURL(mContents.getTitleId(), mContents.getVolNo());
                                    activity.showStoreAccessActivity(url, mContents.getBookId());
                                    break;
                                default:
                                    break;
                            }
                        }
                    })
                    .show();

        }
    }

    /**
     * Builds the footer's page text for one of three units and refreshes the cached suffix and the
     * footer's page info when the total changed or the menu has just opened. Returns an empty
     * string while the footer or its page bar is missing.
     */
    private String formatPageText(int current, int max, boolean fetchedFromProgressChange) {
        String text;
        if ((footerView != null) && (footerView.getPageBar() != null)) {
            boolean hasChangedTextValue = isPageTextChanged(max);
            if (PageAccess.PageUnit.PAGE == pageAccess.getPerType()) {
                // Page unit, zero-based input. Example: current 4 and max 9 give page 5 of maxPage
                // 10; page is capped at maxPage.
                int page = current + 1;
                int maxPage = max + 1;
                if (page > maxPage) {
                    page = maxPage;
                }

                if (hasChangedTextValue || (menuOpened)) {
                    pageUnitText = activity.getResources().getString(R.string.str_page) + maxPage;

                    footerView.setPageInfo(maxPage, pageAccess.getDispPageCount());
                }

                // Two-page spreads show a range unless the call came from a seek change. Page 5 of
                // 10 shows 5, the split text, 6 and the suffix; page 10 of 10 shows 9 to 10 so the
                // range never passes the last page.
                if ((pageAccess.getDispPageCount() == 2) && (!fetchedFromProgressChange)) {

                    if (page >= maxPage) {
                        text = (page - 1) + activity.getResources()
                                .getString(R.string.str_split)
                                + page + pageUnitText;

                    } else {
                        text = page + activity.getResources()
                                .getString(R.string.str_split)
                                + (page + 1) + pageUnitText;

                    }
                } else {
                    text = page + pageUnitText;
                }
            } else if (PageAccess.PageUnit.CELL == pageAccess.getPerType()) {
                // Cell unit takes the total from the seek bar's max plus one instead of from max,
                // and always shows a single number.
                int page = current + 1;
                int maxPage = footerView.getPageBar().getMax() + 1;
                if (hasChangedTextValue || (menuOpened)) {
                    pageUnitText = activity.getResources().getString(R.string.str_page) + maxPage;
                    footerView.setPageInfo(max, pageAccess.getDispPageCount());
                }

                text = page + pageUnitText;
            } else {
                // Any other unit shows the raw current value followed by the percent text, with no
                // +1.
                if (hasChangedTextValue || (menuOpened)) {
                    pageUnitText = activity.getResources().getString(R.string.str_page_percent);
                    footerView.setPageInfo(max, pageAccess.getDispPageCount());
                }

                text = current + pageUnitText;
            }
        } else {
            text = "";
        }

        return text;
    }

    /**
     * Converts the zero-based page and total to one-based before computing. Example: page 36 of
     * max 119 gives 37 over 120, which computePercent turns into 30. Being on the last page gives
     * 100; a missing access or a negative value gives -1.
     */
    public int getProgressPercent() {
        if ((pageAccess != null) && (pageAccess.getCurrentPage() >= 0) &&
                (pageAccess.getContentsMax() >= 0)) {
            float currentPage = pageAccess.getCurrentPage() + 1;
            float contentsMax = pageAccess.getContentsMax() + 1;

            if (currentPage < contentsMax) {
                return computePercent(currentPage, contentsMax);
            }
            return 100;
        }

        return -1;
    }

    /**
     * Records bookmark as the forward target and arms mode 1 with the matching icon. When it
     * equals savedBookmark by offset and flow there is nothing to go back to, so the previous
     * forward target is restored and the mode is left unchanged.
     */
    public void jumpToBookmarkState(BookMark bookmark) {
        BookMark temp = jumpBookmark;
        jumpBookmark = bookmark;
        if ((bookmark.getOffset() == savedBookmark.getOffset()) &&
                (jumpBookmark.getFlowID() == savedBookmark.getFlowID())) {
            jumpBookmark = temp;
        } else {
            jumpMode = 1;

            footerView.updateHighlightIcon(false, 2, false);
        }
    }

    public View getImageMenuView() {
        if (endMarkerView != null) {
            return endMarkerView.getImageView();
        }
        return null;
    }

    /**
     * Position counterpart of jumpToBookmarkState: arms mode 1 only when the position's kind
     * differs from currentPos, otherwise restores the previous jumpPos.
     */
    public void setBookmarkPosition(SyncRecord position) {
        SyncRecord temp = jumpPos;
        jumpPos = position;
        if (position.getKind() != currentPos.getKind()) {
            jumpMode = 1;
            footerView.updateHighlightIcon(false, 2, false);
        } else {
            jumpPos = temp;
        }
    }

    public BookMark getJumpBookmark() {
        return jumpBookmark;
    }

    /**
     * Opens the menu in search mode with text pre-filled and runs one forward search. Text longer
     * than 100 code points is cut to 100, so surrogate pairs are never split.
     */
    public void searchText(String text) {
        if (StringUtils.codePointLength(text) > 100) {
            text = StringUtils.truncateCodePoints(text, 100);
        }

        visibleViewerMenu = true;
        updateMenuVisibility();

        headerView.setEditText(text);
        startSearch();
        // Calls nextSearch directly whatever the direction, and does not update searchHit or the
        // search start as searchNext does.
        searchAccess.nextSearch(text);
    }

    public int getJumpMode() {
        return jumpMode;
    }

    public void setSavedBookmark(BookMark bookMark) {
        savedBookmark = bookMark;
    }

    public PageAccess getPageAccess() {
        return pageAccess;
    }

    public void setViewerEndFlag(int viewerEndFlag) {
        this.viewerEndFlag = viewerEndFlag;
    }

    /**
     * Divides as floats, truncates the ratio to two decimals and scales to a whole percent.
     * Example: 37 over 120 is about 0.3083, truncated to 0.30, giving 30. A divisor of zero or
     * less returns -1.
     */
    public int computePercent(float x, float y) {
        if (y <= 0.0f) {
            return -1;
        }

        double number = x / y;
        BigDecimal decimal = new BigDecimal(number);
        decimal = decimal.setScale(2, BigDecimal.ROUND_DOWN);
        number = decimal.doubleValue();
        number = number * 100.0;
        return (int) number;
    }

    public void setJumpBookmark(BookMark bookmark) {
        jumpBookmark = bookmark;
    }

    public BookMark getSearchStartBookmark() {
        return searchStartBookmark;
    }

    public BookMark getSearchEndBookmark() {
        return searchEndBookmark;
    }

    /**
     * Only redraws the page-back icon; it does not change jumpMode.
     */
    public void applyJumpMode(int mode) {
        if (mode == -1) {
            footerView.updateHighlightIcon(false, 2, true);
        } else if (mode == 1) {
            footerView.updateHighlightIcon(false, 2, false);
        }
    }

    public void setJumpMode(int jumpMode) {
        this.jumpMode = jumpMode;
    }

    public boolean isReadModeEnabled() {
        return isAccessEnabled(readModeAccess);
    }

    /**
     * Free reading counts alongside store samples and recommendations, so it also loses the review
     * option when sharing.
     */
    public boolean isSampleOrRecommend() {
        return (mContents.getEntryPoint() == ViewerContents.EntryPoint.STORE_SAMPLE) ||
                (mContents.getEntryPoint() == ViewerContents.EntryPoint.RECOMMEND) ||
                (mContents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING);
    }

    /**
     * Margins are recalculated only while the navigation bar is reported shown; otherwise the
     * header and footer keep their current params.
     */
    public void updateLayout() {
        if (ScreenSizeUtil.isNavigationBarShown(activity)) {
            layoutHeaderMargins();
            layoutFooterMargins();
            setHeaderTopMargin(Boolean.TRUE);
        }
    }

    public boolean isSearchEnabled() {
        if (searchAccess != null) {
            return searchAccess.isEnable();
        }

        return false;
    }

    /**
     * The start marker's size wins when both marker views exist; null until openCommonMenu has
     * created one of them.
     */
    public Rect getSelectPointSize() {
        if (startMarkerView != null) {
            return startMarkerView.getSelectPointSize();
        }
        if (endMarkerView != null) {
            return endMarkerView.getSelectPointSize();
        }
        return null;
    }

    public View getMenuImageView() {
        if (startMarkerView != null) {
            return startMarkerView.getImageView();
        }
        return null;
    }

    public void setShelfPriority(boolean shelfPriority) {
        footerView.setViewerShelfPriority(shelfPriority);
    }

    public boolean isIndexEnabled() {
        if (bookmarkAccess != null) {
            return bookmarkAccess.isEnable();
        }

        return false;
    }

    public int getShelfMenuMode() {
        return footerView.getViewerShelfMenuMode();
    }

    /**
     * Expects both the panel and charSettingAccess to exist; callers check the panel first. The
     * panel is dropped so the next openSettingsView builds a new one, and the access is told the
     * setting session ended.
     */
    public void closeFontSettingView() {
        fontSettingView.hide();
        fontSettingView = null;
        charSettingAccess.endSetting();
        System.gc();
    }

    public int getShelfPosition() {
        return footerView.getViewerShelfPosition();
    }

    public boolean isSearchTextNonEmpty() {
        return searchTextEntered;
    }

    public boolean isMarkerEnabled() {
        if (syncMarkerAccess != null) {
            return syncMarkerAccess.isEnable();
        }

        return false;
    }

    public void setSearchStartBookmark(BookMark searchStartBookmark) {
        this.searchStartBookmark = searchStartBookmark;
    }

    public void addMenuView(ReadModeHintPopup menuView) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mRootLayout.addView(menuView, layoutParams);
    }

    public void setSearchEndBookmark(BookMark searchEndBookmark) {
        this.searchEndBookmark = searchEndBookmark;
    }

    public void resetMenu() {
        startMenuCloseAnim();
        updateMenuVisibility();
    }

    public boolean isMarkerAccessEnabled() {
        return (markerAccess != null) && isAccessEnabled(markerAccess);
    }

    public void setDirection(ViewerSettings.Direction direction) {
        if (endMarkerView != null) {
            endMarkerView.setDirection(direction);
        }

        if (startMarkerView != null) {
            startMarkerView.setDirection(direction);
        }
    }

    public void updateImageSize(int width, int height) {
        if (endMarkerView != null) {
            endMarkerView.layoutMarker(width, height);
        }
    }

    /**
     * Redraws the page bar only while the menu is visible, mirroring the progress for vertical
     * books as startMenuOpenAnim does.
     */
    public void refreshPageBar() {
        if (visibleViewerMenu) {
            int currentPage = pageAccess.getCurrentPage();
            int contentsMax = pageAccess.getContentsMax();
            ViewerSettings.Direction direction = pageAccess.getDirection();
            if (direction == ViewerSettings.Direction.VERTICAL) {
                currentPage = contentsMax - currentPage;
            }
            footerView.setPageInfo(contentsMax, pageAccess.getDispPageCount());
            footerView.setDirectionAndProgress(currentPage, contentsMax, direction);
        }
    }

    /**
     * Unlike isFixedLayoutEpub this also counts the page type, so page-based content passes here
     * but gets no read-mode button.
     */
    public boolean isFixedLayout() {
        ViewerContents.ContentType type = mContents.getContentType();
        return type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL
                || type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW
                || type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE;
    }

    public void setSelectPointSize(int width, int height) {
        if (startMarkerView != null) {
            startMarkerView.layoutMarker(width, height);
        }
    }

    /**
     * Accepts a record only for this title and volume. XMDF and AEF content skips the page check,
     * while other types also need both the current and max page above -1; for example a max page
     * of -1 rejects it. Every rejection is logged with the values compared.
     */
    public boolean isValidBookmark(DownloadRecord aBookmark) {
        if (aBookmark.getTitle_id().equals(mContents.getTitleId()) && aBookmark.getVol_id().equals(mContents.getVolNo())) {
            if ((mContents.getContentType() != ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) &&
                    (mContents.getContentType() != ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) &&
                    (mContents.getContentType() != ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) &&
                    ((aBookmark.getNowpage() <= -1) || (aBookmark.getMaxpage() <= -1))) {
                LogUtil2.logForced("checkNG: aBookmark.getNowpage()=" + aBookmark.getNowpage()
                        + " aBookmark.getMaxpage()=" + aBookmark.getMaxpage());
                return false;
            }
            return true;
        }
        LogUtil2.logForced("checkNG: aBookmark.getTitle_id=" + aBookmark.getTitle_id() + " mContents.getTitleID()="
                + mContents.getTitleId() + " aBookmark.getVol_id=" + aBookmark.getVol_id() + " mContents.getVolNo()="
                + mContents.getVolNo());
        return false;
    }

    public boolean isFixedLayoutEpub() {
        ViewerContents.ContentType type = mContents.getContentType();
        return type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL
                || type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW;
    }

    /**
     * Hides the bars without animation and creates the start and end selection markers once each,
     * adding them over everything else in the root layout. Later calls reuse the existing markers,
     * so new listeners and direction are not applied to them.
     */
    public void openCommonMenu(SelectStartMarkerView.OnSelectStartMarkerListener listener1, SelectEndMarkerView.OnSelectEndMarkerListener listener2, ViewerSettings.Direction direction) {
        if (visibleViewerMenu) {
            visibleViewerMenu = false;
            footerView.setVisibility(View.INVISIBLE);
            headerView.setVisibility(View.INVISIBLE);
        }
        if (activity != null) {
            if (startMarkerView == null) {
                startMarkerView = new SelectStartMarkerView(activity, listener1, direction);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mRootLayout.addView(startMarkerView, layoutParams);
            }

            if (endMarkerView == null) {
                endMarkerView = new SelectEndMarkerView(activity, listener2, direction);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mRootLayout.addView(endMarkerView, layoutParams);
            }
        }
    }

    /**
     * Looks the popup up by its layout id, so it reports any view with that id, not only one added
     * by addMenuView.
     */
    public boolean hasMenuView() {
        return mRootLayout.findViewById(R.id.menu_view) != null;
    }

    /**
     * Rechecks the saved status bar height first; the fullscreen window flag is added only when
     * hasNavigationBar reports true.
     */
    public void hideStatusBar() {
        checkStatusBarHeight();
        if (ScreenSizeUtil.hasNavigationBar(activity)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setHeaderTopMargin(Boolean.FALSE);
    }

    public void setSubtitle(String subStatus) {
        if (footerView != null) {
            footerView.refreshDownloadState(subStatus);
        }
    }

    public boolean isVerticalSetting() {
        return mContents.getViewerConfig().isShowTitle();
    }

    /**
     * Uses the lighter menu color, and checks the measured status bar height against the same size
     * gap that isStatusBarHeightInvalid uses.
     */
    public void showStatusBar() {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.actionbar_black_top_topmenu));

        Point smallestSize = new Point();
        Point largestSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getCurrentSizeRange(smallestSize, largestSize);

        int maxHeight = largestSize.x - largestSize.y;

        if (ScreenSizeUtil.getStatusBarHeight(activity) > maxHeight) {
            setHeaderTopMargin(Boolean.FALSE);
        } else {
            setHeaderTopMargin(Boolean.TRUE);
        }
    }

    public boolean isImageMenuDrawn() {
        if (fontSettingView != null) {
            return fontSettingView.getDrawSetView();
        }
        return false;
    }

    /**
     * Persists the read-mode choice and applies it to the current viewer config; isVerticalSetting
     * reads the same config flag back.
     */
    public void setVerticalDirection(boolean direction) {
        ViewerPreference.getInstance().setSubPreferenceFlag(activity, direction);
        mContents.getViewerConfig().setShowTitle(direction);
    }

    public boolean isIndexCalled() {
        return isIndexCalled;
    }

    public void setShelfMenuMode(int shelfMenuMode) {
        footerView.setViewerShelfMenuMode(shelfMenuMode);
    }

    public void completeSyncMarker() {
        if (syncMarkerAccess != null) {
            syncMarkerAccess.completeSyncMarker();
        }
    }

    public boolean isVisibleViewerMenu() {
        return visibleViewerMenu;
    }

    public void setShelfPosition(int position) {
        footerView.setViewerShelfPosition(position);
    }

    /**
     * Offers the coupon only when coupon mode is on with a nonzero offer, the viewer has not ended
     * before, the stored title and volume match this book, coupon mode started less than the
     * stored limit ago, and the offer window is open now. The result is saved as the
     * provisional-user flag only when it changed.
     */
    public boolean shouldShowCoupon() {
        CouponPreference couponPref = CouponPreference.getInstance();
        couponPref.load(activity.getApplicationContext());

        StoreApiClient apiClient = StoreApiClient.getInstance();

        boolean isConditionMet = (
                (couponPref.getCouponModeState() == 1) &&
                        (couponPref.getOfferId() != 0) &&
                        (viewerEndFlag == 0) &&
                        (couponPref.getTitleId().equals(mContents.getTitleId())) &&
                        (couponPref.getVolNo().equals(mContents.getVolNo())) &&
                        (apiClient.getElapsedMillis(couponPref.getCouponModeStartDate()) < 259200000L) &&//72hours
                        (couponPref.getOfferStart().equals("") || (apiClient.getElapsedMillis(couponPref.getOfferStart()) > 0L)) &&
                        (couponPref.getOfferEnd().equals("") || (apiClient.getElapsedMillis(couponPref.getOfferEnd()) < 0L))
        );

        if (couponPref.isProvisionalUser() != isConditionMet) {
            couponPref.setProvisionalUser(isConditionMet);
            couponPref.save(activity.getApplicationContext());
        }

        return isConditionMet;
    }

    public boolean isAndroidXmdfOrAef() {
        ViewerContents.ContentType type = mContents.getContentType();
        return type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF
                || type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
                || type == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW;
    }

    public void setIndexCalled(boolean isIndexCalled) {
        this.isIndexCalled = isIndexCalled;
    }

    public void renewMarker() {
        if ((markerAccess != null) && (isAccessEnabled(markerAccess))) {
            markerAccess.markerRenewal();
        }
    }

    /**
     * Joins the base directory, package name, thumbnail directory and file name from the bundle
     * with no separators added, and deletes the file only if it exists as a regular file.
     */
    public void deleteReviewThumbnail() {
        reviewThumbnailFile = new File(resourceBundle.getString("getBaseDir").trim() + activity.getPackageName()
                + resourceBundle.getString("getThumnailDir").trim() + resourceBundle.getString("reviewThumnail").trim());
        if (reviewThumbnailFile.isFile()) {
            reviewThumbnailFile.delete();
        }
    }

    /**
     * Jumps through the bookmark access, closes the menu and clears the activity's jump
     * information; with bookmark access disabled nothing happens.
     */
    public void jumpToPosition(SyncRecord position) {
        if (isAccessEnabled(bookmarkAccess)) {
            LogUtil2.logTagged("ViewerBaseControl", "## call jumpToBookmark.");
            bookmarkAccess.jumpToBookmark(position);
            startMenuCloseAnim();
            updateMenuVisibility();
            activity.clearJumpInfo();
        }
    }

    /**
     * Shows the coupon only for auto-close content; with contents present and auto close off it
     * returns at once. Pan mode keeps the coupon dialog visible above the soft keyboard.
     */
    public void showCouponView() {
        LogUtil2.logTagged("ViewerBaseControl", "## showCouponView start.");

        if ((mContents != null) && (!mContents.isAutoClose())) {
            return;
        }

        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (couponBaseView == null) {
            couponBaseView = new CouponBaseView(activity, mContents);
        }

        couponBaseView.showCouponDialog();
        // An open menu is closed through onBackKey, which also leaves search mode.
        if (visibleViewerMenu) {
            onBackKey();
        }
    }

    /**
     * Stores each access by type and wires the buttons that depend on it. The footer must already
     * exist, so call it after construction and before release. A null or unknown access throws
     * ViewerAccessException.
     */
    public void registerAccess(ViewerAccess access) {
        if (access == null) {
            throw new ViewerAccessException(" faital parameter!!");
        }
        // The first matching type wins, so an object implementing several access interfaces is
        // stored only under the earliest one in this chain.
        if (access instanceof PageAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## page access interface deploy.");
            pageAccess = (PageAccess) access;
        } else if (access instanceof IndexAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## index access interface deploy.");
            indexAccess = (IndexAccess) access;
            if (access.isEnable()) {
                ViewerBaseControl.TocListener tocListener = new ViewerBaseControl.TocListener();
                footerView.setHomeListeners(tocListener.asClickListener(), tocListener.asTouchListener());
            }
        } else if (access instanceof BookmarkAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## bookmark access interface deploy.");
            bookmarkAccess = (BookmarkAccess) access;
            // Page, index, bookmark, marker, config and content info accesses are stored even when
            // disabled; the bookmark button is wired only for enabled access opened from the
            // shelf.
            if (access.isEnable() && mContents.getEntryPoint() == ViewerContents.EntryPoint.SHELF) {
                ViewerBaseControl.IndexListener indexListener = new ViewerBaseControl.IndexListener();
                footerView.setBookmarkListeners(indexListener.asClickListener(), indexListener.asTouchListener());
            }
        } else if (access instanceof MarkerAccess) {
            markerAccess = (MarkerAccess) access;
        } else if (access instanceof ConfigAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## configuration access interface deploy.");
            configAccess = (ConfigAccess) access;
            if (access.isEnable()) {
                ViewerBaseControl.SettingListener settingListener = new ViewerBaseControl.SettingListener();
                footerView.setNotesEvent(settingListener.asClickListener(), settingListener.asTouchListener());
            }
        } else if (access instanceof ContentInfoAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## content information access interface deploy.");
            contentInfoAccess = (ContentInfoAccess) access;
            if (access.isEnable()) {
                BookEntry bookEntry = contentInfoAccess.getViewerStatus().getBookEntry();
                if (bookEntry != null) {
                    String bookName = StringUtils.normalize(bookEntry.getSampleKey());
                    headerView.setBookName(bookName);
                    // Author names arrive separated by "|" and are shown joined with " / ".
                    String authorName = StringUtils.normalize(StringUtils.replace(bookEntry.getAuthorNames(), "\\|", " / "));
                    headerView.setAuthorName(authorName);
                }
            }
        } else if (access instanceof CharSettingAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## viewer settingcharacter access interface deploy.");
            // From here on, setting, jump, read mode, search, share and sync marker accesses are
            // stored only when enabled, so a disabled one leaves its field null.
            if (access.isEnable()) {
                charSettingAccess = (CharSettingAccess) access;
            }
        } else if (access instanceof JumpAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## viewer jump access interface deploy.");
            if (access.isEnable()) {
                ViewerBaseControl.PageBackListener pageBackListener = new ViewerBaseControl.PageBackListener();
                footerView.setMenuListeners(pageBackListener.asClickListener(), pageBackListener.asTouchListener());
                jumpAccess = (JumpAccess) access;
            }
        } else if (access instanceof ReadModeAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## viewer readmode access interface deploy.");
            if (access.isEnable()) {
                ViewerBaseControl.ReadModeListener readModeListener = new ViewerBaseControl.ReadModeListener();
                footerView.setShelfListeners(readModeListener.asClickListener(), readModeListener.asTouchListener());
                readModeAccess = (ReadModeAccess) access;
            }
        } else if (access instanceof SearchAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## viewer search access interface deploy.");
            if (access.isEnable()) {
                ViewerBaseControl.SearchListener searchListener = new ViewerBaseControl.SearchListener();
                footerView.setRotateListeners(searchListener.asClickListener(), searchListener.asTouchListener());
                ViewerBaseControl.SearchNextListener nextListener = new ViewerBaseControl.SearchNextListener();
                headerView.setSearchNextListener(nextListener.asClickListener(), nextListener.asTouchListener());
                ViewerBaseControl.SearchPrevListener prevListener = new ViewerBaseControl.SearchPrevListener();
                headerView.setSearchPrevListener(prevListener.asClickListener(), prevListener.asTouchListener());
                ViewerBaseControl.SearchClearListener clearListener = new ViewerBaseControl.SearchClearListener();
                headerView.setSearchEditClearLayout(clearListener.asClickListener());
                headerView.setSearchEditTextWatcherEvent(new ViewerBaseControl.SearchTextWatcher());
                searchAccess = (SearchAccess) access;
            }
        } else if (access instanceof ShareAccess) {
            LogUtil2.logTagged("ViewerBaseControl", "## viewer share access interface deploy.");
            if (access.isEnable()) {
                ViewerBaseControl.ShareListener shareListener = new ViewerBaseControl.ShareListener();
                footerView.setListListeners(shareListener.asClickListener(), shareListener.asTouchListener());
                shareAccess = (ShareAccess) access;
            }
        } else if (access instanceof SyncMarkerAccess) {
            if (access.isEnable()) {
                syncMarkerAccess = (SyncMarkerAccess) access;
            }
        } else {
            throw new ViewerAccessException(" faital parameter!!");
        }
    }

    /**
     * Closes the menu both before and after the marker jump, then clears the activity's jump
     * information; nothing happens while marker access is disabled.
     */
    public void jumpToMarker(PurchaseItem marker) {
        if (isAccessEnabled(markerAccess)) {
            startMenuCloseAnim();
            updateMenuVisibility();
            markerAccess.jumpToMarker(marker);
            startMenuCloseAnim();
            updateMenuVisibility();
            activity.clearJumpInfo();
        }
    }

    public void setTitleText(String status) {
        if (footerView != null) {
            footerView.resumeDownloadUi(status);
        }
    }

    public void onStatusChanged() {
        LogUtil2.logTagged("ViewerBaseControl", "## viewer status changed.");
        mRootLayout.invalidate();
    }

    public void onCommonMenuClosed(ViewerSettings viewerConfig) {
        LogUtil2.logTagged("ViewerBaseControl", "## viewer common menu closed.");
        startMenuCloseAnim();
        updateMenuVisibility();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void setViewerLabel(String title) {
        if (footerView != null) {
            footerView.refreshDownloadState(title);
        }
    }

    /**
     * Resets menuOpened so later seek events stop refreshing marks, hides the popup and leaves
     * search if active.
     */
    public void onCommonMenuHidden(ViewerBaseActivity activity) {
        menuOpened = false;
        dismissPopup();
        if (searchMode) {
            closeSearch();
        }
    }

    public void setBookmarkLabel(String percent, long progress) {
        if (footerView != null) {
            footerView.updateDownloadProgress(percent, progress);
        }
    }

    /**
     * Can be called more than once. Each call sets the activity, restores a coupon dialog that was
     * showing, applies the screen size and opens a deferred settings panel; building the view tree
     * and registering the animations happen only on the first call.
     */
    public void initialize(ViewerBaseActivity activity) {
        this.activity = activity;

        LogUtil2.logTagged("ViewerBaseControl", "## isInit = " + isInit);

        // The first call builds the coupon view and asks the store client to check this book's
        // coupon.
        if (couponBaseView == null) {
            couponBaseView = new CouponBaseView(activity, mContents);
            // the store's offer for this book, which the coupon view shows when the book is closed
            StoreApiClient.getInstance().checkCoupon(activity.getApplicationContext(), mContents);
        } else if (couponBaseView.isDialogShowing()) {
            couponBaseView.showCouponDialog();
        }

        if (!isInit) {
            LogUtil2.logTagged("ViewerBaseControl", "## initialize process called.");

            Display disp = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);
            initHeaderHeight(metrics.densityDpi);

            mRootLayout.setOnTouchListener(new ViewTouchListener());

            FrameLayout.LayoutParams layoutParams
                    = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The footer is added first, so the header, panels and popup added later draw above it
            // in the FrameLayout.
            mRootLayout.addView(footerView, layoutParams);

            FrameLayout.LayoutParams headerParams
                    = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            mStatusBarHeight = ScreenSizeUtil.getStatusBarHeight(this.activity);
            LogUtil2.logTagged("ViewerBaseControl", "[StatusBarHeight] mStatusBarHeight = " + mStatusBarHeight);
            if (isStatusBarHeightInvalid(mStatusBarHeight)) {
                ViewerPreference.getInstance().resetStatusBarHeight(this.activity.getApplicationContext());
                if (mStatusBarHeight > 0) {
                    mStatusBarHeight = ViewerPreference.getInstance().dpToPx(this.activity, 25);
                } else {
                    mStatusBarHeight = 0;
                }
                mStatusBarHeightReFlag = true;
            }

            // Measured status bar height, or its fallback, becomes the header's top margin so the
            // header starts below the status bar.
            headerParams.setMargins(0, mStatusBarHeight, 0, 0);
            mRootLayout.addView(headerView, headerParams);
            // The drop-down menu lives inside the header, so it moves and hides with the header.
            headerView.addView(mMenuLayout, layoutParams);

            if (fontSettingView != null) {
                mRootLayout.addView(fontSettingView, layoutParams);
            }

            View view = new View(activity);
            mRootLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // The seek popup is added last so it draws above every other overlay.
            mRootLayout.addView(mSeekBarView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            this.activity.addContentView(mRootLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            // Applies the initial hidden state before any animation runs.
            updateMenuVisibility();

            // animation type 0 shows the menus, type 1 hides them
            animationHelper.addAnimatedView(0,
                    footerView,
                    openAnimParams[1]);

            animationHelper.addAnimatedView(0,
                    headerView,
                    openAnimParams[0]);

            animationHelper.addAnimatedView(1,
                    footerView,
                    closeAnimParams[1]);

            animationHelper.addAnimatedView(1,
                    headerView,
                    closeAnimParams[0]);

            // Set only after the tree is complete, so a later call never adds the views a second
            // time.
            isInit = true;
        }

        onScreenSizeChanged(false);

        if (mSettingClick) {
            openSettingsView();

            mSettingClick = false;
        }
    }

    /**
     * Re-lays the overlay for the current view size. With recreated true an open menu is closed,
     * or search is ended; with false an open menu just gets its status bar back. Afterwards the
     * header, page info, marks, page text and buttons are refreshed.
     */
    public void onScreenSizeChanged(boolean recreated) {
        LogUtil2.logTagged("ViewerBaseControl", "## screen size changed.");
        ScreenSizeUtil.ViewSize mViewSize
                = ScreenSizeUtil.computeViewSize(activity, ScreenSizeUtil.hasNavigationBar(activity));

        if ((visibleViewerMenu) && (recreated)) {
            if (searchMode) {
                closeSearch();
            } else {
                startMenuCloseAnim();
                updateMenuVisibility();
            }

        } else if ((visibleViewerMenu) && (!recreated)) {
            showStatusBar();
        }

        headerView.applySize(mViewSize.getWidth(), headerHeight);

        // Computed here and again after the buttons and margins are laid out, so the value kept
        // reflects the footer after layoutButtons and updateLayout run.
        menuBottomY = mViewSize.getHeight() - footerView.getFooterHeight() - pageBarHeight;
        if ((pageAccess != null) && (mContents != null)) {
            footerView.setPageInfo(pageAccess.getContentsMax(), pageAccess.getDispPageCount());
        }

        ArrayList marks;
        try {
            marks = BookmarkStore.getInstance().getShelfBookmarks(mContents.getTitleId(),
                    mContents.getVolNo(),
                    mContents);
        } catch (BookmarkException e) {
            LogUtil2.logForced("ContentsManagerException:" + e);
            marks = null;
        }

        if (marks != null) {
            footerView.updateMarks(marks, createMarkerItems(marks));
        }

        int currentPage;
        int maxPage;
        // Before the index screen is used the page comes from the seek bar, mirrored back for
        // vertical books; afterwards it comes from pageAccess, or 0 and 0 without one.
        if (!isIndexCalled) {
            currentPage = footerView.getPageBar().getProgress();
            maxPage = footerView.getPageBar().getMax();

            if (footerView.getDirection() == ViewerSettings.Direction.VERTICAL) {
                maxPage = footerView.getPageBar().getMax();
                currentPage = maxPage - currentPage;
            }
        } else {

            if (pageAccess != null) {
                currentPage = pageAccess.getCurrentPage();
                maxPage = pageAccess.getContentsMax();
            } else {
                currentPage = 0;
                maxPage = 0;
            }
        }

        if (pageAccess != null) {
            String text = formatPageText(currentPage, maxPage, false);
            footerView.setPageText(text, false);
        }

        footerView.layoutButtons(mViewSize.getWidth(), footerHeight);

        updateLayout();

        menuBottomY = mViewSize.getHeight() - footerView.getFooterHeight() - pageBarHeight;

        LogUtil2.logTagged("ViewerBaseControl", "## footer height = " + menuBottomY);

        updateMenuVisibility();

        dismissPopup();
    }

    /**
     * Only acts while the menu is visible: search mode ends the search, otherwise the menu is
     * closed.
     */
    public void onBackKey() {
        if (visibleViewerMenu) {
            LogUtil2.logTagged("ViewerBaseControl", "## press BackKey. viewer common menu closed.");
            if (searchMode) {
                closeSearch();
            } else {
                startMenuCloseAnim();
                updateMenuVisibility();
            }
        }
    }

    /**
     * Toggles the menu. Closing ends search or runs the close animation; opening prepares the page
     * bar, starts the open animation, closes any settings panel and then sets menuOpened. Always
     * returns true.
     */
    public boolean onMenuToggle() {
        if (visibleViewerMenu) {
            LogUtil2.logTagged("ViewerBaseControl", "## viewer common menu closed.");
            if (searchMode) {
                closeSearch();
            } else {
                startMenuCloseAnim();
                updateMenuVisibility();
            }

        } else {
            LogUtil2.logTagged("ViewerBaseControl", "## viewer common menu opened.");
            startMenuOpenAnim();
            if (fontSettingView != null) {
                closeFontSettingView();
            }
            updateMenuVisibility();
            menuOpened = true;
        }

        return true;
    }

    public void setHandler(Handler handler) {
        messageHandler = handler;
    }

    /**
     * Removes the given popup only when a view with the popup id is present in the root layout.
     */
    public void removeMenuView(ReadModeHintPopup menuView) {
        if (hasMenuView()) {
            mRootLayout.removeView(menuView);
        }
    }

    public void setPageLabelText(String title) {
        if (footerView != null) {
            footerView.refreshThumbnails(title);
        }
    }

    public void showFailure(String title, FailureReason reason) {
        if (footerView != null) {
            footerView.showDownloadError(title, reason);
        }
    }

    /**
     * Re-lays the overlay only when the computed width is positive and differs from the header's
     * or the footer's width.
     */
    public void checkViewWidth() {
        ScreenSizeUtil.ViewSize mViewSize
                = ScreenSizeUtil.computeViewSize(activity, ScreenSizeUtil.hasNavigationBar(activity));
        if (headerView != null && footerView != null && mViewSize.getWidth() > 0
                && (headerView.getViewWidth() != mViewSize.getWidth() || footerView.getViewWidth() != mViewSize.getWidth())) {
            onScreenSizeChanged(false);
        }
    }

    /**
     * Hides the coupon dialog, drops the activity, contents and handler, detaches every header and
     * footer listener, empties the root layout and clears the access fields. Nothing that touches
     * the views or accesses may be called afterwards.
     */
    public void release() {
        LogUtil2.logTagged("ViewerBaseControl", "## finalize process called.");

        if (couponBaseView != null) {
            couponBaseView.hideCouponDialog();
        }

        messageHandler = null;
        this.activity = null;
        this.mContents = null;

        if (headerView != null) {
            headerView.setBackShelfListener(null, null);

            headerView.clear();
            headerView = null;
        }

        if (footerView != null) {
            footerView.setSeekBarEvent(null);
            footerView.setNotesEvent(null, null);
            footerView.setBookmarkListeners(null, null);
            footerView.setHomeListeners(null, null);
            footerView.setSettingsListeners(null, null);
            footerView.setMenuListeners(null, null);
            footerView.setPreviousListeners(null, null);
            footerView.setListListeners(null, null);
            footerView.setRotateListeners(null, null);
            footerView.setShelfListeners(null, null);

            footerView.release();
            footerView = null;
        }

        if (mRootLayout != null) {
            mRootLayout.setOnTouchListener(null);
            mRootLayout.removeAllViews();
            mRootLayout = null;
        }

        mSeekBarView = null;
        animationHelper = null;
        animListener = null;
        pageAccess = null;
        indexAccess = null;
        bookmarkAccess = null;
        markerAccess = null;
        configAccess = null;
        contentInfoAccess = null;
        pageUnitText = null;
        fontSettingView = null;
        charSettingAccess = null;
        jumpAccess = null;
        readModeAccess = null;
        searchAccess = null;
        shareAccess = null;
        settingClickListener = null;
    }

    /**
     * Reuses or builds the coupon view, passes it the two values and shows it, then closes an open
     * menu.
     */
    public void showCouponWithArgs(int volumeNo, String titleId) {
        if (couponBaseView == null) {
            couponBaseView = new CouponBaseView(activity, mContents);
        }

        couponBaseView.setPageIndex(volumeNo);
        couponBaseView.setCouponCode(titleId);
        couponBaseView.showCouponDialog();

        if (visibleViewerMenu) {
            onBackKey();
        }
    }

    public BookMark getSavedBookmark() {
        return savedBookmark;
    }

    public void onViewerFinish() {
        finishViewer();
    }

    public BookmarkAccess getBookmarkAccess() {
        return bookmarkAccess;
    }

    /**
     * Restores the page-back pair snapshotted before a seek or index jump: the search bookmark
     * fields for XMDF and AEF, the saved positions for the other types. Nothing is restored at
     * mode 0.
     */
    public void applyJump() {
        if (getJumpMode() != 0) {
            if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_XMDF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)) {
                savedBookmark = searchStartBookmark;
                jumpBookmark = searchEndBookmark;

            } else if ((mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL) ||
                    (mContents.getContentType() == ViewerContents.ContentType.CONTENTS_TYPE_ANDROID_EPUB_PAGE)) {
                currentPos = savedCurrentPos;
                jumpPos = savedJumpPos;

            } else {
                currentPos = savedCurrentPos;
                jumpPos = savedJumpPos;
            }
        }
    }

    public ViewerContents getContents() {
        return mContents;
    }

    public void setLastSavedBookmark(BookMark bookMark) {
        savedBookmark = bookMark;
    }

    public CouponBaseView getCouponView() {
        return couponBaseView;
    }

    public void setCurrentPos(SyncRecord pos) {
        currentPos = pos;
    }

    /**
     * Routes the helper's callbacks: kind 0 first tells the activity the menu is visible and then
     * finishes opening the view, kind 1 finishes hiding it; other kinds are ignored.
     */
    private class MenuActionListener implements OnViewAnimationListener {
        @Override
        public void onAnimation(View view, int kind) {
            switch (kind) {
                case 0:
                    activity.inVisibleMenu(true);
                    onAnimVisible(view);
                    break;
                case 1:
                    onAnimInvisibleEnd(view);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Settings button for XMDF text, installed by onAnimVisible. Opens the in-viewer panel only
     * while character settings are enabled; the touch handler passes the same icon index on press
     * and release and returns false so the click still fires.
     */
    private class SettingClickListener implements View.OnClickListener,
            View.OnTouchListener {

        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            AnalyticsTracker.getInstance()
                    .logEvent("view_viewer_setting");
            if (mContents.getViewerConfig().getContentFormat() == ViewerSettings.ContentFormat.XMDF_TEXT) {
                if (isAccessEnabled(charSettingAccess)) {
                    openSettingsView();
                }
            }
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 6);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 6);
            }

            return false;
        }
    }

    /**
     * Back button: marks the viewer as ending so onViewerTouch swallows further touches, queues
     * the auto-bookmark animation for after the close animation, clears page-back and closes the
     * menu.
     */
    private class EndListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            activity.setViewerEnd(true);
            autoBookmarkAnimPending = true;
            setJumpMode(0);
            startMenuCloseAnim();
            updateMenuVisibility();
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                headerView.setIconPressed(true, TopBarView.ACTION_END);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                headerView.setIconPressed(false, TopBarView.ACTION_END);
            }

            return false;
        }
    }

    /**
     * Search button: closes the drop-down, then logs and starts search only when search access is
     * enabled.
     */
    private class SearchListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            hideOptionMenu();

            if (isAccessEnabled(searchAccess)) {
                AnalyticsTracker.getInstance().logEvent("search_sentence");
                startSearch();
            }
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 4);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 4);
            }

            return false;
        }
    }

    /**
     * Store button: logs the visit, clears page-back so no stale target remains, and opens the
     * store page for this title and volume.
     */
    private class StoreProductListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            mContents.getEntryPoint();
            String url = WebViewUtil.getBLSiteURL(mContents.getTitleId(), mContents.getVolNo());

            Bundle param = new Bundle();

            param.putString("select", "cover");
            param.putString("select_from_viewer", "product");
            AnalyticsTracker.getInstance().logEventWithParams("view_store_product", param);

            setJumpMode(0);

            activity.showStoreAccessActivity(url, mContents.getBookId());
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 3);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 3);
            }

            return false;
        }
    }

    /**
     * Share button: opens the share dialog only when share access is enabled.
     */
    private class ShareListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            if (isAccessEnabled(shareAccess)) {
                showShareDialog();
            }
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 5);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 5);
            }

            return false;
        }
    }

    /**
     * Help button: logs the event, closes the drop-down and asks the activity to show help.
     */
    private class HelpListener implements View.OnClickListener,
            View.OnTouchListener {
        private InformationDialog infoDialog = null;

        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            AnalyticsTracker.getInstance()
                    .logEvent("view_viewer_help");
            hideOptionMenu();
            activity.showHelpAccessActivity();
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 7);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 7);
            }

            return false;
        }
    }

    /**
     * Read-mode button for fixed-layout EPUB with enabled read-mode access: closes the menu, flips
     * the stored direction, logs it, hides the badge after its first use, updates the icon and the
     * activity, then shows the read-mode view for 1000 ms.
     */
    private class ReadModeListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            dismissPopup();
            hideOptionMenu();

            if (isAccessEnabled(readModeAccess) && isFixedLayoutEpub()) {
                if (visibleViewerMenu) {
                    startMenuCloseAnim();
                    updateMenuVisibility();
                }

                // The new mode is the inverse of the current setting, so each tap toggles between
                // vertical and horizontal.
                boolean targetReadMode = !isVerticalSetting();
                setVerticalDirection(targetReadMode);

                Bundle param = new Bundle();
                param.putString("direction",
                        (targetReadMode) ? "vertical" : "horizontal");
                AnalyticsTracker.getInstance().logEventWithParams("set_direction", param);

                if (ViewerPreference.getInstance().isReadModeBadgeShown(activity)) {
                    ViewerPreference.getInstance().setReadModeBadgeShown(activity, false);
                    footerView.setReadModeBadgeVisible(false);
                }

                footerView.refreshShelfIcon();
                activity.updateReadMode(targetReadMode);

                activity.showViewerReadModeView(1000L, null);
            }
        }

        /**
         * Other content types get no press feedback; returning false leaves the click to onClick.
         */
        public boolean onTouch(View v, MotionEvent event) {
            if (!isFixedLayoutEpub()) {
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateShelfIcon(true);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateShelfIcon(false);
            }

            return false;
        }
    }

    /**
     * Root-layout touches go to onViewerTouch, which decides whether they are consumed.
     */
    private class ViewTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return onViewerTouch(event);
        }
    }

    /**
     * Table of contents button: logs, hides the seek popup and calls onIndexSelected, which does
     * nothing unless the menu is visible.
     */
    private class TocListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            AnalyticsTracker.getInstance().logEvent("view_toc");
            dismissPopup();
            onIndexSelected();
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 0);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 0);
            }

            return false;
        }
    }

    /**
     * Bookmark button, installed only for enabled bookmark access opened from the shelf: closes
     * the drop-down and opens the bookmark screen once.
     */
    private class IndexListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            hideOptionMenu();
            openIndex();
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 1);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 1);
            }

            return false;
        }
    }

    /**
     * Settings button installed for enabled ConfigAccess: logs and forwards to onSettingsButton,
     * which posts a message to the handler.
     */
    private class SettingListener implements View.OnClickListener,
            View.OnTouchListener {

        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            AnalyticsTracker.getInstance()
                    .logEvent("view_viewer_setting");
            hideOptionMenu();
            onSettingsButton();
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                footerView.updateButtonIcon(true, 6);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                footerView.updateButtonIcon(false, 6);
            }

            return false;
        }
    }

    /**
     * Page-back button: hides the popup and drop-down, then toggles between return and forward
     * while jump access is enabled.
     */
    private class PageBackListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            dismissPopup();

            hideOptionMenu();
            if (isAccessEnabled(jumpAccess)) {
                AnalyticsTracker.getInstance().logEvent("view_pageback");

                toggleBookmarkJump();
            }
        }

        /**
         * Press feedback follows the mode: mode 1 draws the icon with false and mode -1 with true,
         * as applyJumpMode does; mode 0 shows none.
         */
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (jumpMode == 1) {
                    footerView.updateHighlightIcon(true, 2, false);
                } else if (jumpMode == -1) {
                    footerView.updateHighlightIcon(true, 2, true);
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (jumpMode == 1) {
                    footerView.updateHighlightIcon(false, 2, false);
                } else if (jumpMode == -1) {
                    footerView.updateHighlightIcon(false, 2, true);
                }

            }

            return false;
        }
    }

    /**
     * Next-search button: runs only with text entered, then hides the keyboard; press feedback
     * also needs text.
     */
    private class SearchNextListener implements View.OnClickListener,
            View.OnTouchListener {
        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            if (searchTextEntered && headerView.getEditText().length() > 0) {
                searchNext();
                headerView.hideKeyboard();
            }
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (searchTextEntered) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    headerView.setIconPressed(true, 2);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    headerView.setIconPressed(false, 2);
                }
            }

            return false;
        }
    }

    /**
     * Previous-search button: same rules as the next button, using searchPrev.
     */
    private class SearchPrevListener implements View.OnClickListener,
            View.OnTouchListener {

        public View.OnClickListener asClickListener() {
            return this;
        }

        public View.OnTouchListener asTouchListener() {
            return this;
        }

        public void onClick(View v) {
            if (searchTextEntered && headerView.getEditText().length() > 0) {
                searchPrev();
                headerView.hideKeyboard();
            }
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (searchTextEntered) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    headerView.setIconPressed(true, 3);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    headerView.setIconPressed(false, 3);
                }
            }

            return false;
        }
    }

    /**
     * Clear button: empties the box only when it holds text and always hides the keyboard.
     */
    private class SearchClearListener implements View.OnClickListener {

        public View.OnClickListener asClickListener() {
            return this;
        }

        public void onClick(View v) {
            if (headerView.getEditText() != null && headerView.getEditText().length() > 0) {
                headerView.clearEditText();
            }
            headerView.hideKeyboard();
        }
    }

    /**
     * Tracks whether the box holds text: with text both search buttons are reset to not pressed,
     * and when it empties the header refreshes its search icons.
     */
    private class SearchTextWatcher implements TextWatcher {

        public void afterTextChanged(Editable arg0) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String searchWord = headerView.getEditText();

            if ((searchWord != null) && (searchWord.length() > 0)) {
                searchTextEntered = true;

                headerView.setIconPressed(false, 2);
                headerView.setIconPressed(false, 3);
            } else {
                searchTextEntered = false;
                headerView.updateSearchIcons();
            }
        }
    }

    /**
     * Seek bar listener, present only while the menu is open: grabbing snapshots page-back, moving
     * previews the page, releasing performs the jump.
     */
    private class ProgressChangeListener implements
            SeekBar.OnSeekBarChangeListener {

        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            onAspectProgressChange(seekBar, progress, fromUser);
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            hideOptionMenu();
            onStartProgressChange(seekBar);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            onProgressJump(seekBar);
        }
    }

    /**
     * The spinner position is offset by one, so item 0 selects the second PageJump constant.
     */
    private class AutoBookmarkSelectListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if (charSettingAccess != null) {
                ViewerSettings.PageJump[] autoBookmarks = ViewerSettings.PageJump.values();
                charSettingAccess.changeAutoBookmark(autoBookmarks[position + 1]);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Plus and minus share updateFontSizeButtons, which tells them apart by the clicked view; a
     * click after the panel was closed is logged and ignored.
     */
    private class FontPlusListener implements View.OnClickListener {

        public void onClick(View v) {
            if (fontSettingView == null) {
                LogUtil2.logVerbose("#2785", "!!!! fontPlusControl mFontSettingView null !!!!");
                return;
            }
            fontSettingView.updateFontSizeButtons(v, charSettingAccess);
        }
    }

    private class FontMinusListener implements View.OnClickListener {

        public void onClick(View v) {
            if (fontSettingView == null) {
                LogUtil2.logVerbose("#2785", "!!!! fontMinusControl mFontSettingView null !!!!");
                return;
            }
            fontSettingView.updateFontSizeButtons(v, charSettingAccess);
        }
    }

    /**
     * Margin buttons are handled by the panel itself; clicks after the panel was closed are
     * ignored.
     */
    private class MarginListener implements View.OnClickListener {
        public void onClick(View v) {
            if (fontSettingView == null) {
                return;
            }

            fontSettingView.selectMarginButton(v, charSettingAccess);
        }
    }

    /**
     * Color themes map one to one, so position 0 selects the first ColorMode constant.
     */
    private class ColorThemeListener implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if ((charSettingAccess != null) && (!mSettingClick)) {
                ViewerSettings.ColorMode[] colorModes = ViewerSettings.ColorMode.values();
                charSettingAccess.changeColorTheme(colorModes[position]);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * The new position is saved even when it equals the old one; only a real change reaches
     * setVolumeButton.
     */
    private class VolumeControlListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            int oldPage = ViewerPreference.getInstance().getPageNumber();
            ViewerPreference.getInstance().setPageNumber(position);
            if (oldPage == position) {
                return;
            }

            ViewerDetailConfigActivity.setVolumeButton(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Offset by one like the auto-bookmark list: item 0 selects the second Direction constant.
     */
    private class DirectionListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if ((charSettingAccess != null) && (!mSettingClick)) {
                ViewerSettings.Direction[] directions = ViewerSettings.Direction.values();
                charSettingAccess.changeDirectionChangeSize(directions[position + 1]);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * A Spinner reports its initial selection, so the first callback is skipped. Later choices
     * that match the current navigation-bar state are ignored; a real change is stored and the
     * activity refreshes its configuration.
     */
    private class FullScreenListener implements AdapterView.OnItemSelectedListener {

        private boolean mInitFlag = true;

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if (mInitFlag) {
                mInitFlag = false;
                return;
            }

            ViewerSettings.ToggleState[] toggle = ViewerSettings.ToggleState.values();

            ViewerSettings.ToggleState stateValue = ScreenSizeUtil.hasNavigationBar(activity)
                    ? ViewerSettings.ToggleState.ON : ViewerSettings.ToggleState.OFF;

            if (stateValue == toggle[position]) {
                return;
            }

            ViewerPreference.getInstance().setOnOffFlag(activity, toggle[position]);

            ViewerDetailConfigActivity.setFullscreen(toggle[position]);

            activity.refreshWhenChangingConfig();
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * The first items are listed in reverse: item 0 selects constant 2, item 1 selects 1, and
     * every later item selects constant 0.
     */
    private class PageEffectListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if ((charSettingAccess != null) && (!mSettingClick)) {
                ViewerSettings.PageEffect[] pageEffects = ViewerSettings.PageEffect.values();

                switch (position) {
                    case 0:
                        position = 2;
                        break;
                    case 1:
                        position = 1;
                        break;
                    default:
                        position = 0;
                        break;
                }

                charSettingAccess.changePageEffect(pageEffects[position]);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Offset by one: item 0 selects the second Navigation constant.
     */
    private class TapListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if ((charSettingAccess != null) && (!mSettingClick)) {
                ViewerSettings.Navigation[] control = ViewerSettings.Navigation.values();
                charSettingAccess.changeTap(control[position + 1]);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Offset by one: item 0 selects the second FontFace constant.
     */
    private class FontKindListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            if ((charSettingAccess != null) && (!mSettingClick)) {
                ViewerSettings.FontFace[] fontSizeKindLine = ViewerSettings.FontFace.values();
                charSettingAccess.changeFontKindChangeSize(fontSizeKindLine[position + 1]);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
