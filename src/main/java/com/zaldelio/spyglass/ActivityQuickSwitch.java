/*
 * Shows on/off switches for the camera, maps and three mutually exclusive orientation modes, and
 * applies a tap straight to the static SGSettings fields. The labels are filled once in onCreate
 * from the current settings. Each tap flips one setting, may show a warning, and closes the sheet
 * through onBackPressed, which saves the settings.
 */
package com.zaldelio.spyglass;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ActivityQuickSwitch extends ActivityBase {

    /**
     * Remembers whether maps were off when the sheet opened, so onBackPressed can tell that this
     * visit turned them on.
     */
    private boolean mapWasDisabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        window.setNavigationBarColor(SGSettings.colorNavigationBar());

		setContentView(R.layout.activity_quick_switch);
		
		overridePendingTransition(R.anim.trans_down_in, R.anim.trans_none);
		
		TextView lCamera, lMaps, lCarMode, lManual, lGyrocompass;
		String sOn, sOff;

		sOn = getString(R.string.on);
		sOff = getString(R.string.off);
		
		// The camera row is shown only for upgraded settings on a device with a camera; otherwise
		// the row and its divider are hidden.
		if(SGSettings.upgraded && SGDeviceInfo.hasCamera()){
			lCamera = (TextView) findViewById(R.id.lbl_camera);
			String sCamera = getString(R.string.camera);
			lCamera.setText(sCamera + ": " + (SGSettings.nocamera? sOff: sOn));
		} else {
			findViewById(R.id.row_camera).setVisibility(View.GONE);
			findViewById(R.id.row_camera_delimiter).setVisibility(View.GONE);							
		}

		lMaps = (TextView) findViewById(R.id.lbl_maps);
		String sMaps = getString(R.string.maps);
		lMaps.setText(sMaps +": " + (SGSettings.map? sOn: sOff));
		
		lCarMode = (TextView) findViewById(R.id.lbl_car_mode);
		String sCarMode = getString(R.string.car_mode);
		// mode holds a single value: 1 car mode, 2 manual orientation, 3 gyrocompass, 0 none of
		// them. So at most one of these three labels reads on.
		lCarMode.setText(sCarMode + ": " + (SGSettings.mode == 1? sOn: sOff));
		
		lManual = (TextView) findViewById(R.id.lbl_manual);
		String sManual = getString(R.string.manual_orientation);
		lManual.setText(sManual + ": " + (SGSettings.mode == 2? sOn: sOff));
		
		lGyrocompass = (TextView) findViewById(R.id.lbl_gyrocompass);
		String sGyrocompass = getString(R.string.gyrocompass);
		lGyrocompass.setText(sGyrocompass + ": " + (SGSettings.mode == 3? sOn: sOff));

        mapWasDisabled = !SGSettings.map;
	}

	@Override
	public void onBackPressed() {

        // If this visit turned maps on while the device has location support that is not enabled,
        // the shared locationPermissionAsked flag is reset to false before saving.
        if(mapWasDisabled && SGSettings.map && SGDeviceInfo.hasLocations() && !SGAppState.shared.locationsEnabled){
            SGAppState.shared.locationPermissionAsked = false;
        }

		SGSettings.save(this);
		super.onBackPressed();
		
		overridePendingTransition(R.anim.trans_none, R.anim.trans_down_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	


	}
	
	public void rowClick(View row){
		switch (row.getId()) {
		case R.id.row_cancel:
			SGLog.d("ActivityQuickSwitch row_cancel pressed");
			break;
		case R.id.row_camera:
			SGLog.d("ActivityQuickSwitch row_camera pressed");
			SGSettings.nocamera = !SGSettings.nocamera;
			// Warns only when the camera is switched off, not when it is switched back on.
			if(SGSettings.nocamera)
				SGAppState.showAllert(this, "warning.camera", getString(R.string.compass_mode), getString(R.string.in_compass_mode_the_camera_is_switched_off));
			break;
		case R.id.row_maps:
			SGLog.d("ActivityQuickSwitch row_maps pressed");
			SGSettings.map = !SGSettings.map;
			if(SGSettings.map)
				SGAppState.showAllert(this, "warning.map", getString(R.string.maps), getString(R.string.in_compass_mode_maps_are_always_on_screen));
			break;
		case R.id.row_car_mode:
			SGLog.d("ActivityQuickSwitch row_car_mode pressed");
			// Tapping the active mode returns mode to 0; tapping another mode replaces it. For
			// example, car mode tapped while in gyrocompass (3) gives 1.
			if(SGSettings.mode == 1)
				SGSettings.mode = 0;
			else
				SGSettings.mode = 1;
			if(SGSettings.mode == 1)
				SGAppState.showAllert(this, "warning.mode.car", getString(R.string.car_mode), getString(R.string.will_use_movement_course_instead_of_bearing));
			break;
		case R.id.row_gyrocompass:		
			SGLog.d("ActivityQuickSwitch row_gyrocompass pressed");
			if(SGSettings.mode == 3)
				SGSettings.mode = 0;
			else
				SGSettings.mode = 3;
			if(SGSettings.mode == 3)
				SGAppState.showAllert(this, "warning.mode.gyro", getString(R.string.gyrocompass), getString(R.string.touch_the_screen_with_two_fingers));
			break;
		case R.id.row_manual:		
			SGLog.d("ActivityQuickSwitch row_manual pressed");
			if(SGSettings.mode == 2)
				SGSettings.mode = 0;
			else
				SGSettings.mode = 2;
			if(SGSettings.mode == 2)
				SGAppState.showAllert(this, "warning.mode.hand", getString(R.string.manual_orientation), getString(R.string.touch_the_screen_with_two_fingers));
			break;
		}
		
		// Each tap, including cancel, saves and closes the sheet at once, so only one setting
		// changes per visit.
		onBackPressed();		
	}

}
