/*
 * Shows a fixed list of eleven URL scheme rows, numbered 0 to 10, each labelled through
 * SGMapURLType and marked with a check image when it matches SGSettings.url. Tapping a row changes
 * SGSettings.url at once and moves the check. The value held on entry is kept so that Cancel can
 * put it back. Done and the system back button both go through onBackPressed, which saves
 * settings, while Cancel restores the old value and closes without saving.
 */
package com.zaldelio.spyglass;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class ActivityUriScheme extends ActivityBase {
	public static final double X_BB_LAT = 51.4994;
	public static final double X_BB_LON = -0.122759;
	/**
	 * Setting value when the screen opened; cancelClick writes it back.
	 */
	int prevUriScheme;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title is wrapped in a grey font tag so it shows coloured once parsed as HTML.
		String title = "<font color=\"#cccccc\">"+getString(R.string.grid_coordinates)+"</font>";
		// The Html.fromHtml overload with a mode flag exists from Android N; older versions use
		// the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			this.setTitle(Html.fromHtml(title,Html.FROM_HTML_MODE_LEGACY));
		} else {
			this.setTitle(Html.fromHtml(title));
		}
		setContentView(R.layout.activity_uri_scheme);
		overridePendingTransition(R.anim.trans_left_in,R.anim.trans_none);
		// Exactly one check is shown when url is 0 to 10; any other value leaves every row
		// unchecked.
		prevUriScheme = SGSettings.url;
		findViewById(R.id.img_uri_scheme_check_0).setVisibility(prevUriScheme == 0? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_1).setVisibility(prevUriScheme == 1? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_2).setVisibility(prevUriScheme == 2? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_3).setVisibility(prevUriScheme == 3? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_4).setVisibility(prevUriScheme == 4? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_5).setVisibility(prevUriScheme == 5? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_6).setVisibility(prevUriScheme == 6? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_7).setVisibility(prevUriScheme == 7? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_8).setVisibility(prevUriScheme == 8? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_9).setVisibility(prevUriScheme == 9? View.VISIBLE: View.GONE);
		findViewById(R.id.img_uri_scheme_check_10).setVisibility(prevUriScheme == 10 ? View.VISIBLE: View.GONE);
		// Each row's label and description come from SGMapURLType for the same index as its check
		// image.
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_0), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_0), 0);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_1), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_1), 1);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_2), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_2), 2);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_3), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_3), 3);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_4), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_4), 4);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_5), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_5), 5);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_6), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_6), 6);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_7), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_7), 7);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_8), 
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_8), 8);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_9),
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_9), 9);
		updateLblAndDescriptionText((TextView)findViewById(R.id.lbl_uri_scheme_10),
				(TextView)findViewById(R.id.lbl_uri_scheme_dscr_10), 10);
	}
	
	/**
	 * Nothing beyond the base class happens on resume; the checks change only in onCreate and
	 * rowClick.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Fills one row's title and explanatory text for the given scheme index.
	 */
	private void updateLblAndDescriptionText(TextView lbl, 
			TextView lblDscr, int type) {
		lbl.setText(SGMapURLType.urlTypeName(this, type));
		lblDscr.setText(SGMapURLType.urlTypeComment(this, type));
	}
	
	public void rowClick(View view) {
		// Every check is hidden first so that only the tapped row's check shows afterwards.
		findViewById(R.id.img_uri_scheme_check_0).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_1).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_2).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_3).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_4).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_5).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_6).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_7).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_8).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_9).setVisibility(View.GONE);
		findViewById(R.id.img_uri_scheme_check_10).setVisibility(View.GONE);
	    // The tapped row's id picks the index; an id matching none of the rows leaves all checks
	    // hidden and url unchanged.
	    switch (view.getId()) {
		    case R.id.row_uri_scheme_0:
		    	findViewById(R.id.img_uri_scheme_check_0).setVisibility(View.VISIBLE);
		    	// The new value applies in memory at once but is written out only by
		    	// onBackPressed.
		    	SGSettings.url = 0;
		    	break;
		    case R.id.row_uri_scheme_1:
		    	findViewById(R.id.img_uri_scheme_check_1).setVisibility(View.VISIBLE);
		    	SGSettings.url = 1;
		    	break;
		    case R.id.row_uri_scheme_2:
		    	findViewById(R.id.img_uri_scheme_check_2).setVisibility(View.VISIBLE);
		    	SGSettings.url = 2;
		    	break;
		    case R.id.row_uri_scheme_3:
		    	findViewById(R.id.img_uri_scheme_check_3).setVisibility(View.VISIBLE);
		    	SGSettings.url = 3;
		    	break;
		    case R.id.row_uri_scheme_4:
		    	findViewById(R.id.img_uri_scheme_check_4).setVisibility(View.VISIBLE);
		    	SGSettings.url = 4;
		    	break;
		    case R.id.row_uri_scheme_5:
		    	findViewById(R.id.img_uri_scheme_check_5).setVisibility(View.VISIBLE);
		    	SGSettings.url = 5;
		    	break;
		    case R.id.row_uri_scheme_6:
		    	findViewById(R.id.img_uri_scheme_check_6).setVisibility(View.VISIBLE);
		    	SGSettings.url = 6;
		    	break;
		    case R.id.row_uri_scheme_7:
		    	findViewById(R.id.img_uri_scheme_check_7).setVisibility(View.VISIBLE);
		    	SGSettings.url = 7;
		    	break;
		    case R.id.row_uri_scheme_8:
		    	findViewById(R.id.img_uri_scheme_check_8).setVisibility(View.VISIBLE);
		    	SGSettings.url = 8;
		    	break;
		    case R.id.row_uri_scheme_9:
		    	findViewById(R.id.img_uri_scheme_check_9).setVisibility(View.VISIBLE);
		    	SGSettings.url = 9;
		    	break;
		    case R.id.row_uri_scheme_10:
		    	findViewById(R.id.img_uri_scheme_check_10).setVisibility(View.VISIBLE);
		    	SGSettings.url = 10;
		    	break;
	    }
	}
	
	public void cancelClick(View view) {
		// Restores the entry value, and finish bypasses onBackPressed, so SGSettings.save is not
		// called on this path.
		SGSettings.url = prevUriScheme;
		finish();
		overridePendingTransition(R.anim.trans_none,R.anim.trans_right_out);
	}

	public void doneClick(View view) {
		// Done saves through onBackPressed.
		onBackPressed();
	}
     
	@Override
	public void onBackPressed() {
		// Saving happens before super, so it runs for both Done and the system back button.
		SGSettings.save(this);
	    super.onBackPressed();
	    overridePendingTransition(R.anim.trans_none,R.anim.trans_right_out);
	}
}
