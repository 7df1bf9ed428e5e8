package com.velsavia.apps.uniformity;

import com.velsavia.filter.MedianFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Utilities for bias field correction using other images.  Typically the other images are images of the same
 * object in the same orientation, but with MR image contrasts with respect to that object different to the
 * input image.  For example, T2-weighted images to T1-weighted images.
 */
public class BiasFieldUtils
{
    /**
     * The number of taps in the filter that will be used to compute the median ratio image (a square filter).
     */
    private static final int NUM_TAPS = 11;

    /**
     * The maximum ratio value to allow (corresponding to a maximum amplitude of the bias field of 2.0).
     */
    private static final float MAX_RATIO = 2.0f;

    /**
     * The minimum ratio value to allow (corresponding to a minimum amplitude of the bias field of 0.5).
     */
    private static final float MIN_RATIO = 0.5f;

    /**
     * Corrects a set of N input images for bias field using all the other images.
     * <p>
     * If there are exactly two images, they are corrected against each other and both are returned.
     * Otherwise, the collective average of all the images is formed, and each image is corrected using
     * the collective average as a reference; only the corrected images are returned.</p>
     *
     * @param ref        array of images to correct.
     * @param toFloat    if <code>true</code> output pixels as float values. Otherwise, keep the presentation
     *                   data type of the input images.
     * @param monitor    a MonitorWorker which allows progress through the correction to be checked, and
     *                   cancellation of the correction.
     *
     * @return the intensity-modified images.
     *
     * @throws InvalidImageException    if there are mismatches between the image parameters.
     * @throws CancelledException       if the monitor was cancelled during processing.
     * @throws IOException              if the average image could not be closed.
     */
    public static WritableImage[] correctAll(final ReadableImage[] ref,
                                             final boolean toFloat,
                                             final MonitorWorker monitor)
            throws InvalidImageException, CancelledException, IOException
    {
        // Exactly two images are corrected against each other; any other count is corrected
        // against the mean of all of them, and a single image then comes back unchanged because
        // its ratio to itself is 1.
        int numImages = ref.length;
        if (numImages == 2) // deal with common case
        {
            // keepFirst is true here, so both corrected images are returned.
            return correctPair(ref[0], ref[1], true, toFloat, monitor);
        }
        else // more than two images, so we have to create an images from the collective average
        {
            // sum all the images together; read in as type float
            float[] ave = ref[0].getPresentationPixelDataType().getPixelsAsFloat(ref[0].getPix(true));
            for (int i = 1; i < numImages; i++)
            {
                float[] p = ref[i].getPresentationPixelDataType().getPixelsAsFloat(ref[i].getPix(true));
                // Only the pixel counts are compared; the dimensions of the first image are used
                // for the average image.
                if (p.length != ave.length)
                    throw new InvalidImageException("mismatched number of pixels");
                for (int p_i = 0; p_i < p.length; p_i++)
                    ave[p_i] += p[p_i];
            }
            // create collective average
            for (int i = 0; i < ave.length; i++)
                ave[i] /= numImages;

            // create a single precision float image with the same pixel dimensions and number of slices as the input,
            // for the average image
            try (WritableImage aveImage = ImageUtils.getWritableImage(ref[0], PixelDataType.FLOAT))
            {
                // put the average data into the image
                aveImage.putPix(ave, true);
                // correct each image in turn, using the collective average image as the reference
                return correctEach(aveImage, ref, toFloat, monitor);
            }
        }
    } // correctAll();

    /**
     * Corrects a set of N input images for bias field using a reference image.
     * Each image is corrected for bias in turn using the reference image as a guide.
     * Note that the reference image is _not_ modified.
     *
     * @param ref        a reference image;
     * @param in         the images to correct, typically with a contrast different to the reference image.
     * @param toFloat    if <code>true</code> output pixels as float values. Otherwise, keep the presentation
     *                   data type of the input images.
     * @param monitor    a MonitorWorker which allows progress through the correction to be checked, and
     *                   cancellation of the correction.
     *
     * @return the corrected images.
     *
     * @throws CancelledException       if the monitor was cancelled during processing.
     */
    public static WritableImage[] correctEach(final ReadableImage ref,
                                              final ReadableImage[] in,
                                              final boolean toFloat,
                                              final MonitorWorker monitor)
            throws CancelledException
    {
        WritableImage[] result = new WritableImage[in.length];
        for (int i = 0; i < in.length; i++)
        {
            // keepFirst is false, so element 0 is the corrected in[i] and the reference values are
            // not scaled.
            result[i] = correctPair(ref, in[i], false, toFloat, monitor)[0];
        }
        return result;
    }

