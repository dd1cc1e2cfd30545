/*
 * Keeps the e-book viewer's reading settings in one process-wide instance, backed by two
 * BLPreferenceManager files: VIEWER_PREFERENCE for the main settings and VIEWER_SUB_PREFERNCE for
 * flags and status-bar data. The static block builds the instance and runs loadDefaults with the
 * application context. loadDefaults parses each stored enum name, falls back to a device-dependent
 * or fixed default when the name is missing or unknown, and writes that default back. Most setters
 * update the cached field and commit their key at once; getters return the cache, while several
 * flag readers query the store on every call. The short methods at the end are alternate names
 * that delegate to the earlier ones.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.DeviceUtil;
import app.util.DeviceUtil.DeviceType;
import app.util.LogUtil2;
import app.util.ViewerDataUtil;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.viewer.config.ViewerSettings.ColorMode;
import jp.telbevo.reader.viewer.config.ViewerSettings.ContentMode;
import jp.telbevo.reader.viewer.config.ViewerSettings.Direction;
import jp.telbevo.reader.viewer.config.ViewerSettings.FontFace;
import jp.telbevo.reader.viewer.config.ViewerSettings.FontSize;
import jp.telbevo.reader.viewer.config.ViewerSettings.MarginSize;
import jp.telbevo.reader.viewer.config.ViewerSettings.Navigation;
import jp.telbevo.reader.viewer.config.ViewerSettings.PageEffect;
import jp.telbevo.reader.viewer.config.ViewerSettings.PageJump;
import jp.telbevo.reader.viewer.config.ViewerSettings.ToggleState;

public class ViewerPreference
{

/**
 * Tag passed to every LogUtil2.logTagged call in this class.
 */
static private final String TAG = "ViewerPreference"; //$NON-NLS-1$

/**
 * Neither final nor initialized; it stays null until loadDefaults picks FONT_SIZE_9 or FONT_SIZE_8
 * for the device, and each later load sets it again.
 */
static private FontSize DEFAULT_FONT_SIZE;
static private final FontFace DEFAULT_FONT_KIND = FontFace.TUKUSHI_MINCHO;
static private final ColorMode DEFAULT_COLOR_THEME = ColorMode.ORIGINAL;
static private final Direction DEFAULT_DIRECTION = Direction.VERTICAL;
static private final ContentMode DEFAULT_PAGE_MODE = ContentMode.PAGE;
/**
 * Not final, because loadDefaults replaces it per device: MARGIN_WIDE on DEVICE_TABLET_FULL and
 * MARGIN_STANDARD otherwise. The margin fallback in loadDefaults uses whichever value it holds
 * then.
 */
static private MarginSize DEFAULT_MARGIN = MarginSize.MARGIN_STANDARD;
static private final Navigation DEFAULT_NAVIGATION = Navigation.FLICK;
static private final PageEffect DEFAULT_EFFECT = PageEffect.CURL;
/**
 * Default for the slide effect, used on load and when setSlideEffect cannot parse the name it
 * derives.
 */
static private final PageEffect DEFAULT_SLIDE_EFFECT = PageEffect.SLIDE;
static private final PageJump DEFAULT_BOOKMARK_POS = PageJump.FIRST_PAGE;

/**
 * Built during class initialization, before the static block below, so the instance field
 * initializers run while DEFAULT_FONT_SIZE is still null.
 */
private static ViewerPreference instance = new ViewerPreference();

static {
    // The first use of this class needs a non-null application context here, because loadDefaults
    // calls getString on it outside any catch for the font settings.
    Context context = MainApplication.getAppContext();
    // The static block fills the instance before any caller outside class initialization can reach
    // getInstance, so callers never see the unloaded state.
    ViewerPreference.getInstance().loadDefaults(context);
}

/**
 * Returns the single shared instance. It holds no lock, so concurrent setters can interleave their
 * field writes and commits.
 */
public static ViewerPreference getInstance() {
    return instance;
}

/**
 * Reads only the two sub-file values that loadDefaults does not touch. The field initializers at
 * the bottom run before this body, so these stored values replace the false and null set there.
 */
