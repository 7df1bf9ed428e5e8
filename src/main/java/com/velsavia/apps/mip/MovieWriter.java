package com.velsavia.apps.mip;

import com.velsavia.cinerecorder.FrameDataSource;
import com.velsavia.image.ColourMapping;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileChooser;
import com.velsavia.util.MonitorWorker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.protocol.FileTypeDescriptor;
import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;

/**
 * A worker for writing a movie.  To start the worker, use the <code>execute</code> method.
 */
class MovieWriter extends MonitorWorker
{
	/**
	 * The MipFrame that owns the worker.
	 */
	private final MipFrame viewer;
	
	/**
	 * The renderer to be used to generate images.
	 */
	private final MipRenderer renderer;
	
	/**
	 * The FileTypeDescriptor for the movie to be written.
	 */
	private final FileTypeDescriptor fileType;
	
	/**
	 * The file name to write the movie to.
	 */
	private final String fileName;
	
	/**
	 * The number of frames per second.
	 */
	private final int framesPerSecond;
	
	/**
	 * The image scaling factor.
	 */
	private final double scale;
	
	/**
	 * The number of frames to write.
	 */
	private final int frameCount;
	
	/**
	 * The view to define the image.
	 */
	private final Projection view;
		
	/**
	 * Flag that determines if the original image
	 * is to be inverted in the projection.
	 */
	private final boolean reversed;
	
	/**
	 * Flag that determines if interpolation is to
	 * be done when rotating to oblique views.
	 */
	private final boolean interpolate;

	/**
	 * The colour mapping to be applied to the rendered images.
	 */
	private final ColourMapping colourMapping;
	
	/**
	 * Whether to add a text label to rendered images.
	 */
	private final boolean labelled;

	/**
	 * Error message to be shown when done.
	 */
	private String errorMessage = null;
		
	/**
	 * Creates a movie writer, asking the user for the output file.
	 * @param viewer
	 * 	The MIP viewer to show progress in.
	 * @param fileType
	 *				the file type.
	 * @param framesPerSecond
	 *				frames per second.
	 * @param scale
	 *				image scaling factor.
	 * @param frameCount
	 *				the number of frames.
	 * @param view
	 *              the {@link Projection view} to be presented.
	 * @param reversed
	 *              whether the original image is to be inverted in the projection.
	 * @param interpolate
	 *              whether interpolation is to be done when rotating to oblique views.
	 * @param colourMapping
	 *              the colour mapping to be applied to the rendered images.
	 * @param labelled
	 *              whether rendered images are to be labelled.
	 * @param name 
	 *				the movie file name.
	 * @throws com.velsavia.util.CancelledException
	 * 	if the user cancels the save file dialog.
	 * @throws IOException if the chosen file name is invalid. 
	 */
	MovieWriter(
			MipFrame viewer, 
			FileTypeDescriptor fileType,
			int framesPerSecond,
			double scale,
			int frameCount,
			Projection view,
			boolean reversed, 
			boolean interpolate,
			ColourMapping colourMapping,
			boolean labelled,
			String name)
		throws CancelledException, IOException
	{
		// The viewer must be assigned before chooseFile runs, because the save dialog is shown
		// over this.viewer.
		super(viewer, "MovieWriter");
		this.viewer = viewer;
		
		// Rates below 10 frames per second are raised to 10. The rate sets the per-frame delay in
		// doInBackground.
		if (framesPerSecond < 10)
			this.framesPerSecond = 10;
		else
			this.framesPerSecond = framesPerSecond;
		
		this.scale = scale;
		// Throws CancelledException if the dialog is not approved, so the constructor stops before
		// any progress monitor is created.
		this.fileName = this.chooseFile(fileType, name);		
		this.frameCount = frameCount;
		this.renderer = viewer.getMipImage();
		this.view = view;
		this.reversed = reversed;
		this.interpolate = interpolate;
		this.colourMapping = colourMapping;
		this.labelled = labelled;
		this.fileType = fileType;
		
		// The monitor runs from 1 to frameCount, while checkCancelled is given the zero-based
		// frame counter.
		monitor = new ProgressMonitor(this.viewer, 																 
									 "Exporting movie ...",
									 "Written frame 0",
									 1, frameCount);
	}
	
