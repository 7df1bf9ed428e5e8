package com.velsavia.apps.perfusion;

import com.lowagie.text.DocumentException;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.graph.GraphWindow;
import com.velsavia.graph.GridMode;
import com.velsavia.graph.LineSeries;
import com.velsavia.graph.PlotPanel;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PdfReportGenerator;
import com.velsavia.util.ReportGenerator;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

/**
 * The model for the results from a dynamic imaging analysis. This class provides the result of the analysis
 * and parameters of the model. It also provides for:
 * <ul>
 * <li>showing a dynamic graph of the results;</li>
 * <li>providing a summary on the command line;</li>
 * <li>producing a report.</li>
 * </ul>
 */
public abstract class AbstractDynamicContrastResult extends DynamicResult
{
	/**
	 * Constructs a DynamicResult from a set of fitted tissue concentration points, an RMS error, and parameters.
	 *
	 * @param analysisModel     the analysis model.
	 * @param tissueConcs       concentrations in the tissue, $ C_t(t) $.
	 * @param rmsError          the RMS error in the fit of the data to the model.
	 * @param fittedVarValues   array of length nVariables, holding the values of the fitted model variables.
	 */
	public AbstractDynamicContrastResult(final DynamicModel analysisModel,
							  final float[] tissueConcs,
							  final float rmsError,
							  final float[] fittedVarValues)
	{
		super(analysisModel, tissueConcs, rmsError, fittedVarValues);
	} // constructor


	/**
	 * Show a graph of the results, in a separate window.
	 *
	 * @param owner         the owner of the window to be displayed.
	 * @param worker        the AbstractDynamicWorker containing details of the data.
	 * @param measuredData  the measured data. Must have the same length as $ C_t $ in the
	 *                      DynamicResult class.
	 */
	void showFitGraph(final JFrame owner,
					  final AbstractDynamicWorker worker,
					  final float[] measuredData)
	{
		// The plotted arrays are one element longer than the fitted curve. Element 0 is a zero
		// point at time 0, and fitted point k sits at index k+1. With 20 fitted points and 2.5 s
		// between images, x runs 0, 2.5, ... 50 s.
		float[] fittedData = this.getFittedCurve();

		float[] xData = new float[fittedData.length + 1];
		float[] yData = new float[fittedData.length + 1];
		float[] measData = new float[fittedData.length + 1];

		xData[0] = 0f;
		yData[0] = 0f;
		measData[0] = 0f;

		float maxY = measData[0];
		for (int i = 1; i < xData.length; i++)
		{
			xData[i] = xData[i - 1] + worker.timeBetweenImages;
			yData[i] = fittedData[i - 1];
			// measuredData must hold at least as many values as the fitted curve, or this indexing
			// throws ArrayIndexOutOfBoundsException.
			measData[i] = measuredData[i - 1];
			if (yData[i] > maxY) maxY = yData[i];
			if (measData[i] > maxY) maxY = measData[i];
		} // for

		final GraphWindow graphWindow = new GraphWindow("Dynamic data fit", owner, (Integer) null, false);

		final LineSeries fittedSeries = new LineSeries(xData, yData,
													   LocaleIndependentFormats.SIX_DP_FORMAT,
													   LocaleIndependentFormats.SIX_DP_FORMAT);
		fittedSeries.setDrawLines(true);
		fittedSeries.setDrawSymbols(false);
		// The fitted curve goes in with replaceSeries, so it is the first series. The measured
		// points are then added to it, drawn as symbols only.
		graphWindow.graphPanel.replaceSeries(fittedSeries, PixelDataType.FLOAT, (ComplexMode) null);

		final LineSeries measuredSeries = new LineSeries(xData, measData,
														 LocaleIndependentFormats.SIX_DP_FORMAT,
														 LocaleIndependentFormats.SIX_DP_FORMAT);
		measuredSeries.setDrawLines(false);
		measuredSeries.setDrawSymbols(true);
		measuredSeries.setSymbolSize(4);
		graphWindow.graphPanel.addSeries(measuredSeries);

		graphWindow.graphPanel.setXLabel("time after contrast arrival / s");
		graphWindow.graphPanel.setYLabel("Tissue conc.");
		graphWindow.setReadout(GridMode.XY, "time=", "Tissue conc.=", "s", (String) null);

		// put graph window to the right of the main window
		final Point mainLocation = owner.getLocation();
		final Dimension mainSize = owner.getSize();
		// The graph overlaps the owner's right edge by 10 pixels and sits 10 pixels below its top.
		// An owner at (100, 50) that is 800 wide puts the graph at (890, 60).
		graphWindow.setLocation((int) (mainLocation.getX() + mainSize.getWidth() - 10.0),
								(int) (mainLocation.getY() + 10.0));

		// Called before setVisible, so any repositioning happens before the window appears.
		FrameUtils.makeFullyVisible(graphWindow);
		graphWindow.setVisible(true);
	} // showFitGraph()

