/*
 * Plays a wipe between pages, started only by taps and flicks, with wipeOffset in half-width units
 * running from ±2.0 to 0 in steps of 0.5 per frame. wipeState 2 is idle; onGestureEffect asks
 * pageListener for the page, sets state 0 (offset -2.0) or 1 (offset 2.0) and arms
 * rollbackRequested. updateBitmaps turns the armed request into drawing, and drawFrame steps the
 * offset, reports it in pixels and commits once it reaches 0, returning the state to 2. isBusy
 * spans an accepted gesture to its commit.
 */
package app.bl2d.render;

import app.bl2d.render.PageController2.PageMove;
import app.bl2d.render.EffectView.TouchAction;
import app.bl2d.render.EffectView.TransitionMode;
import app.util.LogUtil2;

import javax.microedition.khronos.opengles.GL11;

/**
 * ワイプ描画に関するクラス
 *
 */
public class WipeRenderer extends BaseRenderer {
	public final String tag = "BL2DWipeRenderer";
	public final String className = WipeRenderer.class.getSimpleName();
	/** ワイプステータス１ */
	private final int wipeStateOne = 1;
	/** ワイプステータス２ */
	private final int wipeStateTwo = 2;
	/** ワイプ向きステータス0 */
	private final int wipeDirectionZero = 0;
	/** ワイプ向きステータス１ */
	private final int wipeDirectionOne = 1;
	/** ワイプステータス初期値 */
	private final int wipeStateDefault = wipeStateTwo;
	/** ワイプのアニメーション中か否か */
	private boolean animating = false;
	/** ワイプのアニメーション要求が来ているか否か */
	private boolean rollbackRequested = false;
	/** ワイプの移動量 */
	private float wipeOffset = 0.0F;
	/** ワイプ向き */
	private int wipeDirection = 2;
	/** ワイプステータス */
	private int wipeState = wipeStateDefault;
	/** ワイプの描画実行可否を指定します */
	private boolean drawing = false;
	/** プロバイダ */
	private PageBuffer provider;
	/** 画面サイズ */
	private int surfaceWidth = 0;
	/** 画面サイズ */
	private int surfaceHeight = 0;

	public WipeRenderer(PageController2 controller) {
		super(controller);
	}

	/**
	 * ワイプのアニメーション処理
	 */
	private void drawAnimation() {
		LogUtil2.logDebug(tag + ":drawAnimation in");
		// Moves only while drawing. 0.5 steps are exact in binary, so ±2.0 lands on exactly 0
		// after four frames (-2.0, -1.5, -1.0, -0.5, 0.0), and no further frame is requested once
		// there.
		if (isDrawing()) {
			// State 0 rises toward 0; any other state falls toward 0.
			if (getWipeState() == 0) {
				addWipeOffset(0.5F);
				if (getWipeOffset() < 0.0F) {
					pageListener.render();
				} else {
					wipeOffset = 0.0F;
				}
			} else {
				addWipeOffset(-0.5F);
				if (getWipeOffset() > 0.0F) {
					pageListener.render();
				} else {
					wipeOffset = 0.0F;
				}
			}
		}
		LogUtil2.logDebug(tag + ":drawAnimation out");
	}

	/**
	 * アニメーション状態かどうかを返します
	 */
	private boolean isAnimating() {
		return animating;
	}

	/**
	 * ワイプの移動量取得
	 */
	private float getWipeOffset() {
		return wipeOffset;
	}

	/**
	 * 画面更新後の処理
	 */
	private void setLastMoveSettings() {
		LogUtil2.logDebug(tag + ":setLastMoveSettings in");
		wipeOffset = 0.0F;
		DebugLog.debug(className,"setLastMoveSettings");
		pageListener.pageChange(PageMove.EBLPageMovedCommit);
		// Clearing drawing ends the busy period.
		setDrawing(false);
		LogUtil2.logDebug(tag + ":setLastMoveSettings out");
	}

	/**
	 * ワイプの移動量設定
	 */
	private void addWipeOffset(float offset) {
		wipeOffset += offset;
	}

	@Override
	public synchronized void drawFrame(GL11 gl) {
		LogUtil2.logDebug(tag + ":onDrawFrame in");
		// animating carries the adapter's enabled value; while true, frames are skipped entirely.
		if (isAnimating()) {
			LogUtil2.logDebug("OnResumeSettingChanged");
			LogUtil2.logDebug(tag + ":onDrawFrame out");
			return;
		}
		drawAnimation();

		// Pixel distance: offset -1.5 on an 800 px surface gives -600. The first boolean is true
		// for state 0, the second tells whether a wipe is drawing; when not drawing 0 is reported.
		float moveDist = getWipeOffset() * (surfaceWidth / 2.0F);
		if (getWipeState() == 0) {
			if (isDrawing()) {
				slideCallback.onScrollChanged(moveDist, 0.0F,
						true,true);
			} else {
				slideCallback.onScrollChanged(0.0F, 0.0F,
						true,false);
			}
		} else {
			if (isDrawing()) {
				slideCallback.onScrollChanged(moveDist, 0.0F,
						false,true);
			} else {
				slideCallback.onScrollChanged(0.0F, 0.0F,
						false,false);
			}
		}


		// The commit fires on the frame the offset reaches 0 and state 2 keeps it to once; an
		// armed wipe still sits at ±2.0 before updateBitmaps starts it, so it is not committed
		// early.
		if (getWipeState() == 0) {
			if (getWipeOffset() == 0.0F) {
				setWipeState(wipeStateTwo);
				setLastMoveSettings();

			}
		} else if (getWipeState() == wipeStateOne) {
			if (getWipeOffset() == 0.0F) {
				setWipeState(wipeStateTwo);
				setLastMoveSettings();
			}
		}

		LogUtil2.logDebug(tag + ":onDrawFrame out");
	}
	/**
	 * 画面サイズ変更時の処理
	 */
	@Override
	public void resize(GL11 gl, int width, int height) {
		LogUtil2.logDebug(tag + ":onSurfaceChanged in");
		// Runs when either width or height changes. A wipe in progress is dropped without a commit.
		if (surfaceWidth != width || surfaceHeight != height) {

			// A zero or negative height becomes 1, so the height check in updateBitmaps passes.
			if (height <= 0) {
				height = 1;
			}

			setDrawing(false);
			setWipeState(wipeStateDefault);
			rollbackRequested = false;

			surfaceWidth = width;
			surfaceHeight = height;
			LogUtil2.logDebug(tag + ":onSurfaceChanged out");
		}
	}
	/**
	 * ビューサイズ変更時の処理
	 */
	@Override
	public void setViewSize(int width, int height){
		resize(null, width, height);

	}
	/**
	 * ワイプのキャンセル処理
	 */
	public void cancel() {
		LogUtil2.logForced(tag + ":cancel");
		// Also zeroes the offset; pageListener is not told.
		wipeOffset = 0.0F;
		setDrawing(false);
		setWipeState(wipeStateDefault);
		rollbackRequested = false;
	}

