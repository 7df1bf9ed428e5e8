package com.velsavia.apps.cardiac;

import com.velsavia.display.AnalysisDisplayer;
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
 * A MonitorWorker to copy rois.
 */
public final class RoiCopyWorker extends MonitorWorker
{
    private final ImageOrganiserFrame frame;
    private final AnalysisDisplayer roiHolder; // this can hold ROIs
    private final java.util.List<ROI> rois; // the ROIs to copy
    private final CopyDirection direction; // direction to copy
    private final com.velsavia.display.ImageSet imageSet;
    private int nSlices; // how many slices there are in each time-point
    private int nTimePoints; // how many time-points there are
    private final boolean interleaved; // true if the imageSet is arranged in time point interleaved order

    /**
     * Constructor.
     *
     * @param frame       the parent frame.
     * @param imageSet    the image set to analyse.
     * @param rois        the list of ROIs to copy.
     * @param direction   the direction to copy the ROIs.
     * @param roiHolder   the entity that can hold ROIs.
     * @param nTimePoints the number of time points in the series.
     * @param interleaved true if the imageSet is arranged in time point interleaved order.
     */
    public RoiCopyWorker(final ImageOrganiserFrame frame,
                         final com.velsavia.display.ImageSet imageSet,
                         final java.util.List<ROI> rois,
                         final CopyDirection direction,
                         final AnalysisDisplayer roiHolder,
                         final Integer nTimePoints,
                         final boolean interleaved)
    {
        super(frame, "Cardiac Analysis");
        this.frame = frame;
        this.roiHolder = roiHolder;
        this.imageSet = imageSet;
        // Integer division, with nTimePoints unboxed, so a null value throws and zero throws
        // ArithmeticException. For example, 120 slices over 20 time points gives 6 slices per time
        // point, and any remainder is dropped.
        this.nSlices = imageSet.getTotalNSlices() / nTimePoints;
        this.nTimePoints = nTimePoints;
        // For example, 20 slices with nTimePoints 1 become 20 time points of one slice each, so
        // every copy target is another slice.
        if (this.nTimePoints == 1 && this.nSlices > 1)
        {
            // only one time point but several slices: treat the slices as time points
            this.nTimePoints = this.nSlices;
            this.nSlices = 1;
        }
        this.interleaved = interleaved;
        this.rois = rois;
        this.direction = direction;
    }

