package com.zaldelio.spyglass;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.Locale;

public class SGSettings {
    public static final int XEffectsTypeNone = 0;
    public static final int XEffectsTypeTerminator = 1;
    public static final int XEffectsTypeNightVision = 2;
    public static final int XEffectsTypeSpectrum = 3;
    public static final int XEffectsTypeYellow = 4;
    public static final int XEffectsTypeBlack = 5;

    public static final int XEffectsTypeInterlacedTerminator = 6;
    public static final int XEffectsTypeInterlacedNightVision = 7;
    public static final int XEffectsTypeInterlacedSpectrum = 8;
    public static final int XEffectsTypeInterlacedYellow = 9;
    public static final int XEffectsTypeInterlacedBlack = 10;

    public static final int XOrientationModeAuto = 0;
    public static final int XOrientationModeCourse = 1;
    public static final int XOrientationModeManual = 2;
    public static final int XOrientationModeGyro = 3;

    public static final int XGeoFormatDMSH = 0;
    public static final int XGeoFormatPDMS = 1;
    public static final int XGeoFormatDMSXH = 2;
    public static final int XGeoFormatPDMSX = 3;
    public static final int XGeoFormatHDMX = 4;
    public static final int XGeoFormatH_D_MX = 5;
    public static final int XGeoFormatDX = 6;

    public static final int XGridFromatMGRS = 0;
    public static final int XGridFromatMGRS5 = 1;
    public static final int XGridFromatMGRS4 = 2;
    public static final int XGridFromatMGRS3 = 3;
    public static final int XGridFromatUTMB = 5;
    public static final int XGridFromatUTM = 4;
    public static final int XGridFromatOSNG = 6;

    public static final int XExportURLFormatGoogleMaps = 0;
    public static final int XExportURLFormatGoogleEarth = 1;
    public static final int XExportURLFormatYandexMaps = 2;
    public static final int XExportURLFormatTomTomNavigate = 3;
    public static final int XExportURLFormatTomTomShow = 4;
    public static final int XExportURLFormatNavigon = 5;
    public static final int XExportURLFormatWaze = 6;

    public static final int XSmallerFormat_M = 0;
    public static final int XSmallerFormatYD = 1;
    public static final int XSmallerFormatYF = 2;
    public static final int XSmallerFormatXKM = 3;
    public static final int XSmallerFormatRD = 4;
    public static final int XSmallerFormatCH = 5;
    public static final int XSmallerFormatFR = 6;
    public static final int XSmallerFormatMI = 7;
    public static final int XSmallerFormatKT = 8;
    public static final int XSmallerFormatXFT = 9;
    public static final int XSmallerFormatXYD = 10;
    public static final int XSmallerFormatXMI = 11;
    public static final int XSmallerFormatXKT = 12;
    public static final int XSmallerFormatFT = 0;
    public static final int XSmallerFormatKM = 1;
    public static final int XSmallerFormatX_M = 2;
    public static final int XSmallerFormatSF = 3;

    public static final int XVerticalSpeedTypeKts = 0;
    public static final int XVerticalSpeedTypeKtsHidden = 1;
    public static final int XVerticalSpeedTypeFPS = 2;
    public static final int XVerticalSpeedTypeFPSHidden = 3;
    public static final int XVerticalSpeedTypeFPM = 4;
    public static final int XVerticalSpeedTypeFPMHidden = 5;
    public static final int XVerticalSpeedTypeMPS = 6;
    public static final int XVerticalSpeedTypeMPSHidden = 7;

    public static final int XHUDColorWhite = 0;
    public static final int XHUDColorRed = 1;
    public static final int XHUDColorGreen = 2;
    public static final int XHUDColorCyan = 3;
    public static final int XHUDColorYellow = 4;
    public static final int XHUDColorOrange = 5;
    public static final int XHUDColorBlack = 6;

    public static final int XHUDColorRedX = 7;
    public static final int XHUDColorGreenX = 8;
    public static final int XHUDColorCyanX = 9;
    public static final int XHUDColorYellowX = 10;
    public static final int XHUDColorOrangeX = 11;
    public static final int XHUDColorBlackX = 12;

    public static final int XCompassShaderNone = 0;
    public static final int XCompassShaderBlack = 1;
    public static final int XCompassShaderWhite = 2;
    public static final int XCompassShaderBlackPlus = 3;
    public static final int XCompassShaderWhitePlus = 4;
    public static final int XCompassShaderBlackWire = 5;
    public static final int XCompassShaderWhiteWire = 6;

