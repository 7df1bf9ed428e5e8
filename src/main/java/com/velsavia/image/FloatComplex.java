package com.velsavia.image;

/**
 * Convenience class describing a single, immutable, complex number consisting of
 * 32-bit real component and a 32-bit imaginary component.
 * <p>
 * This class uses methods in class {@link StrictMath} so that results
 * are exactly reproducible on all platforms.
 */
public final class FloatComplex extends Complex {
	/**
	 * The fields are final and package-visible. Instances never change after construction, and
	 * every operation returns a new object.
	 */
	final float real;   // float real component
	final float imag;   // float imaginary component

	/**
	 * Constructor for zero-valued complex.
	 */
	public FloatComplex() {
		this.real = 0.0f;
		this.imag = 0.0f;
	}

	/**
	 * Constructor for a complex from real and imaginary components.
	 *
	 * @param real the real component.
	 * @param imag the imaginary component.
	 */
	public FloatComplex(final float real,
						final float imag) {
		this.real = real;
		this.imag = imag;
	}

	/**
	 * Constructor for a complex from a Complex.
	 *
	 * @param complex the Complex to be turned into a FloatComplex by moving to floating point components.
	 */
	public FloatComplex(final Complex complex) {
		// Narrowing to float rounds each component and turns magnitudes beyond float range into
		// infinity.
		this.real = (float) complex.getReal();
		this.imag = (float) complex.getImag();
	}

	/**
	 * Polar constructor method.
	 *
	 * @param modulus the modulus of the new complex
	 * @param arg     the argument (phase) of the new complex
	 */
	public static FloatComplex polar(final float modulus,
									 final float arg) {
		return new FloatComplex((float) (modulus * StrictMath.cos(arg)), (float) (modulus * StrictMath.sin(arg)));
	}

	/**
	 * Get the real component.
	 *
	 * @return the real component as a double.
	 */
	@Override
	public double getReal() {

		return (double) this.real;
	}

	/**
	 * Get the imaginary component.
	 *
	 * @return the imaginary component as a double.
	 */
	@Override
	public double getImag() {

		return (double) this.imag;
	}

	/**
	 * Get the argument of the complex number.
	 *
	 * @return the argument (anti-clockwise angle in the complex plane from the positive real axis,
	 * in the range from -Pi to +Pi, given as radians).
	 */
	@Override
	public double getArg() {

		// Comparing with 0.0f also matches −0.0f, so every signed zero gives 0. atan2 would
		// otherwise return ±π or −0.0 for some of them.
		if (this.real == 0.0f && this.imag == 0.0f)
			return 0.0; // argument is undefined for zero, but set to zero
		else
			return StrictMath.atan2(this.imag, this.real);
	}

	/**
	 * Get the modulus of the complex number.
	 *
	 * @return the modulus.
	 */
	@Override
	public double getMod() {

		return StrictMath.sqrt(this.getModSq());
	}

	/**
	 * Get the modulus of the complex number squared.
	 *
	 * @return the modulus squared.
	 */
	@Override
	public double getModSq() {

		// The squares are summed in float before widening, so a component above about 1.8e19 in
		// magnitude makes the result infinite.
		return (double) (this.real * this.real + this.imag * this.imag);
	}

	/**
	 * Add this value to another, returning the result.
	 *
	 * @param c the Complex number to be added.
	 * @return the sum of this and c.
	 */
	@Override
	public FloatComplex add(final Complex c) {

		return new FloatComplex((this.real + (float) c.getReal()), (this.imag + (float) c.getImag()));
	}

	/**
	 * Subtract another number from this.
	 *
	 * @param c the number to be subtracted.
	 * @return the difference of this and c
	 */
	@Override
	public FloatComplex subtract(final Complex c) {

		return new FloatComplex((this.real - (float) c.getReal()), (this.imag - (float) c.getImag()));
	}

	/**
	 * Multiply two complex numbers.
	 *
	 * @param c the second number
	 * @return the product of the two numbers, using the standard rule that
	 * i * i == -1.
	 */
	@Override
	public FloatComplex multiply(final Complex c) {
		final double other_real = c.getReal();
		final double other_imag = c.getImag();
		// The float components are promoted to double, so each sum of products is rounded to float
		// only once.
		return new FloatComplex((float) (this.real * other_real - this.imag * other_imag),
				(float) (this.imag * other_real + this.real * other_imag));
	}

	/**
	 * Divide a number by another.
	 *
	 * @param c the number to divide by.
	 * @return the quotient of this and c.
	 */
	@Override
	public FloatComplex divide(final Complex c) {
		final double other_real = c.getReal();
		final double other_imag = c.getImag();
		// A zero divisor makes the denominator 0, so the components become Infinity or NaN rather
		// than throwing.
		final double denominator = other_real * other_real + other_imag * other_imag;
		return new FloatComplex((float) ((this.real * other_real + this.imag * other_imag) / denominator),
				(float) ((this.imag * other_real - this.real * other_imag) / denominator));
	}

	/**
	 * Multiply by a real number.
	 *
	 * @param x the number to be multiplied by.
	 * @return the product of this and x.
	 */
	@Override
	public FloatComplex scale(final double x) {

		return new FloatComplex((float) (this.real * x), (float) (this.imag * x));
	}

	/**
	 * Get the conjugate complex number.
	 *
	 * @return the conjugate, which is formed by flipping the sign of the imaginary component.
	 */
	@Override
	public FloatComplex conj() {
		return new FloatComplex(this.real, -this.imag);
	}

	/**
	 * Return e^ix value.
	 *
	 * @return the result
	 */
	@Override
	public DoubleComplex expi() {
		// For z = a + ib, e^(iz) = e^(−b)(cos a + i sin a), returned in double precision.
		final double rab = StrictMath.exp(-this.imag);
		return new DoubleComplex(rab * StrictMath.cos(this.real), rab * StrictMath.sin(this.real));
	}

	/**
	 * Get the natural logarithm of a value.
	 *
	 * @return the natural logarithm of this.
	 */
	@Override
	public DoubleComplex log() {
		// Zero gives log(0) = −Infinity for the real part and, through getArg, 0 for the imaginary
		// part.
		final double re = StrictMath.log(this.getMod());
		final double im = this.getArg();
		return new DoubleComplex(re, im);
	}

	/**
	 * Test to see if the complex is zero.
	 *
	 * @return true if the real and imaginary components are both zero, else false.
	 */
	@Override
	public boolean isZero() {

		return (this.real == 0.0f && this.imag == 0.0f);
	}

	/**
	 * Indicates whether some other object is equal to this one.
	 *
	 * @param o the object to test if equal to this
	 * @return true if o is a non-null instance of a Complex AND it has the same
	 * real and imaginary components, else false.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Complex))
			return false;
		final Complex c = (Complex) o;
		// This compares against any Complex through its double components, and NaN components
		// never compare equal.
		return (c.getReal() == this.real && c.getImag() == this.imag);
	}

	/**
	 * Return a hash code for this complex.
	 *
	 * @return the hash code.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = Float.floatToIntBits(this.real + 0.0f);
		result = prime * result + Float.floatToIntBits(this.imag + 0.0f);
		return result;
	}

	/**
	 * Return a stringified version of the complex.
	 *
	 * @return a stringified version of the complex.
	 */
	@Override
	public String toString() {
		return "FloatComplex [Re=" + this.real + "; Im=" + this.imag + "]";
	}
}
