/*
 * Builds and migrates the app's SQLite store of shelves, titles and volumes, bookmarks, reading
 * positions, markers and domain settings. It also runs the preference, home-shelf and file
 * clean-up work tied to schema versions. onCreate creates every table inside one transaction, then
 * seeds preference defaults for users whose saved migration version is non-zero. onUpgrade walks
 * each version step from the old version up to the new one and runs the matching step method, all
 * inside one transaction on the same database object. Preference writes, shelf-config saves and
 * queued file deletions made by the steps are not undone by a database rollback.
 */
package jp.telbevo.reader.control.helper;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.shelf.BookShelfDao;
import app.shelf.DomainListManager;
import app.shelf.KeystoreCipher;

import app.model.DownloadEntry;
import app.model.ShelfItem;
import app.model.TitleInfo;

import app.preference.AccountManager;
import app.preference.AndroidPreferenceManager;
import app.preference.HistoryPreference;
import app.preference.RecommendRequestPreference;

import app.util.LogUtil2;
import app.util.PreferenceUtil;
import app.util.StringUtils;

import app.exception.CryptoException;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.work.Data;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.shelf.HomeShelfAdapterConfig;
import jp.telbevo.reader.worker.FileDeleteWorker;

/**
 * DB操作ヘルパー.
 */
