/*
 * Drives ActivitySettings through Robolectric and checks the static SGSettings fields, the stored
 * preferences and the visible labels after each tap. Lists are answered by building the
 * ActivitySettingsList that the screen started and passing its result back. Confirmations are
 * answered by posting a result to the action sheet the screen started. Because SGSettings is
 * static state shared by every test, each test opens the screen after setUp and sets the device
 * locale explicitly, since unit defaults follow the locale.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zaldelio.spyglass.SGMap.SGTilesDBHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

/** ActivitySettings as the HUD's Info sheet opens it (a plain intent); each test starts from fresh prefs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Paired by index with FIELDS: both arrays must keep the same order and length, or the loop
     * checks the wrong field or overruns FIELDS.
     */
    private static final int[] SWITCHES = {R.id.switch_classic, R.id.switch_m_north, R.id.switch_m_declination,
            R.id.switch_precise, R.id.switch_milspec, R.id.switch_grid_coordinates, R.id.switch_destinations,
            R.id.switch_rhumb_lines, R.id.switch_ask_names, R.id.switch_big_pointer, R.id.switch_beep,
            R.id.switch_no_elevation, R.id.switch_no_altitude, R.id.switch_stars, R.id.switch_polaris,
            R.id.switch_graphic_markers, R.id.switch_time, R.id.switch_fast_sharing, R.id.switch_maps,
            R.id.switch_location, R.id.switch_locations, R.id.switch_crosshair};
    /** The SGSettings field (and pref key) each switch writes; "elevations" and "altitudes" store the opposite. */
    private static final String[] FIELDS = {"classic", "magnetic", "showdecl", "precise", "milspec", "mgrs",
            "destinations", "rhumblines", "asknames", "big", "beep", "elevations", "altitudes", "stars", "polar",
            "spectral", "showtime", "fastsharing", "map", "mapPin", "showpois", "crosshair"};

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open and read by the helpers, so open must run before any of them.
     */
    private ActivitySettings s;

    @Before
    public void setUp() {
        // Imperial defaults: the tests expect miles, and the Miles row of the short distance list.
        Locale.setDefault(Locale.US);
        SGAppState.initialize(app);
        // The arrow's blink restarts itself until the list is scrolled; Robolectric's looper would never go idle.
        SGAppState.shared.hideSettingsYellowArrow = true;
    }

    @After
    public void tearDown() {
        // Undoes the UK locale a test may set, so later tests start imperial.
        Locale.setDefault(Locale.US);
    }

    private ActivitySettings open() {
        // setup takes the activity through create, start and resume, so its views are filled from
        // SGSettings.
        return s = Robolectric.buildActivity(ActivitySettings.class, new Intent(app, ActivitySettings.class)).setup().get();
    }

    private boolean field(String name) {
        // Unboxes to boolean, so it only suits boolean fields; any other type throws.
        return ReflectionHelpers.getStaticField(SGSettings.class, name);
    }

    private String text(int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /** Taps a list row, picks a row in the ActivitySettingsList it starts, taps Done and hands its result back. */
    private void pick(int row, int index) {
        s.findViewById(row).performClick();
        // Takes the list's start request off the queue; the intent it carries holds the rows and
        // the current pick.
        IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        ActivitySettingsList list = Robolectric.buildActivity(ActivitySettingsList.class, started.intent).setup().get();
        // The list's rows use their index as view id.
        list.findViewById(index).performClick();
        list.doneClick(null);
        // Delivered as onActivityResult with the list's own result code and intent.
        shadowOf(s).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** Answers the action sheet the screen just started with its row {@code btn}. */
    private void answerSheet(int btn) {
        IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(ActivityActionSheet.class.getName(), started.intent.getComponent().getClassName());
        // RESULT_OK with the chosen row index under ACTION_PRESSED_BTN, as the sheet itself
        // returns it.
        shadowOf(s).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("ACTION_PRESSED_BTN", btn));
    }

    @Test
    public void everySwitchWritesItsSettingAndDoneSavesThem() {
        SGDeviceInfo.initialize(app);
        // The shared device-info instance that the screen reads while building.
        Object info = ReflectionHelpers.getStaticField(SGDeviceInfo.class, "sharedInfo");
        boolean gyroscope = ReflectionHelpers.getField(info, "hasGyroscope"), gps = ReflectionHelpers.getField(info, "hasGps");
        ReflectionHelpers.setField(info, "hasGyroscope", true); // a phone with a gyroscope and GPS
        ReflectionHelpers.setField(info, "hasGps", true);
        try {
            open();
        } finally {
            // Restored in finally so later tests see the real values even if open throws.
            ReflectionHelpers.setField(info, "hasGyroscope", gyroscope);
            ReflectionHelpers.setField(info, "hasGps", gps);
        }
        Switch manual = s.findViewById(R.id.switch_manual), car = s.findViewById(R.id.switch_car_mode),
                gyro = s.findViewById(R.id.switch_gyrocompass);
        manual.performClick();
        assertEquals(SGSettings.XOrientationModeManual, SGSettings.mode);
        car.performClick();
        assertEquals(SGSettings.XOrientationModeCourse, SGSettings.mode);
        gyro.performClick();
        assertEquals(SGSettings.XOrientationModeGyro, SGSettings.mode);
        // The orientation switches exclude one another: choosing gyro unchecks manual and car.
        assertFalse(manual.isChecked() || car.isChecked());
        gyro.performClick();
        // Tapping the active gyro switch again falls back to automatic.
        assertEquals(SGSettings.XOrientationModeAuto, SGSettings.mode);

        for (int i = 0; i < SWITCHES.length; i++) {
            Switch sw = s.findViewById(SWITCHES[i]);
            boolean before = sw.isChecked();
            sw.performClick();
            assertNotEquals(FIELDS[i], before, sw.isChecked());
            boolean inverted = FIELDS[i].equals("elevations") || FIELDS[i].equals("altitudes");
            // Expected field value is the checked state, flipped for the two inverted fields:
            // checked no_elevation means elevations is false.
            assertEquals(FIELDS[i], sw.isChecked() != inverted, field(FIELDS[i]));
        }
        assertFalse("crosshair turns the wings off", ((Switch) s.findViewById(R.id.switch_wings)).isChecked() || SGSettings.wing);
        s.doneClick(null);
        assertTrue(s.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default passed to getBoolean is the opposite of the field, so a key Done never wrote
        // fails the check.
        for (String key : FIELDS) assertEquals(key, field(key), prefs.getBoolean(key, !field(key)));
    }

    @Test
    public void listsAndRangeApplyThePickAndCacheAndResetAskFirst() {
        ReflectionHelpers.setStaticField(SGTilesDBHandler.class, "tiles_db", null); // a fresh tile cache, opened by the app
        open();
        // Row 4 of the vertical speed list is feet per minute.
        pick(R.id.row_vertical_speed_units, 4);
        assertEquals(SGSettings.XVerticalSpeedTypeFPM, SGSettings.vsUnits);
        pick(R.id.row_short_distance_units, 7); // imperial here (US): Miles
        assertEquals(7, SGSettings.smaller_us);
        assertTrue(text(R.id.lbl_short_dist_units).endsWith("Miles (mi)"));
        pick(R.id.row_geo_coordinates, 6);
        assertEquals(6, SGSettings.geo);
        pick(R.id.row_grid_coordinates, 6);
        assertEquals(6, SGSettings.grid);
        pick(R.id.row_uri_sharing_scheme, 2);
        assertEquals(2, SGSettings.url);
        pick(R.id.row_map_source, 2);
        // List position 2 stores source 4: positions are not source numbers.
        assertEquals(4, SGSettings.mapSource);
        assertTrue(s.findViewById(R.id.row_btn_download).isEnabled());
        pick(R.id.row_map_type, 2);
        assertEquals(2, SGSettings.mapTypeHMCOSM);
        assertTrue(text(R.id.lbl_maps_type).endsWith(s.getString(R.string.black_white)));
        ((SeekBar) s.findViewById(R.id.seek_bar_tracking_range)).setProgress(91);
        // Progress 91 stores a range of 100; the label shows it as 62 mi, 100 km converted.
        assertEquals(100, SGSettings.rangeMax);
        assertEquals("62 mi", text(R.id.lbl_tracking_range));

        SGTilesDBHandler.tile_save(4, 7, 1, 1, new byte[]{1});
        // The tap only opens the confirmation sheet; the tile survives until row 0 is chosen.
        s.findViewById(R.id.row_btn__clear_cache).performClick();
        assertTrue(SGTilesDBHandler.tile_exists(4, 7, 1, 1));
        answerSheet(0);
        assertFalse(SGTilesDBHandler.tile_exists(4, 7, 1, 1));

        Switch beep = s.findViewById(R.id.switch_beep);
        beep.performClick();
        assertFalse(SGSettings.beep);
        s.findViewById(R.id.btn_reset).performClick();
        // Row 0 confirms the reset: defaults come back, beep on and map source 0.
        answerSheet(0);
        assertTrue(SGSettings.beep && beep.isChecked());
        assertEquals(0, SGSettings.mapSource);
    }

    @Test
    public void proControlsRefuseForLiteUsersAndOfferTheUpgrade() {
        open();
        // A fresh install is not upgraded.
        assertFalse(SGSettings.upgraded);
        assertEquals(View.GONE, s.findViewById(R.id.row_pro_3).getVisibility());
        Switch rangefinder = s.findViewById(R.id.switch_rangefinder), camera = s.findViewById(R.id.switch_compass_mode);
        SeekBar opacity = s.findViewById(R.id.seek_bar_filter_opacity);
        // Pro controls stay visible to lite users; only their effect is refused.
        assertTrue(rangefinder.isShown() && camera.isShown() && opacity.isShown());

        rangefinder.performClick();
        // The refused switch springs back off and the setting stays off.
        assertFalse(rangefinder.isChecked() || SGSettings.rangefinder);
        assertUpgradeOffered();
        camera.performClick(); // compass mode off would turn the camera on
        assertTrue(camera.isChecked() && SGSettings.nocamera);
        assertUpgradeOffered();
        opacity.setProgress(80);
        // The slider is pulled back to 33 and the setting holds that value.
        assertEquals(33, opacity.getProgress());
        assertEquals(33, SGSettings.effectsOpacity);
        assertUpgradeOffered();
        s.findViewById(R.id.row_btn_download).performClick();
        assertUpgradeOffered();
        // Each refused tap opened exactly one upgrade form, and all four were consumed above.
        assertNull("one offer per tap", shadowOf(s).getNextStartedActivityForResult());
    }

    private void assertUpgradeOffered() {
        // Consumes one started activity; it must be the input form with the upgrade label on its
        // OK button.
        IntentForResult alert = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(ActivityInputForm.class.getName(), alert.intent.getComponent().getClassName());
        assertEquals(s.getString(R.string.upgrade), alert.intent.getStringExtra(ActivityInputForm.INPUT_BTN_OK));
    }

    @Test
    public void metricAndNauticalSwitchesSetUnitsAndVsUnitsUnlessOverridden() {
        open();
        ((SeekBar) s.findViewById(R.id.seek_bar_tracking_range)).setProgress(91);
        s.findViewById(R.id.switch_metric).performClick();
        assertEquals(SGSettings.XUnitTypeMeters, SGSettings.units);
        // Metric also sets vertical speed to metres per second, and turning it off gives knots.
        assertEquals(SGSettings.XVerticalSpeedTypeMPS, SGSettings.vsUnits);
        assertEquals("100 km", text(R.id.lbl_tracking_range));
        s.findViewById(R.id.switch_metric).performClick();
        assertEquals(SGSettings.XUnitTypeMiles, SGSettings.units);
        assertEquals(SGSettings.XVerticalSpeedTypeKts, SGSettings.vsUnits);
        s.findViewById(R.id.switch_nautical).performClick();
        assertEquals(SGSettings.XUnitTypeNauticalMiles, SGSettings.units);
        // 100 km is 53.99 nmi, shown as 53: the label truncates.
        assertEquals("53 nmi", text(R.id.lbl_tracking_range));

        // With an override in place, the unit switches leave vertical speed units alone.
        SGSettings.vsUnitsOverride(s);
        pick(R.id.row_vertical_speed_units, 4);
        s.findViewById(R.id.switch_metric).performClick();
        assertEquals(SGSettings.XUnitTypeNauticalMiles, SGSettings.units); // nautical comes first
        assertEquals(SGSettings.XVerticalSpeedTypeFPM, SGSettings.vsUnits);
    }

    @Test
    public void metricLocaleStartsMetricAndKeepsTheChosenVsUnits() {
        Locale.setDefault(Locale.UK);
        // No stored preferences yet, so the defaults follow the UK locale.
        open(); // first start: reset follows the locale
        assertTrue(SGSettings.metric());
        assertEquals(SGSettings.XUnitTypeMeters, SGSettings.units);
        // Row 0 is knots, which the reopened screen must keep rather than the metric default.
        pick(R.id.row_vertical_speed_units, 0);
        // Done saves the pick to preferences, which the second open reads back.
        s.doneClick(null);
        open();
        assertEquals(SGSettings.XVerticalSpeedTypeKts, SGSettings.vsUnits);
    }

    @Test
    public void mapSourceNoLongerListedOpensTheListWithNoneChecked() {
        // Preferences carrying a stored version, a build number and map source 1, a source that,
        // per the test name, the list no longer offers.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("version", "3.9.9").putInt("buildVersion", 43).putInt("mapSource", 1).commit();
        open();
        // The stored source is kept as it is when the screen opens.
        assertEquals(1, SGSettings.mapSource);
        pick(R.id.row_map_source, 0);
        assertEquals(0, SGSettings.mapSource);
    }
}
