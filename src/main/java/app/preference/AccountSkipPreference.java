/*
 * Keeps a flag for whether the account step was skipped. The flag is read from the shelf
 * preference file once, in the constructor, and written back and committed on each set.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.util.LogUtil2;

public class AccountSkipPreference {
    private boolean accountSkip;

    public AccountSkipPreference(Context context) {
        accountSkip = BLPreferenceManager.getInstance().getBoolean("accountskip", false,  BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public boolean isAccountSkip() {
        return accountSkip;
    }

    /**
     * Updates the cached flag, commits it and logs the new value. Other instances keep the value
     * they read when they were created.
     */
    public void setAccountSkip(boolean accountSkip, Context context) {
        this.accountSkip = accountSkip;
        BLPreferenceManager.getInstance().putBoolean("accountskip", accountSkip, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        LogUtil2.logTagged("AccountSkipPreference", "AccountSkip:" +accountSkip);
    }

    public boolean isSkipped() {
        return isAccountSkip();
    }

    public void setSkipped(boolean skipped, Context context) {
        setAccountSkip(skipped, context);
    }
}
