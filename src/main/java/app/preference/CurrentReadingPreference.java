/*
 * Tracks which content is being read, along with a remove flag for it. Every call reads or writes
 * the current-reading preference file directly, with no cached copy.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;

public class CurrentReadingPreference {
	private final String currentReadingBookKey = "currentReadingBook";
	private final String contentsIdKey = "contents_id";
	private final String removeFlagKey = "remove_flg";

	private Context context = null;

	public CurrentReadingPreference(Context context) {
		setContext(context);
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Drops every key in the file and commits, so afterwards getContentsId returns null and
	 * isRemoveFlag returns false.
	 */
	public void clear() {
		BLPreferenceManager.getInstance().clearPrefs(BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
	}

	/**
	 * Returns null, not an empty string, when no ID is stored.
	 */
	public String getContentsId() {
		return BLPreferenceManager.getInstance().getString(contentsIdKey, null, BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
	}

	public boolean isRemoveFlag() {
		return BLPreferenceManager.getInstance().getBoolean(removeFlagKey, false, BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
	}

	/**
	 * The flag is removed before the new ID is written, in the same commit, so a newly set content
	 * never inherits the remove flag of the previous one.
	 */
	public void setContentsId(String contentsId) {
		BLPreferenceManager.getInstance().removePref(removeFlagKey, BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
		BLPreferenceManager.getInstance().putString(contentsIdKey, contentsId, BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
	}

	public void setRemoveFlag(boolean removeFlag) {
		BLPreferenceManager.getInstance().putBoolean(removeFlagKey, removeFlag, BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.CURRENT_READING_PREFERENCE);
	}

}
