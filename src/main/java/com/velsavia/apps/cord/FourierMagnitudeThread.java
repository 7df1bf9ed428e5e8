package com.velsavia.apps.cord;

import com.velsavia.image.DoubleComplex;
import com.velsavia.math.ComplexFourierTransform;
import com.velsavia.math.FourierTransform;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Thread that Fourier transforms one column of complex data, records the magnitudes of the result, and flags
 * whether any magnitude exceeds ten times the threshold.
 */
class FourierMagnitudeThread extends Thread
{
	final DoubleComplex[][] data;
	final int column;
	final double[][] magnitudes;
	final float threshold;
	final AtomicBoolean exceeded;

	FourierMagnitudeThread(final DoubleComplex[][] data,
						   final int column,
						   final double[][] magnitudes,
						   final float threshold,
						   final AtomicBoolean exceeded)
	{
		super();
		this.data = data;
		this.column = column;
		this.magnitudes = magnitudes;
		this.threshold = threshold;
		this.exceeded = exceeded;
	}

	public void run()
	{
		// Here the first index of data selects the column, so each thread transforms its own
		// array.
		final FourierTransform fourier = new ComplexFourierTransform(this.data[this.column]);
		fourier.transform(false);
		// The transformed values replace the input column in data.
		this.data[this.column] = fourier.getComplexResult();
		// Only the first 64 coefficients are examined; data[column] and magnitudes[column] need at
		// least 64 entries.
		for (int s = 0; s < 64; s++)
		{
			this.magnitudes[this.column][s] = this.data[this.column][s].getMod();
			// exceeded is shared by all threads and is only ever set to true, so the caller must
			// clear it; with threshold 0.5, any magnitude above 5 sets it.
			if (this.magnitudes[this.column][s] > 10.0f * threshold)
				exceeded.set(true);
		}
	}
}
