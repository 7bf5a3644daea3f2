package com.zaldelio.spyglass;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Forwards to ActivityMain and finishes, so it leaves the back stack.
 */
public class ActivitySplash extends ActivityBase {
	Intent intentMain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Device info and settings load here, before onResume starts ActivityMain.
		super.onCreate(savedInstanceState);

		// Initialize device information
		SGDeviceInfo.initialize(this);
		
		// Initialize settings
		SGSettings.load(this);
		
		// Store our Main Activity intent for later use
		intentMain = new Intent(this, ActivityMain.class);
		
		// Get Intent parameters
		Intent it = getIntent();
		String action = it.getAction();
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			Uri data = it.getData();
			if (data != null) {
				String url = data.toString();
				SGLog.d("ActivitySplash has parameter: " + url);
				// ActivityMain reads the VIEW action and data (processIntent): links and files go on as they came.
				intentMain.setAction(action).setData(data);
			}
		} else {
			SGLog.d("ActivitySplash doesn't have parameter");
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Open ActivityMain and finish ourselves
		startActivity(intentMain);
		
	    intentMain = null;
	    
	    finish();
	}
	
	// Disable Back button
	@Override
	public void onBackPressed() {
	}
}
