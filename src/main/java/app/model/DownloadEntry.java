/*
 * Extends BookEntry with the download, file and display details of one volume row, adding its own
 * fields and a long run of alias accessors that map other names onto fields here or in BookEntry.
 * Several aliases land on differently named fields (setTitle writes subFolder, setAuthor writes
 * contentsKey), and getTitleId, getContentsId and isRead override BookEntry's versions with fields
 * of this class. The copy constructor clones an entry through BookEntry's copy constructor plus a
 * subset of these fields, and isAfterDownloadStart compares a time string with the stored download
 * start.
 */
package app.model;

import app.util.LogUtil2;

import java.sql.Date;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;

public class DownloadEntry extends BookEntry implements BookItem {
    /**
     * Default value of BookEntry.lastUpdate and BookEntry.serverTime.
     */
    public static final Long DEFAULT_DATE = 19700101000000L;
    private double progress = 0.0d;
    private boolean enabled = false;
    private String filePath = null;
    private Date downloadDate = null;
    /**
     * Null until setTitleId is called; getTitleId then falls back to BookEntry.location.
     */
    private String titleId = null;
    private int formatId = -1;
    private int volumeNo = -1;
    private String fileName = null;
    private String imageUrl = null;
    private String authorName = null;
    private int dispOrder = 0;
    private String titleName = null;
    private int retryCount = 0;
    private String downloadedSize = null;
    private String contentsId = null;
    private String storagePath = null;
    private String lastModified = null;
    private String volumeName = null;
    private String readableName = null;
    private String groupName = null;
    private String label = null;
    private int readState = 0;
    private String extraText = null;
    private String seriesName = null;
    private String subtitle = null;
    private String extraNote = null;
    private ArrayList itemList = new ArrayList<>();
    private ArrayList subItemList = new ArrayList<>();
    private boolean flagged = false;
    private String statusText = "";
    private int shelfOrder = 0;
    private String shelfName = "";
    /**
     * Shadows BookEntry.read; the overriding isRead and setRead use this field, so values written
     * through setRead never reach BookEntry's field.
     */
    private boolean read = false;
    private int lastPageIndex = 0;
    private String description = "";
    private String memo = "";
    private String lastSyncTime = "";
    private String coverImage = null;
    private String extraData = "";
    private String supported = null;
    private String updateFlag = null;
    private String titleType = null;
    private String category = null;
    private String genre = null;
    private String startDate = null;
    private String endDate = null;
    private int badgeNumber = 0;
    private String badgeNumberText = null;
    private String resumeFilePath = null;
    private String resumeDate = null;

    /**
     * Download progress states held in BookEntry.downloadState, where STATUS_NORMAL is the
     * default.
     */
    public enum DownloadStatus {
        STATUS_NORMAL,
        STATUS_DOWNLOADING,
        STATUS_DOWNLOAD_RESUME,
        STATUS_DOWNLOAD_COMPLETE
    }

    public enum FormatType {
        DCF
    }

    public DownloadEntry() {
    }

    /**
     * Copies BookEntry's fields through super and then only the fields listed here; the rest, such
     * as filePath, description, memo, label, shelfOrder and the reading details, keep their
     * defaults in the copy.
     */
    public DownloadEntry(DownloadEntry downloadEntry) {
        super(downloadEntry);
        this.progress = downloadEntry.getProgress();
        this.enabled = downloadEntry.isEnabled();
        this.downloadDate = downloadEntry.getDownloadDate();
        // getTitleId falls back to location, so the copy's titleId is set even when the source's
        // own titleId was null.
        this.titleId = downloadEntry.getTitleId();
        this.volumeNo = downloadEntry.getVolumeNo();
        this.fileName = downloadEntry.getFileName();
        this.imageUrl = downloadEntry.getImageUrl();
        this.authorName = downloadEntry.getAuthorName();
        this.dispOrder = downloadEntry.getDispOrder();
        this.titleName = downloadEntry.getTitleName();
        this.formatId = downloadEntry.getFormatId();
        this.retryCount = downloadEntry.getRetryCount();
        this.downloadedSize = downloadEntry.getDownloadedSize();
        this.contentsId = downloadEntry.getContentsId();
        this.storagePath = downloadEntry.getStoragePath();
        this.lastModified = downloadEntry.getLastModified();
        this.groupName = downloadEntry.getGroupName();
        this.subtitle = downloadEntry.getSubtitle();
        this.coverImage = downloadEntry.getCoverImage();
    }

