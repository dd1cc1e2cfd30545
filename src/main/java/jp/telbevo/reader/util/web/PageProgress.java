package jp.telbevo.reader.util.web;

/** Told by WebViewSettings how a page load goes. */
public interface PageProgress {
    void start(String url);

    void progress(int progress);

    void finish(String url);
}
