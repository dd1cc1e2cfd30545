/*
 * Manages a reader app's book files on the device. It builds content and download folder paths on
 * internal, emulated and external storage from resource-bundle folder names. It finds or resolves
 * a book's content file or partial download file across save locations, and deletes contents,
 * partial files, thumbnails, fonts and edition files. Save locations come from
 * CommonEnvironment.createSaveLocationList as a map from directory path to StorageMode; INTERNAL
 * entries map to dir/folder and all others to dir/externalRoot/folder. One instance from
 * getInstance holds the Context that most instance methods need, and lookups that find a file may
 * store its absolute path through BookShelfDao.updateSavePath.
 */
package jp.telbevo.reader.control.helper;

import app.shelf.CommonEnvironment;
import app.shelf.BookShelfDao;
import app.model.DownloadEntry;
import app.preference.ShelfDetailPreference;
import app.preference.ShelfDetailPreference.StorageMode;
import app.util.CryptoUtils;
import app.util.LogUtil2;
import app.util.StorageUtils;
import app.util.StringUtils;

import app.exception.ApiException2;
import app.exception.CipherException;
import app.exception.DatabaseException;
import app.exception.ShelfException;

import jp.telbevo.reader.shelf.thumbnail.ThumbnailFiles;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

public class LocalFileManager {
    /**
     * Loaded once when the class initialises and shared by every static and instance method; every
     * folder name and file-name affix below comes from its keys, so a missing key throws
     * MissingResourceException at the call that reads it.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    /**
     * Created lazily by getInstance and dropped by releaseInstance; there is at most one at a
     * time.
     */
    private static LocalFileManager instance;
    /**
     * Set by the constructor and cleared by releaseInstance; many methods return early or skip a
     * lookup step when it is null.
     */
    private Context context;

    /**
     * Selects in findFileInStorage both the folder searched (contents or downloads) and the
     * CommonEnvironment helper that builds the file path.
     */
    private enum FileKind {
        CONTENTS,
        RESUME
    }

    private LocalFileManager(Context context) {
        this.context = context;
    }

    private boolean fileExists(File file) {
        // Null-safe existence test, so callers can pass results of lookups that return null on a
        // miss.
        return file != null && file.exists();
    }

    /**
     * A null argument releases the instance unconditionally; otherwise it is released only when
     * the argument is the same Context object (identity, not equals) that created it, and any
     * other Context leaves it in place.
     */
    public static void releaseInstance(Context context) {
        if (instance == null) {
            return;
        }
        if (context == null) {
            instance.context = null;
            instance = null;
        } else if (instance.context == context) {
            instance.context = null;
            instance = null;
        }
    }

