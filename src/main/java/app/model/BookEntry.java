/*
 * Holds one book volume's shelf, title and download state as a Serializable bean whose fields
 * carry neutral names and are reached mostly through the alias getters and setters at the end of
 * the class, so one field answers to several names (location is read as the title id, publisher as
 * the volume number). ColumnIndex resolves a row cursor's column positions by name, and the
 * DownloadEntry constructor fills each field from a loaded entry's getters. isDownloadable and
 * isSampleReady derive availability from priority, viewerMode and sessionToken, and the
 * resolved-status getters choose between a main and a fallback ContentFormat.
 */
package app.model;

import android.database.Cursor;

import java.io.Serializable;

import jp.telbevo.reader.common.enumeration.ContentFormat;

public class BookEntry implements Serializable {
    /**
     * Contents key of the row, returned by getKey; BookEntryCache looks entries up by it, so an
     * empty value keeps an entry out of the cache.
     */
    private String titleKey = "";
    /**
     * Availability tier read by isDownloadable and isSampleReady: above 1 is always available, 1
     * depends on sample and session state, and 0 or below never is. BookEntryCache lifts a loaded
     * row's priority to this value when this one is higher.
     */
    private int priority = 1;
    /**
     * Volume number of the row, read back through getVolumeId, getVolNo and getDisplayVolume;
     * DownloadEntry.hasRequiredFields requires it to be non-empty.
     */
    private String publisher = "";
    /**
     * Title id of the row, read back through getTitleId, getBookId and getBookKey;
     * DownloadEntry.setTitleId writes it together with its own titleId.
     */
    private String location = "";
    /**
     * Title name, returned by getTitle and written by DownloadEntry.setTitle;
     * ShelfEntry.isSingleLine tests it for emptiness.
     */
    private String subFolder = "";
    /**
     * Author text returned by getAuthorNames and getAuthors and written by
     * DownloadEntry.setAuthor.
     */
    private String contentsKey = "";
    private String sampleKey = "";
    private String sourceId = "";
    /**
     * Read-expiration text returned by getDisplayDate and by DownloadEntry's expiry getters.
     */
    private String iconUrl = "";
    /**
     * Stays null until set; getEnabledFlag turns null and any value other than "0" into "1".
     */
    private String enabledFlag = null;
    private int viewerFlag = 0;
    private String authorKana = "";
    private String volumeSeq = "";
    private String dataHash = "";
    /**
     * Progress of the download itself, kept apart from the ContentFormat field downloadStatus
     * below; written by setDownloadState and by the DownloadStatus overload of setDownloadStatus.
     */
    private DownloadEntry.DownloadStatus downloadState = DownloadEntry.DownloadStatus.STATUS_NORMAL;
    /**
     * -1 until a start time is set; DownloadEntry boxes it in getDownloadedAt and getStartTime.
     */
    private long startedAt = -1;
    private Long fileSize = null;
    /**
     * -1 until set; DownloadEntry's getTotalSize, getSizeBytes and getContentLength all return it.
     */
    private long totalBytes = -1;
    /**
     * Text that DownloadEntry.isAfterDownloadStart parses as a "yyyy-MM-dd HH:mm:ss" start time;
     * only the String overload of setContentsFormat writes it.
     */
    private String contentsFormat = null;
    /**
     * Format of the current file; getResolvedStatus falls back to serverStatus while this is
     * UNDEFINED, and setFormat, setContentFormat and setContentsFormat(ContentFormat) all write
     * here.
     */
    private ContentFormat currentStatus = ContentFormat.UNDEFINED;
    private Long lastUpdate = DownloadEntry.DEFAULT_DATE;
    /**
     * ContentFormat of the downloaded file, also reached as getAppType and getConvertedFormat;
     * getResolvedDownloadStatus falls back to purchaseStatus while this is UNDEFINED.
     */
    private ContentFormat downloadStatus = ContentFormat.UNDEFINED;
    private Long expireTime = null;
    private int fileVersion = 0;
    /**
     * Sample counterpart of currentStatus and the fallback that getResolvedStatus returns.
     */
    private ContentFormat serverStatus = ContentFormat.UNDEFINED;
    private Long serverTime = DownloadEntry.DEFAULT_DATE;
    /**
     * Sample counterpart of downloadStatus and the fallback that getResolvedDownloadStatus
     * returns.
     */
    private ContentFormat purchaseStatus = ContentFormat.UNDEFINED;
    private Long purchaseTime = null;
    private int sampleCount = 0;
    /**
     * Any non-zero value makes hasSample true, which priority 1 entries need in isSampleReady and
     * may use in isDownloadable.
     */
    private int viewerMode = 0;
    /**
     * A non-null token lets a priority 1 entry count as downloadable even without a sample.
     */
    private String sessionToken = null;
    /**
     * On a DownloadEntry, isRead and setRead are overridden to use DownloadEntry's own read field
     * instead of this one.
     */
    private boolean read = false;
    private boolean readable = false;
    private DownloadEntry.FormatType formatType = null;
    private int orderIndex = 0;

