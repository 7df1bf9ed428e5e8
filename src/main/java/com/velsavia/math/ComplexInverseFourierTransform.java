package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A backward (inverse) three-dimensional fast Fourier transform of complex data, held slice by
 * slice and row by row, whose dimensions are powers of two.
 */
public class ComplexInverseFourierTransform extends FourierTransform3
{
	/**
	 * Sets up the backward FFT.
	 *
	 * @param data  the data.
	 * @param nCols the number of columns in each slice.
	 * @param nRows the number of rows in each slice.
	 */
	public ComplexInverseFourierTransform(final DoubleComplex[] data, final int nCols, final int nRows)
	{
		super(data, nCols, nRows, null, FFTDirection.BACKWARD);
	}
}
