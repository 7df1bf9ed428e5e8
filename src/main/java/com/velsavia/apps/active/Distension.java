package com.velsavia.apps.active;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.PlotPanel;
import com.velsavia.graph.TableSeparator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * The class that performs a distension calculation on an ROIPropagateFrame.
 */
class Distension extends SelectableROICalculation
{
	@Override
	public String getCalculationName()
	{
		return "Area and Distension";
	}

	@Override
	public String getCalculationDescription()
	{
		return "area and distension";
	}

	/**
	 * Get the name to be used for this calculation in the command line options.
	 *
	 * @return the option name.
	 */
	public static String getOptionName()
	{
		return "distension";
	}

	/**
	 * Get all the command line options that can be used for this calculation.
	 *
	 * @return an array of {@link Option} instances, defining the command line options used by this calculation.
	 */
	public static Option[] getCalcOptions()
	{
		// This calculation takes no command-line options of its own.
		return new Option[0];
	}

	/**
	 * Whether to save a PDF report when run from the command line.
	 */
	private final boolean savePdf;

	/**
	 * Whether to print the results to stdout.
	 */
	private final boolean printToStdout;

	/**
	 * Default constructor.
	 */
	public Distension()
	{
		// The GUI path: no PDF and no stdout output; a non-null target frame shows results
		// instead.
		super();
		this.savePdf = false;
		this.printToStdout = false;
	}

	/**
	 * Constructor.
	 *
	 * @param commandLine command line containing options specific to this component.
	 * @param savePdf whether the results should be saved as a PDF file.
	 * @param printToStdout whether the results should be printed directly to standard out.
	 */
	public Distension(final CommandLine commandLine,
					  final boolean savePdf,
					  final boolean printToStdout)
	{
		// Only the two flags are stored; no options are read from commandLine.
		super();
		this.savePdf = savePdf;
		this.printToStdout = printToStdout;
	}

