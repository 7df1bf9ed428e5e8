package com.velsavia.apps.brain;

import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.diffeoregister.Diffeomorphism;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.ScaleCalculator;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.Histogram;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.image.template.TemplateImages;
import com.velsavia.image.template.WeightingType;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A deformable model brain finder.
 * <p>
 * A brain template image is registered (affine, then diffeomorphically) to the image being processed. The resulting
 * transformations are used to place the tessellated sphere model, and the registered grey matter, white matter and
 * CSF tissue class images are used to estimate the tissue intensities.
 */
public class BrainFinder3 extends BrainFinderWorker
{
    // -------------------------
    //      Constants
    // -------------------------

    /**
     * The probability threshold used to classify voxels as belonging to a tissue class.
     */
    static final float HALF_THRESHOLD = 0.5f;

    /**
     * The no. of histogram bins passed to the superclass.
     */
    static final int HISTOGRAM_BINS = 250;

    /**
     * A level of precision for the linear registration routine.
     */
    private final static float REGISTRATION_TOLERANCE = 0.005f;

    /**
     * The neighbourhood size used in diffeomorphic registration.
     */
    private final static int NEIGHBOURHOOD_SIZE = 32;

    /**
     * The no. of levels used in diffeomorphic registration.
     */
    private final static int LEVEL_COUNT = 2;

    /**
     * The maximum number of steps to use for diffeomorphic registration.
     */
    private final static int MAX_STEPS = 150;

    /**
     * The regularisation weight to use in diffeomorphic registration.
     */
    private final static double REGULARISATION_WEIGHT = 0.1;

    /**
     * The first smoothing parameter used in diffeomorphic registration.
     */
    private final static double SMOOTHING_SIGMA_X = 5.0;

    /**
     * The second smoothing parameter used in diffeomorphic registration.
     */
    private final static double SMOOTHING_SIGMA_Y = 5.0;

    /**
     * The smoothing scale.
     */
    private final static double SMOOTHING_SCALE = 0.1;


    // -------------------------------------
    // BrainFinder3 specific member variables
    // -------------------------------------

    /**
     * The type of registration template to use.
     */
    private final WeightingType template;

    // mean values for grey matter, white matter and CSF
    private final float[] tissueMeans = new float[3]; // mean tissue intensities

    // standard deviations for grey matter, white matter and CSF
    private final float[] tissueSDs = new float[3];

    /*
     * The position of the grey matter peak in the histogram
     */
    private float gmPeakPosition;

    // the maximum allowed brain parenchyma intensity
    private float maxBrainIntensity;

    /**
     * The set of voxels that have a low tissue probability and an intensity above the maximum allowed brain
     * parenchyma intensity.
     */
    private BitSet excludedVoxels;

    /**
     * Create a BrainFinder object.
     *
     * @param image                    an image to be processed.
     * @param bmpFile                  an output file, or <code>null</code>.
     * @param fitTissues               True if we want to fit the sphere to the image.
     * @param template                 the type of registration template to use.
     * @param doBiasCorrect            if true, then a bias field correction is made.
     * @param isStandalone             True if being run as a standalone application.
     * @exception AlreadyProcessedException if the <code>image</code> has already been processed.
     * @exception InvalidArgumentException if there is an error with an argument.
     * @exception InvalidImageException if the pixels of the image cannot be read.
     */
    BrainFinder3(final ReadableImage image, final File bmpFile, boolean fitTissues, WeightingType template,
                 boolean doBiasCorrect, boolean isStandalone)
            throws AlreadyProcessedException, InvalidArgumentException, InvalidImageException
    {
        // Runs with no frame, viewer or monitor worker, and always single-threaded.
        this(null, null, null, image, bmpFile,
             fitTissues,
             template,
             doBiasCorrect,
             false, // doMultiThreaded
             isStandalone);
    }

