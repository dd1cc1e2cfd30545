/*
 * Saves and restores a book's reopen state through an Android Bundle. An instance is filled
 * through its setters; save then copies all eight fields into a child bundle under one key, and
 * restore reads them back into a new instance. For example, saving with openType 2 and status 5
 * gives back 2 and 5 after restore.
 */
package jp.co.welrirel.android.xmdf.app;

import android.os.Bundle;

import jp.co.welrirel.android.xmdf.BookMark;

/**
 * What the viewer needs to reopen a book after the activity is recreated: the file, password,
 * position, open type, direction and the engine status it was in (with the selection settings).
 */
public class BookData {
    /**
     * All fields are kept in a child bundle under this one key, so they do not mix with the other
     * top-level keys the activity writes into the same state bundle.
     */
    private static final String KEY = "XmdfBookData";
    private static final String KEY_BOOKMARK = "bookMark";
    private static final String KEY_PATH = "contentsPath";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_OPEN_TYPE = "openType";
    private static final String KEY_DIRECTION = "direction";
    private static final String KEY_STATUS = "status";
    private static final String KEY_SELECT_MODE = "selectMode";
    private static final String KEY_SELECT_MAX_LENGTH = "selectMaxLength";

    /**
     * Fields start null or 0 and change only through the setters or restore.
     */
    private BookMark mBookMark;
    private String mContentsPath;
    private String mPassword;
    private int mOpenType;
    private int mDirection;
    private int mStatus;
    private int mSelectMode;
    private int mSelectMaxLength;

    public BookMark getBookMark() { return mBookMark; }
    public void setBookMark(BookMark bookMark) { mBookMark = bookMark; }
    public String getContentsPath() { return mContentsPath; }
    public void setContentsPath(String path) { mContentsPath = path; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    public int getOpenType() { return mOpenType; }
    public void setOpenType(int openType) { mOpenType = openType; }
    public int getDirection() { return mDirection; }
    public void setDirection(int direction) { mDirection = direction; }
    public int getStatus() { return mStatus; }
    public void setStatus(int status) { mStatus = status; }
    public int getSelectMode() { return mSelectMode; }
    public void setSelectMode(int selectMode) { mSelectMode = selectMode; }
    public int getSelectMaxLength() { return mSelectMaxLength; }
    public void setSelectMaxLength(int length) { mSelectMaxLength = length; }

    /**
     * Writes data into the bundle.
     * @return true when written
     */
    public static boolean save(Bundle bundle, BookData data) {
        // A null bundle or null data writes nothing and returns false, so the caller can tell that
        // nothing was saved.
        if (bundle == null || data == null) {
            return false;
        }
        Bundle b = new Bundle();
        // The bookmark is stored through Serializable, which BookMark implements; a null bookmark
        // is stored as null.
        b.putSerializable(KEY_BOOKMARK, data.mBookMark);
        b.putString(KEY_PATH, data.mContentsPath);
        b.putString(KEY_PASSWORD, data.mPassword);
        b.putInt(KEY_OPEN_TYPE, data.mOpenType);
        b.putInt(KEY_DIRECTION, data.mDirection);
        b.putInt(KEY_STATUS, data.mStatus);
        b.putInt(KEY_SELECT_MODE, data.mSelectMode);
        b.putInt(KEY_SELECT_MAX_LENGTH, data.mSelectMaxLength);
        // putBundle replaces any earlier child bundle under the same key, so calling save twice
        // keeps only the state from the second call.
        bundle.putBundle(KEY, b);
        return true;
    }

    /**
     * @return the data saved in the bundle, or null when there is none
     */
    public static BookData restore(Bundle bundle) {
        // Both a null bundle and a bundle without the key make restore return null.
        Bundle b = bundle == null ? null : bundle.getBundle(KEY);
        if (b == null) {
            return null;
        }
        BookData data = new BookData();
        // getSerializable gives null when the saved bookmark was null, and the cast lets null
        // through, so mBookMark is then null.
        data.mBookMark = (BookMark) b.getSerializable(KEY_BOOKMARK);
        data.mContentsPath = b.getString(KEY_PATH);
        data.mPassword = b.getString(KEY_PASSWORD);
        // getInt returns 0 for a missing key, so a child bundle that lacks one of these ints reads
        // it back as 0.
        data.mOpenType = b.getInt(KEY_OPEN_TYPE);
        data.mDirection = b.getInt(KEY_DIRECTION);
        data.mStatus = b.getInt(KEY_STATUS);
        data.mSelectMode = b.getInt(KEY_SELECT_MODE);
        data.mSelectMaxLength = b.getInt(KEY_SELECT_MAX_LENGTH);
        return data;
    }
}
