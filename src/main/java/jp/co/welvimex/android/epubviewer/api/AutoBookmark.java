/*
 * Stores one reading page per title and volume in a single SharedPreferences file. The key is
 * "titleId@volNo" and the value is the page as an int. The insert, delete and clear methods each
 * open an editor on that file, stage their changes and commit synchronously. query reads the int
 * back and wraps it in a Data value. Data's package-private peek accessors are how the insert
 * methods read its fields.
 */
package jp.co.welvimex.android.epubviewer.api;

import app.shelf.BLPreferenceManager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

/**
 * Access to auto-bookmarks stored in shared preferences.
 */
public class AutoBookmark {

    /**
     * Every method opens this file with the mode from BLPreferenceManager, so renaming it leaves
     * previously stored bookmarks unreachable.
     */
    public static final String PREF_NAME = "epub_viewer_autobookmark";

    /**
     * All access is through static methods, so no instance is ever needed.
     */
    private AutoBookmark() {}

    /**
     * Clear auto-bookmarks.
     */
    public static void clear(@NonNull Context context) {
        // The @NonNull annotation is not checked at runtime, so a null context is rejected
        // explicitly here.
        if(context == null) throw new IllegalArgumentException("Illegal context=" + context);
        final SharedPreferences.Editor editor
                = context.getSharedPreferences(PREF_NAME, BLPreferenceManager.getPrefsMode()).edit();
        // clear empties the whole file, removing the bookmarks of every title and volume, not just
        // one.
        editor.clear();
        // commit writes to disk on the calling thread before returning, unlike apply; its boolean
        // result is not used.
        editor.commit();
    }

    /**
     * Insert or overwrite the auto-bookmark.
     */
    public static void insert(@NonNull Context context,
                              @NonNull Data data) {
        if((context == null) || (data == null)) {
            throw new IllegalArgumentException("Illegal context=" + context + ", data=" + data);
        }
        final SharedPreferences.Editor editor
                = context.getSharedPreferences(PREF_NAME, BLPreferenceManager.getPrefsMode()).edit();
        // putInt replaces any page already stored under the same key, so each title and volume
        // pair holds exactly one page.
        editor.putInt(
                getAutoBookmarkKey(Data.peekTitleId(data), Data.peekVolNo(data)),
                Data.peekNowPage(data)
        );
        editor.commit();
    }

    /**
     * Insert or overwrite the auto-bookmarks.
     */
    public static void insert(@NonNull Context context,
                              @NonNull Data[] dataArray) {
        if((context == null) || (dataArray == null)) {
            throw new IllegalArgumentException("Illegal context=" + context
                    + ", data=" + Arrays.toString(dataArray));
        }
        // Every element is checked before the editor is opened, so a null anywhere in the array
        // throws before any entry is written.
        for(int di = 0, dis = dataArray.length; di < dis; ++di) {
            if(dataArray[di] == null) {
                throw new IllegalArgumentException("Illegal data[" + di + "]=" + dataArray[di]);
            }
        }
        final SharedPreferences.Editor editor
                = context.getSharedPreferences(PREF_NAME, BLPreferenceManager.getPrefsMode()).edit();
        // All entries go through one editor and one commit; if two elements share a title and
        // volume, the later one in the array wins.
        for(Data data : dataArray) {
            editor.putInt(
                    getAutoBookmarkKey(Data.peekTitleId(data), Data.peekVolNo(data)),
                    Data.peekNowPage(data)
            );
        }
        editor.commit();
    }

    /**
     * Delete an auto-bookmark.
     */
    public static void delete(@NonNull Context context,
                              @NonNull String titleId,
                              @NonNull String volNo) {
        if((context == null) || (titleId == null) || (volNo == null)) {
            throw new IllegalArgumentException(
                    "Illegal context=" + context + ", titleId=" + titleId + ", volNo=" + volNo);
        }
        final SharedPreferences.Editor editor
                = context.getSharedPreferences(PREF_NAME, BLPreferenceManager.getPrefsMode()).edit();
        // Removing a key that is not stored leaves the file unchanged.
        editor.remove(getAutoBookmarkKey(titleId, volNo));
        editor.commit();
    }

    /**
     * Query auto-bookmark data.
     * @return queried data, or null if there is no corresponding data.
     */
    @Nullable
    public static Data query(@NonNull Context context,
                             @NonNull String titleId,
                             @NonNull String volNo) {
        if((context == null) || (titleId == null) || (volNo == null)) {
            throw new IllegalArgumentException(
                    "Illegal context=" + context + ", titleId=" + titleId + ", volNo=" + volNo);
        }

        final SharedPreferences prefs
                = context.getSharedPreferences(PREF_NAME, BLPreferenceManager.getPrefsMode());
        final String key = getAutoBookmarkKey(titleId, volNo);
        // contains is checked first because getInt's default of 0 is also a valid page; without
        // it, a missing entry would read as page 0 instead of returning null.
        return (prefs.contains(key) ? new Data(titleId, volNo, prefs.getInt(key, 0)) : null);
    }

    /**
     * Key string that identifies an auto-bookmark when stored in prefs.
     */
    private static String getAutoBookmarkKey(@NonNull String titleId,
                                             @NonNull String volNo) {
        // For example, title "T1" and volume "3" give "T1@3". The activity's sample entries append
        // "@sample" to the title, giving "T1@sample@3", which keeps them apart from the
        // full-volume key.
        return titleId + "@" + volNo;
    }

    /**
     * Auto-bookmark data.
     * This class is immutable.
     */
    public static class Data {

        /** Title ID. */
        private final String mTitleId;

        /** Volume number. */
        private final String mVolNo;

        /** Now reading page. */
        private final int mNowPage;

        /**
         * Create a data instance.
         */
        public Data(@NonNull String titleId,
                    @NonNull String volNo,
                    int nowPage) {
            // Fields are assigned before validation so that toString in the exception message
            // shows the rejected values. Page 0 is accepted and only negative pages are refused.
            mTitleId = titleId;
            mVolNo = volNo;
            mNowPage = nowPage;

            if((titleId == null) || (volNo == null) || (nowPage < 0)) {
                throw new IllegalArgumentException("Illegal " + toString());
            }
        }

        public int getNowPage() {
            return mNowPage;
        }

        public String getTitleId() {
            return mTitleId;
        }

        public String getVolNo() {
            return mVolNo;
        }

        /**
         * These package-level static readers give the insert methods direct field access; the
         * public getters return the same values.
         */
        static int peekNowPage(@NonNull Data data) {
            return data.mNowPage;
        }

        static String peekTitleId(@NonNull Data data) {
            return data.mTitleId;
        }

        static String peekVolNo(@NonNull Data data) {
            return data.mVolNo;
        }

        @NonNull
        @Override
        public String toString() {
            // Also used to build the constructor's IllegalArgumentException message.
            return "Data(titleId=" + mTitleId + ", volNo=" + mVolNo + ", nowPage=" + mNowPage + ")";
        }
    }
}
