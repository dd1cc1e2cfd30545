/*
 * Holds the signed-in account in one shared instance: a plain user ID, an encrypted user ID that
 * serves as the auth key, the previous user ID, a new-user flag and the Android keystore state,
 * all backed by the account preference file. Getters call load() on first use. Account setters
 * change only memory until save() writes and commits them, while the keystore setters commit at
 * once. When the keystore is usable, the stored key is keystore ciphertext that is decrypted on
 * load; otherwise it is stored as given. The KeystoreCipher decrypt status SUCCESS marks the
 * in-memory ID as current, so it is not decrypted again.
 */
package app.preference;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.exception.CryptoException;
import app.shelf.BLPreferenceManager;
import app.shelf.KeystoreCipher;
import app.util.AppException;
import app.util.StringUtils;

import java.util.ResourceBundle;

public class AccountManager {
    /**
     * Created eagerly with the class, so getInstance never returns null and every caller shares
     * the same fields.
     */
    private static AccountManager instance = new AccountManager();
    private String userId = "";
    /**
     * The encrypted user ID in the form handed out as the auth key; it is decrypted from storage
     * when the keystore is usable.
     */
    private String encryptedUserId = "";
    /**
     * Keystore ciphertext of encryptedUserId, which is written to storage in its place while the
     * keystore is usable.
     */
    private String userIdKey = "";
    private String keystoreIv = "";
    /**
     * Starts true, and is set false and persisted the first time keystore encryption fails in
     * loadUserIdKey.
     */
    private boolean keystoreUsable = true;
    private boolean keystoreEncryptErrDialog = false;
    private String previousUserId = "";
    /**
     * Set only by load(); the getters check it so that they load from storage just once.
     */
    private boolean initialized = false;
    private boolean newUser = false;

    public static enum AccountStatus {
        NOT_REGISTERED, ILLEGAL_ACCOUNT, CORRECT_ACCOUNT
    }

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Chooses what save() writes under the key slot: the ciphertext while the keystore is usable,
     * otherwise the encrypted ID as it is. For example, with the keystore usable and a decrypted
     * ID in memory, the stored value is userIdKey, not encryptedUserId.
     */
    private String getSaveableUserId() {
        String userId;
        if (isKeystoreUsable()) {
            userId = userIdKey;
        } else {
            userId = encryptedUserId;
        }

        return userId;
    }

