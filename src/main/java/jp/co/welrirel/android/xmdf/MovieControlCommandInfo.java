package jp.co.welrirel.android.xmdf;

/**
 * Details of a movie command from the engine (opaque to the app).
 */
public class MovieControlCommandInfo {
}
