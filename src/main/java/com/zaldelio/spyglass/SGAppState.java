/*
 * Holds the app-wide heads-up display state: sensor angles, the user's GPS or manually set
 * position, the list of points of interest, and the preformatted strings the display reads through
 * the ...String() getters. Position, speed, course, altitude and azimuth arrive through static
 * setters, and most of them reformat their text only when the shown value changes. updatePois
 * rebuilds the azimuth-sorted list from the stored points and then recomputes bearing, GPS and sky
 * entries; the primary target's distance feeds a smoothed approach speed, an arrival estimate and
 * a threshold beep. The remaining methods build share intents and write waypoint and image files
 * into an app folder on external storage. Instance members need initialize to have created shared
 * first, and several static methods also reach through shared.
 */
package com.zaldelio.spyglass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Static fields carry the display text and the last readings, so callers need no instance.
 * Instance fields carry the sensor angles, the point list, and the sky and angle-meter entries.
 */
public class SGAppState {

    /**
     * Weight of the newest sample in the approach-speed average. The old average keeps the
     * remaining 0.9, so a sudden change takes many samples to show fully.
     */
    private static final float X_HUDINFO_SPEED_ETA_SMOOTHING = 0.10f;
    private static final float X_HUDINFO_TARGET_ETA_SECONDS = 1.f;
    /**
     * Minimum seconds between two approach-speed samples. A shorter gap leaves the average, the
     * stored target distance and the sample time all untouched.
     */
    private static final float X_HUDINFO_SPEED_ETA_MIN_DELTA = 1.f;
    /**
     * A vertical speed must exceed this magnitude before the altitude text shows a rate and an
     * arrow. At 0.399 or less, only the altitude is shown.
     */
    private static final float X_HUDINFO_VSPEED_MIN_SPEED = 0.399f;
    /**
     * Minimum seconds between sky recomputations in updateSky, measured on the wall clock.
     */
    private static final float X_HUD_SKY_UPDATE_INTERVAL = 1.f;
    private static final float X_HUD_SKY_UPDATE_FREQUENCY = 1.f;

    /**
     * Single instance created by initialize. It is null until then, and later calls keep the first
     * context.
     */
    public static SGAppState shared = null;
    private Context context = null;

    /**
     * Orientation angles written by the sensor code. triangulate reads azimuth and elevation from
     * here to place the angle-meter points.
     */
    public float azimuth = 0;
    public float roll = 0;
    public float elevation = 0;
    public boolean mapVisible = true;
    public float hudRotation = 0;
    public float hudAnimatedRotation = 0;
    public float hudFromRotation = 0;
    public boolean deviceOrientationChanged = false;
    public boolean sensorAccuracyHand = false;
    public boolean calibrationFlashing = false;
    public boolean dishFlashing = false;
    public boolean maximizeAzimuthAndAltitude = false;
    public boolean isMeasuringAngle = false;

    public CLLocationCoordinate2D calcLocation = null;
    public int settingsScrollTop = 0;
    public boolean hideSettingsYellowArrow = false;

    public int compassAccuracy = 0;
    /**
     * Coarse GPS quality from 0 to 5, set by updateGpsAccuracy.
     */
    private int gpsAccuracy = 0;

    private static double azimuthFloor = 0; // 1 degree accuracy
    private static double declination = 0;
    private static float cameraZoom = 1.f;
    /**
     * Latest GPS position from updateCoordinate, or null when there is none. Altitude updates
     * write into this object.
     */
    private static CLLocationCoordinate2D gpsLocation = null;
    // The last fix's values: ActivityMain hands the same object each time, moved in place.
    private static double gpsLatitude = 0, gpsLongitude = 0;
    /**
     * Position picked by hand. When set, it replaces gpsLocation in every distance, sky and
     * coordinate-text calculation that goes through userCoordinate.
     */
    private static CLLocationCoordinate2D manualLocation = null;
    /**
     * Last vertical speed, unit setting and metric flag used to build altitudeInfo. They are kept
     * so updateAltitudeInfo can skip unchanged input.
     */
    private static double vspeed = 0;
    private static int vsUnits = 0;
    private static boolean metric = false;

    public static boolean recolorNavigationBar = false;
    public static boolean locationsEnabled = false;
    public static boolean locationPermissionAsked = false;
    public static boolean manualMap = false;

    /**
     * Azimuth order holds after each updatePois sort. Entries appended later by the sky or
     * angle-meter code go to the end until the next sort. Every addition, removal, clear and sort
     * in this class happens while holding this list's monitor, so readers on other threads should
     * lock it too.
     */
    public final List<XPoi> poisSorted = new ArrayList<>(10); // sorted by azimuth

    // Sky POIs and angle meter points
    private XPoi sun = null;
    private XPoi moon = null;
    private XPoi polaris = null;
    private XPoi meterSrc = null;
    private XPoi meterDst = null;

    /**
     * Distance of the primary GPS target last shown, in the same units as XPoi.distance. It is -1
     * when the target is hidden or is a bearing or sky point, which keeps the arrival estimate
     * off.
     */
    private static float target;
    /**
     * speed_eta is the smoothed approach rate in distance per hour. last_eta is the time of the
     * last sample, with 0 meaning no sample yet. speed and speed_max are the current and top
     * ground speed in km/h.
     */
    private static double speed_eta = 0;
    private static double last_eta = 0;
    private static double speed_max = 0;
    private static double speed = 0;
    /**
     * Wall-clock seconds of the last sky computation. A value of 0 lets the next updateSky run at
     * once.
     */
    private double skyTimestamp = 0;

    /**
     * Preformatted display strings read through the ...String() getters. Null means nothing to
     * show, except that scaleInfoString substitutes placeholders.
     */
    private static String targetHeader;
    private static String targetInfo;
    private static String courseInfo;
    private static String azimuthInfo;
    private static String coordinateA;
    private static String coordinateB;
    private static String altitudeInfo;
    private static String scaleMapInfo;
    private static String scaleCamInfo;
    private static String speedLabel;
    private static String speedInfo;
    /**
     * When false, speedLabelString and speedInfoString return null even if text exists.
     */
    private static boolean showSpeedInfo = false;
    private static double course = 0;

    private SGAppState(Context context) {
        this.context = context;
    }

    /**
     * Only the first call stores a context; the instance uses it to reach the point store. It must
     * run before any instance method, and before any static method that goes through shared.
     */
    public static void initialize(Context context) {
        if (shared == null) {
            shared = new SGAppState(context);
        }
    }

    /**
     * Rebuilds both coordinate lines from the current settings, for whichever position
     * userCoordinate returns.
     */
    static void updateHudCoordinates() {
        updateCoordinatesStrings(userCoordinate());
    }

    /**
     * The manual position wins whenever one is set. The result is null only when there is neither
     * a manual position nor a GPS position.
     */
    public static CLLocationCoordinate2D userCoordinate() {
        return manualLocation == null ? gpsLocation : manualLocation;
    }

    /**
     * Stores a new GPS position. The coordinate lines are reformatted only when it differs from
     * the last copied latitude and longitude and no manual position overrides it. Passing null
     * clears the stored position but leaves the lines as they were.
     */
    static void updateCoordinate(CLLocationCoordinate2D coordinate) {
        boolean updateCoordinateStrings = false;
        if (coordinate != null && (gpsLocation == null || gpsLatitude != coordinate.latitude || gpsLongitude != coordinate.longitude)) {
            updateCoordinateStrings = true;
        }

        gpsLocation = coordinate;
        if (coordinate != null) { gpsLatitude = coordinate.latitude; gpsLongitude = coordinate.longitude; }

        if (manualLocation == null && updateCoordinateStrings) {
            updateCoordinatesStrings(gpsLocation);
        }
    }

    public static boolean hasManualCoordinate() { return manualLocation != null; }
    /**
     * Clearing the manual position falls back to the GPS position's text, or to no text when there
     * is no GPS position either.
     */
    static void resetManualCoordinate() { updateManualCoordinate(null); }

    /**
     * Sets the manual position, or clears it with null. It always rebuilds the coordinate lines,
     * even when the value is the same as before.
     */
    static void updateManualCoordinate(CLLocationCoordinate2D coordinate) {
        manualLocation = coordinate;

        updateCoordinatesStrings(userCoordinate());
    }

