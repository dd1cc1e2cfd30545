package jp.co.gartevex.ttt.phoenix;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.lang.reflect.Method;
import java.util.ArrayList;

import dialog.AlertBuilders;
import dialog.MarkerDialogs;
import dialog.MessageDialog;
import jp.telbevo.reader.R;
import jp.telbevo.reader.commonmenu.viewer.BaseViewerActivity;
import jp.telbevo.reader.commonmenu.viewer.ViewerMenuController;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.viewer.BookInfo;
import lifecycle.ActivityGuard;
import model.Bookmark;
import model.ReadingRecord;
import util.Log;
import util.TouchArea;
import widget.CustomToast;

public class PhoenixViewer extends BaseViewerActivity
{
    static String currentTag;
    public static boolean displayEnabled = false;
    private static float defaultZoom = 0.0F;

    private long pageIndex;
    private ScrollTask overlay;

    private boolean zoomEnabled = true;
    private int pageLimit = 100;
    private PointF startPoint = new PointF();
    private float zoomScale = 1.0F;

    private boolean zoomed = false;
    private boolean dialogPending = false;
    private boolean ignoreEvents = false;

    private ViewFlipper viewFlipper;
    private View currentView;
    private int[] positions;
    boolean errorAcknowledged;
    private BookInfo viewerContents;
    private ViewGroup progressHolder;
    private Dialog memoDialog;
    private PageRequester pageController;

    private Toast toast;
    private Handler handler2;
    private Dialog markerDialog;
    private Bookmark editingMarker;
    private MessageDialog activeTask;
    private GestureDetector.SimpleOnGestureListener gestureListener;
    private MarkerDialogs.OnMarkerSelectListener markerListener;

    public DialogInterface.OnCancelListener cancelListener;

    private MarkerDialogs.OnMemoSaveListener memoSaveListener;

    public MarkerDialogs.OnBookmarkListener bookmarkListener;

    public ViewerMenuController.Listener menuListener;

    private boolean suspended;

