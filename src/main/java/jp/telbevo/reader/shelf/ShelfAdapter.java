/*
 * Shelf list adapter whose bindItem sets the shared display fields for each entry. pendingCount,
 * doneCount and showProgress are all decided from the entry's download, viewer and enabled state
 * together with the shelf's readOnly flag.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;

import java.util.ArrayList;

import app.model.BookEntry;
import app.model.DownloadEntry;

public class ShelfAdapter
  extends BookListAdapter
{
  public ShelfAdapter(Context paramContext, int paramInt, ArrayList paramArrayList, AbstractShelfFragment paramAbstractShelfFragment)
  {
    super(paramContext, paramInt, paramArrayList, paramAbstractShelfFragment);
  }
  
  /**
   * A downloadable entry gets doneCount 4 with no progress, and pendingCount 3 only when it is
   * readable on a read-only shelf. Otherwise pendingCount is 1 for viewer flag 0, and doneCount is
   * 3 for a null or "0" enabled flag, 0 when complete, and 1 otherwise.
   */
  @Override
  protected void bindItem(BookEntry paramBookEntry)
  {
    DownloadEntry.DownloadStatus localDownloadStatus = paramBookEntry.getDownloadState();
    if (paramBookEntry.isDownloadable(this.shelf.readOnly))
    {
      if ((paramBookEntry.isReadable()) && (this.shelf.readOnly)) {
        this.pendingCount = 3;
      } else {
        this.pendingCount = 0;
      }
      this.showProgress = false;
      this.doneCount = 4;
      return;
    }
    if (paramBookEntry.getViewerFlag() == 0) {
      this.pendingCount = 1;
    } else {
      this.pendingCount = 0;
    }
    this.showProgress = true;
    if ((paramBookEntry.getEnabledFlag() != null) && (!paramBookEntry.getEnabledFlag().equals("0")))
    {
      if (localDownloadStatus == DownloadEntry.DownloadStatus.STATUS_DOWNLOAD_COMPLETE) {
        this.doneCount = 0;
      } else {
        this.doneCount = 1;
      }
    }
    else {
      this.doneCount = 3;
    }
  }
  
  public boolean isEnabled(int paramInt)
  {
    // Reports every position disabled when the list is null or empty.
    if ((this.items == null) || (this.items.size() <= 0)) {
      return false;
    }
    return super.isEnabled(paramInt);
  }
}
