package jp.co.welrirel.android.xmdf;

/**
 * Details of a sound command from the engine (opaque to the app).
 */
public class SoundControlCommandInfo {
}
