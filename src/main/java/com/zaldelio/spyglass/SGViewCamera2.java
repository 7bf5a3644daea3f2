/*
 * Shows a live camera preview on a TextureView, kept at a 3:4 width-to-height shape, and applies
 * digital zoom through the sensor crop region. The camera is opened only when two conditions hold:
 * startCameraPreview has set started, and the surface texture is available. Whichever of these
 * comes second triggers openCamera, and the started flag is checked again when the device reports
 * it is open. Opening the device leads to createCameraPreview, then to session configuration, then
 * to updatePreview, which sends a repeating preview request. closeCamera undoes this on stop or
 * when the texture is destroyed, and zoom changes resend the request only while a device is open.
 */
package com.zaldelio.spyglass;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

public class SGViewCamera2 extends TextureView {

    /**
     * Set by init and used by openCamera for the camera service and the permission check; it stays
     * null in edit mode, where init is skipped.
     */
    Context context = null;

    // characteristics and string id of the device camera to use
    private CameraCharacteristics cameraCharacteristics = null;
    private String cameraId = null;

    /**
     * Preview buffer size chosen by getBestDimension when the texture becomes available;
     * createCameraPreview reads it, so it must be set before the camera opens.
     */
    private android.util.Size imageDimension = null;
    protected CameraDevice cameraDevice = null;
    // builder for creating request for preview
    // capture request for updating camera preview
    protected CaptureRequest.Builder captureRequestBuilder = null;
    // session for capturing image from camera
    protected CameraCaptureSession cameraCaptureSessions = null;

    /**
     * Handler on the background thread; it receives only the repeating-request callbacks, while
     * device and session callbacks are given a null handler.
     */
    private Handler mBackgroundHandler = null;
    private HandlerThread mBackgroundThread = null;

    /**
     * Current zoom factor, 1 meaning the full sensor region; applyZoom clamps it to the device
     * limits.
     */
    private float zoom = 1;

    /**
     * Records whether a preview is wanted, so that late callbacks (texture available, device
     * opened) know whether to go on.
     */
    private boolean started = false;

