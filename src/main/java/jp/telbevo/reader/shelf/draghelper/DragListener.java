package jp.telbevo.reader.shelf.draghelper;

/**
 * Told when a dragged row is dropped: it moved from one position to another.
 */
public interface DragListener {
    void onItemMoved(int from, int to);
}
