package jp.co.gartevex.ttt.phoenix;

/**
 * The edition of the app that the Phoenix viewer runs in. Editions that keep books on an SD card
 * or other external storage, or that bring their own fonts, are kinds of their own; this app is
 * none of them, so {@link #current} is the plain edition.
 */
public final class Distribution {
    public static class Edition {
    }

    public static class SdEdition extends Edition {
    }

    public static class ExternalEdition extends Edition {
    }

    public static class FontEdition extends Edition {
    }

    public static final Edition current = new Edition();

    private Distribution() {
    }
}
