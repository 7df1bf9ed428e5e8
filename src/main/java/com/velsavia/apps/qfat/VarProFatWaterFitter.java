package com.velsavia.apps.qfat;

import com.velsavia.image.DoubleComplex;
import com.velsavia.math.MatrixUtils2;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.InvalidArgumentException;

import java.util.Arrays;

import static java.lang.Math.cos;
import static java.lang.Math.exp;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

/**
 * Variable Projection (VARPRO) fitting algorithm for fat-water separation.
 * <p>
 * A grid search over frequency offsets and decay rates, in which the water and fat amplitudes are found at each
 * grid point by a weighted linear least-squares projection.
 * </p>
 */
class VarProFatWaterFitter
{
	/**
	 * The number of points in each of the frequency search grids.
	 */
	final static int FREQ_GRID_SIZE = 101;

	/**
	 * The default value to use for the chemical shift between the fat and water, in ppm.
	 */
	static final double DEFAULT_SHIFT_PPM = 6.0;

	/**
	 * The default neighbourhood spacing.
	 */
	static final float DEFAULT_SPACING = 0.1f;

	/**
	 * The default neighbourhood span.
	 */
	static final float DEFAULT_SPAN = 12.0f;

	/**
	 * A small epsilon value.
	 */
	final static double SMALL_EPSILON = 0.001;

	/**
	 * The field strength, in Tesla.
	 */
	static final double FIELD_STRENGTH_TESLA = 3.0;

	/**
	 * The search tolerance.
	 */
	static final double SEARCH_TOLERANCE = 0.01;

	/**
	 * The default weight value.
	 */
	final static double DEFAULT_WEIGHT = 0.5;

	/**
	 * The number of decay values to use in the coarse search, spread evenly over the search range.
	 */
	private final static int COARSE_GRID_SIZE = 20;

	/**
	 * The number of decay values to use in the fine search, spread evenly over the search range.
	 */
	private final static int FINE_GRID_SIZE = 500;

	static final String WATER_NAME = "Water";
	static final String FAT_NAME = "Fat";
	static final String FAT_FRACTION_NAME = "FatFrac";
	static final String DELTA_F_NAME = "DeltaF";
	static final String T2STAR_NAME = "T2Star";

	static final String[] RESULT_NAMES = new String[]{WATER_NAME, FAT_NAME, FAT_FRACTION_NAME, DELTA_F_NAME,
													  T2STAR_NAME};

	/**
	 * Angular Larmor frequency.
	 */
	private final double omega;

	/**
	 * The spectrum signal model.
	 */
	private final FatSpectrum spectrumModel;

	/**
	 * The echo times.
	 */
	private final float[] echoTimes;

	/**
	 * The decay rates (1/T2*) used in the coarse grid search.
	 */
	private final double[] coarseT2Stars;

	/**
	 * The decay rates (1/T2*) used in the fine grid search.
	 */
	private final double[] fineT2Stars;

	/**
	 * The decay-weighted basis matrices for the coarse search.
	 */
	private final DoubleComplex[][][] coarseBasis;

	/**
	 * The weighted pseudo-inverse of the coarse basis matrix, for each decay value in the coarse search, so that
	 * repetitive matrix algebra can be avoided.
	 */
	DoubleComplex[][][] coarseProjector;

	/**
	 * The decay-weighted basis matrices for the fine search.
	 */
	private final DoubleComplex[][][] fineBasis;

	/**
	 * The weighted pseudo-inverse of the fine basis matrix, for each decay value in the fine search, so that
	 * repetitive matrix algebra can be avoided.
	 */
	DoubleComplex[][][] fineProjector;

	/**
	 * The chemical shift between the water and fat signal, as an angular frequency.
	 */
	final double chemicalShiftScale;

	/**
	 * The frequency grid for the coarse search.
	 */
	final float[] coarseFrequencyGrid = new float[FREQ_GRID_SIZE];

	/**
	 * The frequency grid for the fine search.
	 */
	final float[] fineFrequencyGrid = new float[FREQ_GRID_SIZE];

