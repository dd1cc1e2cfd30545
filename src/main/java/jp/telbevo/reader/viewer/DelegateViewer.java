/*
 * Opens a stored book in the matching reader and reports how the open went on the main thread.
 * open() checks the download record and local file, picks XMDFViewer or EpubViewer by content
 * type, and starts a worker thread running run(). Store opens start it at once; other opens start
 * it when a cover transition and fade animation end. run() resolves the shelf, checks membership
 * and the DRM license, asks the viewer to decrypt and prepare, and sends a coded Message to
 * ViewerHandler. ViewerHandler shows an error or builds the viewer settings, may chain font choice
 * and font download dialogs, and then runs finishSetup. release() clears the shared fields, so a
 * result that arrives late resets the shelf instead of opening the viewer.
 */
package jp.telbevo.reader.viewer;

import app.dravozo.BinbViewerLauncher;
import app.dravozo.ViewerLifecycle;
import app.dravozo.ViewerMenuHook;
import app.dialog.ErrorDialog;
import app.dialog.ProgressDialog;
import app.exception.CryptoException;
import app.exception.DatabaseException;
import app.exception.DownloadException;
import app.exception.DrmException;
import app.exception.OpenException;
import fontdialog.CreateFontsDialog;
import fontdialog.CreateFontsDialog.FontDialogType;
import fontdialog.FontDownloadController;
import app.model.BookMeta;
import app.model.DownloadEntry;
import app.model.DownloadEntry.FormatType;
import app.model.ViewerState;
import app.preference.AccountManager;
import app.preference.AccountManager.AccountStatus;
import app.preference.ErrorStateStore;
import app.preference.FontPreference;
import app.preference.MarlinBbRegistry;
import app.preference.ShelfDetailPreference;
import app.preference.TitleVolumePreference;
import app.preference.ViewerPreference;
import app.shelf.AccessControlManager;
import app.shelf.AccessControlManager.AccessState;
import app.shelf.RequestState;
import app.shelf.BookShelfDao;
import app.shelf.CommonEnvironment;
import shelf.DrmLicenseManager;
import app.shelf.KinesisLogger;
import app.shelf.StoreApiClient;
import app.toast.ToastManager;
import app.util.ExceptionSite;
import app.util.LogUtil2;
import app.util.NetworkUtil;
import app.util.ScreenSizeUtil;
import app.util.ScreenSizeUtil.ViewSize;
import app.util.TukushiFonts;
import app.util.TukushiFonts.FontSelection;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.intertrust.wasabi.ErrorCodeException;

import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.ApiHttpClient;
import jp.telbevo.reader.control.helper.LocalFileManager;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfManager;
import jp.telbevo.reader.shelf.ShelfVolumeLists;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailFiles;
import jp.telbevo.reader.shelf.thumbnail.ThumbnailView;
import jp.telbevo.reader.viewer.ViewerContents.ContentType;
import jp.telbevo.reader.viewer.config.ViewerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * The Runnable is used only through workerThread, so run() executes off the main thread while
 * ViewerHandler and the dismiss listeners act on the main thread.
 */
@SuppressWarnings("unchecked")
public class DelegateViewer implements Runnable {
	
	/**
	 * The book being opened; run() rewrites its title, key, book id and shelf id from the DRM info
	 * and the shelf lookup before the viewer prepares it.
	 */
	private ViewerContents contents = null;
	
	/**
	 * Set by open() according to the content type; a null value means no reader was chosen or
	 * release() has run, and each path into finishSetup checks it first.
	 */
	private ViewerMenuHook viewer = null;

	/**
	 * Cleared by the handler when a result arrives, after being dismissed if it is showing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Created by open() only while null and cleared by the handler, so a second open() during a
	 * pending one starts no second thread.
	 */
	private Thread workerThread = null;

	private Context context = null;

	/**
	 * Recorded by open(); run() and isAppViewerEligible read it to treat STORE_SELECT_VIEWER
	 * differently.
	 */
	private OpenType openType = OpenType.NONE;

	/**
	 * Hidden when the fade starts and reset once the worker is started.
	 */
	private ViewerLifecycle listener = null;
	
	/**
	 * Order matters: open() maps a value to BinbViewerLauncher.OpenMode by ordinal position.
	 */
	public enum OpenType {
		TOUCH,
		DOWNLOAD,
		NONE,
		STORE,
		STORE_SELECT_VIEWER
	}
	
	/**
	 * A Handler built with no Looper argument binds to the thread that constructs this object; it
	 * only queues BackgroundSyncTask.
	 */
	private Handler mainHandler = new Handler();

	/**
	 * Receives the result Message from run(); release() nulls it, which makes run() reset the
	 * shelf instead of posting.
	 */
	private Handler messageHandler = new ViewerHandler();

	/**
	 * The most recent font dialog shown, kept so that release() can cancel it.
	 */
	private Dialog dialog;

	public ViewerContents getContents() {
		return contents;
	}

	/**
	 * True unless the book sits on the hidden, trash or archive shelf; only then is the background
	 * volume sync scheduled.
	 */
	public boolean needsPreparation() {
		final int shelfId = contents.getShelfId();
		return shelfId != ShelfManager.getInstance().getHiddenShelfId()
				&& shelfId != ShelfManager.getInstance().getTrashShelfId()
				&& shelfId != ShelfManager.getInstance().getArchiveShelfId();
	}

	/**
	 * Refreshes the title's volume list from the server when the stored copy has expired.
	 */
	private class BackgroundSyncTask implements Runnable {
		/**
		 * The book id is captured when the task is created, so later changes to contents, or
		 * release(), do not affect the sync.
		 */
		private final String taskBookId = contents.getBookId();

