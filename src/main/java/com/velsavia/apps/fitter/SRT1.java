package com.velsavia.apps.fitter;

import com.velsavia.image.ReadableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.PolynomialFit;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * Executes a fit to an SR T1 function.
 * <P>
 * Z(t) = M0(1 - exp(-t/T1)), optionally with T1 values in seconds<br>
 * Z(t) = M0(1 - exp(-t*R1)), optionally with R1 values in 1/seconds
 */
class SRT1 extends SelectableFittableFunction implements FittableFunction
{
	/** The short name of the Independent Variable */
	private static final String TR_NAME = "TR";

	/** The options */
	private static final Option[] OPTIONS =
		{
			T1FitOptions.FIT_R1_OPTION,
			T1FitOptions.UNITS_SECONDS_OPTION,
			T1FitOptions.MAX_T1_OPTION,
			T1FitOptions.MAX_R1_OPTION
		};

	/** Flag to indicate whether to fit R1 values, rather than T1 values */
	protected final boolean fitR1;

	/** Flag to indicate whether to evaluate T1 function for units of seconds, rather than ms */
	protected final boolean unitsSeconds;

	/** Optional maximum value allowed for fit */
	protected final Double maxValue;

	/**
	 * Gets this function's name.
	 * @see SelectableFunction#getFunctionName()
	 */
	@Override
	public String getFunctionName()
	{
		return "SR T1/R1";
	}

	/**
	 * Gets this function's description.
	 * @see SelectableFunction#getFunctionDescription()
	 */
	@Override
	public String getFunctionDescription()
	{
		return "saturation-recovery T<sub>1</sub> or R<sub>1</sub>";
	}

	/**
	 * Gets the name of the independent variable.
	 * @see FittableFunction#getIndependentVariableName()
	 */
	@Override
	public String getIndependentVariableName()
	{
		return SRT1.TR_NAME;
	}

	/**
	 * Gets the units of the independent variable.
	 * @see FittableFunction#getIndependentVariableUnits()
	 */
	@Override
	public String getIndependentVariableUnits()
	{
		return "ms";
	}

	/**
	 * Gets the independent variable from an image.
	 * @see FittableFunction#canGetIndependentVariableValueFromImage()
	 */
	@Override
	public boolean canGetIndependentVariableValueFromImage()
	{
		return true;
	}

	/**
	 * Gets the x (time) value of a pixel in an image.
	 * The scan repetition time of the image is used.
	 *
	 * @param im  The image.
	 * @param echoNumber  The number of the image in the stack: this is ignored.
	 * @return The x (time) value in ms of the given pixel, or null if not available.
	 */
	@Override
	public Float getIndependentVariableValue(ReadableImage im, int echoNumber)
	{
		// Scaling by 1000 gives ms, so the image's TR is taken to be in seconds, e.g. 0.5 becomes
		// 500. A null TR is passed back unchanged, and echoNumber plays no part.
		Float tr = im.getScanTR();
		if ( tr != null )
			tr *= 1000F;  // answer in ms
		return tr;
	}

	/**
	 * Gets an array of variable names.
	 * @see FittableFunction#getVarNames()
	 */
	@Override
	public String[] getVarNames()
	{

		if ( this.fitR1 )
			return T1FitOptions.R1_VAR_NAMES;
		else
			return T1FitOptions.T1_VAR_NAMES;
	}

	/**
	 * Gets an array of variable units.
	 * In each case, the first value of the array is dimensionless and the second value
	 * corresponds to the unit of the independent variable.
	 * @see FittableFunction#getVarUnits()
	 */
	@Override
	public String[] getVarUnits()
	{
		if ( this.fitR1 )
		{
			if ( this.unitsSeconds )
				return new String[] { "Arbitrary units", "1/seconds" };
			else
				return new String[] { "Arbitrary units", "1/ms" };
		}
		else  // fitting T1 values
		{
			if ( this.unitsSeconds )
				return new String[] { "Arbitrary units", "seconds" };
			else
				return new String[] { "Arbitrary units", "ms" };
		}

	}

	/**
	 * Gets this function's option name.
	 * This must match the name in the command line option.
	 * @see SelectableFunction#getOptionName()
	 */
	public static String getOptionName() { return "SRT1"; } // static version

	/** Gets this function's options.
	 * @see SelectableFunction#getFunctionOptions()
	 */
	public static Option[] getFunctionOptions()
	{
		return OPTIONS;
	}

