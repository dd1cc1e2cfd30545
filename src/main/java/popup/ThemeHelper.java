package popup;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activity's action bar as used by the shelf menu bar (MenuBarView): it holds the bar's custom
 * view and shows the option items in it. An AppCompat activity's bar is its support action bar.
 * Every call does nothing when the activity has no action bar.
 */
public class ThemeHelper {
    private ActionBar actionBar = null;
    private androidx.appcompat.app.ActionBar supportActionBar = null;

    public void init(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
        } else {
            actionBar = activity.getActionBar();
        }
    }

    /** Rebuilds the options menu so that it follows the bar's state. */
    public void update(Activity activity) {
        activity.invalidateOptionsMenu();
    }

    public void setCustomView(View view) {
        if (supportActionBar != null) {
            supportActionBar.setCustomView(view);
        } else if (actionBar != null) {
            actionBar.setCustomView(view);
        }
    }

    public void setDisplayOptions(int options) {
        if (supportActionBar != null) {
            supportActionBar.setDisplayOptions(options);
        } else if (actionBar != null) {
            actionBar.setDisplayOptions(options);
        }
    }

    public void setShowHomeEnabled(boolean enabled) {
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(enabled);
        } else if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(enabled);
        }
    }

    public void setShowTitleEnabled(boolean enabled) {
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(enabled);
        } else if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(enabled);
        }
    }

    public void setBackgroundDrawable(Drawable drawable) {
        if (supportActionBar != null) {
            supportActionBar.setBackgroundDrawable(drawable);
        } else if (actionBar != null) {
            actionBar.setBackgroundDrawable(drawable);
        }
    }

    public void show() {
        if (supportActionBar != null) {
            supportActionBar.show();
        } else if (actionBar != null) {
            actionBar.show();
        }
    }

    public void hide() {
        if (supportActionBar != null) {
            supportActionBar.hide();
        } else if (actionBar != null) {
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
