package com.velsavia.apps.diffusion;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.MatrixUtils2;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Corrects images of a diffusion MRI study for warps (distortions).
 * WarpCorrectionWorker is a SwingWorker implementation.  The DiffusionAnalysisFrame parameter in its constructor
 * may be used for progress reports etc.
 */
class WarpCorrectionWorker extends MonitorWorker {
    /**
     * The prefix to put on the front of warp-corrected images.
     */
    static final String OUTPUT_PREFIX = "wc";

    /**
     * Flag to control warp correction.
     */
    static final boolean ENABLED = true;

    /**
     * The default maximum number of iterations of the Brent minimisation algorithm.
     */
    static final int DEFAULT_MAX_ITERATIONS = 100;

    /**
     * The minimum number of sample voxels to use for sampling.
     */
    static final int MIN_SAMPLE_COUNT = 1000; // the minimum number of sample voxels to use

    /**
     * The default sub_sampling_factor.
     */
    static final int DEFAULT_SUBSAMPLING_FACTOR = 1;

    /**
     * The maximum sub-sampling factor.
     */
    static final int MAX_SUBSAMPLING_FACTOR = 100;

    /**
     * The minimum sub-sampling factor.
     */
    static final int MIN_SUBSAMPLING_FACTOR = 1;

    /**
     * The default threshold on the unweighted image for the voxels to be included in the parameter
     * estimation process.
     */
    static final float DEFAULT_THRESHOLD = 0F;

    /**
     * The default minimum number of sample voxels to use.
     */
    private static final int DEFAULT_SAMPLE_COUNT = 1000;
    /**
     * The default tolerance for termination of the registrations in images with motion.
     */
    private static final float REGISTRATION_TOLERANCE = 0.0005F;

    /**
     * The default direction of the phase-encoding gradient direction in the MR images.
     */
    private static final PhaseDirection DEFAULT_PHASE_DIRECTION = PhaseDirection.VERTICAL;

    /*
     * Fields.
     */

    /**
     * The images to be corrected.
     */
    private final ReadableImage[] images;

    /**
     * Whether the weightings were stored contiguously.
     */
    private final boolean contiguousWeightings;

    /**
     * The number of columns in the images.
     */
    final int nCols;

    /**
     * The number of rows in the images.
     */
    final int nRows;

    /**
     * The number of slices in the images.
     */
    private final short numSlices;

    /**
     * The number of gradient vectors.
     */
    private final int gradientCount;

    /**
     * The fastest pixel size in the images (mm).
     */
    final float pixelXSize;

    /**
     * The next fastest pixel size in the images (mm).
     */
    final float pixelYSize;

    /**
     * The slice thickness in the images (mm).
     */
    final float pixelZSize;

    /**
     * The gradient specification file (may be null).
     */
    private final String gradientSpecFile;

    /**
     * The gradient specification.
     */
    private final GradientSpec gradientSpec;

    /**
     * A two-dimensional array of gradient vectors.  The first index of the array is the image number,
     * starting from 0.
     * The second refers the vector component: [0]=1st vector component, [1]=2nd, [2]=3rd.
     */
    final float[][] gradientVectors;
    /**
     * The number of diffusion-weighted images in the gradient matrix.
     */
    private final int diffusionWeightedCount;
    /**
     * The direction of the phase encode direction in the MR slice images.
     */
    private final PhaseDirection phaseEncodeDirection;

    /**
     * The order to correct slice warping.
     */
    private final SliceCorrectionOrder sliceCorrectionOrder;

    /**
     * Whether to do motion correction as well as warp correction.
     */
    private final boolean motionCorrection;

    /**
     * The computed motion transforms, one per gradient vector.
     */
    private AffineTransform3D[] motionTransforms = null;

    /**
     * The maximum number of iterations of the Brent minimisation algorithm.
     */
    private final int maxIterations;

    /**
     * Factor by which to sub-sample.
     */
    private final int subSamplingFactor;

    /**
     * Threshold above which voxels of the unweighted image (or mean of unweighted images) will
     * be used for the parameter estimation process.
     */
    private final float threshold;

    /**
     * The DiffusionAnalysisFrame used for progress reports etc., or null.
     */
    private final DiffusionAnalysisFrame progressReporter;

    /**
     * Whether to be verbose.
     */
    final boolean verbose;

    /**
     * The average b=0 (unweighted) image.
     */
    private float[] unweightedMean;

    private BitSet sampleMask; // the mask used to sub-sample voxels from the volume

