package theme;

import jp.telbevo.reader.R;

/**
 * The app's screen theme (an AppCompat theme, so the screens' support action bar and
 * ToolbarMenu work). Activities set it before inflating their layout.
 */
public class ThemeHelper {
    public int getThemeResId() {
        return R.style.AppTheme;
    }
}
