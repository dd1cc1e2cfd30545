package theme;

import android.app.Activity;

import jp.telbevo.reader.R;

/**
 * The app's screen theme (an AppCompat theme, so the screens' support action bar and
 * ToolbarMenu work). Activities set it before inflating their layout; applyTheme also keeps the
 * activity whose window setScreenFormat then sets.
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
