package com.velsavia.apps.fitter;

import com.velsavia.image.ReadableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * An inversion recovery T<sub>1</sub> or R<sub>1</sub> function.
 */
class IRT1 extends SRT1
	implements FittableFunction
	{
	// Private data ---------------------------------------------------------------

	private static final String ABSOLUTE_VALUE_PREFERENCE_NAME = "absValue";
	private static final boolean DEFAULT_ABSOLUTE_VALUE = false;

	/**
	 * The number of T1 values to test with VARPRO.
	 */
	private final int N_VARPRO_T1 = 500;

	private static final String TI_NAME = "TI";

	/**
	 * Gets the function name for display purposes.
	 * @return function name.
	 */
	@Override
	public String getFunctionName()
		{
		return "IR T1/R1";
		}

	/**
	 * Gets the function description for display purposes.
	 * @return function description.
	 */
	@Override
	public String getFunctionDescription()
		{
		return "Inversion-recovery T<sub>1</sub> or R<sub>1</sub>";
		}

	/**
	 * Gets the independent variable name for display purposes.
	 * @return independent variable name.
	 */
	@Override
	public String getIndependentVariableName()
		{
		return TI_NAME;
		}

	/**
	 * Gets the independent variable units for display purposes.
	 * @return independent variable units.
	 */
	@Override
	public String getIndependentVariableUnits()
		{
		return "ms";
		}

	@Override
	public boolean canGetIndependentVariableValueFromImage()
		{
		return true;
		}

	@Override
	public Float getIndependentVariableValue(ReadableImage image,
											 int nSlice)
		{
		return image.getScanTI();
		}

	public static String getOptionName()
		{
		return "IRT1";
		}

	/**
	 * Return command-line options, which may be needed to create an instance.
	 * The options may contain asterisks indicating that they must be set.
	 *
	 * @return array of Options to set up IR T1.
	 */
	public static Option[] getFunctionOptions()
		{
		// add the absolute value option to the SRT1 ones
		Option[] srt1Options = SRT1.getFunctionOptions();
		// SRT1's options are cloned so that changes made through the returned array do not alter
		// them; the absolute-value option is appended as the shared instance.
		Option[] allOptions = new Option[srt1Options.length + 1];
		for (int i = 0; i < srt1Options.length; i++)
			allOptions[i] = (Option)srt1Options[i].clone();
		allOptions[srt1Options.length] = ABS_VALUE_OPTION;

		return allOptions;
		}

	/**
	 * If this option is on the command-line, the input data are taken to be absolute values.
	 */
	public static final Option ABS_VALUE_OPTION;

	/**
	 * OptionBuilder keeps its settings in static state until create() consumes and resets them, so
	 * these calls must stay together and end with create().
	 */
	static
		{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Indicate that the input data are absolute value, not phase-sensitive.");
		OptionBuilder.withLongOpt("absolute-value");
		ABS_VALUE_OPTION = OptionBuilder.create("abs");
		}

	final boolean absoluteValue;

	// Constructor method

	/**
	 * Creates a function of the required type.
	 */
	public IRT1()
		{
		super();
		this.absoluteValue = DEFAULT_ABSOLUTE_VALUE;
		}


	/**
	 * Creates a function of the required type.
	 *
	 * @param fitR1        If set, a fit to M<sub>0</sub> and R1 is done, otherwise a
	 *                     fit to M<sub>0</sub> and T1 is done.
	 * @param unitsSeconds If true, the parameter for the signal-recovery rate
	 *                     is converted to seconds from the millsecond value that is used for the model function.
	 * @param maxValue     the maximum value for the R1 or T1 parameter, used while fitting.
	 * @param absoluteValue If true, the input data are absolute values.
	 */
	public IRT1(final boolean fitR1,
				final boolean unitsSeconds,
				final Double maxValue,
				final boolean absoluteValue)
		{
		super(fitR1, unitsSeconds, maxValue);
		this.absoluteValue = absoluteValue;
		}

	/**
	 * Creates a function of the required type, using settings from the supplied CommandLine.
	 * @param line the CommandLine holding the confguration.
	 */
	public IRT1(final CommandLine line)
		{
		super(line);
			{
			// The flag is looked up by its short name "abs"; if it is absent, the data are treated
			// as phase-sensitive.
			this.absoluteValue = line.hasOption(ABS_VALUE_OPTION.getOpt());
			}
		}

	/**
	 * Calculates the non-linear least-squares fit of this function to inversion-recovery data.
	 * The least squares fit is done using a grid search followed by a minimisation.
	 *
	 * @param x      the independent variable data (t) values.
	 * @param y      the dependent variable (signal) values.
	 * @param aArray not used.
	 * @param bArray not used.
	 * @param kArray not used.
	 * @return the fit result, including the fitted parameters.
	 * @throws NotFittedException       if there is a problem with the fit.
	 * @throws InvalidArgumentException if there is a problem with the fit.
	 */
	@Override
	public FitResult fit(final float[] x,
						 final float[] y,
						 final Integer aArray,
						 final Integer bArray,
						 final Integer kArray)
		throws NotFittedException,
		InvalidArgumentException
		{
		try
			{
			int nPoints = x.length;
			// Two parameters, M0 and R1, are fitted, so fewer than two TIs cannot determine them.
			if (nPoints < 2)
				throw new InvalidArgumentException("at least 2 inversion times are required");
			if (nPoints != y.length)
				throw new InvalidArgumentException("mismatched data lengths");

			// find the range of x values
			float minTI = x[0], maxTI = x[0];
			for (int i = 0; i < nPoints; i++)
				{
				if (x[i] < minTI)
					minTI = x[i];
				if (x[i] > maxTI)
					maxTI = x[i];
				}
			// TIs that are all equal carry no information about the recovery rate.
			if (minTI == maxTI) // x has no range!
				throw new InvalidArgumentException("no range in TI values");

			// search T1 values from MIN_T1 up to about maxTI/ln(2)
			final float MIN_T1 = 0.001F;
			// The signal M0*(1-2*exp(-TI/T1)) crosses zero at TI = T1*ln(2), so searching up to
			// maxTI/0.693 covers every T1 whose null lies within the measured TIs. The 500 grid
			// values end near 2*MIN_T1 + maxTI/0.693. For maxTI = 8500 ms the step is about 24.58
			// ms and the last T1 is about 12265.5 ms.
			final float T1_STEP = (MIN_T1 + maxTI/0.693F)/(N_VARPRO_T1-1);

			// search multiple T1 values with VARPRO
			float bestR1Est = 0.696F / x[0];
			float bestM0Est = 0;
			float T1est = MIN_T1;
			double min_rms = Double.MAX_VALUE;
			// This is variable projection: for each trial R1, M0 is solved in closed form, so only
			// R1 needs a grid search.
			for (int iT1 = 0; iT1 < N_VARPRO_T1; iT1++)
				{
				// The first trial, T1 = 0.001 ms, gives R1 = 1000 per ms.
				float R1_test = 1 / T1est;
				float M0est_temp = this.varproFit(R1_test,
					x,
					y);

				// calculate the sum of squared differences
				double rms_temp = 0;
				for (int i = 0; i < nPoints; i++)
					{
					double expected;
					// This model must stay identical to those in varproFit(), eval() and the rms
					// calculation below, or the grid picks the minimum of a different function.
					if (this.absoluteValue)
						expected = M0est_temp * Math.abs(1D - 2D * Math.exp(-x[i] * R1_test));
					else
						expected = M0est_temp * (1D - 2D * Math.exp(-x[i] * R1_test));

					double diff = y[i] - expected;
					rms_temp += diff * diff;
					}
				// the rms here is actually a sum of squares
				if (rms_temp < min_rms)
					{
					min_rms = rms_temp;
					bestR1Est = R1_test;
					bestM0Est = M0est_temp;
					}

				T1est += T1_STEP;
				}

			float[] guesses = {bestM0Est, bestR1Est};        // initial guesses for M0 and R1
			// The minimiser refines both M0 and R1, starting from the best grid point.
			float[] bestParams = fitSerialMinimise(guesses, x, y);

			double m0est = bestParams[0];
			// This holds the rate R1 in 1/ms, since the minimiser works with {M0, R1}.
			double r1Est = bestParams[1];

			// check for nonsensical values
			if (m0est < 0.0)
				throw new NotFittedException("negative M0");
			// Rejecting R1 <= 0 here keeps the 1/r1Est divisions below finite and positive.
			if (r1Est <= 0.0)
				{
				if (this.fitR1)
					throw new NotFittedException("negative R1");
				else
					throw new NotFittedException("negative T1");
				}
			// Limits are checked before any conversion to seconds, so maxValue is in 1/ms for R1
			// and in ms for T1.
			if (this.maxValue != null)
				{
				if (this.fitR1)
					{
					if (r1Est > this.maxValue)
						throw new NotFittedException("R1 value too large");
					}
				else if (1 / r1Est > this.maxValue)
					throw new NotFittedException("T1 value too large");
				}
			else  // no maximum value set - look for something suitably large
				{
				if (this.fitR1)
					{
					// With no limit set, R1 above 100 per ms or T1 above 10000 ms is rejected.
					if (r1Est > 100)
						throw new NotFittedException("R1 value too large");
					}
				else if (1 / r1Est > 1e4)
					throw new NotFittedException("T1 value too large");
				}
			// else  all OK

			// calculate the rms error
			double rmsError = 0.0;
			float[] fittedY = new float[nPoints];
			for (int i = 0; i < nPoints; i++)
				{
				// fittedY and the error use the per-millisecond rate, which matches the units of
				// the TI values.
				double expt = (1 - 2D * Math.exp(-x[i] * r1Est));
				if (this.absoluteValue)
					expt = Math.abs(expt);
				fittedY[i] = (float)(expt * (double)bestParams[0]);
				double diff = y[i] - fittedY[i];
				rmsError += diff * diff;
				}
			// Unlike the grid search, this is a true root-mean-square: sqrt(sum of squares /
			// nPoints).
			rmsError = Math.sqrt(rmsError / nPoints);

			// For example, T1 = 100 ms gives R1 = 0.01 per ms, which is 10 per s, reported as R1 =
			// 10 or T1 = 0.1 s.
			if (this.unitsSeconds)
				r1Est = r1Est * 1000.0; // fitter uses ms rather than s

			float[] estimates;
			if (this.fitR1)
				estimates = new float[]{
					bestParams[0], /* M0 */
					(float) r1Est};   /* R1 */
			else
				estimates = new float[]{
					bestParams[0], /* M0 */
					(float) (1 / r1Est)}; /* T1 */
			return new FitResult(estimates, (float) rmsError, fittedY);
			}
		catch (CancelledException e)
			{
			// Cancellation is reported as a fit failure, so callers only need to handle
			// NotFittedException.
			throw new NotFittedException("cancelled");
			}
		}

	/**
	 * This does a varpro fit to the data.
	 *
	 * Fit for M0 using a fixed R1.
	 *
	 * @param R1   the fixed inversion rate.
	 * @param x    the independent data (TI).
	 * @param y    the dependent data (signal).
	 * @return the best estimate of M0, given the input data and specified R1, or 1 if it cannot be estimated.
	 */
	float varproFit(final float R1,
					final float[] x,
					final float[] y)
		{
		// This is the least-squares M0 for a fixed R1: with f = 1-2*exp(-TI*R1), or |f| for
		// absolute data, M0 = sum(f*y)/sum(f*f). nPoints comes from y, so x must be at least as
		// long.
		int nPoints = y.length;

		// sums for the least-squares estimate of M0
		double T = 0;
		double Z = 0;

		for (int i = 0; i < nPoints; i++)
			{
			double expArg = -x[i] * R1;
			double expValue = 1 - 2 * Math.exp(expArg);

			if (this.absoluteValue)
				expValue = Math.abs(expValue);

			T += expValue * y[i];
			Z += expValue * expValue;
			}

		// Z is zero when every f is zero, that is, when every TI sits at the null point; M0 then
		// falls back to 1.
		if (Z != 0)
			return (float) (T / Z);
		else
			return 1;
		}

	/**
	 * Fits the model data to the input data using a minimiser.
	 *
	 * @param guess     2-element array of initial guesses for M0, R1.
	 * @param x         the independent data (TI) to be fitted.
	 * @param y         the dependent data (signal) to be fitted.
	 * @return 2-element array of the best-fit parameters.
	 * @throws NotFittedException       if thrown by the fitter.
	 * @throws InvalidArgumentException if thrown by the fitter.
	 * @throws CancelledException       if the user cancels the operation.
	 */
	@Override
	float[] fitSerialMinimise(final float[] guess,
									 final float x[],
									 final float y[])
		throws NotFittedException,
		CancelledException,
		InvalidArgumentException
		{
		// do the fit
		InversionRecoveryResidual inversionRecoveryResidual = new InversionRecoveryResidual(this,
					x,
					y);

		// M0's starting step is 0.1% of its guess, e.g. 1 for a guess of 1000; R1's starting step
		// is a fixed 0.1.
		float[] steps = {guess[0] / 1000f, 0.1f};

		BrentMinimiser new1DMinimiser =
			new BrentMinimiser(inversionRecoveryResidual,
				   guess,
				   steps,
				   0.001F,
				   1000,
				   (MonitorWorker) null, // no monitor worker
				   false);

		return new1DMinimiser.minimise();
		}

	/**
	 * Evaluates the function value.
	 * We assume here that TI is in milliseconds.
	 *
	 * @param x        independent variable value, e.g. TI
	 * @param params   parameters describing the function
	 * @param aArray   not used.
	 * @param bArray   not used.
	 * @param kArray   not used.
	 * @return  evaluation at x.
	 */
	@Override
	public double eval(final double x,
					   final FitResult params,
					   Integer aArray,
					   Integer bArray,
					   Integer kArray)
		{
		float[] values = params.getParameters();
		double m0 = values[0];
		double R1;
		if (this.fitR1)
			R1 = values[1];
		else  // fitting T1
			R1 = 1D / values[1];

		// In this mode the stored R1 is per second (a T1 in seconds also gives 1/T1 per second),
		// so it is divided by 1000 to match TI in ms.
		if (this.unitsSeconds)
			R1 /= 1000D;

		double expArg = -x * R1;
		double out = m0 * (1 - (2 * Math.exp(expArg)));
		// Folding negative values matches the absolute-value model used when fitting.
		if (this.absoluteValue)
			if (out < 0)
				out *= -1D;
		return out;
		}

	/**
	 * Gets a specifier panel for this function.
	 *
	 * @param parent the parent frame.
	 * @param prefsNodeName the name of the preferences node to use for storing the default parameters.
	 * @return a specifier panel.
	 */
	@Override
	public FunctionPanel getSpecifierPanel(ImageFitterFrame parent,
										   String prefsNodeName)
		{
		return new IRT1SpecifierPanel(parent, prefsNodeName);
		}

	/**
	 * Returns a representation of the function which can be used to label text or graphs.
	 *
	 * @return a representation of the function which can be used to label text or graphs.
	 */
	@Override
	public String toString()
		{
		if (this.fitR1)
			return "M0*(1-2*exp(-TI*R1))";
		else
			return "M0*(1-2*exp(-TI/T1))";
		}

	// Main method
	/**
	 * The main method is used for unit testing.
	 * If this method fails, an error is reported and the program exits with a failure status.
	 * If it succeeds, you will get a completion message.
	 *
	 * @param args not used.
	 */
	public static void main(String[] args)
		{
		System.out.println("Testing " + IRT1.class.getSimpleName());

		// test inversion recovery function
		final float actualM0 = 1000F;
		final float actualT1 = 100F;
		float[] x = new float[] {
			23, 50, 150, 250, 500, 750, 1000, 1400, 2000, 5000, 8500
		};

		float[] y = new float[x.length];
		for (int i = 0; i < x.length; i++)
			y[i] = actualM0 * (float)(1 - 2 * Math.exp(-x[i]/actualT1));
		try
			{
			// maxValue 10000 is compared with T1 in ms; the noise-free data should be recovered to
			// within 1e-3.
			IRT1 instance = new IRT1(false, false, 10000D, false);
			FitResult result = instance.fit(x, y, 0, 0, 0);
			float fittedM0 = result.getParameters()[0];
			float fittedT1 = result.getParameters()[1];
			if (Math.abs(actualM0 - fittedM0) > 1e-3)
				{
				System.err.println("ERROR: fitted M0=" + fittedM0 + " actual M0=" + actualM0);
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			if (Math.abs(actualT1 - fittedT1) > 1e-3)
				{
				System.err.println("ERROR: fitted T1=" + fittedT1 + " actual T1=" + actualT1);
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

			// now do the same for the absolute value
			instance = new IRT1(false, false, 10000D, true);
			// The same noise-free curve, rectified, must give the same M0 and T1 under the
			// absolute-value model.
			for (int i = 0; i < x.length; i++)
				y[i] = Math.abs(y[i]);
			result = instance.fit(x, y, 0, 0, 0);
			fittedM0 = result.getParameters()[0];
			fittedT1 = result.getParameters()[1];
			if (Math.abs(actualM0 - fittedM0) > 1e-3)
				{
				System.err.println("ERROR: fitted M0=" + fittedM0 + " actual M0=" + actualM0);
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			if (Math.abs(actualT1 - fittedT1) > 1e-3)
				{
				System.err.println("ERROR: fitted T1=" + fittedT1 + " actual T1=" + actualT1);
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
		System.out.println(IRT1.class.getSimpleName() + " PASSED.");

		System.exit(ExitStatus.NORMAL.getStatus());
		} // main()
	}
