/*
 * Wraps an AlertDialog with a title, a plain-text message and a positive button, plus a negative
 * button in one variant. Each constructor builds its own dialog through DialogFactory's builder.
 * Most show it at once, while the variants taking a Boolean isShow may leave it hidden until show2
 * is called. getDialog exposes the underlying dialog so callers can attach further listeners or
 * settings.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.util.LogUtil2;

public class InformationDialog {
	private AlertDialog dialog;
	/**
	 * Set only by the constructor taking a message resource id, cancelable and isShow with no key
	 * listener; all other constructors leave it at -1.
	 */
	private int messageResId = -1;

	public InformationDialog(Context context, int titleId, int messageId,
			int okayId, DialogInterface.OnClickListener okayListener) {
		this(context, titleId, context.getString(messageId), okayId,
				okayListener);
	}

	public InformationDialog(Context aContext, int aTitleId, String aMessage,
			int okayId, DialogInterface.OnClickListener aOkayListener) {
		this(aContext, aTitleId, aMessage, okayId, aOkayListener, true);
	}

	public InformationDialog(Context context, int titleId, String message,
			int okayId, DialogInterface.OnClickListener okayListener,
			boolean cancelable) {

		LogUtil2.logTagged("InformationDialog", "## show information dialog");

		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setMessage(message);
		builder.setPositiveButton(okayId, okayListener);
		// Only the false case is passed on; otherwise the builder keeps its default, under which
		// cancelling with the back key is allowed.
		if (!cancelable) {
			builder.setCancelable(false);
		}

		this.dialog = builder.create();
		this.dialog.show();
	}

	public InformationDialog(Context context, String titleId, String message,
			int okayId, DialogInterface.OnClickListener okayListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Delegates with cancelable and isShow both true, so the dialog is already shown when the
		// cancel listener is attached on the next line.
		this(context, titleId, message, okayId, okayListener, Boolean.TRUE,
				Boolean.TRUE);
		this.dialog.setOnCancelListener(cancelListener);
	}

	/**
	 * Builds with a string title; cancelable and isShow are unboxed, so both must be non-null.
	 * With isShow false the dialog is created but not shown, and show2 or getDialog().show()
	 * displays it later.
	 */
	public InformationDialog(Context context, String titleId, String message,
			int okayId, DialogInterface.OnClickListener okayListener,
			Boolean cancelable, Boolean isShow) {

		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setMessage(message);
		builder.setPositiveButton(okayId, okayListener);
		if (!cancelable) {
			builder.setCancelable(false);
		}
		this.dialog = builder.create();
		if (isShow) {
			this.dialog.show();
		}

	}

	public InformationDialog(Context context, int titleId, int messageId,
			int okayId, DialogInterface.OnClickListener okayListener,
			Boolean cancelable, Boolean isShow) {
		this.messageResId = messageId;

		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveButton(okayId, okayListener);
		if (!cancelable) {
			builder.setCancelable(false);
		}
		this.dialog = builder.create();
		if (isShow) {
			this.dialog.show();
		}
	}

	/**
	 * Like the Boolean-flag variant, but installs the caller's key listener on the builder; its
	 * return value decides which key presses the dialog consumes.
	 */
	public InformationDialog(Context context, int titleId, int messageId,
			int okayId, DialogInterface.OnClickListener okayListener,
			DialogInterface.OnKeyListener alertKeyListener, Boolean cancelable,
			Boolean isShow) {

		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveButton(okayId, okayListener);
		builder.setOnKeyListener(alertKeyListener);
		if (!cancelable) {
			builder.setCancelable(false);
		}

		this.dialog = builder.create();
		if (isShow) {
			this.dialog.show();
		}
	}

	public InformationDialog(Context context, int titleId, int messageId,
			int okayId, int ngId, DialogInterface.OnClickListener okayListener,
			DialogInterface.OnClickListener ngListener, boolean cancelable) {

		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveButton(okayId, okayListener);
		builder.setNegativeButton(ngId, ngListener);
		if (!cancelable) {
			builder.setCancelable(false);
		}
		this.dialog = builder.create();
		this.dialog.show();
	}

	public void cancel() {
		this.dialog.cancel();
	}

	public AlertDialog getDialog() {
		return this.dialog;
	}

	public int getMessageResId() {
		return this.messageResId;
	}

	public void dismiss() {
		this.dialog.dismiss();
	}

	/**
	 * Unlike cancel, dismiss and show2, this checks for a null dialog and reports false in that
	 * case.
	 */
	public boolean isShowing() {

		if (null != this.dialog) {
			return this.dialog.isShowing();
		}

		return false;
	}

	public void show2() {
		this.dialog.show();
	}

}
