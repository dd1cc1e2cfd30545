/*
 * A text view that loads its typeface from an app asset file, whose name comes from the
 * CouponTextView styled attribute when the view is inflated from XML.
 */
package jp.telbevo.reader.coupon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import jp.telbevo.reader.R;

public class CouponTextView extends AppCompatTextView {
    private String fontFileName = "Roboto-Thin.ttf";

    public CouponTextView(Context context,AttributeSet attributeSet){
        super(context,attributeSet);
        readAttributes(context,attributeSet);
        // Runs after readAttributes, so the file name from XML is loaded instead of the field's
        // initial value.
        applyTypeface();
    }

    private void readAttributes(Context context, AttributeSet attributeSet){
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CouponTextView);
        // Index 0 is the first attribute in R.styleable.CouponTextView, and its value replaces
        // the default file name.
        fontFileName = typedArray.getString(0);
        typedArray.recycle();
    }

    private void applyTypeface(){
        // createFromAsset looks the name up relative to the app's assets folder.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),fontFileName);
        setTypeface(typeface);
    }
}
