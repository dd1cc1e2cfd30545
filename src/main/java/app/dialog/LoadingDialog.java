/*
 * Shows the loading_screen layout in a dialog styled by R.style.LoadingDialog. showNotCancelable
 * turns off back-key cancel before showing, and dismissIfShowing dismisses only a visible dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;

import jp.telbevo.reader.R;

public class LoadingDialog extends Dialog
{
	public LoadingDialog(Context context) {
		super(context, R.style.LoadingDialog);
		setContentView(R.layout.loading_screen);
	}

	public void dismissIfShowing() {
		if (isShowing()) {
			dismiss();
		}
	}

	public void showNotCancelable() {
		setCancelable(false);
		show();
	}
}
