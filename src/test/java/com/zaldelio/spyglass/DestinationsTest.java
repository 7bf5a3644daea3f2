/*
 * Drives ActivityDestinations under Robolectric against an empty store that freshStore rebuilds
 * before each test. Screens the list starts for a result are answered by reply and its wrappers
 * pick and rows, so each test must answer them in the order the activity started them. The editor
 * runs as a real activity: editor stores the intent it was started with in a static field, and
 * save uses that field to hand the editor's result back, so each save must follow its own editor
 * call. assertList checks that the table on screen, the store in memory and a fresh read of the
 * store all agree.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The destinations list and its files, started as ActivityMain starts it; the editor it opens is run too. */
@RunWith(RobolectricTestRunner.class)
public class DestinationsTest {
    /**
     * Text fields the editor helper fills, in order; a call with more than four values would run
     * past this array.
     */
    static final int[] PARAMS = {R.id.txt_param_1, R.id.txt_param_2, R.id.txt_param_3, R.id.txt_param_4};
    private Context ctx;
    private XPoisDB db;
    /**
     * Set by editor and read by save; a second editor call before save overwrites it.
     */
    private static Intent editorIntent;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A store rebuilt for every test, so points made by one test never appear in the next.
        db = freshStore(ctx);
    }

    /** App state as ActivitySplash leaves it, with no fix and an empty store. */
    static XPoisDB freshStore(Context ctx) {
        // Clears the static pois field first, so the store returned at the end is not the one an
        // earlier test left behind.
        ReflectionHelpers.setStaticField(SGSettings.class, "pois", null);
        // FileProvider keeps the roots it found first; each test here has its own folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        SGAppState.initialize(ctx);
        LZS.initialize(ctx);
        SGSettings.load(ctx);
        SGDeviceInfo.initialize(ctx);
        // Both fixes are cleared; tests that need a position set one with updateCoordinate after
        // this call.
        SGAppState.updateManualCoordinate(null);
        SGAppState.updateCoordinate(null);
        return SGSettings.pois(ctx);
    }

    private ActivityDestinations open() {   // as ActivityMain.processLocationAction(0)
        // setup() takes the activity through create, start and resume, so the table rows exist
        // when the test reads them.
        return Robolectric.buildActivity(ActivityDestinations.class, new Intent(ctx, ActivityDestinations.class)).setup().get();
    }

    /** Answers, with RESULT_OK, the oldest screen the activity started for a result; returns its intent. */
    static Intent reply(Activity a, Intent data) {
        // Robolectric queues the activity's starts for a result; passing the same intent back to
        // receiveResult lets the shadow match the request code it was started with.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        return started;
    }

    static Intent pick(Activity a, int btn) {
        // Returns the sheet's own intent, so callers can read its button labels through buttons.
        return reply(a, new Intent().putExtra(ActivityActionSheet.PRESSED_BTN, btn));
    }

    static Intent rows(Activity a, int... indexes) {
        // indexes always travels as an int array; rows(a) with no indexes sends an empty one.
        return reply(a, new Intent().putExtra(ActivitySettingsList.SELECTED_ROWS_INDEXES, indexes));
    }

    static String[] buttons(Intent sheet) {
        // The tests compare only the number of labels, which changes with the state the sheet was
        // opened in.
        return sheet.getStringArrayExtra("ACTION_SHEET_BTNS_OTHER");
    }

    /** Runs the editor the list started and types the name (if any) and fields; save() hands its result back. */
    private static ActivityDestinationEdit editor(Activity a, String name, String... params) {
        editorIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        // Built from the exact intent the list sent, so whatever the list chose (kind, pasted
        // text, picked point) reaches the editor.
        ActivityDestinationEdit e = Robolectric.buildActivity(ActivityDestinationEdit.class, editorIntent).setup().get();
        // A null name leaves the field as the editor filled it, as with a pasted point.
        if (name != null) ((EditText) e.findViewById(R.id.txt_name)).setText(name);
        for (int i = 0; i < params.length; i++) ((EditText) e.findViewById(PARAMS[i])).setText(params[i]);
        return e;
    }

    private static void save(Activity a, ActivityDestinationEdit e) {
        // The editor does not run inside the list, so its result code and data are read from its
        // shadow and delivered to the list by hand.
        e.btnSaveClick(null);
        shadowOf(a).receiveResult(editorIntent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    private static View row(ActivityDestinations a, int i) {
        // Rows are the table's direct children in display order.
        return ((TableLayout) a.findViewById(R.id.layout_table)).getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The rows shown, the store's order and the order read back from its table. */
    private void assertList(ActivityDestinations a, String... names) {
        List<String> shown = new ArrayList<>(), stored = new ArrayList<>(), reread = new ArrayList<>();
        for (int i = 0; i < ((TableLayout) a.findViewById(R.id.layout_table)).getChildCount(); i++) shown.add(text(row(a, i), R.id.lbl_value));
        for (XPoi p : db.pois) stored.add(p.name());
        // XPoisDB.pois(ctx) reads the store anew, so a change shown on screen but never written
        // out fails here.
        for (XPoi p : XPoisDB.pois(ctx).pois) reread.add(p.name());
        assertEquals(Arrays.asList(names), shown);
        assertEquals(shown, stored);
        assertEquals(shown, reread);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime; meta state is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void clip(Context ctx, String text) {
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", text));
    }

    /** The app asks for storage; the user allows it. */
    static void allowStorage(Activity a) {
        String p = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // The first permission in the last request must be the storage one.
        assertEquals(p, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Granted before the callback runs, so any permission check made inside the callback sees
        // it allowed.
        shadowOf((Application) a.getApplicationContext()).grantPermissions(p);
        // Reuses the last request's code so the activity can match the answer to its request.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[]{p}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void showsEachPointWithItsCommentAndIcon() {
        // The fix is set before opening, and each row's comment is compared with the point's
        // comment for that same position.
        SGAppState.updateCoordinate(new CLLocationCoordinate2D(51.0, 0.0));
        // Rows follow creation order, so p[i] and icons[i] describe row i.
        XPoi[] p = {db.createPoiBearing("Mast", true, false, 90f, 5f), db.createPoiGps("Home", true, false, 51.5f, -0.12f),
                db.createPoiStar("Sirius", true, false, 101.287f, -16.716f, -546.05f, -1223.14f)};
        int[] icons = {R.mipmap.icon_bearing, R.mipmap.icon_gps, R.mipmap.icon_star_a};
        ActivityDestinations a = open();
        for (int i = 0; i < p.length; i++) {
            assertEquals(p[i].name(), text(row(a, i), R.id.lbl_value));
            assertEquals(p[i].comment(SGAppState.userCoordinate()), text(row(a, i), R.id.lbl_comment));
            // Each row's icon is a TransitionDrawable; its first layer must come from the mipmap
            // that matches the point's kind.
            TransitionDrawable icon = (TransitionDrawable) ((ImageView) row(a, i).findViewById(R.id.img_icon)).getDrawable();
            assertEquals(icons[i], shadowOf(icon.getDrawable(0)).getCreatedFromResId());
        }
    }

    @Test
    public void addsEachKindThroughTheEditor() {
        // Add-sheet buttons used here: 0 bearing, 1 location, 2 map location, 3 star, as the field
        // checks below confirm.
        ActivityDestinations a = open();
        a.btnAddClick(null);
        pick(a, 0);
        // Azimuth 123.5 and elevation -2, checked at the end as a sum of 121.5.
        save(a, editor(a, "Mast", "123.5", "-2"));
        a.btnAddClick(null);
        pick(a, 1);
        // The fourth field is the altitude; Home is checked as 51.5 - 0.12 + 10 = 61.38.
        ActivityDestinationEdit e = editor(a, "Home", "51.5", "-0.12", "10 m");
        ((Switch) e.findViewById(R.id.switch_primary_target)).setChecked(true);
        ((Switch) e.findViewById(R.id.switch_big_pointer)).setChecked(true);
        save(a, e);
        a.btnAddClick(null);
        pick(a, 3);
        // Right ascension 18h36m56.34s is 18.61565 h times 15, which is 279.2348°; declination
        // +38°47'01.3" is 38.7837°.
        save(a, editor(a, "Vega", "18h36m56.34s", "+38°47'01.3\"", "201.03", "287.47"));
        a.btnAddClick(null);
        pick(a, 2);   // a map location: the picker's point goes through the editor
        // The reply goes to the coordinate picker, and its LATITUDE and LONGITUDE extras become
        // the new point's position.
        assertEquals(ActivityCoordinatePicker.class.getName(),
                reply(a, new Intent().putExtra("LATITUDE", 48.8584).putExtra("LONGITUDE", 2.2945)).getComponent().getClassName());
        // No fields are typed, so the picked coordinates pass through the editor unchanged.
        save(a, editor(a, "Tower"));
        assertList(a, "Mast", "Home", "Vega", "Tower");
        XPoi m = db.pois.get(0), h = db.pois.get(1), v = db.pois.get(2), t = db.pois.get(3);
        assertEquals(48.8584f + 2.2945f, t.latitude() + t.longitude(), 1e-4);
        assertEquals(123.5f - 2f, m.azimuth + m.elevation, 1e-3);
        assertEquals(51.5f - 0.12f + 10f, h.latitude() + h.longitude() + h.altitude, 1e-3);
        assertTrue(h.big && t.big && t == db.primaryTarget());   // the next new points start with Home's choices
        // The expected sum is 279.2348 + 38.7837 + 201.03 + 287.47 = 806.5185, within 0.01.
        assertEquals(279.2348f + 38.7837f + 201.03f + 287.47f, v.r0 + v.d0 + v.rs + v.ds, 1e-2);
    }

    @Test
    public void addsStarsFromTheCatalogue() {
        ActivityDestinations a = open();
        a.btnAddClick(null);
        // Button 4 opens the star catalogue as a multi-select list, and rows picks its first and
        // sixth entries.
        pick(a, 4);
        Intent list = rows(a, 0, 5);
        List<StarsCatalog.Star> stars = StarsCatalog.starsList();
        assertEquals(stars.size(), list.getStringArrayExtra("SETTINGS_LIST_VALUES").length);
        // Every catalogue row must carry an icon.
        for (int icon : list.getIntArrayExtra("SETTINGS_LIST_ICONS")) assertTrue(icon != 0);
        assertTrue(list.getBooleanExtra("MULTISELECT_ENABLED", false));
        // The chosen stars are appended in the order they were selected.
        assertList(a, stars.get(0).name, stars.get(5).name);
        assertEquals(stars.get(5).d0, db.pois.get(1).d0, 1e-6);
    }

    @Test
    public void addsAPointPastedFromTheClipboard() {
        ActivityDestinations a = open();
        for (String s : new String[]{"bearing: Far mast 12.500° 3.000°", "location: Home@51.50000 -0.12000 (10.0 m)",
                "star: Vega 18h36m56.34s +38°47'01.3\" 201.030000 287.470000"}) {
            clip(ctx, s);
            a.btnAddClick(null);
            // With a point on the clipboard the add sheet lists six buttons, and button 5 is the
            // one that takes the pasted point.
            assertEquals(6, buttons(pick(a, 5)).length);
            // Nothing is typed: name and fields come from the clipboard text.
            save(a, editor(a, null));
        }
        assertList(a, "Far mast", "Home", "Vega");
        assertEquals(12.5f, db.pois.get(0).azimuth, 1e-3);
        // -0.12 + 10 = 9.88, within 0.1.
        assertEquals(-0.12f + 10f, db.pois.get(1).longitude() + db.pois.get(1).altitude, 0.1);
        assertEquals(279.2348f, db.pois.get(2).r0, 1e-3);
    }

    @Test
    public void editsARow() {
        db.createPoiBearing("Mast", true, false, 90f, 5f);
        ActivityDestinations a = open();
        // Clicking a row opens the editor on that point; saving replaces it, so the list still
        // holds one row.
        row(a, 0).performClick();
        save(a, editor(a, "Old mast", "100", "1"));
        assertList(a, "Old mast");
        // comment(null) is the comment with no fix, as freshStore left none.
        assertEquals(db.pois.get(0).comment(null), text(row(a, 0), R.id.lbl_comment));
        assertEquals(100f, XPoisDB.pois(ctx).pois.get(0).azimuth, 1e-3);
    }

    @Test
    public void deletesBySwipeAndInEditModeThenClearsAll() {
        for (String n : new String[]{"A", "B", "C", "D"}) db.createPoiBearing(n, true, false, 1f, 1f);
        ActivityDestinations a = open();
        // A 200-pixel horizontal drag on row B, followed by its remove button.
        touch(row(a, 1), MotionEvent.ACTION_DOWN, 50, 10);
        touch(row(a, 1), MotionEvent.ACTION_MOVE, 250, 10);
        row(a, 1).findViewById(R.id.btn_remove).performClick();
        // A second of main-looper time lets any delayed work from the removal finish before the
        // lists are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertList(a, "A", "C", "D");
        a.btnEditClick(null);
        // In edit mode the icon is tapped first, then the row's remove button.
        row(a, 0).findViewById(R.id.img_icon).performClick();
        row(a, 0).findViewById(R.id.btn_remove).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertList(a, "C", "D");
        // C is made the primary target, so clearing everything must also clear the primary target.
        db.setPrimaryTargetId(db.pois.get(0).id);
        a.rowBtnActionClick(null);   // still in edit mode: clear all
        // Button 0 confirms clearing everything.
        pick(a, 0);
        assertList(a);
        assertEquals(null, db.primaryTarget());
        // With the list empty, the action row shows the new-destination label again.
        assertEquals(ctx.getString(R.string.new_destination), text(a.findViewById(R.id.row_btn_action), R.id.lbl_row_btn_action));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void reordersByDraggingInEditMode() {
        for (String n : new String[]{"A", "B", "C"}) db.createPoiBearing(n, true, false, 1f, 1f);
        ActivityDestinations a = open();
        // Running the main looper first lets the rows get laid out, so getHeight below is not
        // zero.
        shadowOf(Looper.getMainLooper()).idle();
        a.btnEditClick(null);
        View handle = row(a, 0).findViewById(R.id.img_right);
        // Moves the handle just past one row: with 40-pixel rows y is 49, so A drops below B.
        float y = 5 + row(a, 0).getHeight() + 4;
        touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
        touch(handle, MotionEvent.ACTION_MOVE, 5, y);
        touch(handle, MotionEvent.ACTION_UP, 5, y);
        assertList(a, "B", "A", "C");
    }

    @Test
    public void sortsByNameTypeAndRange() {
        // The fix at 51°N 0°E puts "z near" about 1 km away and "a far" about 222 km away.
        SGAppState.updateCoordinate(new CLLocationCoordinate2D(51.0, 0.0));
        db.createPoiStar("b star", true, false, 10f, 10f, 0f, 0f);
        db.createPoiGps("a far", true, false, 53f, 0f);
        db.createPoiBearing("C", true, false, 1f, 1f);
        db.createPoiGps("z near", true, false, 51.01f, 0f);
        ActivityDestinations a = open();
        // Sorts 0, 1 and 2: by name ignoring case (so "C" comes after "b star"), by kind (bearing,
        // locations in creation order, star), and by range (the bearing first, the star last).
        String[][] expected = {{"a far", "b star", "C", "z near"}, {"C", "a far", "z near", "b star"}, {"C", "z near", "a far", "b star"}};
        for (int k = 0; k < 3; k++) {
            a.btnSortClick(null);
            assertEquals(3, buttons(pick(a, k)).length);
            assertList(a, expected[k]);
        }
    }

    @Test
    public void showsAllTrackedAndInRangePointsOnTheMap() {
        SGAppState.updateCoordinate(new CLLocationCoordinate2D(51.0, 0.0));
        // A range limit of 50 keeps the points 0.1° and 0.2° north of the fix and drops the one 2°
        // north.
        SGSettings.rangeMax = 50;
        db.createPoiGps("near", true, false, 51.1f, 0f);
        db.createPoiGps("near off", false, false, 51.2f, 0f);
        db.createPoiGps("far", true, false, 53f, 0f);
        db.createPoiBearing("bearing", true, false, 1f, 1f);
        ActivityDestinations a = open();
        // Map choices 0 to 3: all locations, tracked only, in range only, tracked and in range;
        // the bearing never becomes a marker.
        String[][] expected = {{"near", "near off", "far"}, {"near", "far"}, {"near", "near off"}, {"near"}};
        for (int k = 0; k < 4; k++) {
            a.btnMapClick(null);
            assertEquals(4, buttons(pick(a, k)).length);
            Intent viewer = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(ActivityLocationsMapViewer.class.getName(), viewer.getComponent().getClassName());
            String[] labels = viewer.getStringArrayExtra("MARKERS_LABELS_PAIRS");
            List<String> shown = new ArrayList<>();
            // Labels come in pairs and the marker's name is the first of each pair.
            for (int i = 0; i < labels.length; i += 2) shown.add(labels[i]);
            assertEquals(Arrays.asList(expected[k]), shown);
        }
    }

    @Test
    public void savesEachFormatToTheHomeFolderAndLoadsThemBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db.createPoiBearing("Mast", false, false, 90f, 5f);
        db.createPoiGps("Home", true, true, 51.5f, -0.12f, 10f);
        db.createPoiStar("Vega", true, false, 279.2347f, 38.7837f, 201.03f, 287.47f);
        ActivityDestinations a = open();
        // Export formats in the order the format list offers them.
        String[] ext = {".spyglass", ".txt", ".kml", ".gpx"};
        // Each of the first two formats writes all three points, while the last two write only the
        // location point.
        int[] saved = {3, 3, 1, 1};
        for (int k = 0; k < 4; k++) {
            a.btnExportClick(null);
            pick(a, 1);
            // Storage permission is asked only on the first save.
            if (k == 0) allowStorage(a);
            rows(a, k);
            // The file name typed in the input form; the extension comes from the chosen format.
            reply(a, new Intent().putExtra(ActivityInputForm.RESULT_TEXT, "points"));
            Intent done = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(String.format(ctx.getString(R.string.d_objects_saved), saved[k]), done.getStringExtra(ActivityInputForm.INPUT_DESCRIPTION));
            assertTrue(new String(Files.readAllBytes(new File(ctx.getExternalFilesDir(null), "points" + ext[k]).toPath())).contains("Home"));
        }
        db.removeAllPois();
        a.btnExportClick(null);
        pick(a, 0);
        // Import reads all four files back: 3 + 3 + 1 + 1 = 8 rows.
        assertEquals(4, rows(a, 0, 1, 2, 3).getStringArrayExtra("SETTINGS_LIST_VALUES").length);
        reply(a, null);   // the count is confirmed
        assertEquals(8, ((TableLayout) a.findViewById(R.id.layout_table)).getChildCount());
        String all = "";
        for (XPoi p : db.pois) {
            all += p.name() + " ";
            // Home sums to 51.5 - 0.12 + 10 = 61.38 and Vega to 806.5184; Mast's sum has no
            // elevation term, so it is its azimuth, 90.
            assertEquals(p.name(), p.azimuth + p.latitude() + p.longitude() + p.altitude + p.r0 + p.d0 + p.rs + p.ds,
                    p.name().equals("Home") ? 61.38f : p.name().equals("Vega") ? 806.5184f : 90f, 1e-3);
        }
        // Every file holds Home, so it is loaded four times.
        assertEquals(4, all.split("Home").length - 1);
    }

    @Test
    public void emailsThePointsAsAttachments() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db.createPoiGps("Home", true, false, 51.5f, -0.12f);
        ActivityDestinations a = open();
        a.btnExportClick(null);
        // Button 2 mails the points; it also asks for storage first.
        pick(a, 2);
        allowStorage(a);
        // The started activity wraps the send intent in EXTRA_INTENT, which is read out here.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<String> files = new ArrayList<>();
        for (Uri u : mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) files.add(u.getAuthority() + "/" + u.getLastPathSegment());
        String p = "com.zaldelio.spyglass.provider/waypoint.";
        // Three attachments from the FileProvider authority, in .spyglass, .kml and .gpx form; the
        // .txt form is not attached.
        assertEquals(Arrays.asList(p + "spyglass", p + "kml", p + "gpx"), files);
    }
}
