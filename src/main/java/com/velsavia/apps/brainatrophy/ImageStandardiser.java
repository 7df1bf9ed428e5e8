package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.uniformity.UnicorrWorker;
import com.velsavia.filter.PatchSimilarityFilter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TissueNormaliser;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

/**
 * Class that standardises T1w and FLAIR images to the same voxel size, bias corrects, and tissue normalises them.
 */
class ImageStandardiser
{
    /** The scale used for the unit voxel size. */
    static final float DEFAULT_SCALE = 1.0f;

    /**
     * Every resample call here uses this spacing, so all standardised images land on the same 1 x
     * 1 x 1 grid and their flat pixel arrays line up.
     */
    static final float[] UNIT_VOXEL_SIZE = new float[]{DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE}; // the x, y, z spacing between voxels in images we work with

    /** The polynomial order of the bias field correction. */
    private static final int correctionOrder = 2;

    /**
     * The number of iterations to use for bias field correction.
     */
    private static final int correctionIterations = 50;

    /**
     * Resample a single image to the unit voxel size.
     *
     * @param image         the image to resample.
     * @param interpolation the interpolation type.
     * @param worker        not null if running from a MonitorWorker.
     * @return the resampled image.
     * @throws InvalidImageException if the image could not be resampled.
     */
    static WritableImage resample(final ReadableImage image, final InterpolationType interpolation, final MonitorWorker worker)
            throws InvalidImageException
    {
        // Callers in this class close the returned image once they have finished with it.
        return ImageUtils.reSample(image,
                UNIT_VOXEL_SIZE,
                interpolation,
                SubSampleType.LPF,
                worker,
                false);
    } // method resample


    /**
     * Convenience method that returns T1-w and FLAIR results from normaliseImages().
     *
     * @param t1Image   the T1-w image.
     * @param flairImage the FLAIR image.
     * @param prior1    the posterior probability of tissue 1 (GM).
     * @param prior2    the posterior probability of tissue 2 (WM).
     * @param prior3    the posterior probability of tissue 3.
     * @param mask      a binary maks - true where the voxel is of interest, false where not
     * @param frame     the frame to put up additional ImageFrame windows
     * @param worker    not null if we are running from a MonitorWorker that needs to be informed of the progress.
     * @return an float[][] of the standardised pixel data, with the first dimension being T1w or FLAIR.
     * @throws InvalidImageException if an image becomes corrupted during the analysis.
     * @throws CancelledException    if the operation is cancelled.
     * @throws InvalidArgumentException  if the arguments are determined to be invalid
     * @throws IOException if there is an I/O error
     */
    static float[][] normaliseTissues(final ReadableImage t1Image,
                                      final ReadableImage flairImage,
                                      final ReadableImage prior1,
                                      final ReadableImage prior2,
                                      final ReadableImage prior3,
                                      final MaskBitSet mask,
                                      final ImageOrganiserFrame frame,
                                      final MonitorWorker worker)
            throws InvalidImageException, NotFittedException, CancelledException, InvalidArgumentException, IOException
    {
        // Sinc interpolation is used for the T1 and FLAIR images. Inside normaliseImages the
        // priors are still resampled linearly.
        return normaliseImages(t1Image, flairImage, InterpolationType.SINC, prior1, prior2, prior3, mask, frame, worker);
    } // method normaliseTissues()

    /**
     * Convenience method that returns T1-w results from normaliseImages().
     *
     * @param t1Image the T1-w image.
     * @param mask    a binary maks - true where the voxel is of interest, false where not
     * @param frame   the frame to put up additional ImageFrame windows
     * @param worker  not null if we are running from a MonitorWorker that needs to be informed of the progress.
     * @return float[] of the standardised pixel data.
     * @throws InvalidImageException if an image becomes corrupted during the analysis.
     * @throws CancelledException    if the operation is cancelled.
     * @throws InvalidArgumentException  if the arguments are determined to be invalid
     * @throws IOException if there is an I/O error
     */
    static float[] normalise(final ReadableImage t1Image,
                             final MaskBitSet mask,
                             final ImageOrganiserFrame frame,
                             final MonitorWorker worker)
            throws InvalidImageException, NotFittedException, CancelledException, InvalidArgumentException, IOException
    {
        // With no priors, only resampling and masking take place, with no bias correction,
        // filtering or tissue normalisation. Only the T1 row is returned.
        return normaliseImages(t1Image, (ReadableImage) null, InterpolationType.LINEAR, (ReadableImage) null, (ReadableImage) null, (ReadableImage) null, mask, frame, worker)[0];
    } // method normalise()