    public static final int XCompassShaderMap = 7;
    public static final int XCompassShaderMapBlack = 8;
    public static final int XCompassShaderMapWhite = 9;
    public static final int XCompassShaderMapBlackPlus = 10;
    public static final int XCompassShaderMapWhitePlus = 11;
    public static final int XCompassShaderMapBlackWire = 12;
    public static final int XCompassShaderMapWhiteWire = 13;

    public static final int XUnitTypeMeters = 0;
    public static final int XUnitTypeMiles = 1;
    public static final int XUnitTypeNauticalMiles = 2;

    private static final int UI_OPTIONS_N = View.SYSTEM_UI_FLAG_IMMERSIVE;
    private static final int UI_OPTIONS = UI_OPTIONS_N | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    public static final int UIDeviceOrientationUnknown = 0;
    public static final int UIDeviceOrientationPortrait = 1;
    public static final int UIDeviceOrientationPortraitUpsideDown = 2;
    public static final int UIDeviceOrientationLandscapeLeft = 3;
    public static final int UIDeviceOrientationLandscapeRight = 4;
    public static final int UIDeviceOrientationFaceUp = 5;
    public static final int UIDeviceOrientationFaceDown = 6;

    private static final int X_VSUNITS = 0;
    private static final boolean X_ASK_NAMES = true;
    private static final boolean X_NO_CAMERA_PRO = false;
    public static final boolean X_NO_CAMERA_LITE = true;
    public static final boolean X_RANGEFINDER_LITE = false;
    private static final boolean X_RANGEFINDER_PRO = true;

    private static final int X_EFFECTS_PRO = 0;
    private static final int X_EFFECTS_LITE = 2;

    public static final int X_EFFECTS_OPACITY_LITE = 33;
    private static final int X_EFFECTS_OPACITY_PRO = 100;

    private static final int X_SHADER_PRO = 1;
    private static final int X_SHADER_LITE = 3;

    private static final boolean X_GYRO = true;

    private static final int X_HUD_PRO = XHUDColorCyan;
    private static final int X_HUD_LITE = XHUDColorWhite;

    private static final int X_MODE = 0;
    private static final boolean X_AUTOMODE = true;
    private static final boolean X_HIDE_NAVIGATION = false;
    private static final boolean X_MAP = false;
    private static final boolean X_MAP_PIN = true;
    private static final boolean X_SHOW_POIS = true;
    private static final int X_MAP_SOURCE = 0;
    private static final int X_MAP_TYPE_GOOGLE = 4;
    private static final int X_MAP_TYPE_OSM = 1;
    private static final int X_MAP_TYPE_OCM = 1;
    private static final int X_MAP_TYPE_CTUSGS = 1;
    private static final int X_MAP_TYPE_HMCOSM = 1;

    private static final boolean X_CROSSHAIR = false;

    private static final boolean X_WING = true;

    private static final boolean X_SPECTRAL = true;

    private static final boolean X_POLAR = true;

    private static final boolean X_STARS = true;

    private static final boolean X_ELEVATIONS = false;
    private static final boolean X_ALTITUDES = false;
    private static final boolean X_BEEP = true;
    private static final boolean X_BIG = true;

    private static final boolean X_FAST_SHARING = true;


    private static final boolean X_CLASSIC = true;

    private static final boolean X_MGRS = true;
    private static final int X_GRID = XGridFromatMGRS;
    private static final int X_URL = XExportURLFormatGoogleMaps;

    private static final int X_GEO = XGeoFormatDMSH;

    private static final boolean X_MILSPEC = true;

    private static final boolean X_PRECISE = true;

    private static final boolean X_NAUTICAL = false;
    private static final boolean X_METRIC = false;
    private static final int X_SMALLER_US = XSmallerFormatFT;
    private static final int X_SMALLER = XSmallerFormat_M;

    private static final boolean X_RHUMBLINE = false;
    private static final boolean X_DESTINATIONS = true;

    private static final int X_RANGE_MAX = 999;
    private static final boolean X_UPGRADED = false;
    private static final boolean X_MAGNETIC = false;
    private static final boolean X_SHOW_DECL = true;
    private static final boolean X_SHOW_TIME = true;

    private static final int[] navigationBarColors = {
            0xFF171717,
            0xFF180505,
            0xFF001700,
            0xFF061118,
            0xFF171700,
            0xFF181000,
            0xFFE7E7E7,
            0xFF180505,
            0xFF001700,
            0xFF061118,
            0xFF171700,
            0xFF181000,
            0xFFE7E7E7,
    };

