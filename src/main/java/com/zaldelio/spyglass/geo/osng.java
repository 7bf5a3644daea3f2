/*
 * Converts positions between the WGS84 and OSGB36 datums, between OSGB36 latitude/longitude and
 * National Grid metres, and between grid metres and two-letter 100 km square references. Datum
 * shifts pass through geocentric cartesian coordinates and a Helmert transform held in static
 * fields, while the grid uses Transverse Mercator series on fixed Airy 1830 constants. A WGS84
 * position reaches a reference through osng_convert_wgs84_to_osgb36, osng_convert_ll_to_osng and
 * osng_convert_osng_to_string in that order. Results are written into caller-supplied containers.
 */
package com.zaldelio.spyglass.geo;

import com.zaldelio.spyglass.Globals;
import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.StringContaner;

import java.util.Locale;

//
//  OSNG_Tools
//
public class osng {
    /**
     * Only the a and b axes, in metres, of each ellipsoid are read by the conversions below.
     */
    static osng_ellipsoid  osng_ellipsoid_wgs84           = new osng_ellipsoid( 6378137.0, 6356752.3142,  0.0033528106647474805);
    static osng_ellipsoid  osng_ellipsoid_osgb36;
    /**
     * The chained assignment makes osng_ellipsoid_osgb36 and osng_ellipsoid_airy1830 one object;
     * the bare declaration above stays null until this initializer runs, since statics initialise
     * in text order.
     */
    static osng_ellipsoid  osng_ellipsoid_airy1830        = osng_ellipsoid_osgb36 = new osng_ellipsoid( 6377563.396, 6356256.91,  0.0033408506414970775);
    /**
     * Translations are in metres and rotations are converted from degrees to radians; the scale
     * multiplies coordinates directly, so it sits near 1, and the reverse transform negates the
     * rest and uses a scale just below 1.
     */
    static osng_transform  osng_tranfsform_wgs84_to_osgb36= new osng_transform( -446.448,  125.157,   -542.06,    Globals.DegreesToRadians(-4.172222222222222e-05),      Globals.DegreesToRadians(-6.861111111111111e-05),    Globals.DegreesToRadians(-0.00023391666666666664),       1.0000204894);
    static osng_transform  osng_tranfsform_osgb36_to_wgs84= new osng_transform( 446.448,   -125.157,    542.06,    Globals.DegreesToRadians(4.172222222222222e-05),       Globals.DegreesToRadians(6.861111111111111e-05),     Globals.DegreesToRadians(0.00023391666666666664),       0.9999795106);


    //  with position_vector or coordinate_frame rotation (geocentric)
    static public void osng_convert_datums (double initial_lat,   // INPUT
                                            double initial_lon,   // INPUT
                                            DoubleContaner final_lat,     // OUTPUT
                                            DoubleContaner final_lon,     // OUTPUT
                                            osng_ellipsoid in_ellips, osng_ellipsoid out_ellips,
                                            osng_transform transform) {
        // Degrees in and out; longitude comes from atan2, so it lies between -180 and 180.
        double phi = Globals.DegreesToRadians(initial_lat);
        double lam = Globals.DegreesToRadians(initial_lon);
        double a = in_ellips.a;
        double b = in_ellips.b;
//
        double sf    = Math.sin(phi),             cf = Math.cos(phi);
        double sl    = Math.sin(lam),             cl = Math.cos(lam);

        // geocentric cartesian coordinates, ellipsoidal height taken as 24.7 m
        double eSq   = (a*a - b*b)/(a*a);         //  e2
        double nu    = a/Math.sqrt(1 - eSq*sf*sf);
        // The rotation terms are the small-angle form: radian rotations multiply the coordinates
        // directly, with no sines or cosines.
        double x1    = (nu + 24.7)         *cf*cl,
                y1    = (nu + 24.7)         *cf*sl,
                z1    = (nu*(1 - eSq) + 24.7)*sf,
                /*
                 * Helmert transform in coordinate_frame format for rotation
                  */
                x2   = transform.tx +      transform.s *x1 - transform.rz*y1 + transform.ry*z1,
                y2   = transform.ty + transform.rz*x1      + transform.s *y1 - transform.rx*z1,
                z2   = transform.tz - transform.ry*x1 + transform.rx*y1 + transform.s *z1;

//
        a     = out_ellips.a;
        b     = out_ellips.b;
//
        double epsilon = 1 / a;
        double e2      = (a*a - b*b)/(a*a);
        double p       = Math.sqrt(x2*x2+y2*y2);
        // Starting oldphi at 2*pi forces at least one pass, because atan2 never exceeds pi. Passes
        // stop once latitude moves by at most epsilon = 1/a radians, one metre of arc at radius a;
        // for a = 6377563.396 that is about 1.57e-7.
        double oldphi  = Math.PI * 2.0;
        // This is the initial guess; each pass recomputes nu at the current latitude and corrects
        // z by e2*nu*sin(phi).
        phi     = Math.atan2(z2,p*(1 - e2));
//
        while (Math.abs(phi - oldphi) > epsilon) {
            oldphi   = phi;
            nu       = a / Math.sqrt((1 - e2 *Math.sin(phi)*Math.sin(phi)));
            phi      = Math.atan2(z2 + e2* nu*Math.sin(phi), p);
        }
//
        lam    = Math.atan2(y2,x2);       //  Longitude
//
        final_lat.value = Globals.RadiansToDegrees(phi);
        // Height is dropped; only latitude and longitude are returned.
        final_lon.value = Globals.RadiansToDegrees(lam);
    };


