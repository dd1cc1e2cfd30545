package jp.co.welrirel.android.xmdf;

/**
 * Engine callback for the book's embedded movie and sound.
 */
public interface MediaControlCommandListener {
    int playMovie(String filePath, long objectId, int displayType, MovieControlCommandInfo movieInfo);

    int playSound(String filePath, long objectId, int playFormat, SoundControlCommandInfo soundInfo);

    int stop(String fileName, int stopFormat, SoundControlCommandInfo soundInfo);
}
