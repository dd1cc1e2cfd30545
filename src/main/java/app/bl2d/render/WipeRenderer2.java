/*
 * Draws a wipe page transition with OpenGL ES 1.1. The current page fills the viewport, and during
 * a move page 0 or 2 is drawn over it, sliding in horizontally until it covers the screen, after
 * which the move is committed. Projection and modelview stay identity, so the quad spans -1..1 and
 * an offset of 2 is one full viewport width. A move needs a fixed order of calls:
 * applyTouchGesture asks pageListener for the change and arms the move, updateBitmaps turns it
 * into a pending move and requests a frame, and each drawFrame steps offset by 0.5 toward 0 until
 * commitMove reports the commit.
 */
package app.bl2d.render;

import app.util.LogUtil2;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL11;

public class WipeRenderer2 extends BaseRenderer {
    public final String className = WipeRenderer2.class.getSimpleName();
    public final String tag = "BLOpenGLWipeRenderer";
    final private int directionUp = 1;
    final private int directionDown = 2;
    final private int directionNone = 0;
    final private int sideLeft = 1;
    final private int sideRight = 2;
    private boolean                      initialized  = false;
    /**
     * Texture for page 1, rebuilt whenever the view size changes.
     */
    private WipeTexture          currentTexture;
    /**
     * Texture for the incoming page, drawn translated by offset.
     */
    private WipeTexture          nextTexture;
    /**
     * While set, drawFrame only clears the screen.
     */
    private boolean                      bitmapWaiting = false;
    /**
     * Set by an accepted gesture; the move does not advance until updateBitmaps turns it into
     * pending.
     */
    private boolean                      animating = false;
    private PageBuffer           pageSource;

    /**
     * Horizontal translation of the incoming page in viewport units; it starts at -2 or 2 and
     * moves by 0.5 per frame to 0.
     */
    private float offset;
    /**
     * Style from configureEffect; 1 versus any other value swaps which gesture asks for an up or a
     * down move, and 2 versus any other value swaps which page index comes in.
     */
    private int effectType;
    // 0: next page moves in from the left, 1: from the right, 2: no move
    private int moveState;
    /**
     * True while a move is stepping; updateBitmaps sets it, and commitMove, cancelWipe and size
     * changes clear it.
     */
    private boolean pending;
    /**
     * Viewport size; it stays 0 until setViewSize or resize, and updateBitmaps does nothing while
     * either value is 0.
     */
    private int width = 0;
    private int height = 0;

    public WipeRenderer2(PageController2 pageController) {
        super(pageController);
        pageListener = pageController;
        offset = 0;
        effectType = 2;
        moveState = 2;
        pending = false;
        width = 0;
        height = 0;
    }

    /**
     * Steps a pending move by half a unit per frame toward 0 and requests another frame until it
     * arrives. Example for moveState 0: -2 goes to -1.5, -1, -0.5 and then 0, so four frames run,
     * and the last leaves offset at exactly 0 for the commit check in drawFrame. Any moveState
     * other than 0, including 2, steps downward.
     */
    private void stepAnimation() {
        if(isPending()) {
            if(getMoveState() == 0) {
                addOffset(0.5f);
                if(getOffset() < 0.0f) {
                    pageListener.render();
                } else {
                    // Clamping keeps the exact comparison with 0 in drawFrame true once the target
                    // is passed.
                    offset = 0.f;
                }
            } else {
                addOffset(-0.5f);
                if(getOffset() > 0.0f) {
                    pageListener.render();
                } else {
                    offset = 0.f;
                }
            }
        }
    }

    private boolean isBitmapWaiting() {
        return bitmapWaiting;
    }

    private float getOffset() {
        return offset;
    }

    /**
     * Sets GL state for the context; initialized is only ever set true here, and the current
     * texture is preloaded only when page 1 and both textures already exist.
     */
    final private void initGl(final GL11 gl) {
        // pageOp(index, null, 1) fetches the bitmap of a page; index 1 is the current page
        if(pageSource != null) {
            if(pageSource.pageOp(1, null, 1) != null) {
                if(currentTexture != null && nextTexture != null) {
                    currentTexture.loadTexture(gl,
                            pageSource.pageOp(1, null, 1), 1, pageSource);
                }
            }
        }

        gl.glEnable(gl.GL_TEXTURE_2D);
        gl.glShadeModel(GL11.GL_SMOOTH);

        // Black background
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.5f);

