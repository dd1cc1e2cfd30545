/*
 * Backs a RecyclerView of home shelf sections, where each row shows a ShelfItem's title and, for
 * some keys, a badge. The adapter keeps the caller's list rather than a copy, and onItemMove
 * reorders that list in place, so the caller sees the new order in its own list. Rows use
 * HomeSectionHolder, which implements Selectable so a row can be tinted while selected and cleared
 * afterwards.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import jp.telbevo.reader.shelf.draghelper.DragListener;
import jp.telbevo.reader.shelf.draghelper.Selectable;
import jp.telbevo.reader.R;
import app.model.ShelfItem;

/**
 * Home Section Adapter.
 *
 */
public class HomeSectionAdapter extends ShelfRecyclerAdapter {

    private final Context context;

    /**
     * Same List object the constructor received, so swaps made in onItemMove change the caller's
     * list too; elements are read as ShelfItem.
     */
    private final List items;

    private final int layoutId;

    public HomeSectionAdapter(Context context, int layoutId, final List items, final DragListener listener) {
        super(listener);
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Only the two given positions trade places: with [A, B, C], a move from 0 to 1 gives [B,
        // A, C]; returning true reports the move as accepted.
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public HomeSectionHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row layout params from the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new HomeSectionHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever creates HomeSectionHolder.
        bindSection((HomeSectionHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void bindSection(final HomeSectionHolder holder, final int position) {
        // The list is raw, so any element that is not a ShelfItem throws ClassCastException here.
        holder.titleView.setText(((ShelfItem) items.get(position)).getTitle());
        // A badge is set and shown only for the two free-book keys. For other keys the badge view
        // is hidden.
        if (((ShelfItem) items.get(position)).getKey().equals("Key_Free_Books")) {
            holder.badgeView.setText(context.getString(R.string.free));
            holder.badgeView.setVisibility(View.VISIBLE);
        } else if (((ShelfItem) items.get(position)).getKey().equals("Key_Prime_Free_Books")) {
            holder.badgeView.setText(context.getString(R.string.prime_month_free));
            holder.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Holder.
     */
    static class HomeSectionHolder extends RecyclerView.ViewHolder implements Selectable {
        TextView titleView;
        TextView badgeView;
        /**
         * Black at alpha 128 of 255, about half transparent, laid over the row while selected.
         */
        private final int overlayColor = Color.argb(128, 0, 0, 0);

        private HomeSectionHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.shelf_section_title);
            badgeView = itemView.findViewById(R.id.shelf_home_section_badge);
        }

        @Override
        public void onSelected() {
            itemView.setBackgroundColor(overlayColor);
        }

        @Override
        public void onClearSelection() {
            // Colour 0 is fully transparent, which removes the selection tint.
            itemView.setBackgroundColor(0);
        }
    }
}
