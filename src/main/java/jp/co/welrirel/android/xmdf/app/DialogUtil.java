/*
 * Builds Android dialogs and toast notices, mostly through DialogFactory's AlertDialog builders:
 * input dialogs, question dialogs, error dialogs, list dialogs and confirmation dialogs, plus a
 * family of single-choice settings dialogs. Each settings dialog wraps createCheckListDialog with
 * a click handler that does the same steps in order. It maps the chosen row to a value, writes
 * that value into T_BookConfig under a fixed integer key, tells the optional change listener,
 * shows a toast through showNotifyDialog and then dismisses itself. Exceptions thrown inside those
 * handlers go to XmdfUIBase.onXmdfException together with the caller's optional error listener.
 * The only mutable shared state is the static _toast, which keeps the last toast so the next one
 * can replace it; the nested interfaces are the callbacks these dialogs invoke.
 */
package jp.co.welrirel.android.xmdf.app;

import jp.telbevo.reader.R;
import app.dialog.DialogFactory;

import app.model.PurchaseItem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import jp.telbevo.reader.toast.CustomToast;

import app.util.ViewerUtil;

import java.util.ArrayList;

import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.co.welrirel.android.xmdfBook.data.ViewerData;

/**
 * 各種ダイアログを作成・表示する。
 */
public class DialogUtil {

	/** 指定しないリソースIDを意味する定数。 **/
	public static final int NO_USE_RESOURCE_ID = 0;

	/** 画面横幅に対する表示サイズの割合 **/
	private static final double VIEW_DISPLAY_RATE = 0.5;

	/** 質問ダイアログのデフォルトフォーカス(なし)を意味する定数。 **/
	public static final byte DEFAULT_FAUCUS_NONE = 0;

	/** 質問ダイアログのデフォルトフォーカス(肯定)を意味する定数。 **/
	public static final byte DEFAULT_FAUCUS_POSITIVE = 1;

	/** 質問ダイアログのデフォルトフォーカス(中立)を意味する定数。 **/
	public static final byte DEFAULT_FAUCUS_NEUTRAL = 2;

	/** 質問ダイアログのデフォルトフォーカス(否定)を意味する定数。 **/
	public static final byte DEFAULT_FAUCUS_NEGATIVE = 3;

	/**
	 * Toastのインスタンス
	 */
	private static Toast _toast;

	/**
	 * 入力表示(EditView)を作成する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストがダイアログに紐付く。
	 * @param view 入力表示するVIEW
	 * @param buttonEvent ダイアログボタン押下時のイベントハンドラ。
	 * @param leftResId 左ボタンの文字リソースID。リソースIDが解らない場合は0を設定する。
	 * @param rightResId 右ボタンの文字リソースID。リソースIDが解らない場合は0を設定する。
	 * @return ダイアログ
	 */
	public static Dialog createInputDialog(Context activity, EditText view, DialogInterface.OnClickListener buttonEvent, final int leftResId, final int rightResId) {
		// Delegates with cancelable set to true and no cancel listener, so the back key closes the
		// dialog and reports nothing to the caller.
		return createInputDialog(activity,view,buttonEvent,leftResId,rightResId,true,null);
	}

	/**
	 * 入力表示(EditView)を作成する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストがダイアログに紐付く。
	 * @param view 入力表示するVIEW
	 * @param buttonEvent ダイアログボタン押下時のイベントハンドラ。
	 * @param leftResId 左ボタンの文字リソースID。リソースIDが解らない場合は0を設定する。
	 * @param rightResId 右ボタンの文字リソースID。リソースIDが解らない場合は0を設定する。
	 * @param cancelable backボタン処理をさせるかどうかの設定
	 * @param cancelEvent 自動クローズ処理時のイベントハンドラ
	 * @return ダイアログ
	 */
	public static Dialog createInputDialog(Context activity, EditText view, DialogInterface.OnClickListener buttonEvent, final int leftResId, final int rightResId, boolean cancelable, DialogInterface.OnCancelListener cancelEvent) {

		// Sizes the edit box to half of the right edge of the visible display frame. For example,
		// a frame whose right edge is 1080 gives (int)(1080 * 0.5) = 540 pixels. A null view skips
		// the sizing, and the builder then gets a null content view.
		if(view!=null){
			Rect rcDisplay = new Rect();
			view.getWindowVisibleDisplayFrame(rcDisplay);
			int maxLen = (int)(rcDisplay.right * VIEW_DISPLAY_RATE);
			view.setWidth(maxLen);
		}

		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		builder.setView(view);
		// Both buttons share buttonEvent, so the handler has to tell them apart by its which
		// argument, DialogInterface.BUTTON_POSITIVE for the left button and BUTTON_NEGATIVE for
		// the right one.
		builder.setPositiveButton(leftResId, buttonEvent);
		builder.setNegativeButton(rightResId, buttonEvent);
		builder.setCancelable(cancelable);
		// Runs only when the dialog is cancelled, for example by the back key while cancelable is
		// true; closing through either button does not reach it.
		builder.setOnCancelListener(cancelEvent);
		return builder.create();
	}