    /**
     * Create a BrainFinder object.
     *
     * @param frame image organiser frame that launched this process, if any.
     * @param image                    an image to be processed.
     * @param bmpFile                  an output file, or <code>null</code>.
     * @param fitTissues               True if we want to fit the sphere to the image.
     * @param template                 the type of registration template to use.
     * @param doBiasCorrect            if true, then a bias field correction is made.
     * @exception AlreadyProcessedException if the <code>image</code> has already been processed.
     * @exception InvalidArgumentException if there is an error with an argument.
     * @exception InvalidImageException if the pixels of the image cannot be read.
     */
    BrainFinder3(final ImageOrganiserFrame frame,
                 final ReadableImage image,
                 final File bmpFile,
                 boolean fitTissues,
                 WeightingType template,
                 boolean doBiasCorrect)
            throws AlreadyProcessedException, InvalidArgumentException, InvalidImageException
    {
        this(frame, null, null, image,
             bmpFile,
             fitTissues,
             template,
             doBiasCorrect,
             false,
             false);
    }

    /**
     * Create a BrainFinder object.
     *
     * @param frame image organiser frame that launched this process, if any.
     * @param viewer creating image viewer
     * @param image   an image to be processed.
     * @param fitTissues               True if we want to fit the sphere to the image.
     * @param template                 the type of registration template to use.
     * @param doBiasCorrect            if true, then a bias field correction is made.
     * @exception AlreadyProcessedException if the <code>image</code> has already been processed.
     * @exception InvalidArgumentException if there is an error with an argument.
     * @exception InvalidImageException if the pixels of the image cannot be read.
     */
    BrainFinder3(final ImageOrganiserFrame frame,
                 final ImageViewer viewer,
                 final ReadableImage image,
                 final boolean fitTissues,
                 final WeightingType template,
                 final boolean doBiasCorrect)
            throws AlreadyProcessedException, InvalidArgumentException, InvalidImageException
    {
        this(frame, viewer, null, image, null,
             fitTissues,
             template,
             doBiasCorrect,
             false,
             false);
    }

    /**
     * Create a BrainFinder object.
     *
     * @param worker      a monitor worker that can be used to update progress.
     * @param image       an image to be processed.
     * @param template    the type of registration template to use.
     * @exception AlreadyProcessedException if the <code>image</code> has already been processed.
     * @exception InvalidArgumentException if there is an error with an argument.
     * @exception InvalidImageException if the pixels of the image cannot be read.
     */
    public BrainFinder3(final MonitorWorker worker,
                        final WritableImage image,
                        final WeightingType template)
            throws AlreadyProcessedException, InvalidArgumentException, InvalidImageException
    {
         // The only public constructor always fits tissues, never bias-corrects, and always runs
         // multithreaded. Its only frame-related argument is a monitor worker.
         this(null, null, worker, image, null,
                 true, // fitTissues
                 template,
                 false, // doBiasCorrect
                 true, // doMultiThreaded
                 false);
    }

    /**
     * Our own internal constructor, called by the other constructors.
     *
     * @param frame organiser frame that launched this process, if any.
     * @param viewer image viewer, if any.
     * @param theWorker   a monitor worker that can be used to update progress.
     * @param content     an image to process.
     * @param bmpFile     an output file, or <code>null</code>.
     * @param fitTissues               True if we want to fit the sphere to the image.
     * @param template                 the type of registration template to use.
     * @param doBiasCorrect            if true, then a bias field correction is made.
     * @param doMultiThread            if true then we do fitting in multiple threads.
     * @param isStandAlone             True if being run as a standalone application.
     * @exception AlreadyProcessedException if the content has already been processed.
     * @exception InvalidArgumentException if there is an error with an argument.
     * @exception InvalidImageException if the pixels of the image cannot be read.
     */
    private BrainFinder3(final ImageOrganiserFrame frame,
                         final ImageViewer viewer,
                         final MonitorWorker theWorker,
                         final ReadableImage content,
                         final File bmpFile,
                         final boolean fitTissues,
                         final WeightingType template,
                         final boolean doBiasCorrect,
                         final boolean doMultiThread,
                         final boolean isStandAlone)
            throws AlreadyProcessedException, InvalidArgumentException, InvalidImageException
    {
        // The superclass is given the program name "BrainFinder2", not this class name. It also
        // gets the same probability threshold and bin count as the constants here.
        super(frame,
              viewer,
              "BrainFinder2",
              theWorker,
              content,
              bmpFile,
              fitTissues,
              HALF_THRESHOLD, HISTOGRAM_BINS,
              doBiasCorrect,
              doMultiThread,
              true,
              isStandAlone);

        // This must be set before prepareSphere runs, because it picks the template contrast
        // there. It is also passed unchanged to every evolve task.
        this.template = template;
    }

