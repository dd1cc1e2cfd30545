package jp.co.welrirel.android.xmdf;

/**
 * Details of a backlight request from the engine (opaque to the app).
 */
public class BackLightRequestInfo {
}
