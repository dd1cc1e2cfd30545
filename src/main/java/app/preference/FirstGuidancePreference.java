/*
 * Keeps the progress of two first-run flows, a guidance flow and a tutorial flow, in the
 * FIRST_GUIDANCE_PREFERNCE file through the BLPreferenceManager singleton, along with the target
 * book's shelf, title and volume and several show/wait flags. Getters read the stored value and
 * also refresh the matching in-memory field. Setters update the field, put the value and commit at
 * once. Status updates only move a state upward. When the guidance state is 1003 and the tutorial
 * state is 1004, the pair is marked complete, which raises both states to 9999 and sets the copy
 * flag.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.LogUtil2;

import java.util.Map;

public class FirstGuidancePreference {
	private static final String TAG = "k";
	/**
	 * Created eagerly when the class loads; getInstance hands back this one object, so every
	 * caller shares the cached state fields below.
	 */
	private static FirstGuidancePreference instance = new FirstGuidancePreference();
	public static FirstGuidancePreference getInstance() {
		if (instance == null) {
			instance = new FirstGuidancePreference();
		}
		return instance;
	}

	// キー
	private final String copyRecommendKey = "copy_recommend_to_sample";
	private final String tutorialShowAfterReadingKey = "tutorial_show_after_reading";
	private final String waitToHomeSyncKey = "wait_to_home_sync";
	private final String tutorialShowAfterLoginKey = "tutorial_show_after_login";

	// 初期値
	private int guidanceState = 9999;
	private String guidanceTargetTitle = "";
	private String guidanceTargetVolume = "";
	private int guidanceTargetShelf = -1;
	/**
	 * Defaults to true, matching the default isGuidanceComplete reads when the key is absent; only
	 * reset() or setGuidanceComplete(false) makes it false.
	 */
	private boolean guidanceComplete = true;
	/**
	 * Both state fields start at 9999, the same default getStatus reads for a missing key. Until
	 * load(), getStatus or reset() replaces them, setGuidanceStatus ignores any new state of 9999
	 * or below, because it only ever raises a state.
	 */
	private int tutorialState = 9999;

	/**
	 * Selects which stored state, first_guidance_state or tutorial_state, getStatus and
	 * setGuidanceStatus work on.
	 */
	public static enum GuidanceType{
		GUIDANCE,
		TUTORIAL,
	};

	private FirstGuidancePreference() {
	}

	// getter
	/**
	 * 初回起動の完了をチェックします.
	 */
	public void completeIfBothFinished() {
		// Reads both states from storage, refreshing the fields, instead of trusting the cache.
		// Only the exact pair 1003 and 1004 completes the flow, so a state already raised to 9999
		// does not.
		boolean sampleFinished = (getStatus(FirstGuidancePreference.GuidanceType.GUIDANCE) == 1003);
		boolean tutorialFinished = (getStatus(FirstGuidancePreference.GuidanceType.TUTORIAL) == 1004);
		if (sampleFinished && tutorialFinished) {
			setGuidanceComplete(true);
		}
	}
	/**
	 * 推薦本をサンプルに作成しているか否か.
	 * @return 推薦本をサンプルに作成している場合はtrue、未作成の場合はfalse
	 */
	public boolean isCopyRecommendToSample() {
		return 
				BLPreferenceManager.getInstance().getBoolean2(
						copyRecommendKey, 
						false, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * ガイダンス状態を取得します.
	 * @param type ガイダンスタイプ
	 * @return　引数のtypeに対応する状態
	 */
	public int getStatus(FirstGuidancePreference.GuidanceType type) {
		// Each branch reads the stored int, defaulting to 9999 when absent, and writes it into the
		// field. Calling this is therefore also how the cache used by isTutorialFinishedOrUnset
		// and setGuidanceStatus gets refreshed. A null type throws NullPointerException at the
		// switch.
		switch (type) {
		case GUIDANCE:
			guidanceState = 
			BLPreferenceManager.getInstance().getInt2(
					"first_guidance_state", 
					9999, 
					PrefFileType.FIRST_GUIDANCE_PREFERNCE);
			return guidanceState;
		case TUTORIAL:
			tutorialState = 
			BLPreferenceManager.getInstance().getInt2(
					"tutorial_state", 
					9999, 
					PrefFileType.FIRST_GUIDANCE_PREFERNCE);
			return tutorialState;
		}
		return 0;
	}
	/**
	 * 初回起動導線の本の格納先を取得します.
	 * @return 格納先の棚
	 */
	public int getGuidanceTargetShelf() {
		guidanceTargetShelf = 
				BLPreferenceManager.getInstance().getInt2(
						"first_guidance_target_shelf", 
						-1, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		return guidanceTargetShelf;
	}
	/**
	 * 初回起動導線の本のタイトルを取得します.
	 * @return 本のタイトル
	 */
	public String getGuidanceTargetTitle() {
		guidanceTargetTitle = 
				BLPreferenceManager.getInstance().getString2(
						"first_guidance_target_title", 
						"", 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		return guidanceTargetTitle;
	}
	/**
	 * 初回起動導線の本のボリューム名を取得します.
	 * @return ボリューム名
	 */
	public String getGuidanceTargetVolume() {
		guidanceTargetVolume = 
				BLPreferenceManager.getInstance().getString2(
						"first_guidance_target_volume", 
						"", 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		return guidanceTargetVolume;
	}
	/**
	 * 状態をリセットします.
	 */
	public void reset() {
		// プロパティ初期化
		guidanceState = 0;
		// Zero sits below 1003, 1004 and 9999, so after a reset setGuidanceStatus can write any of
		// those again.
		tutorialState = 0;
		guidanceComplete = false ;

		// 設定値
		BLPreferenceManager.getInstance().putInt(
				"first_guidance_state", 
				guidanceState, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().putInt(
				"tutorial_state", 
				tutorialState, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().putBoolean(
				"first_guidance_complete", 
				guidanceComplete, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);

		// Reset also re-arms the after-login tutorial; the four puts are stored together by the
		// single commitPrefs call at the end.
		BLPreferenceManager.getInstance().putBoolean(
				tutorialShowAfterLoginKey, 
				true, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);

		// 書き込み
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * 指定したkeyのSharedPrefenceに値が設定されているかをチェックします.
	 * @param key キー
	 * @return 指定したkeyがfile内に存在すればtrue
	 */
	public boolean hasPreference(final String key) {
		boolean has = false;
		// Any exception while reading the whole file, including a null map, is swallowed and
		// reported as false; a key stored with a null value also counts as absent.
		try {
			Map<String, ?> map = BLPreferenceManager.getInstance().getAll2(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
			if (map.get(key) != null) {
				has = true;
			}
		} catch (Exception ex) {
		}
		return has;
	}
	/**
	 * 初回起動導線が完了しているか否か.
	 * @return 完了している場合にtrue
	 */
	public boolean isGuidanceComplete() {
		// A missing key counts as complete because the default is true.
		guidanceComplete = 
				BLPreferenceManager.getInstance().getBoolean2(
						"first_guidance_complete", 
						true, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		return guidanceComplete;
	}
	/**
	 * ログイン後にチュートリアル導線を開始するかを取得します.
	 * @return ログイン後にチュートリアル導線を開始する場合にtrue
	 */
	public boolean isTutorialShowAfterLogin() {
		return 
				BLPreferenceManager.getInstance().getBoolean2(
						tutorialShowAfterLoginKey, 
						false, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * 読書画面後にチュートリアル導線を開始するかを取得します.
	 * @return 読書画面後にチュートリアル導線を開始する場合にtrue
	 */
	public boolean isTutorialShowAfterReading() {
		return 
				BLPreferenceManager.getInstance().getBoolean2(
						tutorialShowAfterReadingKey, 
						false, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * チュートリアル状態が完了か未設定か.
	 * @return 完了か未設定の場合のみtrue
	 */
	public boolean isTutorialFinishedOrUnset() {
		// Reads the cached tutorialState without touching storage, so it reflects the last
		// getStatus, load, reset or set call. It is true only for 1004 or 9999, and therefore true
		// on a fresh instance whose field still holds 9999.
		return (tutorialState == 1004 || tutorialState == 9999);
	}
	/**
	 * ホーム同期を待つか否か.
	 * @return 同期を待つ場合にtrue
	 */
	public boolean isWaitToHomeSync() {
		return 
				BLPreferenceManager.getInstance().getBoolean2(
						waitToHomeSyncKey, 
						false, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}

	// setter
	/**
	 * 推薦本をサンプルとするかの設定.
	 * 
	 * @param set
	 *            サンプルとする場合にtrue
	 */
	public void setCopyRecommendToSample(boolean set) {
		BLPreferenceManager.getInstance().putBoolean(
				copyRecommendKey, 
				set, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * 初回起動導線完了フラグの設定.
	 * @param b 完了とする場合にtrue
	 */
	public void setGuidanceComplete(boolean b) {
		guidanceComplete = b;
		BLPreferenceManager.getInstance().putBoolean(
				"first_guidance_complete", 
				guidanceComplete, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE );
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		// The flag is committed before these follow-up writes. Raising both states to 9999 ends
		// the mutual calls: 9999 is neither 1003 nor 1004, so the completion check inside
		// setGuidanceStatus then fails.
		if (guidanceComplete == true) {
			setGuidanceStatus( GuidanceType.GUIDANCE, 9999 );
			setGuidanceStatus( FirstGuidancePreference.GuidanceType.TUTORIAL, 9999 );
			setCopyRecommendToSample(true);
		}
	}
	/**
	 * 初回導線の状態を設定します.
	 * @param type ガイダンスタイプ
	 * @param newState 状態
	 */
	public void setGuidanceStatus(FirstGuidancePreference.GuidanceType type, int newState) {
		LogUtil2.logTagged(TAG, "[FIRST GUIDANCE] setGuidanceStatus = " + newState);
		switch (type) {
		case GUIDANCE:
			// A state only moves upward. With guidanceState at 1002, a newState of 1003 is stored
			// and committed, while a later 1001 is dropped without any write.
			if (guidanceState < newState) {
				guidanceState = newState;
				BLPreferenceManager.getInstance().putInt(
						"first_guidance_state", 
						guidanceState, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
				// コミット.
				BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
			}
			break;
		case TUTORIAL:
			if (tutorialState < newState) {
				tutorialState = newState;
				BLPreferenceManager.getInstance().putInt(
						"tutorial_state", 
						tutorialState, 
						PrefFileType.FIRST_GUIDANCE_PREFERNCE);
				BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
			}
			//お客様情報を取得
			AccountManager manager = AccountManager.getInstance();
			// Runs even when the state was not raised: any tutorial report of 1004 or 9999, with
			// an account status of CORRECT_ACCOUNT, turns off the after-login tutorial.
			if ((newState == 1004 || newState == 9999) && 
					manager.getAccountStatus() == AccountManager.AccountStatus.CORRECT_ACCOUNT) {
				// ログイン後チュートリアル表示の設定を無効化.
				setTutorialShowAfterLogin(false);
			}
			break;
		}
		// 両方の導線が完了していれば完了とする.
		if (guidanceState == 1003
				&& tutorialState == 1004) {
			// Checked from the cached fields after either branch. Example: guidance 1003 and
			// tutorial 1003, then TUTORIAL 1004 arrives; the tutorial state is raised, the check
			// passes, and setGuidanceComplete(true) raises both states to 9999 and sets the copy
			// flag.
			setGuidanceComplete(true);
		}
	}
	/**
	 * 初回導線の本の格納先を設定します.
	 * @param shelfPos 格納先の棚
	 */
	public void setGuidanceTargetShelf(final int shelfPos) {
		// The field is updated for consistency, but getGuidanceTargetShelf rereads storage anyway,
		// so the committed value is what callers see.
		guidanceTargetShelf = shelfPos;
		BLPreferenceManager.getInstance().putInt(
				"first_guidance_target_shelf", 
				guidanceTargetShelf, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * 初回導線の本のタイトルを設定します.
	 * @param title 本のタイトル
	 */
	public void setGuidanceTargetTitle(final String title) {
		guidanceTargetTitle = title;
		BLPreferenceManager.getInstance().putString(
				"first_guidance_target_title", 
				guidanceTargetTitle, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * 初回導線の本のボリューム名を設定します.
	 * @param volume ボリューム名
	 */
	public void setGuidanceTargetVolume(final String volume) {
		guidanceTargetVolume = volume;
		BLPreferenceManager.getInstance().putString(
				"first_guidance_target_volume", 
				guidanceTargetVolume, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * ログイン後にチュートリアル導線を開始するかを設定します.
	 * @param show ログイン後にチュートリアル導線を開始する場合はtrue
	 */
	public void setTutorialShowAfterLogin(final boolean show) {
		BLPreferenceManager.getInstance().putBoolean(
				tutorialShowAfterLoginKey, 
				show, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * 読書画面後にチュートリアル導線を開始するかを設定します.
	 * @param show 読書画面後にチュートリアル導線を開始する場合はtrue
	 */
	public void setTutorialShowAfterReading(final boolean show) {
		BLPreferenceManager.getInstance().putBoolean( 
				tutorialShowAfterReadingKey, 
				show, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);

	}
	/**
	 * チュートリアルの進捗状態を設定.
	 * @param state 進捗状態
	 */
	public void setTutorialState(int state) {
		// Unlike setGuidanceStatus, this writes the state as given even when it is lower, with no
		// completion check and no change to the after-login flag; it is the way to move the
		// tutorial state backward.
		tutorialState = state;
		BLPreferenceManager.getInstance().putInt(
				"tutorial_state", 
				tutorialState, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}
	/**
	 * ホーム同期を待つか否かの設定.
	 * @param set 同期を待つ場合にtrue
	 */
	public void setWaitToHomeSync(final boolean set) {
		BLPreferenceManager.getInstance().putBoolean( 
				waitToHomeSyncKey, 
				set, 
				PrefFileType.FIRST_GUIDANCE_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.FIRST_GUIDANCE_PREFERNCE);
	}

	// The names the start screen and the shelves use.

	/** Reads the stored guidance states and targets. */
	public void load() {
		// Runs the five getters only for their side effect of copying stored values into the
		// fields; the returned values are discarded.
		getStatus(GuidanceType.GUIDANCE);
		getStatus(GuidanceType.TUTORIAL);
		getGuidanceTargetShelf();
		getGuidanceTargetTitle();
		getGuidanceTargetVolume();
	}

	public void initialize() {
		// Same as reset(): zeroes both states, clears the complete flag and re-arms the
		// after-login tutorial.
		reset();
	}

	public int getGuidanceStatus(GuidanceType type) {
		return getStatus(type);
	}

	public void setCompleted(GuidanceType type, int state) {
		setGuidanceStatus(type, state);
	}

	public boolean isCompleted() {
		return isGuidanceComplete();
	}

	public boolean isTutorialComplete() {
		// Uses the cached state, so the result is current only after load() or getGuidanceStatus.
		return isTutorialFinishedOrUnset();
	}

	public int getSelectedShelfId() {
		return getGuidanceTargetShelf();
	}

	/** The guidance goes on in the home shelf (it waits for the home shelf's sync). */
	public boolean isHomeShelf() {
		// Returns the stored wait-to-home-sync flag, false when it is absent.
		return isWaitToHomeSync();
	}

	public boolean hasKey(String key) {
		return hasPreference(key);
	}
}
