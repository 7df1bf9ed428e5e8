package com.velsavia.apps.cardiac;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.graph.GraphDataSet;
import com.velsavia.graph.GraphFrame;
import com.velsavia.graph.LinePlot;
import com.velsavia.graph.ReadoutMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Segment intensities functionality for Jim's Cardiac Analysis application.
 * <p>
 * Implements the CardiacAnalysis interface.
 */
class Intensities extends SelectableCardiacAnalysis implements CardiacAnalysis
{
    /**
     * The string used to store in the preferences the "exclude zeros" preference.
     */
    private static final String EXCLUDE_ZEROS_PREFERENCE_NAME = "excludeZeros";
    /**
     * Used only by the no-argument constructor; the command-line constructor sets excludeZeros
     * from the option instead.
     */
    private static final boolean DEFAULT_EXCLUDE_ZEROS = false;

    /**
     * The row header text used in the reports, before the ROI number.
     */
    final static String OTHER_ROI_ROW_HEADER_START = "ROI";

    private static final Option EXCLUDE_ZEROS_OPTION;

    static
    {
        // OptionBuilder methods are static but called through the chain, which is why the warning
        // is suppressed. OptionBuilder holds its settings in static state between calls, so this
        // chain runs once, in the class initializer.
        @SuppressWarnings("static-access")
        Option o = OptionBuilder.hasArg(false)
                                .withDescription("Exclude zero-intensity pixels from mean and SD statistics.")
                                .withLongOpt("exclude-zero")
                                .create("x");
        // The option takes no argument; its presence alone turns on zero exclusion in the
        // command-line constructor.
        EXCLUDE_ZEROS_OPTION = o;
    }

    /**
     * Returned as-is by getAnalysisOptions, so every caller shares this one array.
     */
    private static final Option[] INTENSITIES_OPTIONS =
            {
                    EXCLUDE_ZEROS_OPTION,
            };

    /**
     * The name of the analysis.
     */
    @Override
    public String getAnalysisName()
    {
        return "Segment Intensities";
    }

    /**
     * The description of the analysis.
     */
    @Override
    public String getAnalysisDescription()
    {
        return "segment intensities";
    }

    /**
     * The option name as would be used on the command line.
     *
     * @return the name.
     */
    public static String getOptionName()
    {
        // Also used as the report file-name suffix, giving "_intensities" on the first input
        // image's name.
        return "intensities";
    }

    /**
     * The analysis specific options as defined by Commons-CLI.
     *
     * @return the options.
     */
    public static Option[] getAnalysisOptions()
    {
        return INTENSITIES_OPTIONS;
    }

    /**
     * Settings and results of the analysis.
     */
    private final boolean excludeZeros;
    private ReadableImage[] inputImages;
    private Integer endoEpicardiumSplitPercent;
    /**
     * Null until doAnalysis runs, so reportAnalysis must only be called after doAnalysis.
     */
    private GraphDataSet[] intensitiesAndSDDataSets = null; // entries [2 * slice] are intensities, entries [2 * slice + 1] the standard deviations

    /**
     * Creates a new Intensities object, which can be used to analyse segment intensities in a cardiac image series.
     */
    public Intensities()
    {
        this.excludeZeros = DEFAULT_EXCLUDE_ZEROS;
    }

    /**
     * Creates a new Intensities object, which can be used to analyse segment intensities in a cardiac image series.
     *
     * @param excludeZeros whether zero pixels should be excluded from intensity calculations.
     */
    public Intensities(final boolean excludeZeros)
    {
        this.excludeZeros = excludeZeros;
    }

    /**
     * Creates a new intensities analysis, setting up with options appropriate to the command line.
     *
     * @param line            the command line.
     * @param adSet           passed to the superclass.
     * @param splitPercentSet The value of the split percent (if specified, null otherwise).
     * @param reportSet       true if a report is requested.
     * @param pdfSet          true if a PDF report is requested.
     */
    public Intensities(final CommandLine line,
                       final Boolean adSet,
                       final Integer splitPercentSet,
                       final Boolean reportSet,
                       final Boolean pdfSet)
    {
        // adSet, reportSet and pdfSet are unboxed here, so none of them may be null.
        super(adSet.booleanValue(), splitPercentSet, reportSet.booleanValue(), pdfSet.booleanValue());
        this.excludeZeros = line.hasOption(EXCLUDE_ZEROS_OPTION.getOpt());
    }