	/**
	 * Constructor.
	 *
	 * @param larmorFrequency  the Larmor frequency, in Hz.
	 * @param echoTimes        the TE times.
	 * @param spectrumModel    the FatSpectrum model.
	 * @param chemicalShiftPpm the chemical shift between the fat and water signals, in ppm relative to the Larmor
	 *                         frequency, or null to use a default chemical shift.
	 * @param minRate          the minimum decay rate to search, or null to use a default.
	 * @param maxRate          the maximum decay rate to search, or null to use a default.
	 * @throws NotFittedException       if the matrix inversion fails for some reason, suggesting a singular or
	 *                                  near-singular matrix.
	 * @throws InvalidArgumentException if the search range is invalid.
	 */
	VarProFatWaterFitter(final double larmorFrequency,
						 final float[] echoTimes,
						 final FatSpectrum spectrumModel,
						 Double chemicalShiftPpm,
						 final Float minRate,
						 final Float maxRate)
		throws NotFittedException, InvalidArgumentException
	{
		this.spectrumModel = spectrumModel;
		// The echo times are read in every projection and residual, so a private copy keeps later
		// changes to the caller's array from affecting the fitter.
		this.echoTimes = Arrays.copyOf(echoTimes, echoTimes.length);  // NB deep copy required

		this.omega = larmorFrequency * (2.0 * Math.PI);

		// set up the grid of possible decay values
		final double maxT2Star, minT2Star;
		// The bound from minRate sets the upper end of the grid through its reciprocal, and
		// maxRate sets the lower end. Omitting both gives a grid from 2.0 to 100.0.
		if (minRate != null)
			maxT2Star = 1.0 / minRate;
		else
			maxT2Star = 100.0;
		if (maxRate != null)
			minT2Star = 1.0 / maxRate;
		else
			minT2Star = 2.0;
		double spacing = 0.0;  // default if min = max
		// Equal bounds give a single grid value and a spacing of zero, so the loop below stores
		// minT2Star once.
		if (minT2Star == maxT2Star)
		{  // only one value
			this.coarseT2Stars = new double[1];
		}
		else
		{  // more than one value (will be set below)
			this.coarseT2Stars = new double[COARSE_GRID_SIZE];
			// With the default range 2.0 to 100.0, the coarse spacing is 98/19 ≈ 5.158, giving
			// 2.0, 7.158, ..., 100.0 inclusive.
			spacing = (maxT2Star - minT2Star) / (double) (COARSE_GRID_SIZE - 1);
		}
		for (int i = 0; i < this.coarseT2Stars.length; i++)
			this.coarseT2Stars[i] = minT2Star + i * spacing;

		if (minT2Star == maxT2Star)
		{  // only one value
			this.fineT2Stars = new double[1];
		}
		else
		{  // more than one value (will be set below)
			this.fineT2Stars = new double[FINE_GRID_SIZE];
			// With the default range, the fine spacing is 98/499 ≈ 0.1964 over 500 values.
			spacing = (maxT2Star - minT2Star) / (double) (FINE_GRID_SIZE - 1);
		}
		for (int i = 0; i < this.fineT2Stars.length; i++)
			this.fineT2Stars[i] = minT2Star + i * spacing;

		// This rejects a reversed range before any basis or pseudo-inverse is built, even though
		// the grids above are already filled.
		if (minT2Star > maxT2Star)
		{
			throw new InvalidArgumentException("invalid T2* search range; maximum must be greater than minimum");
		}

		// set up the basis matrices (one for the coarse search, one for the fine search)
		this.coarseBasis = new DoubleComplex[this.coarseT2Stars.length][][];
		this.coarseProjector = new DoubleComplex[this.coarseT2Stars.length][][];
		// This buffer is reused for every decay value. Each entry is rewritten for every echo
		// before pseudoInverse reads it.
		double[] weights = new double[echoTimes.length];
		for (int i = 0; i < this.coarseT2Stars.length; i++)
		{
			this.coarseBasis[i] = spectrumModel.getBasis(this.omega, echoTimes);
			for (int j = 0; j < echoTimes.length; j++)
			{
				for (int k = 0; k < 2; k++)
					this.coarseBasis[i][j][k] = this.coarseBasis[i][j][k].scale(exp(-echoTimes[j] * this.coarseT2Stars[i]));

				// the weight is exp(-2 * TE * rate):
				weights[j] = exp(echoTimes[j] * this.coarseT2Stars[i]);
				weights[j] = (1.0 / weights[j]) / weights[j];
			}
			// The projector is indexed [component][echo], with component 0 and 1 matching the two
			// basis columns, as projectAmplitudes expects.
			this.coarseProjector[i] = MatrixUtils2.weightedPseudoInverse(this.coarseBasis[i], weights);
		}

		this.fineBasis = new DoubleComplex[this.fineT2Stars.length][][];
		this.fineProjector = new DoubleComplex[this.fineT2Stars.length][][];
		for (int i = 0; i < this.fineT2Stars.length; i++)
		{
			this.fineBasis[i] = spectrumModel.getBasis(this.omega, echoTimes);
			for (int j = 0; j < echoTimes.length; j++)
			{
				for (int k = 0; k < 2; k++)
					this.fineBasis[i][j][k] = this.fineBasis[i][j][k].scale(exp(-echoTimes[j] * this.fineT2Stars[i]));

				// the weight is exp(-2 * TE * rate):
				weights[j] = exp(echoTimes[j] * this.fineT2Stars[i]);
				weights[j] = 1.0 / weights[j] / weights[j];
			}
			this.fineProjector[i] = MatrixUtils2.weightedPseudoInverse(this.fineBasis[i], weights);
		}

		// work out the chemical shift between the water and fat signal as an angular frequency
		if (chemicalShiftPpm == null)
			chemicalShiftPpm = DEFAULT_SHIFT_PPM;
		// This converts ppm to angular frequency. For example, 6 ppm at a Larmor frequency of
		// 1.0e8 Hz is 600 Hz, or about 3770 rad/s.
		this.chemicalShiftScale = chemicalShiftPpm * larmorFrequency * (2.0 * Math.PI) / 1000000;
		// the coarse grid spans +/- the chemical shift; the fine grid is 20 times narrower
		spacing = 2 * this.chemicalShiftScale / (double) (FREQ_GRID_SIZE - 1);
		double fineSpacing = spacing / 20.0;
		for (int i = 0; i < FREQ_GRID_SIZE; i++)
		{
			// Index 50 of the 101 points is zero offset, so the coarse grid runs from
			// -chemicalShiftScale to +chemicalShiftScale. At 3770 rad/s its step is 75.4 rad/s,
			// and the fine step is 3.77 rad/s, spanning about ±188.5 rad/s.
			this.coarseFrequencyGrid[i] = (float) ((i - (double) (FREQ_GRID_SIZE - 1) / 2.0) * spacing);
			this.fineFrequencyGrid[i] = (float) ((i - (double) (FREQ_GRID_SIZE - 1) / 2.0) * fineSpacing);
		}

	} // end of constructor


