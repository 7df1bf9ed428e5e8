package com.velsavia.math;

/**
 * A forward three-dimensional fast Fourier transform of real data, held slice by slice and row by
 * row, zero-filled symmetrically to power-of-two dimensions where needed.
 */
public class RealFourierTransform extends FourierTransform3
{
	/**
	 * Sets up the forward FFT.
	 *
	 * @param data  the data.
	 * @param nCols the number of columns in each slice.
	 * @param nRows the number of rows in each slice.
	 */
	public RealFourierTransform(final float[] data, final int nCols, final int nRows)
	{
		super(data, nCols, nRows, FourierTransform.DEFAULT_ZERO_FILL_MODE, FFTDirection.FORWARD);
	}

	/**
	 * Sets up the forward FFT.
	 *
	 * @param data  the data.
	 * @param nCols the number of columns in each slice.
	 * @param nRows the number of rows in each slice.
	 */
	public RealFourierTransform(final double[] data, final int nCols, final int nRows)
	{
		super(data, nCols, nRows, FourierTransform.DEFAULT_ZERO_FILL_MODE, FFTDirection.FORWARD);
	}
}
