/*
 * Lists markers (PurchaseItem objects) in a reader dialog, showing per row the category, the
 * formatted creation time, a page value and the note. Row taps go to a Handler as message 1011 in
 * delete mode or 1014 otherwise. In delete mode each row also shows a delete button whose
 * MemoClickListener drives a chain of dialogs: an options list (edit or delete), a memo editor, a
 * blank-memo confirmation and a delete confirmation, with cancel paths leading back to an earlier
 * dialog. Saving or deleting writes through BookmarkStore and, on success, sends message 1012 and
 * flags ViewerBookmarkFragment as edited. Tapping the button sets ViewerManager active, and
 * dismissing the options dialog clears that state.
 */
package app.bookmark;

import app.shelf.BookmarkStore;

import app.dialog.DialogFactory;
import app.dialog.ErrorDialog;

import app.model.PurchaseItem;

import app.marker.ViewerManager;

import app.exception.BookmarkException;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.util.LogUtil2;
import app.util.ViewerUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.config.bookmark.ViewerBookmarkFragment;

/**
 * リーダーのメニューから呼び出す、しおり/メモを一覧するダイアログに用いられるアダプタクラス。
 */
public class MarkerMemoListAdapter extends BaseAdapter {

	/**
	 * 各マーカーを表示する画面要素を保持するクラス。
	 *
	 */
	private class MarkerItemHolder {
		/**
		 * Row views are found once per inflated row and then reused through the view tag.
		 */
		TextView title;
		TextView date;
		TextView percent;
		TextView memo;
		ImageView deleteButton;
	}

	/**
	 * 各しおりとメモに対して付いている編集ボタン押下に対する応答を行うクラス。
	 *
	 */
	public class MemoClickListener implements View.OnClickListener {
		// 現在選択中のしおり
		private PurchaseItem marker;
		// 編集開始時点のメモが空か否か
		private boolean saved;
		// メモ編集のためのダイアログでメモ入力のためのUI要素
		private EditText memoInput;
		// メモオプション選択用リスト項目
		private final String[] choices = new String[2];

		/**
		 * メモ編集ボタン押下に応答するクラスのコンストラクタ。
		 *
		 * @param aMarker
		 *            編集ボタンを押したメモが取り付けられたしおり/メモ
		 */
		public MemoClickListener(PurchaseItem aMarker) {
			// Each delete button gets its own listener, so marker starts as that row's marker;
			// CancelEditListener can reassign it later.
			marker = aMarker;
		}

