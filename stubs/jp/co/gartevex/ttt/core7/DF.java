// Stand-in for the Phoenix engine's shop and key check (jp.co.gartevex.ttt.core7.DF, part of the
// "Core7" engine, which can't be had). The real class takes the content provider's master key and
// checks that a book was sold by the given shop. This one keeps no key and makes none, and it
// can't check a book, so checkShop refuses every book: it passes nothing the real check would
// refuse.
package jp.co.gartevex.ttt.core7;

import jp.telbevo.reader.viewer.ViewerContents;

public final class DF {
    private DF() {
    }

    /** The master key is not kept: the stand-in decrypts nothing. */
    public static void setCpMasterKey(byte[] key) {
    }

    /** Always false: the book is not shown to be the shop's. */
    public static boolean checkShop(ViewerContents book, String shopId) {
        return false;
    }
}