    /**
     * Writes and commits all four account values in one batch. A non-empty encrypted ID also
     * clears the need-login error state.
     */
    public void save() {
        BLPreferenceManager.getInstance().putString("store_userid", userId, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().putString("store_useridkey", getSaveableUserId(), BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().putString("store_prevoius", previousUserId, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().putBoolean("store_newuser", newUser, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);

        if (!StringUtils.isEmpty(encryptedUserId)) {
            // ログイン済み
            ErrorStateStore.getInstance().setErrorNeedLogin(false);
        }
    }

    /**
     * The stored IV is read only while the cached one is empty, so an empty stored IV is read
     * again on every call.
     */
    public String getKeystoreIv() {
        if (StringUtils.isEmpty(keystoreIv)) {
            keystoreIv = BLPreferenceManager.getInstance().getString("android_keystore_iv", "", BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        }

        return keystoreIv;
    }

    /**
     * Reads every stored account value and marks the instance as loaded; any unsaved in-memory
     * changes are overwritten.
     */
    public void load() {
        userId = BLPreferenceManager.getInstance().getString("store_userid", "", BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);

        // A failed decrypt is swallowed so that the rest still loads. encryptedUserId then keeps
        // its previous value, which is the empty string on the first load.
        try {
            encryptedUserId = loadEncryptedUserId();
        } catch (CryptoException e) {
        }

        previousUserId = BLPreferenceManager.getInstance().getString("store_prevoius", "", BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        newUser = BLPreferenceManager.getInstance().getBoolean("store_newuser", false, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        keystoreUsable = BLPreferenceManager.getInstance().getBoolean("is_android_keystore_usable", true, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        keystoreEncryptErrDialog = BLPreferenceManager.getInstance().getBoolean("android_keystore_encrypt_err_dialog", false, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);

        initialized = true;
    }

    public String getPreviousUserId() {
        if (!initialized) {
            load();
        }

        return previousUserId;
    }

    /**
     * Records the current user as the previous one unless it is the sample user, in which case
     * previousUserId keeps its old value. The change stays in memory until save().
     */
    public void updatePreviousUserId() {
        if (!initialized) {
            load();
        }

        ResourceBundle resource = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        if (!userId.equals(resource.getString("sampleUserId"))) {
            previousUserId = userId;
        }
    }

    public String getUserId() {
        if (!initialized) {
            load();
        }

        return userId;
    }

    /**
     * Synchronized, like setAccount, so the two do not interleave on this instance. Unless a
     * decrypt has succeeded or setAccount has run, the stored value is read and decrypted again,
     * and a CryptoException reaches the caller.
     */
    public synchronized String getEncryptedUserId() throws CryptoException {
        if (!initialized) {
            load();
        }

        if (!KeystoreCipher.getInstance().hasDecryptStatus(KeystoreCipher.DecryptStatus.SUCCESS)) {
            encryptedUserId = loadEncryptedUserId();
        }

        return encryptedUserId;
    }

    /**
     * If the keystore is usable and no decrypt has succeeded yet, this decrypts the stored string.
     * It keeps the ciphertext as userIdKey, also when the decrypt fails, so that save() writes it
     * back unchanged. After a successful decrypt it returns the in-memory value. With the keystore
     * unusable, the stored string is returned as it is.
     */
    private String loadEncryptedUserId() throws CryptoException {
        String encryptedUserId = BLPreferenceManager.getInstance().getString("store_useridkey", "", BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);

        if (isKeystoreUsable()) {
            if (!KeystoreCipher.getInstance().hasDecryptStatus(KeystoreCipher.DecryptStatus.SUCCESS)) {
                userIdKey = encryptedUserId;
                String decryptedUserId = KeystoreCipher.getInstance().decrypt(encryptedUserId);
                encryptedUserId = decryptedUserId;
            } else {
                encryptedUserId = this.encryptedUserId;
            }
        }
        return encryptedUserId;
    }

    /**
     * Returns NOT_REGISTERED for an empty or sample user ID and CORRECT_ACCOUNT otherwise;
     * ILLEGAL_ACCOUNT is not produced here.
     */
    public AccountStatus getAccountStatus() {
        if (!initialized) {
            load();
        }

        AccountStatus accountStatus = AccountStatus.CORRECT_ACCOUNT;
        ResourceBundle resource = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        if (userId.length() == 0) {
            accountStatus = AccountStatus.NOT_REGISTERED;
        } else {
            if (userId.equals(resource.getString("sampleUserId"))) {
                accountStatus = AccountStatus.NOT_REGISTERED;
            }
        }
        return accountStatus;
    }

    public boolean hasCorrectAccount() {
        return AccountStatus.CORRECT_ACCOUNT == getAccountStatus();
    }

    /**
     * Judged by the previous user ID, not the current one: true when it is empty or equals the
     * sample user ID from the resource bundle.
     */
    public boolean isSampleUser() {
        if (!initialized) {
            load();
        }

        ResourceBundle resource = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        return previousUserId.length() == 0 || previousUserId.equals(resource.getString("sampleUserId"));
    }

    // 前回ユーザーがサンプルユーザー以外で、現在のユーザーと異なる場合はtrue
    public boolean hasUserIdChanged() {
        if (!initialized) {
            load();
        }

        boolean changed = false;

        ResourceBundle resource = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

        // Example: previous "A" and current "B" give true. Previous empty and current "B" give
        // false, because an empty previous ID counts as the sample user.
        if (!previousUserId.equals(userId) && !isSampleUser()) {
            changed = true;
            if (userId.length() != 0) {
                userId.equals(resource.getString("sampleUserId"));
            }
        }
        return changed;
    }

    /**
     * Before load() it reads the stored flag on each call without setting initialized, so the
     * check works before the account is loaded; loadEncryptedUserId relies on this during load().
     */
    public boolean isKeystoreUsable() {
        if (!initialized) {
            keystoreUsable = BLPreferenceManager.getInstance().getBoolean("is_android_keystore_usable", true, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        }

        return keystoreUsable;
    }

    /**
     * Same lazy read as isKeystoreUsable, but defaulting to false.
     */
    public boolean shouldShowKeystoreErrorDialog() {
        if (!initialized) {
            keystoreEncryptErrDialog = BLPreferenceManager.getInstance().getBoolean("android_keystore_encrypt_err_dialog", false, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        }

        return keystoreEncryptErrDialog;
    }

    /**
     * Removes a key that none of this class's fields read or write and commits at once; the
     * in-memory account is untouched.
     */
    public void clearAccount() {
        BLPreferenceManager.getInstance().removePref("store_account", BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
    }

    /**
     * Also commits at once and leaves the in-memory fields unchanged.
     */
    public void clearPassword() {
        BLPreferenceManager.getInstance().removePref("store_password", BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
    }

    /**
     * Order matters here. setAccount empties both IDs (encrypting the empty ID if the keystore is
     * usable), save() then persists the empty account, and only after that are the registry and
     * the social share settings cleared.
     */
    public void reset() {
        setAccount("", "");
        setNewUser(false);

        // 保存
        save();

        MarlinBbRegistry.getInstance().clearBbRegistry();
        SocialSharePreference.getInstance().reset();
    }

    /**
     * Updates memory and commits to storage immediately, unlike the account fields, which wait for
     * save().
     */
    public void setKeystoreIv(String keystoreIv) {
        this.keystoreIv = keystoreIv;
        BLPreferenceManager.getInstance().putString("android_keystore_iv", this.keystoreIv, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
    }

    public void setKeystoreEncryptErrDialog(boolean keystoreEncryptErrDialog) {
        this.keystoreEncryptErrDialog = keystoreEncryptErrDialog;
        BLPreferenceManager.getInstance().putBoolean("android_keystore_encrypt_err_dialog", this.keystoreEncryptErrDialog, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
    }

    /**
     * Persisted at once. Once false, getSaveableUserId and loadEncryptedUserId treat the stored
     * key as plain text.
     */
    public void setKeystoreUsable(boolean keystoreUsable) {
        this.keystoreUsable = keystoreUsable;
        BLPreferenceManager.getInstance().putBoolean("is_android_keystore_usable", this.keystoreUsable, BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.ACCOUNT_PREFERENCE);
    }

    /**
     * Memory only; the value is stored by the next save().
     */
    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    /**
     * Clears the stored IV, then encrypts the current encryptedUserId with the keystore. On a
     * CryptoException it marks the keystore unusable and returns the empty string, so save()
     * writes the encrypted ID as it is. The empty string is also returned when the keystore is
     * already unusable.
     */
    private String loadUserIdKey() {
        String userIdKey = "";

        setKeystoreIv("");

        if (isKeystoreUsable()) {
            try {
                userIdKey = KeystoreCipher.getInstance().encrypt(encryptedUserId);
            } catch (CryptoException e) {
                setKeystoreUsable(false);
            }
        }

        return userIdKey;
    }

    /**
     * The decrypt status is set to SUCCESS, so getEncryptedUserId keeps the ID set here rather
     * than reading the stored one again before save().
     */
    public synchronized void setAccount(String userId, String encryptedUserId) {
        this.userId = userId;
        this.encryptedUserId = encryptedUserId;
        userIdKey = loadUserIdKey();
        KeystoreCipher.getInstance().setDecryptStatus(KeystoreCipher.DecryptStatus.SUCCESS);
        if (!userId.equals("")) {
            // Each non-empty user ID set here is reported to Crashlytics as a non-fatal exception.
            FirebaseCrashlytics.getInstance().recordException(new AppException("#226584:Survey log"));
        }
    }

    /**
     * Sets the status to NORMAL, so a later getEncryptedUserId reads and decrypts the stored value
     * again. Call save() first if the new ID should be the one returned.
     */
    public void setEncryptedUserId(String encryptedUserId) {
        this.encryptedUserId = encryptedUserId;
        userIdKey = loadUserIdKey();
        KeystoreCipher.getInstance().setDecryptStatus(KeystoreCipher.DecryptStatus.NORMAL);
    }

    // The names the start screen and the shelves use.

    /** True when a store account other than the sample user is set. */
    public boolean isLoggedIn() {
        return hasCorrectAccount();
    }

    public boolean isAccount() {
        return hasCorrectAccount();
    }

    public AccountStatus validateSetting() {
        return getAccountStatus();
    }

    /** The account's key for the store and the DRM registration; "" when it cannot be read. */
    public String getAuthKey() {
        // A CryptoException from the decrypt yields the empty string, so callers see the same
        // result for a failed decrypt as for no account.
        try {
            return getEncryptedUserId();
        } catch (CryptoException e) {
            return "";
        }
    }

    public String getUserIDKey() {
        return getAuthKey();
    }

    public String getAccountData() {
        return getUserId();
    }

    /** The Android keystore failed to encrypt the key (its dialog is due). */
    public boolean hasKeyError() {
        return shouldShowKeystoreErrorDialog();
    }

    /**
     * Persisted at once through setKeystoreEncryptErrDialog.
     */
    public void setKeyError(boolean keyError) {
        setKeystoreEncryptErrDialog(keyError);
    }

    /**
     * Memory only until save().
     */
    public void setNewRegistration(boolean newRegistration) {
        setNewUser(newRegistration);
    }

    /** After an app update: reads the account as stored by the earlier version. */
    public void migrateUserId() {
        load();
    }

    /** After an app update: stores the account again, the key encrypted by the keystore. */
    public void migrateAuthKey() {
        save();
    }
}
