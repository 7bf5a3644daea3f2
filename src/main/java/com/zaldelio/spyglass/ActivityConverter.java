/*
 * An Android activity that shows one coordinate pair in a "from" and a "to" format, each chosen
 * from a list of formats. The user can edit either text field, pick a point on a map picker, take
 * the current user location, swap the two sides, copy one side onto the other, or copy a field's
 * text to the clipboard. State lives in two format indexes and two coordinate objects. load()
 * fills them from default SharedPreferences in onCreate, and save() writes them back when the user
 * presses back. Edits are parsed when focus changes, and a good parse re-renders that side through
 * updateFrom or updateTo. The refresh order is then: an optional auto-copy to the other side,
 * dimming or restoring the convert button, and the distance line. Child activities report back
 * through onActivityResult, keyed by the request-code constants.
 */
package com.zaldelio.spyglass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zaldelio.spyglass.SGMap.SGMarkerInfo;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.Locale;

public class ActivityConverter extends ActivityBase {

	/**
	 * Fallback coordinate for a first run with no saved values. rowClick also renders it as the
	 * sample text of each format row.
	 */
	private static final float X_BB_LAT = 51.4994f;
	private static final float X_BB_LON = -0.12276f;

	private EditText txtFrom;
	private EditText txtTo;
	private Button btnConvert;
	private Button btnSwap;

	private TextView lblFormatFrom;
	private TextView lblFormatFromComment;
	private TextView lblFormatTo;
	private TextView lblFormatToComment;
	private TextView lblFromHeader;		
	private TextView lblToHeader;
	private TextView lblAlertFrom;
	private TextView lblAlertTo;
	private TextView lblDistance;

	private Switch swAutoUpdate;
	
	private ViewGroup rootLayout;
	private TableLayout table;
	
	/**
	 * Format index passed to the gps formatting and parsing calls. updateFrom and updateTo treat
	 * values below 7 as latitude/longitude formats and 7 or more as grid formats. rowClick offers
	 * indexes 0 to 13.
	 */
	private char fromFormat;
	private char toFormat;
	/**
	 * Usually changed in place (parse, picker result, location button). btnSwapPressed instead
	 * swaps the references, and the convert methods copy values, so the two objects always stay
	 * distinct.
	 */
	private CLLocationCoordinate2D fromLocation;
	private CLLocationCoordinate2D toLocation;
	
	/**
	 * Request codes that onActivityResult dispatches on: format lists, coordinate pickers, and the
	 * copy action sheet.
	 */
	private static final int COORDINATE_PICKER_FROM 	= 10;
	private static final int COORDINATE_PICKER_TO 		= 11;
	private static final int SETTINGS_LIST_FROM 		= 0;
	private static final int SETTINGS_LIST_TO 			= 1;
	private static final int ACTION_SHEET_EXPORT 		= 20;
	
	/**
	 * Detects the soft keyboard by comparing the visible frame's bottom with the root height minus
	 * any navigation bar. For example, with root 1920 and nav bar 144 the threshold is 1776, so a
	 * frame bottom of 1100 counts as keyboard shown. kActive makes the shown-to-hidden change act
	 * only once, and stopAllEditing then takes focus from the field so its entry gets parsed.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
			new ViewTreeObserver.OnGlobalLayoutListener() {
				boolean kActive = false;
				public void onGlobalLayout() {
					Rect r = new Rect();
					
					getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
					
					float screenHeight = rootLayout.getRootView().getHeight();
					
					SGLog.d("ActivityInputForm: Layout changed: "+r.height()+", rootLayout Height: "+screenHeight);
					
					float minUsefullHeight = screenHeight;
					if(SGDeviceInfo.hasNavBar()){
						minUsefullHeight -= SGDeviceInfo.navigationBarHeight();
					}
					
					if(r.bottom < minUsefullHeight){
						if(!kActive){
							kActive = true;
							SGLog.d("ActivityConverter: Keyboard showed");
						}
					}
					else{
						if(kActive){
							kActive = false;
							SGLog.d("ActivityConverter: Keyboard hidden");
							stopAllEditing();
						}
					}
				}
			};
			
	/**
	 * The Done key ends editing the same way a hidden keyboard does. Returning true consumes it,
	 * while other actions fall back to the default handling.
	 */
	TextView.OnEditorActionListener eActionListener = new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
					SGLog.d("ActivityConverter: onEditorAction: "+actionId);
					
