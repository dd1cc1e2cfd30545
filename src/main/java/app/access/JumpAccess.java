package app.access;

import app.model.SyncRecord;
import jp.co.welrirel.android.xmdf.BookMark;

/** Jumps back and forth between reading positions. */
public interface JumpAccess extends ViewerAccess {
    void bookMarkJump(BookMark mark);

    void bookMarkModelJump(SyncRecord record);

    void pageJump(int page);
}
