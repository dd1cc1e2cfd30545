/*
 * Persists the bookshelf's state in the shelf preference file through BLPreferenceManager, in two
 * styles. Static methods read and write the rebuild progress, its recovery flag, the data recorded
 * for a rebuild, the async removal flags, the restart-dialog flag and the multi-window mode
 * directly in the file on every call. Instance methods cover the boot step, login and first-user
 * status, the sync and WebView flags and the base URL prefix: the constructor loads these once
 * into fields, getters return the fields, and setters update the field, then put and commit. A
 * value changed through another instance or a direct write is therefore not seen until a new
 * instance is built.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.util.LogUtil2;

/**
 * Shelfの状態をSharedPreferenceに保存する.
 */
public class ShelfStateStore {

    /**
     * 実行状態を表す.
     */
    public static enum RebuildState {
        /** 未実行状態　*/
        NO_STATE(0),
        /** 再構築開始した状態 */
        REBUILD_START(0x01),
        /** 履歴情報のバックアップ状態 */
        BACKUP_HISTORY(0x02),
        /** 履歴情報の削除状態 */
        DELETE_HISTORY(0x03),
        /** 履歴情報の再取得状態　*/
        REGET_HISTORY(0x04),
        /** 履歴情報の戻し状態 */
        RESTORE_HISTORY(0x05),
        /** ファイルの削除状態 */
        DELETE_FILE(0x06),
        /** バックアップデータの削除 */
        DELETE_BACKUP(0x07),
        /** 再構築完了状態 */
        REBUILD_END(0x08);

        /**
         * The number stored under the shelf_rebuild key. Ids run from 0 to 8 in declaration order,
         * and getValue depends on that order.
         */
        private final int id;

        /**
         * 指定されたvalueに対応するEnumを取得する.
         * @param value 対応するEnumの内部値
         * @return 対応するEnum
         */
        public static RebuildState valueOf(int value) {
            // Adds a lookup by stored id alongside the enum's built-in valueOf(String); it is a
            // linear scan over the nine constants.
            for(RebuildState state : RebuildState.values()) {
                if(state.getId() == value) {
                    return state;
                }
            }
            // Any id outside 0 to 8, for example 9 or -1, falls back to NO_STATE instead of
            // failing, so an unexpected stored value reads as no rebuild.
            return RebuildState.NO_STATE;
        }

        /**
         * コンストラクタ.
         * @param value 内部値
         */
        RebuildState(int value) {
            this.id = value;
        }

        /**
         * 現在値の内部値を取得する.
         * @return 内部値
         */
        public int getId() {
            return this.id;
        }

        /**
         * These are per-constant instance fields, not static ones. PROGRESS_VALUE is 95, and 95 /
         * 7 in integer division is 13.
         */
        private final int START_VALUE = 5;
        public final int END_VALUE = 100;
        private final int PROGRESS_VALUE = END_VALUE - START_VALUE;


        /**
         * 現在値に対する,プログレスバーの値を取得する.
         * @return プログレスバーの値
         */
        public int getValue() {
            // Maps the id to a progress bar value from 0 to 100.
            if(id == 0) {
                return 0;
            } else if(id == 1) {
                return START_VALUE;
            } else if (id >= 2 && id <= 7) {
                // Steps 2 to 7 climb by 13 each: BACKUP_HISTORY (2) gives 5 + 1 * 13 = 18, and
                // DELETE_BACKUP (7) gives 5 + 6 * 13 = 83.
                return START_VALUE + (id - 1) * (PROGRESS_VALUE / 7);
            } else {
                // Among the constants, only REBUILD_END (8) reaches this branch, so the bar jumps
                // from 83 to 100.
                return END_VALUE;
            }
        }
    }

    /** 0:set, 1:Boot, 2:Termnate , 3:Saveexiting **/
    private int boot = 1;
    /**
     * Cached copies of preference values. The constructor loads them, and only this instance's
     * setters refresh them.
     */
    private boolean confirmedSync = false;
    private boolean webviewPermission = false;
    private boolean firstInstallState = false;
    private String prefixBaseUrl = null;
    private boolean firstUser = true;
    private int firstUserExtension = 0;
    private boolean loginUser = false;
    private int loginUserExt = 0;
    private String loginUserAction = "";
    private String loginUserLabel = "";
    private boolean loginUserPurchased = true;

