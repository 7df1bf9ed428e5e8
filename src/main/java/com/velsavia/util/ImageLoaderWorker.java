package com.velsavia.util;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * A SwingWorker to load a com.velsavia.image from file.
 */
public class ImageLoaderWorker extends SwingWorker<Void, Integer>
{
	/**
	 * The object that can load the image.
	 */
	private CanLoadImage canLoadImage;

	/**
	 * The readable com.velsavia.image loaded from file.
	 */
	private ReadableImage readableImage = null;

	/**
	 * The image file to load.  Used if no readableImage is given to the constructor.
	 */
	private File imageFile = null;

	/**
	 * The total number of slices.
	 */
	private int totalNSlices = 0;

	/**
	 * True if the user directory should be set.
	 */
	private final boolean setUserDir;

	/**
	 * The name of the colour mapping.
	 */
	private final String colourMappingName;

	/**
	 * Flag for successful load.
	 */
	private boolean loadSuccessful = false;

	/**
	 * Error message for unsuccessful load.
	 */
	private String errorMessage = null;

	/**
	 * Flag for cancellation of the image load.
	 */
	private CancellableThread.Flag cancelFlag = new CancellableThread.Flag();

	/**
	 * Progress monitor.
	 */
	private final ProgressMonitor monitor;

	/**
	 * Gets an instance of a SwingWorker to load the given image.
	 *
	 * @param canLoadImage    The owner of this thread.
	 * @param imageURLStr     The image file to be loaded specified by a URL.
	 * @param setUserDir      If true, the user directory is changed to the image's directory.
	 * @param colourMappingName the name of the colour mapping to apply after loading.
	 * @return a handle to the SwingWorker object.
	 * @throws CancelledException    if the user cancelled the load.
	 * @throws FileNotFoundException if the image could not be found.
	 */
	public static ImageLoaderWorker getInstance(final CanLoadImage canLoadImage,
										 final String imageURLStr,
										 final boolean setUserDir,
										 final String colourMappingName)
		throws CancelledException, FileNotFoundException
	{
		URL imageURL;
		String imageStr = imageURLStr;
		// A string that does not parse as a URL is used unchanged as a file path. One that does is
		// cut to its path part, with only %20 decoded, e.g. file:/data/my%20scan.nii becomes
		// /data/my scan.nii.
		try
		{
			imageURL = new URL(imageURLStr);
			imageStr = imageURL.getFile();
			imageStr = imageStr.replaceAll("%20", " ");  // replace spaces that have been translated into %20
			// A URL with no path part cannot name a file.
			if (imageStr.length() == 0)
				throw new FileNotFoundException("cannot load image from " + imageURL);
		}
		catch (MalformedURLException e)
		{
			// do nothing
		}

		return new ImageLoaderWorker(canLoadImage,
									 new File(imageStr),
									 setUserDir,
									 colourMappingName);
	} // getInstance


	/**
	 * The constructor.
	 *
	 * @param canLoadImage    the object that can load the image.
	 * @param imageFile       The image file to be loaded.
	 * @param setUserDir      if true, the directory part of the imageFile is set to be the user directory.
	 * @param colourMappingName the name of the colour mapping to apply after loading.
	 * @throws CancelledException    if the image should not be unloaded.
	 * @throws FileNotFoundException if the image file cannot be found.
	 */
	public ImageLoaderWorker(final CanLoadImage canLoadImage,
							 final File imageFile,
							 final boolean setUserDir,
							 final String colourMappingName)
		throws CancelledException, FileNotFoundException
	{
		// These checks come before unloadImage(), so a missing file or a directory never unloads
		// the current image.
		if (!imageFile.exists())
			throw new FileNotFoundException(imageFile.toString() + ": no such image");

		if (imageFile.isDirectory())
			throw new FileNotFoundException(imageFile.toString() + " is a directory");

		this.imageFile = imageFile;
		// If the owner refuses to unload its current image, construction fails with
		// CancelledException and no worker is made.
		if (canLoadImage.unloadImage())
		{
			this.canLoadImage = canLoadImage;
			// The maximum of 1 holds only until doInBackground() sets it to the slice count.
			monitor = new ProgressMonitor(this.canLoadImage.getParentWindow(),
										  "Loading image ...",
										  "Opening image ...", 0, 1);
			this.canLoadImage.showStatus("opening image " + imageFile.getName());
			this.setUserDir = setUserDir;
			this.colourMappingName = colourMappingName;
		} else // should not unload
		{
			throw new CancelledException("current image not unloaded");
		}
	} // ImageLoaderWorker constructor


