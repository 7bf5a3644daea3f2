/*
 * Shows a sheet of share actions for the user's current position and carries out the chosen one. A
 * row tap in rowClick builds text from the coordinate, altitude and orientation in SGAppState,
 * formatted by SGSettings, then hands it to a chooser or copies it to the clipboard, and closes
 * the sheet through onBackPressed. The email row first needs write-storage permission. When a
 * runtime request is made, onRequestPermissionsResult sends the email with or without waypoint
 * files and sets finishActivity, so onResume closes the sheet afterwards.
 */
package com.zaldelio.spyglass;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.view.View;
import android.view.Window;

import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ActivityQuickShare extends ActivityBase {

    /**
     * Ties the storage permission request in checkWriteStoragePermission to its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Set once the permission result has been handled; onResume then closes the sheet instead of
     * leaving it open after the system dialog.
     */
    private boolean finishActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Window window = this.getWindow();
        window.setNavigationBarColor(SGSettings.colorNavigationBar());

		setContentView(R.layout.activity_quick_share);
		
		// Slides the sheet down in while the previous screen stays still; onBackPressed plays the
		// matching slide-out.
		overridePendingTransition(R.anim.trans_down_in, R.anim.trans_none);
		
	}

	@Override
	public void onBackPressed() {
		// Settings are persisted here, so each way out of the sheet, including rowClick and
		// onResume, saves them.
		SGSettings.save(this);
		super.onBackPressed();
		
		overridePendingTransition(R.anim.trans_none, R.anim.trans_down_out);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	

        // The permission dialog pauses this activity; on return after the email chooser was
        // started, the sheet closes itself.
        if(finishActivity){
            onBackPressed();
            return;
        }

	}
	
	/**
	 * Click handler for every row. Each handled row, including cancel, ends at onBackPressed. The
	 * one exception is the email row while permission is pending: it returns early so the sheet
	 * stays open for the result callback.
	 */
	public void rowClick(View row){
		switch (row.getId()) {
		case R.id.row_cancel:
			SGLog.d("ActivityQuickShare row_cancel pressed");
			break;

        case R.id.row_share_message:{
            SGLog.d("ActivityQuickShare row_share_message pressed");
            CLLocationCoordinate2D llStart = SGAppState.shared.userCoordinate();

            // Only URL type 0 takes the altitude, and only when an altitude is available; every
            // other case gets latitude and longitude alone.
            final String url = SGSettings.url == 0 && SGAppState.hasAltitude()?
                    SGMapURLType.makeURLType(SGSettings.url, "GPS", llStart.latitude, llStart.longitude, SGAppState.getAltitude(), null):
                    SGMapURLType.makeURLType(SGSettings.url, "GPS", llStart.latitude, llStart.longitude);
            String ll = gps.ll_to_geo_format( llStart.latitude, llStart.longitude, (char)SGSettings.geo);
            final String text = "Spyglass Waypoint: GPS " + ll + " " + url;

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(share, "Send message"));

        } break;

		case R.id.row_share_email:
			SGLog.d("ActivityQuickShare row_share_email pressed");
            if(checkWriteStoragePermission()){
                shareViaEmail(true);
            } else {
                // A permission request was started; leave the sheet open so
                // onRequestPermissionsResult can send the email and then close it.
                return;
            }
			break;
			
		case R.id.row_copy_url:	
		{	SGLog.d("ActivityQuickShare row_copy_url pressed");
			CLLocationCoordinate2D ll = SGAppState.shared.userCoordinate();
			String url = SGSettings.url == 0 && SGAppState.hasAltitude()?
							SGMapURLType.makeURLType(SGSettings.url, "GPS", ll.latitude, ll.longitude, SGAppState.getAltitude(), null):
							SGMapURLType.makeURLType(SGSettings.url, "GPS", ll.latitude, ll.longitude);
			SGSettings.copyTextToClipboard(this, url);
			SGSettings.saveGpsHash(this, url);
		}			
			break;
			
		case R.id.row_copy_location:
		{	SGLog.d("ActivityQuickShare row_copy_location pressed");
			// The same geo format is used for both parts; 1 is passed for the latitude string and
			// 2 for the longitude string.
			String lat = gps.degrees_to_geo_format(SGAppState.shared.userCoordinate().latitude, (char)SGSettings.geo, (char)1);
			String lon = gps.degrees_to_geo_format(SGAppState.shared.userCoordinate().longitude, (char)SGSettings.geo, (char)2);

			String text;

			if(SGAppState.hasAltitude()){
				// The altitude is printed as is in metres; for feet it is divided by 0.3048, so
				// 100 m prints as 328.1 ft.
				String szAlt = SGSettings.metric()?
							String.format(Locale.getDefault(), "%3.1f m", SGAppState.getAltitude()):
							String.format(Locale.getDefault(), "%3.1f ft", SGAppState.getAltitude()/0.3048);
				text = String.format(Locale.getDefault(), "location: GPS@%s %s (%s)", lat, lon, szAlt);
			} else {
				text = String.format(Locale.getDefault(), "location: GPS@%s %s", lat, lon);
			}

			SGSettings.copyTextToClipboard(this, text);
			SGSettings.saveGpsHash(this, text);
		}
			break;

		case R.id.row_copy_bearing:
		{	SGLog.d("ActivityQuickShare row_copy_bearing pressed");
			// Azimuth and elevation are printed with three decimals, so 12.34567 becomes 12.346°,
			// using the device locale's decimal separator.
			String text = String.format(Locale.getDefault(), "bearing: Bearing %5.3f° %5.3f°", SGAppState.shared.azimuth, SGAppState.shared.elevation);
			SGSettings.copyTextToClipboard(this, text);
			SGSettings.saveGpsHash(this, text);
		}
			break;
			
		}

        onBackPressed();
	}

    /**
     * Writes one waypoint in the given format to waypoint.<ext> at the root of external storage
     * and returns that file. It returns null if the format yields no data, storage is not mounted,
     * or writing throws. A later call with the same extension overwrites the earlier file.
     */
    private File createWaypointFileForSharing(XPoi p, String ext){

        String fName = "waypoint."+ext;
        byte[] fData = p.fileDataUsingFormat(ext, (char)SGSettings.geo, SGSettings.metric());

        if(fData == null)
            return null;

        boolean canSaveFiles = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if(!canSaveFiles)
            return null;

        try {
            File dir = Environment.getExternalStorageDirectory();
            File file = new File(dir, fName);
            FileOutputStream outputStream = new FileOutputStream(file);
            // The inner finally closes the stream even when write fails; the IOException still
            // reaches the outer catch and the method returns null.
            try {
                outputStream.write(fData);
            } finally {
                outputStream.close();
            }

            SGLog.d("ActivityQuickShare file saved at: " + Uri.fromFile(file));

            return file;

        } catch(IOException e) {
            e.printStackTrace();
            SGLog.d("ActivityQuickShare " + fName + " NOT saved: " + e.getLocalizedMessage());
        }

        return null;
    }

	/**
	 * Builds an HTML message about the current position and opens a mail chooser. With attachFiles
	 * the intent is ACTION_SEND_MULTIPLE and carries whichever of the three waypoint files were
	 * written; without it, a single HTML body is sent with ACTION_SEND.
	 */
	private void shareViaEmail(boolean attachFiles){

		boolean addAttachments = false;
		File fileS = null;
		File fileK = null;
		File fileG = null;

		CLLocationCoordinate2D llStart = SGAppState.shared.userCoordinate();

        if(attachFiles) {

			SGLog.d("ActivityQuickShare canSaveFiles: (" + Environment.getExternalStorageState() + ")");

            // A GPS point named GPS is created through the pois collection from the current fix,
            // narrowing coordinates and altitude to float. It is then serialized into each
            // attachment format.
            XPoi p = SGSettings.pois(this).createPoiGps(true, "GPS", false, false, (float) llStart.latitude, (float) llStart.longitude, (float) SGAppState.getAltitude());

            fileS = createWaypointFileForSharing(p, "spyglass");
            fileK = createWaypointFileForSharing(p, "kml");
            fileG = createWaypointFileForSharing(p, "gpx");

            // True when at least one of the three files was written. If all fail, the mail still
            // uses ACTION_SEND_MULTIPLE but goes out with the styled body and no files.
            addAttachments = fileS != null || fileK != null || fileG != null;
        }

		final String linkIOS = "https://itunes.apple.com/app/spyglass/id332639548?mt=8&at=11lLc7&ct=es";
		final String linkAND = "https://play.google.com/store/apps/details?id=com.zaldelio.spyglass";
		
		Intent email = new Intent(attachFiles? Intent.ACTION_SEND_MULTIPLE: Intent.ACTION_SEND);
		email.setType(attachFiles? "plain/text": "text/html");
		email.putExtra(Intent.EXTRA_SUBJECT, "Spyglass Waypoint: GPS");

		String urlName = SGMapURLType.urlTypeName(this, SGSettings.url);
		String url = SGSettings.url == 0 && SGAppState.hasAltitude()?
						SGMapURLType.makeURLType(SGSettings.url, "GPS", llStart.latitude, llStart.longitude, SGAppState.getAltitude(), null):
						SGMapURLType.makeURLType(SGSettings.url, "GPS", llStart.latitude, llStart.longitude);
		// Ampersands in the query string are escaped so the URL stays valid inside the href
		// attribute and the link text; Html.fromHtml turns them back into & in the text that is
		// sent.
		url = url.replace("&", "&amp;");

		SGLog.d("ActivityQuickShare url: "+ url);

		StringBuilder text = new StringBuilder();
		text.append("<html><body>\n");
		text.append("This message is sent using Spyglass app to share with you the following waypoint.<br>\n");
		text.append("<br>\n");
		text.append("<b>=== Waypoint ===</b><br>\n");
		text.append("<br>\n");
		text.append("Name: GPS<br>\n");
		text.append("Location:<br>");
		text.append(gps.ll_to_geo_format(llStart.latitude, llStart.longitude, (char)SGSettings.geo)).append("<br>\n");
		text.append(urlName).append(" Link:<br>\n");
		//		<a href="URL#1">LINK#1</a>
		text.append("<a href=\"").append(url).append("\">").append(url).append("</a><br>\n");
		text.append("<br>\n");
		text.append("<b>=== F.A.Q. ===</b><br>\n");
		text.append("<br>\n");
		text.append("<b>1. What to do next?</b><br>\n");
		text.append("<br>\n");
		text.append("You may click the map link above to see the location with ").append(urlName).append(" or copy the link into Spyglass app to see the waypoint with the augmented reality compass.<br>\n");
		text.append("<br>\n");
		text.append("<b>2. What is Spyglass?</b><br>\n");
		text.append("<br>\n");
		text.append("Spyglass is a powerful toolkit essential for every outdoorsman. Augmented reality navigator and a compass for the off-road. Packed with many useful tools: a hi-tech viewfinder, milspec compass, gyrocompass, maps, GPS tracker, speedometer, sniper's rangefinder, sextant, gyro horizon, inclinometer, angular calculator, coordinate converter, and 5x zoom camera.<br>\n");
		text.append("<br>\n");
		text.append("<b>3. Can I use Spyglass?</b><br>\n");
		text.append("<br>\n");
		text.append("Spyglass can be downloaded from the iTunes App Store or from the Google Play.<br>\n");
		//		iOS: <a href="URL">URL</a>
		text.append("iOS: ").append("<a href=\"").append(linkIOS).append("\">").append(linkIOS).append("</a><br>\n");
		text.append("Android: ").append("<a href=\"").append(linkAND).append("\">").append(linkAND).append("</a><br>\n");
		text.append("</body></html>\n");

		if(addAttachments){
			text.append("<br>\n");
			text.append("<b>+ Waypoint files attached:</b><br>\n");
		}

        if(addAttachments) {
            String html = text.toString();
            // With attachments, the body is flattened to plain text before it is put in the
            // intent.
            String unparsed = Html.fromHtml(html).toString();

            email.putExtra(Intent.EXTRA_TEXT, unparsed);

            ArrayList<Parcelable> files = new ArrayList<Parcelable>();
            if (fileS != null)
                files.add(Uri.fromFile(fileS));
            if (fileK != null)
                files.add(Uri.fromFile(fileK));
            if (fileG != null)
                files.add(Uri.fromFile(fileG));

            email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        } else {
            // Without attachments, the Spanned result of fromHtml is passed, keeping links and
            // bold styling for apps that accept styled text.
            email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text.toString()));
        }

		startActivity(Intent.createChooser(email, "Send mail"));
	}

    /**
     * Returns true when writing is already allowed: below API 23, or when the permission is
     * already granted. Otherwise it starts the runtime request and returns false, leaving the
     * outcome to onRequestPermissionsResult.
     */
    protected boolean checkWriteStoragePermission(){
        String  permision = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean rc = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            rc = checkSelfPermission(permision) != PackageManager.PERMISSION_GRANTED;
        }
        if(rc && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            requestPermissions(new String[]{permision}, REQUEST_CODE_ASK_PERMISSIONS);
        }
        return !rc;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case REQUEST_CODE_ASK_PERMISSIONS:
            {
                // Only the write-storage entry is acted on, and the loop stops after it, so the
                // email is sent once. A grant sends it with files; a denial sends the message
                // alone.
                for(int ii=0; ii < grantResults.length && ii < permissions.length; ii++) {
                    if(!permissions[ii].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        continue;
                    if(grantResults[ii] == PackageManager.PERMISSION_GRANTED){
                        shareViaEmail(true);
                    } else if(grantResults[ii] == PackageManager.PERMISSION_DENIED) {
                        shareViaEmail(false);
                    }
                    // Closing is left to onResume, which runs when the activity returns to the
                    // front after the dialog.
                    finishActivity = true;
                    break;
                }
            } break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
