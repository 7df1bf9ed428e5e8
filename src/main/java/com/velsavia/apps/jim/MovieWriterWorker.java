package com.velsavia.apps.jim;

import com.velsavia.cinerecorder.FrameDataSource;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.RenderingInterpolationType;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileChooser;
import com.velsavia.util.MonitorWorker;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;

/**
 * A Monitor worker for writing a movie to disk as AVI or QuickTime format, based on the contents of the MovieFrame.
 */
class MovieWriterWorker extends MonitorWorker
{
	/**
	 * Base image whose slices are painted into each movie frame; its slices array is indexed by
	 * the frame values computed below.
	 */
	private final ViewableImage viewableImage; // the viewableImage we're going to write into a movie
	private final FileTypeDescriptor fileType;              // the type of movie: either AVI or QuickTime
	private final Rectangle imageBounds;    // the rectangle circumscribing the image
	private final boolean highQuality;      // whether we're writing an interpolated movie
	private final String outputFileName; // the name of the output file
	private final int frameRate;            // the number of frames per second to show
	private final double scaleFactor;       // the factor to scale the image by
	/**
	 * Used as the fixed offset into the frame index for both series types; see the startFrame
	 * calculation below.
	 */
	private final int sliceNumber;          // the slice number, if this is a time-series, or the frame number, if not
	private final int firstSlice;           // the first slice, if this is a time-series, or the first frame, if not
	private final int lastSlice;            // the last slice, if this is a time-series, or the last, if not
	private final int nTimePoints;          // the number of time points (for time series), or 1 (for anatomical series)
	private final int nSlicesPerPoint;      // the number of slices per time point (for time series), or per anatomical slice (for anatomical series)
	private final boolean isTimeSeries;
	private final MovieFrame movieFrame;
	private final int startFrame;           // the frame to start exporting the movie on
	private final int endFrame;             // the frame to finish exporting the movie on
	private final int frameStep;            // the number of frames from one frame to the next being exported
	/**
	 * One row per exported frame, one column per overlay. Null when there is no movie or an
	 * overlay slice could not be made, and then no overlays are drawn.
	 */
	private ViewableSlice[][] overlaySlices;  // holds the overlay slices we will draw on top of the base slices

	// error messages
	private String errorMessage = null;