	@Override
	public ExitStatus doInBackground()
	{
		// One below Thread.NORM_PRIORITY (5), so frame rendering competes less with
		// normal-priority threads.
		Thread.currentThread().setPriority(4);
        FrameDataSource recorder = null;

        try
		{	
			this.viewer.busyCursors();

	        float zAngle = 0.0f;
			
			// This first render at angle zero only fixes the frame size. The loop renders angle
			// zero again as its first frame.
			BufferedImage mipImage = this.renderer.renderImage(this.view,
														  zAngle,
														  this.reversed,
														  this.interpolate,
														  false,
														  false,
														  this.colourMapping,
														  this.labelled,
														  null);
			// The frame delay is 1000 divided by the rate, rounded: 10 fps gives 100 ms and 30 fps
			// gives 33 ms.
			try
			{

		    	// compute frame delay in milliseconds
		        final int frameDelay = Math.round(1000.0f / this.framesPerSecond);
		        int frameWidth = mipImage.getWidth();
		        int frameHeight = mipImage.getHeight();
	
		        // apply scaling
		        if (this.scale != 1.0)
		        {
		        	// Scaled sizes are rounded, so a 255-pixel width at scale 0.5 becomes 128.
		        	frameWidth = (int)Math.round(frameWidth * this.scale);
		        	frameHeight = (int)Math.round(frameHeight * this.scale);
		        }
		        
		        // create recorder
		        recorder = new FrameDataSource(frameWidth, frameHeight, frameDelay, false, this.fileType, this.fileName, this.viewer);
		        
		        // One full turn is spread over the frames, so 36 frames gives steps of 10 degrees.
		        // The last frame stops one step short of 360, so a looping movie does not repeat
		        // its first frame. With zero frames the loop never runs.
		        final float angleStep = (float)(2 * Math.PI / this.frameCount);
		        long curTime = 0; // start writing at 0
		        java.awt.image.IndexColorModel imageColourModel;
		        for (int frameCounter = 0; frameCounter < this.frameCount; frameCounter++)
		        {
		            // check status of monitor and cancel if required
					this.checkCancelled("Writing frame " + Integer.toString(frameCounter + 1), frameCounter);
		        	
					// Each frame's render is given the previous image.
					mipImage = this.renderer.renderImage(this.view,
							  zAngle,
							  this.reversed,
							  this.interpolate,
							  false,
							  false,
							  this.colourMapping,
							  this.labelled,
							  mipImage);
					
		            // re-scale (if necessary) and write the image to the recorder
		        	imageColourModel = (java.awt.image.IndexColorModel)mipImage.getColorModel();
		            // The frame takes the rendered image's colour model, which must be an
		            // IndexColorModel. Any other model raises ClassCastException, which the
		            // Throwable catch reports as an internal error.
		            BufferedImage newFrame = new BufferedImage(frameWidth, frameHeight,
		            		mipImage.getType(), imageColourModel);
		            // Drawing into the new frame scales the render to frameWidth by frameHeight.
		            java.awt.Graphics frameGraphics = newFrame.getGraphics();
		            frameGraphics.drawImage(mipImage, 0, 0, frameWidth, frameHeight, null);
		            frameGraphics.dispose();
		            recorder.addFrame(newFrame, curTime);
		            curTime += (long)frameDelay * 1000 * 1000;
		            zAngle += angleStep;
		        }
			}
			catch (CancelledException e)
			{
				// Cancels and export failures are handled here and still end in ExitStatus.NORMAL.
				// done() reports any errorMessage.
				if (recorder != null)
					recorder.finish(true);
				recorder = null;
				viewer.showStatus("cancelled");
			}
			catch (NoProcessorException|NoDataSinkException|IOException e)
			{
				if (recorder != null)
					recorder.finish(true);
				recorder = null;
				this.errorMessage = "failed to export this Movie: " + e.getMessage() ;
				viewer.showStatus("export failed");
			}
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is caught ahead of Throwable, so it gets a short message instead of
			// an internal-error report.
			if (recorder != null)
				recorder.finish(true);
			recorder = null;
			this.errorMessage = "not enough memory";
			viewer.showStatus("movie export failed");
		}
		catch (Throwable t)
		{
			if (recorder != null)
				recorder.finish(true);
			ErrorConsole.report(t);
			this.errorMessage = t.toString();
			
			// Only unexpected throwables give INTERNAL_ERROR.
			return ExitStatus.INTERNAL_ERROR;
		}
		
		if (recorder != null)
			recorder.finish(false);
				
		return ExitStatus.NORMAL;
	}

	@Override
	public void done()
	{
		// This status is replaced below when there is an error to show.
		this.viewer.showStatus("movie export done");
		super.done();

		// After a cancel through the worker, no error is shown.
		if (!this.isCancelled())
		{
            if (this.errorMessage != null)
            {
                this.viewer.showStatus(errorMessage);
    		    this.viewer.showError(this.errorMessage);
            }
		}
		// Always restores the cursors made busy at the start of doInBackground, whatever the
		// outcome.
		this.viewer.readyCursors();
	}

	/**
	 * Get a file name from a file save dialog.
	 *
	 * @throws IOException if the file name is invalid.
	 * @throws CancelledException if the user cancels the chooser.
	 */
	public String chooseFile(FileTypeDescriptor fileType, String name)
			throws CancelledException, IOException
	{
		// get a filename
		String suffix;
		String description;
		// Types are compared by identity. Anything other than FrameDataSource.QUICKTIME is given
		// the AVI suffix.
		if (fileType == FrameDataSource.QUICKTIME) 
		{
			suffix = "mov";
			description = "QuickTime video";
		}
		else // default
		{
			suffix = "avi";
			description = "AVI video";
		}
			
		// The suffix check ignores case, so "scan.MOV" is kept as it is, while "scan" gains the
		// suffix.
		if (!name.toLowerCase().endsWith("." + suffix))
			name = ImageName.addExtension(name, suffix);

		FileChooser fileChooser =
				new FileChooser.SaveChooser(new String[] {suffix}, description, name);

		// Any result other than approval, including closing the dialog, counts as a cancel.
		if (fileChooser.showDialog(viewer, "Save") != JFileChooser.APPROVE_OPTION)
			throw new CancelledException("cancelled");

		File directory = fileChooser.getSelectedFile();
		// throws an IOException if the file name is invalid
		directory.getCanonicalPath();
		return directory.toString();		
	}

}