	/**
	 * The constructor.
	 *
	 * @param canLoadImage   the object that can load the image.
	 * @param readableImage  The readable com.velsavia.image loaded from file.
	 *
	 * @throws CancelledException if the current image should not be unloaded to make room for the new one.
	 */
	public ImageLoaderWorker(final CanLoadImage canLoadImage,
							 final ReadableImage readableImage)
		throws CancelledException
	{
		// The image is already open, so there is no recent-images entry, no user directory change
		// and no colour mapping. A null image is allowed; doInBackground() then loads nothing and
		// done() reports failure.
		if (canLoadImage.unloadImage())
		{
			this.canLoadImage = canLoadImage;
			this.readableImage = readableImage;
			monitor = new ProgressMonitor(this.canLoadImage.getParentWindow(),
										  "Loading image ...",
										  "Opening image ...", 0, 1);
			if (this.readableImage != null)
				this.canLoadImage.showStatus("opening image " + this.readableImage.getSuggestedFileName());
			this.setUserDir = false;
			this.colourMappingName = null;
		} else // should not unload
		{
			throw new CancelledException("current image not unloaded");
		}
	} // ImageLoaderWorker constructor


	/**
	 * The algorithm to execute in a background thread.
	 *
	 * @return Always null.
	 */
	@Override
	public Void doInBackground()
	{
		// The file is read only when no image was given to the constructor.
		if (this.readableImage == null
			&& this.imageFile != null) // load the image
		{
			try
			{
				this.readableImage = ImageUtils.getReadableImage(this.imageFile);
			}
			catch (InvalidImageException e)
			{
				this.errorMessage = this.imageFile.getName() + ": not a loadable image";
				return null;
			}
			catch (OutOfMemoryError e)
			{
				this.errorMessage = "not enough memory to load image";
				return null;
			}
			catch (Throwable t)
			{
				ErrorConsole.report(t);
				this.errorMessage = t.toString();
				return null;
			}
		}

		if (this.readableImage != null) try
		{
			this.totalNSlices = this.readableImage.getTotalNSlices();
			if (monitor != null)
				monitor.setMaximum(this.totalNSlices);
			// Cleared so that a failed loadImage() gets its own message below.
			this.errorMessage = null;
			// The worker is passed so loadImage() can call setSlice() per slice; cancelling
			// surfaces there as CancelledException.
			if (this.canLoadImage.loadImage(this.readableImage, this))
			{
				// if canLoadImage can add ROIs to a frame, then load any ROIs of the image into it
				if (this.canLoadImage instanceof CanAddROIToFrame)
				{
					try
					{
						List roiList = this.readableImage.getROIs();
						if (roiList != null)
							((CanAddROIToFrame) this.canLoadImage).addROIs(roiList);
					}
					catch (IOException e)
					{
						this.canLoadImage.showStatus("could not load ROIs: " + e.getMessage());
					}
					catch (ROIException e)
					{
						this.canLoadImage.showStatus("could not load ROIs: " + e.getMessage());
					}
				}

				// add the filename to the list of recent images
				if (this.imageFile != null)
					RecentImagesMenu.addImage(this.imageFile.toString());

				// if a colour mapping name was given, apply that colour mapping
				if (this.canLoadImage instanceof ChangeableContrast)
				{
					if (this.colourMappingName != null) // specified colour map
					{
						ColourMapping colourMapping = null;
						try
						{
							colourMapping = ColourMapping.getKnownInstance(this.colourMappingName);
						}
						catch (InvalidArgumentException e)
						{
							this.canLoadImage.showError("unrecognised colour map name \"" +
															this.colourMappingName + "\"");
						}

						if (colourMapping != null)
							((ChangeableContrast) this.canLoadImage).setColourMapping(colourMapping,
																					  ((ChangeableContrast) this.canLoadImage).getColourScalesMenu().getInverted());
					}
				}

				this.loadSuccessful = true;
				this.canLoadImage.showStatus("loaded " + Integer.toString(this.totalNSlices) +
												 (this.totalNSlices == 1 ? " slice" : " slices"));
			} else
			{
				this.errorMessage = "could not load image";
			}
		}
		catch (CancelledException e)
		{
			this.errorMessage = e.getMessage();
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory";
		}
		catch (Throwable t)
		{
			// No message is set here, so done() reports "unknown cause".
			ErrorConsole.report(t);
		}
		finally
		{
			try
			{
				// The image is closed whether loadImage() succeeded, failed or threw.
				readableImage.close(); // close all open files
			}
			catch (InvalidImageException | IOException e)
			{
				// do nothing
			}
		}
		else if (this.imageFile != null)
		{
			this.errorMessage = this.imageFile.getName() + ": not a loadable image or file not found";
		}

		// set the User directory to the directory containing the image, if required
		if (this.setUserDir)
		{
			// This runs for file-based loads even when the load failed.
			if (this.imageFile != null)
			{
				File parentDir = this.imageFile.getParentFile();
				if (parentDir != null)
				{
					if (parentDir.exists())
					{
						String parentPath;
						try
						{
							// A canonical path resolves ".." and links. The absolute path is the
							// fallback when that fails.
							parentPath = parentDir.getCanonicalPath();
						}
						catch (IOException e) // can't get canonical path
						{
							parentPath = parentDir.getAbsolutePath();
						}

						System.setProperty("user.dir", parentPath);
					}
				}
			}
		} // if

		return null;
	} // doInBackground


