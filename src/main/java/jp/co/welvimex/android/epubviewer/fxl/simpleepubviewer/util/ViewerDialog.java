/*
 * Shows the viewer's error alert for an error id. createAlertDialog builds a dialog that cannot be
 * cancelled, so the OK button is the only way out, and that button also finishes the activity.
 * prepareAlertDialog swaps the message into a dialog that is being reused. messageOf maps each id
 * to its string resource.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import jp.telbevo.reader.R;

/**
 * The viewer's error dialogs, by error id. Each error ends the viewer when it is closed.
 */
public final class ViewerDialog {
	private ViewerDialog() {
	}

	public static Dialog createAlertDialog(final Activity activity, int id) {
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.epub_error_title)
				.setMessage(messageOf(id))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Runs after dismiss, so closing the alert always ends the hosting
						// activity too.
						activity.finish();
					}
				})
				.create();
	}

	public static void prepareAlertDialog(Activity activity, int id, Dialog dialog) {
		// Only an AlertDialog has its message replaced; a dialog of any other type is left
		// unchanged.
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).setMessage(activity.getString(messageOf(id)));
		}
	}

	private static int messageOf(int id) {
		switch (id) {
			case -1:
				return R.string.epub_error_illegal_argument;
			case -2:
				return R.string.epub_error_file_not_found;
			case -3:
				return R.string.epub_error_config;
			case -10:
				return R.string.epub_error_out_of_memory;
			case -11:
				return R.string.epub_error_load_image;
			case -20:
				return R.string.epub_error_drm;
			case -21:
				return R.string.epub_error_zip;
			case -22:
				return R.string.epub_error_parser;
			case -29:
				return R.string.epub_error_contents;
			// Any id not listed, such as 0 or -4, gets the unexpected-error message.
			default:
				return R.string.epub_error_unexpected;
		}
	}
}
