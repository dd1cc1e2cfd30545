/*
 * Plays one video file, whose path comes in the launching Intent, inside a MovieView centered in a
 * RelativeLayout. The extras also supply the resource IDs for the exception dialog's message and
 * button, which the two setExceptionDialog overrides hand back, and optionally a background
 * drawable resource. Playback starts in onCreate, in onResume and on gaining window focus, as long
 * as mIsUserRequestPlay is set; that flag and the MovieView state are saved and restored when the
 * activity is recreated. MovieView callbacks finish the activity on completion, preparation error
 * or timeout, and send stop, start and pause to the soft-key state methods.
 */
package jp.co.welrirel.android.xmdf.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.co.welrirel.android.xmdf.app.view.MovieView;

/**
 * 動画再生専用 Activity.
 */
public class VideoPlayerActivity extends AbstractSoftGuideKeyActivity {

	/** 再生するファイルのパスを渡すのに使うキー. */
	public static final String INTENT_FILE_PATH_KEY = "intentFilePathKey";
	/** 背景を設定するキー. */
	public static final String INTENT_SET_BG_KEY = "intentSetBgColorKey";
	
	/** Exceptionダイアログボタン文字列IDを渡すのに使うキー. */
	public static final String INTENT_EXCEPTION_BUTTON_ID_KEY = "intentExceptionButtonIdKey";

	/** Exceptionダイアログメッセージ文字列IDを渡すのに使うキー. */
	public static final String INTENT_EXCEPTION_MESSAGE_ID_KEY = "intentExceptionMessageIdKey";

	/** 再生中に表示するソフトキーガイドの表示アイコンを渡すためのキー. */
	public static final String INTENT_SET_SOFTGUIDEKEY_STOP_ICON = "intentSetSoftGuideIconStopKey";
	/** 再生中に表示するソフトキーガイドの表示文字列を渡すためのキー. */
	public static final String INTENT_SET_SOFTGUIDEKEY_STOP_KEY = "intentSetSoftGuideKeyStopKey";

	/** 停止中に表示するソフトキーガイドの表示アイコンを渡すためのキー. */
	public static final String INTENT_SET_SOFTGUIDEKEY_RESTART_ICON = "intentSetSoftGuideIconRestartKey";
	/** 停止中に表示するソフトキーガイドの表示文字列を渡すためのキー. */
	public static final String INTENT_SET_SOFTGUIDEKEY_RESTART_KEY = "intentSetSoftGuideKeyRestartKey";

	/** 動画を再生するview. */
	private MovieView mMovieView;

	/** リストアしたときに再生すべきか前の状態を維持するフラグ. */
	private boolean mIsUserRequestPlay = true;

	/**
	 * Resource IDs for the exception dialog, read from the Intent extras; Bundle.getInt yields 0
	 * when a key is absent.
	 */
	private int mExceptionDialogButtonId;
	private int mExceptionDialogMessageId;

	/** ファイルのパス. */
	private String mFilePath ;
	
	/** リストア状態に戻すキー */
	private static final String SAVE_SATTE_KEY = "VideoPlayerActivitySaveKey";

