package com.velsavia.graph;

/**
 * A range of values, from a minimum to a maximum.
 */
class ValueRange
{
  /** the minimum value */
  private final double min;

  /** the maximum value */
  private final double max;

  /**
   * Constructor.
   *
   * @param min the minimum value
   * @param max the maximum value
   */
  ValueRange(final double min, final double max)
  {
    this.min = min;
    this.max = max;
  }

  /**
   * Gets the minimum value.
   *
   * @return the minimum value
   */
  double getMin() { return this.min; }

  /**
   * Gets the maximum value.
   *
   * @return the maximum value
   */
  double getMax() { return this.max; }

} // ValueRange class