    /**
     * Instantiates a Worker.
     *
     * @param images                The images to be corrected.
     * @param numWeightings         The number of diffusion weightings in the images.
     * @param contiguousWeightings  Whether the weightings were stored contiguously.
     * @param gradientSpecFile      The gradient specification file.  If null, the image data is searched for
     *                              a gradient specification.
     * @param phaseEncodeDirection  The phase encoded direction in the MR images.
     * @param sliceCorrectionOrder  The order to correct slice warping.
     * @param motionCorrection      Whether to do motion correction as well as warp correction.
     * @param threshold             threshold on the unweighted image.
     * @param maxIterations         The maximum number of iterations of the Brent minimisation algorithm.
     * @param subSamplingFactor     Factor by which to sub-sample.
     * @param progressReporter      The DiffusionAnalysisFrame used for progress reports etc., or null.
     * @param verbose               Whether to be verbose.
     * @throws InvalidArgumentException if gradientSpecFile != null and the specification can't be read.
     */
    WarpCorrectionWorker(final ReadableImage[] images,
                         final Integer numWeightings,
                         final boolean contiguousWeightings,
                         final String gradientSpecFile,
                         final PhaseDirection phaseEncodeDirection,
                         SliceCorrectionOrder sliceCorrectionOrder,
                         final boolean motionCorrection,
                         final float threshold,
                         final int maxIterations,
                         final int subSamplingFactor,
                         final DiffusionAnalysisFrame progressReporter,
                         final boolean verbose)
            throws InvalidArgumentException {
        super(progressReporter, "WarpCorrection");

        this.gradientSpecFile = gradientSpecFile; // remember the gradient specification file name

        // check the gradient specification pre-requisites:
        if (gradientSpecFile == null) { // no separate gradient specification file
            // A single image gives no way to tell how many weightings it holds, so the count is
            // required. With several images it may be left null.
            if (numWeightings == null && images.length == 1) {
                // Without a progress reporter, the message names the command-line option to use.
                if (progressReporter == null) {
                    throw new InvalidArgumentException("the number of diffusion weightings must " +
                            "be specified using option -" +
                            WarpCorrection.N_CONTRASTS_OPTION.getOpt() +
                            ".");
                } else {
                    throw new InvalidArgumentException("the number of diffusion weightings must be specified");
                }
            }
            // check that the gradient vectors can be obtained from the input image:
            this.gradientSpec = new GradientSpec(images, numWeightings, contiguousWeightings);
            this.gradientVectors = this.gradientSpec.getGradVectors();
            if (this.gradientVectors == null) {
                throw new InvalidArgumentException("could not obtain the set of gradient vectors from the " +
                        "input image; specify using a gradient-specification XML file");
            }
        } else { // a separate gradient specification file
            // get the gradient vectors:
            try (final FileInputStream gradSpecIS = new FileInputStream(gradientSpecFile)) {
                this.gradientSpec = new GradientSpec(gradSpecIS);
                this.gradientVectors = this.gradientSpec.getGradVectors();
                if (this.gradientVectors == null) {
                    throw new InvalidArgumentException("gradient vectors are not defined in the " +
                            "gradient specification XML file");
                }
            } catch (FileNotFoundException fnfe) {
                throw new InvalidArgumentException("gradient specification file (" +
                        gradientSpecFile + ") not found");
            } catch (IOException ioe) {
                throw new InvalidArgumentException("couldn't read gradient vectors: " + ioe.getMessage());
            }
        }
        // A count given explicitly must match the number of gradient vectors, from whichever
        // source they came.
        if (numWeightings != null && numWeightings != this.gradientVectors.length) {
            throw new InvalidArgumentException("number of diffusion-weightings (" +
                    numWeightings +
                    ") does not match match the number " +
                    "of gradient vectors in the " +
                    "gradient specification file (" +
                    this.gradientVectors.length +
                    ")");
        }

        this.gradientCount = this.gradientVectors.length;
        this.phaseEncodeDirection = phaseEncodeDirection;
        this.threshold = threshold;
        this.maxIterations = maxIterations;
        // Factors below MIN_SUBSAMPLING_FACTOR are raised to it. Factors above
        // MAX_SUBSAMPLING_FACTOR are rejected.
        this.subSamplingFactor = (subSamplingFactor < MIN_SUBSAMPLING_FACTOR) ?
                MIN_SUBSAMPLING_FACTOR : subSamplingFactor;
        if (this.subSamplingFactor > MAX_SUBSAMPLING_FACTOR)
            throw new InvalidArgumentException("bad sub-sampling factor: maximum allowed is "
                    + MAX_SUBSAMPLING_FACTOR);
        this.progressReporter = progressReporter;
        this.verbose = verbose;
        this.contiguousWeightings = contiguousWeightings;

        // check some image properties
        {
            this.nCols = images[0].getNCols();
            this.nRows = images[0].getNRows();
            // This depends on gradientCount, so it must come after that field is assigned.
            this.numSlices = DiffusionFitterWorker.computeSliceCount(images, gradientCount, contiguousWeightings);
            float pixelSize;
            // A pixel size that is not set defaults to 1 mm, separately in each direction.
            try {
                pixelSize = images[0].getPixelXSize();
            } catch (ParameterNotSetException pnse) {
                pixelSize = 1f;
            }
            this.pixelXSize = pixelSize;

            try {
                pixelSize = images[0].getPixelYSize();
            } catch (ParameterNotSetException pnse) {
                pixelSize = 1f;
            }
            this.pixelYSize = pixelSize;

            try {
                pixelSize = images[0].getPixelZSize();
            } catch (ParameterNotSetException pnse) {
                pixelSize = 1f;
            }
            this.pixelZSize = pixelSize;

            // check that the correction order is sensible:
            if (numSlices < 2 && sliceCorrectionOrder != SliceCorrectionOrder.CONSTANT) {
                // With one slice only a constant correction is used, whatever order was asked for.
                sliceCorrectionOrder = SliceCorrectionOrder.CONSTANT;
                if (progressReporter != null)
                    progressReporter.showStatus("WARNING: single slice; setting slice correction order to " +
                            sliceCorrectionOrder.getDescription());
                else
                    System.err.println(this.getProgName() + ": WARNING: single slice; setting slice correction order to " +
                            sliceCorrectionOrder.getDescription());
            }
            // Quadratic slice correction needs at least 3 slices. With 2 slices it is reduced to
            // linear; the single-slice case above has already forced constant.
            if (numSlices < 3 && sliceCorrectionOrder == SliceCorrectionOrder.QUADRATIC) {
                sliceCorrectionOrder = SliceCorrectionOrder.LINEAR;
                if (progressReporter != null)
                    progressReporter.showStatus("WARNING: only 2 slices; setting slice correction order to " +
                            sliceCorrectionOrder.getDescription());
                else
                    System.err.println(this.getProgName() + ": WARNING: only 2 slices; setting slice" +
                            " correction order to " + sliceCorrectionOrder.getDescription());
            }
            this.sliceCorrectionOrder = sliceCorrectionOrder;

            this.motionCorrection = motionCorrection;

            this.images = images;

        }

        // compute the count of diffusion-weighted images:
        int dwCount = 0;
        for (final float[] gradientVector : this.gradientVectors) {
            if (isDiffusionWeighted(gradientVector))
                dwCount++;
        }
        this.diffusionWeightedCount = dwCount;
        int b0Count = this.gradientVectors.length - this.diffusionWeightedCount;

        // check that there is at least one diffusion-weighted image:
        if (diffusionWeightedCount <= 0)
            throw new InvalidArgumentException("no diffusion-weighted images were found");
        // Both kinds of image are required. The unweighted mean divides by the unweighted count,
        // and the intensity scaling uses a histogram of the weighted images.
        if (b0Count <= 0)
            throw new InvalidArgumentException("no non-diffusion-weighted images were found");

        // report to stdout
        if (verbose) {
            System.out.println(getProgName() + ": phase-encoded direction is " + phaseEncodeDirection + ".");
            System.out.println(getProgName() + ": warp correction " + sliceCorrectionOrder.getDescription() + ".");
            System.out.println(getProgName() + ": max. number of iterations=" + maxIterations + ".");
            System.out.println(getProgName() + ": pixel subsampling factor=" + this.subSamplingFactor + ".");
            System.out.println(getProgName() + ": number of unweighted images is " + b0Count + ".");
        }
    }

