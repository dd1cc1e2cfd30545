/*
 * A GL surface view that hosts one interchangeable page-turn effect, picked by EffectType in
 * initEffect, and routes touches, taps and flicks to it. It owns the three-slot PageBuffer, shares
 * it with the effect, and recreates it after release when the next page or effect arrives. The two
 * 2D types skip GL rendering: they draw straight onto the surface holder's canvas, either from a
 * plain thread or from scroll callbacks. Page moves go to an external PageController2, and a 20
 * second timer cancels the effect if the matching neighbour page never arrives. initEffect must
 * run before touch, busy or setting calls, since those use the effect without a null check.
 */
package app.bl2d.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import app.util.LogUtil2;

import jp.telbevo.reader.viewer.config.ViewerSettings;

import java.util.Timer;
import java.util.TimerTask;

public class EffectView extends GLSurfaceView implements SurfaceHolder.Callback, PageController2, ScrollCallback, Runnable
{
    public enum EffectType {
        EBLNone, 
        EBL3D, 
        ESBLSlider, 
        EBLWipe, 
        EBL2DSlider, 
        EBL2DWipe;
    }
    
    public enum TouchAction {
        EBLNone, 
        EBLRightSingleTap, 
        EBLLeftSingleTap, 
        EBLRightFlick, 
        EBLLeftFlick;
    }
    
    public enum TransitionMode {
        EBLNone,  
        EBLXMDF,  
        EBLDotBook, 
        EBLSpinMdia;
    }
    
    /**
     * Width of each side tap zone, kept at 40% of the view width by onSizeChanged.
     */
    private float leftZone;
    private float lastTouchX;
    private int lastAction;
    private PageBuffer pageBuffer;
    /**
     * Horizontal offset in pixels from the last scroll callback; onDraw shifts the page rectangles
     * by it.
     */
    private float scrollOffset;
    private boolean movingForward;
    private boolean showAdjacent;
    /**
     * Non-null only while a page move waits for its neighbour page; addPage clears it when the
     * page arrives.
     */
    private Timer cancelTimer;
    private int directionType;
    private ViewerSettings.Navigation touchMode;
    private GestureListener effect;
    private PageController2 pageChangeListener;
    private SizeChangedListener sizeListener;
    private SurfaceRenderer renderer;
    private EffectType effectType;
    private TransitionMode transitionMode;
    private int width;
    private int height;
    private int oldWidth;
    private int oldHeight;
    /**
     * Last move the page controller accepted; addPage and pageChange use it to decide which slot a
     * page belongs to.
     */
    private PageController2.PageMove lastPageMove;
    private float viewWidth;
    
    public EffectView(final Context context) {
        super(context.getApplicationContext());
        this.leftZone = 0.0f;
        this.touchMode = ViewerSettings.Navigation.FLICK;
        this.viewWidth = 0.0f;
        this.pageBuffer = new PageBuffer();
        this.effect = null;
        this.sizeListener = null;
        this.pageChangeListener = null;
        this.renderer = null;
        this.effectType = EffectType.EBLNone;
        this.width = 0;
        this.height = 0;
        this.oldWidth = 0;
        this.oldHeight = 0;
        this.lastTouchX = 0.0f;
        this.lastAction = 0;
        this.scrollOffset = 0.0f;
        this.movingForward = false;
        this.showAdjacent = false;
        this.transitionMode = TransitionMode.EBLNone;
        this.initRenderer();
    }
    
    /**
     * lockCanvas returns null when the surface is not ready; the frame is then skipped and only
     * logged.
     */
    private void drawFrame(final SurfaceHolder surfaceHolder) {
        final Canvas lockCanvas = surfaceHolder.lockCanvas();
        if (lockCanvas != null) {
            this.onDraw(lockCanvas);
            surfaceHolder.unlockCanvasAndPost(lockCanvas);
            return;
        }
        LogUtil2.logDebug("FW : onDraw() canvas=Null");
    }
    
