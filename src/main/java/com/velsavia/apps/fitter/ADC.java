package com.velsavia.apps.fitter;

import com.velsavia.image.ReadableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Executes a fit to a mono-exponential diffusion decay, giving the apparent diffusion
 * coefficient (ADC).
 * <P>
 * S(b) = S0.exp(-b*ADC) where b is the b-value, in s/mm<sup>2</sup>. The ADC is reported in
 * microns<sup>2</sup>/s.
 */
class ADC extends SelectableFittableFunction implements FittableFunction
{
	/** The short name of the independent variable. */
	private static final String B_NAME = "b-value";

	/** The names of the fitted variables. */
	private static final String[] VAR_NAMES = { "S0", "ADC" };

	/** The units of the fitted variables. */
	private static final String[] VAR_UNITS = { "Arbitrary units", "micron sq./s" };

	/** Factor from mm<sup>2</sup>/s (the units that b-values in s/mm<sup>2</sup> give) to microns<sup>2</sup>/s. */
	private static final double MM2_TO_MICRON2 = 1.0e6;

	/** The maximum ADC allowed when none is given, in microns<sup>2</sup>/s (free water is about 3000). */
	private static final double MAX_ALLOWED_ADC = 1.0e5;

	/**
	 * OptionBuilder keeps its settings in static state until create() uses and resets them, so
	 * the option's settings sit directly before its create() call. This block must stay above
	 * OPTIONS.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the maximum allowed ADC value in microns sq./s.");
		OptionBuilder.withArgName("max-ADC");
		OptionBuilder.withLongOpt("max-adc");
		MAX_ADC_OPTION = OptionBuilder.create("madc");
	}

	/** Command line option for setting the maximum ADC value. */
	public final static Option MAX_ADC_OPTION;

	/** The options. */
	private static final Option[] OPTIONS = { MAX_ADC_OPTION };

	/** Optional maximum ADC allowed for a fit, in microns<sup>2</sup>/s. */
	private final Double maxValue;

	/**
	 * Default constructor: creates an ADC function with no maximum ADC set.
	 */
	public ADC()
	{
		this.maxValue = null;
	}

	/**
	 * Creates an ADC function.
	 *
	 * @param maxValue optionally, the maximum ADC allowed, in microns<sup>2</sup>/s.
	 */
	public ADC(final Double maxValue)
	{
		this.maxValue = maxValue;
	}

	/**
	 * Constructor from the command line options.
	 *
	 * @param line the command line.
	 */
	@SneakyThrows
	public ADC(final CommandLine line)
	{
		super();
		if (line.hasOption(ADC.MAX_ADC_OPTION.getOpt()))
		{
			try
			{
				this.maxValue = Double.valueOf(line.getOptionValue(ADC.MAX_ADC_OPTION.getOpt()));
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid maximum ADC value: " + e.getMessage(), e);
			}
		}
		else
			this.maxValue = null;
		if ((this.maxValue != null) && (this.maxValue <= 0D))
			throw new InvalidArgumentException("invalid maximum value (" + this.maxValue + "): must be greater than zero");
	} // constructor

	/**
	 * Gets this function's option name.
	 * This must match the name in the command line option.
	 */
	public static String getOptionName() { return "ADC"; } // static version

	/**
	 * Gets this function's options.
	 */
	public static Option[] getFunctionOptions()
	{
		return OPTIONS;
	}

	@Override
	public String getFunctionName()
	{
		return "ADC";
	}

	@Override
	public String getFunctionDescription()
	{
		return "mono-exponential diffusion decay (ADC)";
	}

	@Override
	public String getIndependentVariableName()
	{
		return ADC.B_NAME;
	}

	@Override
	public String getIndependentVariableUnits()
	{
		return "s/mm sq.";
	}

	@Override
	public boolean canGetIndependentVariableValueFromImage()
	{
		return false; // the b-values are given by the user
	}

	/**
	 * Gets the value of the independent variable associated with an image.
	 *
	 * @return null: the b-values are not taken from the images.
	 */
	@Override
	public Float getIndependentVariableValue(final ReadableImage image, final int fileNumber)
	{
		return null;
	}

