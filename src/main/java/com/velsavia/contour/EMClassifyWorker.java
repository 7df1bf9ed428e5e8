package com.velsavia.contour;

import com.lowagie.text.DocumentException;
import com.velsavia.apps.brainatrophy.BrainAtrophyWorker;
import com.velsavia.apps.brainatrophy.RegionStats;
import com.velsavia.apps.fuzzy.MaskSeededConnectWorker;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.particle.Connectivity;
import com.velsavia.distance.DistanceTransform;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.Image;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.IcbmLabel;
import com.velsavia.image.template.TissueNormaliser;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.MatrixUtils2;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.stream.IntStream;

import org.jogamp.vecmath.Point3i;

/**
 * Runs the whole classification as a background MonitorWorker; all per-voxel arrays are flat,
 * indexed as slice * slicePixelCount + row * cols + col, and are sized once in the constructor and
 * reused for every time point.
 */
public class EMClassifyWorker extends MonitorWorker
{

    /**
     * Key for the MRF weight parameter.
     */
    public static final String MRF_STRENGTH_KEY = "mrfStrength";
    /* Natural log of half - used for clipping extreme biases. */
    private static final float LOG_HALF = (float) Math.log(0.5d);
    /**
     * Tissue indices, used as the first index of tissuePriors, tissueWeights, means and
     * covariances and the second index of tissueProbabilities; tissueName maps 0, 1 and 2 to GM,
     * WM and CSF, so these values and that switch must stay in step.
     */
    static final int GM_CLASS = 0;
    static final int WM_CLASS = 1;
    static final int CSF_CLASS = 2;
    static final int OTHER_CLASS = 3;
    /**
     * Sizes every per-tissue array and bounds every tissue loop, so it must equal the number of
     * class indices above (0 to 3).
     */
    private final static int NUM_TISSUES = 4;
    private static final Color GRAY_COLOR = Color.GRAY;
    /**
     * Colour components used as per-tissue weights when calculateVolumes blends a voxel colour;
     * Color.GRAY gives 128 for each component, so a pure GM voxel is drawn mid-grey.
     */
    private static final int[] GRAY_RGB = new int[]{GRAY_COLOR.getRed(), GRAY_COLOR.getGreen(), GRAY_COLOR.getBlue()};
    private final static Color WHITE_COLOR = Color.WHITE;
    private static final int[] WHITE_RGB = new int[]{WHITE_COLOR.getRed(), WHITE_COLOR.getGreen(), WHITE_COLOR.getBlue()};
    private final static Color LIGHT_BLUE_COLOR = new Color(170, 221, 229);
    private static final int[] LIGHT_BLUE_RGB = new int[]{LIGHT_BLUE_COLOR.getRed(), LIGHT_BLUE_COLOR.getGreen(), LIGHT_BLUE_COLOR.getBlue()};
    /**
     * Pure red, blended in by lesion coverage, so a voxel fully inside a lesion ROI is drawn red
     * whatever its tissue priors.
     */
    private final static Color RED_COLOR = new Color(255, 0, 0);
    private static final int[] RED_RGB = new int[]{RED_COLOR.getRed(), RED_COLOR.getGreen(), RED_COLOR.getBlue()};
    /**
     * Number of classes we are trying to find. Fixed at 4.
     */
    private static final int CLASS_COUNT = 4;
    /* Maximum number of pixels to sample. */
    private static final int MAX_SAMPLE_PIXELS = 104857;
    /* Minimum number of E-M iterations to perform. */
    private static final int MIN_ITERATIONS = 10;
    /* The maximum number of E-M iterations to perform. */
    private static final int MAX_ITERATIONS = 150;
    private static final double DEFAULT_SIGMA_RANGE = 3;
    /**
     * Blur sigma applied in all three axes to the LV probability map in doInBackground, passed
     * alongside the pixel sizes to GaussianBlurFilter.
     */
    public static final float SMALL_BLUR_SIGMA = 5.0f;
    public static final float LARGE_BLUR_SIGMA = 10.0f;
    /**
     * The density cut-off, exp(-4.5).
     */
    private static final double DENSITY_CUTOFF = Math.exp(-4.5);
    /* If the relative change in log-likelihood is less than convergenceTolerance, we consider the classification converged.*/
    private static final double CONVERGENCE_TOLERANCE = 1.0E-4;
    /* Relative change in log-likelihood below which the tissue weights are updated during iteration. */
    private static final double LESION_TOLERANCE = 1.0E-3;
    /* A large value for initialising relative change in log likelihood. */
    private static final float LARGE_VALUE = 1.0E+9f;
    /**
     * Its nullness chooses between the GUI and command-line paths: a progress monitor and status
     * messages only with a frame, and the report written in done() with a frame but at the end of
     * doInBackground without one.
     */
    private final ImageOrganiserFrame organiserFrame;
    /**
     * Also sets the exponent of normConstant and whether any FLAIR arrays (channel 1 of
     * logIntensities and biasField) are read.
     */
    final int channelCount; // 1 for T1-w only, 2 for T1-w and FLAIR.
    final int timePointCount;
    final int cols;
    final int rows;
    final int slices;
    /**
     * Number of voxels per slice; with totalPixelCount it gives flat indices, e.g. a 256 x 256 x
     * 180 volume has 65536 per slice and 11796480 in all, and voxel (col 10, row 3, slice 2) sits
     * at 2 * 65536 + 3 * 256 + 10 = 131850.
     */
    final int slicePixelCount;
    final int totalPixelCount;
    /**
     * Voxel sizes from the first T1-w image, each falling back to 1.0 when the image does not have
     * it; they scale the MRF weights, the blur and distance transforms, and every volume in the
     * report.
     */
    final float pixelXSize;
    final float pixelYSize;
    final float pixelZSize;
    /**
     * Laid out [voxel][channel], the reverse of biasField and the other per-channel arrays;
     * refilled from the images at the start of each classifyTimePoint call.
     */
    final float[][] logIntensities;
    final float[][] tissuePriors;     // tissue, xyz pixel index
    /**
     * Kept for every time point rather than reused, because the Jacobian step in calculateVolumes
     * builds its GM mask from the probabilities of all time points at once.
     */
    final float[][][] tissueProbabilities; // time point, tissue, xyz pixel index
    /**
     * A value above zero turns the MRF on: it then creates the neighbour weight tables and
     * smoothedProbabilities, whose nullness later decides whether smoothing runs.
     */
    private final float mrfWeight;
    /**
     * Clamped to [0, 1] in the constructor and then blurred in place in doInBackground before any
     * time point is classified, so later tests such as lvProbability > 0.05 see the blurred map.
     */
    final float[] lvProbability;
    private final com.velsavia.apps.brainatrophy.LesionSegmentationType roiMode;
    private final RegionStats[] regionStats;
    private final float regionThreshold;
    private final ReadableImage referenceImage;
    /**
     * Per time point lesion coverage, each voxel in [0, 1]; non-null only in automatic lesion
     * mode. classifyTimePoint excludes voxels above 0.5, and segmentLesions writes soft
     * memberships into it before they are replaced by the rasterised ROIs.
     */
    private final float[][] roiMasks;
    /**
     * Not final because the constructor may replace a null array, and doInBackground fills in the
     * ROIs it finds for time points that had none.
     */
    private ROI[][] rois;
    /**
     * The Jacobian determinants from the non-linear registration, between successive time-points.
     */
    private final float[][] jacobians;
    /**
     * Tissue weights: [tissue index][xyz pixel index].
     */
    final float[][] tissueWeights;
    /**
     * The bias field.
     */
    float[][] biasField; // [channelCount][xyz pixel index]
    /* Gaussian distribution means for each tissue class: [tissue index][channel index].*/
    final double[][] means;
    /* Covariance matrices for each tissue class: [tissue index][channel index][channel index]. */
    final double[][][] covariances;
    /* Covariance matrix dets for each tissue class: [tissue index].*/
    private final double[] covarianceDeterminants;
    /* Inverse covariances for each tissue class: [tissue index][channel index][channel index]. */
    private final double[][][] inverseCovariances;
    /* Mask of the probable brain region. */
    private final BitSet brainMask;
    /* Mask of sampled voxels. */
    final BitSet sampleMask;
    /* Extended mask around the probable brain region. */
    final BitSet extendedBrainMask;
    /**
     * Voxels the EM steps use: classifyTimePoint rebuilds it from brainMask minus voxels whose
     * T1-w or FLAIR value is non-positive or non-finite and minus lesion voxels, and
     * segmentLesions clears further voxels it accepts as lesions.
     */
    final MaskBitSet voxelMask;
    private final ReadableImage[] t1Images;
    private final ReadableImage[] flairImages;
    /**
     * (2 pi) raised to the channel count, about 6.283 for one channel and 39.48 for two, the
     * constant under the square root in the Gaussian normaliser sqrt(normConstant * det).
     */
    private final double normConstant;
    /**
     * Receives progress updates and cancellation checks; it is this worker when the constructor
     * gets no worker, so a null worker is never stored.
     */
    private final MonitorWorker progressWorker;
    /**
     * Only affects the command-line path: there the PDF is written only when this is set, whereas
     * under a GUI the ReportGenerator is always asked for.
     */
    private final boolean createReport;
    private final String reportName;
    /**
     * Gates calculateVolumes and, through it, the class images and the report; without it no
     * report is written at all.
     */
    private final boolean calculateVolumes;
    private final String reportTitle;
    private final boolean verbose;
    /*
     * Neighbour weights for XY and Z directions. These will be proportional to the mrfWeight value.
     * The diagonals will be zero, and the rows and columns will all be the same.
     */
    private final float[][] neighbourWeightsXY;
    /**
     * Null exactly when the MRF is off; classifyTimePoint tests neighbourWeightsXY for null to
     * decide whether to smooth.
     */
    private final float[][] neighbourWeightsZ;
    /* Smoothed probabilities, for MRF processing. */
    private final float[][] smoothedProbabilities; // tissue index, xyz index
    /**
     * Human-readable result lines appended by calculateVolumes for each time point; printed to
     * standard output on the command line and passed to the report generator under a GUI.
     */
    final List<String> reportLines = new LinkedList<>();
    /**
     * Lesion volume arrays in ml, created only in automatic lesion mode; when they stay null,
     * addReportContent leaves out the three lesion rows.
     */
    float[] gmLesionVolumes;
    float[] wmLesionVolumes;
    float[] totalLesionVolumes;
    /**
     * Tissue volumes in ml per time point, computed as dominant-voxel counts times voxel volume
     * divided by 1000.
     */
    float[] gmVolumes;
    float[] wmVolumes;
    float[] csfVolumes;
    /**
     * Percentage change terms of the Jacobian integration method, one per pair of consecutive time
     * points; set only when the last time point's volumes are calculated, and null otherwise.
     */
    float[] jacobianChanges;
    /**
     * Per time point ratios from ContentRatios, read as GM, WM and total load at indices 0, 1 and
     * 2; only allocated in automatic lesion mode.
     */
    private float[][] lesionLoads = null;
    /**
     * Colour class image per time point; after writing, calculateVolumes may replace it with a
     * cropped 12-slice version for the report, and writeReport closes them.
     */
    WritableImage[] classImages = null;
    /**
     * Parameters of the two logistic weights in segmentLesions: the one on distanceToWM is 0.9 *
     * sigmoid(d - 5) + 0.1, ranging 0.1 to 1.0, and the one on distanceToCSF is sigmoid(d - 2) +
     * 0; at distances 5 and 2 the product is 0.55 * 0.5 = 0.275.
     */
    private final static double T1_SIGMOID_CENTRE = 5.0d;
    private final static double T1_SIGMOID_FLOOR = 0.1d;
    private final static double FLAIR_SIGMOID_CENTRE = 2.0d;
    private final static double FLAIR_SIGMOID_OFFSET = 0.0d;

