package com.zaldelio.spyglass;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.CharContaner;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.Locale;

public class ActivityAngularCalculator extends ActivityBase {

    private static final int COORDINATE_PICKER_LOCATION = 20;

    public static final String EXTRA_DOUBLE_ANGLE = "EXTRA_ANGLE";

    private double angle;
    private double distance;
    private boolean has_units;
    private char units_system;
    private char units_format;
    private boolean forced_units;
    private double size;

    private TableLayout table;
    private ViewGroup rootLayout;
    private EditText txtAngle;
    private EditText txtDistance;
    private EditText txtSize;
    private TextView lblAlertAngle;
    private TextView lblAlertDistance;
    private TextView lblAlertSize;
    private Switch swCalcAngle;
    private Switch swCalcDistance;
    private Switch swMilspecUnits;

    private String strAngle;
    private String strDistance;
    private String strSize;

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        boolean kActive = false;
        public void onGlobalLayout() {
            Rect r = new Rect();
            View contentView = getWindow().getDecorView();
            contentView.getWindowVisibleDisplayFrame(r);
            float rootViewHeight = rootLayout.getRootView().getHeight();
            SGLog.d("ActivityInputForm: Layout changed: " + r.height() + ", rootLayout Height: " + rootViewHeight);
            float heightDiff;
            if (SGDeviceInfo.hasNavBar()) {
                heightDiff = rootViewHeight - SGDeviceInfo.navigationBarHeight();
            } else {
                heightDiff = rootViewHeight;
            }
            if (r.bottom < heightDiff) {
                if (!kActive) {
                    // Keyboard showed
                    kActive = true;
                    SGLog.d("ActivityAngularCalculator: " + "Keyboard showed");
                }
            } else {
                if (kActive) {
                    // Keyboard hidden
                    kActive = false;
                    SGLog.d("ActivityAngularCalculator: " + "Keyboard hidden");
                    stopAllEditing();
                }
            }
        }
    };

    TextView.OnEditorActionListener eActionListener =
            new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event)
                {
                    SGLog.d("ActivityAngularCalculator: " + "onEditorAction: " + actionId);
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        stopAllEditing();
                        // Return true if you have consumed the action, else false.
                        return true;
                    }
                    return false;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.setTitle(Html.fromHtml("<font color=\"#cccccc\">" + getString(R.string.angular_calculator) + "</font>", Html.FROM_HTML_MODE_LEGACY));

        setContentView(R.layout.activity_angular_calculator);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        //region Insets processing
        View calculatorLayout = findViewById(R.id.calculator_layout);
        int maxB = SGDeviceInfo.padding_max();
        calculatorLayout.setPadding(0, 0, 0, maxB);
        findViewById(R.id.tableLayout).setPadding(0, maxB, 0, 0);
        //endregion

        rootLayout = findViewById(R.id.calculator_layout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);


        updateUI();
        load();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_DOUBLE_ANGLE)) {
            reloadWithAngle(extras.getDouble(EXTRA_DOUBLE_ANGLE));
        }
    }

    protected void onResume() {
        super.onResume();
        try {
            processCalcCoordinate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void onBackPressed() {
        save();
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COORDINATE_PICKER_LOCATION && resultCode == RESULT_OK) {
            double lat = data.getDoubleExtra("LATITUDE", 0);
            double lon = data.getDoubleExtra("LONGITUDE", 0);

            SGAppState.shared.calcLocation = new CLLocationCoordinate2D(lat, lon);
        }
    }

    private void processCalcCoordinate() {
        if (SGAppState.shared == null || SGAppState.shared.calcLocation == null) {
            return;
        }

        double d = 0;
        CLLocationCoordinate2D c = SGAppState.userCoordinate();
        CLLocationCoordinate2D a = SGAppState.shared.calcLocation;
        if (SGSettings.rhumblines) {
            d = gps.gps_rhumb_distance(c.latitude, c.longitude, a.latitude, a.longitude);
        } else {
            d = gps.gps_distance(c.latitude, c.longitude, a.latitude, a.longitude);
        }
        int su = SGSettings.units;
        String s = null;
        if (su == 1 || su == 2) {
            s = gps.distance_to_units_string(d, '\0', SGSettings.smaller_us);
        } else {
            s = gps.distance_to_units_string(d, '\u0001', SGSettings.smaller);
        }
        if (s != null) {
            txtDistance.setText(s);
            distanceChanged();
        }

        SGAppState.shared.calcLocation = null;
    }

    private void load() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        has_units = sp.getBoolean("calc.ua", false);
        units_system = (char)sp.getInt("calc.us", 0);
        units_format = (char)sp.getInt("calc.uf", 0);
        forced_units = sp.getBoolean("calc.fu", false);
        swCalcAngle.setChecked(sp.getBoolean("calc.pa", false));
        swCalcDistance.setChecked(sp.getBoolean("calc.pd", false));
        swMilspecUnits.setChecked(sp.getBoolean("calc.m", false));
        angle = sp.getFloat("calc.a", 0);
        distance = (double)sp.getFloat("calc.d", 0);
        size = (double)sp.getFloat("calc.s", 0);
        if (angle == 0) {
            angle = swMilspecUnits.isChecked() ? 1 : 22.5 / 400;
        }
        if (distance == 0) {
            distance = 1000.0;
        }
        if (size == 0) {
            size = 0.981748019659089;
        }

        strAngle = formatAngles(angle);
        strDistance = formatLength(distance);
        strSize = formatLength(size);

        txtAngle.setText(strAngle);
        txtDistance.setText(strDistance);
        txtSize.setText(strSize);
    }

    private void save() {
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(this).edit();
        spe.putBoolean("calc.ua", has_units);
        spe.putInt("calc.us", units_system);
        spe.putInt("calc.uf", units_format);
        spe.putBoolean("calc.fu", forced_units);
        spe.putBoolean("calc.pa", swCalcAngle.isChecked());
        spe.putBoolean("calc.pd", swCalcDistance.isChecked());
        spe.putBoolean("calc.m", swMilspecUnits.isChecked());
        spe.putFloat("calc.a", (float)angle);
        spe.putFloat("calc.d", (float)distance);
        spe.putFloat("calc.s", (float)size);
        spe.commit();
    }

    private void reloadWithAngle(double a) {
        SGLog.d("ActivityAngularCalculator: reloadWithAngle: " + a);
        double newangle = swMilspecUnits.isChecked() ? Globals.DegreesToMils(a) : a;
        angle = newangle;
        angle = (Math.floor(angle * 10)) / 10;
        txtAngle.setText(formatAngles(angle));
        // lengths that follow the settings' units are converted when those units have changed
        if (has_units && !forced_units) {
            char su = SGSettings.units_system();
            char sf = SGSettings.units_format();
            if (su != units_system || sf != units_format) {
                double meters = gps.units_to_distance(distance, units_system, units_format);
                distance = gps.distance_to_units(meters, su, sf);

                meters = gps.units_to_distance(size, units_system, units_format);
                size = gps.distance_to_units(meters, su, sf);

                units_system = su;
                units_format = sf;
                txtDistance.setText(formatLength(distance));
                txtSize.setText(formatLength(size));
            }
        }
        angleChanged();
    }

    private void angleChanged() {

        String s = txtAngle.getText().toString();
        SGLog.d("ActivityAngularCalculator: angleChanged: " + s);
        strAngle = s;

        DoubleContaner value = new DoubleContaner();
        if (!gps.string_to_dv(s, value)) {
            lblAlertAngle.setVisibility(View.VISIBLE);
            return;
        }
        lblAlertAngle.setVisibility(View.GONE);

        angle = value.value;

        String text = formatAngles(angle);
        SGLog.d("ActivityAngularCalculator: value: " + value.value + ", new text: " + text);
        txtAngle.setText(text);
        strAngle = text;

        if (swCalcDistance.isChecked()) {
            calculate_distance();
        } else {
            calculate_size();
        }
    }

    private void distanceChanged() {
        String s = txtDistance.getText().toString();
        SGLog.d("ActivityAngularCalculator: distanceChanged: " + s);
        strDistance = s;

        CharContaner un = new CharContaner();
        CharContaner uf = new CharContaner();
        long uu = gps.gps_parse_distance_units(s, un, uf);
        SGLog.d("ActivityAngularCalculator: un: " + uu + ", us: " + (int) un.value + ", uf: " + (int) uf.value);
        if (uu > 0) {
            has_units = true;
            units_system = un.value;
            units_format = uf.value;
            forced_units = units_system != SGSettings.units_system() || units_format != SGSettings.units_format();
        } else {
            has_units = false;
            forced_units = false;
        }
        SGLog.d("ActivityAngularCalculator: forced_units: " + forced_units);

        DoubleContaner value = new DoubleContaner();
        if (!gps.gps_parse_distance_format(s, un.value, uf.value, value)) {
            SGLog.d("ActivityAngularCalculator: value: " + value.value);
            lblAlertDistance.setVisibility(View.VISIBLE);
            return;
        }
        lblAlertDistance.setVisibility(View.GONE);

        distance = gps.distance_to_units(value.value, un.value, uf.value);

        String text = formatLength(distance);
        SGLog.d("ActivityAngularCalculator: new text: " + text);
        txtDistance.setText(text);
        strDistance = text;

        if (swCalcAngle.isChecked()) {
            calculate_angle();
        } else {
            calculate_size();
        }
    }

    private void sizeChanged() {
        String s = txtSize.getText().toString();
        SGLog.d("ActivityAngularCalculator: sizeChanged: " + s);
        strSize = s;

        CharContaner un = new CharContaner();
        CharContaner uf = new CharContaner();
        long uu = gps.gps_parse_distance_units(s, un, uf);
        if (uu > 0) {
            has_units = true;
            units_system = un.value;
            units_format = uf.value;
            forced_units = units_system != SGSettings.units_system() || units_format != SGSettings.units_format();
        } else {
            has_units = false;
            forced_units = false;
        }

        DoubleContaner value = new DoubleContaner();
        if (!gps.gps_parse_distance_format(s, un.value, uf.value, value)) {
            lblAlertSize.setVisibility(View.VISIBLE);
            return;
        }
        lblAlertSize.setVisibility(View.GONE);

        size = gps.distance_to_units(value.value, un.value, uf.value);

        String text = formatLength(size);
        SGLog.d("ActivityAngularCalculator: new text: " + text);
        txtSize.setText(text);
        strSize = text;

        if (swCalcAngle.isChecked()) {
            calculate_angle();
        } else {
            calculate_distance();
        }
    }

    private void stopAllEditing() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        }
        table.requestFocus();
    }

    private void updateUI() {
        table = (TableLayout)findViewById(R.id.tableLayout);
        table.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                SGLog.d("ActivityAngularCalculator: table onFocusChange: " + hasFocus);
                if (hasFocus) {
                    boolean re_a = !strAngle.equals(txtAngle.getText().toString());
                    boolean re_d = !strDistance.equals(txtDistance.getText().toString());
                    boolean re_s = !strSize.equals(txtSize.getText().toString());
                    if (re_a) {
                        angleChanged();
                    }
                    if (re_d) {
                        distanceChanged();
                    }
                    if (re_s) {
                        sizeChanged();
                    }
                }
            }
        });

        findViewById(R.id.btn_angle).setAlpha(0.77f);
        findViewById(R.id.btn_distance).setAlpha(0.77f);
        findViewById(R.id.btn_done).setAlpha(0.77f);

        lblAlertAngle = (TextView)findViewById(R.id.lbl_alert_angle);
        lblAlertDistance = (TextView)findViewById(R.id.lbl_alert_distance);
        lblAlertSize = (TextView)findViewById(R.id.lbl_alert_size);
        
        lblAlertAngle.setVisibility(View.GONE);
        lblAlertDistance.setVisibility(View.GONE);
        lblAlertSize.setVisibility(View.GONE);

        txtAngle = (EditText)findViewById(R.id.txt_angle);
        txtAngle.setHint(LZS.getStringP(this, R.string.angle));
        txtAngle.setOnEditorActionListener(eActionListener);

        txtDistance = (EditText)findViewById(R.id.txt_distance);
        txtDistance.setHint(LZS.getStringP(this, R.string.distance));
        txtDistance.setOnEditorActionListener(eActionListener);

        txtSize = (EditText)findViewById(R.id.txt_size);
        txtSize.setHint(LZS.getStringP(this, R.string.size));
        txtSize.setOnEditorActionListener(eActionListener);

        swCalcAngle = (Switch)findViewById(R.id.switch_calc_angle);
        swCalcAngle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 SGLog.d("ActivityAngularCalculator: swCalcAngle changed: " + isChecked);
            }
        });
        swCalcDistance = (Switch)findViewById(R.id.switch_calc_distance);
        swCalcDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGLog.d("ActivityAngularCalculator: swCalcDistance changed: " + isChecked);
            }
        });
        swMilspecUnits = (Switch)findViewById(R.id.switch_milspec_units);
        swMilspecUnits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SGLog.d("ActivityAngularCalculator: swMilspecUnits changed: " + isChecked);
                if (isChecked) {
                    angle = Globals.DegreesToMils(angle);
                } else {
                    angle = Globals.MilsToDegrees(angle);
                }
                strAngle = formatAngles(angle);
                txtAngle.setText(strAngle);
            }
        });
    }
    

    private String cutCrap(String str) {
        String s = str;
        while (s.endsWith("0") || s.endsWith(".")) {
            if (s.length() == 1) {
                break;
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
                break;
            }
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private String formatAngles(double v) {
        String s = String.format(Locale.US, "%f", v);
        SGLog.d("ActivityAngularCalculator: formatAngles: " + s);
        s = cutCrap(s);
        if (!swMilspecUnits.isChecked()) {
            s = s + "\u00b0";
        }
        return s;
    }

    private String formatLength(double v) {
        String s = String.format(Locale.US, "%f", v);
        s = cutCrap(s);
        if (has_units) {
            s = String.format(Locale.US, "%s %s", s, gps.distance_format_to_abbr_string(units_system, units_format));
        }
        return s;
    }


    private void calculate_angle() {
        double a = Math.toDegrees(Math.atan2(size / 2, distance) * 2);
        angle = swMilspecUnits.isChecked() ? Globals.DegreesToMils(a) : a;
        strAngle = formatAngles(angle);
        txtAngle.setText(strAngle);
        lblAlertAngle.setVisibility(View.GONE);
    }

    private void calculate_distance() {
        double a = angle;
        a = swMilspecUnits.isChecked() ? Globals.MilsToDegrees(a) : a;
        distance = size / (Math.tan(Math.toRadians(a) / 2) * 2);
        strDistance = formatLength(distance);
        txtDistance.setText(strDistance);
        lblAlertDistance.setVisibility(View.GONE);
    }

    private void calculate_size() {
        double a = angle;
        a = swMilspecUnits.isChecked() ? Globals.MilsToDegrees(a) : a;
        size = distance * Math.tan(Math.toRadians(a) / 2) * 2;
        strSize = formatLength(size);
        txtSize.setText(strSize);
        lblAlertSize.setVisibility(View.GONE);
    }

    //region Handlers
    // Handlers ///////////////////////////////////////////////////////////////////////////////
    public void btnMeterPressed(View view) {
        SGLog.d("ActivityAngularCalculator: btnMeterPressed");
        stopAllEditing();
        save();
        SGAppState.shared.isMeasuringAngle = true;
        SGAppState.shared.triangulate();
        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void btnCompassPressed(View view) {
        SGLog.d("ActivityAngularCalculator: btnCompassPressed");
        stopAllEditing();
        Intent intent = ActivityCoordinatePicker.createCoordinatePicker(this);
        startActivityForResult(intent, COORDINATE_PICKER_LOCATION);
    }

    public void btnDoneClick(View view) {
        SGLog.d("ActivityAngularCalculator: btnDoneClick");
        onBackPressed();
    }

    //endregion
}