    @Override
    public ExitStatus doInBackground()
    {
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1); // run below normal priority.
        if (this.frame != null)
        {
            // Without a frame there is no monitor, and the finally block then has nothing to
            // close.
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame, "Copying ROIs ...", "ROI Copy");
        }

        try
        {
            // The result is indexed [slice][timePoint][roi]. Here only its nesting is used, to
            // find a source time point.
            SplineROI[][][] rois = com.velsavia.apps.active.ROISorter.sortROIs(this.rois,
                                                                              this.nTimePoints,
                                                                              this.nSlices,
                                                                              this.interleaved,
                                                                              this);
            // copy them
            for (int slice = 0; slice < this.nSlices; slice++)
            {
                // Searches slice by slice, then time point by time point, and stops at the first
                // non-empty set. That set's time point becomes the copy source.
                if (rois[slice] != null)
                {
                    for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
                    {
                        if ((rois[slice][timePoint] != null) && rois[slice][timePoint].length > 0)
                        {
                            // found a set of ROIs to copy
                            copyROIs(slice, timePoint, this.direction);
                            // Only one source set is ever copied. The finally block still closes
                            // the monitor on this return.
                            return ExitStatus.NORMAL;
                        }
                    }
                }
            }
        }
        catch (ROIException e)
        {
            this.errorMessage = "could not copy ROIs: " + e.getMessage();
            return ExitStatus.ROI_ERROR;
        }
        catch (InvalidArgumentException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (final CancelledException e)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (OutOfMemoryError e)
        {
            // This is caught ahead of the general Error handler below, which would otherwise take
            // it. A subclass cannot follow its superclass in the catch list.
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (Error e)
        {
            e.printStackTrace();
            this.errorMessage = "unexpected error: " + e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            this.errorMessage = "unexpected throwable: " + e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // destroy the progress monitors
            if (this.indeterminateMonitor != null)
            {
                this.indeterminateMonitor.close();
            }
        }

        // Reached only when no slice or time point held any ROI. Nothing is copied, and the result
        // is still NORMAL.
        return ExitStatus.NORMAL;
    }

    /**
     * Tidies up after completion.
     * <p/>
     * Called by the Event Dispatch Thread.
     */
    @Override
    public void done()
    {
        if (this.frame != null)
        {
            this.frame.removeActionWorker(this);

            // put mouse cursors back to their original settings
            if (this.roiHolder != null)
            {
                // Cursors are reset only when an ROI holder was given.
                this.frame.readyCursors();
            }

            // tell the user it's OK to do something else now.
            this.frame.setEnabled(true);
            // Shown even after a failure; the error status below then replaces it.
            this.frame.showStatus("ROIs copied");
        }
        super.done();

        // process error messages from doInBackground() and show in a popup
        if (!this.isCancelled() && this.errorMessage != null && this.frame != null)
        {
            // A cancelled worker gets no popup, and without a frame no error is shown at all.
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
        }
    }

    /**
     * Copies ROIS.
     * <p/>
     * Called by the doInBackground() method after the ROIs have been sorted.
     */
    private void copyROIs(final int sliceIndex,
                          final int timeIndex,
                          final CopyDirection direction)
            throws ROIException
    {
        // Lets a cancel request stop the copy before anything is changed.
        this.checkCancelled(this.getProgName() + ": copying ROIs ...");
        if (this.frame != null)
        {
            this.frame.showStatus("copying ROIs ...");
        }

        // find the right DisplayerFrame to copy the ROIs to.
        CanAddROIToFrame roiAdder = (CanAddROIToFrame)this.roiHolder;
        // The cast above requires roiHolder to implement CanAddROIToFrame. If it does not,
        // doInBackground reports an internal error. Both lists gather the changes for every target
        // time point, so the single exchangeROIs call at the end applies them together.
        java.util.List<ROI> existingROIs = new LinkedList<ROI>();
        java.util.List<ROI> newROIs = new LinkedList<ROI>();

        if (this.rois != null && this.rois.size() > 0)
        {
            // something to copy ...
            int nRois;
            for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
            {
                // && binds tighter than ||. For example, with source time point 3 of 5: BACKWARD
                // picks 0, 1, 2; FORWARD picks 4; FORWARD_AND_BACKWARD picks 0, 1, 2, 4. The
                // source is never a target.
                if (timePoint != timeIndex &&
                        (direction == CopyDirection.FORWARD_AND_BACKWARD ||
                         direction == CopyDirection.BACKWARD && timePoint < timeIndex ||
                         direction == CopyDirection.FORWARD && timePoint > timeIndex))
                {
                    // we've got a time-point to copy to: sort out the slice that corresponds to the source
                    int slice = this.rois.get(0).getSlice();
                    // Every ROI goes to the one target derived from the first ROI's slice, so all
                    // of them are expected to share that slice.
                    int targetIndex; // the slice index to copy the ROIs to
                    if (this.interleaved)
                    {
                        // Interleaved means the time points of one slice are adjacent. With 20
                        // time points, slice 47 is slice 2, and its copy for time point 5 goes to
                        // 2 * 20 + 5 = 45.
                        final int sliceNumber = slice / this.nTimePoints; // slice indexes start at 0
                        final int timeOffset = slice % this.nTimePoints;
                        targetIndex = sliceNumber * this.nTimePoints + timePoint;
                    }
                    else
                    {
                        // Otherwise all slices of one time point are adjacent. With 6 slices,
                        // slice 14 is slice 2, and its copy for time point 5 goes to 5 * 6 + 2 =
                        // 32.
                        final int sliceNumber = slice % this.nSlices; // slice indexes start at 0
                        final int timeOffset = slice / this.nSlices;
                        targetIndex = timePoint * this.nSlices + sliceNumber;
                    }
                    // ROIs already at the target are passed to exchangeROIs together with the
                    // copies. A target with no ROIs adds nothing to existingROIs.
                    java.util.List<ROI> roisAtTarget = roiAdder.getROIs(targetIndex);
                    if (roisAtTarget != null)
                    {
                        nRois = roisAtTarget.size();
                        if (nRois > 0)
                        {
                            existingROIs.addAll(roisAtTarget);
                        }
                    }
                    for (ROI roi : this.rois)
                    {
                        this.checkCancelled();
                        // Deleted ROIs are not copied.
                        if (!roi.isDeleted())
                        {
                            ROI copy = roi.getCopy();
                            // Only the copy gets the new slice; the source ROI keeps its own.
                            copy.setSlice(targetIndex);
                            newROIs.add(copy);
                        }
                    }
                }
            }
        }
        // Called even when nothing was collected, in which case both lists are empty.
        roiAdder.exchangeROIs(existingROIs, newROIs, ROIEditAction.ADD);
        if (this.frame != null)
        {
            this.frame.showStatus("ROIs copied");
        }

    } // end of copyROIs method

} // end of RoiCopyWorker class