	/**
	 * Creates an instance of a MovieWriterWorker.
	 *
	 * @param parent     the parent window for the monitor GUI.
	 * @param fileType   the type, QuickTime or AVI, to write to.
	 * @param frameRate  the frame rate, in frames per second.
	 * @param scaleFactor the factor to scale the image by.
	 * @param outputFileName the output movie file name to preselect in the file chooser.
	 * @throws CancelledException if the user cancelled the operation in the file chooser.
	 * @throws IOException        if an IOException occurred while getting the name of the movie file to write to.
	 */
	MovieWriterWorker(MovieFrame parent, FileTypeDescriptor fileType, int frameRate, double scaleFactor, String outputFileName) throws CancelledException, IOException
	{
		super(parent, "MovieWriter");
		// Must be set before chooseOutputFile is called, because the file dialog uses movieFrame
		// as its owner.
		this.movieFrame = parent;
		// Clamped to at least 1 so the milliseconds-per-frame division in doInBackground never
		// divides by zero.
		this.frameRate = frameRate < 1 ? 1 : frameRate;
		this.scaleFactor = scaleFactor;
		// Shows the save dialog during construction, so a cancelled dialog throws before any other
		// field is set or any overlay is built.
		this.outputFileName = this.chooseOutputFile(fileType, outputFileName);
		this.nTimePoints = this.movieFrame.getSliceCount();
		this.nSlicesPerPoint = this.movieFrame.getFrameCount();
		this.sliceNumber = this.movieFrame.getCurrentSlice();
		this.firstSlice = this.movieFrame.getStartFrame();
		this.lastSlice = this.movieFrame.getEndFrame();
		this.isTimeSeries = this.movieFrame.isSliceNavigable();
		this.highQuality = this.movieFrame.isInterpolatedSelected();
		this.viewableImage = parent.getViewableImage();
		this.fileType = fileType;

		// Slices are stored time-point by time-point, so a frame index is the outer index times
		// the inner count plus the inner index.
		if (this.isTimeSeries)
		{ // we're exporting a time-series
			// A time series steps a whole block at a time. With nTimePoints 3, sliceNumber 1 and
			// slices 2 to 4, the frames are 7, 10 and 13.
			this.frameStep = this.nTimePoints;
			this.startFrame = this.firstSlice * this.nTimePoints + this.sliceNumber;
			this.endFrame = this.lastSlice * this.nTimePoints + this.sliceNumber;
		}
		else
		{
			// An anatomical series steps one frame at a time. With nSlicesPerPoint 10, sliceNumber
			// 2 and frames 3 to 5, the frames are 23, 24 and 25.
			this.frameStep = 1;
			this.startFrame = this.sliceNumber * this.nSlicesPerPoint + this.firstSlice;
			this.endFrame = this.sliceNumber * this.nSlicesPerPoint + this.lastSlice;
		}

		// create Overlay slices if necessary
		if (this.movieFrame.imageOverlayDialog != null)
		{
			final int overlayCount = this.movieFrame.imageOverlayDialog.getPanelCount();
			try
			{
				// frameNumber counts exported frames from 0, so rows line up with the frameNumber
				// used in doInBackground.
				this.overlaySlices = new ViewableSlice[this.lastSlice - this.firstSlice + 1][overlayCount];
				int frameNumber = 0;
				for (int frame = this.startFrame; frame <= this.endFrame; frame += this.frameStep)
				{
					for (int overlayNumber = 0; overlayNumber < overlayCount; overlayNumber++)
						this.overlaySlices[frameNumber][overlayNumber] = this.movieFrame.imageOverlayDialog.getPanel(overlayNumber).getOverlayImage(this.viewableImage.getNCols(), this.viewableImage.getNRows(), this.viewableImage.getTotalNSlices(), this.viewableImage.getPixelXSize(), this.viewableImage.getPixelYSize(), frame);
					frameNumber++;
				}
			} catch (InvalidImageException e)
			{
				// no overlays are drawn
				this.overlaySlices = null;
			}
		}

		this.imageBounds = this.viewableImage.getCurrentRectangle();

		// make a monitor GUI
		this.monitor = new ProgressMonitor(parent, "Exporting movie ...", "Written frame 0", 1, (this.endFrame - this.startFrame) / this.frameStep + 1);
	}

