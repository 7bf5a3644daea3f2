/*
 * Tests the main screen readouts that SGAppState derives from fed sensor and GPS data. They cover
 * attitude, true against magnetic north, the car, manual and gyrocompass modes, GPS-based strings,
 * and how a new fix moves the smoothed position. Settings change by assigning SGSettings fields
 * and then cycling the activity lifecycle, so the main screen picks them up on resume. Expected
 * declinations are computed with GeomagneticField at the current time rather than written in as
 * numbers.
 */
package com.zaldelio.spyglass;

import static com.zaldelio.spyglass.AppStart.feedAttitude;
import static com.zaldelio.spyglass.AppStart.feedLocation;
import static com.zaldelio.spyglass.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Main screen readouts from the launcher, with the host feeding sensors and GPS; the HUD draws these SGAppState values. */
@RunWith(RobolectricTestRunner.class)
public class MainReadoutsTest {
    private static final double SEA_LAT = 47.6, SEA_LON = -122.3; // about 15° east declination

    /**
     * Uses Android's geomagnetic model at sea level and at the current time; east declination is
     * positive.
     */
    private static double declination(double lat, double lon) {
        return new GeomagneticField((float) lat, (float) lon, 0, System.currentTimeMillis()).getDeclination();
    }

    /** The settings screen changes a value and the main screen comes back to the front. */
    private static void resumeAfterSettings() {
        // Runs the full lifecycle of leaving and coming back to the screen; idle(100) lets the
        // work posted on resume run.
        AppStart.controller.pause().stop().restart().start().resume();
        AppStart.idle(100);
    }

    @Test
    public void sensorsGiveAzimuthElevationRoll() {
        AppStart.launch();
        feedAttitude(60, 20, 10);
        assertEquals(60, SGAppState.shared.azimuth, 0.1);
        assertEquals(20, SGAppState.shared.elevation, 0.1);
        assertEquals(10, SGAppState.shared.roll, 0.1);
        // 60° is shown together with its compass point, ENE.
        assertTrue(SGAppState.azimuthInfoString(), SGAppState.azimuthInfoString().startsWith("60° ENE"));
    }

    @Test
    public void trueNorthAddsDeclinationMagneticNorthDoesNot() {
        AppStart.launch();
        feedLocation(SEA_LAT, SEA_LON, 50, 0, 0);
        feedAttitude(60, 20, 0);
        double d = declination(SEA_LAT, SEA_LON);
        assertEquals(60 + d, SGAppState.shared.azimuth, 0.3);
        // The declination appears signed and rounded to whole degrees: for example, 15.3 gives
        // "Δ+15°".
        assertTrue(SGAppState.azimuthInfoString(), SGAppState.azimuthInfoString().contains(String.format("Δ%+1.0f°", d)));

        // Assigned directly, it takes effect only after the resume below, so the attitude is fed
        // again afterwards.
        SGSettings.magnetic = true;
        resumeAfterSettings();
        feedAttitude(60, 20, 0);
        assertEquals(60, SGAppState.shared.azimuth, 0.3);
    }

    @Test
    public void carManualAndGyroModes() {
        // Stored before launch, so the first start reads mode 1.
        AppStart.prefs().putInt("mode", 1).commit(); // car: the GPS course is the azimuth
        // Declares a gyroscope, with which the gyrocompass mode at the end is offered.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        AppStart.launch();
        feedAttitude(60, 20, 0);
        // Speed 15 and course 120: the azimuth follows the course, not the attitude's 60.
        feedLocation(SEA_LAT, SEA_LON, 50, 15, 120);
        settle(300);
        assertEquals(120, SGAppState.shared.azimuth, 0.3);

        SGSettings.mode = 2; // manual: sensors give no azimuth; a two-finger drag turns it
        resumeAfterSettings();
        feedAttitude(60, 20, 0);
        // In manual mode the fed 60° is ignored but the elevation still comes from the sensors.
        assertEquals(0, SGAppState.shared.azimuth, 0.3);
        assertEquals(20, SGAppState.shared.elevation, 0.3);
        AppStart.controller.get().OnDrag(null, 2, -0.1f * SGDeviceInfo.screenWidth(), 0); // 20° to the right
        settle(300);
        assertEquals(20, SGAppState.shared.azimuth, 0.3);

        SGSettings.mode = 3; // gyrocompass (offered with a gyroscope): sensors again, true north
        resumeAfterSettings();
        feedAttitude(60, 20, 0);
        assertEquals(60 + declination(SEA_LAT, SEA_LON), SGAppState.shared.azimuth, 0.3);
    }