	/**
	 * Calculates the residual sum of squares at each point of the coarse frequency grid, using the best-fitting
	 * decay value at each frequency.
	 *
	 * @param signals the sampled complex signals.
	 * @param t2Stars array in which to write the best-fit decay value for each frequency grid point.
	 *
	 * @return the residual sum of squares for each grid point, as an array of length
	 * VarProFatWaterFitter.FREQ_GRID_SIZE.
	 * @throws NotFittedException if the number of signal samples does not match the number of echo times.
	 */
	public float[] scanCoarseGrid(final DoubleComplex[] signals,
						final float[] t2Stars)
		throws NotFittedException
	{
		final int numPoints = this.echoTimes.length;
		if (signals.length != numPoints)
			throw new NotFittedException("number signal samples does not match number of echo times");

		DoubleComplex[] amplitudes = null;
		final float[] residuals = new float[FREQ_GRID_SIZE];
		for (int i = 0; i < FREQ_GRID_SIZE; i++)
		{
			double minResidualSumSquared = Double.MAX_VALUE;
			int bestT2StarIndex = -1;
			DoubleComplex[] tmps = null;

			for (int T2StarIndex = 0; T2StarIndex < this.coarseT2Stars.length; T2StarIndex++)
			{
				// find the weighted least-squares best-fit water and fat weights (amplitudes),
				// for the given decay value and frequency grid point
				DoubleComplex[] tmpAmplitudes = projectAmplitudes(signals, this.coarseProjector[T2StarIndex], this.coarseFrequencyGrid[i]);

				// now generate weighted signals with the amplitude and frequencies
				float residual = 0.0f;
				for (int t = 0; t < signals.length; t++)
				{
					// The model is each amplitude times exp(i * omega * TE) times the
					// decay-weighted basis entry, which reverses the demodulation in
					// projectAmplitudes.
					final double arg = this.coarseFrequencyGrid[i] * (double) this.echoTimes[t];
					final DoubleComplex freqCoeff = new DoubleComplex(cos(arg), sin(arg));
					final DoubleComplex model = (tmpAmplitudes[0].multiply(freqCoeff)).multiply(this.coarseBasis[T2StarIndex][t][0])
						.add((tmpAmplitudes[1].multiply(freqCoeff)).multiply(this.coarseBasis[T2StarIndex][t][1]));

					final double diffMod = signals[t].subtract(model).getMod();
					residual += diffMod * diffMod;
				}

				// A strict comparison keeps the first of several equal residuals. t2Stars must
				// have at least FREQ_GRID_SIZE entries.
				if (residual < minResidualSumSquared)
				{
					t2Stars[i] = (float) this.coarseT2Stars[T2StarIndex];
					minResidualSumSquared = residual;
					// record the best fat and water signal amplitudes
					bestT2StarIndex = T2StarIndex;
					tmps = tmpAmplitudes;
					amplitudes = new DoubleComplex[]{tmps[0], tmps[1]};
				}
			}
			residuals[i] = (float) minResidualSumSquared;
		}

		return residuals;

	} // end of scanCoarseGrid(...)

