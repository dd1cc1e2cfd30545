/*
 * Builds alert dialogs for the viewer activity held in host and routes every way of closing them
 * back to that activity. Each dialog is shown at once by builder.show(). When the user taps an
 * item, presses the negative button, presses the back key or cancels, the listeners call
 * removeDialog with dialogId so the activity drops its managed instance for that id. An item tap
 * sends the page index to the host, while the negative button and the back key call applyJump and
 * indexDialogCancel instead. release() clears host, so it must come after the last dialog is
 * created.
 */
package jp.telbevo.reader.commonmenu.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import app.dialog.DialogFactory;

public class IndexDialogFactory {

	/**
	 * Supplies the builder context and receives the page and cancel callbacks; it is null after
	 * release().
	 */
	ViewerBaseActivity host;

	public IndexDialogFactory(ViewerBaseActivity activity) {
		host = activity;
	}

	/**
	 * Static bridge that the anonymous listeners call with IndexDialogFactory.this to reach the
	 * private removeDialog.
	 */
	static void dismissDialogOf(IndexDialogFactory factory, int id) {
		factory.removeDialog(id);
	}

	/**
	 * ダイアログを削除する。
	 */
	private void removeDialog(int id) {
		// An id of -1 means the dialog is not managed by the activity, so nothing is removed.
		if (id != -1) {
			host.removeDialog(id);
		}
	}

	public void release() {
		host = null;
	}

	/**
	 * ダイアログを作成する。
	 */
	public Dialog createIndexDialog(final int pageIndex, final int dialogId) {

		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(host);
		builder.setTitle(2131887008);
		builder.setItems(2130903079, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Every item sends the same pageIndex captured at creation; the tapped position is
				// not used.
				host.sendIndexPage(pageIndex);
				dismissDialogOf(IndexDialogFactory.this, dialogId);
				// cancel() also fires the cancel listener set below, so removeDialog runs a second
				// time for the same id.
				dialog.cancel();
			}

		});
		builder.setNegativeButton(2131887098, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				host.getBaseController().applyJump();
				host.indexDialogCancel();
				dismissDialogOf(IndexDialogFactory.this, dialogId);
				dialog.cancel();
			}

		});

		// バックキー
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// A plain cancel only removes the dialog; unlike the button and the back key, it
				// does not call applyJump or indexDialogCancel.
				dismissDialogOf(IndexDialogFactory.this, dialogId);
			}

		});

		// 戻る動作
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the back key's down event is handled. Returning true consumes it, so the
				// default back handling does not cancel the dialog a second way; other keys return
				// false and keep their default behaviour.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						host.getBaseController().applyJump();
						host.indexDialogCancel();
						dismissDialogOf(IndexDialogFactory.this, dialogId);
						dialog.cancel();
						return true;
					}
				}
				return false;
			}

		});

		return builder.show();
	}

	/**
	 * シンプルなダイアログを作成する。
	 */
	public Dialog createSimpleDialog(final int dialogId) {
		// Same dismiss wiring as createIndexDialog, but with no page index and no item action.
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(host);
		builder.setTitle(2131886300);
		// With a null listener, tapping an item runs no host callback and does not call
		// removeDialog.
		builder.setItems(2130903080, null);
		builder.setNegativeButton(2131886156, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				host.getBaseController().applyJump();
				host.indexDialogCancel();
				dismissDialogOf(IndexDialogFactory.this, dialogId);
				dialog.cancel();
			}

		});

		// バックキー
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialogOf(IndexDialogFactory.this, dialogId);
			}

		});

		// 戻る動作
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						host.getBaseController().applyJump();
						host.indexDialogCancel();
						dismissDialogOf(IndexDialogFactory.this, dialogId);
						dialog.cancel();
						return true;
					}
				}
				return false;
			}

		});

		return builder.show();
	}

}
