/*
 * Reads the image named by the first argument and blurs it with Gaussian kernels by Fourier
 * convolution. The middle slice is convolved in 2D and written as a single-slice float NIFTI
 * image, then the whole volume is convolved in 3D and written as a second image. Convolver3D
 * extends this class and uses its shared constant.
 */
package com.velsavia.math;

import com.velsavia.filter.FixedWeightsKernelFilter;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;

import java.io.IOException;

/**
 * Demonstrates 2D and 3D Fourier convolution of an image with a Gaussian kernel.
 */

public abstract class ConvolutionDemo
{
    /**
     * Convolver3D multiplies each frequency sample whose x+y+z index sum is odd by this value
     * before the inverse transform.
     */
    final static DoubleComplex minusOne = new DoubleComplex(-1.0, 0.0);

    public static void main(String[] args)
    {
        // At least one argument is required; with none, this throws ArrayIndexOutOfBoundsException
        // before the try block.
        String basePathName = args[0];
        ImageName.removeExtension(basePathName);

        try
        {
            ReadableImage image = ImageUtils.getReadableImage(basePathName);
            int nCols = image.getNCols();
            int nRows = image.getNRows();
            // For a single-slice image, nSlices / 2 below selects slice 0.
            int nSlices = image.getNSlices();
            PixelDataType pixelDataType = image.getPresentationPixelDataType();

            // filter 2D
            float[] pixels = pixelDataType.getPixelsAsFloat(image.getSlice(nSlices / 2));
            FixedWeightsKernelFilter filter = GaussianBlurFilter.TWO_D_GAUSS_11;
            // The kernel is passed as flat weights, so its column and row counts must be supplied
            // separately.
            float[] convolvedPixels = FourierConvolution.convolve(pixels, nCols, nRows,
                    filter.getFlatKernelWeights(),
                    filter.getNKernelCols(),
                    filter.getNKernelRows());

            // Dimensions are narrowed to short, so the image sizes must fit that range.
            NIFTIImage outImage = new NIFTIImage("Convolved2D",
                    ANZPixFormat.FLOAT,
                    (short) nCols,
                    (short) nRows,
                    (short) 1,
                    (short) 1);
            // Spacing is fixed at 1 on each axis rather than copied from the input image.
            outImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
            outImage.putPix(convolvedPixels, true);
            outImage.close();

            // filter 3D
            pixels = pixelDataType.getPixelsAsFloat(image.getPix(true));
            filter = GaussianBlurFilter.THREE_D_GAUSS_11;
            // Convolver3D zero-pads the kernel, centred in the volume, when its size differs from
            // the image.
            convolvedPixels = Convolver3D.convolve3D(pixels, nCols, nRows, nSlices,
                    filter.getFlatKernelWeights(),
                    filter.getNKernelCols(),
                    filter.getNKernelRows(),
                    filter.getNKernelSlices());

            outImage = new NIFTIImage("Convolved3D",
                    ANZPixFormat.FLOAT,
                    (short) nCols,
                    (short) nRows,
                    (short) nSlices,
                    (short) 1);
            outImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
            outImage.putPix(convolvedPixels, true);
            outImage.close();

        } catch (InvalidImageException e)
        {
            // Both failure kinds print the message and end the process with status -1.
            System.err.println("Error: " + e.getMessage());
            System.exit(-1);
        } catch (IOException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(-1);
        }
    }
}
