/*
 * Serializable copy of a SyncRecord: the constructor reads its getters into renamed fields and
 * nothing changes them afterwards. The getters in the second group carry the SyncRecord names, and
 * each returns what the same-named SyncRecord getter gave. getLabel and getCode in the first group
 * do not follow that rule.
 */
package app.model;

import java.io.Serializable;
import java.sql.Date;

public class BookStat implements Serializable {

    /**
     * The initial values here are replaced, because the constructor assigns every field.
     */
    private String title = "";

    private String subtitle = "";

    /** 説明 */
    private String description;

    private Integer rank;

    private String code;

    /** バージョン */
    private int version = 0;

    private String tier = "0";

    private String label;

    private Date expiresAt;

    private double weight;

    private long totalSize = 0;

    private long usedSize;

    private int level;

    private long timestamp;

    /**
     * syncRecord must not be null; its getters are called directly.
     */
    public BookStat(SyncRecord syncRecord) {
        title = syncRecord.getTag();
        subtitle = syncRecord.getNote();
        rank = syncRecord.getRank();
        code = syncRecord.getPrimaryText();
        label = syncRecord.getSecondaryText();
        weight = syncRecord.getRating();
        timestamp = syncRecord.getTimestamp();
        level = syncRecord.getKind();
        description = syncRecord.getLabel();
        expiresAt = syncRecord.getDate();
        totalSize = syncRecord.getDuration();
        usedSize = syncRecord.getSize();
        version = syncRecord.getCount();
        // tier has no getter in this class; SyncRecord.getCode ends up here.
        tier = syncRecord.getCode();
    }

    public Integer getRank() {
        return rank;
    }

    /**
     * Returns the value from SyncRecord.getSecondaryText; SyncRecord.getLabel's value is in
     * description.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the value from SyncRecord.getPrimaryText, not SyncRecord.getCode.
     */
    public String getCode() {
        return code;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getUsedSize() {
        return usedSize;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLevel() {
        return level;
    }

    public double getWeight() {
        return weight;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Holds SyncRecord.getLabel's value.
     */
    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    // The SyncRecord names of the values copied in the constructor.

    public String getPrimaryText() {
        return code;
    }

    public String getSecondaryText() {
        return label;
    }

    public double getRating() {
        return weight;
    }

    public int getKind() {
        return level;
    }

    public Date getDate() {
        return expiresAt;
    }

    /**
     * Same value as getTotalSize.
     */
    public long getDuration() {
        return totalSize;
    }

    /**
     * Same value as getUsedSize.
     */
    public long getSize() {
        return usedSize;
    }

    /**
     * Same value as getVersion.
     */
    public int getCount() {
        return version;
    }

    public String getTag() {
        return title;
    }

    public String getNote() {
        return subtitle;
    }
}
