package jp.telbevo.reader.shelf.pulltorefresh.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * Pull-to-refresh around a list or grid: ready to pull down when the first row is at the top,
 * up when the last row is at the bottom. The empty view is handed to the list itself.
 */
public abstract class PullToRefreshAdapterBase extends PullToRefreshAdapterView {

    private View emptyView;

    public PullToRefreshAdapterBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isReadyForPullDown() {
        AbsListView list = (AbsListView) refreshableView;
        if (list.getCount() == 0) {
            return true;
        }
        View first = list.getChildAt(0);
        return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        AbsListView list = (AbsListView) refreshableView;
        int count = list.getCount();
        if (count == 0) {
            return true;
        }
        int lastIndex = list.getLastVisiblePosition() - list.getFirstVisiblePosition();
        View last = list.getChildAt(lastIndex);
        return list.getLastVisiblePosition() == count - 1 && last != null && last.getBottom() <= list.getHeight();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        if (refreshableView instanceof EmptyViewSetter) {
            ((EmptyViewSetter) refreshableView).applyEmptyView(emptyView);
        }
    }

    public View getEmptyView() {
        return emptyView;
    }
}
