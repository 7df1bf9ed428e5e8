package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.multisliceimage.roi.StatsType;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;

import javax.swing.ProgressMonitor;

/**
 * A worker to do the work of writing ROI statistics in a background thread, sorted on one type of
 * statistic.
 * <p>
 * The area, mean, standard deviation, minimum, maximum and perimeter columns are written as
 * chosen by the caller; the colour, annotation, slice, median, length and Feret diameter columns
 * as chosen in the details panel of the frame's ROI Toolkit. The image's statistics writer has no
 * columns for the total, signal-to-noise, mode, axis and bin-fraction statistics, so those choices
 * are kept but not written.
 *
 * <p>Proper use of this thread is to:
 * <br>instantiate it
 * <br>call the execute() method to start it
 */
class ROIStatsPrinterWorker extends MonitorWorker
{
	/** The frame that started this worker. */
	private final MainDisplayFrame frame;
	/** The viewable image whose ROI statistics to print. */
	private final ViewableImage image;
	/** The PrintStream to write to; closed when the writing ends. */
	private final PrintStream stream;
	/** The statistic on which the ROIs are sorted. */
	private final StatsType statsType;
	/** The columns chosen by the caller. */
	private final boolean mean, sd, total, sn, min, max, area, perimeter;
	private final boolean modeCount, modeValue, majorAxis, minorAxis, modBinFraction;
	/** The name of the file written to, or null for standard output. */
	private final String fileName;
	/** The complex mode of the frame when the worker was made. */
	private final ComplexMode complexMode;

	/**
	 * Constructor.
	 *
	 * @param frame          the frame that starts this worker.
	 * @param image          the viewable image whose ROI statistics to print.
	 * @param stream         the PrintStream to write to.
	 * @param statsType      the statistic on which the ROIs are sorted.
	 * @param mean           write the mean of each ROI.
	 * @param sd             write the standard deviation of each ROI.
	 * @param total          the total of each ROI (not written; see above).
	 * @param sn             the signal-to-noise of each ROI (not written; see above).
	 * @param min            write the minimum of each ROI.
	 * @param max            write the maximum of each ROI.
	 * @param area           write the area of each ROI.
	 * @param perimeter      write the perimeter of each ROI.
	 * @param modeCount      the mode count of each ROI (not written; see above).
	 * @param modeValue      the mode value of each ROI (not written; see above).
	 * @param majorAxis      the major axis of each ROI (not written; see above).
	 * @param minorAxis      the minor axis of each ROI (not written; see above).
	 * @param modBinFraction the mode bin fraction of each ROI (not written; see above).
	 * @param fileName       the name of the file written to, or null for standard output.
	 */
	ROIStatsPrinterWorker(final MainDisplayFrame frame,
						  final ViewableImage image,
						  final PrintStream stream,
						  final StatsType statsType,
						  final boolean mean, final boolean sd, final boolean total, final boolean sn,
						  final boolean min, final boolean max, final boolean area,
						  final boolean perimeter,
						  final boolean modeCount, final boolean modeValue,
						  final boolean majorAxis, final boolean minorAxis,
						  final boolean modBinFraction,
						  final String fileName)
	{
		super(frame.roiToolkit, "ROIStatsPrinter");
		this.frame = frame;
		this.image = image;
		this.stream = stream;
		this.statsType = statsType;
		this.mean = mean;
		this.sd = sd;
		this.total = total;
		this.sn = sn;
		this.min = min;
		this.max = max;
		this.area = area;
		this.perimeter = perimeter;
		this.modeCount = modeCount;
		this.modeValue = modeValue;
		this.majorAxis = majorAxis;
		this.minorAxis = minorAxis;
		this.modBinFraction = modBinFraction;
		this.fileName = fileName;
		this.complexMode = frame.complexMode;

		// The writer sets the range; it makes two passes over the ROIs.
		monitor = new ProgressMonitor(frame.roiToolkit,
									  "Writing ROI statistics",
									  "",
									  0,
									  Math.max(1, 2 * image.getROICount()));

		// Paired with endRoiTask, which is the first step of done.
		frame.beginRoiTask();
	}

	@Override
	public ExitStatus doInBackground()
	{
		try
		{
			final ROIDetailsPanel details = (this.frame.roiToolkit != null) ? this.frame.roiToolkit.detailsPanel : null;
			this.image.writeStatistics(this.stream,
									   this.fileName,
									   this.statsType,
									   details == null || details.isWriteColour(),
									   details == null || details.isWriteAnnotation(),
									   details == null || details.isWriteSlice(),
									   this.area,
									   this.mean,
									   this.sd,
									   this.min,
									   this.max,
									   details != null && details.isWriteMedian(),
									   details != null && details.isWriteLength(),
									   this.perimeter,
									   details != null && details.isWriteMinFeret(),
									   details != null && details.isWriteMaxFeret(),
									   this.complexMode,
									   this);
			// PrintStream never throws IOException, so write failures are only seen through
			// checkError.
			if (this.stream.checkError())
			{
				errorMessage = (this.fileName != null) ?
							   "problem writing ROI statistics to " + this.fileName :
							   "problem writing ROI statistics";
				return ExitStatus.IO_ERROR;
			}
		}
		catch (CancelledException e)
		{
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t)
		{
			ErrorConsole.report(t);
			errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// Closed on every exit path, including cancel and errors.
			this.stream.close();
		}
		return ExitStatus.NORMAL;
	}

	@Override
	public void done()
	{
		this.frame.endRoiTask();
		this.frame.showStatus("ROI statistics written");
		if (this.frame.roiToolkit != null)
			this.frame.roiToolkit.setStatus("ROI statistics written");
		// Error text is shown after super.done, so it replaces the success message set just above.
		super.done();
		if (errorMessage != null)
		{
			this.frame.showStatus(errorMessage);
			this.frame.showError("Error: " + errorMessage);
		}
	}
}
