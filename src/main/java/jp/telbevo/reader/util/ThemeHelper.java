package jp.telbevo.reader.util;

import android.app.Activity;

import jp.telbevo.reader.R;

/**
 * The app's screen theme: the theme an activity sets before its content view, and the window
 * format of the screen it was applied to.
 */
public class ThemeHelper {
    private Activity activity = null;

    public int getThemeResId() {
        return R.style.AppTheme;
    }

    public void applyTheme(Activity activity) {
        this.activity = activity;
        activity.setTheme(getThemeResId());
    }

    public void setScreenFormat(int format) {
        if (activity != null) {
            activity.getWindow().setFormat(format);
        }
    }
}