    /**
     * Warp-corrects the images, and writes them out as a set of images.
     * This method runs in a SwingWorker thread.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public ExitStatus doInBackground() {

        // Runs one step below normal priority, so that normal-priority threads take precedence.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        // open output images for the warp-corrected data:
        WritableImage[] warpCorrected = new WritableImage[images.length];
        String outputName;
        for (int l = 0; l < images.length; l++) {
            outputName = ImageName.addPrefix(images[l].getSuggestedFileName(), OUTPUT_PREFIX);
            try {
                warpCorrected[l] = ImageUtils.getWritableImage(this.images[l]);
                warpCorrected[l].setSuggestedFileName(outputName);
                warpCorrected[l].appendAuditInfo("Vendor", "Example_Imaging_Co");
                warpCorrected[l].appendAuditInfo("Class that created this image", this.getClass().getName());
                warpCorrected[l].appendAuditInfo("Build version", Build.getVersion());
                String sourceName = "<unknown>";
                if (this.images[l].getSuggestedFileName() != null) sourceName = this.images[l].getSuggestedFileName();
                warpCorrected[l].appendAuditInfo("Input image", sourceName);
                warpCorrected[l].appendAuditInfo("Contiguous weightings", Boolean.toString(this.contiguousWeightings));
                // Gradient vectors are numbered from 1 in the audit trail, and a null vector is
                // recorded as "<unset>".
                for (int c = 0; c < this.gradientVectors.length; c++)
                    warpCorrected[l].appendAuditInfo("Gradient vector " + Integer.toString(c + 1),
                            this.gradientVectors[c] == null ? "<unset>" : MatrixUtils2.formatFloatVector(this.gradientVectors[c]));
                warpCorrected[l].appendAuditInfo("Phase-encoded direction", this.phaseEncodeDirection.toString());
                warpCorrected[l].appendAuditInfo("Slice correction order", this.sliceCorrectionOrder.toString());
                warpCorrected[l].appendAuditInfo("Motion correction", Boolean.toString(this.motionCorrection));
                warpCorrected[l].appendAuditInfo("Threshold", Float.toString(this.threshold));
                warpCorrected[l].appendAuditInfo("Max. iterations", Integer.toString(this.maxIterations));
                warpCorrected[l].appendAuditInfo("Sub-sampling factor", Integer.toString(this.subSamplingFactor));
                warpCorrected[l].setSuggestedFileName(outputName);

            } catch (InvalidImageException e) {
                errorMessage = e.getMessage();
                return ExitStatus.IMAGE_WRITE_ERROR;
            } catch (java.io.IOException e) {
                errorMessage = e.getMessage();
                return ExitStatus.IMAGE_WRITE_ERROR;
            }
        }

        // read in the volume data (each volume is one image):
        final int sliceLen = this.nCols * this.nRows;
        // There is one flat array per gradient vector, and slice s occupies [s*sliceLen,
        // (s+1)*sliceLen). For example, 30 vectors of 128 x 128 x 20 floats take about 39 MB, and
        // correction later holds a second copy of the same size.
        final float[][] volume = new float[this.gradientCount][sliceLen * this.numSlices];
        Twiddler twiddler = null;
        if (verbose) {
            System.out.print(getProgName() + ": reading images ");
            twiddler = new Twiddler();
        }
        for (int slice = 0; slice < this.numSlices; slice++) {
            if (progressReporter != null)
                progressReporter.showStatus("reading slice " + Integer.toString(slice+1));
            try {
                for (int l = 0; l < this.gradientCount; l++) { // for each gradient vector
                    float[] slicePix = (float[])
                            MultiContrastAnalysisFrame.getSlicePix(slice,
                                    l,
                                    this.images,
                                    this.contiguousWeightings,
                                    this.numSlices,
                                    (MaskBitSet) null,
                                    "diffusion weighting",
                                    true);
                    // Each slice is copied into its place in that gradient's volume, so the reads
                    // may come in any slice order.
                    System.arraycopy(slicePix,
                            0,
                            volume[l],
                            slice * sliceLen,
                            sliceLen);
                    if (twiddler != null)
                        twiddler.twiddle();
                }
            } catch (InvalidArgumentException | InvalidImageException e) {
                this.errorMessage = e.getMessage();
                return ExitStatus.INVALID_IMAGE_ERROR;
            }
        }
        // The inputs are closed once all their pixels are in memory; the output images were
        // already created from them above. Failures while closing are ignored.
        for (int l = 0; l < this.images.length; l++)
            try {
                this.images[l].close();
            } catch (IOException | InvalidImageException ignored) {
            }
        if (twiddler != null)
            twiddler.done();

        // compute the mean unweighted image:
        this.unweightedMean = new float[volume[0].length];
        float unweightedMax;
        float dwMax;
        try {
            Histogram dw = null;
            for (int l = 0; l < this.gradientVectors.length; l++) {
                if (!isDiffusionWeighted(this.gradientVectors[l])) { // b=0 image, or no gradient vector information
                    for (int i = 0; i < this.unweightedMean.length; i++)
                        this.unweightedMean[i] += volume[l][i];
                } else { // diffusion-weighted image
                    if (dw == null)
                        dw = new Histogram(volume[l], PixelDataType.FLOAT);
                    else
                        dw.addValues(volume[l],
                                0,
                                volume[l].length,
                                PixelDataType.FLOAT,
                                (ComplexMode) null);
                }
            }

            // divide by the number of b=0 images:
            int b0count = this.gradientVectors.length - this.diffusionWeightedCount;
            // b0count is at least 1, because the constructor rejects sets with no unweighted
            // vector, so this never divides by zero.
            for (int i = 0; i < this.unweightedMean.length; i++)
                this.unweightedMean[i] /= (float) b0count;

            Histogram unweighted = new Histogram(this.unweightedMean, PixelDataType.FLOAT);
            // The unweighted value is read from the cumulative histogram at 0.99, not from its
            // maximum. The weighted value uses the histogram maximum.
            unweightedMax = (float) unweighted.getCumulativeIntensity(0.99f, true);
            // dw is never null here. The constructor requires at least one nonzero gradient
            // vector, and each such vector adds its volume to dw.
            dwMax = (float) dw.getHistoMax();

        } catch (InvalidImageException e) {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }

        if (verbose) {
            System.out.println(getProgName() + ": max. intensity bin for (average) unweighted image is " + unweightedMax);
            System.out.println(getProgName() + ": max. intensity bin for diffusion-weighted images is " + dwMax);
        }

        // set up a mask for sub-sampling the voxels:
        this.sampleMask = new BitSet(volume[0].length);
        // Voxels are kept where the mean unweighted image is at or above the threshold. A
        // threshold of 0 or less keeps every voxel.
        if (threshold > 0F) { // set the sample mask > threshold:
            for (int i = 0; i < volume[0].length; i++)
                if (this.unweightedMean[i] >= this.threshold)
                    this.sampleMask.set(i);
        } else { // just set all the bits:
            this.sampleMask.set();
        }
        // The fixed seed gives the same sub-sampling mask, and so the same fitted warp, on every
        // run with the same input.
        Random generator = new Random(1L); // fixed seed
        int sampleCardinality = this.sampleMask.cardinality();
        // The minimum is enforced only when a threshold was given. With no threshold every voxel
        // is kept, however few there are.
        if (sampleCardinality < MIN_SAMPLE_COUNT && threshold > 0F) {
            this.errorMessage = "threshold too high: not enough pixels above threshold (" +
                    sampleCardinality +
                    "; min. allowed=" +
                    MIN_SAMPLE_COUNT +
                    ")";
            return ExitStatus.INVALID_ARGUMENT;
        }
        if (verbose && this.subSamplingFactor > 1)
            System.out.print(getProgName() + ": sub-sampling ...");
        // Random voxels are dropped from the mask until at most 1/subSamplingFactor of the volume
        // remains, but never fewer than MIN_SAMPLE_COUNT. For example, 128 x 128 x 20 = 327680
        // voxels with factor 4 keeps 81920 voxels. With factor 1 the loop never runs. Drawing an
        // index that is already clear uses an iteration without changing the count.
        while (sampleCardinality > volume[0].length / this.subSamplingFactor &&
                sampleCardinality > MIN_SAMPLE_COUNT) {
            int index = generator.nextInt(volume[0].length);
            if (this.sampleMask.get(index)) {
                this.sampleMask.clear(index);
                sampleCardinality--;
            }
        }
        if (verbose && this.subSamplingFactor > 1)
            System.out.println(" done.");

        // estimate warp-fields:
        if (progressReporter != null)
            progressReporter.showStatus("estimating warps ...");
        try {

            // correct for warps and motion:
            final float[][] correctedVolume = correctWarps(volume,
                    unweightedMax,
                    dwMax,
                    maxIterations);

            // write out warp-corrected images
            float[] slicePix = new float[sliceLen];
            if (verbose) {
                System.out.print(getProgName() + ": writing corrected images ");
                twiddler = new Twiddler();
            }
            for (int sliceNo = 0; sliceNo < this.numSlices; sliceNo++) {
                if (progressReporter != null)
                    checkCancelled("Writing slice " + Integer.toString(sliceNo+1));
                for (int g = 0; g < this.gradientCount; g++) {
                    System.arraycopy(correctedVolume[g],
                            sliceNo * sliceLen,
                            slicePix,
                            0,
                            sliceLen);
                    MultiContrastAnalysisFrame.putSlicePix(slicePix,
                            sliceNo,
                            g,
                            warpCorrected,
                            contiguousWeightings,
                            this.numSlices,
                            "diffusion weighting");
                    if (twiddler != null)
                        twiddler.twiddle();
                }
            }
            if (twiddler != null)
                twiddler.done();

            // motionTransforms is set only when correctWarps ran motion correction. Only in that
            // case are the gradient vectors rotated and written again.
            if (motionTransforms != null) { // we were correcting for motion

                // update the gradient vectors in the image header:
                this.gradientSpec.applyMotionTransforms(motionTransforms);

                // write the updated gradient vectors:
                if (this.gradientSpecFile != null) { // write them to a separate file
                    // The updated specification goes to a file named with the output prefix, not
                    // back to gradientSpecFile.
                    final String outFileName = ImageName.addPrefix(this.gradientSpecFile,
                            OUTPUT_PREFIX);
                    final File newSpecFile = new File(outFileName);
                    try (final FileOutputStream gradSpecOS = new FileOutputStream(newSpecFile)) {

                        this.gradientSpec.writeTo(gradSpecOS); // write gradient specification to file
                        try {
                            // Permission failures are ignored. Files.setPosixFilePermissions
                            // throws UnsupportedOperationException on file systems without POSIX
                            // permissions.
                            Files.setPosixFilePermissions(newSpecFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                        } catch (Exception ignored) {
                        }

                        if (verbose)
                            System.out.println(getProgName() +
                                    ": wrote " +
                                    " motion-corrected gradient specification to " +
                                    outFileName +
                                    ".");
                    } catch (IOException ioe) {
                        throw new InvalidArgumentException("could not write motion-corrected gradient " +
                                "specification file " +
                                this.gradientSpecFile);
                    }
                } else { // write them to the output images
                    // Without a specification file the vectors go into the headers of the output
                    // images. These reach disk when the images are written in the finally block.
                    this.gradientSpec.writeToImages(warpCorrected, this.contiguousWeightings);
                }
            }
        } catch (InvalidArgumentException iae) {
            this.errorMessage = iae.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        } catch (NotFittedException nfe) {
            this.errorMessage = nfe.getMessage();
            return ExitStatus.NUMERICAL_ERROR;
        } catch (CancelledException ce) {
            // A user cancel is not shown as an error in done().
            this.cancel(false);
            return ExitStatus.CANCELLED_BY_USER;
        } catch (OutOfMemoryError oome) {
            errorMessage = "not enough memory - contact support for information about " +
                    "how to increase the amount of memory available to Jim";
            oome.printStackTrace();
            return ExitStatus.OUT_OF_MEMORY;
        } catch (Throwable t) {
            // Any other failure is sent to the error console and returned as an internal error, so
            // the worker still ends with an exit status.
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        } finally {
            // write and close the output images
            try {
                // This runs on every exit from the try, including error and cancel returns, so the
                // output images are written and closed whenever reading succeeded. Failures while
                // writing or closing are ignored. The earlier returns, before the try, do not
                // reach this.
                for (int l = 0; l < warpCorrected.length; l++) {
                    warpCorrected[l].write(warpCorrected[l].getSuggestedFileName());
                    warpCorrected[l].close();
                }
            } catch (InvalidImageException iie) {
            } catch (IOException ioe) {
            }
        }

        return ExitStatus.NORMAL;
    }

    @Override
    public void done() {
        if (this.progressReporter != null) {
            this.progressReporter.showStatus("warp correction done");
            progressReporter.readyCursors();
        }
        super.done();
        // An error is shown only if the worker was not cancelled and a progress reporter exists.
        if (!this.isCancelled() && this.errorMessage != null) {
            if (this.progressReporter != null) {
                this.progressReporter.showStatus(this.errorMessage);
                this.progressReporter.showError(this.errorMessage);
            }
        }
    }

    /**
     * Computes the motion and diffusion weighted parameters, and produces warp-corrected images.
     *
     * @param volume        a volume set containing each volume as a separate image.
     * @param unweightedMax The reference intensity of the mean unweighted image.
     * @param dwMax         The maximum intensity bin of the diffusion-weighted images.
     * @param maxIterations The maximum number of iterations of the Brent minimisation algorithm.
     * @return a volume set of the warp-corrected images.
     */
    private float[][] correctWarps(final float[][] volume,
                                   final float unweightedMax,
                                   final float dwMax,
                                   final int maxIterations)
            throws NotFittedException, CancelledException, InvalidArgumentException {

        // estimate the various warp fields required:
        float[][] correctedVolume = estimateWarpFields(volume,
                unweightedMax,
                dwMax,
                maxIterations);

        // estimate motion, and correct for it
        if (this.motionCorrection) {

            // estimate motion
            this.motionTransforms = estimateMotion(correctedVolume,
                    this.nCols,
                    this.nRows,
                    this.pixelXSize,
                    this.pixelYSize);

            // apply motion correction to the warp-corrected volume
            for (int l = 0; l < this.gradientVectors.length; l++)
                correctedVolume[l] = applyWarp(correctedVolume[l],
                        this.nCols,
                        this.nRows,
                        this.numSlices,
                        this.motionTransforms[l]);
        }

        // Warps are removed first. Then, only when motion correction is on, each volume is
        // resampled by its own motion transform. motionTransforms is therefore still null while
        // the warps are being estimated.
        return correctedVolume;
    }