    public SGViewCamera2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Edit mode is a layout preview with no camera, so camera setup is skipped.
        if (!isInEditMode())
           init(context);
    }

    public SGViewCamera2(final Context context) {
        super(context);
        if (!isInEditMode())
            init(context);
    }

    public SGViewCamera2(final Context context,
                         final AttributeSet attrs,
                         final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode())
            init(context);
    }

    public void init(Context context) {
        this.context = context;
        cameraCharacteristics = SGDeviceInfo.cameraCharacteristics();
        cameraId = SGDeviceInfo.cameraId();
        // register callback for texture
        // to work on camera preview
        // when it is ready
        setSurfaceTextureListener(textureListener);
    }

    public void startCameraPreview() {
        // The flag is set before the availability check so that, if the texture is not ready yet,
        // onSurfaceTextureAvailable opens the camera later.
        started = true;
        if (this.isAvailable()) {
            openCamera();
        }
    }

    public void stopCameraPreview() {
        SGLog.d("camera2 stopCameraPreview");
        started = false;
        closeCamera();
    }

    // keep the view width at 3/4 of its height
    public void checkPreviewSize() {
        if (getParent() != null) {
            final int viewH = getHeight();
            // Integer division comes first, so the width rounds down to a multiple of 3: height
            // 1000 gives 750, and height 1001 also gives 750.
            final int newW = viewH / 4 * 3;
            if (newW != getWidth()) {
                SGLog.d("camera2 checkPreviewSize: " + getWidth() + ":" + getHeight());
                final ViewGroup.LayoutParams params = getLayoutParams();
                params.width = newW;
                setLayoutParams(params);
            }
        }
    }

    @Override
    public void onSizeChanged(final int width,
                              final int height,
                              final int oldWidth,
                              final int oldHeight) {
        SGLog.d("camera2 size Changed: " + width + ":" + height);
        final ViewGroup.LayoutParams params = getLayoutParams();
        // Unlike checkPreviewSize, this always writes the width back; for example, height 1200
        // gives width 900.
        params.width = height / 4 * 3;
        setLayoutParams(params);
    }

    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(final SurfaceTexture surface,
                final int width,
                final int height) {
            final int h = height;
            // The requested size puts the height first as its width, so a 1600-pixel-high surface
            // asks for Size(1600, 1200).
            final int w = height / 4 * 3;
            SGLog.d("camera2 onSurfaceTextureAvailable: " + height + " " + w);
            imageDimension = getBestDimension(new android.util.Size(h, w));
            SGLog.d("camera2 imageDimension: " + String.valueOf(imageDimension));
            // If startCameraPreview has not been called yet, only the dimension is stored, and
            // opening waits for that call.
            if (started) {
                openCamera();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(final SurfaceTexture surface,
                final int width,
                final int height) { }

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
            SGLog.d("camera2 onSurfaceTextureDestroyed");
            closeCamera();
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) { }
    };

    /**
     * Picks a SurfaceTexture output size for the request. An exact width-and-height match wins.
     * Otherwise it scans from the last entry down to index 1, keeping any size whose ratio equals
     * the request within 0.0001, and stops at the first such size whose width is at least the
     * requested width. For example, a request of 1600x1200 (ratio 1.333) keeps 1440x1080 and then
     * stops at 2048x1536. If no ratio matches, it falls back to sizes[0]. The input size itself is
     * returned when there is no map, the list is empty, or an exception occurs.
     */
    private android.util.Size getBestDimension(final android.util.Size size) {
        try {
            final float wOverH = (float)size.getWidth() / (float)size.getHeight();
            SGLog.d("camera2: getBestDimension:" + size + ", dimension: " + wOverH);
            final StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigurationMap != null) {
                final android.util.Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
                if (sizes.length > 0) {
                    for (int i = 0; i < sizes.length; i++) {
                        final android.util.Size iSize = sizes[i];
                        SGLog.d("camera2: getBestDimension size for equal:" + iSize);
                        if (size.getWidth() == iSize.getWidth() && size.getHeight() == iSize.getHeight()) {
                            return size;
                        }
                    }
                    android.util.Size bestSize = sizes[0];
                    // start from the end and do not check the first one
                    for (int i = sizes.length - 1; i > 0; i--) {
                        final android.util.Size iSize = sizes[i];
                        final float wOverHI = (float)iSize.getWidth() / (float)iSize.getHeight();
                        SGLog.d("camera2: getBestDimension size:" + iSize + " for dimension: " + wOverHI);
                        if (Math.abs(wOverHI - wOverH) < 0.0001f) {
                            SGLog.d("camera2: getBestDimension bestNearSize");
                            bestSize = iSize;
                            if (iSize.getWidth() >= size.getWidth()) {
                                break;
                            }
                        }
                    }
                    SGLog.d("camera2: getBestDimension:" + bestSize);
                    bestSize = new android.util.Size(bestSize.getWidth(), bestSize.getHeight());
                    return bestSize;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            SGLog.d("camera2 onOpened");
            // The preview may have been stopped while the open was pending; the newly opened
            // device is then closed instead of kept.
            if (!started) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            createCameraPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            SGLog.d("camera2 onDisconnected");
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera,
                            int error) {
            SGLog.d("camera2 onDisconnected error: " + error);
            camera.close();
            cameraDevice = null;
        }
    };

    /**
     * Requires a device from onOpened and a non-null imageDimension. The texture's buffer size is
     * set before the Surface is made, so camera frames arrive at the chosen size. Any exception is
     * printed and no session is created.
     */
    private void createCameraPreview() {
        try {
            final SurfaceTexture texture = getSurfaceTexture();
            texture.setDefaultBufferSize(imageDimension.getWidth(),
                                         imageDimension.getHeight());
            final Surface surface = new Surface(texture);
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);
            final CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed between the session request and its
                    // configuration; in that case the session is not used.
                    if (null == cameraDevice) {
                        return;
                    }
                    cameraCaptureSessions = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            };
            cameraDevice.createCaptureSession(Arrays.asList(surface),
                                              stateCallback,
                                              null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the repeating request from the shared builder each time, so a new crop region takes
     * effect on the next frame. Any exception is printed and the request is not sent.
     */
    private void updatePreview() {
        try {
            // digital zoom through the crop region
            captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cameraPreviewRegion());
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            cameraCaptureSessions.setRepeatingRequest(captureRequestBuilder.build(),
                                                      null,
                                                      mBackgroundHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCamera() {
        SGLog.d("camera2 openCamera");
        // The background thread is started before the permission check, so it runs even when the
        // camera is not opened; closeCamera stops it.
        startBackgroundThread();
        try {
            CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
            if (manager != null) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    // A null handler delivers the state callbacks on the calling thread's looper.
                    manager.openCamera(cameraId, stateCallback, null);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void closeCamera() {
        SGLog.d("camera2 closeCamera");
        if (null != cameraDevice) {
            cameraDevice.close();
        }
        // Cleared even when already null, so later zoom changes skip updatePreview.
        cameraDevice = null;
        stopBackgroundThread();
    }

    private void startBackgroundThread() {
        // Guards against starting a second thread on repeated opens.
        if (null != mBackgroundThread) {
            return;
        }
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (null == mBackgroundThread) {
            return;
        }
        SGLog.d("camera2 stopBackgroundThread");
        mBackgroundThread.quitSafely();
        try {
            // join waits for the looper to finish; the fields are cleared only after join returns
            // normally, so a failed join leaves them set.
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        SGLog.d("camera2 done");
    }

    /**
     * Returns a rectangle centred in the preview area whose sides are 1/zoom of the full size. For
     * example, with a 4000x3000 area and zoom 2: w2 is 2000, h2 is 1500, and div is 0.5, giving
     * Rect(1000, 750, 3000, 2250). At zoom 1 the result is the whole area from (0, 0).
     */
    private Rect cameraPreviewRegion() {
        final float w2 = SGDeviceInfo.cameraPreviewRect().width() * 0.5f;
        final float h2 = SGDeviceInfo.cameraPreviewRect().height() * 0.5f;
        final float div = 1f / zoom;
        final float left_hz = 1f - div;
        final float right_hz = 1f + div;
        return new Rect((int)(w2 * left_hz),
                        (int)(h2 * left_hz),
                        (int)(w2 * right_hz),
                        (int)(h2 * right_hz));

    }

    private void applyZoom(final float zoom) {
        // Clamping keeps the crop region inside the range that SGDeviceInfo reports for the
        // device.
        this.zoom = MathExt.clamp(zoom,
                                  SGDeviceInfo.minZoom(),
                                  SGDeviceInfo.maxZoom());
        SGAppState.updateScaleCameraInfo(this.zoom);
        // Without an open device there is no session to update; the stored zoom is applied when
        // the next session is configured.
        if (cameraDevice != null) {
            updatePreview();
        }
    }

    public void increaseZoom() {
        applyZoom(zoom * 2f);
    }

    public void decreaseZoom() {
        applyZoom(zoom * 0.5f);
    }

    public void zoomBy(final float zoomByHScreen) {
        // This equals zoom times (1 + zoomByHScreen); for example, zoom 2 with 0.25 gives 2.5, and
        // negative values zoom out.
        applyZoom(zoom + zoom*zoomByHScreen);
    }
}
