package jp.co.welrirel.android.xmdf.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * [XMDF] HorizontalScrollView 拡張クラス<br>
 * 
 */
public class HorizonScroll extends HorizontalScrollView {
	/**
	 * スクロールリスナ
	 */
	private VerticalScroll.OnScrollListener mScrollListener = null;

	/**
	 * postInvalidateを呼ばれたか
	 */
	private boolean doPostInvalidate = false;

	/**
	 * フリングか
	 */
	private boolean doFling = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public HorizonScroll(Context context) {
		super(context);
		
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs AttributeSet
	 */
	public HorizonScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	/**
	 * The scroller is still running only while super.computeScroll() calls postInvalidate(). A
	 * pass without that call means scrolling has stopped, so state 0 is reported and the fling
	 * flag is cleared. This repeats on every such pass, so the listener can receive 0 more than
	 * once.
	 */
	@Override
	public void computeScroll() {
		// スクロール処理中は computeScroll の中で postInvalidate が呼ばれるので
		// フラグを記録してチェックし、
		// postInvalidate が呼ばれなければスクロールは終了しているということである
		
		// postInvalidate呼び出し前にフラグをOffにする
		doPostInvalidate = false;

		// 本来のスクロール処理実態
		super.computeScroll();
		
		// 本来のスクロール処理が完全に終了しているかチェック
		if(doPostInvalidate == false) {
			// スクロール終了時の処理（0: 停止状態）
			doFling = false;
			if( null != mScrollListener ){
				mScrollListener.onScrollStateChanged(this, 0);
			}
		}	
	}

	
	@Override
	public void fling(int velocityX) {
		// flingによる強制スクロール開始時
		
		// ドラッグ状態と区別する為フリング状態に変更（2: フリング）
		if( null != mScrollListener ){
			// State 2 is reported and doFling is set before super.fling(), so the onScrollChanged
			// calls the fling causes do not report drag.
			mScrollListener.onScrollStateChanged(this, 2);
		}
		doFling = true;
		
		// 本来の処理実態
		super.fling(velocityX);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// onScrollChangedが呼ばれている間は移動中とみなす
		
		// flingによる処理中で無いときだけdragと判断
		if( !doFling){
			// フリング状態と区別する為ドラッグ状態に変更（1: ドラッグ）
			if( null != mScrollListener ){
				// Reported on every position change outside a fling, so the listener gets 1
				// repeatedly during a drag.
				mScrollListener.onScrollStateChanged(this, 1);
			}
		}
		
		// 本来の処理実態
		super.onScrollChanged(l, t, oldl, oldt);
	}

	
	/**
	 * The flag must be set before the call so the surrounding computeScroll pass can see it.
	 */
	@Override
	public void postInvalidate() {
		// 本来のスクロール処理が行われているとみなす
		doPostInvalidate = true;
		
		// 本来の処理実態
		super.postInvalidate();
	}

	/**
	 * スクロールの状態変化通知
	 * @param l オブジェクト
	 */
	public void setOnScrollListener(VerticalScroll.OnScrollListener l) {
		mScrollListener = l;		
	}

}
