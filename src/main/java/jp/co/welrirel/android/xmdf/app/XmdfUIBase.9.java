package jp.co.welrirel.android.xmdf.app;

import app.exception.ContentsManagerException;
import menu.OnShowTextSearchBarListener;
import app.shelf.BookmarkStore;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.LogUtil2;
import app.util.CircleOffsets;
import app.util.PageColorFilter;

import app.bl2d.render.EffectView;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.viewer.ViewerContents;
import app.exception.BookmarkException;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.PointerStatusInfo;
import jp.co.welrirel.android.xmdf.app.view.ImeEditText;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.BackLightListenerImpl;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

public class XmdfUIBase {
    private int mCharSelState;

    private int mMemoMarkerColor;

    private int mNoneMemoMarkerColor;

    private TextOverlayView mPartialZoomView;

    private View mStartArrow;

    private BookData mRestoreBookData;

    private BookView mBookView = null;

    private int mBaseWidth = 0;

    private int mBaseHeight = 0;

    private XmdfDraw mXmdfSurfaceView = null;

    private ScrollLayout mScrollLayout = null;

    private ImeEditText mSearchEditText = null;

    private OnRequestResourceListener mOnRequestResourceListener = null;

    private EffectView.SizeChangedListener mOnSizeChangedListener = null;

    private GestureDetector.OnGestureListener mOnGestrueListener = null;

    private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = null;

    private OnXmdfCoreStateListener mOnXmdfCoreListener = null;

    private OnShowDialogListener mOnShowInputDialogListener = null;

    private OnShowTextSearchBarListener mOnShowTextSearchBarListener;

    private OnSaveJumpPageListener mOnSaveJumpPageListener = null;

    private boolean mIsSyncDisplayMagnify;

    private ScalableView mScalableView;

    private TextScalableView mTextScalableView;

    private ScalableView mWorkObject;

    private ViewerContents mViewerContents;

    private boolean mIsRequestBookmarkAnimation;

    private OnShowThumbListener mOnShowThumbListener;

    private OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener;

    private OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener;

    private boolean mIsCompleteSyncMarker;

    private boolean mIsEpubAef;

    private int mBgColor;

    private boolean isNeedAfterReadingGuidance;

    /**
     * Returns early without a book view. Colors and size are synced only while display magnify
     * sync is on.
     */
    public void setFontInfoForReading(FontInfo fontInfo) {
        if (mBookView == null) {
            return;
        }

        mBookView.setFontInfo(fontInfo);

        if (mIsSyncDisplayMagnify) {
            // Runs after setFontInfo so the cached background is the newly applied one.
            setZoomTextBackGroundColor();
            // OR-ing 0xFF000000 forces full alpha, so 0x00336699 becomes 0xFF336699 before
            // quantizing.
            mXmdfSurfaceView.setTextColor(
                    TextOverlayView.quantizeColor(0xFF000000 | fontInfo.getForegroundColor()));
            reloadScreenSize();
            // The font info is read back from the book view, so the applied magnify rate sizes the
            // canvas and window. Resizing happens only when the passed info set a rate.
            FontInfo details = getFontInfo();
            if (details != null && fontInfo.isSetMagnifyRate()) {
                RelativeLayout.LayoutParams params3 = getScrollViewLayoutParams(
                        mRestoreBookData.getContentsPath(), details.getMagnifyRate());

                mXmdfSurfaceView.reloadCanvasSizeBySize(params3.width, params3.height);
                mBookView.setWindowRect(new Rect(0, 0, params3.width, params3.height));
            }
        }
    }

    public void setInputDialogTextFocus(){
        if(mSearchEditText != null){
            mSearchEditText.requestFocus();
        }
    }

    public void setIsCompleteSyncMarker(boolean isCompleteSyncMarker) {
        mIsCompleteSyncMarker = isCompleteSyncMarker;
    }

    public void setIsNeedAfterReadingGuidance(boolean isNeedGuidance) {
        isNeedAfterReadingGuidance = isNeedGuidance;
    }

    public void setIsRequestBookmarkAnimation() {
        mIsRequestBookmarkAnimation = true;
    }