    private static final int[] masterColors = {
            0xFFFFFFFF,
            0xFFFF0000,
            0xFF00FF00,
            0xFF00FFFF,
            0xFFFFFF00,
            0xFFF7941D,
            0xFF000000,

            0xFFFF5555,
            0xFF77FF77,
            0xFF77FFFF,
            0xFFFFFF77,
            0xFFFBAF5D,
            0xFF555555,
    };

    private static final int[] shadowColors = {
            0x00000000,
            0x00000000,
            0x00000000,
            0xFF000000,
            0xFFFFFFFF,
            0xFF000000,
            0xFFFFFFFF,
    };

    private static final int[] compassColors = {
            0x00000000,
            0xcc000000,
            0xccffffff,

            0xcc000000,
            0xccffffff,

            0x00000000,
            0x00000000,
    };

    private static final int[] poiBgColors = {
            0x00000000,
            0x60000000,
            0x30ffffff,

            0x60000000,
            0x30ffffff,

            0x60000000,
            0x30ffffff,
    };

    public static int hud;
    public static int effects;
    public static int effectsOpacity;
    public static boolean nocamera;
    public static boolean rangefinder;
    public static boolean upgraded;

    public static int shader;

    public static boolean gyro;
    public static int orientation;


    public static boolean crosshair;
    public static boolean wing;
    public static boolean spectral;
    public static boolean polar;
    public static boolean stars;
    public static boolean mapPin;
    public static boolean showpois;
    public static boolean classic;
    public static boolean showtime;
    public static boolean showdecl;
    public static boolean precise;
    public static boolean magnetic;
    public static int units;

    public static int vsUnits;
    private static boolean nautical;
    private static boolean metric;
    public static boolean milspec;
    public static char smaller;
    public static char smaller_us;

    public static int geo;
    public static int grid;
    public static boolean mgrs;
    public static int url;

    public static boolean elevations;
    public static boolean altitudes;
    public static boolean beep;
    public static boolean big;
    public static boolean fastsharing;
    public static boolean asknames;
    public static int rangeMax;
    public static boolean rhumblines;
    public static boolean destinations;

    public static boolean map;
    public static int mapSource;
    public static int mapTypeGoogle;
    public static int mapTypeOSM;
    public static int mapTypeOCM;
    public static int mapTypeCTUSGS;
    public static int mapTypeHMCOSM;

    public static int mode;
    public static boolean automode;
    public static boolean hideNavigation;

    private static XPoisDB pois;

    public static XPoisDB pois(Context context) {
        if (pois == null) {
            pois = XPoisDB.pois(context);
        }
        return pois;
    }

    private static void updateUnits() {
        if (nautical) {
            units = XUnitTypeNauticalMiles;
        } else if (metric) {
            units = XUnitTypeMeters;
        } else {
            units = XUnitTypeMiles;
        }
    }

    public static boolean metric() {
        return metric;
    }

    public static void setMetric(boolean m) {
        if(metric == m) {
            return;
        }
        metric = m;
        updateUnits();
    }

    public static boolean nautical() {
        return nautical;
    }

    public static void setNautical(boolean m) {
        if(nautical == m) {
            return;
        }
        nautical = m;
        updateUnits();
    }

    public static void setMapType(int mapType) {
        switch (mapSource) {
            case 1:
                mapTypeOSM = mapType;
                break;
            case 2:
                mapTypeOCM = mapType;
                break;
            case 3:
                mapTypeCTUSGS = mapType;
                break;
            case 4:
                mapTypeHMCOSM = mapType;
                break;
            default:
                mapTypeGoogle = mapType;
                break;
        }
    }

    public static int mapType() {
        switch (mapSource) {
            case 1:
                return mapTypeOSM;
            case 2:
                return mapTypeOCM;
            case 3:
                return mapTypeCTUSGS;
            case 4:
                return mapTypeHMCOSM;
            default:
                return mapTypeGoogle;
        }
    }

