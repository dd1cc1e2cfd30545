/*
 * Passes the engine's vibration start and stop requests to an Android Vibrator, doing nothing when
 * the vibrator is null; both calls return 0 whatever happens.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.os.Vibrator;

import jp.co.welrirel.android.xmdf.VibrationRequestListener;

/**
 * Runs the book's vibration requests on the device vibrator.
 */
public class VibrationListenerImpl implements VibrationRequestListener {
    private final Vibrator mVibrator;

    public VibrationListenerImpl(Vibrator vibrator) {
        mVibrator = vibrator;
    }

    @Override
    public int start(int time) {
        if (mVibrator != null) {
            // The int time widens to the long milliseconds that vibrate takes.
            mVibrator.vibrate(time);
        }
        return 0;
    }

    @Override
    public int stop() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        return 0;
    }
}
