package com.velsavia.apps.dynamic;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.dynamic.DynamicRegisterer;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.dynamic.SliceProcessor;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.swing.ProgressMonitor;

/**
 * A SwingWorker class that performs the work of generating and saving
 * dynamic model parameters in a background (off the EDT) thread.
 *
 */
public class DynamicWorker extends MonitorWorker
{
    /**
     * The path to the resources associated with this class.
     */
    public static final String resourcePath = "/com/velsavia/apps/dynamic";

    static final String modelName = "Dynamic";

    /** The frame to tell about our progress. */
    protected DynamicAnalysisFrame frame;
    /** The label for the use of the class. */
    protected final String        label;

    /** The input images - one for each time point. */
    protected ReadableImage[] inputImages;
    /** The reference image to register the input images to (optional). */
    protected ReadableImage referenceImage;

    /** The number of slices in the images. */
    protected int nSlices;
    /** The number of time points per image dataset in the images. */
    protected int nTimePoints;
    /** The time between frames. */
    protected final float timeBetweenImages;
    /** The number of pre-steady-state images. */
    protected final int   nSteadyStates;
    /** The intensity threshold to use when calculating the model, for individual pixels in the image. */
    protected Double intensityThreshold;
    /** Do the images contain all time points for one slice? */
    protected boolean imagesPerTimePoint = false;
    /** The binary image selection mask. */
    private MaskBitSet         binaryMask;

    String outputBaseName = null;
    private final boolean useBrainFinder;
    private final Float maskThreshold;
    private final File maskFile;
    protected final float spatialFilterFWHM;
    protected boolean doRegistration = false;
    private final boolean needsResiduals;
    protected boolean verbose = false;        // verbose output

    final DynamicModel model;

    protected float pixelXSize;
    protected float pixelYSize;
    protected float pixelZSize;

     /**
     * Constructor for command line interface mode.
     * @param label the label to use for messages.
     * @param images the dynamic-contrast images to analyse (one per time point).
     * @param outputBaseName the base name for the output images.
     * @param imagesPerTimePoint whether the images contain all time points for one slice (true) or all slices for one time point (false).
     * @param nTimePoints the number of time points the data was acquired over.
     * @param timeBetweenImages the time between images.
     * @param nSteadyStates the number of pre-steady-state images to ignore when fitting the models.
     * @param model the DynamicModel to use when calculating the parameters.
     * @param intensityThreshold the signal intensity threshold to use, to isolate the soft tissue.
     * @param useBrainFinder true if the BrainFinder is to be run to isolate the soft tissue.
     * @param maskThreshold an optional mask threshold value.
     * @param binaryMask if not null, use this binary image selection mask.
     * @param maskFile a mask image to use.
     * @param doRegistration true if registration between images at different time points is to occur.
     * @param spatialFilterFWHM the amount of spatial filtering to apply to each slice before analysis, in mm FWHM.
     * @param forceResiduals if true, force residuals to be calculated and saved in the output, irrespective of the AutoCorrelation setting.
     * @param verbose true for verbose output.
     * @throws InvalidArgumentException if an argument was supplied that was not valid.
     */
    DynamicWorker(final String label,
                  final ReadableImage[] images,
                  final String outputBaseName,
                  final boolean imagesPerTimePoint,
                  final int nTimePoints,
                  final float timeBetweenImages,
                  final int nSteadyStates,
                  final DynamicModel model,
                  final Double intensityThreshold,
                  final boolean useBrainFinder,
                  final Float maskThreshold,
                  final MaskBitSet binaryMask,
                  final File maskFile,
                  final boolean doRegistration,
                  final float spatialFilterFWHM,
                  final boolean forceResiduals,
                  final boolean verbose)
        throws InvalidArgumentException
    {
        // The CLI has no frame and no registration reference image.
        this(label,
                (DynamicAnalysisFrame)null,
                images,
                null,
                outputBaseName,
                imagesPerTimePoint,
                nTimePoints,
                timeBetweenImages,
                nSteadyStates,
                model,
                intensityThreshold,
                useBrainFinder,
                maskThreshold,
                binaryMask,
                maskFile,
                doRegistration,
                spatialFilterFWHM,
                forceResiduals,
                verbose);
    } // CLI only constructor


    /**
     * Constructor for Jim GUI mode.
     * @param label the label to use for messages.
     * @param frame the DynamicAnalysisFrame to interact with, or null if there is no associated JFrame.
     * @param outputBaseName base name for the output image(s).
     * @param imagesPerTimePoint whether the images contain all time points for one slice (true) or all slices for one time point (false).
     * @param nTimePoints the number of time points the data was acquired over.
     * @param timeBetweenImages the time between images.
     * @param nSteadyStates the number of pre-steady-state images to ignore when fitting the models.
     * @param model the DynamicModel to use when calculating the parameters.
     * @param intensityThreshold the signal intensity threshold to use, to isolate the soft tissue.
     * @param useBrainFinder true if the BrainFinder is to be run to isolate the soft tissue.
     * @param maskThreshold an optional mask threshold value.
     * @param binaryMask if not null, use this binary image selection mask.
     * @param maskFile a mask image to use.
     * @param doRegistration true if registration between images at different time points is to occur.
     * @param spatialFilterFWHM the amount of spatial filtering to apply to each slice before analysis, in mm FWHM.
     * @param forceResiduals if true, force residuals to be calculated and saved in the output, irrespective of the AutoCorrelation setting.
     * @throws InvalidArgumentException if an argument was supplied that was not valid.
     */
    DynamicWorker(final String label,
                  final DynamicAnalysisFrame frame,
                  final String outputBaseName,
                  final boolean imagesPerTimePoint,
                  final int nTimePoints,
                  final float timeBetweenImages,
                  final int nSteadyStates,
                  final DynamicModel model,
                  final Double intensityThreshold,
                  final boolean useBrainFinder,
                  final Float maskThreshold,
                  final MaskBitSet binaryMask,
                  final File maskFile,
                  final boolean doRegistration,
                  final float spatialFilterFWHM,
                  final boolean forceResiduals)
        throws InvalidArgumentException
    {
        // The GUI supplies no images; doInBackground reads them from the frame. Verbose output is
        // off.
        this(label,
                frame,
                (ReadableImage[])null,
                null,
                outputBaseName,
                imagesPerTimePoint,
                nTimePoints,
                timeBetweenImages,
                nSteadyStates,
                model,
                intensityThreshold,
                useBrainFinder,
                maskThreshold, binaryMask,
                maskFile,
                doRegistration,
                spatialFilterFWHM,
                forceResiduals,
                false);
    } // Jim GUI-only constructor

