/*
 * Fades one page's view out over 800 ms and back in over 600 ms around a page switch. startFadeOut
 * plays the fade-out; when it ends, onAnimationEnd asks the BSFragmentViewPager to select this
 * object's page and passes itself as the PageIndexListener, so the pager's onPageSelected callback
 * plays the fade-in. Both animations report back to this class, which forwards their starts and
 * ends to an optional ShelfEventListener.
 */
package jp.telbevo.reader.shelf;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * ページの切り替えをフェードさせるクラス.
 */
public class FadeAnimator  implements Animation.AnimationListener, BSFragmentViewPager.PageIndexListener {
	/*** メンバ変数 ***/
	private BSFragmentViewPager viewPager; 	// ViewPager
	private AlphaAnimation fadeOut;	// フェードアウト用のアニメーション
	private AlphaAnimation fadeIn;	// フェードイン用のアニメーション
	private View view;				// 対象となるView
	private int page;				// ViewPager上でのこのViewの位置
	private ShelfEventListener listener;	// Animationの開始/終了を通知するリスナ

	/**
	 * コンストラクタ.
	 * @param view
	 * @param viewPager
	 * @param page
	 */
	public FadeAnimator(View view, BSFragmentViewPager viewPager, int page) {
		this.view = view;
		this.viewPager = viewPager;
		this.page = page;
		this.fadeOut = new AlphaAnimation(1.0f, 0.0f);
		this.fadeOut.setAnimationListener(this);
		this.fadeOut.setDuration(800);
		// Keeps the view at alpha 0 after the fade-out finishes, so it stays hidden until the
		// pager calls back and the fade-in starts.
		this.fadeOut.setFillAfter(true);
		this.fadeIn = new AlphaAnimation(0.0f, 1.0f);
		this.fadeIn.setDuration(600);
		this.fadeIn.setAnimationListener(this);
		// Start and end events are dropped until setListener is called.
		this.listener = null;
	}

	/**
	 * Animation終了時のリスナ通知.
	 * @param animation Animation
	 */
	private void dispatchAnimationEnd(final Animation animation) {
		if (this.listener != null) {
			if (this.fadeOut.equals(animation)) {
				this.listener.onFadeOutEnd();
			} else if (this.fadeIn.equals(animation)) {
				this.listener.onFadeInEnd();
			}
		}
	}

	/**
	 * Animation開始時のリスナ通知.
	 * @param animation Animation
	 */
	private void dispatchAnimationStart(final Animation animation) {
		if (this.listener != null) {
			if (this.fadeOut.equals(animation)) {
				this.listener.onFadeOutStart();
			} else if (this.fadeIn.equals(animation)) {
				this.listener.onFadeInStart();
			}
		}
	}

	/**
	 * ViewがpageにSelectされた時の処理.
	 */
	@Override
	public void onPageSelected(int page) {
		// The page argument is not compared with the stored page; every callback starts the
		// fade-in.
		this.view.startAnimation(this.fadeIn);
	}

	/**
	 * FadeAnimationの開始.
	 */
	public void startFadeOut() {
		this.view.startAnimation(this.fadeOut);
	}

	/**
	 * Animationリスナ登録.
	 * @param lsnr ShelfEventListener
	 */
	public void setListener(final ShelfEventListener lsnr) {
		this.listener = lsnr;
	}

	/**
	 * Animation終了時の処理.
	 * @param animation Animation
	 */
	@Override
	public void onAnimationEnd(final Animation animation) {
		if (animation == this.fadeOut) {
			this.viewPager.selectPage(this.page, this);
		}
		// Runs after selectPage, so the listener's onFadeOutEnd comes after the pager was asked to
		// switch.
		dispatchAnimationEnd(animation);
	}

	/**
	 * Animation繰り返し時の処理.
	 */
	@Override
	public void onAnimationRepeat(final Animation animation) {}

	/**
	 * Animation開始時の処理.
	 * @param animation Animation
	 */
	@Override
	public void onAnimationStart(final Animation animation) {
		dispatchAnimationStart(animation);
	}

}