	/**
	 * ボタンが一つの質問ダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleResId タイトル文字のリソースID。
	 * @param questionResId 質問文のリソースID。
	 * @param positiveResId 左ボタンの文字リソースID。
	 * @param buttonEvent ダイアログボタン押下時のイベントハンドラ。
	 * @param defaultFocus デフォルトでフォーカスさせるボタンのID。
	 * @return ダイアログ
	 */
	public static Dialog createQuestionDialog(Context activity, final int titleResId, final int questionResId, final int positiveResId, DialogInterface.OnClickListener buttonEvent, byte defaultFocus) {
		// Both the neutral and negative flags are false, so only the positive button is built. The
		// middle and right slots get NO_USE_RESOURCE_ID and null, and the core method never reads
		// them.
		return createQuestionDialog(activity, titleResId, questionResId, false, false, positiveResId, buttonEvent, NO_USE_RESOURCE_ID, null, NO_USE_RESOURCE_ID, null, defaultFocus);
	}

	/**
	 * 三択を問う質問ダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleResId タイトル文字のリソースID。
	 * @param questionResId 質問文のリソースID。
	 * @param leftResId 左ボタンの文字リソースID。
	 * @param leftEvent 左ボタン押下時のイベントハンドラ。
	 * @param middleResId 中央ボタンの文字リソースID。
	 * @param middleEvent 中央ボタン押下時のイベントハンドラ。
	 * @param rightResId 右ボタンの文字リソースID。
	 * @param rightEvent 右ボタン押下時のイベントハンドラ。
	 * @param defaultFocus デフォルトでフォーカスさせるボタンのID。
	 * @return ダイアログ
	 */
	public static Dialog createQuestionDialog(Context activity, final int titleResId, final int questionResId, final int leftResId, DialogInterface.OnClickListener leftEvent, final int middleResId, DialogInterface.OnClickListener middleEvent, final int rightResId, DialogInterface.OnClickListener rightEvent, byte defaultFocus) {
		// Both flags are true. Left becomes the positive button, middle the neutral button and
		// right the negative button, each with its own listener.
		return createQuestionDialog(activity, titleResId, questionResId, true, true, leftResId, leftEvent, middleResId, middleEvent, rightResId, rightEvent, defaultFocus);
	}

	/**
	 * 二択を問う質問ダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleResId タイトル文字のリソースID。
	 * @param questionResId 質問文のリソースID。
	 * @param leftResId 左ボタンの文字リソースID。
	 * @param leftEvent 左ボタン押下時のイベントハンドラ。
	 * @param rightResId 右ボタンの文字リソースID。
	 * @param rightEvent 右ボタン押下時のイベントハンドラ。
	 * @param defaultFocus デフォルトでフォーカスさせるボタンのID。
	 * @return ダイアログ
	 */
	public static Dialog createQuestionDialog(Context activity, final int titleResId, final int questionResId, final int leftResId, DialogInterface.OnClickListener leftEvent, final int rightResId, DialogInterface.OnClickListener rightEvent, byte defaultFocus) {
		// The neutral flag is false, so the middle slot's NO_USE_RESOURCE_ID and null are never
		// read; left is positive and right is negative.
		return createQuestionDialog(activity, titleResId, questionResId, false, true, leftResId, leftEvent, NO_USE_RESOURCE_ID, null, rightResId, rightEvent, defaultFocus);
	}

	/**
	 * 二択を問う質問ダイアログを表示する。<br/>
	 * 両方のボタンに同じイベントハンドラを設定する。
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleResId タイトル文字のリソースID。
	 * @param questionResId 質問文のリソースID。
	 * @param leftResId 左ボタンの文字リソースID。
	 * @param rightResId 右ボタンの文字リソースID。
	 * @param buttonEvent ダイアログボタン押下時のイベントハンドラ。
	 * @param defaultFocus デフォルトでフォーカスさせるボタンのID。
	 * @return ダイアログ
	 */
	public static Dialog createQuestionDialog(Context activity, final int titleResId, final int questionResId, final int leftResId, final int rightResId, DialogInterface.OnClickListener buttonEvent, byte defaultFocus) {
		// The same handler goes to both buttons, so it must branch on which to know whether the
		// positive or the negative button was pressed.
		return createQuestionDialog(activity, titleResId, questionResId, false, true, leftResId, buttonEvent, NO_USE_RESOURCE_ID, null, rightResId, buttonEvent, defaultFocus);
	}