    /**
     * Builds the two coordinate lines for a position; a null position clears both.
     */
    private static void updateCoordinatesStrings(CLLocationCoordinate2D coordinate) {
        if (coordinate == null) {
            coordinateA = null;
            coordinateB = null;
        } else {
            String geo1 = gps.degrees_to_geo_format(coordinate.latitude, (char) SGSettings.geo, (char) 1);
            String geo2 = gps.degrees_to_geo_format(coordinate.longitude, (char) SGSettings.geo, (char) 2);
            // Grid text is computed every time but shown only with the MGRS setting. When it comes
            // back null, the plain latitude and longitude layout is used instead.
            String mgrs = gps.ll_to_grid_format(coordinate.latitude, coordinate.longitude, (char) SGSettings.grid);
            // Grid mode puts latitude and longitude together on the first line and the grid
            // reference on the second. Otherwise latitude and longitude get one line each.
            if (SGSettings.mgrs == true && mgrs != null) { // display MGRS/UTM
                coordinateA = geo1 + " " + geo2;
                coordinateB = mgrs;
            } else
            {
                coordinateA = geo1;
                coordinateB = geo2;
            }
        }
    }

    /**
     * Returns the whole-degree azimuth last stored by updateAzimuthInfo, not the raw instance
     * field.
     */
    public static float azimuth() {
        return (float)azimuthFloor;
    }

    /**
     * Reads the instance field through shared, so initialize must have run.
     */
    public static float elevation() {
        return shared.elevation;
    }

    public int gpsAccuracy() {
        return gpsAccuracy;
    }

    /**
     * Maps the reported horizontal accuracy onto a 0 to 5 scale by the first bound it meets. For
     * example, 3 gives 5, 30 gives 3, 800 gives 1 and 2000 gives 0.
     */
    void updateGpsAccuracy(float horizontalAccuracy) {
        if (0.f < horizontalAccuracy && horizontalAccuracy <= 5.f) { gpsAccuracy = 5; }
        else if (horizontalAccuracy <= 10.f) { gpsAccuracy = 4; }
        else if (horizontalAccuracy <= 50.f) { gpsAccuracy = 3; }
        else if (horizontalAccuracy <= 100.f) { gpsAccuracy = 2; }
        else if (horizontalAccuracy <= 1500.f) { gpsAccuracy = 1; }
        else { gpsAccuracy = 0; }
    }

    /**
     * Plays sound 2 when the primary target crosses a round-number step while getting closer. Both
     * the previous and current distances are converted to the large unit of the units setting. If
     * the previous one is under one unit, both are converted again with the settings' own system
     * and format. The step is 1, 10, 100 or 1000 depending on the previous value, and the beep
     * fires when the floored quotient drops. For example, 10.2 then 9.8 uses step 10 and beeps,
     * since the floor falls from 1 to 0.
     */
    private void beep(XPoi poi) {
        XPoisDB pois = SGSettings.pois(context);
        float m0 = pois.primaryTargetDistance;
        // Moving away or holding still never beeps, but the stored distance is still updated at
        // the end.
        if (poi.distance - m0 < 0) { // getting closer
            double d0 = m0; // last target distance
            double d1 = poi.distance; // current distance
            double u0 = 0, u1 = 0;
            // Each branch converts with the unit codes for that setting. Any value other than 1 or
            // 2 takes the default codes.
            switch (SGSettings.units) {
                case 1:
                    u0 = gps.distance_to_units(d0, '\0', '\007');
                    u1 = gps.distance_to_units(d1, '\0', '\007');
                    break;
                case 2:
                    u0 = gps.distance_to_units(d0, '\0', '\010');
                    u1 = gps.distance_to_units(d1, '\0', '\010');
                    break;
                case 0:
                default:
                    u0 = gps.distance_to_units(d0, '\001', '\001');
                    u1 = gps.distance_to_units(d1, '\001', '\001');
                    break;
            }
            double unit = 1;
            if (u0 < 1) {
                // below one large unit: switch to the settings' own units
                char unitsSystem = SGSettings.units_system();
                char unitsFormat = SGSettings.units_format();
                u0 = gps.distance_to_units(d0, unitsSystem, unitsFormat);
                u1 = gps.distance_to_units(poi.distance, unitsSystem, unitsFormat);
            }
            // The step comes from the previous value only. So 12.3 then 11.9 stays at floor 1 and
            // is silent, while 100.5 then 99.7 uses step 100 and beeps.
            if (u0 < 10) {
                unit = 1;
            } else if (u0 < 100) {
                unit = 10;
            } else if (u0 < 1000) {
                unit = 100;
            } else {
                unit = 1000;
            }

            if (SGSettings.beep && Math.floor(u1 / unit) < Math.floor(u0 / unit)) {
                SGSoundManager.playSound(2);
            }
        }

        // Storing the reading on every call means the next comparison is always against the latest
        // distance, whether the target came closer or not.
        pois.primaryTargetDistance = poi.distance;
    }

    /**
     * Refreshes the target header and value for the primary point, and a hidden point clears both
     * and resets target. For GPS points, the distance text is rebuilt and, while the user is
     * moving, the approach speed is averaged. Bearing and sky points show azimuth, compass bearing
     * and elevation instead; they set target to -1, so their header never carries an estimate.
     */
    private void updateTargetInfo(XPoi poi) {
        String b, t = "";

        if (poi.visible == false)
        {
            target = -1;
            targetInfo = null;
            targetHeader = null;
            return;
        }

        switch (poi.type()) {
            case 2: // GPS
               // An unchanged distance leaves the text, the average and the header as they are.
               if (poi.distance == target) {
                    return; // distance unchanged
                }

                SGLog.d("SGAppState: updateTargetInfo: " + poi.distance);
                // Averaging needs a known distance and a ground speed above 1 km/h. Otherwise the
                // average and the sample time reset to zero.
                if (poi.distance != -1 && 1 < speed) {
                    double ts = SGDeviceInfo.timeIntervalSinceReferenceDate();
                    // The first sample only records the time, because a rate needs two samples.
                    if (last_eta == 0) {
                        last_eta = ts; // initial state
                    } else {
                        // Exponentially weighted moving average of the approach speed:
                        double v, f, dt;
                        dt = ts - last_eta;
                        // Returning here also skips storing the new distance. The next accepted
                        // sample therefore measures the whole gap since the last stored distance
                        // and time.
                        if (dt < X_HUDINFO_SPEED_ETA_MIN_DELTA) {
                            return; // wait for a longer interval
                        }
                        // Example: a stored 5.0 and a current 4.9, 2 seconds apart, give f 0.1 and
                        // v 180 per hour. From an average of 0, speed_eta becomes 18. A receding
                        // target gives a negative v and lowers the average.
                        f = target - poi.distance;
                        v = 3600 * (f / dt); // per hour
                        speed_eta = (X_HUDINFO_SPEED_ETA_SMOOTHING) * v + (1.0 - X_HUDINFO_SPEED_ETA_SMOOTHING) * speed_eta;
                        last_eta = ts;
                    }
                } else {
                    last_eta = 0; // initial state
                    speed_eta = 0;
                }

                target = poi.distance;
                targetInfo = SGSettings.format_distance(target);
                break;
            case 1: // bearing
                b = gps.azimuth_to_bearing(poi.azimuth);
                target = -1;
                // One decimal each, with the bearing text between azimuth and elevation, or an
                // empty string when there is no bearing text. For example, 45 and 12.5 print as
                // 45.0°, then the bearing text, then 12.5°.
                targetInfo = String.format(Locale.US, "%3.1f\u00B0%s %3.1f\u00B0", poi.azimuth, b != null ? b : t, poi.elevation);
                break;
            case 3: // sky
                b = gps.azimuth_to_bearing(poi.azimuth);
                target = -1;
                targetInfo = String.format(Locale.US, "%3.1f\u00B0%s %3.1f\u00B0", poi.azimuth, b != null ? b : t, poi.elevation);
                break;
        }

        // The estimate needs a GPS target and an average above 1 per hour; anything else shows the
        // plain header.
        if (target < 0 || speed_eta <= 1) { // unknown
            targetHeader = LZS.getString(R.string.target);
        } else {
            // Header with spot arrival estimation:
            double eta_hours = Math.abs(target / speed_eta);

            double eta_hrs = Math.floor(eta_hours);
            double eta_frac_hours = eta_hours - eta_hrs;
            double eta_mins = eta_frac_hours * 60;
            double eta_frac_mins = eta_mins - Math.floor(eta_mins);
            double eta_secs = Math.floor(eta_frac_mins * 60);

            targetHeader = String.format(Locale.US, "%s > %02.0f:%02.0f:%02.0f", LZS.getString(R.string.target), eta_hrs, Math.floor(eta_mins), eta_secs);

        }
    }