    // Abbreviated methods
    static public void osng_convert_wgs84_to_osgb36 (double initial_lat,         // INPUT
                                                     double initial_lon,         // INPUT
                                                     DoubleContaner final_lat,           // OUTPUT
                                                     DoubleContaner final_lon )          // OUTPUT
    {
        // This and the OSGB36 variant below differ only in the transform and in which ellipsoid is
        // the input.
        osng_convert_datums( initial_lat, initial_lon,     // INPUT
                final_lat, final_lon,         // OUTPUT
                osng_ellipsoid_wgs84,  osng_ellipsoid_osgb36,
                osng_tranfsform_wgs84_to_osgb36 );
    };


    // Abbreviated methods
    static public void osng_convert_osgb36_to_wgs84 (double initial_lat,         // INPUT
                                                     double initial_lon,         // INPUT
                                                     DoubleContaner final_lat,           // OUTPUT
                                                     DoubleContaner final_lon )          // OUTPUT
    {
        osng_convert_datums( initial_lat, initial_lon,     // INPUT
                final_lat, final_lon,         // OUTPUT
                osng_ellipsoid_osgb36, osng_ellipsoid_wgs84,
                osng_tranfsform_osgb36_to_wgs84 );
    };

    //
    static public void osng_convert_ll_to_osng (double initial_lat,      // INPUT (Latitude,  degrees OSGB36)
                                                double initial_lon,      // INPUT (Longitude, degrees OSGB36)
                                                DoubleContaner final_east_m, // OUTPUT (Easting  meters)
                                                DoubleContaner final_north_m)// OUTPUT (Northing meters)
    {
        // Input must already be OSGB36, so WGS84 positions go through osng_convert_wgs84_to_osgb36
        // first.
        double phi = Globals.DegreesToRadians(initial_lat);
        double lam = Globals.DegreesToRadians(initial_lon);
        //
        //  National Grid true origin
        //
        double phi0    = Globals.DegreesToRadians(49.0);
        // At the origin 49N 2W, phidiff and lamdiff are both 0 and M is 0, so the result is
        // exactly east 400000, north -100000.
        double lam0    = Globals.DegreesToRadians(-2.0);
        double east0   =  400000.0;
        double north0  = -100000.0;
        //
        //  Airy 1830 axes scaled by the central meridian scale factor
        //
        double aF0       = 6.375020480988971E06;
        double bF0       = 6.353722490487913E06;
        double aF0_1mee2 = 6.332495653389537E06;   // aF0*(1-ee2)
        double ee2       = 0.006670539761597372;   // --  eccentricity squared ee2

        //  Transverse Mercator series
        double cp = Math.cos(phi),                         sp = Math.sin(phi);
        // ds gives both radii: nu directly and the other as aF0_1mee2/ds^1.5; nu_rho is their
        // ratio and eta2 is that ratio minus 1.
        double ds = 1.0 - ee2*sp*sp;
        double nu = aF0/Math.sqrt(ds);
        double nu_rho = nu/(aF0_1mee2/Math.pow(ds, 1.5));
        double eta2 = nu_rho - 1.0;

        double phidiff = phi-phi0;
        double s2 = 0.005028072045695325*Math.sin(phidiff);
        // M is measured from the origin latitude, so it is negative south of 49 degrees.
        double phiadd  = phi+phi0;
        //                           Meridional arc
        double M  = bF0*(1.001676725688405*phidiff - s2*Math.cos(phiadd)
                + 5.258157119912595e-06*Math.sin(phidiff*2.0)*Math.cos(phiadd*2.0)
                - 6.8315010393431106e-09*Math.sin(phidiff*3.0)*Math.cos(phiadd*3.0));

        double cp3 = cp*cp*cp;
        double cp5 = cp3*cp*cp;
        double tp2 = Math.tan(phi)*Math.tan(phi);
        double tp4 = tp2*tp2;
        double tp2_58 = 58.0*tp2;
        double lamdiff = lam-lam0;
        double l2 = lamdiff*lamdiff;
        double l3 = l2*lamdiff;
        double l4 = l3*lamdiff;
        double l5 = l4*lamdiff;

        // Northing takes the even powers of lamdiff up to the sixth, and easting the odd ones up
        // to the fifth.
        final_north_m.value = M + north0 + nu/2.0*sp*cp*l2
                + nu/24.0*sp*cp3*(5.0 - tp2 + 9.0*eta2)*l4
                + nu/720.0*sp*cp5*(61.0 - tp2_58 + tp4)*(l5*lamdiff);
        final_east_m.value  = cp*nu*lamdiff + east0 + nu/6.0*cp3*(nu_rho - tp2)*l3
                + nu/120.0*cp5*(5.0 - tp2*18.0 + tp4 + 14.0*eta2 - tp2_58*eta2)*l5;
    }

