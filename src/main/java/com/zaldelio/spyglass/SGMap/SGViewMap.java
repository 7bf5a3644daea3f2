/*
 * A Google MapView subclass that gets its GoogleMap asynchronously and then redraws itself from
 * the map settings in SGSettings. The settings are a source, which is either the Google base map
 * or a tile source, a type and a tint. updateMap compares the cached settings with SGSettings and,
 * only once onMapReady has run, applies the source, type, style, logo and tile overlay in that
 * order. The camera target is held in latLngTarget and zoomTarget; dragMapTo, dragMapBy and
 * zoomMapBy change it and can then call updateMap. drawMarker renders a coloured label bitmap for
 * markers, and scale derives a 1:N ratio from the target zoom and latitude.
 */
package com.zaldelio.spyglass.SGMap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.zaldelio.spyglass.MathExt;
import com.zaldelio.spyglass.R;
import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SGViewMap extends MapView implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {


    /**
     * Last settings applied to the map; -1 means nothing has been applied yet, so the first
     * updateMap after the map is ready sees a change unless the setting also equals -1.
     */
    protected int mapSource = -1;
    protected int mapType = -1;
    protected int mapTint = 0;
    /**
     * Set by every updateMap call, even before the map is ready, by comparing the cached values
     * above with the current SGSettings values.
     */
    protected boolean mapTypeChanged = false;
    protected boolean mapSourceChanged = false;
    protected boolean mapTintChanged = false;

    Context context;

    GoogleMap googleMap = null;
    Marker userPositionMarker = null;
    SGTileProvider tileProvider = null;
    TileOverlay tileOverlay = null;
    /**
     * Becomes true in onMapReady; until then googleMap is null and updateMap, getBitmap and
     * cameraPosition do nothing with the map.
     */
    boolean googleMapReady = false;

    public SGViewMap(Context context) {
        super(context);
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    public SGViewMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    public SGViewMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        init(context);
    }

    public void init(Context context) {
        SGLog.d ("SGViewMap: init");
        this.context = context;

        // The map arrives later through onMapReady, so no GoogleMap call can run here.
        getMapAsync(this);

    }

    private TextView lblLogo = null;

    public void setLogo(TextView lblLogo) {
        this.lblLogo = lblLogo;
        lblLogo.setTypeface(SGDeviceInfo.typeface("Trebuchet-Regular"));
        // The label stays hidden until updateMapLogo picks a visible state for a non-Google
        // source.
        this.lblLogo.setVisibility(View.GONE);
    }

    /**
     * Shows the attribution text for tile sources 1 to 4, and only while SGAppState reports the
     * map as visible. The text is translucent black, except for type 1 with a nonzero tint, where
     * it is translucent white. Source 0 hides it, and any other source leaves the label untouched.
     */
    protected void updateMapLogo ()
    {
        if (lblLogo == null) {
            return;
        }

        switch (mapSource) {
            case 0:
                lblLogo.setVisibility(View.GONE);
                break;

            case 1:
                lblLogo.setVisibility(SGAppState.shared.mapVisible ? View.VISIBLE : View.GONE);
                lblLogo.setText(context.getString(R.string.c_open_street_map));
                lblLogo.setTextColor(mapType != 1 || mapTint == 0 ? 0x55000000 : 0x55FFFFFF);
                break;

            case 2:
                lblLogo.setVisibility(SGAppState.shared.mapVisible ? View.VISIBLE : View.GONE);
                lblLogo.setText(context.getString(R.string.c_open_street_map));
                lblLogo.setTextColor(mapType != 1 || mapTint == 0 ? 0x55000000 : 0x55FFFFFF);
                break;

            case 3:
                lblLogo.setVisibility(SGAppState.shared.mapVisible ? View.VISIBLE : View.GONE);
                lblLogo.setText(context.getString(R.string.c_cal_topo));
                lblLogo.setTextColor(mapType != 1 || mapTint == 0 ? 0x55000000 : 0x55FFFFFF);
                break;

            case 4:
                lblLogo.setVisibility(SGAppState.shared.mapVisible ? View.VISIBLE : View.GONE);
                lblLogo.setText(context.getString(R.string.c_open_street_map));
                lblLogo.setTextColor(mapType != 1 || mapTint == 0 ? 0x55000000 : 0x55FFFFFF);
                break;
        }

        // Source 0 uses the gsm margin and every other source uses the osm margin; it is applied
        // above and below the view.
        int margin = mapSource == 0 ?
        (int)getResources().getDimension(R.dimen.m_margin_gsm)
        : (int)getResources().getDimension(R.dimen.m_margin_osm);

        // Margins can be set only when the parent supplied MarginLayoutParams; requestLayout makes
        // the new margins take effect.
        if (this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) this.getLayoutParams()).setMargins(0, margin, 0, margin);
            this.requestLayout();
        }
    }

    /**
     * Returns false and keeps the old cached values while the map is not ready, so the same
     * changes are detected again on the next call. Once the map is ready, the source is applied
     * first because it clears the map and sets the zoom limits. Only after that are the overlay
     * and backdrop rebuilt.
     */
    public boolean updateMap() {

        mapTypeChanged = mapType != SGSettings.mapType();
        mapSourceChanged = mapSource != SGSettings.mapSource;
        mapTintChanged = mapTint != SGSettings.mapTint();

        if (googleMapReady) {

            mapType = SGSettings.mapType();
            mapSource = SGSettings.mapSource;
            mapTint = SGSettings.mapTint();

            if (mapSourceChanged) {
                updateMapSource();
            }

            if (mapTypeChanged || mapSourceChanged) {
                updateMapType ();
            }

            if (mapTypeChanged || mapSourceChanged || mapTintChanged) {
                updateMapStyle();
                updateMapLogo();
                updateMapOverlay();
            }

            return true;

        }
        return false;
    }


    public String scale() {
        float screenWidth = SGDeviceInfo.screenWidth();
        float pixelsOnScreen = screenWidth;
        // Meters across the screen divided by the screen width gives meters per pixel, so the
        // width cancels out. At zoom 19 on the equator this is about 0.2986 m, and dividing by the
        // constant gives roughly 1553, formatted as "1:1553".
        float scale = map_zoom_pixels_to_meters_by_latitude((float)zoomTarget, latLngTarget.latitude, screenWidth) / pixelsOnScreen / 0.00019231772f;

        return String.format(Locale.US, "1:%1.0f", scale);
    }


    public void dragMapTo(double lat, double lon, boolean updateMap) {
        latLngTarget = new LatLng(lat, lon);
        SGLog.d("SGViewMap: dragMapTo: " + latLngTarget);
        if (updateMap) updateMap();
    }

    /**
     * Needs the map to be ready, because the projection is read from googleMap. The target point
     * is moved opposite to the drag offset and converted back to a LatLng.
     */
    public void dragMapBy(float dx, float dy, boolean updateMap) {

        Point p = googleMap.getProjection().toScreenLocation(latLngTarget);
        p.x = (int) (p.x - dx);
        p.y = (int) (p.y - dy);
        latLngTarget = googleMap.getProjection().fromScreenLocation(p);
        SGLog.d("SGViewMap: dragMapBy: " + dx + ", " + dy + ", latLngTarget: " + latLngTarget);

        if (updateMap) updateMap();
    }

    float zoomTarget = 19.0f;

    public void zoomMapBy(float z, boolean updateMap) {
        // Multiplying by (2z/zoomTarget + 1) is the same as adding 2z. For example, 10 with z =
        // 0.5 gives 10 × 1.1 = 11, which is then clamped to the current source's zoom range.
        zoomTarget *= 2 * z / zoomTarget + 1;
        zoomTarget = MathExt.clamp(zoomTarget, minZoom, maxZoom);
        SGLog.d("SGViewMap: zoomMapBy: " + z + ", zoomTarget: " + zoomTarget);
        if (updateMap) updateMap();
    }

    public LatLng latLngTarget = new LatLng(0,0);

    float lastZoom = -1;

    float minZoom = 3.0f;
    float maxZoom = 19.0f;

    /**
     * Removes all markers, polygons and overlays from the GoogleMap.
     */
    protected void resetMapContent ()
    {
        googleMap.clear();
    }

    /**
     * Drops any existing tile overlay and its cache. For a non-Google source it adds the black
     * backdrop polygons at z-index 0, then a fresh overlay for the current source.
     */
    private void updateMapOverlay() {

        if (tileOverlay != null) {
            tileOverlay.clearTileCache();
            tileOverlay.remove();
            tileOverlay = null;
            tileProvider = null;
        }

        if (mapSource != 0) {
            tiles_tide();
            tileProvider = new SGTileProvider(mapSource);
            TileOverlayOptions options = new TileOverlayOptions().tileProvider(tileProvider);
            options.zIndex(1);
            options.fadeIn(false);
            tileOverlay = googleMap.addTileOverlay(options);
            // This overrides the z-index of 1 set in the options with the current zoom target,
            // which is at least 3 and so above the backdrop.
            tileOverlay.setZIndex(zoomTarget);
        }

    }

    /**
     * Applies the zoom range of the new source and clamps the target into it. For example, a
     * target of 19 becomes 16 when switching to source 3. The map content is then cleared.
     */
    private void updateMapSource() {

        minZoom = tiles_min_zoom(mapSource);
        maxZoom = tiles_max_zoom(mapSource);

        zoomTarget = MathExt.clamp(zoomTarget, minZoom, maxZoom);

        googleMap.setMaxZoomPreference(maxZoom);
        googleMap.setMinZoomPreference(minZoom);
        resetMapContent();
    }

    private void updateMapType() {

        // Tile sources hide the Google base map entirely, so only the overlay is drawn.
        if (mapSource != 0) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            return;
        }

        // Type 4 is the normal map without 3D buildings; updateMapStyle then gives it a custom
        // style. Values outside 0 to 4 leave the current map type as it is.
        googleMap.setBuildingsEnabled(mapType != 4);

        switch (mapType) {
            case 0:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 2:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 3:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }

    }

    /**
     * Reads the stream in 16 KB chunks into memory until read returns -1.
     */
    private byte[] readBytesFromInputStream(InputStream is)
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int len = 0;
        for (;;) {
            try {
                len = is.read(buffer, 0, 16384);
                if (len == -1) {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            os.write(buffer, 0, len);
        }
        return os.toByteArray();
    }

    private void updateMapStyle ()
    {
        SGLog.d("SGViewMap: updateGoogleMapStyle: " + mapSource + ", mType: " + mapType);

        // Only the Google source with type 4 gets a custom style; every other combination resets
        // to the default style by passing null.
        if ((mapSource == 0) && (mapType == 4)) {

            // Tint channels as fractions from 0 to 1 that scale each style colour channel.
            float r = Color.red(mapTint) / 255.f;
            float g = Color.green(mapTint) / 255.f;
            float b = Color.blue(mapTint) / 255.f;

            try {
                // Without a tint the style colours are inverted
                boolean invert = mapTint == 0;

                byte[] bytes;
                try (InputStream is = context.getResources().openRawResource(R.raw.google_map_style)) {
                    bytes = readBytesFromInputStream(is);
                }
                String jsonStr = new String(bytes, StandardCharsets.UTF_8);

                JSONArray jsonArray = new JSONArray(jsonStr);

                //Loop through and set each style
                JSONArray stylers;
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject o = (JSONObject) jsonArray.get(i);
                    stylers = o.has("stylers") ? o.getJSONArray("stylers") : null;
                    if (stylers != null) {
                        for (int si=0; si<stylers.length(); si++) {
                            JSONObject oc = (JSONObject) stylers.get(si);
                            String sColor = oc.has("color") ? oc.getString("color") : null;
                            if (sColor != null) {
                                // A tint of zero inverts each channel, so #1a1a1a becomes #e5e5e5.
                                // Otherwise each channel is multiplied by the tint fraction, so a
                                // red tint channel of 0x80 turns #ff0000 into #800000.
                                int color = Color.parseColor(sColor);
                                if (invert) {
                                    color = Color.rgb(
                                            255 - Color.red(color),
                                            255 - Color.green(color),
                                            255 - Color.blue(color));
                                } else {
                                    color = Color.rgb(
                                            (int)(r * Color.red(color)),
                                            (int)(g * Color.green(color)),
                                            (int)(b * Color.blue(color)));
                                }
                                // Color.rgb sets alpha to ff, and dropping the first two hex
                                // digits leaves #rrggbb, so any alpha in the source colour is
                                // lost.
                                oc.put("color", "#" + Integer.toHexString(color).substring(2));
                            }
                        }
                    }
                }

                // Customise the styling of the base map using a JSON object.
                MapStyleOptions style = new MapStyleOptions(
                        jsonArray.toString());

                googleMap.setMapStyle(style);
            } catch (Exception e) {
                // A failed read or bad JSON is logged, and the map keeps whatever style it had
                // before.
                Log.e("SGViewMap", "Can't apply style. Error: ", e);
            }
        }
        else {
            googleMap.setMapStyle(null);
        }
    }

    /**
     * The snapshot arrives later through the callback; the return value only says whether it was
     * requested.
     */
    public boolean getBitmap(GoogleMap.SnapshotReadyCallback callback) {
        if (googleMapReady) {
            googleMap.snapshot(callback);
        }
        return googleMapReady;
    }

    /**
     * Adds a filled black rectangle, at z-index 0 and not clickable, spanning the given longitude
     * and latitude bounds.
     */
    private void tiles_poly (float lng_w, float lat_n, float lng_e, float lat_s) {

              googleMap.addPolygon(new PolygonOptions()
                .add(new LatLng(lat_n, lng_w), new LatLng(lat_n, lng_e), new LatLng(lat_s, lng_e), new LatLng(lat_s, lng_w))
                .fillColor(Color.BLACK)
                .clickable(false)
                .zIndex(0)
        );
    }

    private void tiles_tide() {
        // Black backdrop of the four world quadrants below the tile overlay
        tiles_poly(179.9f, 89.9f, 0, 0);
        // Each quadrant has one corner at 0,0 and its opposite corner at ±179.9, ±89.9.
        tiles_poly(-179.9f, 89.9f, 0, 0);
        tiles_poly(179.9f, -89.9f, 0, 0);
        tiles_poly(-179.9f, -89.9f, 0, 0);
    }

    /**
     * Sizes scale with screen width; on a 1080 px screen the bar is 57.24 px thick and the font is
     * 30.24 px. For text 60 px wide the label is 134.4 × 87.48, and the bitmap is 146 × 87
     * including the 11.88 px shadow. The anchor argument is an output: x becomes 38.88 / 146 ≈
     * 0.266 and y becomes 1, the tip at the bottom edge.
     */
    protected BitmapDescriptor drawMarker(String text, int color, PointF anchor) {

        Typeface fontBold = SGDeviceInfo.typeface("Trebuchet-Bold");

        float screenWidth = SGDeviceInfo.screenWidth();

        float baseMarkerWidth = 0.053f * screenWidth;
        float minMarkerWidth = 0.1f * screenWidth;
        float baseFontSize = 0.028f * screenWidth;
        float shadowOffset = 0.011f * screenWidth;

        Paint basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setStrokeCap(Paint.Cap.ROUND);
        basePaint.setTextSize((int)baseFontSize);
        basePaint.setTextAlign(Paint.Align.CENTER);
        basePaint.setTypeface(fontBold);
        basePaint.setStrokeWidth(baseMarkerWidth);

        float baseTextWidth = basePaint.measureText(text);

        SGLog.d("SGViewMap: drawMarker strokeWidth: " + baseMarkerWidth);
        SGLog.d("SGViewMap: drawMarker labelWidth: " + baseTextWidth);

        PointF textSize = new PointF(baseTextWidth + 1.3f * baseMarkerWidth, baseFontSize + baseMarkerWidth);
        // Short labels are widened to 10% of the screen width so the pointer still fits under the
        // bar.
        if (textSize.x < minMarkerWidth) {
            textSize.x = minMarkerWidth;
        }

        Point textureSize = new Point((int)(textSize.x + shadowOffset), (int)(textSize.y));

        float baseAnchorY = 0.036f * screenWidth;

        anchor.x = baseAnchorY / textureSize.x;
        anchor.y = 1;

        Bitmap bitmapGlyph = Bitmap.createBitmap(textureSize.x, textureSize.y, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapGlyph);

        basePaint.setColor(Color.WHITE);

        // The pointer is a triangle from its tip at the bottom edge up to the bottom of the bar;
        // the default fill style fills the path.
        float[] glyph = {
                baseAnchorY,                  textureSize.y,
                0.042f * screenWidth,         baseMarkerWidth - 1,
                0.069f * screenWidth,         baseMarkerWidth - 1
        };

        Path path = new Path();
        path.moveTo(glyph[0], glyph[1]);
        for (int i = 2; i < 6; i += 2) {
            path.lineTo(glyph[i], glyph[i + 1]);
        }
        path.close();

        canvas.drawPath(path, basePaint);

        // With the stroke width set to the bar height and round caps, this line draws the whole
        // rounded label bar.
        canvas.drawLine(
                0.5f * baseMarkerWidth,
                0.5f * baseMarkerWidth,
                textSize.x - 0.5f * baseMarkerWidth,
                0.5f * baseMarkerWidth,
                basePaint);

        // The final bitmap gets the shadow first, offset right and down, so the coloured glyph is
        // drawn on top of it.
        Bitmap bitmap = Bitmap.createBitmap(textureSize.x, textureSize.y, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        basePaint.setColor(0xb2000000);

        float[] shadow = {
                baseAnchorY,                         textureSize.y,
                0.051f * screenWidth,         baseMarkerWidth + shadowOffset - 1,
                0.078f * screenWidth,         baseMarkerWidth + shadowOffset - 1
        };

        Path shadowPath = new Path();
        shadowPath.moveTo(shadow[0], shadow[1]);
        for (int i = 2; i < 6; i += 2) {
            shadowPath.lineTo(shadow[i], shadow[i + 1]);
        }
        shadowPath.close();

        canvas.drawPath(shadowPath, basePaint);

        canvas.drawLine(
                0.5f * baseMarkerWidth + shadowOffset,
                0.5f * baseMarkerWidth + shadowOffset,
                textSize.x - 0.5f * baseMarkerWidth + shadowOffset,
                0.5f * baseMarkerWidth + shadowOffset,
                basePaint);

        basePaint.setColor(0xffffffff);
        basePaint.setAlpha(0xc4);
        // LightingColorFilter multiplies the white glyph by the marker colour, turning it into
        // that colour at alpha 0xc4.
        basePaint.setColorFilter(new LightingColorFilter(color,0));
        canvas.drawBitmap(
                bitmapGlyph,
                0, 0,
                basePaint);

        // The filter is removed so the text is drawn in opaque white, with its baseline at
        // baseAnchorY inside the bar.
        basePaint.setAlpha(0xff);
        basePaint.setColorFilter(null);

        canvas.drawText(text,
                0.5f * textSize.x ,
                baseAnchorY,
                basePaint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Runs once the map is ready. It routes camera events to this view and turns off the built-in
     * controls.
     */
    protected void initializeMapContent() {

        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraMoveCanceledListener(this);

        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        // The Maps API requires a location permission for setMyLocationEnabled, so the call is
        // made only when one is granted.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        SGLog.d("SGViewMap: Map onMapReady");

        // Settings are not applied here; they reach the map at the next updateMap call.
        googleMapReady = true;

        googleMap = map;

        initializeMapContent();

    }


    /**
     * Meters per pixel at a zoom are circumference / (2^zoom × 256). That value is scaled by the
     * cosine of the reduced latitude, atan((b/a)·tan lat), and then by the width. At latitude 60
     * the factor is about 0.501.
     */
    private static float map_zoom_pixels_to_meters_by_latitude(float zoom, double lat, float screen_width) {
        double px_per_tile = 256.0;
        double earth_circumference = 40075016.68557849;
        double pixels_to_meters = earth_circumference / (Math.pow(2,zoom) * px_per_tile);
        float distance = (float) (Math.cos(Math.atan2(Math.tan(Math.toRadians(lat)) * X_WGS84_B, X_WGS84_A)) * pixels_to_meters * screen_width);
        return distance;
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        SGLog.d("SGViewMap: onCameraMoveStarted: " + reason );

        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            SGLog.d("SGViewMap: The user gestured on the map");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            SGLog.d("SGViewMap: The user tapped something on the map");
        } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
            SGLog.d("SGViewMap: The app moved the camera");
        }

    }

    public CameraPosition cameraPosition() {
        if (googleMapReady) {
            return googleMap.getCameraPosition();
        }
        return null;
    }

    /**
     * Empty hook, called on every camera move, for subclasses to override.
     */
    protected void processOnCameraMove () {

    }

    @Override
    public void onCameraMove() {
        SGLog.d("SGViewMap: onCameraMove" );
        processOnCameraMove();
    }

    @Override
    public void onCameraMoveCanceled() {
        SGLog.d("SGViewMap: onCameraMoveCanceled" );
    }

    @Override
    public void onCameraIdle() {
        SGLog.d("SGViewMap: onCameraIdle" );
    }

    static final int X_ZOOM = 17;
    static final int X_ZOOM_PADDING = 50;
    static final int X_ZOOM_MIN = 3;
    static final int X_ZOOM_MAX = 19;
    static final double X_WGS84_A  =  6378137.0;  // radius at equator
    static final double X_WGS84_B  =  6356752.5;  // radius at pole
    static final double X_WGS84_PM =  3.9806744E07;
    static final double X_WGS84_EQ =  4.0075016E07;
    static final double X_WGS84_PX =  256.0;
    /**
     * (a² − b²) / a² is about 0.00669.
     */
    static final double X_WGS84_EE =  (X_WGS84_A * X_WGS84_A - X_WGS84_B * X_WGS84_B) / (X_WGS84_A * X_WGS84_A); // square of eccentricity of ellipse

    /**
     * Source 0 and any unlisted source allow zoom 20; sources 3 and 4 stop at 16.
     */
    private float tiles_max_zoom(int type) {
        float maxZoom = 20;
        switch (type) {
            case 1: {
                maxZoom = 19;
                break;
            }
            case 2: {
                maxZoom = 17;
                break;
            }
            case 3: {
                maxZoom = 16;
                break;
            }
            case 4: {
                maxZoom = 16;
                break;
            }
        }
        return maxZoom;
    }

    /**
     * Every source starts at zoom 3 except source 3, which starts at 5.
     */
    private float tiles_min_zoom(int type) {
        float minZoom = 3;
        switch (type) {
            case 3: {
                minZoom = 5;
                break;
            }
        }
        return minZoom;
    }

}
