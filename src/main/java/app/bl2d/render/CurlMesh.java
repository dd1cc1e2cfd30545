package app.bl2d.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * One page of the 3D curl effect: a grid of vertices over the page rectangle, bent around a
 * cylinder by drag and drawn with the page bitmap as its texture. Page type 1 is the right page, 2
 * the left page and 3 the page behind the one being turned. Coordinates are CurlView's GL
 * coordinates (y grows upwards).
 */
public class CurlMesh {
    private int pageType;
    private final int splits;
    private final RectF rect = new RectF();
    private boolean flipped = false;
    private Bitmap bitmap = null;
    private boolean textureDirty = false;
    private int[] textureIds = null;
    private EffectView.TransitionMode transitionMode = EffectView.TransitionMode.EBLNone;
    private int curlMode = 0;
    private int pageMode = 0;

    /** Flat grid positions and texture coordinates, splits + 1 vertices a side. */
    private float[] flat;
    private float[] texCoords;
    /** Current positions (x, y, z) after the last drag or reset. */
    private float[] positions;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texBuffer;

    public CurlMesh(int pageType, int maxCurlSplits) {
        this.pageType = pageType;
        this.splits = Math.max(1, maxCurlSplits);
        int count = (splits + 1) * (splits + 1);
        flat = new float[count * 2];
        texCoords = new float[count * 2];
        positions = new float[count * 3];
        vertexBuffer = ByteBuffer.allocateDirect(stripVertexCount() * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texBuffer = ByteBuffer.allocateDirect(stripVertexCount() * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        init();
    }

    private int stripVertexCount() {
        return splits * (splits + 1) * 2;
    }

    /** Builds the flat grid over the current rectangle. */
    public synchronized void init() {
        int n = splits + 1;
        for (int row = 0; row < n; row++) {
            for (int col = 0; col < n; col++) {
                int i = row * n + col;
                float u = (float) col / splits;
                float v = (float) row / splits;
                flat[i * 2] = rect.left + (rect.right - rect.left) * u;
                flat[i * 2 + 1] = rect.top + (rect.bottom - rect.top) * v;
                texCoords[i * 2] = flipped ? 1.0f - u : u;
                texCoords[i * 2 + 1] = v;
            }
        }
        reset();
    }

    /** Lays the page flat again. */
    public synchronized void reset() {
        int count = flat.length / 2;
        for (int i = 0; i < count; i++) {
            positions[i * 3] = flat[i * 2];
            positions[i * 3 + 1] = flat[i * 2 + 1];
            positions[i * 3 + 2] = 0.0f;
        }
        fillBuffers();
    }

    /**
     * Bends the page around a cylinder of the given radius whose axis passes through curlPos at a
     * right angle to dir. Points behind the axis stay flat, points within half a turn lie on the
     * cylinder, and points past it lie flipped over on top of the page.
     */
    public synchronized void drag(PointF curlPos, PointF dir, double radius) {
        double length = Math.hypot(dir.x, dir.y);
        if (length == 0.0 || radius <= 0.0) {
            reset();
            return;
        }
        double dx = dir.x / length;
        double dy = dir.y / length;
        double halfTurn = Math.PI * radius;
        int count = flat.length / 2;
        for (int i = 0; i < count; i++) {
            double x = flat[i * 2];
            double y = flat[i * 2 + 1];
            double d = (x - curlPos.x) * dx + (y - curlPos.y) * dy;
            double nx;
            double ny;
            double nz;
            if (d <= 0.0) {
                nx = x;
                ny = y;
                nz = 0.0;
            } else if (d < halfTurn) {
                double angle = d / radius;
                double along = radius * Math.sin(angle) - d;
                nx = x + dx * along;
                ny = y + dy * along;
                nz = radius * (1.0 - Math.cos(angle));
            } else {
                double along = -d - (d - halfTurn);
                nx = x + dx * along;
                ny = y + dy * along;
                nz = 2.0 * radius;
            }
            positions[i * 3] = (float) nx;
            positions[i * 3 + 1] = (float) ny;
            positions[i * 3 + 2] = (float) nz;
        }
        fillBuffers();
    }

    private void fillBuffers() {
        int n = splits + 1;
        vertexBuffer.position(0);
        texBuffer.position(0);
        for (int row = 0; row < splits; row++) {
            for (int col = 0; col < n; col++) {
                int a = row * n + col;
                int b = (row + 1) * n + col;
                vertexBuffer.put(positions, a * 3, 3);
                vertexBuffer.put(positions, b * 3, 3);
                texBuffer.put(texCoords, a * 2, 2);
                texBuffer.put(texCoords, b * 2, 2);
            }
        }
        vertexBuffer.position(0);
        texBuffer.position(0);
    }

    /**
     * Keeps the page bitmap for the next draw. With reverse the bitmap is mirrored, for the back
     * of a turning page. The view size is the area the page is drawn into.
     */
    public synchronized void setBitmap(Bitmap source, int viewWidth, int viewHeight, boolean reverse) {
        if (source == null || source.isRecycled()) {
            bitmap = null;
        } else if (reverse) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1.0f, 1.0f);
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        } else {
            bitmap = source;
        }
        textureDirty = true;
    }

    public synchronized void setRect(RectF r) {
        rect.set(r);
        init();
    }

    public synchronized void setFlipped(boolean flipped) {
        if (this.flipped != flipped) {
            this.flipped = flipped;
            init();
        }
    }

    public void setPageType(int pageType) {
        this.pageType = pageType;
    }

    public int getPageType() {
        return pageType;
    }

    public void setPageMode(EffectView.TransitionMode mode, int curlMode, int pageMode) {
        this.transitionMode = mode;
        this.curlMode = curlMode;
        this.pageMode = pageMode;
    }

    /** Drops the bitmap; the texture is deleted on the next draw. */
    public synchronized void recycle() {
        bitmap = null;
        textureDirty = true;
    }

    public synchronized void draw(GL11 gl) {
        if (textureIds == null) {
            textureIds = new int[1];
            gl.glGenTextures(1, textureIds, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        if (textureDirty) {
            if (bitmap != null) {
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            }
            textureDirty = false;
        }
        // The page behind the turning one is drawn darker.
        float shade = pageType == 3 ? 0.8f : 1.0f;
        gl.glColor4f(shade, shade, shade, 1.0f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texBuffer);
        int perStrip = (splits + 1) * 2;
        for (int row = 0; row < splits; row++) {
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, row * perStrip, perStrip);
        }
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
