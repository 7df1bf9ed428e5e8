package com.velsavia.math;

/**
 * Utility class that implements a quadratic objective function of a single variable, y(x)=a*x*x+b*x+c.
 */
class QuadraticFunction2 implements ObjectiveFunction
{
  /**
   * The coefficient of x^2
   */
  final double quadraticCoef;

  /**
   * The coefficient of x.
   */
  final double linearCoef;

  /**
   * The constant term.
   */
  final double constant;

  /**
   * Constructor.
   *
   * @param a the coefficient of x^2
   * @param b the coefficient of x.
   * @param c the constant term.
   */
  QuadraticFunction2(double a, double b, double c)
  {
    this.quadraticCoef = a;
    this.linearCoef = b;
    this.constant = c;
  }

  // interface ObjectiveFunction implementation:

  @Override
  public float eval(float[] x, boolean andAlsoGradient)
  {
    // Only x[0] is read and the gradient flag is ignored. The polynomial is evaluated in double
    // and narrowed to float on return.
    float xVal = x[0];
    return (float)((quadraticCoef) * xVal * xVal + (linearCoef) * xVal + constant);
  }

  /**
   * Gets the number of variables for this function.
   *
   * @return the number of variables.
   * @see ObjectiveFunction
   */
  @Override
  public int getNVars() { return 1; }
} // class QuadraticFunction2
