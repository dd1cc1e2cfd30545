/*
 * Shows the saved home-shelf item list in a ListView so the user can edit it, and reports back to
 * the host activity. A first list is loaded from HomeShelfAdapterConfig and handed to
 * ShelfEditAdapter, which changes its items in place. A second list is loaded separately and kept
 * as the starting state. `requestRefresh` compares the two lists and passes the result to the host
 * through ShelfMenuCallback. The menu bar is given three entries: 13 and 1 both go back, and 28
 * shows the loaded books.
 */
package jp.telbevo.reader.shelf;

import app.analytics.AnalyticsTracker;
import jp.telbevo.reader.R;
import app.menu.BaseMenuBar;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.util.PermissionHelper;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class HomeShelfFragment extends BaseShelfFragment {

    /**
     * Field initialisers run after the superclass constructor returns, so they use whatever
     * `activity` that constructor left behind.
     */
    private List shelfItems = HomeShelfAdapterConfig.getInstance(activity).loadShelfItems();

    private ShelfEditAdapter adapter=new ShelfEditAdapter(activity, R.layout.book_shelf_list_edit_layout,shelfItems);

    /**
     * This is a second Gson parse, so these objects are not the ones the adapter edits, and it
     * keeps the state as it was at construction.
     */
    private List originalItems = HomeShelfAdapterConfig.getInstance(activity).loadShelfItems();

    public HomeShelfFragment(int position, BSFragmentActivity activity) {
        super(position, activity);
    }


    @Override
    public void onEditModeExit(int selectedCount) {

    }


    /**
     * Set in `onAttach` only if the host context implements ShelfMenuCallback; otherwise it stays
     * null.
     */
    ShelfMenuCallback callback;


    @Override
    public boolean requestRefresh() {
        // List.equals compares the two lists element by element, using ShelfItem.equals.
        boolean checkSame = shelfItems.equals(originalItems);

        Bundle extras = new Bundle();
        // True when the edited list no longer equals the list loaded at construction.
        extras.putBoolean("is_refresh", !checkSame);
        callback.onActionRequested(ShelfMenuCallback.ShelfAction.EDIT_HOME, extras);
        return false;
    }

    @Override
    public void clearSelection() {

    }

    @Override
    public boolean handleMenuItem(int id) {
        return false;
    }

    @Override
    public void reload() {
        // Redraws rows from the same in-memory list; the saved preference is not read again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.menu_title_home_top);
    }

    @Override
    public void onItemSelected(int itemID) {
        // These IDs match the entries built in getItems. 28 shows the loaded books and logs
        // "sort_home"; 1 and 13 both go back as Back does.
        switch (itemID) {
            case 28:

                // Passes the list as edited by the adapter, not the original copy.
                activity.showLoadedBooks(shelfItems);
                AnalyticsTracker.getInstance().sendEvent("sort_home");
                break;
            case 1:
            case 13:
                activity.onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public MenuItemsProvider getShelfCallback() {
        return null;
    }

    @Override
    public boolean isHomeShelf() {
        return false;
    }

    @Override
    public ArrayList getItems() {

        ArrayList array = new ArrayList();
        // The order in which the entries are added here is the order of the menu items; the IDs
        // must match the cases in `onItemSelected`.
        array.add(new MenuItemState(13, true));
        array.add(new MenuItemState(1, true));
        array.add(new MenuItemState(28, true));

        return array;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ShelfMenuCallback) context;
        } catch (ClassCastException e) {

        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionHelper.PermissionState permissionState = PermissionHelper.PermissionState.ALL_WITH_PERMISSION;
        // the permission state is checked but its result is not used here
        PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_home_shelf, null);

        ListView listView = view.findViewById(R.id.home_conf_listview);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers this fragment with the menu bar before refreshing it, so the refresh happens
        // with this fragment's callback in place.
        BaseMenuBar fragmentController = activity.getFragmentController();
        fragmentController.setCallback(this);
        fragmentController.refresh();
    }
}