    /**
     * Rebuilds the point list from the stored points. Sky and angle-meter references are dropped
     * so updateSky recreates the sun, moon and Polaris. skyTimestamp is zeroed so the sky pass is
     * not skipped by its interval. Inside the lock the steps run in order: remove markers, then
     * refresh bearing points, GPS points and sky points, and sort last so the sort sees the new
     * angles.
     */
    void updatePois() {
        SGLog.d("SGAppState: pois updatePois");
        this.sun = this.moon = this.polaris = this.meterSrc = this.meterDst = null;
        // With target at -1, the next GPS distance is reformatted unless it is also -1.
        target = -1f;
        targetInfo = null;
        skyTimestamp = 0;

        synchronized (poisSorted) {
            poisSorted.clear();
            poisSorted.addAll(SGSettings.pois(context).pois);

            clearMarkers();
            updateBearings();
            updateLocations();
            updateSky();

            // sort by azimuth
            Collections.sort(poisSorted, new comparatorByAzimuth());
        }
    }

    /**
     * Removes any map marker held by the listed points and nulls the reference, leaving markerInfo
     * itself in place.
     */
    private void clearMarkers() {
        for (XPoi poi : this.poisSorted)
        {
            if (poi.markerInfo != null && poi.markerInfo.marker != null)
            {
                poi.markerInfo.marker.remove();
                poi.markerInfo.marker = null;
            }
        }
    }

    /**
     * Bearing points are shown only when destinations are enabled and the point is tracked, and
     * the primary one then refreshes the target text. GPS and sky points are left to
     * updateLocations and updateSky.
     */
    private void updateBearings() {
        for (XPoi poi : this.poisSorted) {

            switch (poi.type()) {
                case 1: // bearing
                    poi.visible = SGSettings.destinations && poi.track;
                    if (poi.primary()) {
                        updateTargetInfo(poi);
                    }
                    break;
                case 2: // GPS
                    // ignore
                    break;
                case 3: // sky
                    // ignore
                    break;
            }
        }
    }

    /**
     * Recomputes distance, azimuth, elevation and visibility of tracked GPS points from
     * userCoordinate. With no position, or with destinations off, GPS points are hidden. Any
     * primary point then refreshes its target text, which clears it when the point is hidden.
     */
    void updateLocations() {
        CLLocationCoordinate2D h = userCoordinate();
        if (SGSettings.destinations == false || h == null) { // no fix
            for (XPoi poi : poisSorted)
            {
                switch (poi.type()) {
                    case 1: // bearing
                        // ignore
                        break;
                    case 2: // GPS
                        poi.visible = false;
                        break;
                    case 3: // sky
                        // ignore
                        break;
                    default:
                        break;
                }

                if (poi.primary()) {
                    updateTargetInfo(poi);
                }
            }
        } else {
            for (XPoi poi : poisSorted) {
                switch (poi.type()) {
                    case 1: // bearing
                        // In this branch, bearing and sky points skip the primary refresh below.
                        continue;
                    case 2: // GPS
                        // calculate bearing and distance of the POI from the user location
                        if (poi.track) {
                            // The rhumb-lines setting chooses between rhumb-line and great-circle
                            // formulas. Both give distance and azimuth from the user to the point.
                            if (SGSettings.rhumblines) { // Calculate rhumb lines:
                                poi.distance = (float)gps.gps_rhumb_distance(h.latitude, h.longitude, poi.latitude(), poi.longitude());
                                poi.azimuth = (float)gps.gps_rhumb_azimuth(h.latitude, h.longitude, poi.latitude(), poi.longitude());
                            } else { // false: calculate great-circle
                                poi.distance = (float)gps.gps_distance(h.latitude, h.longitude, poi.latitude(), poi.longitude());
                                poi.azimuth = (float)gps.gps_azimuth(h.latitude, h.longitude, poi.latitude(), poi.longitude());
                            }

                            // Elevation uses both altitudes only when the elevations and altitudes
                            // settings are both on. Otherwise it depends on distance alone,
                            // through one of two formulas.
                            if (SGSettings.elevations) {
                                if (SGSettings.altitudes) {
                                    poi.elevation = (float)gps.gps_elevation_by_distance_and_altitudes(poi.distance, h.altitude(), poi.altitude);
                                } else {
                                    poi.elevation = (float)gps.gps_elevation_by_distance(poi.distance);
                                }
                            } else {
                                poi.elevation = (float)gps.gps_elevation_by_distance_simple(poi.distance);
                            }

                            // For example, with rangeMax 50 a point at distance 60 is hidden,
                            // while with rangeMax 999 it is shown at any distance.
                            poi.visible = SGSettings.rangeMax >= 999 /*999 disables range limit*/ || poi.distance <= SGSettings.rangeMax;
                        } else {
                            poi.visible = false;
                        }
                        break;
                    case 3: // sky
                        continue;
                    default:
                        continue;
                }

                // Only the primary point drives the target text and the approach beep, and the
                // beep also needs the point to be visible.
                if (poi.primary()) {
                    updateTargetInfo(poi);
                    if (poi.visible) {
                        beep(poi); // audio feedback on approach
                    }
                }
            }
        }
    }

