/*
 * Holds app environment values in mutable fields: a name, a version number, a path, a user id,
 * four directories and a count. A second set of getters reads the same fields under other names,
 * and several of them share one field. For example, getRootDirectory and getContentsDir both
 * return dataDir, and getCount and getStatusBarType both return count.
 */
package app.model;

import java.io.File;

public class StorageInfo implements AdapterCallback {

    private String name;
    private int version;
    private String path;
    private String userId;
    private File dataDir;
    private File cacheDir;
    private File tempDir;
    private File backupDir;
    private int count;

    /**
     * Strings start empty and directories null, so each directory getter and its alias return null
     * until the matching setter runs.
     */
    public StorageInfo() {
        name = "";
        version = 0;
        path = "";
        userId = "";
        dataDir = null;
        cacheDir = null;
        tempDir = null;
        backupDir = null;
        count = 0;
    }

    public String getUserId() {
        return userId;
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public File getBackupDir() {
        return backupDir;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public File getTempDir() {
        return tempDir;
    }

    public String getPath() {
        return path;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDataDir(File dataDir) {
        this.dataDir = dataDir;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void setBackupDir(File backupDir) {
        this.backupDir = backupDir;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * path has no setter of its own; this copies the current userId into it. Call it after
     * setUserId, and call it again if userId changes later, since path does not follow userId on
     * its own.
     */
    public void applyUserId() {
        path = getUserId();
    }

    // The names the app uses for the values CommonEnvironment.getEnvironmentModel fills in:
    // versionName in name, versionCode in version, the Android ID in userId and path, the books
    // in dataDir, the downloads in cacheDir, the thumbnails in tempDir, the fonts in backupDir,
    // the navigation bar height in count.

    public int getVersionCode() {
        return version;
    }

    /** The app's version name. */
    public String getCurrentActivity() {
        return name;
    }

    /**
     * Returns path, which stays empty until applyUserId has run.
     */
    public String getTerminalId() {
        return path;
    }

    public String getKey() {
        return userId;
    }

    public File getRootDirectory() {
        return dataDir;
    }

    public File getContentsDir() {
        return dataDir;
    }

    public File getTmpDir() {
        return cacheDir;
    }

    public File getCacheRootDir() {
        return tempDir;
    }

    public File getFontDirectory() {
        return backupDir;
    }

    /**
     * Writes count, so getCount and getStatusBarType return this height afterwards.
     */
    public void setNavigationBarHeight(int height) {
        count = height;
    }

    public int getStatusBarType() {
        return count;
    }
}