	/**
	 * Show or write a report, either in a separate window or to a file.
	 *
	 * @param owner         the owner of the window to be displayed, or null for a PDF.
	 * @param worker        the AbstractDynamicWorker containing details of the data.
	 * @param measuredData  the measured tissue data. Must have the same length as $ C_t $ in the
	 *                      DynamicResult class.
	 * @param aif			the arterial input function.
	 * @param writePdf      true to write a PDF report when there is no owner window.
	 */
	void showOrWriteReport(final JFrame owner,
						   final AbstractDynamicWorker worker,
						   final float[] measuredData,
						   final ArterialInputFunction aif,
						   boolean writePdf)
	{
		// Stays null when no report is wanted, and the null check below decides what follows.
		ReportGenerator generator = null;

		try
		{
			// With an owner window the fit graph is shown and the generator comes from
			// getInstance, which may return null.
			if (owner != null)
			{
				this.showFitGraph(owner, worker, measuredData);
				generator = ReportGenerator.getInstance(owner,
												   this.getSummaryLines(),
												   this.getResultTitle(),
												   worker.inputImages[0].getSuggestedFileName());
			}
			else
			{
				// Without an owner the summary always goes to standard output. A PDF generator is
				// made only when writePdf is true.
				this.printSummary(worker.getProgName());
				if (writePdf)
				{
					// The PDF is named from the first input image's suggested file name, with a
					// .pdf extension.
					generator = new PdfReportGenerator(this.getResultTitle(),
													   new File(ImageName.addExtension(worker.inputImages[0].getSuggestedFileName(), ".pdf")));
				}
			}

			// A null generator with an owner is reported as a cancellation. Without an owner it
			// just means no PDF was requested.
			if (generator == null)
			{
				if (owner != null && owner instanceof MessageShower)
					((MessageShower) owner).showStatus("report generation cancelled");
				// else don't display any message - PDF not required
			}
			else
			{
				if (owner != null && owner instanceof MessageShower)
					((MessageShower) owner).showStatus("writing report ...");

				// add a summary of the analysis
				final List<String> summaryData = this.getSummaryLines();

				// Report order is: image information, the summary lines, input and ROI/AIF file
				// names, a blank line, then model-specific content.
				generator.addImageInfo(worker.inputImages[0]);
				for (String paragraph : summaryData)
					generator.addParagraph(paragraph);
				// A single input image gets an unnumbered line. Several images are numbered from 1
				// in array order.
				if (worker.inputImages.length == 1)
					generator.addParagraph("Dynamic input image name=" + worker.inputImages[0].getSuggestedFileName());
				else
				{
					int i = 1;
					for (ReadableImage image : worker.inputImages)
					{
						generator.addParagraph("Dynamic input image " + i + " name=" + image.getSuggestedFileName());
						i++;
					} // for
				} // if
				if (worker.referenceImage != null)
					generator.addParagraph("Reference image name=" + worker.referenceImage.getSuggestedFileName());
				// A reference ROI name is reported only when an ROI file name is set.
				if (worker.roiFileName != null)
				{
					generator.addParagraph("ROI file name=" + worker.roiFileName);
					if (worker.referenceRoiFileName != null)
						generator.addParagraph("Reference ROI file name=" + worker.referenceRoiFileName);
				} // if
				// The AIF source is reported as the first that applies: AIF ROI, then AIF file,
				// otherwise the automatic AIF pixel counts.
				if (worker.aifRoiFileName != null)
				{
					generator.addParagraph("AIF ROI file name=" + worker.aifRoiFileName);
					if (worker.aifReferenceRoiFileName != null)
						generator.addParagraph("AIF reference ROI file name=" + worker.aifReferenceRoiFileName);
				} // if
				else
				{
					if (worker.aifFileName != null)
						generator.addParagraph("AIF file name=" + worker.aifFileName);
					else
					{
						generator.addParagraph("Number of candidate auto AIF pixels=" + worker.nCandidatePixels);
						generator.addParagraph("Number of auto AIF pixels=" + worker.nAutoAifPixels);
					} // else
				} // else
				generator.addParagraph(" ");

				// add model-specific content (if any)
				this.addExtraReportContent(generator, worker, measuredData, aif);

				if (owner != null && owner instanceof MessageShower)
					((MessageShower) owner).showStatus("report created");
			} // if
		} // try
		catch (DocumentException | IOException e)
		{
			// With an owner, the error is shown through MessageShower when the owner implements
			// it. Without an owner it goes to standard error, prefixed by the program name.
			if (owner != null)
			{
				if (owner instanceof MessageShower)
				{
					((MessageShower) owner).showError("could not create report: " + e.getMessage());
					((MessageShower) owner).showStatus("could not create report");
				}
			}
			else
			{
				System.err.println(worker.getProgName() + ": " + e.getMessage() + ".");
			} // else
		} // catch
	} // showOrWriteReport()

