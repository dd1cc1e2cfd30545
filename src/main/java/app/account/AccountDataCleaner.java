package app.account;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * Clears what the logged-out account left in the preference files: its reading position, recently
 * read books, shelf revision, title volume cache, coupons and unsent reading logs.
 */
public class AccountDataCleaner {

    private static final PrefFileType[] ACCOUNT_FILES = {
            PrefFileType.CURRENT_READING_PREFERENCE,
            PrefFileType.RECENTLY_PREFERENCE,
            PrefFileType.RECENTLY_LAST_PREFERENCE,
            PrefFileType.SHELF_REVISION_PREFERENCE,
            PrefFileType.TITLE_VOLUME_PREFERENCE,
            PrefFileType.COUPON_PREFERENCE,
            PrefFileType.KINESIS_LOG_PREFERENCE,
    };

    private final Context context;

    public AccountDataCleaner(Context context) {
        this.context = context;
    }

    public void clear() {
        BLPreferenceManager preferences = BLPreferenceManager.getInstance();
        preferences.ensureConnected(context);
        for (PrefFileType type : ACCOUNT_FILES) {
            preferences.clearPrefs(type);
            preferences.commitPrefs(type);
        }
    }
}
