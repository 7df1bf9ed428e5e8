package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A pixel data processing thread for calculating a joint histogram.
 */
class HistogramThread extends Thread
{
	final int start, end;
	final BitSet mask;
	final float aData[], bData[];
	final float aMin, aInterval, bMin, bInterval;
	final float[] histogramWeights;
	final DoubleAdder[][] histogram;
	final DoubleAdder[] aHistogram;
	final DoubleAdder[] bHistogram;
	final DoubleAdder total;

	/**
	 * Creates a new pixel data processing thread calculate the joint histogram of the pixel data.
	 *
	 * @param start            start pixel.
	 * @param end              end pixel.
	 * @param mask             mask to use, or null.
	 * @param aData            one set of pixels.
	 * @param bData            another set of pixels.
	 * @param aMin             minimum of the aData intensity range.
	 * @param aInterval        interval to use along the aData axis.
	 * @param bMin             minimum of the bData intensity range.
	 * @param bInterval        interval to use along the bData axis.
	 * @param histogramWeights global histogram weights to use, or null.
	 * @param histogram        the joint histogram.
	 * @param aHistogram       aData axis histogram.
	 * @param bHistogram       bData axis histogram.
	 * @param total            the total weight of pixels in the joint histogram.
	 */
	HistogramThread(int start, int end,
					BitSet mask,
					float aData[],
					float bData[],
					float aMin, float aInterval,
					float bMin, float bInterval,
					float[] histogramWeights,
					DoubleAdder histogram[][],
					DoubleAdder[] aHistogram,
					DoubleAdder[] bHistogram,
					DoubleAdder total)

	{
		super();

		this.start = start;
		this.end = end;
		this.mask = mask;
		this.aData = aData;
		this.bData = bData;
		this.aMin = aMin;
		this.aInterval = aInterval;
		this.bMin = bMin;
		this.bInterval = bInterval;
		this.histogramWeights = histogramWeights;
		this.histogram = histogram;
		this.aHistogram = aHistogram;
		this.bHistogram = bHistogram;
		this.total = total;
	}

	@Override
	public void run()
	{
		// Bins are accumulated in local arrays so that no shared adder is touched per pixel. Each
		// thread then merges its chunk once, in the loop below. The shared arrays must therefore
		// have at least 256 entries on each axis.
		double[][] histogram = new double[256][256];
		double[] aHistogram = new double[256];
		double[] bHistogram = new double[256];
		double total = 0.0;
		// Covers pixels in [start, end). A pixel is skipped if it lies outside the mask, if its
		// aData value is exactly zero, or if its bData value equals Float.MIN_VALUE.
		for (int i0 = this.start; i0 < this.end; i0++)
			if ((this.mask == null || this.mask.get(i0)) &&
				(this.aData[i0] != 0.0) &&
				(this.bData[i0] != Float.MIN_VALUE))
			{

				// The bin index comes from truncation toward zero. For example, with aMin 0 and
				// aInterval 2, a value of 5 gives x = 2.
				int x = (int) ((this.aData[i0] - this.aMin) / this.aInterval);
				int y = (int) ((this.bData[i0] - this.bMin) / this.bInterval);
				// Values whose bin falls outside 0..255 on either axis are dropped rather than
				// clamped.
				if (x >= 0 && x < 256 && y >= 0 && y < 256)
				{
					if (this.histogramWeights == null)
					{
						aHistogram[x]++;
						bHistogram[y]++;
						histogram[x][y]++;
						total++;
					}
					else
					{
						aHistogram[x] += this.histogramWeights[i0];
						bHistogram[y] += this.histogramWeights[i0];
						histogram[x][y] += this.histogramWeights[i0];
						total += this.histogramWeights[i0];
					}
				}
			}

		// Merges this chunk into the shared DoubleAdders, which accept concurrent adds from every
		// thread.
		for (int x = 0; x < 256; x++)
		{
			for (int y = 0; y < 256; y++)
				this.histogram[x][y].add(histogram[x][y]);
			this.aHistogram[x].add(aHistogram[x]);
			this.bHistogram[x].add(bHistogram[x]);
		}
		this.total.add(total);
	}

}
