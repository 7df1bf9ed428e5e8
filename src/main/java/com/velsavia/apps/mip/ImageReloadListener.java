package com.velsavia.apps.mip;

import com.velsavia.image.InvalidImageException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A listener to run when an image is selected.
 * Starts loading the image selected in the image selection panel.
 */
final class ImageReloadListener implements ChangeListener
{
   final MipFrame frame;

   /**
    * Constructs an ImageReloadListener for the specified MIP frame.
    *
    * @param frame the MipFrame.
    */
   private ImageReloadListener(MipFrame frame)
   {
      this.frame = frame;
   }

	/**
	 * Starts the loadWorker thread.
	 * If there is already a loadWorker running, it will wait
	 * for it to finish before starting a new one.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		// This follows the same wait-then-start sequence as MipFrame.startLoad. Here an
		// interrupted or cancelled previous load is shown in the status field, and an unset or
		// invalid image only sets the status.
		try
		{
			// wait for any previous load to finish.
			if (this.frame.loadWorker != null && !this.frame.loadWorker.isDone())
			{
				try
				{
					this.frame.loadWorker.get();
				}
				catch (InterruptedException e1)
				{
					this.frame.showStatus("interrupted");
				}
				catch (CancellationException e1)
				{
					this.frame.showStatus("cancelled");
				}
				catch (ExecutionException e1)
				{
					this.frame.showError(e1.getMessage());
				}
			}
			// The new worker replaces the old one only if getReadableImage and the constructor
			// both succeed; otherwise loadWorker keeps the previous, finished worker.
			this.frame.loadWorker =
				new ImageLoaderWorker(this.frame, this.frame.imageSelectionPanel.getReadableImage());
			this.frame.loadWorker.execute(); // start the worker thread
		}
		catch (UnsetImageException u)
		{
			this.frame.showStatus(u.getMessage());
		}
		catch (InvalidImageException ex)
		{
			this.frame.showStatus(ex.getMessage());
		}
		catch (CancelledException e1)
		{
			this.frame.showStatus("image load cancelled");
		}
	} // stateChanged()
} // class ImageReloadListener
