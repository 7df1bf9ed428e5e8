package com.velsavia.math;

import java.io.PrintStream;

/**
 * Double-double arithmetic helpers, series evaluations and table-dumping utilities.
 * Each double-double value is held in a two-element array of high and low words.
 */
class DoubleDoubleMath
{
	private static final long MAX_LENGTH = 1024L * 1024L * 1024L;

	/**
	 * Prevent instantiation of this class.
	 */
	private DoubleDoubleMath() { }


	/**
	 * Initialize sin/cos/tan tables at the points i / 8.
	 *
	 * @param ajm21 receives the high words of sin(i / 8).
	 * @param ajm21lo receives the low words of sin(i / 8).
	 * @param ajm22 receives the high words of cos(i / 8).
	 * @param ajm22lo receives the low words of cos(i / 8).
	 * @param jmagic number of table entries to fill.
	 * @param atwopj receives the high words of tan(i / 8).
	 * @param atwopjlo receives the low words of tan(i / 8).
	 */
	private static void initTables(final double[] ajm21,
								   final double[] ajm21lo,
								   final double[] ajm22,
								   final double[] ajm22lo,
								   final int jmagic,
								   final double[] atwopj,
								   final double[] atwopjlo)
	{
		// The first loop always writes entries 0 to 6, whatever jmagic is, so every output array
		// needs at least seven elements. Entries from 7 on are built only from lower indices, so
		// they must be filled in increasing order.
		final double[] temp = new double[2];
		for (int i = 0; i < 7; i++)
		{
			final double a = (double)i / 8.0;
			sin(a, temp);
			ajm21[i] = temp[0];
			ajm21lo[i] = temp[1];
			cos(a, temp);
			ajm22[i] = temp[0];
			ajm22lo[i] = temp[1];
		}
		/* Remaining entries from the double-angle and angle-sum formulas */
		for (int i = 7; i < jmagic; i++)
		{
			final double[] a = new double[2];
			final double[] b = new double[2];
			final double[] c;
			final double[] d;
			final double[] e;

			c = new double[2];
			d = new double[2];
			e = new double[2];
			// An even i doubles the angle (i/2)/8, using sin 2a = 2 sin a cos a and cos 2a = cos^2
			// a - sin^2 a. For i = 8 this uses entry 4.
			if ((i & 1) == 0)
			{
				a[0] = ajm21[i / 2];
				a[1] = ajm21lo[i / 2];
				b[0] = ajm22[i / 2];
				b[1] = ajm22lo[i / 2];
				multiply(a, b, temp);
				ajm21[i] = temp[0] * 2.0;
				ajm21lo[i] = temp[1] * 2.0;
				multiply(b, b, c);
				multiply(a, a, d);
				d[0] = -d[0];
				d[1] = -d[1];
				add(c, d, temp);
				ajm22[i] = temp[0];
				ajm22lo[i] = temp[1];
			}
			else
			{
				// An odd i adds the angles (i/2)/8 and (i/2 + 1)/8 through the angle-sum formulas.
				// For i = 9 this combines entries 4 and 5.
				a[0] = ajm21[i / 2];
				a[1] = ajm21lo[i / 2];
				b[0] = ajm22[i / 2];
				b[1] = ajm22lo[i / 2];
				c[0] = ajm21[i / 2 + 1];
				c[1] = ajm21lo[i / 2 + 1];
				d[0] = ajm22[i / 2 + 1];
				d[1] = ajm22lo[i / 2 + 1];
				// multiply writes z[0] before it reads x[0] again, so its output must never share
				// an array with an input. add reads each word before writing it, so add(temp, e,
				// temp) is allowed.
				multiply(a, d, e);
				multiply(b, c, temp);
				add(temp, e, temp);
				ajm21[i] = temp[0];
				ajm21lo[i] = temp[1];
				multiply(b, d, temp);
				multiply(a, c, e);
				e[0] = -e[0];
				e[1] = -e[1];
				add(temp, e, temp);
				ajm22[i] = temp[0];
				ajm22lo[i] = temp[1];
			}
		}
		// tan is sin times the reciprocal of cos. c is a copy because reciprocal rewrites its
		// argument when the high word is zero.
		for (int j = 0; j < jmagic; j++)
		{
			final double[] a = new double[2];
			final double[] b = new double[2];
			final double[] c = new double[2];
			c[0] = ajm22[j];
			c[1] = ajm22lo[j];
			reciprocal(c, b);
			a[0] = ajm21[j];
			a[1] = ajm21lo[j];
			multiply(a, b, c);
			atwopj[j] = c[0];
			atwopjlo[j] = c[1];
		}
	}

