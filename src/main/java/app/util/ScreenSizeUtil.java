/*
 * Measures the screen, the app window and the system bars so the viewer can size its layout.
 * computeViewSize is the core: it uses the size of the laid-out content view when there is one,
 * and otherwise the display size corrected for the status bar or the navigation bar, with a
 * separate branch for multi-window mode. Navigation bar height and position come from comparing
 * the real display size, which includes the system bars, with the app display size after both are
 * put in long-side order. hasNavigationBar, isNavigationBarShown, isImmersiveMode and
 * shouldUseRealSize all return the same ViewerPreference setting rather than measuring anything.
 * The class holds no state, so the methods can be called in any order.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import jp.telbevo.reader.shelf.ShelfUtil;
import app.preference.ViewerPreference;

/**
 * 画面のサイズ取得等画面サイズに関する処理のユーティリティクラス
 *
 */
public abstract class ScreenSizeUtil {

    /**
     * ナビゲーションバーの設置位置タイプ
     */
    public enum NavigationBarPosition {
        /** 下に配置されている */
        BOTTOM,
        /** 左右いずれかに配置されている */
        BESIDE
    }

    /**
     * ステータスバーの高さを取得する
     * @param context コンテキスト
     * @return ステータスバーの高さ
     */
    public static int getStatusBarHeight(Activity context) {
        // The top of the window's visible display frame is the first row below the status bar.
        // When that top is 0, the height stored in ViewerPreference is used instead.
        Rect rect = new Rect();
        Window window = context.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        if (statusBarHeight == 0) {
            statusBarHeight = ViewerPreference.getInstance().readStatusBarHeight(context);
        }
        if (ShelfUtil.isInMultiWindow(context)) {
            Point smallestSize = new Point();
            Point largestSize = new Point();
            context.getWindowManager().getDefaultDisplay().getCurrentSizeRange(smallestSize, largestSize);
            // In multi-window mode diff is largestSize.x minus largestSize.y. For example, with a
            // largest size of 1920x1800 the diff is 120, so a status bar height of 144 is replaced
            // by 0, while 100 is kept.
            int largestRadius = largestSize.x;
            int smallestRadius = largestSize.y;
            int diff = largestRadius - smallestRadius;
            // 取得した高さが最大サイズの縦横差を超える場合は0とする
            if (Math.abs(statusBarHeight) > diff) {
                statusBarHeight = 0;
            }
        }
        return statusBarHeight;
    }

    /**
     * ビューのサイズを計算する
     * @param activity 対象のActivity
     * @param ignoreNavibarAreaForFullscreenApp trueの場合、ナビゲーションバーの高さを加える
     * @return ViewSize
     */
    public static ViewSize computeViewSize(Activity activity, boolean ignoreNavibarAreaForFullscreenApp) {
        // The laid-out check comes first because it decides whether the content view or the
        // display is measured in both branches below.
        boolean contentLayDown = isContentLaidOut(activity);
        WindowManager mng = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        Display disp = mng.getDefaultDisplay();
        Point screenSize = new Point();
        disp.getSize(screenSize);
        // In multi-window mode a laid-out content view is returned as it is, with no swapping of
        // width and height by orientation.
        if(ShelfUtil.isInMultiWindow(activity)){
            if(contentLayDown){
                ViewGroup mainView = (ViewGroup) activity.findViewById(android.R.id.content);
                int w =  mainView.getWidth();
                int h =  mainView.getHeight();
                return new ViewSize(w, h);
            } else {
                // Before layout in multi-window mode, the status bar height is taken off the side
                // that matches the rotation. For example, a 1000x600 display at ROTATION_90 with a
                // 40 px bar gives 960x600, and at ROTATION_0 it gives 1000x560. If getRotation
                // throws, both values stay unreduced.
                int w = screenSize.x;
                int h = screenSize.y;
                w = Math.abs(w);
                h = Math.abs(h);
                // 画面の向きに応じてステータスバーの高さ分を差し引く
                int statusBarHeight = getStatusBarHeight(activity);
                try{
                    int rotation = disp.getRotation();
                    if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) {
                        w -= statusBarHeight;
                    } else {
                        h -= statusBarHeight;
                    }
                } catch(Exception e){
                }
                return new ViewSize(w, h);
            }
        }
        int w = 0;
        int h = 0;

