/*
 * Drives a horizontal page slide from touches and gestures, keeping the slide as an offset in half
 * surface widths (a full-width drag is 2.0) and reporting it in pixels through
 * slideCallback.onScrollChanged. updateView and onGestureEffect pick a direction, ask pageListener
 * for the neighbouring page and leave a request code in drawCount. updateBitmaps turns that code
 * into the animating, rollingBack or pendingRollback flags. drawFrame then steps drawAnimation
 * once per frame until the offset reaches ±2.0 and the move is committed, or returns to 0 and is
 * cancelled. updateView, onGestureEffect and drawFrame are synchronized on this instance, and the
 * adapter takes the same lock to change the page source.
 */
package app.bl2d.render;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.bl2d.render.PageController2.PageMove;
import app.bl2d.render.EffectView.TouchAction;
import app.bl2d.render.EffectView.TransitionMode;
import app.util.LogUtil2;

import javax.microedition.khronos.opengles.GL11;

public class SlideRenderer extends BaseRenderer {
	public final String tag = "BL2DSlideRenderer";
	public final String className = SlideRenderer.class.getSimpleName();
	/**
	 * Direction codes as updateView sets them from the drag sign: 0 (dirNone) is a rightward
	 * slide, 1 (dirLeft) a leftward one, and -1 (dirUnset) means no slide. The option value 2
	 * (dirTwo) swaps which PageMove each direction requests.
	 */
	public final int dirOne = 1;
	public final int dirTwo = 2;
	public final int dirNone = 0;
	public final int dirLeft = dirOne;
	public final int dirUnset = -1;
	/**
	 * Set when a move is committed; drawFrame swaps p1 and p2 once the direction is unset, then
	 * clears it.
	 */
	public boolean lastMovePending = false;
	/** ジェスチャ処理 */
	private GestureDetector gestureDetector;
	/**
	 * Last flick direction seen by onFling; ACTION_UP reads it and resets it to EBLNone when the
	 * detector reports a fling.
	 */
	private TouchAction ptrTouchGesture = TouchAction.EBLNone;
	/**
	 * True once a press is accepted as the start of a drag; ACTION_MOVE and ACTION_UP do nothing
	 * useful without it.
	 */
	private boolean downFlag = false;
	private boolean resumeSettingChanged = false;

	/**
	 * True from an accepted page change until updateBitmaps acts on drawCount; meanwhile
	 * updateView only tracks touchX.
	 */
	private boolean moveStarted = false;
	/**
	 * Request code read by updateBitmaps: 1 drag started, 2 finish the slide, 3 roll it back, 0
	 * idle.
	 */
	private int drawCount = 0;
	/**
	 * Time of an ACTION_DOWN that arrived while a slide was still running, used by the 2000 ms
	 * rule in ACTION_MOVE.
	 */
	private long downTime = 0;
	/**
	 * Set by onDoubleTap so updateView ends the detector's gesture with a synthetic ACTION_UP.
	 */
	private boolean downSkip = false;
	/** 入れ替え用テクスチャ１ */
	private SlideTexture p1;
	/** 入れ替え用テクスチャ２ */
	private SlideTexture p2;
	/** オフセット量 */
	public float offset;

	private float addOffset(float value) {
		offset += value;
		return offset;
	}

	/**
	 * onFling returns true, so on ACTION_UP the detector's result tells updateView that a fling
	 * was seen.
	 */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onDoubleTap(MotionEvent motionevent) {
			downSkip = true;
			return false;
		}

