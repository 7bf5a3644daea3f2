/*
 * Drives ActivityConverter through its screen: typing in the from and to fields, the convert and
 * swap buttons, the GPS button, the map picker, the format list and the export sheet, checking the
 * field text, the distance and bearing label and the alert labels. Each test starts from fresh
 * settings under the US locale, so numbers use a decimal point and distances show in miles and
 * feet. Typed text is read only when its field loses focus, which is why the type helper moves
 * focus to the table after setting the text.
 */
package com.zaldelio.spyglass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Locale;

/** ActivityConverter as the HUD's Info sheet opens it; starts at Big Ben, "from" in D°M'S" and "to" in MGRS. */
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityConverter c;

    @Before
    public void setUp() {
        // Number formatting follows the default locale; US keeps the decimal point the expected
        // strings contain.
        Locale.setDefault(Locale.US);
        SGAppState.initialize(app);
        SGSettings.load(app); // fresh prefs: defaults, miles, great circles
        c = Robolectric.buildActivity(ActivityConverter.class, new Intent(app, ActivityConverter.class)).setup().get();
    }

    private String text(int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    /** Types into a field and leaves it, as closing the keyboard does (the table takes the focus). */
    private void type(int field, String s) {
        EditText t = c.findViewById(field);
        t.requestFocus();
        t.setText(s);
        c.findViewById(R.id.tableLayout).requestFocus();
    }

    /**
     * Opens the format list for a row, clicks the format button with the given id, confirms with
     * Done and hands the list's own result code and intent back to the converter as if the list
     * had returned.
     */
    private void pickFormat(int row, int format) {
        c.findViewById(row).performClick();
        IntentForResult started = shadowOf(c).getNextStartedActivityForResult();
        ActivitySettingsList list = Robolectric.buildActivity(ActivitySettingsList.class, started.intent).setup().get();
        list.findViewById(format).performClick();
        list.doneClick(null);
        shadowOf(c).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void convertsSwapsTakesGpsAndMapPointsMeasuresAndCopies() {
        type(R.id.txt_from, "48°51'30\"N 2°17'40\"E");
        assertEquals("48°51'30\"N 2°17'40\"E", text(R.id.txt_from));
        // Only the from point changed, so the label gives distance and bearing from it to the
        // starting to point.
        assertEquals("211.7 mi 330.5°NNW", text(R.id.lbl_distance));
        c.findViewById(R.id.btn_convert).performClick();
        assertEquals("31UDQ4824711947", text(R.id.txt_to));
        // Convert writes the from point into the to field, so both points coincide and the
        // distance drops to zero, shown in feet.
        assertEquals("0 ft", text(R.id.lbl_distance));

        // Swap exchanges the formats as well as the texts, so the from row now shows MGRS.
        c.findViewById(R.id.btn_swap).performClick();
        assertEquals("MGRS", text(R.id.lbl_format_from_h));
        assertEquals("31UDQ4824711947", text(R.id.txt_from));
        assertEquals("48°51'30\"N 2°17'40\"E", text(R.id.txt_to));

        SGAppState.updateCoordinate(new CLLocationCoordinate2D(51.4994, -0.122759)); // a GPS fix at Big Ben
        c.btnLocationPressed(null);
        // The expected text comes from gps.ll_to_converter_format itself, so this checks that the
        // fix went into the from field without depending on the exact layout.
        assertEquals(gps.ll_to_converter_format(51.4994, -0.122759, (char) 7), text(R.id.txt_from));

        c.findViewById(R.id.btn_to).performClick();
        IntentForResult picker = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(ActivityCoordinatePicker.class.getName(), picker.intent.getComponent().getClassName());
        // The picker replies with LATITUDE and LONGITUDE extras; the to field now shows them in
        // D°M'S" because swap moved that format to it.
        shadowOf(c).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("LATITUDE", 40.6892).putExtra("LONGITUDE", -74.0445));
        assertEquals("40°41'21\"N 74°02'40\"W", text(R.id.txt_to));
        assertEquals("3473.5 mi 288.4°WNW", text(R.id.lbl_distance));

        c.findViewById(R.id.btn_export).performClick();
        IntentForResult sheet = shadowOf(c).getNextStartedActivityForResult();
        // Button 1 of the export sheet copies the to text and records a pasteboard hash in the
        // default preferences.
        shadowOf(c).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra("ACTION_PRESSED_BTN", 1));
        assertEquals(text(R.id.txt_to), SGSettings.getTextFromClipboard(app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("import.pasteboard.hash"));
    }

    @Test
    public void rejectsUnreadableOrOutOfRangeTextAndUnwritablePoints() {
        EditText from = c.findViewById(R.id.txt_from);
        from.requestFocus(); // entering a field re-reads its own text
        String distance = text(R.id.lbl_distance);
        from.setText("somewhere nice");
        c.findViewById(R.id.tableLayout).requestFocus();
        assertEquals(View.VISIBLE, c.findViewById(R.id.lbl_alert_from).getVisibility());
        assertEquals(distance, text(R.id.lbl_distance)); // the point did not move
        // Text the to field's format cannot read shows that field's alert.
        type(R.id.txt_to, "95.0 10.0");
        assertEquals(View.VISIBLE, c.findViewById(R.id.lbl_alert_to).getVisibility());

        pickFormat(R.id.row_format_to, 13); // OSNG: Big Ben is in Great Britain
        assertEquals("OSNG", text(R.id.lbl_format_to_h));
        // Choosing a new format shows the stored to point in it again, so the alert is hidden.
        assertEquals(View.GONE, c.findViewById(R.id.lbl_alert_to).getVisibility());
        type(R.id.txt_from, "40.6892 -74.0445");
        c.btnConvertPressed(null);
        assertEquals("N/A", text(R.id.txt_to)); // no OSNG grid in New York
        assertEquals(View.VISIBLE, c.findViewById(R.id.lbl_alert_to).getVisibility());
    }
}
