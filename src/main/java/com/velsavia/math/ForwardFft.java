package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A forward one-dimensional fast Fourier transform of real or complex data, zero-filled to a
 * power-of-two length where needed.
 */
public class ForwardFft extends FourierTransform
{
	/**
	 * Sets up a forward FFT of real data, zero-filled symmetrically if its length is not a power
	 * of two.
	 *
	 * @param data the input data.
	 */
	public ForwardFft(final double[] data)
	{
		this(data, DEFAULT_ZERO_FILL_MODE);
	}

	/**
	 * Sets up a forward FFT of real data.
	 *
	 * @param data         the input data.
	 * @param zeroFillMode how to zero-fill the data to a power-of-two length.
	 */
	public ForwardFft(final double[] data, final ZeroFillMode zeroFillMode)
	{
		super(data, zeroFillMode, FFTDirection.FORWARD);
	}

	/**
	 * Sets up a forward FFT of complex data, zero-filled symmetrically if its length is not a
	 * power of two.
	 *
	 * @param data the input data.
	 */
	public ForwardFft(final DoubleComplex[] data)
	{
		this(data, DEFAULT_ZERO_FILL_MODE);
	}

	/**
	 * Sets up a forward FFT of complex data.
	 *
	 * @param data         the input data.
	 * @param zeroFillMode how to zero-fill the data to a power-of-two length.
	 */
	public ForwardFft(final DoubleComplex[] data, final ZeroFillMode zeroFillMode)
	{
		super(data, zeroFillMode, FFTDirection.FORWARD);
	}
}