    /**
     * Adds a marker through BookCore and turns a nonzero result into a dialog. Result 0 returns 0
     * with no dialog; results 1, 2 and 3 return -1, -2 and -3.
     */
    private int handleMarkerResult(Bookmark bookmark, String memo, int markerKind, ArrayList<Bookmark> markers,
            Bookmark sourceMarker)
    {
        int result;
        // Kinds 3 and 4 are stored without a memo; every other kind passes the memo, with null
        // sent as an empty string.
        if (markerKind != 3 && markerKind != 4)
        {
            if (memo == null)
            {
                result = jp.co.gartevex.ttt.core7.BookCore.addMarker(viewerContents, bookmark, "", markers, markerKind);
            }
            else
            {
                result = jp.co.gartevex.ttt.core7.BookCore.addMarker(viewerContents, bookmark, memo, markers, markerKind);
            }
        }
        else
        {
            result = jp.co.gartevex.ttt.core7.BookCore.addMarkerWithoutMemo(viewerContents, bookmark, markers, markerKind);
        }

        int status = 0;
        if (result != 0)
        {
            if (result == 1)
            {
                Dialog dialog = markerDialog = MarkerDialogs.createMarkerErrorDialog(this, R.string.WD1013,
                        getResources().getString(R.string.WD2012), bookmark, markerListener, markers, false);
                // The shared cancel listener is attached only for a new marker; with a source
                // marker the dialog keeps its default cancel behaviour.
                if (sourceMarker == null)
                {
                    dialog.setOnCancelListener(cancelListener);
                }
                status = -1;
            }
            else if (result == 2)
            {
                status = -2;
                Dialog dialog = markerDialog = MarkerDialogs.createMarkerErrorDialog(this, R.string.WD2013,
                        getResources().getString(R.string.WD2014), bookmark, markerListener, markers, false);
                if (sourceMarker == null)
                {
                    dialog.setOnCancelListener(cancelListener);
                }
            }
            else if (result == 3)
            {
                status = -3;
                MarkerOverlapDialog.OnDeleteListener deleteListener = new MarkerOverlapDialog.OnDeleteListener()
                {
                    @Override
                    public void onOldMarkerDelete(Bookmark oldMarker, ArrayList<Bookmark> oldMarkers)
                    {
                        // Kind 2 does not delete the old marker here; it opens the memo dialog on
                        // it with empty text and editMode false.
                        if (markerKind != 2)
                        {
                            // Delete, then reload markers, then refresh, so the page redraws from
                            // the updated marker list.
                            jp.co.gartevex.ttt.core7.BookCore.deleteMarker(viewerContents, oldMarker, oldMarkers);
                            editingMarker = null;
                            jp.co.gartevex.ttt.core7.BookCore.reloadMarkers(viewerContents);
                            refreshViewerState();
                            ((PageView) currentView).refresh();
                            ((PageView) currentView).postInvalidate();
                        }
                        else
                        {
                            PhoenixViewer.this.showMemoDialog(oldMarker, oldMarkers, "", false);
                        }
                    }
                };

                // With a source marker, both the positive button and cancel delete that marker and
                // clear the selection, so the overlap dialog never leaves it in place.
                if (sourceMarker != null)
                {
                    // Keep a copy of the marker being replaced, with its current text
                    (editingMarker = new Bookmark(sourceMarker)).setText(jp.co.gartevex.ttt.core7.BookCore.getDocument()
                            .getText(sourceMarker.getStart(), sourceMarker.getEnd()));
                    markerDialog = MarkerOverlapDialog.create(this, deleteListener, bookmark, markers,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    if (sourceMarker != null)
                                    {
                                        jp.co.gartevex.ttt.core7.BookCore.deleteMarker(viewerContents, sourceMarker, null);
                                    }
                                    editingMarker = null;
                                    jp.co.gartevex.ttt.core7.BookCore.reloadMarkers(viewerContents);
                                    jp.co.gartevex.ttt.core7.BookCore.clearSelection();
                                    jp.co.gartevex.ttt.core7.BookCore.setSelectedMarker(null);
                                    refreshViewerState();
                                    ((PageView) currentView).refresh();
                                    ((PageView) currentView).postInvalidate();
                                    dialog.dismiss();
                                }
                            });
                }
                else
                {
                    markerDialog = MarkerOverlapDialog.create(this, deleteListener, bookmark, markers, null);
                }

                if (sourceMarker == null)
                {
                    markerDialog.setOnCancelListener(cancelListener);
                }
                else
                {
                    markerDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (sourceMarker != null)
                            {
                                jp.co.gartevex.ttt.core7.BookCore.deleteMarker(viewerContents, sourceMarker, null);
                            }
                            editingMarker = null;
                            jp.co.gartevex.ttt.core7.BookCore.reloadMarkers(viewerContents);
                            jp.co.gartevex.ttt.core7.BookCore.clearSelection();
                            jp.co.gartevex.ttt.core7.BookCore.setSelectedMarker(null);
                            refreshViewerState();
                            ((PageView) currentView).refresh();
                            ((PageView) currentView).postInvalidate();
                            dialog.dismiss();
                        }
                    });
                }
            }
            // One show call serves all three error paths, since each assigns markerDialog above.
            markerDialog.show();
        }
        return status;
    }

    /**
     * Select mode 1 picks the direction from which end of the selection is further along; modes 3
     * and 4 are fixed; any other mode leaves the direction unchanged.
     */
    private void updateZoomDirection()
    {
        if (jp.co.gartevex.ttt.core7.BookCore.getSelectMode() == 1)
        {
            if (jp.co.gartevex.ttt.core7.BookCore.getSelectionEnd() > jp.co.gartevex.ttt.core7.BookCore.getSelectionStart())
            {
                getZoomViewInstance().setDirection(jp.telbevo.reader.commonmenu.viewer.ZoomController.Direction.BACKWARD);
            }
            else
            {
                getZoomViewInstance().setDirection(jp.telbevo.reader.commonmenu.viewer.ZoomController.Direction.FORWARD);
            }
        }
        else if (jp.co.gartevex.ttt.core7.BookCore.getSelectMode() == 4)
        {
            getZoomViewInstance().setDirection(jp.telbevo.reader.commonmenu.viewer.ZoomController.Direction.FORWARD);
        }
        else if (jp.co.gartevex.ttt.core7.BookCore.getSelectMode() == 3)
        {
            getZoomViewInstance().setDirection(jp.telbevo.reader.commonmenu.viewer.ZoomController.Direction.BACKWARD);
        }
    }

    /**
     * Shows the reading progress as a truncated whole percent, so 42.7 shows as "42%".
     */
    private void notifyPageRate()
    {
        String label = getResources().getString(R.string.WD0836);
        float percentage = getProgressPercent();

        try
        {
            // Cancels the previous toast so repeated calls do not queue several toasts.
            if (toast != null)
            {
                toast.cancel();
                toast = null;
            }

            toast = CustomToast.makeText(this, label + (int) percentage + "%", 1);
            toast.show();
        }
        catch (Exception ex)
        {
        }

        // Runs even when the toast throws, since that exception is swallowed.
        updateReadProgressMax();
    }

    /**
     * OK finishes the viewer. The pending action is cleared on whichever activity is current,
     * which may not be this one.
     */
    private void showErrorDialog(String reason)
    {
        new MessageDialog(
                this,
                R.string.viewer_error_title,
                reason,
                R.string.WD0235,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finishViewer(true);
                    }
                });

        Activity activity = ActivityGuard.getCurrentActivity();
        if (activity instanceof BSFragmentActivity)
        {
            ((BSFragmentActivity) activity).setPendingAction(null);
        }
    }

    private void showNoticeDialog()
    {
        // activeTask keeps a second notice from stacking; the click handler clears it again.
        if (!isFinishing() && activeTask == null)
        {
            activeTask = new MessageDialog(
                    this, R.string.WD2027, R.string.WD2073, R.string.WD0235,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Finishes the viewer that is current when the button is pressed, not
                            // necessarily this instance.
                            if (ActivityGuard.getCurrentActivity() instanceof PhoenixViewer)
                            {
                                ((PhoenixViewer) ActivityGuard.getCurrentActivity()).finishViewer(true);
                            }
                            activeTask = null;
                        }
                    });
        }
        // Runs whether or not a new dialog was shown.
        Activity activity = ActivityGuard.getCurrentActivity();
        if (activity instanceof BSFragmentActivity)
        {
            ((BSFragmentActivity) activity).setPendingAction(null);
        }
    }

    /**
     * Not cancelable, so only OK closes it. The key listener consumes the search key and lets
     * every other key through.
     */
    private void showFontDownloadError()
    {
        AlertBuilders.newBuilder(this).setTitle(R.string.vj_font_download_error_dialog_title)
                .setMessage(R.string.vj_font_download_error_dialog_message)
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Set only by the OK button.
                                errorAcknowledged = true;
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void showFontMissingError()
    {
        AlertBuilders.newBuilder(this).setTitle(R.string.vj_font_missing_error_dialog_title)
                .setMessage(R.string.vj_font_missing_error_dialog_message)
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                errorAcknowledged = true;
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Masking with 255 drops the pointer index bits, so multi-touch events match the plain action
     * codes.
     */
    private void handleTouchAction(MotionEvent event)
    {
        if ((event.getAction() & 255) == MotionEvent.ACTION_POINTER_DOWN
                || (event.getAction() & 255) == MotionEvent.ACTION_UP
                || (event.getAction() & 255) == MotionEvent.ACTION_CANCEL
                || (event.getAction() & 255) == MotionEvent.ACTION_MOVE
                || (event.getAction() & 255) == MotionEvent.ACTION_DOWN)
        {
            boolean released = (event.getAction() & 255) == MotionEvent.ACTION_UP
                    || (event.getAction() & 255) == MotionEvent.ACTION_CANCEL;
            Log.debug("" + released);
            // On release or cancel the pending overlay callback is dropped. overlay is cleared
            // only when handler2 exists.
            if (released)
            {
                if (handler2 != null)
                {
                    handler2.removeCallbacks(overlay);
                    overlay = null;
                }
            }
        }
    }

    private void showMemoDialog(Bookmark bookmark, ArrayList<Bookmark> markers, String text, boolean editMode)
    {
        this.memoDialog = MarkerDialogs.createMemoDialog(this, R.layout.marker_memo_dialog, bookmark, text,
                this.memoSaveListener, this.bookmarkListener, markers, editMode);
        this.memoDialog.show();
    }

    /**
     * redrawIndex -1 means work out the page from pageIndex; any other value is drawn as given.
     */
    private void updatePageView(int redrawIndex)
    {
        // When zoomed outside layout mode 1, the zoomed page view goes to the front with display
        // state 4. Otherwise the page controller's view is shown with display state 3.
        if (currentView != null && pageController != null && jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() != 1
                && (zoomed || zoomScale > 1.0))
        {
            Log.debug("currentView visible");
            // 0 is VISIBLE and 8 is GONE.
            if (progressHolder.getVisibility() == 0)
            {
                viewFlipper.bringChildToFront(pageController.getView());
                pageController.getView().setVisibility(View.VISIBLE);
            }

            viewFlipper.bringChildToFront(currentView);
            currentView.setVisibility(View.VISIBLE);

            pageController.setDisplayState(4);
            if (progressHolder.getVisibility() != 8)
            {
                progressHolder.setVisibility(8);
            }
        }
        else if (pageController != null && pageController.getView() != null)
        {
            if (progressHolder.getVisibility() != View.GONE) progressHolder.setVisibility(View.GONE);

            viewFlipper.bringChildToFront(pageController.getView());
            if (pageController.getView().getVisibility() != View.VISIBLE)
            {
                pageController.getView().setVisibility(View.VISIBLE);
            }

            pageController.setDisplayState(3);
            if (jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() != 1)
            {
                jp.co.gartevex.ttt.core7.BookCore.prepareRedraw();
            }

            int pageToRender;
            if (redrawIndex == -1)
            {
                // While BookCore is busy or events are ignored, -1 is passed on instead of a page.
                if (jp.co.gartevex.ttt.core7.BookCore.isBusy() || ignoreEvents)
                {
                    pageToRender = -1;
                }
                else
                {
                    // Values beyond int range are converted to a page index first
                    if (pageIndex > 2147483647L)
                    {
                        int l = jp.co.gartevex.ttt.core7.BookCore.toPageIndex(pageIndex);
                        // Negative results clamp to 0. This keeps the int cast below in range.
                        pageIndex = (l < 0 ? 0 : l);
                    }
                    pageToRender = (int) pageIndex;
                    if (jp.co.gartevex.ttt.core7.BookCore.isPageMapped())
                    {
                        // Layout mode 2 halves the page, rounding up: page 7 gives 3 + 1 = 4, page
                        // 8 gives 4.
                        int totalPages = (jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() == 2
                                ? jp.co.gartevex.ttt.core7.BookCore.getCurrentPage() / 2
                                        + jp.co.gartevex.ttt.core7.BookCore.getCurrentPage() % 2
                                : jp.co.gartevex.ttt.core7.BookCore.getCurrentPage());
                        pageToRender = jp.co.gartevex.ttt.core7.BookCore.toDisplayPage(totalPages);
                    }
                }
            }
            else
            {
                pageToRender = redrawIndex;
            }

            // Falls back to the flipper's current view so the cast below has a view.
            if (currentView == null) currentView = viewFlipper.getCurrentView();

            // Zoom is reset before every redraw except in layout mode 1.
            if (jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() != 1)
            {
                ((PageView) currentView).resetZoom();
            }

            ((PageView) currentView).setRedraw(pageToRender);
            ((PageView) currentView).invalidate();
            Log.debug("effectView visible");
        }
    }

    private void showSdRemovedError()
    {
        AlertBuilders.newBuilder(this).setTitle(R.string.vj_error_sd_removed_title)
                .setMessage(R.string.vj_error_sd_removed_message)
                .setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                    {
                        return keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                })
                .setPositiveButton(R.string.vj_font_download_error_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                finishViewer(true);
                            }
                        })
                .setCancelable(false)
                .show();
    }

    /**
     * Returns the straight-line distance between pointers 0 and 1. For example, (0,0) and (3,4)
     * give 5. Any failure while reading the pointers returns 0.
     */
    private float getPinchDistance(MotionEvent event)
    {
        float distance = 0.0F;
        Method getXMethod = null;
        Method getYMethod;

        // Distance between the first two pointers, looked up by reflection
        try
        {
            getXMethod = event.getClass().getMethod("getX", int.class);
            getYMethod = event.getClass().getMethod("getY", int.class);
            try
            {
                float dx = (Float) getXMethod.invoke(event, new Integer(0)) - (Float) getXMethod.invoke(event, new Integer(1));
                float dy = (Float) getYMethod.invoke(event, new Integer(0)) - (Float) getYMethod.invoke(event, new Integer(1));
                return (float) Math.sqrt(dx * dx + dy * dy);
            }
            catch (Exception ex)
            {
                return distance;
            }
        }
        catch (NoSuchMethodException ex)
        {
        }

        // Fallback when per-pointer accessors are missing
        try
        {
            getXMethod = event.getClass().getMethod("getX");
            getYMethod = event.getClass().getMethod("getY");
        }
        catch (SecurityException | NoSuchMethodException ex)
        {
            // A null getYMethod makes the invoke below throw; that is caught, and the result stays
            // 0.
            getYMethod = null;
        }
        try
        {
            distance = Math.abs(((Float) getYMethod.invoke(event)).floatValue()
                    - ((Float) getXMethod.invoke(event)).floatValue());
        }
        catch (Exception ex)
        {
        }
        return distance;
    }

    /**
     * Any pending overlay callback is cancelled first. A search runs only when no page animation
     * is running, select mode is 0, the menu is hidden and the page is unzoomed at scale 1.
     */
    private void selectNearPoint(int x, int y)
    {
        Handler handler = this.handler2;
        if (handler != null)
        {
            handler.removeCallbacks(overlay);
            overlay = null;
        }
        if (!pageController.isAnimating() && jp.co.gartevex.ttt.core7.BookCore.getSelectMode() == 0
                && !isVisibleViewerMenu() && !zoomed && zoomScale == 1.0F)
        {
            int level = TouchArea.getMinLevel();
            int hitX = x;
            int hitY = y;
            int textHit = 0;
            int linkIndex = -1;
            // Search outward, level by level, for text or a link near the touched point
            for (; level <= TouchArea.getMaxLevel(); level++)
            {
                int[][] offsets = TouchArea.getOffsets(jp.co.gartevex.ttt.core7.BookCore.getTouchScale(), level);
                for (int k = 0; k < offsets.length; k++)
                {
                    hitX = offsets[k][0] + x;
                    hitY = offsets[k][1] + y;
                    textHit = jp.co.gartevex.ttt.core7.BookCore.hitTestText(hitX, hitY);
                    if (textHit != 0)
                    {
                        break;
                    }
                    linkIndex = jp.co.gartevex.ttt.core7.BookCore.hitTestLink(hitX, hitY);
                    if (linkIndex != -1)
                    {
                        break;
                    }
                }
                if (textHit != 0 || linkIndex != -1)
                {
                    break;
                }
            }
            if (textHit != 0)
            {
                jp.co.gartevex.ttt.core7.BookCore.selectTextAt(hitX, hitY);
                // A text hit switches to touch mode 2; a link hit leaves the mode and moves the
                // zoom view to the hit point.
                setTouchMode(2);
                ((PageView) currentView).refresh();
                ((PageView) currentView).postInvalidate();
            }
            else if (linkIndex != -1)
            {
                jp.co.gartevex.ttt.core7.BookCore.selectLinkAt(hitX, hitY, linkIndex);
                ((PageView) currentView).refresh();
                ((PageView) currentView).postInvalidate();
                onLinkSelected(hitX, hitY);
                getZoomViewInstance().moveTo(hitX, hitY);
            }
        }
        Log.debug("" + jp.co.gartevex.ttt.core7.BookCore.getSelectMode());
    }

    private ReadingRecord createReadingRecord()
    {
        ReadingRecord record = new ReadingRecord();
        // In layout mode 2 with page mapping, the page comes from BookCore directly; otherwise the
        // viewer's own index is used. Progress is truncated to a whole percent.
        int page = jp.co.gartevex.ttt.core7.BookCore.getLayoutMode() == 2 && jp.co.gartevex.ttt.core7.BookCore.isPageMapped()
                ? jp.co.gartevex.ttt.core7.BookCore.getCurrentPage() : getCurrentPageIndex();
        record.setBookId(viewerContents.getBookId());
        record.setDate(getTimeData());
        record.setPage(page);
        record.setProgress((int) getProgressPercent());
        record.setTotalPages(jp.co.gartevex.ttt.core7.BookCore.getTotalPages());
        return record;
    }

    /**
     * Feeds a down, move and up sequence at y = 10 into the page controller. Direction 5 starts
     * just left of the screen at -1; any other value starts 10 pixels past the right edge. Start
     * and end x are equal.
     */
    private void simulateSwipe(int direction)
    {
        float startX, endX;

        if (direction == 5)
        {
            startX = endX = -1;
        }
        else
        {
            startX = endX = jp.co.gartevex.ttt.core7.BookCore.getScreenWidth() + 10;
        }

        // Action 0 is ACTION_DOWN. Event times 0, 1 and 2 keep the three events in order.
        MotionEvent downEvent = MotionEvent.obtain(1L, 0L, 0, startX, 10.0F, 0);
        pageController.dispatchTouch(downEvent);

        MotionEvent moveEvent = MotionEvent.obtain(1L, 1L, MotionEvent.ACTION_MOVE, endX, 10.0F, 0);
        pageController.dispatchTouch(moveEvent);

        MotionEvent endEvent = MotionEvent.obtain(2L, 2L, MotionEvent.ACTION_UP, endX, 10.0F, 0);
        pageController.dispatchTouch(endEvent);
        // finishTouch must get the up event before it is recycled.
        pageController.finishTouch(endEvent);
        endEvent.recycle();
    }
}
