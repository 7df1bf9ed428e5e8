package com.velsavia.apps.cardiac;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.graph.DataBounds;
import com.velsavia.graph.DataTable;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.HollowROI;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.Build;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Vector2f;

/**
 * Strain analysis.
 */
class StrainAnalysis extends SelectableCardiacAnalysis
        implements CardiacAnalysis
{
    /**
     * The options recognized by StrainAnalysis.
     */
    private static final Option[] OPTIONS =
            {
            };


    /**
     * Gets the name of the analysis.
     *
     * @return the name of the analysis.
     */
    @Override
    public String getAnalysisName()
    {
        return "Strain";
    }


    /**
     * Gets the description of the analysis.
     *
     * @return "myocardial strain analysis".
     */
    @Override
    public String getAnalysisDescription()
    {
        return "myocardial strain analysis";
    }


    /**
     * Get the name of the analysis for use in the command line.
     *
     * @return "strain".
     */
    public static String getOptionName()
    {
        return "strain";
    }


    /**
     * Gets the options for StrainAnalysis.
     *
     * @return the options for StrainAnalysis.
     */
    public static Option[] getAnalysisOptions()
    {
        return OPTIONS;
    }


    /**
     * To report the analysis, we will need a pointer to the multi-contrast images.
     * Set in doAnalysis().
     */
    private ReadableImage[] inputImages;


    /**
     * To report the analysis, we will need to know the number of slice locations.
     * Set in doAnalysis().
     */
    private int nSliceLocations;


    /**
     * DataTable objects containing the segmental results.  Set in doAnalysis();
     */
    DataTable[] strainDataSets = null;

    /**
     * DataTable objects containing the minimum circumferential strain.  Set in doAnalysis();
     */
    DataTable[] minCircumferentialStrainTableDatasets = null;

    /**
     * DataTable objects containing the maximum radial strain.  Set in doAnalysis();
     */
    DataTable[] maxRadialStrainTableDatasets = null;


    /**
     * Constructor for use when StrainAnalysis is created as a CardiacAnalysis.
     */
    public StrainAnalysis()
    {
    }


    /**
     * Constructor used when the analysis is run from the command line.
     *
     * @param cmdLine        the command line arguments.
     * @param verbose        verbose output reqested?
     * @param splitPercent   if not null, this specifies the radial split percentage.
     * @param pdfReport      if true, create a PDF report.
     * @param noCommandFiles if true, don't create command files.
     */
    public StrainAnalysis(CommandLine cmdLine,
                          Boolean verbose,
                          Integer splitPercent,
                          Boolean pdfReport,
                          Boolean noCommandFiles)
    {
        // Unboxing means a null verbose, pdfReport or noCommandFiles throws NullPointerException.
        // splitPercent is passed through and may be null.
        super(verbose.booleanValue(), splitPercent, pdfReport.booleanValue(), noCommandFiles.booleanValue());
    }


    /**
     * Calculate strains.
     * Each slice and time-point must have 2 ROIs defining the endocardium and epicardium.
     *
     * @param frame         a reference to the parent CardiacAnalysisFrame instance.
     * @param dividers      if not null, this dictates the number and position of segments to use.
     * @param padPixels     not used by this analysis.
     * @param rois          an array, indexed by [slice][time], of ROI[] each containing the ROIs to use in the analysis.
     * @param inputImages   the images to analyze.
     * @param interleaved   if true, the time-point is the fast-changing index of the images.
     *                      If false, slice-location is the fast-changing index.
     * @param nTimePoints   the number of time-points.
     * @param nCols         the number of columns in the images.
     * @param nRows         the number of rows in the images.
     * @param colSpacing    the column spacing of the images, in mm.
     * @param rowSpacing    the row spacing of the images, in mm.
     * @param scale         scale factor.
     * @param worker        a reference to the MonitorWorker instance which called this method.
     *
     * @throws InvalidImageException if errors occurred during the computation.
     */
    @Override
    public void doAnalysis(CardiacAnalysisFrame frame,
                           RadialDivider[] dividers,
                           Integer padPixels,
                           ROI[][][] rois,
                           ReadableImage[] inputImages, // the set of images
                           boolean interleaved,
                           int nTimePoints,
                           int nCols,
                           int nRows,
                           float colSpacing,
                           float rowSpacing,
                           float scale,
                           MonitorWorker worker)
            throws InvalidImageException, InvalidArgumentException
    {
        this.inputImages = inputImages;
        // This must be set before getStrains() is called, because getStrains() sizes its tables
        // from nSliceLocations, not from its own arguments.
        this.nSliceLocations = rois.length;

        try
        {
            // getStrains() also fills the min-circumferential and max-radial tables as a side
            // effect.
            this.strainDataSets = this.getStrains(frame,
                                                  dividers,
                                                  rois,
                                                  inputImages,
                                                  interleaved,
                                                  nTimePoints,
                                                  nCols,
                                                  nRows,
                                                  colSpacing,
                                                  rowSpacing,
                                                  scale,
                                                  worker);

            // The worker is assumed non-null here, although the finally block allows for null.
            worker.checkCancelled();
        }
        catch (IOException ex)
        {
            // The original IOException is kept as the cause.
            throw new InvalidImageException(ex.getMessage(), ex);
        }
        finally
        {
            // close ProgressMonitors if required
            if (worker != null)
            {
                if (worker.indeterminateMonitor != null)
                    worker.indeterminateMonitor.close();
                if (worker.monitor != null)
                    worker.monitor.close();
            }
        }
    }


    /**
     * Compute the circumferential and radial strains at each time-point, and write out the strain images.
     *
     * @param frame            a reference to the parent CardiacAnalysisFrame instance.
     * @param dividers         if not null, this dictates the number and position of segments to use.
     * @param rois             an array, indexed by [slice][time], of ROI[] each containing the ROIs to use in the analysis.
     * @param images           the images to analyze.
     * @param interleaved      if true, the time-point is the fast-changing index of the images.
     *                         If false, slice-location is the fast-changing index.
     * @param nImageTimePoints the number of time-points in the output strain images.
     * @param nCols            the number of columns in the images.
     * @param nRows            the number of rows in the images.
     * @param colSpacing       the column spacing of the images, in mm.
     * @param rowSpacing       the row spacing of the images, in mm.
     * @param scale            scale factor.
     * @param worker           a reference to the MonitorWorker instance which called this method.
     *
     * @return arrays of DataTable objects containing the segmental plots.
     */
    DataTable[] getStrains(CardiacAnalysisFrame frame,
                           RadialDivider[] dividers,
                           ROI[][][] rois,
                           ReadableImage[] images, // the set of images
                           boolean interleaved,
                           int nImageTimePoints,
                           int nCols,
                           int nRows,
                           float colSpacing,
                           float rowSpacing,
                           float scale,
                           MonitorWorker worker)
            throws InvalidImageException, IOException, InvalidArgumentException
    {
        // the number of time-points for which ROIs are supplied
        int nTimePoints = rois[0].length;
        // Circumferential tables take indices 0 to nSliceLocations-1 and radial tables take
        // nSliceLocations to 2*nSliceLocations-1. For example, with 3 slices, slice 1's radial
        // table is at index 4. Entries for slices that have no ROIs or no divider stay null, and
        // the report code skips those nulls.
        DataTable[] strainTables = new DataTable[nSliceLocations * 2];
        this.minCircumferentialStrainTableDatasets = new DataTable[nSliceLocations];
        this.maxRadialStrainTableDatasets = new DataTable[nSliceLocations];

        // labels for each time-point
        String[] timePointLabels = new String[nTimePoints];
        for (int t = 0; t < nTimePoints; t++)
            timePointLabels[t] = Integer.toString(t + 1);

        // create strain images
        Class imageClass = ImageUtils.getWritableImageClass(images[0].getClass()); // same class as the input images
        // Both strain images use the writable class that matches the input images' class.
        WritableImage CCimage = null;
        WritableImage RRimage = null;
        int nDimensions = 4;
        // Dimensions are ordered time, slice, rows, cols, and both output images share this size
        // and float pixels.
        int[] size = new int[]{nImageTimePoints, nSliceLocations, nRows, nCols};

        try
        {

        // get images of type float
        CCimage = ImageUtils.getWritableImage(images[0],
                                              imageClass,
                                              nDimensions,
                                              size,
                                              PixelDataType.FLOAT);
        RRimage = ImageUtils.getWritableImage(images[0],
                                              imageClass,
                                              nDimensions,
                                              size,
                                              PixelDataType.FLOAT);

        double[] datasetValues = new double[nTimePoints];   // a single dataset set of values
        // Java zero-fills this array. It is written out as the blank output frame, and it also
        // stands in as the strain data for the first time-point, the reference from which strain
        // is measured.
        float[] blankedFrame = new float[nCols * nRows];

        for (int sliceNumber = 0; sliceNumber < nSliceLocations; sliceNumber++)
        {
            // The first time-point of each slice always gets the blank frame. For example, with 20
            // time-points, slice 2 goes to output slice 40 when interleaved and to 2 otherwise.
            int outputSlice;
            if (interleaved)
                outputSlice = sliceNumber * nTimePoints;
            else
                outputSlice = sliceNumber;

            CCimage.putSlice(blankedFrame, outputSlice);
            RRimage.putSlice(blankedFrame, outputSlice);

            ROIStats[][] circumferentialStats = new ROIStats[nTimePoints][];
            ROIStats[][] radialStats = new ROIStats[nTimePoints][];

            RadialDivider roiDivider = dividers[sliceNumber];

            // Only the first time-point's ROI count is checked here. A slice with no divider is
            // treated the same as a slice with no ROIs, so its tables stay null.
            if (rois[sliceNumber][0].length > 0 && roiDivider != null)  // something to analyze
            {
                if (this.verbose)
                    System.out.print(worker.getProgName() + ": slice " + (sliceNumber + 1) + " ");

                int nSegments = roiDivider.getNSegments();
                String[] datasetNames = new String[nSegments]; // names of the cardiac segments
                for (int seg = 0; seg < nSegments; seg++)
                    datasetNames[seg] = "S" + Integer.toString(seg + 1);

                strainTables[sliceNumber] = new DataTable("Circumferential strain, slice number " + Integer.toString(sliceNumber + 1),
                                                          "Time point",
                                                          timePointLabels,
                                                          LocaleIndependentFormats.THREE_DP_FORMAT);

                strainTables[nSliceLocations + sliceNumber] = new DataTable("Radial strain, slice number " + Integer.toString(sliceNumber + 1),
                                                                            "Time point",
                                                                            timePointLabels,
                                                                            LocaleIndependentFormats.THREE_DP_FORMAT);

                this.minCircumferentialStrainTableDatasets[sliceNumber] = new DataTable("Minimum circumferential strain (%)",
                                                                                        "Segment",
                                                                                        datasetNames,
                                                                                        LocaleIndependentFormats.THREE_DP_FORMAT);

                this.maxRadialStrainTableDatasets[sliceNumber] = new DataTable("Maximum radial strain (%)",
                                                                               "Segment",
                                                                               datasetNames,
                                                                               LocaleIndependentFormats.THREE_DP_FORMAT);


                // Every time-point of an analysed slice must hold exactly 2 ROIs, endo- and
                // epicardial. Any other count, including zero at a later time-point, aborts the
                // whole analysis with an ROIException.
                for (int timePointNumber = 0; timePointNumber < nTimePoints; timePointNumber++)
                    if (rois[sliceNumber][timePointNumber].length != 2)
                        throw new ROIException("slice " + (sliceNumber + 1) +
                                               ", time-point " + (timePointNumber + 1) + " contains " + rois[sliceNumber][timePointNumber].length +
                                               " ROIs; must contain 2 ROIs defining the endo- and epi-cardial borders");

                // A null split percentage makes the statistics cover the full wall thickness
                // rather than separate endo- and epicardial parts.
                roiDivider.setEndoEpicardiumSplitPercent((Integer)null); // apply to whole ROI

                // do stats for first time-point (trivial)
                PixelDataType outputType = PixelDataType.FLOAT;
                // The returned array is indexed by segment, and the loops below rely on that with
                // [seg].
                circumferentialStats[0] = roiDivider.getStats(rois[sliceNumber][0], 0,
                                                              blankedFrame, outputType,
                                                              nCols, nRows,
                                                              0,
                                                              colSpacing, rowSpacing,
                                                              (ComplexMode)null);
                radialStats[0] = roiDivider.getStats(rois[sliceNumber][0], 0,
                                                     blankedFrame, outputType,
                                                     nCols, nRows,
                                                     0,
                                                     colSpacing, rowSpacing,
                                                     (ComplexMode)null);

                /* set up the resample points */
                Point2f[] points = new Point2f[nCols * nRows];
                Vector2f[] displacements = new Vector2f[nCols * nRows];
                for (int y = 0; y < nRows; y++)
                {
                    // NB +0.5 below indicates the centre of the pixel
                    float yMm = (float)ROI.pixPosToMm(y + 0.5, nRows, rowSpacing);
                    for (int x = 0; x < nCols; x++)
                    {
                        float xMm = (float)ROI.pixPosToMm(x + 0.5, nCols, colSpacing);
                        points[(y * nCols) + x] = new Point2f(xMm, yMm);
                        // initially, all displacements are zero
                        displacements[(y * nCols) + x] = new Vector2f();
                    }
                }

                /* now do more timepoints */
                for (int timePointNumber = 0; timePointNumber < nTimePoints - 1; timePointNumber++)
                {
                    // time for a cancel check?
                    if (worker != null)
                        worker.checkCancelled("Slice " + (sliceNumber + 1) +
                                              ", time-point " + (timePointNumber + 1));

                    if (this.verbose)
                        System.out.print(".");

                    // xpix is frame t and ypix is frame t+1 of the same slice.
                    float[] xpix = (float[])MultiContrastAnalysisFrame.getSlicePix(sliceNumber,
                                                                                   timePointNumber,
                                                                                   images,
                                                                                   interleaved, nSliceLocations,
                                                                                   null,
                                                                                   "time point",
                                                                                   true);

                    float[] ypix = (float[])MultiContrastAnalysisFrame.getSlicePix(sliceNumber,
                                                                                   timePointNumber + 1,
                                                                                   images,
                                                                                   interleaved, nSliceLocations,
                                                                                   null,
                                                                                   "time point",
                                                                                   true);

                    // register xpix to ypix
                    Vector2f[] newDisplacements = PointRegistration.registerPoints(points,
                                                                                   xpix,
                                                                                   ypix,
                                                                                   nCols, nRows,
                                                                                   colSpacing, rowSpacing,
                                                                                   worker);
                    // add the newly computed displacement to the previously computed displacements
                    for (int i = 0; i < displacements.length; i++)
                        displacements[i].add(newDisplacements[i]);

                    // compute the strain maps from the input data
                    HollowROI hollowROI = roiDivider.getHollowROI(rois[sliceNumber][timePointNumber + 1],
                                                                  timePointNumber + 1);

                    // strainMaps[0] is the circumferential map and strainMaps[1] is the radial
                    // map, on the undeformed grid.
                    float[][] strainMaps = StrainMaps.computeStrains(displacements,
                                                                     roiDivider,
                                                                     timePointNumber,
                                                                     nCols, nRows,
                                                                     colSpacing, rowSpacing,
                                                                     worker);

                    // interpolate the strain maps onto the new grid
                    float[][] interpolated = StrainMaps.interpolateGrid(displacements,
                                                                        strainMaps,
                                                                        nCols, nRows,
                                                                        colSpacing, rowSpacing,
                                                                        worker);

                    // Registered time-point t+1 goes here. With 20 time-points, 5 slices, slice 2
                    // and t=3: interleaved gives 2*20+3+1=44, otherwise (3+1)*5+2=22.
                    int outputSliceNumber;
                    if (interleaved)
                        outputSliceNumber = (sliceNumber * nTimePoints) + timePointNumber + 1;
                    else
                        outputSliceNumber = ((timePointNumber + 1) * nSliceLocations) + sliceNumber;

                    // The stats use the first time-point's ROIs because strainMaps is computed on
                    // the fixed grid of first-time-point pixel centres, not on the displaced grid.
                    circumferentialStats[timePointNumber + 1] = roiDivider.getStats(rois[sliceNumber][0], 0,
                                                                                    strainMaps[0], outputType,
                                                                                    nCols, nRows,
                                                                                    0,
                                                                                    colSpacing, rowSpacing,
                                                                                    (ComplexMode)null);

                    radialStats[timePointNumber + 1] = roiDivider.getStats(rois[sliceNumber][0], 0,
                                                                           strainMaps[1], outputType,
                                                                           nCols, nRows,
                                                                           0,
                                                                           colSpacing, rowSpacing,
                                                                           (ComplexMode)null);

                    // mask outside the ROI, for viewing
                    for (float[] strainMap : interpolated)
                        hollowROI.getStats(strainMap, outputType,
                                           nCols, nRows,
                                           0,
                                           colSpacing, rowSpacing,
                                           MaskAction.MASK_OUTSIDE, MaskMode.ANY, 0.0,
                                           null,
                                           true,
                                           (ComplexMode)null);

                    CCimage.putSlice(interpolated[0], outputSliceNumber);
                    RRimage.putSlice(interpolated[1], outputSliceNumber);

                } // for (int timePointNumber = 0; timePointNumber < nTimePoints - 1; timePointNumber++)

                // compute the minimum circumferential strain
                double[] minCircumferentialStrain = new double[nSegments];
                // Starting at Double.MAX_VALUE means the first mean always replaces it. The
                // minimum covers every time-point, including the first one.
                Arrays.fill(minCircumferentialStrain, Double.MAX_VALUE);

                // compute the maximum radial strain
                double[] maxRadialStrain = new double[nSegments];
                // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive
                // double, not the most negative.
                Arrays.fill(maxRadialStrain, -Double.MAX_VALUE);

                for (int seg = 0; seg < nSegments; seg++)
                {
                    for (int timePointNumber = 0; timePointNumber < nTimePoints; timePointNumber++)
                    {
                        // dataset is indexed by time points
                        datasetValues[timePointNumber] = circumferentialStats[timePointNumber][seg].mean;
                        if (circumferentialStats[timePointNumber][seg].mean < minCircumferentialStrain[seg])
                            minCircumferentialStrain[seg] = circumferentialStats[timePointNumber][seg].mean;
                    }
                    strainTables[sliceNumber].addRow("S" + Integer.toString(seg + 1),
                                                     datasetValues);

                    for (int timePointNumber = 0; timePointNumber < nTimePoints; timePointNumber++)
                    {
                        // dataset is indexed by time points
                        datasetValues[timePointNumber] = radialStats[timePointNumber][seg].mean;
                        // compute the maximum radial strain
                        if (radialStats[timePointNumber][seg].mean > maxRadialStrain[seg])
                            maxRadialStrain[seg] = radialStats[timePointNumber][seg].mean;

                    }
                    strainTables[nSliceLocations + sliceNumber].addRow("S" + Integer.toString(seg + 1),
                                                                       datasetValues);
                }
                // These tables get one row per slice, with one column per segment.
                this.minCircumferentialStrainTableDatasets[sliceNumber].addRow("Slice " + (sliceNumber + 1),
                                                                               minCircumferentialStrain);
                this.maxRadialStrainTableDatasets[sliceNumber].addRow("Slice " + (sliceNumber + 1),
                                                                      maxRadialStrain);

                if (this.verbose)
                    System.out.println(" done.");
            } // if ROIs exist
            // image does not have any ROI
            else
            {
                if (this.verbose)
                    System.out.println(worker.getProgName() + ": slice " + (sliceNumber + 1) + " has no ROIs.");

                // blank the remaining time-point maps
                for (int timePointNumber = 1; timePointNumber < nTimePoints; timePointNumber++)
                {
                    int outputSliceNumber;

                    if (interleaved)
                        outputSliceNumber = sliceNumber * nTimePoints + timePointNumber;
                    else
                        outputSliceNumber = timePointNumber * nSliceLocations + sliceNumber;
                    CCimage.putSlice(blankedFrame, outputSliceNumber);
                    RRimage.putSlice(blankedFrame, outputSliceNumber);
                }
            }

        } // for (int sliceNumber = 0; sliceNumber < nSliceLocations; sliceNumber++)

        // A write failure is only printed. The strain tables are still returned and the report
        // still proceeds. Both images are closed whether or not the writes succeed.
        try
        {
            // write out the file
            String outputName = ImageName.addSuffix(images[0].getSuggestedFileName(),
                                                    "_eCC");
            this.addAuditInfo(CCimage, "Circumferential");
            CCimage.write(outputName);
            if (this.verbose)
                System.out.println(worker.getProgName() + ": circumferential strain image written to " + outputName + ".");

            // write out the Radial strain map file
            outputName = ImageName.addSuffix(images[0].getSuggestedFileName(),
                                             "_eRR");
            this.addAuditInfo(RRimage, "Radial");
            RRimage.write(outputName);
            if (this.verbose)
                System.out.println(worker.getProgName() + ": radial strain image written to " + outputName + ".");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        }
        finally
        {
            try
            {
                try
                {
                    if (CCimage != null)
                        CCimage.close();
                }
                finally
                {
                    if (RRimage != null)
                        RRimage.close();
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        return strainTables;
    }


    /**
     * Report the analysis results: strain graphs.
     *
     * @param parent a reference to the parent CardiacAnalysisFrame instance.
     */
    @Override
    public void reportAnalysis(CardiacAnalysisFrame parent)
    {
        // display graphs
        if (parent != null)
        {
            try
            {
                int nWindowsDisplayed = 0;
                // This assumes doAnalysis() has run; strainDataSets is null until then.
                for (DataTable strainDataSet : this.strainDataSets)
                {
                    if (strainDataSet != null)
                    {
                        GraphWindow graphWindow = new GraphWindow(strainDataSet.getTitle(),
                                                                  parent,
                                                                  null,
                                                                  true, true, false);
                        graphWindow.graphPanel.setXLabel("Time point");
                        graphWindow.graphPanel.setYLabel("Strain / %");
                        graphWindow.setReadout(GridMode.X_ONLY, "Time point=", null, null, null);

                        graphWindow.graphPanel.addSeriesFrom(strainDataSet);

                        // centre the results window
                        FrameUtils.centreComponent(graphWindow, parent);

                        Point newPos = graphWindow.getLocation();
                        // Each extra window is offset by another 10 pixels, so the third window
                        // sits 20,20 from the centred position.
                        newPos.translate(nWindowsDisplayed * 10, nWindowsDisplayed * 10);
                        graphWindow.setLocation(newPos);
                        FrameUtils.makeFullyVisible(graphWindow);
                        graphWindow.setVisible(true); // display the results in a window
                        nWindowsDisplayed++;
                    }
                }
            }
            catch (Exception ex)
            {
                parent.showError("could not plot graphs: " + ex.getMessage());
                parent.showStatus("could not plot graphs");
            }
        }


        // try to generate strain report
        try
        {
            LinkedList<String> imageInfo = new LinkedList<String>();
            ReportGenerator reportGenerator = null;
            // The default report name is the first input's suggested name plus "_strain".
            String defaultName = ImageName.addSuffix(this.inputImages[0].getSuggestedFileName(),
                                                     "_" + getOptionName());
            // A null parent means command-line use: no graphs are shown, and the report goes
            // either to a PDF file or to standard output.
            if (parent == null)  // command-line version
            {
                if (this.pdfReport)
                    reportGenerator = new PdfReportGenerator(this.getAnalysisName(),
                                                             new File(ImageName.addExtension(defaultName, ".pdf")));
                else
                    reportGenerator = new TextReportGenerator(this.getAnalysisName(), System.out);
            }
            else    // write to the nice GUI
            {
                reportGenerator = ReportGenerator.getInstance(parent,
                                                              imageInfo,
                                                              this.getAnalysisName(),
                                                              defaultName);
                // A null generator means the user cancelled, so no report is written.
                if (reportGenerator == null)
                    parent.showStatus("report generation cancelled");
            }
            if (reportGenerator != null)
                this.writeStrainAnalysisReport(parent, reportGenerator,
                                               this.inputImages,
                                               this.strainDataSets,
                                               this.minCircumferentialStrainTableDatasets,
                                               this.maxRadialStrainTableDatasets,
                                               imageInfo);
        }
        catch (IOException ex)
        {
            if (parent != null)
            {
                parent.showError("could not create report: " + ex.getMessage());
                parent.showStatus("could not create report");
            }
            else
                System.err.println("WARNING: could not create report: " + ex.getMessage() + ".");
        }
        catch (DocumentException ex)
        {
            if (parent != null)
            {
                parent.showError("could not create report: " + ex.getMessage());
                parent.showStatus("could not create report");
            }
            else
                System.err.println("WARNING: could not create report: " + ex.getMessage() + ".");
        }
    }


    /**
     * Write out the strain analysis report.
     *
     * @param parent             a reference to the parent CardiacAnalysisFrame instance.
     * @param reportGenerator    an appropriate ReportGenerator instance.
     * @param images             the images used to generate the data in the datasets.
     * @param strainDataSets     the DataTable objects containing the strain results.
     * @param minCircDataSets    the DataTable objects containing the minimum circumferential strain.
     * @param maxRadialDataSets  the DataTable objects containing the maximum radial strain.
     * @param imageInfo          information about the image(s) used as input.
     */
    void writeStrainAnalysisReport(CardiacAnalysisFrame parent,
                                   ReportGenerator reportGenerator,
                                   ReadableImage[] images, // the input images
                                   DataTable[] strainDataSets,
                                   DataTable[] minCircDataSets,
                                   DataTable[] maxRadialDataSets,
                                   List<String> imageInfo)
    {
        try
        {
            Font boldHeadingFont = new Font();
            boldHeadingFont.setStyle(Font.BOLD);

            reportGenerator.addImageInfo(images[0]);
            reportGenerator.addParagraph(" ");
            super.addInfo(imageInfo);

            for (DataTable strainDataSet : strainDataSets)
            {
                if (strainDataSet != null)
                {
                    // create segmental graph
                    PlotPanel plot = new PlotPanel(false);
                    plot.setXLabel("Time-point");
                    plot.setYLabel("Strain");
                    plot.addSeriesFrom(strainDataSet);
                    reportGenerator.addGraph(plot, strainDataSet.getTitle());
                    reportGenerator.addParagraph(" ");
                    reportGenerator.addTable(strainDataSet);
                }
            }

            // add the min circumferential / max radial data
            int nMinDatasets = 0;
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            // Scanning every slice gives one shared colour range for the bullseye plots. The min
            // and max tables of a slice are always created together, so a non-null min table
            // implies a non-null max table.
            for (int sliceNumber = 0; sliceNumber < this.nSliceLocations; sliceNumber++)
            {
                if (minCircDataSets[sliceNumber] != null)
                {
                    DataBounds bounds = minCircDataSets[sliceNumber].getBounds();
                    if (bounds.getMinY() < min)
                        min = bounds.getMinY();

                    bounds = maxRadialDataSets[sliceNumber].getBounds();
                    if (bounds.getMaxY() > max)
                        max = bounds.getMaxY();

                    nMinDatasets++;
                }
            }

            // add the bullseye plot
            reportGenerator.addPicture(BullseyePlot.createPlotFromData(ColourMapping.RED.invert(), minCircDataSets, min, 0.0, null),
                                       "Minimum circumferential strain (%)", 0.6F);

            // add the min circumferential strain data table
            for (int sliceNumber = 0; sliceNumber < this.nSliceLocations; sliceNumber++)
                if (minCircDataSets[sliceNumber] != null)
                    reportGenerator.addTable(minCircDataSets[sliceNumber]);

            reportGenerator.addPicture(BullseyePlot.createPlotFromData(ColourMapping.RED, maxRadialDataSets, 0.0, max, null),
                                       "Maximum radial strain (%)", 0.6F);
            for (int sliceNumber = 0; sliceNumber < this.nSliceLocations; sliceNumber++)
                if (maxRadialDataSets[sliceNumber] != null)
                    reportGenerator.addTable(maxRadialDataSets[sliceNumber]);

            reportGenerator.generateReport();
            if (parent != null)
                parent.showStatus("report written");
        }
        catch (DocumentException | IOException ex)
        {
            if (parent != null)
            {
                parent.showError("problem writing report: " + ex.getMessage());
                parent.showStatus("report has not been saved");
            }
            else
                System.err.println("WARNING: problem writing report: " + ex.getMessage() + ".");
        }
    }


    /**
     * Add audit information to an image.
     *
     * @param image      the WritableImage instance to add the information to.
     * @param strainName the name of the strain component stored in the image.
     */
    private void addAuditInfo(WritableImage image, String strainName)
    {
        try
        {
            // Any failure while adding audit entries is swallowed. The image then lacks the
            // remaining entries, but it is still written.
            image.appendAuditInfo("Vendor", "Example_Vendor_Ltd");
            image.appendAuditInfo("Class that created this image", this.getClass().getName());
            image.appendAuditInfo("Build version", Build.getVersion());
            image.appendAuditInfo("Strain", strainName);
            String[] inputImageNames = new String[this.inputImages.length];
            for (int i = 0; i < this.inputImages.length; i++)
                inputImageNames[i] = this.inputImages[i].getSuggestedFileName();
            // The input image names are joined with ";" into a single entry.
            image.appendAuditInfo("InputImages", String.join(";",
                                                             inputImageNames));
        }
        catch (Throwable t)
        {
        }
    }


    /**
     * Get a specialised panel for specifying options for this particular analysis.
     * Instantiates a new StrainSpecifierPanel instance.
     *
     * @param parent a reference to the parent CardiacAnalysisFrame instance.
     * @param title  the title to display on the panel.
     */
    @Override
    public CardiacAnalysis.SpecifierPanel getSpecifierPanel(CardiacAnalysisFrame parent, String title)
    {
        return new StrainSpecifierPanel(parent, title);
    }

}
