/*
 * Lists shelves from a ShelfInfo in a ListView and supports filtering them by title. It holds two
 * lists: the full list (originalItems) and the one shown (filteredItems). `getCount` and `getView`
 * read only the shown list, and the filter or `resetFilter` replaces it. Each row shows an icon
 * looked up by shelf name, the shelf's title, and a count read from BookShelfDao, coloured by
 * shelf type. A row tap passes the shelf id to the listener, and any failure while filling a row
 * is reported through `onError`.
 */
package jp.telbevo.reader.shelf;

import app.shelf.BookShelfDao;
import app.exception.DatabaseException;
import jp.telbevo.reader.R;
import app.model.Shelf;
import app.util.LogUtil2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ShelfListAdapter2 extends ArrayAdapter {
    private ShelfInfo source = null;
    private ArrayList originalItems = null;
    private int pendingCount = 0;
    private ArrayList filteredItems = null;
    private int layoutResId;
    private LayoutInflater inflater;
    private ShelfListAdapter2.OnItemActionListener listener;

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    public ShelfListAdapter2(Context context, int resource, final ShelfInfo source) {
        // No list is passed to the superclass, so ArrayAdapter's own storage stays empty; the
        // count and rows come from the fields in this class.
        super(context, resource);
        LogUtil2.logTagged("ShelfListAdapter", "## start");
        this.layoutResId = resource;
        this.source = source;
        // Both fields start out as the same list object.
        this.filteredItems = originalItems = source.getDisplayShelves();
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    public void resetFilter() {
        // Calls `onFilterApplied` even when the full list is empty, unlike `publishResults`.
        filteredItems=originalItems;
        notifyDataSetChanged();
        if (listener != null) listener.onFilterApplied();
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Reports the size of the filtered list, so the ListView only asks for positions within
        // it.
        return filteredItems.size();
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this method on a worker thread and `publishResults` on the UI
                // thread. The constraint must be non-null here, because `toString` is called on it
                // directly.
                String filterString = constraint.toString();

                ArrayList result;
                if (filterString.isEmpty() || filterString.equals("")) {
                    result = originalItems;
                } else {
                    ArrayList filteredList = new ArrayList();
                    for (Shelf item : (ArrayList<Shelf>) originalItems) {
                        // Matches a title when the constraint appears in it ignoring case; for
                        // example, "ab" matches "Xab" and also "XAB". An empty constraint skips
                        // this loop and returns originalItems itself.
                        if (item.getTitle().toLowerCase().contains(filterString.toLowerCase()) || item.getTitle().contains(constraint)) {
                            filteredList.add(item);
                        }
                    }
                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                filterResults.count = result.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredItems = (ArrayList) results.values;
                notifyDataSetChanged();
                // When no shelf matches, the list redraws as empty but the listener is not told.
                if (filteredItems.size() == 0) return;
                if (listener != null) {
                    listener.onFilterApplied();
                }

            }
        };
    }

    public interface OnItemActionListener {
        void onItemClick(int shelfId);


        void onFilterApplied();

        void onError();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtil2.logTagged("ShelfListAdapter",
                "## idx: " + position);
        ViewHolder holder = null;
        // Inflates only when there is no recycled row, and stores the view lookups in the tag so
        // that reused rows skip findViewById.
        if (convertView == null) {
            convertView = this.inflater.inflate(layoutResId, null);
            holder = new ViewHolder();
            holder.coverView = convertView.findViewById(R.id.shelf_cover);
            holder.titleView = convertView.findViewById(R.id.shelf_title);
            holder.countView = convertView.findViewById(R.id.shelf_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        try {
            final Shelf shelf = (Shelf) this.filteredItems.get(position);
            String name = ((Shelf) this.filteredItems.get(position)).getShelfName();
            // The map value is unboxed to int. A shelf name with no entry gives null, which throws
            // here; the outer catch then reports it through `onError`.
            int id = ShelfInfo.getDefaultIconMap().get(name);
            holder.coverView.setImageResource(id);
            String title = shelf.getTitle();
            final int shelfId = shelf.getId();
            try {
                Shelf.ShelfType type = shelf.getShelfType();
                // Runs one database count for every row drawn.
                int cnt = BookShelfDao.getInstance().countShelfTitles(shelfId);
                holder.countView.getLayoutParams().width = getContext().getResources().getDimensionPixelSize(R.dimen.shelfListAdapterCountMinWidth);
                holder.countView.setTextColor(getStatusColor(type));
                holder.countView.setText(String.valueOf(cnt));
            } catch (DatabaseException e) {
                LogUtil2.logVerbose("ShelfListAdapter", "getView() catched exception:" + e);
                // The rethrown exception is caught by the outer catch, which sends it to
                // `onError`.
                throw e;
            }

            holder.titleView.setText(title);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(shelf.getId());
                    }
                }
            });

        } catch (Exception ex) {
            if (listener != null) {
                listener.onError();
            }
        }
        return convertView;
    }

    /**
     * Sample and keepbox shelves get their own colours; every other type keeps the purchased
     * colour.
     */
    private int getStatusColor(Shelf.ShelfType type) {
        int resColor = R.color.book_shelf_list_title_purchased;
        switch (type) {
            case SHELF_TYPE_SAMPLE:
                resColor = R.color.book_shelf_list_title_sampled;
                break;
            case SHELF_TYPE_KEEPBOX:
                resColor = R.color.book_shelf_list_title_mylist;
                break;
        }
        return ContextCompat.getColor(getContext(), resColor);
    }

    private static class ViewHolder {
        private ImageView coverView;
        private TextView titleView;
        private TextView countView;
    }
}
