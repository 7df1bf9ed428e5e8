package com.velsavia.apps.cord;

import com.velsavia.filter.SobelFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.math.CardinalSplineFunction;
import com.velsavia.math.CubicSpline;
import com.velsavia.math.FourierTransform;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector3d;

/**
 * CordFinder3 finds the outline of the spinal cord in a stack of slices, starting from a centre-line
 * defined by Marker ROIs, by iteratively fitting a deformable outline to the image gradients.
 */
public class CordFinder3 extends MonitorWorker
{

    /**
     * Maximum number of iterations in each stage.
     */
    protected static final int MAX_SUB_ITERATIONS = 500;

    private static final float MICRONS_TO_MM = (float) 0.001;
    final static float LONGITUDINAL_STIFFNESS = 4.0f;  // longitudinal force
    // parameter
    static final float CURVATURE_FACTOR = 4.0f;
    static final float STEP_FRACTION = 0.05f;
    final static int COEFFS_LARGE = 32;
    final static int COEFFS_MEDIUM = 24;
    final static int COEFFS_SMALL = 12;
    final static int COEFFS_TINY = 8;
    private static final float UPDATE_DAMPING = 0.8f;   // the centre-line update is reduced by this factor
    final static float UNIT_SCALE = 1.0f;
    private static final float DEFAULT_WEIGHT = 1.0f;   // weight of the image energy term
    static final float HALF_WEIGHT = 0.5f;
    final static int NUM_SAMPLES = 64;
    final static double[] ANGLES = new double[NUM_SAMPLES];
    final static double[] COS_TABLE = new double[NUM_SAMPLES];
    final static double[] SIN_TABLE = new double[NUM_SAMPLES];

    static
    {
        final double ANGLE_RANGE = 2.0 * StrictMath.PI; // range of angles is 2PI
        final double ANGLE_STEP = ANGLE_RANGE / (float) (NUM_SAMPLES);  // angle (in radians) between samples
        for (int i = 0; i < NUM_SAMPLES; i++)
        {
            // The angles start at -π and rise in steps of 2π/64, about 0.0982 rad. The last one is
            // π - 0.0982, so +π itself is never sampled and no angle appears twice.
            ANGLES[i] = -StrictMath.PI + i * ANGLE_STEP;
            COS_TABLE[i] = StrictMath.cos(ANGLES[i]);
            SIN_TABLE[i] = StrictMath.sin(ANGLES[i]);
        }
    }


    protected double pixelArea;  // squared movement below which the outline is considered converged

    // SWING GUI
    private final ImageViewer roiSource;  // optional viewer that receives the output ROIs

    // non-GUI
    protected final ImageOrganiserFrame frame;    // optional frame to monitor the progress of this class, may be null

    // the image data in memory
    private Object pixels;                // the pixels to do the cord finding on
    private final PixelDataType pixelDataType;             // the image pixel data type
    protected final int nRows;                              // the number of rows of data in the images
    protected final int nCols;                              // the number of columns of data in the images
    protected final int nSlices;                             // the number of slices in the volume
    protected final float pixelXSize;              // the width of a pixel (in mm)
    protected final float pixelYSize;              // the height of a pixel (in mm)
    protected final float pixelZSize;              // the separation between adjacent slices (in mm)

    // INPUT CORD MARKER ROIS
    private final String roiFileName;                  // the name of the marker ROI file, or null
    private final List<ROI> markers;               // the input cord marker ROIs (Markers)

    private final Integer firstSlice;              // first output slice, or null
    private final Integer lastSlice;               // last output slice, or null

    protected int minSlice;                          // minimum slice for cord finding
    protected int maxSlice;                          // maximum slice for cord finding

    // OUTPUT ROIs
    protected final float resolution;                        // desired resolution of solution
    private final boolean sobelPositive;                    // whether increases or decreases along the x, y or z axis are represented as positive in the gradient images
    protected final int maxNCoeff;
    protected int maxOrder;
    private final boolean refine;                       // whether the centreline markers should be refined
    private final boolean saveRefined;                        // whether the refined centreline markers should be saved
    private final boolean markerMode;                        // if true, the centre-line is kept at the marker positions
    protected final MonitorWorker monitorWorker;                  // SwingWorker monitoring the progress of this class, may be null
    protected final boolean verbose;                              // whether to write a commentary (non-GUI mode only)
    private final List<ROI> outputROIs = new LinkedList<>();
    private final Writer roiWriter;                       // object for writing output ROI file

    VolumeInterpolator xGradient, yGradient, zGradient;    // gradient images


    /**
     * Constructor for running non-GUI.
     *
     * @param image          the image to be cord found.
     * @param roiFileName    the name of the ROI file containing cord marker Marker ROIs.
     * @param firstSlice     the first slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param lastSlice      the last slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param outputROIFileName the name of the ROI file to output the cord ROIs to, or null for no output.
     * @param resolution     the resolution of the outline.
     * @param sobelPositive  whether increases or decreases along the x, y or z axis are represented as positive in the gradient images.
     * @param maxNCoeff      the maximum number of shape coefficients.
     * @param maxOrder       the maximum number of splines to use along the centre-line direction.
     * @param refine         whether to refine the supplied centreline markers.
     * @param saveRefined    whether to save the refined centreline markers.
     * @param worker         a worker class to which progress is reported, or null.
     * @param verbose        whether to write a commentary to stdout.
     * @throws com.velsavia.util.InvalidArgumentException if the supplied arguments are invalid.
     * @throws java.io.IOException                     if an error occurred reading in the ROI file.
     */
    CordFinder3(final ReadableImage image,
                final String roiFileName,
                final Integer firstSlice,
                final Integer lastSlice,
                final String outputROIFileName,
                final float resolution,
                final boolean sobelPositive,
                final int maxNCoeff,
                final int maxOrder,
                final boolean refine,
                final boolean saveRefined,
                final MonitorWorker worker,
                final boolean verbose)
            throws AlreadyProcessedException, InvalidArgumentException, IOException
    {
        this((ImageOrganiserFrame) null,
                image,
                roiFileName,
                firstSlice,
                lastSlice,
                outputROIFileName,
                resolution,
                sobelPositive,
                maxNCoeff,
                maxOrder,
                refine,
                saveRefined,
                worker,
                verbose);
    }


    /**
     * Constructor for running with GUI.
     *
     * @param frame          the ImageOrganiserFrame with which this task is associated.
     * @param image          the image to be cord found.
     * @param roiFileName    the name of the ROI file containing cord marker Marker ROIs.
     * @param firstSlice     the first slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param lastSlice      the last slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param outputROIFileName the name of the ROI file to output the cord ROIs to, or null for no output.
     * @param resolution     the resolution of the outline.
     * @param sobelPositive  whether increases or decreases along the x, y or z axis are represented as positive in the gradient images.
     * @param maxNCoeff      the maximum number of shape coefficients.
     * @param maxOrder       the maximum number of splines to use along the centre-line direction.
     * @param refine         whether to refine the supplied centreline markers.
     * @param saveRefined    whether to save the refined centreline markers.
     * @param worker         a worker class to which progress is reported, or null.
     * @param verbose        whether to write a commentary to stdout.
     * @throws com.velsavia.util.InvalidArgumentException if the supplied arguments are invalid.
     * @throws java.io.IOException                     if an error occurred reading in the ROI file.
     */
    CordFinder3(final ImageOrganiserFrame frame,
                final ReadableImage image,
                final String roiFileName,
                final Integer firstSlice,
                final Integer lastSlice,
                final String outputROIFileName,
                final float resolution,
                final boolean sobelPositive,
                final int maxNCoeff,
                final int maxOrder,
                final boolean refine,
                final boolean saveRefined,
                final MonitorWorker worker,
                final boolean verbose)
            throws AlreadyProcessedException, InvalidArgumentException, IOException
    {
        // Without a worker, this task reports its progress under its own name.
        super(frame, (worker == null ? "CordFinder" : worker.getProgName()));

        // check if ROI file already exists and go no further
        if (outputROIFileName != null)
        {
            final File outputROIFile = new File(outputROIFileName);

            // The output file is checked before anything else, so an existing result stops the run
            // before the markers or pixels are read.
            if (outputROIFile.exists())
            {
                // Without a frame there is nobody to ask, so an existing output file always stops
                // the run.
                if (frame == null)
                {
                    System.out.println(this.getProgName() + ": output ROI file " + outputROIFileName + " already exists.");
                    System.out.println(this.getProgName() + ": skipping cord finding; using ROIs from file.");
                    throw new AlreadyProcessedException("ROI file " + outputROIFileName + " already exists");
                }

                final Object[] options = {"Overwrite ROIs", "Cancel"};
                final JOptionPane pane = new JOptionPane(new String[]{"ROI file already exists and may contain", "the cord outline or other ROIs."}, JOptionPane.ERROR_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION, null, options, options[1]);
                final JDialog dialog = pane.createDialog(frame,
                    "ROI File Exists!");
                dialog.pack();
                dialog.setVisible(true);

                // Closing the dialog counts as Cancel. Only an explicit "Overwrite ROIs" deletes
                // the old file.
                if (pane.getValue() == null || ((String) pane.getValue()).equals("Cancel"))
                    throw new AlreadyProcessedException("ROI file " + outputROIFileName + " already exists");

                (new File(outputROIFileName)).delete();
            }
        }

        // Slice numbers arrive counted from 1 and are stored counted from 0.
        if (firstSlice != null)
            this.firstSlice = firstSlice - 1;  // allow for zero indexing
        else
            this.firstSlice = null;
        if (lastSlice != null)
            this.lastSlice = lastSlice - 1;  // allow for zero indexing
        else
            this.lastSlice = null;
        this.resolution = resolution;
        // resolution is scaled by 0.001 before squaring. For example, a resolution of 500 gives
        // 0.5² = 0.25 as the squared-movement limit for convergence.
        this.pixelArea = StrictMath.pow(this.resolution * MICRONS_TO_MM, 2.0);
        this.sobelPositive = sobelPositive;
        this.maxNCoeff = maxNCoeff;
        this.maxOrder = maxOrder;

        this.verbose = verbose;

        // monitorWorker is never null: it is either the given worker or this task.
        if (worker == null)
            this.monitorWorker = this;   // need to monitor own worker
        else
            this.monitorWorker = worker;   // to later retrieve monitor from this one

        this.frame = frame;
        this.roiSource = null;

        this.markers = readMarkerROIs(roiFileName);
        this.roiFileName = roiFileName;

        try
        {
            this.pixelDataType = image.getPresentationPixelDataType();

            if (this.pixelDataType.getArrayElementsPerPixel() != 1) // e.g. a complex or colour image
                throw new InvalidArgumentException(this.getProgName() + " doesn't work with " + this.pixelDataType.toString() + " images");


            this.nCols = image.getNCols();
            this.nRows = image.getNRows();
            this.nSlices = image.getNSlices();
            this.pixelXSize = image.getPixelXSize();
            this.pixelYSize = image.getPixelYSize();
            this.pixelZSize = image.getPixelZSize();
            this.pixels = image.getPix(true);

            // The output file is created here, before processing starts, so a path that cannot be
            // written fails at construction.
            this.roiWriter = openROIWriter(outputROIFileName);
        }
        catch (InvalidImageException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }
        catch (ParameterNotSetException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }

        this.refine = refine;
        this.saveRefined = saveRefined;
        this.markerMode = false;
    }


