package app.mainthread;

import android.os.Handler;
import android.os.Looper;

import scheduler.r_2;

import java.util.concurrent.Callable;

/** {@link r_2}s for Android's main thread. */
public abstract class MainThreadSchedulers
{



    /**
     * {@link r_2} that executes actions on the Android UI thread.
     */
    private static final r_2 mainThreadScheduler = i3.a_2.d(new Callable<r_2>() {
        @Override
        public r_2 call() {
            return MainThreadHolder.scheduler;
        }
    });
    public static r_2 getMainThreadScheduler() {
        return i3.a_2.e(mainThreadScheduler);
    }

    //メインスレッドハンドラ保持クラス
    private static abstract class MainThreadHolder {
        /**
         * Kept in a nested class so the main-thread Handler and its scheduler are built only when
         * this field is first read.
         */
        static final r_2 scheduler =
                new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
