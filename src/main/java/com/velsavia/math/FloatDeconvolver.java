package com.velsavia.math;

/**
 * Static methods performing image deconvolution.
 *
 */
public class FloatDeconvolver extends WienerFilter
{
    /**
     * Deconvolves an image with a kernel. This implementation returns null.
     *
     * @param image           the image to deconvolve.
     * @param nCols           the number of columns in the image.
     * @param nRows           the number of rows in the image.
     * @param nSlices         the number of slices in the image.
     * @param kernel          the convolution kernel to de-convolve.
     * @param nKernelCols     the number of columns in the kernel.
     * @param nKernelRows     the number of rows in the kernel.
     * @param nKernelSlices   the number of slices in the kernel.
     * @return null.
     */
    public static float[] deconvolve(float[] image,
                                     int nCols, int nRows, int nSlices,
                                     float[] kernel,
                                     final int nKernelCols, final int nKernelRows, final int nKernelSlices)
    {
		// Every argument is ignored and null is always returned, so callers must check for null
		// before using the result.
		return null;
	}

} // class FloatDeconvolver
