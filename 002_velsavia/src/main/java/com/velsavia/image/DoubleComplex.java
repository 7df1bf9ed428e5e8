package com.velsavia.image;

/**
 * An object of double complex data values (having both a real and imaginary part) with common methods.
 *
 */
@SuppressWarnings("RedundantSuppression")
public final class DoubleComplex extends Complex
{
	/**
	 * The real part.
	 */	
	final double real;
	
	/**
	 * The imaginary part.
	 */	
	final double imag;
	
	/**
	 * Constructor for (0 + 0i).
	 */
	public DoubleComplex()
	{
		super();
		this.real = 0.0;
		this.imag = 0.0;
	} // no-argument constructor
	
	/**
	 * Constructor, for creating a new complex value from real and imaginary parts. 
	 * @param real The real part.
	 * @param imag The imaginary part.
	 */
	public DoubleComplex(final double real, final double imag)
	{
		super();
		this.real = real;
		this.imag = imag;
	} // constructor with complex arguments
	
	/**
	 * Copy constructor.
	 * @param a the Complex to copy
	 */
	public DoubleComplex(final Complex a)
	{
		super();
		this.real = a.getReal();
		this.imag = a.getImag();
	} // copy constructor
	
	/**
	 * Factory method to create a new DoubleComplex for a polar number.
	 * @param modulus The modulus.
	 * @param argument The angle in radians.
	 * @return a new DoubleComplex.
	 */
	public static DoubleComplex polar(final double modulus, final double argument)
	{
		// For example, modulus 2 with argument PI/2 gives approximately (0, 2).
		return new DoubleComplex(modulus * StrictMath.cos(argument), modulus * StrictMath.sin(argument));
	} // polar(_, _)
	
	/**
	 * Get the real part of the complex number.
	 * @return the real part.
	 */
	@Override
	public double getReal()
	{
		return this.real;
	} // getReal()

	/**
	 * Get the imaginary part of the complex number. 
	 * @return the imaginary part.
	 */
	@Override
	public double getImag()
	{
		return this.imag;
	} // getImag()
	
	/**
	 * Get the phase of the complex number, in radians.
	 * The range of the phase is &plusmn;PI.
	 * If the value is zero, this routine returns zero. 
	 * @return the phase.
	 */
	@Override
	public double getArg()
	{
		// Because -0.0 == 0.0, this check also catches signed zeros, where atan2 could otherwise
		// return &plusmn;PI. For example, atan2(0.0, -0.0) is PI.
		if((this.real == 0.0) && (this.imag == 0.0))
			return 0.0;
		else
			return StrictMath.atan2(this.imag, this.real);
	} // getArg()
	
	/**
	 * Get the modulus of the complex number.
	 * @return the modulus.
	 */
	@Override
	public double getMod()
	{
		return StrictMath.sqrt(getModSq());
	} // getMod()

	/**
	 * Get the modulus squared of the complex number.
	 * This is cheaper as a square-root operation is not needed.
	 * If you just need the sum of the moduli of several complex objects
	 * given as arguments, you can accumulate the moduli squared of each
	 * and take the square-root of the result. 
	 * @return the modulus squared.
	 */
	@Override
	public double getModSq()
	{
		return (this.real * this.real + this.imag * this.imag);
	} // getModSq()

	/**
	 * Add a complex number to the current one.
	 * @param addend The number to be added to the current one.
	 * @return the sum of the two numbers.
	 */
	@Override
	public DoubleComplex add(final Complex addend)
	{
		// The fields are final, so every operation returns a new object and leaves this unchanged.
		return new DoubleComplex(this.real + addend.getReal(), this.imag + addend.getImag());
	} // add(..)

	/**
	 * Subtract a complex number from the current one.
	 * @param subtrahend The number to be subtracted from the current one.
	 * @return The value of the subtraction.
	 */
	@Override
	public DoubleComplex subtract(final Complex subtrahend)
	{
		return new DoubleComplex(this.real - subtrahend.getReal(), this.imag - subtrahend.getImag());
	} // subtract(..)

