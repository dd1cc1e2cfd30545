/*
 * Keeps one AES key in the Android keystore and uses it to turn strings into "iv:ciphertext"
 * Base64 text with AES/GCM, and back again. Callers reach the shared instance through getInstance
 * and call initializeIfNeeded first. That call generates the key on first use or loads the stored
 * one, gated by a keystore-usable flag in AccountManager. Each successful encrypt also writes its
 * IV to AccountManager, so values without an inline IV can still be decrypted. The outcomes of key
 * setup, encryption and decryption are kept in status fields that callers query through
 * hasKeyStatus and hasDecryptStatus.
 */
package app.shelf;

import app.dialog.ErrorDialog;
import app.exception.CryptoException;

import app.preference.AccountManager;
import app.util.LogUtil2;
import app.util.StringUtils;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeystoreCipher extends BaseDao {


    /**
     * Created lazily by the synchronized getInstance; the constructor is public, so separate
     * instances with their own status fields can still be made.
     */
    private static KeystoreCipher instance;
    /**
     * The key is looked up and generated only under this alias, so changing it makes a new key
     * appear and leaves values encrypted under the old one undecryptable.
     */
    private final String keyAlias = "telbevo_android_keystore_alias";
    private SecretKey secretKey;
    /** Set once initialize has run; clear() resets it. */
    private boolean initialized = false;
    /**
     * Each status holds only the outcome of the latest call that sets it, and NORMAL means nothing
     * has set it yet.
     */
    private KeyStatus keyStatus = KeyStatus.NORMAL;
    private DecryptStatus decryptStatus = DecryptStatus.NORMAL;
    private EncryptStatus encryptStatus = EncryptStatus.NORMAL;
    protected ErrorDialog cipherHolder = null;

    public enum KeyStatus {
        NORMAL, // 未処理
        UNUSABLE, // 端末がAndroidKeyStoreを使えない
        SUCCESS, // 鍵の生成・読み込み完了
        FAILED_GENERATE_KEY, // 鍵の生成に失敗
        FAILED_GENERATE_KEY_FIRST, // 期初に鍵の生成に失敗
    }

    public enum EncryptStatus {
        NORMAL,  // 未処理
        SUCCESS, // 暗号化成功
        FAILED_ENCRYPT, // 暗号化失敗
    }

    public enum DecryptStatus {
        NORMAL,  // 未処理
        SUCCESS, // 復号化成功
        FAILED_DECRYPT // 復号化失敗
    }

    /**
     * コンストラクタ
     */
    public KeystoreCipher() {}

    /**
     * AndroidKeyStoreから鍵の読み込み試行
     * @return 結果
     */
    private boolean loadExistingKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password, so null is passed.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (keyStore.containsAlias(keyAlias)) {
            // The null protection parameter suits keystore entries, and the cast assumes the alias
            // holds a secret key, as createKeyIfMissing creates it.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, null);
            if (entry != null) {
                secretKey = entry.getSecretKey();
                keyStatus = KeyStatus.SUCCESS;
                return true;
            }
        }
        // False covers both a missing alias and a null entry, and in both cases secretKey and
        // keyStatus keep their previous values.
        return false;
    }

    /**
     * AndroidKeyStoreで鍵を保持
     */
    private void createKeyIfMissing() {
        try {
            // AndroidKeyStoreに鍵の生成を許可されていない
            if(!AccountManager.getInstance().isKeystoreUsable()){
                // Returns before touching the keystore, so no key is loaded or generated here, and
                // callers can detect this through hasKeyStatus(UNUSABLE).
                keyStatus = KeyStatus.UNUSABLE;
                return;
            }

            // Loading is tried before generating, so an existing key is reused and data encrypted
            // with it stays decryptable.
            if (loadExistingKey()) return; // すでに鍵が存在する場合

            // 鍵のスペック定義
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // GCM with no padding matches the "AES/GCM/NoPadding" transformation in encrypt and
            // decrypt; a change here must be made there as well.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build();

            // KeyGenerator に設定を適用して初期化
            keyGen.init(spec);

            // 鍵を生成して取得
            secretKey = keyGen.generateKey();
            // 成功したらAccountManagerの暗号化可否をtrueにする
            AccountManager.getInstance().setKeystoreUsable(true);
            keyStatus = KeyStatus.SUCCESS;
        } catch (NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | IOException
                | UnrecoverableEntryException | KeyStoreException
                | CertificateException e) {
            // Every checked failure from loading or generating ends up here. A stored IV exists
            // only after some encrypt has reached doFinal, so it separates a later failure from
            // one on first setup.
            LogUtil2.logExceptionDetail(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // すでにIVが保存されている場合は期初では無い
            if(!StringUtils.isEmpty(AccountManager.getInstance().getKeystoreIv())){
                keyStatus = KeyStatus.FAILED_GENERATE_KEY;
                return;
            }
            // Only a failure before any IV exists turns the usable flag off, so later
            // initialisations stop at the UNUSABLE check instead of retrying generation.
            AccountManager.getInstance().setKeystoreUsable(false);
            keyStatus = KeyStatus.FAILED_GENERATE_KEY_FIRST;
        }
    }

    // -------------------------------------
    // シングルトンインスタンス取得
    // -------------------------------------
    public static synchronized KeystoreCipher getInstance() {
        if (instance == null) {
            instance = new KeystoreCipher();
        }
        return instance;
    }

    // -------------------------------------
    // BaseDao Override
    // -------------------------------------
    /**
     * 初期化
     * @param context コンテキスト
     */
    @Override
    public void initialize(Context context) {
        // The key is loaded or created after BaseDao's setup. initialized is set even when that
        // fails, so initializeIfNeeded will not retry until clear() is called.
        super.initialize(context);
        createKeyIfMissing();
        initialized = true;
    }

    /**
     * Forgets the loaded key and the context (at app end); the next initializeIfNeeded loads
     * them again.
     */
    public void clear() {
        secretKey = null;
        context = null;
        initialized = false;
    }

    // -------------------------------------
    // 暗号化・複合化
    // -------------------------------------
    /**
     * 暗号化
     *
     * @param plainText プレーンテキスト
     * @return 暗号化されたテキスト
     */
    public String encrypt(String plainText) throws CryptoException {
        // 空文字の場合そのまま返す
        if(StringUtils.isEmpty(plainText)){
            // Input that StringUtils.isEmpty accepts comes back unchanged, so it is never
            // encrypted and no IV is stored.
            return plainText;
        }

        // The result of loadExistingKey is ignored, so with no entry secretKey keeps the value
        // from initialisation, and a null key makes cipher.init throw into the catch. With no spec
        // given, init creates a fresh IV, which is stored only after doFinal succeeds, so a failed
        // encryption leaves the stored IV unchanged.
        try {
            // 鍵の読み込み
            loadExistingKey();

            // 暗号化に使用するアルゴリズムの指定
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 暗号を指定して暗号化の設定
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // IV(初期化ベクトル)を保存（後で復号化時に必要）
            byte[] iv = cipher.getIV();
            // 文字列をバイト列に変換して暗号化
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // 初期化ベクトルを保存
            storeIv(iv);

            // 暗号化成功
            encryptStatus = EncryptStatus.SUCCESS;
            // 暗号化した文字列をBase64にエンコード; the IV goes before it ("iv:ciphertext"), so
            // each value decrypts with its own IV once a later encryption has stored another.
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // 平文は送らず長さのみ記録する
            FirebaseCrashlytics.getInstance().setCustomKey("encrypt target text length", plainText.length());
            encryptStatus = EncryptStatus.FAILED_ENCRYPT;
            AccountManager.getInstance().setKeystoreEncryptErrDialog(true); // ダイアログの表示状態を保存
            // encryptStatus is FAILED_ENCRYPT and the dialog flag is set before the wrapped cause
            // reaches the caller.
            throw new CryptoException(e);
        }
    }

    /**
     * Reverses storeIv with the same DEFAULT Base64 flags and yields the IV of the most recent
     * successful encrypt; decrypt uses it only for text without ':'.
     */
    public byte[] loadIv() {
        // AccountManagerを経由してIVをByte[]で取得
        return Base64.decode(AccountManager.getInstance().getKeystoreIv(), Base64.DEFAULT);
    }

    /**
     * 複合化
     *
     * @param encryptedText 暗号化された文字列
     * @return 復号された文字列
     * @throws CryptoException 暗号化機能内で発生したエラー
     */
    public String decrypt(String encryptedText) throws CryptoException {
        LogUtil2.logTd("AndroidKeyStore", "encryptText : " + encryptedText);
        // 空文字の場合そのまま返す
        if(StringUtils.isEmpty(encryptedText)){
            return encryptedText;
        }

        try {
            // 鍵の読み込み
            loadExistingKey();

            // 暗号化に使用したアルゴリズムを指定
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A value stored before the IV went with it has no ':' (not in Base64) and takes the
            // stored IV.
            int separator = encryptedText.indexOf(':');
            // For "AAAA:BBBB" separator is 4, so the IV comes from "AAAA" and the ciphertext from
            // "BBBB". With no ':' separator is -1, so substring(separator + 1) below takes the
            // whole text.
            byte[] iv = separator < 0 ? loadIv() : Base64.decode(encryptedText.substring(0, separator), Base64.NO_WRAP);
            // 復号化時のスペックを定義
            GCMParameterSpec spec = new GCMParameterSpec(128, iv); // 128-bit auth tag
            // 暗号を指定して復号化の設定
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);

            byte[] plainText = cipher.doFinal(Base64.decode(encryptedText.substring(separator + 1), Base64.NO_WRAP));

            decryptStatus = DecryptStatus.SUCCESS;
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
            FirebaseCrashlytics.getInstance().setCustomKey("decrypt target text", encryptedText);
            FirebaseCrashlytics.getInstance().recordException(e);
            // A wrong IV, a different key and altered text all fail the GCM tag check in doFinal
            // and end here as FAILED_DECRYPT.
            decryptStatus = DecryptStatus.FAILED_DECRYPT;
            throw new CryptoException(e);
        }
    }

    // -------------------------------------
    // Checkメソッド
    // -------------------------------------
    public boolean hasDecryptStatus(DecryptStatus expectedStatus) {
        return decryptStatus == expectedStatus;
    }

    public boolean hasKeyStatus(KeyStatus expectedStatus) {
        return keyStatus == expectedStatus;
    }

    // -------------------------------------------
    // 暗号化・復号化機能を利用する前に呼び出す
    // -------------------------------------------
    public void initializeIfNeeded(Context context) {
        // Runs the full initialize once per instance, until clear() resets the flag.
        if(!initialized){
            initialize(context);
        }
    }

    // -------------------------------------
    // 初期化ベクトル保存
    // -------------------------------------
    public void storeIv(byte[] iv) {
        // AccountManagerに保存
        AccountManager.getInstance().setKeystoreIv(Base64.encodeToString(iv, Base64.DEFAULT));
    }

    /**
     * The setters let callers overwrite a recorded outcome, for instance back to NORMAL; nothing
     * in this class resets a status to NORMAL itself.
     */
    public void setDecryptStatus(DecryptStatus decryptStatus) {
        this.decryptStatus = decryptStatus;
    }

    public void setKeyStatus(KeyStatus keyStatus) {
        this.keyStatus = keyStatus;
    }
}
