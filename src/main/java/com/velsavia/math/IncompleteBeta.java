package com.velsavia.math;

import com.velsavia.platform.ExitStatus;

/**
 * Regularized incomplete beta function.
 */
public class IncompleteBeta
{
   /**
    * Maximum number of iterations.
    */
   private static final int MAX_ITERATIONS = 100;

   /**
    * Stopping criterion.
    */
   private static final double EPSILON = 3.0e-7d;

   /**
    * Number near the smallest representable floating-point number.
    */
   private static final float FP_MIN = 1.0e-30F;

   /**
    * Calculate the incomplete beta function according to the NR formulation.
    *
    * @param a the a parameter.
    * @param b the b parameter.
    * @param x the value to evaluate the function for.
    * @return the regularized incomplete beta function.
    * @throws NotFittedException if x is outside the range 0 to 1.
    */
   public static float regularizedIncompleteBeta(float a, float b, float x)
      throws NotFittedException
   {
      // Both ends are allowed; x = 0 and x = 1 are handled without taking a logarithm.
      if (x < 0d || x > 1d)
         throw new NotFittedException("invalid x-value (" + x + ") in Betai (must be between 0 and 1 inclusive)");

      double bt;
      // With bt = 0 the result is exactly 0 at x = 0 and exactly 1 at x = 1. The continued
      // fraction at an argument of 0 returns 1 on its first pass.
      if (x == 0d || x == 1d)
      {
         bt = 0d;
      }
      else
      {
         // The prefactor is built as one exponent of a sum of logarithms, so the separate large
         // powers are never formed.
         bt = StrictMath.exp(Gamma.logGamma(a + b) - Gamma.logGamma(a) - Gamma.logGamma(b) +
                             a * StrictMath.log(x) + b * StrictMath.log(1d - x));
      }
      // The continued fraction is used directly only below (a+1)/(a+b+2), where it converges
      // quickly. Above that, the symmetry I_x(a,b) = 1 - I_{1-x}(b,a) is used. For a = b = 0.5 the
      // switch is at x = 0.5.
      if (x < (a + 1d) / (a + b + 2d))
      {
         return (float) bt * (betaContinuedFraction(a, b, x) / a);
      }

      return 1.0F - ((float) bt * betaContinuedFraction(b, a, 1f - x) / b);
   }


   /**
    * Evaluate the continued fraction for the incomplete beta function according to the NR formulation.
    *
    * @param a the a parameter.
    * @param b the b parameter.
    * @param x the value to evaluate the function for.
    * @return the continued fraction value.
    * @throws NotConvergedException if the continued fraction does not converge within the maximum number of iterations.
    */
   static float betaContinuedFraction(float a, float b, float x)
      throws NotConvergedException
   {
      float h;
      // Modified Lentz evaluation: d and c are the running ratios and h is their accumulated
      // product.
      float az = a + b;
      float am = a - 1f;
      float ap = a + 1f;
      float c = 1f;
      float d = 1f - az * x / ap;
      // Any denominator near zero is replaced by FP_MIN so the reciprocal stays finite.
      if (StrictMath.abs(d) < FP_MIN)
         d = FP_MIN;
      d = 1f / d;
      h = d;

      int m, m2;
      float aa, del;
      // Each pass applies an even term and then an odd term of the fraction; at most 99 passes
      // run.
      for (m = 1; m < MAX_ITERATIONS; m++)
      {
         m2 = 2 * m;
         aa = m * (b - m) * x / ((am + m2) * (a + m2));
         d = 1f + aa * d;
         if (StrictMath.abs(d) < FP_MIN)
            d = FP_MIN;
         c = 1f + aa / c;
         if (StrictMath.abs(c) < FP_MIN)
            c = FP_MIN;
         d = 1f / d;
         h *= d * c;
         aa = -(a + m) * (az + m) * x / ((a + m2) * (ap + m2));
         d = 1f + aa * d;
         if (StrictMath.abs(d) < FP_MIN)
            d = FP_MIN;
         c = 1f + aa / c;
         if (StrictMath.abs(c) < FP_MIN)
            c = FP_MIN;
         d = 1f / d;
         del = d * c;
         h *= del;
         // Stops once the last factor is within EPSILON of 1, which is close to float precision.
         if (StrictMath.abs(del - 1f) < EPSILON)
            return h;
      }

      // Non-convergence is reported as an exception; no partial value is returned.
      throw new NotConvergedException("a or b too big in betacf (a=" + a + " b=" + b + " x=" + x + ")");
   }

   /**
    * Main program commandline, for testing.
    *
    * @param argv command-line arguments (ignored).
    */
   public static void main(final String[] argv)
   {
      System.out.println("Testing Beta");
      float a = 0.5f;
      float b = 0.5f;
      try
      {
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 0.5f;
         b = 5f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 5f;
         b = 0.5f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 1f;
         b = 3f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 8f;
         b = 10f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 5f;
         b = 100f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 5f;
         b = 200f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 0.5f;
         b = 200f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");

         a = 500f;
         b = 0.5f;
         for (float x = 0f; x <= 1f; x += 0.005f)
            System.out.println(Float.toString(x) + " " + regularizedIncompleteBeta(a, b, x));
         System.out.println("&");
      }
      catch (NotConvergedException e)
      {
         System.err.println(e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      catch (NotFittedException e)
      {
         System.err.println(e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      // Reached only if every curve was computed without an exception.
      System.out.println("Beta: PASSED");
   } // main
}
