package com.velsavia.math;

import com.velsavia.image.DoubleComplex;

/**
 * Fourier convolution of real 3D image data with a real kernel.
 */

public class Convolver3D extends ConvolutionDemo
{
    /**
     * Do a Fourier convolution of a 3D image data with a kernel.  These must both be real.
     *
     * @param data the image data to be convolved.
     * @param cols the number of image columns.
     * @param rows the number of image rows.
     * @param slices the number of image slices.
     * @param kernel the real kernel
     * @param kernelCols the number of kernel columns.
     * @param kernelRows the number of kernel rows.
     * @param kernelSlices the number of kernel slices.
     */
    public static void convolve3DInPlace(float[] data, int cols, int rows, int slices,
                                         float[] kernel, int kernelCols, int kernelRows, int kernelSlices)
    {
        // Works on a separate result and then copies it back, so data keeps its length.
        float[] convoledPixels = convolve3D(data, cols, rows, slices,
                kernel, kernelCols, kernelRows, kernelSlices);
        for (int i = 0; i < convoledPixels.length; i++)
            data[i] = convoledPixels[i];
    }

    /**
     * Finds the Fourier convolution of a 3D real image data with a real kernel.  These must both be real.
     *
     * @param imageData the real image data to be convolved.
     * @param cols the number of image columns.
     * @param rows the number of image rows.
     * @param slices the number of image slices.
     * @param kernelData the real kernel
     * @param kernelCols the number of kernel columns.
     * @param kernelRows the number of kernel rows.
     * @param kernelSlices the number of kernel slices.
     * @return the convolved data.
     */
    public static float[] convolve3D(float[] imageData, int cols, int rows, int slices,
                                     float[] kernelData, int kernelCols, int kernelRows, int kernelSlices)
    {
        // A kernel smaller than the image is zero-padded to the image size so both transforms have
        // matching dimensions. Every kernel dimension must be no larger than the image's, or the
        // index below goes out of range.
        if (kernelCols != cols || kernelRows != rows || kernelSlices != slices)
        {
            // zero-pad the kernel
            float[] padKernelData = new float[imageData.length];
            for (int z = 0; z < kernelSlices; z++)
                for (int y = 0; y < kernelRows; y++)
                    for (int x = 0; x < kernelCols; x++)
                    {
                        // The kernel centre is placed at the image centre. E.g. an 8x8x8 image and
                        // a 3x3x3 kernel put kernel (0,0,0) at (3,3,3).
                        padKernelData[(z + (slices / 2) - (kernelSlices / 2)) * (cols * rows) +
                                (y + (rows / 2) - (kernelRows / 2)) * cols +
                                (x + (cols / 2) - (kernelCols / 2))] =
                                kernelData[z * kernelRows * kernelCols + y * kernelCols + x];
                    }
            kernelData = padKernelData;
        }

        // take FFT of images and kernel
        FourierTransform3 dataFFT = new RealFourierTransform(imageData, cols, rows);
        dataFFT.transform();
        DoubleComplex[] dataTransform = dataFFT.getComplexData();

        FourierTransform3 kernelFFT = new RealFourierTransform(kernelData, cols, rows);
        kernelFFT.transform();
        DoubleComplex[] kernelTransform = kernelFFT.getComplexData();

        // multiply the frequency domain data together
        for (int i = 0; i < dataTransform.length; i++)
        {
            // Pointwise multiplication of the transforms gives a circular convolution, so values
            // near one edge wrap around to the opposite edge.
            dataTransform[i] = dataTransform[i].multiply(kernelTransform[i]);
        }

        // plug the multiplied transform into the data transform object, and take an inverse transform
        int paddedCols = dataFFT.getPaddedCols();
        int paddedRows = dataFFT.getPaddedRows();
        int paddedSlices = dataFFT.getPaddedSlices();

        for (int z = 0; z < paddedSlices; z++)
        {
            for (int y = 0; y < paddedRows; y++)
            {
                for (int x = 0; x < paddedCols; x++)
                {
                    // Alternating signs in frequency space shift the result in space. This is
                    // paired with the sign flip applied when the real part is read back below.
                    if ((z + x + y) % 2 == 1)
                        dataTransform[z * paddedCols * paddedRows + y * paddedCols + x] =
                                dataTransform[z * paddedCols * paddedRows + y * paddedCols + x].multiply(minusOne);
                }
            }
        }
        FourierTransform3 invFFT =
                new ComplexInverseFourierTransform(dataTransform, paddedCols, paddedRows);
        invFFT.transform(); // this is the inverse transform
        invFFT.zeroFill(cols, rows, slices);

        // take the real part of the result of the inverse transform
        double[] multipliedTransform = invFFT.getData();
        // The data holds interleaved real and imaginary parts, so there is one output value per
        // pair and the real part sits at the even index.
        float[] convolvedData = new float[multipliedTransform.length / 2];
        for (int z = 0; z < slices; z++)
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++)
                {
                    convolvedData[z * cols * rows + y * cols + x] =
                            (float) multipliedTransform[2 * (z * cols * rows + y * cols + x)];
                    // Undoes the alternating sign pattern, restoring the true sign of every other
                    // voxel.
                    if ((z + y + x) % 2 == 1) convolvedData[z * cols * rows + y * cols + x] *= -1.0f;
                }

        return convolvedData;
    }
}
