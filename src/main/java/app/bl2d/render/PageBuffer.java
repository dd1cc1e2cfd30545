/*
 * Holds the page bitmaps that every effect draws from, sized to the view by setSize. In OpenGL
 * mode the bitmaps are rounded up to power-of-two texture sizes; in 2D mode they match the view.
 * Incoming pages are drawn into the existing bitmaps rather than replacing them. A current page of
 * the wrong size is held until the next setSize. pageOp is the synchronized entry point for
 * reading, storing, refreshing and texture upload.
 */
package app.bl2d.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLUtils;

import app.util.LogUtil2;

/**
 * Three page slots: 1 holds the current page and 0 and 2 hold its neighbours. setSize allocates
 * only 0 and 1, and copyToPage moves the neighbour bitmap between 0 and 2, so at most one of those
 * two holds a bitmap. Opaque black is used to clear every page.
 */
public class PageBuffer
{
    /**
     * True while refreshPage copies into slot 1; recycleAll does nothing during that time.
     */
    private boolean busy;
    private boolean useOpenGl;
    private Bitmap[] pages;
    private Canvas[] pageCanvases;
    private int pageHeight = 0;
    private int pageWidth = 0;
    /**
     * Either a current page that came before setSize gave a matching size, or the old current
     * bitmap kept across a rendering-mode change.
     */
    private Bitmap pendingBitmap;
    /**
     * allocPage tries at most 10 times with a 1 second wait between failures, so it can block for
     * about 10 seconds.
     */
    private static int maxRetries = 10;
    private static int retryDelayMs = 1000;
    /**
     * Power-of-two sizes from nextPowerOfTwo; also used when a recycled slot bitmap is recreated.
     */
    private int textureWidth = 0;
    private int textureHeight = 0;

    public PageBuffer()
    {
        this.pages = new Bitmap[3];
        this.pageCanvases = new Canvas[3];
    }

    /**
     * Draws bitmap at the top-left of the slot's existing bitmap after clearing it, so a smaller
     * page leaves the rest black. A recycled slot is first recreated at texture size with a new
     * canvas.
     */
    private void copyToPage(final Bitmap bitmap, final int index) {
        if (this.pages[index] != null) {
            if (this.pages[index].isRecycled()) {
                this.pages[index] = Bitmap.createBitmap(this.textureWidth, this.textureHeight, Bitmap.Config.ARGB_8888);
                this.pageCanvases[index] = null;
            }
            if (this.pageCanvases[index] == null) {
                this.pageCanvases[index] = new Canvas(this.pages[index]);
            }
            if (!this.pages[index].isRecycled()) {
                synchronized (this.pages[index]) {
                    this.pages[index].eraseColor(Color.BLACK);
                }
            }
            this.pageCanvases[index].drawBitmap(bitmap, 0.0f, 0.0f, null);
            return;
        }
        // An empty neighbour slot takes over the bitmap and canvas of the opposite neighbour. If
        // both neighbours or slot 1 are empty, nothing is drawn.
        if (index == 0 && this.pages[2] != null) {
            this.pages[0] = this.pages[2];
            this.pages[2] = null;
            this.pageCanvases[0] = this.pageCanvases[2];
            this.pageCanvases[2] = null;
            if (!this.pages[index].isRecycled()) {
                synchronized (this.pages[index]) {
                    this.pages[index].eraseColor(Color.BLACK);
                }
            }
            this.pageCanvases[index].drawBitmap(bitmap, 0.0f, 0.0f, null);
            return;
        }
        if (index == 2 && this.pages[0] != null) {
            this.pages[2] = this.pages[0];
            this.pages[0] = null;
            this.pageCanvases[2] = this.pageCanvases[0];
            this.pageCanvases[0] = null;
            if (!this.pages[index].isRecycled()) {
                synchronized (this.pages[index]) {
                    this.pages[index].eraseColor(Color.BLACK);
                }
            }
            this.pageCanvases[index].drawBitmap(bitmap, 0.0f, 0.0f, null);
        }
    }
    
