/*
 * Plays one video file through a MediaPlayer owned by the view, and starts playback only once
 * several conditions hold together. The surface callbacks, the player's prepared and size-changed
 * listeners and the public start, pause and stop requests each update shared state (preparation
 * flag, surface size, video size, requested state) and then call tryStart, which starts only when
 * all of it matches. Preparation runs only from surfaceCreated, so a file must be set before the
 * surface is created. updateTargetSize turns video and display or window size into the size
 * onMeasure reports, and the position survives surface loss and Bundle save and restore.
 */
package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import jp.co.welrirel.android.xmdf.app.MediaManager;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**<br>
 * [XMDF] 動画再生専用のビュー<br>
 */
public class MovieView extends SurfaceView {

	/**
	 * OnStateNotificationListenerクラス
	 */
	public interface OnStateNotificationListener {

		/**<br>
		 * 動画の再生が完了した<br>
		 */
		void onCompletion();

		/**<br>
		 * 動画が開始されましたを通知する<br>
		 */
		void onStart();

		/**<br>
		 * 動画の再生準備に失敗したことを通知する<br>
		 * @param e Exception 
		 */
		void onPreparationError(Exception e);

		/**<br>
		 * 動画が停止されましたを通知する<br>
		 */
		void onStop();

		/**<br>
		 * 動画がポーズされましたを通知する<br>
		 */
		void onPause();
		
		/**<br>
		 * 動画を一定時間内に再生を開始できない場合に通知する<br>
		 */
		void onTimeOutError();
	};

	/**
	 * 保存用キー
	 */
	private static final String SAVE_SATTE_KEY = "MovieViewSaveKey";
	
	/**
	 * 開始要求
	 */
	public static byte STATE_START = 0;
	
	/**
	 * 中止要求
	 */
	public static byte STATE_PAUSE = 1;
	
	/**
	 * 終了要求
	 */
	public static byte STATE_STOP = 2;
	
	/**
	 * 再生が一定時間行われていないかチェックする遅延時間(準備完了時から)
	 */
	private static int WAIT_TIME_PREPARED_TO_START = 2000;
	
	/**
	 * 動画再生部
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	
	/**
	 * ハンドラ
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * 処理要求状態
	 */
	private byte mRequestState = STATE_PAUSE;
		
	/**
	 * 再生ファイル
	 */
	private String mFilePath = null;	
	
	/**
	 *  サーフェスの幅
	 */
	private int mSurfaceWidth = 0;
	
	/**
	 *  サーフェスの高さ
	 */
	private int mSurfaceHeight = 0;
	
	/**
	 * 画角が保持されているか
	 */
	private boolean mIsSaveAspect = false;		
	
	/**
	 * フルスクリーンの切り替え
	 */
	private boolean mIsFullScreen = false;
	
	/**
	 *  動画位置情報
	 */
	private int mVideoPosition = 0;
	
	/**
	 * ビデオ横幅
	 */
	private int mVideoWidth = 0;
	
	/**
	 * ビデオ縦幅
	 */
	private int mVideoHeight = 0;
	
	/**
	 * ターゲット横幅（表示横幅）
	 */
	private int mTargetWidth = 0;
	
	/**
	 * ターゲット縦幅（表示縦幅）
	 */
	private int mTargetHeight = 0;
	
	/**
	 * フルスクリーンで表示した際の幅
	 */
	private int mDisplayWidth = 0;
	
	/**
	 * フルスクリーンで表示した際の高さ
	 */
	private int mDisplayHeight = 0;
	
	/**
	 * ウィンドウ横幅
	 */
	private int mWindowWidth = 0;
	
	/**
	 * ウィンドウ縦幅
	 */
	private int mWindowHeight = 0;
	
	/**
	 * 準備が完了しているか
	 */
	private boolean mIsPrepared = false;
	
	/**
	 * サーフェスが生成済みか
	 */
	private boolean mIsSurfaceCreated = false;
	
	/**
	 *  エクセプション発生時の処理
	 */
	private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;
	
	/**
	 * OnVideoStateChangeListener
	 */
	private OnStateNotificationListener mOnStateNotificationListener = null;
	
