/*
 * Groups an image's ROIs into VOIs on a background thread and counts the groups made. The
 * constructor checks that an image with at least one ROI is loaded, then sets the frame's
 * ROI-editing flag and opens an ROI task before any work starts. doInBackground builds the grouped
 * VOI statistics and keeps only how many there are. Its finally block reports the count, closes
 * the ROI task and may clear the editing flag, whatever the outcome.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.VOIStats;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * Class that does the work of grouping of VOIs in a background thread.
 */
class VOIGroupWorker extends MonitorWorker
{
	private final MainDisplayFrame displayFrame;
	private final ViewableImage image;
	private final ComplexMode complexMode;
	/**
	 * Number of VOI groups created.
	 */
	int voiGroupCount;

	/**
	 * Throws InvalidArgumentException when no image is loaded or the image has zero ROIs; in those
	 * cases the editing flag and ROI task are left untouched.
	 */
	VOIGroupWorker(final MainDisplayFrame displayFrame)
		throws InvalidArgumentException
	{
		super(displayFrame, "Jim");
		this.displayFrame = displayFrame;
		this.image = this.displayFrame.getViewableImage();
		this.complexMode = this.displayFrame.complexMode;
		if (this.image == null)
			throw new InvalidArgumentException("no image is loaded");

		if (this.image.getROICount() == 0)
			throw new InvalidArgumentException("image has no ROIs");

		this.indeterminateMonitor = new IndeterminateProgressMonitor(displayFrame,
																	 "Grouping ROIs into VOIs ...",
																	 "Grouping ROIs");

		// The ROI-editing flag is set before the work starts, and the finally block may clear it
		// again.
		this.displayFrame.setRoiEditing(true);

		// Matched by endRoiTask in the finally block of doInBackground, which runs on every exit,
		// including the early returns.
		this.displayFrame.beginRoiTask();
	}

	@Override
	public ExitStatus doInBackground()
	{
		try
		{
			// Only the size of the returned statistics is kept, and it is used as the group count.
			this.voiGroupCount = VOIStats.getVOIStats(this.image,
													  this.image.getROIs(),
													  true,
													  this.complexMode,
													  this).size();
		}
		catch (ROIException e)
		{
			this.displayFrame.showError(e.getMessage());
			this.displayFrame.showStatus(e.getMessage());
			this.displayFrame.showStatus(e.getMessage());
			return ExitStatus.ROI_ERROR;
		}
		catch (CancelledException e)
		{
			this.displayFrame.showStatus("totaliser cancelled");
			this.displayFrame.showStatus("totaliser cancelled");
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable e)
		{
			ErrorConsole.report(e);
			// hopefully we shouldn't get here
			this.displayFrame.showError(e.toString());
			this.displayFrame.showStatus(e.toString());
			this.displayFrame.showStatus(e.toString());
		}
		finally
		{
			// If getVOIStats threw, the count keeps its earlier value, 0 for a new worker, so no
			// message is shown.
			if (this.voiGroupCount > 0)
			{
				this.displayFrame.showStatus(Integer.toString(this.voiGroupCount) + " VOI groups created");
				this.displayFrame.showStatus(Integer.toString(this.voiGroupCount) + " VOI groups created");
			}
			this.displayFrame.endRoiTask();

			// The editing flag is cleared when no image is shown, a different image is shown, or
			// this image's load count is below 1; otherwise it stays set.
			ViewableImage currentImage = this.displayFrame.getViewableImage();
			if (currentImage == null ||
				(!this.image.equals(currentImage)
					||
					this.image.loadCount.get() < 1))
				displayFrame.setRoiEditing(false);
		}

		return null;

	} // end of doInBackground()

}
