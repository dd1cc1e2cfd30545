/*
 * Shows one tile that, when tapped after an online check, opens a dialog for naming a new shelf
 * and then inserts the shelf into the database. There are two dialog paths. Accounts whose status
 * is NOT_REGISTERED get a plain name editor handled by ConfirmClickListener. Other accounts get an
 * editor with a lock checkbox handled by LockClickListener, which may open the lock screen first
 * and then finish through LockSettingCallback and ConfirmLockListener. The fields nameInput and
 * lockCheckBox carry the open dialog's input between these listeners, and a name rejected by
 * checkName shows an error dialog whose close reopens a name dialog. The fragment also supplies
 * options-menu and operation-bar items through MenuItemsProvider.
 */
package jp.telbevo.reader.shelf;

import app.analytics.AnalyticsTracker;
import app.exception.DatabaseException;
import app.dialog.ConfirmDialog;
import app.dialog.EditCheckDialog;
import app.dialog.EditDialog;
import app.dialog.InformationDialog;
import app.menu.MenuItemState;
import app.menu.MenuItemsProvider;
import app.model.Shelf;
import app.preference.AccountManager;
import app.preference.LockDialogSettings;
import app.shelf.BookShelfDao;
import app.util.LogUtil2;
import app.util.PermissionHelper;

import jp.telbevo.reader.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 本棚追加画面。
 *
 */
public class AddShelfFragment extends BaseShelfFragment implements MenuItemsProvider {
	//=========================================================================
	// クラス内クラス
	//=========================================================================
	/**
	 * 本棚追加確定時のリスナクラス
	 */
	private class ConfirmClickListener implements DialogInterface.OnClickListener {
		//-----------------------------------------------------------------------
		// メソッド
		//-----------------------------------------------------------------------
		/**
		 * クリック時に呼ばれるコールバック
		 * @param dialog ダイアログ
		 * @param which 押されたボタン
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Once the input has been taken, nameInput is null, so a repeated click returns here
			// without doing anything.
			if (nameInput == null) {
				return;
			}

			// 入力名取得
			String inputName = nameInput.getText().toString();
			// The field is cleared before validation. If checkName fails, its error dialog calls
			// resetNameDialog, which builds a fresh editor.
			nameInput = null;

			// Passing false makes the error dialog reopen the plain editor through
			// resetNameDialog.
			if (!checkName(inputName, false)) {
				return;
			}

			// 本棚を作成
			createShelf(inputName, false);
		}
	}

	/**
	 * 本棚追加キャンセル時のリスナクラス
	 */
	private class CancelClickListener implements DialogInterface.OnClickListener {
		//-----------------------------------------------------------------------
		// メソッド
		//-----------------------------------------------------------------------
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// 本棚追加キャンセル
			adding = false;
		}
	}

	/**
	 * ロック設定時のリスナクラス
	 */
	private class LockClickListener implements DialogInterface.OnClickListener {
		//-----------------------------------------------------------------------
		// メソッド
		//-----------------------------------------------------------------------
		@Override
		public void onClick(DialogInterface dialog, int which) {

			// 入力名取得
			String inputName = nameInput.getText().toString();
			// Passing true makes the error dialog reopen the lock-capable dialog through
			// retryNameDialog(false), so the rejected text is not restored.
			if (!checkName(inputName, true)) {
				return;
			}

			// When the box is checked, nameInput and lockCheckBox are kept, because
			// LockSettingCallback and ConfirmLockListener read the name from nameInput after the
			// lock screen closes.
			if (true == lockCheckBox.isChecked()) {

				// ロック設定画面を開く
				LockScreenController lsc = LockScreenController.getInstance(activity);
				lsc.setCompletionListener(new LockSettingCallback());
				// The entered shelf name is handed to the lock screen as its key.
				lsc.setKey(inputName);
				lsc.open(LockScreenController.LockMode.LOCK_SETTING);

			} else {
				// 本棚を作成
				nameInput = null;
				lockCheckBox = null;
				// An unchecked box creates the shelf with secure false, which gives it position 0.
				createShelf(inputName, false);
			}
		}
	}