	/**
	 * 三択を問う質問ダイアログを表示する。<br/>
	 * すべてのボタンに同じイベントハンドラを設定する。
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleResId タイトル文字のリソースID。
	 * @param questionResId 質問文のリソースID。
	 * @param leftResId 左ボタンの文字リソースID。
	 * @param middleResId 中央ボタンの文字リソースID。
	 * @param rightResId 右ボタンの文字リソースID。
	 * @param buttonEvent ダイアログボタン押下時のイベントハンドラ。
	 * @param defaultFocus デフォルトでフォーカスさせるボタンのID。
	 * @return ダイアログ
	 */
	public static Dialog createQuestionDialog(Context activity, final int titleResId, final int questionResId, final int leftResId, final int middleResId, final int rightResId, DialogInterface.OnClickListener buttonEvent, byte defaultFocus) {
		// All three buttons share one handler. It has to branch on which: BUTTON_POSITIVE for
		// left, BUTTON_NEUTRAL for middle and BUTTON_NEGATIVE for right.
		return createQuestionDialog(activity, titleResId, questionResId, true, true, leftResId, buttonEvent, middleResId, buttonEvent, rightResId, buttonEvent, defaultFocus);
	}

	/**
	 * マルチボタンを問う質問ダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleResId タイトル文字のリソースID。
	 * @param questionResId 質問文のリソースID。
	 * @param leftResId 左ボタンの文字リソースID。
	 * @param leftEvent 左ボタン押下時のイベントハンドラ。
	 * @param centeResId 中央ボタンの文字リソースID。
	 * @param centerEvent 中央ボタン押下時のイベントハンドラ。
	 * @param rightResId 右ボタンの文字リソースID。
	 * @param rightEvent 右ボタン押下時のイベントハンドラ。
	 * @param defaultFocus デフォルトでフォーカスさせるボタンのID。
	 * @return ダイアログ
	 */
	private static Dialog createQuestionDialog(Context activity, final int titleResId, final int questionResId, boolean createNeutralButton, boolean createNegativeButton, final int leftResId, DialogInterface.OnClickListener leftEvent, final int centeResId, DialogInterface.OnClickListener centerEvent, final int rightResId, DialogInterface.OnClickListener rightEvent, byte defaultFocus) {

		// Buttons are assigned by AlertDialog role, not by screen position: left is always the
		// positive button, center the neutral one and right the negative one. Their visual order
		// follows the platform's layout for those roles.
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		builder.setTitle(titleResId);
		builder.setMessage(questionResId);
		builder.setPositiveButton(leftResId, leftEvent);
		// The neutral and negative buttons are added only when their flags are set; otherwise the
		// matching resource IDs and listeners are ignored entirely.
		if(createNeutralButton){
			builder.setNeutralButton(centeResId, centerEvent);
		}
		if(createNegativeButton){
			builder.setNegativeButton(rightResId, rightEvent);
		}
		// Every question dialog can be closed with back. No cancel listener is set, so that path
		// calls none of the supplied handlers.
		builder.setCancelable(true);
		return builder.create();
	}


