package com.zaldelio.spyglass.geo;

import com.zaldelio.spyglass.contaners.CharContaner;
import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.LongContaner;

/**
 * Stateless helpers over shared static state. Set_UTM_Parameters changes the ellipsoid and
 * override for every later conversion. Results come back through the container arguments, and the
 * return value is a bit set of the error codes below.
 */
public class utm {
	
	/* UTM Error Codes */
	public static final long UTM_NO_ERROR        = 0x0000;
	/**
	 * Each code is a separate bit, so one returned value can report several problems at once (for
	 * example LAT | LON = 0x0003).
	 */
	public static final long UTM_LAT_ERROR       = 0x0001;
	public static final long UTM_LON_ERROR       = 0x0002;
	public static final long UTM_EASTING_ERROR   = 0x0004;
	public static final long UTM_NORTHING_ERROR  = 0x0008;
	public static final long UTM_ZONE_ERROR      = 0x0010;
	public static final long UTM_HEMISPHERE_ERROR= 0x0020;
	public static final long UTM_ZONE_OVERRIDE_ERROR = 0x0040;
	public static final long UTM_A_ERROR         = 0x0080;
	public static final long UTM_INV_F_ERROR     = 0x0100;

	static final double PI			= 3.14159265358979323;
	static double UTM_f = 0.0033528106647474805;		/* Flattening of ellipsoid					*/
	static double UTM_a = 6378137.0;		/* Semi-major axis of ellipsoid in meters	*/
	static final double MIN_LAT         = -1.4049900478554351; /* -80.5 degrees in radians    */
	static final double MAX_LAT         = 1.4748032179352084;  /* 84.5 degrees in radians     */
	static final double MIN_EASTING		= 100000.0;	
	static final double MAX_EASTING   = 900000.0;
	static final double MIN_NORTHING = 0.0;
	static final double MAX_NORTHING = 10000000.0;
	/**
	 * Zero means no zone override. Only Set_UTM_Parameters changes it, and only after all of its
	 * checks pass.
	 */
	static long UTM_Override;
	

	/**
	 * The function Set_UTM_Parameters receives the ellipsoid parameters and 
	 * UTM zone override parameter as inputs, and sets the corresponding state
	 * variables.  If any errors occur, the error code(s) are returned by the
	 * function, otherwise UTM_NO_ERROR is returned.
	 *    @param a                 Semi-major axis of ellipsoid, in meters   
	 *    @param f                 Flattening of ellipsoid  
	 *    @param Override          UTM override zone, zero indicates no override
	 *    @return			        error code                             
	 */

	public static long Set_UTM_Parameters (double a, double f, long Override)
	{
		// A flattening of zero gives an infinite inv_f and a negative one gives a negative inv_f,
		// so both fail the 250..350 check below.
		double inv_f = 1.0 / f;
		long Error_Code = UTM_NO_ERROR;

		if (a <= 0.0)
		{ /* Semi-major axis must be greater than zero */
			Error_Code |= UTM_A_ERROR;
		}
		if ((inv_f < 250) || (inv_f > 350))
		{ /* Inverse flattening must be between 250 and 350 */
			Error_Code |= UTM_INV_F_ERROR;
		}
		if ((Override < 0) || (Override > 60))
		{ /* UTM override zone out of range */
			Error_Code |= UTM_ZONE_OVERRIDE_ERROR;
		}
		// Either all three values are stored or none are. A failing call leaves the previous
		// parameters untouched.
		if (Error_Code == UTM_NO_ERROR)
		{ /* no errors */
			UTM_a = a;
			UTM_f = f;
			UTM_Override = Override;
		}
		return (Error_Code);
	}              

	/**
	 * The function Get_UTM_Parameters returns the current ellipsoid
	 * parameters and UTM zone override parameter.
	 *    @param a             Semi-major axis of ellipsoid, in meters
	 *    @param f             Flattening of ellipsoid
	 *    @param Override      UTM override zone
	 */

	public static void Get_UTM_Parameters (DoubleContaner a, DoubleContaner f, LongContaner Override)
	{
		a.value = UTM_a;
		f.value = UTM_f;
		Override.value = UTM_Override;
	}           

	/**
	 * The function Convert_Geodetic_To_UTM converts geodetic (latitude and
	 * longitude) coordinates to UTM projection (zone, hemisphere, easting and
	 * northing) coordinates according to the current ellipsoid and UTM zone
	 * override parameters. If any errors occur, the error code(s) are returned 
	 * by the function, otherwise UTM_NO_ERROR is returned.
	 *    @param Latitude         Latitude in radians
	 *    @param Longitude        Longitude in radians
	 *    @param Zone             UTM zone
	 *    @param Hemisphere       North or South hemisphere 
	 *    @param Easting          Easting (X) in meters
	 *    @param Northing         Northing (Y) in meters
	 *    @return 				error code 
	 */

