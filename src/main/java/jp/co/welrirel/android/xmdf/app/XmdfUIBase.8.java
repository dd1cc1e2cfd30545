package jp.co.welrirel.android.xmdf.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.model.PurchaseItem;
import app.util.DisplayUtil;
import app.util.LogUtil2;

import java.util.ArrayList;
import java.util.Iterator;

import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookMarkForViewer;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.MediaListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;

public class XmdfUIBase {

	private Context mContext = null;
	private BookView mBookView = null;
	private BookConfig mBookConfig;
	/** 
	 * Baseline type; 1 and 2 are vertical, 3 and 4 horizontal.
	 */
	private int mBaseLine;

	/**
	 * Handler() binds to the Looper of the thread that constructs this object.
	 */
	private Handler mHandler = new Handler();

	private XmdfImageDecoder mXmdfImageDecoder = null;
	private MediaListenerImpl mMediaListenerImp = null;
	private XmdfDraw mXmdfSurfaceView = null;
	private ScrollLayout mScrollLayout = null;
	private View mEndArrow;
	private OnRequestBackLightListener mBackLightListener = null;
	private int mKeyCode;
	private boolean mIsKeyRepeat;
	private boolean mIsEnableFontSizeChange;
    private BookData mRestoreBookData;
    private boolean mIsSyncDisplayMagnify;

    private ScalableView mScalableView;
    private TextScalableView mTextScalableView;
    private ScalableView mWorkObject;	
    private int mActiveViewState;
    private int mScaleViewRotation;

    private ViewerContents mViewerContents;

    private boolean mIsDisplayBookmarkAnimation;
	private Handler mMarkerHandler;
	private ArrayList<PurchaseItem> mMarkerList;
	private int mCharSelState;
	private int mOldCharSelState;
	private BookMark[] mCurrentPageBookmark;
	private boolean mIsCompleteSyncMarker;

	private int mBinding;
	
    public interface OnRequestBackLightListener {
        BackLightListenerImpl getBackLightListener();
    }

    private int mBaseWidth   = 0;
	private int mBaseHeight   = 0;
	
	private boolean mIsEpubAef;
	
	public void setEpubAef(boolean aIsAefEpub) {
		mIsEpubAef = aIsAefEpub;
	}
	
	/**
	 * Restore viewer information.
	 * @param aBundle Information of viewer
	 * @return True:OK、False:NG.
	 */
	public boolean restoreBookOpen(Bundle aBundle) {

		mRestoreBookData = BookData.restore(aBundle);
		return bookOpenFromRestoreData(mRestoreBookData);
	}

    /**Restore the active view state.
     * @param aBundle Bundle object.
     */

	public void restoreViewState(Bundle aBundle) {

		if (aBundle != null) {

	    	// 0 means no scalable view, 1 means mScalableView, and any other value means
	    	// mTextScalableView.
	    	mActiveViewState = aBundle.getInt(ActiveViewSaveKey, 0);
	    	if(mActiveViewState == 0) {
	    		mWorkObject = null;
	    	} else if(mActiveViewState == 1) {
	    		mWorkObject = mScalableView;
	    	} else {
	    		mWorkObject = mTextScalableView;
	    	}	    	
            mScaleViewRotation = aBundle.getInt(
                    ScalableViewRotateSaveKey, 0);			
		}
	}    		

	public void restoreScalableView(Bundle aBundle) {

    	if(mWorkObject != null && mWorkObject.restore(aBundle)) { 
    		if(mActiveViewState == 1) {
    			mWorkObject.restoreView();
    			activateScalableView();
    		} else if(mActiveViewState == 2) {
    			if(DisplayUtil.getDisplayRotation(mContext) == mScaleViewRotation) {
    				activateScalableView();        					
    			} else {
    				mWorkObject.notifyDrawComplete();
    			}    				
    		}
    	} 	    	
    }    		
	public void saveViewState(Bundle outState) {
		outState.putInt(ActiveViewSaveKey, mActiveViewState);	    	
        outState.putInt(ScalableViewRotateSaveKey, mScaleViewRotation);
	}
	
	private static final String ActiveViewSaveKey = "ActiveViewSaveKey";
	private static final String ScalableViewRotateSaveKey 
	    = "ScalableViewRotateSaveKey";
	public void saveScalableView(Bundle aBundle) {

    	if(mWorkObject != null) {
    		mWorkObject.backup(aBundle);    		    		    		
    	}
   }    		

