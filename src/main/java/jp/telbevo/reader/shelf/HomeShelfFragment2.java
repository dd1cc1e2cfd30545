/*
 * A fragment that lets the user reorder the home shelf sections by dragging rows, then saves the
 * order when a refresh is requested. The list passed to the constructor goes to
 * HomeSectionAdapter, which reorders it in place, so requestRefresh reads the dragged order from
 * the same list. onViewCreated calls setupRecyclerView once the layout from onCreateView exists.
 * That call registers the fragment with the menu bar and wires the layout manager, drag helper,
 * divider and adapter. requestRefresh compares the list with the stored order, sends SORT_HOME to
 * the host through ShelfMenuCallback when they differ, and logs an analytics event.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.analytics.AnalyticsTracker;
import jp.telbevo.reader.shelf.draghelper.DragAdapter;
import jp.telbevo.reader.shelf.draghelper.DragListener;
import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.draghelper.CustomLinearLayoutManager;
import app.menu.BaseMenuBar;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;

/**
 * Custom Home Shelf Fragment.
 *
 */
public class HomeShelfFragment2 extends BaseShelfFragment implements DragListener {

    private HomeSectionAdapter adapter;

    private RecyclerView recyclerView;

    private List items;

    private DragAdapter touchCallback;

    private ItemTouchHelper itemTouchHelper;

    /**
     * Host context cast in onAttach; requestRefresh sends the new order through it.
     */
    private ShelfMenuCallback listener;

    public HomeShelfFragment2(int shelfId, BSFragmentActivity activity, final List items) {
        super(shelfId, activity);
        this.items = items;
    }

    /**
     * Needs getView, so it has to run after onCreateView has returned the layout; onViewCreated is
     * the caller.
     */
    private void setupRecyclerView() {
        BaseMenuBar menuBar = activity.getFragmentController();
        menuBar.setCallback(this);
        menuBar.refresh();
        View view = this.getView();
        if (view != null) {
            recyclerView = view.findViewById(R.id.view_shelf_drag_recyclerview);
        }
        // The fragment passes itself as the DragListener and hands over its own items list, which
        // the adapter then reorders.
        adapter = new HomeSectionAdapter(activity, R.layout.shelf_home_section_item, items, this);
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The drag callback wraps the adapter and ItemTouchHelper attaches it to the list, so
        // touch drags reach the adapter.
        touchCallback = new DragAdapter(adapter);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        // The adapter is set last, after the layout manager, drag helper and divider are in place.
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemMoved(int srcPosition, int destPosition) {

    }

    @Override
    public void onEditModeExit(int finishOrCancel) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ShelfMenuCallback) context;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater and no parent, so the root view gets no layout
        // params from a container.
        return activity.getLayoutInflater().inflate(R.layout.shelf_home_drag_recyclerview, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupRecyclerView();
    }

    @Override
    public boolean handleMenuItem(int id) {
        return false;
    }

    @Override
    public void reload() {

    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.home_screen);
    }

    @Override
    public boolean isHomeShelf() {
        return false;
    }

    @Override
    public void onItemSelected(int menuItemId) {
        switch (menuItemId) {
            // Both ids handled here go back as Back does, matching the two entries getItems offers.
            case (13):
            case (1):
                activity.onBackPressed();
                break;
            default:

        }
    }

    @Override
    public MenuItemsProvider getShelfCallback() {
        return null;
    }

    @Override
    public ArrayList getItems() {
        // Two entries, ids 13 and 1, both built with true; onItemSelected handles the same two
        // ids.
        ArrayList menuItems = new ArrayList<>();
        menuItems.add(new MenuItemState(13, true));
        menuItems.add(new MenuItemState(1, true));

        return menuItems;
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public boolean requestRefresh() {
        // List equality is element by element in order: with a stored order [A, B] and items [B,
        // A], they differ and SORT_HOME is sent; with the same order nothing is sent.
        List originalItems = HomeShelfAdapterConfig.getInstance(activity).loadShelfItems();
        if (!originalItems.equals(items)) {
            listener.onActionWithItems(ShelfMenuCallback.ShelfAction.SORT_HOME, items);
        }

        // The event is logged even when the order has not changed.
        String homeItems = activity.buildHomeItemList(items);

        Bundle params = new Bundle();
        // An empty item string is logged as "none", so the parameter is never empty.
        params.putString("item_list", homeItems.length() == 0 ? "none" : homeItems);
        AnalyticsTracker.getInstance().logEvent("set_sort_home", params);

        return false;
    }

    @Override
    public void onRefresh() {
    }
}
