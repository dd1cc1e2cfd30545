/*
 * Builds the viewer's top bar from an inflated layout: a back-to-shelf button, a title area with
 * the book and author names, an option button, and a search area that switches between a plain
 * layout and a search panel with left and right buttons. The bar starts invisible. Callers attach
 * click and touch handlers through the set…Listener methods, which also reset the button icons,
 * and call applySize to set the column widths and the bar height. setIconPressed swaps each
 * button's image between normal and pressed resources. clear() detaches views and nulls
 * references, so it must be the last call.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.app.Activity;
import android.content.Context;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.telbevo.reader.R;
import app.util.StringUtils;

public class TopBarView extends CommonMenuBase {

	/**
	 * Both arrays are indexed by button id and must stay parallel. The back-shelf button uses
	 * whichever index currentMode holds, ids 2 and 3 are the left and right search buttons, and 4
	 * is the option button.
	 */
	private static final int normalIconIds[] = {2131231154, 2131231169, 2131231192, 2131231195, 2131231157};
	private static final int pressedIconIds[] = {2131231155, 2131231170, 2131231193, 2131231196, 2131231158};
	/**
	 * Static, so the value is shared by every instance. setIconPressed checks it before the 2/3/4
	 * cases, so a value of 2, 3 or 4 makes that id select the back-shelf image instead.
	 */
	public static int currentMode = 0;
	/** The back-shelf button's id for setIconPressed (the current mode's icon). */
	public static final int ACTION_END = 0;

	private LinearLayout rootLayout = null;
	private LinearLayout titleLayout = null;
	/**
	 * Kept so applySize can re-apply the names to the text views; clear() sets them to null.
	 */
	private String bookName = "";
	private String authorName = "";
	private TextView bookNameView = null;
	private TextView authorNameView = null;

	private LinearLayout backShelfLayout = null;
	private LinearLayout optionMenuLayout = null;
	private LinearLayout normalSearchLayout = null;
	private LinearLayout searchDialogLayout = null;
	private LinearLayout leftSearchLayout = null;
	private LinearLayout rightSearchLayout = null;
	private EditText searchEditText = null;
	private LinearLayout searchClearLayout = null;

	/**
	 * Set by applySize; viewHeight is only stored.
	 */
	private int viewHeight = 0;
	private int viewWidth = 0;

	public TopBarView(Activity activity) {
		super(activity);

		// Inflated without a parent. It is added below as this view's only child, then removed and
		// re-added with new layout params in applySize.
		rootLayout = (LinearLayout)activity.getLayoutInflater().inflate(2131492977, null);

		// UIパーツ参照の取得

		normalSearchLayout = (LinearLayout)rootLayout.findViewById(R.id.search_edit_layout);
		titleLayout = (LinearLayout)rootLayout.findViewById(R.id.navi_bar_title_layout);
		bookNameView = (TextView)rootLayout.findViewById(R.id.viewer_book_name_text_view);
		authorNameView = (TextView)rootLayout.findViewById(R.id.viewer_author_name_text_view);
		backShelfLayout = (LinearLayout)rootLayout.findViewById(R.id.back_shelf_layout);
		optionMenuLayout = (LinearLayout)rootLayout.findViewById(R.id.option_layout);
		searchDialogLayout = (LinearLayout)rootLayout.findViewById(R.id.search_layout);
		leftSearchLayout = (LinearLayout)rootLayout.findViewById(R.id.search_left_layout);
		rightSearchLayout = (LinearLayout)rootLayout.findViewById(R.id.search_right_layout);
		searchEditText = (EditText)rootLayout.findViewById(R.id.search_input_edit_text);
		searchClearLayout = (LinearLayout)rootLayout.findViewById(R.id.search_clear_layout);

		addView(rootLayout);

		// この時点では画面上には表示しない
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Scans the children and returns the last one whose class name ends with "ImageView" (an
	 * AppCompatImageView also matches), or null if there is none. The next three helpers apply the
	 * same scan to their own layouts.
	 */
	private ImageView getBackShelfImageView() {
		ImageView ret = null;
		int childCnt = backShelfLayout.getChildCount();
		for (int i = 0; i < childCnt; i++) {
			if (backShelfLayout.getChildAt(i).getClass().getName().endsWith("ImageView")) {
				ret = (ImageView)backShelfLayout.getChildAt(i);
			}
		}
		return ret;
	}

	private ImageView getLeftSearchImageView() {
		ImageView ret = null;
		int childCnt = leftSearchLayout.getChildCount();
		for (int i = 0; i < childCnt; i++) {
			if (leftSearchLayout.getChildAt(i).getClass().getName().endsWith("ImageView")) {
				ret = (ImageView)leftSearchLayout.getChildAt(i);
			}
		}
		return ret;
	}

	private ImageView getOptionMenuImageView() {
		ImageView ret = null;
		int childCnt = optionMenuLayout.getChildCount();
		for (int i = 0; i < childCnt; i++) {
			if (optionMenuLayout.getChildAt(i).getClass().getName().endsWith("ImageView")) {
				ret = (ImageView)optionMenuLayout.getChildAt(i);
			}
		}
		return ret;
	}

	private ImageView getRightSearchImageView() {
		ImageView ret = null;
		int childCnt = rightSearchLayout.getChildCount();
		for (int i = 0; i < childCnt; i++) {
			if (rightSearchLayout.getChildAt(i).getClass().getName().endsWith("ImageView")) {
				ret = (ImageView)rightSearchLayout.getChildAt(i);
			}
		}
		return ret;
	}

	/**
	 * Empties and drops the root, title and back-shelf layouts, the names and the activity
	 * reference. The search and option layouts and the edit text keep their references.
	 */
	public void clear() {
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		if (titleLayout != null) {
			titleLayout.removeAllViews();
			titleLayout = null;
		}
		bookName = null;
		authorName = null;
		bookNameView = null;
		authorNameView = null;
		if (backShelfLayout != null) {
			backShelfLayout.removeAllViews();
			backShelfLayout = null;
		}
		activity = null;
	}

	public void updateSearchIcons() {
		ImageView leftImageView = getLeftSearchImageView();
		ImageView rightImageView = getRightSearchImageView();
		// The icons change only when both image views are found; if one is missing, neither
		// changes.
		if (leftImageView != null && rightImageView != null) {
			leftImageView.setImageResource(2131231194);
			rightImageView.setImageResource(2131231191);
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the search field's window token, so the field must be attached to a window.
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	public void setIconPressed(boolean isPressed, int id) {
		ImageView pressedImageView = null;
		if (id == currentMode && backShelfLayout != null) {
			// 今のモードのID
			pressedImageView = getBackShelfImageView();

		} else if (id == 2 && leftSearchLayout != null) {
			// 検索UP
			pressedImageView = getLeftSearchImageView();

		} else if (id == 3 && rightSearchLayout != null) {
			// 検索DOWN
			pressedImageView = getRightSearchImageView();

		} else if (id == 4 && optionMenuLayout != null) {
			// OPTION
			pressedImageView = getOptionMenuImageView();

		} else {
			// 対象外
			return;
		}

		// Example: setIconPressed(true, 3) puts pressedIconIds[3] on the right search image, and
		// setIconPressed(false, 3) restores normalIconIds[3].
		if (pressedImageView != null) {
			if (isPressed) {
				pressedImageView.setImageResource(pressedIconIds[id]);
			} else {
				pressedImageView.setImageResource(normalIconIds[id]);
			}
		}
	}

	public void applySize(int x, int y) {
		// Splits the width into fifths. For example, x = 1080 gives iconWidth 216, so the
		// back-shelf layout is 216 wide and the title layout 648.
		int iconWidth = x / 5;

		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(iconWidth, LinearLayout.LayoutParams.WRAP_CONTENT);

		backShelfLayout.setLayoutParams(layoutParam);

		layoutParam = new LinearLayout.LayoutParams(iconWidth * 3, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLayout.setLayoutParams(layoutParam);

		// Re-applies the stored names as single lines so that a long title cannot make the bar
		// taller.
		bookNameView.setText(bookName);
		bookNameView.setMaxLines(1);
		bookNameView.setSingleLine(true);

		authorNameView.setText(authorName);
		authorNameView.setMaxLines(1);
		authorNameView.setSingleLine(true);

		// The root is removed and re-added so that height y takes effect as its new layout params.
		removeView(rootLayout);
		layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, y);

		addView(rootLayout, layoutParam);
		invalidate();

		viewWidth = x;
		viewHeight = y;
	}

	public void setOptionMenuListener(OnClickListener clickListener, OnTouchListener touchListener) {
		// Shows the option button and resets its icon to normal (id 4).
		optionMenuLayout.setVisibility(View.VISIBLE);
		optionMenuLayout.setOnClickListener(clickListener);
		optionMenuLayout.setOnTouchListener(touchListener);
		setIconPressed(false, 4);
	}

	public void clearEditText() {
		if (searchEditText != null) {
			searchEditText.setText("");
		}
	}

	public String getEditText() {
		String ret = null;
		if (searchEditText != null) {
			// Length is counted in code points, so a surrogate pair counts once. Above 255 the
			// text is cut to its first 255 code points; for example, 300 emoji become 255 code
			// points, which is 510 chars. Returns null if the field is missing.
			int textLength = StringUtils.codePointLength(searchEditText.getText().toString());
			if (textLength > 255) {
				// 255文字より多い場合は切り詰める
				String textFor255 = StringUtils.truncateCodePoints(searchEditText.getText().toString(), 255);
				ret = textFor255;
			} else {
				ret = searchEditText.getText().toString();
			}
		}
		return ret;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public void setSearchNextListener(OnClickListener clickListener, OnTouchListener touchListener) {
		// "Next" is wired to the left layout and "prev" to the right one; setIconPressed ids 2 and
		// 3 refer to these same left and right layouts.
		leftSearchLayout.setOnClickListener(clickListener);
		leftSearchLayout.setOnTouchListener(touchListener);
		leftSearchLayout.setEnabled(true);
	}

	public void setSearchPrevListener(OnClickListener clickListener, OnTouchListener touchListener) {
		rightSearchLayout.setOnClickListener(clickListener);
		rightSearchLayout.setOnTouchListener(touchListener);
		rightSearchLayout.setEnabled(true);
	}

	public void setBackShelfListener(OnClickListener clickListener, OnTouchListener touchListener) {
		backShelfLayout.setOnClickListener(clickListener);
		backShelfLayout.setOnTouchListener(touchListener);
		// Resets the back-shelf icon to its normal image, using currentMode as the id.
		setIconPressed(false, currentMode);
	}

	public void setAuthorName(String name) {
		authorName = name;
		// The name is stored even when the view is missing, and applySize applies it later.
		if (authorNameView != null) {
			authorNameView.setText(name);
		}
	}

	public void setBookName(String name) {
		bookName = name;
		if (bookNameView != null) {
			bookNameView.setText(name);
		}
	}

	public void setEditText(String text) {
		if (searchEditText != null) {
			searchEditText.setText(text);
		}
	}

	@Override
	public void setEnabled(boolean flag) {
		super.setEnabled(flag);
		// Only the back-shelf layout follows the flag; the search and option layouts keep their
		// own enabled state.
		backShelfLayout.setEnabled(flag);
	}

	public void setOptionButtonState(boolean isExpand) {
		ImageView optionButton = (ImageView)optionMenuLayout.findViewById(R.id.option_button_image_view);
		Animation anim;
		if (isExpand) {
			// Rotates the option image about its centre. setFillAfter keeps the final angle once
			// the animation ends, so collapsing runs from 180 back to 0 starting at that kept
			// angle.
			anim = new RotateAnimation(0.0f, 180.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setFillAfter(true);
			optionButton.startAnimation(anim);
		} else {
			anim = new RotateAnimation(180.0f, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setFillAfter(true);
			optionButton.startAnimation(anim);
		}
	}

	public void setSearchDialogEnable(boolean isEnable) {
		if (isEnable) {
			// GONE rather than INVISIBLE, so the hidden search layout takes no space.
			normalSearchLayout.setVisibility(View.GONE);
			searchDialogLayout.setVisibility(View.VISIBLE);
		} else {
			normalSearchLayout.setVisibility(View.VISIBLE);
			searchDialogLayout.setVisibility(View.GONE);
		}
	}

	public void setSearchEditClearLayout(OnClickListener onClickListener) {
		searchClearLayout.setOnClickListener(onClickListener);
		searchClearLayout.setEnabled(true);
	}

	public void setSearchEditTextWatcherEvent(TextWatcher textWatcher) {
		// Each call adds another watcher; earlier ones stay registered.
		searchEditText.addTextChangedListener(textWatcher);
	}
}
