package com.zaldelio.spyglass.glClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGNodes.CompassEffects;
import com.zaldelio.spyglass.SGNodes.CompassHeading;
import com.zaldelio.spyglass.SGNodes.CompassHorizon;
import com.zaldelio.spyglass.SGNodes.CompassHud;
import com.zaldelio.spyglass.SGNodes.CompassPois;
import com.zaldelio.spyglass.SGNodes.CompassScale;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the GL overlay: builds the compass nodes on the GL thread once the surface has a
 * size, draws them every frame in view-width units and reads the overlay back for screenshots.
 */
public class SGGLRenderer implements GLSurfaceView.Renderer {

    public interface BitmapListener {
        void onBitmapReady(Bitmap bitmap);
    }

    private final Context mContext;
    private final SGGLSurfaceView mView;

    /** Read by the view on the UI thread; it is null until the nodes exist. */
    public volatile CompassHud mHud = null;
    /** Set by the view before the surface exists and handed on to the HUD when it is built. */
    public SGGLSurfaceView.glEventListener hudListener = null;

    // Drawn in this order, the HUD last.
    private Sprite[] mNodes = null;
    private final float[] mProjection = new float[16];
    private int mWidth = 0, mHeight = 0;
    private long lastFrameNs = 0;
    private boolean paused = false;

    public SGGLRenderer(Context context, SGGLSurfaceView view) {
        mContext = context;
        mView = view;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        // The sprite shader outputs premultiplied alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // A new context drops every texture, so the nodes are rebuilt in onSurfaceChanged.
        mNodes = null;
        mHud = null;
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // x spans [-0.5, 0.5] and y [-0.5·h/w, 0.5·h/w], the units the sprites use.
        float top = 0.5f * height / width;
        Matrix.orthoM(mProjection, 0, -0.5f, 0.5f, -top, top, -1f, 1f);

        // A recreated surface of the same size keeps its nodes.
        if (mHud != null && width == mWidth && height == mHeight) return;
        if (mNodes != null) {
            for (Sprite n : mNodes) GLES20.glDeleteTextures(1, new int[]{n.texture}, 0);
        }
        mWidth = width;
        mHeight = height;

        // The nodes read the view's size and SGDeviceInfo.fov() in their constructors.
        CompassHud hud = new CompassHud(mContext, mView);
        hud.hudListener = hudListener;
        mNodes = new Sprite[]{
                new CompassEffects(mContext, mView),
                new CompassScale(mContext, mView),
                new CompassHeading(mContext, mView),
                new CompassHorizon(mContext, mView),
                new CompassPois(mContext, mView),
                hud};
        // SetupTexture binds directly, so the cached binding no longer holds.
        riGraphicTools.activeTexture = 0;
        lastFrameNs = System.nanoTime();
        mHud = hud;

        // ActivityMain posts its handling to the main thread itself.
        if (hudListener != null) hudListener.OnRendererReady();
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (paused || mHud == null) return;

        long now = System.nanoTime();
        float dt = (now - lastFrameNs) / 1e9f;
        lastFrameNs = now;
        drawNodes(dt, false);
    }

    private void drawNodes(float dt, boolean noButtons) {
        // The 2-argument draw runs each node's per-frame logic; only the HUD takes noButtons.
        for (int i = 0; i < mNodes.length - 1; i++) mNodes[i].draw(mProjection, dt);
        mHud.draw(mProjection, dt, noButtons);
    }

    /** Called from onStop and onStart through SGGLSurfaceView.Pause: frames are left empty. */
    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        lastFrameNs = System.nanoTime();
    }

    /**
     * Renders one frame without buttons on the GL thread, reads it back and hands a top-down
     * Bitmap of the view's size to the listener on the main thread.
     */
    public void doScreenShot(final SGGLSurfaceView view, final BitmapListener l) {
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                final int w = view.getWidth(), h = view.getHeight();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                if (mHud != null) drawNodes(0f, true);

                ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
                GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
                // GL rows run bottom-up; RGBA bytes are the ARGB_8888 memory layout.
                byte[] dst = new byte[w * h * 4];
                int row = w * 4;
                for (int y = 0; y < h; y++) {
                    buf.position(y * row);
                    buf.get(dst, (h - 1 - y) * row, row);
                }
                final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(dst));

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        l.onBitmapReady(bitmap);
                    }
                });
            }
        });
    }

    public static int loadShader(int type, String shaderCode) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            SGLog.e(op + ": glError " + error);
        }
    }
}
