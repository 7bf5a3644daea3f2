package com.zaldelio.spyglass.geo;

import com.zaldelio.spyglass.contaners.DoubleContaner;

// Transverse Mercator projection (GEOTRANS call shape), Krueger n-series to order n^4 (sub-mm within a UTM zone).
public class tranmerc {

	/* Transverse Mercator Error Codes */
	public static final long TRANMERC_NO_ERROR           = 0x0000;
	public static final long TRANMERC_LAT_ERROR          = 0x0001;
	public static final long TRANMERC_LON_ERROR          = 0x0002;
	public static final long TRANMERC_EASTING_ERROR      = 0x0004;
	public static final long TRANMERC_NORTHING_ERROR     = 0x0008;
	public static final long TRANMERC_ORIGIN_LAT_ERROR   = 0x0010;
	public static final long TRANMERC_CENT_MER_ERROR     = 0x0020;
	public static final long TRANMERC_A_ERROR            = 0x0040;
	public static final long TRANMERC_INV_F_ERROR        = 0x0080;
	public static final long TRANMERC_SCALE_FACTOR_ERROR = 0x0100;

	static final double PI               = 3.14159265358979323;
	static final double PI_OVER_2        = PI / 2.0;
	static final double MIN_SCALE_FACTOR = 0.3;
	static final double MAX_SCALE_FACTOR = 3.0;

	/* Projection state, WGS-84 UTM-like defaults */
	static double TranMerc_a = 6378137.0;
	static double TranMerc_f = 1 / 298.257223563;
	static double TranMerc_Origin_Lat = 0.0;
	static double TranMerc_Origin_Long = 0.0;		/* kept in -PI..PI */
	static double TranMerc_False_Easting = 500000.0;
	static double TranMerc_False_Northing = 0.0;
	static double TranMerc_Scale_Factor = 0.9996;

	/* Derived: eccentricity, k0 times rectifying radius, rectifying latitude of the origin, series */
	static double TranMerc_e;
	static double TranMerc_kA;
	static double TranMerc_xi0;
	static final double[] TranMerc_alpha = new double[5];
	static final double[] TranMerc_beta  = new double[5];

	static { Set_Derived(); }

	/**
	 * Stores the ellipsoid and projection parameters (angles in radians; a central meridian in
	 * 0..2PI is folded into -PI..PI). Nothing is stored when an error bit is returned.
	 */
	public static long Set_Transverse_Mercator_Parameters(double a, double f, double Origin_Latitude,
			double Central_Meridian, double False_Easting, double False_Northing, double Scale_Factor)
	{
		double inv_f = 1.0 / f;
		long Error_Code = TRANMERC_NO_ERROR;

		if (a <= 0.0) Error_Code |= TRANMERC_A_ERROR;
		if ((inv_f < 250) || (inv_f > 350)) Error_Code |= TRANMERC_INV_F_ERROR;
		if ((Origin_Latitude < -PI_OVER_2) || (Origin_Latitude > PI_OVER_2)) Error_Code |= TRANMERC_ORIGIN_LAT_ERROR;
		if ((Central_Meridian < -PI) || (Central_Meridian > (2*PI))) Error_Code |= TRANMERC_CENT_MER_ERROR;
		if ((Scale_Factor < MIN_SCALE_FACTOR) || (Scale_Factor > MAX_SCALE_FACTOR)) Error_Code |= TRANMERC_SCALE_FACTOR_ERROR;

		if (Error_Code == TRANMERC_NO_ERROR)
		{
			TranMerc_a = a;
			TranMerc_f = f;
			TranMerc_Origin_Lat = Origin_Latitude;
			TranMerc_Origin_Long = (Central_Meridian > PI) ? Central_Meridian - (2*PI) : Central_Meridian;
			TranMerc_False_Easting = False_Easting;
			TranMerc_False_Northing = False_Northing;
			TranMerc_Scale_Factor = Scale_Factor;
			Set_Derived();
		}
		return (Error_Code);
	}

	/** Geodetic (radians, longitude -PI..2PI) to easting/northing in metres. */
	public static long Convert_Geodetic_To_Transverse_Mercator(double Latitude, double Longitude,
			DoubleContaner Easting, DoubleContaner Northing)
	{
		long Error_Code = TRANMERC_NO_ERROR;

		if ((Latitude < -PI_OVER_2) || (Latitude > PI_OVER_2)) Error_Code |= TRANMERC_LAT_ERROR;
		if ((Longitude < -PI) || (Longitude > (2*PI))) Error_Code |= TRANMERC_LON_ERROR;

		if (Error_Code == TRANMERC_NO_ERROR)
		{
			double dlam = Wrap_PI(Longitude - TranMerc_Origin_Long);
			double tau1 = Conformal_Tan(Math.tan(Latitude));
			double xi1  = Math.atan2(tau1, Math.cos(dlam));
			double eta1 = asinh(Math.sin(dlam) / Math.hypot(tau1, Math.cos(dlam)));
			double xi = xi1, eta = eta1;
			for (int j = 1; j <= 4; j++)
			{
				xi  += TranMerc_alpha[j] * Math.sin(2*j*xi1) * Math.cosh(2*j*eta1);
				eta += TranMerc_alpha[j] * Math.cos(2*j*xi1) * Math.sinh(2*j*eta1);
			}
			Easting.value  = TranMerc_False_Easting  + TranMerc_kA * eta;
			Northing.value = TranMerc_False_Northing + TranMerc_kA * (xi - TranMerc_xi0);
		}
		return (Error_Code);
	}