    /**
     * Copies slot index into slot 1, the current page, recreating recycled bitmaps at texture size
     * first. An empty source slot leaves slot 1 unchanged.
     */
    private void refreshPage(final int index) {
        this.busy = true;
        if (this.pages[1] != null && this.pages[1].isRecycled()) {
            this.pages[1] = Bitmap.createBitmap(this.textureWidth, this.textureHeight, Bitmap.Config.ARGB_8888);
            this.pages[1].eraseColor(Color.BLACK);
        }
        if (this.pages[index] != null && this.pages[index].isRecycled()) {
            this.pages[index] = Bitmap.createBitmap(this.textureWidth, this.textureHeight, Bitmap.Config.ARGB_8888);
            this.pages[index].eraseColor(Color.BLACK);
        }
        if (this.pages[index] != null) {
            this.pages[1].eraseColor(Color.BLACK);
            if (this.pageCanvases[1] == null) {
                this.pageCanvases[1] = new Canvas(this.pages[1]);
            }
            this.pageCanvases[1].drawBitmap(this.pages[index], 0.0f, 0.0f, null);
        }
        this.busy = false;
    }

    /**
     * Rounds up to a power of two by spreading the highest set bit of n-1 into all lower bits and
     * adding one. 600 gives 599, spread to 1023, then 1024; 1024 stays 1024.
     */
    private int nextPowerOfTwo(int n) {
        final int n1 = n - 1;
        final int n2 = n1 | n1 >> 1;
        final int n3 = n2 >> 2 | n2;
        final int n4 = n3 >> 4 | n3;
        final int n5 = n4 >> 8 | n4;
        n = (n5 >> 16 | n5);
        return (n | n >> 32) + 1;
    }

