package com.velsavia.image;

/**
 * An object of the DoubleComplex class represents one sample of a double-precision complex image.
 * <p>
 * In addition to simple arithmetic, other functions such as <code>expi()</code> and <code>log()</code> are also provided.
 */
public final class DoubleComplex extends Complex
{

	/**
	 * The real part of the complex number.
	 */
	final double real;
	/**
	 * The imaginary part of the complex number.
	 */
	final double imag;

	// Constructors

	/**
	 * Constructs and initializes a zero-valued DoubleComplex.
	 */
	public DoubleComplex()
	{
		this.real = 0;
		this.imag = 0;
	}

	/**
	 * Constructs and initializes a DoubleComplex using the specified real and imaginary values.
	 *
	 * @param real the real value of the DoubleComplex
	 * @param imag the imaginary value of the DoubleComplex
	 */
	public DoubleComplex(final double real, final double imag)
	{
		// Stores a double-precision complex value whose parts are fixed once constructed; every
		// operation returns a new object.
		this.real = real;
		this.imag = imag;
	}

	/**
	 * Constructs a DoubleComplex object from the values stored in the supplied Complex object.
	 *
	 * @param complex the Complex object to store in this object.
	 */
	public DoubleComplex(final Complex complex)
	{
		this.real = complex.getReal();
		this.imag = complex.getImag();
	}

	// Methods

	/**
	 * Constructs a DoubleComplex object from its polar components.
	 *
	 * @param mod the Complex modulus
	 * @param arg the Complex argument
	 */
	public static DoubleComplex polar(final double mod, final double arg)
	{
		// StrictMath is used so results are bit-for-bit reproducible across platforms.
		return new DoubleComplex(mod * StrictMath.cos(arg), mod * StrictMath.sin(arg));
	}

	/**
	 * Returns the real part of the complex number.
	 *
	 * @return the real part of a complex number.
	 */
	@Override
	public double getReal()
	{
		return this.real;
	}

	/**
	 * Returns the imaginary part of the complex number.
	 *
	 * @return the imaginary part of a complex number.
	 */
	@Override
	public double getImag()
	{
		return this.imag;
	}

	/**
	 * Returns the argument (phase) of the complex number.
	 *
	 * @return the argument of a complex number.
	 */
	@Override
	public double getArg()
	{
		// The explicit zero test also turns signed zeros such as (-0.0, 0.0) into 0; atan2 would
		// return pi for these. The result otherwise lies in (-pi, pi].
		return (this.real == 0 && this.imag == 0) ? 0 : StrictMath.atan2(this.imag, this.real);
	}

	/**
	 * Returns the modulus of the complex number.
	 *
	 * @return the modulus of a complex number.
	 */
	@Override
	public double getMod()
	{
		return StrictMath.sqrt(getModSq());
	}

	/**
	 * Returns the square of the modulus of the complex number.
	 *
	 * @return the square of the modulus of a complex number.
	 */
	@Override
	public double getModSq()
	{
		return this.real * this.real + this.imag * this.imag;
	}

	/**
	 * Calculates the sum of this <code>DoubleComplex</code> value and another <code>Complex</code> object.
	 *
	 * @param other the another <code>Complex</code> object to be added to this one.
	 * @return the result <code>this + other</code> as an <code>DoubleComplex</code> object.
	 */
	@Override
	public DoubleComplex add(final Complex other)
	{
		return new DoubleComplex(this.real + other.getReal(),
				this.imag + other.getImag());
	}

	/**
	 * Calculates the difference of this <code>DoubleComplex</code> value and another <code>Complex</code> object.
	 *
	 * @param other the another <code>Complex</code> object to be subtracted from this one.
	 * @return the result <code>this - other</code> as a <code>DoubleComplex</code> object.
	 */
	@Override
	public DoubleComplex subtract(final Complex other)
	{
		return new DoubleComplex(this.real - other.getReal(),
				this.imag - other.getImag());
	}

	/**
	 * Calculates the product of this <code>DoubleComplex</code> value and another <code>Complex</code> object.
	 *
	 * @param other the another <code>Complex</code> object to be multiplied with this one.
	 * @return the result <code>this * other</code> as an <code>DoubleComplex</code> object.
	 */
	@Override
	public DoubleComplex multiply(final Complex other)
	{
		final double sr = other.getReal();
		final double si = other.getImag();
		// (a + bi)(c + di) = (ac - bd) + (bc + ad)i; for example, (1 + 2i)(3 + 4i) = -5 + 10i.
		return new DoubleComplex(this.real * sr - this.imag * si,
				this.imag * sr + this.real * si);
	}

