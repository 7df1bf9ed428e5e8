package com.velsavia.geom3d;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for the user committing a new input image in a 3-D object dialog, and loads the image in the background.
 */
final class ImageChangedListener implements ChangeListener
{
	/**
	 * The dialog that loads the image.
	 */
	private final CanLoadImage dialog;

	/**
	 * The panel in which the image is chosen.
	 */
	private final InputImageSelectionPanel inputImageSelectionPanel;

	/**
	 * The worker loading the latest image, or null.
	 */
	private ImageLoaderWorker imageLoaderWorker = null;

	/**
	 * A listener for an iso-surface dialog.
	 *
	 * @param dialog the dialog.
	 */
	ImageChangedListener(final IsoSurfaceSelectionDialog dialog)
	{
		this.dialog = dialog;
		this.inputImageSelectionPanel = dialog.inputImageSelectionPanel;
	}

	/**
	 * A listener for an orthogonal planes dialog.
	 *
	 * @param dialog the dialog.
	 */
	ImageChangedListener(final OrthoPlanesSelectionDialog dialog)
	{
		this.dialog = dialog;
		this.inputImageSelectionPanel = dialog.inputImageSelectionPanel;
	}

	@Override
	public void stateChanged(final ChangeEvent event)
	{
		// wait for any prior image load to finish, so two loads never run at once
		if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
		{
			try
			{
				this.imageLoaderWorker.get();
			}
			catch (InterruptedException | CancellationException ignored)
			{
			}
			catch (ExecutionException e)
			{
				this.dialog.showError(e.getMessage());
			}
		}
		try
		{
			this.imageLoaderWorker = new ImageLoaderWorker(this.dialog, this.inputImageSelectionPanel.getReadableImage());
			this.imageLoaderWorker.execute();
		}
		catch (UnsetImageException | InvalidImageException e)
		{
			this.dialog.showError(e.getMessage());
		}
		catch (CancelledException e)
		{
			this.dialog.showStatus("image load cancelled");
		}
	}
}