    /**
     * Prepares the sphere model by registering the template to the image, and sets the intensity
     * parameters from the registered tissue class images.
     *
     * @throws InvalidImageException  if the present image cannot be processed in any way.
     * @throws CancelledException     if cancelled by the user.
     */
    @Override
    @SneakyThrows
    void prepareSphere()
            throws InvalidImageException,
                   CancelledException
    {
        // Any RegisterException from the registration steps is turned into an
        // InvalidImageException at the end. A CancelledException passes straight through to the
        // caller.
        try
        {
            // update elasticity value with the 2nd percentile intensity
            Histogram h = null;
            try
            {
                // The histogram is built from pixels this worker already holds. A failure here is
                // therefore rethrown as InternalError, not reported as an invalid input image.
                h = new Histogram(this.pixels, this.pixelType);
            }
            catch (InvalidImageException e)
            {
                throw new InternalError(e.getMessage(), e);
            }
            // The 2nd percentile intensity becomes the elasticity. It is also the lower end of the
            // smoothing weight worked out further down.
            this.elasticity = (float)h.getCumulativeIntensity(0.02f, false);

            // Indices 0, 1 and 2 hold the grey matter, white matter and CSF images, in that order.
            // Despite the name, all three classes live here. tissueMeans and tissueSDs use the
            // same order.
            final ReadableImage[] t1RegisteredGM = new ReadableImage[3];
            // The mesh starts in template space. Its vertices are mapped into image space below,
            // using the same transforms that register the template.
            this.sphere = TemplateImages.loadIccMesh().tessellate();
            int nVertices = this.sphere.getVertexCount();

            // load the template image with the required weighting
            WritableImage templateImage = TemplateImages.loadByContrast(this.template);
            // This is assigned only when the affine registration ends normally. Every other
            // outcome throws, so it is always set before the vertices are transformed.
            AffineTransform3D v3dTrans;
            final String templateName = "template";
            WritableImage affineRegisteredTemplate = null;
            ReadableImage vectorFields = null;

            if (verbose)
                System.out.print("BrainFinder2: affine registering " + templateName + " image ...");
            if (this.imageOrganiser != null)
            {
                this.imageOrganiser.showStatus("affine registering " + templateName);
                // A monitor is created only when this worker owns progress. Each finally block
                // closes it under the same two conditions, so those conditions must stay identical
                // or close() will hit a null monitor.
                if (this.progressOwner == this)
                    this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                                                                                 "Registering to " + templateName + " ...",
                                                                                 "Brain Finder");
            }

            // affine register the template image to the brain image.
            try
            {
                // The scale between the content and the template seeds the affine search as a
                // uniform scale.
                float s = ScaleCalculator.calculateScale(this.image, templateImage);
                TransformParams transformParams = new TransformParams("A");
                transformParams.setUniformScale(s);
                // The content is the fixed reference and the template is moved. The resulting
                // transform therefore maps template space into the content's space.
                final RegisterWorker affineRegisterWorker = new RegisterWorker(this.image, // reference
                                                                         templateImage, // to be registered
                                                                         transformParams,
                                                                         false,
                                                                         false,
                                                                         null, // no mask
                                                                         CostFunction.MUTUAL_INFO,
                                                                         REGISTRATION_TOLERANCE,
                                                                         InterpolationType.LINEAR,
                                                                         true,
                                                                         false,
                                                                         false,
                                                                         null, // no input transform
                                                                         1.0f,
                                                                         false,
                                                                         this.imageOrganiser,
                                                                         this,
                                                                         false);
                affineRegisterWorker.execute();
                // This blocks until the worker finishes. Its exit status decides between keeping
                // the result, cancelling, and failing.
                ExitStatus status = affineRegisterWorker.get();
                if (status == ExitStatus.NORMAL)
                {
                    if (verbose)
                        System.out.println(" done.");
                    v3dTrans = affineRegisterWorker.getTransform();
                    affineRegisteredTemplate = affineRegisterWorker.getRegisteredImage();
                }
                else if (status == ExitStatus.CANCELLED_BY_USER)
                    throw new CancelledException("cancelled");
                else
                    throw new RegisterException("when affine registering to " + templateName +
                                            ": " + affineRegisterWorker.errorMessage);

            }
            catch (InvalidArgumentException | ExecutionException e)
            {
                // Argument and execution failures become RegisterException. That is reported to
                // the caller as an invalid image.
                throw new RegisterException("could not register: " + e.getMessage());
            }
            catch (InterruptedException | CancellationException e)
            {
                throw new CancelledException("cancelled");
            }
            finally
            {
                // This runs on success, cancel and failure alike, so a monitor opened above is
                // never left open.
                if ((this.imageOrganiser != null) && (this.progressOwner == this))
                {
                    this.indeterminateMonitor.close();
                    this.indeterminateMonitor = null;
                }
            }

            templateImage.close();

            // diffeomorphically register to the affine registered image
            if (this.imageOrganiser != null)
            {
                this.imageOrganiser.showStatus("diffeo registering " + templateName);
                // Cancellation is only checked here when there is an organiser frame. Without one,
                // this step starts regardless.
                this.progressOwner.checkCancelled("Diffeo registering ...");
                if (this.progressOwner == this)
                    this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                                                                                 "Registering to " + templateName + " ...",
                                                                                 "Brain Finder");
            }

