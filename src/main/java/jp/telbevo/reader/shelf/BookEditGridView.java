/*
 * Turns a grid of book thumbnails into an editing surface. Outside edit mode, touches go straight
 * to GridView. In edit mode, a tap toggles a book's checked state, and a 400 ms press lifts a 1.2x
 * snapshot of its thumbnail into a translucent window that follows the finger. Each time the
 * snapshot passes over a new cell, the adapter moves the book there, so the grid reorders live,
 * and holding near the top or bottom edge makes scrollHandler page the grid repeatedly. The touch
 * methods and that handler share dragState, the press and drag coordinates and dragTargetPosition,
 * and drags finish in resetDrag.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import jp.telbevo.reader.R;
import app.util.LogUtil2;

public class BookEditGridView extends GridView {

	private DragListener dragListener = null; 

	/**
	 * Taken from the adapter in setAdapter; updateColumns reads columns, heights and scroll step
	 * from it, so it must be set before updateColumns runs.
	 */
	private ShelfLayoutInfo gridMetrics = null;

	private ThumbnailAdapter shelfAdapter = null;


	/**
	 * Returns the stored ThumbnailAdapter rather than what GridView returns, so callers get
	 * exactly the object passed to setAdapter.
	 */
	@Override
	public ListAdapter getAdapter() {
		super.getAdapter();
		return shelfAdapter;
	}

	/**
	 * Requires a ThumbnailAdapter, since the cast throws otherwise. Metrics and the column count
	 * are set before GridView receives the adapter, so the first layout already uses them.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		shelfAdapter = (ThumbnailAdapter)adapter;
		gridMetrics = shelfAdapter.getLayoutHelper();
		updateColumns();
		super.setAdapter(adapter);
	}

	public BookEditGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWindowParams();
	}

	/**
	 * Adapter position of the book under the last ACTION_DOWN; the long-press message starts the
	 * drag from this position.
	 */
	private int pressedPosition = -1;
	/**
	 * Current adapter position of the dragged book, updated each time moveDragView shifts it; -1
	 * when no drag is running.
	 */
	private int dragTargetPosition = -1;

	/**
	 * ST_ACTION_DOWN waits for the long press, ST_DRAGGING follows the finger, and
	 * ST_DRAG_SCROLLING also has scroll messages queued.
	 */
	private enum DragState {
		ST_NON, ST_ACTION_DOWN, ST_DRAGGING, ST_DRAG_SCROLLING
	}

	private DragState dragState = DragState.ST_NON;

	private MotionEvent downEvent = null;
	private int downX = -1;
	private int downY = -1;
	/**
	 * Point where the overlay was last moved; the move threshold is measured from here, not from
	 * the press point.
	 */
	private int dragX = -1;
	private int dragY = -1;

	// Drag View
	private int offsetX    = 0;
	/**
	 * Added to the touch point to place the overlay's top-left corner; set in beginDrag.
	 */
	private int offsetY    = 0;

	// for scrolling
	private enum ScrollSpeed {FAST, SLOW}
	/**
	 * SLOW re-posts scroll messages every 1000 ms, FAST every 400 ms.
	 */
	private ScrollSpeed scrollSpeed = ScrollSpeed.SLOW;

	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private ImageView dragView = null;
	private Bitmap dragBitmap = null;
	private int columnCount = 0;
	private int	rowCount = 0;
	private int	rowHeight = 0;
	private int longPressDelay = 200;

	private int viewHeight = -1;
	private int hoverPosition = -1;

	/**
	 * Number of adapter positions that one scroll message jumps; set in updateColumns.
	 */
	private int scrollStep = 0;

	/**
	 * The overlay is anchored at the top-left so x and y are plain offsets, wraps the snapshot's
	 * size, and shows at half opacity.
	 */
	private void initWindowParams() {
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		layoutParams.height  = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width   = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.flags   = 0x298;
		layoutParams.format  = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = 0;
		layoutParams.x = 0;
		layoutParams.y = 0;
		layoutParams.alpha = 0.5f;
	}

	/**
	 * Listener first, then state, then the overlay. Exceptions from removeView are swallowed, so
	 * the selection still gets cleared when the overlay is already gone.
	 */
	private void resetDrag() {
		if (null != dragListener) {
			dragListener.onDragEnd();
		}
		dragging = false;
		dragState = DragState.ST_NON;
		dragX = dragY = dragTargetPosition = -1;
		try { windowManager.removeView(dragView);
		} catch (Exception e) {}
		dragView = null;
		dragBitmap = null;
		// Clears the highlight that beginDrag set.
		shelfAdapter.resetSelection();
	}

	/**
	 * Converts an adapter position to a child index, for example position 14 with 12 first visible
	 * is child 2. The position must be on screen, or getChildAt returns null.
	 */
	private BookEditBookView getBookViewAt(int position) {
		return (BookEditBookView)getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.bookView);
	}

	private ImageView getImageViewAt(int position) {
		return (ImageView)getChildAt(position - getFirstVisiblePosition()).findViewById(R.id.thumbnail);
	}

	/**
	 * Moves the overlay to the finger and, if the point is over a different cell, moves the
	 * dragged book there in the adapter. Returns true only when a move happened; -1 from
	 * pointToPosition leaves the order alone.
	 */
	private boolean moveDragView(int x, int y) {
		layoutParams.x = x + offsetX;
		layoutParams.y = y + offsetY;
		windowManager.updateViewLayout(dragView, layoutParams);
		int movedPosition = pointToPosition(x, y);

		// Cells past the last book clamp to it: with 5 books, a point over position 7 moves the
		// book to 4.
		if (movedPosition >= shelfAdapter.getBookCount()) {
			movedPosition = shelfAdapter.getBookCount() - 1;
		}
		if (    movedPosition != -1 &&
				movedPosition != dragTargetPosition) {
			shelfAdapter.moveItem(dragTargetPosition, movedPosition);
			dragTargetPosition = movedPosition;
			return true;
		}
		return false;
	}

	/**
	 * Used when a bottom-edge drop reached no new cell, so the book goes to the last book slot.
	 */
	private void moveDragToEnd() {
		shelfAdapter.moveItem(dragTargetPosition, shelfAdapter.getBookCount() - 1);
	}

	/**
	 * Snapshots the thumbnail, scales it by 1.2, shows it in its own window at the finger, then
	 * highlights the position and notifies the listener.
	 */
	private void beginDrag(int x, int y, int position) {
		dragging = true;
		dragState = DragState.ST_DRAGGING;
		dragX = x;
		dragY = y;
		dragTargetPosition = position;


		ImageView dragLongPressed = getImageViewAt(position);
		Bitmap b = Bitmap.createBitmap(dragLongPressed.getWidth(),
				dragLongPressed.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas();
		c.setBitmap(b);
		dragLongPressed.draw(c);

		// scaling
		Matrix mat = new Matrix();
		mat.postScale(1.2f, 1.2f);
		dragBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
		Rect globalRect = new Rect();
		dragLongPressed.getGlobalVisibleRect(globalRect, new Point());
		// Keeps the finger at the same spot in the image: a thumbnail left of 100 and a touch x of
		// 130 give offsetX -30.
		offsetX = globalRect.left - x;
		offsetY = globalRect.top - y - 40; // shift the drag image 40px up

		// Removes an overlay left from an earlier drag so only one is shown.
		if (null != dragView) {
			try {windowManager.removeView(dragView);
			} catch (Exception e) {}
		}
		dragView = new ImageView(getContext());
		dragView.setImageBitmap(dragBitmap);
		windowManager.addView(dragView, layoutParams);
		layoutParams.x = x + offsetX;
		layoutParams.y = y + offsetY;
		windowManager.updateViewLayout(dragView, layoutParams);

		shelfAdapter.setSelectedPosition(dragTargetPosition);

		if (null != dragListener) {
			dragListener.onDragStart();
		}
	}

	/**
	 * Message 0 is the long press, posted 400 ms after ACTION_DOWN. Messages 1 and 2 scroll up and
	 * down and re-post themselves until the list edge or until they are removed. The no-argument
	 * Handler runs on the looper of the thread that built the view.
	 */
	private Handler scrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int firstVisiblePosition = getFirstVisiblePosition();
			int lastVisiblePosition = getLastVisiblePosition();

			switch (msg.what) {
			case 0 :	// longPress
				// -1 means no book was pressed, so no drag starts.
				if (pressedPosition != -1) {
					dragState = DragState.ST_DRAGGING;
					beginDrag(downX, downY, pressedPosition);
				}
				break;
			case 1 :	// scroll up
				if (firstVisiblePosition > 0) {
					// First visible 3 with step 8 gives -5, which is clamped to 0.
					int scrollTo = firstVisiblePosition - scrollStep;
					scrollTo = scrollTo < 0 ? 0 : scrollTo;
					dragState = DragState.ST_DRAG_SCROLLING;
					setSelection(scrollTo);
					LogUtil2.logTagged("debug", "SCROLL_UP " + firstVisiblePosition + "->" + scrollTo);
					scrollHandler.sendEmptyMessageDelayed(msg.what, scrollSpeed == ScrollSpeed.FAST ? 400 : 1000);
				}
				break;
			case 2 :	// scroll down
				if (lastVisiblePosition < (shelfAdapter.getCount() - 1)) {
					int scrollTo= scrollStep + firstVisiblePosition;
					// A step that would not pass the last visible item jumps just past it: first
					// 10, last 21, step 8 gives 18, raised to 22.
					scrollTo = scrollTo < lastVisiblePosition ? lastVisiblePosition + 1 : scrollTo;
					dragState = DragState.ST_DRAG_SCROLLING;
					setSelection(scrollTo);
					LogUtil2.logTagged("debug", "SCROLL_DW " + firstVisiblePosition + "->" + scrollTo);
					scrollHandler.sendEmptyMessageDelayed(msg.what, scrollSpeed == ScrollSpeed.FAST ? 400 : 1000);
				}
				break;
			}
		}
	};

	/**
	 * True from beginDrag until resetDrag; decides which half of onTouchEvent handles events.
	 */
	private boolean dragging = false;

	interface DragListener {
		void onDragStart();
		void onDragEnd();
	}

	/**
	 * While dragging, events are consumed here and GridView's own handling is skipped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = 0;
		int x = 0, y = 0;

		if (!editMode) {
			return super.onTouchEvent(event);
		}
		if (!dragging) {
			handleEditTouch(event);
			return super.onTouchEvent(event);
		}

		action = event.getAction();
		x = (int) event.getX();
		y = (int) event.getY();
		switch(action) {
		case MotionEvent.ACTION_UP	:
			switch (dragState) {
			case ST_DRAGGING :
				LogUtil2.logTagged("BookEditGridView", "ACTION_UP(" + x + ", " + y + ")ST_DRAGGING");
				scrollHandler.removeMessages(1);
				scrollHandler.removeMessages(2);
				resetDrag();
				break;
			case ST_DRAG_SCROLLING :
				LogUtil2.logTagged("BookEditGridView", "ACTION_UP(" + x + ", " + y + ")ST_DRAG_SCROLLING");
				scrollHandler.removeMessages(1);
				scrollHandler.removeMessages(2);
				// On a drop during edge scrolling, y is pulled into the band from 50 to height-100
				// so the book lands on a visible cell. At the bottom, a point over no new cell
				// sends the book to the end.
				if (y < 50) {				// scroll up?
					moveDragView(x, 50);
				} else if (y > (getHeight() - 100)) {		// scroll down?
					if (!moveDragView(x, getHeight() - 100)) {
						moveDragToEnd();
					}
				} else {		// nop
					moveDragView(x, y);
				}
				resetDrag();
				break;
			default :
				break;
			}
			break;
		// During a drag, outside events are ignored; ACTION_UP or ACTION_CANCEL ends the drag.
		case MotionEvent.ACTION_CANCEL :
			LogUtil2.logTagged("BookEditGridView", "ACTION_CANCEL(" + x + ", " + y + ")");
			scrollHandler.removeMessages(1);
			scrollHandler.removeMessages(2);
			resetDrag();
			break;
		case MotionEvent.ACTION_MOVE :
			switch (dragState) {
			case ST_DRAGGING :
				// Entering the top 50 px or the bottom 100 px starts slow scrolling after 400 ms.
				if (y < 50) {
					dragState = DragState.ST_DRAG_SCROLLING;
					scrollSpeed = ScrollSpeed.SLOW;
					scrollHandler.sendEmptyMessageDelayed(1, 400);
				}
				if (y > (viewHeight - 100)) {
					dragState = DragState.ST_DRAG_SCROLLING;
					scrollSpeed = ScrollSpeed.SLOW;
					scrollHandler.sendEmptyMessageDelayed(2, 400);
				}

				// A squared distance over 200 means about 14 px of travel. dx 10 and dy 10 give
				// 200 and are skipped; dx 11 and dy 10 give 221 and move.
				if ((int) (Math.pow(x - dragX, 2) + Math.pow(y-dragY, 2)) > 200) {
					LogUtil2.logTagged("BookEditGridView", "ACTION_MOVE(" + x + ", " + y + ")ST_DRAGGING");
					dragX = x;
					dragY = y;
					moveDragView(x, y);
				}
				break;
			case ST_DRAG_SCROLLING :
				// Above the view, or within 50 px of the bottom, scrolls fast; the outer edge
				// bands scroll slowly; back in the middle, scrolling stops and plain dragging
				// resumes.
				if (y < 0) {
					scrollSpeed = ScrollSpeed.FAST;

				} else if (y < 50) {
					scrollSpeed = ScrollSpeed.SLOW;

				} else if (y > (viewHeight - 50)) {
					scrollSpeed = ScrollSpeed.FAST;

				} else if (y > (viewHeight - 100)) {
					scrollSpeed = ScrollSpeed.SLOW;

				} else {
					scrollHandler.removeMessages(1);
					scrollHandler.removeMessages(2);
					dragState = DragState.ST_DRAGGING;
				}

				if ((int) (Math.pow(x - dragX, 2) + Math.pow(y-dragY, 2)) > 200) {
					LogUtil2.logTagged("BookEditGridView", "ACTION_MOVE(" + x + ", " + y + ")ST_DRAG_SCROLLING");
					dragX = x;
					dragY = y;
					moveDragView(x, y);
				}
				break;
			default	:
				LogUtil2.logTagged("BookEditGridView", "ACTION_MOVE(" + x + ", " + y + ")");
				break;
			}
			break;
		case MotionEvent.ACTION_OUTSIDE :
			LogUtil2.logTagged("BookEditGridView", "ACTION_OUTSIDE(" + x + ", " + y + ")" + " --ignore");
			break;
		}
		return true;
	}

	private boolean	editMode = false;

	/**
	 * Handles edit-mode touches before any drag: detects taps and arms the long press. GridView
	 * still receives these events afterwards.
	 */
	public void handleEditTouch(MotionEvent event) {

		int x = 0, y = 0;

		x = (int) event.getX();
		y = (int) event.getY();
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN 	:
			LogUtil2.logTagged("BookEditGridView", "ACTION_DOWN(" + x + ", " + y + ")");
			int p = pointToPosition(x, y);
			// Only cells below getBookCount are books; empty cells and points off the grid arm
			// nothing.
			if (p == -1) {
				dragState = DragState.ST_NON;
			} else if (p < shelfAdapter.getBookCount()) {
				pressedPosition = p;
				dragState = DragState.ST_ACTION_DOWN;
				downX = x;
				downY = y;
				downEvent = event;
				scrollHandler.sendEmptyMessageDelayed(0, 400);
			} else {
				dragState = DragState.ST_NON;
			}
			break;
		case MotionEvent.ACTION_UP	:
			LogUtil2.logTagged("BookEditGridView", "ACTION_UP(" + x + ", " + y + ")");
			// Still ST_ACTION_DOWN means neither the long press fired nor the finger moved, so
			// this is a tap.
			if (dragState ==  DragState.ST_ACTION_DOWN) {
				LogUtil2.logTagged("BookEditGridView", "\u3000Click On " + pressedPosition);
				boolean isSelected = getBookViewAt(pressedPosition).toggleChecked();
				shelfAdapter.setItemSelectedAt(pressedPosition, isSelected);
				scrollHandler.removeMessages(0);
				dragState = DragState.ST_NON;
			}
			dragState = DragState.ST_NON;
			scrollHandler.removeMessages(0);
			break;
		case MotionEvent.ACTION_CANCEL :
			LogUtil2.logTagged("BookEditGridView", "ACTION_CANCEL(" + x + ", " + y + ")");
			dragState = DragState.ST_NON;
			scrollHandler.removeMessages(0);
			break;
		case MotionEvent.ACTION_MOVE :
			// A squared distance over 100, that is more than 10 px, cancels the long press.
			if ( (int) (Math.pow(x - downX, 2) + Math.pow(y-downY, 2)) > 100 ) {
				LogUtil2.logTagged("BookEditGridView", "ACTION_MOVE(" + x + ", " + y + ")");
				scrollHandler.removeMessages(0);
				dragState = DragState.ST_NON;
			}
			{	
				break;
			}
		case MotionEvent.ACTION_OUTSIDE :
			LogUtil2.logTagged("BookEditGridView", "ACTION_OUTSIDE(" + x + ", " + y + ")");
			dragState = DragState.ST_NON;
			scrollHandler.removeMessages(0);
			break;
		}
	}

	
	/**
	 * Must run after setAdapter has set gridMetrics and shelfAdapter. scrollStep is columnCount
	 * times the getRowCount value, so 4 and 3 give 12 positions per scroll message.
	 */
	public void updateColumns() {
		columnCount = gridMetrics.getColumnsPerScreen();
		rowHeight = gridMetrics.getRowCount(columnCount);
		rowCount = gridMetrics.getPageRows(shelfAdapter.getCount(), columnCount);
		viewHeight = gridMetrics.getAvailableHeight();
		scrollStep = columnCount * rowHeight;
		setNumColumns(columnCount);
	}
	
	public void	setItemToTop(int index) {}
	
	public void setOnDragListener(DragListener listener) {
		dragListener = listener;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
}
