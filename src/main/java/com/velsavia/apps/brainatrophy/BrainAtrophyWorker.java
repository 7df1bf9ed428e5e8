package com.velsavia.apps.brainatrophy;

import com.velsavia.apps.brainfu.RegistrationResult;
import com.velsavia.apps.brainfu.TemplateBuilder;
import com.velsavia.apps.brainfu.TimePointRegistration;
import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.ScaleCalculator;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.contour.EMClassifyWorker;
import com.velsavia.filter.PatchSimilarityFilter;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.ROITransformer;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.image.template.WeightingType;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * A class that runs the brain atrophy analysis as a background task.
 */
public class BrainAtrophyWorker extends MonitorWorker
{
    /**
     * The path of this package.
     */
    static final String packagePath = "com/velsavia/apps/brainatrophy";

    /**
     * The title of this application.
     */
    private static final String appTitle = "Brain Atrophy";

    /** Base name of the file that will hold the grey-matter prior image. */
    final static String gmPriorName = "GMPrior";

    /** Base name of the file that will hold the white-matter prior image. */
    final static String wmPriorName = "WMPrior";

    /** Base name of the file that will hold the CSF prior image. */
    final static String csfPriorName = "CSFPrior";

    /** Base name of the file that will hold the ventricles prior image. */
    private final static String lvPriorName = "LVPrior";

    /** Base name of the file that will hold the 3-frame x-y-z coordinate position image. */
    final static String positionName = "Position";
    
    /** Label for the x-axis in the position image. */
    final static String xAxisName = "X";

    /** Label for the y-axis in the position image. */
    final static String yAxisName = "Y";

    /** Label for the z-axis in the position image. */
    final static String zAxisName = "Z";

    /** Base names of the files that will hold the registered probability images. */
    private final static String[] priorNames = {gmPriorName, wmPriorName, csfPriorName, lvPriorName};

    /** Number of integration time steps to be used for diffeo registration. */
    private final static int integrationSteps = 4;

    /** Tolerance value for determining end of registration. */
    private final static float registrationTolerance = 0.001f;

    /**
     * Convergence tolerance passed to the template diffeo registration. The prior deformations
     * pass null instead.
     */
    private final static float diffeoTolerance = 0.001f;
    /** Maximum number of samples to a side to be used for diffeo registration. */
    private final static int maxSamples = 64;

    /** Thread priority for registration task. */
    private final static int threadPriority = 4;

    /** The maximum number of iterations to be used for each step of the diffeomorphic registration part. */
    private final static int maxIterations = 150;

    /** The membrane energy weighting to be used for diffeo registration. */
    private final static double membraneEnergyPenalty = 0.1;

    /** The bending energy weighting to be used for diffeo registration. */
    private final static double bendingEnergyPenalty = 0.5;

    /** The linear elasticity weighting to be used for diffeo registration. */
    private final static double elasticityPenalty = 0.5;

    /** The divergence weighting to be used for diffeo registration. */
    private final static double divergencePenalty = 0.1;
    
    /** threshold of the summed priors at which the brain mask is generated if not strict. */
    private final static float maskThreshold = 0.5f;

    /** threshold of the summed priors at which the brain mask is generated if strict. */
    private final static float strictMaskThreshold = 0.95f;

    /** sigma for patch similarity denoising filter. */
    final static Float filterStrength = 2.0f;

    /** The T1-weighted input images. */
    private WritableImage[] t1Images = null;

    /** The FLAIR input images. */
    private ReadableImage[] flairImages = null;

    /** The suggested file names of the T1-weighted input images. */
    private String[] t1FileNames;

    /** The suggested file names of the FLAIR input images. */
    private String[] flairFileNames;

    /** The file names of the registered input images. */
    private final String[][] registeredFileNames;

    /** The file names of the prior images. */
    private final String[] priorFileNames;

    /** The file name of the 3-d position image. */
    private final String positionFileName;

    /** The file names of the Jacobian determinant images. */
    private final String[] jacobianFileNames;

    /** The names of the lesion ROI files, one per input time-point. */
    private final String[] lesionRoiFileNames;

    /** The template image to be used for diffeomorphic registration. */
    private final WritableImage templateImage;

    /** Whether to use mutual information for the affine registration of the template to the subject image. */
    private final boolean useMutualInfo;

    /** Whether to use extra-regularised diffeomorphic registration. */
    private final boolean extraRegularisation;

    /** The strength of the MRF. */
    private final float mrfStrength;

    /** Base name for the output images. */
    private final String outputBaseName;

    /** An frame associated with the worker, or null if the worker was called from some other context. */
    private final BrainAtrophyFrame progressMonitor;

    /** The number of time points to be analysed for this subject. */
    private final int numTimePoints;

    /** The registered input T1-weighted images. */
    private WritableImage[] registeredT1Images;

    /** The registered flair input images. */
    private WritableImage[] registeredFlairImages;

    /** The Jacobian determinant images. */
    private final WritableImage[] jacobianImages;

    /** The lesion segmentation type to be used. */
    private final LesionSegmentationType lesionSegmentationType;

    /** The initial threshold for the lesion probabilities. */
    private final float lesionThreshold;

    /** The name of the region statistics file, or null if the default one should be used. */
    private final String regionStatsFileName;

    /** Extra option passed to the classification step. */
    private final boolean extraOption;

    /** Option to generate extra debugging and information output. */
    private final boolean verbose;

    /**
     * The constructor sets up the worker.
     *
     * @param images                   two-element array of array of ReadableImages.
     *                                 [0][n] must be the n<sup>th</sup> set of T1-weighted data and [1][n] must be the FLAIR image at the
     *                                 same time point. FLAIR images are optional (can be null).
     *                                 Images should have been resampled so that the voxel resolution is isotropic and uniform across time points.
     * @param templateImage            a template image to be used when there are more than two time points; if null a default template will be used.
     * @param useMutualInfo            whether to use the mutual information cost function for the affine
     *                                 registration of the template to the subject image.
     * @param extraRegularisation      whether to use extra regularisation for the diffeo registration.
     * @param mrfStrength              the strength of the MRF within the data term.
     * @param lesionSegmentationType   the lesion segmentation type to be used.
     * @param regionStatsFileName      the name of the region stats file, or null if the default region stats file should be used.
     * @param lesionThreshold          the initial probability threshold for lesion segmentation.
     * @param outputBaseName           the base name for the output images.
     * @param extraOption              an extra option passed to the classification step.
     * @param verbose                  option to generate extra debugging and information output.
     *
     * @throws InvalidImageException    if any of the input images are invalid for some reason.
     * @throws InvalidArgumentException if any of the other input arguments are invalid for some reason.
     * @throws IOException              if there is a problem reading or closing an image.
     */
    public BrainAtrophyWorker(final ReadableImage[][] images,
                              final ReadableImage templateImage,
                              final boolean useMutualInfo,
                              final boolean extraRegularisation,
                              final float mrfStrength,
                              final LesionSegmentationType lesionSegmentationType,
                              final String regionStatsFileName,
                              final float lesionThreshold,
                              final String outputBaseName,
                              final boolean extraOption,
                              final boolean verbose)
    throws InvalidImageException,
           InvalidArgumentException,
           IOException
    {
        // Calls the full constructor with a null frame, so no progress monitor or status messages
        // are used.
        this((BrainAtrophyFrame)null,
             images,
             templateImage,
             useMutualInfo,
             extraRegularisation,
             mrfStrength,
             lesionSegmentationType,
             regionStatsFileName,
             lesionThreshold,
             outputBaseName,
             extraOption,
             verbose);
    }

