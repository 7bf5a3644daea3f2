/*
 * Draws one fixed triangle in a single uniform color with OpenGL ES 2.0. The constructor copies
 * the static coordinates into a direct float buffer and links a program from the two inline
 * shaders, so it needs a current GL context. draw then activates that program and points the
 * position attribute at the buffer. It uploads the color and the caller's MVP matrix, then issues
 * the draw call.
 */
package com.zaldelio.spyglass.glClasses;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Triangle {

    private final String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
                    "attribute vec4 vPosition;" +
                    "void main() {" +
                    "  gl_Position = uMVPMatrix * vPosition;" +
                    "}";

    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "void main() {" +
                    "  gl_FragColor = vColor;" +
                    "}";

    private final FloatBuffer vertexBuffer;
    private final int mProgram;
    private int mPositionHandle;
    private int mColorHandle;
    private int mMVPMatrixHandle;
    static float triangleCoords[] = {
            // in counterclockwise order:
            0.0f, 0.3f, 0.0f,    // top
            -0.3f, -0.3f, 0.0f,    // bottom left
            0.3f, -0.3f, 0.0f    // bottom right
    };

    static final int COORDS_PER_VERTEX = 3;
    /**
     * Nine floats at three per vertex gives three vertices.
     */
    private final int vertexCount = triangleCoords.length / COORDS_PER_VERTEX;
    /**
     * Three floats of 4 bytes each gives a 12-byte stride between vertices.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float

    // Set color with red, green, blue and alpha (opacity) values
    float color[] = { 0.3f, 0.3f, 0.0f, 0.5f };

    public Triangle() {
        // Direct allocation of 9 × 4 = 36 bytes keeps the data outside the Java heap, where GL can
        // read it, and native byte order makes the floats match the platform's layout.
        ByteBuffer bb = ByteBuffer.allocateDirect(triangleCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(triangleCoords);
        // put leaves the position at 9, so rewinding makes the attribute pointer start at the
        // first vertex.
        vertexBuffer.position(0);
        int vertexShader = SGGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER,
                vertexShaderCode);
        int fragmentShader = SGGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentShaderCode);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, vertexShader);
        GLES20.glAttachShader(mProgram, fragmentShader);

        GLES20.glLinkProgram(mProgram);
    }

    public void draw(float[] mvpMatrix) {
        // Add program to OpenGL environment
        GLES20.glUseProgram(mProgram);

        // Prepare data
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(
                mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);
        mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);

        // get handle to the shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        SGGLRenderer.checkGlError("glGetUniformLocation");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
        SGGLRenderer.checkGlError("glUniformMatrix4fv");
        // Draw the triangle
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        // Disabling the array after drawing keeps later draws from reading this buffer through the
        // same attribute index.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }
}
