package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.contour.EMMaskUtils;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.IcbmLabel;
import com.velsavia.image.template.TissueNormaliser;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that trains region stats from a folder.
 */
class RegionTrainer
{
    /**
     * Recursively trains region stats from a folder and all its sub-folders.
     *
     * @param folder          the folder to train from.
     * @param flairTag        the tag of the FLAIR image.
     * @param t1Tag           the tag of the T1 image.
     * @param basename        the prefix of the position image name.
     * @param stats           the array of RegionStats to update with image statistics.
     * @param regionStatsName the name of the region stats file.
     * @param worker          not null if running in a MonitorWorker.
     * @param verbose         true to run with a chatty text log, false to run silent.
     * @return the number of folders successfully trained from.
     * @throws InvalidImageException if an image becomes corrupted during the analysis.
     */
    static int trainFromFolder(final File folder,
                               final String flairTag,
                               final String t1Tag,
                               final String basename,
                               final RegionStats[] stats,
                               final String regionStatsName,
                               final MonitorWorker worker,
                               final boolean verbose)
            throws InvalidImageException, NotFittedException, InvalidArgumentException, java.io.IOException
    {
        // Each role stays null until a matching file opens as an image. Only the first file that
        // opens is kept, and a file that fails to open leaves the slot free for a later match.
        ReadableImage flair = null;
        ReadableImage t1 = null;
        String flairName = null;
        ReadableImage position = null;
        // Suffixes are in GM, WM, CSF order. accumulateStats reads priorImages[0], [1] and [2] in
        // this same order.
        final String[] posteriorNames = new String[]{"_pGM", "_pWM", "_pCSF"};
        final ReadableImage[] posteriors = new ReadableImage[posteriorNames.length];
        int nBuilt = 0;

        if (verbose)
            System.out.println("RegionTrain: examining folder " + folder.toString());

        // first of all, check all the files in this folder, and read the ones we need:
        final File[] files = folder.listFiles();
        // Files are taken in listFiles order, which is unspecified, so when several files match
        // one role, which one gets used is not defined.
        for (final File file : files)
        {
            if (file.isFile()) // it's a file
            {
                final String fileName = file.getName();
                // The test is "> 0" rather than ">= 0", so a tag at the very start of a name does
                // not count. After the "bcr" prefix, any occurrence of the tag is found at index 1
                // or later.
                if (flair == null && fileName.startsWith("bcr") && fileName.indexOf(flairTag) > 0)  // we have a bias-corrected FLAIR image
                {
                    try
                    {
                        flair = ImageUtils.getReadableImage(file);
                        // The full path is kept because accumulateStats derives the ROI file name
                        // from it.
                        flairName = file.toString();
                    }
                    catch (final InvalidImageException e)
                    {
                        // no worries - it's not the right file
                    }
                }

                if (t1 == null && fileName.startsWith("bcr") && fileName.indexOf(t1Tag) > 0)  // we have a bias-corrected T1-w image
                {
                    try
                    {
                        t1 = ImageUtils.getReadableImage(file);
                    }
                    catch (final InvalidImageException e)
                    {
                        // no worries - it's not the right file
                    }
                }

                // Both basename and "Position" are required, and "Position" must not be at index
                // 0.
                if (position == null && fileName.startsWith(basename) && fileName.indexOf("Position") > 0)  // this is the position image
                {
                    try
                    {
                        position = ImageUtils.getReadableImage(file);
                    }
                    catch (final InvalidImageException e)
                    {
                        // no worries - it's not the right file
                    }
                }

                // Posteriors need no "bcr" prefix, but the name must contain both the T1 tag and
                // the suffix. Each suffix slot is filled at most once.
                for (int i = 0; i < posteriorNames.length; i++)
                    if (posteriors[i] == null &&
                            fileName.indexOf(t1Tag) > 0 &&
                            fileName.indexOf(posteriorNames[i]) > 0)  // this is one of the EM segmentation posteriors
                    {
                        try
                        {
                            posteriors[i] = ImageUtils.getReadableImage(file);
                        }
                        catch (final InvalidImageException e)
                        {
                            // no worries - it's not the right file
                        }
                    }
            }
        } // for each file in this folder ... see if it's one we want

        // now make sure we have all the images we need:
        boolean allFound = true;
        // Only the first missing image is logged, because once allFound is false the later checks
        // print nothing. T1 is checked only when FLAIR was found.
        if (flair == null)
        {
            if (verbose)
                System.out.println("RegionTrain: bias-corrected FLAIR image with tag " + flairTag + " not present.");
            allFound = false;
        }
        else if (t1 == null)
        {
            if (verbose)
                System.out.println("RegionTrain: bias-corrected T1-w image with tag " + t1Tag + " not present.");
            allFound = false;
        }

        if (position == null && allFound)
        {
            if (verbose)
                System.out.println("RegionTrain: position image " + basename + "Position not found");
            allFound = false;
        }

        for (int i = 0; i < posteriors.length; i++)
        {
            if (posteriors[i] == null && allFound)
            {
                if (verbose)
                    System.out.println("RegionTrain: posterior image of " + posteriorNames[i] + " not found");
                allFound = false;
            }
        }

        // An incomplete folder trains nothing, but its sub-folders are still searched below.
        if (allFound)  // found all of the required images
        {
            // train from the files:
            {
                // accumulateStats returns 1 whenever it completes, so each complete folder adds
                // exactly one to the count.
                if (accumulateStats(flairName,
                        t1, // T1-w bias-corrected image
                        flair,  // FLAIR bias-corrected image
                        position, // template position map
                        posteriors,
                        stats,
                        regionStatsName,
                        worker,
                        verbose) > 0)
                    nBuilt++;
            }
        }

        // now read any sub-folders:
        for (final File file : files)
        {
            // Sub-folders are trained after this folder and their counts are added, so the result
            // totals the whole tree.
            if (file.isDirectory())
                nBuilt += trainFromFolder(file, flairTag, t1Tag, basename, stats, regionStatsName, worker, verbose);
        }

        return nBuilt;
    }

