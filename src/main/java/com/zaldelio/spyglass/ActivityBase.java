/*
 * A shared base activity for the app's screens. On creation it initializes several app-wide
 * singletons with this activity as context, and on resume it makes the window touchable again and
 * reapplies the system UI flags. It also runs a serial queue of runtime permission requests.
 * checkPermission queues a missing permission, and the system dialog is shown only for the head of
 * the queue. Each result, whether from that dialog, a follow-up alert activity, or a return from
 * the app's settings screen in onStart, ends in onPermissionGranted or onPermissionDenied, which
 * remove that permission and request the next one. Subclasses that override those two methods must
 * call super, or the queue stops advancing.
 */
package com.zaldelio.spyglass;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zaldelio.spyglass.SGMap.SGTilesDBHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityBase extends AppCompatActivity {

    /**
     * The only request code used for runtime permission requests, and the only one
     * onRequestPermissionsResult acts on.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Alert codes used when the system can still show its dialog, so the alert's positive answer
     * asks again.
     */
    private static final int ALERT_TYPE_ASK_LOCATION    = 1000;
    private static final int ALERT_TYPE_ASK_CAMERA      = 1001;
    private static final int ALERT_TYPE_ASK_WRITE_EXTERNAL = 1002;

    /**
     * The _S codes are used when shouldShowRequestPermissionRationale is false after a denial, so
     * the alert's positive answer opens the app settings instead.
     */
    private static final int ALERT_TYPE_ASK_LOCATION_S    = 1003;
    private static final int ALERT_TYPE_ASK_CAMERA_S      = 1004;
    private static final int ALERT_TYPE_ASK_WRITE_EXTERNAL_S = 1005;

    /**
     * When true, onStart skips reporting a permission the user may have changed in settings.
     */
    protected boolean easyStart = false;
    protected XPoi[] poisToAdd = null;

    /**
     * Set just before the app settings screen opens, then read and cleared in onStart when the
     * user comes back.
     */
    private String pendingPermission = null;

    /**
     * Missing permissions waiting their turn. The head is the one being requested, and
     * checkPermission never adds an entry twice.
     */
    private List<String> permissionsQueue = new ArrayList<>();

    /**
     * Reads DISPLAY_NAME from the query's first row. Returns null if the cursor is null or the
     * column is absent, and returns "N/A" if anything throws.
     */
    public static String getContentName(ContentResolver resolver, Uri uri){
        String name = null;
        try {
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex);
                    }
                } finally {
                    // Closed in finally so the cursor is released even when reading fails.
                    cursor.close();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            name = "N/A";
        }
        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG("onCreate");
        super.onCreate(savedInstanceState);
        SGAppState.initialize(this);
        LZS.initialize(this);
        SGTilesDBHandler.initialize(this);
        SGSoundManager.initialize(this);
        SGDeviceInfo.initialize(this);
    }

    @Override
    protected void onPause() {
        LOG("onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        LOG("onResume");
        super.onResume();
        SGAppState.recolorNavigationBar = false;
        // Undoes the FLAG_NOT_TOUCHABLE that startActivityForResult sets, so the screen accepts
        // touches again after the launched activity returns.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getWindow().getDecorView().setSystemUiVisibility(SGSettings.uiOptions());
    }

    @Override
    protected void onStop() {
        LOG("onStop");
        super.onStop();
    }

    @Override
    protected void onStart() {
        LOG("onStart");
        super.onStart();

        if (!easyStart){
            if (pendingPermission != null){
                // The grant is checked again because the user may have changed it in settings.
                // Either outcome advances the queue.
                if (hasPermission(pendingPermission)){
                    onPermissionGranted(pendingPermission);
                } else {
                    onPermissionDenied(pendingPermission);
                }
                pendingPermission = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        LOG("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
                // Bounded by both arrays, so an empty result from an interrupted request loops
                // zero times.
                for (int i = 0; i < grantResults.length && i < permissions.length; i++){
                    LOG(permissions[i] + " grantResults: " + grantResults[i]);

                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onPermissionGranted(permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                        // After a denial, false means the system will not show its dialog again.
                        // The alert then offers Settings instead of Allow.
                        boolean showNext = shouldShowRequestPermissionRationale(permissions[i]);
                        int activityRequestCode = -1;
                        String message = null;
                        String title = null;
                        switch (permissions[i]) {
                            case Manifest.permission.ACCESS_FINE_LOCATION:
                                activityRequestCode = showNext ? ALERT_TYPE_ASK_LOCATION : ALERT_TYPE_ASK_LOCATION_S;
                                title = getString(R.string.no_gps_access);
                                message = getString(R.string.you_need_to_give_permission_to_use_location);
                                break;
                            case Manifest.permission.CAMERA:
                                activityRequestCode = showNext ? ALERT_TYPE_ASK_CAMERA : ALERT_TYPE_ASK_CAMERA_S;
                                title = getString(R.string.no_camera_access);
                                message = getString(R.string.you_need_to_give_permission_to_use_camera);
                                break;
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                activityRequestCode = showNext ? ALERT_TYPE_ASK_WRITE_EXTERNAL : ALERT_TYPE_ASK_WRITE_EXTERNAL_S;
                                title = getString(R.string.no_external_access);
                                message = getString(R.string.you_need_to_give_permission_to_write_external);
                                break;
                        }
                        // A null title means the permission is not one of the three handled here,
                        // so it is reported denied at once and the queue moves on.
                        if (title != null){
                            LOG("createAlert: " + title);
                            Intent intent = ActivityInputForm.createAlert(this, title, message,
                                    getString(showNext ? R.string.allow : R.string.settings),
                                    getString(R.string.not_now));
                            // The permission stays at the head of the queue while the alert is up.
                            // Its answer arrives in onActivityResult under activityRequestCode.
                            startActivityForResult(intent, activityRequestCode);
                        } else {
                            onPermissionDenied(permissions[i]);
                        }
                    } else {
                        // Any grant value other than granted or denied is treated as a denial.
                        onPermissionDenied(permissions[i]);
                    }
                }
            } break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG("onActivityResult: " + requestCode + ", result: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        boolean ok;
        switch (requestCode){
            case ALERT_TYPE_ASK_LOCATION:
                // ok is true only for RESULT_OK. Any other result, including a cancelled alert,
                // counts as declining.
                ok = (resultCode == Activity.RESULT_OK);
                processUserChoice(ok, Manifest.permission.ACCESS_FINE_LOCATION, true);
                break;
            case ALERT_TYPE_ASK_LOCATION_S:
                ok = (resultCode == Activity.RESULT_OK);
                processUserChoice(ok, Manifest.permission.ACCESS_FINE_LOCATION, false);
                break;
            case ALERT_TYPE_ASK_CAMERA:
                ok = (resultCode == Activity.RESULT_OK);
                processUserChoice(ok, Manifest.permission.CAMERA, true);
                break;
            case ALERT_TYPE_ASK_CAMERA_S:
                ok = (resultCode == Activity.RESULT_OK);
                processUserChoice(ok, Manifest.permission.CAMERA, false);
                break;
            case ALERT_TYPE_ASK_WRITE_EXTERNAL:
                ok = (resultCode == Activity.RESULT_OK);
                processUserChoice(ok, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                break;
            case ALERT_TYPE_ASK_WRITE_EXTERNAL_S:
                ok = (resultCode == Activity.RESULT_OK);
                processUserChoice(ok, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
                break;
        }
    }

    /**
     * Acts on the alert's answer. A positive answer with canSwitchView calls checkPermission
     * again. The permission is still the head of the queue, so the system dialog is shown right
     * away, or it is reported granted if it was already given. A positive answer without
     * canSwitchView opens the app settings, and the outcome is reported from onStart. A negative
     * answer reports a denial, which advances the queue.
     */
    private void processUserChoice(boolean ok, String permission, boolean canSwitchView){
        if (ok){
            if (canSwitchView){
                if (checkPermission(permission)){
                    onPermissionGranted(permission);
                }
            } else {
                // open Settings
                pendingPermission = permission;
                // ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI opens this app's own
                // details screen, where permissions can be switched on.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        } else {
            onPermissionDenied(permission);
        }
    }

    private boolean hasPermission(String permission){
        LOG("hasPermission: " + permission);
        return  checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the current state, so false means the request was queued rather than refused. A
     * request starts only when this permission heads the queue (alone, or asked again from an
     * alert's Allow). Otherwise processPermissionsQueue asks for it after the ones before it finish.
     */
    private boolean checkPermission(String permission) {
        LOG("checkPermission: " + permission);
        boolean hasPermission = hasPermission(permission);

        if (!hasPermission){
            if (!permissionsQueue.contains(permission)){
                permissionsQueue.add(permission);
            }

            // Only the head is requested, so at most one system dialog is open at a time. For
            // example, with CAMERA and then ACCESS_FINE_LOCATION both missing, the queue is
            // [CAMERA, ACCESS_FINE_LOCATION] and only CAMERA is asked. Once its result is handled,
            // processPermissionsQueue drops it and asks for location.
            if (permissionsQueue.get(0).equals(permission)){
                requestPermissions(
                        new String[]{permissionsQueue.get(0)},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
        return hasPermission;
    }

    protected boolean hasLocationPermission(){
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected boolean checkLocationPermission(){
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    protected boolean checkCameraPermission(){
        return checkPermission(Manifest.permission.CAMERA);
    }

    protected boolean checkWriteStoragePermission(){
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void onPermissionGranted(String permission){
        LOG("onPermissionGranted: " + permission);
        processPermissionsQueue(permission);
    }

    protected void onPermissionDenied(String permission){
        LOG("onPermissionDenied: " + permission);
        processPermissionsQueue(permission);
    }

    private void processPermissionsQueue(String permission){
        if (permissionsQueue.contains(permission)){
            // A permission not in the queue, such as one granted before it was queued, leaves the
            // queue unchanged.
            permissionsQueue.remove(permission);
        }

        // Requests the new head, which keeps the chain going until the queue is empty.
        if (permissionsQueue.size() > 0){
            requestPermissions(new String[]{permissionsQueue.get(0)}, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int reqCode){
        super.startActivityForResult(intent, reqCode);
        // Blocks touches on this window while the launched activity opens, so repeated taps cannot
        // start it twice. onResume lifts the block.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Does nothing here. Every lifecycle and permission message in this class goes through it, so
     * a subclass override sees them all.
     */
    protected void LOG(String msg){
        // override in child activities
    }

    /**
     * Writes a debug line whose tag carries the calling thread's id, prefixed with the concrete
     * class name, after a warning line.
     */
    protected void LOG_R(String msg){
        Log.w("!!!!!!!!!ALARM!!!!!!!!!", "Remove it when build release apk");
        Log.d("SG: [Thread:" + (Thread.currentThread().getId()) + "] ",
                this.getClass().getSimpleName() + ": " + msg);
    }

    protected void newPoisWereAdded(int count, XPoi newPOI){
    }

    /**
     * Converts density-independent pixels to pixels, truncated by the int cast. For example, 16 dp
     * at density 2.0 gives 32 px.
     */
    protected int dp(int val){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                val, this.getResources().getDisplayMetrics());
    }

    /**
     * Asks the runtime to run pending finalizers and collect garbage. These are only requests, and
     * no collection is guaranteed.
     */
    protected void freeMemory(){
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    protected void openUrl(String url) {
        Intent defaultBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = getPackageManager();
        // Checks for any activity that handles ACTION_VIEW on this URI before launching, so a
        // device with none gets an alert instead.
        List<ResolveInfo> activities = pm.queryIntentActivities(defaultBrowser, 0);
        LOG("activities count: " + activities.size() + "");
        if (activities.size() > 0){
            try {
                startActivity(defaultBrowser);
            }catch(Exception e){
                // The launch can still throw, for example if the resolved activity is not
                // exported. It is logged instead of crashing.
                SGLog.e(e.getMessage());
            }
        } else {
            String msgTitle = "Ooops!";
            String msg = "No App Found To Open URL";
            Intent intent = ActivityInputForm.createAlert(ActivityBase.this,
                    msgTitle, msg,
                    getString(R.string.ok),
                    null);
            // A negative request code means onActivityResult is never called for this alert, but
            // the window is still made untouchable until onResume.
            startActivityForResult(intent, -1);
        }
    }
}
