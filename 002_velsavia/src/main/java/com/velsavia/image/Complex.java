package com.velsavia.image;

/**
 * The abstract class representing an object of complex data values (having both a real and imaginary part), with common methods.
 */
@SuppressWarnings("RedundantSuppression")
public abstract class Complex
{
	/**
	 * Get the real part of the complex number.
	 * @return the real part.
	 */
	public abstract double getReal();
	
	/**
	 * Get the imaginary part of the complex number. 
	 * @return the imaginary part.
	 */
	public abstract double getImag();
	
	/**
	 * Get the phase of the complex number, in radians.
	 * The range of the phase is &plusmn;PI.
	 * If the value is zero, this routine returns zero. 
	 * @return the phase.
	 */
	public abstract double getArg();
	
	/**
	 * Get the modulus of the complex number.
	 * @return the modulus.
	 */
	public abstract double getMod();

	/**
	 * Get the modulus squared of the complex number.
	 * This is cheaper than getMod()
	 * as a square-root operation is not needed.
	 * If you just need the sum of the moduli of several complex objects
	 * given as arguments, you can accumulate the moduli squared of each, and take the square-root of 
	 * the result for a saving on the number of operations. 
	 * @return the modulus squared.
	 */
	public abstract double getModSq();

	/**
	 * Add a complex number to the current one.
	 * @param addend The number to be added to the current one.
	 * @return the sum of the two numbers.
	 */
	public abstract Complex add(final Complex addend);

	/**
	 * Subtract a complex number from the current one.
	 * @param subtrahend The number to be subtracted from the current one.
	 * @return The value of the subtraction.
	 */
	public abstract Complex subtract(final Complex subtrahend);

	/**
	 * Multiply the current number by another.
	 * @param factor The number to multiply by.
	 * @return The result of the multiplication.
	 */
	public abstract Complex multiply(final Complex factor);

	/**
	 * Divide the current number by another.
	 * @param divisor the number to divide the current one by.
	 * @return The result of the division.
	 */
	public abstract Complex divide(final Complex divisor);
	
	/**
	 * Multiply the current number by a real number.
	 * @param number the number to multiply by.
	 * @return The value of the multiplication.
	 */
	public abstract Complex scale(double number);
	
	/**
	 * Form the conjugate of this.
	 * @return the complex conjugate.
	 */
	public abstract Complex conj();
	
	/**
	 * Form the complex exponential of this.
	 * @return the complex exponential of this.
	 */
	public abstract Complex expi();
	
	/**
	 * Form the complex natural logarithm of this.
	 * @return the complex log of this.
	 */
	public abstract Complex log();

	/**
	 * Test whether this is zero. If the real part is zero, and
	 * the imaginary part is zero.
	 * @return true if this is zero, i.e. both the real and imaginary parts are zero.
	 */
	public abstract boolean isZero();
	
	/**
	 * Get the value of the complex number for the given complex image mode.
	 * The value is:
	 * <ul>
	 *   <li> real if mode is REAL; </li>
	 *   <li> imaginary if mode is IMAGINARY; </li>
	 *   <li> magnitude if mode is MAGNITUDE; </li>
	 *   <li> phase in radians if mode is PHASE. </li>
	 * </ul>
	 * @param mode one of the defined values in {@link com.velsavia.image.ComplexMode ComplexMode}.
	 * @return the value of the complex number.
	 */
	public double getValue(final ComplexMode mode)
	{
		// A null mode makes the switch throw NullPointerException.
		switch(mode)
		{
			case REAL:
				return this.getReal();
			case IMAGINARY:
				return this.getImag();
			case MAGNITUDE:
				return this.getMod();
			// PHASE shares its branch with default, so any mode without its own case returns the
			// phase in radians.
			case PHASE:				
			default:
				return this.getArg();
		} // switch	
	} // getValue();
	
	/**
	 * Return a text representation of the object.
	 * @return The text representation.
	 */
	@Override
	public abstract String toString();
	
} // Complex
