/*
 * Parcelable record of a downloadable book (title, author, size, pages, sort position, volume,
 * timestamps, status, downloaded flag) that is also read as a reading-book row. writeToParcel and
 * CREATOR.createFromParcel move the same ten values in one order, so a change to one must be made
 * to the other at the same position. displayMode and defaultSort are left out of the parcel, so a
 * copy keeps their defaults "0" and "3". The package-level assign helpers set the same fields as
 * the setters, and assignDownloaded is the only setter for the flag.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadRecord implements Parcelable, AdapterCallback {

    /** 書籍タイトル */
    private String title = null;

    /** 著者 */
    private String author = null;

    /** ファイルサイズ */
    private long fileSize = 0l;

    /** ページ数 */
    private int pageCount = 0;

    /** ボリューム */
    private int volume = 0;

    /** ソート順序 */
    private int sortOrder = 0;

    /** コンテンツ登録タイミング */
    private long addedAt = 0l;

    /** コンテンツ更新タイミング */
    private long modifiedAt = 0l;

    /** ステータス */
    private int status = 0;

    /** 表示方法の設定 */
    private String displayMode = "0";

    /** デフォルトの並び替え条件 */
    private String defaultSort = "3";

    /** 書籍がマイ本棚にダウンロードしているかどうか */
    private boolean downloaded = false;

    /** Parcelable生成Creator */
    public static final Parcelable.Creator<DownloadRecord> CREATOR = new Parcelable.Creator<DownloadRecord>() {

        /**
         * インスタンスを作成する。
         *
         * @param input Parcel
         * @return ダウンロード記録
           */
        public DownloadRecord createFromParcel(Parcel input) {

            // A fresh instance has the field defaults, so only the values read below differ from
            // them.
            DownloadRecord item = new DownloadRecord();

            // Reads title, author, sortOrder, volume, fileSize, pageCount, addedAt, modifiedAt,
            // status, downloaded; each read must match the type of its write, readInt for writeInt
            // and readLong for writeLong, or every later value shifts.
            item.title = input.readString();
            item.author = input.readString();
            item.sortOrder = input.readInt();
            item.volume = input.readInt();
            item.fileSize = input.readLong();
            item.pageCount = input.readInt();
            item.addedAt = input.readLong();
            item.modifiedAt = input.readLong();
            item.status = input.readInt();
            // The flag travels as an int: 1 gives true, and any other value, such as 0, gives
            // false.
            if (input.readInt() == 1) {
                item.downloaded = true;
            } else {
                item.downloaded = false;
            }

            return item;
        }

        /**
         * ダウンロード記録配列を作成する。
         *
         * @param size 要素数
         * @return ダウンロード記録配列
         */
        public DownloadRecord[] newArray(int size) {

            return new DownloadRecord[size];
        }
    };

    /** コンストラクタ */
    public DownloadRecord() {

    }

    /**
     * コンテンツタイプを取得する。
     *
     * @return コンテンツタイプ
     */
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public long getAddedAt() {
        return addedAt;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Package-level static setter; the other assign methods do the same for their own field.
     */
    static void assignAddedAt(DownloadRecord myParcelable, long l) {
        myParcelable.addedAt = l;
    }

    static void assignModifiedAt(DownloadRecord myParcelable, long l) {
        myParcelable.modifiedAt = l;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * 並び順を設定する。
     *
     * @param sortOrder 並び順
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * コンテンツ登録タイミングを設定する。
     *
     * @param addedAt コンテンツ登録タイミング
     */
    public void setAddedAt(long addedAt) {
        // Any long is stored; 0 is the initial value.
        this.addedAt = addedAt;
    }

    /**
     * コンテンツ更新タイミングを設定する。
     *
     * @param modifiedAt コンテンツ更新タイミング
     */
    public void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /**
     * デフォルトの並び順を設定する。
     *
     * @param defaultSort 並び順
     */
    public void setDefaultSort(String defaultSort) {
        // defaultSort is not written to a Parcel, so this value is lost when the record crosses
        // one.
        this.defaultSort = defaultSort;
    }

    /**
     * ボリュームを設定する。
     *
     * @param volume ボリューム
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * ファイルサイズを設定する。
     *
     * @param fileSize ファイルサイズ
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * ファイルサイズを取得する。
     *
     * @return ファイルサイズ
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * ページ数を設定する。
     *
     * @param pageCount ページ数
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * ページ数を取得する。
     *
     * @return ページ数
     */
    public int getPageCount() {
        return pageCount;
    }

    static void assignSortOrder(DownloadRecord myParcelable, int i) {
        myParcelable.sortOrder = i;
    }

    static void assignVolume(DownloadRecord myParcelable, int i) {
        myParcelable.volume = i;
    }

    /**
     * ステータスを設定する。
     *
     * @param status ステータス
     */
    public void setStatus(int status) {
        // Stored as given; the status codes are not checked here.
        this.status = status;
    }

    /**
     * ステータスを取得する。
     *
     * @return ステータス
     */
    public int getStatus() {
        return status;
    }

    /**
     * 書籍タイトルを設定する。
     *
     * @param title 書籍タイトル
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 著者を設定する。
     *
     * @param author 著者
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * No public setter: only assignDownloaded and createFromParcel change it, so a new record
     * reports false.
     */
    public boolean isDownloaded() {
        return downloaded;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    static void assignFileSize(DownloadRecord myParcelable, long l) {
        myParcelable.fileSize = l;
    }

    static void assignPageCount(DownloadRecord myParcelable, int i) {
        myParcelable.pageCount = i;
    }

    static void assignStatus(DownloadRecord myParcelable, int i) {
        myParcelable.status = i;
    }

    static void assignDownloaded(DownloadRecord myParcelable, boolean downloaded) {
        myParcelable.downloaded = downloaded;
    }

    static void assignTitle(DownloadRecord myParcelable, String s) {
        myParcelable.title = s;
    }

    static void assignAuthor(DownloadRecord myParcelable, String s) {
        myParcelable.author = s;
    }

    /**
     * flags is not used; the write order is the one createFromParcel reads.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(title);
        parcel.writeString(author);
        parcel.writeInt(sortOrder);
        parcel.writeInt(volume);
        parcel.writeLong(fileSize);
        parcel.writeInt(pageCount);
        parcel.writeLong(addedAt);
        parcel.writeLong(modifiedAt);
        parcel.writeInt(status);
        // The boolean is written as 1 or 0, which createFromParcel turns back into a boolean.
        parcel.writeInt(downloaded ? 1 : 0);
    }

    // As a reading_book row (BookmarkStore): title_id in title, vol_id in author, nowpage in
    // volume, maxpage in sortOrder.

    public String getTitle_id() {
        // title_id is kept in title, so setTitle also sets it.
        return title;
    }

    /**
     * vol_id is kept in author, so setAuthor sets it.
     */
    public String getVol_id() {
        return author;
    }

    /**
     * nowpage is kept in volume; for example setVolume(12) makes getNowpage return 12.
     */
    public int getNowpage() {
        return volume;
    }

    /**
     * maxpage is kept in sortOrder, so setSortOrder sets it.
     */
    public int getMaxpage() {
        return sortOrder;
    }
}