    /**
     * Estimate the warp parameters for the warp field, and correct the volume.
     *
     * @param volume        a volume set containing each volume as a separate image.
     * @param unweightedMax The reference intensity of the mean unweighted image.
     * @param dwMax         The maximum intensity bin of the diffusion-weighted images.
     * @param maxIterations Maximum number of iterations of the Brent minimisation algorithm.
     * @return a corrected volume set.
     */
    private float[][] estimateWarpFields(final float[][] volume,
                                         final float unweightedMax,
                                         final float dwMax,
                                         final int maxIterations)
            throws NotFittedException, CancelledException, InvalidArgumentException {

        // create the set of warp parameters, and set their initial steps:
        final int nParams = 9 * this.sliceCorrectionOrder.getParamCount();
        // The minimiser starts from all-zero parameters. There are 9 parameters for each term of
        // the slice correction order; main, for example, uses 9 with SliceCorrectionOrder.CONSTANT.
        float[] params = new float[nParams];
        float[] steps = new float[nParams];
        // default step for all parameters:
        Arrays.fill(steps, 0.001F);
        // the first three parameters of each set of 9 get a larger step:
        for (int k = 0; k < sliceCorrectionOrder.getParamCount(); k++) {
            // The first three parameters of each group of 9 get a step of 1 instead of 0.001. The
            // minimiser therefore starts by moving them a thousand times further than the others.
            steps[k * 9] = 1F;
            steps[k * 9 + 1] = 1F;
            steps[k * 9 + 2] = 1F;
        }

        if (verbose) System.out.println(getProgName() + ": estimating warps ...");
        if (progressReporter != null)
            indeterminateMonitor = new IndeterminateProgressMonitor(this.progressReporter,
                    "Estimating warps",
                    "Warp correction");
        try {

        // create the similarity function, and fit it:
        final WarpSimilarityFunction similarityFunction =
                new WarpSimilarityFunction(this,
                        volume,
                        this.unweightedMean,
                        unweightedMax,
                        dwMax,
                        this.nCols,
                        this.nRows,
                        this.numSlices,
                        this.diffusionWeightedCount,
                        this.sampleMask,
                        this.phaseEncodeDirection,
                        this.sliceCorrectionOrder,
                        this.progressReporter,
                        this.motionTransforms);
        // The similarity function and the transformer below receive this.motionTransforms. When
        // called from correctWarps this is still null, because motion is estimated only after the
        // warps.
        BrentMinimiser minimiser =
                new BrentMinimiser(similarityFunction,
                        params,
                        steps,
                        REGISTRATION_TOLERANCE,
                        maxIterations,
                        this,
                        false);
        // The fitted parameters replace the starting ones and are used to warp every volume below,
        // weighted or not.
        params = minimiser.minimise();
        if (verbose) {
            System.out.println(getProgName() + ": number of evaluations=" +
                    similarityFunction.evalCount + ".");
        }

        // now warp-correct each image:
        final ImageTransformer transformer = new ImageTransformer(this.nCols,
                this.nRows,
                this.numSlices,
                this.pixelXSize,
                this.pixelYSize,
                this.pixelZSize,
                this.phaseEncodeDirection,
                this.sliceCorrectionOrder,
                this.motionTransforms);
        // correctedArray is a second full copy of the data, one volume per gradient vector, held
        // alongside the input volumes.
        final int sliceVolSize = this.nCols * this.nRows * this.numSlices;
        float[][] correctedArray = new float[this.gradientVectors.length][sliceVolSize];
        for (int l = 0; l < this.gradientVectors.length; l++) {
            // a null vector (no gradient direction) counts as unweighted, as in isDiffusionWeighted,
            // so its volume is not warped
            float[] gradientVector = this.gradientVectors[l] != null ? this.gradientVectors[l] : new float[3];

            // Every volume uses the same fitted parameters but its own gradient vector and index,
            // so the correction applied differs between weightings.
            transformer.warpVolume(volume[l],
                    this.nCols,
                    this.nRows,
                    gradientVector,
                    l,
                    params,
                    correctedArray[l]);
        }

        return correctedArray;
        } finally {
            if (indeterminateMonitor != null)
                indeterminateMonitor.close();
        }
    }