    /**
     * True only when location (the title id) and publisher (the volume number) are both non-null
     * and non-empty; either one missing or "" gives false.
     */
    public boolean hasRequiredFields() {
        return (getLocation() == null || getPublisher() == null || getLocation().length() <= 0 || getPublisher().length() <= 0) ? false : true;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String str) {
        // Calls toString on the argument, so null throws NullPointerException; setSummary also
        // goes through here.
        this.description = str.toString();
    }

    public boolean isEncrypted() {
        return false;
    }

    public String getMemo() {
        return this.memo;
    }

    public void setMemo(String str) {
        // Same as setDescription: a null memo throws NullPointerException.
        this.memo = str.toString();
    }

    public String getTitleName() {
        return this.titleName;
    }

    public String getLastSyncTime() {
        return this.lastSyncTime;
    }

    public void setLastSyncTime(String str) {
        this.lastSyncTime = str;
    }

    public void setTitleName(String str) {
        this.titleName = str;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int i) {
        this.retryCount = i;
    }

    public int getShelfOrder() {
        return this.shelfOrder;
    }

    public void setShelfOrder(int i) {
        this.shelfOrder = i;
    }

    public String getShelfName() {
        return this.shelfName;
    }

    public void setDispOrder(int i) {
        this.dispOrder = i;
    }

    public int getDispOrder() {
        return this.dispOrder;
    }

    public String getVolumeName() {
        return this.volumeName;
    }

    public void setVolumeName(String str) {
        this.volumeName = str;
    }

