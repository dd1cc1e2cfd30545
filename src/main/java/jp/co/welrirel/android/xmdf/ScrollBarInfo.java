package jp.co.welrirel.android.xmdf;

/**
 * The engine's scroll bar state (opaque to the app).
 */
public class ScrollBarInfo {
}