    /**
     * Constructor.
     *
     * @param organiserFrame    parent frame. May be null.
     * @param progName          program name.
     * @param t1Images          an array of input T1-w images. Must be specified.
     * @param flairImages       an array of input FLAIR images. May be null.
     * @param gmPrior           probabilistic GM mask, a FLOAT image matching the input images in size.
     * @param wmPrior           probabilistic WM mask, a FLOAT image matching the input images in size.
     * @param csfPrior          probabilistic CSF mask, a FLOAT image matching the input images in size.
     * @param lvPrior           probabilistic LV mask, a FLOAT image matching the input images in size.
     * @param referenceImage    the reference image, for region masks.
     * @param jacobianImages    non-linear registration deformation Jacobian determinant images. Used only for more than one time-point.
     * @param mrfWeight         the MRF strength
     * @param rois              an array of lesion ROIs. May be null.
     * @param lesionSegMode     controls whether the lesion segmentation uses the supplied lesion ROIs.
     * @param regionStats       region statistics.
     * @param regionThreshold   used to specify a typical lesion threshold.
     * @param reportRequested   report requested?
     * @param worker            progress monitor. May be null.
     * @param calculateVolumes  calculate volumes requested?
     * @param reportName        name of report file.
     * @param reportTitle       title of report.
     * @param verbose           If set to true, verbose output with progress is printed to System.out.
     * @throws InvalidImageException if there is a problem with the images.
     * @throws IOException if a prior image cannot be closed.
     */
    public EMClassifyWorker(final ImageOrganiserFrame organiserFrame,
                            final String progName,
                            final ReadableImage[] t1Images,
                            final ReadableImage[] flairImages,
                            final ReadableImage gmPrior,
                            final ReadableImage wmPrior,
                            final ReadableImage csfPrior,
                            final ReadableImage lvPrior,
                            final ReadableImage referenceImage,
                            final ReadableImage[] jacobianImages,
                            final float mrfWeight,
                            final ROI[][] rois,
                            final com.velsavia.apps.brainatrophy.LesionSegmentationType lesionSegMode,
                            final RegionStats[] regionStats,
                            final float regionThreshold,
                            final boolean reportRequested,
                            final MonitorWorker worker,
                            final boolean calculateVolumes,
                            final String reportName,
                            final String reportTitle,
                            final boolean verbose) throws InvalidImageException, InvalidArgumentException, IOException
    {
        // The checks below throw before any large array is allocated, so a bad input fails fast
        // without leaving half-built state in use.
        super(organiserFrame, progName);
        this.organiserFrame = organiserFrame;
        // Progress and cancellation always go through progressWorker, letting an outer worker
        // drive this one without a second monitor.
        this.progressWorker = worker == null ? this : worker;
        this.calculateVolumes = calculateVolumes;
        this.reportName = reportName;
        this.reportTitle = reportTitle;
        this.verbose = verbose;

        // The T1-w array must be non-null and non-empty, because the time-point count, the
        // dimensions and the voxel sizes are all read from it and from its first image.
        this.t1Images = t1Images;

        this.timePointCount = t1Images.length;

        // check number of images is valid
        for (ReadableImage t1Image : t1Images)
        {
            // Images with more than three dimensions are rejected, since every array is laid out
            // as a single 3-D volume per time point.
            if (t1Image.getNDim() > 3)
            {
                throw new InvalidImageException("cannot handle " + t1Image.getNDim() + "-dimensional T1-w images");
            }
        }

        // A null FLAIR array means a T1-w-only run with one channel; a non-null one must have
        // exactly one image per time point.
        this.flairImages = flairImages;
        if (flairImages != null)
        {
            if (flairImages.length != this.timePointCount)
            {
                throw new InvalidArgumentException("number of FLAIR images must be the same as the number of T1-w images");
            }
        }

        // check size of each three-dimensional slice in the image(s)
        if (flairImages == null)
        {
            this.channelCount = 1;
        }
        else
        {
            this.channelCount = 2;

            // check that the FLAIR image(s) are valid.
            for (ReadableImage flairImage : flairImages)
            {
                if (flairImage.getNDim() > 3)
                {
                    throw new InvalidImageException("cannot handle " + flairImage.getNDim() + "-dimensional FLAIR images");
                }
            }
        }
        // The normaliser grows with the channel count so that the two-channel densities stay
        // correctly scaled.
        this.normConstant = Math.pow(2.0d * Math.PI, this.channelCount);

        // remember rows and columns
        this.cols = t1Images[0].getNCols();
        this.rows = t1Images[0].getNRows();
        // The other T1-w images and the FLAIR images are not compared to these dimensions here;
        // the priors and Jacobians are checked against totalPixelCount below, and the FLAIR pixel
        // count in classifyTimePoint.
        this.slices = t1Images[0].getNSlices();
        this.slicePixelCount = this.cols * this.rows;
        // For example 256 columns, 256 rows and 180 slices give slicePixelCount 65536 and
        // totalPixelCount 11796480.
        this.totalPixelCount = this.slicePixelCount * this.slices;

        // copy the prior and probability pixels into floats
        final PixelDataType gmPixelType = gmPrior.getPresentationPixelDataType();
        // The four prior images must all be FLOAT; any other type is rejected rather than
        // converted.
        final PixelDataType wmPixelType = wmPrior.getPresentationPixelDataType();
        final PixelDataType csfPixelType = csfPrior.getPresentationPixelDataType();

        if (gmPixelType != PixelDataType.FLOAT)
        {
            throw new InvalidArgumentException("GM prior image does not have expected data type " +
                    PixelDataType.FLOAT + "; it is " + gmPixelType);
        }
        if (wmPixelType != PixelDataType.FLOAT)
        {
            throw new InvalidArgumentException("WM prior image does not have expected data type " +
                    PixelDataType.FLOAT + "; it is " + wmPixelType);
        }
        if (csfPixelType != PixelDataType.FLOAT)
        {
            throw new InvalidArgumentException("CSF prior image does not have expected data type " +
                    PixelDataType.FLOAT + "; it is " + csfPixelType);
        }

        final PixelDataType lvPixelType = lvPrior.getPresentationPixelDataType();
        if (lvPixelType != PixelDataType.FLOAT)
        {
            throw new InvalidArgumentException("LV probability image does not have expected data type " +
                    PixelDataType.FLOAT + "; it is " + lvPixelType);
        }

        this.referenceImage = referenceImage;

        // Pixels are fetched before the priors are closed, so the prior images must not be used by
        // the caller after construction.
        final Object gmPix = gmPrior.getPix(true);
        final Object wmPix = wmPrior.getPix(true);
        final Object csfPix = csfPrior.getPix(true);
        final Object lvPix = lvPrior.getPix(true);
        gmPrior.close();
        wmPrior.close();
        csfPrior.close();
        lvPrior.close();

        // Each prior must hold exactly totalPixelCount values; the first mismatch found, in the
        // order GM, WM, CSF, LV, is the one reported.
        if (gmPixelType.getNPixels(gmPix) != this.totalPixelCount)
        {
            throw new InvalidArgumentException("mismatch in number of pixels in GM prior; expected " +
                    this.totalPixelCount + ", got " + gmPixelType.getNPixels(gmPix));
        }
        else if (wmPixelType.getNPixels(wmPix) != this.totalPixelCount)
        {
            throw new InvalidArgumentException("mismatch in number of pixels in WM prior; expected " +
                    this.totalPixelCount + ", got " + wmPixelType.getNPixels(wmPix));
        }
        else if (csfPixelType.getNPixels(csfPix) != this.totalPixelCount)
        {
            throw new InvalidArgumentException("mismatch in number of pixels in CSF prior; expected " +
                    this.totalPixelCount + ", got " + csfPixelType.getNPixels(csfPix));
        }
        else if (lvPixelType.getNPixels(lvPix) != this.totalPixelCount)
        {
            throw new InvalidArgumentException("mismatch in number of pixels in LV probability; expected " +
                    this.totalPixelCount + ", got " + lvPixelType.getNPixels(lvPix));
        }

        // The OTHER prior is not supplied; it is derived per voxel as what the other three leave.
        this.tissuePriors = new float[NUM_TISSUES][];
        this.tissuePriors[GM_CLASS] = new float[this.totalPixelCount];
        this.tissuePriors[WM_CLASS] = new float[this.totalPixelCount];
        this.tissuePriors[CSF_CLASS] = new float[this.totalPixelCount];
        this.tissuePriors[OTHER_CLASS] = new float[this.totalPixelCount];
        this.lvProbability = new float[this.totalPixelCount];
        for (int x = 0; x < this.totalPixelCount; x++)
        {
            this.tissuePriors[GM_CLASS][x] = (float) gmPixelType.getDoubleValue(gmPix, x);
            this.tissuePriors[WM_CLASS][x] = (float) wmPixelType.getDoubleValue(wmPix, x);
            this.tissuePriors[CSF_CLASS][x] = (float) csfPixelType.getDoubleValue(csfPix, x);
            // OTHER takes the remainder before clamping; e.g. GM 0.5, WM 0.4, CSF 0.2 give -0.1,
            // which the clamp below turns to 0, so the four clamped priors can sum to more than 1
            // (here 1.1).
            this.tissuePriors[OTHER_CLASS][x] = 1.0f - this.tissuePriors[GM_CLASS][x] - this.tissuePriors[WM_CLASS][x] - this.tissuePriors[CSF_CLASS][x];
            for (int j = GM_CLASS; j <= OTHER_CLASS; j++)
            {
                // Clamps all four priors to [0, 1], because later sums and ratios, such as the
                // colour blend and the lesion GM/WM split, assume probabilities.
                this.tissuePriors[j][x] = (float) Math.min(Math.max(this.tissuePriors[j][x], 0.0d), 1.0d);    // fix to ranges expected
            }
            // The LV map is clamped the same way; it is blurred later, in doInBackground.
            this.lvProbability[x] = (float) Math.min(Math.max(lvPixelType.getDoubleValue(lvPix, x), 0.0d), 1.0d);
        }
        // Both masks are derived from the same GM, WM and CSF priors; the last argument selects
        // the ordinary brain mask (false) or the extended one (true).
        this.brainMask = BrainAtrophyWorker.createMaskFromPixels(this.tissuePriors[GM_CLASS],
                this.tissuePriors[WM_CLASS],
                this.tissuePriors[CSF_CLASS],
                this.cols,
                this.rows,
                this.slices,
                false);
        this.extendedBrainMask = BrainAtrophyWorker.createMaskFromPixels(this.tissuePriors[GM_CLASS],
                this.tissuePriors[WM_CLASS],
                this.tissuePriors[CSF_CLASS],
                this.cols,
                this.rows,
                this.slices,
                true);

        // Jacobians are needed only for the longitudinal GM change, so one image per consecutive
        // pair, timePointCount - 1 in all, is read when there is more than one time point.
        if (this.timePointCount > 1)
        {
            this.jacobians = new float[this.timePointCount - 1][this.totalPixelCount];
            for (int tp = 0; tp < this.timePointCount - 1; tp++)
            {
                // Jacobian images may be of any pixel type; each value is read as a double and
                // stored as a float.
                final PixelDataType jacobianPixelType = jacobianImages[tp].getPresentationPixelDataType();
                final Object jacobianPix = jacobianImages[tp].getPix(true);
                if (jacobianPixelType.getNPixels(jacobianPix) != this.totalPixelCount)
                {
                    throw new InvalidArgumentException("mismatch in number of pixels in Jacobian determinants image; expected " +
                            this.totalPixelCount + ", got " + jacobianPixelType.getNPixels(jacobianPix));
                }
                for (int x = 0; x < this.totalPixelCount; x++)
                {
                    this.jacobians[tp][x] = (float) jacobianPixelType.getDoubleValue(jacobianPix, x);
                }
            }
        }
        else
        {
            this.jacobians = null;
        }

        // establish the pixel size(s)
        float tempPixelSize = 1.0f;
        // A missing pixel size leaves 1.0, so volumes then come out in voxel units divided by 1000
        // rather than ml.
        try
        {
            tempPixelSize = t1Images[0].getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            // leave as 1.0
        }
        this.pixelXSize = tempPixelSize;

        tempPixelSize = 1.0f;
        try
        {
            tempPixelSize = t1Images[0].getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            // leave as 1.0
        }
        this.pixelYSize = tempPixelSize;

        tempPixelSize = 1.0f;
        try
        {
            tempPixelSize = t1Images[0].getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
            // leave as 1.0
        }
        this.pixelZSize = tempPixelSize;

        // Allocated once and reused for every time point and both classification passes.
        this.logIntensities = new float[this.totalPixelCount][this.channelCount];

        // Class means, covariances and their inverses are overwritten each iteration; they are not
        // reset between time points, so each time point starts from the previous fit.
        this.tissueProbabilities = new float[this.timePointCount][NUM_TISSUES][this.totalPixelCount];
        this.tissueWeights = new float[NUM_TISSUES][this.totalPixelCount];
        this.means = new double[NUM_TISSUES][this.channelCount];
        this.covariances = new double[NUM_TISSUES][this.channelCount][this.channelCount];
        this.covarianceDeterminants = new double[NUM_TISSUES];
        this.inverseCovariances = new double[NUM_TISSUES][this.channelCount][this.channelCount];
        this.createReport = reportRequested;
        this.mrfWeight = mrfWeight;
        // Off-diagonal weights scale inversely with voxel spacing; e.g. mrfWeight 0.3 with 1.0 x
        // 1.0 x 2.0 mm voxels gives 0.3 in plane and 0.15 across slices, while the diagonal stays
        // 0 so a class does not reinforce itself.
        if (mrfWeight > 0.0f)
        {
            this.neighbourWeightsXY = new float[NUM_TISSUES][NUM_TISSUES];
            this.neighbourWeightsZ = new float[NUM_TISSUES][NUM_TISSUES];
            for (int row = 0; row < NUM_TISSUES; row++)
            {
                for (int col = 0; col < NUM_TISSUES; col++)
                {
                    if (row == col)
                    {
                        // no self influence
                        this.neighbourWeightsXY[row][col] = 0.0f;
                        this.neighbourWeightsZ[row][col] = 0.0f;
                    }
                    else
                    {
                        // scale mrf_weight with voxel size
                        this.neighbourWeightsXY[row][col] = mrfWeight / ((this.pixelXSize + this.pixelYSize) / 2.0f);
                        this.neighbourWeightsZ[row][col] = mrfWeight / this.pixelZSize;
                    }
                }
            }
            // Output buffer of the MRF smoother, copied back into tissueProbabilities after each
            // smoothing; ParallelWeightThread uses its nullness to tell whether the MRF is on.
            this.smoothedProbabilities = new float[NUM_TISSUES][this.totalPixelCount];
        }
        else
        {
            /*
             * No MRF smoothing, so the neighbour weights and smoothed probabilities are not needed.
             */
            this.smoothedProbabilities = null;
            this.neighbourWeightsZ = null;
            this.neighbourWeightsXY = null;
        }
        // Only the AUTOMATIC mode changes behaviour in this class; any other mode skips lesion
        // segmentation and masks.
        this.roiMode = lesionSegMode;

        this.rois = rois;
        // In automatic mode a null ROI array becomes one with a null entry per time point, and a
        // null entry later means "find lesions automatically" for that time point.
        if (lesionSegMode == com.velsavia.apps.brainatrophy.LesionSegmentationType.AUTOMATIC)
        {
            if (this.rois == null)
            {
                this.rois = new ROI[this.timePointCount][];
            }

            this.roiMasks = new float[this.timePointCount][];
            for (int tp = 0; tp < this.timePointCount; tp++)
            {
                if (this.rois[tp] != null)
                {
                    try
                    {
                        // Supplied ROIs are rasterised up front, so classifyTimePoint can exclude
                        // their voxels from the first pass; a rasterisation failure is re-thrown
                        // as an InvalidArgumentException.
                        this.roiMasks[tp] = rasteriseROIs(this.rois[tp]);
                    }
                    catch (ROIException e)
                    {
                        throw new InvalidArgumentException(e.getMessage(), e);
                    }
                }
                else
                {
                    // Time points still to be segmented get an all-zero mask, so no voxel is
                    // excluded until lesions are found.
                    this.roiMasks[tp] = new float[this.totalPixelCount];
                }
            }
        }
        else
        {
            this.roiMasks = null;
        }
        this.regionStats = regionStats;
        this.regionThreshold = regionThreshold;
        // Created empty with the volume's shape; classifyTimePoint fills it before every use.
        this.voxelMask = new MaskBitSet(new BitSet(this.totalPixelCount), this.cols, this.rows, this.slices);
        this.sampleMask = new BitSet(this.totalPixelCount);
        this.biasField = new float[this.channelCount][this.totalPixelCount];
        this.gmVolumes = new float[this.timePointCount];
        this.wmVolumes = new float[this.timePointCount];
        this.csfVolumes = new float[this.timePointCount];
        // Lesion volume arrays exist only in automatic mode; their nullness later controls the
        // lesion rows of the report.
        if (lesionSegMode == com.velsavia.apps.brainatrophy.LesionSegmentationType.AUTOMATIC)
        {
            this.gmLesionVolumes = new float[this.timePointCount];
            this.wmLesionVolumes = new float[this.timePointCount];
            this.totalLesionVolumes = new float[this.timePointCount];
            this.lesionLoads = new float[this.timePointCount][];
        }
        this.classImages = new WritableImage[this.timePointCount];
    }

    /**
     * Classify pixels and optionally write a report.
     *
     * @return ExitStatus indicating whether we executed normally or not.
     */
    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    public ExitStatus doInBackground()
    {
        // Every failure is turned into an ExitStatus with errorMessage set where there is a
        // message, rather than thrown to the caller.
        try
        {
            // create blurred template subcortical masks
            if (this.organiserFrame != null && this.progressWorker == this)
            {
                // A monitor is made only under a GUI and only when this worker reports its own
                // progress; done() closes it.
                this.progressWorker.indeterminateMonitor =
                        new IndeterminateProgressMonitor(this.organiserFrame,
                                "Classifying ...",
                                "E-M Classification");
            }

            // generate and blur masks for Putamen and Pallidum
            final float[][] subcorticalPriors =
                    EMMaskUtils.blurTemplateMasks(new IcbmLabel[]{IcbmLabel.findByName("Putamen"),
                                    IcbmLabel.findByName("Pallidum")},
                            this.referenceImage,
                            this.brainMask,
                            this.progressWorker);
            // subcorticalSum is the first blurred mask itself, so adding the second mask in place
            // makes it the putamen plus pallidum prior used by every later updateBias call.
            final float[] subcorticalSum = subcorticalPriors[0];
            for (int j = 0; j < subcorticalSum.length; j++)
            {
                subcorticalSum[j] += subcorticalPriors[1][j];
            }
            float[][] regionPriors = null;
            // Region priors are blurred only in automatic mode when at least one time point lacks
            // ROIs, since only segmentLesions reads them; otherwise regionPriors stays null.
            if (this.roiMode == com.velsavia.apps.brainatrophy.LesionSegmentationType.AUTOMATIC &&
                    Arrays.asList(this.rois).contains(null)) // only use regionPriors if automatic
            {
                // generate and blur the region masks: for weighting lesions
                final IcbmLabel[] regions = new IcbmLabel[this.regionStats.length];
                // One region label per region statistic, looked up by the statistic's name, so
                // regionPriors[region] lines up with regionStats[region] in segmentLesions.
                for (int region = 0; region < this.regionStats.length; region++)
                {
                    regions[region] = IcbmLabel.findByName(this.regionStats[region].getName());
                }
                regionPriors = EMMaskUtils.blurTemplateMasks(regions,
                        this.referenceImage,
                        this.brainMask,
                        this.progressWorker);
            }

            // blur the LV prob mask
            GaussianBlurFilter.newInstance(new float[]{this.pixelXSize, this.pixelYSize, this.pixelZSize},
                    new float[]{EMClassifyWorker.SMALL_BLUR_SIGMA,
                            EMClassifyWorker.SMALL_BLUR_SIGMA,
                            EMClassifyWorker.SMALL_BLUR_SIGMA})
                    .filterInPlaceFloat(this.lvProbability, this.cols, this.rows, this.slices, null, false);

            // Each time point runs its classification, lesion work, image output and volumes
            // before the next starts, and an error return stops the remaining time points.
            for (int timePoint = 0; timePoint < this.timePointCount; timePoint++)
            {
                if (this.verbose)
                {
                    System.out.println(getProgName() + ": time-point " + (timePoint + 1) + ".");

                    // determine appropriate message
                    if (this.roiMode == com.velsavia.apps.brainatrophy.LesionSegmentationType.AUTOMATIC &&
                            this.rois[timePoint] == null)
                    {
                        // generate the preliminary GM, WM and CSF classified images - will be used to compute lesion-like evidence from the FLAIR image.
                        System.out.println(getProgName() + ": classifying, stage 1/2.");
                    }
                    else
                    {
                        System.out.println(getProgName() + ": classifying.");
                    }
                }

                // First pass: in automatic mode with no ROIs this gives preliminary GM, WM and CSF
                // probabilities for segmentLesions; otherwise it is the only pass.
                classifyTimePoint(timePoint, subcorticalSum);

                // Re-reads this.rois[timePoint], which is still null only for time points whose
                // lesions must be found here.
                if (this.roiMode == com.velsavia.apps.brainatrophy.LesionSegmentationType.AUTOMATIC &&
                        this.rois[timePoint] == null)
                {
                    // identify the lesion ROIs
                    if (this.verbose)
                    {
                        System.out.println(getProgName() + ": identifying lesions.");
                    }

                    // Needs the FLAIR channel, since it reads channel 1 of the bias field and log
                    // intensities. Also needs a non-null regionPriors, which is built when any
                    // time-point has no ROIs.
                    segmentLesions(timePoint, regionPriors); // fills in the lesion probabilities

                    // identifyLesions turns the soft lesion memberships left in roiMasks into ROIs
                    // and writes them next to the FLAIR image.
                    this.rois[timePoint] = identifyLesions(timePoint);
                    // The soft memberships are then replaced by the rasterised ROIs, so the second
                    // pass and the lesion loads see the ROI coverage.
                    this.roiMasks[timePoint] = rasteriseROIs(this.rois[timePoint]);

                    // classify again now we've identified lesions
                    if (this.verbose)
                    {
                        System.out.println(getProgName() + ": classifying, stage 2/2.");
                    }

                    // Second pass: classifyTimePoint now removes voxels with coverage above 0.5
                    // and restarts the bias field at zero.
                    classifyTimePoint(timePoint, subcorticalSum);
                }

                // One bias-corrected image per channel is written with the bias field of the final
                // pass; a failure returns IMAGE_CREATE_ERROR at once.
                for (int channel = 0; channel < this.channelCount; channel++)
                {
                    try
                    {
                        final WritableImage image = biasCorrectedImage(channel, timePoint);
                        final String fileName = image.getSuggestedFileName();
                        image.write(fileName);
                        image.close();
                    }
                    catch (InvalidImageException | IOException e)
                    {
                        this.errorMessage = "could not create bias-corrected image: " + e.getMessage();
                        return ExitStatus.IMAGE_CREATE_ERROR;
                    }
                }

                // Lesion loads come from the final lesion mask weighted by the GM and WM priors;
                // roiMasks is non-null only in automatic mode, where lesionLoads is allocated too.
                if (this.roiMasks != null)
                {
                    this.lesionLoads[timePoint] = ContentRatios.computeRatios(this.roiMasks[timePoint],
                            this.tissuePriors[GM_CLASS], this.tissuePriors[WM_CLASS]);
                }
                this.progressWorker.checkCancelled();

                // re-classify any pixels that looks a bit like LV
                for (int j = 0; j < this.totalPixelCount; j++)
                {
                    // A voxel whose OTHER probability is positive and strictly larger than each of
                    // GM, WM and CSF moves to CSF where the blurred LV map is positive; e.g. GM
                    // 0.1, WM 0.1, CSF 0.2, OTHER 0.6 becomes CSF 0.8, OTHER 0. Ties leave the
                    // voxel unchanged.
                    if (this.lvProbability[j] > 0.0f && // any probability of being LV will do for now
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] > 0.0f &&
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] >
                                    this.tissueProbabilities[timePoint][GM_CLASS][j] &&
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] >
                                    this.tissueProbabilities[timePoint][WM_CLASS][j] &&
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] >
                                    this.tissueProbabilities[timePoint][CSF_CLASS][j])
                    {
                        // change class from Other to CSF
                        this.tissueProbabilities[timePoint][CSF_CLASS][j] += this.tissueProbabilities[timePoint][OTHER_CLASS][j];
                        // Both moves add rather than overwrite, so the four probabilities keep the
                        // sum they had before.
                        this.tissueProbabilities[timePoint][OTHER_CLASS][j] = 0.0f; // reduce probability of being unclassified
                    }