    public void setFileName(String str) {
        this.fileName = str;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getReadableName() {
        return this.readableName;
    }

    public void setReadableName(String str) {
        this.readableName = str;
    }

    public int getReadState() {
        return this.readState;
    }

    public void setReadState(int i) {
        this.readState = i;
    }

    public void setSeriesName(String str) {
        this.seriesName = str;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    @Override
    public boolean isRead() {
        return this.read;
    }

    @Override
    public void setRead(boolean z) {
        this.read = z;
    }

    /**
     * Returns whether the given "yyyy-MM-dd HH:mm:ss" time is not before the download date,
     * or, when no download date is set, not before the stored download start date.
     */
    public boolean isAfterDownloadStart(String str) {
        // A null time counts as not after the start.
        if (str == null) {
            return false;
        }
        DateTimeFormatter dateTimeFormatterOfPattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        try {
            LocalDateTime localDateTimeParse = LocalDateTime.parse(str, dateTimeFormatterOfPattern);
            java.util.Date downloadDate = getDownloadDate();
            if (downloadDate != null) {
                // The java.sql.Date is rewrapped as java.util.Date because java.sql.Date.toInstant
                // throws UnsupportedOperationException. The instant is then read in the device's
                // default zone and compared inclusively, so an equal time returns true.
                return !localDateTimeParse.isBefore(new java.util.Date(downloadDate.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime());
            }
            // Without a download date, BookEntry's text field contentsFormat is parsed as the
            // start time in the same pattern; null or empty text gives false.
            String contentsFormat = getContentsFormat();
            if (contentsFormat != null && !contentsFormat.isEmpty()) {
                try {
                    return !localDateTimeParse.isBefore(LocalDateTime.parse(contentsFormat, dateTimeFormatterOfPattern));
                } catch (DateTimeParseException e) {
                    // An unparseable stored start is reported and counts as not after.
                    LogUtil2.reportToCrashlytics("Could not parse download_start_date: " + contentsFormat);
                    return false;
                }
            }
            return false;
        } catch (DateTimeParseException e2) {
            // Reached when the argument itself does not match the pattern, for example a date with
            // no time part.
            LogUtil2.reportToCrashlytics("Invalid date format provided: " + str);
            return false;
        }
    }

    public void setLastPageIndex(int i) {
        this.lastPageIndex = i;
    }

    /**
     * Overrides BookEntry.getContentsId, which returns titleKey; here the separate contentsId
     * field is returned, and it is null until set.
     */
    public String getContentsId() {
        return this.contentsId;
    }

    public void setContentsId(String str) {
        this.contentsId = str;
    }

    public String getDownloadedSize() {
        return this.downloadedSize;
    }

    public void setDownloadedSize(String str) {
        this.downloadedSize = str;
    }

    public int getFormatId() {
        return this.formatId;
    }

    public void setFormatId(int i) {
        this.formatId = i;
    }

    public Date getDownloadDate() {
        return this.downloadDate;
    }

    public void setDownloadDate(Date date) {
        this.downloadDate = date;
    }

    public String getTitleId() {
        // Entries read from the database carry the title id as BookEntry's location only.
        return this.titleId != null ? this.titleId : getLocation();
    }

    public int getVolumeNo() {
        return this.volumeNo;
    }

    public void setVolumeNo(int i) {
        this.volumeNo = i;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String str) {
        this.imageUrl = str;
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public void setAuthorName(String str) {
        this.authorName = str;
    }

    public String getCoverImage() {
        return this.coverImage;
    }

    public void setCoverImage(String str) {
        this.coverImage = str;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGroupName(String str) {
        this.groupName = str;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean z) {
        this.enabled = z;
    }

    public String getStoragePath() {
        return this.storagePath;
    }

    public void setStoragePath(String str) {
        this.storagePath = str;
    }

    public String getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(String str) {
        this.lastModified = str;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String str) {
        this.subtitle = str;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String str) {
        this.filePath = str;
    }

    public double getProgress() {
        return this.progress;
    }
    // The names below are the ones the shelf, viewer and download code use; each reads or writes
    // one of the fields of this class or of BookEntry.

    /** Sets the title id (title_id) of the row. */
    public void setTitleId(String titleId) {
        // Writes both titleId and BookEntry.location so that getTitleId, getBookId and
        // hasRequiredFields agree; passing null clears location as well.
        this.titleId = titleId;
        setLocation(titleId);
    }

    public String getTitleCode() {
        return getTitleId();
    }

    /** Sets the volume number (vol_no) of the row. */
    public void setVolumeNo(String volNo) {
        // Writes BookEntry.publisher as text; setVolumeNo(int) instead writes the separate
        // volumeNo field that getVolumeNo returns.
        setPublisher(volNo);
    }

    public String getVolumeNumber() {
        return getPublisher();
    }

    public String getVolumeCode() {
        return getPublisher();
    }

    public String getId() {
        // getId and getIdentifier return titleKey, while getContentId returns this class's
        // contentsId field.
        return getTitleKey();
    }

    public String getIdentifier() {
        return getTitleKey();
    }

    public void setIdentifier(String id) {
        setTitleKey(id);
    }

    public String getContentId() {
        return getContentsId();
    }

    public void setTitle(String title) {
        // Stored in subFolder, so BookEntry.getTitle reads it back.
        setSubFolder(title);
    }

    public void setAuthor(String author) {
        // Stored in contentsKey, read back by getAuthorNames and getAuthors.
        setContentsKey(author);
    }

    public void setSummary(String summary) {
        setDescription(summary);
    }

    public void setTitleVolumeName(String name) {
        setVolumeName(name);
    }

    public void setDownloadedSize(int size) {
        // Stores the number as decimal text, for example 2048 becomes "2048".
        setDownloadedSize(String.valueOf(size));
    }

    /** 閲覧期限 (read_expiration). */
    public String getExpiryDate() {
        // Expiry text lives in BookEntry.iconUrl, the same field that getDisplayDate,
        // getExpireDate and getLimitInfo read.
        return getIconUrl();
    }

    public void setExpiryDate(String date) {
        setIconUrl(date);
    }

    public String getExpireDate() {
        return getIconUrl();
    }

    public String getLimitInfo() {
        return getIconUrl();
    }

    public String getThumbnailPath() {
        return getSourceId();
    }

    public String getContentsPath() {
        return getFilePath();
    }

    public String getDownloadFlag() {
        // Goes through BookEntry.getEnabledFlag, so the result is "0" or "1" and never null.
        return getEnabledFlag();
    }

    public String getHint() {
        return getLabel();
    }

    public String getSeriesName() {
        return this.seriesName;
    }

    public String getGroupKey() {
        return getGroupName();
    }

    public String getGroupTitle() {
        return getGroupName();
    }

    /** Whether the entry stands for a group of volumes (it has a group name). */
    public boolean isGroupable(boolean readOnly) {
        // True when groupName is non-empty; null or "" gives false.
        return getGroupName() != null && getGroupName().length() > 0;
    }

    public boolean checkReady(boolean readOnly) {
        // Applies BookEntry.isSampleReady with the argument as its z flag.
        return isSampleReady(readOnly);
    }

    public void setDownloadable(Boolean downloadable) {
        // Sets BookEntry.readable; null throws NullPointerException on unboxing.
        setReadable(downloadable);
    }

    public String getVolumeSortKey() {
        // setVolumeSeq zero-pads the value, so "007" sorts before "012" as text the way 7 and 12
        // do. A value copied in by the constructor, or a number above 999, keeps its own width and
        // may sort differently.
        return getVolumeSeq();
    }

    public int getSequenceNumber() {
        // Returns orderIndex, while getSequenceNumberText returns the padded volumeSeq.
        return getOrderIndex();
    }

    public String getSequenceNumberText() {
        return getVolumeSeq();
    }

    public long getTotalSize() {
        return getTotalBytes();
    }

    public long getSizeBytes() {
        return getTotalBytes();
    }

    public Long getContentLength() {
        // Boxes the primitive totalBytes, so the result is never null and is -1 until set.
        return getTotalBytes();
    }

    public Long getFileLength() {
        return getFileSize();
    }

    public String getFileId() {
        return getFileName();
    }

    public long getStartTime() {
        return getStartedAt();
    }

    public Long getDownloadedAt() {
        // Boxes startedAt, which is -1 until a start time is set.
        return getStartedAt();
    }

    public String getSupported() {
        return supported;
    }

    public void setSupported(String supported) {
        this.supported = supported;
    }

    public String getUpdateFlag() {
        return updateFlag;
    }

    public void setUpdateFlag(String updateFlag) {
        this.updateFlag = updateFlag;
    }

    public String getTitleType() {
        return titleType;
    }

    public void setTitleType(String titleType) {
        this.titleType = titleType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    public String getBadgeNumberText() {
        return badgeNumberText;
    }

    public void setBadgeNumberText(String badgeNumberText) {
        this.badgeNumberText = badgeNumberText;
    }

    public String getResumeFilePath() {
        return resumeFilePath;
    }

    public void setResumeFilePath(String resumeFilePath) {
        this.resumeFilePath = resumeFilePath;
    }

    public String getResumeDate() {
        return resumeDate;
    }

    public void setResumeDate(String resumeDate) {
        this.resumeDate = resumeDate;
    }

    // Reading and size details the viewer's volume strip copies from the database row.
    private Long originalFileSize = null;
    private Long downloadFileSize = null;
    private String lastReadDate = null;
    private int readPage = 0;
    private String readPosition = null;
    private double readRate = 0.0d;
    private String updateDate = null;
    private String rentalInfo = null;

    public Long getOriginalFileSize() {
        return originalFileSize;
    }

    public void setOriginalFileSize(Long originalFileSize) {
        this.originalFileSize = originalFileSize;
    }

    public Long getDownloadFileSize() {
        return downloadFileSize;
    }

    public void setDownloadFileSize(Long downloadFileSize) {
        this.downloadFileSize = downloadFileSize;
    }

    public String getLastReadDate() {
        return lastReadDate;
    }

    public void setLastReadDate(String lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public int getReadPage() {
        return readPage;
    }

    public void setReadPage(int readPage) {
        this.readPage = readPage;
    }

    public String getReadPosition() {
        return readPosition;
    }

    public void setReadPosition(String readPosition) {
        this.readPosition = readPosition;
    }

    public double getReadRate() {
        return readRate;
    }

    public void setReadRate(double readRate) {
        this.readRate = readRate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getRentalInfo() {
        return rentalInfo;
    }

    public void setRentalInfo(String rentalInfo) {
        this.rentalInfo = rentalInfo;
    }
}
