/*
 * Feeds a RecyclerView with Shelf rows that can be filtered by title and reordered by drag, and
 * wires each row's three buttons to the ShelfEditFragment. originalItems holds the full list and
 * filteredItems holds the rows shown; both point to one list until a filter replaces
 * filteredItems. Row buttons check the connection through the fragment, select the shelf by its
 * user-shelf index, then open dialogs or the lock screen. Lock-screen outcomes come back through
 * the ShelfVisibilityListener classes at the bottom, which call setBookStatus or startDeleteTask.
 */
package jp.telbevo.reader.shelf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ConfirmDialog;
import app.dialog.InformationDialog;
import jp.telbevo.reader.R;
import app.model.Shelf;
import app.preference.LockDialogSettings;
import jp.telbevo.reader.shelf.draghelper.DragListener;
import jp.telbevo.reader.shelf.draghelper.Selectable;

import java.util.ArrayList;
import java.util.Collections;

public class ShelfListAdapter extends ShelfRecyclerAdapter {

	private ShelfEditFragment activity;
	/**
	 * A copy of the items given, so later changes to the caller's list do not show here.
	 */
	private ArrayList originalItems;
	/**
	 * The same object as originalItems while no filter is active, so moves then reorder the full
	 * list too; a non-empty filter key makes it a separate list.
	 */
	private ArrayList filteredItems;
	private int itemLayoutId;
	/**
	 * Receives filter and error callbacks; set only through setListener, separate from the
	 * DragListener passed to the superclass.
	 */
	private ShelfListener listener;

	public ShelfListAdapter(ShelfEditFragment activity, int layoutId, ArrayList items, DragListener listener) {
		super(listener);
		this.activity = activity;
		this.itemLayoutId = layoutId;
		filteredItems = originalItems = new ArrayList(items);
	}

