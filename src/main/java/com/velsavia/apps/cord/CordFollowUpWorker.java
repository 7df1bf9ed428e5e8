package com.velsavia.apps.cord;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.RegisterException;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.filter.PatchSimilarityFilter;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.graph.DataTable;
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
import com.velsavia.math.CardinalSplineFunction;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;
import com.velsavia.util.Twiddler;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.ProgressMonitor;
import javax.xml.parsers.ParserConfigurationException;

import org.jogamp.vecmath.Vector3f;
import org.xml.sax.SAXException;

/**
 * A class to carry out the cord follow-up measurements.
 */
public class CordFollowUpWorker extends MonitorWorker {

    /**
     * The maximum number of shape coefficients used for cord finding before registration.
     */
    static final int MAX_SPLINE_COUNT = 8;
    /**
     * Default pixel size if not set.
     */
    private static final float DEFAULT_PIXEL_SIZE = 1.0f;
    private static final double SCALE_FACTOR = 4.0;
    static final double FILTER_SIGMA = 16.0;
    private static final float DEFAULT_RADIUS_MM = 30.0f;
    /**
     * The squared radius, in mm, of the circular registration mask around the image centre.
     */
    private static final float MASK_RADIUS_SQUARED = 30.0f * 30.0f;
    /**
     * The maximum translation in the z direction before the registration is aborted.
     */
    private static final float MAX_Z_SHIFT = 5.0f;
    /**
     * Controls how many cubic splines control the rotation of the cord during spline registration.
     */
    private static final float ROTATION_DIVISOR = 20.0f;
    /**
     * Brent minimiser function tolerance.
     */
    private static final float CONVERGENCE_TOLERANCE = 1.0e-3f;
    /**
     * Brent minimiser maximum iterations.
     */
    private static final int MAX_ITERATIONS = 10000;
    /**
     * Suffix added to the output cord ROI file names.
     */
    static final String CORD_SUFFIX = "_cord";
    private final static String REPORT_TITLE = "Cord Follow-Up";
    /**
     * Index used to process the first image in the array.
     */
    private static final int FORWARD_INDEX = 0;
    /**
     * Index used to process the second image in the array.
     */
    private static final int REVERSE_INDEX = 1;
    /**
     * Controls how many cubic splines control the in-plane position of the cord during spline registration.
     */
    private static final float TRANSLATION_DIVISOR = 5.0f;
    /**
     * The two images to process, one per time point.
     */
    private final ReadableImage[] images = new ReadableImage[2];
    /**
     * The names of the input files.
     */
    private final String[] fileNames = new String[2];
    /**
     * InfoLists for the input images (null if no info to store).
     */
    private final InfoList[] infoLists = new InfoList[2];
    /**
     * The image dimensions.
     */
    private int nCols, nRows, nSlices;
    /**
     * The original pixel X size for the input images.
     */
    private final float pixelWidth;
    /**
     * The original pixel height for the input images.
     */
    private final float pixelHeight;
    /**
     * The original pixel depth for the input images.
     */
    private final float pixelDepth;
    /**
     * The nominal radius of the cord, in mm.
     */
    private final float nominalRadius;
    /**
     * Whether the cord is hypointense to CSF
     */
    private final boolean cordHypointense;
    /**
     * The (maximum) number of cross-section shape coefficients to fit.
     */
    protected final int shapeCoefficients;
    /**
     * The longitudinal order.
     */
    protected int longitudinalOrder;
    /**
     * Whether to do the initial search during preliminary cord-finding.
     */
    private final boolean initialSearch;
    /**
     * Whether to skip the spline registration steps.
     */
    private final boolean skipSplineRegistration;
    /**
     * Whether to write the half-way aligned images for both the forwards and reverse registrations.
     */
    private final boolean writeAllDirections;
    /**
     * Whether to write the registration transforms to an XML file.
     */
    private final boolean writeTransforms;
    /**
     * Whether to read the registration transforms from an XML file.
     */
    private final boolean readTransforms;
    /**
     * A data structure containing all the transforms.
     */
    private final TransformsFile transforms;
    /**
     * The file for storing the transforms in XML format.
     */
    private final File transformFile;
    /**
     * The progress monitor frame, or null if no GUI is required, e.g. on the command-line.
     */
    private final ImageOrganiserFrame progressFrame;
    /**
     * Whether to write the results to a PDF report.
     */
    private boolean writePdfReport;
    /**
     * Whether verbose messages are written to stdout.
     */
    private final boolean verbose;

    /**
     * Construct a <code>CordFollowUpWorker</code> object.
     *
     * @param progressFrame           the progress frame to be used, or <code>null</code> if no progress reporting is required.
     * @param image0                  one of the volume images to register and estimate cord areas for.
     * @param image1                  the second of the volume images to register and estimate cord areas for.
     * @param nominalRadius           the nominal radius of the cord.
     * @param cordHypointense         true if the cord is hypointense to CSF.
     * @param shapeCoefficients       the (maximum) number of coefficients to use in the transaxial shape parameterisation.
     * @param longitudinalOrder       the longitudinal order.
     * @param initialSearch           whether to do the initial search during preliminary cord-finding.
     * @param skipSplineRegistration  whether to skip the spline registration step.
     * @param writeAllDirections      whether to write the half-way aligned images and cord ROIs for both the forwards and reverse registrations.
     * @param writeTransforms         whether to write the registration transforms to a file.
     * @param readTransforms          whether to read the registration transforms from a file.
     * @param transformFile           the transform file, in XML format.
     * @param writePdfReport          whether to write a PDF report of the results.
     * @param verbose                 whether verbose messages are written to stdout.
     * @throws InvalidArgumentException if the transforms file cannot be read,
     *                                  or if transforms are to be both read and written.
     */
    CordFollowUpWorker(final CordFollowUpFrame progressFrame,
                       final ReadableImage image0,
                       final ReadableImage image1,
                       final float nominalRadius,
                       final boolean cordHypointense,
                       final int shapeCoefficients,
                       final int longitudinalOrder,
                       final boolean initialSearch,
                       final boolean skipSplineRegistration,
                       final boolean writeAllDirections,
                       final boolean writeTransforms,
                       final boolean readTransforms,
                       File transformFile,
                       final boolean writePdfReport,
                       final boolean verbose)
            throws InvalidArgumentException {
        super(progressFrame, "CordFU");

        this.images[FORWARD_INDEX] = image0;
        this.images[REVERSE_INDEX] = image1;
        // Dimensions and pixel sizes are taken from the first image only.
        this.nCols = this.images[0].getNCols();
        this.nRows = this.images[0].getNRows();
        this.nSlices = this.images[0].getNSlices();
        float pixW;
        try {
            // A missing pixel size falls back to 1 mm.
            pixW = image0.getPixelXSize();
        } catch (ParameterNotSetException e) {
            pixW = DEFAULT_PIXEL_SIZE;
        }
        this.pixelWidth = pixW;
        float pixH;
        try {
            pixH = image0.getPixelYSize();
        } catch (ParameterNotSetException e) {
            pixH = DEFAULT_PIXEL_SIZE;
        }
        this.pixelHeight = pixH;
        float pixD;
        try {
            pixD = image0.getPixelZSize();
        } catch (ParameterNotSetException e) {
            pixD = DEFAULT_PIXEL_SIZE;
        }
        this.pixelDepth = pixD;
        this.nominalRadius = nominalRadius;
        this.cordHypointense = cordHypointense;
        this.shapeCoefficients = shapeCoefficients;
        this.longitudinalOrder = longitudinalOrder;
        this.initialSearch = initialSearch;
        this.skipSplineRegistration = skipSplineRegistration;
        this.writeAllDirections = writeAllDirections;
        this.progressFrame = progressFrame;
        // Reading and writing transforms are mutually exclusive.
        if (writeTransforms && readTransforms) {
            throw new InvalidArgumentException("cannot both write and read transforms");
        }

        this.writeTransforms = writeTransforms;
        this.readTransforms = readTransforms;
        // A transform file name without .xml gets the extension added; a null file stays null.
        if (transformFile != null && !transformFile.getPath().toLowerCase().endsWith(".xml")) {
            transformFile = new File(ImageName.addExtension(transformFile, "xml"));
        }
        // The transforms structure exists only when reading or writing. In read mode an unreadable
        // file makes construction fail.
        if (writeTransforms) {
            this.transforms = new TransformsFile();
        } else if (readTransforms) {
            try {
                this.transforms = new TransformsFile(transformFile);
            } catch (IOException | ParserConfigurationException | SAXException | ParseException e) {
                throw new InvalidArgumentException("could not read transforms: " + e.getMessage(), e);
            }
        } else {
            this.transforms = null;
        }
        this.transformFile = transformFile; // OK if null
        this.writePdfReport = writePdfReport;
        this.verbose = verbose;
    }