	/**
	 * Perform the calculation.
	 * <br>If the target frame is not null, the results are plotted in a graph window.
	 * <br>Otherwise the results are printed to stdout.
	 *
	 * @param targetFrame the target frame with which the image to be analysed is associated. If null, the request
	 *                    came from the command-line version, and the results should be printed to stdout (depending
	 *                    on command line switches).
	 * @param rois        an image volume of the selected ROIs, on which to perform the calculation.
	 *                    This parameter is 3D array of {@link ROI} instances, corresponding to a 3D image volume.
	 *                    rois[slice][timePoint] is an
	 *                    array containing the selected ROIs for a particular image slice at a particular time point.
	 *                    Different slices in the image may have a different number of chosen ROIs.
	 * @param images      the images.
	 * @param nXOutputPix the number of pixels per row in the output images.
	 * @param nYOutputPix the number of pixels per column in the output images.
	 * @param xPixSize    the X dimension of a pixel in mm.
	 * @param yPixSize    the Y dimension of a pixel in mm.
	 */
	@Override
	public void doCalc(final ROIPropagationFrame targetFrame,
					   final ROI[][][] rois,
					   final ReadableImage[] images,
					   final int nXOutputPix,
					   final int nYOutputPix,
					   final float xPixSize,
					   final float yPixSize)
	{
		// rois is indexed [slice][timePoint][roi]. The time-point count comes from slice 0 and is
		// used for every slice.
		int nSlices = rois.length;
		int nTimePoints = rois[0].length;
		int nROIPoints; // number of ROIs in a slice
		ROI[] roiSlice;

		// make space for plot series info. We need as many as there are ROIs
		int nRoisTotal = 0;
		for (int s = 0; s < nSlices; s++)
		{
			// ROI counts come from time point 0. Every later time point must hold an ROI at each
			// of those indices, since ROIs are matched by index across time.
			nRoisTotal += rois[s][0].length;
		}
		LineSeries[] lineSeries = new LineSeries[nRoisTotal];
		double[] minima = new double[nRoisTotal];
		double[] maxima = new double[nRoisTotal];
		double[] globalMaxima = new double[nRoisTotal];

		// make the window for the distension plot
		GraphWindow targetGraphWindow = new GraphWindow(this.getCalculationName(),
														targetFrame,
														null,
														false,
														true,
														false);
		targetGraphWindow.graphPanel.setXLabel("Frame Number");
		targetGraphWindow.graphPanel.setYLabel("Distension / %");

		// make space for a table for the time-resolved ROI distension
		double[][] distension = new double[nRoisTotal][];

		// prepare list of messages we will send to target frame at the end, or else print out by the commandline app
		List<String> messages = new LinkedList<String>();

		// roiCount indexes the per-ROI arrays across all slices in slice-then-ROI order.
		int roiCount = 0;

		for (int slice = 0; slice < nSlices; slice++)
		{
			// we start with the ROIs from the first time-point
			roiSlice = rois[slice][0];

			// for each roi, calculate the area at each time point
			nROIPoints = roiSlice.length;
			for (int roi = 0; roi < nROIPoints; roi++)
			{
				int[] timePoints = new int[nTimePoints];
				double[] area = new double[nTimePoints];
				double minArea = Double.MAX_VALUE;
				// The starting maximum is -Double.MAX_VALUE, because Double.MIN_VALUE is the
				// smallest positive value.
				double maxArea = -Double.MAX_VALUE;
				for (int t = 0; t < nTimePoints; t++)
				{
					// Time points are numbered from 1 for display only.
					timePoints[t] = t + 1;
					// Only the area field of the statistics is used.
					area[t] = rois[slice][t][roi].getStats(null,
														   PixelDataType.SHORT,
														   nXOutputPix,
														   nYOutputPix,
														   0,
														   xPixSize,
														   yPixSize,
														   (ComplexMode)null).area;
					if (area[t] > maxArea)
					{
						maxArea = area[t];
					}
					if (area[t] < minArea)
					{
						minArea = area[t];
					}
				}

				// now plot the area
				LineSeries lineSeriesTemp = new LineSeries(timePoints,
														   area,
														   LocaleIndependentFormats.FOUR_DP_FORMAT);
				GraphWindow graphFrame = new GraphWindow("ROI " + (roi + 1) + " Area (slice " + (slice + 1) + ")",
														 targetFrame,
														 null,
														 false,
														 true,
														 false);
				graphFrame.graphPanel.replaceSeries(lineSeriesTemp,
													PixelDataType.FLOAT,
													(ComplexMode)null);
				graphFrame.graphPanel.setXLabel("Frame Number");
				graphFrame.graphPanel.setYLabel("Area / mm^2");
				// In the GUI each area graph is shown. From the command line its table is printed
				// only when printToStdout is set.
				if (targetFrame != null)
				{
					graphFrame.setVisible(true);
				}
				else if (this.printToStdout)
				{
					String separator = TableSeparator.getPreferred().separator;
					System.out.println("# For ROI " + (roi + 1) + " (slice " + (slice + 1) + ")");
					System.out.println("# Time-point area");
					for (int t = 0; t < nTimePoints; t++)
						System.out.println(LocaleIndependentFormats.NO_DP_FORMAT.format(timePoints[t]) +
										   separator +
										   LocaleIndependentFormats.FOUR_DP_FORMAT.format(area[t]));
					// Each ROI's table block ends with a line holding "&".
					System.out.println("&");
				}

				distension[roiCount] = new double[nTimePoints];

				// now calculate the distension, and plot it
				minima[roiCount] = Double.MAX_VALUE;
				maxima[roiCount] = -Double.MAX_VALUE;
				globalMaxima[roiCount] = -Double.MAX_VALUE; // reset global max
				for (int t = 0; t < nTimePoints; t++)
				{
					if (area[t] < (minima[roiCount]))
						minima[roiCount] = area[t];
					if (area[t] > (maxima[roiCount]))
						maxima[roiCount] = area[t];
					// Distension is relative to the smallest area. For example, a minimum of 200
					// mm² and an area of 250 mm² give 25%. The minimum frame is 0%, so the maximum
					// distension is never negative.
					distension[roiCount][t] = (((area[t] - minArea) / minArea) * 100.0);
					if (distension[roiCount][t] > globalMaxima[roiCount])
						globalMaxima[roiCount] = distension[roiCount][t];
				}

				// and now plot this distension data
				lineSeries[roiCount] = new LineSeries(timePoints,
													  distension[roiCount],
													  LocaleIndependentFormats.FOUR_DP_FORMAT);
				lineSeries[roiCount].setDrawLines(true);
				lineSeries[roiCount].setDrawSymbols(false);
				// The first series replaces whatever the panel held; later series are added beside
				// it.
				if (roiCount == 0)
					targetGraphWindow.graphPanel.replaceSeries(lineSeries[roiCount],
															   PixelDataType.FLOAT,
															   (ComplexMode)null);
				else
					targetGraphWindow.graphPanel.addSeries(lineSeries[roiCount]);

				messages.add("ROI " + (roi + 1) + " (slice " + (slice + 1) + "), minimmum area=" +
							 LocaleIndependentFormats.FOUR_DP_FORMAT.format(minima[roiCount]) +
							 " sq. mm");
				messages.add("ROI " + (roi + 1) + " (slice " + (slice + 1) + "), maximum area=" +
							 LocaleIndependentFormats.FOUR_DP_FORMAT.format(maxima[roiCount]) +
							 " sq. mm");
				messages.add("ROI " + (roi + 1) + " (slice " + (slice + 1) + "), maximum distension=" +
							 LocaleIndependentFormats.FOUR_DP_FORMAT.format(globalMaxima[roiCount]) +
							 "%");

				roiCount++;
			} // next roi
		} // next slice

		if (targetFrame != null)
		{
			targetGraphWindow.setVisible(true);
		}

		// now write a report
		ReportGenerator reportGenerator = null;
		try
		{
			// From the command line the messages are always printed, whatever printToStdout says.
			// The PDF name is the suggested file name plus "_Distension.pdf".
			if (targetFrame == null)
			{
				// this is the case if the command line app is used
				for (String message : messages)
				{
					System.out.println("ROIPropagate: " + message + ".");
				}

				if (this.savePdf)
				{
					reportGenerator = new PdfReportGenerator(this.getCalculationName(),
															 new File(ImageName.addExtension(images[0].getSuggestedFileName() + "_Distension",
																							 ".pdf")));
				}
			}
			else
			{
				// The GUI app is being used.
				reportGenerator = ReportGenerator.getInstance(targetFrame,
															  messages,
															  this.getCalculationName(),
															  ImageName.removeExtension(images[0].getSuggestedFileName()) + "_Distension");
				// A null generator means no report is written.
				if (reportGenerator == null)
					// user clicked "Cancel"
					targetFrame.showStatus("report generation cancelled");
			}

			// and actually generate the report
			if (reportGenerator != null)
				this.writeReport(targetFrame, reportGenerator, images[0], lineSeries, messages);
		}
		catch (IOException e)
		{
			if (targetFrame != null)
			{
				targetFrame.showError("could not create report: " + e.getMessage());
				targetFrame.showStatus("could not create report");
			}
			else
			{
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());
			}
		}
		catch (DocumentException e)
		{
			if (targetFrame != null)
			{
				targetFrame.showError("could not create report: " + e.getMessage());
				targetFrame.showStatus("could not create report");
			}
			else
			{
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());
			}
		}
	} // doCalc

	/**
	 * Write a report using the given report generator.
	 *
	 * @param targetFrame       the parent frame.
	 * @param reportGenerator   the report generator.
	 * @param image             the ReadableImage to which the report refers.
	 * @param lineSeries        an array containing the line series that were plotted.
	 * @param resultsForDisplay text of the results to display in the report.
	 */
	void writeReport(final ROIPropagationFrame targetFrame,
					 final ReportGenerator reportGenerator,
					 final ReadableImage image,
					 final LineSeries[] lineSeries,
					 final List<String> resultsForDisplay)
	{
		// writeReport declares no checked exceptions, so write failures are reported here. The
		// handlers in doCalc see only failures from creating the generator.
		try
		{
			Font boldFont = new Font();
			boldFont.setStyle(Font.BOLD);

			reportGenerator.addImageInfo(image);

			reportGenerator.addParagraph(" "); // add a blank line

			// add the results to the report
			for (String message : resultsForDisplay)
				reportGenerator.addParagraph(message);

			reportGenerator.addParagraph(" "); // add a blank line

			PlotPanel plotPanel = new PlotPanel(false);
			// The report graph holds the distension series of every ROI on all slices together.
			for (LineSeries aLineSeries : lineSeries)
			{
				plotPanel.addSeries(aLineSeries);
			}
			plotPanel.setXLabel("Time point");
			plotPanel.setYLabel("Distension / %");
			reportGenerator.addGraph(plotPanel, "Distension");

			reportGenerator.generateReport();

			if (targetFrame != null)
			{
				targetFrame.showStatus("report written");
			}
		}
		catch (DocumentException e)
		{
			if (targetFrame != null)
			{
				targetFrame.showError("problem writing report: " + e.getMessage());
				targetFrame.showStatus("report has not been saved");
			}
			else
			{
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());
			}
		}
		catch (IOException e)
		{
			if (targetFrame != null)
			{
				targetFrame.showError("problem writing report: " + e.getMessage());
				targetFrame.showStatus("report has not been saved");
			}
			else
			{
				System.err.println(this.getCalculationName() + ": WARNING: problem writing report: " + e.getMessage());
			}
		}
	} // writeReport

	/**
	 * Return a CalculationSpecifierPanel allowing the user to specify any additional information for this calculation before it is performed.
	 * @param targetFrame the target ROIPropagateFrame with which this CalculationSpecifier is associated.
	 * @param calcName the name of the calculation.
	 * @return a CalculationSpecifierPanel for this specific calculation.
	 */
	@Override
	public CalculationSpecifierPanel getSpecifierPanel(final ROIPropagationFrame targetFrame, final String calcName)
	{
		return new DistensionSpecifierPanel(targetFrame, calcName);
	}


} // class Distension
