package jp.co.welrirel.android.xmdf;

/**
 * Stand-in, the Java side of the libtelbevo stand-in (stubs/native/telbevo.c): the font info the
 * engine hands back once after it refused to open a book for a wrong password. Its direction, read
 * as the open lays out the page, throws the SecurityException that the viewer's bookOpen answers
 * (the password is incorrect and asked again; the third wrong one ends the viewer).
 */
public class RefusedFontInfo extends FontInfo {

    @Override
    public boolean getDirection() {
        throw new SecurityException("wrong password");
    }
}
