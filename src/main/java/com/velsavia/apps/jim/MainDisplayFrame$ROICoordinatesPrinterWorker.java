package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;

import javax.swing.ProgressMonitor;

/**
 * A worker to do the work of writing ROI coordinates in a background thread.
 *
 * <p>Proper use of this thread is to:
 * <br>instantiate it
 * <br>call the execute() method to start it
 */
class ROICoordinatesPrinterWorker extends MonitorWorker
{
	/** The viewable image whose ROI's to print. */
	ViewableImage image;
	/** The PrintStream to write to. */
	PrintStream stream;
	/** The name of the file to save the ROI coordinates to. */
	String fileName;
	/** The Title we use to name the image for the ROI. */
	String title;
	/** The frame that started this worker. */
	final MainDisplayFrame frame;

	/**
	 * Constructor.
	 *
	 * @param frame   The frame that starts this worker.
	 * @param image   The viewable image whose ROI's to print.
	 * @param stream  The PrintStream to write to.
	 * @param fileName the name of the file to write the ROI coordinates to (if using a file), else null (if writing to standard output).
	 */
	ROICoordinatesPrinterWorker(final MainDisplayFrame frame,
								final ViewableImage image,
								final PrintStream stream,
								final String fileName)
	{
		super(frame.roiToolkit, "ROICoordinatesPrinter");
		this.frame = frame;
		this.title = frame.getCurrentFileName();
		this.image = image;
		this.stream = stream;
		this.fileName = fileName;

		// One progress tick per ROI. With no ROIs the monitor range is 0 to 0.
		int maxTicks = image.getROICount();
		monitor = new ProgressMonitor(frame.roiToolkit,
									  "Writing ROI coordinates for " + this.title,
									  "Coordinates for 0 ROIs written",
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
			image.writeCoordinates(stream, title, this);
			// PrintStream never throws IOException, so write failures are only seen through
			// checkError.
			if (stream.checkError())    // check for I/O errors
			{
				if (fileName != null)
					errorMessage = "problem writing ROI coordinates to " + fileName;
				else
					errorMessage = "problem writing ROI coordinates";

				return ExitStatus.IO_ERROR;
			}
		}
		catch (ROIException e)
		{
			if (fileName != null)
				errorMessage = "problem writing ROI coordinates to " + fileName + ": " + e.getMessage();
			else
				errorMessage = "problem writing ROI coordinates: " + e.getMessage();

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
		frame.roiToolkit.setStatus("ROI coordinates written");
		frame.showStatus("ROI coordinates written");
		// Error text is shown after super.done, so it replaces the success message set just above.
		super.done();
		if (errorMessage != null)
		{
			frame.showStatus(errorMessage);
			frame.showError("Error: " + errorMessage);
		}
	}

}