	/**
	 * This routine carries out the export of the movie to disk.
	 *
	 * @return ExitStatus.NORMAL if the write was successful.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Lowered priority lets the export yield to the event-dispatch thread.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1); // make thread low priority
		FrameDataSource fds = null;

		try
		{
			// Busy cursors are restored by readyCursors in done(), whichever way this method ends.
			this.movieFrame.busyCursors();

			// find out how much we have to scale the X and Y dimensions to make the pixels the same size:
			final float pixelXSize = this.viewableImage.getPixelXSize();
			final float pixelYSize = this.viewableImage.getPixelYSize();
			float Xscalefactor = 1.0F;
			float Yscalefactor = 1.0F;
			// Only the axis with the larger pixel size is stretched, so pixels come out square. X
			// 0.5 mm and Y 1.0 mm give Yscalefactor 2, so 100x100 bounds at scale 2 become
			// 200x400.
			if (pixelXSize > pixelYSize) Xscalefactor = pixelXSize / pixelYSize;
			else Yscalefactor = pixelYSize / pixelXSize;


			// rescale pixel sizes:
			int pixelSize_x = (int) (this.imageBounds.getWidth() * this.scaleFactor * Xscalefactor);
			int pixelSize_y = (int) (this.imageBounds.getHeight() * this.scaleFactor * Yscalefactor);
			// interpolated images are rendered at double resolution, so increase the output frame size
			if (this.highQuality)
			{
				pixelSize_x *= 2;
				pixelSize_y *= 2;
			}

			try
			{
				// create a new image data source for storing the movie frames
				final int msPerFrame = Math.round(1000.0F / this.frameRate);
				final float frameRate = 1000.0F / msPerFrame;
				fds = new FrameDataSource(pixelSize_x, pixelSize_y, msPerFrame, false, this.fileType, this.outputFileName, this.movieFrame);

				// calculate clip rectangle
				final Rectangle clipRectangle = new Rectangle(this.imageBounds);
				// Interpolated slice images are twice the slice size, so the crop rectangle is
				// doubled to select the same region.
				if (this.highQuality)
				{
					clipRectangle.setLocation((int) this.imageBounds.getX() * 2, (int) this.imageBounds.getY() * 2);
					clipRectangle.setSize((int) this.imageBounds.getWidth() * 2, (int) this.imageBounds.getHeight() * 2);
				}

				// write movie frames
				int frameNumber = 0;
				for (int frame = this.startFrame; frame <= this.endFrame; frame += this.frameStep, frameNumber++)
				{
					// A fresh frame image and graphics context are made for every frame, so no
					// drawing carries over from the previous one.
					final BufferedImage frameImage = new BufferedImage(pixelSize_x, pixelSize_y, BufferedImage.TYPE_3BYTE_BGR);
					final Graphics2D g2d = frameImage.createGraphics();
					if (this.highQuality)
						g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, this.movieFrame.interpolationButton.getRenderingInterpolationType().getRenderingHint());

					// Cancellation is checked once per frame, before painting. A cancel throws
					// CancelledException, which discards the partial file below.
					this.checkCancelled("Writing frame " + Integer.toString(frameNumber + 1), frameNumber);

					// paint the slice into the image:
					g2d.drawImage(this.viewableImage.slices[frame].getBufferedImage(this.highQuality, this.movieFrame.complexMode).getSubimage((int) clipRectangle.getX(),
																											(int) clipRectangle.getY(),
																											(int) clipRectangle.getWidth(),
																											(int) clipRectangle.getHeight()),
								  0, 0, frameImage.getWidth(), frameImage.getHeight(),
								  null);

					// paint the corresponding overlay slices
					if ((this.overlaySlices != null) && (this.overlaySlices[frameNumber] != null))
					{
						for (int overlayNumber = 0; overlayNumber < this.overlaySlices[frameNumber].length; overlayNumber++)
							if (this.overlaySlices[frameNumber][overlayNumber] != null)
								g2d.drawImage(this.overlaySlices[frameNumber][overlayNumber].getBufferedImage(this.highQuality, ComplexMode.DEFAULT_COMPLEX_MODE).getSubimage((int) clipRectangle.getX(),
																														  (int) clipRectangle.getY(),
																														  (int) clipRectangle.getWidth(),
																														  (int) clipRectangle.getHeight()),
											  0, 0, frameImage.getWidth(), frameImage.getHeight(),
											  null);
					}

					// write out ROI image
					final Overlay overlay = this.viewableImage.slices[frame].updateOverlay(this.movieFrame,
																						   frameImage.getWidth(),
																						   frameImage.getHeight(),
																						   this.imageBounds,    // clipping rectangle
																						   frameImage.getWidth(),
																						   frameImage.getHeight(),
																						   0,
																						   0,
																						   this.viewableImage.getNCols(),
																						   this.viewableImage.getNRows(),
																						   pixelXSize,
																						   pixelYSize,
																						   false,
																						   false);
					if (overlay != null)
					{
						// The ROI overlay is scaled with nearest-neighbour, replacing the slice
						// interpolation hint set earlier for this frame.
						if (this.highQuality) // display at higher resolution
							g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingInterpolationType.NEAREST_NEIGHBOUR.getRenderingHint());
						g2d.drawImage(overlay.getDisplayImage(),
									  0, 0, frameImage.getWidth(), frameImage.getHeight(),
									  null);
					}
					g2d.dispose();

					// write the frame to the movie file:
					final long frameTime_us = Math.round(frameNumber * (double) frameRate * 1000 * 1000);
					fds.addFrame(frameImage, frameTime_us);
				}
			} catch (CancelledException ce)
			{
				// finish(true) abandons the partly written file rather than completing it.
				if (fds != null) fds.finish(true); // cancel the file
				fds = null;
				this.movieFrame.showStatus("cancelled");
			} catch (InvalidColourMappingException | NoProcessorException | NoDataSinkException | IOException e)
			{
				if (fds != null) fds.finish(true); // cancel the file
				fds = null;
				this.errorMessage = "failed to export this Movie: " + e.getMessage();
				this.movieFrame.showStatus("export failed");
			}
		} catch (OutOfMemoryError e)
		{
			if (fds != null) fds.finish(true); // cancel the file
			fds = null;
			// Kept in errorMessage so done() can report it on the event-dispatch thread.
			this.errorMessage = "not enough memory; reduce scaling factor or turn interpolation off";
			this.movieFrame.showStatus("movie export failed");
		} catch (Throwable t)
		{
			if (fds != null) fds.finish(true); // cancel the file
			// Unexpected failures are logged and return INTERNAL_ERROR, skipping the normal finish
			// below.
			ErrorConsole.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}

		// finish off
		if (fds != null) fds.finish(false); // finish the file
		return ExitStatus.NORMAL;
	}

	/**
	 * Things to do on completion of the write operation.
	 *
	 * @see MonitorWorker
	 */
	@Override
	public void done()
	{
		this.movieFrame.showStatus("movie export done");
		super.done();
		// Errors are shown only when the worker was not cancelled. The status set above is then
		// overwritten with the message.
		if (!this.isCancelled() && (this.errorMessage != null))
		{
			this.movieFrame.showStatus(this.errorMessage);
			this.movieFrame.showError(this.errorMessage);
		}
		// Undoes the busyCursors call made in doInBackground.
		this.movieFrame.readyCursors();
	}

