package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's analytics wrapper over Firebase Analytics: events, screens and user properties.
 * Before init every call is dropped.
 */
public class AnalyticsTracker {
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private FirebaseAnalytics analytics;
    /** Events are sent only while enabled. */
    private boolean enabled = true;
    /** Set when the shelf pager moves because of a back press; sent with the next page view. */
    private boolean backPressed;
    /** Set when the shelf pager moves because another shelf was chosen; sent with the next page view. */
    private boolean shelfChanged;

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public static String buildItemId(Object titleId, Object volNo) {
        return titleId + "_" + volNo;
    }

    public void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (analytics != null && enabled) {
            analytics.logEvent(name, params);
        }
    }

    public void logEventWithParams(String name, Bundle params) {
        logEvent(name, params);
    }

    public void logAction(String name) {
        logEvent(name, null);
    }

    public void logEventName(String name) {
        logEvent(name, null);
    }

    public void logSimpleEvent(String name) {
        logEvent(name, null);
    }

    public void sendEvent(String name) {
        logEvent(name, null);
    }

    public void sendEvent(String name, Bundle params) {
        logEvent(name, params);
    }

    public void trackEvent(String name) {
        logEvent(name, null);
    }

    /**
     * @param params a Bundle, or the parameters as a JSON object text (from the web pages), or null
     */
    public void trackEvent(String name, Object params) {
        if (params instanceof Bundle) {
            logEvent(name, (Bundle) params);
        } else if (params instanceof String) {
            Bundle bundle = new Bundle();
            try {
                JSONObject json = new JSONObject((String) params);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    bundle.putString(key, json.optString(key));
                }
            } catch (JSONException e) {
                // not JSON: the event goes without parameters
            }
            logEvent(name, bundle);
        } else {
            logEvent(name, null);
        }
    }

    public void logScreen(Activity activity, String screenName, String screenClass) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", screenClass != null ? screenClass
                : activity != null ? activity.getClass().getSimpleName() : null);
        logEvent("screen_view", bundle);
    }

    public void trackScreen(String screenName) {
        logScreen(null, screenName, null);
    }

    public void trackScreen(Activity activity) {
        logScreen(activity, activity.getClass().getSimpleName(), activity.getClass().getSimpleName());
    }

    public void trackScreen(Activity activity, String screenName, String screenClass) {
        logScreen(activity, screenName, screenClass);
    }

    public void setCurrentScreen(Activity activity, String screenName) {
        logScreen(activity, screenName, null);
    }

    public void sendScreen(Activity activity, String screenName) {
        logScreen(activity, screenName, null);
    }

    /** A page of the bookshelf pager was shown. */
    public void trackPage(Activity activity, String pageName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", pageName);
        bundle.putString("screen_class", activity != null ? activity.getClass().getSimpleName() : null);
        bundle.putBoolean("back_pressed", backPressed);
        bundle.putBoolean("shelf_changed", shelfChanged);
        backPressed = false;
        shelfChanged = false;
        logEvent("screen_view", bundle);
    }

    /** The screen name of a page of the bookshelf pager: page 0 is the home shelf. */
    public String getPageName(int page) {
        return page == 0 ? "home" : "bookshelf";
    }

    public void setBackPressed(boolean backPressed) {
        this.backPressed = backPressed;
    }

    public void setShelfChanged(boolean shelfChanged) {
        this.shelfChanged = shelfChanged;
    }

    public void setUserId(String userId) {
        if (analytics != null) {
            analytics.setUserId(userId);
        }
    }

    public void setUserProperty(String name, String value) {
        if (analytics != null) {
            analytics.setUserProperty(name, value);
        }
    }

    public void setProperty(String name, String value) {
        setUserProperty(name, value);
    }

    public void trackProperty(String name, String value) {
        setUserProperty(name, value);
    }
}
