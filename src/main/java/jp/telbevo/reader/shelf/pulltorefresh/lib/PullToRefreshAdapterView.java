package jp.telbevo.reader.shelf.pulltorefresh.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * A container holding a refreshable view (a list or grid) with a loading row above it (mode 1),
 * below it (mode 2) or both (mode 3). Subclasses make the refreshable view and may show their own
 * loading rows inside it. The refresh state is set with setRefreshing and cleared with p() (refresh
 * complete), which puts the rows back.
 */
public abstract class PullToRefreshAdapterView extends LinearLayout {

    public static final int MODE_PULL_DOWN_TO_REFRESH = 1;
    public static final int MODE_PULL_UP_TO_REFRESH = 2;
    public static final int MODE_BOTH = 3;

    protected View refreshableView;
    /** Height in pixels of the loading row. */
    protected int headerHeight;

    private final int mode = MODE_PULL_DOWN_TO_REFRESH;
    private int currentMode = MODE_PULL_DOWN_TO_REFRESH;
    private boolean refreshing = false;
    private boolean pullToRefreshEnabled = true;
    private boolean disableScrollingWhileRefreshing = true;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;

    public PullToRefreshAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String pull = context.getString(jp.telbevo.reader.R.string.pull_to_refresh_pull_label);
        String refreshingLabel = context.getString(jp.telbevo.reader.R.string.pull_to_refresh_refreshing_label);
        String release = context.getString(jp.telbevo.reader.R.string.pull_to_refresh_release_label);
        headerHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
        headerLayout = new LoadingLayout(context, MODE_PULL_DOWN_TO_REFRESH, release, pull, refreshingLabel, false);
        footerLayout = new LoadingLayout(context, MODE_PULL_UP_TO_REFRESH, release, pull, refreshingLabel, false);
        headerLayout.setVisibility(GONE);
        footerLayout.setVisibility(GONE);
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract View createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    public final View getRefreshableView() {
        return refreshableView;
    }

    /** The list or grid inside. */
    public AdapterView getAdapterView() {
        return (AdapterView) refreshableView;
    }

    public int getMode() {
        return mode;
    }

    protected int getCurrentMode() {
        return currentMode;
    }

    protected View getHeaderLayout() {
        return headerLayout;
    }

    protected View getFooterLayout() {
        return footerLayout;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setPullToRefreshEnabled(boolean enabled) {
        this.pullToRefreshEnabled = enabled;
    }

    public boolean isPullToRefreshEnabled() {
        return pullToRefreshEnabled;
    }

    public void setDisableScrollingWhileRefreshing(boolean disable) {
        this.disableScrollingWhileRefreshing = disable;
    }

    protected void setHeaderScroll(int y) {
        scrollTo(0, y);
    }

    protected void smoothScrollTo(int y) {
        scrollTo(0, y);
    }

    public void setRefreshing(boolean doScroll) {
        if (!refreshing) {
            refreshing = true;
            setRefreshingInternal(doScroll);
        }
    }

    protected void setRefreshingInternal(boolean doScroll) {
        LoadingLayout layout = (currentMode == MODE_PULL_UP_TO_REFRESH) ? footerLayout : headerLayout;
        layout.setVisibility(VISIBLE);
        layout.refreshing();
        if (doScroll) {
            smoothScrollTo(0);
        }
    }

    /** Refresh complete: the loading rows go back to rest. */
    public void p() {
        if (refreshing) {
            refreshing = false;
            onReset();
        }
    }

    protected void onReset() {
        headerLayout.reset();
        footerLayout.reset();
        headerLayout.setVisibility(GONE);
        footerLayout.setVisibility(GONE);
        smoothScrollTo(0);
    }

    public void setPullLabel(String pullLabel) {
        headerLayout.setPullLabel(pullLabel);
        footerLayout.setPullLabel(pullLabel);
    }

    public void setRefreshingLabel(String refreshingLabel) {
        headerLayout.setRefreshingLabel(refreshingLabel);
        footerLayout.setRefreshingLabel(refreshingLabel);
    }

    public void setReleaseLabel(String releaseLabel) {
        headerLayout.setReleaseLabel(releaseLabel);
        footerLayout.setReleaseLabel(releaseLabel);
    }
}