    /**
     * Estimates the rigid motion between multi-contrast images.
     *
     * @param volume      a volume set containing each volume (c.f. contrast) as a separate image.
     * @param nCols       the number of columns in the images.
     * @param nRows       the number of rows in the images.
     * @param pixelXSize  the fastest pixel size in the images (mm).
     * @param pixelYSize  the next-fastest pixel size in the images (mm).
     * @return the computed 3-D affine transforms.
     * @throws InvalidArgumentException if the registration could not complete successfully.
     */
    private AffineTransform3D[] estimateMotion(final float[][] volume,
                                               final int nCols,
                                               final int nRows,
                                               final float pixelXSize,
                                               final float pixelYSize)
            throws InvalidArgumentException, NotFittedException, CancelledException {

        // Registering the unweighted images first gives the reference that every weighting,
        // weighted or not, is registered to.
        final ReadableImage referenceImage =
                registerUnweightedImages(volume,
                        nCols,
                        nRows,
                        pixelXSize,
                        pixelYSize);

        if (verbose)
            System.out.println(getProgName() + ": estimating motion.");

        if (progressReporter != null)
            indeterminateMonitor = new IndeterminateProgressMonitor(this.progressReporter,
                    "Estimating motion",
                    "Warp correction");
        final int sliceVolSize = nCols * nRows * this.numSlices;
        final int nContrasts = this.gradientVectors.length;
        try {
            RegisterWorker registerWorker;
            WritableImage gradientImage;
            ExitStatus result;
            final Float[] pixelSpacing = new Float[]{pixelXSize, pixelYSize, this.pixelZSize};
            // Voxels below half the Otsu threshold of the reference are left out of the
            // registration cost.
            final double binThreshold = (new Histogram(referenceImage.getPix(),
                    PixelDataType.FLOAT)).otsuThreshold() / 2.0;
            final MaskBitSet mask = new MaskBitSet(referenceImage, binThreshold);
            if (this.verbose) {
                System.out.println(getProgName() + ": non-DW threshold=" + binThreshold + ".");
                if (this.numSlices == 1)
                    System.out.printf("%6s%8s%8s%8s%n",
                            "Image",
                            "Tx",
                            "Ty",
                            "Rz");
                else
                    System.out.printf("%6s%8s%8s%8s%8s%8s%8s%n",
                            "Image",
                            "Tx",
                            "Ty",
                            "Tz",
                            "Rx",
                            "Ry",
                            "Rz");
            }
            // There is one transform per gradient vector, unweighted ones included. Index c here
            // is the same volume index that correctWarps uses to apply them.
            AffineTransform3D[] transforms = new AffineTransform3D[nContrasts];
            for (int c = 0; c < nContrasts; c++) {
                if (this.progressReporter != null) {
                    checkCancelled("Estimating motion " + (c + 1) + "/" + nContrasts);
                    this.progressReporter.showStatus("registering weighting " + (c + 1));
                }
                gradientImage = new NIFTIImage((short) nCols,
                        (short) nRows,
                        this.numSlices,
                        (short) 1,
                        ANZPixFormat.FLOAT);
                gradientImage.setPixelSpacing(pixelSpacing);
                gradientImage.putPix(volume[c], true);
                CostFunction costFunction = CostFunction.MUTUAL_INFO;
                // Unweighted volumes share the contrast of the unweighted reference, so they are
                // registered by RMS difference. Diffusion-weighted volumes differ in contrast from
                // it and use mutual information.
                if (!isDiffusionWeighted(this.gradientVectors[c]))
                    costFunction = CostFunction.RMS_DIFF;
                registerWorker = new RegisterWorker(referenceImage,
                        gradientImage,
                        new TransformParams("TR"),
                        false,
                        false,
                        mask,
                        costFunction,
                        REGISTRATION_TOLERANCE,
                        InterpolationType.LINEAR,
                        true,
                        false,
                        false,
                        (AffineTransform3D) null,
                        1.0f,
                        false,
                        (ImageOrganiserFrame) null,
                        this,
                        false);
                registerWorker.execute();
                try {
                    checkCancelled();
                    // Each weighting is registered and awaited in turn, unlike the unweighted
                    // images, which are registered concurrently. NORMAL, and any status not
                    // listed, falls through to reading the transform.
                    result = registerWorker.get();
                    switch (result) {
                        // errors:
                        case INVALID_ARGUMENT:
                        case INVALID_IMAGE_ERROR:
                        case IO_ERROR:
                        case INTERNAL_ERROR:
                            throw new InvalidArgumentException(registerWorker.errorMessage);
                        case NUMERICAL_ERROR:
                        case NON_SPECIFIC_ERROR:
                            throw new NotFittedException(registerWorker.errorMessage);
                        case OUT_OF_MEMORY:
                            throw new OutOfMemoryError("out of memory");
                        case CANCELLED_BY_USER:
                            throw new CancelledException("cancelled");
                    }
                    transforms[c] = registerWorker.getTransform();

                    if (this.verbose) {
                        Vector3d trans = new Vector3d();
                        Matrix3d m = new Matrix3d();
                        transforms[c].get(m, trans);
                        Vector3d ay = new Vector3d(0, 1, 0);
                        m.transform(ay);
                        // Rotations are given in degrees, taken from where the rotated axes land.
                        // rx uses the y axis in the y-z plane, ry the z axis in the z-x plane, and
                        // rz the x axis in the x-y plane. For a 90 degree turn about z, the x axis
                        // maps to (0, 1, 0) and rz = atan2(1, 0) = 90. With a single slice only
                        // Tx, Ty and Rz are printed.
                        double rx = Math.atan2(ay.z, ay.y) * 180 / Math.PI;
                        Vector3d az = new Vector3d(0, 0, 1);
                        m.transform(az);
                        double ry = Math.atan2(az.x, az.z) * 180 / Math.PI;
                        Vector3d ax = new Vector3d(1, 0, 0);
                        m.transform(ax);
                        double rz = Math.atan2(ax.y, ax.x) * 180 / Math.PI;
                        if (this.numSlices == 1)                    
                            System.out.printf("%6d %+7.4f %+7.4f %+7.4f%n",
                                    c + 1,
                                    trans.x,
                                    trans.y,
                                    rz);
                        else
                            System.out.printf("%6d %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f%n",
                                    c + 1,
                                    trans.x,
                                    trans.y,
                                    trans.z,
                                    rx,
                                    ry,
                                    rz);
                    }
                } catch (CancellationException ce) {
                    throw new CancelledException("cancelled");
                } catch (InterruptedException ie) {
                    throw new CancelledException("cancelled");
                } catch (ExecutionException ee) {
                    // A failure inside the registration is reported as a cancellation, not as a
                    // fitting error.
                    throw new CancelledException("cancelled");
                }
            }
            if (this.verbose)
                System.out.println(getProgName() + ": motion estimation done.");
            return transforms;
        } catch (InvalidImageException iie) {
            throw new InvalidArgumentException(iie.getMessage());
        } catch (IOException ioe) {
            throw new InvalidArgumentException(ioe.getMessage());
        } finally {
            if (indeterminateMonitor != null)
                indeterminateMonitor.close();
        }

    }

