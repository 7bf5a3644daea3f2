package com.zaldelio.spyglass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.zaldelio.spyglass.SGMap.SGMarkerInfo;
import com.zaldelio.spyglass.SGMap.SGViewMapForPicker;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;
import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.Locale;

public class ActivityCoordinatePicker extends ActivityBase implements GoogleMap.OnCameraMoveListener {

    public static Intent createCoordinatePicker(Context context) {
        return createCoordinatePicker(context, null, null, false);
    }

    public static Intent createCoordinatePicker(Context context, boolean askName) {
        return createCoordinatePicker(context, null, null, askName);
    }

    public static Intent createCoordinatePicker(Context context, SGMarkerInfo srcLocation) {
        return createCoordinatePicker(context, srcLocation, null, false);
    }

    public static Intent createCoordinatePicker(Context context, SGMarkerInfo srcLocation, SGMarkerInfo dstLocation) {
        return createCoordinatePicker(context, srcLocation, dstLocation, false);
    }

    public static Intent createCoordinatePicker(Context context, SGMarkerInfo srcLocation, SGMarkerInfo dstLocation, boolean askName) {
        Intent intent = new Intent(context, ActivityCoordinatePicker.class);

        Bundle bundle = new Bundle();
        {
            bundle.putBoolean(ASK_NAME, askName);

            SGMarkerInfo src = srcLocation;

            if (src == null)
            {
                CLLocationCoordinate2D userCoordinate = SGAppState.userCoordinate() != null?SGAppState.userCoordinate():new CLLocationCoordinate2D();
                src = new SGMarkerInfo(context.getString(R.string.you), null, userCoordinate, Color.GREEN);
            }

            bundle.putString(SRC_TITLE, src.title);
            bundle.putInt(SRC_ANNOTATION, src.annotation);
            bundle.putDouble(SRC_LATITUDE, src.latitude);
            bundle.putDouble(SRC_LONGITUDE, src.longitude);

            if (dstLocation != null)
            {
                bundle.putString(DST_TITLE, dstLocation.title);
                bundle.putInt(DST_ANNOTATION, dstLocation.annotation);
                bundle.putDouble(DST_LATITUDE, dstLocation.latitude);
                bundle.putDouble(DST_LONGITUDE, dstLocation.longitude);
            }

        }
        intent.putExtras(bundle);
        return intent;
    }

    @SuppressWarnings("unused")
    public static final String LATITUDE = "LATITUDE";
    @SuppressWarnings("unused")
    public static final String LONGITUDE = "LONGITUDE";
    @SuppressWarnings("unused")
    public static final String CAPTION = "CAPTION";

    private static final String ASK_NAME = "ASK_NAME";

    private static final String SRC_TITLE = "SRC_TITLE";
    private static final String SRC_ANNOTATION = "SRC_ANNOTATION";
    private static final String SRC_LATITUDE = "SRC_LATITUDE";
    private static final String SRC_LONGITUDE = "SRC_LONGITUDE";

    private static final String DST_TITLE = "DST_TITLE";
    private static final String DST_ANNOTATION = "DST_ANNOTATION";
    private static final String DST_LATITUDE = "DST_LATITUDE";
    private static final String DST_LONGITUDE = "DST_LONGITUDE";

    private SGViewMapForPicker vMap = null;
    private TextView lblLocCoord = null;

    private SGMarkerInfo srcInfo = null;
    private SGMarkerInfo dstInfo = null;
    private CLLocationCoordinate2D src = null;

    private CLLocationCoordinate2D dst = null;

    private String caption = null;

    private boolean askName = false;

    public static final int INPUT_TYPE_COORDINATE   = 1;
    public static final int INPUT_TYPE_NAME         = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SGLog.d("ActivityCoordinatePicker onCreate");