    // ***************************************************
    // Shelfの状態定義
    // ***************************************************
    /** The set device state. */
    public final int STATE_SET = 0;
    /** The boot device state. */
    public final int STATE_BOOT = 1;
    /** The termnate status. */
    public final int STATE_TERMINATE = 2;
    /** The save exiting status. */
    public final int STATE_SAVE_EXITING = 3;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public ShelfStateStore(Context context) {
        // Defaults apply when a key is absent: boot 1 (STATE_BOOT), firstUser true,
        // loginUserPurchased true, strings "", other flags false and ints 0. A fresh install is
        // therefore a first user who is not logged in, and prefixBaseUrl becomes "" instead of its
        // null initializer.
        this.boot = BLPreferenceManager.getInstance().getInt2("boot", 1, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.confirmedSync = BLPreferenceManager.getInstance().getBoolean2("confirmed_sync", false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.webviewPermission = BLPreferenceManager.getInstance().getBoolean2("webview_permission", false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.prefixBaseUrl = BLPreferenceManager.getInstance().getString2("prefix_baseUrl", "", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.firstInstallState = BLPreferenceManager.getInstance().getBoolean2("first_Install_State", false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.firstUser = BLPreferenceManager.getInstance().getBoolean2("first_user", true, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.firstUserExtension = BLPreferenceManager.getInstance().getInt2("first_user_extension", 0, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.loginUser = BLPreferenceManager.getInstance().getBoolean2("login_user", false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.loginUserExt = BLPreferenceManager.getInstance().getInt2("login_user_ext", 0, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.loginUserAction = BLPreferenceManager.getInstance().getString2("login_user_action", "", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.loginUserLabel = BLPreferenceManager.getInstance().getString2("login_user_label", "", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        this.loginUserPurchased = BLPreferenceManager.getInstance().getBoolean2("login_user_purchased", true, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 本棚再構築の復帰フラグの取得.
     * @return　true:復帰する false:復帰しない
     */
    public static boolean isShelfRebuildRecovery() {
        // Static getters read the file on every call, so unlike the instance getters they see
        // values written from anywhere.
        return BLPreferenceManager.getInstance().getBoolean2("shelf_rebuild_recovery",
                false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * コンテンツ削除の非同期処理フラグの取得.
     * @return true:実行する false:実行しない
     */
    public static boolean isRemoveContentsAsync() {
        return BLPreferenceManager.getInstance().getBoolean2("remove_contents_async",
                false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * コンテンツ削除の非同期処理復帰フラグの取得.
     * @return true:中断状態を復帰する false:しない
     */
    public static boolean isRemoveContentsAsyncRecovery() {
        return BLPreferenceManager.getInstance().getBoolean2("remove_contents_async_recovery",
                false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 物理削除の非同期処理フラグ取得.
     * @return true:実行する false:実行しない
     */
    public static boolean isRemovePhysicalAsync() {
        return BLPreferenceManager.getInstance().getBoolean2("remove_physical_async",
                false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 物理削除の非同期処理復帰フラグ取得.
     * @return true:復帰処理が必要 false:復帰処理不要
     */
    public static boolean isRemovePhysicalAsyncRecovery() {
        return BLPreferenceManager.getInstance().getBoolean2("remove_physical_async_recovery",
                false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築サービスの実行開始状態かを返却する.
     * @return true：再構築する、false：再構築しない
     */
    public static boolean isShelfRebuildActive() {
        // Any stored id other than NO_STATE counts as active, REBUILD_END (8) included, until
        // resetShelfRebuild writes 0 again.
        int shelf_rebuild = getShelfRebuild();
        return shelf_rebuild != RebuildState.NO_STATE.getId();
    }

    /**
     * アプリ再起動実行要否フラグ取得.
     * @return true:実行要 false:実行不要
     */
    public static boolean isRestartAppDialog() {
        return BLPreferenceManager.getInstance().getBoolean2("restart_app_dialog", false, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * マルチウィンドウモードの設定.
     * @param value モード
     */
    public static void setMultiWindowMode(int value) {
        BLPreferenceManager.getInstance().putInt("multi_window_mode", value, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築に使用した資格データ取得日時の設定.
     * @param date 設定値
     */
    public static void setRebuildAcquisitionDate(String date) {
        BLPreferenceManager.getInstance().putString("rebuild_acquisition_date", date, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築に使用した資格データ有効区分の設定.
     * @param chg 設定値
     */
    public static void setRebuildChangeFlg(String chg) {
        BLPreferenceManager.getInstance().putString("rebuild_change_flg", chg, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築に使用した資格データ有効期限日時の設定.
     * @param date 設定値
     */
    public static void setRebuildDisposableDate(String date) {
        BLPreferenceManager.getInstance().putString("rebuild_disposable_date", date, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 本棚再構築の復帰フラグの設定.
     * @param b true:復帰する false:復帰しない
     */
    public static void setShelfRebuildRecovery(boolean b) {
        BLPreferenceManager.getInstance().putBoolean("shelf_rebuild_recovery", b, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築に使用した資格データリビジョンNoの設定.
     * @param revision_no 設定値
     */
    public static void setRebuildRevisionNo(String revision_no) {
        BLPreferenceManager.getInstance().putString("rebuild_revision_no", revision_no, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * コンテンツ削除の非同期処理フラグの設定.
     * @param async true:実行する false:実行しない
     */
    public static void setRemoveContentsAsync(boolean async) {
        BLPreferenceManager.getInstance().putBoolean("remove_contents_async", async, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * コンテンツ削除の非同期処理復帰フラグの設定.
     * @param async true:中断状態を復帰する false:しない
     */
    public static void setRemoveContentsAsyncRecovery(boolean async) {
        BLPreferenceManager.getInstance().putBoolean("remove_contents_async_recovery", async, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築情報のクリア.
     * ・再構築に使用した資格取得日時
     * ・再構築した時の資格データ有効区分
     * ・再構築した時の資格データリビジョンNo
     * ・再構築した時の資格データ有効期限日時
     */
    public static void clearRebuildInfo() {
        // Removing the four keys makes their getters return defaults again; for example,
        // getRebuildRevisionNo returns "0". All four removals are written by the single commit
        // below.
        BLPreferenceManager.getInstance().removePref("rebuild_acquisition_date", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().removePref("rebuild_revision_no", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().removePref("rebuild_change_flg", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().removePref("rebuild_disposable_date", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 物理削除の非同期処理フラグの設定.
     * @param async true:実行する false:実行しない
     */
    public static void setRemovePhysicalAsync(boolean async) {
        BLPreferenceManager.getInstance().putBoolean("remove_physical_async", async, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築状態のリセット.
     */
    public static void resetShelfRebuild() {
        // The state goes to NO_STATE first, then the recovery flag is cleared, then the recorded
        // data is removed. Each step commits separately, so if the sequence stops midway the later
        // values can still be set.
        ShelfStateStore.setShelfRebuild2(ShelfStateStore.RebuildState.NO_STATE.getId());
        ShelfStateStore.setShelfRebuildRecovery(false);
        ShelfStateStore.clearRebuildInfo();
    }

    /**
     * 物理削除の非同期処理復帰フラグ設定.
     * @param async true:復帰処理要 false:復帰処理不要
     */
    public static void setRemovePhysicalAsyncRecovery(boolean async) {
        BLPreferenceManager.getInstance().putBoolean("remove_physical_async_recovery", async, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 現在の再構築状態を設定する.
     * @param prog　再構築の進行状態
     */
    public static void setShelfRebuild2(int prog) {
        // Logs every progress change under the ExecutePreference tag before storing it.
        LogUtil2.logTagged("ExecutePreference", "[Rebuild] setShelfRebuild(" + prog + ")");
        BLPreferenceManager.getInstance().putInt("shelf_rebuild", prog, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * アプリ再起動実行要否フラグ設定.
     * @param flg true:実行要 false:実行不要
     */
    public static void setRestartAppDialog(boolean flg) {
        BLPreferenceManager.getInstance().putBoolean("restart_app_dialog", flg, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * マルチウィンドウモード取得.
     * @return モード
     */
    public static int getMultiWindowMode() {
        return BLPreferenceManager.getInstance().getInt2("multi_window_mode", 0, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築に使用した資格データ取得日時の取得.
     * @return 取得日時の文字列
     */
    public static String getRebuildAcquisitionDate() {
        // These fixed strings are returned when the key is unset or has been removed by
        // clearRebuildInfo, so callers never receive null from a missing key.
        return BLPreferenceManager.getInstance().getString2("rebuild_acquisition_date", "1970-01-01T00:00:00Z", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築した時の資格データ有効区分の取得.
     * @return 有効区分
     */
    public static String getRebuildChangeFlg() {
        return BLPreferenceManager.getInstance().getString2("rebuild_change_flg", "0", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築した時の資格データ有効期限日時の取得.
     * @return 有効期限日時の文字列
     */
    public static String getRebuildDisposableDate() {
        return BLPreferenceManager.getInstance().getString2("rebuild_disposable_date", "19700101T000000+0900", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築した時の資格データリビジョンNoの取得.
     * @return リビジョンNo
     */
    public static String getRebuildRevisionNo() {
        return BLPreferenceManager.getInstance().getString2("rebuild_revision_no", "0", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 再構築の現在の状態を返却する.
     * @return 再構築の進行状態
     */
    public static int getShelfRebuild() {
        // Returns the raw int. RebuildState.valueOf(int) turns it into a constant, and getValue
        // then gives the progress bar value.
        return BLPreferenceManager.getInstance().getInt2("shelf_rebuild", RebuildState.NO_STATE.getId(), BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * アプリ再起動状態のリセット.
     */
    public static void resetRestartState() {
        // Clears the restart flag and sets multi-window mode back to 0, the value
        // getMultiWindowMode returns when the key is unset.
        ShelfStateStore.setRestartAppDialog(false);
        ShelfStateStore.setMultiWindowMode(0);
    }

    /**
     * 削除処理状態のリセット.
     */
    public static void resetRemoveState() {
        // Clears the recovery flags before the run flags; each setter commits on its own.
        ShelfStateStore.setRemoveContentsAsyncRecovery(false);
        ShelfStateStore.setRemoveContentsAsync(false);
        ShelfStateStore.setRemovePhysicalAsyncRecovery(false);
        ShelfStateStore.setRemovePhysicalAsync(false);
    }

    /**
     * ログインユーザー情報の有無確認.
     *
     * @return true:ログイン情報あり false:ログイン情報なし
     */
    public boolean hasLoginUserInfo() {
        // True only when both action and label are non-empty: action "a" with label "" gives
        // false. A null field does not equal "", so null counts as present here.
        return !("".equals(this.loginUserAction) || "".equals(this.loginUserLabel));
    }

    /**
     * WebViewパーミッションの設定.
     *
     * @param param WebViewへのリソースアクセス権変更
     */
    public void setWebviewPermission(boolean param) {
        // Every instance setter has this shape (field, put, commit), so this instance's getter and
        // the file agree afterwards.
        this.webviewPermission = param;
        BLPreferenceManager.getInstance().putBoolean("webview_permission", this.webviewPermission, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * WebViewパーミッションの確認.
     *
     * @return boolean WebViewへのリソースアクセスの権限の結果
     */
    public boolean isWebviewPermission() {
        return this.webviewPermission;
    }

    /**
     * ログイン状態設定.
     *
     * @param param 状態
     */
    public void setLoginUser(boolean param) {
        this.loginUser = param;
        BLPreferenceManager.getInstance().putBoolean("login_user", this.loginUser, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * ログインユーザーか否かを取得.
     *
     * @return true:ログイン false:未ログイン
     */
    public boolean isLoginUser() {
        return this.loginUser;
    }

    /**
     * ゲストユーザーログイン設定.
     */
    public void setLoginAsGuest() {
        // Each call below commits separately. The result is extension 0, not purchased, empty
        // action and label, and logged in, so isLoginUserNormal and isLoginUserNotPurchased both
        // return true while hasLoginUserInfo returns false.
        setLoginUserExt(0);
        setLoginUserPurchased(false);
        clearLoginUserInfo();
        setLoginUser(true);
    }

    /**
     * ログインユーザーのactionを取得.
     *
     * @return 会員action
     */
    public String getLoginUserAction() {
        return this.loginUserAction;
    }

    /**
     * ログインユーザーの拡張区分を設定.
     *
     * @param ext 設定値
     */
    public void setLoginUserExt(int ext) {
        this.loginUserExt = ext;
        BLPreferenceManager.getInstance().putInt("login_user_ext", this.loginUserExt, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * ログインユーザーの拡張区分を取得.
     *
     * @return 拡張区分
     */
    public int getLoginUserExt() {
        return this.loginUserExt;
    }

    /**
     * 初回ユーザーか否かの設定.
     * @param b true 設定(初回) false 未設定
     */
    public void setFirstUser(boolean b) {
        this.firstUser = b;
        BLPreferenceManager.getInstance().putBoolean("first_user", this.firstUser, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 初回ユーザーの拡張区分を設定.
     *
     * @param ext 設定値
     */
    public void setFirstUserExtension(int ext) {
        this.firstUserExtension = ext;
        BLPreferenceManager.getInstance().putInt("first_user_extension", this.firstUserExtension, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * ユーザー情報クリア.
     */
    public void clearLoginUserInfo() {
        // Writes empty strings, not nulls, which is the value hasLoginUserInfo tests against.
        setLoginUserInfo("", "");
    }

    /**
     * 初回ユーザー状態のリセット.
     */
    public void resetFirstUser() {
        // Extension 3 is one of the two values (with 1) that isFirstUserNotSet treats as set, and
        // firstUser false makes isFirstUserFlow return false.
        this.setFirstUserExtension(3);
        this.setFirstUser(false);
    }

    /**
     * ログイン状態のリセット.
     */
    public void resetLoginUser() {
        // Leaves extension 2, purchased true, empty info and logged out. If the login flag is
        // later set to true without changing the extension, isLoginUserNotPurchased still returns
        // false because the extension is 2.
        this.setLoginUserExt(2);
        this.setLoginUserPurchased(true);
        this.clearLoginUserInfo();
        this.setLoginUser(false);
    }

    /**
     * 初回ユーザーの拡張区分を取得.
     *
     * @return 拡張区分
     */
    public int getFirstUserExtension() {
        return this.firstUserExtension;
    }

    /**
     * ログイン起点のラベルを取得.
     *
     * @return label ログイン起点のラベル
     */
    public String getLoginUserLabel() {
        return this.loginUserLabel;
    }

    /**
     * ベースURLプレフィクス設定.
     *
     * @param prefixBaseUrl ベースURLプレフィクス
     */
    public void setPrefixBaseUrl(String prefixBaseUrl) {
        this.prefixBaseUrl = prefixBaseUrl;
        BLPreferenceManager.getInstance().putString("prefix_baseUrl", this.prefixBaseUrl, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * ベースURLプレフィクス取得.
     *
     * @return ベースURLプレフィクス
     */
    public String getPrefixBaseUrl() {
        return this.prefixBaseUrl;
    }

    /**
     * ログイン起点のactionを設定.
     *
     * @param action アクション
     * @param label ログイン起点のラベル
     */
    public void setLoginUserInfo(String action, String label) {
        // Both fields are assigned before either put, and one commit writes both keys.
        this.loginUserAction = action;
        this.loginUserLabel = label;
        BLPreferenceManager.getInstance().putString("login_user_action", this.loginUserAction, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putString("login_user_label", this.loginUserLabel, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 本棚画面の同期フラグを設定.
     *
     * @param confirmedSync 本棚画面の同期フラグ
     */
    public void setConfirmedSync(boolean confirmedSync) {
        this.confirmedSync = confirmedSync;
        BLPreferenceManager.getInstance().putBoolean("confirmed_sync", this.confirmedSync, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 本棚画面の同期フラグを確認.
     *
     * @return Confirmed of synchronization
     */
    public boolean isConfirmedSync() {
        return this.confirmedSync;
    }

    /**
     * 現在のbootの状態を確認します.
     *
     * @return 現在のboot値
     */
    public int getBoot() {
        return this.boot;
    }

    /**
     * 現在のbootの状態を設定します.
     *
     * @param boot boot値
     */
    public void setBoot(int boot) {
        this.boot = boot;
        BLPreferenceManager.getInstance().putInt("boot", this.boot, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 初回ページの判定.
     * @return 初回ユーザーのページへ遷移=true
     */
    public boolean isFirstUserFlow() {
        boolean firstUserFlow = false;
        // True only for a first user whose extension is 0. The constructor defaults (true and 0)
        // make this true on a fresh install, and resetFirstUser makes it false.
        if (this.firstUser && getFirstUserExtension() == 0) {
            firstUserFlow = true;
        }
        return firstUserFlow;
    }

    /**
     * ページの未設定判別.
     * @return 未設定=true
     */
    public boolean isFirstUserNotSet() {
        boolean result = true;
        // Extension 1 or 3 means set; any other value, for example 0 or 2, returns true.
        if (this.getFirstUserExtension() == 3
            || this.getFirstUserExtension() == 1) {
            result = false;
        }
        return result;
    }

    /**
     * 初回インストール状態の設定.
     * @param b 初回インストール状態
     */
    public void setFirstInstallState(boolean b) {
        this.firstInstallState = b;
        BLPreferenceManager.getInstance().putBoolean("first_Install_State", this.firstInstallState, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 拡張区分0のログインユーザーか否かを取得.
     *
     * @return true:該当 false:非該当
     */
    public boolean isLoginUserNormal() {
        boolean loginUserNormal = false;
        // Logged in with extension 0. setLoginAsGuest produces this state; resetLoginUser does
        // not, because it logs out.
        if (isLoginUser() && getLoginUserExt() == 0) {
            loginUserNormal = true;
        }
        return loginUserNormal;
    }

    /**
     * 拡張区分2以外のログインユーザーか否かを取得.
     *
     * @return true:該当 false:非該当
     */
    public boolean isLoginUserNotPurchased() {
        boolean loginUserNotPurchased = false;
        // Logged in with any extension except 2; for example, extension 0 after setLoginAsGuest
        // returns true.
        if (isLoginUser() && getLoginUserExt() != 2) {
            loginUserNotPurchased = true;
        }
        return loginUserNotPurchased;
    }

    /**
     * 購入履歴の有無を設定.
     *
     * @param purchased true:あり false:なし
     */
    public void setLoginUserPurchased(boolean purchased) {
        this.loginUserPurchased = purchased;
        BLPreferenceManager.getInstance().putBoolean("login_user_purchased", this.loginUserPurchased, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 購入履歴の有無を取得.
     *
     * @return true:あり false:なし
     */
    public boolean isLoginUserPurchased() {
        return this.loginUserPurchased;
    }

    // The names the start screen and the bookshelf use.

    /** A shelf rebuild was started and has not been reset. */
    public static boolean needsRebuild() {
        // Same rule as isShelfRebuildActive: true for every stored id except 0.
        return isShelfRebuildActive();
    }

    /** The name of the stored RebuildState. */
    public static String getRebuildStateName() {
        // Unknown ids map to NO_STATE, so this always returns one of the nine constant names; a
        // stored 3 gives "DELETE_HISTORY".
        return RebuildState.valueOf(getShelfRebuild()).name();
    }

    public static void clearRebuildState() {
        // Resets the progress state, the recovery flag and the recorded rebuild data, exactly as
        // resetShelfRebuild does.
        resetShelfRebuild();
    }

    public static void setRebuilding(boolean rebuilding) {
        // Writes only the recovery flag. The shelf_rebuild progress value is left unchanged, so
        // needsRebuild is unaffected.
        setShelfRebuildRecovery(rebuilding);
    }

    /** The boot state (STATE_SET, STATE_BOOT, STATE_TERMINATE, STATE_SAVE_EXITING). */
    public int getStep() {
        // Reads the cached boot field, not the file.
        return getBoot();
    }

    public void setStep(int step) {
        // Updates the field and commits, like setBoot.
        setBoot(step);
    }

    public void setFirstInstall(boolean firstInstall) {
        setFirstInstallState(firstInstall);
    }

    /** Ends the per-run states when the app ends (restart dialog, multi-window mode). */
    public static void reset() {
        // Resets only the restart flag and multi-window mode; the removal flags and rebuild state
        // are kept.
        resetRestartState();
    }

    /** Writes the shelf preference file out. */
    public void flush() {
        // Commits without putting anything, so it only writes values already put to the shelf file
        // but not yet committed; the setters in this class already commit on their own.
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void setStepCompleted(boolean completed) {
        // This setter and the two below each write their own key and commit immediately; none of
        // them touches a cached field.
        BLPreferenceManager.getInstance().putBoolean("boot_step_completed", completed, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void setLaunched(boolean launched) {
        BLPreferenceManager.getInstance().putBoolean("launched", launched, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void setNeedsRefresh(boolean needsRefresh) {
        BLPreferenceManager.getInstance().putBoolean("needs_refresh", needsRefresh, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /** The sample shelf's state (1: the sample shelf is open, 2: back from it); 0 when unset. */
    public int getSampleShelfState() {
        // Returns 0 when the key is unset, including after clearSamples removes it.
        return BLPreferenceManager.getInstance().getInt2("sample_shelf_state", 0, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void setSampleShelfState(int state) {
        BLPreferenceManager.getInstance().putInt("sample_shelf_state", state, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /** Forgets the sample shelf's state (the sample books themselves go from the database). */
    public void clearSamples() {
        // Removing the key gives the same read result as writing 0, because getSampleShelfState
        // defaults to 0.
        BLPreferenceManager.getInstance().removePref("sample_shelf_state", BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }
}
