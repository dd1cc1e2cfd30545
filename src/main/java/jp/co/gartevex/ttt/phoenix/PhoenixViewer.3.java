package jp.co.gartevex.ttt.phoenix;

import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import h9.Log;
import jp.telbevo.reader.commonmenu.viewer.CommonViewerActivity;
import jp.telbevo.reader.commonmenu.viewer.ZoomView;
import jp.telbevo.reader.viewer.BookInfo;
import jp.co.gartevex.ttt.core7.BookCore;
import l8.ActivityGuard;
import app.exception.StorageException;
import app.exception.StorageUnavailableException;
import q9.FontManager;
import q9.Logger;
import q9.ResourceLoader;
import q9.ViewerConfig;

public class PhoenixViewer extends CommonViewerActivity {
	static String currentTag;

	private static Logger logger = new Logger("PhoenixViewer");

	private static float defaultZoom = 0;

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

	private ScrollTask scrollTask;

	// ＜内部使用＞
	private boolean zoomable = true;
	private int currentIndex = 0;
	private float zoomScale = 1;
	private PageView pageView = null;

	private boolean zoomed = false;
	private boolean ignoreEvents = false;

	private Uri bookUri = null;
	private String bookKey = null;
	private ViewFlipper viewFlipper;
	private View currentView;
	private int currentPage;

	// リソースクラス
	private ResourceLoader fontResources;

	boolean isHorizontal;

	private BookInfo viewerContents;

	private PowerManager.WakeLock wakeLock;

	// WakeLockの取得回数
	private int wakeLockCount;

	private PageRequester pageController;

	private float downX;
	private float downY;

	private boolean bookmarkSyncPending;

	private boolean autoSaveEnabled;

	private Handler handler;

	// 現在のオフセット位置
	private Point offset;

	private boolean initialized;

	// タップ位置を遅延して処理する
	private class ScrollTask implements Runnable {
		public ScrollTask(MotionEvent event) {
			touchX = (int) event.getX();
			touchY = (int) event.getY();
		}

		private int touchX;
		private int touchY;

		@Override
		public void run() {

			// Event coordinates include the status bar unless the screen is full screen, so its
			// height is removed first and hit testing measures Y from where the page display
			// starts.
			touchY -= getTopInset();
			PhoenixViewer.this.findTappedTarget(touchX, touchY);
		}
	}

	private boolean updateIndexDialog() {

		final int curPageNo = BookCore.getCurrentTocIndex();
		if (curPageNo == -1) {
			mIndexDialog.select(-1);
		} else {
			mIndexDialog.selectAt(curPageNo, -1);
		}

		return true;
	}

	private void setPageByPercent(final int percent) {

		// A zoomed view is reset before jumping. That path then jumps through l2Jump, which also
		// shows the page unzoomed, and it skips the invalidate below.
		boolean hasZoomComplete = false;
		if (zoomed) {
			hasZoomComplete = true;
			zoomed = false;
			zoomScale = 1;
		}

		final int pp = percent;
		float val = 0f;
		if (BookCore.isFixedLayout()) {
			val = BookCore.toViewPage(pp);
		} else {
			final float max = getTotalPages();
			getCurrentPageIndex();

			final int chap = BookCore.getFirstPage();
			// Maps the percentage onto the pages from the first page to the total. For example,
			// max 200, first page 10 and 50% give 10 + 0.5 × 190 = 105.
			float inchap = max - chap;
			final float lev = pp / 100f;
			float point = lev * inchap;
			val = point + chap;

			if (val > max) {
				val = max;
			} else if (val < 0) {
				val = 0;
			} else if (percent == 100) {
				val = max - 1;
			}
		}

		// ズーム解除してjump
		if (hasZoomComplete) {
			l2Jump((int) val);
		} else {
			goToPage((int) val, 0);
		}

		markRestartRequested();

		if (null != pageController && null != pageController.getCurrentRequest()
				&& !hasZoomComplete) {
			((PageView) currentView).postInvalidate();
		}

		showAfterReadGuide();
	}

	private void l2Jump(final int page) {
		goToPage(page, 0);
		showPageUnzoomed(page);
	}