    /**
     * Constructor for running with a DisplayableImage in GUI mode.
     *
     * @param frame          the ImageOrganiserFrame with which this task is associated.
     * @param image          The image to be cord found.
     * @param roiFileName    the name of the ROI file containing cord marker Marker ROIs.
     * @param firstSlice     the first slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param lastSlice      the last slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param roiSource      the viewer that receives the output ROIs.
     * @param resolution     the resolution of the outline.
     * @param sobelPositive  whether increases or decreases along the x, y or z axis are represented as positive in the gradient images.
     * @param maxNCoeff      the maximum number of shape coefficients.
     * @param maxOrder       the maximum number of splines to use along the centre-line direction.
     * @param refine         whether to refine the supplied centreline markers.
     * @throws com.velsavia.util.InvalidArgumentException if the supplied arguments are invalid.
     */
    CordFinder3(final ImageOrganiserFrame frame,
                final DisplayableImage image,
                final String roiFileName,
                final Integer firstSlice,
                final Integer lastSlice,
                final ImageViewer roiSource,
                final float resolution,
                final boolean sobelPositive,
                final int maxNCoeff,
                final int maxOrder,
                final boolean refine)
            throws InvalidArgumentException, IOException
    {
        super(frame, "CordFinder");

        // Any ROIs already shown in the viewer must be unloaded first; if the user refuses,
        // construction stops.
        if (roiSource instanceof CanAddROIToFrame)
            if (!((CanAddROIToFrame) roiSource).unloadROIs(frame, false))
                throw new InvalidArgumentException("cannot proceed without unloading current ROIs");

        this.frame = frame;
        this.roiSource = roiSource;
        this.resolution = resolution;
        this.pixelArea = StrictMath.pow(this.resolution * MICRONS_TO_MM, 2.0);
        this.sobelPositive = sobelPositive;
        this.maxNCoeff = maxNCoeff;
        this.maxOrder = maxOrder;

        this.verbose = false;
        this.monitorWorker = this;

        if (this.roiSource instanceof CanAddROIToFrame)
            if (!((CanAddROIToFrame) this.roiSource).unloadROIs(this.frame, false))
                throw new InvalidArgumentException("cannot proceed without unloading current ROIs");

        try
        {
            this.nSlices = image.getTotalNSlices();
            this.nCols = image.getNCols();
            this.nRows = image.getNRows();

            try
            {
                this.pixelXSize = image.getPixelXSize();
            }
            catch (ParameterNotSetException ex)
            {
                throw new InvalidArgumentException("pixel width is is unset");
            }

            try
            {
                this.pixelYSize = image.getPixelYSize();
            }
            catch (ParameterNotSetException ex)
            {
                throw new InvalidArgumentException("pixel height is unset");
            }

            try
            {
                this.pixelZSize = image.getPixelZSize();
            }
            catch (ParameterNotSetException ex)
            {
                throw new InvalidArgumentException("slice thickness is unset");
            }

            this.pixelDataType = image.getPresentationPixelDataType();

            if (this.pixelDataType.getArrayElementsPerPixel() != 1) // e.g. a complex or colour image
                throw new InvalidArgumentException(this.getProgName() + " doesn't work with " + this.pixelDataType.toString() + " images");

            this.pixels = this.pixelDataType.copyPixels(image.getPix(true));
        }
        catch (InvalidImageException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }

        this.markers = readMarkerROIs(roiFileName);
        this.roiFileName = roiFileName;

        if (firstSlice != null)
            this.firstSlice = firstSlice - 1;  // allow for zero indexing
        else
            this.firstSlice = null;
        if (lastSlice != null)
            this.lastSlice = lastSlice - 1;  // allow for zero indexing
        else
            this.lastSlice = null;

        this.refine = refine;
        this.saveRefined = refine; // refined centreline markers are saved whenever they are refined
        this.markerMode = false;
        this.roiWriter = null;
    }


    /**
     * Constructor for running with a ReadableImage, and a GUI.
     * This can only be used in marker only mode.
     *
     * @param frame          the ImageOrganiserFrame with which this task is associated.
     * @param image          the image to be cord found.
     * @param firstSlice     the first slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param lastSlice      the last slice which will have a cord outline output in the output ROIs, or null for all slices.
     * @param resolution     the resolution of the outline.
     * @param sobelPositive  whether increases or decreases along the x, y or z axis are represented as positive in the gradient images.
     * @param maxNCoeff      the maximum number of shape coefficients.
     * @param maxOrder       the maximum number of splines to use along the centre-line direction.
     * @param worker         a worker class to which progress is reported, or null.
     * @throws com.velsavia.util.InvalidArgumentException if the supplied arguments are invalid.
     */
    CordFinder3(final ImageOrganiserFrame frame,
                final ReadableImage image,
                final Integer firstSlice,
                final Integer lastSlice,
                final float resolution,
                final boolean sobelPositive,
                final int maxNCoeff,
                final int maxOrder,
                final MonitorWorker worker)
            throws InvalidArgumentException
    {
        super(frame, (worker == null ? "CordFinder" : worker.getProgName()));

        this.frame = frame;
        this.roiSource = null;
        this.resolution = resolution;
        this.pixelArea = StrictMath.pow(this.resolution * MICRONS_TO_MM, 2.0);
        this.sobelPositive = sobelPositive;
        this.maxNCoeff = maxNCoeff;
        this.maxOrder = maxOrder;

        if (worker == null)
            this.monitorWorker = this;   // need to monitor own worker
        else
            this.monitorWorker = worker;   // to later retrieve monitor from this one

        this.verbose = false;

        try
        {
            this.nSlices = image.getTotalNSlices();
            this.nCols = image.getNCols();
            this.nRows = image.getNRows();

            try
            {
                this.pixelXSize = image.getPixelXSize();
            }
            catch (ParameterNotSetException ex)
            {
                throw new InvalidArgumentException("pixel width is is unset");
            }

            try
            {
                this.pixelYSize = image.getPixelYSize();
            }
            catch (ParameterNotSetException ex)
            {
                throw new InvalidArgumentException("pixel height is unset");
            }

            try
            {
                this.pixelZSize = image.getPixelZSize();
            }
            catch (ParameterNotSetException ex)
            {
                throw new InvalidArgumentException("slice thickness is unset");
            }

            this.pixelDataType = image.getPresentationPixelDataType();

            if (this.pixelDataType.getArrayElementsPerPixel() != 1) // e.g. a complex or colour image
                throw new InvalidArgumentException(this.getProgName() + " doesn't work with " + this.pixelDataType.toString() + " images");

            this.pixels = image.getPix(true);
        }
        catch (InvalidImageException ex)
        {
            throw new InvalidArgumentException(ex.getMessage(), ex);
        }

        // we only have the end markers to work with
        if (firstSlice != null && lastSlice != null)
        {
            // Only the end markers are known, and both sit at (0, 0). The slice numbers are stored
            // as given, without the 1 subtracted by the other constructors.
            this.markers = new LinkedList<>();
            Marker marker = new Marker(0.0, 0.0);
            marker.setSlice(firstSlice);
            this.markers.add(marker);

            // When the first and last slice are equal, only one marker is made, so that the
            // duplicate-slice check in doInBackground passes.
            if (!lastSlice.equals(firstSlice))
            {
                marker = new Marker(0.0, 0.0);
                marker.setSlice(lastSlice);
                this.markers.add(marker);
            }
        }
        else
            this.markers = null;
        this.roiFileName = null;
        this.firstSlice = firstSlice;
        this.lastSlice = lastSlice;

        this.refine = false;
        this.saveRefined = false;
        this.markerMode = true; // the centre-line is not moved
        this.roiWriter = null;
    }


    /**
     * Reads in marker ROIs from a file, but do no other checking.
     *
     * @param roiFileName the name of the file from which to read the ROIs.
     * @throws IOException if any errors occurred.
     */
    private List<ROI> readMarkerROIs(final String roiFileName)
            throws IOException
    {
        try
        {
            final List<ROI> markerROIs;
            try (FileInputStream roiStream = new FileInputStream(roiFileName))
            {
                markerROIs = ROI.getROIs(roiStream);

                // An empty or null result is treated as a read error, because fitting needs at
                // least one marker.
                if (markerROIs == null || markerROIs.size() == 0)
                    throw new IOException("marker ROI file contains no ROIs");
            }
            return markerROIs;
        }
        catch (FileNotFoundException ex)
        {
            // FileNotFoundException is caught before the general IOException, so a missing file
            // gets its own message. Any other IOException, including the empty-file case above, is
            // re-thrown with the file name added.
            throw new IOException("could not read cord marker ROIs from " + roiFileName + ": file not found");
        }
        catch (IOException ex)
        {
            throw new IOException("could not read cord marker ROIs from " + roiFileName + ": " + ex.getMessage());
        }
    }

    /**
     * Get the calculated  ROIs.
     */
    List<ROI> getOutputROIs()
    {
        return this.outputROIs;
    }

