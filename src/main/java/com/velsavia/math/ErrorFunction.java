package com.velsavia.math;

/**
 * <p>A class to calculate the error function erf(x) and related functions.
 * 
 */
public class ErrorFunction
{
  /**
   * Calculates the error function erf(x) = (2/sqrt(pi) integral from 0 to x exp(-t*t) dt.
   *
   * @param x the function argument.
   * @return erf(x)
   *
   */
  public static double erf(double x)
  {
    // t = 1/(1 + |x|/2). The exponential times the polynomial in t approximates erfc(|x|), so y
    // approximates erf(|x|).
    double t = 1.0 /
      (1.0 + 0.5 * Math.abs(x));

    double y = 1.0 - t * Math.exp(-x * x -
      1.26551223 + t *
      (1.00002368 + t *
        (0.37409196 + t *
          (0.09678418 + t *
            (-0.18628806 + t *
              (0.27886807 + t *
                (-1.13520398 + t *
                  (1.48851587 + t *
                    (-0.82215223 + t *
                      (0.17087277))))))))));

    // erf is odd, erf(-x) = -erf(x), so the sign of x is restored here.
    return (x >= 0.0) ? y : -y;

  } // erf()


  /**
   * Faster, less accurate calculation of the error function erf(x) = (2/sqrt(pi) integral from 0 to x exp(-t*t) dt.
   *
   * @param x the function argument.
   * @return erf(x)
   *
   */
  public static double erfFast(double x)
  {
    // This has the same structure as erf() with a shorter polynomial, trading accuracy for speed.
    double t = 1.0 /
      (1.0 + 0.47047 * Math.abs(x));

    double y = 1.0 - t * (0.3480242 + t * (-0.0958798 + t * (0.7478556)))
                     * Math.exp(-x*x);

    return (x >= 0.0) ? y : -y;
  } // erfFast()


  /**
   * Cumulative distribution function of the standard normal distribution in terms of the error function.
   * @param x the function argument.
   * @return the cumulative distribution function of the standard normal distribution.
   */
  public static double normalCdf(final double x)
  {
    // Φ(x) = (1 + erf(x/√2))/2; for example, x = 0 gives 0.5.
    return 0.5 * (1.0 + ErrorFunction.erf(x / Math.sqrt(2.0)));
  } // normalCdf()
  
} // ErrorFunction class