	/**
	 * Get the output file name to write to from a file chooser.
	 *
	 * @param fileType     the type of the movie output, QuickTime or AVI.
	 * @param fileName the movie file name to preselect in the file chooser.
	 * @return the name of the output file.
	 * @throws CancelledException if the user cancelled the file chooser dialog.
	 * @throws IOException        if some I/O error occurred getting the file name.
	 */
	public String chooseOutputFile(FileTypeDescriptor fileType, String fileName) throws CancelledException, IOException
	{
		// set up a file filter to filter Quicktime and AVI filenames:
		final String fileExtension;
		final String description;
		if (fileType == FrameDataSource.QUICKTIME)
		{
			fileExtension = "mov";
			description = "QuickTime video";
		}
		else
		{
			fileExtension = "avi";
			description = "AVI video";
		}

		// fileName must not be null. The extension is compared case-insensitively and added only
		// when missing, so "a.MOV" is kept as it is.
		if (!fileName.toLowerCase().endsWith("." + fileExtension))
			fileName = ImageName.addExtension(fileName, fileExtension);

		final FileChooser fc = new FileChooser.SaveChooser(
				new String[]{fileExtension},
				description,
				fileName);

		// put up dialog box
		if (fc.showDialog(this.movieFrame, "Save") == JFileChooser.APPROVE_OPTION)
		{
			final File movieFile = fc.getSelectedFile(); // get selected file
			// The result is discarded. The call is made so an invalid path throws IOException
			// here, before writing starts.
			movieFile.getCanonicalPath();   // check we can get the full path
			return movieFile.toString();
		}
		else throw new CancelledException("cancelled");
	}


}
