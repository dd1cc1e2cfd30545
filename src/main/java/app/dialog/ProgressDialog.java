/*
 * Progress dialog built on AlertDialog whose view is chosen in onCreate from progressStyle. Style
 * 1 inflates a horizontal bar with count and percent text; any other value gives a bar with a
 * message line. Setters called before onCreate find no progressBar and only store their values in
 * fields. onCreate replays them onto the created bar, after which setters go straight to the bar.
 * In style 1, display refreshes travel through a Handler, so setProgressStyle must be called
 * before the dialog is first shown.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;

import jp.telbevo.reader.R;

public class ProgressDialog extends AlertDialog {
	private ProgressBar progressBar;
	private TextView titleView;
	private TextView messageView;
	/**
	 * Read by onCreate to pick the layout, where 1 means the horizontal bar with count and percent
	 * text; postProgressUpdate also reads it and refreshes text only for 1.
	 */
	private int progressStyle;
	private TextView progressNumberView;
	private TextView progressPercentView;
	private Context context;
	private Handler handler;
	private Drawable progressDrawable;
	private Drawable indeterminateDrawable;
	private CharSequence message;
	private boolean indeterminate;
	/**
	 * True between onStart and onStop; updateMessage posts nothing outside that window.
	 */
	private boolean started;
	private int max;
	private int progress;
	private int secondaryProgress;
	/**
	 * Increments requested before onCreate accumulate here; for example, incrementProgressBy(5)
	 * twice leaves 10, replayed as one increment of 10.
	 */
	private int incrementBy;
	private int secondaryIncrementBy;
	private String progressNumberFormat;
	private NumberFormat percentFormat;

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
		this.progressStyle = 0;
		this.context = context;
		initFormats();
	}

	private void initFormats() {
		this.progressNumberFormat = "%1d/%2d";
		this.percentFormat = NumberFormat.getPercentInstance();
		this.percentFormat.setMaximumFractionDigits(0);
	}

	/**
	 * Message 1 carries the new title text. It is sent only when a custom title view and the
	 * handler exist, and not while another message 1 is still queued.
	 */
	private void postMessage(String message) {
		if ((this.titleView != null) && (this.handler != null)
				&& (!this.handler.hasMessages(1))) {
			Message nmsg = new Message();
			nmsg.what = 1;
			nmsg.obj = message;
			this.handler.sendMessage(nmsg);
		}
	}

	/**
	 * Asks the handler to refresh the count and percent text, which exists only in style 1. A
	 * pending refresh is not duplicated, since it reads the bar's current values when handled.
	 */
	private void postProgressUpdate() {
		if ((this.progressStyle == 1) && (this.handler != null)
				&& (!this.handler.hasMessages(0))) {
			this.handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Reads the bar once it exists, otherwise the value buffered by setMax.
	 */
	public int getMax2() {
		if (this.progressBar != null) {
			return this.progressBar.getMax();
		}
		return this.max;
	}

	public int getProgress2() {
		if (this.progressBar != null) {
			return this.progressBar.getProgress();
		}
		return this.progress;
	}

	public TextView getProgressNumberView() {
		return this.progressNumberView;
	}

	public TextView getProgressPercentView() {
		return this.progressPercentView;
	}

	public void incrementProgressBy(int diff) {
		if (this.progressBar != null) {
			this.progressBar.incrementProgressBy(diff);
			postProgressUpdate();
		} else {
			this.incrementBy += diff;
		}
	}

	public void incrementSecondaryProgressBy(int diff) {
		if (this.progressBar != null) {
			this.progressBar.incrementSecondaryProgressBy(diff);
			postProgressUpdate();
		} else {
			this.secondaryIncrementBy += diff;
		}
	}

	public boolean isIndeterminate() {
		if (this.progressBar != null) {
			return this.progressBar.isIndeterminate();
		}
		return this.indeterminate;
	}

	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view;
		if (this.progressStyle == 1) {
			// The handler is created in onCreate with no looper argument, so it handles messages
			// on the thread running onCreate.
			this.handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 0:
						int progress = ProgressDialog.this.progressBar
								.getProgress();
						int max = ProgressDialog.this.progressBar.getMax();
						// Example: progress 30 and max 120 show "30/120" and a ratio of 0.25,
						// which the percent format prints as 25% with no decimals, styled bold.
						if (ProgressDialog.this.progressNumberFormat != null) {
							String format = ProgressDialog.this.progressNumberFormat;
							ProgressDialog.this.progressNumberView
									.setText(String.format(format, new Object[] {
											Integer.valueOf(progress),
											Integer.valueOf(max) }));
						} else {
							ProgressDialog.this.progressNumberView.setText("");
						}
						if (ProgressDialog.this.percentFormat != null) {
							double percent = (double) progress / max;
							SpannableString string = new SpannableString(
									ProgressDialog.this.percentFormat
											.format(Double.valueOf(percent)));
							string.setSpan(new StyleSpan(1), 0,
									string.length(), 33);
							ProgressDialog.this.progressPercentView
									.setText(string);
						} else {
							ProgressDialog.this.progressPercentView.setText("");
						}
						break;
					case 1:
						String message = (String) msg.obj;
						ProgressDialog.this.titleView.setText(message);
						break;
					}
				}
			};
			// Style 1 keeps the count and percent views for the handler; message text in this
			// style goes through AlertDialog's own message area, see setMessage.
			view = inflater.inflate(
					R.layout.alert_dialog_progress_horizontal, null);
			this.progressBar = ((ProgressBar) view
					.findViewById(R.id.progress));
			this.progressNumberView = ((TextView) view
					.findViewById(R.id.progress_number));
			this.progressPercentView = ((TextView) view
					.findViewById(R.id.progress_percent));
			setView(view);
		} else {
			view = inflater.inflate(R.layout.alert_dialog_progress, null);
			this.progressBar = ((ProgressBar) view
					.findViewById(R.id.progress));
			this.messageView = ((TextView) view
					.findViewById(R.id.progress_message));
			setView(view);
		}

		// Replays buffered values now that progressBar exists. Only positive numbers are replayed,
		// so a buffered 0 or negative value is skipped, while indeterminate is always applied.
		if (this.max > 0) {
			setMax(this.max);
		}
		if (this.progress > 0) {
			setProgress(this.progress);
		}
		if (this.secondaryProgress > 0) {
			setSecondaryProgress(this.secondaryProgress);
		}
		if (this.incrementBy > 0) {
			incrementProgressBy(this.incrementBy);
		}
		if (this.secondaryIncrementBy > 0) {
			incrementSecondaryProgressBy(this.secondaryIncrementBy);
		}
		if (this.progressDrawable != null) {
			setProgressDrawable(this.progressDrawable);
		}
		if (this.indeterminateDrawable != null) {
			setIndeterminateDrawable(this.indeterminateDrawable);
		}
		if (this.message != null) {
			setMessage(this.message);
		}
		setIndeterminate(this.indeterminate);
		postProgressUpdate();
		// super.onCreate runs last so the view passed to setView is in place when AlertDialog
		// installs its content.
		super.onCreate(savedInstanceState);
	}

	public void onStart() {
		super.onStart();
		this.started = true;
	}

	protected void onStop() {
		super.onStop();
		this.started = false;
	}

	/**
	 * Has an effect only while started, after setCustomTitle, and in style 1, since only that
	 * style creates the handler postMessage needs.
	 */
	public void updateMessage(String message) {
		if ((this.started) && (this.titleView != null)) {
			postMessage(message);
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		if (this.progressBar != null) {
			this.progressBar.setIndeterminate(indeterminate);
		} else {
			this.indeterminate = indeterminate;
		}
	}

	public void setIndeterminateDrawable(Drawable d) {
		if (this.progressBar != null) {
			this.progressBar.setIndeterminateDrawable(d);
		} else {
			this.indeterminateDrawable = d;
		}
	}

	/**
	 * The view must be a TextView; it is cast and kept as the target of updateMessage.
	 */
	public void setCustomTitle(View customTitleView) {
		super.setCustomTitle(this.titleView = (TextView) customTitleView);
	}

	/**
	 * Before onCreate the message is buffered; afterwards style 1 uses AlertDialog's message area
	 * and other styles use the layout's message view.
	 */
	public void setMessage(CharSequence message) {
		if (this.progressBar != null) {
			if (this.progressStyle == 1) {
				super.setMessage(message);
			} else {
				this.messageView.setText(message);
			}
		} else {
			this.message = message;
		}
	}

	public void setMax(int max) {
		if (this.progressBar != null) {
			this.progressBar.setMax(max);
			postProgressUpdate();
		} else {
			this.max = max;
		}
	}

	public void setProgress(int value) {
		if (this.progressBar != null) {
			this.progressBar.setProgress(value);
			postProgressUpdate();
		} else {
			this.progress = value;
		}
	}

	public void setProgressDrawable(Drawable d) {
		if (this.progressBar != null) {
			this.progressBar.setProgressDrawable(d);
		} else {
			this.progressDrawable = d;
		}
	}

	public void setProgressStyle(int style) {
		this.progressStyle = style;
	}

	public void setSecondaryProgress(int secondaryProgress) {
		if (this.progressBar != null) {
			this.progressBar.setSecondaryProgress(secondaryProgress);
			postProgressUpdate();
		} else {
			this.secondaryProgress = secondaryProgress;
		}
	}
}
