package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 *
 * 縦スクロール用ScrollView
 *
 */
public class VerticalScroll extends ScrollView {

	private OnScrollListener mScrollListener = null;

	private boolean doPostInvalidate = false;

	private boolean doFling = false;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public VerticalScroll(Context context) {
		super(context);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 */
	public VerticalScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void computeScroll() {
		// Cleared before super. If scrolling continues, super posts an invalidate and sets the
		// flag again.
		this.doPostInvalidate = false;
		super.computeScroll();

		// スクロールがアイドル状態になったことをリスナに通知
		if (!doPostInvalidate) {
			// IDLE is reported on every computeScroll that posts no invalidate, so the listener
			// can get it repeatedly.
			doFling = false;
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(this,
						OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	}

	@Override
	public void fling(int velocityY) {
		// フリングを開始したことをリスナに通知
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(this,
					OnScrollListener.SCROLL_STATE_FLING);
		}
		// Set so that scroll changes during a fling are not reported as touch scrolling.
		doFling = true;
		super.fling(velocityY);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Every scroll change outside a fling is reported as TOUCH_SCROLL, including ones not made
		// by touch.
		if(!doFling) {
			if (mScrollListener != null) {
				mScrollListener.onScrollStateChanged(this,
						OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public void postInvalidate() {
		this.doPostInvalidate = true;
		super.postInvalidate();
	}

	/**
	 * スクロールイベントリスナーを設定する
	 * 
	 * @param l
	 *            OnScrollListener
	 */
	public void setOnScrollListener(OnScrollListener l) {
		// Passing null stops all notifications.
		mScrollListener = l;
	}

	/**
	 * スクロールのイベントリスナーを扱うインタフェース。
	 */
	public interface OnScrollListener {
		/**
		 * スクロールの状態。
		 */
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		/**
		 * スクロールの状態を通知する。
		 * 
		 * @param view
		 *            The view whose scroll state is being reported
		 * @param scrollState
		 *            The current scroll state. One of
		 *            {@link #SCROLL_STATE_IDLE},
		 *            {@link #SCROLL_STATE_TOUCH_SCROLL} or
		 *            {@link #SCROLL_STATE_FLING}.
		 */
		void onScrollStateChanged(View view, int scrollState);
	}
}
