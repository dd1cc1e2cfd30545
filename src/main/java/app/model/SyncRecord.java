/*
 * Parcelable record of numbers and text that also serves as a bookmark row through the alias
 * accessors at the end, where flowId, flowIndex, offset, position and rate reuse the duration,
 * size, timestamp, kind and rating fields. writeToParcel and the private Parcel constructor must
 * list the fields in the same order, because a Parcel is read back by position. code, tag, note
 * and label are not written, so a round trip resets them to "0", "", "" and null.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Date;

public class SyncRecord implements BookItem, Parcelable {
    /**
     * Rebuilds records through the private Parcel constructor; Android finds this creator by the
     * CREATOR field name.
     */
    public static final Parcelable.Creator<SyncRecord> CREATOR = new Parcelable.Creator<SyncRecord>() {
        @Override // android.os.Parcelable.Creator
        public SyncRecord createFromParcel(Parcel parcel) {
            return new SyncRecord(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public SyncRecord[] newArray(int i) {
            return new SyncRecord[i];
        }
    };
    private int kind;
    private long duration;
    private int count;
    private long size;
    private double rating;
    private long timestamp;
    private Date date;
    private String primaryText;
    private String secondaryText;
    private Integer rank;
    private String code;
    private String tag;
    private String note;
    private String label;

    /**
     * rank starts at -1, code at "0", tag and note empty, and date at the current time;
     * primaryText, secondaryText and label stay null.
     */
    public SyncRecord() {
        this.duration = 0L;
        this.count = 0;
        this.code = "0";
        this.tag = "";
        this.note = "";
        this.rank = new Integer(-1);
        this.date = new Date(System.currentTimeMillis());
    }

    /**
     * Reads in writeToParcel's order: rank, primaryText, secondaryText, rating, timestamp, kind,
     * date millis, duration, size and count. A change to either side has to be mirrored in the
     * other.
     */
    private SyncRecord(Parcel parcel) {
        this.duration = 0L;
        this.count = 0;
        this.code = "0";
        this.tag = "";
        this.note = "";
        this.rank = new Integer(parcel.readInt());
        this.primaryText = parcel.readString();
        this.secondaryText = parcel.readString();
        this.rating = parcel.readDouble();
        this.timestamp = parcel.readLong();
        this.kind = parcel.readInt();
        this.date = new Date(parcel.readLong());
        this.duration = parcel.readLong();
        this.size = parcel.readLong();
        this.count = parcel.readInt();
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public void setTag(String str) {
        this.tag = str;
    }

    public void setNote(String str) {
        this.note = str;
    }

    public Integer getRank() {
        return this.rank;
    }

    public String getSecondaryText() {
        return this.secondaryText;
    }

    public String getCode() {
        return this.code;
    }

    public String getPrimaryText() {
        return this.primaryText;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public long getDuration() {
        return this.duration;
    }

    public long getSize() {
        return this.size;
    }

    public Date getDate() {
        return this.date;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getKind() {
        return this.kind;
    }

    public double getRating() {
        return this.rating;
    }

    public int getCount() {
        return this.count;
    }

    public String getLabel() {
        return this.label;
    }

    public String getTag() {
        return this.tag;
    }

    public String getNote() {
        return this.note;
    }

    public void setRank(Integer num) {
        this.rank = num;
    }

    public void setSecondaryText(String str) {
        this.secondaryText = str;
    }

    public void setCode(String str) {
        this.code = str;
    }

    public void setPrimaryText(String str) {
        this.primaryText = str;
    }

    public void setDuration(long j) {
        this.duration = j;
    }

    public void setSize(long j) {
        this.size = j;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTimestamp(long j) {
        this.timestamp = j;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        // rank and date are dereferenced here, so a record with a null rank or date throws
        // NullPointerException when parceled.
        parcel.writeInt(this.rank.intValue());
        parcel.writeString(this.primaryText);
        parcel.writeString(this.secondaryText);
        parcel.writeDouble(this.rating);
        parcel.writeLong(this.timestamp);
        parcel.writeInt(this.kind);
        parcel.writeLong(this.date.getTime());
        parcel.writeLong(this.duration);
        parcel.writeLong(this.size);
        parcel.writeInt(this.count);
    }

    public void setKind(int i) {
        this.kind = i;
    }

    public void setRating(double d) {
        this.rating = d;
    }

    public void setCount(int i) {
        this.count = i;
    }

    // As a bookmark row (BookmarkStore): flow_id in duration, flowIndex in size, offset in
    // timestamp, contents_id in primaryText, page_no in kind, ratio in rating.

    public long getFlowId() {
        return duration;
    }

    public void setFlowId(long flowId) {
        this.duration = flowId;
    }

    public long getFlowIndex() {
        return size;
    }

    public void setFlowIndex(long flowIndex) {
        this.size = flowIndex;
    }

    public long getOffset() {
        return timestamp;
    }

    public void setOffset(long offset) {
        this.timestamp = offset;
    }

    /**
     * The contents id is kept in primaryText, so getPrimaryText reads it back.
     */
    public void setContentsId(String contentsId) {
        this.primaryText = contentsId;
    }

    public int getPosition() {
        return kind;
    }

    public void setPosition(int position) {
        this.kind = position;
    }

    public double getRate() {
        return rating;
    }

    public void setRate(double rate) {
        this.rating = rate;
    }

    /**
     * The bookmark time is kept in secondaryText, so getSecondaryText reads it back.
     */
    public void setTime(String time) {
        this.secondaryText = time;
    }
}