    private void initRenderer() {
        this.setRenderer(this.renderer = new SurfaceRenderer());
        // Mode 0 renders only on request, so GL frames are drawn when render() calls
        // requestRender.
        this.setRenderMode(0);
    }
    
    private void scheduleCancel() {
        if (this.cancelTimer == null) {
            // A daemon timer that fires once, 20 seconds after a page move, unless addPage cancels
            // it first.
            final Timer timer = new Timer(true);
            (this.cancelTimer = timer).schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (EffectView.this) {
                        // A timer cancelled or replaced before it fired no longer matches the
                        // field, so its task does nothing.
                        if (EffectView.this.cancelTimer != timer) {
                            return;
                        }
                        LogUtil2.logForced("FW : start Cancel Effect");
                        EffectView.this.effect.cancel();
                        EffectView.this.pageChangeListener.cancel();
                        EffectView.this.cancelTimer = null;
                    }
                }
            }, 20000L);
        }
    }
    
    @Override
    public void cancel() {
    }
    
    /**
     * Stores a decoded page into slot 0, 1 or 2 and tells the effect once a neighbour arrives.
     * Synchronized with pageChange so a commit cannot interleave with a store.
     */
    public synchronized void addPage(final Bitmap bitmap, int index) {
        if (this.pageBuffer != null) {
            // an adjacent page arriving without a pending page move replaces the current page
            if ((index == 0 || index == 2) && this.lastPageMove != PageMove.EBLPageMovedDown && this.lastPageMove != PageMove.EBLPageMovedUp) {
                this.pageBuffer.addPage(bitmap, 1);
                this.renderEffect();
                // Treating the page as current makes the neighbour handling below skip it.
                index = 1;
            }
            else {
                this.pageBuffer.addPage(bitmap, index);
            }
            // A neighbour arriving after a move is what the effect waits for, so it reloads its
            // bitmaps and the cancel timeout is dropped.
            if (index == 0 || index == 2) {
                if (this.effect != null) {
                    this.effect.onAttach();
                    if (this.cancelTimer != null) {
                        this.cancelTimer.cancel();
                        this.cancelTimer = null;
                    }
                }
            }
        }
        else {
            // The buffer is null after release; it is rebuilt here with the same OpenGL choice as
            // onSizeChanged.
            this.pageBuffer = new PageBuffer();
            // With no size known yet, the new buffer stays empty and this bitmap is not stored.
            if (this.width != 0 && this.height != 0) {
                if (this.effectType != EffectType.EBL2DSlider && this.effectType != EffectType.EBL2DWipe) {
                    this.pageBuffer.setSize(this.width, this.height, true);
                }
                else {
                    this.pageBuffer.setSize(this.width, this.height, false);
                }
                if (this.effect != null) {
                    this.effect.setPageSource(this.pageBuffer);
                }
                this.pageBuffer.addPage(bitmap, index);
                if (index == 0 || index == 2) {
                    if (this.effect != null) {
                        this.effect.onAttach();
                        if (this.cancelTimer != null) {
                            this.cancelTimer.cancel();
                            this.cancelTimer = null;
                        }
                    }
                }
            }
        }
    }
    
    public int getDirectionType() {
        return this.directionType;
    }
    
    /**
     * Sets direction, transition and touch mode, and swaps the effect only when the type changes;
     * an unchanged type only receives the new mode and page index.
     */
    public void initEffect(final TransitionMode transitionMode, final EffectType effectType, final int pageIndex, final int directionType, final ViewerSettings.Navigation touchMode) {
        LogUtil2.logDebug("FW : initEffect() in");
        final EffectType ebLNone = EffectType.EBLNone;
        boolean b = false;
        // Rebuilds a released buffer; b is true, meaning power-of-two OpenGL bitmaps, for every
        // type except the two 2D ones.
        if (this.pageBuffer == null) {
            this.pageBuffer = new PageBuffer();
            if (this.width != 0 && this.height != 0) {
                if (effectType != EffectType.EBL2DSlider && effectType != EffectType.EBL2DWipe) {
                    b = true;
                }
                this.pageBuffer.setSize(this.width, this.height, b);
                // A new effect type gets the buffer further down, so it is attached here only when
                // the effect is kept.
                if (this.effect != null && this.effectType == effectType) {
                    this.effect.setPageSource(this.pageBuffer);
                }
            }
        }
        this.directionType = directionType;
        this.transitionMode = transitionMode;
        this.touchMode = touchMode;
        if (this.effectType != effectType) {
            if (this.effect != null) {
                this.effect.onDetach();
            }
            this.effect = null;
            if (effectType == EffectType.EBL3D) {
                this.effect = new Effect3DAdapter();
            } 
            else if (effectType == EffectType.ESBLSlider) {
                this.effect = new DefaultSlideController();
            }
            else if (effectType == EffectType.EBLWipe) {
                this.effect = new NullSlideController();
            }
            else if (effectType == EffectType.EBL2DSlider) {
                this.effect = new SlideRendererAdapter();
            }
            else if(effectType == EffectType.EBL2DWipe) {
                this.effect = new WipeRendererAdapter();
            }
            else {
                this.effect = new WipeRendererAdapter();
            }
            this.effectType = effectType;
            // createRenderer must run before setPageSource: the 3D adapter locks on the view that
            // createRenderer builds.
            this.renderer.setRenderer(this.effect.createRenderer(this));
            this.effect.setPageSource(this.pageBuffer);
            this.effect.onEffectChanged(transitionMode, pageIndex, directionType, this.width, this.height);
            // Replays the last known size so the new effect's buffer and renderer get dimensions
            // without a real resize.
            if (this.width != 0 && this.height != 0) {
                this.onSizeChanged(this.width, this.height, this.oldWidth, this.oldHeight);
            }
        }
        else if (this.effect != null) {
            this.effect.onEffectChanged(transitionMode, pageIndex, directionType, this.width, this.height);
        }
    }
    
    /**
     * Only the two wipe types consume flicks. A positive x difference, the finger moving right,
     * becomes a right flick; any other type or no movement returns false so the caller can handle
     * it.
     */
    public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {
        Boolean handled = Boolean.TRUE;
        final float deltaX = motionEvent2.getX() - motionEvent.getX();
        if (deltaX > 0.0f) {
            if (this.effect != null && (this.effectType == EffectType.EBLWipe || this.effectType == EffectType.EBL2DWipe)) {
                this.effect.onGesture(TouchAction.EBLRightFlick);
            }
            else {
                handled = Boolean.FALSE;
            }
        }
        else if (deltaX < 0.0f) {
            if (this.effect != null && (this.effectType == EffectType.EBLWipe || this.effectType == EffectType.EBL2DWipe)) {
                this.effect.onGesture(TouchAction.EBLLeftFlick);
            }
            else {
                handled = Boolean.FALSE;
            }
        }
        else {
            handled = Boolean.FALSE;
        }
        return handled;
    }
    
    /**
     * Outside FLICK mode, taps inside the left or right 40% zone turn pages. With width 1000,
     * leftZone is 400: x ≤ 400 is a left tap, x ≥ 600 a right tap, and 401 to 599 returns false.
     * In FLICK mode every tap pages by direction: type 2 is a left tap, type 1 a right tap, and
     * any other type returns false.
     */
    public boolean onSingleTap(final MotionEvent motionEvent) {
        final float x = motionEvent.getX();
        if (this.touchMode != ViewerSettings.Navigation.FLICK) {
            if (x <= this.leftZone) {
                if (this.effect != null) {
                    this.effect.onGesture(TouchAction.EBLLeftSingleTap);
                }
                return true;
            }
            else {
                if (!(x >= this.viewWidth - this.leftZone)) {
                    return false;
                }
                if (this.effect != null) {
                    this.effect.onGesture(TouchAction.EBLRightSingleTap);
                }
                return true;
            }
        }
        else {
            if (this.directionType == 2) {
                if (this.effect != null) {
                    this.effect.onGesture(TouchAction.EBLLeftSingleTap);
                }
                return true;
            }
            else {
                if (this.directionType != 1) {
                    return false;
                }
                if (this.effect != null) {
                    this.effect.onGesture(TouchAction.EBLRightSingleTap);
                }
                return true;
            }
        }
    }
    
    /**
     * Stores the offset, direction and neighbour flag that onDraw reads, then draws one frame. In
     * XMDF mode the draw holds the view's lock, so it cannot run during addPage or pageChange.
     */
    @Override
    public void onScrollChanged(final float n, final float n2, final boolean b, final boolean b2) {
        this.scrollOffset = n;
        this.movingForward = b;
        this.showAdjacent = b2;
        if (this.transitionMode == TransitionMode.EBLXMDF) {
            synchronized (this) {
                this.drawFrame(this.getHolder());
            }
            return;
        }
        this.drawFrame(this.getHolder());
    }
    
    public boolean handleTouch(final View view, final MotionEvent motionEvent) {
        // Repeated moves within 5 px of the last forwarded x are
        // swallowed. lastTouchX is not updated then, so small drifts add up until one passes the
        // threshold.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.lastAction == MotionEvent.ACTION_MOVE && Math.abs(this.lastTouchX - motionEvent.getX()) <= 5.0f) {
            LogUtil2.logDebug("FW : onTouch() out 1 return:true");
            return true;
        }
        this.lastAction = motionEvent.getAction();
        this.lastTouchX = motionEvent.getX();
        // Every event that passes the filter reaches the effect, and the method reports it as
        // consumed either way.
        this.effect.onTouch(view, motionEvent);
        return true;
    }
    
    public boolean isEffectRunning() {
        LogUtil2.logDebug("FW : IsEffectRunning() in");
        // Throws if no effect has been created by initEffect.
        final boolean busy = this.effect.isBusy();
        final StringBuilder sb = new StringBuilder();
        sb.append("FW : IsEffectRunning() out return:");
        sb.append(busy);
        LogUtil2.logDebug(sb.toString());
        return busy;
    }
    
    /**
     * Draws the 2D frame from the buffer: the current page fills the surface on white, and one
     * neighbour is drawn beside it while showAdjacent is set.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (this.pageBuffer == null) {
            return;
        }
        final int width = this.width;
        final int height = this.height;
        final Rect rect = new Rect(0, 0, width, height);
        Rect beforeRect;
        Rect currentRect;
        Rect afterRect;
        // For 2D wipe the current page stays fixed and both neighbour rectangles slide over it by
        // the offset.
        if (this.effectType == EffectType.EBL2DWipe) {
            beforeRect = new Rect((int)this.scrollOffset, 0, width + (int)this.scrollOffset, height);
            currentRect = new Rect(0, 0, width, height);
            afterRect = new Rect((int)this.scrollOffset, 0, width + (int)this.scrollOffset, height);
        }
        else {
            // For other types the three pages sit side by side. Width 720 and offset 100 give
            // before at -620..100, current at 100..820 and after at 820..1540.
            beforeRect = new Rect((int)this.scrollOffset - width, 0, (int)this.scrollOffset, height);
            currentRect = new Rect((int)this.scrollOffset, 0, width + (int)this.scrollOffset, height);
            afterRect = new Rect((int)this.scrollOffset + width, 0, (int)this.scrollOffset + width + width, height);
        }
        if (this.pageBuffer.pageOp(1, null, 1) != null) {
            canvas.drawColor(-1);
            canvas.drawBitmap(this.pageBuffer.pageOp(1, null, 1), rect, currentRect, null);
        }
        if (this.showAdjacent) {
            // The 2D slider pairs slots and rectangles the opposite way: with direction 2 and
            // forward motion, slot 2 goes into the before rectangle, while the other types put it
            // in the after rectangle.
            if (this.effectType == EffectType.EBL2DSlider) {
                if (this.directionType == 2) {
                    if (this.movingForward) {
                        final Bitmap page = this.pageBuffer.pageOp(2, null, 1);
                        if (page != null) {
                            canvas.drawBitmap(page, rect, beforeRect, null);
                        }
                    }
                    else {
                        final Bitmap page = this.pageBuffer.pageOp(0, null, 1);
                        if (page != null) {
                            canvas.drawBitmap(page, rect, afterRect, null);
                        }
                    }
                }
                else if (this.movingForward) {
                    final Bitmap page = this.pageBuffer.pageOp(0, null, 1);
                    if (page != null) {
                        canvas.drawBitmap(page, rect, beforeRect, null);
                    }
                }
                else {
                    final Bitmap page = this.pageBuffer.pageOp(2, null, 1);
                    if (page != null) {
                        canvas.drawBitmap(page, rect, afterRect, null);
                    }
                }
            }
            else if (this.directionType == 2) {
                if (this.movingForward) {
                    if (this.pageBuffer.pageOp(2, null, 1) != null) {
                        canvas.drawBitmap(this.pageBuffer.pageOp(2, null, 1), rect, afterRect, null);
                    }
                }
                else if (this.pageBuffer.pageOp(0, null, 1) != null) {
                    canvas.drawBitmap(this.pageBuffer.pageOp(0, null, 1), rect, beforeRect, null);
                }
            }
            else if (this.movingForward) {
                if (this.pageBuffer.pageOp(0, null, 1) != null) {
                    canvas.drawBitmap(this.pageBuffer.pageOp(0, null, 1), rect, afterRect, null);
                }
            }
            else if (this.pageBuffer.pageOp(2, null, 1) != null) {
                canvas.drawBitmap(this.pageBuffer.pageOp(2, null, 1), rect, beforeRect, null);
            }
        }
    }
    
    /**
     * Resizes the buffer to the new view size and stores the sizes for later replay by initEffect.
     * The 2D types use exact-size bitmaps, others power-of-two OpenGL ones.
     */
    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        final StringBuilder sb = new StringBuilder();
        sb.append("FW : onSizeChanged(w:");
        sb.append(w);
        sb.append(",h:");
        sb.append(h);
        sb.append(",ow:");
        sb.append(oldw);
        sb.append(",oh:");
        sb.append(oldh);
        sb.append(") in");
        LogUtil2.logDebug(sb.toString());
        if (this.effectType == EffectType.EBL2DSlider || this.effectType == EffectType.EBL2DWipe) {
            if (this.pageBuffer != null) {
                this.pageBuffer.setSize(w, h, false);
            }
        }
        else if (this.pageBuffer != null) {
            this.pageBuffer.setSize(w, h, true);
        }
        this.width = w;
        this.height = h;
        this.oldWidth = oldw;
        this.oldHeight = oldh;
        this.viewWidth = w;
        this.leftZone = this.viewWidth * 0.4f;
        if (this.sizeListener != null) {
            this.sizeListener.onSizeChanged(w, h, oldw, oldh);
        }
        // A zero size is recorded but not passed on to the GL view or the 2D renderer.
        if (w != 0 && h != 0) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (this.effectType == EffectType.EBL2DSlider || this.effectType == EffectType.EBL2DWipe) {
                this.renderer.onSurfaceChanged(null, w, h);
            }
        }
    }
    
    /**
     * Recycles every page bitmap and detaches the buffer from the effect; the next addPage or
     * initEffect builds a new one.
     */
    public void release() {
        if (this.pageBuffer != null) {
            this.pageBuffer.recycleAll();
            this.pageBuffer = null;
            if (this.effect != null) {
                this.effect.setPageSource(null);
            }
        }
    }
    
    /**
     * Redraws the current state. GL types ask the effect to stop, which the 3D adapter turns into
     * a render request; 2D types draw the current page at zero offset unless an effect is busy.
     */
    public void renderEffect() {
        if (this.effectType != EffectType.EBL2DSlider && this.effectType != EffectType.EBL2DWipe) {
            if (this.effect == null) {
                return;
            }
            this.effect.onStop();
        }
        else if (!this.isEffectRunning()) {
            this.onScrollChanged(0.0f, 0.0f, false, false);
        }
    }
    
    public void sendTouchAction(final TouchAction touchAction) {
        if (this.effect != null) {
            this.effect.onGesture(touchAction);
        }
    }
    
    /**
     * Throws if no effect has been created by initEffect.
     */
    public void setOnResumeSettingChanged(final boolean b) {
        this.effect.setEnabled(b);
    }
    
    public void setOnSizeChangedListener(final SizeChangedListener sizeListener) {
        this.sizeListener = sizeListener;
    }
    
    public void setPageChangeListener(final PageController2 pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }
    
    /**
     * Passes a page move to the external page controller and tracks it. On commit, the neighbour
     * from the last move is first copied into the current slot. setPageChangeListener must have
     * been called before any move.
     */
    @Override
    public synchronized boolean pageChange(final PageMove pageMove) {
        if (this.pageBuffer != null) {
            LogUtil2.logDebug("FW : pageChange() in");
            // An upward move commits from slot 2 and a downward move from slot 0; any other last
            // move leaves the buffer unchanged.
            if (pageMove == PageMove.EBLPageMovedCommit) {
                if (this.lastPageMove == PageMove.EBLPageMovedUp) {
                    this.pageBuffer.pageOp(2, null, 0);
                }
                else if (this.lastPageMove == PageMove.EBLPageMovedDown) {
                    this.pageBuffer.pageOp(0, null, 0);
                }
            }
        }
        final boolean b = this.pageChangeListener.pageChange(pageMove);
        if (b) {
            this.lastPageMove = pageMove;
            // Only accepted moves are remembered, and only up or down moves start the cancel
            // timeout.
            if (pageMove == PageMove.EBLPageMovedUp || pageMove == PageMove.EBLPageMovedDown) {
                this.scheduleCancel();
            }
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("FW : pageChange() out return:");
        sb.append(b);
        LogUtil2.logDebug(sb.toString());
        return b;
    }
    
    /**
     * The 2D types draw on a new thread through run() each time, since they bypass the GL render
     * thread; other types request a GL frame.
     */
    @Override
    public void render() {
        if (this.effectType == EffectType.EBL2DSlider || this.effectType == EffectType.EBL2DWipe) {
            new Thread(this).start();
        }
        else {
            this.requestRender();
        }
    }
    
    @Override
    public void run() {
        this.renderer.onDrawFrame(null);
    }
    
    /**
     * For the 2D types the GL view never sees surface changes; the current page is redrawn on the
     * canvas instead.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int n, final int n2, final int n3) {
        if (this.effectType == EffectType.EBL2DSlider || this.effectType == EffectType.EBL2DWipe) {
            this.renderEffect();
            return;
        }
        super.surfaceChanged(surfaceHolder, n, n2, n3);
    }
    
    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        // The GL view is resumed on every surface creation, and paused in surfaceDestroyed,
        // whichever type is active.
        super.onResume();
        if (this.effectType == EffectType.EBL2DSlider || this.effectType == EffectType.EBL2DWipe) {
            this.renderEffect();
            return;
        }
        super.surfaceCreated(surfaceHolder);
    }
    
    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        super.onPause();
        if (this.effectType == EffectType.EBL2DSlider || this.effectType == EffectType.EBL2DWipe) {
            return;
        }
        super.surfaceDestroyed(surfaceHolder);
    }
    
    public interface SizeChangedListener {
        void onSizeChanged(final int p0, final int p1, final int p2, final int p3);
    }
}
