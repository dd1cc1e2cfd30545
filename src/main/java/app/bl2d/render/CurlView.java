/*
 * Drives a page-turn transition drawn with OpenGL ES 1.1, where three CurlMesh objects act as the
 * left page, the right page and a back page that is bent along a curl line. onTouch and onGesture
 * turn touches and taps into page coordinates and call startEffect, which asks the page controller
 * to move a page and queues the turn in mPendingCurl. updateBitmaps consumes that queue through
 * startCurl, which loads bitmaps and swaps mesh roles. Each drawFrame then advances the curl,
 * either stepping animateCurl or interpolating from mStartPoint to mEndPoint over mAnimDuration.
 * When time runs out it swaps meshes again and runs a CommitTask that reports commit or cancel and
 * clears mCurlDirection, which ends isBusy.
 */
package app.bl2d.render;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLU;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.util.LogUtil2;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL11;

public class CurlView extends BaseRenderer {

	/**
	 * Only the values 1 and 2 are tested. With 1, updateRects gives the right page the whole
	 * margin rect and shifts the left rect one page width to the left; with 2 it splits the rect
	 * into two halves.
	 */
	private int mCurlMode = 1;
	/**
	 * 0 means no turn is in progress. startEffect sets 1 when the touch ended at a larger page x
	 * than the drag origin and 2 when it ended at a smaller one; isBusy compares it with 0.
	 */
	private int mCurlDirection = 0;
	private EffectView.TransitionMode mSpinMode;
	/**
	 * GL-space bounds of the view. top is 1, bottom is -1, and left and right are minus and plus
	 * the aspect ratio, so RectF.height() is negative here.
	 */
	private RectF viewRect = new RectF();
	/**
	 * Each side is a fraction of the view size that updateRects trims from the matching edge of
	 * the page rects.
	 */
	private RectF mMarginRect = new RectF();

	/**
	 * True while drawFrame runs the curl animation; onTouch ignores new touches while it is set,
	 * unless mSettling is also set.
	 */
	private boolean mCurling = false;

	private PointF mStartPoint = new PointF();
	private PointF mEndPoint = new PointF();

	private int mPageMode;
	private int viewWidth;
	private int viewHeight;
	private long mAnimStartTime;
	/**
	 * Length in milliseconds of the timed glide from release point to end edge, and of the idle
	 * wait drawFrame allows before finishing a turn.
	 */
	private long mAnimDuration = 300;
	/**
	 * Edge where the animation ends: 1 makes drawFrame move the back mesh into the left slot, 2
	 * into the right slot. It also decides between commit and cancel.
	 */
	private int mCurlEdge;
	/**
	 * Page-space point where the drag began. startEffect compares its x with mCurlPoint.x to
	 * choose the turn direction.
	 */
	private PointF mDragOrigin = new PointF();

	/**
	 * Anchor of the curl. startEffect clamps its y to the right page and snaps its x to a page
	 * edge.
	 */
	private PointF mCurlPoint = new PointF();
	private PointF mCurlPosition = new PointF();
	private PointF mTouchPoint = new PointF();
	/**
	 * Scratch points reused by dragCurl on every frame instead of being allocated.
	 */
	private PointF mTempPoint = new PointF();
	private PointF mDirVector = new PointF();
	/**
	 * Size in pixels of one page bitmap. It stays -1 until setBitmapSize runs, and updateBitmaps
	 * does nothing while either value is not positive.
	 */
	private int mPageWidthPx = -1;
	private int mPageHeightPx = -1;

	/**
	 * Set by updateBitmaps once startCurl has loaded the meshes. Until then onTouch does not
	 * follow the finger, and on release it leaves mCurling untouched.
	 */
	private boolean mCurlStarted = false;
	/**
	 * Edge (1 or 2) queued by startEffect. updateBitmaps consumes it exactly once and then resets
	 * it to 0.
	 */
	private int mPendingCurl = 0;

	/**
	 * Raw screen x of the drag start. onTouch needs 20 px of horizontal travel from here before it
	 * starts a turn.
	 */
	private float mTouchStartX = 0;
	/**
	 * True while animateCurl moves the curl. When false, drawFrame uses the time-based
	 * interpolation instead.
	 */
	private boolean mDragging = false;
	/**
	 * True while animateCurl glides the fold toward an end point that moves with the finger.
	 */
	private boolean mSettling = false;

