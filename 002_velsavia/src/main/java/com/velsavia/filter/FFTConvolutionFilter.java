package com.velsavia.filter;

import com.velsavia.l.FourierConvolver;

/**
 * A class for filtering image data by convolution with the kernel of a FixedWeightsKernelFilter,
 * using a Fourier convolver.
 * <p>
 * The FixedWeightsKernelFilter already specifies the dimensionality and size of the filter.
 */
public class FFTConvolutionFilter
{
    /**
     * Filter the data in place.
     *
     * @param pixels  the pixel data to filter.
     * @param filter  the filter used for the convolution.
     * @param nCols   the number of pixels in the x direction.
     * @param nRows   the number of pixels in the y direction.
     * @param nSlices the number of z slices, or time frames.
     */
    public static void filterInPlace(final float[] pixels,
                                     final FixedWeightsKernelFilter filter,
                                     final int nCols,
                                     final int nRows,
                                     final int nSlices)
    {
        // just pass the data on to the Fourier Convolver
        FourierConvolver.convolve(pixels,
                nCols, nRows, nSlices,                   // dimensions of image
                filter.getFlatKernelWeights(),           // the weights in the filter, flattened to 1-D array
                filter.getNKernelCols(),                 // the width of the filter kernel
                filter.getNKernelRows(),                 // the height of the filter kernel
                filter.getNKernelSlices());              // the depth of the filter kernel
    }

} // class FFTConvolutionFilter