	/** MovieViewが出す状態通知のリスナー. */
	private MovieView.OnStateNotificationListener mOnStateNotificationListener = new MovieView.OnStateNotificationListener() {
		/* (非 Javadoc)
		 * @see jp.co.welrirel.android.xmdf.app.view.MovieView.OnStateNotificationListener#onStop()
		 */
		@Override
		public void onStop() {
			// Stop and pause both switch the soft keys to the restart state, and start switches
			// them to the stop state.
			setSoftGuideKeyRestart();
		}

		/* (非 Javadoc)
		 * @see jp.co.welrirel.android.xmdf.app.view.MovieView.OnStateNotificationListener#onStart()
		 */
		@Override
		public void onStart() {
			setSoftGuideKeyStop();
		}

		/* (非 Javadoc)
		 * @see jp.co.welrirel.android.xmdf.app.view.MovieView.OnStateNotificationListener#onPreparationError(java.lang.Exception)
		 */
		@Override
		public void onPreparationError(Exception e) {
			// A preparation error, completion and timeout all end the activity.
			finish();
		}

		/* (非 Javadoc)
		 * @see jp.co.welrirel.android.xmdf.app.view.MovieView.OnStateNotificationListener#onPause()
		 */
		@Override
		public void onPause() {
			setSoftGuideKeyRestart();
		}

		/* (非 Javadoc)
		 * @see jp.co.welrirel.android.xmdf.app.view.MovieView.OnStateNotificationListener#onCompletion()
		 */
		@Override
		public void onCompletion() {
			finish();
		}
		/* (非 Javadoc)
		 * @see jp.co.welrirel.android.xmdf.app.view.MovieView.OnStateNotificationListener#onTimeOutError()
		 */
		@Override
		public void onTimeOutError() {
			finish();
		}
	};

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A SecurityException from the superclass onCreate is ignored and setup goes on; if
		// isViewerFinishing reports true, setup ends here.
		try {
			/* End Activity if this application is not starting viewer. */
			super.onCreate(savedInstanceState);
			if (isViewerFinishing()) {
				return;
			}
		} catch (SecurityException e) {
			// ignore
		}
		try {
			// Intentから取得するPathをFieldへ格納します。
			final Intent intent = getIntent();
			final Bundle bundle = intent.getExtras();
			// Without extras there is no file path, so the activity finishes.
			if (bundle == null) {
				finish();
				return;
			}
			mFilePath = bundle.getString(INTENT_FILE_PATH_KEY);
			mExceptionDialogButtonId = bundle.getInt(INTENT_EXCEPTION_BUTTON_ID_KEY);
			mExceptionDialogMessageId = bundle.getInt(INTENT_EXCEPTION_MESSAGE_ID_KEY);
			// containsKey avoids acting on getInt's 0 default; the value is passed on as a
			// drawable resource ID.
			if (bundle.containsKey(INTENT_SET_BG_KEY)) {
				int color = bundle.getInt(INTENT_SET_BG_KEY);
				getWindow().setBackgroundDrawableResource(color);
			}
			// ファイルがnullでないか検査する。
			if (mFilePath != null) {
				// MovieView viewの生成と画面への設定を行う。
				mMovieView = new MovieView(this);
				
				// MovieViewを中央配置するためのLayoutを用意
				ViewGroup layout = new RelativeLayout(this);
				// WRAP_CONTENT together with CENTER_IN_PARENT centers the view at its own size.
				RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout.addView(mMovieView, layoutParam);
				
				setContentView(layout);
				// コールバックを設定
				mMovieView.setOnVideoStateChangeListener(
						mOnStateNotificationListener);
				mMovieView.setOnXmdfExceptionListener(this);
				// 再生ファイルを設定
				mMovieView.setPlayFile(mFilePath);
				// The file is set before state is restored, and state is restored before the soft
				// keys are set up, because initSoftkey picks stop or restart from the restored
				// mIsUserRequestPlay.
				if (savedInstanceState != null) {
					mMovieView.restoreState(savedInstanceState);
					mIsUserRequestPlay = savedInstanceState.getBoolean(SAVE_SATTE_KEY);
				}
				initSoftkey(savedInstanceState);
				// Playback starts on a first launch, where the flag defaults to true, or when the
				// saved state asked for it.
				if (mIsUserRequestPlay) {
					// 再生を開始する。
					mMovieView.start();
				}
			} else {
				// A missing path ends the activity.
				finish();
			}
		} catch (Exception ex) {
			// Any exception during setup goes to onXmdfException.
			onXmdfException(ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see jp.co.welrirel.android.xmdf.app.AbstractSoftGuideKeyActivity#onFinalizeApp()
	 */
	@Override
	protected void onFinalizeApp() {
		super.onFinalizeApp();
		// Detaches this activity from the MovieView callbacks when the app finalizes.
		mMovieView.setOnVideoStateChangeListener(null);
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// When finishing, the file is released and the view dropped; otherwise playback is
			// only paused so that it can resume later.
			if (isFinishing()) {
				mMovieView.releaseFile();
				mMovieView = null;
			} else {
				mMovieView.pausePlayer();
			}
		} catch (Exception ex) {
			onXmdfException(ex);
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// フォーカスがあり、再生要求があるとき再生
		if (hasWindowFocus() && mIsUserRequestPlay) {
			// Together with onWindowFocusChanged, this starts playback after whichever comes last,
			// the resume or the window focus.
			mMovieView.start();
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the view's state and the play flag, which onCreate restores.
		mMovieView.saveState(outState);
		outState.putBoolean(SAVE_SATTE_KEY, mIsUserRequestPlay);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// フォーカスがあり、再生要求があるとき再生
		if (hasFocus && mIsUserRequestPlay) {
			mMovieView.start();
		}
	}

	/**
	 * ソフトガイドキーを初期化します。
	 */
	private void initSoftkey(Bundle savedInstanceState) {
		// ソフトキーガイド表示処理
		if (mIsUserRequestPlay) {
			setSoftGuideKeyStop();
		} else {
			setSoftGuideKeyRestart();
		}

		// Registers click handling first, then the soft guide keys.
		clickEventSoftkey();
		regSoftGuideKey();
	}

	/* (non-Javadoc)
	 * @see jp.co.welrirel.android.xmdf.app.AbstractSoftGuideKeyActivity#initSoftGuideKey()
	 */
	@Override
	protected void initSoftGuideKey() {
	}
	
	/**
	 * Both overrides hand back the IDs read from the Intent extras in onCreate, or 0 if they were
	 * not supplied.
	 */
	@Override
	protected int setExceptionDialogMessageId() {
		return mExceptionDialogMessageId;
	}

	@Override
	protected int setExceptionDialogButtonId() {
		return mExceptionDialogButtonId;
	}
	/**
     * クリックイベントを登録を再登録します。<br>
     * <br>
     * 処理概要：<br>
     * ・クリックイベント登録<br>
     */
    @Override
    protected void softGuideKeyClickEventSet() {
        // Re-registers click handling before updating the soft keys; any failure goes to
        // onXmdfException.
        try {
            // クリックイベント登録
            clickEventSoftkey();
            // ソフトキーの更新
            regUpdateSoftGuideKey();
        } catch (Exception ex) {
            onXmdfException(ex);
        }
    }

	/**
	 * ソフトキーのクリックイベントを登録します。
	 */
	private void clickEventSoftkey() {
	}

	/**
	 * ソフトキーを停止状態とします。
	 */
	private void setSoftGuideKeyStop() {

	}

	/**
	 * ソフトキーを再生状態とします。
	 */
	private void setSoftGuideKeyRestart() {

	}
}
