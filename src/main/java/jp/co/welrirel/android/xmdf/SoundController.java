package jp.co.welrirel.android.xmdf;

/**
 * Engine interface implemented by SoundControllerImpl over the native engine.
 */
public interface SoundController {
    int getSoundInfo();
    boolean getSoundMute();
    void setSoundInfo(int status);
    void setSoundMute(boolean mute);
}
