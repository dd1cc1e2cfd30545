/*
 * Keeps the shelf screen's settings in one shared instance. load reads storage mode, download
 * mode, auto-open, sort order, layout, the fixed flag, sync and folder path from the
 * SHELF_PREFERNCE file of BLPreferenceManager into fields, and the getters return those cached
 * fields. Each setter updates its field, then writes and commits the value at once, so the cache
 * and the file agree without another load. The view mode, the dialog-skip flags, the manual flag
 * and the restart mode are never cached and are read from the file on every call. Call load (or
 * init) before using the cached getters, because until then they return the field initialisers.
 */
package app.preference;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.LogUtil2;
import app.util.NetworkUtil;
import app.util.StorageUtils;

import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.RestartMode;
import jp.telbevo.reader.main.MainApplication;

/**
 * 書棚画面設定情報取得＆保存
 *
 */
public class ShelfDetailPreference {
    // 基本設定、保存先モード定義
    public enum StorageMode {
        /**
         * This enum and the others below are stored by name through toString and read back with
         * valueOf, so renaming a constant makes older stored values fall back to the default on
         * the next load.
         */
        NONE, USER, INTERNAL
    }

    ;

    // ダウンロード、ダウンロードモード定義
    public enum DownloadMode {
        NONE, NOTDL, DL
    }

    ;

    // 基本設定、以下の順番で表示定義
    public enum SortOrder {
        NONE, ASCENDING, DESCENDING
    }

    public enum LayoutType {
        DEFAULT, SMARTPHONE, TABLET
    }

    /**
     * Not final because loadStorage reassigns it to INTERNAL whenever the stored name fails to
     * parse.
     */
    private static StorageMode defaultStorage = StorageMode.INTERNAL;
    private static final DownloadMode defaultDownloadMode = DownloadMode.NOTDL;
    private static final SortOrder defaultSortOrder = SortOrder.ASCENDING;
    private static final LayoutType defaultLayoutType = LayoutType.DEFAULT;
    /**
     * These keys are used as literal preference names, unlike the other settings, whose keys come
     * from string resources through a Context, so they can be used without one.
     */
    public static String dlDialogSkipKey = "DL_DIALOG_SKIP";
    public static String cancelDialogSkipKey = "DL_CANCEL_DIALOG_SKIP";
    public static String deleteDialogSkipKey = "DL_DELETE_DIALOG_SKIP";
    public static String restartViewerKey = "restart_viewer";
    public static String showManualKey = "SHOW_MANUAL";
    private static final RestartMode defaultRestartViewType = RestartMode.DEFAULT;

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance, so every caller shares its cached fields.
     */
    private static ShelfDetailPreference instance = new ShelfDetailPreference();

    private StorageMode storage = defaultStorage;
    private DownloadMode downloadMode = defaultDownloadMode;
    private boolean autoOpen = true;
    private SortOrder sortOrder = defaultSortOrder;
    private LayoutType layoutType = defaultLayoutType;
    private boolean fixed = false;

    private boolean enabledDefault = true;
    private String folderPath = null;

    /**
     * Filled once, on the first load, and then kept for the life of the process even if the
     * storage mode changes later.
     */
    private String defaultFolderPath = null;
    private boolean syncEnabled = false;

    private ShelfDetailPreference() {
        // 外部から呼べないようにする
        super();
    }