            try
            {
                // create the nonrigid registration.
                DiffeoRegisterWorker diffeoRegisterWorker =
                    new DiffeoRegisterWorker(this.image, // reference
                                         new ReadableImage[] {affineRegisteredTemplate}, // image to register
                                         false,
                                         CostFunction.NORMALISED_CORRELATION,
                                         null, // no affine transform
                                         false,
                                         null, // no mask
                                         null, // no file
                                         true,
                                         NEIGHBOURHOOD_SIZE,
                                         null,
                                         LEVEL_COUNT,
                                         REGULARISATION_WEIGHT,
                                         SMOOTHING_SIGMA_X,
                                         SMOOTHING_SIGMA_Y,
                                         SMOOTHING_SCALE,
                                         null,
                                         InterpolationType.LINEAR,
                                         false,
                                         null, // no input vector fields
                                         false,
                                         false,
                                         this.imageOrganiser,
                                         this,
                                         false,
                                         null,
                                         false,
                                         false,
                                         false,
                                         com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
                                         MAX_STEPS,
                                         false,
                                         false);
                diffeoRegisterWorker.execute();
                if (verbose)
                    System.out.print("BrainFinder2: diffeomorphically registering " + templateName + " ...");
                ExitStatus status = diffeoRegisterWorker.get();
                if (status == ExitStatus.NORMAL)
                {
                    if (verbose)
                        System.out.println(" done.");
                    vectorFields = diffeoRegisterWorker.getVectorFields();
                }
                else if (status == ExitStatus.CANCELLED_BY_USER)
                    throw new CancelledException("cancelled");
                else
                    throw new RegisterException(templateName + " image: " + diffeoRegisterWorker.errorMessage);
            }
            catch (InvalidArgumentException | ExecutionException e)
            {
                throw new RegisterException("could not diffeomorphically register: " + e.getMessage());
            }
            catch (InterruptedException | CancellationException e)
            {
                throw new CancelledException("cancelled");
            }
            finally
            {
                if ((this.imageOrganiser != null) && (this.progressOwner == this))
                {
                    this.indeterminateMonitor.close();
                    this.indeterminateMonitor = null;
                }
            }