	/**
	 * ロック設定画面から戻ったときのコールバック
	 */
	private class LockSettingCallback implements ShelfVisibilityListener {
		//-----------------------------------------------------------------------
		// メソッド
		//-----------------------------------------------------------------------
		/**
		 * ロックスクリーン表示完了時に呼ばれるコールバック
		 */
		@Override
		public void onShown() {
			// The adding flag is reset as soon as the lock screen appears, not when the shelf is
			// created.
			adding = false;
		}

		/**
		 * ロックスクリーン消去完了時に呼ばれるコールバック
		 */
		@Override
		public void onHidden() {

			// Unless the completion message was skipped before, a confirm dialog formatted with
			// the shelf name is shown, and creation moves to that dialog's buttons.
			if (!LockDialogSettings.getInstance().isCompleteSetSkipped()) {
				// 確認メッセージ表示
				String message = String.format(activity.getString(2131886421),
						nameInput.getText().toString());
				// Both buttons share ConfirmLockListener, which tells them apart by the which
				// argument.
				activity.confirmDialog = new ConfirmDialog(activity, 2131886410,
													message, 2131886156,
													2131886428, new ConfirmLockListener(),
													new ConfirmLockListener(), false);
			} else {
				// 本棚を作成
				String inputName = nameInput.getText().toString();

				nameInput = null;
				lockCheckBox = null;
				createShelf(inputName, true);
			}
		}
	}

	/**
	 * ロック設定完了メッセージを閉じたときのコールバック
	 */
	private class ConfirmLockListener implements DialogInterface.OnClickListener {
		//-----------------------------------------------------------------------
		// メソッド
		//-----------------------------------------------------------------------
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The negative button stores the skip flag, so later lock setups go straight to
			// creation in onHidden. Either button still creates the shelf.
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				LockDialogSettings.getInstance().setCompleteSetSkipped(true);
			}