    private static void resetCalibrationForOrientation(Context context, int loc) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.remove(String.format(Locale.US, "calibration.%d.set", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m11", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m12", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m13", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m21", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m22", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m23", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m31", loc));
        e.remove(String.format(Locale.US, "calibration.%d.m32", loc));
        e.remove(String.format(Locale.US,"calibration.%d.m33", loc));
        e.commit();
    }

    private static void resetCalibration(Context context) {
        resetCalibrationForOrientation(context, 0);
    }

    private static void resetETC(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();

        e.remove("edit.track");
        e.remove("edit.primary");
        e.remove("edit.big");
        e.remove("edit.mils");

        e.remove("calc.ua");
        e.remove("calc.us");
        e.remove("calc.uf");
        e.remove("calc.fu");

        e.remove("calc.pa");
        e.remove("calc.pd");

        e.remove("calc.m");
        e.remove("calc.a");
        e.remove("calc.d");
        e.remove("calc.s");

        resetCalibration(context);

        e.remove("conv.f.fmt");
        e.remove("conv.f.loc");
        e.remove("conv.f.lat");
        e.remove("conv.f.lon");

        e.remove("conv.t.fmt");
        e.remove("conv.t.loc");
        e.remove("conv.t.lat");
        e.remove("conv.t.lon");

        e.remove("conv.o.aut");

        e.remove("warning.camera");
        e.remove("warning.map");
        e.remove("warning.map.offline");
        e.remove("warning.map.sizes");
        e.remove("warning.mode.car");
        e.remove("warning.mode.hand");
        e.remove("warning.mode.gyro");

        e.remove("import.pasteboard.hash");
        e.remove("settings.metric.last");
        e.remove("settings.vsunits.override");
        e.remove("settings.metric.override");

        e.commit();
    }

    private static boolean isMetricSystemUsing() {
        String countryCode = Locale.getDefault().getCountry();
        SGLog.d("Settings countryCode: " + countryCode);

        if ("US".equals(countryCode)) {
            return false;
        }
        if ("LR".equals(countryCode)) {
            return false;
        }
        if ("MM".equals(countryCode)) {
            return false;
        }
        return true;
    }

    private static boolean detectMetricSystem(Context context) {
        metric = isMetricSystemUsing();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("settings.metric.last", metric ? 1: 0);
        e.commit();

        if (metric) {
            vsUnits = XVerticalSpeedTypeMPS;
        } else {
            vsUnits = XVerticalSpeedTypeKts;
        }
        return true;
    }


    private static boolean updateMetricSystem(Context context, SharedPreferences.Editor e) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int override = preferences.getInt("settings.metric.override", -1);
        if (override >= 0) {
            return false;
        }
        int last = preferences.getInt("settings.metric.last", -1);
        int current = isMetricSystemUsing() ? 1 : 0;
        if (last < 0 || current == last) {
            return false;
        }
        metric = current != 0;
        e.putInt("settings.metric.last", current);
        e.commit();

        override = preferences.getInt("settings.vsunits.override", -1);
        if (override < 0) {
            if (metric) {
                vsUnits = XVerticalSpeedTypeMPS;
            } else {
                vsUnits = XVerticalSpeedTypeKts;
            }
        }
        return  true;
    }


    public static void metricOverride(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("settings.metric.override", 1);
        e.commit();
    }

    public static boolean metricOverridden(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int override = preferences.getInt("settings.metric.override", -1);
        return override >= 0;
    }

    public static void vsUnitsOverride(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("settings.vsunits.override", 1);
        e.commit();
    }

    public static boolean vsUnitsOverridden(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int override = preferences.getInt("settings.vsunits.override", -1);
        return override >= 0;
    }


    public static void setLiteSettings(Context context) {
        SGLog.d("setLiteSettings");
        upgraded = false;
        rangefinder = false;
        effectsOpacity = X_EFFECTS_OPACITY_LITE;
        nocamera = true;
        hud = X_HUD_LITE;
        effects = X_EFFECTS_LITE;
        shader = X_SHADER_LITE;
        save(context);
    }

    public static void setProSettings(Context context) {
        SGLog.d("setProSettings");
        upgraded = true;
        rangefinder = true;
        effectsOpacity = X_EFFECTS_OPACITY_PRO;
        nocamera = X_NO_CAMERA_PRO;
        hud = X_HUD_PRO;
        effects = X_EFFECTS_PRO;
        shader = X_SHADER_PRO;
        save(context);
    }

