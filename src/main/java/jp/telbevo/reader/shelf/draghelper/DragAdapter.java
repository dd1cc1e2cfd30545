/*
 * Reorders the rows of a ShelfRecyclerAdapter by long-press drag, up and down only, with swipe
 * turned off. ItemTouchHelper calls onMove for each step of a drag; that step moves the row in the
 * adapter at once and records the first source and latest target positions. When the drop ends,
 * clearView reports that whole span once through dispatchChange and resets both positions to -1
 * for the next drag. setDragEnabled switches off both the long-press start and the movement flags.
 */
package jp.telbevo.reader.shelf.draghelper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import jp.telbevo.reader.shelf.ShelfRecyclerAdapter;

/**
 * Drag to reorder the rows of a ShelfRecyclerAdapter, up and down, after a long press. Each step
 * of the drag moves the row in the adapter; on drop the adapter reports the whole move (first
 * position to last) to its DragListener.
 */
public class DragAdapter extends ItemTouchHelper.Callback {

    private final ShelfRecyclerAdapter adapter;
    private boolean dragEnabled = true;
    /**
     * -1 means no drag step has happened since the last clearView.
     */
    private int dragFrom = -1;
    private int dragTo = -1;

    public DragAdapter(ShelfRecyclerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = dragEnabled ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // Only the first step sets dragFrom; for example, moving row 2 to 3 and then 3 to 4 leaves
        // dragFrom 2 and dragTo 4.
        if (dragFrom == -1) {
            dragFrom = from;
        }
        dragTo = to;
        return adapter.onItemMove(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof Selectable) {
            ((Selectable) viewHolder).onSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof Selectable) {
            ((Selectable) viewHolder).onClearSelection();
        }
        // A drag that ends back at its start, or a press with no move, reports nothing.
        if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            adapter.dispatchChange(dragFrom, dragTo);
        }
        dragFrom = -1;
        dragTo = -1;
    }
}
