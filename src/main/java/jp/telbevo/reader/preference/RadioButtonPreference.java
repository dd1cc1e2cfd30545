package jp.telbevo.reader.preference;

import android.content.Context;

import androidx.preference.CheckBoxPreference;

/**
 * A check box row that acts as one radio button of a list: a tap does not uncheck it, it tells
 * the select listener, which checks it and clears the others.
 */
public class RadioButtonPreference extends CheckBoxPreference {

    /** Told when the row is tapped. */
    public interface OnSelectListener {
        void onSelect(RadioButtonPreference pref);
    }

    private OnSelectListener onSelectListener;

    public RadioButtonPreference(Context context) {
        super(context);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.onSelectListener = listener;
    }

    @Override
    protected void onClick() {
        if (onSelectListener != null) {
            onSelectListener.onSelect(this);
        }
    }
}
