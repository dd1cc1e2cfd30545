package jp.telbevo.reader.shelf.pulltorefresh.lib;

import android.view.View;

/**
 * An adapter view inside a pull-to-refresh container: the container keeps the empty view and
 * hands it to the adapter view itself through applyEmptyView.
 */
public interface EmptyViewSetter {
    void applyEmptyView(View emptyView);
}
