package com.velsavia.math;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * Calculates a local regression fit with local polynomial functions to a set of (x,y) data values. 
 */
public class LocalPolynomialFit extends NaturalCubicSpline implements Serializable
{
  private static final long serialVersionUID = 42L;

  /**
   * The default polynomial order to use for local polynomial fitting.
   */
  public static final int DEFAULT_ORDER = 3;
  
  /**
   * The minimum order to use for local polynomial fitting.
   */
  public static final int MIN_ORDER = 1;
  
  /**
   * The default number of data points to use on the left hand side of x0 for local polynomial fitting.
   */
  public static final int DEFAULT_LEFT_WINDOW = 5;

  /**
   * The default number of data points to use on the right hand side of x0, inclusive of x0, for local polynomial fitting.
   */
  public static final int DEFAULT_RIGHT_WINDOW = 5;

  /**
   * Fits a local polynomial regression fit, calculated from local polynomials, with default order and window sizes.
   * 
   * @param x the x-values.
   * @param y the y-values.
   * 
   * @see PolynomialFit
   */
  public static LocalPolynomialFit fitDefault(final double[] x, final double[] y)
  {
    try
    {
      // The default order and windows pass every argument check, so a checked exception here is
      // rethrown as InternalError instead of being declared.
      return fit(DEFAULT_ORDER, DEFAULT_LEFT_WINDOW, DEFAULT_RIGHT_WINDOW, x, y, null);
    }
    catch (InvalidArgumentException e)
    {
      throw new InternalError(e.getMessage(), e);
    }
  }

  /**
   * Fits a local polynomial regression fit, calculated from local polynomials, with default order and window sizes.
   *
   * @param x the x-values.
   * @param y the y-values.
   * @param sd the uncertainties in y-values.
   *
   * @see PolynomialFit
   */
  public static LocalPolynomialFit fitDefaultWeighted(final double[] x, final double[] y, final double[] sd)
    throws InvalidArgumentException
  {
    return fit(DEFAULT_ORDER, DEFAULT_LEFT_WINDOW, DEFAULT_RIGHT_WINDOW, x, y, sd);
  }

  /**
   * Fits a local polynomial regression fit using the given parameters, from local polynomials of degree &le; the given order. 
   * <p>
   * If there is less data available to fit the maximum order to, then the highest order possible is used. For example if the maximum degree is set to 3, but only 
   * a 2nd degree fit is possible, then that is used. If only a linear fit is possible, then that is used.
   * </p>
   * <p>
   * In contrast to the other fit method, this method does not allow for uncertainties - it is assumed that the uncertainties are all equal.
   * </p>
   * @param order the maximum local polynomial order to fit to.
   * @param leftWindow the number of data points to use for a local fit on the left hand side of x0
   * @param rightWindow the number of data points to use for a local fit on the right hand side of x0
   * @param x the x-values.
   * @param y the y-values.
   * 
   * @see PolynomialFit
   */
  public static LocalPolynomialFit fit(final int order, 
		                               final int leftWindow, 
		                               final int rightWindow,
				                       final double[] x, 
				                       final double[] y)
    throws InvalidArgumentException
  {
	  return fit(order, leftWindow, rightWindow, x, y, null);
  }
  
