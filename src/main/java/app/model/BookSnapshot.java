/*
 * Serializable snapshot of a PurchaseItem: the constructor copies each value into a renamed field,
 * and with no setters the snapshot keeps those values afterwards. Two getter sets read the same
 * fields, one under book names and one under the PurchaseItem names, so code written against
 * either naming can read it. Some names cross over, so check the mapping before using a getter.
 */
package app.model;

import java.io.Serializable;

public class BookSnapshot implements Serializable {

    /**
     * 書籍ID
     */
    private String id;

    /**
     * タイトル
     */
    private String headline;

    /**
     * タイトルヨミ
     */
    private String caption;

    /**
     * 表紙画像パス
     */
    private String coverPath;

    /**
     * 著者
     */
    private String author;

    /**
     * 出版社
     */
    private String publisher;

    /**
     * ページ数
     */
    private Integer pageCount;


    /** 巻数 */
    private Integer volume;

    /**
     * 評価
     */
    private double rating;

    /**
     * ファイルサイズ
     */
    private long sizeBytes;

    /**
     * 閲覧履歴
     */
    private long sortKey;

    /**
     * 更新時間
     */
    private long modifiedAt;

    /**
     * 作成時間
     */
    private long createdAt;

    /**
     * 表示順位
     */
    private Integer rank;


    /** 既読順 */
    private Integer seriesNo;
    /**
     * Copied unchanged and read back only through getImageUrl.
     */
    private String imageUrl;

    /**
     * purchaseItem must not be null, as its getters are called directly; boxed values such as rank
     * may still be null and are stored as is.
     */
    public BookSnapshot(PurchaseItem purchaseItem) {
        id = purchaseItem.getTitle();
        rank = purchaseItem.getQuantity();
        headline = purchaseItem.getCode();
        // caption and publisher both take getCreatedAt, so they always hold the same string.
        caption = purchaseItem.getCreatedAt();
        coverPath = purchaseItem.getNote();
        sizeBytes = purchaseItem.getStartTime();
        modifiedAt = purchaseItem.getEndTime();
        createdAt = purchaseItem.getDuration();
        sortKey = purchaseItem.getSize();
        author = purchaseItem.getCategory();
        rating = purchaseItem.getPrice();
        pageCount = purchaseItem.getMinAge();
        volume = purchaseItem.getMaxAge();
        publisher = purchaseItem.getCreatedAt();
        seriesNo = purchaseItem.getRating();
        imageUrl = purchaseItem.getImageUrl();
    }

    /**
     * Holds PurchaseItem.getRating; getRating here returns a different value, the one from
     * PurchaseItem.getPrice.
     */
    public Integer getSeriesNo() {
        return seriesNo;
    }

    public long getSortKey() {
        return sortKey;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public Integer getRank() {
        return rank;
    }

    public long getModifiedAt() {
        return modifiedAt;
    }

    public String getCoverPath() {
        return coverPath;
    }

    /**
     * Returns the value copied from PurchaseItem.getPrice, also exposed as getPrice.
     */
    public double getRating() {
        return rating;
    }

    public Integer getVolume() {
        return volume;
    }

    /**
     * Returns the value from PurchaseItem.getDuration, not PurchaseItem.getCreatedAt; that string
     * is in caption and publisher.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    public String getAuthor() {
        return author;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getHeadline() {
        return headline;
    }

    // The PurchaseItem names of the values copied in the constructor.

    public Integer getQuantity() {
        return rank;
    }

    public String getTitle() {
        return id;
    }

    public String getCode() {
        return headline;
    }

    /**
     * Returns sizeBytes, which came from PurchaseItem.getStartTime, so getStartTime and
     * getSizeBytes give the same number.
     */
    public long getStartTime() {
        return sizeBytes;
    }

    public String getNote() {
        return coverPath;
    }

    public long getEndTime() {
        return modifiedAt;
    }

    public long getDuration() {
        return createdAt;
    }

    public long getSize() {
        return sortKey;
    }

    public String getCategory() {
        return author;
    }

    public double getPrice() {
        return rating;
    }

    public Integer getMinAge() {
        return pageCount;
    }

    public Integer getMaxAge() {
        return volume;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