	/**
	 * Moves one item by swapping neighbours: from 1 to 4 swaps 1-2, 2-3 and 3-4, so the item ends
	 * at 4 and those between shift up one. Out-of-range indices change nothing but still return
	 * true.
	 */
	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		if (fromPosition < filteredItems.size() && toPosition < filteredItems.size()) {
			if (fromPosition < toPosition) {
				for (int i = fromPosition; i < toPosition; i++) {
					Collections.swap(filteredItems, i, i + 1);
				}
			} else {
				for (int i = fromPosition; i > toPosition; i--) {
					Collections.swap(filteredItems, i, i - 1);
				}
			}
			notifyItemMoved(fromPosition, toPosition);
		}
		return true;
	}

	static class ItemViewHolder extends RecyclerView.ViewHolder implements Selectable {
		ImageView coverView;
		TextView titleView;
		ImageView lockButton;
		ImageView deleteButton;
		ImageView moreButton;
		/**
		 * Black at alpha 128 of 255, so about half transparent.
		 */
		private int overlayColor = Color.argb(128, 0, 0, 0);

		private ItemViewHolder(View view) {
			super(view);
			coverView = view.findViewById(R.id.cover);
			titleView = view.findViewById(R.id.title);
			lockButton = view.findViewById(R.id.lock_button);
			deleteButton = view.findViewById(R.id.delete_button);
			moreButton = view.findViewById(R.id.more_button);
		}

		@Override
		public void onClearSelection() {
			itemView.setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		public void onSelected() {
			itemView.setBackgroundColor(overlayColor);
		}
	}

	public Filter getFilter(final int position) {
		return new Filter() {
			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				String key = constraint.toString();
				ArrayList shown;
				// An empty key shows the full list object itself, not a copy.
				if (key.isEmpty()) {
					shown = originalItems;
				} else {
					ArrayList filtered = new ArrayList();
					for (Shelf item : (ArrayList<Shelf>) originalItems) {
						// A title matches if it contains the key ignoring case, or contains it
						// exactly.
						if (item.getTitle().toLowerCase().contains(key.toLowerCase()) ||
								item.getTitle().contains(constraint)) {
							filtered.add(item);
						}
					}
					shown = filtered;
				}
				Filter.FilterResults results = new Filter.FilterResults();
				results.values = shown;
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
			                              Filter.FilterResults results) {
				filteredItems = (ArrayList) results.values;
				notifyDataSetChanged();
				// An empty result skips onItemChanged.
				if (filteredItems.size() != 0 && listener != null) {
					listener.onItemChanged(position);
				}
			}
		};
	}

	public void bindItemView(ItemViewHolder holder, final int position) {
		try {
			final String shelfName = ((Shelf) filteredItems.get(position)).getShelfName();
			// If the shelf name is missing from the icon map, get returns null and unboxing
			// throws, which the catch below reports through listener.onError.
			int resId = ShelfInfo.getDefaultIconMap().get(shelfName);
			holder.coverView.setImageResource(resId);
			final Shelf shelfEntry = ((Shelf) filteredItems.get(position));
			final int shelfId = shelfEntry.getId();
			// Buttons select the shelf by this index from ShelfInfo, which is tied to the shelf id
			// rather than to the row's position.
			final int index = ShelfInfo.getInstance().getUserShelfIndex(shelfId);
			final String itemTitle = shelfEntry.getTitle();
			holder.titleView.setText(itemTitle);

			// Set lock button
			if (1 == shelfEntry.getPosition()) { // locked shelf
				holder.lockButton.setImageResource(R.drawable.selector_shelf_unlock_btn);
			} else {
				holder.lockButton.setImageResource(R.drawable.selector_shelf_lock_btn);
			}
			holder.lockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (true == activity.checkConnectionAndConfirm(null)) {
						activity.selectItem(index);
						LockScreenController lockCtrl = LockScreenController.getInstance(activity.activity);
						lockCtrl.setKey(shelfEntry.getTitle());
						// Position 0 opens the lock-setting screen; any other value opens the
						// release screen. The action object runs when the screen hides.
						if (shelfEntry.getPosition() == 0) {
							lockCtrl.setCompletionListener(new LockConfirmAction(shelfEntry.getTitle()));
							lockCtrl.open(LockScreenController.LockMode.LOCK_SETTING);
						} else {
							lockCtrl.setCompletionListener(new LimitDialogAction());
							lockCtrl.open(LockScreenController.LockMode.LOCK_RELEASE);
						}
					}
				}
			});
			// The lock button works only for registered users.
			if (!activity.isRegistered()) {
				holder.lockButton.setEnabled(false);
			} else {
				holder.lockButton.setEnabled(true);
			}

			// Set edit button
			holder.deleteButton.setImageResource(R.drawable.selector_shelf_delete_btn);
			// Once the connection check passes, selects the shelf and opens the fragment's edit
			// dialog.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (true == activity.checkConnectionAndConfirm(null)) {
						activity.selectItem(index);
						activity.showEditDialog();
					}
				}
			});

			// Set delete button
			holder.moreButton.setImageResource(R.drawable.selector_shelf_more_btn);
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A locked shelf first goes through the lock screen in delete mode, and
					// DeleteItemAction deletes when it hides. Other shelves ask for confirmation
					// instead.
					if (1 == shelfEntry.getPosition()) { // Locked shelf
						LockScreenController lockCtrl = LockScreenController.getInstance(activity.activity);
						lockCtrl.setCompletionListener(new DeleteItemAction(index));
						lockCtrl.setKey(shelfEntry.getTitle());
						lockCtrl.open(LockScreenController.LockMode.LOCK_DELETE);
					} else {
						if (true == activity.checkConnectionAndConfirm(null)) {
							activity.selectItem(index);
							activity.showRemoveConfirmDialog();
						}
					}
				}
			});
		} catch (Exception e) {
			if (null != listener) {
				listener.onError();
			}
		}
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(itemLayoutId, viewGroup, false);
		return new ItemViewHolder(v);
	}

	@Override
	public int getItemCount() {
		return filteredItems.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindItemView((ItemViewHolder) viewHolder, i);
	}

	/**
	 * Copies the list and clears any filter but does not notify; refreshItems adds the
	 * notification.
	 */
	public void setItems(ArrayList result) {
		filteredItems = originalItems = new ArrayList<Shelf>(result);
	}

	/**
	 * Unlike publishResults, calls onItemChanged even when the list is empty.
	 */
	public void resetFilterAt(int position) {
		filteredItems = originalItems;
		notifyDataSetChanged();
		if (listener != null) {
			listener.onItemChanged(position);
		}
	}

	public void refreshItems(ArrayList items) {
		setItems(items);
		// Posted to the current thread's looper, so the notification runs after the current
		// message finishes.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void setListener(ShelfListener listener) {
		this.listener = listener;
	}

	public interface ShelfListener {
		void onItemChanged(int position);

		void onError();
	}

	private class LockConfirmAction implements ShelfVisibilityListener {
		private String itemTitle;

		LockConfirmAction(String itemTitle) {
			this.itemTitle = itemTitle;
		}
		@Override
		public void onShown() {
		}

		@Override
		public void onHidden() {
			// Requests status 1, the value bindItemView treats as locked; on success the
			// completion dialog shows unless it was set to be skipped.
			if (true == activity.setBookStatus(1)) {
				if (!LockDialogSettings.getInstance().isCompleteSetSkipped()) {
					String message = String.format(activity.activity.getString(R.string.sf_str_bookinglocked), itemTitle);
					new ConfirmDialog(activity.activity,
							R.string.dialog_tt_normal, message,
							R.string.btn_ok,
							R.string.sf_button_do_not_display_again,
							new ConfirmClickListener(), new ConfirmClickListener(), false);
				}
			} else {
				new InformationDialog(activity.activity, R.string.error_failed_to_bookinglock_title,
						R.string.error_failed_to_bookinglock, R.string.btn_ok, null);
			}
		}
	}

	private class LimitDialogAction implements ShelfVisibilityListener {
		@Override
		public void onShown() {
		}

		@Override
		public void onHidden() {
			// Status 0 releases the lock; only a failure shows a dialog.
			if (false == activity.setBookStatus(0)) {
				new InformationDialog(activity.activity, R.string.error_failed_to_bookinglock_title,
						R.string.error_failed_to_bookinglock, R.string.btn_ok, null);
			}
		}
	}

	private class DeleteItemAction implements ShelfVisibilityListener {
		private int position;

		DeleteItemAction(int position) {
			this.position = position;
		}

		@Override
		public void onShown() {
		}

		@Override
		public void onHidden() {
			// The connection is checked again after the lock screen hides, before deleting.
			if (true == activity.checkConnectionAndConfirm(null)) {
				activity.selectItem(position);
				activity.startDeleteTask();
			}
		}
	}

	private class ConfirmClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			// Only the negative button changes anything: it records that the lock-complete dialog
			// is skipped from then on.
			switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					LockDialogSettings.getInstance().setCompleteSetSkipped(true);
					break;
			}
		}
	}
}