    public void setMarkColor(int markColorIndex) {
        if (mBookView != null) {
            mBookView.getMarkController().setMarkColor(markColorIndex);
        }
    }

    public void setMemoMarkerColor(int color) {
        mMemoMarkerColor = color;
    }

    public void setNavigationRuunable(Runnable runnable) {
        mScrollLayout.setNavigationRuunable(runnable);
    }

    public void setNoneMemoMarkerColor(int color) {
        mNoneMemoMarkerColor = color;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        mOnGestrueListener = listener;
        mOnDoubleTapListener = null;
        // The double-tap listener is cleared first, so a previous one never outlives a new
        // listener that doesn't implement it.
        if (mOnGestrueListener instanceof GestureDetector.OnDoubleTapListener) {
            mOnDoubleTapListener = (GestureDetector.OnDoubleTapListener) mOnGestrueListener;
        }
    }

    public void setOnRequestResourceListener(OnRequestResourceListener listner) {
        mOnRequestResourceListener = listner;
    }

    public void setOnSaveJumpPageListener(OnSaveJumpPageListener paramOnSaveJumpPageListener) {
        mOnSaveJumpPageListener = paramOnSaveJumpPageListener;
    }

    public void setOnShowCharaSelectedContextMenuListener(
            OnShowContextMenuListener onShowContextMenuListener) {
        mOnShowCharaSelectedContextMenuListener = onShowContextMenuListener;
    }

    public void setOnShowInputDialogListener(OnShowDialogListener listener) {
        mOnShowInputDialogListener = listener;
    }

    public void setOnShowMarkerSelectedContextMenuListener(
            OnShowContextMenuListener onShowContextMenuListener) {
        mOnShowMarkerSelectedContextMenuListener = onShowContextMenuListener;
    }

    public void setOnShowTextSearchBarListener(OnShowTextSearchBarListener listener) {
        mOnShowTextSearchBarListener = listener;
    }

    public void setOnShowThumbListener(OnShowThumbListener onShowThumbListener) {
        mOnShowThumbListener = onShowThumbListener;
    }

    public void setOnSizeChangedListener(EffectView.SizeChangedListener listener) {
        mOnSizeChangedListener = listener;
    }

    public void setOnXmdfCoreStateListenter(OnXmdfCoreStateListener listener) {
        mOnXmdfCoreListener = listener;
    }

    public void setSelectedStringChangeListener() {
        mXmdfSurfaceView.setSelectedStringChangeListener(mPartialZoomView);
    }

    public void setStartArrow(View view) {
        mStartArrow = view;
    }

    public void setSyncDisplayMagnify(boolean isSyncDisplayMagnify) {
        mIsSyncDisplayMagnify = isSyncDisplayMagnify;
    }

    public void setViewerContents(ViewerContents viewerContents) {
        mViewerContents = viewerContents;
    }

    /**
     * Requires mBookView to be set.
     */
    public void setZoomTextBackGroundColor() {
        mBgColor = mBookView.getFontInfo().getBackgroundColor();
    }

    public void setZoomView(TextOverlayView view) {
        mPartialZoomView = view;
    }

    /**
     * States 1 and 4 give FORWARD and state 3 gives BACKWARD. Any other state keeps the current
     * direction.
     */
    public void setZoomViewDirection() {
        if (mCharSelState == 1) {
            mPartialZoomView.setDirection(TextOverlayView.Direction.FORWARD);
        } else if (mCharSelState == 3) {
            mPartialZoomView.setDirection(TextOverlayView.Direction.BACKWARD);
        } else if (mCharSelState == 4) {
            mPartialZoomView.setDirection(TextOverlayView.Direction.FORWARD);
        }
    }