    /**
     * Standardises one or two images by resampling them into the same unit voxel space and, if priors are
     * given, bias field correcting, filtering and intensity normalising them.
     *
     * @param t1Image       the T1-w image.
     * @param flairImage    the FLAIR image.
     * @param interpolation the interpolation type.
     * @param prior1        the posterior probability of tissue 1 (GM).
     * @param prior2        the posterior probability of tissue 2 (WM).
     * @param prior3        the posterior probability of tissue 3.
     * @param mask          a binary maks for bias field correction - true where the voxel is of interest, false where not
     * @param frame         the frame to put up additional ImageFrame windows
     * @param worker        not null if we are running from a MonitorWorker that needs to be informed of the progress.
     * @return an float[][] of the standardised pixel data, with the first dimension being T1w or FLAIR.
     * @throws InvalidImageException if an image becomes corrupted during the analysis.
     * @throws CancelledException    if the operation is cancelled.
     * @throws InvalidArgumentException  if the arguments are determined to be invalid
     * @throws IOException if there is an I/O error
     */
    private static float[][] normaliseImages(final ReadableImage t1Image,
                                             final ReadableImage flairImage,
                                             final InterpolationType interpolation,
                                             final ReadableImage prior1,
                                             final ReadableImage prior2,
                                             final ReadableImage prior3,
                                             final MaskBitSet mask,
                                             final ImageOrganiserFrame frame,
                                             final MonitorWorker worker)
            throws InvalidImageException, NotFittedException, CancelledException, InvalidArgumentException, IOException
    {
        // These variables hold the current image for each contrast, so the finally block closes
        // the latest one even if a step throws.
        WritableImage resampledT1 = null;
        WritableImage resampledFLAIR = null;
        try
        {
            // resample both images to the same voxel size
            resampledT1 = resample(t1Image, interpolation, worker);

            if (flairImage != null)
                resampledFLAIR = resample(flairImage, interpolation, worker);

            // Only prior1 is tested. When it is set, prior2 and prior3 must be set too, because
            // they are resampled unconditionally.
            if (prior1 != null) // if we have prior probabilities
            {
                // now we bias field correct the images:
                resampledT1 = correctBiasField(resampledT1, mask, worker, frame);

                // Patch filtering runs on the bias-corrected intensities, after correction.
                resampledT1 = applyPatchFilter(resampledT1);
                if (resampledFLAIR != null)
                {
                    // The FLAIR image gets the same correction with the same mask, so the mask
                    // must fit both grids.
                    resampledFLAIR = correctBiasField(resampledFLAIR, mask, worker, frame);
                    resampledFLAIR = applyPatchFilter(resampledFLAIR);
                } // if we have FLAIR image

                // resample the priors to the same size:
                try (final ReadableImage resampledPrior1 = resample(prior1,
                        InterpolationType.LINEAR,
                        worker);
                     final ReadableImage resampledPrior2 = resample(prior2,
                             InterpolationType.LINEAR,
                             worker);
                     final ReadableImage resampledPrior3 = resample(prior3,
                             InterpolationType.LINEAR,
                             worker))
                {

                    // tissue normalise the images by adjusting their intensity:
                    final WritableImage[] normalisedImages = TissueNormaliser.normalise(resampledT1,
                            resampledFLAIR,
                            resampledPrior1,
                            resampledPrior2,
                            resampledPrior3);
                    // The resampled priors are closed when this block exits. The normalised images
                    // replace the current ones.
                    resampledT1 = normalisedImages[0];
                    // With no FLAIR, the normaliser received null for it, and element 1 is not
                    // read.
                    if (flairImage != null)
                        resampledFLAIR = normalisedImages[1];
                }
            } // if we have prior probabilities

            // get the pixel data from the resampled images and write them to our output array:
            final float[][] normalisedPixels;
            // Row 0 is T1. Row 1 is FLAIR and exists only when a FLAIR image was given.
            if (flairImage == null)
                normalisedPixels = new float[1][];
            else
                normalisedPixels = new float[2][];

            normalisedPixels[0] = resampledT1.getPresentationPixelDataType().getPixelsAsFloat(resampledT1.getPix(true));
            if (flairImage != null)
                normalisedPixels[1] = resampledFLAIR.getPresentationPixelDataType().getPixelsAsFloat(resampledFLAIR.getPix(true));

            // if we have a brain mask, remove voxels not in the brain mask:
            final int nPixels = normalisedPixels[0].length;
            // The mask must be in the resampled unit-voxel space. For example, a 256 x 256 x 180
            // grid needs 11796480 mask bits, and any other size throws InternalError.
            if (mask != null)
            {
                // check the mask is the correct size:
                if (mask.size() != nPixels)
                    throw new InternalError("foreground mask is incorrect size (expected " + nPixels + "; actual " + mask.size());

                // Voxels outside the mask are set to zero in every row.
                for (int i = 0; i < nPixels; i++)
                    if (!mask.get(i))
                    {
                        normalisedPixels[0][i] = 0.0f; // remove voxels not in the brain mask
                        if (flairImage != null)
                            normalisedPixels[1][i] = 0.0f; // remove voxels not in the brain mask
                    }
            } // if we have a mask

            return normalisedPixels;
        }
        finally
        {
            // The pixel arrays were taken above, before the images are closed here.
            if (resampledT1 != null)
                resampledT1.close();
            if (resampledFLAIR != null)
                resampledFLAIR.close();
        }
    } // method normaliseImages