	/**
	 * Default constructor.
	 * Creates a SRT1 function configured with default values.
	 * @see #SRT1(boolean, boolean, Double)
	 */
	public SRT1()
	{
		// Defaults are to fit T1, report in ms and apply the built-in limits in fit.
		this.fitR1 = false;
		this.maxValue = null;
		this.unitsSeconds = false;
	}

	/**
	 * Constructs a SRT1 function with the given values.
	 * @param fitR1  Flag to indicate whether to fit R1 values, rather than T1 values.
	 * @param unitsSeconds  Flag to indicate whether to evaluate T1 function for units of seconds, rather than ms.
	 * @param maxValue  Optionally, the maximum value of R1 allowed (if fitR1 is set) or T1 allowed (if not).
	 */
	public SRT1(boolean fitR1,
			    boolean unitsSeconds,
				Double maxValue)
	{
		this.fitR1 = fitR1;
		this.unitsSeconds = unitsSeconds;
		this.maxValue = maxValue;
	}

	/**
	 * Constructor from the command line.
	 * @param line  the command line
	 */
	@SneakyThrows
	public SRT1(CommandLine line)
	{
		super();

		// Only the maximum option for the fitted quantity is read; the other one is ignored. The
		// checked InvalidArgumentExceptions below escape undeclared through @SneakyThrows.
		this.fitR1 = line.hasOption(T1FitOptions.FIT_R1_OPTION.getOpt());

		if ( this.fitR1 )
		{
			if ( line.hasOption(T1FitOptions.MAX_R1_OPTION.getOpt()) )
			{
				try
				{
					this.maxValue = Double.valueOf(line.getOptionValue(T1FitOptions.MAX_R1_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid maximum R1 value: " + e.getMessage(), e);
				}
			}
			else
				this.maxValue = null;
		}
		else // fitting T1
		{
			if ( line.hasOption(T1FitOptions.MAX_T1_OPTION.getOpt()) )
			{
				try
				{
					this.maxValue = Double.valueOf(line.getOptionValue(T1FitOptions.MAX_T1_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid maximum T1 value: " + e.getMessage(), e);
				}
			}
			else
				this.maxValue = null;
		}
		// A zero or negative maximum is rejected for either quantity. The maximum is in ms or 1/ms
		// even when the seconds option is set, because fit compares it before converting to
		// seconds.
		if ( (this.maxValue != null) && (this.maxValue <= 0D) )
			throw new InvalidArgumentException("invalid maximum value (" + this.maxValue + "): must be greater than zero");

		this.unitsSeconds = line.hasOption(T1FitOptions.UNITS_SECONDS_OPTION.getOpt());
	}

	/**
	 * Fit this function to the given data.
	 * @see FittableFunction#fit(float[], float[], Integer, Integer, Integer)
	 */
	@Override
	public FitResult fit(float[] x, float[] y, Integer selectedFunction, Integer selectedVariable, Integer selectedDistribution)
		throws NotFittedException, InvalidArgumentException
	{
		int nDataPoints = x.length;
		if ( nDataPoints < 2 )
			throw new InvalidArgumentException("at least 2 repetition times are required");

		if ( nDataPoints != y.length )
			throw new InvalidArgumentException("mismatched data lengths");

		// The linearised fit only seeds the non-linear minimiser; its values are not returned.
		float[] linearisedFit = this.fitLinearised(x, y);
		try
		{
			float[] fit = this.fitSerialMinimise(linearisedFit, x, y);
			double m0 = fit[0];
			double estimatedR1 = (double)fit[1];
			// A zero M0 is accepted. A zero R1 is rejected as well, which also keeps the
			// 1/estimatedR1 divisions below from dividing by zero.
			if ( m0 < 0.0 )
				throw new NotFittedException("negative M0");
			if ( estimatedR1 <= 0.0 )
				if ( this.fitR1 )
					throw new NotFittedException("negative R1");
				else
					throw new NotFittedException("negative T1");
			// Limits are tested on R1 in 1/ms, whichever of R1 or T1 is reported. The T1 limit is
			// tested on the reciprocal, e.g. R1 = 0.00005/ms gives T1 = 20000 ms.
			if ( this.maxValue != null )
				if ( this.fitR1 )
				{
					if ( estimatedR1 > this.maxValue )
						throw new NotFittedException("R1 value too large");
				}
				else
				{
					if ( (1.0/estimatedR1) > this.maxValue )
						throw new NotFittedException("T1 value too large");
				}
			else
			{
				// use default max values
				if ( this.fitR1 )
				{
					// Built-in limits apply when no maximum was given: R1 up to 100/ms, T1 up to
					// 10000 ms.
					if ( estimatedR1 > 100.0 )
						throw new NotFittedException("R1 value too large");
				}
				else
				{
					if ( (1.0/estimatedR1) > 10000.0 )
						throw new NotFittedException("T1 value too large");
				}
			}

			double ssq = 0.0;  // sum-of-squares of residuals
			float[] fitted = new float[nDataPoints];
			for ( int i = 0; i < nDataPoints; i++ )
			{
				// Fitted values use R1 in 1/ms because x is in ms, so this loop must run before
				// the seconds conversion below.
				fitted[i] = (float)(m0 * (1.0 - StrictMath.exp(-x[i]*estimatedR1)));
				// calculate residuals:
				double res = y[i] - fitted[i]; // residual
				ssq += res*res;
			}

			// RMS of the residuals over all points, e.g. residuals 3 and -4 over 2 points give
			// sqrt(25/2), about 3.54.
			double rms = StrictMath.sqrt((ssq) / (double)nDataPoints);

			// 1/ms times 1000 is 1/s, and T1 then comes out in seconds, e.g. 0.01/ms becomes 10/s
			// and T1 = 0.1 s.
			if ( this.unitsSeconds ) // conversion to seconds necessary?
				estimatedR1 = estimatedR1 * 1.0e3;

			// fitResult[] is either { M0, R1 } or { M0, T1 }
			float[] fitResult = null;
			if ( this.fitR1 )
				fitResult = new float[] { (float)m0, (float)estimatedR1 };
			else
				fitResult = new float[] { (float)m0, (float)(1.0/estimatedR1) };
			return new FitResult(fitResult, (float)rms, fitted);
		}
		catch (CancelledException e)
		{
			// Cancellation is reported to the caller as a failed fit.
			throw new NotFittedException("cancelled");
		}

	} // fit method


	/**
	 * Given an array of x,y data points, return an array of initial guess values, determined through a linear fit
	 * of -log(1 - y/M0) against x.
	 *
	 * @param x   The independent data (repetition time).
	 * @param y   The dependent data.
	 * @return	  Best 2 fit values to the linearised fit, in order M0, R1.
	 *
	 * @throws NotFittedException
	 */
	private float[] fitLinearised(float[] x,
							      float[] y)
		throws NotFittedException
	{
		int nSamples = x.length;
		double[] gx = new double[nSamples];
		double[] gypos = new double[nSamples];
		double[] gweights = new double[nSamples];

		for ( int i = 0; i < nSamples; i++ )
		{
		    gx[i] = (double)x[i];
		    gweights[i] = 1D; // equal weighting for all points
		}

		// we take a stab at our seed M0 from the maximum signal value, and hope it's approx. right.
		// It has to be greater than or equal to the maximum, to avoid logs of negative numbers:
		float maxVal = y[0];
		// The seed M0 comes from the sample of largest magnitude, keeping its sign.
		for ( int i = 1; i < nSamples; i++ )
		{
			if ( StrictMath.abs(y[i]) > StrictMath.abs(maxVal) )
				maxVal = y[i];
		}
		// Every |y| is at most |maxVal|, so |y/seedM0| <= 1/1.2 and 1 - y/seedM0 >= 1/6. The log
		// below is therefore defined even for negative data. E.g. a maximum of 1000 gives a seed
		// of 1200, and y = 1000 maps to -log(1/6), about 1.79.
		float seedM0 = 1.2f*maxVal;

		float seedR1;
		// All-zero data gives a zero seed, which would divide by zero, so a fixed R1 seed of 100
		// is used instead.
		if ( seedM0 != 0.0f )
		{
			// When M0 is right, -log(1 - y/M0) = R1*x, so the slope of the line estimates R1. The
			// intercept is discarded.
			for ( int i = 0; i < nSamples; i++ )
				gypos[i] = -StrictMath.log(1f - y[i]/seedM0);

			// fit straight line
			try
			{
				// create a polynomial fit object with degree 1.
				PolynomialFit line = new PolynomialFit(1, gx, gypos, gweights);
				// get the coefficients of the line
				double[] coefs = line.getCoefficients();
				// coefficients are in order of increasing degree, i.e. coefs[0] is the constant used in the fitting function,
				// coefs[1] is the next and so on.
				seedR1 = (float)coefs[1];
			}
			catch (InvalidArgumentException e)
			{
				// A failure of the line fit is thrown as InternalError, not NotFittedException, so
				// it does not appear as an ordinary failed fit.
				throw new InternalError(e.getMessage());
			}
		}
		else
			seedR1 = 100.0f;

		return new float[] { seedM0, seedR1 };
	}

	/**
	 * Fine-tunes the previously determined parameter estimates from fitLinearised.
	 *
	 * @param initialGuess      Initial guess parameters.
	 * @return	                Best fit values to the non-linear fit, in order M0, R1.
	 */
	float[] fitSerialMinimise(float[] initialGuess,
							  float[] x, // independent values
							  float[] y) // dependent values
		throws NotFittedException, CancelledException, InvalidArgumentException
	{

		SRT1Residuals residualsObj = new SRT1Residuals(this,
												 	   x,
													   y);

		// In the second starting vector, the M0 entry is a thousandth of the seed M0 (1200 gives
		// 1.2). The R1 entry is fixed at 0.1.
		float[] initialGuess2 = new float[] { initialGuess[0] * (float)1e-3, 0.1F };

		BrentMinimiser minimiser =  new BrentMinimiser(residualsObj,
										          initialGuess,
										          initialGuess2,
										          0.001F,
										          1000,
										          (MonitorWorker)null,
										          false);
		return minimiser.minimise();
	} // fitSerialMinimise method

	/**
	 * Return the result of evaluating this function at the given point.
	 * For this function the parameters are:
	 * <UL>
	 * <LI>0: M0;
	 * <LI>1: R1 value in 1/ms, or T1 value in ms (this.fitR1 == false)
	 * </UL>
	 * @param tr  The point at which the function is to be evaluated.
	 * @param params  The function parameters.
	 * @param  selectedFunction  Ignored.
	 * @param  selectedVariable  Ignored.
	 * @param  selectedDistribution  Ignored.
	 * @see FittableFunction#eval(double, FitResult, Integer, Integer, Integer)
	 */
	@Override
	public double eval(double tr,
				       FitResult params,
				       Integer selectedFunction,
				       Integer selectedVariable,
				       Integer selectedDistribution)
	{
		// Parameters arrive in reported units and are turned back into R1 in 1/ms, because tr is
		// in ms. E.g. T1 = 0.1 s in seconds mode gives 10/s, then 0.01/ms.
		float[] p = params.getParameters();
		double m0 = p[0];
		double r1; // value in 1/ms
		if ( this.fitR1 )
			r1 = p[1];
		else
			r1 = 1.0D/p[1];

		if ( this.unitsSeconds ) // conversion from seconds necessary?
			r1 = r1 / 1.0e3D;

		return m0 * (1D - StrictMath.exp(-tr * r1));
	}

	/** Gets the GUI panel which specifies this SelectableFunction.
	 * @see SelectableFunction#getSpecifierPanel(ImageFitterFrame, String)
	 */
	@Override
	public FunctionPanel getSpecifierPanel(ImageFitterFrame frame, String defaultCard)
	{
		return new R1T1FitPanel(frame, defaultCard);
	}

	/**
	 * Returns a String representation of this function.
	 */
	@Override
	public String toString()
	{
		if ( this.fitR1 ) // fitting r1?
			return "M0*(1-exp(-TR*R1))";
		else
			return "M0*(1-exp(-TR/T1))";
	}

	/**
	 * Unit test method for SRT1 class.
	 * @param args command line options (not used).
	 */
	public static void main(String[] args)
	{
		System.out.println("Testing " + SRT1.class.getSimpleName());
		float m0 =    1000.0f;
		float t1 =    100.0f;  // ms

		float[] tr =  { 23.0f,  50.0f, 150.0f, 250.0f, 500.0f,
						750.0f, 1000.0f, 1400.0f, 2000.0f, 5000.0f, 8500.0f };
		float[] y = new float[tr.length];

		for ( int i = 0; i < tr.length; i++ )
			y[i] =  m0 * (float)(1.0 - Math.exp(-tr[i]/t1) );

		try
		{
			// The synthetic curve has no noise, with M0 = 1000 and T1 = 100 ms. The fit must
			// recover both within 0.001, and the 10000 ms maximum equals the built-in T1 limit.
			SRT1 function = new SRT1(false, false, 10000D);
			FitResult result = function.fit(tr, y, 0, 0, 0);
			float m0fit = result.getParameters()[0];
			float t1fit = result.getParameters()[1];
			if ( Math.abs(m0-m0fit) > 0.001 )
			{
				System.err.println("ERROR: fitted M0=" + m0fit + " actual M0=" + m0);
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			if ( Math.abs(t1-t1fit) > 0.001 )
			{
				System.err.println("ERROR: fitted T1=" + t1fit + " actual T1=" + t1);
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (NotFittedException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		System.out.println(SRT1.class.getSimpleName() + " PASSED.");
		System.exit(ExitStatus.NORMAL.getStatus());
	}
}
