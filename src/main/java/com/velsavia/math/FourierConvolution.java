package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * Convolution of two-dimensional data using Fourier transforms.
 */
public class FourierConvolution extends ConvolutionDemo
{
	/**
	 * Convolve two data arrays, replacing the input data with the result.
	 * Points where the sum of the column and row index is odd are multiplied by -1.
	 *
	 * @param data        	a one-dimensional array containing the input data.
	 * @param width			the width of the input data.
	 * @param height		the height of the input data.
	 * @param kernel        a one-dimensional array containing the kernel.
	 * @param kernelWidth	the width of the kernel.
	 * @param kernelHeight	the height of the kernel.
	 */
	public static void convolveInPlace(final float[] data,
									   final int width,
									   final int height,
									   float[] kernel,
									   final int kernelWidth,
									   final int kernelHeight)
	{
		// The result is a new array; copying it back element by element leaves the caller's data
		// array holding the convolution. data must be at least as long as the result.
		float result[] = convolve(data, width, height, kernel, kernelWidth, kernelHeight);
		for (int i = 0; i < result.length; i++)
			data[i] = result[i];
	}

	/**
	 * Convolve two one-dimensional arrays holding two-dimensional data.
	 * Points where the sum of the column and row index is odd are multiplied by -1.
	 *
	 * @param data        a one-dimensional array containing the input data.
	 * @param width			the width of the data.
	 * @param height		the height of the data.
	 * @param kernel        a one-dimensional array containing the kernel.
	 * @param kernelWidth 	the width of the kernel.
	 * @param kernelHeight 	the height of the kernel.
	 * @return the result of the convolution.
	 */
	public static float[] convolve(final float[] data, final int width, final int height, float[] kernel, final int kernelWidth, final int kernelHeight)
	{
		// A kernel differing in either dimension is zero-padded to width x height, centred at
		// (width/2, height/2). Example: width 8 and kernel width 3 give a column offset of 8/2 -
		// 3/2 = 3, so kernel columns land at 3 to 5. The kernel must not exceed the data in either
		// dimension or the index goes out of range.
		if (kernelWidth != width || kernelHeight != height)
		{ // need to make the kernel the same size as the data, and place it centrally
			float[] temp = new float[data.length];
			for (int yKernel = 0; yKernel < kernelHeight; yKernel++)
				for (int xKernel = 0; xKernel < kernelWidth; xKernel++)
					temp[(yKernel + height / 2 - kernelHeight / 2)*width + xKernel + (width / 2 - kernelWidth / 2)] = kernel[yKernel*kernelWidth + xKernel];
			kernel = temp;
		}

		// Both transforms use the same row length, so the two spectra line up index by index for
		// the product below.
		FourierTransform2 dataTF = new ForwardFft2D(data, width);
		dataTF.transform();
		DoubleComplex[] dataComplex = dataTF.getComplexData();

		FourierTransform2 kernelTF = new ForwardFft2D(kernel, width);
		kernelTF.transform();
		DoubleComplex[] kernelComplex = kernelTF.getComplexData();

		// A pointwise product of spectra is a circular convolution in the spatial domain.
		for (int i = 0; i < dataComplex.length; i++)
			dataComplex[i] = dataComplex[i].multiply(kernelComplex[i]);

		final int outWidth = dataTF.getOutWidth();
		final int outHeight = dataTF.getOutHeight();

		// Multiplying the spectrum by (-1)^(x+y) circularly shifts the spatial result by half the
		// transform size in each direction.
		for (int yOut = 0; yOut < outHeight; yOut++)
			for (int xOut = 0; xOut < outWidth; xOut++)
				if (((xOut + yOut) % 2) == 1)
					dataComplex[yOut*outWidth + xOut] = dataComplex[yOut*outWidth + xOut].multiply(minusOne); // negate points where x + y is odd

		FourierTransform2 inverseTF = new InverseFft2D(dataComplex, outWidth);
		inverseTF.transform();
		inverseTF.zeroFill(width, height);
		double[] doubleResult = inverseTF.getData();
		float[] result = new float[doubleResult.length / 2];

		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				// doubleResult interleaves real and imaginary parts, so element 2k is the real
				// part of point k; imaginary parts are dropped.
				result[y*width + x] = (float) doubleResult[2*(y*width + x)];
				if (((x + y) % 2) == 1)
					result[y*width + x] *= -1; // negate points where x + y is odd
			}

		return result;
	}
}
