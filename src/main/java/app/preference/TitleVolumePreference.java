/*
 * Records, for each book id, the hour in which that book's data was last marked updated, and
 * reports it as stale once the current hour differs. Timestamps are stored as formatted strings in
 * the TITLE_VOLUME_PREFERENCE file, truncated to the hour by the format pattern.
 */
package app.preference;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * 多階層メタ情報
 *
 */
public class TitleVolumePreference {
    private static TitleVolumePreference instance = new TitleVolumePreference();
    /**
     * Minutes and seconds are fixed to 00, so 14:05 and 14:59 on the same day produce the same
     * string ending in 14:00:00.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:00:00");

    public static TitleVolumePreference getInstance() {
        return instance;
    }

    public String getTimestamp(String bookId) {
        return BLPreferenceManager.getInstance().getString2(bookId, "1970-01-01 00:00:00", PrefFileType.TITLE_VOLUME_PREFERENCE);
    }

    public boolean isExpired(String bookId) {
        Date nowTime = new Date();
        String nowTimestamp = dateFormat.format(nowTime);

        // Worked case: saved at 14:05 and checked at 14:59, the strings are equal and the result
        // is false; checked at 15:00, the result is true. A book that was never saved reads the
        // 1970 default and counts as expired.
        return !this.getTimestamp(bookId).equals(nowTimestamp);
    }

    public void remove(String bookId) {
        BLPreferenceManager.getInstance().removePref(bookId, PrefFileType.TITLE_VOLUME_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.TITLE_VOLUME_PREFERENCE);
    }

    public void clearAll() {
        BLPreferenceManager.getInstance().clearPrefs(PrefFileType.TITLE_VOLUME_PREFERENCE);
    }

    public void saveTimestamp(String bookId) {
        Date nowTime = new Date();
        String nowTimestamp = dateFormat.format(nowTime);

        BLPreferenceManager.getInstance().putString(bookId, nowTimestamp, PrefFileType.TITLE_VOLUME_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.TITLE_VOLUME_PREFERENCE);
    }

    public boolean needsUpdate(String bookId) {
        return isExpired(bookId);
    }

    public void markUpdated(String bookId) {
        saveTimestamp(bookId);
    }
}
