/*
 * Fetches the store's version information on a new background thread, turns it into an
 * AppVersionInfo against the installed version name, and posts the callback to the main looper.
 * The shared RequestState goes into the API call and is checked afterwards: once it reads
 * finished, no AppVersionInfo is built and the callback gets null.
 */
package jp.telbevo.reader.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.exception.ApiException2;
import app.exception.ShelfException;
import app.model.ShelfInfo;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import app.util.LogUtil2;

/**
 * Runs the store's version inquiry off the main thread and hands the AppVersionInfo (null when
 * the request failed; the state then reads finished) back on the main thread.
 */
public class StoreRequestTask {
    public interface ResponseCallback {
        void onResponse(RequestState request, Object object);
    }

    private final RequestState state;
    private final ResponseCallback callback;

    public StoreRequestTask(RequestState state, ResponseCallback callback) {
        this.state = state;
        this.callback = callback;
    }

    public void execute(Integer... params) {
        // The handler is made on the calling thread but bound to the main looper, so the callback
        // runs on the main thread whatever thread calls execute.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppVersionInfo result = null;
                try {
                    ShelfInfo info = StoreApiClient.getInstance().getVersionInfo(state, false);
                    if (!state.isFinished()) {
                        result = AppVersionInfo.from(info, installedVersion());
                    }
                } catch (ApiException2 | ShelfException e) {
                    LogUtil2.logExceptionDetail(e);
                    // Along with the null response, this tells the callback that the request ended
                    // without a result.
                    state.setFinished(true);
                }
                final AppVersionInfo response = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(state, response);
                    }
                });
            }
        }).start();
    }

    private static String installedVersion() {
        Context context = MainApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A null version makes AppVersionInfo.from report no update, so the update code
            // becomes "0".
            return null;
        }
    }
}
