package com.zaldelio.spyglass;

import com.zaldelio.spyglass.contaners.CharContaner;
import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.LongContaner;
import com.zaldelio.spyglass.contaners.StringContaner;
import com.zaldelio.spyglass.geo.mgrs;
import com.zaldelio.spyglass.geo.osng;
import com.zaldelio.spyglass.geo.utm;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Geodesy, coordinate and distance formats, and the parsers that read back what the app writes.
 * Distances are in km, angles in degrees, altitudes in metres.
 */
public class gps {

    // ---- geodesy, formats and units ----

    // WGS-84 ellipsoid (metres) and the mean earth radius (km) used for elevation angles.
    private static final double WGS_A = 6378137.0, WGS_F = 1 / 298.257223563, WGS_B = WGS_A * (1 - WGS_F);
    private static final double WGS_E2 = WGS_F * (2 - WGS_F);
    private static final double EARTH_R_KM = 6371.0088;

    private static double wrap180(double d) { d = (d + 180) % 360; return (d < 0 ? d + 360 : d) - 180; }
    private static double wrap360(double d) { d %= 360; return d < 0 ? d + 360 : d; }

    // Vincenty inverse on WGS-84: {distance m, initial azimuth rad}; the great circle where it does not converge (near antipodes).
    private static double[] vincenty_inverse(double lat1, double lon1, double lat2, double lon2) {
        double L = Math.toRadians(wrap180(lon2 - lon1));
        double U1 = Math.atan((1 - WGS_F) * Math.tan(Math.toRadians(lat1)));
        double U2 = Math.atan((1 - WGS_F) * Math.tan(Math.toRadians(lat2)));
        double sU1 = Math.sin(U1), cU1 = Math.cos(U1), sU2 = Math.sin(U2), cU2 = Math.cos(U2);
        double lambda = L, prev, sinS, cosS, sigma, cos2a, cos2Sm, sinL, cosL;
        int n = 0;
        do {
            sinL = Math.sin(lambda); cosL = Math.cos(lambda);
            sinS = Math.hypot(cU2 * sinL, cU1 * sU2 - sU1 * cU2 * cosL);
            if (sinS == 0) return new double[]{0, 0};
            cosS = sU1 * sU2 + cU1 * cU2 * cosL;
            sigma = Math.atan2(sinS, cosS);
            double sinA = cU1 * cU2 * sinL / sinS;
            cos2a = 1 - sinA * sinA;
            cos2Sm = cos2a != 0 ? cosS - 2 * sU1 * sU2 / cos2a : 0;
            double C = WGS_F / 16 * cos2a * (4 + WGS_F * (4 - 3 * cos2a));
            prev = lambda;
            lambda = L + (1 - C) * WGS_F * sinA * (sigma + C * sinS * (cos2Sm + C * cosS * (-1 + 2 * cos2Sm * cos2Sm)));
        } while (Math.abs(lambda - prev) > 1e-12 && ++n < 200);
        if (n >= 200) {
            double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
            double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(L);
            return new double[]{EARTH_R_KM * 1000 * Math.acos(Math.max(-1, Math.min(1, c))),
                    Math.atan2(Math.sin(L) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(L))};
        }
        double u2 = cos2a * (WGS_A * WGS_A - WGS_B * WGS_B) / (WGS_B * WGS_B);
        double A = 1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2)));
        double B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));
        double dS = B * sinS * (cos2Sm + B / 4 * (cosS * (-1 + 2 * cos2Sm * cos2Sm)
                - B / 6 * cos2Sm * (-3 + 4 * sinS * sinS) * (-3 + 4 * cos2Sm * cos2Sm)));
        return new double[]{WGS_B * A * (sigma - dS), Math.atan2(cU2 * sinL, cU1 * sU2 - sU1 * cU2 * cosL)};
    }

    // Geodesic (WGS-84) distance in km.
    public static double gps_distance(double lat1, double lon1, double lat2, double lon2) {
        return vincenty_inverse(lat1, lon1, lat2, lon2)[0] / 1000.0;
    }

    // Initial geodesic azimuth in degrees, 0..360.
    public static double gps_azimuth(double lat1, double lon1, double lat2, double lon2) {
        return wrap360(Math.toDegrees(vincenty_inverse(lat1, lon1, lat2, lon2)[1]));
    }

    // Isometric latitude and meridian arc (m) on WGS-84, for rhumb lines.
    private static double isometric(double latRad) {
        double e = Math.sqrt(WGS_E2), s = Math.sin(latRad);
        return 0.5 * Math.log((1 + s) / (1 - s)) - e * 0.5 * Math.log((1 + e * s) / (1 - e * s));
    }

    private static double meridian_arc(double p) {
        double n = WGS_F / (2 - WGS_F), n2 = n * n, n3 = n2 * n, n4 = n3 * n;
        return WGS_A / (1 + n) * ((1 + n2 / 4 + n4 / 64) * p - (1.5 * n - 3 * n3 / 16) * Math.sin(2 * p)
                + (15 * n2 / 16 - 15 * n4 / 64) * Math.sin(4 * p) - 35 * n3 / 48 * Math.sin(6 * p) + 315 * n4 / 512 * Math.sin(8 * p));
    }

    // Rhumb line on WGS-84: distance in km.
    public static double gps_rhumb_distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dPsi = isometric(p2) - isometric(p1), dLon = Math.toRadians(wrap180(lon2 - lon1));
        // dM/dPsi; on an east-west line it is the parallel radius N*cos(lat).
        double q = Math.abs(dPsi) > 1e-12 ? (meridian_arc(p2) - meridian_arc(p1)) / dPsi
                : WGS_A * Math.cos(p1) / Math.sqrt(1 - WGS_E2 * Math.sin(p1) * Math.sin(p1));
        return q * Math.hypot(dPsi, dLon) / 1000.0;
    }

    // Rhumb line on WGS-84: constant azimuth in degrees, 0..360.
    public static double gps_rhumb_azimuth(double lat1, double lon1, double lat2, double lon2) {
        double dPsi = isometric(Math.toRadians(lat2)) - isometric(Math.toRadians(lat1));
        return wrap360(Math.toDegrees(Math.atan2(Math.toRadians(wrap180(lon2 - lon1)), dPsi)));
    }

    // Direct geodesic problem (Vincenty, WGS-84): the point distKm away along azDeg. Longitude wrapped to ±180.
    public static void gps_location_by_distance_and_azimuth(double lat, double lon, double distKm, double azDeg,
                                                            DoubleContaner outLat, DoubleContaner outLon) {
        double s = distKm * 1000.0, a1 = Math.toRadians(azDeg), sA1 = Math.sin(a1), cA1 = Math.cos(a1);
        double tU1 = (1 - WGS_F) * Math.tan(Math.toRadians(lat)), cU1 = 1 / Math.sqrt(1 + tU1 * tU1), sU1 = tU1 * cU1;
        double sigma1 = Math.atan2(tU1, cA1), sinA = cU1 * sA1, cos2a = 1 - sinA * sinA;
        double u2 = cos2a * (WGS_A * WGS_A - WGS_B * WGS_B) / (WGS_B * WGS_B);
        double A = 1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2)));
        double B = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));
        double sigma = s / (WGS_B * A), prev, cos2Sm, sinS, cosS;
        int n = 0;
        do {
            cos2Sm = Math.cos(2 * sigma1 + sigma); sinS = Math.sin(sigma); cosS = Math.cos(sigma);
            double dS = B * sinS * (cos2Sm + B / 4 * (cosS * (-1 + 2 * cos2Sm * cos2Sm)
                    - B / 6 * cos2Sm * (-3 + 4 * sinS * sinS) * (-3 + 4 * cos2Sm * cos2Sm)));
            prev = sigma;
            sigma = s / (WGS_B * A) + dS;
        } while (Math.abs(sigma - prev) > 1e-12 && ++n < 200);
        cos2Sm = Math.cos(2 * sigma1 + sigma); sinS = Math.sin(sigma); cosS = Math.cos(sigma);
        double t = sU1 * sinS - cU1 * cosS * cA1;
        double lat2 = Math.atan2(sU1 * cosS + cU1 * sinS * cA1, (1 - WGS_F) * Math.hypot(sinA, t));
        double lambda = Math.atan2(sinS * sA1, cU1 * cosS - sU1 * sinS * cA1);
        double C = WGS_F / 16 * cos2a * (4 + WGS_F * (4 - 3 * cos2a));
        double L = lambda - (1 - C) * WGS_F * sinA * (sigma + C * sinS * (cos2Sm + C * cosS * (-1 + 2 * cos2Sm * cos2Sm)));
        outLat.value = Math.toDegrees(lat2);
        outLon.value = wrap180(lon + Math.toDegrees(L));
    }

    // Elevation angle (deg) of a target distKm away on a spherical earth, observer and target
    // altitudes in metres; includes the curvature drop, no refraction.
    public static double gps_elevation_by_distance_and_altitudes(double distKm, double obsAltM, double tgtAltM) {
        double th = distKm / EARTH_R_KM, ro = EARTH_R_KM + obsAltM / 1000.0, rt = EARTH_R_KM + tgtAltM / 1000.0;
        return Math.toDegrees(Math.atan2(rt * Math.cos(th) - ro, rt * Math.sin(th)));
    }

    // Both ends at altitude 0: only the curvature drop.
    public static double gps_elevation_by_distance(double distKm) {
        return gps_elevation_by_distance_and_altitudes(distKm, 0, 0);
    }

    // Flat earth, no altitudes: the target sits on the horizon.
    public static double gps_elevation_by_distance_simple(double distKm) {
        return 0;
    }

    /*
     * Geo formats (code: latitude and longitude of 51.4994, -0.122759). Seconds and minutes are
     * always two integer digits; degrees are not padded; a negative value gets '-' (P formats) or
     * S/W; 0 counts as N/E. ll_to_geo_format = latitude + " " + longitude.
     *  0 DMSH    51°29'58"N 0°07'22"W
     *  1 PDMS    51°29'58" -0°07'22"
     *  2 DMSXH   51°29'57.84"N 0°07'21.93"W        (seconds with 2 decimals)
     *  3 PDMSX   51°29'57.84" -0°07'21.93"
     *  4 HDMX    N51°29.964' W0°07.366'            (minutes with 3 decimals)
     *  5 H_D_MX  N 51 29.964 W 0 07.366
     *  6 DX      51.49940 -0.12276                 (degrees with 5 decimals)
     *  7 PDMX    51°29.964' -0°07.366'
     *  8 HDX     N51.49940° W0.12276°
     *  9 DXH     51.49940°N 0.12276°W
     * Grid formats (ll_to_grid_format; null where the point can't be written):
     *  0 MGRS    30UXC9970009288        5+5 digits, no spaces (geo.mgrs output as is; null beyond -80..84)
     *  1 MGRS5   30U XC 99700 09288     zone+band, 100 km square, 5+5 digits
     *  2 MGRS4   30U XC 9970 0928       3 MGRS3   30U XC 997 092   (MGRS digits are truncated)
     *  4 UTM     30N 699701 5709288     zone + hemisphere N/S, easting, northing rounded to 1 m
     *  5 UTMB    30U 699701 5709288     zone + latitude band C..X (null beyond -80..84)
     *  6 OSNG    TQ 30401 79499         osng.osng_convert_osng_to_string, null outside the GB grid
     * Converter formats: 0..6 = geo 0..6, 7..13 = grid 0..6.
     * degrees_to_string: "123.456789°" (6 decimals, no spaces).
     */
    public static String ll_to_geo_format(double lat, double lon, char geoFmt) {
        return degrees_to_geo_format(lat, geoFmt, '\1') + " " + degrees_to_geo_format(lon, geoFmt, '\2');
    }

    // One coordinate in geo format geoFmt; axis 1 = latitude (N/S), 2 = longitude (E/W).
    public static String degrees_to_geo_format(double deg, char geoFmt, char axis) {
        char h = axis == 1 ? (deg < 0 ? 'S' : 'N') : (deg < 0 ? 'W' : 'E');
        String sg = deg < 0 ? "-" : "";
        double a = Math.abs(deg);
        switch (geoFmt) {
            case 1: return sg + dms(a, false);
            case 2: return dms(a, true) + h;
            case 3: return sg + dms(a, true);
            case 4: return h + dm(a, "%d°%02d.%03d'");
            case 5: return h + dm(a, " %d %02d.%03d");
            case 6: return String.format(Locale.US, "%.5f", deg);
            case 7: return sg + dm(a, "%d°%02d.%03d'");
            case 8: return h + String.format(Locale.US, "%.5f°", a);
            case 9: return String.format(Locale.US, "%.5f°", a) + h;
            default: return dms(a, false) + h;
        }
    }

    // |deg| as d°mm'ss" or d°mm'ss.ss", rounded as a whole so 59.999" carries over.
    private static String dms(double a, boolean dec) {
        long k = dec ? 100 : 1, t = Math.round(a * 3600 * k), s = t % (60 * k);
        String sec = dec ? String.format(Locale.US, "%02d.%02d", s / k, s % k) : String.format(Locale.US, "%02d", s);
        return String.format(Locale.US, "%d°%02d'%s\"", t / (3600 * k), t / (60 * k) % 60, sec);
    }

    // |deg| as degrees and minutes with 3 decimals, in the given layout (deg, min, thousandths).
    private static String dm(double a, String layout) {
        long t = Math.round(a * 60000), m = t % 60000;
        return String.format(Locale.US, layout, t / 60000, m / 1000, m % 1000);
    }

    // Decimal degrees for the txt export (azimuth, elevation): no spaces.
    public static String degrees_to_string(double deg) {
        return String.format(Locale.US, "%.6f°", deg);
    }

    private static final String[] GEO_NAMES = {
            "Deg Min Sec, N/S E/W", "Deg Min Sec, ±", "Deg Min Sec.ss, N/S E/W", "Deg Min Sec.ss, ±",
            "N/S E/W Deg Min.mmm", "N/S E/W Deg Min.mmm, no symbols", "Deg.ddddd, ±",
            "Deg Min.mmm, ±", "N/S E/W Deg.ddddd", "Deg.ddddd, N/S E/W"};

    public static String geo_format_to_name_string(char geoFmt) {
        return GEO_NAMES[geoFmt];
    }

    // Latitude band letter C..X of a latitude in -80..84 (X spans 72..84).
    private static char utm_band(double lat) {
        return "CDEFGHJKLMNPQRSTUVWX".charAt(Math.min(19, (int) Math.floor((lat + 80) / 8)));
    }

    public static String ll_to_grid_format(double lat, double lon, char gridFmt) {
        switch (gridFmt) {
            case 4:
            case 5: {
                LongContaner zone = new LongContaner();
                CharContaner hemi = new CharContaner();
                DoubleContaner e = new DoubleContaner(), n = new DoubleContaner();
                if (utm.Convert_Geodetic_To_UTM(Math.toRadians(lat), Math.toRadians(lon), zone, hemi, e, n) != 0) return null;
                if (gridFmt == 5 && (lat < -80 || lat > 84)) return null;
                return String.format(Locale.US, "%d%c %.0f %.0f", zone.value, gridFmt == 5 ? utm_band(lat) : hemi.value, e.value, n.value);
            }
            case 6: {
                DoubleContaner a = new DoubleContaner(), b = new DoubleContaner();
                StringContaner out = new StringContaner();
                osng.osng_convert_wgs84_to_osgb36(lat, lon, a, b);
                osng.osng_convert_ll_to_osng(a.value, b.value, a, b);
                return osng.osng_convert_osng_to_string(a.value, b.value, out) == 0 ? out.value : null;
            }
            default: {
                StringContaner out = new StringContaner();
                long digits = gridFmt == 0 ? 5 : 6 - gridFmt;
                if (mgrs.Convert_Geodetic_To_MGRS(Math.toRadians(lat), Math.toRadians(lon), digits, out) != 0) return null;
                if (gridFmt == 0) return out.value;
                // "31UDQ4825111932" -> "31U DQ 48251 11932"
                String s = out.value;
                int k = 0;
                while (Character.isDigit(s.charAt(k))) k++;
                int h = (s.length() - k - 3) / 2;
                return s.substring(0, k + 1) + " " + s.substring(k + 1, k + 3) + " "
                        + s.substring(k + 3, k + 3 + h) + " " + s.substring(k + 3 + h);
            }
        }
    }

    private static final String[] GRID_NAMES = {"MGRS", "MGRS 1 m", "MGRS 10 m", "MGRS 100 m", "UTM", "UTM band", "OSNG"};

    public static String grid_format_to_name_string(char gridFmt) {
        return GRID_NAMES[gridFmt];
    }

    public static String ll_to_converter_format(double lat, double lon, char convFmt) {
        return convFmt < 7 ? ll_to_geo_format(lat, lon, convFmt) : ll_to_grid_format(lat, lon, (char) (convFmt - 7));
    }

    public static String converter_format_to_name_string(char convFmt) {
        return convFmt < 7 ? geo_format_to_name_string(convFmt) : grid_format_to_name_string((char) (convFmt - 7));
    }

    private static final String[] POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    // 16-point compass name of an azimuth in degrees.
    public static String azimuth_to_bearing(double deg) {
        return POINTS[(int) Math.floor(wrap360(deg) / 22.5 + 0.5) % 16];
    }

    /*
     * Distance units by (system, format); system 1 = metric, anything else = imperial/nautical.
     * Strings are "<value> <abbr>": 0 decimals for m/ft/yd/sft, 1 for km/rd/ch/fur/mi/nmi and the
     * X small units (X_M, XFT, XYD), 3 for XKM/XMI/XKT. YF writes "3 yd 1 ft"; SF is the US survey foot.
     */
    private static final double[] KM_METRIC = {0.001, 1, 0.001, 1};
    private static final double[] KM_IMPERIAL = {0.0003048, 0.0009144, 0.0009144, 1.2 / 3937, 0.0050292, 0.0201168,
            0.201168, 1.609344, 1.852, 0.0003048, 0.0009144, 1.609344, 1.852};
    private static final int[] DEC_METRIC = {0, 1, 1, 3};
    private static final int[] DEC_IMPERIAL = {0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 3, 3};
    private static final String[] ABBR_METRIC = {"m", "km", "m", "km"};
    private static final String[] ABBR_IMPERIAL = {"ft", "yd", "yd", "sft", "rd", "ch", "fur", "mi", "nmi", "ft", "yd", "mi", "nmi"};
    private static final String[] NAMES_METRIC = {"Meters", "Kilometers", "Meters, decimal", "Kilometers, decimal"};
    private static final String[] NAMES_IMPERIAL = {"Feet", "Yards", "Yards and feet", "US survey feet", "Rods", "Chains",
            "Furlongs", "Miles", "Nautical miles", "Feet, decimal", "Yards, decimal", "Miles, decimal", "Nautical miles, decimal"};

    private static double km_per_unit(char sys, char fmt) {
        return sys == 1 ? KM_METRIC[fmt] : KM_IMPERIAL[fmt];
    }

    // km -> value in the unit of (sys, fmt).
    public static double distance_to_units(double km, char sys, char fmt) {
        return km / km_per_unit(sys, fmt);
    }

    // Value in the unit of (sys, fmt) -> km.
    public static double units_to_distance(double value, char sys, char fmt) {
        return value * km_per_unit(sys, fmt);
    }

    // e.g. "333 m", "3.3 km", "3.333 km", "10 ft", "3 yd 1 ft", "3.3 rd", "3.333 nmi".
    public static String distance_to_units_string(double km, char sys, char fmt) {
        if (sys != 1 && fmt == 2) {
            long ft = Math.round(km / KM_IMPERIAL[0]);
            return String.format(Locale.US, "%d yd %d ft", ft / 3, ft % 3);
        }
        int dec = sys == 1 ? DEC_METRIC[fmt] : DEC_IMPERIAL[fmt];
        return String.format(Locale.US, "%." + dec + "f %s", distance_to_units(km, sys, fmt), distance_format_to_abbr_string(sys, fmt));
    }

    public static String distance_format_to_name_string(char sys, char fmt) {
        return (sys == 1 ? NAMES_METRIC[fmt] : NAMES_IMPERIAL[fmt]) + " (" + distance_format_to_abbr_string(sys, fmt) + ")";
    }

    public static String distance_format_to_abbr_string(char sys, char fmt) {
        return sys == 1 ? ABBR_METRIC[fmt] : ABBR_IMPERIAL[fmt];
    }


    // ---- parsing ----

    private static final String NUM = "(\\d+(?:\\.\\d*)?|\\.\\d+)";
    /** One angle: sign or hemisphere, degrees (hours with 'h'), optional minutes and seconds, hemisphere. */
    private static final Pattern DEGREES = Pattern.compile("([NSEW+-]?)\\s*" + NUM + "\\s*(?:°|(h))?\\s*(?:"
            + NUM + "\\s*['m]?\\s*(?:" + NUM + "\\s*[\"s]?)?)?\\s*([NSEW]?)");
    private static final Pattern DV = Pattern.compile("[+-]?" + NUM + "\\s*°?");
    private static final Pattern DISTANCE = Pattern.compile("\\s*([+-]?" + NUM + ")\\s*([^\\d\\s.+-]*)\\s*");
    /** The links SGMapURLType.makeURLType writes. */
    private static final Pattern LINK = Pattern.compile("(?:(?:spyglass|yandexmaps|tomtomhome|navigon|waze)://|https?://(?:maps\\.google\\.com"
            + "|earth\\.google\\.com|www\\.openstreetmap\\.org|www\\.opencyclemap\\.org|caltopo\\.com)/)[^\\s<>\"]*", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPYGLASS_LINK = Pattern.compile("spyglass://(location|bearing|star)\\?[^\\s<>\"]*", Pattern.CASE_INSENSITIVE);
    private static final Pattern MGRS = Pattern.compile("\\d{1,2}\\s*[C-HJ-NP-X]\\s*[A-HJ-NP-Z]{2}(?:\\s*\\d+){0,2}", Pattern.CASE_INSENSITIVE);
    private static final Pattern UTM = Pattern.compile("(\\d{1,2})\\s*([C-HJ-NP-X])\\s+" + NUM + "\\s*m?E?\\s+" + NUM + "\\s*m?N?", Pattern.CASE_INSENSITIVE);
    private static final Pattern OSNG = Pattern.compile("([A-HJ-Z]{2})\\s*(\\d+)(?:\\s+(\\d+))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern KML = Pattern.compile("<Placemark\\b[^>]*>(.*?)</Placemark>", Pattern.DOTALL);
    private static final Pattern GPX = Pattern.compile("<wpt\\b([^>]*?)(?:/>|>(.*?)</wpt>)", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(?:#(\\d+)|(amp|lt|gt|quot|apos));");
    private static final List<String> ENTITY_NAMES = Arrays.asList("amp", "lt", "gt", "quot", "apos"); // and ENTITY_CHARS, in this order
    private static final String ENTITY_CHARS = "&<>\"'";

    /** Reads one angle as written by degrees_to_geo_format, degrees_to_string, "%4.2f°", plain numbers or "12h34m56.7s" (hours ×15). */
    public static boolean string_to_degrees(String s, DoubleContaner out) {
        Matcher m = DEGREES.matcher(s == null ? "" : s.trim());
        if (!m.matches()) return false;
        double v = Double.parseDouble(m.group(2)) + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)) / 60)
                + (m.group(5) == null ? 0 : Double.parseDouble(m.group(5)) / 3600);
        if (m.group(3) != null) v *= 15;
        boolean negative = m.group(1).equals("-") ^ (m.group(1) + m.group(6)).matches(".*[SW].*");
        out.value = negative ? -v : v;
        return true;
    }

    /** Reads a bare value, "%f" with an optional "°". */
    public static boolean string_to_dv(String s, DoubleContaner out) {
        if (s == null || !DV.matcher(s = s.trim()).matches()) return false;
        out.value = Double.parseDouble(s.replace("°", "").trim());
        return true;
    }

    /** Reads a geo-format lat/lon pair, e.g. 51°29'58"N 0°07'22"W, N 51 29.964 W 0 07.366 or 51.49940, -0.12276. */
    private static boolean parse_geo(String s, DoubleContaner lat, DoubleContaner lon) {
        String[] t = s.trim().split("[\\s,;]+");
        if (t.length > 16) return false;   // longer than any two angles; keeps long clipboard text cheap
        DoubleContaner a = new DoubleContaner(), b = new DoubleContaner();
        for (int i = 0; i < t.length; i++) {
            int k = (i == 0) ? t.length / 2 : (i == t.length / 2 ? 0 : i);  // balanced split first
            if (k == 0) continue;
            String la = join(t, 0, k), lo = join(t, k, t.length);
            if (!la.matches(".*[EW].*") && !lo.matches(".*[NS].*") && string_to_degrees(la, a) && string_to_degrees(lo, b) && set(a.value, b.value, lat, lon)) return true;
        }
        return false;
    }

    private static String join(String[] t, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) sb.append(i > from ? " " : "").append(t[i]);
        return sb.toString();
    }

    /** Stores the point if it is a valid latitude and longitude. */
    private static boolean set(double la, double lo, DoubleContaner lat, DoubleContaner lon) {
        if (!(Math.abs(la) <= 90 && Math.abs(lo) <= 180)) return false;
        lat.value = la;
        lon.value = lo;
        return true;
    }

    private static boolean set_radians(long error, DoubleContaner la, DoubleContaner lo, DoubleContaner lat, DoubleContaner lon) {
        return error == 0 && set(Math.toDegrees(la.value), Math.toDegrees(lo.value), lat, lon);
    }

    private static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return Double.NaN; }
    }

    /** Grid codes: 0..3 MGRS (any precision), 4 UTM with hemisphere N/S, 5 UTMB with latitude band, 6 OSNG. */
    public static boolean gps_parse_grid_format(String s, char gridFmt, DoubleContaner lat, DoubleContaner lon) {
        try {
            String t = s.trim().toUpperCase(Locale.US);
            DoubleContaner la = new DoubleContaner(), lo = new DoubleContaner();
            Matcher m;
            if (gridFmt <= 3) {
                return MGRS.matcher(t).matches() && set_radians(mgrs.Convert_MGRS_To_Geodetic(t, la, lo), la, lo, lat, lon);
            } else if (gridFmt <= 5 && (m = UTM.matcher(t)).matches()) {
                char c = m.group(2).charAt(0);
                if (gridFmt == 4 && c != 'N' && c != 'S') return false;
                char hemisphere = (gridFmt == 4) ? c : (c >= 'N' ? 'N' : 'S');
                return set_radians(utm.Convert_UTM_To_Geodetic(Long.parseLong(m.group(1)), hemisphere, num(m.group(3)), num(m.group(4)), la, lo), la, lo, lat, lon);
            } else if (gridFmt == 6 && (m = OSNG.matcher(t)).matches()) {
                String e = m.group(2), n = m.group(3);
                if (n == null) {
                    if (e.length() % 2 != 0) return false;
                    n = e.substring(e.length() / 2);
                    e = e.substring(0, e.length() / 2);
                }
                if (e.length() != n.length() || e.length() > 5) return false;
                double scale = Math.pow(10, 5 - e.length());
                if (osng.osng_convert_osng_sq_to_ll(t.charAt(0), t.charAt(1), num(e) * scale, num(n) * scale, la, lo) != 0) return false;
                DoubleContaner wla = new DoubleContaner(), wlo = new DoubleContaner();
                osng.osng_convert_osgb36_to_wgs84(la.value, lo.value, wla, wlo);
                return set(wla.value, wlo.value, lat, lon);
            }
        } catch (RuntimeException e) {
            // not a grid reference
        }
        return false;
    }

    /** Converter codes: 0..6 geo formats, 7..13 grid formats 0..6. */
    public static boolean gps_parse_converter_format(String s, char convFmt, DoubleContaner lat, DoubleContaner lon) {
        if (s == null) return false;
        return convFmt < 7 ? parse_geo(s, lat, lon) : gps_parse_grid_format(s, (char) (convFmt - 7), lat, lon);
    }

    /** After gps_parse_everything read "33S 500000 4000000" with S as a band, re-reads N/S as the hemisphere (UTM setting). */
    public static boolean gps_parse_utm_and_fix_hemisphere_preference(String s, DoubleContaner lat, DoubleContaner lon) {
        return s != null && gps_parse_grid_format(s.substring(s.lastIndexOf('@') + 1), (char) 4, lat, lon);
    }

    /** Any coordinate: a map or Spyglass link anywhere in the text, else "[name@]" followed by a grid or geo format. Never throws. */
    public static boolean gps_parse_everything(String s, DoubleContaner lat, DoubleContaner lon) {
        if (s == null) return false;
        try {
            Matcher m = LINK.matcher(s);
            while (m.find()) {
                if (parse_link(m.group(), lat, lon)) return true;
            }
            String t = s.substring(s.lastIndexOf('@') + 1);
            return gps_parse_grid_format(t, (char) 0, lat, lon) || gps_parse_grid_format(t, (char) 5, lat, lon)
                    || gps_parse_grid_format(t, (char) 6, lat, lon) || parse_geo(t, lat, lon);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Query and fragment items of a link, first occurrence of each key. */
    private static Map<String, String> link_params(String url) {
        Map<String, String> q = new HashMap<>();
        for (String p : url.split("[?&#]")) {
            int i = p.indexOf('=');
            if (i > 0 && !q.containsKey(p.substring(0, i).toLowerCase(Locale.US))) q.put(p.substring(0, i).toLowerCase(Locale.US), p.substring(i + 1));
        }
        return q;
    }

    private static boolean parse_link(String url, DoubleContaner lat, DoubleContaner lon) {
        Map<String, String> q = link_params(url);
        String u = url.toLowerCase(Locale.US), lo = q.containsKey("lon") ? q.get("lon") : q.get("long");
        String[] p = url.split("/"), ll;
        if (u.startsWith("navigon:")) {   // navigon://userCoordinate/NAME/lon/lat
            return p.length == 6 && set(num(p[5]), num(p[4]), lat, lon);
        } else if (q.containsKey("lat") && lo != null) {
            return set(num(q.get("lat")), num(lo), lat, lon);
        } else if (q.containsKey("ll") && (ll = q.get("ll").split(",")).length == 2) {
            return u.startsWith("yandexmaps:") ? set(num(ll[1]), num(ll[0]), lat, lon) : set(num(ll[0]), num(ll[1]), lat, lon);
        } else if (q.containsKey("map") && (ll = q.get("map").split("/")).length == 3) {   // OSM #map=z/lat/lon
            return set(num(ll[1]), num(ll[2]), lat, lon);
        } else if (u.contains("/search/") && (ll = p[p.length - 1].split(",")).length == 2) {   // Google Earth
            return set(num(ll[0]), num(ll[1]), lat, lon);
        }
        return false;
    }

    /** Percent-decodes UTF-8; '+' stays '+' because the app's own escaping leaves it alone. */
    private static String unescape(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return s; }
    }

    /** A spyglass://location link anywhere in the text → "lat", "lon", optional "alt" and "n" (decoded); null unless lat and lon are a point on the globe. */
    public static Map<String, String> gps_parse_spyglass_location(String s) {
        Matcher m = SPYGLASS_LINK.matcher(s == null ? "" : s);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase("location")) {
                Map<String, String> d = link_data(m.group(), "location");
                if (d.containsKey("lat") && d.containsKey("lon")) return d;
            }
        }
        return null;
    }

    /** The keys XPoisDB.createPoiWithData reads, from one spyglass link. */
    private static Map<String, String> link_data(String url, String type) {
        Map<String, String> q = link_params(url), d = new HashMap<>();
        d.put("type", type);
        for (String k : new String[]{"lat", "lon", "alt", "azimuth", "elevation", "r0", "d0", "rs", "ds"}) {
            if (q.containsKey(k) && !Double.isNaN(num(q.get(k)))) d.put(k, q.get(k));
        }
        if (q.containsKey("n")) d.put("n", unescape(q.get("n")));
        if (d.containsKey("lat") && d.containsKey("lon") && !set(num(d.get("lat")), num(d.get("lon")), new DoubleContaner(), new DoubleContaner())) {
            d.remove("lat"); // off the globe: as no point
            d.remove("lon");
        }
        return d;
    }

    private static String xml_text(String s, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(s);
        if (!m.find()) return null;
        StringBuffer sb = new StringBuffer();
        Matcher e = ENTITY.matcher(m.group(1).trim());
        while (e.find()) e.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(e.group(1) != null ? (char) Integer.parseInt(e.group(1))
                : ENTITY_CHARS.charAt(ENTITY_NAMES.indexOf(e.group(2))))));
        return e.appendTail(sb).toString();
    }

    /** An attribute's value in a start tag's attribute text, or "". */
    private static String xml_attribute(String attributes, String name) {
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*([\"'])(.*?)\\1").matcher(attributes);
        return m.find() ? m.group(2) : "";
    }

    /** Reads the app's exports ("spyglass" and "txt" lines by their links, "kml" placemarks, "gpx" waypoints). Never throws. */
    public static ArrayList<Map<String, String>> gps_parse_file(String text) {
        ArrayList<Map<String, String>> list = new ArrayList<>();
        if (text == null) return list;
        try {
            Matcher m = SPYGLASS_LINK.matcher(text);
            while (m.find()) {
                Map<String, String> d = link_data(m.group(), m.group(1).toLowerCase(Locale.US));
                if (d.get("type").equals("location") && !(d.containsKey("lat") && d.containsKey("lon"))) continue;
                List<String> tags = Arrays.asList(String.valueOf(link_params(m.group()).get("data")).split(","));
                d.put("track", String.valueOf(tags.contains("track")));
                d.put("big", String.valueOf(tags.contains("big")));
                list.add(d);
            }
            m = KML.matcher(text);
            while (m.find()) {
                String[] c = String.valueOf(xml_text(m.group(1), "coordinates")).split(",");
                add_location(list, xml_text(m.group(1), "name"), c.length > 1 ? c[1] : "", c[0], c.length > 2 ? c[2] : null);
            }
            m = GPX.matcher(text);
            while (m.find()) {
                String body = m.group(2) == null ? "" : m.group(2); // <wpt .../> has none
                add_location(list, xml_text(body, "name"), xml_attribute(m.group(1), "lat"), xml_attribute(m.group(1), "lon"), xml_text(body, "ele"));
            }
        } catch (RuntimeException e) {
            // keep what was read
        }
        return list;
    }

    private static void add_location(ArrayList<Map<String, String>> list, String name, String lat, String lon, String alt) {
        Map<String, String> d = new HashMap<>();
        if (!set(num(lat), num(lon), new DoubleContaner(), new DoubleContaner())) return;
        d.put("type", "location");
        d.put("lat", lat.trim());
        d.put("lon", lon.trim());
        if (alt != null && !Double.isNaN(num(alt))) d.put("alt", alt.trim());
        if (name != null) d.put("n", name);
        list.add(d);
    }

    /** Links the app imports: its own scheme and the map links SGMapURLType.makeURLType writes. */
    public static boolean gps_is_link(String url) {
        return url != null && LINK.matcher(url.trim()).lookingAt();
    }

    /** The place name in a link (n=, name=, q=NAME@, the Navigon path), or null. */
    public static String gps_any_name(String url) {
        if (url == null) return null;
        Map<String, String> q = link_params(url);
        String n = q.containsKey("n") ? q.get("n") : q.get("name");
        if (n == null && q.containsKey("q") && q.get("q").contains("@")) n = q.get("q").substring(0, q.get("q").lastIndexOf('@'));
        String[] p = url.split("/");
        if (n == null && url.toLowerCase(Locale.US).startsWith("navigon:") && p.length == 6) n = p[3];
        return n == null ? null : unescape(n);
    }

    /** 64-bit FNV-1a over UTF-8, stable across runs (persisted to skip re-importing the clipboard). */
    public static long gps_hash(String s) {
        long h = 0xcbf29ce484222325L;
        if (s != null) for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** Called after an imported file was parsed. Files arrive as content:// streams, so no inbox copy is left to clean. */
    public static void gps_wash_inbox(String text) {
    }

    /** The (system, format) of a unit abbreviation as distance_format_to_abbr_string writes it, or null. */
    private static char[] distance_unit(String word) {
        for (char sys = 0; sys <= 1; sys++) {
            for (char fmt = 0; fmt <= (sys == 0 ? 12 : 3); fmt++) {
                if (word.equalsIgnoreCase(distance_format_to_abbr_string(sys, fmt))) return new char[]{sys, fmt};
            }
        }
        return null;
    }

    /** Sums "number [unit]" terms into km; returns the count of units seen (the last one goes to usys/ufmt), -1 if unreadable. */
    private static long parse_distance(String s, char sys, char fmt, DoubleContaner km, CharContaner usys, CharContaner ufmt) {
        if (s == null) return -1;
        String t = s.replace(',', '.').trim();
        Matcher m = DISTANCE.matcher(t);
        double sum = 0;
        long units = 0;
        for (int at = 0; at < t.length(); at = m.end()) {
            m.region(at, t.length());
            if (!m.lookingAt()) return -1;
            char[] u = m.group(3).isEmpty() ? new char[]{sys, fmt} : distance_unit(m.group(3));
            if (u == null) return -1;
            if (!m.group(3).isEmpty()) {
                units++;
                usys.value = u[0];
                ufmt.value = u[1];
            }
            sum += units_to_distance(Double.parseDouble(m.group(1)), u[0], u[1]);
        }
        if (t.isEmpty()) return -1;
        km.value = sum;
        return units;
    }

    /** Reads a distance such as "123.4 m", "0.0 mi 100.0 ft" or a bare number in (system, format) into km. */
    public static boolean gps_parse_distance_format(String s, char system, char format, DoubleContaner out) {
        return parse_distance(s, system, format, out, new CharContaner(), new CharContaner()) >= 0;
    }

    /** >0 when the text names a unit; then sys/fmt hold it. Otherwise they are left as they were. */
    public static long gps_parse_distance_units(String s, CharContaner sys, CharContaner fmt) {
        return parse_distance(s, '\0', '\0', new DoubleContaner(), sys, fmt);
    }

}
