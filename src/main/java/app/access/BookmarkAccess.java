package app.access;

import app.model.SyncRecord;
import jp.co.welrirel.android.xmdf.BookMark;

/** The reading position: XMDF content as BookMark, other content as SyncRecord. */
public interface BookmarkAccess extends ViewerAccess {
    BookMark getCurrentBookmark();

    SyncRecord getCurrentPos();

    void jumpToBookmark(SyncRecord record);
}
