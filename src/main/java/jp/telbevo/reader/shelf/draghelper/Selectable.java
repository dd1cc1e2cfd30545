package jp.telbevo.reader.shelf.draghelper;

/**
 * A row that shows itself picked up while it is dragged.
 */
public interface Selectable {
    void onSelected();

    void onClearSelection();
}