    /**
     * Do the actual analysis.
     *
     * @param frame                      the parent frame.
     * @param dividers                   the now-defined RadialDividers, one for each slice.
     * @param endoEpicardiumSplitPercent the percentage of the way from the endocardium to the epicardium to split the analysis
     *                                   into endocardial and epicardial segments; if null, the whole myocardium will be analysed
     *                                   as one and no split will be made.
     * @param rois                       the ROIs used in the analysis.
     * @param inputImages                the input images to analyse.
     * @param sliceMajor                 true if the images are in slice-major order.
     * @param totalNSlices               the total number of slices.
     * @param nCols                      the number of pixel columns.
     * @param nRows                      the number of pixel rows.
     * @param pixelXSize                 the pixel width.
     * @param pixelYSize                 the pixel height.
     * @param pixelZSize                 the pixel depth.
     * @param worker                     the action worker that is executing this method (required for correct progress monitor behaviour).
     * @throws InvalidArgumentException if the arguments are inconsistent.
     */
    @Override
    public void doAnalysis(final CardiacAnalysisFrame frame,
                           final RadialDivider[] dividers,
                           final Integer endoEpicardiumSplitPercent,
                           final ROI[][][] rois,
                           final ReadableImage[] inputImages,
                           final boolean sliceMajor,
                           final int totalNSlices,
                           final int nCols,
                           final int nRows,
                           final float pixelXSize,
                           final float pixelYSize,
                           final float pixelZSize,
                           final MonitorWorker worker)
            throws InvalidArgumentException
    {
        // record the input images and the split percent so that they can be used by a report later
        this.inputImages = inputImages;
        // Kept for reportAnalysis, which takes its file name from inputImages[0] and passes the
        // split percent to the report.
        this.endoEpicardiumSplitPercent = endoEpicardiumSplitPercent;

        // do the analysis now; the results are kept for the report
        try
        {
            // The finally block below closes the monitors even when this throws, for example on
            // cancellation. The exception still propagates to the caller.
            this.intensitiesAndSDDataSets = Intensities.getIntensitiesAndSDs(frame,
                                                                             dividers,
                                                                             endoEpicardiumSplitPercent,
                                                                             rois,
                                                                             inputImages,
                                                                             sliceMajor,
                                                                             totalNSlices,
                                                                             nCols,
                                                                             nRows,
                                                                             pixelXSize,
                                                                             pixelYSize,
                                                                             this.excludeZeros,
                                                                             worker);
        }
        finally
        {
            // destroy the progress monitors
            if (worker != null)
            {
                // Both monitors are closed if present; worker may be null when no monitoring was
                // requested.
                if (worker.indeterminateMonitor != null)
                    worker.indeterminateMonitor.close();
                if (worker.monitor != null)
                    worker.monitor.close();
            }
        }
    } // end of doAnalysis() method

