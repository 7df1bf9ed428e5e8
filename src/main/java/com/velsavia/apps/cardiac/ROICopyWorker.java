package com.velsavia.apps.cardiac;

import com.velsavia.apps.active.RoiPropagator;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIEditAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

/**
 * Worker class for copying Cardiac ROIs.
 */
public final class ROICopyWorker extends MonitorWorker
{
	/**
	 * The parent frame.
	 */
	private final ImageOrganiserFrame frame;

	/**
	 * The displayer to which ROIs will be added.
	 */
	private final ImageViewer displayer;

	/**
	 * The ROIs.
	 */
	private final List<ROI> rois; // the ROIs to operate on

	/**
	 * The copy direction.
	 */
	private final CopyDirection direction;

	/**
	 * DisplayableImage object.
	 */
	private final DisplayableImage imageInfo;

	/**
	 * Number of slice locations.
	 */
	private int nSliceLocations;

	/**
	 * Number of time points.
	 */
	private int nTimePoints;

	/**
	 * True if time points are contiguous.
	 */
	private final boolean contiguousTimes;

	/**
	 * Constructor for the ROICopyWorker class.
	 *
	 * @param frame        the parent frame.
	 * @param imageInfo    the image metadata for which ROIs should be copied.
	 * @param rois         the ROIs.
	 * @param direction    the copy direction.
	 * @param displayer    the displayer to which ROIs will be added.
	 * @param nTimePoints  the number of time points.
	 * @param contiguousTimes true if the time sequence is contiguous.
	 */
	public ROICopyWorker(final ImageOrganiserFrame frame,
						 final DisplayableImage imageInfo,
						 final List<ROI> rois,
						 final CopyDirection direction,
						 final ImageViewer displayer,
						 final Integer nTimePoints,
						 final boolean contiguousTimes
						 )
	{
		super(frame, "Cardiac Analysis");
		this.frame = frame;
		this.displayer = displayer;
		this.imageInfo = imageInfo;
		// Integer division: 200 slices with 20 time points give 10 slice locations. nTimePoints
		// must be non-null and non-zero.
		this.nSliceLocations = imageInfo.getTotalNSlices() / nTimePoints;
		this.nTimePoints = nTimePoints;
		// A single time point spread over several slices is read as one location with the slices
		// as time points. For example, 30 slices with 1 time point become 1 location and 30 time
		// points.
		if (this.nTimePoints == 1 && this.nSliceLocations > 1) {
			// this is for time points on the slice dimension
			this.nTimePoints = this.nSliceLocations;
			this.nSliceLocations = 1;
		}
		this.contiguousTimes = contiguousTimes;
		this.rois = rois;
		this.direction = direction;

	} // constructor

	/**
	 * This method is executed in the context of the ROICopy worker thread.
	 *
	 * @return the final status to be returned from this work.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		Thread.currentThread().setPriority(4);

		if (this.frame != null) {
			this.indeterminateMonitor =
				new IndeterminateProgressMonitor(this.frame,
												 "Copying ROIs ...",
												 "ROI Copy");
		}
		try {
			/** dig out the right ROIs for the slice and time point */
			SplineROI[][][] roisToCopyBySliceTime = RoiPropagator.sortROIs(this.rois,
																	   this.nTimePoints,
																	   this.nSliceLocations,
																	   this.contiguousTimes,
																	   this);