    /**
     * Registers the unweighted images.
     *
     * @param volume     a volume set containing each volume (c.f. contrast) as a separate image.
     * @param nCols      the number of columns in the images.
     * @param nRows      the number of rows in the images.
     * @param pixelXSize the fastest pixel size in the images (mm).
     * @param pixelYSize the next fastest pixel size in the images (mm).
     * @return the mean of the unweighted images.
     * @throws InvalidArgumentException if the registration could not complete successfully.
     */
    private ReadableImage registerUnweightedImages(final float[][] volume,
                                                   final int nCols,
                                                   final int nRows,
                                                   final float pixelXSize,
                                                   final float pixelYSize)
            throws InvalidArgumentException, NotFittedException, CancelledException {

        if (this.verbose)
            System.out.println(getProgName() + ": registering unweighted images ...");

        if (this.progressReporter != null)
            indeterminateMonitor = new IndeterminateProgressMonitor(this.progressReporter,
                    "Estimating motion",
                    "Warp correction");
        try {

            // This is at least 1, since the constructor rejects sets with no unweighted image.
            int nB0Images = this.gradientVectors.length - this.diffusionWeightedCount;
            WritableImage referenceImage = new NIFTIImage((short) nCols,
                    (short) nRows,
                    this.numSlices,
                    (short) 1,
                    ANZPixFormat.FLOAT);
            referenceImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, this.pixelZSize});
            int sliceVolSize = nCols * nRows * this.numSlices;

