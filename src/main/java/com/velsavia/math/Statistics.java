package com.velsavia.math;

/**
 * An assortment of useful functions for certain statistical calculations.
 */
public class Statistics
{
  /**
   * Gets the mean of the given values.
   * @param values the values to find the mean of
   * @return the mean of the values
   */
  public static float mean(final float[] values)
  {
    // The sum is accumulated in float. An empty array gives 0/0, which is NaN.
    float sum = 0f;
    for (float value : values)
    {
      sum += value;
    }
    return sum / values.length;
  }

  /**
   * Gets the standard deviation of the given values.
   * @param values the values to find the standard deviation of
   * @return the standard deviation of the values
   */
  public static float stdDev(final float[] values)
  {
    final float m = mean(values);
    float sum = 0f;
    for (float value : values)
    {
      sum += (value - m) * (value - m);
    }
    // Divides by n, not n-1, so this is the population deviation: {1,3} gives mean 2 and
    // sqrt((1+1)/2)=1.
    return (float)Math.sqrt(sum / values.length);
  }

  /**
   * Gets the mean of the given values.
   * @param values the values to find the mean of
   * @return the mean of the values
   */
  public static double mean(final double[] values)
  {
    // An empty array gives NaN.
    double sum = 0.0;
    for (double value : values)
    {
      sum += value;
    }
    return sum / values.length;
  }

  /**
   * Gets the standard deviation of the given values.
   * @param values the values to find the standard deviation of
   * @return the standard deviation of the values
   */
  public static double stdDev(final double[] values)
  {
    final double m = mean(values);
    double sum = 0.0;
    for (double value : values)
    {
      sum += (value - m) * (value - m);
    }
    // Population deviation, dividing by n.
    return Math.sqrt(sum / values.length);
  }
}