    public void showScalableView(Bitmap bitmap, int type) {
        try {
            FontInfo fontInfo = mBookView.getFontInfo();
            int bgColor = fontInfo.getBackgroundColor();
            boolean direction = true;
            switch (PageColorFilter.getColorMode()) {
                case SEPIA:
                    // セピア時は背景色の下位ビットを落とす
                    int r = (Color.red(bgColor) & 0xF8) ;
                    int g = (Color.green(bgColor) & 0xFC) ;
                    int b = (Color.blue(bgColor) & 0xF8) ;
                    bgColor = Color.rgb(r, g, b);
                    break;
                default:
                    break;

            }
            // For EPUB/AEF, direction stays true only when binding is 1, or binding is 0 and the
            // font direction is true. Otherwise the font direction is used as is.
            if (mIsEpubAef) {
                int binding = this.getBinding();
                if (binding != 1
                        && !(binding == 0 && fontInfo.getDirection())) {
                    direction = false;
                }
            } else {
                direction = fontInfo.getDirection();
            }

            // Type 0 uses mScalableView with the page color filter. Any other type uses the text
            // view without the filter.
            mWorkObject = (type == 0) ? mScalableView : mTextScalableView;
            mWorkObject.initializeView(bitmap, direction, bgColor);
            if (type == 0) {
                PageColorFilter.applyViewFilter(mWorkObject);
            }
            activateScalableView();
            cancelKeyClickForMarker();
            endCharacterSelect(getBookViewStatus(), false);

        } catch (NullPointerException exception) {
            LogUtil2.logNotice("showScalableView", "Illegal Bitmap");
        }
    }

    public void showScrollLayout() {
        activateNomalView();
    }

