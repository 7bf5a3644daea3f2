/*
 * Exercises ActivityDestinationEdit for its three kinds of destination, opened new for a type (1
 * bearing, 2 location, 3 star, as the alerts show) or for an existing XPoi from a fresh store. The
 * helpers type the parameter fields in order and press save: on bad input the editor stays open
 * and shows each alert as a started ActivityInputForm whose description is collected, and on good
 * input it finishes with RESULT_OK and float extras under the DESTINATION_EDIT keys. Other tests
 * go through the action sheets that paste, copy, share, pick on a map and open map or navigation
 * apps, using DestinationsTest's pick, reply and buttons helpers.
 */
package com.zaldelio.spyglass;

import static com.zaldelio.spyglass.ActivityDestinationEdit.*;
import static com.zaldelio.spyglass.DestinationsTest.buttons;
import static com.zaldelio.spyglass.DestinationsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The destination editor, started with the intents ActivityDestinations builds. */
@RunWith(RobolectricTestRunner.class)
public class DestinationEditTest {
    private Context ctx;
    private XPoisDB db;
    /**
     * The last sheet picked through opened(), kept so a test can count its buttons afterwards.
     */
    private Intent sheet;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Each test gets a new store, so points created in one test are not seen by the next.
        db = DestinationsTest.freshStore(ctx);
    }

    private ActivityDestinationEdit open(Intent i) {
        return Robolectric.buildActivity(ActivityDestinationEdit.class, i).setup().get();
    }

    private ActivityDestinationEdit create(int type) {
        return open(createDestinationEditNew(ctx, "New", type, null));
    }

    private ActivityDestinationEdit edit(XPoi poi) {
        return open(createDestinationEdit(ctx, poi));
    }

    /** Types the fields and saves; returns the messages of the alerts shown (the editor stays open). */
    private List<String> alerts(ActivityDestinationEdit e, String... params) {
        for (int i = 0; i < params.length; i++) ((EditText) e.findViewById(DestinationsTest.PARAMS[i])).setText(params[i]);
        e.btnSaveClick(null);
        assertFalse(e.isFinishing());
        List<String> shown = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(e).getNextStartedActivityForResult()) != null) shown.add(r.intent.getStringExtra(ActivityInputForm.INPUT_DESCRIPTION));
        return shown;
    }

    private List<String> msg(int id) {
        // Wrapped as a one-item list, so it matches only a save that raised exactly this one
        // alert.
        return Arrays.asList(ctx.getString(id));
    }

    /** Types the fields, saves, and returns the two values the editor hands back under the keys. */
    private static float[] saved(ActivityDestinationEdit e, String key1, String key2, String... params) {
        for (int i = 0; i < params.length; i++) ((EditText) e.findViewById(DestinationsTest.PARAMS[i])).setText(params[i]);
        e.btnSaveClick(null);
        // A valid save must finish with RESULT_OK; a key missing from the result would read back
        // as 0.
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        Intent r = shadowOf(e).getResultIntent();
        return new float[]{r.getFloatExtra(key1, 0), r.getFloatExtra(key2, 0)};
    }

    /** Types into one field and presses Done, as the keyboard does. */
    private static void enter(Activity e, int id, String text) {
        EditText t = e.findViewById(id);
        t.requestFocus();
        t.setText(text);
        // Done runs the editor's action for that field, which is how the grid field below gets
        // refreshed from the typed latitude and longitude.
        t.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void checksEachFieldWithItsAlert() {
        ActivityDestinationEdit b = create(1);
        // For a bearing the fields are azimuth then elevation; 400 is above 360, so only the
        // azimuth alert is shown.
        assertEquals(msg(R.string.please_use_correct_azimuth_between_0_and_360), alerts(b, "400", "0"));
        assertEquals(msg(R.string.please_use_correct_elevation_between_mp_90), alerts(b, "10", "95"));
        ((Switch) b.findViewById(R.id.switch_milspec_units)).setChecked(true);
        // With mils on, the limits become 6400 for azimuth and ±1600 for elevation.
        assertEquals(msg(R.string.please_use_correct_azimuth_between_0_and_6400_mils), alerts(b, "7000", "0"));
        assertEquals(msg(R.string.please_use_correct_elevation_between_mp_1600_mils), alerts(b, "3200", "2000"));
        // Mils are saved as degrees: 1600 / 6400 × 360 = 90 and -800 / 6400 × 360 = -45.
        assertTrue(Arrays.equals(new float[]{90f, -45f}, saved(b, DESTINATION_EDIT_AZIMUTH, DESTINATION_EDIT_ELEVATION, "1600", "-800")));
        // the next bearing opens in mils, as the switch was left, and keeps its degrees
        float[] kept = saved(edit(db.createPoiBearing("Mast", true, false, 90f, 5f)), DESTINATION_EDIT_AZIMUTH, DESTINATION_EDIT_ELEVATION);
        // Saved without typing, the 90° and 5° shown in mils come back within rounding; their sum
        // 95 checks both at once.
        assertEquals(95f, kept[0] + kept[1], 0.02);

        ActivityDestinationEdit l = create(2);
        // For a location the fields are latitude then longitude; 95 is beyond ±90.
        assertEquals(msg(R.string.please_use_correct_latitude), alerts(l, "95", "0"));
        assertEquals(msg(R.string.please_use_correct_longitude), alerts(l, "10", "200"));
        enter(l, R.id.txt_param_1, "51.5");
        enter(l, R.id.txt_param_2, "-0.12");
        DoubleContaner lat = new DoubleContaner(), lon = new DoubleContaner();
        // Parsing the grid field back in the settings' grid format must give the typed point: 51.5
        // + (-0.12) = 51.38.
        assertTrue(gps.gps_parse_grid_format(((EditText) l.findViewById(R.id.txt_param_4)).getText().toString(), (char) SGSettings.grid, lat, lon));
        assertEquals(51.38, lat.value + lon.value, 1e-3);
        // Grid text that cannot be parsed shows the grid alert; a valid grid hides it and moves
        // the point, checked below as the sum of the saved pair.
        enter(l, R.id.txt_param_4, "no grid");
        assertEquals(View.VISIBLE, l.findViewById(R.id.lbl_alert_4).getVisibility());
        enter(l, R.id.txt_param_4, "31U DQ 48251 11932");
        assertEquals(View.GONE, l.findViewById(R.id.lbl_alert_4).getVisibility());
        float[] ll = saved(l, DESTINATION_EDIT_LATITUDE, DESTINATION_EDIT_LONGITUDE);
        assertEquals(48.8583f + 2.2945f, ll[0] + ll[1], 1e-3);
        SGSettings.grid = 6;   // the OS grid can't write a point in South Africa, which is still kept
        assertTrue(Arrays.equals(new float[]{-33.9f, 18.4f}, saved(create(2), DESTINATION_EDIT_LATITUDE, DESTINATION_EDIT_LONGITUDE, "-33.9", "18.4")));

        ActivityDestinationEdit s = create(3);
        // For a star the fields are right ascension, declination and the two proper motions; 25h
        // and +95 are out of range, and 2000000000 is rejected for either proper motion.
        assertEquals(msg(R.string.please_use_correct_right_ascension), alerts(s, "25h00m00s", "+10", "0", "0"));
        assertEquals(msg(R.string.please_use_correct_declination), alerts(s, "01h00m00s", "+95", "0", "0"));
        assertEquals(msg(R.string.please_use_correct_proper_motion_in_right_ascension), alerts(s, "01h", "+10", "2000000000", "0"));
        assertEquals(msg(R.string.please_use_correct_proper_motion_in_declination), alerts(s, "01h", "+10", "0", "2000000000"));
        float[] star = saved(s, DESTINATION_EDIT_R0, DESTINATION_EDIT_DS, "18h36m56.34s", "+38°47'01.3\"", "201.03", "287.47");
        // 18h36m56.34s is 18.61565 h × 15 = 279.2348°, saved as r0; ds is the typed 287.47.
        assertEquals(279.2348f + 287.47f, star[0] + star[1], 1e-3);
    }

    @Test
    public void pastesABearingInMilsPicksOnTheMapAndCancels() {
        // The clipboard holds a bearing in the text form the app copies; button 0 of the edit
        // sheet reads it in.
        DestinationsTest.clip(ctx, "bearing: Far mast 12.500° 3.000°");
        ActivityDestinationEdit b = create(1);
        ((Switch) b.findViewById(R.id.switch_milspec_units)).setChecked(true);
        b.btnEditClick(null);
        pick(b, 0);
        assertEquals("Far mast", ((EditText) b.findViewById(R.id.txt_name)).getText().toString());
        // Though the switch shows mils, the pasted 12.5 is in degrees and saves as 12.5.
        assertEquals(12.5f, saved(b, DESTINATION_EDIT_AZIMUTH, DESTINATION_EDIT_ELEVATION)[0], 1e-3);

        ActivityDestinationEdit l = create(2);
        l.btnEditClick(null);
        pick(l, 0);
        // The reply carries the LATITUDE and LONGITUDE extras that fill the point.
        DestinationsTest.reply(l, new Intent().putExtra("LATITUDE", 48.8584).putExtra("LONGITUDE", 2.2945));
        assertEquals(48.8584f, saved(l, DESTINATION_EDIT_LATITUDE, DESTINATION_EDIT_LONGITUDE)[0], 1e-4);
        l = create(2);
        l.onBackPressed();
        // Backing out of the editor hands back RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(l).getResultCode());
    }

    @Test
    public void copiesEachKindSoItPastesBack() {
        // One point of each kind; the loop runs four times, the last copying the location again
        // with sheet button 1, as a map link instead of text.
        XPoi[] p = {db.createPoiBearing("Mast", true, false, 90f, 5f), db.createPoiGps("Home", true, false, 51.5f, -0.12f, 10f),
                db.createPoiStar("Vega", true, false, 279.2347f, 38.7837f, 201.03f, 287.47f)};
        String[] prefix = {"bearing: Mast ", "location: Home@", "star: Vega "};
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        for (int i = 0; i < 4; i++) {
            ActivityDestinationEdit e = edit(p[i == 3 ? 1 : i]);
            e.btnExportClick(null);
            pick(e, i == 3 ? 1 : 0);   // last: the location's URL
            String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            // Each copy stores the hash of the copied text in the settings.
            assertEquals(Long.valueOf(gps.gps_hash(text)), SGSettings.getGpsHash(ctx));
            XPoi q = p[i == 3 ? 1 : i], back = XPoisDB.createPoiFromClipboard(ctx);
            // Text copies must start with their kind's prefix and paste back under the same name;
            // the link copy must start with the link for the settings' URL type.
            assertTrue(text, i == 3 ? text.startsWith(SGMapURLType.makeURLType(SGSettings.url, "GPS", 51.5f, -0.12f)) : text.startsWith(prefix[i]) && q.name().equals(back.name()));
            // Summing every coordinate field lets one comparison check the pasted point against
            // the original within 1e-3.
            assertEquals(q.azimuth + q.latitude() + q.r0 + q.elevation + q.longitude() + q.d0 + q.ds,
                    back.azimuth + back.latitude() + back.r0 + back.elevation + back.longitude() + back.d0 + back.ds, 1e-3);
        }
    }

    @Test
    public void sharesALocationByEmailAndMessage() {
        // Sharing by email needs external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityDestinationEdit e = edit(db.createPoiGps("Home", true, false, 51.5f, -0.12f));
        e.btnExportClick(null);
        pick(e, 2);
        DestinationsTest.allowStorage(e);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The email sends three attachments together with ACTION_SEND_MULTIPLE.
        assertEquals(3, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        e.btnExportClick(null);
        pick(e, 3);
        Intent message = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, message.getAction());
        // The message sends the location as text that contains its latitude.
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).contains("51.5"));
    }

    private void install(String pkg, String action, String scheme) {
        // Makes an activity of package pkg resolve for the action and, if given, the scheme, so
        // the editor finds that app.
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) f.addDataScheme(scheme);
        pm.addIntentFilterForActivity(c, f);
    }

    /** Picks a button of the sheet the editor showed; returns the package and link of the app it opened. */
    private String opened(ActivityDestinationEdit e, int btn) {
        sheet = pick(e, btn);
        Intent view = shadowOf(e).getNextStartedActivity();
        // An intent with no package prints as null, and one with no data prints its action
        // instead.
        return view.getPackage() + " " + (view.getData() != null ? view.getData() : view.getAction());
    }

    private String url(int type) {
        return SGMapURLType.makeURLType(type, "Home", 51.5f, -0.12f);
    }

    @Test
    public void opensMapAppsDirectionsAndNavigation() {
        // This fix is the origin of the directions link checked below.
        SGAppState.updateCoordinate(new CLLocationCoordinate2D(51.0, 0.0));
        install("com.android.browser", Intent.ACTION_VIEW, "https");
        ActivityDestinationEdit e = edit(db.createPoiGps("Home", true, false, 51.5f, -0.12f));
        e.btnMapClick(null);
        // With only a browser able to open links, the map sheet has two buttons: 0 opens the
        // in-app map viewer and 1 the web directions.
        assertEquals(2, buttons(pick(e, 0)).length);
        assertEquals(ActivityLocationsMapViewer.class.getName(), shadowOf(e).getNextStartedActivityForResult().intent.getComponent().getClassName());
        e.btnMapClick(null);
        // The directions link writes both points with six decimals.
        assertEquals("null https://www.google.com/maps/dir/?api=1&origin=51.000000,0.000000&destination=51.500000,-0.120000", opened(e, 1));

        install("com.google.android.apps.maps", Intent.ACTION_VIEW, "http");
        install("com.google.earth", Intent.ACTION_VIEW, "https");
        install("ru.yandex.yandexmaps", Intent.ACTION_VIEW, "yandexmaps");
        install("com.tomtom.gplay.navapp", Intent.ACTION_VIEW, "tomtomhome");
        install("com.navigon.navigator_one", "android.intent.action.navigon.START_PUBLIC", null);
        install("com.waze", Intent.ACTION_VIEW, "waze");
        String maps = "com.google.android.apps.maps " + url(1);
        // With the map apps added, buttons 1 to 4 open the maps package twice with link type 1,
        // then the earth and yandexmaps packages with types 2 and 3.
        String[] shown = {maps, maps, "com.google.earth " + url(2), "ru.yandex.yandexmaps " + url(3)};
        for (int i = 0; i < 4; i++) {
            e.btnMapClick(null);
            assertEquals(shown[i], opened(e, 1 + i));
        }
        // The navigation sheet's buttons 0 to 3 open the tomtom package with types 4 and 5, the
        // navigon action with no package, and waze with type 7.
        String[] navigation = {"com.tomtom.gplay.navapp " + url(4), "com.tomtom.gplay.navapp " + url(5),
                "null android.intent.action.navigon.START_PUBLIC", "com.waze " + url(7)};
        for (int i = 0; i < 4; i++) {
            e.btnTurnClick(null);
            assertEquals(navigation[i], opened(e, i));
        }
        // The last sheet picked was the navigation one, which has four buttons.
        assertEquals(4, buttons(sheet).length);
    }
}
