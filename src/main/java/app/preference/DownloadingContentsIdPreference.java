/*
 * Keeps the list of content IDs being downloaded in its own preference file, one ID per key, named
 * dl_contents_id_ plus a zero-based index. The indices are kept dense. Reading repairs gaps and
 * empty values by rewriting the list, removing an ID shifts the later entries down, and adding
 * appends at the next index after a duplicate check.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.util.LogUtil2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadingContentsIdPreference {
	private Context context;

	private static DownloadingContentsIdPreference instance;

	private String keyPrefix = "dl_contents_id";
	private final String infoKey = "dlContentsIdInfo";

	private static String emptyValue = "";

	public DownloadingContentsIdPreference(Context context) {
		this.context = context;
	}

	/**
	 * Keeps the first instance; the context passed on later calls is ignored.
	 */
	public static DownloadingContentsIdPreference getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadingContentsIdPreference(context);
		}

		return instance;
	}

	public List getDownloadingContentsIds() {
		List contentsids = new ArrayList();
		Map all = BLPreferenceManager.getInstance().getAll(BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);

		boolean invalid = false;

		int i = 0;
		// Walks the indices until as many IDs are collected as the file holds. Each missing or
		// empty slot is dropped from the map, so the loop ends. Example: keys _0 = a and _2 = b
		// give a at 0, a gap at 1 and b at 2, then the loop stops with [a, b].
		while (contentsids.size() < all.size()) {
			String str = (String)all.get(keyPrefix + "_" + i);
			if ((str != null) && (!str.equals(emptyValue))) {
				contentsids.add(str);
			} else {
				invalid = true;
				LogUtil2.logForced("getDownloadingContentsId error Key:" + keyPrefix + "_" + i);
				LogUtil2.logDebug("DownloadingContentsId:" + all.toString());
				all.remove(keyPrefix + "_" + i);
			}
			i++;
		}

		// データ補正
		if (invalid) {
			// After a gap or an empty value, the file is cleared and rewritten from index 0, so
			// [a, b] above is stored as _0 and _1.
			BLPreferenceManager.getInstance().clearPrefs(BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
			for (i = 0; i < contentsids.size(); i++) {
				BLPreferenceManager.getInstance().putString(keyPrefix + "_" + i, (String)contentsids.get(i), BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
			}

			BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
		}

		return contentsids;
	}


	/**
	 * Removes only the first matching ID, then moves every later key down one index. Example:
	 * removing b from [a, b, c] removes _1, moves _2 = c to _1, and stops moving because _3 is
	 * absent.
	 */
	public void removeDownloadingContentsId(String contentsId) {
		List contentsIds = getDownloadingContentsIds();

		for (int i = 0; i < contentsIds.size(); i++) {
			if (((String)contentsIds.get(i)).equals(contentsId)) {
				BLPreferenceManager.getInstance().removePref(keyPrefix + "_" + i, BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
				for (int j = i; j < contentsIds.size() ; j++) {
					String nextContentsId = BLPreferenceManager.getInstance().getString(keyPrefix + "_" + (j + 1),emptyValue, BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);

					if ((nextContentsId != null) && (!nextContentsId.equals(emptyValue))) {
						BLPreferenceManager.getInstance().putString(keyPrefix + "_" + j, nextContentsId, BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
						BLPreferenceManager.getInstance().removePref(keyPrefix + "_" + (j + 1), BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
					}
				}

				BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
				break;
			}
		}
	}


	/**
	 * Does nothing when the ID is already listed. Otherwise the ID is written at index size, right
	 * after the last entry, because the list read back has no gaps.
	 */
	public void addDownloadingContentsId(String contentsId) {

		List contentsIds = getDownloadingContentsIds();

		int i = 0;
		for (i = 0; i < contentsIds.size(); i++) {
			if ((contentsIds.get(i)).equals(emptyValue))  {
				break;
			} else if (((String)contentsIds.get(i)).equals(contentsId)) {
				return;
			}
		}

		BLPreferenceManager.getInstance().putString(keyPrefix + "_" + i, contentsId, BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.DL_CONTENTS_ID_PREFERENCE);
	}
}