    /**
     * Attaches context to a Crashlytics report: network state only when the application context
     * exists, then the save location, the message and a stack-trace text built with the given
     * length. Errors while setting keys are swallowed, so recordException on the last line runs
     * every time.
     */
    private static void recordError(Exception e, int length, String saveLocation) {
        try {
            Context context = MainApplication.getAppContext();
            if (context != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("online", NetworkUtil.isOnline(context));
                FirebaseCrashlytics.getInstance().setCustomKey("net", NetworkUtil.getNetworkType(context));
            }
            FirebaseCrashlytics.getInstance().setCustomKey("saveloc", saveLocation);
            FirebaseCrashlytics.getInstance().setCustomKey("exception", e.getMessage());
            FirebaseCrashlytics.getInstance().setCustomKey("stacktrace", LogUtil2.stackTraceToString(e, length));
        } catch (Exception e1) {
            // failures while setting keys are ignored
        }
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static ShelfDetailPreference getInstance() {
        return instance;
    }

    private void loadStorage(Context context) {
        // ストレージ指定
        String keyStorage = context.getString(R.string.pref_key_storage);
        // The fallback passed is the current defaultStorage name, so whenever the fallback is
        // returned it parses to INTERNAL without entering either catch.
        String storage = BLPreferenceManager.getInstance().getString2(keyStorage, defaultStorage.toString(), BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);

        try {
            // valueOf is case-sensitive and matches only NONE, USER or INTERNAL; any other text,
            // the empty string included, throws IllegalArgumentException.
            this.storage = StorageMode.valueOf(storage);
        } catch (NullPointerException exception) {
            recordError(exception, 10, storage);
            LogUtil2.logExceptionDetail(exception);
            // Unlike load's other fallbacks, the bad value is not overwritten in the file, so the
            // same error is reported again on every load until setStorage writes a valid name.
            this.storage = defaultStorage = StorageMode.INTERNAL;
        } catch (IllegalArgumentException exception) {
            recordError(exception, 10, storage);
            this.storage = defaultStorage = StorageMode.INTERNAL;
            String message = "not found config " + storage + ", so use defalut [" + this.storage + "]";
            LogUtil2.logForced(message);
        }
    }

    /**
     * Persists the enum name that loadStorage later parses back. A null storage throws on toString
     * after the field is already set. Neither folderPath nor defaultFolderPath is recomputed here.
     */
    public void setStorage(Context context, StorageMode storage) {
        this.storage = storage;
        String keyStorage = context.getString(R.string.pref_key_storage);
        BLPreferenceManager.getInstance().putString(keyStorage, this.storage.toString(), PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Stores the path as given, and from then on load reads it back in place of defaultFolderPath.
     */
    public void setFolderPath(Context context, String folderPath) {
        this.folderPath = folderPath;

        String saveMode = context.getString(R.string.pref_key_folder_path);
        BLPreferenceManager.getInstance().putString(saveMode, folderPath, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Uses a literal key rather than a resource string, matching getViewMode, and leaves the
     * cached fields untouched.
     */
    public void setViewMode(int mode) {
        BLPreferenceManager.getInstance().putInt("select_view_mode", mode, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    public void setSortOrder(Context context, SortOrder sortOrder) {
        this.sortOrder = sortOrder;
        String saveMode = sortOrder.toString();
        String key = context.getString(R.string.pref_key_sort);
        BLPreferenceManager.getInstance().putString(key, saveMode, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Delegates to saveFixed with isSync set to true.
     */
    public void setFixed(Context context, boolean fixed) {
        saveFixed(context, fixed, true);
    }

    /**
     * Updates the cached flag, writes and commits it, then logs the new value under a fixed tag.
     */
    public void saveFixed(Context context, boolean fixed, boolean isSync) {
        this.fixed = fixed;
        String helpKey = context.getString(R.string.pref_key_fixed);
        BLPreferenceManager.getInstance().putBoolean(helpKey, fixed, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
        LogUtil2.logTagged("ShelfDetailConfigPreference", "Synchro save setting to Preference.");
        LogUtil2.logTagged("ShelfDetailConfigPreference", "  fixed Synchro: " + this.fixed);
    }

    public LayoutType getLayoutType() {
        return layoutType;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Order matters here: loadStorage runs first because the folder-path default below depends on
     * the storage mode it has just read.
     */
    public void load(Context context) {
        loadStorage(context);

        // ファイルダウンロード・リスト参照指定
        String keyDownload = context.getString(R.string.pref_key_download);
        // The fallback is the empty string, which valueOf rejects with IllegalArgumentException.
        // So when the fallback is returned, the catch below writes NOTDL to the file, and later
        // loads parse NOTDL directly.
        String downloadMode = BLPreferenceManager.getInstance().getString2(keyDownload, "", PrefFileType.SHELF_PREFERNCE);
        try {
            this.downloadMode = DownloadMode.valueOf(downloadMode);
        } catch (NullPointerException exception) {
            LogUtil2.logExceptionDetail(exception);
            BLPreferenceManager.getInstance().putString(keyDownload, defaultDownloadMode.toString(), PrefFileType.SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
            this.downloadMode = defaultDownloadMode;
        } catch (IllegalArgumentException exception) {
            BLPreferenceManager.getInstance().putString(keyDownload, defaultDownloadMode.toString(), PrefFileType.SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
            this.downloadMode = defaultDownloadMode;
            String message = "not found config " + downloadMode + ", so use defalut [" + this.downloadMode + "]";
            LogUtil2.logForced(message);
        }

        // ファイル自動起動
        String key = context.getString(R.string.key_shelf_AutoOpen);
        // Defaults to true when nothing is stored, the same value resetSortOrder writes.
        this.autoOpen = BLPreferenceManager.getInstance().getBoolean2(key, true, PrefFileType.SHELF_PREFERNCE);

        // ソート指定
        key = context.getString(R.string.pref_key_sort);
        // Same empty-string fallback as the download mode, so an unset or unknown value gets
        // ASCENDING written back and committed.
        String sortOrder = BLPreferenceManager.getInstance().getString2(key, "", PrefFileType.SHELF_PREFERNCE);

        try {
            this.sortOrder = SortOrder.valueOf(sortOrder);
        } catch (NullPointerException exception) {
            BLPreferenceManager.getInstance().putString(key, defaultSortOrder.toString(), PrefFileType.SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
            this.sortOrder = defaultSortOrder;
            String message = "null pointer config " + downloadMode + ", so use defalut [" + this.storage + "]";
            LogUtil2.logForced(message);
        } catch (IllegalArgumentException exception) {
            BLPreferenceManager.getInstance().putString(key, defaultSortOrder.toString(), PrefFileType.SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
            this.sortOrder = defaultSortOrder;
            String message = "not found config " + downloadMode + ", so use defalut [" + this.downloadMode + "]";
            LogUtil2.logForced(message);
        }

        // レイアウト指定
        key = context.getString(R.string.pref_key_layout);
        // A missing or unknown layout name is replaced in the file by DEFAULT, as with the sort
        // order.
        String layoutType = BLPreferenceManager.getInstance().getString2(key, "", PrefFileType.SHELF_PREFERNCE);

        try {
            this.layoutType = LayoutType.valueOf(layoutType);
        } catch (NullPointerException exception) {
            BLPreferenceManager.getInstance().putString(key, defaultLayoutType.toString(), PrefFileType.SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
            this.layoutType = defaultLayoutType;
            String message = "null pointer config " + downloadMode + ", so use defalut [" + this.storage + "]";
            LogUtil2.logForced(message);
        } catch (IllegalArgumentException exception) {
            BLPreferenceManager.getInstance().putString(key, defaultLayoutType.toString(), PrefFileType.SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
            this.layoutType = defaultLayoutType;
            String message = "not found config " + downloadMode + ", so use defalut [" + this.downloadMode + "]";
            LogUtil2.logForced(message);
        }

        key = context.getString(R.string.pref_key_fixed);
        // Falls back to false, the same value resetSortOrder writes.
        this.fixed = BLPreferenceManager.getInstance().getBoolean2(key, false, PrefFileType.SHELF_PREFERNCE);

        String key3 = context.getString(R.string.pref_key_folder_path);

        // Worked case: on the first load with storage INTERNAL, the default becomes the app data
        // directory path; with USER or NONE it comes from StorageUtils.getStoragePath(false).
        // Later loads skip this block.
        if (this.defaultFolderPath == null) {
            if (this.storage == StorageMode.INTERNAL) {
                this.defaultFolderPath = StorageUtils.getDataDirPath(context);
            } else {
                this.defaultFolderPath = StorageUtils.getStoragePath(false);
            }
        }

        String keySync = context.getString(R.string.pref_key_sync);
        syncEnabled = BLPreferenceManager.getInstance().getBoolean2(keySync, false, PrefFileType.SHELF_PREFERNCE);
        // The stored path is used when present; otherwise the default chosen above applies. This
        // read comes after defaultFolderPath is set, so the fallback is the chosen path rather
        // than the field's initial null.
        this.folderPath = BLPreferenceManager.getInstance().getString2(key3, this.defaultFolderPath, PrefFileType.SHELF_PREFERNCE);
    }

    public RestartMode getRestartViewType() {
        // Read from the file on every call rather than cached. When nothing is stored, the name of
        // RestartMode.DEFAULT is handed to RestartMode.of.
        return RestartMode.of(BLPreferenceManager.getInstance().getString2(restartViewerKey, defaultRestartViewType.toString(), BLPreferenceManager.PrefFileType.SHELF_PREFERNCE));
    }

    public StorageMode getStorage() {
        return storage;
    }

    public String getFolderPath() {
        return folderPath;
    }

    /**
     * Reads the stored path fresh, using the cached folderPath as the fallback, and leaves the
     * cached field unchanged.
     */
    public String loadFolderPath(Context context) {
        String key3 = context.getString(R.string.pref_key_folder_path);
        return BLPreferenceManager.getInstance().getString2(key3, folderPath, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Re-reads only the storage mode, so the other cached fields and defaultFolderPath keep their
     * current values.
     */
    public StorageMode reloadStorage(Context context) {
        loadStorage(context);
        return storage;
    }

    public int getViewMode() {
        // Returns 0 until setViewMode has stored a value.
        return BLPreferenceManager.getInstance().getInt2("select_view_mode", 0, PrefFileType.SHELF_PREFERNCE);
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public boolean isDeleteDialogSkipped() {
        return BLPreferenceManager.getInstance()
                .getBoolean2(ShelfDetailPreference.deleteDialogSkipKey, false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public boolean isDlDialogSkipped() {
        return BLPreferenceManager.getInstance()
                .getBoolean2(ShelfDetailPreference.dlDialogSkipKey, false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /** The home shows the layout's manual once, until setShowManual(false). */
    public boolean shouldShowManual() {
        return BLPreferenceManager.getInstance()
                .getBoolean2(ShelfDetailPreference.showManualKey, true, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void setShowManual(Context context, boolean flag) {
        BLPreferenceManager.getInstance().putBoolean(ShelfDetailPreference.showManualKey, flag, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    public boolean isCancelDialogSkipped() {
        return BLPreferenceManager.getInstance()
                .getBoolean2(ShelfDetailPreference.cancelDialogSkipKey, false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public boolean isFixed() {
        return fixed;
    }

    /**
     * Writes the defaults for sort order, auto-open and fixed in a single commit. The cached
     * sortOrder, autoOpen and fixed fields keep their old values until the next load.
     */
    public void resetSortOrder(Context context) {
        String key = context.getString(R.string.pref_key_sort);
        BLPreferenceManager.getInstance().putString(key, defaultSortOrder.toString(), PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putBoolean(context.getString(R.string.key_shelf_AutoOpen), true, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putBoolean(context.getString(R.string.pref_key_fixed), false, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    public void setDeleteDialogSkip(boolean flag) {
        BLPreferenceManager.getInstance().putBoolean(ShelfDetailPreference.deleteDialogSkipKey, flag, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    public void setLayoutType(Context context, LayoutType layoutType) {
        this.layoutType = layoutType;
        String saveMode = layoutType.toString();
        String key = context.getString(R.string.pref_key_layout);
        BLPreferenceManager.getInstance().putString(key, saveMode, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    public void setDlDialogSkip(boolean flag) {
        BLPreferenceManager.getInstance().putBoolean(ShelfDetailPreference.dlDialogSkipKey, flag, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    public void setSyncEnabled(Context context, boolean flag) {
        syncEnabled = flag;
        String key = context.getString(R.string.pref_key_sync);
        BLPreferenceManager.getInstance().putBoolean(key, flag, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    public void setCancelDialogSkip(boolean flag) {
        BLPreferenceManager.getInstance().putBoolean(ShelfDetailPreference.cancelDialogSkipKey, flag, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Always stores DL under whatever key the caller passes; the cached downloadMode field is not
     * changed.
     */
    public void setDownloadMode(String key, Context context) {
        BLPreferenceManager.getInstance().putString(key, DownloadMode.DL.toString(), PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Stores the enum's toString under restartViewerKey, which getRestartViewType later hands to
     * RestartMode.of.
     */
    public void setRestartViewType(RestartMode mode) {
        BLPreferenceManager.getInstance().putString(restartViewerKey, mode.toString(), BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Only calls load.
     */
    public void init(Context context) {
        load(context);
    }

    /** After the first guidance or a new account: the same as saveFixed (the shelf tabs' setting). */
    public void setGuidanceState(Context context, boolean fixed, boolean isSync) {
        saveFixed(context, fixed, isSync);
    }
}
