package com.velsavia.math;

/**
 * Represents a floating point number that is twice the precision of a
 * double.
 */
class DoubleDouble
{

	public static final DoubleDouble NAN = new DoubleDouble(Double.NaN, 0.0);
	public static final DoubleDouble POSITIVE_INFINITY = new DoubleDouble(Double.POSITIVE_INFINITY, 0.0);
	public static final DoubleDouble NEGATIVE_INFINITY = new DoubleDouble(Double.NEGATIVE_INFINITY, 0.0);

	/**
	 * The full value of the number.
	 */
	final double hi;

	/**
	 * The high order part of the number.
	 */
	private final double splitHi;

	/**
	 * The low order part of the number.
	 */
	private final double splitLo;


	/**
	 * Clearing the low 27 of the 52 stored mantissa bits leaves 26 significant bits, so the
	 * product of two splitHi values is exact in a double. splitLo is the exact remainder.
	 */
	DoubleDouble(double val)
	{
		this.hi = val;
		// Clear the low 27 bits of the mantissa to get the high order part.
		this.splitHi = Double.longBitsToDouble(Double.doubleToRawLongBits(val) & ~0x7ffffffL);
		this.splitLo = val - this.splitHi;
	}

	DoubleDouble(double hi, double lo)
	{
		// When hi is zero the sum is lo. An explicit -0.0 is kept when hi is -0.0 and lo is zero,
		// because -0.0 + 0.0 would give +0.0.
		this((hi == 0.0) ? (((lo == 0.0) && (Double.doubleToRawLongBits(hi) == Long.MIN_VALUE)) ? -0.0 : lo) :
										hi + lo, hi, lo);
	} // constructor

	DoubleDouble(double hi, double splitHi, double splitLo)
	{
		this.hi = hi;
		this.splitHi = splitHi;
		this.splitLo = splitLo;
	} // constructor

	public DoubleDouble multiply(DoubleDouble val)
	{
		DoubleDouble hi_hi = new DoubleDouble(this.hi * val.hi);
		// lo is the rounding error of the hi product, rebuilt from the partial products of the
		// split halves.
		double lo = this.splitLo * val.splitLo -
			(((hi_hi.hi - this.splitHi * val.splitHi
				) - this.splitLo * val.splitHi
				) - this.splitHi * val.splitLo
				);
		return new DoubleDouble(hi_hi.splitHi, hi_hi.splitLo + lo);
	} // multiply


	/**
	 * Returns the reciprocal, i.e. a DoubleDouble y such that this*y is
	 * reasonably close to 1.
	 *
	 * @return the reciprocal.
	 */
	public DoubleDouble reciprocal()
	{
		double q = 1.0 / this.hi;
		DoubleDouble y = new DoubleDouble(q);

		// xy should be close to 1. The correction below is one Newton step, y - (xy - 1)/x.
		DoubleDouble xy = this.multiply(y);

		// the amount by which this*y differs from 1
		double dq = xy.splitHi - 1.0 + xy.splitLo;

		// This may generate a divide-by-zero, but that's ok.
		if (Double.isNaN(dq))
			return y;
		else
			return new DoubleDouble(y.splitHi, y.splitLo - dq / this.hi);
	} // reciprocal

	private DoubleDouble power(long n)
	{
		// Binary exponentiation: y is squared on each step and multiplied into r when the low bit
		// of n is set. For example, n = 5 (binary 101) gives r = y·y⁴.
		DoubleDouble r = new DoubleDouble(1.0);
		DoubleDouble y = new DoubleDouble(this.hi, this.splitHi, this.splitLo);
		long bits = n;
		while (bits != 0)
		{
			if ((bits & 1) != 0)
				r = r.multiply(y);
			y = y.multiply(y);
			bits >>>= 1;
		} // while

		// A NaN result from a non-NaN base is replaced by the limit the code chooses. If |base| <
		// 1 the result is zero with the base's sign; a negative base with odd n gives -∞; anything
		// else gives +∞.
		if (Double.isNaN(r.hi))
		{
			if (Double.isNaN(this.hi))
				return NAN;
			if (Math.abs(this.hi) < 1.0)
				return new DoubleDouble(Math.copySign(0.0, this.hi), 0.0);
			if (this.hi < 0.0 && (n & 1) == 1)
				return NEGATIVE_INFINITY;
			return POSITIVE_INFINITY;
		} // if
		return r;
	} // power

} // class DoubleDouble