    /**
     * Names are tested with String.matches, so contentsId is used as a regular expression: an
     * entry is removed when its whole name equals the id or starts with the id plus "_". For id
     * "A1", "A1" and "A1_5" are removed but "A10" is kept. When the folder is missing, list()
     * returns null and nothing happens.
     */
    private void removeMatchingEntries(String contentsId, File contentsDir) {
        String[] files = contentsDir.list();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].matches(contentsId) || files[i].matches(contentsId + "_.*")) {
                    File fileRm = new File(contentsDir, files[i]);
                    deleteRecursively(fileRm);
                }
            }
        }
    }

    /**
     * Uses the same name rule as removeMatchingEntries and returns true as soon as a matching
     * entry exists; a missing or empty folder gives false.
     */
    private boolean hasMatchingFile(String contentsId, File contentsDir) {
        String[] files = contentsDir.list();
        if (files == null || files.length <= 0) {
            return false;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].matches(contentsId) || files[i].matches(contentsId + "_.*")) {
                File candidate = new File(contentsDir, files[i]);
                if (fileExists(candidate)) {
                    return true;
                }
                contentsDir = candidate;
            }
        }
        return false;
    }

    /**
     * Sums byte lengths depth-first; any entry that is not a plain file is treated as a folder and
     * recursed into. A null or unreadable folder adds 0. Example: a folder holding a 100-byte file
     * and a subfolder with a 50-byte file gives 150.
     */
    public static long directorySize(File dir) {
        long l = 0L;

        File[] children = dir != null ? dir.listFiles() : null;
        if (children != null) {
            for (File f : children) {
                if (f.isFile()) {
                    l += f.length();
                } else {
                    l += directorySize(f);
                }
            }
        }
        return l;

    }

    /**
     * This builds the path under a fixed "TelbeVo" folder rather than the external root
     * directory, and never creates it.
     */
    public static File getContentsBooksDirIn(Context context, boolean isEmulatedStorage) {
        String contentsBooksDir = bundle.getString("contentsBooksDir");
        // The base folder is chosen by isEmulatedStorage through StorageUtils.getStorageDir; only
        // the last path segment comes from the bundle.
        return new File(StorageUtils.getStorageDir(isEmulatedStorage),
                "TelbeVo" + File.separator + contentsBooksDir);
    }

    public static File getContentsBooksDirExternal(Context context) {
        // Same fixed folder as getContentsBooksDirIn, but based on the emulated directory that
        // StorageUtils derives from the context; the folder is not created.
        String contentsBooksDir = bundle.getString("contentsBooksDir");
        return new File(StorageUtils.getEmulatedDir(context), "TelbeVo" + File.separator + contentsBooksDir);

    }

    public static File getDefaultContentsBooksDir() {
        // The emulated-storage variant; calling it creates the folder when missing.
        return getOrCreateContentsBooksDir(true);
    }

    public static File getOrCreateContentsBooksDir(boolean isEmulated) {
        // Path is storageDir/externalRoot/contentsBooksDir. The result of mkdirs is ignored, so
        // the returned folder can still be absent if creation fails.
        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String contentsBooksDir = bundle.getString("contentsBooksDir");
        File dir = new File(StorageUtils.getStorageDir(isEmulated),
                externalRootDir + File.separator + contentsBooksDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getOrCreateContentsBooksDirFor(Context context) {
        // Same layout as getOrCreateContentsBooksDir, but based on the emulated directory derived
        // from the context; creates the folder when missing.
        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String contentsBooksDir = bundle.getString("contentsBooksDir");
        File dir = new File(StorageUtils.getEmulatedDir(context),
                externalRootDir + File.separator + contentsBooksDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getDownloadsDir(Context context) {
        // Emulated variant of getDownloadsDirIn; nothing is created.
        return getDownloadsDirIn(context, true);
    }

    public static File getDownloadsDirIn(Context context, boolean isEmulated) {
        // Path is storageDir/externalRoot/downloadsDir; the folder is only named here, never
        // created.
        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String downloadsDir = bundle.getString("downloadsDir");
        return new File(StorageUtils.getStorageDir(isEmulated),
                externalRootDir + File.separator + downloadsDir);

    }

    public static File getDownloadsDirExternal(Context context) {
        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String downloadsDir = bundle.getString("downloadsDir");
        return new File(StorageUtils.getEmulatedDir(context),
                externalRootDir + File.separator + downloadsDir);

    }

    public static File getDownloadsDirRoot(Context context) {
        // Based on StorageUtils.getExternalDir rather than the emulated or selectable storage
        // directory.
        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String downloadsDir = bundle.getString("downloadsDir");
        return new File(StorageUtils.getExternalDir(),
                externalRootDir + File.separator + downloadsDir);

    }

    public static LocalFileManager getInstance(Context context) {
        // A Context passed while an instance already exists is ignored; the first caller's Context
        // stays until releaseInstance.
        if (instance == null) {
            instance = new LocalFileManager(context);
        }
        return instance;
    }

    public static File getContentsBooksDirInternal(Context context) {
        // Internal paths have no external-root segment: the bundle folder name sits directly under
        // the app data directory, as in the INTERNAL branch of the save-location loops.
        String contentsBooksDir = bundle.getString("contentsBooksDir");
        return new File(StorageUtils.getDataDirPath(context), contentsBooksDir);
    }

    public static File getDownloadsDirInternal(Context context) {
        String downloadsDir = bundle.getString("downloadsDir");
        return new File(StorageUtils.getDataDirPath(context), downloadsDir);
    }

    public static File getBaseDir(Context context) {
        // Returns null rather than a path when no Context is given.
        if (context != null) {
            return new File(StorageUtils.getDataDirPath(context));
        } else {
            return null;
        }
    }

    private String buildEditionFileName(String editionUrl) {
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID of the URL's bytes in the
        // platform default charset, so the same URL always yields the same file name, with
        // ".EDITION" appended.
        UUID uuid = UUID.nameUUIDFromBytes(editionUrl.getBytes());
        return uuid.toString() + ".EDITION";
    }
    public boolean isThumbnailCached(String contentsId) {
        // False for a null id and when ThumbnailFiles.fileFor throws either of the two caught
        // exceptions, whose stack traces are printed.
        if (contentsId == null) return false;
        try {
            return fileExists(ThumbnailFiles.fileFor(contentsId));
        } catch (ShelfException e) {
            e.printStackTrace();
        } catch (ApiException2 e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empties the content folder of every save location by running removeFiles with the glob "*"
     * and waiting for each run; the folders themselves remain, and rm runs without -r, so only the
     * names the shell glob expands to are passed to it.
     */
    public void deleteAllContents() {
        if (context == null) {
            return;
        }
        LinkedHashMap listURI = CommonEnvironment.createSaveLocationList(context, true);
        if (listURI == null) {
            return;
        }
        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String contentsBooksDir = bundle.getString("contentsBooksDir");

        Set set = listURI.keySet();
        Iterator iterator = set.iterator();
        StorageMode storageMode;
        String dirPath;
        File deleteTargetDir;
        while (iterator.hasNext()) {
            dirPath = (String) iterator.next();
            storageMode = (StorageMode) listURI.get(dirPath);
            // INTERNAL entries already point inside app storage; other entries need the
            // external-root segment between the location and the folder name.
            if (storageMode == StorageMode.INTERNAL) {
                deleteTargetDir = new File(dirPath, contentsBooksDir);
            } else {
                deleteTargetDir = new File(dirPath, (externalRootDir + File.separator + contentsBooksDir));
            }
            // bWait is true, so each location's rm finishes before the next one starts and before
            // the method returns.
            removeFiles(deleteTargetDir, "*", true);
        }
    }

    /**
     * Same per-location sweep as deleteAllContents, applied to each location's downloads folder.
     */
    public void deleteAllDownloads() {
        if (context == null) {
            return;
        }
        LinkedHashMap listURI = CommonEnvironment.createSaveLocationList(context, true);
        if (listURI == null) {
            return;
        }
        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String downloadsDir = bundle.getString("downloadsDir");

        Set set = listURI.keySet();
        Iterator iterator = set.iterator();
        StorageMode storageMode;
        String dirPath;
        File deleteTargetDir;
        while (iterator.hasNext()) {
            dirPath = (String) iterator.next();
            storageMode = (StorageMode) listURI.get(dirPath);
            if (storageMode == StorageMode.INTERNAL) {
                deleteTargetDir = new File(dirPath, downloadsDir);
            } else {
                deleteTargetDir = new File(dirPath, (externalRootDir + File.separator + downloadsDir));
            }
            removeFiles(deleteTargetDir, "*", true);
        }
    }

    public void clearFontDir() {
        // The font folder sits beside filesDir, where CommonEnvironment's environment model puts it.
        File fontDir = new File(context.getFilesDir().getParentFile(), bundle.getString("fontDir").trim());
        // Removes the folder and everything under it through deleteRecursively.
        deleteRecursively(fontDir);
    }

    public void removeContents(String contentsId) {

        // An empty id is rejected because removeMatchingEntries would turn it into the patterns ""
        // and "_.*", and the second matches every name starting with an underscore.
        if (contentsId == null || "".equals(contentsId)) {
            LogUtil2.logForced("removeContents : Deletion failed - contentsID is null or  no string -");
            return;
        }
        if (context == null) {
            return;
        }

        LinkedHashMap listURI = CommonEnvironment.createSaveLocationList(context, true);
        if (listURI == null) {
            return;
        }

        // Builds the save-location list once and passes it on; callers that already hold a list
        // can call removeContentsIn directly.
        removeContentsIn(contentsId, listURI);
    }

    public void removeContentsIn(String contentsId, LinkedHashMap listURI) {

        if (contentsId == null || "".equals(contentsId)) {
            LogUtil2.logForced("removeContents : Deletion failed - contentsID is null or  no string -");
            return;
        }
        if (context == null || listURI == null) {
            return;
        }

        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String contentsBooksDir = bundle.getString("contentsBooksDir");

        Set set = listURI.keySet();
        Iterator iterator = set.iterator();
        StorageMode storageMode;
        String dirPath;
        File deleteTargetDir;
        while (iterator.hasNext()) {
            dirPath = (String) iterator.next();
            storageMode = (StorageMode) listURI.get(dirPath);
            if (storageMode == StorageMode.INTERNAL) {
                deleteTargetDir = new File(dirPath, contentsBooksDir);
            } else {
                deleteTargetDir = new File(dirPath, (externalRootDir + File.separator + contentsBooksDir));
            }

            removeMatchingEntries(contentsId, deleteTargetDir);
        }

    }

    public void removeResumeContents(String contentsId) {
        if (contentsId == null || "".equals(contentsId)) {
            LogUtil2.logForced("removeResumeContents : Deletion failed - contentsID is null or  no string -");
            return;
        }

        // The non-emulated downloads folder is cleared first, then the emulated one.
        File downloadDirIn = getDownloadsDirIn(context, false);

        removeResumeFiles(contentsId, downloadDirIn);

        File downloadDirIn2 = getDownloadsDirIn(context, true);

        // The emulated folder is swept only when its absolute path differs from the first
        // folder's, so one folder is never processed twice.
        if (downloadDirIn2 != null
                && !downloadDirIn2.getAbsolutePath().equals(downloadDirIn.getAbsolutePath())) {
            // 取得したディレクトリが同じでなければ両チェック
            removeResumeFiles(contentsId, downloadDirIn2);

        }

    }

    public void removeResumeInternal(String contentsId) {
        // Clears partial files only in the emulated downloads folder derived from the context.
        if (contentsId == null || "".equals(contentsId)) {
            LogUtil2.logForced("removeResumeContents : Deletion failed - contentsID is null or  no string -");
            return;
        }

        File downloadDirIn = getDownloadsDirExternal(context);

        removeResumeFiles(contentsId, downloadDirIn);

    }

    public void deleteFile(File file) {
        // Public alias for deleteRecursively.
        deleteRecursively(file);
    }

    public void removeFilesQuietly(File dir, String fileName) {
        // removeFiles rethrows IOException and InterruptedException unchecked through
        // rethrowUnchecked, so they reach this catch without being declared; those two are dropped
        // and anything else is rethrown. The run is not awaited (bWait false).
        try {
            removeFiles(dir, fileName, false);
        } catch (Exception e) {
            // removeFiles から送出された IOException / InterruptedException は無視する
            if (!(e instanceof IOException) && !(e instanceof InterruptedException)) {
                throw e;
            }
        }
    }

    public void removeFiles(File dir, String fileName, boolean bWait) {
        try {
            String target = new File(dir, fileName).toString();
            // This string is only logged; the process runs the array built below.
            String cmd = "rm " + target;
            LogUtil2.logTd("removeFiles", "cmd : " + cmd);

            // パスは位置パラメータとして渡し、ワイルドカード展開のみ行う
            String[] command = new String[]{"sh", "-c", "IFS=; rm $1", "sh", target};

            LogUtil2.logTd("removeFiles", "removeFiles start");
            // With bWait the call blocks until rm exits, and the exit code is ignored; without it
            // the process is started and the method returns at once.
            if (bWait) {
                Process process = Runtime.getRuntime().exec(command);
                process.waitFor();
            } else {
                Runtime.getRuntime().exec(command);
            }
            LogUtil2.logTd("removeFiles", "removeFiles end");
        } catch (IOException | InterruptedException e) {
            // 検査例外を宣言せずにそのまま呼び出し元へ送出する
            throw rethrowUnchecked(e);
        }
    }


    /**
     * Deletes a single file named fontFileName inside the font folder, and only when that folder
     * is a directory; the result of delete is ignored.
     */
    public void removeFont(String fontFileName) {
        // The font folder sits beside filesDir, where CommonEnvironment's environment model puts it.
        File fontDir = new File(context.getFilesDir().getParentFile(), bundle.getString("fontDir").trim());
        if (fontDir.isDirectory()) {
            File fontFile = new File(fontDir, fontFileName);
            fontFile.delete();
        }
    }

    /**
     * Clears partial files only in the internal downloads folder under the app data directory.
     */
    public void removeResumeInDownloads(String contentsId) {
        if (contentsId == null || "".equals(contentsId)) {
            LogUtil2.logForced("removeResumeContents : Deletion failed - contentsID is null or  no string -");
            return;
        }

        File downloadDir = getDownloadsDirInternal(context);

        removeResumeFiles(contentsId, downloadDir);

    }

    /**
     * Only the empty string is skipped; ThumbnailFiles.fileFor maps the id to its thumbnail path,
     * and any exception from the lookup or deletion is logged and dropped.
     */
    public void removeThumbnail(String contentsID) {

        if (!"".equals(contentsID)) {
            try {
                deleteRecursively(ThumbnailFiles.fileFor(contentsID));
            } catch (Exception ex) {
                LogUtil2.logExceptionDetail(ex);
            }
        }
    }

    /**
     * A null list is built once from the context, and the same list is used for the content sweep
     * and then the partial-file sweep.
     */
    public void removeContentAndResume(String contentsId,
                                       LinkedHashMap contentAndResumeListURI) {
        if (contentAndResumeListURI == null) {
            contentAndResumeListURI = CommonEnvironment.createSaveLocationList(context, true);
        }
        removeContentsIn(contentsId, contentAndResumeListURI);
        removeResumeIn(contentsId, contentAndResumeListURI);
    }

    /**
     * Builds the save-location list and delegates to removeResumeIn; the empty-id guard matters
     * for the same reason as in removeContents.
     */
    public void removeResumeFromAll(String contentsId) {
        if (contentsId == null || "".equals(contentsId)) {
            LogUtil2.logForced("removeResumeContents : Deletion failed - contentsID is null or  no string -");
            return;
        }
        if (context == null) {
            return;
        }

        LinkedHashMap listURI = CommonEnvironment.createSaveLocationList(context, true);
        if (listURI == null) {
            return;
        }

        removeResumeIn(contentsId, listURI);

    }

    /**
     * Sweeps each listed location's downloads folder with removeResumeFiles, using the same
     * INTERNAL or external-root mapping as the content loops.
     */
    public void removeResumeIn(String contentsId, LinkedHashMap listURI) {
        if (contentsId == null || "".equals(contentsId)) {
            LogUtil2.logForced("removeResumeContents : Deletion failed - contentsID is null or  no string -");
            return;
        }
        if (context == null || listURI == null) {
            return;
        }

        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String downloadsDir = bundle.getString("downloadsDir");

        Set set = listURI.keySet();
        Iterator iterator = set.iterator();
        StorageMode storageMode;
        String dirPath;
        File deleteTargetDir;
        while (iterator.hasNext()) {
            dirPath = (String) iterator.next();
            storageMode = (StorageMode) listURI.get(dirPath);
            if (storageMode == StorageMode.INTERNAL) {
                deleteTargetDir = new File(dirPath, downloadsDir);
            } else {
                deleteTargetDir = new File(dirPath, (externalRootDir + File.separator + downloadsDir));
            }

            removeResumeFiles(contentsId, deleteTargetDir);
        }
    }

    /**
     * A listed name matches when it fully matches id + tmpfileSuffix + partfileSuffix or starts
     * with id + "_". Both suffixes are used as regular expressions, so a "." in them matches any
     * character.
     */
    public void removeResumeFiles(String contentsId, File DownloadDirIn) {
        String tmpfilePrefix = bundle.getString("tmpfilePrefix").trim();
        String tmpfileSuffix = bundle.getString("tmpfileSuffix").trim();
        String partfileSuffix = bundle.getString("partfileSuffix").trim();
        File fileRm;
        // A missing folder lists as null and nothing is deleted.
        String[] files = DownloadDirIn.list();
        if (files != null && files.length > 0) {

            for (int i = 0; i < files.length; i++) {
                if (files[i].matches(contentsId + tmpfileSuffix + partfileSuffix) || files[i].matches(contentsId + "_" + ".*")) {
                    files[i] = tmpfilePrefix + files[i];

                    fileRm = new File(DownloadDirIn, files[i]);

                    deleteRecursively(fileRm);
                }
            }

        }
    }


    /**
     * Finds the book's image_url and deletes the thumbnail stored under that URL rather than under
     * the id.
     */
    public void removeThumbnailByDb(SQLiteDatabase db, String contentsId, boolean isSampleDownload) {
        Cursor bookResult = null;
        int imageIndex = 0;
        String imageUrl = "";
        String[] allColumns = {"image_url"};

        if (isSampleDownload) {
            // For samples the book_title_volume table is searched, and a row matches on
            // contents_id or sample_contents_id; otherwise book_title_not_purchase is searched on
            // contents_id only.
            bookResult = db.query("book_title_volume", allColumns, "contents_id= ? or sample_contents_id= ? ", new String[]{contentsId, contentsId}, null, null, null);
        } else {
            bookResult = db.query("book_title_not_purchase", allColumns, "contents_id= ? ", new String[]{contentsId}, null, null, null);
        }
        if (bookResult != null && bookResult.getCount() > 0) {

            // Only the first row's image_url is used when several rows match.
            bookResult.moveToFirst();
            imageIndex = bookResult.getColumnIndex("image_url");
            imageUrl = bookResult.getString(imageIndex);
            bookResult.close();
        } else {
            // データ取得失敗
            bookResult.close();
            return;
        }
        // An empty URL means nothing to delete; failures while deleting are logged and dropped.
        if (!"".equals(imageUrl)) {
            try {
                deleteRecursively(ThumbnailFiles.fileFor(imageUrl));
            } catch (Exception ex) {
                LogUtil2.logExceptionDetail(ex);
            }
        }
    }

    /**
     * Removes the thumbnail keyed by the content id; only the empty string is skipped, and errors
     * are logged and dropped.
     */
    public void removeThumbnailFile(String contentsID) {

        if (!"".equals(contentsID)) {
            try {
                deleteRecursively(ThumbnailFiles.fileFor(contentsID));
            } catch (Exception ex) {
                LogUtil2.logExceptionDetail(ex);
            }

        }
    }

    public void removeThumbnailDir() {

        File thumbnailParent = context.getFilesDir().getParentFile();
        String thumbnailDirStr = bundle.getString("thumbnailDir").trim();
        // File normalises the surrounding slashes, so this is just the thumbnail folder beside
        // filesDir.
        File thumbnailDir = new File(thumbnailParent, "/" + thumbnailDirStr + "/");
        deleteRecursively(thumbnailDir);


    }

    /**
     * Deletes depth-first: a file is deleted directly; a folder first has each child deleted, then
     * is renamed to its path plus System.currentTimeMillis() and deleted under that name. For
     * example "/d/books" becomes "/d/books1234" before deletion. Results of delete and renameTo
     * are ignored.
     */
    public void deleteRecursively(File dirTgt) {

        if (dirTgt != null && dirTgt.exists()) {

            if (dirTgt.isFile()) {
                dirTgt.delete();
            }

            if (dirTgt.isDirectory()) {
                File[] childFile = dirTgt.listFiles();

                for (int i = 0; i < childFile.length; i++) {
                    deleteRecursively(childFile[i]);
                }

                File dirTgtRename = new File(dirTgt.getAbsolutePath() + System.currentTimeMillis());
                dirTgt.renameTo(dirTgtRename);

                dirTgtRename.delete();

            }
        }

    }

    /**
     * 本文ファイル有無確認
     *
     * @param contentsId   コンテンツID
     * @param downloadDate ダウンロード日時
     * @return 本文ファイル 指定のコンテンツIDに対する本文ファイルが存在しない場合null
     */
    public File findContentFile(String contentsId, Long downloadDate) {
        // Returns null without a Context or a download date. The search and legacy-copy steps
        // below decide the result.
        if (context == null || downloadDate == null) {
            return null;
        }
        String filename;
        // Dated files are named id + "_" + date; for id "A1" and a date of 5 above
        // DownloadEntry.DEFAULT_DATE the name is "A1_5". A date at or below DEFAULT_DATE uses the
        // bare id.
        if (downloadDate > DownloadEntry.DEFAULT_DATE) {
            filename = contentsId + "_" + downloadDate.toString();
        } else {
            filename = contentsId;
        }
        File cookedoutputDir;
        File targetFile;
        // Search order: internal data folder, non-emulated storage under the external root,
        // non-emulated storage under the fixed folder, emulated storage under the external root,
        // emulated storage under the fixed folder. The first hit wins, and the two getOrCreate
        // calls create their folders as a side effect.
        cookedoutputDir = getContentsBooksDirInternal(context);
        targetFile = new File(cookedoutputDir, filename);
        if (targetFile.exists()) {
            return targetFile;
        }
        cookedoutputDir = getOrCreateContentsBooksDir(false);
        targetFile = new File(cookedoutputDir, filename);
        if (targetFile.exists()) {
            return targetFile;
        }
        cookedoutputDir = getContentsBooksDirIn(context, false);
        targetFile = new File(cookedoutputDir, filename);
        if (targetFile.exists()) {
            return targetFile;
        }
        cookedoutputDir = getOrCreateContentsBooksDirFor(context);
        targetFile = new File(cookedoutputDir, filename);
        if (targetFile.exists()) {
            return targetFile;
        }
        cookedoutputDir = getContentsBooksDirExternal(context);
        targetFile = new File(cookedoutputDir, filename);
        if (targetFile.exists()) {
            return targetFile;
        }

        // An undated lookup stops here, which also ends the single recursive call below.
        if (downloadDate <= DownloadEntry.DEFAULT_DATE) {
            return null;
        }

        // No dated file exists, so an undated file for the id is looked for in the same five
        // folders; if found, it is copied to the dated name and the copy is returned.
        File oldFile = findContentFile(contentsId, DownloadEntry.DEFAULT_DATE);
        if (fileExists(oldFile)) {
            File moveTo = new File(oldFile.getPath() + "_" + downloadDate.toString());
            ShelfDetailPreference pref = ShelfDetailPreference.getInstance();
            pref.load(context);
            StorageMode storage = pref.getStorage();
            // USER storage targets the external directory under the external root; any other mode
            // targets the internal content folder, created first when missing. The undated
            // original is left in place.
            switch (storage) {
                case USER: {
                    String externalRootDir = CommonEnvironment.getExternalRootDir();
                    String contentsBooksDir = bundle.getString("contentsBooksDir");
                    moveTo = new File(StorageUtils.getExternalDir() +
                            File.separator + externalRootDir + File.separator + contentsBooksDir, filename);
                    break;
                }
                default: {
                    String contentsBooksDir = bundle.getString("contentsBooksDir");
                    File filesDir = cookedoutputDir = new File(StorageUtils.getDataDirPath(context) + File.separator + contentsBooksDir);
                    if (!filesDir.exists()) {
                        cookedoutputDir.mkdirs();
                    }
                    moveTo = new File(StorageUtils.getDataDirPath(context) + File.separator + contentsBooksDir, filename);
                    break;
                }
            }
            // copyFile returns null when source and target are the same path or the copy fails;
            // only a successful copy has its path stored in the book shelf database.
            File copied = copyFile(oldFile, moveTo);
            if (copied != null) {
                try {
                    BookShelfDao.getInstance().updateSavePath(contentsId, copied.getAbsolutePath());
                } catch (DatabaseException e) {
                    LogUtil2.logExceptionDetail(e);
                }
            }
            return copied;
        }
        return null;
    }


    /**
     * True at the first location whose content folder holds an entry matching contentsId (bare or
     * "_"-suffixed); false for an empty id, no context or no list.
     */
    public boolean hasContents(String contentsId, LinkedHashMap listURI) {
        if (contentsId == null || "".equals(contentsId)) {
            return false;
        }
        if (context == null || listURI == null) {
            return false;
        }

        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String contentsBooksDir = bundle.getString("contentsBooksDir");

        Set set = listURI.keySet();
        Iterator iterator = set.iterator();
        StorageMode storageMode;
        String dirPath;
        File deleteTargetDir;
        while (iterator.hasNext()) {
            dirPath = (String) iterator.next();
            storageMode = (StorageMode) listURI.get(dirPath);
            if (storageMode == StorageMode.INTERNAL) {
                deleteTargetDir = new File(dirPath, contentsBooksDir);
            } else {
                deleteTargetDir = new File(dirPath, (externalRootDir + File.separator + contentsBooksDir));
            }

            if (hasMatchingFile(contentsId, deleteTargetDir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 本文ファイルを取得
     *
     * @param contentsId      コンテンツID
     * @param downloadDate    ダウンロード日時
     * @param relativePath    保存パス
     * @param isShowThumbnail 見つかったパスをDBに保存するか
     * @return 本文ファイル オブジェクト
     */
    public File resolveContentFile(String contentsId, Long downloadDate, String relativePath, boolean isShowThumbnail) {
        // Tries, in order, the stored path, findContentFile and then findFileInStorage. A found
        // file may have its path saved to the database. When nothing is found and a stored path
        // was given, that path is returned even though it does not exist; otherwise the result may
        // be null, so callers must check existence.
        File realFilePath = null;
        if (!StringUtils.isEmpty(relativePath)) {
            realFilePath = new File(relativePath);
            if (fileExists(realFilePath)) {
                return realFilePath;
            }
        }
        realFilePath = findContentFile(contentsId, downloadDate);
        if (!fileExists(realFilePath)) {
            realFilePath = this.findFileInStorage(contentsId, downloadDate, FileKind.CONTENTS);
        }

        if (fileExists(realFilePath)) {
            if (isShowThumbnail) {
                try {
                    BookShelfDao.getInstance().updateSavePath(contentsId, realFilePath.getAbsolutePath());
                } catch (DatabaseException e) {
                    LogUtil2.logExceptionDetail(e);
                }
            }
        } else if (!StringUtils.isEmpty(relativePath)) {
            realFilePath = new File(relativePath);
        }
        return realFilePath;
    }

    /**
     * 保存先から本文ファイルまたは仮ファイルを探す
     *
     * @param contentsId  コンテンツID
     * @param downloadDate ダウンロード日時
     * @param fileKind    ファイル種類
     * @return 本文ファイル オブジェクト 見つからない場合null
     */
    public File findFileInStorage(String contentsId, Long downloadDate, FileKind fileKind) {
        // Returns null for an empty id. RESUME searches the downloads folder and CONTENTS the
        // contents folder; the leading separator in the RESUME part is harmless because the File
        // constructor joins and normalises it.
        if (StringUtils.isEmpty(contentsId)) {
            return null;
        }
        String files = "";
        switch (fileKind) {
            case RESUME:
                files = File.separator + bundle.getString("downloadsDir").trim() + File.separator;
                break;
            case CONTENTS:
            default:
                files = bundle.getString("contentsBooksDir").trim() + File.separator;
                break;
        }
        // The map keeps insertion order, so locations are tried in the order
        // createSaveLocationList produced them.
        LinkedHashMap saveLocation = CommonEnvironment.createSaveLocationList(this.context, true);
        File realFilePath = null;
        File tmpPath = null;
        String filePath;
        for (Object key : saveLocation.keySet()) {
            tmpPath = null;
            // INTERNAL locations are used as is; others get the external-root segment, and the
            // folder part is appended when the path is built.
            if (saveLocation.get(key) == StorageMode.INTERNAL) {
                tmpPath = new File(key.toString());
            } else {
                tmpPath = new File(key.toString(), CommonEnvironment.getExternalRootDir());
            }

            switch (fileKind) {
                case RESUME:
                    filePath = CommonEnvironment.makeTmpFilePath(contentsId, downloadDate, new File(tmpPath, files));
                    // An empty path from CommonEnvironment means no candidate at this location,
                    // and the loop goes on.
                    if (!StringUtils.isEmpty(filePath)) {
                        realFilePath = new File(filePath);
                    } else {
                        realFilePath = null;
                    }
                    break;
                case CONTENTS:
                default:
                    filePath = CommonEnvironment.makeFilePath(contentsId, downloadDate, new File(tmpPath, files));
                    if (!StringUtils.isEmpty(filePath)) {
                        realFilePath = new File(filePath);
                    } else {
                        realFilePath = null;
                    }
            }
            if (fileExists(realFilePath)) {
                return realFilePath;
            }
        }
        return null;
    }

    /**
     * True at the first location whose downloads folder holds a matching partial file, as decided
     * by hasMatchingResume; false for an empty id, no context or no list.
     */
    public boolean hasResume(String contentsId, LinkedHashMap listURI) {
        if (contentsId == null || "".equals(contentsId)) {
            return false;
        }
        if (context == null || listURI == null) {
            return false;
        }

        String externalRootDir = CommonEnvironment.getExternalRootDir();
        String downloadsDir = bundle.getString("downloadsDir");

        Set set = listURI.keySet();
        Iterator iterator = set.iterator();
        StorageMode storageMode;
        String dirPath;
        File deleteTargetDir;
        while (iterator.hasNext()) {
            dirPath = (String) iterator.next();
            storageMode = (StorageMode) listURI.get(dirPath);
            if (storageMode == StorageMode.INTERNAL) {
                deleteTargetDir = new File(dirPath, downloadsDir);
            } else {
                deleteTargetDir = new File(dirPath, (externalRootDir + File.separator + downloadsDir));
            }

            if (hasMatchingResume(contentsId, deleteTargetDir)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 仮ファイルを取得
     *
     * @param contentsId   コンテンツID
     * @param downloadDate ダウンロード日時
     * @param relativePath 保存パス
     * @param isShowThumbnail 見つかったパスをDBに保存するか
     * @return 本文ファイル オブジェクト
     */
    public File resolveResumeFile(String contentsId, Long downloadDate, String relativePath, boolean isShowThumbnail) {
        // Like resolveContentFile, but only the partial-file search is tried after the stored
        // path; it has the same fallback to a missing stored path and the same optional database
        // update.
        File realFilePath = null;
        if (!StringUtils.isEmpty(relativePath)) {
            realFilePath = new File(relativePath);
            if (fileExists(realFilePath)) {
                return realFilePath;
            }
        }
        realFilePath = findFileInStorage(contentsId, downloadDate, FileKind.RESUME);
        if (fileExists(realFilePath)) {
            if (isShowThumbnail) {
                try {
                    BookShelfDao.getInstance().updateSavePath(contentsId, realFilePath.getAbsolutePath());
                } catch (DatabaseException e) {
                    LogUtil2.logExceptionDetail(e);
                }
            }
        } else if (!StringUtils.isEmpty(relativePath)) {
            realFilePath = new File(relativePath);
        }
        return realFilePath;
    }

    /**
     * Uses the same name match as removeResumeFiles and returns true when the prefixed file for a
     * matching entry exists.
     */
    public boolean hasMatchingResume(String contentsId, File DownloadDirIn) {
        String tmpfilePrefix = bundle.getString("tmpfilePrefix").trim();
        String tmpfileSuffix = bundle.getString("tmpfileSuffix").trim();
        String partfileSuffix = bundle.getString("partfileSuffix").trim();
        File fileCheck;
        String[] files = DownloadDirIn.list();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].matches(contentsId + tmpfileSuffix + partfileSuffix)
                        || files[i].matches(contentsId + "_" + ".*")) {
                    files[i] = tmpfilePrefix + files[i];

                    fileCheck = new File(DownloadDirIn, files[i]);
                    if (fileExists(fileCheck)) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * ファイルコピー
     *
     * @return コピー先ファイル 失敗した場合null
     */
    public File copyFile(File oldFile, File targetPath) {
        // Returns null when either file is null or both have the same absolute path. Otherwise the
        // target is created or truncated by FileOutputStream.
        if (oldFile == null || targetPath == null
                || oldFile.getAbsolutePath().equals(targetPath.getAbsolutePath())) {
            return null;
        }

        File result = null;

        FileInputStream from = null;
        FileOutputStream to = null;
        FileChannel channelFrom = null;
        FileChannel channelTo = null;

        try {
            from = new FileInputStream(oldFile.getAbsolutePath());
            channelFrom = from.getChannel();

            to = new FileOutputStream(targetPath.getAbsolutePath());
            channelTo = to.getChannel();

            long size = channelFrom.size();
            // A single transferTo call is made; if it moves fewer bytes than the source size, the
            // result stays null and any partial target is left on disk.
            long sizeWritten = channelFrom.transferTo(0, size, channelTo);

            if (size > sizeWritten) {
                LogUtil2.logVerbose("copyContents", "copy file failed.");
                LogUtil2.logVerbose("copyContents", "from=" + oldFile.getAbsolutePath() + "(" + size + "byte)");
                LogUtil2.logVerbose("copyContents", "to=" + targetPath.getAbsolutePath() + "(" + sizeWritten + "byte)");
            } else {
                result = targetPath;
            }

        } catch (FileNotFoundException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (java.nio.channels.NonReadableChannelException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (java.nio.channels.NonWritableChannelException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (IOException e) {
            LogUtil2.logExceptionDetail(e);
        } finally {
            try {
                if (channelFrom != null) {
                    channelFrom.close();
                }
                if (from != null) {
                    from.close();
                }
                if (channelTo != null) {
                    channelTo.close();
                }
                if (to != null) {
                    to.close();
                }
            } catch (IOException e) {
                LogUtil2.logExceptionDetail(e);
                // A failure while closing also makes the result null, even after a complete copy.
                result = null;
            }
        }

        return result;
    }

    /**
     * エディションファイル削除
     */
    public void deleteEditionFiles(String contentsID, Context context) {
        // This local bundle shadows the static field but loads the same base name.
        ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        try {

            // The signed key from contentsID and the environment key becomes the middle segment of
            // the edition path: editionUrlBase / key / editionXmlFileName.
            String saltedKey = CryptoUtils.buildSignedParams(contentsID, CommonEnvironment.getEnvironmentModel().getKey());
            String httpProtocol = bundle.getString("protocolHttp").trim();
            String telbeVoHost = bundle.getString("apiBaseURL").trim();
            String editionXmlFileUrlParent = bundle.getString("editionUrlBase").trim();
            String editionXmlFileUrlLast = bundle.getString("editionXmlFileName").trim();
            String path = editionXmlFileUrlParent + File.separator
                    + saltedKey + File.separator
                    + editionXmlFileUrlLast;


            // Port -1 selects the protocol's default, so no port appears in the URL text. The http
            // and https forms give different strings and therefore different ".EDITION" names, and
            // both are deleted from app-private storage.
            java.net.URL url = new java.net.URL(httpProtocol, telbeVoHost, -1, path);
            String filename = buildEditionFileName(url.toString());
            // Context.deleteFile returns false when the file is absent, so a missing edition file
            // is not an error.
            context.deleteFile(filename);

            String httpsProtocol = bundle.getString("protocolHttps").trim();
            url = new java.net.URL(httpsProtocol, telbeVoHost, -1, path);
            filename = buildEditionFileName(url.toString());
            context.deleteFile(filename);
        } catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ApiException2 e) {
            LogUtil2.logExceptionDetail(e);
        } catch (CipherException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (MalformedURLException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * コピー本文ファイルとアップデートファイル削除
     * <p/>
     * context アプリケーションコンテンツ
     * contentsId コンテンツID
     */
    public void deleteCopyFiles(Context context, String contentsId) {
        // The folder path is plain string concatenation of two bundle values around the package
        // name, so any separators must already be in those values.
        String fileSaveDir = bundle.getString("getBaseDir").trim()
                + context.getPackageName()
                + bundle.getString("getThumnailDir").trim();
        File fileRm;
        File thumbnailDir = new File(fileSaveDir);

        String[] thumbnailFiles = thumbnailDir.list();
        if (thumbnailFiles != null && thumbnailFiles.length > 0) {
            for (int i = 0; i < thumbnailFiles.length; i++) {
                // For names starting with id + "_", only those ending in ".cop" or ".udt" are
                // deleted. Other names are deleted only when they are exactly id + ".cop" or id +
                // ".udt". With id "A1": "A1_3.cop" and "A1.udt" are deleted, "A1_3.jpg" and
                // "A10.cop" are kept.
                if (thumbnailFiles[i].matches(contentsId + "_" + ".*")) {
                    if (thumbnailFiles[i].matches(".*" + "\\.cop")
                            || thumbnailFiles[i].matches(".*" + "\\.udt")) {
                        fileRm = new File(thumbnailDir + File.separator + thumbnailFiles[i]);
                        fileRm.delete();
                    }
                } else {
                    if (thumbnailFiles[i].matches(contentsId + "\\.cop")
                            || thumbnailFiles[i].matches(contentsId + "\\.udt")) {
                        fileRm = new File(thumbnailDir + File.separator + thumbnailFiles[i]);
                        fileRm.delete();
                    }
                }
            }
        }
    }

    public long getExternalFileSize(DownloadEntry downloadEntry) {
        // Returns the byte length of the partial file in the emulated downloads folder, or 0 for a
        // null entry, a missing file or no context.
        long fileSize = 0;
        if (downloadEntry != null) {
            String tmpfilePrefix = bundle.getString("tmpfilePrefix").trim();
            String tmpfileSuffix = bundle.getString("tmpfileSuffix").trim();
            String partfileSuffix = bundle.getString("partfileSuffix").trim();
            String filename = "";
            File file = null;
            // The partial file name is prefix + id + "_" + date (getDownloadedAt) + tmpfileSuffix +
            // partfileSuffix, or has no date part when the date is missing or not past
            // DEFAULT_DATE.
            Long downloadDate = downloadEntry.getDownloadedAt();
            String contentsId = downloadEntry.getContentsId();

            if (downloadDate != null && downloadDate > DownloadEntry.DEFAULT_DATE) {
                filename = tmpfilePrefix + contentsId + "_"
                        + downloadDate.toString() + tmpfileSuffix + partfileSuffix;
            } else {
                filename = tmpfilePrefix + contentsId + tmpfileSuffix + partfileSuffix;
            }
            // Without a context no file is built and the size stays 0; with one, a missing file
            // returns 0 at once.
            if (context != null) {
                file = new File(getDownloadsDir(context), filename);
                if (!file.exists()) {
                    return fileSize;
                }
            }
            if (file != null && file.exists()) {
                fileSize = file.length();
            }
        }
        LogUtil2.logTagged("LocalFileControl", "getExternalFileSize is " + fileSize);
        return fileSize;
    }

    /**
     * Same file name as getExternalFileSize, measured in the internal downloads folder under the
     * app data directory.
     */
    public long getInternalFileSize(DownloadEntry downloadEntry) {
        long fileSize = 0;
        if (downloadEntry != null) {
            String tmpfilePrefix = bundle.getString("tmpfilePrefix").trim();
            String tmpfileSuffix = bundle.getString("tmpfileSuffix").trim();
            String partfileSuffix = bundle.getString("partfileSuffix").trim();
            String filename = "";
            File file = null;
            Long downloadDate = downloadEntry.getDownloadedAt();
            String contentsId = downloadEntry.getContentsId();

            // The date segment is added only when downloadedAt is set and past DEFAULT_DATE;
            // otherwise the name is prefix + id + suffixes.
            if (downloadDate != null && downloadDate > DownloadEntry.DEFAULT_DATE) {
                filename = tmpfilePrefix + contentsId + "_"
                        + downloadDate.toString() + tmpfileSuffix + partfileSuffix;
            } else {
                filename = tmpfilePrefix + contentsId + tmpfileSuffix + partfileSuffix;
            }

            if (context != null) {
                file = new File(getDownloadsDirInternal(context), filename);
                if (!file.exists()) {
                    return fileSize;
                }
            }
            if (file != null && file.exists()) {
                fileSize = file.length();
            }
        }
        LogUtil2.logTagged("LocalFileControl", "InternalFileSize is " + fileSize);
        return fileSize;
    }

    /**
     * Returns the size of the partial file for the id and date, or 0 when it is not found or there
     * is no context.
     */
    public long getPartialFileSize(String contentsId, Long downloadDate) {

        long fileSize = 0;
        String tmpfilePrefix = bundle.getString("tmpfilePrefix").trim();
        String tmpfileSuffix = bundle.getString("tmpfileSuffix").trim();
        String partfileSuffix = bundle.getString("partfileSuffix").trim();
        String filename = "";
        File file = null;

        if (downloadDate != null && downloadDate > DownloadEntry.DEFAULT_DATE) {
            filename = tmpfilePrefix + contentsId + "_"
                    + downloadDate.toString() + tmpfileSuffix + partfileSuffix;
        } else {
            filename = tmpfilePrefix + contentsId + tmpfileSuffix + partfileSuffix;
        }

        // Tries the internal, then non-emulated, then emulated downloads folders, and stops at the
        // first that holds the file. For a null date the name is prefix + id + suffixes.
        if (context != null) {
            file = new File(getDownloadsDirInternal(context), filename);
            if (!file.exists()) {
                file = new File(getDownloadsDirIn(context, false), filename);
                if (!file.exists()) {
                    file = new File(getDownloadsDirExternal(context), filename);

                }
            }
        }

        if (file != null && file.exists()) {
            fileSize = file.length();
        }

        return fileSize;
    }

    /**
     * Checks the content folders first and returns without scanning downloads when a content entry
     * is found.
     */
    public boolean hasContentOrResume(String contentsId, LinkedHashMap contentAndResumeListURI) {

        if (hasContents(contentsId, contentAndResumeListURI)) {
            return true;
        }
        if (hasResume(contentsId, contentAndResumeListURI)) {
            return true;
        }
        return false;
    }

    /**
     * Generic rethrow: T is erased at run time, so the cast does not check anything and the
     * original checked exception propagates undeclared. The RuntimeException return type is never
     * produced; it only lets callers write "throw rethrowUnchecked(e)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /** Same as deleteCopyFiles. */
    public void deleteFile(Context context, String contentsId) {
        deleteCopyFiles(context, contentsId);
    }

    /** Same as getPartialFileSize. */
    public long getDownloadedSize(String contentsId, Long downloadDate) {
        return getPartialFileSize(contentsId, downloadDate);
    }
}
