/*
 * Holds one OpenGL ES 1.1 texture and a quad that covers the viewport, used to draw one page of
 * the wipe transition. The constructor builds direct, native-order buffers for the quad and for
 * texture coordinates. Those coordinates are limited to the share of a power-of-two texture that
 * the bitmap fills. loadTexture swaps in a new texture name and hands the bitmap to the page
 * buffer while it is bound. draw enables the client arrays it needs, emits the quad and disables
 * them again, and release deletes the texture through the context that loaded it.
 */
package app.bl2d.render;

import android.graphics.Bitmap;

import app.util.LogUtil2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class WipeTexture {
    public final String tag = "BLOpenGLWipeTexture";
    public boolean          dirty         = false;
    private int[]         textureIds    = new int[1];
    /**
     * Context of the last load, kept so release can delete the texture without being passed a GL.
     */
    private GL11 loadedGl;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float[] textureCoords   = { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f };
    private float[] vertices        = { -1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f };
    public WipeTexture(int bitmapWidth, int bitmapHeight) {
        LogUtil2.logDebug("BLOpenGLWipeTexture:BLOpenGLSlideTexture in" + "(width:" + bitmapWidth + " height:" + bitmapHeight + ")");
        int pow2Width = nextPowerOfTwo(bitmapWidth);
        // Example: a height of 1280 rounds up to 2048, so yPercent is 1280/2048 = 0.625 and the
        // rest of the texture is never sampled.
        int pow2Height = nextPowerOfTwo(bitmapHeight);

        float xPercent = (float)bitmapWidth / pow2Width;
        float yPercent = (float)bitmapHeight / pow2Height;

        // t = 0 goes with the top vertices (y = 1) and t = yPercent with the bottom ones, in the
        // order of the strip in vertices.
        final float textureCoords[] = {0, yPercent, 0, 0, xPercent, yPercent, xPercent, 0};

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(textureCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuf.asFloatBuffer();
        texCoordBuffer.put(textureCoords);
        texCoordBuffer.position(0);
    }
    /**
     * Helper methods for dealing with texture sizes that must be powers of two.
     */
    private int nextPowerOfTwo(int i) {
        // Decrementing first keeps exact powers unchanged: 1024 becomes 1023, the shifts fill
        // every lower bit, and the increment gives 1024 again, while 1280 becomes 1279, then 2047,
        // then 2048.
        i--;
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        i |= i >> 32;

        i++;

        return i;
    }

    /**
     * Draws the slide.
     */
    public void draw(GL11 gl) {
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureIds[0]);

        // Enable the vertex and texture coordinate arrays for this draw call.
        gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

        // The strip's first triangle, (-1,-1), (-1,1), (1,-1), winds clockwise, so this makes the
        // quad front-facing.
        gl.glFrontFace(GL11.GL_CW);

        // Specify the vertex coordinates array
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);

        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);

        // Draw the vertices as triangle strip
        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertices.length / 3);

        // Disabling the arrays again keeps this draw from leaving array state for later GL calls.
        gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
    }

    public void release() {
        if (loadedGl != null && textureIds != null) {
            loadedGl.glDeleteTextures(1, textureIds, 0);
            loadedGl = null;
        }
        texCoordBuffer = null;
        vertexBuffer = null;
        // After this, loadTexture and draw can no longer be called, because both index textureIds.
        textureIds = null;
    }

    public void loadTexture(GL11 gl, Bitmap bitmap, int index, PageBuffer pb) {
        LogUtil2.logDebug("BLOpenGLWipeTexture:loadTexture in");
        // Deleting first frees the texture from an earlier load; on the first call the id is 0,
        // which glDeleteTextures ignores.
        gl.glDeleteTextures(1, textureIds, 0);
        gl.glGenTextures(1, textureIds, 0);
        loadedGl = gl;
        bindTexture(gl, bitmap, index, pb);
    }

    private void bindTexture(GL11 gl, Bitmap bitmap, int index, PageBuffer pb) {
        LogUtil2.logDebug("BLOpenGLWipeTexture:bindTexture in");
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureIds[0]);
        // Use nearest-neighbour filtering
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        // The new texture is bound and its filters are set before this call, so any upload the
        // page buffer performs lands in textureIds[0].
        pb.pageOp(index, bitmap, 4);

        // The same perspective hint is also set by initGl in WipeRenderer2.
        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
    }
}
