/*
 * Keeps the shelf's latest error state in the shelf preference file through BLPreferenceManager:
 * the most recent error code, a code for push delivery, a WebView-update flag and a need-login
 * flag. Getters read the file on every call instead of caching. Each setter puts its value and
 * then commits the same file type. saveErrorCode stores a code only when isKnownErrorCode accepts
 * it, or stores null to clear it, while the push-device code is written without that filter. The
 * short methods at the end only forward to the methods above.
 */
package app.preference;

import app.shelf.BLPreferenceManager;

/**
 * エラーの状態を保存する.
 *
 */
public class ErrorStateStore {
    /**インスタンス. */
    private static ErrorStateStore instance = new ErrorStateStore();

    /**
     * インスタンスの取得.
     * @return インスタンス
     */
    public static ErrorStateStore getInstance() {
        // The single instance is created when the class loads, so this never returns null. The
        // class keeps the default public constructor, so other instances can exist, but they all
        // read and write the same keys.
        return instance;
    }

    /**
     * 保存対象のエラーコードかどうか.
     *
     * @param errorCode チェックするエラーコード
     * @return true 保存対象 false 保存対象外
     */
    public boolean isKnownErrorCode(String errorCode) {
        // Null and empty input return false before parsing, because Integer.parseInt would throw
        // on both.
        if (errorCode == null || errorCode.length() == 0) {
            return false;
        }
        // The code is compared as a number, not as text, so "010005" is accepted like "10005". A
        // non-numeric string such as "abc" makes parseInt throw NumberFormatException, which is
        // not caught here and reaches the caller, saveErrorCode included.
        int codeNumber = Integer.parseInt(errorCode);
        // The input must match one of a fixed list of eight codes; any other number returns false.
        return (codeNumber == 10005)
        		|| (codeNumber == 10010)
        		|| (codeNumber == 10600)
        		|| (codeNumber == 10605)
        		|| (codeNumber == 21001)
        		|| (codeNumber == 30000)
                || (codeNumber == 10602)
                || (codeNumber == 10603);
    }

    /**
     * 直近のエラーコード取得.
     * @return 直近のエラーコード
     */
    public String getErrorCode() {
        // Returns null when nothing has been stored yet, and also after saveErrorCode was last
        // given null.
        return BLPreferenceManager.getInstance().getString2("error_code",
        		null,
        		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * プッシュ配信用のエラーコード取得.
     * @return プッシュ配信用エラーコード
     */
    public String getErrorCodePushDevice() {
        // Null when never set; setErrorCodePushDevice stores any string here, unfiltered.
        return BLPreferenceManager.getInstance().getString2("error_code_push_device",
        		null,
        		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * WebViewを更新させるエラーか.
     * @return true WebViewを更新させるエラー false WebViewを更新させるエラーでない
     */
    public boolean isErrorWebviewUpdate() {
        return BLPreferenceManager.getInstance().getBoolean2("error_webview_update",
        		false,
        		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 要認証フラグ.
     * @return 要認証フラグ
     */
    public boolean isErrorNeedLogin() {
        return BLPreferenceManager.getInstance().getBoolean2("error_need_login",
        		false,
        		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * 要認証フラグを保存.
     * @param isErrorNeedLogin 保存する要認証フラグ
     */
    public void setErrorNeedLogin(boolean isErrorNeedLogin) {
        // Every setter in this class pairs its put with commitPrefs on the same file type, in this
        // order.
        BLPreferenceManager.getInstance().putBoolean("error_need_login",
        		isErrorNeedLogin,
        		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * エラーコード保存.
     * @param errorCode 保存するエラーコード
     * @return true 保存した false 保存対象外
     */
    public boolean saveErrorCode(String errorCode) {
        // success stays false for null, empty and unknown codes.
        boolean success = false;
        // Example: "10600" is stored and the method returns true. "99999" returns false and leaves
        // the previously stored code in place, so getErrorCode still returns the old value.
        if (isKnownErrorCode(errorCode)) {
        	// 既知のエラーコードの場合、エラーコードを保存
            BLPreferenceManager.getInstance().putString("error_code",
            		errorCode,
            		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
            BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
            success = true;
        } else {
            // Only null clears the stored code; an empty string is not null, so it leaves the
            // stored code as it was.
            if (errorCode == null) {
            	// errorCodeがnullの場合、保存先をnullに上書きしておく
                BLPreferenceManager.getInstance().putString("error_code", null, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
                BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
            }
        }

        return success;
    }

    /**
     * プッシュ配信用のエラーコード保存.
     * @param errorCode 保存するエラーコード
     */
    public void setErrorCodePushDevice(String errorCode) {
        // There is no isKnownErrorCode check here: any string, null included, is written under the
        // push-device key.
        BLPreferenceManager.getInstance().putString("error_code_push_device",
        		errorCode,
        		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * WebView更新フラグを保存.
     * @param isErrorWebviewUpdate WebView更新フラグ
     */
    public void setErrorWebviewUpdate(boolean isErrorWebviewUpdate) {
        BLPreferenceManager.getInstance().putBoolean("error_webview_update",
        		isErrorWebviewUpdate,
        		BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * This method and the three below only forward to the methods above, so they use the same
     * keys, defaults and filter.
     */
    public String getLastErrorCode() {
        return getErrorCode();
    }

    public boolean isKnownCode(String errorCode) {
        return isKnownErrorCode(errorCode);
    }

    public boolean isWebViewUpdateError() {
        return isErrorWebviewUpdate();
    }

    public void setWebViewUpdateError(boolean isErrorWebviewUpdate) {
        setErrorWebviewUpdate(isErrorWebviewUpdate);
    }
}
