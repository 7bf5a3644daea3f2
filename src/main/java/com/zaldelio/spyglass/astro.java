/*
 * Computes where the Sun, the Moon or a catalogue star appears in the sky, and reads and writes
 * right ascension and declination as text. Time enters as days since J2000, which
 * astro_julian_centuries turns into the t that most methods take. Pairs of results come back
 * through DoubleContaner out-parameters. The nutation method's dPsi and dEps feed the RA/Dec
 * nutation, and dPsi also feeds the sidereal time in the horizontal conversion, where epsTrue is
 * the obliquity after nutation. The three text parsers share one pattern and return -1e10 for text
 * they cannot read.
 */
package com.zaldelio.spyglass;

import com.zaldelio.spyglass.contaners.DoubleContaner;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Sky positions (Meeus' low-precision formulas) and RA/Dec text; angles in degrees, t in Julian centuries from J2000.
public class astro {

    private static double sind(double d) { return Math.sin(Math.toRadians(d)); }
    private static double cosd(double d) { return Math.cos(Math.toRadians(d)); }
    /**
     * Java's % keeps the sign of the dividend, so -30 % 360 is -30, which is then lifted to 330.
     */
    private static double mod360(double d) { d %= 360.0; return d < 0 ? d + 360.0 : d; }

    /**
     * At 2000-01-01 12:00 UTC the clock reads 946728000000 ms, which is 10957.5 days; adding
     * 2440587.5 gives JD 2451545.0, so the result is 0.
     */
    public static double astro_current_julian_days_since_j2000() {
        // Unix epoch is JD 2440587.5; UTC stands in for both UT1 and TT
        return System.currentTimeMillis() / 86400000.0 + 2440587.5 - 2451545.0;
    }

    /**
     * A Julian century is 36525 days; for example, 3652.5 days gives t = 0.1.
     */
    public static double astro_julian_centuries(double days) {
        return days / 36525.0;
    }

    // Meeus 22.2
    public static double astro_mean_ecliptic_obliquity_since_j2000(double t) {
        // At t = 0 this is 23 + 26/60 + 21.448/3600 ≈ 23.439291°.
        return 23.0 + 26.0 / 60.0 + (21.448 - 46.8150 * t - 0.00059 * t * t + 0.001813 * t * t * t) / 3600.0;
    }

    // Meeus ch. 22, 0.5" terms: Δψ into dPsi, Δε into dEps
    public static void astro_nutation_in_longitude_and_obliquity_since_j2000(double t, DoubleContaner dPsi, DoubleContaner dEps) {
        // These are the Moon's ascending node, the Sun's mean longitude and the Moon's mean
        // longitude, left unreduced because sind and cosd accept any angle.
        double om = 125.04452 - 1934.136261 * t;
        double l = 280.4665 + 36000.7698 * t;
        double lm = 218.3165 + 481267.8813 * t;
        dPsi.value = (-17.20 * sind(om) - 1.32 * sind(2 * l) - 0.23 * sind(2 * lm) + 0.21 * sind(2 * om)) / 3600.0;
        dEps.value = (9.20 * cosd(om) + 0.57 * cosd(2 * l) + 0.10 * cosd(2 * lm) - 0.09 * cosd(2 * om)) / 3600.0;
    }

    // pmRa is μα* (already times cos δ), both in degrees per year
    public static void astro_apply_equatorial_proper_motion_since_j2000(double t, double ra, double dec, double pmRa, double pmDec,
                                                                        DoubleContaner ra2, DoubleContaner dec2) {
        // t is in centuries, so t = 0.25 means 25 years of motion. Dividing by cos δ turns μα*
        // back into a change of RA, and this grows without bound near the poles.
        double years = 100.0 * t;
        ra2.value = mod360(ra + pmRa * years / cosd(dec));
        dec2.value = dec + pmDec * years;
    }

    // Meeus 21.2-21.4, from J2000 to the mean equinox of date
    public static void astro_apply_equatorial_precession_since_j2000(double t, double ra, double dec, DoubleContaner ra2, DoubleContaner dec2) {
        // The three precession angles come out in arcseconds and are divided by 3600 to give
        // degrees.
        double zeta = (2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) / 3600.0;
        double z = (2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) / 3600.0;
        double theta = (2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) / 3600.0;
        double a = cosd(dec) * sind(ra + zeta);
        double b = cosd(theta) * cosd(dec) * cosd(ra + zeta) - sind(theta) * sind(dec);
        double c = sind(theta) * cosd(dec) * cosd(ra + zeta) + cosd(theta) * sind(dec);
        ra2.value = mod360(Math.toDegrees(Math.atan2(a, b)) + z);
        // Taking atan2 of c against the horizontal component keeps declination accurate near ±90°,
        // where asin loses precision.
        dec2.value = Math.toDegrees(Math.atan2(c, Math.sqrt(a * a + b * b)));
    }

    // Meeus 23.1
    public static void astro_nutation_in_right_ascension_and_declination_since_j2000(double eps, double dEps, double dPsi, double ra, double dec,
                                                                                     DoubleContaner dRa, DoubleContaner dDec) {
        // The results are in degrees because dPsi and dEps are. At dec = ±90° the tangent is
        // infinite.
        double tanDec = Math.tan(Math.toRadians(dec));
        dRa.value = (cosd(eps) + sind(eps) * sind(ra) * tanDec) * dPsi - cosd(ra) * tanDec * dEps;
        dDec.value = sind(eps) * cosd(ra) * dPsi + sind(ra) * dEps;
    }

    // constant of aberration κ, Earth's orbit eccentricity e and perihelion longitude π (Meeus ch. 23)
    private static final double KAPPA = 20.49552 / 3600.0;
    private static double eccentricity(double t) { return 0.016708634 - 0.000042037 * t - 0.0000001267 * t * t; }
    private static double perihelion(double t) { return 102.93735 + 1.71946 * t + 0.00046 * t * t; }

    /**
     * m is the Sun's mean anomaly and c the equation of the centre, and adding c to the mean
     * longitude gives the true longitude.
     */
    private static double sun_true_longitude(double t) {
        double m = 357.52911 + 35999.05029 * t - 0.0001537 * t * t;
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * sind(m) + (0.019993 - 0.000101 * t) * sind(2 * m) + 0.000289 * sind(3 * m);
        return mod360(280.46646 + 36000.76983 * t + 0.0003032 * t * t + c);
    }

    // Meeus 23.3
    public static void astro_equatorial_aberration_since_j2000(double t, double eps, double ra, double dec, DoubleContaner dRa, DoubleContaner dDec) {
        // KAPPA is in degrees, so both results are too. dRa divides by cos δ and so is unbounded
        // at the poles.
        double sun = sun_true_longitude(t), e = eccentricity(t), p = perihelion(t);
        double ce = cosd(eps), ca = cosd(ra), sa = sind(ra), cd = cosd(dec), sd = sind(dec);
        double q = Math.tan(Math.toRadians(eps)) * cd - sa * sd;
        dRa.value = (-KAPPA * (ca * cosd(sun) * ce + sa * sind(sun)) + e * KAPPA * (ca * cosd(p) * ce + sa * sind(p))) / cd;
        dDec.value = -KAPPA * (cosd(sun) * ce * q + ca * sd * sind(sun)) + e * KAPPA * (cosd(p) * ce * q + ca * sd * sind(p));
    }

    // Meeus ch. 25: geometric longitude referred to the mean equinox of date; latitude taken as 0
    public static void astro_sun_ecliptic_coordinates(double t, DoubleContaner lon, DoubleContaner lat) {
        // With latitude 0, the dLat of the ecliptic aberration and the tan β term of
        // astro_ecliptic_to_equatorial both vanish for the Sun.
        lon.value = sun_true_longitude(t);
        lat.value = 0.0;
    }

    // Meeus ch. 47, largest terms of tables 47.A/47.B: multiples of D, M, M', F and the coefficient in 1e-6 degrees
    private static final int[][] MOON_LON = {
            {0, 0, 1, 0, 6288774}, {2, 0, -1, 0, 1274027}, {2, 0, 0, 0, 658314}, {0, 0, 2, 0, 213618},
            {0, 1, 0, 0, -185116}, {0, 0, 0, 2, -114332}, {2, 0, -2, 0, 58793}, {2, -1, -1, 0, 57066},
            {2, 0, 1, 0, 53322}, {2, -1, 0, 0, 45758}, {0, 1, -1, 0, -40923}, {1, 0, 0, 0, -34720},
            {0, 1, 1, 0, -30383}, {2, 0, 0, -2, 15327}, {0, 0, 1, 2, -12528}, {0, 0, 1, -2, 10980},
            {4, 0, -1, 0, 10675}, {0, 0, 3, 0, 10034}, {4, 0, -2, 0, 8548}, {2, 1, -1, 0, -7888},
            {2, 1, 0, 0, -6766}, {1, 0, -1, 0, -5163}, {1, 1, 0, 0, 4987}, {2, -1, 1, 0, 4036},
            {2, 0, 2, 0, 3994}, {4, 0, 0, 0, 3861}, {2, 0, -3, 0, 3665}, {0, 1, -2, 0, -2689}};
    /**
     * Same layout as MOON_LON; the leading F term alone moves the latitude by up to 5.128122°.
     */
    private static final int[][] MOON_LAT = {
            {0, 0, 0, 1, 5128122}, {0, 0, 1, 1, 280602}, {0, 0, 1, -1, 277693}, {2, 0, 0, -1, 173237},
            {2, 0, -1, 1, 55413}, {2, 0, -1, -1, 46271}, {2, 0, 0, 1, 32573}, {0, 0, 2, 1, 17198},
            {2, 0, 1, -1, 9266}, {0, 0, 2, -1, 8822}, {2, -1, 0, -1, 8216}, {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200}, {2, 1, 0, -1, -3359}, {2, -1, -1, 1, 2463}, {2, -1, 0, 1, 2211},
            {2, -1, -1, -1, 2065}, {0, 1, -1, -1, -1870}, {4, 0, -1, -1, 1828}, {0, 1, 0, 1, -1794}};

    // geocentric λ, β of the Moon, mean equinox of date
    public static void astro_moon_ecliptic_coordinates(double t, DoubleContaner lon, DoubleContaner lat) {
        // These are the mean longitude, elongation D, solar anomaly M, lunar anomaly M' and
        // argument F. e scales the terms that contain M, and a1..a3 drive the additive terms.
        double t2 = t * t, t3 = t2 * t, t4 = t3 * t;
        double lm = 218.3164477 + 481267.88123421 * t - 0.0015786 * t2 + t3 / 538841 - t4 / 65194000;
        double d = 297.8501921 + 445267.1114034 * t - 0.0018819 * t2 + t3 / 545868 - t4 / 113065000;
        double m = 357.5291092 + 35999.0502909 * t - 0.0001536 * t2 + t3 / 24490000;
        double mm = 134.9633964 + 477198.8675055 * t + 0.0087414 * t2 + t3 / 69699 - t4 / 14712000;
        double f = 93.2720950 + 483202.0175233 * t - 0.0036539 * t2 - t3 / 3526000 + t4 / 863310000;
        double e = 1 - 0.002516 * t - 0.0000074 * t2;
        double a1 = 119.75 + 131.849 * t, a2 = 53.09 + 479264.290 * t, a3 = 313.45 + 481266.484 * t;
        double sl = 3958 * sind(a1) + 1962 * sind(lm - f) + 318 * sind(a2);
        double sb = -2235 * sind(lm) + 382 * sind(a3) + 175 * sind(a1 - f) + 175 * sind(a1 + f) + 127 * sind(lm - mm) - 115 * sind(lm + mm);
        // A row with an M multiple of ±1 is scaled by e and one of ±2 by e². The first row adds up
        // to 6288774e-6 = 6.288774° via sin M'.
        for (int[] r : MOON_LON)
            sl += r[4] * Math.pow(e, Math.abs(r[1])) * sind(r[0] * d + r[1] * m + r[2] * mm + r[3] * f);
        for (int[] r : MOON_LAT)
            sb += r[4] * Math.pow(e, Math.abs(r[1])) * sind(r[0] * d + r[1] * m + r[2] * mm + r[3] * f);
        // The sums are in millionths of a degree.
        lon.value = mod360(lm + sl / 1e6);
        lat.value = sb / 1e6;
    }

    // Meeus 23.2
    public static void astro_ecliptic_aberration_since_j2000(double t, double eps, double lon, double lat, DoubleContaner dLon, DoubleContaner dLat) {
        double sun = sun_true_longitude(t), e = eccentricity(t), p = perihelion(t);
        // cos β is in the denominator, so dLon grows near the ecliptic poles.
        dLon.value = (-KAPPA * cosd(sun - lon) + e * KAPPA * cosd(p - lon)) / cosd(lat);
        dLat.value = -KAPPA * sind(lat) * (sind(sun - lon) - e * sind(p - lon));
    }

    // Meeus 13.3, 13.4
    public static void astro_ecliptic_to_equatorial(double eps, double lon, double lat, DoubleContaner ra, DoubleContaner dec) {
        // atan2 puts RA in the quadrant of its sine and cosine terms, and mod360 then moves
        // negative results into 0..360.
        ra.value = mod360(Math.toDegrees(Math.atan2(sind(lon) * cosd(eps) - Math.tan(Math.toRadians(lat)) * sind(eps), cosd(lon))));
        dec.value = Math.toDegrees(Math.asin(sind(lat) * cosd(eps) + cosd(lat) * sind(eps) * sind(lon)));
    }

    // apparent sidereal time (Meeus 12.4 plus the equation of the equinoxes); azimuth from north, clockwise; east longitude positive
    public static void astro_equatorial_to_horizontal(double days, double dPsi, double epsTrue, double ra, double dec, double latitude, double longitude,
                                                      DoubleContaner azimuth, DoubleContaner altitude) {
        double t = days / 36525.0;
        // The linear term uses days rather than centuries, as Meeus 12.4 does. The sum is not
        // reduced, because only sines and cosines of h follow.
        double gast = 280.46061837 + 360.98564736629 * days + 0.000387933 * t * t - t * t * t / 38710000.0 + dPsi * cosd(epsTrue);
        // h is the local hour angle. For example, with h = 0 and dec below latitude, the
        // denominator is sin(dec - lat) < 0, so atan2 gives ±180 and the azimuth is 180, due
        // south.
        double h = gast + longitude - ra;
        azimuth.value = mod360(Math.toDegrees(Math.atan2(-cosd(dec) * sind(h), sind(dec) * cosd(latitude) - cosd(dec) * sind(latitude) * cosd(h))));
        altitude.value = Math.toDegrees(Math.asin(sind(latitude) * sind(dec) + cosd(latitude) * cosd(dec) * cosd(h)));
    }

    // right ascension as one token, e.g. 02h31m49.09s
    public static String astro_degrees_to_hms(double deg) {
        // Dividing by 15 gives hours, and there are 360000 hundredths of a second in an hour.
        // Rounding comes before the split so that 59.995 s carries into the minute. For example,
        // 359.99999999° rounds to 8640000, which wraps to 00h00m00.00s.
        long cs = Math.round(mod360(deg) / 15.0 * 360000.0) % 8640000; // hundredths of a second of time
        return String.format(Locale.US, "%02dh%02dm%05.2fs", cs / 360000, cs / 6000 % 60, cs % 6000 / 100.0);
    }

    // declination as one token, e.g. +89°15'50.8"
    public static String astro_degrees_to_dms(double deg) {
        // There are 36000 tenths of an arcsecond in a degree. The sign comes from deg before
        // rounding, so -0.5 gives -0°30'00.0" and -0.00001 gives -0°00'00.0".
        long ds = Math.round(Math.abs(deg) * 36000.0); // tenths of an arcsecond
        return String.format(Locale.US, "%c%d°%02d'%04.1f\"", deg < 0 ? '-' : '+', ds / 36000, ds / 600 % 60, ds % 600 / 10.0);
    }

    // sign, then up to three numbers with optional unit marks (h/d/°/:, m/'/:, s/") or blanks between them
    private static final Pattern SEXAGESIMAL = Pattern.compile(
            "([+-]?)\\s*(\\d+\\.?\\d*|\\.\\d+)\\s*[hd°:]?\\s*(?:(\\d+\\.?\\d*)\\s*[m':]?\\s*(?:(\\d+\\.?\\d*)\\s*[s\"]?)?)?");
    /**
     * The sentinel lies far outside any real angle, so callers compare against it exactly.
     */
    private static final double BAD_TEXT = -1e10;

    private static double parse_sexagesimal(String s) {
        // The whole trimmed text must match, and the sign applies to the total. For example, "12h
        // 30m 36s" is 12 + 30/60 + 36/3600 = 12.51 and "-5 30" is -5.5. Minutes and seconds are
        // not limited to below 60.
        Matcher m = SEXAGESIMAL.matcher(s.trim());
        if (!m.matches()) return BAD_TEXT;
        double v = Double.parseDouble(m.group(2));
        if (m.group(3) != null) v += Double.parseDouble(m.group(3)) / 60.0;
        if (m.group(4) != null) v += Double.parseDouble(m.group(4)) / 3600.0;
        return m.group(1).equals("-") ? -v : v;
    }

    // hours (h m s) to degrees; -1e10 on bad text
    public static double astro_parse_hms(String s) {
        double h = parse_sexagesimal(s);
        // For example, 12.51 h becomes 187.65°.
        return h == BAD_TEXT ? h : h * 15.0;
    }

    // degrees (d m s, or a plain number) to degrees; -1e10 on bad text
    public static double astro_parse_dms(String s) {
        // The pattern accepts h as readily as d, so "12h" reads here as 12 degrees.
        return parse_sexagesimal(s);
    }
}