    /**
     * Inverse of osng_convert_ll_to_osng with the same origin and constants; the output is OSGB36
     * degrees.
     */
    static public void osng_convert_osng_to_ll (double initial_east_m,     // INPUT
                                                double initial_north_m,    // INPUT
                                                DoubleContaner final_lat_deg,            // OUTPUT
                                                DoubleContaner final_lon_deg )           // OUTPUT
    {
        double phi0  = Globals.DegreesToRadians(49.0);        // the phi nought
        double lam0  = Globals.DegreesToRadians(-2.0);        // the lamda nought
        double e0    = 400000.0;             // the constant east value
        double n0    = -100000.0;            // the constant north value

        double aF0       = 6.375020480988971E06;
        double bF0       = 6.353722490487913E06;
        double aF0_1mee2 = 6.332495653389537E06;   // aF0*(1-ee2)
        double ee2       = 0.006670539761597372;   //  eccentricity squared

        //  iterate the latitude until the meridional arc matches the northing
        double m = 0.0;
        // Latitude starts at the origin with arc 0, so the first pass moves it by the whole
        // northing offset divided by aF0.
        double phi = phi0;
        double dn;
        do {
            dn   = initial_north_m - n0;
            // Each pass corrects latitude by the remaining northing error divided by aF0. The loop
            // ends once the size of dn - m drops below 0.00001 m, which is 0.01 mm.
            phi += (dn - m)/aF0;
            double phidiff = phi - phi0;
            double phiadd  = phi + phi0;
            m = bF0*(1.001676725688405*phidiff - 0.005028072045695325*Math.sin(phidiff)*Math.cos(phiadd)
                    + 5.258157119912595e-06*Math.sin(phidiff*2.0)*Math.cos(phiadd*2.0)
                    - 6.8315010393431106e-09*Math.sin(phidiff*3.0)*Math.cos(phiadd*3.0));
        } while (Math.abs(dn - m) >= 0.00001);

        double cp   = Math.cos(phi);
        double sp   = Math.sin(phi);
        double ds   = 1.0 - ee2*sp*sp;
        double waw  = aF0/Math.sqrt(ds);
        double raw  = aF0_1mee2/Math.pow(ds, 1.5);
        double nu_rho = waw/raw;
        double eta2 = nu_rho - 1.0;
        double vii  = Math.tan(phi);
        double vii2 = vii*vii;
        double vii4 = vii2*vii2;
        double secp = 1.0/cp;
        double waw3 = waw*waw*waw;
        double waw5 = waw3*waw*waw;
        // For east 400000 and north -100000, dn is 0 and the loop ends after one pass at 49
        // degrees; de = 0 then leaves latitude 49 and longitude -2, the inverse of the forward
        // example.
        double de   = initial_east_m - e0;
        double de2  = de*de;
        double de3  = de2*de;
        double de4  = de2*de2;
        double de5  = de3*de2;

        double latitude = phi - vii/(raw*2.0*waw)*de2
                + vii/(raw*24.0*waw3)*(3.0*vii2 + 5.0 + eta2 - 9.0*vii2*eta2)*de4
                - vii/(raw*720.0*waw5)*(90.0*vii2 + 61.0 + 45.0*vii4)*(de4*de2);
        // Longitude uses the odd powers of de up to the seventh, and latitude the even powers up
        // to the sixth.
        double longtitude = lam0 + secp/waw*de - secp/(waw3*6.0)*(nu_rho + 2.0*vii2)*de3
                + secp/(waw5*120.0)*(28.0*vii2 + 5.0 + 24.0*vii4)*de5
                - secp/(waw5*waw*waw*5040.0)*(vii2*662.0 + 61.0 + vii4*1320.0 + vii4*vii2*720.0)*(de5*de2);

        // convert values back to degrees
        final_lat_deg.value = Globals.RadiansToDegrees(latitude);
        final_lon_deg.value = Globals.RadiansToDegrees(longtitude);
    };

