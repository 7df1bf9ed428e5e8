package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs in the background to do the work.
 * 
 */
class OverlappingROISelectorWorker extends MonitorWorker
{
	/** The ROIs to start the selection from. */
	private final List<ROI> rois;

	/** The selected ROIs. */
	private List<ROI> selectedRois = new LinkedList<ROI>();

	/** The frame whose ROIs are selected. */
	final MainDisplayFrame frame;

	/** Constructor. */
	OverlappingROISelectorWorker(MainDisplayFrame frame, List spareRois)
	{
		super(frame.scrollableDisplay, "Jim");
		this.frame = frame;
		// The seeds also start as the selection, so each seed counts as selected even if nothing
		// connects to it.
		this.rois = spareRois;
		
		// seed the selected ROIs with the starting ROIs
		this.selectedRois.addAll(this.rois);
	}

	/**
	 * With no viewable image, nothing is searched and the result is NORMAL, with only the seeds
	 * selected.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		indeterminateMonitor = new IndeterminateProgressMonitor(frame.scrollableDisplay, "Selecting overlapping ROIs",
			"Selecting overlapping ROIs");

		try
		{
			ViewableImage viewableImage = frame.getViewableImage();
			if (viewableImage != null)
			{
				// loop over seed ROIs
				for (ROI roi : rois)
				{
					// Each pass is given the selection so far and its result replaces it, so ROIs
					// found from earlier seeds carry forward.
					selectedRois = viewableImage.selectConnectedROIs(roi, selectedRois, this);
					this.checkCancelled();
				}				
			}
		}
		catch (CancelledException e)
		{
			return ExitStatus.CANCELLED_BY_USER;
		}
		finally
		{
			if (!isCancelled())
			{
				indeterminateMonitor.close();
			}
		}

		return ExitStatus.NORMAL;
	}
	
	@Override
	public void done()
	{
		String statusMessage;
		// On cancel, everything is deselected and only the seed ROIs are reselected, which undoes
		// the partial search.
		if (isCancelled())
		{
			ViewableImage viewableImage = frame.getViewableImage();
			if (viewableImage != null)
			{
				/* We cancelled, so deselect everything we have selected. */
				viewableImage.selectAll(false, frame.roiToolkit.isEditMode());
				// propagate ROI state
				for (ROI roi : rois)
				{
					roi.setState(ROIState.SELECTED);
					viewableImage.propagateROIState(roi);
				}
			}
			statusMessage = "cancelled";
		}
		else
			statusMessage = Integer.toString(selectedRois.size()) + " ROIs selected";
		frame.showStatus(statusMessage);
		frame.roiToolkit.setStatus(statusMessage);
		frame.setRoiEditing(false);
		frame.refreshRoiToolkitState();
	}
}