public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * Loaded once when the class initialises, and the same bundle supplies the database name and
     * version. A missing key or a non-numeric databaseVersion value makes class initialisation
     * fail, so no helper can be built.
     */
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
    // database version
    private static int databaseVersion = Integer.parseInt(resourceBundle.getString("databaseVersion"));

    /**
     * Holds the database handed to the most recent onCreate or onUpgrade call; the step methods
     * receive it as a parameter rather than reading this field.
     */
    private SQLiteDatabase database = null;
    /**
     * Used for the preference, shelf-config and WorkManager calls made during creation and
     * migration; when it is null, createDomainListTable skips inserting the default domains.
     */
    private Context context;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public DatabaseHelper(Context context) {
        // The name comes from the bundle with surrounding whitespace trimmed, and a null cursor
        // factory lets the framework use its default. The version passed here decides whether
        // onCreate or onUpgrade runs when the database is first opened.
        super(context, resourceBundle.getString("databaseName").trim(), null, databaseVersion);
        this.context = context;
    }

    /**
     * ドメインリストテーブル作成.
     *
     * @param sqLiteDatabase データベース
     */
    private void createDomainListTable(SQLiteDatabase sqLiteDatabase) {
        // Has no transaction of its own and runs inside the one opened by onCreate, so an
        // exception from the create statement rolls back together with the other tables.
        StringBuilder sb = new StringBuilder();
        sb.append("create table domain_list (");
        sb.append("domain text not null, ");
        sb.append("request_header integer not null, ");
        sb.append("exclude text ");
        sb.append(");");
        sqLiteDatabase.execSQL(sb.toString());
        if (context != null) {
            // Each default entry becomes one row: its label is stored as domain, its count as
            // request_header and its value as exclude. A null list leaves the table empty.
            ArrayList<TitleInfo> domainList = DomainListManager.getInstance().loadDefaultDomainList();
            if (domainList != null) {
                for (TitleInfo info : domainList) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("domain", info.getLabel());
                    contentValues.put("request_header", String.valueOf(info.getCount()));
                    contentValues.put("exclude", info.getValue());
                    sqLiteDatabase.insert("domain_list", null, contentValues);
                }
            }
        }
    }

    /**
     * 付箋情報用のテーブルを作成する.
     *
     * @param db データベース
     */
    private void createBookMarkerTable(SQLiteDatabase db) {

        // Opens a transaction nested in onCreate's. On Android the outer transaction commits only
        // if every nested one was marked successful, so a failure here rolls back all the tables
        // created so far.
        db.beginTransaction();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("create table book_marker (");
            sb.append("marker_id INTEGER primary key autoincrement, ");
            sb.append("title_id TEXT NOT NULL,");
            sb.append("vol_no TEXT NOT NULL,");
            sb.append("marker_string TEXT NOT NULL,");
            sb.append("marker_memo TEXT,");
            sb.append("marker_startoffset INTEGER,");
            sb.append("marker_endoffset INTEGER,");
            sb.append("update_date TEXT,");
            sb.append("marker_pos TEXT,");
            sb.append("marker_flowid INTEGER,");
            sb.append("marker_index INTEGER,");
            sb.append("marker_type INTEGER,");
            sb.append("delete_reserved INTEGER default 0,");
            sb.append("marker_revision INTEGER NOT NULL,");
            sb.append("marker_update_flg TEXT NOT NULL");
            sb.append(")");
            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 読書情報用のテーブルを作成する.
     *
     * @param db データベース
     */
    private void createReadingBookTable(SQLiteDatabase db) {

        // Like the marker table, this create runs as a nested transaction and only takes effect
        // when the enclosing onCreate transaction also commits.
        db.beginTransaction();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("create table reading_book (");
            sb.append("title_id TEXT NOT NULL,");
            sb.append("vol_id TEXT NOT NULL,");
            sb.append("offset INTEGER,");
            sb.append("percentage INTEGER,");
            sb.append("nowpage INTEGER,");
            sb.append("maxpage INTEGER,");
            sb.append("flow_id INTEGER,");
            sb.append("flowIndex INTEGER,");
            sb.append("revision INTEGER,");
            sb.append("change_flg text");
            sb.append(")");
            db.execSQL(sb.toString());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * バージョン65からのアップデート処理.
     *
     * @param db データベース
     */
    private void addDownloadStartDateColumns(SQLiteDatabase db) {
        // Upgrade step from version 65. The keystore migration flag is set only when
        // AccountManager reports a correct account; otherwise the flag is left as it was.
        if (AccountManager.getInstance().hasCorrectAccount()) {
            AndroidPreferenceManager.setKeystoreMigrated(true);
        }
        // One timestamp is taken and formatted as yyyy-MM-dd HH:mm:ss for both columns, so the
        // main and sample start dates set by this step are identical.
        long downloadStartDate = System.currentTimeMillis();
        SimpleDateFormat dfdb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Cursor cr = db.rawQuery("PRAGMA table_info(book_title_volume)", null);
        boolean downloadStartDateIsNotAdded = true;
        boolean sampleDownloadStartDateIsNotAdded = true;
        // If the cursor has no rows, both flags stay true and both columns are added.
        if (cr != null && cr.getCount() > 0) {
            final int cid = cr.getCount();
            cr.moveToFirst();
            for (int i = 0; i < cid; i++) {
                String columnName = cr.getString(cr.getColumnIndex("name"));
                if (columnName.equals("download_start_date")) {
                    downloadStartDateIsNotAdded = false;
                }
                if (columnName.equals("sample_download_start_date")) {
                    sampleDownloadStartDateIsNotAdded = false;
                }
                cr.moveToNext();
            }
            cr.close();
        }

        // 未追加のカラムを追加する
        if (downloadStartDateIsNotAdded) {
            // The new columns default to NULL, so existing rows have no date until the updates
            // below fill some of them.
            db.execSQL("alter table book_title_volume add column download_start_date text default null;");
        }
        if (sampleDownloadStartDateIsNotAdded) {
            db.execSQL("alter table book_title_volume add column sample_download_start_date text default null;");
        }
        // ダウンロード状態がNORMAL以外の書籍にダウンロード開始日時を設定する
        ContentValues cVR = new ContentValues();
        cVR.put("download_start_date", dfdb.format(downloadStartDate));
        String[] normalArray = {String.valueOf(DownloadEntry.DownloadStatus.STATUS_NORMAL)};
        // Only rows whose download_status differs from the normal status get the start date. Under
        // SQL's three-valued logic a NULL status compares as unknown, so those rows are not
        // updated. The same argument array is reused for sample_download_status below.
        db.update("book_title_volume", cVR, "download_status <> ?",
                normalArray);
        // Clearing the values makes the second update set only sample_download_start_date and
        // leave download_start_date untouched.
        cVR.clear();
        cVR.put("sample_download_start_date", dfdb.format(downloadStartDate));
        db.update("book_title_volume", cVR, "sample_download_status <> ?",
                normalArray);
        // ホーム画面の表示項目を更新する
        updateHomeShelfConfig();
    }


    /**
     * バージョン66からのアップデート処理.
     *
     * @param db データベース
     */
    private void migrateAccountPreferencesAndAddColumns(SQLiteDatabase db) {
        // remove prefs app_flyer
        BLPreferenceManager pref = BLPreferenceManager.getInstance();
        // Upgrade step from version 66. Removing the two legacy keys is best-effort: any exception
        // from removing or committing is swallowed so the rest of the step still runs.
        try {
            PrefFileType prefFileType = PrefFileType.FIRST_GUIDANCE_PREFERNCE;
            pref.removePref("apps_flyer_conversion_tid",
                    prefFileType);
            pref.removePref("apps_flyer_received_status",
                    prefFileType);
            BLPreferenceManager.getInstance().commitPrefs(prefFileType);
        } catch (Exception e) {/*Nothing to do*/}

        // The keystore flag defaults to true when absent, so the stored user id key is encrypted
        // unless the flag was stored as false; an empty key is left alone.
        PrefFileType prefFileType = PrefFileType.ACCOUNT_PREFERENCE;
        // 暗号化移行
        if (pref.getBoolean("is_android_keystore_usable", true, prefFileType)) {
            String strUserIdKey = pref.getString("store_useridkey", "", prefFileType);
            if (!StringUtils.isEmpty(strUserIdKey)) {
                try {
                    // On success, the encrypted text replaces the value written back below.
                    strUserIdKey = KeystoreCipher.getInstance().encrypt(strUserIdKey);
                } catch (CryptoException e) {
                    // On failure, the keystore is marked unusable and the error-dialog flag is
                    // set. strUserIdKey still holds the original text, so the write below stores
                    // it back unchanged.
                    AccountManager.getInstance().setKeystoreUsable(false);
                    AccountManager.getInstance().setKeystoreEncryptErrDialog(true);
                }
                prefFileType = PrefFileType.ACCOUNT_PREFERENCE;
                pref.putString("store_useridkey", strUserIdKey, prefFileType);
                pref.commitPrefs(prefFileType);
            }
        }
        // A value of 1 means the column still has to be added. The table_info scan sets it to 0
        // when the column already exists, which keeps the ALTER statements from failing on a
        // repeat run.
        int dtOpenAddition = 1;
        int lastImgUrlAddition = 1;
        String cvQuery = "PRAGMA table_info(book_title_volume)";
        Cursor cr = db.rawQuery(cvQuery, null);
        if (cr != null && cr.getCount() > 0) {
            final int cid = cr.getCount();
            cr.moveToFirst();
            for (int i = 0; i < cid; i++) {
                String columnName = cr.getString(cr.getColumnIndex("name"));
                if (columnName.equals("last_dt_open")) {
                    dtOpenAddition = 0;
                }
                if (columnName.equals("last_image_url")) {
                    lastImgUrlAddition = 0;
                }
                cr.moveToNext();
            }
            cr.close();
        }
        // When both columns already exist, no ALTER statement runs at all.
        if (dtOpenAddition != 0 || lastImgUrlAddition != 0) {
            if (dtOpenAddition != 0) {
                String dtOpenQuery = "alter table book_title_volume add column last_dt_open text default null;";
                db.execSQL(dtOpenQuery);
            }
            if (lastImgUrlAddition != 0) {
                String lastImgUrlQuery = "alter table book_title_volume add column last_image_url text default null;";
                db.execSQL(lastImgUrlQuery);
            }
        }

        // As in the version 65 step, the account migration flag is set only when a correct account
        // is present.
        if (AccountManager.getInstance().hasCorrectAccount()) {
            AndroidPreferenceManager.setAccountMigrated(true);
        }
        // ホーム画面の表示項目を更新する
        updateHomeShelfConfig();
    }

    /**
     * バージョン67からのアップデート処理.
     */
    private void setGuidanceFlag() {
        // 設定フラグを設定する。
        AndroidPreferenceManager.setGuidanceShown(true);
    }

    /**
     * バージョン68からのアップデート処理.
     *
     * @param db データベース
     */
    private void dropAfterReadingGuidanceTable(SQLiteDatabase db) {
        // 読後ガイドレビューテーブルを削除する。
        db.execSQL("drop table if Exists after_reading_guidance_review;");
    }


    /**
     * バージョン69からのアップデート処理.
     *
     * @param db データベース
     */
    private void rebuildBookTitleVolumeTable(SQLiteDatabase db) {
        // Upgrade step from version 69. sbFields lists every column copied from the old table into
        // the rebuilt one, and it is used on both sides of INSERT ... SELECT so the order matches.
        // Each name must exist in the old table or the copy fails; the columns added by the
        // version 65 and 66 steps are among them.
        StringBuilder sb = new StringBuilder();
        StringBuilder sbFields = new StringBuilder();
        sbFields.append("title_id, ");
        sbFields.append("vol_no, ");
        sbFields.append("disp_order, ");
        sbFields.append("contents_id, ");
        sbFields.append("title_name, ");
        sbFields.append("title_kana, ");
        sbFields.append("author_name, ");
        sbFields.append("author_name_kana, ");
        sbFields.append("title_vol_name, ");
        sbFields.append("vol_name, ");
        sbFields.append("publisher_name, ");
        sbFields.append("image_url, ");
        sbFields.append("purchase_date, ");
        sbFields.append("download_status, ");
        sbFields.append("file_size, ");
        sbFields.append("contents_length, ");
        sbFields.append("downloaded_size, ");
        sbFields.append("lastdownload_date, ");
        sbFields.append("etag, ");
        sbFields.append("log_sequence, ");
        sbFields.append("viewer_flg, ");
        sbFields.append("text_to_speech_flg, ");
        sbFields.append("category_id, ");
        sbFields.append("dt_open, ");
        sbFields.append("keep_flg, ");
        sbFields.append("keep_date, ");
        sbFields.append("restrict_num, ");
        sbFields.append("min_vol_no, ");
        sbFields.append("max_vol_no, ");
        sbFields.append("has_series, ");
        sbFields.append("publish_type, ");
        sbFields.append("order_by_genre, ");
        sbFields.append("read_expiration, ");
        sbFields.append("supported, ");
        sbFields.append("page_num, ");
        sbFields.append("user_subscription, ");
        sbFields.append("subscription_rest_count, ");
        sbFields.append("subscription_updatable, ");
        sbFields.append("report_param, ");
        sbFields.append("dt_close, ");
        sbFields.append("last_modified, ");
        sbFields.append("file_format_cd, ");
        sbFields.append("order_group, ");
        sbFields.append("promotion_id, ");
        sbFields.append("promotion_name, ");
        sbFields.append("promotion_close_date, ");
        sbFields.append("promotion_next_present, ");
        sbFields.append("promotion_last_update, ");
        sbFields.append("promotion_sample, ");
        sbFields.append("sample_contents_id, ");
        sbFields.append("sample_file_size, ");
        sbFields.append("sample_contents_length, ");
        sbFields.append("sample_downloaded_size, ");
        sbFields.append("sample_download_status, ");
        sbFields.append("sample_etag, ");
        sbFields.append("sample_log_sequence, ");
        sbFields.append("sample_viewer_flg, ");
        sbFields.append("two_days_read_expiration, ");
        sbFields.append("two_days_last_accessed, ");
        sbFields.append("two_days_checksum, ");
        sbFields.append("need_sell_license, ");
        sbFields.append("related_pay_title_id, ");
        sbFields.append("related_pay_max_vol_no, ");
        sbFields.append("current_file_format_type, ");
        sbFields.append("current_file_last_modified, ");
        sbFields.append("download_file_format_type, ");
        sbFields.append("download_file_last_modified, ");
        sbFields.append("file_redownload_alert_status, ");
        sbFields.append("current_sample_file_format_type, ");
        sbFields.append("current_sample_file_last_modified, ");
        sbFields.append("sample_file_redownload_alert_status, ");
        sbFields.append("sample_download_file_format_type, ");
        sbFields.append("sample_download_file_last_modified, ");
        sbFields.append("sequel_arrival, ");
        sbFields.append("last_vol_no, ");
        sbFields.append("last_dt_open, ");
        sbFields.append("last_image_url, ");
        sbFields.append("save_location_path, ");
        sbFields.append("sample_save_location_path, ");
        sbFields.append("drm_type, ");
        sbFields.append("sample_drm_type, ");
        sbFields.append("download_start_date, ");
        sbFields.append("sample_download_start_date");

        // 既存テーブルを退避して作り直し、データを移す
        sb.append("ALTER TABLE ");
        // Renaming first keeps the existing rows while freeing the name book_title_volume for the
        // new definition.
        sb.append("book_title_volume");
        sb.append(" RENAME TO ");
        sb.append("book_title_volume");
        sb.append("_old;");
        db.execSQL(sb.toString());

        // Recreates the table with the current definition, including its defaults and the primary
        // key on title_id and vol_no. Columns of the old table that are not listed in sbFields are
        // not carried over.
        createBookTitleVolumeTable(db);

        sb.delete(0, sb.length());
        // The builder is reused after clearing; the statement reads INSERT INTO book_title_volume(
        // fields ) SELECT fields FROM book_title_volume_old.
        sb.append("INSERT INTO ").append("book_title_volume").append("( ").append(sbFields)
                .append(" )").append(" SELECT ");
        sb.append(sbFields);
        sb.append(" FROM ");
        sb.append("book_title_volume");
        sb.append("_old;");

        db.execSQL(sb.toString());

        sb.delete(0, sb.length());
        sb.append("DROP TABLE ").append("book_title_volume").append("_old;");

        // The old copy is dropped only after the INSERT succeeded. If any statement throws, the
        // exception leaves onUpgrade without marking the transaction successful, so the rename is
        // rolled back as well.
        db.execSQL(sb.toString());
    }

    /**
     * バージョン70からのアップデート処理.
     */
    private void clearLocalPreferences() {
        //ナイトモード設定
        PreferenceUtil.clearPreference(context, "nightModePreference");
        //ローカルPUSH設定
        PreferenceUtil.clearPreference(context, "LocalPushPreference");
    }

    /**
     * バージョン71からのアップデート処理.
     *
     * @param db データベース
     */
    private void resetDownloadStatusForDotbook(SQLiteDatabase db) {
        // Upgrade step from version 71. The DOTBOOK format code is bound as text to each
        // placeholder. Rows matching it in any of the four current or download format columns,
        // main or sample, are affected.
        String dotbookFormatType = String.valueOf(ContentFormat.DOTBOOK.getFormatType());
        String selection =
                "current_file_format_type = ? OR " +
                        "download_file_format_type = ? OR " +
                        "current_sample_file_format_type = ? OR " +
                        "sample_download_file_format_type = ?";
        String[] selectionArgs = {dotbookFormatType, dotbookFormatType, dotbookFormatType, dotbookFormatType};
        // Captured before any change is made, and saved as the last update time only after the
        // table update has succeeded.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
        List<String> contentsIdList = new ArrayList<>();

        // The content ids are read before the UPDATE because the UPDATE sets
        // download_file_format_type and sample_download_file_format_type to NULL. Rows that
        // matched only through those columns could not be found afterwards. try-with-resources
        // closes the cursor even if reading fails.
        try (Cursor cursor = db.query(
                "book_title_volume",
                new String[]{"contents_id", "sample_contents_id"},
                selection,
                selectionArgs,
                null,
                null,
                null)) {
            // For each matching row, the main and sample ids are each collected when non-empty, so
            // one row adds zero, one or two ids. An id appearing in several rows is added once per
            // row.
            if (cursor.moveToFirst()) {
                int contentsIdIndex = cursor.getColumnIndex("contents_id");
                int sampleContentsIdIndex = cursor.getColumnIndex("sample_contents_id");
                do {
                    String contentsId = cursor.getString(contentsIdIndex);
                    if ((contentsId != null) && !contentsId.isEmpty()) {
                        contentsIdList.add(contentsId);
                    }
                    String sampleContentsId = cursor.getString(sampleContentsIdIndex);
                    if ((sampleContentsId != null) && !sampleContentsId.isEmpty()) {
                        contentsIdList.add(sampleContentsId);
                    }
                } while (cursor.moveToNext());
            }
        }

        // supported is set to 0 only when a current main or sample format is DOTBOOK; rows matched
        // only by a download format keep their supported value. Every matching row has both its
        // main and sample download state reset to the normal status, with sizes of -1 and paths,
        // etags and DRM types cleared.
        String sql =
                "UPDATE book_title_volume " +
                        "SET " +
                        // 対象形式の書籍をサポート外にする
                        "supported = CASE " + "WHEN " +
                        "current_file_format_type = ? OR " +
                        "current_sample_file_format_type = ? " + "THEN 0 " +
                        "ELSE supported " +
                        "END, " +
                        "file_size = -1, " +
                        "download_status = '" + DownloadEntry.DownloadStatus.STATUS_NORMAL + "', " +
                        // 本編のダウンロード情報をリセット
                        "downloaded_size = -1, " +
                        "download_file_format_type = NULL, " +
                        "lastdownload_date = NULL, " +
                        "download_start_date = NULL, " +
                        "download_file_last_modified = NULL, " +
                        "save_location_path = NULL, " +
                        "contents_length = NULL, " +
                        "etag = NULL, " +
                        "drm_type = NULL, " +
                        // サンプルのダウンロード情報をリセット
                        "sample_file_size = -1, " +
                        "sample_download_status = '" + DownloadEntry.DownloadStatus.STATUS_NORMAL + "', " +
                        "sample_downloaded_size = -1, " +
                        "sample_download_file_format_type = NULL, " +
                        "sample_download_file_last_modified = NULL, " +
                        "sample_save_location_path = NULL, " +
                        "sample_contents_length = NULL, " +
                        "sample_etag = NULL, " +
                        "sample_drm_type = NULL " +
                        "WHERE current_file_format_type = ? OR " +
                        "download_file_format_type = ? OR " +
                        "current_sample_file_format_type = ? OR " +
                        "sample_download_file_format_type = ?";

        // Six bound values in placeholder order, all the same DOTBOOK code: two for the CASE
        // condition and four for the WHERE clause.
        String[] args = {dotbookFormatType, dotbookFormatType, dotbookFormatType, dotbookFormatType, dotbookFormatType, dotbookFormatType};
        try {
            // DBへ反映
            db.execSQL(sql, args);
        } catch (SQLException e) {
            LogUtil2.logException(e);
            // The error is logged and rethrown so onUpgrade exits without marking its transaction
            // successful and the table changes roll back. The file-deletion work below is then
            // never queued.
            throw e;
        }

        // Failures from here on are only logged, so the table reset still counts as done even if
        // saving the time or queuing the work fails.
        try {
            AndroidPreferenceManager.setLastUpdateTime(currentDate);
            if (!contentsIdList.isEmpty()) {
                // 100件単位でWorkManagerへContentsIdのListを渡す
                int batchSize = 100;
                // The ids are split into chunks of at most 100, each sent as its own one-time
                // FileDeleteWorker request. For example, 250 ids give chunks 0 to 100, 100 to 200
                // and 200 to 250, so three requests.
                for (int batchStart = 0; batchStart < contentsIdList.size(); batchStart += batchSize) {
                    int batchEnd = Math.min(batchStart + batchSize, contentsIdList.size());
                    List<String> batch = contentsIdList.subList(batchStart, batchEnd);
                    // The subList view is copied into an array because the work Data carries
                    // string arrays under the KEY_CONTENTS_IDS key.
                    String[] contentsIds = batch.toArray(new String[0]);
                    // ファイル削除ワーカーにContentsIdsを渡すデータ作成
                    Data inputData = new Data.Builder()
                            .putStringArray("KEY_CONTENTS_IDS", contentsIds)
                            .build();
                    // ワーカーをリクエストしてエンキュー
                    OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(FileDeleteWorker.class)
                            .setInputData(inputData)
                            .build();
                    // Enqueueing only schedules the work; the files are deleted later by the
                    // worker, not inside this method.
                    WorkManager.getInstance(context).enqueue(workRequest);
                }
            }
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * (non-Javadoc).
     *
     * @see SQLiteOpenHelper
     * #onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keeps the handed-in database in the field and wraps all table creation in one
        // transaction. The nested transactions in the reading-book and marker methods join this
        // one.
        database = db;
        database.beginTransaction();
        try {
            // 全テーブル作成
            createAllTables(database);
            database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached. An exception
            // from any create call therefore rolls back every table and propagates before the
            // post-create setup runs.
            if ((database != null) && database.inTransaction()) {
                database.endTransaction();
            }
        }
        // 作成後の初期設定
        runPostCreateSetup();
    }

    /**
     * Runs only after the create transaction has ended. When the stored migration version is 0 it
     * does nothing. For any other value it resets the history acquisition date, calls
     * updateShelfName with an empty string and "0", saves recommend-request defaults of -1 and -1,
     * and marks the migration done.
     */
    private void runPostCreateSetup() {
        // 保存済みのバージョンが0以外の場合、初期値を設定する
        boolean isNewUser = AndroidPreferenceManager.getMigrationVersion(context) == 0;
        if (!isNewUser) {
            // デフォルトの視聴履歴取得日時を設定する
            new HistoryPreference(context).resetAcquisitionDate();
            BookShelfDao.getInstance().updateShelfName("", "0");
            // レコメンドリクエストの初期値を設定する
            RecommendRequestPreference pref = new RecommendRequestPreference();
            pref.saveDefault(-1, -1);
            AndroidPreferenceManager.setMigrationDone(context, true);
        }
    }

    /**
     * Every creator except the free-reading one lets exceptions propagate, so a failing create
     * aborts onCreate. No foreign keys are declared, so the order of these calls places no
     * constraints on the tables.
     */
    private void createAllTables(SQLiteDatabase db) {
        createBookShelfTable(db);
        createBookTitleVolumeTable(db);
        createBookShelfRelationTable(db);
        createBookmarksTable(db);
        createDomainListTable(db);
        createReadingBookTable(db);
        createBookTitleNotPurchaseTable(db);
        createBookMarkerTable(db);
        createBookFreeReadingTable(db);
    }

    /**
     * Rebuilds the saved home shelf item list from the default_shelf_item resource, splitting each
     * entry on commas into a label at index 0 and a key at index 1. A key already saved keeps its
     * checked state, a new key starts checked, and saved keys missing from the defaults are
     * dropped. The result follows the resource order: saved [k1 unchecked, old] with defaults
     * "A,k1" and "B,k2" gives [A/k1 unchecked, B/k2 checked].
     */
    private void updateHomeShelfConfig() {
        HomeShelfAdapterConfig adapterConfig = HomeShelfAdapterConfig.getInstance(context);
        try {
            List<ShelfItem> shelfItemList = adapterConfig.loadShelfItems();
            String[] defaultShelfItems = context.getResources().getStringArray(R.array.default_shelf_item);
            List<String> checkList = new ArrayList<>();
            List<ShelfItem> dataList = new ArrayList<>();
            for (int i = 0; i < shelfItemList.size(); i++) {
                checkList.add(shelfItemList.get(i).getKey());
            }
            for (String s : defaultShelfItems) {
                String[] param = s.split(",");
                // indexOf finds the first saved item with that key, so when saved keys repeat, the
                // first one's checked state is used.
                if (checkList.contains(param[1])) {
                    int pos = checkList.indexOf(param[1]);
                    dataList.add(new ShelfItem(param[0], param[1], shelfItemList.get(pos).isChecked()));
                } else {
                    dataList.add(new ShelfItem(param[0], param[1], true));
                }
            }
            adapterConfig.saveShelfItems(dataList);
        } catch (Exception e) {
            // Any exception, such as a null saved list, an entry without a comma, or a failed load
            // or save, falls back to the default shelf items.
            adapterConfig.loadDefaultItems();
        }
    }

    /**
     * 0冊キープ無料書籍用のテーブルを作成する.
     */
    private void createBookFreeReadingTable(SQLiteDatabase db) {

        // Unlike the other creators, any exception here is swallowed, so failing to create this
        // table does not roll back onCreate or stop the remaining setup.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("create table book_free_reading (");
            sb.append("title_id text not null, ");
            sb.append("vol_no text not null, ");
            sb.append("home_id integer default -1, ");
            sb.append("list_order integer default 0, ");
            sb.append("list_group_order integer default 0, ");
            sb.append("price text, ");
            sb.append("promo_flg text, ");
            sb.append("reading_date text default null, ");
            // The composite key allows the same title and volume once per home_id, with -1 as the
            // default home_id.
            sb.append(" primary key(title_id,vol_no,home_id) ");
            sb.append(");");
            db.execSQL(sb.toString());
        } catch (Exception e) {
            // 例外は無視する
        }
    }

    /**
     * 書棚テーブル作成.
     */
    private void createBookShelfTable(SQLiteDatabase db) {
        // shelf_id is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns one when
        // an insert leaves it null.
        StringBuilder sb = new StringBuilder();
        sb.append("create table ");
        sb.append("book_shelf (");
        sb.append("shelf_id integer primary key, ");
        sb.append("shelf_name text not null, ");
        sb.append("shelf_attribute text default '0', ");
        sb.append("shelf_icon text, ");
        sb.append("default_flg integer default 0, ");
        sb.append("sort integer default 0, ");
        sb.append("sort_mode integer default 1, ");
        sb.append("user_list_order integer default 0, ");
        sb.append("has_lock integer default 0 ");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * 書棚情報ーBookテーブルリレーション作成.
     */
    private void createBookShelfRelationTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table book_shelf_relation (");
        sb.append("shelf_id integer not null, ");
        sb.append("title_id text not null, ");
        sb.append("vol_no text not null, ");
        sb.append("list_order integer not null, ");
        sb.append("list_group_order integer not null , ");
        // The composite key allows one row per shelf and volume, so the same volume can be placed
        // on several shelves but only once on each.
        sb.append(" primary key(shelf_id,title_id,vol_no) ");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * 未所持書籍テーブル作成.
     */
    private void createBookTitleNotPurchaseTable(SQLiteDatabase db) {
        // Keyed by title_id and vol_no like book_title_volume, giving one row per volume.
        StringBuilder sb = new StringBuilder();
        sb.append("create table book_title_not_purchase (");
        sb.append("title_id text not null, ");
        sb.append("vol_no text not null, ");
        sb.append("disp_order integer default 0, ");
        sb.append("contents_id text, ");
        sb.append("title_vol_name text not null, ");
        sb.append("author_name text, ");
        sb.append("image_url text, ");
        sb.append("dt_close text, ");
        sb.append("last_modified text ,");
        sb.append("read_expiration text , ");
        sb.append("supported text, ");
        sb.append("file_format_cd text , ");
        sb.append(" primary key(title_id,vol_no) ");
        sb.append(");");
        db.execSQL(sb.toString());
    }


    /**
     * 書籍情報テーブル作成.
     */
    private void createBookTitleVolumeTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table book_title_volume (");
        sb.append("title_id text not null, ");
        sb.append("vol_no text not null, ");
        sb.append("disp_order integer default 0, ");
        sb.append("contents_id text, ");
        sb.append("title_name text, ");
        sb.append("title_kana text , ");
        sb.append("author_name text, ");
        sb.append("author_name_kana text , ");
        sb.append("title_vol_name text not null, ");
        sb.append("vol_name text , ");
        sb.append("publisher_name text , ");
        sb.append("image_url text, ");
        sb.append("purchase_date text, ");
        // The download status defaults to the text 'STATUS_NORMAL'. File sizes default to the text
        // '-1', while downloaded sizes default to the integer -1.
        sb.append("download_status text default 'STATUS_NORMAL', ");
        sb.append("file_size text default '-1', ");
        sb.append("contents_length integer default null, ");
        sb.append("downloaded_size integer default -1 , ");
        sb.append("lastdownload_date text, ");
        sb.append("etag text, ");
        sb.append("log_sequence text, ");
        sb.append("viewer_flg integer default 0 , ");
        sb.append("text_to_speech_flg text default 'false', ");
        sb.append("category_id integer default -1, ");
        sb.append("dt_open text , ");
        sb.append("keep_flg integer default 0 , ");
        sb.append("keep_date text default '9999-99-99T99:99:99' , ");
        sb.append("restrict_num integer default -1 , ");
        sb.append("min_vol_no integer default 1 , ");
        sb.append("max_vol_no integer default 1 , ");
        sb.append("has_series integer default 0 , ");
        sb.append("publish_type text , ");
        sb.append("order_by_genre text , ");
        sb.append("read_expiration text , ");
        sb.append("supported text , ");
        sb.append("page_num integer , ");
        sb.append("user_subscription integer, ");
        sb.append("subscription_rest_count integer, ");
        sb.append("subscription_updatable integer, ");
        sb.append("report_param text, ");
        sb.append("dt_close text, ");
        sb.append("last_modified text, ");
        sb.append("file_format_cd text, ");
        sb.append("order_group text, ");
        sb.append("promotion_id text , ");
        sb.append("promotion_name text , ");
        sb.append("promotion_close_date text , ");
        sb.append("promotion_next_present text , ");
        sb.append("promotion_last_update text , ");
        sb.append("promotion_sample text, ");
        sb.append("sample_contents_id text, ");
        sb.append("sample_file_size text default '-1', ");
        sb.append("sample_contents_length integer default null, ");
        sb.append("sample_downloaded_size integer default -1 , ");
        sb.append("sample_download_status text default 'STATUS_NORMAL', ");
        sb.append("sample_etag text, ");
        sb.append("sample_log_sequence text, ");
        sb.append("sample_viewer_flg integer default 0 , ");
        sb.append("two_days_read_expiration text default null, ");
        sb.append("two_days_last_accessed text default null, ");
        sb.append("two_days_checksum text default null, ");
        sb.append("need_sell_license integer default 0, ");
        sb.append("related_pay_title_id integer default null, ");
        sb.append("related_pay_max_vol_no text default null, ");
        sb.append("current_file_format_type integer default null, ");
        sb.append("current_file_last_modified integer default 19700101000000, ");
        sb.append("download_file_format_type integer default null, ");
        sb.append("download_file_last_modified integer default null, ");
        sb.append("file_redownload_alert_status integer default 0 , ");
        sb.append("current_sample_file_format_type integer default null, ");
        sb.append("current_sample_file_last_modified integer default 19700101000000, ");
        sb.append("sample_file_redownload_alert_status integer default 0 , ");
        sb.append("sample_download_file_format_type integer default null, ");
        sb.append("sample_download_file_last_modified integer default null, ");
        sb.append("sequel_arrival integer default 0, ");
        sb.append("last_vol_no integer default 0, ");
        sb.append("last_dt_open text default null, ");
        sb.append("last_image_url text default null, ");
        sb.append("save_location_path text, ");
        sb.append("sample_save_location_path text, ");
        sb.append("drm_type text default null, ");
        sb.append("sample_drm_type text default null, ");
        sb.append("download_start_date text default null, ");
        sb.append("sample_download_start_date text default null, ");
        // The column list above is what rebuildBookTitleVolumeTable recreates. A column defined
        // here but missing from its sbFields gets its default value on that rebuild instead of the
        // old data.
        sb.append(" primary key(title_id,vol_no) ");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * しおりテーブル作成.
     */
    private void createBookmarksTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table bookmarks (");
        // AUTOINCREMENT makes SQLite hand out ever-increasing ids and never reuse the id of a
        // deleted bookmark.
        sb.append("bookmark_id integer primary key autoincrement, ");
        sb.append("title_id text , ");
        sb.append("vol_no text , ");
        sb.append("contents_id text not null, ");
        sb.append("bookmark_name text not null, ");
        sb.append("ratio text, ");
        sb.append("offset text, ");
        sb.append("page_no text, ");
        sb.append("text_head text, ");
        sb.append("lastupdate text, ");
        sb.append("flow_id INTEGER,");
        sb.append("flowIndex INTEGER,");
        sb.append("revision INTEGER default 0,");
        sb.append("change_flg text default '0'");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * (non-Javadoc).
     *
     * @see SQLiteOpenHelper
     * #onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For each version from oldVersion up to newVersion - 1, the matching case applies the
        // step that moves the schema past that version, so steps run in ascending order. For
        // example, oldVersion 66 and newVersion 70 run the 66, 67, 68 and 69 steps. Versions
        // without a case, including any below 65, do nothing.
        database = db;
        database.beginTransaction();
        try {
            // The old version is saved to preferences before the steps run; this write is not part
            // of the database transaction.
            AndroidPreferenceManager.setDatabaseVersion(context, oldVersion);
            for (int version = oldVersion; version < newVersion; version++) {
                AndroidPreferenceManager.setDatabaseVersion(context, oldVersion);
                // 各バージョンからのアップデート処理を順に実行する
                switch (version) {
                    case 65:
                        addDownloadStartDateColumns(database);
                        break;
                    case 66:
                        migrateAccountPreferencesAndAddColumns(database);
                        break;
                    case 67:
                        // ガイド表示確認用のフラグをセットする。
                        setGuidanceFlag();
                        break;
                    case 68:
                        // 読後ガイドレビュー表示フラグテーブルを削除する。
                        dropAfterReadingGuidanceTable(database);
                        break;
                    case 69:
                        rebuildBookTitleVolumeTable(database);
                        break;
                    case 70:
                        clearLocalPreferences();
                        break;
                    case 71:
                        // This step rethrows SQL errors, which rolls back the table changes of
                        // every step run in this call. Preference changes made by earlier steps
                        // remain.
                        resetDownloadStatusForDotbook(database);
                        break;
                    default:
                        break;
                }
            }
            // Reached only if every step returned normally. Otherwise the finally block ends the
            // transaction without success and the exception reaches the caller.
            database.setTransactionSuccessful();
        } finally {
            if ((database != null) && database.inTransaction()) {
                database.endTransaction();
            }
        }
    }
}
