/*
 * Holds the Marlin BB registration in the DRM license preference file through BLPreferenceManager:
 * a registered flag, a service ID and a user ID, each under its own key. Getters read the file on
 * every call, with false or empty-string defaults. Each setter puts its value and commits.
 * clearBbRegistry, also reached through clear, resets all three values by calling those setters in
 * turn.
 */
package app.preference;

import app.shelf.BLPreferenceManager;

/**
 * Marlin BB登録状態. 
 *
 */
public class MarlinBbRegistry {

    /**
     * Created when the class loads; the private constructor makes getInstance the only way to
     * obtain it.
     */
    private static MarlinBbRegistry _instance = new MarlinBbRegistry();

    /**
     * シングルトンインスタンス.
     *
     * @return シングルトンインスタンス
     */
    public static MarlinBbRegistry getInstance() {
        // Recreates the instance if the field is ever null, so callers always receive a non-null
        // object.
        if (null == _instance) {
            _instance = new MarlinBbRegistry();
        }

        return _instance;
    }

    private MarlinBbRegistry() {
    }

    /**
     * Marlin BB登録状態(true:登録済み、false:未登録). 
     *
     * @return Marlin BB登録状態
     */
    public boolean isBbRegistered() {
        // The key is read with the exact spelling "marlin_bb_registed", and setBbRegistered writes
        // that same spelling, so the two must change together.
        return BLPreferenceManager.getInstance().getBoolean2(
                "marlin_bb_registed", false, BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
    }

    /**
     * Marlin BBサービスID. 
     *
     * @return Marlin BBサービスID
     */
    public String getBbServiceId() {
        return BLPreferenceManager.getInstance().getString2(
                "marlin_bb_service_id", "", BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
    }

    /**
     * Marlin BB会員ID. 
     *
     * @return Marlin BB会員ID
     */
    public String getBbUserId() {
        return BLPreferenceManager.getInstance().getString2(
                "marlin_bb_user_id", "", BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
    }

    /**
     * Marlin BB登録情報クリア. 
     */
    public void clearBbRegistry() {
        // Three separate put-and-commit rounds. Afterwards the getters return false, "" and "",
        // the same values a device that never registered reads from the defaults.
        setBbRegistered(false);
        setBbServiceId("");
        setBbUserId("");
    }

    /**
     * Marlin BB登録状態(true:登録済み、false:未登録)設定. 
     *
     * @param isRegistered Marlin BB登録状態
     */
    public void setBbRegistered(final Boolean isRegistered) {
        BLPreferenceManager.getInstance().putBoolean(
                "marlin_bb_registed", isRegistered, BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
    }

    /**
     * Marlin BBサービスID設定. 
     *
     * @param serviceId Marlin BBサービスID
     */
    public void setBbServiceId(final String serviceId) {
        BLPreferenceManager.getInstance().putString(
                "marlin_bb_service_id", serviceId, BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
    }

    /**
     * Marlin BB会員ID設定. 
     *
     * @param userId Marlin BB会員ID
     */
    public void setBbUserId(final String userId) {
        BLPreferenceManager.getInstance().putString(
                "marlin_bb_user_id", userId, BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.DRM_LICENSE_PREFERNCE);
    }

    /**
     * Same effect as clearBbRegistry.
     */
    public void clear() {
        clearBbRegistry();
    }
}
