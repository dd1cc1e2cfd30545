/*
 * Keeps one process-wide instance that starts the AppsFlyer SDK with the application context and
 * passes the user id and events on to it. init has to come first: it sets appContext, and
 * setUserId and sendAppsFlyerEvent test that field before calling the SDK. trackEvent is
 * sendAppsFlyerEvent with no event values.
 */
package app.sdk;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * Starts the attribution SDK (AppsFlyer) and sends its events. Before init every call is dropped.
 */
public class SdkInitializer {
    private static final SdkInitializer INSTANCE = new SdkInitializer();

    private Context appContext;

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is stored rather than the caller's, so the singleton does not
        // keep an activity alive.
        appContext = context.getApplicationContext();
        AppsFlyerLib.getInstance().start(appContext);
    }

    public void setUserId(String userId) {
        if (appContext != null) {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        }
    }

    public void trackEvent(Context context, String eventName) {
        sendAppsFlyerEvent(context, eventName, null);
    }

    public void sendAppsFlyerEvent(Context context, String eventName, Map<String, Object> values) {
        if (appContext != null) {
            // The caller's context is used when one is given; otherwise the application context
            // kept by init is used.
            AppsFlyerLib.getInstance().logEvent(context != null ? context : appContext, eventName, values);
        }
    }
}
