/*
 * Base ArrayAdapter for book lists and grids on a shelf: subclasses supply bindItem and reuse the
 * helpers here to set a row's download progress bar and edit-mode checkbox. For
 * AbstractBSMainFragment shelves the constructor installs a scroll listener on the grid or the
 * list, chosen by view mode. That listener records the visible window in onScroll, and during a
 * fling it reads that window to hide the shelf's edit options except at the top or bottom.
 * setItems and replaceItems only swap the items field, not the list the ArrayAdapter superclass
 * was built with.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.shelf.DownloadManager;
import jp.telbevo.reader.R;
import jp.telbevo.reader.shelf.pulltorefresh.lib.PullToRefreshAdapterView;
import app.model.BookEntry;
import app.model.BookEntryCache;
import app.model.DownloadEntry.DownloadStatus;

/**
 * 一覧Adapterのベース.
 *
 */
public abstract class ShelfItemAdapter extends ArrayAdapter {
    /** Show Progress Bar. */
    protected boolean showProgress = false;

    protected int pendingCount = 0;

    protected int doneCount = 0;

    /** 読み込み中フラグ. */
    protected boolean loading = false;

    /** タイトルリスト. */
    protected ArrayList<BookEntry> items;

    /** 選択済みIndex. */
    protected int selectedIndex = -1;

    /** コンテキスト. */
    protected Context context;

    /** リストアイテムViewHolder. */
    protected ShelfLayoutInfo holder;

    /** Layout Inflator. */
    protected LayoutInflater inflater;

    /** シェルフフラグメント. */
    protected AbstractShelfFragment shelf;

    /** ViewMode. */
    protected int viewMode = 0;

    /** SortOrder. */
    protected int sortOrder = 0;

    /** 表示項目列数. */
    protected int columns = 0;

    /** 複数選択モード. */
    protected boolean multiSelect = false;

    /** 表示中の先頭Index. */
    private int firstVisibleItem = 0;

    /** 表示中の表示できるアイテム数. */
    private int visibleItemCount = 0;

    /** 表示中の全アイテム数. */
    private int totalItemCount = 0;