            // make the initial reference at the mean of the unweighted images:
            float[] mean = new float[sliceVolSize];
            // The first reference is the plain mean of the unregistered unweighted images. i
            // advances with every d, so volume[i] is the same volume as volume[d].
            for (int d = 0, i = 0; d < this.gradientVectors.length; d++) {
                if (!isDiffusionWeighted(this.gradientVectors[d])) {
                    for (int k = 0; k < mean.length; k++)
                        mean[k] += volume[i][k];
                }
                i++;
            }
            for (int k = 0; k < mean.length; k++)
                mean[k] /= (float) nB0Images;
            referenceImage.putPix(mean, true);

            // set up for registration with RMS difference between images:
            final double binThreshold = (new Histogram(mean, PixelDataType.FLOAT)).otsuThreshold() / 2.0;
            // The same half-Otsu rule masks the initial mean reference for every unweighted
            // registration.
            final MaskBitSet mask = new MaskBitSet(referenceImage, binThreshold);
            if (this.verbose) {
                System.out.println(getProgName() + ": non-DW threshold=" + binThreshold + ".");
                if (this.numSlices == 1)
                    System.out.printf("%6s%8s%8s%8s%n",
                        "Image",
                        "Tx",
                        "Ty",
                        "Rz");
                else
                    System.out.printf("%6s%8s%8s%8s%8s%8s%8s%n",
                        "Image",
                        "Tx",
                        "Ty",
                        "Tz",
                        "Rx",
                        "Ry",
                        "Rz");
            }

            // initialise the mean for the second mean computation, after registration:
            Arrays.fill(mean, (float) 0);

            // submit all the registration jobs:
            RegisterWorker[] registerWorker = new RegisterWorker[nB0Images];
            // The mean was zeroed above, so it now sums the registered unweighted images instead
            // of the raw ones. The index i counts only unweighted images, so registerWorker holds
            // exactly nB0Images entries.
            for (int d = 0, i = 0; d < this.gradientVectors.length; d++) {
                if (!isDiffusionWeighted(this.gradientVectors[d])) {
                    WritableImage origImage = new NIFTIImage((short) nCols,
                            (short) nRows,
                            this.numSlices,
                            (short) 1,
                            ANZPixFormat.FLOAT);
                    origImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, this.pixelZSize});