		/**
		 * メモ削除の確認ダイアログを表示する。
		 */
		private void showDeleteDialog() {
			// Reached only when the note is not the empty string. OK removes the marker at once,
			// while Cancel and Back both reopen the options list.
			AlertDialog.Builder builder = DialogFactory
					.createAlertDialogBuilder(context);
			builder.setTitle(R.string.delete_memo_title);
			builder.setMessage(R.string.delete_memo_message);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeMarker(marker);
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 「キャンセル」の場合、オプションメニューのトップメニューに戻す。
							showOptionsDialog();
						}
					});
			// ダイアログをキャンセルできるようにする
			builder.setCancelable(true);
			// バックボタンを押された時に発生するイベントに対するリスナを登録
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showOptionsDialog();
				}
			});
			final Dialog dialog = builder.create();
			// Touches outside do not close the dialog, so the only ways out are the two buttons
			// and Back, and each of them is handled.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		/**
		 * メモ編集のダイアログを表示する。
		 *
		 * @param aMemo
		 *            編集を開始する時点のメモの状況
		 */
		private void showMemoEditDialog(String aMemo) {
			// ダイアログに入れるレイアウトを指定
			LayoutInflater inflater = LayoutInflater
					.from(context);
			// Each call inflates a fresh layout and stores its editor in memoInput, so the save
			// and cancel listeners read the editor shown most recently.
			View layout = inflater.inflate(R.layout.edit_dialog, null);

			// レイアウトから入力欄を設定
			memoInput = layout.findViewById(R.id.memo_input);
			// The editor starts with the given text, and setSelection(length) puts the cursor
			// after the last character, at 5 for "notes".
			memoInput.setText(aMemo);
			// カーソルがテキストの末尾になるよう設定
			memoInput.setSelection(memoInput.length());

			AlertDialog.Builder builder = DialogFactory
					.createAlertDialogBuilder(context);
			builder.setTitle(R.string.write_memo_title);
			builder.setView(layout);
			// SaveMemoListener validates and stores the text. Cancel hides the keyboard and
			// returns to the options list, and Back also returns there.
			builder.setPositiveButton(R.string.save, new SaveMemoListener());
			builder.setNegativeButton(R.string.cancel,
					new CancelEditListener(marker));
			// ダイアログをキャンセルできるようにする
			builder.setCancelable(true);
			// バックボタンを押された時に発生するイベントに対するリスナを登録
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showOptionsDialog();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			// 入力欄のフォーカスが変更された際のリスナ
			memoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					// The keyboard is forced visible only when the editor gains focus while empty;
					// otherwise the onKey listener below sets the same mode on any key event.
					if (hasFocus && memoInput.length() <= 0)
						// 未記入の状態でフォーカスを得た場合はソフトキーボードを表示する
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			// 入力欄でキーが操作された際のリスナ
			memoInput.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// キーが押された際に、ソフトキーボードを表示する
					dialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					// Returning false leaves the key event to the editor's normal handling.
					return false;
				}
			});
			dialog.show();
		}

		/**
		 * 「削除」「編集」オプションを選択させるダイアログを表示する。
		 */
		public void showOptionsDialog() {
			// ダイアログに入れるレイアウトを指定
			LayoutInflater inflater = LayoutInflater
					.from(context);
			View layout = inflater.inflate(R.layout.choice_dialog, null);

			// オプションメニューのタイトルとリストを取得し設定
			AlertDialog.Builder builder = DialogFactory
					.createAlertDialogBuilder(context);
			builder.setTitle(R.string.OptionMenuTitle);
			// The labels are written into the shared choices array on every call; index 0 is edit
			// and index 1 is delete, matching the positions tested in onItemClick.
			choices[0] = context.getResources().getString(
					R.string.memo_edit);
			choices[1] = context.getResources().getString(
					R.string.memo_delete);
			ListView choicesView = (ListView) layout
					.findViewById(R.id.menu_list);
			choicesView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			choicesView.setScrollingCacheEnabled(false);
			// OptionsAdapter reads choices when rows are drawn, after the array has been filled
			// above.
			choicesView.setAdapter(new OptionsAdapter());

			// キャンセルボタンの押下に対して、何もしないリスナを設定しボタンを表示
			builder.setNegativeButton(
					context.getString(R.string.cancel),
					null);

			// The dialog is created before the item listener is attached so that the listener can
			// dismiss it.
			final AlertDialog dialog = builder.create();
			choicesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position,
										long id) {
					if (position == 0) {
						// saved records whether the note was empty when editing began;
						// SaveMemoListener reads it to decide what an empty save does.
						saved = "".equals(marker.getNote());
						showMemoEditDialog(marker.getNote());
						dialog.dismiss();
					} else if (position == 1) {
						// Only an empty-string note is deleted without confirmation; a null note
						// fails this test and goes to the confirmation dialog.
						if ("".equals(marker.getNote())) {
							// メモが残っていない場合はダイアログを表示せず確認なしに削除
							removeMarker(marker);
						} else
							// メモが残っている場合は確認ダイアログを表示
							showDeleteDialog();
						dialog.dismiss();
					}
				}
			});
			// ダイアログが閉じられた時にアクティブ状態を解除する
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Every dismissal, including the one that follows a choice, clears the active
					// state that onClick set.
					ViewerManager.getInstance().setActive(false);
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			// The list view is attached to the built dialog rather than through the builder.
			dialog.setView(choicesView);
			dialog.show();
		}

		/**
		 * View.OnClickListenerで使用するメソッド。
		 *
		 * @param view
		 *            このリスナが登録されたView
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View view) {
			// アクティブ状態に設定
			ViewerManager.getInstance().setActive(true);
			// オプションダイアログを表示
			showOptionsDialog();
		}

		/**
		 * メモを保存する時に押下に対して処理を行うリスナ
		 */
		public class SaveMemoListener implements DialogInterface.OnClickListener {

			/**
			 * 編集後のメモの保存を行う。
			 *
			 * @param aMemo
			 *            保存するメモ
			 */
			private void saveMemoToDatabase(String aMemo) {
				// The in-memory note changes before the store call, so it holds the new text even
				// if the store throws and the exception is only logged.
				marker.setNote(aMemo);
				try {
					// The store row is selected by the marker's title, code, duration and size,
					// and aMemo is written as its new memo.
					BookmarkStore
							.getInstance()
							.updateMarkerMemo(
									marker.getTitle(),
									marker.getCode(),
									marker.getDuration(),
									marker.getSize(),
									aMemo
							);
					// 表示の更新を依頼する
					handler.sendMessage(handler.obtainMessage(1012));
					// Message 1012 and the edit flag are reached only when the store update
					// returns without throwing.
					ViewerBookmarkFragment.setEditMarker(true);
				} catch (BookmarkException e) {
					LogUtil2.logExceptionDetail(e);
				}
			}

			/**
			 * 空のメモの保存を確認するダイアログを表示する。
			 *
			 * @param aMemo
			 *            保存するメモ
			 */
			private void showOverwriteDialog(final String aMemo) {
				AlertDialog.Builder builder = DialogFactory
						.createAlertDialogBuilder(context);
				builder.setTitle(R.string.save_blank_memo_title);
				builder.setMessage(R.string.save_blank_memo_message);
				// OK saves the empty memo, while Cancel and Back reopen the editor with the same
				// text.
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								saveMemoToDatabase(aMemo);
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
											int which) {
								// 「キャンセル」の場合、メモ編集のダイアログを表示に戻す。
								showMemoEditDialog(aMemo);
							}
						});
				// ダイアログをキャンセルできるようにする
				builder.setCancelable(true);
				// バックボタンを押された時に発生するイベントに対するリスナを登録
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showMemoEditDialog(aMemo);
					}
				});
				final Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// メモ入力を取得
				final String memo = ViewerUtil.stripNewlines(memoInput.getText().toString());
				// ソフトキーボードを隠す
				((InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(memoInput.getWindowToken(), 0);
				// 入力されたメモを検査し、失敗メッセージを生成
				StringBuilder errorMsg = new StringBuilder();
				// validateText writes a value into length[0] and a message into errorMsg; a
				// nonzero result rejects the memo, ErrorDialog shows both, and either way out of
				// it reopens the editor with the rejected text.
				int textCheckResult;
				int[] length = { 0 };
				textCheckResult = ViewerUtil.validateText(context,
						memo, length, errorMsg);
				if (textCheckResult != 0) {
					// エラーダイアログでエラー表示されてからメモ編集のダイアログに戻す
					new ErrorDialog(
							context,
							length[0],
							new String(errorMsg),
							R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int i) {
									// 編集ダイアログに戻す
									showMemoEditDialog(memo);
								}
							}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialogInterface) {
							// 編集ダイアログに戻す
							showMemoEditDialog(memo);
						}
					});
				} else {
					// Non-empty text is saved. Empty text asks for confirmation when the note was
					// non-empty at the start of editing, and does nothing when the note was
					// already empty.
					if ("".equals(memo)) {
						if (!saved) {
							// メモが空なので保存可否の確認のダイアログを表示
							showOverwriteDialog(memo);
						}
					} else {
						saveMemoToDatabase(memo);
					}
				}
			}
		}

		/**
		 * メモ編集のダイアログのキャンセルボタン押下の応答を行うリスナークラス。
		 *
		 */
		public class CancelEditListener implements DialogInterface.OnClickListener {
			/**
			 * @param targetMarker
			 *            編集のためのダイアログを表示した時点の選択中のマーカー。
			 */
			CancelEditListener(PurchaseItem targetMarker) {
				// This assigns the enclosing MemoClickListener's marker, so dialogs opened later
				// by that listener act on targetMarker.
				marker = targetMarker;
			}

			/**
			 * ソフトキーボードを隠し、オプション選択ダイアログに戻る。
			 */
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(memoInput.getWindowToken(), 0);
				// The keyboard is hidden before returning because the options list that follows
				// has no text field.
				showOptionsDialog();
			}
		}

		/**
		 * 各メモのメモオプションを選ばさせるダイアログで用いるアダプタ。
		 *
		 */
		private class OptionsAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				// Returns 2, the fixed length of choices; getView skips setting text for an entry
				// that is still null.
				return choices.length;
			}

			@Override
			public Object getItem(int position) {
				return choices[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A row is inflated only when no recycled view is offered.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.option_dialog_row, null);
				}
				String choice = (String) getItem(position);
				if (choice != null) {
					TextView text = (TextView) convertView
							.findViewById(R.id.option_row_text);
					text.setText(choice);
				}
				return convertView;
			}
		}
	}

	// 本棚画面で扱うしおりのデータが入ったリスト
	private ArrayList items;
	// アダプタをもつ主コンテキスト
	private Context context;
	// 表示用の要素
	private LayoutInflater inflater;
	// 各しおりの表示要素
	private MarkerItemHolder holder;
	// メッセージの送信先となるHandler
	private Handler handler;
	// 削除モードか否かを保持するフラグ
	private boolean deleteMode = false;

	/**
	 * メモ削除時に評価する。
	 *
	 * @param aMarker
	 *            ユーザが削除を選択したマーカーのデータ
	 */
	private void removeMarker(PurchaseItem aMarker) {
		// データベースからマーカーを削除
		try {
			// Deletion is selected by title, code and quantity. If the store throws, the exception
			// is logged and neither message 1012 nor the edit flag is sent.
			BookmarkStore.getInstance().deleteMarkerById(
							aMarker.getTitle(),
							aMarker.getCode(),
							aMarker.getQuantity());
			// 表示の更新を依頼する
			handler.sendMessage(handler.obtainMessage(1012));
			ViewerBookmarkFragment.setEditMarker(true);
		} catch (BookmarkException e) {
			LogUtil2.logExceptionDetail(e);
		}
	}

	/**
	 * タイムスタンプを日付と時刻文字列に変換して返す。
	 *
	 * @param aTime
	 *            タイムスタンプ
	 * @return 書式化された時刻文字列
	 */
	private String formatDate(long aTime) {
		Date date = new Date(aTime);
		// A new formatter is built on each call, giving minute precision with seconds dropped, in
		// the default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return format.format(date);
	}

	/**
	 * しおりがクリックされた際に、ハンドラへ通知するリスナを生成する。
	 *
	 * @param aMarker
	 *            クリックのあったしおり
	 * @param position
	 *            しおりの表示位置
	 * @return リスナ
	 */
	protected View.OnClickListener createClickListener(final PurchaseItem aMarker,
											  final int position) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil2.logTagged("MarkerMemoListAdapter",
						"##### [しおり本棚] ##### onClick aMarkerModel: "
								+ aMarker + ", aPosition = " + position);
				// deleteMode, fixed at construction, picks the message: 1011 when delete buttons
				// are shown and 1014 otherwise, with the marker as obj in both cases.
				if (deleteMode)
					handler.sendMessage(handler.obtainMessage(
							1011,
							aMarker));
				else
					handler.sendMessage(handler.obtainMessage(
							1014, aMarker));

			}
		};
	}

	/**
	 * リスト中の要素数を返す。
	 *
	 * @return リスト中の要素の数
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/** リスト中のオブジェクトを返す。 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/** リストのIDを返す。 */
	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id changes if the list is reordered.
		return position;
	}

	/**
	 * リスト一段分の表示要素を作成、必要なデータを取得しセットする。
	 *
	 * @param position
	 *            リスト中の位置
	 * @param view
	 *            当該位置におけるViewオブジェクト
	 * @param parent
	 *            親のViewGroup
	 * @return リスト一段分をレンダリングしたView
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view != null) {
			// holder is one shared field that is overwritten on every call, so it refers to the
			// row bound in the current call.
			holder = (MarkerItemHolder) view.getTag();
		} else {
			view = inflater.inflate(R.layout.menu_listview_row, null);
			// 各列のビューの要素を取得
			holder = new MarkerItemHolder();
			holder.title = view
					.findViewById(R.id.menu_list_row_text);
			holder.date = view.findViewById(R.id.date);
			holder.percent = view
					.findViewById(R.id.menu_list_row_percent);
			holder.memo = view.findViewById(R.id.menu_list_row_memo);
			holder.deleteButton = view
					.findViewById(R.id.menu_list_row_delete_button);
			// Button visibility is set only when a row is inflated, and deleteMode never changes
			// after construction, so recycled rows already show the right state.
			if (deleteMode)
				holder.deleteButton.setVisibility(View.VISIBLE);
			else
				holder.deleteButton.setVisibility(View.GONE);
			view.setTag(holder);
		}
		PurchaseItem marker = (PurchaseItem) items.get(position);
		if (marker != null) {
			// 各ビューにデータを設定する
			String title = marker.getCategory();
			String date = marker.getCreatedAt();
			// The page text is the integer part of getPrice followed by the page string resource;
			// 12.7 becomes "12" plus that string.
			String percent = String.valueOf((int) marker.getPrice()) +  context.getResources().getString(R.string.page);
			String memo = marker.getNote();

			LogUtil2.logTagged("MarkerMemoListAdapter",
					"## bmPagePercent: " + percent);

			holder.title.setText(title);
			// BookmarkStore parses the stored creation string into milliseconds, and formatDate
			// then reformats it.
			date = formatDate(BookmarkStore.getInstance().parseDate(date));
			holder.date.setText(date);
			holder.percent.setText(percent);
			// A missing or empty note is set as empty text explicitly, so a recycled row does not
			// keep the previous marker's memo.
			if (memo != null && memo.length() > 0) {
				holder.memo.setText(memo);
			} else {
				holder.memo.setText("");
			}
			holder.memo.setVisibility(View.VISIBLE);

			// A new click listener is attached on every bind so that it holds this row's marker
			// and position.
			view.setOnClickListener(createClickListener(marker, position));

			// Only delete-mode rows get a MemoClickListener, created on each bind so that it holds
			// this row's marker.
			if (deleteMode)
				holder.deleteButton.setOnClickListener(new MemoClickListener(
						marker));
		} else {
			// データがない場合はクリックリスナを外す
			view.setOnClickListener(null);
		}

		// 生成されたViewを返す
		return view;
	}

	/**
	 * アダプタのコンストラクタ、レイアウトに使用するレイアウトインフレータを保持する。
	 *
	 * @param context
	 *            呼び出し主のコンテキスト
	 * @param items
	 *            しおりのリスト
	 * @param handler
	 *            メッセージの送信先となるHandler
	 * @param deleteMode
	 *            削除ボタンを表示するか否か
	 */
	public MarkerMemoListAdapter(Context context, ArrayList items, Handler handler,
								 boolean deleteMode) {
		this.context = context;
		// The items list is kept by reference, and getCount and getView read it on every call.
		this.items = items;
		this.handler = handler;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// deleteMode is set only here and is read by getView and createClickListener.
		this.deleteMode = deleteMode;
	}

}