    public static void reset(Context context) {
        SGLog.d("Settings reset");

        hud = upgraded ? X_HUD_PRO : X_HUD_LITE;
        effects = upgraded ? X_EFFECTS_PRO : X_EFFECTS_LITE;
        shader = upgraded ? X_SHADER_PRO : X_SHADER_LITE;
        rangefinder = (upgraded ? X_RANGEFINDER_PRO : X_RANGEFINDER_LITE);
        effectsOpacity = upgraded ? X_EFFECTS_OPACITY_PRO : X_EFFECTS_OPACITY_LITE;
        nocamera = upgraded ? X_NO_CAMERA_PRO : X_NO_CAMERA_LITE;
        classic = X_CLASSIC;
        magnetic = X_MAGNETIC;
        showdecl = X_SHOW_DECL;
        gyro = X_GYRO;
        precise = X_PRECISE;

        metric = X_METRIC;
        nautical = X_NAUTICAL;
        updateUnits();

        vsUnits = X_VSUNITS;
        milspec = X_MILSPEC;
        smaller = X_SMALLER;
        smaller_us = X_SMALLER_US;
        geo = X_GEO;
        grid = X_GRID;
        mgrs = X_MGRS;
        url = X_URL;

        asknames = X_ASK_NAMES;
        fastsharing = X_FAST_SHARING;
        stars = X_STARS;
        polar = X_POLAR;
        spectral = X_SPECTRAL;
        big = X_BIG;
        beep = X_BEEP;
        altitudes = X_ALTITUDES;
        elevations = X_ELEVATIONS;
        rangeMax = X_RANGE_MAX;

        destinations = X_DESTINATIONS;
        rhumblines = X_RHUMBLINE;

        wing = X_WING;
        crosshair = X_CROSSHAIR;
        showtime = X_SHOW_TIME;
        map = X_MAP;
        mapPin = X_MAP_PIN;
        showpois = X_SHOW_POIS;
        mapSource = X_MAP_SOURCE;
        mapTypeGoogle = X_MAP_TYPE_GOOGLE;
        mapTypeOSM = X_MAP_TYPE_OSM;
        mapTypeOCM = X_MAP_TYPE_OCM;
        mapTypeCTUSGS = X_MAP_TYPE_CTUSGS;
        mapTypeHMCOSM = X_MAP_TYPE_HMCOSM;


        mode = X_MODE;
        automode = X_AUTOMODE;
        hideNavigation = X_HIDE_NAVIGATION;
        resetETC(context);
        detectMetricSystem(context);
        updateUnits();

        save(context);
    }

    public static void load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        upgraded = preferences.getBoolean("upgraded", X_UPGRADED);
        hud = upgraded ? preferences.getInt("eventController", X_HUD_PRO) : X_HUD_LITE;
        effects = upgraded ? preferences.getInt("effects", X_EFFECTS_PRO) : X_EFFECTS_LITE;
        shader = upgraded ? preferences.getInt("shader", X_SHADER_PRO) : X_SHADER_LITE;
        rangefinder = upgraded ? preferences.getBoolean("rangefinder", X_RANGEFINDER_PRO) : X_RANGEFINDER_LITE;
        effectsOpacity = upgraded ? preferences.getInt("effectsOpacity", X_EFFECTS_OPACITY_PRO) : X_EFFECTS_OPACITY_LITE;
        nocamera = upgraded ? preferences.getBoolean("nocamera", X_NO_CAMERA_PRO) : X_NO_CAMERA_LITE;
        classic = preferences.getBoolean("classic", X_CLASSIC);
        magnetic = preferences.getBoolean("magnetic", X_MAGNETIC);
        showdecl = preferences.getBoolean("showdecl", X_SHOW_DECL);
        gyro = preferences.getBoolean("gyro", X_GYRO);
        precise = preferences.getBoolean("precise", X_PRECISE);

        metric = preferences.getBoolean("metric", X_METRIC);
        nautical = preferences.getBoolean("nautical", X_NAUTICAL);
        updateUnits();

        vsUnits = preferences.getInt("vsUnits", X_VSUNITS);
        milspec = preferences.getBoolean("milspec", X_MILSPEC);
        smaller = (char)preferences.getInt("smaller", X_SMALLER);
        smaller_us = (char)preferences.getInt("smaller_us", X_SMALLER_US);
        geo = preferences.getInt("geo", X_GEO);
        grid = preferences.getInt("grid", X_GRID);
        mgrs = preferences.getBoolean("mgrs", X_MGRS);
        url = preferences.getInt("url", X_URL);

        destinations = preferences.getBoolean("destinations", X_DESTINATIONS);
        rangeMax = preferences.getInt("rangeMax", X_RANGE_MAX);
        rhumblines = preferences.getBoolean("rhumblines", X_RHUMBLINE);

        asknames = preferences.getBoolean("asknames", X_ASK_NAMES);
        fastsharing = preferences.getBoolean("fastsharing", X_FAST_SHARING);
        big = preferences.getBoolean("big", X_BIG);
        beep = preferences.getBoolean("beep", X_BEEP);

