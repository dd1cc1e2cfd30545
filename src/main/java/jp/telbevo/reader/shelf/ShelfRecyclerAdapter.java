/*
 * Relays drag moves for a RecyclerView adapter: subclasses implement onItemMove, and
 * dispatchChange passes a from/to position pair to the DragListener given at construction.
 */
package jp.telbevo.reader.shelf;

import androidx.recyclerview.widget.RecyclerView;

import jp.telbevo.reader.shelf.draghelper.DragListener;

public abstract class ShelfRecyclerAdapter extends RecyclerView.Adapter {

    private final DragListener callback;

    public ShelfRecyclerAdapter(DragListener callback) {
        this.callback = callback;
    }

    public void dispatchChange(int from, int to) {
        this.callback.onItemMoved(from, to);
    }

    public abstract boolean onItemMove(int from, int to);
}
