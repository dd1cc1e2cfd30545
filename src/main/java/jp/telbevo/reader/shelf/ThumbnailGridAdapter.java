/*
 * Shows book thumbnails in a grid with fixed holder sizes for tablet or phone. A GestureDetector
 * tints the pressed thumbnail on press or tap-up and clears the tint once a single or double tap
 * is confirmed. Opening an item is passed to a ShelfActionListener. Series handling is off, every
 * created holder's thumbnail is placed as UNPURCHASED_SEQUEL, and bindItem() resets per-entry
 * loading counters. getCount() returns getColumnCount() rather than the size of the item list.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;
import app.model.BookEntry;
import app.util.DeviceUtil;
import app.util.LogUtil2;

/**
 * サムネイルグリッド表示用アダプタ
 * 
 */
public class ThumbnailGridAdapter extends ThumbnailAdapter {
    private static final String TAG = "f1";

    /**
     * Static, so every instance of this adapter shares one empty flag; setItems() updates it.
     */
    private static boolean listIsEmpty = false;

    /**
     * Receives item-open events from openItemAt(). While it is null, taps open nothing.
     */
    ShelfAdapter2.ShelfActionListener _viewClickListener = null;

    /**
     * コンストラクタ
     * 
     * @param context
     *            Context
     * @param columns
     *            カラム数
     * @param items
     *            表示するBookEntry一覧
     * @param fragment
     *            AbstractShelfFragment
     */
    public ThumbnailGridAdapter(final Context context, final int columns,
            final ArrayList items, final AbstractShelfFragment fragment) {
        // The background resource comes from the fragment's activity, so fragment.activity must
        // already be set.
        super(context, columns, fragment.activity.getShelfBackgroundRes(), items, fragment);

        // DeviceUtil.isTabletMode() chooses between two fixed pairs of holder sizes.
        if (DeviceUtil.isTabletMode(fragment.activity)) {
            // タブレット用サイズ
            holder.setColumns(144);
            holder.setListRows(226);
        } else {
            // フォン用サイズ
            holder.setColumns(92);
            holder.setListRows(146);
        }

        // タッチなどした場合の処理
        gestureDetector = new GestureDetector(context,
                new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(final MotionEvent e) {
                        LogUtil2.logTagged(getTag(), "getAction onDown");
                        return false;
                    }

                    @Override
                    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                            final float velocityY) {

                        LogUtil2.logTagged(getTag(), "getAction onFling");

                        return false;
                    }

                    @Override
                    public void onLongPress(final MotionEvent e) {
                        LogUtil2.logTagged(getTag(), "getAction onLongPress");
                    }

                    @Override
                    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                            final float distanceY) {
                        LogUtil2.logTagged(getTag(), "getAction onScroll");
                        return false;
                    }

                    @Override
                    public void onShowPress(final MotionEvent e) {
                        LogUtil2.logTagged(getTag(), "getAction onShowPress");

                        if (pressedImage != null) {
                            pressedImage.setColorFilter(pressedColorFilter);
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(final MotionEvent e) {
                        LogUtil2.logTagged(getTag(), "getAction onSingleTapUp");

                        if (pressedImage != null) {
                            pressedImage.setColorFilter(pressedColorFilter);
                        }
                        
                        // Returning true tells the detector the tap-up was consumed.
                        return true;
                    }
                });

        // A confirmed single tap or a double tap removes the tint and forgets pressedImage. The
        // highlight therefore lasts only until the detector decides what kind of tap it was.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                LogUtil2.logTagged("getAction", "onDoubleTap");

                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
                }
                return false;
            }
            
            @Override
            public boolean onDoubleTapEvent(final MotionEvent e) {
                LogUtil2.logTagged("getAction", "onDoubleTapEvent");
                return false;
            }
            
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                LogUtil2.logTagged("getAction", "onSingleTapConfirmed");

                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
                }
                return false;
            }
            
        });
    }

    /**
     * ログタグ取得
     * 
     * @return ログタグ
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Series grouping is always off for this grid.
     */
    @Override
    protected boolean isSeriesEnabled() {
        return false;
    }

    /**
     * Passes the entry at idx to the listener. An index outside items is logged with the list size
     * and ignored instead of being thrown.
     */
    @Override
    public void openItemAt(final View view, final int idx) {

        if (_viewClickListener != null) {
            try {
                _viewClickListener.onBookActionClick(view, (BookEntry) items.get(idx));
            } catch (IndexOutOfBoundsException e) {
                LogUtil2.logVerbose(TAG, "size: " + items.size() + " idx: " + idx);
            }
        }
    }

    /**
     * @return listIsEmpty
     */
    public boolean isListEmpty() {
        return listIsEmpty;
    }

    /**
     * ItemClickListenerを設定する
     * 
     * @param listener
     *            アイテム選択時に通知するリスナー
     */
    public void setItemClickListener(final ShelfAdapter2.ShelfActionListener listener) {
        _viewClickListener = listener;
    }

    /**
     * The count comes from the base class's getColumnCount(), not from items.size().
     */
    @Override
    public int getCount() {
        return getColumnCount();
    }

    /**
     * Resets doneCount, sets loading, then sets pendingCount. The count is 2 when the entry's
     * enabled flag is present and not "0", and 3 otherwise; for example, a null flag gives 3.
     */
    @Override
    protected void bindItem(final BookEntry entry) {
        this.loading = false;
        this.doneCount = 0;
        entry.getDownloadState();
        this.loading = true;
        if ((entry.getEnabledFlag() != null) && (!entry.getEnabledFlag().equals("0"))) {
            this.pendingCount = 2;
        } else {
            this.pendingCount = 3;
        }
    }

    /**
     * Sets the static empty flag from the items held before the call, then hands the new list to
     * the base class.
     */
    @Override
    public void setItems(final ArrayList newItems) {

        if (items.size() == 0) {
            listIsEmpty = true;
        } else {
            listIsEmpty = false;
        }

        super.setItems(newItems);
    }

    /**
     * Every holder built by the base class has its thumbnail place set to UNPURCHASED_SEQUEL
     * before it is returned.
     */
    @Override
    protected ViewHolder createViewHolder(final View convertView) {
        final ViewHolder holder = super.createViewHolder(convertView);
        holder.thumbnailView.setPlace(ThumbnailView.ThumbnailPlace.UNPURCHASED_SEQUEL);
        return holder;
    }

}