    /**
     * Retries allocation after each out-of-memory error, running gc and waiting up to
     * retryDelayMs; the wait releases this buffer's lock. It rethrows OutOfMemoryError once
     * maxRetries attempts have failed.
     */
    private synchronized void allocPage(final int index, final int width, final int height, final Bitmap.Config config) {
        int pending = 1;
        int attempts = 0;
        while (pending != 0 && attempts < PageBuffer.maxRetries) {
            try {
                this.pages[index] = Bitmap.createBitmap(width, height, config);
                pending = 0;
            }
            catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.toString();
                ++attempts;
                System.gc();
                try {
                    this.wait(PageBuffer.retryDelayMs);
                }
                catch (InterruptedException ex) {}
            }
        }
        if (attempts >= PageBuffer.maxRetries) {
            throw new OutOfMemoryError();
        }
    }
    
    public void addPage(final Bitmap bitmap, final int index) {
        // The size is checked against the view size, not the texture size. A mismatched neighbour
        // is only logged and dropped.
        if (bitmap.getWidth() == this.pageWidth && bitmap.getHeight() == this.pageHeight) {
            this.pageOp(index, bitmap, 2);
        }
        else {
            if (index == 1) {
                this.pendingBitmap = bitmap;
            }
            final StringBuilder sb = new StringBuilder();
            sb.append("FW : addIndex(");
            sb.append(index);
            sb.append(") out wait sizeSetting()");
            LogUtil2.logDebug(sb.toString());
        }
    }
    
    /**
     * Canvases are cleared, but the slots keep their recycled bitmaps; copyToPage and refreshPage
     * recreate those on next use.
     */
    public void recycleAll() {
        if (this.busy) {
            return;
        }
        this.pageCanvases[0] = null;
        this.pageCanvases[1] = null;
        this.pageCanvases[2] = null;
        if (this.pages[0] != null) {
            this.pages[0].recycle();
        }
        if (this.pages[1] != null) {
            this.pages[1].recycle();
        }
        if (this.pages[2] != null) {
            this.pages[2].recycle();
        }
    }
    
    // op: 0 = refresh the current page from index, 1 = read the page, 2 = copy bitmap into the page, 4 = upload bitmap as texture
    public synchronized Bitmap pageOp(final int index, final Bitmap bitmap, final int op) {
        // Returns a bitmap only for op 1, the slot's current bitmap or null if empty; write ops
        // always return null. A recycled input bitmap is ignored for every op.
        Bitmap result = null;
        final boolean isWrite = op != 1;
        if (!isWrite && this.pages[index] == null) {
            return result;
        }
        if (op == 4 && bitmap == null) {
            return result;
        }
        if (bitmap != null && bitmap.isRecycled()) {
            return result;
        }
        // Locks on the slot's bitmap when present, otherwise on the buffer, so writes to different
        // slots do not block each other.
        Object o;
        if (this.pages[index] != null) {
            o = this.pages[index];
        }
        else {
            o = this;
        }
        synchronized (o) {
            if (isWrite) {
                if (op == 2) {
                    this.copyToPage(bitmap, index);
                }
                else if (op == 0) {
                    this.refreshPage(index);
                }
                else if (op == 4) {
                    // 3553 is GL_TEXTURE_2D; the upload goes to whichever texture the calling GL
                    // thread has bound.
                    GLUtils.texImage2D(3553, 0, bitmap, 0);
                }
            }
            else {
                result = this.pages[index];
            }
            return result;
        }
    }
    
    /**
     * Accepts only slots 0 to 2; any other index is logged and throws.
     */
    public boolean isPageEmpty(final int i) {
        if (i < 0 || i > 2) {
            final StringBuilder sb = new StringBuilder();
            sb.append("FW : isPage(index:");
            sb.append(i);
            sb.append(") OutOfBoundsException() out");
            LogUtil2.logDebug(sb.toString());
            throw new IndexOutOfBoundsException();
        }
        return this.pages[i] == null;
    }
    
    /**
     * Rebuilds slots 0 and 1 for a new size or mode and discards slot 2. A zero dimension, or an
     * unchanged size and mode, leaves everything as is.
     */
    public synchronized void setSize(final int pageWidth, final int pageHeight, final boolean useOpenGl) {
        StringBuilder sb = new StringBuilder();
        sb.append("FW : sizeSetting(width:");
        sb.append(pageWidth);
        sb.append(" ,height:");
        sb.append(pageHeight);
        sb.append(" ,opengl:");
        sb.append(useOpenGl);
        sb.append(") in");
        LogUtil2.logDebug(sb.toString());
        if (pageWidth != 0 && pageHeight != 0) {
            if (this.pageWidth == pageWidth && this.pageHeight == pageHeight && this.useOpenGl == useOpenGl) {
                LogUtil2.logDebug("FW : sizeSetting() out no sizechange");
                return;
            }
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.textureWidth = this.nextPowerOfTwo(pageWidth);
            this.textureHeight = this.nextPowerOfTwo(pageHeight);
            this.pageCanvases[0] = null;
            this.pageCanvases[1] = null;
            this.pageCanvases[2] = null;
            if (this.pages[0] != null) {
                synchronized (this.pages[0]) {
                    this.pages[0].recycle();
                }
            }
            // when only the rendering mode changes, the current page is kept and redrawn into the new buffers
            boolean recyclePending;
            // On a plain resize the old current page is recycled; on a mode change it becomes
            // pendingBitmap and is recycled only after being redrawn below.
            if (this.pages[1] != null && this.useOpenGl == useOpenGl) {
                synchronized (this.pages[1]) {
                    this.pages[1].recycle();
                }
                recyclePending = false;
            }
            else if (this.pages[1] != null && this.useOpenGl != useOpenGl) {
                this.pendingBitmap = this.pages[1];
                recyclePending = true;
            }
            else {
                recyclePending = false;
            }
            if (this.pages[2] != null) {
                synchronized (this.pages[2]) {
                    this.pages[2].recycle();
                }
            }
            if (useOpenGl) {
                this.allocPage(0, this.textureWidth, this.textureHeight, Bitmap.Config.ARGB_8888);
                this.pages[0].eraseColor(Color.BLACK);
                this.allocPage(1, this.textureWidth, this.textureHeight, Bitmap.Config.ARGB_8888);
                this.pages[1].eraseColor(Color.BLACK);
            }
            else {
                this.allocPage(0, this.pageWidth, this.pageHeight, Bitmap.Config.ARGB_8888);
                this.pages[0].eraseColor(Color.BLACK);
                this.allocPage(1, this.pageWidth, this.pageHeight, Bitmap.Config.ARGB_8888);
                this.pages[1].eraseColor(Color.BLACK);
            }
            this.pages[2] = null;
            this.pageCanvases[0] = new Canvas(this.pages[0]);
            this.pageCanvases[1] = new Canvas(this.pages[1]);
            // Redraws the held page into the new slot 1. A mode change copies the old current
            // bitmap; otherwise the page was one held by addPage.
            if (this.pendingBitmap != null) {
                this.pageOp(1, this.pendingBitmap, 2);
                if (recyclePending) {
                    synchronized (this.pendingBitmap) {
                        this.pendingBitmap.recycle();
                    }
                }
                this.pendingBitmap = null;
            }
            this.useOpenGl = useOpenGl;
            return;
        }
        LogUtil2.logDebug("FW : sizeSetting() out no sizechange");
    }
}