	public static long Convert_Geodetic_To_UTM (double Latitude, double Longitude,
			LongContaner Zone, CharContaner Hemisphere, DoubleContaner Easting, DoubleContaner Northing)
	{  /* Begin Convert_Geodetic_To_UTM */
		double Origin_Latitude = 0;
		double Central_Meridian;
		double False_Easting  = 500000;
		double False_Northing = 0;
		double Scale          = 0.9996;

		long lat_degrees, lon_degrees;
		char Hemisphere2;
		long Zone1;

		long Error_Code = UTM_NO_ERROR;

		if ((Latitude < MIN_LAT) || (Latitude > MAX_LAT))
		{ /* Latitude out of range */
			Error_Code |= UTM_LAT_ERROR;
		}
		// Both the -180..180 and the 0..360 longitude conventions are accepted.
		if ((Longitude < -PI) || (Longitude > (2*PI)))
		{ /* Longitude out of range */
			Error_Code |= UTM_LON_ERROR;
		}

		if (Error_Code == UTM_NO_ERROR)
		{ /* no errors */
			if ((Latitude > -1.0e-9) && (Latitude < 0.0))
			{ /* tiny negative latitudes are treated as the equator */
				Latitude = 0.0;
			}
			// After this shift the longitude lies in 0..2PI (plus 1e-10). Every later degree test
			// uses this 0..360 form, so western longitudes appear as 180..360.
			if (Longitude < 0)
			{
				Longitude += (2 * PI) + 1.0e-10;
			}
			// The casts truncate toward zero, so lat_degrees > 55 means at least 56 degrees and
			// lon_degrees > -1 means at least 0.
			lat_degrees= (long)(Latitude * 180 / PI);
			lon_degrees=(long)(Longitude * 180 / PI);

			if (Longitude < PI)
			{
				// Example: 10 degrees gives 31 + 1.67 = 32.67, so zone 32. A longitude of -170 is
				// 190 after the shift, giving 31.67 - 29 = 2.67, so zone 2.
				Zone1 = (long)(31 + ((Longitude * 180 / PI) / 6.0));
			}
			else
			{
				Zone1 = (long)((((Longitude * 180 / PI) / 6.0)) - 29);
			}
			// Wraps any result past 60 back to zone 1 at the 180 degree seam.
			if (Zone1 > 60)
			{
				Zone1 = 1;
			}
			/* UTM special cases */
			if ((lat_degrees > 55) && (lat_degrees < 64) && (lon_degrees > -1)
					&& (lon_degrees < 3))
			{
				Zone1 = 31;
			}
			if ((lat_degrees > 55) && (lat_degrees < 64) && (lon_degrees > 2)
					&& (lon_degrees < 12))
			{
				Zone1 = 32;
			}
			if ((lat_degrees > 71) && (lon_degrees > -1) && (lon_degrees < 9))
			{
				Zone1 = 31;
			}
			if ((lat_degrees > 71) && (lon_degrees > 8) && (lon_degrees < 21))
			{
				Zone1 = 33;
			}
			if ((lat_degrees > 71) && (lon_degrees > 20) && (lon_degrees < 33))
			{
				Zone1 = 35;
			}
			if ((lat_degrees > 71) && (lon_degrees > 32) && (lon_degrees < 42))
			{
				Zone1 = 37;
			}

			// The override is honoured only next to the computed zone: across the 1/60 wrap,
			// within two zones in the wide polar band, otherwise within one. Any other value fails
			// the whole conversion.
			if (UTM_Override != 0)
			{
				if ((Zone1 == 1) && (UTM_Override == 60))
				{
					Zone1 = UTM_Override;
				}
				else if ((Zone1 == 60) && (UTM_Override == 1))
				{
					Zone1 = UTM_Override;
				}
				else if ((lat_degrees > 71) && (lon_degrees > -1) && (lon_degrees < 42))
				{
					if (((Zone1 - 2) <= UTM_Override) && (UTM_Override <= (Zone1 + 2)))
					{
						Zone1 = UTM_Override;
					}
					else
					{
						Error_Code = UTM_ZONE_OVERRIDE_ERROR;
					}
				}
				else if (((Zone1 - 1) <= UTM_Override) && (UTM_Override <= (Zone1 + 1)))
				{
					Zone1 = UTM_Override;
				}
				else
				{
					Error_Code = UTM_ZONE_OVERRIDE_ERROR;
				}
			}
			if (Error_Code == UTM_NO_ERROR)
			{
				if (Zone1 >= 31)
				{
					// Example: zone 32 gives 1*6+3 = 9 degrees, and zone 2 gives 31*6+3 = 189
					// degrees. This is the same 0..360 form as the shifted longitude.
					Central_Meridian = ((Zone1 - 31) * 6 + 3);
				}
				else
				{
					Central_Meridian = ((Zone1 + 29) * 6 + 3);
				}
				Central_Meridian = Central_Meridian * PI / 180.0;
				Zone.value = Zone1;
				// The southern hemisphere adds a 10,000,000 m false northing, so northings there
				// stay within 0..MAX_NORTHING.
				if (Latitude < 0)
				{
					False_Northing = 10000000.0;
					Hemisphere2 = 'S';
				}
				else
				{
					Hemisphere2 = 'N';
				}
				Hemisphere.value = Hemisphere2;
				// The transverse Mercator parameters are shared state and are reset on every call,
				// because the central meridian depends on the zone just chosen.
				tranmerc.Set_Transverse_Mercator_Parameters(UTM_a, UTM_f,
						Origin_Latitude, Central_Meridian, False_Easting, False_Northing, Scale);
				tranmerc.Convert_Geodetic_To_Transverse_Mercator (Latitude,
						Longitude, Easting, Northing);
				// Easting and Northing are already written when these range flags are raised, so
				// callers must test the return code before using them.
				if ((Easting.value < MIN_EASTING) || (Easting.value > MAX_EASTING))
				{ /* Easting out of range */
					Error_Code |= UTM_EASTING_ERROR;
				}
				if ((Northing.value < MIN_NORTHING) || (Northing.value > MAX_NORTHING))
				{ /* Northing out of range */
					Error_Code |= UTM_NORTHING_ERROR;
				}
			}
		}
		return (Error_Code);
	}  /* End Convert_Geodetic_To_UTM */                            