	private int hitTestPoint(int x, int y) {

		int pageNo = -1;

		// Modes 3 and 4 move the start and end of the selection. The offset correction flips sign
		// by mode and by vertical or horizontal layout.
		if (BookCore.getSelectMode() == 3 || BookCore.getSelectMode() == 4) {

			// 表示画面位置補正
			int moveX = 0;
			int moveY = 0;
			if (offset != null) {
				if (BookCore.isVertical()) {
					if (BookCore.getSelectMode() == 3) {
						moveX = -offset.x;
						moveY = offset.y;
					} else if (BookCore.getSelectMode() == 4) {
						moveX = offset.x;
						moveY = -offset.y;
					}
				} else {
					if (BookCore.getSelectMode() == 3) {
						moveX = offset.x;
						moveY = offset.y;
					} else if (BookCore.getSelectMode() == 4) {
						moveX = -offset.x;
						moveY = -offset.y;
					}
				}
			}

			ZoomView zoomView = getZoomViewInstance();

			// 補正後の座標を通知
			zoomView.setPoint(x + moveX, y + moveY);

			pageNo = BookCore.getPageAt(x + moveX, y + moveY);

			if (pageNo != -1) {
				boolean moved = false;
				// A selection end is moved only onto a different page than it already has. The
				// page is refreshed and the points updated only when the move succeeded.
				if (BookCore.getSelectMode() == 3 && pageNo != BookCore.getStartPage()) {
					moved = BookCore.moveStartTo(pageNo, x + moveX, y
							+ moveY);
				} else if (BookCore.getSelectMode() == 4
						&& pageNo != BookCore.getEndPage()) {
					moved = BookCore.moveEndTo(pageNo, x + moveX, y
							+ moveY);
				}
				if (moved) {
					((PageView) currentView).refreshPage();

					updateSelectionPoints();

					((PageView) currentView).postInvalidate();
				}
			}
		}
		return pageNo;
	}

	private void resetDisplay() {

		isHorizontal = false;
		boolean reflow = !BookCore.isNonReflow();
		reloadContents(reflow);
	}