            affineRegisteredTemplate.close();

            // transform the sphere by the affine and non-rigid transformations
            Point3f[] spherePoints = new Point3f[nVertices];
            for (int i = 0; i < nVertices; i++)
                spherePoints[i] = new Point3f();
            this.sphere.getCoordinates(spherePoints);
            // Two diffeomorphisms are read from the vector fields. Only indices 0 and 1 are used
            // below.
            Diffeomorphism[] diffeos = Diffeomorphism.readVectorFields(vectorFields, new int[1], false);
            for (int i = 0; i < nVertices; i++)
            {
                // The affine goes first because the warp was estimated on the already
                // affine-registered template. Each vertex is then integrated in one step through
                // diffeos[1] from time 0 to 0.5, and through diffeos[0] from 0.5 back to 0.
                // Swapping the order or the time limits moves the vertices elsewhere.
                v3dTrans.transform(spherePoints[i]);  // apply linear transformation first
                spherePoints[i] = diffeos[1].integratePoint(0.0f, 0.5f, 1, spherePoints[i]);
                spherePoints[i] = diffeos[0].integratePoint(0.5f, 0.0f, 1, spherePoints[i]);
            }
            // The mesh keeps the fully transformed coordinates. These are the starting surface for
            // the evolve tasks.
            this.sphere.setCoordinates(spherePoints);

