// Stand-in for the Phoenix engine's font manager (jp.co.gartevex.ttt.core7, the "Core7" engine,
// which can't be had): the font files the engine draws with (main text, symbols, external
// characters). It keeps the paths; with no engine nothing is drawn with them.
package jp.co.gartevex.ttt.core7;

public final class FontManager {
    private static String mainFont;
    private static String kigoFont;
    private static String gaijiFont;

    private FontManager() {
    }

    public static void setFonts(String main, String kigo, String gaiji) {
        mainFont = main;
        kigoFont = kigo;
        gaijiFont = gaiji;
    }
}
