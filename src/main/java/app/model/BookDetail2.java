/*
 * Holds one volume's data as plain mutable properties, with no checks, conversion or copying in
 * any getter or setter. Every reference field starts null and dispOrder starts at 0 until its
 * setter runs. Values such as fileSize, volumeCount and the open, close and campaign dates are
 * kept as unparsed strings. pageNum, restrictNum, hasSeries and lastModifiedTime are boxed, so
 * they can be absent. purchaseDate and disposeDate keep the java.sql.Date object handed in, and
 * getTitleCode and getVolumeCode read the same fields as getTitleId and getVolNo.
 */
package app.model;

import jp.telbevo.reader.common.enumeration.ContentFormat;

/**
 * One title volume as the store API returns it (history, title volumes, recommend and free lists).
 */
public class BookDetail2 implements BookItem {
    private String titleId;
    private String volNo;
    /**
     * Primitive, so an order never set reads as 0 and cannot be told apart from an explicit 0.
     */
    private int dispOrder;
    private String titleName;
    private String titleKana;
    private String titleVolName;
    private String authorName;
    private String authorNameKana;
    private String hasSample;
    private String contentsId;
    /**
     * Held as text; nothing here checks that it is numeric, so a caller that parses it must handle
     * NumberFormatException.
     */
    private String fileSize;
    /**
     * Null until setFormat runs, so a switch on it or a call on it must check for null first.
     */
    private ContentFormat format;
    /**
     * Boxed Long, null when unset; unboxing it to long for arithmetic or comparison then throws
     * NullPointerException.
     */
    private Long lastModifiedTime;
    private String volumeTitle;
    private String volName;
    private String publisherName;
    private String genreName;
    private String subGenreName;
    private String imageUrl;
    private String openDate;
    private String readExpiration;
    private String publishType;
    private String supported;
    /**
     * Boxed like restrictNum and hasSeries, so null means the value was never set, as distinct
     * from 0.
     */
    private Integer pageNum;
    private Integer restrictNum;
    private String closeDate;
    private String lastModified;
    private String purchaseInfoId;
    /**
     * java.sql.Date is mutable, and the setter keeps the caller's own object, so a later change to
     * that object shows through here; disposeDate behaves the same way.
     */
    private java.sql.Date purchaseDate;
    private String orderGroup;
    private Integer hasSeries;
    private String relatedPayTitleId;
    private String caption;
    private String startAt;
    private String endAt;
    private String campaignEnd;
    /**
     * Text like fileSize; a reader that needs a count must parse it and handle a null or
     * non-numeric value.
     */
    private String volumeCount;
    private java.sql.Date disposeDate;

    /** Same as getTitleId. */
    public String getTitleCode() {
        return titleId;
    }

    /** Same as getVolNo. */
    public String getVolumeCode() {
        return volNo;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getVolNo() {
        return volNo;
    }

    public void setVolNo(String volNo) {
        this.volNo = volNo;
    }

    public int getDispOrder() {
        return dispOrder;
    }

    public void setDispOrder(int dispOrder) {
        this.dispOrder = dispOrder;
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public String getTitleKana() {
        return titleKana;
    }

    public void setTitleKana(String titleKana) {
        this.titleKana = titleKana;
    }

    public String getTitleVolName() {
        return titleVolName;
    }

    public void setTitleVolName(String titleVolName) {
        this.titleVolName = titleVolName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorNameKana() {
        return authorNameKana;
    }

    public void setAuthorNameKana(String authorNameKana) {
        this.authorNameKana = authorNameKana;
    }

    public String getHasSample() {
        return hasSample;
    }

    public void setHasSample(String hasSample) {
        this.hasSample = hasSample;
    }

    public String getContentsId() {
        return contentsId;
    }

    public void setContentsId(String contentsId) {
        this.contentsId = contentsId;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public ContentFormat getFormat() {
        return format;
    }

    public void setFormat(ContentFormat format) {
        this.format = format;
    }

    public Long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Accepts null, which makes getLastModifiedTime report no time again.
     */
    public void setLastModifiedTime(Long lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getVolumeTitle() {
        return volumeTitle;
    }

    public void setVolumeTitle(String volumeTitle) {
        this.volumeTitle = volumeTitle;
    }

    public String getVolName() {
        return volName;
    }

    public void setVolName(String volName) {
        this.volName = volName;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getGenreName() {
        return genreName;
    }

    public void setGenreName(String genreName) {
        this.genreName = genreName;
    }

    public String getSubGenreName() {
        return subGenreName;
    }

    public void setSubGenreName(String subGenreName) {
        this.subGenreName = subGenreName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOpenDate() {
        return openDate;
    }

    public void setOpenDate(String openDate) {
        this.openDate = openDate;
    }

    public String getReadExpiration() {
        return readExpiration;
    }

    public void setReadExpiration(String readExpiration) {
        this.readExpiration = readExpiration;
    }

    public String getPublishType() {
        return publishType;
    }

    public void setPublishType(String publishType) {
        this.publishType = publishType;
    }

    public String getSupported() {
        return supported;
    }

    public void setSupported(String supported) {
        this.supported = supported;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * May return null; comparing it with an int unboxes it and throws when it is null.
     */
    public Integer getRestrictNum() {
        return restrictNum;
    }

    public void setRestrictNum(Integer restrictNum) {
        this.restrictNum = restrictNum;
    }

    public String getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(String closeDate) {
        this.closeDate = closeDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getPurchaseInfoId() {
        return purchaseInfoId;
    }

    public void setPurchaseInfoId(String purchaseInfoId) {
        this.purchaseInfoId = purchaseInfoId;
    }

    /**
     * Returns the stored object itself, not a copy, so a caller that modifies it changes this
     * record.
     */
    public java.sql.Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(java.sql.Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public String getOrderGroup() {
        return orderGroup;
    }

    public void setOrderGroup(String orderGroup) {
        this.orderGroup = orderGroup;
    }

    /**
     * Null when never set; a comparison such as getHasSeries() == 1 unboxes it and throws
     * NullPointerException in that case.
     */
    public Integer getHasSeries() {
        return hasSeries;
    }

    public void setHasSeries(Integer hasSeries) {
        this.hasSeries = hasSeries;
    }

    public String getRelatedPayTitleId() {
        return relatedPayTitleId;
    }

    public void setRelatedPayTitleId(String relatedPayTitleId) {
        this.relatedPayTitleId = relatedPayTitleId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getStartAt() {
        return startAt;
    }

    public void setStartAt(String startAt) {
        this.startAt = startAt;
    }

    public String getEndAt() {
        return endAt;
    }

    public void setEndAt(String endAt) {
        this.endAt = endAt;
    }

    public String getCampaignEnd() {
        return campaignEnd;
    }

    public void setCampaignEnd(String campaignEnd) {
        this.campaignEnd = campaignEnd;
    }

    public String getVolumeCount() {
        return volumeCount;
    }

    public void setVolumeCount(String volumeCount) {
        this.volumeCount = volumeCount;
    }

    /**
     * Same sharing as getPurchaseDate: the caller receives the very object given to
     * setDisposeDate.
     */
    public java.sql.Date getDisposeDate() {
        return disposeDate;
    }

    public void setDisposeDate(java.sql.Date disposeDate) {
        this.disposeDate = disposeDate;
    }
}
