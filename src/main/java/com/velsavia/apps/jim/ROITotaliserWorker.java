package com.velsavia.apps.jim;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.multisliceimage.roi.VOIStats;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.ReportGenerator;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * A Swing Worker thread to do ROI totalising.
 */
public class ROITotaliserWorker extends MonitorWorker
{
	private final MainDisplayFrame frame;
	// the frame that reports go to: the one this frame was spawned from, or this frame if it is top-level (no parent)
	private final ImageDisplayFrame topFrame;

	private final ViewableImage image;
	private final String imagePath;
	private List<ROITotalsCategory> categories;
	private final List<String> reportLines = new LinkedList<String>();
	Float pixelDepth = null;
	private final ComplexMode complexMode;
	private final boolean hasPixelSize;

	/**
	 * ROI totaliser worker thread constructor.
	 *
	 * @throws InvalidArgumentException  if no image is loaded, or the active image had no ROIs.
	 */
	ROITotaliserWorker(final MainDisplayFrame frame)
		throws InvalidArgumentException
	{
		super(frame, "Jim");

		this.frame = frame;
		this.topFrame = (frame.parentFrame == null) ? frame : frame.parentFrame;
		this.image = frame.getViewableImage();
		if (this.image == null)
			throw new InvalidArgumentException("no image is loaded");
		this.imagePath = frame.getCurrentFileName();

		int nRois = this.image.getROICount();
		if (nRois == 0)
			throw new InvalidArgumentException("image has no ROIs");
		this.hasPixelSize = this.image.isSliceVisible();

		this.complexMode = frame.complexMode;

		// prepare this worker's progress monitor
		this.monitor = new ProgressMonitor(this.topFrame,
				"Calculating totals for " + (this.imagePath == null ? "image" : this.imagePath), "0 ROIs completed", 0, nRois + 1);

		// prevent the user from playing with the GUI
		frame.setRoiEditing(true);

		// set the cursor to be busy
		frame.busyCursors();
	}

