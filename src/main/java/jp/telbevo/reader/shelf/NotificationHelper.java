/*
 * Answers whether the app's notifications and three of its notification channels are switched on,
 * and builds Intents that open the system notification settings for the app or for one channel.
 * Each channel type maps to a channel id, one read from a string resource and two fixed;
 * isChannelEnabled and createChannelSettingsIntent repeat the same mapping, so a new type must be
 * added to both switches. Every method returns false or null when the context is null.
 */
package jp.telbevo.reader.shelf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import jp.telbevo.reader.R;

public class NotificationHelper {
    public enum ChannelType {
        NOTIFICATION_PUSH,
        NOTIFICATION_LOCAL_PUSH,
        NOTIFICATION_LOCAL_PUSH_DOWNLOAD_STARTED,
    }

    /**
     * May be null; each method checks it first instead of throwing.
     */
    Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled () {
        if (context == null) {
            return false;
        }
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        return notificationManager.areNotificationsEnabled();
    }

    public boolean isChannelEnabled(ChannelType channelType) {
        if (context == null) {
            return false;
        }
        String channelId = null;
        switch (channelType) {
            case NOTIFICATION_PUSH:
                channelId = context.getString(R.string.notification_push_channel_id);
                break;
            case NOTIFICATION_LOCAL_PUSH:
                channelId = "Dl_Local_Push_Channel_Id";
                break;
            case NOTIFICATION_LOCAL_PUSH_DOWNLOAD_STARTED:
                channelId = "started_download_channel";
                break;
            default:
                return false;
        }

        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return false;
        }
        // The app-wide switch wins: with it off, a channel reports disabled even when its own
        // importance is above none.
        if (!isNotificationEnabled()) {
            return false;
        }
        // A channel the user turned off still exists but has importance IMPORTANCE_NONE, so the
        // importance check below catches it.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
        // 未作成のチャンネルは無効として扱う
        return notificationChannel != null
                && notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public Intent createChannelSettingsIntent(ChannelType channelType) {
        if (context == null) {
            return null;
        }
        String channelId = null;
        switch(channelType) {
            case NOTIFICATION_PUSH:
                channelId = context.getString(R.string.notification_push_channel_id);
                break;
            case NOTIFICATION_LOCAL_PUSH:
                channelId = "Dl_Local_Push_Channel_Id";
                break;
            case NOTIFICATION_LOCAL_PUSH_DOWNLOAD_STARTED:
                channelId = "started_download_channel";
                break;
            default:
                return null;
        }

        // The Intent is only built, not started; the settings screen needs both the package name
        // and the channel id extras to open that channel's page.
        return new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
    }

    public Intent createAppSettingsIntent() {
        if (context == null) {
            return null;
        }
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }
}