                    origImage.putPix(volume[d], true);
                    registerWorker[i] = new RegisterWorker(referenceImage,
                            origImage,
                            new TransformParams("TR"),
                            false,
                            false,
                            mask,
                            CostFunction.RMS_DIFF,
                            REGISTRATION_TOLERANCE,
                            InterpolationType.LINEAR,
                            true,
                            false,
                            false,
                            (AffineTransform3D) null,
                            1.0f,
                            false,
                            (ImageOrganiserFrame) null,
                            this,
                            false);
                    // Each registration is started here and not awaited, so all unweighted images
                    // are registered in parallel. The results are gathered in submission order
                    // below.
                    registerWorker[i].execute();
                    i++;
                }
            }

            // collect the results:
            ExitStatus result;
            for (int l = 0; l < nB0Images; l++) {
                try {
                    if (this.progressReporter != null)
                        this.progressReporter.showStatus("registering unweighted image " + (l + 1));
                    checkCancelled();
                    // A cancel is checked before waiting on each worker. Workers are awaited in
                    // the order they were started, not the order they finish.
                    result = registerWorker[l].get();
                    switch (result) {
                        // errors:
                        case INVALID_ARGUMENT:
                        case INVALID_IMAGE_ERROR:
                        case IO_ERROR:
                        case INTERNAL_ERROR:
                            throw new InvalidArgumentException(registerWorker[l].errorMessage);
                        case NUMERICAL_ERROR:
                        case NON_SPECIFIC_ERROR:
                            throw new NotFittedException(registerWorker[l].errorMessage);
                        case OUT_OF_MEMORY:
                            throw new OutOfMemoryError("out of memory");
                        case CANCELLED_BY_USER:
                            throw new CancelledException("cancelled");
                    }
                } catch (CancellationException ce) {
                    throw new CancelledException("cancelled");
                } catch (InterruptedException ie) {
                    throw new CancelledException("cancelled");
                } catch (ExecutionException ee) {
                    throw new CancelledException("cancelled");
                }
                // The registered pixels are read as float, matching the FLOAT images created
                // above.
                float[] regPix = (float[]) registerWorker[l].getRegisteredImage().getPix(true);
                for (int k = 0; k < mean.length; k++)
                    mean[k] += regPix[k];

                if (this.verbose) {
                    Vector3d trans = new Vector3d();
                    Matrix3d m = new Matrix3d();
                    registerWorker[l].getTransform().get(m, trans);
                    Vector3d ay = new Vector3d(0, 1, 0);
                    m.transform(ay);
                    double rx = Math.atan2(ay.z, ay.y) * 180 / Math.PI;
                    Vector3d az = new Vector3d(0, 0, 1);
                    m.transform(az);
                    double ry = Math.atan2(az.x, az.z) * 180 / Math.PI;
                    Vector3d ax = new Vector3d(1, 0, 0);
                    m.transform(ax);
                    double rz = Math.atan2(ax.y, ax.x) * 180 / Math.PI;
                    if (this.numSlices == 1)
                        System.out.printf("%6d %+7.4f %+7.4f %+7.4f%n",
                                (l + 1),
                                trans.x,
                                trans.y,
                                rz);
                    else
                        System.out.printf("%6d %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f %+7.4f%n",
                                (l + 1),
                                trans.x,
                                trans.y,
                                trans.z,
                                rx,
                                ry,
                                rz);
                }
            }
            for (int k = 0; k < mean.length; k++)
                mean[k] /= (float) nB0Images;
            // The shared reference is replaced only after every result has been collected. All the
            // unweighted-image registrations run at the same time against this same reference
            // image and mask.
            referenceImage.putPix(mean, true);

            if (this.verbose)
                System.out.println(getProgName() + ": registration of unweighted images done.");
            // The returned reference holds the mean of the registered unweighted images, not of
            // the raw ones. Every weighting is then registered to it when motion is estimated.
            return referenceImage;

        } catch (InvalidImageException iie) {
            throw new InvalidArgumentException(iie.getMessage());
        } catch (IOException ioe) {
            throw new InvalidArgumentException(ioe.getMessage());
        } finally {
            if (indeterminateMonitor != null)
                indeterminateMonitor.close();
        }
    }

    /**
     * Whether a gradient vector is diffusion-weighted.
     *
     * @param gradientVector the gradient vector.
     * @return true if the vector is not zero.
     */
    static boolean isDiffusionWeighted(final float[] gradientVector) {
        // A null vector counts as unweighted. Otherwise only an exact zero in all three components
        // does. A vector with any nonzero component, however small, is diffusion-weighted.
        return gradientVector != null &&
                (gradientVector[0] != 0f ||
                        gradientVector[1] != 0f ||
                        gradientVector[2] != 0f);
    }

    float[] applyWarp(final float[] pixels,
                      final int nCols,
                      final int nRows,
                      final int numSlices,
                      final AffineTransform3D motionTransform)
            throws InvalidArgumentException {

        try {
            // create a coordinate map from the inverse transform:
            final AffineTransform3D inversion = new AffineTransform3D(motionTransform);
            // The inverse is used so that the coordinate map gives, for each output voxel, the
            // position to sample in the input.
            inversion.invert();
            final float[] coordMap = inversion.transform(nCols,
                    nRows,
                    numSlices,
                    pixelXSize,
                    pixelYSize,
                    pixelZSize,
                    null);
            // get an interpolator:
            VolumeInterpolator interpolator = VolumeInterpolator.getInstance(pixels,
                    PixelDataType.FLOAT,
                    nCols,
                    nRows,
                    numSlices,
                    pixelXSize,
                    pixelYSize,
                    pixelZSize,
                    BoundaryCondition.FIXED,
                    0f,
                    InterpolationType.LINEAR);

            // Samples that fall outside the volume take the fixed value 0 set by the boundary
            // condition above.
            return interpolator.interpolate(coordMap, (float[]) null);
        } catch (InstantiationException e) {
            throw new InvalidArgumentException(e.getMessage());
        } catch (Throwable throwable) {
            // Any failure, including errors, is rethrown as InvalidArgumentException carrying only
            // its message.
            throw new InvalidArgumentException(throwable.getMessage());
        }
    }

    /**
     * A code testing method.
     *
     * @param args command line arguments: not used.
     */
    public static void main(final String[] args) {
        // create a block:
        final int nCols = 128;
        final int nRows = 128;
        final int nSlices = 20;
        final float[] pixels = new float[nCols * nRows * nSlices];
        final float[] corrected = new float[nCols * nRows * nSlices];
        // A cube of ones fills the middle half of each axis: slices 5 to 14, and rows and columns
        // 32 to 95. Everything else is zero.
        for (int s = nSlices / 4; s < 3 * nSlices / 4; s++) {
            for (int r = nRows / 4; r < 3 * nRows / 4; r++) {
                for (int c = nCols / 4; c < 3 * nCols / 4; c++) {
                    pixels[s * nRows * nCols + r * nCols + c] = 1f;
                }
            }
        }

        // apply slight warping:
        final float[] gradientVector = new float[]{0f, 1f, 0f};
        final int gradientCount = 1;
        // Every parameter is zero except index 7, so only that one term warps the cube.
        final float[] params = new float[]{0f, 0f, 0f, 0f, 0f, 0f, 0f, -0.55f, 0f};
        ImageTransformer transformer = new ImageTransformer(nCols,
                nRows,
                nSlices,
                1f,
                1f,
                1f,
                PhaseDirection.HORIZONTAL,
                SliceCorrectionOrder.CONSTANT,
                null);
        try {
            transformer.warpVolume(pixels, nCols, nRows, gradientVector, 0, params, corrected);
            try {
                // The dimensions are given in the order {nSlices, nCols, nRows}.
                try (UNCImage img = new UNCImage(UNCPixFormat.REAL, 3, new int[]{nSlices, nCols, nRows})) {
                    img.putPix(corrected, true);
                    // Any existing "temp" file is deleted before the result is written.
                    new File("temp").delete();
                    img.write("temp");
                }
            } catch (IOException | InvalidImageException e) {
                e.printStackTrace();
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        } catch (CancelledException e) {
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }


    }
}
