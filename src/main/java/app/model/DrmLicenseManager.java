/*
 * A mutable record of one book's catalogue, file, purchase and reading values, read and written
 * only through getters and setters with no checks or links between fields. Its behaviour comes
 * from two places. The constructor's starting values decide what each getter returns before
 * anything is set. setPrice is the one setter that calls a method on its argument. The class
 * implements AdapterCallback, so it can be passed wherever that type is expected.
 */
package app.model;

import java.sql.Date;
import java.util.ArrayList;

import jp.telbevo.reader.common.enumeration.ContentFormat;

public class DrmLicenseManager implements AdapterCallback {

    private String publisherName;
    private String thumbnailUrl;
    private String coverImageUrl;
    private String authorName;
    private int pageCount;
    private String title;
    private String subtitle;
    /**
     * publishDate and lastReadDate are both java.sql.Date, not java.util.Date, so callers must
     * pass that subclass.
     */
    private Date publishDate;
    private String isbn;
    private String seriesId;
    private ArrayList categories;
    private int rank;
    private String genre;
    private String description;
    private String synopsis;
    private String language;
    private String format;
    private String fileUrl;
    private String checksum;
    private String drmType;
    private String copyright;
    private String keywords;
    private String series;
    private String version;
    private String purchaseId;
    private int volumeNumber;
    private String encoding;
    private String price;
    private String promoFlag;
    private String readingDate;
    private int readingProgress;
    private String bookmarkPosition;
    private ContentFormat fileType;
    private Long bookId;
    private Date lastReadDate;

    /**
     * Most text fields start empty, but thumbnailUrl, isbn, seriesId, bookmarkPosition, categories
     * and both dates start null. Their getters can return null while the others return an empty
     * string. rank starts at -1, pageCount, volumeNumber and readingProgress at 0, and version at
     * "1".
     */
    public DrmLicenseManager() {
        publisherName = "";
        thumbnailUrl = null;
        coverImageUrl = "";
        authorName = "";
        pageCount = 0;
        title = "";
        subtitle = "";
        publishDate = null;
        isbn = null;
        seriesId = null;
        categories = null;
        rank = -1;
        genre = "";
        description = "";
        synopsis = "";
        language = "";
        format = "";
        fileUrl = "";
        checksum = "";
        drmType = "";
        copyright = "";
        keywords = "";
        series = "";
        version = "1";
        purchaseId = "";
        volumeNumber = 0;
        encoding = "";
        price = "";
        promoFlag = "";
        readingDate = "";
        readingProgress = 0;
        bookmarkPosition = null;
        // fileType starts as UNDEFINED rather than null, so getFileType returns a constant until
        // set.
        fileType = ContentFormat.UNDEFINED;
        // bookId starts at the shared DownloadEntry.DEFAULT_DATE constant, not null, but since the
        // field is a Long, setBookId may still store null.
        bookId = DownloadEntry.DEFAULT_DATE;
        lastReadDate = null;
    }

    /**
     * Returns null until setThumbnailUrl is called, whereas getCoverImageUrl starts as an empty
     * string.
     */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getGenre() {
        return genre;
    }

    public String getLanguage() {
        return language;
    }

    public String getFormat() {
        return format;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(String price) {
        // toString on a String returns the same value, so this stores the argument. A null price
        // throws NullPointerException here, unlike every other setter in this class, which stores
        // null as given.
        this.price = price.toString();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSynopsis(String synopsis) {
        this.synopsis = synopsis;
    }

    public void setFileType(ContentFormat fileType) {
        this.fileType = fileType;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setLastReadDate(Date lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setReadingProgress(int readingProgress) {
        this.readingProgress = readingProgress;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public void setSeriesId(String seriesId) {
        this.seriesId = seriesId;
    }

    public void setPromoFlag(String promoFlag) {
        this.promoFlag = promoFlag;
    }

    public void setReadingDate(String readingDate) {
        this.readingDate = readingDate;
    }

    public void setVolumeNumber(int volumeNumber) {
        this.volumeNumber = volumeNumber;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setPublishDate(Date publishDate) {
        this.publishDate = publishDate;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getTitle() {
        return title;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public String getDescription() {
        return description;
    }

    public void setBookmarkPosition(String bookmarkPosition) {
        this.bookmarkPosition = bookmarkPosition;
    }

    public String getPrice() {
        return price;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public void setDrmType(String drmType) {
        this.drmType = drmType;
    }

    public ContentFormat getFileType() {
        return fileType;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * The field is a Long, so this can return null if a caller stored null; unbox the result only
     * after a check.
     */
    public Long getBookId() {
        return bookId;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * Null until set; like getPublishDate, it returns the stored java.sql.Date instance itself, so
     * changing that object alters this record.
     */
    public Date getLastReadDate() {
        return lastReadDate;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getSeries() {
        return series;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Starts at 0; the class puts no bound on the value.
     */
    public int getReadingProgress() {
        return readingProgress;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getPromoFlag() {
        return promoFlag;
    }

    public String getReadingDate() {
        return readingDate;
    }

    public int getVolumeNumber() {
        return volumeNumber;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public Date getPublishDate() {
        return publishDate;
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * Starts null, unlike readingDate, which starts empty.
     */
    public String getBookmarkPosition() {
        return bookmarkPosition;
    }

    public String getIsbn() {
        return isbn;
    }

    /**
     * No setter in this class assigns encoding, so this returns the constructor's empty string.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Returns -1 until setRank is called, so callers can tell an unset rank from 0.
     */
    public int getRank() {
        return rank;
    }

    /**
     * Starts as "1" rather than empty, so an unset record still reports that version string.
     */
    public String getVersion() {
        return version;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }
}
