/*
 * Builds and runs the bookshelf settings screen as a preference fragment. The host activity is
 * kept in a static field and shared with every inner listener, which read and write its manager
 * objects and its fields for sort order, layout type and storage paths. applyMode is the entry
 * point: it empties the list, then either inflates shelf_pref and wires it up, or, in
 * save-location mode, posts work that fills the list with one radio item per storage volume. Five
 * of the six change listeners return false, so a checkbox keeps its state and a dialog or a system
 * settings screen takes over. Many click listeners refuse with an information dialog while the
 * override flag is set or a download is waiting, and most choices log an analytics event.
 */
package jp.telbevo.reader.shelf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.ResourceBundle;

import app.analytics.AnalyticsTracker;
import app.dialog.ConfirmDialog;
import app.dialog.DialogQueue;
import app.dialog.HtmlMessageDialog;
import app.dialog.InformationDialog;
import app.dialog.ListDialog;
import app.preference.AccountManager;
import app.preference.LockDialogSettings;
import app.preference.HomePreference;
import app.preference.ShelfDetailPreference;
import app.preference.UpdateInfoPreference;
import app.preference.ViewerPreference;
import app.push.PushControl;
import app.shelf.CommonEnvironment;
import app.shelf.DownloadManager;
import app.shelf.BookShelfDao;
import app.toast.ToastManager;
import app.util.AppException;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import app.util.NetworkUtil;
import app.util.StorageUtils;
import app.util.StringUtils;
import app.util.TukushiFonts;
import fontdialog.CreateFontsDialog;
import fontdialog.FontDownloadController;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;
import jp.telbevo.reader.preference.RadioButtonPreference;
import jp.telbevo.reader.util.activity.HelpWebActivity;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.config.ViewerSettings;

public class ShelfDetailConfigFragment extends PreferenceFragmentCompat {

    /**
     * Holds the fragment that getInstance hands out; newInstance replaces it, and getInstance
     * creates one only when none exists yet.
     */
    private static ShelfDetailConfigFragment instance;
    /**
     * Host activity, static so that inner listeners, anonymous runnables and getShelfActivity can
     * reach it. It is reassigned in every onCreatePreferences call, so it points at the host of
     * the most recently created preference tree.
     */
    private static BSShelfDetailConfigActivity activity;
    /**
     * Loaded once, when the class is initialised. The license and clean-bookshelf listeners read
     * help URL parts from it. If the base name cannot be found, ResourceBundle.getBundle throws
     * MissingResourceException, which fails class initialisation.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    /**
     * Listeners call these accessors at run time, so they read whatever the static fields hold at
     * the moment of the click, not when the listener was created.
     */
    static BSShelfDetailConfigActivity getShelfActivity() { return activity; }
    static ResourceBundle getResourceBundle() { return resourceBundle; }

    /**
     * Returns the fragment last made by newInstance, or one made on the first call.
     */
    public static ShelfDetailConfigFragment getInstance() {
        if (instance == null) instance = new ShelfDetailConfigFragment();
        return instance;
    }

    /** A new fragment for a new settings screen; getInstance returns it from then on. */
    static ShelfDetailConfigFragment newInstance() {
        instance = new ShelfDetailConfigFragment();
        return instance;
    }

    /**
     * Reloads the shelf settings and collects them, together with the lock state and the two
     * notification channel states, as Crashlytics custom keys set in one call. Because the method
     * is private and applyMode's NullPointerException handler calls it just before
     * recordException, the recorded report carries these values.
     */
    private void reportCustomKeys() {
        ShelfDetailPreference preference = ShelfDetailPreference.getInstance();
        // The singleton is refreshed from storage first, so every getter below reads the saved
        // values and not leftovers in memory.
        preference.load(activity);
        // Records whether the MainProcessActivity component counts as enabled; onResume uses the
        // same check to decide on a restart.
        boolean mainProcessActivity = ShelfUtil.isFeatureEnabled(activity, MainProcessActivity.class.getName());
        String set_terminal = preference.getLayoutType().toString();
        String sortOrderName = preference.getSortOrder().toString();
        boolean isAutoOpen = preference.isAutoOpen();
        boolean isLocked = LockDialogSettings.getInstance().isLocked();
        NotificationHelper helper = new NotificationHelper(activity);
        // The push channel is reported as the others setting and the local push channel as the
        // download setting, matching the channels the two notification listeners open.
        boolean isNotificationOthers = helper.isChannelEnabled(NotificationHelper.ChannelType.NOTIFICATION_PUSH);
        boolean isNotificationDownload = helper.isChannelEnabled(NotificationHelper.ChannelType.NOTIFICATION_LOCAL_PUSH);
        boolean isSyncTerminal = preference.isFixed();
        String set_storage = preference.getFolderPath();

        // Several key names match analytics event names used by the listeners below (set_terminal,
        // set_series_order, set_series, set_storage, set_notification_others), which makes crash
        // keys and events easy to line up.
        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
            .putBoolean("mainProcess", mainProcessActivity)
            .putString("set_terminal", set_terminal)
            .putString("set_series_order", sortOrderName)
            .putBoolean("set_series", isAutoOpen)
            .putBoolean("bookshelf_lock", isLocked)
            .putBoolean("set_notification_others", isNotificationOthers)
            .putBoolean("set_notification_download", isNotificationDownload)
            .putBoolean("set_sync_terminal", isSyncTerminal)
            .putString("set_storage", set_storage)
            .build();
        // setCustomKeys applies every pair from the builder in one call, replacing earlier values
        // stored under the same keys.
        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
    }

    /**
     * After the default binding, every category except the one at position 0 has its dividers above and below
     * turned off. The top category keeps the default binding.
     */
    static class ShelfPreferenceAdapter extends PreferenceGroupAdapter {

