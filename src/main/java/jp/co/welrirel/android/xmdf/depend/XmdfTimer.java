package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

public class XmdfTimer {

	static{
		System.loadLibrary("telbevo");
	}

	//JNI
	private native void JNI_TimerProc(int bookID);

	//////////////////////////////////////////
	// メンバ変数
	//////////////////////////////////////////

	// 非同期処理用のハンドラ
	private Handler mHandler = null;

	// 生成したタイマーのリスト
	private ObjectManage<Timer> mTimerManage = new ObjectManage<Timer>();

	// タイマーごとのタイマータスク
	private HashMap<Timer, XmdfTimerTask> mTaskMap = new HashMap<Timer, XmdfTimerTask>();

	// ネイティブ側へ渡すブックID
	private int mBookID = -1;

	// Xmdf独自例外処理
	private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;


	//////////////////////////////////////////////
	// コンストラクタ
	//////////////////////////////////////////////

	public XmdfTimer(Handler handler, XmdfUIBase.OnXmdfExceptionListener listener) {

		mHandler = handler;

		mXmdfExceptionListener = listener;
	}

	//////////////////////////////////////////////
	// ベースのタイマーの処理
	//////////////////////////////////////////////

	/**
	 * 基準ランナブル
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {

			try {
				// JNI_Timerを呼び出す
				JNI_TimerProc(mBookID);

			}catch (Exception e) {
				// Exceptionをキャッチ
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);

			}

		}
	};

	/**
	 * タイマーを開始する関数。
	 * @param bookID ネイティブ側へ渡すブックID
	 * @param timerId タイマー周期(ミリ秒)
	 * @return タイマーリストにセットされる値
	 */
	public int StartBaseTimer(int bookID, int timerId) {

		// 新規のタイマーを作成
		Timer timer = new Timer();

		// タイマータスクの作成
		XmdfTimerTask timerTask = new XmdfTimerTask(bookID);
		mTaskMap.put(timer, timerTask);

		// タイマー登録
		timer.schedule(timerTask, 0, timerId);

		// タイマーリストにセットして、その値を返す
		return mTimerManage.setObject(timer);
	}

	/**
	 * 指定されたIDのタイマーを削除する。
	 * @param timerID 削除するタイマーのID
	 */
	public void ReleaseBaseTimer(int timerID) {

		Timer timer = mTimerManage.getObject(timerID);

		// An unknown or already released ID is ignored.
		if(timer == null) {
			return;
		}else {
			// Cancel stops future ticks; cancelling the task keeps a tick already running from posting.
			timer.cancel();
			mTaskMap.remove(timer).cancel();

			// ハンドラのペンディングをすべてキャンセルする
			mHandler.removeCallbacks(mRunnable);

			// マネージャから削除
			mTimerManage.deleteObject(timerID);
		}
	}

	////////////////////////
	// タイマータスク
	////////////////////////

	/**
	 * タイマーに対応するタイマータスク
	 */
	private class XmdfTimerTask extends TimerTask {

		private final int mTaskBookID;

		private boolean mCancelled = false;

		private final Runnable mTaskRunnable = new Runnable() {
			public void run() {
				try {
					JNI_TimerProc(mTaskBookID);
				}catch (Exception e) {
					XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
				}
			}
		};

		/** コンストラクタ */
		public XmdfTimerTask(int bookID) {

			// Each task keeps the book ID it was started with.
			mTaskBookID = bookID;
		}

		@Override
		public boolean cancel() {
			synchronized (this) {
				mCancelled = true;
				mHandler.removeCallbacks(mTaskRunnable);
			}
			return super.cancel();
		}

		/**
		 * Runs on the Timer thread with the period given as timerId, the first tick at once.
		 * Removing before posting keeps at most one runnable of this task queued, and JNI_TimerProc
		 * runs on the handler's thread.
		 */
		public void run() {

			synchronized (this) {
				if (mCancelled) {
					return;
				}

				// ハンドラのペンディングをすべてキャンセルする
				mHandler.removeCallbacks(mTaskRunnable);

				// ランナブルを実行する
				mHandler.post(mTaskRunnable);
			}
		}
	}
}