    /**
     * Column positions for a book row cursor, looked up by name once so that each row can be read
     * by index; ShelfEntry.ShelfColumnIndex adds the shelf columns.
     */
    public static class ColumnIndex {
        public final int titleId;
        public final int volNo;
        public final int dispOrder;
        public final int titleName;
        public final int authorName;
        public final int titleVolName;
        public final int imageUrl;
        public final int readExpiration;
        public final int hasSeries;
        public final int relatedPayTitleId;
        public final int groupTitleNum;
        public final int contentsId;
        public final int fileSize;
        public final int downloadStatus;
        public final int downloadedSize;
        public final int contentsLength;
        public final int currentFileFormatType;
        public final int currentFileLastModified;
        public final int downloadFileFormatType;
        public final int downloadFileLastModified;
        public final int fileRedownloadAlertStatus;
        public final int sampleContentsId;
        public final int sampleFileSize;
        public final int sampleDownloadStatus;
        public final int sampleDownloadedSize;
        public final int sampleContentsLength;
        public final int currentSampleFileFormatType;
        public final int currentSampleFileLastModified;
        public final int sampleDownloadFileFormatType;
        public final int sampleDownloadFileLastModified;
        public final int sampleFileRedownloadAlertStatus;
        public final int promotionSample;
        public final int supported;
        public final int viewerFlg;
        public final int sampleViewerFlg;
        public final int minViewerFlg;
        public final int lastVolNo;
        public final int lastDtOpen;
        public final int lastImageUrl;
        public final int sequelArrival;
        public final int downloadStartDate;
        public final int sampleDownloadStartDate;

        /**
         * Cursor.getColumnIndex returns -1 for a name the query did not select, so any of these
         * fields may be -1.
         */
        public ColumnIndex(Cursor cursor) {
            this.titleId = cursor.getColumnIndex("title_id");
            this.volNo = cursor.getColumnIndex("vol_no");
            this.dispOrder = cursor.getColumnIndex("disp_order");
            this.titleName = cursor.getColumnIndex("title_name");
            this.authorName = cursor.getColumnIndex("author_name");
            this.titleVolName = cursor.getColumnIndex("title_vol_name");
            this.imageUrl = cursor.getColumnIndex("image_url");
            this.readExpiration = cursor.getColumnIndex("read_expiration");
            this.hasSeries = cursor.getColumnIndex("has_series");
            this.relatedPayTitleId = cursor.getColumnIndex("related_pay_title_id");
            this.groupTitleNum = cursor.getColumnIndex("group_title_num");
            this.contentsId = cursor.getColumnIndex("contents_id");
            this.fileSize = cursor.getColumnIndex("file_size");
            this.downloadStatus = cursor.getColumnIndex("download_status");
            this.downloadedSize = cursor.getColumnIndex("downloaded_size");
            this.contentsLength = cursor.getColumnIndex("contents_length");
            this.currentFileFormatType = cursor.getColumnIndex("current_file_format_type");
            this.currentFileLastModified = cursor.getColumnIndex("current_file_last_modified");
            this.downloadFileFormatType = cursor.getColumnIndex("download_file_format_type");
            this.downloadFileLastModified = cursor.getColumnIndex("download_file_last_modified");
            this.fileRedownloadAlertStatus = cursor.getColumnIndex("file_redownload_alert_status");
            this.sampleContentsId = cursor.getColumnIndex("sample_contents_id");
            this.sampleFileSize = cursor.getColumnIndex("sample_file_size");
            this.sampleDownloadStatus = cursor.getColumnIndex("sample_download_status");
            this.sampleDownloadedSize = cursor.getColumnIndex("sample_downloaded_size");
            this.sampleContentsLength = cursor.getColumnIndex("sample_contents_length");
            this.currentSampleFileFormatType = cursor.getColumnIndex("current_sample_file_format_type");
            this.currentSampleFileLastModified = cursor.getColumnIndex("current_sample_file_last_modified");
            this.sampleDownloadFileFormatType = cursor.getColumnIndex("sample_download_file_format_type");
            this.sampleDownloadFileLastModified = cursor.getColumnIndex("sample_download_file_last_modified");
            this.sampleFileRedownloadAlertStatus = cursor.getColumnIndex("sample_file_redownload_alert_status");
            this.promotionSample = cursor.getColumnIndex("promotion_sample");
            this.supported = cursor.getColumnIndex("supported");
            this.viewerFlg = cursor.getColumnIndex("viewer_flg");
            this.sampleViewerFlg = cursor.getColumnIndex("sample_viewer_flg");
            this.minViewerFlg = cursor.getColumnIndex("min_viewer_flg");
            this.lastVolNo = cursor.getColumnIndex("last_vol_no");
            this.lastDtOpen = cursor.getColumnIndex("last_dt_open");
            this.lastImageUrl = cursor.getColumnIndex("last_image_url");
            this.sequelArrival = cursor.getColumnIndex("sequel_arrival");
            this.downloadStartDate = cursor.getColumnIndex("download_start_date");
            this.sampleDownloadStartDate = cursor.getColumnIndex("sample_download_start_date");
        }
    }