                    // also re-classify any pixels that are obviously white matter lesions
                    else if (this.tissuePriors[WM_CLASS][j] > 0.5f &&
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] > 0.0f &&
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] >
                                    this.tissueProbabilities[timePoint][GM_CLASS][j] &&
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] >
                                    this.tissueProbabilities[timePoint][WM_CLASS][j] &&
                            this.tissueProbabilities[timePoint][OTHER_CLASS][j] >
                                    this.tissueProbabilities[timePoint][CSF_CLASS][j])
                    {
                        // change class from Other to WM
                        this.tissueProbabilities[timePoint][WM_CLASS][j] += this.tissueProbabilities[timePoint][OTHER_CLASS][j];
                        // The WM branch uses the same OTHER-dominance test but needs a WM prior
                        // above 0.5 instead of LV evidence; it is tried only when the LV branch
                        // did not match.
                        this.tissueProbabilities[timePoint][OTHER_CLASS][j] = 0.0f; // reduce probability of being unclassified
                    }
                }

                // Volumes are counted after the reclassification above, so OTHER voxels moved to
                // CSF or WM are counted as those tissues.
                if (this.calculateVolumes)
                {
                    if (this.organiserFrame != null)
                    {
                        this.organiserFrame.showStatus("calculating volumes ...");
                    }
                    // Without ROIs, calculateVolumes gets no lesion ROIs or mask, so lesion areas
                    // stay zero and lesion coverage is not used for colour.
                    if (this.rois != null)
                    {
                        calculateVolumes(timePoint, this.rois[timePoint], this.roiMasks[timePoint]);
                    }
                    else
                    {
                        calculateVolumes(timePoint, null, null);
                    }
                }

                // write probability images
                for (int j = 0; j < NUM_TISSUES; j++)
                {
                    try
                    {
                        // Probability images take their shape from the time point's T1-w image and
                        // are FLOAT; the file name gets a suffix such as "_pGM" from tissueName.
                        final WritableImage image = ImageUtils.getWritableImage(this.t1Images[timePoint], PixelDataType.FLOAT);
                        image.putPix(this.tissueProbabilities[timePoint][j], true);
                        final String fileName = ImageName.addSuffix(this.t1Images[timePoint].getSuggestedFileName(),
                                "_p" + tissueName(j));
                        appendAuditInfo(image);
                        image.write(fileName);
                        image.close();

                        if (this.verbose)
                        {
                            System.out.println(getProgName() + ": " + tissueName(j) + " probability image written to " + fileName);
                        }
                    }
                    catch (IOException | InvalidImageException e)
                    {
                        this.errorMessage = e.getMessage();
                        return ExitStatus.IMAGE_WRITE_ERROR;
                    }
                }
            } // end of main loop for time-points

            // Under a GUI the report waits for done(), which runs on the event thread; from the
            // command line it is written here before returning.
            if (this.calculateVolumes)
            {
                if (this.organiserFrame == null)
                {
                    // no more values to add, so write the report
                    writeReport();
                }
            }

            return ExitStatus.NORMAL;
        }
        catch (NotFittedException e)
        {
            // NotFittedException comes from a singular covariance or a bias-fit failure and maps
            // to NUMERICAL_ERROR.
            this.errorMessage = e.getMessage();
            return ExitStatus.NUMERICAL_ERROR;
        }
        catch (InvalidImageException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }
        catch (CancelledException e)
        {
            // Cancellation also cancels this worker itself, so done() sees isCancelled() and skips
            // the report.
            this.cancel(true);
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (Throwable e)
        {
            // Everything else, including the InternalError that calculateVolumes and
            // segmentLesions throw, is reported to the error console and mapped to INTERNAL_ERROR.
            ErrorConsole.report(e);
            return ExitStatus.INTERNAL_ERROR;
        }
    }

    /*
     * Classify a time-point.
     */
    private void classifyTimePoint(final int timePoint, final float[] subcorticalSum)
            throws InvalidImageException, NotFittedException
    {
        // The voxel mask is rebuilt from the brain mask on every call, so voxels that
        // segmentLesions cleared before the second pass come back unless roiMasks excludes them
        // below.
        this.voxelMask.clear();
        this.voxelMask.or(this.brainMask);
        for (int channel = 0; channel < this.channelCount; channel++)
        {
            // remove non-positive voxels from the voxel mask.
            final float[] pixels =
                    this.t1Images[timePoint].getPresentationPixelDataType().getPixelsAsFloat(this.t1Images[timePoint].getPix(true));
            for (int j = 0; j < this.totalPixelCount; j++)
            {
                // Non-positive, infinite or NaN intensities are dropped because the log taken
                // below would be -Infinity or NaN for them.
                if (pixels[j] <= 0.0f || Float.isInfinite(pixels[j]) || Float.isNaN(pixels[j]))
                {
                    this.voxelMask.clear(j);  // remove the voxel: it can't contribute anything.
                }
            }

            // With a FLAIR channel, a voxel must be valid in both images to stay in the mask.
            if (this.channelCount == 2)
            {
                final float[] fPixels =
                        this.flairImages[timePoint].getPresentationPixelDataType().getPixelsAsFloat(this.flairImages[timePoint].getPix(true));
                for (int j = 0; j < this.totalPixelCount; j++)
                {
                    if (fPixels[j] <= 0.0f || Float.isInfinite(fPixels[j]) || Float.isNaN(fPixels[j]))
                    {
                        this.voxelMask.clear(j);  // remove the voxel: it can't contribute anything.
                    }
                }
            }
        }

        // remove any lesion voxels
        if (this.roiMasks != null)
        {
            for (int j = 0; j < this.totalPixelCount; j++)
            {
                // Only voxels more than half covered by a lesion are excluded; e.g. a soft
                // coverage of 0.4 keeps the voxel in the fit.
                if (this.roiMasks[timePoint][j] > 0.5f)
                {
                    this.voxelMask.clear(j);
                }
            }
        }

        // init the sample mask to the brain mask
        this.sampleMask.clear();
        this.sampleMask.or(this.brainMask);
        // Since voxelMask starts as the brain mask, this leaves sampleMask equal to voxelMask
        // before the downsampling below.
        this.sampleMask.and(this.voxelMask);

        // remove pixels to downsample, if necessary
        final Random rand = new Random(1); // seeded so that we get repeatable results
        // Random set bits are cleared until at most MAX_SAMPLE_PIXELS remain; the fixed seed gives
        // the same subset on each run with the same input, and each draw succeeds with probability
        // set bits / totalPixelCount, e.g. 200000 of 11796480, about 1.7%.
        int cardinality = this.sampleMask.cardinality();
        while (cardinality > MAX_SAMPLE_PIXELS)
        {
            final int randPixel = rand.nextInt(this.totalPixelCount);
            if (this.sampleMask.get(randPixel))
            {
                this.sampleMask.clear(randPixel);
                cardinality--;
            }
        }

        // Cancellation is checked between the mask setup and the image reads below.
        this.progressWorker.checkCancelled();

        if (this.verbose)
        {
            if (this.timePointCount > 1)
            {
                System.out.print(getProgName() + ": iterating, time point " + (timePoint + 1) + " .");
            }
            else
            {
                System.out.print(getProgName() + ": iterating .");
            }
        }

        // Logs are taken for every voxel, so voxels outside the voxel mask may hold -Infinity or
        // NaN; the EM steps only read voxels inside the mask.
        float[] pixels =
                this.t1Images[timePoint].getPresentationPixelDataType().getPixelsAsFloat(this.t1Images[timePoint].getPix(true));
        for (int j = 0; j < this.totalPixelCount; j++)
        {
            this.logIntensities[j][0] = (float) Math.log(pixels[j]);
        }

        if (this.channelCount == 2)
        {
            pixels = this.flairImages[timePoint].getPresentationPixelDataType().getPixelsAsFloat(this.flairImages[timePoint].getPix(true));
            // The FLAIR pixel count is checked here, since the constructor did not compare the
            // FLAIR image sizes.
            if (pixels.length != this.totalPixelCount)
            {
                throw new InvalidImageException("mismatch in number of pixels in FLAIR image");
            }

            for (int j = 0; j < this.totalPixelCount; j++)
            {
                this.logIntensities[j][1] = (float) Math.log(pixels[j]);
            }
        }
        this.progressWorker.checkCancelled("Classifying ...");

        // start bias field off as zero
        for (int i = 0; i < this.channelCount; i++)
        {
            // The bias field restarts at zero (no correction) for every time point and for the
            // second lesion pass.
            Arrays.fill(this.biasField[i], 0.0f);
        }


        /* initialise the posteriors to the priors, and the weights
         * to 1 inside the voxel mask
         */
        double oldLogLikelihood = Double.MAX_VALUE;
        // oldLogLikelihood starts at Double.MAX_VALUE, which makes the first relative change a
        // huge negative number, and the start value of relativeChangeInLikelihood is large, so the
        // weights are not updated on the first iteration.
        double relativeChangeInLikelihood = LARGE_VALUE;
        int n = 0;
        // Posteriors restart from the priors; weights inside the voxel mask restart at 1, while
        // weights outside it keep whatever value they held before.
        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
            for (int x = 0; x < this.totalPixelCount; x++)
            {
                this.tissueProbabilities[timePoint][tissue][x] = this.tissuePriors[tissue][x];
                if (this.voxelMask.get(x)) // only the voxels we will analyse
                {
                    this.tissueWeights[tissue][x] = 1.0f;
                }
            }

        // At least 10 and at most 150 iterations; after the tenth it stops once the relative
        // change is at most 1e-4, e.g. a log-likelihood going from -1000.00 to -999.95 gives 0.05
        // / 999.95 = 5e-5 and stops. A decrease gives a negative change and also stops it.
        for (; n < EMClassifyWorker.MAX_ITERATIONS &&
                (n < EMClassifyWorker.MIN_ITERATIONS ||
                        relativeChangeInLikelihood > EMClassifyWorker.CONVERGENCE_TOLERANCE); n++)
        {
            if ((this.verbose) && n % 2 == 0)
            {
                System.out.print(".");
            }

            this.progressWorker.checkCancelled("E-M iteration " + (n + 1));

            // Refits the class means, covariances and inverses with the current posteriors, and
            // then fits the bias field, so every later step in this iteration sees the new
            // parameters.
            updateParameters(timePoint);
            this.progressWorker.checkCancelled();

            // update the tissue weights when near to convergence
            if (Math.abs(relativeChangeInLikelihood) < EMClassifyWorker.LESION_TOLERANCE)
            {
                // Weights are updated only once the relative change magnitude is below 1e-3, so
                // early iterations fit the classes with every voxel at its current weight.
                updateWeights(timePoint);
                this.progressWorker.checkCancelled();
            }

            // Smoothing runs before the posterior update, because ParallelWeightThread uses the
            // just-smoothed probabilities as priors when the MRF is on.
            if (this.neighbourWeightsXY != null)
            {
                // update the posterior probabilities based on neighbours,
                // because mrf_w != 0.0
                smoothProbabilities(timePoint);
            }

            // update bias
            updateBias(timePoint, subcorticalSum);
            this.progressWorker.checkCancelled();

            // The log-likelihood is taken after the posteriors change, so the next iteration's
            // convergence test compares successive full iterations.
            final double logLikelihood = computeLogLikelihood(timePoint);
            // Divides by the magnitude of the new value, so the sign shows the direction of
            // change.
            relativeChangeInLikelihood = (logLikelihood - oldLogLikelihood) / Math.abs(logLikelihood);
            oldLogLikelihood = logLikelihood;
        }
        // After the loop the weights get one last update, so they match the final parameters even
        // when the loop ended before the 1e-3 threshold was reached.
        if (this.verbose)
        {
            System.out.println(" converged.");
        }
        // update the tissue weights
        updateWeights(timePoint);
    } // classifyTimePoint()

    @Override
    public void done()
    {
        // done() runs after doInBackground has returned; the monitor is closed whether the run
        // succeeded, failed or was cancelled.
        super.done();
        if (this.progressWorker.indeterminateMonitor != null)
        {
            this.progressWorker.indeterminateMonitor.close();
        }

        // Under a GUI the report is written only when volumes were requested and the run neither
        // failed nor was cancelled.
        if (!isCancelled() && this.errorMessage == null &&
                (this.calculateVolumes))
        {
            if (this.organiserFrame != null)
            {
                // no more values to add, so write the report
                writeReport();
            }
        }
    }

    /*
     * Update the means, (co-)variances and size of each class.
     *
     * This is done using the local residuals, formed by subtracting the biasField and tissueMeans
     * from the intensities. The covariances are, essentially, calculated by averaging residual(i) times residual(j).
     */
    private void updateParameters(final int timePoint) throws NotFittedException
    {
        // set up concurrent processing
        final int CPUs = Runtime.getRuntime().availableProcessors();
        // Each stage starts a fresh fixed pool with one thread per available processor and shuts
        // it down before waiting.
        final int chunkSize = this.totalPixelCount / CPUs;
        ExecutorService executor;

        // calculate residuals = intensities - biasField (because means are subtracted later)
        final float[][] residuals = new float[this.channelCount][this.totalPixelCount];
        // Every task gets its index and the task count; the residual array is new on each call and
        // is shared with the mean and covariance stages below.
        executor = Executors.newFixedThreadPool(CPUs);
        for (int cpu = 0; cpu < CPUs; cpu++)
        {
            final Thread computeResiduals = new ResidualThread(this,
                    cpu,
                    CPUs,
                    residuals);
            // The ErrorConsole handler is set on each Thread object before it is submitted to the
            // pool as a task.
            computeResiduals.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            executor.submit(computeResiduals);
        }
        // shutdown lets the queued tasks finish, and awaitTermination then blocks this thread
        // until they have.
        executor.shutdown();
        try
        {
            // Each stage waits for all its tasks, so later stages read complete residuals or
            // accumulators. The wait returns after at most 600 s; an interrupt ends the run as cancelled.
            executor.awaitTermination(600, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored before cancelling, so code up the stack can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new CancelledException("cancelled");
        }

        // For each tissue the means come first, because the covariance stage uses them.
        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
        {
            // calculate the means
            for (int ch = 0; ch < this.channelCount; ch++)
            {
                // set up accumulators for the calculation of the new mean
                final DoubleAdder numerator = new DoubleAdder();
                final DoubleAdder denominator = new DoubleAdder();

                // A separate pool runs for each tissue and channel; its numerator and denominator
                // accumulators collect the partial sums of every task.
                executor = Executors.newFixedThreadPool(CPUs);

                // submit a job for each block of pixels
                for (int cpu = 0; cpu < CPUs; cpu++)
                {
                    final Thread computeWeightedResiduals = new WeightSumThread(this,
                            cpu,
                            CPUs,
                            timePoint,
                            tissue,
                            residuals,
                            ch,
                            numerator,
                            denominator);
                    computeWeightedResiduals.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                    executor.submit(computeWeightedResiduals);
                } // CPUs loop

                // clean up and wait for everything to finish
                executor.shutdown();
                try
                {
                    executor.awaitTermination(600, TimeUnit.SECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    throw new CancelledException("cancelled");
                }

                // A zero denominator, e.g. a tissue with no weighted voxels, leaves the previous
                // mean in place instead of dividing by zero; before any fit the mean is 0.
                if (denominator.doubleValue() > 0.0d)
                {
                    this.means[tissue][ch] = numerator.doubleValue() / denominator.doubleValue();
                }
            } // channel loop

            // calculate the covariances

            executor = Executors.newFixedThreadPool(CPUs);

            // set up accumulators for the calculation of the new covariance and mean
            final DoubleAdder[][] covAccums = new DoubleAdder[this.channelCount][this.channelCount];
            for (int i = 0; i < this.channelCount; i++)
            {
                // Only the upper triangle, j >= i, gets accumulators; the lower entries stay null
                // and are mirrored after the stage completes.
                for (int j = i; j < this.channelCount; j++)
                { // only upper triangular
                    covAccums[i][j] = new DoubleAdder();
                }
            }
            // Shared normaliser for every covariance entry of this tissue.
            final DoubleAdder weightAccum = new DoubleAdder();

            // set up concurrent processing
            for (int cpu = 0; cpu < CPUs; cpu++)
            {
                // The covariance tasks are started with cpu * chunkSize as their first argument,
                // unlike the other stages, which pass cpu.
                final Thread computeWeightedCovariances = new CovarianceThread(this,
                        cpu * chunkSize,
                        CPUs,
                        timePoint,
                        tissue,
                        residuals,
                        covAccums,
                        weightAccum);
                computeWeightedCovariances.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                executor.submit(computeWeightedCovariances);
            } // CPUs loop

            // clean up and wait for everything to finish
            executor.shutdown();
            try
            {
                executor.awaitTermination(600, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new CancelledException("cancelled");
            }
            // calculate final covariances
            for (int i = 0; i < this.channelCount; i++)
            {
                for (int j = i; j < this.channelCount; j++)
                {
                    // With zero total weight the covariance is set to 0, which makes its
                    // determinant 0, so gaussianDensity returns 0 for that tissue.
                    if (weightAccum.doubleValue() != 0.0d)
                    {
                        this.covariances[tissue][i][j] = covAccums[i][j].doubleValue() / weightAccum.doubleValue();
                    }
                    else
                    {
                        this.covariances[tissue][i][j] = 0.0d;
                    }
                    // Mirroring makes the matrix symmetric before the determinant and inverse are
                    // taken.
                    this.covariances[tissue][j][i] = this.covariances[tissue][i][j];  // fill in symmetrical part
                }
            } // covariances loops

            // calculate inverse and determinant of covariances
            this.covarianceDeterminants[tissue] = MatrixUtils.determinant(this.covariances[tissue]);
            for (int i = 0; i < this.channelCount; i++)
            {
                // Rows are copied so the in-place inversion leaves covariances untouched; e.g. a
                // one-channel variance 0.04 becomes an inverse of 25.
                this.inverseCovariances[tissue][i] =
                        Arrays.copyOf(this.covariances[tissue][i],
                                this.channelCount); // will be inverted in-place in next line
            }
            try
            {
                MatrixUtils.invert(this.inverseCovariances[tissue]);
            }
            catch (NotFittedException e)
            {
                // The rethrown message carries the covariance matrix and the voxel-mask size to
                // help trace bad priors; it ends the run as NUMERICAL_ERROR.
                throw new NotFittedException("check the input priors; covariance for tissue " +
                        tissue + "=" + MatrixUtils2.formatDoubleMatrix(this.covariances[tissue])
                        + "; number of pixels=" + this.voxelMask.cardinality());
            }
        } // tissue loop

        // now correct the bias fields

        fitBiasFields(timePoint);

    } // updateParameters()

    /*
     * Run the bias update threads.
     */
    private void updateBias(final int timePoint, final float[] subcorticalSum)
    {
        // set up for concurrent processing
        final int CPUs = Runtime.getRuntime().availableProcessors();
        final int chunkSize = this.totalPixelCount / CPUs;
        // Runs the posterior (E-step) update: each ParallelWeightThread takes voxels cpu, cpu +
        // CPUs, and so on, and writes only those voxels' probabilities.
        ExecutorService executor = Executors.newFixedThreadPool(CPUs);

        for (int cpu = 0; cpu < CPUs; cpu++)
        {
            final Thread computeCentredWeights = new ParallelWeightThread(this,
                    cpu,
                    CPUs,
                    timePoint,
                    subcorticalSum);
            computeCentredWeights.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            executor.submit(computeCentredWeights);
        }

        executor.shutdown();
        try
        {
            // The method returns only after every task has finished or 600 s have passed.
            executor.awaitTermination(600, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new CancelledException("cancelled");
        }

    } // updateBias()

    /*
     * Update the weights (aka hidden variables) - these indicate the tissue type of each voxel.
     */
    private void updateWeights(final int timePoint)
    {
        // calculate the densityScale factors
        final double[] densityScaleFactors = new double[NUM_TISSUES];
        // Each scale factor is the class density at Mahalanobis distance 3, since exp(-0.5 * 9) =
        // exp(-4.5), so a voxel at distance 3 gets weight 0.5 and one at the class mean gets 1 /
        // (1 + exp(-4.5)), about 0.989.
        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
        {
            // A zero determinant makes this infinite, but such a class has density 0 and takes the
            // zero-weight branch below instead.
            densityScaleFactors[tissue] = EMClassifyWorker.DENSITY_CUTOFF /
                    Math.sqrt(this.normConstant * this.covarianceDeterminants[tissue]);
        }

        // Runs in parallel over all voxel indices; each index writes only its own weights, so no
        // locking is needed.
        IntStream.range(0, this.totalPixelCount).parallel().forEach(x ->
                {
                    // Weights of voxels outside the mask keep their old values.
                    if (this.voxelMask.get(x))     // don't set weights of voxels that are outside the voxel mask
                    {
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            final double dens = gaussianDensity(tissue, x);
                            // Weight = density / (density + scale), a smooth outlier test; e.g.
                            // density 2.0 against scale 0.5 gives 0.8.
                            if (dens > 0.0d)
                            {
                                this.tissueWeights[tissue][x] =
                                        (float) (dens / (dens + densityScaleFactors[tissue]));
                            }
                            else
                            {
                                this.tissueWeights[tissue][x] = 0.0f;
                            }
                        }
                    }
                }
        );
    } // updateWeights()

    /*
     * Smooth the probabilities in a Markov Random Field.
     */
    private void smoothProbabilities(final int timePoint)
    {
        // The smoother reads the current probabilities and neighbour weights over the voxel mask
        // and writes into smoothedProbabilities.
        PosteriorUpdater.updatePosteriorsMasked3D(this.tissueProbabilities[timePoint],
                this.neighbourWeightsXY,
                this.neighbourWeightsZ,
                this.smoothedProbabilities,
                this.voxelMask,
                this.cols, this.rows, this.slices);

        // update the parameters with the smoothed probabilities
        IntStream.range(0, EMClassifyWorker.this.totalPixelCount).parallel().forEach(x ->
        {
            // The smoothed values are copied back over every voxel index, not only those in the
            // voxel mask.
            for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
            {
                EMClassifyWorker.this.tissueProbabilities[timePoint][tissue][x] = EMClassifyWorker.this.smoothedProbabilities[tissue][x];
            }
        });
    }

    /*
     * Fit the bias fields.
     */
    private void fitBiasFields(final int timePoint) throws NotFittedException
    {
        // One task per channel, each fitting that channel's bias field independently.
        final ExecutorService executor = Executors.newFixedThreadPool(this.channelCount);

        for (int channel = 0; channel < this.channelCount; channel++)
        {
            final Thread computeBiasField = new ResidualSolverThread(this, timePoint, channel);
            computeBiasField.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            executor.submit(computeBiasField);
        }

        executor.shutdown();
        try
        {
            executor.awaitTermination(600, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new CancelledException("cancelled");
        }

        // A task failure is reported only through this worker's errorMessage, which is turned into
        // a NotFittedException here, so a bias-fit error ends the run as NUMERICAL_ERROR.
        if (this.errorMessage != null)
        {
            throw new NotFittedException(this.errorMessage);
        }
    } // fitBiasFields()

    /*
     * Compute the log likelihood of the current classification parameters.
     */
    private double computeLogLikelihood(final int timePoint)
    {
        // Each task adds one partial sum, so the result is the total log-likelihood over the voxel
        // mask.
        final DoubleAdder accumulator = new DoubleAdder(); // will add log density for each voxel.

        // set up for concurrent processing
        final int CPUs = Runtime.getRuntime().availableProcessors();
        final int chunkSize = this.totalPixelCount / CPUs;
        final ExecutorService executor = Executors.newFixedThreadPool(CPUs);

        final float[][] residuals = new float[this.channelCount][this.totalPixelCount];

        // submit a job for each block of pixels
        for (int cpu = 0; cpu < CPUs; cpu++)
        {
            // Task cpu covers voxels cpu, cpu + CPUs, and so on, e.g. with 4 processors task 1
            // takes 1, 5, 9 and so on.
            final Thread computeLogLikelihood = new LikelihoodThread(this,
                    cpu,
                    CPUs,
                    timePoint,
                    accumulator);
            computeLogLikelihood.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            executor.submit(computeLogLikelihood);
        }
        executor.shutdown();
        try
        {
            executor.awaitTermination(600, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new CancelledException("cancelled");
        }
        // The sum is read only after the wait, so it includes every task that finished in time.
        return accumulator.doubleValue();

    }

    /*
     * Compute the value of a Gaussian density function for a given tissue type and voxel.
     */
    private double gaussianDensity(final int tissue, final int x)
    {

        // first compute the Mahalanobis distance:  diff.transpose() * inv_covs * diff
        final double[] diff = new double[this.channelCount];

        for (int ch = 0; ch < this.channelCount; ch++)
        {
            // The residual is the bias-corrected log intensity minus the class mean, e.g. log
            // intensity 5.2, bias 0.1 and mean 4.9 give 0.2.
            diff[ch] =   // residual
                    (this.logIntensities[x][ch] - this.biasField[ch][x]) -
                            this.means[tissue][ch];
        }
        // The Mahalanobis distance is the residual times the inverse covariance times the
        // residual; with one channel, variance 0.04 and residual 0.2 it is 0.04 * 25 = 1.
        final double distance = MatrixUtils.dotProduct(diff, MatrixUtils.multiply(this.inverseCovariances[tissue], diff));

        // now compute the value of the Gaussian probability density function at this distance.
        final double dens = this.covarianceDeterminants[tissue] == 0.0d ?
                0.0d :
                Math.exp(-0.5d * distance) / Math.sqrt(this.normConstant * this.covarianceDeterminants[tissue]);
        // Continuing the example: exp(-0.5) / sqrt(2 pi * 0.04) = 0.6065 / 0.5013 = about 1.21; a
        // zero determinant gives 0 instead of dividing by zero.
        return dens;
    } // gaussianDensity()

    /*
     * Compute the log value of a Gaussian density function for a given tissue type and voxel.
     */
    private double logGaussianDensity(final int tissue, final int x)
    {

        // first compute the Mahalanobis distance:  diff.transpose() * inv_covs * diff
        final double[] diff = new double[this.channelCount];

        for (int ch = 0; ch < this.channelCount; ch++)
        {
            // Same residual as gaussianDensity; the two must stay in step so that the likelihood
            // and the posteriors use the same model.
            diff[ch] =   // residual
                    (this.logIntensities[x][ch] - this.biasField[ch][x]) -
                            this.means[tissue][ch];
        }
        // The log form skips exp, so very distant voxels give large negative values instead of
        // underflowing to 0; a zero determinant gives -Infinity.
        final double distance = MatrixUtils.dotProduct(diff, MatrixUtils.multiply(this.inverseCovariances[tissue], diff));

        // now compute the value of the Gaussian probability density function at this distance.
        return this.covarianceDeterminants[tissue] == 0.0d ?
                Double.NEGATIVE_INFINITY :
                -0.5d * distance - 0.5d * Math.log(this.normConstant * this.covarianceDeterminants[tissue]);
    } // logGaussianDensity()

    /*
     * Return a String containing the name of a tissue class.
     *
     * @param tissue tissue index.
     * @return a String with the name.
     */
    private static final String tissueName(final int tissue)
    {
        // Values 0, 1 and 2 map to GM, WM and CSF; 3 and any other value give OTHER, and the names
        // become file suffixes such as "_pCSF".
        switch (tissue)
        {
            case 0:
                return "GM";
            case 1:
                return "WM";
            case 2:
                return "CSF";
            default:
                return "OTHER";
        }
    }

    /*
     * Convert each of the supplied ROIs into fractional coverage within a slice.
     * Each voxel value will be between 0 (no pixel included) and 1 (whole pixel included).
     */
    private float[] rasteriseROIs(final ROI[] rois)
    {
        // A fresh zero array per call, so ROIs from other time points never leak in.
        final float[] roiMask = new float[this.totalPixelCount];

        for (ROI roi : rois)
        {
            // ROIs accumulate into one mask; area ROIs add coverage up to 1, while markers and
            // lines set voxels to 1.
            rasteriseROI(roi, roiMask);
        }

        return roiMask;
    }

    /*
     * Rasterise a single ROI into the mask.
     */
    private void rasteriseROI(final ROI roi,
                              final float[] roiMask)
    {
        // Deleted ROIs are skipped, and each ROI writes only into its own slice.
        if (!roi.isDeleted())
        {
            final int sliceOffset = roi.getSlice() * this.slicePixelCount;

            if (roi instanceof Marker)
            {
                final Marker marker = (Marker) roi;
                // A marker fills the single voxel under its mm position.
                final int col = (int) ROI.mmPosToPix(marker.getX(), this.pixelXSize, this.cols);
                final int row = (int) ROI.mmPosToPix(marker.getY(), this.pixelYSize, this.rows);
                final int index = sliceOffset + row * this.cols + col;
                roiMask[index] = 1.0f;
            }
            else if (roi instanceof LineROI)
            {
                final LineROI line = (LineROI) roi;

                // get the underlying coordinates, not clipped to the image
                final double otherX1 = line.getX1();
                // Uses the raw end points, so the bounding box below covers the whole segment even
                // where it runs outside the image.
                final double otherY1 = line.getY1();
                final double otherX2 = line.getX2();
                final double otherY2 = line.getY2();

                // find the bounding box
                int minOtherCol = (int) ROI.mmPosToPix(otherX1, this.pixelXSize, this.cols);
                // Converts the end points to pixel columns and rows, which may come out in either
                // order.
                int minOtherRow = (int) ROI.mmPosToPix(otherY1, this.pixelYSize, this.rows);
                int maxOtherCol = (int) ROI.mmPosToPix(otherX2, this.pixelXSize, this.cols);
                int maxOtherRow = (int) ROI.mmPosToPix(otherY2, this.pixelYSize, this.rows);

                // re-order col and row extents
                if (maxOtherCol < minOtherCol)
                {
                    // Swapping makes the loops below run from low to high whichever way the line
                    // was drawn.
                    final int temp = minOtherCol;
                    minOtherCol = maxOtherCol;
                    maxOtherCol = temp;
                }
                if (maxOtherRow < minOtherRow)
                {
                    final int temp = minOtherRow;
                    minOtherRow = maxOtherRow;
                    maxOtherRow = temp;
                }
                for (int row = minOtherRow; row <= maxOtherRow; row++)
                {
                    for (int col = minOtherCol; col <= maxOtherCol; col++)
                    {
                        // Each candidate pixel is a unit square in pixel coordinates, tested for
                        // any overlap with the segment.
                        final Rectangle2D pixel = new Rectangle2D.Double(col, row, 1.0d, 1.0d);
                        final double len = line.getIntersectionLength(pixel,
                                this.cols,
                                this.rows,
                                this.pixelXSize,
                                this.pixelYSize);
                        if (len > 0.0d)
                        {
                            final int index = sliceOffset + row * this.cols + col;
                            // Any voxel the line touches is set to 1, however short the crossing.
                            roiMask[index] = 1.0f; // don't try and quantise this, just take pixels intersected
                        }
                    }
                }
            }
            else if (roi instanceof CurvedLineROI)
            { // includes ROIs generated from OpenSplineROIs
                // A curve is rasterised as its chain of straight segments between consecutive
                // vertices; n vertices give n - 1 segments.
                final CurvedLineROI curve = (CurvedLineROI) roi;
                final Point2D[] vertices = curve.getVertices();
                for (int vIndex = 1; vIndex < vertices.length; vIndex++)
                {
                    final LineROI linearROI = new LineROI(vertices[vIndex - 1].getX(),
                            vertices[vIndex - 1].getY(),
                            vertices[vIndex].getX(),
                            vertices[vIndex].getY());
                    // Each segment is given the curve's slice, since the new LineROI would not
                    // have it otherwise.
                    linearROI.setSlice(roi.getSlice());
                    rasteriseROI(linearROI, roiMask);
                }
            }
            else if (roi instanceof OpenSplineROI)
            {
                final OpenSplineROI spline = (OpenSplineROI) roi;
                // A spline is converted to an irregular curve and handled by the curve branch
                // through recursion.
                final CurvedLineROI irregular = spline.toIrregular();
                irregular.setSlice(roi.getSlice());
                rasteriseROI(irregular, roiMask);
            }
            else
            {
                // Other ROIs are treated as areas: getStats with soft inside masking fills a
                // one-slice buffer with the fraction of each pixel covered.
                final float[] pixels = new float[this.slicePixelCount];

                roi.getStats(pixels,
                        PixelDataType.FLOAT,
                        this.cols,
                        this.rows,
                        0,
                        this.pixelXSize,
                        this.pixelYSize,
                        MaskAction.MASK_INSIDE_SOFT,
                        MaskMode.ANY,
                        1.0d,
                        null,
                        false,
                        null);
                // Here row runs over pixel indices within the slice, not over image rows.
                for (int row = 0; row < this.slicePixelCount; row++)
                {
                    if (pixels[row] > 0.0f)
                    {
                        // Overlapping ROIs add up and are capped at 1; e.g. coverages 0.6 and 0.7
                        // on the same voxel give 1.0.
                        roiMask[sliceOffset + row] += pixels[row];
                        if (roiMask[sliceOffset + row] > 1.0d)
                        {
                            roiMask[sliceOffset + row] = 1.0f;
                        }
                    }
                }
            }

        }
    } // rasteriseROI()

    /*
     * Generate bias-corrected image.
     *
     * @param channel     the channel: 0 for T1w, 1 for FLAIR.
     * @param timePoint   the time-point
     */
    private WritableImage biasCorrectedImage(final int channel,
                                             final int timePoint)
        throws InvalidImageException, IOException
    {
        // Channel 0 is the T1-w image and channel 1 the FLAIR image, matching the bias field's
        // channel order.
        final ReadableImage image =
                channel == 0 ?
                        this.t1Images[timePoint] :
                        this.flairImages[timePoint];

        final WritableImage writableImage = ImageUtils.getWritableImage(image);

        final PixelDataType pdt = image.getPresentationPixelDataType();
        // Works on float pixels and converts back to the source type below.
        final float[] pixels = pdt.getPixelsAsFloat(image.getPix(true));

        for (int x = 0; x < this.totalPixelCount; x++)
        {
            // Non-positive pixels have no log and are left as they are.
            if (pixels[x] > 0.0f)
            {
                // clip extreme biases
                if (this.biasField[channel][x] < LOG_HALF)
                {
                    // The bias is limited to ln(0.5), so the correction multiplies by at most 2;
                    // e.g. pixel 100 with bias -1.0 becomes 200 rather than 271.8.
                    pixels[x] = (float) Math.exp(Math.log(pixels[x]) - LOG_HALF);
                }
                else
                {
                    // Otherwise pixel / exp(bias); e.g. 100 with bias 0.2 gives 81.87.
                    pixels[x] = (float) Math.exp(Math.log(pixels[x]) - this.biasField[channel][x]);
                }
            }
        }

        // write the corrected image in the original data type
        writableImage.putPix(PixelDataType.FLOAT.coerce(pixels,
                        pdt,
                        true),
                true);
        appendAuditInfo(writableImage);
        // The "bc" prefix gives the suggested file name; the caller decides whether to write the
        // image and must close it.
        writableImage.setSuggestedFileName(ImageName.addPrefix(image.getSuggestedFileName(), "bc"));

        return writableImage;
    }

    /*
     * Identify the lesions, and return as an array of ROIs.
     */
    private ROI[] identifyLesions(final int timePoint)
            throws IOException, InvalidImageException
    {
        // Lesion ROIs are extracted from the soft membership mask that segmentLesions left in
        // roiMasks, using regionThreshold.
        final List<ROI> includedROIs = RoiExtractor.extractRoisFromFloats(
                this.roiMasks[timePoint],
                this.regionThreshold,
                this.cols, this.rows, this.slices,
                this.pixelXSize, this.pixelYSize, this.pixelZSize,
                this.timePointCount, timePoint,
                getProgName(),
                this.verbose);

        // The ROI file is named after the FLAIR image with a "roi" extension, so a FLAIR image is
        // needed for this time point.
        final String roiFileName = ImageName.addExtension(this.flairImages[timePoint].getSuggestedFileName(), "roi");
        final File file = new File(roiFileName);
        try (final Writer writer = new FileWriter(file))
        {
            try
            {
                // Setting permissions throws on file systems without POSIX attributes; the failure
                // is ignored and the ROIs are still written.
                Files.setPosixFilePermissions(file.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
            }
            catch (Exception e)
            {
            }

            // The FLAIR pixels and geometry are passed along with the ROIs when they are written.
            ROI.write(includedROIs,
                    writer,
                    getProgName(),
                    this.flairImages[timePoint].getPix(true),
                    this.cols, this.rows, this.pixelXSize, this.pixelYSize,
                    this.flairImages[timePoint].getPresentationPixelDataType(),
                    null);
            if (this.verbose)
            {
                System.out.println(getProgName() + ": lesion ROIs saved to " + roiFileName);
            }

            // Returns the ROIs that were written, so this.rois and the ROI file match.
            final ROI[] roiArray = new ROI[includedROIs.size()];
            return includedROIs.toArray(roiArray);
        }
    }

    /*
     * Calculate volumes
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void calculateVolumes(final int timePoint,
                                  final ROI[] rois,
                                  final float[] roiMask)
    {
        // Whether ROIs exist decides whether lesion volume lines are written below.
        final boolean roiPresent = rois != null;
        // Voxel volume in cubic mm, since the report gives pixel sizes in mm; e.g. 1.0 x 1.0 x 1.2
        // gives 1.2.
        final double voxelVolume = this.pixelXSize * this.pixelYSize * this.pixelZSize;

        // find first and last slices with grey-like matter; these are used later for cropping the class images
        int firstSlice = -1;
        int lastSlice = -1;
        // Finds the first and last slices where the GM prior is positive and not below any other
        // prior; they bound the crop of the class image.
        for (int z = 0; z < this.slices; z++)
        {
            final int sliceOffset = this.slicePixelCount * z;
            for (int y = 0; y < this.slicePixelCount; y++)
            {
                final int x = sliceOffset + y;
                if (this.tissuePriors[GM_CLASS][x] > 0.0f &&
                        this.tissuePriors[GM_CLASS][x] >= this.tissuePriors[WM_CLASS][x] &&
                        this.tissuePriors[GM_CLASS][x] >= this.tissuePriors[CSF_CLASS][x] &&
                        this.tissuePriors[GM_CLASS][x] >= this.tissuePriors[OTHER_CLASS][x])
                {
                    if (firstSlice == -1)
                    {
                        firstSlice = z;
                    }
                    lastSlice = z;
                }
            }
        }

        // With several time points, each block of report lines is headed by its time point.
        if (this.timePointCount > 1)
        {
            this.reportLines.add("At time-point " + Integer.toString(timePoint + 1));
        }
        // The class image uses the writable class that matches the first T1-w image, with that
        // class's colour pixel type.
        final Class classImageClass = ImageUtils.getWritableImageClass(this.t1Images[0].getClass());
        final PixelDataType colourPixelDataType = Image.getColourPixelDataType(classImageClass);
        try
        {
            this.classImages[timePoint] =
                    ImageUtils.getWritableImage(this.t1Images[timePoint],
                            classImageClass,
                            this.slices,
                            colourPixelDataType);
        }
        catch (IOException | InvalidImageException e)
        {
            // Image creation failures become InternalError, which doInBackground reports as
            // INTERNAL_ERROR.
            throw new InternalError(e.getMessage(), e);
        }
        double gmLesionArea = 0.0d;
        double wmLesionArea = 0.0d;
        // Lesion areas are summed per slice over the area ROIs on that slice; markers and linear
        // ROIs have no area and are skipped.
        if (rois != null)
        {
            for (int slice = 0; slice < this.slices; slice++)
            {
                final int sliceOffset = slice * this.slicePixelCount;

                // measure areas of any user-defined lesions
                for (ROI roi : rois)
                {
                    if (roi.getSlice() == slice && !(roi instanceof Marker || roi instanceof LinearROI))
                    {
                        // measureLesionArea also rewrites GM and WM probabilities inside the ROI,
                        // so it must run before the colouring and counting below.
                        final float[] areas = measureLesionArea(roi, timePoint);
                        wmLesionArea += areas[0];
                        gmLesionArea += areas[1];
                    }
                }
            }
        }

        // prune the classification

        if (this.verbose)
        {
            if (this.timePointCount > 1)
            {
                System.out.print(getProgName() + ": pruning at time-point " + (timePoint + 1) + " ...");
            }
            else
            {
                System.out.print(getProgName() + ": pruning ...");
            }
        }

        // Prunes the CSF classification in place on this time point's probabilities, within the
        // voxel mask.
        MaskRefiner.pruneCsf(this.tissueProbabilities[timePoint],
                this.voxelMask,
                this.cols, this.rows, this.slices,
                this.progressWorker);

        if (this.verbose)
        {
            System.out.println(" done.");
        }

        // fill small holes in the GM and WM areas
        if (this.verbose)
        {
            if (this.timePointCount > 1)
            {
                System.out.print(getProgName() + ": filling holes in GM/WM for time-point " + (timePoint + 1) + "...");
            }
            else
            {
                System.out.print(getProgName() + ": filling holes in GM/WM ...");
            }
        }
        // Fills holes in the GM and WM probabilities in place, before the voxel colours and counts
        // are taken.
        MaskRefiner.fillRegions(this.tissueProbabilities[timePoint], this.cols, this.rows, this.slices, this.progressWorker);
        if (this.verbose)
        {
            System.out.println(" done.");
        }

        // now make a stack of images based on the tissue classes
        final byte[] slicePixels = new byte[this.slicePixelCount * 3];
        // Despite the names, these counters run over the whole volume.
        int sliceGM = 0;
        int sliceWM = 0;
        int sliceCSF = 0;
        final float[] rgb = new float[3];
        for (int z = 0; z < this.slices; z++)
        {
            final int sliceOffset = this.slicePixelCount * z;
            for (int y = 0; y < this.slicePixelCount; y++)
            {
                final int x = sliceOffset + y;
                // Voxels outside the brain mask stay black and are not counted.
                Color color = Color.BLACK;
                if (this.brainMask.get(x)) // only interested in voxels in the brain
                {
                    // Brain voxels left out of the fit, other than lesion voxels, get their
                    // probabilities from their in-mask neighbours first.
                    if (!this.voxelMask.get(x) && (roiMask == null || roiMask[x] == 0.0f)) // fill the unmasked voxels that weren't lesions
                    {
                        fillHole(timePoint, x);
                    }

                    // Non-lesion voxels blend the tissue colours by probability and scale by their
                    // sum; e.g. GM 0.5, WM 0.5 gives 0.5 * 128 + 0.5 * 255 = 191.5 per channel,
                    // and GM 0.8 with OTHER 0.2 gives 102.4 * 0.8 = 81.9, so OTHER darkens a
                    // voxel.
                    if (!(roiMask != null && roiMask[x] > 0.0f))
                    {
                        // compute linear combination from the pixel RGB values
                        final float probabilitySum = this.tissueProbabilities[timePoint][GM_CLASS][x] +
                                this.tissueProbabilities[timePoint][WM_CLASS][x] +
                                this.tissueProbabilities[timePoint][CSF_CLASS][x];
                        for (int i = 0; i < 3; i++)
                        {
                            // combine the RGB for each tissue, with weights as the probabilities of being that class
                            rgb[i] =
                                    (this.tissueProbabilities[timePoint][GM_CLASS][x] * GRAY_RGB[i]) +
                                            (this.tissueProbabilities[timePoint][WM_CLASS][x] * WHITE_RGB[i]) +
                                            (this.tissueProbabilities[timePoint][CSF_CLASS][x] * LIGHT_BLUE_RGB[i]);
                            rgb[i] *= probabilitySum;
                        }
                    }
                    else // combine with the roiMask as well
                    {
                        // Lesion voxels blend the prior colours and then mix in red by coverage;
                        // e.g. coverage 1 gives pure red, and coverage 0.5 gives half red, half
                        // prior colour.
                        for (int i = 0; i < 3; i++)
                        {
                            // combine the RGB for each tissue, with weights as the prior probabilities of that class
                            rgb[i] =
                                    (this.tissuePriors[GM_CLASS][x] * GRAY_RGB[i]) +
                                            (this.tissuePriors[WM_CLASS][x] * WHITE_RGB[i]) +
                                            (this.tissuePriors[CSF_CLASS][x] * LIGHT_BLUE_RGB[i]);
                            rgb[i] = (roiMask[x] * (RED_RGB[i])) +
                                    (1.0f - roiMask[x]) * rgb[i];
                        }
                    }

                    // Clipped to 0 to 255 because the float Color constructor below needs
                    // components in [0, 1].
                    for (int i = 0; i < 3; i++)
                    { // clip the RGB to the range 0-255
                        if (rgb[i] < 0.0f)
                        {
                            rgb[i] = 0.0f;
                        }
                        if (rgb[i] > 255.0f)
                        {
                            rgb[i] = 255.0f;
                        }
                    }

                    // create the colour
                    color =
                            new Color(rgb[0] / 255.0f, rgb[1] / 255.0f, rgb[2] / 255.0f);

                    // count the dominant tissue type, for the purposes of counting volumes
                    if (this.tissueProbabilities[timePoint][GM_CLASS][x] > 0.0f &&
                            this.tissueProbabilities[timePoint][GM_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][WM_CLASS][x] &&
                            this.tissueProbabilities[timePoint][GM_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][CSF_CLASS][x] &&
                            this.tissueProbabilities[timePoint][GM_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][OTHER_CLASS][x])
                    {
                        // Counts the dominant tissue; GM wins ties, then WM, then CSF, and voxels
                        // where OTHER dominates or every probability is 0 are not counted.
                        sliceGM++;

                    }
                    else if (this.tissueProbabilities[timePoint][WM_CLASS][x] > 0.0f &&
                            this.tissueProbabilities[timePoint][WM_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][GM_CLASS][x] &&
                            this.tissueProbabilities[timePoint][WM_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][CSF_CLASS][x] &&
                            this.tissueProbabilities[timePoint][WM_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][OTHER_CLASS][x])
                    {
                        sliceWM++;
                    }
                    else if (this.tissueProbabilities[timePoint][CSF_CLASS][x] > 0.0f &&
                            this.tissueProbabilities[timePoint][CSF_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][GM_CLASS][x] &&
                            this.tissueProbabilities[timePoint][CSF_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][WM_CLASS][x] &&
                            this.tissueProbabilities[timePoint][CSF_CLASS][x] >=
                                    this.tissueProbabilities[timePoint][OTHER_CLASS][x])
                    {
                        sliceCSF++;
                    }
                } // brain mask if

                // Interleaved RGB bytes, three per voxel in slice order.
                slicePixels[(y * 3) + 0] = (byte) (color.getRed() & 0xff);        // Red
                slicePixels[(y * 3) + 1] = (byte) (color.getGreen() & 0xff);      // Green
                slicePixels[(y * 3) + 2] = (byte) (color.getBlue() & 0xff);       // Blue
            } // voxel loop

            // update the image slice
            {
                // Each slice is converted from interleaved RGB to the image's colour type and
                // stored at index z.
                this.classImages[timePoint].putSlice(PixelDataType.RGB_INTERLACED.coerce(slicePixels,
                                colourPixelDataType,
                                true),
                        z);
            }
        } // slices

        try
        {
            appendAuditInfo(this.classImages[timePoint]);
            final String fileName = ImageName.addSuffix(this.t1Images[timePoint].getSuggestedFileName(), "_Classes");
            // The full-size class image is written first; only the in-memory copy is cropped and
            // resampled for the report.
            this.classImages[timePoint].write(fileName);

            // crop off edges if we need to
            if (lastSlice - firstSlice > 12)
            {

                // Only when the GM span exceeds 12 slices: two slices are trimmed at each end and
                // the rest resampled to 12 slices, e.g. GM from slice 20 to 150 gives slices 22 to
                // 148, 127 slices, resampled to 12.
                final int[][] crop = new int[][]{
                        {firstSlice + 2, lastSlice - 2},
                        {0, this.rows - 1},
                        {0, this.cols - 1}};
                this.classImages[timePoint] = ImageUtils.crop(this.classImages[timePoint], crop, null, false);
                // resample the classified image to 12 slices
                this.classImages[timePoint] =
                        ImageUtils.reSample(this.classImages[timePoint],
                                new int[]{
                                        12,
                                        this.rows,
                                        this.cols},
                                InterpolationType.LINEAR,
                                SubSampleType.NN,
                                null,
                                false);
            }

        }
        catch (InvalidArgumentException | InvalidImageException | IOException | CancelledException e)
        {
            // Write, crop and resample failures become InternalError and end the run as
            // INTERNAL_ERROR.
            throw new InternalError(e.getMessage(), e);
        }

        // add information to the report
        if (this.flairImages == null)
        {
            this.reportLines.add("For image: " + this.t1Images[timePoint].getSuggestedFileName());
        }
        else
        {
            this.reportLines.add("For images: ");
            this.reportLines.add(this.t1Images[timePoint].getSuggestedFileName());
            this.reportLines.add(this.flairImages[timePoint].getSuggestedFileName());
        }

        final double totalTissues = sliceGM + sliceWM + sliceCSF;

        if (roiPresent)
        {
            // Lesion area in square mm times slice thickness, divided by 1000, gives ml; e.g. 500
            // mm² with 3 mm slices gives 1.5 ml.
            this.gmLesionVolumes[timePoint] = (float) (gmLesionArea * this.pixelZSize / 1.0E3d);
            this.wmLesionVolumes[timePoint] = (float) (wmLesionArea * this.pixelZSize / 1.0E3d);
            this.totalLesionVolumes[timePoint] = this.gmLesionVolumes[timePoint] + this.wmLesionVolumes[timePoint];
            this.reportLines.add(
                    "GM lesion volume=" +
                            LocaleIndependentFormats.THREE_DP_FORMAT.format(
                                    this.gmLesionVolumes[timePoint]) + " ml");
            this.reportLines.add(
                    "WM lesion volume=" +
                            LocaleIndependentFormats.THREE_DP_FORMAT.format(
                                    this.wmLesionVolumes[timePoint]) + " ml");
            this.reportLines.add(
                    "Total lesion volume=" +
                            LocaleIndependentFormats.THREE_DP_FORMAT.format(
                                    this.totalLesionVolumes[timePoint]) + " ml");
            // Load lines need lesionLoads, which exists only in automatic mode; the values are
            // fractions shown as percentages.
            if (this.lesionLoads != null)
            {
                this.reportLines.add("Probabilistic GM lesion load=" +
                        LocaleIndependentFormats.THREE_DP_FORMAT.format(this.lesionLoads[timePoint][0] * 100.0f) + "%");
                this.reportLines.add("Probabilistic WM lesion load=" +
                        LocaleIndependentFormats.THREE_DP_FORMAT.format(this.lesionLoads[timePoint][1] * 100.0f) + "%");
                this.reportLines.add("Total probabilistic lesion load=" +
                        LocaleIndependentFormats.THREE_DP_FORMAT.format(this.lesionLoads[timePoint][2] * 100.0f) + "%");
            }
        }
        // Counts times voxel volume divided by 1000 give ml; e.g. 600000 GM voxels of 1 mm³ give
        // 600.0 ml.
        this.gmVolumes[timePoint] = (float) (sliceGM * voxelVolume / 1.0E3d);
        this.wmVolumes[timePoint] = (float) (sliceWM * voxelVolume / 1.0E3d);
        this.csfVolumes[timePoint] = (float) (sliceCSF * voxelVolume / 1.0E3d);
        this.reportLines.add(
                "GM volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(this.gmVolumes[timePoint]) + " ml");
        this.reportLines.add(
                "WM volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(this.wmVolumes[timePoint]) + " ml");
        this.reportLines.add(
                "CSF volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(this.csfVolumes[timePoint]) + " ml");
        // IC is GM + WM + CSF, and BPF, GMF and WMF are fractions of it; an IC of 0 gives NaN from
        // the float division.
        final float ic = this.gmVolumes[timePoint] + this.wmVolumes[timePoint] + this.csfVolumes[timePoint];
        this.reportLines.add("IC volume=" + LocaleIndependentFormats.ONE_DP_FORMAT.format(ic) + " ml");
        this.reportLines.add("BPF=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(
                (this.gmVolumes[timePoint] + this.wmVolumes[timePoint]) /
                        ic));
        this.reportLines.add("GMF=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.gmVolumes[timePoint] / ic));
        this.reportLines.add("WMF=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.wmVolumes[timePoint] / ic));

        // calculate the Jacobian integration metrics, for the case of longitudinal images
        this.jacobianChanges = null;
        // The Jacobian change is computed once, at the last time point, because it needs the
        // probabilities of every time point.
        if (timePoint == this.timePointCount - 1 && this.timePointCount > 1)
        {
            // final time-point - calculate the Jacobian integration method GM volume normalisation

            // create a mask of pixels for which GM dominates at any time-point.
            final BitSet gmMask = new BitSet(this.totalPixelCount);  // any voxel that is GM at any timepoint
            for (int tp = 0; tp < this.timePointCount; tp++)
            {
                for (int x = 0; x < this.totalPixelCount; x++)
                {
                    // A voxel joins the GM mask when GM strictly dominates at any time point; ties
                    // do not count here, unlike the volume counts.
                    if (this.tissueProbabilities[tp][GM_CLASS][x] > 0.0f &&
                            this.tissueProbabilities[tp][GM_CLASS][x] > this.tissueProbabilities[tp][WM_CLASS][x] &&
                            this.tissueProbabilities[tp][GM_CLASS][x] > this.tissueProbabilities[tp][CSF_CLASS][x] &&
                            this.tissueProbabilities[tp][GM_CLASS][x] > this.tissueProbabilities[tp][OTHER_CLASS][x])
                    {
                        gmMask.set(x);
                    }
                }
            }
            final int gmCount = gmMask.cardinality();

            this.jacobianChanges = new float[this.timePointCount - 1];
            for (int tp = 0; tp < this.timePointCount - 1; tp++)     // Jacobians array is one less than number of time-points
            {
                double sum = 0.0d;
                for (int x = 0; x < this.totalPixelCount; x++)
                {
                    if (gmMask.get(x))
                    {
                        sum += this.jacobians[tp][x];
                    }
                }
                // Mean Jacobian over the GM mask minus 1; e.g. a mean of 0.98 gives -0.02,
                // reported as -2.0000%. An empty mask gives NaN.
                this.jacobianChanges[tp] = (float) ((sum / gmCount) - 1.0d);
                this.reportLines.add(
                        "Change in GM volume (Jacobian integration method) time-point " + Integer.toString(tp + 1) +
                                " to " + Integer.toString(tp + 2) + "=" +
                                LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.jacobianChanges[tp] * 100.0f) + "%");
            }
        }

        if (this.organiserFrame != null)
        {
            this.organiserFrame.showStatus("volumes calculated");
        }
    } // calculateVolumes()

    /*
     * Write the volumes report.
     */
    private void writeReport()
    {
        ReportGenerator reportGenerator = null;
        try
        {
            // The ".pdf" name is used only on the command-line path; under a GUI the generator
            // gets reportName directly.
            final File reportFile = new File(this.reportName + ".pdf");
            if (this.organiserFrame == null) // running from command line
            {
                // From the command line, every report line is printed to standard output whether
                // or not a PDF was requested.
                for (String line : this.reportLines)
                {
                    System.out.println(getProgName() + ": " + line);
                }
                if (this.createReport)
                {
                    reportGenerator = new PdfReportGenerator(this.reportTitle, reportFile);
                }

            }
            else  // running from GUI
            {
                // Under a GUI the generator comes from ReportGenerator.getInstance; a null return
                // means the user cancelled, and no report is written.
                reportGenerator =
                        ReportGenerator.getInstance(this.organiserFrame,
                                this.reportLines,
                                this.reportTitle,
                                this.reportName);
                if (reportGenerator == null)
                {
                    this.organiserFrame.showStatus("report cancelled");
                }
            }
            if (reportGenerator != null)
            {
                if (this.organiserFrame != null)
                {
                    this.organiserFrame.showStatus("writing report ...");
                }
                // Passes the lesion arrays as they are; null lesion arrays drop the matching rows
                // from the table.
                addReportContent(reportGenerator,
                        this.gmLesionVolumes,
                        this.wmLesionVolumes,
                        this.totalLesionVolumes,
                        this.lesionLoads,
                        this.gmVolumes,
                        this.wmVolumes,
                        this.csfVolumes,
                        this.jacobianChanges,
                        this.classImages);

                if (this.organiserFrame != null)
                {
                    this.organiserFrame.showStatus("report created");
                }
                else
                {
                    System.out.println(getProgName() + ": report written to " + reportFile.toString());
                }
            }

            // Class images are closed once any report has used them.
            for (ReadableImage classImage : this.classImages)
            {
                // Close failures are ignored so the remaining images still get closed.
                try
                {
                    classImage.close();
                }
                catch (InvalidImageException e)
                {
                }
            }
        }
        catch (IOException e)
        {
            // Report errors set errorMessage but do not change the exit status already returned.
            this.errorMessage = "could not create report: " + e.getMessage();
        }
        catch (DocumentException e)
        {
            this.errorMessage = "could not create report: " + e.getMessage();
        }

    } // writeReport()

    /*
     * Add the volume content to the report.
     */
    private void addReportContent(final ReportGenerator reportGenerator,
                                  final float[] gmLesionVolumes,
                                  final float[] wmLesionVolumes,
                                  final float[] totalLesionVolumes,
                                  final float[][] lesionLoads,
                                  final float[] gmVolumes,
                                  final float[] wmVolumes,
                                  final float[] csfVolumes,
                                  final float[] jacobianChanges,
                                  final ReadableImage[] classImages) throws IOException
    {
        // build array for column headers
        final String[] colHeaders = new String[this.timePointCount];
        // One column per time point, or a single cross-sectional column.
        if (this.timePointCount > 1)
        {
            for (int tp = 0; tp < this.timePointCount; tp++)
            {
                colHeaders[tp] = "Time-point " + Integer.toString(tp + 1);
            }
        }
        else
        {
            colHeaders[0] = "Cross-sectional data";
        }

        // build arrays for row headers
        int numRowHeaders = 7; // for GM, WM, CSF and IC volumes, BPF, GMF and WMF

        // 7 base rows, plus 3 for lesion volumes, plus 3 more for lesion loads; e.g. automatic
        // mode with loads gives 13 rows.
        if (totalLesionVolumes != null)
        {
            numRowHeaders += 3;    // for GM, WM and total lesion volumes
            if (lesionLoads != null)
            {
                numRowHeaders += 3;
            }
        }

        final String[] volumeSRowHeaders = new String[numRowHeaders];
        int rowIndex = 0;
        // Row headers follow the same order as the table fill below: lesion volumes, lesion loads,
        // then tissue measures.
        if (totalLesionVolumes != null)
        {
            volumeSRowHeaders[rowIndex + 0] = "GM lesion volume / ml";
            volumeSRowHeaders[rowIndex + 1] = "WM lesion volume / ml";
            volumeSRowHeaders[rowIndex + 2] = "Total lesion volume / ml";
            rowIndex += 3;
            if (lesionLoads != null)
            {
                volumeSRowHeaders[rowIndex + 0] = "Probabilistic GM lesion load";
                volumeSRowHeaders[rowIndex + 1] = "Probabilistic WM lesion load";
                volumeSRowHeaders[rowIndex + 2] = "Total probabilistic lesion load";
                rowIndex += 3;
            }
        }
        volumeSRowHeaders[rowIndex + 0] = "GM volume / ml";
        volumeSRowHeaders[rowIndex + 1] = "WM volume / ml";
        volumeSRowHeaders[rowIndex + 2] = "CSF volume / ml";
        volumeSRowHeaders[rowIndex + 3] = "IC volume / ml";
        volumeSRowHeaders[rowIndex + 4] = "BPF";
        volumeSRowHeaders[rowIndex + 5] = "GMF";
        volumeSRowHeaders[rowIndex + 6] = "WMF";

        // These paragraphs come before the per-time-point image names and the tables.
        reportGenerator.addParagraph("MRF Strength=" + LocaleIndependentFormats.THREE_DP_FORMAT.format(this.mrfWeight));
        reportGenerator.addParagraph(
                "Registered images pixel width=" +
                        LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.pixelXSize) + " mm");
        reportGenerator.addParagraph(
                "Registered images pixel height=" +
                        LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.pixelYSize) + " mm");
        reportGenerator.addParagraph(
                "Registered images pixel depth=" +
                        LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.pixelZSize) + " mm");

        // populate the table cells
        final String[][] volumeTableContents = new String[numRowHeaders][this.timePointCount];
        for (int tp = 0; tp < this.timePointCount; tp++)
        {
            if (this.timePointCount > 1)
            {
                reportGenerator.addParagraph("For time-point " + Integer.toString(tp + 1));
            }
            if (this.flairImages == null)
            {
                reportGenerator.addParagraph("Image: " + this.t1Images[tp].getSuggestedFileName());
            }
            else
            {
                reportGenerator.addParagraph("Images: ");
                reportGenerator.addParagraph(this.t1Images[tp].getSuggestedFileName());
                reportGenerator.addParagraph(this.flairImages[tp].getSuggestedFileName());
            }
            // The row index restarts for each column so that each time point's values line up with
            // the headers.
            rowIndex = 0;
            if (totalLesionVolumes != null)
            {
                volumeTableContents[rowIndex++][tp] =
                        LocaleIndependentFormats.THREE_DP_FORMAT.format(gmLesionVolumes[tp]);
                volumeTableContents[rowIndex++][tp] =
                        LocaleIndependentFormats.THREE_DP_FORMAT.format(wmLesionVolumes[tp]);
                // Total lesion volume is recomputed as GM + WM rather than read from
                // totalLesionVolumes.
                volumeTableContents[rowIndex++][tp] =
                        LocaleIndependentFormats.THREE_DP_FORMAT.format(gmLesionVolumes[tp] +
                                wmLesionVolumes[tp]);
                // When a time point has no loads, its three load cells are left null.
                if ((lesionLoads != null) && (lesionLoads[tp] != null))
                {
                    volumeTableContents[rowIndex++][tp] =
                            LocaleIndependentFormats.THREE_DP_FORMAT.format(lesionLoads[tp][0] * 100.0f) + "%";
                    volumeTableContents[rowIndex++][tp] =
                            LocaleIndependentFormats.THREE_DP_FORMAT.format(lesionLoads[tp][1] * 100.0f) + "%";
                    volumeTableContents[rowIndex++][tp] =
                            LocaleIndependentFormats.THREE_DP_FORMAT.format(lesionLoads[tp][2] * 100.0f) + "%";
                }
            }

            volumeTableContents[rowIndex++][tp] = LocaleIndependentFormats.ONE_DP_FORMAT.format(gmVolumes[tp]);
            volumeTableContents[rowIndex++][tp] = LocaleIndependentFormats.ONE_DP_FORMAT.format(wmVolumes[tp]);
            volumeTableContents[rowIndex++][tp] = LocaleIndependentFormats.ONE_DP_FORMAT.format(csfVolumes[tp]);
            // IC, BPF, GMF and WMF are recomputed here in the same way as in calculateVolumes.
            final float ic = gmVolumes[tp] + wmVolumes[tp] + csfVolumes[tp];
            volumeTableContents[rowIndex++][tp] = LocaleIndependentFormats.ONE_DP_FORMAT.format(ic);
            volumeTableContents[rowIndex++][tp] =
                    LocaleIndependentFormats.FOUR_DP_FORMAT.format((gmVolumes[tp] + wmVolumes[tp]) / ic);
            volumeTableContents[rowIndex++][tp] = LocaleIndependentFormats.FOUR_DP_FORMAT.format(gmVolumes[tp] / ic);
            volumeTableContents[rowIndex++][tp] = LocaleIndependentFormats.FOUR_DP_FORMAT.format(wmVolumes[tp] / ic);
        }

        // generate the volume tables
        reportGenerator.addParagraph(" "); // spacer
        reportGenerator.addTable("Volumes", colHeaders, volumeSRowHeaders, volumeTableContents);

        if (this.timePointCount > 1)
        {
            // The Jacobian table has one row per consecutive pair of time points and a single
            // column.
            final String[][] jacobianTableContents = new String[this.timePointCount - 1][1]; // one less time-point in this 2D table
            final String[] jacobianDRowHeaders = new String[]{"Change in GM Volume"};
            final String[] jacobianSRowHeaders = new String[this.timePointCount - 1];
            for (int tp = 0; tp < this.timePointCount - 1; tp++)
            {
                jacobianSRowHeaders[tp] = "Time-point " + Integer.toString(tp + 1) + " to " + Integer.toString(tp + 2);
                // The change is stored as a fraction; the percentage format turns e.g. -0.02 into
                // a percentage string.
                jacobianTableContents[tp][0] = LocaleIndependentFormats.FOUR_DP_PERCENTAGE_FORMAT.format(jacobianChanges[tp]);
            }
            reportGenerator.addTable("Jacobian integration method",
                    jacobianDRowHeaders,
                    jacobianSRowHeaders,
                    jacobianTableContents);
        }

        // Class images are added only to report types that are not TEXT, after the tables.
        if (reportGenerator.getReportType() != ReportGenerator.ReportType.TEXT)
        {
            for (int tp = 0; tp < this.timePointCount; tp++)
            {
                String suffix = "";
                if (this.timePointCount > 1)
                {
                    suffix = " at time-point " + (tp + 1);
                }
                reportGenerator.addImage(classImages[tp], "Tissue classes" + suffix);
            }
        }
        // The report is generated only after every paragraph, table and image has been added.
        reportGenerator.generateReport();
    } // addReportContent()

    /*
     * Measure the lesion area within the supplied ROI.
     */
    private float[] measureLesionArea(final ROI roi,
                                      final int timePoint)
    {
        // Offset of the ROI's slice in the flat voxel arrays.
        final int sliceOffset = roi.getSlice() * this.cols * this.rows;
        final float pixelArea = this.pixelXSize * this.pixelYSize;
        // Index 0 collects WM area and index 1 GM area, matching the way calculateVolumes reads
        // them.
        final float[] areas = new float[2]; // index 0 is WM, index 1 is GM
        // rasterise the ROI into pixels
        final Rectangle2D bounds = roi.getBoundingRectangle(this.cols, this.rows, this.pixelXSize, this.pixelYSize);
        // The pixel bounding box of the ROI; the maximum is rounded up so partly covered edge
        // pixels are still visited.
        final int minX = (int) bounds.getX();
        final int minY = (int) bounds.getY();
        final int maxX = (int) StrictMath.ceil(bounds.getX() + bounds.getWidth());
        final int maxY = (int) StrictMath.ceil(bounds.getY() + bounds.getHeight());

        try
        {
            for (int y = minY; y < maxY; y++)
            {
                // Each pixel's mm position is used to build a pixel-sized rectangle that can be
                // intersected with the ROI.
                final double yMm = ROI.pixPosToMm(y, this.rows, this.pixelYSize);
                for (int x = minX; x < maxX; x++)
                {
                    final double xMm = ROI.pixPosToMm(x, this.cols, this.pixelXSize);
                    final RectangularROI r = new RectangularROI(xMm, yMm, this.pixelXSize, this.pixelYSize);
                    final List<ROI> intersection = r.intersect(roi);
                    // A pixel with no intersection adds no area and keeps its probabilities.
                    if (intersection != null && intersection.size() > 0)
                    {
                        double voxelArea = 0.0d;
                        // An intersection may have several pieces; their areas are summed.
                        for (ROI roi2 : intersection)
                        {
                            final ROIStats stats =
                                    roi2.getStats(null, null, this.cols, this.rows, 0, this.pixelXSize, this.pixelYSize, null);
                            if (stats != null)
                            {
                                voxelArea += stats.area;
                            }
                        }

                        final int index = sliceOffset + y * this.cols + x;
                        // The pixel's whole area goes to WM when the WM prior is strictly higher,
                        // and otherwise to GM, so ties count as GM.
                        if (this.tissuePriors[WM_CLASS][index] > this.tissuePriors[GM_CLASS][index])
                        {
                            areas[0] += voxelArea;
                        }
                        else
                        {
                            areas[1] += voxelArea;
                        }

                        /*
                         * Apportion lesion content to tissue probabilities.
                         */
                        final float pixelPortion = (float) voxelArea / pixelArea;
                        // Lesion content is split between GM and WM by their priors, or 50/50 when
                        // both priors are 0.
                        float gmPortion = 0.5f;
                        if (this.tissuePriors[GM_CLASS][index] + this.tissuePriors[WM_CLASS][index] > 0.0f)
                        {
                            gmPortion =
                                    this.tissuePriors[GM_CLASS][index] /
                                            (this.tissuePriors[GM_CLASS][index] + this.tissuePriors[WM_CLASS][index]);
                        }
                        final float wmPortion = 1.0f - gmPortion;
                        // Blends towards the split by covered fraction; e.g. half a pixel covered,
                        // GM prior 0.3 and WM prior 0.6 give a GM share of 1/3, so GM 0.2 becomes
                        // 1/3 * 0.5 + 0.2 * 0.5 = 0.267. CSF and OTHER are left unchanged.
                        this.tissueProbabilities[timePoint][GM_CLASS][index] =
                                (gmPortion * pixelPortion) +
                                        this.tissueProbabilities[timePoint][GM_CLASS][index] *
                                                (1.0f - pixelPortion);
                        this.tissueProbabilities[timePoint][WM_CLASS][index] =
                                (wmPortion * pixelPortion) +
                                        this.tissueProbabilities[timePoint][WM_CLASS][index] *
                                                (1.0f - pixelPortion);
                    }
                }
            }
        }
        catch (ROIException e)
        {
            // ROI geometry failures become InternalError.
            throw new InternalError(e.getMessage(), e);
        }

        return areas;
    } // measureLesionArea()

    // fill a hole in the supplied voxel
    private void fillHole(final int timePoint,
                          final int x)
    {
        // Only interior voxels are filled; voxels on the first or last slice, row or column keep
        // their values.
        final int xSlice = x / this.slicePixelCount;
        if (xSlice > 0 &&
                xSlice < this.slices - 1)
        {
            final int xRow = (x - (xSlice * this.slicePixelCount)) / this.cols;
            if (xRow > 0 &&
                    xRow < this.rows - 1)
            {
                final int xCol = x % this.cols;
                if (xCol > 0 &&
                        xCol < this.cols - 1)
                {
                    // The six face neighbours: left and right in the row, up and down a row, and
                    // backward and forward a slice.
                    final int left = x - 1;
                    final int right = x + 1;
                    final int up = x - this.cols;
                    final int down = x + this.cols;
                    final int forward = x + this.slicePixelCount;
                    final int backward = x - this.slicePixelCount;

                    // convolve with a simple box filter on the neighbour values
                    final float[] sum = new float[NUM_TISSUES];
                    // Only neighbours in the voxel mask count, so values from other filled holes
                    // or excluded voxels are not averaged in.
                    int count = 0;

                    // only use neighbours that are in the voxel mask
                    if (this.voxelMask.get(left))
                    {
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            sum[tissue] += this.tissueProbabilities[timePoint][tissue][left];
                        }
                        count++;
                    }
                    if (this.voxelMask.get(right))
                    {
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            sum[tissue] += this.tissueProbabilities[timePoint][tissue][right];
                        }
                        count++;
                    }
                    if (this.voxelMask.get(up))
                    {
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            sum[tissue] += this.tissueProbabilities[timePoint][tissue][up];
                        }
                        count++;
                    }
                    if (this.voxelMask.get(down))
                    {
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            sum[tissue] += this.tissueProbabilities[timePoint][tissue][down];
                        }
                        count++;
                    }
                    if (this.voxelMask.get(backward))
                    {
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            sum[tissue] += this.tissueProbabilities[timePoint][tissue][backward];
                        }
                        count++;
                    }
                    if (this.voxelMask.get(forward))
                    {
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            sum[tissue] += this.tissueProbabilities[timePoint][tissue][forward];
                        }
                        count++;
                    }
                    // With no valid neighbour the voxel keeps its probabilities; otherwise it
                    // takes the mean, e.g. GM 0.8 and 0.6 from two neighbours give 0.7.
                    if (count > 0)
                    { // i.e. if any neighbours are in the mask
                        for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        {
                            this.tissueProbabilities[timePoint][tissue][x] = sum[tissue] / count;
                        }
                    }
                }
            }
        }
    } // fillHole

    /*
     * Segment the lesions, based on the input images.
     */
    private void segmentLesions(final int timePoint, float[][] regionPriors)
            throws InvalidImageException, NotFittedException
    {
        // compute distance transforms from the two masks
        final BitSet wmMask = EMClassifyWorker.this.wmNormaliserMask(timePoint);
        // The first mask holds voxels outside the brain or in CSF with LV probability at most
        // 0.05; its distance map drives the first logistic weight.
        final float[] distanceToWM = DistanceTransform.distanceTransform3D(wmMask,
                this.cols,
                this.rows,
                this.slices,
                this.pixelXSize,
                this.pixelYSize,
                this.pixelZSize);

        // The second mask holds ventricle-like CSF (LV probability above 0.05); its distance map
        // drives the second logistic weight.
        final BitSet csfMask = lesionSeedMask(timePoint);
        final float[] distanceToCSF = DistanceTransform.distanceTransform3D(csfMask,
                this.cols,
                this.rows,
                this.slices,
                this.pixelXSize,
                this.pixelYSize,
                this.pixelZSize);

        // copy bias-corrected T1w and FLAIR pixels
        final float[] t1Pixels = new float[this.totalPixelCount];
        final float[] flairPixels = new float[this.totalPixelCount];
        // Bias-corrected intensities are rebuilt only inside the brain mask, and the rest stay 0;
        // channel 1 is read, so a FLAIR image is needed.
        for (int j = 0; j < this.totalPixelCount; j++)
        {
            if (this.brainMask.get(j)) // if this voxel is probably in the brain
            {
                t1Pixels[j] = (float) Math.exp(this.logIntensities[j][0] - this.biasField[0][j]);
                flairPixels[j] = (float) Math.exp(this.logIntensities[j][1] - this.biasField[1][j]);
            }
        }
        final float[] gmProbabilities = this.tissueProbabilities[timePoint][GM_CLASS];
        final float[] wmProbabilities = this.tissueProbabilities[timePoint][WM_CLASS];
        final float[] csfProbabilities = this.tissueProbabilities[timePoint][CSF_CLASS];
        // Statistics are taken per tissue, weighted by the current probabilities, and read as T1-w
        // mean, T1-w SD, FLAIR mean and FLAIR SD at indices 0 to 3.
        final float[] gmStats = TissueNormaliser.getStatistics(t1Pixels,
                flairPixels,
                gmProbabilities,
                this.cols, this.rows, this.slices);
        final float[] wmStats = TissueNormaliser.getStatistics(t1Pixels,
                flairPixels,
                wmProbabilities,
                this.cols, this.rows, this.slices);
        final float[] csfStats = TissueNormaliser.getStatistics(t1Pixels,
                flairPixels,
                csfProbabilities,
                this.cols, this.rows, this.slices);
        final float wmT1Mean = wmStats[0];
        final float wmT1SD = wmStats[1];
        final float wmFLAIRMean = wmStats[2];
        final float wmFLAIRSD = wmStats[3];
        final float gmFLAIRMean = gmStats[2];
        final float gmFLAIRSD = gmStats[3];
        final float csfFLAIRMean = csfStats[2];
        final float csfFLAIRSD = csfStats[3];
        // The minimum evidence for a seed is a linear function of the GM/WM FLAIR mean ratio; e.g.
        // a ratio of 1.1 gives 4.9707 * 1.1 - 4.9493 = 0.518.
        final float lesionMinRatio = 4.9707f * (gmFLAIRMean / wmFLAIRMean) - 4.9493f;
        // Base FLAIR threshold of three SDs above the WM mean, e.g. mean 300 and SD 40 give 420;
        // the T1-w bound is formed in the same way.
        final float wmFLAIRUpper = (float) (wmFLAIRMean + 3.0d * wmFLAIRSD);
        final float wmT1Upper = wmT1Mean + 3.0f * wmT1SD;
        if (this.verbose)
        {
            System.out.println(getProgName() + ": global WM threshold= " + wmFLAIRUpper);
        }

        // calculate weights and scores etc for each voxel
        final float[] weightFactors = new float[slices * rows * cols];
        final float[] evidenceScores = new float[slices * rows * cols];
        final float[] lesionThresholds = new float[slices * rows * cols];
        final BitSet voxel2Mask = new BitSet(slices * rows * cols);
        // Starts all set, and WM-dominant scored voxels are cleared, so the mask marks voxels that
        // are not WM-dominant.
        final BitSet wmRegionMask = new BitSet(slices * rows * cols); // the non-WM-dominant part of the mask
        wmRegionMask.set(0, slices * rows * cols);

        // Sized by regionPriors, which must be non-null here; it has one entry per region
        // statistic because regionPriors was built from regionStats.
        final float[] offsetFlairs = new float[regionPriors.length];
        for (int region = 0; region < this.regionStats.length; region++)
        {
            // sets the FLAIR threshold for each region
            final float lesionThreshold = this.regionStats[region].getThreshold(gmFLAIRMean,
                    gmFLAIRSD,
                    csfFLAIRMean,
                    csfFLAIRSD,
                    wmFLAIRUpper,
                    this.regionThreshold);
            // Each region's offset is its threshold minus the base threshold, e.g. a region
            // threshold of 470 against 420 gives +50.
            offsetFlairs[region] = lesionThreshold - wmFLAIRUpper;
        }

        // Voxels where the blurred reference mask is at 0.5 or above are skipped by the scoring
        // below.
        final float[] smoothedRefImage = EMMaskUtils.blurMask(this.referenceImage, this.brainMask, this.progressWorker);

        // now compute the evidence for every voxel
        for (int z = 0; z < slices; z++)
        {
            for (int y = 0; y < rows; y++)
            {
                for (int x = 0; x < cols; x++)
                {
                    // Flat index of voxel (x, y, z).
                    final int index = z * this.slicePixelCount + y * cols + x;
                    if (this.brainMask.get(index) && smoothedRefImage[index] < 0.5f)
                    {
                        // A voxel's threshold is the base plus each region's offset weighted by
                        // its region prior; e.g. 420 + 50 * 0.4 gives 440.
                        lesionThresholds[index] = wmFLAIRUpper;
                        for (int region = 0; region < regionPriors.length; region++)
                        {
                            if (regionPriors[region][index] > 0.0f)
                            {
                                lesionThresholds[index] += offsetFlairs[region] * regionPriors[region][index];
                            }
                        }

                        // compute weight for that voxel, based on the distances from the two masks.
                        weightFactors[index] =
                                ((float) (0.9d * (1.0d / (1.0d + Math.exp(-(distanceToWM[index] - T1_SIGMOID_CENTRE)))) + T1_SIGMOID_FLOOR)) *
                                        ((float) (1.0d * (1.0d / (1.0d + Math.exp(-(distanceToCSF[index] - FLAIR_SIGMOID_CENTRE)))) + FLAIR_SIGMOID_OFFSET));

                        // compute evidence score
                        if (flairPixels[index] > lesionThresholds[index] &&
                                t1Pixels[index] < wmT1Upper)
                        {
                            // Candidates need FLAIR above the local threshold and T1-w below the
                            // WM bound; e.g. FLAIR 480 against 440 with GM FLAIR SD 40 gives z =
                            // 1, and a weight of 0.9 gives evidence 0.9, above 0.518, so the voxel
                            // becomes a seed.
                            final float zScore = (flairPixels[index] - lesionThresholds[index]) / gmFLAIRSD;
                            evidenceScores[index] = weightFactors[index] * zScore;
                            if (evidenceScores[index] > lesionMinRatio)
                            {
                                voxel2Mask.set(index);
                            }
                        }

                        // Marks WM-dominant voxels outside lesions for the WM contact count below.
                        if (isWMDominant(timePoint, index))
                        {
                            wmRegionMask.clear(index);
                        }
                    }
                }
            }
        }

        float[] potentialLesionMembership;
        // The bias-corrected images are built for the fuzzy connectedness step and closed when it
        // finishes.
        try (final ReadableImage t1Pixels2 = biasCorrectedImage(0, timePoint);
             final ReadableImage flairPixels2 = biasCorrectedImage(1, timePoint);
             // now find connected prospective lesions around each probable lesion seed
             final WritableImage gmProbabilityImage = ImageUtils.getWritableImage(this.t1Images[0],
                     PixelDataType.FLOAT);
             final WritableImage gmProbImage = ImageUtils.getWritableImage(this.t1Images[0],
                     PixelDataType.FLOAT))
        {
            gmProbabilityImage.putPix(this.tissuePriors[GM_CLASS], true);
            gmProbImage.putPix(this.tissueProbabilities[timePoint][GM_CLASS], true);
            // Seeds are voxels passing both GM thresholds, on the prior (0.75) and on the current
            // probability (0.99999).
            final MaskBitSet seedMask = new MaskBitSet(gmProbabilityImage, Double.valueOf(0.75));
            seedMask.and(new MaskBitSet(gmProbImage, Double.valueOf(0.99999))); // final region must be mostly GM

            final float minSimilarity = 1.0E-3f;
            final IntensityRelation[] relations = new IntensityRelation[]{IntensityRelation.UNKNOWN, IntensityRelation.UNKNOWN};
            // Fuzzy connectedness from the GM seeds over both bias-corrected channels; the minimum
            // similarity is 0.001, and both intensity relations are UNKNOWN.
            final MaskSeededConnectWorker connectWorker = new MaskSeededConnectWorker(seedMask,
                    new ReadableImage[]{t1Pixels2, flairPixels2},
                    minSimilarity,
                    relations);

            connectWorker.execute();
            try
            {
                // Waits for the connect worker; its own errorMessage is checked because errors are
                // reported that way rather than thrown.
                final ExitStatus exitStatus = connectWorker.get();
                if (connectWorker.errorMessage != null)
                {
                    throw new InvalidArgumentException(connectWorker.errorMessage);
                }
                // The returned array gives each voxel's membership of the region connected to the
                // GM seeds.
                potentialLesionMembership = connectWorker.validateParameters();                    // fuzzy membership result
            }
            catch (InterruptedException | CancellationException e)
            {
                throw new CancelledException("cancelled");
            }
            catch (ExecutionException e)
            {
                throw new InternalError(e.getMessage());
            }
        }
        catch (Throwable e)
        {
            // Any failure in this block, including the rethrows above, leaves as InternalError.
            throw new InternalError(e.getMessage(), e);
        }

        // consider each particle of potential lesions, for connectivity to a seed region
        for (Particle2 particle : Particle2.findParticles(voxel2Mask,
                this.cols, this.rows, this.slices,
                true,
                Connectivity.EDGE,
                true,
                null,
                null))
        {
            // calculate max evidence and summed membership for particle
            double maxEvidence = 0.0d;
            // Sums connectedness membership and finds the largest FLAIR excess over the threshold,
            // starting from 0.
            double sumMembership = 0.0d;
            for (Point3i point : particle)
            {
                final int index = point.z * this.slicePixelCount + point.y * this.cols + point.x;
                sumMembership += potentialLesionMembership[index];
                final float evidence = flairPixels[index] - lesionThresholds[index];
                if (evidence > maxEvidence)
                {
                    maxEvidence = evidence;
                }
            }

            // Particles mostly connected to the GM seeds (mean membership 0.5 or more) are
            // rejected.
            if (sumMembership / particle.size() < 0.5d)
            {
                final Particle2 shell = particle.getNeighbourhood();
                final int neighbourhoodSize = shell.countNeighbours(this.cols, this.rows, this.slices);
                // neighbourhoodSize / touchingWm is integer division; e.g. 30 / 7 gives 4, so an
                // excess of 0.05 gives 0.2 > 0.12. A particle that touches no WM passes this test
                // without the ratio being evaluated.
                final int touchingWm = shell.countAdjacentIn(wmRegionMask, this.cols, this.rows, this.slices);
                // A particle whose mean GM prior is 0.75 or more is also rejected.
                if ((touchingWm == 0 ||
                        (maxEvidence * (neighbourhoodSize / touchingWm) > 0.12d)) &&
                        (particle.meanOf(this.tissuePriors[GM_CLASS]) < 0.75))
                {
                    // accept this particle

                    for (Point3i point : shell)
                    {
                        // Sets a soft membership for each point that getNeighbourhood returned.
                        final int index = point.z * this.slicePixelCount + point.y * this.cols + point.x;
                        final float flairThreshold = lesionThresholds[index];
                        // Logistic in the FLAIR excess scaled by the WM FLAIR SD: 0.5 at the
                        // threshold, and 1 / (1 + e^-1) = 0.731 at one SD above it.
                        this.roiMasks[timePoint][index] = 1.0f / (1.0f + (float) Math.exp(-(flairPixels[index] - flairThreshold) / wmStats[3]));

                        // WM loses the lesion share and GM takes what is left; e.g. membership
                        // 0.731 with WM 0.9 gives WM 0.169 and GM 1 - 0.731 - 0.169 = 0.1. Both
                        // are floored at 0, and CSF and OTHER are unchanged.
                        this.tissueProbabilities[timePoint][WM_CLASS][index] -= this.roiMasks[timePoint][index];
                        if (this.tissueProbabilities[timePoint][WM_CLASS][index] < 0.0f)
                        {
                            this.tissueProbabilities[timePoint][WM_CLASS][index] = 0.0f;
                        }
                        this.tissueProbabilities[timePoint][GM_CLASS][index] =
                                1.0f - this.roiMasks[timePoint][index] - this.tissueProbabilities[timePoint][WM_CLASS][index];
                        if (this.tissueProbabilities[timePoint][GM_CLASS][index] < 0.0f)
                        {
                            this.tissueProbabilities[timePoint][GM_CLASS][index] = 0.0f;
                        }
                        // Removing the voxel keeps it out of any step that uses the voxel mask for
                        // the rest of this pass.
                        this.voxelMask.clear(index);    // remove the new ROI voxel from future classifications

                    }
                }
            }
        }
    }

    /*
     * Return true if the GM probability is dominant, at the supplied timePoint and voxel index.
     * This means that it is greater than the WM, CSF and other probabilities, and the voxel is not in a lesion.
     */
    private boolean isGMDominant(final int timePoint,
                                 final int x)
    {
        // Uses strict comparisons, so ties give false, and any positive lesion coverage excludes
        // the voxel.
        return this.tissueProbabilities[timePoint][GM_CLASS][x] > this.tissueProbabilities[timePoint][WM_CLASS][x] &&
                this.tissueProbabilities[timePoint][GM_CLASS][x] > this.tissueProbabilities[timePoint][CSF_CLASS][x] &&
                this.tissueProbabilities[timePoint][GM_CLASS][x] > this.tissueProbabilities[timePoint][OTHER_CLASS][x] &&
                (this.roiMasks == null || this.roiMasks[timePoint] == null || this.roiMasks[timePoint][x] <= 0.0f);
    }

    /*
     * Return true if the WM probability is dominant, at the supplied timePoint and voxel index.
     * This means that it is greater than the GM, CSF and other probabilities, and the voxel is not in a lesion.
     */
    private boolean isWMDominant(final int timePoint,
                                 final int x)
    {
        // isWMDominant, isGMDominant and isCSFDominant check the lesion mask the same way, and a
        // null roiMasks, or a null entry for this time point, counts as no lesion.
        return this.tissueProbabilities[timePoint][WM_CLASS][x] > this.tissueProbabilities[timePoint][GM_CLASS][x] &&
                this.tissueProbabilities[timePoint][WM_CLASS][x] > this.tissueProbabilities[timePoint][CSF_CLASS][x] &&
                this.tissueProbabilities[timePoint][WM_CLASS][x] > this.tissueProbabilities[timePoint][OTHER_CLASS][x] &&
                (this.roiMasks == null || this.roiMasks[timePoint] == null || this.roiMasks[timePoint][x] <= 0.0f);
    }

    /*
     * Return true if the CSF probability is dominant, at the supplied timePoint and voxel index.
     * This means that it is greater than the GM, WM and other probabilities, and the voxel is not in a lesion.
     */
    private boolean isCSFDominant(final int timePoint,
                                  final int x)
    {
        // segmentLesions uses this to split CSF voxels into the two distance-transform masks.
        return this.tissueProbabilities[timePoint][CSF_CLASS][x] > this.tissueProbabilities[timePoint][GM_CLASS][x] &&
                this.tissueProbabilities[timePoint][CSF_CLASS][x] > this.tissueProbabilities[timePoint][WM_CLASS][x] &&
                this.tissueProbabilities[timePoint][CSF_CLASS][x] > this.tissueProbabilities[timePoint][OTHER_CLASS][x] &&
                (this.roiMasks == null || this.roiMasks[timePoint] == null || this.roiMasks[timePoint][x] <= 0.0f);
    }

    /*
     * Return a mask of voxels that are either outside the brain mask,
     * or CSF dominant with a low LV probability.
     */
    private BitSet wmNormaliserMask(final int timePoint)
    {
        final BitSet mask = new BitSet(this.totalPixelCount);

        for (int x = 0; x < this.totalPixelCount; x++)
        {
            // Voxels outside the brain are included, as well as CSF-dominant voxels with LV
            // probability at most 0.05.
            if (!this.brainMask.get(x) ||
                    (isCSFDominant(timePoint, x) && this.lvProbability[x] <= 0.05f))
            {
                mask.set(x);
            }
        }
        return mask;
    }

    /*
     * Return a mask of brain voxels that are CSF dominant with a higher LV probability.
     */
    private BitSet lesionSeedMask(final int timePoint)
    {
        final BitSet mask = new BitSet(this.totalPixelCount);

        for (int x = 0; x < this.totalPixelCount; x++)
        {
            // The complement of the CSF part of wmNormaliserMask: CSF-dominant brain voxels with
            // LV probability above 0.05.
            if (this.brainMask.get(x) &&
                    isCSFDominant(timePoint, x) && this.lvProbability[x] > 0.05f)
            {
                mask.set(x);
            }
        }
        return mask;
    }


    /*
     * Append audit info to a Writable image.
     */
    private void appendAuditInfo(final WritableImage image)
    {
        try
        {
            // Records the MRF strength and the comma-separated input file names of every time
            // point.
            image.appendAuditInfo("MRF Strength", Float.toString(this.mrfWeight));
            StringBuilder inputFileNames = new StringBuilder();
            for (int tp = 0; tp < this.t1Images.length; tp++)
            {
                inputFileNames.append(this.t1Images[tp].getSuggestedFileName());
                if (tp < this.t1Images.length - 1)
                {
                    inputFileNames.append(",");
                }
            }
            image.appendAuditInfo("T1-w input images", inputFileNames.toString());
            if (this.flairImages != null)
            {
                inputFileNames = new StringBuilder();
                for (int tp = 0; tp < this.flairImages.length; tp++)
                {
                    inputFileNames.append(this.flairImages[tp].getSuggestedFileName());
                    if (tp < this.flairImages.length - 1)
                    {
                        inputFileNames.append(",");
                    }
                }
                // FLAIR names are added only when FLAIR images exist.
                image.appendAuditInfo("FLAIR input images", inputFileNames.toString());
            }
        }
        catch (IOException e)
        {
            // carry on
        }
    }

    /**
     * A thread that adds the log likelihood of a strided share of the voxels in the voxel mask to a shared sum.
     * <p>
     * The likelihood of a voxel is the mixture of the tissue class densities, each weighted by the voxel's tissue
     * probability at the time point; it is summed in log form.
     */
    static final class LikelihoodThread extends Thread
    {
        /**
         * Shared worker, read-only here; each task covers indices start, start + stride, and so
         * on.
         */
        final EMClassifyWorker worker;
        final int start;
        final int stride;
        final int timePoint;
        /**
         * Shared sum: each task adds to it once, at the end of run.
         */
        final DoubleAdder accumulator;

        LikelihoodThread(final EMClassifyWorker worker,
                         final int start,
                         final int stride,
                         final int timePoint,
                         final DoubleAdder accumulator)
        {
            this.worker = worker;
            this.start = start;
            this.stride = stride;
            this.timePoint = timePoint;
            this.accumulator = accumulator;
        }

        @Override
        public void run()
        {
            // Sums locally and adds once, to avoid contention on the shared adder.
            double sum = 0.0;
            final double[] logTerms = new double[NUM_TISSUES];
            for (int x = this.start; x < this.worker.totalPixelCount; x += this.stride)
            {
                // Only voxels in the voxel mask contribute.
                if (!this.worker.voxelMask.get(x))
                    continue;
                // log(sum_t p_t exp(logDensity_t)), worked out stably from the largest term
                double maxTerm = Double.NEGATIVE_INFINITY;
                for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                {
                    final double p = this.worker.tissueProbabilities[this.timePoint][tissue][x];
                    // A zero probability contributes -Infinity instead of taking log(0).
                    logTerms[tissue] = p > 0.0 ? Math.log(p) + this.worker.logGaussianDensity(tissue, x)
                                               : Double.NEGATIVE_INFINITY;
                    if (logTerms[tissue] > maxTerm)
                        maxTerm = logTerms[tissue];
                }
                // A voxel where every term is -Infinity, or any term is NaN, is skipped so the
                // total stays finite.
                if (maxTerm == Double.NEGATIVE_INFINITY || Double.isNaN(maxTerm))
                    continue; // no class gives this voxel any probability
                double total = 0.0;
                for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                    total += Math.exp(logTerms[tissue] - maxTerm);
                // Log-sum-exp: e.g. terms -2 and -3 give -2 + log(1 + e^-1) = -2 + 0.313 = -1.687
                // without underflow.
                sum += maxTerm + Math.log(total);
            }
            // Adds this task's partial sum to the total.
            this.accumulator.add(sum);
        }
    } // LikelihoodThread class

    /**
     * A thread that updates the tissue probabilities (the posteriors) of a strided share of the voxels in the voxel
     * mask: the probability of each tissue is its prior times its class density at the voxel's bias-corrected
     * intensities, normalised over the tissues. A voxel that no class explains keeps its probabilities.
     * <p>
     * With the MRF on, the probabilities that it has just smoothed take the place of the priors, blended back to
     * the priors by the summed subcortical (putamen and pallidum) prior, whose intensities lie between GM and WM.
     */
    static final class ParallelWeightThread extends Thread
    {
        final EMClassifyWorker worker;
        final int start;
        final int stride;
        final int timePoint;
        /**
         * Blurred putamen plus pallidum prior, shared by all tasks and read only.
         */
        final float[] subcorticalSum;

        ParallelWeightThread(final EMClassifyWorker worker,
                             final int start,
                             final int stride,
                             final int timePoint,
                             final float[] subcorticalSum)
        {
            this.worker = worker;
            this.start = start;
            this.stride = stride;
            this.timePoint = timePoint;
            this.subcorticalSum = subcorticalSum;
        }

        @Override
        public void run()
        {
            // Reused for each voxel, since every entry is overwritten before use.
            final double[] numerators = new double[NUM_TISSUES];
            for (int x = this.start; x < this.worker.totalPixelCount; x += this.stride)
            {
                // Voxels outside the voxel mask keep their probabilities.
                if (!this.worker.voxelMask.get(x))
                    continue;
                double sum = 0.0;
                for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                {
                    // with the MRF on, the smoothed probabilities stand in for the priors, except where
                    // the putamen and pallidum are: smoothing would turn them to WM
                    final float prior = (this.worker.smoothedProbabilities == null) ? this.worker.tissuePriors[tissue][x] :
                            this.subcorticalSum[x] * this.worker.tissuePriors[tissue][x] +
                                    (1.0f - this.subcorticalSum[x]) * this.worker.tissueProbabilities[this.timePoint][tissue][x];
                    // The prior blend is subcorticalSum * tissue prior + (1 - subcorticalSum) *
                    // smoothed probability; e.g. 0.6 * 0.4 + 0.4 * 0.1 = 0.28.
                    numerators[tissue] = prior * this.worker.gaussianDensity(tissue, x);
                    sum += numerators[tissue];
                }
                // Normalises only when the sum is positive and finite; e.g. numerators 0.3, 0.1, 0
                // and 0 give 0.75, 0.25, 0 and 0.
                if (sum > 0.0 && !Double.isInfinite(sum) && !Double.isNaN(sum))
                {
                    for (int tissue = 0; tissue < NUM_TISSUES; tissue++)
                        this.worker.tissueProbabilities[this.timePoint][tissue][x] = (float) (numerators[tissue] / sum);
                }
            }
        }
    } // ParallelWeightThread class
}
// end of class