	/**
	 * Store viewer information
	 * @param aBundle Bundle information.
	 * @return True:OK、False:NG.
	 */
	public boolean saveBookData(Bundle aBundle) {

		boolean isRet = false;
		// Returns false when no book data was restored or opened, so nothing is written.
		if(mRestoreBookData != null) {
			isRet = BookData.save(aBundle, mRestoreBookData);
		}

		return isRet;
	}


	/**
	 * Pause viewer.
	 */
	public void pauseBookView() {
		if (mBookView == null) {
			return;
		}
		// Pauses only when not already paused. mMediaListenerImp is assumed non-null whenever
		// mBookView is.
		if (!mBookView.pauseCheck()) {
			mBookView.pause();
			mMediaListenerImp.getMediaManager().pause();
		}
	}

	/**
	 * Restart viewer.
	 */
	public void resumeBookView() {
		// A null view means the core was released, so it is rebuilt and the book is reopened from
		// the saved data.
		if (mBookView == null) {
			initializeXmdfCore();
			bookOpenFromRestoreData(mRestoreBookData);
		} else if (mBookView.pauseCheck()) {
			mBookView.resume();
			mMediaListenerImp.getMediaManager().reloadVolume();
			mMediaListenerImp.getMediaManager().restart();
		}
		// Status 6 is cancelled before markers are reloaded, the current bookmark is fetched and
		// marker registration is posted.
		if(getBookViewStatus() == 6) {
			cancelMarker(false);
		}
		getMarkerList();
		getCurrentBookMark();
		postRegistMarkerToCore(false);
	}

	/**
	 * Release memory.
	 */
	public void releaseMemory() {

		if (mXmdfImageDecoder != null) {
			mXmdfImageDecoder.releaseMemory();
		}

		if (mXmdfSurfaceView != null) {
			mXmdfSurfaceView.releaseMemory();
		}
	}	

	/*
	 * Keypress control.
	 */
	private final Runnable mKeyRunnable;

	/**
	 * Key down.
	 * @param keyCode Key code.
	 * @param event Key event.
	 * @return status.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (mBookView == null) {
				return false;
			}

			// The animation is set before any filtering, so it applies even when the key is not
			// handled.
			mXmdfSurfaceView.setAnimation((byte) 6);

			if (!isDispatchKeyEvent(event)) {
				return false;
			}

			if (mBookView.getStatus() == 0) {
				return false;
			}

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				BookConfig bookConf = null;
				if (isShowingBook()) {
					bookConf = mBookView.getBookConfig();
				}
				// A null config means no book is showing. BACK then cancels or clears the current
				// state and is consumed. With a book showing, it returns false so the caller
				// handles BACK.
				if (bookConf == null) {
					int status = getBookViewStatus();
					if (6 == status) {
						this.cancelMarker(false);
					} else {
						mBookView.getKeyController().pressClearKey();
					}
					checkCoreStateChange(status);
					mScrollLayout.setScrollable(false);
					resumeBookView();
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_MENU:
				cancelMarker(false);
				return false;
			case KeyEvent.KEYCODE_DEL:
				BookConfig historyConf = null;
				if (isShowingBook()) {
					historyConf = mBookView.getBookConfig();
				}
				if (historyConf != null && historyConf.historyBackwardAvailable) {
					mBookView.getPageController().prevHistory();
					return true;
				}
				return false;
			case KeyEvent.KEYCODE_SPACE:
				if (isShowingBook() == false) {
					return false;
				}
				if (isDisplayFlowBodyOrWord()) {
					if (event.isShiftPressed()) {
						getKeyController().pressPageUpKey(false, true);
					} else {
						getKeyController().pressPageDownKey(false, true);
					}
					return true;
				} else {
					return false;
				}
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (event.isAltPressed() || event.isShiftPressed()
						|| event.isSymPressed()) {
					return false;
				}
				mKeyCode = keyCode;
				mIsKeyRepeat = isKeyRepeat(event);
				// Removing pending callbacks first keeps at most one key runnable queued. The
				// event still reports false as not handled.
				mHandler.removeCallbacks(mKeyRunnable);
				mHandler.post(mKeyRunnable);
				return false;
			default:
				return false;
			}
		} catch (Exception e) {
			// Any exception from the core goes to the listener, and the key is reported as not
			// handled.
			onXmdfException(e, mOnXmdfExceptionListener);
		}

		return false;
	}
	
	/**
	 * Menu open
	 */
	public boolean onPrepareOptionsMenu() {
		if (mBookView == null) {
			return false;
		} else {
			// The menu is refused while the core is active or while the scalable view (state 1) is
			// shown.
			if (mBookView.getActiveStatus() != 0) {
				return false;
			}
		}

		if (mActiveViewState == 1) {
			return false;
		}

		return true;
	}

