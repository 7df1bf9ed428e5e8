package com.velsavia.geom3d;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

/**
 * A thread that sets the iso-surface level for an iso-surface selection dialog.
 *
 */
final class IsoSurfaceLoaderThread extends CancellableThread
{
	/** The dialog we report to. */
	private final IsoSurfaceSelectionDialog selectionDialog;

	/** The level to display */
	private final float level;

	/** The number of smoothing iterations required */
	private final int nSmoothingIterations;

	IsoSurfaceLoaderThread (final IsoSurfaceSelectionDialog selectionDialog,
							final float level,
							final int nSmoothingIterations)
		throws InvalidArgumentException
	{
		// Threads are named after the class.
		this.setName(this.getClass().getSimpleName());
		// A generator is required at construction, because run dereferences it without checking.
		if (selectionDialog.isoSurfaceGenerator == null)
			throw new InvalidArgumentException("no image is loaded");
		this.level = level;
		this.nSmoothingIterations = nSmoothingIterations;
		this.selectionDialog = selectionDialog;
	} // constructor

	/** Runs the thread.
	 * Errors and cancellation are reported to the selectionDialog as status messages.
	 */
	@Override
	public void run()
	{
		// Returns without changing the cursors or the menus when the frame has no 3-D canvas.
		if (this.selectionDialog.parentFrame.imageDisplayCanvas3D == null)
			return;
		this.selectionDialog.busyCursors();
		try
		{
			// Passing the thread's flag lets cancel() from update or unloadImage stop setLevel
			// with a CancelledException.
			this.selectionDialog.isoSurfaceGenerator.setLevel(this.level, this.nSmoothingIterations, this.flag);
			// Saving is offered only once a level has been set without error or cancellation.
			this.selectionDialog.saveVRMLMenuItem.setEnabled(true);
			this.selectionDialog.saveOBJMenuItem.setEnabled(true);
			this.selectionDialog.saveSTLMenuItem.setEnabled(true);
		}
		catch (CancelledException e)
		{
			this.selectionDialog.showStatus("cancelled");
		}
		finally
		{
			this.selectionDialog.readyCursors();
		}

	} // run() method

} // IsoSurfaceLoaderThread class
