/*
 * Writes upgrade bookkeeping flags, a database version and an update time into the default
 * preference file through BLPreferenceManager. Every setter puts one value and commits at once, so
 * several setters called in a row commit once each. The version getter reads from the version file
 * kept by AppSettings, not from this one.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * Migration flags of the local database upgrades, kept in the default preferences.
 */
public class AndroidPreferenceManager {

    private static final String KEY_MIGRATION_DONE = "migration_done";
    private static final String KEY_KEYSTORE_MIGRATED = "keystore_migrated";
    private static final String KEY_ACCOUNT_MIGRATED = "account_migrated";
    private static final String KEY_GUIDANCE_SHOWN = "guidance_shown";
    private static final String KEY_DATABASE_VERSION = "database_version";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    private AndroidPreferenceManager() {
    }

    /** The app version saved by the previous run; 0 on a fresh install. */
    public static int getMigrationVersion(Context context) {
        // This reads app_version_code from the version file, not the database_version key that
        // setDatabaseVersion writes here.
        return AppSettings.getSavedVersion(context);
    }

    public static void setMigrationDone(Context context, boolean done) {
        putBoolean(KEY_MIGRATION_DONE, done);
    }

    public static void setKeystoreMigrated(boolean migrated) {
        putBoolean(KEY_KEYSTORE_MIGRATED, migrated);
    }

    public static void setAccountMigrated(boolean migrated) {
        putBoolean(KEY_ACCOUNT_MIGRATED, migrated);
    }

    public static void setGuidanceShown(boolean shown) {
        putBoolean(KEY_GUIDANCE_SHOWN, shown);
    }

    /** The database version an upgrade started from. */
    public static void setDatabaseVersion(Context context, int version) {
        // Kept apart from the db_version number AppSettings stores in the version file; writing
        // one does not change the other.
        BLPreferenceManager.getInstance().putInt(KEY_DATABASE_VERSION, version, PrefFileType.DEFAULT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.DEFAULT_PREFERENCE);
    }

    public static void setLastUpdateTime(String time) {
        // Stored as the caller's string with no parsing or format check.
        BLPreferenceManager.getInstance().putString(KEY_LAST_UPDATE_TIME, time, PrefFileType.DEFAULT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.DEFAULT_PREFERENCE);
    }

    /**
     * Shared by the four flag setters; all of them write to the default file.
     */
    private static void putBoolean(String key, boolean value) {
        BLPreferenceManager.getInstance().putBoolean(key, value, PrefFileType.DEFAULT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.DEFAULT_PREFERENCE);
    }
}
