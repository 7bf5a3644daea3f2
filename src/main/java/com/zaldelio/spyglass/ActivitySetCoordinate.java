/*
 * Lets the user pick a coordinate by panning a map under a fixed crosshair. In a separate mode it
 * instead starts offline tile downloads for the whole world or for the visible area. The "type"
 * extra of the launching intent picks the mode. The mode decides in onCreate which buttons show,
 * and in doneClick where the chosen centre goes: a manual user coordinate, the calculator
 * location, or a new named point of interest once a name form returns. onCameraMove keeps dst
 * equal to the map centre and rewrites the coordinate label, and download progress arrives through
 * onTilesCachingFinished as a bar stretched across the screen width.
 */
package com.zaldelio.spyglass;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zaldelio.spyglass.SGMap.SGTileProvider;
import com.zaldelio.spyglass.SGMap.SGViewMapForPicker;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.Locale;

public class ActivitySetCoordinate extends ActivityBase
		implements GoogleMap.OnCameraMoveListener, SGTileProvider.TilesCachingListener {

	/**
	 * Modes are read from the "type" extra; a bundle without that key yields 0, which is the
	 * location mode.
	 */
	public static final int ACTIVITY_SET_COORDINATE_TYPE_LOCATION = 0;
	public static final int ACTIVITY_SET_COORDINATE_TYPE_DESTINATION = 1;
	public static final int ACTIVITY_SET_COORDINATE_TYPE_CALCULATOR = 2;
	public static final int ACTIVITY_DOWNLOAD_OFFLINE_AREA = 3;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * coordinate form from the name form.
	 */
	public static final int INPUT_TYPE_COORDINATE = 1;
	public static final int INPUT_TYPE_NAME = 2;

	/**
	 * Width the progress bar reaches at a progress value of 1; updateProgressWithValue scales it.
	 */
	int screenWidth = 0;
	
	private SGViewMapForPicker		vMap = null;
	private TextView				lblLocCoord = null;	
	//dst - map center, chosen as location or destination
	private LatLng					dst = null;
	/**
	 * Captured lazily in onCameraMove and then kept, so once it is non-zero it is not refreshed
	 * when the user moves.
	 */
	private LatLng					src = null;  //user coordinate
	private Button					btnRemove = null;
	private Button					btnDone = null;
	private Button					btnWorld = null;
	private Button					btnArea = null;
	
	private Button					btnPause = null;
	private TextView				lblHint = null;
	private View					progressBar = null;
	private ImageView				progressBarValue = null;

	private int activityType = ACTIVITY_SET_COORDINATE_TYPE_LOCATION;
	/**
	 * True only in download mode until the first onResume shows the size warning, so the alert
	 * appears once per activity creation rather than on every resume.
	 */
	private boolean showCacheWarning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen stays on while this activity is visible, including during tile downloads.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_set_coordinate);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			activityType = extras.getInt("type");
			SGLog.d("ActivitySetCoordinate type: "+activityType);
		}
		screenWidth = SGDeviceInfo.screenWidth();
		vMap = (SGViewMapForPicker)findViewById(R.id.map_view_add_location);
		vMap.setLogo((TextView)findViewById(R.id.lbl_logo));
		// Registered before the map is created so camera moves reach onCameraMove, which fills the
		// dst that the name result later reads.
		vMap.moveListener = this;
		vMap.onCreate(savedInstanceState);
		vMap.onResume();
		lblLocCoord = (TextView)findViewById(R.id.txt_location_coordinates);
		btnRemove = (Button)findViewById(R.id.btn_remove);
		btnDone = (Button)findViewById(R.id.btn_done);
		btnWorld = (Button)findViewById(R.id.btn_world);
		btnArea = (Button)findViewById(R.id.btn_area);
		btnPause = (Button)findViewById(R.id.btn_pause);
		lblHint = (TextView)findViewById(R.id.lbl_hint);
		progressBar = findViewById(R.id.progress_bar);
		progressBarValue = (ImageView)findViewById(R.id.progress_bar_value);
		// Hidden until prepareForDownloading shows it.
		progressBar.setVisibility(View.GONE);
		switch (activityType) {
		case ACTIVITY_SET_COORDINATE_TYPE_LOCATION:
		case ACTIVITY_SET_COORDINATE_TYPE_CALCULATOR:
			btnRemove.setEnabled(false);
			btnRemove.setVisibility(View.INVISIBLE);
			btnDone.setVisibility(View.VISIBLE);
			btnWorld.setVisibility(View.GONE);
			btnArea.setVisibility(View.GONE);
			btnPause.setVisibility(View.GONE);
			lblHint.setText(getString(R.string.position_desired_destination));
			break;
		case ACTIVITY_SET_COORDINATE_TYPE_DESTINATION:
			// Remove is usable only while a primary target exists, since removeClick deletes that
			// target.
			btnRemove.setEnabled(SGSettings.pois(this).primaryTarget() != null);
			btnDone.setVisibility(View.VISIBLE);
			btnWorld.setVisibility(View.GONE);
			btnArea.setVisibility(View.GONE);
			btnPause.setVisibility(View.GONE);
			lblHint.setText(getString(R.string.position_desired_destination));
			break;
		case ACTIVITY_DOWNLOAD_OFFLINE_AREA:
			showCacheWarning = true;
			btnRemove.setVisibility(View.GONE);
			btnDone.setVisibility(View.GONE);
			btnWorld.setVisibility(View.VISIBLE);
			btnArea.setVisibility(View.VISIBLE);
			btnPause.setVisibility(View.GONE);
			lblHint.setText(getString(R.string.downloadTiles));
			break;
		}
		// The crosshair takes the alternate colour only when mapSource is non-zero and mapType()
		// is 1; every other combination keeps the default.
		int crossColor = R.color.colorAddLocationCrossFG;
		if (SGSettings.mapSource != 0 
				&& SGSettings.mapType() == 1)
			crossColor = R.color.colorAddLocationCrossWH;
		int crossClr = getResources().getColor(crossColor);
		findViewById(R.id.img_cross_1).setBackgroundColor(crossClr);
		findViewById(R.id.img_cross_2).setBackgroundColor(crossClr);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		overridePendingTransition(R.anim.trans_left_in,R.anim.trans_none);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (activityType == ACTIVITY_DOWNLOAD_OFFLINE_AREA) {
            // Leaving the screen in download mode cancels caching through the same path as the
            // pause button; pauseClick ignores its view argument, so passing null works.
            pauseClick(null);
        }
		vMap.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		vMap.onResume();
		if (activityType == ACTIVITY_DOWNLOAD_OFFLINE_AREA
				&& showCacheWarning) {
			// Cleared before the alert is shown, so a resume after the alert is dismissed does not
			// show it again.
			showCacheWarning = false;
			SGAppState.showAllert(this, "warning.map.sizes",
					getString(R.string.offline_maps),
					getString(R.string.be_careful));
		}
	}
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        if (activityType == ACTIVITY_DOWNLOAD_OFFLINE_AREA) {
            // In download mode caching is cancelled before the map view is destroyed.
            vMap.cancelTilesCaching();
        }
		vMap.onDestroy();
	}
     
	@Override
	public void onBackPressed() {
	  super.onBackPressed();
	  // Back slides this screen out to the right; doneClick and closeClick also leave through
	  // here.
	  overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
	}
	
	public void doneClick(View view) {
		switch (activityType) {
		// No position is stored yet: the name form opens with the gps string where
		// coordinatesClick passes the current text, and onActivityResult creates the point from
		// dst.
		case ACTIVITY_SET_COORDINATE_TYPE_DESTINATION: {
				Intent i = ActivityInputForm.createInput(this,
						getString(R.string.new_location),
						null,
						getString(R.string.location_hint),
						getString(R.string.gps));
				startActivityForResult(i, INPUT_TYPE_NAME);
			}
			break;
		case ACTIVITY_SET_COORDINATE_TYPE_LOCATION: {
				// Reads the camera directly rather than dst, so a value is available even if no
				// camera move has been reported yet.
				CameraPosition cPosition = vMap.cameraPosition();
				SGAppState.updateManualCoordinate(new CLLocationCoordinate2D(cPosition.target.latitude, cPosition.target.longitude));
				onBackPressed();
			}
			break;
		// Download mode has no case here because its Done button is hidden.
		case ACTIVITY_SET_COORDINATE_TYPE_CALCULATOR:
			CameraPosition cPosition = vMap.cameraPosition();
			SGAppState.shared.calcLocation = 
					new CLLocationCoordinate2D(cPosition.target.latitude, cPosition.target.longitude);
			onBackPressed();
			break;
		}
	}

	public void closeClick(View view) {
		onBackPressed();
	}

	public void coordinatesClick(View view) {
		String currentText = null;
		// Before the first camera move dst is null, so the form opens with no text.
		if (dst != null) {
			currentText = gps.ll_to_geo_format(dst.latitude, dst.longitude, (char)SGSettings.geo);
		}
		Intent i = ActivityInputForm.createInput(this,
				getString(R.string.new_location),
				null,
				getString(R.string.location_hint),
				currentText);
		startActivityForResult(i, INPUT_TYPE_COORDINATE);
	}

	public void removeClick(View view) {
		// Finds the primary target's index in the point list and removes that entry, then
		// refreshes the shared points, disables Remove and redraws the map.
		SGSettings.pois(this).removePoiAtIndex(SGSettings.pois(this).pois.indexOf(SGSettings.pois(this).primaryTarget()));
		SGAppState.shared.updatePois();
		btnRemove.setEnabled(false);
		vMap.updateMap();
	}

	@Override
	public void onTilesCachingFinished(float progress, boolean cancelled) {
		updateProgressWithValue(progress);
		// The buttons return when the download is cancelled or progress reaches 1; an unfinished,
		// uncancelled update only moves the bar.
		if (cancelled | progress >= 1) {
			btnWorld.setVisibility(View.VISIBLE);
			btnArea.setVisibility(View.VISIBLE);
			btnPause.setVisibility(View.GONE);
			if (cancelled) {
				SGLog.d("ActivitySetCoordinate: onTilesCachingFinished stopped");
				// A cancelled download leaves the bar at its last width in red;
				// prepareForDownloading turns it green again.
				Drawable d = getResources().getDrawable(R.drawable.solid_red, null);
				progressBarValue.setBackground(d);
			}
		}
	}

	public void worldClick(View view) {
		prepareForDownloading();
		vMap.cacheTilesForWorld(this);
	}

	public void areaClick(View view) {
		prepareForDownloading();
		vMap.cacheTilesForCurrentArea(this);
	}

	public void pauseClick(View view) {
		btnWorld.setVisibility(View.VISIBLE);
		btnArea.setVisibility(View.VISIBLE);
		btnPause.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		vMap.cancelTilesCaching();
	}

	private void prepareForDownloading() {
		btnWorld.setVisibility(View.INVISIBLE);
		btnArea.setVisibility(View.GONE);
		btnPause.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		Drawable d = getResources().getDrawable(R.drawable.solid_green, null);
		progressBarValue.setBackground(d);
		// Starts the bar at zero width so the length from an earlier run is not shown.
		updateProgressWithValue(0);
	}

	private void updateProgressWithValue(float value) {
		ViewGroup.LayoutParams layoutParams = progressBarValue.getLayoutParams();
		// Width is screenWidth times value, truncated: a width of 1080 at 0.25 gives 270, and at 1
		// it gives the full width.
		layoutParams.width = (int)(screenWidth * value);
		progressBarValue.setLayoutParams(layoutParams);
	}


    // This method is called when the input form activity finishes
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check to see if the activity finished successfully, not canceled
		if (resultCode == Activity.RESULT_OK) {
			// Read only when the form reported RESULT_OK; a cancelled form just logs.
			String res = data.getStringExtra(ActivityInputForm.RESULT_TEXT);
			switch (requestCode) {
			case INPUT_TYPE_COORDINATE:
				SGLog.d("ActivitySetCoordinate coordinate value: "+res);
				// Mutable holders that gps_parse_everything fills with latitude and longitude; if
				// parsing fails the map is not moved.
				DoubleContaner lc = new DoubleContaner(0.0);
				DoubleContaner lo = new DoubleContaner(0.0);
				

				if (gps.gps_parse_everything(res, lc, lo)) {
                    SGLog.d("ActivitySetCoordinate gps_parse_everything OK");
                    // grid format 4 needs the hemisphere fixed after parsing
                    if (SGSettings.grid == 4) {
                        gps.gps_parse_utm_and_fix_hemisphere_preference(res, lc, lo);
                    }
					vMap.dragMapTo(lc.value, lo.value);
				}
				break;
			case INPUT_TYPE_NAME:
				SGLog.d("ActivitySetCoordinate coordinate name: "+res);
				// An empty name falls back to the gps string.
				if (res.length() <= 0)
					res = getString(R.string.gps);
				// The point is built from dst, the last centre seen by onCameraMove, narrowed to
				// float; it becomes the primary target and the screen closes with the back
				// animation.
				XPoi poi = SGSettings.pois(this).createPoiGps(res,
						true, false,
						(float)dst.latitude,
						(float)dst.longitude);
				SGSettings.pois(this).setPrimaryTargetId(poi.id);
				SGAppState.shared.updatePois();
				btnRemove.setEnabled(true);
				finish();
				overridePendingTransition(R.anim.trans_none,R.anim.trans_right_out);
				break;
			}
		} else {
			SGLog.d("ActivitySetCoordinate canceled");
		}
	}

	@Override
	public void onCameraMove() {
        SGLog.d("ActivitySetCoordinate onCameraMove");
        CameraPosition cPosition = vMap.cameraPosition();
        if (cPosition != null) {
            LatLng nd = new LatLng(cPosition.target.latitude, cPosition.target.longitude);
            // Only a changed centre redoes the formatting; repeated callbacks at the same position
            // leave the label alone.
            if (dst == null
                    || dst.latitude != nd.latitude
                    || dst.longitude != nd.longitude) {
                dst = nd;
                // src is captured once a user fix exists; (0,0) is used while there is no user
                // fix.
                if (src == null || (src.latitude == 0 && src.longitude == 0)) {
                    // With no user fix yet, src becomes (0,0), which the check above treats as
                    // unset, so a later move tries again.
                    if (SGAppState.shared.userCoordinate() != null)
                        src = new LatLng(
                                SGAppState.shared.userCoordinate().latitude,
                                SGAppState.shared.userCoordinate().longitude);
                    else
                        src = new LatLng(0,0);
                }
                String locationInfo;
                String mgrsInfo = null;
                String distInfo = null;
                locationInfo = gps.ll_to_geo_format(dst.latitude, dst.longitude, (char)SGSettings.geo);
                if ((SGSettings.mgrs)) {
                    //not only MGRS but UTM either
                    mgrsInfo = gps.ll_to_grid_format(dst.latitude, dst.longitude, (char)SGSettings.grid);
                }
                // The distance line is added only when a user fix exists at this moment, so the
                // (0,0) placeholder is not measured from while there is no fix.
                if (SGAppState.shared.userCoordinate() != null) {
                    double dist;
                    double azim;
                    // The rhumblines setting picks rhumb-line or plain distance and azimuth, both
                    // measured from src to the map centre.
                    if (SGSettings.rhumblines) {
                        dist = gps.gps_rhumb_distance(src.latitude, src.longitude, dst.latitude, dst.longitude);
                        azim = gps.gps_rhumb_azimuth(src.latitude, src.longitude, dst.latitude, dst.longitude);
                    } else {
                        dist = gps.gps_distance(src.latitude, src.longitude, dst.latitude, dst.longitude);
                        azim = gps.gps_azimuth(src.latitude, src.longitude, dst.latitude, dst.longitude);
                    }
                    String stringDistance = SGSettings.format_distance(dist);
                    // For example, an azimuth of 45.26 prints as 45.3° followed by the text
                    // gps.azimuth_to_bearing returns.
                    String stringAzimuth = String.format(Locale.getDefault(),
                            "%3.1f°%s",
                            azim,
                            gps.azimuth_to_bearing(azim));
                    distInfo = String.format(
                            Locale.getDefault(),
                            "%s %s",
                            stringDistance,
                            stringAzimuth);
                }
                // Lines are joined in a fixed order: geographic format, then grid, then distance
                // and azimuth; each line after the first is optional.
                String text = locationInfo;
                if (mgrsInfo != null)
                    text += "\n" + mgrsInfo;
                if (distInfo != null)
                    text += "\n" + distInfo;
                lblLocCoord.setText(text);
            }
        }
	}
}