	public void onOptionsMenuClosed() {

		if(mBookView == null) {
			return;
		}

		int viewerStatus = getBookViewStatus();

		// Resumes only if paused and the status is neither 3 nor 4.
		if (mBookView.pauseCheck()
				&& viewerStatus != 4
				&& viewerStatus != 3) {
			mBookView.resume();
			mMediaListenerImp.getMediaManager().restart();
		}
	}
	
    /**
     * A one-element array lets registMarker change the redraw flag that is read at the end of this
     * method.
     */
    public void registMarkerToCore(final boolean aIsForceRedraw) {

    	boolean[] redraw = {aIsForceRedraw};
        // With no markers, only the redraw step at the end runs, and only when aIsForceRedraw is
        // true.
        if(mMarkerList != null && mMarkerList.size() > 0) {
			// Without the current page's start and end bookmarks the markers cannot be matched. A
			// forced redraw still happens, but the marker list is left unchanged.
			if(mCurrentPageBookmark == null) {
		        LogUtil2.logForced(
		                "not yet obtaioned mCurrentPageBookmark!!!");
				if(aIsForceRedraw && mBookView != null) {
					XmdfPageDrawInfos.clear();
					mBookView.drawControl('\u00ff');
					mBookView.redraw();
		        	setZoomTextBackGroundColor();
		        	pageMoved(getFontInfo().getDirection());
				}
				return;
			}
        	BookMark start = mCurrentPageBookmark[0];
        	BookMark end = mCurrentPageBookmark[1];
        	long startPos = start.getFlowIndex();
        	long startIndex = start.getOffset();
        	long endPos = end.getFlowIndex();
        	long endIndex = end.getOffset();
			ArrayList<PurchaseItem> deleteMarker = new ArrayList<PurchaseItem>();
        	// A marker matches only when its start flow equals the flow of both page ends. It
        	// matches if its start offset or end offset lies inside the page, or if it covers the
        	// whole page. The covering case ends the loop.
        	for(PurchaseItem marker : mMarkerList) {
	        	long stmrkstr = marker.getEndTime();
	        	long stmrkidx = marker.getDuration();
	        	long edmrkstr = marker.getSize();
	        	if(stmrkstr == startPos && stmrkstr == endPos) {
	        		if(stmrkidx >= startIndex && stmrkidx <= endIndex) {
	        			registMarker(redraw, marker, deleteMarker);
	        		} else if(edmrkstr >= startIndex && edmrkstr <= endIndex) {
	        			registMarker(redraw, marker, deleteMarker);
	        		} else if(stmrkidx <= startIndex 
	        				&& edmrkstr >= endIndex) {
	        			registMarker(redraw, marker, deleteMarker);
	        			break;	        			
	        		}
	        	}
        	}

        	// Matched markers are removed after the loop. Removing them inside the for-each over
        	// mMarkerList would throw ConcurrentModificationException.
        	Iterator<PurchaseItem> ite = deleteMarker.iterator();
        	while(ite.hasNext()) {
        		mMarkerList.remove(ite.next());
        	}
        	
        }

        if(mBookView != null) {

        	if(redraw[0]) {
        		// The page draw infos are cleared before the redraw, and pageMoved runs after it.
        		// Keep this order whenever the page is redrawn in this class.
        		XmdfPageDrawInfos.clear();
        		mBookView.drawControl('\u00ff');
				mBookView.redraw();
	        	setZoomTextBackGroundColor();
	        	pageMoved(getFontInfo().getDirection());
        	}
        }
    }    