	/**
	 * Compute cos(x) in double-double arithmetic from its Taylor series.
	 *
	 * @param x the argument.
	 * @param result if non-null, the double-double result is returned here.
	 *
	 * @return the result rounded to a double.
	 */
	static double cos(final double x, final double[] result)
	{
		double[] xx = new double[2];    /* split x */
		double[] r = new double[2];     /* result */
		final double[] y = new double[2];     /* series coefficient */
		final double[] z = new double[2];     /* temp */

		split(x, xx);

		/* Horner evaluation using the even-order terms */
		r[1] = 0.0;
		r[0] = 0.0;
		// Every step multiplies by x, but a coefficient is added only at even i, giving the sum of
		// +-x^i/i! for even i up to 18. The sign is negative where bit 1 of i is set (i = 2, 6,
		// 10, ...), so the result is 1 - x^2/2 + x^4/24 - ... and it is truncated, so the error
		// grows with |x|.
		for (int i = FACTORIALS.length - 1; i >= 0; i--)
		{
			multiply(xx, r, z);
			r[0] = z[0];
			r[1] = z[1];
			if ((i & 1) == 0)
			{
				split(FACTORIALS[i], z);
				reciprocal(z, y);
				if ((i & 2) != 0)
				{
					y[0] = -y[0];
					y[1] = -y[1];
				}
				add(r, y, z);
				r[0] = z[0];
				r[1] = z[1];
			}
		}

		/* Pass result back */
		if (result != null)
		{
			result[0] = r[0];
			result[1] = r[1];
		}

		return r[0] + r[1];
	}

	/**
	 * Compute sin(x) in double-double arithmetic from its Taylor series.
	 *
	 * @param x the argument.
	 * @param result if non-null, the double-double result is returned here.
	 *
	 * @return the result rounded to a double.
	 */
	static double sin(final double x, final double[] result)
	{
		double[] xx = new double[2];    /* split x */
		double[] r = new double[2];     /* result */
		final double[] y = new double[2];     /* series coefficient */
		final double[] z = new double[2];     /* temp */

		split(x, xx);

		/* Horner evaluation using the odd-order terms */
		r[1] = 0.0;
		r[0] = 0.0;
		// As in cos, but only odd i up to 19 add a term, negative for i = 3, 7, 11, ...: x - x^3/6
		// + x^5/120 - ... The series is truncated; initTables calls it only for |x| <= 6/8.
		for (int i = FACTORIALS.length - 1; i >= 0; i--)
		{
			multiply(xx, r, z);
			r[0] = z[0];
			r[1] = z[1];
			if ((i & 1) != 0)
			{
				split(FACTORIALS[i], z);
				reciprocal(z, y);
				if ((i & 2) != 0)
				{
					y[0] = -y[0];
					y[1] = -y[1];
				}
				add(r, y, z);
				r[0] = z[0];
				r[1] = z[1];
			}
		}

		/* Pass result back */
		if (result != null)
		{
			result[0] = r[0];
			result[1] = r[1];
		}

		return r[0] + r[1];
	}

	/**
	 * Compute exp(x) in double-double arithmetic from its Taylor series.
	 *
	 * @param x the argument.
	 * @param result if non-null, the double-double result is returned here.
	 *
	 * @return the result rounded to a double.
	 */
	static double exp(final double x, final double[] result)
	{
		double[] xx = new double[2];    /* split x */
		double[] r = new double[2];     /* result */
		final double[] y = new double[2];     /* series coefficient */
		final double[] z = new double[2];     /* temp */

		split(x, xx);

		r[1] = 0.0;
		r[0] = 0.0;
		// Every term is added with a positive sign, so this is the sum of x^i/i! for i = 0..19; x
		// = 1 gives about 2.71828. The truncation error grows with |x|.
		for (int i = FACTORIALS.length - 1; i >= 0; i--)
		{
			/* Accumulate series */
			multiply(xx, r, z);
			r[0] = z[0];
			r[1] = z[1];
			split(FACTORIALS[i], z);
			reciprocal(z, y);
			add(r, y, z);
			r[0] = z[0];
			r[1] = z[1];
		}

		/* Pass result back */
		if (result != null)
		{
			result[0] = r[0];
			result[1] = r[1];
		}

		return r[0] + r[1];
	}

