package com.velsavia.apps.cord;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.geom3d.IndexedQuadrilateralArray;
import com.velsavia.geom3d.ThreeDModelType;
import com.velsavia.geom3d.ThreeDModelWriter;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.TableSeparator;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.math.CubicSpline;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * A class that finds a spinal cord segment from a sequence of ROI cord outlines, and computes the cord's perpendicular cross-sectional area,
 * length and volume, and optionally produces a straightened cord image and a 3D render of the cord.
 */
public final class CordFinder2 extends MonitorWorker {
    /**
     * Number of progress dots printed while creating the straightened cord in verbose mode.
     */
    private static final int PROGRESS_STEPS = 30;

    /**
     * Cross-sectional area table title.
     */
    static final String AREA_TITLE = "Cross-Sectional Areas";

    /**
     * Distance axis label.
     */
    final static String DISTANCE_LABEL = "Distance along cord / mm";

    /**
     * Area axis label.
     */
    final static String AREA_LABEL = "Area / sq. mm";

    /**
     * The ImageOrganiserFrame that created this worker.
     */
    private final ImageOrganiserFrame frame;

    /**
     * The viewer where the image is being displayed, or null if not displaying an image.
     */
    private final ImageViewer imageDisplayer;

    /**
     * The image that CordFinder will analyse, or write out as a straightened-cord image.
     */
    private final ReadableImage image;

    /**
     * The most-like anatomical plane of the image.
     */
    private final MostLikePlane plane;

    /**
     * The flag that indicates if we must write out the cord shape as a VRML file.
     */
    private final boolean writeShape;

    /**
     * The flag that indicates if a report is to be shown.
     */
    private final boolean showReport;

    /**
     * The flag that indicates if a PDF report is to be written.
     */
    private boolean makePdf;

    /**
     * List of ROIs.
     */
    private final List<IrregularROI> rois;

    /**
     * The interpolator for the image pixel values.
     */
    private final VolumeInterpolator interpolator;

    /**
     * The original image pixel type.
     */
    private final PixelDataType pixelType;

    /**
     * Number of rows in the image.
     */
    private final int nRows;

    /**
     * Number of columns in the image.
     */
    private final int nCols;

    /**
     * Number of slices in the image.
     */
    private final int nSlices;

    /**
     * index of first cord slice.
     */
    private int firstSlice;

    /**
     * index of the last cord slice.
     */
    private int lastSlice;

    /**
     * The pixel size in the x direction, in mm.
     */
    private final float pixelXSize;

    /**
     * The pixel size in the y direction, in mm.
     */
    private final float pixelYSize;

    /**
     * The pixel size in the z direction, in mm.
     */
    private final float pixelZSize;

    /**
     * Flag that indicates if we must straighten the cord.
     */
    private final boolean straightenCord;

    /**
     * Name of the straightened-cord file, or null if the straightened-cord image is not written to a file.
     */
    private final String straightenedFileName;

    /**
     * Flag that indicates if we must create a full-resolution straightened cord.
     */
    private final boolean fullResolution;

    /**
     * The straightened-cord image that we produce, if requested.
     */
    private WritableImage straightenedImage;

    /**
     * Flag that tells if we are operating automatically.
     */
    private boolean automated = false;

    /**
     * x(z) curve for cord path.
     */
    CubicSpline xCurve = null;

    /**
     * y(z) curve for cord path.
     */
    CubicSpline yCurve = null;

    /**
     * The MonitorWorker to check for cancellation.
     */
    private final MonitorWorker cancelWorker;

    /**
     * Flag that is set true if CordFinder's output must be verbose.
     */
    private final boolean verbose;

    /**
     * Destination for text output, or null if no text output required.
     */
    private final PrintStream textOutput;