    /**
     * Do any reporting of the analysis.
     * <p>This entry point exists to both give access to anyone desiring results from the analysis and to
     * generate a printable report.
     *
     * @param frame The parent frame. If frame is not null (i.e. not being run from the command line), graphs
     *              are shown and the report is generated interactively.
     */
    @Override
    public void reportAnalysis(final CardiacAnalysisFrame frame)
    {
        if (frame != null)
        {
            try
            {
                // Entries come in pairs of intensities then SDs, so 12 entries mean 6 slices.
                final int nSlices = this.intensitiesAndSDDataSets.length / 2;
                for (int slice = 0; slice < nSlices; slice++)
                {
                    GraphDataSet intensitiesData = this.intensitiesAndSDDataSets[2 * slice];
                    // Slices without ROIs have a null entry and get no graph.
                    if (intensitiesData != null)
                    {
                        GraphFrame intensitiesGraph = new GraphFrame("Slice " + Integer.toString(slice + 1),
                                                                     frame,
                                                                     null,
                                                                     true,
                                                                     true,
                                                                     true);
                        intensitiesGraph.graphPanel.setXAxisLabel("Time point");
                        intensitiesGraph.graphPanel.setYAxisLabel("Intensity");
                        // Only the X value is read out, labelled as the time point.
                        intensitiesGraph.setReadout(ReadoutMode.X_ONLY, "Time point=", null, null, null);
                        intensitiesGraph.graphPanel.addDataSet(intensitiesData);
                        // position the graphFrame in the centre of the parent
                        com.velsavia.util.FrameUtils.centreComponent(intensitiesGraph, frame);
                        // Move it around a bit so they don't overlap completely
                        Point location = intensitiesGraph.getLocation();
                        // Cascades the graphs so they do not sit on top of each other. For
                        // example, slice 3 is shifted 30 scaled pixels right and down.
                        location.translate(slice * UIScaling.scaleInt(10), slice * UIScaling.scaleInt(10));
                        intensitiesGraph.setLocation(location);
                        // make it fully visible
                        com.velsavia.util.FrameUtils.makeFullyVisible(intensitiesGraph);
                        // and finally show the graphFrame
                        intensitiesGraph.setVisible(true);
                    }
                }
            }
            catch (Exception e)
            {
                // A plotting failure is reported, but the report below is still made.
                frame.showError("could not plot graphs: " + e.getMessage());
                frame.showStatus("could not plot graphs");
            }
        } // end of if graphical mode

        // make the report
        try
        {
            java.util.List<String> analysisInfo = new java.util.LinkedList<String>();
            ReportGenerator reportGenerator = null;
            final String baseName = com.velsavia.multisliceimage.ImageName.addSuffix(this.inputImages[0].getSuggestedFileName(),
                                                            "_" + Intensities.getOptionName());
            // A null frame means a command-line run. The report goes to a PDF file or as text to
            // System.out, with no dialog.
            if (frame == null)
            {
                if (this.pdfReport)
                    reportGenerator = new PdfReportGenerator(this.getAnalysisName(),
                                                             new File(com.velsavia.multisliceimage.ImageName.addExtension(baseName, ".pdf")));
                else
                    reportGenerator = new TextReportGenerator(this.getAnalysisName(), System.out);
            }
            else
            {
                reportGenerator = ReportGenerator.getInstance(frame, analysisInfo,
                                                              this.getAnalysisName(), baseName);
                // A null generator from getInstance is treated as the user cancelling, so no
                // report is written.
                if (reportGenerator == null)
                {
                    frame.showStatus("report generation cancelled");
                }
            }
            if (reportGenerator != null)
            {
                // nTimePoints is inherited, not taken from the data sets.
                this.writeIntensitiesReport(frame,
                                            reportGenerator,
                                            this.inputImages,
                                            this.intensitiesAndSDDataSets,
                                            this.nTimePoints,
                                            this.endoEpicardiumSplitPercent,
                                            analysisInfo);
            }
        } // ends try
        catch (IOException e)
        {
            if (frame != null)
            {
                frame.showError("could not create report: " + e.getMessage());
                frame.showStatus("could not create report");
            }
            else
            {
                System.err.println("WARNING: could not create report: " + e.getMessage() + ".");
            }
        }
        catch (DocumentException e)
        {
            if (frame != null)
            {
                frame.showError("could not create report: " + e.getMessage());
                frame.showStatus("could not create report");
            }
            else
            {
                System.err.println("WARNING: could not create report: " + e.getMessage() + ".");
            }
        }
    } // end of reportAnalysis() method

