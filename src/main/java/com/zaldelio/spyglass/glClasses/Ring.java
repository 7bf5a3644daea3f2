package com.zaldelio.spyglass.glClasses;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A flat ring drawn as one triangle strip of alternating outer and inner vertices.
 */
public class Ring {

	private final FloatBuffer vertexBuffer;
	private final ShortBuffer drawListBuffer;
	private final int shaderPragram;
	private int mPositionHandle;
	private int mColorHandle;
	private int mMVPMatrixHandle;

	// number of coordinates per vertex in this array
	static final int COORDS_PER_VERTEX = 3;
	private final String vertexShaderCode =
			// This matrix member variable provides a hook to manipulate
			// the coordinates of the objects that use this vertex shader
			"uniform \tmat4 \t\tuMVPMatrix;" +
					"attribute \tvec4 \t\tvPosition;" +
					"void main() {" +
					// the matrix must be included as a modifier of gl_Position
					"  gl_Position = uMVPMatrix * vPosition;" +
					"}";

	/**
	 * The uniform is named fColor, and draw must look it up under the same name.
	 */
	private final String fragmentShaderCode =
			"precision mediump float;" +
					"uniform vec4 fColor;" +
					"void main() {" +
					"  gl_FragColor = fColor;" +
					"}";
	// number of vertices on each edge of the ring
	int outerVertexCount = 128;
	float radiusOuter = 0.4f;
	float radiusInner = 0.3f;

	/**
	 * The order of vertex rendering for a triangle strip
	 */
	private final short drawOrder[];

	/**
	 * Bytes per vertex
	 */
	private final int vertexStride = COORDS_PER_VERTEX * 4;

	/**
	 * RGBA color values
	 */
	float color[] = {0.0f, 0.0f, 1.0f, 0.5f};

	/**
	 * Sets up the drawing object data for use in an OpenGL ES context.
	 */
	public Ring() {
		// initialize vertex byte buffer for shape coordinates
		// (outer and inner vertices alternate)

		float vertexCoords[] = new float[(outerVertexCount * 2) * COORDS_PER_VERTEX];

		// Example: 128 steps give 2PI/128, about 0.049 rad per step.
		float progression = (float)((2 * Math.PI) / outerVertexCount);

		// Each step writes two vertices (6 floats): the outer one at offsets 0..2 and the inner
		// one at 3..5. Every z stays 0.
		int vertexDataIndex = 0;
		for (int i = 0; i < outerVertexCount; i++){
			vertexCoords[vertexDataIndex] = radiusOuter * (float)Math.cos(i*progression);
			vertexCoords[vertexDataIndex+1] = radiusOuter * (float)Math.sin(i*progression);
			vertexCoords[vertexDataIndex+3] = radiusInner * (float)Math.cos(i*progression);
			vertexCoords[vertexDataIndex+4] = radiusInner * (float)Math.sin(i*progression);
			vertexDataIndex+=6;
		}

		// 128 * 2 = 256 indices plus 2 to close the strip, 258 in all. The indices are shorts, so
		// outerVertexCount must stay below 16384.
		drawOrder = new short[outerVertexCount * 2 + 2];
		for (short i = 0; i < outerVertexCount*2; i++){
			drawOrder[i] = i;
		}
		// close the strip with the first two vertices
		drawOrder[outerVertexCount*2] = 0;
		// Repeating vertices 0 and 1 adds the last two triangles, joining the end of the strip to
		// its start.
		drawOrder[outerVertexCount*2+1] = 1;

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
		shaderPragram = riGraphicTools.getShaderProgram(vertexShaderCode, fragmentShaderCode);
	}

	/**
	 * Encapsulates the OpenGL ES instructions for drawing this shape.
	 *
	 * @param mvpMatrix The Model View Project matrix in which to draw
	 * this shape.
	 */
	public void draw(float[] mvpMatrix) {
		// Add program to OpenGL environment
		riGraphicTools.activateShaderProgram(shaderPragram);

		// get handle to vertex shader's vPosition member
		mPositionHandle = GLES20.glGetAttribLocation(shaderPragram, "vPosition");

		// Enable a handle to the ring vertices
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		// Prepare the ring coordinate data
		GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false,
				vertexStride, vertexBuffer);

		// get handle to fragment shader's fColor member
		mColorHandle = GLES20.glGetUniformLocation(shaderPragram, "fColor");

		// Set color for drawing the ring
		GLES20.glUniform4fv(mColorHandle, 1, color, 0);

		// get handle to shape's transformation matrix
		mMVPMatrixHandle = GLES20.glGetUniformLocation(shaderPragram, "uMVPMatrix");
		SGGLRenderer.checkGlError("glGetUniformLocation");

		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		SGGLRenderer.checkGlError("glUniformMatrix4fv");

		// Draw the ring
		GLES20.glDrawElements(
				GLES20.GL_TRIANGLE_STRIP, drawOrder.length,
				GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mPositionHandle);
	}

}
