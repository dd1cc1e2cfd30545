package jp.telbevo.reader.shelf;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * The check box of a row in the edit lists (home sections, book edit view). The rows toggle it
 * themselves from their touch listeners.
 */
public class BookEditBookCheckBox extends AppCompatCheckBox {

    public BookEditBookCheckBox(Context context) {
        super(context);
    }

    public BookEditBookCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookEditBookCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
