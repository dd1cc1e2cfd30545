/*
 * Draws a horizontal page-slide transition with OpenGL ES 1.1. The current page is drawn at
 * slideOffset and the neighbouring page one view width (2.0 units) beside it. Touches enter
 * through updateView, and taps or flicks through handleTouchGesture. Both ask pageListener to
 * start a page change and record the requested animation in animationState, which updateBitmaps
 * later turns into the settling, flipping or rolling-back flags. Each drawFrame draws the
 * textures, then drawAnimation steps slideOffset toward ±2.0 to commit or back to 0 to cancel, and
 * the textures swap after a commit.
 */
package app.bl2d.render;

import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.bl2d.render.PageController2.PageMove;
import app.bl2d.render.EffectView.TouchAction;
import app.bl2d.render.EffectView.TransitionMode;
import app.util.LogUtil2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL11;

public class SlideRenderer2 extends BaseRenderer {
    /**
     * Offset in GL units that drawAnimation eases slideOffset toward while settling.
     * updateSlideTarget sets it from the finger position.
     */
    public float slideTarget;
    /**
     * Snapshot of slideOffset taken at the start of drawFrame, so both textures in one frame use
     * the same position even though drawAnimation changes slideOffset later in the same call.
     */
    public float drawOffset;
    /**
     * Latest ACTION_MOVE x in pixels. updateSlideTarget and updateSlideOffset read this field, not
     * their argument.
     */
    private float touchX;

    /**
     * Supplies bitmaps through pageOp(index, null, 1). Index 1 is the page on screen, and 0 or 2
     * is the neighbour chosen by pageDirection. When it is null, drawFrame draws no page but still
     * advances the animation.
     */
    public PageBuffer pageSource;
    /**
     * Texture drawn at drawOffset. A true dirty flag means it already holds a loaded bitmap, and
     * false makes drawFrame load page 1 into it.
     */
    private SlideTexture currentTexture;
    /**
     * Texture of the neighbouring page, drawn two units to the left or right of the current one.
     * Its dirty flag has the same meaning.
     */
    private SlideTexture nextTexture;
    public final String logTag;
    public final String className;
    /**
     * Side values: 1 is the current page, 2 and 0 are the neighbours pageDirection can select, and
     * -1 means no slide.
     */
    public final int defaultSide;
    public final int upSide;
    public final int downSide;
    public final int rightSide;
    public final int noSide;
    /**
     * Set when a flip commits. The end of drawFrame then swaps the two textures once
     * slideDirection is back at -1, so the page that slid in becomes the current texture.
     */
    public boolean swapPending;
    /**
     * Stays false until initGl runs. drawFrame calls initGl and setupProjection itself if the
     * surface callback has not done so.
     */
    private boolean initialized;
    /**
     * Direction of the last fling seen by gestureListener. It is consumed and reset to EBLNone on
     * ACTION_UP when the detector reports a result.
     */
    private TouchAction pendingGesture;
    /**
     * Set on ACTION_DOWN. ACTION_UP can finish a slide only while it is set, and a refused
     * pageChange clears it, so later moves must pass the 2000 ms check in ACTION_MOVE.
     */
    private boolean touchDown;
    private boolean paused;
    /**
     * Set from a successful pageChange until updateBitmaps starts the animation. While it is set,
     * updateView ignores every action except ACTION_UP.
     */
    private boolean pageMoving;
    /**
     * Requested animation: 0 none, 1 drag started, 2 flip, 3 roll back. updateView and
     * handleTouchGesture set it, and updateBitmaps starts the matching motion.
     */
    private int animationState;
    /**
     * Compared with the clock when ACTION_MOVE arrives with no recorded down. A move less than
     * 2000 ms after it re-arms touchDown.
     */
    private long touchDownTime;
    /**
     * Set by the detector's double-tap callback and handled at the top of updateView.
     */
    private boolean doubleTapped;
    private final GestureDetector.SimpleOnGestureListener gestureListener;
    /**
     * -1 means idle. 0 means the current page slides right (offsets at or above 0, neighbour on
     * the left). 1 means it slides left (offsets at or below 0, neighbour on the right).
     */
    public int slideDirection;
    /**
     * Set through setOrientation. The default 2 maps a rightward slide to EBLPageMovedUp with
     * pageDirection 2, and any other value reverses that mapping.
     */
    public int orientation;
    /**
     * Motion flags. dragging makes the page follow the finger, settling eases toward slideTarget,
     * flipping runs to ±2.0 and commits, and rollingBack runs to 0 and cancels. drawFrame and
     * drawAnimation test rollingBack first, then flipping, then settling.
     */
    public boolean dragging;
    public boolean settling;
    public boolean flipping;
    public boolean rollingBack;
    /**
     * Finger x in pixels at ACTION_DOWN. Drag distances are measured from it.
     */
    private float dragStartX;
    /**
     * Horizontal position of the current page in GL units. The view spans 2.0, so ±2.0 pushes the
     * page fully off screen and 0 is at rest.
     */
    public float slideOffset;
    /**
     * Surface size in pixels, used to size new textures and to convert pixels to GL units.
     */
    private int viewWidth;
    private int viewHeight;
    private GestureDetector gestureDetector;
    /**
     * Index passed to pageOp for the neighbour texture: 1 at rest, 0 or 2 once a slide begins.
     */
    private int pageDirection;

