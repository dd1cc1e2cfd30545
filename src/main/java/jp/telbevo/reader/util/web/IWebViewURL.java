package jp.telbevo.reader.util.web;

/** The screen's say on the URLs its WebView is asked to load. */
public interface IWebViewURL {
    /** @return the URL to load in place of url */
    String convertUrlBeforeLoad(String url);

    /** @return true when the screen has handled the URL and the WebView must not load it */
    boolean webIfUrl(String url);
}
