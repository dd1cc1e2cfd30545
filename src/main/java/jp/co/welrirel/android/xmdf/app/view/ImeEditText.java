/*
 * Shows the soft keyboard when a printing key arrives before the input method, and hides it when
 * the field loses focus; the InputMethodManager is looked up only in setIme, so hiding does
 * nothing until a key has shown the keyboard once.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * [XMDF] IMEフォーカス制御クラス<br>
 */
public class ImeEditText extends EditText {

	/**
	 * IMEManager
	 */
	private InputMethodManager _im;

	/**
	 * コンストラクタ
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public ImeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * @param context Context
	 */
	public ImeEditText(Context context) {
		super(context);
	}

	/**
	 * IMEを閉じる
	 */
	protected void disposeIme() {
		if (_im != null) {
			_im.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	/**
	 * IMEManagerを取得
	 * @return IMEManager
	 */
	public InputMethodManager getInputMethodManager() {
		return _im;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			//フォーカスが外れるときにIMEも閉じる
			disposeIme();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		super.onKeyPreIme(keyCode, event);

		if (event.isPrintingKey()) {
			//文字入力に変わっていたらIMEを起動
			setIme();
		}
		// Always returns false, whatever the superclass returned, so the key still goes on to
		// normal dispatch after the keyboard is requested.
		return false;
	}


	/**
	 * IMEを起動
	 */
	protected void setIme() {
		// The manager is fetched once and then reused for both showing and hiding.
		if (_im == null) {
			_im = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
		}
		getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		_im.showSoftInput(this, 0);
	}
}