    /**
     * Recomputes sky positions at most once per interval. With the stars setting off or no
     * position, sky points and any existing sun, moon and Polaris entries are hidden. Otherwise
     * the time terms are computed once, and each tracked sky point goes through proper motion,
     * precession, nutation and aberration before conversion to horizontal azimuth and elevation.
     * The sun, moon and Polaris are updated after that.
     */
    void updateSky() {
        // now is in seconds. An early return leaves skyTimestamp unchanged, so the interval counts
        // from the last full run.
        double now = System.currentTimeMillis() / 1000d;
        if (now - skyTimestamp < X_HUD_SKY_UPDATE_INTERVAL) {
            return; // skip if too often
        }

        skyTimestamp = now;
        CLLocationCoordinate2D h = userCoordinate();
        if (SGSettings.stars == false || h == null) { // no fix
            for (XPoi poi : poisSorted) {
                switch (poi.type()) {
                    case 1: // bearing
                        // ignore
                        break;
                    case 2: // GPS
                        // ignore
                        break;
                    case 3: // sky
                        poi.visible = false;
                        break;
                    default:
                        break;
                }

                if (poi.primary()) {
                    updateTargetInfo(poi);
                }
            }

            if (this.sun != null)
                this.sun.visible = false;
            if (this.moon != null)
                this.moon.visible = false;
            if (this.polaris != null)
                this.polaris.visible = false;
        } else {
            // Days since J2000, Julian centuries, mean obliquity and the nutation pair are shared
            // by every object computed in this pass.
            double days_since_j2000 = astro.astro_current_julian_days_since_j2000();
            double t = astro.astro_julian_centuries(days_since_j2000);
            double eps = astro.astro_mean_ecliptic_obliquity_since_j2000(t);
            DoubleContaner deltaEps = new DoubleContaner(0);
            DoubleContaner deltaPsi = new DoubleContaner(0);
            astro.astro_nutation_in_longitude_and_obliquity_since_j2000(t, deltaEps, deltaPsi);

            // This loop walks the points in the settings store rather than poisSorted.
            for (XPoi poi : SGSettings.pois(context).pois) {
                switch (poi.type()) {
                    case 1: // bearing
                        continue;

                    case 2: // GPS
                        continue;

                    case 3: // sky
                        if (poi.track) {
                            DoubleContaner a = new DoubleContaner();
                            DoubleContaner h1 = new DoubleContaner();
                            double ra = poi.r0;
                            double dec = poi.d0;
                            // The catalogue proper motions rs and ds are divided by 3.6E06 before
                            // being applied with the epoch offset t.
                            double drata = poi.rs / 3.6E06;
                            double ddec = poi.ds / 3.6E06;
                            DoubleContaner newRa = new DoubleContaner();
                            DoubleContaner newDec = new DoubleContaner();
                            astro.astro_apply_equatorial_proper_motion_since_j2000(t, ra, dec, drata, ddec, newRa, newDec);
                            ra = newRa.value;
                            dec = newDec.value;
                            astro.astro_apply_equatorial_precession_since_j2000(t, ra, dec, newRa, newDec);
                            ra = newRa.value;
                            dec = newDec.value;
                            DoubleContaner deltaRa = new DoubleContaner();
                            DoubleContaner deltaDec = new DoubleContaner();
                            astro.astro_nutation_in_right_ascension_and_declination_since_j2000(eps, deltaPsi.value, deltaEps.value, ra, dec,
                                    deltaRa, deltaDec);
                            DoubleContaner aberrationRa = new DoubleContaner();
                            DoubleContaner aberrationDec = new DoubleContaner();
                            // aberration is computed from the precessed position, before nutation is applied
                            astro.astro_equatorial_aberration_since_j2000(t, eps, ra, dec, aberrationRa, aberrationDec);
                            ra += deltaRa.value;
                            dec += deltaDec.value;
                            ra += aberrationRa.value;
                            dec += aberrationDec.value;
                            // The horizontal conversion uses the user's latitude and longitude and
                            // the nutation terms. Its results become the point's azimuth and
                            // elevation, and the point is made visible.
                            astro.astro_equatorial_to_horizontal(days_since_j2000, deltaEps.value, eps + deltaPsi.value, ra, dec, h.latitude, h.longitude, a, h1);
                            poi.azimuth = (float)a.value;
                            poi.elevation = (float)h1.value;
                            poi.visible = true;
                        } else {
                            poi.visible = false;
                        }
                        break;

                    default:
                        continue;
                }

                if (poi.primary()) {
                    updateTargetInfo(poi);
                }
            }

            // All three need a position, which this branch guarantees. Each creates its entry on
            // first use and afterwards updates it in place.
            updateSun(days_since_j2000, t, eps, deltaPsi.value, deltaEps.value);
            updateMoon(days_since_j2000, t, eps, deltaPsi.value, deltaEps.value);
            updatePolaris(days_since_j2000, t, eps, deltaPsi.value, deltaEps.value);
        }
    }

    /**
     * Computes the sun's azimuth and elevation. It starts from ecliptic coordinates for t, adds
     * ecliptic aberration, and adds deltaEps to the latitude as well. It then converts to
     * equatorial using eps + deltaPsi, and on to horizontal for the user's position. The first
     * call creates a sky-typed entry and appends it to poisSorted under its lock; later calls only
     * move it.
     */
    private void updateSun(double days_since_j2000, double t, double eps, double deltaPsi, double deltaEps) {
        DoubleContaner sa = new DoubleContaner(0);
        DoubleContaner sh = new DoubleContaner(0);
        DoubleContaner sl = new DoubleContaner(0);
        DoubleContaner sb = new DoubleContaner(0);
        DoubleContaner sra = new DoubleContaner(0);
        DoubleContaner sdec = new DoubleContaner(0);
        DoubleContaner l = new DoubleContaner(0);
        DoubleContaner b = new DoubleContaner(0);
        // userCoordinate must not be null here; updateSky calls this only after checking that.
        CLLocationCoordinate2D h = userCoordinate();
        astro.astro_sun_ecliptic_coordinates(t, sl, sb);
        DoubleContaner aberrationLongitude = new DoubleContaner();
        DoubleContaner aberrationLatitude = new DoubleContaner();
        astro.astro_ecliptic_aberration_since_j2000(t, eps, sl.value, sb.value, aberrationLongitude, aberrationLatitude);
        l.value = sl.value + aberrationLongitude.value;
        b.value = sb.value + deltaEps + aberrationLatitude.value;
        astro.astro_ecliptic_to_equatorial(eps + deltaPsi, l.value, b.value, sra, sdec);
        astro.astro_equatorial_to_horizontal(days_since_j2000, deltaEps, eps + deltaPsi, sra.value, sdec.value, h.latitude, h.longitude, sa, sh);

        if (this.sun == null) {
            XPoisDB pois = SGSettings.pois(context);
            sun = pois.createPoiBearing(true, "Sun", true, false, (float) sa.value, (float) sh.value);
            sun.setType(3); // sky

            synchronized (poisSorted) {
                poisSorted.add(sun);
            }
        } else {
            sun.azimuth = (float) sa.value;
            sun.elevation = (float) sh.value;
        }

        sun.visible = true;
    }

    /**
     * Runs the same sequence as updateSun, starting from the moon's ecliptic coordinates and
     * keeping its own moon entry.
     */
    private void updateMoon(double days_since_j2000, double t, double eps, double deltaPsi, double deltaEps) {
        DoubleContaner ma = new DoubleContaner(0);
        DoubleContaner mh = new DoubleContaner(0);
        DoubleContaner ml = new DoubleContaner(0);
        DoubleContaner mb = new DoubleContaner(0);
        DoubleContaner mra = new DoubleContaner(0);
        DoubleContaner mdec = new DoubleContaner(0);
        DoubleContaner l = new DoubleContaner(0);
        DoubleContaner b = new DoubleContaner(0);
        CLLocationCoordinate2D h = userCoordinate();
        astro.astro_moon_ecliptic_coordinates(t, ml, mb);
        DoubleContaner aberrationLongitude = new DoubleContaner();
        DoubleContaner aberrationLatitude = new DoubleContaner();
        astro.astro_ecliptic_aberration_since_j2000(t, eps, ml.value, mb.value, aberrationLongitude, aberrationLatitude);
        l.value = ml.value + aberrationLongitude.value;
        b.value = mb.value + deltaEps + aberrationLatitude.value;
        astro.astro_ecliptic_to_equatorial(eps + deltaPsi, l.value, b.value, mra, mdec);
        astro.astro_equatorial_to_horizontal(days_since_j2000, deltaEps, eps + deltaPsi, mra.value, mdec.value, h.latitude, h.longitude, ma, mh);

        if (this.moon == null) {
            XPoisDB pois = SGSettings.pois(context);
            moon = pois.createPoiBearing(true, "Moon", true, false, (float)ma.value, (float)mh.value);
            moon.setType(3); // sky

            synchronized (poisSorted) {
                poisSorted.add(moon);
            }
        } else {
            moon.azimuth = (float)ma.value;
            moon.elevation = (float)mh.value;
        }

        moon.visible = true;
    }