	/**
	 * The slow thread.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		try
		{
			// categories stays null if an ROI error, a cancellation or any other Throwable occurs.
			// done() relies on that to skip the report.
			this.categories = this.buildCategories(this, this.complexMode);
			this.frame.showStatus("totaliser done");
			this.topFrame.showStatus("totaliser done");
			// the "All ROIs" results are the first in the list
			ROITotalsCategory category = this.categories.get(0);
			try
			{
				// A missing Z size leaves pixelDepth null. Slice thickness is then tried as an
				// approximation. pixelDepth is still null while buildCategories runs above.
				this.pixelDepth = this.image.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// ignore this - can't calculate volume
			}
			if (this.pixelDepth == null)
				this.pixelDepth = this.image.getSliceThickness();  // try and get an approximate value
			this.reportLines.add("For image: " + (this.imagePath == null ? "unknown" : (new File(this.imagePath)).getName()));
			this.reportLines.add("Number of ROIs=" + Integer.toString(category.rois.size()));
			this.reportLines.add("Number of 3-D connected VOIs=" + Integer.toString(category.voiStats.size()));
			this.reportLines.add("Total ROI area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(category.totalArea) + " sq. mm");
			if (this.pixelDepth != null)
				this.reportLines.add("Total ROI volume=" +
										LocaleIndependentFormats.SIX_DP_FORMAT.format(category.totalArea * (double)this.pixelDepth) + " cubic mm");
			else
				this.reportLines.add("Total ROI volume=N/A");
			this.reportLines.add("Total ROI perimeter=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(category.totalPerimeter) + " mm");
			if (this.pixelDepth != null)
				this.reportLines.add("Total ROI surface area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(category.totalPerimeter * (double)this.pixelDepth) +
										" sq. mm");
			else
				this.reportLines.add("Total ROI surface area=N/A");
			if (!this.hasPixelSize)
			{
				this.reportLines.add("N.B. These results are NOT valid!");
				this.reportLines.add("N.B. The image does not have pixel size information.");
			}
		}
		catch (ROIException e)
		{
			this.frame.showError(e.getMessage());
			this.frame.showStatus(e.getMessage());
			this.topFrame.showStatus(e.getMessage());
			return ExitStatus.ROI_ERROR;
		}
		catch (CancelledException e)
		{
			this.frame.showStatus("totaliser cancelled");
			this.topFrame.showStatus("totaliser cancelled");
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t)
		{
			ErrorConsole.report(t);
			this.frame.showError(t.toString());
			this.frame.showStatus(t.toString());
			this.topFrame.showStatus(t.toString());
		}
		finally
		{
			// allow the user to play with the GUI again
			this.frame.readyCursors();
			ViewableImage image = this.frame.getViewableImage();
			// The GUI is released only when the loaded image is gone, is a different image, or its
			// load count has dropped below 1. Otherwise it stays busy after this worker ends.
			if (image == null || !this.image.equals(image) || this.image.loadCount.get() < 1)
				this.frame.setRoiEditing(false);
		}
		// Reached both on success and after an unexpected Throwable has been reported.
		return null;
	}

	/**
	 * Invoked on the event dispatching thread when the thread has completed.
	 */
	@Override
	public void done()
	{
		super.done();
		// The report is written only when buildCategories completed.
		if (!this.isCancelled() && this.categories != null) // if not cancelled by error or user
		{
			try
			{
				ReportGenerator reportGenerator = ReportGenerator.getInstance(this.topFrame,
																			  this.reportLines,
																			  "ROI Totaliser",
																			  this.imagePath);
				// A null generator means the user declined to create the report.
				if (reportGenerator != null)
					this.writeReport(reportGenerator, this.image, this.categories, this.hasPixelSize);
				else
					this.topFrame.showStatus("report generation cancelled");
			}
			catch (IOException e)
			{
				this.frame.showError("could not create report: " + e.getMessage());
				this.frame.showStatus("could not create report");
				this.topFrame.showStatus("could not create report");
			}
			catch (DocumentException e)
			{
				this.frame.showError("could not create report: " + e.getMessage());
				this.frame.showStatus("could not create report");
				this.topFrame.showStatus("could not create report");
			}
		}
	}

