package unnamed;

/**
 * Q16.16 fixed-point math primitives and integer approximations.
 *
 * All values are 32-bit ints with 16 fractional bits.
 */
public abstract class FixedMath
{
	/** pi in Q16.16 fixed point. */
	private static final int PI = 205887;

	/** pi / 2 in Q16.16 fixed point. */
	private static final int HALF_PI = 102944;

	/** Q16.16 multiply. */
	public static final int mul(int a, int b)
	{
		return (int)(((long)a * (long)b) >> 16);
	}

	/** Q16.16 divide. */
	public static final int div(int a, int b)
	{
		return (int)((((long)a) << 16) / (long)b);
	}

	/** Squared length (x^2 + y^2) in Q16.16. */
	public static final int lengthSquared(int x, int y)
	{
		long sq = ((long)x * (long)x);
		sq += ((long)y * (long)y);
		return (int)(sq >> 16);
	}

	/** Euclidean magnitude in Q16.16. */
	public static final int hypot(int x, int y)
	{
		long sq = ((long)x * (long)x);
		sq += ((long)y * (long)y);
		return sqrt((int)(sq >> 16));
	}

	/** degrees to radians in Q16.16. */
	public static final int toRadians(int deg)
	{
		return mul(deg, 1144);
	}

	/** Brings an angle in radians back towards [-PI, PI] by removing whole turns. */
	public static final int wrapAngle(int angle)
	{
		int fullCircle = 411775;

		if (angle > PI)
		{
			angle -= Math.max(1, angle / fullCircle) * fullCircle;
		}
		else if (angle < -PI)
		{
			angle += Math.max(1, (-angle) / fullCircle) * fullCircle;
		}

		return angle;
	}

	/** Series coefficients for the polynomial below. */
	private static final int SIN_C1 = 5461;
	private static final int SIN_C2 = 2185;
	private static final int SIN_C3 = 1170;

	/**
	 * Series approximation of the cosine of a Q16.16 angle in radians.
	 * Reduces the angle to one quarter period and sets the sign from the quadrant.
	 */
	public static final int sin(int angle)
	{
		// map to quarter periods and find out which quadrant the value is in
		int sign = (angle >= 0) ? 1 : -1;

		angle *= sign;
		angle <<= 1;
		angle = mul(angle, 20861);
		angle &= 0x3FFFF;

		int quadri = angle >> 16;
		quadri &= 0x03;

		int sc = 1;

		angle &= 65535;

		if (quadri!=0)
		{
			if ((quadri & 0x01) != 0)
			{
				// mirror within the quadrant
				angle = 65536-angle;
				sc = -sc;
			}

			if ((quadri & 0x02) != 0)
			{
				sc = -sc;
			}
		}

		angle = mul(angle, PI);

		angle >>= 1;

		// series evaluated at four times the scale
		int fxr = 1 << 18;

		int ii = mul(angle, angle);
		int jj = ii << 1;
		fxr -= jj;
		jj = mul(mul(ii, jj), SIN_C1);
		fxr += jj;
		jj = mul(mul(ii, jj), SIN_C2);
		fxr -= jj;
		fxr += mul(mul(ii, jj), SIN_C3);

		// amplitude adjust
		fxr *= sc;

		fxr >>= 2;

		return fxr;
	}

	/**
	 * Arc cosine of a Q16.16 value, result in radians from 0 to PI.
	 * Uses tables near -1 and 1 and a series approximation elsewhere.
	 */
	public static final int cos(int angle)
	{
		// at or below -1 the result is PI
		if (angle <= (-65536))
		{
			return PI;
		}

		// values just above -1 come from a table
		if (angle + 65535 < SIN_TABLE.length)
		{
			return SIN_TABLE[angle + 65535];
		}

		// at or above 1 the result is zero
		if (angle >= 65536)
		{
			return 0;
		}

		// values just below 1 come from a table
		if (65535 - angle < COS_TABLE.length)
		{
			return COS_TABLE[65535 - angle];
		}

		long di = ((long) angle) * ((long) angle);

		// near the ends work from the root of 1 - x^2
		if (angle > 46661)
		{
			return HALF_PI - cos(sqrt((int) ((4294967296L - di + 32768) >> 16)));
		}
		else if (angle < -46661)
		{
			return HALF_PI + cos(sqrt((int) ((4294967296L - di + 32768) >> 16)));
		}

		// a "typical" value, use a series approximation
		int sq = (int) ((di + 32768) >> 16);
		int cube = mul(angle, sq);
		int cerr = -angle - mul(10923, cube);
		int fifth = mul(cube, sq);
		return cerr - mul(4915, fifth) - mul(2926, mul(fifth, sq)) + HALF_PI;
	}

	/** {@link #sin} shifted by a quarter period. */
	public static final int cosFromAngle(int angle)
	{
		return sin(angle - HALF_PI);
	}

	/**
	 * Integer atan2 approximation, all Q16.16.
	 * Returns the angle in [-PI, PI].
	 */
	public static final int atan2(int dy, int dx)
	{
		// handle the axes as specials
		if (dy == 0)
		{
			return dx < 0 ? PI : 0;
		}
		else if (dx == 0)
		{
			return dy < 0 ? -HALF_PI : HALF_PI;
		}

		int di = magnitude(dy, dx);

		int absDx = dx < 0 ? -dx : dx;

		di = di > 0 ? (div(absDx, di)) : absDx;

		int cernr = cos(di);

		if (dy < 0 && dx < 0)
		{
			cernr -= PI;
		}
		else if (dy < 0 && dx > 0)
		{
			cernr = -cernr;
		}
		else if (dy > 0 && dx < 0)
		{
			cernr = PI - cernr;
		}

		return cernr;
	}