	/**
	 * The function Convert_UTM_To_Geodetic converts UTM projection (zone,
	 * hemisphere, easting and northing) coordinates to geodetic(latitude
	 * and  longitude) coordinates, according to the current ellipsoid
	 * parameters.  If any errors occur, the error code(s) are returned
	 * by the function, otherwise UTM_NO_ERROR is returned.
	 *    @param  Zone            UTM zone 
	 *    @param Hemisphere       North or South hemisphere 
	 *    @param Easting          Easting (X) in meters
	 *    @param Northing         Northing (Y) in meters
	 *    @param Latitude         Latitude in radians
	 *    @param Longitude        Longitude in radians
	 *    @return 				error code 
	 */

	public static long Convert_UTM_To_Geodetic (long Zone, char Hemisphere, double Easting,
			double Northing, DoubleContaner Latitude, DoubleContaner Longitude)
	{   /* Begin Convert_UTM_To_Geodetic */
		double Origin_Latitude = 0;
		double Central_Meridian;
		double False_Easting  = 500000;
		double False_Northing = 0;
		double Scale          = .9996;

		long Error_Code = UTM_NO_ERROR;

		if ((Zone < 1) || (Zone > 60))
		{ /* Zone out of range */
			Error_Code |= UTM_ZONE_ERROR;
		}
		if ((Hemisphere != 'S') && (Hemisphere != 'N'))
		{ /* Invalid hemisphere */
			Error_Code |= UTM_HEMISPHERE_ERROR;
		}
		if ((Easting < MIN_EASTING) || (Easting > MAX_EASTING))
		{ /* Easting out of range */
			Error_Code |= UTM_EASTING_ERROR;
		}
		if ((Northing < MIN_NORTHING) || (Northing > MAX_NORTHING))
		{ /* Northing out of range */
			Error_Code |= UTM_NORTHING_ERROR;
		}
		if (Error_Code == UTM_NO_ERROR)
		{  /* no errors */
			if (Zone >= 31)
			{
				Central_Meridian = ((Zone - 31) * 6 + 3);
			}
			else
			{
				Central_Meridian = ((Zone + 29) * 6 + 3);
			}
			Central_Meridian = Central_Meridian * PI / 180.0;
			if (Hemisphere == 'S')
			{
				False_Northing = 10000000.0;
			}
			else
			{
				False_Northing = 0.0;
			}
			tranmerc.Set_Transverse_Mercator_Parameters(UTM_a, UTM_f,
					Origin_Latitude, Central_Meridian, False_Easting, False_Northing, Scale);
			long Tranmerc_Error_Code = tranmerc.Convert_Transverse_Mercator_To_Geodetic (Easting, Northing,
					Latitude, Longitude);

			// Only bits 0x0004 and 0x0008 of the transverse Mercator code are carried over. Any
			// other bit is dropped.
			if (Tranmerc_Error_Code != 0x0000)
			{
				if ((Tranmerc_Error_Code & 0x0004) != 0)
				{ /* transverse mercator easting error */
					Error_Code |= UTM_EASTING_ERROR;
				}
				if ((Tranmerc_Error_Code & 0x0008) != 0)
				{ /* transverse mercator northing error */
					Error_Code |= UTM_NORTHING_ERROR;
				}
			}
			// The latitude here comes from the northing, so a latitude out of range is reported as
			// a northing error.
			if ((Latitude.value < MIN_LAT) || (Latitude.value > MAX_LAT))
			{ /* Latitude out of range */
				Error_Code |= UTM_NORTHING_ERROR;
			}
		}
		return (Error_Code);
	}  /* End Convert_UTM_To_Geodetic */

}
