package jp.co.welrirel.android.xmdf;

/**
 * Header information of a book file read before it is opened: protect type (2 = password) and display size.
 */
public class SimpleBookInfo {
    private int protectType;
    private short displaySizeX;
    private short displaySizeY;

    public SimpleBookInfo(int protectType, short displaySizeX, short displaySizeY) {
        this.protectType = protectType;
        this.displaySizeX = displaySizeX;
        this.displaySizeY = displaySizeY;
    }

    public int getProtectType() {
        return protectType;
    }

    public short getDisplaySizeX() {
        return displaySizeX;
    }

    public short getDisplaySizeY() {
        return displaySizeY;
    }

}
