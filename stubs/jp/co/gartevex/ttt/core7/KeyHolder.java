// Stand-in for the Phoenix engine's key holder (jp.co.gartevex.ttt.core7, the "Core7" engine,
// which can't be had), which hands the content provider's master key to the engine's decryption.
// The stand-in decrypts nothing, so it keeps no key and makes none.
package jp.co.gartevex.ttt.core7;

public final class KeyHolder {
    public static final KeyHolder instance = new KeyHolder();

    private KeyHolder() {
    }

    public void setKey(byte[] key) {
    }
}
