package jp.telbevo.reader.main;

import app.model.ShelfInfo;

/**
 * The store's answer to the version inquiry, as the boot screen reads it: the update code is the
 * store's download URL, "0" when there is no update; update type "0" is a forced update.
 */
public class AppVersionInfo {
    private final String updateType;
    private final String updateCode;
    private final String versionName;
    private final String detail;

    public AppVersionInfo(String updateType, String updateCode, String versionName, String detail) {
        this.updateType = updateType;
        this.updateCode = updateCode;
        this.versionName = versionName;
        this.detail = detail;
    }

    /** An update exists when the store's latest version is not the installed one. */
    static AppVersionInfo from(ShelfInfo info, String installedVersion) {
        String latest = info.getLatestVersion();
        boolean update = latest != null && !latest.isEmpty() && installedVersion != null && !latest.equals(installedVersion);
        return new AppVersionInfo(info.getUpdateLevel(), update ? info.getDownloadUrl() : "0", latest, info.getReleaseNotes());
    }

    public String getUpdateType() {
        return updateType;
    }

    public String getUpdateCode() {
        return updateCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDetail() {
        return detail;
    }
}
