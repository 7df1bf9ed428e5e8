package com.velsavia.math;

import java.util.Arrays;

/**
 * Functional representation of a function defined by sampling in the range xMin to xMax
 * uniformly, from which any value can be reconstructed by linearly interpolating between the samples.
 */
public class UniformSampledFunction
{
  private final int count;
  private final double minimum;
  private final double maximum;
  private final double spacing;
  private final double[] values;


  public UniformSampledFunction(final double minimum,
                                final double maximum,
                                final float values[])
  {
    this(minimum, maximum, toDoubles(values));
  } // constructor

  private static double[] toDoubles(final float values[])
  {
    final double[] retVal = new double[values.length];
    for (int v = 0; v < values.length; v++)
      retVal[v] = values[v];
    
    return retVal;
  }

  public UniformSampledFunction(final double minimum,
                                double maximum,
                                double[] values)
  {
    // A single sample with equal limits becomes two equal samples one unit apart, which gives a
    // constant function.
    if (values.length == 1 && minimum == maximum)
    {
      // create a two-element array from the single value
      double[] newArray = new double[2];
      newArray[0] = newArray[1] = values[0];
			values = newArray;
			maximum += 1.0;
    }

    // Example: 0 to 10 with 11 values gives spacing 1. Equal or reversed limits give a spacing of
    // 0 or less and are rejected.
    this.spacing = (maximum - minimum) / (values.length - 1);
    if (this.spacing <= 0.0)
      throw new IllegalArgumentException("abscissa maximum (" + maximum +
                                         ") must be greater than minimum (" +
                                         minimum + ") in " +
                                         this.getClass().getSimpleName());
    
    this.count = values.length;
    this.minimum = minimum;
    this.maximum = maximum;
    // A copy is taken, so later changes to the caller's array do not alter the function.
    this.values = Arrays.copyOf(values, this.count);
  } // constructor

  public void setValues(double values[])
  {
    if (values.length == 1 && this.count == 2)
    {
      // fill both samples with the single value
      this.values[0] = this.values[1] = values[0];
      return;
		}

    // Only the first count values are used, so values must hold at least that many.
    for (int v = 0; v < this.count; v++)
      this.values[v] = values[v];
  } // setValues()

  /**
   * Evaluates the function at the specified abscissa.
   * Outside the sampled range the function is linearly extrapolated.
   *
   * @param x the abscissa specifying the location at which to evaluate this function
   * @return the interpolated value f(x)
   */
  public double evaluate(double x)
  {
    // Beyond either end the value follows the slope of the end interval.
    if (x <= this.minimum)
    {
      double leftDerivative = this.derivative(this.minimum);
      return this.values[0] + (x - this.minimum) * leftDerivative;
    }
    else if (x >= this.maximum)
    {
      double rightDerivative = this.derivative(this.maximum);
      return this.values[this.count - 1] + (x - this.maximum) * rightDerivative;
    }
    else
    {
      // For x strictly inside the range, i stays within 0..count-2, so i + 1 is a valid index.
      // Example: spacing 1 and x 3.25 above the minimum give i 3 and t 0.25.
      int i = (int)StrictMath.floor((x - this.minimum) / this.spacing);
      double t = (x - this.minimum) / this.spacing - i; // in range 0.0 - 1.0
      double valueDelta = this.values[i + 1] - this.values[i];
      return this.values[i] + t * valueDelta;
    }
  } // evaluate()

  /**
   * Evaluates the derivative of this function at the specified abscissa.
   * Outside the sampled range the derivative at the nearest end is used.
   *
   * @param x the abscissa specifying the location at which to evaluate this function's derivative
   * @return the derivative f'(x)
   */
  public double derivative(final double x)
  {
    // Outside the range, the slope of the nearest end interval is returned.
    if (x < this.minimum)
      // use the derivative at xLeft
      return this.derivative(this.minimum);
    else if (x > this.maximum)
      // use the derivative at xRight
      return this.derivative(this.maximum);
    else
    {
      // At x equal to maximum, i is count - 1 and is clamped to the last interval. Example: 11
      // samples give i 10, clamped to 9.
      int i = (int)StrictMath.floor((x - this.minimum) / this.spacing);
      // at the maximum, use the last interval
      if (i > this.count - 2)
        i = this.count - 2;
      return (this.values[i + 1] - this.values[i]) / this.spacing;
    }
  } // derivative()

} // class UniformSampledFunction
