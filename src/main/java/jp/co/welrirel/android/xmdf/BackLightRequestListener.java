package jp.co.welrirel.android.xmdf;

/**
 * Engine callback for the book's backlight blink requests.
 */
public interface BackLightRequestListener {
    int start(int lightTime, int darkTime, int cycle, BackLightRequestInfo backLightInfo);

    int stop(BackLightRequestInfo backLightInfo);
}
