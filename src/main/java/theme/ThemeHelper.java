package theme;

import android.app.Activity;

/**
 * The screen theme of the activities that set it (framework and FragmentActivity screens, not
 * AppCompat ones): a framework theme with an action bar, the bar that popup.ThemeHelper finds
 * through getActionBar() for the menu bar. Activities set it before inflating their layout;
 * applyTheme also keeps the activity whose window setScreenFormat then sets.
 */
public class ThemeHelper {
    private Activity activity = null;

    public int getThemeResId() {
        return android.R.style.Theme_Material_Light_DarkActionBar;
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