		public boolean onFling(MotionEvent motionevent1, MotionEvent motionevent2, float f, float f1) {
			// Only the sign of the X velocity counts; a zero velocity leaves the previous value.
			if (f > 0.0F){
				ptrTouchGesture = TouchAction.EBLRightFlick;
			}else if (f < 0.0F){
				ptrTouchGesture = TouchAction.EBLLeftFlick;
			}
			return true;
		}
	};
	/** 左右どららかにスライドしているかチェックします。未スライドの場合は未定(-1)のまま */
	public int moveDirection = dirUnset;
	/** 画面サイズ */
	public int surfaceHeight = dirTwo;
	/** 左右スライドのロールバックするか否か */
	public boolean pendingRollback = false;
	/** 左右スライドのアニメーションするか否か */
	public boolean pendingLeftSlide = false;
	/** 左右スライドのアニメーションするか否か */
	public boolean animating = false;
	/** 戻るアニメーション */
	public boolean rollingBack = false;
	/** 移動目標量 */
	public float targetOffset;
	/** タッチのX座標値 */
	private float touchX;
	/** タッチを押した瞬間のX座標値 */
	private float touchDownX = 0.0F;
	/** 現在のオフセット */
	public float currentOffset;
	/** 画面のサイズ */
	private int surfaceWidth = 0;
	/**
	 * drawFrame reports offsets only while this is non-null.
	 */
	public PageBuffer provider;

	public SlideRenderer(PageController2 controller) {
		super(controller);
		gestureDetector = new GestureDetector(gestureListener);
	}

	private boolean isResumeSettingChanged() {
		return resumeSettingChanged;
	}

	/**
	 * 画面移動後のパラメータ設定
	 */
	private void applyLastMoveSettings() {
		LogUtil2.logDebug(tag + ":setLastMoveSettings in");
		DebugLog.debug(className,"setLastMoveSettings");
		// Reached from drawFrame once the offset sits at ±2.0; setting lastMovePending together
		// with direction -1 lets the end of the same drawFrame zero offset and swap p1 and p2.
		pageListener.pageChange(PageMove.EBLPageMovedCommit);
		lastMovePending = true;
		setSlideDirection(-1);
		setAnimating(false);
		drawCount = 0;
		setRollbackRequested(false);
		LogUtil2.logDebug(tag + ":setLastMoveSettings out");
	}

	/**
	 * サーフェスの向きとサイズを設定
	 * @param transitionmode
	 * @param width
	 * @param height
     */
	public void setSurfaceHeight(TransitionMode transitionmode, int width, int height) {
		// Only the height argument is kept, as the option value compared with 2 elsewhere.
		surfaceHeight = height;
	}

	/**
	 * タッチイベント処理
	 * @param view
	 * @param motionevent
	 */
	public boolean onTouchEvent(View view, MotionEvent motionevent) {
		LogUtil2.logDebug(tag + ":touchEvent in");
		updateView(motionevent, motionevent.getX(), motionevent.getY());
		LogUtil2.logDebug(tag + ":touchEvent out");
		return true;
	}

	/**
	 * ジェスチャーイベント処理
	 * @param ptrTouchGesture
	 */
	public synchronized void onGestureEffect(TouchAction ptrTouchGesture) {
		LogUtil2.logDebug(tag + ":touchGestureEffect in");
		// Any slide, animation or pending rollback blocks taps and flicks, so the code below runs
		// only from idle with direction -1.
		if (isBusy()) {
			return;
		}

		int direction = getSlideDirection2();
		int pageOrientation = getOption();
		setRollbackRequested(false);

		if (direction == dirUnset) {
			if (ptrTouchGesture == TouchAction.EBLRightSingleTap || ptrTouchGesture == TouchAction.EBLLeftFlick) {
				DebugLog.trace(className,"touchGestureEffect");
				// Under option 2 this gesture requests EBLPageMovedDown, otherwise EBLPageMovedUp;
				// if pageListener refuses, nothing changes.
				if (pageOrientation == dirTwo) {
					if (!pageListener.pageChange(PageMove.EBLPageMovedDown)) {
						LogUtil2.logDebug(tag + ":touchGestureEffect out");
						return;
					}
				} else {
					if (!pageListener.pageChange(PageMove.EBLPageMovedUp)) {
						LogUtil2.logDebug(tag + ":touchGestureEffect out");
						return;
					}
				}
				// A tap or flick skips the drag phase: drawCount 2 makes updateBitmaps animate
				// straight to completion from offset 0.
				this.offset = 0.0F;
				setSlideDirection(dirLeft);
				moveStarted = true;
				drawCount = 2;
			} else if (ptrTouchGesture == TouchAction.EBLLeftSingleTap || ptrTouchGesture == TouchAction.EBLRightFlick) {
				DebugLog.trace(className,"touchGestureEffect");
				if (pageOrientation == dirTwo) {
					if (!pageListener.pageChange(PageMove.EBLPageMovedUp)) {
						LogUtil2.logDebug(tag + ":touchGestureEffect out");
						return;
					}
				} else {
					if (!pageListener.pageChange(PageMove.EBLPageMovedDown)) {
						LogUtil2.logDebug(tag + ":touchGestureEffect out");
						return;
					}
				}
				this.offset = 0.0F;
				setSlideDirection(dirNone);
				moveStarted = true;
				drawCount = 2;
			}

		}
		LogUtil2.logDebug(tag + ":touchGestureEffect out");
	}

	/**
	 * テクスチャ更新
	 */
	public void updateBitmaps() {
		LogUtil2.logDebug(tag + ":updateBitmaps in");
		// 描画スタート
		if (drawCount == 1){
			if (getSlideDirection2() != dirUnset) {
				moveStarted = false;
				setRollbackRequested(true);
				if (getSlideDirection2() == dirNone){
					slideCallback.onScrollChanged(initMoveToPostion(touchX), 0.0F,
							true,isRollbackRequested());
				}else{
					slideCallback.onScrollChanged(initMoveToPostion(touchX), 0.0F,
							false,isRollbackRequested());
				}

			}
		} else if (drawCount == 2 || isAnimating()) {
			moveStarted = false;
			setRollingBack(false);
			setAnimating(true);
			setPendingLeftSlide(false);
			setRollbackRequested(true);
			pageListener.render();
		} else if (drawCount == 3 || isRollingBack()) {
			moveStarted = false;
			setRollingBack(true);
			setAnimating(false);
			setPendingLeftSlide(false);
			setRollbackRequested(true);
			pageListener.render();
		}
		LogUtil2.logDebug(tag + ":updateBitmaps out");
	}

	/**
	 * アクションイベント処理
	 * @param motionEvent
	 * @param eventX
	 * @param eventY
	 */
	public synchronized void updateView(MotionEvent motionEvent, float eventX, float eventY) {
		LogUtil2.logDebug(tag + ":updateView in");
		boolean flag;
		int action = motionEvent.getAction();
		// The detector sees every event first; on ACTION_UP its result is true when onFling fired.
		flag = this.gestureDetector.onTouchEvent(motionEvent);
		if (downSkip) {
			// After a double tap, feed the detector an ACTION_UP (action 1) so it drops its
			// gesture, restore the real action for the code below, and drop the press.
			int savedAction = motionEvent.getAction();
			motionEvent.setAction(1);
			this.gestureDetector.onTouchEvent(motionEvent);
			motionEvent.setAction(savedAction);
			downSkip = false;
			downFlag = false;
		}

		// While a drag is being handed to updateBitmaps or an animation runs, events neither start
		// nor end a slide: touchX follows the finger and a new press is timestamped.
		if ((moveStarted && action != 1) || isRollingBack() || isAnimating()) {
			if (moveStarted) {
				touchX = eventX;
			}
			LogUtil2.logDebug("RollbackStatus:" + rollingBack);
			LogUtil2.logDebug("AnimationStatus:" + animating);
			LogUtil2.logDebug(tag + ":updateView out");
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				downTime = System.currentTimeMillis();
				touchDownX = eventX;
			}
			return;
		}

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				LogUtil2.logDebug("motionEvent : ACTION_DOWN");
				this.offset = 0.0F;
				this.touchDownX = eventX;
				downFlag = true;
				break;
			case MotionEvent.ACTION_MOVE:
				LogUtil2.logDebug("motionEvent : ACTION_MOVE");
				// No accepted press: a move within 2000 ms of a press seen during an animation
				// revives it. With downTime still 0 the difference is far above 2000, so the move
				// is dropped.
				if (!downFlag) {
					LogUtil2.logDebug("downflg == false");
					LogUtil2.logDebug(tag + ":updateView out");
					if ((float) (System.currentTimeMillis() - this.downTime) < 2000F) {
						downFlag = true;
					}else{
						return;
					}

				}
				touchX = eventX;
				// A slide starts only after more than 10 px of travel from touchDownX. Example:
				// down at 100, move to 115 starts a rightward slide; 105 does not.
				if (getSlideDirection2() == dirUnset && Math.abs(touchDownX - touchX) > 10.0F) {
					if (touchX > touchDownX) {
						DebugLog.trace(className,"updateView");
						if (getOption() == dirTwo) {
							// Success records drawCount 1 and the target offset for updateBitmaps;
							// refusal clears downFlag.
							if (pageListener.pageChange(PageMove.EBLPageMovedUp)) {
								moveStarted = true;
								drawCount = 1;
								setSlideDirection(dirNone);
								initMoveEndPostion(touchX);
							} else {
								downFlag = false;
							}
						} else {
							if (pageListener.pageChange(PageMove.EBLPageMovedDown)) {
								moveStarted = true;
								drawCount = 1;
								setSlideDirection(dirNone);
								initMoveEndPostion(touchX);
							} else {
								downFlag = false;
							}
						}
					} else {
						// Leftward drag mirrors the rightward case with dirLeft and the opposite
						// PageMove values.
						DebugLog.trace(className,"updateView");
						if (getOption() == dirTwo) {
							if (pageListener.pageChange(PageMove.EBLPageMovedDown)) {
								moveStarted = true;
								drawCount = 1;
								setSlideDirection(dirLeft);
								initMoveEndPostion(touchX);
							} else {
								downFlag = false;
							}
						} else {
							if (pageListener.pageChange(PageMove.EBLPageMovedUp)) {
								moveStarted = true;
								drawCount = 1;
								setSlideDirection(dirLeft);
								initMoveEndPostion(touchX);
							} else {
								downFlag = false;
							}
						}
					}
				}
				// initMoveEndPostion returns 0 in every case, so this branch runs whenever
				// pendingLeftSlide is set and refreshes targetOffset instead of offset.
				if (isPendingLeftSlide() && initMoveEndPostion(touchX) == 0) {
					initMoveEndPostion(touchX);
					return;
				} else {
					// Set by updateBitmaps once the drag has started; only then does each move
					// recompute offset from the finger and report it with the event's Y.
					if (isRollbackRequested()) {
						if (getSlideDirection2() == dirNone){
							slideCallback.onScrollChanged(initMoveToPostion(touchX), eventY,
									true,isRollbackRequested());
						}else{
							slideCallback.onScrollChanged(initMoveToPostion(touchX), eventY,
									false,isRollbackRequested());
						}

					}
				}
				break;
			case MotionEvent.ACTION_UP:
				LogUtil2.logDebug("motionEvent : ACTION_UP");
				// A release with no accepted press or no direction ends the gesture without
				// animating.
				if (!downFlag || getSlideDirection2() == dirUnset) {
					LogUtil2.logDebug("downflg == false || getSlideDirection() == MOVE_NONE");
					LogUtil2.logDebug(tag + ":updateView out");
					downFlag = false;
					return;
				}

				downFlag = false;

				int direction = getSlideDirection2();
				boolean rollbackRequested = isRollbackRequested();
				// A fling decides by direction alone: against the slide rolls back (drawCount 3),
				// along it completes (drawCount 2). If pendingRollback or pendingLeftSlide is set,
				// the flag is set and a frame requested at once; otherwise updateBitmaps acts on
				// drawCount later.
				if (flag) {

					if (((direction == dirNone && ptrTouchGesture == TouchAction.EBLLeftFlick) || (direction == dirLeft && ptrTouchGesture == TouchAction.EBLRightFlick))) {
						if (!rollbackRequested && !isPendingLeftSlide()) {
							drawCount = 3;
						} else {
							setRollingBack(true);
							setAnimating(false);
							setPendingLeftSlide(false);
							drawCount = 3;
							pageListener.render();
						}
					} else if (((direction == dirNone && ptrTouchGesture == TouchAction.EBLRightFlick) || (direction == dirLeft && ptrTouchGesture == TouchAction.EBLLeftFlick))) {
						if (!rollbackRequested && !isPendingLeftSlide()) {
							drawCount = 2;
						} else {
							setRollingBack(false);
							setAnimating(true);
							setPendingLeftSlide(false);
							drawCount = 2;
							pageListener.render();
						}
					} else {
						if (getSlideDirection2() == dirUnset) {
							drawCount = 0;
							setRollbackRequested(false);
							setRollingBack(false);
							setAnimating(false);
							setPendingLeftSlide(false);
						}
					}
					ptrTouchGesture = TouchAction.EBLNone;
				} else {
					// Without a fling, completing needs at least half the surface width, |offset|
					// >= 1.0. Example: width 1000, a 600 px rightward drag gives 1.2 and
					// completes; 400 px gives 0.8 and rolls back.
					if (((direction == dirNone && this.offset >= 1.0F) || (direction == dirLeft && this.offset <= -1.0F))) {
						if (!rollbackRequested && !isPendingLeftSlide()) {
							drawCount = 2;
						} else {
							setRollingBack(false);
							setAnimating(true);
							setPendingLeftSlide(false);
							drawCount = 2;
							pageListener.render();
						}
					} else if (((direction == dirNone && this.offset < 1.0F) || (direction == dirLeft && this.offset > -1.0F))) {
						if (!rollbackRequested && !isPendingLeftSlide()) {
							drawCount = 3;
						} else {
							setRollingBack(true);
							setAnimating(false);
							setPendingLeftSlide(false);
							drawCount = 3;
							pageListener.render();
						}
					} else {
						if (getSlideDirection2() == dirUnset) {
							drawCount = 0;
							setRollbackRequested(false);
							setRollingBack(false);
							setAnimating(false);
							setPendingLeftSlide(false);
						}
					}
				}
				break;
		}

		LogUtil2.logDebug(tag + ":updateView out");
	}

	/**
	 * 描画処理
	 * @param gl
	 */
	@Override
	public synchronized void drawFrame(GL11 gl) {
		LogUtil2.logDebug(tag + ":onDrawFrame in");
		if (isResumeSettingChanged()) {
			LogUtil2.logDebug("OnResumeSettingChanged");
			LogUtil2.logDebug(tag + ":onDrawFrame out");
			return;
		}
		// currentOffset is refreshed only while a page source is set, then turned back into
		// pixels: offset 1.2 on a 1000 px surface reports 600.
		if (provider != null) {
			currentOffset = offset;
			final float moveDist = currentOffset * (surfaceWidth / 2.0F);
			if (getSlideDirection2() == dirNone){
				slideCallback.onScrollChanged(moveDist, 0.0F,
						true,isRollbackRequested());
			}else{
				slideCallback.onScrollChanged(moveDist, 0.0F,
					false,isRollbackRequested());
			}

		}


		// currentOffset predates this frame's drawAnimation step, so the commit lands one frame
		// after drawAnimation clamps offset to exactly 2.0 or -2.0; that clamp is what lets the
		// exact comparison match.
		if (isAnimating()) {

			if (moveDirection == dirNone) {
				if (currentOffset == 2.0F) {
					applyLastMoveSettings();
				}
			}else if (moveDirection == dirLeft) {
				if (currentOffset == -2.0F) {
					applyLastMoveSettings();
				}
			} else {
				// A completion with no direction is dropped without a commit.
				touchDownX = 0.0F;
				setSlideDirection(-1);
				setAnimating(false);
			}

		} else if (isPendingLeftSlide()) {
			if (moveDirection == dirNone) {
				if (currentOffset == targetOffset) {
					setPendingLeftSlide(false);
					setRollbackRequested(true);
				}
			}else if (moveDirection == dirLeft) {
				if (currentOffset == targetOffset) {
					setPendingLeftSlide(false);
					setRollbackRequested(true);
				}
			} else {
				touchDownX = 0.0F;
				setSlideDirection(-1);
				setAnimating(false);
				setPendingLeftSlide(false);
			}
		}
		drawAnimation();

		// ページ移動の終了
		if(getSlideDirection2() == dirUnset) {
			this.offset = 0.0F;
			if(lastMovePending) {
				//swap front and back textures
				SlideTexture temp = p1;
				p1 = p2;
				p2 = temp;
				lastMovePending = false;
			}
		}
		LogUtil2.logDebug(tag + ":onDrawFrame out");
	}
	/**
	 * サイズ変更処理
	 * @param gl
	 */
	@Override
	public void resize(GL11 gl, int width, int height) {
		LogUtil2.logDebug(tag + ":onSurfaceChanged in");
		// A size change mid-slide drops the slide state without calling pageChange; the next
		// drawFrame zeroes offset because the direction is now -1.
		if (isBusy()) {
			moveStarted = false;
			setRollingBack(false);
			setAnimating(false);
			setRollbackRequested(false);
			setSlideDirection(-1);
		}
		// surfaceWidth scales every offset/pixel conversion and stays 0 until this runs.
		this.surfaceWidth = width;
		LogUtil2.logDebug(tag + ":onSurfaceChanged out");
	}
	/**
	 * ビューサイズ変更時の処理
	 */
	@Override
	public void setViewSize(int width, int height){
		// resize does not read the GL argument.
		resize(null, width, height);

	}

	/**
	 * キャンセル処理
	 */
	public void cancel() {
		LogUtil2.logForced(tag + ":cancel");
		// Resets drag and animation state without notifying pageListener; pendingLeftSlide and
		// drawCount keep their values.
		this.offset = 0.0F;
		touchDownX = 0.0F;
		downFlag = false;
		moveStarted = false;
		setRollingBack(false);
		setAnimating(false);
		setRollbackRequested(false);
		setSlideDirection(-1);
	}


	/**
	 * アニメーション処理
	 */
	public void drawAnimation() {
		LogUtil2.logDebug(tag + ":drawAnimation in");
		// Rollback steps offset 0.4 toward 0 per frame; on reaching or passing it the move is
		// cancelled with EBLPageMovedCancel and the renderer goes idle. Example: 0.8 becomes 0.4,
		// then 0.0, cancelling on the second frame.
		if (isRollingBack()) {
			if (getSlideDirection2() == dirNone) {
				if (addOffset(-0.4F) <= 0.0F) {
					DebugLog.info(className,"drawAnimation");
					pageListener.pageChange(PageMove.EBLPageMovedCancel);
					this.offset = 0.0F;
					touchDownX = 0.0F;
					setSlideDirection(-1);
					setRollingBack(false);
					setRollbackRequested(false);
					drawCount = 0;
					pageListener.render();
				} else {
					pageListener.render();
				}
			} else if (getSlideDirection2() == dirLeft) {
				if (addOffset(0.4F) >= 0.0F) {
					DebugLog.info(className,"drawAnimation");
					pageListener.pageChange(PageMove.EBLPageMovedCancel);
					this.offset = 0.0F;
					touchDownX = 0.0F;
					setSlideDirection(-1);
					setRollingBack(false);
					setRollbackRequested(false);
					drawCount = 0;
					pageListener.render();
				} else {
					pageListener.render();
				}
			} else {
				// No direction: reset without notifying pageListener.
				this.offset = 0.0F;
				touchDownX = 0.0F;
				setSlideDirection(-1);
				setRollingBack(false);
				setRollbackRequested(false);
			}
		} else if (isAnimating()) {
			setRollingBack(false);
			if (getSlideDirection2() == dirNone) {
				if (addOffset(0.4F) >= 2.0F) {
					this.offset = 2.0F;
					pageListener.render();
				} else {
					pageListener.render();
				}
			} else if (addOffset(-0.4F) <= -2.0F) {
				this.offset = -2.0F;
				pageListener.render();
			} else {
				pageListener.render();
			}
		} else if (isPendingLeftSlide()) {
			setRollingBack(false);
			setAnimating(false);
			// Moves a tenth of targetOffset per frame and clamps onto it; target 0.5 from 0 gives
			// 0.05, 0.10 and so on, about ten frames.
			this.offset = (float) ((double) this.offset + 0.10000000000000001D * (double) targetOffset);
			if (getSlideDirection2() == dirNone) {
				if (this.offset >= targetOffset) {
					this.offset = targetOffset;
					pageListener.render();
				}else{
					pageListener.render();
				}
			} else if (this.offset <= targetOffset) {
				this.offset = targetOffset;
				pageListener.render();
			}else{
				pageListener.render();
			}
		} else {
			// Nothing is moving, so no further frame is requested.
			LogUtil2.logDebug(tag + ":drawAnimation invalid option");
		}
		LogUtil2.logDebug(tag + ":drawAnimation out");
	}


	/** アニメーションステータスを返す */
	public boolean isAnimating(){
		return animating;
	}

	/** 左スライド保留ステータスを返す */
	public boolean isPendingLeftSlide(){
		return pendingLeftSlide;
	}

	/** ロールバックステータスを返す */
	public boolean isRollingBack() {
		return rollingBack;
	}

	/** 移動方向を返す */
	public int getSlideDirection2(){
		return moveDirection;
	}

	/** ロールバック要求ステータスを返す */
	public boolean isRollbackRequested(){
		return pendingRollback;
	}

	/** オプション値を返す */
	public int getOption(){
		return surfaceHeight;
	}

	/** 移動終了量セット */
	public int initMoveEndPostion(float point) {
		LogUtil2.logDebug(tag + ":initMoveEndPostion in");
		// Turns the drag distance from touchDownX to touchX into half-width units for
		// targetOffset, clamped to 0 when the finger has crossed back past touchDownX; returns 0
		// in every case.
		if (getSlideDirection2() == dirNone ) {
			if ((touchX - this.touchDownX) < 0.0F) {
				targetOffset = 0.0F;
			} else {
				targetOffset = (touchX - this.touchDownX) * (2.0F / (float) surfaceWidth);
			}
		} else {
			if ((touchX - this.touchDownX) > 0.0F) {
				targetOffset = 0.0F;
			} else {
				targetOffset = (touchX - this.touchDownX) * (2.0F / (float) surfaceWidth);
			}
		}
		LogUtil2.logDebug(tag + ":initMoveEndPostion out");
		return 0;
	}

	/** 移動量セット */
	public float initMoveToPostion(float point) {
		LogUtil2.logDebug(tag + ":initMoveToPostion in");
		float moveDist = 0.0F;
		// Same conversion into offset, returning the pixel distance, 0 when clamped. Example:
		// width 400, touchDownX 500, touchX 300 on a leftward slide gives offset -1.0 and returns
		// -200.
		if (getSlideDirection2() == dirNone) {
			if ((touchX - this.touchDownX) < 0.0F) {
				offset = 0.0F;
			} else {
				offset = (touchX - this.touchDownX) * (2.0F / (float) surfaceWidth);
				moveDist = touchX - this.touchDownX;
			}
		} else {
			if ((touchX - this.touchDownX) > 0.0F) {
				offset = 0.0F;
			} else {
				offset = (touchX - this.touchDownX) * (2.0F / (float) surfaceWidth);
				moveDist = touchX - this.touchDownX;
			}
		}
		LogUtil2.logDebug(tag + ":initMoveToPostion out");
		return moveDist;
	}

	/**
	 * ビジー状態か否かを取得する
	 * @return ビジーの場合は真
	 */
	public boolean isBusy() {
		// Busy from the moment a direction is chosen until the slide commits or cancels.
		return isRollingBack() || isAnimating() || isRollbackRequested() || getSlideDirection2() != dirUnset;
	}

	/**
	 * アニメーションの設定
	 */
	public void setAnimating(boolean flag) {
		animating = flag;
	}

	/**
	 * 左スライド保留の設定
	 */
	public void setPendingLeftSlide(boolean flag) {
		pendingLeftSlide = flag;
	}

	/**
	 * 再開のセット
	 * 再開の場合は真
	 */
	public void setResumeSettingChanged(boolean flag) {
		resumeSettingChanged = flag;
	}

	/**
	 * ページバッファを設定
	 */
	public void setProvider(PageBuffer pagebuffer){
		provider = pagebuffer;
	}

	/**
	 * ロールバック中の設定
	 */
	public void setRollingBack(boolean flag) {
		rollingBack = flag;
	}

	/**
	 * 移動方向を設定します
	 */
	public void setSlideDirection(int direction){
		moveDirection = direction;
	}

	/**
	 * ロールバック要求を設定します
	 */
	public void setRollbackRequested(boolean flag){
		pendingRollback = flag;
	}
}
