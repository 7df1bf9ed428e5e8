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
import org.apache.commons.cli.OptionBuilder;

/**
 * Executes a fit to a T2 function.
 * <P>
 * I(x) = M0.exp(-x/T2) where x is the echo time, in ms
 * I(x) = M0.exp(-x*R2) where x is the echo time, in ms
 */
class T2 extends SelectableFittableFunction implements FittableFunction
{
	/** The name of the preference which indicates whether to fit R2 values, rather than T2 values */
	private static final String FIT_R2_PREFERENCE_NAME = "fitR2";

	/** The name of the preference which indicates the maximum T2 value allowed */
	private static final String MAX_T2_PREFERENCE_NAME = "maxT2";

	/** The name of the preference which indicates the maximum R2 value allowed */
	private static final String MAX_R2_PREFERENCE_NAME = "maxR2";

	/**
	 *  Default value indicating whether R2 is to be fitted rather than T2
	 */
	private static final boolean DEFAULT_FIT_R2 = false;

	/** The maximum value allowed for T2 (ms) */
	private static final double MAX_ALLOWED_T2  = 10000D;  // 10 s in ms

	/** The maximum value allowed for R2 (1/ms) */
	private static final double MAX_ALLOWED_R2  = 100D;

	/** The short name of the Independent Variable */
	private static final String TE_NAME = "TE";

	/** The short name of the dependent variables if fitting T2 */
	private static final String T2_NAME = "T2";

	/** The short name of the dependent variables if fitting R2 */
	private static final String R2_NAME = "R2";

	/** The names of the dependent variables if fitting T2 */
	private static final String[] T2_VAR_NAMES = { "M0", T2_NAME };

	/** The names of the dependent variables if fitting R2 */
	private static final String[] R2_VAR_NAMES = { "M0", R2_NAME };

	/**
	 * Static initialisers run in textual order, so this block must stay above OPTIONS. If it were
	 * moved below, OPTIONS would hold null entries. It also makes the only assignment to the blank
	 * final Option fields.
	 */
	static
	{
		// OptionBuilder keeps its settings in static state until create() uses and resets them.
		// Each option's settings must therefore sit directly before its own create() call.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Compute the R2 value, rather than the T2 value.");
		OptionBuilder.withLongOpt("R2");
		R2_OPTION = OptionBuilder.create("R2");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the maximum allowed T2 value in ms.");
		OptionBuilder.withArgName("max-T2");
		OptionBuilder.withLongOpt("max-t2");
		MAX_T2_OPTION = OptionBuilder.create("mt2");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the maximum allowed R2 value in 1/ms.");
		OptionBuilder.withArgName("max-R2");
		OptionBuilder.withLongOpt("max-r2");
		MAX_R2_OPTION = OptionBuilder.create("mr2");
	}

	/** Command line option for fitting R2 values rather than T2 values */
	public final static Option R2_OPTION;

	/** Command line option for setting maximum T2 value value, if not fitting R2 */
	public final static Option MAX_T2_OPTION;

	/** Command line option for setting maximum R2 value value, if fitting R2 */
	public final static Option MAX_R2_OPTION;

	/** The options */
	private static final Option[] OPTIONS =
	{
		R2_OPTION,
		T1FitOptions.UNITS_SECONDS_OPTION,
		MAX_T2_OPTION,
		MAX_R2_OPTION
	};

	/** Flag to indicate whether to fit R2 values, rather than T2 values */
	private final boolean fitR2;

	/** Flag to indicate whether to evaluate T2 function for units of seconds, rather than ms */
	private final boolean unitsSeconds;

	/** Optional maximum value allowed for fit */
	private final Double maxValue;

	/**
	 * Gets this function's name.
	 * @see SelectableFunction#getFunctionName()
	 */
	@Override
	public String getFunctionName()
	{
		return "T2/R2";
	}

	/**
	 * Gets this function's description.
	 * @see SelectableFunction#getFunctionDescription()
	 */
	@Override
	public String getFunctionDescription()
	{
		return "single-exponential T<sub>2</sub> or R<sub>2</sub> decay";
	}

