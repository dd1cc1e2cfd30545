package jp.telbevo.reader.shelf;

import android.os.Bundle;

import java.util.List;

/**
 * Requests that the home-edit screens (HomeShelfFragment, HomeShelfFragment2, ShelfEditAdapter)
 * send to the activity that hosts them.
 */
public interface ShelfMenuCallback {

    enum ShelfAction {
        /** Leave the show/hide step; extras hold "is_refresh", or the items to show next. */
        EDIT_HOME,
        /** Save the new order of the home sections. */
        SORT_HOME
    }

    void onActionRequested(ShelfAction action, Bundle extras);

    void onActionWithItems(ShelfAction action, List items);
}