	/**
	 * Split a double into a high part and the remainder.
	 *
	 * @param x the double to split.
	 * @param xx the split result is placed here.
	 */
	private static void split(final double x, final double[] xx)
	{
		// The guard keeps x * 1.073741824E9 from overflowing; beyond it the value is scaled down
		// before the product is formed. In both branches the low word is what is left of x after
		// the high word.
		if (x < 8E298 && x > -8E298)
		{
			// Adding and then subtracting t rounds off the low-order bits of x, leaving a short
			// high word.
			final double t = x * 1.073741824E9;
			xx[0] = x + t - t;
			xx[1] = x - xx[0];
		}
		else
		{
			/* Scaled form for very large magnitudes */
			xx[0] = ((x + x * 9.313225746154785E-10) - x) * 1.073741824E9;
			xx[1] = x - xx[0];
		}
	}

	/**
	 * Renormalize a split value in place.
	 *
	 * @param c the split value.
	 */
	private static void renormalize(final double[] c)
	{
		// t is the rounded sum and e its rounding error, exact when |c[0]| >= |c[1]|. The error is
		// folded back into the low word rather than lost.
		final double t = c[0] + c[1];
		double e = t - c[0];
		e = c[1] - e;
		// The sum is then re-split the same way split() does, so the high word keeps that
		// shortened form.
		if (t < 8E298 && t > -8E298)
		{
			final double tt = t * 1.073741824E9;
			c[0] = t + tt - tt;
			c[1] = t - c[0] + e;
		}
		else
		{
			/* Scaled form for very large magnitudes */
			c[0] = (t + t * 9.313225746154785E-10 - t) * 1.073741824E9;
			c[1] = t - c[0] + e;
		}
	}

	/**
	 * Multiplies two split values and renormalizes the product.
	 *
	 * @param x x, in split format.
	 * @param y y, in split format.
	 * @param z location to store product x * y.
	 */
	private static void multiply(final double[] x, final double[] y, final double[] z)
	{
		// Only the product of the high words goes into z[0]; the three cross terms make up the low
		// word.
		z[0] = x[0] * y[0];
		z[1] = (x[0] * y[1] + x[1] * y[0]) + x[1] * y[1];
		renormalize(z);
	}

	/**
	 * Adds two split values and renormalizes the sum.
	 *
	 * @param x x, in split format.
	 * @param y y, in split format.
	 * @param z location to store sum x + y.
	 */
	private static void add(final double[] x, final double[] y, final double[] z)
	{
		z[0] = x[0] + y[0];
		z[1] = x[1] + y[1];
		renormalize(z);
	}

	/**
	 * Computes the reciprocal of a split quantity, into another split quantity.
	 *
	 * @param x the split value to be reciprocated; if its high word is zero, the low word is moved into it.
	 * @param y where to put the result.
	 */
	static void reciprocal(final double[] x, final double[] y)
	{
		// Moving the low word up lets a value with a zero high word still be inverted, and this
		// changes the caller's array. If both words are zero, y[0] becomes infinite.
		if (x[0] == 0.0)
		{
			x[0] = x[1];
			x[1] = 0.0;
		}

		/* Initial approximation */
		y[0] = 0.9999997615814209 / x[0];
		y[1] = (2.384185791015625E-7 * x[0] - 0.9999997615814209 * x[1]) / (x[0] * x[0] + x[0] * x[1]);
		// NaN, for example from 0/0 when x is zero, is the only value unequal to itself.
		if (y[1] != y[1])
		{
			/* NaN: set the low word to zero */
			y[1] = 0.0;
		}

		/* Refine with two Newton correction steps */
		renormalize(y);
		// Each pass applies Newton's step y += y(1 - xy) to the low word only, and the result is
		// not renormalized afterwards.
		for (int i = 0; i < 2; i++)
		{
			final double temp = (1.0 - y[0] * x[0] - y[0] * x[1] - y[1] * x[0] - y[1] * x[1]) * (y[0] + y[1]);
			y[1] += temp;
		}
	}

