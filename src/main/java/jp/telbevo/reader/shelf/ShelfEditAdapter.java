/*
 * Shows each ShelfItem as one row with its title and a checkbox. Rows whose key is one of two
 * free-book keys also show a version text taken from string resources. When the checkbox is
 * tapped, its state is written into the item at that position and the whole list is sent to the
 * host's ShelfMenuCallback with the EDIT_HOME action.
 */
package jp.telbevo.reader.shelf;

import jp.telbevo.reader.R;
import app.model.ShelfItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ShelfEditAdapter extends ArrayAdapter {
    private int layoutResId;
    private List items;
    private ShelfMenuCallback listener;

    private Context context = null;

    public ShelfEditAdapter(Context context, int layoutResId, List items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        try {
            // Set only when the context implements ShelfMenuCallback; otherwise it stays null.
            listener = (ShelfMenuCallback) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is ignored. Because of that,
        // tvVersion always starts with the layout's own visibility, which matters because neither
        // branch below ever hides it.
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        TextView textView = view.findViewById(R.id.tvTitle);
        final BookEditBookCheckBox checkBox = view.findViewById(R.id.bookCheckBox);
        textView.setText(((ShelfItem) items.get(position)).getTitle());
        // The two keys are checked in order; any other key leaves tvVersion as the layout defines
        // it.
        if (((ShelfItem) items.get(position)).getKey().equals("Key_Free_Books")) {
            TextView version = view.findViewById(R.id.tvVersion);
            version.setText(context.getString(R.string.app_version_text));
            version.setVisibility(View.VISIBLE);
        } else if (((ShelfItem) items.get(position)).getKey().equals("Key_Prime_Free_Books")) {
            TextView version = view.findViewById(R.id.tvVersion);
            version.setText(context.getString(R.string.prime_app_version_text));
            version.setVisibility(View.VISIBLE);
        }
        checkBox.setChecked(((ShelfItem) items.get(position)).isChecked());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap has toggled the box once; its state is copied back to the item. The whole
                // list goes to the callback, so it sees every item's current flag.
                ((ShelfItem) items.get(position)).setChecked(checkBox.isChecked());
                listener.onActionWithItems(ShelfMenuCallback.ShelfAction.EDIT_HOME, (List) items);
            }
        });
        return view;
    }
}
