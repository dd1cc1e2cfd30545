package config;

import android.content.Context;

/**
 * The app's ids with the push service: the sender id that push messages from the app's own
 * sender carry under "from" (the same id PushControl.startPush registers with).
 */
public class AppIdProvider {
    private static final String SENDER_ID = "YOUR_SENDER_ID";

    public static AppIdProvider fromContext(Context context) {
        return new AppIdProvider();
    }

    public String getSenderId() {
        return SENDER_ID;
    }
}
