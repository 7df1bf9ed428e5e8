package com.velsavia.apps.register;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.geom3d.IsoSurfaceGenerator;
import com.velsavia.geom3d.IsoSurfaceSelectionDialog;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.NoninvertibleTransformException;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;

import lombok.SneakyThrows;

import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3d;

/**
 * A worker that registers images to a fixed image and optionally saves the registered images and transformations.
 */
public class RegisterWorker extends MonitorWorker
{
    /**
     * Prefix applied to output images when half-way registrations are written.
     */
    public static final String HALF_WAY_PREFIX = "hw";
    /**
     * Action priority for this action.
     */
    private final static int THREAD_PRIORITY = Thread.MIN_PRIORITY + 3;

    /**
     * A float with value 0.5f.
     */
    private final static float HALF_VALUE = 0.5F;

    /**
     * A float with value 0.25f.
     */
    private final static float QUARTER_VALUE = 0.25F;

    /**
     * A float with value 0.75f.
     */
    private final static float THREE_QUARTERS_VALUE = 0.75F;

    /**
     * Flag to enable debugging output.
     */
    static final boolean ENABLE_DEBUG = false;

    /**
     * Default flag value.
     */
    static final boolean DEFAULT_FLAG = true;

    /**
     * Interpolation used while registering.
     * Default is {@link InterpolationType#NEAREST_NEIGHBOUR}.
     */
    static final InterpolationType DEFAULT_INTERPOLATION = InterpolationType.NEAREST_NEIGHBOUR;

    /**
     * Interpolation used for the final high-precision registration.
     * Default is {@link InterpolationType#LINEAR}.
     */
    static final InterpolationType FINAL_INTERPOLATION = InterpolationType.LINEAR;

    /**
     * When sub-sampling, we use linear interpolation.
     */
    static final InterpolationType SAMPLE_INTERPOLATION = InterpolationType.LINEAR;

    /**
     * A null Double denoting an unset value.
     */
    static final Double UNSET_DOUBLE = null;


    /**
     * The maximum number of iterations in the minimisation algorithm.
     */
    private final static int MAX_ITERATIONS = 5000;

    /**
     * The smallest positive float.
     */
    public final static float SMALLEST_FLOAT = 1e-45F;

    /**
     * The cost returned when there is nothing to compare.
     */
    public final static float WORST_COST = 1e15f;

    /**
     * The starting sub-sample size for multi-resolution registration.
     */
    private final static int SUBSAMPLE_SIZE = 32;

    /**
     * The fixed image.
     */
    private final ReadableImage fixedImage;

    /**
     * The moving images.
     */
    private final ReadableImage[] movingImages;

    /**
     * The settings for the transformation function.
     */
    private final TransformParams registrationSettings;

    /**
     * Whether to use a parameter cost model during optimisation.
     */
    private final boolean useBounds;

    /**
     * If true, then use multi-resolution registration, first at a low sub-sampled resolution,
     * working up to full resolution.
     */
    private final boolean multiResolution;

    /**
     * The pre-specified mask.
     */
    private final MaskBitSet mask;

    /**
     * The cost function to use.
     */
    private final CostFunction costFunction;

    /**
     * Regions of interest on the fixed image to weight the cost function with.
     */
    private final List<ROI> rois;

    /**
     * Surface triangles on the fixed image, if any.
     */
    private final IndexedTriangleArray surfaceTriangles;

    /**
     * The interpolation method to use for the final resampling to construct the registered image.
     */
    private final InterpolationType finalInterpolation;

    /**
     * True if a final high precision registration is to be performed.
     */
    private final boolean highPrecision;

    /**
     * If true, rescale moving image by linear regression.
     * The fixed image is not rescaled.
     */
    private final boolean rescaleIntensity;

    /**
     * The registration tolerance.
     */
    private float fractionalTolerance;

    /**
     * If true, then the half-way images are created.
     */
    private final boolean writeHalfWay;

    /**
     * If true, then the transformations are written out to file.
     */
    private final boolean writeTransforms;

    /**
     * If true, then the registered images are written out to file.
     */
    private final boolean writeImages;

    /**
     * If non-null, this transform will be applied instead of doing registration.
     */
    private final AffineTransform3D appliedTransform;

    /**
     * The intensity scale used with the applied transform.
     */
    private final float appliedIntensityScale;

    /**
     * The worker frame, if any.
     */
    private final ImageOrganiserFrame frame;

    /**
     * The worker to check and display progress, if any.
     */
    private final MonitorWorker progressWorker;

    /**
     * If true, then the results get shown in the frame's displayer.
     */
    private final boolean showResult;

    /**
     * If true, then the image pairs are closed after registration.
     */
    private final boolean closeImages;

    /**
     * If true, then verbose output is produced.
     */
    private final boolean verbose;

    /**
     * The registered image.
     */
    private WritableImage registeredImage;

    /**
     * The affine transform.
     */
    private AffineTransform3D transform = null;

    /**
     * The half-way images.
     */
    private WritableImage[] halfWayImages;

    /**
     * The half-way transforms.
     */
    private AffineTransform3D[] halfWayTransforms = null;


    /**
     * The number of bins in the joint histogram.
     */
    private final static int HISTOGRAM_BINS = 256;

    /**
     * The number of bins to use when sampling a histogram.
     */
    private final static int SAMPLE_BINS = 64;

    /**
     * Class constructor with no frame and no progress worker; the images are closed after registration.
     *
     * @param fixedImage         the fixed image to register to.
     * @param movingImages       the moving images to register to the fixed image.
     * @param registrationParams the parameters for the affine transformation.
     * @param useBounds          whether to use a parameter cost model during optimisation.
     * @param rescale            if true, rescale the moving image to match the intensity scale of the fixed image.
     * @param multiResolution    if true, use multiple resolutions for registration.
     * @param mask               a mask to use, may be null.
     * @param maskRoiFile        an ROI file to build a mask from, may be null.
     * @param threshold          a threshold used to create the mask, may be null.
     * @param costFunction       the cost function to use.
     * @param rois               ROIs on the fixed image used to weight the cost function; may be null if not needed.
     * @param surfaceTriangles   surface triangles on the fixed image; may be null if not needed.
     * @param convergenceTol     the fractional tolerance, greater than zero and not greater than 0.05.
     *                           If null, a default value will be used.
     * @param finalInterpolation the interpolation method to use for the final resampling to construct the registered image.
     * @param highPrecision      if true, a final high-precision registration is performed.
     * @param writeHalfWay       true to create the half-way registrations.
     * @param writeTransforms    if true, then the transformations are written out to file.
     * @param writeImages        if true, then the registered images are written out to file.
     * @param appliedTransform   if non-null, this will be applied.
     * @param intensityScale     the intensity scale to apply with the applied transform.
     * @param invertTransform    true if the transform and scale need to be inverted.
     * @param verbose            if true, then verbose output is produced.
     */
    public RegisterWorker(final ReadableImage fixedImage,
                          final ReadableImage[] movingImages,
                          final TransformParams registrationParams,
                          final boolean useBounds,
                          final boolean rescale,
                          final boolean multiResolution,
                          final MaskBitSet mask,
                          final File maskRoiFile,
                          final Double threshold,
                          final CostFunction costFunction,
                          final List<ROI> rois,
                          final IndexedTriangleArray surfaceTriangles,
                          final Float convergenceTol,
                          final InterpolationType finalInterpolation,
                          final boolean highPrecision,
                          final boolean writeHalfWay,
                          final boolean writeTransforms,
                          final boolean writeImages,
                          final AffineTransform3D appliedTransform,
                          final float intensityScale,
                          final boolean invertTransform,
                          final boolean verbose)
            throws InvalidArgumentException
    {
        // This delegates with no frame and no external progress worker, and it closes the images
        // after registration.
        this(fixedImage,
                movingImages,
                registrationParams,
                useBounds,
                rescale,
                multiResolution,
                mask,
                maskRoiFile,
                threshold,
                costFunction,
                rois,
                surfaceTriangles,
                convergenceTol,
                finalInterpolation,
                highPrecision,
                writeHalfWay,
                writeTransforms,
                writeImages,
                appliedTransform,
                intensityScale,
                invertTransform,
                (ImageRegistrationFrame) null,
                (MonitorWorker) null,
                true,
                verbose);
    }

    /**
     * Class constructor for use from a registration frame.
     *
     * @param fixedImage         the fixed image to register to.
     * @param movingImages       the moving images to register to the fixed image.
     * @param registrationParams the parameters for the affine transformation.
     * @param rescale            if true, rescale the moving image to match the intensity scale of the fixed image.
     * @param multiResolution    if true, use multiple resolutions for registration.
     * @param mask               a mask to use, may be null.
     * @param maskRoiFile        an ROI file to build a mask from, may be null.
     * @param threshold          a threshold used to create the mask, may be null.
     * @param costFunction       the cost function to use.
     * @param rois               ROIs on the fixed image used to weight the cost function; may be null if not needed.
     * @param surfaceTriangles   surface triangles on the fixed image; may be null if not needed.
     * @param convergenceTol     the fractional tolerance, greater than zero and not greater than 0.05.
     *                           If null, a default value will be used.
     * @param finalInterpolation the interpolation method to use for the final resampling to construct the registered image.
     * @param highPrecision      if true, a final high-precision registration is performed.
     * @param writeHalfWay       true to create the half-way registrations.
     * @param writeTransforms    true to write the transformations to file.
     * @param writeImages        true to write out the registered images to file.
     * @param appliedTransform   if non-null, this transform will be applied instead.
     * @param intensityScale     the intensity scale to apply with the applied transform.
     * @param invertTransform    true if the transform and scale need to be inverted.
     * @param frame              the frame to present worker dialogs in.
     */
    public RegisterWorker(final ReadableImage fixedImage,
                          final ReadableImage[] movingImages,
                          final TransformParams registrationParams,
                          final boolean rescale,
                          final boolean multiResolution,
                          final MaskBitSet mask,
                          final File maskRoiFile,
                          final Double threshold,
                          final CostFunction costFunction,
                          final List<ROI> rois,
                          final IndexedTriangleArray surfaceTriangles,
                          final Float convergenceTol,
                          final InterpolationType finalInterpolation,
                          final boolean highPrecision,
                          final boolean writeHalfWay,
                          final boolean writeTransforms,
                          final boolean writeImages,
                          final AffineTransform3D appliedTransform,
                          final float intensityScale,
                          final boolean invertTransform,
                          final ImageRegistrationFrame frame)
            throws InvalidArgumentException
    {
        // From a frame, the parameter cost model is always used, the images are closed afterwards,
        // and verbose output is off.
        this(fixedImage,
                movingImages,
                registrationParams,
                true,
                rescale,
                multiResolution,
                mask,
                maskRoiFile,
                threshold,
                costFunction,
                rois,
                surfaceTriangles,
                convergenceTol,
                finalInterpolation,
                highPrecision,
                writeHalfWay,
                writeTransforms,
                writeImages,
                appliedTransform,
                intensityScale,
                invertTransform,
                frame,
                (MonitorWorker) null,
                true,
                false);
    }

