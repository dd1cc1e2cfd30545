/*
 * Adapts a list of BookEntry items into a two-column thumbnail grid for recommended books, with
 * tablet or phone sizing chosen at construction. A GestureDetector built in the constructor tints
 * the thumbnail held in pressedImage on show-press and tap-up. It clears that tint once a single
 * tap is confirmed or a double tap is seen. bindItem derives doneCount from the entry's enabled
 * flag and download state. openItemAt hands the item at a position to the listener given through
 * setItemListener. Series grouping is switched off, and each view holder's thumbnail is marked
 * with the RECOMMEND place.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.shelf.DownloadManager;
import app.util.DeviceUtil;
import app.util.LogUtil2;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;

public class RecommendGridAdapter extends ThumbnailAdapter{
	/**
	 * Returned by logTag and used by the verbose log in openItemAt; the double-tap callbacks log
	 * under the literal "getAction" instead.
	 */
	private final static String TAG = "q0";
    /**
     * Static, so every instance shares one flag: setItems writes it and isListEmpty reads it.
     */
    private static boolean listEmpty = false;
	/**
	 * Stays null until setItemListener is called; while null, openItemAt does nothing.
	 */
	ShelfAdapter2.ShelfActionListener itemListener = null;

	public RecommendGridAdapter(Context context, int resource, ArrayList objects, AbstractShelfFragment fragment) {
		super(context, resource, fragment.activity.getShelfBackgroundRes(), objects, fragment);
		// The grid always has two columns; only the holder sizes below differ between tablet and
		// phone.
		columns=2;
		if (DeviceUtil.isTabletMode(fragment.activity)) {
			holder.setColumns(144);
			holder.setListRows(226);
		} else {
			holder.setColumns(92);
			holder.setListRows(146);
		}

		// Show-press and tap-up apply pressedColorFilter, and the double-tap listener below
		// removes it, so a tap tints the cell until the detector settles on single or double tap.
		gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
            	LogUtil2.logTagged(logTag(), "getAction onDown");
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                    float velocityX, float velocityY) {
            	LogUtil2.logTagged(logTag(), "getAction onFling");
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            	LogUtil2.logTagged(logTag(), "getAction onLongPress");
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                    float distanceX, float distanceY) {
            	LogUtil2.logTagged(logTag(), "getAction onScroll");
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            	LogUtil2.logTagged(logTag(), "getAction onShowPress");
                // The tint is applied only when a pressed thumbnail has been recorded in
                // pressedImage.
                if (pressedImage != null)
                    pressedImage.setColorFilter(pressedColorFilter);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	LogUtil2.logTagged(logTag(), "getAction onSingleTapUp");
                if (pressedImage != null)
                    pressedImage.setColorFilter(pressedColorFilter);

                // This is the only OnGestureListener callback here that returns true, so only
                // tap-up is reported as consumed.
                return true;
            }
        });
		
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	LogUtil2.logTagged("getAction", "onDoubleTap");
                // Both the filter and the reference are cleared, so later show-press or tap-up
                // events tint nothing until pressedImage is set again.
                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
                }

                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
            	LogUtil2.logTagged("getAction", "onDoubleTapEvent");
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
            	LogUtil2.logTagged("getAction", "onSingleTapConfirmed");
                if (pressedImage != null) {
                    pressedImage.setColorFilter(null);
                    pressedImage = null;
                }

                return false;
            }
        });
	}
	
	static String logTag() {return TAG;}

	@Override
	protected boolean isSeriesEnabled() {
		return false;
	}
	
	@Override
	public void openItemAt(View currentView, int position) {
		if (itemListener != null) {
	    	try {
	    		itemListener.onBookLongPress(currentView, (BookEntry)items.get(position));
	    	}
			catch (IndexOutOfBoundsException e) {
	    		LogUtil2.logVerbose(TAG, "size: " + items.size() + " idx: " + position);
	    	}
		}
	}	
	
    public boolean isListEmpty() {
    	return listEmpty;
    }

    /** After a tap on a book's status: the cells show the book's new state. */
    public void handleStatusTap(View v, BookEntry entry) {
        notifyDataSetChanged();
    }
    
	public void setItemListener(
			ShelfAdapter2.ShelfActionListener listener) {
		this.itemListener = listener;
	}
	
	@Override
	public int getCount() {
		// The count comes from getColumnCount() rather than from items.size().
		return getColumnCount();
	}

	@Override
	protected void bindItem(BookEntry content) {
			showProgress = true;
			pendingCount = 0;
			DownloadEntry.DownloadStatus downloadStatus = content.getDownloadState();
			boolean isBought = false;
			boolean isDeleted = false;
			showProgress = true;
			// A null enabled flag counts as deleted, just as "0" does.
			if (content.getEnabledFlag() == null || content.getEnabledFlag().equals("0")) {
				isDeleted = true;
			}			
			if (downloadStatus == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
				isBought = true; 				
			} else if (downloadStatus == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME) {
				// A resumed download counts as bought only while the download manager is not
				// waiting.
				if (!DownloadManager.getInstance().isWaiting()){
					isBought = true;
				}				
			}

			// Deletion takes priority, so a disabled entry gets 3 even when its download is
			// complete.
			if (isDeleted) {
				doneCount = 3;
			} else {
				if (isBought) {
					doneCount = 0;
				} else {
					doneCount = 1;				
				}
			}
	}
	
    @Override
    public void setItems(ArrayList items) {
    	if (this.items.size() == 0) {
    		listEmpty = true;
    	} else {
    		listEmpty = false;
    	}
        super.setItems(items);
    }
    
    @Override
    protected ThumbnailAdapter.ViewHolder createViewHolder(View convertView) {
    	// Marks each new holder's thumbnail with the RECOMMEND place after the base class has
    	// built it.
    	ThumbnailAdapter.ViewHolder viewHolder = super.createViewHolder(convertView);
    	viewHolder.thumbnailView.setPlace(ThumbnailView.ThumbnailPlace.RECOMMEND);
		return viewHolder;
    	
    }
    
}
