/*
 * Carries one int reason code across process or component boundaries as a Parcelable; the parcel
 * holds only that int.
 */
package jp.telbevo.reader.service.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why a download failed: a reason code passed from the download services to their listeners.
 */
public class FailureReason implements Parcelable {

    /**
     * Zero until set, including for an instance made with the no-argument constructor.
     */
    private int reason;

    public FailureReason() {
    }

    /**
     * Reads the single int that writeToParcel writes; any new field must be written and read in
     * the same order on both sides.
     */
    protected FailureReason(Parcel in) {
        reason = in.readInt();
    }

    public static final Creator<FailureReason> CREATOR = new Creator<FailureReason>() {
        @Override
        public FailureReason createFromParcel(Parcel in) {
            return new FailureReason(in);
        }

        @Override
        public FailureReason[] newArray(int size) {
            return new FailureReason[size];
        }
    };

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(reason);
    }
}
