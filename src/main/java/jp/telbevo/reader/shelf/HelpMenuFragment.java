/*
 * Builds the help submenu screen: once the view exists it fills three header sections, wires the
 * sign-up and login buttons to onClick, fills a five-row list whose row position picks an action,
 * and then registers itself with the menu bar before refreshing it. The menu bar is given items 13
 * and 1, and onItemSelected sends both to the activity's back handling. Taps on list rows share
 * one timestamp, so a tap within a second of the last accepted one is dropped. requestRefresh
 * detaches the list adapter and logs a close event.
 */
package jp.telbevo.reader.shelf;

import app.analytics.AnalyticsTracker;
import app.menu.BaseMenuBar;
import app.menu.MenuCallback;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.util.DeviceUtil;
import app.util.LogUtil2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.util.web.WebViewUtil;

public class HelpMenuFragment extends BaseShelfFragment implements MenuCallback, View.OnClickListener {
    /**
     * Time in milliseconds of the last accepted list tap. The starting value of 0 lets the first
     * tap through, and one field serves every row, so the throttle applies across the whole list.
     */
    private long lastClickTime = 0;

    public HelpMenuFragment(int title_res_id, BSFragmentActivity base) {
        super(title_res_id, base);
    }

    /**
     * Works through the fragment's own view and returns quietly when getView is null, for example
     * before the view is created or after it is destroyed.
     */
    private void clearListAdapter() {
        View v = getView();
        if (v == null) return;
        ListView listView = (ListView) v.findViewById(R.id.settings_listView);
        if (listView != null) {
            listView.setAdapter(null);
        }
    }

    // リスト用データ
    private void addMenuItem(ArrayList itemArray, int title_res_id, boolean enabled) {
        // Each call appends one row, so the order of calls sets the row positions that onItemClick
        // switches on.
        itemArray.add(new ResourceChoice(title_res_id, enabled));
    }

