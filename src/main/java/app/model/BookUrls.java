/*
 * Holds the URLs of one store title (cover, sample, detail, download) with its title ID, last
 * volume number and open date, all stored and returned as given. The four URL fields start as "",
 * so their getters return empty strings until set, while the other three start null.
 */
package app.model;

public class BookUrls implements AdapterCallback {
    /**
     * No initializer, so getTitleId, getLastVolNo and getOpenDate return null until their setters
     * run.
     */
    private String titleId;
    private String lastVolNo;
    private String openDate;

    /** 表紙画像URLアドレス */
    private String coverUrl = "";

    /** 立ち読みURLアドレス */
    private String sampleUrl="";

    /** 詳細のURLアドレス */
    private String detailUrl="";

    /** ダウンロードURLアドレス */
    private String downloadUrl = "";

    /**
     * 詳細情報URLを取得する。
     *
     * @return 詳細情報URL
     */
    public String getDetailUrl() {
        return detailUrl;
    }

    /**
     * ダウンロードURLを取得する。
     *
     * @return ダウンロードURL
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * 立ち読みURLを取得する。
     *
     * @return 立ち読みURL
     */
    public String getSampleUrl() {
        return sampleUrl;
    }

    /**
     * 書影画像URLを取得する。
     *
     * @return 書影画像URL
     */
    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * 詳細情報URLを設定する。
     *
     * @param detailUrl 詳細情報URL
     */
    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    /**
     * ダウンロードURLを設定する。
     *
     * @param downloadUrl ダウンロードURL
     */
    public void setDownloadUrl(String downloadUrl) {
        // null is stored as given, replacing the "" default.
        this.downloadUrl = downloadUrl;
    }

    /**
     * 立ち読みURLを設定する。
     *
     * @param sampleUrl 立ち読みURL
     */
    public void setSampleUrl(String sampleUrl) {
        this.sampleUrl = sampleUrl;
    }

    /**
     * 書影画像URLを設定する。
     *
     * @param coverUrl 書影画像URL
     */
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    // Store API fields (StoreApiClient).

    public void setImageUrl(String value) {
        // Writes coverUrl, the same field as setCoverUrl, so getCoverUrl returns it and the later
        // call wins.
        this.coverUrl = value;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getLastVolNo() {
        return lastVolNo;
    }

    public void setLastVolNo(String lastVolNo) {
        this.lastVolNo = lastVolNo;
    }

    public String getOpenDate() {
        return openDate;
    }

    public void setOpenDate(String openDate) {
        // Stored unparsed; no date format is checked.
        this.openDate = openDate;
    }
}