	/**
	 * Fits a water/fat two-component model to the signals.
	 *
	 * @param signals         the sampled complex signals.
	 * @param centreOmega     the estimated angular frequency offset on which to centre the search grid.
	 * @param t2Star          the decay rate used for the frequency search.
	 * @param fatIsOutOfPhase if true, the two fitted amplitudes are assigned to water and fat the other way round.
	 * @return an array of fitted values, in the order of the names returned by getResultNames().
	 * @throws NotFittedException if the number of signal samples does not match the number of echo times, or if the
	 *                            matrix inversion fails.
	 */
	public float[] fitFatWater(final DoubleComplex[] signals,
						  final float centreOmega,
						  final float t2Star,
						  final boolean fatIsOutOfPhase)
		throws NotFittedException
	{
		final int numPoints = this.echoTimes.length;
		if (signals.length != numPoints)
			throw new NotFittedException("number signal samples does not match number of echo times");

		// first search a grid of frequency values around the centre value
		float bestResidual = Float.MAX_VALUE;
		// If no residual is below Float.MAX_VALUE, for example when every residual is NaN, the
		// search stays at centreOmega.
		float bestOmega = centreOmega;
		// build the basis for the given decay value
		DoubleComplex[][] basis = this.spectrumModel.getBasis(this.omega, this.echoTimes);
		final double[] weights = new double[this.echoTimes.length];
		for (int t = 0; t < this.echoTimes.length; t++)
		{
			for (int i = 0; i < 2; i++)
				basis[t][i] = basis[t][i].scale(exp(-this.echoTimes[t] * t2Star));

			// the weight is exp(-2 * TE * rate):
			weights[t] = exp(this.echoTimes[t] * t2Star);
			weights[t] = 1.0 / weights[t] / weights[t];
		}
		// now we can calculate the pseudo-inverse of this basis matrix:
		final DoubleComplex[][] projector = MatrixUtils2.weightedPseudoInverse(basis, weights);

		// now search over the omega space
		for (int i = 0; i < FREQ_GRID_SIZE; i++)
		{
			// find the weighted least-squares best-fit water and fat weights (amplitudes)
			final float newA = centreOmega + this.fineFrequencyGrid[i];
			DoubleComplex[] amplitudes = projectAmplitudes(signals, projector, newA);

			// now generate weighted signals with the amplitude and frequencies
			float residual = 0.0f;
			for (int t = 0; t < signals.length; t++)
			{
				final double arg = (double) newA * this.echoTimes[t];
				final DoubleComplex freqCoeff = new DoubleComplex(cos(arg), sin(arg));
				final DoubleComplex model = (amplitudes[0].multiply(freqCoeff)).multiply(basis[t][0])
					.add((amplitudes[1].multiply(freqCoeff)).multiply(basis[t][1]));

				final double diffMod = signals[t].subtract(model).getMod();
				residual += diffMod * diffMod;
			}

			if (residual < bestResidual)
			{  // found new best residual, so this must be our new centre omega value
				bestResidual = residual;
				bestOmega = newA;
			}
		}

		float[] results = new float[RESULT_NAMES.length];
		// search over the decay values to find the best match
		float minResidualSumSquared = Float.MAX_VALUE;
		// The frequency found above stays fixed while the decay values are searched, so the two
		// searches are not refined jointly.
		for (int T2StarIndex = 0; T2StarIndex < this.fineT2Stars.length; T2StarIndex++)
		{
			// find the weighted least-squares best-fit water and fat weights (amplitudes),
			// for the given decay value and frequency
			DoubleComplex[] amplitudes = projectAmplitudes(signals, this.fineProjector[T2StarIndex], bestOmega);

			// now generate weighted signals with the amplitude and frequencies
			float residual = 0.0f;
			for (int t = 0; t < signals.length; t++)
			{
				final double arg = (double) bestOmega * this.echoTimes[t];
				final DoubleComplex freqCoeff = new DoubleComplex(cos(arg), sin(arg));
				final DoubleComplex model = (amplitudes[0].multiply(freqCoeff)).multiply(this.fineBasis[T2StarIndex][t][0])
					.add((amplitudes[1].multiply(freqCoeff)).multiply(this.fineBasis[T2StarIndex][t][1]));

				final double diffMod = signals[t].subtract(model).getMod();
				residual += diffMod * diffMod;
			}

			if (residual < minResidualSumSquared)
			{  // this is the new best decay value
				minResidualSumSquared = residual;

				// When fatIsOutOfPhase is set, the fitted components are stored in the opposite
				// water/fat slots.
				if (fatIsOutOfPhase)
				{
					results[1] = (float) amplitudes[0].getMod();
					results[0] = (float) amplitudes[1].getMod();
				}
				else
				{
					results[0] = (float) amplitudes[0].getMod();
					results[1] = (float) amplitudes[1].getMod();
				}
				// This is fat / (water + fat). For example, water 30 and fat 10 give 0.25. Two
				// zero amplitudes give NaN through the float 0/0.
				results[2] = results[1] / (results[0] + results[1]);
				// This converts angular frequency to Hz for the DeltaF result.
				results[3] = (float) (bestOmega / (2.0 * Math.PI));
				// The stored T2Star result is the reciprocal of the grid value used in the decay.
				results[4] = (float) (1.0 / this.fineT2Stars[T2StarIndex]);
			}
		}

		// If no decay value beats Float.MAX_VALUE, every entry stays zero.
		return results;

	} // end of fitFatWater() method