    public SlideRenderer2(PageController2 controller) {
        super(controller);
        this.logTag = "BLOpenGLSlideRenderer";
        this.className = SlideRenderer2.class.getSimpleName();
        this.defaultSide = 1;
        this.upSide = 2;
        this.downSide = 0;
        this.rightSide = 1;
        this.noSide = -1;
        this.swapPending = false;
        this.initialized = false;
        this.pendingGesture = TouchAction.EBLNone;
        this.touchDown = false;
        this.paused = false;
        this.pageMoving = false;
        this.animationState = 0;
        this.touchDownTime = 0L;
        this.doubleTapped = false;
        // Only double taps and flings matter here. A fling records its horizontal direction in
        // pendingGesture, and a zero x velocity leaves the previous value in place.
        this.gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                SlideRenderer2.this.doubleTapped = true;
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (velocityX > 0.0F) {
                    SlideRenderer2.this.pendingGesture = TouchAction.EBLRightFlick;
                } else if (velocityX < 0.0F) {
                    SlideRenderer2.this.pendingGesture = TouchAction.EBLLeftFlick;
                }

                return true;
            }
        };
        this.slideDirection = -1;
        this.orientation = 2;
        this.dragging = false;
        this.settling = false;
        this.flipping = false;
        this.rollingBack = false;
        this.dragStartX = 0.0F;
        this.slideOffset = 0.0F;
        this.viewWidth = 0;
        this.viewHeight = 0;
        this.gestureDetector = new GestureDetector(this.gestureListener);
        this.pageDirection = 1;
    }

    /**
     * Moves slideOffset by the step and returns the new value, so drawAnimation can advance and
     * test in one expression.
     */
    private float addOffset(float refSize) {
        this.slideOffset += refSize;
        return this.slideOffset;
    }

    /**
     * Starts from a fresh modelview matrix, so the neighbour's shift does not build on the
     * translate used for the current page.
     */
    private void drawPageAt(GL11 gl, float xOffset) {
        gl.glLoadIdentity();
        gl.glTranslatef(xOffset, 0.0F, 0.0F);
        this.nextTexture.draw(gl);
    }

    private boolean isPaused() {
        return this.paused;
    }

    /**
     * Loads page 1 into the front texture only when the page and both textures exist and the front
     * is not yet loaded; otherwise drawFrame loads it later. It then sets the fixed GL state and
     * marks the renderer initialized so drawFrame does not repeat this.
     */
    private void initGl(GL11 gl) {
        Bitmap page = null;
        if (this.pageSource != null && this.pageSource.pageOp(1, null, 1) != null && this.currentTexture != null && this.nextTexture != null && !this.currentTexture.dirty) {
            page = this.pageSource.pageOp(1, null, 1);
            this.currentTexture.loadTexture(gl, page, 1, this.pageSource);
            this.setFrontReady(true);
        }

        gl.glEnable(3553);
        gl.glEnableClientState(32884);
        gl.glEnableClientState(32888);
        gl.glFrontFace(2304);
        gl.glShadeModel(7425);
        gl.glClearColor(0.0F, 0.0F, 0.0F, 0.5F);
        gl.glClearDepthf(1.0F);
        gl.glEnable(2929);
        gl.glDepthFunc(515);
        gl.glHint(3152, 4354);
        this.initialized = true;
    }

    /**
     * Ends a completed flip. It tells pageListener to commit the page change, requests the texture
     * swap and returns every motion field to rest, so the tail of the same drawFrame resets
     * slideOffset and swaps the textures.
     */
    private void setLastMoveSettings() {
        LogUtil2.logDebug("BLOpenGLSlideRenderer:setLastMoveSettings in");
        this.dragStartX = 0.0F;
        DebugLog.debug(this.className, "setLastMoveSettings");
        this.pageListener.pageChange(PageMove.EBLPageMovedCommit);
        this.swapPending = true;
        this.pageDirection = 1;
        this.setSlideDirection(-1);
        this.setFlipping(false);
        this.animationState = 0;
        this.setDragging(false);
    }

    public void setPageSource(PageBuffer pb) {
        this.pageSource = pb;
    }

    public void setRollingBack(boolean status) {
        this.rollingBack = status;
    }

    public void setSlideDirection(int orientation) {
        this.slideDirection = orientation;
    }

    public void setDragging(boolean status) {
        this.dragging = status;
    }

    /**
     * Only the last argument is stored; effect and flags are not kept.
     */
    public void setOrientation(TransitionMode effect, int flags, int orientation) {
        this.orientation = orientation;
    }

    /**
     * Always reports the event as consumed, so the view keeps delivering the rest of the gesture
     * even when updateView ignores it.
     */
    public boolean handleTouch(View v, MotionEvent event) {
        this.updateView(event, event.getX(), event.getY());
        return true;
    }

    /**
     * Starts a page change from a tap or flick only when nothing is moving. With orientation 2, a
     * right single tap or left flick requests EBLPageMovedDown with pageDirection 0 and
     * slideDirection 1. A left single tap or right flick requests EBLPageMovedUp with
     * pageDirection 2 and slideDirection 0, and other orientations swap the two page moves. It
     * does not animate by itself: it sets animationState 2, which updateBitmaps turns into a flip.
     * Any other gesture is ignored.
     */
    public synchronized void handleTouchGesture(TouchAction gesture) {
        LogUtil2.logDebug("BLOpenGLSlideRenderer:touchGestureEffect in");
        if (!this.isBusy()) {
            int direction = this.getSlideDirection3();
            int orient = this.getOrientation();
            this.setDragging(false);
            boolean flag;
            if (direction == -1) {
                if (gesture != TouchAction.EBLRightSingleTap && gesture != TouchAction.EBLLeftFlick) {
                    if (gesture != TouchAction.EBLLeftSingleTap && gesture != TouchAction.EBLRightFlick) {
                        LogUtil2.logDebug("BLOpenGLSlideRenderer:touchGestureEffect out");
                    } else {
                        DebugLog.trace(this.className, "touchGestureEffect");
                        if (orient == 2) {
                            this.pageDirection = 2;
                            flag = this.pageListener.pageChange(PageMove.EBLPageMovedUp);
                        } else {
                            this.pageDirection = 0;
                            flag = this.pageListener.pageChange(PageMove.EBLPageMovedDown);
                        }

                        if (!flag) {
                            LogUtil2.logDebug("BLOpenGLSlideRenderer:touchGestureEffect out");
                        } else {
                            // The flip starts from rest, so it covers the full 2.0 units.
                            this.slideOffset = 0.0F;
                            this.setSlideDirection(0);
                            this.pageMoving = true;
                            this.animationState = 2;
                        }
                    }
                } else {
                    DebugLog.trace(this.className, "touchGestureEffect");
                    if (orient == 2) {
                        this.pageDirection = 0;
                        flag = this.pageListener.pageChange(PageMove.EBLPageMovedDown);
                    } else {
                        this.pageDirection = 2;
                        flag = this.pageListener.pageChange(PageMove.EBLPageMovedUp);
                    }

                    if (!flag) {
                        LogUtil2.logDebug("BLOpenGLSlideRenderer:touchGestureEffect out");
                    } else {
                        this.slideOffset = 0.0F;
                        this.setSlideDirection(1);
                        this.pageMoving = true;
                        this.animationState = 2;
                    }
                }
            } else {
                LogUtil2.logDebug("BLOpenGLSlideRenderer:touchGestureEffect out");
            }
        }

    }

    /**
     * Creates the front texture on first use at the last known size, then stores the flag. Callers
     * pass false to force page 1 to load again on the next frame.
     */
    public void setFrontReady(boolean renderState) {
        if (this.currentTexture == null) {
            this.currentTexture = new SlideTexture(this.viewWidth, this.viewHeight);
        }

        this.currentTexture.dirty = renderState;
    }

    /**
     * Called through DefaultSlideController.onAttach. While a slide is under way, the front
     * texture is kept and the neighbour reloads; at rest the reverse applies. The pending request
     * then starts its motion: 1 becomes settling, 2 or an active flip becomes flipping, and 3 or
     * an active roll-back becomes rollingBack. The last two also set dragging. Each path clears
     * pageMoving and requests a render, so touch input is accepted again.
     */
    public void updateBitmaps() {
        LogUtil2.logDebug("BLOpenGLSlideRenderer:updateBitmaps in");
        boolean renderFront = this.slideDirection != -1;
        boolean renderBack = this.slideDirection == -1;
        this.setFrontReady(renderFront);
        this.setBackReady(renderBack);
        if (this.animationState == 1) {
            if (this.getSlideDirection3() != -1) {
                this.pageMoving = false;
                this.setSettling(true);
                this.pageListener.render();
            }
        } else if (this.animationState != 2 && !this.isFlipping()) {
            if (this.animationState == 3 || this.isRollingBack()) {
                this.pageMoving = false;
                this.setRollingBack(true);
                this.setFlipping(false);
                this.setSettling(false);
                this.setDragging(true);
                this.pageListener.render();
            }
        } else {
            this.pageMoving = false;
            this.setRollingBack(false);
            this.setFlipping(true);
            this.setSettling(false);
            this.setDragging(true);
            this.pageListener.render();
        }

        LogUtil2.logDebug("BLOpenGLSlideRenderer:updateBitmaps out");
    }

    /**
     * Creates the neighbour texture on first use, then stores the flag. false makes drawFrame load
     * the neighbour page the next time it is drawn.
     */
    public void setBackReady(boolean state) {
        if (this.nextTexture == null) {
            this.nextTexture = new SlideTexture(this.viewWidth, this.viewHeight);
        }

        this.nextTexture.dirty = state;
    }

    /**
     * Passes every event to the gesture detector first, so flings and double taps are known before
     * the state machine runs. ACTION_DOWN records the start, ACTION_MOVE starts and then moves a
     * slide, and ACTION_UP or ACTION_CANCEL chooses between flip and roll-back. Events are dropped
     * while a flip or roll-back runs, and while a page change waits for anything but ACTION_UP.
     */
    public synchronized void updateView(MotionEvent event, float x, float y) {
        float xPos = x;
        int action = event.getAction();
        boolean returnValue = this.gestureDetector.onTouchEvent(event);
        // After a double tap, the detector receives the same event with its action set to
        // ACTION_UP, then the real action is restored. touchDown is cleared so this gesture cannot
        // finish a slide.
        if (this.doubleTapped) {
            int prevAction = event.getAction();
            event.setAction(1);
            this.gestureDetector.onTouchEvent(event);
            event.setAction(prevAction);
            this.doubleTapped = false;
            this.touchDown = false;
        }

        boolean flag;
        if (this.pageMoving && action != 1 || this.isRollingBack() || this.isFlipping()) {
            LogUtil2.logDebug("RollbackStatus:" + this.rollingBack);
            LogUtil2.logDebug("AnimationStatus:" + this.flipping);
            LogUtil2.logDebug("BLOpenGLSlideRenderer:updateView out");
        } else {
            switch(action) {
                case 0:
                    LogUtil2.logDebug("motionEvent : ACTION_DOWN");
                    // A new touch resets the offset, anchors the drag at this x and points
                    // pageDirection back at the current page.
                    this.slideOffset = 0.0F;
                    this.dragStartX = xPos;
                    this.pageDirection = 1;
                    this.touchDown = true;
                    break;
                case 1:
                case 3:
                    if (action == 3) {
                        LogUtil2.logForced("MotionEvent.ACTION_CANCEL");
                    }

                    LogUtil2.logDebug("motionEvent : ACTION_UP");
                    // Only a touch that started a slide can finish one.
                    if (this.touchDown && this.getSlideDirection3() != -1) {
                        this.touchDown = false;
                        int slideArea = this.getSlideDirection3();
                        flag = this.isDragging();
                        boolean busy = this.isSettling();
                        // A true detector result is taken as a fling. Flicking back toward the
                        // start rolls back and flicking onward flips, whatever the offset. If the
                        // page is neither dragging nor settling yet, only animationState is set
                        // and updateBitmaps starts the motion later; otherwise it starts now.
                        if (returnValue) {
                            if (slideArea == 0 && this.pendingGesture == TouchAction.EBLLeftFlick || slideArea == 1 && this.pendingGesture == TouchAction.EBLRightFlick) {
                                if (!flag && !busy) {
                                    this.animationState = 3;
                                } else {
                                    this.setRollingBack(true);
                                    this.setFlipping(false);
                                    this.setSettling(false);
                                    this.animationState = 3;
                                    this.pageListener.render();
                                }
                            } else if (slideArea == 0 && this.pendingGesture == TouchAction.EBLRightFlick || slideArea == 1 && this.pendingGesture == TouchAction.EBLLeftFlick) {
                                if (!flag && !busy) {
                                    this.animationState = 2;
                                } else {
                                    this.setRollingBack(false);
                                    this.setFlipping(true);
                                    this.setSettling(false);
                                    this.animationState = 2;
                                    this.pageListener.render();
                                }
                            } else if (this.getSlideDirection3() == -1) {
                                this.animationState = 0;
                                this.setDragging(false);
                                this.setRollingBack(false);
                                this.setFlipping(false);
                                this.setSettling(false);
                            }

                            this.pendingGesture = TouchAction.EBLNone;
                        } else if (slideArea == 0 && this.slideOffset < 1.0F || slideArea == 1 && this.slideOffset > -1.0F) {
                            if (!flag && !busy) {
                                this.animationState = 3;
                            } else {
                                this.setRollingBack(true);
                                this.setFlipping(false);
                                this.setSettling(false);
                                this.animationState = 3;
                                this.pageListener.render();
                            }
                        } else if (slideArea == 0 && this.slideOffset >= 1.0F || slideArea == 1 && this.slideOffset <= -1.0F) {
                            if (!flag && !busy) {
                                this.animationState = 2;
                            } else {
                                this.setRollingBack(false);
                                this.setFlipping(true);
                                this.setSettling(false);
                                this.animationState = 2;
                                this.pageListener.render();
                            }
                        } else if (this.getSlideDirection3() == -1) {
                            this.animationState = 0;
                            this.setDragging(false);
                            this.setRollingBack(false);
                            this.setFlipping(false);
                            this.setSettling(false);
                        }
                    } else {
                        LogUtil2.logDebug("downflg == false || getSlideDirection() == MOVE_NONE");
                        LogUtil2.logDebug("BLOpenGLSlideRenderer:updateView out");
                        this.touchDown = false;
                    }
                    break;
                case 2:
                    LogUtil2.logDebug("motionEvent : ACTION_MOVE");
                    // A move with no recorded down re-arms touchDown only within 2000 ms of
                    // touchDownTime; otherwise the move is ignored.
                    if (!this.touchDown) {
                        LogUtil2.logDebug("downflg == false");
                        LogUtil2.logDebug("BLOpenGLSlideRenderer:updateView out");
                        if ((float)(System.currentTimeMillis() - this.touchDownTime) >= 2000.0F) {
                            break;
                        }

                        this.touchDown = true;
                    }

                    this.touchX = xPos;
                    // The first move more than 10 pixels from dragStartX picks the direction and
                    // asks pageListener for the neighbouring page. On success, pageMoving and
                    // animationState 1 hold further moves until updateBitmaps starts settling. On
                    // refusal, touchDown is cleared.
                    if (this.getSlideDirection3() == -1 && Math.abs(this.dragStartX - this.touchX) > 10.0F) {
                        if (this.touchX > this.dragStartX) {
                            DebugLog.trace(this.className, "updateView");
                            if (this.getOrientation() == 2) {
                                this.pageDirection = 2;
                                flag = this.pageListener.pageChange(PageMove.EBLPageMovedUp);
                            } else {
                                this.pageDirection = 0;
                                flag = this.pageListener.pageChange(PageMove.EBLPageMovedDown);
                            }

                            if (flag) {
                                this.pageMoving = true;
                                this.animationState = 1;
                                this.setSlideDirection(0);
                                // Seeds slideTarget so settling eases toward where the finger
                                // already is.
                                this.updateSlideTarget(this.touchX);
                            } else {
                                this.touchDown = false;
                            }
                        } else {
                            DebugLog.trace(this.className, "updateView");
                            if (this.getOrientation() == 2) {
                                this.pageDirection = 0;
                                flag = this.pageListener.pageChange(PageMove.EBLPageMovedDown);
                            } else {
                                this.pageDirection = 2;
                                flag = this.pageListener.pageChange(PageMove.EBLPageMovedUp);
                            }

                            if (flag) {
                                this.pageMoving = true;
                                this.animationState = 1;
                                this.setSlideDirection(1);
                                this.updateSlideTarget(this.touchX);
                            } else {
                                this.touchDown = false;
                            }
                        }
                    }

                    // While settling, each move retargets the ease. Once dragging, the page
                    // follows the finger directly and a frame is requested.
                    if (this.isSettling() && this.updateSlideTarget(this.touchX) == 0) {
                        this.updateSlideTarget(this.touchX);
                    } else if (this.isDragging() && this.updateSlideOffset(this.touchX) == 0) {
                        this.pageListener.render();
                    }
            }

        }
    }

    /**
     * Draws one frame: the current page at drawOffset, the neighbour two units to one side of it,
     * then one animation step. A paused renderer only clears the screen. If pageSource is set but
     * page 1 or a texture is missing, the method returns before drawAnimation, so the animation
     * does not advance on that frame.
     */
    @Override
    public synchronized void drawFrame(GL11 gl) {
        gl.glClear(16640);
        if (this.isPaused()) {
            LogUtil2.logDebug("OnResumeSettingChanged");
            LogUtil2.logDebug("BLOpenGLSlideRenderer:onDrawFrame out");
        } else {
            if (!this.initialized) {
                this.initGl(gl);
                this.setupProjection(gl);
            }

            if (this.pageSource != null) {
                Bitmap source = null;
                if (this.pageSource.pageOp(1, null, 1) != null && this.currentTexture != null && this.nextTexture != null) {
                    this.drawOffset = this.slideOffset;
                    source = this.pageSource.pageOp(1, null, 1);
                    if (source != null) {
                        gl.glLoadIdentity();
                        // Each page is uploaded once. The flag then stays true until
                        // updateBitmaps, setupProjection or a swap clears it.
                        if (!this.currentTexture.dirty) {
                            this.currentTexture.loadTexture(gl, source, 1, this.pageSource);
                            this.setFrontReady(true);
                        }

                        gl.glTranslatef(this.drawOffset, 0.0F, 0.0F);
                        this.currentTexture.draw(gl);
                    }

                    // The neighbour is drawn only while a motion flag is set, so at rest only the
                    // current page is visible.
                    if (this.isRollingBack()) {
                        float newX = this.drawOffset;
                        if (this.getSlideDirection3() == 0) {
                            newX -= 2.0F;
                        } else {
                            newX += 2.0F;
                        }

                        source = this.pageSource.pageOp(this.pageDirection, null, 1);
                        if (source != null) {
                            if (!this.nextTexture.dirty) {
                                this.nextTexture.loadTexture(gl, source, this.pageDirection, this.pageSource);
                                this.setBackReady(true);
                            }

                            this.drawPageAt(gl, newX);
                        }
                    } else {
                        float newX;
                        if (this.isFlipping()) {
                            newX = 0.0F;
                            if (this.slideDirection == 0) {
                                // The flip is complete once drawAnimation has clamped slideOffset
                                // to exactly 2.0 on an earlier frame. The commit happens here, and
                                // the neighbour is drawn at 0, filling the view.
                                if (this.drawOffset == 2.0F) {
                                    this.setLastMoveSettings();
                                }

                                newX = -2.0F;
                            } else if (this.slideDirection == 1) {
                                if (this.drawOffset == -2.0F) {
                                    this.setLastMoveSettings();
                                }

                                newX = 2.0F;
                            } else {
                                // A flip without a direction simply stops.
                                this.dragStartX = 0.0F;
                                this.setSlideDirection(-1);
                                this.setFlipping(false);
                            }

                            newX += this.drawOffset;
                            source = this.pageSource.pageOp(this.pageDirection, null, 1);
                            if (source != null) {
                                if (!this.nextTexture.dirty) {
                                    this.nextTexture.loadTexture(gl, source, this.pageDirection, this.pageSource);
                                    this.setBackReady(true);
                                }

                                this.drawPageAt(gl, newX);
                            }
                        } else if (this.isSettling()) {
                            newX = 0.0F;
                            if (this.slideDirection == 0) {
                                // Settling ends when drawAnimation's clamp has made slideOffset
                                // equal to slideTarget. From then on the page follows the finger
                                // as a drag.
                                if (this.drawOffset == this.slideTarget) {
                                    this.setSettling(false);
                                    this.setDragging(true);
                                }

                                newX = -2.0F;
                            } else if (this.slideDirection == 1) {
                                newX = 2.0F;
                                if (this.drawOffset == this.slideTarget) {
                                    this.setSettling(false);
                                    this.setDragging(true);
                                }
                            } else {
                                this.dragStartX = 0.0F;
                                this.setSlideDirection(-1);
                                this.setFlipping(false);
                                this.setSettling(false);
                            }

                            newX += this.drawOffset;
                            source = this.pageSource.pageOp(this.pageDirection, null, 1);
                            if (source != null) {
                                if (!this.nextTexture.dirty) {
                                    this.nextTexture.loadTexture(gl, source, this.pageDirection, this.pageSource);
                                    this.setBackReady(true);
                                }

                                this.drawPageAt(gl, newX);
                            }
                        } else {
                            newX = 0.0F;
                            if (this.slideDirection == 0) {
                                newX = -2.0F;
                            } else {
                                newX = 2.0F;
                            }

                            if (this.isDragging()) {
                                source = this.pageSource.pageOp(this.pageDirection, null, 1);
                                if (source != null) {
                                    if (!this.nextTexture.dirty) {
                                        this.nextTexture.loadTexture(gl, source, this.pageDirection, this.pageSource);
                                        this.setBackReady(true);
                                    }

                                    this.drawPageAt(gl, newX + this.drawOffset);
                                }
                            }
                        }
                    }
                } else {
                    LogUtil2.logDebug("BLOpenGLSlideRenderer:onDrawFrame out");
                    return;
                }
            }

            // drawAnimation runs after drawing, so the new slideOffset shows on the next frame.
            this.drawAnimation();
            // Back at rest, the neighbour is marked for reload, and after a commit the textures
            // swap. setBackReady(false) runs before the swap, so the texture that becomes current
            // has dirty false and is loaded from page 1 on the next frame.
            if (this.getSlideDirection3() == -1) {
                this.setBackReady(false);
                this.slideOffset = 0.0F;
                if (this.swapPending) {
                    SlideTexture tex = this.currentTexture;
                    this.currentTexture = this.nextTexture;
                    this.nextTexture = tex;
                    this.swapPending = false;
                }
            }

        }
    }

    /**
     * Runs when the surface size changes. Any slide in progress is dropped without telling
     * pageListener, and both textures are released and recreated at the new size. The matrices are
     * reset to identity, so x spans -1 to 1 across the view, which is why one view width is 2.0
     * units.
     */
    @Override
    public void resize(GL11 gl, int width, int height) {
        LogUtil2.logDebug("BLOpenGLSlideRenderer:onSurfaceChanged in");
        if (this.isBusy()) {
            this.pageMoving = false;
            this.setRollingBack(false);
            this.setFlipping(false);
            this.setDragging(false);
            this.setSlideDirection(-1);
        }

        gl.glViewport(0, 0, width, height);
        if (this.currentTexture != null) {
            this.currentTexture.release();
        }
        this.currentTexture = null;
        this.currentTexture = new SlideTexture(width, height);
        if (this.nextTexture != null) {
            this.nextTexture.release();
        }
        this.nextTexture = null;
        this.nextTexture = new SlideTexture(width, height);
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        gl.glMatrixMode(5888);
        gl.glLoadIdentity();
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Runs initGl each time the surface is created, so GL state is set again whenever
     * GLSurfaceView recreates its context.
     */
    @Override
    public void initSurface(GL11 gl, EGLConfig config) {
        LogUtil2.logDebug("BLOpenGLSlideRenderer:onSurfaceCreated in");
        this.initGl(gl);
    }

    /**
     * Performs the same state reset as resize without a GL context. New textures sized to the view
     * replace the old ones, which are not released here.
     */
    @Override
    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        if (this.isBusy()) {
            this.pageMoving = false;
            this.setRollingBack(false);
            this.setFlipping(false);
            this.setDragging(false);
            this.setSlideDirection(-1);
        }

        this.currentTexture = null;
        this.currentTexture = new SlideTexture(width, height);
        this.nextTexture = null;
        this.nextTexture = new SlideTexture(width, height);
    }

    /**
     * Returns offsets, anchor, flags and pageDirection to rest at once. pageListener is not told,
     * unlike the roll-back in drawAnimation, which sends EBLPageMovedCancel.
     */
    public void cancelMove() {
        LogUtil2.logForced("BLOpenGLSlideRenderer:cancel()");
        this.slideOffset = 0.0F;
        this.dragStartX = 0.0F;
        this.pageDirection = 1;
        this.touchDown = false;
        this.pageMoving = false;
        this.setRollingBack(false);
        this.setFlipping(false);
        this.setDragging(false);
        this.setSlideDirection(-1);
    }

    /**
     * Advances the active animation by one frame and requests another render until it ends.
     * Roll-back and flip move 0.4 units per frame, and settling moves a tenth of slideTarget per
     * frame.
     */
    public void drawAnimation() {
        if (this.isRollingBack()) {
            if (this.getSlideDirection3() == 0) {
                // A roll-back ends once the offset reaches or passes 0. For example, from 0.9 the
                // steps are 0.5, 0.1 and -0.3, so the third frame cancels the page change and
                // resets everything to rest.
                if (this.addOffset(-0.4F) <= 0.0F) {
                    DebugLog.info(this.className, "drawAnimation");
                    this.pageListener.pageChange(PageMove.EBLPageMovedCancel);
                    this.pageDirection = 1;
                    this.slideOffset = 0.0F;
                    this.dragStartX = 0.0F;
                    this.setSlideDirection(-1);
                    this.setRollingBack(false);
                    this.setDragging(false);
                    this.animationState = 0;
                    this.pageListener.render();
                } else {
                    this.pageListener.render();
                }
            } else if (this.getSlideDirection3() == 1) {
                if (this.addOffset(0.4F) >= 0.0F) {
                    DebugLog.info(this.className, "drawAnimation");
                    this.pageListener.pageChange(PageMove.EBLPageMovedCancel);
                    this.pageDirection = 1;
                    this.slideOffset = 0.0F;
                    this.dragStartX = 0.0F;
                    this.setSlideDirection(-1);
                    this.setRollingBack(false);
                    this.setDragging(false);
                    this.animationState = 0;
                    this.pageListener.render();
                } else {
                    this.pageListener.render();
                }
            } else {
                this.slideOffset = 0.0F;
                this.dragStartX = 0.0F;
                this.setSlideDirection(-1);
                this.setRollingBack(false);
                this.setDragging(false);
            }
        } else if (this.isFlipping()) {
            this.setRollingBack(false);
            if (this.getSlideDirection3() == 0) {
                // The flip clamps to exactly ±2.0 because drawFrame commits only on an exact
                // match, and the commit happens there, not here.
                if (this.addOffset(0.4F) >= 2.0F) {
                    this.slideOffset = 2.0F;
                    this.pageListener.render();
                } else {
                    this.pageListener.render();
                }
            } else if (this.addOffset(-0.4F) <= -2.0F) {
                this.slideOffset = -2.0F;
                this.pageListener.render();
            } else {
                this.pageListener.render();
            }
        } else if (this.isSettling()) {
            this.setRollingBack(false);
            this.setFlipping(false);
            // For example, with target 1.0 and a start at 0, the offset goes 0.1, 0.2 and so on,
            // then clamps on arrival. For slideDirection 1 the target is negative, so the offset
            // falls toward it.
            this.slideOffset = (float)((double)this.slideOffset + (double)this.slideTarget * 0.1D);
            if (this.getSlideDirection3() == 0) {
                if (this.slideOffset >= this.slideTarget) {
                    this.slideOffset = this.slideTarget;
                    this.pageListener.render();
                } else {
                    this.pageListener.render();
                }
            } else if (this.slideOffset <= this.slideTarget) {
                this.slideOffset = this.slideTarget;
                this.pageListener.render();
            } else {
                this.pageListener.render();
            }
        } else {
            LogUtil2.logDebug("BLOpenGLSlideRenderer:drawAnimation invalid option");
        }

    }

    /**
     * Frees both textures and drops the page source and gesture objects.
     * DefaultSlideController.onDetach calls it and then discards the renderer.
     */
    public void release() {
        this.pageSource = null;
        if (this.currentTexture != null) {
            this.currentTexture.release();
            this.currentTexture = null;
        }

        if (this.nextTexture != null) {
            this.nextTexture.release();
            this.nextTexture = null;
        }

        this.pendingGesture = null;
        this.gestureDetector = null;
        System.gc();
    }

    public boolean isFlipping() {
        return this.flipping;
    }

    public boolean isSettling() {
        return this.settling;
    }

    public boolean isRollingBack() {
        return this.rollingBack;
    }

    public int getSlideDirection3() {
        return this.slideDirection;
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public int getOrientation() {
        return this.orientation;
    }

    // Converts the horizontal drag distance to GL units (the view width spans 2.0).
    public int updateSlideTarget(float bitmap) {
        int returnValue = 0;
        // Clamps to 0 when the finger is on the side opposite slideDirection, so the page cannot
        // be pulled past rest. For example, viewWidth 1080, dragStartX 100 and touchX 640 give 540
        // × 2 / 1080 = 1.0.
        if (this.getSlideDirection3() == 0) {
            if (this.touchX - this.dragStartX < 0.0F) {
                this.slideTarget = 0.0F;
            } else {
                this.slideTarget = (this.touchX - this.dragStartX) * (2.0F / (float)this.viewWidth);
            }
        } else if (this.touchX - this.dragStartX > 0.0F) {
            this.slideTarget = 0.0F;
        } else {
            this.slideTarget = (this.touchX - this.dragStartX) * (2.0F / (float)this.viewWidth);
        }

        return returnValue;
    }

    /**
     * Applies the same conversion and clamp as updateSlideTarget but writes slideOffset directly.
     * It is used while dragging, so the page follows the finger without easing.
     */
    public int updateSlideOffset(float bitmap) {
        int returnValue = 0;
        if (this.getSlideDirection3() == 0) {
            if (this.touchX - this.dragStartX < 0.0F) {
                this.slideOffset = 0.0F;
            } else {
                this.slideOffset = (this.touchX - this.dragStartX) * (2.0F / (float)this.viewWidth);
            }
        } else if (this.touchX - this.dragStartX > 0.0F) {
            this.slideOffset = 0.0F;
        } else {
            this.slideOffset = (this.touchX - this.dragStartX) * (2.0F / (float)this.viewWidth);
        }

        return returnValue;
    }

    /**
     * Applies the stored size as the viewport with identity matrices, and clears the front
     * texture's loaded flag so the first drawn frame uploads page 1.
     */
    public void setupProjection(GL11 gl) {
        gl.glViewport(0, 0, this.viewWidth, this.viewHeight);
        gl.glMatrixMode(5889);
        gl.glLoadIdentity();
        gl.glMatrixMode(5888);
        gl.glLoadIdentity();
        this.setFrontReady(false);
    }

    /**
     * Also true while a page change waits for updateBitmaps (pageMoving) or while slideDirection
     * is set. handleTouchGesture, resize and setViewSize all rely on it.
     */
    public boolean isBusy() {
        return this.pageMoving || this.isRollingBack() || this.isFlipping() || this.isDragging() || this.getSlideDirection3() != -1;
    }

    public void setFlipping(boolean status) {
        this.flipping = status;
    }

    public void setSettling(boolean status) {
        this.settling = status;
    }

    public void setPaused(boolean pause) {
        this.paused = pause;
    }
}
