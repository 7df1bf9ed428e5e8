package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * A worker that writes a list of ROIs to a stream in a background thread, with the pixel data of
 * the image shown in a MainDisplayFrame for their statistics.
 *
 * <p>Proper use of this thread is to:
 * <br>instantiate it
 * <br>call the execute() method to start it
 */
class ROIWriterWorker extends SwingWorker<ExitStatus, Void>
{
	/** The ROIs to write. */
	private final List<ROI> rois;
	/** The stream to write to; closed when the writing ends. */
	private final PrintStream stream;
	/** The name of the image that the ROIs belong to, written with each ROI. */
	private final String imageSource;
	/** True if this is one of the files of a save by colour. */
	private final boolean byColour;
	/** The frame whose image the ROIs belong to. */
	private final MainDisplayFrame frame;
	/** The image whose pixels are used, taken when the worker is made. */
	private final ViewableImage image;
	/** The complex mode of the frame, taken when the worker is made. */
	private final ComplexMode complexMode;
	/** The message of an error, or null. */
	private String errorMessage = null;

	/**
	 * Constructor.
	 *
	 * @param rois        the ROIs to write.
	 * @param stream      the stream to write to.
	 * @param imageSource the name of the image that the ROIs belong to.
	 * @param byColour    true if this is one of the files of a save by colour.
	 * @param frame       the frame whose image the ROIs belong to.
	 */
	ROIWriterWorker(final List<ROI> rois,
					final PrintStream stream,
					final String imageSource,
					final boolean byColour,
					final MainDisplayFrame frame)
	{
		this.rois = rois;
		this.stream = stream;
		this.imageSource = imageSource;
		this.byColour = byColour;
		this.frame = frame;
		this.image = frame.getViewableImage();
		this.complexMode = frame.complexMode;
		// Paired with endRoiTask in done().
		frame.beginRoiTask();
	}

	@Override
	protected ExitStatus doInBackground()
	{
		try (Writer writer = new OutputStreamWriter(this.stream))
		{
			// Each ROI is written with the pixels of its own slice.
			ROI.writeBySlice(this.rois, writer, this.imageSource,
							 this.image::getSlice,
							 this.image.getNCols(), this.image.getNRows(),
							 this.image.getPixelXSize(), this.image.getPixelYSize(),
							 this.image.getPresentationPixelDataType(),
							 this.complexMode);
			writer.flush();
			// PrintStream never throws IOException, so write failures are only seen through
			// checkError.
			if (this.stream.checkError())
			{
				this.errorMessage = "problem writing ROIs";
				return ExitStatus.IO_ERROR;
			}
		}
		catch (IOException e)
		{
			this.errorMessage = "problem writing ROIs: " + e.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (Throwable t)
		{
			ErrorConsole.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		return ExitStatus.NORMAL;
	}

	@Override
	protected void done()
	{
		this.frame.endRoiTask();
		if (this.errorMessage != null)
		{
			this.frame.showStatus("save of ROIs failed");
			this.frame.showError("Error: " + this.errorMessage);
		}
		else
		{
			this.frame.showStatus(this.byColour ? "ROIs of one colour saved" : "ROIs saved");
		}
	}
}