            // register the tissue class images using the affine transform and the vector fields
            if (this.imageOrganiser != null)
            {
                this.imageOrganiser.showStatus("registering tissue classes");
                if (this.progressOwner == this)
                    this.indeterminateMonitor = new IndeterminateProgressMonitor(this.imageOrganiser,
                                                                                 "Registering to " + templateName + " ...",
                                                                                 "Brain Finder");
            }
            try
            {
                // Each class image is loaded, then given the same affine transform and warp that
                // were found for the template. No new search is made against the class images.
                for (int c = 0; c < 3; c++)
                {
                    switch (c)
                    {
                        case 0:
                            if (verbose)
                                System.out.print("BrainFinder2: registering GM image ...");
                            t1RegisteredGM[c] = TemplateImages.loadGrey();
                            break;

                        case 1:
                            if (verbose)
                                System.out.print("BrainFinder2: registering WM image ...");
                            t1RegisteredGM[c] = TemplateImages.loadWhite();
                            break;

                        case 2:
                            if (verbose)
                                System.out.print("BrainFinder2: registering CSF image ...");
                            t1RegisteredGM[c] = TemplateImages.loadCsf();
                            break;
                    }

                    if (this.imageOrganiser != null)
                    {
                        // The cancel check repeats before each of the three classes, and only when
                        // there is an organiser frame.
                        this.progressOwner.checkCancelled("Transforming ...");
                    }

                    try
                    {
                        // affine register the image of class c to the content.
                        final RegisterWorker affineRegisterWorker = new RegisterWorker(this.image, // reference
                                                                                 t1RegisteredGM[c], // to be registered
                                                                                 null,
                                                                                 false,
                                                                                 false,
                                                                                 null, // no mask
                                                                                 null, // cost function
                                                                                 REGISTRATION_TOLERANCE,
                                                                                 InterpolationType.LINEAR,
                                                                                 true,
                                                                                 false,
                                                                                 false,
                                                                                 v3dTrans, // transform known
                                                                                 1.0f,
                                                                                 false,
                                                                                 this.imageOrganiser,
                                                                                 this,
                                                                                 false);
                        affineRegisterWorker.execute();
                        ExitStatus status = affineRegisterWorker.get();
                        if (status == ExitStatus.NORMAL)
                        {
                            ReadableImage loaded = t1RegisteredGM[c];
                            t1RegisteredGM[c] = affineRegisterWorker.getRegisteredImage();
                            loaded.close();
                        }
                        else if (status == ExitStatus.CANCELLED_BY_USER)
                            throw new CancelledException("cancelled");
                        else
                            throw new RegisterException("when diffeomorphically registering to " + templateName +
                                                    ": " + affineRegisterWorker.errorMessage);
                    }
                    catch (InvalidArgumentException | ExecutionException e)
                    {
                        throw new RegisterException("could not register: " + e.getMessage());
                    }
                    catch (InterruptedException | CancellationException e)
                    {
                        throw new CancelledException("cancelled");
                    }

                    try
                    {
                        // create the nonrigid registration.
                        DiffeoRegisterWorker diffeoRegisterWorker =
                                new DiffeoRegisterWorker(this.image, // reference
                                                     new ReadableImage[] {t1RegisteredGM[c]}, // image to register
                                                     false,
                                                     CostFunction.NORMALISED_CORRELATION,
                                                     null, // no affine transform
                                                     false,
                                                     null, // no mask
                                                     null, // no file
                                                     true,
                                                     NEIGHBOURHOOD_SIZE,
                                                     null,
                                                     LEVEL_COUNT,
                                                     REGULARISATION_WEIGHT,
                                                     SMOOTHING_SIGMA_X,
                                                     SMOOTHING_SIGMA_Y,
                                                     SMOOTHING_SCALE,
                                                     null,
                                                     InterpolationType.LINEAR,
                                                     false,
                                                     vectorFields,
                                                     false,
                                                     false,
                                                     this.imageOrganiser,
                                                     this,
                                                     false,
                                                     null,
                                                     false,
                                                     false,
                                                     false,
                                                     com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
                                                     MAX_STEPS,
                                                     false,
                                                     false);
                        diffeoRegisterWorker.execute();
                        ExitStatus status = diffeoRegisterWorker.get();
                        if (status == ExitStatus.NORMAL)
                        {
                            if (verbose)
                                System.out.println(" done.");
                            // From here on, index c holds a class probability image registered
                            // onto the content. Its pixels are indexed with the same voxel index
                            // as the content below.
                            ReadableImage affineRegistered = t1RegisteredGM[c];
                            t1RegisteredGM[c] = diffeoRegisterWorker.getRegisteredImage();
                            affineRegistered.close();
                        }
                        else if (status == ExitStatus.CANCELLED_BY_USER)
                            throw new CancelledException("cancelled");
                        else
                            throw new RegisterException(templateName + " image: " + diffeoRegisterWorker.errorMessage);
                    }
                    catch (InvalidArgumentException | ExecutionException e)
                    {
                        throw new RegisterException("could not diffeomorphically register: " + e.getMessage());
                    }
                    catch (InterruptedException | CancellationException e)
                    {
                        throw new CancelledException("cancelled");
                    }
                } // for c
            }
            catch (Throwable e)
            {
                for (ReadableImage im : t1RegisteredGM)
                    if (im != null)
                        im.close();
                throw e;
            }
            finally
            {
                if ((this.imageOrganiser != null) && (this.progressOwner == this))
                {
                    this.indeterminateMonitor.close();
                    this.indeterminateMonitor = null;
                }
            }

