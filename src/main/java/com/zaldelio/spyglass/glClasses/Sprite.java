/*
 * Draws one textured quad with OpenGL ES 2.0, using an image loaded from an app resource, and it
 * must be built and drawn on a thread with a current GL context. The constructor reads the GL
 * texture size limit, uploads the texture through SetupTexture, fills direct vertex, color, UV and
 * index buffers through SetupSprite, and links a shader program. draw multiplies the caller's
 * view-projection matrix by the sprite's own position and rotation, binds the program, texture and
 * buffers, and issues one indexed draw. Subclasses can change the geometry and image by overriding
 * getVertices, getUvs or redrawBitmap, or by setting vertices before SetupSprite runs.
 */
package com.zaldelio.spyglass.glClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.View;

import com.zaldelio.spyglass.SGLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Sprite {

    protected FloatBuffer vertexBuffer;
    protected float[] vertices;

    protected FloatBuffer colorBuffer;
    protected float[] colors;

    protected ShortBuffer indicesBuffer;
    protected short[] indices;

    protected FloatBuffer uvBuffer;
    protected float[] uvs;

    /**
     * draw asks for 6 indices per sprite, so with the default of 1 it draws the two triangles in
     * indices; a larger count needs 6 more entries in indicesBuffer for each extra sprite.
     */
    protected int spritesCount = 1;

    protected String spriteName;
    protected float rotation = 0.0f;
    protected PointF position = new PointF(0, 0);

    protected View mGlView = null;

    protected int shaderPragram;
    protected int texture;

    protected final Context mContext;

    /**
     * Filled from GL_MAX_TEXTURE_SIZE; if the query gives 0 or less, such as when no context is
     * current, 2048 is used instead.
     */
    protected int maxTextureSize = 0;

    protected Point bitmapSize = new Point(1024, 1024);

    public Sprite(final Context context, final View glView){
        int maxTextureSizeTmp[] = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSizeTmp, 0);
        SGLog.d("Sprite: GL_MAX_TEXTURE_SIZE: " + maxTextureSizeTmp[0]);
        maxTextureSize = maxTextureSizeTmp[0];
        if(maxTextureSize <= 0) {
            maxTextureSize = 2048;
        }

        // Both sides come from the view width, then each is clamped to maxTextureSize: a 1080-wide
        // view gives 1080x2160, which becomes 1080x2048 under a 2048 limit.
        bitmapSize = new Point( (int) (glView.getWidth() * 1.0), (int) (glView.getWidth() * 2.0));
        if(bitmapSize.x > maxTextureSize) {
            bitmapSize.x = maxTextureSize;
        }
        if(bitmapSize.y > maxTextureSize) {
            bitmapSize.y = maxTextureSize;
        }
        SGLog.d("Sprite: mGlView size:" + glView.getWidth() + ", " + glView.getHeight());

        spriteName = "drawable/icon";
        mContext = context;
        mGlView = glView;

        // The texture must be set up after spriteName and mContext are assigned, because
        // redrawBitmap reads both.
        SetupTexture();
        SetupSprite();

        /* 1, setup vertex shader */
        String vertexShaderCode =
                "uniform mat4 uMVPMatrix;" +

                "attribute vec4 vPosition;" +
                "attribute vec4 vColor;" +
                "attribute vec2 vTexCoord;" +

                "varying vec4 v_color;" +
                "varying vec2 v_texCoord;" +

                "void main() {" +
                "  gl_Position = uMVPMatrix * vPosition;" +
                "  v_texCoord = vTexCoord;" +
                "  v_color = vColor;" +
                "}";

        /* 2, setup fragment shader */
        String fragmentShaderCode =
                "precision mediump float;" +
                "varying vec4 v_color;" +
                "varying vec2 v_texCoord;" +
                "uniform sampler2D fTexture;" +
                "void main() {" +
                "  gl_FragColor = texture2D( fTexture, v_texCoord ) * v_color;" +
                "  gl_FragColor.rgb *= v_color.a;" +
                "}";

        // The fragment shader multiplies the texture sample by the vertex color and then scales
        // rgb by its alpha, so the all-white colors from SetupSprite leave the texture unchanged.
        shaderPragram = riGraphicTools.getShaderProgram(vertexShaderCode, fragmentShaderCode);
    }

    public Point viewSize() {
        return new Point(mGlView.getWidth(), mGlView.getHeight());
    }

    /**
     * Float division, so a view of height 0 gives Infinity or NaN rather than an exception.
     */
    public float viewRate() {
        return (float) mGlView.getWidth() / (float) mGlView.getHeight();
    }

    public void draw(final float[] viewProjectionMatrix, final float time) {
        draw(viewProjectionMatrix, time, false);
    }

    public void draw(final float[] viewProjectionMatrix, final float time, final boolean isReverse){

        float[] scratch  = new float[16];
        float[] scratch1 = new float[16];

        // The model matrix is translate times rotate, so the quad turns about its own center by
        // rotation degrees around the z axis and is then moved to position; scratch1 becomes
        // viewProjection times model.
        Matrix.setIdentityM(scratch, 0);
        Matrix.translateM(scratch, 0, position.x, position.y, 0.0f);
        Matrix.rotateM(scratch, 0, rotation, 0.0f, 0.0f, 1.0f);
        Matrix.multiplyMM(scratch1, 0, viewProjectionMatrix, 0, scratch, 0);

        riGraphicTools.activateShaderProgram(shaderPragram);
        riGraphicTools.activateTexture(texture);

        // Locations are looked up by name on each draw; position has 2 components per vertex, so z
        // defaults to 0 and w to 1, and stride 0 means each buffer is tightly packed.
        int positionHandle = GLES20.glGetAttribLocation(shaderPragram, "vPosition");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        int blockColorHandle = GLES20.glGetAttribLocation(shaderPragram, "vColor");
        GLES20.glEnableVertexAttribArray(blockColorHandle);
        GLES20.glVertexAttribPointer(blockColorHandle, 4, GLES20.GL_FLOAT, false, 0, colorBuffer);

        int blockTexCoordHandle = GLES20.glGetAttribLocation(shaderPragram, "vTexCoord");
        GLES20.glEnableVertexAttribArray(blockTexCoordHandle);
        GLES20.glVertexAttribPointer(blockTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, uvBuffer);

        // get handle to shape's transformation matrix
        int mtrxhandle = GLES20.glGetUniformLocation(shaderPragram, "uMVPMatrix");

        // Apply the projection and view transformation
        // 1-size, 2-transpose
        GLES20.glUniformMatrix4fv(mtrxhandle, 1, false, scratch1, 0);

        int mSamplerLoc = GLES20.glGetUniformLocation (shaderPragram, "fTexture");
        // Points the sampler at texture unit 0, the unit SetupTexture made active when it bound
        // the texture.
        GLES20.glUniform1i ( mSamplerLoc, 0);

        // With spritesCount 1 this reads 6 unsigned shorts from indicesBuffer, starting at its
        // position, which SetupSprite reset to 0.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6 * spritesCount, GLES20.GL_UNSIGNED_SHORT, indicesBuffer);

        // Turning the arrays off again keeps later draws from reading this sprite's buffers
        // through the same attribute slots.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(blockColorHandle);
        GLES20.glDisableVertexAttribArray(blockTexCoordHandle);

    }

    /**
     * A unit square centered on the origin, given as x,y pairs in the order top-left, bottom-left,
     * bottom-right, top-right, which the index list depends on.
     */
    protected float[] getVertices() {
        float vertices[] = {
                -0.5f,  0.5f,
                -0.5f, -0.5f,
                0.5f, -0.5f,
                0.5f,  0.5f};

        return vertices;
    }

    /**
     * v is 0 at the top because the bitmap's first row is uploaded at t=0, so vertex 0 at the
     * top-left samples the top-left of the image.
     */
    protected float[] getUvs() {
        float[] uvs = {
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f};
        return uvs;
    }

    protected void SetupSprite() {

        /* Indices here holds a sequence of indices pointing to elements in Vertices[] array.
         * Rendering is done using the following sequence (as below) which in turn points to
         *	the vertices that are needed for the triangles and they get rendered.
         * 0______3
         * |______|
         *  1    2
         */

        if(vertices == null) {
            // Only fills vertices when a subclass has not already set them, so custom geometry
            // survives this call.
            vertices = getVertices();
        }

        {
            // 4 bytes per float; the buffer is direct and in native byte order because GL reads
            // its memory directly.
            ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertices.length*4);
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            vertexBuffer = vertexByteBuffer.asFloatBuffer();
            vertexBuffer.put(vertices);
            ((Buffer) vertexBuffer).position(0);	//Sets the first vertex to be pointed by Vertex Buffer
        }

        {
            colors = new float[]{
                    1, 1, 1, 1,
                    1, 1, 1, 1,
                    1, 1, 1, 1,
                    1, 1, 1, 1
                    };

            ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect(colors.length *4);
            colorByteBuffer.order(ByteOrder.nativeOrder());
            colorBuffer = colorByteBuffer.asFloatBuffer();
            colorBuffer.put(colors);
            ((Buffer) colorBuffer).position(0);
        }

        {
            uvs = getUvs();
            ByteBuffer uvByteBuffer = ByteBuffer.allocateDirect(uvs.length * 4);
            uvByteBuffer.order(ByteOrder.nativeOrder());
            uvBuffer = uvByteBuffer.asFloatBuffer();
            uvBuffer.put(uvs);
            ((Buffer) uvBuffer).position(0);
        }

        {
            // Two triangles, 0-1-2 and 0-2-3, share the diagonal from vertex 0 to vertex 2; each
            // short takes 2 bytes.
            indices = new short[]{0, 1, 2, 0, 2, 3};
            ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(indices.length*2);
            indexByteBuffer.order(ByteOrder.nativeOrder());
            indicesBuffer = indexByteBuffer.asShortBuffer();
            indicesBuffer.put(indices);
            ((Buffer) indicesBuffer).position(0);
        }
    }

    protected void SetupTexture(){
        SGLog.d("Sprite: SetupTexture");
        int[] textures = new int[1];
        // A texture name must exist before it can be bound and filled below.
        GLES20.glGenTextures(1, textures, 0);
        Bitmap bitmap = redrawBitmap();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        texture = textures[0];
        // Linear filtering without mipmaps plus clamp-to-edge wrapping is what ES 2.0 requires for
        // textures whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D has already copied the pixels to GL, so the bitmap's memory can be freed at
        // once.
        bitmap.recycle();
    }

    protected Bitmap redrawBitmap() {
        SGLog.d("Sprite: redraw Bitmap");
        // The name holds both type and entry, so the type argument is null; getIdentifier returns
        // 0 if no such resource exists in the app's package.
        int resID = mContext.getResources().getIdentifier(spriteName, null, mContext.getPackageName());
        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), resID);
        return b;
    }
}
