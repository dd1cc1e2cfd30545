package jp.co.welrirel.android.xmdf;

/**
 * Display settings of a search list (opaque to the app).
 */
public class SearchDisplayInfo {
}
