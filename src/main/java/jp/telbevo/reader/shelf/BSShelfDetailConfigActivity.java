/*
 * Runs a settings screen as an activity that hosts a preference fragment and switches between a
 * general settings mode and a save-location mode. In save-location mode the user checks one volume
 * and confirms from the toolbar. A worker thread running copyTask then moves every downloaded file
 * to that volume while a progress dialog counts them, and it reports one integer result code to
 * messageHandler on the main thread. Dialogs from createDialog flip fragment checkboxes and write
 * preference singletons, and notification channel state is synced with PushControl. On leaving,
 * finishWithResultImpl puts lock, sort, "new" flag and bulk-read results into the result intent
 * and may broadcast lock changes.
 */
package jp.telbevo.reader.shelf;

import app.analytics.AnalyticsTracker;
import app.dialog.ConfirmDialog;
import app.dialog.DialogFactory;
import app.dialog.ErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialogFragment;
import app.exception.ApiException2;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.menu.MenuCallback;
import app.menu.MenuItemState;
import app.menu.ToolbarMenu;
import app.preference.AccountSkipPreference;
import app.preference.FontPreference;
import app.preference.HistoryPreference;
import app.preference.LockDialogSettings;
import app.preference.ShelfDetailPreference;
import app.preference.ShelfDetailPreference.LayoutType;
import app.preference.ShelfDetailPreference.SortOrder;
import app.preference.ShelfDetailPreference.StorageMode;
import app.preference.UpdateInfoPreference;
import app.preference.ViewerPreference;
import app.push.PushControl;
import app.shelf.ActionReceiverRegistrar;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import app.toast.ToastManager;
import app.util.LogUtil2;
import app.util.PermissionHelper;
import app.util.ServerConfig;
import app.util.StorageUtils;

import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.RestartMode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.Pair;

