/*
 * Gives viewer activities shared input gating, error handling and a one-time app finalization
 * step. The key, touch and trackball dispatch overrides drop every non-ACTION_UP event while the
 * user-key flag is off, then offer keys to an optional OnKeyListener, touches to an optional
 * GestureDetector and trackball events to the UI base before the framework, reporting exceptions
 * to onXmdfException. That method shows one error dialog whose OK button ends the viewer and
 * finishes the activity, or rethrows when exception finishing is off. onFinalizeApp runs from
 * onPause when finishing or from onDestroy, guarded by mIsFinishingActivity so those two paths
 * trigger it at most once.
 */
package jp.co.welrirel.android.xmdf.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import app.util.LogUtil2;

/**
 * <p>AbstractXmdfBaseActivityクラスです。</p>
 * 
 * 
 */
public abstract class AbstractXmdfBaseActivity extends ViewerBaseActivity implements
		XmdfUIBase.OnXmdfExceptionListener {

	/** エラー時に生成するダイアログ */
	public static final int DIALOG_ID_ERROR = 0x7ffffffe;

	/** Exceptionが発生した際にActivityを終了してよいかどうかのフラグです。 */
	private boolean mEnableExceptionFinish = true;

	/** Exceptionをdispatch__Eventに発生させてよいかどうかのフラグ */
	private boolean mEnableDispatchExceptionFinish = true;

	/** ユーザの動作によるボタン、ショートカットイベントの許可フラグです。 */
	private boolean mIsEnableUserKey = true;

	/** ユーザの動作によるボタン、ショートカットイベントの許可フラグを自動で管理するフラグです。 */
	private boolean mIsEnableUserKeyManage = true;

	/** Activityがアクティブかどうかのフラグです。 */
	private boolean mIsActiveActivity = true;

	/** アプリの再起動かを示すフラグです。 */
	private boolean mIsRestoreInstanceState = false;

	/**
	 * アプリ終了中かを示すフラグです。
	 */
	private boolean mIsFinishingActivity = false;

    /**
	 * onFinalizeAppが呼ばれた際に呼び出されるリスナです。
	 */
	public interface OnFinalizeAppListener {

		/**
		 * アプリ終了時に呼び出されるインターフェースです。
		 */
		public void onFinalizeApp();
	}

	/**
	 * onFinalizeAppが呼ばれた際に呼び出されるリスナリストです。
	 */
	private ArrayList<OnFinalizeAppListener> mFinalizeAppListeners = new ArrayList<OnFinalizeAppListener>();

	/**
	 * ダイアログでポップアップされている状態かを示すフラグです。<br/>
	 * このActivity上でダイアログが既に表示中の場合はtrueになります。
	 */
	boolean mShownExceptionDialog = false;

	/**
	 * エラーダイアログのメッセージを設定します。
	 * 
	 * @return メッセージのリソースID
	 */
	protected abstract int setExceptionDialogMessageId();

	/**
	 * エラーダイアログの表示ボタンを設定します。
	 * 
	 * @return 表示ボタン
	 */
	protected abstract int setExceptionDialogButtonId();

	/** ジェスチャー検知のクラスです。 */
	private GestureDetector mGestureDetector;

	/** onStartからonPauseまでの間trueになるフラグです。 */
	boolean mIsWindowActive;

	/** キークリック処理のリスナです。 */
	private View.OnKeyListener mOnKeyListener;

	/**
	 * リスナーを追加します。
	 * 
	 * @param listener リスナクラスのインスタンス
	 */
	public void addOnFinalizeAppListener(OnFinalizeAppListener listener) {
		// Synchronizing makes the contains-then-add pair atomic against other add and remove
		// calls, so a listener registered twice is stored once.
		synchronized (mFinalizeAppListeners) {
			if (!mFinalizeAppListeners.contains(listener)) {
				mFinalizeAppListeners.add(listener);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from a launched activity marks this one active again, which lets
		// startActivityForResult launch again.
		mIsActiveActivity = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isViewerFinishing()) { return; }
		if (savedInstanceState != null) {
			// A non-null bundle means the activity is being recreated; isRestoreInstanceState
			// exposes this to subclasses.
			mIsRestoreInstanceState = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// The parent's dialog for this id is kept unless the id is DIALOG_ID_ERROR and the window
		// is active.
		Dialog dialog = super.onCreateDialog(id);

		switch (id) {
		case DIALOG_ID_ERROR:
			// mIsWindowActive is true only from onStart until onPause, so an error reported
			// outside that span gets the parent's result instead of the error dialog.
			if (mIsWindowActive == true) {
				// Message and button resource IDs come from the subclass; mOnClickListener handles
				// the button.
				dialog = DialogUtil.createErrorDialog(AbstractXmdfBaseActivity.this,
						setExceptionDialogMessageId(), mOnClickListener,
						setExceptionDialogButtonId());
			}
			break;
		default:
			break;
		}

		return dialog;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		try {
			// A SecurityException from the parent teardown skips the finalization below.
			super.onDestroy();
		} catch (SecurityException e) {
			// 親クラスの終了処理でSecurityExceptionが発生した場合は以降の処理を行わない
			return;
		}
		try {
			// Skipped when onPause already finalized a finishing activity, so listeners are not
			// notified twice; otherwise finalization happens here.
			if (!mIsFinishingActivity) {
				onFinalizeApp();
			}
		} catch (Exception e) {
			try {
				// A SecurityException raised while handling the error is swallowed so onDestroy
				// still returns normally.
				onXmdfException(e);
			} catch (SecurityException e2) {
				// 例外処理中のSecurityExceptionは無視する
			}
		}
	}

	/**
	 * アプリ終了時に実行されるメソッドです。
	 */
	protected void onFinalizeApp() {
		// Set before listeners run, so the guards in onPause and onDestroy skip a second call even
		// if a listener throws.
		mIsFinishingActivity = true;
		mIsActiveActivity = false;

		// Size is read once and listeners run in registration order; a listener that throws ends
		// the loop and the exception reaches the caller's catch.
		for (int i = 0, size = mFinalizeAppListeners.size(); i < size; i++) {
			mFinalizeAppListeners.get(i).onFinalizeApp();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Cleared before finalization, so an error reported from here on does not build the error
		// dialog in onCreateDialog.
		mIsWindowActive = false;

		// アプリ終了処理を行う。
		try {
			// isFinishing() separates a closing activity from an ordinary pause, which does not
			// finalize.
			if (isFinishing() && !mIsFinishingActivity) {
				onFinalizeApp();
			}
		} catch (Exception e) {
			onXmdfException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (mIsEnableUserKeyManage) {
			// Input is disabled while a dialog is prepared; regaining focus turns it back on.
			setIsEnableUserKey(false);
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Enables building the error dialog in onCreateDialog until the next onPause.
		mIsWindowActive = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus loss changes nothing here; input is disabled by onPrepareDialog and
		// startActivityForResult instead.
		if (hasFocus == true) {
			try {
				if (mIsEnableUserKeyManage) {
					setIsEnableUserKey(true);
				}

				// Also restores the active flag, so startActivityForResult can launch again even
				// without an onActivityResult call.
				mIsActiveActivity = true;
			} catch (Exception e) {
				onXmdfException(e);
			}
		}
	}

	/**
	 * OnXmdfExceptionListenerのオーバーライド
	 * 
	 * @param e アプリ内で受け取ったException
	 */
	@Override
	public void onXmdfException(Exception e) {
		// XmdfExceptionの仕様 XmdfExceptionが発生した際は, エラーメッセージを表示した後で //
		// アプリを終了すること。
		e.toString();

		// XmdfException発生時のActivity終了処理
		if (mEnableExceptionFinish) {
            LogUtil2.logExceptionDetail(e);
			// This class never resets mShownExceptionDialog, so a second exception is still logged
			// by LogUtil2 but shows no dialog and skips crashlyticsLogException.
			if (mShownExceptionDialog == false) {
				// Set before showDialog, so an exception raised while the dialog is created cannot
				// request a second one.
				mShownExceptionDialog = true;

				showDialog(DIALOG_ID_ERROR);

				crashlyticsLogException(e, 5);
			}
		} else {
			// With exception finishing off, the exception becomes the cause of a RuntimeException
			// thrown from here, so it escapes the dispatch and lifecycle catch blocks that called
			// this method.
			RuntimeException rte = new RuntimeException();
			rte.initCause(e);
			throw rte;
		}
	}

	/**
	 * リスナーを削除します。
	 * 
	 * @param listener リスナクラスのインスタンス
	 */
	public void removeOnFinalizeAppListener(OnFinalizeAppListener listener) {
		synchronized (mFinalizeAppListeners) {
			// Synchronized on the same list as addOnFinalizeAppListener; removing a listener that
			// is not registered changes nothing.
			mFinalizeAppListeners.remove(listener);
		}
	}

	/**
	 * タッチ、トラックボールイベントやキーイベントの影響を受けるかのフラグを設定します。
	 * 
	 * @param flag trueの場合は影響を受けます。
	 */
	protected void setIsEnableUserKey(boolean flag) {
		// While auto-management is off, calls are ignored; for example, after
		// setIsEnableUserKeyManage(false), setIsEnableUserKey(false) leaves the flag at its last
		// value.
		if (mIsEnableUserKeyManage) {
			mIsEnableUserKey = flag;
		}
	}

	/**
	 * ユーザの動作によるボタン、ショートカットイベントの許可フラグを自動で管理するフラグを設定します。
	 * 
	 * @param flag trueの場合は自動管理する
	 */
	protected void setIsEnableUserKeyManage(boolean flag) {
		mIsEnableUserKeyManage = flag;
	}

	/**
	 * ジェスチャー イベントを処理します。
	 * 
	 * @param e ジェスチャー検知のクラス
	 */
	public void setGestureDetector(GestureDetector e) {
		// null is allowed; execDispatchTouchEvent then skips gesture handling.
		mGestureDetector = e;
	}

	/**
	 * キー押下クリックイベントを処理します。
	 * 
	 * @param l キー押下クリックイベントを処理するリスナのインスタンス
	 */
	public void setOnKeyListener(View.OnKeyListener l) {
		// null is allowed; execDispatchKeyEvent then goes straight to the framework.
		mOnKeyListener = l;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (mIsEnableUserKeyManage) {
			setIsEnableUserKey(false);
		}

		// Launches only while active and then marks inactive, so a second request before
		// onActivityResult or regained focus is dropped; input stays disabled either way.
		if (mIsActiveActivity) {
			super.startActivityForResult(intent, requestCode);
			mIsActiveActivity = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// 入力処理を許可させない場合
		// ACTION_UP以外のイベントは消費して処理しない。

		if (!mIsEnableUserKey && event.getAction() != MotionEvent.ACTION_UP) { return true; }

		// 例外処理を行わない場合
		if (!mEnableDispatchExceptionFinish) { return execDispatchKeyEvent(event); }

		// Stays false if execDispatchKeyEvent throws, so after onXmdfException the key is reported
		// as unconsumed; the earlier check compares against MotionEvent.ACTION_UP, which has the
		// same value, 1, as KeyEvent.ACTION_UP.
		boolean ret = false;

		// 例外処理を行う場合
		try {
			ret = execDispatchKeyEvent(event);
		} catch (Exception e) {
			onXmdfException(e); // exception
		}

		return ret;
	}

	/**
	 * キー入力処理の発行を実行します。
	 * 
	 * @param event キーイベント
	 * @return trueであれば処理済み
	 */
	private boolean execDispatchKeyEvent(KeyEvent event) {
		// 入力処理が実装されている場合、標準のキー処理は行わない。

		if (mOnKeyListener != null
				&& mOnKeyListener.onKey(getCurrentFocus(), event.getKeyCode(),
						event)) { return true; }

		// Reached when no listener is set or the listener returned false for this key.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// 入力処理を許可させない場合
		// ACTION_UP以外のイベントは消費して処理しない。

		if (!mIsEnableUserKey && event.getAction() != MotionEvent.ACTION_UP) { return true; }

		// 例外処理を行わない場合
		if (!mEnableDispatchExceptionFinish) { return execDispatchTouchEvent(event); }

		// Stays false if the touch handling throws, so the event is reported as unconsumed.
		boolean ret = false;

		// 例外処理を行う場合
		try {
			ret = execDispatchTouchEvent(event);
		} catch (Exception e) {
			onXmdfException(e); // exception
		}

		return ret;
	}

	/**
	 * タッチイベントの発行を実行します。
	 * 
	 * @param event タッチイベント
	 * @return trueであれば処理済み
	 */
	private boolean execDispatchTouchEvent(MotionEvent event) {

		// ジェスチャー処理で消費された場合、タッチイベントは処理しない。

		if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) { return true; }
		// Reached when no detector is set or the detector did not consume the event.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {

		// 入力処理を許可させない場合
		// ACTION_UP以外のイベントは消費して処理しない。

		if (!mIsEnableUserKey && event.getAction() != MotionEvent.ACTION_UP) { return true; }

		// 例外処理を行わない場合
		if (!mEnableDispatchExceptionFinish) { return execTrackballEvent(event); }

		// Stays false if trackball handling throws.
		boolean ret = false;

		// 例外処理を行う場合
		try {
			ret = execTrackballEvent(event);
		} catch (Exception e) {
			onXmdfException(e); // exception
		}

		return ret;
	}

	/**
	 * トラックボールイベントの発行を実行します。
	 * 
	 * @param event トラックボールイベント
	 * @return trueであれば処理済み
	 */
	private boolean execTrackballEvent(MotionEvent event) {
		// The UI base's execTrackballEvent gets the event first; only a false result falls through
		// to the framework.
		if (!AbstractXmdfActivity.getmXmdfUiBase().execTrackballEvent(event)) { return super
				.dispatchTrackballEvent(event); }
		return true;
	}

	/**
	 * ユーザの動作によるボタン、ショートカットイベントの許可フラグを取得します。
	 * 
	 * @return trueだと許可
	 */
	protected boolean isEnableUserKey() {
		return mIsEnableUserKey;
	}

	/**
	 * 本アクティビティーがアプリ終了中かのフラグを取得します。
	 * 
	 * @return trueだと終了中
	 */
	protected boolean isFinishingActivity() {
		// True from the first onFinalizeApp call onward; this class never sets it back.
		return mIsFinishingActivity;
	}

	/**
	 * 本アクティビティがアクティブかのフラグを取得します。
	 * 
	 * @return trueだとアクティブ
	 */
	protected boolean isActiveActivity() {
		return mIsActiveActivity;
	}

	/**
	 * リスタートするためのフラグを取得します。
	 * 
	 * @return
	 */
	protected boolean isRestoreInstanceState() {
		// Set only in onCreate when a saved state bundle was given.
		return mIsRestoreInstanceState;
	}


	/**
	 * 例外発生時にActivityを終了するかどうかのフラグを設定します。
	 * 
	 * @param flag 設定したいフラグ
	 */
	protected void isEnableExceptionFinish(boolean flag) {
		// false makes onXmdfException rethrow wrapped instead of showing the error dialog.
		mEnableExceptionFinish = flag;
	}

	/**
	 * 例外発生時にdispatch__Eventメソッドで発生させるかどうかのフラグを設定します。
	 * 
	 * @param flag 設定したいフラグ
	 */
	protected void isEnableDispatchException(boolean flag) {
		// false makes the dispatch methods call their exec helpers without a try block, so
		// exceptions go to the framework instead of onXmdfException.
		mEnableDispatchExceptionFinish = flag;
	}

    // ボタンが押されたらビューア終了を設定してアクティビティをfinishします。
    /** ダイアログのＯＫボタンが押された時のリスナです。 */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		/**
		 * {@inheritDoc}
		 */
		public void onClick(DialogInterface dialog, int which) {
            // The qualified super call runs ViewerBaseActivity's setViewerEnd, bypassing any
            // subclass override, before finish() closes the activity.
            AbstractXmdfBaseActivity.super.setViewerEnd(true);
			finish();
		}
    };
}
