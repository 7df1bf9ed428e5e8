package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;

import java.awt.Component;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * A class that performs morphological operations in the background, using SwingWorker.
 *
 */
public class MorphologicalOperationWorker extends SwingWorker<List<ROI>, Integer>
{
    private final CanAddROIToFrame frame;
    private final List<ROI> rois;
    private final double radius;

    /**
     * The new ROIs that result from the morphological operation.
     */
    private final List<ROI> newROIs = new LinkedList<ROI>();

    /**
     * The total number of operations to perform.
     */
    private int totalNOps = 0;

    /**
     * An operation counter, which will be passed to the ROIs' dilate method.
     */
    private OpCounter opCounter;

    /**
     * The progress monitor.
     */
    private final ProgressMonitor monitor;

    /**
     * Shared with every dilate() call. It is set from process() to stop the loop between ROIs.
     */
    private Flag cancelFlag = new Flag();

    /**
     * Constructor.
     *
     * @param frame   the CanAddROIToFrame to which morphological operations should be applied.
     * @param rois    the ROIs to which this operation should be applied.
     * @param radius  the radius of the morphological structuring element.
     */

    public MorphologicalOperationWorker(final CanAddROIToFrame frame,
                                        final List<ROI> rois,
                                        final double radius)
    {
        this.frame = frame;
        this.rois = rois;
        this.radius = radius;
        // calculate the number of sub-operations
        if (rois != null)
            for (ROI roi: rois)
                if (roi instanceof IrregularROI)
                    totalNOps += ((IrregularROI)roi).getNPoints() - 1;
                else
                    totalNOps += 1;

        this.opCounter = new MorphologicalOperationWorker.OpCounter(this);
        // The frame must also be a Component, or this cast throws.
        this.monitor = new ProgressMonitor((Component)this.frame,
                                           "Morphological operation",
                                           "",
                                           0, totalNOps);

        // Only a positive radius is reported as dilation. Zero and negative radii are reported as
        // erosion.
        if (this.radius > 0.0)
            this.frame.showStatus("dilation in progress ...");
        else
            this.frame.showStatus("erosion in progress ...");
    } // constructor


    @Override
    public List<ROI> doInBackground()
    {
        if (this.rois == null)
            return Collections.emptyList();

        if (this.isCancelled())
            return this.newROIs;

        // carry out the operation
        try
        {
            for (ROI roi: this.rois)
            {
                // check if cancelled
                if (this.cancelFlag.isSet())
                    return this.newROIs; // quickly return the pieces collected

                List<ROI> r = roi.dilate(this.radius, this.opCounter, cancelFlag);
                if (r != null)
                    this.newROIs.addAll(r);
                publish(this.opCounter.get());
            }

        }
        catch (CancelledException e)
        {
            // The partial results are discarded, and the original ROIs are left in place.
            // Any other Throwable is reported and the original ROIs are also left in place.
            this.newROIs.clear();
            return this.newROIs;
        }
        catch (Throwable t)
        {
            ErrorConsole.report(t);
            this.newROIs.clear();
            this.monitor.close();
            return this.newROIs;
        }

        try
        {
            frame.exchangeROIs(this.rois,
                               this.newROIs,
                               ROIEditAction.MORPHOLOGICAL_OP);
        }
        catch (ROIException e)
        {
            this.frame.showStatus("operation failed: " + e.getMessage());
            this.newROIs.clear();
        }

        // finished dilating
        this.monitor.close();
        return this.newROIs;
    }

    @Override
    public void done()
    {
        // isCancelled() reflects only SwingWorker.cancel(). Setting cancelFlag does not change it.
        if (!isCancelled() && !this.cancelFlag.isSet())
        {
            if (this.radius > 0.0)
                this.frame.showStatus("dilation done");
            else
                this.frame.showStatus("erosion done");
        }
        else
            this.frame.showStatus("cancelled");
    }

    @Override
    protected void process(List<Integer> chunks)
    {
        // Chunks are delivered in order, so only the latest count matters.
        final int nOpsDone = chunks.get(chunks.size() - 1);

        // check if cancelled
        if (this.monitor.isCanceled() || this.isCancelled())
        {
            // process() runs on the event dispatch thread. Setting the flag is how a cancel there
            // reaches the background loop.
            this.cancelFlag.set();
            this.monitor.close();
        }
        else
        {
            this.monitor.setNote("Done " + Integer.toString(nOpsDone) + " sub-operations");
            this.monitor.setProgress(nOpsDone);
        }
    }

    /**
     * Counts the sub-operations done on behalf of a worker.
     */
    private static class OpCounter extends AtomicInteger
    {
        /**
         * The worker whose sub-operations are counted.
         */
        MorphologicalOperationWorker worker;

        OpCounter(MorphologicalOperationWorker worker)
        {
            this.worker = worker;
        }
    }

} // class
