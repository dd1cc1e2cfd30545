/*
 * Persists a revision number and a change flag, both as strings, in their own
 * SHELF_REVISION_PREFERENCE file through BLPreferenceManager. Nothing is cached, so every read
 * goes to the file.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * 版格納クラス
 *
 */
public class ShelfRevisionPreference {
    private final String revisionTag = "shelfRevision";
    private final String revisionNoKey = "revision_no";
    private final String changeFlagKey = "change_flg";
    private Context context = null;

    public ShelfRevisionPreference(Context context) {
        this.setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Empties the whole revision file and commits it, so getRevisions afterwards returns the
     * defaults.
     */
    public void clear() {
        BLPreferenceManager.getInstance().clearPrefs(PrefFileType.SHELF_REVISION_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_REVISION_PREFERENCE);
    }

    /**
     * Returns a new two-element array: index 0 is the revision number and index 1 the change flag.
     * Each falls back to "0", so a fresh or cleared file yields {"0", "0"}.
     */
    public String[] getRevisions() {
        String revision[] = new String[2];
        revision[0] = BLPreferenceManager.getInstance().getString2(this.revisionNoKey, "0", PrefFileType.SHELF_REVISION_PREFERENCE);
        revision[1] = BLPreferenceManager.getInstance().getString2(this.changeFlagKey, "0", PrefFileType.SHELF_REVISION_PREFERENCE);
        return revision;
    }

    public void setChangeFlag(String changeFlag) {
        BLPreferenceManager.getInstance().putString(this.changeFlagKey, changeFlag, PrefFileType.SHELF_REVISION_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_REVISION_PREFERENCE);
    }

    /**
     * Both values go out in one commit, so they are saved together.
     */
    public void saveRevision(String revisionNo, String changeFlag) {
        BLPreferenceManager.getInstance().putString(this.revisionNoKey, revisionNo, PrefFileType.SHELF_REVISION_PREFERENCE);
        BLPreferenceManager.getInstance().putString(this.changeFlagKey, changeFlag, PrefFileType.SHELF_REVISION_PREFERENCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_REVISION_PREFERENCE);
    }

}