	/**
	 * Called from the <code>ReadableImage</code> to inform the worker as each slice is loaded.
	 *
	 * @param sliceNumber the slice number that has just been loaded.
	 * @throws CancelledException if the operation is cancelled.
	 */
	public void setSlice(final int sliceNumber)
		throws CancelledException
	{
		// The flag is set by process() on the event dispatch thread, so a cancel takes effect at
		// the next slice loaded.
		if (this.cancelFlag.isSet())
			throw new CancelledException();
		this.publish(sliceNumber);
	} // setSlice


	/**
	 * Process progress.  This is called from the event dispatch thread.
	 *
	 * @param chunks the image slice numbers that have been loaded.
	 */
	@Override
	protected void process(final List<Integer> chunks)
	{
		// Messages received from the doInBackground() method are to be displayed in order.
		// Monitor and display the last one received so far.
		int slice = chunks.get(chunks.size() - 1) + 1;

		// A cancel from either the monitor dialog or cancel() sets the flag read by setSlice() in
		// the background thread.
		if (this.monitor.isCanceled() || this.isCancelled())
		{
			this.cancelFlag.set();
			this.monitor.close();
		} else  // update the monitor
		{
			// Publishes may arrive batched, so only the last is shown, one-based: chunks [4, 5, 6]
			// show "Loaded slice 7" and progress 7 of totalNSlices.
			this.monitor.setNote("Loaded slice " + Integer.toString(slice));
			this.monitor.setProgress(slice);
		}
	} // process


	/**
	 * Called by the Swing subsystem to end the action.
	 * Called from the Event Dispatch Thread.
	 */
	@Override
	public void done()
	{
		if (this.isCancelled()) // the worker has been cancelled from swing ...
		{
			this.canLoadImage.showStatus("image load cancelled");
		} else if (!this.loadSuccessful)
		{
			if (this.errorMessage != null)
				this.canLoadImage.showStatus("image load failed: " + this.errorMessage);
			else
				this.canLoadImage.showStatus("image load failed (unknown cause)");
		}

		// Closed in every case, even if process() already closed it.
		this.monitor.close();

		// if there was an error, report it
		if (this.errorMessage != null)
			this.canLoadImage.showError(this.errorMessage);

		// The owner is notified in every outcome, including failure and cancel.
		this.canLoadImage.doPostLoad(); // notify the canLoadImage

		// reset private data to help garbage collection
		this.canLoadImage = null;
		// With canLoadImage cleared, the worker cannot be run again.
		this.readableImage = null;
		this.imageFile = null;
	} // done

} // class ImageLoaderWorker
