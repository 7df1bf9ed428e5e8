package com.velsavia.math;

/**
 * Data window functions for Fast Fourier Transforms.
 *
 * <p>To apply a window, use the {@link #apply(double[], double[], double[]) apply()} method.</p>
 *
 * <p>Use {@link #NONE NONE} or {@link #BOX_CAR BOX_CAR} to leave the data unchanged.</p>
 *
 * <p>The Kaiser and Gaussian window functions take an alpha argument.
 * Call {@link #setAlpha(double) setAlpha()} to set a non-default value.
 * The default value is 2 for the Kaiser window and 2.5 for the Gaussian window.</p>
 *
 * <p>Each window function is represented as a public static instance of this class.
 * The full list of supported window functions is:
 * <ul>
 *   <li>{@link #NONE NONE} </li>
 *   <li>{@link #BOX_CAR BOX_CAR} </li>
 *   <li>{@link #BARTLETT BARTLETT} </li>
 *   <li>{@link #WELCH WELCH} </li>
 *   <li>{@link #HANNING HANNING} </li>
 *   <li>{@link #HAMMING HAMMING} </li>
 *   <li>{@link #KAISER KAISER} </li>
 *   <li>{@link #GAUSSIAN GAUSSIAN} </li>
 * </ul>
 * </p>
 *
 */

public class FFTWindow
{
  /**
   * The default &alpha; value for the {@link #KAISER KAISER} window function.
   */
  private static final double KAISER_DEFAULT_ALPHA = 2.0;

  /**
   * The default &alpha; value for the {@link #GAUSSIAN GAUSSIAN} window function.
   */
  private static final double GAUSSIAN_DEFAULT_ALPHA = 2.5;

  /**
   * No windowing. Leaves any array of data unaffected.
   */
  public static final FFTWindow NONE = new FFTWindow("no windowing");

  /**
   * "Unit" window function.  Leaves any array of data unaffected.
   */
  public static final FFTWindow BOX_CAR = new FFTWindow("Rectangular (box-car)");

  /**
   * A triangular window function.
   */
  public static final FFTWindow BARTLETT = new FFTWindow("Bartlett (triangular)");

  /**
   * The Welch window function.
   */
  public static final FFTWindow WELCH = new FFTWindow("Welch");

  /**
   * The Hanning window function.
   */
  public static final FFTWindow HANNING = new FFTWindow("Hanning");

  /**
   * The Hamming window function.
   */
  public static final FFTWindow HAMMING = new FFTWindow("Hamming");

  /**
   * The default Kaiser window function.
   * @see #setAlpha(double)
   */
  public static final FFTWindow KAISER = new FFTWindow("Kaiser", KAISER_DEFAULT_ALPHA);

  /**
   * The default Gaussian window function.
   * @see #setAlpha(double)
   */
  public static final FFTWindow GAUSSIAN = new FFTWindow("Gaussian", GAUSSIAN_DEFAULT_ALPHA);


  /**
   * A description of the window function.
   */
  private final String description;

  /**
   * A value relating to the window function. Unused except for the Kaiser and Gaussian (&alpha;) windows.
   */
  private double alpha = 0.0;

  
  /**
   * Private constructor for a FFTWindow.
   *
   * @param d The description of this FFTWindow window function.
   */
  private FFTWindow(final String d)
  {
    // alpha stays 0 for windows that take no parameter.
    this.description = d;
  } // constructor for no alpha argument


  /**
   * Private constructor for a windowing object.
   * @param d The description of this FFTWindow window function.
   * @param a The alpha to be used in the Kaiser and Gaussian functions.
	 */
  private FFTWindow(final String d, final double a)
  {
		this.description = d;
		this.alpha = a;
  } // constructor


  /**
   * Sets a value relating to the window function.
   * <p>
   * Only useful for the {@link #KAISER Kaiser} and {@link #GAUSSIAN Gaussian} window functions,
   * for which the value is &alpha;, which is the window parameter.
   *
   * @param a the new alpha for the Kaiser and Gaussian window functions. Unused for other functions.
   *          If it is less than or equal to 0, then no action is taken. If this function is the Gaussian
   *          function, and a is less than 2, then a is set to 2.
   */
  public void setAlpha(double a)
  {
    // The window constants are shared static instances, so this changes alpha for every user of
    // KAISER or GAUSSIAN. Non-positive values are ignored.
    if (a > 0)
    {
			// Identity comparison works because the constructors are private and only the static
			// instances exist.
			if (this == GAUSSIAN)
			{
				if (a < 2)
				{
					a = 2.0;
					System.out.println("FFTWindow.setAlpha(): alpha must be greater than or equal to 2" +
									" for " + this + "; alpha has been reset to 2");
				}
			}
      this.alpha = a;
		}
  } // setAlpha()


