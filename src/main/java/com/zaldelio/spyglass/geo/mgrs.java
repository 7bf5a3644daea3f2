package com.zaldelio.spyglass.geo;

import com.zaldelio.spyglass.contaners.CharContaner;
import com.zaldelio.spyglass.contaners.DoubleContaner;
import com.zaldelio.spyglass.contaners.LongContaner;
import com.zaldelio.spyglass.contaners.StringContaner;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// MGRS over UTM (AA lettering, bands C..X from 80S to 84N); the polar UPS areas are refused.
public class mgrs {

	/* MGRS Error Codes */
	public static final long MGRS_NO_ERROR        = 0x0000;
	public static final long MGRS_LAT_ERROR       = 0x0001;
	public static final long MGRS_LON_ERROR       = 0x0002;
	public static final long MGRS_STRING_ERROR    = 0x0004;
	public static final long MGRS_PRECISION_ERROR = 0x0008;

	static final double PI          = 3.14159265358979323;
	static final double MIN_UTM_LAT = -80.0 * PI / 180.0;
	static final double MAX_UTM_LAT =  84.0 * PI / 180.0;
	static final double ONEHT       = 100000.0;
	static final double TWOMIL      = 2000000.0;
	static final String COLUMN_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";	/* 3 sets of 8, by zone mod 3 */
	static final String ROW_LETTERS    = "ABCDEFGHJKLMNPQRSTUV";		/* repeat every 2,000 km */
	static final Pattern MGRS_PATTERN  = Pattern.compile("(\\d{1,2})([A-Z])([A-Z])([A-Z])(\\d*)");

	/* letter (A=0), min_northing, north, south, northing_offset: 8 degree bands, X is 72..84 */
	static final Latitude_Band[] Latitude_Band_Table = {
		new Latitude_Band('C'-'A', 1100000.0, -72.0, -80.5, 0.0),
		new Latitude_Band('D'-'A', 2000000.0, -64.0, -72.0, 2000000.0),
		new Latitude_Band('E'-'A', 2800000.0, -56.0, -64.0, 2000000.0),
		new Latitude_Band('F'-'A', 3700000.0, -48.0, -56.0, 2000000.0),
		new Latitude_Band('G'-'A', 4600000.0, -40.0, -48.0, 4000000.0),
		new Latitude_Band('H'-'A', 5500000.0, -32.0, -40.0, 4000000.0),
		new Latitude_Band('J'-'A', 6400000.0, -24.0, -32.0, 6000000.0),
		new Latitude_Band('K'-'A', 7300000.0, -16.0, -24.0, 6000000.0),
		new Latitude_Band('L'-'A', 8200000.0,  -8.0, -16.0, 8000000.0),
		new Latitude_Band('M'-'A', 9100000.0,   0.0,  -8.0, 8000000.0),
		new Latitude_Band('N'-'A',       0.0,   8.0,   0.0, 0.0),
		new Latitude_Band('P'-'A',  800000.0,  16.0,   8.0, 0.0),
		new Latitude_Band('Q'-'A', 1700000.0,  24.0,  16.0, 0.0),
		new Latitude_Band('R'-'A', 2600000.0,  32.0,  24.0, 2000000.0),
		new Latitude_Band('S'-'A', 3500000.0,  40.0,  32.0, 2000000.0),
		new Latitude_Band('T'-'A', 4400000.0,  48.0,  40.0, 4000000.0),
		new Latitude_Band('U'-'A', 5300000.0,  56.0,  48.0, 4000000.0),
		new Latitude_Band('V'-'A', 6200000.0,  64.0,  56.0, 6000000.0),
		new Latitude_Band('W'-'A', 7000000.0,  72.0,  64.0, 6000000.0),
		new Latitude_Band('X'-'A', 7900000.0,  84.5,  72.0, 6000000.0),
	};