    /**
     * Shown only in selection states 1, 3 and 4. Other states leave the overlay untouched.
     */
    public void showZoomView(int x, int y) {
        if (mCharSelState == 1
                || mCharSelState == 3
                || mCharSelState == 4) {
            TextOverlayView.Orientation or = null;
            if (getFontInfo().getDirection()) {
                // The overlay goes on the side away from the touch. With a width of 1080, x = 300
                // falls in the left half, so the overlay is RIGHT. Without direction, the split is
                // by height, and a touch in the top half gives BOTTOM.
                if (x < (mScrollLayout.getWidth() / 2)) {
                    or = TextOverlayView.Orientation.RIGHT;
                } else {
                    or = TextOverlayView.Orientation.LEFT;
                }
            } else {
                if (y < (mScrollLayout.getHeight() / 2)) {
                    or = TextOverlayView.Orientation.BOTTOM;
                } else {
                    or = TextOverlayView.Orientation.TOP;
                }
            }
            mPartialZoomView.show(or, mScrollLayout.getWidth(), mScrollLayout.getHeight(), getFontInfo().getDirection(), TextOverlayView.quantizeColor(getFontInfo().getBackgroundColor()), isEpubAef());
            mPartialZoomView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only acts when the book view status is 1. The canvas is first reset to the base size.
     */
    public void startSearchBody(int top) {
        if (mBookView != null) {
            if (mBookView.getStatus() == 1) {
                mXmdfSurfaceView.reloadCanvasSizeBySize(mBaseWidth, mBaseHeight);
                // The rect's bottom is the base height, not top plus height. With top 120 and base
                // height 1920, the window spans 120 to 1920, which is 1800 px.
                mBookView.setWindowRect(new Rect(0, top, mBaseWidth, mBaseHeight));
                mBookView.startSearchBody();
            }
        }
    }

    public void startSelectMode(int paramInt1, int paramInt2) {
        if (mBookView == null) {
            return;
        }
        if ((isShowingBook()) && (isDisplayFlowBodyOrWord())) {
            // The status is read before select mode starts so checkCoreStateChange can compare it
            // with the new one. Scrolling stays off while selecting.
            int i = getBookViewStatus();
            this.mScrollLayout.setScrollable(false);
            this.mBookView.startSelectMode(paramInt1, paramInt2);
            if (this.mRestoreBookData != null) {
                this.mRestoreBookData.setSelectMaxLength(paramInt1);
                this.mRestoreBookData.setSelectMode(paramInt2);
            }
            checkCoreStateChange(i);
        }
    }

    public int width() {
        int i = this.mScrollLayout.getWidthForBookmark();
        return i;
    }

    public interface OnXmdfExceptionListener {
        public abstract void onXmdfException(Exception exception);
    }

    public interface OnRequestBackLightListener {
        public BackLightListenerImpl getBackLightListener();
    }

    public static abstract interface OnRequestResourceListener {
        public abstract int getExceptionDialogButtonResource();

        public abstract int getExceptionDialogMessageResource();

        public abstract int getMovieRestartIcon();

        public abstract int getMovieRestartResource();

        public abstract int getMovieStopIcon();

        public abstract int getMovieStopResource();

        public abstract int getNotSearchResultListener();

        public abstract int getSearhHintResource();

        public abstract int getTextCopyResource();
    }

    public static abstract interface OnSaveJumpPageListener {
        public abstract void saveStateListener(int paramInt, BookMark paramBookMark);
    }


    public interface OnShowDialogListener {
        public abstract void showInputDialogListener(Dialog dialog);
        public abstract void showNotSearchResultDialogListener(Dialog dialog);
    }

    /*
     * static interface OnShowContextMenuListener
     * コンテキストメニュー表示・非表示のリスナ
     *
     * @see #isShown()
     * @see #showListener(PointerInfo)
     */
    public static interface OnShowContextMenuListener {
        /*
         * コンテキストメニューの非表示リスナ
         */
        public abstract void hideListener();

        /*
         * コンテキストメニューの表示状態リスナ
         */
        public abstract boolean isShown();

        public void showListener(PointerInfo charSelData);
    }

    /**
     * The icon flags come from the adjust-mark bits checked in selectedMarker.
     */
    public static abstract interface OnShowThumbListener {

        public abstract void hideListener();

        /*
         * サムネイルの表示リスナ
         *
         * @param charSelData 文字選択データ
         * @param isStartIconEnable
         * @param isEndIconEnable
         */
        public abstract void showListener(PointerInfo charSelData, boolean isStartIconEnable, boolean isEndIconEnable);


    }

    /**
     * Probes points around the touch for a user mark or a selectable character, then starts marker
     * editing or character selection.
     */
    private class KeyClickForMarker implements Runnable {
        private int mCalcX;

        private int mCalcY;

        private int mX;

        private int mY;

        /**
         * A user mark at the probed point wins over a character. A character is accepted when its
         * object type has bit 1, 32, 64 or 128 set and bit 4 clear. mCalcX/mCalcY keep the last
         * probed point.
         */
        private boolean selected(int offsetX, int offsetY) {
            this.mCalcX = (this.mX + offsetX);
            this.mCalcY = (this.mY + offsetY);
            Point localPoint = new Point(this.mCalcX, this.mCalcY);
            PointerStatusInfo pointerInfo = XmdfUIBase.getBookView(XmdfUIBase.this).getPoinerController().getPointerStatus(localPoint);
            XmdfUIBase.setMarkInfo(XmdfUIBase.this, XmdfUIBase.getBookView(XmdfUIBase.this).getMarkController().getUserMarkPos(localPoint.x, localPoint.y));
            if (XmdfUIBase.getMarkInfo(XmdfUIBase.this) != null) {
                selectedMarker(localPoint);
                return true;
            }
            if ((((pointerInfo.getObjectType() & 1L) == 1L)
                    || ((pointerInfo.getObjectType() & 64L) == 64L)
                    || ((pointerInfo.getObjectType() & 32L) == 32L) || ((pointerInfo
                    .getObjectType() & 128L) == 128L))
                    && ((pointerInfo.getObjectType() & 4L) != 4L)) {
                selectedChar(localPoint);
                return true;
            }
            return false;
        }

        /**
         * The string-change listener is set and pen key status cleared before select mode starts.
         * The backup mark is dropped because no mark is being edited.
         */
        private void selectedChar(Point p) {
            XmdfUIBase.setIsLongTouch(XmdfUIBase.this, true);
            XmdfUIBase.setTouchStartPoint(XmdfUIBase.this, p);
            XmdfUIBase.setIsRequestBookmarkAnimation2(XmdfUIBase.this, false);

            XmdfUIBase.getXmdfSurfaceView(XmdfUIBase.this).setSelectedStringChangeListener(XmdfUIBase.getPartialZoomView(XmdfUIBase.this));
            XmdfUIBase.getBookView(XmdfUIBase.this).getPoinerController().changePenKeyStatus(false);
            startSelectMode(1000, 33);
            // The state must be 1 before setZoomViewDirection so the overlay direction is FORWARD.
            // The zoom view is placed at the original touch, not at the probed point.
            setCharSelState(1);
            setZoomViewDirection();
            XmdfUIBase.getBookView(XmdfUIBase.this).getPoinerController().pressPointer(p);
            showZoomView(this.mX, this.mY);
            XmdfUIBase.setBackupMarkInfo(XmdfUIBase.this, null);
        }

        private void selectedMarker(Point p) {
            XmdfUIBase.setIsLongTouch(XmdfUIBase.this, false);

            XmdfUIBase.setCharSelData(XmdfUIBase.this, XmdfUIBase.getBookView(XmdfUIBase.this).getMarkController().getMarkRect(XmdfUIBase.getMarkInfo(XmdfUIBase.this)));
            // The mark is copied field by field before clearUserMark removes it from the
            // controller, so the copy keeps the original values.
            XmdfUIBase.setBackupMarkInfo(XmdfUIBase.this, new MarkInfo(
                    XmdfUIBase.getMarkInfo(XmdfUIBase.this).getFlowID(), XmdfUIBase.getMarkInfo(XmdfUIBase.this).getFlowIndex(),
                    XmdfUIBase.getMarkInfo(XmdfUIBase.this).getStartOffset(),
                    XmdfUIBase.getMarkInfo(XmdfUIBase.this).getEndOffset(), XmdfUIBase.getMarkInfo(XmdfUIBase.this)
                            .getMarkString(), XmdfUIBase.getMarkInfo(XmdfUIBase.this).getMarkPosRate(),
                    XmdfUIBase.getMarkInfo(XmdfUIBase.this).getMarkColor(), XmdfUIBase.getMarkInfo(XmdfUIBase.this).getMarkPermitType()));
            // The start and end thumb icons are enabled only when bits 0x2 and 0x4 of the adjust
            // mark are both clear. For example, 0x1 enables the icon and 0x4 disables it.
            XmdfUIBase.setIsThumbStartIconEnable(XmdfUIBase.this, (XmdfUIBase.getCharSelData(XmdfUIBase.this).getAdjust_start_mark() & 0x6) == 0);
            XmdfUIBase.setIsThumbEndIconEnable(XmdfUIBase.this, (XmdfUIBase.getCharSelData(XmdfUIBase.this).getAdjust_end_mark() & 0x6) == 0);

            // 既存のしおり削除
            XmdfUIBase.getBookView(XmdfUIBase.this).getMarkController().clearUserMark(
                    XmdfUIBase.getMarkInfo(XmdfUIBase.this));

            try{
                BookmarkStore markerManager = BookmarkStore.getInstance();
                XmdfUIBase.setOldModel(XmdfUIBase.this, markerManager.findMarker(XmdfUIBase.getViewerContents(XmdfUIBase.this)
                        .getContentsKey(), XmdfUIBase.getViewerContents(XmdfUIBase.this).getFlowKey(),
                                XmdfUIBase.getMarkInfo(XmdfUIBase.this).getStartOffset(), XmdfUIBase.getMarkInfo(XmdfUIBase.this).getEndOffset()));
            } catch (BookmarkException e) {
                LogUtil2.logForced(
                        "データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:" + e.getMessage());
                XmdfUIBase.setMarkInfo(XmdfUIBase.this, null);
                XmdfUIBase.setOldModel(XmdfUIBase.this, null);
                return ;
            } catch (Exception e) {
                LogUtil2.logForced(
                        "コアー連携エラー[マーカーデータ削除失敗(Exception)]:" + e.getMessage());
                XmdfUIBase.setMarkInfo(XmdfUIBase.this, null);
                XmdfUIBase.setOldModel(XmdfUIBase.this, null);
                return ;
            }

            XmdfUIBase.getXmdfSurfaceView(XmdfUIBase.this).setSelectedStringChangeListener(XmdfUIBase.getPartialZoomView(XmdfUIBase.this));
            XmdfUIBase.getBookView(XmdfUIBase.this).getPoinerController().changePenKeyStatus(false);
            startSelectMode(1000, 33);
            // The pointer is pressed at the mark's start, then changeCharSel extends the selection
            // to its end. This rebuilds the old marked range as the live selection.
            Point localPoint2 = new Point(XmdfUIBase.getCharSelData(XmdfUIBase.this).getStart_x(), XmdfUIBase.getCharSelData(XmdfUIBase.this).getStart_y());
            XmdfUIBase.getBookView(XmdfUIBase.this).getPoinerController().pressPointer(localPoint2);
            XmdfUIBase.setCharSelData(XmdfUIBase.this, XmdfUIBase.getBookView(XmdfUIBase.this).getMarkController().changeCharSel(false,
                    XmdfUIBase.getCharSelData(XmdfUIBase.this).getEnd_x(), XmdfUIBase.getCharSelData(XmdfUIBase.this).getEnd_y()));
            // State 2 marks that an existing marker is being edited.
            setCharSelState(2);
            // The thumb listener is optional. The marker context menu listener must be set before
            // this runs.
            if (XmdfUIBase.getShowThumbListener(XmdfUIBase.this) != null) {
                XmdfUIBase.getShowThumbListener(XmdfUIBase.this).showListener(XmdfUIBase.getCharSelData(XmdfUIBase.this), XmdfUIBase.getThumbStartIconEnable(XmdfUIBase.this), XmdfUIBase.getThumbEndIconEnable(XmdfUIBase.this));
            }
            XmdfUIBase.getMarkerSelectedContextMenuListener(XmdfUIBase.this).showListener(XmdfUIBase.getCharSelData(XmdfUIBase.this));
            XmdfUIBase.setIsMarkerSelected(XmdfUIBase.this, true);
        }

        /**
         * Runs only while the book view status is 1, and does nothing during comic koma display,
         * body search, a page effect or text scaling. Levels are tried from min to max, so nearer
         * rings are probed before farther ones. The first probe that hits a marker or a character
         * ends the whole scan.
         */
        public void run() {
            if (getBookViewStatus() == 1) {
                if (isShowingComicKoma())
                    return;
                if (isSearchBody())
                    return;
                if (XmdfUIBase.getScrollLayout(XmdfUIBase.this).isOnPageEffect())
                    return;
                if (XmdfUIBase.getScrollLayout(XmdfUIBase.this).isScalingText()) {
                    return;
                }
                for (int i = CircleOffsets.getMinLevel(); i <= CircleOffsets
                        .getMaxLevel(); i++) {
                    int[][] circleOffsets = CircleOffsets.getOffsets(getFontInfo().getDirection(), i);
                    for (int j = 0; j < circleOffsets.length; j++) {
                        int[] coord = circleOffsets[j];
                        // Offsets with a negative x or y component are skipped, so only points at
                        // or right of and below the touch are probed.
                        if (coord[0] < 0)
                            continue;
                        if (coord[1] < 0)
                            continue;
                        if (selected(coord[0], coord[1]))
                            return;
                    }
                }
            }
        }

        /**
         * Must be called before the runnable is posted. It resets the probe point to the raw touch
         * coordinates.
         */
        public void setPosition(MotionEvent event) {
            this.mY = ((int) event.getY());
            this.mX = ((int) event.getX());
            this.mCalcX = this.mX;
            this.mCalcY = this.mY;
        }
    }

    /*
     * コア状態遷移通知リスナ.
     */

    public static interface OnXmdfCoreStateListener {
        /**
         * Interface fields are implicitly final, so these state values are constants.
         */
        public static byte STATE_AREA_COPY_END = 2; // エリアコピー終了

        public static byte STATE_AREA_COPY_START = 1; // エリアコピー開始

        public static byte STATE_BOOKINFO = 6; // ブックインフォ

        public static byte STATE_COMIC_PAGE = 4; // コミックページ

        public static byte STATE_INDEX = 5; // インデックス

        public static byte STATE_OPENED = 0; // OPENED

        public static byte STATE_SEARCH_RESULT = 3; // 検索結果

        public abstract void onChange(byte state, boolean existSearchResult);
    }

}