    /**
     * With the polar setting on, the fixed catalogue position goes through proper motion,
     * precession, nutation and aberration like other sky points, and Polaris is shown. With the
     * setting off, an existing entry is only hidden.
     */
    private void updatePolaris(double days_since_j2000, double t, double eps, double deltaPsi, double deltaEps) {
        if (SGSettings.polar) {
            DoubleContaner pa = new DoubleContaner(0);
            DoubleContaner ph = new DoubleContaner(0);
            CLLocationCoordinate2D h = userCoordinate();
            // Polaris J2000 equatorial coordinates (degrees) and proper motion
            double polaris_ra = 37.954515416666666;
            double polaris_dec = 89.26410944444444;
            double drata = 1.2283333333333333e-05;
            double ddec = -3.263888888888889e-06;
            DoubleContaner akRA = new DoubleContaner(0);
            DoubleContaner akDEC = new DoubleContaner(0);
            astro.astro_apply_equatorial_proper_motion_since_j2000(t, polaris_ra, polaris_dec, drata, ddec, akRA, akDEC);
            polaris_ra = akRA.value;
            polaris_dec = akDEC.value;
            DoubleContaner dk = new DoubleContaner(0);
            DoubleContaner dl = new DoubleContaner(0);
            astro.astro_apply_equatorial_precession_since_j2000(t, polaris_ra, polaris_dec, dk, dl);
            polaris_ra = dk.value;
            polaris_dec = dl.value;
            DoubleContaner deltaRa = new DoubleContaner(0);
            DoubleContaner deltaDec = new DoubleContaner(0);
            astro.astro_nutation_in_right_ascension_and_declination_since_j2000(
                    eps, deltaPsi, deltaEps, polaris_ra, polaris_dec, deltaRa, deltaDec);
            DoubleContaner aberrationRa = new DoubleContaner(0);
            DoubleContaner aberrationDec = new DoubleContaner(0);
            // aberration is computed from the precessed position, before nutation is applied
            astro.astro_equatorial_aberration_since_j2000(t, eps, polaris_ra, polaris_dec, aberrationRa, aberrationDec);
            polaris_ra = polaris_ra + deltaRa.value;
            polaris_dec = polaris_dec + deltaDec.value;
            polaris_ra = polaris_ra + aberrationRa.value;
            polaris_dec = polaris_dec + aberrationDec.value;
            astro.astro_equatorial_to_horizontal(days_since_j2000, deltaEps, eps + deltaPsi, polaris_ra, polaris_dec, h.latitude, h.longitude, pa, ph);

            if (polaris == null) {
                XPoisDB pois = SGSettings.pois(context);
                polaris = pois.createPoiBearing(true, "Polaris", true, false, (float)pa.value, (float)ph.value);
                polaris.setType(3); // sky

                synchronized (poisSorted) {
                    poisSorted.add(polaris);
                }
            } else {
                polaris.azimuth = (float)pa.value;
                polaris.elevation = (float)ph.value;
            }

            polaris.visible = true;
        } else {
            if (polaris != null)
                polaris.visible = false;
        }
    }

    /**
     * True only between the second and third triangulate calls, when both angle-meter points
     * exist.
     */
    public boolean calcHasJob() {
        return meterSrc != null && meterDst != null;
    }

    XPoi calcA() {
        return meterSrc;
    }

    XPoi calcB() {
        return meterDst;
    }

    /**
     * Advances a three-step angle measurement on each call, using the current instance azimuth and
     * elevation. The first call adds point A. The second adds point B, computes the angle between
     * A and B, and writes it into both names. The third removes both and starts over. Returns true
     * only on the second step.
     */
    boolean triangulate() {
        boolean calculationFinished = false;
        if (meterSrc == null && meterDst == null) { // src
            String src = String.format(Locale.US, "%s A", LZS.getString(R.string.bearing));
            meterSrc = SGSettings.pois(context).createPoiBearing(true, src, true, false, azimuth, elevation);
            meterSrc.visible = true;
            synchronized (poisSorted) {
                poisSorted.add(meterSrc);
            }
        } else if (meterSrc != null && meterDst == null) {//dst
            // The angle is printed with one decimal, in brackets after Δ, following the localized
            // bearing word.
            double angle = x3d.angle_between_angular_vectors(meterSrc.azimuth, meterSrc.elevation, azimuth, elevation);
            String dst = String.format(Locale.US, "%s B [\u0394%3.1f\u00B0]", LZS.getString(R.string.bearing), angle);
            meterDst = SGSettings.pois(context).createPoiBearing(true, dst, true, false, azimuth, elevation);
            meterDst.visible = true;
            synchronized (poisSorted) {
                poisSorted.add(meterDst);
            }

            // A is renamed only now, because its angle is unknown until B exists.
            String name = String.format(Locale.US, "%s A [\u0394%3.1f\u00B0]", LZS.getString(R.string.bearing), angle);
            meterSrc.setName(name);

            calculationFinished = true;
        } else {
            // Both points are removed from the list before the references are nulled, so no meter
            // point stays listed without a reference.
            synchronized (poisSorted) {
                poisSorted.remove(meterSrc);
                poisSorted.remove(meterDst);
            }
            meterSrc = meterDst = null;
        }

        return calculationFinished;
    }

    /**
     * Floors the heading to whole degrees and rebuilds azimuthInfo only when that degree or the
     * declination changed. For example, 123.7 then 123.2 both give 123, and the second call
     * returns early. The text has the degree, the compass bearing when available, the signed
     * declination when showdecl is on, and mils when milspec is on.
     */
    static void updateAzimuthInfo(double dstDegree, double dstDecl) {
        double azimuth2 = Math.floor(dstDegree); // 1 degree accuracy
        if (azimuth2 == azimuthFloor && dstDecl == declination)
            return;

        azimuthFloor = azimuth2;
        declination = dstDecl;

        String bearing = gps.azimuth_to_bearing(azimuth2);

        // Example with showdecl on and declination 3: 123°, then the bearing text, then Δ+3°, and
        // in milspec mode the mils value last.
        if (SGSettings.milspec) {
            if (bearing != null)
                azimuthInfo = SGSettings.showdecl ?
                        String.format(Locale.US, "%1.0f\u00B0 %s \u0394%+1.0f\u00B0 %1.0f", azimuthFloor, bearing, declination, Globals.DegreesToMils(azimuthFloor)) :
                        String.format(Locale.US, "%1.0f\u00B0 %s %1.0f", azimuthFloor, bearing, Globals.DegreesToMils(azimuthFloor));
            else
                azimuthInfo = SGSettings.showdecl ?
                        String.format(Locale.US, "%1.0f\u00B0 \u0394%+1.0f\u00B0 %1.0f", azimuthFloor, declination, Globals.DegreesToMils(azimuthFloor)) :
                        String.format(Locale.US, "%1.0f\u00B0 %1.0f", azimuthFloor, Globals.DegreesToMils(azimuthFloor));
        } else {
            if (bearing != null)
                azimuthInfo = SGSettings.showdecl ?
                        String.format(Locale.US, "%1.0f\u00B0 %s \u0394%+1.0f\u00B0", azimuthFloor, bearing, declination) :
                        String.format(Locale.US, "%1.0f\u00B0 %s", azimuthFloor, bearing);
            else
                azimuthInfo = SGSettings.showdecl ?
                        String.format(Locale.US, "%1.0f\u00B0 \u0394%+1.0f\u00B0", azimuthFloor, declination) :
                        String.format(Locale.US, "%1.0f\u00B0", azimuthFloor);
        }
    }

    /**
     * Derives a map scale from the distance between two map points. The distance is multiplied by
     * 1000, divided by the x value of the screen's physical size, and printed rounded as 1:N. For
     * example, 0.5 with a width of 0.1 gives 1:5000. Both points must be non-null.
     */
    public static void updateScaleMapInfo(LatLng from, LatLng to) {
        SGLog.d("SGAppState: updateScaleMapInfo: " + from + ", " + to);

        double km = gps.gps_distance(from.latitude, from.longitude, to.latitude, to.longitude);
        double m = km * 1000;
        double screenPixWidth = SGDeviceInfo.screenPhysicalSize().x;
        float scale = (float)(m / screenPixWidth);
        scaleMapInfo = String.format(Locale.US, "1:%1.0f", scale);
    }

    public static float cameraZoom() {
        return cameraZoom;
    }

    /**
     * Reformats only on the first call or when the zoom changes. For example, 2.5 prints as 2.5 x.
     */
    static void updateScaleCameraInfo(float zoom) {
        if (scaleCamInfo == null || zoom != cameraZoom) {
            cameraZoom = zoom; // cache
            scaleCamInfo = String.format(Locale.US, "%3.1f x", cameraZoom);
        }
    }

    static boolean hasAltitude() {
        // False without a GPS position, so a manual position never counts as having altitude.
        return gpsLocation != null && gpsLocation.hasAltitude();
    }

    /**
     * Returns 0 without a GPS position, which cannot be told apart from a real altitude of 0.
     */
    public static double getAltitude() {
        return gpsLocation != null ? gpsLocation.altitude() : 0;
    }

    /**
     * Reformats with the GPS position's current altitude and the last vertical speed. The change
     * check in the next method still lets a changed unit or metric setting through.
     */
    static void updateAltitudeInfo() {
        if (gpsLocation == null)
            return;

        updateAltitudeInfo(gpsLocation.altitude(), vspeed);
    }