            // form non-zero voxels in GM, WM, CSF and Brain probability images
            int totalVoxels = (this.nCols * this.nRows) * this.nSlices;
            float[] gmVoxels = new float[totalVoxels];
            float[] wmVoxels = new float[totalVoxels];
            float[] csfVoxels = new float[totalVoxels];
            float[] brainVoxels = new float[totalVoxels];
            float[] gmPix = (float[])t1RegisteredGM[0].getPix(true);
            float[] wmPix = (float[])t1RegisteredGM[1].getPix(true);
            float[] csfPix = (float[])t1RegisteredGM[2].getPix(true);
            float[] allTissuesPix = new float[totalVoxels];
            // Class intensities are taken from the content's presentation pixels as floats. The
            // exclusion loop further down reads this.pixels instead.
            float[] uncorrectedPix = this.image.getPresentationPixelDataType().getPixelsAsFloat(this.image.getPix(true));
            this.excludedVoxels = new BitSet(totalVoxels);
            // A voxel keeps its intensity in a class array only when that class probability is
            // above 0.5; otherwise the entry stays 0. Brain membership uses the summed probability
            // instead. A voxel with GM 0.3 and WM 0.3 is in neither class but is in the brain,
            // since 0.6 > 0.5.
            for (int i = 0; i < totalVoxels; i++)
            {
                if (gmPix[i] > HALF_THRESHOLD)
                    gmVoxels[i] = uncorrectedPix[i];
                if (wmPix[i] > HALF_THRESHOLD)
                    wmVoxels[i] = uncorrectedPix[i];
                if (csfPix[i] > HALF_THRESHOLD)
                    csfVoxels[i] = uncorrectedPix[i];
                if ((gmPix[i] + wmPix[i] + csfPix[i]) > HALF_THRESHOLD)
                    brainVoxels[i] = uncorrectedPix[i];
                allTissuesPix[i] = gmPix[i] + wmPix[i] + csfPix[i];
            }
            // The class images can be closed once their probabilities are copied. The exclusion
            // step needs only allTissuesPix, which is already filled.
            for (ReadableImage im : t1RegisteredGM)
                im.close();

            // GM, WM, CSF and brain histograms
            Histogram gmHist = new Histogram(gmVoxels, PixelDataType.FLOAT);
            Histogram wmHist = new Histogram(wmVoxels, PixelDataType.FLOAT);
            Histogram csfHist = new Histogram(csfVoxels, PixelDataType.FLOAT);
            Histogram brainHist = new Histogram(brainVoxels, PixelDataType.FLOAT);

            // set the CurvatureParameters
            this.curvatureWeight = (float)brainHist.getMedian(true);
            this.tissueMeans[0] = (float)gmHist.getMean(true);
            this.tissueMeans[1] = (float)wmHist.getMean(true);
            this.tissueMeans[2] = (float)csfHist.getMean(true);
            this.tissueSDs[0] = (float)gmHist.getSD(true);
            this.tissueSDs[1] = (float)wmHist.getSD(true);
            this.tissueSDs[2] = (float)csfHist.getSD(true);

            // update the max. allowed brain parenchyma intensity
            for (int c = 0; c < 3; c++)
            {
                // The intensity cap is the largest mean + 2 SD over the three classes. For
                // example, GM 400 +/- 50 gives 500, WM 600 +/- 40 gives 680, and CSF 200 +/- 100
                // gives 400, so the cap is 680. The field is never reset, so it can only grow if
                // this method runs again.
                if ((this.tissueMeans[c] + 2 * this.tissueSDs[c]) > this.maxBrainIntensity)
                    this.maxBrainIntensity = this.tissueMeans[c] + 2 * this.tissueSDs[c];
            }

            // get the GM peak position
            this.gmPeakPosition = (float)gmHist.getPeakPosition(true);

            // set the initial balance value from the 98th percentile brain intensity
            this.balanceWeight = (float)brainHist.getCumulativeIntensity(0.98f, true);

            // set the smoothing threshold value
            this.smoothingWeight = this.elasticity + 0.1f * (this.balanceWeight - this.elasticity);