	/**
	 * Add extra content to the analysis report. This implementation adds nothing.
	 *
	 * Individual DynamicModels should override this method to add any extra content
	 * required by the specific model.
	 *
	 * @param generator		the ReportGenerator to be used.
	 * @param worker        the AbstractDynamicWorker containing details of the data.
	 * @param measuredData  the measured data.
	 * @param aif			the AIF.
	 */
	public void addExtraReportContent(final ReportGenerator generator,
									  final AbstractDynamicWorker worker,
									  final float[] measuredData,
									  final ArterialInputFunction aif) throws IOException
	{
	} // addExtraReportContent()

	/**
	 * Add a DCE-MRI parameter summary to the report.
	 * This method should be called from the inheriting class if required.
	 *
	 * @param reportGenerator the ReportGenerator.
	 * @param worker			the AbstractDynamicWorker containing details of the data.
	 */
	void addParameterSummary(final ReportGenerator reportGenerator,
							 final AbstractDynamicWorker worker)
	{
		// The empty paragraph separates this block from whatever precedes it in the report.
		reportGenerator.addParagraph("");
		if (worker.intensityThreshold != null)
			reportGenerator.addParagraph("Intensity threshold=" + worker.intensityThreshold);
		reportGenerator.addParagraph("Dynamic model=" + worker.model.toString());
		reportGenerator.addParagraph("Number of time points=" + worker.nTimePoints);
		reportGenerator.addParagraph("Number of slice locations=" + worker.nSlices);
		reportGenerator.addParagraph("Number of steady-state images=" + worker.nSteadyStates);
		reportGenerator.addParagraph("Time between images=" + worker.timeBetweenImages + " s");
		reportGenerator.addParagraph("Time of contrast arrival=" +
										 LocaleIndependentFormats.TWO_DP_FORMAT.format(worker.contrastArrivalTime) + " s");
		// contrastArrivalImage is shown with 1 added, so index 4 prints as image 5.
		reportGenerator.addParagraph("First image after contrast arrival=" +
										 Integer.toString(worker.contrastArrivalImage + 1));
		reportGenerator.addParagraph("Lag of tissue input behind measured AIF=" + worker.tissueLagFrames);
		reportGenerator.addParagraph("ImageType=" + worker.contrastType);
		// The filter counts as on only for a strictly positive FWHM, and the FWHM line is written
		// only in that case.
		reportGenerator.addParagraph("Spatial filter=" + ((worker.smoothingFwhm > 0.0f) ? "on" : "off"));
		if (worker.smoothingFwhm > 0.0f)
			reportGenerator.addParagraph("Spatial Filter FWHM=" + worker.smoothingFwhm + " mm");
		reportGenerator.addParagraph("Registration=" + ((worker.registerImages) ? "on" : "off"));
		reportGenerator.addParagraph("Arterial haematocrit=" + worker.haematocrit);
	} // addParameterSummary()

	/**
	 * Print a summary of the result, one parameter per line, to standard output.
	 *
	 * @param progName  the programme name to prefix the entries.
	 */
	public void printSummary(final String progName)
	{
		for (String aLine : this.getSummaryLines())
			System.out.println(progName + ": " + aLine);
	} // printSummary()

	/**
	 * Get the title of the result.
	 * This method must be defined by any extending class.
	 *
	 * @return the result title.
	 */
	@Override
	public abstract String getResultTitle();