	/**
	 * Multiply the current number by another.
	 * @param factor The number to multiply by.
	 * @return The result of the multiplication.
	 */
	@Override
	public DoubleComplex multiply(final Complex factor)
	{		
		final double rn1 = factor.getReal(); 
		final double in1 = factor.getImag();
		// (a + bi)(c + di) = (ac - bd) + (ad + bc)i. For example, (1 + 2i)(3 + 4i) = -5 + 10i.
		return new DoubleComplex(this.real * rn1 - this.imag * in1,
					  this.real * in1 + this.imag * rn1);
	} // multiply(..)

	/**
	 * Multiply the current number by a real number.
	 * @param f The number to multiply by.
	 * @return The value of the multiplication.
	 */
	@Override
	public DoubleComplex scale(final double f)
	{
		return new DoubleComplex(this.real * f, this.imag * f);
	} // scale(..)

	/**
	 * Divide the current number by another.
	 * @param denominator the number to divide the current one by.
	 * @return The result of the division.
	 */
	@Override
	public DoubleComplex divide(final Complex denominator)
	{
		final double real = denominator.getReal();
		final double imag = denominator.getImag();
		// This multiplies by the conjugate and divides by |divisor|^2; for example, (1 + 2i) / (3
		// + 4i) = (11 + 2i) / 25. A zero divisor throws nothing and yields infinite or NaN parts.
		final double den = real * real + imag * imag;
		return new DoubleComplex((this.real * real + this.imag * imag) / den,
					  (this.imag * real - this.real * imag) / den);
	} // divide(..)	

	/**
	 * Form the conjugate of this.
	 * @return the complex conjugate.
	 */
	@Override
	public DoubleComplex conj()
	{
		return new DoubleComplex(this.real, -this.imag);
	} // conj()

	/**
	 * Form the complex exponential of this.
	 * @return the complex exponential of this.
	 */
	@Override
	public DoubleComplex expi()
	{
		// This computes exp(i * z) = exp(-imag) * (cos(real) + i sin(real)), not exp(z). For
		// example, (PI, 0) gives approximately (-1, 0).
		final double r = StrictMath.exp(-this.imag);
		return new DoubleComplex(r * StrictMath.cos(this.real), r * StrictMath.sin(this.real));
	} // expi()

	/**
	 * Form the complex natural logarithm of this.
	 * @return the complex log of this.
	 */
	@Override
	public DoubleComplex log()
	{
		// The real part is ln|z| and the imaginary part is the argument in &plusmn;PI. Zero gives
		// (-Infinity, 0) because getArg returns 0 for zero.
		final double r = StrictMath.log(getMod());
		final double theta = getArg();
		return new DoubleComplex(r, theta);
	} // log()

	/**
	 * Test whether this is zero. If the real part is zero, and
	 * the imaginary part is zero.
	 */
	@Override
	public boolean isZero()
	{
		// Negative zeros compare equal to 0.0, so they count as zero.
		return ((this.real == 0.0) && (this.imag == 0.0));
	} // isZero()
	
	/**
	 * Test for equality with another Complex object. 
	 * Equality is based on equality of both the real and imaginary parts.
	 * @param obj The object to compare against this.
	 * @return true if they are equal.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if(obj == null)
			return false;

		// The comparison is made against any Complex subclass by value, not only against
		// DoubleComplex.
		if(obj instanceof Complex)
		{
			final Complex other = (Complex)obj;
			return ((other.getReal() == this.real) && (other.getImag() == this.imag));
		}
		else
			return false;
	} // equals(..)

	/**
	 * Get the hash code.
	 */
	@Override
	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0, and both parts are narrowed to float, so equal doubles
		// always hash alike. Values that differ only beyond float precision share a hash code.
		return 31 * Float.floatToIntBits((float)(this.real + 0.0)) + Float.floatToIntBits((float)(this.imag + 0.0));
	} // hashCode()
	
	/**
	 * Return a textual representation of this object. 
	 * @return The text representation.
	 */
	@Override
	public String toString()
	{
		return "DoubleComplex [Re=" + this.real + "; Im=" + this.imag + "]";
	} // toString()
} // class DoubleComplex