        public ShelfPreferenceAdapter(PreferenceGroup preferenceGroup) { super(preferenceGroup); }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder, int position) {
            // The default binding runs first, so the divider flags set below override whatever it
            // chose for this row.
            super.onBindViewHolder(holder, position);
            Preference item = getItem(position);
            //最上位のカテゴリ以外
            if (position != 0 && item instanceof PreferenceCategory) {
                holder.setDividerAllowedAbove(false);
                holder.setDividerAllowedBelow(false);
            }
        }

    }

    /**
     * The fragment calls this whenever a preference screen is attached, so every row it shows goes
     * through the category divider rule in ShelfPreferenceAdapter.
     */
    @Override
    protected RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
        return new ShelfPreferenceAdapter(preferenceScreen);
    }

    /**
     * No XML is inflated here; applyMode adds shelf_pref later. The method sets up the host
     * activity's managers and, for an unregistered account, resets the saved sort order and lock
     * password before anything reads them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before any preference is added, so that persistent items added later by
        // applyMode read and write the shelfPreference file and not the default one.
        getPreferenceManager().setSharedPreferencesName("shelfPreference");
        // The cast fails with ClassCastException if the fragment is hosted by any other activity
        // type.
        activity = (BSShelfDetailConfigActivity) getActivity();

        //ShelfManager,StorageManagerオブジェクトの設定
        activity.shelfManager = ShelfDetailPreference.getInstance();
        // The activity's storageManager field is given the LockDialogSettings singleton; every
        // later lock read in this class, such as isLocked in bindPreferences, goes through it.
        activity.storageManager = LockDialogSettings.getInstance();
        // 未登録の場合
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.load();
        // For an unregistered account the sort order is reset and the lock password removed before
        // the loads below, so those loads pick up the reset values.
        if (accountManager.getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED) {
            activity.shelfManager.resetSortOrder(activity);
            activity.storageManager.removeLockPassword(activity);
        }
        // 設定を読み込む
        activity.shelfManager.load(activity);
        activity.storageManager.loadLockSettings(activity);
        //現在の表示モードを設定モードへ変更
        activity.setViewMode(BSShelfDetailConfigActivity.ViewMode.MODE_CONFIG);
    }

    /**
     * Hides the account-dependent items for unregistered users and chooses between the font
     * download and font delete items based on which of the two fonts are present. It uses the
     * fields that bindPreferences fills, so it must run after it. applyMode calls it last, and the
     * font dialogs call it again when they close.
     */
    public void updatePreferenceVisibility() {
        // 未登録ユーザーの場合
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.load();
        // This only hides items and never shows them again. Each applyMode inflates fresh items
        // from XML, so a hidden state does not carry over into the next rebuild.
        if (accountManager.getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED) {
            terminalScreen.setVisible(false);
            seriesCheckBox.setVisible(false);
            sortOrderScreen.setVisible(false);
            lockCheckBox.setVisible(false);
            bookshelfLockCheckBox.setVisible(false);
            cleanScreen.setVisible(false);
            rebuildScreen.setVisible(false);
        }
        // フォントのダウンロード・削除の表示設定
        boolean mincho = TukushiFonts.hasFont(ViewerSettings.FontFace.TUKUSHI_MINCHO);
        boolean gothic = TukushiFonts.hasFont(ViewerSettings.FontFace.TUKUSHI_GOTHIC);
        // Example: only the mincho font present gives mincho true and gothic false, so the else
        // branch shows both items; the user can then download gothic or delete mincho.
        if (mincho && gothic) {
            //両方ダウンロード済み
            fontDeleteScreen.setVisible(true);
            fontDownloadScreen.setVisible(false);
            fontDownloadScreen.setSelectable(true);
        }
        else if (!mincho && !gothic) {
            //どちらも未ダウンロード
            fontDeleteScreen.setVisible(false);
            fontDeleteScreen.setSelectable(true);
            fontDownloadScreen.setVisible(true);
        }
        else {
            //片方のみダウンロード済み
            fontDeleteScreen.setVisible(true);
            fontDownloadScreen.setVisible(true);
        }
        // ライセンス表示関連の設定
        licenseScreen.setVisible(true);
    }

    /**
     * Attaches a new listener object to each bound item. It dereferences the fields set by
     * bindPreferences and must run after it; only notificationCheckBox is null-checked.
     */
    public void bindListeners() {
        // 本棚について
        infoScreen.setOnPreferenceClickListener(new ShelfInfoClickListener());
        // 書棚ロック設定
        lockCheckBox.setOnPreferenceChangeListener(new LockChangeListener());
        // フォントダウンロードClickListener
        fontDownloadScreen.setOnPreferenceClickListener(new FontDownloadClickListener());
        // 書籍の表示順設定
        sortOrderScreen.setOnPreferenceClickListener(new SortOrderClickListener());
        // フォント削除
        fontDeleteScreen.setOnPreferenceClickListener(new FontDeleteClickListener());
        // バージョン表示設定
        versionScreen.setOnPreferenceClickListener(new VersionInfoClickListener());
        // プッシュ通知設定
        if (notificationCheckBox != null) {
            notificationCheckBox.setOnPreferenceChangeListener(new NotificationChangeListener());
        }
        // 書棚ロックの設定
        bookshelfLockCheckBox.setOnPreferenceChangeListener(new BookshelfLockChangeListener());
        // ダウンロードプッシュ通知の設定
        downloadNotificationCheckBox.setOnPreferenceChangeListener(new DownloadNotificationChangeListener());
        // ダウンロード開始プッシュ通知の設定(Android 15以降)
        if (Build.VERSION_CODES.VANILLA_ICE_CREAM <= Build.VERSION.SDK_INT) {
            downloadStartNotificationCheckBox.setOnPreferenceChangeListener(new DownloadStartNotificationChangeListener());
        }
        // ライセンス画面
        licenseScreen.setOnPreferenceClickListener(new LicenseClickListener());
        // 表示ストレージ
        storageScreen.setOnPreferenceClickListener(new StorageClickListener());
        // 自動で途中から読む
        readStateScreen.setOnPreferenceClickListener(new ReadStateClickListener());
        // 巻順で読む Switch
        seriesCheckBox.setOnPreferenceChangeListener(new SeriesChangeListener());
        // 本棚掃除
        cleanScreen.setOnPreferenceClickListener(new CleanBookshelfClickListener());
        // 再構築
        rebuildScreen.setOnPreferenceClickListener(new RebuildClickListener());
        // 表示端末設定
        terminalScreen.setOnPreferenceClickListener(new TerminalClickListener());
    }

    /**
     * Scrolls to the last adapter position. Example: 20 rows give a target of 19. An empty or
     * missing adapter skips the scroll, which avoids scrolling to position -1.
     */
    public void scrollToBottom() {
        RecyclerView.Adapter adapter = getListView().getAdapter();
        if (adapter != null && adapter.getItemCount() > 0) {
            getListView().smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Looks up every item by its key string from resources and keeps both the key and the item in
     * fields. It also seeds the checkbox states and the activity's sort and layout fields from the
     * loaded managers. It must run after shelf_pref is added, because findPreference returns null
     * for keys not in the tree.
     */
    public void bindPreferences() {
        //表示ストレージ
        storageKey = getString(R.string.key_shelf_storage);
        // The cast assumes the XML declares this key as a PreferenceScreen; any other preference
        // type throws ClassCastException. The same holds for each lookup below.
        storageScreen = (PreferenceScreen) getPreferenceScreen().findPreference(storageKey);
        //フォントダウンロード
        fontKey = getString(R.string.key_pref_fontEmbed);
        fontDownloadScreen = (PreferenceScreen) getPreferenceScreen().findPreference(fontKey);
        //バージョン表示
        versionKey = getString(R.string.key_shelf_version);
        versionScreen = (PreferenceScreen) getPreferenceScreen().findPreference(versionKey);
        //巻順で読む Switch
        seriesKey = getString(R.string.key_shelf_AutoOpen);
        seriesCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(seriesKey);
        // the box shows the setting, which is on until changed
        seriesCheckBox.setChecked(activity.shelfManager.isAutoOpen());
        // Records the box state right after it is set from the saved setting; the field's initial
        // true is overwritten here.
        seriesChecked = seriesCheckBox.isChecked();
        //本棚の並び順
        sortOrderKey = getString(R.string.key_series_order);
        sortOrderScreen = (PreferenceScreen) getPreferenceScreen().findPreference(sortOrderKey);
        // defaultSortOrder and seriesSortOrder both start at the saved order. seriesSortOrder is
        // what the sort dialog reads and updates.
        activity.defaultSortOrder = activity.shelfManager.getSortOrder();
        activity.seriesSortOrder = activity.defaultSortOrder;
        //本棚について
        infoKey = getString(R.string.pref_shelf_info);
        infoScreen = (PreferenceScreen) getPreferenceScreen().findPreference(infoKey);
        //フォント削除
        fontDeleteKey = getString(R.string.key_pref_fontDelete);
        fontDeleteScreen = (PreferenceScreen) getPreferenceScreen().findPreference(fontDeleteKey);
        //書棚ロック
        lockKey = getString(R.string.pref_shelf_lock);
        // lockCheckBox is only read and never set here, so it shows the value persisted under its
        // key, unlike the two boxes set from managers.
        lockCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(lockKey);
        //書棚通知
        notificationKey = getString(R.string.key_shelf_notification);
        notificationCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(notificationKey);
        //書棚ロック
        bookshelfLockKey = getString(R.string.str_bookshelf_lock_setting_title);
        // This key comes from the same string id that BookshelfLockChangeListener uses as its
        // dialog title.
        bookshelfLockCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(bookshelfLockKey);
        // Set from the storageManager lock state, not from the persisted preference, and captured
        // in bookshelfLockChecked.
        bookshelfLockCheckBox.setChecked(activity.storageManager.isLocked());
        bookshelfLockChecked = bookshelfLockCheckBox.isChecked();
        //ダウンロード開始通知
        downloadStartNotificationKey = getString(R.string.key_shelf_download_start_notification);
        downloadStartNotificationCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(downloadStartNotificationKey);
        // Below API 35 the download-start item is disabled. The null check covers an XML
        // that lacks the key. bindListeners skips this item on the same versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM && downloadStartNotificationCheckBox != null) {
            downloadStartNotificationCheckBox.setEnabled(false);
        }
        //ダウンロード通知
        downloadNotificationKey = getString(R.string.key_shelf_download_notification);
        downloadNotificationCheckBox = (CheckBoxPreference) getPreferenceScreen().findPreference(downloadNotificationKey);
        //Licenseヘルプ
        licenseKey = getString(R.string.key_shelf_help);
        licenseScreen = (PreferenceScreen) getPreferenceScreen().findPreference(licenseKey);
        //自動で途中から読む
        readStateKey = getString(R.string.key_shelf_ReadState);
        readStateScreen = (PreferenceScreen) getPreferenceScreen().findPreference(readStateKey);
        //本棚掃除
        cleanKey = getString(R.string.key_shelf_clean_bookshelf);
        cleanScreen = (PreferenceScreen) getPreferenceScreen().findPreference(cleanKey);
        //再構築
        rebuildKey = getString(R.string.key_shelf_rebuild);
        rebuildScreen = (PreferenceScreen) getPreferenceScreen().findPreference(rebuildKey);
        //表示端末設定
        terminalKey = getString(R.string.key_shelf_terminal);
        terminalScreen = (PreferenceScreen) getPreferenceScreen().findPreference(terminalKey);
        // Seeds the activity's layout field from the saved layout type; TerminalClickListener and
        // its dialog listener compare against this field to decide whether anything changed.
        activity.sortMode = activity.shelfManager.getLayoutType();
    }

    /**
     * First step of remove-all: when the skip flag is saved, it goes straight to the final
     * confirmation; otherwise it builds a ConfirmDialog with OK, a skip checkbox label and Cancel.
     * The ConfirmDialog is kept in the activity's confirmDialog field, not in this fragment's, so
     * onDestroy here does not cancel it.
     */
    public void showRemoveContentDialog() {
        if (ShelfDetailPreference.getInstance().isDeleteDialogSkipped()) {
            showRemoveAllDialog();
        }
        else {
            activity.confirmDialog = new ConfirmDialog(activity, R.string.title_remove_all_alert, activity.getResources().getString(R.string.msg_remove_all_alert),
                R.string.btnOk, R.string.checkbox_skip_subsequent_dialog, R.string.btnCancel, new RemoveAllDialogListener(), new RemoveAllDialogListener(), null, true);
        }
    }
    private class RemoveAllDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // BUTTON_NEUTRAL is treated as the skip choice and saves the skip flag, so later calls
            // to showRemoveContentDialog bypass this dialog. Every button that reaches this
            // listener continues to the final confirmation.
            if (which == DialogInterface.BUTTON_NEUTRAL) ShelfDetailPreference.getInstance().setDeleteDialogSkip(true);
            showRemoveAllDialog();
        }
    }
    /**
     * Final confirmation before removing content. OK logs remove_content with select all_cover and
     * select_dialog ok, then asks the activity for its sync dialog; Cancel only logs the same
     * event with cancel. The dialog is kept in confirmDialog so that onDestroy can cancel it.
     */
    public void showRemoveAllDialog() {
        confirmDialog = new HtmlMessageDialog(activity, R.string.msg_confirm, R.string.msg_delete_book_all_alert,
            R.string.btnOk, R.string.btnCancel,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Bundle params = new Bundle();
                    params.putString("select", "all_cover");
                    params.putString("select_dialog", "ok");
                    AnalyticsTracker.getInstance().trackEvent("remove_content", params);
                    getShelfActivity().showSyncDialog();
                }
            },
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Bundle params = new Bundle();
                    params.putString("select", "all_cover");
                    params.putString("select_dialog", "cancel");
                    AnalyticsTracker.getInstance().trackEvent("remove_content", params);
                }
            },
            false);
    }

    /**
     * Rebuilds the whole list for the activity's current viewMode. showMessage only matters in
     * save-location mode, where it decides whether a progress toast appears while volumes are
     * listed.
     */
    public void applyMode(boolean showMessage) {
        // The loading overlay is turned on only in save-location mode, and every other mode turns
        // it off.
        activity.setLoadingOverlay(activity.viewMode == BSShelfDetailConfigActivity.ViewMode.MODE_SAVE_LOC);
        //リストをクリアする。
        PreferenceScreen preferenceScreen;
        // If getPreferenceScreen throws NullPointerException, the settings are sent as crash keys,
        // the exception is recorded, a reboot dialog is flagged and the app restarts to the splash
        // screen. The early return keeps the rest of the method from touching a missing screen.
        try {
            preferenceScreen = getPreferenceScreen();
        }
        catch (NullPointerException e) {
            reportCustomKeys();
            FirebaseCrashlytics.getInstance().recordException(e);
            HomePreference.getInstance().setRebootDialogForError(true);
            ShelfUtil.restartToSplash(activity);
            return;
        }
        // Clears every item so each mode starts from an empty list; a null screen skips the clear,
        // and the switch below then checks it again.
        if (preferenceScreen != null) preferenceScreen.removeAll();

        switch (activity.viewMode) {
            case MODE_SAVE_LOC:
                if (preferenceScreen != null) {
                    // The toast id is kept so that the delayed runnable can dismiss that toast; it
                    // is null when no message was asked for, and the dismissal is then skipped.
                    final String idialog = showMessage
                        ? ToastManager.getInstance().showMessage(getString(R.string.str_msg_get_storage), false, 4000)
                        : null;
                    // A no-argument Handler uses the current thread's Looper, so the volume
                    // listing runs after applyMode returns rather than inside it.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // storageTypes maps each storage path to its StorageMode; its key
                            // order decides the order of the radio items and their index-based
                            // keys.
                            getShelfActivity().storageTypes = CommonEnvironment.createSaveLocationList(getShelfActivity(), true);
                            // 取得したストレージパス情報をFirebase Crashlyticsに送信する。
                            ArrayList<String> myKeys = new ArrayList<String>(getShelfActivity().storageTypes.keySet());
                            // The detected paths are sent as the get_storage custom key, and a
                            // non-fatal AppException is recorded each time the picker is built, so
                            // every build leaves a report carrying the paths.
                            FirebaseCrashlytics.getInstance().setCustomKey("get_storage", myKeys.toString());
                            FirebaseCrashlytics.getInstance().recordException(new AppException());
                            // Fetched again because this runnable runs later, and the screen may
                            // have gone in the meantime; a null screen skips the listing but still
                            // schedules the return to config mode.
                            PreferenceScreen dirPrefs = getPreferenceScreen();
                            if (dirPrefs != null) {
                                RadioButtonPreference preference;
                                String spath, key;
                                // i counts every volume and forms the item keys, while sdCount
                                // counts only the non-internal ones for titles. Example: internal,
                                // then two cards, gives keys from indexes 0, 1 and 2 and the
                                // titles internal, SD 1 and SD 2.
                                int i = 0;
                                int sdCount = 0;
                                for (String path : getShelfActivity().storageTypes.keySet()) {
                                    preference = new RadioButtonPreference(getShelfActivity());
                                    key = getShelfActivity().buildVolumeKey(i);
                                    preference.setKey(getShelfActivity().buildVolumeKey(i));
                                    // Not persistent, so picking a volume writes nothing to shared
                                    // preferences; the choice goes through the activity's
                                    // selectStorageVolume instead.
                                    preference.setPersistent(false);
                                    // The map's keys are unique and are compared with one saved
                                    // path, so at most one item starts checked.
                                    preference.setChecked(path.equals(getShelfActivity().shelfManager.getFolderPath()));
                                    if (getShelfActivity().storageTypes.get(path) == ShelfDetailPreference.StorageMode.INTERNAL) {
                                        preference.setTitle(getString(R.string.str_internal_storage));
                                        // Internal storage shows only the free-space line, while
                                        // other volumes also show their path on a first line.
                                        spath = String.format(getString(R.string.str_save_path_with_free), StorageUtils.formatSize(path, StorageUtils.StorageUnit.GB, false));
                                    }
                                    else {
                                        preference.setTitle(getString(R.string.str_sd_file_select, String.valueOf(++sdCount)));
                                        spath = path + '\n' + String.format(getString(R.string.str_save_path_with_free), StorageUtils.formatSize(path, StorageUtils.StorageUnit.GB, true));
                                    }
                                    preference.setSummary(spath);
                                    preference.setIconSpaceReserved(false);
                                    preference.setOnSelectListener(new RadioButtonPreference.OnSelectListener() {
                                        public void onSelect(RadioButtonPreference pref) {
                                            // The tapped item's key is the one built by
                                            // buildVolumeKey in the loop, and it is checked at
                                            // once, before selectStorageVolume runs.
                                            String key2 = pref.getKey();
                                            pref.setChecked(true);
                                            // The set_storage event is logged only when
                                            // selectStorageVolume returns true. The key is mapped
                                            // back through storagePaths to its path, and the
                                            // path's type decides internal or external.
                                            if (getShelfActivity().selectStorageVolume(key2)) {
                                                Bundle params = new Bundle();
                                                String pt = getShelfActivity().storagePaths.get(key2);
                                                if (getShelfActivity().storageTypes.get(pt) == ShelfDetailPreference.StorageMode.INTERNAL)
                                                    params.putString("select", "internal");
                                                else
                                                    params.putString("select", "external");
                                                AnalyticsTracker.getInstance().trackEvent("set_storage", params);
                                            }
                                        }
                                    });
                                    dirPrefs.addPreference(preference);
                                    // Filled in the same loop with the same key as the item.
                                    // onSelect only runs on a later tap, after the loop has
                                    // finished, so every key has an entry by then.
                                    getShelfActivity().storagePaths.put(key, path);
                                    i++;
                                }
                            }

                            // After a 300 ms delay the toast is dismissed, the list scrolls to its
                            // first row and the activity returns to config mode.
                            Handler h = new Handler();
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    if (idialog != null) ToastManager.getInstance().dismissMessage(idialog);
                                    ShelfDetailConfigFragment.this.getListView().smoothScrollToPosition(0);
                                    getShelfActivity().showConfigMode();
                                }
                            };
                            h.postDelayed(r, 300L);
                        }
                    });
                }
                else {
                    // With no preference screen there is nothing to list, so control goes straight
                    // back to config mode.
                    activity.showConfigMode();
                }
                break;
            default:
                // The order matters: bindPreferences fills the fields that the summary updates,
                // bindListeners and updatePreferenceVisibility use, and the XML must be added
                // before bindPreferences looks the items up.
                addPreferencesFromResource(R.xml.shelf_pref);
                bindPreferences();
                activity.updateVersionSummary();
                activity.updateSaveLocationSummary();
                activity.updateStorageSummary();
                bindListeners();
                updatePreferenceVisibility();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Cancels the alert and confirm dialogs if they are showing and drops the references, so no
     * dialog built by this fragment outlives it. Dialogs kept on the activity are not touched
     * here.
     */
    @Override
    public void onDestroy() {
        InformationDialog informationDialog = alertDialog;
        if (informationDialog != null && informationDialog.isShowing()) {
            alertDialog.cancel();
        }
        alertDialog = null;
        HtmlMessageDialog htmlMessageDialog = confirmDialog;
        if (htmlMessageDialog != null && htmlMessageDialog.isShowing()) {
            confirmDialog.cancel();
        }
        confirmDialog = null;
        super.onDestroy();
    }

    /**
     * Pairs with the registration in onResume, so the activity receives shared-preference changes
     * only while this fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        LogUtil2.logTagged("BSShelfDetailConfigFragment", "## onPause");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(activity);
    }

    /**
     * Each resume refreshes the summaries and notification state and re-registers the change
     * listener. storageScreen is used directly, so the default branch of applyMode must have bound
     * it before the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil2.logTagged("BSShelfDetailConfigFragment", "## onResume");
        // SCREEN_ORIENTATION_BEHIND makes the activity follow the orientation of the activity
        // beneath it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        storageScreen.setVisible(true);
        activity.updateVersionSummary();
        activity.updateSaveLocationSummary();
        activity.updateStorageSummary();
        activity.updateNotificationSettings();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(activity);
        // メインプロセスで動作していない場合は再起動する
        if (!ShelfUtil.isFeatureEnabled(activity, MainProcessActivity.class.getName())) {
            // The restart is posted rather than run inline, so onResume finishes before the
            // activity is torn down.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    ShelfUtil.restartToSplash(getShelfActivity());
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds a vertical divider between every pair of rows, drawn separately from the category
        // divider flags set by the adapter.
        getListView().addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
    }

    protected DialogQueue dialog = null;
    /** アラートダイアログ */
    protected InformationDialog alertDialog;
    /** 確認ダイアログ */
    protected HtmlMessageDialog confirmDialog;
    /** 設定項目キー */
    private String storageKey;
    /**
     * Public, and also used directly by onResume; like the other item fields, it stays null until
     * bindPreferences runs.
     */
    public PreferenceScreen storageScreen;
    public String fontKey;
    private PreferenceScreen fontDownloadScreen;
    private String versionKey;
    public PreferenceScreen versionScreen;
    private String seriesKey;
    public CheckBoxPreference seriesCheckBox;
    /**
     * Overwritten in bindPreferences with the box state taken from the saved setting.
     */
    public boolean seriesChecked = true;
    public String sortOrderKey;
    private PreferenceScreen sortOrderScreen;
    private String infoKey;
    private PreferenceScreen infoScreen;
    private String fontDeleteKey;
    private PreferenceScreen fontDeleteScreen;
    private String lockKey;
    public CheckBoxPreference lockCheckBox;
    private String notificationKey;
    public CheckBoxPreference notificationCheckBox;
    private String bookshelfLockKey;
    public CheckBoxPreference bookshelfLockCheckBox;
    /**
     * Overwritten in bindPreferences with the lock state from storageManager.
     */
    public boolean bookshelfLockChecked = false;
    private String downloadStartNotificationKey;
    public CheckBoxPreference downloadStartNotificationCheckBox;
    private String downloadNotificationKey;
    public CheckBoxPreference downloadNotificationCheckBox;
    private String licenseKey;
    private PreferenceScreen licenseScreen;
    private String readStateKey;
    public PreferenceScreen readStateScreen;
    private String cleanKey;
    public PreferenceScreen cleanScreen;
    private String rebuildKey;
    public PreferenceScreen rebuildScreen;
    private String terminalKey;
    public PreferenceScreen terminalScreen;


    /** 「本棚について」項目選択イベントクラス */
    private class ShelfInfoClickListener implements OnPreferenceClickListener {
        /**
         * コンストラクタ
         */
        public ShelfInfoClickListener() {
            // 処理なし
        }

        /**
         * Shows the activity's info dialog with a title and two message ids; returning true marks
         * the click as handled.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() start");
            getShelfActivity().showDialog(R.string.pref_shelf_info, R.string.msg_shelf_info, R.string.msg_shelf_info_detail).show();
            return true;
        }
    }

    /** 書棚ロック項目変更イベントクラス */
    private class LockChangeListener implements OnPreferenceChangeListener {
        /**
         * コンストラクタ
         */
        public LockChangeListener() {
            // 処理なし
        }

        /**
         * Returns false in every branch, so the framework never flips the box. The checks run in
         * order: a waiting download shows the network error, then the override flag shows the busy
         * dialog, and only then is an on or off message chosen. Example: an unchecked box means
         * the user is turning the lock on, which gives msg_shelf_lock_on.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceChange() start");
            if (DownloadManager.getInstance().isWaiting()) {
                alertDialog = new InformationDialog(getShelfActivity(), R.string.title_network_error, R.string.msg_network_error, R.string.btnOk, null, true, true);
            }
            else if (CommonEnvironment.getOverrideFlag()) {
                alertDialog = new InformationDialog(getShelfActivity(), R.string.dig_title_permission_denied, R.string.dig_msg_downloading, R.string.btnOk, null, true, true);
            }
            else if (!lockCheckBox.isChecked()) {
                getShelfActivity().showDialog(R.string.pref_shelf_lock, R.string.str_bookshelf_lock_maintenance, R.string.msg_shelf_lock_on).show();
            }
            else {
                getShelfActivity().showDialog(R.string.pref_shelf_lock, R.string.str_bookshelf_lock_maintenance, R.string.msg_shelf_lock_off).show();
            }
            return false;
        }
    }

    /** フォントダウンロード項目選択イベントクラス */
    private class FontDownloadClickListener implements OnPreferenceClickListener {
        /** 構築 */
        public FontDownloadClickListener() {
            // 処理なし
        }

        /**
         * Opens the font dialog in download mode. When it closes with fonts selected, a
         * FontDownloadController runs and shows its progress dialog, and when that progress dialog
         * closes, the item visibility is refreshed.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() start");

            // Declared final so that the dismiss listener can read the selection after the dialog
            // closes.
            final CreateFontsDialog fontDialog = new CreateFontsDialog(getShelfActivity(), CreateFontsDialog.FontDialogType.FONT_DL);
            Dialog dialog = fontDialog.showDialog();
            /* ダイアログが閉じられた時に表示項目の更新を行う */
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    /* 選択されたフォントをダウンロード */
                    ArrayList<String> selectedFontList = fontDialog.getSelectedFonts();
                    // An empty selection, such as a cancelled dialog, starts no download and
                    // leaves the visibility as it was.
                    if (selectedFontList.size() > 0) {
                        FontDownloadController fontDownloadController = new FontDownloadController(getShelfActivity(), selectedFontList);
                        Dialog progressDlg = fontDownloadController.getDialog();
                        progressDlg.show();
                        progressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                LogUtil2.logTagged("BSShelfDetailConfigFragment", "##### ProgressDialogCustomInApp dismiss!!");
                                updatePreferenceVisibility();
                            }
                        });
                        // Replaces the font dialog as the activity's current dialog once the
                        // progress dialog is up.
                        getShelfActivity().currentDialog = progressDlg;
                    }
                }
            });
            // Runs right after the font dialog is shown, so the activity's current dialog is the
            // font dialog until a download replaces it.
            getShelfActivity().currentDialog = dialog;

            return true;
        }
    }

    /** 書籍の表示順項目選択イベントクラス */
    private class SortOrderClickListener implements OnPreferenceClickListener {

        /** コンストラクタ */
        public SortOrderClickListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() start");
            // Row 0 is ascending and row 1 is descending; SortOrderDialogListener relies on these
            // positions.
            CharSequence[] items = new CharSequence[] { getString(R.string.ascending),
                getString(R.string.descending) };
            // 現在選択されている表示順
            int checkItem = -1;
            if (getShelfActivity().seriesSortOrder == ShelfDetailPreference.SortOrder.ASCENDING) {
                checkItem = 0;
            }
            else if (getShelfActivity().seriesSortOrder == ShelfDetailPreference.SortOrder.DESCENDING) {
                checkItem = 1;
            }
            new ListDialog(getShelfActivity(), R.string.dialog_messages, items, checkItem, R.string.btnCancel,
                new SortOrderDialogListener(), new CancelDialogListener());
            return true;
        }

        /** 本棚の並び順選択ダイアログ内OKボタンリスナー */
        private class SortOrderDialogListener implements DialogInterface.OnClickListener {
            SortOrderDialogListener() {
                // 処理なし
            }

            /* 選択された表示順 */
            public void onClick(DialogInterface dialog, int which) {

                // The row index maps to an order and a select value; any other index keeps the
                // current order, which then counts as no change. Example: with ascending saved,
                // tapping row 1 saves descending and logs set_series_order with select desc, while
                // tapping row 0 saves and logs nothing. The dialog is dismissed in both cases.
                Bundle params = new Bundle();
                // 選択された表示順を保持
                ShelfDetailPreference.SortOrder selectedOrder = getShelfActivity().seriesSortOrder;
                switch (which) {
                    case 0:
                        selectedOrder = ShelfDetailPreference.SortOrder.ASCENDING;
                        params.putString("select", "asc");
                        break;
                    case 1:
                        selectedOrder = ShelfDetailPreference.SortOrder.DESCENDING;
                        params.putString("select", "desc");
                        break;
                }
                // 新たに表示順が選択された場合
                if (selectedOrder != getShelfActivity().seriesSortOrder) {
                    // 設定を更新
                    getShelfActivity().seriesSortOrder = selectedOrder;
                    getShelfActivity().shelfManager.setSortOrder(getShelfActivity(), getShelfActivity().seriesSortOrder);
                    AnalyticsTracker.getInstance().trackEvent("set_series_order", params);
                }
                // ダイアログを閉じる
                dialog.dismiss();
            }
        }

        /** 本棚の並び順選択ダイアログ内キャンセルボタンリスナー */
        private class CancelDialogListener implements DialogInterface.OnClickListener {
            CancelDialogListener() {
                // 処理なし
            }

            /**
             * Does nothing.
             */
            public void onClick(DialogInterface dialog, int which) {

            }
        }

    }

    /** フォント削除項目選択イベントクラス */
    private class FontDeleteClickListener implements OnPreferenceClickListener {
        /** 構築 */
        public FontDeleteClickListener() {
            // 処理なし
        }

        /**
         * Opens the font dialog in delete mode. Every dismissal refreshes visibility, so the
         * download and delete items match the fonts that remain. Unlike the download dialog, this
         * one is not stored as the activity's current dialog.
         */
        @Override
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() start");

            CreateFontsDialog fontDialog = new CreateFontsDialog(getShelfActivity(), CreateFontsDialog.FontDialogType.FONT_DEL);
            Dialog dialog = fontDialog.showDialog();
            /* ダイアログが閉じられた時に表示項目の更新を行う */
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    updatePreferenceVisibility();
                }
            });
            return true;
        }
    }

    /** バージョン情報項目選択イベントクラス */
    private class VersionInfoClickListener implements OnPreferenceClickListener {

        /** コンストラクタ */
        public VersionInfoClickListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() start");

            // Logged on every tap, before it is known whether an update is available.
            AnalyticsTracker.getInstance().trackEvent("view_version");

            UpdateInfoPreference updateInfoPreference = UpdateInfoPreference.getInstance();

            updateInfoPreference.load(getShelfActivity());
            // The URL stays empty unless newer software is reported, so without an update the tap
            // only logs and returns true.
            String downloadUrl = "";
            if (updateInfoPreference.isNewSoftwareExists()) {
                downloadUrl = updateInfoPreference.getUpdateUrl();
            }
            if (!StringUtils.isEmpty(downloadUrl)) {
                Uri goUri = Uri.parse(downloadUrl);
                // アプリ終了時に送るインテントを設定して送信
                Intent endIntent = new Intent(getShelfActivity().getPackageName() + "VERSIONUP_APP_END");
                getShelfActivity().sendBroadcast(endIntent);
                Intent intent_ = new Intent(Intent.ACTION_VIEW, goUri);
                // The browser or store opens in its own task, and finish() then closes this
                // settings screen behind it.
                intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_);
                getShelfActivity().finish();
            }

            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() end");
            return true;
        }
    }

    /** プッシュ通知項目変更イベントクラス */
    private class NotificationChangeListener implements OnPreferenceChangeListener {

        /**
         * コンストラクタ
         */
        public NotificationChangeListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceChange() start");

            // The lambda below captures params, so the settings button logs the same select value
            // as the direct path.
            Bundle params = new Bundle();
            params.putString("select", "telbevo");

            // 書棚のプッシュ通知設定画面
            NotificationHelper notificationHelper = new NotificationHelper(getShelfActivity());
            // This is the only notification listener that checks the network; without a connection
            // it shows the network message and logs nothing.
            if (!NetworkUtil.isNetworkAvailable(getShelfActivity())) {
                PushControl.createPushDialog(getShelfActivity(), null, R.string.msg_network_message).show();
            }
            else {
                if (!notificationHelper.isNotificationEnabled()) {
                    // OSのプッシュ通知設定が許可されていない場合、ダイアログを表示する
                    alertDialog = new InformationDialog(
                        getShelfActivity(),
                        R.string.title_push_notification,          // タイトル
                        R.string.msg_push_notification_disable,    // 表示メッセージ
                        R.string.btn_push_notification_setting,    // ボタン名
                        R.string.btnCancel,
                        (dialog, which) -> {                       // 設定ボタンが押された場合、プッシュ通知設定画面を開く
                            AnalyticsTracker.getInstance().trackEvent("set_notification_others", params);
                            getShelfActivity().startActivity(notificationHelper.createAppSettingsIntent());
                        },
                        null,
                        true
                    );
                }
                else {
                    AnalyticsTracker.getInstance().trackEvent("set_notification_others", params);
                    startActivity(notificationHelper.createChannelSettingsIntent(NotificationHelper.ChannelType.NOTIFICATION_PUSH));
                }
            }
            // Always false; the box state is left to the system settings screen and is never set
            // from the click.
            return false;
        }
    }

    /** 書棚ロック項目変更イベントクラス */
    private class BookshelfLockChangeListener implements OnPreferenceChangeListener {
        /**
         * コンストラクタ
         */
        public BookshelfLockChangeListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceChange() start");
            // The message pair is chosen by the current state: an unchecked box shows the lock
            // warnings, and a checked box shows the unlock warnings. Unlike LockChangeListener,
            // there are no download or override checks. Returning false leaves the box unchanged.
            if (!bookshelfLockCheckBox.isChecked()) {
                getShelfActivity().showDialog(R.string.str_bookshelf_lock_setting_title, R.string.str_bookshelf_lock_warning_1, R.string.str_bookshelf_lock_warning_2).show();
            }
            else{
                getShelfActivity().showDialog(R.string.str_bookshelf_lock_setting_title, R.string.str_bookshelf_unlock_warning_1, R.string.str_bookshelf_unlock_warning_2).show();
            }
            return false;
        }
    }
    /** ダウンロードプッシュ通知項目変更イベントクラス */
    private class DownloadNotificationChangeListener implements OnPreferenceChangeListener {

        /**
         * コンストラクタ
         */
        public DownloadNotificationChangeListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceChange() start");

            Bundle params = new Bundle();
            params.putString("select", "download");

            // 書棚のダウンロードプッシュ通知設定画面
            NotificationHelper notificationHelper = new NotificationHelper(getShelfActivity());
            // When notifications are off at the OS level, the dialog's settings button logs the
            // event with select download and opens the app settings, not the channel settings.
            if (!notificationHelper.isNotificationEnabled()) {
                // OSのプッシュ通知設定が許可されていない場合、ダイアログを表示する
                alertDialog = new InformationDialog(
                    getShelfActivity(),
                    R.string.title_push_notification,          // タイトル
                    R.string.msg_push_notification_disable,    // 表示メッセージ
                    R.string.btn_push_notification_setting,    // ボタン名
                    R.string.btnCancel,
                    (dialog, which) -> {                       // 設定ボタンが押された場合、プッシュ通知設定画面を開く
                        AnalyticsTracker.getInstance().trackEvent("set_notification_others", params);
                        getShelfActivity().startActivity(notificationHelper.createAppSettingsIntent());
                    },
                    null,
                    true
                );
            }
            else {
                // All three notification listeners log set_notification_others and are told apart
                // only by the select value: telbevo, download or download_start. Unlike the push
                // listener, there is no network check here.
                AnalyticsTracker.getInstance().trackEvent("set_notification_others", params);
                startActivity(notificationHelper.createChannelSettingsIntent(NotificationHelper.ChannelType.NOTIFICATION_LOCAL_PUSH));
            }
            return false;
        }
    }
    /** ダウンロード開始プッシュ通知項目変更イベントクラス */
    private class DownloadStartNotificationChangeListener implements OnPreferenceChangeListener {

        /**
         * コンストラクタ
         */
        public DownloadStartNotificationChangeListener() {
            // 処理なし
        }

        /**
         * Target of the settings button's lambda: logs set_notification_others with the captured
         * params, then opens the app notification settings. It does the same as the inline lambdas
         * in the other two notification listeners.
         */
        private static void startNotificationSettings(Bundle params, NotificationHelper notificationHelper, DialogInterface dialog, int which) {
            AnalyticsTracker.getInstance().trackEvent("set_notification_others", params);
            getShelfActivity().startActivity(notificationHelper.createAppSettingsIntent());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceChange() start");

            Bundle params = new Bundle();
            // Attached only on API 35 and later, where the download-start item is enabled.
            params.putString("select", "download_start");

            // ダウンロード開始プッシュ通知設定ダイアログ
            NotificationHelper notificationHelper = new NotificationHelper(getShelfActivity());
            if (!notificationHelper.isNotificationEnabled()) {
                // OSのプッシュ通知設定が許可されていない場合、ダイアログを表示する
                alertDialog = new InformationDialog(
                    getShelfActivity(),
                    R.string.title_push_notification,          // タイトル
                    R.string.msg_push_notification_disable,    // 表示メッセージ
                    R.string.btn_push_notification_setting,    // ボタン名
                    R.string.btnCancel,
                    // 設定ボタンが押された場合、プッシュ通知設定画面を開く
                    (dialog, which) -> startNotificationSettings(params, notificationHelper, dialog, which),
                    null,
                    true
                );
            }
            else {
                AnalyticsTracker.getInstance().trackEvent("set_notification_others", params);
                // Opens the settings of the download-started channel, which is a separate channel
                // from the download channel used by DownloadNotificationChangeListener.
                startActivity(notificationHelper.createChannelSettingsIntent(NotificationHelper.ChannelType.NOTIFICATION_LOCAL_PUSH_DOWNLOAD_STARTED));
            }
            return false;
        }
    }


    /** Licenseヘルプ項目変更イベントクラス */
    private class LicenseClickListener implements OnPreferenceClickListener {
        /**
         * コンストラクタ
         */
        public LicenseClickListener() {
            // 処理なし
        }

        /**
         * Joins the base URL and the license file name from the resource bundle without adding a
         * separator, so the base must carry any trailing slash. Both values are trimmed first,
         * because surrounding spaces in the bundle would otherwise end up in the URL.
         */
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick()　License　 start");
            // ヘルプのベースURLを取得
            String baseUrl = getResourceBundle().getString("baseLocalURL").trim();
            // Licenseヘルプファイル名を取得
            String licenseHelpFileName = getResourceBundle().getString("licenceHelpFile").trim();

            // ビューワでWebViewを表示させる
            Intent web = new Intent(getShelfActivity(), HelpWebActivity.class);
            web.putExtra("Extra_Help_Url", baseUrl +  licenseHelpFileName);
            web.putExtra("Extra_Help_Title", getString(R.string.pref_shelf_help).toString());
            startActivity(web);
            return true;
        }
    }
    /** 表示ストレージ項目選択イベントクラス */
    private class StorageClickListener implements OnPreferenceClickListener {
        /**
         * コンストラクタ
         */
        public StorageClickListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() start");
            // The override flag is checked before the sample-user check; in either refusal the
            // method returns false and the view mode stays as it is.
            if (!CommonEnvironment.getOverrideFlag()) {
                if (DownloadManager.getInstance().isSampleUser()) {
                    alertDialog = new InformationDialog(getShelfActivity(), R.string.dig_title_sample_user, R.string.dig_msg_sample_user, R.string.btnOk, null, true, true);
                    return false;
                }
                // Switching the activity into save-location mode is the only step here; the volume
                // list itself is built by applyMode's MODE_SAVE_LOC branch.
                getShelfActivity().setViewMode(BSShelfDetailConfigActivity.ViewMode.MODE_SAVE_LOC);
                return true;
            }
            else {
                alertDialog = new InformationDialog(getShelfActivity(), R.string.dig_title_permission_denied, R.string.dig_msg_downloading, R.string.btnOk, null, true, true);
                return false;
            }
        }
    }

    /** 自動で途中から読む項目選択イベントクラス */
    private class ReadStateClickListener implements OnPreferenceClickListener {
        /**
         * コンストラクタ
         */
        public ReadStateClickListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // While the override flag is set, no confirmation appears; the busy dialog is shown
            // and false is returned.
            if (!CommonEnvironment.getOverrideFlag()) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // allUnreadRunResult is set to 1 before the update and set back to 0 only on
                        // failure. updateReadState runs on the calling thread, between the
                        // progress show and hide. The analytics event is logged whether the update
                        // succeeded or failed.
                        getShelfActivity().allUnreadRunResult = 1;
                        String messageId = ToastManager.getInstance().showMessage(getShelfActivity().getString(R.string.msg_read_state_processing), true, 4000);
                        getShelfActivity().showWaitDialog();
                        // Starts as the completion text and is replaced by the failure text only
                        // in the catch block, so the final toast reports the result.
                        String message = getShelfActivity().getString(R.string.msg_read_state_complete);
                        try {
                            BookShelfDao.getInstance().updateReadState();
                        }
                        catch (Exception e) {
                            LogUtil2.logException(e);
                            message = getShelfActivity().getString(R.string.msg_read_state_failed);
                            getShelfActivity().allUnreadRunResult = 0;
                        }
                        getShelfActivity().dismissCurrentDialog();
                        ToastManager.getInstance().dismissMessage(messageId);
                        ToastManager.getInstance().showMessage(message, false, 2000);
                        AnalyticsTracker.getInstance().trackEvent("set_read_state");
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                // Kept in confirmDialog so that onDestroy cancels it if the fragment goes away
                // while it is open.
                confirmDialog = new HtmlMessageDialog(getShelfActivity(), R.string.title_read_state, R.string.msg_read_state_confirm,
                    R.string.btnOk, R.string.btnCancel, okListener, cancelListener, false);
                return true;
            }
            alertDialog = new InformationDialog(getShelfActivity(), R.string.dig_title_permission_denied, R.string.dig_msg_downloading, R.string.btnOk, null, true, true);
            return false;
        }
    }
    /** 巻順で読む項目変更イベントクラス */
    private class SeriesChangeListener implements OnPreferenceChangeListener {
        /**
         * コンストラクタ
         */
        public SeriesChangeListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Blocked while the override flag is set: returning false keeps the old box state.
            if (CommonEnvironment.getOverrideFlag()) {
                alertDialog = new InformationDialog(getShelfActivity(), R.string.dig_title_permission_denied, R.string.dig_msg_downloading, R.string.btnOk, null, true, true);
                return false;
            }
            else{
                Bundle params = new Bundle();
                // A newValue that is not a Boolean is logged as OFF, the same as false.
                if ((newValue instanceof Boolean) && ((Boolean)newValue).booleanValue()) {
                    params.putString("select", "ON");
                } else {
                    params.putString("select", "OFF");
                }

                AnalyticsTracker.getInstance().trackEvent("set_series", params);
                // The only change listener that can return true, which lets the framework accept
                // and store the new box state.
                return true;
            }
        }
    }
    /** 本棚掃除項目選択イベントクラス */
    private class CleanBookshelfClickListener implements OnPreferenceClickListener {
        /**
         * コンストラクタ
         */
        public CleanBookshelfClickListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Logged before any check, so blocked taps are counted too.
            AnalyticsTracker.getInstance().trackEvent("clean_bookshelf");
            // The override check comes before the waiting check here, the reverse of
            // LockChangeListener; when both conditions hold, the busy dialog wins over the network
            // error.
            if (CommonEnvironment.getOverrideFlag()) {
                alertDialog = new InformationDialog(getShelfActivity(), R.string.dig_title_permission_denied, R.string.dig_msg_downloading, R.string.btnOk, null, true, true);
            }
            else if (DownloadManager.getInstance().isWaiting()) {
                alertDialog = new InformationDialog(getShelfActivity(), R.string.title_network_error, R.string.msg_network_error, R.string.btnOk, null, true, true);
            }
            else {
                String protocol = getResourceBundle().getString("protocolHttps").trim();
                String rebuildUrl = getResourceBundle().getString("shelfRebuildURL").trim();
                String helpDomain = getResourceBundle().getString("helpDomain").trim();
                // The message string takes the site URL that WebViewUtil builds from three trimmed
                // bundle values: protocol, rebuild path and help domain.
                String siteFixUrl = getString(R.string.cleaning_bookshelf_dialog_message, WebViewUtil.getBLSiteFixURL(protocol, rebuildUrl, helpDomain));
                confirmDialog = new HtmlMessageDialog(getShelfActivity(), R.string.title_remove_all_alert,
                    siteFixUrl, R.string.btnOk,
                    R.string.btnCancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Bundle params = new Bundle();
                            params.putString("select", "ok");
                            AnalyticsTracker.getInstance().trackEvent("select_clean_bookshelf", params);
                            // OK logs select_clean_bookshelf with select ok and then hands over to
                            // the activity's clear dialog; Cancel only logs.
                            getShelfActivity().showClearDialog();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Bundle params = new Bundle();
                            params.putString("select", "cancel");
                            AnalyticsTracker.getInstance().trackEvent("select_clean_bookshelf", params);
                        }
                    },
                    false);
            }

            return true;
        }
    }

    /** 再構築項目選択イベントクラス */
    private class RebuildClickListener implements OnPreferenceClickListener {
        /**
         * コンストラクタ
         */
        public RebuildClickListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same guards as the clean listener; when neither applies, the two-step remove-all
            // flow starts. The method returns true in every branch.
            if (CommonEnvironment.getOverrideFlag()) {
                alertDialog = new InformationDialog(getShelfActivity(), R.string.dig_title_permission_denied, R.string.dig_msg_downloading, R.string.btnOk, null, true, true);
            }
            else if(DownloadManager.getInstance().isWaiting()){
                alertDialog = new InformationDialog(getShelfActivity(), R.string.title_network_error, R.string.msg_network_error, R.string.btnOk, null, true, true);
            }
            else{
                ShelfDetailConfigFragment.this.showRemoveContentDialog();
            }
            return true;
        }
    }
    /** 表示端末設定項目選択イベントクラス */
    private class TerminalClickListener implements OnPreferenceClickListener {
        /** コンストラクタ */
        public TerminalClickListener() {
            // 処理なし
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            LogUtil2.logTagged("BSShelfDetailConfigFragment", "onPreferenceClick() start");
            String tablet = getString(R.string.tablet);
            String smartphone = getString(R.string.smartphone);
            ShelfDetailPreference.LayoutType currentLayout = getShelfActivity().sortMode;
            // Row 0 is smartphone and row 1 is tablet; TerminalDialogListener relies on these
            // positions.
            CharSequence[] items = new CharSequence[] { smartphone, tablet };
            boolean isTablet = DeviceUtil.isTabletMode(getShelfActivity());
            // The device mode gives the initial guess, which is then overwritten when the saved
            // layout is one of the two known types.
            int checked = isTablet ? 1 : 0;
            if(currentLayout == ShelfDetailPreference.LayoutType.SMARTPHONE){
                checked = 0;
            }
            else if (currentLayout == ShelfDetailPreference.LayoutType.TABLET) {
                checked = 1;
            }
            else{
                // Only reached when the stored layout is neither SMARTPHONE nor TABLET. The device
                // mode then picks the preselected row and is written into activity.sortMode, but
                // it is not saved. For example, on a device in tablet mode, checked becomes 1 and
                // sortMode becomes TABLET, so choosing tablet in the dialog counts as no change.
                if(checked == 0){
                    getShelfActivity().sortMode = ShelfDetailPreference.LayoutType.SMARTPHONE;
                }
                else{
                    getShelfActivity().sortMode = ShelfDetailPreference.LayoutType.TABLET;
                }
            }
            new ListDialog(getShelfActivity(), R.string.pref_shelf_terminal, R.string.alert_dialog_message_terminal, items, checked, R.string.btnOk, R.string.btnCancel,
                new TerminalDialogListener(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Bundle params = new Bundle();
                        // Any whichButton value other than 0 is reported as tablet; the select
                        // value cancel marks this path.
                        params.putString("terminal", whichButton == 0 ? "smartphone" : "tablet");
                        params.putString("select", "cancel");
                        AnalyticsTracker.getInstance().trackEvent("set_terminal", params);
                        dialog.dismiss();
                    }
                });
             return true;
        }
        /** 表示端末設定ダイアログ内ボタンリスナー */
        private class TerminalDialogListener implements DialogInterface.OnClickListener {
            TerminalDialogListener() {
                // 処理なし
            }
            public void onClick(DialogInterface dialog, int which) {
                // Starts from the activity's layout, so an index other than 0 or 1 keeps it and
                // counts as no change.
                ShelfDetailPreference.LayoutType selectedLayout = getShelfActivity().sortMode;
                switch (which) {
                    case 0:
                        selectedLayout = ShelfDetailPreference.LayoutType.SMARTPHONE;
                        break;
                    case 1:
                        selectedLayout = ShelfDetailPreference.LayoutType.TABLET;
                        break;
                }
                // Only a real change saves anything. Example: with smartphone saved, index 1 gives
                // tablet, which is saved with sync enabled before the app restarts to the splash
                // screen; index 0 saves nothing.
                if (selectedLayout != getShelfActivity().sortMode) {
                    getShelfActivity().sortMode = selectedLayout;
                    ViewerPreference.getInstance().loadSettings(getShelfActivity());
                    getShelfActivity().shelfManager.setLayoutType(getShelfActivity(), getShelfActivity().sortMode);
                    getShelfActivity().shelfManager.setSyncEnabled(getShelfActivity(), true);
                    // The restart goes through the current activity from CommonEnvironment, not
                    // through the shelf activity.
                    ShelfUtil.restartToSplash(CommonEnvironment.getCurrentActivity());
                }
                // The event is logged with select ok whether or not the layout changed, with
                // terminal taken from the resulting layout; any value other than smartphone is
                // reported as tablet.
                Bundle params = new Bundle();
                params.putString("terminal", selectedLayout == ShelfDetailPreference.LayoutType.SMARTPHONE ? "smartphone" : "tablet");
                params.putString("select", "ok");
                AnalyticsTracker.getInstance().trackEvent("set_terminal", params);
                dialog.dismiss();
            }
        }
    }
}