    /**
     * Class constructor.
     * <p>
     * Checks that the interpolation type is implemented and that the fixed and moving images are of the same dimensionality.
     *
     * @param fixedImage         the fixed image to register to.
     * @param movingImages       an array of moving images to register to the fixed image.
     * @param registrationParams the parameters for the affine transformation.
     * @param useBounds          whether to use a parameter cost model during optimisation.
     * @param rescale            if true, rescale the moving image to match the intensity scale of the fixed image.
     * @param multiResolution    if true, use multiple resolutions for registration.
     * @param mask               a mask to use, may be null.
     * @param maskRoiFile        an ROI file to build a mask from, may be null.
     * @param threshold          a threshold used to create the mask, may be null.
     * @param costFunction       the cost function to use.
     * @param rois               ROIs on the fixed image used to weight the cost function; may be null if not needed.
     * @param surfaceTriangles   surface triangles on the fixed image; may be null if not needed.
     * @param convergenceTol     the fractional tolerance, greater than zero and not greater than 0.05.
     *                           If null, a default value will be used.
     * @param finalInterpolation the interpolation method to use for the final resampling to construct the registered image.
     * @param highPrecision      if true, a final high-precision registration is performed.
     * @param writeHalfWay       true to create the half-way registrations.
     * @param writeTransforms    true to write the transformations to file.
     * @param writeImages        true to write out the registered images to file.
     * @param appliedTransform   if non-null, this transform will be applied instead.
     * @param intensityScale     the intensity scale to apply with the applied transform.
     * @param invertTransform    true if the transform and scale need to be inverted.
     * @param frame              the frame to present worker dialogs in.
     * @param worker             the worker to show progress for, if null, then we'll create a progress monitor dialog if frame != null.
     * @param closeImages        if true, then the image pairs are closed after registration.
     * @param verbose            if true, then verbose output is produced.
     */
    public RegisterWorker(final ReadableImage fixedImage,
                          final ReadableImage[] movingImages,
                          final TransformParams registrationParams,
                          final boolean useBounds,
                          final boolean rescale,
                          final boolean multiResolution,
                          final MaskBitSet mask,
                          final File maskRoiFile,
                          final Double threshold,
                          final CostFunction costFunction,
                          final List<ROI> rois,
                          final IndexedTriangleArray surfaceTriangles,
                          final Float convergenceTol,
                          final InterpolationType finalInterpolation,
                          final boolean highPrecision,
                          final boolean writeHalfWay,
                          final boolean writeTransforms,
                          final boolean writeImages,
                          final AffineTransform3D appliedTransform,
                          float intensityScale,
                          final boolean invertTransform,
                          final ImageOrganiserFrame frame,
                          final MonitorWorker worker,
                          final boolean closeImages,
                          final boolean verbose)
            throws InvalidArgumentException
    {
        super(frame,
                worker == null ? "Register" : worker.getProgName());

        // The final interpolation has to be one that VolumeInterpolator implements. Otherwise the
        // constructor fails right away, before any image work starts.
        boolean implemented = false;
        InterpolationType[] interpolationTypes = VolumeInterpolator.getImplementedInterpolationTypes();
        for (int i = 0; i < interpolationTypes.length; i++)
        {
            if (finalInterpolation == interpolationTypes[i])
                implemented = true;
        }
        if (!implemented)
            throw new InvalidArgumentException("interpolation with " + finalInterpolation + " is not implemented");

        // The tolerance must lie in the range (0, 0.05]. A null value selects 0.0001.
        if (convergenceTol != null)
        {
            this.fractionalTolerance = convergenceTol.floatValue();
            if (this.fractionalTolerance > 0.05F)
                throw new InvalidArgumentException("a fractional tolerance of greater than 0.05 is not premitted");
            if (this.fractionalTolerance <= 0.0F)
                throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
        }
        else
        {
            this.fractionalTolerance = 0.0001F;
        }
        // The result is shown only from a registration frame that has a displayer and has its
        // load-result button selected.
        this.showResult = (frame != null &&
                (frame instanceof ImageRegistrationFrame) &&
                frame.getDisplayer() != null &&
                frame.loadResultButton.isSelected());

        // showResult is passed as the overwrite flag. While the result is being displayed,
        // existing "r"-prefixed files are therefore not checked for.
        checkImages(fixedImage,
                movingImages,
                frame,
                this.showResult,
                writeImages);

        this.fixedImage = fixedImage;
        this.multiResolution = multiResolution;
        this.registrationSettings = registrationParams;
        this.useBounds = useBounds;
        this.rescaleIntensity = rescale;
        // get the mask non-interactively
        try
        {
            // The mask is built without dialogs, so a cancellation is not expected and is treated
            // as an internal error.
            this.mask = ThresholdMaskPanel.createMask(null, this.getProgName(), fixedImage, threshold, mask, maskRoiFile, false, null, this, false);
        }
        catch (CancelledException e)
        {
            throw new InternalError("unexpectedly cancelled");
        }
        this.costFunction = costFunction;
        // Deleted ROIs are dropped from a private copy. A null list stays null, which
        // registerAtResolution treats differently from an empty list.
        if (rois != null)
        {
            this.rois = new LinkedList<ROI>();
            for (ROI roi : rois)
                if (!roi.isDeleted())
                    this.rois.add(roi);
        }
        else
        {
            this.rois = null;
        }
        this.surfaceTriangles = surfaceTriangles;
        this.finalInterpolation = finalInterpolation;
        this.highPrecision = highPrecision;
        this.frame = frame;
        // With no external worker, this worker reports its own progress and cancellation.
        this.progressWorker = (worker == null ? this : worker);
        this.closeImages = closeImages;
        this.verbose = verbose;
        this.movingImages = movingImages;
        this.writeHalfWay = writeHalfWay;
        this.writeTransforms = writeTransforms;
        this.writeImages = writeImages;
        // invertTransform requires a non-null appliedTransform, which is inverted in place. The
        // caller's object therefore changes.
        if (invertTransform)
        {
            appliedTransform.invert();
            // A scale of 0 is left at 0 instead of being inverted. Any other scale becomes its
            // reciprocal; for example, 2 becomes 0.5.
            if (intensityScale != 0.0F)
                intensityScale = 1.0F / intensityScale;
        }
        this.appliedTransform = appliedTransform;
        this.appliedIntensityScale = intensityScale;
    }

    /**
     * Class constructor for a single moving image and a pre-built mask.
     *
     * @param fixedImage         the fixed image to register to.
     * @param movingImage        the moving image to register to the fixed image.
     * @param registrationParams the parameters for the affine transformation.
     * @param rescale            if true, rescale the moving image to match the intensity scale of the fixed image.
     * @param multiResolution    if true, use multiple resolutions for registration.
     * @param mask               a mask to use, may be null.
     * @param costFunction       the cost function to use.
     * @param convergenceTol     the tolerance in the cost function.
     * @param finalInterpolation the interpolation method to use for the final resampling to construct the registered image.
     * @param highPrecision      if true, a final high-precision registration is performed.
     * @param writeHalfWay       true to create the half-way registrations
     * @param writeTransforms    true to write the transformations to file.
     * @param appliedTransform   if non-null, this transform will be applied instead.
     * @param intensityScale     the intensity scale to apply with the applied transform.
     * @param invertTransform    true if the transform and scale need to be inverted.
     * @param frame              the frame to present worker dialogs in.
     * @param progressWorker     a worker to check the user has clicked "Cancel" on the progress monitor
     * @param verbose            if true, then verbose output is produced.
     */
    public RegisterWorker(final ReadableImage fixedImage,
                          final ReadableImage movingImage,
                          final TransformParams registrationParams,
                          final boolean rescale,
                          final boolean multiResolution,
                          final MaskBitSet mask,
                          final CostFunction costFunction,
                          final Float convergenceTol,
                          final InterpolationType finalInterpolation,
                          final boolean highPrecision,
                          final boolean writeHalfWay,
                          final boolean writeTransforms,
                          final AffineTransform3D appliedTransform,
                          float intensityScale,
                          final boolean invertTransform,
                          final ImageOrganiserFrame frame,
                          final MonitorWorker progressWorker,
                          final boolean verbose)
            throws InvalidArgumentException
    {
        super(frame,
                progressWorker == null ? "Register" : progressWorker.getProgName());

        boolean implemented = false;
        InterpolationType[] interpolationTypes = VolumeInterpolator.getImplementedInterpolationTypes();
        for (int i = 0; i < interpolationTypes.length; i++)
        {
            if (finalInterpolation == interpolationTypes[i])
                implemented = true;
        }
        if (!implemented)
            throw new InvalidArgumentException("interpolation with " + finalInterpolation + " is not implemented");

        if (convergenceTol != null)
        {
            this.fractionalTolerance = convergenceTol.floatValue();
            if (this.fractionalTolerance > 0.05F)
                throw new InvalidArgumentException("a fractional tolerance of greater than 0.05 is not recommended");
            if (this.fractionalTolerance <= 0.0F)
                throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
        }
        else
        {
            this.fractionalTolerance = 0.0001F;
        }
        // This single-pair constructor never shows or writes the registered image and never closes
        // the images. It does not use the cost model, ROIs or surface triangles.
        this.showResult = false;
        this.writeImages = false;

        checkImagePair(fixedImage,
                movingImage,
                this.showResult,
                this.writeImages);

        this.fixedImage = fixedImage;
        this.multiResolution = multiResolution;
        this.registrationSettings = registrationParams;
        this.useBounds = false;
        this.rescaleIntensity = rescale;
        // The mask is used exactly as supplied. No threshold or ROI file is applied to it.
        this.mask = mask;
        this.costFunction = costFunction;
        this.rois = null;
        this.surfaceTriangles = null;
        this.finalInterpolation = finalInterpolation;
        this.highPrecision = highPrecision;
        this.verbose = verbose;
        this.movingImages = new ReadableImage[]{movingImage};
        if (invertTransform)
        {
            appliedTransform.invert();
            if (intensityScale != 0.0F)
                intensityScale = 1.0F / intensityScale;
        }
        this.appliedTransform = appliedTransform;
        this.appliedIntensityScale = intensityScale;
        this.frame = frame;
        this.progressWorker = (progressWorker == null ? this : progressWorker);
        this.writeHalfWay = writeHalfWay;
        this.writeTransforms = writeTransforms;
        this.closeImages = false;
    }

