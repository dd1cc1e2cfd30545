// Stand-in for the AppVisor push SDK (biz.appvisor.push.android.sdk), which is not available
// here. It keeps the receive status and the device id in memory, answers status changes at once
// through the listener, and reads a push payload from the launching intent's extras.
package biz.appvisor.push.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;

import java.util.UUID;

public class AppVisorPush {
    private static AppVisorPush instance;

    private Context context;
    private String appKey;
    private boolean started;
    private boolean receiveStatus = true;
    private String deviceId;
    private ChangePushStatusListener listener;

    public static synchronized AppVisorPush sharedInstance() {
        if (instance == null) {
            instance = new AppVisorPush();
        }
        return instance;
    }

    public void setAppInfor(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }

    public void setNotificationChannel(String channelId, String channelName) {
    }

    public void startPush(String senderId, int iconId, int largeIconId, Class<?> activityClass, String title) {
        if (context == null || appKey == null) {
            throw new IllegalStateException("setAppInfor was not called");
        }
        started = true;
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
    }

    public boolean getPushReceiveStatus() {
        return receiveStatus;
    }

    public void addChangePushStatusListener(ChangePushStatusListener listener) {
        this.listener = listener;
    }

    public void changePushReceiveStatus(boolean status) {
        if (!started) {
            if (listener != null) {
                listener.changeStatusFailed(status);
            }
            return;
        }
        receiveStatus = status;
        if (listener != null) {
            listener.changeStatusSucceeded(status);
        }
    }

    public String getDeviceID() {
        return started ? deviceId : null;
    }

    public boolean checkIfStartByAppVisorPush(Activity activity) {
        return getBundleFromAppVisorPush(activity) != null;
    }

    /** The push payload: the launching intent's extras when they hold the SDK's "w" key. */
    public BaseBundle getBundleFromAppVisorPush(Activity activity) {
        Bundle extras = activity.getIntent() != null ? activity.getIntent().getExtras() : null;
        return extras != null && extras.containsKey("w") ? extras : null;
    }

    public void trackPushWithActivity(Activity activity) {
    }

    public void requestNotificationPermission(Activity activity) {
    }
}
