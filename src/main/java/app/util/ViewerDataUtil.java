/*
 * Deletes and resets viewer data: bookmark files and their database rows, auto-bookmarks, viewer
 * copy files, viewer preferences and the book, bookmark and marker rows in BookmarkStore. The
 * content format decides which store applies. XMDF and the AEF EPUB formats keep positions in
 * T_BookMarkForViewer rows keyed by a file path under the app files directory ending in .zbf or
 * .lvf. The FXL and OMF EPUB formats use AutoBookmark, keyed by book and volume. deleteStaleFiles
 * and clearAllViewerData work on a base directory built from ResourceBundle strings and the
 * package name. Most methods catch and log exceptions rather than throw them. The class also
 * adjusts margins by device type, keeps a shared rotation status and sends a bookmark-refresh
 * broadcast.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ResourceBundle;

import app.exception.BookmarkException;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.ViewerContents.ContentType;
import jp.telbevo.reader.viewer.config.ViewerSettings.MarginSize;
import jp.co.welvimex.android.epubviewer.api.AutoBookmark;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookMarkForViewer;
import app.model.DownloadEntry;
import app.preference.ViewerPreference;
import app.shelf.BLPreferenceManager;
import app.shelf.BookShelfDao;
import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironmentViewer;
import app.util.DeviceUtil.DeviceType;

/**
 * ビューアデータ共通Utilクラス
 */
public abstract class ViewerDataUtil {

    // 画面回転ステータス状態
    public enum RotationStatus {
        /** 画面回転なし */
        STATUS_INIT,
        /** 画面回転処理中 */
        STATUS_ROTATION,
        /** 画面回転処理終了 */
        STATUS_FINISH
    }
    /**
     * Static and therefore shared by all callers for the life of the process. It starts at
     * STATUS_INIT and is changed only through setStatus.
     */
    private static RotationStatus status = RotationStatus.STATUS_INIT;

    /**
     * Loaded when the class is initialised. It supplies the base and thumbnail directory strings
     * used by deleteStaleFiles and clearAllViewerData.
     */
    static ResourceBundle bundle = ResourceBundle
            .getBundle("jp.telbevo.reader.resources.resources");

