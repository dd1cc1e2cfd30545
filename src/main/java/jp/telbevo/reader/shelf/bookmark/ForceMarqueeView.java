/*
 * Single-line text view that runs its text as a marquee once, by setting marquee ellipsizing and
 * focusability when built and by always reporting itself as selected.
 */
package jp.telbevo.reader.shelf.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
* 常にスクロールするテキストビュー
* フォーカスを強制的に持たせる
*
*/
public class ForceMarqueeView extends TextView {
	public ForceMarqueeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ForceMarqueeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(1);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setSingleLine(true);
	}

	/**
	 * TextView runs a marquee while the view is focused or selected, so returning true lets the
	 * marquee run without real focus.
	 */
	@Override
	public boolean isSelected() {
		return true;
	}

}