  /**
   * Applies the window function to the raw data.
   * The raw data should be passed to
   * this method as an array, <tt>raw[]</tt>, of length 2*n, holding n interleaved pairs of real and
   * imaginary values.  The reduced data
   * are returned in the array <tt>reduced[]</tt>, which is of length 2*n, in the same format.  The
   * <tt>window[]</tt> array is of length n and is not doubled back.
   *
   * @param raw       the raw data, stored as an array of doubles. This must have even length.
   * @param reduced   the reduced (windowed) data. The length of this array is the same as the raw data.
   * @param window    the computed FFTWindow. The length of this array is half the length of the raw data.
   *
   * @return the sum of the squares of the window values.
   */
  public double apply(final double[] raw,
																				 final double[] reduced,
																				 final double[] window)
  {
    // j walks the interleaved real/imaginary pairs, two entries per window sample. In reduced[j] =
    // raw[j++], the left index is evaluated before the increment, so both arrays use the same j.
    int j = 0;

    // With odd raw length, the last element is neither read nor written. window must hold at least
    // n entries, and reduced at least 2n.
    int n = raw.length / 2;

    double sumI2 = 0.0;

    // no window
    if ((this == NONE) || (this == BOX_CAR))
    {
      for (int i=0; i < n; i++)
      {
        window[i] = 1.0;
        reduced[j] = raw[j++];
        reduced[j] = raw[j++];
      } // for
      // Every window value is 1, so the sum of squares is n.
      sumI2 = n;
    } // if
    // Bartlett (triangular window)
    else if (this == BARTLETT)
    {
      for (int i=0; i < n; i++)
      {
        // The value is 1 at i = n/2. For even n it is 1 - (n/2)/n/2 = 0.75 at i = 0.
        window[i] =
          (1.0 - StrictMath.abs((double)(i - (n/2)) / (double)n / 2.0));

        sumI2 += window[i] * window[i];
        reduced[j] = raw[j++] * window[i];
        reduced[j] = raw[j++] * window[i];
      } // for
    } // if (this == BARTLETT)
    else if (this == WELCH)
    {
      for (int i=0; i < n; i++)
      {
        // f uses the same scaling as the Bartlett window, so i = 0 gives f = -0.25 and a window
        // value of 0.9375 for even n.
        double f = (double)(i - (n/2)) / (double)n / 2.0;
        window[i] = 1.0 - f*f;

        sumI2 += window[i] * window[i];
        reduced[j] = raw[j++] * window[i];
        reduced[j] = raw[j++] * window[i];
      } // for
    } // else if WELCH
    else if (this == HANNING)
    {
      for (int i=0; i < n; i++)
      {
        // The value is 0 at i = 0 and 1 at i = n/2; the period is n, so i = n itself is never
        // reached.
        window[i] = (1.0 - StrictMath.cos((2.0 * i * Math.PI) / (double)n)) / 2.0;

        sumI2 += window[i] * window[i];

        reduced[j] = raw[j++] * window[i];
        reduced[j] = raw[j++] * window[i];
      } // for
    } // else if HANNING
    else if (this == HAMMING)
    {
      for (int i=0; i < n; i++)
      {
        window[i] = 0.54 - (0.46 * StrictMath.cos((2.0 * i * Math.PI) / n));

        sumI2 += window[i] * window[i];
        reduced[j] = raw[j++] * window[i];
        reduced[j] = raw[j++] * window[i];
      } // for
    } // if hamming
    // Kaiser window function
    else if (this == KAISER)
    {
      // normalise by the value at the centre of the window
      double bzero = FFTWindow.besselI0(Math.PI * this.alpha);
      for (int i=0; i < n; i++)
      {
        // f runs from -1 at i = 0 towards 1. At the centre f = 0 and the value is 1 after dividing
        // by bzero; at f = -1 the value is I0(0)/bzero = 1/bzero.
        double f = (double)(2*i)/(double)n - 1.0;

        window[i] = FFTWindow.besselI0(Math.PI * this.alpha * StrictMath.sqrt(1.0 - f*f)) / bzero;

        sumI2 += window[i] * window[i];
        reduced[j] = raw[j++] * window[i];
        reduced[j] = raw[j++] * window[i];
      } // for
    } // if Kaiser
    // Gaussian window function
    else if (this == GAUSSIAN)
    {
      for (int i=0; i < n; i++)
      {
        // f runs from -alpha at i = 0 to 0 at i = n/2. The edge value is exp(-alpha²/2), about
        // 0.044 for the default 2.5.
        double f = alpha*(2*i-n)/n;
        window[i] = StrictMath.exp(-0.5 * (f*f));

        sumI2 += window[i] * window[i];
        reduced[j] = raw[j++] * window[i];
        reduced[j] = raw[j++] * window[i];
      } // for
    } // if Gaussian
    else
      throw new IllegalArgumentException("unimplemented FFTWindow function: " + this);

    // The sum of squared window values; for example, n for the box-car window.
    return sumI2;

  } // apply


  /**
   * Computes an approximation to the zero-order modified Bessel function of the first kind,
   * for FFTWindow generation.
   *
   * @param x the value at which to calculate the function.
   *
   * @return the function.
   */
  private static double besselI0(double x)
  {
    double ax;
    double ans = 0.0;
    double y = 0.0;

    // Below |x| = 3.75 the function is a polynomial in (x/3.75)², which is 1 at x = 0.
    if ((ax = StrictMath.abs(x)) < 3.75)
    {
      y = x / 3.75;
      y *= y;
      ans = 1.0 + y * (3.5156229 + y * (3.08989424 + y * (1.2067492 +
          y * (0.2659732 + y * (0.0360768 + y * 0.0045813)))));
    } // if
    else
    {
      y = 3.75 / ax;
      ans = (StrictMath.exp(ax) / StrictMath.sqrt(ax)) * (0.39894228 + y * (0.01328592 + y * (0.00225319 +
        y * (-0.00157565 + y * (0.00916281 + y * (-0.02057706 + y * (0.02635537 + y * (-0.01647633 +
        y * 0.00392377))))))));
    } // else
    return ans;

  } // besselI0


  /**
   * Returns a description of the window function, eg "Gaussian".
   *
   * @return a String describing the window function.
   */
  @Override
  public String toString()
  {
    // This is the description given at construction, for example "Gaussian".
    return this.description;
  } // toString

} // class FFTWindow
