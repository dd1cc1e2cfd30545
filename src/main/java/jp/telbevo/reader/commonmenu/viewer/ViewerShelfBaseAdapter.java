/*
 * Base class for the viewer shelf adapters. It builds two tint filters from color resources, works
 * out a row's status from its download entry, sets up the download progress bar and handles press
 * highlighting. Subclasses call updateStatus first, which sets status and isDownloading, and
 * updateProgress and attachTouchListener read those fields later, so the fields hold per-row state
 * during a single bind. Touch events go both to a switch on the action and to a GestureDetector
 * that calls back into this class. Both paths call highlight and clearHighlight, which work on the
 * image of the last touched row. notifyDataSetChanged is deferred through a Handler.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import app.model.DownloadEntry;
import app.util.LogUtil2;

import java.util.List;

import jp.telbevo.reader.R;

/**
 * class ViewerShelfBaseAdapter
 */
public abstract class ViewerShelfBaseAdapter extends ArrayAdapter implements
                                        GestureDetector.OnGestureListener,
                                        GestureDetector.OnDoubleTapListener {
    protected int normalColor = 0;
    protected int highlightColor = 0;
    /**
     * Set to true only by updateStatus and never cleared in this class, so the subclass must reset
     * it before each bind.
     */
    protected boolean isDownloading = false;
    // 1: badge 2131231098, 2: badge 2131231101, 3: badge 2131231100, 0: none
    protected int status = 0;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * adapter.
     */
    private Handler handler = new Handler();
    private GestureDetector gestureDetector = null;
    /**
     * Only one touched row is tracked at a time. Each touch event overwrites these fields with the
     * views of the row being touched.
     */
    private ImageView touchedImage = null;
    private ProgressBar touchedProgress = null;
    /**
     * SRC_ATOP tints only the pixels the image already draws and leaves transparent areas as they
     * are.
     */
    protected PorterDuffColorFilter highlightFilter = null;
    protected PorterDuffColorFilter normalFilter = null;
    protected Context context;
    protected FooterMenuView callback = null;

    /**
     * ViewerShelfBaseAdapter
     * @param context  Context
     * @param aResource int
     * @param aObjects  List
     */
    public ViewerShelfBaseAdapter(Context context, int aResource,
                                  List aObjects, FooterMenuView aCallback) {
        super(context, aResource, aObjects);
        this.context = context;
        normalColor = ContextCompat.getColor(context, 2131099686);
        normalFilter = new PorterDuffColorFilter(normalColor, PorterDuff.Mode.SRC_ATOP);
        highlightColor = ContextCompat.getColor(context, 2131099687);
        highlightFilter = new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_ATOP);
        // This class also implements OnDoubleTapListener, so the detector delivers the double-tap
        // callbacks below to it as well.
        gestureDetector = new GestureDetector(this.context.getApplicationContext(), this);
        callback = aCallback;
    }

    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The views are looked up again on each event, so the highlight always follows the
                // row now being touched.
                touchedImage = (ImageView) view.findViewById(R.id.shelfViewerImage);
                touchedProgress  = (ProgressBar) view.findViewById(R.id.shelfViewerDownloadProgress);
                //for OnGestureListener
                gestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        clearHighlight();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        highlight();
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the row's own click handling
                // still runs.
                return false;
            }
        };
    }

    /**
     * Calls the ArrayAdapter method directly. The posted runnable uses this to avoid going back
     * into the overridden notifyDataSetChanged and posting again without end.
     */
    public void doNotifyDataSetChanged() {
        super.notifyDataSetChanged();
        LogUtil2.logTagged("ViewerShelfBaseAdapter", "##### callNotifyDataSetChanged.");
    }

    /**
     * A download date with a null or "0" flag gives 3, and no download date gives 2. A download
     * date with any other flag gives 1 when the state is normal, downloading or resume, and the
     * last two also set isDownloading. Any other state leaves status as the caller last set it.
     * For example, a date, a flag of "1" and DOWNLOADING give 1 with isDownloading true.
     */
    protected void updateStatus(DownloadEntry entry) {
        if (entry.getDownloadDate() != null && ( entry.getUpdateFlag() == null || entry.getUpdateFlag().equals("0"))) {
            status = 3;
        } else if (entry.getDownloadDate() == null) {
            status = 2;
        } else {
            DownloadEntry.DownloadStatus status2 = entry.getDownloadState();
            if (status2 == DownloadEntry.DownloadStatus.STATUS_NORMAL) {
                status = 1;
            } else if (status2 == DownloadEntry.DownloadStatus.STATUS_DOWNLOADING) {
                status = 1;
                isDownloading = true;
            } else if (status2 == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME) {
                status = 1;
                isDownloading = true;
            }
        }
    }

    /**
     * Does nothing while the row's progress bar is visible, so a downloading row keeps the normal
     * filter that getView set.
     */
    protected void highlight() {
        if (touchedProgress != null && touchedProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        if (touchedImage != null) {
            touchedImage.setColorFilter(highlightFilter);
            LogUtil2.logTagged("getAction", "VISIBLE");
        }
    }

    protected void clearHighlight() {
        if (touchedProgress != null && touchedProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        // Forgets the image after clearing it. If the bar is visible it returns early, and
        // touchedImage stays set.
        if (touchedImage != null) {
            touchedImage.setColorFilter(null);
            LogUtil2.logTagged("getAction", "INVISIBLE");
            touchedImage = null;
        }
    }

    protected void attachTouchListener(View convertView) {
        // The old listener is removed first because rows are recycled. Rows in status 2 and 3 then
        // stay without one and get no press highlight.
        convertView.setOnTouchListener(null);
        if (status != 3 && status != 2) {
            convertView.setOnTouchListener(createTouchListener());
        }
    }

    /**
     * Sets up the download progress bar and returns its visibility.
     * @param downloadProgressBar ProgressBar
     * @param downloadEntry       DownloadEntry
     */
    protected int updateProgress(ProgressBar downloadProgressBar, DownloadEntry downloadEntry) {
        boolean bIndeterminate;
        int progressBarVisibility = View.VISIBLE;
        // Default drawable, which is kept when no branch below replaces it. mutate stops changes
        // to it from reaching other users of the same resource.
        Drawable drawable = ContextCompat.getDrawable(
                context,
                2131230915
        ).mutate();

        // When not downloading, the bar is hidden and the callback is never asked for progress.
        if (!isDownloading) {
            downloadProgressBar.setVisibility(View.INVISIBLE);
            return View.INVISIBLE;
        } else {
            int progress = callback.getDownloadProgress(downloadEntry, downloadProgressBar);
            DownloadEntry.DownloadStatus status = downloadEntry.getDownloadState();
            String bookId = downloadEntry.getBookId();
            if (DownloadEntry.DownloadStatus.STATUS_DOWNLOADING == status) {
                drawable = ContextCompat.getDrawable(
                        context,
                        2131230913
                ).mutate();
                // A progress of 100 or more makes the bar indeterminate. For example, 100 gives
                // true and 99 gives false.
                bIndeterminate = !(100 > progress);
            } else if (DownloadEntry.DownloadStatus.STATUS_NORMAL == status) {
                bIndeterminate = false;
                progressBarVisibility = View.INVISIBLE;
            } else if (DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME == status) {
                // For a resumed download, the downloading drawable is used if the callback reports
                // the book as downloading. Otherwise it is used only when progress is exactly 10
                // and there is no last sync time.
                if (callback.isDownloadingBook(bookId)) {
                    drawable = ContextCompat.getDrawable(
                            context,
                            2131230913
                    ).mutate();
                } else {
                    if (10 == progress
                            && (downloadEntry.getLastSyncTime() == null
                            || "".equals(downloadEntry.getLastSyncTime()))) {
                        drawable = ContextCompat.getDrawable(
                                context,
                                2131230913
                        ).mutate();
                    } else {
                        drawable = ContextCompat.getDrawable(
                                context,
                                2131230915
                        ).mutate();
                    }
                }
                bIndeterminate = !(100 > progress);
            } else {
                progressBarVisibility = View.INVISIBLE;
                bIndeterminate = false;
            }

            if (progressBarVisibility != View.INVISIBLE) {
                // The new drawable takes the old one's bounds so it draws in the same area before
                // the next layout.
                drawable.setBounds(downloadProgressBar.getProgressDrawable().getBounds());
                downloadProgressBar.setProgressDrawable(drawable);
                downloadProgressBar.setMax(100);
                // Resetting to 0 first means the next call is a change whenever progress is not
                // zero, so a recycled bar that already held that value is set again with its new
                // drawable.
                downloadProgressBar.setProgress(0);
                downloadProgressBar.setProgress(progress);
                downloadProgressBar.setIndeterminate(bIndeterminate);
            }
            downloadProgressBar.setVisibility(progressBarVisibility);
            return progressBarVisibility;
        }

    }

    @Override
    public void notifyDataSetChanged() {
        // Posting defers the refresh until after the work now running on the handler's looper, and
        // it lets callers on other threads request one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                doNotifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        LogUtil2.logTagged("getAction", "onDoubleTap");
        clearHighlight();
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        LogUtil2.logTagged("getAction", "onDoubleTapEvent");
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        LogUtil2.logTagged("getAction", "onDown");
        highlight();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event,
                           MotionEvent event2,
                           float velocityX,
                           float velocityY) {
        LogUtil2.logTagged("getAction", "onFling");
        clearHighlight();
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        LogUtil2.logTagged("getAction", "onLongPress");
    }

    @Override
    public boolean onScroll(MotionEvent event,
                            MotionEvent event2,
                            float distanceX,
                            float distanceY) {
        LogUtil2.logTagged("getAction", "onScroll");
        clearHighlight();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        LogUtil2.logTagged("getAction", "onShowPress");
        highlight();
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        LogUtil2.logTagged("getAction", "onSingleTapConfirmed");
        clearHighlight();
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        LogUtil2.logTagged("getAction", "onSingleTapUp");
        clearHighlight();
        return false;
    }
}
