/*
 * A scroll view that holds a ListView with id main_list and sets that list's height to fit all of
 * its rows. buildListView fills the list from a map of row texts and optional style lists through
 * ItemAdapter, then adds up the measured row heights. buildTextListView fills it with plain
 * strings and sizes it from the theme's preferred row height. That row height is resolved once in
 * the constructor and kept in itemHeight.
 */
package jp.telbevo.reader.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.telbevo.reader.R;

public class ListDialogScrollView extends ScrollView {
    /**
     * Pixel height of one list row, taken from the theme; only buildTextListView reads it.
     */
    private int itemHeight;

    /**
     * Does not call super, so a child gaining focus does not make the scroll view scroll to bring
     * it into view.
     */
    @Override
    public void requestChildFocus(final View child, final View focused) {
    }

    private int measureListItemHeight(Context context){
        final TypedValue typedValue = new TypedValue();
        // Resolves the theme attribute listPreferredItemHeight; with resolveRefs true, a reference
        // is followed to the final dimension value.
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        context.getResources().getDisplayMetrics();
        // getDimension converts the unit to pixels with the display metrics, so 48dp at density
        // 2.0 gives 96; the cast drops any fraction.
        return (int)typedValue.getDimension(getContext().getResources().getDisplayMetrics());
    }

    private void setListViewHeightBasedOnChildren(final ListView pListView){
        Adapter listAdapter = pListView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Height is top and bottom padding, plus each row's measured height, plus one divider
        // between each pair of rows. For example, padding 8+8, three 40px rows and 2px dividers
        // give 16 + 120 + 4 = 140.
        int totalHeight = pListView.getPaddingTop() + pListView.getPaddingBottom();
        int itemCount = listAdapter.getCount();
        for(int i_index = 0; i_index < itemCount; i_index++) {
            try {
                // Each row is inflated fresh, with no recycled view, only to be measured; a row
                // that throws while being built or measured is skipped and adds nothing.
                View listItem = listAdapter.getView(i_index, null, pListView);
                if(listItem instanceof ViewGroup) {
                    ViewGroup.LayoutParams layoutParams =
                            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                    listItem.setLayoutParams(layoutParams);
                }
                // Both specs 0 mean UNSPECIFIED, so each row reports its natural height with no
                // width limit.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            } catch ( Exception e ) {
            }
        }
        ViewGroup.LayoutParams paramsHeight = pListView.getLayoutParams();
        // The total is written into the list's own layout params, which are then set again so the
        // next layout pass uses it.
        paramsHeight.height = totalHeight
                + (pListView.getDividerHeight() * (listAdapter.getCount()-1));
        pListView.setLayoutParams(paramsHeight);
    }

    public ListDialogScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.itemHeight = measureListItemHeight(context);
    }

    /**
     * Expects the row texts under "ListText" and, optionally, parallel lists under ListFaceType,
     * ListGravity, ListFontSize and ListFontColor. Returns null when the map is null, has no
     * ListText, or its ListText value is not a List.
     */
    public ListView buildListView(Map pListData, int layoutID){
        if(pListData==null || !pListData.containsKey("ListText")) {
            return null;
        }
        try {
            List<String> listText = (List<String>)pListData.get("ListText");
            ListView listView;
            ItemAdapter listAdapter = new ItemAdapter(this.getContext(), layoutID, listText,pListData);
            // The list is looked up among this view's descendants, so the inflated layout must
            // contain a ListView with id main_list.
            listView = (ListView)findViewById(R.id.main_list);
            listView.setAdapter(listAdapter);
            setListViewHeightBasedOnChildren(listView);
            return listView;
        } catch ( ClassCastException e ) {
            return null;
        }
    }

    public ListView buildTextListView(CharSequence[] listText,int layoutID){
        List<String> list = new ArrayList<>();

        // Copies each CharSequence to a String, so every entry must be non-null.
        for (int i = 0; i < listText.length; ++i) {
            list.add(listText[i].toString());
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this.getContext(), layoutID, list);
        ListView listView = (ListView) findViewById(R.id.main_list);
        listView.setAdapter(adapter);

        MarginLayoutParams marginParam = (MarginLayoutParams) listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        // Every row is taken to be itemHeight tall plus one divider, so 3 rows of 96px with a 2px
        // divider give (96 + 2) × 3 = 294.
        int  total = this.itemHeight + dividerHeight;
        marginParam.height = total * adapter.getCount();
        return listView;
    }

    /**
     * Adapter that inflates layoutResourceId for each row. When the result is a TextView, it sets
     * the row text and applies any style lists from the map, each read at the row's position.
     */
    private class ItemAdapter extends ArrayAdapter {
        private Context context;
        private int layoutResourceId = -1;
        private List items;
        private LayoutInflater inflater = null;
        private List faceTypes = null;
        private List gravities = null;
        private List fontSizes = null;
        private List fontColors = null;

        public ItemAdapter(final Context context, final int layoutResourceId, final List items,final Map pListData) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.items = items;
            this.layoutResourceId = layoutResourceId;
            this.faceTypes = getOptionList(pListData,"ListFaceType");
            this.gravities = getOptionList(pListData,"ListGravity");
            this.fontSizes = getOptionList(pListData,"ListFontSize");
            this.fontColors = getOptionList(pListData,"ListFontColor");
            this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns the list stored under the key, or null when the map is null, the key is absent
         * or the value is not a List. A null result leaves that style unchanged on every row.
         */
        private List getOptionList(Map pListData,String pListName) {
            List result = null;
            if(pListData==null) {
                return result;
            }
            if(!pListData.containsKey(pListName)) {
                return result;
            }
            Object listObj = pListData.get(pListName);
            if(!(listObj instanceof List)) {
                return result;
            }
            try {
                result = (List)pListData.get(pListName);
            } catch ( Exception e ) {
            }
            return result;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View viewItem = convertView;
            if(null == viewItem) {
                // Inflated with no parent, so the layout params declared on the XML root are not
                // applied.
                viewItem = this.inflater.inflate(this.layoutResourceId, null);
            }

            // Rows that are not TextViews are returned as inflated, with no text set.
            if(viewItem instanceof TextView) {
                String currentText = (String)this.items.get(position);
                TextView tvItem = (TextView) viewItem;;
                tvItem.setText(currentText);
                // Each style list needs an entry for every row position, of the type cast to
                // (Typeface, or Integer for gravity, size and color); otherwise get or the cast
                // throws.
                if(null !=this.faceTypes) {
                    tvItem.setTypeface((Typeface)this.faceTypes.get(position));
                }

                if(null !=this.gravities) {
                    tvItem.setGravity(((Integer)this.gravities.get(position)));
                }

                if(null !=this.fontSizes) {
                    // The Integer size goes to the one-argument setTextSize, which reads it as
                    // scaled pixels (sp).
                    tvItem.setTextSize(((Integer)this.fontSizes.get(position)).floatValue());
                }

                if(null !=this.fontColors) {
                    // The Integer is used as a packed ARGB color.
                    tvItem.setTextColor(((Integer)this.fontColors.get(position)));
                }
            }

            return viewItem;
        }
    }
}
