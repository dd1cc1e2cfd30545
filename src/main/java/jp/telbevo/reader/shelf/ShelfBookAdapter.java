/*
 * Thumbnail adapter that passes the shelf activity's menu resource to its parent and, for each
 * entry, sets label, progress and icon values from the entry's download state, readability, viewer
 * flag and enabled flag.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;

import java.util.ArrayList;

import app.model.BookEntry;
import app.model.DownloadEntry;
import app.shelf.DownloadManager;

public class ShelfBookAdapter extends ThumbnailAdapter
{
    public ShelfBookAdapter(final Context context, final int resId, final ArrayList list, final AbstractShelfFragment abstractShelfFragment) {
        // The menu resource is read from the fragment's activity field, so that field must be
        // non-null when the adapter is built.
        super(context, resId, abstractShelfFragment.activity.getMenuResId(), list, abstractShelfFragment);
    }
    
    /**
     * Sets pendingCount (label), showProgress (download target) and doneCount (download icon) for one entry. Downloadable entries are
     * never download targets and always get icon 0.
     */
    @Override
    protected void bindItem(final BookEntry bookEntry) {
        final DownloadEntry.DownloadStatus downloadState = bookEntry.getDownloadState();
        if (bookEntry.isDownloadable(shelf.readOnly)) {
            if (bookEntry.isReadable() && shelf.readOnly) {
                pendingCount = 3;
            }
            else {
                pendingCount = 0;
            }
            showProgress = false;
            doneCount = 0;
        }
        else {
            if (bookEntry.getViewerFlag() == 0) {
                pendingCount = 1;
            }
            else {
                pendingCount = 0;
            }
            showProgress = true;
            // A null or "0" enabled flag overrides any download state and gives icon 3.
            if (bookEntry.getEnabledFlag() == null || bookEntry.getEnabledFlag().equals("0")) {
                doneCount = 3;
            }
            else if (downloadState == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE || (downloadState == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_RESUME && DownloadManager.getInstance().isWaiting())) {
                doneCount = 0;
            }
            else {
                doneCount = 1;
            }
        }
    }
}
