package com.velsavia.math;

import com.velsavia.util.CancelledException;

/**
 * A class implementing Brent's method to find the minimum of a One-dimensional function.
 */
public class BrentMinimizer
{
   /**
    * The default limit on iterations.
    */
   private static final int MAX_ITERATIONS = 100;

   /**
    * (3 - \sqrt(5))/2
    */
   private static final float GOLDEN_FRACTION = 0.3819660f;

   /**
    * The default tolerance.
    */
   private static final float TOLERANCE = 1.0e-10f;

   /**
    * Uses Brent's method to numerically find the minimum of a 1-D function, namely an {@link ObjectiveFunction}
    * that uses just one parameter, within a specified tolerance.
    *
    * @param ax   (in) the left limit of the range to look for a minimum in.
    * @param bx   (in) a central point between the range limits to start optimization from.
    * @param cx   (in) the right limit of the range to look for a minimum in.
    * @param f    (in) the objective function.
    * @param tol  (in) the acceptable tolerance in the minimum position.
    * @param xMin (out) the returned minimum position. This argument should be a one-element array,
    *             into which the new minimum position will be placed on success.
    * @return the minimum function value.
    * @throws NotFittedException       if optimization has not been possible.
    * @throws CancelledException if the cancel flag was set.
    */
   public static float minimize(final float ax,
                                final float bx,
                                final float cx,
                                final ObjectiveFunction f,
                                final float tol,
                                final float[] xMin)
      throws NotFittedException, CancelledException
   {
      return minimize(ax, bx, cx, f, tol, xMin, MAX_ITERATIONS);
   }

   /**
    * Uses Brent's method to numerically find the minimum of a 1-D function,
    * namely an {@link ObjectiveFunction} that uses just one parameter, within a specified tolerance.
    *
    * @param ax      (in) the left limit of the range to look for a minimum in.
    * @param bx      (in) a central point between the range limits to start optimization from.
    * @param cx      (in) the right limit of the range to look for a minimum in.
    * @param f       (in) the objective function.
    * @param tol     (in) the acceptable tolerance in the minimum position.
    * @param xMin    (out) the returned minimum position. This argument should be a one-element array,
    *                into which the new minimum position will be placed on success.
    * @param maxIter (in) the maximum number of iterations.
    * @return the minimum function value.
    * @throws NotFittedException       if optimization has not been possible.
    * @throws CancelledException if the cancel flag was set.
    */
   public static float minimize(final float ax,
                                final float bx,
                                final float cx,
                                final ObjectiveFunction f,
                                final float tol,
                                final float[] xMin,
                                final int maxIter)
      throws NotFittedException, CancelledException
   {
      // e and d start at 0, so the first iteration always takes a golden-section step.
      float e = 0.0f;     // This will be the distance moved on the step before last.
      float d = 0.0f;     // This will be the step length.
      float x, fx;

      try
      {
         // a and b must be in ascending order,
         // though the input abscissas need not be.
         float a = ax < cx ? ax : cx;
         float b = ax > cx ? ax : cx;

         float w, v, u, xm;
         float fw, fv, fu;
         x = w = v = bx;
         // x holds the lowest value found, w the second lowest, and v the previous w. All three
         // start at bx.
         fx = fw = fv = f.eval(new float[]{x}, false); // first function evaluation
         for (int iter = 0; iter < maxIter; iter++)
         {
            xm = 0.5f * (a + b);
            // The absolute 1e-10 term keeps the tolerance positive when x is 0.
            float xTol1 = tol * StrictMath.abs(x) + TOLERANCE;
            float xTol2 = 2.0F * xTol1;

            // Ends when x is within xTol2 of the midpoint and the bracket is at most 4 * xTol1
            // wide. With tol 1e-4 and x = 1, b - a must fall to about 4e-4.
            if (StrictMath.abs(x - xm) <= (xTol2 - 0.5F * (b - a)))
            {
               xMin[0] = x;
               return fx;
            }

            // A parabolic step is tried only after a move larger than xTol1 two steps back.
            if (StrictMath.abs(e) > xTol1)
            {
               // construct a trial parabolic fit
               float r = (x - w) * (fx - fv);
               float q = (x - v) * (fx - fw);
               float p = (x - v) * q - (x - w) * r;
               q = 2.0F * (q - r);
               // p/q is the offset from x to the vertex of the parabola through x, w and v. q is
               // made non-negative and its sign moved into p.
               if (q > 0.0F)
                  p = -p;
               q = StrictMath.abs(q);
               float etemp = e;
               e = d;
               // The parabola is rejected if its step is not under half the step before last, or
               // if it would land outside (a, b). Golden section into the larger segment is used
               // instead.
               if (StrictMath.abs(p) >= StrictMath.abs(.5f * q * etemp)
                   || p <= q * (a - x)
                   || p >= q * (b - x))
               {
                  e = (x >= xm) ? (a - x) : (b - x);
                  d = GOLDEN_FRACTION * e;
               }
               else
               {
                  d = p / q;  // The above conditions are now satisfied, so parabolic interpolation step is OK.
                  u = (x + d); // this is the tentative new minimum.
                  // A trial point within xTol2 of either end is replaced by one xTol1 from x,
                  // towards the midpoint.
                  if ((u - a) < xTol2 || (b - u) < xTol2)
                  {
                     int sign = ((xm - x) > 0.0F) ? 1 : -1;
                     d = sign * StrictMath.abs(xTol1);
                  }
               }
            }
            else
            {
               e = (x >= xm) ? (a - x) : (b - x);
               d = GOLDEN_FRACTION * e;
            }

            int sign = ((d > 0.0f) ? 1 : -1);
            // Steps shorter than xTol1 are lengthened to xTol1, so each new evaluation differs
            // from x.
            u = (StrictMath.abs(d) >= xTol1) ? (x + d) : x + sign * StrictMath.abs(xTol1);
            fu = f.eval(new float[]{u}, false);        // this is the one function evaluation per iteration

            // On improvement, u becomes x and the old x becomes the bracket end on the far side.
            if (fu <= fx)  // decide what to do with our function evaluation
            {
               if (u >= x)
                  a = x;
               else
                  b = x;
               // assign the new points
               v = w;
               w = x;
               x = u;
               fv = fw;
               fw = fx;
               fx = fu;
            }
            else
            {
               // On no improvement, u becomes the bracket end on its side and x stays the best
               // point.
               if (u < x)
                  a = u;
               else
                  b = u;
               // u replaces w or v only if it beats them, so they stay the second and third best
               // points.
               if (fu <= fw || w == x)
               {
                  v = w;
                  w = u;
                  fv = fw;
                  fw = fu;
               }
               else if (fu <= fv || v == x || v == w)
               {
                  v = u;
                  fv = fu;
               }
            }  // end of looks for a minimum
         }     // end of iteration loop
      }
      catch (IllegalArgumentException iae)
      {
         // An IllegalArgumentException raised while evaluating f is reported as a fit failure.
         throw new NotFittedException("in Brent.getMinimum(): " + iae.getMessage());
      }

      // After maxIter passes, the best point so far is returned without an error. xMin needs
      // length at least 1.
      xMin[0] = x;
      return fx;
   }
}
