package com.zaldelio.spyglass;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zaldelio.spyglass.Billing.ProductInfo;
import com.zaldelio.spyglass.Billing.SGBillingHelper;
import com.zaldelio.spyglass.RotationTracker.DeviceMotion;
import com.zaldelio.spyglass.RotationTracker.RotationTracker;
import com.zaldelio.spyglass.SGMap.SGTilesDBHandler;
import com.zaldelio.spyglass.SGMap.SGViewMapMain;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.glClasses.SGGLLayout;
import com.zaldelio.spyglass.glClasses.SGGLRenderer;
import com.zaldelio.spyglass.glClasses.SGGLSurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityMain extends ActivityBase 	implements SGGestureDetector.OnRotationGestureListener,
														SGGestureDetector.OnScaleGestureListener,
														SGGestureDetector.OnDragGestureListener,
														SGGestureDetector.OnTapLongGestureListener,
														SGGestureDetector.OnTapDblGestureListener,
														SGGestureDetector.OnSwipeLongGestureListener,
														SGGLSurfaceView.glEventListener
{
	private static final boolean enable_geoid_tests = false;

	SGBillingHelper.TestMode billingTestMode = SGBillingHelper.TestMode.off;

	private static final String PGM_FILEPATH	    = "pgms/egm96-15.pgm";
	private static final String TESTS_FILEPATH      = "testData/GeoidHeights.dat";
	
	
	boolean debugLocation        = false;
	boolean debugLocationStarted = false;
	int		coordinateIndex      = 0;

	private ViewGroup       mainLayout;
	private SGViewCamera2 vCamera;
	private SGViewMapMain 	vMap;
	private SGGLLayout		glLayout;
	private View			vSplash;

	private final static int ACTION_SHEET_CALC_ANGLE      = 10;
	private final static int ACTION_SHEET_LOCATION        = 11;
	private final static int ACTION_SHEET_INFO            = 12;
	private final static int ACTION_SHEET_QUICK_SWITCH    = 13;
	private final static int ACTION_SHEET_QUICK_SHARE     = 14;

	private final static int COORDINATE_PICKER_ADD_LOCATION = 30;
	private final static int COORDINATE_PICKER_LOCATION     = 31;

	private final static int ACTIVITY_LOADING = 40;

	private final static int       INPUT_TYPE_ADD_WITH_DISTANCE  = 21;
	private final static int       INPUT_TYPE_ASK_IMPORTED_NAME  = 22;
	private final static int       INPUT_TYPE_ASK_ACCEPT_IMPORT  = 23;
	private final static int       INPUT_TYPE_ASK_LOCATION_NAME  = 20;


	private int[] actionShitQuickSwitch = new int[5];

	// -1 so that the first setMode call always applies
	int mode = -1;


	private int    currentOrientation = 0;
	private int    deviceOrientation  = 0;


	///////////////////////////////////////////////////////////
	//	motion stuff
	private RotationTracker rTracker = null;

	DeviceMotion deviceMotion = null;


	CLLocationCoordinate2D coordinateToShare = null;

	// point waiting for a name or a distance before it is stored
	XPoi poiToAdd = null;

	private OrientationEventListener orientationListener;


	private static final float X_HUD_MOTION_UPDATE_HI_FREQUENCY = 44.0f;
	private static final float X_HUD_MOTION_UPDATE_HI_INTERVAL = 1.0f / X_HUD_MOTION_UPDATE_HI_FREQUENCY;
	private static float       X_HUD_MOTION_UPDATE_INTERVAL	      = X_HUD_MOTION_UPDATE_HI_INTERVAL;

	///-----------------------------------------------------------------------------------------------
	/// Camera and Manual
	///-----------------------------------------------------------------------------------------------
	SGVector3 gravity = SGVector3.down();
	SGVector3 cb_gravity = SGVector3.down();
	SGMatrix3 calibration = SGMatrix3.identity();

	double manual_azimuth =  0;
	double gyro_azimuth   =  0;
	boolean  has_manual_azimuth = false;

	///-----------------------------------------------------------------------------------------------
	/// HUD Motions: Current Azimuth, Elevation, Roll
	///-----------------------------------------------------------------------------------------------

	boolean magnetic	 = false;
	boolean deviceFaceUp = false;

	///-----------------------------------------------------------------------------------------------
	/// Location / GPS
	///-----------------------------------------------------------------------------------------------
	private GoogleApiClient mGoogleApiClient = null;
	private LocationRequest mLocationRequest = null;
	private static final long LOCATION_UPDATE_INTERVAL     = 5 * 1000;
	private static final long LOCATION_UPDATE_INTERVAL_MIN = 1 * 1000;

	private Location oldLocationSaved = null;

	// Filter coordinate and vertical components of GPS location
	KalmanFilter lat_filter = new KalmanFilter();
	KalmanFilter lon_filter = new KalmanFilter();
	KalmanFilter speed_filter = new KalmanFilter();
	KalmanFilter course_filter = new KalmanFilter();
	KalmanFilter altitude_filter = new KalmanFilter();
	KalmanFilter vspeed_filter = new KalmanFilter();


	///-- measured location
	double gps_timestamp = 0;
	double gps_delta     = 0;
	double gps_speed     = 0;
	double measured_accuracy   = 0;
	double measured_vaccuracy   = 0;
	CLLocationCoordinate2D measured_coordinate = new CLLocationCoordinate2D(); //not calculated nor filtered
	double measured_speed   = 0;
	double measured_course  = 0;
	double measured_altitude  = 0;
	double measured_vspeed    = 0;

	///-- filtered location
	CLLocationCoordinate2D filtered_coordinate = new CLLocationCoordinate2D();
	double filtered_speed     = 0;
	double filtered_course    = 0;
	double filtered_altitude  = 0;
	double filtered_vspeed    = 0;

	//-- values out of smooth function
	//-- eventual location
	double      accuracy = -1;
	double      vaccuracy = -1;
	CLLocationCoordinate2D userCoordinate = new CLLocationCoordinate2D();
	double      speed = 0;
	double      course = 0;
	double      altitude  = 0;
	double      vspeed    = 0;

	double      smooth_gps_timestamp = 0;

	//step gps between updates
	double      step_gps_timestamp = 0;
	double      step_gps_duration = 0;
	double      step_gps_speed = 0;
	double      step_gps_course = 0;
	double      step_gps_course_speed = 0;

	private static final float X_SMOOTH_GPS_MIN_SPEED = 0.3f;
	private static final float X_SMOOTH_GPS_SPEED_ACCURACY = 0.2f;   //Speed of convergence
	private static final float X_SMOOTH_GPS_COURSE_ACCURACY = 0.2f;  //Speed of convergence
	private static final float X_VSPEED_GAIN_FACTOR = 0.2f;          //Filtered_vspeed = Alpha*Measured_vspeed + Beta*Filtered_vspeed


	// LOCATION SERVICE CALLBACKS for GOOGLE PLAY SERVICES AND FUSED LOCATION
	private final GoogleApiClient.ConnectionCallbacks mGoogleApiConnectionListener
			= new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			startUpdatingLocation();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			reconnectGoogleApiClient(cause);
		}
	};

	private final GoogleApiClient.OnConnectionFailedListener mGoogleApiFailListener
			= new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			LOG( "location onConnectionFailed: " + connectionResult);
		}
	};

	private final LocationCallback mLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {

			if (locationResult != null) {
				LOG( "[LOCATION] onLocationResult count: " + locationResult.getLocations().size());
				for (Location location : locationResult.getLocations()) {

					LOG( "[LOCATION] locationChanged: " + location.getLatitude() + ", " + location.getLongitude() + ", accuracy: " + location.getAccuracy());
					locationChanged(location);
				}
			}
			else {
				LOG( "[LOCATION] onLocationResult is NULL");
			}

		}
	};

	SGBillingHelper.BillingListener bListener = new SGBillingHelper.BillingListener() {
		@Override
		public void onPurchasesCaught(List<String> purchases) {
			processPurchasedProducts(purchases);
		}

		@Override
		public void onPurchaseFinished(String productId) {
			processPurchase(productId);
		}

		@Override
		public void onPurchaseFailed() { }
	};

	private void processPurchasedProducts(List<String> purchases) {
		LOG("processPurchasedProducts count: "+purchases.size());
		boolean upgrade = purchases.contains("com.zaldelio.spyglass.iap.pro");
		if (upgrade && !SGSettings.upgraded){
			SGSettings.setProSettings(this);
		}
		else if (!upgrade && SGSettings.upgraded){
			SGSettings.setLiteSettings(this);
		}
		else return;
		updateCameraView();
	}

	private void processPurchase(String productId) {
		LOG("processPurchase: " + productId);
		if (productId.equals("com.zaldelio.spyglass.iap.pro") && !SGSettings.upgraded){
			SGSettings.setProSettings(this);
			updateCameraView();
		}
	}

	final Handler handler = new Handler();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LOG("package name: " + getPackageName());
		super.onCreate(savedInstanceState);

		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityChangeListener);

		SGBillingHelper.addPurchaseListener(bListener);
		ArrayList<ProductInfo> products = new ArrayList<>();
		products.add(new ProductInfo("com.zaldelio.spyglass.iap.pro", false, false));
		SGBillingHelper.initialize(this, products, billingTestMode );

		//get settings and autobackup
		SGSettings.load(this);

		setContentView(R.layout.activity_main);
		mainLayout = findViewById(R.id.main_layout);
		vCamera  = findViewById(R.id.camera_view);
		vMap     = findViewById(R.id.map_view);

		vMap.setLogo((TextView)findViewById(R.id.lbl_logo));


		glLayout = findViewById(R.id.gl_layout);

		vSplash = findViewById(R.id.splash_view);
		vSplash.setVisibility(View.VISIBLE);


		SGGestureDetector gd = new SGGestureDetector(this);
		gd.addScaleGestureListener(this);
		gd.addDragGestureListener(this);
		gd.addTapLongGestureListener(this);
		gd.addTapDblGestureListener(this);
		gd.addSwipeLongGestureListener(this);

		glLayout.mGLView.addTouchesGestureListener(gd);
		mainLayout.removeView(vCamera);

		vMap.onCreate(savedInstanceState);
		if (!SGSettings.map) vMap.onPause();

		glLayout.mGLView.SetHudEventListener(this);

		//Check Device
		has_gps       = SGDeviceInfo.hasLocations();
		magnetic      = SGSettings.magnetic;

		///----------------------------------------------------------------------------
		/// Start Motions
		initOrientationListener();

		startCompassUpdates();

		Uri uri = processIntent(getIntent());
		doImportCoordinates(uri);

		//init I/O
		geoid.geoid_initialize(this, PGM_FILEPATH);
	}



	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		SGDeviceInfo.cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LOG("onNewIntent");
		super.onNewIntent(intent);
		Uri uri = processIntent(intent);
		doImportCoordinates(uri);
	}

	@Override
	public void onBackPressed() {
		LOG("onBackPressed");
		finish();
	}

	View.OnSystemUiVisibilityChangeListener systemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// Detect when the fullscreen state changes
			if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				LOG("The system bars are visible");
			} else{
				LOG("The system bars are NOT visible");
			}
		}
	};


	@Override
	protected void onStop() {
		super.onStop();
		glLayout.mGLView.Pause(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		glLayout.mGLView.Pause(false);
		//Update POIs
		SGAppState.shared.updatePois();
		vMap.setVisibility(SGSettings.map,false);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		glLayout.mGLView.hideHudButtons();
		gpsStop();

		vMap.onPause();
		orientationListener.disable();
		disableUpdates = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		manual_azimuth = 0;
		has_manual_azimuth = false;
		SGAppState.shared.sensorAccuracyHand = false;

		rTracker.resetTracker();
		
		SGDeviceInfo.update();
		
		orientationListener.enable();
		
		disableUpdates = false;
		magnetic = SGSettings.magnetic;

		setMode(SGSettings.mode);
		
		if (SGDeviceInfo.hasLocations())
	    {
			if ( SGAppState.locationPermissionAsked) {
				if (hasLocationPermission()) gpsStart();
			}
			else{
				//ask permission
				SGAppState.locationPermissionAsked = true;
				if (checkLocationPermission()) gpsStart();
			}
	    }
		updateCameraView();
		if (SGSettings.map){
			vMap.onResume();
			vMap.updateMap();
		}
		else
			vMap.onPause();

	   	//Update values on run
		SGAppState.updateHudCoordinates();
		SGAppState.updateSpeedInfo();
		
	}

	@Override
	protected void onDestroy()
	{

		rTracker.stopTracking();
		SGBillingHelper.removePurchaseListener(bListener);
		SGBillingHelper.onDestroy();

		vMap.onDestroy();
		SGSoundManager.onDestroy();
		SGTilesDBHandler.onDestroy();
		System.gc();

		System.exit(0);
		super.onDestroy();

	}
	
	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);
		
		switch(reqCode)
		{
		case ACTIVITY_LOADING:

			break;
		case ACTION_SHEET_CALC_ANGLE:
			LOG("ActivityActionSheet: closed: "+resCode);
			if (resCode == -1){
				int row = data.getIntExtra("ACTION_PRESSED_BTN", -1);
				processCalcAngleAction(row);
			}
			break;

		case ACTION_SHEET_INFO:
			if (resCode == -1){
				int row = data.getIntExtra("ACTION_PRESSED_BTN", -1);
				processInfoAction(row);
			}
			break;

		case ACTION_SHEET_LOCATION:
			if (resCode == -1){
				int row = data.getIntExtra("ACTION_PRESSED_BTN", -1);
				processLocationAction(row);
			}
			break;

		case ACTION_SHEET_QUICK_SWITCH:
			if (resCode == -1){
				int row = data.getIntExtra("ACTION_PRESSED_BTN", -1);
				processQuickSwitchAction(row);
			}
			break;

		case ACTION_SHEET_QUICK_SHARE:
			if (resCode == -1){
				int row = data.getIntExtra("ACTION_PRESSED_BTN", -1);
				processQuickShareAction(row);
			}
			break;

		case INPUT_TYPE_ASK_IMPORTED_NAME:
			if (resCode == -1 && poisToAdd != null && poisToAdd.length == 1 ){
				LOG("INPUT_TYPE_ASK_IMPORTED_NAME: " + poisToAdd.length);
				String name = data.getStringExtra("RESULT_TEXT");
				if (name.length() == 0 ) name = getString(R.string.gps);
				XPoi poi = SGSettings.pois(this). createPoiGps(name, true, false, poisToAdd[0].latitude(), poisToAdd[0].longitude(), poisToAdd[0].altitude);
				SGAppState.shared.updatePois();
				newPoisWereAdded(1, poi);
			}
			poisToAdd = null;
			break;

		case INPUT_TYPE_ASK_ACCEPT_IMPORT:
			if (resCode == -1 && poisToAdd != null && poisToAdd.length > 0 ){
				LOG("INPUT_TYPE_ASK_ACCEPT_IMPORT: " + poisToAdd.length);
				//add to bd
				XPoi last = null;
				for (XPoi poi: poisToAdd){
					String name = poi.name();
					if (name == null || name.length() == 0) {
						switch (poi.type()) {
							case 2:
								name = getString(R.string.gps);
								break;
							case 1:
								name = getString(R.string.bearing);
								break;
							case 3:
								name = getString(R.string.star);
								break;
						}
					}
					XPoi npoi = SGSettings.pois(this).createPoi(poi, name);
					if (npoi.type() == XPoi.POI_TYPE_GPS){
						last = npoi;
					}
				}
				//update list
				SGAppState.shared.updatePois();
				String template = getString(R.string.d_objects_loaded);
				String message = String.format(Locale.US, template, poisToAdd.length);
				String title = getString(R.string.import_complete);
				Intent intent = ActivityInputForm.createAlert(this, title, message, getString(R.string.ok), null);
				startActivityForResult(intent, -1 );
				newPoisWereAdded(poisToAdd.length, last);
			}
			poisToAdd = null;
			break;


		case COORDINATE_PICKER_ADD_LOCATION:
			if (resCode == -1){
			    double lat = data.getDoubleExtra("LATITUDE", 0);
			    double lon = data.getDoubleExtra("LONGITUDE", 0);
				String caption = data.getStringExtra("CAPTION");
				if (caption.length() == 0){
					if (poiToAdd == null || poiToAdd.type()  == XPoi.POI_TYPE_GPS)
						caption = getString(R.string.gps);
					else caption = getString(R.string.bearing);
				}
				XPoi poi = SGSettings.pois(this).createPoiGps(caption, true, false, (float)lat, (float)lon);
				SGSettings.pois(this).setPrimaryTargetId(poi.id);
				SGAppState.shared.updatePois();
			}
			break;

		case INPUT_TYPE_ADD_WITH_DISTANCE:
			if (resCode == -1 && poiToAdd != null ){
				String distance = data.getStringExtra("RESULT_TEXT");
				processLocationByBearingAndDistance(distance);
			}
			else poiToAdd = null;
			break;

		case INPUT_TYPE_ASK_LOCATION_NAME:
			if (resCode == -1 && poiToAdd != null ){
				String name = data.getStringExtra("RESULT_TEXT");
				if (name.length() == 0 ){
					if (poiToAdd.type()  == XPoi.POI_TYPE_GPS)
						name = getString(R.string.gps);
					else name = getString(R.string.bearing);
				}
				addLocationWithName(name);
			}
			poiToAdd = null;
			break;

		case COORDINATE_PICKER_LOCATION:
			if (resCode == -1){
			    double lat = data.getDoubleExtra("LATITUDE", 0);
			    double lon = data.getDoubleExtra("LONGITUDE", 0);
				setManualLocation(lat, lon);
			}
			break;

		default:
			break;
		}
	}


	@Override
	protected void onPermissionGranted(String permission) {
		switch (permission) {
			case android.Manifest.permission.ACCESS_FINE_LOCATION: //fine location granted
				gpsStart();
				break;

			case android.Manifest.permission.CAMERA:
				//launch camera
				SGSettings.nocamera = false;
				SGSettings.save(this);
				if (vCamera.getParent() == null) {
					mainLayout.addView(vCamera, 0);
					vCamera.startCameraPreview();
				}
				break;

			case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
				saveScreenshot(this);
				if (coordinateToShare != null) {
					SGAppState.shareLocationViaEmail(this, coordinateToShare, true);
					coordinateToShare = null;
				}
				break;
		}
		super.onPermissionGranted(permission);
	}

	@Override
	protected void onPermissionDenied(String permission) {
		switch (permission) {
			case android.Manifest.permission.CAMERA:
				SGSettings.nocamera = true;
				SGSettings.save(this);
				break;

			case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
				if (coordinateToShare != null){
					SGAppState.shareLocationViaEmail(this, coordinateToShare, false);
				}
				coordinateToShare = null;
				break;
		}
		super.onPermissionDenied(permission);
	}

	@Override
	protected void newPoisWereAdded(int count, XPoi last) {
		super.newPoisWereAdded(count, last);
		if (count == 1 && last != null){
			//center map
			if (vMap.visible()){
				SGAppState.manualMap =  true;
				vMap.dragMapTo(last.latitude(), last.longitude(),SGSettings.map);
			}
		}
	}

	private void addLocationWithName(String name){
		if (poiToAdd != null){
			XPoi poi = SGSettings.pois(this).createPoi(poiToAdd, name);
			SGSettings.pois(this).setPrimaryTargetId(poi.id);
			SGAppState.shared.updatePois();
			poiToAdd = null;
		}
	}

	private void processLocationByBearingAndDistance(String distance) {


		DoubleContaner meters = new DoubleContaner();

		switch(SGSettings.units) {
			case 1:
				gps.gps_parse_distance_format(distance, '\0', SGSettings.smaller_us, meters);
				break;

			case 2:
				gps.gps_parse_distance_format(distance, '\0', SGSettings.smaller_us, meters);
				break;

			default:
				gps.gps_parse_distance_format(distance, '\u0001', SGSettings.smaller, meters);
				break;
		}

		DoubleContaner lat = new DoubleContaner();
		DoubleContaner lon = new DoubleContaner();

		double alt =  poiToAdd.altitude;
		gps.gps_location_by_distance_and_azimuth(poiToAdd.latitude(), poiToAdd.longitude(), meters.value, poiToAdd.azimuth, lat, lon );
		poiToAdd  = SGSettings.pois(this).createPoiGps(true, getString(R.string.gps), true, false, (float)lat.value, (float)lon.value, (float)alt);
		
		if (SGSettings.asknames){
			String title = getString(R.string.new_location);
			String caption = LZS.getStringP(this,R.string.name);
			String link  = getString(R.string.gps);
			Intent intent = ActivityInputForm.createInput(this, title, null, caption, link);
			startActivityForResult(intent, INPUT_TYPE_ASK_LOCATION_NAME );
		}
		else{
			addLocationWithName(getString(R.string.gps));
		}
	}


	private void processCalcAngleAction(int row) {
		LOG( "processCalcAngleAction: " + row);
		XPoi calcA = SGAppState.shared.calcA();
		XPoi calcB = SGAppState.shared.calcB();

		double azimuth_diff = Math.abs(calcB.azimuth - calcA.azimuth);
		double elevation_diff = Math.abs(calcB.elevation - calcA.elevation);
		double spherical = x3d.angle_between_angular_vectors(calcA.azimuth, calcA.elevation, calcB.azimuth, calcB.elevation);

		if (180.0 < azimuth_diff) {
			azimuth_diff=(360.0) - azimuth_diff;
		}

		double calcAngle = 0.0;
		switch (row){
			case 0:
				calcAngle = azimuth_diff;
				break;
			case 1:
				calcAngle = elevation_diff;
				break;
			case 2:
				calcAngle = spherical;
				break;
		}

		Intent intent = new Intent(this, ActivityAngularCalculator.class);
		intent.putExtra("EXTRA_ANGLE", calcAngle);
		startActivity(intent);
	}


	private void processLocationAction(int row) {
		LOG( "processLocationAction: " + row);
		String title;
		String message;
		switch (row){
			case 0:
				Intent intent = new Intent(this, ActivityDestinations.class);
				startActivity(intent);
				break;
			case 1:
				Intent iIntent = ActivityCoordinatePicker.createCoordinatePicker(this, true);
				startActivityForResult(iIntent, COORDINATE_PICKER_ADD_LOCATION);
				break;
			case 2:
				float currentBearing = SGAppState.azimuth();
				float currentElevation = SGAppState.elevation();
				poiToAdd = SGSettings.pois(this).createPoiBearing(true, getString(R.string.bearing), true, false, currentBearing, currentElevation);

				if (SGSettings.asknames){
					String inputTitle = getString(R.string.new_bearing);
					String caption = LZS.getStringP(this,R.string.name);
					String link  = getString(R.string.bearing);

					Intent bIntent = ActivityInputForm.createInput(this, inputTitle, null, caption, link);
					startActivityForResult(bIntent, INPUT_TYPE_ASK_LOCATION_NAME );
				}
				else{
					addLocationWithName(getString(R.string.bearing));
				}
				break;

			case 3:
				CLLocationCoordinate2D coordinate = SGAppState.userCoordinate();
				if (coordinate == null){
					title = getString(R.string.no_location_available);
					message = getString(R.string.the_destination_was_not_added);
					startActivityForResult(ActivityInputForm.createAlert(this, title, message, getString(R.string.ok), null), -1);
				}
				else{
					double lat = coordinate.latitude;
					double lon = coordinate.longitude;
					double alt = coordinate.altitude();

					poiToAdd = SGSettings.pois(this).createPoiGps(true, getString(R.string.gps), true, false, (float)lat, (float)lon, (float)alt);

					if (SGSettings.asknames){
						String inputTitle = getString(R.string.new_location);
						String caption = LZS.getStringP(this,R.string.name);
						String link  = getString(R.string.gps);
						Intent lIntent = ActivityInputForm.createInput(this, inputTitle, null, caption, link);
						startActivityForResult(lIntent, INPUT_TYPE_ASK_LOCATION_NAME );
					}
					else {
						addLocationWithName(getString(R.string.gps));
					}
				}
				break;

			case 4:
				CLLocationCoordinate2D locationByAzimuth = SGAppState.userCoordinate();
				if (locationByAzimuth == null){
					title = getString(R.string.no_location_available);
					message = getString(R.string.the_destination_was_not_added);
					startActivityForResult(ActivityInputForm.createAlert(this, title, message, getString(R.string.ok), null), -1);
				}
				else{
					double lat2 = locationByAzimuth.latitude;
					double lon2 = locationByAzimuth.longitude;
					double alt2 = locationByAzimuth.altitude();

					poiToAdd = SGSettings.pois(this).createPoiGps(true, getString(R.string.gps), true, false, (float)lat2, (float)lon2, (float)alt2);
					poiToAdd.azimuth = SGAppState.azimuth();

					String link;
					String caption;

					float az = SGAppState.azimuth();

					String dir = gps.azimuth_to_bearing(az);
					if (dir == null ) dir = "";

					String templ = getString(R.string.distance_towards);
					String string = String.format(Locale.US, templ, String.format(Locale.US, "%3.1f°%s", az, dir));

					switch (SGSettings.units){
						case 1:
							if (SGSettings.smaller_us == 7 || SGSettings.smaller_us == 8)
								link = gps.distance_to_units_string( gps.units_to_distance(1.0, '\0', SGSettings.smaller_us), '\0', SGSettings.smaller_us);
							else
								link = ((SGSettings.smaller_us < 4) ? "0.0 mi 100." : "0.0 mi 10") + gps.distance_to_units_string( gps.units_to_distance(0, '\0', SGSettings.smaller_us), '\0', SGSettings.smaller_us);
							break;

						case 2:
							if (SGSettings.smaller_us == 8)
								link = gps.distance_to_units_string( gps.units_to_distance(1.0, '\0', SGSettings.smaller_us) , '\0', SGSettings.smaller_us);
							else
								link = ((SGSettings.smaller_us < 4) ? "0.0 nmi 100." : "0.0 nmi 10") + gps.distance_to_units_string( gps.units_to_distance(0, '\0', SGSettings.smaller_us), '\0', SGSettings.smaller_us);
							break;
						default:
							if (SGSettings.smaller == 1){
								link = gps.distance_to_units_string( gps.units_to_distance(1.0, '\u0001', SGSettings.smaller), '\u0001', SGSettings.smaller);
							}
							else
							{
								String ifLessThan = (SGSettings.smaller < 1) ? "0.0 km 100." : "0.0 km 10";
								link = ifLessThan + gps.distance_to_units_string( gps.units_to_distance(0, '\u0001', SGSettings.smaller), '\u0001', SGSettings.smaller);
							}
					}

					caption = LZS.getStringP(this, R.string.distance);

					Intent pIntent = ActivityInputForm.createInput(this, string, null, caption, link);
					startActivityForResult(pIntent, INPUT_TYPE_ADD_WITH_DISTANCE);
				}

				break;

		}
	}

	private void processInfoAction(int row) {
		LOG("processInfoAction: " + row);
		Intent intent;
		switch (row){
			case 0:
				intent = new Intent(this, ActivitySettings.class);
				startActivity(intent);
				break;
			case 1:
				intent = ActivityCoordinatePicker.createCoordinatePicker(this);
				startActivityForResult(intent, COORDINATE_PICKER_LOCATION);
				break;
			case 2:
				intent = new Intent(this, ActivityConverter.class);
				startActivity(intent);
				break;
			case 3:
				intent = new Intent(this, ActivityHelpInfo.class);
				startActivity(intent);
				break;
		}
	}

	//-----------------------------------------------
	private void processQuickSwitchAction(int row) {
		if (0 <= row && row < actionShitQuickSwitch.length) {
			int value = actionShitQuickSwitch[row];
			switch (value){
				case 0:
					LOG("row_camera pressed");
					SGSettings.nocamera = !SGSettings.nocamera;
					if (SGSettings.nocamera)
						SGAppState.showAllert(this, "warning.camera", getString(R.string.compass_mode), getString(R.string.in_compass_mode_the_camera_is_switched_off));
					break;
				case 1:
					LOG("row_maps pressed");
					SGSettings.map = !SGSettings.map;
					vMap.setVisibility(SGSettings.map
							, true);
					if (SGSettings.map) {

						if (!SGAppState.locationsEnabled && SGDeviceInfo.hasLocations()) {

							if (checkLocationPermission())
								gpsStart();

						}
						if (!SGDeviceInfo.haveNetworkConnection(this)) {
							SGAppState.showAllert(this, "warning.map.offline", getString(R.string.offline_maps), getString(R.string.in_offline_mode_maps_only_show_cached_areas));
						} else {
							SGAppState.showAllert(this, "warning.map", getString(R.string.maps), getString(R.string.in_compass_mode_maps_are_always_on_screen));
						}
					}
					break;
				case 2:
					LOG("row_car_mode pressed");
					SGSettings.mode = SGSettings.mode == 1 ? 0 : 1;
					if (SGSettings.mode == 1)
						SGAppState.showAllert(this, "warning.mode.car", getString(R.string.car_mode), getString(R.string.will_use_movement_course_instead_of_bearing));
					break;
				case 3:
					LOG("row_manual pressed");
					SGSettings.mode = SGSettings.mode == 2 ? 0 : 2;
					if (SGSettings.mode == 2)
						SGAppState.showAllert(this, "warning.mode.hand", getString(R.string.manual_orientation), getString(R.string.touch_the_screen_with_two_fingers));

					break;
				case 4:
					LOG("row_gyrocompass pressed");
					SGSettings.mode = SGSettings.mode == 3 ? 0 : 3;
					if (SGSettings.mode == 3)
						SGAppState.showAllert(this, "warning.mode.gyro", getString(R.string.gyrocompass), getString(R.string.touch_the_screen_with_two_fingers));

					break;
			}
			SGSettings.save(this);
		}
	}

	
	private void processQuickShareAction(int row) {
		switch (row){
			case 0:{
				LOG("row_copy_bearing pressed");
				String string = String.format(Locale.US, "bearing: Bearing %5.3f° %5.3f°", SGAppState.shared.azimuth, SGAppState.elevation());
				if (SGSettings.copyTextToClipboard(this, string)){
					SGSettings.saveGpsHash(this, string)	;
				}
				break;
			}

			case 1:{
				LOG("row_copy_location pressed");
				String sLat = gps.degrees_to_geo_format(SGAppState.userCoordinate().latitude, (char)SGSettings.geo, '\u0001');
				String sLon = gps.degrees_to_geo_format(SGAppState.userCoordinate().longitude, (char)SGSettings.geo, '\u0002');
				String string;
				if (SGAppState.hasAltitude()){
					String strAlt = SGSettings.metric() ? String.format(Locale.US, "%3.1f m", SGAppState.getAltitude()) : String.format(Locale.US, "%3.1f ft", SGAppState.getAltitude() / 0.3048);
					string = String.format(Locale.US, "location: GPS@%s %s (%s)", sLat, sLon, strAlt);
				}
				else
					string = String.format(Locale.US, "location: GPS@%s %s", sLat, sLon);

				if (SGSettings.copyTextToClipboard(this, string)){
					SGSettings.saveGpsHash(this, string)	;
				}
				break;
			}

			case 2:{
				LOG("row_copy_url pressed");
				CLLocationCoordinate2D coord = SGAppState.userCoordinate();
				String string;
				if (SGSettings.url == 0 && SGAppState.hasAltitude())
					string = SGMapURLType.makeURLType(SGSettings.url, "GPS", coord.latitude, coord.longitude, SGAppState.getAltitude(), null);
				else
					string = SGMapURLType.makeURLType(SGSettings.url, "GPS", coord.latitude, coord.longitude);

				if (SGSettings.copyTextToClipboard(this, string)){
					SGSettings.saveGpsHash(this, string);
				}
				break;
			}

			case 3:{
				LOG("row_share_email pressed");

				if (this.checkWriteStoragePermission()){
					SGAppState.shareLocationViaEmail(this, SGAppState.userCoordinate(), true);
				}
				else
					coordinateToShare = SGAppState.userCoordinate();
				break;
			}

			case 4:{
				LOG("row_share_message pressed");
				SGAppState.shareLocationViaMessage(this, SGAppState.userCoordinate());
				break;
			}
		}
	}


	///-----------------------------------------------------------------------------------------------
	/// DeviceMotion
	///-----------------------------------------------------------------------------------------------
	private void initOrientationListener() {

		final ContentResolver contentResolver = this.getContentResolver();
		orientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {

				boolean disabled = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0 ) != 1;

				deviceOrientation = disabled ? 0 : orientation;

				if (deviceOrientation >= 0) {

					int newOrientation = uiOrientation(deviceOrientation);

					if (newOrientation >= 0 && newOrientation != currentOrientation){

						currentOrientation = newOrientation;
						rotationHandler.removeCallbacks(checkRotation); //restart delay
						if (currentOrientation != SGSettings.orientation){
							//delay
							rotationHandler.postDelayed(checkRotation, 700);
						}
					}
				}
			}
		};
	}

	private Handler rotationHandler = new Handler();

	private Runnable checkRotation = new Runnable(){
		public void run() {

			//skip if device was rotated back
			if (uiOrientation(deviceOrientation) == currentOrientation) {
				SGSettings.orientation = currentOrientation;

				SGAppState.shared.hudFromRotation = SGAppState.shared.hudRotation;

				switch (currentOrientation) {
					case 0:
						SGAppState.shared.hudRotation = 0;
						break;
					case 1:
						SGAppState.shared.hudRotation = 90;
						break;
					case 2:
						SGAppState.shared.hudRotation = 180;
						if (SGAppState.shared.hudFromRotation == -90 )
							SGAppState.shared.hudFromRotation = 270;
						break;
					case 3:
						SGAppState.shared.hudRotation = -90;
						if (SGAppState.shared.hudFromRotation == 180 )
							SGAppState.shared.hudFromRotation = -180;
						break;

				}

				SGAppState.shared.deviceOrientationChanged = true;
			}
			else{
				currentOrientation = SGSettings.orientation; //bring back
			}
		}
	};

	private int uiOrientation(int deviceOrientation) {
		if (deviceOrientation <= 330 && deviceOrientation >= 30) {

			if ( deviceOrientation > 60 && deviceOrientation < 120 ){
				return 1;
			}

			if ( deviceOrientation > 150 && deviceOrientation < 210 ){
				return 2;
			}

			if ( deviceOrientation > 240 && deviceOrientation < 300 ) {
				return 3;
			}

			return -1;
		}
		return 0;
	}


	public void updateGravity(SGVector3 gravity)
	{
		this.gravity = gravity;

		cb_gravity = SGVector3.mulm3(gravity, calibration); //correct_gravity
	}


	public void gpsStart() {
		if (SGAppState.locationsEnabled) return;
		SGAppState.locationsEnabled = true;
		LOG( "location gpsStart");


		if (mLocationRequest == null) {
			mLocationRequest = new LocationRequest();
			mLocationRequest.setInterval(LOCATION_UPDATE_INTERVAL); // every 5 seconds
			mLocationRequest.setFastestInterval(LOCATION_UPDATE_INTERVAL_MIN); // 1 sec
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		}

		if (mGoogleApiClient == null) {
				mGoogleApiClient = new GoogleApiClient.Builder(this)
						.addConnectionCallbacks(mGoogleApiConnectionListener)
						.addOnConnectionFailedListener(mGoogleApiFailListener)
						.addApi(LocationServices.API)
						.build();
		}

		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}

	}

	public void gpsStop() {
		if (!SGAppState.locationsEnabled) return;
		SGAppState.locationsEnabled = false;

		LOG( "location gpsStop");

		FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		locationProviderClient.removeLocationUpdates(mLocationCallback);

		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Disconnect Google Play Services Client
			mGoogleApiClient.disconnect();
		}

	}

	private void reconnectGoogleApiClient(int cause) {
		LOG( "location reconnectGoogleApiClient: " + cause);
		if (mGoogleApiClient != null) {
			mGoogleApiClient.connect();
		}
	}

	private Location debugLocation(int index) {

		Location location = new Location("debugLocation");
		location.setAccuracy(20.0f);
		location.setLatitude( Globals.coordinates[index * 5 + 0] );
		location.setLongitude( Globals.coordinates[index * 5 + 1] );
		location.setSpeed( (float)Globals.coordinates[index * 5 + 2] );
		location.setBearing( (float)Globals.coordinates[index * 5 + 3] );
		location.setTime( (long)( 1000.0 * Globals.coordinates[index * 5 + 4] ) );
		return location;
	}

	private long debugLocationDelay(int index) {

		long lastTime = (long)( 1000.0 * Globals.coordinates[ (index - 1) * 5 + 4 ] );
		long   curTime = (long)( 1000.0 * Globals.coordinates[ index * 5 + 4 ] );
		return curTime - lastTime;
	}

	private void debugLocationLoop(int index) {

		long delay = debugLocationDelay( index );

		handler.postDelayed( new Runnable() {
			@Override
			public void run() {

				Location location = debugLocation( coordinateIndex );
				coordinateIndex++;

				locationChanged(location);

				debugLocationLoop( coordinateIndex );

			}
		}, delay);
	}

	private void startUpdatingLocation() {
		LOG( "startUpdatingLocation");


		if (debugLocation) {

			if (!debugLocationStarted) {
				debugLocationStarted = true;

				Location location = debugLocation( coordinateIndex );
				coordinateIndex++;

				locationChanged(location);
				debugLocationLoop(coordinateIndex);
			}

			return;
		}



		if (ActivityCompat.checkSelfPermission( this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			LOG("location Does not have permission");
			return;
		}

		SGLog.f("locations", "");

		FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);

		//get last known, then start updates

		locationProviderClient.getLastLocation()
				.addOnSuccessListener( this, new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						if (location != null) {
							LOG( "[LOCATION] getLastLocation: SUCCESS" + ", location:" + location.getLatitude() + ", " + location.getLongitude() + ", accuracy: " + location.getAccuracy());
							locationChanged(location);
						}
						else {
							LOG( "[LOCATION] getLastLocation: SUCCESS, location is NULL");
						}
					}

				})
				.addOnFailureListener( this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						LOG( "[LOCATION] getLastLocation: FAILED" + " (" + e.getLocalizedMessage() + ")");
					}
				})
				.addOnCompleteListener( this, new OnCompleteListener<Location>() {
					@Override
					public void onComplete(Task<Location> task) {
						LOG( "[LOCATION] getLastLocation: COMPLETE");
					}
				});

		locationProviderClient.requestLocationUpdates( mLocationRequest, mLocationCallback, Looper.getMainLooper() );

	}


	private void locationChanged(Location location) {
		if (location == null) return;

		LOG( "newLocation: " + location);
		SGLog.f("newLocation", location);

		// calculate magnetic declination
		
		GeomagneticField gf = new GeomagneticField(
				(float)location.getLatitude(),
				(float)location.getLongitude(),
				(float)location.getAltitude(),
				location.getTime()
		);
		magneticDeclination = gf.getDeclination();

		oldLocationSaved = processNewLocation(location, oldLocationSaved);

	}

	void updateGPSCoordinateAndCourseOnly() {
		SGAppState.updateCoordinate(userCoordinate);
		SGAppState.setCourse(course);
		SGAppState.shared.updateLocations();
	}

	double a_src = 0,  a_dst = 0,     azimuthDelta     = 0,  a_now    = 0;
	double e_src = 0,  e_dst = 0,     elevationDelta   = 0,  e_now    = 0;
	double r_src = 0,  r_dst = 0,     rollDelta        = 0,  r_now    = 0;
	
	private Location processNewLocation(Location newLocation, Location oldLocation) {

		Bundle bundle = newLocation.getExtras();
		//newLocation contains location AND bearing, speed, accuracy etc.
		LOG( "didUpdateToLocation: " + newLocation);

		LOG( "didUpdateToLocation: " + "hasAccuracy: " + newLocation.hasAccuracy() + ", timestamp: " + newLocation.getTime());
		if (bundle != null) {
			LOG( "Extras keySet size:" + bundle.keySet().size());
			for (String key : bundle.keySet()) {
				LOG( "Extra " + key + ": " + bundle.get(key));
			}
		}

		//--------------------------------------------------------------------------------
		gps_timestamp = newLocation.getTime();

		if (oldLocation != null) {

			gps_delta = 0.001 * (gps_timestamp - oldLocation.getTime());

			if (0.0 < gps_delta)
			{
				double dist = gps.gps_distance(oldLocation.getLatitude(), oldLocation.getLongitude(), newLocation.getLatitude(), newLocation.getLongitude());
				gps_speed = 1000.0 * dist / gps_delta;
			}
			else
			{
				gps_speed = 0;
			}
		}
		else {
			gps_delta = 0;
			gps_speed = 0;
		}

		//----------- latitude, longitude
		measured_accuracy = newLocation.hasAccuracy() ? newLocation.getAccuracy() : -1.0;

		if (newLocation.hasAccuracy())
			measured_coordinate = new CLLocationCoordinate2D( newLocation.getLatitude(), newLocation.getLongitude());

		//----------- speed --> measured_speed
		if (newLocation.hasSpeed())
			measured_speed = newLocation.getSpeed();
		else
			measured_speed = -1;

		//----------- bearing --> measured_course
		if (newLocation.hasBearing())
			measured_course = newLocation.getBearing();
		else
			measured_course = -1;

		//----------- altitude, vertical accuracy
		
		LOG( "hasAltitude: " + newLocation.hasAltitude() + ", hasAccuracy: " + newLocation.hasAccuracy());
		if (newLocation.hasAltitude() && newLocation.hasAccuracy()) {

			measured_altitude = newLocation.getAltitude();
			measured_altitude = measured_altitude - geoid.geoid_height(newLocation.getLatitude(), newLocation.getLongitude());
			newLocation.setAltitude( measured_altitude );

			if (bundle != null && bundle.containsKey("verticalAccuracy"))
				measured_vaccuracy = bundle.getFloat("verticalAccuracy");
			else if (newLocation.hasVerticalAccuracy() )
				measured_vaccuracy = newLocation.getVerticalAccuracyMeters();
			else
				measured_vaccuracy = measured_accuracy;
			//-----------------------------------------------
			if (0.0 < gps_delta && oldLocation != null && oldLocation.hasAccuracy())
			{
				measured_vspeed = (measured_altitude - oldLocation.getAltitude()) / gps_delta;
			}
			else
			{
				measured_vspeed = 0;
			}
			LOG( "measured_altitude: " + measured_altitude + ", measured_vaccuracy: " + measured_vaccuracy);
		}
		else measured_vaccuracy = -1;

		smoothGPS();

		//--------------------------------------------------------------------------------
		return newLocation;
	}

	/// Smooth GPS data with complementary filter
	void smoothGPS()
	{
		LOG( "smoothGPS");

		boolean no_location_info = (gps_delta == 0);
		boolean derived_course_less_than_1 = (0.0 < measured_speed) && (2.0 < (gps_speed / (measured_speed + 1.0)));

		//Request immediate reset of GPS filter - invalid location information received
		boolean is_reset = no_location_info || derived_course_less_than_1;

		//Test and resolve step GPS conditions
		boolean has_accuracy__derived = measured_accuracy >= 0;
		boolean is_smooth_gps = (has_accuracy__derived
				&& (X_SMOOTH_GPS_MIN_SPEED < measured_speed)
				&& (measured_course != -1)
		);
		//----------------------------------
		double sample = Globals.CurrentTime();
		double gpsDelay = sample - smooth_gps_timestamp;
		boolean hasStepped = false;

		if (is_reset || !is_smooth_gps)
		{
			smooth_gps_timestamp = 0;
		}
		else
		{
			hasStepped = smooth_gps_timestamp != 0; //timestamp is set otherwise
			smooth_gps_timestamp = sample;
		}

		// Filter coordinate and vertical components of GPS location
		if (measured_accuracy >= 0)
		{
			if (!is_reset)
			{
				lat_filter.measure(measured_coordinate.latitude, measured_accuracy);
				lon_filter.measure(measured_coordinate.longitude, measured_accuracy);
			}
			else
			{
				lat_filter.predict(measured_coordinate.latitude, measured_accuracy);
				lon_filter.predict(measured_coordinate.longitude, measured_accuracy);
			}

			filtered_coordinate.latitude = lat_filter.X;
			filtered_coordinate.longitude = lon_filter.X;

		}

		if (measured_speed > 0)
		{
			if (!is_reset)
				speed_filter.measure(measured_speed, X_SMOOTH_GPS_SPEED_ACCURACY);
			else
				speed_filter.predict(measured_speed, X_SMOOTH_GPS_SPEED_ACCURACY);

			filtered_speed = speed_filter.X;
		}
		else
			filtered_speed = measured_speed; //-1


		if (measured_course != -1)
		{
			if (!is_reset && course != -1)
			{
				double an = MathExt.mod(filtered_course, 360.0);
				double ran = MathExt.mod(measured_course - an, 360.0);
				if (ran < -180) ran += 360;
				if (ran > 180)  ran -= 360;

				an = an + ran;
				course_filter.measure(an, X_SMOOTH_GPS_COURSE_ACCURACY); //constant for comp.filter
				filtered_course = course_filter.X;
				if (filtered_course < 0)
					filtered_course += 360;
				if (360 < filtered_course)
					filtered_course -= 360;
			}
			else
			{
				course_filter.predict(measured_course, X_SMOOTH_GPS_COURSE_ACCURACY);
				filtered_course = course_filter.X;
			}
		}
		else
			filtered_course = measured_course;


		if (measured_vaccuracy != -1)
		{
			if (!is_reset && vaccuracy != -1)
			{
				altitude_filter.measure(measured_altitude, measured_vaccuracy);
				vspeed_filter.measure(measured_vspeed, measured_vaccuracy);
			}
			else
			{
				altitude_filter.predict(measured_altitude, measured_vaccuracy);
				vspeed_filter.predict(measured_vspeed, measured_vaccuracy);
			}

			filtered_altitude = altitude_filter.X;

			if (hasStepped)
				//Exponential smoothing
				filtered_vspeed = filtered_vspeed + X_VSPEED_GAIN_FACTOR * (vspeed_filter.X - filtered_vspeed);
			else
				filtered_vspeed = 0;
		}
		else
		{
			filtered_altitude = measured_altitude;
			filtered_vspeed = measured_vspeed;
		}

		LOG( "filtered_altitude: " + filtered_altitude + ", filtered_vspeed: " + filtered_vspeed);


		//----------------------------------------------------------------------------------------------
		///Step prepare data and call immediate functions

		if (hasStepped)
		{
			stepGPS();

			// Calculate new step GPS
			DoubleContaner ncl_lat = new DoubleContaner(userCoordinate.latitude);
			DoubleContaner ncl_lon = new DoubleContaner(userCoordinate.longitude);

			double travel_distance = filtered_speed * gpsDelay / 1000.0;
			gps.gps_location_by_distance_and_azimuth(filtered_coordinate.latitude, filtered_coordinate.longitude, travel_distance, filtered_course, ncl_lat, ncl_lon );

			CLLocationCoordinate2D dst_gps = new CLLocationCoordinate2D(ncl_lat.value, ncl_lon.value);

			double dst_distance = gps.gps_distance(userCoordinate.latitude, userCoordinate.longitude, dst_gps.latitude, dst_gps.longitude );
			double dst_bearing = gps.gps_azimuth(userCoordinate.latitude, userCoordinate.longitude, dst_gps.latitude, dst_gps.longitude);

			//complement course easing...
			double dst_course = 0;
			if (measured_course != -1)
			{
				double cur = MathExt.mod(course, 360);
				double ran = MathExt.mod(filtered_course - cur, 360.0);
				if (ran < -180) ran = ran + 360;
				if (180 < ran)  ran = ran - 360;
				dst_course = ran / gpsDelay;
			}

			step_gps_timestamp = sample;
			step_gps_duration = gpsDelay;
			step_gps_speed = dst_distance / gpsDelay; //this is speed
			step_gps_course = dst_bearing;
			step_gps_course_speed = dst_course;

			if (dst_course == 0)
				course = filtered_course;
		}
		else
		{
			if (0.0 < step_gps_duration)
			{
				step_gps_duration = 0;
			}

			userCoordinate = new CLLocationCoordinate2D(filtered_coordinate);
			userCoordinate.validate();

			course = filtered_course;
		}

		// old gps input to output
		accuracy = measured_accuracy;
		vaccuracy = measured_vaccuracy;
		speed = filtered_speed;
		altitude = filtered_altitude;
		vspeed = filtered_vspeed;

		updateGPS();
	}

	/// Interpolate GPS data in more frequent interval
	void stepGPS()
	{
		double sample = Globals.CurrentTime();
		double gpsDelay = sample - step_gps_timestamp;
		step_gps_timestamp = sample;

		double diff = gpsDelay - step_gps_duration;

		if (diff < 0)
		{
			step_gps_duration = -diff;
		}
		else
		{
			step_gps_duration = 0;
			gpsDelay = gpsDelay - diff;
		}

		// Calculate new step GPS
		DoubleContaner ncl_lat = new DoubleContaner(userCoordinate.latitude);
		DoubleContaner ncl_lon = new DoubleContaner(userCoordinate.longitude);


		double travel_distance = step_gps_speed * gpsDelay;
		gps.gps_location_by_distance_and_azimuth(userCoordinate.latitude, userCoordinate.longitude, travel_distance, step_gps_course, ncl_lat, ncl_lon );

		userCoordinate.latitude  = ncl_lat.value;
		userCoordinate.longitude = ncl_lon.value;
		userCoordinate.validate();
		if ( step_gps_course_speed != 0) {
			course += gpsDelay * step_gps_course_speed;
			if (course < 0)
				course += 360;
			if (360 < course)
				course -= 360;
		}
	}


	///-----------------------------------------------------------------------------------------------
	/// GPS update
	///-----------------------------------------------------------------------------------------------
	void updateGPS()
	{
		LOG( "updateGPS");

		if (SGAppState.hasManualCoordinate()) return;

		SGAppState.shared.updateGpsAccuracy((float)accuracy);

		// Update flashing when there is no accurate information
		if (accuracy != -1)
		{
			SGAppState.updateCoordinate(userCoordinate);

			if (!SGAppState.manualMap) {
				vMap.dragMapTo(userCoordinate.latitude, userCoordinate.longitude, SGSettings.map);
			}

			SGAppState.shared.dishFlashing = false;
		}
		else
		{
			SGAppState.updateCoordinate(null);  //resets to NULL
			SGAppState.shared.dishFlashing = true;
		}

		///Horisontal GPS - location info
		LOG( "setSpeed: " + speed);
		SGAppState.setSpeed(speed);
		SGAppState.setCourse(course);

		LOG( "vaccuracy: " + vaccuracy+ ", altitude: " + altitude + ", vspeed: " + vspeed);

		//Vertical  GPS - altitude info
		if (vaccuracy != -1)
		{
			SGAppState.updateAltitudeInfo(altitude, vspeed);
		}
		else
		{
			SGAppState.resetAltitudeInfo();
		}

		SGAppState.shared.updateLocations();

	}

	///-----------------------------------------------------------------------------------------------
	/// USER INTERACTION
	///-----------------------------------------------------------------------------------------------

	private void updateManualAzimuthBy(float xDelta) {
		manual_azimuth = manual_azimuth + xDelta;
		if (!has_manual_azimuth) {
			has_manual_azimuth = true;
			SGAppState.shared.sensorAccuracyHand = true;

			//If swithching from zero for the first time - make corrections by magnetic field
			rTracker.correctMatrixByMagneticField(false);
		}
		SGAppState.shared.calibrationFlashing = false;
	}

	@Override
	public void OnRotation(SGGestureDetector detector, float angle) {
		updateManualAzimuthBy(angle);
	}

	@Override
	public void OnScale(SGGestureDetector detector, float scale) {
		if (vMap.visible()){
			vMap.zoomMapBy(scale,SGSettings.map);
		}
		else vCamera.zoomBy(scale);
	}

	@Override
	public void OnDrag(SGGestureDetector detector, int state, float xDelta, float yDelta) {
		switch (state){
			case 2:
				switch (mode) {
					case 2: //manual
					case 3: //gyro
						float xDegrees = 200.0f * xDelta / SGAppState.cameraZoom() / SGDeviceInfo.screenWidth();
						updateManualAzimuthBy(-xDegrees);
						break;
				}
				break;

			case 3:
				if( vMap.visible()){
					SGAppState.manualMap =  true;
					vMap.dragMapBy(xDelta, yDelta, SGSettings.map);

				}
				break;
		}
	}

	@Override
	public void OnTapLong(SGGestureDetector detector, float x,float y) {
		if (SGAppState.userCoordinate() != null) {
			String copy_bearing = getString(R.string.copy_bearing);
			String copy_location = getString(R.string.copy_location);
			String copy_url = getString(R.string.copy_url);
			String share_via_email = getString(R.string.share_via_email);
			String share_via_message = getString(R.string.share_via_message);
			String cancel = getString(R.string.cancel);
			String title = getString(R.string.current_attitude);
			String[] btns = new String[]{
					copy_bearing,
					copy_location,
					copy_url,
					share_via_email,
					share_via_message
			};
			Intent intent = ActivityActionSheet.createActionSheet(this, title, btns, cancel);
			startActivityForResult(intent, ACTION_SHEET_QUICK_SHARE);
		}
	}

	@Override
	public void OnTapDbl(SGGestureDetector detector, float x,float y) {

	    String on = getString(R.string.on);
		String off = getString(R.string.off);

		boolean camera = SGSettings.upgraded && SGDeviceInfo.hasCamera();
		boolean gyro = SGDeviceInfo.hasGyroscope();
		int string_count = camera  ? 4 : 3;
		string_count = gyro ? string_count+1 : string_count;
		String[] btns = new String[string_count];
		int i=0;
		if (camera) {
			actionShitQuickSwitch[i] = 0;
			btns[i] = getString(R.string.camera)
					+ ": " + (SGSettings.nocamera ? off : on);
			i++;
		}
		actionShitQuickSwitch[i] = 1;
		btns[i++] = getString(R.string.maps) + ": " + (SGSettings.map ? on : off);
		actionShitQuickSwitch[i] = 2;
		btns[i++] = getString(R.string.car_mode) + ": " + (SGSettings.mode == 1 ? on : off);
		actionShitQuickSwitch[i] = 3;
		btns[i++] = getString(R.string.manual_orientation) + ": " + (SGSettings.mode == 2 ? on : off);
		if (gyro) {
			actionShitQuickSwitch[i] = 4;
			btns[i] = getString(R.string.gyrocompass) + ": " + (SGSettings.mode == 3 ? on : off);
		}

		String cancel = getString(R.string.cancel);
		String title = getString(R.string.quick_switching);
		Intent intent = ActivityActionSheet.createActionSheet(this, title, btns, cancel);
		startActivityForResult(intent, ACTION_SHEET_QUICK_SWITCH);
	}

	@Override
	public void OnSwipeLong(SGGestureDetector detector, float direction) {
		if (!SGSettings.upgraded) return;

		if (direction < 22.5f || direction > 337.5f) {
			LOG("OnSwipeLong: right");
			int hud =  SGSettings.hud + 1;
			SGSettings.hud = (hud <= 12 ) ? hud : 0;
			if (SGSettings.map) vMap.updateMap();

		}  else if (direction > 157.5f && direction < 202.5f) {
			LOG("OnSwipeLong: left");
			int hud = SGSettings.hud - 1;
			SGSettings.hud = (hud >= 0)  ? hud : 12;
			if (SGSettings.map) vMap.updateMap();

		} else if (direction > 67.5f && direction < 112.5f) {
			int effect = SGSettings.effects - 1;
			effect = (effect >= 0) ? effect : 10;
			SGSettings.effects = effect;
			if (SGSettings.map) vMap.updateMap();

			LOG("OnSwipeLong up: " + effect);

		} else if (direction > 247.5f && direction < 292.5f) {
			int effect = SGSettings.effects + 1;
			effect = (effect <= 10) ? effect : 0;
			SGSettings.effects = effect;
			if (SGSettings.map) vMap.updateMap();

			LOG("OnSwipeLong down: " + effect);

		} else if (direction < 90 || direction > 270) {
			LOG("OnSwipeLong: diagonaly right");
			int shader = SGSettings.shader + 1;
			SGSettings.shader = (shader <=6 )  ? shader : 0;

		} 		else if (direction > 90 && direction < 270) {
			LOG("OnSwipeLong: diagonaly left");
			int shader = SGSettings.shader - 1;
			SGSettings.shader = (shader >= 0 )  ? shader : 6;
		}
		SGSettings.save(this);

	}

	@Override
	public void OnRendererReady() {
		LOG("OnRendererReady");
		new Handler(this.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				vSplash.setVisibility(View.GONE);
			}
		});
	}

	///-----------------------------------------------------------------------------------------------
	/// MAIN BUTTONS
	///-----------------------------------------------------------------------------------------------
	@Override
	public void OnMeterPressed() {
		LOG("OnMeterPressed");
		if (SGAppState.shared.triangulate() ) {
			if( SGAppState.shared.isMeasuringAngle){
				SGAppState.shared.isMeasuringAngle = false;
				OnCalcPressed();
			}
		}
	}


	@Override
	public void OnCalcPressed() {
		LOG("OnCalcPressed");

		XPoi calcA = SGAppState.shared.calcA();
		XPoi calcB = SGAppState.shared.calcB();

		double azimuth_diff = Math.abs(calcB.azimuth - calcA.azimuth);
		double elevation_diff = Math.abs(calcB.elevation - calcA.elevation);
		double spherical = x3d.angle_between_angular_vectors(calcA.azimuth, calcA.elevation, calcB.azimuth, calcB.elevation);
		if (180.0 < azimuth_diff) azimuth_diff=(360.0) - azimuth_diff;

		String a1 = String.format(Locale.US, "%s Δ%3.1f°", LZS.getString(R.string.azimuth), azimuth_diff);
		String a2 = String.format(Locale.US, "%s Δ%3.1f°", LZS.getString(R.string.elevation), elevation_diff);
		String a3 = String.format(Locale.US, "%s Δ%3.1f°", LZS.getString(R.string.spherical), spherical);

		String[] btns = new String[] {a1, a2, a3};

		String cancel = getString(R.string.cancel);
		String title = getString(R.string.which_angle_to_calculate_with);
		Intent intent = ActivityActionSheet.createActionSheet(this, title, btns, cancel);
		startActivityForResult(intent, ACTION_SHEET_CALC_ANGLE);
	}


	@Override
	public void OnPlusPressed() {
		LOG("OnPlusPressed");
		if (vMap.visible()){
			vMap.zoomMapBy(0.5f, SGSettings.map);
		}
		else vCamera.increaseZoom();
	}

	@Override
	public void OnMinusPressed() {
		LOG("OnMinusPressed");
		if (vMap.visible()){
			vMap.zoomMapBy(-0.5f, SGSettings.map);
		}
		else vCamera.decreaseZoom();
	}

	@Override
	public void OnPhotoPressed() {
		LOG("OnPhotoPressed");
		SGSoundManager.playSound(1);
		openGlBitmap = null;
		googleMapBitmap = null;
		waitGoogleMapBitmap = false;
		if (vMap.visible()) {
			waitGoogleMapBitmap = vMap.getBitmap(callback);
		}
		glLayout.mGLView.doScreenShot(glBitmapListener);
		glLayout.mGLView.hideHudButtons();
	}

	@Override
	public void OnLocationPressed() {
		LOG("OnLocationPressed");
		boolean location = SGAppState.userCoordinate() != null;
		String[] btns = new String[location ? 5 : 3];
		btns[0] = getString(R.string.manage_destinations);
		btns[1] = getString(R.string.add_map_location);
		btns[2] = getString(R.string.add_current_bearing);
		if (location){
			btns[3] = getString(R.string.add_current_location);
			btns[4] = getString(R.string.add_with_distance);
		}
		String cancel = getString(R.string.cancel);
		String title = getString(R.string.destinations);
		Intent intent = ActivityActionSheet.createActionSheet(this, title, btns, cancel);
		startActivityForResult(intent, ACTION_SHEET_LOCATION);
	}

	@Override
	public void OnInfoPressed() {
		LOG("OnInfoPressed");
		String[] btns = new String[]{
				getString(R.string.settings),
				getString(R.string.location),
				getString(R.string.converter),
				getString(R.string.help_and_info)
		};
		String title = getString(R.string.settings);
		String cancel = getString(R.string.cancel);
		Intent intent = ActivityActionSheet.createActionSheet(this, title, btns, cancel);
		startActivityForResult(intent, ACTION_SHEET_INFO);
	}

	@Override
	public void OnMoveUserLocationPressed() {
		LOG("OnMoveUserLocationPressed");
		clearManualLocationAndManualMap();
	}
	
	///-----------------------------------------------------------------------------------------------
	/// SCREENSHOT
	///-----------------------------------------------------------------------------------------------

	private boolean  waitGoogleMapBitmap = false;
	private Bitmap         screenshotBitmap = null;
	private Bitmap         openGlBitmap     = null;
	private Bitmap         googleMapBitmap  = null;
	GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
		@Override
		public void onSnapshotReady(Bitmap snapshot) {
			googleMapBitmap = snapshot;
			processScreenshot();
		}
	};


	private void processScreenshot() {
		if (waitGoogleMapBitmap && googleMapBitmap == null){
			return;
		}
		if (openGlBitmap == null) return;

		float rotation = 0;
		switch (currentOrientation){
			case 0: screenshotBitmap = Bitmap.createBitmap(openGlBitmap.getWidth(), openGlBitmap.getHeight(), Bitmap.Config.ARGB_8888); rotation =   0; break;
			case 1: screenshotBitmap = Bitmap.createBitmap(openGlBitmap.getHeight(), openGlBitmap.getWidth(), Bitmap.Config.ARGB_8888); rotation =  90; break;
			case 2: screenshotBitmap = Bitmap.createBitmap(openGlBitmap.getWidth(), openGlBitmap.getHeight(), Bitmap.Config.ARGB_8888); rotation = 180; break;
			case 3: screenshotBitmap = Bitmap.createBitmap(openGlBitmap.getHeight(), openGlBitmap.getWidth(), Bitmap.Config.ARGB_8888); rotation = 270; break;
			default:
				break;
		}
		Paint paint = new Paint();
		Canvas c = new Canvas(screenshotBitmap);
		c.drawColor(0xFF000000);
		if (googleMapBitmap != null) {
			Matrix matrix = new Matrix();
			matrix.postTranslate(
					-0.5f * googleMapBitmap.getWidth(),
					-0.5f * googleMapBitmap.getHeight()
			);
			matrix.postRotate(rotation);
			matrix.postTranslate(
					0.5f * screenshotBitmap.getWidth(),
					0.5f * screenshotBitmap.getHeight()
			);
			c.drawBitmap(googleMapBitmap, matrix, paint);
			googleMapBitmap.recycle();
			googleMapBitmap = null;
		}
		else if (vCamera.getParent() != null){
			Bitmap cameraBitmap = vCamera.getBitmap();
			Matrix matrix = new Matrix();
			matrix.postTranslate(
					-0.5f * cameraBitmap.getWidth(),
					-0.5f * cameraBitmap.getHeight()
			);
			matrix.postRotate(rotation);
			matrix.postTranslate(
					0.5f * screenshotBitmap.getWidth(),
					0.5f * screenshotBitmap.getHeight()
			);
			c.drawBitmap(cameraBitmap, matrix, paint);
			cameraBitmap.recycle();
		}
		Matrix matrix = new Matrix();
		matrix.postTranslate(
				-0.5f * openGlBitmap.getWidth(),
				-0.5f * openGlBitmap.getHeight()
		);
		matrix.postRotate(rotation);
		matrix.postTranslate(
				0.5f * screenshotBitmap.getWidth(),
				0.5f * screenshotBitmap.getHeight()
		);
		c.drawBitmap(openGlBitmap, matrix, paint);
		openGlBitmap.recycle();
		openGlBitmap = null;

		//SAVE AND SHARE
		if (checkWriteStoragePermission()){
			saveScreenshot(this);
		}
	}


	private void saveScreenshot(Context context){
		if (screenshotBitmap == null) return;
		File file = SGAppState.saveFile(context, "IMG_" + System.currentTimeMillis() + ".PNG", screenshotBitmap);
		screenshotBitmap.recycle();
		screenshotBitmap = null;
		if (file != null && SGSettings.fastsharing) {
			openScreenshot(file);
		}
	}

	private void openScreenshot(File imageFile) {
		LOG("openScreenshot: " + imageFile );
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			Uri uriToImage =
					FileProvider.getUriForFile(this,
							"com.zaldelio.spyglass.provider",
							imageFile
					);
			LOG("uriToImage: " + uriToImage + "scheme: " + uriToImage.getScheme());
			intent.putExtra(Intent.EXTRA_STREAM, uriToImage);
			startActivity(Intent.createChooser(intent, "Share Image"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	SGGLRenderer.BitmapListener glBitmapListener = new SGGLRenderer.BitmapListener() {
		@Override
		public void onBitmapReady(Bitmap bitmap) {
			processGlBitmap(bitmap);
		}
	};

	private void processGlBitmap(Bitmap bitmap){
		 this.openGlBitmap = bitmap;
		 processScreenshot();
	}

	///-----------------------------------------------------------------------------------------------
	/// MANUAL LOCATION
	///-----------------------------------------------------------------------------------------------

	private void setManualLocation(double latitude, double longitude){
		CLLocationCoordinate2D coord = new CLLocationCoordinate2D(latitude,longitude);
		SGAppState.updateManualCoordinate(coord);
		vMap.dragMapTo(coord.latitude, coord.longitude,SGSettings.map);
		SGAppState.shared.dishFlashing = false;
		SGAppState.setSpeed(-1);
		SGAppState.setCourse(-1);
		SGAppState.shared.updateLocations();
	}

	private void clearManualLocationAndManualMap(){
		LOG("clearManualLocationAndManualMap");

		if (!SGAppState.hasManualCoordinate() && !SGAppState.manualMap) return;

		if (SGAppState.hasManualCoordinate()){
			SGAppState.resetManualCoordinate();
			if (!SGAppState.locationsEnabled && SGDeviceInfo.hasLocations()) {
				if (checkLocationPermission())				gpsStart();

			}
		}
		SGAppState.manualMap = false;
		updateGPS();
	}


	void startCompassUpdates()
	{
		LOG( "startCompassUpdates");
		accuracy = -1;
		vaccuracy = -1;

		// Start compass updates
		rTracker = RotationTracker.createFromContext(this);
		rTracker.startTracking();
		
		has_motion = rTracker.hasMotion();
		
		this.motionRunLoop.run();
		
	}

	/// MOTION RUNLOOP
	Handler motionRunLoopHandler = new Handler( Looper.getMainLooper() );
	
	Runnable motionRunLoop = new Runnable() {
		public void run() {

			if (vCamera != null) {
				vCamera.checkPreviewSize();
			}

			if (rTracker != null && rTracker.tracking) {

				deviceMotion = rTracker.getDeviceMotion();

				if (deviceMotion != null) {
					SGVector3 g = new SGVector3(deviceMotion.gravity);
					updateGravity(g);
					update();
				}
			}

			motionRunLoopHandler.postDelayed(this, (long) (1000 * X_HUD_MOTION_UPDATE_INTERVAL));
		}
	};

	
	///-----------------------------------------------------------------------------------------------
	/// ENABLE CAMERA
	///-----------------------------------------------------------------------------------------------
	private void updateCameraView() {
		LOG("updateCameraView: " + SGSettings.nocamera);
		if (!SGSettings.nocamera){
			if (SGDeviceInfo.hasCamera() && checkCameraPermission()) {
				if (vCamera.getParent() == null) {
					mainLayout.addView(vCamera, 0 );
				} else {
					vCamera.stopCameraPreview();
				}
				vCamera.startCameraPreview();
				return;
			} else {
				SGSettings.nocamera = true;
				SGSettings.save(this);
			}
		}

		//remove camera if nocamera or not recognized
		if (vCamera.getParent() != null){
			vCamera.stopCameraPreview();
			mainLayout.removeView(vCamera);
		}

	}

	
	///-----------------------------------------------------------------------------------------------
	/// IMPORT COORDINATES
	///-----------------------------------------------------------------------------------------------
	private Uri processIntent(Intent intent){
		String action = intent.getAction();
		if (action == null || !action.equals(Intent.ACTION_VIEW)) return null;

		Uri data = intent.getData();
		if (data == null) return null;
		//clean data
		intent.setData(null);
		if (data.getScheme() == null) return null;
		return data;
	}

	private void doImportCoordinates(final Uri uri){

		//attached file
		if (uri != null ) {
			if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
				LOG("doImportCoordinates parseFile uri: " + uri.toString());

				Intent loadingIntent = new Intent(this, ActivityLoading.class);
				startActivityForResult( loadingIntent, ACTIVITY_LOADING);
				ActivityLoading.finishActivity = false;

				new Thread( new Runnable() {
					public void run() {
						try {
							ContentResolver cr = getContentResolver();
							final String fileName = ActivityMain.getContentName(cr, uri);
							InputStream stream  = cr.openInputStream(uri);
							if (stream != null) {
								freeMemory();
								StringBuilder buf = new StringBuilder();
								BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
								String str;
								while ((str = reader.readLine()) != null) buf.append(str).append("\n");
								stream.close();

								freeMemory();
								final XPoi[] pois = parseFile(fileName, buf.toString());

								new Handler(ActivityMain.this.getMainLooper()).postDelayed(new Runnable() {
									@Override
									public void run() {
										fileImportResult(fileName, pois);
									}
								}, 500);

							}

						} catch (OutOfMemoryError oom) {
							oom.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							ActivityLoading.finishActivity = true;
							freeMemory();
						}

					}
				}).start();
				return;
			} else {//maybe URL
				LOG("doImportCoordinates parseUrl: " + uri.toString());
				if (parseUrl(uri.toString())) return;
			}
		}

		//check clipboard now:
		String clipboard = SGSettings.getTextFromClipboard(this);
		if (clipboard != null) {
			LOG("doImportCoordinates parseClipboard: " + clipboard);
			parseClipboard(clipboard);
			return;
		}

		LOG("doImportCoordinates nothing to import" );

	}


	protected XPoi[] parseFile(String title, String text) {
		if (text.length() == 0) return null;
		LOG("parse File: " + title + ", content:\n" + text);
		ArrayList<Map<String, String>>places = null;
		try {
			places = gps.gps_parse_file(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
		gps.gps_wash_inbox(text);
		boolean has_places = places != null && places.size() > 0;
		if (has_places) {
			XPoi[] pois = new XPoi[places.size()];
			int i = 0;
			for (Map<String, String>data : places) {
				pois[i++] = SGSettings.pois(this).createPoiWithData(data);
			}
			return pois;
		}
		return null;
	}

	protected void fileImportResult(String fileName, XPoi[] pois) {
		poisToAdd = pois;
		if (poisToAdd != null) {
				String template = getString(R.string.load_d_objects_from_s);
				String message = String.format(Locale.US, template, poisToAdd.length, fileName);
				String title = getString(R.string.import_coordinates);
				Intent intent = ActivityInputForm.createAlert(this, title, message, getString(R.string.ok), getString(R.string.cancel));
				startActivityForResult(intent, INPUT_TYPE_ASK_ACCEPT_IMPORT);
		}
		else{
			String template = getString(R.string.no_objects_found_in_s);
			String message = String.format(Locale.US, template, fileName);
			String title = getString(R.string.import_coordinates);
			Intent intent = ActivityInputForm.createAlert(this, title, message, getString(R.string.ok), null );
			startActivityForResult(intent, -1 );
		}
	}

	protected boolean parseUrl(final String url) {
		if (gps.gps_is_link(url)) {
			//PARSE ALTITUDE
			DoubleContaner LAT = new DoubleContaner();
			DoubleContaner LON = new DoubleContaner();

			Map<String, String> data = gps.gps_parse_spyglass_location(url);
			boolean parsed;
			float alt = 0;
			if (data != null) {
				if (data.containsKey("alt")) alt = Float.parseFloat(data.get("alt"));
				LAT.value = Float.parseFloat(data.get("lat"));
				LON.value = Float.parseFloat(data.get("lon"));
				parsed = true;
			} else
				parsed = gps.gps_parse_everything(url, LAT, LON);

			if (parsed) {
				String linkName = gps.gps_any_name(url);
				poisToAdd = new XPoi[1];
				poisToAdd[0] = SGSettings.pois(this).createPoiGps(true, linkName, true, false, (float)LAT.value, (float)LON.value, alt);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						showImportPopupGetName(url);
					}
				}, 500 );

				return true;
			}
		}
		return false;
	}

	private void parseClipboard(final String string) {
		long gpsHash = gps.gps_hash(string);
		Long gpsHashLast = SGSettings.getGpsHash(this);

		if (gpsHashLast != null && gpsHashLast == gpsHash) return; //clipboard imported
		SGSettings.saveGpsHash(this, string );

		XPoi poi = XPoisDB.parseLocationFromString(string);
		if (poi != null) {
			String caption = poi.name() != null ? poi.name() : getString(R.string.gps);
			poisToAdd = new XPoi[1];
			poisToAdd[0] = SGSettings.pois(this).createPoiGps(true, caption, true, false, poi.latitude(), poi.longitude(), poi.altitude);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					showImportPopupGetName(string);
				}
			}, 500 );
		}
	}

	private void showImportPopupGetName(String url) {

		if (poisToAdd != null && poisToAdd.length > 0) {
			String title = getString(R.string.import_coordinates);
			String caption = LZS.getStringP(this,R.string.name);
			Intent intent = ActivityInputForm.createInput(this, title, url, caption, poisToAdd[0].name());
			startActivityForResult(intent, INPUT_TYPE_ASK_IMPORTED_NAME);
		}
	}



	double rotation_about_gravity(SGVector3 gravity, SGMatrix3 attitude)
	{
		SGVector3 unferenced = SGVector3.make(0, 1, 0);
		SGVector3 reference = SGVector3.make(0, 0, -1);
		
		SGVector3 ngravity = SGVector3.normalize(gravity);
		// 0.981627183447664 = sin(79 degrees): device is close to lying flat
		SGVector3 nmeasured = Math.abs(ngravity.z) < 0.981627183447664 ? reference : unferenced;

		SGVector3 local_enu = SGVector3.mulm3(nmeasured, attitude);
		
		//Compute phi angle between the components of the sensed and reference frames, normal to the gravity vector
		SGVector3 nenu = SGVector3.normalize(SGVector3.sub(unferenced, SGVector3.muls(SGVector3.dot(unferenced, reference), reference)));
		
		SGVector3 nref = SGVector3.normalize(SGVector3.sub(local_enu, SGVector3.muls(SGVector3.dot(local_enu, reference), reference)));
		
		double anenu = SGVector3.magnitude(SGVector3.cross(nenu, nref));
		double bnenu = SGVector3.dot(nenu, nref);
		
		double phi = Globals.RadiansToDegrees(Math.atan2(anenu, bnenu));
		
		//Flip sign if facing up instead of down
		return SGVector3.dot(reference, SGVector3.cross(nenu, nref)) < 0 ? -phi : phi;
	}

	
	public void setMode(int mode){
		if (mode == this.mode) return;

		//try later
		if (mode == 3){
			if (rTracker == null){
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setMode(3);
					}
				}, (long)(1000.0f * X_HUD_MOTION_UPDATE_INTERVAL)
				);
				return;
			}
		}


		this.mode = mode;
		switch (mode) {
			case  2: // manual
				has_manual_azimuth = true;
				SGAppState.shared.calibrationFlashing = false;
				break;

			case  3: // gyro
				//when has motion - then use it
				if (has_motion) {

					//check compass
					if (!has_compass)
						gyro_azimuth = 0;

					has_manual_azimuth = false;
				}

				break;

			case  1: // car
				has_manual_azimuth = false;
				SGAppState.shared.calibrationFlashing = false;
				break;
			case  0:

			default:
				has_manual_azimuth = false;
				break;
		}
	}



	///-----------------------------------------------------------------------------------------------
	/// WE HAVE MOTION --------------------------------------------------------------------------------
	///-----------------------------------------------------------------------------------------------

	boolean has_motion  = false;

	boolean has_compass = false;
	boolean has_gps     = false;


	double magneticDeclination   = 0;

	int headingAccuracy      = 0; //0 unreliable
	double current_azimuth = 0;
	double elevation       = 0;

	double now            = 0;
	double previousTime   = 0;
	double timeDelta      = 0;

	double azimuthElapsed    = 0;
	double azimuthProgress   = 0;
	
	double elevationElapsed  = 0;
	double elevationProgress = 0;
	
	double rollElapsed   = 0;
	double rollProgress  = 0;	

	boolean disableUpdates = false;

	private void update() {
		if (disableUpdates)
			return;

		headingAccuracy = deviceMotion != null ? deviceMotion.magneticAccuracy : 0;
		SGAppState.shared.compassAccuracy = headingAccuracy;

		switch (mode) {
			case 0: {
				SGAppState.shared.calibrationFlashing = headingAccuracy <= 0; //accuracy 0 is bad
				break;
			}
			case 3: {
				SGAppState.shared.calibrationFlashing = !has_manual_azimuth && headingAccuracy <= 0;
				break;
			}
		}

		double z_rad = ((cb_gravity.x*cb_gravity.x + cb_gravity.y*cb_gravity.y ));
		z_rad = Math.sqrt(z_rad);
		z_rad = Math.atan2(z_rad, cb_gravity.z);

		elevation = 90 - Globals.RadiansToDegrees(z_rad);

		double azimuth_rad = cb_gravity.x;
		azimuth_rad = Math.atan2(cb_gravity.y, azimuth_rad);

		double azimuth = Globals.RadiansToDegrees(azimuth_rad);
		azimuth = MathExt.pm180(azimuth + 90 );

		double roll = -azimuth;

		switch (mode) {
			case 1:
			{
				if (!SGAppState.manualMap)
					current_azimuth = course;
			}
			break;

			case 3:
			{
				azimuth = rotation_about_gravity(cb_gravity, SGMatrix3.mulm3(deviceMotion.rotationMatrix, calibration));
				current_azimuth = manual_azimuth + azimuth + magneticDeclination;
			}
			break;

			case 2:
			{
				current_azimuth = manual_azimuth;
			}
			break;

			case 0:
			{
				if (has_motion)
				{
					//Autonomous gyro mode using attitude IMU filter
					azimuth = rotation_about_gravity(cb_gravity, SGMatrix3.mulm3(deviceMotion.rotationMatrix, calibration));

					current_azimuth = manual_azimuth + azimuth + magneticDeclination;
				}
				else
				{
					current_azimuth = gyro_azimuth;
				}
			}
			break;
		}

		//device lies flat (face up or face down)
		if (Math.abs(cb_gravity.z) >= 0.981627183447664) {
			roll = -90;
			if (mode != 1 && mode != 2)
			{
				if (SGSettings.orientation == 1)
				{
					current_azimuth -= 90;
				}
				else if (SGSettings.orientation == 2)
				{
					current_azimuth += 180;
					if (0.0 < cb_gravity.z) current_azimuth -= 180;
					roll = -180;
				}
				else if (SGSettings.orientation == 3)
				{
					current_azimuth += 90;
					roll = 90;
				}
				else
				{
					if (0.0 < cb_gravity.z) current_azimuth -= 180;
					roll = 0;
				}
			}
			else
			{
				if (SGSettings.orientation != 1) {
					if (SGSettings.orientation == 2)
						roll = -180;
					else if (SGSettings.orientation == 3)
						roll = 90;
					else
						roll = 0;
				}
			}
		}

		//--------------------------------------------
		//Azimuth

		now = Globals.CurrentTime();
		timeDelta = now - previousTime;
		previousTime = now;
		
		//Lerp to new parameters
		
		int roundRoll   =  0;
		
		if (azimuthElapsed < 0.2) {
			azimuthElapsed += timeDelta;
			azimuthProgress = (azimuthElapsed / 0.2);
			if (1 < azimuthProgress) azimuthProgress = 1;
			a_now = a_src + azimuthProgress * azimuthDelta;
		}

		if (a_dst != current_azimuth) {
			
			a_src = MathExt.mod(a_now, 360.0);
			
			///CLOSEST TO
			a_dst = current_azimuth;
			double ran = MathExt.mod((a_dst - a_src), 360);
			
			azimuthDelta = MathExt.pm180(ran);///use closest distance to +-180
			azimuthElapsed = 0;
			azimuthProgress = 0;
			
			roundRoll   =  1;
		}
		
		current_azimuth = MathExt.mod360( a_now ); //0-360

		
		//--------------------------------------------
		//Elevation
	    if( elevationElapsed < 0.2) {
			elevationElapsed += timeDelta;
			elevationProgress = (elevationElapsed / 0.2);
			if (1 < elevationProgress) elevationProgress = 1;
			e_now = e_src + elevationProgress * elevationDelta;
		}
		
		if (e_dst != elevation) {
			
			e_src = MathExt.mod(e_now, 360.0);
			
			///CLOSEST TO
			e_dst = elevation;
			double ran = MathExt.mod((e_dst - e_src), 360);
			
			elevationDelta = MathExt.pm180(ran);
			elevationElapsed = 0;
			elevationProgress = 0;

		}
		
		elevation = e_now;
		
		//--------------------------------------------
		//Roll
	    if( rollElapsed < 0.2) {
			rollElapsed += timeDelta;
			rollProgress = (rollElapsed / 0.2);
			if (1 <  rollProgress) rollProgress = 1;
			r_now = r_src + rollProgress * rollDelta;
		}
		
		if ((r_dst != roll) || (roundRoll == 1)) {
			
			r_src = MathExt.mod(r_now, 360.0);
			
			///CLOSEST TO
			r_dst = roll;
			double ran = MathExt.mod((r_dst - r_src), 360);
			
			rollDelta = MathExt.pm180(ran);
			rollElapsed = 0;
			rollProgress = 0;

		}
		
		roll = r_now;//assign value
	
		
		///------------------------
		
		double a = current_azimuth;
		if (magnetic) a = MathExt.mod360(a - magneticDeclination);
		
		SGAppState.shared.azimuth = (float)a;
		SGAppState.shared.roll = (float)roll; //hud value
		SGAppState.shared.elevation = (float)elevation; //for maps value
			
		SGAppState.updateAzimuthInfo(a, magneticDeclination);
			
		SGAppState.shared.updateSky();

		///update map
		boolean changeMap = vMap.updateMapBearing((float)(SGAppState.shared.azimuth - SGAppState.shared.roll));

		//--------------------
		// Velocity Forward Propagation
		if (0.0 < step_gps_duration)
		{
			stepGPS();
			
			// Update GPS with reseted or non_reseted location
			if (!SGAppState.hasManualCoordinate())
			{
				updateGPSCoordinateAndCourseOnly();
				
				if (!SGAppState.manualMap) {
					vMap.dragMapTo(userCoordinate.latitude, userCoordinate.longitude,false);
				}
			}
			changeMap = true;
		}


		//show the map when the device faces up
		if (SGSettings.map) {

			deviceFaceUp = (cb_gravity.z < 0.0) && (Math.abs(cb_gravity.z) >= 0.981627183447664);
			vMap.setVisibility(SGSettings.nocamera || deviceFaceUp , true);

			if (changeMap) {
				vMap.updateMap();
			}
			
		}
	}

}
