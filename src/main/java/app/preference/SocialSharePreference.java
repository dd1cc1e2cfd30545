/*
 * Holds two social-share values, a next-challenge number and an on/off flag, in one shared
 * instance backed by the SOCIAL_SHARE_PREFERNCE file. The getters load both values from the file
 * on first use. The setters change memory only, and save writes both values together.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

public class SocialSharePreference {
    private static SocialSharePreference instance = new SocialSharePreference();

    /** 次回の判定期 */
    private int nextChallenge = 0;
    private boolean shareOn = false;
    /**
     * Set by load and never cleared, so the getters read the file at most once unless load is
     * called directly.
     */
    private boolean loaded = false;

    private SocialSharePreference() {
        // 外部から呼べないようにする
        super();
    }

    public static SocialSharePreference getInstance() {
        if (instance == null) {
            instance = new SocialSharePreference();
        }
        return instance;
    }

    public void save() {
        BLPreferenceManager.getInstance().putInt("social_next_challenge", this.nextChallenge, PrefFileType.SOCIAL_SHARE_PREFERNCE);
        BLPreferenceManager.getInstance().putBoolean("social_share_on", this.shareOn, PrefFileType.SOCIAL_SHARE_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SOCIAL_SHARE_PREFERNCE);
    }

    public void load() {
        this.nextChallenge = BLPreferenceManager.getInstance().getInt2("social_next_challenge", 0, PrefFileType.SOCIAL_SHARE_PREFERNCE);
        this.shareOn = BLPreferenceManager.getInstance().getBoolean2("social_share_on", false, PrefFileType.SOCIAL_SHARE_PREFERNCE);
        this.loaded = true;
    }

    public int getNextChallenge() {
        if (!loaded) {
            load();
        }
        return nextChallenge;
    }

    public boolean isShareOn() {
        if (!loaded) {
            load();
        }
        return shareOn;
    }

    public void reset() {
        this.setNextChallenge(0);
        this.setShareOn(Boolean.FALSE);
        this.save();
    }

    /**
     * Setters leave loaded false, so a getter called afterwards still loads and replaces this
     * value with the stored one unless save ran first.
     */
    public void setNextChallenge(int nextChallenge) {
        this.nextChallenge = nextChallenge;
    }

    /**
     * Unboxes the Boolean, so a null argument throws NullPointerException.
     */
    public void setShareOn(Boolean shareOn) {
        this.shareOn = shareOn;
    }
}
