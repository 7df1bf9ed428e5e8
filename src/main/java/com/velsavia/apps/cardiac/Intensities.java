package com.velsavia.apps.cardiac;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.graph.DataTable;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.FrameUtils;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * Segment intensities analysis.
 * <p/>
 * This analysis extracts intensities from each segment in an ROI for a periodic (e.g. perfusion) data set.
 */
class Intensities
        extends SelectableCardiacAnalysis
        implements CardiacAnalysis {
  /**
   * The basic name for "other" ROIs to appear in tables.
   */
  static final String OTHER_ROI_ROW_HEADER_START = "ROI";

  /**
   * The command line options for this analysis.
   */
  private final static Option[] INTENSITIES_OPTIONS = {
  };

  /**
   * Set by doAnalysis and read by reportAnalysis, so reportAnalysis depends on doAnalysis having
   * run first on the same instance.
   */
  private ReadableImage[] inputImages;
  private Integer endoEpicardiumSplitPercent;
  /**
   * One table per slice, indexed like the slice dimension of the ROI array. An entry is null for a
   * slice that had no ROIs at the first time point.
   */
  private DataTable[] tableDataSets = null;  // the data to be tabulated and plotted

  /**
   * Method to get the name of this analysis.
   *
   * @return The name of this analysis.
   */
  @Override
  public String getAnalysisName() {
    return "Segment Intensities";
  }

  /**
   * Method to get a description of this analysis.
   *
   * @return A description of this analysis (all lower case).
   */
  @Override
  public String getAnalysisDescription() {
    return "segment intensities";
  }

  /**
   * Method to get the name of this option.
   *
   * @return The basic name of this option.
   */
  public static String getOptionName() {
    return "intensities";
  }

  /**
   * Method to get the command line options for this analysis.
   *
   * @return an array of Option objects.
   */
  public static Option[] getAnalysisOptions() {
    return INTENSITIES_OPTIONS;
  }

  /**
   * Default constructor.
   */
  public Intensities() {
    super();
  }

  /**
   * Constructor for command line.
   *
   * @param clArgs      the command line arguments as a CommandLine object (not used by this analysis).
   * @param doSlices    a setting passed to the superclass.
   * @param nTimePoints a setting passed to the superclass.
   * @param doEpiEndo   a setting passed to the superclass.
   * @param doGlobals   a setting passed to the superclass.
   */
  public Intensities(final CommandLine clArgs,
                     final Boolean doSlices,
                     final Integer nTimePoints,
                     final Boolean doEpiEndo,
                     final Boolean doGlobals
  ) {
    super(doSlices.booleanValue(),
          nTimePoints,
          doEpiEndo.booleanValue(),
          doGlobals.booleanValue());
  } // constructor for command line

  @Override
  public void doAnalysis(final CardiacAnalysisFrame parentFrame,
                         final RadialDivider[] dividers,
                         final Integer endoEpicardiumSplitPercent,
                         final ROI[][][] rois,
                         final ReadableImage[] perfusionImages,
                         final boolean dataSliceMajor,
                         final int maxTimePoint,
                         final int showAllSlicesThreshold,
                         final int showAllTimesThreshold,
                         final float energyCutOffRadius,
                         final float contractionStartPercentile,
                         final float contractionEndPercentile,
                         final MonitorWorker monitorWorker)
          throws InvalidArgumentException, InvalidImageException {
    // Kept so that reportAnalysis can name the report after the first image and add that image's
    // details to it.
    this.inputImages = perfusionImages;
    this.endoEpicardiumSplitPercent = endoEpicardiumSplitPercent;

    try {
      // calculate segment intensities
      this.tableDataSets = getIntensities(parentFrame,
                                          dividers,
                                          endoEpicardiumSplitPercent,
                                          rois,
                                          perfusionImages,
                                          dataSliceMajor,
                                          maxTimePoint,
                                          showAllSlicesThreshold,
                                          showAllTimesThreshold,
                                          energyCutOffRadius,
                                          contractionStartPercentile,
                                          monitorWorker);

    } finally {
      // The monitors are closed in finally so that they are also dismissed when the analysis is
      // cancelled or throws.
      if (monitorWorker != null) {
        if (monitorWorker.indeterminateMonitor != null) {
          monitorWorker.indeterminateMonitor.close();
        }
        if (monitorWorker.monitor != null) {
          monitorWorker.monitor.close();
        }
      }
    }
  } // doAnalysis()

  @Override
  public void reportAnalysis(final CardiacAnalysisFrame parentFrame) {
    if (parentFrame != null) {
      try {
        // output a plot for each table
        int slice = 1;
        // The slice counter advances for null tables as well, so window titles keep the true
        // 1-based slice number.
        for (DataTable tableDataSet : this.tableDataSets) {
          if (tableDataSet != null) {
            final GraphWindow window = new GraphWindow("Slice " + slice,
                                                       parentFrame,
                                                       (Integer) null,
                                                       true,
                                                       true,
                                                       true);
            window.graphPanel.setXLabel("Time point");
            window.graphPanel.setYLabel("Intensity");
            window.setReadout(GridMode.X_ONLY,
                              "Time point=",
                              (String) null,
                              (String) null,
                              (String) null);
            window.graphPanel.addSeriesFrom(tableDataSet);
            FrameUtils.centreComponent(window, parentFrame);
            // shift each frame a bit
            final Point location = window.getLocation();
            // Each window is offset from the centre by 10 pixels per slice, so that stacked
            // windows stay visible. For example, slice 3 is moved 30 pixels right and 30 pixels
            // down.
            location.translate(slice * 10, slice * 10);
            window.setLocation(location);
            FrameUtils.makeFullyVisible(window);
            window.setVisible(true);
          }
          slice++;
        }
      } catch (Exception e) {
        parentFrame.showError("could not plot graphs: " + e.getMessage());
        parentFrame.showStatus("could not plot graphs");
      }
    }  // GUI invocation

    // end of GUI plotting of graphs

    // save the plot as a report
    try {
      Object info = null;
      final LinkedList<String> imageInfo = new LinkedList<>();
      final ReportGenerator reportGenerator;
      // The report name is the first image's suggested file name with "_intensities" appended. A
      // PDF report gets ".pdf" added to it.
      final String reportFileOrTitle = ImageName.addSuffix(this.inputImages[0].getSuggestedFileName(), "_" + getOptionName());

      // Without a frame, a PDF goes to a file, and a text report goes to standard output.
      if (parentFrame == null) {  // command-line invocation
        if (this.pdfReport) { // create a PDF report
          reportGenerator = new PdfReportGenerator(getAnalysisName(), new File(ImageName.addExtension(reportFileOrTitle, ".pdf")));
        } else { // write out a text report
          reportGenerator = new TextReportGenerator(getAnalysisName(), System.out);
        }
      } else { // GUI invocation
        // A null generator means the user cancelled, and then no report is written.
        reportGenerator = ReportGenerator.getInstance(parentFrame, imageInfo, getAnalysisName(), reportFileOrTitle);
        if (reportGenerator == null) {  // couldn't create report generator?
          parentFrame.showStatus("report generation cancelled");
        }
      }

      if (reportGenerator != null) {
        this.writeIntensitiesReport(parentFrame,
                                    reportGenerator,
                                    this.inputImages,
                                    this.tableDataSets,
                                    this.endoEpicardiumSplitPercent,
                                    imageInfo);
      }
    } catch (IOException e) {
      if (parentFrame != null) {
        parentFrame.showError("could not create report: " + e.getMessage());
        parentFrame.showStatus("could not create report");
      } else {
        System.err.println("WARNING: could not create report: " + e.getMessage() + ".");
      }
    } catch (DocumentException e) {
      if (parentFrame != null) {
        parentFrame.showError("could not create report: " + e.getMessage());
        parentFrame.showStatus("could not create report");
      } else {
        System.err.println("WARNING: could not create report: " + e.getMessage() + ".");
      }
    }

  } // reportAnalysis()

  /**
   * Get the segment intensities for all slices for each time point.
   *
   * @param parentFrame             a CardiacAnalysisFrame to put up progress and/or errors, or null if this is command-line invocation.
   * @param dividers                The dividers to use.
   * @param endoEpicardiumSplitPercent Percent for endocardium/epicardium split if to be performed. Will be null if not required.
   * @param rois                    the ROIs to use.
   * @param perfusionImages         the perfusion images.
   * @param dataSliceMajor          true if the images are stored slice-major (all time samples for first slice, then
   *                                all time samples for second slice, ...) or false if stored time-major (all slices
   *                                for first time point, then all slices for second time point, ...).
   * @param maxTimePoint            not used in this calculation.
   * @param showAllSlicesThreshold  an integer setting passed to the ROI statistics calculations.
   * @param showAllTimesThreshold   an integer setting passed to the ROI statistics calculations.
   * @param energyCutOffRadius      a float setting passed to the ROI statistics calculations.
   * @param contractionStartPercentile a float setting passed to the ROI statistics calculations.
   * @param monitorWorker           a MonitorWorker to monitor the analysis, or null if none.
   * @return An array of DataTables, one per slice, containing the intensities. The element is null for a slice
   * without ROIs.
   * @throws InvalidArgumentException if there was an error calculating the intensities.
   * @throws InvalidImageException if the pixels of an image cannot be read.
   */
  static DataTable[] getIntensities(final CardiacAnalysisFrame parentFrame,
                                    final RadialDivider[] dividers,
                                    final Integer endoEpicardiumSplitPercent,
                                    final ROI[][][] rois,
                                    final ReadableImage[] perfusionImages,
                                    final boolean dataSliceMajor,
                                    final int maxTimePoint,
                                    final int showAllSlicesThreshold,
                                    final int showAllTimesThreshold,
                                    final float energyCutOffRadius,
                                    final float contractionStartPercentile,
                                    final MonitorWorker monitorWorker)
          throws InvalidArgumentException, InvalidImageException {
    // The ROI array is indexed [slice][time point][ROI], and at least one slice is required. The
    // number of time points is taken from slice 0 and assumed for every slice.
    final int nSlices = rois.length;
    final int maxTimePoints = rois[0].length;
    final DataTable[] results = new DataTable[nSlices];
    // Column headers are 1-based time-point numbers, so 4 time points give "1" to "4".
    String[] columnHeaders = new String[maxTimePoints];
    for (int t = 0; t < maxTimePoints; t++) {
      columnHeaders[t] = Integer.toString(t + 1);
    }

    for (int slice = 0; slice < nSlices; slice++) {
      // Only time point 0 is checked for ROIs. A slice with none there leaves a null entry in the
      // results.
      if (rois[slice][0].length > 0) {  // need at least one ROI to calculate intensities for
        // all of the ROI data for the contraction curves for this slice
        ROIStats[][] contractionCurves = new ROIStats[maxTimePoints][];
        // all of the segment data for building slice profiles for this slice
        ROIStats[][] sliceProfiles = new ROIStats[maxTimePoints][];

        results[slice] = new DataTable("Slice number " + Integer.toString(slice + 1),
                                       "Time point",
                                       columnHeaders,
                                       LocaleIndependentFormats.THREE_DP_FORMAT);

        // This is overwritten at every time point from the same slice divider, so it ends as that
        // divider's segment count.
        int nSegments = 0;
        for (int t = 0; t < maxTimePoints; t++) {
          // scroll thru all time-points
          if (monitorWorker != null) {
            monitorWorker.checkCancelled();
          }

          // get the image 2D array of pixel values for this slice
          final int sliceIndex = dataSliceMajor ? (slice * maxTimePoints + t) : (t * nSlices + slice);
          final PixelDataType dataType = MultiContrastAnalysisFrame.getSliceDataType(slice,
                                                                                     t,
                                                                                     perfusionImages,
                                                                                     dataSliceMajor,
                                                                                     nSlices,
                                                                                     false);
          final Object pixelArray = MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                           t,
                                                                           perfusionImages,
                                                                           dataSliceMajor,
                                                                           nSlices,
                                                                           (MaskBitSet) null,
                                                                           "time point",
                                                                           false);
          // There is one divider per slice, and it defines that slice's segments.
          final RadialDivider divider = dividers[slice];
          nSegments = divider.getNSegments();
          // get the results for the segments for the slice profile
          sliceProfiles[t] = (divider).getStats(rois[slice][t],
                                                t,  // the time point
                                                pixelArray,
                                                dataType,
                                                showAllSlicesThreshold,
                                                showAllTimesThreshold,
                                                0,
                                                energyCutOffRadius,
                                                contractionStartPercentile,
                                                (ComplexMode) null);
          // The ROIs are copied into a list so that the divider can remove the ones it used for
          // the segments without changing the ROI array.
          final ArrayList<ROI> otherROIs = new ArrayList<ROI>(rois[slice][t].length);
          for (ROI r : rois[slice][t]) {
            otherROIs.add(r);
          }
          // we've already used the segments in the slice profile - remove them from the other ROIs
          divider.removeROIsUsed(otherROIs);
          // Only ROIs not used for the segments get contraction-curve statistics. Their order
          // follows the ROI array.
          contractionCurves[t] = new ROIStats[otherROIs.size()];
          int index = 0;
          for (Iterator<ROI> it = otherROIs.iterator(); it.hasNext(); ) {
            ROI roi = it.next();
            contractionCurves[t][index] = roi.getStats(pixelArray,
                                                       dataType,
                                                       showAllSlicesThreshold,
                                                       showAllTimesThreshold,
                                                       0,
                                                       energyCutOffRadius,
                                                       contractionStartPercentile,
                                                       (ComplexMode) null);
            index++;
          }
        } // end of for each time

        // now we have the contraction curves and slice profiles

        final BasicStroke contractionCurveBasicStroke = UIScaling.SCALED_BASIC_STROKE;  // reuse this for all in contraction curves

        // add each contraction curve
        for (int other = 0; other < contractionCurves[0].length; other++) {
          final double[] values = new double[maxTimePoints];
          for (int t = 0; t < maxTimePoints; t++) {
            // Each row holds the mean intensity of one ROI at every time point. Rows are named
            // "ROI 1", "ROI 2" and so on.
            values[t] = contractionCurves[t][other].mean;
          }
          final String rowName = OTHER_ROI_ROW_HEADER_START + " " + Integer.toString(other + 1);
          results[slice].addRow(rowName, values);
        }

        // add in the data for the slice profile
        // get the data values
        final double[] values = new double[maxTimePoints];
        // A null split percent means transmural analysis, which gives one row per segment named
        // "S1" to "Sn".
        if (endoEpicardiumSplitPercent == null) {
          // transmural calculations
          for (int segment = 0; segment < nSegments; segment++) {
            for (int t = 0; t < maxTimePoints; t++) {
              values[t] = sliceProfiles[t][segment].mean;
            }
            final String rowName = "S" + Integer.toString(segment + 1);
            results[slice].addRow(rowName, values);
          }
        } else {
          // endocardium/epicardium split: first endo
          for (int segment = 0; segment < nSegments; segment++) {
            for (int t = 0; t < maxTimePoints; t++) {
              values[t] = sliceProfiles[t][segment].mean;
            }
            final String rowName = "S" + Integer.toString(segment + 1) + "endo";
            results[slice].addRow(rowName, values, Color.RED, contractionCurveBasicStroke);
          }
          // now epi
          for (int segment = 0; segment < nSegments; segment++) {
            for (int t = 0; t < maxTimePoints; t++) {
              // For the epicardial half the index is offset by nSegments. With 6 segments, S1epi
              // reads entry 6 and S6epi reads entry 11.
              values[t] = sliceProfiles[t][segment + nSegments].mean;
            }
            final String rowName = "S" + Integer.toString(segment + 1) + "epi";
            results[slice].addRow(rowName, values, Color.GREEN, contractionCurveBasicStroke);
          }
        }

      }
    }  // end of for each slice
    // Slices skipped for lack of ROIs are returned as null, and callers must skip them.
    return results;
  } // getIntensities()

  /**
   * Writes a plot and data table of cardiac segment intensities.
   *
   * @param parentFrame             the parent frame, or null if this is a command-line invocation.
   * @param reportGenerator         the ReportGenerator for the output.
   * @param perfusionImages         the input perfusion images.
   * @param tableDataSets           the contraction curve and slice profile for all time.
   * @param endoEpicardiumSplitPercent Percentage for endocardium and epicardium if specified, null if not required.
   * @param imageInfo               Information on the input image.
   */
  void writeIntensitiesReport(final CardiacAnalysisFrame parentFrame,
                              final ReportGenerator reportGenerator,
                              final ReadableImage[] perfusionImages,
                              final DataTable[] tableDataSets,
                              final Integer endoEpicardiumSplitPercent,
                              final List<String> imageInfo) {

    try {
      final Font boldStyle = new Font();
      boldStyle.setStyle(Font.BOLD);

      // Only the first input image's details go into the report.
      reportGenerator.addImageInfo(perfusionImages[0]);

      reportGenerator.addParagraph(" ");

      addInfo(imageInfo);

      // Null tables, from slices without ROIs, are left out of the report entirely.
      for (DataTable tableDataSet : tableDataSets) {
        if (tableDataSet != null) {
          reportGenerator.addTable(tableDataSet);

          // A graph follows each table only when the superclass time-point setting is positive.
          // Otherwise only the table is written.
          if (this.nTimePoints > 0) {
            // add line graph
            final PlotPanel graph = new PlotPanel(true);
            graph.setXLabel("Time-point");
            graph.setYLabel("Intensity");
            graph.addSeriesFrom(tableDataSet);

            reportGenerator.addGraph(graph, tableDataSet.getTitle());
          }

          reportGenerator.addParagraph(" ");
        }
      }

      // if we get here, we can close the report
      reportGenerator.generateReport();

      if (parentFrame != null) {
        parentFrame.showStatus("report written");
      }
    } catch (DocumentException e) {
      if (parentFrame != null) {
        parentFrame.showError("problem writing report: " + e.getMessage());
        parentFrame.showStatus("report has not been saved");
      } else {
        System.err.println("WARNING: problem writing report: " + e.getMessage() + ".");
      }
    } catch (IOException e) {
      if (parentFrame != null) {
        parentFrame.showError("problem writing report: " + e.getMessage());
        parentFrame.showStatus("report has not been saved");
      } else {
        System.err.println("WARNING: problem writing report: " + e.getMessage() + ".");
      }
    }

  } // writeIntensitiesReport()

  @Override
  public SpecifierPanel getSpecifierPanel(CardiacAnalysisFrame caFrame, String name) {
    // Each call creates a new panel bound to the given frame.
    return new IntensitySpecifierPanel(caFrame, name);
  }
}
