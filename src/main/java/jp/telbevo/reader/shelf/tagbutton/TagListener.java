package jp.telbevo.reader.shelf.tagbutton;

/**
 * Taps on the tags of a TagLayout.
 */
public interface TagListener {
    void onTagClick(int index);

    void onTagChanged(int index);
}