    public BookEntry() {
    }

    /**
     * Fills each field from the given entry's getters, so overridden getters decide the copied
     * value: getEnabledFlag yields "0" or "1" and never null, isRead reads DownloadEntry's own
     * read field, and isReadable is unboxed. A null argument throws NullPointerException at the
     * first call.
     */
    public BookEntry(DownloadEntry downloadEntry) {
        this.titleKey = downloadEntry.getTitleKey();
        this.priority = downloadEntry.getPriority();
        this.publisher = downloadEntry.getPublisher();
        this.location = downloadEntry.getLocation();
        this.downloadState = downloadEntry.getDownloadState();
        this.startedAt = downloadEntry.getStartedAt();
        this.fileSize = downloadEntry.getFileSize();
        this.totalBytes = downloadEntry.getTotalBytes();
        this.contentsFormat = downloadEntry.getContentsFormat();
        this.currentStatus = downloadEntry.getCurrentStatus();
        this.lastUpdate = downloadEntry.getLastUpdate();
        this.fileVersion = downloadEntry.getFileVersion();
        this.downloadStatus = downloadEntry.getDownloadStatus();
        this.expireTime = downloadEntry.getExpireTime();
        this.serverStatus = downloadEntry.getServerStatus();
        this.serverTime = downloadEntry.getServerTime();
        this.sampleCount = downloadEntry.getSampleCount();
        this.purchaseStatus = downloadEntry.getPurchaseStatus();
        this.purchaseTime = downloadEntry.getPurchaseTime();
        this.viewerMode = downloadEntry.getViewerMode();
        this.subFolder = downloadEntry.getSubFolder();
        this.sampleKey = downloadEntry.getSampleKey();
        this.contentsKey = downloadEntry.getContentsKey();
        this.sourceId = downloadEntry.getSourceId();
        this.iconUrl = downloadEntry.getIconUrl();
        this.viewerFlag = downloadEntry.getViewerFlag();
        this.enabledFlag = downloadEntry.getEnabledFlag();
        this.sessionToken = downloadEntry.getSessionToken();
        this.read = downloadEntry.isRead();
        this.readable = downloadEntry.isReadable().booleanValue();
        this.formatType = downloadEntry.getFormatType();
        this.orderIndex = downloadEntry.getOrderIndex();
        this.authorKana = downloadEntry.getAuthorKana();
        // Copied as stored, without the three-digit padding that setVolumeSeq applies.
        this.volumeSeq = downloadEntry.getVolumeSeq();
        this.dataHash = downloadEntry.getDataHash();
    }

    public String getTitleKey() {
        return this.titleKey;
    }

    /**
     * Returns the value just stored, so a caller can assign and use it in one expression.
     */
    public String setTitleKey(String str) {
        this.titleKey = str;
        return str;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int i) {
        this.priority = i;
    }

