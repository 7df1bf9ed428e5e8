package com.velsavia.math;

import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

/**
 * A class for implementing a line minimiser, using {@link BrentMinimizer}.
 */
public class LineMinimiser
{
	/**
	 * 1D minimisation along a line in n-dimensional space.
	 *
	 * @param p         the position vector in n-dimensional space.
	 * @param xi        the direction vector in n-dimensional space along which to minimise
	 * @param maxXi     the maximum movement allowed along the direction vector
	 * @param tolerance the tolerance for the estimate of the location of the minimum along the line
	 * @param n         the n-dimensional function to minimise
	 * @param verbose   if <code>true</code> prints out debug info
	 * @return the function value at the minimum along the line
	 * @throws NotFittedException if minimisation cannot be completed
	 * @throws CancelledException if minimisation is cancelled
	 * @throws InvalidArgumentException if the line search cannot start, e.g. maxXi is zero
	 */
	public static float minimiseAlong(final float p[],
																		final float xi[],
																		final float maxXi,
                                    final float tolerance,
																		final ObjectiveFunction n,
																		final boolean verbose)
		throws NotFittedException, CancelledException, InvalidArgumentException
	{
    // construct the matching one variable function, and wrap the members around it
		final int nPoints = p.length;
		// f is given these arrays rather than p and xi, so the caller's vectors stay unchanged
		// during the search.
		final float pPrime[] = new float[nPoints];
    final float xiPrime[] = new float[nPoints];
    final LineFunction f = new LineFunction(pPrime, xiPrime, n);
		// These are filled after f is built, and f is first evaluated by the bracketing below.
		for (int j = 0; j < nPoints; j++)
		{
			pPrime[j] = p[j];
			xiPrime[j] = xi[j];
		}

    // bracket the minimum
    final float x[] = {0.0f};  // abscissa of the minimum
    // Bracketing starts at 0, the current point, and at maxXi. Positions along the line are
    // multiples of xi.
    final float bracket[] = MinimumBracketer.bracket(0.0f, maxXi, f, verbose);  // bracket the minimum
    final float ax = bracket[0];
    final float bx = bracket[1];
    final float cx = bracket[2];

    // find the minimum
    final float fx = BrentMinimizer.minimize(ax, bx, cx, f, tolerance, x);

    // go to new point
    for (int j = 0; j < nPoints; j++)
    {
      // On return, xi is scaled to the step actually taken and p is moved by it. Example: p=1,
      // xi=1 and a minimum at x=-0.5 give xi=-0.5 and p=0.5.
      xi[j] = xi[j] * x[0];
      p[j] = p[j] + xi[j];
    }

    // Returns the function value at the new point, not the position along the line.
    return fx;
  } // minimiseAlong


  /* ----------------------------- Main method, for testing ---------------------------------- */

  public static void main(String[] args)
  {
    final float a = 0.951f; // coefficient on x^2
    final float b = 0.25f; // coefficient on x, for testing
    final float c = -6.1256f; // the constant term
    System.out.println("Testing LinMin by finding minumim of function: y=" + a + "*x*x + " + b + "*x + " + c);

    // create a quadratic function
    QuadraticFunction quadraticFunction = new QuadraticFunction(a, b, c);

    // set up minimiser parameters
    float[] p =
      {
        1.0f /* x */
      };
    float[] xi =
      {
        1.0f  /* x direction */
      };

    // do the minimisation
    try
    {
      minimiseAlong(p, xi, 1.0f, 1e-6f, quadraticFunction, false);

      System.out.println("LinMin gives minimum  at x=" + p[0]);

      // The minimum of a*x^2 + b*x + c is at -b/(2a), about -0.131 here.
      System.out.println("Analytical minimum is at x=" + -b / 2 / a);
    }
    catch (InvalidArgumentException ex)
    {
      System.err.println("Minimisation failed: " + ex.getMessage());
    }
    catch (NotFittedException ex)
    {
      System.err.println("Minimisation failed: " + ex.getMessage());
    }
    catch (CancelledException ex)
    {
      System.err.println("Minimisation failed: " + ex.getMessage());
    }

  } // main()

} // class LineMinimiser
