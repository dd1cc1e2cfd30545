package jp.co.welrirel.android.xmdf;

/**
 * Engine callback for the book's vibration requests.
 */
public interface VibrationRequestListener {
    int start(int time);

    int stop();
}