    /**
     * The constructor for the CordFinder2 class.
     *
     * @param frame            the ImageOrganiserFrame that created this worker.
     * @param imageIn          the ReadableImage to analyse.
     * @param roisIn           the list of ROIs to process.
     * @param automated        a flag that tells if we are operating automatically.
     * @param makeStraightened a flag that instructs CordFinder to make a straightened-cord image.
     * @param nameOutput       a flag that instructs CordFinder to write the straightened-cord image to a file.
     * @param fullResolution   a flag that tells if a full-resolution straightened-cord image is to be produced.
     * @param showReport       a flag that tells if a report is to be shown.
     * @param writeShape       a flag that instructs CordFinder to write a VRML file showing the entire cord.
     * @param makePdf          a flag that indicates if a PDF report is to be written.
     * @param canceller        the MonitorWorker that we check for cancellation, or null to indicate
     *                         that we are checking cancellation ourself.
     * @param verbose          true if output must be verbose.
     * @throws InvalidArgumentException if the CordFinder cannot be constructed from the supplied information.
     */
    CordFinder2(
            final ImageOrganiserFrame frame,
            final ReadableImage imageIn,
            final List<ROI> roisIn,
            final boolean automated,
            final boolean makeStraightened,
            final boolean nameOutput,
            final boolean fullResolution,
            final boolean showReport,
            final boolean writeShape,
            final boolean makePdf,
            final MonitorWorker canceller,
            final boolean verbose) throws InvalidArgumentException {
        super(frame, "CordFinder");

        this.frame = frame;
        this.imageDisplayer = null;

        // ROIs that are not IrregularROI are dropped. This constructor adds them as given, while
        // the viewer constructor adds clones.
        this.rois = new LinkedList<>();
        if (roisIn != null) {
            for (ROI roi : roisIn) {
                if (roi instanceof IrregularROI)
                    this.rois.add((IrregularROI) roi);
            }
        }
        this.writeShape = writeShape;

        final String suggestedFileName = imageIn.getSuggestedFileName();

        try {
            this.pixelType = imageIn.getPresentationPixelDataType();

            // Pixel types with more than one array element per pixel are rejected.
            if (this.pixelType.getArrayElementsPerPixel() != 1)
                throw (new InvalidArgumentException(this.getProgName() + " doesn't work with " +
                        this.pixelType.toString() + " images"));

            this.nCols = imageIn.getNCols();
            this.nRows = imageIn.getNRows();
            this.nSlices = imageIn.getNSlices();
            this.pixelXSize = imageIn.getPixelXSize();
            this.pixelYSize = imageIn.getPixelYSize();
            this.pixelZSize = imageIn.getPixelZSize();

            this.straightenCord = makeStraightened;
            // The interpolator exists only when a shape or a straightened cord is requested.
            // writeCordShape and writeStraightenedCord read it without checking for null. The
            // FIXED boundary with 0 makes samples outside the volume read as 0.
            if (writeShape || makeStraightened) {
                this.interpolator =
                        VolumeInterpolator.getInstance(imageIn.getPix(true),
                                this.pixelType,
                                this.nCols,
                                this.nRows,
                                this.nSlices,
                                this.pixelXSize,
                                this.pixelYSize,
                                this.pixelZSize,
                                BoundaryCondition.FIXED,
                                0.0f,
                                InterpolationType.LINEAR);
            } else
                this.interpolator = null;

            this.image = imageIn;

            // work out file name
            if (nameOutput)
                this.straightenedFileName = ImageName.addSuffix(new File(suggestedFileName), "Cord");
            else
                this.straightenedFileName = null;

            this.fullResolution = fullResolution;
            // An unknown plane falls back to axial. The plane sets the orientation of the
            // straightened image.
            MostLikePlane plane = imageIn.getMostLikePlane();
            if (plane == null || plane == MostLikePlane.UNKNOWN)
                plane = MostLikePlane.AXIAL;
            this.plane = plane;

            // get the cord centres
            fitCurves();

            // Text output goes to the terminal only when there is no frame and a report was
            // requested.
            if (this.frame == null && showReport)
                this.textOutput = System.out;
            else
                this.textOutput = null;

            this.automated = automated;
            this.showReport = showReport;
            this.makePdf = makePdf;
            // A null canceller means this worker checks its own cancellation.
            this.cancelWorker = canceller == null ? this : canceller;
            this.verbose = verbose;
        } catch (InvalidImageException e) {
            // Image and interpolator failures are all reported as InvalidArgumentException.
            throw new InvalidArgumentException(e.getMessage(), e);
        } catch (ParameterNotSetException e) {
            throw new InvalidArgumentException(e.getMessage(), e);
        } catch (InstantiationException e) {
            throw new InvalidArgumentException("could not process: " + e.getMessage(), e);
        }
    }

    /**
     * Constructor for the CordFinder2 class.
     *
     * @param frame            the ImageOrganiserFrame that created this worker.
     * @param image            the ReadableImage to analyse.
     * @param imageDisplayer   the ImageViewer where the image is displayed.
     * @param makeStraightened a flag that instructs CordFinder to make a straightened-cord image.
     * @param nameOutput       a flag that instructs CordFinder to write the straightened-cord image to a file.
     * @param fullResolution   a flag that tells if a full-resolution straightened-cord image is to be produced.
     * @param showReport       a flag that tells if a report is to be shown.
     * @param writeShape       a flag that instructs CordFinder to write a VRML file showing the entire cord.
     * @throws InvalidArgumentException if the CordFinder cannot be constructed from the supplied information.
     */
    CordFinder2(
            final ImageOrganiserFrame frame,
            final DisplayableImage image,
            final ImageViewer imageDisplayer,
            final boolean makeStraightened,
            final boolean nameOutput,
            final boolean fullResolution,
            final boolean showReport,
            final boolean writeShape) throws InvalidArgumentException {
        super(frame, "CordFinder");

        this.frame = frame;
        this.imageDisplayer = imageDisplayer;
        this.rois = new LinkedList<>();

        // The viewer must implement CanAddROIToFrame, because that is the only way its ROIs are
        // obtained.
        if (imageDisplayer instanceof CanAddROIToFrame) {
            try {
                // check that the image has ROIs
                if (!(((CanAddROIToFrame) imageDisplayer).hasCurrentROIs()))
                    throw (new InvalidArgumentException("image has no ROIs"));
                // get the ROIs
                for (ROI roi : ((CanAddROIToFrame) imageDisplayer).getROIs()) {
                    if (roi instanceof IrregularROI)
                        this.rois.add(((IrregularROI) roi).clone());
                }
            } catch (ROIException e) {
                throw new InvalidArgumentException(e.getMessage(), e);
            }

            this.writeShape = writeShape;
            final String suggestedFileName = image.getSuggestedFileName();

            try {
                this.pixelType = image.getPresentationPixelDataType();

                if (this.pixelType.getArrayElementsPerPixel() != 1)
                    throw (new InvalidArgumentException(this.getProgName() + " doesn't work with " +
                            this.pixelType.toString() + " images"));

                this.nCols = image.getNCols();
                this.nRows = image.getNRows();
                this.nSlices = image.getNSlices();
                this.pixelXSize = image.getPixelXSize();
                this.pixelYSize = image.getPixelYSize();
                this.pixelZSize = image.getPixelZSize();

                this.straightenCord = makeStraightened;
                if (writeShape || makeStraightened) {
                    this.interpolator =
                            VolumeInterpolator.getInstance(image.getPix(true),
                                    this.pixelType,
                                    this.nCols,
                                    this.nRows,
                                    this.nSlices,
                                    this.pixelXSize,
                                    this.pixelYSize,
                                    this.pixelZSize,
                                    BoundaryCondition.FIXED,
                                    0.0f,
                                    InterpolationType.LINEAR);
                } else
                    this.interpolator = null;

                this.fullResolution = fullResolution;
                this.image = image;
            } catch (InvalidImageException e) {
                throw new InvalidArgumentException(e.getMessage(), e);
            } catch (ParameterNotSetException e) {
                throw new InvalidArgumentException(e.getMessage(), e);
            } catch (InstantiationException e) {
                throw new InvalidArgumentException("could not process: " + e.getMessage(), e);
            }

            // work out the file name
            if (nameOutput)
                this.straightenedFileName = ImageName.addSuffix(new File(suggestedFileName), "Cord");
            else
                this.straightenedFileName = null;

            MostLikePlane plane = image.getMostLikePlane();
            if (plane == null || plane == MostLikePlane.UNKNOWN)
                plane = MostLikePlane.AXIAL;
            this.plane = plane;

            // This check catches a viewer whose ROIs exist but include no IrregularROI.
            if (this.rois == null || this.rois.size() == 0)
                throw (new InvalidArgumentException("there are no cord outline ROIs"));

            // get the cord centres
            fitCurves();

            if (this.frame == null && showReport)
                this.textOutput = System.out;
            else
                this.textOutput = null;

            this.showReport = showReport;

            // A viewer run always checks its own cancellation and is never verbose. automated and
            // makePdf keep their default of false.
            this.cancelWorker = this;
            this.verbose = false;
        } else
            throw new InvalidArgumentException("image displayer cannot display ROIs");
    }