	/**
	 * Project the amplitudes.
	 * @param signals     the sampled complex signals.
	 * @param projector   the pseudo-inverse of the basis matrix.
	 * @param omegaOffset the angular frequency with which to demodulate the signals.
	 * @return the two projected amplitudes.
	 */
	private DoubleComplex[] projectAmplitudes(final DoubleComplex[] signals,
											  final DoubleComplex[][] projector,
											  final double omegaOffset)
	{
		// first demodulate the image
		final int numPoints = signals.length;
		final DoubleComplex[] demodulated = new DoubleComplex[numPoints];
		for (int t = 0; t < numPoints; t++)
		{
			final double arg = omegaOffset * this.echoTimes[t];
			// Multiplying by exp(-i * omega * TE) removes the trial frequency offset, so the fixed
			// projector can be applied at any frequency.
			final DoubleComplex freqCoeff = new DoubleComplex(cos(-arg), sin(-arg));
			demodulated[t] = signals[t].multiply(freqCoeff);
		}

		// now project out the amplitudes
		final DoubleComplex[] amplitudes = new DoubleComplex[2];
		for (int i = 0; i < 2; i++)
		{  // amplitudes for the water and fat
			amplitudes[i] = new DoubleComplex(); // initialise to zero
			// Each amplitude is the dot product of one projector row with the demodulated signals.
			for (int t = 0; t < numPoints; t++)
				amplitudes[i] = amplitudes[i].add(projector[i][t].multiply(demodulated[t]));
		}

		return amplitudes;
	}


