package jp.co.welrirel.android.xmdf;

/**
 * Engine callback for indicator events (nothing registers one).
 */
public interface IndicatorEventListener {
}