    /**
     * Base Constructor.
     * @param label the label to use for messages.
     * @param frame the DynamicAnalysisFrame the monitor dialog is to be placed over, or null there is no associated JFrame.
     * @param images the dynamic-contrast images to analyse (one per time point).
     * @param referenceImage registration reference image (optional).
     * @param outputBaseName the base name for the output images.
     * @param imagesPerTimePoint whether the images contain all time points for one slice (true) or all slices for one time point (false).
     * @param nTimePoints the number of time points the data was acquired over.
     * @param timeBetweenImages the time between images.
     * @param nSteadyStates the number of pre-steady-state images to ignore when fitting the models.
     * @param model the DynamicModel to use when calculating the parameters.
     * @param intensityThreshold the signal intensity threshold to use, to isolate the soft tissue.
     * @param useBrainFinder true if the BrainFinder is to be run to isolate the soft tissue.
     * @param maskThreshold an optional mask threshold value.
     * @param binaryMask if not null, use this binary image selection mask.
     * @param maskFile a mask file to use.
     * @param doRegistration true if registration between images at different time points is to occur.
     * @param spatialFilterFWHM the amount of spatial filtering to apply to each slice before analysis, in mm FWHM.
     * @param forceResiduals if true, force residuals to be calculated and saved in the output, irrespective of the AutoCorrelation setting.
     * @param verbose true for verbose output.
     * @throws InvalidArgumentException if an argument was supplied that was not valid.
     */
    protected DynamicWorker(final String label,
                            final DynamicAnalysisFrame frame,
                            final ReadableImage[] images,
                            final ReadableImage referenceImage,
                            final String outputBaseName,
                            final boolean imagesPerTimePoint,
                            final int nTimePoints,
                            final float timeBetweenImages,
                            final int nSteadyStates,
                            final DynamicModel model,
                            final Double intensityThreshold,
                            final boolean useBrainFinder,
                            final Float maskThreshold,
                            final MaskBitSet binaryMask,
                            final File maskFile,
                            final boolean doRegistration,
                            final float spatialFilterFWHM,
                            final boolean forceResiduals,
                            final boolean verbose)
        throws InvalidArgumentException
    {
        // frame may be null; it is passed to the superclass as the parent for monitor dialogs.
        super(frame, label);
        this.label = label;
        this.frame = frame;
        this.inputImages = images;
        this.referenceImage = referenceImage;

        // Output names are built from this base, so it must be non-empty.
        if (outputBaseName == null || outputBaseName.length() == 0)
        {
            throw new InvalidArgumentException("output image base name not supplied");
        }
        this.outputBaseName = outputBaseName;
        this.imagesPerTimePoint = imagesPerTimePoint;

        this.nTimePoints = nTimePoints;
        this.timeBetweenImages = timeBetweenImages;
        // At least two time points must remain after the pre-steady-state images. With 10 time
        // points, at most 8 may be discarded.
        if (nSteadyStates >= nTimePoints - 1)
        {
            throw new InvalidArgumentException("too many pre-steady-state images (" + nSteadyStates + ")");
        }
        this.nSteadyStates = nSteadyStates;
        this.model = model;
        this.intensityThreshold = intensityThreshold;
        this.spatialFilterFWHM = spatialFilterFWHM;
        this.useBrainFinder = useBrainFinder;
        this.maskThreshold = maskThreshold;
        this.binaryMask = binaryMask;
        this.maskFile = maskFile;
        this.doRegistration = doRegistration;
        // The residuals image is created either when it is asked for or when the model needs a
        // second, auto-correlation corrected pass. model must be non-null here.
        this.needsResiduals = forceResiduals || model.getCorrectAutoCorrelation();
        this.verbose = verbose;
    }