					switch(actionId){
					case EditorInfo.IME_ACTION_DONE:
						stopAllEditing();
						return true;
					}
					
					return false;
				}
			};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SGLog.d("ActivityConverter: onCreate");
		
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		setTitle(Html.fromHtml("<font color=\"#cccccc\">"+getString(R.string.coordinate_converter)+"</font>", 0));
		
		setContentView(R.layout.activity_converter);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);
		
		View converterLayout = findViewById(R.id.converter_layout);
		
		// The container gets bottom padding and the table top padding of the same size.
		int padding_max = SGDeviceInfo.padding_max();
		converterLayout.setPadding(0, 0, 0, padding_max);
		
		
		converterLayout = findViewById(R.id.tableLayout);
		converterLayout.setPadding(0, padding_max, 0, 0);
		
		// rootLayout must be set before the listener is attached, and stopAllEditing uses it for
		// the window token.
		rootLayout = (ViewGroup) findViewById(R.id.converter_layout);
		
		ViewTreeObserver observer = rootLayout.getViewTreeObserver();
		
		observer.addOnGlobalLayoutListener(keyboardLayoutListener);
		
		
		table = (TableLayout) findViewById(R.id.tableLayout);
		
		table.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				SGLog.d("ActivityConverter: table onFocusChange: "+hasFocus);
			}
		});
		
		txtFrom = (EditText) findViewById(R.id.txt_from);
		txtFrom.setOnEditorActionListener(eActionListener);
		// Runs on both gaining and losing focus, so the field's text is parsed whenever focus
		// moves in or out of it.
		txtFrom.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				SGLog.d("ActivityConverter: txtFrom onFocusChange: "+hasFocus);
				txtFromUpdated();
			}
		});
		
		
		txtTo = (EditText) findViewById(R.id.txt_to);
		txtTo.setOnEditorActionListener(eActionListener);
		txtTo.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				SGLog.d("ActivityConverter: txtTo onFocusChange: "+hasFocus);
				txtToUpdated();
			}
		});

		btnConvert = (Button) findViewById(R.id.btn_convert);
		btnSwap = (Button) findViewById(R.id.btn_swap);
		
		View btnFrom = findViewById(R.id.btn_from);
		// Fixed alphas set the resting look of the image buttons, with export drawn fainter than
		// the others.
		btnFrom.setAlpha(0.77f);
		View btnTo = findViewById(R.id.btn_to);
		btnTo.setAlpha(0.77f);
		View btnExport = findViewById(R.id.btn_export);
		btnExport.setAlpha(0.33f); 
		View btnDone = findViewById(R.id.btn_done);
		btnDone.setAlpha(0.77f);
		
		swAutoUpdate = (Switch) findViewById(R.id.switch_auto_update);
		swAutoUpdate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				SGLog.d("ActivityConverter: swAutoUpdate changed: "+isChecked);
			}
		});
		
		lblFormatFrom = (TextView) findViewById(R.id.lbl_format_from_h);
		lblFormatFromComment = (TextView) findViewById(R.id.lbl_format_from_d);
		lblFromHeader = (TextView) findViewById(R.id.lbl_from_header);		
		lblAlertFrom = (TextView) findViewById(R.id.lbl_alert_from);

		lblFormatTo = (TextView) findViewById(R.id.lbl_format_to_h);
		lblFormatToComment = (TextView) findViewById(R.id.lbl_format_to_d);
		lblToHeader = (TextView) findViewById(R.id.lbl_to_header);		
		lblAlertTo = (TextView) findViewById(R.id.lbl_alert_to);
		
		lblDistance = (TextView) findViewById(R.id.lbl_distance);

		// Must come after every findViewById above, because updateFrom and updateTo write to these
		// labels and fields.
		load();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the listener added in onCreate so the observer no longer calls back into this
		// activity.
		rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case SETTINGS_LIST_FROM:{
			// Only the first selected index is used, and it becomes the format directly. This
			// means the row order built in rowClick must match the format indexes.
			if (resultCode == Activity.RESULT_OK && data.hasExtra("SELECTED_ROWS_INDEXES")) {
				int[] selectedRows = data.getIntArrayExtra("SELECTED_ROWS_INDEXES");
				if (selectedRows != null && selectedRows.length > 0) {
					fromFormat = (char) selectedRows[0];
					
					updateFrom();
				}
			}
		}break;
		
		case SETTINGS_LIST_TO:{
			if (resultCode == Activity.RESULT_OK && data.hasExtra("SELECTED_ROWS_INDEXES")) {
				int[] selectedRows = data.getIntArrayExtra("SELECTED_ROWS_INDEXES");
				if (selectedRows != null && selectedRows.length > 0) {
					toFormat = (char) selectedRows[0];
					
					updateTo();
				}
			}
		}break;
		
		case COORDINATE_PICKER_FROM: {
			if (resultCode == Activity.RESULT_OK) {
				
				// Missing extras default to 0. The result is written into the existing location
				// object rather than a new one.
				double lat = data.getDoubleExtra("LATITUDE", 0);
				double lon = data.getDoubleExtra("LONGITUDE", 0);
				
				fromLocation.latitude = lat;
				fromLocation.longitude = lon;
				
				updateFrom();
				
				if (swAutoUpdate.isChecked()) {
					convertFromIntoTo();
				}
				updateConvertButton();
				updateDistanceAndAzimuth();
			}
		}break;
		
		case COORDINATE_PICKER_TO: {
			if (resultCode == Activity.RESULT_OK) {
				double lat = data.getDoubleExtra("LATITUDE", 0);
				double lon = data.getDoubleExtra("LONGITUDE", 0);
				
				toLocation.latitude = lat;
				toLocation.longitude = lon;
				
				updateTo();

				if (swAutoUpdate.isChecked()) {
					convertToIntoFrom();
				}
				updateConvertButton();
				updateDistanceAndAzimuth();
			}
		}break;
		
		case ACTION_SHEET_EXPORT:{
			SGLog.d("ActivityConverter: ActivityActionSheet: closed: "+resultCode);
			if (resultCode == Activity.RESULT_OK) {
				// The index matches the actions array built in btnExportClick: 0 copies the from
				// field, 1 copies the to field. The -1 default or any other value leaves subject
				// null, so nothing is copied.
				int pressedBtn = data.getIntExtra("ACTION_PRESSED_BTN", -1);
				SGLog.d("ActivityConverter: ActivityActionSheet: process button "+pressedBtn);
				
				String subject = null;
				switch(pressedBtn){
				case 0:{
					subject = txtFrom.getText().toString();
				}break;
				case 1:{
					subject = txtTo.getText().toString();
				}break;
				}

				if(subject != null){
					// The text is passed to saveGpsHash only when the clipboard copy reported
					// success.
					boolean copied = SGSettings.copyTextToClipboard(this, subject);
					if(copied){
						SGSettings.saveGpsHash(this, subject);
					}
				}
			}
		}break;
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Saving before super.onBackPressed persists the state before the activity finishes.
		// btnDoneClick relies on this path too.
		save();
		
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
	}
	
	/**
	 * If parsing fails, only the alert is shown. The location, the other side and the distance
	 * line keep their previous values.
	 */
	private void txtFromUpdated() {
		if (parseFrom()) {
			if (swAutoUpdate.isChecked()) {
				convertFromIntoTo();
			}
			updateConvertButton();
			updateDistanceAndAzimuth();
		}
	}

	private void txtToUpdated() {
		if (parseTo()) {
			if (swAutoUpdate.isChecked()) {
				convertToIntoFrom();
			}
			updateConvertButton();
			updateDistanceAndAzimuth();
		}
	}
	
	/**
	 * Moving focus to the table takes it off any text field, which triggers that field's focus
	 * listener and so its parse.
	 */
	private void stopAllEditing(){
		InputMethodManager imm = ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE));              
		if (imm != null) {
			imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
		}
		
		table.requestFocus();
	}
	
	private void load() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Defaults: from format 0, to format 7 (the first index treated as a grid format), both
		// sides at the fallback point, auto update off.
		fromFormat = (char) prefs.getInt("conv.f.fmt", 0);
		
		fromLocation = new CLLocationCoordinate2D();
		// Coordinates are stored as floats, so a save/load round trip keeps only float precision
		// of the doubles.
		fromLocation.latitude = prefs.getFloat("conv.f.lat", X_BB_LAT);
		fromLocation.longitude = prefs.getFloat("conv.f.lon", X_BB_LON);
		
		updateFrom();

		toFormat = (char) prefs.getInt("conv.t.fmt", 7);
		
		toLocation = new CLLocationCoordinate2D();
		toLocation.latitude = prefs.getFloat("conv.t.lat", X_BB_LAT);
		toLocation.longitude = prefs.getFloat("conv.t.lon", X_BB_LON);

		updateTo();
		
		updateConvertButton();
		updateDistanceAndAzimuth();
		
		// This comes last, after both sides are rendered. The switch listener only logs, so
		// setting it causes no conversion.
		swAutoUpdate.setChecked(prefs.getBoolean("conv.o.aut", false));
	}
	
	private void save() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		SharedPreferences.Editor ed = prefs.edit();

		ed.putInt("conv.f.fmt", fromFormat);
		ed.putFloat("conv.f.lat", (float) fromLocation.latitude);
		ed.putFloat("conv.f.lon", (float) fromLocation.longitude);		
		
		ed.putInt("conv.t.fmt", toFormat);
		ed.putFloat("conv.t.lat", (float) toLocation.latitude);
		ed.putFloat("conv.t.lon", (float) toLocation.longitude);
		
		ed.putBoolean("conv.o.aut", swAutoUpdate.isChecked());

		// commit writes synchronously and returns its result, which is ignored here.
		ed.commit();
	}

	private void updateFrom() {
		String title = gps.converter_format_to_name_string(fromFormat);
		// Below index 7 the header reads "latitude longitude"; otherwise the format name itself is
		// the header and the hint, e.g. "<name>".
		String comment = (fromFormat < 7)?LZS.getString(R.string.geographic_coordinates):LZS.getString(R.string.grid_coordinates);
		String header = (fromFormat < 7)?String.format(Locale.US, "%s %s", LZS.getString(R.string.latitude), LZS.getString(R.string.longitude)):title;
		
		String hint = String.format(Locale.US, "<%s>", header);
		
		lblFormatFrom.setText(title);
		lblFormatFromComment.setText(comment);
		lblFromHeader.setText(header);
		txtFrom.setHint(hint);
		
		// When the formatter returns null for this point and format, the field shows "N/A" and the
		// alert label appears. Otherwise the alert is hidden.
		String text = gps.ll_to_converter_format(fromLocation.latitude, fromLocation.longitude, fromFormat);
		
		if (text != null) {
			txtFrom.setText(text);

			lblAlertFrom.setVisibility(View.GONE);
		}
		else {
			txtFrom.setText("N/A");
			
			lblAlertFrom.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void updateTo() {
		String title = gps.converter_format_to_name_string(toFormat);
		String comment = (toFormat < 7)?LZS.getString(R.string.geographic_coordinates):LZS.getString(R.string.grid_coordinates);
		String header = (toFormat < 7)?String.format(Locale.US, "%s %s", LZS.getString(R.string.latitude), LZS.getString(R.string.longitude)):title;
		
		String hint = String.format(Locale.US, "<%s>", header);
		
		lblFormatTo.setText(title);
		lblFormatToComment.setText(comment);
		lblToHeader.setText(header);
		txtTo.setHint(hint);

		String text = gps.ll_to_converter_format(toLocation.latitude, toLocation.longitude, toFormat);
		if (text != null) {
			txtTo.setText(text);

			lblAlertTo.setVisibility(View.GONE);
		}
		else {
			txtTo.setText("N/A");

			lblAlertTo.setVisibility(View.VISIBLE);
		}
	}

	private boolean parseFrom() {
		DoubleContaner latD = new DoubleContaner();
		DoubleContaner lonD = new DoubleContaner();
		
		// Tries the selected format first, then any format gps_parse_everything recognizes. Text
		// typed in another format is therefore accepted, and updateFrom rewrites it in the
		// selected one.
		boolean parsed = gps.gps_parse_converter_format(txtFrom.getText().toString(), fromFormat, latD, lonD);
		
		if (!parsed) {
			parsed = gps.gps_parse_everything(txtFrom.getText().toString(), latD, lonD);
		}
		
		if (parsed) {
			// Bounds are inclusive: latitude 90 and longitude -180 pass, while 90.5 shows the
			// alert and leaves fromLocation untouched.
			if ((latD.value < -90) || (90 < latD.value) || (lonD.value < -180) || (180 < lonD.value)) {
				lblAlertFrom.setVisibility(View.VISIBLE);
				return false;
			}
			else {
				fromLocation.latitude = latD.value;
				fromLocation.longitude = lonD.value;
				
				// Re-rendering replaces the typed text with its formatted form and hides the
				// alert.
				updateFrom();
				return true;
			}
		}
		else {
			lblAlertFrom.setVisibility(View.VISIBLE);
			return false;
		}
	}

	private boolean parseTo() {
		DoubleContaner latD = new DoubleContaner();
		DoubleContaner lonD = new DoubleContaner();
		
		// Same two-step parse as parseFrom, applied to the to field and toFormat.
		boolean parsed = gps.gps_parse_converter_format(txtTo.getText().toString(), toFormat, latD, lonD);
		
		if (!parsed) {
			parsed = gps.gps_parse_everything(txtTo.getText().toString(), latD, lonD);
		}

		
		if (parsed) {
			if ((latD.value < -90) || (90 < latD.value) || (lonD.value < -180) || (180 < lonD.value)) {
				lblAlertTo.setVisibility(View.VISIBLE);
				return false;
			}
			else {
				toLocation.latitude = latD.value;
				toLocation.longitude = lonD.value;
				
				updateTo();
				return true;
			}
		}
		else {
			lblAlertTo.setVisibility(View.VISIBLE);
			return false;
		}
	}
	
	private void updateConvertButton() {
		// Uses exact double equality. Identical points dim the button to 0.55, since converting
		// would change nothing.
		boolean same = (fromLocation.latitude == toLocation.latitude) && (fromLocation.longitude == toLocation.longitude);
		
		float newAlpha = same? 0.55f : 1f;
		
		// An AlphaAnimation with fill-after only changes how the view is drawn, not its alpha
		// property. getAlpha therefore keeps returning the layout value, and each animation starts
		// from that.
		AlphaAnimation animation = new AlphaAnimation(btnConvert.getAlpha(), newAlpha);
		animation.setFillAfter(true);
		
		btnConvert.startAnimation(animation);
	}
	
	private void updateDistanceAndAzimuth(){
		CLLocationCoordinate2D from = fromLocation;
		CLLocationCoordinate2D to = toLocation;
		
		double distance;
		double azimuth;
		
		
		
		// The global rhumblines setting chooses between the rhumb-line and the plain distance and
		// azimuth functions.
		if(SGSettings.rhumblines){
			distance = gps.gps_rhumb_distance(from.latitude, from.longitude, to.latitude, to.longitude);
			azimuth = gps.gps_rhumb_azimuth(from.latitude, from.longitude, to.latitude, to.longitude);
		}
		else{
			distance = gps.gps_distance(from.latitude, from.longitude, to.latitude, to.longitude);
			azimuth = gps.gps_azimuth(from.latitude, from.longitude, to.latitude, to.longitude);
		}

		String dist = SGSettings.format_distance(distance);
		
		String bearing = gps.azimuth_to_bearing(azimuth);
		// An azimuth of 45.27 becomes "45.3°" followed by the bearing text from
		// azimuth_to_bearing.
		String bear = String.format(Locale.US, "%3.1f\u00b0%s", azimuth, bearing);
		
		
		// At zero distance the direction is left out, leaving only the formatted distance.
		if(distance != 0){
			lblDistance.setText(String.format(Locale.US, "%s %s", dist, bear));
		}
		else{
			lblDistance.setText(dist);
		}
	}

	public void convertFromIntoTo() {
		
		// Copies the values, not the reference, so later in-place edits to one side do not leak
		// into the other. Callers refresh the button and the distance line themselves.
		toLocation.latitude = fromLocation.latitude;
		toLocation.longitude = fromLocation.longitude;
		
		updateTo();
	}

	public void convertToIntoFrom() {
		
		fromLocation.latitude = toLocation.latitude;
		fromLocation.longitude = toLocation.longitude;
		
		updateFrom();
	}
	
	
	
	
	
	
	
	
	
	
	boolean selecting_for_from;
	public void rowClick(View v){
		// Builds 14 rows whose position equals the format index. Each row shows the fallback point
		// rendered in that format, next to the format's name.
		SettingsListRowInfo info[] = new SettingsListRowInfo[14];
		
		for(char i = 0; i < 14; i++){
			info[i] = new SettingsListRowInfo(-1, gps.ll_to_converter_format(X_BB_LAT, X_BB_LON, i), gps.converter_format_to_name_string(i));
		}
		
		
		switch(v.getId()){

		case R.id.row_format_from:{
			
			selecting_for_from = true;
			
			// The current format is passed as the selected row. The result returns as
			// SETTINGS_LIST_FROM.
			Intent intent = ActivitySettingsList.createSettingsList(this, getString(R.string.geographic_coordinates), getString(R.string.select_coordinate_format), info, fromFormat);
			
			startActivityForResult(intent, SETTINGS_LIST_FROM);
		}break;

		case R.id.row_format_to:{
			
			selecting_for_from = false;
			
			Intent intent = ActivitySettingsList.createSettingsList(this, getString(R.string.geographic_coordinates), getString(R.string.select_coordinate_format), info, toFormat);
			
			startActivityForResult(intent, SETTINGS_LIST_TO);
		}break;
		
		default:
			break;
		}
	}
	
	public void btnLocationPressed(View v){
		SGLog.d("ActivityConverter: btnLocationPressed");

		// With no known user coordinate, nothing changes.
		CLLocationCoordinate2D coordinate = SGAppState.userCoordinate();
		
		if(coordinate != null){
			// copyFrom fills the existing fromLocation, leaving toLocation a separate object.
			fromLocation.copyFrom(coordinate);
			
			updateFrom();
			
			if (swAutoUpdate.isChecked()) {
				convertFromIntoTo();
			}
			
			updateConvertButton();
			updateDistanceAndAzimuth();
		}
	}
	
	public void btnSwapPressed(View v){
		SGLog.d("ActivityConverter: btnSwapPressed");
		
		// Swaps references, then renders each side in its new format. The convert button is not
		// refreshed because a swap does not change whether the two points are equal.
		char fmt = fromFormat;
		CLLocationCoordinate2D loc = fromLocation;
		fromFormat = toFormat;
		fromLocation = toLocation;
		
		updateFrom();
		
		toFormat = fmt;
		toLocation = loc;
		
		updateTo();
		updateDistanceAndAzimuth();
		
		// Adds 180 degrees on each press, so the icon alternates between two orientations over 200
		// ms.
		btnSwap.animate().rotationBy(180f).setDuration(200).setInterpolator(new LinearInterpolator());
	}
	
	public void btnConvertPressed(View v){
		SGLog.d("ActivityConverter: btnConvertPressed");

		convertFromIntoTo();
		updateConvertButton();
		updateDistanceAndAzimuth();
	}


	public void btnCompassFromPressed(View v){
		SGLog.d("ActivityConverter: btnCompassFromPressed");
		selecting_for_from = true;
		
		stopAllEditing();
		
		String str_f_geo = gps.ll_to_geo_format(fromLocation.latitude, fromLocation.longitude, (char) SGSettings.geo);
		// The side being picked gets color 0xFFB90E00 and the other 0xFF92278F.
		// btnCompassToPressed swaps both the colors and the marker argument order.
		SGMarkerInfo fromMarker = new SGMarkerInfo(getString(R.string.from), str_f_geo, fromLocation, 0xFFB90E00);
		
		String str_t_geo = gps.ll_to_geo_format(toLocation.latitude, toLocation.longitude, (char) SGSettings.geo);
		SGMarkerInfo toMarker = new SGMarkerInfo(getString(R.string.to), str_t_geo, toLocation, 0xFF92278F);
		
		Intent intent = ActivityCoordinatePicker.createCoordinatePicker(this, toMarker, fromMarker);
		
		startActivityForResult(intent, COORDINATE_PICKER_FROM);
	}
	
	public void btnCompassToPressed(View v){
		SGLog.d("ActivityConverter: btnCompassToPressed");
		selecting_for_from = false;
		stopAllEditing();
		
		String str_f_geo = gps.ll_to_geo_format(fromLocation.latitude, fromLocation.longitude, (char) SGSettings.geo);
		SGMarkerInfo fromMarker = new SGMarkerInfo(getString(R.string.from), str_f_geo, fromLocation, 0xFF92278F);
		
		String str_t_geo = gps.ll_to_geo_format(toLocation.latitude, toLocation.longitude, (char) SGSettings.geo);
		SGMarkerInfo toMarker = new SGMarkerInfo(getString(R.string.to), str_t_geo, toLocation, 0xFFB90E00);
		
		// The edited side's marker is passed second here, as in btnCompassFromPressed. The result
		// returns as COORDINATE_PICKER_TO.
		Intent intent = ActivityCoordinatePicker.createCoordinatePicker(this, fromMarker, toMarker);
		
		startActivityForResult(intent, COORDINATE_PICKER_TO);
	}
	
	public void btnExportClick(View v){
		SGLog.d("ActivityConverter: btnExportClick");

		String actions[] = {
				getString(R.string.from),
				getString(R.string.to),
		};
		// The order of actions fixes the index that onActivityResult reads under
		// ACTION_SHEET_EXPORT.
		Intent intent = ActivityActionSheet.createActionSheet(this, getString(R.string.copy), actions, getString(R.string.cancel));
		startActivityForResult(intent, ACTION_SHEET_EXPORT);
	}
	
	public void btnDoneClick(View v){
		SGLog.d("ActivityConverter: btnDoneClick");
		
		// Going through onBackPressed saves state and plays the exit transition, the same as the
		// system back key.
		onBackPressed();
	}
}
