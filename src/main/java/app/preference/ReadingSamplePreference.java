/*
 * Shared instance with two values. One is a finish-reading-sample number in the shelf preference
 * file, which is -1 when unset or reset. The other is a last URL held in memory until saveLastUrl
 * writes and commits it.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;

public class ReadingSamplePreference {
    private static ReadingSamplePreference instance = new ReadingSamplePreference();
    private String lastUrl = "";

    private ReadingSamplePreference() {
    }

    public static ReadingSamplePreference getInstance() {
        return instance;
    }

    public int getFinishReadingSample() {
        return BLPreferenceManager.getInstance().getInt("finish_reading_sample", -1, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    public void resetFinishReadingSample() {
        setFinishReadingSample(-1);
    }

    public void setFinishReadingSample(int badge_id) {
        BLPreferenceManager.getInstance().putInt("finish_reading_sample", badge_id, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * Returns the empty string when setLastUrl was given null.
     */
    public String getLastUrl() {
        if (lastUrl != null) {
            return lastUrl;
        }

        return new String("");
    }

    public void setLastUrl(String url) {
        lastUrl = url;
    }

    public void saveLastUrl(Context context) {
        BLPreferenceManager.getInstance().putString("store_last_url", lastUrl, BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.SHELF_PREFERNCE);
    }
}
