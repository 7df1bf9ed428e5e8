package com.velsavia.math;

/**
 * A linear B-spline basis function, or "hat" function.
 */
class LinearBSpline extends BasisFunction
{
  /**
   * The constructor.
   *
   * @param coefficient The coefficient which multiplies the basis function.
   * @param centre      Location of centre
   * @param scale       Width parameter. Width = 2*scale
   */
  LinearBSpline(final float coefficient,
                final float centre,
                final float scale)
  {
    // The stored offset is the left end of the support, centre - scale; toString adds scale back
    // to recover the centre.
    super(coefficient, centre - 1.0f * scale, scale);
  } // constructor

  @Override
  float basisValue(final float position)
  {
    // A hat over (0, 2) that peaks at 1 when position is 1, and is zero at and beyond both ends.
    if (position <= 0 || position >= 2)
      return 0.0f;
    else if (position <= 1)
      return position;
    else
      return (2 - position);
  } // basisValue()

  @Override
  float basisDerivative(final float position)
  {
    if (position == 0.0f)
      return Float.POSITIVE_INFINITY;
    else if (position == 1.0f)
      return Float.NEGATIVE_INFINITY;
    else if (position == 2.0f)
      return Float.POSITIVE_INFINITY;
    else
      return 0.0f;
  } // basisDerivative()

  @Override
  public String toString()
  {
    return "Linear B-spline centre=" + (this.offset + this.scale) + " coeff=" + this.value;
  } // toString()

} // class LinearBSpline
