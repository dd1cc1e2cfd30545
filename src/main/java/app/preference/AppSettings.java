/*
 * Keeps app-wide version numbers and one-shot flags in the version preference file through the
 * shared BLPreferenceManager. Reads ask getInt2 and getBoolean2 with defaults of 0 and false, so a
 * key never written reads as zero or off. Each write goes through setFlag or setNumber, which put
 * one value and commit that file at once.
 */
package app.preference;

import android.content.Context;
import android.content.pm.PackageManager;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * アプリ全体の状態（保存済みバージョン、DB移行、起動時のお知らせ）を保存する.
 * The notice flags are shown once by the bookshelf and then cleared.
 */
public class AppSettings {
    private static final String KEY_APP_VERSION = "app_version_code";
    private static final String KEY_DB_VERSION = "db_version";
    private static final String KEY_UPGRADE_FAILED = "db_upgrade_failed";
    private static final String KEY_UPGRADE_IN_PROGRESS = "db_upgrade_in_progress";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_APP_DIED = "app_died";
    private static final String KEY_INFORM_NOTICE = "inform_notice";
    private static final String KEY_UPDATED = "app_updated";
    private static final String KEY_DEVICE_NOTICE = "device_notice";
    private static final String KEY_STORE_ERROR = "store_error";

    /**
     * Fetched on every call instead of cached, so each access goes to the current singleton.
     */
    private static BLPreferenceManager prefs() {
        return BLPreferenceManager.getInstance();
    }

    private static boolean getFlag(String key) {
        return prefs().getBoolean2(key, false, PrefFileType.VERSION_PREFERENCE);
    }

    /**
     * Commits per call, so setting three flags in a row writes the version file three times.
     */
    private static void setFlag(String key, boolean value) {
        prefs().putBoolean(key, value, PrefFileType.VERSION_PREFERENCE);
        prefs().commitPrefs(PrefFileType.VERSION_PREFERENCE);
    }

    private static void setNumber(String key, int value) {
        prefs().putInt(key, value, PrefFileType.VERSION_PREFERENCE);
        prefs().commitPrefs(PrefFileType.VERSION_PREFERENCE);
    }

    /** The app version code saved by saveVersion; 0 before the first save. */
    public static int getSavedVersion(Context context) {
        return prefs().getInt2(KEY_APP_VERSION, 0, PrefFileType.VERSION_PREFERENCE);
    }

    /** Saves the version code of the running app. */
    public static void saveVersion(Context context) {
        // Stays 0 when the package lookup fails, so a failed lookup saves 0 and getSavedVersion
        // then reads the same as on a fresh install.
        int versionCode = 0;
        try {
            // Flags 0 requests no extra package details; versionCode is the integer build number
            // of the installed app.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: 0
        }
        // Saved even when the lookup failed, overwriting any earlier version with 0.
        setNumber(KEY_APP_VERSION, versionCode);
    }

    /** The database version the data was last moved to; 0 before. */
    public static int getStoredVersion(Context context) {
        // A separate key from app_version_code, so the data version and the app version change
        // independently.
        return prefs().getInt2(KEY_DB_VERSION, 0, PrefFileType.VERSION_PREFERENCE);
    }

    public static void setStoredVersion(Context context, int version) {
        setNumber(KEY_DB_VERSION, version);
    }

    public static boolean isUpgradeFailed(Context context) {
        // Reads false unless a true value has been committed by setUpgradeFailed.
        return getFlag(KEY_UPGRADE_FAILED);
    }

    public static void setUpgradeFailed(Context context, boolean failed) {
        setFlag(KEY_UPGRADE_FAILED, failed);
    }

    public static void setUpgradeInProgress(Context context, boolean inProgress) {
        setFlag(KEY_UPGRADE_IN_PROGRESS, inProgress);
    }

    public static void setFirstLaunch(boolean firstLaunch) {
        setFlag(KEY_FIRST_LAUNCH, firstLaunch);
    }

    public static boolean isAppDied(Context context) {
        return getFlag(KEY_APP_DIED);
    }

    public static void setAppDied(Context context, boolean died) {
        setFlag(KEY_APP_DIED, died);
    }

    public static boolean hasInformNotice() {
        // Reading does not clear the flag; it stays true until setInformNotice(false) is called.
        return getFlag(KEY_INFORM_NOTICE);
    }

    public static void setInformNotice(boolean notice) {
        setFlag(KEY_INFORM_NOTICE, notice);
    }

    public static boolean isUpdated() {
        return getFlag(KEY_UPDATED);
    }

    public static void setUpdated(boolean updated) {
        setFlag(KEY_UPDATED, updated);
    }

    public static boolean hasDeviceNotice() {
        return getFlag(KEY_DEVICE_NOTICE);
    }

    public static void setDeviceNotice(boolean notice) {
        setFlag(KEY_DEVICE_NOTICE, notice);
    }

    public static boolean hasStoreError() {
        // Same rule as the other notices: the flag persists across launches until its setter
        // writes false.
        return getFlag(KEY_STORE_ERROR);
    }

    public static void setStoreError(boolean error) {
        setFlag(KEY_STORE_ERROR, error);
    }
}