    /**
     * Opens a writer for the output ROI file.
     *
     * @return the writer, or null if no file name was given.
     * @throws InvalidArgumentException if the file could not be created.
     */
    private static Writer openROIWriter(final String roiFileName)
            throws InvalidArgumentException
    {
        Writer roiWriter = null;
        if (roiFileName != null)
        {
            final File roiFile = new File(roiFileName);
            try
            {
                // Resolving the canonical path first makes an invalid path fail before any stream
                // is opened.
                roiFile.getCanonicalPath(); // just check it works
                try
                {
                    // UTF-8 is requested first; the platform default encoding is used only if
                    // UTF-8 is rejected.
                    roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
                }
                catch (UnsupportedEncodingException ex)
                { // create a default encoding stream
                    roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile));
                }
                try
                {
                    // The file is restricted to its owner where POSIX permissions are supported.
                    // Any failure to set them is ignored.
                    Files.setPosixFilePermissions(roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                }
                catch (final Exception ex)
                {
                    // ignored, e.g. on non-POSIX systems
                }
            }
            catch (FileNotFoundException ex)
            {
                throw new InvalidArgumentException("couldn't create ROI file: " + ex.getMessage(), ex);
            }
            catch (IOException ex)
            {
                throw new InvalidArgumentException("couldn't create ROI file: " + ex.getMessage(), ex);
            }
        }