	/**
	 * Write out a report about ROI area.
	 *
	 * @param reportGenerator The ReportGenerator object to use to generate the report.
	 * @param image           The image to report on.
	 * @param categories      List of ROITotalsCategory.
	 * @param hasPixelSize   Whether the image has pixel size information, or not.
	 */
	void writeReport(final ReportGenerator reportGenerator,
					 final ViewableImage image,
					 final List<ROITotalsCategory> categories,
					 final boolean hasPixelSize)
	{
		try
		{
			Font emphasis = new Font();
			emphasis.setStyle(Font.BOLD);
			if (!hasPixelSize)
			{
				reportGenerator.addParagraph(new Chunk("N.B. The following data are invalid because the image does not have valid pixel size information!", emphasis));
			}

			// Add the image information
			reportGenerator.addImageInfo(image);

			// Width and height are printed only with pixel size information, but depth is printed
			// independently whenever it is known.
			if (hasPixelSize)
			{
				reportGenerator.addParagraph("Pixel width=" +
												LocaleIndependentFormats.SIX_DP_FORMAT.format(image.getPixelXSize()) + " mm");
				reportGenerator.addParagraph("Pixel height=" +
												LocaleIndependentFormats.SIX_DP_FORMAT.format(image.getPixelYSize()) + " mm");
			}
			if (this.pixelDepth != null)
				reportGenerator.addParagraph("Pixel depth=" +
												LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelDepth) + " mm");
			else
				reportGenerator.addParagraph("Pixel depth is unknown");

			reportGenerator.addParagraph(" ");  // blank line

			for (ROITotalsCategory category : categories)
				category.addToReport(reportGenerator, this.pixelDepth);

			reportGenerator.generateReport();
			this.topFrame.showStatus("report written");
		}
		catch (DocumentException e)
		{
			this.frame.showError("problem writing report: " + e.getMessage());
			this.frame.showStatus("report has not been saved");
			this.topFrame.showStatus("report has not been saved");
		}
		catch (IOException e)
		{
			this.frame.showError("problem writing report: " + e.getMessage());
			this.frame.showStatus("report has not been saved");
			this.topFrame.showStatus("report has not been saved");
		}
	}

	/**
	 * Calculate the total areas of ROIs in the current image.
	 * <p/>
	 * This gives total results for all ROIs.
	 * Also gives results for categories of ROI (i.e. all ROIs with the same annotation and colour).
	 * Additionally calculates statistics for 3D VOIs (if present).
	 *
	 * @param worker      worker for monitoring progress.
	 * @param complexMode The complex mode to use.
	 */
	List<ROITotalsCategory> buildCategories(final MonitorWorker worker,
											final ComplexMode complexMode)
	{
		final int nCols = this.image.getNCols();
		final int nRows = this.image.getNRows();
		final int nFrames = this.image.getTotalNSlices();
		final float pixelXSize = this.image.getPixelXSize();
		final float pixelYSize = this.image.getPixelYSize();

		// get list of ROIs per slice so we don't have to access the image or image slices in the inner loop.
		ROI[][] roisBySlice = new ROI[nFrames][];
		for (int f = 0; f < nFrames; f++)
			roisBySlice[f] = this.image.slices[f].getActiveROIs().toArray(new ROI[0]);

		return calculateTotals(this.image,
							   nCols,
							   nRows,
							   nFrames,
							   pixelXSize,
							   pixelYSize,
							   this.pixelDepth,
							   roisBySlice,
							   worker,
							   complexMode);
	}

	/**
	 * Calculates the total areas of ROIs in an image.
	 * <p/>
	 * This gives total results for all ROIs.
	 * Also gives results for categories of ROI (i.e. all ROIs with the same annotation and colour).
	 * Additionally calculates statistics for 3D VOIs (if present).
	 *
	 * @param image       Image on which to perform totals
	 * @param nCols       number of cols in image.
	 * @param nRows       number of rows in image.
	 * @param nFrames     number of frames in image.
	 * @param pixelXSize  pixel width in mm.
	 * @param pixelYSize  pixel height in mm.
	 * @param worker      worker for monitoring progress.
	 * @param complexMode complex mode for the image.
	 */
	public static List<ROITotalsCategory> calculateTotals(final ReadableImage image,
														  final int nCols,
														  final int nRows,
														  final int nFrames,
														  final float pixelXSize,
														  final float pixelYSize,
														  final Float pixelDepth,
														  ROI[][] roisBySlice,
														  final MonitorWorker worker,
														  final ComplexMode complexMode)
	{
		List<ROITotalsCategory> categories = new LinkedList<ROITotalsCategory>();

		// first of all totals for ALL ROIs
		ROITotalsCategory roisTotal = new ROITotalsCategory("All ROIs");

		// check if any ROI has a user colour.
		boolean hasAnyColours = false;
		for (int f = 0; f < nFrames; f++)
		{
			if (!hasAnyColours)
			{
				for (ROI roi : roisBySlice[f])
				{
					// The colour is a signed byte, so only values 1 to 127 count as a user colour.
					// Once any ROI qualifies, every label carries a colour, including colour 0.
					if (roi.getUserColour() > 0)
					{
						hasAnyColours = true;
						break;
					}
				}
			}
		}

		// now either find category which matches ROI, or if none such exists, create a new empty one.
		// Then add the ROI to it.
		int roisIndex = 0;
		for (int f = 0; f < nFrames; f++)
		{
			// This is the start of frame f in a flat pixel index. For example, at 256x256 frame 3
			// starts at 196608.
			int frameOffsetIndex = nCols * nRows * f;
			for (ROI roi : roisBySlice[f])
			{
				// worker may be null. In that case there is no progress reporting and no
				// cancellation check.
				if (worker != null)
					worker.checkCancelled("Processed " + Integer.toString(roisIndex) + " ROIs", roisIndex);
				roisIndex++;
				// The ROI lock is held across the stats and perimeter reads and both addROI calls.
				synchronized (roi)
				{
					// Only the area of these stats is used. complexMode is applied only to the VOI
					// statistics.
					ROIStats stats = roi.getStats(null,
												  PixelDataType.SHORT,
												  nCols,
												  nRows,
												  frameOffsetIndex,
												  pixelXSize,
												  pixelYSize,
												  ComplexMode.MAGNITUDE);
					double voisI = 0.0;
					// Null stats count as zero area, but the ROI and its perimeter are still
					// added.
					if (stats != null)
						voisI = stats.area;
					double roiPerim = roi.getPerimeter();

					String roiKey = ROITotalsCategory.categoryLabel(roi, hasAnyColours);
					// An ROI with no usable label counts only towards "All ROIs".
					if (roiKey != null)
					{
						// see if we already have a totaliser for this label
						ROITotalsCategory totaliser = null;
						// Labels are unique within the list, so the first match is the only one.
						for (ROITotalsCategory category : categories)
						{
							if (category.label.equals(roiKey))
							{
								totaliser = category;
								break;
							}
						}

						if (totaliser == null) // no totaliser found
						{
							totaliser = new ROITotalsCategory(roi, hasAnyColours); // create a new totaliser

							// now find where it should go in the list
							int iPos;
							// Keeps the list in String.compareTo order, which compares character
							// by character. For example, "Colour=10" sorts before "Colour=2", and
							// uppercase sorts before lowercase.
							for (iPos = 0; iPos < categories.size(); iPos++)
							{
								if (totaliser.label.compareTo(categories.get(iPos).label) <= 0)
									break;
							}

							// now put it in the list in alphabetical order
							categories.add(iPos, totaliser);
						}

						// now update totaliser
						totaliser.addROI(roi, voisI, roiPerim);
					}
					// now deal with "all ROIs"
					roisTotal.addROI(roi, voisI, roiPerim);
				} // synchronized (roi)
			} // for all rois in slice
		} // for all slices

		// put the "All ROIs" totals at the front of the list
		categories.add(0, roisTotal);

		// now calculate 3-D results for each category.
		for (ROITotalsCategory category : categories)
		{
			// Progress stays at the final ROI count while each category's VOIs are found.
			if (worker != null)
				worker.checkCancelled("Finding VOIs for " + category.label, roisIndex);
			category.computeVoiStats(image, worker, complexMode);
		}

		return categories;
	}

	/**
	 * A class to hold information about the total area of a category of ROIs,
	 * where a category of ROIs is a set of ROIs which share the same annotation and, where colours are used, the same colour.
	 */
	public static class ROITotalsCategory
	{
		List<ROI> rois = new LinkedList<ROI>();
		final String label;
		double totalArea;
		double totalPerimeter;
		List<VOIStats> voiStats = null;

		ROITotalsCategory(final ROI roi, final boolean hasAnyColours)
		{
			// The label can be null here. This constructor is called only after categoryLabel
			// returned non-null for the same ROI.
			this.label = ROITotalsCategory.categoryLabel(roi, hasAnyColours);
		}

		ROITotalsCategory(final String label)
		{
			this.label = label;
		}

		void addROI(final ROI roi, final double area, final double perimeter)
		{
			this.rois.add(roi);
			this.totalArea += area;
			this.totalPerimeter += perimeter;
		}

		void computeVoiStats(ReadableImage image, MonitorWorker worker, ComplexMode complexMode)
		{
			this.voiStats = VOIStats.getVOIStats(image, this.rois, false, complexMode, worker);
		}

		/**
		 * Returns the category label for a ROI, or null if it has neither an annotation nor a colour to categorise it by.
		 */
		static String categoryLabel(final ROI roi, final boolean hasAnyColours)
		{
			String annotation = roi.getAnnotation();
			byte colour = roi.getUserColour();
			// A whitespace-only annotation counts as none. The label keeps the annotation
			// untrimmed.
			if (annotation != null && annotation.trim().length() > 0)  // there's an annotation
			{
				if (hasAnyColours)
					return "Annotation=\"" + annotation + "\" Colour=" + Byte.toString(colour);
				else
					return "Annotation=\"" + annotation + "\"";
			}
			else
			{
				if (hasAnyColours)
					return "Colour=" + Byte.toString(colour);
				else
					return null;
			}
		}

		public void addToReport(ReportGenerator reportGenerator,
								final Float pixelDepth)
		{
			Font emphasis = new Font();
			emphasis.setStyle(Font.BOLD);
			reportGenerator.addParagraph(new Chunk("For " + this.label, emphasis));
			reportGenerator.addParagraph("Number of ROIs=" + Integer.toString(this.rois.size()));
			// Requires computeVoiStats to have run first, because voiStats is null until then.
			reportGenerator.addParagraph("Number of 3-D connected VOIs=" + Integer.toString(this.voiStats.size()));
			reportGenerator.addParagraph("Total ROI area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.totalArea) + " sq. mm");
			if (pixelDepth != null)
				reportGenerator.addParagraph("Total ROI volume=" +
												LocaleIndependentFormats.SIX_DP_FORMAT.format(this.totalArea * (double)pixelDepth) + " cubic mm");
			else
				reportGenerator.addParagraph("Total ROI volume=N/A");
			reportGenerator.addParagraph("Total ROI perimeter=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.totalPerimeter) + " mm");
			if (pixelDepth != null)
				reportGenerator.addParagraph("Total ROI surface area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.totalPerimeter * (double)pixelDepth) + " sq. mm");
			else
				reportGenerator.addParagraph("Total ROI surface area=N/A");
			reportGenerator.addParagraph(" ");
			// show the individual VOI stats
			if (this.voiStats.size() > 0)
			{
				this.voiStats.get(0).getValidIntensityStats();
				String[] voiStatsColumnHeaders = this.voiStats.get(0).getColumnHeaders();
				String[] tableColHeaders = new String[voiStatsColumnHeaders.length + 1];
				tableColHeaders[0] = "VOI";
				for (int j = 0; j < voiStatsColumnHeaders.length; j++)
					tableColHeaders[j + 1] = voiStatsColumnHeaders[j];

				DecimalFormat[] voiStatsColumnFormats = this.voiStats.get(0).getColumnFormats();
				// Assumes getColumnFormats returns no more entries than getColumnHeaders. Column 0
				// holds the VOI number.
				DecimalFormat[] tableColFormats = new DecimalFormat[voiStatsColumnHeaders.length + 1];
				tableColFormats[0] = LocaleIndependentFormats.NO_DP_FORMAT;
				for (int j = 0; j < voiStatsColumnFormats.length; j++)
					tableColFormats[j + 1] = voiStatsColumnFormats[j];

				// make the data to display
				double[][] tableData = new double[this.voiStats.size()][];
				int i = 0;
				for (VOIStats stats : this.voiStats)
				{
					double[] voiData = stats.getData();
					tableData[i] = new double[voiData.length + 1];
					// VOI numbers are 1-based in the order returned by getVOIStats.
					tableData[i][0] = (double)(i + 1); // set VOI number
					for (int j = 0; j < voiData.length; j++)
						tableData[i][j + 1] = voiData[j];
					i++;
				}

				{
					reportGenerator.addTable("VOI Statistics",
										tableColHeaders,
										tableData,
										tableColFormats);
				}
			}
		}

	}
}
