package app.guidance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.preference.FirstGuidancePreference;

import jp.telbevo.reader.guidance.FirstGuidanceActivity;

/**
 * State of the first-run guidance shared by the boot, login, store and shelf screens. The
 * welcome screen (FirstGuidanceActivity) is shown until the user has answered it once
 * (FirstGuidancePreference GUIDANCE reaches 1001); its answer goes to the callback given to
 * requestAuthState.
 */
public class GuidanceSettings {
    private static final GuidanceSettings INSTANCE = new GuidanceSettings();

    /** The welcome screen's answer has been stored. */
    private static final int WELCOME_DONE = 1001;

    private GuidanceCallback callback = null;
    private boolean active = false;
    private boolean firstLaunch = false;
    private boolean started = false;
    private boolean welcomeSeen = false;
    private boolean resumeSkipped = false;
    private boolean showShelfGuide = false;
    private boolean showDownloadGuide = false;

    public static GuidanceSettings getInstance() {
        return INSTANCE;
    }

    /** Reads the stored guidance state again (after login or an account change). */
    public synchronized void reload(Context context) {
        int status = FirstGuidancePreference.getInstance().getStatus(FirstGuidancePreference.GuidanceType.GUIDANCE);
        welcomeSeen = status >= WELCOME_DONE;
        firstLaunch = !welcomeSeen;
    }

    /**
     * Asks the user how to go on when the welcome has not been answered yet (the answer reaches
     * callback when the welcome screen closes); otherwise answers 0 at once.
     */
    public void requestAuthState(Activity activity, GuidanceCallback callback) {
        this.callback = callback;
        reload(activity);
        if (welcomeSeen) {
            callback.onResult(0);
            return;
        }
        active = true;
        Intent intent = new Intent(activity, FirstGuidanceActivity.class);
        intent.setAction("dialog_welcome");
        activity.startActivity(intent);
    }

    public GuidanceCallback getCallback() {
        return callback;
    }

    /** Whether the welcome screen has been answered. */
    public boolean isGuidanceShown() {
        return welcomeSeen;
    }

    public void setWelcomeSeen(boolean welcomeSeen) {
        this.welcomeSeen = welcomeSeen;
    }

    /** A login started from the guidance is still pending. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The store page is shown for the first time since install. */
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }


    public void setStarted(boolean started) {
        this.started = started;
    }

    /** The shelf skips its next resume (it is reopened with the guidance's own request). */
    public boolean isResumeSkipped() {
        return resumeSkipped;
    }

    public void setResumeSkipped(boolean resumeSkipped) {
        this.resumeSkipped = resumeSkipped;
    }


    public void setShowShelfGuide(boolean showShelfGuide) {
        this.showShelfGuide = showShelfGuide;
    }


    public void setShowDownloadGuide(boolean showDownloadGuide) {
        this.showDownloadGuide = showDownloadGuide;
    }
}