			// 本棚を作成
			String inputName = nameInput.getText().toString();
			nameInput = null;
			lockCheckBox = null;
			// Passing secure true makes createShelf store position 1.
			createShelf(inputName, true);
		}
	}

	/**
	 * パスワード未設定時に案内ダイアログを表示するリスナ
	 */
	private class RegisterPromptListener implements DialogInterface.OnClickListener {
		//-----------------------------------------------------------------------
		// メソッド
		//-----------------------------------------------------------------------
		/**
		 * OnClickListenerインタフェース メンバー
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// アラートダイアログ表示、閉じたら入力内容を復元して本棚名入力ダイアログを再表示
			activity.backgroundTask = new InformationDialog(activity, 2131886402,
					2131886403, 2131886156, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Passing true copies the text and checkbox state from the current
							// nameInput and lockCheckBox into the rebuilt dialog.
							retryNameDialog(true);
						}
					},
					Boolean.FALSE, Boolean.TRUE);
		}
	}

	//=========================================================================
	// メンバ変数
	//=========================================================================
	/** 本棚マネージャ */
	private BookShelfDao shelfManager;
	/** 本棚情報 */
	private ShelfInfo shelfRepository = null;
	/** 本棚ヘルパ */
	private ShelfLayoutInfo shelfHelper = null;
	/** 画面のビュー */
	private View dialogView = null;
	/** 本棚追加イベント中かどうかのフラグ */
	private boolean adding = false;

	// 本棚名入力欄とロック設定チェックボックス
	private EditText nameInput;
	/**
	 * These two fields point at the views of the name dialog that is currently open. They are
	 * shared by every listener above and are set to null once the name has been taken for
	 * creation.
	 */
	private CheckBox lockCheckBox;

	/** 遅延処理用ハンドラ */
	private Handler handler = new Handler();

	public AddShelfFragment(int screenId, BSFragmentActivity activity) {
		super(screenId, activity);
	}

	@Override
	protected void resetState() {
		adding = false;
	}

	@Override
	public boolean isHomeShelf() {
		return true;
	}

	@Override
	public boolean requestRefresh() {
		return false;
	}

	@Override
	public MenuItemsProvider getShelfCallback() {
		return this;
	}

	/**
	 * The ids 24, 4, 5 and 26 match the numbers that getItems puts into MenuItemState. Ids 0 and
	 * 15 are handled too, although getItems never returns them.
	 */
	@Override
	public void onItemSelected(int id) {
		switch (id) {
		case 0:
			// 編集
			activity.openEdit();
			break;

		case 4:
			// ストア
			// イベントログ送信
			Bundle viewStoreBundle = new Bundle();
			// The same bundle is sent with both store events.
			viewStoreBundle.putString("select_from", "icon");
			AnalyticsTracker.getInstance().sendEvent("view_store_top", viewStoreBundle);
			AnalyticsTracker.getInstance().sendEvent("view_store", viewStoreBundle);

			activity.openIconStore();
			break;

		case 15:
			// 画面表示設定
			activity.openViewSettings();
			break;

		case 24:
			// 本棚一覧
			activity.showBookshelfList();
			break;

		case 26:
			// オペレーションバー更新
			activity.showSubmenu();
			break;

		case 5:
			// ストア検索
			activity.openStoreSearch();
			break;

		default:
			break;
		}
	}

	@Override
	public ArrayList getMenuItems() {
		ArrayList items = new ArrayList();
		if (AccountManager.getInstance().hasCorrectAccount()) {

			items.add(new MenuItemState(R.id.menu_edit, true));
			items.add(new MenuItemState(R.id.menu_view_settings, true));

			items.add(new MenuItemState(R.id.menu_store, true));
			items.add(new MenuItemState(R.id.menu_view_alert, true));

			items.add(new MenuItemState(R.id.menu_search_smaho, true));
			items.add(new MenuItemState(R.id.menu_sample_download, true));

			items.add(new MenuItemState(R.id.menu_logout, true));

			items.add(new MenuItemState(R.id.menu_app_terms, true));
			items.add(new MenuItemState(R.id.menu_privacy_policy, true));
			items.add(new MenuItemState(R.id.menu_exit, true));
		}
		return items;
	}

	@Override
	public ArrayList getItems() {
		ArrayList items = new ArrayList();
		if (AccountManager.getInstance().hasCorrectAccount()) {
			items.add(new MenuItemState(24, true));
			items.add(new MenuItemState(4, true));

			items.add(new MenuItemState(5, true));
		} else {
			items.add(new MenuItemState(4, true));
			items.add(new MenuItemState(5, true));
			items.add(new MenuItemState(26, true));
		}
		return items;
	}

	@Override
	public void reload() {
	}

	@Override
	public void clearSelection() {
	}

	@Override
	public boolean handleMenuItem(int id) {
		// 本棚追加中は処理させない
		if (null != nameInput && nameInput.isShown()) {
			return false;
		}
		if (activity.backgroundTask != null && activity.backgroundTask.isShowing()) {
			return false;
		}
		return true;
	}

	@Override
	public void onEditModeExit(int screenId) {
		activity.closeOptionsMenu();
		// After edit mode ends, this fragment is registered again as the controller callback, and
		// only then is the controller refreshed.
		activity.getFragmentController().setCallback(this);
		activity.getFragmentController().refresh();
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 許諾がない場合は処理を行わない
		if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != PermissionHelper.checkPermissionState(activity, PermissionHelper.getAllPermissions())) {
			return;
		}

		this.shelfRepository = ShelfInfo.getInstance();
		this.shelfManager = BookShelfDao.getInstance();

		/* ヘルパ生成 */
		shelfHelper = new ShelfLayoutInfo(activity);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// dialogView is set in onViewCreated and shelfHelper in onCreate, so either one may still
		// be null here.
		if ((null != dialogView) && (null != shelfHelper)) {
			ShelfUtil.layoutItemView(dialogView, shelfHelper);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adding = false; // 本棚追加イベント中フラグ初期化

		// onViewCreated receives this ScrollView, and findViewById on it searches the inflated
		// content inside it.
		ScrollView scroller = new ScrollView(activity);
		View view = inflater.inflate(2131493122, null);
		scroller.addView(view);
		return scroller;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		this.dialogView = view;

		// Tile setup is posted to the handler, so it runs after onViewCreated has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {

				((TextView)dialogView.findViewById(R.id.item_add_message)).setVisibility(View.VISIBLE);
				((TextView)dialogView.findViewById(R.id.item_add_text)).setVisibility(View.VISIBLE);

				// 本棚追加タイルの初期化
				View.OnClickListener itemClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 既に本棚追加ダイアログが表示されているときは処理しない
						if (adding && (null != activity.alertDialog3) && activity.alertDialog3.isShowing()) {
							return;
						}
						// オンラインチェック
						if (!checkConnectionAndConfirm(null)) {
							return;
						}

						// タップ中フラグ
						adding = true;

						AnalyticsTracker.getInstance().sendEvent("add_bookshelf");

						// アカウント未登録の場合はロック設定なしの入力ダイアログ
						if (AccountManager.getInstance().getAccountStatus() == AccountManager.AccountStatus.NOT_REGISTERED) {
							resetNameDialog();
						} else {
							// Passing false opens the lock-capable dialog with empty input.
							retryNameDialog(false);
						}
					}
				};

				ImageView shelfAreaView = (ImageView)dialogView.findViewById(R.id.item_add);
				shelfAreaView.setOnClickListener(itemClickListener);
				shelfAreaView.setVisibility(View.VISIBLE);

				// 棚タイルのレイアウト設定
				ShelfUtil.layoutItemView(dialogView, shelfHelper);

				// 棚背景のレイアウト設定
				ShelfUtil.applyShelfBackground(activity, dialogView);
			}
		});

		// This runs before the posted Runnable, so adding is already false when the tile becomes
		// clickable.
		adding = false;
	}

	/**
	 * 本棚を作成追加する。
	 * @param name 本棚名
	 * @param secure 本棚のセキュアモード
	 */
	private void createShelf(String name, boolean secure) {
		boolean toast = true;

		Shelf addShelf = new Shelf();
		addShelf.setShelfType(Shelf.ShelfType.SHELF_TYPE_NORMAL);
		addShelf.setCount(0);
		addShelf.setTitle(name);
		// The user's name goes into the title, while the shelf name is always the literal "shelf".
		addShelf.setShelfName("shelf");

		// Normal shelves get position 0 and secure shelves get position 1.
		addShelf.setPosition(0);
		if (true == secure) {
			addShelf.setPosition(1);
		}

		int newShelfId = 0;

		try {
			// The offset is one past the number of user-editable books; for example, 3 books give
			// offset 4.
			addShelf.setOffset(shelfManager.listUserEditBooks().size() + 1);
			newShelfId = shelfManager.insertShelf(addShelf);

		} catch (DatabaseException e) {
			LogUtil2.logVerbose("AddNewShelfFragment", "onClick() catched exception:" + e);
			// On a database failure, an error dialog is shown and toast is set to false, which
			// skips the analytics and refresh below. newShelfId stays 0.
			toast = false;
			activity.backgroundTask = (new InformationDialog(activity, 2131886310,
					2131887010, 2131886156, null));
		}

		if (toast) {

			// 分析イベント送信
			Bundle bookshelfName = new Bundle();
			bookshelfName.putString("name", name);
			AnalyticsTracker.getInstance().sendEvent("set_bookshelf_name", bookshelfName);

			// 本棚情報を再読み込み
			ShelfInfo.initInstance();
			shelfRepository = ShelfInfo.getInstance();

			// 作成した本棚の位置を設定
			int pos = shelfRepository.getPosition(newShelfId);
			// The page is refreshed while the new shelf's position is set, and the position is
			// then put back to 0.
			activity.setShelfPosition(pos);
			// 本棚画面を更新
			activity.refreshShelfPage(false);
			// 本棚の先頭に移動
			activity.setShelfPosition(0);
		}
	}

	/**
	 * Returns true only when ShelfUtil.validateName returns 0. Codes 1 to 4 each pick their own
	 * title, and any other nonzero code keeps the default title. The message text is whatever the
	 * validator wrote into sbuilder.
	 */
	private boolean checkName(String pName, boolean pLockflg) {
		boolean ret = true;
		StringBuilder sbuilder = new StringBuilder();

		int check = ShelfUtil.validateName(activity, pName, shelfRepository, sbuilder);

		if (check != 0) {
			int errorMessageId = 2131886708;

			switch (check) {
			case 1:
				errorMessageId = 2131886309;
				break;

			case 4:
				errorMessageId = 2131886235;
				break;

			case 2:
				errorMessageId = 2131886239;
				break;

			case 3:
				errorMessageId = 2131886316;
				break;

			default:
				break;
			}

			// エラーダイアログ表示、閉じたら入力ダイアログを再表示
			activity.backgroundTask = new InformationDialog(activity, getString(errorMessageId),
					new String(sbuilder), 2131886156,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// A true flag reopens the lock-capable dialog empty; a false flag
							// reopens the plain editor.
							if (true == pLockflg) {
								retryNameDialog(false);
							} else {
								resetNameDialog();
							}
						}
					},
					Boolean.FALSE, Boolean.TRUE);

			ret = false;
		}
		return ret;
	}

	/**
	 * 本棚追加ダイアログを表示する。
	 * @param pLockflg 前回の入力内容を復元するかどうか
	 */
	private void retryNameDialog(boolean pLockflg) {
		// 本棚名入力ダイアログ
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inputView = inflater.inflate(2131492964, null);

		// 復元時に項目入力状態を復元
		CharSequence text = null;
		boolean lockflg = false;
		// The old state is read only when restoring and when both views exist, and it must be read
		// before the fields are replaced by the new dialog's views. Otherwise the text stays null
		// and the box unchecked.
		if (pLockflg && null != nameInput && null != lockCheckBox) {
			text = nameInput.getText();
			lockflg = lockCheckBox.isChecked();
		}
		//入力項目初期化
		nameInput = (EditText)inputView.findViewById(R.id.edit_store_search_editbox);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setText(text);
		if (text != null) {
			// The cursor is placed at the end of the restored text.
			nameInput.setSelection(text.length());
		}
		//ロックチェックボックス初期化
		lockCheckBox = (CheckBox)inputView.findViewById(R.id.dialog_checkbox);
		lockCheckBox.setText(2131886404);
		lockCheckBox.setChecked(lockflg);
		lockCheckBox.setTextColor(Color.BLACK);

		// ロック設定をロード
		LockDialogSettings lockSettings = LockDialogSettings.getInstance();
		// The settings are loaded on every call, so hasPassword reflects the state stored most
		// recently.
		lockSettings.loadLockSettings(activity);

		// アラートダイアログ表示
		if (lockSettings.hasPassword()) {
			// With a password, the middle button gets no listener. Without one, it gets
			// RegisterPromptListener, which shows an information dialog and then reopens this
			// dialog with the input restored.
			activity.dialogBuilder = (new EditCheckDialog(activity, inputView, 2131886708,
					2131886156, 2131886401, 2131886157,
					new LockClickListener(), null, new CancelClickListener()));
		} else {
			activity.dialogBuilder = (new EditCheckDialog(activity, inputView, 2131886708,
					2131886156, 2131886401, 2131886157,
					new LockClickListener(), new RegisterPromptListener(), new CancelClickListener()));
		}
	}

	/**
	 * ロック設定なしの本棚名入力ダイアログを表示する。
	 */
	private void resetNameDialog() {
		// 本棚名入力ダイアログ
		nameInput = new EditText(activity);
		// Each call creates a new EditText and leaves lockCheckBox untouched. The result is
		// handled by ConfirmClickListener.
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);

		activity.alertDialog3 = new EditDialog(activity, nameInput, 2131886708,
				2131886156, 2131886157, new ConfirmClickListener(),
				new CancelClickListener());
	}
}