        // Depth buffer setup.
        gl.glClearDepthf(1.0f);

        // Enables depth testing.
        gl.glEnable(GL11.GL_DEPTH_TEST);

        // The type of depth testing to do.
        gl.glDepthFunc(GL11.GL_LEQUAL);

        // Really nice perspective calculations.
        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
        initialized = true;
    }

    /**
     * Ends a move once the incoming page covers the screen; clearing both dirty flags makes the
     * next frame upload fresh bitmaps from the page source.
     */
    private void commitMove() {
        LogUtil2.logDebug("BLOpenGLWipeRenderer:setLastMoveSettings in");
        // Finish the move: reset the offset and commit the page change
        offset = 0.0f;
        DebugLog.debug(className, "setLastMoveSettings");
        pageListener.pageChange(PageController2.PageMove.EBLPageMovedCommit);
        setPending(false);
        nextTexture.dirty = false;
        currentTexture.dirty = false;
    }

    private void addOffset(float offsetAdd) {
        offset += offsetAdd;
    }

    /**
     * Renders one frame. It stops after clearing while bitmapWaiting is set, when pageSource or
     * its page 1 is missing, or before the textures exist. Outside a move currentTexture.dirty
     * stays false, so page 1 is uploaded on every frame; during a move both flags are set after
     * the first frame that draws the incoming page.
     */
    @Override
    public synchronized void drawFrame(GL11 gl) {
        gl.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        if(isBitmapWaiting()) {
            LogUtil2.logDebug("OnResumeSettingChanged");
            LogUtil2.logDebug("BLOpenGLWipeRenderer:onDrawFrame out");
            return;
        }

        // Covers a first frame drawn before initSurface; resetViewport applies the stored size and
        // identity matrices.
        if(!initialized) {
            initGl(gl);
            resetViewport(gl);
        }

        if(pageSource != null) {
            if(pageSource.pageOp(1, null, 1) == null) {
                return;
            }
        } else {
            return;
        }

        if(currentTexture == null || nextTexture == null) {
            return;
        }
        // Stepping before drawing puts the incoming page at this frame's new position.
        stepAnimation();
        gl.glLoadIdentity();

        if(!currentTexture.dirty) {
            currentTexture.loadTexture(gl, pageSource.pageOp(1, null, 1), 1, pageSource);
        }

        // Drawing current slide
        gl.glTranslatef(0, 0, 0.0f);
        currentTexture.draw(gl);

        // A missing incoming bitmap leaves this block early, which skips only the incoming page,
        // so the commit check below still runs and the move still finishes.
        drawNext:
        if(!animating) {
            if(isPending()) {
                // Example: with effectType 2, moveState 0 brings in page 2 from the left; other
                // types bring in page 0 for moveState 0 and page 2 otherwise.
                if(getEffectType() == 2) {
                    if(getMoveState() == 0) {
                        if(pageSource.pageOp(2, null, 1) != null) {
                            if(!nextTexture.dirty) {
                                nextTexture.loadTexture(gl,
                                        pageSource.pageOp(2, null, 1), 2, pageSource);
                            }
                        } else {
                            break drawNext;
                        }
                    } else {
                        if(pageSource.pageOp(0, null, 1) != null) {
                            if(!nextTexture.dirty) {
                                nextTexture.loadTexture(gl,
                                        pageSource.pageOp(0, null, 1), 0, pageSource);
                            }
                        } else {
                            break drawNext;
                        }
                    }

                } else {
                    if(getMoveState() == 0) {
                        if(pageSource.pageOp(0, null, 1) != null) {
                            if(!nextTexture.dirty) {
                                nextTexture.loadTexture(gl,
                                        pageSource.pageOp(0, null, 1), 0, pageSource);
                            }
                        } else {
                            break drawNext;
                        }
                    } else {
                        if(pageSource.pageOp(2, null, 1) != null) {
                            if(!nextTexture.dirty) {
                                nextTexture.loadTexture(gl,
                                        pageSource.pageOp(2, null, 1), 2, pageSource);
                            }
                        } else {
                            break drawNext;
                        }
                    }
                }

                gl.glLoadIdentity();
                // Drawing next slide
                gl.glTranslatef(getOffset(), 0, 0);
                // Both quads sit at z = 0 and the depth test is LEQUAL, so this later draw passes
                // and covers the current page where they overlap.
                nextTexture.draw(gl);
                // Marks both textures as loaded so later frames of the move skip the upload.
                nextTexture.dirty = true;
                currentTexture.dirty = true;
            }
        }
        // The commit happens in the same frame in which offset reaches 0, after the incoming page
        // has been drawn over the whole screen; resetting moveState to 2 lets the next gesture be
        // accepted.
        if(isPending() && getMoveState() == 0) {
            if(getOffset()==0) {
                setMoveState(2);
                commitMove();
            }
        } else if(isPending() && getMoveState() == 1) {
            if(getOffset()==0.0f) {
                setMoveState(2);
                commitMove();
            }
        }
    }

    @Override
    public void resize(GL11 gl, int w, int h) {
        LogUtil2.logDebug("BLOpenGLWipeRenderer:onSurfaceChanged(width:" + w + ", height:" + h + ") in");
        // Sets the current view port to the new size.
        gl.glViewport(0, 0, w, h);

        // Textures are rebuilt when the width or the height changes. Rebuilding drops any move
        // in progress without committing it.
        if(width != w || height != h) {
            // Prevent a zero height
            if(h <= 0)
                h = 1;

            // Same reset as setViewSize, and because a GL context is at hand the old textures are
            // also deleted.
            setPending(false);
            setMoveState(2);
            animating = false;
            if (currentTexture != null) {
                currentTexture.release();
            }
            currentTexture = null;
            currentTexture = new WipeTexture(w,h);
            if (nextTexture != null) {
                nextTexture.release();
            }
            nextTexture = null;
            nextTexture = new WipeTexture(w,h);

            currentTexture.dirty = false;
            nextTexture.dirty = false;
            // Identity matrices keep the quad's -1..1 coordinates mapped onto the full viewport.
            gl.glMatrixMode(GL11.GL_PROJECTION);
            gl.glLoadIdentity();

            // Select the modelview matrix
            gl.glMatrixMode(GL11.GL_MODELVIEW);
            // Reset the modelview matrix
            gl.glLoadIdentity();

            // Now set correct size attributes
            width = w;
            height = h;
        }
    }

    @Override
    public void initSurface(GL11 gl, EGLConfig config) {
        // Setting GL state here also means drawFrame never runs initGl and resetViewport itself
        // for this renderer.
        initGl(gl);
    }

    @Override
    public void setViewSize(int w, int h) {
        // Makes no GL calls: it records the size and starts over with new textures that load on
        // the next frame, dropping any move without a commit.
        width = w;
        height = h;
        setPending(false);
        setMoveState(2);
        animating = false;
        currentTexture = null;
        currentTexture = new WipeTexture(w,h);
        nextTexture = null;
        nextTexture = new WipeTexture(w,h);

        currentTexture.dirty = false;
        nextTexture.dirty = false;
    }

    public void cancelWipe() {
        LogUtil2.logForced("BLOpenGLWipeRenderer:cancel()");
        // Abandons a move at once: the incoming page is gone on the next frame, and pageListener
        // is not told.
        offset = 0.0f;
        setPending(false);
        setMoveState(2);
        animating = false;
    }

    public void recycle() {
        // With pageSource null, drawFrame returns after clearing; the textures are deleted in the
        // context that loaded them.
        pageSource = null;
        if(currentTexture != null) {
            currentTexture.release();
            currentTexture = null;
        }
        if(nextTexture != null) {
            nextTexture.release();
            nextTexture = null;
        }
        System.gc();
    }

    public boolean isPending() {
        return pending;
    }

    public int getEffectType() {
        return effectType;
    }

    public int getMoveState() {
        return moveState;
    }

    public void resetViewport(GL11 gl) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL11.GL_PROJECTION);
        gl.glLoadIdentity();

        gl.glMatrixMode(GL11.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    public boolean isAnimating() {
        // True from an accepted gesture until commitMove or a reset, covering both the armed phase
        // and the pending phase.
        return animating || isPending();
    }

    public void setPending(boolean setPending) {
        pending = setPending;
    }

    public void setBitmapWaiting(boolean setBitmapWaiting) {
        bitmapWaiting = setBitmapWaiting;
    }

    public void setPageSource(PageBuffer pageSource) {
        this.pageSource = pageSource;
    }

    public void configureEffect(EffectView.TransitionMode mode, int option, int style) {
        // Only style is kept; mode and option are not used here.
        effectType = style;
    }

    public void setMoveState(int setMoveState) {
        moveState = setMoveState;
    }

    /**
     * Starts a move only when nothing is armed, nothing is pending and moveState is 2, and only if
     * pageListener accepts the page change. A right tap or left flick sets moveState 1 with offset
     * 2, and a left tap or right flick sets moveState 0 with offset -2. Other gestures are
     * ignored.
     */
    public void applyTouchGesture(EffectView.TouchAction gesture) {
        LogUtil2.logDebug("BLOpenGLWipeRenderer:touchGestureEffect in");
        if(animating || isPending() ) {
            LogUtil2.logDebug("BLOpenGLWipeRenderer:touchGestureEffect out -> if(bitmapwaitting || getAnimationStatus())");
        } else {
            // effectType 1 sends EBLPageMovedUp for the right tap or left flick; other types send
            // EBLPageMovedDown for that same pair.
            if(getEffectType()==1) {
                if(getMoveState()==2) {
                    if(gesture == EffectView.TouchAction.EBLRightSingleTap || gesture == EffectView.TouchAction.EBLLeftFlick) {
                        DebugLog.trace(className, "touchGestureEffect");
                        if(pageListener.pageChange(PageController2.PageMove.EBLPageMovedUp)) {
                            setMoveState(1);
                            offset = 2.f;
                            animating = true;
                        }
                    } else if(gesture == EffectView.TouchAction.EBLLeftSingleTap || gesture == EffectView.TouchAction.EBLRightFlick) {
                        DebugLog.trace(className, "touchGestureEffect");
                        if(pageListener.pageChange(PageController2.PageMove.EBLPageMovedDown)) {
                            setMoveState(0);
                            offset = -2.f;
                            animating =  true;
                        }
                    } else {
                        LogUtil2.logDebug("BLOpenGLWipeRenderer:touchGestureEffect out ->else");
                        return;
                    }
                }
            } else {
                if(getMoveState()==2) {
                    if(gesture == EffectView.TouchAction.EBLRightSingleTap || gesture == EffectView.TouchAction.EBLLeftFlick) {
                        DebugLog.trace(className, "touchGestureEffect");
                        if(pageListener.pageChange(PageController2.PageMove.EBLPageMovedDown)) {
                            setMoveState(1);
                            offset = 2.f;
                            animating =  true;
                        }
                    } else if (gesture == EffectView.TouchAction.EBLLeftSingleTap || gesture == EffectView.TouchAction.EBLRightFlick) {
                        DebugLog.trace(className, "touchGestureEffect");
                        if(pageListener.pageChange(PageController2.PageMove.EBLPageMovedUp)) {
                            setMoveState(0);
                            offset = -2.f;
                            animating =  true;
                        }
                    } else {
                        LogUtil2.logDebug("BLOpenGLWipeRenderer:touchGestureEffect out ->else");
                        return;
                    }
                }
            }
        }
    }

    public void updateBitmaps() {
        LogUtil2.logDebug("BLOpenGLWipeRenderer:updateBitmaps in");
        // Both textures must exist here, as created by setViewSize or resize. Clearing the dirty
        // flags makes the next frame upload the new bitmaps, and an armed move becomes pending, so
        // stepping starts with that frame.
        if(pageSource != null && width > 0 && height > 0) {
            currentTexture.dirty = false;
            nextTexture.dirty = false;
            if(animating) {
                animating = false;
                setPending(true);
            }
            pageListener.render();
        }
    }
}