    /**
     * コンテンツ削除処理可否チェック
     *
     * @param contents ビューアコンテンツ
     * @param context Activity
     * @return true：削除処理可 false：削除処理不可
     */
    public static boolean canDeleteContents(ViewerContents contents, Context context) {
        // コンテンツ種別がXMDF・EPUB(AEF)以外で、いずれの保存先にもファイルが無い場合は削除可能
        ContentType contentType = contents.getContentType();
        // The XMDF and AEF types always give false, whatever files exist. Any other type gives
        // true only when the file is missing from the internal books directory and, when external
        // storage is mounted, from both external directories. A file found in either external
        // directory returns false at once; when storage is not mounted, only the internal
        // directory is checked.
        boolean ret = true;
        if (contentType == ContentType.CONTENTS_TYPE_ANDROID_XMDF
                || contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
                || contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) {
            ret = false;
        } else {
            File contentsBooksDirInternal = LocalFileManager
                    .getContentsBooksDirInternal(context);
            File localFile = new File(contentsBooksDirInternal, contents.getFileName());
            boolean notFound = !localFile.exists();
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File contentsBooksDirExternal = LocalFileManager
                        .getOrCreateContentsBooksDirFor(context);
                File downloadFile = new File(contentsBooksDirExternal, contents.getFileName());
                if (downloadFile.exists()) {
                    return false;
                }
                File localExternalDir =
                        LocalFileManager.getContentsBooksDirExternal(context);
                File localExternalFile = new File(localExternalDir, contents.getFileName());
                if (localExternalFile.exists()) {
                    return false;
                }
            }
            ret = notFound;
        }
        return ret;
    }

    /**
     * 購入済みでないコンテンツのビューアデータを削除する
     *
     * @param context コンテキスト
     */
    public static void deleteStaleFiles(Context context) {
        try {
            // The three parts are joined with no separator inserted, so the bundle values
            // themselves decide where the slashes fall.
            String baseDir = ViewerDataUtil.bundle.getString("getBaseDir").trim()
                    + context.getPackageName() + ViewerDataUtil.bundle.getString("getThumnailDir").trim();

            File fTmp = new File(baseDir);
            // The filter checks only the name's ending, with no dot, so any name ending in "cop"
            // or "udt" is taken. The id is the file's base name, and a file is deleted recursively
            // unless BookShelfDao reports that id as purchased.
            for (File datafile : fTmp.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return (filename.endsWith("cop") || filename.endsWith("udt"));
                }
            })) {
                String id = CommonEnvironmentViewer.getBaseName(datafile);

                // 購入済みでなければ削除
                if (!BookShelfDao.getInstance().hasPurchased(id)) {
                    LocalFileManager.getInstance(context).deleteRecursively(datafile);
                }
            }

            // Works on the rows read and deleted with key 3. The id comes from the base name of
            // the last path segment. For each unpurchased id, the file at that path is deleted
            // before its row is removed.
            T_BookMarkForViewer viewerBookmarks = DaoFactory.getInstance(context).getBookMarkForViewer();

            for (String bookMarkLvfPath : viewerBookmarks.getIds(3)) {
                String lastname = bookMarkLvfPath.substring(bookMarkLvfPath.lastIndexOf("/") + 1);
                String id;
                id = CommonEnvironmentViewer.getBaseName(lastname);

                // 購入済みでなければ削除
                if (!BookShelfDao.getInstance().hasPurchased(id)) {
                    File file = new File(bookMarkLvfPath);
                    LocalFileManager.getInstance(context).deleteRecursively(file);
                    viewerBookmarks.delete(bookMarkLvfPath, 3);
                }
            }

            // Each key is split at "@" into a book id and a volume id, for example "B1@V2" into B1
            // and V2. Keys of unpurchased volumes are queued on the editor and written by one
            // commit after the loop, so the map being iterated is not changed during the loop.
            SharedPreferences mPref = context
                    .getSharedPreferences("epub_viewer_autobookmark", BLPreferenceManager.getPrefsMode());
            SharedPreferences.Editor mEditor = mPref.edit();
            for (String key : mPref.getAll().keySet()) {
                String[] volumeKeys = splitAutoBookmarkKey(key);
                if (!BookShelfDao.getInstance().isVolumePurchased(volumeKeys[0], volumeKeys[1])) {
                    mEditor.remove(key);
                }
            }
            mEditor.commit();
        } catch (Exception e) {
            // Any exception ends the whole pass here and is logged. Deletions already done stay in
            // place, and later steps are skipped.
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * 全ビューアデータを削除する
     *
     * @param context コンテキスト
     */
    public static void clearAllViewerData(Context context) {
        // The steps run in order: .cop and .udt files, both viewer tables truncated, the default
        // preference file cleared and committed, .bps files, then AutoBookmark. An exception skips
        // every step after it and is only logged.
        try {
            File basedir = new File(ViewerDataUtil.bundle.getString("getBaseDir").trim()
                    + context.getPackageName() + ViewerDataUtil.bundle.getString("getThumnailDir").trim());
            LocalFileManager.getInstance(context).removeFilesQuietly(basedir, "*.cop");
            LocalFileManager.getInstance(context).removeFilesQuietly(basedir, "*.udt");
            DaoFactory.getInstance(context).getBookMarkForViewer().truncate();
            DaoFactory.getInstance(context).getBookConfig().truncate();
            BLPreferenceManager.getInstance().clearPrefs(BLPreferenceManager.PrefFileType.DEFAULT_PREFERENCE);
            BLPreferenceManager.getInstance().commitPrefs(BLPreferenceManager.PrefFileType.DEFAULT_PREFERENCE);
            LocalFileManager.getInstance(context).removeFilesQuietly(basedir, "*.bps");
            AutoBookmark.clear(context);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * Viewer内部でしおり管理しているコンテンツのしおりデータ削除
     *
     * @param entry コンテンツDownloadEntry
     * @param context コンテキスト
     */
    public static void deleteBookmarkData(DownloadEntry entry, Context context) {
        // XMDF and AEF formats lose their copy files and position rows. FXL and OMF lose their
        // auto-bookmark. Every other format falls to the default case and nothing is deleted.
        final ContentFormat format = entry.getContentFormat();

        switch (format) {
            case XMDF:
            case EPUB_AEF:
            case EPUB_AEF_BW:
                // ローカルのしおりファイル及びレコードを削除する
                ViewerDataUtil.deleteLocalBookmarkFiles(entry, context);
                break;
            case EPUB_FXL:
            case EPUB_FXL_BW:
            case EPUB_OMF:
                deleteAutoBookmark(entry.getBookId(), entry.getVolumeId(), context);
                break;
            default:
                break;
        }
    }

    /**
     * Forgets where the book was last read (the viewer reopens it at its first page): the last
     * read page rows of XMDF and AEF, the auto-bookmark of the other EPUB formats. Bookmarks,
     * markers and the viewer's copy files stay.
     */
    public static void resetPosition(ViewerContents contents, Context context) {
        // Deletes the same two position rows as deleteLocalBookmarkFiles but leaves the copy
        // files. Example: files dir F, file name "abc", volume 2 and XMDF give the keys F/abc.zbf
        // and F/abc_2.zbf; AEF formats use .lvf instead.
        final ContentFormat format = contents.getContentFormat();
        switch (format) {
            case XMDF:
            case EPUB_AEF:
            case EPUB_AEF_BW:
                final T_BookMarkForViewer viewerBookmarks = DaoFactory.getInstance(context).getBookMarkForViewer();
                String extension = format == ContentFormat.XMDF ? ".zbf" : ".lvf";
                File dir = context.getFilesDir();
                // When the files directory is null or not a directory, no row is deleted and
                // nothing reports it.
                if (dir != null && dir.isDirectory()) {
                    String fn = contents.getFileName();
                    viewerBookmarks.delete(new File(dir, fn + extension).toString(), 3);
                    viewerBookmarks.delete(new File(dir, fn + "_" + contents.getVolumeNumber() + extension).toString(), 3);
                }
                break;
            case EPUB_FXL:
            case EPUB_FXL_BW:
            case EPUB_OMF:
                // ViewerContents' own bookId is the DRM book id; the auto-bookmark is keyed by title.
                deleteAutoBookmark(contents.getTitleId(), contents.getVolNo(), context);
                break;
            default:
                break;
        }
    }

    /**
     * AndroidローカルにDLしたファイルを削除する
     *
     * @param entry コンテンツDownloadEntry
     * @param context コンテキスト
     */
    private static void deleteLocalBookmarkFiles(DownloadEntry entry, Context context) {
        String fn = entry.getFileName();
        final ContentFormat format = entry.getContentFormat();

        // ビューアコピーファイル削除
        final LocalFileManager localFileManager = LocalFileManager.getInstance(context);
        // Copy files are removed before the bookmark rows. An exception in either step propagates
        // to the caller, because this method catches nothing.
        localFileManager.deleteCopyFiles(context, fn);

        // しおり、最後に読んだページ情報を削除
        final T_BookMarkForViewer viewerBookmarks = DaoFactory.getInstance(context).getBookMarkForViewer();

        String extension;
        if (format == ContentFormat.XMDF) {
            extension = ".zbf";
        } else {
            extension = ".lvf";
        }

        File dir = context.getFilesDir();
        if (dir != null && dir.isDirectory()) {
            // Both forms of the key are deleted, first the plain file name and then the name with
            // "_" and the volume number, using the same extension rule as resetPosition.
            String idStr = new File(dir, fn + extension).toString();
            viewerBookmarks.delete(idStr, 3);

            // 巻番号付きのしおり情報も削除
            idStr = new File(dir, fn + "_" + entry.getVolumeNumber() + extension).toString();
            viewerBookmarks.delete(idStr, 3);
        }
    }

    /**
     * コンテンツの自動しおり情報を削除
     *
     * @param bookId 書籍ID
     * @param volumeId 巻ID
     * @param context コンテキスト
     */
    private static synchronized void deleteAutoBookmark(String bookId,
                                                        String volumeId, Context context) {
        // Synchronized on the class, so concurrent auto-bookmark deletions run one at a time. The
        // application context is what reaches AutoBookmark, whatever context the caller passed.
        context = context.getApplicationContext();
        AutoBookmark.delete(context, bookId, volumeId);
    }

    /**
     * Viewer内部でしおり管理しているコンテンツのしおりデータ削除と書籍情報・マーカー情報のDB削除
     *
     * @param entry コンテンツDownloadEntry
     * @param context コンテキスト
     * @return 削除処理成否
     */
    public static boolean removeBookContents(DownloadEntry entry, Context context) {
        // ビューアのしおり各ファイル/DB削除
        ViewerDataUtil.deleteBookmarkData(entry, context);

        // Viewer内用DBの書籍情報・しおり・マーカー情報を削除
        boolean result = true;
        // The file and auto-bookmark deletion above runs outside this try, so its exceptions reach
        // the caller. Here the first BookmarkException skips the remaining deletions and makes the
        // result false; each call uses the same book and volume id pair.
        try {
            // 書籍情報のDB削除
            BookmarkStore.getInstance().deleteReadingBook(entry.getBookId(),
                    entry.getVolumeId());
            // しおりDB削除
            BookmarkStore.getInstance().deleteBookmarksByVolume(
                    entry.getBookId(), entry.getVolumeId());
            // マーカーDB削除
            BookmarkStore.getInstance().deleteMarkersByVolume(
                    entry.getBookId(), entry.getVolumeId());
        } catch (BookmarkException e) {
            result = false;
            LogUtil2.logExceptionDetail(e);
        }

        return result;
    }

    /**
     * ステータス変更処理
     *
     * @param status ステータス
     */
    public static void setStatus(RotationStatus status) {
        // Overwrites the shared rotation status for every caller. Nothing here guards against
        // concurrent writes.
        ViewerDataUtil.status = status;
    }

    /**
     * 共有保存領域のビューア設定情報を削除
     *
     * @param context コンテキスト
     */
    public static void resetViewerPreferences(Context context) {
        // Every key in "viewerPreference" is removed. In "viewerSubPreference" every key is
        // removed except the announce flag and the three string-resource keys. loadDefaults runs
        // only after both commits. An exception at any step is logged and the later steps are
        // skipped.
        try {
            // ビューア設定情報を削除する
            SharedPreferences sp = context.getSharedPreferences(
                    "viewerPreference", BLPreferenceManager.getPrefsMode());
            SharedPreferences.Editor editor = sp.edit();
            for (String key : sp.getAll().keySet()) {
                editor.remove(key);
            }
            editor.commit();

            // 指定キー以外のViewerサブ設定情報を削除
            String cancelWrong = context.getString(R.string.COMMON_PREF_KEY_CANCEL_WRONG);
            String useHolder = context.getString(R.string.SHELF_PREF_KEY_REFUSE_HOLDER);
            String displayFlag = context.getString(R.string.PREF_KEY_BOOK_DISPLAY_FLAG);
            String showAnnounce = "show_viewershelf_announce";
            SharedPreferences spSub = context.getSharedPreferences(
                    "viewerSubPreference", BLPreferenceManager.getPrefsMode());
            SharedPreferences.Editor editorSub = spSub.edit();
            for (String key : spSub.getAll().keySet()) {
                if (!showAnnounce.equals(key) && !cancelWrong.equals(key)
                        && !useHolder.equals(key) && !displayFlag.equals(key)) {
                    editorSub.remove(key);
                }
            }
            editorSub.commit();

            ViewerPreference.getInstance().loadDefaults(context);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * マージンサイズを各デバイスに合わせて変更する
     * 
     * @param size マージンサイズ
     * @param deviceKind デバイスタイプ種類
     * @return 調整したマージンサイズ
     */
    public static MarginSize adjustMargin(MarginSize size, DeviceType deviceKind) {
        // Full-size tablets change only MARGIN_STANDARD to MARGIN_WIDE. Other devices turn
        // MARGIN_NARROWEST into MARGIN_NARROW and MARGIN_WIDEST into MARGIN_WIDE. Any other value
        // is returned unchanged.
        if (deviceKind == DeviceType.DEVICE_TABLET_FULL) {
            if (size == MarginSize.MARGIN_STANDARD) {
                size = MarginSize.MARGIN_WIDE;
            }
        } else {
            if (size == MarginSize.MARGIN_NARROWEST) {
                size = MarginSize.MARGIN_NARROW;
            } else if (size == MarginSize.MARGIN_WIDEST) {
                size = MarginSize.MARGIN_WIDE;
            }
        }

        return size;
    }

    /**
     * 自動しおりのキー文字列を書籍IDと巻IDに分割
     * 
     * @param key キー文字列
     * @return 書籍IDと巻IDの配列
     */
    private static String[] splitAutoBookmarkKey(String key) {
        // With limit 0, trailing empty strings are dropped: "B@V" gives [B, V], while "B@" gives
        // [B] and so returns null. "A@B@C" keeps all three parts, and the caller reads only the
        // first two. A null key also returns null.
        String[] splited = null;
        if (key != null) {
            String[] sp = key.split("@", 0);
            if (sp.length > 1) {
                splited = sp;
            }
        }
        return splited;
    }

    /**
     * ブックマーク更新ブロードキャスト送信
     * 
     * @param context Context
     */
    public static void sendBookmarkRefreshBroadcast(Context context) {
        if (context != null) {
            // The action is the package name followed directly by "ActionRefleshBookmark", with no
            // separator. A null context sends nothing.
            Intent intent = new Intent(context.getPackageName() + "ActionRefleshBookmark");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Same effect as sendBookmarkRefreshBroadcast, including doing nothing for a null context.
     */
    public static void notifyBookmarkChanged(Context context) {
        sendBookmarkRefreshBroadcast(context);
    }
}
