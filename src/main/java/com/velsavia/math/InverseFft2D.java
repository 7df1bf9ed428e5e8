package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A backward (inverse) two-dimensional fast Fourier transform, of data held row by row, whose
 * dimensions are powers of two.
 */
public class InverseFft2D extends FourierTransform2
{
	/**
	 * Sets up the backward FFT of complex data.
	 *
	 * @param data  the data, each row in succession.
	 * @param nCols the number of columns.
	 */
	public InverseFft2D(final DoubleComplex[] data, final int nCols)
	{
		super(data, nCols, null, FFTDirection.BACKWARD);
	}

	/**
	 * Sets up the backward FFT of real data.
	 *
	 * @param data  the data, each row in succession.
	 * @param nCols the number of columns.
	 */
	public InverseFft2D(final float[] data, final int nCols)
	{
		super(data, nCols, null, FFTDirection.BACKWARD);
	}

	/**
	 * Sets up the backward FFT of real data.
	 *
	 * @param data  the data, each row in succession.
	 * @param nCols the number of columns.
	 */
	public InverseFft2D(final double[] data, final int nCols)
	{
		super(data, nCols, null, FFTDirection.BACKWARD);
	}
}
