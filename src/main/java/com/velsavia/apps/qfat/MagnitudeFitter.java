package com.velsavia.apps.qfat;

import com.velsavia.image.DoubleComplex;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * Determines the best-fit magnitude maps for qFat images, given water and fat values and a T<SUB>2</SUB>* value for each pixel.
 */
class MagnitudeFitter
{
	/**
	 * Number of iterations for the magnitude fit.
	 */
	private final static int MAX_ITERATIONS = 10;
	/**
	 * Upper bound applied to the estimated fat fraction.
	 */
	private final static float  UPPER_CLAMP      = 1.1f;
	/**
	 * Lower bound applied to the estimated fat fraction.
	 */
	private final static float  LOWER_CLAMP      = -0.1f;
	
	/**
	 * Centre of the sigmoid weighting function.
	 */
	private final static double SIGMOID_CENTRE = 0.5;
	/**
	 * Width of the sigmoid weighting function.
	 */
	private final static double SIGMOID_WIDTH  = 0.05f;
	
	private final double   angularFrequency;
	private final float[]  echoTimes;
	private final double[] peakMagnitudes;
	private final double[] peakReals;
	
	/**
	 * Construct a MagnitudeFitter.
	 *
	 * @param larmorFrequency the Larmor frequency in Hz.
	 * @param echoTimes       the echo times.
	 * @param fatSpectrum     the fat spectrum model.
	 */
	MagnitudeFitter(final double       larmorFrequency,
					final float[]      echoTimes,
					final FatSpectrum fatSpectrum)
	{
		// Copied so that later changes to the caller's array do not alter this fitter's echo
		// times.
		this.echoTimes = Arrays.copyOf(echoTimes, echoTimes.length);
		this.angularFrequency = larmorFrequency * QFatEstimator.TWO_PI;
		
		final int count = echoTimes.length;
		final DoubleComplex[][] peakSignals = fatSpectrum.getBasis(this.angularFrequency, echoTimes);
		this.peakMagnitudes = new double[count];
		this.peakReals = new double[count];
		// Only column 1 of each echo's peak signals is kept. The model in fitWaterFat needs just
		// its modulus and its real part.
		for (int echo = 0; echo < count; echo++)
		{
			this.peakMagnitudes[echo] = peakSignals[echo][1].getMod();
			this.peakReals[echo] = peakSignals[echo][1].getReal();
		}
	}
	
	/**
	 * Weighting function of the estimated fat fraction: 0.2 times the derivative of a logistic sigmoid
	 * centred on SIGMOID_CENTRE, so that the weight is 1 at the centre and falls towards 0 away from it.
	 *
	 * @param f   the estimated fat fraction.
	 * @return the weight for the given fat fraction.
	 */
	private static float sigmoidDerivative(float f)
	{
		// Worked numbers: f = 0.5 gives x = 0 and a weight of 0.2 / (0.05 × 4) = 1. f = 0.6 gives
		// x = −2 and a weight of about 0.42. f = 0.7 gives about 0.07.
		final double x = -(f - SIGMOID_CENTRE) / SIGMOID_WIDTH;
		final double ex = StrictMath.exp(x);
		return (float)(0.2f * ex / (SIGMOID_WIDTH * (1 + ex) * (1 + ex))); 
	}
	
	/**
	 * Prints a table of values of the weighting function.
	 *
	 * @param args not used.
	 */
	public static void printSigmoidTable(final String[] args)
	{
		// The bound sits slightly above 1, so float rounding in the running sum still lets the row
		// near 1.0 print.
		for (float f = 0.0f; f <= 1.0001f; f += 0.01f)
		{
			System.out.println(Float.toString(f) + " " + sigmoidDerivative(f));
		}
		System.out.println("&");
	}
	
