package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;

import javax.swing.ProgressMonitor;

/**
 * A worker to do the work of writing ROI intensities in a background thread.
 *
 * <p>Proper use of this thread is to:
 * <br>instantiate it
 * <br>call the execute() method to start it
 */
class ROIIntensitiesPrinterWorker extends MonitorWorker
{
	/** The viewable image whose ROI's to print. */
	ViewableImage image;
	/** The PrintStream to write to. */
	PrintStream stream;
	/** Do we write a summary? */
	boolean withSummary;
	/** Do we write per-slice statistics?. */
	boolean perSlice;
	/** The name of the file to save the ROI intensities to. */
	String fileName;
	/** The Title we use to name the image for the ROI. */
	String title;
	/** The frame that started this worker. */
	final MainDisplayFrame frame;

	/**
	 * Constructor.
	 *
	 * @param frame       The frame that starts this worker.
	 * @param image       The viewable image whose ROI's to print.
	 * @param stream      The PrintStream to write to.
	 * @param withSummary Include a summary of the ROI intensities?
	 * @param perSlice    Do per-slice statistics?
	 * @param fileName    the name of the file to write the ROI intensities to (if using a file), else null (if writing to standard output).
	 */
	ROIIntensitiesPrinterWorker(final MainDisplayFrame frame,
								final ViewableImage image,
								final PrintStream stream,
								final boolean withSummary,
								final boolean perSlice,
								final String fileName)
	{
		// The frame's current title is captured now, so a later title change does not alter the
		// heading written to the stream.
		super(frame.roiToolkit, "ROIIntensitiesPrinter");
		this.frame = frame;
		this.title = frame.getCurrentFileName();
		this.image = image;
		this.stream = stream;
		this.withSummary = withSummary;
		this.perSlice = perSlice;
		this.fileName = fileName;

		// One progress tick per ROI. With no ROIs the monitor range is 0 to 0.
		int maxTicks = image.getROICount();
		monitor = new ProgressMonitor(frame.roiToolkit,
									  "Writing ROI intensities for " + this.title,
									  "Intensities for 0 ROIs written",
									  0,
									  maxTicks);

		// Paired with endRoiTask, which is the first step of done.
		frame.beginRoiTask();
	}


	@Override
	public ExitStatus doInBackground()
	{
		try
		{
			// The summary and per-slice flags are passed through unchanged, and this worker is
			// passed for progress and cancellation.
			image.writeIntensities(stream, this.title, this.withSummary, this.perSlice, this);
			// PrintStream never throws IOException, so write failures are only seen through
			// checkError.
			if (stream.checkError())    // check for I/O errors
			{
				if (fileName != null)
					errorMessage = "problem writing ROI intensties to " + fileName;
				else
					errorMessage = "problem writing ROI intensities";

				return ExitStatus.IO_ERROR;
			}
		}
		catch (ROIException e)
		{
			if (fileName != null)
				errorMessage = "problem writing ROI intensties to " + fileName + ": " + e.getMessage();
			else
				errorMessage = "problem writing ROI intensities: " + e.getMessage();

			return ExitStatus.IO_ERROR;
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
			stream.close();
		}

		return ExitStatus.NORMAL;
	}

	@Override
	public void done()
	{
		frame.endRoiTask();
		// in case the main image has been loaded, update the ROI menus
		ViewableImage im = frame.getViewableImage();
		// Menus are updated unless the printed image is still the frame's current one and has been
		// loaded at least once.
		if ((im == null) ||
			!this.image.equals(im) ||
			(this.image.loadCount.get() < 1))
		{
			frame.refreshRoiToolkitState();
		}
		frame.roiToolkit.setStatus("ROI intensities written");
		frame.showStatus("ROI intensities written");
		// Error text is shown after super.done, so it replaces the success message set just above.
		super.done();
		if (errorMessage != null)
		{
			frame.showStatus(errorMessage);
			frame.showError("Error: " + errorMessage);
		}
	}

}