    public int getViewerFlag() {
        return this.viewerFlag;
    }

    public void setViewerFlag(int i) {
        this.viewerFlag = i;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public void setPublisher(String str) {
        this.publisher = str;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String str) {
        this.location = str;
    }

    public DownloadEntry.DownloadStatus getDownloadState() {
        return this.downloadState;
    }

    public void setDownloadState(DownloadEntry.DownloadStatus downloadStatus) {
        this.downloadState = downloadStatus;
    }

    public long getStartedAt() {
        return this.startedAt;
    }

    public void setStartedAt(long j) {
        this.startedAt = j;
    }

    public Long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(Long l) {
        this.fileSize = l;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    public void setTotalBytes(long j) {
        this.totalBytes = j;
    }

    public String getContentsFormat() {
        return this.contentsFormat;
    }

    public void setContentsFormat(String str) {
        this.contentsFormat = str;
    }

    public ContentFormat getCurrentStatus() {
        return this.currentStatus;
    }

    public void setCurrentStatus(ContentFormat contentFormat) {
        this.currentStatus = contentFormat;
    }

    public Long getLastUpdate() {
        return this.lastUpdate;
    }

    public void setLastUpdate(Long l) {
        this.lastUpdate = l;
    }

    public int getFileVersion() {
        return this.fileVersion;
    }

    public void setFileVersion(int i) {
        this.fileVersion = i;
    }

    public ContentFormat getDownloadStatus() {
        return this.downloadStatus;
    }

    public void setDownloadStatus(ContentFormat contentFormat) {
        this.downloadStatus = contentFormat;
    }

    public Long getExpireTime() {
        return this.expireTime;
    }

    public void setExpireTime(Long l) {
        this.expireTime = l;
    }

    public ContentFormat getServerStatus() {
        return this.serverStatus;
    }

    public void setServerStatus(ContentFormat contentFormat) {
        this.serverStatus = contentFormat;
    }

    public Long getServerTime() {
        return this.serverTime;
    }

    public void setServerTime(Long l) {
        this.serverTime = l;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public void setSampleCount(int i) {
        this.sampleCount = i;
    }

    public ContentFormat getPurchaseStatus() {
        return this.purchaseStatus;
    }

    public void setPurchaseStatus(ContentFormat contentFormat) {
        this.purchaseStatus = contentFormat;
    }

    public Long getPurchaseTime() {
        return this.purchaseTime;
    }

    public void setPurchaseTime(Long l) {
        this.purchaseTime = l;
    }

    public int getViewerMode() {
        return this.viewerMode;
    }

    public void setViewerMode(int i) {
        this.viewerMode = i;
    }

    public String getSubFolder() {
        return this.subFolder;
    }

    public void setSubFolder(String str) {
        this.subFolder = str;
    }

    public String getSampleKey() {
        return this.sampleKey;
    }

    public void setSampleKey(String str) {
        this.sampleKey = str;
    }

    public String getContentsKey() {
        return this.contentsKey;
    }

    public void setContentsKey(String str) {
        this.contentsKey = str;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public void setSourceId(String str) {
        this.sourceId = str;
    }

    public String getIconUrl() {
        return this.iconUrl;
    }

    public void setIconUrl(String str) {
        this.iconUrl = str;
    }

    /**
     * "0" gives "0", while null (the default), "1" or any other text gives "1".
     */
    public String getEnabledFlag() {
        return "0".equals(this.enabledFlag) ? "0" : "1";
    }

    public void setEnabledFlag(String str) {
        this.enabledFlag = str;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public void setSessionToken(String str) {
        this.sessionToken = str;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setRead(boolean z) {
        this.read = z;
    }

    /**
     * Example: currentStatus UNDEFINED with serverStatus set returns serverStatus; any defined
     * currentStatus wins, and if both are UNDEFINED the result is UNDEFINED.
     */
    public ContentFormat getResolvedStatus() {
        return this.currentStatus == ContentFormat.UNDEFINED ? this.serverStatus : this.currentStatus;
    }

    /**
     * Same rule for the download formats: a defined downloadStatus wins, otherwise purchaseStatus
     * is returned, UNDEFINED included.
     */
    public ContentFormat getResolvedDownloadStatus() {
        return this.downloadStatus == ContentFormat.UNDEFINED ? this.purchaseStatus : this.downloadStatus;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isReadable() {
        return Boolean.valueOf(this.readable);
    }

    /**
     * Unboxes the argument, so null throws NullPointerException; DownloadEntry.setDownloadable
     * passes its argument through here.
     */
    public void setReadable(Boolean bool) {
        this.readable = bool.booleanValue();
    }

    public DownloadEntry.FormatType getFormatType() {
        return this.formatType;
    }

    public void setFormatType(DownloadEntry.FormatType formatType) {
        this.formatType = formatType;
    }

    public int getOrderIndex() {
        return this.orderIndex;
    }

    public void setOrderIndex(int i) {
        this.orderIndex = i;
    }

    public String getAuthorKana() {
        return this.authorKana;
    }

    public void setAuthorKana(String str) {
        this.authorKana = str;
    }

    public String getVolumeSeq() {
        return this.volumeSeq;
    }

    public void setVolumeSeq(String str) {
        // Pads the number to at least three digits so that text order follows numeric order: "7"
        // becomes "007", "42" becomes "042", "1234" stays "1234". Integer.valueOf throws
        // NumberFormatException for null or non-numeric text, leaving the old value in place.
        this.volumeSeq = String.format("%03d", Integer.valueOf(str));
    }

    public String getDataHash() {
        return this.dataHash;
    }

    /**
     * Priority above 1 is always downloadable. Priority 1 needs z and then either a sample or a
     * session token, and 0 or below never qualifies. Example: priority 1, viewerMode 0,
     * sessionToken null and z true gives false; the same entry with a token gives true.
     */
    public boolean isDownloadable(boolean z) {
        if (this.priority > 1) {
            return true;
        }
        if (this.priority > 0) {
            return z ? hasSample() || this.sessionToken != null : false;
        }
        return false;
    }

    /**
     * Like isDownloadable but with no session-token path: priority above 1 is ready, priority 1
     * needs both a sample and z, and anything lower is not ready.
     */
    public boolean isSampleReady(boolean z) {
        if (this.priority > 1) {
            return true;
        }
        if (this.priority > 0) {
            return this.priority == 1 && hasSample() && z;
        }
        return false;
    }

    /**
     * True for any non-zero viewerMode, negative values included.
     */
    public boolean hasSample() {
        return this.viewerMode != 0;
    }
    // The names below are the ones the shelf, viewer and download code use; each reads or writes
    // one of the fields above (same column, other name).

    /** 作品ID (title_id). */
    public String getTitleId() {
        // DownloadEntry overrides getTitleId to prefer its own titleId field and to fall back to
        // this one.
        return getLocation();
    }

    public String getBookId() {
        return getLocation();
    }

    public String getBookKey() {
        return getLocation();
    }

    /** 巻番号 (vol_no). */
    public String getVolumeId() {
        return getPublisher();
    }

    public String getVolNo() {
        return getPublisher();
    }

    /** 作品名 (title_name). */
    public String getTitle() {
        return getSubFolder();
    }

    /** 巻番号 (vol_no), as the search rows show it. */
    public String getDisplayVolume() {
        return getPublisher();
    }

    /** 巻タイトル (title_vol_name). */
    public String getSeriesTitle() {
        return getSampleKey();
    }

    public String getSingleLineTitle() {
        return getSampleKey();
    }

    public String getThumbnailUrl() {
        return getSourceId();
    }

    public String getKey() {
        return getTitleKey();
    }

    /** 閲覧期限 (read_expiration). */
    public String getDisplayDate() {
        return getIconUrl();
    }

    /** コンテンツID. */
    public String getContentsId() {
        // DownloadEntry overrides this to return its separate contentsId field, so on a
        // DownloadEntry it does not return titleKey; getKey returns titleKey on either type.
        return getTitleKey();
    }

    /** 著者名 ("|" separated). */
    public String getAuthorNames() {
        return getContentsKey();
    }

    public String getAuthors() {
        return getContentsKey();
    }

    /**
     * Returns the DownloadStatus enum held in downloadState, whereas getDownloadStatus returns the
     * ContentFormat field downloadStatus.
     */
    public DownloadEntry.DownloadStatus getStatus() {
        return getDownloadState();
    }

    /** file_size. */
    public Long getSize() {
        return getFileSize();
    }

    public void setSize(Long size) {
        setFileSize(size);
    }

    /** current_file_format_type. */
    public ContentFormat getFormat() {
        return getCurrentStatus();
    }

    public void setFormat(ContentFormat format) {
        setCurrentStatus(format);
    }

    public ContentFormat getContentFormat() {
        return getCurrentStatus();
    }

    public void setContentFormat(ContentFormat format) {
        setCurrentStatus(format);
    }

    /**
     * A ContentFormat argument goes to currentStatus, while the String overload writes
     * contentsFormat; a bare null argument does not compile because both overloads match.
     */
    public void setContentsFormat(ContentFormat format) {
        setCurrentStatus(format);
    }

    /** Puts the sample's format in place of an undefined current format. */
    public void refreshContentFormat() {
        // Example: with currentStatus UNDEFINED and serverStatus set, serverStatus is copied into
        // currentStatus; a defined currentStatus is written back unchanged, so repeated calls
        // change nothing further.
        setCurrentStatus(getResolvedStatus());
    }

    /** current_file_last_modified. */
    public Long getCpzSize() {
        // Reads lastUpdate, the same field as getContentsVersion and setLastModifiedTime.
        return getLastUpdate();
    }

    public void setCpzSize(Long value) {
        setLastUpdate(value);
    }

    public Long getContentsVersion() {
        return getLastUpdate();
    }

    public void setContentsVersion(Long value) {
        setLastUpdate(value);
    }

    public void setLastModifiedTime(Long value) {
        setLastUpdate(value);
    }

    /** download_file_format_type. */
    public ContentFormat getAppType() {
        return getDownloadStatus();
    }

    public void setAppType(ContentFormat format) {
        setDownloadStatus(format);
    }

    public ContentFormat getConvertedFormat() {
        return getDownloadStatus();
    }

    public void setConvertedFormat(ContentFormat format) {
        setDownloadStatus(format);
    }

    /** download_file_last_modified. */
    public Long getDelExpire() {
        return getExpireTime();
    }

    public void setDelExpire(Long value) {
        setExpireTime(value);
    }

    public Long getConvertedVersion() {
        return getExpireTime();
    }

    public void setConvertedVersion(Long value) {
        setExpireTime(value);
    }

    /** file_redownload_alert_status. */
    public int getAttr() {
        // getAttr, setAttr and setContentsState all share fileVersion, which starts at 0.
        return getFileVersion();
    }

    public void setAttr(int value) {
        setFileVersion(value);
    }

    public void setContentsState(int value) {
        setFileVersion(value);
    }

    /** current_sample_file_format_type. */
    public ContentFormat getRecentReadTime() {
        return getServerStatus();
    }

    public void setRecentReadTime(ContentFormat format) {
        setServerStatus(format);
    }

    public void setSampleContentsFormat(ContentFormat format) {
        setServerStatus(format);
    }

    /** current_sample_file_last_modified. */
    public Long getYenomxStatus() {
        return getServerTime();
    }

    public void setYenomxStatus(Long value) {
        setServerTime(value);
    }

    public Long getSampleContentsVersion() {
        return getServerTime();
    }

    public void setSampleContentsVersion(Long value) {
        setServerTime(value);
    }

    /** sample_download_file_format_type. */
    public ContentFormat getSampleConvertedFormat() {
        return getPurchaseStatus();
    }

    public void setSampleConvertedFormat(ContentFormat format) {
        setPurchaseStatus(format);
    }

    /** sample_download_file_last_modified. */
    public Long getPurchaseDate() {
        return getPurchaseTime();
    }

    public void setPurchaseDate(Long value) {
        setPurchaseTime(value);
    }

    public Long getSampleConvertedVersion() {
        return getPurchaseTime();
    }

    public void setSampleConvertedVersion(Long value) {
        setPurchaseTime(value);
    }

    /** sample_file_redownload_alert_status. */
    public int getPurchaseCount() {
        return getSampleCount();
    }

    public void setPurchaseCount(int value) {
        setSampleCount(value);
    }

    public void setSampleContentsState(int value) {
        setSampleCount(value);
    }

    /** Sets the download state (download_status); see setDownloadState. */
    public void setDownloadStatus(DownloadEntry.DownloadStatus status) {
        // Chosen over setDownloadStatus(ContentFormat) by argument type; a bare null matches both
        // overloads and does not compile.
        setDownloadState(status);
    }
}
