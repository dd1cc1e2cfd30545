/*
 * Starts the analytics tracker and then the SDK singletons at boot, handing each the application
 * context rather than the activity.
 */
package jp.telbevo.reader.main;

import android.app.Activity;

import app.analytics.AnalyticsTracker;
import app.sdk.SdkInitializer;

/** Analytics, トラッキング初期化 at boot. */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize(Activity activity) {
        AnalyticsTracker.getInstance().init(activity.getApplicationContext());
        SdkInitializer.getInstance().init(activity.getApplicationContext());
    }
}
