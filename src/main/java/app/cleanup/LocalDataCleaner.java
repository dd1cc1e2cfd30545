package app.cleanup;

import android.content.Context;

import app.util.ViewerDataUtil;

/**
 * Removes the viewers' local data (bookmark files and tables, viewer settings) when the session
 * ends; the shelf database is reset by the caller before.
 */
public class LocalDataCleaner {
    private final Context context;

    public LocalDataCleaner(Context context) {
        this.context = context;
    }

    public void clean() {
        ViewerDataUtil.clearAllViewerData(context);
        ViewerDataUtil.resetViewerPreferences(context);
    }
}
