package jp.telbevo.reader.shelf;

/**
 * Told when the lock screen (LockScreenController) has been shown and when it has gone.
 */
public interface ShelfVisibilityListener {
    void onShown();

    void onHidden();
}
