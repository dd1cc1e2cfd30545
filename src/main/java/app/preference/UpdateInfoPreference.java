/*
 * Caches the result of an update check in one shared instance: whether a newer version exists, its
 * version name, an update level, the release note, the update URL and the last check date. save
 * writes all six values to the SHELF_PREFERNCE file in one commit, load reads them back, and both
 * log every value. The setters change memory only, so a value set by the start screen reaches the
 * file only when save is called afterwards. The second group of methods are aliases that read or
 * write the same six fields under the start screen's names.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.LogUtil2;

/**
 * アップデート・メタ情報
 *
 */
public class UpdateInfoPreference {
    /** インスタンス */
    private static UpdateInfoPreference instance = new UpdateInfoPreference();

    /** 新しいバージョンあり */
    private boolean newSoftwareExists = false;
    /** 最新バージョン*/
    private String latestVersion = "";
    /** 更新レベル */
    private int updateLevel = 2;
    /** リリースノート */
    private String releaseNote = "";
    /** アップデートURL */
    private String updateUrl = "";
    /** バージョンチェック最終日 */
    private String versionCheckDate = "";

    /**
     * Private, so the eager instance returned by getInstance is the only one, and all callers
     * share its fields.
     */
    private UpdateInfoPreference() {
        // 外部から呼べないようにする
        super();
    }

    public static UpdateInfoPreference getInstance() {
        return instance;
    }

    /**
     * The keys are literal strings in the same file that ShelfDetailPreference uses, so any new
     * key added here must not clash with its names.
     */
    public void save(Context context) {
        BLPreferenceManager.getInstance().putBoolean("update_info_exist", this.newSoftwareExists, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putString("update_info_version", this.latestVersion, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putInt("update_info_level", this.updateLevel, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putString("update_info_note", this.releaseNote, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putString("update_info_url", this.updateUrl, PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putString("version_check_date", this.versionCheckDate, PrefFileType.SHELF_PREFERNCE);
        // One commit runs after all six puts, so the values are saved together.
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
        LogUtil2.logTagged("UpdateInfoPreference", "save setting to Preference.");
        LogUtil2.logTagged("UpdateInfoPreference", "  new software exist: " + this.newSoftwareExists);
        LogUtil2.logTagged("UpdateInfoPreference", "  latest version is: " + this.latestVersion);
        LogUtil2.logTagged("UpdateInfoPreference", "  update level is: " + this.updateLevel);
        LogUtil2.logTagged("UpdateInfoPreference", "  release note: " + this.releaseNote);
        LogUtil2.logTagged("UpdateInfoPreference", "  URL: " + this.updateUrl);
        LogUtil2.logTagged("UpdateInfoPreference", "  save versioncheckDate:: " + this.versionCheckDate);
    }

    public String getUpdateUrl() {
        return this.updateUrl;
    }

    public String getLatestVersion() {
        return this.latestVersion;
    }

    public int getUpdateLevel() {
        return this.updateLevel;
    }

    /**
     * Defaults match the field initialisers (false, empty strings and level 2), so loading from an
     * empty file leaves a fresh instance's values in place.
     */
    public void load(Context context) {
        this.newSoftwareExists = BLPreferenceManager.getInstance().getBoolean2("update_info_exist", false, PrefFileType.SHELF_PREFERNCE);
        this.latestVersion = BLPreferenceManager.getInstance().getString2("update_info_version", "", PrefFileType.SHELF_PREFERNCE);
        this.updateLevel = BLPreferenceManager.getInstance().getInt2("update_info_level", 2, PrefFileType.SHELF_PREFERNCE);
        this.releaseNote = BLPreferenceManager.getInstance().getString2("update_info_note", "", PrefFileType.SHELF_PREFERNCE);
        this.updateUrl = BLPreferenceManager.getInstance().getString2("update_info_url", "", PrefFileType.SHELF_PREFERNCE);
        this.versionCheckDate = BLPreferenceManager.getInstance().getString2("version_check_date", "", PrefFileType.SHELF_PREFERNCE);
        // Logging runs only after every field is read, so the log shows exactly what load
        // produced.
        LogUtil2.logTagged("UpdateInfoPreference", "get setting form Preference.");
        LogUtil2.logTagged("UpdateInfoPreference", "  new software exist: " + this.newSoftwareExists);
        LogUtil2.logTagged("UpdateInfoPreference", "  latest version is: " + this.latestVersion);
        LogUtil2.logTagged("UpdateInfoPreference", "  update level is: " + this.updateLevel);
        LogUtil2.logTagged("UpdateInfoPreference", "  release note: " + this.releaseNote);
        LogUtil2.logTagged("UpdateInfoPreference", "  URL: " + this.updateUrl);
        LogUtil2.logTagged("UpdateInfoPreference", "  versionCheckDate is: " + this.versionCheckDate);
    }

    public String getReleaseNote() {
        return this.releaseNote;
    }

    public String getVersionCheckDate() {
        return this.versionCheckDate;
    }

    public boolean isNewSoftwareExists() {
        return this.newSoftwareExists;
    }

    /**
     * These plain setters update memory only; call save to persist the values.
     */
    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setNewSoftwareExists(boolean newSoftwareExists) {
        this.newSoftwareExists = newSoftwareExists;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public void setUpdateLevel(int updateLevel) {
        this.updateLevel = updateLevel;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public void setVersionCheckDate(String versionCheckDate) {
        this.versionCheckDate = versionCheckDate;
    }

    // The names the start screen uses: the check date is versionCheckDate, the update code (the
    // download URL, "0" when there is none) updateUrl, the update type updateLevel, the version
    // name latestVersion, the detail releaseNote, an update being required newSoftwareExists.

    public String getCheckDate() {
        return getVersionCheckDate();
    }

    /**
     * Sets versionCheckDate, which getCheckDate and getVersionCheckDate read back and save writes
     * under version_check_date.
     */
    public void setCheckDate(String checkDate) {
        setVersionCheckDate(checkDate);
    }

    public boolean isUpdateRequired() {
        return isNewSoftwareExists();
    }

    /**
     * Returns the same flag as isUpdateRequired and isNewSoftwareExists.
     */
    public boolean hasUpdate() {
        return isNewSoftwareExists();
    }

    /**
     * Sets the same flag that hasUpdate reads.
     */
    public void setUpdateRequired(boolean required) {
        setNewSoftwareExists(required);
    }

    public String getUrl() {
        return getUpdateUrl();
    }

    /**
     * Writes updateUrl, so getUrl and getUpdateUrl both return this code.
     */
    public void setUpdateCode(String updateCode) {
        setUpdateUrl(updateCode);
    }

    public int getUpdateType() {
        return getUpdateLevel();
    }

    /**
     * Unboxes the Integer into setUpdateLevel, so a null argument throws NullPointerException.
     */
    public void setUpdateType(Integer updateType) {
        setUpdateLevel(updateType);
    }

    public String getVersion() {
        return getLatestVersion();
    }

    /**
     * Sets latestVersion, which getVersion returns.
     */
    public void setVersionName(String versionName) {
        setLatestVersion(versionName);
    }

    public String getMessage() {
        return getReleaseNote();
    }

    /**
     * Sets releaseNote, which getMessage and getReleaseNote both return.
     */
    public void setDetail(String detail) {
        setReleaseNote(detail);
    }
}