        // props
        {
            super.onCreate(savedInstanceState);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setContentView(R.layout.activity_coordinate_picker);
        { // layout stuff
            final int paddingTop = (int)(SGDeviceInfo.padding_max() + 5 * SGDeviceInfo.density());

            View vMapTableLayout = findViewById(R.id.mp_table_layout);
            vMapTableLayout.setPadding(0, paddingTop, 0, 0);

            View vBottomPane = findViewById(R.id.bottom_pane);
            vBottomPane.setPadding(vBottomPane.getPaddingLeft(), vBottomPane.getPaddingTop(), vBottomPane.getPaddingRight(), vBottomPane.getPaddingBottom() + paddingTop);
        }

        // init
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                if (extras.containsKey(ASK_NAME))
                {
                    askName = extras.getBoolean(ASK_NAME);
                }

                if (extras.containsKey(SRC_LATITUDE) && extras.containsKey(SRC_LONGITUDE))
                {
                    src = new CLLocationCoordinate2D(extras.getDouble(SRC_LATITUDE), extras.getDouble(SRC_LONGITUDE));
                    String subtitle = gps.ll_to_geo_format(src.latitude, src.longitude, (char) SGSettings.geo);
                    srcInfo = new SGMarkerInfo(extras.getString(SRC_TITLE), subtitle, src, extras.getInt(SRC_ANNOTATION));
                }

                if (extras.containsKey(DST_LATITUDE) && extras.containsKey(DST_LONGITUDE))
                {
                    dst = new CLLocationCoordinate2D(extras.getDouble(DST_LATITUDE), extras.getDouble(DST_LONGITUDE));
                    String subtitle = gps.ll_to_geo_format(dst.latitude, dst.longitude, (char) SGSettings.geo);
                    dstInfo = new SGMarkerInfo(extras.getString(DST_TITLE), subtitle, dst, extras.getInt(DST_ANNOTATION));
                }
            }
        }

        vMap = findViewById(R.id.map_view);
        if (srcInfo != null) vMap.markers.add(srcInfo);
        if (dstInfo != null) vMap.markers.add(dstInfo);

        vMap.setLogo((TextView)findViewById(R.id.lbl_logo));
        vMap.moveListener = this;

        vMap.onCreate(savedInstanceState);
        vMap.onResume();

        lblLocCoord = findViewById(R.id.txt_location_coordinates);

        {
            boolean isTintLight = ((SGSettings.mapSource == 0 && SGSettings.mapType() == GoogleMap.MAP_TYPE_HYBRID && SGSettings.mapTint() != 0)
                    || (SGSettings.mapSource != 0 && SGSettings.mapType() == 1 && SGSettings.mapTint() != 0));

            int color = getResources().getColor(isTintLight?R.color.colorAddLocationCrossWH:R.color.colorAddLocationCrossFG);

            findViewById(R.id.img_cross_1).setBackgroundColor(color);
            findViewById(R.id.img_cross_2).setBackgroundColor(color);

            findViewById(R.id.btn_close).setAlpha(0.77f);
            findViewById(R.id.btn_done).setAlpha(0.77f);

        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_none);

        if (!SGDeviceInfo.haveNetworkConnection(this))
        {
            SGAppState.showAllert(this, "warning.map.offline", getString(R.string.offline_maps), getString(R.string.in_offline_mode_maps_only_show_cached_areas));
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        vMap.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vMap.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vMap.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case INPUT_TYPE_COORDINATE:
            {
                if(resultCode == RESULT_OK){
                    String input = data.getStringExtra("RESULT_TEXT");

                    SGLog.d("ActivityCoordinatePicker coordinate value: " + input);

                    DoubleContaner lat = new DoubleContaner(0.);
                    DoubleContaner lon = new DoubleContaner(0.);
                    boolean parseOK = gps.gps_parse_everything(input, lat, lon);
                    if (parseOK)
                    {
                        SGLog.d("ActivityCoordinatePicker gps_parse_everything OK");

                        if ((char) SGSettings.grid == '\u0004')
                        {
                            gps.gps_parse_utm_and_fix_hemisphere_preference(input, lat, lon);
                        }

                        vMap.dragMapTo(lat.value, lon.value);
                    }
                }
                break;
            }

            case INPUT_TYPE_NAME:
            {
                if(resultCode == RESULT_OK){
                    caption = data.getStringExtra("RESULT_TEXT");
                SGLog.d("ActivityCoordinatePicker coordinate name: " + caption);

                    finishActivity(true);
                }
                break;
            }
        }
    }


    @Override
    public void onCameraMove() {
        SGLog.d("ActivityCoordinatePicker onCameraMove");

        CameraPosition mapPosition = vMap.cameraPosition();
        if (mapPosition == null) return;

        CLLocationCoordinate2D coordinate = new CLLocationCoordinate2D(mapPosition.target.latitude, mapPosition.target.longitude);

        if (dst != null && dst.latitude == coordinate.latitude && dst.longitude == coordinate.longitude) return;
        dst = coordinate;

        String distance = null;

        String coordinateDdG = gps.ll_to_geo_format(coordinate.latitude, dst.longitude, (char)SGSettings.geo);
        String coordinateDst = SGSettings.mgrs?gps.ll_to_grid_format(dst.latitude, dst.longitude, (char)SGSettings.grid):null;

        if (SGAppState.userCoordinate() != null)
        {
            double d;
            double a;

            if (SGSettings.rhumblines) {
                d = gps.gps_rhumb_distance(src.latitude, src.longitude, dst.latitude, dst.longitude);
                a = gps.gps_rhumb_azimuth(src.latitude, src.longitude, dst.latitude, dst.longitude);
            }
            else {
                d = gps.gps_distance(src.latitude, src.longitude, dst.latitude, dst.longitude);
                a = gps.gps_azimuth(src.latitude, src.longitude, dst.latitude, dst.longitude);
            }

            distance = String.format(
                    Locale.US,
                    "%s %s",
                    SGSettings.format_distance(d),
                    String.format(Locale.US, "%3.1f°%s", a, gps.azimuth_to_bearing(a))
            );
        }

        if (coordinateDst != null) coordinateDdG = coordinateDdG + "\n" + coordinateDst;
        if (distance != null) coordinateDdG = coordinateDdG + "\n" + distance;

        lblLocCoord.setText(coordinateDdG);
    }


    @Override
    public void onBackPressed() {
        finishActivity(false);
    }

    public void btnDoneClick(View view)
    {
        if (askName && SGSettings.asknames)
        {
            Intent intent = ActivityInputForm.createInput(this, getString(R.string.new_location), null, LZS.getStringP(this, R.string.name), getString(R.string.gps));
            startActivityForResult(intent, INPUT_TYPE_NAME);
        }
        else
        {
            finishActivity(true);
        }
    }

    private void finishActivity(boolean resultOk) {

        CameraPosition camera = vMap.cameraPosition();

		if (resultOk && camera != null)
		{
			Intent data = new Intent();
			data.putExtra(LATITUDE, camera.target.latitude);
			data.putExtra(LONGITUDE, camera.target.longitude);

            String newCaption = caption;
            if (newCaption == null || newCaption.length() == 0) caption = getString(R.string.gps);

            data.putExtra(CAPTION, caption);

			setResult(RESULT_OK, data);
		}
		else
		{
			setResult(RESULT_CANCELED, null);
		}

        finish();
        overridePendingTransition(R.anim.trans_none, R.anim.trans_right_out);
    }

    public void closeClick(View view)
    {
        finishActivity(false);
    }

    public void coordinatesClick(View view)
    {
        String coordinateDdG = dst == null ? null : gps.ll_to_geo_format(dst.latitude, dst.longitude, (char)SGSettings.geo);

        Intent intent = ActivityInputForm.createInput(this, getString(R.string.new_location), null, LZS.getStringP(this, R.string.location), coordinateDdG);
        startActivityForResult(intent, INPUT_TYPE_COORDINATE);
    }

}
