package jp.co.welrirel.android.xmdf;

/**
 * Engine callback for media state updates (nothing registers one).
 */
public interface MediaUpdateListener {
}
