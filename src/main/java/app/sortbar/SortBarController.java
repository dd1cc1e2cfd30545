/*
 * Runs the select and release actions of a SelectBarView: a touch-down on either button starts a
 * worker thread on a copy of the collected names, and a Handler brings the result back to the
 * SortBarListener. Names are loaded beforehand by setItemsFromEntries or setItemsFromNames; the
 * worker copies them into items, which onSuccess receives. status moves to STAT_EXECUTE when a run
 * starts and to STAT_SUCCESS, STAT_FAILED or STAT_CANCEL when the handler gets the message, and
 * presses during STAT_EXECUTE are ignored. A listener must be set first, or presses start nothing.
 */
package app.sortbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.model.BookEntry;
import app.util.LogUtil2;

import java.util.ArrayList;
import java.util.Iterator;

import jp.telbevo.reader.shelf.ShelfBookItem;

public class SortBarController {
    /**
     * Action of the most recent press, recorded even when that press started nothing; null until
     * the first press.
     */
    private ExecAction execAction;
    /**
     * Same object as this, passed to every listener callback.
     */
    private SortBarController self = null;
    private SortBarListener listener = null;
    private SortHandler handler = null;
    private SortThread thread = null;
    public SelectBarView selectBar = null;
    /**
     * Result list handed to onSuccess; the worker replaces it with a fresh copy rather than
     * refilling it, so a list already given to a listener is not changed by later runs.
     */
    private ArrayList items = null;
    /**
     * Names collected for the next run; the setItemsFrom methods clear and refill it in place.
     */
    protected ArrayList names = null;
    private ExecStatus status = ExecStatus.STAT_NONE;
    private Activity activity = null;

    /**
     * setVisible(false) leaves the bar GONE but expanded. With a null parent the caller must add
     * the public selectBar to a layout itself.
     */
    public SortBarController(Activity activity, ViewGroup parent) {
        this.activity = activity;
        this.items = new ArrayList();
        this.names = new ArrayList();
        this.selectBar = new SelectBarView(this.activity);
        this.selectBar.setSelectButtonEvent(new SelectTouchListener());
        this.selectBar.setReleaseButtonEvent(new ReleaseTouchListener());
        setVisible(false);
        this.self = this;
        if (parent != null) {
            parent.addView(this.selectBar);
        }
    }

    /**
     * Runs on the worker thread: replaces items with a copy of names, and a null list leaves items
     * unchanged. Returns false either way.
     */
    private boolean updateItems(ExecAction action, ArrayList names) {
        if (names == null) {
            return false;
        }
        this.items = new ArrayList(names);
        return false;
    }

