/*
 * Stores home-shelf settings across two preference files. The recommendation strings, the submenu
 * badge and the reboot-dialog flag live in HOME_SHELF_PREFERNCE, while the first-sync flag and
 * both failure flags live in SHELF_PREFERNCE. Each setter puts one value and commits its file at
 * once. Most getters read storage on every call. The exception is the first-sync flag, which is
 * read once when the lazily created singleton is built and afterwards changes only through
 * setFirstSyncComplete.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

public class HomePreference {
	/**
	 * Created on the first getInstance call.
	 */
	private static HomePreference instance;

	// プロパティ
	private boolean firstSyncComplete = false;


	// コンストラクタ
	private HomePreference() {
		// Read only here, so isFirstSyncComplete does not see a value that other code writes to
		// storage after construction.
		firstSyncComplete = 
				BLPreferenceManager.getInstance().getBoolean2(
						"home_first_sync_complete", 
						false, 
						PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * インスタンス取得
	 */
	public static HomePreference getInstance() {
		if (instance == null) {
			instance = new HomePreference();
		}
		return instance;
	}

	/**
	 * 0円見本を取得します.
	 * 
	 * @return 0円見本
	 */
	public String getFreeRecommends() {
		// An empty string means no value is stored.
		return BLPreferenceManager.getInstance().getString2(
				"home_free_recommends", 
				"", 
				PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * カスタマイズ設定を取得します.
	 * @return カスタマイズ設定
	 */
	public String getCustomize() {
		return BLPreferenceManager.getInstance().getString2(
				"home_customize", 
				"", 
				PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * プライム限定を取得します.
	 * 
	 * @return プライム限定
	 */
	public String getPrimeFree() {
		return BLPreferenceManager.getInstance().getString2(
				"home_prime_free", 
				"", 
				PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * サブメニューにバッジを付けるか否か.
	 * 
	 * @return バッジを付ける場合にtrue
	 */
	public boolean isSubmenuBadge() {
		return BLPreferenceManager.getInstance().getBoolean2(
				"home_submenu_badge", 
				false, 
				PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * firstSyncCompleteを取得。
	 */
	public boolean isFirstSyncComplete() {
		return firstSyncComplete;
	}
	/**
	 * 再起動勧誘表示か否かを獲得します.
	 * @return 再起動勧誘を表示する場合にtrue
	 */
	public boolean isRebootDialogForError() {
		return BLPreferenceManager.getInstance().getBoolean2(
				"home_reboot_dialog_for_error", 
				false, 
				PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * サブメニューのバッジ表示を設定します.
	 * 
	 * @param b バッジを付ける場合にtrue
	 */
	public void setSubmenuBadge(boolean b) {
		BLPreferenceManager.getInstance().putBoolean(
				"home_submenu_badge", 
				b, 
				PrefFileType.HOME_SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * firstSyncComplete
	 * 
	 * @param b 初回同期が完了した場合にtrue
	 */
	public void setFirstSyncComplete(final boolean b) {
		// Updates the cached field as well as storage, keeping isFirstSyncComplete in step.
		firstSyncComplete = b;
		BLPreferenceManager.getInstance().putBoolean(
				"home_first_sync_complete", 
				b, 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * 無料読書の失敗フラグを設定します.
	 * 
	 * @param b 失敗した場合にtrue
	 */
	public void setFailedFreereading(final boolean b) {
		// Written to SHELF_PREFERNCE, not the home-shelf file; hasSyncFailure reads it from that
		// same file.
		BLPreferenceManager.getInstance().putBoolean(
				"home_failed_freereading", 
				b, 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * 0円見本の設定.
	 * 
	 * @param value 0円見本
	 */
	public void setFreeRecommends(final String value) {
		BLPreferenceManager.getInstance().putString(
				"home_free_recommends", 
				value, 
				PrefFileType.HOME_SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * customize
	 * 
	 * @param value カスタマイズ設定
	 */
	public void setCustomize(final String value) {
		BLPreferenceManager.getInstance().putString(
				"home_customize", 
				value, 
				PrefFileType.HOME_SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * プライム限定の設定.
	 * 
	 * @param value プライム限定
	 */
	public void setPrimeFree(final String value) {
		BLPreferenceManager.getInstance().putString(
				"home_prime_free", 
				value, 
				PrefFileType.HOME_SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * 再起動勧誘表示か否かを設定します.
	 * @param b 表示する場合にtrue
	 */
	public void setRebootDialogForError(boolean b) {
		BLPreferenceManager.getInstance().putBoolean(
				"home_reboot_dialog_for_error", 
				b, 
				PrefFileType.HOME_SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.HOME_SHELF_PREFERNCE);
	}

	/**
	 * おすすめの失敗フラグを設定します.
	 * 
	 * @param b 失敗した場合にtrue
	 */
	public void setFailedRecommend(final boolean b) {
		BLPreferenceManager.getInstance().putBoolean(
				"home_failed_recommend", 
				b, 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}

	public String getFreeUrlTag() {
		return getFreeRecommends();
	}

	public String getPrimeFreeUrl() {
		return getPrimeFree();
	}

	/** The home shelf's last sync failed (its recommendations or free reading list). */
	public boolean hasSyncFailure() {
		// True if either failure flag is stored as true; both default to false when absent.
		return BLPreferenceManager.getInstance().getBoolean2("home_failed_recommend", false, PrefFileType.SHELF_PREFERNCE)
				|| BLPreferenceManager.getInstance().getBoolean2("home_failed_freereading", false, PrefFileType.SHELF_PREFERNCE);
	}

	public void setSyncFailure(boolean failed) {
		// Writes the same value to both flags, each with its own commit, so after
		// setSyncFailure(false) hasSyncFailure returns false.
		setFailedRecommend(failed);
		setFailedFreereading(failed);
	}
}