    /**
     * The working method for the <code>Worker</code> class.
     *
     * @return the exit status of the worker.
     * @see #done
     */
    @Override
    public ExitStatus doInBackground() {
        // Preliminary cord finding uses at most 8 shape coefficients: a request for 12 gives 8,
        // and 5 gives 5. Cord finding on the aligned images later uses the full count.
        final int minSplineCount = Math.min(CordFollowUpWorker.MAX_SPLINE_COUNT, this.shapeCoefficients);

        try {
            ReadableImage[] filteredImages = new ReadableImage[2];   // copies of this.images, for cord finding, filtered
            WritableImage[] straightenedImages = new WritableImage[2]; // copies of this.images, straightened
            for (int imageIndex = 0; imageIndex < 2; imageIndex++) {
                fileNames[imageIndex] = this.images[imageIndex].getSuggestedFileName();
                // Info lists are captured now so they can be attached to the output images.
                if (this.images[imageIndex] instanceof InfoStorer) {
                    infoLists[imageIndex] = ((InfoStorer) this.images[imageIndex]).getInfoList();
                }

                ROI[] rois = null;
                // Without stored transforms, each image needs a marker ROI file named after the
                // image with a .roi extension. If it is absent, the run stops with ROI_ERROR.
                if (!readTransforms) {
                    String indexRoiFileName = ImageName.addExtension(fileNames[imageIndex], ".roi");
                    if (!(new File(indexRoiFileName)).exists()) {
                        throw new ROIException("marker ROI file " + indexRoiFileName + " does not exist");
                    }

                    if (verbose) {
                        System.out.println(this.getProgName() + ": pre-processing " + fileNames[imageIndex]);
                    }
                    if (progressFrame != null) {
                        progressFrame.showStatus("preliminary cord finding ...");
                    }

                    // This first pass runs on the unfiltered image; its ROIs are used only to
                    // estimate the noise around the cord.
                    ROI[] initialRois = CordFollowUpWorker.findCordRois(this.images[imageIndex],
                            indexRoiFileName,
                            this.nominalRadius,
                            this.cordHypointense,
                            minSplineCount,
                            this.longitudinalOrder,
                            this.initialSearch,
                            false,
                            this,
                            this.progressFrame);
                    if (progressFrame != null) {
                        progressFrame.showStatus("creating CSF annulus ...");
                    }
                    float noise;
                    try {
                        if (progressFrame != null) {
                            indeterminateMonitor =
                                    new IndeterminateProgressMonitor(progressFrame,
                                            this.getProgName() + ": estimating noise ...",
                                            "Noise estimation");
                            progressFrame.showStatus("noiseEstimation ...");
                        }
                        // The dilated ROIs lie outside the cord ROIs, and the noise is measured in
                        // the ring between them.
                        ROI[] annuli = CordFollowUpWorker.dilateRois(initialRois);
                        noise = CordFollowUpWorker.computeNoise(this.images[imageIndex],
                                initialRois,
                                annuli,
                                this.pixelWidth,
                                this.pixelHeight);
                    } finally {
                        // The indeterminate monitor is created only with a GUI, so it is closed
                        // only then.
                        if (progressFrame != null) {
                            indeterminateMonitor.close();
                            indeterminateMonitor = null;
                        }
                    }
                    if (verbose) {
                        System.out.println(this.getProgName() + ": noise value for image " +
                                Integer.toString(imageIndex + 1) +
                                "=" +
                                LocaleIndependentFormats.FOUR_DP_FORMAT.format(noise));
                        System.out.print(this.getProgName() + ": ");
                    }

                    if (progressFrame != null) {
                        monitor = new ProgressMonitor(progressFrame,
                                this.getProgName() + ": noise reduction",
                                "",
                                0,
                                1);
                        progressFrame.showStatus("filtering ...");
                    }
                    // The noise estimate sets the filter strength. The filtered copy feeds cord
                    // finding, registration and area measurement. The images written out are made
                    // from the unfiltered data.
                    filteredImages[imageIndex] = PatchSimilarityFilter.newInstance(this.images[imageIndex], (Float) null, Float.valueOf(noise * 1.0f), true).filter(this.images[imageIndex], this, verbose);

                    if (verbose) {
                        System.out.println(this.getProgName() + ": straightening cord.");
                    }
                    if (progressFrame != null) {
                        progressFrame.showStatus("straightening cord ...");
                    }
                    // This second pass runs on the filtered image, starting from the same marker
                    // ROIs. Its ROIs straighten both the filtered and the unfiltered image.
                    rois = CordFollowUpWorker.findCordRois(filteredImages[imageIndex],
                            indexRoiFileName,
                            this.nominalRadius,
                            this.cordHypointense,
                            minSplineCount,
                            this.longitudinalOrder,
                            false,  // don't do initial search again
                            false,
                            this,
                            this.progressFrame);

                    // Storing these ROIs lets a later read-mode run straighten the images without
                    // cord finding.
                    if (writeTransforms) {
                        this.transforms.setRois(imageIndex, rois);
                    }

                    CordFinder2 cordFinder2 = new CordFinder2(progressFrame,
                            filteredImages[imageIndex],
                            Arrays.asList(rois),
                            true,
                            true,
                            false,
                            true,
                            false,
                            false,
                            false,
                            this,
                            false);
                    cordFinder2.execute();

                    // Any failure or interruption of the straightener ends the whole run with that
                    // status.
                    try {
                        ExitStatus status = cordFinder2.get();
                        if (status != ExitStatus.NORMAL) {
                            errorMessage = cordFinder2.errorMessage;
                            return status;
                        }
                    } catch (InterruptedException e) {
                        errorMessage = "cancelled";
                        return ExitStatus.CANCELLED_BY_USER;
                    } catch (ExecutionException e) {
                        errorMessage = e.getMessage();
                        return ExitStatus.NON_SPECIFIC_ERROR;
                    }

                    // From here on, filteredImages holds the straightened filtered image.
                    filteredImages[imageIndex] = cordFinder2.getStraightenedImage();
                } else {
                    // In read mode the ROIs come from the transforms file and filteredImages stays
                    // null. registerHalfWay does not use those volumes when transforms are read.
                    rois = this.transforms.getRois(imageIndex);
                }

                // The unfiltered image is straightened with the same ROIs, so it matches the
                // straightened filtered image slice for slice.
                CordFinder2 cordFinder2 = new CordFinder2(progressFrame,
                        this.images[imageIndex],
                        Arrays.asList(rois),
                        true,
                        true,
                        false,
                        true,
                        false,
                        false,
                        false,
                        this,
                        false);
                cordFinder2.execute();

                try {
                    ExitStatus status = cordFinder2.get();
                    if (status != ExitStatus.NORMAL) {
                        errorMessage = cordFinder2.errorMessage;
                        return status;
                    }
                } catch (InterruptedException e) {
                    errorMessage = "cancelled";
                    return ExitStatus.CANCELLED_BY_USER;
                } catch (ExecutionException e) {
                    errorMessage = e.getMessage();
                    return ExitStatus.NON_SPECIFIC_ERROR;
                }
                straightenedImages[imageIndex] = cordFinder2.getStraightenedImage();
            }

            float[] cordAreaPctChanges = new float[2];
            float[] meanCsaIn = new float[2];  // mean cross-sectional areas at each time point
            DataTable areaTable = null;      // table containing area information, to write into report

            // In read mode only the forward direction runs (maxDirection 0). Otherwise both
            // directions run and their results are averaged.
            int maxDirection = 1;
            if (readTransforms) {
                maxDirection = FORWARD_INDEX;
            }

            for (int direction = FORWARD_INDEX; direction <= maxDirection; direction++) {
                if (verbose) {
                    if (readTransforms) {
                        System.out.println(this.getProgName() + ": applying transforms.");
                    } else {
                        System.out.println(this.getProgName() +
                                ": assessing " +
                                (direction == FORWARD_INDEX ? "forward" : "reverse") +
                                " direction.");
                    }
                }

                // first do the half-way registration:
                ReadableImage[] filteredImagesDir = new ReadableImage[2];
                WritableImage[] straightenedImagesDir = new WritableImage[2];
                // The reverse direction swaps the pair, so index 0 holds time point 2.
                // getImageIndex maps positions back to the original order.
                if (direction == FORWARD_INDEX) {
                    filteredImagesDir[0] = filteredImages[0];
                    filteredImagesDir[1] = filteredImages[1];
                    straightenedImagesDir[0] = straightenedImages[0];
                    straightenedImagesDir[1] = straightenedImages[1];
                } else { // reverse direction
                    filteredImagesDir[0] = filteredImages[1];
                    filteredImagesDir[1] = filteredImages[0];
                    straightenedImagesDir[0] = straightenedImages[1];
                    straightenedImagesDir[1] = straightenedImages[0];
                }
                // This call also replaces the entries of straightenedImagesDir with their half-way
                // aligned versions. It returns null in read mode.
                WritableImage halfWayAlignedImages[] =
                        CordFollowUpWorker.registerHalfWay(filteredImagesDir,
                                straightenedImagesDir,
                                this.pixelWidth,
                                this.pixelHeight,
                                writeTransforms,
                                readTransforms,
                                transforms,
                                this,
                                verbose);

                // The slice count is taken from the images after registration, because the loops
                // below index them. In read mode the returned array is null.
                if (readTransforms) {
                    this.nSlices = straightenedImagesDir[0].getNSlices();
                } else {
                    this.nSlices = halfWayAlignedImages[0].getNSlices();
                }

                try {
                    float[][] alignedPixels0 = new float[this.nSlices][]; // image data pixels for alignedImage0, as floats, per slice
                    float[][] alignedPixels1 = new float[this.nSlices][]; // image data pixels for alignedImage1, as floats, per slice

                    // Float copies are taken per slice before spline registration. The spline cost
                    // function and the overlap search both work on these copies.
                    if (readTransforms) {
                        PixelDataType pdt0 = straightenedImagesDir[0].getPresentationPixelDataType();
                        PixelDataType pdt1 = straightenedImagesDir[1].getPresentationPixelDataType();
                        for (int slice = 0; slice < this.nSlices; slice++) {
                            alignedPixels0[slice] = pdt0.getPixelsAsFloat(straightenedImagesDir[0].getSlice(slice));
                            alignedPixels1[slice] = pdt1.getPixelsAsFloat(straightenedImagesDir[1].getSlice(slice));
                        }
                    } else {
                        PixelDataType pdt0 = halfWayAlignedImages[0].getPresentationPixelDataType();
                        PixelDataType pdt1 = halfWayAlignedImages[1].getPresentationPixelDataType();
                        for (int slice = 0; slice < this.nSlices; slice++) {
                            alignedPixels0[slice] = pdt0.getPixelsAsFloat(halfWayAlignedImages[0].getSlice(slice));
                            alignedPixels1[slice] = pdt1.getPixelsAsFloat(halfWayAlignedImages[1].getSlice(slice));
                        }
                    }

                    // Spline registration is skipped on request or for a single slice. The affine
                    // half-way images are then used as they are.
                    if (!skipSplineRegistration && this.nSlices > 1) {
                        // now do a spline 1-D non-rigid registration along the cord:
                        splineRegister(halfWayAlignedImages,
                                straightenedImagesDir,
                                alignedPixels0,
                                alignedPixels1,
                                nominalRadius,
                                pixelWidth,
                                pixelHeight,
                                pixelDepth,
                                writeTransforms,
                                readTransforms,
                                transforms,
                                getProgName(),
                                this,
                                verbose);
                    }

                    // Images are written for the forward direction, and for the reverse one only
                    // when writeAllDirections is set.
                    if (direction == FORWARD_INDEX || writeAllDirections) {
                        for (int i = 0; i < 2; i++) {
                            String outFileName =
                                    ImageName.addPrefix(getImageName(direction, i),
                                            getPrefix(direction));
                            if (this.infoLists[i] != null) {
                                if (straightenedImagesDir[getImageIndex(direction, i)] instanceof InfoStorer) {
                                    ((InfoStorer) straightenedImagesDir[getImageIndex(direction, i)]).setInfoList(this.infoLists[i]);
                                }
                            }
                            // The output name follows the original time point, with prefix hw, or
                            // hwFwd / hwRev when both directions are written.
                            straightenedImagesDir[i].write(outFileName);
                            if (progressFrame == null) {
                                System.out.println(this.getProgName() + ": wrote half-way registered image to " + outFileName);
                            }
                        }
                        // A failure to save the transforms is reported but does not stop the run.
                        if (writeTransforms && direction == FORWARD_INDEX) {
                            try {
                                this.transforms.save(transformFile);
                                if (progressFrame == null) {
                                    System.out.println(this.getProgName() + ": transforms written to " + transformFile);
                                }
                            } catch (IOException e) {
                                if (progressFrame == null) {
                                    System.err.println(this.getProgName() + ": ERROR: could not write transforms: " + e.getMessage());
                                } else {
                                    progressFrame.showError("could not write transforms: " + e.getMessage());
                                }
                            }
                        }
                    }

                    // Cord areas are measured only when the registration ran in this call. Read
                    // mode ends after writing the aligned images, with no areas and no report.
                    if (!readTransforms) {
                        // find the slices that are within the overlap region
                        int[] overlap = CordFollowUpWorker.findOverlapSlices(halfWayAlignedImages, this.nSlices, alignedPixels0, alignedPixels1);
                        int sliceStart = overlap[0];
                        int sliceEnd = overlap[1];

                        if (verbose) {
                            System.out.println(getProgName() + ": overlap region covers " + Integer.toString(sliceEnd - sliceStart + 1) + " slices.");
                            System.out.println(getProgName() + ": initialising cord ROIs.");
                        }

                        // combine the aligned images for cord finding
                        WritableImage combinedImage = CordFollowUpWorker.combineImages(halfWayAlignedImages);

                        // Find cords:
                        CordFinder3 cordFinder3 = new CordFinder3(progressFrame,
                                combinedImage,
                                sliceStart,
                                sliceEnd,
                                nominalRadius,
                                cordHypointense,
                                shapeCoefficients,
                                longitudinalOrder,
                                this);
                        // The cord is found on the sum of the two aligned images within the
                        // overlap slices, so both time points share one starting set of ROIs.
                        cordFinder3.execute();

                        try {
                            ExitStatus status = cordFinder3.get();
                            if (status != ExitStatus.NORMAL) {
                                this.errorMessage = cordFinder3.errorMessage;
                                return status;
                            }
                        } catch (InterruptedException e) {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.CANCELLED_BY_USER;
                        } catch (ExecutionException e) {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.INTERNAL_ERROR;
                        }

                        // get output ROIs, which are associated with the combined image
                        List<ROI> useRois = cordFinder3.getOutputROIs();

                        // The refiner starts from the shared ROIs. It yields a mean area and a set
                        // of refined ROIs for each of the two aligned images.
                        CordRefineWorker straightener =
                                new CordRefineWorker(progressFrame,
                                        getProgName(),
                                        halfWayAlignedImages,
                                        useRois,
                                        this.shapeCoefficients,
                                        this.longitudinalOrder,
                                        nominalRadius,
                                        cordHypointense,
                                        this);

                        straightener.execute();
                        try {
                            ExitStatus status = straightener.get();
                            if (status != ExitStatus.NORMAL) {
                                errorMessage = straightener.errorMessage;
                                return status;
                            }
                        } catch (InterruptedException e) {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.CANCELLED_BY_USER;
                        } catch (ExecutionException e) {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.INTERNAL_ERROR;
                        }
                        float[] areasIn = straightener.getMeanAreas();

                        // now set up area information
                        if (direction == FORWARD_INDEX) {
                            // This is the percent change from time point 1 to time point 2,
                            // relative to time point 1. Areas of 80 and 76 sq. mm give -5%. A zero
                            // first area yields an infinite or NaN value from float division, not
                            // an exception.
                            cordAreaPctChanges[direction] = (areasIn[1] - areasIn[0]) * 100.0f / areasIn[0];
                            meanCsaIn[0] += areasIn[0];
                            meanCsaIn[1] += areasIn[1];
                            // The report's area table comes from the forward direction only.
                            areaTable = straightener.buildAreaTable();
                        } else { // reverse direction
                            // The images were swapped for this direction, so areasIn[0] belongs to
                            // time point 2. The sign convention matches the forward case. The sums
                            // are added back in time-point order.
                            cordAreaPctChanges[direction] = (areasIn[0] - areasIn[1]) * 100.0f / areasIn[1];  // NB areas at t=1 are in areasIn[1]
                            meanCsaIn[0] += areasIn[1];
                            meanCsaIn[1] += areasIn[0];
                        }

                        if (direction == FORWARD_INDEX || writeAllDirections) {
                            // write out refined cord ROIs for each time point
                            ROI[][] refinedRois = straightener.getRefinedRois();
                            // ROI file names carry the same prefix as the written images, plus the
                            // _cord suffix and a .roi extension.
                            for (int imageIndex = FORWARD_INDEX; imageIndex <= REVERSE_INDEX; imageIndex++) {
                                String outROIFileName =
                                        ImageName.addExtension(ImageName.addSuffix(ImageName.addPrefix(getImageName(direction, imageIndex), getPrefix(direction)), CordFollowUpWorker.CORD_SUFFIX), "roi");
                                File outROIFile = new File(outROIFileName);
                                try (FileWriter fw = new FileWriter(outROIFile)) {
                                    try {
                                        // Setting POSIX permissions fails on file systems without
                                        // POSIX support, and that failure is ignored.
                                        Files.setPosixFilePermissions(outROIFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                                    } catch (Exception e) {
                                        // don't worry
                                    }
                                    // The geometry comes from the first input image, as read in
                                    // the constructor.
                                    ROI.write(Arrays.asList(refinedRois[imageIndex]),
                                            fw,
                                            this.getProgName(),
                                            null,
                                            this.nCols,
                                            this.nRows,
                                            this.pixelWidth,
                                            this.pixelHeight,
                                            (PixelDataType) null,
                                            (ComplexMode) null);
                                    if (progressFrame == null) {
                                        System.out.println(this.getProgName() + ": wrote straightened cord ROIs to " + outROIFileName);
                                    }
                                } catch (IOException e) {
                                    // A failed ROI write is reported, but the run continues.
                                    if (progressFrame == null) {
                                        System.out.println(this.getProgName() + ": could not write straightened cord ROIs:" + e.getMessage());
                                    }
                                }
                            }
                        }
                    }

                } catch (NotFittedException |
                         InvalidArgumentException e) {
                    this.errorMessage = "registration failed: " + e.getMessage();
                    return ExitStatus.NUMERICAL_ERROR;
                }
            }

            if (!readTransforms) {
                // Each sum holds one value per direction, so halving it averages the forward and
                // reverse estimates.
                meanCsaIn[0] = meanCsaIn[0] / 2.0f;
                meanCsaIn[1] = meanCsaIn[1] / 2.0f;
                List<String> messages = new LinkedList<>();
                messages.add("Mean cord area at time-point 1=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(meanCsaIn[0]) + " sq. mm");
                messages.add("Mean cord area at time-point 2=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(meanCsaIn[1]) + " sq. mm");
                messages.add("Cord volume change (forward)=" +
                        LocaleIndependentFormats.FOUR_DP_FORMAT.format(cordAreaPctChanges[FORWARD_INDEX]) + "%");
                messages.add("Cord volume change (reverse)=" +
                        LocaleIndependentFormats.FOUR_DP_FORMAT.format(cordAreaPctChanges[REVERSE_INDEX]) + "%");
                // The overall figure is the plain mean of the forward and reverse percentages,
                // e.g. -5% and -4% give -4.5%.
                messages.add("Cord volume change=" +
                        LocaleIndependentFormats.FOUR_DP_FORMAT.format((cordAreaPctChanges[FORWARD_INDEX] + cordAreaPctChanges[REVERSE_INDEX]) / 2.0f) +
                        "%");

                ReportGenerator reportGenerator = null;

                try {
                    if (progressFrame == null) {
                        for (String message : messages) {
                            System.out.println(this.getProgName() + ": " + message);
                        }

                        if (writePdfReport) {
                            // On the command line, a PDF is written only when requested. It is
                            // named after the first input file.
                            reportGenerator = new PdfReportGenerator(REPORT_TITLE, new File(ImageName.addExtension(fileNames[FORWARD_INDEX], ".pdf")));
                        }
                    } else {
                        // create PDF or text report generator
                        reportGenerator = ReportGenerator.getInstance(progressFrame,
                                messages,
                                REPORT_TITLE,
                                fileNames[FORWARD_INDEX]);
                        // A null generator from the GUI means the user cancelled the report.
                        if (reportGenerator == null) {
                            progressFrame.showStatus("report generation cancelled");
                        }
                    }
                    // Report problems are only reported; they never change the exit status.
                    if (reportGenerator != null) {
                        this.writeReport(reportGenerator, images, messages, areaTable);
                    }
                } catch (IOException |
                         DocumentException e) {
                    if (progressFrame != null) {
                        progressFrame.showError("could not create report: " + e.getMessage());
                        progressFrame.showStatus("could not create report");
                    } else {
                        System.err.println(this.getProgName() + ": WARNING: problem writing report: " + e.getMessage());
                    }
                } catch (Exception e) {
                    if (progressFrame != null) {
                        progressFrame.showError("could not create report: " + e.getMessage());
                        progressFrame.showStatus("could not create report");
                    } else {
                        System.err.println(this.getProgName() + ": WARNING: problem writing report: " + e.getMessage());
                    }
                    e.printStackTrace();
                }
            }

        } catch (InvalidArgumentException | InvalidImageException | IOException | RegisterException | NotFittedException e) {
            this.errorMessage = "registration failed: " + e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        } catch (ROIException e) {
            this.errorMessage = e.getMessage();
            return ExitStatus.ROI_ERROR;
        } catch (CancelledException e) {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        } finally {
            // close the input images:
            for (ReadableImage image : this.images) {
                try {
                    // Both input images are closed however the run ends, and close errors are
                    // ignored.
                    image.close();
                } catch (InvalidImageException | IOException e) {
                    // don't worry
                }
            }
        }
        return ExitStatus.NORMAL;
    }

    /**
     * Method that is called when the analysis is complete.
     * Tidies up the GUI.
     */
    @Override
    public void done() {
        super.done();

        // finish off the GUI:
        if (progressFrame != null) {
            // A null error message means success. A cancelled worker only shows a status; other
            // errors also open an error dialog.
            if (this.errorMessage == null) {
                progressFrame.showStatus("cord follow-up complete");
            } else if (this.isCancelled()) {
                progressFrame.showStatus("cancelled");
            } else {
                progressFrame.showStatus(this.errorMessage);
                progressFrame.showError(this.errorMessage);
            }
        }
    }

    /**
     * Creates a circular mask around the image centre for use with the registration routines.
     *
     * @param image      the input image
     * @param pixelWidth the pixel width in mm
     * @param pixelRows  the pixel height in mm
     * @return the mask.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    private static MaskBitSet createMask(final ReadableImage image,
                                         final float pixelWidth,
                                         final float pixelRows) throws InvalidImageException {
        final int nCols = image.getNCols();
        final int nRows = image.getNRows();
        final int nSlices = image.getNSlices();
        final MaskBitSet mask = new MaskBitSet(image);
        mask.clear();

        // for a single slice:
        BitSet sliceMask = new BitSet(nCols * nRows);
        for (int row = 0; row < nRows; row++) {
            // Coordinates are taken at pixel centres (+0.5) and converted to mm by ROI.pixPosToMm.
            // pixelRows is the pixel height in mm.
            final double y = ROI.pixPosToMm((float) row + 0.5f, nRows, pixelRows);
            for (int col = 0; col < nCols; col++) {
                final double x = ROI.pixPosToMm((float) col + 0.5f, nCols, pixelWidth);
                // A pixel is in the mask when its centre lies within 30 mm of the coordinate
                // origin. With 0.5 mm pixels that is a disc about 60 pixels in radius.
                sliceMask.set(row * nCols + col,
                        ((x * x) + (y * y)) <= CordFollowUpWorker.MASK_RADIUS_SQUARED);
            }
        }

        // set each slice to this mask:
        for (int slice = 0; slice < nSlices; slice++) {
            // The same in-plane disc is used for every slice, so the mask is a cylinder along z.
            mask.setSliceBits(sliceMask, slice);
        }
        return mask;
    }

    /**
     * Combines all the aligned images into a single float image.
     *
     * @param images the two images.
     * @return the combined image.
     * @throws InvalidImageException if the combined image cannot be created.
     */
    private static WritableImage combineImages(final ReadableImage[] images) throws InvalidImageException, IOException {

        final int nCols = images[0].getNCols();
        final int nRows = images[0].getNRows();
        final int nSlices = images[0].getNSlices();
        final int presentationLength = nCols * nRows * nSlices;
        // The result is a float image with the geometry of the first image, so sums of integer
        // images need not fit the input pixel type.
        WritableImage combinedImage = ImageUtils.getWritableImage(images[0], NIFTIImage.class, nSlices, PixelDataType.FLOAT);

        // calculate pixels of combined image:
        float[] combinedPixels = new float[presentationLength];  // will be initialised to zeroes by the JVM
        for (int i = 0; i < images.length; i++) {
            // Pixel values are summed, not averaged. Each image must have at least as many voxels
            // as the first, because pix is indexed over the first image's length.
            float[] pix = images[i].getPresentationPixelDataType().getPixelsAsFloat(images[i].getPix(true));
            for (int j = 0; j < presentationLength; j++) {
                combinedPixels[j] += pix[j];
            }
        }
        combinedImage.putPix(combinedPixels, true);
        return combinedImage;
    }

    /**
     * Finds the cord ROIs in an image.
     *
     * @param image           the image.
     * @param indexRoiFile    the marker ROI file to use.
     * @param nominalRadius   the nominal radius in mm
     * @param cordHypointense whether the cord is hypointense to CSF.
     * @param splineCount     the number of shape coefficients
     * @param order           the longitudinal order
     * @param initialSearch   whether to do the initial search.
     * @param refine          whether to refine the cord ROIs
     * @param worker          the owning <code>CordFollowUpWorker</code>.
     * @param progressFrame   the GUI progress frame, or null for no GUI.
     * @return an array of cord ROIs.
     * @throws CancelledException       if the user cancels the process.
     * @throws InvalidArgumentException if the cord finding fails.
     */
    private static ROI[] findCordRois(final ReadableImage image,
                                      final String indexRoiFile,
                                      final float nominalRadius,
                                      final boolean cordHypointense,
                                      final int splineCount,
                                      final int order,
                                      final boolean initialSearch,
                                      final boolean refine,
                                      final CordFollowUpWorker worker,
                                      final ImageOrganiserFrame progressFrame)
            throws CancelledException, InvalidArgumentException, IOException {

        // cord-finding:
        try {
            CordFinder3 cordFinder = new CordFinder3(progressFrame,
                    image,
                    indexRoiFile,
                    (Integer) null,
                    (Integer) null,
                    (String) null,
                    nominalRadius,
                    cordHypointense,
                    splineCount,
                    order,
                    initialSearch,
                    refine,
                    worker,
                    false);
            cordFinder.execute();

            try {
                // A non-normal status becomes an InvalidArgumentException carrying the finder's
                // message. Interruption becomes a cancellation, and a failure inside the finder
                // becomes an InternalError.
                ExitStatus status = cordFinder.get();
                if (status != ExitStatus.NORMAL) {
                    throw new InvalidArgumentException(cordFinder.errorMessage);
                }
            } catch (InterruptedException e) {
                throw new CancelledException();
            } catch (ExecutionException e) {
                throw new InternalError(e.getMessage());
            }
            // The returned ROIs belong to the image passed in.
            return cordFinder.getOutputROIs().toArray(new ROI[0]);
        } catch (AlreadyProcessedException e) {
            throw new InternalError(e.getMessage(), e);
        }
    }

    /**
     * Creates a dilated version of each of the supplied ellipse (cord) ROIs, useful for creating annuli.
     *
     * @param rois the supplied cord ROIs.
     * @return the set of dilated ROIs.
     */
    private static ROI[] dilateRois(final ROI[] rois) {
        List<ROI> dilatedRois = new LinkedList<>();
        for (ROI roi : rois) {
            // Each ROI is dilated by 1.0, and every piece from that dilation is dilated by 1.0
            // again. The result can hold more ROIs than the input.
            for (ROI dilatedRoi : roi.dilate(1.0)) {
                dilatedRois.addAll(dilatedRoi.dilate(1.0));
            }
        }
        return dilatedRois.toArray(new ROI[0]);
    }

    /**
     * Estimate the SD of the noise for a volume image, using the supplied cord ROIs.
     *
     * @param image      the image to be estimated.
     * @param rois       the cord ROIs.
     * @param annulusRois a set of ROIs to identify a (mainly) CSF annulus immediately around the cord.
     * @param pixelWidth  pixel width in mm.
     * @param pixelHeight pixel height in mm.
     * @return the estimated noise SD.
     * @throws InvalidImageException if the pixels of the image cannot be read.
     */
    private static float computeNoise(final ReadableImage image,
                                      final ROI[] rois,
                                      final ROI[] annulusRois,
                                      final float pixelWidth,
                                      final float pixelHeight) throws InvalidImageException {
        final PixelDataType presentationPixelDataType = image.getPresentationPixelDataType();
        final int nCols = image.getNCols();
        final int nRows = image.getNRows();
        final int nSlices = image.getNSlices();
        List<ROIStats> roiStats = new LinkedList<ROIStats>();
        for (int slice = 0; slice < nSlices; slice++) {
            ROI cordRoi = null;
            for (ROI roi : rois) {
                // If several non-deleted ROIs share a slice, the last one in the array is used.
                if (!roi.isDeleted() && roi.getSlice() == slice) {
                    cordRoi = roi;
                }
            }
            ROI annulusRoi = null;
            for (ROI roi : annulusRois) {
                if (!roi.isDeleted() && roi.getSlice() == slice) {
                    annulusRoi = roi;
                }
            }
            // Slices without both a cord ROI and an outer ROI are skipped and add nothing to the
            // estimate.
            if (cordRoi != null && annulusRoi != null) {
                // The inner edge is pushed out by the mean pixel size, e.g. 0.5 and 0.7 mm pixels
                // give 0.6. This keeps pixels at the cord boundary out of the annulus. Only the
                // first ROI from the dilation is used.
                final float dilationFactor = (pixelWidth + pixelHeight) / 2.0f;
                final List<ROI> dilatedCordRois = cordRoi.dilate(dilationFactor);
                final ROI dilatedCordRoi = dilatedCordRois.get(0);

                List<ROI> hollowRois = new LinkedList<ROI>();
                hollowRois.add(dilatedCordRoi);
                hollowRois.add(annulusRoi);
                // The hollow ROI covers the ring between the dilated cord outline and the outer
                // outline.
                HollowROI annulus = new HollowROI(hollowRois, ROIState.NORMAL);
                final ROIStats annulusStats = annulus.getStats(image.getSlice(slice),
                        presentationPixelDataType,
                        nCols,
                        nRows,
                        0,
                        pixelWidth,
                        pixelHeight,
                        (ComplexMode) null);
                roiStats.add(annulusStats);
            }
        }
        // Statistics from all contributing slices are pooled into one histogram before trimming.
        final ROIStats cumulativeStats = ROIStats.getCumulativeStats(roiStats, presentationPixelDataType);
        Histogram histo = cumulativeStats.histo;
        double histoMean = histo.getMean();
        double histoSD = histo.getSD();

        // cut histogram off at +/- 2SD
        double upperBound = histoMean + histoSD + histoSD;
        // The bounds are mean ± 2 SD; a mean of 100 with an SD of 10 keeps 80 to 120.
        double lowerBound = histoMean - histoSD - histoSD;
        double binWidth = histo.getBinWidth();
        double histoMin = histo.getHistoMin();
        int nIntervals = histo.getNBins();
        // Bins are tested by their start value and zeroed in place. The returned SD therefore
        // comes from the trimmed histogram.
        for (int i = 0; i < nIntervals; i++) {
            double intervalStart = histoMin + (binWidth * i);
            if (intervalStart < lowerBound || intervalStart > upperBound) {
                histo.setCount(i, 0.0d);
            }
        }
        return (float) histo.getSD();
    }

    /**
     * Registers a pair of images using an affine registration with mutual information cost function.
     * The pair of images should each be the same subject, scanned at different time points.
     *
     * @param volumes         an array of two volumes to be aligned by affine registration.
     * @param otherVolumes    an array of two other volumes to be aligned using the transform from
     *                        the volumes array.  Both sets of images in the array must be the same subject, scanned at different time points.
     * @param pixelWidth      the pixel width in mm.
     * @param pixelHeight     the pixel height in mm.
     * @param writeTransforms whether to write the registration transforms to an XML file.
     * @param readTransforms  whether to read the registration transforms from an XML file.
     * @param transforms      structure for read/write of the registration transforms to an XML file.
     * @param worker          the owning worker, used to check for cancellation.
     * @param verbose         whether verbose messages are written to stdout.
     * @return an array of two volumes after registration to their mean, or null if the transforms are read.
     * @throws CancelledException if the user cancels the process.
     * @throws RegisterException  if the registration failed for some reason.
     * @throws NotFittedException if a fit fails.
     * @throws InvalidArgumentException if a registration is given invalid arguments.
     * @throws InvalidImageException if the pixels of an image cannot be read.
     */
    private static WritableImage[] registerHalfWay(final ReadableImage[] volumes,
                                                   final WritableImage[] otherVolumes,
                                                   final float pixelWidth,
                                                   final float pixelHeight,
                                                   final boolean writeTransforms,
                                                   final boolean readTransforms,
                                                   final TransformsFile transforms,
                                                   final CordFollowUpWorker worker,
                                                   final boolean verbose)
            throws CancelledException,
            RegisterException,
            NotFittedException,
            InvalidArgumentException,
            InvalidImageException {

        WritableImage[] halfWayAlignedImages = null;
        // Starting parameters are all zero or null, so the affine search begins from the
        // unregistered position.
        final TransformParams initialParams =
                new TransformParams(0.0f,
                        0.0f,
                        0.0f,
                        null,
                        null,
                        0.0f,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);

        if (verbose) {
            System.out.print(worker.getProgName() + ": affine registration ...");
        }

        try {
            AffineTransform3D transform;
            if (!readTransforms) {
                // re-align the images using mutual information
                if (worker.progressFrame != null) {
                    worker.indeterminateMonitor =
                            new IndeterminateProgressMonitor(worker.progressFrame,
                                    worker.getProgName() + ": affine registration ...",
                                    "Half-way registration");
                }

                // mask out everything outside a circle around the image centre
                final MaskBitSet maskBitSet = CordFollowUpWorker.createMask(volumes[0], pixelWidth, pixelHeight);
                // Only voxels inside the central disc enter the mutual-information cost.
                RegisterWorker worker0 = new RegisterWorker(volumes[0],
                        volumes[1],
                        initialParams,
                        false,
                        false,
                        maskBitSet,
                        com.velsavia.apps.register.CostFunction.MUTUAL_INFO,
                        CONVERGENCE_TOLERANCE,
                        InterpolationType.LINEAR,
                        true,
                        true,
                        false,
                        (AffineTransform3D) null,
                        1.0f,
                        false,
                        worker.progressFrame,
                        worker,
                        false);

                worker0.execute();
                try {
                    ExitStatus status = worker0.get();
                    if (status != ExitStatus.NORMAL) {
                        throw new RegisterException(worker0.errorMessage);
                    }
                } catch (InterruptedException e) {
                    throw new CancelledException();
                } catch (ExecutionException e) {
                    throw new InternalError(e.getMessage());
                }
                if (verbose) {
                    System.out.println(" done.");
                }
                transform = worker0.getTransform();
                Vector3f translation = new Vector3f();
                transform.get(translation);
                // A z translation of more than 5 mm in either direction aborts the run. The message points to cord
                // centre-line markers that do not correspond between the two time points.
                if (Math.abs(translation.z) > CordFollowUpWorker.MAX_Z_SHIFT) {
                    throw new RegisterException("after affine registration, infeasibly large z-translation (" +
                            LocaleIndependentFormats.TWO_DP_FORMAT.format(translation.z) +
                            " mm); check correspondence of cord centre-line markers");
                }

                // Only the affine transform is stored here. The half-way images are rebuilt from
                // it when the file is read back.
                if (writeTransforms) {
                    transforms.setAffineTransform(transform);
                }

                // retrieve and save the half-way aligned images
                halfWayAlignedImages = worker0.getHalfWayImages();
            } else {
                // In read mode no registration runs, so halfWayAlignedImages stays null. The
                // caller must use otherVolumes instead.
                transform = transforms.getAffineTransform();
                if (verbose) {
                    System.out.println(" done.");
                }
            }

            // If necessary, do affine transformation on the other images:
            if (otherVolumes != null) {
                // The second pair reuses the found or stored transform as the initial transform,
                // with no starting parameters and no mask.
                RegisterWorker worker1 = new RegisterWorker(otherVolumes[0],
                        otherVolumes[1],
                        (TransformParams) null,
                        false,
                        false,
                        (MaskBitSet) null,
                        com.velsavia.apps.register.CostFunction.MUTUAL_INFO,
                        CONVERGENCE_TOLERANCE,
                        InterpolationType.LINEAR,
                        true,
                        true,
                        false,
                        transform,    // the initial transform
                        1.0f,
                        false,
                        worker.progressFrame,
                        worker,
                        false);

                worker1.execute();
                try {
                    ExitStatus status = worker1.get();
                    if (status != ExitStatus.NORMAL) {
                        throw new RegisterException(worker1.errorMessage);
                    }
                } catch (InterruptedException e) {
                    throw new CancelledException();
                } catch (ExecutionException e) {
                    throw new InternalError(e.getMessage());
                }
                WritableImage[] otherHalfWayAlignedImages = worker1.getHalfWayImages();
                // These results replace the caller's array entries in place. The caller's
                // straightened images thereby become their half-way aligned versions.
                otherVolumes[0] = otherHalfWayAlignedImages[0];
                otherVolumes[1] = otherHalfWayAlignedImages[1];
            }

            // Bias correction needs the half-way images, which exist only when the registration
            // ran in this call.
            if (!readTransforms) {
                // do differential bias-field correction:
                try {
                    if (verbose) {
                        System.out.print(worker.getProgName() + ": differential bias correction ...");
                    }
                    if (worker.progressFrame != null) {
                        worker.progressFrame.showStatus("differential bias correction ...");
                    }
                    worker.checkCancelled("Bias correction");

                    WritableImage[] correctedImages = com.velsavia.apps.uniformity.BiasFieldUtils.correctPair(halfWayAlignedImages[0],
                            halfWayAlignedImages[1],
                            true,
                            true,
                            worker);
                    halfWayAlignedImages[0] = correctedImages[0];
                    halfWayAlignedImages[1] = correctedImages[1];
                } finally {
                    if (verbose) {
                        System.out.println(" done.");
                    }
                }
            }
        } finally {
            // The progress monitor is closed whether the steps succeed or throw.
            if (worker.indeterminateMonitor != null) {
                worker.indeterminateMonitor.close();
                worker.indeterminateMonitor = null;
            }
            if (worker.progressFrame != null) {
                worker.progressFrame.showStatus("affine registration complete");
            }
        }
        return halfWayAlignedImages;
    }

    /**
     * Uses the half way registered images to compute a 1D non-linear cubic spline alignment along the cord and normal to it.
     *
     * @param halfWayRegisteredImages   an array of two half-way registered, filtered and straightened volumes, or null if the transforms are read.
     * @param halfWayRealImages         an array of two real volumes, aligned by the affine registration.
     * @param registeredPixels0         the pixels of registered image 0, per slice.
     * @param registeredPixels1         the pixels of registered image 1, per slice.
     * @param nominalRadius             the nominal cord radius in mm
     * @param pixelWidth                the pixel width in mm.
     * @param pixelHeight               the pixel height in mm.
     * @param pixelDepth                the pixel depth in mm.
     * @param writeTransforms           whether to write the registration transforms to an XML file.
     * @param readTransforms            whether to read the registration transforms from an XML file.
     * @param transforms                the transforms.
     * @param progName                  the name of the program to be used to prefix CUI messages.
     * @param worker                    the owning worker, used to check for cancellation.
     * @param verbose                   whether verbose messages are written to stdout.
     * @throws CancelledException if the registration was cancelled by the user.
     */
    private static void splineRegister(final WritableImage[] halfWayRegisteredImages,
                                       final WritableImage[] halfWayRealImages,
                                       final float[][] registeredPixels0,
                                       final float[][] registeredPixels1,
                                       final float nominalRadius,
                                       final float pixelWidth,
                                       final float pixelHeight,
                                       final float pixelDepth,
                                       final boolean writeTransforms,
                                       final boolean readTransforms,
                                       final TransformsFile transforms,
                                       final String progName,
                                       final CordFollowUpWorker worker,
                                       final boolean verbose)
            throws InvalidImageException,
            NotFittedException,
            CancelledException,
            InvalidArgumentException {

        try {
            final int nCols, nRows, nSlices;
            // In read mode halfWayRegisteredImages is null, so the dimensions and the overlap come
            // from the real images.
            if (readTransforms) {
                nCols = halfWayRealImages[0].getNCols();
                nRows = halfWayRealImages[0].getNRows();
                nSlices = halfWayRealImages[0].getNSlices();
            } else {
                nCols = halfWayRegisteredImages[0].getNCols();
                nRows = halfWayRegisteredImages[0].getNRows();
                nSlices = halfWayRegisteredImages[0].getNSlices();
            }

            // find the slices that are within the overlap region:
            int[] overlap;
            if (readTransforms) {
                overlap = CordFollowUpWorker.findOverlapSlices(halfWayRealImages,
                        nSlices,
                        registeredPixels0,
                        registeredPixels1);
            } else {
                overlap = CordFollowUpWorker.findOverlapSlices(halfWayRegisteredImages,
                        nSlices,
                        registeredPixels0,
                        registeredPixels1);
            }
            int sliceStart = overlap[0];
            int sliceEnd = overlap[1];

            // The number of splines to use:
            int minSplineCount = Math.min(sliceEnd - sliceStart, 3);

            // Spline counts scale with the overlap length in mm: one translation spline per 5 mm
            // and one rotation spline per 20 mm, with a floor of minSplineCount + 1.
            // minSplineCount, just above, is the overlap span capped at 3. For example, overlap
            // slices 2 to 41 with 1 mm slices span 39 mm. That gives ceil(39 / 5) = 8 translation
            // splines and max(ceil(39 / 20), 3 + 1) = 4 rotation splines.
            final int xySplineCount = (int) Math.max(Math.ceil((sliceEnd - sliceStart) * pixelDepth / TRANSLATION_DIVISOR), minSplineCount + 1);
            final int rotationSplineCount = (int) Math.max(Math.ceil((sliceEnd - sliceStart) * pixelDepth / ROTATION_DIVISOR), minSplineCount + 1);
            if (verbose && nSlices > 1 && !readTransforms) {
                System.out.println(progName + ": number of basis splines for translation=" + xySplineCount);
                System.out.println(progName + ": number of basis splines for rotation=" + rotationSplineCount);
            }

            // extend the range of the splines beyond the overlap region
            int params1InterpolationDistance = (int) Math.ceil((sliceEnd - sliceStart + 1) / xySplineCount);
            // The spline range is widened by about one spline spacing on each side of the overlap.
            // The quotient is an integer division done before Math.ceil. With slices 2 to 41 and 8
            // splines it is 40 / 8 = 5, giving a range of -3 to 46. A 41-slice overlap would also
            // give 5.
            int sliceStart1 = sliceStart - params1InterpolationDistance;
            int sliceEnd1 = sliceEnd + params1InterpolationDistance;
            CardinalSplineFunction sx = CardinalSplineFunction.create(minSplineCount, sliceStart1, sliceEnd1, xySplineCount);
            CardinalSplineFunction sy = CardinalSplineFunction.create(minSplineCount, sliceStart1, sliceEnd1, xySplineCount);

            // The rotation splines are widened the same way. Slices 2 to 41 with 4 rotation
            // splines extend the range by 40 / 4 = 10, to -8 to 51.
            int params3InterpolationDistance = (int) Math.ceil((sliceEnd - sliceStart + 1) / rotationSplineCount);
            int sliceStart3 = sliceStart - params3InterpolationDistance;
            int sliceEnd3 = sliceEnd + params3InterpolationDistance;
            CardinalSplineFunction sr = CardinalSplineFunction.create(minSplineCount, sliceStart3, sliceEnd3, rotationSplineCount);

            // now do registration
            float[] startPoint = new float[xySplineCount * 2 + rotationSplineCount];
            // The parameter vector holds the x-translation coefficients, then the y-translation
            // coefficients, then the rotation coefficients. startPoint is all zeros, so the search
            // starts from no adjustment.
            float[] splineScales = new float[xySplineCount * 2 + rotationSplineCount];
            // 1 pixel per adjustment parameter
            for (int i = 0; i < xySplineCount; i++) {
                splineScales[i] = 1.0f;
                splineScales[xySplineCount + i] = 1.0f;
            }
            final float degreesToRadians = (float) (Math.PI / 180.0);
            for (int i = 0; i < rotationSplineCount; i++) {
                // Rotation parameters are in radians, so one unit of step is one degree, about
                // 0.01745 rad.
                splineScales[xySplineCount + xySplineCount + i] = 1.0f * degreesToRadians;  // 1 degree per unit
            }
            Twiddler twiddler = null;
            if (verbose) {
                twiddler = new Twiddler(worker.getProgName() + ": spline registration ... ");
            }
            // The cost function works on the per-slice pixel copies, not on the images. The images
            // stay unchanged until the resampling loop below.
            RegisterCostFunction splineCostFunction = new RegisterCostFunction(worker.getProgName(),
                    registeredPixels0,
                    registeredPixels1,
                    nominalRadius,
                    nCols,
                    nRows,
                    nSlices,
                    pixelWidth,
                    pixelHeight,
                    sliceStart,
                    sliceEnd,
                    sx,
                    sy,
                    sr,
                    worker,
                    twiddler);

            if (!readTransforms) {
                if (worker.progressFrame != null) {
                    worker.indeterminateMonitor =
                            new IndeterminateProgressMonitor(worker.progressFrame,
                                    worker.getProgName() + ": spline registration ...",
                                    "Spline centre-line registration");
                    worker.progressFrame.showStatus("spline registration ...");
                }

                // iterate Brent minimiser:
                BrentMinimiser alignmentMinimiser = new BrentMinimiser(splineCostFunction,
                        startPoint,
                        splineScales,
                        CONVERGENCE_TOLERANCE,
                        MAX_ITERATIONS,
                        worker,
                        false);
                // The fitted result is used below only through sx, sy and sr, the objects given to
                // the cost function. Nothing else is taken from the minimiser.
                alignmentMinimiser.minimise();

                if (writeTransforms) {
                    transforms.setAdjustments(sx, sy, sr);
                }
            } else {
                // In read mode the splines built above are replaced by the stored ones. Only
                // sliceStart and sliceEnd still decide which slices are resampled.
                sx = transforms.getTranslateX();
                sy = transforms.getTranslateY();
                sr = transforms.getRotateZ();
            }

            if (twiddler != null) {
                twiddler.done();
            }

            // apply spline transform to images
            for (int i = 0; i < 2; i++) {

                // we need to apply -0.5 * the transformation to the first images,
                // and 0.5 * the transformation to the second images,
                // since the current transformations will bring them to alignment
                // with each other.
                int convention;
                if (i == 0) {
                    convention = -1;
                } else {
                    convention = 1;
                }
                // Example: a fitted x shift of 2.0 becomes -1.0 for image 0 and +1.0 for image 1,
                // so the two images meet in the middle.
                float convFactor = (float) convention * 0.5f;

                PixelDataType presentationPixelDataType = null;
                VolumeInterpolator[] interpolators = new VolumeInterpolator[nSlices];
                // The filtered registered images exist only when the registration ran in this
                // call. In read mode only the real images are resampled.
                if (!readTransforms) {
                    presentationPixelDataType = halfWayRegisteredImages[i].getPresentationPixelDataType();
                    for (int j = 0; j < nSlices; j++) {
                        worker.checkCancelled();
                        // One 2-D interpolator is built per slice, from float copies taken before
                        // any slice is overwritten. Resampling therefore reads unshifted data.
                        // Points outside the slice take Float.MIN_VALUE.
                        interpolators[j] = VolumeInterpolator.getInstance(presentationPixelDataType.getPixelsAsFloat(halfWayRegisteredImages[i].getSlice(j)),
                                PixelDataType.FLOAT,
                                nCols,
                                nRows,
                                1,
                                pixelWidth,
                                pixelHeight,
                                1.0f,
                                BoundaryCondition.FIXED,
                                Float.MIN_VALUE,
                                InterpolationType.LINEAR);
                    }
                    worker.checkCancelled("");
                }

                CardinalSplineFunction convSX = sx.scale(convFactor);
                CardinalSplineFunction convSY = sy.scale(convFactor);
                CardinalSplineFunction convSR = sr.scale(convFactor);

                //apply spline transforms
                for (int slice = sliceStart; slice <= sliceEnd; slice++) {
                    // Only slices within the overlap are resampled. Slices outside it keep their
                    // affine-only alignment.
                    worker.checkCancelled();

                    float[] newRealPixels;

                    if (!readTransforms) {
                        newRealPixels = RegisterCostFunction.resampleSlice(nCols,
                                nRows,
                                nSlices,
                                pixelWidth,
                                pixelHeight,
                                interpolators[slice],  // the interpolator
                                slice,
                                convSX,
                                convSY,
                                convSR);
                        // Resampled floats are coerced back to the image's own presentation pixel
                        // type before being stored.
                        halfWayRegisteredImages[i].putSlice(PixelDataType.FLOAT.coerce(newRealPixels, presentationPixelDataType, true), slice);
                    }

                    if (halfWayRealImages != null) {
                        PixelDataType realPixelDataType = halfWayRealImages[i].getPresentationPixelDataType();
                        // This interpolator is built from the slice just before that slice is
                        // replaced, so it reads the affine-aligned data.
                        VolumeInterpolator interpolator = VolumeInterpolator.getInstance(realPixelDataType.getPixelsAsFloat(halfWayRealImages[i].getSlice(slice)),
                                PixelDataType.FLOAT,
                                nCols,
                                nRows,
                                1,
                                pixelWidth,
                                pixelHeight,
                                1.0f,
                                BoundaryCondition.FIXED,
                                Float.MIN_VALUE,
                                InterpolationType.LINEAR);

                        newRealPixels = RegisterCostFunction.resampleSlice(nCols,
                                nRows,
                                nSlices,
                                pixelWidth,
                                pixelHeight,
                                interpolator,
                                slice,
                                convSX,
                                convSY,
                                convSR);
                        halfWayRealImages[i].putSlice(PixelDataType.FLOAT.coerce(newRealPixels, realPixelDataType, true), slice);
                    }
                }
            }
        } catch (InstantiationException e) {
            // An InstantiationException raised while setting up resampling is rethrown as an
            // internal error.
            throw new InternalError(e.getMessage(), e);
        } finally {
            if (worker.indeterminateMonitor != null) {
                worker.indeterminateMonitor.close();
                worker.indeterminateMonitor = null;
            }
        }
        if (worker.progressFrame != null) {
            worker.progressFrame.showStatus("registration complete");
        }
    }

    /**
     * Finds the slices within the overlap region, based on mean slice intensities.
     *
     * @param images        the images at the 2 time points.
     * @param nSlices       the total number of slices.
     * @param registeredPixels0 the pixels of registered image 0, per slice.
     * @param registeredPixels1 the pixels of registered image 1, per slice.
     * @return an int array containing the start slice index as element 0 and the end slice index as element 1.
     */
    private static int[] findOverlapSlices(final ReadableImage[] images,
                                           final int nSlices,
                                           final float[][] registeredPixels0,
                                           final float[][] registeredPixels1)
            throws InvalidImageException {

        int overlapStart = 0;
        int overlapEnd = nSlices - 1;
        // A single slice gives the range 0 to 0. Two slices give 0 to 1, since both loops are then
        // empty.
        if (nSlices > 1) {
            PixelDataType presentationPixelDataType0 = images[0].getPresentationPixelDataType();
            PixelDataType presentationPixelDataType1 = images[1].getPresentationPixelDataType();
            Histogram imageHisto0 = new Histogram(images[0].getPix(), presentationPixelDataType0);
            // A slice is inside the overlap only when its mean exceeds one third of its own
            // volume's mean, in both images. Example: a volume mean of 300 gives a threshold of
            // 99.9.
            double oneThirdMean0 = imageHisto0.getMean() * 0.333;
            Histogram imageHisto1 = new Histogram(images[1].getPix(), presentationPixelDataType1);
            double oneThirdMean1 = imageHisto1.getMean() * 0.333;

            // With more than two slices, the first and last slices are never part of the overlap.
            if (nSlices > 2) {
                overlapStart = 1;  // go up from 1
            }
            // Scan upwards for the first slice that is bright in both images. If none qualifies,
            // overlapStart ends at nSlices - 2.
            for (int slice = 1; slice < nSlices - 1; slice++) {
                overlapStart = slice;
                Histogram histogram0 = new Histogram(registeredPixels0[slice],
                        PixelDataType.FLOAT);
                final double mean0 = histogram0.getMean();
                Histogram histogram1 = new Histogram(registeredPixels1[slice],
                        PixelDataType.FLOAT);
                final double mean1 = histogram1.getMean();
                if (mean0 > oneThirdMean0 && mean1 > oneThirdMean1) {
                    break;
                }
            }

            if (nSlices > 2) {
                overlapEnd = nSlices - 2; // go down from nSlices - 2
            }
            // Scan downwards from nSlices - 2, stopping above overlapStart. Each dim slice lowers
            // overlapEnd by one. Example: with 10 slices where slices 7 and 8 are dim, overlapEnd
            // is 6. If every slice above overlapStart is dim, overlapEnd equals overlapStart.
            for (int slice = nSlices - 2; slice > overlapStart; slice--) {
                Histogram histogram0 = new Histogram(registeredPixels0[slice],
                        PixelDataType.FLOAT);
                final double mean0 = histogram0.getMean();
                Histogram histogram1 = new Histogram(registeredPixels1[slice],
                        PixelDataType.FLOAT);
                final double mean1 = histogram1.getMean();
                if (mean0 > oneThirdMean0 && mean1 > oneThirdMean1) {
                    break;
                }
                overlapEnd = slice - 1;
            }
        }
        // Both indices are inclusive.
        return new int[]{overlapStart, overlapEnd};
    }

    /**
     * Generates a report of the results.
     *
     * @param reportGenerator the (PDF) report generator.
     * @param volumes         an array of 2 input volumes.
     * @param messages        messages to be written into the report.
     * @param dataTable       a table to include in the report.
     */
    private void writeReport(final ReportGenerator reportGenerator,
                             final ReadableImage[] volumes,
                             final List<String> messages,
                             final DataTable dataTable) {
        try {
            Font font = new Font();
            font.setStyle(Font.BOLD);

            // first write a few summary lines:
            for (int i = 0; i < 2; i++) {
                reportGenerator.addParagraph("Input image " + Integer.toString(i + 1));
                reportGenerator.addImageInfo(volumes[i]);
                reportGenerator.addParagraph("");
            }
            reportGenerator.addParagraph("Pixel width=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelWidth) + " mm");
            reportGenerator.addParagraph("Pixel height=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelHeight) + " mm");
            reportGenerator.addParagraph("Pixel depth=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelDepth) + " mm");
            // The report gives the diameter, which is twice the nominal radius.
            reportGenerator.addParagraph("Nominal cord diameter=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(this.nominalRadius * 2.0f));
            reportGenerator.addParagraph("Number of shape coefficients=" + this.shapeCoefficients);
            reportGenerator.addParagraph("Longitudinal order=" + this.longitudinalOrder);

            if (this.cordHypointense) {
                reportGenerator.addParagraph("Cord is hypointense to CSF");
            } else {
                reportGenerator.addParagraph("Cord is hyperintense to CSF");
            }

            reportGenerator.addParagraph("");
            for (String message : messages) {
                reportGenerator.addParagraph(message);
            }
            reportGenerator.addParagraph(" ");

            // The table holds the forward direction's area results.
            reportGenerator.addTable(dataTable);

            reportGenerator.addParagraph(" ");

            // A graph is added only for non-text reports. The first series, time point 1, is
            // black; the second, time point 2, is red.
            if (!(reportGenerator instanceof TextReportGenerator)) {
                com.velsavia.graph.PlotPanel plot = new com.velsavia.graph.PlotPanel(false);
                plot.setXLabel("Distance along cord / mm");
                plot.setYLabel("Area / sq. mm");
                List<com.velsavia.graph.LineSeries> series = dataTable.toSeries(true);
                int timePoint = 1;
                for (com.velsavia.graph.LineSeries s : series) {
                    s.setDrawLines(true);
                    s.setStroke(UIScaling.SCALED_BASIC_STROKE);
                    s.setLabel("Time point " + Integer.toString(timePoint));
                    s.setColor((timePoint == 1 ? Color.BLACK : Color.RED));
                    plot.addSeries(s);
                    timePoint++;
                }
                reportGenerator.addGraph(plot, dataTable.getTitle());
                reportGenerator.addParagraph(" ");
            }

            reportGenerator.generateReport();
            if (this.progressFrame != null) {
                this.progressFrame.showStatus("report written");
            }
        } catch (DocumentException |
                 IOException e) {
            if (this.progressFrame != null) {
                this.progressFrame.showError("problem writing report: " + e.getMessage());
                this.progressFrame.showStatus("report has not been saved");
            } else {
                System.err.println(this.getProgName() + ": WARNING: problem writing report: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the file name of the original image at this position for the given direction.
     */
    private String getImageName(final int direction, final int image) {
        int index = getImageIndex(direction, image);
        return fileNames[index];
    }

    /**
     * Maps a position in a direction's image pair to the original image index. The forward
     * direction keeps it, and the reverse swaps 0 and 1.
     */
    private int getImageIndex(final int direction, final int image) {
        if (direction == FORWARD_INDEX) {
            return image;
        }
        // else reverse direction
        if (image == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Output prefix: hw, with Fwd or Rev appended when both directions are written, giving hwFwd
     * or hwRev.
     */
    private String getPrefix(final int direction) {
        String prefix = "hw";
        if (this.writeAllDirections) { // add Fwd or Rev to indicate forward or reverse registration
            prefix = prefix + (direction == FORWARD_INDEX ? "Fwd" : "Rev");
        }
        return prefix;
    }

}
