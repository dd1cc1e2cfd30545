package app.preference;

import android.content.Context;

import app.exception.CipherException;
import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.CryptoUtils;
import app.util.LogUtil2;

import jp.telbevo.reader.R;

/**
 * ロック設定を管理するクラスです。
 * 
 */
public class LockDialogSettings {

    /** フラグなどを保持する {@link BLPreferenceManager} 上のキー */
    public static String completeSetSkipKey = "COMPLETE_SET_LOCK_DIALOG_SKIP";

    private static LockDialogSettings instance = new LockDialogSettings();
    /**
     * Until loadLockSettings runs, memory holds unlocked and no password, whatever is stored.
     */
    private boolean locked = false;
    private String lockPassword = "";

    /**
     * The single instance is created when the class loads.
     */
    private LockDialogSettings() {
        // 生成不可
    }

    /**
     * インスタンスを返します。
     * 
     * @return LockDialogSettings インスタンス
     */
    public static LockDialogSettings getInstance() {
        if (instance == null) {
            instance = new LockDialogSettings();
        }
        return instance;
    }

    /**
     * 指定パスワードが正しいかチェックします。
     * 
     * @param pass パスワード
     * 
     * @return true 一致 / false 不一致
     */
    public boolean checkPassword(String pass) {
        boolean chk = false;
        try {
            // Only hashes are compared; the entered text is never stored. The stored value must be
            // in the same hex form sha256Hex produces.
            String tmpPass = CryptoUtils.sha256Hex(pass);
            if (lockPassword.equals(tmpPass)) {
                chk = true;
            }
        } catch (CipherException e) {
            // A hashing failure is reported as a mismatch.
            LogUtil2.logExceptionDetail(e);
        }
        return chk;
    }

    /**
     * ロック情報を破棄します。
     * 
     * @param context {@link Context}
     */
    public void clearLock(Context context) {
        // 使用禁止と保存してるパスワードを消す
        BLPreferenceManager.getInstance().putBoolean(context.getString(R.string.key_lock), false, PrefFileType.LOCK_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putString(context.getString(R.string.key_lock_pass), "", PrefFileType.LOCK_SHELF_PREFERNCE);
        // Only the stored values change. locked and lockPassword in memory keep their old values
        // until loadLockSettings runs again.
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.LOCK_SHELF_PREFERNCE);
    }

    /**
     * 暗証番号の呼び込み
     * 
     * @param context {@link Context}
     */
    public void loadLockSettings(Context context) {
        // 値の読み込み
        this.locked = BLPreferenceManager.getInstance().getBoolean(context.getString(R.string.key_lock), false, PrefFileType.LOCK_SHELF_PREFERNCE);
        // ハッシュ化したパスワード
        this.lockPassword = BLPreferenceManager.getInstance()
                .getString(context.getString(R.string.key_lock_pass), "", PrefFileType.LOCK_SHELF_PREFERNCE);
    }

    /**
     * コンプリートセット対象についてのダイアログをスキップ指定か否かを返します。
     * <p>
     * {@link BLPreferenceManager} のデバイス内設定から取得します。
     * 
     * @return boolean true:スキップ指定 false:非スキップ指定（指定無し）
     */
    public boolean isCompleteSetSkipped() {
        // This flag lives in the lock preference file, not the shelf file.
        return BLPreferenceManager.getInstance().getBoolean(completeSetSkipKey, false, PrefFileType.LOCK_SHELF_PREFERNCE);
    }

    /**
     * ロックを使用中か否かを取得。
     * 
     * @return true 使用中 / false 使用していない
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * パスワードが登録されているかを取得します。
     * 
     * @return true; 登録されている / false; 登録されていない
     */
    public boolean hasPassword() {
        return (lockPassword.length() > 0);
    }

    /**
     * ロックパスワードを削除します。
     * 
     * @param context {@link Context}
     */
    public void removeLockPassword(Context context) {
        // Only storage is cleared. The in-memory lock state is left as it was.
        BLPreferenceManager.getInstance().putBoolean(context.getString(R.string.key_lock), false, PrefFileType.LOCK_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putString(context.getString(R.string.key_lock_pass), "", PrefFileType.LOCK_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.LOCK_SHELF_PREFERNCE);
    }

    /**
     * コンプリートセット対象についてのダイアログをスキップするか否かを指定します。
     * <p>
     * {@link BLPreferenceManager} のデバイス内設定に設定します。
     * 
     * @param skip スキップするか否か (true:スキップする)
     */
    public void setCompleteSetSkipped(boolean skip) {
        BLPreferenceManager.getInstance().putBoolean(completeSetSkipKey, skip, PrefFileType.LOCK_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.LOCK_SHELF_PREFERNCE);
    }

    /**
     * ロック状態を保存します。
     * 
     * @param context {@link Context}
     * @param lock trueの時ロック遷移
     */
    public void setLocked(Context context, boolean lock) {
        this.locked = lock;
        BLPreferenceManager.getInstance().putBoolean(context.getString(R.string.key_lock), this.locked, PrefFileType.LOCK_SHELF_PREFERNCE);
        // Written through immediately so the stored state matches memory.
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.LOCK_SHELF_PREFERNCE);
    }

    /**
     * 暗証番号をハッシュ化して保存します。
     * 
     * @param context {@link Context}
     * @param pass 暗証番号
     * @return true 保存成功 / false 保存失敗
     */
    public boolean setPassword(Context context, String pass) {
        boolean ret = false;
        try {
            // The in-memory hash is replaced before storage. If hashing throws, both keep the old
            // value and false is returned.
            this.lockPassword = CryptoUtils.sha256Hex(pass);
            ret = true;
            BLPreferenceManager.getInstance().putString(context.getString(R.string.key_lock_pass), this.lockPassword, PrefFileType.LOCK_SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(PrefFileType.LOCK_SHELF_PREFERNCE);
        } catch (CipherException e) {
            LogUtil2.logExceptionDetail(e);
        }
        return ret;
    }

    // The names the start screen uses.

    public void load(Context context) {
        loadLockSettings(context);
    }

    /** The shelf lock is on. */
    public boolean isEnabled() {
        return isLocked();
    }

    /** The locked shelf has been put in place since the lock was set. */
    public boolean isShown() {
        return BLPreferenceManager.getInstance().getBoolean("lock_dialog_shown", false, PrefFileType.LOCK_SHELF_PREFERNCE);
    }

    public void setShown(Context context, boolean shown) {
        BLPreferenceManager.getInstance().putBoolean("lock_dialog_shown", shown, PrefFileType.LOCK_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.LOCK_SHELF_PREFERNCE);
    }
}
