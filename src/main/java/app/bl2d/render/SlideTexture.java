/*
 * Holds one OpenGL ES 1.1 texture and a quad that covers the viewport, used to draw a page bitmap.
 * The constructor builds direct, native-order buffers for the quad and for texture coordinates.
 * Those coordinates are scaled to the part of a power-of-two texture that the bitmap fills.
 * loadTexture replaces the GL texture name and hands the bitmap to the page buffer while that
 * texture is bound, draw binds the texture and emits the quad, and release deletes the texture in
 * the context that loaded it.
 */
package app.bl2d.render;

import android.graphics.Bitmap;

import app.util.LogUtil2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

public class SlideTexture {
    public final String tag = "BLOpenGLSlideTexture";
    public boolean          dirty         = false;
    private int[]         textureIds    = new int[1];
    /**
     * Context of the last load, kept so release can delete the texture without being passed a GL.
     */
    private GL11 loadedGl;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private float[] textureCoords   = { 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f };
    private float[] vertices  = { -1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f };

    public SlideTexture(int bitmapWidth, int bitmapHeight) {
        LogUtil2.logDebug("BLOpenGLSlideTexture:BLOpenGLSlideTexture in");
        // Example: a width of 600 rounds up to 1024, so xPercent is 600/1024, about 0.586, and
        // only that share of the texture is sampled.
        int pow2Width = nextPowerOfTwo(bitmapWidth);
        int pow2Height = nextPowerOfTwo(bitmapHeight);

        float xPercent = (float)bitmapWidth / pow2Width;
        float yPercent = (float)bitmapHeight / pow2Height;

        // t = 0 goes with the top vertices (y = 1) and t = yPercent with the bottom ones, in the
        // same order as the strip in vertices.
        final float textureCoords[] = { 0, yPercent, 0, 0, xPercent, yPercent, xPercent, 0 };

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
        // Decrementing first keeps exact powers unchanged: 512 becomes 511, the shifts fill every
        // lower bit, and the increment gives 512 again, while 600 becomes 1023 and then 1024.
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
        // The vertex and texture-coordinate client arrays are not enabled here, so they must
        // already be enabled on gl for the quad to be drawn.
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureIds[0]);

        // Specify the vertex coordinates array
        gl.glVertexPointer(3, GL11.GL_FLOAT, 0, vertexBuffer);

        gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, texCoordBuffer);

        // Draw the vertices as triangle strip
        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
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
        LogUtil2.logDebug("BLOpenGLSlideTexture:loadTexture in");
        // Deleting first frees the texture left by an earlier load; on the first call the id is 0,
        // which glDeleteTextures ignores.
        gl.glDeleteTextures(1, textureIds, 0);
        gl.glGenTextures(1, textureIds, 0);
        loadedGl = gl;
        bindTexture(gl, bitmap, index, pb);
    }

    private void bindTexture(GL11 gl, Bitmap bitmap, int index, PageBuffer pb) {
        LogUtil2.logDebug("BLOpenGLSlideTexture:bindTexture in");
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureIds[0]);
        // Use nearest-neighbour filtering
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        // The texture is bound and its filters are set before this call, so any upload the page
        // buffer performs lands in textureIds[0].
        pb.pageOp(index, bitmap, 4);
    }
}