	/**
	 * 動画再生の準備が終了したときの通知リスナ
	 */
	private MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp){
			try
			{
				// 準備完了
				mIsPrepared = true;
				// Sizes may still be 0 here; in that case only the delayed timeout check is
				// scheduled, and starting waits for the size-changed listener.
				mVideoWidth  = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				
				// 準備前にシーク位置がセットされている可能性がある為、
				// 不問にシーク位置にたどり着かせる
				mPlayer.seekTo(mVideoPosition);
				
				// まだサイズが複合されていない場合はリトライ
				if(mVideoWidth  == 0 || mVideoHeight == 0){
					
					// After 2000 ms the check reports onTimeOutError only if both dimensions are
					// still 0; stop and setPlayFile cancel it.
					mHandler.postDelayed(mPlayCheckRunnable, WAIT_TIME_PREPARED_TO_START);
				} else {

					// サイズが複合されたので表示更新サイズを設定
					updateTargetSize();
					
					// 準備完了に伴うサイズ確定処理
					getHolder().setFixedSize(mVideoWidth,mVideoHeight);
					
					// 描画に伴うスタートトライ
					tryStart();
				}
			}
			catch (Exception e)
			{
				// Errors from this callback go to XmdfUIBase.onXmdfException with whatever
				// exception listener is registered, which may be null; every other callback here
				// does the same.
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}	
	};
	
	/**
	 * 再生状態を一定時間後に確認する処理
	 */
	private Runnable mPlayCheckRunnable = new Runnable() {
		public void run(){
			// The shared fields are read when the check runs, so a size delivered by the
			// size-changed listener within the delay suppresses the error.
			if(mVideoWidth  == 0 && mVideoHeight == 0){
				if(mOnStateNotificationListener != null){
					mOnStateNotificationListener.onTimeOutError();
				}
			}
    	}
    };
    
    /**
     * 動画再生完了時の通知リスナ
     */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		// Only notifies; mRequestState is not changed, so it stays STATE_START after a video has
		// played through.
		public void onCompletion(MediaPlayer mediaPlayer){
			try
			{
				if(mOnStateNotificationListener != null){
					mOnStateNotificationListener.onCompletion();
				}
			}
			catch (Exception e)
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}
	};
	
	/**
	 * 動画データのサイズが変更されたことを通知するリスナ
	 */    
	private MediaPlayer.OnVideoSizeChangedListener videoSizeChangeListener = new MediaPlayer.OnVideoSizeChangedListener() {	
		// setFixedSize below requests a surface of exactly the video size; the surfaceChanged that
		// follows stores that size and calls tryStart again, and that is how the size test in
		// tryStart is met.
		public void onVideoSizeChanged(MediaPlayer mp,int width,int height){
			
			try
			{
				// Sizes come from the player rather than the callback arguments; a 0 in either one
				// skips all size handling.
				mVideoWidth  = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				
				// サイズが確定していればサイズ確定に伴う設定を行う
				if (mVideoWidth != 0 && mVideoHeight != 0) {

					// サイズが複合されたので表示更新サイズを設定
					updateTargetSize();
					
					// 準備完了に伴うサイズ確定処理
					getHolder().setFixedSize(mVideoWidth,mVideoHeight);
					
					// 描画に伴うスタートトライ
					tryStart();
				}
			}
			catch (Exception e)
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}
	};
	
	
	/**
	 * CallBack
	 */
	private SurfaceHolder.Callback callBack = new SurfaceHolder.Callback() {

		// Only a real size change leads to a start attempt; the same size reported twice, such as
		// 640x360, is ignored the second time.
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try
			{
				// 描画サイズに変更があれば変更後のサイズを設定
				if(mSurfaceWidth != width || mSurfaceHeight != height){
					mSurfaceWidth = width;
					mSurfaceHeight = height;
					
					// サイズ変更に伴う動画描画を開始
					tryStart();
				}
			}
			catch (Exception e)
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}

		// The flag must be set before startMovie, which returns at once without a surface.
		public void surfaceCreated(SurfaceHolder holder) {
			try
			{
				//サーフェスの生成終了
				mIsSurfaceCreated = true;
				
				// 動画の描画準備を行う
				startMovie();
			}
			catch (Exception e)
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			try
			{
				//サーフェスの消滅通知
				mIsSurfaceCreated = false;
				
				//サーフェス生成前にデータや情報を破棄する為に値はリセット
				if(mIsPrepared)
				{
					// Read only from a prepared player; when the surface returns, startMovie
					// prepares again and the prepared listener seeks back, for example to 12000
					// ms.
					mVideoPosition = mPlayer.getCurrentPosition();
				}
				// Zeroing makes the next surface's first surfaceChanged differ and call tryStart,
				// and keeps tryStart from matching a stale size.
				mSurfaceWidth  = 0;
				mSurfaceHeight = 0;
				
				//動画の再生を停止する(停止要求は来ていないが、処理を一度停止し直す)
				stop();
			}
			catch (Exception e)
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}
	};

	/**<br>
	 * 動画再生コンストラクタ<br>
	 * 
	 * @param context コンテキスト
	 */
	public MovieView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * パラメータを初期化する
	 */
	private void initialize(){
		//通知リスナ登録
		mPlayer.setOnPreparedListener(prepareListener);
		mPlayer.setOnCompletionListener(completionListener);
		mPlayer.setOnVideoSizeChangedListener(videoSizeChangeListener);
		// Playback uses the music stream, whose volume reloadVolume reapplies through MediaManager
		// before each start.
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		//コールバックリスナの設定
		getHolder().addCallback(callBack);

		//ハードウェア面は使用しない
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();	
	}


	/**<br>
	 * 再生する動画のパスを設定する<br>
	 * 
	 * @param filePath 動画パス
	 */
	public void setPlayFile(String filePath){
		//動画の再生を停止する(停止要求は来ていないが、処理を一度停止し直す)
		stop();
		
		// 準備が完了していない状態にする
		mIsPrepared = false;
		
		// 動画が変更された場合こちらで停止するので再生確認の処理は行わない
		mHandler.removeCallbacks(mPlayCheckRunnable);

		// stop has already reset the player, and preparation happens only in startMovie from
		// surfaceCreated, so the new path is prepared only when the surface is next created.
		mFilePath = filePath;
		// Position and sizes are cleared so a new file starts at 0 and onMeasure reports 1x1 until
		// its size is known.
		mVideoPosition = 0;
		mVideoWidth  = 0;
		mVideoHeight = 0;
		
		mTargetWidth  = 0;
		mTargetHeight = 0;
	}
	
	/**<br>
	 * 指定した位置に再生位置を移動させる<br>
	 * 
	 * @param time 再生位置
	 */
	public void setPlayPosition(int time){
		// Seeks the player directly and leaves mVideoPosition, which the prepared listener seeks
		// to, unchanged.
		mPlayer.seekTo(time);
	}	
	
	/**<br>
	 * 動画の画面比率の保存設定を行う<br>
	 * 
	 * @param aspectFlg 画面比率保存フラグ
	 */
	public void setIsSaveAspect(boolean aspectFlg){
		// These flags, like the display size, are read only by updateTargetSize, which runs from
		// the prepared and size-changed listeners, so they take effect at the next size
		// calculation.
		mIsSaveAspect = aspectFlg;
	}
	
	/**<br>
	 * 動画のフルスクリーン切り替え設定を行う<br>
	 * 
	 * @param fullFlg フルスクリーンフラグ
	 */
	public void setIsFullScreen(boolean fullFlg){
		mIsFullScreen = fullFlg;
	}
	
	/**<br>
	 * サイズ設定の値が変動しないように固定値として扱う、フルスクリーン時のサイズを設定する<br>
	 * 
	 * @param width 画面出力幅
	 * @param height 画面出力高さ
	 */
	public void setDisplaySize(int width,int height){	
		mDisplayWidth = width;
		mDisplayHeight = height;
	}
	
	
	/**
	 * 動画再生の準備を行う
	 */
	private void startMovie()
	{   
		// Both a path and a live surface are needed, since setDisplay below attaches this view's
		// holder.
		if (mFilePath == null || !mIsSurfaceCreated) {
            return;
        }
		
		// 再生をクリアする
		stop();
		try
		{
			mPlayer.reset();
			mIsPrepared = false;
			mPlayer.setDataSource(mFilePath);
			mPlayer.setDisplay(getHolder());
			mPlayer.prepare();
		}
		catch (IllegalArgumentException e)
		{
			// Each preparation failure goes to onPreparationError when a state listener is set,
			// otherwise to the exception route; mIsPrepared stays false, so tryStart will not
			// start.
			if(mOnStateNotificationListener != null){
				mOnStateNotificationListener.onPreparationError(e);
			}
			else
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}
		catch (IllegalStateException e)
		{
			if(mOnStateNotificationListener != null){
				mOnStateNotificationListener.onPreparationError(e);
			}
			else
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}
		catch (IOException e)
		{
			if(mOnStateNotificationListener != null){
				mOnStateNotificationListener.onPreparationError(e);
			}
			else
			{
				XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
			}
		}
	}
	
	
	/**<br>
	 * 動画の再生を、最初の位置で停止する<br>
	 */
	private void stop(){
		// Read before reset, because a reset player no longer reports playing; onStop is sent only
		// when playback was running.
		boolean wasPlaying = mPlayer.isPlaying();
		// Reset returns the player to idle, so after stopPlayer a later start does nothing until
		// surfaceCreated prepares the file again.
		mPlayer.reset();
		
		if(wasPlaying){
			//停止通知
			if(mOnStateNotificationListener != null){
				mOnStateNotificationListener.onStop();
			}
		}
		
		// ストップしたので再生確認処理の呼び出しをキャンセルする
		mIsPrepared = false;
		// Clearing the flag and the pending timeout check keeps a stopped player from being
		// started or reported as timed out.
		mHandler.removeCallbacks(mPlayCheckRunnable);
	}

	/**<br>
	 * 動画の再生を、一時的に停止する<br>
	 */
	private void pause(){
		// Does nothing when not playing; the saved position is what saveState writes to the
		// Bundle.
		if(mPlayer.isPlaying()){
			mPlayer.pause();
			
			//現在の位置の保存
			mVideoPosition = mPlayer.getCurrentPosition();
			
			//停止通知
			if(mOnStateNotificationListener != null){
				mOnStateNotificationListener.onPause();
            }
		}
	}
	
	/**
	 * 動画を再生する
	 * 条件として動画生成済み、サーフェス生成済み、サーフェスサイズ変更済み、スタート要求、再生中でない
	 * これらの条件が揃った場合に再生を開始する
	 * 
	 * @return true:再生した(再生中かどうかは外部で判別) false:再生しなかった
	 */
	private boolean tryStart(){
		
		// 準備完了とサーフェスのサイズ変更の順序は一定でないため
		// どちらの契機からでも条件が揃った時点で再生を開始する
		if( (mIsPrepared)      &&                                  //準備完了
			(!mPlayer.isPlaying())          &&                      //再生中ではない
			(mRequestState == STATE_START)    &&                   //開始指示
			(mSurfaceWidth  == mVideoWidth)   &&                    //サーフェスサイズが動画データのサイズに変更されている
			(mSurfaceHeight == mVideoHeight) )
		{
			// For example, a 640x360 video starts once surfaceChanged has reported 640x360; while
			// the surface is another size this returns false and a later callback retries.
			reloadVolume();
			mPlayer.start();
			
			//開始通知を行う
			if(mOnStateNotificationListener != null){
				mOnStateNotificationListener.onStart();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 表示サイズが変化したときの処理
	 */
	private void updateTargetSize(){	
		
		// Cleared first so that any early return leaves onMeasure reporting 1x1.
		mTargetWidth  = 0;
		mTargetHeight = 0;
		// Returns only when both are 0; a single 0 dimension still goes on to the calculation.
		if(mVideoWidth == 0 && mVideoHeight == 0){
			return;
		}
		
		
		// 変動しない固定値 
		int fixedWidth  = mDisplayWidth;
		int fixedHeight =  mDisplayHeight;
		
		// 固定値の設定がなかった場合はウィンドウサイズをそのまま使う
		if(fixedWidth == 0 || fixedHeight == 0){
			// The window size is the first measurement taken in onMeasure; if it is not known yet
			// either, the check below leaves the target at 0.
			fixedWidth  = mWindowWidth;
			fixedHeight =  mWindowHeight;
		}
		
		
		if(fixedWidth > 0 && fixedHeight > 0){
			
			//フルスクリーン時の場合
			if(mIsFullScreen){
				mTargetWidth = fixedWidth;
				mTargetHeight = fixedHeight;
			}
			else{
				//フルスクリーンではない場合
				
				// 指定サイズよりも小さい場合は元のサイズで表示されるのでそのまま
				mTargetWidth  = mVideoWidth;
				// Example without fullscreen: a 640x480 video in a 480x800 area gives 480x480, the
				// width clamped and the height kept because 480 fits within 800.
				mTargetHeight = mVideoHeight;

				
				// 固定値が動画データより小さい場合は固定値通りのサイズにする
				if(fixedWidth < mVideoWidth){
					mTargetWidth  = fixedWidth;
				}
				
				if(fixedHeight < mVideoHeight){
					mTargetHeight = fixedHeight;
				}
			}
			
			//画角保持有効の場合
			if(mIsSaveAspect){
				// With aspect keeping, the same example becomes 480x360 in saveTargetAspect.
				saveTargetAspect(fixedWidth,fixedHeight);
			}
		}
	}

	/**
	 * 画角保持処理
	 * @param fixedWidth 画角を認識するために使う幅
	 * @param fixedHeight 画角を認識するために使う高さ
	 */
	private void saveTargetAspect(int fixedWidth,int fixedHeight){
		
	    // The cross-multiplied test below compares the area's and the video's proportions without
	    // division; when the area is relatively flatter, height limits. Example: 640x480 in
	    // 1280x720 gives 460800 < 614400, so width becomes 720*640/480 = 960, giving 960x720.
	    int width  = mVideoWidth;
	    int height = mVideoHeight;
	    
	    // ターゲット領域と動画の画角を比較し、どちらを基準にして
	    // 算出すれば収まるかを判定する
	    if(fixedHeight * width < fixedWidth * height){
	    	
	    	//計算結果が元の指定サイズよりも小さくなる場合は指定サイズに合わせる
	    	if(fixedHeight < mTargetHeight){
	    		mTargetHeight = fixedHeight;
	    	}
	    	
	    	// ターゲット領域の高さにあわせて領域横幅を決定
	    	// ターゲット領域内に収まる為必ず切り捨て
	    	mTargetWidth = mTargetHeight * width / height;
	    }
	    else{
	    	//計算結果が元の指定サイズよりも小さくなる場合は指定サイズに合わせる
	    	if(fixedWidth < mTargetWidth){
	    		mTargetWidth = fixedWidth;
	    	}
	    	
	    	// ターゲット領域の横幅にあわせて領域高さを決定
	    	// ターゲット領域内に収まる為必ず切り捨て
	    	mTargetHeight = mTargetWidth * height / width;
	    }
	}

	
	/**
	 * 音量の再ロード
	 */
	public void reloadVolume(){
		MediaManager.reloadVolume(getContext(),mPlayer);
	}
	
	/**<br>
	 * 動画を再生要求<br>
	 */
	public void start(){
		// Only records the request; if the player is not yet prepared or sized, playback begins
		// later from a callback that calls tryStart.
		mRequestState = STATE_START;
		tryStart();
	}
	
	/**<br>
	 * 動画をポーズ要求<br>
	 */
	public void pausePlayer(){
		mRequestState = STATE_PAUSE;
		// Pausing keeps the player prepared, so a later start resumes directly through tryStart.
		pause();
	}
	
	/**<br>
	 * 動画を停止要求<br>
	 */
	public void stopPlayer(){
		mRequestState = STATE_STOP;
		stop();
	}
	
	
	/**<br>
	 * 動画再生を終了する<br>
	 */
	public void releaseFile(){
		// Stops first so onStop is reported if it was playing, then releases the player and passes
		// the path to MediaManager.deleteFile.
		stop();
		// The view is discarded after this, so the player is released, and the surface callback
		// no longer touches it when the surface goes away.
		getHolder().removeCallback(callBack);
		mPlayer.release();
		MediaManager.deleteFile(mFilePath);
		// Cleared so getFilePath returns null and a later surfaceCreated prepares nothing.
		mFilePath = null;
	}

	/**
	 * 動画の状態を保存する
	 * @param state Bundle
	 */
    public void saveState(Bundle state)
    {
    	//動画の再生を止める
    	pause();
    	
    	//保存
    	StateData.saveStatus(state,mVideoPosition);
    }
    
    /**<br>
     * 動画の状態を復元する<br>
     * 
     * @param state Bundle
     */
    public void restoreState(Bundle state)
    {
           // 復元
           if (state != null)
           {
        	   // Reads the StateData that saveState stored under the same key.
        	   StateData startData = state.getParcelable(SAVE_SATTE_KEY);
        	   if(startData != null)
        	   {
        		   int position = StateData.getPosition(startData);
        		   // Stored even when not prepared, so the prepared listener seeks there once
        		   // preparation finishes.
        		   mVideoPosition = position;
        		   if(mIsPrepared)
        		   {
        		   	setPlayPosition(position);
        		   }
        	   }
           }
    }
    
    /**<br>
     * プレイヤーが動画を再生しているかを取得する<br>
     */
    public boolean isPlaying(){
    	return mPlayer.isPlaying();
    }
    
    /**<br>
     * 再生しているファイルパスを取得する<br>
     */
    public String getFilePath(){
    	return mFilePath;
    }
    
    /**<br>
     * リスナを設定する<br>
     * 
     * @param listener OnStateNotificationListenerを設定する
     */
    public void setOnVideoStateChangeListener(OnStateNotificationListener listener){
    	mOnStateNotificationListener = listener;
    }
	
    /**<br>
     * 要求中の状態を取得する<br>
     */
    public byte getRequestState(){
    	return mRequestState;
    }
    
	/**<br>
	 * 例外発生時の通知先を設定する<br>
	 * 外部から設定されていれば設定されたクラスに返す
	 * 設定されていなければ例外を発生させる
	 * 
	 * @param listener OnXmdfExceptionListener
	 */
	public void setOnXmdfExceptionListener(XmdfUIBase.OnXmdfExceptionListener listener) {
		this.mOnXmdfExceptionListener = listener;
	}
	
	/**
	 * 描画を行う
	 * @param c Canvas
	 */
	@Override
	protected void dispatchDraw(Canvas c) {
		// 描画中の例外はリスナへ通知する
		try
		{
			super.dispatchDraw(c);
		}
		catch (Exception e)
		{
			XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
		}
	}

	/**
	 * 画面サイズを算出する
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// 計測中の例外はリスナへ通知する
		try
		{
		
			// The window size is captured only on the first measurement, while both fields are
			// still 0, and feeds updateTargetSize.
			if(mWindowWidth == 0 && mWindowHeight == 0){
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				mWindowWidth  = getMeasuredWidth();
				mWindowHeight = getMeasuredHeight();
			}
			
			// Only fullscreen without aspect keeping uses the default measurement; otherwise the
			// computed target is reported, or 1x1 while either dimension is 0.
			if(!mIsSaveAspect && mIsFullScreen){
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}else{
				if(mTargetWidth == 0 || mTargetHeight == 0){
					setMeasuredDimension(1,1);
				}
				else{
					setMeasuredDimension(mTargetWidth,mTargetHeight);
				}
			}
		}
		catch (Exception e)
		{
			XmdfUIBase.onXmdfException(e,mOnXmdfExceptionListener);
		}
	}

	/**
	 * [XMDF] 動画再生専用のデータ保存クラス<br>
	 */
	static final class StateData implements Parcelable {
		
		/** 描画開始位置*/
		private int mPosition;
		
		/**<br>
		 * 現在の位置をマニュアル再開の為保存する<br>
		 * 
		 * @param position 描画開始位置
		 */
		private StateData(int position){
			mPosition = position;
		}

		
		 /**<br>
	     * 外部から引き継いだparcelからデータを取り出す<br>
	     * 
	     * @param source 引き継ぎ用変数
	     */
		private StateData(Parcel source){
			readFromParcel(source);
		}
		
		/**<br>
		 * 描画開始位置取得<br>
		 * 
		 * @param target 対象データ
		 * @return 描画開始位置
		 */
		static int getPosition(StateData target){
			return target.mPosition;
		}
		
		/**
		 * @param source Parcel
		 */
		private void readFromParcel(Parcel source) {
			
			//ヌルチェック
			if(source == null)
			{
				return;
			}
			// A null parcel leaves the position at 0.
			mPosition = source.readInt();
		}
		
		/**
		 * 内容の種別を取得
		 * @return 種別
		 */
		public int describeContents() {
			return 0;
		}
		
		/**
		 * 動画の再生位置を保存する
		 * 
		 * @param extra データバンドル
		 * @param position 描画開始位置
		 */
		public static void saveStatus(Bundle extra, int position){
			// A null Bundle is ignored and nothing is saved.
			if(extra != null){
				StateData saveData = new StateData(position);
				extra.putParcelable(MovieView.SAVE_SATTE_KEY, saveData);
			}
		}
		
		/**
		 * The static CREATOR is what lets getParcelable in restoreState rebuild the object from a
		 * parcel.
		 */
		public static final Parcelable.Creator<StateData> CREATOR = new Parcelable.Creator<StateData>() {
			/**
			 * Object生成
			 * @param parcel Parcel
			 * @return Object
			 */
			public StateData createFromParcel(Parcel parcel) {
				return new StateData(parcel);
			}

			/**
			 * @param size サイズ
			 * @return 配列
			 */
			public StateData[] newArray(int size) {
				return new StateData[size];
			}
		};

		/**
		 * Parcelへ変換
		 * @param dest Parcel
		 * @param flags フラグ
		 */
		public void writeToParcel(Parcel dest, int flags) {
			// Writes only the position, the single int that readFromParcel reads back.
			dest.writeInt(mPosition);
		}
	}
}