	@Override
	public String[] getVarNames()
	{
		return VAR_NAMES;
	}

	@Override
	public String[] getVarUnits()
	{
		return VAR_UNITS;
	}

	/**
	 * Fits S(b) = S0.exp(-b*ADC) to the given data.
	 *
	 * @param b the b-values, in s/mm<sup>2</sup>.
	 * @param s the signals.
	 * @return the fit result; the parameters are S0 and the ADC in microns<sup>2</sup>/s.
	 */
	@Override
	public FitResult fit(final float[] b, final float[] s, final Integer column, final Integer row, final Integer slice)
		throws NotFittedException, InvalidArgumentException
	{
		final int nDataPoints = b.length;
		if (nDataPoints < 2)
			throw new InvalidArgumentException("at least 2 b-values are required");
		if (nDataPoints != s.length)
			throw new InvalidArgumentException("mismatched data lengths");

		// initial guess from the straight-line fit of log(S) against b
		double sumX = 0.0, sumY = 0.0, sumXX = 0.0, sumXY = 0.0;
		int n = 0;
		for (int i = 0; i < nDataPoints; i++)
		{
			if (s[i] > 0f)
			{
				final double y = StrictMath.log(s[i]);
				sumX += b[i];
				sumY += y;
				sumXX += (double)b[i] * b[i];
				sumXY += b[i] * y;
				n++;
			}
		}
		final double denom = n * sumXX - sumX * sumX;
		if (n < 2 || denom == 0.0)
			throw new NotFittedException("too few positive signals at distinct b-values");
		final double slope = (n * sumXY - sumX * sumY) / denom;
		final double intercept = (sumY - slope * sumX) / n;
		final float[] initialGuess = { (float)StrictMath.exp(intercept), (float)-slope };
		final float[] steps = { initialGuess[0] * 1.0e-3F, 1.0e-4F };

		try
		{
			final AdcDecayCostFunction costFunction = new AdcDecayCostFunction(this, b, s);
			final BrentMinimiser minimiser = new BrentMinimiser(costFunction,
			                                                    initialGuess,
			                                                    steps,
			                                                    0.001F,
			                                                    1000,
			                                                    (MonitorWorker)null,
			                                                    false);
			final float[] fit = minimiser.minimise();
			final double s0 = fit[0];
			final double adc = fit[1]; // mm^2/s
			if (s0 < 0.0)
				throw new NotFittedException("negative S0");
			if (adc < 0.0)
				throw new NotFittedException("negative ADC");
			final double adcMicrons = adc * MM2_TO_MICRON2;
			final double max = (this.maxValue != null) ? this.maxValue : MAX_ALLOWED_ADC;
			if (adcMicrons > max)
				throw new NotFittedException("ADC value too large");

			double ssq = 0.0;
			final float[] fitted = new float[nDataPoints];
			for (int i = 0; i < nDataPoints; i++)
			{
				fitted[i] = (float)(s0 * StrictMath.exp(-b[i] * adc));
				final double res = (double)s[i] - (double)fitted[i];
				ssq += res * res;
			}
			final double rms = StrictMath.sqrt(ssq / nDataPoints);
			return new FitResult(new float[] { (float)s0, (float)adcMicrons }, (float)rms, fitted);
		}
		catch (CancelledException e)
		{
			throw new NotFittedException("cancelled");
		}
	} // fit method

	/**
	 * Evaluates the function at a b-value.
	 *
	 * @param b      the b-value, in s/mm<sup>2</sup>.
	 * @param params the fitted S0 and ADC (in microns<sup>2</sup>/s).
	 */
	@Override
	public double eval(final double b, final FitResult params, final Integer column, final Integer row, final Integer slice)
	{
		final float[] p = params.getParameters();
		return p[0] * StrictMath.exp(-b * p[1] / MM2_TO_MICRON2);
	}

	@Override
	public AdcPanel getSpecifierPanel(final ImageFitterFrame frame, final String prefsNodeName)
	{
		return new AdcPanel(frame, prefsNodeName);
	}

	@Override
	public String toString()
	{
		return "S0*exp(-b*ADC)";
	}

} // class ADC