            if (verbose)
            {
                System.out.println(getProgName() + ": 2%ile=" + this.elasticity +
                                   "; max%ile=" + this.balanceWeight +
                                   "; threshold=" + this.smoothingWeight);
                System.out.println(getProgName() + ": GM=" + this.tissueMeans[0] + " +/- " + this.tissueSDs[0]);
                System.out.println(getProgName() + ": WM=" + this.tissueMeans[1] + " +/- " + this.tissueSDs[1]);
                System.out.println(getProgName() + ": CSF=" + this.tissueMeans[2] + " +/- " + this.tissueSDs[2]);
                System.out.println(getProgName() + ": GM peak position=" + this.gmPeakPosition);
                System.out.println(getProgName() + ": max. allowed brain parenchyma intensity=" + this.maxBrainIntensity);
            }


            // exclude voxels that have low tissue probability and intensity above the max. brain intensity
            for (int i = 0; i < totalVoxels; i++)
            {
                if (allTissuesPix[i] < HALF_THRESHOLD)
                {
                    if (this.pixelType.getDoubleValue(pixels, i) > this.maxBrainIntensity)
                        this.excludedVoxels.set(i);
                }
            }
        }
        catch (RegisterException e)
        {
            // Every registration failure is reported as an invalid image, carrying the
            // registration message.
            throw new InvalidImageException(e.getMessage());
        }
    }

    /**
     * Get the minimum radius at the given index in the sphere.
     *
     * @param index the index.
     * @return half the initial radius.
     */
    @Override
    public float minRadiusAt(final int index)
    {
        // The bound does not depend on the index. Every vertex gets half the initial radius, so a
        // radius of 80 gives 40.
        return this.initialRadius / 2f;
    }

    /**
     * Get the maximum radius at the given index in the sphere.
     *
     * @param index the index.
     * @return 1.5 times the initial radius.
     */
    @Override
    public float maxRadiusAt(final int index)
    {
        // The bound does not depend on the index. Every vertex gets 1.5 times the initial radius,
        // so a radius of 80 gives 120.
        return this.initialRadius * 1.5f;
    }

    /**
     * Create a task for evolving the sphere vertices from <code>start</code> to <code>start + length</code>.
     *
     * @param sphere       the sphere model.
     * @param start        the position of the first element to evolve.
     * @param length       the number of elements to evolve.
     * @param neighbours   the neighbours lookup.
     * @param normals      the normals at each vertex.
     * @param vMeans       the vertex means.
     * @param jitterPoints the jitter points.
     * @return a task instance.
     */
    @Override
    public SphereUpdateThread createEvolveTask(final TessellatedSphere sphere,
                                               final int start,
                                               final int length,
                                               final int[][] neighbours,
                                               final Vector3f[] normals,
                                               final float[] vMeans,
                                               final Point3f[] jitterPoints)
    {
        // The excluded voxel set is null until prepareSphere has run, so tasks must be created
        // after it. All tasks share the same tissue arrays and excluded voxel set.
        return new ProfileCostFunction(this.pixels,
                                       this.pixelType,
                                       this.nCols,
                                       this.nRows,
                                       this.nSlices,
                                       this.pixelWidth,
                                       this.pixelHeight,
                                       this.sliceThickness,
                                       sphere,
                                       neighbours,
                                       normals,
                                       vMeans,
                                       this.smoothingWeight,
                                       this.curvatureWeight,
                                       this.elasticity,
                                       this.minVoxelSize,
                                       this.lMean,
                                       this.meanRadius,
                                       this.curvatureScale,
                                       start,
                                       length,
                                       jitterPoints,
                                       this.tissueMeans,
                                       this.tissueSDs,
                                       this.maxBrainIntensity,
                                       this.gmPeakPosition,
                                       this.excludedVoxels,
                                       this.template);

    } // createEvolveTask()
}