    /**
     * Gets the mean intensity and standard deviations over all the slices and time points.
     *
     * @param frame                      The parent CardiacAnalysisFrame.
     * @param dividers                   The RadialDividers for the input images, one for each slice.
     * @param endoEpicardiumSplitPercent the percentage of the way from the endocardium to the epicardium to split the analysis
     *                                   into endocardial and epicardial segments; if null, the whole myocardium will be analysed
     *                                   as one and no split will be made.
     * @param rois                       the regions of interest, ROI[slice][timePoint].
     * @param images                     The input images.
     * @param sliceMajor                 true if the slices are in slice-major order.
     * @param totalNSlices               the total number of slices.
     * @param nCols                      the number of pixel columns.
     * @param nRows                      the number of pixel rows.
     * @param pixelXSize                 the pixel width.
     * @param pixelYSize                 the pixel height.
     * @param excludeZeroPixels          whether to exclude zero-valued pixels from ROI statistics calculations.
     * @param worker                     a MonitorWorker to cancel if needs be and display monitors, or null if not required.
     * @return the mean intensities and standard deviations structure.
     * @throws InvalidArgumentException if the arguments are inconsistent.
     */
    static GraphDataSet[] getIntensitiesAndSDs(final CardiacAnalysisFrame frame,
                                                   final RadialDivider[] dividers,
                                                   final Integer endoEpicardiumSplitPercent,
                                                   final ROI[][][] rois,
                                                   final ReadableImage[] images,
                                                   final boolean sliceMajor,
                                                   final int totalNSlices,
                                                   final int nCols,
                                                   final int nRows,
                                                   final float pixelXSize,
                                                   final float pixelYSize,
                                                   final boolean excludeZeroPixels,
                                                   final MonitorWorker worker)
            throws InvalidArgumentException
    {
        // rois is indexed [slice][timePoint][roi] and must hold at least one slice. Every slice is
        // taken to have as many time points as slice 0.
        final int nSlices = rois.length;
        final int nTimePoints = rois[0].length;

        // Two entries per slice, intensities at 2 * slice and SDs at 2 * slice + 1.
        GraphDataSet[] returnVal = new GraphDataSet[nSlices * 2];
        // Time-point labels are 1-based: "1", "2", ... up to nTimePoints.
        String[] timePoints = new String[nTimePoints];
        for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
            timePoints[timePoint] = Integer.toString(timePoint + 1);

        ROIStats[][] roiStats; // statistics for every ROI
        ROIStats[][] sgmtStats; // statistics for every segment
        PixelDataType sliceIntType; // image data type (changes to FLOAT when excluding zeros)
        Object imageSlicePixels; // pixel data for the image slice

        for (int slice = 0; slice < nSlices; slice++)
        {
            // A slice is analysed only when its first time point has ROIs; otherwise both of its
            // entries stay null.
            if (rois[slice][0].length > 0)
            {
                // there is at least one ROI in this slice
                roiStats = new ROIStats[nTimePoints][];
                sgmtStats = new ROIStats[nTimePoints][];

                returnVal[2 * slice] = new GraphDataSet("Slice number " + Integer.toString(slice + 1) + " intensities",
                                                                "Time point",
                                                                timePoints,
                                                                LocaleIndependentFormats.THREE_DP_FORMAT);

                returnVal[2 * slice + 1] = new GraphDataSet("Slice number " + Integer.toString(slice + 1) + " intensity SDs",
                                                                    "Time point",
                                                                    timePoints,
                                                                    LocaleIndependentFormats.FOUR_DP_FORMAT);

                // Set from this slice's divider on every time point, and used after the loop to
                // build the segment series.
                int nSegments = 0;

                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    if (worker != null)
                        worker.checkCancelled();
                    int index;
                    if (sliceMajor)
                        index = slice * nTimePoints + timePoint;
                    else
                        index = timePoint * nSlices + slice;

                    // The slice's own data type. It is replaced by FLOAT below when zero pixels
                    // are excluded.
                    sliceIntType = MultiContrastAnalysisFrame.getSliceDataType(slice,
                                                                               timePoint,
                                                                               images,
                                                                               sliceMajor,
                                                                               nSlices,
                                                                               false);
                    imageSlicePixels = MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                              timePoint,
                                                                              images,
                                                                              sliceMajor,
                                                                              nSlices,
                                                                              null,
                                                                              "time point",
                                                                              false);
                    if (excludeZeroPixels)
                    {
                        // zero pixels become NaN so that they are left out of the statistics
                        float[] pix = sliceIntType.getPixelsAsFloat(imageSlicePixels);
                        // For example, pixels {0, 5, 0, 7} become {NaN, 5, NaN, 7}.
                        for (int i = 0; i < pix.length; i++)
                        {
                            if (pix[i] == 0.0f)
                                pix[i] = Float.NaN; // exclude pixels of zero intensity
                        }
                        imageSlicePixels = pix;
                        // The type must match the float array now held in imageSlicePixels, or the
                        // statistics would read it as the original type.
                        sliceIntType = PixelDataType.FLOAT; // all pixel values are float
                    }

                    // One divider per slice, shared by all of that slice's time points.
                    final RadialDivider divider = dividers[slice];
                    nSegments = divider.getNSegments();
                    // Holds nSegments entries. With a split, the first nSegments are endocardial
                    // and the next nSegments are epicardial.
                    sgmtStats[timePoint] = divider.getStats(rois[slice][timePoint],
                                             timePoint,
                                             imageSlicePixels, // the image slice pixels
                                             sliceIntType, // the slice data type
                                             nCols,
                                             nRows,
                                             0,
                                             pixelXSize,
                                             pixelYSize,
                                             null);
                    // ROI intensity statistics for the ROIs not used by the divider
                    List<ROI> nonSegmentROIs = new ArrayList<ROI>(rois[slice][timePoint].length);
                    for (ROI r : rois[slice][timePoint])
                        nonSegmentROIs.add(r);
                    // The list is a fresh copy, so removing the divider's ROIs leaves the rois
                    // array itself unchanged.
                    divider.removeROIsUsed(nonSegmentROIs);
                    // The count of non-divider ROIs may differ between time points.
                    roiStats[timePoint] = new ROIStats[nonSegmentROIs.size()];
                    int roi = 0;
                    for (ROI r : nonSegmentROIs)
                    {
                        roiStats[timePoint][roi] = r.getStats(imageSlicePixels,
                                                              sliceIntType,
                                                              nCols,
                                                              nRows,
                                                              0,
                                                              pixelXSize,
                                                              pixelYSize,
                                                              null);
                        roi++;
                    }
                } // end of timePoint for loop

                final BasicStroke stroke = UIScaling.SCALED_BASIC_STROKE;

                double[] meansArray = new double[nTimePoints];
                double[] sdsArray = new double[nTimePoints];

                // Series are built by ROI position across time points. Every time point therefore
                // needs at least roiStats[0].length non-divider ROIs, and list order pairs them up
                // across time points.
                for (int r = 0; r < roiStats[0].length; r++)
                {
                    // compile the mean and SDs
                    for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                    {
                        meansArray[timePoint] = roiStats[timePoint][r].mean;
                        sdsArray[timePoint] = roiStats[timePoint][r].stddev;
                    }
                    // ROI series are named "ROI 1", "ROI 2", and so on.
                    String roiName = OTHER_ROI_ROW_HEADER_START + " " + Integer.toString(r + 1);
                    returnVal[2 * slice].addSeries(roiName, meansArray);
                    returnVal[2 * slice + 1].addSeries(roiName, sdsArray);
                }

                // Without a split, each segment has one series, named "S1" to "Sn".
                if (endoEpicardiumSplitPercent == null)
                {
                    for (int s = 0; s < nSegments; s++)
                    {
                        // compile the mean and SDs
                        for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                        {
                            meansArray[timePoint] = sgmtStats[timePoint][s].mean;
                            sdsArray[timePoint] = sgmtStats[timePoint][s].stddev;
                        }
                        returnVal[2 * slice].addSeries("S" + Integer.toString(s + 1), meansArray);
                        returnVal[2 * slice + 1].addSeries("S" + Integer.toString(s + 1), sdsArray);
                    }
                }
                else
                {
                    // Endocardial series are drawn in red and take stats entries 0 to nSegments -
                    // 1. With 6 segments, that is 0 to 5.
                    for (int s = 0; s < nSegments; s++) // endo
                    {
                        // compile the mean and SDs
                        for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                        {
                            meansArray[timePoint] = sgmtStats[timePoint][s].mean;
                            sdsArray[timePoint] = sgmtStats[timePoint][s].stddev;
                        }
                        returnVal[2 * slice].addSeries("S" + Integer.toString(s + 1) + "endo", meansArray, Color.RED, stroke);
                        returnVal[2 * slice + 1].addSeries("S" + Integer.toString(s + 1) + "endo", sdsArray, Color.RED, stroke);
                    }
                    // Epicardial series are drawn in green from the next block of entries. With 6
                    // segments, that is 6 to 11.
                    for (int s = 0; s < nSegments; s++) // epi
                    {
                        // compile the mean and SDs
                        for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                        {
                            meansArray[timePoint] = sgmtStats[timePoint][s + nSegments].mean;
                            sdsArray[timePoint] = sgmtStats[timePoint][s + nSegments].stddev;
                        }
                        returnVal[2 * slice].addSeries("S" + Integer.toString(s + 1) + "epi", meansArray, Color.GREEN, stroke);
                        returnVal[2 * slice + 1].addSeries("S" + Integer.toString(s + 1) + "epi", sdsArray, Color.GREEN, stroke);
                    }
                } // end of else we have split the myocardium
            }
        }

        // Entries for slices without ROIs are null; callers must skip them.
        return returnVal;
    } // end of getIntensitiesAndSDs() method


    /**
     * Writes a report on the intensity analysis.
     *
     * @param frame           The parent frame.
     * @param reportGenerator the ReportGenerator to use to write the report.
     * @param dataSets        the ROI measurements and SDs to write in tables.
     * @param nTimePoints     the number of time points in the images.
     */
    void writeIntensitiesReport(final CardiacAnalysisFrame frame,
                                               final ReportGenerator reportGenerator,
                                               final ReadableImage[] inputImages,
                                               final GraphDataSet[] dataSets,
                                               final int nTimePoints,
                                               final Integer endoEpicardiumSplitPercent,
                                               final java.util.List<String> analysisInfo)
    {

        try
        {

            // create the fonts we'll need for this report
            Font boldFont = new Font();
            boldFont.setStyle(Font.BOLD); // ensure this Font is bold

            // write the image information and analysis information
            reportGenerator.addImageInfo(inputImages[0]);
            reportGenerator.addParagraph(" ");
            super.addInfo(analysisInfo);

            int dataSetIndex = 0;
            for (GraphDataSet dataSet : dataSets)
            {
                if (dataSet != null)
                {
                    reportGenerator.addTable(dataSet);
                    // add a graph for the ROI intensities
                    if (nTimePoints > 0)
                    {
                        if (dataSetIndex % 2 == 0)
                        {
                            LinePlot linePlot = new LinePlot(true);
                            linePlot.setXAxisLabel("Time-point");
                            linePlot.setYAxisLabel("Intensity");
                            linePlot.addDataSet(dataSet);
                            reportGenerator.addGraph(linePlot, dataSet.getTitle());
                        }
                    }
                    reportGenerator.addParagraph(" "); // space out the tables
                }
                // Counted for null entries too, so that even indexes stay the intensity data sets.
                dataSetIndex++;
            }

            // Nothing is output until this call. A DocumentException or IOException is reported,
            // and no report is saved.
            reportGenerator.generateReport();

            if (frame != null)
            {
                frame.showStatus("report written");
            }
        }
        catch (DocumentException de)
        {
            if (frame != null)
            {
                frame.showError("problem writing report: " + de.getMessage());
                frame.showStatus("report has not been saved");
            }
            else
            {
                System.err.println("WARNING: problem writing report: " + de.getMessage() + ".");
            }
        }
        catch (IOException ioe)
        {
            if (frame != null)
            {
                frame.showError("problem writing report: " + ioe.getMessage());
                frame.showStatus("report has not been saved");
            }
            else
            {
                System.err.println("WARNING: problem writing report: " + ioe.getMessage() + ".");
            }
        }

    } // end of writeReport method

    @Override
    public SpecifierPanel getSpecifierPanel(CardiacAnalysisFrame frame, String userHelpURL)
    {
        return new IntensitySpecifierPanel(frame, userHelpURL);
    }


} // end of Intensities class
