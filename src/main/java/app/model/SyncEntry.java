package app.model;

import jp.telbevo.reader.common.enumeration.ContentFormat;

import java.io.Serializable;

/**
 * Serializable sync state for one book. Enum fields such as syncState and saleKind are serialized
 * by constant name, so renaming a constant breaks reading previously stored data.
 */
public class SyncEntry implements Serializable {

    /** モード */
    public enum SellMode {
        /** 販売 */
        SELL,
        /** サンプル */
        SAMPLE
    }

    /** 同期設定状態 */
    public enum SyncState {
        /** 未登録 */
        NOT_REGISTERED,
        /** 同期ON */
        SYNC_ON,
        /** 同期OFF */
        SYNC_OFF
    }


    /** 書籍ID */
    private String bookId = null;
    /** サーバー側ステータス */
    private int mode = SellMode.SELL.ordinal();
    /** タイトル */
    private String title = "";
    /** 電子書籍ファイルパス */
    private String path = "";
    /** 電子書籍ファイルパス（ローカル） */
    private String localPath = "";
    /** フォルダ */
    private String folderName = "";
    /** 最終ページ */
    private int lastPage = -1;
    /** 最大ページ */
    private int maxPage = -1;
    /** ダウンロードタスクのプレフィクス */
    private String prefix = "01";
    /** ダウンロードタスクのプレフィクス, URL再取得用 */
    private String altPath = "02";

    /**
     * Both counters start at 0; setters accept any int, including negatives.
     */
    private int syncCount = 0;
    private int failCount = 0;


    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /** 保留中のタスクの数 */
    private int pendingCount = 0;

    /**
     * Takes a SellMode ordinal: SELL is 0 and SAMPLE is 1. Reordering the SellMode constants
     * changes what stored values mean.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }


    /** 配布種類 */
    private ContentFormat saleKind = ContentFormat.UNDEFINED;

    /** 同期トークン */
    private String syncToken = "";


    /** 同期設定状態 */
    private SyncState syncState = SyncState.NOT_REGISTERED;

    /** メモ */
    private String memo = "";
    /** 読書終了日時. */
    private String endDate = "";

    /**
     * Accepts null, which replaces the NOT_REGISTERED default.
     */
    public void setSyncState(SyncState syncState) {
        this.syncState = syncState;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 書籍IDを設定する。
     *
     * @param bookId 書籍ID
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    /**
     * 電子書籍ファイルパスを設定する。
     *
     * @param path 電子書籍ファイルパス
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * メモを取得する。
     *
     * @return メモ
     */
    public String getMemo() {
        return memo;
    }

    /**
     * 同期リトライカウントを取得する。
     *
     * @return 同期リトライカウント
     */
    public int getSyncCount() {
        return syncCount;
    }

    /**
     * 同期トークンを取得する。
     *
     * @return 同期トークン
     */
    public String getSyncToken() {
        return syncToken;
    }

    /**
     * 配布種類を取得する。
     *
     * @return 配布種類
     */
    public ContentFormat getSaleKind() {
        // Starts as ContentFormat.UNDEFINED until setSaleKind is called.
        return saleKind;
    }

    /**
     * 同期APIエラーエントリーの数を取得する。
     *
     * @return 同期APIエラーエントリーの数
     */
    public int getFailCount() {
        return failCount;
    }

    /**
     * 同期APIの保留中エントリーの数を取得する。
     *
     * @return 同期APIの保留中エントリーの数
     */
    public int getPendingCount() {
        return pendingCount;
    }

    /**
     * ダウンロードタスクのプレフィクス, URL再取得用を取得する。
     *
     * @return ダウンロードタスクのプレフィクス
     */
    public String getAltPath() {
        return altPath;
    }

    /**
     * フォルダ名を取得する。
     *
     * @return フォルダ名
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     * 最後のページを取得する。
     *
     * @return 最後のページ
     */
    public int getLastPage() {
        // lastPage and maxPage both start at -1 until set.
        return lastPage;
    }

    /**
     * 最大ページ数を取得する。
     *
     * @return 最大ページ数
     */
    public int getMaxPage() {
        return maxPage;
    }

    /**
     * 電子書籍ファイルパス(ローカル)を取得する。
     *
     * @return 電子書籍ファイルパス(ローカル)
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Defaults to "01"; altPath defaults to "02".
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * サーバーモードを取得する。
     *
     * @return サーバーモード
     */
    public int getMode() {
        return mode;
    }

    /**
     * 同期ステータスを取得する。
     *
     * @return 同期ステータス
     */
    public SyncState getSyncState() {
        // Starts as NOT_REGISTERED until setSyncState is called.
        return syncState;
    }

    /**
     * タイトルを取得する。
     *
     * @return タイトル
     */
    public String getTitle() {
        return title;
    }

    /**
     * 書籍IDを取得する。
     *
     * @return 書籍ID
     */
    public String getBookId() {
        // Returns null until setBookId is called, unlike path, localPath and folderName, which
        // start empty.
        return bookId;
    }

    /**
     * 電子書籍ファイルパスを取得する。
     *
     * @return 電子書籍ファイルパス
     */
    public String getPath() {
        return path;
    }

    /**
     * メモを設定する。
     *
     * @param memo メモ
     */
    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * 同期リトライカウントを設定する。
     *
     * @param syncCount 同期リトライカウント
     */
    public void setSyncCount(int syncCount) {
        // Counts are stored as given; nothing in this class increments them.
        this.syncCount = syncCount;
    }

    /**
     * 同期トークンを設定する。
     *
     * @param syncToken 同期トークン
     */
    public void setSyncToken(String syncToken) {
        this.syncToken = syncToken;
    }

    /**
     * コンテンツ種類を設定する。
     *
     * @param saleKind コンテンツ種類
     */
    public void setSaleKind(ContentFormat saleKind) {
        this.saleKind = saleKind;
    }

    /**
     * エラー回数を設定する。
     *
     * @param failCount エラー回数
     */
    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * 保留中エントリーの数を設定する。
     *
     * @param pendingCount 保留中エントリーの数
     */
    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * フォルダ名を設定する。
     *
     * @param folderName フォルダ名
     */
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * 最後に読んだページを設定する。
     *
     * @param lastPage 最後に読んだページ
     */
    public void setLastPage(int lastPage) {
        // No check ties lastPage to maxPage; either may be set to any int.
        this.lastPage = lastPage;
    }

    /**
     * 最大ページ数を設定する。
     *
     * @param maxPage 最大ページ数
     */
    public void setMaxPage(int maxPage) {
        this.maxPage = maxPage;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
