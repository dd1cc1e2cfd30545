package jp.telbevo.reader.shelf;

/**
 * Start and end of the fade animations that FadeAnimator runs.
 */
public interface ShelfEventListener {
    void onFadeInStart();

    void onFadeInEnd();

    void onFadeOutStart();

    void onFadeOutEnd();
}