    /**
     * Fit x(z) and y(z) curves through the cord centres, by interpolating the cord outline ROIs.
     *
     * @throws InvalidArgumentException if there is a problem with the ROIs.
     */
    private void fitCurves() throws InvalidArgumentException {
        // get first and last cord slices
        int cordFirstSlice = Integer.MAX_VALUE;
        // The MAX/MIN starting values mean an empty ROI list leaves first greater than last, which
        // the check below turns into an exception. The list-based constructor relies on this,
        // because it has no emptiness check of its own.
        int cordLastSlice = Integer.MIN_VALUE;
        for (ROI roi : this.rois) {
            int roiSlice = roi.getSlice();
            if (roiSlice < cordFirstSlice)
                cordFirstSlice = roiSlice;
            if (roiSlice > cordLastSlice)
                cordLastSlice = roiSlice;
        }
        this.firstSlice = cordFirstSlice;
        this.lastSlice = cordLastSlice;
        if (cordFirstSlice > cordLastSlice)
            throw new InvalidArgumentException("no cord outline ROIs in ROI file");

        // check each slice between first and last contains only one ROI
        double nROIsForSlice[] = new double[lastSlice - firstSlice + 1];
        // Integer.MIN_VALUE marks a slot that no ROI has claimed yet. The array has one slot per
        // slice in the range: slices 4 to 9 give 6 slots.
        Arrays.fill(nROIsForSlice, Integer.MIN_VALUE);

        // get the centroids of all the ROIs
        double[] cordXCentres = new double[lastSlice - firstSlice + 1];
        double[] cordYCentres = new double[lastSlice - firstSlice + 1];
        int n = 0;
        // This test is always true here, because both constructors put only IrregularROIs into the
        // list.
        for (ROI roi : this.rois) {
            if (roi instanceof IrregularROI) {
                // ROIs must arrive in ascending slice order with exactly one per slice. The n-th
                // ROI must lie on firstSlice + n, so with firstSlice 4 the third ROI must be on
                // slice 6. A slot still holding the MIN_VALUE marker means no earlier ROI claimed
                // that slice. The duplicate message counts slices from one.
                int slice = roi.getSlice();

                // check no more than one ROI in this slice
                if (nROIsForSlice[slice - firstSlice] != Integer.MIN_VALUE)
                    throw new InvalidArgumentException("slice " +
                            Integer.toString(slice + 1) + " contains more than one ROI");
                nROIsForSlice[n] = slice;

                // check no gaps in between slices
                if (slice - firstSlice != n)
                    throw new InvalidArgumentException("slice " +
                            Integer.toString(slice) + " does not contain an ROI");

                // work out the centroid, and save it for the spline fit
                Point2D vertices[] = ((IrregularROI) roi).getVertices();
                double vertX[] = new double[vertices.length];
                double vertY[] = new double[vertices.length];
                int i = 0;
				for (Point2D p : vertices) {
					vertX[i] = p.getX();
					vertY[i] = p.getY();
					i++;
				}
                Point2d centroidPos = CordFinder3.centroid(vertX, vertY);
                cordXCentres[n] = centroidPos.x;
                cordYCentres[n] = centroidPos.y;

                n++;
            }
        }

        // set up the spline fits
        if (cordFirstSlice != cordLastSlice) {
            // Both splines are indexed by slice number, with one centre per slice from first to
            // last. A single slice is widened to three equal centres over slice-1 to slice+1,
            // which gives a constant curve through the one centroid.
            this.xCurve = new CubicSpline(cordFirstSlice, cordLastSlice, cordXCentres, false);
            this.yCurve = new CubicSpline(cordFirstSlice, cordLastSlice, cordYCentres, false);
        } else {
            // special case with only one slice
            this.xCurve = new CubicSpline(cordFirstSlice - 1,
                    cordLastSlice + 1,
                    new double[]{cordXCentres[0], cordXCentres[0], cordXCentres[0]},
                    false);
            this.yCurve = new CubicSpline(cordFirstSlice - 1,
                    cordLastSlice + 1,
                    new double[]{cordYCentres[0], cordYCentres[0], cordYCentres[0]},
                    false);
        }
    }

