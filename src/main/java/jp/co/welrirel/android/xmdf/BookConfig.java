package jp.co.welrirel.android.xmdf;

/**
 * What the open book allows: the engine fills these flags when a book opens.
 */
public class BookConfig {
    public boolean directionAvailable;
    public boolean endOfBookAvailable;
    public boolean fontSizeAvailable;
    public boolean historyBackwardAvailable;
    public boolean indexAvailable;
    public boolean topOfBookAvailable;

    public BookConfig() {
    }

    public boolean isDirectionAvailable() {
        return directionAvailable;
    }
}
