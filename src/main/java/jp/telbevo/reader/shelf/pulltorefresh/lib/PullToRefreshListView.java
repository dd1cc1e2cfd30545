/*
 * Pull-to-refresh container around a RefreshableListView. The list can also show loading rows
 * inside itself as header and footer views. createRefreshableView adds those rows according to
 * getMode(), and the label setters keep them in step with the base class labels. When refreshing
 * starts, setRefreshingInternal hides the base header or footer layout, shows and starts the
 * matching in-list row, and can scroll. onReset shows the layout again and hides the row. Most
 * other public methods cast the refreshable view to RefreshableListView and forward the call.
 */
package jp.telbevo.reader.shelf.pulltorefresh.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;


public class PullToRefreshListView extends PullToRefreshAdapterBase {
	/**
	 * Loading row inside the list footer. It stays null unless the mode is 2 or 3, because
	 * createRefreshableView builds it only then.
	 */
	private LoadingLayout footerLoadingLayout;
	/**
	 * Loading row inside the list header. It stays null unless the mode is 1 or 3.
	 */
	private LoadingLayout headerLoadingLayout;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Scrolling stays enabled while refreshing; setVisibilityExtended sets the same again when
		// the view is shown.
		setDisableScrollingWhileRefreshing(false);
	}

	/**
	 * リストの一番上にあるアイテムの表示位置を示す
	 *
	 * @return					ListViewの上部から表示位置までの距離
	 */
	public int getScrollPositionY() {
		// Stays 0 when the list has no child at index 0 (getChildAt returns null) or any other
		// exception occurs. For example, a first row scrolled 30 px above the list top gives -30.
		int scrollY = 0;
		try {
			scrollY = ((ListView)getRefreshableView()).getChildAt(0).getTop();
		} catch (Exception e) {
		}
		return scrollY;
	}

	/**
	 * レイアウト再表示
	 *
	 */
	@Override
	protected void onReset() {
		View headerLayout = null;
		View loadingLayout = null;
		// The offset starts as headerHeight and is negated for the header case. With headerHeight
		// 120 the header gets setHeaderScroll(-120), while the footer case keeps +120.
		int scroll = headerHeight;
		boolean isScroll;
		// mode 2: pull from end (footer)
		if (getCurrentMode() != 2) {
			headerLayout = this.getHeaderLayout();
			loadingLayout = this.headerLoadingLayout;
			scroll *= -1;
			isScroll = isReadyForPullDown();
		} else {
			headerLayout = this.getFooterLayout();
			loadingLayout = this.footerLoadingLayout;
			isScroll = isReadyForPullUp();
		}
		// Make sure the Header is visible
		headerLayout.setVisibility(View.VISIBLE);
		// fix the scroll
		if (isScroll) {
			this.setHeaderScroll(scroll);
		}
		// The in-list row that setRefreshingInternal showed is hidden again, and this happens
		// before the base class reset runs.
		loadingLayout.setVisibility(View.GONE);

		super.onReset();
	}

	/**
	 * Drops any checked-item state in the list; setVisibilityExtended calls this when the view
	 * goes GONE.
	 */
	public void clearListChoices() {
		((RefreshableListView)getRefreshableView()).clearChoices();
	}

	/**
	 * リストビューを設定
	 *
	 */
	@Override
	protected final ListView createRefreshableView(Context context, AttributeSet attrs) {
		RefreshableListView lv;
		lv = new RefreshableListView(context, attrs);
		// The mode is read only while the view is built, so later mode changes add or remove no
		// loading rows.
		final int mode = getMode();

		// Load in labels
		final String pullLabel = context.getString(2131886998);
		// The three labels come from string resources and are shared by the header and footer
		// rows.
		final String refreshingLabel = context.getString(2131886999);
		final String releaseLabel = context.getString(2131887000);

		// mode 1: header, 2: footer, 3: both
		if (mode == 1 || mode == 3) {
			ViewGroup headerContainer = new FrameLayout(context);
			// Each row starts GONE inside a FrameLayout wrapper, and the wrapper, not the row, is
			// what the list holds as header or footer. setRefreshingInternal shows the row later.
			this.headerLoadingLayout = new LoadingLayout(context, 1, releaseLabel, pullLabel, refreshingLabel, true);
			headerContainer.addView(this.headerLoadingLayout, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			this.headerLoadingLayout.setVisibility(View.GONE);
			lv.addHeaderView(headerContainer);
		}
		if (mode == 2 || mode == 3) {
			ViewGroup footerContainer = new FrameLayout(context);
			this.footerLoadingLayout = new LoadingLayout(context, 2, releaseLabel, pullLabel, refreshingLabel, true);
			footerContainer.addView(this.footerLoadingLayout, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			this.footerLoadingLayout.setVisibility(View.GONE);
			lv.addFooterView(footerContainer);
		}
		// android.R.id.list is the id that ListActivity and ListFragment look for.
		lv.setId(android.R.id.list);
		return lv;
	}

	/**
	 * リストビュー選択位置設定
	 */
	public void setSelectionFromTop2(int position, int y) {
		((RefreshableListView)getRefreshableView()).setSelectionFromTop(position, y);
	}

	public void setAdapter(ListAdapter adapter) {
		((RefreshableListView)getRefreshableView()).setAdapter(adapter);
	}

	public void setChoiceMode(int choiceMode) {
		((RefreshableListView)getRefreshableView()).setChoiceMode(choiceMode);
	}

	public void setItemsCanFocus(boolean b) {
		((RefreshableListView)getRefreshableView()).setItemsCanFocus(b);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		((RefreshableListView)getRefreshableView()).setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		((RefreshableListView)getRefreshableView()).setOnItemLongClickListener(listener);
	}

	public android.widget.ListAdapter getAdapter() {
		return ((RefreshableListView)getRefreshableView()).getAdapter();
	}

	@Override
	public void setPullLabel(String pullLabel) {
		super.setPullLabel(pullLabel);
		// Each label setter updates the base class and then only the in-list rows that exist,
		// since one row is never built in modes 1 and 2.
		if (null != this.headerLoadingLayout) {
			this.headerLoadingLayout.setPullLabel(pullLabel);
		}
		if (null != this.footerLoadingLayout) {
			this.footerLoadingLayout.setPullLabel(pullLabel);
		}
	}

	@Override
	public void setRefreshingLabel(String refreshingLabel) {
		super.setRefreshingLabel(refreshingLabel);
		if (null != this.headerLoadingLayout) {
			this.headerLoadingLayout.setRefreshingLabel(refreshingLabel);
		}
		if (null != this.footerLoadingLayout) {
			this.footerLoadingLayout.setRefreshingLabel(refreshingLabel);
		}
	}

	@Override
	public void setReleaseLabel(String releaseLabel) {
		super.setReleaseLabel(releaseLabel);
		if (null != this.headerLoadingLayout) {
			this.headerLoadingLayout.setReleaseLabel(releaseLabel);
		}
		if (null != this.footerLoadingLayout) {
			this.footerLoadingLayout.setReleaseLabel(releaseLabel);
		}
	}

	public int getFirstVisiblePosition() {
		return ((RefreshableListView)getRefreshableView()).getFirstVisiblePosition();
	}

	@Override
	public ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return ((RefreshableListView)getRefreshableView()).getContextMenuInfo();
	}

	@Override
	protected void setRefreshingInternal(boolean doScroll) {
		// The base class is always told not to scroll; this override does its own scrolling below
		// when doScroll is true.
		super.setRefreshingInternal(false);
		View headerLayout = null;
		LoadingLayout loadingLayout = null;
		int scroll = 0;
		int scrollToY = 0;

		if (getCurrentMode() != 2) {
			headerLayout = this.getHeaderLayout();
			loadingLayout = this.headerLoadingLayout;
			// The header target adds headerHeight to the current scroll and the footer target
			// subtracts it. For example, scrollY 0 and headerHeight 120 give 120 and -120.
			scrollToY = getScrollY() + headerHeight;
		} else {
			headerLayout = this.getFooterLayout();
			loadingLayout = this.footerLoadingLayout;
			// A footer refresh selects the last position, count minus one, where the count
			// includes header and footer views, so the list jumps to its end.
			scroll = ((ListView)refreshableView).getCount() - 1;
			scrollToY = getScrollY() - headerHeight;
		}
		// fix the scroll
		if (doScroll) {
			this.setHeaderScroll(scrollToY);
		}
		// Hide the original header, show the list's loading layout
		headerLayout.setVisibility(View.INVISIBLE);
		// The row is made visible before refreshing() starts its refreshing state.
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.refreshing();
		if (doScroll) {
			// scroll the listview
			((ListView)refreshableView).setSelection(scroll);
			// After the list jumps, the container itself moves toward scroll offset 0.
			smoothScrollTo(0);
		}
	}
	
	/**
	 * 表示状態を切り替える
	 */
	public void setVisibilityExtended(int visible) {
		// Unlike the grid version there is no column count to keep, and going GONE also clears
		// list choices, so a list shown again has no checked items.
		super.setVisibility(visible);
		if (visible == View.VISIBLE) {
			setDisableScrollingWhileRefreshing(false);
			setFocusable(true);
			setFocusableInTouchMode(true);
			setBackgroundResource(2131099682);
			requestFocus();
		} else if (visible == View.GONE) {
			setFocusable(false);
			setFocusableInTouchMode(false);

			clearListChoices();
			clearDisappearingChildren();
			clearFocus();
		}
	}

	// Inner Class
	class RefreshableListView extends ListView implements EmptyViewSetter {

		public RefreshableListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void applyEmptyView(View emptyView) {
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