	/**
	 * エラーを通知するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param msgId メッセージ文字列のリソースID。
	 * @param event ダイアログのイベントハンドラ。
	 * @param titileId ダイアログタイトル文字列のリソースID。
	 * @return ダイアログ
	 */
	public static Dialog createErrorDialog(Context activity,  final int msgId, DialogInterface.OnClickListener event, final int titileId) {
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		// The title comes from msgId and no message body is set, so the whole text appears as the
		// dialog title.
		builder.setTitle(msgId);
		builder.setPositiveButton(R.string.buttonOK, event);
		// 戻るキーでダイアログを閉じる際にイベントが発生しない様に設定する
		builder.setCancelable(false);
		// Touches outside the dialog are also disabled. Together with the non-cancelable builder,
		// this leaves the OK button as the only way the user can close it.
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * エラーを通知するダイアログを表示する。<br/>
	 * エラーメッセージ、タイトルを設定可能
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param msgId メッセージ文字列のリソースID。
	 * @param event ダイアログのイベントハンドラ。
	 * @param btntextId okボタン文字列のリソースID。
	 * @param chkFlag 戻るボタンによるキャンセル可否
	 * @return ダイアログ
	 */
	public static Dialog createErrorDialogWithMessage(Context activity, final int titleId, final int msgId, DialogInterface.OnClickListener event, final int btntextId, final boolean chkFlag) {
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
        builder.setTitle(titleId);
        builder.setMessage(msgId);
        // The single button's text comes from btntextId, and event handles its press.
        builder.setPositiveButton(btntextId, event);
        // 戻るキーでダイアログを閉じる際にイベントが発生しない様に設定する
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // This call runs after create and replaces the builder's false, so chkFlag alone decides
        // whether the back key closes the dialog. Outside touches stay disabled either way.
        dialog.setCancelable(chkFlag);
        return dialog;
	}

	/**
	 * マーカーのエラーを通知するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param msgId メッセージ文字列のリソースID。
	 * @return ダイアログ
	 */
	public static Dialog createMarkerErrorDialog(Context activity,  final int titleId, final int msgId) {
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		builder.setTitle(titleId);
		builder.setMessage(msgId);
		// A null listener means OK just closes the dialog with no callback. The builder's
		// cancelability is left at its default, so back also closes the dialog.
		builder.setPositiveButton(R.string.buttonOK, null);
		Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}


	/**
	 * 旧バージョンのデータを削除するか確認するダイアログを表示する。
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param deleteListener 削除時のイベントハンドラ(ポジティブボタン)。
	 * @param deleteCancelListener 削除キャンセル時のイベントハンドラ。nullを指定しても良い。
	 * @param registeredMarker 登録するマーカー。
	 * @param deleteList 削除対象のリスト。
	 * @return ダイアログ
	 */
	public static Dialog createOldMarkerMemoDeleteComfirmDialog(Context activity,
			OnOldMarkerMemoDeleteListener deleteListener,
			OnOldMarkerMemoDeleteCancelListener deleteCancelListener,
			final PurchaseItem registeredMarker,
			final ArrayList<PurchaseItem> deleteList) {
		// Confirms deleting old data. OK hands the captured marker and list to deleteListener;
		// Cancel and back both report a cancel.
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		builder.setTitle(R.string.del_olddata_title);
		builder.setMessage(R.string.del_olddata_msg);
		builder.setPositiveButton(R.string.buttonOK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// registeredMarker and deleteList are captured when the dialog is built
						// and passed unchanged to the listener when OK is pressed.
						deleteListener.onOldMarkerDelete(registeredMarker, deleteList);
					}
				});
		builder.setNegativeButton(R.string.buttonCancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// deleteCancelListener is optional. The Cancel button and the back key
						// both go through the same null check, so the caller gets one cancel event
						// whichever way the user declines.
						if(deleteCancelListener != null){
							deleteCancelListener.onOldMarkerDeleteCancel();
						}
					}
				});
		builder.setCancelable(true);
		// Makes the back key report the same cancel as the Cancel button, instead of closing the
		// dialog silently.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(deleteCancelListener != null){
					deleteCancelListener.onOldMarkerDeleteCancel();
				}
			}
		});
		Dialog dialog = builder.create();
        // With outside touches disabled, every way of declining is Cancel or back, and both of
        // them are reported.
        dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 選択肢のリストを表示するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param event ダイアログ項目のイベントハンドラ。
	 * @return ダイアログ
	 */
	public static Dialog createListDialog(Context activity, final int titleId, final int arrId, DialogInterface.OnClickListener event) {
		// Uses a plain AlertDialog.Builder rather than DialogFactory. With setItems, which is the
		// index of the tapped row in the arrId array, and the platform closes the dialog after the
		// tap.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleId);
		builder.setItems(arrId, event);
		return builder.create();
	}

	/**
	 * 選択肢のリストを表示するダイアログを表示する。<br/>
	 * リスト項目は	選択された瞬間にダイアログが閉じられる。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param changedListener 選択時のイベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createBookMarkJumpDialog(Context activity, final int titleId, final int arrId, final OnBookMarkJumpedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createListDialog(activity, titleId, arrId,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						// Rows 0, 1 and 2 map to aid 59, 60 and 61; any other row returns without
						// calling the listener. For example, tapping the second row sends 60 to
						// onBookMarkJumped.
						int aid = -1;
						if(which==0){
							aid = 59;
						}else if(which==1){
							aid = 60;
						}else if(which==2){
							aid = 61;
						}else{
							return;
						}

						// If the listener throws, dismiss is skipped and the exception goes to
						// onXmdfException along with the optional errorListener.
						try {
							if(changedListener!=null){
								changedListener.onBookMarkJumped(aid);
							}
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}

	/**
	 * 選択肢のリストを表示するダイアログを表示する。<br/>
	 * リスト項目は	選択された瞬間にダイアログが閉じられる。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param changedListener 選択時のイベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createCharSelectDialog(Context activity, final int titleId, final int arrId, final OnCharSelectFuncListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createListDialog(activity, titleId, arrId,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							if(changedListener!=null){
								// The raw row index is passed straight through, with no mapping
								// and no range check, unlike the bookmark dialog.
								changedListener.onCharSelectFunc(which);
							}
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}

	/**
	 * 選択肢のリストを表示するダイアログを表示する。<br/>
	 * リスト項目はラジオボタン形式である。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param event ダイアログ項目のイベントハンドラ。
	 * @return ダイアログ
	 */
	public static Dialog createCheckListDialog(Context activity, final int titleId, final int arrId, final int selection, DialogInterface.OnClickListener event) {
		// Single-choice rows do not close the dialog when tapped, which is why each settings
		// handler calls dismiss itself. selection marks the row that starts checked, and -1 checks
		// none; which in the handler is the index of the tapped row.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(titleId);
		builder.setSingleChoiceItems(arrId, selection, event);
		return builder.create();
	}

	/**
	 * 縦書き・横書きを設定するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createDirectionChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnDirectionChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The DAO is looked up on every click, using the activity captured
							// from the factory call.
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Row 0 keeps this initial true. Row 1 sets false and then
							// deliberately falls through into case 0, so both rows share the save,
							// listener and toast code.
							boolean isVertical = true;
							switch(which) {
								case 1:
									isVertical = false;
								case 0:{
									// The value is stored under key 2 before the listener is told.
									// So if the store throws, the listener is not called, no toast
									// is shown and the dialog stays open.
									config.insert(2, isVertical);
									if(changedListener!=null){
										changedListener.onDirectionChanged(isVertical);
									}
									showNotifyDialog(activity,successMessageId);
								}
								break;
								default:
									// Rows other than 0 and 1 return here, which also skips
									// dismiss and leaves the dialog open.
									return;
							}
							// Reached only after a handled row breaks out of the switch; an
							// exception anywhere above skips this step.
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * 文字を太く表示するか否かを設定するダイアログを表示する。<br/>
	 *
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createBoldFlagChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnBoldFlagChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Uses the same fall-through pattern as the direction dialog: row 0
							// saves true, row 1 saves false, and any other row returns early.
							boolean isTrue = true;
							switch(which) {
								case 1:
									isTrue = false;
								case 0:{
									// Stored under key 5 before the listener and the toast, so a
									// failed store reports to errorListener instead.
									config.insert(5, isTrue);
									if(changedListener!=null){
										changedListener.onBoldFlagChanged(isTrue);
									}
									showNotifyDialog(activity,successMessageId);
								}
								break;
								default:
									return;
							}
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * 文字の色を設定するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createColorChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnColorChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Rows map 0 to black, 1 to red and 2 to green. Any other row returns
							// before anything is saved or dismissed.
							int newColor = Color.BLACK;
							switch(which) {
							case 0:
								newColor = Color.BLACK;
								break;
							case 1:
								newColor = Color.RED;
								break;
							case 2:
								newColor = Color.GREEN;
								break;
							default:
								return;
							}
							{
								// Key 12 gets the text colour and key 13 gets the colour that
								// ViewerData.getBgColor derives from it, so this handler always
								// writes the two together. Choosing red, for example, stores
								// Color.RED and getBgColor(Color.RED).
								config.insert(12, newColor);
								config.insert(13, ViewerData.getBgColor(newColor));
							}
							if(changedListener!=null){
								// Only the text colour is passed to the listener; the derived
								// background colour is just stored.
								changedListener.onColorChanged(newColor);
							}
							showNotifyDialog(activity,successMessageId);
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}

	/**
	 * 文字の縦幅を設定するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createColumnChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnColumnChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Rows map in order to 0, 255, -255, 1 and -1; for example, row 2
							// stores -255. Any other row returns without saving.
							int newColumn = 0;
							switch(which) {
							case 0:
								newColumn = 0;
								break;
							case 1:
								newColumn = 255;
								break;
							case 2:
								newColumn = -255;
								break;
							case 3:
								newColumn = 1;
								break;
							case 4:
								newColumn = -1;
								break;
							default:
								return;
							}
							{
								// All five values share key 23, including the negative ones.
								config.insert(23, newColumn);
							}
							if(changedListener!=null){
								changedListener.onColumnChanged(newColumn);
							}
							showNotifyDialog(activity,successMessageId);
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * 画像を横幅にあわせて拡大するか否かを設定するダイアログを表示する。
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createHorizontalFitChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnHorizontalFitChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Uses the same fall-through pattern: row 0 saves true, row 1 saves
							// false, and other rows return without dismissing.
							boolean isTrue = true;
							switch(which) {
								case 1:
									isTrue = false;
								case 0:{
									// Stored under key 19 before the listener and the toast.
									config.insert(19, isTrue);
									if(changedListener!=null){
										changedListener.onHorizontalFitChanged(isTrue);
									}
									showNotifyDialog(activity,successMessageId);
								}
								break;
								default:
									return;
							}
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * マーカー色設定のダイアログを表示する。
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createMarkColorChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnMarkColorChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Black is only the initial value. Every handled row overwrites it (0
							// red, 1 blue, 2 green, 3 yellow), and any other row returns first.
							int newColor = Color.BLACK;
							switch(which) {
							case 0:
								newColor = Color.RED;
								break;
							case 1:
								newColor = Color.BLUE;
								break;
							case 2:
								newColor = Color.GREEN;
								break;
							case 3:
								newColor = Color.YELLOW;
								break;
							default:
								return;
							}
							{
								// Key 18 gets just the marker colour, with no derived background
								// colour, unlike the text colour dialog.
								config.insert(18, newColor);
							}
							if(changedListener!=null){
								changedListener.onMarkColorChanged(newColor);
							}
							showNotifyDialog(activity,successMessageId);
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * 拡大率を設定するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createMagnifyRateChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnMagnifyRateChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Rows 0, 1 and 2 map to 100, 200 and 300. For example, row 1 stores
							// 200 under key 10, and rows outside 0 to 2 return early.
							int newRate = 100;
							switch(which) {
								case 0:
									newRate = 100;
									break;
								case 1:
									newRate = 200;
									break;
								case 2:
									newRate = 300;
									break;
								default:
									return;
							}
							{
								config.insert(10, newRate);
							}
							if(changedListener!=null){
								changedListener.onMagnifyRateChanged(newRate);
							}
							showNotifyDialog(activity,successMessageId);
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * バイブ設定のダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createVibeChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnVibeChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Uses the same fall-through pattern: row 0 saves true and row 1 saves
							// false, both under key 11.
							boolean isTrue = true;
							switch(which) {
								case 1:
									isTrue = false;
								case 0:{
									config.insert(11, isTrue);
									if(changedListener!=null){
										changedListener.onVibeChanged(isTrue);
									}
									showNotifyDialog(activity,successMessageId);
								}
								break;
								default:
									return;
							}
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * バックライト設定のダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createBackLightChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnBackLightChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
							// Uses the same fall-through pattern: row 0 saves true and row 1 saves
							// false, both under key 15.
							boolean isTrue = true;
							switch(which) {
								case 1:
									isTrue = false;
								case 0:{
									config.insert(15, isTrue);
									if(changedListener!=null){
										changedListener.onBackLightChanged(isTrue);
									}
									showNotifyDialog(activity,successMessageId);
								}
								break;
								default:
									return;
							}
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * 文字サイズを設定するダイアログを表示する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param titleId ダイアログタイトル文字列のリソースID。
	 * @param arrId リストの文字列を解決するリソースのID(arrays.xmlで定義)。
	 * @param selection 初期選択されている項目の添字(配列の添字と同じ定義)。
	 * @param successMessageId 変更成功時のメッセージリソースID。
	 * @param changedListener 変更イベントハンドラ。
	 * @param errorListener エラー発生時のハンドラ。nullを指定しても良い。
	 * @return ダイアログ
	 */
	public static Dialog createFontSizeChangeDialog(Context activity, final int titleId, final int arrId, final int selection, final int successMessageId, final OnFontSizeChangedListener changedListener, final XmdfUIBase.OnXmdfExceptionListener errorListener) {
		return createCheckListDialog(activity, titleId, arrId, selection,
				new DialogInterface.OnClickListener() {
					@Override
					@SuppressWarnings("synthetic-access")
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Copies the first five entries of FontInfoDef.FONT_SIZE_VALUE, so
							// only rows 0 to 4 are accepted, whatever the length of that table.
							final int[] fontsizearray = { FontInfoDef.FONT_SIZE_VALUE[0],FontInfoDef.FONT_SIZE_VALUE[1],FontInfoDef.FONT_SIZE_VALUE[2],FontInfoDef.FONT_SIZE_VALUE[3],FontInfoDef.FONT_SIZE_VALUE[4]};
							// An out-of-range row returns without saving, notifying or dismissing.
							if(which<0 || fontsizearray.length <= which )return;
							{
								T_BookConfig config = DaoFactory.getInstance(activity).getBookConfig();
								// The stored value is the table entry, not the row index; row 3,
								// for example, stores FONT_SIZE_VALUE[3] under key 1.
								int len = fontsizearray[which];
								config.insert(1, len);

								if(changedListener!=null){
									changedListener.onFontSizeChanged(len);
								}
								showNotifyDialog(activity,successMessageId);
							}
							dialog.dismiss();
						} catch (Exception e) {
							XmdfUIBase.onXmdfException(e,errorListener);
						}
					}
				});
	}


	/**
	 * メッセージをToastで通知する。<br/>
	 *
	 * @param activity 実行アクティビティ。
	 * @param msgId 表示する文字列のリソースID。
	 */
	public static void showNotifyDialog(Context activity,  final int msgId) {
		// Cancelling the previous toast first means a quick series of setting changes shows only
		// the newest message instead of queuing them.
		if (_toast != null) {
			_toast.cancel();
		}
		try {
			// Built on the application context. The new toast is kept in _toast so that the next
			// call can cancel it.
			_toast = CustomToast.makeText(activity.getApplicationContext(), msgId, Toast.LENGTH_SHORT);
			_toast.show();
		} catch (Exception e) {
			// エラーの場合には何もしない
		}
	}

	/**
	 * 文字列をToastで通知する。<br/>
	 *
	 * @param activity 実行アクティビティ。
	 * @param msg 表示する文字列。
	 */
	public static void showNotifyDialog(Context activity,  final String msg) {
		try {
			// Uses the plain platform Toast and does not store it in _toast, so the resource-ID
			// overload never cancels a toast shown here.
			android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// エラーの場合には何もしない
		}
	}


	/**
	 *  設定ダイアログの表示されている値を更新する
	 */
	public static void updateDisplaySettingChangeDialog(Context context, Dialog curDialog , int select) {
		// Only an AlertDialog has a list to update; for any other dialog type nothing happens.
		// setItemChecked moves the radio mark to select and setSelection scrolls that row into
		// view, using the same row indices as createCheckListDialog.
		if (curDialog instanceof AlertDialog) {
			ListView listView = ((AlertDialog) curDialog).getListView();
			listView.setItemChecked(select, true);
			listView.setSelection(select);
		}
	}


	/** 縦書き、横書き変更のイベントを定義したリスナー。<br/> */
	public interface OnDirectionChangedListener { void onDirectionChanged(boolean isVertical); }

	/** BOLD変更のイベントを定義したリスナー。<br/> */
	public interface OnBoldFlagChangedListener { void onBoldFlagChanged(boolean isTrue); }

	/** 背景＆文字色の変更のイベントを定義したリスナー。<br/> */
	public interface OnColorChangedListener { void onColorChanged(int color); }

	/** 拡大率の変更のイベントを定義したリスナー。<br/> */
	public interface OnMagnifyRateChangedListener { void onMagnifyRateChanged(int rate); }

	/** バイブ変更のイベントを定義したリスナー。<br/> */
	public interface OnVibeChangedListener { void onVibeChanged(boolean isTrue); }

	/** バックライト変更のイベントを定義したリスナー。<br/> */
	public interface OnBackLightChangedListener { void onBackLightChanged(boolean isTrue); }

	/** 文字サイズ変更のイベントを定義したリスナー。<br/> */
	public interface OnFontSizeChangedListener { void onFontSizeChanged(int len); }

	/** 栞の種類の変更のイベントを定義したリスナー。<br/> */
	public interface OnBookMarkJumpedListener { void onBookMarkJumped(int aid); }

	/** 文字選択の変更のイベントを定義したリスナー。<br/> */
	public interface OnCharSelectFuncListener { void onCharSelectFunc(int funcnum); }

	/** １行の文字数の変更のイベントを定義したリスナー。<br/> */
	public interface OnColumnChangedListener { void onColumnChanged(int column); }

	/** 横幅にあわせて画像を拡大するかの変更のイベントを定義したリスナー。<br/> */
	public interface OnHorizontalFitChangedListener { void onHorizontalFitChanged(boolean isTrue); }

	/** マーカー色変更のイベントを定義したリスナー。<br/> */
	public interface OnMarkColorChangedListener { void onMarkColorChanged(int color); }

	/** マーカーメモ登録のイベントを定義したリスナー。<br/> */
	public interface OnMarkerMemoFuncListener {
		/**
		 * createMarkerMemoDialog passes its initial memo text as the first argument and the edited
		 * text, after ViewerUtil.stripNewlines, as the second.
		 */
		void onMarkerMemoRegister(final String markid, final String memo);
	}

	/** マーカーメモキャンセルのイベントを定義したリスナー。<br/> */
	public interface OnMarkerMemoCancelFuncListener {
		/**
		 * bBack receives the dialog's edited flag and memo receives the current text as typed,
		 * without newline stripping.
		 */
		void onMarkerMemoCanceler(final boolean bBack, final String memo);
	}

	/** マーカー削除のイベントを定義したリスナー。<br/> */
	public interface OnMarkerMemoDeleteFuncListener {
		void onMarkerMemoDeleteRegister();
	}

	/** マーカー削除キャンセルのイベントを定義したリスナー。<br/> */
	public interface OnMarkerMemoDeleteCancelFuncListener {
		/**
		 * showMemoDeleteConfirmDialog calls this for both the Cancel button and the back key.
		 */
		void onMarkerMemoDeleteCanceler();
	}


	/** マーカーエラーのイベントを定義したリスナー。<br/> */
	public interface OnMarkerErrorListener {
		/**
		 * Called with the same markid whether the error dialog closes through OK or through back.
		 */
		void onMarkerMemoErrorClosed(final String markid);
	}

	/**
	 * マーカーメモ入力ダイアログを作成する。<br/>
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストがダイアログに紐付く。
	 * @param layoutId ダイアログに表示するレイアウトのリソースID。
	 * @param markerMemo 初期表示するメモ。
	 * @param bBack 編集済みフラグの初期値。
	 * @param registerListener 登録ボタン押下時のイベントハンドラ。
	 * @param cancelListener キャンセル時のイベントハンドラ。
	 * @return ダイアログ
	 */
	public static Dialog createMarkerMemoDialog(final Context activity, final int layoutId, final String markerMemo, final boolean bBack, OnMarkerMemoFuncListener registerListener, OnMarkerMemoCancelFuncListener cancelListener) {
		// A one-element array, so the anonymous TextWatcher can change a value that the button and
		// cancel handlers read later. It starts as bBack and becomes true on the first text
		// change.
		final boolean clickFlag[] = {bBack};

		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View vw = inflater.inflate(layoutId, null);
		builder.setView(vw);
		builder.setTitle(R.string.memo_title);
		final EditText memoEdit = (EditText)vw.findViewById(R.id.edit_textMemo);
		// setText runs before the TextWatcher is attached, so loading the initial memo does not
		// set the edited flag. A null or empty memo leaves the layout's text unchanged.
		if(markerMemo!=null && markerMemo.length()>0){
			memoEdit.setText(markerMemo);
		}
		// Puts the cursor after the last character, which is position 0 when there is no text.
		memoEdit.setSelection(memoEdit.length());
		memoEdit.addTextChangedListener(new TextWatcher() {
		    @Override
			public void afterTextChanged(Editable s){}
		    @Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		    @Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// Any change marks the memo as edited, deletions included, and nothing here sets
		    	// the flag back to false.
		    	clickFlag[0] = true;
		    }
		});
		builder.setPositiveButton(R.string.memo_create,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The soft keyboard is hidden before the callback while the edit box still
						// has a window token, because the dialog closes after this click.
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(memoEdit.getWindowToken(), 0);
						// The captured initial memo goes first and the edited text, stripped of
						// newlines, second.
						registerListener.onMarkerMemoRegister(markerMemo, ViewerUtil.stripNewlines(memoEdit.getText().toString()));
					}
				});
		builder.setNegativeButton(R.string.buttonCancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(memoEdit.getWindowToken(), 0);
						// Reports the edited flag and the raw current text, so the caller can
						// decide whether discarding needs confirmation.
						cancelListener.onMarkerMemoCanceler(clickFlag[0], memoEdit.getText().toString());
					}
				});
		builder.setCancelable(true);
		// The back key reports the same flag and text as the Cancel button, so both ways out reach
		// onMarkerMemoCanceler.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