    /**
     * Bias field correct an image.
     *
     * @param image  the image to correct.
     * @param mask   an optional mask for the bias field correction.
     * @param worker a MonitorWorker if running in a SwingWorker.
     * @param frame  the frame to put up additional ImageFrame windows.
     * @return a bias field corrected image.
     * @throws InvalidImageException if an image becomes corrupted during the process.
     * @throws CancelledException    if the operation is cancelled.
     * @throws InvalidArgumentException  if the arguments are determined to be invalid
     */
    @SneakyThrows
    private static WritableImage correctBiasField(final ReadableImage image,
                                                  final MaskBitSet mask,
                                                  final MonitorWorker worker,
                                                  final ImageOrganiserFrame frame)
            throws InvalidImageException, CancelledException, InvalidArgumentException
    {
        // correct the bias field:
        final UnicorrWorker unicorrWorker = new UnicorrWorker("BrainAtrophy",
                image,
                frame,
                worker,
                correctionOrder,
                (Double) null,
                mask,
                (List) null,
                correctionIterations,
                false);
        // get() below blocks until the worker ends, so from the caller's view the correction is
        // synchronous.
        unicorrWorker.execute();

        try
        {
            // NORMAL continues. A user cancel becomes CancelledException, and any other status
            // becomes an InternalError carrying the worker's message.
            final ExitStatus status = unicorrWorker.get();
            switch (status)
            {
                case NORMAL:
                    break;
                case CANCELLED_BY_USER:
                    throw new CancelledException();
                default:
                    throw new InternalError("uniformity correction failed: " + unicorrWorker.errorMessage);
            }
        }
        catch (final InterruptedException | CancellationException e)
        {
            // An interrupted or cancelled wait is reported as a user cancellation.
            throw new CancelledException();
        }
        catch (final ExecutionException e)
        {
            throw new InternalError("uniformity correction failed: " + e.getMessage(), e);
        }

        // The bias field image is closed when this block exits, whether or not an exception
        // occurs.
        try (final ReadableImage biasField = unicorrWorker.getBiasField())
        {
            // correct the unit image:
            final WritableImage correctedImage = ImageUtils.getWritableImage(image);
            final Object imagePixels = image.getPix(true);
            final PixelDataType pixelDataType = image.getPresentationPixelDataType();
            // The input image is closed here, after its pixels and data type have been read.
            // Callers must treat it as consumed.
            image.close();
            // The field is read as float and indexed by the image's pixel index, so it must match
            // the image voxel for voxel.
            final float[] biasFieldArray = (float[]) biasField.getPix(true);
            final int nPixels = pixelDataType.getNPixels(imagePixels);
            for (int i = 0; i < nPixels; i++)
            {
                // Each voxel is divided by the field. For example, 120 under a field of 1.2
                // becomes 100. The result is stored in the image's presentation type.
                final double value = pixelDataType.getDoubleValue(imagePixels, i);
                pixelDataType.setValue(imagePixels, i, value / biasFieldArray[i]);
            }
            // The corrected pixels go into a writable image made from the input, which is the
            // image that gets returned.
            correctedImage.putPix(imagePixels, true);
            return correctedImage;
        }
        catch (final InvalidImageException e)
        {
            throw new InvalidImageException("uniformity correction failed: " + e.getMessage(), e);
        }
    } // method correctBiasField()

