/*
 * Pairs a text with a long timestamp and can be sent through an Android Parcel or Java
 * serialization. The timestamp starts at 0 and is changed only by setTimestamp.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ParcelableItem implements AdapterCallback, Parcelable, Serializable {
    private long timestamp;
    private String text;

    public static final Parcelable.Creator<ParcelableItem> CREATOR = new Parcelable.Creator<ParcelableItem>() {

        @Override
        public ParcelableItem createFromParcel(Parcel parcel) {
            return new ParcelableItem(parcel);
        }

        @Override
        public ParcelableItem[] newArray(int size) {
            return new ParcelableItem[size];
        }
    };

    public ParcelableItem(String text) {
        timestamp = 0;
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only text is written, matching the single readString in the Parcel constructor, so an
        // item rebuilt from a Parcel has timestamp 0 whatever it held before.
        parcel.writeString(text);
    }

    public ParcelableItem(Parcel parcel) {
        text = parcel.readString();
    }
}
