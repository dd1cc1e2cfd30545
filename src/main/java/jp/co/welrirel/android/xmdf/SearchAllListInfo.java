package jp.co.welrirel.android.xmdf;

/**
 * Result of a search over all books (opaque to the app).
 */
public class SearchAllListInfo {
}