    private void runAction(View v, ExecAction action) {
        // With no listener or a run in progress the press starts nothing and status is left as it
        // was.
        if (this.listener == null || isRunning()) {
            return;
        }
        // Status is set before the thread starts, so isRunning is already true if another press
        // comes in.
        this.status = ExecStatus.STAT_EXECUTE;
        try {
            startWorker(action);
        } catch (InterruptedException e) {
            LogUtil2.logVerbose("SelectBarController", "onSortBarClick() catched exception:" + e);
        }
        // When this runs on the handler's thread, onStart2 comes before onSuccess, because the
        // worker's message is handled only after this call returns.
        this.listener.onStart2(this.self);
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one
     * (the UI thread when called from touch). The worker gets a copy of this.names, so the
     * setItemsFrom methods may clear and refill it while the worker runs.
     */
    private void startWorker(ExecAction action) throws InterruptedException {
        // A previous worker still alive is interrupted and both references dropped before a fresh
        // handler and thread are made.
        if (this.thread != null) {
            if (this.thread.isAlive()) {
                this.thread.interrupt();
            }
            this.thread = null;
            this.handler = null;
        }
        this.handler = new SortHandler();
        this.thread = new SortThread(this.handler, action, new ArrayList(this.names));
        this.thread.start();
    }

    public ExecAction getExecAction() {
        return this.execAction;
    }

    /**
     * The name the shelf's fragments read the last action by (see getExecAction).
     */
    public ExecAction getSearchBar() {
        return getExecAction();
    }

    /**
     * True from a started press until the handler records the outcome; status never returns to
     * STAT_NONE once a run has begun.
     */
    public boolean isRunning() {
        return this.status == ExecStatus.STAT_EXECUTE;
    }

    public void setVisible(boolean visible) {
        setVisibleExpanded(visible, true);
    }

    /**
     * Sets the header padding before changing visibility, so the bar appears already in the
     * requested state.
     */
    public void setVisibleExpanded(boolean visible, boolean expand) {
        this.selectBar.setExpanded(expand);
        if (visible) {
            this.selectBar.setVisibility(View.VISIBLE);
        } else {
            this.selectBar.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the title keys of non-null unread entries in their order: [A unread, B read, null]
     * gives [A's key]. books must be non-null, since its iterator is taken directly.
     */
    public void setItemsFromEntries(ArrayList books) {
        if (this.names != null) {
            this.names.clear();
            Iterator it = books.iterator();
            while (it.hasNext()) {
                BookEntry entry = (BookEntry) it.next();
                if (this.names != null && entry != null && !entry.isRead()) {
                    this.names.add(entry.getTitleKey());
                }
            }
        }
    }

    public void setListener(SortBarListener l) {
        this.listener = l;
    }

    /**
     * Elements must be ShelfBookItem with a non-null title, or the cast or the length call throws.
     * Empty titles are skipped and the order is kept.
     */
    public void setItemsFromNames(ArrayList names) {
        if (this.names != null) {
            this.names.clear();
            Iterator it = names.iterator();
            while (it.hasNext()) {
                ShelfBookItem item = (ShelfBookItem) it.next();
                if (this.names != null && item != null && item.getTitle().length() > 0) {
                    this.names.add(item.getTitle());
                }
            }
        }
    }

    private class SelectTouchListener implements View.OnTouchListener {
        private SelectTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Action 0 is MotionEvent.ACTION_DOWN and 1 is ACTION_UP: the run starts when the
            // finger goes down, and the up only clears the pressed look. Returning true for every
            // action keeps the rest of the gesture coming to this listener.
            switch (event.getAction()) {
                case 0:
                    v.setSelected(true);
                    ExecAction action = ExecAction.EXEC_SELECT;
                    SortBarController.this.runAction(v, action);
                    // Recorded after runAction, so a listener reading getExecAction inside
                    // onStart2 sees the previous press's action (null on the first press).
                    SortBarController.this.execAction = action;
                    return true;
                case 1:
                    v.setSelected(false);
                    return true;
                default:
                    return true;
            }
        }
    }

    private class ReleaseTouchListener implements View.OnTouchListener {
        private ReleaseTouchListener() {
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Same handling as SelectTouchListener, but starts an EXEC_RELEASE run.
            switch (event.getAction()) {
                case 0:
                    v.setSelected(true);
                    ExecAction action = ExecAction.EXEC_RELEASE;
                    SortBarController.this.runAction(v, action);
                    SortBarController.this.execAction = action;
                    return true;
                case 1:
                    v.setSelected(false);
                    return true;
                default:
                    return true;
            }
        }
    }

    /**
     * Created in startWorker, so it is bound to the looper of the thread that handled the press,
     * and handleMessage runs there.
     */
    private class SortHandler extends Handler {
        private SortHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Clears the thread reference first. If the listener was set to null meanwhile, status
            // stays STAT_EXECUTE and later presses stay ignored even after a listener is set
            // again.
            SortBarController.this.thread = null;
            if (msg != null && SortBarController.this.listener != null) {
                // what 1 means failure, 2 cancellation and any other value success; the worker
                // posts 0.
                switch (msg.what) {
                    case 1:
                        SortBarController.this.status = ExecStatus.STAT_FAILED;
                        SortBarController.this.listener.onFailed(SortBarController.this.self);
                        return;
                    case 2:
                        SortBarController.this.status = ExecStatus.STAT_CANCEL;
                        SortBarController.this.listener.onCancel2(SortBarController.this.self);
                        return;
                    default:
                        SortBarController.this.status = ExecStatus.STAT_SUCCESS;
                        SortBarController.this.listener.onSuccess(SortBarController.this.self, SortBarController.this.items);
                        return;
                }
            }
        }
    }

    /**
     * Keeps the handler it was made with, so it reports there even after startWorker has replaced
     * the outer references.
     */
    private class SortThread extends Thread {
        private boolean cancelled = false;
        private ExecAction action = null;
        private Handler handler = null;
        private ArrayList items = null;

        SortThread(Handler h, ExecAction a, ArrayList names) {
            ExecAction type = ExecAction.EXEC_SELECT;
            this.handler = h;
            this.action = a;
            this.items = names;
        }

        @Override
        public void run() {
            // Copies the names into the outer items field, then posts a what-0 message unless
            // cancelled.
            SortBarController.this.updateItems(this.action, this.items);
            if (!this.cancelled) {
                Message msg = new Message();
                msg.what = 0;
                this.handler.sendMessage(msg);
            }
        }
    }

    public enum ExecAction {
        EXEC_SELECT,
        EXEC_RELEASE
    }

    /**
     * STAT_NONE is only the initial value; the other four are set by runAction and SortHandler.
     */
    public enum ExecStatus {
        STAT_NONE,
        STAT_EXECUTE,
        STAT_CANCEL,
        STAT_FAILED,
        STAT_SUCCESS
    }
}