    //メニュー1項目ごとのリスナー登録
    private class HelpItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Trims three resource strings, joins them into one URL with WebViewUtil, and hands it to
         * whatever app handles ACTION_VIEW before logging the guide event.
         */
        private void openGuideSite() {
            String protocol = LogUtil2.resources.getString("protocolHttps").trim();
            String url = LogUtil2.resources.getString("supportNewUserURL").trim();
            String domain = LogUtil2.resources.getString("helpDomain").trim();
            final String session_url = WebViewUtil.getBLSiteFixURL(protocol, url, domain);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(session_url));
            startActivity(intent);
            AnalyticsTracker.getInstance().trackEvent("view_firsttime_guide_begin");
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
            // A tap counts only when more than 1000 ms have passed since the last accepted one.
            // For example, taps at 5000 and 5800 ms accept the first and ignore the second, and a
            // tap at 6001 ms is accepted (1001 > 1000). A tap exactly 1000 ms later is rejected.
            long now = System.currentTimeMillis();
            // 連打回避
            if (now - lastClickTime > 1000) {
                lastClickTime = now;
                // Cases 0 to 4 follow the order of the addMenuItem calls in populateMenuList, so
                // reordering rows there means changing these cases. Any other position does
                // nothing but still resets the timestamp.
                switch (position) {
                    case 0:
                        activity.openViewSettings();
                        break;
                    case 1:
                        openGuideSite();
                        break;
                    case 2:
                        activity.openHelp();
                        break;
                    case 3:
                        activity.openWebHelp(BSFragmentActivity.WebHelpPage.WEB_HELP_LICENSE);
                        break;
                    case 4:
                        activity.openWebHelp(BSFragmentActivity.WebHelpPage.WEB_HELP_CONTACT);
                        break;
                }
            }
        }
    }

    private void populateMenuList() {
        // Unlike clearListAdapter, this looks the list up through the activity, so the help layout
        // must already be attached when it runs.
        ListView listView = (ListView) activity.findViewById(R.id.settings_listView);
        ArrayList<ResourceChoice> itemList = new ArrayList<>();
        {
            addMenuItem(itemList, R.string.sz_HELP_LIST_VIEWSETTINGS, true);
            addMenuItem(itemList, R.string.sz_HELP_LIST_VIEWGUIDE, true);
            addMenuItem(itemList, R.string.sz_HELP_LIST_HELP, true);
            addMenuItem(itemList, R.string.sz_HELP_LIST_OSS, true);
            addMenuItem(itemList, R.string.sz_HELP_LIST_ADDRESS, true);
        }

        ResourceChoiceAdapter adapter = new ResourceChoiceAdapter(getActivity().getApplicationContext(), itemList);
        listView.setAdapter(adapter);
        // Setting a new listener instance on each call replaces the previous one rather than
        // adding to it.
        listView.setOnItemClickListener(new HelpMenuFragment.HelpItemClickListener());
    }

    @Override
    public void onEditModeExit(int mode) {

    }

    @Override
    public boolean handleMenuItem(int menuItemId) {
        // Reports every menu id as handled without acting on it.
        return true;
    }

    @Override
    public void reload() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean requestRefresh() {
        // Dropping the adapter releases the rows when the submenu closes. The false return goes
        // back to the caller unchanged.
        clearListAdapter();
        AnalyticsTracker.getInstance().trackEvent("close_submenu");
        return false;
    }

    public void openSignUp() {
        activity.openMemberInput();
        AnalyticsTracker.getInstance().trackEvent("view_sign_up");
    }

    /**
     * The three sections share the child ids header_icon, header_title and header_content, so each
     * lookup is scoped to its own section's LinearLayout to reach the right views.
     */
    public void populateHeaderViews() {
        {
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.section_launch_tour);
            ImageView imageView = (ImageView) layout.findViewById(R.id.header_icon);
            imageView.setImageResource(R.drawable.icon_menu30_tutorial);

            TextView titleView = (TextView) layout.findViewById(R.id.header_title);
            titleView.setText(R.string.sz_HELP_REQUEST_LAUNCHTOUR);

            TextView contentView = (TextView) layout.findViewById(R.id.header_content);
            contentView.setText(R.string.sz_HELP_LABEL_LAUNCHTOUR);
        } {
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.section_sign_up);
            ImageView imageView = (ImageView) layout.findViewById(R.id.header_icon);
            imageView.setImageResource(R.drawable.icon_menu30_new);

            TextView titleView = (TextView) layout.findViewById(R.id.header_title);
            titleView.setText(R.string.sz_HELP_REQUEST_SIGN_UP);

            TextView contentView = (TextView) layout.findViewById(R.id.header_content);
            contentView.setText(R.string.sz_HELP_LABEL_SIGN_UP);
        } {
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.section_transfer);
            ImageView imageView = (ImageView) layout.findViewById(R.id.header_icon);
            imageView.setImageResource(R.drawable.icon_menu30_share);

            TextView titleView = (TextView) layout.findViewById(R.id.header_title);
            titleView.setText(R.string.sz_HELP_REQUEST_TRANSFER);

            TextView contentView = (TextView) layout.findViewById(R.id.header_content);
            contentView.setText(R.string.sz_HELP_LABEL_TRANSFER);
        }
    }

    @Override
    public String getTitle() {
        return activity.getString(R.string.sz_SHELF_TITLE_SUBMENU_HELP);
    }

    @Override
    public void onItemSelected(int menuItemId) {
        // Ids 1 and 13 are the two items offered by getItems, so either of them leads back. Every
        // other id is ignored.
        switch (menuItemId) {
            case 1:
            case 13:
                activity.handleBack();
                break;
            default:
                break;

        }
    }

    @Override
    public void clearSelection(){}

    /**
     * メニュー項目の状態を取得します
     */
    @Override
    public ArrayList getItems() {
        ArrayList state_items = new ArrayList();

        // These ids must match the cases in onItemSelected, or the item appears but does nothing.
        state_items.add(new MenuItemState(13, true));
        state_items.add(new MenuItemState(1, true));

        return state_items;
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
    public void onClick(View v) {
        // The login button only logs an event and refreshes the shelf; no login screen is opened
        // here.
        switch (v.getId()) {
            case R.id.header_btn_sign_up:
                openSignUp();
                break;
            case R.id.header_btn_login:
                AnalyticsTracker.getInstance().trackEvent("view_login");
                activity.refreshShelf();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutID = R.layout.menu_help;
        // Both layout variants must contain every id that onViewCreated and populateHeaderViews
        // look up, or those lookups return null and the calls on them throw.
        if (DeviceUtil.isTablet(activity)) {
            layoutID = R.layout.menu_help_tablet;
        }
        // Because the root is null, layout parameters declared on the root of the XML are not
        // applied by this inflate call.
        View view = activity.getLayoutInflater().inflate(layoutID, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The headers, button listeners and list are set up here rather than in onCreateView
        // because they are found through the activity, which needs the inflated layout in place.
        populateHeaderViews();
        activity.findViewById(R.id.header_btn_sign_up).setOnClickListener(this);
        activity.findViewById(R.id.header_btn_login).setOnClickListener(this);

        populateMenuList();

        BaseMenuBar menuBar = activity.getFragmentController();
        // setCallback comes before refresh, so the refresh runs with this fragment registered.
        menuBar.setCallback(this);
        menuBar.refresh();

    }
}
