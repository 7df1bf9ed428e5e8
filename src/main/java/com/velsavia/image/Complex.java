package com.velsavia.image;

/**
 * An abstract class for representing complex numbers.
 */
public abstract class Complex
  {
  /**
   * Gets the real part of this number.
   *
   * @return the real part of this number.
   */
  public abstract double getReal();

  /**
   * Gets the imaginary part of this number.
   *
   * @return the imaginary part of this number.
   */
  public abstract double getImag();

  /**
   * Gets the phase angle of this number.
   *
   * @return the phase angle of this number.
   */
  public abstract double getArg();

  /**
   * Gets the modulus (magnitude) of this number.
   *
   * @return the modulus (magnitude) of this number.
   */
  public abstract double getMod();

  /**
   * Gets the square of the modulus (magnitude) of this number.
   * <p>
   * This method is often much faster than {@link #getMod()}, as
   * it requires no square root operation.
   *
   * @return the modulus squared of this number.
   */
  public abstract double getModSq();

  /**
   * Adds this number to a complex number.
   *
   * @param other another complex number.
   * @return the resultant sum.
   */
  public abstract Complex add(final Complex other);

  /**
   * Subtracts a complex number from this one.
   *
   * @param other another complex number.
   * @return the resultant difference.
   */
  public abstract Complex subtract(final Complex other);

  /**
   * Multiplies this number to a complex number.
   *
   * @param other another complex number.
   * @return the resultant product.
   */
  public abstract Complex multiply(final Complex other);

  /**
   * Divides this number by another complex number.
   * <p>
   * The denominator should be non-zero, else there will be a divide by zero error.
   *
   * @param denominator the complex number by which this is to be divided.
   * @return the resultant quotient.
   */
  public abstract Complex divide(final Complex denominator);

  /**
   * Scales this number by a real scalar.
   *
   * @param scaleFactor the scale factor.
   * @return the resultant Complex scaled number.
   */
  public abstract Complex scale(final double scaleFactor);

  /**
   * Returns the complex conjugate of this Complex number.
   *
   * @return the complex conjugate.
   */
  public abstract Complex conj();

  /**
   * Returns a complex number of modulus 1 and with the same phase argument as this.
   *
   * @return a complex of modulus 1 and with the same phase argument as this.
   */
  public abstract Complex expi();

  /**
   * Returns the natural logarithm of this number.
   *
   * @return the natural logarithm of this number.
   */
  public abstract Complex log();

  /**
   * Tests whether the Complex number is zero.
   *
   * @return <code>true</code> if this complex number is zero, <code>false</code> otherwise.
   */
  public abstract boolean isZero();

  /**
   * Gets the numerical part of this Complex number appropriate for the given ComplexMode.
   *
   * @param mode one of the {@link ComplexMode} values.
   * @return the numerical part of this number appropriate for the given ComplexMode.
   */
  public double getValue(final ComplexMode mode)
    {
    // A null mode throws NullPointerException from the switch itself. REAL, IMAGINARY and
    // MAGNITUDE each map to their own accessor; everything else ends in the phase branch below.
    switch (mode)
      {
      case REAL:
        return this.getReal();
      case IMAGINARY:
        return this.getImag();
      // This is the modulus from getMod, not the cheaper squared value from getModSq, so callers
      // get true magnitudes.
      case MAGNITUDE:
        return this.getMod();
      // PHASE shares the default branch, so any ComplexMode value without its own case, including
      // one added later, quietly returns the phase from getArg instead of failing. A new mode
      // needs its own case above this.
      case PHASE:
      default:
        return this.getArg();
      }
    }

  /**
   * Gets the String representation of the complex number.
   *
   * @return the complex number in String form.
   */
  @Override
  public abstract String toString();

  }
