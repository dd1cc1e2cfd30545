package jp.telbevo.reader.service.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.NotificationChannelType;

/**
 * The notification that the download service shows while it runs as a data-sync foreground
 * service (API 35 and later), on the "download started" channel.
 */
public class DownloadNotificationBuilder {
    private final Context context;

    public DownloadNotificationBuilder(Context context) {
        this.context = context;
    }

    public Notification build() {
        NotificationChannelType type = NotificationChannelType.DOWNLOAD_STARTED;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(type.getChannelId()) == null) {
            manager.createNotificationChannel(new NotificationChannel(type.getChannelId(),
                    context.getString(type.getNameResId()), type.getImportance()));
        }
        return new Notification.Builder(context, type.getChannelId())
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.download_in_progress))
                .setOngoing(true)
                .build();
    }
}