			// find the first set of ROIs
			for (int s = 0; s < this.nSliceLocations; s++) {
				if (roisToCopyBySliceTime[s] == null)
					continue;
				for (int t = 0; t < this.nTimePoints; t++) {
					if (roisToCopyBySliceTime[s][t] == null)
						continue;
					if (roisToCopyBySliceTime[s][t].length > 0) {
						this.copyROIs(s, t, this.direction);
						return ExitStatus.NORMAL;
					}
				}
			}
		}
		catch (ROIException e) {
			this.errorMessage = "could not copy ROIs: " + e.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (InvalidArgumentException e) {
			this.errorMessage = e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (CancelledException e) {
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError o) {
			this.errorMessage = "not enough memory - contact support for information about how to " +
				"increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Error e) {
			e.printStackTrace();
			this.errorMessage = "unexpected error: " + e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (Throwable t) {
			t.printStackTrace();
			this.errorMessage = "unexpected throwable: " + t.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally {
			if (this.indeterminateMonitor != null)
				this.indeterminateMonitor.close();
		}
		return ExitStatus.NORMAL;

	} // doInBackground()

	/**
	 * Runs in the AWT event queue after the doInBackground method is finished.
	 */
	@Override
	public void done()
	{
		if (this.frame != null) {
			this.frame.removeActionWorker(this);
			// Cursors are restored only when a displayer was given.
			if (this.displayer != null)
				this.frame.readyCursors();
			this.frame.setEnabled(true);
			this.frame.showStatus("ROIs copied");
		}

		super.done();

		if (this.isCancelled())
			return;

		if (this.errorMessage != null) {
			if (this.frame != null) {
				this.frame.showStatus(this.errorMessage);
				this.frame.showError(this.errorMessage);
			}
		}
	} // done()

	/**
	 * Copies the ROIs for a specified slice and time-point to other time-points according to the direction.
	 *
	 * @param sliceNumber the slice number (0-based).
	 * @param timeNumber  the time number (0-based).
	 * @param direction   the CopyDirection direction in which the ROIs should be copied.
	 * @throws ROIException if the ROIs cannot be copied by direction.
	 */
	private void copyROIs(final int sliceNumber,
						  final int timeNumber,
						  final CopyDirection direction)
		throws ROIException
	{
		// The displayer must be non-null here, and must implement CanAddROIToFrame or the cast
		// fails.
		this.checkCancelled(this.getProgName() + ": copying ROIs ...");
		if (this.frame != null)
			this.frame.showStatus("copying ROIs ...");
		CanAddROIToFrame roiContainer = (CanAddROIToFrame)this.displayer;

		// we will add the newly-sorted ROIs
		List<ROI> oldROIs = new LinkedList<ROI>();
		List<ROI> newROIs = new LinkedList<ROI>();
		if (rois != null && rois.size() > 0) {
			for (int time = 0; time < this.nTimePoints; time++) { // iterate over time points
				if (time == timeNumber)
					continue; // don't do copy for this one
				if (direction == CopyDirection.FORWARD_AND_BACKWARD ||
					(direction == CopyDirection.BACKWARD && time < timeNumber) ||
					(direction == CopyDirection.FORWARD && time > timeNumber)) {

					// Every ROI in the list goes to the same target slice, which is computed from
					// the first ROI's slice alone.
					int roiSliceNumber = this.rois.get(0).getSlice();
					int targetSliceNumber;
					// Contiguous: with 20 time points, slice 43 gives 43 / 20 = 2 and a target of
					// 40 + time. Otherwise, with 10 slice locations, slice 43 gives 43 % 10 = 3
					// and a target of time * 10 + 3.
					if (this.contiguousTimes) {
						int roiTimeNumber = roiSliceNumber / this.nTimePoints;
						int sliceLocationNumber = roiSliceNumber % this.nTimePoints;
						targetSliceNumber = roiTimeNumber * this.nTimePoints + time;
					}
					else {
						int roiTimeNumber = roiSliceNumber % this.nSliceLocations;
						int sliceLocationNumber = roiSliceNumber / this.nSliceLocations;
						targetSliceNumber = time * this.nSliceLocations + roiTimeNumber;
					}

					// ROIs already on each target slice are queued for removal, so the copies
					// replace them rather than add to them.
					List<ROI> roisToDelete = roiContainer.getROIs(targetSliceNumber);
					if (roisToDelete != null && roisToDelete.size() > 0)
						oldROIs.addAll(roisToDelete);
					for (ROI roiToCopy : rois) {
						this.checkCancelled();
						// ROIs marked as deleted are not copied.
						if (!roiToCopy.isDeleted()) {
							ROI newROI = roiToCopy.getCopy();
							newROI.setSlice(targetSliceNumber); // standardise slice numbers
							newROIs.add(newROI);
						}
					}
				}
			}

		} // if there are ROIs to copy
		// The displayer is changed only here, in one exchange after all copies are built, so an
		// exception raised in the loop leaves it untouched.
		roiContainer.exchangeROIs(oldROIs, newROIs, ROIEditAction.ADD); // delete the old ROIs, add the new ones
		if (this.frame != null)
			this.frame.showStatus("ROIs copied");

	} // copyROIs()

} // ROICopyWorker class