	/**
	 * Gets the names of the results.
	 * 
	 * @return an array of String: water, fat, fat fraction, frequency offset and T2*.
	 */
	static String[] getResultNames()
	{
		// This returns the shared array itself, so callers must not modify its elements.
		return RESULT_NAMES;
	}


	/**
	 * Run a test of the VarProFatWaterFitter algorithm on a synthetic signal. Output is to standard output.
	 */
	public static void runDemo(String[] args)
	{
		final float fieldStrength = 3.0f;
		final float nATone = 0.0f;  // water tone
		// With a water tone of zero, the synthetic signal is pure fat.
		final float nBTone = 1e7f - nATone;  // fat tone
		final float nAPhase = (float) toRadians(0.0);  // water phase
		final float nBPhase = (float) toRadians(30.0);  // fat phase
		final float t2Star = 100.0f;

		// 4.2576e7 times 3 gives a Larmor frequency of about 1.27728e8 Hz.
		final double omega = 4.2576e7f * fieldStrength;
		final double TWO_PI_OMEGA = omega * (2.0 * Math.PI);  // in angular Hz units

		// set up the echo times
		final float[] echoTimes = new float[]{0.001664f, 0.004408f, 0.007152f, 0.009896f, 0.01264f, 0.015384f};
		final int numPoints = echoTimes.length;

		// set up the default fat spectral model
		FatSpectrum spectrumModel = FatSpectrum.DEFAULT;
		float chemShift = (float) spectrumModel.effectiveShift(TWO_PI_OMEGA);

		try
		{
			// A chemical shift of 3.5 ppm makes the coarse grid span ±3.5 ppm. Null rates select
			// the default decay range.
			VarProFatWaterFitter testFitter = new VarProFatWaterFitter(omega, echoTimes,
				spectrumModel, 3.5, null, null);
			final float fieldFreq = 0.0f;
			final DoubleComplex[] signalBuf = new DoubleComplex[numPoints];
			DoubleComplex water, fat;
			double arg;  // temporary calculation variable
			// fieldFreq is zero, so no field offset is applied to the demo signal.
			final double delta_omega = fieldFreq * omega * (2.0 * Math.PI) / 1e6;  // field offset
			for (int t = 0; t < numPoints; t++)
			{  // for all time points
				// calculate the Fat/Water signals
				float echoTime = echoTimes[t];
				double noiseless = StrictMath.exp(-echoTime * t2Star);
				water = new DoubleComplex(nATone * noiseless, 0.0);
				fat = new DoubleComplex(nBTone * noiseless, 0.0);
				// now set the phase
				water = water.multiply(new DoubleComplex(StrictMath.cos(nAPhase), StrictMath.sin(nAPhase)));
				fat = fat.multiply(new DoubleComplex(StrictMath.cos(nBPhase), StrictMath.sin(nBPhase)));
				// apply the chemical shift to the fat signal:
				arg = chemShift * echoTime;
				fat = fat.multiply(new DoubleComplex(StrictMath.cos(arg), StrictMath.sin(arg)));
				// apply the field offset to both signals:
				arg = delta_omega * echoTime;
				signalBuf[t] = water.multiply(new DoubleComplex(StrictMath.cos(arg), StrictMath.sin(arg)))
					.add(fat.multiply(new DoubleComplex(StrictMath.cos(arg), StrictMath.sin(arg))));
			}

			final float[] residuals = testFitter.scanCoarseGrid(signalBuf, new float[FREQ_GRID_SIZE]);
			int i = 0;
			for(float res : residuals) {
				// This converts each angular grid value back to ppm, so the printed offsets run
				// from -3.5 to 3.5.
				System.out.println((testFitter.coarseFrequencyGrid[i]/(2.0 * Math.PI)/omega)*1e6 + " " + res);
				i++;
			}
		}
		catch (Throwable e)
		{
			System.err.println("VARPRO: failed: " + e.getMessage());
			e.printStackTrace();
		}
	} // end of runDemo(...)

} // end of VarProFatWaterFitter class