	/**
	 * Geodetic radians (longitude -PI..2PI, latitude -80..84 degrees) to an MGRS string without
	 * spaces, e.g. "31UDQ4825111943", with Precision digits (0..5) per axis, truncated.
	 */
	public static long Convert_Geodetic_To_MGRS(double Latitude, double Longitude, long Precision, StringContaner MGRS)
	{
		long Error_Code = MGRS_NO_ERROR;

		if ((Latitude < MIN_UTM_LAT) || (Latitude > MAX_UTM_LAT)) Error_Code |= MGRS_LAT_ERROR;
		if ((Longitude < -PI) || (Longitude > (2*PI))) Error_Code |= MGRS_LON_ERROR;
		if ((Precision < 0) || (Precision > 5)) Error_Code |= MGRS_PRECISION_ERROR;
		if (Error_Code != MGRS_NO_ERROR) return (Error_Code);

		LongContaner Zone = new LongContaner();
		CharContaner Hemisphere = new CharContaner();
		DoubleContaner Easting = new DoubleContaner(), Northing = new DoubleContaner();
		if (utm.Convert_Geodetic_To_UTM(Latitude, Longitude, Zone, Hemisphere, Easting, Northing) != utm.UTM_NO_ERROR)
		{ /* not on the UTM grid */
			return (MGRS_LAT_ERROR | MGRS_LON_ERROR);
		}
		int band = (int)Math.floor((Latitude * 180.0 / PI + 80.0) / 8.0);
		if (band > 19) band = 19;	/* band X runs to 84 */

		long e100k = (long)Math.floor(Easting.value / ONEHT);
		long n100k = (long)Math.floor(Northing.value / ONEHT);
		char column = COLUMN_LETTERS.charAt((int)(((Zone.value - 1) % 3) * 8 + e100k - 1));
		char row = ROW_LETTERS.charAt((int)((n100k + ((Zone.value % 2 == 0) ? 5 : 0)) % 20));

		String digits = "";
		if (Precision > 0)
		{
			double divisor = Math.pow(10.0, 5 - Precision);
			long e = (long)Math.floor((Easting.value - e100k * ONEHT) / divisor);
			long n = (long)Math.floor((Northing.value - n100k * ONEHT) / divisor);
			digits = String.format(Locale.US, "%0" + Precision + "d%0" + Precision + "d", e, n);
		}
		MGRS.value = String.format(Locale.US, "%d%c%c%c%s", Zone.value,
				(char)('A' + Latitude_Band_Table[band].letter), column, row, digits);
		return (Error_Code);
	}

	/**
	 * MGRS text (either case, spaces allowed, 0..10 digits) to geodetic radians, longitude
	 * -PI..PI. Gives the centre of the referenced square, so that writing it again at the same
	 * precision gives the same text. The outputs may be written even when an error is returned.
	 */
	public static long Convert_MGRS_To_Geodetic(String MGRS_String, DoubleContaner Latitude, DoubleContaner Longitude)
	{
		Matcher m = MGRS_PATTERN.matcher(MGRS_String.replaceAll("\\s+", "").toUpperCase(Locale.US));
		if (!m.matches() || (m.group(5).length() % 2 != 0) || (m.group(5).length() > 10)) return (MGRS_STRING_ERROR);

		long Zone = Long.parseLong(m.group(1));
		char letter = m.group(2).charAt(0);
		Latitude_Band band = null;
		for (Latitude_Band b : Latitude_Band_Table)
		{
			if (b.letter == letter - 'A') band = b;
		}
		int column = COLUMN_LETTERS.indexOf(m.group(3).charAt(0)) - (int)(((Zone - 1) % 3) * 8);
		int row = ROW_LETTERS.indexOf(m.group(4).charAt(0));
		if ((Zone < 1) || (Zone > 60) || (band == null) || (column < 0) || (column > 7) || (row < 0)) return (MGRS_STRING_ERROR);

		if (Zone % 2 == 0) row = (row + 15) % 20;	/* even zones start their rows at F */
		double Easting = (column + 1) * ONEHT;
		double Northing = row * ONEHT + band.northing_offset;
		if (Northing < band.min_northing) Northing += TWOMIL;

		String digits = m.group(5);
		int k = digits.length() / 2;
		double multiplier = Math.pow(10.0, 5 - k);
		if (k > 0)
		{
			Easting  += Long.parseLong(digits.substring(0, k)) * multiplier;
			Northing += Long.parseLong(digits.substring(k)) * multiplier;
		}
		Easting  += multiplier / 2;
		Northing += multiplier / 2;
		char Hemisphere = (letter >= 'N') ? 'N' : 'S';
		if (utm.Convert_UTM_To_Geodetic(Zone, Hemisphere, Easting, Northing, Latitude, Longitude) != utm.UTM_NO_ERROR) return (MGRS_STRING_ERROR);

		/* the square must touch its latitude band (1 degree covers a 100 km square) */
		double lat_degrees = Latitude.value * 180.0 / PI;
		if ((lat_degrees < band.south - 1.0) || (lat_degrees > band.north + 1.0)) return (MGRS_STRING_ERROR);
		return (MGRS_NO_ERROR);
	}
}
