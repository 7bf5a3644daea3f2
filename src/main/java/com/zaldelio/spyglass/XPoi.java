package com.zaldelio.spyglass;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.zaldelio.spyglass.SGMap.SGMarkerInfo;
import com.zaldelio.spyglass.contaners.CLLocationCoordinate2D;

import java.util.Locale;

public class XPoi {
    public static final int POI_TYPE_UNDEFINED = 0;
    public static final int POI_TYPE_BEARING = 1;
    public static final int POI_TYPE_GPS = 2;
    public static final int POI_TYPE_STAR = 3;

    private int type;
    private String fullName;
    private float latitude;
    private float longitude;
    private boolean primary;

    public long id;
    public int index;
    public boolean track;
    public boolean big;
    public float altitude;

    public float r0;
    public float d0;
    public float rs;
    public float ds;

    public float azimuth;
    public float elevation;
    public float distance;

    /**
     * Recomputes distance and azimuth from the given position for GPS points.
     */
    public void updateAzimuthAndDistance(CLLocationCoordinate2D coordinate2D) {
        if (type == POI_TYPE_GPS) {
            if (coordinate2D == null) {
                return;
            }
            if (SGSettings.rhumblines) {
                distance = (float) gps.gps_rhumb_distance(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
                azimuth = (float) gps.gps_rhumb_azimuth(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
            } else {
                distance = (float) gps.gps_distance(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
                azimuth = (float) gps.gps_azimuth(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
            }
        }
    }

    public String comment(CLLocationCoordinate2D coordinate2D) {
        switch (type) {
            case POI_TYPE_STAR:
                return String.format(Locale.US, "%s %s", astro.astro_degrees_to_hms(r0), astro.astro_degrees_to_dms(d0));
            case POI_TYPE_GPS:
                String location = String.format(Locale.US, "%s", gps.ll_to_geo_format(latitude, longitude, (char) SGSettings.geo));
                if (coordinate2D != null) {
                    if (SGSettings.rhumblines) {
                        distance = (float) gps.gps_rhumb_distance(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
                        azimuth = (float) gps.gps_rhumb_azimuth(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
                    } else {
                        distance = (float) gps.gps_distance(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
                        azimuth = (float) gps.gps_azimuth(coordinate2D.latitude, coordinate2D.longitude, latitude, longitude);
                    }
                    return String.format(Locale.US, "%s %s %s", location, SGSettings.format_distance(distance), String.format(Locale.US, "%3.1f°%s", azimuth, gps.azimuth_to_bearing(azimuth)));
                } else {
                    return location;
                }
            case POI_TYPE_BEARING:
                return String.format(Locale.US, "%3.1f°%s %3.1f°", azimuth, gps.azimuth_to_bearing(azimuth), elevation);
        }
        return null;
    }

    public String infoSuffix() {
        String vector = String.format(Locale.US, "%3.1f°%s", azimuth, gps.azimuth_to_bearing(azimuth));
        if (type == POI_TYPE_GPS) {
            return String.format(Locale.US, " %s %s", SGSettings.format_distance(distance), vector);
        } else {
            return String.format(Locale.US, " %s %3.1f°", vector, elevation);
        }
    }

    public String info() {
        return shortName + " " + infoSuffix();
    }

    private String spyglassLink() {
        int tagsCount = (track ? 1 : 0) + (big ? 1 : 0);
        String[] tags = (tagsCount > 0) ? new String[tagsCount] : null;
        int id = tagsCount - 1;
        if (track != false) {
            tags[id--] = "track";
        }
        if (big) {
            tags[id--] = "big";
        }
        switch (type) {
            case POI_TYPE_STAR:
                return SGMapURLType.makeURLType(0, fullName, r0, d0, ds, rs, tags);
            case POI_TYPE_GPS:
                return SGMapURLType.makeURLType(0, fullName, latitude, longitude, altitude, tags);
            case POI_TYPE_BEARING:
                return SGMapURLType.makeURLType(0, fullName, azimuth, elevation, tags);
        }
        return null;
    }

    public String name() {
        return fullName;
    }

    public void setName(String s) {
        setName(s, true);
    }

    public void setName(String s, boolean shouldSetShortName) {
        fullName = s;
        if (shouldSetShortName) {
            updateShortName();
        }
        updateMarkerInfo();
    }

    public int type() {
        return type;
    }

    public void setType(int t) {
        type = t;
        updateMarkerInfo();
    }

    public boolean primary() {
        return primary;
    }

    public void setPrimary(boolean p) {
        primary = p;
        updateMarkerInfo();
    }
    
    public float latitude() {
        return latitude;
    }

    public float longitude() {
        return longitude;
    }

    public void setLatitudeLongitude(float lat, float lon) {
        latitude = lat;
        longitude = lon;
        updateMarkerInfo();
    }

    public void updateMarkerInfo() {
        if ((type != XPoi.POI_TYPE_GPS) || temporary) {
            markerInfo = null;
        } else if (markerInfo == null) {
            markerInfo = new SGMarkerInfo(shortName, null, latitude, longitude, (primary ? 0xffb90e00 : 0xff92278f));
        } else {
            markerInfo.updateData(shortName, null, latitude, longitude, (primary ? 0xffb90e00 : 0xff92278f));
        }
    }

    public String shortName;

    public boolean temporary;

    public void updateShortName() {
        shortName = (fullName == null) ? null : shortName(fullName);
    }

    // Truncates the name with an ellipsis until it fits in 22% of the screen width.
    static String shortName(String fullName) {
        Typeface tf = SGDeviceInfo.typeface("Trebuchet-Bold");
        float density = SGDeviceInfo.screenWidth();
        float maxWidth = 0.22f * density;

        float w;
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setTextSize((int) (0.028f * density));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(tf);
        p.setStrokeWidth(0.053f * density);
        while ((w = p.measureText(fullName)) > maxWidth) {
            int length = fullName.length();
            fullName = fullName.substring(0, length - 2) + "…";
        }
        return fullName;
    }

    String stringUsingFormat(String format, int geo, boolean meters) {
        StringBuilder result = new StringBuilder();
        if (format.equals("spyglass")) {
            switch (type) {
                case POI_TYPE_BEARING:
                    result.append("bearing:");
                    if (fullName != null) {
                        result.append(String.format(Locale.US, " %s@", fullName));
                    }
                    result.append(String.format(Locale.US, " %f %f", azimuth, elevation));
                    result.append(String.format(Locale.US, " %s\n", spyglassLink()));
                    break;
                case POI_TYPE_GPS:
                    result.append("location:");
                    if (fullName != null) {
                        result.append(String.format(Locale.US, " %s@", fullName));
                    }
                    result.append(String.format(Locale.US, " %f %f", latitude, longitude));
                    if (altitude != 0) {
                        result.append(String.format(Locale.US, " (%f)", altitude));
                    }
                    result.append(String.format(Locale.US, " %s\n", spyglassLink()));
                    break;
                case POI_TYPE_STAR:
                    result.append("star:");
                    if (fullName != null) {
                        result.append(String.format(Locale.US, " %s@", fullName));
                    }
                    result.append(String.format(Locale.US, " %f %f %f %f", r0, d0, rs, ds));
                    result.append(String.format(Locale.US, " %s\n", spyglassLink()));
                    break;
            }
        } else if (format.equals("txt")) {
            switch (type) {
                case POI_TYPE_BEARING:
                    result.append("bearing:");
                    if (fullName != null) {
                        result.append(String.format(Locale.US, " %s@", fullName));
                    }
                    result.append(String.format(Locale.US, " %s %s", gps.degrees_to_string(azimuth), gps.degrees_to_string(elevation)));
                    result.append(String.format(Locale.US, " %s\n", spyglassLink()));
                    break;
                case POI_TYPE_GPS:
                    result.append("location:");
                    if (fullName != null) {
                        result.append(String.format(Locale.US, " %s@", fullName));
                    }
                    result.append(String.format(Locale.US, " %s %s", gps.degrees_to_geo_format(latitude, (char) geo, '\u0001'), gps.degrees_to_geo_format(longitude, (char) geo, '\u0002')));
                    if (altitude != 0) {
                        if (meters) {
                            result.append(String.format(Locale.US, " (%f m)", altitude));
                        } else {
                            result.append(String.format(Locale.US, " (%f ft)", altitude / 0.3048));
                        }
                    }
                    result.append(String.format(Locale.US, " %s\n", spyglassLink()));
                    break;
                case POI_TYPE_STAR:
                    result.append("star:");
                    if (fullName != null) {
                        result.append(String.format(Locale.US, " %s@", fullName));
                    }
                    result.append(String.format(Locale.US, " %s %s %8.5f %8.5f", astro.astro_degrees_to_hms(r0), astro.astro_degrees_to_dms(d0), rs, ds));
                    result.append(String.format(Locale.US, " %s\n", spyglassLink()));
                    break;
            }
        } else if (format.equals("kml")) {
            switch (type) {
                case POI_TYPE_GPS:
                    result.append("<Placemark>");
                    if (fullName != null) {
                        result.append(String.format(Locale.US, "<name>%s</name>", fullName.replaceAll("&", "&#38;").replaceAll("<", "&#60;").replaceAll(">", "&#62;").replaceAll("'", "&#39;").replaceAll("\"", "&#34;")));
                    }
                    if (altitude != 0) {
                        result.append(String.format(Locale.US, "<Point><coordinates>%f,%f,%f</coordinates></Point>", longitude, latitude, altitude));
                    } else {
                        result.append(String.format(Locale.US, "<Point><coordinates>%f,%f</coordinates></Point>", longitude, latitude));
                    }
                    result.append("</Placemark>\n");
                    break;
            }
        } else if (format.equals("gpx")) {
            switch (type) {
                case POI_TYPE_GPS:
                    result.append(String.format(Locale.US, "<wpt lat=\"%f\" lon=\"%f\">", latitude, longitude));
                    if (fullName != null) {
                        result.append(String.format(Locale.US, "<name>%s</name>", fullName.replaceAll("&", "&#38;").replaceAll("<", "&#60;").replaceAll(">", "&#62;").replaceAll("'", "&#39;").replaceAll("\"", "&#34;")));
                    }
                    if (altitude != 0) {
                        result.append(String.format(Locale.US, "<ele>%f</ele>", altitude));
                    }
                    result.append("</wpt>\n");
                    break;
            }
        }
        return result.toString();
    }

    public byte[] fileDataUsingFormat(String format, char geo, boolean meters) {
        StringBuilder result = new StringBuilder();
        String prefix = XPoisDB.prefixUsingFormat(format);
        if (prefix != null) {
            result.append(prefix);
        }
        String body = stringUsingFormat(format, geo, meters);
        if (body != null) {
            result.append(body);
        }
        String suffix = XPoisDB.suffixUsingFormat(format);
        if (suffix != null) {
            result.append(suffix);
        }
        return String.valueOf(result).getBytes();
    }

    public boolean visible;

    public SGMarkerInfo markerInfo;

/*

bearing: azimuth elevation

*/
}
