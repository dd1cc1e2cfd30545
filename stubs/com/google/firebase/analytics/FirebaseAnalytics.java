// Stand-in for Google Analytics for Firebase (com.google.firebase:firebase-analytics), the SDK
// behind app.analytics.AnalyticsTracker. It is served only from Google's Maven and needs a Firebase
// project; events are written to the log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    public void setUserId(String id) {
    }

    public void setUserProperty(String name, String value) {
    }
}
