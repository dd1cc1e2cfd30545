package jp.telbevo.reader.shelf.tagbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.telbevo.reader.R;

/**
 * The tags of the home shelf's tag section, as a flow of buttons. A tap reports the tag's index
 * to the TagListener.
 */
public class TagLayout extends FlowLayout {

    private TagListener tagListener;

    public TagLayout(Context context) {
        super(context);
    }

    public TagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTagListener(TagListener listener) {
        this.tagListener = listener;
    }

    public void addTag(String text) {
        TextView tag = new TextView(getContext());
        tag.setText(text);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        tag.setPadding(pad, pad / 2, pad, pad / 2);
        tag.setBackgroundResource(R.drawable.shelf_tag_background);
        tag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = indexOfChild(v);
                if (tagListener != null && index >= 0) {
                    tagListener.onTagClick(index);
                }
            }
        });
        addView(tag);
    }

    public void removeTag(int index) {
        if (index >= 0 && index < getChildCount()) {
            removeViewAt(index);
            if (tagListener != null) {
                tagListener.onTagChanged(index);
            }
        }
    }
}
