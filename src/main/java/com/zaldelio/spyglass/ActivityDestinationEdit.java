package com.zaldelio.spyglass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.zaldelio.spyglass.SGMap.SGMarkerInfo;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ActivityDestinationEdit extends ActivityBase {
	
    public final static String DESTINATION_EDIT_NAME = "DESTINATION_EDIT_NAME";
	public final static String DESTINATION_EDIT_TRACKING = "DESTINATION_EDIT_TRACKING";
	public final static String DESTINATION_EDIT_PRIMARY = "DESTINATION_EDIT_PRIMARY";
	public final static String DESTINATION_EDIT_BIG_POINT = "DESTINATION_EDIT_BIG_POINT";
    public final static String DESTINATION_EDIT_AZIMUTH = "DESTINATION_EDIT_AZIMUTH";
	public final static String DESTINATION_EDIT_ELEVATION = "DESTINATION_EDIT_ELEVATION";
    public final static String DESTINATION_EDIT_LATITUDE = "DESTINATION_EDIT_LATITUDE";
	public final static String DESTINATION_EDIT_LONGITUDE = "DESTINATION_EDIT_LONGITUDE";
	public final static String DESTINATION_EDIT_ALTITUDE = "DESTINATION_EDIT_ALTITUDE";
    public final static String DESTINATION_EDIT_R0 = "DESTINATION_EDIT_R0";
	public final static String DESTINATION_EDIT_D0 = "DESTINATION_EDIT_D0";
	public final static String DESTINATION_EDIT_RS = "DESTINATION_EDIT_RS";
	public final static String DESTINATION_EDIT_DS = "DESTINATION_EDIT_DS";

	private final static String DESTINATION_EDIT_TYPE = "DESTINATION_EDIT_TYPE";
	private final static String DESTINATION_EDIT_HEADER = "DESTINATION_EDIT_HEADER";
	private final static String DESTINATION_EDIT_NEW = "DESTINATION_EDIT_NEW";

	private final static int ACTION_SHEET_EXPORT = 0;
	private final static int ACTION_SHEET_EDIT = 1;
	private final static int ACTION_SHEET_MAP = 2;
	private final static int ACTION_SHEET_TURN = 3;
	private final static int COORDINATE_PICKER = 10;

	public static Intent createDestinationEdit(Context context, XPoi poi) {
		SGLog.d("ActivityDestinationEdit: createDestinationEdit");
		Intent intent = new Intent(context, ActivityDestinationEdit.class);
		intent.putExtra(DESTINATION_EDIT_TYPE, poi.type());
		switch (poi.type()) {
			case 1: intent.putExtra(DESTINATION_EDIT_HEADER, context.getString(R.string.edit_bearing)); break;
			case 2: intent.putExtra(DESTINATION_EDIT_HEADER, context.getString(R.string.edit_location)); break;
			case 3: intent.putExtra(DESTINATION_EDIT_HEADER, context.getString(R.string.edit_star)); break;
			default: break;
		}
		intent.putExtra(DESTINATION_EDIT_TRACKING, poi.track);
		intent.putExtra(DESTINATION_EDIT_PRIMARY, poi.primary());
		intent.putExtra(DESTINATION_EDIT_BIG_POINT, poi.big);
		intent.putExtra(DESTINATION_EDIT_NAME, poi.name());
		intent.putExtra(DESTINATION_EDIT_AZIMUTH, poi.azimuth);
		intent.putExtra(DESTINATION_EDIT_ELEVATION, poi.elevation);
		intent.putExtra(DESTINATION_EDIT_LATITUDE, poi.latitude());
		intent.putExtra(DESTINATION_EDIT_LONGITUDE, poi.longitude());
		intent.putExtra(DESTINATION_EDIT_ALTITUDE, poi.altitude);
		intent.putExtra(DESTINATION_EDIT_R0, poi.r0);
		intent.putExtra(DESTINATION_EDIT_D0, poi.d0);
		intent.putExtra(DESTINATION_EDIT_RS, poi.rs);
		intent.putExtra(DESTINATION_EDIT_DS, poi.ds);
		return intent;
	}

	public static Intent createDestinationEditNew(Context context, String header, int type, XPoi poi) {
		SGLog.d("ActivityDestinationEdit: createDestinationEdit");
		Intent intent = new Intent(context, ActivityDestinationEdit.class);
		intent.putExtra(DESTINATION_EDIT_TYPE, type);
		if (header != null) {
			intent.putExtra(DESTINATION_EDIT_HEADER, header);
		}
		intent.putExtra(DESTINATION_EDIT_NEW, true);
		if (poi != null) {
			intent.putExtra(DESTINATION_EDIT_NAME, poi.name());
			intent.putExtra(DESTINATION_EDIT_AZIMUTH, poi.azimuth);
			intent.putExtra(DESTINATION_EDIT_ELEVATION, poi.elevation);
			intent.putExtra(DESTINATION_EDIT_LATITUDE, poi.latitude());
			intent.putExtra(DESTINATION_EDIT_LONGITUDE, poi.longitude());
			intent.putExtra(DESTINATION_EDIT_ALTITUDE, poi.altitude);
			intent.putExtra(DESTINATION_EDIT_R0, poi.r0);
			intent.putExtra(DESTINATION_EDIT_D0, poi.d0);
			intent.putExtra(DESTINATION_EDIT_RS, poi.rs);
			intent.putExtra(DESTINATION_EDIT_DS, poi.ds);
		}
		return intent;
	}
	
	private EditText txtName, txtParameter1, txtParameter2, txtParameter3, txtParameter4;
	private TextView lblParameterWarning1, lblParameterWarning2, lblParameterWarning3, lblParameterWarning4;
	private Switch swTracking, swPrimaryTarget, swBigPoint, swMilspecUnits;
	private View viewLastFocused = null;
	private TableLayout table;
	private ViewGroup rootLayout;

	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		boolean kActive = false;

		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			float screenHeight = (float)rootLayout.getRootView().getHeight();
			SGLog.d("ActivityInputForm: Layout changed: " + r.height() + ", rootLayout Height: " + screenHeight);
			if (SGDeviceInfo.hasNavBar()) {
				screenHeight -= SGDeviceInfo.navigationBarHeight();
			}
			if (r.bottom < screenHeight) {
				// Keyboard showed
				if (!kActive) {
					kActive = true;
					SGLog.d("ActivityDestinationEdit: Keyboard showed");
				}
			} else {
				// Keyboard hide
				if (kActive) {
					kActive = false;
					SGLog.d("ActivityDestinationEdit: Keyboard hidden");
					stopAllEditing();
				}
			}
		}
	};
	
	TextView.OnEditorActionListener eActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			SGLog.d("ActivityDestinationEdit: onEditorAction: " + actionId);
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				stopAllEditing();
				handled = true;
			}
			return handled;
		}
	};
	
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			LOG("table has focus: " + hasFocus);
			if (hasFocus) {
				if (viewLastFocused != null) {
					checkParameters(viewLastFocused);
				}
				viewLastFocused = null;
			}
		}
	};
	
	private int type = 1;
	private boolean newDestination = false;
	private boolean defaultTracking = false;
	private boolean defaultPrimary = false;
	private boolean defaultBig = false;
	private boolean defaultMilspec = false;
	private String name = null;
	private String poiName = null;
	private boolean tracking = false;
	private boolean primary = false;
	private boolean big = false;
	private float azimuth = 0.0f;
	private float elevation = 0.0f;
	private float latitude = 0.0f;
	private float longitude = 0.0f;
	private float altitude = 0.0f;
	private float r0 = 0.0f;	
	private float d0 = 0.0f;
	private float rs = 0.0f;
	private float ds = 0.0f;
	private boolean hasCoordinate = false;
	private int[] actionShitMap = new int[5];
	private int[] actionShitTurn = new int[4];
	char geo, grd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SGLog.d("ActivityDestinationEdit: onCreate");
		super.onCreate(savedInstanceState);
		
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		Bundle extras = getIntent().getExtras();
 		String header = null;
		if (extras != null) {
			if (extras.containsKey(DESTINATION_EDIT_TYPE)) {
				type = extras.getInt(DESTINATION_EDIT_TYPE);
			}
			if (extras.containsKey(DESTINATION_EDIT_NEW)) {
				newDestination = extras.getBoolean(DESTINATION_EDIT_NEW);
			}
    		if (extras.containsKey(DESTINATION_EDIT_HEADER)) {
    			header = extras.getString(DESTINATION_EDIT_HEADER);
    		}
    		if (extras.containsKey(DESTINATION_EDIT_NAME)) {
    			name = extras.getString(DESTINATION_EDIT_NAME);
    			poiName = name;
    		}
    		if (extras.containsKey(DESTINATION_EDIT_TRACKING)) {
    			tracking = extras.getBoolean(DESTINATION_EDIT_TRACKING);
    		}
			if (extras.containsKey(DESTINATION_EDIT_PRIMARY)) {
				primary = extras.getBoolean(DESTINATION_EDIT_PRIMARY);
			}
			if (extras.containsKey(DESTINATION_EDIT_BIG_POINT)) {
				big = extras.getBoolean(DESTINATION_EDIT_BIG_POINT);
			}
			if (extras.containsKey(DESTINATION_EDIT_AZIMUTH)) {
				azimuth = extras.getFloat(DESTINATION_EDIT_AZIMUTH);
			}
			if (extras.containsKey(DESTINATION_EDIT_ELEVATION)) {
				elevation = extras.getFloat(DESTINATION_EDIT_ELEVATION);
			}
			if (extras.containsKey(DESTINATION_EDIT_LATITUDE)) {
				latitude = extras.getFloat(DESTINATION_EDIT_LATITUDE);
			}
			if (extras.containsKey(DESTINATION_EDIT_LONGITUDE)) {
				longitude = extras.getFloat(DESTINATION_EDIT_LONGITUDE);
			}
			if (extras.containsKey(DESTINATION_EDIT_ALTITUDE)) {
				altitude = extras.getFloat(DESTINATION_EDIT_ALTITUDE);
			}
			if (extras.containsKey(DESTINATION_EDIT_R0)) {
				r0 = extras.getFloat(DESTINATION_EDIT_R0);
			}
			if (extras.containsKey(DESTINATION_EDIT_D0)) {
				d0 = extras.getFloat(DESTINATION_EDIT_D0);
			}
			if (extras.containsKey(DESTINATION_EDIT_RS)) {
				rs = extras.getFloat(DESTINATION_EDIT_RS);
			}
			if (extras.containsKey(DESTINATION_EDIT_DS)) {
				ds = extras.getFloat(DESTINATION_EDIT_DS);
			}
 		}
		if (poiName == null) {
			switch (type) {
				case 1: poiName = getString(R.string.bearing); break;
				case 2: poiName = getString(R.string.gps); break;
				case 3: poiName = getString(R.string.star); break;
				default: break;
			}
		}
		if (header != null) {
			setTitle(Html.fromHtml("<font color=\"#cccccc\">" + header + "</font>", Html.FROM_HTML_MODE_LEGACY));
		}
    	
	    setContentView(R.layout.activity_destination_edit);
	    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);
	    
		View view = findViewById(R.id.calculator_layout);
		int pad = SGDeviceInfo.padding_max();
		view.setPadding(0, 0, 0, pad);
		findViewById(R.id.layout_table).setPadding(0, pad, 0, 0);
		
	    findViewById(R.id.btn_export).setAlpha(0.33f);
	    findViewById(R.id.btn_edit).setAlpha(0.33f);
	    findViewById(R.id.btn_map).setAlpha(0.33f);
	    findViewById(R.id.btn_turn).setAlpha(0.33f);
	    findViewById(R.id.btn_cancel).setAlpha(0.33f);
	    findViewById(R.id.btn_save).setAlpha(0.77f);

		rootLayout = (ViewGroup)findViewById(R.id.calculator_layout);
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
		table = (TableLayout)findViewById(R.id.layout_table);
		table.setOnFocusChangeListener(focusChangeListener);
		hasCoordinate = (SGAppState.userCoordinate() != null);
		
		load();
		
	    updateUI();
	}
	
	@Override
	public void onBackPressed() {
		finishActivity(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		switch (requestCode) {
			case ACTION_SHEET_EXPORT:
				if (resultCode == Activity.RESULT_OK) {
					processExportDestination(data.getIntExtra("ACTION_PRESSED_BTN", -1));
				} 
				break;
			case ACTION_SHEET_EDIT:
				if (resultCode == Activity.RESULT_OK) {
					processEditDestination(data.getIntExtra("ACTION_PRESSED_BTN", -1));
				} 
				break;
			case ACTION_SHEET_MAP:
				if (resultCode == Activity.RESULT_OK) {
					processMapDestination(data.getIntExtra("ACTION_PRESSED_BTN", -1));
				} 
				break;
			case ACTION_SHEET_TURN:
				if (resultCode == Activity.RESULT_OK) {
					processTurnDestination(data.getIntExtra("ACTION_PRESSED_BTN", -1));
				} 
				break;
			case COORDINATE_PICKER:
				if (resultCode == Activity.RESULT_OK) {
					double lat = data.getDoubleExtra("LATITUDE", .0), lon =  data.getDoubleExtra("LONGITUDE", .0);
					txtParameter1.setText(gps.degrees_to_geo_format(lat, geo, '\u0001'));
					txtParameter2.setText(gps.degrees_to_geo_format(lon, geo, '\u0002'));
					updateLatLng(false);
				} 
				break;
		}
	}

	@Override
	protected void onPermissionGranted(String permission) {
		switch (permission) {
			case "android.permission.WRITE_EXTERNAL_STORAGE":
				if (coordinateToShare != null)
					SGAppState.shareLocationViaEmail(this, name, coordinateToShare, true);
				coordinateToShare = null;
				break;
		}
		super.onPermissionGranted(permission);
	}

	@Override
	protected void onPermissionDenied(String permission) {
		switch (permission) {
			case "android.permission.WRITE_EXTERNAL_STORAGE":
				if (coordinateToShare != null)
					SGAppState.shareLocationViaEmail(this, name, coordinateToShare, false);
				coordinateToShare = null;
				break;
		}
		super.onPermissionDenied(permission);
	}
	
	CLLocationCoordinate2D coordinateToShare = null;

	private void updateEditText(EditText editText, boolean hasFocus) {
		int pr = hasFocus ? 0 : dp(15);
		editText.setPadding(0, dp(10), pr, dp(10));
		if (hasFocus) {
			editText.setSelection(editText.getText().length());
			showKeyboard(true);
		} else {
			editText.setSelection(0);
		}
	}
	
    private void updateUI() {
    	
    	findViewById(R.id.btn_clear_txt_name).setVisibility(View.GONE);
    	findViewById(R.id.btn_clear_txt_param_1).setVisibility(View.GONE);
	    findViewById(R.id.btn_clear_txt_param_2).setVisibility(View.GONE);
	    findViewById(R.id.btn_clear_txt_param_3).setVisibility(View.GONE);
	    findViewById(R.id.btn_clear_txt_param_4).setVisibility(View.GONE);

	    txtName = (EditText)findViewById(R.id.txt_name);
	    txtName.setPadding(0, dp(10), dp(15), dp(10));
    	txtName.setText(name);
		txtName.setHint(LZS.getStringP(this, R.string.name));
		txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				LOG("txt_name focus: " + hasFocus);
				findViewById(R.id.btn_clear_txt_name).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				updateEditText((EditText)v, hasFocus);
			}
		});
		txtName.setOnEditorActionListener(eActionListener);
		if (newDestination)
			txtName.requestFocus();
		
        swTracking = (Switch)findViewById(R.id.switch_tracking);
		swTracking.setChecked(newDestination ? defaultTracking : tracking);
		swPrimaryTarget = (Switch)findViewById(R.id.switch_primary_target);
		swPrimaryTarget.setChecked(newDestination ? defaultPrimary : primary);
		swBigPoint = (Switch)findViewById(R.id.switch_big_pointer);
		swBigPoint.setChecked(newDestination ? defaultBig : big);
		swMilspecUnits = (Switch)findViewById(R.id.switch_milspec_units);
		swMilspecUnits.setChecked(defaultMilspec);
		
		txtParameter1 = (EditText)findViewById(R.id.txt_param_1);
    	txtParameter1.setPadding(0, dp(10), dp(15), dp(10));
		txtParameter2 = (EditText)findViewById(R.id.txt_param_2);
    	txtParameter2.setPadding(0, dp(10), dp(15), dp(10));
		txtParameter3 = (EditText)findViewById(R.id.txt_param_3);
    	txtParameter3.setPadding(0, dp(10), dp(15), dp(10));
		txtParameter4 = (EditText)findViewById(R.id.txt_param_4);
    	txtParameter4.setPadding(0, dp(10), dp(15), dp(10));
		
		txtParameter1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				LOG("txt_param_1 focus: " + hasFocus);
				if (hasFocus)
					viewLastFocused = v;
				findViewById(R.id.btn_clear_txt_param_1).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				updateEditText((EditText)v, hasFocus);
			}
		});
		txtParameter2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				LOG("txt_param_2 focus: " + hasFocus);
				if (hasFocus)
					viewLastFocused = v;
				findViewById(R.id.btn_clear_txt_param_2).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				updateEditText((EditText)v, hasFocus);
			}
		});
		txtParameter3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				LOG("txt_param_3 focus: " + hasFocus);
				if (hasFocus)
					viewLastFocused = v;
				findViewById(R.id.btn_clear_txt_param_3).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				updateEditText((EditText)v, hasFocus);
			}
		});
		txtParameter4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				LOG("txt_param_4 focus: " + hasFocus);
				if (hasFocus)
					viewLastFocused = v;
				findViewById(R.id.btn_clear_txt_param_4).setVisibility(hasFocus ? View.VISIBLE : View.GONE);
				updateEditText((EditText)v, hasFocus);
			}
		});
		lblParameterWarning1 = (TextView)findViewById(R.id.lbl_alert_1);
		lblParameterWarning2 = (TextView)findViewById(R.id.lbl_alert_2);
		lblParameterWarning3 = (TextView)findViewById(R.id.lbl_alert_3);
		lblParameterWarning4 = (TextView)findViewById(R.id.lbl_alert_4);
		lblParameterWarning1.setVisibility(View.GONE);
		lblParameterWarning2.setVisibility(View.GONE);
		lblParameterWarning3.setVisibility(View.GONE);
		lblParameterWarning4.setVisibility(View.GONE);
		
		switch (type) {
			case 1:
			    ((TextView)findViewById(R.id.lbl_header_1)).setText(getString(R.string.azimuth));
				txtParameter1.setText(String.format(Locale.US, "%4.2f", swMilspecUnits.isChecked() ? Globals.DegreesToMils(azimuth) : azimuth));
				txtParameter1.setHint(LZS.getStringP(this, R.string.azimuth));
				txtParameter1.setOnEditorActionListener(eActionListener);
				((TextView)findViewById(R.id.lbl_header_2)).setText(getString(R.string.elevation));
				txtParameter2.setText(String.format(Locale.US, "%4.2f", swMilspecUnits.isChecked() ? Globals.DegreesToMils(elevation) : elevation));
				txtParameter2.setHint(LZS.getStringP(this, R.string.elevation));
				txtParameter2.setOnEditorActionListener(eActionListener);
				findViewById(R.id.row_header_3).setVisibility(View.GONE);
				findViewById(R.id.row_param_3).setVisibility(View.GONE);
				findViewById(R.id.row_header_4).setVisibility(View.GONE);
				findViewById(R.id.row_param_4).setVisibility(View.GONE);
				
				swMilspecUnits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						  SGLog.d("ActivityDestinationEdit: swMilspecUnits changed: " + isChecked);
						  DoubleContaner dc1 = new DoubleContaner(), dc2 = new DoubleContaner();
						  gps.string_to_degrees(txtParameter1.getText().toString(), dc1);
						  gps.string_to_degrees(txtParameter2.getText().toString(), dc2);
						  if (isChecked) {
							  dc1.value = Globals.DegreesToMils(dc1.value);
							  dc2.value = Globals.DegreesToMils(dc2.value);
							  txtParameter1.setText(String.format(Locale.US, "%4.2f", dc1.value));
							  txtParameter2.setText(String.format(Locale.US, "%4.2f", dc2.value));
						  } else {
							  dc1.value = Globals.MilsToDegrees(dc1.value);
							  dc2.value = Globals.MilsToDegrees(dc2.value);
							  txtParameter1.setText(String.format(Locale.US, "%4.2f\u00b0", dc1.value));
							  txtParameter2.setText(String.format(Locale.US, "%4.2f\u00b0", dc2.value));
						  }
					  }
				});
				
				updateAzimuth(false);
				updateElevation(false);
				
		    	findViewById(R.id.btn_export).setVisibility(newDestination ? View.GONE : View.VISIBLE);		
				findViewById(R.id.btn_edit).setVisibility(SGSettings.clipboardContainsBearingInfo(this) ? View.VISIBLE : View.GONE);		
				findViewById(R.id.btn_map).setVisibility(View.GONE);
				findViewById(R.id.btn_turn).setVisibility(View.GONE);
				break;
			case 2: 
			    ((TextView)findViewById(R.id.lbl_header_1)).setText(getString(R.string.latitude));
				txtParameter1.setText(gps.degrees_to_geo_format(latitude, geo, '\u0001'));
				txtParameter1.setHint(LZS.getStringP(this, R.string.latitude));
				txtParameter1.setOnEditorActionListener(eActionListener);
				((TextView)findViewById(R.id.lbl_header_2)).setText(getString(R.string.longitude));
				txtParameter2.setText(gps.degrees_to_geo_format(longitude, geo, '\u0002'));
				txtParameter2.setHint(LZS.getStringP(this, R.string.longitude));
				txtParameter2.setOnEditorActionListener(eActionListener);
				((TextView)findViewById(R.id.lbl_header_3)).setText(getString(R.string.altitude));
				String alt;
				if (SGSettings.metric()) {
					alt = String.format(Locale.US, "%3.1f m", altitude);				
				} else {
					alt = String.format(Locale.US, "%3.1f ft", altitude / 0.3048);				
				}
				txtParameter3.setText(alt);
				txtParameter3.setHint(LZS.getStringP(this, R.string.altitude));
				txtParameter3.setOnEditorActionListener(eActionListener);

				String MGRS = gps.grid_format_to_name_string((char)SGSettings.grid);
				((TextView)findViewById(R.id.lbl_header_4)).setText(MGRS);
				txtParameter4.setText("0");
				txtParameter4.setHint("<" + MGRS + ">");
				txtParameter4.setOnEditorActionListener(eActionListener);
				
				findViewById(R.id.row_milspec_units).setVisibility(View.GONE);
				
				updateLatLng(false);
				
			    findViewById(R.id.btn_export).setVisibility(newDestination ? View.GONE : View.VISIBLE);		
				findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);		
				findViewById(R.id.btn_map).setVisibility(newDestination ? View.GONE : View.VISIBLE);
				boolean open_turn = false;
				do {
					if (newDestination) break;
					if (SGMapURLType.canOpenURLType(this, 4)) { 
						open_turn = true;
						break;
					}
					if (SGMapURLType.canOpenURLType(this, 6)) { 
						open_turn = true;
						break;
					}
					if (SGMapURLType.canOpenURLType(this, 7)) { 
						open_turn = true;
						break;
					}
				} while (false);
				findViewById(R.id.btn_turn).setVisibility(open_turn ? View.VISIBLE : View.GONE);		
				break;
			case 3:
			    ((TextView)findViewById(R.id.lbl_header_1)).setText(getString(R.string.right_ascension_r_a_icrs_j2000_epoch));
				txtParameter1.setText(astro.astro_degrees_to_hms(r0));
				txtParameter1.setHint(LZS.getStringP(this, R.string.right_ascension));
				txtParameter1.setOnEditorActionListener(eActionListener);
				((TextView)findViewById(R.id.lbl_header_2)).setText(getString(R.string.declination_dec));
				txtParameter2.setText(astro.astro_degrees_to_dms(d0));
				txtParameter2.setHint(LZS.getStringP(this, R.string.declination));
				txtParameter2.setOnEditorActionListener(eActionListener);
				((TextView)findViewById(R.id.lbl_header_3)).setText(getString(R.string.proper_motion_in_r_a_m_milliarcseconds));
				txtParameter3.setText(String.format(Locale.US, "%8.5f", rs));
				txtParameter3.setHint(LZS.getStringP(this, R.string.proper_motion_in_right_ascension));
				txtParameter3.setOnEditorActionListener(eActionListener);
				((TextView)findViewById(R.id.lbl_header_4)).setText(getString(R.string.proper_motion_in_dec_m_milliarcseconds));
				txtParameter4.setText(String.format(Locale.US, "%8.5f", ds));
				txtParameter4.setHint(LZS.getStringP(this, R.string.proper_motion_in_declination));
				txtParameter4.setOnEditorActionListener(eActionListener);
				
				findViewById(R.id.row_milspec_units).setVisibility(View.GONE);
				
				updateStar(false);
				
			    findViewById(R.id.btn_export).setVisibility(newDestination ? View.GONE : View.VISIBLE);		
				findViewById(R.id.btn_edit).setVisibility(SGSettings.clipboardContainsStarInfo(this) ? View.VISIBLE : View.GONE);		
				findViewById(R.id.btn_map).setVisibility(View.GONE);
				findViewById(R.id.btn_turn).setVisibility(View.GONE);
				break;
		};
    }
    
    private void stopAllEditing() {
		showKeyboard(false);
		table.requestFocus();
    }
    
    private void showKeyboard(boolean show) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (show) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			} else {
				imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
			}
		}
    }
	
	private void load() {
		geo = (char)SGSettings.geo;
		grd = (char)SGSettings.grid;
		if (geo == '\0') {
			geo = '\u0002';
		}
		if (geo == '\u0001') {
			geo = '\u0003';
		}
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		defaultTracking = prefs.getBoolean("edit.track", true);
		defaultPrimary = prefs.getBoolean("edit.primary", false);
		defaultBig = prefs.getBoolean("edit.big", false);
		defaultMilspec = prefs.getBoolean("edit.mils", false);
	}
	
	private void save() {
	    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (newDestination) {
			prefsEditor.putBoolean("edit.track", swTracking.isChecked());
			prefsEditor.putBoolean("edit.primary", swPrimaryTarget.isChecked());
			prefsEditor.putBoolean("edit.big", swBigPoint.isChecked());
		}
		prefsEditor.putBoolean("edit.mils", swMilspecUnits.isChecked());
		prefsEditor.apply();
	}
	
	private void processExportDestination(int action) {
		String text = "";
		switch (type) {
			case 1:
				switch (action) {
					case 0:
						if (checkAllData()) {
							text = String.format(Locale.US, "bearing: %s %5.3f\u00b0 %5.3f\u00b0", name, azimuth, elevation);
							if (SGSettings.copyTextToClipboard(this, text)) {
								SGSettings.saveGpsHash(this, text);
								if (!newDestination) {
									findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
								}
							}
						}
						break;
				}
				break;
			case 2:
				switch (action) {
					case 0:
						if (checkAllData()) {
							text = String.format(Locale.US, "location: %s@%s (%s)", name, gps.ll_to_geo_format(latitude, longitude, (char)SGSettings.geo),  txtParameter3.getText().toString());
							if (SGSettings.copyTextToClipboard(this, text)) {
								SGSettings.saveGpsHash(this, text);
							}
						}
						break;
					case 1:
						if (checkAllData()) {
							if (altitude != 0.0f && SGSettings.url == 0)
								text = SGMapURLType.makeURLType(SGSettings.url, "GPS", latitude, longitude, altitude, null);
							else
								text = SGMapURLType.makeURLType(SGSettings.url, "GPS", latitude, longitude);
							if (SGSettings.copyTextToClipboard(this, text)) {
								SGSettings.saveGpsHash(this, text);
							}
						}
						break;
					case 2:
						if (checkAllData()) {
							CLLocationCoordinate2D coordinate = new CLLocationCoordinate2D((double)latitude, (double)longitude, (double)altitude);
							if (checkWriteStoragePermission()) {
								SGAppState.shareLocationViaEmail(this, name, coordinate, true);
							} else {
								coordinateToShare = coordinate;
							}
						}
						break;
					case 3:
						if (checkAllData()) {
							CLLocationCoordinate2D coordinate = new CLLocationCoordinate2D((double)latitude, (double)longitude, (double)altitude);
							SGAppState.shareLocationViaMessage(this, name, coordinate);
						}
						break;
				}
				break;
			case 3:
				switch (action) {
					case 0:
						if (checkAllData()) {
							text = String.format(Locale.US, "star: %s %s %s %f %f", name, astro.astro_degrees_to_hms(r0),
									astro.astro_degrees_to_dms(d0), rs, ds);
							if (SGSettings.copyTextToClipboard(this, text)) {
								SGSettings.saveGpsHash(this, text);
								if (!newDestination) {
									findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
								}
							}
						}
						break;
				}
				break;
			default:
				break;
		}
	}
	
	private void processEditDestination(int action) {
		switch (type) {
			case 1:
				switch (action) {
					case 0:
						XPoi poi = XPoisDB.createPoiFromClipboard(this);
						if (poi != null) {
							if (poi.type() == XPoi.POI_TYPE_BEARING) {
								txtName.setText(poi.name());
								txtParameter1.setText(String.format(Locale.US, "%4.2f", swMilspecUnits.isChecked() ? Globals.DegreesToMils(poi.azimuth) : poi.azimuth));
								txtParameter2.setText(String.format(Locale.US, "%4.2f", swMilspecUnits.isChecked() ? Globals.DegreesToMils(poi.elevation) : poi.elevation));
								updateAzimuth(false);
								updateElevation(false);
							}
						}
						break;
				}
				break;
			case 2:
				switch (action) {
					case 0:
						if (newDestination) {
							startActivityForResult(ActivityCoordinatePicker.createCoordinatePicker(this), COORDINATE_PICKER);
						} else {
							SGMarkerInfo m0 = null;
							if (SGAppState.userCoordinate() != null) {
								m0 = new SGMarkerInfo(getString(R.string.you), null, SGAppState.userCoordinate(), Color.GREEN);
							}
							String coordinateName = gps.ll_to_geo_format(latitude, longitude, (char)SGSettings.geo);
							SGMarkerInfo m1 = new SGMarkerInfo(txtName.getText().toString(), coordinateName, latitude, longitude, 0xffb90e00);
							startActivityForResult(ActivityCoordinatePicker.createCoordinatePicker(this, m0, m1), COORDINATE_PICKER);
						}
						break;
					case 1:
						XPoi poi = XPoisDB.createPoiFromClipboard(this);
						if (poi != null) {
							if (poi.type() == XPoi.POI_TYPE_GPS) {
								txtName.setText(poi.name());
								txtParameter1.setText(gps.degrees_to_geo_format(poi.latitude(), geo, '\u0001'));
								txtParameter2.setText(gps.degrees_to_geo_format(poi.longitude(), geo, '\u0002'));
								String alt;
								if (SGSettings.metric()) {
									alt = String.format(Locale.US, "%3.1f m", poi.altitude);				
								} else {
									alt = String.format(Locale.US, "%3.1f ft", poi.altitude / 0.3048);				
								}
								txtParameter3.setText(alt);
								updateLatLng(false);
							}
						}
						break;
				}
				break;
			case 3:
				switch (action) {
					case 0:
						XPoi poi = XPoisDB.createPoiFromClipboard(this);
						if (poi != null) {
							if (poi.type() == XPoi.POI_TYPE_STAR) {
								txtName.setText(poi.name());
								txtParameter1.setText(astro.astro_degrees_to_hms(poi.r0));
								txtParameter2.setText(astro.astro_degrees_to_dms(poi.d0));
								txtParameter3.setText(String.format(Locale.US, "%8.5f", poi.rs));
								txtParameter4.setText(String.format(Locale.US, "%8.5f", poi.ds));

								updateStar(false);
							}
						}
						break;
				}
				break;
			default:
				break;
		}
	}

	private void processMapDestination(int action) {
		if (type != 2 || action < 0 || action >= actionShitMap.length)
			return;
		switch (actionShitMap[action]) {
			case 0: {
				if (checkAllData()) {
					XPoi poi = SGSettings.pois(this).createPoiGps(true, name, tracking, big, latitude, longitude);					
					poi.setPrimary(true);
					List<XPoi> pois = new ArrayList<>();
					pois.add(poi);
					startActivityForResult(ActivityLocationsMapViewer.createLocationsMapViewer(this, pois), Activity.RESULT_OK);
				}
				break;
			}
			case 1: {
				if (checkAllData() && hasCoordinate) {
					if (SGMapURLType.canOpenURLType(this, 1)) {
						SGLog.d("ActivityDestinations: show directions on google map");
						SGMapURLType.openURLType(this, 1, name, (double) latitude, (double) longitude);						
					} else {
						String from = String.format(Locale.US, "%8.6f,%8.6f", SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude);
						String to = String.format(Locale.US, "%8.6f,%8.6f", latitude, longitude);
						String url = String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&origin=%s&destination=%s", from, to);
						SGLog.d("ActivityDestinations: there is not GoogleMaps, trying open browser");
						openUrl(url);
					}
				}
				break;
			}
			case 2: {
				if (checkAllData()) {
					if (SGMapURLType.canOpenURLType(this, 1)) {
						SGLog.d("ActivityDestinations: show on google map");
						SGMapURLType.openURLType(this, 1, name, (double) latitude, (double) longitude);						
					}
				}
				break;
			}
			case 3: {
				if (checkAllData()) {
					if (SGMapURLType.canOpenURLType(this, 2)) {
						SGLog.d("ActivityDestinations: show on google earth");
						SGMapURLType.openURLType(this, 2, name, (double) latitude, (double) longitude);						
					}
				}
				break;
			}
			case 4: {
				if (checkAllData()) {
					if (SGMapURLType.canOpenURLType(this, 3)) {
						SGLog.d("ActivityDestinations: show on yandex maps");
						SGMapURLType.openURLType(this, 3, name, (double) latitude, (double) longitude);						
					}
				}
				break;
			}
		}
	}
	
	private void processTurnDestination(int action) {
		if (type != 2 || action < 0 || action >= actionShitTurn.length)
			return;
		if (checkAllData()) {
			if (SGMapURLType.canOpenURLType(this, actionShitTurn[action])) {
				SGMapURLType.openURLType(this, actionShitTurn[action], name, (double)latitude, (double)longitude);						
			}
		}
	}
	
	private void checkParameters(View textview) {
		SGLog.d("ActivityDestinationEdit: checkParameters: " + textview.getId());
		switch (type) {
			case 1:
				if (textview == txtParameter1) {
					updateAzimuth(false);
				} else if (textview == txtParameter2) {
					updateElevation(false);
				}
				break;
			case 2:
				if (textview == txtParameter1) {
					updateLatLng(false);
				} else if (textview == txtParameter2) {
					updateLatLng(false);
				} else if (textview == txtParameter3) {
					updateAltitude(true);
				} else if (textview == txtParameter4) {
					updateMGRS(false);
				}
				break;
			case 3:
				updateStar(false);
				break;
			default:
				break;
		}
	}

	private boolean checkAllData() {
		SGLog.d("ActivityDestinationEdit: checkAllData");
		boolean result = true;
		tracking = swTracking.isChecked();
		big = swBigPoint.isChecked();
		primary = swPrimaryTarget.isChecked();
		switch (type) {
			case 1:
				result = updateAzimuth(true) && updateElevation(true);
				name = txtName.getText().toString().length() == 0 ? poiName : txtName.getText().toString();
				break;
			case 2:
				result = updateLatLng(true) && updateAltitude(true);
				name = txtName.getText().toString().length() == 0 ? poiName : txtName.getText().toString();
				break;
			case 3:
				result = updateStar(true);
				name = txtName.getText().toString().length() == 0 ? poiName : txtName.getText().toString();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
	
    private void finishActivity(boolean result) {
    	save();
    	stopAllEditing();
    	if (result) {
			Intent data = new Intent();
			data.putExtra(DESTINATION_EDIT_NAME, name);
			data.putExtra(DESTINATION_EDIT_TRACKING, tracking);
			data.putExtra(DESTINATION_EDIT_PRIMARY, primary);
			data.putExtra(DESTINATION_EDIT_BIG_POINT, big);
  			data.putExtra(DESTINATION_EDIT_AZIMUTH, azimuth);
			data.putExtra(DESTINATION_EDIT_ELEVATION, elevation);
 			data.putExtra(DESTINATION_EDIT_LATITUDE, latitude);
 			data.putExtra(DESTINATION_EDIT_LONGITUDE, longitude);
 			data.putExtra(DESTINATION_EDIT_ALTITUDE, altitude);
         	data.putExtra(DESTINATION_EDIT_R0, r0);
        	data.putExtra(DESTINATION_EDIT_D0, d0);
         	data.putExtra(DESTINATION_EDIT_RS, rs);
        	data.putExtra(DESTINATION_EDIT_DS, ds);
			setResult(RESULT_OK, data);		
    	} else {
    		setResult(RESULT_CANCELED, null);
    	}
    	finish();
    	overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }
    
	private boolean updateLatLng(boolean showDialogError) {
		SGLog.d("ActivityDestinationEdit: updateLatLng");
		boolean result = false;

		String smessage;
		String stemp_lat = txtParameter1.getText().toString();
		String stemp_lon = txtParameter2.getText().toString();
		if (stemp_lat.length() != 0 && stemp_lon.length() != 0) {
			DoubleContaner lat_value = new DoubleContaner(), lon_value = new DoubleContaner();
			if (gps.string_to_degrees(stemp_lat, lat_value) && !(lat_value.value < -90.) && !(90. < lat_value.value)) {
				txtParameter1.setText(gps.degrees_to_geo_format(lat_value.value, geo, '\u0001'));
				lblParameterWarning1.setVisibility(View.GONE);
				if (gps.string_to_degrees(stemp_lon, lon_value) && !(lon_value.value < -180.) && !(180. < lon_value.value)) {
					txtParameter2.setText(gps.degrees_to_geo_format(lon_value.value, geo, '\u0002'));
					lblParameterWarning2.setVisibility(View.GONE);
					latitude = (float) lat_value.value;
					longitude = (float) lon_value.value;
					String sGrid = gps.ll_to_grid_format(lat_value.value, lon_value.value, grd);
					if (sGrid != null) {
						txtParameter4.setText(sGrid);
						lblParameterWarning4.setVisibility(View.GONE);
					} else {
						txtParameter4.setText(R.string.n_a);
						lblParameterWarning4.setVisibility(View.VISIBLE);
					}
					result = true;
				} else {
					if (showDialogError) {
						smessage = getString(R.string.please_use_correct_longitude);
						startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_longitude), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
					}
					lblParameterWarning2.setVisibility(View.VISIBLE);
				}
			} else {
				if (showDialogError) {
					smessage = getString(R.string.please_use_correct_latitude);
					startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_latitude), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
				}
				lblParameterWarning1.setVisibility(View.VISIBLE);
			}
		}
		return result;
	}

	private boolean updateAltitude(boolean showDialogError) {
		SGLog.d("ActivityDestinationEdit: updateAltitude");
		boolean result = false;
		char units = SGSettings.metric() ? '\u0001' : '\0';
		
		String stemp = txtParameter3.getText().toString();
		DoubleContaner value = new DoubleContaner();
		if (gps.gps_parse_distance_format(stemp, units, '\0', value)) {
			altitude = (float)gps.distance_to_units(value.value, '\u0001', '\0');
			value.value = gps.distance_to_units(value.value, units, '\0');
			String stext;			
			if (units == '\u0001') {
				stext = String.format(Locale.US, "%3.1f m", value.value);				
			} else {
				stext = String.format(Locale.US, "%3.1f ft", value.value);				
			}
			txtParameter3.setText(stext);
			lblParameterWarning3.setVisibility(View.GONE);
			result = true;
		} else {
			if (showDialogError) {
				txtParameter3.setText("0");
				result = updateAltitude(false);
			} else {
				lblParameterWarning3.setVisibility(View.VISIBLE);
			}
		}
		return result;
	}

	private boolean updateMGRS(boolean showDialogError) {
		SGLog.d("ActivityDestinationEdit: updateMGRS");
		boolean result = false;
		
		String smessage;
		String stemp = txtParameter4.getText().toString();
		
		if (stemp.length() != 0) {
			DoubleContaner lat_value = new DoubleContaner(), lon_value = new DoubleContaner();
			result = gps.gps_parse_grid_format(stemp, grd, lat_value, lon_value);
			if (!result) {
				result = gps.gps_parse_everything(stemp, lat_value, lon_value);
			}
			if (result) {
				txtParameter4.setText(gps.ll_to_grid_format(lat_value.value, lon_value.value, grd));
				txtParameter1.setText(gps.degrees_to_geo_format(lat_value.value, geo, '\u0001'));
				txtParameter2.setText(gps.degrees_to_geo_format(lon_value.value, geo, '\u0002'));
				lblParameterWarning4.setVisibility(View.GONE);
				lblParameterWarning1.setVisibility(View.GONE);
				lblParameterWarning2.setVisibility(View.GONE);
			} else {
				if (showDialogError) {
					smessage = getString(R.string.please_use_correct_wgs84_coordinate);
					startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_mgrs_coordinate), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
				}
				lblParameterWarning4.setVisibility(View.VISIBLE);
			}
		}
		return result;
	}

	private boolean updateAzimuth(boolean showDialogError) {
		SGLog.d("ActivityDestinationEdit: updateAzimuth");

		String smessage;
		String stemp_azimuth = txtParameter1.getText().toString();
		
		DoubleContaner value = new DoubleContaner();
		if (!gps.string_to_degrees(stemp_azimuth, value)) {
			value.value = -9000.;
		}
		if (swMilspecUnits.isChecked()) {
			do {
				if (value.value < 0. || 6400. < value.value) {
					if (showDialogError) {
						smessage = getString(R.string.please_use_correct_azimuth_between_0_and_6400_mils);
						startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_azimuth), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
					}
					lblParameterWarning1.setVisibility(View.VISIBLE);
					return false;
				}
			} while (false);
			lblParameterWarning1.setVisibility(View.GONE);
			txtParameter1.setText(String.format(Locale.US, "%4.2f", value.value));
			azimuth = (float)Globals.MilsToDegrees(value.value);					
		} else {
			do {
				if (value.value < 0. || 360. < value.value) {
					if (showDialogError) {
						smessage = getString(R.string.please_use_correct_azimuth_between_0_and_360);
						startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_azimuth), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
					}
					lblParameterWarning1.setVisibility(View.VISIBLE);
					return false;
				}
			} while (false);
			lblParameterWarning1.setVisibility(View.GONE);
			txtParameter1.setText(String.format(Locale.US, "%4.2f\u00b0", value.value));
			azimuth = (float)value.value;		
		}
		return true;
	}
	
	private boolean updateElevation(boolean showDialogError) {
		SGLog.d("ActivityDestinationEdit: updateElevation");

		String smessage;
		String stemp_elevation = txtParameter2.getText().toString();
		
		DoubleContaner value = new DoubleContaner();
		if (!gps.string_to_degrees(stemp_elevation, value)) {
			value.value = -9000.;
		}
		if (swMilspecUnits.isChecked()) {
			do {
				if (value.value < -1600. || 1600. < value.value) {
					if (showDialogError) {
						smessage = getString(R.string.please_use_correct_elevation_between_mp_1600_mils);
						startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_elevation), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
					}
					lblParameterWarning2.setVisibility(View.VISIBLE);
					return false;
				}
			} while (false);
			lblParameterWarning2.setVisibility(View.GONE);
			txtParameter2.setText(String.format(Locale.US, "%4.2f", value.value));
			elevation = (float)Globals.MilsToDegrees(value.value);					
		} else {
			do {
				if (value.value < -90. || 90. < value.value) {
					if (showDialogError) {
						smessage = getString(R.string.please_use_correct_elevation_between_mp_90);
						startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_elevation), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
					}
					lblParameterWarning2.setVisibility(View.VISIBLE);
					return false;
				}
			} while (false);
			lblParameterWarning2.setVisibility(View.GONE);
			txtParameter2.setText(String.format(Locale.US, "%4.2f\u00b0", value.value));
			elevation = (float)value.value;		
		}
		return true;
	}

	private boolean updateStar(boolean showDialogError) {
		SGLog.d("ActivityDestinationEdit: updateStar");
		
		boolean result = true;

		String smessage;
		String stemp_r0 = txtParameter1.getText().toString();
		String stemp_d0 = txtParameter2.getText().toString();
		String stemp_rs = txtParameter3.getText().toString();
		String stemp_ds = txtParameter4.getText().toString();
		
		double r0_d = astro.astro_parse_hms(stemp_r0);
		double d0_d = astro.astro_parse_dms(stemp_d0);
		double rs_d = astro.astro_parse_dms(stemp_rs);
		double ds_d = astro.astro_parse_dms(stemp_ds);

		do {
			if (r0_d < 0. || 360. < r0_d) {
				if (showDialogError) {
					smessage = getString(R.string.please_use_correct_right_ascension);
					startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_right_ascension), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
				}
				result = false;
				lblParameterWarning1.setVisibility(View.VISIBLE);
				break;
			}
			lblParameterWarning1.setVisibility(View.GONE);
			txtParameter1.setText(astro.astro_degrees_to_hms(r0_d));
		} while (false);
		do {
			if (d0_d < -90. || 90. < d0_d) {
				if (showDialogError) {
					smessage = getString(R.string.please_use_correct_declination);
					startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_declination), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
				}
				result = false;
				lblParameterWarning2.setVisibility(View.VISIBLE);
				break;
			}
			lblParameterWarning2.setVisibility(View.GONE);
			txtParameter2.setText(astro.astro_degrees_to_dms(d0_d));
		} while (false);
		do {
			if (rs_d < -1.296E9 || 1.296E9 < rs_d) {
				if (showDialogError) {
					smessage = getString(R.string.please_use_correct_proper_motion_in_right_ascension);
					startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_proper_motion_in_right_ascension), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
				}
				result = false;
				lblParameterWarning3.setVisibility(View.VISIBLE);
				break;
			}
			lblParameterWarning3.setVisibility(View.GONE);
			txtParameter3.setText(String.format(Locale.US, "%8.5f", rs_d));
		} while (false);
		do {
			if (ds_d < -1.296E9 || 1.296E9 < ds_d) {
				if (showDialogError) {
					smessage = getString(R.string.please_use_correct_proper_motion_in_declination);
					startActivityForResult(ActivityInputForm.createAlert(this, getString(R.string.wrong_proper_motion_in_declination), smessage, getString(R.string.ok)), Activity.RESULT_OK); 
				}
				result = false;
				lblParameterWarning4.setVisibility(View.VISIBLE);
				break;
			}
			lblParameterWarning4.setVisibility(View.GONE);
			txtParameter4.setText(String.format(Locale.US, "%8.5f", ds_d));
		} while (false);
		if (result) {
			r0 = (float)r0_d;
			d0 = (float)d0_d;
			rs = (float)rs_d;
			ds = (float)ds_d;
		}
		return result;
	}
	
    public void textClearClick(View view) {
    	switch (view.getId()) {
			case R.id.btn_clear_txt_name: txtName.setText(null); break;
			case R.id.btn_clear_txt_param_1: txtParameter1.setText(null); break;
			case R.id.btn_clear_txt_param_2: txtParameter2.setText(null); break;
			case R.id.btn_clear_txt_param_3: txtParameter3.setText(null); break;
			case R.id.btn_clear_txt_param_4: txtParameter4.setText(null); break;
		}
    }
    
    public void btnExportClick(View view) {
    	String[] actions = null;
		switch (type) {
			case 1:
				actions = new String[1];
				actions[0] = getString(R.string.copy_bearing);
				startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.bearing), actions, getString(R.string.cancel)), ACTION_SHEET_EXPORT); 
				break;
			case 2: 
				actions = new String[4];
				actions[0] = getString(R.string.copy_location);
				actions[1] = getString(R.string.copy_url);
				actions[2] = getString(R.string.share_via_email);
				actions[3] = getString(R.string.share_via_message);
				startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.location), actions, getString(R.string.cancel)), ACTION_SHEET_EXPORT); 
				break;
			case 3:
				actions = new String[1];
				actions[0] = getString(R.string.copy_star);
				startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.star), actions, getString(R.string.cancel)), ACTION_SHEET_EXPORT);
				break;
		}
    }
    
    public void btnEditClick(View view) {
    	String[] actions = null;
		switch (type) {
			case 1:
				if (SGSettings.clipboardContainsBearingInfo(this)) {
					actions = new String[1];
					actions[0] = getString(R.string.paste);
				} 
				startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.edit_bearing), actions, getString(R.string.cancel)), ACTION_SHEET_EDIT); 
				break;
			case 2: 
				boolean hasClip = SGSettings.clipboardContainsCoordinateInfo(this);
				actions = new String[hasClip ? 2 : 1];
				actions[0] = getString(R.string.select_on_map);
				if (hasClip) {actions[1] = getString(R.string.paste);}
				startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.edit_location), actions, getString(R.string.cancel)), ACTION_SHEET_EDIT); 
				break;
			case 3:
				if (SGSettings.clipboardContainsStarInfo(this)) {
					actions = new String[1];
					actions[0] = getString(R.string.paste);
				} 
				startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.edit_star), actions, getString(R.string.cancel)), ACTION_SHEET_EDIT); 
				break;
		}
    }

    public void btnMapClick(View view) {
	    if (type != 2)
			return;
		String[] actions = new String[5];
		int count = 0;
		actionShitMap[count] = 0;
		actions[count] = getString(R.string.show_on_map);
		count++;
		if (hasCoordinate) {
			actionShitMap[count] = 1;
			actions[count] = getString(R.string.show_directions);
			count++;
		}
		if (SGMapURLType.canOpenURLType(this, 1)) {
			actionShitMap[count] = 2;
			actions[count] = getString(R.string.google_maps);
			count++;
		}
		if (SGMapURLType.canOpenURLType(this, 2)) {
			actionShitMap[count] = 3;
			actions[count] = getString(R.string.google_earth);
			count++;
		}
		if (SGMapURLType.canOpenURLType(this, 3)) {
			actionShitMap[count] = 4;
			actions[count] = getString(R.string.yandex_maps);
			count++;
		}
		startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.show_on_map), Arrays.copyOfRange(actions, 0, count), getString(R.string.cancel)), ACTION_SHEET_MAP); 
    }

    public void btnTurnClick(View view) {
		if (type != 2)
			return;
		String[] actions = new String[actionShitTurn.length];
		int count = 0;
		// navigation URL types 4..7
		for (int nav = 4; nav <= 7; nav++) {
    		if (SGMapURLType.canOpenURLType(this, nav)) {
    			actionShitTurn[count] = nav;
    			actions[count] = SGMapURLType.urlTypeName(this, nav);
    			count++;
    		}
		}
		if (count > 0) {
  			startActivityForResult(ActivityActionSheet.createActionSheet(this, getString(R.string.directions), Arrays.copyOfRange(actions, 0, count), getString(R.string.cancel)), ACTION_SHEET_TURN); 
		}
    }

    public void btnCancelClick(View view) {
		finishActivity(false);
	}

    public void btnSaveClick(View view) {
    	if (checkAllData()) {
    		finishActivity(true);
    	}
    }
}
