/*
 * Stacks a Gallery of images above a caption TextView in a vertical layout, both 400 px wide, with
 * the Gallery fed by an ImageListAdapter. Selecting an item writes its name into the caption. When
 * the gallery gains focus, the focus is passed on to the selected item view. With Alt held, the
 * left and right D-pad keys jump to the first or last item unless setEnableAltLRJump turns this
 * off. Exceptions in the selection listener go to XmdfUIBase with the optional exception listener.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 挿絵形式辞書の選択画面で表示するイメージ一覧ギャラリークラス
 *
 */
public class SelectGalleryLayout extends LinearLayout {

	/** イメージ一覧のサイズ幅 */
	private static final int WIDTH = 400;

	/** テキストのパディングデフォルト値 */
	private static final int TEXT_PADDING = 3;

	/** テキストサイズ */
	private static final int TEXT_SIZE = 25;

	/** ＷＲＡＰ＿ＣＯＮＴＥＮＴサイズ */
	private static final int WRAP_CONTENT = -2;

	/**
	 * Gap between gallery items passed to Gallery.setSpacing, in pixels.
	 */
	private static final int GALLERY_SPACING = 10;

	/** イメージ一覧 */
	private Gallery mGallery = null;

	/** 辞書名テキスト */
	private TextView mSelectDictText = null;

	/** イメージ一覧アダプタ */
	private ImageListAdapter mImageListAdapter = null;

	/** 例外発生時のリスナー */
	private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;
	
	/**
	 * While true, dispatchKeyEvent turns Alt+Left and Alt+Right into jumps to the first and last
	 * item.
	 */
	private boolean mIsEnableAltLRJump = true;
	
	/** 選択値変更イベント発行時のリスナー*/
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			try {
				// Guards against a position beyond the adapter's count before asking for its image
				// info.
				if (position < getImageListAdapter().getCount()) {
					getSelectDictText().setText(getImageListAdapter()
							.getImageInfo(position).getItemName());

					// Marks the newly selected view as selected so that its selected state is
					// drawn.
					getGallery().getSelectedView().setSelected(true);
				}
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, getOnXmdfExceptionListener());
			}

		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	};

	/** イメージアイテムのフォーカス変更時のリスナー */
	private OnFocusChangeListener mOnFocusChangedListener = new OnFocusChangeListener() {
		/*
		 * フォーカス取得時に、選択中のアイテムにフォーカスを移す
		 * 
		 * @see
		 * android.view.View.OnFocusChangeListener#onFocusChange(android.view.View
		 * , boolean)
		 */
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Hands the focus to the selected item view; when nothing is selected, nothing
				// happens.
				View view = getGallery().getSelectedView();
				if (view == null) {
					return;
				}
				view.requestFocus();
				view.setSelected(true);
				view.setFocusableInTouchMode(true);
				view.setFocusableInTouchMode(false);
			}
		}
	};

	public SelectGalleryLayout(Context context,
			ImageListAdapter imageListAdapter) {
		this(context, imageListAdapter, null);
		// The view itself is built on the application context, so the passed context is checked
		// for the listener interface here; getContext() would not return it later.
		if (context instanceof XmdfUIBase.OnXmdfExceptionListener) {
			mOnXmdfExceptionListener = (XmdfUIBase.OnXmdfExceptionListener) context;
		}
	}

	public SelectGalleryLayout(Context context,
			ImageListAdapter imageListAdapter,
			XmdfUIBase.OnXmdfExceptionListener xmdfExceptionListener) {
		super(context.getApplicationContext());
		// Calling getClass() on a null adapter throws NullPointerException, so a non-null adapter
		// is required.
		mImageListAdapter = imageListAdapter.getClass().cast(imageListAdapter);
		mOnXmdfExceptionListener = xmdfExceptionListener;
		initialize();
	}

	public void setSelection(String itemName) {
		// Maps the file name to a position through the adapter, then selects that position.
		int position = getImageListAdapter().getPositionFromFileName(itemName);
		setSelection(position);
	}

	public void setSelection(int position) {
		// Calls Gallery.setSelection only when the position differs from the current one.
		if (getGallery().getSelectedItemPosition() != position) {
			getGallery().setSelection(position);
		}
	}

	/**
	 * 初期化.<br>
	 * 画面表示要素の初期化を行います。
	 */
	private void initialize() {
		mSelectDictText = new TextView(getContext());
		mGallery = new Gallery(getContext());

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// Each child gets its own LayoutParams, 400 px wide with WRAP_CONTENT height; -2 is the
		// platform value of WRAP_CONTENT.
		LayoutParams gallaryLayout = new LayoutParams(WIDTH, WRAP_CONTENT);
		getGallery().setSpacing(GALLERY_SPACING);

		LayoutParams layout = new LayoutParams(WIDTH, WRAP_CONTENT);

		getSelectDictText().setPadding(TEXT_PADDING, TEXT_PADDING,
				TEXT_PADDING, TEXT_PADDING);
		getSelectDictText().setGravity(Gravity.CENTER_HORIZONTAL);
		getSelectDictText().setTextColor(Color.WHITE);
		// The single-argument setTextSize takes scaled pixels.
		getSelectDictText().setTextSize(TEXT_SIZE);

		getGallery().setOnItemSelectedListener(mOnItemSelectedListener);
		getGallery().setOnFocusChangeListener(mOnFocusChangedListener);

		getGallery().setAdapter(getImageListAdapter());
		// The gallery is added first, so it sits above the caption.
		addView(getGallery(), gallaryLayout);
		addView(getSelectDictText(), layout);
	}
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The key action is not checked, so both the down and the up event of Alt+Left or
		// Alt+Right are consumed. Example: with 12 items Alt+Right selects position 11; with no
		// items the event falls through to the default dispatch.
		if (mIsEnableAltLRJump && event.isAltPressed()) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (mImageListAdapter.getCount() > 0) {
					setSelection(0);
					return true;
				}
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (mImageListAdapter.getCount() > 0) {
					setSelection(mImageListAdapter.getCount() - 1);
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 辞書全件数取得.<br>
	 * ＜処理詳細＞ 辞書アイテム数を取得し、件数を返却する。
	 * 
	 * @return 辞書件数
	 */
	public int getCount() {
		return getImageListAdapter().getCount();
	}

	/**
	 * Gallery取得プロパティ.
	 * 
	 * @return the gallery
	 */
	private Gallery getGallery() {
		return mGallery;
	}

	/**
	 * ImageListAdapter取得プロパティ.
	 * 
	 * @return the imageListAdapter
	 */
	private ImageListAdapter getImageListAdapter() {
		return mImageListAdapter;
	}

	/**
	 * 例外発生時のリスナー取得プロパティ.
	 * 
	 * @return the mOnXmdfExceptionListener
	 */
	private XmdfUIBase.OnXmdfExceptionListener getOnXmdfExceptionListener() {
		return mOnXmdfExceptionListener;
	}

	/**
	 * 辞書名テキスト取得プロパティ.
	 * 
	 * @return the selectDictText
	 */
	private TextView getSelectDictText() {
		return mSelectDictText;
	}

	public void release() {
		// Releases only the adapter; the gallery still holds its reference to it.
		getImageListAdapter().release();
	}
	
	public void setEnableAltLRJump(boolean enable) {
		mIsEnableAltLRJump = enable;
	}
	
	/**
	 * アイテムクリック時のリスナー
	 * @param listener アイテムクリック時のリスナー
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mGallery.setOnItemClickListener(listener);
	}
}