	/**
	 * Multiplies two split values, splitting each word again and accumulating the partial products with
	 * compensated summation.
	 *
	 * @param x x, in split format.
	 * @param y y, in split format.
	 * @param z location to store product <code>x * y</code>.
	 */
	private static void multiplyAccurate(final double[] x, final double[] y, final double[] z)
	{
		double[] xx = new double[2];    /* Temp0 */
		double[] yy = new double[2];    /* Temp1 */
		double[] zz = new double[2];    /* Temp2 */

		/* X0 * Y0 and X0 * Y1 */
		split(x[0], xx);
		split(y[0], yy);
		multiply(xx, yy, zz);
		z[0] = zz[0];
		z[1] = zz[1];
		split(y[1], yy);
		multiply(xx, yy, zz);
		xx[0] = z[0] + zz[0];
		z[1] -= xx[0] - z[0] - zz[0];
		z[0] = xx[0];
		xx[0] = z[0] + zz[1];
		z[1] -= xx[0] - z[0] - zz[1];
		z[0] = xx[0];

		/* X1 * Y0 */
		split(x[1], xx);
		split(y[0], yy);
		multiply(xx, yy, zz);
		xx[0] = z[0] + zz[0];
		z[1] -= xx[0] - z[0] - zz[0];
		z[0] = xx[0];
		xx[0] = z[0] + zz[1];
		z[1] -= xx[0] - z[0] - zz[1];
		z[0] = xx[0];

		/* X1 * Y1 */
		split(x[1], xx);
		split(y[1], yy);
		multiply(xx, yy, zz);
		xx[0] = z[0] + zz[0];
		z[1] -= xx[0] - z[0] - zz[0];
		z[0] = xx[0];
		xx[0] = z[0] + zz[1];
		z[1] -= xx[0] - z[0] - zz[1];
		z[0] = xx[0];
	}

	/**
	 * Computes e<SUP>k</SUP> for an integer k by binary exponentiation; k &lt;= 0 gives 1.
	 *
	 * @param k the exponent.
	 * @param x if non-null, the renormalized double-double result is returned here.
	 *
	 * @return e<SUP>k</SUP>.
	 */
	static double expInt(final int k, final double[] x)
	{
		double[] a = new double[2];
		double[] y = new double[2];
		double[] r = new double[2];
		int i = k;

		// a holds e as a double-double: Math.E plus a low-word correction.
		a[0] = Math.E;
		a[1] = 1.4456468917292502E-16;

		split(1.0, r);

		/* Square-and-multiply */
		while (i > 0)
		{
			if ((i & 1) != 0)
			{
				multiplyAccurate(r, a, y);
				r[0] = y[0];
				r[1] = y[1];
			}

			i >>= 1;
			multiplyAccurate(a, a, y);
			a[0] = y[0];
			a[1] = y[1];
		}

		if (x != null)
		{
			x[0] = r[0];
			x[1] = r[1];
			renormalize(x);
		}

		// The return value sums the words without renormalizing; only x receives the renormalized
		// form.
		return r[0] + r[1];
	}

	/*
	 * Cached constants and tables.
	 */
	private static final double[] FACTORIALS = {
		1.0,                                        /* 0 */
		1.0,                                        /* 1 */
		2.0,                                        /* 2 */
		6.0,                                        /* 3 */
		24.0,                                       /* 4 */
		120.0,                                      /* 5 */
		720.0,                                      /* 6 */
		5040.0,                                     /* 7 */
		40320.0,                                    /* 8 */
		362880.0,                                   /* 9 */
		3628800.0,                                  /* 10 */
		39916800.0,                                 /* 11 */
		479001600.0,                                /* 12 */
		6227020800.0,                               /* 13 */
		87178291200.0,                              /* 14 */
		1307674368000.0,                            /* 15 */
		20922789888000.0,                           /* 16 */
		355687428096000.0,                          /* 17 */
		6402373705728000.0,                         /* 18 */
		121645100408832000.0,                       /* 19 */
	};

	/**
	 * Series coefficients used by {@link #evalChebyshev(double)}, as double-double pairs.
	 */
	private static final double[][] CHEBYSHEV_COEFFS = {
		{2.0, 0.0},
		{0.6666666269302368, 3.9736429850260626e-08},
		{0.3999999761581421, 2.3841857910019882e-08},
		{0.2857142686843872, 1.7029898543501842e-08},
		{0.2222222089767456, 1.3245471311735498e-08},
		{0.1818181574344635, 2.4384203044354907e-08},
		{0.1538461446762085, 9.140260083262505e-09},
		{0.13333332538604736, 9.220590270857665e-09},
		{0.11764700710773468, 1.2393345855018391e-08},
		{0.10526403784751892, 8.251545029714408e-09},
		{0.0952233225107193, 1.2675934823758863e-08},
		{0.08713622391223907, 1.1430250008909141e-08},
		{0.07842259109020233, 2.404307984052299e-09},
		{0.08371849358081818, 1.176342548272881e-08},
		{0.030589580535888672, 1.2958646899018938e-09},
		{0.14982303977012634, 1.225743062930824e-08}
	};

