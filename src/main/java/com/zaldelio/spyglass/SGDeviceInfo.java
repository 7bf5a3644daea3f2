/*
 * Collects device facts once into a lazily created singleton and exposes them through static
 * accessors: display geometry, PackageManager feature flags, the rear camera's characteristics, a
 * camera field-of-view model, bundled fonts and the app label. initialize must run with a Context
 * before any accessor, because nearly all of them dereference sharedInfo unchecked and throw
 * NullPointerException otherwise. init reads the display, then sensors, then camera, and the
 * camera step depends on the screen size read first. Internet reachability is probed on a separate
 * thread by update and published through a volatile static flag.
 */
package com.zaldelio.spyglass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.util.SizeF;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class SGDeviceInfo {
    private static SGDeviceInfo sharedInfo;
    /**
     * Physical sensor sizes keyed by Build.MODEL, used in place of the camera's reported
     * SENSOR_INFO_PHYSICAL_SIZE (millimetres) for listed models.
     */
    private static HashMap<String, SizeF> fixedSensorSizes = new HashMap<String, SizeF>();

    static {
        fixedSensorSizes.put("SM-G930F", new SizeF(5.7f, 4.3f));
    }

    private Context context = null;
    private HashMap<String, Typeface> typefaces = null;
    private int navigationBarHeight = 0;
    /**
     * size and fullSize are both filled from the real display metrics; fullSize is what inset_max
     * divides by.
     */
    private Point size = new Point();
    private Point fullSize = new Point();
    private PointF dpi = new PointF();
    /**
     * Physical screen size in metres: pixels times 0.0254 m per inch over dpi, e.g. 1080 px at 420
     * dpi gives about 0.0653 m.
     */
    private PointF phSize = new PointF();
    private float density;
    private boolean hasNavBar = false;
    /**
     * Drives isTablet, hudScale and compassScale; stays 0 when no WindowManager is available,
     * which makes isTablet false and both scales 1.
     */
    private float diagonalInches = 0.0f;
    private boolean hasAccelerometer = false;
    private boolean hasGyroscope = false;
    private boolean hasCompass = false;
    private boolean hasLocations = false;
    private boolean hasGps = false;

    /**
     * Replaced by upgrade_camera_fov at the end of readCameraInfo unless its ay already equals the
     * new diagonal angle.
     */
    private XFOV fov = new XFOV();
    private float minZoom = 1.0f;
    private float maxZoom = 1.0f;
    /**
     * Overwritten in readCameraInfo with the camera's active array size, whatever the
     * characteristics return for it.
     */
    private Rect cameraPreviewRect = new Rect();
    /**
     * Set with cameraId by readSensorsInfo to the first back-facing camera; hasCamera needs both
     * to be non-null.
     */
    private CameraCharacteristics cameraCharacteristics = null;
    private String cameraId = null;

    private static String appName = null;
    /**
     * Volatile because checkInternetConnection writes it on the thread started by update while
     * other threads read it.
     */
    private static volatile boolean hasInternet = false;

    private SGDeviceInfo() {

    }

    /**
     * Order matters: readCameraInfo uses size for its pixel-array defaults and screen dimensions,
     * so readDisplayInfo must run first.
     */
    private void init(Context context) {
        this.context = context;
        SGLog.d("SGDeviceInfo: device model: " + Build.MODEL);

        typefaces = new HashMap<>(4);
        AssetManager am = this.context.getApplicationContext().getAssets();
        typefaces.put("Helvetica-Regular", Typeface.createFromAsset(am, "fonts/Helvetica-Regular.ttf"));
        typefaces.put("Helvetica-Bold", Typeface.createFromAsset(am, "fonts/Helvetica-Bold.ttf"));
        typefaces.put("Trebuchet-Regular", Typeface.createFromAsset(am, "fonts/Trebuchet-Regular.ttf"));
        typefaces.put("Trebuchet-Bold", Typeface.createFromAsset(am, "fonts/Trebuchet-Bold.ttf"));

        ApplicationInfo applicationInfo = this.context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // Uses the label string resource when labelRes is non-zero, otherwise the plain label text
        // from the manifest.
        SGDeviceInfo.appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : this.context.getString(stringId);
        SGLog.d("SGDeviceInfo: appName: " + appName);

        readDisplayInfo(this.context);
        readSensorsInfo(this.context);
        readCameraInfo(this.context);
    }

    /**
     * Only the first call does any work; later calls keep the first Context. sharedInfo is
     * assigned before init so code reached from init (readCameraInfo) can read it.
     */
    public static void initialize(Context context) {
        if (sharedInfo==null) {
            sharedInfo = new SGDeviceInfo();
            sharedInfo.init(context);
        }
    }

    /**
     * Returns at once; the result shows up later in hasInternet(). A new thread is started on each
     * call, and initialize must already have run because the check reads getContext().
     */
    static void update() {
        final Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkInternetConnection();
            }
        });

        updateThread.setPriority(Thread.MAX_PRIORITY);
        updateThread.start();
    }

    /**
     * Two stages: with no active network the flag is cleared without any request; otherwise an
     * HTTP request must return status 200 within a 1500 ms connect timeout. Any IOException,
     * including a timeout, also clears the flag.
     */
    private static void checkInternetConnection() {
        Context context = getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

        boolean isConnected = activeNetworkInfo != null;
        if (isConnected) {
            HttpURLConnection urlc = null;
            try {
                URL url = new URL("http://www.google.com");
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500);
                urlc.connect();

                hasInternet = urlc.getResponseCode() == 200;
                SGLog.d("SGDeviceInfo: hasInternet " + hasInternet);
            } catch (IOException e) {
                SGLog.e("SGDeviceInfo: Error checking internet connection: " + e);
                hasInternet = false;
            } finally {
                // Releases the connection on every path, including after an exception.
                if (urlc != null)
                    urlc.disconnect();
            }
        } else {
            SGLog.d("SGDeviceInfo: No network available!");
            hasInternet = false;
        }
    }

    public static Context getContext() {
        return sharedInfo.context;
    }

    public static String appName() {
        return SGDeviceInfo.appName;
    }

    static boolean hasInternet() {
        return SGDeviceInfo.hasInternet;
    }

    /**
     * Unknown names fall back to Typeface.DEFAULT instead of null.
     */
    public static Typeface typeface(String name) {
        if (sharedInfo.typefaces.containsKey(name))
            return sharedInfo.typefaces.get(name);
        else
            return Typeface.DEFAULT;
    }

    public static boolean isTablet() {
        return sharedInfo.diagonalInches >= 6.5f;
    }

    /**
     * Shrinks HUD elements in proportion above 6 inches, e.g. a 10-inch diagonal gives 0.6.
     */
    public static float hudScale() {
        if (sharedInfo.diagonalInches <= 6.0f)
            return 1.0f;
        return 6.0f / sharedInfo.diagonalInches;
    }

    /**
     * Uses 5 rather than 6 as numerator, so the scale jumps from 1.0 at 6 inches to about 0.83
     * just above it, and is 0.5 at 10 inches.
     */
    public static float compassScale() {
        if (sharedInfo.diagonalInches <= 6.0f)
            return 1.0f;
        return 5.0f / sharedInfo.diagonalInches;
    }

    static boolean hasAccelerometer() {
        return sharedInfo.hasAccelerometer;
    }

    static boolean hasGyroscope() {
        return sharedInfo.hasGyroscope;
    }

    /**
     * Needs both gyroscope and compass; the accelerometer flag is not consulted.
     */
    static boolean hasMotion() {
        return sharedInfo.hasGyroscope && sharedInfo.hasCompass;
    }

    static boolean hasCompass() {
        return sharedInfo.hasCompass;
    }

    static boolean hasGps() {
        return sharedInfo.hasGps;
    }

    static boolean hasLocations() {
        return sharedInfo.hasLocations;
    }

    public static int screenWidth() {
        return sharedInfo.size.x;
    }

    /**
     * Returns the shared Point itself, so a caller that modifies it changes the value every other
     * caller sees.
     */
    public static Point screenSize() {
        return sharedInfo.size;
    }

    /**
     * Pixels divided by density, e.g. 1080 px at density 2.625 gives about 411 dp.
     */
    public static PointF screenSizeDP() {
        return new PointF(sharedInfo.size.x / sharedInfo.density, sharedInfo.size.y / sharedInfo.density);
    }

    static PointF screenPhysicalSize() {
        return sharedInfo.phSize;
    }

    static PointF screenDpi() {
        return sharedInfo.dpi;
    }

    /**
     * Width over height as read at init, e.g. 1080 x 2340 gives about 0.46.
     */
    public static float screenRate() {
        return (float)sharedInfo.size.x / (float)sharedInfo.size.y;
    }

    public static float density() {
        return sharedInfo.density;
    }

    public static boolean hasNavBar() {
        return sharedInfo.hasNavBar;
    }

    /**
     * Value is in pixels; navigationBarHeightDP divides it by density.
     */
    public static float navigationBarHeight() {
        return sharedInfo.navigationBarHeight;
    }

    public static float navigationBarHeightDP() {
        return sharedInfo.navigationBarHeight / sharedInfo.density;
    }

    static boolean hasCamera() {
        return sharedInfo.cameraCharacteristics != null && sharedInfo.cameraId != null;
    }

    public static XFOV fov() {
        return sharedInfo.fov;
    }

    static float maxZoom() {
        return sharedInfo.maxZoom;
    }

    static float minZoom() {
        return sharedInfo.minZoom;
    }

    static Rect cameraPreviewRect() {
        return sharedInfo.cameraPreviewRect;
    }

    public static CameraCharacteristics cameraCharacteristics() {
        return sharedInfo.cameraCharacteristics;
    }

    public static String cameraId() {
        return sharedInfo.cameraId;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void readDisplayInfo(Context context) {
        SGLog.d("SGDeviceInfo: readDisplayInfo");

        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            Display display = wm.getDefaultDisplay();

            display.getRealMetrics(metrics);

            size.x = fullSize.x = metrics.widthPixels;
            size.y = fullSize.y = metrics.heightPixels;
            dpi.set(metrics.xdpi, metrics.ydpi);
            phSize.x = ((float)fullSize.x) * 0.0254f / dpi.x;
            phSize.y = ((float)fullSize.y) * 0.0254f / dpi.y;
            density = metrics.density;
            float h = ((float)metrics.heightPixels) / ((float)metrics.ydpi);
            float w = ((float)metrics.widthPixels) / ((float)metrics.xdpi);
            diagonalInches = (float) Math.sqrt(w*w + h*h);
            SGLog.d("SGDeviceInfo: DisplayInfo diagonal inches: " + diagonalInches);

            // The rect from getRectSize is only logged.
            Rect rect = new Rect();
            display.getRectSize(rect);
            SGLog.d("SGDeviceInfo: DisplayInfo screen rect: " + rect);
        }

        // Runs outside the WindowManager check, so the navigation bar is resolved even without
        // display metrics; hasNavBar additionally requires a positive height.
        navigationBarHeight = navigationBarHeight(context);
        hasNavBar = hasNavigationBar(context) && navigationBarHeight > 0;

        SGLog.d("SGDeviceInfo: DisplayInfo screen size: " + size.toString());
        SGLog.d("SGDeviceInfo: DisplayInfo dpi: " + dpi.toString());
        SGLog.d("SGDeviceInfo: DisplayInfo fSize: " + phSize.toString());
        SGLog.d("SGDeviceInfo: DisplayInfo density: " + density);
        SGLog.d("SGDeviceInfo: DisplayInfo hasNavBar: " + hasNavBar);
        SGLog.d("SGDeviceInfo: DisplayInfo NavBarH: " + navigationBarHeight);
    }

    /**
     * Set from outside this class; until it is, inset_max and padding_max return 0.
     */
    public static DisplayCutout cutout = null;
    /**
     * Takes the larger of the top and bottom safe insets as a fraction of full screen height,
     * times density, minus 0.05. Example: inset 100 px, height 2340, density 2.625 gives 0.0427 ×
     * 2.625 − 0.05 ≈ 0.062; a zero inset gives −0.05.
     */
    public static float inset_max() {
        if (sharedInfo != null && cutout != null) {
            int inset_top = cutout.getSafeInsetTop();
            int inset_bottom = cutout.getSafeInsetBottom();

            return (inset_bottom < inset_top)?
                    ((float)inset_top / sharedInfo.fullSize.y * sharedInfo.density - 0.05f):
                    ((float)inset_bottom / sharedInfo.fullSize.y * sharedInfo.density - 0.05f);
        }
        return 0;
    }

    /**
     * Same larger-of-top-and-bottom choice as inset_max, returned in raw pixels.
     */
    public static int padding_max() {
        if (sharedInfo != null && cutout != null) {
            int inset_top = cutout.getSafeInsetTop();
            int inset_bottom = cutout.getSafeInsetBottom();

            return (inset_bottom < inset_top)?
                    inset_top:
                    inset_bottom;
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void readSensorsInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        hasAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        hasGyroscope = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        hasCompass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        // Location counts as available with either GPS or network location.
        hasLocations = hasGps || pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);

        // Without the camera feature cameraCharacteristics stays null, so hasCamera reports false.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return;

        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            if (manager != null) {
                String[] idCamerasList = manager.getCameraIdList();

                for(String camId : idCamerasList) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(camId);
                    Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // The null check keeps the first back-facing camera; the loop continues but
                    // later matches do not replace it.
                    if (cameraFacing != null && cameraFacing == CameraCharacteristics.LENS_FACING_BACK && cameraCharacteristics == null) {
                        cameraCharacteristics = characteristics;
                        cameraId = camId;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs, for every camera, the properties readCameraInfo reads, without changing any field.
     */
    private void logAllCamerasInfo(Context context) {
        SGLog.d("SGDeviceInfo: logAllCamerasInfo");

        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            if (manager != null) {
                String[] idCamerasList = manager.getCameraIdList();

                for(String camId : idCamerasList) {
                    SGLog.d("SGDeviceInfo: --------------------------------------------- camId: " + camId);

                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(camId);

                    Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (cameraFacing != null) {
                        switch (cameraFacing) {
                            case CameraCharacteristics.LENS_FACING_FRONT:
                                SGLog.d("SGDeviceInfo: lensFacing: LENS_FACING_FRONT");
                                break;

                            case CameraCharacteristics.LENS_FACING_BACK:
                                SGLog.d("SGDeviceInfo: lensFacing: LENS_FACING_BACK");
                                break;
                            case CameraCharacteristics.LENS_FACING_EXTERNAL:
                                SGLog.d("SGDeviceInfo: lensFacing: LENS_FACING_EXTERNAL");
                                break;
                        }
                    }

                    SGLog.d("SGDeviceInfo: maxZoom: " + characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
                    SGLog.d("SGDeviceInfo: previewRect: " + characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE));
                    SGLog.d("SGDeviceInfo: yourMinFocus:" + characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
                    SGLog.d("SGDeviceInfo: yourMaxFocus:" + characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE));
                    float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                    if (focalLengths != null && focalLengths.length > 0) {
                        for (float f : focalLengths)
                            SGLog.d("SGDeviceInfo: focalLength: " + f);
                    }

                    float[] apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);

                    if (apertures != null && apertures.length > 0) {
                        for (float f : apertures)
                            SGLog.d("SGDeviceInfo: aperture: " + f);
                    }
                    
                    SizeF sensorSize = fixedSensorSizes.containsKey(Build.MODEL) ? fixedSensorSizes.get(Build.MODEL) : characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    SGLog.d("SGDeviceInfo: sensorSize:" + sensorSize);

                    Size sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                    SGLog.d("SGDeviceInfo: sensorArraySize: " + sensorArraySize);
                }

                SGLog.d("SGDeviceInfo: ---------------------------------------------");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void readCameraInfo(Context context) {
        double focalLength = 4.2;       // mm
        double aperture = 1.7;          // f/number
        double sensorPixelSize = 1.421958;    // microns
        double pixelArrayW = size.x;    // px
        double pixelArrayL = size.y;    // px
        double af_diagonal = 68.319389; // larger sensor fov, degs

        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = null;

            if (manager != null) {
                String[] idCamerasList = manager.getCameraIdList();

                // Stops at the first back-facing camera; if none exists, characteristics holds the
                // last camera listed, which is then used. This selection is made separately from
                // the one in readSensorsInfo.
                for (String camId : idCamerasList) {
                    characteristics = manager.getCameraCharacteristics(camId);
                    Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (cameraFacing != null && cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
                        break;
                    }
                }
            }

            if (characteristics != null) {
                Float z = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                if (z != null)
                    maxZoom = z;

                cameraPreviewRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                SGLog.d("SGDeviceInfo: cameraPreviewRect: " + cameraPreviewRect);

                SGLog.d("SGDeviceInfo: yourMinFocus:" + characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
                SGLog.d("SGDeviceInfo: yourMaxFocus:" + characteristics.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE));
                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);

                if (focalLengths != null && focalLengths.length > 0) {
                    // Only the first listed focal length and aperture feed the calculation; the
                    // rest are logged.
                    focalLength = focalLengths[0];
                    for (float f : focalLengths)
                        SGLog.d("SGDeviceInfo: focalLength: " + f);
                }

                float[] apertures = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES);

                if (apertures != null && apertures.length > 0) {
                    aperture = apertures[0];
                    for (float f : apertures)
                        SGLog.d("SGDeviceInfo: aperture: " + f);
                }

                SizeF sensorSize = fixedSensorSizes.containsKey(Build.MODEL) ? fixedSensorSizes.get(Build.MODEL) : characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                SGLog.d("SGDeviceInfo: sensorSize:" + sensorSize);

                Size sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
                SGLog.d("SGDeviceInfo: sensorArraySize: " + sensorArraySize);

                // without sensor sizes the defaults above are kept
                if (sensorArraySize != null && sensorSize != null) {
                    float sw = sensorSize.getWidth();
                    float sh = sensorSize.getHeight();

                    // Pixel pitch per axis in mm per pixel; only the vertical one is kept,
                    // converted to microns. Example: 4.3 mm over 3024 rows is about 1.422 µm.
                    float ps1 = sw / sensorArraySize.getWidth();
                    float ps2 = sh / sensorArraySize.getHeight();
                    SizeF sps = new SizeF(ps1, ps2);
                    float pixelSize = sps.getHeight() * 1000.0f;
                    SGLog.d("SGDeviceInfo: sensorPixelSize: " + pixelSize);

                    // Full angle is 2·atan(size / 2f); e.g. a 5.7 mm width at 4.2 mm focal length
                    // gives about 68.3°.
                    float w1 = (float) Math.toDegrees(Math.atan(sw * 0.5d / focalLength) * 2d);
                    float w2 = (float) Math.toDegrees(Math.atan(sh * 0.5d / focalLength) * 2d);
                    PointF fov = new PointF(w1, w2);
                    SGLog.d("SGDeviceInfo: fov: " + fov);
                    sensorPixelSize = pixelSize;

                    // Stored as short side then long side, so the array's orientation does not
                    // matter downstream.
                    pixelArrayW = Math.min(sensorArraySize.getWidth(), sensorArraySize.getHeight());
                    pixelArrayL = Math.max(sensorArraySize.getWidth(), sensorArraySize.getHeight());

                    // The wider of the two axis angles is passed to upgrade_camera_fov as the
                    // angle spanned by the sensor's long side.
                    af_diagonal = Math.max(fov.x, fov.y);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SGLog.d("SGDeviceInfo: camera upgrade_camera_fov: %f %f %f %f %f %f", focalLength, aperture, sensorPixelSize, pixelArrayW, pixelArrayL, af_diagonal);
        // sharedInfo is this instance here, because initialize assigns it before calling init.
        upgrade_camera_fov(compute_camera_fov(focalLength, aperture, sensorPixelSize, pixelArrayW, pixelArrayL, sharedInfo.size.x, sharedInfo.size.y), af_diagonal);
    }

    /**
     * Arguments: focal length mm, aperture, pixel size µm, pixel array short/long sides, screen
     * width/height px. The sensor image is scaled to fill the screen, the overflowing axis is
     * cropped, and the visible angles, pixels per degree and viewing distances follow.
     */
    private static XFOV compute_camera_fov(double fl, double an, double ps, double px, double py, double sx, double sy)
    {
        double w = px * ps / 1000.d;  // sensor w, mm
        double h = py * ps / 1000.d;  // sensor h, mm
        double d = fl * 2.d;

        double fx = Math.toDegrees(Math.atan2(w, d)) * 2.d;     // horz fov, degs
        double fy = Math.toDegrees(Math.atan2(h, d)) * 2.d;     // vert fov, degs

        // Width in screen pixels of the sensor image scaled to screen height. Example: 3024 x 4032
        // array on a 1080 x 2340 screen gives 1755, wider than 1080, so the crop-x branch runs:
        // cropy = 1440, zo = 2340 / 1440 = 1.625, and the horizontal angle is divided by 1.625.
        double cropx = sy * px / py;    // cropped frame width, px
        double cropy;                   // cropped frame height, px
        double zo = sx / cropx;         // crop zoom factor
        double fxf;                     // frame fov horz
        double fyf = fy / zo;           // frame fov vert

        if (sx < cropx) {        // sx/sy != ph/pv
            // crop x
            cropy = sx * py / px;
            zo = sy / cropy;
            cropx = sx;
            fxf = fx / zo;
            fyf = fy;
        } else {
            cropy = sy;
            fxf = fx;
        }

        // Screen pixels per degree of visible angle on each axis.
        double zox = sx / fxf;
        double zoy = sy / fyf;

        // Example: a 1080 x 2340 screen has a half diagonal of about 1288.6 px.
        double dd = Math.sqrt(sx * sx + sy * sy) / 2.d; // half diagonal, pixels
        // Distance from the eye to the screen in pixels at which sy spans the frame's vertical
        // angle; ha is the angle to a screen corner and dc the distance to that corner.
        double df = sy / (2.d * Math.tan(Math.toRadians(fyf) / 2.d));
        double ha = Math.toDegrees(Math.atan2(dd, df));
        double dc = df / Math.cos(Math.toRadians(ha));

        XFOV new_fov = new XFOV(fl, an, ps, px, py, sx, sy, fx, fy, cropx, cropy,
                zo, fxf, fyf, zox, zoy, dd, ha, dc, df);
        return new_fov;
    }

    private void upgrade_camera_fov(XFOV newfov, double af_diagonal)
    {
        if (fov != null && fov.ay == af_diagonal)
            return;

        fov = newfov;
        double w = fov.ps * fov.px / 1000.d;  // sensor w, mm
        double h = fov.ps * fov.py / 1000.d;  // sensor h, mm
        // Back-computes an effective focal length so that the long sensor side (py) spans
        // af_diagonal, and replaces the focal length from the camera.
        double d = h / (2.d * Math.tan(Math.toRadians(af_diagonal) / 2.d));

        fov.fl = d;     // focal length, mm
        double a = Math.toDegrees(Math.atan2(w, d * 2.d)) * 2.d;    // horz fov, degs
        fov.ax  = a;
        fov.ay = af_diagonal;
        fov.fx = fov.ax;
        fov.fy = fov.ay / fov.zo;

        // Same test as sx < cropx in compute_camera_fov, reusing the zo it produced.
        if (fov.sx < fov.sy * fov.px / fov.py) {        // sx/sy != ph/pv
            // crop x
            fov.fx = fov.ax / fov.zo;
            fov.fy = fov.ay;
        }

        // Pixels per degree on each axis.
        fov.dx = fov.sx / fov.fx;
        fov.dy = fov.sy / fov.fy;
        // Here dd holds the view distance, the quantity compute_camera_fov calls df; hd is taken
        // as newfov carried it, since nothing here assigns it.
        fov.dd = fov.sy / (2.d * Math.tan(Math.toRadians(fov.fy) / 2.d));  // view distance, px
        fov.ha =  Math.toDegrees(Math.atan2(fov.hd, fov.dd));  // half diagonal angle, degs
        fov.df = fov.dd / Math.cos(Math.toRadians(fov.ha));     // distance to corner, px
   }

    /**
     * Seconds since the Unix epoch, with milliseconds as the fraction.
     */
    public static double timeIntervalSinceReferenceDate() {
        return System.currentTimeMillis()/1000.d;
    }

    private  boolean isSimulator() {
        SGLog.d("SGDeviceInfo: FINGERPRINT: " + Build.FINGERPRINT);
        // Treats any build whose fingerprint contains "generic" as an emulator.
        return Build.FINGERPRINT.contains("generic");
    }

    /**
     * Reads the framework boolean config_showNavigationBar by name; on an emulator it reports true
     * regardless.
     */
    private  boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        //noinspection SimplifiableIfStatement
        return isSimulator() || (id > 0 && resources.getBoolean(id));
    }

    /**
     * Height in pixels from the framework dimension resource; when that is missing, 144 px on an
     * emulator and 0 otherwise.
     */
    private int navigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return isSimulator() ? 144:0;
    }

    @SuppressWarnings("deprecation")
    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }
        } else {
            return true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }
}
