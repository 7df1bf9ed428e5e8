/*
 * Masks every slice of the displayed image in a background worker. The constructor checks that the
 * viewer can supply ROIs and records the image size. doInBackground then visits each slice in
 * order: it masks the pixels outside that slice's ROIs, or else loads a pixel mask when the slice
 * has none, and checks for cancellation before and after. Failures are stored in errorMessage and
 * returned as an ExitStatus, which done() reads once the worker ends.
 */
package com.velsavia.apps.brain;

import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.DisplayableImageException;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * A SwingWorker class for masking results.
 */
public class BrainMaskWorker extends MonitorWorker
{
	ImageViewer imageDisplayer = null;
	BrainFinderFrame frame = null;
	int nRows;
	int nCols;
	int nSlices; // total number of slices for a 4D image

	/**
	 * Constructor.
	 *
	 * @param frame          the BrainFinderFrame to display the progress monitor in
	 * @param imageDisplayer the ImageViewer to display the image in which we want to
	 *                       mask out pixels.
	 * @throws InvalidArgumentException if the image displayer cannot display ROIs, or the image has no ROIs.
	 */
	BrainMaskWorker(BrainFinderFrame frame,
					ImageViewer imageDisplayer)
			throws InvalidArgumentException
	{
		super(frame, "BrainFinder");
		this.frame = frame;
		this.imageDisplayer = imageDisplayer;
		final DisplayableImage image = this.imageDisplayer.getDisplayableImage();
		// When no image is loaded this returns early without throwing, so nCols, nRows and nSlices
		// keep their default value of zero.
		if (image == null)
		{
			this.frame.showError("no image is loaded");
			return;
		}
		if (!(this.imageDisplayer instanceof CanAddROIToFrame))
			throw new InvalidArgumentException("image displayer cannot display ROIs");
		try
		{
			if (!((CanAddROIToFrame) this.imageDisplayer).hasCurrentROIs())
				throw new InvalidArgumentException("image has no ROIs");
		}
		catch (ROIException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		// These sizes are read once here, so doInBackground relies on the image not changing size
		// between construction and execution.
		this.nCols = image.getNCols();
		this.nRows = image.getNRows();
		this.nSlices = image.getTotalNSlices();
	}

	/**
	 * Do the work in the background.
	 *
	 * @return the ExitStatus.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Runs one step below normal priority, so normal-priority threads are favoured while
		// masking proceeds.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		try
		{
			// The range 0 to nSlices - 1 matches the slice index passed to checkCancelled below;
			// with 40 slices the monitor goes from 0 to 39.
			monitor = new ProgressMonitor(this.frame, "Masking ...", "", 0, this.nSlices - 1);
			DisplayableImage image = this.imageDisplayer.getDisplayableImage();
			if (image == null)
			{
				this.errorMessage = "no image is loaded";
				return ExitStatus.INVALID_ARGUMENT;
			}
			for (int slice = 0; slice < this.nSlices; slice++)
			{

				try
				{
					this.checkCancelled();
				}
				catch (CancelledException e)
				{
					return ExitStatus.CANCELLED_BY_USER;
				}

				List polyOutlineROIs;
				try
				{
					polyOutlineROIs = ((CanAddROIToFrame) this.imageDisplayer).getROIs(slice);
				}
				catch (ROIException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.ROI_ERROR;
				}

				if (polyOutlineROIs != null && polyOutlineROIs.size() > 0)
				{
					try
					{
						((CanAddROIToFrame) this.imageDisplayer).maskImage(slice, polyOutlineROIs, MaskAction.MASK_OUTSIDE,
								0.0, CombineMode.XOR);
					}
					catch (ROIException e)
					{
						this.errorMessage = e.getMessage();
						return ExitStatus.ROI_ERROR;
					}
				}
				else
				{
					// A slice with no ROIs gets a new BitSet sized to one slice, for example 256 ×
					// 256 = 65536 bits, which is filled by loadPixelMask.
					BitSet mask = new BitSet(this.nCols * this.nRows);
					try
					{
						image.loadPixelMask(slice, mask);
						image.setDisplayMode(slice);
					}
					catch (DisplayableImageException ex)
					{
						this.errorMessage = ex.getMessage();
						return ExitStatus.INTERNAL_ERROR;
					}
				}

				try
				{
					this.checkCancelled("Masked " + (slice + 1) + " slices", slice);
				}
				catch (CancelledException e)
				{
					return ExitStatus.CANCELLED_BY_USER;
				}
			}
			return ExitStatus.NORMAL;
		}
		catch (Throwable e)
		{
			// Any unexpected Throwable is logged and becomes INTERNAL_ERROR, so the worker always
			// returns a status rather than throwing.
			ErrorConsole.report(e);
			this.errorMessage = e.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
	}

	/**
	 * Finish the worker.
	 */
	@Override
	public void done()
	{
		this.frame.showStatus("masking done");

		if (this.imageDisplayer != null)
		{
			// turn ROI markers back on
			this.imageDisplayer.setMarkersVisible(true);
			this.frame.enableAfterWork();
		}
		super.done();
		// The error is shown only when not cancelled, since the cancel paths return without
		// setting errorMessage.
		if (!isCancelled() && this.errorMessage != null)
		{
			this.frame.showStatus(this.errorMessage);
			this.frame.showError(this.errorMessage);
		}
	}
}