    /**
     * Apply the patch similarity filter.
     *
     * @param image the image to filter.
     * @return the filtered image.
     * @throws InvalidImageException if the filtered image cannot be created.
     */
    private static WritableImage applyPatchFilter(final ReadableImage image)
            throws InvalidImageException, IOException
    {
        // The filter strength is shared with BrainAtrophyWorker, and the filter works in the
        // image's presentation data type.
        return new PatchSimilarityFilter(image.getPresentationPixelDataType(),
                BrainAtrophyWorker.filterStrength,
                (Float) null,
                true)
                .filter(image);
    } // method applyPatchFilter()


    /**
     * Stand-alone entry point. args[0] to args[5] are the T1, FLAIR, GM, WM, CSF and other-tissue
     * images, and all six are required.
     */
    public static void main(String[] args)
    {
        try
        {
            final ReadableImage t1Image = ImageUtils.getReadableImage(args[0]);
            final ReadableImage flairImage = ImageUtils.getReadableImage(args[1]);
            final ReadableImage gmPrior = ImageUtils.getReadableImage(args[2]);
            final ReadableImage wmPrior = ImageUtils.getReadableImage(args[3]);
            final ReadableImage csfPrior = ImageUtils.getReadableImage(args[4]);
            final ReadableImage otherPrior = ImageUtils.getReadableImage(args[5]);

            final WritableImage resampledT1 = ImageStandardiser.resample(t1Image, InterpolationType.LINEAR, (MonitorWorker) null);

            final WritableImage resampledGMprior = ImageStandardiser.resample(gmPrior, InterpolationType.LINEAR, (MonitorWorker) null);
            final WritableImage resampledWMprior = ImageStandardiser.resample(wmPrior, InterpolationType.LINEAR, (MonitorWorker) null);
            final WritableImage resampledCSFprior = ImageStandardiser.resample(csfPrior, InterpolationType.LINEAR, (MonitorWorker) null);
            final WritableImage resampledOtherProb = ImageStandardiser.resample(otherPrior, InterpolationType.LINEAR, (MonitorWorker) null);
            // The mask is built from resampled posteriors, so it is in the unit-voxel space that
            // normaliseImages checks against.
            final MaskBitSet brainMask = BrainAtrophyWorker.createMaskFromPriors(resampledGMprior, resampledWMprior, resampledCSFprior, true);

            // The original T1 and FLAIR are passed because normaliseImages resamples them itself.
            // The third prior passed is the other-tissue image, not CSF.
            final float[][] normalisedImages = ImageStandardiser.normaliseImages(t1Image,
                    flairImage,
                    InterpolationType.LINEAR,
                    resampledGMprior,
                    resampledWMprior,
                    resampledOtherProb,
                    brainMask,
                    (ImageOrganiserFrame) null,
                    (MonitorWorker) null);
            // The output takes its geometry from resampledT1, which matches the unit-voxel arrays.
            // One image is reused, and its pixels are replaced before the second write.
            final WritableImage normalisedT1 = ImageUtils.getWritableImage(resampledT1, NIFTIImage.class, resampledT1.getNSlices(), PixelDataType.FLOAT);
            normalisedT1.putPix(normalisedImages[0], true);
            normalisedT1.write("StandardT1");
            normalisedT1.putPix(normalisedImages[1], true);
            normalisedT1.write("StandardFLAIR");
            normalisedT1.close();
        }
        catch (final Throwable t)
        {
            // Any failure is only printed, and main then returns normally.
            t.printStackTrace();
        }
    } // main()
} // ImageStandardiser
