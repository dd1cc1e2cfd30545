// Stand-in for the Phoenix engine's font resource loader (jp.co.gartevex.ttt.core7, the "Core7"
// engine, which can't be had): the resources of a book's fonts, in a language. With no engine
// there are none to load; it keeps the language only.
package jp.co.gartevex.ttt.core7;

public class ResourceLoader {
    private final String key;
    private String language;

    public ResourceLoader(String key) {
        this.key = key;
    }

    public void load() {
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