    /**
     * Only posts when markers exist. The registration then runs later on mMarkerHandler, not
     * inside this call.
     */
    public void postRegistMarkerToCore(
            final boolean aIsForceRedraw) {
        if(mMarkerList != null && mMarkerList.size() > 0) {
        	mMarkerHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			registMarkerToCore(aIsForceRedraw);
        		}
        	});
        }        
    }

	public void prepareRegistMarkerToCore() {
		if(mMarkerList != null && mMarkerList.size() > 0) {
			// Only sent when markers exist, matching the condition in postRegistMarkerToCore.
			mBookView.drawControl('\0');
		}	
	}   
	
	public void postGetCurrentBookMark() {
    	mMarkerHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			if(getBookViewStatus() == 6) {
    				cancelMarker(false);
    			}
    			getCurrentBookMark();
    		}
    	});        
    }
	
	public void postDisplayBookmark(final boolean aIsViewerStart) {
    	mMarkerHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			saveCurrentPagetoDB();
    			displayBookmark(aIsViewerStart);
    		}
    	});        
    }    

	/**
	 * Open table of contents
	 */
	public void openTableOfContents() {
		if (mBookView == null) {
			return;
		}
		if (isShowingBook()) {
			int status = getBookViewStatus();
			Canvas canvas = mXmdfSurfaceView.getForwardCanvas(
					0, 0, false);
			mBookView.openTableOfContents( new Rect( 0, 0,
					canvas.getWidth(), canvas.getHeight()));
			checkCoreStateChange(status);
		}
	}

	/*
	 * Open pager and show comic
	 */
	public void openPageView() {
		if (mBookView == null) {
			return;
		}
		if (isShowingBook()) {
			int status = getBookViewStatus();
			getComicController().openPageView();
			checkCoreStateChange(status);
		}
	}

	/**
	 * Information display
	 */
	public void openBookInfo() {
		if (mBookView == null) {
			return;
		}
		if (isShowingBook()) {
			int status = getBookViewStatus();
			Canvas canvas = mXmdfSurfaceView.getForwardCanvas(
					0, 0, false);
			mBookView.openBookInfo(
					new Rect( 0, 0,
					canvas.getWidth(), canvas.getHeight()));
			checkCoreStateChange(status);
		}
	}

	private OnXmdfExceptionListener mOnXmdfExceptionListener;

	/**
	 * Set font information
	 * @param aFontInfo font info
	 */
	public void setFontInfo(FontInfo aFontInfo) {
		if (mBookView == null) {
			return;
		}
		mBookView.setFontInfo(aFontInfo);

		if(mIsSyncDisplayMagnify == true) {
			// OR-ing 255<<24 forces full alpha: 0x00336699 becomes 0xFF336699 before quantizing.
			int fgColor = aFontInfo.getForegroundColor();
			mXmdfSurfaceView.setTextColor(
					TextOverlayView.quantizeColor(
							(255<<24)|fgColor));

			XmdfPageDrawInfos.clear();
			mBookView.redraw();
			setZoomTextBackGroundColor();
			pageMoved(getFontInfo().getDirection());
			reloadScreenSize();
			FontInfo fontInfo = getFontInfo();
			if (fontInfo != null) {
				if (aFontInfo.isSetMagnifyRate()) {
					RelativeLayout.LayoutParams params = 
							getScrollViewLayoutParams(
					        mRestoreBookData.getContentsPath(),
					        fontInfo.getMagnifyRate());
					mXmdfSurfaceView.reloadCanvasSizeBySize(
							params.width, params.height);
					Rect rect = new Rect( 0, 0, params.width, params.height);
					mBookView.setWindowRect(rect);
				}
			}
		}
		// Stored direction is 1 for horizontal and 0 for vertical. mRestoreBookData must be
		// non-null here.
		mRestoreBookData.setDirection(
                !isVerticalDirection(aFontInfo.getDirection()) ? 1 : 0);
	}

	public boolean isVerticalDirection(boolean aDefVertical) {

		boolean isVertical = aDefVertical;
		// For EPUB AEF the binding decides: 2 is horizontal, 1 is vertical, and anything else
		// keeps aDefVertical. Otherwise the baseline decides, but only when the config has no
		// direction of its own.
		if(isEpubAef()) {
			if(mBinding == 2) {
				isVertical = false;
			} else if(mBinding == 1) {
				isVertical = true;
			}
		} else if(!mBookConfig.isDirectionAvailable()) {
			if(mBaseLine == 3 || mBaseLine == 4) { 
				isVertical = false;
			} else if(mBaseLine == 1 || mBaseLine == 2) {  
				isVertical = true;
			}
		} 
		return isVertical;	
	}    
	
	/**
	 * Jump to a user mark.
	 * @param aMarkInfo BookMark information to jump.
	 */
	public void jumpToMarker(MarkInfo aMarkInfo) {

		if(mBookView != null && aMarkInfo != null) {
			mBookView.getMarkController().jumpUserMark(aMarkInfo);
		}
	}    
	
    /**
	 * Notifies the active scalable view that drawing has finished.
	 */
	public void notifyDrawComplete() {

		if(mWorkObject != null) {
			mWorkObject.notifyDrawComplete();
		}
	}
	
    /**
	 * Forwards the start of a double tap to the text scalable view.
	 */
	public void notifyStartDoubleTap(MotionEvent aEvent) {
		mTextScalableView.notifyStartDoubleTap(aEvent);
	}

    public boolean onTouchEventFromOther(View v, MotionEvent ev, 
            MotionEvent rawEvent) {

    	return mTextScalableView.onTouchFromOtherView(v, ev, rawEvent);
    }
    
	/**
	 * Opens the options menu when a comic flow is active.
	 */
	public void onRelativeTouch(View v, MotionEvent e) {
		LogUtil2.logDebug("+++ onRelativeTouch-OptionMenu Open +++");
		if (isDisplayFlowComic(getActiveContentsInfo())) {
			((Activity) mContext).openOptionsMenu();
		}
	}
	
    /**
	 * Sets whether the font size can be changed.
	 */	
    public void setEnableFontSizeChange(boolean aIsEnable) {

    	mIsEnableFontSizeChange = aIsEnable;
    }    
    
    public void setEndArrow(View aEndArrow) {
    	mEndArrow = aEndArrow;
    }

    /**
	 * Set the 1-spreadPage or 2-spreadPages.
	 */	
	public void setColumn(boolean isSpreadPage, FontInfo aFontInfo) {
    	// A spread uses two columns and tells the page draw infos; a single page uses one.
    	if(isSpread(isSpreadPage)) {
			aFontInfo.setColumn(2, true);
			XmdfPageDrawInfos.setSpread(true);
		} else {
			aFontInfo.setColumn(1, false);
			XmdfPageDrawInfos.setSpread(false);
		}
	}
	
	public void setCharSelState(int aCharSelState) {
		// The previous state is kept so the last change can be compared.
		mOldCharSelState = mCharSelState;
		mCharSelState = aCharSelState;
	}
	
    public void pageMoved(boolean aLTR) {
		notifyZoomTextBackGroundColor();
    	XmdfPageDrawInfos.transferCharacterInfo(aLTR);
    }
    
    /**
    * Set backlight listener.
    * @param listener Listener providing the backlight implementation.
    */
    public void setBackLightListener(OnRequestBackLightListener listener) {
       mBackLightListener = listener;
    }
    
    public void restoreIsDisplayBookmarkAnimation(Bundle aBundle) {
    	
    	if(aBundle != null) {
    		mIsDisplayBookmarkAnimation = 
    				aBundle.getBoolean("IsDisplayBookmarkAnimation");
    	}
    }
    
    public void saveIsDisplayBookmarkAnimation(Bundle aBundle) {
        aBundle.putBoolean("IsDisplayBookmarkAnimation", 
				mIsDisplayBookmarkAnimation );
    }    
    
	/**
	 * Redraw.
	 */
	public void redraw() {
		if (mBookView == null) {
			return;
		}
		mBookView.redraw();
	}    

	public void redrawScaleView() {
		
		if(mWorkObject != null) {
			mWorkObject.redrawBitmap();
		}
	}    
    
	public void redrawBookViewer(FontInfo aFontInfo) {
		if (mBookView == null) {
			return;
		}
		XmdfPageDrawInfos.clear();
		mBookView.redraw();
		setZoomTextBackGroundColor();
		pageMoved(aFontInfo.getDirection());
		reloadScreenSize();
		RelativeLayout.LayoutParams params = 
				getScrollViewLayoutParams(
		        mRestoreBookData.getContentsPath(),
		        aFontInfo.getMagnifyRate());
		mXmdfSurfaceView.reloadCanvasSizeBySize(
				params.width, params.height);
		Rect rect = new Rect( 0, 0, params.width, params.height);
		mBookView.setWindowRect(rect);			
		// The size set here is what searchBodyEnd restores. Until this runs it stays 0 by 0.
		mBaseWidth   = params.width;
		mBaseHeight   = params.height;		
	}    
    
    /**
    * Applies the screen size for the stored magnify rate.
    * @param aBook_root Contents path.
    */
	public void setDefaultScreenSize(String aBook_root) {
		long rate = DaoFactory.getInstance(mContext)
				.getBookConfig().read(10);
		updateScreenSize(aBook_root, rate);
	}
	
    /**
	 * Set Draw distribution state.
	 */
	public void setDrawDistributionState(int aState) {
		mXmdfSurfaceView.setDistributionState(aState);
	}    
    
	public void requestDrawNextPage(int aPage) {
		mScrollLayout.requestDrawNextPage(aPage);
	}

    public void releasePointer(Point point) {
    	if (mBookView == null) {
    		return;
    	}
    	// Negative coordinates are clamped to 0 in the caller's Point object itself, not a copy.
    	if (point.x < 0) {
    		point.x = 0;
    	}
    	if (point.y < 0) {
    		point.y = 0;
    	}
    	mBookView.getPoinerController().releasePointer(point);
    }
    
    public void searchBodyEnd() {
    	if (isSearchBody()) {
    		mXmdfSurfaceView.setOverWrite(true);
    		mXmdfSurfaceView.setVerticalWrite(getFontInfo().getDirection());
    		setZoomTextBackGroundColor();
    		XmdfPageDrawInfos.setIsNotReceive(false);
    		XmdfPageDrawInfos.clear();
    		mBookView.getKeyController().pressClearKey();
    		// Leaving body search restores the window to the base size saved by redrawBookViewer.
    		mXmdfSurfaceView.reloadCanvasSizeBySize(mBaseWidth, mBaseHeight);
    		mBookView.setWindowRect(new Rect(0, 0, mBaseWidth, mBaseHeight));
    		// A marker sync that was deferred during search is completed here.
    		if (mIsCompleteSyncMarker) {
    			completeSyncMarkerImpl();
    		}
    	}
    }

    public boolean searchBodyNext(String keyword) {

        boolean ret = false;
    	if (isSearchBody()) {
            BookMark bm = getCurrentBookmark();
    		ret = mBookView.searchBodyNextPrev(keyword, true, 1);
            BookMark bm2 = getCurrentBookmark();
    		// The page counts as moved if the flow ID or offset changed. Only then are the
    		// guidance toast shown and the page saved.
    		if(bm.getFlowID() != bm2.getFlowID() ||
    		        bm.getOffset() != bm2.getOffset()) {
                displayAfterReadingGuidanceToast();
                saveCurrentPagetoDB();
    		}
    	}
    	return ret;
    }
    
    public boolean searchBodyPrev(String keyword) {
    	
        boolean ret = false;
    	if (isSearchBody()) {
            BookMark bm = getCurrentBookmark();
    		ret = mBookView.searchBodyNextPrev(keyword, false, 1);
            BookMark bm2 = getCurrentBookmark();
            // Same moved-page test as searchBodyNext, but without the guidance toast.
            if(bm.getFlowID() != bm2.getFlowID() ||
                    bm.getOffset() != bm2.getOffset()) {
                saveCurrentPagetoDB();
            }
    	}
    	return ret;
    }

	public void saveCurrentPagetoDB() {
		// Refreshes mCurrentPageBookmark. The start bookmark of the page is what gets saved.
		getCurrentBookMark();
		if(mCurrentPageBookmark == null) {
			LogUtil2.logForced("saveCurrentPagetoDB(): mCurrentPageBookmark is null");
			return ;
		}
		BookMark bookMark = mCurrentPageBookmark[0];
		T_BookMarkForViewer bookMarkdb = DaoFactory.getInstance(mContext).getBookMarkForViewer();
		if (bookMarkdb != null) {
			// Only shelf and free-reading entries write the bookmark. Other entry points save
			// nothing.
			if (mViewerContents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
					|| mViewerContents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING) {
				bookMarkdb.insert(bookMark, mRestoreBookData.getContentsPath(),
						3);
			}
		}
	}    
}
