package com.velsavia.graph;

/**
 * A strategy for choosing tick marks such that the minimum and maximum values are covered by an 
 * equally spaced set of ticks.
 */
public class TickScale {

  /**
   * The extent of the input values.
   */
  private final double span;
  
  /**
   * Ticks will be one step apart.
   */
  private final double step;
  
  /**
   * The minimum value (<= input value)
   */
  private final double min;
  
  /**
   * The maximum value (>= input value)
   */
  private final double max;
  
  /**
   * Computes the tick scale.
   *
   * @param min the minimum value to be covered by the ticks
   * @param max the maximum value to be covered by the ticks
   * @param numTicks the approximate number of ticks
   */
  public TickScale(double min, double max, int numTicks) {
    // A zero range would make log10 in niceNumber return negative infinity, so a scale of one
    // step of 1, starting at the value rounded down, is used instead.
    if (min == max) {
      this.span = 1.0;
      this.step = 1.0;
      this.min = Math.floor(min);
      this.max = Math.floor(min) + 1.0;
    }
    else {
      // The span is rounded up to 1, 2, 5 or 10 times a power of ten. A range of 37 gives a span
      // of 50.
      this.span = this.niceNumber(max-min, false);
      // With a span of 50 and 5 ticks, 50/4 = 12.5, which becomes a step of 20.
      this.step = this.niceNumber(this.span / (numTicks-1), true);
      // Both ends are snapped outward to multiples of the step. A min of 3 and a max of 40 with a
      // step of 20 give a scale of 0 to 40.
      this.min = Math.floor(min/this.step)*this.step;
      this.max = Math.ceil(max/this.step)*this.step;
    }
  } // constructor

  /**
   * Utility method to round to a "nice" scale.
   *
   * @param range the original range
   * @param round whether to round the result to a "nice" number.
   */
  private double niceNumber(double range, boolean round) {
    // The range must be positive. The fraction then lies in [1, 10).
    double exponent = Math.floor(Math.log10(range));
    double fraction = range / Math.pow(10, exponent);
    double niceFraction;
    // Either way, the fraction maps to the smallest of 1, 2, 5 and 10 that is not below it. For
    // example, 1.25 gives 2 and 3.7 gives 5.
    if (round)
      if (fraction > 5)
        niceFraction = 10;
      else if (fraction > 2)
        niceFraction = 5;
      else if (fraction > 1)
        niceFraction = 2;
      else
        niceFraction = 1;
    else if (fraction <= 1)
      niceFraction = 1;
    else if (fraction <= 2)
      niceFraction = 2;
    else if (fraction <= 5)
      niceFraction = 5;
    else
      niceFraction = 10;
    return niceFraction * Math.pow(10, exponent);
  } // niceNumber()

  /**
   * Gets the step size of the tick scale.
   *
   * @return the tick scale step size.
   */
  public double getStep() {
    return this.step;
  }

  /**
   * Gets the minimum of the tick scale (not greater than the minimum input value).
   *
   * @return the minimum value of the scale.
   */
  public double getMin() {
    return this.min;
  }

  /**
   * Gets the maximum of the tick scale (not less than the maximum input value).
   *
   * @return the maximum value of the scale.
   */
  public double getMax() {
    return this.max;
  }
} // class TickScale
