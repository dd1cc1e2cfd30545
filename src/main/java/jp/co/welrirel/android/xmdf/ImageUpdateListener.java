package jp.co.welrirel.android.xmdf;

/**
 * Engine callback around a screen update.
 */
public interface ImageUpdateListener {
    int start();

    int completed();
}
