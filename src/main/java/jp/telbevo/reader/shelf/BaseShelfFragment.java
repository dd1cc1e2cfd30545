package jp.telbevo.reader.shelf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.menu.MenuCallback;
import app.menu.MenuItemsProvider;
import app.shelf.BookShelfDao;
import jp.telbevo.reader.R;

/**
 * A screen of the bookshelf: a pager tab or a screen pushed by BSFragmentActivity. The activity
 * hands it the menu bar (as its MenuCallback) and calls reload, requestRefresh (back) and
 * onShelfShown.
 */
public abstract class BaseShelfFragment extends Fragment implements MenuCallback {

    protected BSFragmentActivity activity;
    protected BookShelfDao dao = BookShelfDao.getInstance();
    /** The id given at construction: the pager index for the tabs, or the shelf's type or id. */
    protected int shelfType;
    protected int position;

    public BaseShelfFragment() {
    }

    public BaseShelfFragment(int shelfType, BSFragmentActivity activity) {
        this.shelfType = shelfType;
        this.position = shelfType;
        this.activity = activity;
    }

    public int getPageIndex() {
        return position;
    }

    /** Called when the pager shows this page. */
    public void onShelfShown(int index) {
        position = index;
    }

    /** The pager has settled on this page. */
    public void onTabChanged(int index) {
    }

    /** The pager has started moving away from this page. */
    public void onPageChange(int index) {
    }

    /** Back: true when the screen handled it itself (e.g. it left edit mode). */
    public abstract boolean requestRefresh();

    public abstract void reload();

    public void onRefresh() {
    }

    public void clearSelection() {
    }

    public abstract boolean handleMenuItem(int id);

    /** Edit mode has ended (finished or canceled). */
    public void onEditModeExit(int mode) {
    }

    /** What fills the menu bar for this screen; null for none. */
    public MenuItemsProvider getShelfCallback() {
        return (this instanceof MenuItemsProvider) ? (MenuItemsProvider) this : null;
    }

    /** Title of the menu bar; null for none. */
    @Override
    public String getTitle() {
        return null;
    }

    /** Only the home dashboard says true. */
    public boolean isHomeShelf() {
        return false;
    }

    protected void resetState() {
    }

    public void onCancelPaging() {
    }

    public boolean checkConnectionAndConfirm(DialogInterface.OnClickListener listener) {
        return activity.checkConnectionAndConfirm(listener);
    }

    protected boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The loading indicator of the page's layout, if it has one. */
    protected View getLoadingView() {
        View root = getView();
        return root == null ? null : root.findViewById(R.id.pb_loading);
    }

    protected void loadShelf() {
        reload();
    }
}