//				キャンセル時
				cancelListener.onMarkerMemoCanceler(clickFlag[0], memoEdit.getText().toString());
			}
		});
		// The focus and key listeners below need this instance to reach its window, so they are
		// attached only after create.
		final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

		memoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the box gains focus and there is no initial memo, the soft keyboard is
				// forced visible. With an existing memo, the input mode is left alone until a key
				// is pressed.
				if(hasFocus){
					if(markerMemo != null && markerMemo.length()>0){
						//何もしない
					}else{
						alertDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
								);
					}
				}
			}
		});

		memoEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Any key event that reaches the edit box forces the keyboard to stay visible.
				// Returning false lets the edit box still handle the key normally.
				alertDialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						);
				return false;
			}
		});

		return alertDialog;
	}


	/**
	 * Shows an error titled by msgId, with desc as its message; a StringBuilder is a CharSequence,
	 * so setMessage takes it directly. OK and back both call event.onMarkerMemoErrorClosed with
	 * markid, and outside touches are ignored.
	 */
	public static Dialog createMarkerMemoErrorDialog(Context activity,  final int msgId, final StringBuilder desc, OnMarkerErrorListener event, final String markid) {
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		builder.setTitle(msgId);
		builder.setMessage(desc);
		builder.setPositiveButton(R.string.buttonOK,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				event.onMarkerMemoErrorClosed(markid);
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				event.onMarkerMemoErrorClosed(markid);
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * OK, Cancel and back each go to their own listener. A null button listener just lets the
	 * button close the dialog, and outside touches are ignored.
	 */
	public static Dialog createMarkerDeleteDialog(Context activity,  final int titleId, final int msgId, DialogInterface.OnClickListener posievent, android.content.DialogInterface.OnClickListener negaevent, DialogInterface.OnCancelListener cancelevent) {
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		builder.setTitle(titleId);
		builder.setMessage(msgId);
		builder.setPositiveButton(R.string.buttonOK, posievent);
		builder.setNegativeButton(R.string.buttonCancel, negaevent);
		builder.setCancelable(true);
		builder.setOnCancelListener(cancelevent);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * メモを削除するか確認するダイアログを作成する。
	 *
	 * @param activity 実行アクティビティ。このアクティビティのコンテキストにダイアログが紐付く。
	 * @param memo 未使用。
	 * @param deleteListener 削除時のイベントハンドラ。
	 * @param deleteCancelListener 削除キャンセル時のイベントハンドラ。
	 * @return ダイアログ
	 */
	public static AlertDialog showMemoDeleteConfirmDialog(Context activity, String memo, OnMarkerMemoDeleteFuncListener deleteListener, OnMarkerMemoDeleteCancelFuncListener deleteCancelListener) {
		// OK calls onMarkerMemoDeleteRegister; Cancel and back both call
		// onMarkerMemoDeleteCanceler.
		AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(activity);
		builder.setTitle(R.string.del_olddata_title);
		builder.setMessage(2131886349);
		builder.setPositiveButton(R.string.buttonOK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteListener.onMarkerMemoDeleteRegister();
					}
				});
		builder.setNegativeButton(R.string.buttonCancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteCancelListener.onMarkerMemoDeleteCanceler();
					}
				});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				deleteCancelListener.onMarkerMemoDeleteCanceler();
			}
		});
		// The return type is AlertDialog rather than the Dialog that the other factories here
		// return.
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}


	/** メモ削除のイベントを定義したリスナー。<br/> */
	public interface OnOldMarkerMemoDeleteListener {
		/**
		 * Receives exactly the registeredMarker and deleteList that were given to
		 * createOldMarkerMemoDeleteComfirmDialog.
		 */
		void onOldMarkerDelete(final PurchaseItem registeredMarker, final ArrayList<PurchaseItem> deleteList);
	}

	/** メモ削除キャンセルのイベントを定義したリスナー。<br/> */
	public interface OnOldMarkerMemoDeleteCancelListener {
		/**
		 * Called with no arguments for both the Cancel button and the back key, and only when a
		 * listener was supplied.
		 */
		void onOldMarkerDeleteCancel();
	}
}
