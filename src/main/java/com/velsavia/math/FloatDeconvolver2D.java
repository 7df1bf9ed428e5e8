package com.velsavia.math;

import com.velsavia.image.DoubleComplex;
import com.velsavia.util.CancelledException;

/**
 * Static methods performing two-dimensional image deconvolution by Wiener filtering in the
 * Fourier domain.
 */
public class FloatDeconvolver2D extends WienerFilter
{
    /**
     * The regularisation term of the Wiener filter, as a fraction of the largest squared modulus
     * of the kernel's transform.
     */
    private static final double REGULARISATION_FRACTION = 1.0e-3;

    /**
     * Deconvolves an image with a kernel: the image's transform is divided by the kernel's
     * transform through a Wiener filter, and transformed back.
     *
     * @param image        the image to deconvolve, row by row.
     * @param width        the number of columns in the image.
     * @param height       the number of rows in the image.
     * @param kernel       the convolution kernel, row by row; no larger than the image.
     * @param kernelWidth  the number of columns in the kernel.
     * @param kernelHeight the number of rows in the kernel.
     * @return the deconvolved image, of the same size as the input.
     * @throws CancelledException if the filtering was interrupted.
     */
    public static float[] deconvolve(final float[] image,
                                     final int width, final int height,
                                     float[] kernel,
                                     final int kernelWidth, final int kernelHeight)
            throws CancelledException
    {
        // place the kernel centrally in an array the size of the image
        if (kernelWidth != width || kernelHeight != height)
        {
            float[] temp = new float[image.length];
            for (int yKernel = 0; yKernel < kernelHeight; yKernel++)
                for (int xKernel = 0; xKernel < kernelWidth; xKernel++)
                    temp[(yKernel + height / 2 - kernelHeight / 2) * width + xKernel + (width / 2 - kernelWidth / 2)] =
                            kernel[yKernel * kernelWidth + xKernel];
            kernel = temp;
        }

        FourierTransform2 imageTF = new ForwardFft2D(image, width);
        imageTF.transform();
        DoubleComplex[] imageComplex = imageTF.getComplexData();

        FourierTransform2 kernelTF = new ForwardFft2D(kernel, width);
        kernelTF.transform();
        DoubleComplex[] kernelComplex = kernelTF.getComplexData();

        double maxSquaredModulus = 0.0;
        for (DoubleComplex value : kernelComplex)
        {
            final double squaredModulus = value.getReal() * value.getReal() + value.getImag() * value.getImag();
            if (squaredModulus > maxSquaredModulus)
                maxSquaredModulus = squaredModulus;
        }
        DoubleComplex[] filtered = wienerFilter(imageComplex, kernelComplex, REGULARISATION_FRACTION * maxSquaredModulus);

        // the kernel sits at the centre, not the origin: multiplying the spectrum by (-1)^(x+y)
        // and the result likewise undoes the half-size shift, as in FourierConvolution; the result's
        // x and y are counted in the zero-filled array, where the image starts at half the padding
        final int outWidth = imageTF.getOutWidth();
        final int outHeight = imageTF.getOutHeight();
        for (int yOut = 0; yOut < outHeight; yOut++)
            for (int xOut = 0; xOut < outWidth; xOut++)
                if (((xOut + yOut) % 2) == 1)
                    filtered[yOut * outWidth + xOut] = filtered[yOut * outWidth + xOut].multiply(MINUS_ONE);

        FourierTransform2 inverseTF = new InverseFft2D(filtered, outWidth);
        inverseTF.transform();
        inverseTF.zeroFill(width, height);
        double[] doubleResult = inverseTF.getData();
        float[] result = new float[width * height];
        // each transform is scaled by 1 / sqrt(outWidth * outHeight), so the quotient of the two
        // spectra lacks that factor and the inverse leaves the result sqrt(outWidth * outHeight) too large
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
            {
                result[y * width + x] = (float) (doubleResult[2 * (y * width + x)] / Math.sqrt(outWidth * outHeight));
                if (((x + (outWidth - width) / 2 + y + (outHeight - height) / 2) % 2) == 1)
                    result[y * width + x] *= -1;
            }
        return result;
    }
} // class FloatDeconvolver2D
