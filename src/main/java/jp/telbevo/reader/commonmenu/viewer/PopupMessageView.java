/*
 * Shows a short message centred on the screen in a PopupWindow, as white size-24 text on
 * half-transparent black (alpha 128 of 255). The TextView is the popup's content, and this
 * LinearLayout serves only as the anchor passed to showAtLocation, so it must be attached to a
 * window before show is called. show() opens the popup or updates it in place with the new text,
 * and hide() dismisses it only while it is open.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PopupMessageView extends LinearLayout {

	private PopupWindow popupWindow = null;
	private TextView messageView = null;

	public PopupMessageView(Activity activity) {
		super(activity);

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		messageView = new TextView(activity);
		messageView.setBackgroundColor(Color.argb(128, 0, 0, 0));
		messageView.setTextSize(24.0f);
		messageView.setTextColor(Color.WHITE);
		messageView.setGravity(Gravity.CENTER);
		messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		popupWindow = new PopupWindow(this);
		popupWindow.setContentView(messageView);
		popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	}

	public void hide() {
		if (isShowing()) {
			popupWindow.dismiss();
		}
	}

	public void show(String message) {
		messageView.setText(message);
		if (isShowing() == false) {
			popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
		} else {
			popupWindow.update();
		}
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}
}
