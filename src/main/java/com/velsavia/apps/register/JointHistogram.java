package com.velsavia.apps.register;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * Calculates mutual information for an image pair.
 */
public class JointHistogram
{
	/**
	 * The minimum intensity of the first image to include in the histogram.
	 */
	private final float minX;

	/**
	 * The maximum intensity of the first image to include in the histogram.
	 */
	private final float maxX;

	/**
	 * The minimum intensity of the second image to include in the histogram.
	 */
	private final float minY;

	/**
	 * The maximum intensity of the second image to include in the histogram.
	 */
	private final float maxY;

	/**
	 * The joint histogram bin counts.  Bin counts are accumulated as floats, to take into account
	 * any partial volume effects.
	 */
	private final float[][] jointCounts = new float[64][64];

	/**
	 * Creates a new joint histogram for the specified intensity range.
	 *
	 * @param minX the minimum intensity of the first image to include in the histogram.
	 * @param maxX the maximum intensity of the first image to include in the histogram.
	 * @param minY the minimum intensity of the second image to include in the histogram.
	 * @param maxY the maximum intensity of the second image to include in the histogram.
	 */
	public JointHistogram(float minX,
						  float maxX,
						  float minY,
						  float maxY)
	{
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}


	/**
	 * Creates a new joint histogram from the pixels of an image pair.
	 *
	 * @param xIn  the reference image pixels.
	 * @param yIn  the image pixels to be registered.
	 * @param wts  weights to use for individual pixels, or null if not needed.
	 * @param minX the minimum intensity to include in the histogram.
	 * @param maxX the maximum intensity to include in the histogram.
	 * @param minY the minimum intensity to include in the histogram.
	 * @param maxY the maximum intensity to include in the histogram.
	 * @param bm   the bit mask to apply to both images, or null if no mask is required.
	 * @throws CancelledException if the calculation is interrupted.
	 */
	public JointHistogram(float[] xIn, float[] yIn, float[] wts,
						  float minX, float maxX,
						  float minY, float maxY,
						  BitSet bm) throws CancelledException
	{
		this(minX, maxX, minY, maxY);

		// declare and initialise accumulator arrays
		final int nxIn = xIn.length;
		final float xRange = maxX - minX;
		final float yRange = maxY - minY;
		// Dividing the range by 63 puts maxX exactly at bin 63. For example, a range of 0..63
		// gives an interval of 1, and 63 / 1 = 63.
		final float xInterval = xRange / 63.0f;
		final float yInterval = yRange / 63.0f;

		// One adder per bin. Every worker adds its local counts into these.
		DoubleAdder[][] paHistogram = new DoubleAdder[64][64];
		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 64; j++)
				paHistogram[i][j] = new DoubleAdder();

		// split the pixels up between the processors
		final int processorCount = Runtime.getRuntime().availableProcessors();
		// Pixels are split into ceil-sized chunks. For example, 10 pixels on 4 processors gives a
		// chunk size of 3, with chunks [0,3), [3,6), [6,9) and [9,10). Empty input submits no
		// work.
		final int chunkSize = (int) Math.ceil((double) nxIn / (double) processorCount);
		final ExecutorService threadPool = Executors.newFixedThreadPool(processorCount, ErrorConsole.INSTANCE);
		for (int i = 0; i < nxIn; i += chunkSize)
		{
			int startIndex = i,
				endIndex = startIndex + chunkSize;
			if (endIndex > nxIn)
				endIndex = nxIn;

			// xIn is passed as the first image and yIn as the second. Partial-volume spreading
			// applies only along the second (y) axis.
			Thread t = new PartialVolumeHistogramThread(this, startIndex, endIndex,
														yIn, bm,
														xIn, minX, xInterval,
														minY, yInterval,
														wts,
														paHistogram);
			t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
			threadPool.execute(t);
		}
		// No new tasks are accepted after this, but the submitted ones run to completion.
		threadPool.shutdown();

		// wait till the threads finish
		try
		{
			// Waits up to 10 minutes. An interrupt during the wait is reported as a cancellation.
			threadPool.awaitTermination(10L, TimeUnit.MINUTES);
		}
		catch (InterruptedException e)
		{
			throw new CancelledException("interrupted");
		}

		// accumulate results
		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 64; j++)
				this.jointCounts[i][j] = (float) paHistogram[i][j].floatValue();
	}

	/**
	 * Accumulates the histogram bins from another object.
	 *
	 * @param other the object to use.
	 */
	public void accumulate(JointHistogram other)
	{
		// Ranges must match exactly, or the same bin index would stand for different intensities
		// in the two histograms.
		if (other.minX != this.minX)
			throw new IllegalArgumentException("mismatched min intensity for joint histogram");
		if (other.maxX != this.maxX)
			throw new IllegalArgumentException("mismatched max intensity for joint histogram");
		if (other.minY != this.minY)
			throw new IllegalArgumentException("mismatched min intensity for joint histogram");
		if (other.maxY != this.maxY)
			throw new IllegalArgumentException("mismatched max intensity for joint histogram");

		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 64; j++)
				this.jointCounts[i][j] += other.jointCounts[i][j];
	}

	/**
	 * Returns a global, lower is better, cost value.
	 *
	 * @return -1 times the mutual information.
	 */
	public float cost()
	{
		// Negated so that lower cost means higher mutual information.
		return -1f * this.mutualInformation();
	}

	/**
	 * Calculates the mutual information.
	 *
	 * @return the mutual information.
	 */
	float mutualInformation()
	{
		// normalise the histogram
		double sumOfTLevels = 0.0D;
		// Normalisation rewrites jointCounts in place, turning the counts into probabilities. If
		// every bin is zero, the division fills them with NaN. Every > 0 test below then fails,
		// and the result is 0.
		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 64; j++)
				sumOfTLevels += (double) this.jointCounts[i][j];
		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 64; j++)
				this.jointCounts[i][j] /= sumOfTLevels;

		// calculate the marginal histograms
		float[] us = new float[64];
		float[] vs = new float[64];
		for (int i = 0; i < 64; i++)
			for (int j = 0; j < 64; j++)
			{
				us[i] += this.jointCounts[i][j];
				vs[j] += this.jointCounts[i][j];
			}

		// calculate the entropies
		double hUV = 0.0D;
		double hU = 0.0D;
		double hV = 0.0D;
		// Entropies use the natural log, so the result is in nats. Zero bins are skipped, which
		// treats 0·log 0 as 0. MI = H(U) + H(V) − H(U,V).
		for (int i = 0; i < 64; i++)
		{
			if (us[i] > 0.0f)
				hU -= us[i] * StrictMath.log(us[i]);
			if (vs[i] > 0.0f)
				hV -= vs[i] * StrictMath.log(vs[i]);
			for (int j = 0; j < 64; j++)
				if (this.jointCounts[i][j] > 0.0f)
					hUV -= this.jointCounts[i][j] * StrictMath.log(this.jointCounts[i][j]);
		}
		return (float) (hU + hV - hUV);
	}
}
