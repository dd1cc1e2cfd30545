/*
 * Parcelable shelf record that doubles as the app update information. writeToParcel writes four
 * strings and the list, and CREATOR.createFromParcel reads them back into a new instance in that
 * order, so both must change together. Each update-named accessor, such as setLatestVersion,
 * getVersionName or getLatestVersion, is a second name for a shelf field. The two naming sets
 * therefore share every value, and the later setter wins.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ShelfInfo implements Parcelable {

    /** 本棚名 */
    private String shelfName;

    /** 本棚ID */
    private String shelfId;

    /** ソート種別 */
    private String sortKey;

    /** オーナー名 */
    private String ownerName;

    /** 書籍情報ListItemコレクション */
    private ArrayList bookIds = null;

    /** Parcelable生成Creator */
    public static final Parcelable.Creator<ShelfInfo> CREATOR = new Parcelable.Creator<ShelfInfo>() {

        /**
         * インスタンスを作成する。
         *
         * @param input Parcel
         * @return 本棚情報
           */
        public ShelfInfo createFromParcel(Parcel input) {

            // bookIds starts null here and is replaced by the list read below.
            ShelfInfo item = new ShelfInfo();

            // Strings are read in write order: shelfName, shelfId, sortKey, ownerName, then the
            // list.
            item.shelfName = input.readString();
            item.shelfId = input.readString();
            item.sortKey = input.readString();
            item.ownerName = input.readString();
            // readArrayList rebuilds Parcelable elements with BookDetail's class loader, which
            // fits the BookDetail notices kept in this list; a null list written by writeList
            // reads back as null.
            item.bookIds = input.readArrayList(BookDetail.class
                    .getClassLoader());

            return item;
        }

        /**
         * 本棚情報配列を作成する。
         *
         * @param size 要素数
         * @return 本棚情報配列
         */
        public ShelfInfo[] newArray(int size) {

            return new ShelfInfo[size];
        }
    };

    /**
     * コンテンツタイプを取得する。
     *
     * @return コンテンツタイプ
     */
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    /**
     * 本棚Nameを取得する。
     *
     * @return 本棚Name
     */
    public String getShelfName() {
        return shelfName;
    }

    /**
     * Package-level static setter; the other assign methods do the same for their field.
     */
    static void assignOwnerName(ShelfInfo myParcelable, String s) {
        myParcelable.ownerName = s;
    }

    static void assignShelfName(ShelfInfo myParcelable, String s) {
        myParcelable.shelfName = s;
    }

    static void assignBookIds(ShelfInfo myParcelable, ArrayList arraylist) {
        myParcelable.bookIds = arraylist;
    }

    static void assignSortKey(ShelfInfo myParcelable, String s) {
        myParcelable.sortKey = s;
    }

    static void assignShelfId(ShelfInfo myParcelable, String s) {
        myParcelable.shelfId = s;
    }

    /**
     * 書籍IDリストを取得する。
     *
     * @return 書籍IDリスト
     */
    public ArrayList getBookIds() {
        return bookIds;
    }

    /**
     * ソート種別を取得する。
     *
     * @return ソート種別
     */
    public String getSortKey() {
        return sortKey;
    }

    /**
     * 本棚IDを取得する。
     *
     * @return 本棚ID
     */
    public String getShelfId() {
        return shelfId;
    }

    /**
     * オーナー名を取得する。
     *
     * @return オーナー名
     */
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * オーナー名を設定する。
     *
     * @param ownerName オーナー名
     */
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * 本棚名を設定する。
     *
     * @param shelfName 本棚名
     */
    public void setShelfName(String shelfName) {
        this.shelfName = shelfName;
    }

    /**
     * 書籍IDリストを設定する。
     *
     * @param bookIds 書籍ID
     */
    public void setBookIds(ArrayList bookIds) {
        // Stores the reference itself; later changes to the caller's list show here.
        this.bookIds = bookIds;
    }

    /**
     * ソート種別を設定する。
     *
     * @param sortKey ソート種別
     */
    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * 本棚Idを設定する。
     *
     * @param shelfId 本棚Id
     */
    public void setShelfId(String shelfId) {
        this.shelfId = shelfId;
    }

    /**
     * flags is not used; the write order is the one createFromParcel reads.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(shelfName);
        parcel.writeString(shelfId);
        parcel.writeString(sortKey);
        parcel.writeString(ownerName);
        // readArrayList で読み戻せる形式で書き込む
        parcel.writeList(bookIds);
    }

    // As the app update information (StoreApiClient.getNotifications): latest_version in shelfName, update_level in shelfId, release_notes in sortKey, download_url in ownerName, the notices (BookDetail) in bookIds.

    public void setLatestVersion(String value) {
        this.shelfName = value;
    }

    /**
     * Same value as getLatestVersion and getShelfName.
     */
    public String getVersionName() {
        return this.shelfName;
    }

    public void setUpdateLevel(String value) {
        this.shelfId = value;
    }

    /**
     * Same value as getUpdateLevel and getShelfId.
     */
    public String getUpdateType() {
        return this.shelfId;
    }

    public void setReleaseNotes(String value) {
        this.sortKey = value;
    }

    /**
     * Same value as getReleaseNotes and getSortKey.
     */
    public String getDetail() {
        return this.sortKey;
    }

    public void setDownloadUrl(String value) {
        this.ownerName = value;
    }

    /**
     * Same value as getDownloadUrl and getOwnerName.
     */
    public String getUpdateCode() {
        return this.ownerName;
    }

    /**
     * Stores the list reference given; writeList later writes each element, so elements must be
     * values Parcel can write, such as BookDetail.
     */
    public void setNotifications(ArrayList value) {
        this.bookIds = value;
    }

    /**
     * Same list as getBookIds.
     */
    public ArrayList getNotifications() {
        return this.bookIds;
    }

    public String getLatestVersion() {
        return this.shelfName;
    }

    public String getUpdateLevel() {
        return this.shelfId;
    }

    public String getReleaseNotes() {
        return this.sortKey;
    }

    public String getDownloadUrl() {
        return this.ownerName;
    }
}
