package com.zaldelio.spyglass.glClasses;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A filled disc drawn as one triangle fan. The constructor builds a GL program, so it must run on
 * the GL thread with a current context.
 */
public class Circle {

	private final FloatBuffer vertexBuffer;
	private final ShortBuffer drawListBuffer;
	private final int mProgram;
	private int mPositionHandle;
	private int mColorHandle;
	private int mMVPMatrixHandle;

	// number of coordinates per vertex in this array
	static final int COORDS_PER_VERTEX = 3;
	private final String vertexShaderCode =
			// This matrix member variable provides a hook to manipulate
			// the coordinates of the objects that use this vertex shader
			"uniform mat4 uMVPMatrix;" +
					"attribute vec4 vPosition;" +
					"void main() {" +
					// the matrix must be included as a modifier of gl_Position
					"  gl_Position = uMVPMatrix * vPosition;" +
					"}";

	private final String fragmentShaderCode =
			"precision mediump float;" +
					"uniform vec4 vColor;" +
					"void main() {" +
					"  gl_FragColor = vColor;" +
					"}";
	// number of vertices on the circle edge
	int outerVertexCount = 64;
	float radius = 0.48f;

	/**
	 * The order of vertex rendering for a triangle fan
	 */
	private final short drawOrder[];

	/**
	 * Bytes per vertex
	 */
	private final int vertexStride = COORDS_PER_VERTEX * 4;

	/**
	 * RGBA color values
	 */
	float color[] = {1.0f, 1.0f, 1.0f, 1.0f};

	/**
	 * Sets up the drawing object data for use in an OpenGL ES context.
	 */
	public Circle() {
		// initialize vertex byte buffer for shape coordinates
		// (the first vertex stays at the center)

		float vertexCoords[] = new float[(outerVertexCount + 1) * COORDS_PER_VERTEX];

		// Example: 64 edge vertices give steps of 2PI/64, about 0.098 rad (5.625 degrees).
		float progression = (float)((2 * Math.PI) / outerVertexCount);

		// Starts at the second vertex, so vertex 0 keeps its zero coordinates and serves as the
		// fan centre. Every z stays 0.
		int vertexDataIndex = 3;
		for (int i = 0; i < outerVertexCount; i++){
			vertexCoords[vertexDataIndex] = radius * (float)Math.cos(i*progression);
			vertexCoords[vertexDataIndex+1] = radius * (float)Math.sin(i*progression);
			vertexDataIndex+=3;
		}

		// Indices 0..64 plus a repeat of vertex 1, 66 in all. Without the repeat, the wedge
		// between the last edge vertex and the first one would be missing.
		drawOrder = new short[outerVertexCount + 1 + 1];
		for (short i = 0; i < outerVertexCount+1; i++){
			drawOrder[i] = i;
		}
		drawOrder[outerVertexCount+1] = 1;

		// glVertexAttribPointer with a client-side buffer needs a direct buffer in native byte
		// order.
		ByteBuffer vbb = ByteBuffer.allocateDirect(
				// (number of coordinate values * 4 bytes per float)
				vertexCoords.length * 4);
		// use the device hardware's native byte order
		vbb.order(ByteOrder.nativeOrder());

		// create a floating point buffer from the ByteBuffer
		vertexBuffer = vbb.asFloatBuffer();
		// add the coordinates to the FloatBuffer
		vertexBuffer.put(vertexCoords);
		// set the buffer to read the first coordinate
		((Buffer) vertexBuffer).position(0);

		// initialize byte buffer for the draw list
		ByteBuffer dlb = ByteBuffer.allocateDirect(
				// (# of coordinate values * 2 bytes per short)
				drawOrder.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		drawListBuffer = dlb.asShortBuffer();
		drawListBuffer.put(drawOrder);
		((Buffer) drawListBuffer).position(0);

		// prepare shaders and OpenGL program
		int vertexShader = SGGLRenderer.loadShader(
				GLES20.GL_VERTEX_SHADER,
				vertexShaderCode);
		int fragmentShader = SGGLRenderer.loadShader(
				GLES20.GL_FRAGMENT_SHADER,
				fragmentShaderCode);

		mProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
		GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(mProgram);
	}

	/**
	 * Encapsulates the OpenGL ES instructions for drawing this shape.
	 *
	 * @param mvpMatrix The Model View Project matrix in which to draw
	 * this shape.
	 */
	public void draw(float[] mvpMatrix) {
		// Add program to OpenGL environment
		GLES20.glUseProgram(mProgram);

		// get handle to vertex shader's vPosition member
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");

		// Enable a handle to the circle vertices
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		// Prepare the circle coordinate data
		GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false,
				vertexStride, vertexBuffer);

		// get handle to fragment shader's vColor member
		mColorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");

		// Set color for drawing the circle
		GLES20.glUniform4fv(mColorHandle, 1, color, 0);

		// get handle to shape's transformation matrix
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		// The handles are looked up again on every draw call and are not cached from the
		// constructor.
		SGGLRenderer.checkGlError("glGetUniformLocation");

		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		SGGLRenderer.checkGlError("glUniformMatrix4fv");

		// Draw the circle
		GLES20.glDrawElements(
				GLES20.GL_TRIANGLE_FAN, drawOrder.length,
				GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mPositionHandle);
	}

}
