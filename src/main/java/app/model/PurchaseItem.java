/*
 * A mutable record of fifteen fields that can be copied and sent through an Android Parcel, with
 * extra getters that read the same fields under marker names. Each of startTime, endTime,
 * duration, size, category, price, note and createdAt has two or more readers, so a write through
 * any setter is seen by every alias of that field. The Parcel constructor reads the fields in
 * exactly the order writeToParcel writes them. Adding or moving a field means changing both in
 * step, or every later value is read into the wrong field.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class PurchaseItem implements AdapterCallback, Parcelable {

    /**
     * Android looks up this static field by name to rebuild items from a Parcel; newArray only
     * allocates, leaving each slot null.
     */
    public static final Parcelable.Creator<PurchaseItem> CREATOR = new Parcelable.Creator<PurchaseItem>() {

        @Override
        public PurchaseItem createFromParcel(Parcel parcel) {
            return new PurchaseItem(parcel);
        }

        @Override
        public PurchaseItem[] newArray(int size) {
            return new PurchaseItem[size];
        }
    };

    private String title;
    private long size;
    private String code;
    private String note;
    private String createdAt;
    private long startTime;
    private long endTime;
    private long duration;
    private String category;
    private double price;
    /**
     * rating, minAge, maxAge and quantity are boxed Integers and may be null; rating starts null
     * in the no-argument constructor.
     */
    private Integer rating;
    private Integer minAge;
    private Integer maxAge;
    private String imageUrl;
    private Integer quantity;

    /**
     * Starts quantity at -1, minAge and maxAge at 0, the other strings empty and the other numbers
     * at zero, and leaves rating null. createdAt is stamped with the current time, formatted as
     * "yyyy-MM-dd HH:mm:ss" in the default time zone.
     */
    public PurchaseItem() {
        quantity = new Integer(-1);
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        createdAt = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
        title = "";
        code = "";
        note = "";
        startTime = 0;
        endTime = 0;
        duration = 0;
        size = 0;
        category = "";
        price = 0;
        minAge = maxAge = 0;
        imageUrl = "";
    }

    /** A copy of another item, field for field. */
    public PurchaseItem(PurchaseItem other) {
        // Strings and Integers are immutable, so sharing their references keeps the copy
        // independent. A later setter on either item leaves the other unchanged.
        title = other.title;
        size = other.size;
        code = other.code;
        note = other.note;
        createdAt = other.createdAt;
        startTime = other.startTime;
        endTime = other.endTime;
        duration = other.duration;
        category = other.category;
        price = other.price;
        rating = other.rating;
        minAge = other.minAge;
        maxAge = other.maxAge;
        imageUrl = other.imageUrl;
        quantity = other.quantity;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMinAge(Integer minAge) {
        this.minAge = minAge;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getRating() {
        return rating;
    }

    public long getSize() {
        return size;
    }

    public long getStartTime() {
        return startTime;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getNote() {
        return note;
    }

    public double getPrice() {
        return price;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public long getDuration() {
        return duration;
    }

    public String getCategory() {
        return category;
    }

    public Integer getMinAge() {
        return minAge;
    }

    public String getTitle() {
        return title;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCode() {
        return code;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Used only by CREATOR. It reads in the exact order writeToParcel writes and rebuilds each
     * Integer from an int, so an item rebuilt from a Parcel always has non-null Integer fields.
     */
    private PurchaseItem(Parcel parcel) {
        quantity = new Integer(parcel.readInt());
        title = parcel.readString();
        code = parcel.readString();
        createdAt = parcel.readString();
        startTime = parcel.readLong();
        endTime = parcel.readLong();
        duration = parcel.readLong();
        size = parcel.readLong();
        category = parcel.readString();
        note = parcel.readString();
        price = parcel.readDouble();
        minAge = new Integer(parcel.readInt());
        maxAge = new Integer(parcel.readInt());
        imageUrl = parcel.readString();
        rating = new Integer(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each Integer is unboxed with intValue, so quantity, minAge, maxAge and rating must all
        // be non-null when this runs; a null one throws NullPointerException.
        parcel.writeInt(quantity.intValue());
        parcel.writeString(title);
        parcel.writeString(code);
        parcel.writeString(createdAt);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        parcel.writeLong(duration);
        parcel.writeLong(size);
        parcel.writeString(category);
        parcel.writeString(note);
        parcel.writeDouble(price);
        parcel.writeInt(minAge.intValue());
        parcel.writeInt(maxAge.intValue());
        parcel.writeString(imageUrl);
        parcel.writeInt(rating.intValue());
    }

    // As a marker row (BookmarkStore): marker_flowid in startTime, marker_index in endTime,
    // marker_startoffset in duration, marker_endoffset in size, update_date in createdAt.

    public long getStartOffset() {
        return duration;
    }

    public long getEndOffset() {
        return size;
    }

    /**
     * getMarkerIndex and getFlowIndex both return endTime, so the two marker layouts share one
     * value.
     */
    public long getMarkerIndex() {
        return endTime;
    }

    // As a marker in the XMDF viewer: flow id in startTime, flow index in endTime, marked text in
    // category, position rate in price, memo in note.

    public long getFlowId() {
        return startTime;
    }

    public long getFlowIndex() {
        return endTime;
    }

    public String getMarkChars() {
        return category;
    }

    /**
     * Writes category, so getCategory and getMarkChars both return this string afterwards.
     */
    public void setMarkString(String markString) {
        category = markString;
    }

    public double getPosition() {
        return price;
    }

    public String getMemo() {
        return note;
    }

    public String getUpdateDate() {
        return createdAt;
    }

    /**
     * Same value as getFlowId and getStartTime; all three read startTime.
     */
    public long getTimestamp() {
        return startTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
