/*
 * Answers screen and device questions for layout: density bucket, screen width, tablet or phone,
 * and width ratios read from resource arrays. Several answers are cached in static fields shared
 * by all callers: densityScale, the short screen side in dp, and the layout width ratio along with
 * the mode it was read for. resetCache clears the last two so the next call recomputes them, while
 * densityScale stays cached. The tablet decision comes from a stored layout preference first and
 * otherwise from the physical short side of the screen.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.exception.ApiException2;
import app.exception.ShelfException;
import app.preference.ShelfDetailPreference;
import app.shelf.CommonEnvironment;
import jp.telbevo.reader.R;

import java.util.UUID;

public abstract class DeviceUtil {

    private static int screenWidthCache = 0;
    private static float densityScale = 0.f;
    private static float tabletWidthRatio = 0.0f;
    private static boolean tabletWidthRatioIsTablet = false;

    private static float[] densityList;

    static {
        densityList = new float[0];
    }

    public static String generateUuid(){
        return UUID.randomUUID().toString();
    }

    /**
     * Maps densityDpi to an index from 0 to 4 into the density resource arrays: below 200 gives 0,
     * below 280 gives 1, below 400 gives 2, below 560 gives 3, and anything else gives 4. For
     * example, 320 dpi gives 2 and 480 dpi gives 3. Those arrays need at least five entries.
     */
    public static int getDensityBucket(Context ctx){
        DisplayMetrics metrics    = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        display.getMetrics(metrics);
        int density = metrics.densityDpi;
        if (density < 200) {
            return 0;
        }
        if (density < 280) {
            return 1;
        }
        if (density < 400) {
            return 2;
        }
        if (density < 560) {
            return 3;
        }
        return 4;

    }
    private static Point getRealScreenSize(Context ctx){
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point(0,0);
        display.getRealSize(size);
        return size;
    }

    /**
     * The context must be an Activity, or the cast throws. The visible display frame leaves out
     * system bar areas. If it reports no width, the full display rect size is used instead.
     */
    public static int getScreenWidth(Context ctx) {
        // Navigation Bar領域を除く
        int width = 0;
        Rect rect = new Rect();
        Window window = ((Activity)ctx).getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rect);
        width = rect.width();
        if(width <= 0){
            WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getRectSize(rect);
            width = rect.width();
        }
        return width;
    }

    //
    public static float getDensityScale(Context ctx) {
        // Zero means not yet computed, so the first call reads the scale for the device's density
        // bucket and later calls reuse it. A resource value of 0 would be read again on every
        // call.
        if (densityScale == 0.f) {
            final int index = getDensityBucket(ctx);
            final String[] densityArray = ctx.getResources().getStringArray(R.array.density_scale);
            densityScale = Float.valueOf(densityArray[index]);
        }
        return densityScale;
    }
    //
    public static float getDensityRatio(Context ctx) {
        final int index = getDensityBucket(ctx);
        final String[] density = ctx.getResources().getStringArray(R.array.density_scale_ratio);
        return Float.valueOf(density[index]);
    }

    /**
     * A ShelfException or ApiException2 from the environment model is logged and replaced by an
     * empty string.
     */
    public static String getTerminalId() {
        String result = "";
        try {
            result = CommonEnvironment.getEnvironmentModel().getTerminalId();
        } catch (ShelfException | ApiException2 e) {
            LogUtil2.logExceptionDetail(e);
            result = "";
        }
        LogUtil2.logDebug("## terminal ID: " + result);
        return result;
    }

    /**
     * デバイスが Smartphone か Tablet かチェック
     * @param ctx context
     * @return デバイス種類
     */
    public static DeviceType getDeviceType(Context ctx) {
        return isTablet(ctx) ? DeviceType.DEVICE_TABLET_FULL : DeviceType.DEVICE_SMART_PHONE;
    }

    /**
     * ショップ画面でTablet向け画面の表示か判定。
     * @return true: Tablet画面
     */
    public static boolean isTablet(Context ctx) {
        // Starts true, so an exception while reading the preference makes the device count as a
        // tablet.
        boolean isTablet = true;
        try {
            ShelfDetailPreference.LayoutType layoutType = ShelfDetailPreference.getInstance().getLayoutType();
            if (layoutType == ShelfDetailPreference.LayoutType.SMARTPHONE) {
                isTablet =  false;
            } else if (layoutType == ShelfDetailPreference.LayoutType.TABLET) {
                isTablet = true;

            } else {
                // Neither forced layout is stored, so the physical screen decides.
                isTablet = isLargeScreen(ctx);
            }
        } catch (Exception e) {
            // 処理継続
        }
        return isTablet;
    }
    public static boolean isTabletMode(Context ctx){
        return isTablet(ctx);
    }

    /**
     * Return Tablet用のレイアウトを表示するかを返す。
     * @return true: Tabletレイアウト表示
     */
    public static boolean isLargeScreen(Context ctx) {
        try {
            DisplayMetrics metrics    = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(metrics);

            // 画面の短辺をdpで保持する
            if( 0 == screenWidthCache ){
                // The short side is measured only while the cache is 0. Taking the smaller of
                // width and height makes the value the same in either orientation, and only
                // resetCache forces a new measurement.
                Point pt = getRealScreenSize(ctx);
                final int screenWidthL = pt.x;
                final int screenHeightL = pt.y;
                if (screenHeightL <= screenWidthL) {
                    //LANDSCAPE
                    screenWidthCache = (int) pixelsToDp(screenHeightL, ctx);
                } else {
                    //PORTRAIT
                    screenWidthCache = (int) pixelsToDp(screenWidthL, ctx);
                }
            }

        } catch (Exception ex) {
            // 処理継続
        }
        // The tablet threshold is 545 dp on the short side. Example: a 1080 x 2400 px screen at
        // 420 dpi gives 1080 * 160 / 420, about 411 dp, so the result is false. If measuring
        // failed and the cache is still 0, the result is also false.
        return (545 <= screenWidthCache) ? true : false;
    }

    /**
     * Converts against the 160 dpi baseline using the smaller of the horizontal and vertical dpi:
     * 1600 px at 320 dpi gives 800 dp.
     */
    public static float pixelsToDp(int pixels, Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        float currentDpi = (metrics.ydpi >= metrics.xdpi) ? metrics.xdpi : metrics.ydpi;
        int defaultDpi = 160;
        return (pixels * defaultDpi) / currentDpi;
    }
    public static enum DeviceType {
        DEVICE_SMART_PHONE
        ,DEVICE_TABLET_FULL
    }
    public static float getLayoutWidth(Context ctx){
        final boolean tabletMode = DeviceUtil.isTabletMode(ctx);
        // Recomputed when nothing is cached yet, or when the current tablet mode differs from the
        // one the cached ratio was read for. Entry 1 of the array is the tablet ratio and entry 0
        // the phone ratio.
        if( tabletWidthRatio == 0.0f || tabletWidthRatioIsTablet != tabletMode ){
            tabletWidthRatioIsTablet = tabletMode;
            final String[] widthRatio = ctx.getResources().getStringArray(R.array.layout_width_ratio);
            if(tabletMode){
                tabletWidthRatio = Float.valueOf(widthRatio[1]);
            }else{
                tabletWidthRatio = Float.valueOf(widthRatio[0]);
            }
        }
        return tabletWidthRatio;
    }

    public static void resetCache(){
        screenWidthCache = 0;
        tabletWidthRatio = 0.0f;
    }
    public static boolean isDevSettingsEnabled(Context ctx){
        // Starts true, so a failure reading the setting reports developer settings as enabled. A
        // missing setting reads as 0, which means disabled.
        boolean isDevSettings = true;
        try {
            isDevSettings = (1 == Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0));
        } catch (Exception ex) {
            // 処理継続
        }
        return isDevSettings;
    }

    public static boolean isOnline(Context context) {
        return NetworkUtil.isOnline(context);
    }
}