    /**
     * Corrects a pair of images for bias field.
     * The second image will have the bias correction applied, equivalent to that required for the first
     * image. If keepFirst is <code>true</code>, the first image will also have the inverse bias correction applied.
     *
     * @param first      the first image to correct.
     * @param second     the second image to correct.
     * @param keepFirst  if <code>true</code> keep the first image (remove a mean correction from the first image).
     * @param toFloat    if <code>true</code> output pixels as float values in the presentation range of
     *                   the input images. Otherwise, keep the original data type.
     * @param monitor    a MonitorWorker which allows progress through the correction to be checked, and
     *                   cancellation of the correction.
     *
     * @return the intensity-modified image(s). If two images are required
     * (if keepFirst is <code>true</code>),
     * then the first element of this array will contain the intensity-modified version of the first input image.
     * The second element of the array contains the intensity-modified version of the second image.
     * If keepFirst is <code>false</code>, only the intensity-modified second image is returned in a one-element array.
     *
     * @throws IllegalArgumentException if the input images did not have the same number of samples and slices.
     * @throws CancelledException       if the monitor was cancelled during processing.
     */
    @SneakyThrows
    public static WritableImage[] correctPair(final ReadableImage first,
                                               final ReadableImage second,
                                               final boolean keepFirst,
                                               final boolean toFloat,
                                               final MonitorWorker monitor)
            throws CancelledException
    {
        final int nCols = first.getNCols();
        final int nRows = first.getNRows();
        // Total slices are used, so a 4-D image is processed as one stack of slices.
        final int nSlices = first.getTotalNSlices();
        final int samples = nCols * nRows * nSlices;

        // Both images must match in columns, rows and total slices, because the ratio is taken
        // voxel by voxel.
        if (second.getNCols() != nCols ||
                second.getNRows() != nRows ||
                second.getTotalNSlices() != nSlices)
            throw new IllegalArgumentException("the two images for bias correction must have the same number of " +
                    "samples");

        // read in pixel data
        final PixelDataType firstPresentationType = first.getPresentationPixelDataType();
        final PixelDataType secondPresentationType = second.getPresentationPixelDataType();
        float[] firstPixels = firstPresentationType.getPixelsAsFloat(first.getPix(true));
        float[] secondPixels = secondPresentationType.getPixelsAsFloat(second.getPix(true));

        // Scales firstPixels and secondPixels in place; the images are built from these arrays
        // afterwards.
        applyMedianRatio(firstPixels, secondPixels, nCols, nRows, nSlices, keepFirst, monitor);

        WritableImage firstImage = null;
        if (keepFirst)
        { // have to return the first image
            PixelDataType pdt = firstPresentationType;
            // toFloat gives float output; otherwise the pixels are coerced back to each input's
            // presentation type.
            if (toFloat)
                pdt = PixelDataType.FLOAT;
            firstImage = ImageUtils.getWritableImage(first, pdt);
            firstImage.putPix(PixelDataType.FLOAT.coerce(firstPixels, pdt, true), true);
        }

        // not considering voxel size here - either images in same space and orientation, or the user has handled
        // this themselves
        PixelDataType pdt = secondPresentationType;
        if (toFloat)
            pdt = PixelDataType.FLOAT;
        WritableImage secondImage = ImageUtils.getWritableImage(second, pdt);
        secondImage.putPix(PixelDataType.FLOAT.coerce(secondPixels, pdt, true), true);

        if (keepFirst)
            return new WritableImage[]{firstImage, secondImage};
        else
            return new WritableImage[]{secondImage};
    } // correctPair()

    /**
     * Scales the pixel values in place by the median-filtered ratio first / second, limited to the range
     * 0.5..2.0. The second array is multiplied by the ratio; if keepFirst is <code>true</code>, the square root
     * of the ratio is used instead, and the first array is divided by it as well.
     */
    public static void applyMedianRatio(final float[] first,
                                        final float[] second,
                                        final int nCols, final int nRows, final int nSlices,
                                        final boolean keepFirst,
                                        final MonitorWorker monitor)
            throws CancelledException
    {
        /*
         * calculate the log of the ratio of the two images, first / second
         * (the images must have identical pixel sizes and dimensions)
         */
        final int samples = first.length;
        // Equal lengths are required; the layout given by nCols, nRows and nSlices is taken on
        // trust by the median filter.
        if (second.length != samples)
        {
            throw new IllegalArgumentException("input arrays differ in length");
        }
        double[] ratios = new double[samples];
        for (int i = 0; i < samples; i++)
        {
            // A voxel with a zero, negative or NaN value in either image gets a log ratio of 0,
            // that is ratio 1, and so stays unscaled.
            if (first[i] > 0.0f && second[i] > 0.0f &&
                    !Float.isNaN(first[i]) && !Float.isNaN(second[i]))
                ratios[i] = StrictMath.log(first[i]) - StrictMath.log(second[i]);
            else
                ratios[i] = 0.0; // can't take logs of 0, at the edge of the image
        }

        // smooth the ratios
        final int[] filterTaps =
                nSlices > 1 ? new int[]{NUM_TAPS, NUM_TAPS, NUM_TAPS} : new int[]{NUM_TAPS, NUM_TAPS};
        MedianFilter ratioFilter = new MedianFilter(filterTaps, BoundaryCondition.REFLECT);

        ratioFilter.filterInPlaceDouble(ratios, nCols, nRows, nSlices, monitor, false);

        // exp of the ratios
        for (int i = 0; i < ratios.length; i++)
        {
            // The clamp limits the correction to a factor of 2 either way; e.g. a log ratio of 1.0
            // gives 2.718, which is held at 2.0.
            ratios[i] = StrictMath.exp(ratios[i]); // convert from log to ratio
            // constrain the ratio values, so that the bias field has a range of 0.5..2.0
            if (ratios[i] > MAX_RATIO)
                ratios[i] = MAX_RATIO;
            if (ratios[i] < MIN_RATIO)
                ratios[i] = MIN_RATIO;
            // correct both images
            if (keepFirst) // correct both images, each by the square root of the ratio
            {
                // The ratio is shared out between both images; e.g. first 200 and second 100 give
                // ratio 2 and sqrt 1.414, so both become about 141.4.
                ratios[i] = Math.sqrt(ratios[i]); // proportion
                first[i] = (float) ((double) first[i] / ratios[i]); // carry out bias correction
                second[i] = (float) ((double) second[i] * ratios[i]); // carry out bias correction
            }
            else // correct only the second image
            {
                // Scales the second image up to the first image's local level; e.g. 100 at ratio 2
                // becomes 200.
                second[i] = (float) ((double) second[i] * ratios[i]);
            }
        } // for each sample

    } // applyMedianRatio()
}
