/*
 * Service that lays a full-screen, touch-through color overlay window over other apps and exposes
 * it to clients through an INightmodeService binder. onCreate prepares the window parameters and
 * the WindowManager. showFilter adds one NightmodeView, setFilterColor changes its stored color,
 * invalidate redraws it, and hideFilter or onDestroy removes it. The mView field is the shared
 * state: null means no overlay is shown.
 */
package jp.telbevo.reader.service.nightmode;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

public class NightmodeService extends Service {
	/**
	 * Window-level opacity applied on top of the ARGB the view draws; a drawn alpha of 200 ends up
	 * near 160 of 255.
	 */
	private static final float NIGHT_MODE_ALPHA = 0.8f;

	private WindowManager.LayoutParams mParams;
	private WindowManager mWindowManager;
	private NightmodeView mView = null;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding succeeds only when the Intent action is the interface's fully qualified class
		// name; any other action gets null.
		if (INightmodeService.class.getName().equals(intent.getAction())) {
			return this.nightmodeSerciceIf;
		} else {
			return null;
		}
	}

	@Override
	public void onCreate() {
		// From API 26 overlays must use TYPE_APPLICATION_OVERLAY; older releases use
		// TYPE_SYSTEM_OVERLAY. FLAG_NOT_TOUCHABLE lets touches pass to the windows below.
		if (Build.VERSION.SDK_INT >= 26) {
			mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, PixelFormat.TRANSLUCENT);
		} else {
			mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, PixelFormat.TRANSLUCENT);
		}
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			// Removal failures, such as when no overlay was added, are ignored so destruction
			// always completes.
			windowManager.removeView(mView);
		} catch (Exception e) {
		}
		mView = null;
	}

	public void addNightmodeView(int alpha, int red, int green, int blue) {
		// A second showFilter while an overlay exists is ignored, including its colors; use
		// setFilterColor to change them.
		if (mView != null) {
			return;
		}
		this.mView = new NightmodeView(this, alpha, red, green, blue);
		mParams.alpha = NIGHT_MODE_ALPHA;
		this.mWindowManager.addView(mView, mParams);
	}

	public void removeNightmodeView() {
		try {
			this.mWindowManager.removeView(mView);
		} catch (Exception e) {
			// If removal throws, mView is left as it was.
			return;
		}
		this.mView = null;
	}

	private INightmodeService.Stub nightmodeSerciceIf = new INightmodeService.Stub() {
		@Override
		public void showFilter(int alpha, int red, int green, int blue) {
			addNightmodeView(alpha, red, green, blue);
		}

		@Override
		public void hideFilter() {
			removeNightmodeView();
		}

		@Override
		public void invalidate() {
			if (mView != null) {
				mView.invalidate();
			}
		}

		@Override
		public void setFilterColor(int alpha, int red, int green, int blue) {
			// Only stores the values; the overlay keeps its old color until invalidate is called.
			if (mView != null) {
				mView.setCanvasColor(alpha, red, green, blue);
			}
		}
	};

	private class NightmodeView extends View {
		int mAlpha;
		int mRed;
		int mGreen;
		int mBlue;

		public NightmodeView(Context context, int alpha, int red, int green, int blue) {
			super(context);
			this.mAlpha = alpha;
			this. mRed = red;
			this. mGreen = green;
			this.mBlue = blue;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawARGB(mAlpha, mRed, mGreen, mBlue);
		}

		public void setCanvasColor(int alpha, int red, int green, int blue) {
			this.mAlpha = alpha;
			this.mRed = red;
			this.mGreen = green;
			this.mBlue = blue;
		}
	}
}