    /**
     * Returns -1 and leaves t_ref unchanged when easting is outside 0 to under 700000 or northing
     * is outside 0 to under 1300000; otherwise returns 0.
     */
    static public long osng_convert_osng_to_string (double easting_m,
                                                    double northing_m,
                                                    StringContaner t_ref    )// OUTPUT (two grid letters, easting and northing within the square)
    {
        long e100, n100;          // 100km square indices
        long l1, l2;

        e100 = (long)Math.floor(easting_m/100000.0);
        n100 = (long)Math.floor(northing_m/100000.0);

        if ((e100 < 0 || e100 > 6) || (n100 < 0 || n100 > 12)) return (-1);

        //get the 100km-grid indices
        //
        l1 = (19 - n100) - (19 - n100) % 5 + (long)Math.floor((e100 + 10)/5);
        // l1 changes every five squares east or north, and l2 every square. For easting 651409 and
        // northing 313177: e100 = 6 and n100 = 3, so l1 = 16 - 1 + 3 = 18 and l2 = 80 % 25 + 1 =
        // 6.
        l2 = (19 - n100) * 5 % 25 + e100 % 5;

        //-- compensate  for skipped 'i' and build grid letter-pairs
        if (l1 > 7)  l1 = l1 + 1;
        // Index 8 would be 'I', so higher indexes shift up one; in the example, l1 becomes 19 and
        // l2 stays 6.
        if ((l2 > 7)) l2 = l2 + 1;

        // Index plus 'A' gives 'T' and 'G', and the offsets print as five-digit zero-padded whole
        // metres: "TG 51409 13177".
        t_ref.value = String.format(Locale.US, "%c%c %05.0f %05.0f", (byte)(l1+'A'), (byte)(l2+'A'), (easting_m - (e100 * 100000.0)), (northing_m - (n100 * 100000.0)));

        return 0;
    };

    //  converts a grid square letter pair plus offsets within the square to latitude/longitude
    //
    static public long osng_convert_osng_sq_to_ll (char              grid_ref1,    // INPUT (first grid square letter)
                                                   char              grid_ref2,    // INPUT (second grid square letter)
                                                   double                 m_east,       // INPUT (meters)
                                                   double                 m_south,      // INPUT (meters)
                                                   DoubleContaner final_lat_deg,      // OUTPUT (degrees OSGB36)
                                                   DoubleContaner final_lon_deg      )// OUTPUT (degrees OSGB36)  If 0 returned, then no error
    {
        // Letters become the square indexes that osng_convert_osng_to_string uses, the square's
        // base is added to the offsets, and the sum goes through osng_convert_osng_to_ll; a return
        // of -1 leaves the outputs untouched.
        long l1, l2;
        char er1, er2;

        er1     = (char) (grid_ref1 - 'A');
        er2     = (char) (grid_ref2 - 'A');

        //  -- remove the skip 'i'
        if (er1 > 7) {
            // Letters after 'H' move down one, so the indexes have no gap for 'I'.
            er1 = (char)(er1 - 1);
        }
        if (er2 > 7) {
            er2 = (char) (er2 - 1);
        }
        // For 'T','G': er1 = 18 and er2 = 6, so l1 = 16 % 5 * 5 + 1 = 6 and l2 = 19 - 15 - 1 = 3,
        // matching the squares in the forward example.
        l1     = (er1-2) % 5 * 5 + (er2 % 5);
        l2     = 19 - (long)Math.floor(er1/5) * 5 - (long)Math.floor(er2/5);

        // A first letter 'A' or 'B' makes er1-2 negative, and Java's % keeps the sign, so l1 goes
        // negative and is rejected here.
        if (l1 < 0 || l1 > 6 || (l2 < 0 || l2 > 12)) return -1;
        // add the meter portion
        m_east  = l1*100000.0+m_east;
        // m_south acts as a northing offset: the square's base northing is added to it.
        m_south = l2*100000.0+m_south;

        osng_convert_osng_to_ll( m_east, m_south, final_lat_deg, final_lon_deg );

        return (0);
    };
}
