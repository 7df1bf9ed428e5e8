package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A forward two-dimensional fast Fourier transform, of data held row by row, zero-filled to
 * power-of-two dimensions where needed.
 */
public class ForwardFft2D extends FourierTransform2
{
	/**
	 * Sets up the forward FFT of real data, zero-filled symmetrically where needed.
	 *
	 * @param data  the data, each row in succession.
	 * @param nCols the number of columns.
	 */
	public ForwardFft2D(final float[] data, final int nCols)
	{
		this(data, nCols, FourierTransform.DEFAULT_ZERO_FILL_MODE);
	}

	/**
	 * Sets up the forward FFT of real data.
	 *
	 * @param data         the data, each row in succession.
	 * @param nCols        the number of columns.
	 * @param zeroFillMode how to zero-fill the data to power-of-two dimensions.
	 */
	public ForwardFft2D(final float[] data, final int nCols, final ZeroFillMode zeroFillMode)
	{
		super(data, nCols, zeroFillMode, FFTDirection.FORWARD);
	}

	/**
	 * Sets up the forward FFT of real data, zero-filled symmetrically where needed.
	 *
	 * @param data  the data, each row in succession.
	 * @param nCols the number of columns.
	 */
	public ForwardFft2D(final double[] data, final int nCols)
	{
		this(data, nCols, FourierTransform.DEFAULT_ZERO_FILL_MODE);
	}

	/**
	 * Sets up the forward FFT of real data.
	 *
	 * @param data         the data, each row in succession.
	 * @param nCols        the number of columns.
	 * @param zeroFillMode how to zero-fill the data to power-of-two dimensions.
	 */
	public ForwardFft2D(final double[] data, final int nCols, final ZeroFillMode zeroFillMode)
	{
		super(data, nCols, zeroFillMode, FFTDirection.FORWARD);
	}

	/**
	 * Sets up the forward FFT of complex data.
	 *
	 * @param data         the data, each row in succession.
	 * @param nCols        the number of columns.
	 * @param zeroFillMode how to zero-fill the data to power-of-two dimensions.
	 */
	public ForwardFft2D(final DoubleComplex[] data, final int nCols, final ZeroFillMode zeroFillMode)
	{
		super(data, nCols, zeroFillMode, FFTDirection.FORWARD);
	}
}
