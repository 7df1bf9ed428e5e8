package com.velsavia.math;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;

/**
 * Utility class to look for roots of an objective function, using the false position method with the
 * Illinois modification.
 */
public class RootFinder
{
  /**
   * Switch to turn on verbose output
   */
  private static boolean verbose = false;

  /**
   * Turn on verbose output
   *
   * @param v verbose switch
   */
  public static void setVerbose(final boolean v)
  {
    verbose = v;
  }

  /**
   * Finds a root of the given <code>ObjectiveFunction</code> within the range given.
   *
   * @param objectiveFunction the function to find a root of
   * @param lower             the lower bound of the range to be searched
   * @param upper             the upper bound of the range to be searched
   * @param tolerance         the fractional tolerance required in the root
   * @param maxIter           the maximum number of iterations before finishing
   * @return the calculated root, or the last estimate if the required accuracy was not reached in the given
   * number of iterations. If no estimate was made, the mean of <code>lower</code> and <code>upper</code> is returned.
   */
  public static float findRoot(final ObjectiveFunction objectiveFunction,
                               final float lower,
                               final float upper,
                               final double tolerance,
                               final int maxIter)
          throws NotFittedException
  {
    // l and u always bracket a sign change, because each step replaces the end whose value has the
    // same sign as f(c).
    float l = lower;
    float u = upper;
    // returned if no estimate of the root is made:
    float c = (l + u) / 2.0f;
    float cVal, lVal, uVal;

    try
    {
      // check the values are on either side of zero
      lVal = objectiveFunction.eval(new float[]{l}, false);
      uVal = objectiveFunction.eval(new float[]{u}, false);
      // A zero at either bound makes the product zero, so it still counts as a bracket. For lVal=0
      // the first c works out to exactly l, f(c)=0, and the loop stops there.
      if (lVal * uVal > 0.0f)
      {
        // the function does not have opposite signs at the bounds.
        // we can't calculate a root in this case:
        String msg = "[" + Float.toString(l) + ".." + Float.toString(u) + "] does not bracket the root of function; " +
                "f(" + Float.toString(l) + ")=" + lVal + ", f(" + Float.toString(u) + ")=" + uVal;
        if (verbose)
          System.err.println(msg);
        throw new NotFittedException(msg);
      }

      // Records which end was replaced on the last step: -1 for u, +1 for l, 0 before the first
      // step.
      int side = 0;

      // Example with the test function x*x+4x+3 on [-2,0]: f(-2)=-1 and f(0)=3, so
      // c=(-1*0-3*(-2))/(-1-3)=-1.5. Then f(-1.5)=-0.75 has the sign of f(l), so l moves to -1.5.
      for (int i = 0; i < maxIter; i++)
      {
        /* Secant interpolation between the bracketing points; the function value at the end that is retained
           twice in a row is halved (Illinois algorithm).
         */

        c = (lVal * u - uVal * l) / (lVal - uVal);

        if (verbose)
        {
          System.out.println("Bracket=[" + l + ".." + u + "]" + " values=(" + lVal + ", " + uVal + ")");
          System.out.println("  c=" + c);
        }

        // c is computed before this test, so a break here returns the latest interpolate rather
        // than the midpoint. The width is measured against |u+l|, so the tolerance is fractional.
        if (StrictMath.abs(u - l) < tolerance * StrictMath.abs(u + l))
          break; // convergence reached

        cVal = objectiveFunction.eval(new float[]{c}, false);

        // When u is replaced twice in a row, l has been kept twice, so its value is halved. This
        // pulls the next secant point toward l.
        if (cVal * uVal > 0.0f)
        {
          u = c;
          uVal = cVal;
          if (side == -1) { lVal /= 2.0f; }
          side = -1;
        } else if (lVal * cVal > 0.0f)
        {
          // interpolation is OK
          l = c;
          lVal = cVal;
          if (side == +1) { uVal /= 2.0f; }
          side = +1;
        } else
          // c is at the root, so return:
          break;
      } // for (int i = 0; i < maxIter; i++)
    } // try
    catch (CancelledException ce)
    {
      /* return c: */
    } // catch

    // Cancellation inside the objective function ends the search quietly, and the latest c is
    // returned.
    return c;
  } // findRoot()

  public static void main(String[] argv)
  {
    System.out.println("Testing " + RootFinder.class.getSimpleName());

    double a = 1.0;
    double b = 4.0;
    double c = 3.0;
    QuadraticFunction2 quadraticFunction = new QuadraticFunction2(a, b, c);
    try
    {
      double tolerance = 1e-8;
      // calculate root using analytic function:
      float realRoot = (float)((-b + Math.sqrt(b * b - 4.0 * a * c)) / 2.0 / a);
      // The bracket [-2,0] holds only the root -1 of x*x+4x+3; the other root, -3, lies outside
      // it. This matches realRoot.
      float calculatedRoot = RootFinder.findRoot(quadraticFunction, -2.0f, 0.0f, tolerance, 100);

      System.out.println("real root=" + realRoot + "; calculated root=" + calculatedRoot);
      if (Math.abs(realRoot - calculatedRoot) > tolerance)
        throw new NotFittedException("incorrect solution");
    }
    catch (NotFittedException e)
    {
      System.out.println(e.getMessage());
      System.out.println(RootFinder.class.getSimpleName() + ": failed.");
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    System.out.println(RootFinder.class.getSimpleName() + ": passed.");
  }
}
