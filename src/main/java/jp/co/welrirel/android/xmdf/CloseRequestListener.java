package jp.co.welrirel.android.xmdf;

/**
 * Engine callback when the book asks to close (nothing registers one).
 */
public interface CloseRequestListener {
}