    /**
     * Find the x-y positions of the cord in ROIs.
     * Write a straightened-cord image if requested.
     *
     * @return ExitStatus.NORMAL under normal operation.
     * @throws InternalError if an internal problem occurred.
     */
    @Override
    public ExitStatus doInBackground() {
        // The worker runs below normal priority so that interactive threads take precedence during
        // the long sampling loops.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try {
            // generate a VRML file of the whole cord if requested
            if (this.writeShape)
                writeCordShape();

            // loop along spline in small slice steps
            double length = 0.0;
            // The walk starts at the first ROI's slice. This depends on the ascending, gap-free
            // order that fitCurves enforces.
            double z = this.rois.get(0).getSlice();
            double step =.0001;
            LinkedList<Point2d> areas = new LinkedList<>();
            double volume = 0.0;
            double nextLength;
            for (ROI roi : this.rois) {
                int slice = roi.getSlice();

                // nextLength is the path length from the previous ROI to this one. For the first
                // ROI, z already equals its slice, so both lengths stay at zero.
                nextLength = 0.0;
                while (z < slice) {
                    // get curve position and gradient
                    double xGrad = xCurve.slope(z) / pixelZSize;
                    double yGrad = yCurve.slope(z) / pixelZSize;

                    length += StrictMath.sqrt(1.0 + xGrad * xGrad + yGrad * yGrad) * step * pixelZSize;
                    nextLength += StrictMath.sqrt(1.0 + xGrad * xGrad + yGrad * yGrad) * step * pixelZSize;
                    z += step;
                }

                // get perpendicular cross-sectional area at z
                Vector3d normal = CordFinder3.computeNormal(slice, xCurve, yCurve, pixelZSize);

                // get ROI stats
                double area;
                ROIStats roiStats = roi.getStats(null, (PixelDataType) null, this.nCols, this.nRows, 0, this.pixelXSize, this.pixelYSize, (ComplexMode) null);
                if (roiStats != null) {
                    // The outline area is scaled by the z component of the cord normal. With
                    // normal.z of 0.866, an outline of 50 sq. mm gives 43.3 sq. mm. A null stats
                    // result adds neither an area point nor a volume slab.
                    area = roiStats.area * normal.z;

                    // store area vs position
                    areas.add(new Point2d(length, area));

                    // Trapezium rule: the mean of the last two areas times the path length between
                    // their ROIs. Areas of 40 and 44 sq. mm, 3 mm apart, add 126 cubic mm.
                    if (areas.size() > 1) // work out next volume slab
                        volume += (areas.get(areas.size() - 1).y + areas.get(areas.size() - 2).y) * nextLength / 2.0;
                }
            }

            // If no ROI produced stats, the area list is empty and this get throws. That ends in
            // the InternalError thrown by the generic catch below.
            double cordLength = areas.get(areas.size() - 1).x;

            if (this.straightenCord)
                writeStraightenedCord(cordLength);

            if (this.textOutput != null) {
                final String sep = TableSeparator.getPreferred().separator;
                ActionHistoryItem actionHistoryItem = new ActionHistoryItem("Cord found");
                this.textOutput.println("# " + actionHistoryItem.toString());
                this.textOutput.println("# Build version=\"" + Build.getVersion() + "\"");
                this.textOutput.println("# Cord-length" + sep + "perpendicular-area");
                // Rows are listed last point first, with distances measured back from the far end.
                // With a cord length of 30 and points at 0, 10 and 30, the printed distances are
                // 0, 20 and 30.
                Iterator<Point2d> iterator = areas.descendingIterator();
                while (iterator.hasNext()) {
                    Point2d p = iterator.next();
                    this.textOutput.println(LocaleIndependentFormats.FOUR_DP_FORMAT.format(cordLength - p.x) +
                            sep +
                            LocaleIndependentFormats.FOUR_DP_FORMAT.format(p.y));
                }
                this.textOutput.println("&");
            }

            // show graph if requested
            if (frame != null && showReport) {
                GraphWindow graphWindow = new GraphWindow("Cross-Sectional Area",
                        frame,
                        null,
                        false);
                float[] x = new float[areas.size()];
                float[] y = new float[areas.size()];
                Iterator<Point2d> iterator = areas.descendingIterator();
                int j = 0;
				while (iterator.hasNext()) {
					Point2d p = iterator.next();
					x[j] = (float) (cordLength - p.x);
					y[j] = (float) p.y;
					j++;
				}
                LineSeries lineSeries = new LineSeries(x, y, LocaleIndependentFormats.FOUR_DP_FORMAT, LocaleIndependentFormats.FOUR_DP_FORMAT);
                lineSeries.setDrawLines(true);
                lineSeries.setDrawSymbols(false);
                graphWindow.graphPanel.addSeries(lineSeries);
                graphWindow.setReadout(GridMode.XY, "Distance=", "Area=", "mm", "sq. mm");
                graphWindow.graphPanel.setXLabel(DISTANCE_LABEL);
                graphWindow.graphPanel.setYLabel(AREA_LABEL);
                graphWindow.setVisible(true);
            }

            // generate the report
            String postFix = "";
            if (this.automated)
                postFix = "(automated) ";
            List<String> lines = new LinkedList<>();
            lines.add("For image: " + this.image.getSuggestedFileName());
            // The length is zero only for a single slice. In that case the one measured area is
            // reported, and no length or volume is given.
            if (cordLength > 0) {
                lines.add(postFix + "Cord length=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(cordLength) + " mm");
                // The average area is volume divided by length. For example, 900 cubic mm over 30
                // mm gives 30 sq. mm.
                lines.add(postFix + "Average cord area=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(volume / cordLength) + " sq. mm");
                lines.add(postFix + "Cord volume=" + LocaleIndependentFormats.FOUR_DP_FORMAT.format(volume) + " cubic mm");
            } else {
                lines.add(postFix + "Average cord area=" +
                        LocaleIndependentFormats.FOUR_DP_FORMAT.format(areas.get(0).getY()) + " sq. mm");
            }

            if (this.showReport) {
                ReportGenerator generator = null;
                try {
                    // Without a frame, the report lines go to standard output, and any PDF is
                    // named after the image with a .pdf extension.
                    if (this.frame == null) {
                        // output to the terminal
                        for (String line : lines)
                            System.out.println(getProgName() + ": " + line);
                        if (this.makePdf)
                            generator = new PdfReportGenerator("Cord Finder",
                                    new File(ImageName.addExtension(this.image.getSuggestedFileName(), ".pdf")));
                    } else {
                        // get where to create the report
                        generator = ReportGenerator.getInstance(this.frame,
                                lines,
                                "Cord Finder",
                                this.image.getSuggestedFileName());
                        // A null generator means the user declined to choose where the report
                        // goes.
                        if (generator == null)
                            this.frame.showStatus("report generation cancelled");
                    }

                    // write the report
                    if (generator != null)
                        this.writeReport(generator,
                                this.image,
                                this.firstSlice,
                                this.lastSlice,
                                lines,
                                cordLength,
                                areas,
                                this.automated);
                } catch (IOException | DocumentException e) {
                    if (this.frame != null) {
                        this.frame.showError("could not create report: " + e.getMessage());
                        this.frame.showStatus("could not create report");
                    } else {
                        System.err.println(this.getProgName() + ": WARNING: problem writing report: " +
                                e.getMessage());
                    }
                } catch (Exception e) {
                    if (this.frame != null) {
                        this.frame.showError("could not create report: " + e.getMessage());
                        this.frame.showStatus("could not create report");
                    } else {
                        System.err.println(this.getProgName() + ": WARNING: problem writing report: " +
                                e.getMessage());
                    }
                    e.printStackTrace();
                }
            }
        } catch (InvalidArgumentException e) {
            // errorMessage is kept so that done() can show it in the frame after the worker
            // finishes.
            this.errorMessage = e.getMessage();
            throw new InternalError(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            this.errorMessage = e.getMessage();
            throw new InternalError(e.getMessage());
        } finally {
            if (this.frame != null)
                this.frame.removeActionWorker(this);
            // The image is closed only when no viewer holds it. An image shown in a viewer stays
            // open for that viewer.
            if (this.imageDisplayer == null) {
                try {
                    this.image.close();
                } catch (IOException | InvalidImageException ignored) {
                }
            }
        }

        return ExitStatus.NORMAL;
    }

    @Override
    public void done() {
        // allow interaction with the frame and viewer again
        if (this.frame != null) {
            // Cursors are restored only for the viewer-based constructor, which is the only one
            // that sets imageDisplayer.
            if (this.imageDisplayer != null) // we're running from a ImageOrganiserFrame
                this.frame.readyCursors();
            this.frame.setEnabled(true);
            this.frame.showStatus("cord calculation complete");
        }

        super.done();

        // Errors are shown only after super.done(), and never for a cancelled run.
        if (!this.isCancelled() && this.errorMessage != null && this.frame != null) {
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
        }
    }

    /**
     * Write the report to a file if requested.
     *
     * @param generator the report generator.
     * @param image     the image from which the report was generated.
     * @param first     the first slice for analysis.
     * @param last      the last slice for analysis.
     * @param lines     information lines to include in the ROI statistics.
     * @param length    the cord length.
     * @param areas     the cross-sectional areas vs distance along the cord.
     * @param automated flag that tells if cord segmentation was done automatically.
     */
    void writeReport(final ReportGenerator generator,
                     final ReadableImage image,
                     final int first,
                     final int last,
                     final List<String> lines,
                     final double length,
                     final LinkedList<Point2d> areas,
                     final boolean automated) {
        String columnNames[] = new String[]{
                "l / mm",
                "Area / sq. mm"
        };

        try {
            Font font = new Font(); // default font
            font.setStyle(Font.BOLD);
            generator.addImageInfo(image);
            generator.addParagraph("Pixel width=" +
                    LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelXSize) + " mm");
            generator.addParagraph("Pixel height=" +
                    LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelYSize) + " mm");
            generator.addParagraph("Pixel depth=" +
                    LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelZSize) + " mm");
            // Slice numbers in the report count from one.
            generator.addParagraph("Cord segmented between slices " +
                    Integer.toString(first + 1) +
                    " and " +
                    Integer.toString(last + 1));
            generator.addParagraph(" ");
            for (String line : lines)
                generator.addParagraph(line);
            generator.addParagraph(" ");
            // The table uses the same reversed distances as the text output, so its first row is
            // at distance 0. Values pass through float before being stored.
            double[][] tableData = new double[areas.size()][2];
            Iterator<Point2d> iterator = areas.descendingIterator();
            int n = 0;
			while (iterator.hasNext()) {
				Point2d p = iterator.next();
				tableData[n][0] = (float) (length - p.x);
				tableData[n][1] = (float) p.y;
				n++;
			}
            generator.addTable(AREA_TITLE,
                    columnNames,
                    tableData,
                    LocaleIndependentFormats.FOUR_DP_FORMAT);
            generator.generateReport();
            if (this.frame != null)
                this.frame.showStatus("report written");
        } catch (DocumentException e) {
            if (this.frame != null) {
                this.frame.showError("problem writing report: " + e.getMessage());
                this.frame.showStatus("report has not been saved");
            } else {
                System.err.println(this.getProgName() + ": WARNING: problem writing report: " + e.getMessage());
            }
        } catch (IOException e) {
            if (this.frame != null) {
                this.frame.showError("problem writing report: " + e.getMessage());
                this.frame.showStatus("report has not been saved");
            } else {
                System.err.println(this.getProgName() + ": WARNING: problem writing report: " + e.getMessage());
            }
        }
    }

    /**
     * Write the whole cord shape as a VRML file.
     */
    public void writeCordShape() {
        // A single slice has no pair of outline rings to join, so no shape is written.
        if (this.lastSlice == this.firstSlice)
            return; // cord length is zero, so don't show shape

        // set up a list of points, and normals,for the Java3D object so that adjacent faces are created
        List<Point3f> pointList = new ArrayList<>();
        // Points are appended slice by slice, in vertex order. The quad indices below assume
        // exactly 64 vertices per ROI outline, so ring k starts at point k * 64.
        for (int slice = this.firstSlice; slice <= this.lastSlice; slice++) {
            // find vertices with this slice
            for (IrregularROI roi : this.rois) {
                if (roi.getSlice() == slice) {
                    // slice + 0.5 places the ring at the slice's centre, in mm.
                    float zWorld = (float) ROI.pixPosToMm(slice + 0.5, this.nSlices, this.pixelZSize);
                    for (java.awt.geom.Point2D point2D : roi.getVertices())
                        pointList.add(new Point3f((float) point2D.getX(), (float) point2D.getY(), zWorld));
                }
            }
        }

        // set up index vertices for the IndexedQuadrilateralArray object
        int[] indices = new int[(this.lastSlice - this.firstSlice) * 64 * 4];
        // Each gap between consecutive slices gives 64 quads of 4 indices. Slices 3 to 7 have 4
        // gaps, which gives 1024 indices.
        int i = 0;
        for (int slice = 0; slice < this.lastSlice - this.firstSlice; slice++) {
            // go around and create the conical torus
            for (int j = 0; j < 63; j++) {
                // Quad j joins vertices j and j+1 on this ring to the same vertices on the next
                // ring, for j from 0 to 62.
                indices[i++] = slice * 64 + j;
                indices[i++] = slice * 64 + j + 1;
                indices[i++] = (slice + 1) * 64 + j + 1;
                indices[i++] = (slice + 1) * 64 + j;
            }

            // the last face
            indices[i++] = slice * 64 + 64 - 1;
            // The closing quad joins vertex 63 back to vertex 0, so each band goes all the way
            // round.
            indices[i++] = slice * 64;
            indices[i++] = (slice + 1) * 64;
            indices[i++] = (slice + 1) * 64 + 64 - 1;
        }

        try (IndexedQuadrilateralArray js = new IndexedQuadrilateralArray(pointList.size(), indices, true, true, 1.0f)) {
            js.setCoordinates(pointList.toArray(new Point3f[0]));

            // calculate the normals
            int nPoints = pointList.size();
            Vector3f[] normals = new Vector3f[nPoints];

            Point3d point3d = new Point3d();
            float[] vertexInt = new float[nPoints];
            // The sampling offset along the normal is a tenth of the mean pixel size. With 0.5 mm
            // pixels, that is 0.05 mm.
            float imageSpacing = (pixelXSize + pixelYSize) / 20.0f; // distance to jump along vector
            int pointCount = 0;
            float pval[] = new float[3];
            float interpolated[] = new float[1];
            for (int slice = this.firstSlice; slice <= this.lastSlice; slice++) {
                // find vertices with this slice
                for (IrregularROI roi : this.rois) {
                    if (roi.getSlice() == slice) {
                        float zPos = (float) ROI.pixPosToMm(slice + 0.5, this.nSlices, this.pixelZSize);
                        for (Point2D point2D : roi.getVertices()) {
                            point3d.set(point2D.getX(), point2D.getY(), zPos);
                            Point3d cordPos = new Point3d(this.xCurve.interpolate(slice),
                                    this.yCurve.interpolate(slice),
                                    zPos);
                            Vector3d cordNormal = CordFinder3.crossNormal(cordPos,
                                    point3d,
                                    this.xCurve, this.yCurve,
                                    this.pixelZSize);

                            // move point up outwards along normal at the current point
                            normals[pointCount] = new Vector3f((float) cordNormal.x, (float) cordNormal.y, (float) cordNormal.z);
                            // The stored normal is scaled to the sampling offset, so the normals
                            // passed to setNormals have that length rather than unit length.
                            normals[pointCount].scale(imageSpacing);
                            point3d.add(new Vector3d(normals[pointCount].x,
                                    normals[pointCount].y,
                                    normals[pointCount].z));

                            // get interpolated image intensity
                            for (i = 0; i < 3; i++) {
                                // The point starts one offset outside the surface and moves inward
                                // after each sample. The three intensities summed are therefore at
                                // +1, 0 and -1 offsets along the normal. i is reused here because
                                // the index array is already complete.
                                pval[0] = (float) point3d.x;
                                pval[1] = (float) point3d.y;
                                pval[2] = (float) point3d.z;
                                this.interpolator.interpolate(pval,
                                        interpolated);
                                vertexInt[pointCount] += interpolated[0];
                                point3d.sub(new Vector3d(normals[pointCount].x,
                                        normals[pointCount].y,
                                        normals[pointCount].z));
                            }
                            pointCount++;
                        }
                    }
                }
            }
            js.setNormals(normals);

            // The minimum and maximum of the summed intensities set the colour scale for the
            // vertices.
            float minValue = Float.MAX_VALUE;
            float maxValue = -Float.MAX_VALUE;
            for (float v : vertexInt) {
                if (v < minValue)
                    minValue = v;
                if (v > maxValue)
                    maxValue = v;
            }
            float range = maxValue - minValue;

            // set up the colours
            Color[] colours = new Color[nPoints];
            pointCount = 0;
            for (float v : vertexInt) {
                // Fractions up to 0.5 ramp red from black to full red. Above 0.5, red stays full
                // while green and blue rise from 0.25 to 0.5, so a fraction of 0.8 gives (1, 0.4,
                // 0.4).
                float fraction = (v - minValue) / range;
                if (fraction > 0.5)
                    colours[pointCount] = new Color(1.0f, fraction / 2.0f, fraction / 2.0f);
                else
                    colours[pointCount] = new Color(fraction * 2.0f, 0.0f, 0.0f);
                pointCount++;
            }
            js.setColors(colours);

            // write the shape
            try {
                String filename = ImageName.addExtension(this.image.getSuggestedFileName(),
                        ThreeDModelType.VRML.fileExtension);
                if (this.frame != null)
                    this.frame.showStatus("writing cord shape to " + filename);
                else
                    System.out.print(this.getProgName() + ": writing cord shape to " + filename + " ...");
                File outputFile = new File(filename);
                outputFile.getCanonicalPath();
                // Any existing output file is removed before the model is written. The delete
                // result is not checked.
                if (outputFile.exists()) // attempt to delete file
                    outputFile.delete();

                try (ThreeDModelWriter vrmlWriter = new ThreeDModelWriter(ThreeDModelType.VRML, outputFile)) {
                    vrmlWriter.writeModel(js);
                }

                if (this.frame != null)
                    this.frame.showStatus("cord shape written to " + filename);
                else
                    System.out.println(" done.");
            } catch (IOException e) {
                // A write failure is only recorded in errorMessage, and the rest of doInBackground
                // carries on.
                this.errorMessage = "could not write VRML file: " + e.getMessage();
            }
        }
    }

    /**
     * Write the straightened cord image.
     *
     * @param cordLength the length of the cord in mm.
     * @throws InvalidArgumentException if the straightened cord image cannot be created.
     */
    @SneakyThrows
    private void writeStraightenedCord(final double cordLength) throws InvalidArgumentException {
        // The InvalidArgumentException thrown in this method is handled by the catch blocks in
        // doInBackground.
        if (verbose) {
            if (this.straightenedFileName != null)
                System.out.println(this.getProgName() + ": straightened cord will be written to " + this.straightenedFileName);
            System.out.print(this.getProgName() + ": creating straightened cord .");
        }
        if (this.frame != null)
            this.frame.showStatus("creating straightened cord image ...");

        // set up a ProgressMonitor to show progress
        short nNewSlices = (short) StrictMath.ceil(cordLength / pixelZSize);
        // nNewSlices is ceil(cordLength / pixelZSize). For example, 45.2 mm with 3 mm slices gives
        // ceil(15.07) = 16. A zero-length cord, from a single ROI, is raised to one slice.
        if (nNewSlices < 1)
            nNewSlices = 1;
        if (frame != null) {
            this.monitor = new ProgressMonitor(frame,
                    this.getProgName() + ": writing straightened cord image ...",
                    "",
                    0,
                    nNewSlices - 1);
        }
        // One output slice gives a rank-2 image of {nRows, nCols}; more give rank 3 with slices
        // first. The index arrays filled in the sampling loop must follow the same layout.
        int imRank = nNewSlices == 1 ? 2 : 3;
        int[] imDims = nNewSlices == 1 ? new int[]{nRows, nCols} : new int[]{nNewSlices, nRows, nCols};
        try {
            this.straightenedImage = ImageUtils.getWritableImage(this.image, imRank, imDims);
        } catch (IOException | InvalidImageException e) {
            // Failure to create the output image is reported as InvalidArgumentException.
            throw new InvalidArgumentException("could not create a " +
                    "straightened cord image: " + e.getMessage());
        }

        // The spacing written here must match the offsets used when sampling rows and columns
        // below. With 0.8 mm pixels at half resolution, the image records 0.4 mm, and samples are
        // 0.4 mm apart.
        try {
            // set correct pixel size
            if (this.fullResolution)
                this.straightenedImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize});
            else
                this.straightenedImage.setPixelSpacing(new Float[]{pixelXSize / 2.0f, pixelYSize / 2.0f, pixelZSize});

            // correct the image orientation and position
            Point3f iPP = new Point3f();
            // The orientation comes from the image's most-like plane, which is axial when the
            // plane was unknown.
            this.straightenedImage.setImageOrientationPositionPatient(this.plane.getImageOrientationPatient(), iPP, true);

            // make the straightened cord by taking slices along the cord perpendicular to the gradient
            double posAlongCord = 0.0;
            double z = this.rois.get(0).getSlice();
            // A step of 0.0001 slices means a cord spanning 20 slices takes 200,000 iterations of
            // this loop.
            final double step = .0001; // step size along the cord, in slices
            // work out position & gradient along cord
            Vector3d slope;
            Vector3d cordSlope = new Vector3d();
            Vector3d pixSlope = new Vector3d();
            Vector3d rowSlide = new Vector3d();
            Vector3d colSlide = new Vector3d();
            Point3d slicePos = new Point3d();
            double nextSliceZPos = -Float.MAX_VALUE;
            int slice = 0;
            float[] pval = new float[3];
            float[] interpolated = new float[1];
            int[] sliceIndices1 = new int[imRank];
            int[] sliceIndices2 = new int[imRank];
            float progress = 0.0f;
            // One progress dot is printed each time the accumulated advance passes cordLength /
            // 30. A 60 mm cord prints a dot roughly every 2 mm.
            float progStep = (float) cordLength / PROGRESS_STEPS;
            while (posAlongCord <= cordLength) {
                if (this.verbose)
                    if (progress > progStep) {
                        System.out.print(".");
                        progress = 0.0f;
                    }
                // A new output slice is cut each time the arc length has grown by at least one
                // pixelZSize since the previous cut. nextSliceZPos starts at -Float.MAX_VALUE, so
                // the first pass always writes slice 0 at the first ROI's z.
                if (posAlongCord - nextSliceZPos >= pixelZSize) {
                    // slope is the cord direction at z. For slope.x non-zero, the column direction
                    // (-slope.z / slope.x, 0, 1) has a zero dot product with slope: -slope.z +
                    // slope.z = 0. For slope.x of zero, (1, 0, 0) is perpendicular because its dot
                    // product is slope.x itself. Either way the column axis lies in the plane
                    // perpendicular to the cord.
                    slope = CordFinder3.computeNormal(z, xCurve, yCurve, pixelZSize);

                    // create basis slide vectors for the pixel slope
                    if (slope.x != 0.0)
                        cordSlope.set(-slope.z / slope.x, 0.0, 1.0);
                    else
                        cordSlope.set(1.0, 0.0, 0.0);
                    cordSlope.normalize();
                    // The sign is forced so the column axis always points towards +x. Without
                    // this, successive output slices could be mirrored left to right whenever the
                    // sign of slope.x changed.
                    if (cordSlope.x < 0.0)
                        cordSlope.scale(-1.0);
                    // The row axis is the cross product of the cord direction and the column axis,
                    // so it is perpendicular to both, and the two axes span the cutting plane.
                    // Forcing positive y keeps rows running the same way in every slice.
                    pixSlope.cross(slope, cordSlope);
                    pixSlope.normalize();
                    if (pixSlope.y < 0.0)
                        pixSlope.scale(-1);

                    // write out a slice
                    double xCentre = this.xCurve.interpolate(z);
                    // The cut plane is centred on the spline's centre at the current z.
                    double yCentre = this.yCurve.interpolate(z);
                    int col, row;
                    for (row = 0; row < this.nRows; row++) {
                        // compute GLOBAL location of the end of the row vector
                        rowSlide.set(pixSlope);
                        // Half resolution places samples half a pixel apart, so the slice covers
                        // half the field of view at twice the sampling. This scale must match the
                        // spacing set on the output image near the top of the try block.
                        if (this.fullResolution)
                            rowSlide.scale(ROI.pixPosToMm(row + 0.5, this.nRows, this.pixelYSize));
                        else
                            rowSlide.scale(ROI.pixPosToMm(row + 0.5, this.nRows, this.pixelYSize / 2.0f));
                        for (col = 0; col < this.nCols; col++) {
                            // compute GLOBAL location of the end of the col vector
                            colSlide.set(cordSlope);
                            // The same half-pixel rule applies along columns and must agree with
                            // the x spacing given to the output image.
                            if (this.fullResolution)
                                colSlide.scale(ROI.pixPosToMm(col + 0.5, this.nCols, this.pixelXSize));
                            else
                                colSlide.scale(ROI.pixPosToMm(col + 0.5, this.nCols, this.pixelXSize / 2.0f));

                            // compute location of the new pixel
                            slicePos.set(xCentre,
                                    yCentre,
                                    ROI.pixPosToMm(z, this.nSlices, this.pixelZSize));
                            slicePos.add(rowSlide);
                            slicePos.add(colSlide);

                            // interpolate the value at that point
                            pval[0] = (float) slicePos.x;
                            pval[1] = (float) slicePos.y;
                            pval[2] = (float) slicePos.z;
                            this.interpolator.interpolate(pval,
                                    interpolated);
                            Object coerced = PixelDataType.FLOAT.coerce(interpolated,
                                    this.pixelType,
                                    true);

                            // set into the straightened-cord image
                            if (imRank == 2) { // only one slice
                                sliceIndices1[0] = row;
                                sliceIndices1[1] = col;
                                sliceIndices2[0] = row;
                                sliceIndices2[1] = col;
                            } else { // more slices
                                sliceIndices1[0] = slice;
                                sliceIndices1[1] = row;
                                sliceIndices1[2] = col;
                                sliceIndices2[0] = slice;
                                sliceIndices2[1] = row;
                                sliceIndices2[2] = col;
                            }
                            this.straightenedImage.putPix(coerced, sliceIndices1, sliceIndices2);
                        }
                        // Cancellation is checked once per row. It surfaces as CancelledException
                        // and is rewrapped in the catch at the end of this method.
                        this.cancelWorker.checkCancelled(slice);
                    }
                    slice++;
                    nextSliceZPos = posAlongCord;
                }

                // increment along cord
                double xSlope = this.xCurve.slope(z) / pixelZSize;
                double ySlope = this.yCurve.slope(z) / pixelZSize;
                // Each z step of `step` slices covers step * pixelZSize mm, scaled by sqrt(1 +
                // xSlope² + ySlope²). With both slopes zero and 3 mm slices, each advance is
                // 0.0003 mm.
                double advance = StrictMath.sqrt(1.0 + xSlope * xSlope + ySlope * ySlope) * step * pixelZSize;
                posAlongCord += advance;
                progress += advance;
                z += step;
            }

            // save the straightened cord image
            if (this.straightenedFileName != null) { // write the straightened cord to a file
                // The image is written and closed only when a file name was requested. Otherwise
                // it stays open for getStraightenedImage.
                this.straightenedImage.write(this.straightenedFileName);
                this.straightenedImage.close();
            }
            if (this.verbose) {
                System.out.println("done.");
            }
        } catch (InvalidImageException | IOException | CancelledException e) {
            throw new InvalidArgumentException("could not " +
                    "create straightened cord image: " + e.getMessage(), e);
        }
    }

    /**
     * Get the straightened-cord image.
     *
     * @return the straightened-cord image, or null if there isn't one (i.e. if {@link #doInBackground()} has not been run.
     */
    public WritableImage getStraightenedImage() {
        return this.straightenedImage;
    }
}