    /**
     * Writes the altitude into the GPS position and rebuilds altitudeInfo. Nothing happens before
     * the first GPS position arrives. A call that repeats the same altitude, vertical speed, unit
     * and metric setting returns early, but only when the position already has an altitude.
     */
    static void updateAltitudeInfo(double altitude, double vs) {
        if (gpsLocation == null) { // never had fix yet
            return;
        }

        if (gpsLocation.hasAltitude() &&
                altitude == gpsLocation.altitude() &&
                vs == vspeed &&
                SGSettings.metric() == metric &&
                SGSettings.vsUnits == vsUnits) {
            return;
        }

        // The altitude is stored in the GPS position object itself, so getAltitude and later calls
        // see it.
        gpsLocation.setAltitude(altitude);
        vspeed = vs;
        vsUnits = SGSettings.vsUnits;
        metric = SGSettings.metric();

        // When a rate is shown, vspeed is treated as metres per second. Units 0 and 1 convert to
        // knots by 3600 over 1852, 2 and 3 to feet per second, and 4 and 5 to feet per minute; 6
        // and any other value keep metres per second. The odd-numbered cases and the default omit
        // the unit name. For example, 2 in unit 0 prints 3.9 kts ▲ before the altitude, and 2 in
        // unit 4 gives 393.7 fpm.
        if (X_HUDINFO_VSPEED_MIN_SPEED < Math.abs(vspeed)) {
            if (metric) {
                switch (vsUnits) {
                    case 0:
                        altitudeInfo = String.format(Locale.US, "%1.1f kts%s %1.0f m", Math.abs(vspeed / 1852.0 * 3600), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                    case 1:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f m", Math.abs(vspeed / 1852.0 * 3600), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                    case 2:
                        altitudeInfo = String.format(Locale.US, "%1.1f fps%s %1.0f m", Math.abs(vspeed / 0.3048), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                    case 3:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f m", Math.abs(vspeed / 0.3048), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                    case 4:
                        altitudeInfo = String.format(Locale.US, "%1.1f fpm%s %1.0f m", Math.abs(vspeed / 0.3048 * 60.0), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                    case 5:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f m", Math.abs(vspeed / 0.3048 * 60.0), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                    case 6:
                        altitudeInfo = String.format(Locale.US, "%1.1f m/s%s %1.0f m", Math.abs(vspeed), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                    default:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f m", Math.abs(vspeed), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude());
                        break;
                }
            } else {
                // The rates match the metric branch; only the altitude changes, divided by 0.3048,
                // so 120 prints as 394 ft.
                switch (vsUnits) { // convert to feet
                    case 0:
                        altitudeInfo = String.format(Locale.US, "%1.1f kts%s %1.0f ft", Math.abs(vspeed / 1852.0 * 3600), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                    case 1:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f ft", Math.abs(vspeed / 1852.0 * 3600), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                    case 2:
                        altitudeInfo = String.format(Locale.US, "%1.1f fps%s %1.0f ft", Math.abs(vspeed / 0.3048), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                    case 3:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f ft", Math.abs(vspeed / 0.3048), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                    case 4:
                        altitudeInfo = String.format(Locale.US, "%1.1f fpm%s %1.0f ft", Math.abs(vspeed / 0.3048 * 60.0), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                    case 5:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f ft", Math.abs(vspeed / 0.3048 * 60.0), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                    case 6:
                        altitudeInfo = String.format(Locale.US, "%1.1f m/s%s %1.0f ft", Math.abs(vspeed), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                    default:
                        altitudeInfo = String.format(Locale.US, "%1.1f%s %1.0f ft", Math.abs(vspeed), 0 < vspeed ? "▲" : "▼", gpsLocation.altitude() / 0.3048);
                        break;
                }
            }
        } else {
            // At or below the threshold the text is the altitude alone, in metres or feet.
            if (metric) {
                altitudeInfo = String.format(Locale.US, "%1.0f m", gpsLocation.altitude());
            } else {
                altitudeInfo = String.format(Locale.US, "%1.0f ft", gpsLocation.altitude() / 0.3048);
            }
        }
    }

    /**
     * Clears the stored altitude on the GPS position, when there is one, and hides the altitude
     * text.
     */
    static void resetAltitudeInfo() {
        if (gpsLocation != null)
            gpsLocation.setAltitude(null);

        altitudeInfo = null;
    }

    /**
     * Any value of -1 or below hides the course, as does manual map mode. Otherwise it is floored
     * to whole degrees and reformatted when the degree changes or the course was hidden.
     */
    static void setCourse(double _course) {
        if (_course <= -1.) { // setCourse(-1) hides the course
            courseInfo = null;
            return;
        }

        if (manualMap) {
            courseInfo = null;
            return;
        }

        // For example, 359.6 floors to 359, and a later 359.2 returns early while the text exists.
        double degrees = Math.floor(_course);
        if (degrees == course && courseInfo != null) {
            return;
        }
        course = degrees;

        String bearing = gps.azimuth_to_bearing(course);
        String s = null;
        if (bearing != null) {
            s = String.format(Locale.US, "%1.0f\u00B0 %s", course, bearing);
        } else {
            s = String.format(Locale.US, "%1.0f\u00B0", course);
        }

        // Mils follow the degree and bearing text when milspec is on.
        courseInfo = SGSettings.milspec ?
                String.format(Locale.US, "%s %1.0f", s, Globals.DegreesToMils(course)) : s;
    }

    /**
     * Formats the top speed, kept in km/h, for the units setting. For example, 100 becomes 62 mph
     * by dividing by 1.609344, or 54 kts by dividing by 1.852.
     */
    private static void updateMAXDisplay() {
        switch (SGSettings.units) {
            case 1: // mph
                speedLabel = String.format(Locale.US, "%s > %1.0f mph", LZS.getString(R.string.speed), speed_max / 1.609344);
                break;
            case 2: // kts
                speedLabel = String.format(Locale.US, "%s > %1.0f kts", LZS.getString(R.string.speed), speed_max /*kmh*/ / 1.852);
                break;
            default: // km/h
                speedLabel = String.format(Locale.US, "%s > %1.0f km/h", LZS.getString(R.string.speed), speed_max);
                break;
        }
    }

    /**
     * Uses the same conversions for the current speed, so 36 km/h prints as 22 mph or 19 kts.
     */
    private static void updateSpeedDisplay() {
        switch (SGSettings.units) {
            case 1: // mph
                speedInfo = String.format(Locale.US, "%1.0f mph", speed / 1.609344);
                break;
            case 2: // kts
                speedInfo = String.format(Locale.US, "%1.0f kts", speed /*kmh*/ / 1.852);
                break;
            default: // km/h
                speedInfo = String.format(Locale.US, "%1.0f km/h", speed);
                break;
        }
    }

    /**
     * Rebuilds both speed texts for the current units. Mode 1 forces the speed to show, and the
     * top-speed line is rebuilt only once a maximum has been recorded.
     */
    static void updateSpeedInfo() {
        if (SGSettings.mode == 1) { // mode 1 always shows the speed
            showSpeedInfo = true;
            if (speedLabel == null)
                speedLabel = LZS.getString(R.string.speed);
        }

        updateSpeedDisplay();
        if (0 < speed_max) {
            updateMAXDisplay();
        }
    }

    /**
     * Takes a ground speed in metres per second and caches it in km/h, so 10 becomes 36. Values of
     * -1 or less mean no speed: the cache drops to 0 and the text hides unless the mode is 1. A
     * changed speed writes to shared, so initialize must have run.
     */
    static void setSpeed(double ms) // m/s
    {
        if (ms <= -1) {
            speed = 0;
            if (SGSettings.mode != 1) {
                showSpeedInfo = false;
            }
            return;
        }

        showSpeedInfo = true;
        if (speedLabel == null)
            speedLabel = LZS.getString(R.string.speed);

        double kmh = ms * 3600 / 1000;
        if (kmh != speed) {
            // A positive speed sets the flag, and a zero speed clears it.
            shared.maximizeAzimuthAndAltitude = 0 < kmh;

            speed = kmh; // cache in km/h
            updateSpeedDisplay();

            // The top speed only follows values above 1 km/h, and the label switches to the max
            // format once it does.
            if (1. < speed && speed > speed_max) {
                speed_max = speed;
                updateMAXDisplay();
            }
        }
    }

    /**
     * Uses the localized GPS label as the waypoint name.
     */
    static void shareLocationViaMessage(Context context, CLLocationCoordinate2D coordinate) {
        String name = context.getString(R.string.gps);
        shareLocationViaMessage(context, name, coordinate);
    }

    /**
     * Sends a one-line text made of a fixed prefix, the position in the chosen geographic format,
     * and a map link. Altitude goes into the link only for URL type 0 with a non-zero altitude. A
     * chooser lets the user pick the sending app.
     */
    static void shareLocationViaMessage(Context context, String name, CLLocationCoordinate2D coordinate) {
        String url = coordinate.altitude() != 0 && SGSettings.url == 0 ?
                SGMapURLType.makeURLType(SGSettings.url, name, coordinate.latitude, coordinate.longitude, coordinate.altitude(), null) :
                SGMapURLType.makeURLType(SGSettings.url, name, coordinate.latitude, coordinate.longitude);

        String txt = "Spyglass Waypoint: GPS " + gps.ll_to_geo_format(coordinate.latitude, coordinate.longitude, (char) SGSettings.geo) + " " + url;

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_TEXT, txt);
        context.startActivity(Intent.createChooser(sharingIntent, "Send message"));
    }

    /**
     * Uses the localized GPS label as the name, like the message variant.
     */
    static void shareLocationViaEmail(Context context, CLLocationCoordinate2D coordinate, boolean includeFiles) {
        String name = context.getString(R.string.gps);
        shareLocationViaEmail(context, name, coordinate, includeFiles);
    }

    /**
     * Builds an HTML mail about one position. When files are wanted and external storage is
     * mounted, the position becomes a point written as three files in the tmp folder, one per
     * format, and any that fail are left out. The body holds the position text, a map link escaped
     * for HTML, and store links from resources. An attachment note is added when files exist.
     */
    static void shareLocationViaEmail(Context context, String name, CLLocationCoordinate2D coordinate, boolean includeFiles) {

        List<File> filesToShare = null;
        String state = Environment.getExternalStorageState();
        if (includeFiles && state.equals(Environment.MEDIA_MOUNTED)) { // include files only if SD card is mounted
            SGLog.d("SGAppState: try to save files for sharing (" + state + ")");

            filesToShare = new ArrayList<>();
            XPoi poi = SGSettings.pois(context).createPoiGps(
                    true, name, false, false, (float)coordinate.latitude, (float)coordinate.longitude, (float)coordinate.altitude());

            File f;
            // Each format is saved as waypoint.<format>, so these files overwrite the ones from an
            // earlier share.
            f = createWaypointFileForSharing(context, poi, "spyglass");
            if (f != null)
                filesToShare.add(f);

            f = createWaypointFileForSharing(context, poi, "kml");
            if (f != null)
                filesToShare.add(f);

            f = createWaypointFileForSharing(context, poi, "gpx");
            if (f != null)
                filesToShare.add(f);
        }

        String link1 = context.getString(R.string.link_itunes);
        String link2 = context.getString(R.string.link_android);
        String mapName = SGMapURLType.urlTypeName(context, SGSettings.url);
        String url = coordinate.altitude() != 0 && SGSettings.url == 0 ?
                SGMapURLType.makeURLType(SGSettings.url, name, coordinate.latitude, coordinate.longitude, coordinate.altitude(), null) :
                SGMapURLType.makeURLType(SGSettings.url, name, coordinate.latitude, coordinate.longitude);
        // The link is embedded in HTML, so & must become &amp; to survive in the href and the
        // visible text.
        url = url.replace("&", "&amp;");
        SGLog.d("SGAppState: url: " + url);

        String html = "<html><body>\n" +
                "This message is sent using Spyglass app to share with you the following waypoint.<br>\n" +
                "<br>\n" +
                "<b>=== Waypoint ===</b><br>\n" +
                "<br>\n" +
                "Name: GPS<br>\n" +
                "Location:<br>" + gps.ll_to_geo_format(coordinate.latitude, coordinate.longitude, (char) SGSettings.geo) + "<br>\n" +
                mapName + " Link:<br>\n" +
                "<a href=\"" + url + "\">" + url + "</a><br>\n" +
                "<br>\n" +
                "<b>=== F.A.Q. ===</b><br>\n" +
                "<br>\n" +
                "<b>1. What to do next?</b><br>\n" +
                "<br>\n" +
                "You may click the map link above to see the location with " + mapName + " or copy the link into Spyglass app to see the waypoint with the augmented reality compass.<br>\n" + "<br>\n" +
                "<b>2. What is Spyglass?</b><br>\n" +
                "<br>\n" +
                "Spyglass is a powerful toolkit essential for every outdoorsman. Augmented reality navigator and a compass for the off-road. Packed with many useful tools: a hi-tech viewfinder, milspec compass, gyrocompass, maps, GPS tracker, speedometer, sniper's rangefinder, sextant, gyro horizon, inclinometer, angular calculator, gpsLocation converter, and 5x zoom camera.<br>\n" + "<br>\n" +
                "<b>3. Can I use Spyglass?</b><br>\n" +
                "<br>\n" +
                "Spyglass can be downloaded from the iTunes App Store or from the Google Play.<br>\n" +
                "iOS: <a href=\"" + link1 + "\">" + link1 + "</a><br>\n" + "Android: <a href=\"" + link2 + "\">" + link2 + "</a><br>\n" + "</body></html>\n";

        if (filesToShare != null && filesToShare.size() > 0)
            html += "<br>\n<b>+ Waypoint files attached:</b><br>\n";

        shareViaEmail(context, html, filesToShare);
    }

    /**
     * Shares every stored point as attachments in three formats. Unlike the single-position share,
     * nothing is sent when storage is not mounted or no file could be written.
     */
    static void shareDestinationsViaEmail(Context context) {
        String state = Environment.getExternalStorageState();
        List<File> filesToShare = null;

        if (state.equals(Environment.MEDIA_MOUNTED)) { // include files only if SD card is mounted
            SGLog.d("SGAppState: try to save files for sharing (" + state + ")");

            File f;

            filesToShare = new ArrayList<>();
            f = createWaypointFileForSharing(context, "spyglass");
            if (f != null)
                filesToShare.add(f);

            f = createWaypointFileForSharing(context, "kml");
            if (f != null)
                filesToShare.add(f);

            f = createWaypointFileForSharing(context, "gpx");
            if (f != null)
                filesToShare.add(f);
        }

        if (filesToShare == null || filesToShare.size() == 0)
            return;

        String link1 = context.getString(R.string.link_itunes);
        String link2 = context.getString(R.string.link_android);
        String html = "<html><body>\n" +
                "This message is sent using Spyglass app to share with you the attached files containing waypoints.<br>\n" +
                "<br>\n" +
                "<b>=== F.A.Q. ===</b><br>\n" +
                "<br>\n" +
                "<b>1. What to do next?</b><br>\n" +
                "<br>\n" +
                "You may open the attached files with Spyglass app to see the waypoints with the augmented reality compass.<br>\n" + "<br>\n" +
                "<b>2. What is Spyglass?</b><br>\n" +
                "<br>\n" +
                "Spyglass is a powerful toolkit essential for every outdoorsman. Augmented reality navigator and a compass for the off-road. Packed with many useful tools: a hi-tech viewfinder, milspec compass, gyrocompass, maps, GPS tracker, speedometer, sniper's rangefinder, sextant, gyro horizon, inclinometer, angular calculator, gpsLocation converter, and 5x zoom camera.<br>\n" + "<br>\n" +
                "<b>3. Can I use Spyglass?</b><br>\n" +
                "<br>\n" +
                "Spyglass can be downloaded from the iTunes App Store or from the Google Play.<br>\n" +
                "iOS: <a href=\"" + link1 + "\">" + link1 + "</a><br>\n" + "Android: <a href=\"" + link2 + "\">" + link2 + "</a><br>\n" + "</body></html>\n" +
                "<br>\n<b>+ Waypoint files attached:</b><br>\n";

        shareViaEmail(context, html, filesToShare);
    }

    /**
     * With attachments, sends ACTION_SEND_MULTIPLE with the body flattened to plain text and each
     * file turned into a content URI. Without attachments, sends ACTION_SEND with the HTML parsed
     * into styled text. The read-permission flag lets the receiving app open the URIs, and a
     * failure to start the chooser is logged rather than thrown.
     */
    private static void shareViaEmail(Context context, String text, List<File> files) {
        boolean hasFiles = files != null && files.size() > 0;
        Intent email = new Intent(hasFiles ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        email.setType(hasFiles ? "plain/text" : "text/html");
        email.putExtra(Intent.EXTRA_SUBJECT, "Spyglass Waypoint: GPS");
        if (hasFiles) {
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString()); // plain text
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (File file : files) {
                // The authority is the package name plus .provider. A FileProvider with that
                // authority must be declared and must cover the folders these files were written
                // to, or getUriForFile throws.
                Uri uri =  FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                uris.add(uri);
            }
            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        else
        {
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        }

        try {
            context.startActivity(Intent.createChooser(email, "Send mail"));
        } catch (Exception e) {
            SGLog.e(e.getMessage());
        }
    }

    /**
     * Lists the app-specific external files folder first and, when that is missing, a fixed folder
     * under the external storage root. Returns null when storage is not mounted or neither folder
     * exists, and listFiles itself can also return null.
     */
    public static File[] getHomeFolderFilesList(Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File mediaStorageDir = null;
            mediaStorageDir = context.getExternalFilesDir(null);
            if (mediaStorageDir != null && mediaStorageDir.exists()) {
                return mediaStorageDir.listFiles();
            }

            String path = Environment.getExternalStorageDirectory().getPath() + "/Spyglass";
            mediaStorageDir = new File(path);
            if (mediaStorageDir.exists()) {
                return mediaStorageDir.listFiles();
            }
        }

        return null;
    }

    /**
     * Returns the app-specific external files path when the platform provides one. Otherwise it
     * uses a fixed folder under the storage root, creating it if needed, or the root itself if
     * creation fails. Returns null when storage is not mounted.
     */
    private static String homeFolderPath(Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals (Environment.MEDIA_MOUNTED)) {

            File mediaStorageDir = null;
            mediaStorageDir = context.getExternalFilesDir(null);
            if (mediaStorageDir != null) {
                String path = mediaStorageDir.getPath();
                SGLog.d("SGAppState: mediaStorageDir " + path);
                return path;
            }

            // fall back to a folder in the external storage root
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            String pathStr = rootPath + "/Spyglass";
            File pathFile = new File(pathStr);
            if (pathFile.exists() == false) {
                if (pathFile.mkdir() == false) {
                    SGLog.d("SGAppState: Problem creating Home folder " + pathStr);
                    return rootPath;
                }
            }

            return pathStr;
        }

        return null;
    }

    /**
     * Returns a tmp subfolder of the home path, created on demand. If it cannot be created, the
     * home path is returned, and null is returned when there is no home folder.
     */
    private static String tmpFolderPath(Context context) {
        String home = homeFolderPath(context);
        if (home != null) {
            String pathStr = home + "/tmp";
            File pathFile = new File(pathStr);
            if (pathFile.exists() == false) {
                if (pathFile.mkdir() == false) {
                    SGLog.d("SGAppState: Problem creating tmp folder " + pathStr);
                    return home;
                }
            }

            return pathStr;
        }

        return null;
    }

    /**
     * Writes the bitmap as PNG into the home folder under the given name, replacing any file with
     * that name. Returns the file, or null for a null bitmap, no home folder or any write failure.
     * The quality argument has no effect for PNG, which is lossless.
     */
    public static File saveFile(Context context, String fileName, Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        try {
            String filePath = homeFolderPath(context);
            if (filePath == null) {
                return null;
            }

            String fullPath = filePath + "/" + fileName;
            File file = new File(fullPath);
            FileOutputStream out = new FileOutputStream(file);
            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                out.close();
            }
            SGLog.d("SGAppState: file saved at: " + Uri.fromFile(file));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            SGLog.d("SGAppState: " + fileName + " NOT saved: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Saves into the home folder rather than the tmp folder.
     */
    public static File saveFile(Context context, String fileName, byte[] buffer) {
        return saveFile(context, fileName, buffer, false);
    }

    /**
     * Writes the bytes unchanged into the tmp or home folder, replacing any file with the same
     * name. Returns null for a null buffer, a missing folder or an I/O failure, and failures are
     * logged.
     */
    public static File saveFile(Context context, String fileName, byte[] buffer, boolean saveInTmpFolder) {
        if (buffer == null) {
            return null;
        }

        try {
            String filePath = saveInTmpFolder ? tmpFolderPath(context) : homeFolderPath(context);
            if (filePath == null) {
                return null;
            }

            String fullPath = filePath + "/" + fileName;
            File file = new File(fullPath);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(buffer);
            } finally {
                out.close();
            }
            SGLog.d("SGAppState: file saved at: " + Uri.fromFile(file));
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            SGLog.d("SGAppState: " + fileName + " NOT saved: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Serializes all stored points in the given format, using the current geographic format and
     * metric setting, then saves them to tmp as waypoint.<format>. Null data makes saveFile return
     * null.
     */
    private static File createWaypointFileForSharing(Context context, String format) {
        byte[] data = SGSettings.pois(context).fileDataUsingFormat(format, (char)SGSettings.geo, SGSettings.metric());
        return saveFile(context, "waypoint." + format, data, true);
    }

    /**
     * Does the same for a single point.
     */
    private static File createWaypointFileForSharing(Context context, XPoi poi, String format) {
        byte[] data = poi.fileDataUsingFormat(format, (char)SGSettings.geo, SGSettings.metric());
        return saveFile(context, "waypoint." + format, data, true);
    }

    /**
     * Formats the current local time as year.month.day hours:minutes:seconds on a 24-hour clock,
     * using US formatting.
     */
    public static String dateTimeString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        String dateTime = sdf.format(c.getTime());
        return dateTime;
    }

    public static String azimuthInfoString() {
        return azimuthInfo;
    }

    public static String coordinateAString() {
        return coordinateA;
    }

    public static String coordinateBString() {
        return coordinateB;
    }

    public static String altitudeInfoString() {
        return altitudeInfo;
    }

    /**
     * Shows the map scale while the map setting is on and the map is visible, and the camera zoom
     * otherwise. Placeholders cover the time before either value was computed. Reads shared, so
     * initialize must have run.
     */
    public static String scaleInfoString() {
        String s;
        if (SGSettings.map && SGAppState.shared.mapVisible) {
            s = scaleMapInfo;
            if (s == null)
                s = "1:-";
        }
        else {
            s = scaleCamInfo;
            if (s == null)
                s = "1.0";
        }

        return s;
    }

    public static String targetHeaderString() {
        return targetHeader;
    }

    public static String targetInfoString() {
        return targetInfo;
    }

    /**
     * Both speed getters return null while the speed is hidden, whatever text is cached.
     */
    public static String speedLabelString() {
        return showSpeedInfo ? speedLabel : null;
    }

    public static String speedInfoString() {
        return showSpeedInfo ? speedInfo : null;
    }

    public static String courseInfoString() {
        return courseInfo;
    }

    /**
     * Shows an alert for a key at most twice over the app's life, counting in the default shared
     * preferences. The first call stores 1 and shows, the second stores 2 and shows, and from the
     * third on nothing is shown or stored.
     */
    public static void showAllert(Activity activity, String key, String title, String message) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int count = prefs.getInt(key, 0);
        count++;
        if (count <= 2) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, count);
            editor.apply();
            Intent i = ActivityInputForm.createAlert(activity, title, message, activity.getString(R.string.ok));
            // A negative request code means no result is delivered back to the activity.
            activity.startActivityForResult(i, -1);
        }
    }

    /**
     * Orders points by ascending azimuth and treats equal values as ties.
     */
    private class comparatorByAzimuth implements Comparator<XPoi>
    {
        @Override
        public int compare(XPoi left, XPoi right)
        {
            return left.azimuth < right.azimuth ? -1 : (right.azimuth < left.azimuth ? +1 : 0);
        }
    }
}