	/**
	 * Get the fitted model variables, labels, and units as an array of parameters, one per line.
	 *
	 * @return a List<String>, one parameter per entry.
	 */
	List<String> getSummaryLines()
	{
		// varNames and varUnits must be at least as long as fittedVarValues. Each line reads
		// name=value unit, with the value at four decimal places. The RMS error line is always
		// last, at six decimal places.
		List<String> result = new LinkedList<String>();
		final float[] fittedVarValues = this.getFittedVarValues();
		final String[] varNames = this.getVarNames();
		final String[] varUnits = this.getVarUnits();
		for (int i = 0; i < fittedVarValues.length; i++)
			result.add(varNames[i] + "=" +
						   LocaleIndependentFormats.FOUR_DP_FORMAT.format(fittedVarValues[i]) + " " +
						   varUnits[i]);

		// append the RMS error
		result.add("RMS error=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.getRMSError()));

		return result;
	} // getSummaryLines()

	/**
	 * Plots the AIF sampled ten times per image interval, starting at time 0.
	 */
	void addArterialInputGraph(final ReportGenerator reportGenerator,
							   final ArterialInputFunction aif,
							   final AbstractDynamicWorker worker)
	{
		final PlotPanel aifGraph = new PlotPanel(false);

		final int nSamples = 10;
		// With 2 s between images the AIF is sampled every 0.2 s. The number of samples is set by
		// what aif.sample returns.
		final double[] fittedCa = aif.sample(worker.timeBetweenImages / nSamples);
		final double[] xValues = new double[fittedCa.length];
		for (int i = 0; i < fittedCa.length; i++)
			xValues[i] = worker.timeBetweenImages * i / nSamples;

		final LineSeries fittedSeries = new LineSeries(xValues, fittedCa,
													   LocaleIndependentFormats.SIX_DP_FORMAT,
													   LocaleIndependentFormats.SIX_DP_FORMAT);
		fittedSeries.setDrawLines(true);
		fittedSeries.setDrawSymbols(false);
		aifGraph.replaceSeries(fittedSeries, PixelDataType.FLOAT, (ComplexMode) null);

		aifGraph.setXLabel("time / s");
		aifGraph.setYLabel("Plasma conc.");

		reportGenerator.addGraph(aifGraph, "Arterial Input Function", "measured", null);
	} // addArterialInputGraph()

	/**
	 * Builds the same fitted-versus-measured plot as showFitGraph, including the zero point at
	 * time 0, but for the report rather than a window.
	 */
	void addTissueResponseGraph(final ReportGenerator reportGenerator,
								final float[] measuredData,
								final AbstractDynamicWorker worker)
	{
		final PlotPanel tissueGraph = new PlotPanel(false);

		final float[] fittedData = this.getFittedCurve();

		final float[] xData = new float[fittedData.length + 1];
		final float[] yData = new float[fittedData.length + 1];
		final float[] measData = new float[fittedData.length + 1];

		xData[0] = 0f;
		yData[0] = 0f;
		measData[0] = 0f;

		float maxY = measData[0];
		for (int i = 1; i < xData.length; i++)
		{
			xData[i] = xData[i - 1] + worker.timeBetweenImages;
			yData[i] = fittedData[i - 1];
			measData[i] = measuredData[i - 1];
			if (yData[i] > maxY) maxY = yData[i];
			if (measData[i] > maxY) maxY = measData[i];
		} // for

		final LineSeries fittedSeries = new LineSeries(xData, yData,
													   LocaleIndependentFormats.SIX_DP_FORMAT,
													   LocaleIndependentFormats.SIX_DP_FORMAT);
		fittedSeries.setDrawLines(true);
		fittedSeries.setDrawSymbols(false);
		tissueGraph.replaceSeries(fittedSeries, PixelDataType.FLOAT, (ComplexMode) null);

		final LineSeries measuredSeries = new LineSeries(xData, measData,
														 LocaleIndependentFormats.SIX_DP_FORMAT,
														 LocaleIndependentFormats.SIX_DP_FORMAT);
		measuredSeries.setDrawLines(false);
		measuredSeries.setDrawSymbols(true);
		measuredSeries.setSymbolSize(4);
		tissueGraph.addSeries(measuredSeries);

		tissueGraph.setXLabel("time after contrast arrival / s");
		tissueGraph.setYLabel("Tissue conc.");

		// The legend labels follow series order: the fitted curve first, then the measured points.
		reportGenerator.addGraph(tissueGraph, "Tissue Response", "fitted", "measured");
	} // addTissueResponseGraph()

} // class AbstractDynamicContrastResult