  /**
   * Fits a local polynomial regression fit using the given parameters, from local polynomials of degree &le; the given order. 
   * <p>
   * If there is less data available to fit the maximum order to, then the highest order possible is used. For example if the maximum degree is set to 3, but only 
   * a 2nd degree fit is possible, then that is used. If only a linear fit is possible, then that is used.
   * </p>
   * <p>
   * In contrast to the other fit method, this method allows for uncertainties.
   * </p>
   * @param order the maximum local polynomial order to fit to.
   * @param leftWindow the number of data points to use for a local fit on the left hand side of x0
   * @param rightWindow the number of data points to use for a local fit on the right hand side of x0
   * @param x the x-values.
   * @param y the y-values.
   * @param sd the uncertainties in y values, may be null.
   * 
   * @see PolynomialFit
   */
  public static LocalPolynomialFit fit(final int order, 
                                       final int leftWindow, 
                                       final int rightWindow,
                                       final double[] x, 
                                       final double[] y, 
                                       final double[] sd) 
    throws InvalidArgumentException
  {

    // Order 0 is rejected here, but a local fit can still drop to order 0 when its window holds a
    // single point.
    if (order < 1)
      throw new InvalidArgumentException("minimum order is 1");
    
    final int nData = x.length;
    if (nData != y.length)
      throw new IllegalArgumentException("x and y arrays are of different lengths (" + nData + " and " + y.length + ")");

    if (sd != null)
    {
      if (nData != sd.length)
        throw new IllegalArgumentException("x and sd arrays are of different lengths (" + nData + " and " + sd.length + ")");
    }

    checkFinite(x);
    checkFinite(y);

    // setup weighting:
    final double[] weights = new double[nData];
    if (sd == null)
      Arrays.fill(weights, 1.0);
    else
    {
      checkFinite(sd);
      for (int j = 0; j < nData; j++)
      {
        if (sd[j] <= 0.0)
          throw new IllegalArgumentException("non-positive sd value: " + sd[j]);
    
        weights[j] = sd[j];
      }
    }
    
    // sort the x, y, weight arrays at the same time:
    sortByX(x, y, weights);
 
    
    // x and y are the caller's arrays, so the sort above reorders them in place. weights was
    // filled before the sort so that each weight stays paired with its point.
    final double[] fitted;
	// With one or two points no local fit is made, and the sorted y-values are used unchanged.
	if (nData == 1)
	{
      fitted = new double[] { y[0] };
	}
	else if (nData == 2)
	{
	  fitted = new double[] { y[0], y[1] };
	}
	else
	{
      fitted = new double[nData];
      // Each parallel task writes only fitted[i] and only reads x, y and weights, so the tasks
      // share no mutable state.
      IntStream.range(0, nData).parallel().forEach
      ((final int i) ->
        {
          // The window covers indices [i-leftWindow, i+rightWindow), clipped to the data, so it
          // holds i and rightWindow-1 points after it. For 100 points and windows of 5: i=0 uses
          // indices 0..4, 5 points, local order min(4,3)=3; i=99 uses indices 94..99, 6 points.
          final int lowerIndex = Math.max(0, i - leftWindow);
          final int upperIndex = Math.min(i + rightWindow, nData);
          final int nDataInWindow = upperIndex - lowerIndex;
          
          final int localOrder;
          // n points can fix a polynomial of degree at most n-1, so the order is capped there.
          if (nDataInWindow - 1 < order)
            localOrder = nDataInWindow - 1;
          else
            localOrder = order;
          
          // create local data arrays:
          final double[] xLocal = new double[nDataInWindow];
          final double[] yLocal = new double[nDataInWindow];
          final double[] wLocal = new double[nDataInWindow];
          
          // set the local values:
          for (int j = 0; j < nDataInWindow; j++)
          {
            xLocal[j] = x[lowerIndex + j];
            yLocal[j] = y[lowerIndex + j];
            wLocal[j] = weights[lowerIndex + j];
          }
          
          // local value of order is the lowest of the maximum order and the available data:
          try
          {
            PolynomialFit localFit = new PolynomialFit(localOrder, xLocal, yLocal, wLocal);
            fitted[i] = localFit.evaluate(x[i]);
          }
          catch (InvalidArgumentException | NotFittedException e)
          {
            fitted[i] = y[i]; // if the local polynomial fit fails, just use the original data
          }
        });
	}

    // The smoothed values, paired with the sorted x, are handed to the NaturalCubicSpline
    // constructor.
    return new LocalPolynomialFit(x, fitted);
  }
 

  /**
   * Constructor.
   *
   * @param x the x-values.
   * @param y the y-values.
   */
  private LocalPolynomialFit(final double[] x, final double[] y)
  {
    super(x, y);
  } // LocalPolynomialFit constructor

  /**
   * Test routine for LocalPolynomialFit.
   *
   * @param argv Command line arguments (not used).
   */
  public static void main(final String[] argv)
  {
    // Because the seed is fixed, the noisy data and the printed fits are the same on every run.
    final Random r = new Random(1); // careful - fixed seed for testing
    int n = 360; // number of test points
    double[] xVals = new double[n];
    double[] yVals = new double[n];
    final int maxOrder = 3;
    for (int i = 0; i < n; i++)
    {
      double x = (double)i * Math.PI / 180.0; // sinusoid in radians
      xVals[i] = x;
      double y = StrictMath.sin(x) + r.nextGaussian() * 0.1f;
      yVals[i] = y;
      System.out.println(Double.toString(xVals[i]) + " " + Double.toString(yVals[i]));
    }

    System.out.println("&"); // to separate data points from fits

    // output polynomials
    for (int window = 1; window < n; window+=60)
    {
      // Tries windows of 1, 61, 121, 181, 241 and 301 points on each side.
      LocalPolynomialFit localPolynomialFit = null;
      try
      {
        localPolynomialFit = LocalPolynomialFit.fit(maxOrder, window, window, xVals, yVals);
        
        for (int i = 0; i < n; i++)
        {
          double interpolated = localPolynomialFit.evaluate(xVals[i]);
          System.out.println(Double.toString(xVals[i]) + " " + Double.toString(interpolated));
        }
        System.out.println("&"); // to separate different fits
      }
      catch (InvalidArgumentException e)
      {
        System.err.println("ERROR: " + e.getMessage());
        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
    }

    System.exit(ExitStatus.NORMAL.getStatus());
  } // main(...)
} // LocalPolynomialFit class
