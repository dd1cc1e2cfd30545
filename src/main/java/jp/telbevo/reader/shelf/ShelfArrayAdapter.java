/*
 * Adapts shelf entries for a list by turning each DownloadEntry into display flags, wiring per-row
 * check, click, long-click and touch listeners, and tinting the touched row's thumbnail while it
 * is pressed. applyStatus writes displayState, readState and isDownloading as shared adapter
 * fields, and attachTouchListener reads displayState afterwards, so a row's status must be applied
 * before its touch listener is attached. Touches pass through createTouchListener into a
 * GestureDetector whose listener is the adapter itself, and those callbacks add or clear the
 * highlight on pressedImage. Data-change notifications are posted to a Handler and applied later
 * by refresh.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import app.model.DownloadEntry;
import app.shelf.DownloadManager;
import app.util.LogUtil2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.telbevo.reader.R;

/**
 * Simple adapter for the BookShelf. Abstract base class.
 */
public abstract class ShelfArrayAdapter extends ArrayAdapter implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    protected Context context;
    protected LayoutInflater inflater;
    protected AbstractShelfFragment shelfFragment;
    /**
     * Resolved from the shelf_select color resource in the constructor and used only to build
     * highlightFilter.
     */
    protected int highlightColor = 0;
    /**
     * Set to true by applyStatus for downloading and resumed entries.
     */
    protected boolean isDownloading = false;
    /**
     * Set by updateReadState: 1 when the entry's read state is 0, otherwise 0. Entries with no
     * download date leave it unchanged.
     */
    protected int readState = 0;
    /**
     * Row category chosen by applyStatus: 2 for an entry with no download date, 3 for a normal
     * entry whose format id is 0, and 1 for the other handled statuses. attachTouchListener skips
     * rows in category 2.
     */
    protected int displayState = 0;
    /**
     * Position whose checkbox bindCheckBox toggles once on its next bind. -1 means none, and
     * bindCheckBox resets it to -1 after use.
     */
    protected int pendingCheckPosition = -1;
    /**
     * View id that the check click listener looks up inside the clicked view. It stays 0 unless a
     * subclass assigns it, and the cast on the lookup needs it to point at a CheckBox.
     */
    protected int checkboxId = 0;
    /**
     * A Handler built with no arguments uses the looper of the constructing thread, so posted
     * refreshes run there.
     */
    private Handler handler = new Handler();
    private GestureDetector gestureDetector = null;
    /**
     * Thumbnail of the row under the current touch. Each touch event replaces it, and clearing the
     * highlight sets it back to null.
     */
    private ImageView pressedImage = null;
    protected ShelfLayoutInfo viewState;
    /**
     * Wall-clock time in milliseconds of the last tap passed to the fragment, used to reject taps
     * that follow too soon.
     */
    private long lastTapTime = 0;

    protected volatile int pressedState = 0;
    /**
     * SRC_ATOP paints the highlight color over the image's opaque pixels and leaves transparent
     * areas untouched.
     */
    protected PorterDuffColorFilter highlightFilter = null;

    /**
     * Initialize.
     *
     * @param context
     * @param textViewResourceId
     * @param objects
     * @param fragment
     */
    public ShelfArrayAdapter(Context context, int textViewResourceId, List objects, AbstractShelfFragment fragment) {
        super(context, textViewResourceId, objects);
        this.shelfFragment = fragment;
        this.context = context;
        // Layout info comes from the fragment's shelf helper, so the adapter and the fragment
        // share one object.
        this.viewState = fragment.getShelfHelper();
        highlightColor = ContextCompat.getColor(context, R.color.shelf_select);
        highlightFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);

        // Because the adapter also implements OnDoubleTapListener, the detector registers it for
        // double-tap callbacks as well as the basic gestures.
        gestureDetector = new GestureDetector(this.shelfFragment.activity.getApplicationContext(), this);
    }

    /**
     * Calls the ArrayAdapter notification directly. Going through the overridden
     * notifyDataSetChanged here would post yet another refresh each time.
     */
    public void refresh() {
        super.notifyDataSetChanged();
    }

    /**
     * Inverts the entry's read state into readState: read state 0 gives 1, and any other value,
     * for example 2, gives 0.
     */
    private void updateReadState(DownloadEntry book) {
        if (book.getReadState() == 0) {
            readState = 1;
        } else {
            readState = 0;
        }
    }

    /**
     * In edit mode the box mirrors whether contentsId is in the fragment's selection. For the
     * pending position it instead flips the box and updates the selection, so a selected row at
     * pendingCheckPosition 3 becomes unchecked and is removed. Outside edit mode the box is hidden
     * with GONE.
     */
    protected void bindCheckBox(CheckBox chk, int position, String contentsId) {
        ShelfFragment frag = (ShelfFragment) shelfFragment;
        if (frag.isEditMode()) {
            boolean selected = false;
            if (frag.indexOfSelected(contentsId) != -1) {
                selected = true;
            }
            // The pending toggle is applied once and then cleared, so a later rebind of the same
            // row only mirrors the selection.
            if (position == pendingCheckPosition) {
                chk.setChecked(!selected);
                if (selected) {
                    frag.removeFromSelection(contentsId, position);
                } else {
                    frag.addToSelection(contentsId, position);
                }
                pendingCheckPosition = -1;
            } else {
                // 選択状態にあわせる
                chk.setChecked(selected);
            }
            chk.setVisibility(View.VISIBLE);
        } else {
            chk.setVisibility(View.GONE);
        }
    }

    /**
     * Sorts an entry into displayState from its download date, status and format id, and refreshes
     * readState for downloaded entries.
     */
    protected void applyStatus(DownloadEntry book) {
        if (book.getDownloadDate() == null) {
            // 未ダウンロード
            displayState = 2;
        } else {
            // displayState and isDownloading keep earlier values on paths that do not set them.
            // This method never sets isDownloading back to false.
            DownloadEntry.DownloadStatus status = book.getStatus();
            if (status == DownloadEntry.DownloadStatus.STATUS_NORMAL) {
                // A normal downloaded entry with format id 0 gets its own category 3. Any nonzero
                // format id shares category 1 with the download states.
                if (book.getFormatId() != 0) {
                    displayState = 1;
                } else {
                    displayState = 3;
                }
                updateReadState(book);
            } else if (status == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING) {
                displayState = 1;
                isDownloading = true;
                updateReadState(book);
            } else if (status == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME) {
                displayState = 1;
                isDownloading = true;
                updateReadState(book);
            } else if (status == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
                displayState = 1;
                // 読了状態を取りこむ
                updateReadState(book);
            }
        }
    }

    /**
     * In edit mode a click toggles the row's selection. Otherwise the tap reaches the fragment
     * only if at least LOAD_LIMIT milliseconds have passed since the last accepted tap.
     */
    protected View.OnClickListener createCheckClickListener(final String contentsId, final int position) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // One timestamp serves both the interval check and the stored tap time.
                Date currentDate = new Date();

                ShelfFragment frag = (ShelfFragment) shelfFragment;
                if (frag.isEditMode()) {

                    // Entries that are missing or have no download date cannot be selected, so the
                    // click is ignored.
                    DownloadEntry entry = getBookAt(position);
                    if (entry == null) {
                        return;
                    }
                    if (entry.getDownloadDate() == null) {
                        return;
                    }

                    CheckBox chk = (CheckBox) view.findViewById(checkboxId);
                    // The box state decides the toggle, and the fragment's selection follows it
                    // rather than being queried.
                    if (chk.isChecked()) {
                        chk.setChecked(false);
                        frag.removeFromSelection(contentsId, position);
                    } else {
                        chk.setChecked(true);
                        frag.addToSelection(contentsId, position);
                    }

                } else {

                    //アクションアップ後のタップを禁止する。
                    long upTime = currentDate.getTime() - getLastTapTime();
                    // With a limit of 500 ms, a tap 300 ms after the last accepted one is dropped
                    // and only clears the highlight, while a tap 600 ms after is accepted.
                    if ( upTime < shelfFragment.LOAD_LIMIT) {
                        clearHighlightOnTouchUp();
                        return ;
                    }
                    // Only accepted taps update the time, so dropped taps do not extend the
                    // blocking window.
                    setLastTapTime(currentDate.getTime());

                    // Fragmentにその旨を通知
                    shelfFragment.onTouchListItem(view, position);
                }
            }
        };
    }

    /**
     * Outside edit mode a long press calls exitEditMode(true) and then selects the row if its
     * entry exists and has a download date. In edit mode it does nothing.
     */
    protected View.OnLongClickListener createLongClickListener(final String contentsId, final int position) {
        return new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                ShelfFragment frag = (ShelfFragment) shelfFragment;
                if (!frag.isEditMode()) {

                    frag.exitEditMode(true);

                    DownloadEntry book = getBookAt(position);
                    if (book == null) {
                        return true;
                    }
                    if (book.getDownloadDate() == null) {
                        return true;
                    }
                    frag.addToSelection(contentsId, position);

                }
                // Returning true consumes the long press on every path, so the view does not also
                // deliver a click for it.
                return true;
            }
        };
    }

    // テーブルデータリスト(ItemList)のデータを更新する処理。
    @Override
    public void notifyDataSetChanged() {
        // リフレッシュ処理をキューポストする形で更新
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the refresh to the handler's looper, so notifyDataSetChanged can
                // be called from any thread, and each call queues one refresh.
                refresh();
            }
        });
    }

    private long getLastTapTime() {
        return lastTapTime;
    }

    private void setLastTapTime(long lastTapTime) {
        this.lastTapTime = lastTapTime;
    }

    private ImageView getPressedImage() {
        return pressedImage;
    }

    private void setPressedImage(ImageView pressedImage) {
        this.pressedImage = pressedImage;
    }

    /**
     * Each event first records the touched row's thumbnail, then feeds the detector, then
     * highlights on down and clears on up or cancel.
     */
    protected View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Recorded before the detector runs, so its callbacks tint this row's thumbnail
                // rather than an earlier one.
                setPressedImage((ImageView) view.findViewById(R.id.thumbnail));
                // The detector's result is ignored; its callbacks act only through the highlight
                // methods.
                gestureDetector.onTouchEvent(event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        highlightOnTouchDown();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        clearHighlightOnTouchUp();
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to the view, so the click and long-click
                // listeners attached to it still fire.
                return false;
            }
        };
    }
    /**
     * Every gesture callback logs its name and returns false. Taps, flings, scrolls and double
     * taps clear the highlight, while down and show-press set it.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        LogUtil2.logTagged("getAction", "onSingleTapUp");
        clearHighlightOnTouchUp();
        return false;
    }
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        LogUtil2.logTagged("getAction", "onFling");
        clearHighlightOnTouchUp();
        return false;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        LogUtil2.logTagged("getAction", "onDown");
        highlightOnTouchDown();
        return false;
    }
    @Override
    public void onShowPress(MotionEvent e) {
        LogUtil2.logTagged("getAction", "onShowPress");
        highlightOnTouchDown();
    }
    /**
     * A long press only logs here; the long-click listener handles selection.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        LogUtil2.logTagged("getAction", "onLongPress");
    }
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        LogUtil2.logTagged("getAction", "onScroll");
        clearHighlightOnTouchUp();
        return false;
    }
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        LogUtil2.logTagged("getAction", "onSingleTapConfirmed");
        clearHighlightOnTouchUp();
        return false;
    }
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        LogUtil2.logTagged("getAction", "onDoubleTap");
        clearHighlightOnTouchUp();
        return false;
    }
    /**
     * Follow-up double-tap events leave the highlight as it is.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        LogUtil2.logTagged("getAction", "onDoubleTapEvent");
        return false;
    }

    /**
     * Turns on the background view selection filter.
     */
    private void highlightOnTouchDown() {
        // Rows are not tinted in edit mode, and nothing happens when no thumbnail was recorded for
        // the touch.
        if (!shelfFragment.isEditMode() && getPressedImage() != null) {
            // 選択領域の背景に任意色つける
            getPressedImage().setColorFilter(highlightFilter);
            LogUtil2.logTagged("getAction", "VISIBLE");
        }
    }

    /**
     * Clear the background view selection filter.
     */
    private void clearHighlightOnTouchUp() {
        if (getPressedImage() != null) {
            getPressedImage().setColorFilter(null);
            LogUtil2.logTagged("getAction", "INVISIBLE");
            // Dropping the reference means later highlight calls do nothing until the next touch
            // event records a thumbnail again.
            setPressedImage(null);
        }
    }

    protected void updateStatus(DownloadEntry item) {
        applyStatus(item);
    }

    /**
     * Requires the fragment to be a ShelfFragment; the cast fails otherwise.
     */
    protected DownloadEntry getBookAt(int position) {
        return ((ShelfFragment) shelfFragment).getItemAt(position);
    }

    /**
     * Removes placeholder items, appends as many pending items as the fragment's waitingItems
     * holds, runs the fragment's post-load step, and then posts a refresh, in that order.
     */
    protected void resetAndRefresh() {

        ShelfFragment frag = (ShelfFragment) shelfFragment;
        frag.removeEmptyPlaceholders();
        frag.appendPendingItems(frag.waitingItems.size());
        frag.onAfterContentsLoaded();
        notifyDataSetChanged();

    }

    /**
     * Any earlier listener is removed first, since a reused view may carry one. Rows with
     * displayState 2 then keep no touch listener.
     */
    protected void attachTouchListener(View v) {

        v.setOnTouchListener(null);

        if (displayState != 2) {
            v.setOnTouchListener(createTouchListener());
        }
    }

    public void setPendingCheckPosition(int pendingCheckPosition) {
        this.pendingCheckPosition = pendingCheckPosition;
    }


    /**
     * Chooses the bar's visibility, drawable and indeterminate mode from the entry's status and
     * returns the visibility it applied. Statuses not listed leave the bar invisible.
     */
    protected int updateProgressBar(int position, ProgressBar prog, DownloadEntry item) {

        // mutate gives this bar its own drawable state, so setting bounds does not change other
        // bars that share the resource.
        Drawable indeterminate = ContextCompat.getDrawable(context, R.drawable.mz_progress_bookshelf_static).mutate();
        // Hidden while being configured; the final visibility is set at the end.
        prog.setVisibility(View.INVISIBLE);

        // 表示中の書籍は保存した進捗率を設定する
        int progressPercent = shelfFragment.bindDownloadProgress(item, prog);

        // isi becomes the indeterminate flag. For downloading or resumed entries it turns true
        // once progress reaches 100, so 100 gives an indeterminate bar and 40 gives a determinate
        // bar at 40. Completed entries holding a slot are always indeterminate.
        boolean isi = false;
        int barVisibility = View.INVISIBLE;
        DownloadEntry.DownloadStatus status = item.getStatus();
        String contentsId = item.getIdentifier();

        if (DownloadEntry.DownloadStatus.STATUS_DOWNLOADING == status) {
            indeterminate = ContextCompat.getDrawable(context, R.drawable.mz_progress_bookshelf_dynamic).mutate();
            barVisibility = View.VISIBLE;
            // 進捗率チェック
            isi = !(100 > progressPercent);
        } else if (DownloadEntry.DownloadStatus.STATUS_NORMAL == status) {
            barVisibility = View.INVISIBLE;
        } else if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME == status) {

            // A resumed entry whose contents are not available shows the static drawable at its
            // saved progress.
            if (shelfFragment.isContentsAvailable(contentsId) == false) {
                barVisibility = View.VISIBLE;
                indeterminate = ContextCompat.getDrawable(context, R.drawable.mz_progress_bookshelf_static).mutate();
            } else {
                indeterminate = ContextCompat.getDrawable(context, R.drawable.mz_progress_bookshelf_dynamic).mutate();
                // 待ち状態で当該コンテンツが待ち対象でない場合は
                // プログレスバーをINVISIBLEにする
                if (DownloadManager.getInstance().isWaiting() && !DownloadManager.getInstance().isWaitingId(contentsId)) {
                    // While the download manager is waiting on another id, this resumed entry's
                    // bar stays hidden; otherwise it shows.
                    barVisibility = View.INVISIBLE;
                } else {
                    barVisibility = View.VISIBLE;
                }
            }
            // 進捗率チェック
            isi = !(100 > progressPercent);

        } else if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE == status) {

            // スロットが割り当てられてるかチェック
            if (DownloadManager.getInstance().hasSlot(contentsId)) {
                // A completed entry that still holds a slot in the download manager shows an
                // indeterminate dynamic bar.
                barVisibility = View.VISIBLE;
                indeterminate = ContextCompat.getDrawable(context, R.drawable.mz_progress_bookshelf_dynamic).mutate();
                isi = true;
            } else {
                // スロットが取得できていなければプログレス表示なしの状態
                barVisibility = View.INVISIBLE;
            }
        }

        // Only visible bars are reconfigured; a hidden bar keeps its previous drawable and values.
        if (barVisibility != View.INVISIBLE) {

            // The new drawable takes the old one's bounds, so it draws in the same area.
            indeterminate.setBounds(prog.getProgressDrawable().getBounds());
            prog.setProgressDrawable(indeterminate);
            prog.setMax(100);
            // Setting 0 first makes the next call a change even when the bar already held the same
            // percent.
            prog.setProgress(0); // 一応クリア
            prog.setProgress(progressPercent);
            prog.setIndeterminate(isi);
        }
        prog.setVisibility(barVisibility);
        return barVisibility;
    }

    /**
     * Reset content selection and refresh.
     */
    protected void resetSelection() {
        // Runs the fragment's post-load step, sets the fragment read-only, and then posts a
        // refresh.
        ShelfFragment fragment = (ShelfFragment) shelfFragment;
        fragment.onAfterContentsLoaded();
        fragment.setReadOnly(true);
        notifyDataSetChanged();
    }

    /**
     * Reloads the adapter items from the shelf's display list.
     */
    public void reloadFromShelf() {

        // Replaces the adapter's contents with the fragment's display items; each item must be a
        // ShelfBookItem or the loop's cast fails. With notify-on-change at its default, clear and
        // each add call the overridden notifyDataSetChanged, so each of them posts a refresh.
        ShelfFragment fragment = (ShelfFragment) shelfFragment;
        ArrayList shelfItems = fragment.getDisplayItems();
        clear();
        for (ShelfBookItem entry : (ArrayList<ShelfBookItem>) shelfItems) {
            add(entry);
        }
    }
}
