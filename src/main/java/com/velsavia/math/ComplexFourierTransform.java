package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * A backward (inverse) one-dimensional fast Fourier transform of complex data, e.g. a spectrum
 * back to the time domain. The data length must be a power of two.
 */
public class ComplexFourierTransform extends FourierTransform
{
	/**
	 * Sets up the backward FFT of complex data.
	 *
	 * @param data the input data, of power-of-two length.
	 */
	public ComplexFourierTransform(final DoubleComplex[] data)
	{
		super(data, null, FFTDirection.BACKWARD);
	}

	/**
	 * Sets up the backward FFT of real data.
	 *
	 * @param data the input data, of power-of-two length.
	 */
	public ComplexFourierTransform(final double[] data)
	{
		super(data, null, FFTDirection.BACKWARD);
	}
}
