package app.model;

import jp.telbevo.reader.common.enumeration.ContentFormat;

/**
 * 書籍詳細情報 (a title, volume or purchased book as the store API returns it).
 */
public class BookDetail2 implements AdapterCallback {
    private String titleId;
    private String volNo;
    private int dispOrder;
    private String titleName;
    private String titleKana;
    private String titleVolName;
    private String authorName;
    private String authorNameKana;
    private String hasSample;
    private String contentsId;
    private String fileSize;
    private ContentFormat format;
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
    private int pageNum;
    private int restrictNum;
    private String purchaseInfoId;
    private java.sql.Date purchaseDate;
    private java.sql.Date disposeDate;
    private String supported;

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

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getRestrictNum() {
        return restrictNum;
    }

    public void setRestrictNum(int restrictNum) {
        this.restrictNum = restrictNum;
    }

    public String getPurchaseInfoId() {
        return purchaseInfoId;
    }

    public void setPurchaseInfoId(String purchaseInfoId) {
        this.purchaseInfoId = purchaseInfoId;
    }

    public java.sql.Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(java.sql.Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    public java.sql.Date getDisposeDate() {
        return disposeDate;
    }

    public void setDisposeDate(java.sql.Date disposeDate) {
        this.disposeDate = disposeDate;
    }

    public String getSupported() {
        return supported;
    }

    public void setSupported(String supported) {
        this.supported = supported;
    }

    public String getTitleCode() {
        return titleId;
    }

    public String getVolumeCode() {
        return volNo;
    }
}