    /**
     * Checks that the images have the necessary properties for registration.
     * <p>
     * In particular, we test that there is at least one moving image and that each moving image
     * has the same dimensionality as the fixed image.
     *
     * @param fixedImage   the fixed image.
     * @param movingImages the moving images.
     * @param frame        A frame to show any informative error messages in, or null.
     * @param overwrite    If true, no check is made for existing registered images.
     * @param checkExists  If true, the images will be checked against the existence of their "r" transformed names.
     * @throws InvalidArgumentException if the images are not valid.
     */
    public static void checkImages(final ReadableImage fixedImage,
                                   final ReadableImage[] movingImages,
                                   final ImageOrganiserFrame frame,
                                   final boolean overwrite,
                                   final boolean checkExists)
            throws InvalidArgumentException
    {
        final int nImages = movingImages.length;
        // An empty moving-image array is rejected, and when a frame is present the status line
        // says so.
        if (nImages < 1)
        {
            if (frame != null)
                frame.showStatus("no images to register");
            throw new InvalidArgumentException("no images to register");
        }
        for (int i = 0; i < nImages; i++)
            checkImagePair(fixedImage, movingImages[i], overwrite, checkExists);
    }

    /**
     * Checks the images have the necessary properties for registration.
     * <p>
     * In particular, we test that they have the same dimensionality, of two or three dimensions.
     *
     * @param fixedImage   fixed image.
     * @param movingImage  moving image.
     * @param overwrite    If true, no check is made for an existing registered image.
     * @param checkExisting If true, the images will be checked against the existence of their "r" transformed names,
     *                      unless overwrite == true.
     * @throws InvalidArgumentException if the images are not of an appropriate type or are incompatible.
     */
    static void checkImagePair(final ReadableImage fixedImage,
                               final ReadableImage movingImage,
                               final boolean overwrite,
                               final boolean checkExisting)
            throws InvalidArgumentException
    {
        int fixedNdim = fixedImage.getNDim();
        // Four or more dimensions are rejected first. A 1-D pair passes the two checks below and
        // is then rejected by the final range check.
        if (fixedNdim > 3)
            throw new InvalidArgumentException("fixed image has too many dimensions (" + fixedNdim + ")");
        if (movingImage.getNDim() != fixedNdim)
            throw new InvalidArgumentException(new StringBuffer().append("moving image does not have same dimensionality (")
                    .append(movingImage.getNDim()).append(") as fixed image (")
                    .append(fixedNdim).append(")").toString());

        // throw an exception if we're going to try and overwrite an image that currently exists
        if (!overwrite &&
                checkExisting &&
                movingImage instanceof UNCImage &&
                !UNCImage.getPreferredOverwrite() &&
                ImageUtils.imageExists(ImageName.addPrefix(movingImage.getSuggestedFileName(), "r"), UNCImage.class))
            throw new InvalidArgumentException("image " + ImageName.addPrefix(movingImage.getSuggestedFileName(), "r") + " already exists");


        int movingNdim = movingImage.getNDim();
        if (movingNdim < 2 || movingNdim > 3)
            throw new InvalidArgumentException("cannot register " + movingNdim + "-dimensional images");
    }

