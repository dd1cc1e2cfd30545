package jp.telbevo.reader.main;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import app.push.PushControl;

/**
 * The push state to start from on a first launch: stopped when the user has turned the app's
 * notifications off, otherwise not started yet.
 */
public class PushStateChecker {
    private final Context context;

    public PushStateChecker(Context context) {
        this.context = context;
    }

    public PushControl.Status getState() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                ? PushControl.Status.STAT_NONE : PushControl.Status.STAT_STOP;
    }
}