		@Override
		public void run() {
			// The network call runs on its own low-priority thread so the main looper that ran
			// this task is not blocked.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					syncBookmarks();
				}
			});
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}

		private void syncBookmarks() {
			final String bookId = taskBookId;
			// A title that is not yet expired needs no request.
			if (!TitleVolumePreference.getInstance().isExpired(bookId)) {
				return;
			}
			RequestState accountInfo = StoreApiClient.getInstance()
					.getSession();
			accountInfo.setStatusCode(ApiHttpClient.connectTimeout);
			// The timestamp is saved only when the server returns a list, so a failed load is
			// tried again on a later open.
			if (ShelfVolumeLists.loadTitleVolumeSmallFromServer(accountInfo, bookId, 0, null, false, false, false) != null) {
				TitleVolumePreference.getInstance().saveTimestamp(bookId);
			}
		}
	}

	/**
	 * Queues the volume sync after the viewer is set up, but only for contents that pass
	 * checkReady(false) and are on an ordinary shelf.
	 */
	private void schedulePrefetch() {
		if (!contents.checkReady(false)) {
			return;
		}
		if (needsPreparation()) {
			BackgroundSyncTask task = new BackgroundSyncTask();
			// A zero delay still defers the task until the current message, finishSetup, has
			// returned.
			mainHandler.postDelayed(task, 0L);
		}
	}

	/**
	 * Used from the worker thread, so resetView is posted to the activity's UI thread.
	 */
	private void finishActivityOnUi() {
		Activity activity = CommonEnvironment.getCurrentActivity();
		if (activity instanceof BSFragmentActivity) {
			final BSFragmentActivity fragment = (BSFragmentActivity) activity;
			fragment.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.resetView();
				}
			});
		}
	}

	/**
	 * Returns the text from the last "(" to the end of the string, or null when the text is null
	 * or empty, has no pair of brackets, or its last ")" comes before its last "(".
	 */
	private String extractParenthesizedPart(String text) {
		String result = null;
		if (text != null && !text.equals("")) {
			try {
				final int start = text.lastIndexOf("(");
				final int end = text.lastIndexOf(")");
				// "Open failed (E42)" gives start 12 and end 16, so "(E42)" is returned; for "a)
				// (b" the last ")" comes first and null is returned.
				if (start != -1 && end != -1 && start != end && start < end) {
					// substring(start) keeps anything after the ")", so "x (y) z" yields "(y) z".
					result = text.substring(start);
				}
			} catch (Exception e) {
				LogUtil2.logExceptionDetail(e);
			}
		}
		return result;
	}

	/**
	 * 閲覧記録を送信する
	 *
	 * @param bookId
	 * @param userId
	 * @param isSample
	 *            サンプル棚のコンテンツならtrue
	 */
	public void saveReadingState(final String bookId, final String userId,
			final boolean isSample) {
		KinesisLogger.getInstance().sendLogAsync(bookId, userId, isSample);
	}

	/**
	 * Returns an empty list unless the current activity is the bookshelf, which then supplies its
	 * entries for this book id.
	 */
	private ArrayList getShelfList() {
		ArrayList list = new ArrayList();
		Activity activity = CommonEnvironment.getCurrentActivity();
		if (activity instanceof BSFragmentActivity) {
			BSFragmentActivity bookshelfActivity = ((BSFragmentActivity) activity);
			list = bookshelfActivity.findItemsOf(contents.getBookId());
		}
		return list;
	}

	/**
	 * 会員確認に失敗し、そのエラーコードがアクセスエラーに当たる場合 true を返す
	 */
	private boolean isRetryableError(RequestState userInfo) {

		// Only a failed membership check whose error code is an access error yields true; any
		// exception, such as a missing or non-numeric code, leaves it false so run() goes on to
		// the license step.
		boolean isAccessError = false;

		try {
			if (!StoreApiClient.getInstance().checkMember(userInfo)) {
				isAccessError = AccessControlManager.isAccessErrorCode(
						Integer.parseInt(userInfo.getErrorInfo().getCode()));
			}
		} catch (Exception e) {
			// 処理なし
		}

		return isAccessError;

	}

	// フォントのダウンロード確認が必要かどうか
	private boolean isAppViewerEligible() {
		// The preview mode falls back to "1" when contents has none, and "1" never asks for fonts.
		final boolean skipFont = FontPreference.getInstance().isSkipFont();
		boolean bothFonts = TukushiFonts.hasBothFonts();
		String preview = Integer.toString(1);
		if (contents.previewMode() != null) {
			preview = contents.previewMode();
		}
		ContentType contentType = contents.getContentType();
		// All five conditions must hold: preview mode "2" or "5", an XMDF or AEF EPUB type, fonts
		// not skipped, both fonts not yet installed, and an open that is not STORE_SELECT_VIEWER.
		if ((preview.equals("2") || preview.equals("5"))
			&& (contentType == ContentType.CONTENTS_TYPE_ANDROID_XMDF
			|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
			|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW)
			&& !skipFont && !bothFonts && openType != OpenType.STORE_SELECT_VIEWER) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the saved font name from the installed font selection, taking names from the app's
	 * resource bundle; it runs before the viewer opens and again after a font download dialog
	 * closes.
	 */
	private void applyFontSettings() {
		{
			FontPreference fontPreference = FontPreference.getInstance();
			FontSelection select = TukushiFonts.getSelection();
			ResourceBundle resources = ResourceBundle
					.getBundle("jp.telbevo.reader.resources.resources");
			// With all fonts present, a name the user already chose is kept and only an empty one
			// gets the Mincho default.
			if (select == FontSelection.ALL) {
				if (fontPreference.getFontName().equals("")) {
					fontPreference.setFontName(resources.getString(
							"TUKUSHI_MINCHO_FONTNAME").trim());
				}
			} else if (select == FontSelection.TUKUSHI_MINCHO) {
				fontPreference.setFontName(resources.getString(
						"TUKUSHI_MINCHO_FONTNAME").trim());
			} else if (select == FontSelection.TUKUSHI_GOTHIC) {
				fontPreference.setFontName(resources.getString(
						"TUKUSHI_GOTHIC_FONTNAME").trim());
			} else {
				// Any other selection clears the name.
				fontPreference.setFontName("");
			}

		}
	}

	/**
	 * Runs on the main thread and turns the code in msg.what into an error dialog or the final
	 * viewer setup.
	 */
	private class ViewerHandler extends Handler {

		/**
		 * The last step of a successful open: it updates the viewer menu with this book's shelf
		 * entries, marks the bookshelf busy, queues the volume sync and sends the reading log.
		 */
		private void finishSetup() {
			viewer.updateMenu(context, contents, getShelfList());

			Activity activity = CommonEnvironment.getCurrentActivity();
			if (activity instanceof BSFragmentActivity) {
				((BSFragmentActivity) activity).setBusy(true);
			}

			schedulePrefetch();
			try {
				// A database failure here skips only the reading log; the menu and sync are
				// already done.
				boolean isSample = contents.getShelfId() == BookShelfDao.getInstance().getSampleShelfId();
				saveReadingState(contents.getBookId(), AccountManager.getInstance().getUserId(), isSample);
			} catch (DatabaseException e) {
				LogUtil2.logExceptionDetail(e);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			LogUtil2.logDebug("## Thread finished!! " + msg.what);

			// The progress dialog is dismissed and the thread cleared before any branch, so error
			// paths leave no progress on screen and a later open() may start a new thread.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			workerThread = null;

			try {
				String message = null;
				// Code 1 (decrypt or prepare failed, or a database error) builds the generic error
				// dialog and then falls through to resetView.
				if (1 == msg.what) {
					ErrorDialog errorDialog = new ErrorDialog(context,
							R.string.DL_dialog_error_title, R.string.DL_dialog_error_close_msg,
							R.string.DL_btn_ok, null);
				} else if (2 == msg.what) {
					// Code 2 is a DRM error; DCF books keep the raw exception text, and other
					// formats get the localized launch message with any trailing bracketed part
					// appended.
					message = (String) msg.obj;
					if (!DownloadEntry.FormatType.DCF.equals(contents
							.getFormatType())) {
						String info = extractParenthesizedPart(message);
						message = context
								.getString(R.string.DL_dialog_error_launch_msg);
						if (info != null) {
							message = message + info;
						}
					}
					ErrorDialog errorDialog = new ErrorDialog(context,
							R.string.DL_dialog_error_ltapi_title, message,
							R.string.DL_btn_ok, null);
				} else if (3 == msg.what) {
					// Code 3 is also the default in run(); the marker message and any null or
					// non-numeric value give error code 0, while an ErrorCodeException code such
					// as "-100" gives -100.
					if (context instanceof BSFragmentActivity) {
						int errorCode = 0;
						String value = (String) msg.obj;
						if (!DrmLicenseManager.drmNotInitializedMessage
								.equals(value)) {
							try {
								errorCode = Integer.parseInt(value);
							} catch (NumberFormatException e) {
								// 処理なし
							}
						}
						((BSFragmentActivity) context).showSyncDialog(errorCode);
					}
				} else if (4 == msg.what) {
					// Code 4 is a network error whose code and message come from the bundle filled
					// in run(); a missing or non-numeric code throws and lands in the outer catch.
					if (context instanceof BSFragmentActivity) {
						int errorCode = 0;
						Bundle bundle = msg.getData();
						if (bundle != null) {
							errorCode = Integer.valueOf(bundle
									.getString("ContextErrorCode"));
							String errorMessage = bundle.getString(
									"ContextErrorMessage");
							((BSFragmentActivity) context)
									.showNetworkErrorDialog(errorCode, errorMessage, null);
						}
					}
				} else if (5 == msg.what){
					// Code 5 is a store error; msg.obj holds the DownloadException message, for
					// example "30000" when a new login is needed.
					if (context instanceof BSFragmentActivity) {
						int errorCode = Integer.valueOf((String) msg.obj);
						Bundle bundle = msg.getData();
						String errorMessage = "";
						if(bundle != null){
							errorMessage = bundle.getString(
									"ContextErrorMessage");
						}
						((BSFragmentActivity) context)
								.showNetworkErrorDialog(errorCode, errorMessage, null);
					}
				} else {
					// Code 0, and any code outside 1 to 5, builds the viewer settings from the
					// saved preferences.
					ViewerPreference viewerPreference = ViewerPreference.getInstance();
					viewerPreference.loadDefaults(context);
					final ContentType contentType = contents.getContentType();
					// Fixed-layout EPUB sets its slide effect before getEffect() is read below.
					if (contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL
						|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW) {
						viewerPreference.setSlideEffect(context);
					}
					ViewerSettings viewerSettings = new ViewerSettings();
					viewerSettings.setFontSize(viewerPreference.getFontSize());
					viewerSettings.setFontFace(viewerPreference.getFontKind());
					viewerSettings.setMargin(viewerPreference.getMargin());
					viewerSettings.setColorMode(viewerPreference.getColorTheme());
					viewerSettings.setDirection(viewerPreference.getDirection());
					viewerSettings.setNavigation(viewerPreference.getTapMode());
					viewerSettings.setPageEffect(viewerPreference.getEffect());
					viewerSettings.setContentMode(viewerPreference.getPageMode());
					if (contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL
						|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW) {
						viewerSettings.setSpreadUnchecked(viewerPreference.isLayoutFlag());
					} else {
						viewerSettings.setSpread(viewerPreference.isLayoutFlag());
					}
					if (contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL
						|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_FXL_BW) {
							viewerSettings.setShowMargin(viewerPreference.isViewerPreferenceEnabled(context));
							viewerSettings.setShowTitle(viewerPreference.isSubFlagF(context));
					}
					// A wider-than-tall view, such as 1920 by 1080, passes 2 to setBrightness;
					// portrait or square passes 1.
					ScreenSizeUtil.ViewSize viewSize = ScreenSizeUtil.computeViewSize((Activity) context, false);
					if (viewSize.getWidth() > viewSize.getHeight()) {
						viewerSettings
								.setBrightness(2);
					} else {
						viewerSettings
								.setBrightness(1);
					}
					// If the lookup fails, 0 is compared with the shelf id instead.
					int sampleShelfId = 0;
					try {
						sampleShelfId = BookShelfDao.getInstance().getSampleShelfId();
					} catch (DatabaseException e) {
						// 処理なし
					}
					// The toolbar is hidden for books on the sample shelf and for a download flag
					// of "1".
					if (sampleShelfId == contents.getShelfId() || "1".equals(contents.getDownloadFlag())) {
						viewerSettings.setHideToolbar(true);
					}
					viewerSettings.setPageJump(viewerPreference.getBookmarkPosition());
					contents.setViewerConfig(viewerSettings);

					final AccountManager accountManager = AccountManager
							.getInstance();
					// Auto close is turned on only when the account status is CORRECT_ACCOUNT.
					if (accountManager.getAccountStatus() == AccountStatus.CORRECT_ACCOUNT) {
						contents.setAutoClose(true);
					} else {
						contents.setAutoClose(false);
					}
					// On a CryptoException the error is logged and no last location is set.
					try {
						contents.setLastLocation(accountManager
								.getEncryptedUserId());
					} catch (CryptoException e) {
						LogUtil2.logException(e);
					}

					final ShelfDetailPreference pref = ShelfDetailPreference
							.getInstance();
					// The shelf detail preference is loaded fresh here so that isFixed() reflects
					// the latest saved value.
					pref.load(context);
					contents.setPreviewMode(pref.isFixed());

					// The font name must be set before the reader starts or the font dialog
					// appears.
					applyFontSettings();

					String storedString = CommonEnvironment.getStoredString();
					contents.setStoreUrl(storedString);

					Activity activity = CommonEnvironment
							.getCurrentActivity();
					if (activity instanceof BSFragmentActivity) {
						long timestamp = (((BSFragmentActivity) activity))
								.getTimestamp();
						contents.setLastOpenedTime(timestamp);
					}

					// When fonts must be offered, finishSetup is deferred to the dialog's dismiss
					// chain; otherwise it runs now.
					if (isAppViewerEligible()) {
						CreateFontsDialog fontsDlg = new CreateFontsDialog(
								(Activity) context,
								FontDialogType.FONT_DL_VIEWER);
						Dialog fontsDialog = fontsDlg.showDialog();
						dialog = fontsDialog;
						// This listener chain is the only route to finishSetup once the font
						// dialog has been shown.
						fontsDialog.setOnDismissListener(new ListDialogDismissListener(this, fontsDlg));
					} else if (viewer != null) {
						finishSetup();
					}
					// With a viewer present the shelf must stay as it is; a released object falls
					// through to resetView.
					if (viewer != null) {
						return;
					}
				}

				// Error codes 1 to 5 and a released viewer all end here, returning the bookshelf
				// to its normal view.
				Activity activity = CommonEnvironment
						.getCurrentActivity();
				if (activity instanceof BSFragmentActivity) {
					((BSFragmentActivity) activity).resetView();
				}
			} catch (Exception e) {
				// Any exception while handling the result is logged and the shelf is reset as
				// well.
				LogUtil2.logExceptionDetail(e);
				Activity activity = CommonEnvironment.getCurrentActivity();
				if (activity instanceof BSFragmentActivity) {
					((BSFragmentActivity) activity).resetView();
				}
			}
		}
	}

	/**
	 * Runs when the font download dialog closes: it re-applies the font name so fonts just
	 * installed are used, then finishes setup.
	 */
	private class ProgressDismissListener implements DialogInterface.OnDismissListener {

		private final ListDialogDismissListener listDialogDismissListener;

		ProgressDismissListener(
				ListDialogDismissListener listDialogDismissListener) {
			this.listDialogDismissListener = listDialogDismissListener;
		}

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			LogUtil2.logTagged("DelegateViewer",
					"##### ProgressDialogCustomInApp dismiss!!");

			applyFontSettings();

			// Setup finishes only while the viewer is still set and the access state is
			// INITIAL_VALUE; otherwise the viewer is not opened.
			if (viewer != null
					&& AccessControlManager.getAccessState() == AccessState.INITIAL_VALUE) {
				listDialogDismissListener.handler.finishSetup();
			}
		}

	}

	/**
	 * Runs when the font choice dialog closes: chosen fonts lead to a download dialog, and an
	 * empty choice finishes setup at once.
	 */
	private class ListDialogDismissListener implements DialogInterface.OnDismissListener {

		final ViewerHandler handler;
		final CreateFontsDialog fontsDialog;

		ListDialogDismissListener(ViewerHandler handler, CreateFontsDialog fontsDlg) {
			this.handler = handler;
			this.fontsDialog = fontsDlg;
		}

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			// release() nulls viewer before it cancels the dialog, so a dismiss caused by cancel
			// never reaches finishSetup.
			ArrayList fonts = fontsDialog.getSelectedFonts();
			if (fonts.size() > 0) {
				// The download dialog replaces the choice dialog in the dialog field so release()
				// can still cancel it.
				Dialog downloadDialog = new FontDownloadController(
						context, fonts).getDialog();
				dialog = downloadDialog;
				downloadDialog.show();
				downloadDialog.setOnDismissListener(new ProgressDismissListener(this));
			} else if (viewer != null) {
				handler.finishSetup();
			}
		}

	}

    /**
     * Only stores its arguments; the two Handler fields have already bound to this thread's
     * looper.
     */
    public DelegateViewer(Context context, ViewerContents contents) {
        this.context = context;
        this.contents = contents;
    }

	public void setListener(ViewerLifecycle listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing until open() has chosen a viewer; otherwise it shows the viewer menu and marks
	 * the bookshelf busy.
	 */
	public void finishViewer() {
		if (viewer != null) {
			viewer.showMenu(context, contents);

			Activity activity = CommonEnvironment.getCurrentActivity();
			if (activity instanceof BSFragmentActivity) {
				BSFragmentActivity bookshelfActivity = (BSFragmentActivity) activity;
				bookshelfActivity.setBusy(true);
			}
		}
	}

	/**
	 * Fades the progress container in over 500 ms; the end of the fade is what starts the worker
	 * thread for non-store opens.
	 */
	private void startFadeInAnimation(OpenType openType) {
		AlphaAnimation fade = new AlphaAnimation(0F, 1F);
		fade.setDuration(500);
		// With a cover transition running, the fade waits 200 ms before it starts.
		if (openType != OpenType.NONE) {
			fade.setStartOffset(200);
		}
		fade.setFillAfter(true);
		// On end, XMDF and AEF books bring the main container forward, then the worker starts; a
		// released object (null contents or context) starts nothing.
		fade.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (contents != null && context != null) {
					final ContentType contentType = contents.getContentType();
					if (contentType == ContentType.CONTENTS_TYPE_ANDROID_XMDF
						|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
						|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) {
						View topContainer = ((Activity) context)
								.findViewById(R.id.library_main_container);
						topContainer.setVisibility(View.VISIBLE);
						topContainer.bringToFront();
					}
					if (workerThread != null) {
						workerThread.start();
					}
				}
				if (listener != null) {
					listener.reset();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing.
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null) {
					listener.hide();
				}
			}
		});

		// Uses the activity's progress container, so context must be an Activity, which open()
		// checks.
		LinearLayout progressLayout = (LinearLayout) (((Activity) context)
				.findViewById(R.id.progress_container));
		progressLayout.startAnimation(fade);
		progressLayout.setVisibility(View.VISIBLE);
		progressLayout.bringToFront();

		Activity activity = CommonEnvironment.getCurrentActivity();
		if (activity instanceof BSFragmentActivity) {
			((BSFragmentActivity) activity).setShelfLoading(false);
		}
	}

	/**
	 * Copies the cover into the transition layer and enlarges it over 500 ms; the layout's
	 * measured sizes are read, so views must already be laid out.
	 */
	private void showThumbnailTransition(ImageView imageView,
			OpenType openType) {
		AnimationSet set = new AnimationSet(true);

		LinearLayout transitionLayout = (LinearLayout) (((Activity) context)
				.findViewById(R.id.block_trans_cover));
		// Clears any copy left from an earlier transition.
		if (transitionLayout.getChildCount() > 0) {
			transitionLayout.removeAllViews();
		}

		int parentWidth = transitionLayout.getMeasuredWidth();
		int parentHeight = transitionLayout.getMeasuredHeight();

		ViewSize viewSize = ScreenSizeUtil.computeViewSize(
				((Activity) context), false);

		Rect layoutRect = new Rect();
		transitionLayout.getGlobalVisibleRect(layoutRect);
		int topMargin = layoutRect.top;

		int left;
		int top;
		int centerX;
		int centerY;
		// A tapped cover is copied at its own screen position and grows from there toward the
		// centre of the layer.
		if (openType == OpenType.TOUCH) {
			int viewWidth = imageView.getMeasuredWidth();
			int viewHeight = imageView.getMeasuredHeight();

			ThumbnailView targetImageView = new ThumbnailView(context);
			// The copy is sized to the tapped view's inner area, its size minus padding on each
			// side.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth
					- imageView.getPaddingLeft() - imageView.getPaddingRight(),
					viewHeight - imageView.getPaddingTop()
							- imageView.getPaddingBottom());
			targetImageView.setLayoutParams(params);
			targetImageView
					.setPadding(imageView.getPaddingLeft(), imageView
							.getPaddingTop(), imageView.getPaddingRight(),
							imageView.getPaddingBottom());
			if (imageView instanceof ThumbnailView) {
				targetImageView.setBookShadowSize(((ThumbnailView) imageView)
						.getBookShadowSize());
			}
			targetImageView.setScaleType(imageView.getScaleType());
			Drawable img = imageView.getDrawable();
			targetImageView.setImageDrawable(img);

			Rect imageRect = new Rect();
			imageView.getGlobalVisibleRect(imageRect);

			int padding = 0;
			// The copy's left edge is moved left by half the horizontal padding of the tapped
			// view.
			left = imageRect.left
					- (imageView.getPaddingLeft() + imageView.getPaddingRight())
					/ 2;

			// For FIT_END covers whose width limits the scale, the copy is shifted down by half
			// the vertical padding, but by no more than half the gap between layout height and
			// drawable height.
			if (imageView.getScaleType() == ImageView.ScaleType.FIT_END
					&& img != null) {
				float wScale = (float) imageView.getLayoutParams().width
						/ img.getIntrinsicWidth();
				float hScale = (float) imageView.getLayoutParams().height
						/ img.getIntrinsicHeight();
				// For example, layout 200 by 300 and drawable 100 by 120 give wScale 2.0 and
				// hScale 2.5, so the shift applies.
				if (wScale <= hScale) {
					padding = (imageView.getPaddingTop() + imageView
							.getPaddingBottom()) / 2;
					if (img.getIntrinsicHeight() + padding > imageView
							.getLayoutParams().height) {
						padding = (int) Math
								.ceil((imageView.getLayoutParams().height - img
										.getIntrinsicHeight()) / 2);
					}
				}
			}
			top = imageRect.top - topMargin + padding;
			// Keeps the copy inside the layer: parent height 1800 and view height 300 turn a top
			// of 1600 into 1500.
			if (top > parentHeight - viewHeight) {
				top = parentHeight - viewHeight;
			}

			transitionLayout.setPadding(left, top, 0, 0);
			transitionLayout.addView(targetImageView);

			// The scale fills the screen height below the layer; height 1920, top margin 120 and
			// view height 300 give a factor of 6.
			float factor = (float) (viewSize.getHeight() - topMargin)
					/ viewHeight;

			centerX = left + viewWidth / 2;
			centerY = top + viewHeight / 2;

			// Pivot type 0 is Animation.ABSOLUTE, so the copy grows around its own centre in layer
			// pixels.
			ScaleAnimation scale = new ScaleAnimation(1F, factor, 1F, factor,
					0, centerX, 0, centerY);
			// The translation moves the copy's centre onto the centre of the layer while it grows.
			int viewTransX = parentWidth / 2 - centerX;
			int viewTransY = parentHeight / 2 - centerY;
			TranslateAnimation move = new TranslateAnimation(0F, viewTransX,
					0F, viewTransY);
			set.addAnimation(scale);
			set.addAnimation(move);
		} else {
			// Without a tapped view, a centred copy at the drawable's minimum size is used
			// instead.
			ImageView targetImageView = new ImageView(this.context);
			targetImageView.setImageDrawable(imageView.getDrawable());
			targetImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int moveX = imageView.getDrawable().getMinimumWidth();
			int moveY = imageView.getDrawable().getMinimumHeight();
			left = (parentWidth / 2) - (moveX / 2);
			top = (parentHeight / 2) - (moveY / 2);
			transitionLayout.setPadding(left, top, 0, 0);
			transitionLayout.addView(targetImageView);
			float factor = (float) (viewSize.getHeight() - topMargin) / moveY;
			centerX = 1;
			centerY = 1;

			// Pivot type 1 is Animation.RELATIVE_TO_SELF with value 0.5, so the image grows from a
			// tenth of its size about its middle.
			ScaleAnimation scale = new ScaleAnimation(0.1f, factor, 0.1f,
					factor, centerX, 0.5f, centerY, 0.5f);
			set.addAnimation(scale);
		}

		set.setDuration(500);
		set.setFillAfter(true);
		transitionLayout.setAnimation(set);
		transitionLayout.bringToFront();
	}

	/**
	 * Shows the cover transition when one applies and always starts the fade, which in turn starts
	 * the worker thread.
	 */
	private void showCoverImage(View view, OpenType openType) {
		ImageView imageView = (ImageView) view;
		// A DOWNLOAD open uses a new view holding the bitmap loaded from the image URL, falling
		// back to the given view when no bitmap loads.
		if (openType == OpenType.DOWNLOAD) {
			Bitmap bmp = ThumbnailFiles.loadBitmap(contents.getImageUrl()
					.trim());
			if (bmp != null) {
				imageView = new ImageView(context);
				imageView.setImageBitmap(bmp);
			}
		}
		// An open of type NONE, or one with no image view, runs only the fade.
		if (openType != OpenType.NONE) {
			if (imageView != null) {
				showThumbnailTransition(imageView, openType);
			}
		}
		startFadeInAnimation(openType);
		// The source view's cover is cleared after the transition copy has taken its drawable, so
		// only the moving copy is visible.
		if (imageView != null) {
			imageView.setImageDrawable(null);
		}
	}

	/**
	 * Drops every shared reference so pending callbacks find null and stop; messageHandler and
	 * viewer are cleared before the dialog is cancelled so its dismiss listeners do nothing.
	 */
	public void release() {
	    messageHandler = null;
        viewer = null;
        context = null;
        contents = null;
        progressDialog = null;
        workerThread = null;
        listener = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = null;
	}

    /***
     * ライセンスを確認してビューアの閲覧準備を行い、結果をハンドラへ通知する
     */
    @Override
    public void run() {
        Message msg = new Message();
        Activity currentActivity = CommonEnvironment.getCurrentActivity();
        try {
			String contentsId = contents.getContentsId();
			String userId = contents.getContentTitle();
			LogUtil2.logDebug("## " + "contentsId: " + contentsId);
	    	LogUtil2.logDebug("## " + "userId: " + userId);

			FirebaseCrashlytics.getInstance().log("DelegateViewer#run contentsId:" + contentsId);

			// A sample entry moves the book to the sample shelf; otherwise only a positive normal
			// shelf id is applied, and a database error leaves the shelf unchanged.
			try {
				int shelfId = BookShelfDao.getInstance().findNormalShelfId(
						contents.getBookId(), AccountManager.getInstance().getUserId());
				if (BookShelfDao.getInstance().hasSampleEntry(contentsId)) {
					shelfId = BookShelfDao.getInstance().getSampleShelfId();
					contents.setShelfId(shelfId);
				} else if (shelfId > 0) {
					contents.setShelfId(shelfId);
				}
			} catch (DatabaseException e) {
				// 処理なし
			}

	        // The title, content key and book id from the DRM info replace those in contents; the
	        // key feeds the license check and the book id the license request.
	        BookMeta access = DrmLicenseManager.getInstance().buildDrmContentInfo(context, contentsId, userId);
            contents.setContentTitle(access.getAlternate());
            contents.setContentKey(access.getReference());
            contents.setBookId(access.getExtra());

            // 0: 成功 1: 失敗 2: DRMエラー 3: 同期エラー 4: ネットワークエラー 5: ストアエラー
            int messageType = 3;
            // messageType starts at 3, so a caught NullPointerException, an ErrorCodeException or
            // the DRM marker message report as a sync error.
            String messageValue = null;
            Bundle bundle = null;
            RequestState userInfo = null;
            try {
            	boolean isSample = BookShelfDao.getInstance()
    					.hasSampleEntry(contentsId);
            	boolean isRecommend = BookShelfDao.getInstance()
    					.hasRecommendEntry(contentsId);
    			// Sample or recommended books are passed to the bookshelf unless the open is
    			// STORE_SELECT_VIEWER.
    			if (currentActivity instanceof BSFragmentActivity) {
    				if ((isSample || isRecommend) && openType != OpenType.STORE_SELECT_VIEWER) {
    					BSFragmentActivity bookshelfActivity = (BSFragmentActivity) currentActivity;
    					bookshelfActivity.setSampleContents(contents);
    				}
    			}

    			// ログイン済みの場合
    			if (AccountManager.getInstance().hasCorrectAccount()){
    				// Only a logged-in account is checked against the store; other accounts go
    				// straight to the DRM steps.
    				userInfo = new RequestState();

    				userInfo.setStatusCode(ApiHttpClient.readTimeout);

        			// A login-required state fails with code 30000, and with a network available
        			// an access error from the membership check fails with its own code; both are
        			// reported as code 5.
        			if(ErrorStateStore.getInstance().isErrorNeedLogin()){
        				throw new DownloadException(String.valueOf(30000));
        			}else if (NetworkUtil.isNetworkAvailable(context)) {
        				if(isRetryableError(userInfo)){
        					throw new DownloadException(userInfo.getErrorInfo().getCode());
        				}

        			}
    			}

            	// For DCF while licensing is running, the thread blocks until DRM setup ends; a
            	// manager still not ready for this format gives a DRM error, code 2.
            	if (FormatType.DCF.equals(contents.getFormatType())
            			&& DrmLicenseManager.getInstance().isLicensingState()) {
					DrmLicenseManager.getInstance().waitForInitialization();
					if (!DrmLicenseManager.getInstance().isReadyForType(
							contents.getFormatType())) {
						FirebaseCrashlytics.getInstance().log("is not ready to license:" + DrmLicenseManager.getInstance().getState().toString());
						throw new DrmException(context
								.getString(R.string.error_marlin_not_ready));
					}
				}

    			// Contents in any other format stop here with the marker message, which the
    			// handler turns into a sync dialog with code 0.
    			if (!FormatType.DCF.equals(contents.getFormatType())) {
    				throw new DrmException(DrmLicenseManager.drmNotInitializedMessage);
    			}
	            // The stage is recorded before runtime setup, which must precede the license
	            // check.
	            DrmLicenseManager.getInstance().setLastStage(ExceptionSite.DelegateViewer_run);
	            DrmLicenseManager.getInstance()
						.initializeRuntime(context);
	            // Without a license for the content key, the engine is personalized, then
	            // registered or marked ready, and a license is requested; a refused request is
	            // code 2.
	            if(!DrmLicenseManager.getInstance()
	            		.checkLicense(contents.getContentKey())) {
		            DrmLicenseManager.getInstance().personalizeEngine();
		            if (DrmLicenseManager.isAccountReadyForLicense()) {
		                DrmLicenseManager.getInstance()
		                		.broadbandRegistration(null);
		            } else {
		                DrmLicenseManager.getInstance().markReadyToLicense();
		            }
		            if(!DrmLicenseManager.getInstance()
		            		.acquireContentLicense(contents.getBookId(),
		            				AccountManager.getInstance().getUserId(),
		            				isSample || isRecommend, false)) {
		                throw new DrmException(context.getString(R.string.error_marlin_license_not_acquired));
		            }
	            }

    			// Both decryption and preparation must succeed for code 0; either failure gives
    			// code 1.
    			if (viewer.isMenuEnabled(context, contents)) {// 復号処理が成功したかどうか
    				if (viewer.prepareMenu(context, contents)) {// 閲覧準備が成功したかどうか
    					messageType = 0;
    				} else {
    					LogUtil2.logForced("## fail to prepare.");
    					messageType = 1;
    				}
    			} else {
    				LogUtil2.logForced("## fail to decryption.");
    				messageType = 1;
    			}
            } catch (DatabaseException e) {
				// A database error is reported as code 1 with its message.
				messageType = 1;
				messageValue = e.getMessage();
			} catch (NullPointerException e) {
				// A NullPointerException is only logged, leaving code 3 with a null value, which
				// the handler reads as error code 0.
				LogUtil2.logExceptionDetail(e);
			} catch (ErrorCodeException e) {
				// The DRM error code becomes the message value; a transient error or an
				// initialized Marlin state resets the license state.
				messageValue = String.valueOf(e.getErrorCode());
				DrmLicenseManager.recordError(e);
				if (DrmLicenseManager.getInstance()
						.isTransientError(e.getErrorCode())
					|| DrmLicenseManager.getInstance().isMarlinInitialized()) {
					DrmLicenseManager.getInstance().resetToLicense();
				}
			} catch (DownloadException e) {
				// Error info from the membership check, when present, travels in the bundle for
				// the store error dialog.
				if(userInfo != null){
					if(userInfo.getErrorInfo() != null){
						bundle = new Bundle();
						bundle.putString("ContextErrorCode", userInfo.getErrorInfo().getCode());
						bundle.putString("ContextErrorMessage", userInfo.getErrorInfo().getMessage());
					}
				}
				messageValue = e.getMessage();
				messageType = 5;
			} catch (DrmException e) {
				// The marker message keeps code 3, the network error message gives code 4 with the
				// session's error info, and any other message gives code 2.
				messageValue = e.getMessage();
				if (!DrmLicenseManager.drmNotInitializedMessage.equals(messageValue)) {
					if (DrmLicenseManager.networkErrorMessage.equals(messageValue)) {
						final ViewerState state = DrmLicenseManager.getInstance().getSession().getErrorInfo();
						bundle = new Bundle();
						bundle.putString("ContextErrorCode", state.getCode());
						bundle.putString("ContextErrorMessage", state.getMessage());
						messageType = 4;
					} else {
						messageType = 2;
					}
				}

				// Every DRM error records the broadband registration keys before it is reported.
				FirebaseCrashlytics.getInstance().setCustomKey("bbserviceid",
						MarlinBbRegistry.getInstance().getBbServiceId());
				FirebaseCrashlytics.getInstance().setCustomKey("bbuserid",
						MarlinBbRegistry.getInstance().getBbUserId());
				FirebaseCrashlytics.getInstance().setCustomKey("bbregisted",
						MarlinBbRegistry.getInstance().isBbRegistered());

				// The bookshelf reports the crash with the contents attached; elsewhere the
				// exception goes straight to Crashlytics.
				if (currentActivity instanceof BSFragmentActivity) {
					((BSFragmentActivity) currentActivity).reportCrash(e, contents);
				} else {
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}

            // msg.obj carries the code or message for dialogs; the bundle holds error info only on
            // the code 4 and 5 paths.
            msg.what = messageType;
            msg.obj = messageValue;
            if(bundle != null){
            	msg.setData(bundle);
            }
            // After release() no handler remains, so the shelf is reset from here instead.
            if (messageHandler != null) {
            	messageHandler.sendMessage(msg);
    		} else {
    			finishActivityOnUi();
    		}
        } catch (Exception e) {
			// Any failure outside the inner block, such as while building the DRM info, resets the
			// shelf and sends no message.
			LogUtil2.logExceptionDetail(e);
	    	finishActivityOnUi();
		}
    }

	/**
	 * Fails with OPEN_VIEWER_ACTION unless context is an Activity, since the animations and
	 * layouts below need one.
	 */
	public void open(View view, OpenType openType, ViewerLifecycle listener) throws OpenException {
		if (this.context == null || !(this.context instanceof Activity)) {
			throw new OpenException(BSFragmentActivity.OPEN_VIEWER_ACTION);
		}
		// Any visible toasts are hidden before the viewer opens.
		ToastManager toastMgr = ToastManager.getInstance();
		toastMgr.hideAll();
		this.listener = listener;
		this.openType = openType;
		// A web-rendered (DOTBOOK) book has no file: it opens in the store's web view. The two
		// open types run in the same order (DOWNLOAD is the launcher's AUTO).
		if (contents.getContentFormat() == ContentFormat.DOTBOOK) {
			new BinbViewerLauncher(context, contents).openViewer(view,
					BinbViewerLauncher.OpenMode.values()[openType.ordinal()], listener);
			return;
		}
		// These stay null when the download record cannot be read, which makes the file check
		// below throw.
		Long contentsLength = null;
		Long contentsLength2 = null;
		String startTime = null;
		try {
			DownloadEntry entry = BookShelfDao.getInstance().getDownloadEntry(contents.getContentsId());
    		// Contents with a defined format are found by file id and their version (the dated
    		// file name). UNDEFINED contents use the stored path and content length.
    		if (entry.getContentFormat() != ContentFormat.UNDEFINED) {
        		contentsLength2 = entry.getContentsVersion();
        		contents.setFileName(entry.getFileId());
        	} else {
        		contentsLength2 = entry.getContentLength();
        		contents.setStoragePath(entry.getStoragePath());
        	}
    		startTime = entry.getLastSyncTime();
    		contentsLength = entry.getSizeBytes();
    		contents.setStartedAt(entry.getStartTime());
		} catch (DatabaseException e) {
			LogUtil2.logExceptionDetail(e);
		}

		// The file is resolved from the contents id, the version or length chosen above and the
		// last sync time.
		File file = null;
		if (contentsLength2 != null) {
			file = LocalFileManager
					.getInstance(context)
					.resolveContentFile(contents.getContentsId(), contentsLength2, startTime, true);
		}
		// A missing file stops the open with its path, or "null", in the message.
		if (file == null || !file.exists()) {
			throw new OpenException("cannot open contents file. file not exist."
					+ " file=" + (file != null ? file.getAbsolutePath() : "null"));
		}
		// The file must be at least as long as the recorded size; a 5,000,000-byte record and a
		// 4,000,000-byte file throw.
		if (contentsLength == null || contentsLength.longValue() > file.length()) {
			throw new OpenException("cannot open contents file. file=" + file.getAbsolutePath()
					+ " contentsLength=" + (contentsLength != null ? contentsLength.longValue() : "null")
					+ " file.length=" + file.length());
		}
		// XMDF and AEF EPUB go to XMDFViewer, page and fixed-layout EPUB go to EpubViewer, and any
		// other type leaves the viewer as it was.
		switch (contents.getContentType()) {
		case CONTENTS_TYPE_ANDROID_XMDF:
		case CONTENTS_TYPE_ANDROID_EPUB_AEF:
		case CONTENTS_TYPE_ANDROID_EPUB_AEF_BW:
			LogUtil2.logDebug("Opening android XMDF... ");
			viewer = new XMDFViewer();
			contents.setFilePath2(file.getAbsolutePath());
			break;
		case CONTENTS_TYPE_ANDROID_EPUB_PAGE:
		case CONTENTS_TYPE_ANDROID_EPUB_FXL:
		case CONTENTS_TYPE_ANDROID_EPUB_FXL_BW:
			viewer = new EpubViewer();
			contents.setFilePath2(file.getAbsolutePath());
			break;
		default:
			break;
		}
		if (viewer != null) {
			// A worker that already exists is left alone, so repeated opens do not start another.
			if (workerThread == null) {
				LogUtil2.logDebug("## Thread start!!");
				workerThread = new Thread(this);
				// Store opens skip the cover animation: the progress view appears for
				// font-eligible or XMDF and AEF books, and the worker starts at once.
				if (openType == OpenType.STORE || openType == OpenType.STORE_SELECT_VIEWER) {
					final ContentType contentType = contents.getContentType();
					if (isAppViewerEligible()
							|| contentType == ContentType.CONTENTS_TYPE_ANDROID_XMDF
							|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
							|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) {
						LinearLayout progressLayout = (LinearLayout) (((Activity) context)
								.findViewById(R.id.progress_container));
						progressLayout.setVisibility(View.VISIBLE);
						progressLayout.bringToFront();

						Activity activity = CommonEnvironment
								.getCurrentActivity();
						if (activity instanceof BSFragmentActivity) {
							((BSFragmentActivity) activity)
									.setShelfLoading(false);
						}
					}
					// XMDF and AEF books also bring the main container forward before the worker
					// starts.
					if (contentType == ContentType.CONTENTS_TYPE_ANDROID_XMDF
							|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF
							|| contentType == ContentType.CONTENTS_TYPE_ANDROID_EPUB_AEF_BW) {
						LinearLayout topContainer = (LinearLayout) (((Activity) context)
								.findViewById(R.id.library_main_container));
						topContainer.setVisibility(View.VISIBLE);
						topContainer.bringToFront();
					}
					workerThread.start();
					if (listener != null) {
						listener.reset();
					}
				} else {
					// Other opens start the worker only when the fade in startFadeInAnimation
					// ends.
					showCoverImage(view, openType);
				}
			}
		} else {
			// No reader was chosen: the bookshelf's downloading model is cleared, an error dialog
			// is built, and FORMAT_CODE is thrown to the caller.
			LogUtil2.logForced("## fail to create viewer object.");
			Activity activity = CommonEnvironment.getCurrentActivity();
			if (activity instanceof BSFragmentActivity) {
				((BSFragmentActivity) activity).setDownloadingModel(null);
			}

			ErrorDialog errorDialog = new ErrorDialog(context,
					R.string.poup_title_error, R.string.msg_error_launch,
					R.string.DL_btn_ok, null);
			throw new OpenException(BSFragmentActivity.FORMAT_CODE);
		}
	}
}