public class BSShelfDetailConfigActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public enum ViewMode
	{
		MODE_NONE,
		MODE_CONFIG,
		MODE_SAVE_LOC,
	}

	/**
	 * Paired with the advanced-lock dialog: that dialog's OK handler flips the lock checkbox
	 * before opening the lock input screen, and onShown flips it back, so the checkbox returns to
	 * its earlier state.
	 */
	protected class LockInputCallback implements ShelfVisibilityListener {
        @Override
        public void onHidden() {
        }

        @Override
		public void onShown() {
        	// 鍵設定を元に戻す
        	settings.bookshelfLockCheckBox.setChecked(!settings.bookshelfLockCheckBox.isChecked());
		}
    }

	/**
	 * Progress dialog whose two text views are looked up once in onCreate; the setters assume
	 * onCreate has run, so they are only usable after show().
	 */
	public class ProgressDialog extends app.dialog.ProgressDialog {
		TextView percentText = null;
		TextView statusText = null;

		public ProgressDialog(Context context, int style) {
			super(context, style);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			try {
				// setPercentText writes to the number view, and the handler puts the "0/0" count
				// text there, while setStatusText writes to the percent view and receives "100%".
				percentText = getProgressNumberView();
				statusText = getProgressPercentView();
			} catch (Exception e) {
				LogUtil2.logExceptionDetail(e);
			}
		}

		public void setPercentText(String text) {
			percentText.setText(text);
		}

		public void setStatusText(String text) {
			statusText.setText(text);
		}
	}

	/**
	 * Reported as all_unread_run_result when the screen finishes, then reset to 0 there.
	 */
	public int allUnreadRunResult = 0;
	/**
	 * Compared with defaultSortOrder when finishing: series_indication_result is 1 only when the
	 * two differ.
	 */
	public SortOrder seriesSortOrder = SortOrder.ASCENDING;
	public SortOrder defaultSortOrder = SortOrder.ASCENDING;
	public LayoutType sortMode = LayoutType.DEFAULT;
	// モード
	public ViewMode viewMode = ViewMode.MODE_NONE;

	private static final String TAG = "BSShelfDetailConfigActivity";

	/**
	 * Created with the activity and added in onCreate with commitNow, so its preference screen and
	 * checkbox fields exist before any method below reads them.
	 */
	private ShelfDetailConfigFragment settings = ShelfDetailConfigFragment.newInstance();

	public LockDialogSettings storageManager;
	public ShelfDetailPreference shelfManager;
	/**
	 * These values serve as dialog ids in createDialog; showClearDialog passes DIALOG_CLEAR_DIALOG
	 * both as the id and as the message resource.
	 */
	private static final int DIALOG_USE_ADVANCED_LOCK = 2131886400;
	private static final int DIALOG_CLEAR_DIALOG = 2131887023;
	private static final int DIALOG_SERIES_INDICATION = 2131887033;
	private static final int DIALOG_CHANGE_SYNC_SETTING = 2131887037;
	// ストレージ一覧
	public LinkedHashMap<String, StorageMode> storageTypes = new LinkedHashMap<String, StorageMode>();
	// フォルダーパス
	public HashMap<String, String> storagePaths = new HashMap<String, String>();
	// 表示中のアラートダイアログ
	public Dialog currentDialog;

	protected ConfirmDialog confirmDialog;

	protected ProgressDialog progressDialog;

	// メディアの着脱のインテントレシーバー
	private BroadcastReceiver mediaReceiver;
	private FontPreference fontPreference;
	private ViewerPreference viewerPreference;

	// ツールバーメニュー
	private ToolbarMenu toolbarMenu;

	// 設定ダイアログ回避設定
	private AccountSkipPreference accountSkipPreference;
	private LoadingDialog alertDialog = null;

	// コピー中止要求フラグ
	private boolean cancelRequested = false;
	// スリープをロックするロックハンドル
	private PowerManager.WakeLock wakeLock = null;

	// 保存場所ファイル群の移動
	private final Runnable copyTask = new Runnable() {
		// Adds up the Integer values of the map as a long, e.g. {a:100, b:250} gives 350, which is
		// then compared with the free bytes of the target.
		private long sumValues(HashMap map) {
			long totalSize = 0;

			Set keySet = map.keySet();
			Iterator it = keySet.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Integer value = (Integer) map.get(key);
				totalSize = totalSize + value.intValue();
			}

			return totalSize;
		}

		@Override
		public void run() {
			// 結果コード
			int result = 0;
			// Captured once, so the loop keeps using this dialog even if the field is cleared on
			// the UI thread.
			final ProgressDialog dialog = progressDialog;

			// 選択保存場所の取得
			String newPath = getSelectedPath();

			if(newPath != null) {
				// 選択フォルダ種別の取得
				StorageMode newMode = storageTypes.get(newPath);
				// 選択フォルダのルートを保存場所とする
				String rootPath = newPath + File.separator;
				// フォルダ種別・空き容量取得
				long availableSize;
				// For USER volumes the free space is queried with the flag set to true and the
				// app's external root directory is appended to the target, so files land in a
				// subfolder rather than at the volume root.
				if(newMode == StorageMode.USER) {
					availableSize = StorageUtils.getAvailableBytes(newPath, true);
					rootPath += CommonEnvironment.getExternalRootDir();
				} else {
					availableSize = StorageUtils.getAvailableBytes(newPath, false);
				}

				try {
					// 移動対象のコンテンツを取得
					HashMap fileMap = BookShelfDao.getInstance().getDownloadInfoMap(newPath, storageTypes);
					// Either an empty or a null map leads to result 1, which the handler shows as
					// a finished move of 0/0.
					if(fileMap != null && fileMap.size() > 0) {
						// 移動に必要な容量を算出し、移動先フォルダに空き容量があるかをチェック
						if(sumValues(fileMap) <= availableSize) {
							// スリープをロック抑制
							PowerManager pm = (PowerManager)BSShelfDetailConfigActivity.this.getSystemService(Context.POWER_SERVICE);
							if (wakeLock != null && wakeLock.isHeld()) {
								wakeLock.release();
							}
							wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BSShelfDetailConfigActivity");
							wakeLock.acquire();

							// Progress is measured in files, not bytes: with 3 files the bar goes
							// 1/3, 2/3, 3/3, each step set before the file is moved.
							dialog.setMax(fileMap.size());
							Set keySet = fileMap.keySet();
							Iterator it = keySet.iterator();
							int count = 0;
							while (it.hasNext()) {
								// ダイアログタップによる中止要求を確認
								if(cancelRequested) {
									result = 2;
									break;
								}

								dialog.setProgress(++count);

								String filePath = (String) it.next();
								// ファイルコピーの実施
								if(!BookShelfDao.getInstance().moveContentFile(filePath, rootPath)) {
									result = 4;
									break;
								}
							}

							// スリープロック解除
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}
						} else {
							result = 3;
						}
					} else {
						// ファイル存在しない場合も、移動完了メッセージを表示
						dialog.setProgress(100);
						result = 1;
					}
				} catch (DatabaseException e) {
					LogUtil2.logExceptionDetail(e);
					result = 4;
				}
			}

			// The result code becomes message.what: 0 done, 1 nothing to move, 2 cancelled, 3 not
			// enough space, 4 move or database error.
			if (messageHandler != null) {
				messageHandler.sendEmptyMessage(result);
			}
		}
	};

	// ハンドラ
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case 0: // 移動完了
				case 1: // 移動対象なし
					if (progressDialog == null) {
						break;
					}
					progressDialog.setTitle(BSShelfDetailConfigActivity.this.getString(R.string.message_move_title_finished));

					Button btnCancel = progressDialog.getButton(Dialog.BUTTON_POSITIVE);
					// Relabelling the button to OK also changes its click handling: the listener
					// compares the label with the cancel text, so from now on a click dismisses
					// the dialog instead of requesting cancellation.
					btnCancel.setText(BSShelfDetailConfigActivity.this.getString(R.string.common_startup_ok_text));
					btnCancel.setEnabled(true);

					// 移動対象が無い場合は表示を100%/0/0にする
					if(message.what == 1) {
						progressDialog.setStatusText(String.format("%d%%", 100));
						progressDialog.setPercentText("0/0");
						break;
					}
					settings.applyMode(false);
					break;

				case 3: // 容量オーバー
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					// The field is cleared so that showCopyProgressDialog, which runs only when it
					// is null, can start a new move.
					progressDialog = null;
					// 容量オーバーして移動できなかった
					new ErrorDialog(BSShelfDetailConfigActivity.this, R.string.message_dialog_title_warning,
							R.string.message_move_capacity_over_error_message, R.string.common_startup_ok_text, null);
					break;

				case 4: // コピーエラー
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					progressDialog = null;
					// 内部でコピーエラーが発生した
					new ErrorDialog(BSShelfDetailConfigActivity.this, R.string.message_dialog_title_warning,
							R.string.message_move_copy_error_message, R.string.common_startup_ok_text, null);
					settings.applyMode(false);
					break;

				// Reached for result 2 (cancel) and any other unknown code.
				default: // 中止など
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					settings.applyMode(false);
					break;
			}
		}
	};

	private void applyStorageType(StorageMode mode) {
		shelfManager.setStorage(BSShelfDetailConfigActivity.this, mode);
	}

	/**
	 * Gives single selection among save locations: every checkbox whose key starts with the
	 * save-location prefix, other than activeKey, is unchecked; other preferences on the screen
	 * are left alone.
	 */
	private void uncheckOtherVolumes(String activeKey) {
		PreferenceGroup saveGroup = settings.getPreferenceScreen();
		for (int i = 0; i < saveGroup.getPreferenceCount(); i++) {
			String prefKey = saveGroup.getPreference(i).getKey();
			if (!activeKey.equals(prefKey) && prefKey.startsWith(getString(R.string.config_name_save_loc))) {
				CheckBoxPreference cb = (CheckBoxPreference) saveGroup.getPreference(i);
				if (cb.isChecked()) {
					cb.setChecked(false);
				}
			}
		}
	}

	private void applyPushPreference(NotificationHelper ns) {
		TwoStatePreference downloadStartCb = settings.downloadStartNotificationCheckBox;
		// Only on API level 35 and later is the download-start checkbox synced from its channel;
		// on older levels it keeps its stored value.
		if (35 <= Build.VERSION.SDK_INT) {
			boolean isStartDownloadSet = ns.isChannelEnabled(NotificationHelper.ChannelType.NOTIFICATION_LOCAL_PUSH_DOWNLOAD_STARTED);
			if (downloadStartCb.isChecked() != isStartDownloadSet) {
				downloadStartCb.setChecked(isStartDownloadSet);
			}
		}
	}

	/**
	 * Returns the path of the first checked checkbox, or null if none is checked or the screen is
	 * not in save-location mode; every preference on the screen is cast to CheckBoxPreference, so
	 * in this mode the screen must hold only checkboxes.
	 */
	private String getSelectedPath() {
		String selectedPath = null;

		if(viewMode == ViewMode.MODE_SAVE_LOC) {
			PreferenceGroup saveGroup = settings.getPreferenceScreen();
			for (int i = 0; i < saveGroup.getPreferenceCount(); i++) {
				CheckBoxPreference preference = (CheckBoxPreference) saveGroup.getPreference(i);
				if(preference.isChecked()) {
					selectedPath = storagePaths.get(preference.getKey());
					break;
				}
			}
		}

		return selectedPath;
	}

	// プログレスオーバーレイの表示
	private FrameLayout showProgressOverlay(boolean showProgress) {
		// Returns null if the lookup or any call below throws, for example when the overlay view
		// is missing from the layout; callers check for null.
		FrameLayout layout = (FrameLayout) findViewById(R.id.local_storage_progress_overray);	// オーバーレイ
		// オーバーレイ、プログレスバーの表示モードを変更
		try {
			layout.setVisibility(View.VISIBLE);
			layout.bringToFront();
			// Consuming every touch blocks the settings underneath while the overlay is shown.
			layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View view, final MotionEvent event) {
					// 共通部分はタッチを抑制する
					return true;
				}
			});

			ProgressBar progress = (ProgressBar) findViewById(R.id.local_storage_progress);			// プログレスバー
			progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);

			return layout;
		} catch(Exception e) { }

		return null;
	}

	// 保存場所の選択状態を確認
	private boolean hasCheckedSaveLocation() {
		// Same cast rule as getSelectedPath: in save-location mode every preference on the screen
		// must be a checkbox.
		if(viewMode == ViewMode.MODE_SAVE_LOC) {
			PreferenceGroup saveGroup = settings.getPreferenceScreen();
			for (int i = 0; i < saveGroup.getPreferenceCount(); i++) {
				CheckBoxPreference preference = (CheckBoxPreference) saveGroup.getPreference(i);
				if(preference.isChecked()) return true;
			}
		}

		return false;
	}

	// プログレスオーバーレイの表示モードのチェック
	private boolean isOverlayVisible() {
		boolean showOverlay = false;
		FrameLayout layout = (FrameLayout) findViewById(R.id.local_storage_progress_overray);
		if(layout != null) {
			if (layout.getVisibility() == View.VISIBLE) {
				showOverlay = true;
			}
		}
		return showOverlay;
	}

	// 保存場所コピー確認ダイアログを表示するかをチェック
	private boolean shouldShowProgress() {
		// Gates the move: the toolbar item, the copy dialog and the media receiver's refresh all
		// need save-location mode with no overlay shown.
		return (viewMode == ViewMode.MODE_SAVE_LOC) && !isOverlayVisible();
	}

	// 保存場所コピー確認ダイアログを表示
	private void showCopyProgressDialog() {
		// The null check keeps a second copy thread from starting while one dialog is still open.
		if(progressDialog == null && shouldShowProgress()) {
			cancelRequested = false;
			progressDialog = new ProgressDialog(this, R.style.AlertDialogStyleLargeBlue);
			progressDialog.setTitle(getString(R.string.message_move_title));
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(1);
			progressDialog.setMax(100);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					cancelRequested = true;
				}
			});
			// The button is added with no listener and its real listener is set after show(),
			// because the button exists only once the dialog is shown; a listener set on the view
			// also keeps the click from closing the dialog.
			progressDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.common_startup_cancel_text), (DialogInterface.OnClickListener) null);
			progressDialog.show();

			progressDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog progress = progressDialog;
					if (progress != null) {
						Button button = progress.getButton(Dialog.BUTTON_POSITIVE);
						if(button.getText().equals(getString(R.string.common_startup_cancel_text))) {
							button.setEnabled(false);
							cancelRequested = true;
						} else {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			});

			// The move runs off the UI thread; its result reaches messageHandler as a message.
			Thread thread = new Thread(copyTask);
			thread.start();
		}
	}

	private void setupNotificationPush() {
		final Context context = this;
		NotificationHelper ns = new NotificationHelper(context);

		// The loading fragment is committed only when a push sync is pending; otherwise the
		// transaction is dropped and nothing is shown.
		MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.layout.dialog_loading);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialog, null);

		if (PushControl.isPendingFlag()) {
			ft.commitAllowingStateLoss();
			PushControl.SyncCallback syncCallback = new SyncCallback(this, dialog, context, ns);
			// Re-sends the current push setting and clears the pending flag; SyncCallback then
			// hides the loading fragment and resets the notification checkbox.
			PushControl.setEnablePush(PushControl.isPushEnabled(), syncCallback);
			PushControl.setPendingFlag(false);

			boolean hasPush = PushControl.isPushEnabled();
			AnalyticsTracker.getInstance().trackProperty("is_push",
					String.valueOf(hasPush ? 1 : 0));
		}
	}

	/**
	 * Returns false without changes when the key maps to the current folder; otherwise saves the
	 * folder, saves its storage kind from storageTypes and unchecks the other volumes.
	 */
	public boolean selectStorageVolume(String prefKey) {
		String path = this.storagePaths.get(prefKey);
		// 現在の保存先と判断
		if (path.equals(shelfManager.getFolderPath())) {
			return false;
		}
		shelfManager.setFolderPath(this, path);
		applyStorageType(this.storageTypes.get(path));
		uncheckOtherVolumes(prefKey);
		return true;
	}

	public void updateSaveLocationSummary() {
		String pathText = "";
		// Internal storage is summarised by its display name, any other kind by its folder path.
		if (shelfManager.getStorage() == StorageMode.INTERNAL) {
			pathText = getString(R.string.config_save_loc_summary, new Object[]{getString(R.string.config_name_save_loc_internal)});
		} else
			pathText = getString(R.string.config_save_loc_summary, new Object[]{shelfManager.getFolderPath()});
		settings.storageScreen.setSummary(pathText);
	}

	// サマリー文字列を設定
	public void updateStorageSummary() {
		String summary = "";

        summary = getApplicationContext().getString(R.string.config_read_settings_summary);
		settings.readStateScreen.setSummary(summary);
	}

	public void setViewMode(ViewMode mode){
		// Setting the same mode again does nothing, so applyMode runs only on a real change, with
		// true only when entering save-location mode.
		if(mode == viewMode) return;

		viewMode = mode;
		settings.applyMode(viewMode == ViewMode.MODE_SAVE_LOC);
	}

	public void showLoadingOverlay(boolean showProgress) {
		// 設定画面の共通部分を非表示
		FrameLayout layout = (FrameLayout) findViewById(R.id.layout_overray);
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}

		// プログレスオーバーレイを表示
		layout = showProgressOverlay(showProgress);
		if(layout != null) {
			layout.setVisibility(View.VISIBLE);
		}
		toolbarMenu.updateMenu();
	}

	/** The progress overlay on (with its spinner) while the save locations load; off otherwise. */
	public void setLoadingOverlay(boolean show) {
		if (show) {
			showLoadingOverlay(true);
		} else {
			// Hiding here does not bring back the common settings layout; showConfigMode does
			// that.
			FrameLayout layout = (FrameLayout) findViewById(R.id.local_storage_progress_overray);
			if (layout != null) {
				layout.setVisibility(View.GONE);
			}
		}
	}

	/** Asks before the dialog-skip and display settings are reset (clean shelf). */
	public void showClearDialog() {
		showDialog(DIALOG_CLEAR_DIALOG, R.string.title_remove_all_alert, DIALOG_CLEAR_DIALOG).show();
	}

	public void dismissCurrentDialog() {
		// The reference is kept when the dialog is not showing, and showWaitDialog then replaces
		// it.
		if(alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismissIfShowing();
			alertDialog = null;
		}
	}

	public void showConfigMode() {
		// 設定画面の共通部分を表示
		FrameLayout layout = (FrameLayout) findViewById(R.id.layout_overray);
		if (layout != null) {
			layout.setVisibility(View.VISIBLE);
			layout.setBackgroundColor(getResources().getColor(R.color.setting_screen_title));
		}

		// プログレスオーバーレイを非表示
		layout = showProgressOverlay(false);
		if(layout != null) {
			layout.setVisibility(View.GONE);
		}

		toolbarMenu.updateMenu();
	}

	public void closeWithCancel() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	public String buildVolumeKey(int i) {
		// Builds keys like the prefix followed by "_007" for i = 7; uncheckOtherVolumes finds the
		// checkboxes by that prefix.
		return getString(R.string.config_name_save_loc) + String.format("_%03d", new Object[]{Integer.valueOf(i)});
	}

	public void showWaitDialog() {
		// A dialog that is already showing is reused; otherwise a new non-cancelable one replaces
		// the old reference.
		if(alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = null;
			alertDialog = new LoadingDialog(this);
			alertDialog.showNotCancelable();
		}
	}

	public void showSyncDialog() {
		// Finishes with result 3 and no lock action; showSyncDialogResult does the same with
		// result 4.
		finishWithResult(3, 0, false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil2.logTagged(TAG, "## get result reqCode: " + requestCode + " resCode: " + resultCode);
		// Request code 1 stores the download mode under the fragment's font key and closes the
		// screen as cancelled.
		if(1 == requestCode) {
			shelfManager.setDownloadMode(settings.fontKey, getApplicationContext());
			closeWithCancel();
		}
	}

	@Override
	public void onBackPressed() {
		switch(viewMode)
		{
		case MODE_NONE:
		case MODE_CONFIG:
			// Passing true finishes through the platform's default back handling after the result
			// is set, with lock action 1.
			finishWithResult(0, 1, true);
			break;

		case MODE_SAVE_LOC:
			// 移動中はオーバーレイしているので、ダイアログ表示中は無視
			if(isOverlayVisible()) {
				return;
			}

			setViewMode(ViewMode.MODE_CONFIG);
			 // Posting with no delay runs the scroll and layout change after the current message,
			 // once setViewMode and applyMode have finished.
			 new Handler().postDelayed(
			new Runnable(){
				@Override
				public void run() {
					settings.scrollToBottom(); 
					showConfigMode();
				}
			}, 0);			
			break;
		}

		LogUtil2.logTagged(TAG, "## onBackPressed");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try {
			// The theme must be set before super.onCreate and setContentView so the views inflate
			// with it.
			setTheme(R.style.TelbevoPreferenceThemeWhite);

			// No saved fragment is restored: the screen is built again from the intent with this
			// activity's own settings fragment.
			super.onCreate(null);

			// ツールバーメニューの初期化
			initMediaTracking();

			setContentView(R.layout.bs_shelf_config_activity);
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content, settings)
					.commitNow();

			// Without every permission the activity finishes at once, before any mode, environment
			// or receiver setup.
			PermissionHelper.PermissionState permState = PermissionHelper.checkPermissionState(this, PermissionHelper.getAllPermissions());
			if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION != permState) {
				finish();
				return;
			}

			PushControl.setPendingFlag(false);

			CommonEnvironment.initialize(this);

			// 開始モードの決定
			ViewMode mode = (ViewMode) (getIntent().getSerializableExtra("view_mode"));
			if(mode != null) {
				setViewMode(mode);
			}

			if(viewMode == ViewMode.MODE_CONFIG) {
				showConfigMode();
			}

			// 初期化したActivityをCommonEnvironmentに登録
			CommonEnvironment.setCurrentActivity(this);

			mediaReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if(intent.getAction().equals(getPackageName() + "StartUpLocalPushStartViewer")) {
						onEndShelfSetting();
					} else if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) ||
							intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
						// A mount or unmount is handled only in save-location mode with no move
						// running; the state is checked again after one second before the fragment
						// mode is applied.
						if( progressDialog == null && shouldShowProgress()) {
							// 再度表示する場合は、少しインターバルを明ける
							new Handler().postDelayed(new Runnable () {
								@Override
								public void run() {
									if(shouldShowProgress()) {
										settings.applyMode(false);
									}
								}
								}, 1000);
						}
					}
				}
			};
			HashMap<Pair<ActionReceiverRegistrar.FilterKind, String>, String> filters =
					new HashMap<>() {{
						put(new Pair(ActionReceiverRegistrar.FilterKind.NONE, getPackageName() + "StartUpLocalPushStartViewer"), null);
						// Media mount and unmount broadcasts carry a file: data URI, so their
						// filters need the "file" scheme to match; the app's own action has no
						// scheme.
						put(new Pair(ActionReceiverRegistrar.FilterKind.SCHEME, Intent.ACTION_MEDIA_UNMOUNTED), "file");
						put(new Pair(ActionReceiverRegistrar.FilterKind.SCHEME, Intent.ACTION_MEDIA_MOUNTED), "file");
					}};
			new ActionReceiverRegistrar(this, mediaReceiver).register(filters, true);
		} catch (SecurityException ex) { }
	}

	@Override
	public void onDestroy() {
		try {
			// Each dialog is cancelled and cleared and the wake lock released, so a running move
			// loses its wake lock when the activity goes away.
			if (currentDialog != null && currentDialog.isShowing()) {
				currentDialog.cancel();
			}
			currentDialog = null;
			if (confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.cancel();
			}
			confirmDialog = null;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
			progressDialog = null;
			// スリープロック解除
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
			// ブロードキャストレシーバーの解除
			if(mediaReceiver != null) {
				unregisterReceiver(mediaReceiver);
			}
		} catch (SecurityException ex) { }
		try {
			super.onDestroy();
		} catch (SecurityException ex) { }
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls see the newest one.
		setIntent(intent);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		LogUtil2.logTagged(TAG, "## onSharedPreferenceChanged");

		// Only the sort order key triggers the refresh notice; other keys are logged and ignored.
		if (key.equals(settings.sortOrderKey)) {
			showDialog(DIALOG_SERIES_INDICATION, 2131886326, R.string.message_refresh_bookshelf_message).show();
		}
	}

	public void showSyncDialogResult() {
		finishWithResult(4, 0, false);
	}

	/**
	 * Stores the dialog as currentDialog so onDestroy can cancel it; unknown ids give null.
	 */
	protected Dialog showDialog(int dlgId, int captionId, int messageId) {
		currentDialog = createDialog(dlgId, captionId, messageId, this);
		return currentDialog;
	}

	protected Dialog createDialog(int dlgId, int captionId, int messageId, final Context context)
	{

		Dialog result = null;
		switch (dlgId)
		{
		case DIALOG_USE_ADVANCED_LOCK:
			result = DialogFactory.createAlertDialogBuilder(this)
			.setTitle(getString(captionId))
			.setMessage( getString(messageId))
			.setPositiveButton( R.string.common_startup_ok_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// OK flips the lock checkbox first; if it is now unchecked and a password
					// exists, the lock input screen opens and LockInputCallback flips it back on
					// onShown, while without a password the lock is turned off at once.
					settings.bookshelfLockCheckBox.setChecked(!settings.bookshelfLockCheckBox.isChecked());

					if (!settings.bookshelfLockCheckBox.isChecked()) {
						if(storageManager.hasPassword())
						{
							showLockInput();
						}
						else
						{
							storageManager.setLocked(context, false);
						}
					} else {
						// 鍵をかける場合
						storageManager.setLocked(context, true);
					}
				}
			})
			.setNegativeButton( R.string.common_startup_cancel_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
				}
			}).create();
			break;

		case DIALOG_CLEAR_DIALOG: {
				// The preference singletons are fetched each time this dialog is built, so the OK
				// handler writes to current instances.
				accountSkipPreference = new AccountSkipPreference(this);
				fontPreference = FontPreference.getInstance();
				shelfManager = ShelfDetailPreference.getInstance();
				storageManager = LockDialogSettings.getInstance();
				viewerPreference = ViewerPreference.getInstance();

				result = DialogFactory.createAlertDialogBuilder(this)
				.setTitle(getString(captionId))
				.setMessage(getString(messageId))
				.setPositiveButton( R.string.common_startup_ok_text, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// すべてのダイアログを表示する
						accountSkipPreference.setAccountSkip(false, context);
						fontPreference.setSkipFont(false);
						shelfManager.setDlDialogSkip(false);
						shelfManager.setCancelDialogSkip(false);
						shelfManager.setDeleteDialogSkip(false);
						shelfManager.setRestartViewType(RestartMode.DEFAULT);

						storageManager.setCompleteSetSkipped(false);

						Bundle params = new Bundle();
						String select = "ok";
						params.putString("select", select);
						AnalyticsTracker.getInstance().trackEvent("clear_dialog", params);
					}
				})
				.setNegativeButton(2131886157, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							Bundle params = new Bundle();
							String select = "cancel";
							params.putString("select", select);
							AnalyticsTracker.getInstance().trackEvent("clear_dialog", params);
						}
				}).create();
			}
			break;

		case DIALOG_SERIES_INDICATION:
			result = DialogFactory.createAlertDialogBuilder(this)
			.setTitle(getString(captionId))
			.setMessage( getString(messageId))
			.setPositiveButton( R.string.common_startup_ok_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
				}
			}).create();

			break;

		case DIALOG_CHANGE_SYNC_SETTING:
			result = DialogFactory.createAlertDialogBuilder(this)
			.setTitle(getString(captionId))
			.setMessage( getString(messageId))
			.setPositiveButton( R.string.common_startup_ok_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					// OK flips the sync checkbox and logs the new state as ON or OFF; turning it
					// on also clears the stored acquisition date and finishes with result 1.
					settings.lockCheckBox.setChecked(!settings.lockCheckBox.isChecked());

					Bundle params = new Bundle();
					String select = settings.lockCheckBox.isChecked() ? "ON" : "OFF";
					params.putString("select", select);
					AnalyticsTracker.getInstance().trackEvent("set_sync_terminal", params);

					if (settings.lockCheckBox.isChecked()) {
						// 取得日時のクリア
						HistoryPreference historyPreference = new HistoryPreference(context);
						historyPreference.resetAcquisitionDate();
						// 設定画面を終了
						restartShelf();
					}
				}
			})
			.setNegativeButton( R.string.common_startup_cancel_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
				}
			}).create();
			break;
		default:
			result = null;
		}

		return result;
	}

	public void onEndShelfSetting() {
		// Finishes with result 0 and lock action 2, via finish() rather than the back handling.
		finishWithResult(0, 2, false);
		LogUtil2.logTagged(TAG, "## onEndShelfSetting");
	}

	private void restartShelf() {
		finishWithResult(1, 0, false);
	}

	// バージョン表示を設定
	public void updateVersionSummary() {
		String version;
		try {
			version = CommonEnvironment.getInstance().getVersionName();
		} catch (ShelfException e) {
			LogUtil2.logExceptionDetail(e);
			version = null;
		} catch (ApiException2 e) {
			LogUtil2.logExceptionDetail(e);
			version = null;
		}

		String summary;
		if (version != null) {
			// substring(0, length) keeps the whole version string; it is formatted together with
			// the fixed "00000", and non-production servers add their name.
			summary = String.format(getString(2131886216), version.substring(0, version.length()), "00000");
			if (!ServerConfig.getInstance().isProduction()) {
				summary = summary + " " + ServerConfig.getInstance().getServerName();
			}
		} else {
			summary = "unknown";
		}

		UpdateInfoPreference updateInfo = UpdateInfoPreference.getInstance();
		updateInfo.load(this);
		// The latest version is added only when an update is flagged; the version entry is made
		// visible in both cases.
		if (updateInfo.hasUpdate()) {
			String updateSummary = String.format(getString(2131886215), summary, updateInfo.getLatestVersion());
			settings.versionScreen.setSummary(updateSummary);
			settings.versionScreen.setVisible(true);
		} else {
			settings.versionScreen.setSummary(summary);
			settings.versionScreen.setVisible(true);
		}
	}

	// 端末の通知設定を設定画面に反映
	public void updateNotificationSettings() {
		NotificationHelper ns = new NotificationHelper(this);
		if (ns.isNotificationEnabled()) {
			boolean isPushSet = ns.isChannelEnabled(NotificationHelper.ChannelType.NOTIFICATION_PUSH);
			// A mismatch between the checkbox and the push channel stores the channel's state and
			// toggles the pending flag; e.g. with the flag false, the checkbox checked and the
			// channel off, push is saved as off, the flag turns true and setupNotificationPush
			// syncs it.
			if (settings.notificationCheckBox.isChecked() != isPushSet) {
				PushControl.setPushSetting(isPushSet);
				PushControl.setPendingFlag(!PushControl.isPendingFlag());
			}
			boolean isLocalPushSet = ns.isChannelEnabled(NotificationHelper.ChannelType.NOTIFICATION_LOCAL_PUSH);
			if (settings.downloadNotificationCheckBox.isChecked() != isLocalPushSet) {
				settings.downloadNotificationCheckBox.setChecked(isLocalPushSet);
			}
			applyPushPreference(ns);
		} else {
			// With notifications off at the system level, push is saved as off, a sync is marked
			// pending if the checkbox was checked, and both download checkboxes are cleared.
			PushControl.setPushSetting(false);
			PushControl.setPendingFlag(settings.notificationCheckBox.isChecked());
			settings.downloadNotificationCheckBox.setChecked(false);
			settings.downloadStartNotificationCheckBox.setChecked(false);
		}
		setupNotificationPush();
	}

	private void initMediaTracking()
	{
		// The toolbar menu is created before setContentView and refreshed again whenever the
		// overlay or mode changes.
		toolbarMenu = new ToolbarMenu(this);
		toolbarMenu.setListener(new ShelfMenuCallback());
		toolbarMenu.init();
		toolbarMenu.updateMenu();
	}

	private void finishWithResult(int result, int lockAction, boolean callSuper) {
		finishWithResultImpl(result, lockAction, callSuper);
	}

	private void finishWithResultImpl(int result, int lockAction, boolean callSuper) {
		Intent intent = new Intent();

		// 本棚ロック状態の変更有無をセット
		int lockType = 0;
		if (storageManager == null) {
			storageManager = LockDialogSettings.getInstance();
		}
		// Lock results are computed only when a password exists and the lock checkbox differs from
		// its value at start; otherwise lock_result stays 0 and nothing is broadcast.
		if ((storageManager.hasPassword()) && (settings.bookshelfLockChecked != settings.bookshelfLockCheckBox.isChecked())) {
			ArrayList locked;
			try {
				locked = BookShelfDao.getInstance().getLockedShelfIds();
				// lockType becomes 1 only when at least one shelf id is locked; the id list is
				// broadcast only when the checkbox ends up checked.
				if ((locked != null) && locked.size() > 0) {
					// どれかロックしている本棚あり
					lockType = 1;

					// 本棚ロック状態の変更の場合
					if(settings.bookshelfLockCheckBox.isChecked())
					{
						// ロック対象の本棚一覧を通知
						Intent lockIntent = new Intent(getPackageName() + "ActionShowShelfProgress");
						lockIntent.putIntegerArrayListExtra("lock_shelf_list", locked);
						sendBroadcast(lockIntent);
					}
				}
			} catch (DatabaseException e) {
				// DBエラーをログに出力
				LogUtil2.logExceptionDetail(e);
			}

			// The lock-action broadcast sits inside the change check, so lock action 1 from back
			// or 2 from onEndShelfSetting is sent only when the lock setting changed.
			if(lockAction != 0) {
				// ローカル設定の更新を通知
				Intent lockIntent = new Intent(getPackageName() + "UpdateLocalSetting");
				lockIntent.putExtra("lock_action", lockAction);
				sendBroadcast(lockIntent);
			}
		}
		intent.putExtra("lock_result", lockType);

		// 開始時点からの並び順変更の有無
		intent.putExtra("series_indication_result", seriesSortOrder != defaultSortOrder ? 1 : 0);

		boolean curNewIndication = true;
		// 「新規」表示の変更有無
		intent.putExtra("new_indication_result",
				settings.seriesChecked == (curNewIndication = settings.seriesCheckBox.isChecked()) ? 0 : 1);
		// 「新規」表示の設定
		intent.putExtra("new_indication_value", curNewIndication);

		// 開始時点以降に、一括既読が実行されたかどうかを設定
		intent.putExtra("all_unread_run_result", allUnreadRunResult);
		allUnreadRunResult = 0;

		// 結果を設定
		setResult(result, intent);

		// Back handling passes true and ends through the superclass; the other callers end with
		// finish().
		if(callSuper) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	/**
	 * Keeps the activity, loading fragment, context and notification helper from
	 * setupNotificationPush so each outcome can close the fragment and act on them.
	 */
	class SyncCallback implements PushControl.SyncCallback {

		final BSShelfDetailConfigActivity activity;
		final MessageDialogFragment dialog;
		final Context context;
		final NotificationHelper notificationSettings;

		SyncCallback(BSShelfDetailConfigActivity a, MessageDialogFragment d, Context c, NotificationHelper ns) {
			activity = a;
			dialog = d;
			context = c;
			notificationSettings = ns;
		}

		@Override
		public void onFinished() {
			dialog.dismissAllowingStateLoss();

			// Both finish and success reset the notification checkbox from the push state
			// PushControl now holds.
			settings.notificationCheckBox.setChecked(PushControl.isPushEnabled());
		}

		@Override
		public void onFailed() {
			dialog.dismissAllowingStateLoss();
			// On failure a push dialog opens; confirming it goes through RestartCallback to the
			// push channel's system settings.
			Dialog confirmDialog = PushControl.createPushDialog(context,
					new RestartCallback(this), R.string.dialog_push_checked);
			confirmDialog.show();
		}

		@Override
		public void onSucceeded() {
			settings.notificationCheckBox.setChecked(PushControl.isPushEnabled());
			dialog.dismissAllowingStateLoss();
		}
	}

	class RestartCallback implements PushControl.DialogListener {

		final SyncCallback syncCallback;

		RestartCallback(SyncCallback sc) {
			syncCallback = sc;
		}

		@Override
		public void onConfirm() {
			syncCallback.activity.startActivity(syncCallback.notificationSettings.createChannelSettingsIntent(
					NotificationHelper.ChannelType.NOTIFICATION_PUSH));
		}
	};


    /**
     * The controller instance is obtained for this activity, gets LockInputCallback as its
     * completion listener, and opens in lock-input mode.
     */
    protected void showLockInput() {
        LockScreenController screen = LockScreenController.getInstance(this);
        screen.setCompletionListener(new LockInputCallback());
        screen.open(LockScreenController.LockMode.LOCK_INPUT);
    }

	private class ShelfMenuCallback implements MenuCallback {

		@Override
		public String getTitle() {
			switch(viewMode) {
			case MODE_SAVE_LOC:
				return getString(R.string.config_title_save_loc).toString();
			case MODE_CONFIG:
				return getString(R.string.common_setting_settings).toString();
			}

			return getString(R.string.common_setting_settings).toString();
		}

		@Override
		public ArrayList getItems() {
			ArrayList list = new ArrayList();
			// Items 13 and 1 are always shown and both go back; item 22 is added only when
			// shouldShowProgress holds.
			list.add(new MenuItemState(13,	true));
			list.add(new MenuItemState(1,	true));
			if(shouldShowProgress()) {
				list.add(new MenuItemState(22, true));
			}

			return list;
		}

		@Override
		public void onItemSelected(int id) {
			switch(id) {
			case 1:
			case 13:
				onBackPressed();
				break;

			case 22:	

				// Item 22 does nothing without a checked location or while the overlay is shown;
				// otherwise a confirmation appears and only its positive button starts the move.
				if(!hasCheckedSaveLocation() || !shouldShowProgress()) {
					break;
				}

				confirmDialog = new ConfirmDialog(BSShelfDetailConfigActivity.this,
						R.string.message_dialog_title_warning,
						R.string.message_set_save_loc_message,
						R.string.common_startup_ok_text,
						R.string.common_startup_cancel_text,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						showCopyProgressDialog();
					}
				}, null);
				break;
			}
		}
	}
}
