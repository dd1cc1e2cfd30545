/*
 * Pull-to-refresh container whose refreshable child is a RefreshableGridView, an inner subclass of
 * BookEditGridView. Most public methods cast getRefreshableView() to that type and forward the
 * call. createRefreshableView builds the grid and gives it the grid_shelf id.
 * setVisibilityAndColumns ties a visibility change to focus, background and column count. The
 * inner grid sends setEmptyView up to the container, while applyEmptyView reaches the grid's own
 * empty-view handling.
 */
package jp.telbevo.reader.shelf.pulltorefresh.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.BookEditGridView;
import jp.telbevo.reader.shelf.ThumbnailAdapter;

/**
 * GridViewをプルダウンリストに変更
 *
 */
public class PullToRefreshGridView extends PullToRefreshAdapterBase {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * createRefreshableView is final and always returns a RefreshableGridView, so this cast and
	 * the others like it hold.
	 */
	public void setSelection(int i) {
		((RefreshableGridView)getRefreshableView()).setSelection(i);
	}

	public int getFirstVisiblePosition() {
		return ((RefreshableGridView)getRefreshableView()).getFirstVisiblePosition();
	}

	public void setItemToTop(int position){
        ((RefreshableGridView)getRefreshableView()).setItemToTop(position);
    }

	public void setNumColumns(int numColumns) {
		((RefreshableGridView)getRefreshableView()).setNumColumns(numColumns);
	}

	public void setColumnWidth(int width) {
		((RefreshableGridView)getRefreshableView()).setColumnWidth(width);
	}

	public void setEditMode(boolean editMode) {
		((RefreshableGridView)getRefreshableView()).setEditMode(editMode);
	}


	public void setAdapter(ThumbnailAdapter mAdapter) {
		((RefreshableGridView)getRefreshableView()).setAdapter(mAdapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		((RefreshableGridView)getRefreshableView()).setOnItemClickListener(listener);
	}

	public ListAdapter getAdapter() {
		return ((RefreshableGridView)getRefreshableView()).getAdapter();
	}

	/**
	 * Forwards to the grid's public getContextMenuInfo, so the menu info describes the grid item
	 * rather than the container.
	 */
	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return ((RefreshableGridView)getRefreshableView()).getContextMenuInfo();
	}

	public void setVisibilityExtended(int visible) {
		// Passes the grid's current column count, which is forwarded to setNumColumns only when the
		// view is VISIBLE.
		setVisibilityAndColumns(visible, ((RefreshableGridView)getRefreshableView()).getNumColumns());
	}

	/**
	 * Visibility is applied first. Only VISIBLE and GONE get extra handling, so INVISIBLE changes
	 * visibility alone.
	 */
	public void setVisibilityAndColumns(int visible, int columnCount) {
		super.setVisibility(visible);
		if (visible == View.VISIBLE) {
			setDisableScrollingWhileRefreshing(false);
			setFocusable(true);
			setFocusableInTouchMode(true);
			setBackgroundResource(2131100475);
			// The column count is reapplied on each show. For example,
			// setVisibilityExtended(VISIBLE) on a 4-column grid calls setNumColumns(4), which
			// keeps the count unchanged.
			setNumColumns(columnCount);
			// Focus is requested last, after the focusable flags are turned on, because
			// requestFocus fails on a view that is not focusable.
			requestFocus();
		} else if (visible == View.GONE) {
			// On GONE the view stops being focusable before it clears focus, so focus search skips
			// the hidden grid.
			setFocusable(false);
			setFocusableInTouchMode(false);
			clearDisappearingChildren();
			clearFocus();
		}
	}

	/**
	 * 担当リストビューを設定
	 *
	 */
	@Override
	protected final GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView gridView;
		gridView = new RefreshableGridView(context, attrs);
		// A fixed id lets lookups and saved view state find the grid by R.id.grid_shelf.
		gridView.setId(R.id.grid_shelf);
		return gridView;
	}

	/**
	 * The class is inner, not static, so setEmptyView can reach the enclosing container.
	 */
	class RefreshableGridView extends BookEditGridView implements EmptyViewSetter {

		public RefreshableGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Empty-view requests made on the grid go to the container, not to the grid itself.
			PullToRefreshGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void applyEmptyView(View emptyView) {
			// Calls GridView's own setEmptyView and bypasses the override above, which would
			// otherwise send the call back to the container.
			super.setEmptyView(emptyView);
		}
		
		/**
		 * super.getContextMenuInfo() を public で公開する
		 */
		@Override
		public ContextMenu.ContextMenuInfo getContextMenuInfo() {
			return super.getContextMenuInfo();
		}
	}

}