    /**
     * Perform the affine registration in a background thread.
     *
     * @return an ExitStatus enumeration value indicating whether the registration was successful, what sort of error occurred if not.
     */
    @Override
    public ExitStatus doInBackground()
    {
        // MIN_PRIORITY + 3 is 4, one below normal priority, so a long registration yields to the
        // user interface.
        Thread.currentThread().setPriority(THREAD_PRIORITY);

        try
        {
            PixelDataType fixedPixType = this.fixedImage.getPresentationPixelDataType();
            Object fixedPix = null;
            final int nImages = this.movingImages.length;
            // Only pixel types with a single array element per pixel are handled. The fixed image
            // is checked once, and each moving image is checked inside the loop.
            if (fixedPixType.getArrayElementsPerPixel() > 1)
            {
                this.errorMessage = "cannot handle images of type " + fixedPixType.toString();
                return ExitStatus.INVALID_ARGUMENT;
            }

            for (int i = 0; i < nImages; i++)
            {
                // first check the pixel data types
                ReadableImage movingImage = this.movingImages[i];
                PixelDataType movingPixType = movingImage.getPresentationPixelDataType();
                if (movingPixType.getArrayElementsPerPixel() > 1)
                {
                    this.errorMessage = "cannot handle images of type " + movingPixType.toString();
                    return ExitStatus.INVALID_ARGUMENT;
                }

                String imageToRegisterName = movingImage.getSuggestedFileName();
                String registeredName = ImageName.addPrefix(imageToRegisterName, "r");

                // set up the registeredImage
                this.registeredImage = ImageUtils.getWritableImage(this.fixedImage,
                        ImageUtils.getWritableImageClass(movingImage.getClass()),
                        fixedImage.getTotalNSlices(),
                        movingImage.getPresentationPixelDataType());

                // set up intensity rescaling on the registered image to be the same as for the input image
                if (this.registeredImage.supportsIntensityRescaling() && !this.registeredImage.getStoredPixelDataType().isFloatingPointType())
                    this.registeredImage.setIntensityRescale(movingImage.getIntensityRescale());
                addAuditInfo(this.fixedImage, movingImage, this.registeredImage);

                // Set up indeterminate monitor if we don't have a progress worker and we have a frame to show the progress in
                if (this.frame != null && this.progressWorker == this) // only true if this is the top level action
                    this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame, "Registering ...", "Image Registration");

                final AffineTransform3D inverse;
                // Make the registration, if requested.
                try
                {
                    // The transform is reset for each image, so a failure on one image leaves it
                    // null instead of holding the previous image's result.
                    this.transform = null;
                    // register
                    if (this.appliedTransform == null) // carry out the registration
                    {
                        int startSize = Integer.MAX_VALUE;
                        if (this.multiResolution)
                            startSize = SUBSAMPLE_SIZE;
                        this.transform = registerMultiResolution(this.fixedImage,
                                movingImage,
                                this.rois,
                                this.surfaceTriangles,
                                this.registrationSettings,
                                this.costFunction,
                                this.mask,
                                startSize,
                                this.frame,
                                this.verbose);
                    }
                    else // apply a pre-calculated transform
                    {
                        // An applied transform is used as given and is not refined. Any inversion
                        // was already done in the constructor.
                        this.transform = this.appliedTransform;
                        if (this.verbose)
                            System.out.println(this.getProgName() + ": applying affine transform " + this.transform.toString() + ".");
                    }

                    inverse = new AffineTransform3D();
                    // The output grid is sampled back into the moving image, so the inverse of the
                    // moving-to-fixed transform is needed.
                    inverse.invert(this.transform);

                    float[] samplePoints = inverse.transform(this.registeredImage.getNCols(),
                            this.registeredImage.getNRows(),
                            this.registeredImage.getNSlices(),
                            this.registeredImage.getPixelXSize(),
                            this.registeredImage.getPixelYSize(),
                            this.registeredImage.getPixelZSize(),
                            null);

                    Object movingPix = movingImage.getPix(true);
                    // carry out the final interpolation with the registered transform
                    if (this.verbose)
                        System.out.print(this.getProgName() + ": interpolating with " + this.finalInterpolation + " interpolation to final volume ... ");
                    if (this.frame != null)
                        this.frame.showStatus("interpolating final image ...");
                    // Samples that fall outside the moving image take the value 0.0. Because zero
                    // adds nothing to either regression sum, they do not affect the rescale below.
                    float[] floatRegisteredPix = VolumeInterpolator.getInstance(movingPix,
                            movingPixType,
                            movingImage.getNCols(),
                            movingImage.getNRows(),
                            movingImage.getNSlices(),
                            movingImage.getPixelXSize(),
                            movingImage.getPixelYSize(),
                            movingImage.getPixelZSize(),
                            BoundaryCondition.FIXED,
                            0.0F,
                            this.finalInterpolation).interpolate(samplePoints, null);
                    if (this.verbose)
                        System.out.println("done.");

                    if (this.frame != null)
                        this.frame.showStatus("creating pixel samples ...");

                    // The scale stays 1.0 when rescaling is off, and that value is also what gets
                    // written alongside the transform.
                    float intensityScale = 1.0f;
                    if (this.rescaleIntensity)
                    {
                        // rescale the registered intensities by regression: first check if we need to apply an input intensity scale
                        if (this.appliedTransform != null)
                            intensityScale = this.appliedIntensityScale;
                        else // do the intensity rescale by linear regression
                            intensityScale = regressionScale(fixedPixType.getPixelsAsFloat(this.fixedImage.getPix(true)), floatRegisteredPix, this.mask);

                        if (this.verbose)
                            System.out.println(this.getProgName() + ": final intensity scale=" + intensityScale);

                        for (int j = 0; j < floatRegisteredPix.length; j++)
                            floatRegisteredPix[j] *= intensityScale;
                    }

                    // store the registered pixels
                    try
                    {
                        PixelDataType registeredPixType = this.registeredImage.getPresentationPixelDataType();
                        // Pixels are coerced from float to the output's presentation type. A value
                        // the type cannot hold raises IllegalArgumentException, which is reported
                        // as INTERNAL_ERROR.
                        Object registeredPix = PixelDataType.FLOAT.coerce(floatRegisteredPix, registeredPixType, true);

                        if (this.frame != null)
                            this.frame.showStatus("writing image ...");

                        this.registeredImage.putPix(registeredPix, true);
                    }
                    catch (IllegalArgumentException iae)
                    {
                        this.errorMessage = "writing registered image to " + movingPixType + " image caused \"" + iae.getMessage() + "\"";
                        return ExitStatus.INTERNAL_ERROR;
                    }

                    // write the transform
                    if (this.writeTransforms)
                    {
                        try
                        {
                            if (this.verbose)
                                System.out.print(this.getProgName() + ": transform ");
                            AffineTransform3DParser.writeTransform(this.fixedImage, imageToRegisterName, this.transform, intensityScale, this.verbose);
                        }
                        catch (IOException ioe)
                        {
                            this.errorMessage = "write transform failed: " + ioe.getMessage();
                            return ExitStatus.IO_ERROR;
                        }
                    }

                    if (this.writeHalfWay)
                    {
                        // calculate halfway moving image
                        AffineTransform3D sqrtTransform = inverse.sqrt();

                        // The full-transform sample points are not read again after the final
                        // interpolation. Passing them in as the last argument causes no harm even
                        // if they are overwritten.
                        float[] movingSamplePoints = sqrtTransform.transform(this.registeredImage.getNCols(),
                                this.registeredImage.getNRows(),
                                this.registeredImage.getNSlices(),
                                this.registeredImage.getPixelXSize(),
                                this.registeredImage.getPixelYSize(),
                                this.registeredImage.getPixelZSize(),
                                samplePoints);

                        movingPix = movingImage.getPix(true);
                        if (this.frame != null)
                            this.frame.showStatus("interpolating half-way moving image ...");

                        float[] floatHalfWayMoving = VolumeInterpolator.getInstance(movingPix,
                                movingPixType,
                                movingImage.getNCols(),
                                movingImage.getNRows(),
                                movingImage.getNSlices(),
                                movingImage.getPixelXSize(),
                                movingImage.getPixelYSize(),
                                movingImage.getPixelZSize(),
                                BoundaryCondition.FIXED,
                                0.0F,
                                this.finalInterpolation).interpolate(movingSamplePoints, null);

                        if (this.frame != null)
                            this.frame.showStatus("creating pixel samples ...");

                        // The moving half-way image gets the same intensity scale as the full
                        // registered image, so the two moving outputs stay consistent.
                        for (int j = 0; j < floatHalfWayMoving.length; j++)
                            floatHalfWayMoving[j] *= intensityScale;

                        Object halfWayMovingPix = PixelDataType.FLOAT.coerce(floatHalfWayMoving, movingPixType, true);
                        if (this.frame != null)
                            this.frame.showStatus("writing half-way image ...");

                        // write out the file
                        this.halfWayImages = new WritableImage[2];
                        this.halfWayImages[1] = ImageUtils.getWritableImage(this.fixedImage,
                                ImageUtils.getWritableImageClass(movingImage.getClass()),
                                fixedImage.getTotalNSlices(),
                                movingImage.getPresentationPixelDataType());
                        if (this.halfWayImages[1].supportsIntensityRescaling() &&
                                !this.halfWayImages[1].getStoredPixelDataType().isFloatingPointType())
                            this.halfWayImages[1].setIntensityRescale(movingImage.getIntensityRescale());
                        addAuditInfo(this.fixedImage, movingImage, this.halfWayImages[1]);
                        this.halfWayImages[1].putPix(halfWayMovingPix, true);
                        String halfWayMovingName = ImageName.addPrefix(movingImage.getSuggestedFileName(), HALF_WAY_PREFIX);
                        this.halfWayImages[1].setSuggestedFileName(halfWayMovingName);

                        if (this.writeImages)
                        {
                            this.halfWayImages[1].write(halfWayMovingName);
                            // When writing is requested, the half-way image is closed straight
                            // after the write. getHalfWayImages then returns a closed image in
                            // that case.
                            this.halfWayImages[1].close();
                            if (this.verbose)
                                System.out.println(this.getProgName() + ": half-way moving image saved to " + halfWayMovingName);
                        }

                        // write out the transform
                        if (this.writeHalfWay)
                        {
                            try
                            {
                                // A copy is inverted so that sqrtTransform itself stays
                                // uninverted. It is still needed to build the fixed half-way
                                // transform below.
                                AffineTransform3D halfWayMovingTransform = new AffineTransform3D(sqrtTransform);
                                halfWayMovingTransform.invert();
                                this.halfWayTransforms = new AffineTransform3D[2];
                                this.halfWayTransforms[1] = halfWayMovingTransform;
                                if (this.writeTransforms)
                                {
                                    if (this.verbose)
                                        System.out.print(this.getProgName() + ": moving image half-way transform ");
                                    AffineTransform3DParser.writeTransform(this.fixedImage, halfWayMovingName, halfWayMovingTransform, intensityScale, this.verbose);
                                }
                            }
                            catch (IOException ioe)
                            {
                                this.errorMessage = "write transform failed: " + ioe.getMessage();
                                return ExitStatus.IO_ERROR;
                            }
                        }

                        // calculate halfway fixed image
                        AffineTransform3D halfWayFixedTransform = new AffineTransform3D(this.transform);
                        // The fixed image is sampled through the full transform combined with the
                        // half-way root. This brings it to the same half-way position as the
                        // moving image. The array of moving half-way points is offered for reuse
                        // in the same way as before.
                        halfWayFixedTransform.mul(sqrtTransform);

                        float[] fixedHalfWayPoints = halfWayFixedTransform.transform(this.fixedImage.getNCols(),
                                this.fixedImage.getNRows(),
                                this.fixedImage.getNSlices(),
                                this.fixedImage.getPixelXSize(),
                                this.fixedImage.getPixelYSize(),
                                this.fixedImage.getPixelZSize(),
                                movingSamplePoints);

                        fixedPix = this.fixedImage.getPix(true);
                        if (this.frame != null)
                            this.frame.showStatus("interpolating half-way fixed image ...");

                        float[] floatHalfWayFixed = VolumeInterpolator.getInstance(fixedPix,
                                fixedPixType,
                                this.fixedImage.getNCols(),
                                this.fixedImage.getNRows(),
                                this.fixedImage.getNSlices(),
                                this.fixedImage.getPixelXSize(),
                                this.fixedImage.getPixelYSize(),
                                this.fixedImage.getPixelZSize(),
                                BoundaryCondition.FIXED,
                                0.0F,
                                this.finalInterpolation).interpolate(fixedHalfWayPoints, null);

                        if (this.frame != null)
                            this.frame.showStatus("creating pixel samples ...");

                        Object halfWayFixedPix = PixelDataType.FLOAT.coerce(floatHalfWayFixed, fixedPixType, true);
                        if (this.frame != null)
                            this.frame.showStatus("writing half-way fixed image ...");

                        // write out the file
                        this.halfWayImages[0] = ImageUtils.getWritableImage(this.fixedImage);
                        addAuditInfo(this.fixedImage, movingImage, this.halfWayImages[0]);
                        if (this.halfWayImages[0].supportsIntensityRescaling())
                        {
                            float[] rescale = this.fixedImage.getIntensityRescale();
                            this.halfWayImages[0].setIntensityRescale(rescale[0], rescale[1]);
                        }
                        this.halfWayImages[0].putPix(halfWayFixedPix, true);
                        String halfWayFixedName = ImageName.addPrefix(this.fixedImage.getSuggestedFileName(), HALF_WAY_PREFIX);
                        this.halfWayImages[0].setSuggestedFileName(halfWayFixedName);

                        if (this.writeImages)
                        {
                            this.halfWayImages[0].write(halfWayFixedName);
                            this.halfWayImages[0].close();
                            if (this.verbose)
                                System.out.println(this.getProgName() + ": half-way fixed image saved to " + halfWayFixedName);
                        }

                        // write out the inverse halfway transform
                        if (this.writeHalfWay)
                        {
                            try
                            {
                                // The transform is inverted in place only after it has been used
                                // to sample the fixed image. Inverting it any earlier would sample
                                // in the wrong direction.
                                halfWayFixedTransform.invert();
                                this.halfWayTransforms[0] = halfWayFixedTransform;
                                if (this.writeTransforms)
                                {
                                    if (this.verbose)
                                        System.out.print(this.getProgName() + ": fixed image half-way transform ");
                                    // The fixed half-way image is never intensity-scaled, so its
                                    // transform is written with a scale of 1.0. The moving
                                    // transforms, by contrast, carry intensityScale.
                                    AffineTransform3DParser.writeTransform(this.fixedImage, halfWayFixedName, halfWayFixedTransform, 1.0f, this.verbose);
                                }
                            }
                            catch (IOException ioe)
                            {
                                this.errorMessage = "write transform failed: " + ioe.getMessage();
                                return ExitStatus.IO_ERROR;
                            }
                        }
                    }
                    // The suggested name is set before the image is displayed or written, so both
                    // use the "r"-prefixed name.
                    this.registeredImage.setSuggestedFileName(registeredName);
                    if (this.showResult)
                        this.frame.getDisplayer().loadImage(this.registeredImage, (ImageLoaderWorker) null);

                    if (this.writeImages)
                    {
                        try
                        {
                            // Write failures here are caught and reported in the returned
                            // status.
                            ImageWriter.write(this.registeredImage, registeredName, false, false);
                            if (this.verbose)
                                System.out.println(this.getProgName() + ": registered image saved to " + registeredName);
                            if (this.closeImages)
                                this.registeredImage.close();
                        }
                        catch (InvalidImageException e)
                        {
                            this.errorMessage = "writing registered image failed: " + e.getMessage();
                            return ExitStatus.INVALID_IMAGE_ERROR;
                        }
                        catch (IOException ioe)
                        {
                            this.errorMessage = "writing registered image failed: " + ioe.getMessage();
                            return ExitStatus.IO_ERROR;
                        }
                    }
                }
                catch (InstantiationException ie)
                {
                    this.errorMessage = ie.getMessage();
                    return ExitStatus.INTERNAL_ERROR;
                }
                catch (SingularMatrixException sme)
                {
                    this.errorMessage = sme.getMessage();
                    return ExitStatus.NUMERICAL_ERROR;
                }
                catch (RegisterException re)
                {
                    this.errorMessage = re.getMessage();
                    return ExitStatus.NON_SPECIFIC_ERROR;
                }
                finally
                {
                    // The monitor opened for this image is closed whether the pass succeeds or
                    // returns early.
                    if (this.frame != null && this.progressWorker == this)
                        this.progressWorker.indeterminateMonitor.close();
                }
                // Moving images are closed one at a time. The fixed image is shared by every pair,
                // so it is closed only once in the outer finally block.
                if (this.closeImages)
                    try
                    {
                        movingImage.close();
                    }
                    catch (InvalidImageException e)
                    {
                        // ignored
                    }
                    catch (IOException ioe)
                    {
                        // ignored
                    }
            } // loop over images
        } // main try
        catch (CancelledException ca)
        {
            // The cancellation is passed on to the superclass so that isCancelled becomes true,
            // and done then suppresses the error display.
            super.cancel(false);
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (ParameterNotSetException pe)
        {
            this.errorMessage = pe.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }
        catch (InvalidImageException ie)
        {
            this.errorMessage = ie.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }
        catch (java.lang.OutOfMemoryError mem)
        {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (Throwable t)
        {
            // Any other throwable is logged to the error console and returned as INTERNAL_ERROR,
            // instead of being lost on the worker thread.
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            if (this.closeImages)
                try
                {
                    this.fixedImage.close();
                }
                catch (InvalidImageException e)
                {
                    // ignored
                }
                catch (IOException ioe)
                {
                    // ignored
                }
        }
        return ExitStatus.NORMAL;
    }


    /**
     * Called when the worker thread is done.
     */
    @Override
    public void done()
    {
        if (this.frame != null)
        {
            this.frame.showStatus("affine registration done");
            // The worker is removed from the frame before super.done runs.
            this.frame.removeActionWorker(this);
        }

        super.done();

        // After a cancellation, no error is shown, even if a message was set.
        if (!this.isCancelled())
        {
            if (this.errorMessage != null && this.frame != null)
            {
                this.frame.showStatus(this.errorMessage);
                this.frame.showError(this.errorMessage);
            }
        }
    }

    /**
     * Registers two images at multiple resolutions, starting at (or close to) the supplied sampling size.
     * <p>
     * The images are first sub-sampled to at most the start size in each dimension; the size is
     * doubled at each step until full resolution is reached.
     *
     * @param fixed     the fixed image to register to.
     * @param moving    the moving image.
     * @param rois      ROIs on the fixed image used to weight the cost function; may be null if not needed.
     * @param triangles surface triangles on the fixed image; may be null if not needed.
     * @param params    the transformation parameters.
     * @param cost      the cost function.
     * @param mask      a mask to use for the fixed and moving images, may be null.
     * @param startSize the starting sample size. Small values lead to more efficient computation.
     * @param frame     the frame to present dialogs in, or <code>null</code> if none.
     * @param verbose   if true, then verbose output is produced.
     * @return the registration transform.
     * @throws RegisterException if the registration failed.
     */
    private AffineTransform3D registerMultiResolution(final ReadableImage fixed,
                                                      final ReadableImage moving,
                                                      final List<ROI> rois,
                                                      final IndexedTriangleArray triangles,
                                                      final TransformParams params,
                                                      final CostFunction cost,
                                                      final MaskBitSet mask,
                                                      int startSize,
                                                      final ImageOrganiserFrame frame,
                                                      final boolean verbose)
            throws RegisterException
    {
        int fixedSlices = fixed.getNSlices();
        int fixedCols = fixed.getNCols();
        int fixedRows = fixed.getNRows();
        int movingCols = moving.getNCols();
        int movingRows = moving.getNRows();
        int movingSlices = moving.getNSlices();

        // clearPartial is applied only when neither image has three dimensions. If one image is
        // 3-D, params are left alone.
        if (fixed.getNDim() < 3 && moving.getNDim() < 3)
            params.clearPartial();

        float fixedDx;
        try
        {
            // A missing pixel size defaults to 1.0, so the image is then registered in voxel units
            // along that axis.
            fixedDx = fixed.getPixelXSize();
        }
        catch (ParameterNotSetException pnse)
        {
            fixedDx = 1.0F;
        }
        float fixedDy;
        try
        {
            fixedDy = fixed.getPixelYSize();
        }
        catch (ParameterNotSetException pnse)
        {
            fixedDy = 1.0F;
        }
        float fixedDz;
        try
        {
            fixedDz = fixed.getPixelZSize();
        }
        catch (ParameterNotSetException pnse)
        {
            fixedDz = 1.0F;
        }
        ParameterCostModel costModel = null;
        if (this.useBounds)
        {
            // The bounds model uses the physical extent of the fixed image. For example, 256
            // columns of 0.9 mm give 230.4 in x. Without bounds, costModel stays null.
            Vector3d maxDegrees = new Vector3d(fixedCols * fixedDx, fixedRows * fixedDy, fixedSlices * fixedDz);
            costModel = new ParameterCostModel(params, maxDegrees);
        }

        // do registration at low resolution
        int sampleCols = (fixedCols > startSize) ? startSize : fixedCols;
        int sampleRows = (fixedRows > startSize) ? startSize : fixedRows;
        int sampleSlices = (fixedSlices > startSize) ? startSize : fixedSlices;
        int movingSampleCols = (movingCols > startSize) ? startSize : movingCols;
        int movingSampleRows = (movingRows > startSize) ? startSize : movingRows;
        int movingSampleSlices = (movingSlices > startSize) ? startSize : movingSlices;
        // A copy is used so that the caller's params keep their original shear settings, which are
        // needed after the loop.
        TransformParams registered = new TransformParams(params);
        // Shears are cleared for all sub-sampled passes. They are copied back from the caller's
        // params only for the full-resolution pass, so the coarse passes fit a transform without
        // shears.
        registered.clearShears();
        float[] limits;
        // The loop continues while either image is still smaller than full size in any dimension.
        // A fixed image smaller than startSize is therefore still processed at full size along
        // with the moving image.
        while (sampleCols < fixedCols ||
                sampleRows < fixedRows ||
                sampleSlices < fixedSlices ||
                movingSampleCols < movingCols ||
                movingSampleRows < movingRows ||
                movingSampleSlices < movingSlices)
        {
            int[] movingSampleDims;
            // Dimensions are given slowest-varying first: slices, rows, columns. A 2-D image has
            // no slice entry.
            if (moving.getNDim() == 2)
                movingSampleDims = new int[]{movingSampleRows, movingSampleCols};
            else
                movingSampleDims = new int[]{movingSampleSlices, movingSampleRows, movingSampleCols};
            int[] fixedSampleDims;
            if (fixed.getNDim() == 2)
                fixedSampleDims = new int[]{sampleRows, sampleCols};
            else
                fixedSampleDims = new int[]{sampleSlices, sampleRows, sampleCols};

            // sub-sample the fixed and moving images
            if (frame != null)
                frame.showStatus("sub-sampling fixed image ...");
            if (verbose)
                System.out.println(this.getProgName() + ": sub-sampling fixed image to " + sampleCols + "x" + sampleRows + "x" + sampleSlices + ".");

            MaskBitSet sampleMask = null;
            WritableImage sub_fixed;
            try
            {
                sub_fixed = ImageUtils.reSample(fixed,
                        fixedSampleDims,
                        InterpolationType.LINEAR,
                        SubSampleType.BY_AVERAGING,
                        null,
                        false);
                // The mask is resampled to the same dimensions as the sub-sampled image, so its
                // bits index the same pixels as the resampled data.
                if (mask != null)
                    sampleMask = mask.resample(fixedSampleDims);
            }
            catch (InvalidArgumentException iae)
            {
                // Resampling failures are turned into an unchecked InternalError. It reaches
                // doInBackground's Throwable handler and is reported as INTERNAL_ERROR.
                throw new InternalError(iae.getMessage());
            }
            catch (IOException | InvalidImageException ioe)
            {
                throw new InternalError(ioe.getMessage());
            }

            if (frame != null)
                frame.showStatus("sub-sampling moving image ...");
            if (verbose)
                System.out.println(this.getProgName() + ": sub-sampling moving image to " + movingSampleCols + "x" + movingSampleRows + "x" + movingSampleSlices + ".");
            WritableImage sub_moving;
            try
            {
                sub_moving = ImageUtils.reSample(moving,
                        movingSampleDims,
                        InterpolationType.LINEAR,
                        SubSampleType.BY_AVERAGING,
                        null,
                        false);
            }
            catch (InvalidArgumentException iae)
            {
                throw new InternalError(iae.getMessage());
            }
            catch (InvalidImageException ioe)
            {
                throw new InternalError(ioe.getMessage());
            }

            if (frame != null)
                frame.showStatus("affine registering ...");
            // do the registration at lower resolution
            registered = registerAtResolution(sub_fixed,
                    sub_moving,
                    movingCols,
                    movingRows,
                    movingSlices,
                    fixedDx,
                    fixedDy,
                    fixedDz,
                    registered,
                    registered.getScaledLimits(fixedDx * fixedCols / sampleCols,
                            fixedDy * fixedRows / sampleRows,
                            fixedDz * fixedSlices / sampleSlices,
                            sampleCols,
                            sampleRows,
                            sampleSlices,
                            costModel),
                    this.fractionalTolerance,
                    cost,
                    costModel,
                    rois,
                    triangles,
                    DEFAULT_INTERPOLATION,
                    sampleMask,
                    frame,
                    this.progressWorker,
                    verbose);

            // Doubling cannot overflow here. The loop is entered only when startSize is smaller
            // than some image dimension, and it stops once startSize reaches every dimension.
            startSize *= 2;
            sampleCols = (fixedCols > startSize) ? startSize : fixedCols;
            sampleRows = (fixedRows > startSize) ? startSize : fixedRows;
            sampleSlices = (fixedSlices > startSize) ? startSize : fixedSlices;
            movingSampleCols = (movingCols > startSize) ? startSize : movingCols;
            movingSampleRows = (movingRows > startSize) ? startSize : movingRows;
            movingSampleSlices = (movingSlices > startSize) ? startSize : movingSlices;
        }

        // do final registration at full resolution
        registered.copyShears(params);
        if (verbose)
            System.out.println(this.getProgName() + ": registering at full resolution.");
        if (frame != null)
            frame.showStatus("affine registering at full resolution ...");

        limits = registered.getScaledLimits(fixedDx,
                fixedDy,
                fixedDz,
                fixedCols,
                fixedRows,
                fixedSlices,
                costModel);
        registered = registerAtResolution(fixed,
                moving,
                fixedCols,
                fixedRows,
                fixedSlices,
                fixedDx,
                fixedDy,
                fixedDz,
                registered,
                limits,
                this.fractionalTolerance,
                cost,
                costModel,
                rois,
                triangles,
                DEFAULT_INTERPOLATION,
                mask,
                frame,
                this.progressWorker,
                verbose);

        if (this.highPrecision)
        {
            if (verbose)
                System.out.println(this.getProgName() + ": performing final high-precision registration.");
            if (frame != null)
                frame.showStatus("final high-precision affine registration ...");
            // do final, highest precision registration
            for (int i = 0; i < limits.length; i++)
                limits[i] /= 10.0F;

            if (frame != null)
                frame.showStatus("final affine registration ...");
            registered = registerAtResolution(fixed,
                    moving,
                    fixedCols,
                    fixedRows,
                    fixedSlices,
                    fixedDx,
                    fixedDy,
                    fixedDz,
                    registered,
                    limits,
                    this.fractionalTolerance,
                    cost,
                    costModel,
                    rois,
                    triangles,
                    FINAL_INTERPOLATION,
                    mask,
                    frame,
                    this.progressWorker,
                    verbose);
        }
        return registered.toAffineTransform();
    }

    /**
     * Registers two images at a given resolution.
     * <p>
     * The transformation parameters will be altered by this method to contain the best fit of the image to the model.
     *
     * @param fixed        the fixed image to register to.
     * @param moving       the moving image.
     * @param movingDx     the number of image columns.
     * @param movingDy     the number of image rows.
     * @param movingDz     the number of image slices.
     * @param fixedDx      the x dimension of fixed image voxels.
     * @param fixedDy      the y dimension of fixed image voxels.
     * @param fixedDz      the z dimension of fixed image voxels.
     * @param params       the transform parameters.
     * @param limits       the limits for the search in the cost function.
     * @param tolerance    the tolerance for convergence (Brent minimiser).
     * @param cost         the cost function to use.
     * @param costModel    the parameter cost model, or null if none.
     * @param rois         ROIs on the fixed image used to weight the cost function; may be null if not needed.
     * @param triangles    surface triangles on the fixed image; may be null if not needed.
     * @param interpolator the interpolation type to use in the registration.
     * @param mask         an optional pre-calculated mask to use for fixed and moving images, may be null.
     * @param frame        the frame to show any dialogs in, or null if none.
     * @param worker       the worker to report errors to.
     * @param verbose      if true, then verbose output is produced.
     * @return the parameters, which encode the transformation.
     * @throws RegisterException  if the registration failed.
     */
    static TransformParams registerAtResolution(final ReadableImage fixed,
                                                final ReadableImage moving,
                                                final int movingDx,
                                                final int movingDy,
                                                final int movingDz,
                                                final float fixedDx,
                                                final float fixedDy,
                                                final float fixedDz,
                                                final TransformParams params,
                                                final float[] limits,
                                                final float tolerance,
                                                final CostFunction cost,
                                                final ParameterCostModel costModel,
                                                final List<ROI> rois,
                                                final IndexedTriangleArray triangles,
                                                final InterpolationType interpolator,
                                                final MaskBitSet mask,
                                                final ImageOrganiserFrame frame,
                                                final MonitorWorker worker,
                                                final boolean verbose)
            throws RegisterException
    {
        // work out the normalised intensity scaling factor
        float intensityScale = 1.0F;
        // A pre-computed intensity scale is used only for the RMS difference cost. For every other
        // cost function, the evaluator receives a scale of 1.0.
        if (cost == CostFunction.RMS_DIFF)
        {
            try
            {
                // The scale is derived from the parameters as they stand on entry. Each resolution
                // pass therefore re-estimates it from the previous pass's result.
                intensityScale = computeIntensityScale(fixed, moving, mask, params);
                if (verbose)
                    System.out.println(worker.getProgName() + ": intensity scale=" + intensityScale);

            }
            catch (InvalidImageException e)
            {
                throw new RegisterException(e.getMessage());
            }
            catch (InvalidArgumentException e)
            {
                throw new RegisterException(e.getMessage());
            }
            catch (NoninvertibleTransformException e)
            {
                throw new RegisterException(e.getMessage());
            }
            catch (InstantiationException e)
            {
                throw new RegisterException(e.getMessage());
            }
        }

        // With no free parameters, the minimiser is skipped and params are returned unchanged.
        if (params.countParams() > 0)
        {
            // minimise on the cost function, using the RegistrationEvaluator
            float[] startPos = params.getValues();
            try
            {
                RegistrationEvaluator evaluator = new RegistrationEvaluator(fixed,
                        moving,
                        params,
                        cost,
                        rois,
                        triangles,
                        interpolator,
                        mask,
                        costModel,
                        intensityScale,
                        worker,
                        verbose);
                // The evaluator was built with the same params object. The doc comment states that
                // params are altered to hold the best fit, and params is what this method returns.
                BrentMinimiser brent = new BrentMinimiser(evaluator,
                        startPos,
                        limits,
                        tolerance,
                        MAX_ITERATIONS,
                        worker,
                        false);
                try
                {
                    brent.minimise();
                }
                catch (NotFittedException e)
                {
                    // A failed fit becomes a RegisterException, which doInBackground reports as
                    // NON_SPECIFIC_ERROR.
                    throw new RegisterException("registration failed: " + e.getMessage());
                }

                if (verbose)
                {
                    // Passing a non-null ROI list, even an empty one, makes the cost name print as
                    // weighted.
                    System.out.println(params.getColumnHeaders() + "  " + (rois == null ? "" : "Weighted ") + cost.toString());
                    System.out.println(params.getFormattedValues() + "  " + evaluator.lastCost);
                }
            }
            catch (InvalidArgumentException e)
            {
                throw new RegisterException("registration failed: couldn't evaluate registration quality: " + e.getMessage());
            }
            catch (InvalidImageException e)
            {
                throw new RegisterException("registration failed: couldn't evaluate registration quality: " + e.getMessage());
            }
            catch (ParameterNotSetException e)
            {
                throw new RegisterException("registration failed: couldn't evaluate registration quality: " + e.getMessage());
            }
        }
        return params;
    }

    /**
     * Creates an 8 bit apodisation mask.
     * <p>
     * This can be applied to an image to suppress edge artefacts, by multiplying the image by the mask.
     * The mask ramps linearly over four pixels at each edge.
     *
     * @param nCols   the number of columns in the image to apodize.
     * @param nRows   the number of rows in the image to apodize.
     * @param nSlices the number of slices in the image to apodize.
     * @return the mask.
     */
    public static byte[] createApodizationMask(final int nCols, final int nRows, final int nSlices)
    {
        // The mask is stored slice-major, with index slice·cols·rows + row·cols + col, matching
        // the pixel order used elsewhere.
        byte[] mask = new byte[nCols * nRows * nSlices];
        float length = (float) (nCols - 1);
        float width = (float) (nRows - 1);
        float depth = (float) (nSlices - 1);
        float d;
        for (int slice = 0; slice < nSlices; slice++)
            for (int row = 0; row < nRows; row++)
                for (int col = 0; col < nCols; col++)
                {
                    float v = 1.0F;
                    // A dimension with fewer than 5 samples is not ramped. A 4-sample ramp at each
                    // end would leave no interior value at full weight.
                    if (nCols >= 5)
                    {
                        d = col;
                        // The ramp is d/4 for the first four samples from each edge. With 10
                        // columns, columns 0 to 3 get 0, 0.25, 0.5 and 0.75 of full weight, and
                        // column 9 gets 0. At a corner the factors multiply; for example, (1, 1)
                        // gives 0.0625 × 255 ≈ 16.
                        if (d < 4.0F && d >= 0.0F)
                            v *= d / 4.0F;
                        d = length - col;
                        if (d < 4.0F && d >= 0.0F)
                            v *= d / 4.0F;
                    }
                    if (nRows >= 5)
                    {
                        d = row;
                        if (d < 4.0F && d >= 0.0F)
                            v *= d / 4.0F;
                        d = width - row;
                        if (d < 4.0F && d >= 0.0F)
                            v *= d / 4.0F;
                    }
                    if (nSlices >= 5)
                    {
                        d = slice;
                        if (d < 4.0F && d >= 0.0F)
                            v *= d / 4.0F;
                        d = depth - slice;
                        if (d < 4.0F && d >= 0.0F)
                            v *= d / 4.0F;
                    }
                    // Values 0 to 255 are stored in signed bytes, so 255 reads back as -1 unless
                    // the reader masks with 0xff.
                    mask[slice * nCols * nRows + row * nCols + col] = (byte) (Math.round(v * 255.0F) & 0xff);
                }
        return mask;
    }

    /**
     * Gets the root mean squared difference between two volumes.
     *
     * @param v1     the image vector.
     * @param v2     the reference vector.
     * @param w      the weights to apply to the difference for each pixel,
     *               or null (to make all weights 1.0).
     * @param bitSet optional bit mask, or null if not needed.
     * @return the root mean squared difference.
     * @throws CancelledException if this thread was interrupted.
     */
    public static float rmsDifference(final float[] v1,
                                      final float[] v2,
                                      final float[] w,
                                      final BitSet bitSet)
            throws CancelledException
    {
        return rmsDifferenceStats(v1, v2, w, bitSet).rootMeanSquare();
    }

    /**
     * Gets the accumulator for the root mean squared difference between two volumes.
     *
     * @param v1     the image vector.
     * @param v2     the reference vector.
     * @param w      the weights to apply to the difference for each pixel,
     *               or null (to make all weights 1.0).
     * @param bitSet optional bit mask, or null if not needed.
     * @return the accumulator, holding 1e15 if the summed weights are not positive.
     * @throws CancelledException if this thread was interrupted.
     */
    public static RmsAccumulator rmsDifferenceStats(final float[] v1,
                                                    final float[] v2,
                                                    final float[] w,
                                                    final BitSet bitSet)
            throws CancelledException
    {
        final int vecLen = v1.length;

        // initialise cumulative sums
        final DoubleAdder sumSquaredDiffs = new DoubleAdder();
        final DoubleAdder sumWeights = new DoubleAdder();

        int nProcessors = Runtime.getRuntime().availableProcessors();
        // Work is split into at most one contiguous chunk per processor. For 10 values on 4
        // processors, the chunk size is ceil(10 / 4) = 3, giving the ranges [0,3), [3,6), [6,9)
        // and [9,10). An empty vector submits no tasks.
        int chunkSize = (int) Math.ceil((double) vecLen / nProcessors);
        final ExecutorService executor = Executors.newFixedThreadPool(nProcessors, ErrorConsole.INSTANCE);
        int startIndex = 0;
        while (startIndex < vecLen)
        {
            int endIndex = startIndex + chunkSize;
            if (endIndex > vecLen)
                endIndex = vecLen;
            // The executor calls this Thread's run method on a pool thread; the Thread object
            // itself is never started.
            Thread thread = new SquaredDiffThread(startIndex,
                    endIndex,
                    bitSet,
                    v2,
                    v1,
                    w,
                    sumSquaredDiffs,
                    sumWeights);
            thread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            // Every task adds into the shared DoubleAdders, so no per-chunk result has to be
            // collected. Because the adders sum in an order that can vary, the total can differ in
            // the last bits from one run to the next.
            executor.execute(thread);
            startIndex += chunkSize;
        }
        // shutdown lets the submitted tasks finish but accepts no new ones. This is required
        // before awaitTermination can return early.
        executor.shutdown();

        // Wait until all threads are finished
        try
        {
            executor.awaitTermination(10, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            // An interrupt while waiting is reported as a cancellation, which callers treat as the
            // user cancelling.
            throw new CancelledException("interrupted");
        }

        // When the total weight is not positive, for example because every pixel is masked out,
        // weights are zero, or the vector is empty, WORST_COST is returned. This avoids dividing
        // by zero and gives the minimiser a very bad cost.
        if (sumWeights.doubleValue() > 0.0)
            return new RmsAccumulator(sumSquaredDiffs, sumWeights);
        else
            return new RmsAccumulator(WORST_COST, 0.0F);
    }

    /**
     * Gets (minus) the correlation coefficient for two volumes.
     *
     * @param v1     The image vector.
     * @param v2     The reference vector.
     * @param w      the weights to apply to the difference for each pixel,
     *               or null (to make all weights 1.0).
     * @param bitSet optional bit mask, or null if not needed.
     * @return the correlation coefficient.
     * @throws CancelledException if this thread was interrupted.
     */
    public static float correlationCoefficient(final float[] v1,
                                               final float[] v2,
                                               final float[] w,
                                               final BitSet bitSet)
            throws CancelledException
    {
        return correlationStats(v1, v2, w, bitSet).correlation();
    }

    /**
     * Gets the correlation accumulator for two volumes.
     *
     * @param v1     The image vector.
     * @param v2     The reference vector.
     * @param w      the weights to apply to the difference for each pixel,
     *               or null (to make all weights 1.0).
     * @param bitSet optional bit mask, or null if not needed.
     * @return the accumulator.
     * @throws CancelledException if this thread was interrupted.
     */
    public static CorrelationAccumulator correlationStats(final float[] v1,
                                                          final float[] v2,
                                                          final float[] w,
                                                          final BitSet bitSet)
            throws CancelledException
    {
        final int vecLen = v1.length;

        // initialise cumulative sums
        final DoubleAdder sumSquared1 = new DoubleAdder();
        final DoubleAdder sumSquared2 = new DoubleAdder();
        final DoubleAdder sumProduct = new DoubleAdder();

        int nProcessors = Runtime.getRuntime().availableProcessors();
        int chunkSize = (int) Math.ceil((double) vecLen / nProcessors);
        final ExecutorService executor = Executors.newFixedThreadPool(nProcessors, ErrorConsole.INSTANCE);
        int startIndex = 0;
        while (startIndex < vecLen)
        {
            int endIndex = startIndex + chunkSize;
            if (endIndex > vecLen)
                endIndex = vecLen;
            Thread thread = new CorrelationThread(startIndex,
                    endIndex,
                    bitSet,
                    v2,
                    w,
                    v1,
                    sumSquared1,
                    sumSquared2,
                    sumProduct);
            thread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            executor.execute(thread);
            startIndex += chunkSize;
        }
        executor.shutdown();

        // Wait until all threads are finished
        try
        {
            executor.awaitTermination(10, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }
        return new CorrelationAccumulator(sumSquared1, sumSquared2, sumProduct);
    }

    /**
     * Gets the correlation ratio cost between two volumes.
     * <p>This is based on the degree to which the intensity of one image is predicted by the intensity of another image.
     *
     * @param x      the X image data.
     * @param y      the Y image data.
     * @param w      the weights to apply to the difference for each pixel,
     *               or null (to make all weights 1.0).
     * @param min_x  the minimum intensity of the X image.
     * @param max_x  the maximum intensity of the X image.
     * @param min_y  the minimum intensity of the Y image.
     * @param max_y  the maximum intensity of the Y image.
     * @param bitSet optional bit mask, or null if not needed.
     * @return one minus the correlation ratio, or -1E15 if there are no counts.
     * @throws CancelledException if this thread was interrupted.
     */
    public static float correlationRatio(final float[] x,
                                         final float[] y,
                                         final float[] w,
                                         final float min_x,
                                         final float max_x,
                                         final float min_y,
                                         final float max_y,
                                         final BitSet bitSet)
            throws CancelledException
    {
        final int xyLen = x.length;

        // initialise joint histogram
        final DoubleAdder[][] jointHistogram = new DoubleAdder[HISTOGRAM_BINS][HISTOGRAM_BINS];
        final DoubleAdder[] xHistogram = new DoubleAdder[HISTOGRAM_BINS];
        final DoubleAdder[] yHistogram = new DoubleAdder[HISTOGRAM_BINS];
        final DoubleAdder totalCounts = new DoubleAdder();
        for (int i = 0; i < HISTOGRAM_BINS; i++)
        {
            for (int j = 0; j < HISTOGRAM_BINS; j++)
                jointHistogram[i][j] = new DoubleAdder();
            xHistogram[i] = new DoubleAdder();
            yHistogram[i] = new DoubleAdder();
        }

        final float xRange = max_x - min_x;
        final float yRange = max_y - min_y;
        // Bins are spaced over HISTOGRAM_BINS − 1 intervals, so both the minimum and the maximum
        // fall on bin centres. For example, a range of 0 to 255 gives a bin size of 1.0.
        final float binXSize = xRange / (float) (HISTOGRAM_BINS - 1);
        final float binYSize = yRange / (float) (HISTOGRAM_BINS - 1);

        int nProcessors = Runtime.getRuntime().availableProcessors();
        int chunkSize = (int) Math.ceil((double) xyLen / nProcessors);
        final ExecutorService executor = Executors.newFixedThreadPool(nProcessors, ErrorConsole.INSTANCE);
        int startIndex = 0;
        while (startIndex < xyLen)
        {
            int endIndex = startIndex + chunkSize;
            if (endIndex > xyLen)
                endIndex = xyLen;
            Thread thread = new HistogramThread(startIndex,
                    endIndex,
                    bitSet,
                    x,
                    y,
                    min_x,
                    binXSize,
                    min_y,
                    binYSize,
                    w,
                    jointHistogram,
                    xHistogram,
                    yHistogram,
                    totalCounts);
            thread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            executor.execute(thread);
            startIndex += chunkSize;
        }
        executor.shutdown();

        // Wait until all threads are finished
        try
        {
            executor.awaitTermination(10, TimeUnit.MINUTES);
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        final double[][] probabilityHistogram = new double[HISTOGRAM_BINS][HISTOGRAM_BINS];
        final double[] px = new double[HISTOGRAM_BINS]; // marginal probabilities
        final double[] py = new double[HISTOGRAM_BINS];
        final double[] row_p = new double[HISTOGRAM_BINS]; // row probabilities
        double[] var_xjy = new double[HISTOGRAM_BINS];      // variance of X given intensity in Y
        double[] mean_xjy = new double[HISTOGRAM_BINS];             // mean of X given intensity in Y
        double etaSquared = 0.0;

        // If no sample is counted, the probabilities below come out as NaN. That result is
        // replaced by -WORST_COST on return.
        double total = totalCounts.doubleValue();
        // get the marginal probabilities
        for (int i = 0; i < HISTOGRAM_BINS; i++)
        {
            px[i] = xHistogram[i].doubleValue() / total;
            py[i] = yHistogram[i].doubleValue() / total;
        }

        // get the joint probabilities
        for (int i = 0; i < HISTOGRAM_BINS; i++)
            for (int j = 0; j < HISTOGRAM_BINS; j++)
                probabilityHistogram[i][j] = jointHistogram[i][j].doubleValue() / total;

        // calculate the mean and variance of Y
        double mean_y = 0.0;
        double variance_y = 0.0;
        for (int i = 0; i < HISTOGRAM_BINS; i++)
            mean_y += (float) i * py[i];
        for (int i = 0; i < HISTOGRAM_BINS; i++)
        {
            double df = py[i] * ((float) (i * i) - mean_y * mean_y);
            variance_y += Math.abs(df);
        }

        // for each possible Y value
        for (int i = 0; i < HISTOGRAM_BINS; i++)
        {
            // calculate the mean of X given i
            for (int j = 0; j < HISTOGRAM_BINS; j++)
                mean_xjy[i] += j * probabilityHistogram[i][j] / px[i];

            // calculate the variance of X given i
            for (int j = 0; j < HISTOGRAM_BINS; j++)
                if (px[i] > 0.0)
                    var_xjy[i] += Math.abs(probabilityHistogram[i][j] / px[i] * (j * j - mean_xjy[i] * mean_xjy[i]));
        }

        // calculate row probabilities
        for (int i = 0; i < HISTOGRAM_BINS; i++)
            for (int j = 0; j < HISTOGRAM_BINS; j++)
            {
                row_p[i] += probabilityHistogram[i][j];
            }

        // calculate eta squared
        for (int i = 0; i < HISTOGRAM_BINS; i++)
            etaSquared += var_xjy[i] * row_p[i] / variance_y;

        // This check runs only when assertions are enabled. Without them, a value above 1 passes
        // through and produces a negative cost.
        assert !(etaSquared > 1.0) : "correlation ratio (" + etaSquared + ") > 1";

        // eta squared as calculated should be between 0 and 1;
        // the cost to be minimised is 1 - eta squared.
        etaSquared = 1.0 - etaSquared;
        // The empty case is tested only here, after the arithmetic, so the NaN computed above is
        // discarded.
        return (total == 0.0) ? -WORST_COST : (float) etaSquared;
    }


    /**
     * Gets the (minus) mutual information between two volumes.
     * <p>
     * The probability densities of each image are estimated from the joint histogram of the intensities in each image.
     *
     * @param v1     the image vector.
     * @param v2     the reference vector.
     * @param w      the weights to apply to the difference for each pixel,
     *               or null (to make all weights 1.0).
     * @param min_v1 the minimum of v1.
     * @param max_v1 the maximum of v1.
     * @param min_v2 the minimum of v2.
     * @param max_v2 the maximum of v2.
     * @param bitSet optional bit mask, or null if not needed.
     * @return the mutual information.
     * @throws CancelledException if the thread was interrupted.
     */
    public static float mutualInformation(final float[] v1,
                                          final float[] v2,
                                          final float[] w,
                                          final float min_v1,
                                          final float max_v1,
                                          final float min_v2,
                                          final float max_v2,
                                          final BitSet bitSet)
            throws CancelledException
    {
        return new JointHistogram(v1,
                v2,
                w,
                min_v1,
                max_v1,
                min_v2,
                max_v2,
                bitSet).mutualInformation();
    }

    /**
     * Gets the mutual information between two multi-channel images.
     * The probability densities of each are estimated from the joint histogram of the intensities in each image.
     *
     * @param reference the reference (template) vector.
     * @param vectors   the moving image vectors.
     * @param bitSet    optional bit mask, or null if not needed.
     * @param min_fixed the minimum of the fixed vector.
     * @param max_fixed the maximum of the fixed vector.
     * @param min_moving the minimum of each moving vector.
     * @param max_moving the maximum of each moving vector.
     * @return the mutual information.
     * @throws CancelledException if the thread was interrupted.
     */
    public static float mutualInformationMultiChannel(final float[] reference,
                                                      final float[][] vectors,
                                                      final BitSet bitSet,
                                                      final float min_fixed,
                                                      final float max_fixed,
                                                      final float min_moving,
                                                      final float max_moving)
            throws CancelledException
    {
        final int nVectors = vectors.length;
        // The first channel seeds the histogram, so vectors must contain at least one entry. No
        // weights are applied to any channel.
        JointHistogram histogram = new JointHistogram(reference,
                vectors[0],
                null,
                min_fixed,
                max_fixed,
                min_moving,
                max_moving,
                bitSet);
        // Every channel is binned against the same reference and uses the same moving range, so
        // the bins line up when the histograms are accumulated.
        for (int i = 1; i < nVectors; i++)
        {
            JointHistogram h = new JointHistogram(reference,
                    vectors[i],
                    null,
                    min_fixed,
                    max_fixed,
                    min_moving,
                    max_moving,
                    bitSet);
            histogram.accumulate(h);
        }
        return histogram.mutualInformation();
    }

    /**
     * Computes the global intensity scale that is needed to be applied to a moving image after it has been transformed to the fixed image.
     *
     * @param fixedImage the fixed image.
     * @param movingImage the moving image.
     * @param mask       mask to use for regression, if any.
     * @param params     the transformation parameters.
     * @return the scale.
     * @throws InvalidImageException if the pixels could not be read.
     * @throws InvalidArgumentException if the parameters are invalid.
     * @throws NoninvertibleTransformException if the transform can't be inverted.
     * @throws InstantiationException if the interpolator could not be created.
     */
    private static float computeIntensityScale(final ReadableImage fixedImage,
                                               final ReadableImage movingImage,
                                               final MaskBitSet mask,
                                               final TransformParams params)
            throws InvalidImageException, InvalidArgumentException, NoninvertibleTransformException, InstantiationException
    {
        AffineTransform3D i_transform = new AffineTransform3D();
        // The current parameters map moving positions onto the fixed grid. Their inverse is
        // therefore needed to find, for each fixed voxel, where to sample the moving image.
        i_transform.invert(params.toAffineTransform());

        float pixXSize;
        float pixYSize;
        float pixZSize;
        try
        {
            pixXSize = fixedImage.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            pixXSize = 1.0f;
        }
        try
        {
            pixYSize = fixedImage.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            pixYSize = 1.0f;
        }
        try
        {
            pixZSize = fixedImage.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
            pixZSize = 1.0f;
        }

        // Sample points are laid out on the fixed grid with the fixed spacing, so the interpolated
        // vector lines up one-to-one with the fixed pixels used in the regression.
        float[] samplePoints = i_transform.transform(fixedImage.getNCols(),
                fixedImage.getNRows(),
                fixedImage.getNSlices(),
                pixXSize,
                pixYSize,
                pixZSize,
                null);

        // Pixel sizes are re-read from the moving image, because interpolation has to convert
        // physical positions into moving-image voxel indices. An unset size is treated as 1.0.
        Object movingPix = movingImage.getPix(true);
        try
        {
            pixXSize = movingImage.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            pixXSize = 1.0f;
        }
        try
        {
            pixYSize = movingImage.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            pixYSize = 1.0f;
        }
        try
        {
            pixZSize = movingImage.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
            pixZSize = 1.0f;
        }

        float[] movingPixels = VolumeInterpolator.getInstance(movingPix,
                movingImage.getPresentationPixelDataType(),
                movingImage.getNCols(),
                movingImage.getNRows(),
                movingImage.getNSlices(),
                pixXSize,
                pixYSize,
                pixZSize,
                BoundaryCondition.FIXED,
                Float.MIN_VALUE,
                InterpolationType.LINEAR).interpolate(samplePoints, null);

        return regressionScale(fixedImage.getPresentationPixelDataType().getPixelsAsFloat(fixedImage.getPix(true)), movingPixels, mask);
    }

    /**
     * Computes the global intensity scale to be applied to the moving image pixels so that they approximate to the fixed pixels by linear regression.
     *
     * @param fixed  the vector of pixels from the fixed image.
     * @param moving the vector of pixels from the moving image.
     * @param bitSet optional bit mask, or null if not needed.
     * @return the intensity scale factor.
     */
    @SneakyThrows
    static float regressionScale(final float[] fixed,
                                 final float[] moving,
                                 final BitSet bitSet)
    {
        int cols_x_rows = fixed.length;
        double sum_FixedMoving = 0.0;
        double sum_Moving2 = 0.0;

        if (bitSet != null)
            // only applies to pixels in the mask, and is not equal to the threshold.
            for (int i = 0; i < cols_x_rows; i++)
            {
                // Float.MIN_VALUE is the smallest positive float, not the most negative one.
                // computeIntensityScale fills samples that fall outside the moving image with
                // exactly this value. Skipping it here keeps those samples out of both sums.
                if (bitSet.get(i) && moving[i] != Float.MIN_VALUE)
                {
                    sum_FixedMoving += fixed[i] * moving[i];
                    sum_Moving2 += moving[i] * moving[i];
                }
            }
        else
            // only applies to pixels that are not equal to the threshold
            for (int i = 0; i < cols_x_rows; i++)
            {
                if (moving[i] != Float.MIN_VALUE)
                {
                    sum_FixedMoving += fixed[i] * moving[i];
                    sum_Moving2 += moving[i] * moving[i];
                }
            }

        // Neither sum includes a sample when every pixel is masked out or every sample is marked
        // as outside, or when all moving values are zero. In that case the denominator is zero, so
        // an exception is thrown instead of returning NaN or infinity.
        if (sum_Moving2 == 0.0)
            throw new InvalidArgumentException("threshold is too high - all pixels are below the threshold");

        // This is the least-squares scale s for fixed ≈ s × moving, fitted through the origin with
        // no offset term. For example, fixed {2, 4} and moving {1, 2} give (2·1 + 4·2) / (1·1 +
        // 2·2) = 10 / 5 = 2.
        return (float) (sum_FixedMoving / sum_Moving2);
    }

    /**
     * Gets the best fit affine transformation.
     *
     * @return The best fit affine transform.
     */
    public AffineTransform3D getTransform()
    {
        return this.transform;
    }

    /**
     * Gets the half-way transforms, if the half-way registrations were calculated.
     *
     * @return the first element is the fixed image half-way transform, and the second element is the moving image half-way transform.
     */
    public AffineTransform3D[] getHalfWayTransforms()
    {
        return this.halfWayTransforms;
    }

    /**
     * Gets the registered image.
     *
     * @return the registered image.
     */
    public WritableImage getRegisteredImage()
    {
        return this.registeredImage;
    }

    /**
     * Gets the half-way images, if the half-way registrations were calculated.
     *
     * @return the first element is the fixed half-way image, and the second is the moving half-way image.
     */
    public WritableImage[] getHalfWayImages()
    {
        return this.halfWayImages;
    }

    /**
     * Adds audit information to a registered image.
     *
     * @param fixedImage      the fixed image.
     * @param movingImage     the moving image.
     * @param outputImage the registered image.
     * @throws IOException if the information couldn't be added.
     */
    private void addAuditInfo(final ReadableImage fixedImage,
                              final ReadableImage movingImage,
                              final WritableImage outputImage)
            throws IOException
    {
        // Only images that can store info receive audit entries. Any other output image is left
        // unchanged.
        if (outputImage instanceof InfoStorer)
        {
            outputImage.appendAuditInfo("Vendor", "Acme_Imaging_Co");
            outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
            outputImage.appendAuditInfo("Build version", Build.getVersion());
            outputImage.appendAuditInfo("Registered image", movingImage.getSuggestedFileName());
            outputImage.appendAuditInfo("Registered to", fixedImage.getSuggestedFileName());
            outputImage.appendAuditInfo("Intensity rescaling", Boolean.toString(this.rescaleIntensity));
            // Registration settings are recorded only when a registration was run. An applied
            // transform is recorded instead.
            if (this.appliedTransform == null)
            {
                outputImage.appendAuditInfo("Multi-resolution registration", Boolean.toString(this.multiResolution));
                outputImage.appendAuditInfo("Cost function", this.costFunction.toString());
                outputImage.appendAuditInfo("Fractional tolerance", Float.toString(this.fractionalTolerance));
                outputImage.appendAuditInfo("Final interpolation type", this.finalInterpolation.toString());
                outputImage.appendAuditInfo("High precision", Boolean.toString(this.highPrecision));
            }
            if (this.appliedTransform != null)
                outputImage.appendAuditInfo("Transform applied", this.appliedTransform.toString());
            // Spacing defaults to 1.0 for any axis the fixed image leaves unset, so the output
            // always gets a full spacing triple.
            float pixXSize = 1.0f;
            float pixYSize = 1.0f;
            float pixZSize = 1.0f;
            try
            {
                pixXSize = fixedImage.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                // don't worry
            }
            try
            {
                pixYSize = fixedImage.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                // don't worry
            }
            try
            {
                pixZSize = fixedImage.getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
                // don't worry
            }

            // Set slice thickness and pixel spacing.
            outputImage.setSliceThickness(null);
            outputImage.setPixelSpacing(new Float[]{pixXSize, pixYSize, pixZSize});
        }
    }

    /**
     * Creates iso-surface triangles, if required, and masks an image from some ROIs.
     *
     * @param image    the image to modify.
     * @param rois     the ROIs to mask with.
     * @param worker   the worker to report progress to.
     * @param verbose  if true then verbose output is provided.
     * @return         the iso-surface triangle array, if any.
     * @throws InvalidImageException if the image is not 3-D.
     */
    static IndexedTriangleArray triangulateAndMask(final WritableImage image,
                                                   final List<ROI> rois,
                                                   final MonitorWorker worker,
                                                   final boolean verbose)
        throws InvalidImageException
    {
        IndexedTriangleArray triangles = null;
        if (rois != null)
        {
            // Surface triangles are generated only for multi-slice images. Single-slice images
            // always return null triangles.
            if (image.getNSlices() > 1)
            {
                // try to create the surface triangles, which we'll need to interpolate the between-slice ROIs
                if (verbose)
                    System.out.print(worker.getProgName() + ": triangulating ... ");
                try
                {
                    IsoSurfaceGenerator isoGen = new IsoSurfaceGenerator(image,
                            (IsoSurfaceSelectionDialog) null);
                    triangles = isoGen.getIsoSurface();
                }
                catch (InstantiationException e)
                {
                    throw new InternalError(e.getMessage());
                }
                if (verbose)
                {
                    if (triangles == null)
                        System.out.println(" no surface triangles - using ROI matching");
                    else
                        System.out.println(Integer.toString(triangles.getIndexCount() / 3) + " surface triangles");
                }
            }

            // mask what we're going to register to with any supplied ROI(s)
            Object fixedPix = null;
            int cols = image.getNCols();
            int rows = image.getNRows();
            float pixXSize = 1.0f;
            try
            {
                pixXSize = image.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                // don't worry about it
            }
            float pixYSize = 1.0f;
            try
            {
                pixYSize = image.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                // don't worry about it
            }
            int colsRows = cols * rows;

            final PixelDataType pixType = image.getPresentationPixelDataType();
            fixedPix = image.getPix(true);
            if (verbose)
                System.out.print(worker.getProgName() + ": masking slice");
            try
            {
                for (int i = 0; i < image.getNSlices(); i++)
                {
                    if (verbose)
                        System.out.print(" " + (i + 1));
                    // find the ROI(s) on this slice
                    List<ROI> sliceRois = new LinkedList<ROI>();
                    for (ROI roi : rois)
                    {
                        if (roi.getSlice() == i)
                            sliceRois.add(roi);
                    }
                    int sliceOffset = i * colsRows;
                    // A slice that has no ROI is zeroed completely. Slices with ROIs keep only the
                    // union of their ROI interiors.
                    if (sliceRois.size() == 0)
                    {
                        for (int j = 0; j < colsRows; j++)
                            pixType.setValue(fixedPix, j+sliceOffset, 0.0);
                    }
                    else
                    {
                        ROI.getStats(sliceRois,
                                fixedPix,
                                pixType,
                                cols,
                                rows,
                                sliceOffset,
                                pixXSize,
                                pixYSize,
                                CombineMode.UNION,
                                MaskAction.MASK_OUTSIDE,
                                MaskMode.HALF,
                                0.0,
                                (ComplexMode) null);
                    }
                }
            }
            finally
            {
                // Pixels are written back in a finally block, so any slices masked before an
                // exception still reach the image.
                image.putPix(fixedPix, true);
                if (verbose)
                    System.out.println(".");
            }
        }
        return triangles;
    }
}