	/**
	 * Calculates the ratio of this <code>DoubleComplex</code> value and another <code>Complex</code> object.
	 *
	 * @param other the another <code>Complex</code> object to divide this one by.
	 * @return the result <code>this / other</code> as an <code>DoubleComplex</code> object.
	 */
	@Override
	public DoubleComplex divide(final Complex other)
	{
		final double sr = other.getReal();
		final double si = other.getImag();
		// This multiplies by the conjugate of other and divides by its squared modulus; for
		// example, (1 + 2i)/(3 + 4i) = 11/25 + 2/25 i. A zero divisor gives NaN or infinite parts
		// and no exception.
		final double normsq = sr * sr + si * si;
		return new DoubleComplex((this.real * sr + this.imag * si) / normsq,
				(this.imag * sr - this.real * si) / normsq);
	}

	/**
	 * Calculates the scale of this <code>DoubleComplex</code> value by multiplying by a real value.
	 *
	 * @param s the scale factor
	 * @return the result <code>this * s</code> as an <code>DoubleComplex</code> object.
	 */
	@Override
	public DoubleComplex scale(final double s)
	{
		return new DoubleComplex(this.real * s, this.imag * s);
	}

	/**
	 * Gets the <em>complex conjugate</em> of this <code>DoubleComplex</code> value.
	 *
	 * @return the result of conjugating <em>this</em> as an <code>DoubleComplex</code> object.
	 */
	@Override
	public DoubleComplex conj()
	{
		return new DoubleComplex(this.real, -this.imag);
	}

	/**
	 * Calculates exp(i * this) for this <code>DoubleComplex</code> value.
	 *
	 * @return the result of computing exp(i * this).
	 */
	@Override
	public DoubleComplex expi()
	{
		// exp(i(x + iy)) = e^-y (cos x + i sin x), so the imaginary part sets the modulus and the
		// real part sets the phase.
		final double mod = StrictMath.exp(-this.imag);
		return new DoubleComplex(mod * StrictMath.cos(this.real), mod * StrictMath.sin(this.real));
	}

	/**
	 * Gets the logarithm of this <code>DoubleComplex</code> value.
	 *
	 * @return the result of taking logarithm of <em>this</em>.
	 */
	@Override
	public DoubleComplex log()
	{
		// This is the principal logarithm. Zero gives a real part of -Infinity and an imaginary
		// part of 0.
		final double mod = StrictMath.log(getMod());
		final double arg = getArg();
		return new DoubleComplex(mod, arg);
	}

	/**
	 * Tests if this DoubleComplex is zero
	 *
	 * @return true if this DoubleComplex is zero; false otherwise
	 */
	@Override
	public boolean isZero()
	{
		return this.real == 0 && this.imag == 0;
	}

	/**
	 * Compares this DoubleComplex to the specified object.  The result is true if and only if the argument is not null and is a Complex object that has the same real and imaginary values as this DoubleComplex.
	 *
	 * @param o Object the object to compare against
	 * @return true if the objects are the same, false otherwise.
	 */
	@Override
	public boolean equals(final Object o)
	{
		// Any Complex, including other subclasses, compares equal by value. Because == is used,
		// NaN parts never match, while 0.0 and -0.0 do.
		if ((o == null) || !(o instanceof Complex))
			return false;
		else
		{
			final Complex other = (Complex)o;
			return other.getReal() == this.real && other.getImag() == this.imag;
		}
	}

	/**
	 * Returns a hashcode for this DoubleComplex.
	 *
	 * @return a hashcode made from the real and imaginary parts.
	 */
	@Override
	final public int hashCode()
	{
		// The hash is made from the float bit patterns of each part, so values that differ only
		// beyond float precision share a hash.
		int rr = Float.floatToIntBits((float)this.real + 0.0f);
		int ii = Float.floatToIntBits((float)this.imag + 0.0f);
		return 31 * rr + ii;
	}

	/**
	 * Returns a String representation of this DoubleComplex.
	 */
	@Override
	public String toString()
	{
		return "DoubleComplex [Re=" + this.real + "; Im=" + this.imag + "]";
	}

}
