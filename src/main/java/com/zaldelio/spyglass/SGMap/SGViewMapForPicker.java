/*
 * A location-picker map view that keeps a camera target (cameraLocation) and zoom, places the
 * markers in the markers list, and calls an optional moveListener after each camera change.
 * initializeMapContent picks the starting view from one of these: the bounds of all valid markers
 * when scaleToShowAllMarkers is set, the last marker, or the user coordinate. It then calls
 * updateMap, which moves the camera and adds a map marker for each entry that has none.
 * resetMapContent drops those marker references so the next updateMap recreates them. Static
 * helpers fit a bounds to the screen and convert zoom levels to meters, and two methods start tile
 * caching through the tile provider.
 */
package com.zaldelio.spyglass.SGMap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.gps;

import java.util.ArrayList;

public class SGViewMapForPicker  extends SGViewMap{
    /**
     * Called both after code moves the camera in updateMapCamera and from processOnCameraMove;
     * null means no callback.
     */
    public GoogleMap.OnCameraMoveListener moveListener = null;
    /**
     * When true, initializeMapContent fits the view to all valid markers; when false it centers on
     * the last marker.
     */
    public  boolean scaleToShowAllMarkers = false;
    /**
     * Stays at (0, 0) until dragMapTo or initializeMapContent sets it.
     */
    public LatLng cameraLocation = new LatLng(0, 0);
    /**
     * An entry whose marker is null gets a map marker on the next updateMap; nothing here removes
     * entries.
     */
    public ArrayList<SGMarkerInfo> markers = new ArrayList<>();

    public SGViewMapForPicker(Context context) {
        super(context);
        // Initialization is skipped in the layout editor preview, where isInEditMode returns true.
        if(!this.isInEditMode()) {
            init(context);
        }
    }