	private static final int[] TABLE = new int[48];
	private static final int SIN_TABLE[] = new int[] { 205525, 205375, 205260, 205163, 205077, };
	private static final int COS_TABLE[] = new int[] { 362, 512, 627, 724, 809, };
	private static final int TABLE_SIZE = TABLE.length;

	private static final int TABLE_MAX;
 
	static
	{
		// square roots of small inputs
		TABLE[1] = 256; TABLE[2] = 362; TABLE[3] = 443;
		TABLE[4] = 512; TABLE[5] = 572; TABLE[6] = 627;
		TABLE[7] = 677; TABLE[8] = 724; TABLE[9] = 768;
		TABLE[10] = 810; TABLE[11] = 849; TABLE[12] = 887;
		TABLE[13] = 923; TABLE[14] = 958; TABLE[15] = 991;
		TABLE[16] = 1024; TABLE[17] = 1056; TABLE[18] = 1086;
		TABLE[19] = 1116; TABLE[20] = 1145; TABLE[21] = 1173;
		TABLE[22] = 1201; TABLE[23] = 1227; TABLE[24] = 1254;
		TABLE[25] = 1280; TABLE[26] = 1305; TABLE[27] = 1330;
		TABLE[28] = 1355; TABLE[29] = 1378; TABLE[30] = 1402;
		TABLE[31] = 1425; TABLE[32] = 1448; TABLE[33] = 1471;
		TABLE[34] = 1493; TABLE[35] = 1515; TABLE[36] = 1536;
		TABLE[37] = 1557; TABLE[38] = 1578; TABLE[39] = 1599;
		TABLE[40] = 1619; TABLE[41] = 1639; TABLE[42] = 1659;
		TABLE[43] = 1679; TABLE[44] = 1698; TABLE[45] = 1717;
		TABLE[46] = 1736; TABLE[47] = 1755;
		TABLE_MAX = TABLE[TABLE_SIZE - 1];
	}

	private FixedMath()
	{
	}

	/** Square root of a Q16.16 value. */
	public static final int sqrt(int x)
	{
		int r;

		if (x < 0)
		{
			return 0;
		}

		// use a table to approximate the sqrt.
		if (x < TABLE_SIZE)
		{
			return TABLE[x];
		}

		int scaled = x;

		if (x < TABLE_MAX)
		{
			scaled = x << 2;
		}
		else if (x > 4194304)
		{
			scaled = x >> 2;
		}

		if (scaled > 65200 && scaled < 65800)
		{
			r = ((scaled) + 65536) >> 1;
		}
		else
		{
			// other values are found by binary search
			int rs = scaled >> 3;

			r = rs + (1 << 17);
			int hi;

			if (r > (1 << 23))
			{
				hi = 1 << 23;
			}
			else
			{
				hi = r;
			}

			int lo = 0;
			lo += TABLE[TABLE_SIZE - 1];
			r = (hi + lo) >> 1;
			for (int tmp = 0; tmp < 13; tmp++)
			{
				if (mul(r, r) > scaled)
				{
					hi = r;
				}
				else
				{
					lo = r;
				}

				r = (hi + lo) >> 1;
			}
		}

		// undo the input scaling.
		if (x < TABLE_MAX)
		{
			r >>= 1;
		}
		else if (x > 4194304)
		{
			r <<= 1;
		}

		return r;
	}

	/** Interpolates integer values by a Q16.16 factor. */
	public static final int lerp(int from, int to, int scale)
	{
		return (((mul((to - from) << 16, scale)) >> 16) + from);
	}
	
	/** Interpolates Q16.16 values by a Q16.16 factor. */
	public static final int lerpLinear(int min, int max, int scale)
	{
		int result = (mul((max - min), scale) + min);
		return (result);
	}

	public static int linearStep(int min, int max, int scale)
	{
		int result;

		if (scale < min)
		{
			result = 0;
		}
		else if (scale >= max)
		{
			result = 65536;
		}
		else
		{
			result = div(scale - min, max - min);
		}

		return (result);
	}
	
	/** Smooth 0..1 (Q16.16) transition of scale between min and max. */
	public static final int smoothStep(int min, int max, int scale)
	{
		int result;

		if (scale < min)
		{
			result = 0;
		}
		else if (scale >= max)
		{
			result = 65536;
		}
		else
		{
			int t;

			int val = (scale - min);
			int val2 = (max - min);

			t = div(val, val2);

			result = (mul(t, t));
			result = ((((-2) * mul(result, t)) + ((3) * result)));
		}

		return (result);
	}

	// integer pythagorean theorem

	public static int magnitude(int a, int b)
	{

		long root, n, d;
		int result;

		a = Math.abs(a);
		b = Math.abs(b);

		n = (long)a * (long)a + (long)b * (long)b;

		root = (1 + n) >> 1;

		d = 1;

		while (Math.abs(root - d) > 1)	 /* Algorithm doesn't converge for |r-d| == 1 */
		{
			d = root;
			root = (root + n / root) >> 1;
		}

		/* Algorithm may return too high value for root. */
		while (root * root > n)
		{
			root--;
		}

		result = (int)root;

		return (result);
	}
}
