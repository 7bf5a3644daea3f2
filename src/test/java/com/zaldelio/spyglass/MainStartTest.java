/*
 * Tests how the main screen starts. They cover which background views exist for pro and lite, the
 * order of permission requests and the alerts after a denial, and links and files from other apps
 * reaching the import form. The camera helper returns the first child of main_layout only when it
 * is SGViewCamera2; the map helper looks up map_view. Permission dialogs are answered by granting
 * in the shadow application or setting the rationale flag, then calling
 * onRequestPermissionsResult. The app's own alerts are ActivityInputForm launches, which are
 * checked and then answered with receiveResult.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** Main screen backgrounds, permissions and links opened from outside reaching the import. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    /**
     * Returns null when the first child is not the camera view, as it is in lite or after the
     * camera is declined.
     */
    private static View camera(ActivityMain main) {
        View v = ((ViewGroup) main.findViewById(R.id.main_layout)).getChildAt(0);
        return v instanceof SGViewCamera2 ? v : null;
    }

    private static View map(ActivityMain main) {
        return main.findViewById(R.id.map_view);
    }

    @Test
    public void proWithCameraShowsCameraAndMapWhenFaceUp() {
        AppStart.addBackCamera();
        AppStart.prefs().putBoolean("map", true).commit();
        ActivityMain main = AppStart.launch(true); // billing reports the pro purchase: the app upgrades itself
        assertTrue(SGSettings.upgraded);
        assertTrue(camera(main) instanceof SGViewCamera2);

        AppStart.feedAttitude(0, 10, 0); // held up: camera only
        assertFalse(SGAppState.shared.mapVisible);
        // The face-down flag in SGAppState and the view's visibility are checked together.
        assertEquals(View.GONE, map(main).getVisibility());
        AppStart.feedAttitude(0, -90, 0); // face up: the map
        assertTrue(SGAppState.shared.mapVisible);
        assertEquals(View.VISIBLE, map(main).getVisibility());
    }

    @Test
    public void liteHasNoCameraAndKeepsTheMap() {
        AppStart.addBackCamera();
        AppStart.prefs().putBoolean("map", true).putBoolean("upgraded", true).putBoolean("nocamera", false).commit();
        ActivityMain main = AppStart.launch(); // a stored "upgraded" that billing does not confirm falls back to lite
        assertFalse(SGSettings.upgraded);
        assertNull(camera(main));
        AppStart.feedAttitude(0, 10, 0);
        assertTrue(SGAppState.shared.mapVisible);
        assertEquals(View.VISIBLE, map(main).getVisibility());
    }

    /** The system permission dialog, answered; returns the request answered. */
    private static ShadowActivity.PermissionsRequest answer(ActivityMain main, boolean grant, boolean askAgain) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        // Only the first permission is handled, since each request here asks for one.
        String p = r.requestedPermissions[0];
        if (grant) shadowOf(app).grantPermissions(p);
        else shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, askAgain);
        // The result is delivered directly; idle(100) lets any alert that follows be started.
        main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        AppStart.idle(100);
        return r;
    }

    /** The app's own alert after a denial: checks its title and buttons, then presses one. */
    private static void alert(ActivityMain main, int title, int ok, boolean pressOk) {
        ShadowActivity.IntentForResult a = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityInputForm.class.getName(), a.intent.getComponent().getClassName());
        assertEquals(main.getString(title), a.intent.getStringExtra(ActivityInputForm.INPUT_HEADER));
        assertEquals(main.getString(ok), a.intent.getStringExtra(ActivityInputForm.INPUT_BTN_OK));
        assertEquals(main.getString(R.string.not_now), a.intent.getStringExtra(ActivityInputForm.INPUT_BTN_CANCEL));
        // receiveResult sends the result to the request code of that form's launch.
        shadowOf(main).receiveResult(a.intent, pressOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        AppStart.idle(100);
    }

    private static String[] asked(ActivityMain main) {
        return shadowOf(main).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void permissionsAskedInTurnWithAlertsOnDenial() {
        AppStart.addBackCamera();
        AppStart.prefs().putBoolean("upgraded", true).commit();
        ActivityMain main = AppStart.start(null, true); // pro; nothing granted yet
        // The location request is checked only after a frame has been drawn.
        AppStart.drawFrame(main);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked(main)));

        ShadowActivity.PermissionsRequest first = answer(main, false, true); // denied, may ask again
        alert(main, R.string.no_gps_access, R.string.allow, true);             // "Allow": the system asks again
        // A new request object shows that the system dialog was started again.
        assertNotSame(first, shadowOf(main).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked(main)[0]);
        answer(main, true, false);
        assertTrue(SGAppState.locationsEnabled);

        assertEquals(Manifest.permission.CAMERA, asked(main)[0]);            // then the camera
        answer(main, false, false);                                          // denied for good
        alert(main, R.string.no_camera_access, R.string.settings, false);   // "Not now"
        // Choosing "Not now" on the camera alert stores nocamera and leaves no camera view.
        assertTrue(SGSettings.nocamera);
        assertNull(camera(main));
    }

    /** The import shows its form (name or accept) for the one point it read. */
    private static void importAsked(ActivityMain main) {
        // Polls up to 100 times at 20 ms each, about 2 s, for poisToAdd, then idles 600 ms so the
        // form is started.
        for (int i = 0; i < 100 && main.poisToAdd == null; i++) AppStart.settle(20); // a file is read on a thread
        AppStart.idle(600);
        ShadowActivity.IntentForResult input = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityInputForm.class.getName(), input.intent.getComponent().getClassName());
        assertEquals(main.getString(R.string.import_coordinates), input.intent.getStringExtra(ActivityInputForm.INPUT_HEADER));
        // Exactly one point is read, at 46.5, 7.25, from either source.
        assertEquals(1, main.poisToAdd.length);
        assertEquals(46.5, main.poisToAdd[0].latitude(), 1e-4);
        assertEquals(7.25, main.poisToAdd[0].longitude(), 1e-4);
    }

    @Test
    public void linkOpenedFromOutsideReachesTheImport() {
        // Everything in AppStart.PERMISSIONS is granted first, since the import form is expected
        // to be the next started activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppStart.PERMISSIONS);
        // The app's own scheme carries the name and coordinates as query parameters.
        importAsked(AppStart.start(new Intent(Intent.ACTION_VIEW, Uri.parse("spyglass://location?n=Hut&lat=46.5&lon=7.25"))));

        // For these map links only the manifest resolution to ActivitySplash is checked, not how
        // they are parsed.
        for (String link : new String[]{"http://maps.google.com/maps?q=Hut@46.5,7.25&z=14&ll=46.5,7.25", "https://www.openstreetmap.org/#map=14/46.5/7.25"})
            assertEquals(link, ActivitySplash.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.zaldelio.spyglass"), 0).activityInfo.name);
    }

    @Test
    public void fileOpenedFromOutsideReachesTheImport() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppStart.PERMISSIONS);
        Uri file = Uri.parse("content://files.example/shared/hut.gpx");
        // A GPX file with a single waypoint, served through the shadow content resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(file, new java.io.ByteArrayInputStream(
                "<gpx><wpt lat=\"46.5\" lon=\"7.25\"><name>Hut</name></wpt></gpx>".getBytes()));
        importAsked(AppStart.start(new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/gpx+xml")));
    }
}