	/**
	 * Gets the name of the independent variable.
	 * @see FittableFunction#getIndependentVariableName()
	 */
	@Override
	public String getIndependentVariableName()
	{
		return T2.TE_NAME;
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
	 * The scan echo time of the image is used.
	 *
	 * @param im  The image.
	 * @param echoNumber  The echo number whose echo time is wanted.
	 * @return The x (time) value in ms of the given pixel, or null if not available.
	 */
	@Override
	public Float getIndependentVariableValue(ReadableImage im, int echoNumber)
	{
		// TE for the requested echo is scaled by 1000 to ms, so it is taken to be in seconds. A
		// null TE is passed back unchanged.
		Float te = im.getScanTE(echoNumber);
		if ( te != null )
			te *= 1000F;  // answer in ms
		return te;
	}

	/**
	 * Gets an array of variable names.
	 * @see FittableFunction#getVarNames()
	 */
	@Override
	public String[] getVarNames()
	{

		if ( this.fitR2 )
			return R2_VAR_NAMES;
		else
			return T2_VAR_NAMES;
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
		if ( this.fitR2 )
		{
			if ( this.unitsSeconds )
				return new String[] { "Arbitrary units", "1/seconds" };
			else
				return new String[] { "Arbitrary units", "1/ms" };
		}
		else  // fitting T2 values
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
	public static String getOptionName() { return "T2"; } // static version

	/**
	 * Gets this function's options.
	 * @see SelectableFunction#getFunctionOptions()
	 */
	public static Option[] getFunctionOptions()
	{
		return OPTIONS;
	}

	/**
	 * Default constructor.
	 * Creates a T2 function configured with default values.
	 * @see #T2(boolean, boolean, Double)
	 */
	public T2()
	{
		this.fitR2 = DEFAULT_FIT_R2;
		this.maxValue = null;
		this.unitsSeconds = false;
	}

	/**
	 * Constructs a T2 function with the given values.
	 * @param fitR2  Flag to indicate whether to fit R2 values, rather than T2 values.
	 * @param unitsSeconds  Flag to indicate whether to evaluate T2 function for units of seconds, rather than ms.
	 * @param maxValue  Optionally, the maximum value of R2 allowed (if fitR2 is set) or T2 allowed (if not).
	 */
	public T2(boolean fitR2,
			  boolean unitsSeconds,
			  Double maxValue)
	{
		this.fitR2 = fitR2;
		this.unitsSeconds = unitsSeconds;
		this.maxValue = maxValue;
	}

	/**
	 * Constructor from the command line options.
	 * @param line	Command line
	 */
	@SneakyThrows
	public T2(CommandLine line)
	{
		super();

		// Only the maximum option for the fitted quantity is read. The checked
		// InvalidArgumentExceptions below escape undeclared through @SneakyThrows.
		this.fitR2 = line.hasOption(T2.R2_OPTION.getOpt());

		if ( this.fitR2 )
		{
			if ( line.hasOption(T2.MAX_R2_OPTION.getOpt()) )
			{
				try
				{
					this.maxValue = Double.valueOf(line.getOptionValue(T2.MAX_R2_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid maximum R2 value: " + e.getMessage(), e);
				}
			}
			else
				this.maxValue = null;
		}
		else // fitting T2
		{
			if (line.hasOption(T2.MAX_T2_OPTION.getOpt()))
			{
				try
				{
					this.maxValue = Double.valueOf(line.getOptionValue(T2.MAX_T2_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid maximum T2 value: " + e.getMessage(), e);
				}
			}
			else
				this.maxValue = null;
		}
		// A zero or negative maximum is rejected. The maximum stays in ms or 1/ms, since fit
		// compares it before any conversion to seconds.
		if ((this.maxValue != null) && (this.maxValue <= 0D))
			throw new InvalidArgumentException("invalid maximum value (" + this.maxValue + "): must be greater than zero");

		this.unitsSeconds = line.hasOption(T1FitOptions.UNITS_SECONDS_OPTION.getOpt());
	} // constructor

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
			throw new InvalidArgumentException("at least 2 echo times are required");

		if ( nDataPoints != y.length )
			throw new InvalidArgumentException("mismatched data lengths");

		// The linearised fit only seeds the minimiser; its values are not returned.
		float[] linearisedFit = this.fitLinearised(x, y);
		try
		{
			float[] fit = this.fitSerialMinimise(linearisedFit, x, y);
			double m0 = fit[0];
			double estimatedR2 = (double)fit[1];
			// A zero M0 is accepted. A zero R2 is rejected too, which keeps the 1/estimatedR2
			// divisions below from dividing by zero.
			if ( m0 < 0.0 )
				throw new NotFittedException("negative M0");
			if ( estimatedR2 <= 0.0 )
				if ( this.fitR2 )
					throw new NotFittedException("negative R2");
				else
					throw new NotFittedException("negative T2");
			// Limits are tested on R2 in 1/ms. The T2 limit is tested on the reciprocal, e.g. R2 =
			// 0.0002/ms gives T2 = 5000 ms.
			if ( this.maxValue != null )
				if ( this.fitR2 )
				{
					if ( estimatedR2 > this.maxValue )
						throw new NotFittedException("R2 value too large");
				}
				else
				{
					if ( (1.0/estimatedR2) > this.maxValue )
						throw new NotFittedException("T2 value too large");
				}
			else
			{
				// use default max values
				if ( this.fitR2 )
				{
					if ( estimatedR2 > T2.MAX_ALLOWED_R2 )
						throw new NotFittedException("R2 value too large");
				}
				else
				{
					if ( (1.0/estimatedR2) > T2.MAX_ALLOWED_T2 )
						throw new NotFittedException("T2 value too large");
				}
			}
			
			double ssq = 0.0;  // sum-of-squares of residuals
			float[] fitted = new float[nDataPoints];
			for ( int i = 0; i < nDataPoints; i++ )
			{
				// The curve is evaluated with R2 in 1/ms because x is in ms, so this must run
				// before the seconds conversion below.
				fitted[i] = (float)(m0 * StrictMath.exp(-x[i]*estimatedR2));
				// calculate residuals:
				double res = (double)y[i] - (double)fitted[i]; // residual
				ssq += (res*res);
			}

			// RMS of the residuals over all points, e.g. residuals 3 and -4 give sqrt(25/2), about
			// 3.54.
			double rms = StrictMath.sqrt((ssq) / (double)nDataPoints);

			// 1/ms times 1000 is 1/s, and T2 then comes out in seconds, e.g. 0.01/ms becomes 10/s
			// and T2 = 0.1 s.
			if ( this.unitsSeconds ) // conversion to seconds necessary?
				estimatedR2 = estimatedR2 * 1.0e3;

			// fitResult[] is either { M0, R2 } or { M0, T2 }
			float[] fitResult = null;
			if ( this.fitR2 )
				fitResult = new float[] { (float)m0, (float)estimatedR2 };
			else
				fitResult = new float[] { (float)m0, (float)(1.0/estimatedR2) };
			return new FitResult(fitResult, (float)rms, fitted);
		}
		catch (CancelledException e)
		{
			throw new NotFittedException("cancelled");
		}

	} // fit method

	/**
	 * Given an array of x,y data points, return an array of initial guess values, determined through a linear fit.
	 *
	 * @param x   The independent data (echo time).
	 * @param y   The dependent data.
	 * @return    Best 2 fit values to the linearised fit, in order M0, R2.
	 *
	 * @throws NotFittedException
	 */
	private float[] fitLinearised(float[] x,
								  float[] y)
		throws NotFittedException
	{
		int nSamples = x.length;
		double[] gx = new double[nSamples];
		double[] gy = new double[nSamples];
		double[] gweights = new double[nSamples];

		for ( int i = 0; i < nSamples; i++ )
		{
			gx[i] = (double)x[i];

			// log(y) = log(M0) - R2*x, so a straight line gives M0 = exp(intercept) and R2 =
			// -slope. E.g. M0 = 1000 and T2 = 100 ms at x = 50 give y of about 606.5, whose log is
			// about 6.41.
			if ( y[i] > 0f )
			{
				gy[i] = StrictMath.log((double)y[i]);
				gweights[i] = 1d;
			}
			else
			{
				// A non-positive sample has no logarithm, so it gets this fixed value and weight
				// in its place.
				gy[i] = -1e10d;
				gweights[i] = 1e10d;
			}
		}

		// fit straight line
		PolynomialFit line;
		try
		{
			// create a polynomial fit object with degree 1.
			line = new PolynomialFit(1, gx, gy, gweights);
		}
		catch (InvalidArgumentException e)
		{
			// A failed line fit is reported as a failed fit, not as an internal error.
			throw new NotFittedException(e.getMessage());
		}
		// get the coefficients of the line
		double[] coefs = line.getCoefficients();
		// coefficients are in order of increasing degree, i.e. coefs[0] is the constant used in the fitting function,
		// coefs[1] is the next and so on.
		double m0 = StrictMath.exp(coefs[0]);
		// The seed may be zero or negative for flat or rising data. Only the minimised value is
		// checked, in fit.
		double r2 = -coefs[1];
		return new float[]{ (float)m0, (float)r2 };
	} // fitLinearised method

	/**
	 * Fine-tunes the previously determined parameter estimates from fitLinearised.
	 *
	 * @param initialGuess      Initial guess parameters.
	 * @return	                Best fit values to the non-linear fit, in order M0, R2.
	 */
	float[] fitSerialMinimise(float[] initialGuess,
							  float[] x, // independent values
							  float[] y) // dependent values
		throws NotFittedException, CancelledException, InvalidArgumentException
	{

		T2Residuals residualsObj = new T2Residuals(this,
												   x,
												   y);

		// In the second starting vector, the M0 entry is a thousandth of the seed M0 (1000 gives
		// 1). The R2 entry is fixed at 0.1.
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
	 * <LI>1: R2 value in 1/ms, or T2 value in ms (this.fitR2 == false)
	 * </UL>
	 * @param te  The point at which the function is to be evaluated.
	 * @param params  The function parameters.
	 * @param  selectedFunction  Ignored.
	 * @param  selectedVariable  Ignored.
	 * @param  selectedDistribution  Ignored.
	 * @see FittableFunction#eval(double, FitResult, Integer, Integer, Integer)
	 */
	@Override
	public double eval(double te,
				       FitResult params,
				       Integer selectedFunction,
				       Integer selectedVariable,
				       Integer selectedDistribution)
	{
		// Parameters arrive in reported units and are turned back into R2 in 1/ms, because te is
		// in ms. E.g. T2 = 0.1 s in seconds mode gives 10/s, then 0.01/ms.
		float[] p = params.getParameters();
		double m0 = (double)p[0];
		double r2; // value in 1/ms
		if ( this.fitR2 )
			r2 = (double)p[1];
		else
			r2 = 1.0D/(double)p[1];

		if ( this.unitsSeconds ) // conversion from seconds necessary?
			r2 = r2 / 1.0e3D;

		return m0 * StrictMath.exp(-te * r2);
	}

	/** Gets the GUI panel which specifies this SelectableFunction.
	 * @see SelectableFunction#getSpecifierPanel(ImageFitterFrame, String)
	 */
	@Override
	public R2T2FitPanel getSpecifierPanel(ImageFitterFrame frame, String defaultCard)
	{
		return new R2T2FitPanel(frame, defaultCard);
	}

	/**
	 * Returns a String representation of this function.
	 */
	@Override
	public String toString()
	{
		if ( this.fitR2 ) // fitting r2?
			return "M0*exp(-TE*R2)";
		else
			return "M0*exp(-TE/T2)";
	}

	/**
	 * Unit test method for T2 class.
	 * @param args command line options (not used).
	 */
	public static void main(String[] args)
	{
		System.out.println("Testing " + T2.class.getSimpleName());
		float m0 =    1000.0f;
		float t2 =    100.0f;  // ms

		float[] te =  { 23.0f,  50.0f, 150.0f, 250.0f, 500.0f,
						750.0f, 1000.0f, 1400.0f, 2000.0f, 5000.0f, 8500.0f };
		float[] y = new float[te.length];

		for ( int i = 0; i < te.length; i++ )
			y[i] = m0 * (float)Math.exp(-te[i]/t2);

		try
		{
			// With no maximum given, the built-in 10000 ms T2 limit applies. The noise-free curve
			// with M0 = 1000 and T2 = 100 ms must be recovered within 0.001.
			T2 function = new T2(false, false, null);
			FitResult result = function.fit(te, y, 0, 0, 0);
			float m0fit = result.getParameters()[0];
			float t2fit = result.getParameters()[1];
			if ( Math.abs(m0-m0fit) > 0.001 )
			{
				System.err.println("ERROR: fitted M0=" + m0fit + " actual M0=" + m0);
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			if ( Math.abs(t2-t2fit) > 0.001 )
			{
				System.err.println("ERROR: fitted T2=" + t2fit + " actual T2=" + t2);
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

		System.out.println(T2.class.getSimpleName() + " PASSED.");
		System.exit(ExitStatus.NORMAL.getStatus());
	}
}
