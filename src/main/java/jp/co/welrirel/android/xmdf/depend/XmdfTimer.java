package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;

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
		TimerTask timerTask = new XmdfTimerTask(bookID);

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
			// Cancel stops future ticks only. A tick already running may still post mRunnable.
			timer.cancel();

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

		/** コンストラクタ */
		public XmdfTimerTask(int bookID) {

			// This writes the shared mBookID, so all timers pass the book ID of the most recently
			// started one.
			mBookID = bookID;
		}

		/**
		 * Runs on the Timer thread with the period given as timerId, the first tick at once.
		 * Removing before posting keeps at most one mRunnable queued, and JNI_TimerProc runs on
		 * the handler's thread.
		 */
		public void run() {

			// ハンドラのペンディングをすべてキャンセルする
			mHandler.removeCallbacks(mRunnable);

			// ランナブルを実行する
			mHandler.post(mRunnable);
		}
	}
}
