/*
 * Builds and shows selection dialogs in several forms: the builder's own single-choice list, a
 * custom list_dialog layout whose ListDialogScrollView supplies a single-choice or plain list, and
 * a list_dialog_text layout filled from a Map. Single-choice custom lists record the tapped row in
 * selectedIndex. The positive button wrapper, and in one variant the negative one too, passes that
 * index to the caller's listener in place of the button id. Plain lists instead call the positive
 * listener with the row position and a null DialogInterface, then cancel the dialog. The caller's
 * listeners are held in fields that these wrappers read when clicked.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.util.LogUtil2;

import java.util.Map;

import jp.telbevo.reader.R;
import jp.telbevo.reader.dialog.ListDialogScrollView;

public class ListDialog {
	private AlertDialog dialog;
	/**
	 * Row index shown as checked; starts at -1, is overwritten with the initial selection in the
	 * custom single-choice constructors, then changes on each row tap.
	 */
	private int selectedIndex = -1;
	private DialogInterface.OnClickListener positiveListener = null;
	private DialogInterface.OnClickListener negativeListener = null;

	public ListDialog(Context context, int titleId,
			CharSequence[] selectableItems, int selected, int okayId, int ngId,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener okayListener,
			DialogInterface.OnClickListener ngListener) {
		this(context, titleId, selectableItems, selected, okayId, ngId,
				listener, okayListener, ngListener, true);
	}

	/**
	 * Uses the builder's built-in single-choice list: listener receives every row tap with the row
	 * index, while okayListener and ngListener receive the standard button callbacks.
	 */
	public ListDialog(Context context, int titleId,
			CharSequence[] selectableItems, int selected, int okayId, int ngId,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener okayListener,
			DialogInterface.OnClickListener ngListener, boolean cancelable) {

		LogUtil2.logTagged("ListDialog", "## show list dialog");

		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setSingleChoiceItems(selectableItems, selected, listener);
		builder.setPositiveButton(okayId, okayListener);
		builder.setNegativeButton(ngId, ngListener);

		// When the dialog is not cancelable, the search key is swallowed by returning true so it
		// cannot close the dialog; all other keys fall through to default handling.
		if (!cancelable) {
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_SEARCH == keyCode) {
						return true;
					} else {
						return false;
					}
				}
			});
		}

		builder.setCancelable(cancelable);
		this.dialog = builder.create();
		this.dialog.show();
	}

	public ListDialog(Context context, int titleId, int titleMsg,
			CharSequence[] selectableItems, int selected, int okayId,
			DialogInterface.OnClickListener okayListener, boolean cancelable) {
		// Passes -1 as the negative button id, which the target constructor treats as no negative
		// button.
		this(context, titleId, titleMsg, selectableItems, selected, okayId,
				-1, okayListener, null, cancelable);
	}

	public ListDialog(Context context, int titleId, int titleMsg,
			CharSequence[] selectableItems, int selected, int okayId, int ngId,
			DialogInterface.OnClickListener okayListener,
			DialogInterface.OnClickListener ngListener, boolean cancelable) {
		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.list_dialog, null);
		TextView tv = (TextView) ll.findViewById(R.id.list_dialog_title);
		tv.setText(titleMsg);
		tv.setTextColor(Color.BLACK);
		ListDialogScrollView sv = (ListDialogScrollView) ll
				.findViewById(R.id.list_dialog_list);
		// Rows use the platform single-choice row layout, which displays the checked state set by
		// setItemChecked.
		ListView listView = sv.buildTextListView(selectableItems,
				android.R.layout.simple_list_item_single_choice);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				ListDialog.this.selectedIndex = position;
			}
		});
		// The initial selection is both checked on screen and stored, so pressing OK without
		// tapping reports it; for example, selected 1 and no tap gives
		// positiveListener.onClick(dialog, 1).
		listView.setItemChecked(selected, true);
		this.selectedIndex = selected;

		builder.setView(ll);

		this.positiveListener = okayListener;
		// The wrapper replaces the button id with the tapped row: tapping row 3 then OK calls
		// okayListener.onClick(dialog, 3). With a null okayListener, OK just closes the dialog.
		builder.setPositiveButton(okayId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				if (null != ListDialog.this.positiveListener) {
					ListDialog.this.positiveListener.onClick(dialogInterface, ListDialog.this.selectedIndex);
				}
			}
		});
		if (-1 != ngId) {
			builder.setNegativeButton(ngId, ngListener);
		}

		if (!cancelable) {
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (KeyEvent.KEYCODE_SEARCH == keyCode) {
						return true;
					} else {
						return false;
					}
				}
			});
		}

		builder.setCancelable(cancelable);

		this.dialog = builder.create();
		this.dialog.show();
	}

	public ListDialog(Context context, int titleId,
			CharSequence[] selectableItems, int cancelId,
			DialogInterface.OnClickListener okayListener,
			DialogInterface.OnClickListener ngListener, boolean cancelable) {
		// Passes -1 as titleMsg, which hides the text line above the list.
		this(context, titleId, -1, selectableItems, cancelId, okayListener,
				ngListener, cancelable);
	}

	/**
	 * Plain list with no positive button, where a row tap itself is the choice. A cancelId of -1
	 * omits the negative button, and a titleMsg of -1 hides the text above the list.
	 */
	public ListDialog(Context context, int titleId, int titleMsg,
			CharSequence[] selectableItems, int cancelId,
			DialogInterface.OnClickListener okayListener,
			DialogInterface.OnClickListener ngListener, boolean cancelable) {
		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.list_dialog, null);
		TextView tv = (TextView) ll.findViewById(R.id.list_dialog_title);

		if (-1 == titleMsg) {
			tv.setVisibility(View.GONE);
		}else {
			tv.setText(titleMsg);
		}

		tv.setTextColor(Color.BLACK);
		ListDialogScrollView sv = (ListDialogScrollView) ll
				.findViewById(R.id.list_dialog_list);
		ListView listView = sv.buildTextListView(selectableItems,
				android.R.layout.simple_list_item_1);
		this.positiveListener = okayListener;
		// A tap calls okayListener with a null DialogInterface and the row position, then cancels
		// the dialog. this.dialog is read at tap time, by which point the constructor has assigned
		// it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				if (null != ListDialog.this.positiveListener) {
					ListDialog.this.positiveListener.onClick(null, position);
				}
				ListDialog.this.dialog.cancel();
			}
		});

		builder.setView(ll);

		if (-1 != cancelId) {
			builder.setNegativeButton(cancelId, ngListener);
		}

		builder.setCancelable(cancelable);

		this.dialog = builder.create();
		this.dialog.show();
	}

	/**
	 * Built-in single-choice list with only a negative button; listener gets each row tap, and
	 * cancelability stays at the builder's default.
	 */
	public ListDialog(Context context, int titleId,
			CharSequence[] selectableItems, int selected, int ngId,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener ngListener) {

		LogUtil2.logTagged("ListDialog", "## show list dialog");

		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);
		builder.setTitle(titleId);
		builder.setSingleChoiceItems(selectableItems, selected, listener);
		builder.setNegativeButton(ngId, ngListener);
		this.dialog = builder.create();
		this.dialog.show();
	}

	/**
	 * Cancels only if a dialog was created; isShowing below has no such check.
	 */
	public void cancel2() {
		if (null != this.dialog) {
			this.dialog.cancel();
		}
	}

	public boolean isShowing() {
		return this.dialog.isShowing();
	}

	/**
	 * Map-driven variant: itemsMap is handed to buildListView for the rows and may also carry
	 * Integer entries TitleFontSize and MessageFontSize, applied with setTextSize. A titleId or
	 * msgId of -1 hides the matching text view. A tap calls okayListener with a null
	 * DialogInterface and the row position, then cancels.
	 */
	public ListDialog(Context context, int titleId, int msgId, Map itemsMap,
			DialogInterface.OnClickListener okayListener,
			DialogInterface.OnDismissListener dismissListener, boolean cancelable) {
		AlertDialog.Builder builder = DialogFactory
				.createAlertDialogBuilder(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.list_dialog_text, null);
		TextView titleTv = (TextView) ll.findViewById(R.id.list_dialog_text_title);

		if (-1 == titleId) {
			titleTv.setVisibility(View.GONE);
		} else {
			titleTv.setText(titleId);
			// The font size entry is applied only when present and an Integer; any other value is
			// ignored and the layout's size stays.
			if (itemsMap.containsKey("TitleFontSize") && ((itemsMap.get("TitleFontSize") instanceof Integer))) {
				int fontSize = ((Integer)itemsMap.get("TitleFontSize")).intValue();
				titleTv.setTextSize(fontSize);
			}
		}

		TextView msgTv = (TextView) ll.findViewById(R.id.list_dialog_title);

		if (-1 == msgId) {
			msgTv.setVisibility(View.GONE);
		} else {
			msgTv.setText(msgId);
			if (itemsMap.containsKey("MessageFontSize") && ((itemsMap.get("MessageFontSize") instanceof Integer))) {
				int fontSize = ((Integer)itemsMap.get("MessageFontSize")).intValue();
				msgTv.setTextSize(fontSize);
			}
		}

		ListDialogScrollView sv = (ListDialogScrollView) ll.findViewById(R.id.list_dialog_list);
		if ((titleId == -1) && (msgId == -1)) {
			// without title and message the list starts at the top edge
			ViewGroup.MarginLayoutParams srcLP = (ViewGroup.MarginLayoutParams)sv.getLayoutParams();
			// Each margin change is written back with setLayoutParams so the new top margin takes
			// effect; left, right and bottom margins are copied unchanged.
			srcLP.setMargins(srcLP.leftMargin, 0, srcLP.rightMargin, srcLP.bottomMargin);
			sv.setLayoutParams(srcLP);

	        ListView listView = (ListView)sv.findViewById(2131296940);
			ViewGroup.MarginLayoutParams listLp = (ViewGroup.MarginLayoutParams)listView.getLayoutParams();
			listLp.setMargins(listLp.leftMargin, 0, listLp.rightMargin, listLp.bottomMargin);
			listView.setLayoutParams(listLp);
		}

		// The result is null-checked; when it is null no tap handler is installed.
		AdapterView listView = sv.buildListView(itemsMap, android.R.layout.simple_list_item_1);

		if (listView != null) {
			this.positiveListener = okayListener;
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					if (null != ListDialog.this.positiveListener) {
						ListDialog.this.positiveListener.onClick(null, position);
					}
					ListDialog.this.dialog.cancel();
				}
			});
		}

		builder.setView(ll);

		builder.setCancelable(cancelable);

		this.dialog = builder.create();
		// Window feature and outside-touch behaviour are set after create() and before show();
		// touching outside cancels only when cancelable is true.
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setCanceledOnTouchOutside(cancelable);
		if (dismissListener != null) {
			this.dialog.setOnDismissListener(dismissListener);
		}
		this.dialog.show();
	}

	/**
	 * Same custom single-choice list as the variant with a cancelable flag, but without row
	 * dividers and always non-cancelable. Both buttons are wrapped, so the negative listener also
	 * receives selectedIndex instead of the button id; for example, row 2 then the negative button
	 * gives ngListener.onClick(dialog, 2).
	 */
	public ListDialog(Context context, int titleId,int titleMsg, CharSequence[] selectableItems, int selected, int okayId, int ngId,
			DialogInterface.OnClickListener okayListener,
			DialogInterface.OnClickListener ngListener) {
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);
		builder.setTitle(titleId);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ll = inflater.inflate(R.layout.list_dialog, null);
		TextView tv = (TextView) ll.findViewById(R.id.list_dialog_title);
		tv.setText(titleMsg);
		tv.setTextColor(Color.BLACK);
		ListDialogScrollView sv = (ListDialogScrollView) ll
				.findViewById(R.id.list_dialog_list);
		ListView listView = sv.buildTextListView(selectableItems,
				android.R.layout.simple_list_item_single_choice);
		listView.setDivider(null);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				ListDialog.this.selectedIndex = position;
			}
		});
		listView.setItemChecked(selected, true);
		this.selectedIndex = selected;

		builder.setView(ll);

		this.positiveListener = okayListener;
		builder.setPositiveButton(okayId, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int which){
			if (null != ListDialog.this.positiveListener) {
				ListDialog.this.positiveListener.onClick(dialogInterface, ListDialog.this.selectedIndex);
			}
		}
	  });
	  this.negativeListener = ngListener;
	  builder.setNegativeButton(ngId, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which){
				if (null != ListDialog.this.negativeListener) {
					ListDialog.this.negativeListener.onClick(dialogInterface, ListDialog.this.selectedIndex);
				}
			}
		  });

		builder.setCancelable(false);
		this.dialog = builder.create();
		this.dialog.show();
	}
}