    public SGViewMapForPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!this.isInEditMode()) {
            init(context);
        }
    }

    public SGViewMapForPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!this.isInEditMode()) {
            init(context);
        }
    }

    /**
     * Before the map is ready the target is only stored, and initializeMapContent may later
     * replace it with a marker or user position.
     */
    public void dragMapTo(double latitude, double longitude) {
        this.cameraLocation = new LatLng(latitude, longitude);
        if(googleMapReady) {
            updateMapCamera();
        }
    }

    @Override
    public boolean updateMap() {
        // If the base update fails, neither the camera nor the markers are touched.
        if(!super.updateMap()) return  false;
        SGLog.d("SGViewMapForPicker: updateMap");
        updateMapCamera();
        for (SGMarkerInfo m: markers) {
            // Only entries without a map marker are added, so repeated calls never duplicate
            // markers.
            if(m.marker == null) {
                LatLng pos = new LatLng(m.latitude, m.longitude);
                PointF anchor = new PointF();
                // The arguments are evaluated left to right, so drawMarker fills anchor before
                // anchor.x and anchor.y are read.
                m.marker = googleMap.addMarker(new MarkerOptions()
                        .title(m.title)
                        .snippet(gps.ll_to_converter_format(pos.latitude, pos.longitude, (char) SGSettings.geo))
                        .position(pos)
                        .icon(drawMarker(m.title, m.annotation, anchor)).anchor(anchor.x, anchor.y));
            }
        }

        return  true;
    }

    @Override
    protected void resetMapContent() {
        super.resetMapContent();
        // The base reset leaves these references pointing at markers that are no longer shown, so
        // they are cleared to force updateMap to add them again.
        for(int i = 0; i < markers.size(); i++) {
            SGMarkerInfo markerInfo = markers.get(i);
            markerInfo.marker = null;
        }
    }

    public void updateMapCamera() {
        SGLog.d("SGViewMapForPicker: updateMapFrame");

        // Bearing and tilt are fixed at 0, so the picker always shows a flat, north-up view.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(cameraLocation)
                .bearing(0)
                .tilt(0)
                .zoom(zoomTarget).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        if(moveListener != null) {
            moveListener.onCameraMove();
        }

    }

    private boolean isValidLatLng(LatLng latLng) {
        // The limits are inclusive, and markers outside them are left out of bounds fitting.
        if(latLng.latitude < -90 || latLng.latitude > 90 || latLng.longitude < -180 || latLng.longitude > 180) {
            return false;
        }
        return  true;
    }

    @Override
    protected void initializeMapContent() {
        super.initializeMapContent();

        googleMap.getUiSettings().setAllGesturesEnabled(true);

        // Default zoom, which is kept unless bounds fitting replaces it.
        zoomTarget = 17;
        if(markers.size() > 0) {
            if(scaleToShowAllMarkers) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                int cnt = 0;
                for (SGMarkerInfo m: markers) {
                    LatLng latLng = new LatLng(m.latitude, m.longitude);
                    if(isValidLatLng(latLng)) {
                        cnt++;
                        builder.include(latLng);
                    }
                }
                // With no valid marker, the view falls back to the user coordinate, or keeps the
                // current cameraLocation if that coordinate is unknown.
                if(cnt == 0) {
                    if(SGAppState.userCoordinate() != null) {
                        cameraLocation = new LatLng(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude);
                    }
                }
                else {
                    try {
                        final LatLngBounds bounds = builder.build();
                        zoomTarget = getBoundsZoomLevel(bounds);
                        cameraLocation = bounds.getCenter();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                        cameraLocation = new LatLng(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude);
                    }
                }
            }
            else {
                // The most recently added marker is centered at the default zoom 17.
                SGMarkerInfo m = markers.get(markers.size() - 1);
                cameraLocation = new LatLng(m.latitude, m.longitude);
            }

        }
        else if(SGAppState.userCoordinate() != null) {
            cameraLocation = new LatLng(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude);
        }
        // Applies the chosen cameraLocation and zoomTarget and adds the markers.
        updateMap();
    }

    @Override
    protected void processOnCameraMove() {
        super.processOnCameraMove();
        // Here lastZoom follows zoomTarget, not the live camera zoom.
        if(zoomTarget != lastZoom) {
            lastZoom = zoomTarget;
        }

        if(moveListener != null) {
            moveListener.onCameraMove();
        }
    }

    /**
     * The padding is 40% of the screen width; 256 is the world size in pixels at zoom 0, and zooms
     * are clamped to the range 3 to 19.
     */
    final static float PADDING_PERCENT = (float)0.4;
    final static double WORLD_PX_HEIGHT = 256;
    final static double WORLD_PX_WIDTH = 256;
    final static double ZOOM_MAX = 19;
    /**
     * For example, on a 400x800 dp screen with no navigation bar, the padding is 160, leaving
     * 240x640. A bounds spanning 0.01 degrees each way near the equator gives a fraction of about
     * 2.78e-5 on both axes. That yields lngZoom = log2(240/256/2.78e-5), about 15.04, and latZoom
     * about 16.46, so the result is 15.04. A single-point bounds gives a fraction of 0, an
     * infinite zoom, and a clamped result of 19.
     */
    public static float getBoundsZoomLevel(final LatLngBounds bounds) {
        PointF size = SGDeviceInfo.screenSizeDP();
        if(SGDeviceInfo.hasNavBar()) {
            size.y -= SGDeviceInfo.navigationBarHeightDP();
        }
        float mapWidth = (float)size.x;
        float mapHeight = (float)size.y;

        // the same padding, derived from the width, is taken off both sides
        float padding = mapWidth * PADDING_PERCENT;
        mapWidth = mapWidth - padding;
        mapHeight = mapHeight - padding;

        final double ne_lat = bounds.northeast.latitude;
        final double ne_lng = bounds.northeast.longitude;
        final double sw_lat = bounds.southwest.latitude;
        final double sw_lng = bounds.southwest.longitude;

        final double latFraction = (latRad(ne_lat) - latRad(sw_lat)) / Math.PI;
        double lngDiff = ne_lng - sw_lng;
        // A bounds crossing the antimeridian has ne_lng below sw_lng, for example sw 170 and ne
        // -170, which gives -340 + 360 = 20 degrees.
        if(lngDiff < 0.0) {
            lngDiff += 360.0;
        }
        final double lngFraction = lngDiff / 360.0;

        final double latZoom = zoom(mapHeight, WORLD_PX_HEIGHT, latFraction);
        final double lngZoom = zoom(mapWidth, WORLD_PX_WIDTH, lngFraction);
        double zoom = Math.min(latZoom, lngZoom);

        zoom = Math.min(zoom, ZOOM_MAX);
        return (float)(Math.max(zoom, 3.0));
    }


    /**
     * Returns half the Mercator y value, clamped to the range -pi/2 to pi/2, so latFraction stays
     * between 0 and 1.
     */
    private static double latRad( final double lat) {
        final double sin = Math.sin( lat * Math.PI / 180 );
        double rad = Math.log((1.0 + sin) / (1.0 - sin)) / 2.0;
        rad = Math.max(Math.min(rad, Math.PI), -Math.PI) / 2.0;
        return rad;
    }

    private static double zoom( final double mapPx,final double worldPx, final double fraction ) {
        // The base-2 log of how many times the zoom-0 pixel span of the fraction fits into the
        // available map pixels.
        return (Math.log(mapPx / worldPx / fraction) / Math.log(2.0));
    }

    public void cancelTilesCaching() {
        if(tileProvider != null) {
            tileProvider.cacheStop();
        }
    }

    public void cacheTilesForWorld(Activity parentActivity) {
        if(tileProvider != null) {
            SGLog.d("SGViewMapForPicker: cacheTilesForWorld");
            // parentActivity must implement TilesCachingListener, otherwise this cast throws
            // ClassCastException.
            tileProvider.cachingListener = (SGTileProvider.TilesCachingListener) parentActivity;
            //7 zoom
            tileProvider.cacheLoad(7, 85.05112,  -179.999,-85.05112, 179.999);
        }

    }

    public void cacheTilesForCurrentArea(Activity parentActivity) {
        if(tileProvider != null) {
            Point screenSize = SGDeviceInfo.screenSize();
            SGLog.d("SGViewMapForPicker: cacheTilesForCurrentArea: " + screenSize);

            // The corners come from the full device screen size, converted through the current
            // projection.
            LatLng topLeft = googleMap.getProjection().fromScreenLocation(new Point(0, 0));
            LatLng bottomRight = googleMap.getProjection().fromScreenLocation(new Point(screenSize.x, screenSize.y));

            tileProvider.cachingListener = (SGTileProvider.TilesCachingListener) parentActivity;
            // maxZoom is truncated to an int.
            tileProvider.cacheLoad((int)maxZoom, topLeft.latitude, topLeft.longitude, bottomRight.latitude, bottomRight.longitude);
        }
    }


    //Convert map zoom level to meters value, adjusted for latitude
    public static float map_zoom_to_altitude(double zoom, double latitude) {
        // Uses the WGS84 equatorial radius, and corrects the latitude with the ratio of the polar
        // to the equatorial radius before taking its cosine.
        double earthCircumference = 6378137 * 2.0 * Math.PI;
        double latitudeFactor = Math.cos(Math.atan2(Math.tan(Math.toRadians(latitude)) * 6356752.5, 6378137));

        // Divides by 2^zoom * 2 rather than 256, then scales by a fixed factor.
        double scale = latitudeFactor * earthCircumference / (Math.pow(2.0, zoom) * 2);
        scale *= 8.224949836730957;
        return (float)scale;
    }

    //Meters covered by the given number of pixels at the given zoom and latitude
    public static float map_zoom_pixels_to_meters_by_latitude(float zoom, double latitude, float pixels)
    {
        double earthCircumference = 6378137 * 2.0 * Math.PI;
        double latitudeFactor = Math.cos(Math.atan2(Math.tan(Math.toRadians(latitude)) * 6356752.5, 6378137));

        // For example, at zoom 0 on the equator: 40075017 / 256 is about 156543 meters per pixel,
        // and at zoom 17 it is about 1.19 meters per pixel.
        double scale = latitudeFactor * earthCircumference / (Math.pow(2.0, zoom) * 256);
        return (float)(scale * pixels);
    }

}