        elevations = preferences.getBoolean("elevations", X_ELEVATIONS);
        altitudes = preferences.getBoolean("altitudes", X_ALTITUDES);

        stars = preferences.getBoolean("stars", X_STARS);
        polar = preferences.getBoolean("polar", X_POLAR);
        spectral = preferences.getBoolean("spectral", X_SPECTRAL);
        wing = preferences.getBoolean("wing", X_WING);
        crosshair = preferences.getBoolean("crosshair", X_CROSSHAIR);
        showtime = preferences.getBoolean("showtime", X_SHOW_TIME);
        map = preferences.getBoolean("map", X_MAP);
        mapPin = preferences.getBoolean("mapPin", X_MAP_PIN);
        showpois = preferences.getBoolean("showpois", X_SHOW_POIS);
        mapSource = preferences.getInt("mapSource", X_MAP_SOURCE);
        mapTypeGoogle = preferences.getInt("mapTypeGoogle", X_MAP_TYPE_GOOGLE);
        mapTypeOSM = preferences.getInt("mapTypeOSM", X_MAP_TYPE_OSM);
        mapTypeOCM = preferences.getInt("mapTypeOCM", X_MAP_TYPE_OCM);
        mapTypeCTUSGS = preferences.getInt("mapTypeCTUSGS", X_MAP_TYPE_CTUSGS);
        mapTypeHMCOSM = preferences.getInt("mapTypeHMCOSM", X_MAP_TYPE_HMCOSM);

        mode = preferences.getInt("mode", X_MODE);
        automode = preferences.getBoolean("automode", X_AUTOMODE);
        hideNavigation = preferences.getBoolean("hideNavigation", X_HIDE_NAVIGATION);

        if (rangeMax == 0) {
            rangeMax = 999;
        }

        if (mode == XOrientationModeGyro && !SGDeviceInfo.hasGyroscope()) {
            mode = XOrientationModeAuto;
        }

        boolean needToCommit = false;

        SharedPreferences.Editor e = preferences.edit();
        needToCommit = updateMetricSystem(context, e);

        String version = preferences.getString("version", null);
        int buildVersion = preferences.getInt("buildVersion", 0);
        SGLog.d("Previous app version name: " + version);
        SGLog.d("Previous app version: " + buildVersion);
        if (version == null && buildVersion == 0) {
            reset(context);
        }