    /**
     * Runs the analysis.
     *
     * @param roiName       the name from which the ROI file name is derived.
     * @param t1            the T1-w image to analyse.
     * @param flair         the FLAIR image to analyse.
     * @param position      the position image.
     * @param priorImages   the tissue posterior probabilities.
     * @param regionStats   the array to updated with the region stats.
     * @param regionStatsName the name of the region stats file.
     * @param worker        not null if we are running from a MonitorWorker that needs to be informed of the progress.
     * @param verbose       true to run with a chatty text log, false to run silent.
     * @return the number of successfully built models.
     * @throws InvalidImageException if an image becomes corrupted during the analysis.
     */
    static int accumulateStats(final String roiName,
                               final ReadableImage t1,
                               final ReadableImage flair,
                               final ReadableImage position,
                               final ReadableImage[] priorImages,
                               final RegionStats[] regionStats,
                               final String regionStatsName,
                               final MonitorWorker worker,
                               final boolean verbose)
            throws InvalidImageException, NotFittedException, InvalidArgumentException, java.io.IOException
    {
        // Every volume is indexed with the FLAIR's dimensions. The ROI mask, brain mask,
        // posteriors, template masks and pixel arrays must all share this flat layout.
        final int nCols = flair.getNCols();
        final int nRows = flair.getNRows();
        final int nSlices = flair.getNSlices();

        // Unset pixel sizes fall back to 1.0. The same sizes go to both ROI reading and ROI
        // rasterising, so the geometry of the two agrees.
        float pixelXSize = 1.0f;
        try
        {
            pixelXSize = flair.getPixelXSize();
        }
        catch (final ParameterNotSetException e)
        {
            // use the default of 1.0
        }

        float pixelYSize = 1.0f;
        try
        {
            pixelYSize = flair.getPixelYSize();
        }
        catch (final ParameterNotSetException e)
        {
            // use the default of 1.0
        }

        // read the ROIs:
        final String fullROIFileName = ImageName.addExtension(ImageName.removePrefix(roiName, "bc"), "roi");
        // The ROI file name is the FLAIR file name with its "bc" prefix removed and an "roi"
        // extension added.
        final List<ROI> rois = ROI.getROIs(new File(fullROIFileName), pixelXSize, pixelYSize, nCols, nRows);

        // first of all, create a ROI mask in which every pixel with an ROI has value 1.0 and all others have value 0.0
        final float[] roiMask = new float[nCols * nRows * nSlices];

        // Slices with no ROI keep the 0.0 values the new array starts with.
        for (int slice = 0; slice < nSlices; slice++)
        {
            if (worker != null)
                worker.checkCancelled();

            // get all the rois for this slice
            final List<ROI> sliceROIs = new LinkedList<ROI>();
            // Deleted ROIs are left out of the slice's mask.
            for (final ROI roi : rois)
                if (roi.getSlice() == slice && !roi.isDeleted())
                    sliceROIs.add(roi);

            if (sliceROIs.size() > 0) // if this slice has ROI
            {
                // The slice is filled with 1.0 first, then pixels outside the union of the slice's
                // ROIs are masked. The offset is worked like this: for a 256 x 256 slice, slice 2
                // starts at 2 * 65536 = 131072.
                Arrays.fill(roiMask, slice * nCols * nRows, (slice + 1) * nCols * nRows, 1.0f);

                ROI.getStats(sliceROIs,  // the ROI to work with
                        roiMask,  // the data array to write the pixels into
                        PixelDataType.FLOAT, // data type
                        nCols,  // the number of columns in the image
                        nRows,  // the number of rows in the image
                        slice * nCols * nRows, // offset in the data array
                        pixelXSize,  // the width of the pixel, in mm
                        pixelYSize,  // the height of the pixel in mm
                        CombineMode.UNION, // combine mode of ROI
                        MaskAction.MASK_OUTSIDE_SOFT, // mask action
                        MaskMode.ANY,
                        0.0,
                        (ComplexMode) null);
            }
        } // for each slice

        // next create a brain mask from the tissue posteriors:
        final float[] gmPrior = (float[]) priorImages[0].getPix(true);
        final float[] wmPrior = (float[]) priorImages[1].getPix(true);
        final float[] csfPrior = (float[]) priorImages[2].getPix(true);
        // Only voxels set in this mask, which is built from the GM, WM and CSF posteriors,
        // contribute to the region stats.
        final MaskBitSet brainMask = BrainAtrophyWorker.createMaskFromPixels(gmPrior, wmPrior, csfPrior, nCols, nRows, nSlices, false);

        // get the tissue stats:
        final float[] t1Pixels = t1.getPresentationPixelDataType().getPixelsAsFloat(t1.getPix(true));
        final float[] flairPixels = flair.getPresentationPixelDataType().getPixelsAsFloat(flair.getPix(true));

        // Only elements 2 and 3 of this result, and of flairStats, are used below.
        final float[] t1Stats = TissueNormaliser.getStatistics(t1Pixels,
                flairPixels,
                gmPrior,
                nCols, nRows, nSlices);
        // Cancellation is checked between whole-volume passes, so a cancel takes effect before the
        // next long step.
        if (worker != null)
            worker.checkCancelled();

        final float[] flairStats = TissueNormaliser.getStatistics(t1Pixels,
                flairPixels,
                wmPrior,
                nCols, nRows, nSlices);
        if (worker != null)
            worker.checkCancelled();

        // get the masks of the template labels:
        final float[][] templateMasks;

        // This yields one weight array per IcbmLabel, in getAll order. regionStats must have at
        // least as many entries, indexed in the same order.
        templateMasks = EMMaskUtils.blurTemplateMasks(IcbmLabel.getAll(),  // the template labels to use
                position,     // the position image, warped to the target space
                brainMask,    // the binary brain mask image
                worker);      // not null if running from a MonitorWorker
        final int nTemplates = templateMasks.length;

        // finally read all the image data:
        int maskIndex = 0;
        // maskIndex runs column fastest, then row, then slice, which matches the flat layout of
        // every array used here.
        for (int slice = 0; slice < nSlices; slice++)
            for (int row = 0; row < nRows; row++)
                for (int col = 0; col < nCols; col++)
                {
                    if (brainMask.get(maskIndex))
                    {
                        for (int theTemplate = 0; theTemplate < nTemplates; theTemplate++)
                        {
                            // Only a positive template weight adds a voxel to that region. The
                            // weight and the ROI mask value are passed along with the FLAIR
                            // intensity.
                            if (templateMasks[theTemplate][maskIndex] > 0.0f)
                                regionStats[theTemplate].addStats(flairPixels[maskIndex],
                                        templateMasks[theTemplate][maskIndex],
                                        roiMask[maskIndex],
                                        t1Stats[2],
                                        t1Stats[3],
                                        flairStats[2],
                                        flairStats[3]);
                        }
                    } // if in brain
                    maskIndex++;
                }

        // This is always 1 once the method completes. Failures leave by exception instead.
        return 1;
    } // method accumulateStats
} // class RegionTrainer
