/*
 * Makes the window backlight blink on request. start stores the bright and dim durations and the
 * cycle count, then posts a runnable to the handler. The runnable switches the window's
 * screenBrightness between 1.0 and 0.1 and reposts itself after each phase until the number of dim
 * phases reaches the cycle count. It then restores the brightness read at construction. stop
 * cancels the pending runnable and restores the same brightness. All three share the counter and
 * the layout params object, which is changed in place and written back with setAttributes.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import jp.co.welrirel.android.xmdf.BackLightRequestInfo;
import jp.co.welrirel.android.xmdf.BackLightRequestListener;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;

/**
 * XMDFブジェクト ::BacklightRequestのハンドラ
 * 
 */
public class BackLightListenerImpl implements BackLightRequestListener {

	private Window                        mWindow              	= null;
	private WindowManager.LayoutParams    mWindowLayout        	= null;
	/**
	 * Brightness captured from the layout params at construction; every end path (cycle done,
	 * stop, exception) writes it back.
	 */
	private float                         mDefultBright        	= 0;
	private Handler                       mHandler             	= null;
	/**
	 * Number of dim phases shown so far in the current run; reset to 0 whenever the run ends so
	 * the next start counts from zero.
	 */
	private int                           mCounter             	= 0;
	private int                           mRepeat              	= 0;
	private int                           mLightingSec            = 0;
	private int                           mExtinction             = 0;
	private XmdfUIBase.OnXmdfExceptionListener mOnXmdfExceptionListener = null;

	private static final float            MAX_BRIGHT           	= 1.0f;
	private static final float            MIN_BRIGHT           	= 0.1f;

	private final Runnable                mRunnable       	= new Runnable(){

		@Override
		public void run() {
			try {
				// Checked before any change, so cycle 0 restores the default at once. With cycle 2
				// and a default below 1.0 the sequence is bright, dim (counter 1), bright, dim
				// (counter 2), then restore.
				if (mRepeat == mCounter) {
					mCounter = 0;
					mWindowLayout.screenBrightness = mDefultBright;
					mWindow.setAttributes(mWindowLayout);

				} else {
					int stayTime = 0;
					// The exact compare with 1.0 decides the phase, so a default brightness of 1.0
					// makes the first step a dim one.
					if (mWindowLayout.screenBrightness == MAX_BRIGHT) {
						mCounter++;
						mWindowLayout.screenBrightness = MIN_BRIGHT;
						// The dim level is held for dark_time ms and the full level for light_time
						// ms.
						stayTime = mExtinction;

					} else {
						mWindowLayout.screenBrightness = MAX_BRIGHT;
						stayTime = mLightingSec;
					}
					mWindow.setAttributes(mWindowLayout);
					mHandler.postDelayed(mRunnable, stayTime);
				}
			} catch(Exception e) {
				// On any failure the blink ends with the default brightness restored and no
				// repost, and the exception goes to the registered listener.
				mWindowLayout.screenBrightness = mDefultBright;
				mWindow.setAttributes(mWindowLayout);
				XmdfUIBase.onXmdfException(e, mOnXmdfExceptionListener);
			}
		}
	};

	public BackLightListenerImpl(Window window,
			WindowManager.LayoutParams attributes, Handler handler,
			XmdfUIBase.OnXmdfExceptionListener onXmdfExceptionListener) {
		mWindow = window;
		mWindowLayout = attributes;
		mDefultBright = mWindowLayout.screenBrightness;
		mHandler = handler;
		mOnXmdfExceptionListener = onXmdfExceptionListener;
	}

	@Override
	public int start(int light_time, int dark_time, int cycle,
			BackLightRequestInfo backLightInfo) {
		// バックライト制御開始通知
		mRepeat = cycle;
		mLightingSec = light_time;
		mExtinction = dark_time;
		// Runs the first step immediately on the handler's thread; later steps are delayed by the
		// stored durations.
		mHandler.post(mRunnable);
		return 0;
	}

	@Override
	public int stop(BackLightRequestInfo backLightInfo) {
		// バックライト制御停止通知
		mHandler.removeCallbacks(mRunnable);
		// Removing callbacks first keeps a queued step from overriding the restored brightness.
		mCounter = 0;
		mWindowLayout.screenBrightness = mDefultBright;
		mWindow.setAttributes(mWindowLayout);
		return 0;
	}
}
