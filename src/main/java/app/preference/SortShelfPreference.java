/*
 * Holds the sort selection for four shelf lists as plain int codes in one shared instance backed
 * by the SORT_SHELF_PREFERNCE file. load copies the stored codes into fields, falling back to 1
 * for three lists and 13 for the downloaded-books list. Each setter updates its field and writes
 * and commits it immediately. reset writes the same defaults to the file but leaves the fields as
 * they were, so call load after reset to see them.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;

/**
 * SortShelf保存情報
 *
 */
public class SortShelfPreference {
    /**
     * Created eagerly and never set to null here, so the null check in getInstance does not
     * trigger.
     */
    private static SortShelfPreference instance = new SortShelfPreference();

    /** 作家・タグ/号別 */
    private int searchShelfSort = 0x01;
    /** ダウンロード済み作品一覧 */
    private int downloadedBooksSort = 13;
    /** 作品追加 */
    private int addBooksSort = 0x01;
    /** ブックマーク */
    private int bookmarkShelfSort = 0x01;

    private SortShelfPreference() {
        // 外部から呼べないようにする
        super();
    }

    public static SortShelfPreference getInstance() {
        if (instance == null) {
            instance = new SortShelfPreference();
        }
        return instance;
    }

    /**
     * Each key shares its default with the field initialiser and with reset, so an empty file
     * gives the same values as a fresh instance: 1, 13, 1 and 1.
     */
    public void load() {
        this.searchShelfSort = BLPreferenceManager.getInstance().getInt2("sort_search_shelf", 0x01, PrefFileType.SORT_SHELF_PREFERNCE);
        this.downloadedBooksSort = BLPreferenceManager.getInstance().getInt2("sort_downloaded_books", 13, PrefFileType.SORT_SHELF_PREFERNCE);
        this.addBooksSort = BLPreferenceManager.getInstance().getInt2("sort_add_books", 0x01, PrefFileType.SORT_SHELF_PREFERNCE);
        this.bookmarkShelfSort = BLPreferenceManager.getInstance().getInt2("sort_bookmark_shelf", 0x01, PrefFileType.SORT_SHELF_PREFERNCE);
    }

    /**
     * Getters return the cached field and never read the file, so they show the initialiser values
     * until load or a setter runs.
     */
    public int getAddBooksSort() {
        return this.addBooksSort;
    }

    public int getBookmarkShelfSort() {
        return this.bookmarkShelfSort;
    }

    public int getDownloadedBooksSort() {
        return this.downloadedBooksSort;
    }

    public int getSearchShelfSort() {
        return this.searchShelfSort;
    }

    /**
     * All four writes go out in one commit, and the cached fields stay untouched until load runs.
     */
    public void reset() {
        // 既定設定
        BLPreferenceManager.getInstance().putInt("sort_search_shelf", 0x01, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putInt("sort_downloaded_books", 13, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putInt("sort_add_books", 0x01, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().putInt("sort_bookmark_shelf", 0x01, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SORT_SHELF_PREFERNCE);
    }

    /**
     * Any int is accepted and stored without checks; the three setters below follow the same
     * pattern.
     */
    public void setAddBooksSort(int addBooksSort) {
        this.addBooksSort = addBooksSort;
        // 保存する
        BLPreferenceManager.getInstance().putInt("sort_add_books", this.addBooksSort, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SORT_SHELF_PREFERNCE);
    }

    public void setBookmarkShelfSort(int bookmarkShelfSort) {
        this.bookmarkShelfSort = bookmarkShelfSort;
        // 保存する
        BLPreferenceManager.getInstance().putInt("sort_bookmark_shelf", this.bookmarkShelfSort, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SORT_SHELF_PREFERNCE);
    }

    public void setDownloadedBooksSort(int downloadedBooksSort) {
        this.downloadedBooksSort = downloadedBooksSort;
        // 保存する
        BLPreferenceManager.getInstance().putInt("sort_downloaded_books", this.downloadedBooksSort, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SORT_SHELF_PREFERNCE);
    }

    public void setSearchShelfSort(int searchShelfSort) {
        this.searchShelfSort = searchShelfSort;
        // 保存する
        BLPreferenceManager.getInstance().putInt("sort_search_shelf", this.searchShelfSort, PrefFileType.SORT_SHELF_PREFERNCE);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SORT_SHELF_PREFERNCE);
    }
}
