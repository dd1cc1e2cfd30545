/*
 * Builds and at once shows an alert dialog whose message is parsed from HTML. It has a positive
 * button, an optional negative button and an optional non-cancelable mode, and links in the
 * message respond to taps once the dialog is visible. The two shorter constructors funnel into the
 * full String-message constructor. The wrapper keeps the shown dialog for cancel, dismiss and
 * isShowing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

public class HtmlMessageDialog
{
	private AlertDialog dialog;

	public HtmlMessageDialog(Context context, int titleId, String msg, int okayId,
			DialogInterface.OnClickListener okayListener, boolean cancelable) {
		this(context, titleId, msg, okayId, 0, okayListener, null, cancelable);
	}

	public HtmlMessageDialog(Context context, int titleId, int messageId, int okayId, int ngId,
			DialogInterface.OnClickListener okayListener, DialogInterface.OnClickListener ngListener, boolean cancelable) {
		this(context, titleId, context.getString(messageId), okayId, ngId, okayListener, ngListener, cancelable);
	}

	public HtmlMessageDialog(Context context, int titleId, String msg, int okayId, int ngId,
			DialogInterface.OnClickListener okayListener, DialogInterface.OnClickListener ngListener, boolean cancelable) {
		dialog = null;

		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setMessage(Html.fromHtml(msg));
		builder.setPositiveButton(okayId, okayListener);
		
		// A negative button id of 0 means no negative button; the five-argument constructor passes
		// 0, so only the positive button appears.
		if (ngId != 0) {
			builder.setNegativeButton(ngId, ngListener);
		}
		
		if (!cancelable){
			// consume the search key so it cannot close the dialog
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (KeyEvent.KEYCODE_SEARCH == keyCode) {
						return true;
					}else {
						return false;
					}
				}
			});
		}

		builder.setCancelable(cancelable);
		this.dialog = builder.create();
		this.dialog.show();
		
		// The message view is looked up only after show(), once the dialog's content is installed;
		// LinkMovementMethod lets anchors from the parsed HTML respond to taps.
		TextView tv = ((TextView)this.dialog.findViewById(android.R.id.message));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public void cancel() {
		if (null != this.dialog) {
			this.dialog.cancel();
		}
	}

	public void dismiss() {
		this.dialog.dismiss();
	}

	public boolean isShowing() {
		return this.dialog.isShowing();
	}

}
