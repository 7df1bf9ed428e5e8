package com.velsavia.filter;

import com.velsavia.math.Convolver3D;

/**
 * Performs convolution filtering of 3-D data with the kernel of a FixedWeightsKernelFilter.
 */
public class FFTConvolutionFilter
{
   /**
    * Filters the input data by convolving in place with the kernel weights of the given filter. The
    * pix array must be at least of length nCols * nRows * nSlices.
    *
    * @param pix     the data to filter. The data will be overwritten with the convolved data.
    * @param filter  the filter to use
    * @param nCols   number of columns in the input data.
    * @param nRows   number of rows in the input data.
    * @param nSlices number of slices in the input data.
    */
   public static void filterInPlace(float[] pix,
                                    FixedWeightsKernelFilter filter,
                                    int nCols,
                                    int nRows,
                                    int nSlices)
   {
      // The kernel is passed as flat weights plus its three dimensions, and the result replaces
      // the contents of pix. pix must hold at least nCols*nRows*nSlices values.
      Convolver3D.convolve3DInPlace(pix,
                                    nCols,
                                    nRows,
                                    nSlices,
                                    filter.getFlatKernelWeights(),
                                    filter.getNKernelCols(),
                                    filter.getNKernelRows(),
                                    filter.getNKernelSlices());
   }
}
