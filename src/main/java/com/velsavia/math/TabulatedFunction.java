package com.velsavia.math;

import java.io.Serializable;

/**
 * An abstract base class for tabulated functions, that allows for various side tasks like checking the input is OK.
 */
public abstract class TabulatedFunction implements Serializable
{
  private static final long serialVersionUID = 42L;

  /**
   * Number of tabulated values.
   */
  final int size;

  /**
   * The tabulated x-values (sorted).
   */
  final double[] xs;

  /**
   * The tabulated y-values (sorted).
   */
  final double[] ys;

  /**
   * the minimum x value in the tabulated data
   */
  final double xMin;

  /**
   * the maximum x value in the tabulated data
   */
  final double xMax;

  /**
   * Constructor - takes a data set as an initializer.
   *
   * @param xVals the x values of the data
   * @param yVals the y values of the data
   */
  TabulatedFunction(final double xVals[], final double yVals[])
  {
    this.size = xVals.length;
    if (this.size != yVals.length)
      throw new IllegalArgumentException("x and y arrays are of different lengths (" +
                                             this.size + " and " + yVals.length + ")");

    // Copied before sorting, so the caller's arrays keep their order.
    this.xs = new double[this.size];
    this.ys = new double[this.size];
    for (int i = 0; i < this.size; i++)
    {
      this.xs[i] = xVals[i];
      this.ys[i] = yVals[i];
    }

    // x arrays MUST be sorted in ascending order:
    sortByX(this.xs, this.ys, null);

    // check for identical points (which are not allowed):
    this.checkDistinctX();

    // These check the caller's arrays, which hold the same values as xs and ys.
    checkFinite(xVals);
    checkFinite(yVals);

    // Taken after sorting, so these are the smallest and largest x. An empty input fails here with
    // an index out of range.
    this.xMin = this.xs[0];
    this.xMax = this.xs[this.size - 1];
  } // TabulatedFunction

  /**
   * Evaluates the function for the given x values.
   *
   * @param x the x value to evaluate the function for.
   * @return the calculated value of the function
   */
  abstract public double evaluate(final double x);

  /**
   * Returns the bounds of the domain in which the function is tabulated.
   *
   * @return double array with the lower and upper bound in it
   */
  public double[] getDomain()
  {
    // A new array is built on each call.
    double[] oo = new double[2];
    oo[0] = this.xMin;
    oo[1] = this.xMax;
    return oo;
  }

  /**
   * Sorts x and y arrays in ascending order of x.
   *
   * @param x      x values
   * @param y      y values
   * @param extras other arrays to sort along
   */
  protected static void sortByX(final double x[],
                                final double y[],
                                final double extras[])
  {
    // Selection sort with O(n*n) comparisons. It swaps the same positions in y and extras, so each
    // triple stays together.
    int nData = x.length;
    int i, j, min;
    double t;

    /* straight selection sort: */
    for (i = -1; i != nData - 1; )
    {
      // i advances from -1 here, so positions 0..nData-1 are filled in turn. An empty array skips
      // the loop.
      min = ++i;
      for (j = i + 1; j < nData; j++)
        if (x[j] < x[min])
          min = j;
      // swap:
      t = x[min];
      x[min] = x[i];
      x[i] = t;

      t = y[min];
      y[min] = y[i];
      y[i] = t;

      if (extras != null)
      {
        t = extras[min];
        extras[min] = extras[i];
        extras[i] = t;
      }
    }
  } // sortByX

  /**
   * Checks that the argument x-values do not contain duplicates.
   */
  void checkDistinctX()
  {
    // Every pair is compared. Equal x with equal y is reported as an identical point; equal x with
    // different y is reported as a duplicated x-value.
    for (int loop = 0; loop < this.size; loop++)
      for (int loop2 = loop + 1; loop2 < this.size; loop2++)
        if (this.xs[loop] == this.xs[loop2])
        {
          // duplicate point detected - now check if it's an identical one:
          if (this.ys[loop] == this.ys[loop2])
          { // duplicate point:
            throw new IllegalArgumentException("tabulated values contain identical points at" +
                                                   " (" + this.xs[loop] + "," + this.ys[loop] + ")");
          }
          else
          { // not an identical point, but still duplicated x-value:
            throw new IllegalArgumentException("duplicated x-values at x=" + this.xs[loop]);
          }
        } // for (int loop2 = loop + 1 ...)
  } // checkDistinctX

  /**
   * Checks that the given values are finite.
   *
   * @param values the values to check.
   * @throws IllegalArgumentException If any value in the array is not finite.
   */
  static void checkFinite(final double[] values)
  {
    for (int i = 0; i < values.length; i++)
    {
      if (Double.isInfinite(values[i]) || Double.isNaN(values[i]))
        throw new IllegalArgumentException(Double.toString(values[i]) + " is not a finite number");
    }
  } // checkFinite(double[] values)

  /**
   * Searches for the index interval that contains x
   *
   * @param x the x value to search the index interval for
   * @return index of the nearest lower tabulated x value, or -1 if x lies outside the lowest and highest tabulated x values
   */
  int findInterval(final double x)
  {
    // An x exactly equal to xMin or xMax is inside the domain.
    if (x < this.xMin) return -1; // x < min(xVals)
    if (x > this.xMax) return -1; // x > max(xVals)

    int index = 0;
    int lower = 0;
    int upper = this.size - 1;

    // do binary search for the interval:
    while (upper - lower > 1)
    {
      // Keeps xs[lower] <= x <= xs[upper] and halves the gap until the two are adjacent. For
      // xs={0,1,2,3} and x=2.5, lower moves to 1 then 2, and 2 is returned. x=3 also returns 2,
      // never size-1. A one-point table returns 0.
      index = (upper + lower) >> 1;

      if (this.xs[index] > x)
        upper = index;
      else
        lower = index;
    }
    // ok, index is the lower index:
    index = lower;
    return index;
  }

} // class TabulatedFunction