        return roiWriter;
    }


    @Override
    public ExitStatus doInBackground()
    {

        // The worker runs just below normal priority so the user interface stays responsive.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        if (this.verbose)
            System.out.println(this.getProgName() + ": processing a " + this.nCols + "x" + this.nRows + "x" + this.nSlices + " image.");
        if (this.frame != null)
            this.frame.showStatus("processing a " + this.nCols + "x" + this.nRows + "x" + this.nSlices + " image.");

        try
        {
            // select only cord marker ROIs
            Iterator<ROI> markerIter = this.markers.iterator();

            // Deleted ROIs are removed from this.markers itself, so the array sizes below and any
            // later save of the markers see only the remaining ones.
            while (markerIter.hasNext())
            {
                final ROI marker = markerIter.next();

                if (marker.isDeleted())
                {
                    markerIter.remove();
                    continue;
                }

                // Text is treated as a Marker here and is rejected explicitly.
                if (!(marker instanceof Marker) || marker instanceof Text)
                {
                    this.errorMessage = "invalid ROI for cord marker: only Marker type ROIs are allowed";

                    return ExitStatus.INVALID_ARGUMENT;
                }
            }

            double[] markerX = new double[this.markers.size()];
            double[] markerY = new double[this.markers.size()];
            double[] markerSlices = new double[this.markers.size()];

            int count = 0;
            // Starting min at nSlices and max at 0 means the first valid marker sets both bounds.
            this.minSlice = this.nSlices;
            this.maxSlice = 0;
            for (ROI marker : this.markers)
            {
                int slice = marker.getSlice();
                Marker markerROI = (Marker) marker;
                // A negative slice number means the marker was never given a slice.
                if (slice < 0)
                {
                    this.errorMessage = "invalid cord marker ROI: slice is unset";

                    return ExitStatus.INVALID_ARGUMENT;
                }


                if (slice >= this.nSlices)
                {
                    this.errorMessage = "invalid cord marker ROI: slice " + Integer.toString(slice + 1) + " is outside the range of slices for this image";

                    return ExitStatus.INVALID_ARGUMENT;
                }

                // at this stage we've got a marker
                markerX[count] = markerROI.getX();
                markerY[count] = markerROI.getY();
                markerSlices[count] = slice;

                // record range of supplied markers
                if (slice < this.minSlice)
                    this.minSlice = slice;
                if (slice > this.maxSlice)
                    this.maxSlice = slice;

                // Each marker slice must be unique, because the marker splines take the slice as
                // their abscissa. Two markers on one slice are rejected rather than averaged.
                for (int i = 0; i < count; i++)
                    if (markerSlices[i] == markerSlices[count])
                    {
                        this.errorMessage = "invalid ROI in cord marker: slice " + Integer.toString(slice + 1) + " contains more than one Marker";

                        return ExitStatus.INVALID_ARGUMENT;
                    }

                count++;
            }

            // now set up splines to interpolate between the marker points supplied
            NaturalCubicSpline xMarkerSpline = NaturalCubicSpline.create(markerSlices, markerX);
            // The marker splines pass through the marker positions and interpolate the centre for
            // the slices between them.
            NaturalCubicSpline yMarkerSpline = NaturalCubicSpline.create(markerSlices, markerY);

            if (this.refine)
            {
                if (this.frame != null)
                    this.monitorWorker.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                        "Refining centre-line estimate ...",
                        "Refining centre-line");
                WritableImage segmentedVolume;
                try
                {
                    if (this.verbose)
                    {
                        System.out.println(this.getProgName() + ": refining centre-line markers.");
                        System.out.print(this.getProgName() + ": cord localisation ...");
                    }
                    // Classification runs on the full volume. It uses the marker splines as the
                    // starting centre-line, so it must come after the splines are built.
                    segmentedVolume = CordSvmTrainer.classifyVolume(this.pixels,
                        this.pixelDataType,
                        this.nCols,
                        this.nRows,
                        this.nSlices,
                        this.pixelXSize,
                        this.pixelYSize,
                        this.pixelZSize,
                        xMarkerSpline,
                        yMarkerSpline,
                        this.sobelPositive,
                        this.monitorWorker,
                        this.getProgName(),
                        this.verbose);
                }
                catch (Throwable t) // includes OutOfMemoryError
                {
                    // Any failure here, including running out of memory, ends the run before any
                    // outline is fitted.
                    this.errorMessage = "could not refine cord: " + t.getMessage();
                    return ExitStatus.INTERNAL_ERROR;
                }
                finally
                {
                    // The indeterminate monitor exists only when a frame was given, so it is
                    // closed under the same condition.
                    if (this.frame != null)
                    {
                        this.monitorWorker.indeterminateMonitor.close();
                        this.monitorWorker.indeterminateMonitor = null;
                    }
                    if (this.verbose)
                        System.out.println("done.");
                }

                CardinalSplineFunction[] midLine = CentreLineOptimiser.optimise(segmentedVolume,
                    this.markers,
                    this.resolution,
                    this.monitorWorker,
                    this.verbose);

                // The loop index runs over markers, not over image slices. Each marker takes the
                // optimised midline's position at its own slice.
                for (int slice = 0; slice < markerSlices.length; slice++)
                {
                    markerX[slice] = midLine[0].eval(new float[]{(float) markerSlices[slice]}, false);
                    markerY[slice] = midLine[1].eval(new float[]{(float) markerSlices[slice]}, false);
                }
                // The splines are rebuilt from the refined positions so that the fitting below
                // starts from the refined centre-line.
                xMarkerSpline = NaturalCubicSpline.create(markerSlices, markerX);
                yMarkerSpline = NaturalCubicSpline.create(markerSlices, markerY);

                // place the refined centreline markers into the input ROIs
                for (ROI roi : this.markers)
                {
                    // The marker ROIs are moved in place. This means a later save of the markers
                    // writes the refined positions.
                    int slice = roi.getSlice();
                    ((Marker) roi).set(xMarkerSpline.evaluate(slice), yMarkerSpline.evaluate(slice));
                }

                // save the refined centreline markers
                if (this.saveRefined)
                {
                    // strip any .roi extension and append _refined.roi
                    String baseROIFileName = this.roiFileName;
                    final String suffix = "_refined.roi";

                    // The extension match ignores case and uses the last ".roi". For example,
                    // "cord.ROI" gives "cord_refined.roi", "a.roi.bak" gives "a_refined.roi", and
                    // a name with no ".roi" gets the suffix appended.
                    int suffixIndex = this.roiFileName.toLowerCase().lastIndexOf(".roi");
                    if (suffixIndex >= 0)
                        baseROIFileName = this.roiFileName.substring(0, suffixIndex);

                    final String fullSuffix = suffix;
                    final String refinedROIFileName = baseROIFileName + fullSuffix;
                    final File refinedROIFile = new File(refinedROIFileName);
                    Writer refinedROIWriter = null;

                    try
                    {
                        try
                        {
                            // An existing refined file is overwritten without asking.
                            refinedROIWriter = new OutputStreamWriter(new FileOutputStream(refinedROIFile), "UTF-8");
                        }
                        catch (UnsupportedEncodingException ex)
                        { // create a default encoding stream
                            refinedROIWriter = new OutputStreamWriter(new FileOutputStream(refinedROIFile));
                        }
                        try
                        {
                            Files.setPosixFilePermissions(refinedROIFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                        }
                        catch (final Exception ex)
                        {
                            // ignored, e.g. on non-POSIX systems
                        }
                        ROI.write(this.markers,
                            refinedROIWriter,
                            this.getProgName(),
                            this.pixels,
                            this.nCols,
                            this.nRows,
                            this.pixelXSize,
                            this.pixelYSize,
                            this.pixelDataType,
                            (ComplexMode) null);
                    }
                    finally
                    {
                        if (refinedROIWriter != null)
                            refinedROIWriter.close();
                    }

                    if (this.verbose)
                        System.out.println(this.getProgName() + ": refined centre-line markers written to " + refinedROIFileName);
                }
            } // if (this.refine)

            // The output range checks run only after any refinement, so an invalid range is
            // reported after that work is done.
            if ((this.firstSlice != null) && (this.lastSlice != null) && (this.firstSlice > this.lastSlice))
            {
                this.errorMessage = "first slice for outputting cord outline must not be greater than the last slice";
                return ExitStatus.INVALID_ARGUMENT;
            }

            if (this.firstSlice != null)
            {
                if (this.firstSlice < 0)
                {
                    this.errorMessage = "first slice for outputting cord outline must be positive (entered " + (this.firstSlice + 1) + ")";
                    return ExitStatus.INVALID_ARGUMENT;
                }

                if (this.firstSlice >= this.nSlices)
                {
                    this.errorMessage = "first slice for outputting cord outline may not be more than the number of image slices (entered " + (this.firstSlice + 1) + ")";
                    return ExitStatus.INVALID_ARGUMENT;
                }
            }

            if (this.lastSlice != null)
            {
                if (this.lastSlice < 0)
                {
                    this.errorMessage = "last slice for outputting cord outline must be positive (entered " + (this.lastSlice + 1) + ")";
                    return ExitStatus.INVALID_ARGUMENT;
                }

                if (this.lastSlice >= this.nSlices)
                {
                    this.errorMessage = "last slice for outputting cord outline may not be more than the number of image slices (entered " + (this.lastSlice + 1) + ")";
                    return ExitStatus.INVALID_ARGUMENT;
                }
            }

            // An outline cannot be produced below the lowest marker or above the highest one, so
            // the requested range must lie within the marker range.
            if (this.firstSlice != null && this.minSlice > this.firstSlice)
            {
                this.errorMessage = "place a Marker at or below slice " + (this.firstSlice + 1) + " so that the cord outline can be propagated to the first slice you specified for the cord outline";
                return ExitStatus.INVALID_ARGUMENT;
            }

            if (this.lastSlice != null && this.maxSlice < this.lastSlice)
            {
                this.errorMessage = "place a Marker at or above slice " + (this.lastSlice + 1) + " so that the cord outline can be propagated to the last slice you specified for the cord outline";
                return ExitStatus.INVALID_ARGUMENT;
            }

            // allocate
            if (this.verbose)
                System.out.println(this.getProgName() + ": finding cord between slices " +
                    Integer.toString(this.minSlice + 1) + " and " + Integer.toString(this.maxSlice + 1) + ".");
            if (this.frame != null)
                this.frame.showStatus("finding cord between slices " +
                    Integer.toString(this.minSlice + 1) + " and " + Integer.toString(this.maxSlice + 1));

            // The marker splines are sampled once per slice, from minSlice to maxSlice inclusive.
            // Markers on slices 10 and 14 give 5 samples.
            final double[] markerSplineX = new double[this.maxSlice - this.minSlice + 1];
            final double[] markerSplineY = new double[this.maxSlice - this.minSlice + 1];

            // sample the marker splines at each slice, indexed from minSlice
            for (int i = 0; i <= this.maxSlice - this.minSlice; i++)
            {
                markerSplineX[i] = xMarkerSpline.evaluate(this.minSlice + i);
                markerSplineY[i] = yMarkerSpline.evaluate(this.minSlice + i);
            }
            // The reference splines start equal to the marker centre-line, and updateOutline moves
            // them as the centres move.
            final CubicSpline xRefSpline = new CubicSpline(this.minSlice, this.maxSlice, markerSplineX, false);
            final CubicSpline yRefSpline = new CubicSpline(this.minSlice, this.maxSlice, markerSplineY, false);

            double[][] coeffs; // outline radius at each angle for each slice
            // coeffs follows the same indexing as outline, with row i for slice minSlice + i. Each
            // row holds one radius per entry of ANGLES.
            coeffs = new double[this.maxSlice - this.minSlice + 1][NUM_SAMPLES];

            int i = 0;

            // initialise all radii to the resolution
            for (int slice = this.minSlice; slice <= this.maxSlice; slice++)
            {
                for (int j = 0; j < NUM_SAMPLES; j++)
                    coeffs[i][j] = this.resolution;
                i++;
            }

            // The longitudinal order may not exceed the number of slice gaps. Markers on slices 3
            // and 5 cap it at 2, and a single marker slice caps it at 0.
            if (this.maxOrder > this.maxSlice - this.minSlice)
            {
                this.maxOrder = this.maxSlice - this.minSlice;
                if (this.frame != null)
                    this.frame.showStatus("WARNING: not enough slices; longitudinal order reduced to " + this.maxOrder);
                else
                    System.out.println(this.getProgName() + ": WARNING: not enough slices; longitudinal order reduced to " + this.maxOrder + ".");
            }

            // The gradients are built only after all argument checks have passed, because this is
            // the most memory-heavy step.
            this.computeGradients();

            // initialise the centre-line points from the marker splines
            final Point2d[] outline = new Point2d[this.nSlices];

            // outline is indexed from minSlice, not from slice 0: outline[i] holds the centre for
            // slice minSlice + i. Entries after maxSlice - minSlice are left null, and every later
            // use subtracts minSlice before indexing.
            i = 0;
            for (int slice = this.minSlice; slice <= this.maxSlice; slice++)
            {
                outline[i] = new Point2d(xMarkerSpline.evaluate(slice), yMarkerSpline.evaluate(slice));
                i++;
            }

            // iterate
            int nCoeff = -1;  // number of shape coefficients
            int order = 0;
            int stage = 0;
            int totalIterations = 0;
            int iter = 0;

            // This value is only the progress monitor's maximum: half of maxNCoeff or maxOrder,
            // whichever is larger. For example, 24 coefficients and order 3 give 12.
            int maxStages = this.maxNCoeff / 2;
            if (this.maxOrder > maxStages)
                maxStages = this.maxOrder;
            if (this.frame != null)
                this.monitorWorker.monitor = new ProgressMonitor(this.frame, this.getProgName() + ": iterating ...", "", 0, maxStages);
            // The schedule adds shape detail and longitudinal order together, one stage at a time,
            // and stops only when both limits are reached. nCoeff runs -1 → 1, 3, 5, ... in steps
            // of two, then takes one final step of one if needed. For maxNCoeff = 8 that gives 1,
            // 3, 5, 7, 8; for maxNCoeff = 7 it gives 1, 3, 5, 7. order rises by one per stage
            // until it equals maxOrder.
            while ((nCoeff < this.maxNCoeff) || (order < this.maxOrder))
            {
                // Cancellation is checked between stages and after every sub-iteration.
                this.monitorWorker.checkCancelled("Stage " + Integer.toString(stage + 1) + " ...", stage);
                if (order < this.maxOrder)
                    order++;         // number of splines to use for longitudinal smoothing
                if (nCoeff < this.maxNCoeff - 1)
                    nCoeff += 2;  // number of coefficients to use per slice
                else if (nCoeff < this.maxNCoeff)
                    nCoeff++;

                Twiddler t = null;
                if (this.verbose)
                {
                    System.out.print(this.getProgName() + ": stage " + Integer.toString(stage + 1) + ", n coeff=" + nCoeff + ", order=" + order + " ");
                    t = new Twiddler();
                }
                if (this.frame != null)
                    this.frame.showStatus("iterating ...");
                iter = 0;
                // The pre-increment allows at most MAX_SUB_ITERATIONS - 1 calls. iter is 1 when
                // the first call already converges.
                while (++iter < MAX_SUB_ITERATIONS)
                {
                    if (!iterateStage(nCoeff,
                        order,
                        this.minSlice,
                        this.maxSlice,
                        this.nSlices,
                        this.pixelZSize,
                        coeffs,
                        outline,
                        this.markerMode,
                        null,
                        xMarkerSpline,
                        yMarkerSpline,
                        xRefSpline,
                        yRefSpline,
                        this.resolution,
                        this.xGradient, this.yGradient, this.zGradient,
                        this.pixelArea))
                        break;
                    if (t != null) t.twiddle();
                    this.monitorWorker.checkCancelled();
                }
                if (t != null) t.done("done (after " + Integer.toString(iter) + " sub-iterations).");
                totalIterations += iter;
                stage++;
            }

            if (this.monitorWorker.monitor != null)
            {
                this.monitorWorker.monitor.close();
                this.monitorWorker.monitor = null;
            }
            if (this.verbose)
                System.out.println(this.getProgName() + ": completed after a total of " + totalIterations + " iterations.");

            // The ROI file is written here, before the finally block drops the pixel data that
            // ROI.write is given.
            this.finishOutput(outline, coeffs);
            return ExitStatus.NORMAL;
        }
        catch (final NotFittedException notFittedEx)
        {
            this.errorMessage = notFittedEx.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (final IOException | ROIException ex)
        {
            this.errorMessage = "could not write ROIs: " + ex.getMessage();
            return ExitStatus.ROI_ERROR;
        }
        catch (final InvalidArgumentException iae)
        {
            this.errorMessage = iae.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (final CancelledException ce)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (final OutOfMemoryError ooe)
        {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (final Error err)
        {
            err.printStackTrace();
            this.errorMessage = err.getClass() + ": " + err.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (final Throwable t)
        {
            t.printStackTrace();
            this.errorMessage = t.getClass() + ": " + t.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // The pixel reference is released whichever way the run ends. After this, neither
            // computeGradients nor finishOutput can be run again on this instance.
            pixels = null;
            if (this.roiWriter != null)
                try
                {
                    this.roiWriter.close();
                }
                catch (IOException ex)
                {
                    // ignored
                }
        }
    }

    @Override
    public void done()
    {

        if (this.frame != null)
        {
            if (this.roiSource != null)
                this.roiSource.setSliceEnabled(false);

            this.frame.removeActionWorker(this);
            if (this.roiSource != null)
                this.frame.readyCursors();
            this.frame.setEnabled(true);
            this.frame.showStatus("cord found");
        }

        super.done();

        // ROIs are handed over and success is announced only when there was no error and the run
        // was not cancelled.
        if (this.errorMessage == null)
        {
            if (!this.isCancelled())
            {
                if ((this.roiSource != null) && (this.roiSource instanceof CanAddROIToFrame))
                    try
                    {
                        ((CanAddROIToFrame) this.roiSource).addROIs(this.outputROIs);
                    }
                    catch (ROIException ex)
                    {
                        this.frame.showError(ex.getMessage());
                        return;
                    }

                if ((this.frame != null) && (this.frame instanceof CordFinderFrame))
                {
                    Beep.boop();
                    JOptionPane.showMessageDialog(this.frame,
                        new String[]{"Cord has been found. Review the cord", "outline before calculating the cord volume."},
                        "Cord found", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        }
        else if (this.frame != null)
        {
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
        }

    } // done()


    /**
     * Computes the normalised x, y and z gradient images and creates interpolators for them.
     *
     * @throws CancelledException if cancelled by user action.
     */
    protected void computeGradients()
            throws CancelledException
    {
        // Three separate float arrays are requested because each one is filtered in place into a
        // different gradient component.
        final float[] normalGradientX = this.pixelDataType.getPixelsAsFloat(this.pixels);
        final float[] normalGradientY = this.pixelDataType.getPixelsAsFloat(this.pixels);
        final float[] normalGradientZ = this.pixelDataType.getPixelsAsFloat(this.pixels);

        int sobelMultiplier = 1;
        if (!this.sobelPositive)
            sobelMultiplier = -1;
        SobelFilter sf0;
        SobelFilter sf1;
        SobelFilter sf2;

        // A single-slice image uses the 2D filters and a z gradient of zero everywhere, so the z
        // component never affects the dot products.
        if (this.nSlices == 1)
        {
            sf0 = SobelFilter.new2DXInstance(this.pixelXSize);
            sf1 = SobelFilter.new2DYInstance(this.pixelYSize);
            sf2 = null;
        }
        else
        {
            sf0 = SobelFilter.new3DXInstance(this.pixelXSize);
            sf1 = SobelFilter.new3DYInstance(this.pixelYSize);
            sf2 = SobelFilter.new3DZInstance(this.pixelZSize);
            // The sign flip is applied to every filter in use, so sobelPositive inverts all
            // gradient components together.
            sf2.scale(sobelMultiplier);
        }
        sf0.scale(sobelMultiplier);
        sf1.scale(sobelMultiplier);

        try
        {
            if (this.verbose)
                System.out.print(this.getProgName() + ": creating gradient images .");
            if (this.frame != null)
            {
                this.frame.showStatus("creating gradient images .");
                this.monitorWorker.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                    "Creating x-gradient image ...",
                    "Finding cord outline");
            }

            sf0.filterInPlace(normalGradientX, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);
            if (this.verbose)
                System.out.print(".");
            if (this.frame != null)
            {
                this.monitorWorker.checkCancelled("Creating y-gradient image ...");
                this.frame.showStatus("creating gradient image ..");
            }

            this.monitorWorker.checkCancelled();
            sf1.filterInPlace(normalGradientY, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);
            if (this.verbose)
                System.out.print(".");
            if (this.frame != null)
            {
                this.monitorWorker.checkCancelled("Creating z-gradient image ...");
                this.frame.showStatus("creating gradient images ...");
            }

            if (sf2 != null)
                sf2.filterInPlace(normalGradientZ, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices, this, false);
            else
                Arrays.fill(normalGradientZ, 0.0f);
        }
        finally
        {
            if (this.verbose)
                System.out.println(" done.");
        }

        // Normalising runs after all three filters have finished, because the range is taken over
        // the combined magnitude of x, y and z.
        normaliseGradients(normalGradientX, normalGradientY, normalGradientZ);

        // create interpolators for sampling the gradient images at arbitrary positions
        try
        {
            this.xGradient = VolumeInterpolator.getInstance(normalGradientX,
                PixelDataType.FLOAT,
                this.nCols,
                this.nRows,
                this.nSlices,
                this.pixelXSize,
                this.pixelYSize,
                this.pixelZSize,
                BoundaryCondition.FIXED,
                0.0f,
                InterpolationType.LINEAR);
            this.yGradient = VolumeInterpolator.getInstance(normalGradientY,
                PixelDataType.FLOAT,
                this.nCols,
                this.nRows,
                this.nSlices,
                this.pixelXSize,
                this.pixelYSize,
                this.pixelZSize,
                BoundaryCondition.FIXED,
                0.0f,
                InterpolationType.LINEAR);
            this.zGradient = VolumeInterpolator.getInstance(normalGradientZ,
                PixelDataType.FLOAT,
                this.nCols,
                this.nRows,
                this.nSlices,
                this.pixelXSize,
                this.pixelYSize,
                this.pixelZSize,
                BoundaryCondition.FIXED,
                0.0f,
                InterpolationType.LINEAR);
        }
        catch (InstantiationException iEx)
        { // this should never happen
            // This wraps a checked exception that is not expected here as an Error, so
            // doInBackground's Error handler reports it.
            throw new InternalError(iEx.getMessage());
        }
        finally
        {
            // The indeterminate monitor is closed whether or not building the interpolators fails.
            if (this.monitorWorker.indeterminateMonitor != null)
            {
                this.monitorWorker.indeterminateMonitor.close();
                this.monitorWorker.indeterminateMonitor = null;
            }
        }
    }

    /**
     * Builds the outline ROIs and writes them to the output ROI file, if any.
     *
     * @param outline the centre point of the outline for each slice.
     * @param coeffs  the outline radius at each angle for each slice.
     */
    protected void finishOutput(final Point2d[] outline, final double[][] coeffs) throws IOException
    {
        // The outline ROIs are kept in outputROIs even when no file is written, so that done() and
        // getOutputROIs() can use them.
        this.outputROIs.addAll(buildOutlineROIs(outline, coeffs, this.verbose));

        if (this.roiWriter != null)
        {
            // write the ROIs to a file
            ROI.write(this.outputROIs,
                this.roiWriter,
                this.getProgName(),
                this.pixels,
                this.nCols,
                this.nRows,
                this.pixelXSize,
                this.pixelYSize,
                this.pixelDataType,
                (ComplexMode) null);
            // The writer is closed once the ROIs are written. finishOutput must therefore run only
            // once per instance.
            this.roiWriter.close();
        }

    } // finishOutput

    /**
     * Build up a list of the resulting outline ROIs.
     *
     * @param outline the centre point of the outline for each slice.
     * @param coeffs  the outline radius at each angle for each slice.
     * @param verbose whether to write a commentary to stdout.
     * @return the list of ROIs generated.
     */
    private List<ROI> buildOutlineROIs(final Point2d[] outline, final double[][] coeffs, final boolean verbose)
    {
        final double[] xPositions = new double[NUM_SAMPLES];
        final double[] yPositions = new double[NUM_SAMPLES];

        final double[] outlineXTemp = new double[this.maxSlice - this.minSlice + 1];
        final double[] outlineYTemp = new double[this.maxSlice - this.minSlice + 1];
        for (int i = 0; i <= this.maxSlice - this.minSlice; i++)
        {
            outlineXTemp[i] = outline[i].x;
            outlineYTemp[i] = outline[i].y;
        }

        // restrict output to the requested slice range
        int outputFirstSlice = this.minSlice;
        int outputLastSlice = this.maxSlice;
        // Output is clipped to the overlap of the marker range and the requested range. Without a
        // requested range, every slice from minSlice to maxSlice gets an outline.
        if (this.firstSlice != null && this.firstSlice > outputFirstSlice)
            outputFirstSlice = this.firstSlice;
        if (this.lastSlice != null && this.lastSlice < outputLastSlice)
            outputLastSlice = this.lastSlice;

        if (verbose)
            System.out.println(this.getProgName() + ": outputting cord outline between slices " +
                Integer.toString(outputFirstSlice + 1) + " and " +
                Integer.toString(outputLastSlice + 1) + " (inclusive).");

        final java.util.List<ROI> rois = new LinkedList<>();

        for (int slice = outputFirstSlice; slice <= outputLastSlice; slice++)
        {
            for (int i = 0; i < NUM_SAMPLES; i++)
            {
                double radius = coeffs[slice - this.minSlice][i];
                // Each vertex is the slice centre plus the radius along its tabulated angle.
                xPositions[i] = outline[slice - this.minSlice].x + radius * COS_TABLE[i];
                yPositions[i] = outline[slice - this.minSlice].y + radius * SIN_TABLE[i];
            }

            // The polygon has NUM_SAMPLES vertices, one per tabulated angle.
            final IrregularROI outlineROI = new IrregularROI(xPositions, yPositions, NUM_SAMPLES, ROIState.NORMAL);

            outlineROI.setSlice(slice);
            rois.add(outlineROI);
        }

        return rois;
    }
 
    /**
     * Normalise the image gradients by dividing each component by the range
     * (maximum minus minimum) of the gradient magnitude.
     *
     * @param xGrad the x component of the gradient.
     * @param yGrad the y component of the gradient.
     * @param zGrad the z component of the gradient.
     */
    public static void normaliseGradients(final float[] xGrad, final float[] yGrad, final float[] zGrad)
    {
        final int n = xGrad.length;
        float mag;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;

        // The loop index runs over voxels, not slices. All three arrays must have the same length
        // as xGrad.
        for (int slice = 0; slice < n; slice++)
        {
            // calculate the gradient magnitude to find its min and max
            mag = (float) StrictMath.sqrt(xGrad[slice] * xGrad[slice] +
                yGrad[slice] * yGrad[slice] + zGrad[slice] * zGrad[slice]);
            if (mag < min) min = mag;
            if (mag > max) max = mag;
        }

        // compute max-min to use for normalising
        final float rangeMag = max - min;

        // Every component is divided by the same range, so directions are kept and all magnitudes
        // are scaled alike. For example, magnitudes spanning 2..10 give a range of 8, and a
        // component of 4 becomes 0.5. If all magnitudes are equal the range is 0, and the float
        // divisions give infinities or NaN rather than an exception.
        for (int slice = 0; slice < n; slice++)
        {
            xGrad[slice] = xGrad[slice] / rangeMag;
            yGrad[slice] = yGrad[slice] / rangeMag;
            zGrad[slice] = zGrad[slice] / rangeMag;
        }
    }

    /**
     * Runs one iteration of the outline refinement.
     *
     * @param nCoeff        the number of shape coefficients to use.
     * @param order         the number of splines to use for longitudinal smoothing.
     * @param minSlice      the first slice of the cord.
     * @param maxSlice      the last slice of the cord.
     * @param nSlices       the number of slices in the image.
     * @param sliceSpacing  the slice spacing.
     * @param coeffs        the outline radius at each angle for each slice; updated.
     * @param outline       the outline centre for each slice; updated.
     * @param markerMode    if true, the outline centres are not moved.
     * @param adjust        optional reference radii, or null.
     * @param xMarkerSpline the x marker spline.
     * @param yMarkerSpline the y marker spline.
     * @param xRefSpline    the x reference spline; updated.
     * @param yRefSpline    the y reference spline; updated.
     * @param resolution    the resolution of the outline.
     * @param xGradient     x-gradient interpolator.
     * @param yGradient     y-gradient interpolator.
     * @param zGradient     z-gradient interpolator.
     * @param MUA           the squared movement above which the outline is not yet converged.
     * @return true if we're not yet stable, else false.
     * @throws InvalidArgumentException if the outline refinement becomes unstable.
     */
    public static boolean iterateStage(final int nCoeff,
                                       final int order,
                                       final int minSlice,
                                       final int maxSlice,
                                       final int nSlices,
                                       final float sliceSpacing,
                                       final double[][] coeffs,
                                       final Point2d[] outline,
                                       final boolean markerMode,
                                       final double[][] adjust,
                                       final NaturalCubicSpline xMarkerSpline,
                                       final NaturalCubicSpline yMarkerSpline,
                                       final CubicSpline xRefSpline,
                                       final CubicSpline yRefSpline,
                                       final float resolution,
                                       final VolumeInterpolator xGradient,
                                       final VolumeInterpolator yGradient,
                                       final VolumeInterpolator zGradient,
                                       final double MUA)
        throws NotFittedException, InvalidArgumentException
    {

        // remember the current outline points
        final Point2d[][] oldvalues = new Point2d[maxSlice - minSlice + 1][NUM_SAMPLES];

        // This snapshot holds the absolute outline points before the update, for use by the
        // convergence test at the end. It must be taken before the solvers, smoothing and
        // re-centring change coeffs and outline.
        for (int i = 0; i <= maxSlice - minSlice; i++)
            for (int j = 0; j < NUM_SAMPLES; j++)
                oldvalues[i][j] = new Point2d(outline[i].x + coeffs[i][j] * COS_TABLE[j],
                    outline[i].y + coeffs[i][j] * SIN_TABLE[j]);


        // solve each slice in parallel
        final double[][] temp_coeffs = new double[maxSlice - minSlice + 1][NUM_SAMPLES];
        final int nCores = Runtime.getRuntime().availableProcessors();

        // one thread per available core
        try
        {
            ExecutorService executor = Executors.newFixedThreadPool(nCores);
            for (int slice = minSlice; slice <= maxSlice; slice++)
            {
                // Each solver writes into its own row of temp_coeffs rather than into coeffs.
                final StageSolver solver = new StageSolver(slice,
                    minSlice,
                    nSlices,
                    coeffs,
                    temp_coeffs[slice - minSlice],
                    adjust,
                    resolution,
                    sliceSpacing,
                    outline,
                    xRefSpline,
                    yRefSpline,
                    xGradient,
                    yGradient,
                    zGradient
                );
                solver.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                executor.submit(solver);
            }
            executor.shutdown();
            // Only after the pool has finished are the solver rows copied into coeffs, so coeffs
            // is not written while the solvers are still running. A pool still running after 30
            // minutes is not waited for further; an interrupt during the wait becomes a
            // CancelledException.
            executor.awaitTermination(30, TimeUnit.MINUTES);
        }
        catch (InterruptedException ie)
        {
            throw new CancelledException("cord finding was interrupted because it was taking too long");
        }

        // adjust coefficient
        for (int i = 0; i < coeffs.length; i++)
            System.arraycopy(temp_coeffs[i], 0, coeffs[i], 0, coeffs[i].length);

        // smooth the coefficients in the Fourier domain
        updateCoefficients(nCoeff,
            order,
            minSlice,
            maxSlice,
            nSlices,
            sliceSpacing,
            coeffs,
            outline,
            xRefSpline,
            yRefSpline,
            resolution,
            xGradient,
            yGradient,
            zGradient
        );

        // re-centre the outlines and update the centre-line
        updateOutline(minSlice,
            maxSlice,
            outline,
            coeffs,
            resolution,
            xMarkerSpline,
            yMarkerSpline,
            xRefSpline,
            yRefSpline,
            markerMode
        );

        // check for convergence criterion
        boolean loopAgain = false;
        Point2d point2d = new Point2d();
        for (int i = 0; i < maxSlice - minSlice + 1; i++)
        {
            for (int j = 0; j < NUM_SAMPLES; j++)
            {
                point2d.set(outline[i].x + coeffs[i][j] * COS_TABLE[j],
                    outline[i].y + coeffs[i][j] * SIN_TABLE[j]);
                // A single point moving more than sqrt(MUA) is enough to ask for another
                // sub-iteration. For example, a resolution of 500 gives MUA = 0.25, so the limit
                // is a move of 0.5.
                if (point2d.distanceSquared(oldvalues[i][j]) > MUA)
                {
                    loopAgain = true;
                    break;
                }
            }
        }
        // true means not yet converged. The caller's loop stops on false or after
        // MAX_SUB_ITERATIONS.
        return loopAgain;
    }

    /**
     * Smooths the outline radii in the Fourier domain, across angles and along the slices.
     *
     * @param nCoeff       the number of shape coefficients to keep.
     * @param order        the number of splines to use for longitudinal smoothing.
     * @param minSlice     the first slice of the cord.
     * @param maxSlice     the last slice of the cord.
     * @param nSlices      the number of slices in the image.
     * @param sliceSpacing the slice spacing.
     * @param coeffs       the outline radius at each angle for each slice; updated.
     * @param outline      the outline centre for each slice.
     * @param xRefSpline   the x reference spline.
     * @param yRefSpline   the y reference spline.
     * @param resolution   the resolution of the outline.
     * @param xInterp      x-axis interpolator.
     * @param yInterp      y-axis interpolator.
     * @param zInterp      z-axis interpolator.
     */
    private static void updateCoefficients(final int nCoeff,
                                           final int order,
                                           final int minSlice,
                                           final int maxSlice,
                                           final int nSlices,
                                           final float sliceSpacing,
                                           final double[][] coeffs,
                                           final Point2d[] outline,
                                           final CubicSpline xRefSpline,
                                           final CubicSpline yRefSpline,
                                           final float resolution,
                                           final VolumeInterpolator xInterp,
                                           final VolumeInterpolator yInterp,
                                           final VolumeInterpolator zInterp)
            throws CancelledException, InvalidArgumentException
    {

        final int allslices = maxSlice - minSlice + 1;
        // Only the first allslices rows are filled. Row r corresponds to slice minSlice + r.
        final DoubleComplex[][] freq = new DoubleComplex[nSlices][];

        // mark the frequencies to be removed
        final boolean[] freq_frame = new boolean[FourierTransform.nextPowerOfTwo(coeffs[0].length)];
         // With 64 samples the transform length is 64, so indices above nCoeff/2 and below 64 -
         // nCoeff/2 are marked for removal. For nCoeff = 5 that marks 3..61 and keeps 0, 1, 2, 62
         // and 63, which are the mean radius and the first two harmonics of each sign. For nCoeff
         // = 1 only index 0 survives, which leaves a circle about the centre.
         for (int angIndex = nCoeff / 2 + 1; angIndex < freq_frame.length - nCoeff / 2; angIndex++)
            freq_frame[angIndex] = true;
        // transform each slice
        try
        {
            // One thread per cord slice is used here, so the pool size grows with the slice range.
            ExecutorService executor = Executors.newFixedThreadPool(allslices);
            for (int row = 0; row < allslices; row++)
            {
                final FourierRowThread threadTask = new FourierRowThread(coeffs, row, freq, nCoeff, freq_frame);
                threadTask.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                executor.submit(threadTask);
            }
            executor.shutdown();
            executor.awaitTermination(30, TimeUnit.MINUTES);
        }
        catch (InterruptedException ie)
        {
            throw new CancelledException("cord finding was interrupted because it was taking too long");
        }

        // Smoothing along the slices needs at least two slices. With one slice only the angular
        // mask is applied.
        if (maxSlice > minSlice)
        {
            float freq_count[] = new float[allslices];
            float freq_reff[] = new float[allslices];
            int slice = minSlice;
            int count = 0;
            while (slice <= maxSlice)
            {
                // Slices are placed at 0, 1, 2, ... along the fit axis, and each is weighted by
                // its smoothing term.
                freq_count[count] = count;
                freq_reff[count] = computeSmoothingTerm(slice,
                    minSlice,
                    maxSlice,
                    nSlices,
                    sliceSpacing,
                    coeffs,
                    outline,
                    xRefSpline,
                    yRefSpline,
                    xInterp,
                    yInterp,
                    zInterp);
                slice++;
                count++;
            }

            final ExecutorService executor1 = Executors.newFixedThreadPool(allslices);
            // The order of the longitudinal fit is capped by the number of slice gaps, by 3, and
            // by the current stage order. For two slices it is at most 1, whatever the stage
            // order.
            final int minOrder = StrictMath.min(StrictMath.min(maxSlice - minSlice, 3), order);
            // number of splines to use for longitudinal smoothness
            final int nCofNew = StrictMath.min(allslices, order + 1);

            // The operand is an int division, so the ceiling sees a whole number already. For
            // example, allslices = 10 and nCofNew = 3 give 10 / 3 = 3, so seg = 3.
            final int seg = (int) StrictMath.ceil(allslices / nCofNew);
            // The knot range is extended by seg beyond the first and last slice index. With
            // allslices = 10 and seg = 3, the knots span -3 to 12 while the data lies at 0..9.
            final float MIN_KNOT = freq_count[0] - seg;
            final float MAX_KNOT = freq_count[freq_count.length - 1] + seg;

            try
            {
                // fit each Fourier coefficient along the slices
                for (int amp = 0; amp < freq[0].length; amp++)
                {
                    // Each task fits one Fourier index across all slices. The mask lets a fitter
                    // pass over the indices marked for removal.
                    final Thread cpthread = new ComplexColumnFitter(freq_frame,
                        amp,
                        allslices,
                        maxSlice,
                        minSlice,
                        freq,
                        minOrder,
                        MIN_KNOT,
                        MAX_KNOT,
                        nCofNew,
                        freq_count,
                        freq_reff);
                    cpthread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                    executor1.submit(cpthread);
                }
                executor1.shutdown();
                executor1.awaitTermination(30, TimeUnit.MINUTES);
            }
            catch (InterruptedException ie)
            {
                throw new CancelledException("cord finding was interrupted because it was taking too long");
            }

        }

        // transform back and check for stability
        final ExecutorService executor1 = Executors.newFixedThreadPool(allslices);
        final AtomicBoolean stable = new AtomicBoolean();
        try
        {
            for (int row = 0; row < allslices; row++)
            {
                // Every row task may set the shared flag when it rebuilds that row's radii.
                final FourierMagnitudeThread is = new FourierMagnitudeThread(freq, row, coeffs, resolution, stable);
                is.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                executor1.submit(is);
            }
            executor1.shutdown();
            executor1.awaitTermination(30, TimeUnit.MINUTES);
        }
        catch (InterruptedException ie)
        {
            throw new CancelledException("cord finding was interrupted because it was taking too long");
        }

        // Any row setting the flag aborts the whole run. doInBackground reports this as
        // INTERNAL_ERROR together with this message.
        if (stable.get())
            throw new InvalidArgumentException("instability detected: reduce number of shape coefficients " +
                "or number of splines for longitudinal smoothing");
    }

    /**
     * Re-centres each outline on its centroid, resamples the radii at the standard angles and,
     * unless in marker mode, moves the centre-line towards the marker splines.
     *
     * @param minSlice      the first slice of the cord.
     * @param maxSlice      the last slice of the cord.
     * @param outline       the outline centre for each slice; updated.
     * @param coeffs        the outline radius at each angle for each slice; updated.
     * @param resolution    the resolution of the outline.
     * @param xMarkerSpline the x marker spline.
     * @param yMarkerSpline the y marker spline.
     * @param xRefSpline    the x reference spline; updated.
     * @param yRefSpline    the y reference spline; updated.
     * @param markerMode    if true, the outline centres are not moved.
     * @throws InvalidArgumentException if an outline fails to converge.
     */
    private static void updateOutline(final int minSlice,
                                      final int maxSlice,
                                      final Point2d[] outline,
                                      final double[][] coeffs,
                                      final float resolution,
                                      final NaturalCubicSpline xMarkerSpline,
                                      final NaturalCubicSpline yMarkerSpline,
                                      final CubicSpline xRefSpline,
                                      final CubicSpline yRefSpline,
                                      final boolean markerMode)
        throws InvalidArgumentException
    {
        // outline points relative to the centre
        final double[] xPointList = new double[NUM_SAMPLES];
        final double[] yPointList = new double[NUM_SAMPLES];

        // polar coordinates about the centroid, with three extra points to wrap the ends
        final double[] angle_current = new double[NUM_SAMPLES + 3];  // angles
        final double[] radius_current = new double[NUM_SAMPLES + 3];  // radii

        for (int slice = 0; slice <= maxSlice - minSlice; slice++)
        {
            // reform the points for a new polygon
            for (int j = 0; j < NUM_SAMPLES; j++)
            {
                final double radi = coeffs[slice][j];
                xPointList[j] = radi * COS_TABLE[j];
                yPointList[j] = radi * SIN_TABLE[j];
            }

            // find the polygon centre
            final Point2d polygonCenter = centroid(xPointList, yPointList);
            // This is the centroid of the radii polygon relative to the current centre. Adding it
            // to outline moves the centre onto the polygon's centroid. The polar coordinates below
            // are taken about the same point, so the outline shape stays where it was in the
            // image.
            final Point2d centershort = new Point2d(polygonCenter.x, polygonCenter.y);
            // In marker mode the centre is not moved. The offsets below are still measured from
            // the centroid, so the radii are re-expressed about a point that the centre itself
            // does not follow.
            if (markerMode)
                for (int i = 0; i < xPointList.length; i++)
                {
                    xPointList[i] += outline[slice].x;
                    yPointList[i] += outline[slice].y;
                }
            else
                outline[slice].add(centershort);

            // track the largest and smallest angles
            double biggest = -Double.MAX_VALUE;
            double smallest = Double.MAX_VALUE;
            int biggest_angle = -1;
            int smallest_angle = -1;

            // get the polar coordinates about the centroid
            for (int j = 0; j < NUM_SAMPLES; j++)
            {
                final double radi = coeffs[slice][j];
                final double x1 = radi * COS_TABLE[j] - polygonCenter.x;
                final double y1 = radi * SIN_TABLE[j] - polygonCenter.y;

                // When either offset is exactly zero, the tabulated angle is used in place of
                // atan2. For example, atan2(0, -1) is +π, which lies outside the tabulated range
                // of -π to just under π.
                if (x1 == 0 || y1 == 0)
                    angle_current[j + 1] = ANGLES[j];
                else
                    angle_current[j + 1] = StrictMath.atan2(y1, x1);
                radius_current[j + 1] = StrictMath.sqrt(x1 * x1 + y1 * y1);

                if (angle_current[j + 1] > biggest)
                {
                    biggest = angle_current[j + 1];
                    biggest_angle = j + 1;
                }
                if (angle_current[j + 1] < smallest)
                {
                    smallest = angle_current[j + 1];
                    smallest_angle = j + 1;
                }
            }


            // Both indices stay -1 only when no angle compares greater or less than the start
            // values, which happens when every angle is NaN. That is the case when all radii are
            // zero: centroid() then divides 0 by a zero area. The condition is reported as a
            // failure to converge.
            if (biggest_angle == -1 || smallest_angle == -1) // if highest or lowest is still unset
            {
                throw new InvalidArgumentException("failed to converge");
            }


            // wrap the ends for the spline
            angle_current[0] = biggest - StrictMath.PI - StrictMath.PI;
            radius_current[0] = radius_current[biggest_angle];

            angle_current[NUM_SAMPLES + 1] = smallest + StrictMath.PI + StrictMath.PI;
            radius_current[NUM_SAMPLES + 1] = radius_current[smallest_angle];

            angle_current[NUM_SAMPLES + 2] = angle_current[smallest_angle + 1] + StrictMath.PI + StrictMath.PI;
            radius_current[NUM_SAMPLES + 2] = radius_current[smallest_angle + 1];

            // The spline is fitted through the 64 re-centred points plus three padding points. The
            // padding shifts the largest angle down by 2π, and the smallest angle and the point
            // after it up by 2π, so that resampling near -π and near +π has neighbours on both
            // sides.
            final NaturalCubicSpline spline = NaturalCubicSpline.create(angle_current, radius_current);

            // resample the radii at the standard angles
            for (int i = 0; i < NUM_SAMPLES; i++)
                coeffs[slice][i] = spline.evaluate(ANGLES[i]);

            if (!markerMode)
            {
                // pull the centre towards the marker spline
                Vector2d dt = springForce(slice + minSlice,
                    minSlice,
                    outline,
                    resolution,
                    xMarkerSpline,
                    yMarkerSpline);
                // With UPDATE_DAMPING = 0.8, a pull of 0.05 moves the centre by 0.04 per
                // iteration.
                dt.scale(UPDATE_DAMPING);
                outline[slice].add(dt);
            }
        }

        if (!markerMode)
        {

            // The reference splines are rebuilt only after every slice has been re-centred and
            // pulled. This way the next iteration's normals follow the new centre-line, and marker
            // mode leaves them unchanged.
            final double[] xit = new double[maxSlice - minSlice + 1];
            final double[] yit = new double[maxSlice - minSlice + 1];
            for (int i = 0; i <= maxSlice - minSlice; i++)
            {
                xit[i] = outline[i].x;
                yit[i] = outline[i].y;
            }

            // update the reference splines from the new centre-line
            xRefSpline.setValues(xit);
            yRefSpline.setValues(yit);
        }
    }

    /**
     * Computes the displacement that pulls the outline centre of a slice towards the marker spline.
     * The displacement grows with the square of the distance and is scaled by the stiffness divided
     * by the resolution squared.
     */
    private static Vector2d springForce(final int z,
                                        final int minSlice,
                                        final Point2d[] outline,
                                        final float resolution,
                                        final NaturalCubicSpline xSpline,
                                        final NaturalCubicSpline ySpline)
    {
        // z is an image slice number. The centre is looked up at z - minSlice to match outline's
        // indexing.
        final Point2d centroidPosition = outline[z - minSlice];  // current centre for this slice

        final double xMarker = xSpline.evaluate(z);
        final double yMarker = ySpline.evaluate(z);
        final Vector2d dt = new Vector2d(xMarker - centroidPosition.x, yMarker - centroidPosition.y);

        // The displacement is d · |d| · 4 / resolution², so it grows with the square of the
        // offset. For example, an offset of length 0.2 with resolution 2 gives a scale of 0.2 · 4
        // / 4 = 0.2 and a displacement of length 0.04. A zero resolution divides by zero.
        dt.scale(dt.length() * UNIT_SCALE * LONGITUDINAL_STIFFNESS / resolution / resolution);
        return dt;
    }

    /**
     * Computes the energy gradient across the boundary at one outline point.
     *
     * @param slice      the slice.
     * @param minSlice   the first slice of the cord.
     * @param nSlices    the number of slices in the image.
     * @param kk         the index of the outline point.
     * @param sliceSpacing the slice spacing.
     * @param outline    the outline centre for each slice.
     * @param coeffs     the outline radius at each angle for each slice.
     * @param adjust     optional reference radii, or null.
     * @param resolution the resolution of the outline.
     * @param xRefSpline the x reference spline.
     * @param yRefSpline the y reference spline.
     * @param xInterp    x-axis interpolator.
     * @param yInterp    y-axis interpolator.
     * @param zInterp    z-axis interpolator.
     * @return the energy gradient at the given point.
     */
    static float computeEnergyGradient(final int slice,
                                               final int minSlice,
                                               final int nSlices,
                                               final int kk,
                                               final float sliceSpacing,
                                               final Point2d[] outline,
                                               final double[][] coeffs,
                                               final double[][] adjust,
                                               final float resolution,
                                               final CubicSpline xRefSpline,
                                               final CubicSpline yRefSpline,
                                               final VolumeInterpolator xInterp,
                                               final VolumeInterpolator yInterp,
                                               final VolumeInterpolator zInterp)
    {
        // The slice index is offset by 0.5, so the z position is taken at the middle of the slice
        // rather than at its edge.
        final double zMm = ROI.pixPosToMm(slice + 0.5, nSlices, sliceSpacing);

        // The centre takes x and y from outline and z from the slice position, so the sample
        // points lie in the slice plane.
        final Point3d centre = new Point3d(outline[slice - minSlice].x, outline[slice - minSlice].y, zMm);
        final double xUnit = coeffs[slice - minSlice][kk] * COS_TABLE[kk];
        final double yUnit = coeffs[slice - minSlice][kk] * SIN_TABLE[kk];

        final Vector3d unit = new Vector3d(xUnit, yUnit, 0);
        final Point3d temp = new Point3d(centre);
        temp.add(unit);

        if (unit.length() > 0)
        {
            // normalise it for adding
            unit.normalize();
            // step size is a fraction of the resolution
            unit.scale(resolution * STEP_FRACTION);
        }

        // crossNormal is the local outward normal
        final Vector3d crossNormal = crossNormal(centre, temp, xRefSpline, yRefSpline, sliceSpacing);

        // Two steps back from the outline point give the innermost sample position.
        temp.sub(unit);
        temp.sub(unit);

        float sumE = 0f;

        for (int jj = -2; jj <= 2; jj++)
            if (jj != 0)  // to avoid going through actual position
            {
                // gradient at the sample point
                final Vector3d eGradient = sampleGradient(temp, xInterp, yInterp, zInterp);
                final float drsDotNormal = (float) eGradient.dot(crossNormal);
                // multiply by +-1 depending on whether inside or outside r(theta)
                sumE += drsDotNormal * StrictMath.signum(jj);
                temp.add(unit);
            }

        // signed squared deviation from the reference radius
        float sumDEmap = 0;
        // Without reference radii, only the image term contributes.
        if (adjust != null)
        {
            // normalised
            final double deltaCoeff = (adjust[slice - minSlice][kk] - coeffs[slice - minSlice][kk]) / resolution;
            // The squared deviation keeps the sign of the deviation. For example, a reference
            // radius of 1.2, a current radius of 1.0 and a resolution of 0.5 give a deviation of
            // 0.4 and a term of 0.5 · 0.16 = 0.08. A reference below the current radius gives
            // -0.08.
            sumDEmap = (float) (0.5 * deltaCoeff * deltaCoeff * Math.signum(deltaCoeff));
        }

        return sumE * DEFAULT_WEIGHT + sumDEmap;
    }

    /**
     * Computes the unit tangent of the reference centre-line at the given position.
     */
    static Vector3d computeNormal(final double z,
                                          final CubicSpline xRefSpline,
                                          final CubicSpline yRefSpline,
                                          final float sliceSpacing)
    {
        final double xRefSplineGradient = xRefSpline.slope(z) / sliceSpacing;
        final double yRefSplineGradient = yRefSpline.slope(z) / sliceSpacing;

        final Vector3d crossNormal = new Vector3d(xRefSplineGradient, yRefSplineGradient, 1);
        if (crossNormal.length() > 0)
            crossNormal.normalize();
        return crossNormal;
    }

    /**
     * Computes the unit vector perpendicular to the centre-line tangent that points from the
     * centre towards the outline point.
     *
     * @param centre The centre point.
     * @param temp The outline point.
     * @param xRefSpline The spline for our reference outline in the x-direction.
     * @param yRefSpline The spline for our reference outline in the y-direction.
     * @param sliceSpacing the slice spacing.
     * @return the normalised normal vector.
     */
    static Vector3d crossNormal(final Point3d centre,
                                        final Point3d temp,
                                        final CubicSpline xRefSpline,
                                        final CubicSpline yRefSpline,
                                        final float sliceSpacing)
    {
        // local normalised tangent of the centre-line
        final Vector3d crossNormal = computeNormal(centre.z, xRefSpline, yRefSpline, sliceSpacing);

        // vector from the centre to the outline point
        final Vector3d totalNormal = new Vector3d(temp);
        totalNormal.sub(centre);

        // if the radial vector is parallel to the tangent, use the tangent
        final Vector3d unitNormal = new Vector3d();
        // The cross product of the radial vector and the tangent is zero when the radial vector is
        // parallel to the tangent or has zero length, as for a zero radius. In that case the
        // tangent itself is returned.
        unitNormal.cross(totalNormal, crossNormal);  // cross product
        if (unitNormal.length() == 0) return crossNormal;

        // the vector perpendicular to the tangent in the plane of the radial vector
        unitNormal.cross(crossNormal, unitNormal);

        // The direction is flipped only when it points inwards, so the returned normal always
        // points away from the centre.
        if (unitNormal.dot(totalNormal) < 0)        // make it point outwards
            unitNormal.scale(-1);

        unitNormal.normalize();

        return unitNormal;
    }

    /**
     * Computes the smoothing weight for a slice from the mean normal gradient around its outline.
     *
     * @param slice         the slice.
     * @param minSlice      the first slice of the cord.
     * @param maxSlice      the last slice of the cord.
     * @param nSlices       the number of slices in the image.
     * @param sliceSpacing  the slice spacing.
     * @param coeffs        the outline radius at each angle for each slice.
     * @param outline       the outline centre for each slice.
     * @param xRefSpline    the x reference spline.
     * @param yRefSpline    the y reference spline.
     * @param xInterp       x-axis interpolator.
     * @param yInterp       y-axis interpolator.
     * @param zInterp       z-axis interpolator.
     * @return The smoothing term
     */
    static float computeSmoothingTerm(final int slice,
                                               final int minSlice,
                                               final int maxSlice,
                                               final int nSlices,
                                               final float sliceSpacing,
                                               final double[][] coeffs,
                                               final Point2d[] outline,
                                               final CubicSpline xRefSpline,
                                               final CubicSpline yRefSpline,
                                               final VolumeInterpolator xInterp,
                                               final VolumeInterpolator yInterp,
                                               final VolumeInterpolator zInterp)
    {

        final double zMm = ROI.pixPosToMm(slice + 0.5, nSlices, sliceSpacing);
        final Point3d centre = new Point3d(outline[slice - minSlice].x, outline[slice - minSlice].y, zMm);

        Vector3d gradient;        // for collecting the gradient
        Vector3d eGradient;
        Vector3d crossNormal;
        Vector3d unit = new Vector3d();
        double xUnit;
        double yUnit;
        Point3d temp = new Point3d();

        double sum_totalBorderNess = 0;

        for (int j = 0; j < NUM_SAMPLES; j++)
        {
            final double radi = coeffs[slice - minSlice][j];
            xUnit = radi * COS_TABLE[j];
            yUnit = radi * SIN_TABLE[j];

            unit.set(xUnit, yUnit, 0);
            temp.set(centre);
            temp.add(unit);

            // The normal is evaluated at the slice centre's z, which is the same z used for the
            // sample point.
            crossNormal = crossNormal(centre, temp, xRefSpline, yRefSpline, sliceSpacing);

            gradient = sampleGradient(temp, xInterp, yInterp, zInterp);
            eGradient = gradient;

            // The dot product is cast to float before it is added to the double sum, so each term
            // carries only float precision.
            sum_totalBorderNess += (float) eGradient.dot(crossNormal);
        }

        // mean normal gradient around the outline
        sum_totalBorderNess /= NUM_SAMPLES;
        // The weight is 1 + e^(-mean normal gradient), so it is always above 1. A mean of 0 gives
        // 2, a mean of -1 gives about 3.72, and a strong positive mean approaches 1.
        return (float) (1 + StrictMath.exp(-sum_totalBorderNess));
    }


    /**
     * Returns the complete 3-component gradient at a point.
     *
     * @param point the point to interpolate the gradient at.
     * @param xInterp x-axis interpolator.
     * @param yInterp y-axis interpolator.
     * @param zInterp z-axis interpolator.
     */
    protected static Vector3d sampleGradient(final Point3d point,
                                             final VolumeInterpolator xInterp,
                                             final VolumeInterpolator yInterp,
                                             final VolumeInterpolator zInterp)
    {
        final float[] samplePoint = new float[3];
        final float[] interpTemp = new float[1];

        // The coordinates are narrowed to float for the interpolators, so very large positions
        // lose precision.
        samplePoint[0] = (float) point.x;
        samplePoint[1] = (float) point.y;
        samplePoint[2] = (float) point.z;

        xInterp.interpolate(samplePoint, interpTemp);
        final float gradX = interpTemp[0];
        yInterp.interpolate(samplePoint, interpTemp);
        final float gradY = interpTemp[0];
        zInterp.interpolate(samplePoint, interpTemp);
        final float gradZ = interpTemp[0];
        return new Vector3d(gradX, gradY, gradZ);
    }


    /**
     * Calculates the centroid of a polygon stored as arrays of x and y coordinates.
     */
    static Point2d centroid(final double[] x, final double[] y)
    {
        final int total_vertex = x.length;
        double centroidPositionX = 0;
        double centroidPositionY = 0;
        final double signedArea;
        double current_coordinatesX;
        double following_coordinatesX;
        double current_coordinatesY;
        double following_coordinatesY;
        double unboundedArea;

        signedArea = polygonArea(x, y);

        for (int i = 0; i < total_vertex; i++)
        {
            current_coordinatesX = x[i];
            current_coordinatesY = y[i];

            if (i + 1 >= total_vertex)
            {
                following_coordinatesX = x[0];
                following_coordinatesY = y[0];
            }
            else
            {
                following_coordinatesX = x[i + 1];
                following_coordinatesY = y[i + 1];
            }

            // This is the shoelace cross term for the edge from vertex i to the next vertex, and
            // it wraps from the last vertex back to vertex 0.
            unboundedArea = current_coordinatesX * following_coordinatesY - following_coordinatesX * current_coordinatesY;
            centroidPositionX = centroidPositionX + (current_coordinatesX + following_coordinatesX) * unboundedArea;
            centroidPositionY = centroidPositionY + (current_coordinatesY + following_coordinatesY) * unboundedArea;
        }
        // A zero signed area, as for all-zero radii, makes both coordinates NaN or infinite.
        // updateOutline then reports this as a failure to converge.
        return new Point2d(centroidPositionX / (6 * signedArea), centroidPositionY / (6 * signedArea));
    }

    /**
     * Computes the signed area of a polygon stored as arrays of x and y coordinates.
     *
     * @param x x-values of all points.
     * @param y y-values of all points.
     * @return area of the polygon
     */
    public static double polygonArea(double[] x, double[] y)
    {
        final int total_vertices = x.length;

        double tempArea = 0;
        double current_coordinatesX;
        double following_coordinatesX;
        double current_coordinatesY;
        double following_coordinatesY;

        for (int i = 0; i < total_vertices; i++)
        {
            current_coordinatesX = x[i];
            current_coordinatesY = y[i];

            if (i + 1 >= total_vertices)
            {
                following_coordinatesX = x[0];
                following_coordinatesY = y[0];
            }
            else
            {
                following_coordinatesX = x[i + 1];
                following_coordinatesY = y[i + 1];
            }

            tempArea = tempArea + current_coordinatesX * following_coordinatesY - current_coordinatesY * following_coordinatesX;
        }
        // The area is positive for counter-clockwise vertices. For example, (0,0), (1,0), (1,1),
        // (0,1) gives 1. Points built from increasing ANGLES with positive radii run
        // counter-clockwise.
        return tempArea / 2;
    }

    /**
     * Compute the total normal gradient over the output outline ROIs.
     *
     * @return the total normal gradient.
     */
    float totalNormalForce()
    {
        double totalNormalForce = 0.0;
        final Point3d lower = new Point3d();
        final Vector3d normal = new Vector3d();

        try
        {
            // consider each slice...
            for (int slice = this.minSlice; slice <= this.maxSlice; slice++)
            {
                // Precondition: outputROIs holds one IrregularROI per slice from minSlice to
                // maxSlice, in slice order, and the gradient interpolators are already built. The
                // list is built like this when no narrower output range was requested.
                IrregularROI roi = (IrregularROI) this.outputROIs.get(slice - this.minSlice);
                double normalForce = 0.0;

                // As in the energy terms, z is taken at the middle of the slice.
                final double zMm = ROI.pixPosToMm((double) slice + 0.5, this.nSlices, this.pixelZSize);

                // sum up the contribution of the normal forces
                for (int coeff = 0; coeff < NUM_SAMPLES; coeff++)
                {
                    final Point2D point2d = roi.getVertex(coeff);
                    lower.set(point2d.getX(), point2d.getY(), zMm);
                    final Vector2d vector2d = roi.getNormal(coeff);
                    normal.set(vector2d.x, vector2d.y, 0);
                    final Vector3d gradient = sampleGradient(lower, this.xGradient, this.yGradient, this.zGradient);
                    normalForce += gradient.dot(normal);
                }

                totalNormalForce += normalForce;
            }
        }
        catch (ROIException re)
        {
            // the ROIs should be OK
            throw new InternalError(re.getMessage(), re);
        }


        return (float) totalNormalForce;
    }

}
