package popup;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

/**
 * The activity's action bar as used by the shelf menu bar (MenuBarView): it holds the bar's custom
 * view and shows the option items in it. Every call does nothing when the activity has no action
 * bar.
 */
public class ThemeHelper {
    private ActionBar actionBar = null;

    public void init(Activity activity) {
        actionBar = activity.getActionBar();
    }

    /** Rebuilds the options menu so that it follows the bar's state. */
    public void update(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    public void setCustomView(View view) {
        if (actionBar != null) {
            actionBar.setCustomView(view);
        }
    }

    public void setDisplayOptions(int options) {
        if (actionBar != null) {
            actionBar.setDisplayOptions(options);
        }
    }

    public void setShowHomeEnabled(boolean enabled) {
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(enabled);
        }
    }

    public void setShowTitleEnabled(boolean enabled) {
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(enabled);
        }
    }

    public void setBackgroundDrawable(Drawable drawable) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(drawable);
        }
    }

    public void show() {
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void hide() {
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /** Option items of the bar go to the overflow menu. */
    public void setupMenuItem(MenuItem item) {
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