    public ShelfItemAdapter(Context context, int resource,
            ArrayList items, AbstractShelfFragment shelf) {
        super(context, resource, items);

        this.shelf = shelf;
        this.context = context;
        this.items = items;
        // columns is taken from the shelf's current shelf id as it stands.
        this.columns = shelf.getCurrentShelfId();

        // 選択可能ならスクロールリスナーをセットする
        if (shelf instanceof AbstractBSMainFragment) {
            // Shelf view mode uses the grid view; any other mode falls to the list view in the
            // else branch.
            if (shelf.activity.getViewMode()
                    == BSFragmentActivity.ShelfViewMode.SHELF_VIEW_MODE_SHELF) {
                PullToRefreshAdapterView pullToRefreshGridView =
                        ((AbstractBSMainFragment) shelf).getPullToRefreshGridView();
                // With no pull-to-refresh view, no scroll listener is installed and edit options
                // are never hidden by scrolling.
                if (pullToRefreshGridView != null) {
                    GridView grid = (GridView) pullToRefreshGridView.getAdapterView();
                    // AbsListView holds one scroll listener, so this replaces any listener set on
                    // the grid before.
                    grid.setOnScrollListener(new OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            // Touch and idle always show the edit options. A fling hides them only
                            // when away from both ends, judged by the values stored by the last
                            // onScroll. With first 0 they stay shown; with first 10, 8 visible and
                            // 18 in total the end is reached, so they stay shown. With first 5, 8
                            // visible and 40 in total they are hidden.
                            switch (scrollState) {
                            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                // タッチしたとき
                                ShelfItemAdapter.this.shelf.setEditOptionsVisible(true);
                                break;
                            case OnScrollListener.SCROLL_STATE_FLING:
                                // タッチを離れ慣性スクロールの状態(先頭・末尾以外では非表示)
                                if (getFirstVisibleItem(ShelfItemAdapter.this) != 0
                                        && getFirstVisibleItem(ShelfItemAdapter.this)
                                        + getVisibleItemCount(ShelfItemAdapter.this)
                                        != getTotalItemCount(ShelfItemAdapter.this)) {
                                    ShelfItemAdapter.this.shelf.setEditOptionsVisible(false);
                                } else {
                                    ShelfItemAdapter.this.shelf.setEditOptionsVisible(true);
                                }
                                break;
                            case OnScrollListener.SCROLL_STATE_IDLE:
                                // スクロールが停止した
                                ShelfItemAdapter.this.shelf.setEditOptionsVisible(true);
                                break;
                            default:
                            }
                        }

                        // Called as the view scrolls, so the stored window is current when a fling
                        // state arrives.
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,
                                int visibleItemCount, int totalItemCount) {
                            // 表示先頭のindexと一覧のアイテム数、表示中のアイテム数をセットする
                            setFirstVisibleItem(ShelfItemAdapter.this, firstVisibleItem);
                            setVisibleItemCount(ShelfItemAdapter.this, visibleItemCount);
                            setTotalItemCount(ShelfItemAdapter.this, totalItemCount);
                        }
                    });
                }
            } else {
                PullToRefreshAdapterView pullToRefreshListView =
                        ((AbstractBSMainFragment) shelf).getPullToRefreshListView();
                if (pullToRefreshListView != null) {
                    ListView list = (ListView) pullToRefreshListView.getAdapterView();
                    // Same rules as the grid listener, applied to the list view.
                    list.setOnScrollListener(new OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            switch (scrollState) {
                            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                                // タッチしたとき
                                ShelfItemAdapter.this.shelf.setEditOptionsVisible(true);
                                break;
                            case OnScrollListener.SCROLL_STATE_FLING:
                                // タッチを離れ慣性スクロールの状態(先頭・末尾以外では非表示)
                                if (getFirstVisibleItem(ShelfItemAdapter.this) != 0
                                        && getFirstVisibleItem(ShelfItemAdapter.this)
                                        + getVisibleItemCount(ShelfItemAdapter.this)
                                        != getTotalItemCount(ShelfItemAdapter.this)) {
                                    ShelfItemAdapter.this.shelf.setEditOptionsVisible(false);
                                } else {
                                    ShelfItemAdapter.this.shelf.setEditOptionsVisible(true);
                                }
                                break;
                            case OnScrollListener.SCROLL_STATE_IDLE:
                                // スクロールが停止した
                                ShelfItemAdapter.this.shelf.setEditOptionsVisible(true);
                                break;
                            default:
                            }
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,
                                int visibleItemCount, int totalItemCount) {
                            // 表示先頭のindexと一覧のアイテム数、表示中のアイテム数をセットする
                            setFirstVisibleItem(ShelfItemAdapter.this, firstVisibleItem);
                            setVisibleItemCount(ShelfItemAdapter.this, visibleItemCount);
                            setTotalItemCount(ShelfItemAdapter.this, totalItemCount);
                        }
                    });
                }
            }
        }
    }

    /**
     * アイテムを表示するための内容を設定する.
     * @param item BookEntry
     */
    protected abstract void bindItem(BookEntry item);

    /**
     * アイテム更新時の表示処理.
     * @param item BookEntry
     */
    protected void onItemUpdated(BookEntry item) {
        // A null item is skipped, so bindItem is never called with null from here.
        if (item != null) {
            bindItem(item);
        }
    }

    /**
     * アイテムリセット時の処理.
     * @param item BookEntry
     */
    protected void onItemReset(final BookEntry item) {
        if (item != null) {
            // A null item is skipped; otherwise the loading flag is cleared.
            clearLoading(item);
        }
    }

    /**
     * Loading Flagを落とす処理.
     * @param entry BookEntry
     */
    protected void clearLoading(final BookEntry entry) {
        // The entry is not used: one shared flag covers the whole adapter, so any reset clears it.
        loading = false;
    }

    /**
     * DAOインスタンスを取得する.
     *
     * @return BookEntryCache
     */
    protected BookEntryCache getSortType() {
        // Returns the shelf's bookInfoCache, which the shelf owns; this adapter does not create
        // it.
        return shelf.bookInfoCache;
    }

    /**
     * ダウンロードステータスを設定する.
     * <pre>
     * 一覧のダウンロード状態の表示更新.
     * </pre>
     * @param pd ProgressBar
     * @param item BookEntry
     * @return visibility
     */
    protected int updateProgress(final ProgressBar pd,
            final BookEntry item) {
        // mutate gives this drawable its own state, so changing its bounds later does not affect
        // other users of the same resource.
        Drawable prgFill = ContextCompat.getDrawable(context,
                R.drawable.progress_gray).mutate();
        int vis;
        // The bar starts each call hidden, so a recycled bar does not keep the previous row's
        // visibility.
        pd.setVisibility(View.INVISIBLE);
        // Without showProgress the method returns GONE, but the bar is set GONE only on the search
        // and downloaded-books fragments; elsewhere it stays INVISIBLE and keeps its space.
        if (!showProgress) {
            if (shelf.activity.getCurrentShelfFragment() instanceof SearchFragment
                    || shelf.activity.getCurrentShelfFragment() instanceof DownloadedBooksFragment) {
                pd.setVisibility(View.GONE);
            }
            vis = View.GONE;
            return vis;
        }
        // The shelf binds and returns the progress value, read here as a percentage against a max
        // of 100.
        int pro = shelf.bindDownloadProgress(item, pd);
        boolean indeterminate = false;
        DownloadStatus status = item.getDownloadState();
        String id = item.getTitleKey();

        if (DownloadStatus.STATUS_DOWNLOADING == status) {
            prgFill = ContextCompat.getDrawable(context,
                    R.drawable.progress_black).mutate();
            // At 100 or more the bar turns indeterminate instead of showing a full bar, e.g. pro
            // 100 gives a moving bar.
            if (100 <= pro) {
                indeterminate = true;
            }
            vis = View.VISIBLE;
        } else if (DownloadStatus.STATUS_NORMAL == status) {
            vis = View.INVISIBLE;
        } else if (DownloadStatus.STATUS_DOWNLOAD_RESUME == status) {
            // Available content draws black and is hidden while the manager waits on a different
            // id; unavailable content draws gray and is always shown.
            if (shelf.isContentsAvailable(id)) {
                prgFill = ContextCompat.getDrawable(context,
                        R.drawable.progress_black).mutate();
                if (DownloadManager.getInstance().isWaiting()
                        && !DownloadManager.getInstance().isWaitingId(id)) {
                    vis = View.INVISIBLE;
                } else {
                    vis = View.VISIBLE;
                }
            } else {
                prgFill = ContextCompat.getDrawable(context,
                        R.drawable.progress_gray).mutate();
                vis = View.VISIBLE;
            }
            if (100 <= pro) {
                indeterminate = true;
            }
        } else if (DownloadStatus.STATUS_DOWNLOAD_COMPLETE == status
                && DownloadManager.getInstance().hasSlot(id)) {
            prgFill = ContextCompat.getDrawable(context,
                    R.drawable.progress_black).mutate();
            indeterminate = true;
            vis = View.VISIBLE;
        } else {
            vis = View.INVISIBLE;
        }
        // On the search and downloaded-books fragments a hidden bar collapses to GONE so the row
        // takes no space for it.
        if (vis == View.INVISIBLE) {
            if (shelf.activity.getCurrentShelfFragment() instanceof SearchFragment
                    || shelf.activity.getCurrentShelfFragment() instanceof DownloadedBooksFragment) {
                vis = View.GONE;
            }
        } else {
            // Drawable, max, progress and indeterminate flag are reapplied on every call, so a
            // recycled bar never keeps the earlier item's drawable.
            // Copying the old bounds lets the new drawable draw at the same size before the
            // next layout pass.
            prgFill.setBounds(pd.getProgressDrawable().getBounds());
            pd.setProgressDrawable(prgFill);
            pd.setMax(100);
            pd.setProgress(pro);
            pd.setIndeterminate(indeterminate);
        }
        // The final visibility is applied and also returned, so callers can lay out neighbouring
        // views to match.
        pd.setVisibility(vis);
        return vis;
    }

    /**
     * チェックボックスの表示を更新する.
     *
     * @param checkbox CheckBox
     * @param id String
     */
    protected void updateCheckBox(final CheckBox checkbox, final String id) {
        // On main fragments the box is checked when the id is in the fragment's selection
        // (indexOfSelected not -1). On other shelves only visibility changes and the checked state
        // is left as it was.
        if (shelf instanceof AbstractBSMainFragment) {
            if (((AbstractBSMainFragment) shelf).isEditMode()) {
                checkbox.setChecked(
                        ((AbstractBSMainFragment) shelf)
                        .indexOfSelected(id)
                        != -1);
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }
        } else {
            if (shelf.isEditMode()) {
                checkbox.setVisibility(View.VISIBLE);
            } else {
                checkbox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * アイテムを設定する.
     * @param items アイテム
     */
    public void setItems(ArrayList<BookEntry> items) {
        // Only the field is replaced; no change notification is sent here.
        this.items = items;
    }

    /**
     * アイテムを設定する.
     * @param items アイテム
     */
    public void replaceItems(ArrayList<BookEntry> items) {
        // Same effect as setItems: the field is replaced and nothing is notified.
        this.items = items;
    }

    /**
     * The scroll listeners read and write the stored visible window through these static
     * accessors: first index, total count and visible count.
     */
    static int getFirstVisibleItem(ShelfItemAdapter adapter) {
        return adapter.firstVisibleItem;
    }

    static int getTotalItemCount(ShelfItemAdapter adapter) {
        return adapter.totalItemCount;
    }

    static int getVisibleItemCount(ShelfItemAdapter adapter) {
        return adapter.visibleItemCount;
    }

    static void setFirstVisibleItem(ShelfItemAdapter adapter, int firstVisibleItem) {
        adapter.firstVisibleItem = firstVisibleItem;
    }

    static void setTotalItemCount(ShelfItemAdapter adapter, int totalItemCount) {
        adapter.totalItemCount = totalItemCount;
    }

    static void setVisibleItemCount(ShelfItemAdapter adapter, int visibleItemCount) {
        adapter.visibleItemCount = visibleItemCount;
    }
}