	private static final String OPEN_BRACE = "    {";
	private static final String CLOSE_BRACE = "    };";

	/**
	 * Approximates ln(x) as an odd series in s = (x - 1) / (x + 1).
	 *
	 * @param x x-input.
	 *
	 * @return The result, in double-double format.
	 */
	static double[] evalChebyshev(final double x)
	{
		double[] xx = new double[2];
		double[] zz = new double[2];
		double[] result = new double[2];
		double[] t = new double[2];

		// This forms s = (x - 1) / (x + 1) by adding 1, inverting, and then subtracting 2 from the
		// same words. It relies on reciprocal leaving xx unchanged, which holds unless the high
		// word of x + 1 is zero.
		split(x, xx);
		xx[0] += 1.0;
		renormalize(xx);
		reciprocal(xx, t);
		xx[0] -= 2.0;
		renormalize(xx);
		multiply(xx, t, result);

		xx[0] = result[0];
		xx[1] = result[1];
		multiply(xx, xx, zz);
		// Horner in s^2 starts from the last entry, and the final multiply by s makes entry i
		// weight s^(2i+1). With leading entries near 2, 2/3 and 2/5 this is 2(s + s^3/3 + s^5/5 +
		// ...); x = 3 gives s = 0.5 and about 1.0986, which is ln 3.
		result[0] = CHEBYSHEV_COEFFS[CHEBYSHEV_COEFFS.length - 1][0];
		result[1] = CHEBYSHEV_COEFFS[CHEBYSHEV_COEFFS.length - 1][1];
		for (int i = CHEBYSHEV_COEFFS.length - 2; i >= 0; i--)
		{
			multiply(result, zz, t);
			result[0] = t[0];
			result[1] = t[1];
			add(result, CHEBYSHEV_COEFFS[i], t);
			result[0] = t[0];
			result[1] = t[1];
		}

		multiply(result, xx, t);
		result[0] = t[0];
		result[1] = t[1];
		return result;
	}

	/**
	 * Dump a table using Java syntax.
	 *
	 * @param f       file to print to.
	 * @param name    full table name (formatted).
	 * @param columns expected number of rows in the table.
	 * @param table   reference to the table object.
	 */
	static void dumpTable(final PrintStream f,
							   final String name,
							   final int columns,
							   final double[][] table)
	{
		String literal;

		// The name is printed before the check, so a mismatch still leaves it in the stream. The
		// check compares columns with the number of rows.
		f.println(name);
		checkDimension(columns, table.length);
		f.println("    { ");
		int row = 0;
		for (final double[] e : table)
		{
			f.print("        {");
			for (final double value : e)
			{
				literal = toLiteral(value);
				// Each value goes in a left-justified 25-character column.
				f.printf("%-25.25s", literal);
			}
			// Each row ends with a comment holding its zero-based index.
			f.println('}' + ", " + ("// " + row++));
		}
		f.println(CLOSE_BRACE);
	}

	/**
	 * Dump an array using Java syntax.
	 *
	 * @param f          file to print to.
	 * @param name       full array name (formatted).
	 * @param expectSize expected array size.
	 * @param array      reference to the array object.
	 */
	static void dumpArray(final PrintStream f,
							   final String name,
							   final int expectSize,
							   final double[] array)
	{
		// As in dumpTable, the name line is printed before the size is checked.
		f.println(name + '=');
		checkDimension(expectSize, array.length);
		f.println(OPEN_BRACE);
		for (final double value : array)
		{
			f.printf("        %s%n", toLiteral(value));
		}
		f.println(CLOSE_BRACE);
	}

	/**
	 * Format a literal in Java syntax.
	 *
	 * @param arg value to print.
	 *
	 * @return literal representing arg.
	 */
	static String toLiteral(final double arg)
	{
		// NaN fails every comparison, so it is caught here; otherwise it would print as "NaNd,".
		if (arg != arg)
		{
			return "Double.NaN,";
		}
		// Non-negative values get an explicit '+', and -0.0 does too because it compares equal to
		// 0.0. Every literal ends in a comma.
		return (arg >= 0.0 ? "+" : "") + Double.toString(arg) + "d,";
	}

	/**
	 * Checks a dimension used in dumps.
	 *
	 * @param expect expected dimension.
	 * @param got    got dimension.
	 */
	private static void checkDimension(final int expect, final int got)
	{
		if (expect != got)
		{
			throw new FitArgumentException("dimension mismatch");
		}
	}
}
