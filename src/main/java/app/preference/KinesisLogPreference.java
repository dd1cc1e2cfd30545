/*
 * Keeps an app UUID and per-position JSON strings in KINESIS_LOG_PREFERENCE. The singleton is
 * created on the first getInstance call, which loads the UUID and issues and stores a new one when
 * none, or an empty one, is stored. JSON strings are keyed as json_string_ plus the position
 * number. initialize issues a fresh UUID and removes the entries at the two log-type positions
 * taken from KinesisLogger.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.shelf.KinesisLogger;
import app.util.DeviceUtil;

public class KinesisLogPreference {
	private static KinesisLogPreference instance;
	private String appUuid = null;
	public static KinesisLogPreference getInstance() {
		if (instance == null) {
			instance = new KinesisLogPreference();
			// Loading right after construction means getAppUuid returns the stored or newly issued
			// UUID from the first call on.
			instance.loadAppUuid();
		}
		return instance;
	}

	private KinesisLogPreference() {
	}

	public void removeJsonString(int position) {
		// Position 3, for example, maps to the key json_string_3; the removal is committed at
		// once.
		BLPreferenceManager.getInstance().removePref(
				"json_string_" + String.valueOf(position), 
				PrefFileType.KINESIS_LOG_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.KINESIS_LOG_PREFERENCE);
	}

	public String getAppUuid() {
		return appUuid;
	}

	public String getJsonString(int position) {
		// Returns an empty string when nothing is stored at that position.
		return BLPreferenceManager.getInstance().getString2(
				"json_string_" + String.valueOf(position), 
				"", 
				PrefFileType.KINESIS_LOG_PREFERENCE);
	}

	/**
	 * 保存済みのUUIDを読み込み、未設定なら新しく発行します.
	 */
	public void loadAppUuid() {
		appUuid = BLPreferenceManager.getInstance().getString2(
				"app_uuid", 
				null, 
				PrefFileType.KINESIS_LOG_PREFERENCE);
		// A null or empty stored value counts as missing. setAppUuid stores and commits the
		// generated UUID, so later loads keep it.
		if (appUuid == null || appUuid != null && appUuid.length() == 0) {
			// UUID発行.
			setAppUuid(DeviceUtil.generateUuid());
		}
	}

	// UUIDを再発行し、保存済みのログデータを削除
	public void initialize() {
		// The new UUID replaces the cached and stored one before the old log entries are removed.
		setAppUuid(DeviceUtil.generateUuid());
		removeJsonString(KinesisLogger.SYNC_LOG_TYPE);
		removeJsonString(KinesisLogger.NOSYNC_LOG_TYPE);
	}

	/**
	 * アプリのUUIDを設定します.
	 * @param uuid UUID
	 */
	public void setAppUuid(String uuid) {
		appUuid = uuid;
		BLPreferenceManager.getInstance().putString(
				"app_uuid", 
				appUuid, 
				PrefFileType.KINESIS_LOG_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.KINESIS_LOG_PREFERENCE);
	}

	public void setJsonString(String json, int position) {
		BLPreferenceManager.getInstance().putString(
				"json_string_" + String.valueOf(position), 
				json, 
				PrefFileType.KINESIS_LOG_PREFERENCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.KINESIS_LOG_PREFERENCE);
	}

    /** The memo of a reading statistics record: this app's id. */
    public String getMemo() {
        // Returns the cached UUID without rereading storage.
        return getAppUuid();
    }
}
