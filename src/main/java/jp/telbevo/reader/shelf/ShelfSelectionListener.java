package jp.telbevo.reader.shelf;

/**
 * Told when a row of a selectable list is checked or unchecked.
 */
public interface ShelfSelectionListener {
    void onSelectionChanged(int position, boolean selected);
}
