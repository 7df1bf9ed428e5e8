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
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.TextReportGenerator;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * LV Function analysis.
 * Extends {@link com.velsavia.apps.cardiac.SelectableCardiacAnalysis} and implements
 * {@link com.velsavia.apps.cardiac.CardiacAnalysis}.
 */
class LVFunction
	extends SelectableCardiacAnalysis
	implements CardiacAnalysis
  {
  /**
   * The number of points to use to estimate the wall thickness in each segment (for
   * the {@link com.velsavia.multisliceimage.roi.RadialDivider#getAnnularThickness}
   * method).
   */
  private final static int N_THICKNESS_ESTIMATES_PER_SEGMENT = 100;

  /** The command line options. */
  private final static Option[] OPTIONS =
	{
	};

  /**
   * Shown as the title of the report and of the generated report file.
   */
  @Override
  public String getAnalysisName()
	{
	return "LV Function";
	}

  @Override
  public String getAnalysisDescription()
	{
	return "left ventricular function";
	}

  public static String getOptionName()
	{
	// Also used as the suffix of the report file name, so an input "heart" gives the base name
	// "heart_lvf".
	return "lvf";
	}

  public static Option[] getAnalysisOptions()
	{
	// The array is empty, so this analysis adds no command-line options of its own.
	return OPTIONS;
	}

  private ReadableImage[] inputImages;    /* the input images */

  DataTable svefDataSet = null;
  DataTable[] wallThicknessDataSets = null;

  /** Constructor. */
  public LVFunction()
	{
	super();
	}

  /** Constructor. */
  public LVFunction(final CommandLine cmdLine,
                    final Boolean contiguousTimes,
                    final Integer nTimePoints,
                    final Boolean pdfReport,
                    final Boolean verbose)
	{
	// The command line is not read here; only the shared settings are passed to the base class.
	super(contiguousTimes, nTimePoints, pdfReport, verbose);
	}

  @Override
  public void doAnalysis(final CardiacAnalysisFrame cardiacFrame,
                         final RadialDivider[] divider,
                         final Integer nTimePoints,
                         final ROI[][][] roi,                       // [slice][time frame][ROI]
                         final ReadableImage[] inputImages,
                         final boolean contiguousTimes,
                         final int nZ,
                         final int nX,
                         final int nY,
                         final float xSize,
                         final float ySize,
                         final float zSize,
                         final MonitorWorker monitor) throws ROIException
	{
	// Kept so that reportAnalysis can name the report after the first input image.
	this.inputImages = inputImages;

	try
		{
		this.svefDataSet = getSVEF(cardiacFrame,
										           divider,
				                   roi,
				                   contiguousTimes,
				                   nZ,
				                   nX,
				                   nY,
				                   xSize,
				                   ySize,
				                   zSize,
				                   monitor);
		// Checked between the two calculations so a cancel does not wait for the wall-thickness
		// pass.
		monitor.checkCancelled();

		this.wallThicknessDataSets = getWallThickness(cardiacFrame,
																									divider,
																									roi,
																									contiguousTimes,
																									monitor,
                                                  verbose);
		}
	finally
		{
		// Runs on success, on cancel and on ROIException alike, so no progress dialog is left
		// open.
		if (monitor != null)
			{
			if (monitor.indeterminateMonitor != null)
				monitor.indeterminateMonitor.close();
			if (monitor.monitor != null)
				monitor.monitor.close();
			}
		}

	// Graphs are only shown when run from a window; command-line runs produce the report only.
	if (cardiacFrame != null)
		{
		final int nSlices = roi.length;

		try
			{
			for (int slice = 0; slice < nSlices; slice++)
				{
				// Odd entries hold the all-time-point table; the pair for a slice is null when it
				// has no divider or no ROI.
				if (this.wallThicknessDataSets[2 * slice + 1] != null)
					{
					// The table has one row per time point and one column per segment; it is
					// transposed for plotting against time point.
					final DataTable wallThicknessDataSetT = this.wallThicknessDataSets[2 * slice + 1].transpose();
					final GraphWindow gw = new GraphWindow("Slice " + (slice + 1),
																								 cardiacFrame,
																								 (Integer) null,
																								 true,
																								 true,
																								 false);
					gw.graphPanel.setXLabel("Time point");
					gw.graphPanel.setYLabel("Wall thickness / mm");
					gw.setReadout(GridMode.X_ONLY, "Time point=", null, null, null);
					gw.graphPanel.addSeriesFrom(wallThicknessDataSetT);

					// start the new window near the parent
					FrameUtils.centreComponent(gw, cardiacFrame);
					Point gwLocation = gw.getLocation();
					// Each window is shifted 10 pixels per slice, e.g. slice 3 by (20, 20), so the
					// windows do not sit exactly on top of each other.
					gwLocation.translate(slice * 10, slice * 10);
					gw.setLocation(gwLocation);
					FrameUtils.makeFullyVisible(gw); // make sure we can see it
					gw.setVisible(true);
					}
				}
			}
		catch (Exception e)
			{
			// A plotting failure is only reported; the results are already held in the fields, so
			// a report can still be written.
			cardiacFrame.showError("could not plot graphs: " + e.getMessage());
			cardiacFrame.showStatus("could not plot graphs");
			}
		}
	} // doAnalysis()

  /**
	 * Generates an LV function report.
	 */
  @Override
	public void reportAnalysis(final CardiacAnalysisFrame cardiacFrame)
		{
		try
			{
			final List<String> additionalInfo = new LinkedList<String>();
      ReportGenerator reportGenerator = null;
			// Relies on doAnalysis having run first to set inputImages.
			final String inputFileName = inputImages[0].getSuggestedFileName();
			final String outputFileName = ImageName.addSuffix(inputFileName, '_' + getOptionName());

			if (cardiacFrame == null)
				{
				// From the command line the PDF goes to "<name>_lvf.pdf" and the text report to
				// standard output.
				if (pdfReport)
					reportGenerator = new PdfReportGenerator(this.getAnalysisName(),
                                                   new File(ImageName.addExtension(outputFileName, ".pdf")));
				else
					reportGenerator = new TextReportGenerator(this.getAnalysisName(),
                                                   System.out);
				}
			else // cardiacFrame != null
				{
				reportGenerator = ReportGenerator.getInstance(cardiacFrame, // parentFrame
                                                      additionalInfo, // additional info
                                                      this.getAnalysisName(),
				                                              outputFileName);
				// A null generator means the user cancelled the choice, so nothing is written.
				if (reportGenerator == null)
					cardiacFrame.showStatus("report generation cancelled");
				}
			if (reportGenerator != null)
        this.writeLVFunctionReport(cardiacFrame,
                                   reportGenerator,
                                   inputImages,
                                   this.svefDataSet,
                                   this.wallThicknessDataSets,
                                   additionalInfo);
			}
		catch (IOException e)
			{
			if (cardiacFrame != null)
				{
				cardiacFrame.showError("could not create report: " + e.getMessage());
				cardiacFrame.showStatus("could not create report");
				}
			else
				System.err.println("Cardiac: WARNING: could not create report: " + e.getMessage() + ".");
			}
		catch (DocumentException e)
			{
			if (cardiacFrame != null)
				{
				cardiacFrame.showError("could not create report: " + e.getMessage());
				cardiacFrame.showStatus("could not create report");
				}
			else
				System.err.println("Cardiac: WARNING: could not create report: " + e.getMessage() + ".");
			}
		} // reportAnalysis()

  /** Calculate SVEF.
	 * @param cardiacFrame	the window that requested the quantification, or null for command line.
	 * @param divider	the radial dividers, one for each slice, or null
   * @param roi	the ROIs, indexed as [slice][time-point][ROI].
	 * @param nZ number of slices.
	 * @param nX number of columns (x), pixels.
	 * @param nY number of rows (y), pixels.
	 * @param xSize pixel size, mm.
	 * @param ySize pixel size, mm.
	 * @param sliceThickness slice thickness, mm.
	 * @param monitor	a MonitorWorker if some kind of progress dialog is needed.
	 * @return the SVEF data set, with columns [EDV, ESV, Stroke volume, Ejection fraction].
   * @throws com.velsavia.multisliceimage.roi.ROIException
   */
  static DataTable getSVEF(final CardiacAnalysisFrame cardiacFrame,
                           final RadialDivider[] divider,
                           final ROI[][][] roi,
                           final boolean contiguousTimes,
                           final int nZ,
                           final int nX,
                           final int nY,
                           final float xSize,
                           final float ySize,
                           final float sliceThickness,
                           final MonitorWorker monitor)
          throws ROIException
    {
	  // Time points are counted from the first slice, and every slice is indexed with that count.
	  final int nSlices = roi.length;  // number of slices in input = number in ROI spec.
	  final int nTimePoints = roi[0].length;
    final String[] columnHeadings = { "EDV", "ESV", "Stroke Volume", "Ejection Fraction"};

    final DataTable svefDataSet = new DataTable("Volumes (ml) and Ejection Fraction",
	                                              "Slice#",
                                                columnHeadings,
                                                LocaleIndependentFormats.THREE_DP_FORMAT);
	  double[][] svefs = new double[nSlices][];
	  for (int slice = 0; slice < nSlices; slice++)
		  {
		  final Double[][] svefs2D = new Double[nTimePoints][2];    // in mm2
      // A slice with no ROI at the first time point gets no row, so row order does not follow
      // slice number; the row label carries it.
      if (roi[slice][0].length > 0) // only if there is a ROI on this slice
        {
		    for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
			    {
				  if (monitor != null)
					  monitor.checkCancelled();

				  // A time point with ROIs must have exactly two: one outer and one inner contour.
				  if (roi[slice][timePoint].length > 0 &&
              roi[slice][timePoint].length != 2)
					  throw new ROIException("slice " + (slice + 1) + " contains " +
																	 roi[slice][timePoint].length + " ROIs; must contain 2 ROIs");

          int pass = contiguousTimes ?
              slice * nTimePoints + timePoint :
              timePoint * nSlices + slice;

          final ROIStats stats0 = roi[slice][timePoint][0].getStats(null,
                                                      null,
                                                      nX,
                                                      nY,
                                                      0,
                                                      xSize,
                                                      ySize,
                                                      null);
          final ROIStats stats1 = roi[slice][timePoint][1].getStats(null,
                                                      null,
                                                      nX,
                                                      nY,
                                                      0,
                                                      xSize,
                                                      ySize,
                                                      null);
          // The larger contour is taken as the outer one and the smaller as the inner blood area,
          // whatever their order in the array.
          if (stats0.area > stats1.area)
            {
            svefs2D[timePoint][0] = stats0.area;	// wrt blood - outside area
            svefs2D[timePoint][1] = stats1.area;	// inside area
            }
          else
            {
            svefs2D[timePoint][0] = stats1.area;	// wrt blood - outside area
            svefs2D[timePoint][1] = stats0.area;	// inside area
            }
          } // timePoint loop

        // find min and max areas
        Double minROIArea = Double.MAX_VALUE;
        Double maxROIArea = -Double.MAX_VALUE;
        for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
          if (svefs2D[timePoint][1] != null)
            {
            if (svefs2D[timePoint][1] < minROIArea)
              minROIArea = svefs2D[timePoint][1];
            if (svefs2D[timePoint][1] > maxROIArea)
              maxROIArea = svefs2D[timePoint][1];
            }

        // Sentinels still in place mean no inner area was recorded for this slice.
        if (minROIArea != Double.MAX_VALUE && maxROIArea != (-Double.MAX_VALUE))
          {
          svefs[slice] = new double[4];
          // Volumes use the inner area only: e.g. a 1500 mm² maximum area and 8 mm slices give
          // 12000 mm³, i.e. 12 ml EDV.
          svefs[slice][0] = maxROIArea * sliceThickness / 1000.0;    // mm3 => ml
          svefs[slice][1] = minROIArea * sliceThickness / 1000.0;    // mm3 => ml
          svefs[slice][2] = (maxROIArea - minROIArea) * sliceThickness / 1000.0;
          // A fraction, not a percentage: maximum 1500 and minimum 600 mm² give (1500 - 600) /
          // 1500 = 0.6.
          svefs[slice][3] = (maxROIArea - minROIArea) / maxROIArea;  // ejection fraction - not a %
          svefDataSet.addRow("Slice " + Integer.toString(slice + 1), svefs[slice]);
          }
        else	// no areas found
          svefDataSet.addRow("Slice " + Integer.toString(slice + 1), new double[] {0.0, 0.0, 0.0, 0.0});
        } // if we have a ROI on this slice
		  } // slice loop

	  // A total row is added only when there is more than one slice.
	  if (nSlices > 1)  // total
      {
		  final double[] totals = {0.0, 0.0, 0.0, 0.0};
		  for (int slice = 0; slice < nSlices; slice++)
			  {
        // Slices with no ROI leave a null entry and add nothing to the totals.
        if (svefs[slice] != null)
          {
				  totals[0] += svefs[slice][0];
				  totals[1] += svefs[slice][1];
				  totals[2] += svefs[slice][2];
          }	// if there was a ROI on this slice
			  }
		  // The total ejection fraction comes from the summed volumes, not from an average of
		  // per-slice fractions; with no slice contributing this is 0/0, giving NaN.
		  totals[3] = (totals[0] - totals[1]) / totals[0];
		  svefDataSet.addRow("Total", totals);
      }
	  return svefDataSet;
    } // getSVEF

  /** Calculate wall thickness.
   * @param cardiacFrame	the window that requested the quantification, or null for command line.
   * @param divider	the radial divider for each slice, or null
	 * @param roi	the ROIs, indexed as [slice][time-point][ROI].
   * @param contiguousTimes if time points are contiguous, then time point order is contiguous, else sequential
     * @param monitor	a MonitorWorker if some kind of progress dialog is needed.
   * @param verbose if true, gives some useful info.
   * @throws com.velsavia.multisliceimage.roi.ROIException if there are inconsistencies in the ROIs.
	 * @return the wall thickness DataTables, two for each slice, where the first contains the
   * thickness at the ED phase, and the second contains the thickness at all time-points, for each segment. If a
   * particular slice has no divider, then both these data sets for that slice will be null.
   */
  static DataTable[] getWallThickness(final CardiacAnalysisFrame cardiacFrame,
                                      final RadialDivider[] divider,
                                      final ROI[][][] roi,
                                      final boolean contiguousTimes,
																			final MonitorWorker monitor,
                                      final boolean verbose) throws ROIException
		{
    final int nSlices = roi.length;  // number of slices in input = number in ROI spec.
    final int nTimePoints = roi[0].length;
		// Slice s uses entries 2s (end-diastolic, one row) and 2s+1 (one row per time point); both
		// stay null when the slice is skipped.
		final DataTable[] wallThicknessDataSets = new DataTable[2 * nSlices];
		for (int slice = 0; slice < nSlices; slice++)
			{
		  final RadialDivider thisDivider = divider[slice];
		  if (thisDivider == null)
        {
        if (verbose)
          System.out.println(monitor.getProgName() + ": WARNING: slice " + (slice + 1) + " has no radial divider.");
        }
		  else	// have a divider
        {
        final int nSegments = thisDivider.getNSegments();
        final String[] segmentNames = new String[nSegments];
        // Segment columns are named S1, S2, ... in divider order.
        for (int segment = 0; segment < nSegments; segment++)
          segmentNames[segment] = 'S' + Integer.toString(segment + 1);

			  if (roi[slice][0].length > 0) // only if there is a ROI on this slice
          {
          final double[][] thicknessEstimates = new double[nTimePoints][nSegments];
          wallThicknessDataSets[2 * slice] = new DataTable("End-diastolic wall thickness (mm), slice " +
                                                             Integer.toString(slice + 1),
                                                           "Seg",
                                                           segmentNames,
                                                           LocaleIndependentFormats.THREE_DP_FORMAT);
          wallThicknessDataSets[2 * slice + 1] = new DataTable("Wall thickness (mm), slice " +
                                                                 Integer.toString(slice + 1),
                                                               "Seg",
                                                               segmentNames,
                                                               LocaleIndependentFormats.THREE_DP_FORMAT);
          int best_ED = 0;
          double maxROIArea = 0.0;
			    for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
				    {
				    if (monitor != null)
					    monitor.checkCancelled();

            int pass = contiguousTimes ?
                slice * nTimePoints + timePoint :
                timePoint * nSlices + slice;

            try
				      {
              // Each of the segments gets one thickness value, estimated from
              // N_THICKNESS_ESTIMATES_PER_SEGMENT points.
              thicknessEstimates[timePoint] = thisDivider.getAnnularThickness(roi[slice][timePoint],
                                                                              N_THICKNESS_ESTIMATES_PER_SEGMENT);
              // we work out the "best" ED time-point by comparing the areas of the two ROIs
              // the best ED time-point has the largest inside ROI
				      double area0 = roi[slice][timePoint][0].getStats(null,
                                                               null,
                                                               256,
                                                               256,
                                                               0,
                                                               1.0f,
                                                               1.0f,
                                                               null).area;
				      double area1 = roi[slice][timePoint][1].getStats(null,
				                                                       null,
                                                               256,
                                                               256,
                                                               0,
                                                               1.0f,
                                                               1.0f,
                                                               null).area;
              // The smaller contour is the inner one; end diastole is taken as the time point
              // where it is largest.
              if (area0 > area1)
                {
				        if (area1 > maxROIArea)
					        {
					        maxROIArea = area1;
								  // Strict comparison keeps the earliest time point on ties, and
								  // time point 0 is used if no inner area exceeds zero.
								  best_ED = timePoint;
					        }
                }
              else
                {
                if (area0 > maxROIArea)
                  {
                  maxROIArea = area0;
                  best_ED = timePoint;
                  }
                }
				      }
				    catch (ROIException e)	// add extra info.
					    {
					    // Re-thrown with the 1-based slice and time point so the user can find the
					    // ROI at fault.
					    throw new ROIException("for slice " + (slice + 1) + ", time-point " + (timePoint + 1) + ": " +
                                     e.getMessage(), e);
              }
				    } // timePoint loop

          // output the ED wall thickness data set
          final double[] edThicknesses = new double[nSegments];
          for (int segment = 0; segment < nSegments; segment++)
            edThicknesses[segment] = thicknessEstimates[best_ED][segment];
          // The end-diastolic table holds a single row labelled "thk".
          wallThicknessDataSets[2 * slice].addRow("thk", edThicknesses);

          // output the all-time wall thickness data set
          for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
					    {
					    // output the segment values for this time point
					    for (int segment = 0; segment < nSegments; segment++)
						    edThicknesses[segment] = thicknessEstimates[timePoint][segment];
					    // Rows are labelled t=1, t=2, ... with 1-based time points.
					    wallThicknessDataSets[2 * slice + 1].addRow("t=" + Integer.toString(timePoint + 1),
                                                              edThicknesses);
					    }
				  } // if we have an ROI on this slice
		    } // if we have a divider
			}

		return wallThicknessDataSets;
		} // getWallThickness()

  /**
	 * Writes a report (for SVEF and wall thickness) to a generator.
	 * @param cardiacFrame the CardiacFrame that generated the report, or null if none.
	 * @param generator	the report generator to write to.
	 * @param images		the MRI images that the quantification was done on, if any.
	 * @param svefDataSet   the DataSet containing SVEF data.
   * @param wallThicknessDataSets the DataSets containing the wall thickness data, two for
	 *                              each slice.
	 * @param additionalParams	any additional parameters to be appended to the report.
	 */
	void writeLVFunctionReport(final CardiacAnalysisFrame cardiacFrame,
	                           final ReportGenerator generator,
	                           final ReadableImage[] images,
	                           final DataTable svefDataSet,
	                           final DataTable[] wallThicknessDataSets,
	                           final List<String> additionalParams)
		{
		try
      {
      Font boldfont = new Font();
      boldfont.setStyle(Font.BOLD);
      // Image details are taken from the first image only.
      generator.addImageInfo(images[0]);
			// write out any additional parameters
			generator.addParagraph(" ");
			super.addInfo(additionalParams);

			generator.addTable(svefDataSet);

      generator.addParagraph(" ");
			// The array holds two tables per slice, so half its length is the slice count.
			final int nSlices = wallThicknessDataSets.length / 2; // num with null pairs will be discarded below.

			int nTables = 0;
      for (int slice = 0; slice < nSlices; slice++)
        if (wallThicknessDataSets[2 * slice] != null) // this slice has a divider
          {
          nTables++;
          generator.addTable(wallThicknessDataSets[2 * slice]);
          generator.addTable(wallThicknessDataSets[2 * slice + 1]);

          // add a line graph
                  final PlotPanel plotPanel = new PlotPanel(false);
                  plotPanel.setXLabel("Time-point");
                  plotPanel.setYLabel("Wall thickness / mm");
                  plotPanel.addSeriesFrom(wallThicknessDataSets[2 * slice + 1].transpose());
          generator.addGraph(plotPanel,
                  wallThicknessDataSets[2 * slice + 1].getTitle());
          generator.addParagraph(" ");
          }

			// put a bullseye picture of the end-diastolic wall thickness
			/* first create a new data set with only the end-diastolic data */
			DataTable[] edDataSets = new DataTable[nTables];
			// Walks the slices again in the same order, skipping null pairs; nTables was counted
			// from the same array, so the skip loop cannot run past the end.
			int slice = 0;
			// A single minimum and maximum over all slices gives every ring of the bullseye the
			// same colour scale.
			final double[] minAndMax = new double[]{Double.MAX_VALUE, -Double.MAX_VALUE};
			for (int table = 0; table < nTables; table++)
				{
				// skip any slice which does not have an end-diastolic wall thickness table
				while (wallThicknessDataSets[2 * slice] == null)
					slice++;

				edDataSets[table] = wallThicknessDataSets[2 * slice];
				final DataBounds bounds = edDataSets[table].getBounds();
				if (bounds.getMinY() < minAndMax[0])
					minAndMax[0] = bounds.getMinY();
				if (bounds.getMaxY() > minAndMax[1])
					minAndMax[1] = bounds.getMaxY();
				slice++;
		  }
			final java.awt.image.BufferedImage bullseyePlot = BullseyePlot.createPlotFromData(ColourMapping.RED,
                                                                      edDataSets,
																																			minAndMax[0],
				                                                              minAndMax[1],
				                                                              null);
			// The picture is scaled by 0.60 in the report.
			generator.addPicture(bullseyePlot,
                           "End-diastolic wall thickness (mm)",
                           0.60f);
		  // Nothing is written out until this call, so an exception before it leaves no report.
		  generator.generateReport();
			if (cardiacFrame != null)
				cardiacFrame.showStatus("report written");
			} // try
		catch (IOException e)
			{
			if (cardiacFrame != null)
				{
				cardiacFrame.showError("problem writing report: " + e.getMessage());
				cardiacFrame.showStatus("report has not been saved");
				}
			else
				System.err.println("Cardiac: WARNING: problem writing report: " + e.getMessage() + ".");
			}
		catch (DocumentException e)	// a PDF error
			{
			if (cardiacFrame != null)
				{
				cardiacFrame.showError("problem writing report: " + e.getMessage());
				cardiacFrame.showStatus("report has not been saved");
				}
			else
				System.err.println("Cardiac: WARNING: problem writing report: " + e.getMessage() + ".");
			}
		} // writeLVFunctionReport(...)



  /**
	 * Gets the specifier panel for commands to this analysis.
	 * @param cardiacFrame specifier panels uses this to find out relevant data.
	 * @param rootAnalysisCommandName the root command name of this analysis.
   */
  @Override
  public SpecifierPanel getSpecifierPanel(final CardiacAnalysisFrame cardiacFrame,
                                          final String rootAnalysisCommandName)
		{
		return new LVFunctionSpecifierPanel(cardiacFrame, rootAnalysisCommandName);
		}
  } // class LVFunction