	/**
	 * ワイプの描画状態かどうかを返します
	 */
	public boolean isDrawing() {
		return drawing;
	}

	/**
	 * ワイプの向きを返します
	 */
	public int getWipeDirection() {
		return wipeDirection;
	}

	/**
	 * ワイプの状態を返します
	 */
	public int getWipeState() {
		return wipeState;
	}

	/**
	 * ビジー状態か否かを取得する
	 * @return ビジーの場合は真
	 */
	public boolean isBusy() {
		return rollbackRequested || isDrawing();
	}

	public void setDrawing(boolean flag) {
		drawing = flag;
	}

	public void setAnimating(boolean flag) {
		animating = flag;
	}

	public void setProvider(PageBuffer pagebuffer){
		LogUtil2.logDebug(tag + ":setProvider in");
		provider = pagebuffer;
		LogUtil2.logDebug(tag + ":setProvider out");
	}

	public void setSurfaceHeight(TransitionMode transitionmode, int width, int height) {
		// Only the height argument is kept, as the wipe direction value.
		wipeDirection = height;
	}

	public void setWipeState(int flag) {
		wipeState = flag;
	}

	public void onGestureEffect(TouchAction ptrTouchGesture) {
		LogUtil2.logDebug(tag + ":touchGestureEffect in");
		// Gestures are taken only when nothing is armed or drawing and the state is 2.
		if (!rollbackRequested && !isDrawing()) {
			// With direction 1, a right tap or left flick requests EBLPageMovedUp and starts state
			// 1 at 2.0, a left tap or right flick requests EBLPageMovedDown and starts state 0 at
			// -2.0; other directions swap the two PageMove values. A refused page change leaves
			// everything idle.
			if (getWipeDirection() == wipeDirectionOne) {
				if (getWipeState() == wipeStateTwo) {
					if (ptrTouchGesture == TouchAction.EBLRightSingleTap || ptrTouchGesture == TouchAction.EBLLeftFlick) {
						DebugLog.trace(className,"touchGestureEffect");
						if (pageListener.pageChange(PageMove.EBLPageMovedUp)) {
							setWipeState(wipeStateOne);
							wipeOffset = 2.0F;
							rollbackRequested = true;
						}
					} else if (ptrTouchGesture == TouchAction.EBLLeftSingleTap || ptrTouchGesture == TouchAction.EBLRightFlick) {
						DebugLog.trace(className,"touchGestureEffect");
						if (pageListener.pageChange(PageMove.EBLPageMovedDown)) {
							setWipeState(0);
							wipeOffset = -2.0F;
							rollbackRequested = true;
						}
					}
				}
			} else if (getWipeState() == wipeStateTwo) {
				if (ptrTouchGesture == TouchAction.EBLRightSingleTap || ptrTouchGesture == TouchAction.EBLLeftFlick) {
					DebugLog.trace(className,"touchGestureEffect");
					if (pageListener.pageChange(PageMove.EBLPageMovedDown)) {
						setWipeState(wipeStateOne);
						wipeOffset = 2.0F;
						rollbackRequested = true;
					}
				} else if (ptrTouchGesture == TouchAction.EBLLeftSingleTap || ptrTouchGesture == TouchAction.EBLRightFlick) {
					DebugLog.trace(className,"touchGestureEffect");
					if (pageListener.pageChange(PageMove.EBLPageMovedUp)) {
						setWipeState(0);
						wipeOffset = -2.0F;
						rollbackRequested = true;
					}
				}
			}
			LogUtil2.logDebug(tag + ":touchGestureEffect out");
			return;
		} else {
			LogUtil2.logDebug(tag + ":touchGestureEffect out");
			return;
		}
	}

	public void updateBitmaps() {
		LogUtil2.logDebug(tag + ":updateBitmaps in");
		// Nothing starts until a page source and a positive size are known; an armed request then
		// becomes a running wipe with one frame requested.
		if (provider == null || surfaceWidth <= 0 || surfaceHeight <= 0) {
			return;
		}
		if (rollbackRequested) {
			rollbackRequested = false;
			setDrawing(true);
			pageListener.render();
		}
		LogUtil2.logDebug(tag + ":updateBitmaps out");
	}

}