	private boolean mCancelPending = false;		// Cancel initiated through gesture
	private boolean mDragPending = false;		// Dragging initiated through touch
	private Thread mCommitThread = null;
	/**
	 * While true, drawBitmaps returns early, and drawFrame removes all meshes and returns before
	 * drawing.
	 */
	private boolean mSettingChanged = false;
	private boolean mQueued = false;
	/**
	 * Step counter for the tap animation in animateCurl. onGesture sets it to 1, and the easing
	 * ends at step 10.
	 */
	private int mAnimStep = 0;
	/**
	 * Time and point of a down event that arrived while a turn was busy. A move within 2000 ms of
	 * it can still start a drag from that point.
	 */
	private long mTouchDownTime = 0;
	private PointF mDownPoint = new PointF();
	PageBuffer mPageProvider;
	private GL11 gl;
	private boolean glInitialized= false;
	String tag = CurlView.class.getSimpleName();
	/**
	 * onFling stores the fling direction in gestureType, which onTouch reads on release.
	 * onDoubleTap sets mCancelPending, and onTouch then drops the pending drag.
	 */
	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A horizontal velocity of exactly zero leaves the previous gestureType in place.
			if (velocityX > 0)
				gestureType = EffectView.TouchAction.EBLRightFlick;
			else if (velocityX < 0)
				gestureType = EffectView.TouchAction.EBLLeftFlick;
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			mCancelPending = true;
			return false;
		}

	};

	/**
	 * Draw list, drawn in order. addMesh removes a mesh before appending it, so each mesh appears
	 * once and the newest is drawn on top.
	 */
	private Vector<CurlMesh> meshes;
	private RectF leftRect;
	private RectF rightRect;
	/**
	 * These three meshes trade places between these fields during a turn, so which object is the
	 * "left" or "back" mesh changes over time.
	 */
	private CurlMesh leftMesh;
	private CurlMesh rightMesh;
	private CurlMesh backMesh;

	private GestureDetector gestureDetector;
	private EffectView.TouchAction gestureType;

	/**
	 * The first constructor arguments match the values later passed to setPageType when meshes
	 * swap roles: 2 for left, 1 for right and 3 for back.
	 */
	public CurlView(PageController2 pagecontroller) {
		super(pagecontroller);
		pageListener = pagecontroller;
		meshes = new Vector<>();
		leftRect = new RectF();
		rightRect = new RectF();
		leftMesh = new CurlMesh(2, 50);
		rightMesh = new CurlMesh(1, 50);
		backMesh = new CurlMesh(3, 50);
		leftMesh.setFlipped(true);
		rightMesh.setFlipped(false);
		gestureDetector = new GestureDetector(gestureListener);
	}

	/**
	 * Clamps mCurlPoint.y into the right page's span. Then it picks the turn by comparing
	 * mCurlPoint.x with mDragOrigin.x. Only if pageListener.pageChange accepts the move does it
	 * snap x to a page edge and set mPendingCurl and mCurlDirection to the same value. Callers
	 * only reach it with mCurlDirection at 0, so false means equal x or a refused move. A refused
	 * move also clears mDragPending, so the gesture must start over.
	 */
	private boolean startEffect(RectF rightRect, RectF leftRect) {
		if (mCurlPoint.y > rightRect.top) {
			mCurlPoint.y = rightRect.top;
		} else if (mCurlPoint.y < rightRect.bottom) {
			mCurlPoint.y = rightRect.bottom;
		}
		DebugLog.trace(tag, "startEffect");
		// In mode 2 the requested page move flips when mPageMode is 2, and a rightward drag snaps
		// to leftRect.left instead of rightRect.left.
		if (mCurlMode == 2) {
			if (mCurlPoint.x > mDragOrigin.x) {
				if (pageListener.pageChange(mPageMode == 2 ? PageController2.PageMove.EBLPageMovedDown : PageController2.PageMove.EBLPageMovedUp)) {
					mCurlPoint.x = leftRect.left;
					mPendingCurl = 1;
					mCurlDirection = 1;
				} else {
					mDragPending = false;
				}
			} else if (mCurlPoint.x < mDragOrigin.x) {
				if (pageListener.pageChange(mPageMode == 2 ? PageController2.PageMove.EBLPageMovedUp : PageController2.PageMove.EBLPageMovedDown)) {
					mCurlPoint.x = rightRect.right;
					mPendingCurl = 2;
					mCurlDirection = 2;
				} else {
					mDragPending = false;
				}
			} else {
				mDragPending = false;
			}
		} else {
			if (mCurlPoint.x > mDragOrigin.x) {
				if (pageListener.pageChange(PageController2.PageMove.EBLPageMovedDown)) {
					mCurlPoint.x = rightRect.left;
					mPendingCurl = 1;
					mCurlDirection = 1;
				} else {
					mDragPending = false;
				}
			} else if(mCurlPoint.x < mDragOrigin.x){
				if (pageListener.pageChange(PageController2.PageMove.EBLPageMovedUp)) {
					mCurlPoint.x = rightRect.right;
					mPendingCurl = 2;
					mCurlDirection = 2;
				} else {
					mDragPending = false;
				}
			} else {
				mDragPending = false;
			}
		}
		if (mCurlDirection == 0){
			return false;
		}
		// Cleared so that onTouch does not drag the curl before updateBitmaps has loaded bitmaps
		// into the meshes.
		mCurlStarted = false;
		return true;
	}

	/**
	 * Shows the idle pages. It picks provider page indices, loads the right page and, when left is
	 * not negative, the left page, and adds them to the draw list. Callers only use it when
	 * mCurlDirection is 0. In that case mode 1 ends with right 1 and left 0. In mode 2 both
	 * indices stay 1, and each mesh sits on its own half rect.
	 */
	private void drawBitmaps() {
		int right = 1;
		int left = 1;
		if (mPageProvider == null)
			return;
		if (isSettingChanged()) {
			LogUtil2.logDebug("drawBitmaps() getOnResumeSettingChanged");
			return;
		}
		Bitmap rightBitmpa;
		Bitmap leftBitmap;
		if (mCurlMode == 1) {
			left = -1;
			if (mCurlDirection == 1) {
				right = 0;
			} else if (mCurlDirection == 2) {
				right = 2;
			} else {
				right = 1;
				left = 0;
			}
		}
		if (!mPageProvider.isPageEmpty(right)) {
			rightBitmpa = mPageProvider.pageOp(right, null, 1);
			rightMesh.setBitmap(rightBitmpa, viewWidth, viewHeight, false);
			rightMesh.setRect(getRect(2));
			rightMesh.reset();
			addMesh(rightMesh);
		}
		if (left >= 0 && !mPageProvider.isPageEmpty(left)) {
			leftBitmap = mPageProvider.pageOp(left, null, 1);
			leftMesh.setBitmap(leftBitmap, viewWidth, viewHeight, false);
			leftMesh.setRect(getRect(1));
			leftMesh.reset();
			addMesh(leftMesh);
			// rightMesh is added again after leftMesh so it moves to the end of meshes and is
			// drawn over the left page.
			addMesh(rightMesh);
		}
	}

	/**
	 * While settling, the curl moves a tenth of the start-to-end vector per frame until x passes
	 * mEndPoint in the turn's direction, then snaps to it. Otherwise it runs the ten-step tap
	 * easing. For steps up to 5, x advances by 0.2·s² tenths of the distance; step 5 gives 5
	 * tenths. After that, x advances by 10 − 0.2·(10−s)² tenths, which reaches the full distance
	 * at step 10. Meanwhile y rises by 0.13 of dy per step and then falls back.
	 */
	private void animateCurl() {
		if (mSettling) {
			mCurlPosition.x = mCurlPosition.x + ((mEndPoint.x - mStartPoint.x) / 10);
			mCurlPosition.y = mCurlPosition.y + ((mEndPoint.y - mStartPoint.y) / 10);
			if ((mCurlDirection == 1 && mCurlPosition.x >= mEndPoint.x)
					|| (mCurlDirection == 2 && mCurlPosition.x <= mEndPoint.x)) {
				mCurlPosition.set(mEndPoint);
				mDragging = false;
				mCurling = false;
				mSettling = false;
			}
		} else {
			if (mAnimStep <= 5) {
				float m1 = mAnimStep;
				mCurlPosition.x = mStartPoint.x
						+ ((mEndPoint.x - mStartPoint.x) / 10 * (0.2F * m1 * m1));
				mCurlPosition.y = mCurlPosition.y + ((mEndPoint.y - mStartPoint.y) / 10) * 1.3F;
				if (mCurlPosition.y > mEndPoint.y){
					mCurlPosition.y = mEndPoint.y;
				}
			} else {
				float m1 = 10 - mAnimStep;
				mCurlPosition.x = mStartPoint.x
						+ ((mEndPoint.x - mStartPoint.x) / 10 * (10 - 0.2F * m1 * m1));
				mCurlPosition.y = mCurlPosition.y - ((mEndPoint.y - mStartPoint.y) / 10) * 1.3F;
				if (mCurlPosition.y < mStartPoint.y){
					mCurlPosition.y = mStartPoint.y;
				}
			}
			// At step 10 it hands over to drawFrame's timed interpolation. The clock restarts, the
			// glide begins from the current position, and the end y is set back to the starting
			// height.
			if (mAnimStep == 10) {
				mDragging = false;
				mAnimStartTime = System.currentTimeMillis();
				mEndPoint.y = mStartPoint.y;
				mStartPoint.set(mCurlPosition);
			}
			mAnimStep = mAnimStep + 1;
		}
		dragCurl(mCurlPosition);
	}

	private boolean isSettingChanged() {
		return mSettingChanged;
	}

	/**
	 * Sets fixed GL state and initializes the three meshes. glInitialized lets drawFrame run this
	 * lazily if initSurface has not.
	 */
	private void initGl(GL11 gl) {
		gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
		gl.glShadeModel(7425);// GL_SMOOTH
		gl.glHint(3152, 4354);// GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST
		gl.glHint(3154, 4354);// GL_LINE_SMOOTH_HINT, GL_NICEST
		gl.glHint(3155, 4354);// GL_POLYGON_SMOOTH_HINT, GL_NICEST
		gl.glEnable(2848);// GL_LINE_SMOOTH
		gl.glDisable(2929);// GL_DEPTH_TEST
		gl.glDisable(2884);// GL_CULL_FACE
		leftMesh.init();
		rightMesh.init();
		backMesh.init();
		glInitialized = true;
	}

	/**
	 * Constrains the curl before bending backMesh. With direction 2, or direction 1 in mode 1, it
	 * works on the right page: a curl at or past the outer edge flattens the back mesh, and x is
	 * clamped to the spine. With direction 1 in mode 2 it mirrors this on the left page. edgeY is
	 * where the curl line through curlPos, perpendicular to dir, meets the spine. Depending on the
	 * sign of dir.y and where edgeY falls against top or bottom, dir is replaced by a vector
	 * perpendicular to the line from curlPos to that spine corner, so the fold passes through the
	 * corner.
	 */
	private void clampAndDrag(PointF curlPos, PointF dir, double radius) {
		RectF leftPageRect;
		float dirY;
		RectF rightPageRect;
		float zero = 0.0F;
		if ((this.mCurlDirection != 2)
				&& ((this.mCurlDirection != 1) || (this.mCurlMode != 1))) {
			if (this.mCurlDirection == 1) {
				leftPageRect = getRect(1);
				if (curlPos.x <= leftPageRect.left) {
					backMesh.reset();
					pageListener.render();
					return;
				}
				if (curlPos.x > leftPageRect.right)
					curlPos.x = leftPageRect.right;
				dirY = dir.y;
				if (dirY != zero) {
					float edgeY = (curlPos.x - leftPageRect.right) * dir.x / dirY + curlPos.y;
					if ((dirY < zero) && (edgeY < leftPageRect.top)) {
						dir.x = (leftPageRect.top - curlPos.y);
						dir.y = (curlPos.x - leftPageRect.right);
					} else if ((dirY > zero) && (edgeY > leftPageRect.bottom)) {
						dir.x = (curlPos.y - leftPageRect.bottom);
						dir.y = (leftPageRect.right - curlPos.x);
					}
				}
			}
		} else {

		rightPageRect = getRect(2);
		if (curlPos.x >= rightPageRect.right) {
			backMesh.reset();
			pageListener.render();
			return;
		}
		if (curlPos.x < rightPageRect.left)
			curlPos.x = rightPageRect.left;
		dirY = dir.y;
		if (dirY != zero) {
			float edgeY = (curlPos.x - rightPageRect.left) * dir.x / dirY + curlPos.y;
			if ((dirY < zero) && (edgeY < rightPageRect.top)) {
				dir.x = (curlPos.y - rightPageRect.top);
				dir.y = (rightPageRect.left - curlPos.x);
			} else if ((dirY > zero) && (edgeY > rightPageRect.bottom)) {
				dir.x = (rightPageRect.bottom - curlPos.y);
				dir.y = (curlPos.x - rightPageRect.left);
			}
		}
		}
		// dir is normalized before drag. A zero-length vector has no direction, so the back mesh
		// is reset flat instead.
		float dx = dir.x;
		float dy = dir.y;
		double length = Math.sqrt(dx * dx + dy * dy);
		if (length != 0){
			dir.x = ((float) (dir.x / length));
			dir.y = ((float) (dir.y / length));
			backMesh.drag(curlPos, dir, radius);
		} else {
			backMesh.reset();
		}

		pageListener.render();
	}

	/**
	 * Feeds the gesture detector first. At release, its result is treated as a fling, and that
	 * result picks the end edge from gestureType.
	 */
	public boolean onTouch(View v, MotionEvent me) {
		boolean wasHereBefore = gestureDetector.onTouchEvent(me);
		if (mCancelPending) {
			// Feed an ACTION_UP so the gesture detector resets
			int action = me.getAction();
			me.setAction(MotionEvent.ACTION_UP);
			gestureDetector.onTouchEvent(me);
			me.setAction(action);
			mCancelPending = false;
			mDragPending = false;
		}
		// Touches are only processed when no timed turn is running, or while the fold is still
		// settling toward the finger.
		if ((mCurling == false || (mCurling == true && mSettling == true))
				&& this.mPageProvider != null) {
			RectF right;
			RectF left;
			// While settling, moves only retarget the glide's end point and other non-up events
			// are ignored, so the fold follows the finger until release.
			if (mSettling == true && me.getAction() != MotionEvent.ACTION_UP) {
				if (me.getAction() == MotionEvent.ACTION_MOVE) {
					mTouchPoint.set(me.getX(), me.getY());
					toPageCoords(mTouchPoint);
					mEndPoint.set(mTouchPoint);
				}
				return false;
			}
			right = getRect(2);
			left = getRect(1);
			mTouchPoint.set(me.getX(), me.getY());
			toPageCoords(mTouchPoint);
			switch (me.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mDragPending = true;
					mDragOrigin.set(me.getX(), me.getY());
					toPageCoords(mDragOrigin);
					mTouchStartX = me.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					if (!mDragPending) {
						// A move with no pending drag can still begin one from the down point
						// recorded while busy, as long as it comes within 2000 ms of that down.
						if ((System.currentTimeMillis() - mTouchDownTime) < 2000F) {
							mDragPending = true;
							mDragOrigin.set(mDownPoint.x, mDownPoint.y);
							toPageCoords(mDragOrigin);
							mTouchStartX = mDownPoint.x;
						} else {
							return false;
						}
					}

					if (this.mCurlDirection == 0) {
						// A turn starts only after 20 screen pixels of horizontal travel. The fold
						// then settles from the snapped edge point toward the finger.
						if (Math.abs(me.getX() - mTouchStartX) >= 20.0F) {
							mCurlPoint.set(mTouchPoint);

							if (!startEffect(right, left)) {
								return false;
							}

							mStartPoint.set(mCurlPoint);
							mEndPoint.set(mTouchPoint);
							mSettling = true;
							mDragging = true;
							mCurlPosition.set(mStartPoint);
						}
					} else {
						// Once the meshes are loaded and settling has finished, the curl follows
						// the finger directly.
						if (mPendingCurl == 0 && mCurlStarted && !mDragging && !mSettling) {
							dragCurl(mTouchPoint);
						}
					}
					break;
				case MotionEvent.ACTION_UP:

				case MotionEvent.ACTION_CANCEL:
					if (me.getAction() == MotionEvent.ACTION_CANCEL) {
						LogUtil2.logForced("MotionEvent.ACTION_CANCEL");
					}
					// On release with a turn active, the end edge is chosen. A fling picks the
					// edge by flick direction, mirrored in mode 2 or page mode 2. Without a fling,
					// mode 1 compares the release x with the middle of the right page. Mode 2
					// compares it with the spine (right.left). For example, with the right page
					// spanning -0.56..0.56, a release at 0.2 ends at right.right with mCurlEdge 2.
					if (mDragPending  && mCurlDirection != 0) {
						mDragPending = false;
						switch (mCurlDirection) {
							case 1:
							case 2:
								mStartPoint.set(mTouchPoint);
								mAnimStartTime = System.currentTimeMillis();
								if (wasHereBefore) {

									if (this.gestureType == EffectView.TouchAction.EBLLeftFlick) {
										mEndPoint.set(mCurlPoint);
										if (this.mPageMode != 2 && this.mCurlMode != 2) {
											mEndPoint.x = left.left;
											mCurlEdge = 1;
										} else {
											mEndPoint.x = right.right;
											mCurlEdge = 2;
										}
									} else {
										mEndPoint.set(mCurlPoint);
										if (this.mPageMode != 2 && this.mCurlMode != 2) {
											mEndPoint.x = right.right;
											mCurlEdge = 2;
										} else {
											mEndPoint.x = left.left;
											mCurlEdge = 1;
										}
									}
								} else {
									if ((mCurlMode == 1 && mTouchPoint.x > ((right.left + right.right) / 2.0F))
											|| (mCurlMode == 2 && mTouchPoint.x > (right.left))) {

										mEndPoint.set(mCurlPoint);
										mEndPoint.x = getRect(2).right;
										mCurlEdge = 2;
									} else {
										mEndPoint.set(mCurlPoint);
										// The other branch sends mode 1 turns of direction 1 back
										// to the spine (right.left); every other case goes to the
										// left page's outer edge.
										if (mCurlDirection == 2 || mCurlMode == 2) {
											mEndPoint.x = left.left;
										} else {
											mEndPoint.x = right.left;
										}
										mCurlEdge = 1;
									}
								}
								// Clearing both flags switches drawFrame to the timed glide from
								// the release point to mEndPoint. If the meshes are not loaded
								// yet, updateBitmaps sets mCurling itself later.
								mSettling = false;
								mDragging = false;
								if (mCurlStarted) {
									mCurling = true;
									pageListener.render();
								}
								break;
							default:
								break;
						}

					} else {
						return false;
					}
					break;
				default:
					break;
			}
		} else {
			// Records busy-time downs so that a later move can still start a drag from this point.
			if (me.getAction() == MotionEvent.ACTION_DOWN) {
				mTouchDownTime = System.currentTimeMillis();
				mDownPoint.set(me.getX(), me.getY());
			}
			return false;
		}
		return true;
	}

	/**
	 * Maps screen pixels to GL page space in place. x runs from viewRect.left to viewRect.right
	 * and is negated in mode 2 or page mode 2, which mirrors it. Because height() is negative, y
	 * maps 0 to 1 and viewHeight to -1. For example, at 1080 px width and aspect 0.5625, x = 540
	 * maps to 0.
	 */
	public void toPageCoords(PointF point) {
		RectF rect;
		if ((this.mPageMode == 2) || (this.mCurlMode == 2)) {
			rect = this.viewRect;
			point.x = -(rect.left + rect.width() * point.x / this.viewWidth);
		} else {
			rect = this.viewRect;
			point.x = (rect.left + rect.width() * point.x / this.viewWidth);
		}
		rect = this.viewRect;
		float f = rect.top;
		point.y = (f - -rect.height() * point.y / this.viewHeight);
	}

	/**
	 * A pending turn has priority: startCurl loads it, and the animation clock and the curling
	 * flags start. Otherwise the idle pages are redrawn, but only when no turn is active.
	 */
	public void updateBitmaps() {
		if (this.mPageProvider == null)
			return;
		if ((this.mPageWidthPx > 0) && (this.mPageHeightPx > 0)) {
			if (this.mPendingCurl != 0) {
				LogUtil2.logDebug("3D:updateBitmaps startCurl");
				startCurl(this.mPendingCurl);
				this.mPendingCurl = 0;
				this.mAnimStartTime = System.currentTimeMillis();
				this.mCurlStarted = true;
				this.mCurling = true;
				pageListener.render();
			} else {
				LogUtil2.logDebug("3D:updateBitmaps drawBitmaps");
				if (this.mCurlDirection == 0) {
					this.drawBitmaps();
				}
			}
		}
	}

	/**
	 * The base radius is 0.4 of a third of the page width; a page 1.125 wide gives 0.15. For
	 * direction 2, or direction 1 in mode 2, dirVector runs from the curl point to the finger.
	 * rmax3 is half the curl's circumference. A drag longer than twice the width minus rmax3
	 * shrinks the radius so the fold still fits, never below zero. A drag of at least rmax3 puts
	 * the fold halfway along the excess. A shorter drag pushes it forward by
	 * sin(√(p/rmax3)·π)·rmax, which is zero at both ends.
	 */
	public void dragCurl(PointF touchPoint) {
		double rmax = getRect(2).width() / 3.0F * 0.4000000059604645D;
		this.mTempPoint.set(touchPoint);
		if ((this.mCurlDirection == 2) || ((this.mCurlDirection == 1) && (this.mCurlMode == 2))) {
			PointF dragDirVector = this.mDirVector;
			dragDirVector.x = this.mTempPoint.x - this.mCurlPoint.x;
			dragDirVector.y = (this.mTempPoint.y - this.mCurlPoint.y);
			float potential = (float) Math.sqrt(dragDirVector.x * dragDirVector.x + this.mDirVector.y * this.mDirVector.y);
			float pageWidth = getRect(2).width();
			double rmax3 = 3.141592653589793D*rmax;
			if (potential > pageWidth * 2.0F - rmax3) {
				rmax3 = Math.max(pageWidth * 2.0F - potential, 0.0F);
				rmax = rmax3 / 3.141592653589793D;
			}
			if (potential >= rmax3) {
				double offset = (potential - rmax3) / 2.0D;
				this.mTempPoint.x = ((float) (this.mTempPoint.x - this.mDirVector.x * offset / potential));
				this.mTempPoint.y = ((float) (this.mTempPoint.y - this.mDirVector.y * offset / potential));
			} else {
				double offset = Math.sin(Math.sqrt(potential / rmax3) * 3.141592653589793D) * rmax;
				this.mTempPoint.x = ((float) (this.mTempPoint.x + this.mDirVector.x * offset / potential));
				this.mTempPoint.y = ((float) (this.mTempPoint.y + this.mDirVector.y * offset / potential));
			}
			clampAndDrag(this.mTempPoint, this.mDirVector, rmax);
		} else if (this.mCurlDirection == 1) {
			float f2 = getRect(2).left;
			// In mode 1 with direction 1, the radius grows with the distance from the spine and is
			// capped at rmax. The point is then pulled left by no more than its distance to the
			// right edge.
			double radius = Math.max(Math.min(this.mTempPoint.x - f2, rmax), 0.0D);
			RectF rect1 = getRect(2);
			PointF temp = this.mTempPoint;
			temp.x = ((float) (temp.x - Math.min(rect1.right - this.mTempPoint.x, radius)));

			this.mDirVector.x = this.mTempPoint.x + this.mCurlPoint.x;
			this.mDirVector.y = (this.mTempPoint.y - this.mCurlPoint.y);
			clampAndDrag(this.mTempPoint, this.mDirVector, radius);
		}
	}

	/**
	 * Tap turns are ignored while a turn is active. Each tap fakes a drag from a bottom corner of
	 * the screen to a point 50 px inside it, so startEffect sees a direction. Portrait glides from
	 * the corner toward y 0. Landscape starts at the inner point and aims at y -0.3. The end edge
	 * is mirrored in mode 2 or page mode 2. mAnimStep 1 together with mDragging sends drawFrame
	 * into animateCurl's tap easing.
	 */
	public void onGesture(EffectView.TouchAction action) {
		if (isBusy())
			return;
		RectF rightPageRect = getRect(2);
		RectF leftPageRect = getRect(1);
		this.mStartPoint.set(mTouchPoint);
		if (action == EffectView.TouchAction.EBLRightSingleTap) {
			this.mDragOrigin.set(this.viewWidth, this.viewHeight);
			this.mCurlPoint.set(this.viewWidth - 50.0F, this.viewHeight - 50.0F);
			toPageCoords(this.mDragOrigin);
			toPageCoords(this.mCurlPoint);
			if (!startEffect(rightPageRect, leftPageRect))
				return;
			this.mEndPoint.set(this.mCurlPoint);
			if (this.viewWidth < this.viewHeight) {
				this.mStartPoint.set(this.mDragOrigin.x, this.mDragOrigin.y);
				this.mEndPoint.y = 0.0F;
			} else {
				this.mStartPoint.set(this.mCurlPoint.x, this.mCurlPoint.y);
				this.mEndPoint.y = (-0.3F);
			}
			if ((this.mPageMode == 2) || (this.mCurlMode == 2)) {
				this.mEndPoint.x = rightPageRect.right;
				this.mCurlEdge = 2;
			} else {
				this.mEndPoint.x = leftPageRect.left;
				this.mCurlEdge = 1;
			}
			mAnimStep = 1;
		} else if (action == EffectView.TouchAction.EBLLeftSingleTap) {
			this.mDragOrigin.set(0.0F, this.viewHeight);
			this.mCurlPoint.set(50.0F, this.viewHeight - 50.0F);
			toPageCoords(this.mDragOrigin);
			toPageCoords(this.mCurlPoint);
			if (!startEffect(rightPageRect, leftPageRect))
				return;
			this.mEndPoint.set(this.mCurlPoint);
			if (this.viewWidth < this.viewHeight) {
				this.mStartPoint.set(this.mDragOrigin.x, this.mDragOrigin.y);
				this.mEndPoint.y = 0.0F;
			} else {
				this.mStartPoint.set(this.mCurlPoint.x, this.mCurlPoint.y);
				this.mEndPoint.y = (-0.3F);
			}
			if ((this.mPageMode == 2) || (this.mCurlMode == 2)) {
				this.mEndPoint.x = leftPageRect.left;
				this.mCurlEdge = 1;
			} else {
				this.mEndPoint.x = rightPageRect.right;
				this.mCurlEdge = 2;
			}
			mAnimStep = 1;
		}
		mDragging = true;
		mCurlPosition.set(mStartPoint);
	}

	/**
	 * Builds the page rects from viewRect minus the margins. It returns early while the view has
	 * no size. resetState runs first so that no turn keeps meshes laid out on the old rects. The
	 * bitmap size converts the right rect back to pixels: with no margins, mode 1 gives the full
	 * view width and mode 2 gives half of it.
	 */
	protected void updateRects() {
		if ((this.viewRect.width() == 0.0F) || (this.viewRect.height() == 0.0F))
			return;
		resetState();
		if (this.mCurlMode == 1) {
			this.rightRect.set(this.viewRect);
			RectF rightRect = this.rightRect;
			double m = rightRect.left;
			double n = viewRect.width()*this.mMarginRect.left;
			rightRect.left = ((float) (m + n));
			RectF rightRect2 = this.rightRect;
			rightRect2.right = ((float) (rightRect2.right - this.viewRect.width() * this.mMarginRect.right));
			RectF rightRect3 = this.rightRect;
			rightRect3.top = ((float) (rightRect3.top + this.viewRect.height() * this.mMarginRect.top));
			RectF rightRect4 = this.rightRect;
			rightRect4.bottom = ((float) (rightRect4.bottom - this.viewRect.height() * this.mMarginRect.bottom));
			leftRect.set(rightRect);
			// In mode 1 the left page is a copy of the right rect shifted one full width to the
			// left, outside the visible area.
			leftRect.offset(-this.rightRect.width(), 0.0F);
			setBitmapSize((int) (this.rightRect.width() * this.viewWidth / this.viewRect.width()),
					(int) (this.rightRect.height() * this.viewHeight / this.viewRect.height()));
		} else if (this.mCurlMode == 2) {
			this.rightRect.set(this.viewRect);
			RectF rightRect = this.rightRect;
			rightRect.left = ((float) (rightRect.left + this.viewRect.width() * this.mMarginRect.left));
			RectF rightRect2 = this.rightRect;
			rightRect2.top = ((float) (rightRect2.top + this.viewRect.height() * this.mMarginRect.top));
			RectF rightRect3 = this.rightRect;
			rightRect3.right = ((float) (rightRect3.right - this.viewRect.width() * this.mMarginRect.right));
			RectF rightRect4 = this.rightRect;
			rightRect4.bottom = ((float) (rightRect4.bottom - this.viewRect.height() * this.mMarginRect.bottom));
			leftRect.set(rightRect);
			RectF leftRect = this.leftRect;
			// In mode 2 the margin rect is split at its midpoint, so the two pages share one
			// spine.
			leftRect.right = ((float) ((leftRect.right + leftRect.left) / 2.0F));
			rightRect.left = leftRect.right;
			setBitmapSize((int) (this.rightRect.width() * this.viewWidth / this.viewRect.width()),
					(int) (this.rightRect.height() * this.viewHeight / this.viewRect.height()));
		}
	}

	/**
	 * Runs the page controller's final move, where 1 means commit and 2 means cancel. It then
	 * clears mCurling and mCurlDirection, so the next frame is idle and isBusy returns false.
	 */
	private class CommitTask
			implements Runnable {

		int commitAction;
		final int pageEventType;

		public CommitTask(int action) {
			this.pageEventType = 0;
			this.commitAction = action;
		}

		@Override
		public void run() {
			int mode = this.commitAction;
			if (mode == 1) {
				LogUtil2.logDebug("3D:onDrawFrame Commit");
				CurlView.this.pageListener.pageChange(PageController2.PageMove.EBLPageMovedCommit);
				DebugLog.debug(tag,"onDrawFrame");
			} else if (mode == 2) {
				LogUtil2.logDebug("3D:onDrawFrame Cancel");
				CurlView.this.pageListener.pageChange(PageController2.PageMove.EBLPageMovedCancel);
				DebugLog.info(tag,"onDrawFrame");
			}
			// Clearing mCurlDirection ends isBusy() and lets later frames call drawBitmaps again.
			mCurling = false;
			mCurlDirection = 0;
		}
	}

	@Override
	public synchronized void drawFrame(GL11 gl) {
		int commitAction = 0;
		LogUtil2.logDebug("3D:onDrawFrame in");
		this.mCommitThread = null;
		if (isSettingChanged()) {
			LogUtil2.logDebug("OnResumeSettingChanged");
			LogUtil2.logDebug("3D:onDrawFrame out");
			removeMesh(rightMesh);
			removeMesh(leftMesh);
			removeMesh(backMesh);
			return;
		}
		if (!glInitialized) {
			initGl(gl);
			setupViewport(gl);
		}
		long animTime = 0;
		if (this.mCurling) {
			animTime = System.currentTimeMillis();
			// The turn finishes only after mAnimDuration and only when animateCurl is not driving
			// the curl. By default the turn is cancelled. Edge 2 makes the back mesh the new flat
			// right page and commits only for direction 1. Edge 1 does the same on the left and
			// commits only for direction 2. For example, a rightward drag released past the middle
			// ends at edge 2 and commits.
			if ((animTime >= this.mAnimStartTime + this.mAnimDuration) && (!this.mDragging)) {
				// Animation finished: cancel unless the turn below commits
				commitAction = 2;
				if (mCurlEdge == 2) {
					CurlMesh to = this.backMesh;
					CurlMesh from = this.rightMesh;
					to.setRect(getRect(2));
					backMesh.setFlipped(false);
					to.reset();
					removeMesh(from);
					this.backMesh = from;
					this.rightMesh = to;
					from.setPageType(3);
					this.rightMesh.setPageType(1);
					if (this.mCurlDirection == 1) {
						LogUtil2.logDebug("3D:onDrawFrame Left");
						if (this.mCurlMode == 2) {
							int page = 2;
							if (this.mPageMode != 1) {
								page = 0;
							}
							this.rightMesh.setBitmap(this.mPageProvider.pageOp(page,null,1), viewWidth, viewHeight, false);
						}
						commitAction = 1;
					}
				} else if (mCurlEdge == 1) {
					CurlMesh to = this.backMesh;
					CurlMesh from = this.leftMesh;
					to.setRect(getRect(1));
					to.setFlipped(true);
					to.reset();
					removeMesh(from);
					this.backMesh = from;
					this.leftMesh = to;
					from.setPageType(3);
					this.leftMesh.setPageType(2);
					if (this.mCurlDirection == 2) {
						LogUtil2.logDebug("3D:onDrawFrame MoveRight");
						commitAction = 1;
					}
				}
				// In mode 2, a cancelled turn puts provider page 1 back onto the left mesh.
				if (commitAction != 1 && this.mCurlMode == 2) {
					this.leftMesh.setBitmap(this.mPageProvider.pageOp(1,null,1), viewWidth, viewHeight, false);
				}
			} else {
				if (this.mDragging) {
					animateCurl();
				} else {
					// The square root eases the glide out. At 75 of 300 ms, t is already 0.5, so
					// half the distance is covered.
					float t = (float) Math.sqrt((double) (animTime - this.mAnimStartTime) / this.mAnimDuration);
					this.mTouchPoint.set(this.mStartPoint);
					this.mTouchPoint.x = this.mTouchPoint.x + (this.mEndPoint.x - this.mStartPoint.x) * t;
					this.mTouchPoint.y = this.mTouchPoint.y + (this.mEndPoint.y - this.mStartPoint.y) * t;
					dragCurl(this.mTouchPoint);
				}
				commitAction = 0;
			}
		} else {
			if (this.mCurlDirection == 0) {
				this.drawBitmaps();
			}
			commitAction = 0;
		}
		gl.glClear(16384);// GL_COLOR_BUFFER_BIT
		gl.glLoadIdentity();
		if (this.meshes != null)
			for (int index = 0; index < meshes.size(); index++) {
				meshes.get(index).draw(gl);
			}
		// The task runs on its own thread, but join blocks here until it finishes. Its flag
		// changes are therefore in place before drawFrame returns.
		if ((commitAction != 0) && (this.mCommitThread == null)) {
			this.mCommitThread = new Thread(new CommitTask(commitAction));
			this.mCommitThread.start();
			try {
				this.mCommitThread.join();
			} catch (InterruptedException e) {
			}
		}
		LogUtil2.logDebug("3D:onDrawFrame out");
	}

	@Override
	public void resize(GL11 gl, int width, int height) {
		this.gl = gl;
		gl.glViewport(0, 0, width, height);
		this.viewWidth = width;
		this.viewHeight = height;
		float aspect = (float) width / height;
		this.viewRect.top = 1.0F;
		this.viewRect.bottom = -1.0F;
		this.viewRect.left = (-aspect);
		this.viewRect.right = aspect;
		updateRects();
		gl.glMatrixMode(5889);// GL_PROJECTION
		gl.glLoadIdentity();
		RectF viewRect = this.viewRect;
		GLU.gluOrtho2D(gl, viewRect.left, viewRect.right, viewRect.bottom, viewRect.top);
		gl.glMatrixMode(5888);// GL_MODELVIEW
		gl.glLoadIdentity();
	}

	@Override
	public void initSurface(GL11 gl, EGLConfig config) {
		initGl(gl);
	}

	@Override
	public void setViewSize(int width, int height) {
		this.viewWidth = width;
		this.viewHeight = height;
		float f = (float) width / height;
		this.viewRect.top = 1.0F;
		this.viewRect.bottom = -1.0F;
		this.viewRect.left = (-f);
		this.viewRect.right = f;
		updateRects();
	}

	public synchronized void addMesh(CurlMesh mesh) {
		removeMesh(mesh);
		this.meshes.add(mesh);
	}

	/**
	 * Drops all turn flags at once. Unlike resetState, it neither resets the meshes nor reports a
	 * cancel to the page controller.
	 */
	public void cancel() {
		LogUtil2.logForced("3D:cancel");
		this.mDragPending = false;
		this.mPendingCurl = 0;
		this.mCurlDirection = 0;
		this.mCurling = false;
		this.mSettling = false;
		this.mDragging = false;
	}

	/**
	 * Recycles the meshes and drops this object's references. It must be the last call on this
	 * object, because the fields it clears are used by every other method.
	 */
	public void release() {
		this.viewRect = null;
		this.mMarginRect = null;
		this.meshes = null;
		this.leftRect = null;
		this.rightRect = null;
		CurlMesh mesh = this.backMesh;
		if (mesh != null) {
			mesh.recycle();
			this.backMesh = null;
		}
		mesh = this.leftMesh;
		if (mesh != null) {
			mesh.recycle();
			this.leftMesh = null;
		}
		mesh = this.rightMesh;
		if (mesh != null) {
			mesh.recycle();
			this.rightMesh = null;
		}
		this.mStartPoint = null;
		this.mEndPoint = null;
		this.mDragOrigin = null;
		this.mCurlPoint = null;
		this.mCurlPosition = null;
		this.mTouchPoint = null;
		this.mTempPoint = null;
		this.mDirVector = null;
		this.mPageProvider = null;
		this.gestureDetector = null;
		this.gestureType = null;
		this.mCommitThread = null;
		this.gl = null;
		this.mDownPoint = null;
		System.gc();
	}

	/**
	 * Page numbering used throughout: 1 is the left rect, 2 is the right rect, and any other value
	 * gives null.
	 */
	public RectF getRect(int pageType) {
		if (pageType == 1) {
			return this.leftRect;
		}
		if (pageType == 2) {
			return this.rightRect;
		}
		return null;
	}

	/**
	 * Reapplies resize's projection from the stored view size. drawFrame calls it after a lazy
	 * initGl.
	 */
	public void setupViewport(GL11 gl) {
		gl.glViewport(0, 0, viewWidth, viewHeight);
		gl.glMatrixMode(5889);// GL_PROJECTION
		gl.glLoadIdentity();
		RectF viewRect = this.viewRect;
		GLU.gluOrtho2D(gl, viewRect.left, viewRect.right, viewRect.bottom, viewRect.top);
		gl.glMatrixMode(5888);// GL_MODELVIEW
		gl.glLoadIdentity();
	}

	public boolean isBusy() {
		return this.mCurlDirection != 0;
	}

	/**
	 * In EBLSpinMdia mode the size is only stored, and no bitmaps are loaded.
	 */
	public void setBitmapSize(int width, int height) {
		this.mPageWidthPx = width;
		this.mPageHeightPx = height;
		if (this.mSpinMode != EffectView.TransitionMode.EBLSpinMdia)
			updateBitmaps();
	}

	/**
	 * Keeps removing until remove finds no more copies, so every occurrence of the mesh leaves the
	 * draw list.
	 */
	public synchronized void removeMesh(CurlMesh mesh) {
		while (true) {
			if (!this.meshes.remove(mesh))
				return;
		}
	}

	/**
	 * Has an effect only while a turn is active. It takes the meshes off screen, flattens them,
	 * clears every turn flag and reports a cancel. The next idle frame adds the meshes back
	 * through drawBitmaps.
	 */
	public void resetState() {
		if (this.mCurlDirection != 0) {
			removeMesh(rightMesh);
			removeMesh(leftMesh);
			removeMesh(backMesh);
			this.rightMesh.reset();
			this.leftMesh.reset();
			this.backMesh.reset();
			this.mCurlDirection = 0;
			this.mPendingCurl = 0;
			this.mCurling = false;
			this.mCurlStarted = false;
			this.mDragging = false;
			this.mSettling = false;
			pageListener.pageChange(PageController2.PageMove.EBLPageMovedCancel);
		}
	}

	public void setSettingChanged(boolean changed) {
		this.mSettingChanged = changed;
	}

	public void setPageProvider(PageBuffer pageBuffer) {
		this.mPageProvider = pageBuffer;
	}

	/**
	 * Does nothing when all three modes are unchanged. Otherwise it passes them to each mesh and
	 * rebuilds the rects, which also cancels an active turn.
	 */
	public void setMode(EffectView.TransitionMode mode, int curlMode, int pageMode, int width, int height) {
		if ((this.mCurlMode == curlMode) && (this.mSpinMode == mode) && (this.mPageMode == pageMode))
			return;
		this.mCurlMode = curlMode;
		this.mSpinMode = mode;
		this.mPageMode = pageMode;
		CurlMesh mesh = this.leftMesh;
		if (mesh != null) {
			mesh.setPageMode(mode, curlMode, pageMode);
		}
		mesh = this.rightMesh;
		if (mesh != null) {
			mesh.setPageMode(mode, curlMode, pageMode);
		}
		mesh = this.backMesh;
		if (mesh != null) {
			mesh.setPageMode(mode, curlMode, pageMode);
		}
		updateRects();
	}

	/**
	 * Loads bitmaps for a queued turn and swaps mesh roles so that backMesh is the page that
	 * bends. For edge 1 the left and back meshes trade places; in mode 1 the back page lies over
	 * the right rect and the new page 0 sits beside it. For edge 2 the current right mesh becomes
	 * the back page, and the next page (2, or 0 in page mode 1 with mode 2) is loaded underneath
	 * it.
	 */
	public void startCurl(int edge) {
		LogUtil2.logDebug("3D:startCurl() in");
		CurlMesh previous;
		CurlMesh swapped;
		boolean reverse = this.mCurlMode == 2;
		if (this.mPageProvider == null)
			return;
		int page = edge;
		switch (page) {
			case 1:
				if ((this.mCurlMode == 1) && (!this.mPageProvider.isPageEmpty(0))) {
					Bitmap bitmap = this.mPageProvider.pageOp(0, null, 1);
					this.leftMesh.setBitmap(bitmap, viewWidth, viewHeight, reverse);
					this.leftMesh.setRect(getRect(1));
					this.leftMesh.setFlipped(true);
					this.leftMesh.reset();
					addMesh(this.leftMesh);
				}
				previous = this.leftMesh;
				this.leftMesh = this.backMesh;
				this.backMesh = previous;
				this.leftMesh.setPageType(2);
				this.backMesh.setPageType(3);
				this.rightMesh.setRect(getRect(2));
				this.rightMesh.reset();
				addMesh(this.rightMesh);
				if (this.mCurlMode == 2) {
					if (this.mPageMode == 2) {
						page = 0;
					} else {
						page = 2;
					}
					if (!this.mPageProvider.isPageEmpty(page)) {
						Bitmap bitmap = this.mPageProvider.pageOp(page,null,1);
						this.leftMesh.setBitmap(bitmap, viewWidth, viewHeight, false);
						this.leftMesh.setRect(getRect(1));
						this.leftMesh.setFlipped(true);
						this.leftMesh.reset();
						addMesh(this.leftMesh);
						// The back mesh receives two bitmaps: page 1 with the reverse flag, then
						// the page just shown on the left mesh without it.
						this.backMesh.setBitmap(this.mPageProvider.pageOp(1,null,1), viewWidth, viewHeight, true);
						this.backMesh.setBitmap(this.mPageProvider.pageOp(page,null,1), viewWidth, viewHeight, false);
					}

				}

				if (this.mCurlMode == 1) {
					this.backMesh.setRect(getRect(2));
					this.backMesh.setFlipped(false);
				} else {
					this.backMesh.setRect(getRect(1));
					this.backMesh.setFlipped(true);
				}
				this.backMesh.reset();
				addMesh(this.backMesh);
				break;
			case 2:
				previous = this.rightMesh;
				swapped = this.backMesh;
				this.rightMesh = swapped;
				this.backMesh = previous;
				this.rightMesh.setPageType(1);
				this.backMesh.setPageType(3);
				this.leftMesh.setRect(getRect(1));
				this.leftMesh.reset();
				addMesh(this.leftMesh);
				page = 2;
				if ((this.mPageMode == 1) && (this.mCurlMode == 2)) {
					page = 0;
				}
				if (!this.mPageProvider.isPageEmpty(page)) {
					Bitmap bitmap = this.mPageProvider.pageOp(page,null,1);
					this.rightMesh.setBitmap(bitmap, viewWidth, viewHeight, false);
					this.rightMesh.setRect(getRect(2));
					this.rightMesh.setFlipped(false);
					this.rightMesh.reset();
					addMesh(this.rightMesh);
					if (this.mCurlMode == 2) {
						this.backMesh.setBitmap(bitmap, viewWidth, viewHeight, false);
					}
				}
				this.backMesh.setRect(getRect(2));
				this.backMesh.setFlipped(false);
				this.backMesh.reset();
				addMesh(this.backMesh);
				break;
			default:
				break;
		}
		LogUtil2.logDebug("3D:startCurl() out");
	}
}
