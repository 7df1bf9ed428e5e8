package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A pixel data processing thread for calculating the histogram of an image pair using partial volume.
 */
class PartialVolumeHistogramThread extends Thread
{
	final int start, end;
	final float[] secondValues;
	final BitSet mask;
	final float[] firstValues;
	final float minFirst;
	final float binWidthFirst;
	final float minSecond;
	final float binWidthSecond;
	final float[] weights;
	final DoubleAdder[][] jointBins;
	final JointHistogram histogram;

	/**
	 * Creates a new pixel data processing thread to build a joint histogram.
	 *
	 * @param histogram   the joint histogram being built.
	 * @param start       start pixel.
	 * @param end         end pixel.
	 * @param secondImage the second image pixels.
	 * @param mask        mask to use, or null.
	 * @param firstImage  the first image pixels.
	 * @param minFirst    minimum of the first image intensity range.
	 * @param binWidthX   bin width along the first image axis.
	 * @param minSecond   minimum of the second image intensity range.
	 * @param binWidthY   bin width along the second image axis.
	 * @param weights     global histogram weights to use, or null.
	 * @param jointBins   the joint histogram bins to use.
	 */
	PartialVolumeHistogramThread(JointHistogram histogram,
								 int start, int end,
								 float[] secondImage,
								 BitSet mask,
								 float[] firstImage,
								 float minFirst, float binWidthX,
								 float minSecond, float binWidthY,
								 float[] weights,
								 DoubleAdder[][] jointBins)
	{
		super();

		this.histogram = histogram;
		this.start = start;
		this.end = end;
		this.secondValues = secondImage;
		this.mask = mask;
		this.firstValues = firstImage;
		this.minFirst = minFirst;
		this.binWidthFirst = binWidthX;
		this.minSecond = minSecond;
		this.binWidthSecond = binWidthY;
		this.weights = weights;
		this.jointBins = jointBins;
	}

	@Override
	public void run()
	{
		// Bins are accumulated locally and merged into the shared adders once at the end.
		double[][] histogram = new double[64][64];
		for (int i0 = this.start; i0 < this.end; i0++)
			if ((this.secondValues[i0] != Float.MIN_VALUE) && // skip pixels flagged with Float.MIN_VALUE
				(this.mask == null || this.mask.get(i0)))
			{
				// The bin index comes from truncation toward zero. Values mapping outside 0..63 on
				// either axis are dropped.
				int x = (int) ((this.firstValues[i0] - this.minFirst) / binWidthFirst);
				int y = (int) ((this.secondValues[i0] - this.minSecond) / binWidthSecond);
				if (x >= 0 && x < 64 && y >= 0 && y < 64)
				{

					float y0, yPlus, yMinus;
					y0 = 1.0f;
					yPlus = 0.0f;
					yMinus = 0.0f;
					float partialVolumeThreshold = 0.25F;
					float partialVolume = 0.5F;
					// The position inside the y bin, in [0, 1).
					float fraction = ((this.secondValues[i0] - this.minSecond) / binWidthSecond) - (float) y;
					// Within 0.25 of either edge of its bin, part of the pixel's weight is moved
					// off the centre bin. For example, a fraction of 0.1 gives y0 = 0.7 and a
					// neighbour share of 0.3. A fraction of 0 gives 0.5 and 0.5. At exactly 0.25
					// the centre keeps all the weight. The same holds near the upper edge, e.g.
					// 0.9 gives y0 = 0.7.
					if (fraction < partialVolumeThreshold)
					{
						y0 = partialVolume + (fraction / partialVolume);
						yPlus = 1.0f - y0;
					}
					else if (fraction > (1.0f - partialVolumeThreshold))
					{
						y0 = partialVolume + ((1.0f - fraction) / partialVolume);
						yMinus = 1.0f - y0;
					}
					if (this.weights == null)
					{
						// At the first or last bin, the neighbour's share is added to bin y
						// itself, so no weight leaves the histogram's range.
						if (y - 1 >= 0)
							histogram[x][y - 1] += yPlus;
						else
							histogram[x][y] += yPlus;
						histogram[x][y] += y0;
						if (y + 1 < 64)
							histogram[x][y + 1] += yMinus;
						else
							histogram[x][y] += yMinus;
					}
					else
					{
						if (y - 1 >= 0)
							histogram[x][y - 1] += this.weights[i0] * yPlus;
						else
							histogram[x][y] += this.weights[i0] * yPlus;
						histogram[x][y] += this.weights[i0] * y0;
						if (y + 1 < 64)
							histogram[x][y + 1] += this.weights[i0] * yMinus;
						else
							histogram[x][y] += this.weights[i0] * yMinus;
					}
				}
			}

		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				this.jointBins[x][y].add(histogram[x][y]);
	}
}
