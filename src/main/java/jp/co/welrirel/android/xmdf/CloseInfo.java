package jp.co.welrirel.android.xmdf;

/**
 * Information kept when a book closes (opaque to the app).
 */
public class CloseInfo {
}
