/*
 * Snapshot of a zoomable view's display state that can be written to an Android Parcel and rebuilt
 * from one: zoom matrix, ratio, bitmap, view size and background colour. writeToParcel and the
 * private Parcel constructor must use the same field order: nine matrix values, ratio, bitmap,
 * width, height, colour. Android rebuilds instances through CREATOR.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of a ScalableView kept across activity recreation: zoom matrix and ratio, the shown
 * bitmap, the view size and background colour.
 */
public class ParcelableScalableView implements Parcelable {
    private final Matrix mMatrix;
    private final float mRatio;
    private final Bitmap mBitmap;
    private final int mWidth;
    private final int mHeight;
    private final int mBackgroundColor;

    public ParcelableScalableView(Matrix matrix, float ratio, Bitmap bitmap, int width, int height,
            int backgroundColor) {
        // The matrix is copied, so later changes to the caller's matrix do not alter the saved
        // state.
        mMatrix = new Matrix(matrix);
        mRatio = ratio;
        mBitmap = bitmap;
        mWidth = width;
        mHeight = height;
        mBackgroundColor = backgroundColor;
    }

    private ParcelableScalableView(Parcel in) {
        // A Matrix is 3x3, so it travels as exactly nine floats.
        float[] values = new float[9];
        in.readFloatArray(values);
        mMatrix = new Matrix();
        mMatrix.setValues(values);
        mRatio = in.readFloat();
        mBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        mWidth = in.readInt();
        mHeight = in.readInt();
        mBackgroundColor = in.readInt();
    }

    /**
     * This returns the held matrix itself, not a copy, so changes made through it alter the saved
     * state.
     */
    public Matrix matrix() { return mMatrix; }
    public float ratio() { return mRatio; }
    public Bitmap bitmap() { return mBitmap; }
    public int width() { return mWidth; }
    public int height() { return mHeight; }
    public int backgroundColor() { return mBackgroundColor; }

    @Override
    public int describeContents() {
        // Returns 0 because no special objects such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field, or every later value is read wrong.
        float[] values = new float[9];
        mMatrix.getValues(values);
        dest.writeFloatArray(values);
        dest.writeFloat(mRatio);
        dest.writeParcelable(mBitmap, flags);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mBackgroundColor);
    }

    public static final Creator<ParcelableScalableView> CREATOR =
            new Creator<ParcelableScalableView>() {
        @Override
        public ParcelableScalableView createFromParcel(Parcel in) {
            return new ParcelableScalableView(in);
        }

        @Override
        public ParcelableScalableView[] newArray(int size) {
            return new ParcelableScalableView[size];
        }
    };
}
