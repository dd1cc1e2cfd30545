package jp.telbevo.reader.service.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import jp.telbevo.reader.R;

/**
 * The notification that the download service shows while it runs as a data-sync foreground
 * service (API 35 and later), on the "download started" channel.
 */
public class DownloadNotificationBuilder {
    /** The channel of NotificationChannelType.DOWNLOAD_STARTED. */
    private static final String CHANNEL_ID = "started_download_channel";

    private final Context context;

    public DownloadNotificationBuilder(Context context) {
        this.context = context;
    }

    public Notification build() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_started_channel), NotificationManager.IMPORTANCE_LOW));
        }
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.download_in_progress))
                .setOngoing(true)
                .build();
    }
}