	/**
	 * Easting/northing in metres to geodetic radians, longitude in -PI..PI. Points beyond the
	 * pole (northing) or about 85 degrees from the central meridian (easting) are refused.
	 */
	public static long Convert_Transverse_Mercator_To_Geodetic(double Easting, double Northing,
			DoubleContaner Latitude, DoubleContaner Longitude)
	{
		long Error_Code = TRANMERC_NO_ERROR;
		double xi  = (Northing - TranMerc_False_Northing) / TranMerc_kA + TranMerc_xi0;
		double eta = (Easting  - TranMerc_False_Easting)  / TranMerc_kA;

		if (Math.abs(eta) > PI) Error_Code |= TRANMERC_EASTING_ERROR;
		if (Math.abs(xi) > PI_OVER_2) Error_Code |= TRANMERC_NORTHING_ERROR;

		if (Error_Code == TRANMERC_NO_ERROR)
		{
			double xi1 = xi, eta1 = eta;
			for (int j = 1; j <= 4; j++)
			{
				xi1  -= TranMerc_beta[j] * Math.sin(2*j*xi) * Math.cosh(2*j*eta);
				eta1 -= TranMerc_beta[j] * Math.cos(2*j*xi) * Math.sinh(2*j*eta);
			}
			double tau1 = Math.sin(xi1) / Math.hypot(Math.sinh(eta1), Math.cos(xi1));
			double dlam = Math.atan2(Math.sinh(eta1), Math.cos(xi1));
			/* Newton iteration for tan(latitude) from the conformal tau1 */
			double e2m = 1.0 - TranMerc_e * TranMerc_e;
			double tau = tau1;
			for (int i = 0; i < 6; i++)
			{
				double ti = Conformal_Tan(tau);
				double dtau = (tau1 - ti) / Math.hypot(1, ti) * (1 + e2m * tau * tau) / (e2m * Math.hypot(1, tau));
				tau += dtau;
				if (Math.abs(dtau) < 1e-14 * Math.max(1.0, Math.abs(tau))) break;
			}
			Latitude.value  = Math.atan(tau);
			Longitude.value = Wrap_PI(TranMerc_Origin_Long + dlam);
		}
		return (Error_Code);
	}

	/* Series coefficients, eccentricity and origin offset from the stored parameters */
	static void Set_Derived()
	{
		double f = TranMerc_f;
		double n = f / (2 - f), n2 = n*n, n3 = n2*n, n4 = n3*n;
		TranMerc_e  = Math.sqrt(f * (2 - f));
		TranMerc_kA = TranMerc_Scale_Factor * TranMerc_a / (1 + n) * (1 + n2/4 + n4/64);
		TranMerc_alpha[1] = n/2 - 2*n2/3 + 5*n3/16 + 41*n4/180;
		TranMerc_alpha[2] = 13*n2/48 - 3*n3/5 + 557*n4/1440;
		TranMerc_alpha[3] = 61*n3/240 - 103*n4/140;
		TranMerc_alpha[4] = 49561*n4/161280;
		TranMerc_beta[1]  = n/2 - 2*n2/3 + 37*n3/96 - n4/360;
		TranMerc_beta[2]  = n2/48 + n3/15 - 437*n4/1440;
		TranMerc_beta[3]  = 17*n3/480 - 37*n4/840;
		TranMerc_beta[4]  = 4397*n4/161280;
		/* rectifying latitude of the origin: the forward series on the central meridian */
		double xi1 = Math.atan(Conformal_Tan(Math.tan(TranMerc_Origin_Lat)));
		double xi = xi1;
		for (int j = 1; j <= 4; j++) xi += TranMerc_alpha[j] * Math.sin(2*j*xi1);
		TranMerc_xi0 = xi;
	}

	/* tan of the conformal latitude from tau = tan(latitude) */
	static double Conformal_Tan(double tau)
	{
		double e = TranMerc_e;
		double sig = Math.sinh(e * atanh(e * tau / Math.hypot(1, tau)));
		return tau * Math.hypot(1, sig) - sig * Math.hypot(1, tau);
	}

	static double Wrap_PI(double x)
	{
		while (x > PI) x -= 2*PI;
		while (x < -PI) x += 2*PI;
		return x;
	}

	static double asinh(double x) { double y = Math.abs(x); return Math.copySign(Math.log(y + Math.sqrt(y*y + 1)), x); }
	static double atanh(double x) { return 0.5 * Math.log((1 + x) / (1 - x)); }
}
