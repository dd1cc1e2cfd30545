/*
 * A dialog preference that offers margin sizes as image buttons, one marked as selected, and on OK
 * saves the matching MarginSize to ViewerPreference, persists it under the margin-size key and
 * notifies ViewerConfig. The layout and its buttons depend on device type: tablet-full shows big,
 * middle, light and none, while other devices show middle, small and light. The initial selection
 * uses the value from getPageNumberPreference as an index into buttonIds. When saving, the
 * selected button's position in buttonIds plus one picks the MarginSize constant.
 */
package jp.telbevo.reader.viewer.config;

import app.preference.ViewerPreference;
import app.util.DeviceUtil;
import app.dialog.DialogFactory;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.preference.DialogPreference;

import java.util.ArrayList;

import jp.telbevo.reader.R;

/**
 * 余白サイズの入力
 *
 */
public class ViewerMarginSettingPreference extends DialogPreference implements
		DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

	ViewerConfig viewerConfig =  ViewerConfig.newInstance();

	private AlertDialog.Builder dialogBuilder;
	private Dialog dialog;
	/**
	 * Dialog button "which" value; showDialog resets it to 0, and only -1 (BUTTON_POSITIVE) counts
	 * as confirmation.
	 */
	private int clickedButton;
	private Context context = null;
	private ImageButton selectedButton;
	/**
	 * Order matters: when saving, the button at position i maps to MarginSize.values()[i + 1].
	 */
	private int[] buttonIds = {R.id.margin_setting_big, R.id.margin_setting_middle, R.id.margin_setting_small, R.id.margin_setting_light, R.id.margin_setting_non};
	/**
	 * Cleared and refilled each time the dialog view is built; it is used only to attach the click
	 * listeners.
	 */
	private ArrayList buttons = new ArrayList();

	/**
	 * 余白サイズの変更ボタン
	 */
	private class MarginButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Deselects the previous button and selects the tapped one, so exactly one stays
			// selected; selectedButton must already be set by onCreateDialogView.
			ViewerMarginSettingPreference.this.selectedButton.setSelected(false);
			view.setSelected(true);
			ViewerMarginSettingPreference.this.selectedButton = (ImageButton)view;
		}
	}

	public ViewerMarginSettingPreference(Context context) {
		super(context, null);
		this.context = context;
	}

	@Override
	protected void onClick() {

		// 既に表示中であれば、再度表示はしない
		if((this.dialog != null) && (this.dialog.isShowing()))
			return;

		showDialog(null);
	}

	protected View onCreateDialogView() {

		getPreferenceManager().setSharedPreferencesName("viewerPreference");

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = null;
		ImageButton tmpButton = null;
		buttons.clear();
		// The context must be an Activity for this cast to succeed.
		DeviceUtil.DeviceType deviceType = DeviceUtil.getDeviceType((Activity) context);
		switch (deviceType) {
			case DEVICE_TABLET_FULL:
				view = inflater.inflate(R.layout.viewer_config_set_margin_tablet_full, null);
				tmpButton = (ImageButton)view.findViewById(R.id.margin_setting_big);
				buttons.add(tmpButton);
				tmpButton = (ImageButton)view.findViewById(R.id.margin_setting_middle);
				buttons.add(tmpButton);
				tmpButton = (ImageButton)view.findViewById(R.id.margin_setting_light);
				buttons.add(tmpButton);
				tmpButton = (ImageButton)view.findViewById(R.id.margin_setting_non);
				buttons.add(tmpButton);
				break;
			default:
				view = inflater.inflate(R.layout.viewer_config_set_margin, null);
				tmpButton = (ImageButton)view.findViewById(R.id.margin_setting_middle);
				buttons.add(tmpButton);
				tmpButton = (ImageButton)view.findViewById(R.id.margin_setting_small);
				buttons.add(tmpButton);
				tmpButton = (ImageButton)view.findViewById(R.id.margin_setting_light);
				buttons.add(tmpButton);
				break;
		}

		// リスナインスタンスをまとめて生成
		for (Object button : buttons) {
			ImageButton getButton = (ImageButton) button;
			getButton.setOnClickListener(new MarginButtonListener());
		}

		// 選択済みのサイズのボタンを選択状態にする
		int curMargin = ViewerPreference.getInstance().getPageNumberPreference(context);

		// curMargin must be a valid index into buttonIds and must name a button present in the
		// inflated layout.
		this.selectedButton = (ImageButton)view.findViewById(buttonIds[curMargin]);
		this.selectedButton.setSelected(true);

		return view;
	}

	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {

			String prefKey = context.getString(R.string.viewer_margin_size_key);
			int selectedId = this.selectedButton.getId();
			// Starts at 1 to match the offset: the first id (big) gives values()[1], and middle
			// gives values()[2].
			int selectionIndex = 1;

			for (int id : this.buttonIds) {
				if (id == selectedId) {  // 選択されたボタンのサイズを設定
					ViewerSettings.MarginSize margin = ViewerSettings.MarginSize.values()[selectionIndex];

					ViewerPreference.getInstance().setMargin(context, margin);
					ViewerPreference.getInstance().saveSettings(context);
					setKey(prefKey);
					persistString(margin.toString());
					if (getSharedPreferences() != null) {
						viewerConfig.onSharedPreferenceChanged(getSharedPreferences(), prefKey);
					}
				}
				selectionIndex++;
			}
		}
	}

	/**
	 * 余白サイズ設定ダイアログの表示
	 */
	protected void showDialog(Bundle state) {
		dialogBuilder = DialogFactory.createAlertDialogBuilder(getContext());
		dialogBuilder
				.setTitle(getDialogTitle())
				.setIcon(getDialogIcon())
				.setPositiveButton(getPositiveButtonText(), this)
				.setNegativeButton(getNegativeButtonText(), this);

		View contentView = onCreateDialogView();
		if (contentView != null) {
			dialogBuilder.setView(contentView);
		} else {
			dialogBuilder.setMessage(getDialogMessage());
		}

		// Cleared before the dialog is created, so an OK from an earlier dialog does not count for
		// this one.
		this.clickedButton = 0;
		dialog = dialogBuilder.create();
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.clickedButton = which;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.dialog = null;
		// Positive only when the last button pressed was BUTTON_POSITIVE (-1).
		onDialogClosed(this.clickedButton == -1);
	}
}
