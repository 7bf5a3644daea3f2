/*
 * Builds links that show a point in external map apps and web maps, checks whether a link type can
 * be handled on the device, and launches it. Each link type is a small int code. makeURLType turns
 * a code, a name and coordinates into a URL string. appPackage gives the package that an intent
 * for that code is pinned to. canOpenURLType and openURLType combine the two into an ACTION_VIEW
 * intent, except for XMapURLTypeNavigon, which uses a custom action with latitude and longitude
 * extras. The Spyglass code also has links in its own scheme for locations with altitude, bearings
 * and stars.
 */
package com.zaldelio.spyglass;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SGMapURLType {
    /**
     * Eleven type codes numbered 0 to 10. XMapURLTypesCount is one past the last, so it can bound
     * a loop over all codes. Every switch below keys on these values.
     */
    static public final int XMapURLTypeSpyglass = 0;
    static public final int XMapURLTypeGoogleMaps = 1;
    static public final int XMapURLTypeGoogleEarth = 2;
    static public final int XMapURLTypeYandexMaps = 3;
    static public final int XMapURLTypeTomTomNavigate = 4;
    static public final int XMapURLTypeTomTomShow = 5;
    static public final int XMapURLTypeNavigon = 6;
    static public final int XMapURLTypeWaze = 7;
    static public final int XMapURLTypeOSM = 8;
    static public final int XMapURLTypeOCM = 9;
    static public final int XMapURLTypeCaltopo = 10;
    static public final int XMapURLTypesCount = 11;

    /**
     * Sample name and coordinates that canOpenURLType feeds to makeURLType, so resolvability is
     * tested on a URL of the real shape. X_MAP_URL_Z is the zoom level the four-argument
     * makeURLType writes into every link that has a zoom part.
     */
    static public final String X_MAP_URL_N = ":-)";
    static public final double X_MAP_URL_X = 37.331693;
    static public final double X_MAP_URL_Y = -122.031809;
    static public final int X_MAP_URL_Z = 15;

    /**
     * Package names of all launcher activities. The list is filled on the first appInstalled call
     * and then reused, so answers reflect the apps present at that first call.
     */
    private static List<String> packagesList = null;


    /**
     * The first call queries the package manager for ACTION_MAIN with CATEGORY_LAUNCHER and caches
     * each result's package. An app with several launcher entries appears more than once, which
     * does not change the contains check. An unknown name gives false.
     */
    static public boolean appInstalled(Context context, String packageName) {
        if (packagesList == null) {
            PackageManager pm = context.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);

            packagesList = new ArrayList<String>(apps.size());
            for (ResolveInfo info : apps) {
                SGLog.d("SGMapURLType: package: " + info.activityInfo.packageName);
                packagesList.add(info.activityInfo.packageName);
            }
        }

        if (packagesList != null && packagesList.contains(packageName)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when some activity would accept the intent openURLType sends for this code,
     * using the sample values in place of a real point. resolveActivity only looks the intent up
     * and launches nothing.
     */
    static public boolean canOpenURLType(Context context, int type) {
        Intent intent;
        boolean applicationFound;

        // Probed with its own action and extras rather than a URL, because the launch path builds
        // this code's intent the same way.
        if (type == XMapURLTypeNavigon) {
            intent = new Intent("android.intent.action.navigon.START_PUBLIC");
            intent.putExtra("latitude", X_MAP_URL_X);
            intent.putExtra("longitude", X_MAP_URL_Y);
            applicationFound = (intent.resolveActivity(context.getPackageManager()) != null);
        } else {
            String url = SGMapURLType.makeURLType(type, X_MAP_URL_N,
                                X_MAP_URL_X, X_MAP_URL_Y);

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            // Restrict the lookup to the target app's package
            String packageName = appPackage(type);
            // appPackage gives null for the web-map codes, so for those codes any app that handles
            // the http URL counts.
            if (packageName != null) {
                intent.setPackage(packageName);
            }

            applicationFound = (intent.resolveActivity(context.getPackageManager()) != null);
        }

        return applicationFound;
    }

    /**
     * Launches the chosen app on the given point, using the same intent shapes canOpenURLType
     * tests but with the caller's name and coordinates. When nothing resolves, the call does
     * nothing. On the URL branch, an exception from startActivity is logged, not thrown.
     */
    static public void openURLType(Context context, int type, String name,
                                   double latitude, double longitude) {
        SGLog.d("SGMapURLType: show on " + appPackage(type));
        Intent intent;

        if (type == XMapURLTypeNavigon) {
            intent = new Intent("android.intent.action.navigon.START_PUBLIC");
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }

        } else {
            String url = makeURLType(type, name, latitude, longitude);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            String packageName = appPackage(type);

            if (packageName != null) {
                intent.setPackage(packageName);
            }

            // Checking resolution first avoids the ActivityNotFoundException that startActivity
            // raises when no activity matches.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                try {
                    context.startActivity(intent);
                }
                catch (Exception ex)
                {
                    SGLog.e(ex.getMessage());
                }
            }
        }
    }

    /**
     * Maps a type code to its display name from string resources. Codes outside 0 to 10 return
     * null.
     */
    static public String urlTypeName(Context context, int urlType) {
        String s = null;

        switch (urlType) {
            case XMapURLTypeSpyglass: {
                s = context.getString(R.string.spyglass);
            }
            break;
            case XMapURLTypeGoogleMaps: {
                s = context.getString(R.string.google_maps);
            }
            break;
            case XMapURLTypeGoogleEarth: {
                s = context.getString(R.string.google_earth);
            }
            break;
            case XMapURLTypeYandexMaps: {
                s = context.getString(R.string.yandex_maps);
            }
            break;
            case XMapURLTypeTomTomNavigate: {
                s = context.getString(R.string.tomtom_navigate);
            }
            break;
            case XMapURLTypeTomTomShow: {
                s = context.getString(R.string.tomtom_show);
            }
            break;
            case XMapURLTypeNavigon: {
                s = context.getString(R.string.navigon);
            }
            break;
            case XMapURLTypeWaze: {
                s = context.getString(R.string.waze);
            }
            break;
            case XMapURLTypeOSM: {
                s = context.getString(R.string.open_street_map);
            }
            break;
            case XMapURLTypeOCM: {
                s = context.getString(R.string.open_cycle_map);
            }
            break;
            case XMapURLTypeCaltopo: {
                s = context.getString(R.string.caltopo);
            }
            break;
        }

        return s;
    }

    /**
     * Same mapping as urlTypeName, but to the url_ descriptive strings. Unknown codes also return
     * null.
     */
    static public String urlTypeComment(Context context, int urlType) {
        String s = null;

        switch (urlType) {
            case XMapURLTypeSpyglass: {
                s =  context.getString(R.string.url_spyglass);
            }
            break;
            case XMapURLTypeGoogleMaps: {
                s =  context.getString(R.string.url_google_maps);
            }
            break;
            case XMapURLTypeGoogleEarth: {
                s =  context.getString(R.string.url_google_earth);
            }
            break;
            case XMapURLTypeYandexMaps: {
                s =  context.getString(R.string.url_yandex_maps);
            }
            break;
            case XMapURLTypeTomTomNavigate: {
                s =  context.getString(R.string.url_tomtom_navigate);
            }
            break;
            case XMapURLTypeTomTomShow: {
                s =  context.getString(R.string.url_tomtom_show);
            }
            break;
            case XMapURLTypeNavigon: {
                s =  context.getString(R.string.url_navigon);
            }
            break;
            case XMapURLTypeWaze: {
                s =  context.getString(R.string.url_waze);
            }
            break;
            case XMapURLTypeOSM: {
                s =  context.getString(R.string.url_open_street_map);
            }
            break;
            case XMapURLTypeOCM: {
                s =  context.getString(R.string.url_open_cycle_map);
            }
            break;
            case XMapURLTypeCaltopo: {
                s =  context.getString(R.string.url_caltopo);
            }
            break;
        }

        return s;
    }

    /**
     * Percent-encodes the string's bytes in the given charset. Control bytes, space, every byte of
     * 127 or above and the listed punctuation become %XX in upper-case hex, while other ASCII
     * passes through. Example: "é" in UTF-8 is bytes -61 and -87, which become 195 and 169 and so
     * "%C3%A9". Characters such as '/', '&' and '=' are left unchanged.
     */
    private static String stringByAddingPercentEscapesUsingEncoding(String s, String encoding) throws UnsupportedEncodingException {
        byte [] bytes = s.getBytes(encoding);
        StringBuilder out = new StringBuilder(bytes.length);
        for(int i = 0; i < bytes.length; ++i) {
            int c = bytes[i];
            // Java bytes are signed, so adding 256 maps -128..-1 to 128..255 before the range
            // tests.
            if (c < 0) c += 256;
            if (c <= 32 || c >= 127 || c == '"' || c == '%' || c == '<' || c == '>' || c == ' ' || c == '[' || c == '\\' || c == ']' || c == '^' || c == '`' || c == '{' || c == '|' || c == '}') {
                out.append(String.format("%%%02X", c));
            } else {
                out.append((char)c);
            }
        }
        return out.toString();
    }

    /**
     * The checked exception cannot occur because every Java platform must support UTF-8, so it is
     * rethrown unchecked.
     */
    private static String stringByAddingPercentEscapesUsingEncoding(String s) {

        try {
            return stringByAddingPercentEscapesUsingEncoding(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Java platforms are required to support UTF-8");
        }
    }

    static public String makeURLType(int type, String name, double latitude, double longitude,
                                     double altitude, String[] dataItemNames) {
        String url = null;

        String sURLName = stringByAddingPercentEscapesUsingEncoding(name);
        // The escaper leaves '/' as is, so it is encoded here. Example: "A/B C" becomes "A/B%20C"
        // and then "A%2FB%20C".
        sURLName = sURLName.replaceAll("/", "%2F");
        String sLat = String.format(Locale.US, "%.6f", latitude);
        String sLon = String.format(Locale.US, "%.6f", longitude);
        String sAlt = String.format(Locale.US, "%.6f", altitude);

        switch (type) {
            case XMapURLTypeSpyglass:
                url = String.format(Locale.US, "spyglass://location?n=%s&lat=%s&lon=%s&alt=%s", sURLName, sLat, sLon, sAlt);
                if (dataItemNames != null && dataItemNames.length>0) {
                    url += String.format(Locale.US, "&data=%s", TextUtils.join(",", dataItemNames));
                }
                break;
        }

        return url;
    }

    static public String makeURLType(int type, String name, double azimuth, double elevation,
                                     String[] dataItemNames) {
        String url = null;

        String sURLName = stringByAddingPercentEscapesUsingEncoding(name);
        sURLName = sURLName.replaceAll("/", "%2F");
        String sAzi = Double.toString(azimuth);
        String sEle = Double.toString(elevation);

        switch (type) {
            case XMapURLTypeSpyglass:
                url = String.format(Locale.US, "spyglass://bearing?n=%s&azimuth=%s&elevation=%s", sURLName, sAzi, sEle);
                if (dataItemNames != null && dataItemNames.length>0) {
                    url += String.format(Locale.US, "&data=%s", TextUtils.join(",", dataItemNames));
                }
                break;
        }

        return url;
    }

    static public String makeURLType(int type, String name, double dg, double dm,
                                     double ds, double cs, String[] dataItemNames) {
        String url = null;

        String sURLName = stringByAddingPercentEscapesUsingEncoding(name);
        sURLName = sURLName.replaceAll("/", "%2F");
        String sDG = Double.toString(dg);
        String sDM = Double.toString(dm);
        String sDS = Double.toString(ds);
        String sCS = Double.toString(cs);

        switch (type) {
            case XMapURLTypeSpyglass:
                url = String.format(Locale.US, "spyglass://star?n=%s&r0=%s&d0=%s&ds=%s&rs=%s", sURLName, sDG, sDM, sDS, sCS);
                if (dataItemNames != null && dataItemNames.length>0) {
                    url += String.format(Locale.US, "&data=%s", TextUtils.join(",", dataItemNames));
                }
                break;
        }

        return url;
    }

    /**
     * Builds the URL that opens the point in the app or site for the code, or null for an unknown
     * code. Uri.encode also escapes '/', so no extra replace is needed here. Coordinates get six
     * decimals in Locale.US: latitude 1.5 and longitude -2 give "1.500000" and "-2.000000".
     */
    static public String makeURLType(int type, String name, double latitude, double longitude) {
        String url = null;

        String encodedURLName = Uri.encode(name);
        String sLat = String.format(Locale.US, "%.6f", latitude);
        String sLon = String.format(Locale.US, "%.6f", longitude);
        String sZoom = Integer.toString(X_MAP_URL_Z);

        switch (type) {
            case XMapURLTypeSpyglass:
                url = String.format(Locale.US, "spyglass://location?n=%s&lat=%s&lon=%s", encodedURLName, sLat, sLon);
                break;
            case XMapURLTypeGoogleMaps:
                // The point is written twice, with the name in q and again alone in ll.
                url = String.format(Locale.US, "http://maps.google.com/maps?q=%s@%s,%s&z=%s&ll=%s,%s", encodedURLName, sLat, sLon, sZoom, sLat, sLon);
                break;
            case XMapURLTypeGoogleEarth:
                // This link carries only coordinates; the name is not used.
                url = String.format(Locale.US, "https://earth.google.com/web/search/%s,%s", sLat, sLon);
                break;
            case XMapURLTypeYandexMaps:
                // This scheme takes longitude before latitude in both pt and ll, hence the swapped
                // argument order.
                url = String.format(Locale.US, "yandexmaps://maps.yandex.ru/?pt=%s,%s&z=%s&ll=%s,%s", sLon, sLat, sZoom, sLon, sLat);
                break;
            case XMapURLTypeTomTomNavigate:
                url = String.format(Locale.US, "tomtomhome://geo:action=navigateto&lat=%s&long=%s&name=%s", sLat, sLon, encodedURLName);
                break;
            case XMapURLTypeTomTomShow:
                url = String.format(Locale.US, "tomtomhome://geo:action=show&lat=%s&long=%s&name=%s", sLat, sLon, encodedURLName);
                break;
            case XMapURLTypeNavigon:
                // Path order is name, then longitude, then latitude.
                url = String.format(Locale.US, "navigon://userCoordinate/%s/%s/%s", encodedURLName, sLon, sLat);
                break;
            case XMapURLTypeWaze:
                url = String.format(Locale.US, "waze://?ll=%s,%s&z=%s", sLat, sLon, sZoom);
                break;
            case XMapURLTypeOSM:
                url = String.format(Locale.US, "http://www.openstreetmap.org/#map=%s/%s/%s", sZoom, sLat, sLon);
                break;
            case XMapURLTypeOCM:
                url = String.format(Locale.US, "http://www.opencyclemap.org/?zoom=%s&lat=%s&lon=%s", sZoom, sLat, sLon);
                break;
            case XMapURLTypeCaltopo:
                url = String.format(Locale.US, "http://caltopo.com/map.html#ll=%s,%s&z=%s", sLat, sLon, sZoom);
                break;
        }

        return url;
    }

    /**
     * Returns the package that intents for the code are pinned to. Both TomTom codes share one
     * package. The web-map codes and unknown codes return null, which callers treat as no
     * restriction.
     */
    static public String appPackage(int type) {
        String packageName = null;

        switch (type) {
            case XMapURLTypeSpyglass:
                packageName = "com.zaldelio.spyglass";
                break;
            case XMapURLTypeGoogleMaps:
                packageName = "com.google.android.apps.maps";
                break;
            case XMapURLTypeGoogleEarth:
                packageName = "com.google.earth";
                break;
            case XMapURLTypeYandexMaps:
                packageName = "ru.yandex.yandexmaps";
                break;
            case XMapURLTypeTomTomShow:
            case XMapURLTypeTomTomNavigate:
                packageName = "com.tomtom.gplay.navapp";
                break;
            case XMapURLTypeNavigon:
                packageName = "com.navigon.navigator_one";
                break;
            case XMapURLTypeWaze:
                packageName = "com.waze";
                break;
        }

        return packageName;
    }
}
