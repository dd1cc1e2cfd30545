/*
 * Hands an IndexHolder, through one shared instance, to each subscribed listener in subscription
 * order on the caller's thread.
 */
package jp.telbevo.reader.shelf;

import java.util.concurrent.CopyOnWriteArrayList;

import app.model.IndexHolder;

/**
 * Hands an index (the shelf shown, or the book open in the viewer) to whoever listens.
 */
public class ShelfIndexNotifier {

    public interface Listener {
        void onIndex(IndexHolder holder);
    }

    private static final ShelfIndexNotifier INSTANCE = new ShelfIndexNotifier();

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public static ShelfIndexNotifier getInstance() {
        return INSTANCE;
    }

    public void subscribe(Listener listener) {
        // addIfAbsent skips a listener already in the list, so one publish never calls it twice.
        listeners.addIfAbsent(listener);
    }

    public void unsubscribe(Listener listener) {
        listeners.remove(listener);
    }

    public void publish(IndexHolder holder) {
        // Iterates over a snapshot, so a listener may unsubscribe during onIndex without breaking
        // the loop.
        for (Listener listener : listeners) {
            listener.onIndex(holder);
        }
    }
}