        final String appVersion = "3.9.9";
        final int newVersion = 43;
        SGLog.d("Current app version name: " + appVersion);
        SGLog.d("Current app version: " + newVersion);
        if (newVersion != buildVersion) {
            if (buildVersion == 0) {
                if (mapSource == 1 || mapSource == 2) {
                    SGLog.d("Reset mapSource to Google");
                    mapSource = 0;
                    e.putInt("mapSource", mapSource);
                }
            }

            SGLog.d("Settings save new version");
            e.putString("version", appVersion);
            e.putInt("buildVersion", newVersion);
            needToCommit = true;
        }
        if (needToCommit) {
            e.commit();
        }
        pois(context);
    }

    public static void save(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("eventController", hud);
        e.putInt("effects", effects);
        e.putInt("shader", shader);
        e.putBoolean("classic", classic);
        e.putBoolean("magnetic", magnetic);
        e.putBoolean("showdecl", showdecl);
        e.putBoolean("gyro", gyro);
        e.putBoolean("precise", precise);

        e.putBoolean("metric", metric);
        e.putBoolean("nautical", nautical);

        e.putInt("vsUnits", vsUnits);
        e.putBoolean("milspec", milspec);
        e.putInt("smaller", smaller);
        e.putInt("smaller_us", smaller_us);
        e.putInt("geo", geo);
        e.putInt("grid", grid);
        e.putBoolean("mgrs", mgrs);
        e.putInt("url", url);

        e.putBoolean("destinations", destinations);
        e.putInt("rangeMax", rangeMax);
        e.putBoolean("rhumblines", rhumblines);

        e.putBoolean("asknames", asknames);
        e.putBoolean("fastsharing", fastsharing);
        e.putBoolean("big", big);
        e.putBoolean("beep", beep);

        e.putBoolean("altitudes", altitudes);
        e.putBoolean("elevations", elevations);

        e.putBoolean("stars", stars);
        e.putBoolean("polar", polar);
        e.putBoolean("spectral", spectral);
        e.putBoolean("wing", wing);
        e.putBoolean("crosshair", crosshair);
        e.putBoolean("rangefinder", rangefinder);
        e.putBoolean("showtime", showtime);
        e.putInt("effectsOpacity", effectsOpacity);
        e.putBoolean("nocamera", nocamera);

        e.putBoolean("map", map);
        e.putBoolean("mapPin", mapPin);
        e.putBoolean("showpois", showpois);
        e.putInt("mapSource", mapSource);
        e.putInt("mapTypeGoogle", mapTypeGoogle);
        e.putInt("mapTypeOSM", mapTypeOSM);
        e.putInt("mapTypeOCM", mapTypeOCM);
        e.putInt("mapTypeCTUSGS", mapTypeCTUSGS);
        e.putInt("mapTypeHMCOSM", mapTypeHMCOSM);

        e.putInt("mode", mode);
        e.putBoolean("automode", automode);
        e.putBoolean("hideNavigation", hideNavigation);

        e.putBoolean("upgraded", upgraded);

        e.commit();
    }

    public static boolean navigationVisible() {
        return SGDeviceInfo.hasNavBar() && !hideNavigation;
    }


    public static int uiOptions() {
        return navigationVisible() ? UI_OPTIONS_N : UI_OPTIONS;
    }

    @SuppressLint("NewApi")
    public static boolean copyTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return false;
        }
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    @SuppressLint("NewApi")
    public static String getTextFromClipboard(Context context) {
        String text = null;
        ClipboardManager clipboard  = (ClipboardManager) context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }

        ClipDescription description = clipboard.getPrimaryClipDescription();
        ClipData data = clipboard.getPrimaryClip();
        if (data == null || description == null) {
            return null;
        }
        boolean plain = description.hasMimeType("text/plain");
        boolean html = description.hasMimeType("text/html");
        if(plain || html) {
            ClipData.Item item = data.getItemAt(0);
            CharSequence charSequence = item.getText();
            if (charSequence != null) {
                text = String.valueOf(charSequence).trim();
            } else {
                Uri uri = item.getUri();
                if (uri != null) {
                    text = uri.toString();
                }
            }
            return text;
        } else {
            return null;
        }
    }

    public static boolean clipboardContainsBearingInfo(Context context) {
        String text = getTextFromClipboard(context);
        if(text == null) {
            return false;
        } else if (text.startsWith("bearing: ")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean clipboardContainsCoordinateInfo(Context context) {
        String text = getTextFromClipboard(context);
        if(text == null) {
            return false;
        } else {
            if (text.startsWith("location: ")) {
	            return true;
            } else {
	            DoubleContaner la = new DoubleContaner();
                DoubleContaner lo = new DoubleContaner();

                if(gps.gps_parse_spyglass_location(text) != null) {
                    return true;
                }
                if (gps.gps_parse_everything(text, la, lo)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean clipboardContainsStarInfo(Context context) {
        String text = getTextFromClipboard(context);
        if(text == null) {
            return false;
        } else if (text.startsWith("star: ")) {
            return true;
        } else {
            return false;
        }
    }

    public static void saveGpsHash(Context context, String text) {
        long hash = gps.gps_hash(text);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = preferences.edit();
        e.putLong("import.pasteboard.hash", hash);
        e.commit();
    }

    public static Long getGpsHash(Context context) {
        Long l = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.contains("import.pasteboard.hash")) {
            l = preferences.getLong("import.pasteboard.hash", 0);
        }
        return l;
    }

    // 1 = metric, 0 = imperial
    public static char units_system() {
        if (!nautical) {
            if (metric) {
                return '\u0001';
            }
        }
        return '\0';
    }


    public static char units_format() {
        if (!nautical) {
            if (metric) {
                return smaller;
            }
        }
        return smaller_us;
    }


    public static String format_distance(double km) {
        switch (units) {
        case XUnitTypeNauticalMiles:
            double n = km / 1.853184;
            if (1.0 <= n && smaller_us != XSmallerFormatXKT) {
                return gps.distance_to_units_string(km, '\0', (char) XSmallerFormatKT);
            } else {
                return gps.distance_to_units_string(km, '\0', smaller_us);
            }
        case XUnitTypeMiles:
            double m = km / 1.609344;
            if (1.0 <= m && smaller_us != XSmallerFormatXMI) {
                return gps.distance_to_units_string(km, '\0', (char) XSmallerFormatMI);
            } else {
                return gps.distance_to_units_string(km, '\0', smaller_us);
            }
        case XUnitTypeMeters:
            default:
            if (1.0 <= km && smaller != XSmallerFormatXKM) {
                return gps.distance_to_units_string(km, '\u0001', (char) XSmallerFormatKM);
            } else {
                return gps.distance_to_units_string(km, '\u0001', smaller);
            }
        }
    }


    public static int colorMaster() {
        if (upgraded) {
            boolean night = effects == XEffectsTypeBlack
                    || effects == XEffectsTypeInterlacedBlack
                    || effects == XEffectsTypeNone
                    || effectsOpacity < 20;
            if (night) {
                if (!map) {
                    if (nocamera) {
                        if (hud == XHUDColorBlack) {
                            return masterColors[XHUDColorBlackX];
                        }
                    }
                }
            }
            return masterColors[hud];
        } else {
            return masterColors[XHUDColorWhite];
        }
    }

    public static int colorShadow() {
        return upgraded ? shadowColors[shader] : shadowColors[XCompassShaderBlackPlus];
    }

    public static int colorCompass() {
        return upgraded ? compassColors[shader] : compassColors[XCompassShaderBlackPlus];
    }

    public static int colorPoiBg() {
        return upgraded ? poiBgColors[shader] : poiBgColors[XCompassShaderBlackPlus];
    }

    public static int colorNavigationBar() {
        if (upgraded) {
            switch (effects) {
            case XEffectsTypeTerminator:
            case XEffectsTypeInterlacedTerminator:
                return 0xFF180505;
            case XEffectsTypeNightVision:
            case XEffectsTypeInterlacedNightVision:
                return 0xFF001700;
            case XEffectsTypeSpectrum:
            case XEffectsTypeInterlacedSpectrum:
                return 0xFF061118;
            case XEffectsTypeYellow:
            case XEffectsTypeInterlacedYellow:
                return 0xFF171700;
            case XEffectsTypeBlack:
            case XEffectsTypeInterlacedBlack:
                return 0xFF171717;
            default:
                return navigationBarColors[hud];
            }
        } else {
            return navigationBarColors[XHUDColorWhite];
        }
    }

    public static int mapTint() {
        int effect = upgraded ? effects : XEffectsTypeNightVision;
        int master = upgraded ? hud : XHUDColorWhite;
        int tint = 0;
        switch (effect) {
        case XEffectsTypeTerminator:
        case XEffectsTypeInterlacedTerminator:
            tint = 0xFFFF3333;
            break;
        case XEffectsTypeNightVision:
        case XEffectsTypeInterlacedNightVision:
            tint = 0xFF00EE00;
            break;
        case XEffectsTypeSpectrum:
        case XEffectsTypeInterlacedSpectrum:
            tint = 0xFF3DAEFF;
            break;
        case XEffectsTypeYellow:
        case XEffectsTypeInterlacedYellow:
            tint = 0xFFEEEE00;
            break;
        case XEffectsTypeBlack:
        case XEffectsTypeInterlacedBlack:
            tint = 0xFFEEEEEE;
            break;
        case XEffectsTypeNone:
            switch (master) {
            case XHUDColorWhite:
                tint = 0xFFEEEEEE;
                break;
            case XHUDColorRed:
            case XHUDColorRedX:
                tint = 0xFFFF3333;
                break;
            case XHUDColorGreen:
            case XHUDColorGreenX:
                tint = 0xFF00EE00;
                break;
            case XHUDColorCyan:
            case XHUDColorCyanX:
                tint = 0xFF3DAEFF;
                break;
            case XHUDColorYellow:
            case XHUDColorYellowX:
                tint = 0xFFEEEE00;
                break;
            case XHUDColorOrange:
            case XHUDColorOrangeX:
                tint = 0xFFFFAA00;
                break;
            case XHUDColorBlack:
            case XHUDColorBlackX:
                break;
            default:
                tint = 0xFF000000;
                break;
            }
            break;
        default:
            tint = 0xFF000000;
            break;
        }
        // darken the tint for map sources 2 and 3
        if (mapSource == 2 && tint != 0) {
            tint = Color.rgb((int)(0.75f * Color.red(tint)), (int)(0.75f * Color.green(tint)), (int)(0.75f * Color.blue(tint)));
        }
        if (mapSource == 3 && tint != 0) {
            tint = Color.rgb((int)(0.55f * Color.red(tint)), (int)(0.55f * Color.green(tint)), (int)(0.55f * Color.blue(tint)));
        }
        return tint;
    }

}