    /**
     * The constructor sets up the worker.
     *
     * @param progressMonitor               the brain atrophy frame, or null if the frame is not being used.
     * @param images                   two-element array of array of ReadableImages.
     *                                 [0][n] must be the n<sup>th</sup> set of T1-weighted data and [1][n] must be the FLAIR image at the
     *                                 same time point. FLAIR images are optional (can be null).
     *                                 Images should have been resampled so that the voxel resolution is isotropic and uniform across time points.
     * @param templateImage            a template image to be used when there are more than two time points; if null a default template will be used.
     * @param useMutualInfo            whether to use the mutual information cost function for the affine
     *                                 registration of the template to the subject image.
     * @param extraRegularisation      whether to use extra regularisation for the diffeo registration.
     * @param mrfStrength              the strength of the MRF within the data term.
     * @param lesionSegmentationType   the lesion segmentation type to be used.
     * @param regionStatsFileName      the name of the region stats file, or null if the default region stats file should be used.
     * @param lesionThreshold          the initial probability threshold for lesion segmentation.
     * @param outputBaseName           the base name for the output images.
     *
     * @throws InvalidImageException    if any of the input images are invalid for some reason.
     * @throws InvalidArgumentException if any of the other input arguments are invalid for some reason.
     * @throws IOException              if there is a problem reading or closing an image.
     */
    public BrainAtrophyWorker(final BrainAtrophyFrame progressMonitor,
                              final ReadableImage[][] images,
                              final ReadableImage templateImage,
                              final boolean useMutualInfo,
                              final boolean extraRegularisation,
                              final float mrfStrength,
                              final LesionSegmentationType lesionSegmentationType,
                              final String regionStatsFileName,
                              final float lesionThreshold,
                              final String outputBaseName)
    throws InvalidImageException,
           InvalidArgumentException,
           IOException
    {
        // Calls the full constructor with extraOption and verbose both false.
        this(progressMonitor,
             images,
             templateImage,
             useMutualInfo,
             extraRegularisation,
             mrfStrength,
             lesionSegmentationType,
             regionStatsFileName,
             lesionThreshold,
             outputBaseName,
             false, /* no extra option */
             false); /* no verbosity */
    }

    /**
     * The constructor sets up the worker.
     *
     * @param progressMonitor               the brain atrophy frame, or null if the frame is not being used.
     * @param images                   two-element array of array of ReadableImages.
     *                                 [0][n] must be the n<sup>th</sup> set of T1-weighted data and [1][n] must be the FLAIR image at the
     *                                 same time point. FLAIR images are optional (can be null).
     *                                 Images should have been resampled so that the voxel resolution is isotropic and uniform across time points.
     * @param templateImage            a template image to be used when there are more than two time points; if null a default template will be used.
     * @param useMutualInfo            whether to use the mutual information cost function for the affine
     *                                 registration of the template to the subject image.
     * @param extraRegularisation      whether to use extra regularisation for the diffeo registration.
     * @param mrfStrength              the strength of the MRF within the data term.
     * @param lesionSegmentationType   the lesion segmentation type to be used.
     * @param regionStatsFileName      the name of the region stats file, or null if the default region stats file should be used.
     * @param lesionThreshold          the initial probability threshold for lesion segmentation.
     * @param outputBaseName           the base name for the output images.
     * @param extraOption              an extra option passed to the classification step.
     * @param verbose                  option to generate extra debugging and information output.
     *
     * @throws InvalidImageException    if any of the input images are invalid for some reason.
     * @throws InvalidArgumentException if any of the other input arguments are invalid for some reason.
     * @throws IOException              if there is a problem reading or closing an image.
     */
    private BrainAtrophyWorker(final BrainAtrophyFrame progressMonitor,
                              final ReadableImage[][] images,
                              final ReadableImage templateImage,
                              final boolean useMutualInfo,
                              final boolean extraRegularisation,
                              final float mrfStrength,
                              final LesionSegmentationType lesionSegmentationType,
                              final String regionStatsFileName,
                              final float lesionThreshold,
                              final String outputBaseName,
                              final boolean extraOption,
                              final boolean verbose)
    throws InvalidImageException,
           InvalidArgumentException,
           IOException
    {
        // The frame may be null; every use of progressMonitor below is guarded by a null check.
        super(progressMonitor, "BrainAtrophy");

        this.progressMonitor = progressMonitor;

        // A null images array is rejected by the else branch at the end of the constructor. More
        // than two contrasts are rejected before any image is read.
        if (images != null)
        {
            if (images.length > 2)
                throw new InvalidArgumentException("too many image contrasts (2 maximum)");

            // The number of time points is taken from the T1 row. When a FLAIR row exists, it must
            // have at least as many entries.
            this.numTimePoints = images[0].length;
            this.t1FileNames = new String[this.numTimePoints];
            this.flairFileNames = new String[this.numTimePoints];

            // File names are recorded before the originals are closed below; addAuditInfo later
            // uses them as the provenance of the inputs.
            for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
            {
                // missing images are reported below
                if (images[0][timePoint] != null)
                    this.t1FileNames[timePoint] = images[0][timePoint].getSuggestedFileName();
                if (images.length > 1 && images[1][timePoint] != null)
                {
                    this.flairFileNames[timePoint] = images[1][timePoint].getSuggestedFileName();
                }
            }

            // crop the images and resample using sinc interpolation
            this.t1Images = new WritableImage[this.numTimePoints];

            for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
            {
                // A missing T1 image stops the constructor at the first null time point. Images of
                // earlier time points have already been cropped and closed by then.
                if (images[0][timePoint] == null)
                    throw new InvalidArgumentException("input T1-weighted image " + (timePoint + 1) + " is not specified");

                // keep the suggested file name
                String suggestedFileName = images[0][timePoint].getSuggestedFileName();

                // Each T1 image is cropped and then resampled with sinc interpolation. The
                // original suggested name is set back on the result, and the caller's image is
                // closed.
                this.t1Images[timePoint] = ImageUtils.autoCrop(images[0][timePoint]);
                this.t1Images[timePoint] = ImageStandardiser.resample(this.t1Images[timePoint], InterpolationType.SINC, this);
                this.t1Images[timePoint].setSuggestedFileName(suggestedFileName);

                // close the original image: we now have a new one
                images[0][timePoint].close();
            }

            if (images.length > 1)
            {
                // FLAIR images are copied without cropping or resampling. They are aligned with
                // the registered T1 images later, by FlairRegistration.
                this.flairImages = new WritableImage[this.numTimePoints];
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                {
                    // When a FLAIR row is given, every time point must have a FLAIR image; FLAIR
                    // is all or nothing across time points.
                    if (images[1][timePoint] == null)
                        throw new InvalidArgumentException("input FLAIR image " + (timePoint + 1) + " is not specified");

                    this.flairImages[timePoint] = ImageUtils.getWritableImage(images[1][timePoint]);
                }
            }

            // work out output file names
            this.registeredFileNames = makeRegisteredFileNames(images);

            // Four prior names are made, in the order GM, WM, CSF, LV. doInBackground relies on
            // this index order.
            this.priorFileNames = new String[priorNames.length];
            for (int i = 0; i < this.priorFileNames.length; i++)
                this.priorFileNames[i] = ImageName.addSuffix(outputBaseName, priorNames[i]);
            this.positionFileName = ImageName.addSuffix(outputBaseName, positionName);

            // only generate Jacobian determinant maps if there is more than one time point
            if (this.numTimePoints > 1)
            {
                // There is one Jacobian name for each pair of neighbouring time points. With three
                // time points the suffixes are "_Det1_2" and "_Det2_3".
                this.jacobianFileNames = new String[this.numTimePoints - 1];
                for (int timePoint = 0; timePoint < this.numTimePoints - 1; timePoint++)
                    this.jacobianFileNames[timePoint] =
                            ImageName.addSuffix(outputBaseName, "_Det" + Integer.toString(timePoint + 1) + "_" + Integer.toString(timePoint + 2));
            }
            else
                this.jacobianFileNames = null;

            if (this.flairImages != null)
            {
                // Each lesion ROI file name is the registered FLAIR name with an "roi" extension.
                this.lesionRoiFileNames = new String[this.numTimePoints];
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                    this.lesionRoiFileNames[timePoint] =
                            ImageName.addExtension(this.registeredFileNames[1][timePoint], "roi");
            }
            else
                this.lesionRoiFileNames = null;


            this.lesionSegmentationType = lesionSegmentationType;
            // This check comes after flairImages is set, so any segmentation type other than NONE
            // requires a FLAIR row.
            if (lesionSegmentationType != LesionSegmentationType.NONE && this.flairImages == null)
                throw new InvalidArgumentException("lesion segmentation requires FLAIR input images");
            this.lesionThreshold = lesionThreshold;
            this.regionStatsFileName = regionStatsFileName;

            // check the region stats file looks OK (if specified explicitly)
            if (lesionSegmentationType == LesionSegmentationType.AUTOMATIC &&
                    regionStatsFileName != null)
            {
                // The region stats name is accepted as given or with ".ser" appended; the first
                // one found must not be a folder. The stored name is always the one given, without
                // ".ser".
                File regionStatsFile = new File(regionStatsFileName);
                if (regionStatsFile.exists())
                {
                    if (regionStatsFile.isDirectory())
                        throw new InvalidArgumentException("region stats file " + regionStatsFile + " is a folder");
                }
                else
                {
                    regionStatsFile = new File(regionStatsFileName + ".ser");
                    if (regionStatsFile.exists())
                    {
                        if (regionStatsFile.isDirectory())
                            throw new InvalidArgumentException("region stats file " + regionStatsFile + " is a folder");
                    }
                    else
                        throw new InvalidArgumentException("region stats file " + regionStatsFileName + " not found");
                }
            }

            this.mrfStrength = mrfStrength;

            // A null or empty base name is rejected; every output file name is built from it.
            if (outputBaseName == null || outputBaseName.length() == 0)
                throw new InvalidArgumentException("output image base name not supplied");
            this.outputBaseName = outputBaseName;
            this.extraOption = extraOption;
            this.verbose = verbose;

            // load the diffeo template images
            if (numTimePoints > 2)
            {
                if (templateImage != null)
                {
                    this.templateImage = ImageUtils.getWritableImage(templateImage);
                    templateImage.close();
                }
                else
                    this.templateImage = TemplateImages.loadIcbmByContrast(WeightingType.PD);
            }
            else
                this.templateImage = null;

            this.useMutualInfo = useMutualInfo;
            this.extraRegularisation = extraRegularisation;

            // initialise output images
            this.registeredT1Images = new WritableImage[this.numTimePoints];
            if (this.flairImages != null)
                this.registeredFlairImages = new WritableImage[this.numTimePoints];
            // For a single time point this array has length 0, not null, so loops running to
            // numTimePoints - 1 do nothing.
            this.jacobianImages = new WritableImage[this.numTimePoints - 1];
        }
        else
            throw new InvalidArgumentException("no input images");
    }

