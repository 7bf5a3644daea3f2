/*
 * A map view for the main screen that follows the user with gestures disabled. Each updateMap
 * moves the camera to latLngTarget at zoomTarget with the stored bearing, then creates or rotates
 * POI markers and a "you" marker to the negated HUD rotation. Visibility is kept in shared app
 * state and changed with an optional alpha fade. After camera moves, a change in zoom makes it
 * read the coordinates at the left and right edges of the screen's middle row and pass them to
 * SGAppState.updateScaleMapInfo. updateMapBearing only stores the bearing, which takes effect on
 * the next updateMap.
 */
package com.zaldelio.spyglass.SGMap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zaldelio.spyglass.R;
import com.zaldelio.spyglass.SGAppState;
import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;
import com.zaldelio.spyglass.SGSettings;
import com.zaldelio.spyglass.XPoi;

public class SGViewMapMain extends SGViewMap {

    /**
     * Bearing in degrees, read only by updateMap.
     */
    float bearing = 0;

    public SGViewMapMain(Context context) {
        super(context);
    }

    public SGViewMapMain(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SGViewMapMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initializeMapContent() {
        super.initializeMapContent();

        // The camera is moved only by code, never by touch.
        googleMap.getUiSettings().setAllGesturesEnabled(false);

        zoomTarget = 17;
        // If the user coordinate is unknown, latLngTarget keeps its current value.
        if(SGAppState.userCoordinate() != null) {
            latLngTarget = new LatLng(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude);
        }
        updateMap();
    }

    @Override
    protected void resetMapContent() {
        super.resetMapContent();
        // Cleared so that updateMap adds the "you" marker again after a reset.
        userPositionMarker = null;
        for (XPoi p: SGSettings.pois(context).pois) {
            if(p.markerInfo != null && p.markerInfo.marker != null) {
                p.markerInfo.marker = null;
            }
        }
    }

    public boolean visible() {
        return  SGAppState.shared.mapVisible;
    }

    public void setVisibility(boolean visible, boolean animated) {
        // Repeating the current state returns early, so a running fade is not restarted.
        if(SGAppState.shared.mapVisible == visible) return;

        SGAppState.shared.mapVisible = visible;
        // Stops any fade in progress so the new one starts from the current alpha.
        clearAnimation();
        animate().cancel();

        if(visible) {
            setVisibility(VISIBLE);
            if(animated) {
                // The duration scales with the remaining distance; for example, alpha 0.4 gives
                // 300 * 0.6 = 180 ms.
                long durationMs = (long)(300 * (1.0f - getAlpha()));
                // setListener(null) removes a listener left by an earlier hide, which would
                // otherwise set GONE at the end of this fade-in.
                animate().alpha(1.0f).setDuration(durationMs).setListener(null);
            }
            else {
                setAlpha(1.0f);
            }
        }
        else {
            if(animated) {
                long durationMs = (long)(300 * getAlpha());
                animate().alpha(0.0f).setDuration(durationMs).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The view becomes GONE only once the fade-out finishes.
                        setVisibility(GONE);
                    }
                });
            }
            else {
                setAlpha(0.0f);
                setVisibility(GONE);
            }
        }
        updateMapLogo();
    }

    /**
     * Returns true only when the value changed, so the caller can skip updateMap otherwise.
     */
    public boolean updateMapBearing(float _bearing) {
        if(bearing != _bearing) {
            bearing = _bearing;
            return true;
        }
        return false;
    }

    @Override
    public boolean updateMap() {
        if(!super.updateMap()) return  false;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLngTarget)
                .bearing(bearing)
                .tilt(0)
                .zoom(zoomTarget).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        float rotation = -SGAppState.shared.hudAnimatedRotation;
        for (XPoi p: SGSettings.pois(context).pois) {
            // Hidden POIs are skipped entirely, so markers they already have are neither rotated
            // nor removed.
            if(p.visible == false) continue;

            if(p.markerInfo != null) {
                // New markers are created only when showpois is on; existing markers are still
                // rotated when it is off.
                if(SGSettings.showpois && p.markerInfo.marker == null) {
                    SGLog.d("SGViewMapMain: create marker: " + p.name());
                    PointF anchor = new PointF();
                    p.markerInfo.marker = googleMap.addMarker(new MarkerOptions()
                            .title(p.markerInfo.title)
                            .position(new LatLng(p.markerInfo.latitude, p.markerInfo.longitude))
                            .rotation(rotation)
                            .icon(drawMarker(p.markerInfo.title, p.markerInfo.annotation, anchor)).anchor(anchor.x, anchor.y));
                }
                else if(p.markerInfo.marker != null) {
                    p.markerInfo.marker.setRotation(rotation);
                }
            }
        }

        // The "you" marker is shown only when a user coordinate exists and mapPin is on; otherwise
        // it is removed and cleared.
        if(SGAppState.userCoordinate() != null && SGSettings.mapPin) {
            LatLng pos = new LatLng(SGAppState.userCoordinate().latitude, SGAppState.userCoordinate().longitude);
            if(userPositionMarker == null) {
                PointF anchor = new PointF();
                userPositionMarker =
                        googleMap.addMarker(new MarkerOptions()
                                .title(context.getString(R.string.you))
                                .position(pos)
                                .rotation(rotation)
                                .icon(drawMarker(context.getString(R.string.you), Color.GREEN, anchor)).anchor(anchor.x, anchor.y));
            }
            else {
                userPositionMarker.setPosition(pos);
                userPositionMarker.setRotation(rotation);
            }
        }
        else {
            if(userPositionMarker != null) {
                userPositionMarker.remove();
                userPositionMarker = null;
            }
        }
        return  true;
    }

    @Override
    protected void processOnCameraMove() {
        super.processOnCameraMove();

        // Comparing the live camera zoom means the scale is recomputed only on zoom changes, not
        // on pans.
        float zoom = googleMap.getCameraPosition().zoom;
        if(zoom != lastZoom) {
            SGLog.d("SGViewMapMain: calculateMapScale");
            lastZoom = zoom;
            Point point = SGDeviceInfo.screenSize();
            // Both points lie on the vertical middle of the screen, at x = 0 and x = screen width.
            LatLng leftSide = googleMap.getProjection().fromScreenLocation(new Point(0, point.y / 2));
            LatLng rightSide = googleMap.getProjection().fromScreenLocation(new Point(point.x, point.y / 2));
            SGAppState.updateScaleMapInfo(leftSide, rightSide);
        }
    }
}
