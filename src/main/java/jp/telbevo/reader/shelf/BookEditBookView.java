/*
 * A row layout whose checkbox changes only through toggleChecked: after inflation the checkbox is
 * looked up, its touch listener is cleared and it is disabled.
 */
package jp.telbevo.reader.shelf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BookEditBookView extends LinearLayout
{
    private BookEditBookCheckBox checkBox;
    
    public BookEditBookView(final Context context, final AttributeSet set) {
        super(context, set);
        checkBox = null;
    }
    
    public boolean toggleChecked() {
        // Needs onFinishInflate to have run first, since checkBox is null until then.
        checkBox.toggle();
        return checkBox.isChecked();
    }
    
    protected void onFinishInflate() {
        (checkBox = (BookEditBookCheckBox)findViewById(2131296428)).setOnTouchListener(null);
        checkBox.setEnabled(false);
        super.onFinishInflate();
    }
}