        // Example: a 1920x1080 screen counts as landscape. A content view of 1080x1794 still gives
        // w=1794 and h=1080, because only the screen decides which of the two view sides is the
        // width.
        if (contentLayDown) {
            // レイアウト済みの場合，縦横判定はスクリーンそのもので行い，ウインドウサイズは縦横ごちゃ混ぜのままにする
            int widthDr = screenSize.x;
            int heightDr = screenSize.y;
            boolean isLandscape = heightDr < widthDr;
            ViewGroup mainView = (ViewGroup) activity.findViewById(android.R.id.content);
            int width = Math.min(mainView.getWidth(), mainView.getHeight());
            int height = Math.max(mainView.getWidth(), mainView.getHeight());
            w = isLandscape ? height : width;
            h = isLandscape ? width : height;
        } else {
            // レイアウト前の場合，ディスプレイサイズを直接取得し，
            // 高さは画面の向きに応じたサイズ範囲から補正する。
            w = screenSize.x;
            h = screenSize.y;
            // Example with a smallest range of 1080x1008 and a largest of 1920x1848: landscape
            // gives h=1008 and portrait gives h=1848, while w stays at the display width. An
            // exception here keeps the plain display height.
            try {
                Point smallestSize = new Point();
                Point largestSize = new Point();
                disp.getCurrentSizeRange(smallestSize, largestSize);
                if (activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    h = Math.min(smallestSize.x, smallestSize.y);
                } else {
                    h = Math.min(largestSize.x, largestSize.y);
                }
            } catch (Exception e) {
            }
            // The navigation bar height is added only in this not-yet-laid-out, full-window
            // branch. The laid-out and multi-window paths ignore the flag.
            if (ignoreNavibarAreaForFullscreenApp) {
                // ナビゲーションバーの高さ分を加える
                h += getNavigationBarHeight(activity);
            }
        }
        return new ViewSize(w, h);
    }

    /**
     * ViewSizeは画面の横と縦幅を格納するインナクラス
     * 
     */
    public static class ViewSize {
        /**
         * Set only by the constructor, in pixels, and read back through the getters.
         */
        int width;
        int height;

        public ViewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * ディスプレイの幅取得
     * 
     * @param context Context
     */
    public static int getDisplayWidth(Context context) {
        // Display.getSize gives the app-usable size in the current rotation, without system
        // decoration such as the navigation bar. This is the counterpart of getRealDisplaySize.
        WindowManager mng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = mng.getDefaultDisplay();
        Point screenSize = new Point();
        disp.getSize(screenSize);
        return screenSize.x;
    }

    /**
     * ディスプレイの高さ取得
     * 
     * @param context Context
     */
    public static int getDisplayHeight(Context context) {
        // Same measurement as getDisplayWidth but returns the y side. Both follow the current
        // rotation, so their roles swap on rotation.
        WindowManager mng = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = mng.getDefaultDisplay();
        Point screenSize = new Point();
        disp.getSize(screenSize);
        return screenSize.y;
    }

    /**
     * ナビゲーションバー(ソフトキー)の高さを調べる
     * @param context コンテキスト
     * @return ソフトキー(SystemUIのNavigationBarエリア)の高さ
     */
    public static int getNavigationBarHeight(Context context) {
        // Both sizes are swapped so that the height is the long side, which makes the result the
        // same in either orientation. Example: a real size of 1080x2340 against an app size of
        // 1080x2214 gives 126. A real size of 1080x1920 against 1000x1920 gives 0 on the long
        // side, so the short-side difference of 80 is returned.
        int realHeight = getRealDisplaySize(context).y;
        int realWidth = getRealDisplaySize(context).x;
        if (realHeight < realWidth) {
            int tmp = realHeight;
            realHeight = realWidth;
            realWidth = tmp;
        }

        int appHeight = getDisplayHeight(context);
        int appWidth = getDisplayWidth(context);
        if (appHeight < appWidth) {
            int tmp = appHeight;
            appHeight = appWidth;
            appWidth = tmp;
        }

        int result = realHeight - appHeight;
        // 長辺の差が0の場合は短辺の差をナビゲーションバーの高さとする
        if (result == 0) {
            result = realWidth - appWidth;
        }
        return result;
    }

    /***
     * ナビゲーションバー(ソフトキー)の配置位置を調べる
     * @param context コンテキスト
     * @return ソフトキー(SystemUIのNavigationBarエリア)の向き
     */
    public static NavigationBarPosition getNavigationBarPosition(Context context) {
        // Only the long sides are compared here, and the short sides are not swapped in. Equal
        // long sides, for example a real size of 1080x1920 against an app size of 1000x1920, give
        // BOTTOM. Any long-side difference gives BESIDE.
        Point realSize = getRealDisplaySize(context);
        int realHeight = realSize.y;
        int realWidth = realSize.x;
        if (realHeight < realWidth) {
            realHeight = realWidth;
        }

        int appHeight = getDisplayHeight(context);
        int appWidth = getDisplayWidth(context);

        if (appHeight < appWidth) {
            appHeight = appWidth;
        }

        int result = realHeight - appHeight;
        // 長辺の差が0の場合は下側、それ以外は左右いずれかに配置されている
        if (result == 0) {
            return NavigationBarPosition.BOTTOM;
        } else {
            return NavigationBarPosition.BESIDE;
        }
    }

    /**
     * Display/WindowのRealSizeを返す(ナビゲーションバーの領域を含む)
     * @param context コンテキスト
     * @return RealDisplaySizeを格納したPoint
     */
    public static Point getRealDisplaySize(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Display.getRealSize fills the full panel size in the current rotation, including the
        // navigation bar area that getSize leaves out.
        Point realSize = new Point(0, 0);
        display.getRealSize(realSize);

        return realSize;
    }

    /**
     * コンテンツビューがレイアウト済みか(画面にアタッチ後か否か)を調べる。
     * @param context Context
     * @return boolean true=正常にアタッチ完了している後 false=画面にアタッチ前
     */
    public static boolean isContentLaidOut(Context context) {
        // A non-Activity context always gives false. For an Activity, both the width and the
        // height of the content view must be above zero, because a view that has not been laid out
        // reports 0.
        boolean isContentLaidOut = false;
        if (context instanceof Activity) {
            ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
            if (content.getHeight() > 0 && content.getWidth() > 0) {
                isContentLaidOut = true;
            }
        }
        return isContentLaidOut;
    }


    /**
     * ナビゲーションバーの表示状態の有無を調べる(アプリの設定をもとに判定する）.
     *
     * @param context コンテキスト
     * @return ナビゲーションバーの表示状態 【true = 表示】【false = 非表示】
     */
    public static boolean hasNavigationBar(Context context) {
        // Reads the app's stored setting rather than the current on-screen state, so it can differ
        // from hasBottomNavigationBar, which measures.
        return ViewerPreference.getInstance().isNavigationBarVisible(context);
    }

    /**
     * ナビゲーションバーの高さが0より大きいかを判定する。
     *
     * @param context コンテキスト
     * @return ナビゲーションバー実装状況 【true = 有】【false = 無】
     */
    public static boolean hasBottomNavigationBar(Context context) {
        // Measured from the real and app display sizes through getNavigationBarHeight, so a
        // side-mounted bar also counts as long as the difference is positive.
        return (ScreenSizeUtil.getNavigationBarHeight(context) > 0);
    }

    /**
     * ナビゲーションバーの表示状態の有無を調べる({@link #hasNavigationBar(Context)}と同じ).
     *
     * @param context コンテキスト
     * @return ナビゲーションバーの表示状態 【true = 表示】【false = 非表示】
     */
    public static boolean isNavigationBarShown(Context context) {
        return hasNavigationBar(context);
    }

    /** The size to lay out in; ignoreNavibarArea as for computeViewSize. */
    public static ViewSize getDisplaySize(Activity activity, boolean ignoreNavibarArea) {
        return computeViewSize(activity, ignoreNavibarArea);
    }

    /** The viewer runs full screen (the app setting that hasNavigationBar reads). */
    public static boolean isImmersiveMode(Activity activity) {
        return hasNavigationBar(activity);
    }

    /** Full screen uses the real display size, the navigation bar area included. */
    public static boolean shouldUseRealSize(Activity activity) {
        return isImmersiveMode(activity);
    }
}