    @Test
    public void gpsReadoutsFollowFixes() {
        ActivityMain main = AppStart.launch();
        XPoisDB db = SGSettings.pois(main); // a primary target 11 km north-north-east, as "add location" stores it
        // Made the primary target, which the distance and header readouts below refer to.
        XPoi peak = db.createPoi(db.createPoiGps(true, "Peak", true, false, 46.1f, 7.03f, 3000f), "Peak");
        db.setPrimaryTargetId(peak.id);
        SGAppState.shared.updatePois();

        double lat = 46.0, lon = 7.0;
        for (int i = 0; i < 5; i++) { // 20 m/s towards 30°, climbing 2 m/s
            feedLocation(lat, lon, 500 + 2 * i, 20, 30);
            settle(1000);
            // Each second moves 20 m towards 30°: 17.32 m north over 111195 m per degree, and 10 m
            // east over that length scaled by cos 46°.
            lat += 20 * Math.cos(Math.toRadians(30)) / 111195.0;
            lon += 20 * Math.sin(Math.toRadians(30)) / (111195.0 * Math.cos(Math.toRadians(46)));
        }
        feedLocation(lat, lon, 510, 20, 30);
        double uLat = SGAppState.userCoordinate().latitude, uLon = SGAppState.userCoordinate().longitude;
        // Five 20 m steps make 100 m; gps_distance gives kilometres, hence the ×1000. The
        // tolerance of 15 m allows for smoothing.
        assertEquals(100, gps.gps_distance(46.0, 7.0, uLat, uLon) * 1000, 15);
        // The A string is latitude and longitude in the geo format; the B string is the grid
        // format.
        assertEquals(gps.degrees_to_geo_format(uLat, (char) SGSettings.geo, (char) 1) + " "
                + gps.degrees_to_geo_format(uLon, (char) SGSettings.geo, (char) 2), SGAppState.coordinateAString());
        assertEquals(gps.ll_to_grid_format(uLat, uLon, (char) SGSettings.grid), SGAppState.coordinateBString());
        double msl = 510 - geoid.geoid_height(lat, lon); // about 459 m: the geoid is ~51 m above the ellipsoid here
        String alt = SGAppState.altitudeInfoString(); // "<vertical speed>▲ <altitude> ft", the altitude Kalman-smoothed
        assertTrue(alt, alt.matches(".*▲ \\d+ ft"));
        // Metres above sea level divided by 0.3048 gives feet: about 459 m is about 1506 ft,
        // within 10 ft.
        assertEquals(msl / 0.3048, Double.parseDouble(alt.replaceAll(".* (\\d+) ft", "$1")), 10);
        // 20 m/s is 72 km/h, about 44.7 mph, shown as 45.
        assertEquals("45 mph", SGAppState.speedInfoString());
        assertTrue(SGAppState.courseInfoString().startsWith("30° NNE"));
        SGAppState.setCourse(-1); // hidden, as a manual location does; the next fix on the same heading shows it again
        feedLocation(lat, lon, 510, 20, 30);
        assertTrue(SGAppState.courseInfoString().startsWith("30° NNE"));
        assertEquals(5, SGAppState.shared.gpsAccuracy());

        // Checked against the smoothed user position and the float coordinates the target was
        // stored with.
        double km = gps.gps_distance(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude, 46.1f, 7.03f);
        assertEquals(km, peak.distance, 0.01);
        assertEquals(gps.gps_azimuth(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude, 46.1f, 7.03f), peak.azimuth, 0.1);
        assertEquals(SGSettings.format_distance(peak.distance), SGAppState.targetInfoString());
        assertTrue(SGAppState.targetHeaderString(), SGAppState.targetHeaderString().matches(".* > \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void positionWeighsLatitudeAndLongitudeAlike() {
        AppStart.launch();
        feedLocation(46.0, 7.0, 500, 0, 0);
        // 0.0009° of latitude is about 100 m, and so is 0.0013° of longitude at 46° (0.0013 ×
        // 111195 × cos 46°).
        Location l = new Location(LocationManager.GPS_PROVIDER); // the next fix 100 m off in both, with a poor altitude
        l.setLatitude(46.0009);
        l.setLongitude(7.0013);
        l.setAltitude(500);
        l.setAccuracy(4);
        l.setVerticalAccuracyMeters(60);
        feedLocation(l);
        // The fraction of each offset the estimate moved; equal fractions show that both axes are
        // weighted alike, and more than 0.2 shows that the fix moved the position.
        double moveLat = (SGAppState.userCoordinate().latitude - 46.0) / 0.0009;
        double moveLon = (SGAppState.userCoordinate().longitude - 7.0) / 0.0013;
        assertTrue(moveLat > 0.2);
        assertEquals(moveLat, moveLon, 0.02);
    }
}