    @Override
    public ExitStatus doInBackground()
    {
        // make sure this thread is a low priority so that it doesn't interfere with
        // the user interface
        final Thread thisThread = Thread.currentThread();
        // One below normal priority keeps the Swing event thread responsive during long fits.
        thisThread.setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // The GUI constructor passes no images, so in JIM mode they are read here, off the
            // EDT.
            if (this.inputImages == null && this.frame != null) // in JIM mode and we need to read in the input images
            {
                this.frame.showStatus("reading input images ...");
                try
                {
                    this.inputImages = this.frame.getInputImages(true);
                }
                catch (InvalidArgumentException e)
                {
                    errorMessage = "could not open input images: " + e.getMessage();
                    return ExitStatus.IMAGE_OPEN_ERROR;
                }
            }

            // get the pixel sizes
            this.pixelXSize = 1.0f;
            // Pixel sizes default to 1.0 when not recorded in the first image; they feed the
            // Bonferroni count and the auto-correlation estimate.
            try
            {
                this.pixelXSize = this.inputImages[0].getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing
            }
            this.pixelYSize = 1.0f;
            try
            {
                this.pixelYSize = this.inputImages[0].getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing
            }
            this.pixelZSize = 1.0f;
            try
            {
                this.pixelZSize = this.inputImages[0].getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing
            }

            // get some information about this dataset
            if (inputImages.length == 1) // single input image
                this.nSlices = inputImages[0].getTotalNSlices() / this.nTimePoints;
            else if (this.imagesPerTimePoint)
                this.nSlices = this.inputImages.length;
            else
                this.nSlices = this.inputImages[0].getTotalNSlices();
            if (this.nSlices <= 0)
            {
                this.errorMessage = "invalid number of time points";
                return ExitStatus.INVALID_ARGUMENT;

            }

            if (this.inputImages.length < 1)
            {
                errorMessage = "could not open input images";
                return ExitStatus.INVALID_ARGUMENT;
            }

            this.model.getVarUnits();

            // create output images
            WritableImage[] outputImages;
            try
            {
                outputImages = this.createOutputImages(this.inputImages, this.outputBaseName, this.nSlices, this.nTimePoints);

                // build up a string of the input images filenames
                StringBuilder sourceImagesStringBuffer;
                if (inputImages[0].getSuggestedFileName() == null)
                    sourceImagesStringBuffer = new StringBuilder("<unknown>");
                else
                    sourceImagesStringBuffer = new StringBuilder(inputImages[0].getSuggestedFileName());
                for (int i = 1; i < this.inputImages.length; i++)
                {
                    if (inputImages[i].getSuggestedFileName() == null)
                    {
                        sourceImagesStringBuffer.append(",").append("<unknown>");
                    }
                    else
                    {
                        sourceImagesStringBuffer.append(",").append(inputImages[i].getSuggestedFileName());
                    }
                }

                // set voxel sizes, time between frames, and orientation on output images
                Float voxSizeX = null;
                // These stay null when not recorded, so the output spacing carries no value rather
                // than the 1.0 defaults used for the calculations.
                Float voxSizeY = null;
                Float voxSizeZ = null;
                Float timeBetweenFrames = null;
                try
                {
                    voxSizeX = this.inputImages[0].getPixelXSize();
                }
                catch (ParameterNotSetException e)
                {
                    // do nothing
                }
                try
                {
                    voxSizeY = this.inputImages[0].getPixelYSize();
                }
                catch (ParameterNotSetException e)
                {
                    // do nothing
                }
                try
                {
                    voxSizeZ = this.inputImages[0].getPixelZSize();
                }
                catch (ParameterNotSetException e)
                {
                    // do nothing
                }
                try
                {
                    timeBetweenFrames = this.inputImages[0].getTimeBetweenFrames();
                    // A negative frame interval is stored as 0.
                    if (timeBetweenFrames != null && timeBetweenFrames < 0.0f)
                        timeBetweenFrames = 0.0f;
                }
                catch (ParameterNotSetException e)
                {
                    // do nothing
                }

                // Every output image gets the first input's spacing, orientation and position, and
                // the same audit trail.
                for (int i = 0; i < outputImages.length; i++)
                {
                    outputImages[i].setPixelSpacing(new Float[] { voxSizeX, voxSizeY, voxSizeZ, timeBetweenFrames });
                    outputImages[i].setImageOrientationPositionPatient(this.inputImages[0].getImageOrientationPatient(),
                                                                       this.inputImages[0].getImagePositionPatient(), true);
                    outputImages[i].appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
                    outputImages[i].appendAuditInfo("Class that created this image", "com.velsavia.apps.dynamic.DynamicWorker");
                    outputImages[i].appendAuditInfo("Build version", Build.getVersion());

                    outputImages[i].appendAuditInfo("Input images", sourceImagesStringBuffer.toString());

                    outputImages[i].appendAuditInfo("Number of Time Points", Integer.toString(this.nTimePoints));
                    outputImages[i].appendAuditInfo("Time Between Images", Float.toString(this.timeBetweenImages) + "s");
                    outputImages[i].appendAuditInfo("Number of Steady States", Integer.toString(this.nSteadyStates));
                    outputImages[i].appendAuditInfo("Intensity Threshold", (this.intensityThreshold == null) ? "none" :
                                                                           this.intensityThreshold.toString());
                    outputImages[i].appendAuditInfo("Registration", this.doRegistration ? "on" : "off");
                    outputImages[i].appendAuditInfo("BrainFinder", (this.useBrainFinder ? "on" : "off"));
                    DynamicMaskSelectorWorker.appendMaskAuditInfo(outputImages[i], this.useBrainFinder, maskThreshold, intensityThreshold, binaryMask, maskFile);
                    outputImages[i].appendAuditInfo("Spatial Filter", (this.spatialFilterFWHM > 0.0f) ? "on" : "off");
                    if (this.spatialFilterFWHM > 0.0f)
                        outputImages[i].appendAuditInfo("Spatial Filter FWHM", this.spatialFilterFWHM + " mm");
                    outputImages[i].appendAuditInfo("DynamicModel", this.model.toString());
                }

                // Subclasses can act on the outputs here, before masking, registration and fitting
                // start.
                this.onOutputImagesCreated(outputImages);
            }
            catch (InvalidArgumentException e)
            {
                errorMessage = "could not create output image: " + e.getMessage();
                return ExitStatus.IMAGE_CREATE_ERROR;
            }
            printParameters();
            boolean fitting = false; // the outputs are written only once the fitting has begun
            try
            {

            // A mask passed to a constructor is used as is; otherwise one is computed before
            // registration, which also receives it.
            if (this.binaryMask == null) // no selection mask already calculated
            { // so make one
                if (this.frame != null) // JIM mode
                {
                    this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                                 "Isolating brain",
                                                                                 this.getProgName());
                }
                try
                {
                    final DynamicMaskSelectorWorker selectionMaskWorker = new DynamicMaskSelectorWorker(this.frame,
                                                                                                        this.getProgName(),
                                                                                                        this.inputImages,
                                                                                                        this.useBrainFinder,
                                                                                                        this.maskThreshold,
                                                                                                        this.maskFile,
                                                                                                        this.intensityThreshold,
                                                                                                        this.nTimePoints,
                                                                                                        this.nSlices,
                                                                                                        this.imagesPerTimePoint,
                                                                                                        this.nSteadyStates,
                                                                                                        0,
                                                                                                        this,
                                                                                                        this.verbose);
                    selectionMaskWorker.execute();
                    // get() blocks this background thread until the mask worker finishes.
                    // Cancelling that worker surfaces as CancellationException.
                    ExitStatus status = selectionMaskWorker.get();
                    switch (status)
                    {
                        case NORMAL:
                            this.binaryMask = selectionMaskWorker.getBinaryMask();
                            break;
                        case CANCELLED_BY_USER:
                            // cancel(false) marks this worker as cancelled without interrupting
                            // it, so done() skips the error display.
                            this.cancel(false);
                            return ExitStatus.CANCELLED_BY_USER;
                        default:
                            // The mask worker's own status and message are passed up unchanged.
                            this.errorMessage = selectionMaskWorker.errorMessage;
                            return status;
                    }
                }
                catch (InvalidArgumentException e)
                {
                    this.errorMessage = "analysis failed: " + e.getMessage();
                    return ExitStatus.NON_SPECIFIC_ERROR;
                }
                catch (CancellationException e)
                {
                    this.errorMessage = "cancelled";
                    return ExitStatus.CANCELLED_BY_USER;
                }
                finally
                {
                    // The indeterminate monitor is only created when there is a frame, so only
                    // then is it closed.
                    if (frame != null)
                    {
                        indeterminateMonitor.close();
                        indeterminateMonitor = null;
                    }
                }
            } // if binary mask not at hand

            // perform registration if required
            if (this.doRegistration)
            {
                try
                {
                    DynamicRegisterer registerer = new DynamicRegisterer(this,
                                                                         this.inputImages,
                                                                         this.referenceImage,
                                                                         this.binaryMask,
                                                                         this.nTimePoints,
                                                                         this.nSlices,
                                                                         this.imagesPerTimePoint,
                                                                         this.nSteadyStates,
                                                                         0,
                                                                         this.verbose);
                    registerer.register();
                    // Later steps, including the closing in the finally block, use the registered
                    // images and reference in place of the originals.
                    this.inputImages = registerer.getRegisteredImages();
                    this.referenceImage = registerer.getRegisteredReferenceImage();
                }
                catch (RegisterException e)
                {
                    this.errorMessage = "registration failed: " + e.getMessage();
                    return ExitStatus.NON_SPECIFIC_ERROR;
                }
                catch (CancelledException e)
                {
                    return ExitStatus.CANCELLED_BY_USER;
                }
            }

                fitting = true;
                // The dimensions come from the outputs, which createOutputImages sized from the
                // first input.
                final int nImageRows = outputImages[0].getNRows();
                final int nImageCols = outputImages[0].getNCols();
                final int nCalcsPerSlice = nImageRows * nImageCols;

                // construct a Gaussian blur filter to use if required
                GaussianBlurFilter blurFilter = null;
                // The filter is built from the first input image, after any registration.
                if (this.spatialFilterFWHM > 0.0f)
                    blurFilter = GaussianBlurFilter.newInstance(this.inputImages[0],
                                                                new float[] { this.spatialFilterFWHM, spatialFilterFWHM });

                // Two passes are run only when auto-correlation correction is on; otherwise the
                // single pass is the final one.
                boolean isSinglePass = !this.model.getCorrectAutoCorrelation();
                int nImagesExcludingResiduals = outputImages.length;
                // The residuals image is always the last output, so it is excluded from the
                // parameter band count.
                if (this.needsResiduals) // the last output image holds the residuals, not parameter values
                    nImagesExcludingResiduals--;

                if (this.frame != null)
                {
                    this.frame.showStatus("calculating ...");
                    String progressDialogMessage = "Calculating ...";
                    if (!isSinglePass)
                        progressDialogMessage = "Calculating, pass 1 of 2 ...";
                    // Monitors run from 0 to 1000, matching the progress values passed to
                    // checkCancelled.
                    this.monitor = new ProgressMonitor(this.frame,
                                                       progressDialogMessage,
                                                       this.label + " analysis",
                                                       0,
                                                       1000);
                }

                // calculate the number of voxels in this image
                int nVoxels = nImageCols * nImageRows * nSlices;
                // With a mask, only the selected voxels count towards the correction.
                if (this.binaryMask != null) // we have a mask image
                    nVoxels = this.binaryMask.cardinality(); // count processed voxels only

                // Correct number of voxels for spatial filtering.
                float nIndependentVoxels = nVoxels / ((spatialFilterFWHM + pixelXSize) / pixelXSize) /
                    ((spatialFilterFWHM + this.pixelYSize) / this.pixelYSize);
                // The Bonferroni N is always set on the model, whether or not correction is on;
                // the message below prints only when it is.
                this.model.setBonferroniN(nIndependentVoxels);
                if (this.verbose && this.model.getDoBonferroni())
                    System.out.println(label + ": Bonferroni correction factor is " + nIndependentVoxels);

                // calculate the model parameters for each voxel
                // (or pass 1 of 2, if we are doing auto-correlation correction)
                if (this.verbose)
                {
                    if (isSinglePass)
                        System.out.print(label + ": analysis done   " +
                                         LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(0L));
                    else
                        System.out.print(label + ": pass 1 analysis done   " +
                                         LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(0L));
                }
                // In pass 1 of a two-pass run, no mask is passed, so every pixel is fitted and
                // residuals exist for the whole volume. The auto-correlation estimate needs that.
                // finalPass is false in that case, so parameter images are left untouched until
                // pass 2.
                ExitStatus result = analyseSlices(nImageCols,
                                                  nImageRows,
                                                  outputImages,
                                                  blurFilter, // null if no blur
                                                  isSinglePass ? this.binaryMask : null,
                                                  nImagesExcludingResiduals,
                                                  isSinglePass,
                                                  null);
                if (this.verbose)
                    System.out.println();
                // On failure the finally block still closes the inputs and writes the outputs.
                if (result != ExitStatus.NORMAL) // analysis failed
                    return result;

                if (this.model.getCorrectAutoCorrelation())
                { // we are to correct for parameter correlation, need to do a second pass
                   // of the data
                    try
                    {
                        if (this.frame != null)
                        {
                            this.frame.showStatus("reordering residuals ...");
                            this.monitor = new ProgressMonitor(this.frame,
                                                               this.label + " analysis",
                                                               "Reordering residuals ...",
                                                               0,
                                                               1000);
                        }

                        // reorder the residuals
                        // from the slice data ordering, where each slice has all the time points
                        // into the time point ordering, where each time point has all the slices
                        // AND discard any residual that corresponds to the pre-steady-state
                        // images.
                        final float[][] residuals = new float[nCalcsPerSlice * nSlices][this.nTimePoints - nSteadyStates];
                        // Residuals are reordered from the image layout (slice t * nSlices + s)
                        // into one row per voxel, indexed s * nCalcsPerSlice + pixel, with one
                        // column per steady-state time point. The pre-steady-state slices are
                        // skipped. For 256x256 pixels, 20 slices, 40 time points and 5 steady
                        // states, that is 1310720 rows of 35 floats, and it is the largest
                        // allocation here; OutOfMemoryError is caught below.
                        for (int timePoint = this.nSteadyStates; timePoint < this.nTimePoints; timePoint++)
                        {
                            for (int sliceIdx = 0; sliceIdx < nSlices; sliceIdx++)
                            {
                                // The progress value is on the 0-1000 scale of the monitors. With
                                // 12 time points, 2 steady states and 10 slices there are 100
                                // steps, so time point 7, slice 3 reports (5 * 10 + 3) * 1000 /
                                // 100 = 530.
                                checkCancelled(((timePoint - this.nSteadyStates) * nSlices + sliceIdx) * 1000
                                               / ((nTimePoints - nSteadyStates) * nSlices));
                                // The residuals image is the last output image.
                                final float[] inputPix = (float[])outputImages[outputImages.length - 1].getSlice(timePoint * nSlices + sliceIdx);
                                for (int pixelIdx = 0; pixelIdx < nCalcsPerSlice; pixelIdx++)
                                {
                                    residuals[sliceIdx * nCalcsPerSlice + pixelIdx][timePoint - nSteadyStates] = inputPix[pixelIdx];
                                } // for ...pixels
                            }
                        } // for ...time points

                        // Each stage closes its monitor before the next one opens, so only one
                        // dialog is shown at a time.
                        if (this.monitor != null)
                        {
                            this.monitor.close();
                            this.monitor = null;
                        }
                        if (this.verbose)
                            System.out.print(label + ": calculating auto-correlation .");

                        if (this.frame != null)
                        {
                            this.frame.showStatus("calculating auto-correlation ...");
                            this.monitor = new ProgressMonitor(this.frame,
                                                               this.label + " analysis",
                                                               "Calculating auto-correlation ...",
                                                               0,
                                                               1000);
                        }

                        // calculate an estimate of the parameter correlations
                        final AutoCorrelationEstimate acf =
                            new AutoCorrelationEstimate(residuals,
                                                        nImageCols,
                                                        nImageRows,
                                                        nSlices,
                                                        this.pixelXSize,
                                                        this.pixelYSize,
                                                        this.pixelZSize,
                                                        this,
                                                        this.verbose);

                        if (this.monitor != null)
                        {
                            this.monitor.close();
                            this.monitor = null;
                        }
                        if (this.verbose)
                            System.out.print(label + ": pass 2 analysis done   " +
                                             LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(0L));

                        // Pass 2 uses the mask and the auto-correlation estimate and writes the
                        // parameter images.
                        if (this.frame != null)
                        {
                            this.frame.showStatus("calculating (pass 2) ...");
                            this.monitor = new ProgressMonitor(this.frame,
                                                               this.label + " Analysis",
                                                               "Calculating, pass 2 of 2 ...",
                                                               0,
                                                               1000);
                        }

                        // now perform the second pass of the data, with the auto-correlation applied
                        result = analyseSlices(nImageCols,
                                               nImageRows,
                                               outputImages,
                                               blurFilter, // null if no blur
                                               this.binaryMask,
                                               nImagesExcludingResiduals,
                                               true,
                                               acf);
                        if (result != ExitStatus.NORMAL)
                            return result;
                        if (this.verbose)
                            System.out.println("");
                    }
                    catch (CancelledException e)
                    {
                        this.errorMessage = "cancelled: output images are incomplete";
                        return ExitStatus.CANCELLED_BY_USER;
                    }
                } // if we are to calculate the auto-correlation matrix

            }
            catch (OutOfMemoryError e)
            {
                // Returning here still runs the finally block, so whatever was computed is
                // written.
                this.errorMessage = "not enough memory - contact support for information about " +
                                    "how to increase the amount of memory available to Jim";
                return ExitStatus.OUT_OF_MEMORY;
            }
            // need to close the input images and save the output images, whatever happens
            finally
            {
                if (this.frame != null)
                    this.frame.showStatus("writing output images ...");
                // close the input images
                for (int t = 0; t < this.inputImages.length; t++)
                {
                    try
                    {
                        this.inputImages[t].close();
                    }
                    catch (InvalidImageException ignored)
                    {
                    }
                    catch (java.io.IOException ignored)
                    {
                    }
                }

                // now write the output images
                for (WritableImage outputImage : outputImages)
                {
                    try
                    {
                        try
                        {
                            // Each output is written under the name set in createOutputImages.
                            if (fitting)
                                outputImage.write(outputImage.getSuggestedFileName());
                        }
                        finally
                        {
                            outputImage.close();
                        }
                    }
                    catch (InvalidImageException e)
                    {
                        this.errorMessage = "problem closing output image: " + e.getMessage();
                    }
                    catch (IOException e)
                    {
                        this.errorMessage = "problem closing output image: " + e.getMessage();
                    }
                }
            } // finally write images
        } // try
        catch (CancelledException e)
        {
            // Cancellation outside the pass 2 block arrives here, after the finally block has
            // written the outputs.
            this.errorMessage = "cancelled: output images are incomplete";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (OutOfMemoryError e)
        {
            this.errorMessage = "not enough memory - contact support for information about " +
                                "how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (final Throwable e)
        {
            // Anything unexpected is logged to the error console and turned into INTERNAL_ERROR
            // rather than escaping the worker.
            ErrorConsole.report(e);
            this.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        return ExitStatus.NORMAL;

    } // doInBackground()

    // done() method - called by the Swing Utilities thread when we have finished in the background
    @Override
    public void done()
    {
        // remove this worker from the parent's action worker list
        if (this.frame != null)
        {
            // The "analysis done" status is replaced by the error message below when there is one.
            this.frame.removeActionWorker(this);
            this.frame.showStatus("analysis done");
        }
        super.done(); // clean up
        // Errors are shown only in JIM mode and not after a cancellation.
        if (!this.isCancelled())
        {
            if (this.errorMessage != null && this.frame != null)
            {
                this.frame.showStatus(errorMessage);
                this.frame.showError(errorMessage);
            }
        }
    } // done()


    /**
     * Fit the slices images in the calculation of the dynamic model.
     * Two passes are performed when auto-correlation correction is on. In pass 1 the models are estimated for all slices.
     * In pass two, the model estimation is done again, this time with pass one residuals
     * used to estimate the error co-variance.
     * @param nCols The number of columns.
     * @param nRows The number of rows.
     * @param outputImages the output images in which to write parameter data.
     * @param spatialFilter an optional Gaussian blur filter to apply to each slice before calculation (null if no blurring is to be done).
     * @param binaryMask an optional binary selection mask; pixels outside it are not fitted (null to fit all pixels).
     * @param nOutputImages the number of parameter output images (excluding the residuals image).
     * @param finalPass true if this is the final pass (i.e. pass 1 if we are not implementing the parameter correction,
     *                  or pass 2 if it is).
     * @param acf an instance of AutoCorrelationEstimate, or null on the first pass.
     * @return an ExitStatus to indicate what happened.
     */
    private ExitStatus analyseSlices(int nCols,
                                     int nRows,
                                     WritableImage[] outputImages,
                                     final SpatialFilter spatialFilter,
                                     final MaskBitSet binaryMask,
                                     final int nOutputImages,
                                     final boolean finalPass,
                                     final AutoCorrelationEstimate acf)
    {
        // Pixels are indexed row by row within a slice, 0 to nRows * nCols - 1.
        final int nCalcsPerSlice = nRows * nCols;

        // list of the parameter data by pixel on the current slice
        final float[][] outputPix = new float[nOutputImages][nCalcsPerSlice];

        // a list of the residuals by pixel on the current slice
        float[][] residuals = null;
        // Residual rows cover all nTimePoints, including pre-steady states, to match the time
        // dimension of the residuals image.
        if (this.needsResiduals)
            residuals = new float[nTimePoints][nCalcsPerSlice];

        // list of the signal intensities for a given pixel at each time point
        final float[][] signalIntensities = new float[nCalcsPerSlice][];

        try
        {

        for (int slice = 0; slice < this.nSlices; slice++)
        {
            // A null slice mask means every pixel on the slice is fitted.
            BitSet sliceMask = null;
            if (binaryMask != null)
                sliceMask = binaryMask.getSliceBits(slice);

            // populate the signalIntensities[][] buffer
            for (int pixelIdx = 0; pixelIdx < nCalcsPerSlice; pixelIdx++)
                if (sliceMask != null && !sliceMask.get(pixelIdx))
                    signalIntensities[pixelIdx] = null;
                else
                    signalIntensities[pixelIdx] = new float[this.nTimePoints];
            // Each row is rebuilt per slice, so masked-out pixels get a null row and no
            // intensities carry over from the previous slice.
            for (int t = 0; t < this.nTimePoints; t++)
            {
                // The slice is read unmasked, so the blur also draws on pixels outside the
                // selection mask before those pixels are dropped.
                float[] slicePix = (float[])MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                                   t,
                                                                                   this.inputImages,
                                                                                   this.imagesPerTimePoint,
                                                                                   nSlices,
                                                                                   (MaskBitSet)null,
                                                                                   "time point", true);
                // The blur is in-plane only: one slice at a time, with the same FWHM in x and y.
                if (spatialFilter != null)
                    spatialFilter.filterInPlace(slicePix, PixelDataType.FLOAT, nCols, nRows, 1);
                for (int pixelIdx = 0; pixelIdx < nCalcsPerSlice; pixelIdx++)
                    if (signalIntensities[pixelIdx] != null)
                        signalIntensities[pixelIdx][t] = slicePix[pixelIdx];
            } // for ... time points

                // Pixels with a null intensity row come back with a null result and are handled as
                // failed fits below.
                final DynamicResult[] result =
                    new SliceProcessor(this.model, signalIntensities, nCols, slice, this.nSlices, this.verbose, this, acf).process();

            // set up the output parameter values
            for (int pixelIdx = 0; pixelIdx < nCalcsPerSlice; pixelIdx++)
            {
                if (result[pixelIdx] != null)
                {
                    final float[] pixelResult = result[pixelIdx].getFittedVarValues();

                    // Parameter values reach outputPix only on the final pass. Residuals below are
                    // still gathered on pass 1, because the auto-correlation estimate is built
                    // from them.
                    if (finalPass) // only write to output array on final pass
                    {
                        for (int b = 0; b < pixelResult.length; b++)
                            outputPix[b][pixelIdx] = pixelResult[b];
                        // The RMS error takes the band just after the fitted variables. This
                        // matches createOutputImages when the fitted values count equals the
                        // model's variable names.
                        if (this.model.computesRMSDiff())
                            outputPix[pixelResult.length][pixelIdx] = result[pixelIdx].getRMSError();
                    }

                    // A null fitted curve marks a failed fit; that pixel's residual entries are
                    // left at zero.
                    final float[] fittedCurve;
                    // write out the residual data
                    if (residuals != null)
                    {
                        // Every time point is cleared first, so the pre-steady-state entries stay
                        // at 0.0 and only t >= nSteadyStates hold data minus fitted curve.
                        for (int i = 0; i < residuals.length; i++)
                            residuals[i][pixelIdx] = 0.0f; // zero pre-steady states

                        if (signalIntensities[pixelIdx] != null &&
                            (fittedCurve = result[pixelIdx].getFittedCurve()) != null) // null for failed fit
                        {
                            for (int t = nSteadyStates; t < signalIntensities[pixelIdx].length; t++)
                                // get the residuals
                                residuals[t][pixelIdx] = signalIntensities[pixelIdx][t] - fittedCurve[t];
                        }
                    }

                } // if result non-null
                else // did not fit
                {
                    // set parameter data to zero
                    for (int b = 0; b < outputPix.length; b++)
                        outputPix[b][pixelIdx] = 0;

                    // and set residuals to zero
                    if (residuals != null)
                    {
                        for (int t = 0; t < this.nTimePoints; t++)
                            residuals[t][pixelIdx] = 0.0f;
                    }
                }
            }

            // write the output slices back to the output images
            {
                // Residuals go into the 4-D residuals image at index t * nSlices + slice. With 12
                // slices, time point 3 of slice 5 lands at 41. They are written on every pass, so
                // pass 2 overwrites the pass 1 residuals.
                if (finalPass)
                {
                    for (int b = 0; b < nOutputImages; b++)
                        outputImages[b].putSlice(outputPix[b], slice);
                }
                if (residuals != null)
                    for (int t = 0; t < this.nTimePoints; t++)
                        outputImages[outputImages.length - 1].putSlice(residuals[t], t * this.nSlices + slice);
            }
        } // for ...slice
        }
        catch (InvalidArgumentException e)
        { // should not happen
            this.errorMessage = "analysis failed: " + e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }
        catch (InvalidImageException e)
        { // should not happen
            this.errorMessage = "analysis failed (invalid image): " + e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }

        // The monitor is closed only after every slice has been processed.
        if (this.monitor != null)
        {
            this.monitor.close();
            this.monitor = null;
        }
        return ExitStatus.NORMAL;
    } // analyseSlices()

    /**
     * Called by doInBackground() when the output images have been created.
     * @param outputImages the new output images.
     */
    @SuppressWarnings("unused")
    void onOutputImagesCreated(WritableImage[] outputImages)
    {
        // do nothing
    } // onOutputImagesCreated()

    /**
     * Create the output images for the dynamic-contrast analysis.
     *
     * @param inputImages     the input images to the analysis.
     * @param outputBaseName  name to give to the output images.
     * @param nSlicesPerTimePoint the number of slices per time-point.
     * @param nTimePoints     the number of time points.
     * @return the created output images.
     * @throws InvalidArgumentException if the images could not be created.
     */
    protected WritableImage[] createOutputImages(final ReadableImage[] inputImages,
                                                 final String outputBaseName,
                                                 final int nSlicesPerTimePoint,
                                                 final int nTimePoints)
        throws InvalidArgumentException
    {
        try
        {
            final int nCols = inputImages[0].getNCols();
            final int nRows = inputImages[0].getNRows();
            final String[] varNames = this.model.getVarNames();
            ColourMapping[] varColourMappings = this.model.getVarColourMappings();
            // Outputs are one image per model variable, plus one for RMS error if computed, plus
            // one for residuals if needed. Three variables with both extras give five images: 0-2
            // parameters, 3 RMSE, 4 residuals.
            int nOutputImages = varNames.length;
            int nOutputBands = varNames.length;
            if (this.model.computesRMSDiff())
            {
                nOutputBands = varNames.length + 1;
                nOutputImages = nOutputBands;
            }
            if (this.needsResiduals)
                nOutputImages++; // for the residuals

            WritableImage[] outputImages = new WritableImage[nOutputImages];
            for (int b = 0; b < nOutputBands; b++)
            {
                if (b < nOutputBands)
                {
                    // The output format follows the class of the first input image; any other
                    // class is rejected.
                    if (inputImages[0] instanceof UNCImage)
                    {
                        final int[] outDims = { nSlicesPerTimePoint, nRows, nCols };
                        outputImages[b] = new UNCImage(UNCPixFormat.REAL, 3, outDims);
                    } // if UNC
                    else if (inputImages[0] instanceof Analyze75Image)
                    {
                        // The Analyze and NIFTI-1 constructors take shorts, so dimensions are cast
                        // and must fit in 16 bits.
                        outputImages[b] = new Analyze75Image((short)nCols,
                                                             (short)nRows,
                                                             (short)nSlicesPerTimePoint,
                                                             (short)1, // one time point per analysis image
                                                             ANZPixFormat.FLOAT);
                    } // if Analyze
                    else if (inputImages[0] instanceof NIFTI2Image)
                    {
                        // NIFTI2Image is tested before NIFTIImage, so an image that is an instance
                        // of both gets the NIFTI-2 form.
                        outputImages[b] = new NIFTI2Image(nCols,
                                                          nRows,
                                                          nSlicesPerTimePoint,
                                                          1, // one time point per analysis image
                                                          ANZPixFormat.FLOAT);
                    } // if NIFTI2
                    else if (inputImages[0] instanceof NIFTIImage)
                    {
                        outputImages[b] = new NIFTIImage((short)nCols,
                                                         (short)nRows,
                                                         (short)nSlicesPerTimePoint,
                                                         (short)1, // one time point per analysis image
                                                         ANZPixFormat.FLOAT);
                    } // if NIFTI
                    else if (inputImages[0] instanceof DCMImage)
                    {
                        outputImages[b] = new DCMImage(inputImages[0], // use existing image to set up values
                                                       nCols,
                                                       nRows,
                                                       nSlicesPerTimePoint,
                                                       1, // one time point per analysis image
                                                       PixelDataType.FLOAT);
                    } // if DICOM
                    else
                        throw new InvalidArgumentException("cannot create output image of class " +
                                                           inputImages[0].getClass().getName());
                } // if parameter outputs
                String baseSuffix;
                if (b < varNames.length) // parameter values
                    baseSuffix = ImageName.addSuffix(outputBaseName, varNames[b]);
                else
                    baseSuffix = ImageName.addSuffix(outputBaseName, "RMSE"); // RMS difference

                // Parameter images are named after the model variable; the extra band is named
                // RMSE.
                outputImages[b].setSuggestedFileName(baseSuffix);
            } // for ...

            // The residuals image is added whenever residuals are needed, and the auto-correlation
            // pass always needs them.
            if (this.needsResiduals || this.model.getCorrectAutoCorrelation())
            {
                // last image holds all the residuals
                String baseSuffix = ImageName.addSuffix(outputBaseName, "residuals");
                // The residuals image is always last and 4-D: nTimePoints frames of
                // nSlicesPerTimePoint slices.
                if (inputImages[0] instanceof UNCImage)
                {
                    final int[] outDims = new int[] { nTimePoints, nSlicesPerTimePoint, nRows, nCols };
                    outputImages[nOutputImages - 1] = new UNCImage(UNCPixFormat.REAL, 4, outDims);
                } // if UNC
                else if (inputImages[0] instanceof Analyze75Image)
                {
                    outputImages[nOutputImages - 1] = new Analyze75Image((short)nCols,
                                                                         (short)nRows,
                                                                         (short)nSlicesPerTimePoint,
                                                                         (short)nTimePoints,
                                                                         ANZPixFormat.FLOAT);
                } // if Analyze
                else if (inputImages[0] instanceof NIFTI2Image)
                {
                    outputImages[nOutputImages - 1] = new NIFTI2Image(nCols,
                                                                      nRows,
                                                                      nSlicesPerTimePoint,
                                                                      nTimePoints,
                                                                      ANZPixFormat.FLOAT);
                } // if NIFTI
                else if (inputImages[0] instanceof NIFTIImage)
                {
                    outputImages[nOutputImages - 1] = new NIFTIImage((short)nCols,
                                                                     (short)nRows,
                                                                     (short)nSlicesPerTimePoint,
                                                                     (short)nTimePoints,
                                                                     ANZPixFormat.FLOAT);
                } // if NIFTI
                else if (inputImages[0] instanceof DCMImage)
                {
                    outputImages[nOutputImages - 1] = new DCMImage(inputImages[0], // use existing image to set up values
                                                                   nCols,
                                                                   nRows,
                                                                   nSlicesPerTimePoint,
                                                                   nTimePoints,
                                                                   PixelDataType.FLOAT);
                } // if DICOM
                else
                    throw new InvalidArgumentException("cannot create output image of class " +
                                                       inputImages[0].getClass().getName());
                outputImages[nOutputImages - 1].setSuggestedFileName(baseSuffix);

            } // if need residuals

            // add the info list from the incoming image to each of the output images
            if ((inputImages[0]) instanceof InfoStorer)
            {
                // The first input's info list is copied to every output, including the residuals
                // image.
                for (WritableImage writableImage : outputImages)
                {
                    ((InfoStorer)writableImage).setInfoList(((InfoStorer)inputImages[0]).getInfoList());
                }
            } // if ...InfoStorer

            // Colour mappings are indexed by variable, so they only touch parameter images; a null
            // entry leaves that image's default.
            for (int b = 0; b < varColourMappings.length; b++)
                if (varColourMappings[b] != null)
                    outputImages[b].setNativeColourMapping(varColourMappings[b]);

            return outputImages;
        }
        catch (InvalidImageException e)
        {
            // Every creation failure, including cancellation, becomes an InvalidArgumentException,
            // which doInBackground reports as IMAGE_CREATE_ERROR.
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (IOException | CancelledException e)
        {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    } // createOutputImages()

    /**
     * Print parameters to standard output if verbose flag is true.
     */
    protected void printParameters()
    {
        if (verbose)
        {
            // Only the timing, threshold and filter settings are printed; mask and model details
            // go into the audit info instead.
            System.out.println(this.label + ": number of time points=" + nTimePoints + ".");
            System.out.println(this.label + ": time between images=" + timeBetweenImages + ".");
            System.out.println(this.label + ": number of pre-steady-states=" + nSteadyStates + ".");
            if (this.intensityThreshold != null)
                System.out.println(this.label + ": threshold=" + this.intensityThreshold + ".");
            if (this.spatialFilterFWHM > 0.0f)
                System.out.println(this.label + ": blur filter FWHM=" + spatialFilterFWHM + " mm");
        } // if verbose
    } // printParameters()

    /**
     * Work out slice number depending on whether it is held in third dimension
     *  or time index is held in third dimension
     * @param ii third dimension index into array
     * @param nTimePoints number of time points
     * @param nSlices number of slices
     * @param isSliceIndex true if slice index is held in third dimension
     * @return calculated slice number
     */
    static int calcSliceIndex(int ii,
                         int nTimePoints,
                         int nSlices,
                         boolean isSliceIndex)
    {
        int slice;

        // When the third index is time-major (t * nSlices + slice), the slice is the remainder:
        // with 12 slices, index 41 gives slice 5. When it is slice-major (slice * nTimePoints +
        // t), the slice is the quotient: with 20 time points, index 45 gives slice 2. A zero
        // nSlices or nTimePoints throws ArithmeticException.
        if (isSliceIndex)
            slice = ii % nSlices;
        else
            slice = ii / nTimePoints;

        return slice;
    }

} // class DynamicWorker
