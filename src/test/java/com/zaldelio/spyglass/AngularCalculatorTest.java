package com.zaldelio.spyglass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Locale;

/** ActivityAngularCalculator as the HUD reaches it: two bearings from the meter button, then the calc button's sheet. */
@RunWith(RobolectricTestRunner.class)
public class AngularCalculatorTest {
    private ActivityMain main;
    private ActivityController<ActivityAngularCalculator> controller;
    private ActivityAngularCalculator calc;

    @Before
    public void setUp() {
        Locale.setDefault(Locale.US);
        main = AppStart.launch(true); // a pro user: the HUD shows the meter and calc buttons
    }

    /** The HUD: bearings A at 10° and B at 12°, the calc sheet, its Δazimuth row; the calculator it starts. */
    private void openFromHud() {
        SGAppState.shared.azimuth = 10;
        main.OnMeterPressed();
        SGAppState.shared.azimuth = 12;
        main.OnMeterPressed();
        main.OnCalcPressed();
        IntentForResult sheet = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent().putExtra("ACTION_PRESSED_BTN", 0));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(2.0, started.getDoubleExtra("EXTRA_ANGLE", 0), 1e-6);
        controller = Robolectric.buildActivity(ActivityAngularCalculator.class, started).setup();
        calc = controller.get();
    }

    private String text(int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }

    /** Types into a field and leaves it, as closing the keyboard does (the table takes the focus). */
    private void type(int field, String s) {
        EditText t = calc.findViewById(field);
        t.requestFocus();
        t.setText(s);
        calc.findViewById(R.id.tableLayout).requestFocus();
    }

    @Test
    public void computesEachValueFromTheOtherTwoWithUnitsAndMils() {
        openFromHud();
        assertEquals("2°", text(R.id.txt_angle));
        assertEquals("1000", text(R.id.txt_distance)); // first start: 1000 units away
        assertEquals("34.91013", text(R.id.txt_size)); // size = 2·d·tan(a/2)

        ((Switch) calc.findViewById(R.id.switch_calc_distance)).setChecked(true);
        type(R.id.txt_angle, "4");
        assertEquals("499.84766", text(R.id.txt_distance)); // distance = s / (2·tan(a/2))

        ((Switch) calc.findViewById(R.id.switch_calc_distance)).setChecked(false);
        ((Switch) calc.findViewById(R.id.switch_calc_angle)).setChecked(true);
        type(R.id.txt_distance, "100 m");
        assertEquals("100 m", text(R.id.txt_distance));
        assertEquals("19.802525°", text(R.id.txt_angle)); // angle = 2·atan(s/2 / d)

        calc.findViewById(R.id.switch_milspec_units).performClick();
        assertEquals("352.044897", text(R.id.txt_angle));
        type(R.id.txt_size, "50");
        assertEquals("499.066434", text(R.id.txt_angle)); // from the typed size, in mils

        type(R.id.txt_size, "a lot");
        assertEquals(View.VISIBLE, calc.findViewById(R.id.lbl_alert_size).getVisibility());
        type(R.id.txt_angle, "wide");
        assertEquals(View.VISIBLE, calc.findViewById(R.id.lbl_alert_angle).getVisibility());
    }

    @Test
    public void aTypedSizeStaysWhenTypedAfterTheAngle() {
        openFromHud();
        type(R.id.txt_angle, "3");
        type(R.id.txt_size, "60");
        assertEquals("60", text(R.id.txt_size));
        assertEquals("1145.653779", text(R.id.txt_distance)); // 60 / (2·tan(1.5°))
    }

    @Test
    public void distanceComesFromAPickedPointAndMeasureHandsOverToTheHud() {
        openFromHud();
        SGAppState.updateCoordinate(new CLLocationCoordinate2D(51.4994, -0.122759)); // the user's fix
        calc.findViewById(R.id.btn_distance).performClick();
        IntentForResult picker = shadowOf(calc).getNextStartedActivityForResult();
        assertEquals(ActivityCoordinatePicker.class.getName(), picker.intent.getComponent().getClassName());
        controller.pause();
        shadowOf(calc).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("LATITUDE", 51.5007).putExtra("LONGITUDE", -0.1246));
        controller.resume();
        assertEquals("633 ft", text(R.id.txt_distance)); // this user's units: feet
        assertEquals("22.098112 ft", text(R.id.txt_size));

        calc.findViewById(R.id.btn_angle).performClick();
        assertTrue(calc.isFinishing());
        assertTrue(SGAppState.shared.isMeasuringAngle);
        assertFalse("the old pair is cleared for a new measure", SGAppState.shared.calcHasJob());
        main.OnMeterPressed();
        main.OnMeterPressed(); // the second bearing finishes the measure: the calc sheet opens again
        assertFalse(SGAppState.shared.isMeasuringAngle);
        assertEquals(ActivityActionSheet.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