private ViewerPreference() {

    showViewerShelfAnnounce =
            BLPreferenceManager.getInstance()
                    .getBoolean2(
                                 "show_viewershelf_announce",
                                 false,
                                 PrefFileType.VIEWER_SUB_PREFERNCE);

    restartViewerContents = BLPreferenceManager.getInstance()
            .getString2(
                        "restart_viewer_contents",
                        "",
                        PrefFileType.VIEWER_SUB_PREFERNCE);
}
    
    
    /**
     * Opens the viewerPreference file with the manager's prefs mode and commits an editor with no
     * puts, so no value in that file changes; the boolean from commit is dropped.
     */
    public void flushSettings(final Context context) {
        context.getSharedPreferences("viewerPreference", BLPreferenceManager.getPrefsMode()).edit().commit();
    }

    /**
     * Reloads everything, then steps the margin by device. On phones STANDARD becomes WIDE and
     * WIDE becomes WIDEST; on tablets WIDE goes back to STANDARD. Other margins stay as they are.
     * The step is kept for this load only, so the stored margin stays the one the user chose.
     */
    public void loadSettings(final Context context) {
        loadDefaults(context);

        // curMargin is the margin left by loadDefaults, after its updateMargin step. On a phone a
        // stored WIDE becomes WIDEST here; on a tablet, as decided by isTablet rather than the
        // DeviceType check in loadDefaults, WIDE becomes STANDARD.
        MarginSize curMargin = getMargin();
        if (!DeviceUtil.isTablet(context)) {
            if (curMargin == MarginSize.MARGIN_STANDARD) {
                margin = MarginSize.MARGIN_WIDE;
            } else if (curMargin == MarginSize.MARGIN_WIDE) {
                margin = MarginSize.MARGIN_WIDEST;
            }
        } else if (curMargin == MarginSize.MARGIN_WIDE) {
            margin = MarginSize.MARGIN_STANDARD;
        }
    }
    
    /**
     * Writes no field of its own; it only commits whatever puts are pending in the main file.
     * Every setter in this class already commits its own key.
     */
    public void saveSettings(final Context context) {
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        LogUtil2.logTagged(TAG, "save setting to Preference.");
    }
    
    /**
     * Scales by the display density and adds 0.5 before truncating, which rounds a positive result
     * to the nearest pixel: 10 dp at density 2.625 is 26.25 + 0.5 = 26.75, giving 26.
     */
    public int dpToPx(final Context context, final int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
    
    public void updateMargin(final Context cnt,
                             final DeviceType deviceType) {
       
        //端末の種類に合わせたマージンが現在の値と異なるときのみ更新する。
        MarginSize newMargin = ViewerDataUtil.adjustMargin(margin, deviceType);
        if (newMargin != margin) {
            margin = newMargin;
            setMargin(cnt, margin);
        }
        return;
    }
    
    /**
     * 保持している高さが18以下のときは保存されている値を読み直して判定する。
     */
    public boolean isStatusBarTall(final Context context) {
        int statusBarHeight = this.statusBarHeight; 
        
        // A cached value of 18 or less, including the 0 set by resetStatusBarHeight or a fresh
        // load, is rechecked against the store. readStatusBarHeight also overwrites the cached
        // field with what it finds.
        if (statusBarHeight <= 18) {
            statusBarHeight = readStatusBarHeight(context);
        }
        // The threshold matches setStatusBarHeight, which stores only heights above 18. A cached 0
        // with a stored 24 returns true; a stored 0 returns false.
        return (statusBarHeight > 18) ? true : false;
    }
    
    
    public boolean isLayoutFlag()
    {
        // Holds what loadDefaults read or setLayoutFlag wrote; it is true until the first load
        // runs.
        return layoutFlag;
    }
    
    
    public boolean isSubFlagF(final Context context)
    {
        // Reads the key that setSubFlagL writes, in the sub file, on every call with default
        // false. No field caches it.
        String tKey = context.getString(R.string.VIEWER_SHOW_PAGE_NO_PREF);
        return BLPreferenceManager.getInstance()
                .getBoolean2(tKey, false, PrefFileType.VIEWER_SUB_PREFERNCE);
    }
    
    public void setBookmarkPosition(final Context cnt, final PageJump bookmarkPos) {
    	// The same pattern as the other enum setters: cache the value, put the name under the
    	// resource key, commit, and log. loadDefaults parses the string with valueOf, so the
    	// stored text must match a constant name, or the next load writes the default over it.
    	bookmarkPosition = bookmarkPos;
    	BLPreferenceManager.getInstance().putString(cnt.getString(R.string.BOOKMARK_POSITION_PREF), bookmarkPosition.toString(),
    	        PrefFileType.VIEWER_PREFERENCE);
    	BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    	LogUtil2.logTagged(TAG, "Bookmark pos save setting to Preference.");
    	LogUtil2.logTagged(TAG, "  fixed Bookmark: " + bookmarkPosition);
    }
    
    public void setColorTheme(final Context cnt, final ColorMode colorTheme) {
    	// Updates both the field and the stored name. A value set here shows up at once through
    	// getColorTheme and getColorMode.
    	this.colorTheme = colorTheme;
    	BLPreferenceManager.getInstance().putString(cnt.getString(R.string.THEME_STYLE_PREF), colorTheme.toString(),
    	        PrefFileType.VIEWER_PREFERENCE);
    	BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    	LogUtil2.logTagged(TAG, "Theme save setting to Preference.");
    	LogUtil2.logTagged(TAG, "  fixed color theme: " + colorTheme.toString());
    }

    public void setDirection(final Context cnt, final Direction direction) {
    	// Stores the reading direction that loadDefaults later parses with Direction.valueOf.
    	this.direction = direction;
    	BLPreferenceManager.getInstance().putString(cnt.getString(R.string.DIRECTION_PREF), direction.toString(),
    	        PrefFileType.VIEWER_PREFERENCE);
    	BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    	LogUtil2.logTagged(TAG, "Direction save setting to Preference.");
    	LogUtil2.logTagged(TAG, "  fixed Direction: " + direction);
    }

    public void setEffect(final Context cnt, final PageEffect effect)
    {
        // Updates only the page effect. slideEffect keeps its value until setSlideEffect or
        // restoreSlideEffect derives it again from this field.
        this.effect = effect;
        String effectKey  = (cnt.getString(R.string.EFFECT_PREF));

        String resultStr = this.effect.toString();

        BLPreferenceManager.getInstance().putString(effectKey, resultStr, PrefFileType.VIEWER_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    }

    public void setSlideEffect(final Context cnt)
    {
        String slideEffectkey = cnt.getString(R.string.SLIDE_EFFECT_PREF);
        BLPreferenceManager
                .getInstance()
                .getString2(slideEffectkey, "", PrefFileType.VIEWER_PREFERENCE);

        // effectName maps the page effect to a slide effect name: NONE stays NONE and any other
        // effect gives SLIDE. For example, CURL yields "SLIDE", and that name is stored under the
        // slide-effect key.
        String resultStr = effectName();

        // Both catch branches fall back to DEFAULT_SLIDE_EFFECT and store it, so the key holds a
        // valid name afterwards. The NullPointerException branch also logs the stack, and the
        // IllegalArgumentException branch logs the rejected name.
        try {
            slideEffect = PageEffect.valueOf(resultStr.toString());
            BLPreferenceManager.getInstance().putString(slideEffectkey, slideEffect.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (final NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            slideEffect = DEFAULT_SLIDE_EFFECT;
            BLPreferenceManager.getInstance().putString(slideEffectkey, slideEffect.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (final IllegalArgumentException e) {
            slideEffect = DEFAULT_SLIDE_EFFECT;
            BLPreferenceManager.getInstance().putString(slideEffectkey, slideEffect.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + resultStr + ", so use defalut [" + slideEffect + "]");
        }
    }

    /**
     * Precondition: effect must be non-null, because a switch on a null enum throws
     * NullPointerException. This call sits outside the try in setSlideEffect, so such an exception
     * reaches the caller.
     */
    private String effectName() {
        PageEffect slideEffect = PageEffect.NONE;
        switch (effect) {
            case NONE:
                slideEffect = PageEffect.NONE;
                break;

            default:
                slideEffect = PageEffect.SLIDE;
                break;
        }

        return slideEffect.toString();
    }

    public void setSubFlagL(final Context cnt, final boolean subFlagL)
    {
        // Writes the key that isSubFlagF reads, in the sub file. No field is updated, so every
        // read goes back to the store.
        String tKey = cnt.getString(R.string.VIEWER_SHOW_PAGE_NO_PREF);
        BLPreferenceManager.getInstance().putBoolean(tKey, subFlagL, PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    public void setOnOffFlag(final Context cnt, final ToggleState toggleState) {
    	// Only ON maps to true; OFF, and any other state, stores false. isPreferenceFlagM,
    	// isNavigationBarVisible and setFullscreen all use this key.
    	boolean flag = (toggleState == ToggleState.ON) ? true : false;
    	
    	BLPreferenceManager.getInstance().putBoolean(cnt.getString(R.string.INVERT_COLOR_FONTS_PREF),
    	        flag, PrefFileType.VIEWER_PREFERENCE);

    	BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    }
    
    public boolean isPreferenceFlagM(final Context cnt)
    {
        // Without a stored value the flag reads false, so the setting it backs is off until
        // setOnOffFlag or setFullscreen stores true.
        boolean defFlag = false;
        String flagKey = cnt.getString(R.string.INVERT_COLOR_FONTS_PREF);
        
        boolean result =
                BLPreferenceManager.getInstance().getBoolean2(
                                                              flagKey, defFlag, PrefFileType.VIEWER_PREFERENCE);
        return result;
    }

    /**
     * The viewer's full screen setting, the flag setOnOffFlag stores (ON is full screen, the
     * default is off); ScreenSizeUtil.hasNavigationBar reads it.
     */
    public boolean isNavigationBarVisible(final Context cnt) {
        return isPreferenceFlagM(cnt);
    }

    public void setFontKind(final Context cnt, final FontFace fontKind) {
    	this.fontKind = fontKind;
    	// The key comes from a literal resource id rather than an R constant. The rest follows the
    	// usual pattern: cache, put the name, commit, and log.
    	BLPreferenceManager.getInstance().putString(cnt.getString(2131886205), this.fontKind.toString(),
    	        PrefFileType.VIEWER_PREFERENCE);
    	BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    	LogUtil2.logTagged(TAG, "fontkind save setting to Preference.");
    	LogUtil2.logTagged(TAG, "  fixed fontkind: " + fontKind.toString());
    }

    public void setMargin(final Context cnt, final MarginSize margin) {
    	// The parameter shadows the field, so the field is assigned through this. The next line
    	// stores the same value through the parameter. updateMargin calls this method to persist
    	// the device-adjusted margin.
    	this.margin = margin;
    	BLPreferenceManager.getInstance().putString(cnt.getString(R.string.MARGIN_PREF)
    	        , margin.toString(),PrefFileType.VIEWER_PREFERENCE);
    	BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    	
    	LogUtil2.logTagged(TAG, "margin save setting to Preference.");
    	LogUtil2.logTagged(TAG, "  fixed margin: " + margin.toString());
    }

    public void setSubPreference(final Context cnt, final boolean setFlah)
    {
        // Writes the sub-file key that isSubPreferenceEnabled reads with default false.
        String tKey = cnt.getString(R.string.VIEWER_PREF_PREF);
        BLPreferenceManager.getInstance().putBoolean(tKey, setFlah, PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    public void setPageNumber(final int aPageNumber) {
        // The field always changes, but the value is stored only after loadDefaults has resolved
        // pageNumberKey. It is written as a decimal string, for example 42 as "42", because
        // loadDefaults reads it back with Integer.valueOf.
        pageNumber = aPageNumber;
        if (pageNumberKey != null) {
            BLPreferenceManager.getInstance().putString(pageNumberKey, String.valueOf(pageNumber),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        }
    }

    public void setSubPreferenceFlag(final Context cnt, final boolean subFlagM)
    {
        // Writes the main-file key that isViewerPreferenceEnabled reads. That reader defaults to
        // true, so the setting counts as enabled until this method stores false.
        String tKey = cnt.getString(R.string.VIEWER_SETTING_ENABLED_PREF);
        BLPreferenceManager.getInstance().putBoolean(tKey, subFlagM, PrefFileType.VIEWER_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    }

    public void setRestartViewerContents(final String aShow) {
        LogUtil2.logTagged(TAG, "aShow = " + aShow);
        // Caches the value and stores it under the literal key the constructor reads, which
        // defaults to "". loadDefaults never touches this key, so the cache changes only here and
        // at construction.
        restartViewerContents = aShow;
        BLPreferenceManager.getInstance().putString("restart_viewer_contents",
                restartViewerContents, PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    public boolean isShowViewerShelfAnnounce() {
        // Returns the cached value from construction or the setter, without going to the store
        // again, and logs it on each call.
        LogUtil2.logTagged(TAG, "isShowViewerShelfAnnounce = " + showViewerShelfAnnounce);
        return showViewerShelfAnnounce;
    }

    public void setShowViewerShelfAnnounce(final boolean aShow) {
        LogUtil2.logTagged(TAG, "aShow = " + aShow);
        // Keeps the cache and the sub-file key in step; the constructor reads the same literal key
        // on the next process start.
        showViewerShelfAnnounce = aShow;
        BLPreferenceManager.getInstance().putBoolean("show_viewershelf_announce",
                showViewerShelfAnnounce, PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    public void setFontSize(final Context cnt, final FontSize fontSize) {
        // Stores the font size name that loadDefaults parses with FontSize.valueOf; without a
        // stored name the device default applies (FONT_SIZE_9 on full tablets, FONT_SIZE_8
        // otherwise).
        this.fontSize = fontSize;
        BLPreferenceManager.getInstance().putString(cnt.getString(R.string.FONT_SIZE_PREF), this.fontSize.toString(),
                PrefFileType.VIEWER_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        
        LogUtil2.logTagged(TAG, "fontsize save setting to Preference.");
        LogUtil2.logTagged(TAG, "  fixed fontsize: " + fontSize.toString());
    }
    
    public void setStatusBarHeight(final Context cnt,final int statusBarHeight) {
        LogUtil2.logTagged(TAG, "[StatusBarHeight] aStatusBarHeight = " + statusBarHeight);
        
        // Only heights above 18 are kept. 24 is cached and stored as 24, while 12 resets both the
        // cache and the store to 0. After this, any nonzero stored height satisfies the
        // isStatusBarTall test.
        if (statusBarHeight > 18) {
            this.statusBarHeight = statusBarHeight;
            String statusKey = (cnt.getString(R.string.STATUSBAR_HEIGHT));
            BLPreferenceManager.getInstance().putInt(statusKey, this.statusBarHeight,
                    PrefFileType.VIEWER_SUB_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
            
        }else {
            resetStatusBarHeight(cnt);
        }
    }

    public void setTapMode(final Context cnt, final Navigation tapMode) {
        // The key comes from a literal resource id. The tap mode is cached, stored by name and
        // committed.
        this.tapMode = tapMode;
        String tapModeKey = (cnt.getString(2131886219));
        BLPreferenceManager.getInstance().putString(tapModeKey, this.tapMode.toString(),
                PrefFileType.VIEWER_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
    }

    public void setLayoutFlag(final Context cnt , final boolean flag) {
        // Caches and stores the flag under VIEWER_SETTING_EXTEND_PREF. Once stored, it overrides
        // the isTabletMode default that loadDefaults uses when the key is missing.
        layoutFlag = flag;
        String flagKey = (cnt.getString(R.string.VIEWER_SETTING_EXTEND_PREF));
        BLPreferenceManager.getInstance().putBoolean(flagKey, layoutFlag, PrefFileType.VIEWER_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        return;
    }
    
    public boolean isSubPreferenceEnabled(final Context cnt) {
    	// Reads the sub-file key that setSubPreference writes, with default false, on every call.
    	String key = cnt.getString(R.string.VIEWER_PREF_PREF);
    	boolean result =
    	        BLPreferenceManager.getInstance().getBoolean2(key, false,
    	                                                      PrefFileType.VIEWER_SUB_PREFERNCE);
    	return result;
    }

    public void setPreferenceFlagZ(final Context cnt, final boolean subFlagZ)
    {
        // Writes the key that isPreferenceFlagZ reads with default true. isReadModeBadgeShown and
        // setReadModeBadgeShown go through this pair.
        String zKey = cnt.getString(R.string.VIEWER_PREF_Z_PREF);
        BLPreferenceManager.getInstance().putBoolean(zKey, subFlagZ, PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }
    
    public void resetStatusBarHeight(final Context cnt) {
        // Zeroes both the cache and the stored value, so isStatusBarTall returns false until
        // setStatusBarHeight stores a height above 18.
        this.statusBarHeight = 0;
        String statusKey = (cnt.getString(R.string.STATUSBAR_HEIGHT));
        BLPreferenceManager.getInstance().putInt(statusKey, 0 , PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    public boolean isViewerPreferenceEnabled(final Context cnt)
    {
        // Defaults to true when the key is missing, so this setting is on until
        // setSubPreferenceFlag stores false.
        String enabledKey = cnt.getString(R.string.VIEWER_SETTING_ENABLED_PREF);
        boolean result =
                BLPreferenceManager.getInstance().getBoolean2(
                                                              enabledKey, true, PrefFileType.VIEWER_PREFERENCE);
        return result;
    }

    public boolean isPreferenceFlagZ(final Context cnt)
    {
        // Defaults to true, so the flag counts as set until setPreferenceFlagZ stores false.
        String zKey = cnt.getString(R.string.VIEWER_PREF_Z_PREF);
        boolean result =
                BLPreferenceManager.getInstance().getBoolean2(zKey, true, PrefFileType.VIEWER_SUB_PREFERNCE);
        return result;
    }

    /**
     * Rebuilds every cached setting from the stores. Each enum is read with "" as the default and
     * parsed with valueOf. A missing key gives "", which throws IllegalArgumentException; an
     * unknown name such as "FOO" does the same. Both cases write the default back and log it. A
     * null string throws NullPointerException and gets the same fallback, with the stack logged.
     * After a load, each enum key holds a name that parses.
     */
    public void loadDefaults(final Context context) {
        String keyValue = null;
        String v = null;

        //端末の種類をみてみる
        DeviceType deviceType = DeviceUtil.getDeviceType(context);
        // Only DEVICE_TABLET_FULL gets the larger font and the wide margin; every other device
        // type gets FONT_SIZE_8 and MARGIN_STANDARD. These statics are set before parsing, so the
        // fallbacks below use them.
        if (deviceType == DeviceType.DEVICE_TABLET_FULL) {
            DEFAULT_FONT_SIZE = FontSize.FONT_SIZE_9;
            DEFAULT_MARGIN = MarginSize.MARGIN_WIDE;
        } else {
            DEFAULT_FONT_SIZE = FontSize.FONT_SIZE_8;
            DEFAULT_MARGIN = MarginSize.MARGIN_STANDARD;
        }
        // Bookmark position
        try {
            // Unlike the other settings, the bookmark step has an outer catch-all that discards
            // any other exception, for example one from getString. In that case bookmarkPosition
            // keeps its previous value and the load goes on.
            String bookmarkPosKey = context.getString(R.string.BOOKMARK_POSITION_PREF);

            v = BLPreferenceManager.getInstance().getString2(bookmarkPosKey, "", PrefFileType.VIEWER_PREFERENCE);
            try {
                bookmarkPosition = PageJump.valueOf(v);
            } catch (NullPointerException e) {
                LogUtil2.logExceptionDetail(e);
                bookmarkPosition = DEFAULT_BOOKMARK_POS;
                BLPreferenceManager.getInstance().putString(bookmarkPosKey, bookmarkPosition.toString(),
                        PrefFileType.VIEWER_PREFERENCE);
                BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            } catch (IllegalArgumentException e) {
                bookmarkPosition = DEFAULT_BOOKMARK_POS;
                BLPreferenceManager.getInstance().putString(bookmarkPosKey, bookmarkPosition.toString(),
                        PrefFileType.VIEWER_PREFERENCE);
                BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
                LogUtil2.logForced("not found config " + v + ", so use defalut [" + bookmarkPosition + "]");
            }
        } catch (Exception e) {

        }

        // Font size
        keyValue = context.getString(R.string.FONT_SIZE_PREF);
        // On first launch this returns "", so FontSize.valueOf throws IllegalArgumentException,
        // and the device default is stored and logged.
        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        try {
            fontSize = FontSize.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            fontSize = DEFAULT_FONT_SIZE;

            BLPreferenceManager.getInstance().putString(keyValue, fontSize.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            fontSize = DEFAULT_FONT_SIZE;

            BLPreferenceManager.getInstance().putString(keyValue, fontSize.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + fontSize + "]");

        }

        // Font kind
        keyValue = context.getString(R.string.FONT_KIND_PREF);

        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        try {
            fontKind = FontFace.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            fontKind = DEFAULT_FONT_KIND;
            BLPreferenceManager.getInstance().putString(keyValue, fontKind.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            fontKind = DEFAULT_FONT_KIND;
            BLPreferenceManager.getInstance().putString(keyValue, fontKind.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + fontKind + "]");

        }

        // Color theme
        keyValue = context.getString(R.string.THEME_STYLE_PREF);

        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        try {
            colorTheme = ColorMode.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            colorTheme = DEFAULT_COLOR_THEME;
            BLPreferenceManager.getInstance().putString(keyValue, colorTheme.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            colorTheme = DEFAULT_COLOR_THEME;
            BLPreferenceManager.getInstance().putString(keyValue, colorTheme.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + colorTheme + "]");

        }

        // Direction
        keyValue = context.getString(R.string.DIRECTION_PREF);

        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        try {
            direction = Direction.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            direction = DEFAULT_DIRECTION;
            BLPreferenceManager.getInstance().putString(keyValue, direction.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            direction = DEFAULT_DIRECTION;
            BLPreferenceManager.getInstance().putString(keyValue, direction.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + direction + "]");

        }

        // Page turn effect
        keyValue = context.getString(R.string.EFFECT_PREF);
        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        try {
            effect = PageEffect.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            effect = DEFAULT_EFFECT;
            BLPreferenceManager.getInstance().putString(keyValue, effect.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            effect = DEFAULT_EFFECT;
            BLPreferenceManager.getInstance().putString(keyValue, effect.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + effect + "]");

        }

        // Slide effect
        keyValue = context.getString(R.string.SLIDE_EFFECT_PREF);
        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        try {
            slideEffect = PageEffect.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            slideEffect = DEFAULT_SLIDE_EFFECT;
            BLPreferenceManager.getInstance().putString(keyValue, slideEffect.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            slideEffect = DEFAULT_SLIDE_EFFECT;
            BLPreferenceManager.getInstance().putString(keyValue, slideEffect.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + slideEffect + "]");

        }

        // Tap reaction
        keyValue = context.getString(R.string.TAP_MODE_PREF);
        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        try {
            tapMode = Navigation.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            tapMode = DEFAULT_NAVIGATION;
            BLPreferenceManager.getInstance().putString(keyValue, tapMode.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            tapMode = DEFAULT_NAVIGATION;
            BLPreferenceManager.getInstance().putString(keyValue, tapMode.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + tapMode + "]");

        }

        // extend
        boolean tribogy = DeviceUtil.isTabletMode(context);
        String uri = context.getString(R.string.VIEWER_SETTING_EXTEND_PREF);
        // Unlike the enum settings, a missing extend flag is not written back; each load
        // recomputes the default from isTabletMode until setLayoutFlag stores a value.
        layoutFlag =
                BLPreferenceManager.getInstance().getBoolean2(uri, tribogy, PrefFileType.VIEWER_PREFERENCE);

        // Margin
        keyValue = context.getString(R.string.MARGIN_PREF);
        v = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);

        String statusKey = (context.getString(R.string.STATUSBAR_HEIGHT));
        // The cached status-bar height is refreshed from the sub file on every load, with no 18
        // threshold applied. A missing key gives 0.
        statusBarHeight =
                BLPreferenceManager.getInstance().getInt2(statusKey, 0, PrefFileType.VIEWER_SUB_PREFERNCE);

        try {
            margin = MarginSize.valueOf(v);
        } catch (NullPointerException e) {
            LogUtil2.logExceptionDetail(e);
            // DEFAULT_MARGIN was set above for this device, so a phone gets STANDARD and a full
            // tablet gets WIDE.
            margin = DEFAULT_MARGIN;
            BLPreferenceManager.getInstance().putString(keyValue, margin.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
        } catch (IllegalArgumentException e) {
            margin = DEFAULT_MARGIN;
            BLPreferenceManager.getInstance().putString(keyValue, margin.toString(),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            LogUtil2.logForced("not found config " + v + ", so use defalut [" + margin + "]");

        }
        
        // Runs after margin holds a parsed or default value, using the deviceType read at the top.
        // It may store a new margin, which loadSettings can then step again for the current load
        // only.
        updateMargin(context, deviceType);

        // page number
        try {
            // The key is kept in a field so that setPageNumber can store under it later. The
            // default "1" covers a missing key. A stored value that is not a number, such as
            // "abc", throws NumberFormatException, which the catch below turns into a stored "1".
            pageNumberKey = context.getResources().getString(R.string.CONTEXT_MENU_PAGE_POSITION);
            pageNumber =
                    Integer.valueOf(BLPreferenceManager.getInstance().getString2(
                                                                                 pageNumberKey, String.valueOf(1), PrefFileType.VIEWER_PREFERENCE));
        } catch (Exception e) {
            // 読み込めなかったときはpageNumberを初期化する
            BLPreferenceManager.getInstance().putString(pageNumberKey, String.valueOf(1),
                    PrefFileType.VIEWER_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_PREFERENCE);
            pageNumber = 1;
        }

        // The summary logs only these seven values; slideEffect, bookmarkPosition and pageNumber
        // do not appear in it.
        LogUtil2.logTagged(TAG, "get setting form Preference.");
        LogUtil2.logTagged(TAG, "  font size: " + fontSize);
        LogUtil2.logTagged(TAG, "  font kind: " + fontKind);
        LogUtil2.logTagged(TAG, "  color theme: " + colorTheme);
        LogUtil2.logTagged(TAG, "  direction: " + direction);
        LogUtil2.logTagged(TAG, "  effect: " + effect);
        LogUtil2.logTagged(TAG, "  margin: " + margin);
        LogUtil2.logTagged(TAG, "  tap: " + tapMode);

    }
    

    public String getRestartViewerContents() {
        return restartViewerContents;
    }
    
    public FontSize getFontSize() {
        return fontSize;
    }

    public FontFace getFontKind() {
        return fontKind;
    }

    public ColorMode getColorTheme() {
        return colorTheme;
    }

    public Direction getDirection()
    {
        return direction;
    }

    public MarginSize getMargin() {
        return margin;
    }

    public PageEffect getEffect() {
        return effect;
    }

    public PageEffect getSlideEffect() {
        return slideEffect;
    }

    /**
     * 設定上、保存されているステータスバーの高さを読み込む
     * @param context
     * @return 保存されているステータスバーの高さ
     */
    public int readStatusBarHeight(final Context context) {
        String statusKey = (context.getString(R.string.STATUSBAR_HEIGHT));
        // Overwrites the cached height with the stored one, whatever its size. isStatusBarTall
        // relies on this refresh.
        this.statusBarHeight =
                BLPreferenceManager.getInstance().getInt2(statusKey, 0, PrefFileType.VIEWER_SUB_PREFERNCE);
        return statusBarHeight;
    }
    
    public ContentMode getPageMode() {
        // pageMode is a private field assigned only by its initializer, so this returns
        // ContentMode.PAGE.
        return pageMode;
    }

    public PageJump getBookmarkPosition() {
        return bookmarkPosition;
    }

    public boolean hasKey(final String key) {
    	try {
            // Looks only in the main file. A key whose stored value is null counts as absent, and
            // any exception from the lookup also returns false.
            return BLPreferenceManager.getInstance().getAll2(PrefFileType.VIEWER_PREFERENCE).get(key) != null;
        } catch (Exception e) {
        }
        return false;
    }

    public Navigation getTapMode() {
        return tapMode;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * 保存されているMarginの値が、先頭を除いたMarginSize配列の何番目に位置しているかを求める。
     * @return 0始まりの位置。見つからないときは0
     */
    public int getPageNumberPreference(final Context context) {
        String marginStr = null;
        String keyValue = context.getString(R.string.MARGIN_PREF);
        // marginStr must be non-null here, because equals is called on it; a missing key gives ""
        // and falls through to 0.
        marginStr = BLPreferenceManager.getInstance().getString2(keyValue, "", PrefFileType.VIEWER_PREFERENCE);
        //MarhinSize配列内の何番目に入っているか
        int position = 0;
        //0番目は飛ばすために1 < ~ にする
        for (int i = 1; i < MarginSize.values().length; i++) {
            MarginSize value = MarginSize.values()[i];  
            if (marginStr.equals(value.toString())) {
                // Example: a stored name matching the constant with ordinal 3 returns 2. The
                // constant at ordinal 0 is skipped, so it returns 0, the same as a match at
                // ordinal 1 or no match at all.
                position = value.ordinal() - 1;
                return position;
            }
        }
        
        
        return 0;
    }
    
    
    
    //privatememarber
    private PageJump bookmarkPosition = DEFAULT_BOOKMARK_POS;

    // font settings
    private FontSize fontSize = DEFAULT_FONT_SIZE;
    /**
     * These initializers run when the static field instance is built, before the static block.
     * DEFAULT_FONT_SIZE is still null then, so fontSize starts null and gets its value only from
     * loadDefaults.
     */
    private FontFace fontKind = DEFAULT_FONT_KIND;

    private ColorMode colorTheme = DEFAULT_COLOR_THEME;
    
    private boolean enabled = true;
 
    private Direction direction = DEFAULT_DIRECTION;
    private ContentMode pageMode = DEFAULT_PAGE_MODE;
    private MarginSize margin = DEFAULT_MARGIN;
    private Navigation tapMode = DEFAULT_NAVIGATION;
    private PageEffect effect = DEFAULT_EFFECT;
    private PageEffect slideEffect = DEFAULT_SLIDE_EFFECT;
    /**
     * True until loadDefaults reads the stored flag or its isTabletMode default.
     */
    private boolean layoutFlag = true;
    
    /**
     * No initializer; the constructor fills it from the sub file, with default "".
     */
    private String restartViewerContents;
    /**
     * This false is written first and then replaced by the constructor's stored value, because
     * instance initializers run before the constructor body.
     */
    private boolean showViewerShelfAnnounce = false;
    
    /**
     * Height as last given to setStatusBarHeight or read from the store; 0 means reset or not
     * stored.
     */
    private int statusBarHeight = 0;

    /**
     * Null until loadDefaults resolves it. setPageNumber stores nothing while it is null.
     */
    private String pageNumberKey = null;
    private int pageNumber = 1;

    // The names the viewers use.

    public void load(final Context context) {
        // Runs loadSettings, so the per-load margin step applies, in addition to the full reload.
        loadSettings(context);
    }

    public void save(final Context context) {
        // Only commits pending puts in the main file; the setters have already written their
        // values.
        saveSettings(context);
    }

    public ColorMode getColorMode() {
        return getColorTheme();
    }

    public void setColorMode(final Context cnt, final ColorMode colorMode) {
        // Same as setColorTheme: caches, stores and commits the theme.
        setColorTheme(cnt, colorMode);
    }

    public PageEffect getPageEffect() {
        return getEffect();
    }

    public void setPageEffect(final Context cnt, final PageEffect pageEffect) {
        // Changes only the page effect; call restoreSlideEffect to derive the slide effect from
        // the new value.
        setEffect(cnt, pageEffect);
    }

    public Navigation getNavigation() {
        return getTapMode();
    }

    public void setNavigation(final Context cnt, final Navigation navigation) {
        // Same as setTapMode, including its literal-id key.
        setTapMode(cnt, navigation);
    }

    /** Where the automatic bookmark opens the book. */
    public PageJump getPageJump() {
        // Same value as getAutoBookmark and getBookmarkPosition.
        return getBookmarkPosition();
    }

    public PageJump getAutoBookmark() {
        return getBookmarkPosition();
    }

    public void setAutoBookmark(final Context cnt, final PageJump pageJump) {
        // Stores and commits through setBookmarkPosition.
        setBookmarkPosition(cnt, pageJump);
    }

    /** Fits the margin to the kind of device. */
    public void setDeviceType(final Context cnt, final DeviceType deviceType) {
        // Goes through updateMargin, so a changed margin is stored and committed, not only cached.
        updateMargin(cnt, deviceType);
    }

    /**
     * Whether the viewer shows the dialogs of the bookmark sync results (default: shown).
     */
    public boolean isSyncDialogEnabled(final Context cnt) {
        // Read from the sub file on every call, under a literal key; true when the key is missing.
        return BLPreferenceManager.getInstance().getBoolean2("viewer_sync_dialog_enabled", true,
                PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    /**
     * Whether the viewer shows the read-mode hint when a book opens (default: shown).
     */
    public boolean isShowReadModeGuide(final Context cnt) {
        // Read on every call under a literal key in the sub file; a missing key means the guide is
        // shown.
        return BLPreferenceManager.getInstance().getBoolean2("viewer_show_read_mode_guide", true,
                PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    /**
     * The badge on the footer's read-mode button: shown until the button is first used.
     */
    public boolean isReadModeBadgeShown(final Context cnt) {
        // Same as isPreferenceFlagZ, so the badge counts as shown until false is stored.
        return isPreferenceFlagZ(cnt);
    }

    public void setReadModeBadgeShown(final Context cnt, final boolean shown) {
        // Stores and commits the badge flag through setPreferenceFlagZ.
        setPreferenceFlagZ(cnt, shown);
    }

    /**
     * The after-reading page last shown by the viewer; "" when none is pending.
     */
    public void setAfterReadingUrl(final String url) {
        // A null url is stored as "", so the stored value is never null.
        BLPreferenceManager.getInstance().putString("viewer_after_reading_url", url == null ? "" : url,
                PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }

    /** Fixed-layout books: the slide effect follows the page effect. */
    public void restoreSlideEffect(final Context cnt) {
        // Derives the slide effect again from the current page effect: NONE gives NONE, and any
        // other effect gives SLIDE, which is then stored.
        setSlideEffect(cnt);
    }

    /** The full screen setting (setOnOffFlag). */
    public void setFullscreen(final Context cnt, final boolean fullscreen) {
        // true maps to ON and stores true under the key isNavigationBarVisible reads; false stores
        // false.
        setOnOffFlag(cnt, fullscreen ? ToggleState.ON : ToggleState.OFF);
    }

    /** The viewer settings were set up (first launch or update). */
    public void setInitialized(final Context cnt, final boolean initialized) {
        // Stored under a literal key in the sub file and committed at once.
        BLPreferenceManager.getInstance().putBoolean("viewer_initialized", initialized, PrefFileType.VIEWER_SUB_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.VIEWER_SUB_PREFERNCE);
    }
}