	/**
	 * Provides magnitude maps for fat and water.
	 *
	 * @param complexes individual echo signal images.
	 * @param water estimated water component.
	 * @param fat estimated fat component.
	 * @param t2Stars estimated T<SUB>2</SUB>* values in seconds.
	 * @param worker where to report progress or cancellation.
	 * @return for each pixel, the water magnitude, fat magnitude and fat fraction, in that order.
	 */
	public float[][] estimateMagnitudes(final DoubleComplex[][] complexes,
	                                    final float[]            water,
	                                    final float[]            fat,
	                                    final float[]            t2Stars,
	                                    final MonitorWorker      worker)
	{
		final int echoCount = this.echoTimes.length;
		final int pixelCount = complexes[0].length;
		final float[][] fitData = new float[3][pixelCount];
		final double[] signalSquare = new double[echoCount];
		final float[] decaySquared = new float[echoCount];
		
		// Fit water and fat magnitudes for each pixel
		for (int pixel = 0; pixel < pixelCount; pixel++)
		{
			// Cancellation is checked once every 1000 pixels, starting with pixel 0.
			if (pixel % 1000 == 0) worker.checkCancelled("Magnitude fitting ...");
			
			for (int echo = 0; echo < echoCount; echo++)
			{
				// Scaling by exp(TE / T2*) undoes the decay before the modulus is squared. The
				// squared value is what fitWaterFat compares with its model.
				signalSquare[echo] = complexes[echo][pixel].scale(StrictMath.exp(this.echoTimes[echo] / t2Stars[pixel])).getMod();
				signalSquare[echo] *= signalSquare[echo];
				decaySquared[echo] = (float) StrictMath.exp(this.echoTimes[echo] / t2Stars[pixel]);
				decaySquared[echo] *= decaySquared[echo];
			}
			
			try
			{
				final float[] fit = fitWaterFat(signalSquare, water[pixel], fat[pixel], decaySquared);
				fitData[0][pixel] = fit[0];
				fitData[1][pixel] = fit[1];
				// The clamps act on fat / (water + fat). Water 30 and fat 70 give 0.7, unchanged.
				// Water −5 and fat 60 give about 1.09, which is kept. Water −10 and fat 60 give
				// 1.2, clamped to 1.1. A NaN ratio fails both tests and passes through unchanged.
				fitData[2][pixel] = fit[1] / (fit[0] + fit[1]);
				
				// clamp the fat fraction to a slightly expanded range
				if (fitData[2][pixel] > UPPER_CLAMP)
					fitData[2][pixel] = UPPER_CLAMP;
				if (fitData[2][pixel] < LOWER_CLAMP)
					fitData[2][pixel] = LOWER_CLAMP;
			}
			catch (NotFittedException ex)
			{
				// leave this pixel's values at zero
			}
		}
		
		return fitData;
	}
	
	/**
	 * Fits the water and fat magnitudes for a single pixel by iterative least squares, starting from
	 * the trial water and fat values.
	 *
	 * @param m2 the square of the observed signal magnitudes.
	 * @param waterTrial the estimated water component.
	 * @param fatTrial the estimated fat component.
	 * @param decaySquared One weighting value for each sample.
	 * @return the fitted water and fat values.
	 * @throws NotFittedException if the fat/water fit could not be determined.
	 */
	float[] fitWaterFat(final double[] m2,
						final float waterTrial,
						final float fatTrial,
						final float[] decaySquared)
	throws NotFittedException
	{
		// Gauss-Newton fit on squared magnitude. For each echo the prediction is W² + |c|²F² +
		// 2·Re(c)·W·F, with c the peak signal kept by the constructor. It always runs exactly
		// MAX_ITERATIONS steps, with no convergence test.
		final int count = m2.length;
		
		double water = waterTrial;
		double fat = fatTrial;
		double water2 = water * water;
		double fat2 = fat * fat;
		double waterFat = water * fat;
		
		final float[] residuals = new float[count];
		final float[][] m = new float[count][2];
		
		for (int i = 0; i < MAX_ITERATIONS; i++)
		{
			for (int echo = 0; echo < count; echo++)
			{
				final double predicted = water2 + this.peakMagnitudes[echo] * this.peakMagnitudes[echo] * fat2
						+ 2 * this.peakReals[echo] * waterFat;
				residuals[echo] = (float)(m2[echo] - predicted);
				// Each row of m holds the partial derivatives of the prediction with respect to
				// water and fat. Each residual is observed minus predicted.
				m[echo][0] = (float)(2 * water + 2 * this.peakReals[echo] * fat);
				m[echo][1] = (float)(2 * this.peakMagnitudes[echo] * this.peakMagnitudes[echo] * fat + 2 * this.peakReals[echo] * water);
			}
			
			// The step comes from the derivatives, the residuals and the decaySquared weights.
			// This is the only call here that can throw NotFittedException.
			final float[] dpe = MatrixUtils.covarianceTimesVector(m, residuals, decaySquared);
			
			water += dpe[0];
			fat += dpe[1];
			water2 = water * water;
			fat2 = fat * fat;
			waterFat = water * fat;
		}
		
		// blend the trial and fitted values, favouring the trial values when the trial fat fraction
		// is near the sigmoid centre
		final float f = (float) sigmoidDerivative(fatTrial / (fatTrial + waterTrial));
		// The weight is 1 when the trial fat fraction is 0.5, so the trial values come back
		// unchanged there. A trial fraction of 0.6 gives about 0.42 × trial + 0.58 × fitted.
		return new float[] { (float) (f * waterTrial + (1.0 - f) * water), (float) (f * fatTrial + (1.0 - f) * fat) };
	}
}
