/*
 * Holds the data for one map marker: its latitude and longitude, a title, a comment and an int
 * annotation. It also has a slot for the Google Maps Marker drawn for it. Every constructor leaves
 * marker null, and updateData rewrites the data fields without touching marker.
 */
package com.zaldelio.spyglass.SGMap;

import com.google.android.gms.maps.model.Marker;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

public class SGMarkerInfo {
    public double latitude;
    public double longitude;
    public String title;
    public String comment;
    /**
     * No method here assigns this field except to set it to null in the constructors.
     */
    public Marker marker;
    public int annotation;
    
    public SGMarkerInfo() {
        marker = null;
        title = "";
        comment = "";
        latitude = 0;
        longitude = 0;
        annotation = 0;
    }
    
    public SGMarkerInfo(String title, String comment, double latitude, double longitude, int annotation) {
        marker = null;
        this.title = title;
        this.comment = comment;
        this.latitude = latitude;
        this.longitude = longitude;
        this.annotation = annotation;
    }

    public SGMarkerInfo(String title, String comment, CLLocationCoordinate2D location, int annotation) {
        // Copies the coordinate's latitude and longitude, so location must not be null.
        this(title, comment, location.latitude, location.longitude, annotation);
    }

    /**
     * Replaces all five data fields at once and leaves marker as it was.
     */
    public void updateData(String title, String comment, double latitude, double longitude, int annotation) {
        this.title = title;
        this.comment = comment;
        this.latitude = latitude;
        this.longitude = longitude;
        this.annotation = annotation;
    }
}
