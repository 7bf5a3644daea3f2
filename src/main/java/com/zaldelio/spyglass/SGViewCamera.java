/*
 * SurfaceView that shows the live preview of the android.hardware.Camera through SurfaceHolder
 * callbacks. init checks camera permission and registers this view as the holder callback only
 * when permission is granted; every callback also returns early when it was not. surfaceCreated
 * opens the camera and starts the preview, surfaceChanged restarts it, and surfaceDestroyed stops,
 * releases and clears mCamera so a later surfaceCreated can reopen it. increaseZoom and
 * decreaseZoom step the zoom index and pass the resulting magnification to
 * SGAppState.updateScaleCameraInfo.
 */
package com.zaldelio.spyglass;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;

public class SGViewCamera extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Set once per init call; a permission granted after construction is not picked up unless init
     * runs again.
     */
    boolean cameraEnabled = false;

    public SGViewCamera(Context context) {
        super(context);

        if (!isInEditMode()) {
            init(context);
        }
    }

    public SGViewCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public SGViewCamera(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public void init(Context ctx) {
        cameraEnabled = (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if(cameraEnabled) {
            mHolder = getHolder();
            mHolder.addCallback(this);

            mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        }
    }

    public void increaseZoom() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters prms = mCamera.getParameters();
        if (!prms.isZoomSupported()) {
            return;
        }
        // set Zoom
        int maxZoom = prms.getMaxZoom();
        int currZoom = prms.getZoom();

        if (currZoom < maxZoom) {
            // The step is a third of the maximum index, rounded down and at least 1. With maxZoom
            // 10 the index goes 0, 3, 6, 9, then is clamped to 10; with maxZoom 2 the step becomes
            // 1.
            int delta = maxZoom / 3;
            if (delta == 0) {
                delta = 1;
            }

            currZoom = currZoom + delta;
            if (currZoom > maxZoom) {
                currZoom = maxZoom;
            }
            prms.setZoom(currZoom);
            mCamera.setParameters(prms);

            //Update scale
            List zoomRatios = prms.getZoomRatios();
            // getZoomRatios lists magnifications in hundredths for each zoom index, so an entry of
            // 320 becomes a scale of 3.2.
            float scale = ((Integer) zoomRatios.get(currZoom)).intValue() / 100f;
            SGAppState.updateScaleCameraInfo(scale);

            for (int i = 0; i < zoomRatios.size(); i++) {
                SGLog.d("camera ratios " + i + ": " + zoomRatios.get(i));
            }
        }
    }

    public void decreaseZoom() {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters prms = mCamera.getParameters();
        if (!prms.isZoomSupported()) {
            return;
        }
        // set Zoom
        int maxZoom = prms.getMaxZoom();
        int currZoom = prms.getZoom();

        // At index 0 nothing changes; otherwise the index drops by the same step as increaseZoom
        // and is clamped at 0, e.g. 10 goes to 7 with maxZoom 10.
        if (currZoom > 0) {
            int delta = maxZoom / 3;
            if (delta == 0) {
                delta = 1;
            }

            currZoom = currZoom - delta;
            if (currZoom < 0) {
                currZoom = 0;
            }
            prms.setZoom(currZoom);
            mCamera.setParameters(prms);

            //Update scale
            List zoomRatios = prms.getZoomRatios();
            float scale = ((Integer) zoomRatios.get(currZoom)).intValue() / 100f;
            SGAppState.updateScaleCameraInfo(scale);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(cameraEnabled == false) {
            return;
        }

        // A camera that is already open is left as is, and the method returns without touching the
        // preview.
        if (mCamera == null) {
            try {
                // Opening can throw when the camera is busy or unavailable; the error is only
                // logged, and the null check below then stops the method.
                mCamera = Camera.open();
            }catch (Exception ex){
                SGLog.d("ERROR Failed to get camera: " + ex.getMessage());
            }
        }else{
            return;
        }

        if(mCamera != null) {
            // Rotates the preview by 90 degrees; this must happen while mCamera is non-null, which
            // is why the check comes first.
            mCamera.setDisplayOrientation(90);
        } else {
            return;
        }

        try {
            // The display surface has to be attached before startPreview; an IOException here
            // leaves the preview stopped and is only logged.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            SGLog.d("ERROR Camera error on surfaceCreated " + e.getMessage());
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if(cameraEnabled == false) {
            return;
        }

        if (mCamera == null) {
            return;
        }

        if (mHolder.getSurface() == null) {
            return;
        }

        try {
            // Stopping may throw if no preview is running, so the exception is ignored before the
            // preview is restarted on the holder.
            mCamera.stopPreview();
        } catch (Exception ignored) {}

        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            SGLog.d("ERROR Camera error on surfaceChanged " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(cameraEnabled == false) {
            return;
        }
        if(mCamera != null) {
            mCamera.stopPreview();
            // Releasing lets other apps use the camera; clearing the reference lets the next
            // surfaceCreated open it again instead of returning early.
            mCamera.release();
            mCamera = null;
        }
    }
}
