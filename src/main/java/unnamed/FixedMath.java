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
		// mul(3 << 16, 2 << 16) = 6 << 16. The shift rounds toward negative infinity, and results
		// beyond the int range wrap.
		return (int)(((long)a * (long)b) >> 16);
	}

	/** Q16.16 divide. */
	public static final int div(int a, int b)
	{
		// b of 0 throws ArithmeticException.
		return (int)((((long)a) << 16) / (long)b);
	}

	/** Squared length (x^2 + y^2) in Q16.16. */
	public static final int lengthSquared(int x, int y)
	{
		long sq = ((long)x * (long)x);
		sq += ((long)y * (long)y);
		// Fits an int only while x² + y² stays below 32768, a length of about 181.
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
		// 1144 is about 65536·π/180. toRadians(90 << 16) = 102960, against HALF_PI's 102944.
		return mul(deg, 1144);
	}

	/** Brings an angle in radians back towards [-PI, PI] by removing whole turns. */
	public static final int wrapAngle(int angle)
	{
		int fullCircle = 411775;

		if (angle > PI)
		{
			// Removes whole turns only. 1.9 turns (782372) keeps 0.9 turns, which is still above
			// PI.
			angle -= Math.max(1, angle / fullCircle) * fullCircle;
		}
		else if (angle < -PI)
		{
			angle += Math.max(1, (-angle) / fullCircle) * fullCircle;
		}

		return angle;
	}

	/** Series coefficients for the polynomial below. */
	private static final int COS_C1 = 5461;
	private static final int COS_C2 = 2185;
	private static final int COS_C3 = 1170;

	/**
	 * Series approximation of the cosine of a Q16.16 angle in radians.
	 * Reduces the angle to one quarter period and sets the sign from the quadrant.
	 */
	public static final int cos(int angle)
	{
		// map to quarter periods and find out which quadrant the value is in
		int sign = (angle >= 0) ? 1 : -1;

		angle *= sign;
		angle <<= 1;
		// 20861 is about 65536/PI, so doubling and multiplying counts quarter periods: HALF_PI
		// gives 65536. After the mask, bits 16 and 17 hold the quadrant.
		angle = mul(angle, 20861);
		angle &= 0x3FFFF;

		int quadrant = angle >> 16;
		quadrant &= 0x03;

		int resultSign = 1;

		angle &= 65535;

		if (quadrant!=0)
		{
			if ((quadrant & 0x01) != 0)
			{
				// mirror within the quadrant
				angle = 65536-angle;
				resultSign = -resultSign;
			}

			if ((quadrant & 0x02) != 0)
			{
				resultSign = -resultSign;
			}
		}

		// Maps the position within the quarter back to radians in 0..HALF_PI.
		angle = mul(angle, PI);

		angle >>= 1;

		// series evaluated at four times the scale
		int result = 1 << 18;

		// With 1 << 18 as 4.0, each term is the previous one times x² times 1/12 (5461), 1/30
		// (2185) and 1/56 (1170).
		int angleSquared = mul(angle, angle);
		int term = angleSquared << 1;
		result -= term;
		term = mul(mul(angleSquared, term), COS_C1);
		result += term;
		term = mul(mul(angleSquared, term), COS_C2);
		result -= term;
		result += mul(mul(angleSquared, term), COS_C3);

		// amplitude adjust
		result *= resultSign;

		// Removes the factor 4 kept for two extra bits during the series.
		result >>= 2;

		return result;
	}

	/**
	 * Arc cosine of a Q16.16 value, result in radians from 0 to PI.
	 * Uses tables near -1 and 1 and a series approximation elsewhere.
	 */
	public static final int acos(int x)
	{
		// at or below -1 the result is PI
		if (x <= (-65536))
		{
			return PI;
		}

		// values just above -1 come from a table
		if (x + 65535 < ACOS_NEAR_MINUS_ONE.length)
		{
			// Index 0 is x = -65535. The table covers -65535 to -65531.
			return ACOS_NEAR_MINUS_ONE[x + 65535];
		}

		// at or above 1 the result is zero
		if (x >= 65536)
		{
			return 0;
		}

		// values just below 1 come from a table
		if (65535 - x < ACOS_NEAR_ONE.length)
		{
			return ACOS_NEAR_ONE[65535 - x];
		}

		long xSquared = ((long) x) * ((long) x);

		// near the ends work from the root of 1 - x^2
		if (x > 46661)
		{
			// acos(x) = HALF_PI - acos(sqrt(1 - x²)), where 4294967296 is 1.0 squared. For x above
			// 46661 the root is below about 46020, so the recursion always takes the series path.
			return HALF_PI - acos(sqrt((int) ((4294967296L - xSquared + 32768) >> 16)));
		}
		else if (x < -46661)
		{
			return HALF_PI + acos(sqrt((int) ((4294967296L - xSquared + 32768) >> 16)));
		}

		// a "typical" value, use a series approximation
		int square = (int) ((xSquared + 32768) >> 16);
		int cube = mul(x, square);
		int partial = -x - mul(10923, cube);
		int fifth = mul(cube, square);
		return partial - mul(4915, fifth) - mul(2926, mul(fifth, square)) + HALF_PI;
	}

	/** {@link #cos} shifted by a quarter period. */
	public static final int sin(int angle)
	{
		return cos(angle - HALF_PI);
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

		// magnitude keeps the inputs' scale, so |dx|/norm is the cosine. acos then gives
		// 0..HALF_PI before the quadrant fix.
		int norm = magnitude(dy, dx);

		int absDx = dx < 0 ? -dx : dx;

		norm = norm > 0 ? (div(absDx, norm)) : absDx;

		int angle = acos(norm);

		if (dy < 0 && dx < 0)
		{
			angle -= PI;
		}
		else if (dy < 0 && dx > 0)
		{
			angle = -angle;
		}
		else if (dy > 0 && dx < 0)
		{
			angle = PI - angle;
		}

		return angle;
	}

	private static final int[] SQRT_TABLE = new int[48];
	private static final int ACOS_NEAR_MINUS_ONE[] = new int[] { 205525, 205375, 205260, 205163, 205077, };
	private static final int ACOS_NEAR_ONE[] = new int[] { 362, 512, 627, 724, 809, };
	private static final int SQRT_TABLE_SIZE = SQRT_TABLE.length;

	private static final int SQRT_TABLE_MAX;
 
	static
	{
		// square roots of small inputs
		SQRT_TABLE[1] = 256; SQRT_TABLE[2] = 362; SQRT_TABLE[3] = 443;
		SQRT_TABLE[4] = 512; SQRT_TABLE[5] = 572; SQRT_TABLE[6] = 627;
		SQRT_TABLE[7] = 677; SQRT_TABLE[8] = 724; SQRT_TABLE[9] = 768;
		SQRT_TABLE[10] = 810; SQRT_TABLE[11] = 849; SQRT_TABLE[12] = 887;
		SQRT_TABLE[13] = 923; SQRT_TABLE[14] = 958; SQRT_TABLE[15] = 991;
		SQRT_TABLE[16] = 1024; SQRT_TABLE[17] = 1056; SQRT_TABLE[18] = 1086;
		SQRT_TABLE[19] = 1116; SQRT_TABLE[20] = 1145; SQRT_TABLE[21] = 1173;
		SQRT_TABLE[22] = 1201; SQRT_TABLE[23] = 1227; SQRT_TABLE[24] = 1254;
		SQRT_TABLE[25] = 1280; SQRT_TABLE[26] = 1305; SQRT_TABLE[27] = 1330;
		SQRT_TABLE[28] = 1355; SQRT_TABLE[29] = 1378; SQRT_TABLE[30] = 1402;
		SQRT_TABLE[31] = 1425; SQRT_TABLE[32] = 1448; SQRT_TABLE[33] = 1471;
		SQRT_TABLE[34] = 1493; SQRT_TABLE[35] = 1515; SQRT_TABLE[36] = 1536;
		SQRT_TABLE[37] = 1557; SQRT_TABLE[38] = 1578; SQRT_TABLE[39] = 1599;
		SQRT_TABLE[40] = 1619; SQRT_TABLE[41] = 1639; SQRT_TABLE[42] = 1659;
		SQRT_TABLE[43] = 1679; SQRT_TABLE[44] = 1698; SQRT_TABLE[45] = 1717;
		SQRT_TABLE[46] = 1736; SQRT_TABLE[47] = 1755;
		SQRT_TABLE_MAX = SQRT_TABLE[SQRT_TABLE_SIZE - 1];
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
		if (x < SQRT_TABLE_SIZE)
		{
			return SQRT_TABLE[x];
		}

		int scaled = x;

		if (x < SQRT_TABLE_MAX)
		{
			// Scaling by 4, or by 1/4 above 64.0 (4194304), halves or doubles the root. This is
			// undone below.
			scaled = x << 2;
		}
		else if (x > 4194304)
		{
			scaled = x >> 2;
		}

		if (scaled > 65200 && scaled < 65800)
		{
			// Near 1.0 the root is (s + 1.0)/2, the tangent at 1.
			r = ((scaled) + 65536) >> 1;
		}
		else
		{
			// other values are found by binary search
			int scaledEighth = scaled >> 3;

			// hi = min(s/8 + 2.0, 128.0). s/8 + 2 is never below √s, since (√s - 4)² ≥ 0. 13
			// halvings shrink a width of at most 1 << 23 to 1 << 10.
			r = scaledEighth + (1 << 17);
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
			lo += SQRT_TABLE[SQRT_TABLE_SIZE - 1];
			r = (hi + lo) >> 1;
			for (int iteration = 0; iteration < 13; iteration++)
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
		if (x < SQRT_TABLE_MAX)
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
		// from and to are plain ints: lerp(10, 20, 32768) = 15. |to - from| must stay below 32768
		// or the shift overflows.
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
			// div only runs when min ≤ scale < max, so equal bounds never divide by zero.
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

			int offset = (scale - min);
			int range = (max - min);

			t = div(offset, range);

			result = (mul(t, t));
			// 3t² - 2t³. t = 32768 (0.5) gives 32768.
			result = ((((-2) * mul(result, t)) + ((3) * result)));
		}

		return (result);
	}

	// integer pythagorean theorem

	public static int magnitude(int a, int b)
	{

		long root, sumOfSquares, previous;
		int result;

		a = Math.abs(a);
		b = Math.abs(b);

		// magnitude(3, 4) steps 13, 7, 5, 5 and returns 5. Zero inputs return 0 without dividing.
		sumOfSquares = (long)a * (long)a + (long)b * (long)b;

		root = (1 + sumOfSquares) >> 1;

		previous = 1;

		while (Math.abs(root - previous) > 1)	 /* Algorithm doesn't converge for |r-previous| == 1 */
		{
			previous = root;
			root = (root + sumOfSquares / root) >> 1;
		}

		/* Algorithm may return too high value for root. */
		while (root * root > sumOfSquares)
		{
			root--;
		}

		result = (int)root;

		return (result);
	}
}