    /**
     * Runs the brain atrophy analysis.
     *
     * @return the exit status:
     * <p><b>NORMAL</b> if the analysis was performed successfully.
     * <p><b>INVALID_ARGUMENT</b> if one of the images is incorrect in some way.
     * <p><b>INVALID_IMAGE_ERROR</b> if one of the images data is incorrect in some way.
     * <p><b>IO_ERROR</b> if one of the images could not be read or written for some reason.
     * <p><b>INTERNAL_ERROR</b> if there was an unexpected internal error.
     * <p><b>CANCELLED_BY_USER</b> if the cancel button was pressed.
     * <p><b>NUMERICAL_ERROR</b> if there was a problem because a numerical problem was encountered.
     */
    @Override
    public ExitStatus doInBackground()
    {

        // set the priority of this thread to low
        Thread.currentThread().setPriority(threadPriority);

        // The indeterminate monitor exists only when a frame is attached. The finally block tests
        // for null before closing it.
        if (this.progressMonitor != null)
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.progressMonitor,
                                                                         "Pre-processing input images ...",
                                                                         appTitle);
        try
        {
            /////////////////////////// Check Input Images ////////////////////////
            // check we have some input T1-weighted images
            if (this.t1Images == null || this.t1Images.length < 1)
            {
                super.errorMessage = "no input T1-weighted images";
                return ExitStatus.INVALID_ARGUMENT;
            }

            // see if we already have the registered files
            boolean alreadyDone = true;
            final int numPriorFiles = this.priorFileNames.length;
            ReadableImage[] registeredPriors = new ReadableImage[numPriorFiles];
            WritableImage registeredPosImage = null;

            try
            {
                // input images
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                {
                    this.registeredT1Images[timePoint] = ImageUtils.getWritableImage(this.registeredFileNames[0][timePoint]); // only if they already exist
                    // The name reported by the loaded image replaces the expected name, so the
                    // later writes and messages use the name actually found.
                    this.registeredFileNames[0][timePoint] = this.registeredT1Images[timePoint].getSuggestedFileName(); // in case modified by worker
                    super.checkCancelled();

                    if (this.registeredFlairImages != null)
                    {
                        this.registeredFlairImages[timePoint] = ImageUtils.getWritableImage(this.registeredFileNames[1][timePoint]);  // only if they already exist
                        this.registeredFileNames[1][timePoint] = this.registeredFlairImages[timePoint].getSuggestedFileName(); // in case modified by worker
                        super.checkCancelled();
                    }
                }

                // prior images
                for (int i = 0; i < numPriorFiles; i++)
                {
                    registeredPriors[i] = ImageUtils.getWritableImage(this.priorFileNames[i]);
                    super.checkCancelled();
                }

                // position image
                registeredPosImage = ImageUtils.getWritableImage(this.positionFileName);

                // Jacobian determinant images
                for (int timePoint = 0; timePoint < this.numTimePoints - 1; timePoint++)
                {
                    this.jacobianImages[timePoint] = ImageUtils.getWritableImage(this.jacobianFileNames[timePoint]);
                    super.checkCancelled();
                }
            }
            catch (Throwable t)
            {
                alreadyDone = false;
            }

            if (!alreadyDone)
            {
                RegistrationResult registrationResult;
                try
                {
                    // The number of time points decides the route. One time point goes through
                    // brain extraction alone, two are registered to each other, and three or more
                    // are registered to a template built with this.templateImage, which the
                    // constructor loads only in that case.
                    if (this.numTimePoints == 1)
                    {
                        registrationResult = BrainExtractor.extractBrain(new ReadableImage[][]{this.t1Images},
                                                                         this,
                                                                         this.progressMonitor,
                                                                         "BrainAtrophy",
                                                                         WeightingType.T1,
                                                                         verbose);
                    }
                    else if (this.numTimePoints == 2)
                    {
                        registrationResult = TimePointRegistration.registerTimePoints(new ReadableImage[][]{this.t1Images},
                                                                                      true,
                                                                                      this,
                                                                                      this.progressMonitor,
                                                                                      "BrainAtrophy",
                                                                                      WeightingType.T1,
                                                                                      false,
                                                                                      verbose);
                    }
                    else
                    {
                        registrationResult = TemplateBuilder.buildTemplate(new ReadableImage[][]{this.t1Images},
                                                                          true,
                                                                          this.templateImage,
                                                                          this,
                                                                          this.progressMonitor,
                                                                          "BrainAtrophy",
                                                                          4,
                                                                          WeightingType.T1,
                                                                          false,
                                                                          verbose);
                    }

                } catch (RegisterException e)
                {
                    // A RegisterException from any of the three routes is reported as
                    // NUMERICAL_ERROR, with the exception message kept as errorMessage.
                    this.errorMessage = e.getMessage();
                    return ExitStatus.NUMERICAL_ERROR;
                }

                // close the original images: we no longer need them
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                    this.t1Images[timePoint].close();

                // if there is more than one time point, we should have some Jacobian determinant images:
                if (this.numTimePoints > 1)
                    for (int timePoint = 0; timePoint < this.numTimePoints - 1; timePoint++)
                    {
                        // diffeoImages[timePoint] is the Jacobian map between time points
                        // timePoint+1 and timePoint+2 (one-based). Each map is written at once to
                        // the matching name made in the constructor.
                        this.jacobianImages[timePoint] = registrationResult.diffeoImages[timePoint];
                        this.addAuditInfo(this.jacobianImages[timePoint]);
                        this.jacobianImages[timePoint].write(this.jacobianFileNames[timePoint]);
                        super.checkCancelled();
                        if (verbose)
                            System.out.println("BrainAtrophy: Jacobian determinants image for time points " + (timePoint + 1) + "->" + (timePoint + 2) + " written to " + this.jacobianFileNames[timePoint]);
                    }

                // copy the registered images to our output images
                this.registeredT1Images = registrationResult.images[0];

                // use the brain mask to mask out non-brain areas in the FLAIR images
                MaskBitSet mask = registrationResult.mask;

                if (this.flairImages != null)
                {
                    // FLAIR images are registered to the registered T1 images, within the brain
                    // mask from the T1 registration, and are named from registeredFileNames[1].
                    FlairRegistration flairRegistration = new FlairRegistration(this.registeredT1Images,
                                                                                this.flairImages,
                                                                                this.registeredFileNames[1],
                                                                                mask,
                                                                                this,
                                                                                this.progressMonitor,
                                                                                this.verbose);
                    this.registeredFlairImages = flairRegistration.registerImages();

                    // we may have explicitly specified ROIs for the input FLAIR images, that should be transformed the same way as the FLAIR images
                    AffineTransform3D[] flairTransforms = flairRegistration.getTransforms();

                    // An ROI file that sits next to an input FLAIR image is carried into
                    // registered space with that image's affine transform. An existing output ROI
                    // file is left unchanged and takes precedence.
                    for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                    {
                        String flairROIFileName = ImageName.addExtension(this.flairFileNames[timePoint], "roi");
                        File flairROIFile = new File(flairROIFileName);
                        if (flairROIFile.exists() && flairROIFile.canRead())
                        {
                            File outputROIFile = new File(this.lesionRoiFileNames[timePoint]);
                            if (outputROIFile.exists())
                            {
                                // output ROI file already exists: don't overwrite it
                                if (verbose)
                                    System.out.println("BrainAtrophy: WARNING: ROIs from " + flairROIFileName + " will not be transformed, because " + this.lesionRoiFileNames[timePoint] + " already exists.");
                            }
                            else // no output ROI file, so create one
                            {
                                // load the specified ROIs for the flair image
                                List<ROI> inputROIs;
                                try (FileInputStream roiStream = new FileInputStream(flairROIFile))
                                {
                                    inputROIs = ROI.getROIs(roiStream);
                                }

                                // transform each ROI from the flair image to the registered image
                                try (ROITransformer roiTransformer = new ROITransformer(this.flairImages[timePoint],
                                                                                        flairTransforms[timePoint],
                                                                                        this.registeredT1Images[timePoint],
                                                                                        this))
                                {
                                    List<ROI> transformedROIs = roiTransformer.transform(inputROIs);

                                    // write the transformed ROIs to a file
                                    try (Writer roiWriter = new FileWriter(this.lesionRoiFileNames[timePoint]))
                                    {
                                        ROI.write(transformedROIs,
                                                  roiWriter,
                                                  appTitle,
                                                  null,
                                                  256,
                                                  256,
                                                  1.0f,
                                                  1.0f,
                                                  (PixelDataType)null,
                                                  (ComplexMode)null);


                                        if (this.verbose)
                                            System.out.println("BrainAtrophy: transformed FLAIR ROIs written to " + this.lesionRoiFileNames[timePoint] + ".");
                                    }
                                }
                            }
                        }
                    }
                }

                // create an image that is the average image of the T1-weighted images
                WritableImage averagePDImage = ImageUtils.getWritableImage(this.registeredT1Images[0], PixelDataType.FLOAT);
                // The first time point's pixel array becomes the running sum and later arrays are
                // added into it. The loop assumes every registered T1 image has at least as many
                // pixels as the first; the dimension check further down runs only after this.
                float[] sum = null;
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                {
                    PixelDataType pdt = this.registeredT1Images[timePoint].getPresentationPixelDataType();
                    float[] thesePixels = pdt.getPixelsAsFloat(this.registeredT1Images[timePoint].getPix(true));
                    if (sum == null)
                        sum = thesePixels;
                    else
                        for (int i = 0; i < sum.length; i++)
                            sum[i] += thesePixels[i];

                    // save the registered images
                    this.registeredT1Images[timePoint].setSuggestedFileName(this.registeredFileNames[0][timePoint]);
                    this.addAuditInfo(this.registeredT1Images[timePoint]);
                    this.registeredT1Images[timePoint].write(this.registeredFileNames[0][timePoint]);
                    if (this.registeredFlairImages != null)
                    {
                        this.registeredFlairImages[timePoint].setSuggestedFileName(this.registeredFileNames[1][timePoint]);
                        this.addAuditInfo(this.registeredFlairImages[timePoint]);
                        this.registeredFlairImages[timePoint].write(this.registeredFileNames[1][timePoint]);
                    }

                    if (verbose)
                    {
                        if (this.numTimePoints > 1)
                            System.out.println("BrainAtrophy: registered T1-weighted image saved to " + this.registeredFileNames[0][timePoint] + ".");
                        else
                            System.out.println("BrainAtrophy: cropped T1-weighted image saved to " + this.registeredFileNames[0][timePoint] + ".");

                        if (this.registeredFlairImages != null)
                            System.out.println("BrainAtrophy: registered FLAIR image saved to " + this.registeredFileNames[1][timePoint] + ".");
                    }
                }

                // complete the computation of the mean
                for (int i = 0; i < sum.length; i++)
                    sum[i] /= this.numTimePoints;

                averagePDImage.putPix(sum, true);

                //////////////////////// Diffeomorphic registration to template ///////////////////////////////

                // load the T1 template image
                ReadableImage templatePDImage = TemplateImages.loadIcbmByContrast(WeightingType.T1);

                CostFunction cost = CostFunction.NORMALISED_CORRELATION;
                // This local maxSamples has the same value (64) as the class constant and is passed
                // to every DiffeoRegisterWorker in this method.
                int maxSamples = BrainAtrophyWorker.maxSamples;
                if (this.useMutualInfo)
                    cost = CostFunction.MUTUAL_INFO;

                // Doubles only the four weights of the template diffeo registration: membrane 0.1
                // becomes 0.2, bending 0.5 becomes 1.0, elasticity 0.5 becomes 1.0 and divergence 0.1 becomes 0.2.
                // The prior deformations below always use the unscaled weights.
                float multRegCoeff = 1.0f; // multiplies the regularisation weights of the template registration
                if (this.extraRegularisation)
                    multRegCoeff = 2.0f;

                // initial uniform scale, so that the images are initially well superimposed
                final float uniformScale = ScaleCalculator.calculateScale(averagePDImage, templatePDImage);

                ExitStatus status;

                if (verbose)
                {
                    System.out.println("BrainAtrophy: initial uniform scale=" + uniformScale);
                    System.out.print("BrainAtrophy: affine registering template to " +
                                       (this.numTimePoints > 1 ? "average " : "") +
                                        "T1-weighted image ...");
                }

                if (this.progressMonitor != null)
                {
                    super.checkCancelled("Affine registering template");
                    this.progressMonitor.showStatus("affine registering template");
                }

                TransformParams regParams = new TransformParams("A");
                regParams.setUniformScale(uniformScale);
                regParams.setRxDegrees(-10.0f);

                // the same mask is used for the affine and the diffeomorphic registration
                MaskBitSet templateMask = new MaskBitSet(averagePDImage);

                RegisterWorker registerWorker = new RegisterWorker(averagePDImage,
                                                                   templatePDImage,
                                                                   regParams,
                                                                   false,
                                                                   false,
                                                                   templateMask,
                                                                   cost,
                                                                   0.001f,
                                                                   InterpolationType.LINEAR,
                                                                   true,
                                                                   false,
                                                                   false,
                                                                   (AffineTransform3D)null,
                                                                   1.0f,
                                                                   false,
                                                                   this.progressMonitor,
                                                                   this,
                                                                   false);
                registerWorker.execute();
                // get() blocks this background thread until the affine registration finishes. A
                // cancellation returns CANCELLED_BY_USER; every other failure returns the
                // sub-worker's own status.
                status = registerWorker.get();

                if (status != ExitStatus.NORMAL)
                {
                    if (status == ExitStatus.CANCELLED_BY_USER)
                    {
                        this.errorMessage = "cancelled";
                        return status;
                    }
                    else
                    {
                        this.errorMessage = "for T1-weighted template image: " + registerWorker.errorMessage;
                        return status;
                    }
                }
                else
                {
                    if (verbose)
                        System.out.println(" done.");
                }

                // The affine result is the starting transform for the template diffeo registration
                // and for every prior deformation, so all of them share one initial alignment.
                AffineTransform3D affineTransform = registerWorker.getTransform();

                // now do the diffeomorphic registration, to give us the deformation vector fields
                if (this.progressMonitor != null)
                {
                    super.checkCancelled("Diffeo registering template");
                    this.progressMonitor.showStatus("diffeo registering template");
                }

                if (verbose)
                    System.out.print("BrainAtrophy: diffeomorphically registering T1 template to " +
                                       (this.numTimePoints > 1 ? "average " : "") +
                                       "T1-weighted image ...");

                DiffeoRegisterWorker diffeoRegisterWorker = new DiffeoRegisterWorker(averagePDImage,
                                                                                     new ReadableImage[]{templatePDImage},
                        false,
                                                                                     CostFunction.MUTUAL_INFO,
                                                                                     affineTransform, // previous affine transform
                        false,
                                                                                     templateMask,
                                                                                     (File)null, // no moving image mask
                        true,
                                                                                     maxSamples,
                                                                                     (Double)null, // sigma
                                                                                     integrationSteps,
                                                                                     membraneEnergyPenalty * (double)multRegCoeff,
                                                                                     bendingEnergyPenalty * (double)multRegCoeff,
                                                                                     elasticityPenalty * (double)multRegCoeff,
                                                                                     divergencePenalty * (double)multRegCoeff,
                                                                                     diffeoTolerance,
                                                                                     InterpolationType.LINEAR,
                                                                                     false,
                                                                                     (ReadableImage)null, // no previous diffeo vector field
                                                                                     false,
                                                                                     false,
                                                                                     this.progressMonitor,
                                                                                     this,
                                                                                     false,
                                                                                     (Integer)null,
                                                                                     false,
                                                                                     false,
                                                                                     false,
                                                                                     com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
                                                                                     BrainAtrophyWorker.maxIterations, // use the fixed max iterations for this worker
                                                                                     false,
                                                                                     false);
                diffeoRegisterWorker.execute();
                status = diffeoRegisterWorker.get();

                // A cancelled template diffeo registration returns CANCELLED_BY_USER; every other
                // failure returns INTERNAL_ERROR. The affine step and the prior deformations return
                // the sub-worker status instead.
                if (status != ExitStatus.NORMAL)
                {
                    if (status == ExitStatus.CANCELLED_BY_USER)
                    {
                        this.errorMessage = "cancelled";
                        return status;
                    }
                    else
                        this.errorMessage = "for template image registration: " + diffeoRegisterWorker.errorMessage;
                    return ExitStatus.INTERNAL_ERROR;
                }
                else
                {
                    if (verbose)
                        System.out.println(" done.");
                }

                // get the vector image so we can apply the same transform to the prior images
                ReadableImage vectorFields = diffeoRegisterWorker.getVectorFields();

                ///////////////////////////////////////////////////////////////////////////

                // now deform all the required images to the subject space
                final int numImagesToDeform = BrainAtrophyWorker.priorNames.length + 3; // plus position images
                for (int imageNumber = 0; imageNumber < numImagesToDeform; imageNumber++)
                {
                    ReadableImage imageToDeform;
                    String imageToDeformName;
                    switch (imageNumber)
                    {
                        case 0:
                            imageToDeform = TemplateImages.loadIcbmGm();
                            imageToDeformName = "GM";
                            break;
                        case 1:
                            imageToDeform = TemplateImages.loadIcbmWm();
                            imageToDeformName = "WM";
                            break;
                        case 2:
                            imageToDeform = TemplateImages.loadIcbmCsf();
                            imageToDeformName = "CSF";
                            break;
                        case 3:
                            imageToDeform = TemplateImages.loadIcbmLv();
                            imageToDeformName = "LV";
                            break;
                        case 4:
                            imageToDeform = createCoordinateImage(TemplateImages.loadIcbmByContrast(WeightingType.PD), BrainAtrophyWorker.xAxisName);
                            imageToDeformName = "x-coord";
                            break;
                        case 5:
                            imageToDeform = createCoordinateImage(TemplateImages.loadIcbmByContrast(WeightingType.PD), BrainAtrophyWorker.yAxisName);
                            imageToDeformName = "y-coord";
                            break;
                        case 6:
                            imageToDeform = createCoordinateImage(TemplateImages.loadIcbmByContrast(WeightingType.PD), BrainAtrophyWorker.zAxisName);
                            imageToDeformName = "z-coord";
                            break;
                        default:
                            throw new InternalError("unexpected image number to deform: " + imageNumber);
                    }

                    // if necessary, convert it so it's the same class as the input images
                    if (imageToDeform.getClass() != averagePDImage.getClass())
                    {
                        ReadableImage convertedImage = ImageUtils.getWritableImage(imageToDeform,
                                                                        com.velsavia.image.ImageUtils.getWritableImageClass(averagePDImage.getClass()));
                        imageToDeform.close(); // don't need the wrong class version anymore
                        imageToDeform = convertedImage;
                    }

                    if (this.progressMonitor != null)
                    {
                        super.checkCancelled("Diffeo registering " + imageToDeformName);
                        this.progressMonitor.showStatus("diffeo registering " + imageToDeformName);
                    }

                    if (verbose)
                        System.out.print("BrainAtrophy: diffeomorphically deforming " + imageToDeformName + " image ...");

                    // Each prior and coordinate image is deformed with the affine transform and
                    // the vector fields found for the template. No cost function, mask, tolerance
                    // or regularisation type is passed, and the weights are not multiplied by
                    // multRegCoeff.
                    diffeoRegisterWorker = new DiffeoRegisterWorker(averagePDImage,
                                                                    new ReadableImage[]{imageToDeform},
                                                                    false,
                                                                    (CostFunction)null,
                                                                    affineTransform, // previous affine transform
                                                                    false,
                                                                    (MaskBitSet)null, // no mask
                                                                    (File)null, // no moving image mask
                                                                    false,
                                                                    maxSamples,
                                                                    (Double)null, // sigma
                                                                    integrationSteps,
                                                                    membraneEnergyPenalty,
                                                                    bendingEnergyPenalty,
                                                                    elasticityPenalty,
                                                                    divergencePenalty,
                                                                    (Float)null, // diffeoTolerance
                                                                    InterpolationType.LINEAR,
                                                                    false,
                                                                    vectorFields, // previous diffeo vector field
                                                                    false,
                                                                    false,
                                                                    this.progressMonitor,
                                                                    this,
                                                                    false,
                                                                    (Integer)null,
                                                                    false,
                                                                    false,
                                                                    false,
                                                                    (com.velsavia.apps.diffeoregister.CostFunction)null,
                                                                    BrainAtrophyWorker.maxIterations, // use the fixed max iterations for this worker
                                                                    false,
                                                                    false);
                    diffeoRegisterWorker.execute();
                    status = diffeoRegisterWorker.get();

                    if (status != ExitStatus.NORMAL)
                    {
                        if (status == ExitStatus.CANCELLED_BY_USER)
                        {
                            this.errorMessage = "cancelled";
                            return status;
                        }
                        else
                        {
                            this.errorMessage = "for prior image: " + diffeoRegisterWorker.errorMessage;
                            return status;
                        }
                    }
                    else
                    {
                        if (verbose)
                            System.out.println(" done.");
                    }

                    WritableImage registeredImage = diffeoRegisterWorker.getRegisteredImage();

                    // Indices 4, 5 and 6 are the coordinate images. They are gathered into one
                    // position image instead of being written separately, and they never go into
                    // registeredPriors.
                    if (imageNumber >= numImagesToDeform - 3) // it's part of the position image
                    {
                        final int numZElements = registeredImage.getNSlices();
                        // The 4-D position image is created only for the X image, the first of the
                        // three. Y and Z then write into it, so this loop must keep X, Y and Z as
                        // consecutive and last.
                        if (imageNumber == numImagesToDeform - 3) // first of the set of position images?
                        {
                            // create a 4-D image to hold the x, y and z coordinate frames
                            registeredPosImage = ImageUtils.getWritableImage(registeredImage,
                                                                  registeredImage.getClass(),
                                                                  4,
                                                                  new int[]{3 /* three frames in total (X, Y, Z) */,
                                                                              registeredImage.getNSlices(),
                                                                              registeredImage.getNRows(),
                                                                              registeredImage.getNCols()},
                                                                  PixelDataType.FLOAT);
                        }

                        // Each coordinate frame takes numZElements consecutive slice slots in the
                        // 3-frame image. With 180 slices, X fills slots 0..179, Y fills 180..359
                        // and Z fills 360..539, because imageNumber runs 4, 5, 6 against a base of
                        // numImagesToDeform - 3 = 4.
                        final int offset = numZElements * (imageNumber - (numImagesToDeform - 3)); // offset into the image slices

                        for (int slice = 0; slice < numZElements; slice++)
                        {
                            registeredPosImage.putSlice(registeredImage.getSlice(slice), offset + slice);
                        }

                        // The position image is written only after the Z frame, the last of the
                        // seven, has been copied in. Writing it earlier would save frames that are
                        // still empty.
                        if (imageNumber == numImagesToDeform - 1) // last of the set of position images?
                        {
                            this.addAuditInfo(registeredPosImage);
                            registeredPosImage.write(this.positionFileName);

                            if (verbose)
                                System.out.println("BrainAtrophy: deformed position image written to " + this.positionFileName);
                        }
                    }
                    else // it's a normal image
                    {
                        // save the registered image
                        this.addAuditInfo(registeredImage);
                        // For indices 0..3, imageNumber doubles as the index into priorFileNames
                        // and registeredPriors. This holds only while the switch cases follow the
                        // order of priorNames.
                        registeredImage.write(this.priorFileNames[imageNumber]);

                        // The written prior stays open in registeredPriors for the mask, the
                        // dimension checks and the classifier; it is closed only in the clean-up
                        // at the end.
                        registeredPriors[imageNumber] = registeredImage;

                        if (verbose)
                            System.out.println("BrainAtrophy: registered probability image written to " + this.priorFileNames[imageNumber]);
                    }

                    imageToDeform.close();
                }

                // tidy up memory
                averagePDImage.close();
                averagePDImage = null;
                templatePDImage.close();
                templatePDImage = null;
            } // finished registration
            else // nothing to do
                if (verbose)
                {
                    for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                    {
                        System.out.println("BrainAtrophy: registered T1-weighted image" +
                                                 (this.numTimePoints > 1 ? " at time point " + (timePoint + 1) : "") +
                                                 " read from " +
                                                 this.registeredFileNames[0][timePoint]);

                        if (this.flairImages != null)
                            System.out.println("BrainAtrophy: registered FLAIR image" +
                                                     (this.numTimePoints > 1 ? " at time point " + (timePoint + 1) : "") +
                                                     " read from " +
                                                     this.registeredFileNames[1][timePoint]);
                    }
                    for (int i = 0; i < numPriorFiles; i++)
                        System.out.println("BrainAtrophy: registered prior image read from " + this.priorFileNames[i]);
                    if (registeredPosImage != null)
                        System.out.println("BrainAtrophy: registered position image read from " + this.positionFileName);
                    for (int timePoint = 0; timePoint < this.numTimePoints - 1; timePoint++)
                    {
                        System.out.println("BrainAtrophy: Jacobian determinants image for time points " + (timePoint + 1) + "->" + (timePoint + 2) + " read from " + this.jacobianFileNames[timePoint]);
                    }
                }

            // the cropped input images are not needed when registration was skipped
            if (alreadyDone)
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                    this.t1Images[timePoint].close();

            // The AUTOMATIC type always has FLAIR images here, because the constructor rejects any
            // type other than NONE without them. The mask uses the strict threshold on GM+WM+CSF
            // and leaves out the LV prior.
            if (this.lesionSegmentationType == LesionSegmentationType.AUTOMATIC)
            {
                // compute difference images
                MaskBitSet mask = createMaskFromPriors(registeredPriors[0], registeredPriors[1], registeredPriors[2], true);
                FlairRegistration.computeDifferenceImages(this.registeredFlairImages, registeredPriors[2], mask, this.outputBaseName, this, this.progressMonitor, this.verbose);
            }

            /////////////////////////////// Segment lesions//////////////////////////////////////////

            // check that all of the time point registered input images have the same dimensions
            final int numCols = this.registeredT1Images[0].getNCols();
            final int numRows = this.registeredT1Images[0].getNRows();
            final int numSlices = this.registeredT1Images[0].getNSlices();
            // Restores each image's suggested name to the registered file name, and requires every
            // registered T1 and FLAIR image and every prior to have the column, row and slice
            // counts of the first registered T1 image.
            for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
            {
                // put the file name back to the original one
                this.registeredT1Images[timePoint].setSuggestedFileName(this.registeredFileNames[0][timePoint]);

                // check the dimensions
                if (this.registeredT1Images[timePoint].getNCols() != numCols ||
                        this.registeredT1Images[timePoint].getNRows() != numRows ||
                        this.registeredT1Images[timePoint].getNSlices() != numSlices)
                    throw new InvalidArgumentException("mismatched number of image pixels in registered T1-w image " +
                                                         this.registeredT1Images[timePoint].getSuggestedFileName() +
                                                         " compared to " +
                                                         this.registeredT1Images[0].getSuggestedFileName());
                if (this.registeredFlairImages != null)
                {
                    // put the file name back to the original one
                    this.registeredFlairImages[timePoint].setSuggestedFileName(this.registeredFileNames[1][timePoint]);

                    // check the dimensions
                    if (this.registeredFlairImages[timePoint].getNCols() != numCols ||
                            this.registeredFlairImages[timePoint].getNRows() != numRows ||
                            this.registeredFlairImages[timePoint].getNSlices() != numSlices)
                        throw new InvalidArgumentException("mismatched number of image pixels in registered FLAIR image " +
                                                             this.registeredFlairImages[timePoint].getSuggestedFileName() +
                                                             " compared to " +
                                                             this.registeredT1Images[0].getSuggestedFileName());

                }

                // The priors are compared once for every time point. The result does not change
                // between passes, and a mismatch throws InvalidArgumentException, which becomes
                // INVALID_ARGUMENT.
                for (int imageNumber = 0; imageNumber < priorNames.length; imageNumber++)
                    if (registeredPriors[imageNumber].getNCols() != numCols ||
                            registeredPriors[imageNumber].getNRows() != numRows ||
                            registeredPriors[imageNumber].getNSlices() != numSlices)
                        throw new InvalidArgumentException("mismatched number of image pixels in registered prior image " +
                                                             registeredPriors[imageNumber].getSuggestedFileName() +
                                                             " compared to " +
                                                             this.registeredT1Images[0].getSuggestedFileName());
            }

            // GENERATE_TRAINING_DATA skips noise reduction and classification entirely and goes
            // straight to clean-up. By this point the registration outputs and, for AUTOMATIC
            // only, the difference images have already been produced.
            if (this.lesionSegmentationType != LesionSegmentationType.GENERATE_TRAINING_DATA)
            {
                // load the lesion ROIs if we have them
                ROI[][] suppliedROIs = new ROI[this.numTimePoints][];
                // Supplied ROIs count only for AUTOMATIC segmentation; for any other type the flag
                // starts false and suppliedROIs ends up null. If loading fails for a single time
                // point, the ROIs of all time points are discarded.
                boolean suppliedROIsOK = this.lesionSegmentationType == LesionSegmentationType.AUTOMATIC; // start assuming they're OK if we need them for automatic segmentation
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                {
                    if (this.lesionSegmentationType == LesionSegmentationType.AUTOMATIC) // only need the lesion outlines for automatic segmentation
                    {
                        try
                        {
                            suppliedROIs[timePoint] = this.loadLesionRois(timePoint);
                        } catch (ROIException e)
                        {
                            suppliedROIsOK = false;
                        }
                    }
                }
                if (suppliedROIsOK)
                {
                    if (verbose)
                    {
                        for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                        {
                            System.out.print("BrainAtrophy: lesion ROIs ");
                            if (this.numTimePoints > 1)                            {
                                System.out.print("at time-point " + Integer.toString(timePoint + 1) + " ");
                            }
                            System.out.println("read from " + this.lesionRoiFileNames[timePoint]);
                        }
                    }
                }
                else
                    suppliedROIs = null;

                // noise-reduction filter
                if (verbose)
                    System.out.print("BrainAtrophy: noise reduction ...");

                // the patch similarity filter
                for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
                {
                    // noise reduction for T1-weighted images
                    PatchSimilarityFilter t1Filter = new PatchSimilarityFilter(this.registeredT1Images[timePoint].getPresentationPixelDataType(),
                            filterStrength,
                            (Float)null, // use default searchRange
                            true); // constrain to search range
                    // The filtered image replaces the registered one in the array, so
                    // classification sees the denoised data. The suggested name is set back
                    // because the files on disk are still the unfiltered registered images.
                    this.registeredT1Images[timePoint] = t1Filter.filter(this.registeredT1Images[timePoint], this, false);
                    this.registeredT1Images[timePoint].setSuggestedFileName(this.registeredFileNames[0][timePoint]); // put it back to the non-filtered version
                    super.checkCancelled("Noise reduction ...");

                    if (this.registeredFlairImages != null)
                    {
                        // noise reduction for FLAIR images
                        PatchSimilarityFilter flairPriorFilter = new PatchSimilarityFilter(this.registeredFlairImages[timePoint].getPresentationPixelDataType(),
                                filterStrength,
                                (Float)null, // use default searchRange
                                true); // constrain to search range
                        this.registeredFlairImages[timePoint] = flairPriorFilter.filter(this.registeredFlairImages[timePoint], this, false);
                        this.registeredFlairImages[timePoint].setSuggestedFileName(this.registeredFileNames[1][timePoint]); // put it back to the non-filtered version
                        super.checkCancelled("Noise reduction ...");
                    }
                }

                if (verbose)
                    System.out.println(" done.");

                // now do the classification

                super.checkCancelled("Classifying ...");
                if (this.progressMonitor != null)
                    this.progressMonitor.showStatus("classifying");

                // before we do the segmentation, read the region stats if no lesion ROIs were supplied
                RegionStats[] regionStats = null;
                // Region stats are read only when AUTOMATIC segmentation has no usable lesion
                // ROIs. When ROIs were loaded, regionStats stays null and the ROIs are passed to
                // the classifier instead.
                if (this.lesionSegmentationType == LesionSegmentationType.AUTOMATIC &&
                        suppliedROIs == null)
                    regionStats = RegionStats.read(this.regionStatsFileName);

                // The four priors are passed in the order GM, WM, CSF, LV, which is the order of
                // priorNames and of the deformation loop.
                EMClassifyWorker emWorker = new EMClassifyWorker(this.progressMonitor,
                                                                 "BrainAtrophy",
                                                                 this.registeredT1Images,
                                                                 this.registeredFlairImages,
                                                                 registeredPriors[0], // GM
                                                                 registeredPriors[1], // WM
                                                                 registeredPriors[2], // CSF
                                                                 registeredPriors[3], // LV
                                                                 registeredPosImage,
                                                                 this.jacobianImages,
                                                                 this.mrfStrength,
                                                                 suppliedROIs, // supplied ROIs
                                                                 this.lesionSegmentationType,
                                                                 regionStats, // specific region stats
                                                                 this.lesionThreshold,
                                                                 this.extraOption,
                                                                 this,
                                                                 true,
                                                                 this.outputBaseName,
                                                                 appTitle,
                                                                 this.verbose);
                emWorker.execute();
                // get() blocks until classification has finished. A cancelled classification
                // returns CANCELLED_BY_USER; any other failure passes the classifier's own status
                // through.
                ExitStatus status = emWorker.get();
                if (status != ExitStatus.NORMAL)
                {
                    if (status == ExitStatus.CANCELLED_BY_USER)
                    {
                        this.errorMessage = "cancelled";
                        return ExitStatus.CANCELLED_BY_USER;
                    }
                    else
                    {
                        this.errorMessage = "could not classify: " + emWorker.errorMessage;
                        return status;
                    }
                }
            } // do classification

            // do clean-up
            for (int timePoint = 0; timePoint < this.numTimePoints; timePoint++)
            {
                this.registeredT1Images[timePoint].close();
                if (this.registeredFlairImages != null)
                    this.registeredFlairImages[timePoint].close();
            }

            // All four entries are non-null here, because they were either read in the
            // cached-output check or filled by the deformation loop.
            for (ReadableImage registeredPrior : registeredPriors)
                registeredPrior.close();

            registeredPosImage.close();

            return ExitStatus.NORMAL;
        } catch (java.util.concurrent.CancellationException e)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        } catch (com.velsavia.util.CancelledException e)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        } catch (InvalidArgumentException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_ARGUMENT;
        } catch (InvalidImageException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        } catch (IOException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.IO_ERROR;
        } catch (Throwable t)
        {
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // Runs on every return path, including early returns and exceptions, so the
            // indeterminate monitor opened at the start is always closed.
            if (this.indeterminateMonitor != null)
                this.indeterminateMonitor.close();
        }

    } // doInBackground() method

    /**
     * Performs tasks that must be complete by the time the analysis is complete.
     * <p>
     * This method is executed in the Event Dispatch Thread.
     */
    @Override
    public void done()
    {
        if (this.progressMonitor != null)
        {
            // The worker is removed from the frame before super.done(); the frame shows a generic
            // finished status first.
            this.progressMonitor.removeActionWorker(this);
            this.progressMonitor.showStatus("brain atrophy analysis done");
        }
        super.done();
        // An error is shown only for a run that was not cancelled and only when a frame is
        // attached. Without a frame, errorMessage is left for the caller to read.
        if (!this.isCancelled())
        {
            if (this.errorMessage != null)
            {
                if (this.progressMonitor != null)
                {
                    this.progressMonitor.showStatus(this.errorMessage);
                    this.progressMonitor.showError(this.errorMessage);
                }
            }
        }

    } // done() method

    /**
     * Utility to make the registered file names.
     *
     * @param images two-element array of array of ReadableImages.
     *               [0][n] must be the n<sup>th</sup> set of T1-weighted data and [1][n] must be the FLAIR image at the
     *               same time point. FLAIR images are optional (can be null).
     * @return two-element array of file names: [0][n] is the name of the registered n<sup>th</sup> set of T1-weighted data,
     * [1][n] is the name of the registered n<sup>th</sup> set of FLAIR data.
     */
    private String[][] makeRegisteredFileNames(final ReadableImage[][] images)
    {
        // Produces a [contrast][time point] array in which each name is the input's suggested name
        // with prefix "r". Every image must be non-null and images[1] must have at least as many
        // entries as images[0].
        final int numContrasts = images.length;
        final int numTimePoints = images[0].length;
        String[][] result = new String[numContrasts][numTimePoints];

        for (int contrastNum = 0; contrastNum < numContrasts; contrastNum++)
            for (int timePoint = 0; timePoint < numTimePoints; timePoint++)
            {
                result[contrastNum][timePoint] =
                        ImageName.addPrefix(images[contrastNum][timePoint].getSuggestedFileName(), "r");
            }
        return result;
    }

    /**
     * Utility to create a coordinate image from the given image, which will have the same number of slices and pixels.
     *
     * @param image the image from which the output image will be made; it is closed before this method returns.
     * @param axis  either {@link #xAxisName}, {@link #yAxisName} or {@link #zAxisName}.
     * @return the coordinate (float) image.
     * @throws InvalidImageException if the output image cannot be created.
     */
    private ReadableImage createCoordinateImage(final ReadableImage image, final String axis)
            throws InvalidImageException, IOException
    {
        final int nCols = image.getNCols();
        final int nRows = image.getNRows();
        final int nSlices = image.getNSlices();

        // The output is a FLOAT copy of the input's geometry, so fractional coordinates are kept
        // before the image is deformed.
        WritableImage retImage = ImageUtils.getWritableImage(image, PixelDataType.FLOAT);

        // The scales treat each axis as 2 units long. With nCols = 4, xScale is 0.5 and column
        // centres are passed as 0.5, 1.5, 2.5 and 3.5.
        final float xScale = 2.0f / (float)nCols;
        final float yScale = 2.0f / (float)nRows;
        final float zScale = 2.0f / (float)nSlices;
        float[] coords = new float[nCols * nRows * nSlices];
        int coordCounter = 0;
        // Coordinates are filled column-fastest, then by row, then by slice, and the whole array
        // is written with one putPix call.
        for (int slice = 0; slice < nSlices; slice++)
            for (int row = 0; row < nRows; row++)
                for (int col = 0; col < nCols; col++)
                {
                    // The axis is compared by reference, so only the xAxisName, yAxisName and
                    // zAxisName constants match. Any other string leaves every coordinate at 0,
                    // the default value of the new float array.
                    if (axis == xAxisName)
                        coords[coordCounter] = (float)ROI.pixPosToMm(col + 0.5, nCols, xScale);
                    else if (axis == yAxisName)
                        coords[coordCounter] = (float)ROI.pixPosToMm(row + 0.5, nRows, yScale);
                    else if (axis == zAxisName)
                        coords[coordCounter] = (float)ROI.pixPosToMm(slice + 0.5, nSlices, zScale);
                    coordCounter++;
                }
        retImage.putPix(coords, true);
        image.close();

        return retImage;
    } // createCoordinateImage() method

    /**
     * Creates a list of the names of the prior image files.
     *
     * @param baseName the base name of the files.
     * @return an array containing the GM, WM and CSF prior file names.
     */
    static String[] makePriorFileNames(String baseName)
    {
        // Returns GM, WM and CSF names with suffixes "_pGM", "_pWM" and "_pCSF". These names are
        // separate from the four priorFileNames built in the constructor.
        String[] retArray = {ImageName.addSuffix(baseName, "_pGM"),
                ImageName.addSuffix(baseName, "_pWM"),
                ImageName.addSuffix(baseName, "_pCSF")};
        return retArray;
    } // makePriorFileNames() method

    /**
     * Utility to load the ROIs specified for the FLAIR image, transformed to the
     * registered image.
     *
     * @param timePoint the time point to load the lesion ROIs for (start at zero).
     * @return the lesion outlines ROIs (never null).
     * @throws ROIException If there was a problem reading the ROI file.
     */
    private ROI[] loadLesionRois(final int timePoint) throws ROIException
    {
        // read the lesion outline ROIs (if they exist)
        try
        {
            File roiFile = new File(this.lesionRoiFileNames[timePoint]);
            // A missing ROI file is reported as ROIException instead of IOException, so the caller
            // discards all supplied ROIs instead of failing the run.
            if (!roiFile.exists())
                throw new ROIException("ROI file " + this.lesionRoiFileNames[timePoint] + " does not exist");

            List<ROI> roiList;
            try (FileInputStream roiStream = new FileInputStream(this.lesionRoiFileNames[timePoint]))
            {
                roiList = ROI.getROIs(roiStream);
            }

            // check the ROIs are OK
            for (Iterator<ROI> i = roiList.iterator(); i.hasNext(); )
            {
                ROI thisROI = i.next();
                // Deleted ROIs and ROIs with zero area are removed through the iterator, so the
                // list can shrink while it is being walked.
                if (thisROI.isDeleted() ||
                        thisROI.getStats(null, // image to get the stats for (null for just basic stats)
                                PixelDataType.FLOAT, // interpretation to use for the pixels
                                256, // nCols,
                                256, // nRows,
                                0,       // slice number (numbered from zero)
                                1.0f, // x-pixel size
                                1.0f, // y-pixel size
                                (ComplexMode)null).area == 0.0) // no complex mode
                    i.remove();
            }

            // An ROI file with no outlines left after filtering counts as unusable, in the same
            // way as a missing file.
            if (roiList.size() <= 0)
                throw new ROIException("ROI file contains no lesion outlines");

            return roiList.toArray(new ROI[0]);
        }
        catch (IOException e)
        {
            // Read errors are wrapped as ROIException, so the caller handles every kind of ROI
            // loading failure in one place.
            throw new ROIException("could not read lesion outline ROIs: " + e.getMessage());
        }
    } // loadLesionRois() method

    /**
     * Creates a {@link com.velsavia.apps.mask.MaskBitSet} from the three prior images.
     *
     * @param gmPriors       the GM prior image.
     * @param wmPriors       the WM prior image.
     * @param csfPriors      the CSF prior image.
     * @param strict            if true, create a mask with stricter requirements (a lower
     *                          number of pixels, but each with greater probability of being white/grey/CSF)
     * @return the MaskBitSet object recording which pixels are in the brain.
     * @throws com.velsavia.image.InvalidImageException if one of the images is of the wrong type.
     * @throws com.velsavia.util.InvalidArgumentException if one of of the arguments is incorrect.
     */
    public static MaskBitSet createMaskFromPriors(final ReadableImage gmPriors,
                                                  final ReadableImage wmPriors,
                                                  final ReadableImage csfPriors,
                                                  final boolean strict)
    throws InvalidImageException,
            InvalidArgumentException
    {
        // the images should have been written as floating-point data
        PixelDataType fieldPDT = gmPriors.getPresentationPixelDataType();
        // All three priors must be FLOAT images; any other type is rejected before getPix(true) is
        // cast to float[].
        if (fieldPDT != PixelDataType.FLOAT)
            throw new InvalidImageException("registered prior image does not have expected floating-point data type; re-run registration step");

        fieldPDT = wmPriors.getPresentationPixelDataType();
        if (fieldPDT != PixelDataType.FLOAT)
            throw new InvalidImageException("registered prior image does not have expected floating-point data type; re-run registration step");

        fieldPDT = csfPriors.getPresentationPixelDataType();
        if (fieldPDT != PixelDataType.FLOAT)
            throw new InvalidImageException("registered prior image does not have expected floating-point data type; re-run registration step");

        // The dimensions come from the GM prior alone; createMaskFromPixels then checks the WM and
        // CSF arrays against the GM array length.
        final int numCols = gmPriors.getNCols();
        final int numRows = gmPriors.getNRows();
        final int numSlices = gmPriors.getNSlices();

        return createMaskFromPixels((float[])gmPriors.getPix(true),
                                    (float[])wmPriors.getPix(true),
                                    (float[])csfPriors.getPix(true),
                                    numCols,
                                    numRows,
                                    numSlices,
                                    strict);

    } // createMaskFromPriors method

    /**
     * Creates a {@link com.velsavia.apps.mask.MaskBitSet} from the three prior images' pixels.
     *
     * @param gmPriors       the GM prior image.
     * @param wmPriors       the WM prior image.
     * @param csfPriors      the CSF prior image.
     * @param numCols        the number of pixels in each row.
     * @param numRows        the number of pixels in each column.
     * @param numSlices      the number of slices.
     * @param strict         if true, then the prior probabilities must have a higher value
     *                       for the pixels to be included in the mask.
     * @return the MaskBitSet object recording which pixels are in the brain.
     * @throws com.velsavia.util.InvalidArgumentException if one of of the arguments is incorrect.
     */
    public static MaskBitSet createMaskFromPixels(final float[] gmPriors,
                                                  final float[] wmPriors,
                                                  final float[] csfPriors,
                                                  final int numCols,
                                                  final int numRows,
                                                  final int numSlices,
                                                  final boolean strict)
    throws InvalidArgumentException
    {
        final int imageSize = gmPriors.length;
        // The GM array must hold exactly numCols*numRows*numSlices values, and the WM and CSF
        // arrays must be the same length as the GM array.
        if (imageSize != (numCols * numRows * numSlices))
            throw new InvalidArgumentException("unexpected number of pixels in GM prior image: expected " + numCols * numRows * numSlices + "; got " + imageSize);
        if (wmPriors.length != gmPriors.length)
            throw new InvalidArgumentException("unexpected number of pixels in WM prior image: expected " + gmPriors.length + "; got " + wmPriors.length);
        if (csfPriors.length != gmPriors.length)
            throw new InvalidArgumentException("unexpected number of pixels in CSF prior image: expected " + gmPriors.length + "; got " + csfPriors.length);

        BitSet brainBS = new BitSet(imageSize);
        // A pixel is in the mask when GM+WM+CSF is at least the threshold; the boundary value is
        // included. For example, 0.4 + 0.3 + 0.1 = 0.8 passes the normal 0.5 threshold but fails
        // the strict 0.95 threshold.
        if (strict)
        {
            for (int i = 0; i < imageSize; i++)
                if (gmPriors[i] + wmPriors[i] + csfPriors[i] >= strictMaskThreshold)
                    brainBS.set(i);
        }
        else
        {
            for (int i = 0; i < imageSize; i++)
                if (gmPriors[i] + wmPriors[i] + csfPriors[i] >= maskThreshold)
                    brainBS.set(i);
        }

        // The mask keeps the dimensions given by the caller. Pixel i is in the mask when bit i is
        // set.
        return new MaskBitSet(brainBS, numCols, numRows, numSlices);
    } // createMaskFromPixels() method

    /**
     * Add some audit information to an image (relevant provenance information).
     * @param image  the image to add info to.
     */
    private void addAuditInfo(final WritableImage image)
    {
        // ignore exceptions thrown here
        try
        {
            image.appendAuditInfo("Vendor", "Example_Vendor_Inc");
            image.appendAuditInfo("Class that created this image", this.getClass().getName());
            image.appendAuditInfo("Build version", Build.getVersion());
            // t1FileNames is complete here, because the constructor fills it before the input
            // images are closed and throws if any T1 image is missing.
            image.appendAuditInfo("Input T1-weighted images", String.join(";", this.t1FileNames));
            // FLAIR names are added only when FLAIR images were supplied, so flairFileNames
            // entries are joined only in that case.
            if (this.flairImages != null)
                 image.appendAuditInfo("Input FLAIR images", String.join(";", this.flairFileNames));
            if (this.templateImage != null)
                image.appendAuditInfo("Template image", this.templateImage.getSuggestedFileName());
            image.appendAuditInfo("Affine registration of template uses Mutual Information cost function", Boolean.toString(this.useMutualInfo));
            image.appendAuditInfo("Extra regularisation", Boolean.toString(this.extraRegularisation));
            image.appendAuditInfo("MRF strength", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.mrfStrength));
            image.appendAuditInfo("Lesion segmentation type", this.lesionSegmentationType.name());
            image.appendAuditInfo("Lesion probability threshold", LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.lesionThreshold));
            if (this.regionStatsFileName != null)
                image.appendAuditInfo("Region stats file name", this.regionStatsFileName);
        }
        catch (IOException e)
        {
            // ignore
        }
    } // addAuditInfo



} // BrainAtrophyWorker class
