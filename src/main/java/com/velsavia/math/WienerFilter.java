/*
 * Wiener-filter step for frequency-domain deconvolution: each output element is
 * X·conj(H)/(|H|²+k), where X is the image transform, H the filter transform and k the
 * regularisation term. When there is more than one processor, wienerFilter splits the arrays into
 * contiguous index ranges run by WienerFilterThread tasks on a fixed pool; otherwise it loops
 * inline. Both paths use the same formula. The main method is a test that blurs one slice with a
 * Gaussian kernel and writes the blurred and deconvolved images.
 */
package com.velsavia.math;

import com.velsavia.filter.FixedWeightsKernelFilter;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A Wiener filter template class.
 *
 */
public abstract class WienerFilter
{

    /**
     * A fixed DoubleComplex value of minus 1.
     */
    final static DoubleComplex MINUS_ONE = new DoubleComplex(-1.0d, 0.0d);

    /**
     * Performs a multi-threaded Wiener filter operation on the transform of the image.
     *
     * @param imageTransform     the transform of the input image signal.
     * @param filterTransform    the transform of the filter signal.
     * @param regularisationTerm The regularisation term.
     * @return the filtered signal.
     * @throws CancelledException if the filtering was interrupted.
     */
    static DoubleComplex[] wienerFilter(final DoubleComplex[] imageTransform,
                                        final DoubleComplex[] filterTransform,
                                        final double regularisationTerm)
            throws CancelledException
    {
        // The result array has the image transform's length, so filterTransform must be at least
        // as long. Every slot is filled once, either by exactly one range or by the inline loop.
        final int nElements = imageTransform.length;
        DoubleComplex[] filteredImageTransform = new DoubleComplex[nElements];

        final int nProcessors = Runtime.getRuntime().availableProcessors();
        if (nProcessors > 1)
        {
            // do multi-threading
            ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors, ErrorConsole.INSTANCE);
            // This uses integer division, and the last range takes the remainder. With 10 elements
            // and 4 processors each range gets 2, giving [0,2), [2,4), [4,6) and [6,10). With
            // fewer elements than processors, every range but the last is empty.
            final int nElementsPerProcess = nElements / nProcessors;
            for (int i = 0; i < nProcessors; i++)
            {
                final int start = i * nElementsPerProcess;
                final int end = (i == nProcessors - 1) ? nElements : (start + nElementsPerProcess);
                Thread t =
                        new WienerFilterThread(start, end, filteredImageTransform,
                                imageTransform,
                                filterTransform, regularisationTerm);
                t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                threadPool.execute(t);
            }
            // shutdown lets queued tasks finish. awaitTermination then blocks until they all end
            // or 60 seconds pass, and an interrupt during the wait becomes a CancelledException.
            threadPool.shutdown();
            try
            {
                threadPool.awaitTermination(60, TimeUnit.SECONDS);
            }
            catch (InterruptedException ie)
            {
                throw new CancelledException("interrupted");
            }
        }
        else
        {
            // single thread
            for (int i = 0; i < nElements; i++)
            {
                // Example: X = 2, H = 1+1i and k = 0.5 give X·conj(H) = 2−2i and a real divisor of
                // 1+1+0.5 = 2.5, so the output is 0.8−0.8i. Where H is zero, the divisor is k
                // alone.
                filteredImageTransform[i] = imageTransform[i].multiply(filterTransform[i].conj());
                filteredImageTransform[i] = filteredImageTransform[i].divide(new DoubleComplex((filterTransform[i].getReal() * filterTransform[i].getReal()) + (filterTransform[i].getImag() * filterTransform[i].getImag()) + regularisationTerm,
                        0.0d));
            }
        }

        return filteredImageTransform;
    }


    /**
     * Returns the minimum non-zero modulus of an array of numbers as a float.
     *
     * @param array the array of numbers to analyse.
     */
    private static float minNonZeroModulus(DoubleComplex[] array)
    {
        // Starts at Double.MAX_VALUE and skips NaN and zero moduli. If no element is left, as with
        // an empty array, casting that start value to float gives positive infinity.
        double minNonZeroModulus = Double.MAX_VALUE;

        for (DoubleComplex val : array)
        {
            double mods = val.getMod();
            if (!Double.isNaN(mods))
            {
                if ((mods < minNonZeroModulus) && (mods > 0.0d))
                {
                    minNonZeroModulus = mods;
                }
            }
        }

        return (float) minNonZeroModulus;
    }


    /**
     * Main routine - for testing only.
     */
    public static void main(String[] args)
    {
        String imageFileName = args[0];
        ImageName.removeExtension(imageFileName);

        try
        {
            // read image from file
            ReadableImage image = ImageUtils.getReadableImage(imageFileName);
            final int nCols = image.getNCols(), nRows = image.getNRows(), nSlices = image.getNSlices();
            // Only the middle slice is used: with 5 slices that is index 2, and a single-slice
            // image uses index 0.
            float[] pixels = image.getPresentationPixelDataType().getPixelsAsFloat(image.getSlice(nSlices / 2));

            // Gaussian blur
            FixedWeightsKernelFilter blurFilter = GaussianBlurFilter.TWO_D_GAUSS_11;
            // The blur overwrites pixels, so the deconvolution below works on the blurred data,
            // using one slice and no progress monitor.
            blurFilter.filterInPlaceFloat(pixels, nCols, nRows, 1, (MonitorWorker) null, false);

            // Stores the blurred slice as a one-slice float image with unit pixel spacing before
            // it is closed.
            NIFTIImage blurImage = new NIFTIImage("Blurred",
                    ANZPixFormat.FLOAT,
                    (short) nCols,
                    (short) nRows,
                    (short) 1,
                    (short) 1);
            blurImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
            blurImage.putPix(pixels, true);
            blurImage.close();

            // deconvolve the blurred image
            float[] decon = FloatDeconvolver2D.deconvolve(pixels,
                    nCols, nRows,
                    blurFilter.getFlatKernelWeights(),
                    blurFilter.getNKernelCols(),
                    blurFilter.getNKernelRows());

            NIFTIImage deconImage = new NIFTIImage("Deconvolved",
                    ANZPixFormat.FLOAT,
                    (short) nCols,
                    (short) nRows,
                    (short) 1,
                    (short) 1);
            deconImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
            deconImage.putPix(decon, true);
            deconImage.close();

        }
        catch (InvalidImageException e)
        {
            // Any image, I/O or cancel failure prints its message and exits with status -1.
            System.err.println("Error: " + e.getMessage());
            System.exit(-1);
        }
        catch (IOException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(-1);
        }
        catch (CancelledException e)
        {
            System.err.println("Error: " + e.getMessage());
            System.exit(-1);
        }

    } // main()

} // class WienerFilter