	/**
	 * 選択範囲の端をドラッグしている間のタッチ処理
	 * 
	 * @param event
	 * @return
	 */
	private boolean handleTouch2(final MotionEvent event) {

		// ACTION_MASK strips the pointer-index bits so the action compares cleanly.
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
				|| (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {

			// 項目選択中フラグON
			BookCore.setSelecting(true);
			// 再描画
			goToPage(getCurrentPageIndex(), 0);
			// 項目選択中フラグOFF
			BookCore.setSelecting(false);
			showSelectionMenu(1);

			return true;
		} else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {

			finishPendingFlip();

			// キャンセルを発行する
			MotionEvent cancel = MotionEvent.obtain(
					1,
					0,
					MotionEvent.ACTION_CANCEL,
					downX,
					downY,
					0);

			pageController.dispatchTouch(cancel);
			cancel.recycle();
			bookmarkSyncPending = false;
			// Returning false leaves this down event for other handling.
			return false;
		} else {
			hitTestPoint((int) event.getX(), (int) event.getY());
		}

		return true;
	}

	private void resetZoom() {

		if (this.zoomable && this.zoomed) {
			this.zoomed = false;
			this.zoomScale = 1;

			this.currentIndex = 0;

			// Zoom state is already reset before this, so a failure while restoring the view
			// position is ignored and does not undo the reset.
			try {
				if (BookCore.getDisplayMode() == 1) {
					if (this.currentView == null) {
						this.currentView = this.viewFlipper
								.getCurrentView();
					}
					((PageView) this.currentView)
							.setViewPos(this.currentPage);
				}
			} catch (Exception e) {
				// 無視する
			}
			clearPendingJump();
		}
	}

	private int getTotalPages() {
		// -1 means no book is loaded.
		if (BookCore.getBook() == null) {
			return -1;
		} else {
			return BookCore.isFixedLayout() ? BookCore.getFixedPageCount() : BookCore.getPageCount();
		}
	}

	/**
	 * 表示開始位置のY座標を返す
	 * 
	 * @return Y座標値(px)
	 */
	private int getTopInset() {
		return h9.DisplayUtil.isFullScreen(this) ? 0 : h9.DisplayUtil.getStatusBarHeight(this);
	}

	/**
	 * Get average of the touch points of pointers 0 and 1
	 *
	 * @param avg
	 * @param event
	 */
	private void averageTouchPoint(final PointF avg, final MotionEvent event) {
		try {
			final Method getXMethod = event.getClass().getMethod("getX", int.class);
			final Method getYMethod = event.getClass().getMethod("getY", int.class);
			try {
				// getX(int) and getY(int) take a pointer index, and this averages pointers 0 and
				// 1. If the second pointer is missing, invoke throws and the average becomes (0,
				// 0).
				avg.set((((Float) getXMethod.invoke(event, 0)).floatValue() + ((Float) getXMethod.invoke(event, 1)).floatValue()) / 2f, (((Float) getYMethod.invoke(event, 0)).floatValue() + ((Float) getYMethod.invoke(event, 1)).floatValue()) / 2f);
			} catch (final Exception ex) {
				avg.set(0f, 0f);
			}

		} catch (final NoSuchMethodException ex) {
			// Fallback uses the single-pointer getX() and getY(). If a getter cannot be found, the
			// result is (0, 0). If invoking it fails, avg is left unchanged.
			final Method getXMethod;
			final Method getYMethod;
			try {
				getXMethod = event.getClass().getMethod("getX");
				getYMethod = event.getClass().getMethod("getY");
			} catch (final SecurityException | NoSuchMethodException ex2) {
				avg.set(0f, 0f);
				return;
			}
			try {
				avg.set(((Float) getXMethod.invoke(event)).floatValue(), ((Float) getYMethod.invoke(event)).floatValue());
			} catch (final Exception ex2) {
				// 無視する
			}
		}
	}

	private boolean jumpToSavedPosition() {
		final long pageOffset = BookCore.getSavedOffset();

		// A negative saved offset means there is no saved position. Nothing moves and false is
		// returned.
		if (pageOffset < 0) {
			return false;
		}

		final int index = BookCore.getPageFromOffset(pageOffset);

		goToPage(index, 0);

		pageController.notifyPageChanged();

		return true;
	}

	/**
	 * TTS用のWakeLockを解放する
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			// Releases once per counted acquisition, so a lock acquired several times is fully
			// freed and the count ends at 0.
			while (wakeLockCount > 0) {
				wakeLock.release();
				--wakeLockCount;
				Log.debugWithTag("TTSWakeLock", "lock count: " + wakeLockCount);
			}
		}
	}

	private void schedulePendingScroll(MotionEvent event) {
		// スクロールのキックは遅延する
		if (scrollTask == null) {
			scrollTask = new ScrollTask(event);
			handler.postDelayed(scrollTask, ViewerConfig.TAP_DELAY);
		}
	}

	private boolean jumpToAnchor(String anchor) {
		if (BookCore.getBook() != null) {
			// Anchors are not resolved while a book is loading.
			if (BookCore.loading) {
				return false;
			}
			int index = BookCore.findAnchorPage(anchor, BookCore.getCurrentChapter());
			if (index != -1) {
				// On the same page only the zoom is reset to 1. History is saved only when the
				// page actually changes.
				if (BookCore.getCurrentPage() == index) {
					((PageView) currentView).setZoom(0.0f, 0.0f, 1.0f);
					zoomScale = 1.0f;
				} else {
					BookCore.saveHistory();
					goToPage(index, 0);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean jumpToAnchorOnView(String anchor) {
		if (BookCore.getBook() != null) {
			if (BookCore.loading) {
				return false;
			}
			int index = BookCore.findLinkPage(anchor, BookCore.getCurrentChapter());
			if (index != -1) {
				if (BookCore.getCurrentPage() == index) {
					pageView.setZoom(0.0f, 0.0f, 1.0f);
					zoomScale = 1.0f;
				} else {
					BookCore.saveHistory();
					goToPage(index, 0);
				}
				return true;
			}
			return false;
		}
		return false;
	}

	private void initFromIntent() {
		getIntent();

		BookCore.ready = false;
		bookUri = Uri.parse(viewerContents.getBookUri());
		BookCore.ready = true;

		if (null != bookKey) {
			fontResources = new ResourceLoader(bookKey);
			fontResources.load();
			// Only the JP country uses Japanese. Every other locale gets English.
			if (Locale.getDefault().getCountry().equals("JP")) {
				fontResources.setLanguage("ja");
			} else {
				fontResources.setLanguage("en");
			}
		}
	}

	private void doBookmarkAccessJumpToBookmark(w8.Bookmark bookmark) {
		if (!BookCore.isBusy() && !ignoreEvents) {
			final long pageOffset = bookmark.getPageOffset();
			boolean pageMoved = false;
			boolean hasZoomComplete = false;
			if (zoomed) {
				hasZoomComplete = true;
				zoomed = false;
				zoomScale = 1;
			}
			final int index = BookCore.getPageFromOffset(pageOffset);
			// If there is no page for the offset, the method returns without moving. A zoom that
			// was already cleared still gets its pending jump cleared.
			if (index <= -1) {
				if (hasZoomComplete) {
					clearPendingJump();
				}
				return;
			}
			Log.debug("## pageOffset" + pageOffset + "page(from Offset): " + index);
			int viewPage;
			if (BookCore.isFixedLayout()) {
				// In display mode 2 the index is halved with integer division before conversion.
				// For example, index 4 gives 2 and index 5 gives 3.
				viewPage = BookCore.toViewPage(BookCore.getDisplayMode() == 2 ? (index + 1) / 2 : index);
			} else {
				viewPage = index;
			}
			if (!hasZoomComplete) {
				pageMoved = goToPage(viewPage, 0);
			} else {
				showPageUnzoomed(viewPage);
			}
			// The current page is stored as the raw index, not the converted view page.
			BookCore.setCurrentPage(index);
			// Listeners are told only when goToPage reports a move on the unzoomed path.
			if (!hasZoomComplete && pageMoved) {
				pageController.notifyPageChanged();
			}
			updateBookmarkState(true);
		}
	}

	/**
	 * 現在の表示状態を返す
	 * 
	 * @return ViewerStatusオブジェクト
	 */
	private k8.ViewerStatus doContentInformationGetViewerStatus() {

		k8.ViewerStatus status = new k8.ViewerStatus();
		status.setBookInfo(this.viewerContents);

		return status;
	}

	private void updateSelectionPoints() {
		int startX;
		int startY;
		int endX;
		int endY;
		if (BookCore.getSelectMode() == 1 || BookCore.getSelectMode() == 5 ||
				BookCore.getSelectMode() == 6) {
			// Whichever of anchor and focus comes first becomes the start point. An anchor offset
			// of -1 is treated as end-first.
			if (BookCore.getFocusOffset() > BookCore.getAnchorOffset()
					&& BookCore.getAnchorOffset() != -1) {
				// Start First
				if (BookCore.isVertical()) {
					startX = BookCore.getAnchorRect().right;
					startY = BookCore.getAnchorRect().top;
					endX = BookCore.getFocusRect().left;
					endY = BookCore.getFocusRect().bottom;
				} else {
					startX = BookCore.getAnchorRect().left;
					startY = BookCore.getAnchorRect().top;
					endX = BookCore.getFocusRect().right;
					endY = BookCore.getFocusRect().bottom;
				}
			} else {
				// End First
				if (BookCore.isVertical()) {
					startX = BookCore.getFocusRect().right;
					startY = BookCore.getFocusRect().top;
					endX = BookCore.getAnchorRect().left;
					endY = BookCore.getAnchorRect().bottom;
				} else {
					startX = BookCore.getFocusRect().left;
					startY = BookCore.getFocusRect().top;
					endX = BookCore.getAnchorRect().right;
					endY = BookCore.getAnchorRect().bottom;
				}
			}
		} else if (BookCore.getSelectMode() == 4 || BookCore.getSelectMode() == 3) {
			if (BookCore.getSelectMode() == 4) {
				if (BookCore.isVertical()) {
					startX = BookCore.getStartRect().right;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().left;
					endY = BookCore.getEndRect().bottom;
				} else {
					startX = BookCore.getStartRect().left;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().right;
					endY = BookCore.getEndRect().bottom;
				}
			} else {
				if (BookCore.isVertical()) {
					startX = BookCore.getStartRect().right;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().left;
					endY = BookCore.getEndRect().bottom;
				} else {
					startX = BookCore.getStartRect().left;
					startY = BookCore.getStartRect().top;
					endX = BookCore.getEndRect().right;
					endY = BookCore.getEndRect().bottom;
				}
			}
		} else {
			// -1 marks that neither selection point is set below.
			startX = -1;
			startY = -1;
			endX = -1;
			endY = -1;
		}
		Log.debug("startx=" + startX + " starty=" + startY);
		if (startX != -1 && startY != -1) {
			setSelectStartPoint(startX, startY);
		}
		Log.debug("endx=" + endX + " endy=" + endY);
		if (endX != -1 && endY != -1) {
			setSelectEndPoint(endX, endY);
		}

	}

	/**
	 * フォントの種類の設定を行う
	 */
	private void setFontKind() {
		Log.debug("## setFondKind!\u3000mainFontName:" + BookCore.mainFontName
				+ " kigoFontName:" + BookCore.kigoFontName + " gaijiFontName:" + BookCore.gaijiFontName);

		File file = null;
		try {
			file = ActivityGuard.getInstance().getFontDir();
		} catch (final StorageUnavailableException e) {
			Log.exception(e);
		} catch (final StorageException e) {
			Log.exception(e);
		}

		final String basedir = file.toString() + java.io.File.separator;

		FontManager.setFonts(
				basedir + resourceBundle.getString(BookCore.mainFontName).trim(),
				basedir + resourceBundle.getString(BookCore.kigoFontName).trim(),
				basedir + resourceBundle.getString(BookCore.gaijiFontName).trim());

	}

	/**
	 * ブックマーク表示アニメーション用のページ情報取得
	 * 
	 * @param isInsert
	 * @param isStart
	 * @return
	 */
	private int[] getBookmarkExistPage(boolean isInsert, boolean isStart) {
		boolean isBookmarkExistStart = false;
		boolean isBookmarkExistEnd = false;

		// Single-element arrays act as out parameters for the overload that fills them.
		boolean[] bookmarkExist_start = { isBookmarkExistStart };
		boolean[] bookmarkExist_end = { isBookmarkExistEnd };

		getBookmarkExistPage(isInsert, isStart, bookmarkExist_start,
				bookmarkExist_end);

		return createBookmarkPageInfo(bookmarkExist_start[0],
				bookmarkExist_end[0]);
	}

	private String getTimeData() {
		String strReturn = null;
		long iTime = System.currentTimeMillis();
		Date date = new Date(iTime);
		// Formats in the default time zone with a 24-hour clock.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strReturn = df.format(date);
		return strReturn;
	}

	private int[] isDisplayBookmarkAnimationViewerStart(boolean isInsert,
			boolean touchTop) {
		boolean isBookmarkExistStart = false;
		boolean isBookmarkExistEnd = false;

		boolean[] bookmarkExist_start = { isBookmarkExistStart };
		boolean[] bookmarkExist_end = { isBookmarkExistEnd };

		if (autoSaveEnabled) {

			// The auto-save flag is one-shot and is cleared on first use.
			autoSaveEnabled = false;

			if (BookCore.isImageMode()) {
				return getBookmarkExistPage(isInsert, touchTop);
			}

			// Inserting from a top touch marks the end page, otherwise the start. Removal does the
			// reverse.
			if (isInsert) {
				if (touchTop) {
					bookmarkExist_end[0] = true;
				} else {
					bookmarkExist_start[0] = true;
				}
				getBookmarkExistPage(isInsert, touchTop,
						bookmarkExist_start, bookmarkExist_end);
			} else {
				if (touchTop) {
					bookmarkExist_start[0] = true;
				} else {
					bookmarkExist_end[0] = true;
				}
			}
		} else {
			flushPendingRedraw();
		}
		return createBookmarkPageInfo(bookmarkExist_start[0],
				bookmarkExist_end[0]);
	}
}
