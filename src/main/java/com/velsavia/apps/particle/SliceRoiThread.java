package com.velsavia.apps.particle;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.CancelledException;

import java.util.List;

/**
 * A thread for getting ROIs for a particular slice of an image.
 * <p>
 * Any exception raised while finding the ROIs is stored, and re-thrown when the ROIs are retrieved.
 */
class SliceRoiThread
    extends Thread
{
    /**
     * The object from which the ROIs are found.
     */
    final VolumeMask inputFunction;

    /**
     * The minimum size of ROI to include.
     */
    final float minSize;

    /**
     * The maximum size of ROI to include.
     */
    final float maxSize;

    /**
     * The slice number to find ROIs for.
     */
    final int slice;

    /**
     * The worker for this particle analysis.
     */
    final ParticleWorker worker;

    /**
     * The list of ROIs for this slice. Set in the {@code run()} method.
     */
    List<ROI> rois;

    /**
     * Has a (single-slice) ROIException occurred?
     */
    ROIException roiException = null;

    /**
     * Has the calculation been cancelled?
     */
    CancelledException cancelledException = null;


    /**
     * Constructs a SliceRoiThread.
     *
     * @param inputFunction the object from which the ROIs are found. Does not do validation.
     * @param minSize       the minimum size of ROI to include.
     * @param maxSize       the maximum size of ROI to include.
     * @param slice         the number of the slice to generate ROIs for.
     * @param worker        the worker for this particle analysis.
     */
    SliceRoiThread(final VolumeMask inputFunction,
                   final float minSize,
                   final float maxSize,
                   final int slice,
                   final ParticleWorker worker)
    {
        this.inputFunction = inputFunction;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.slice = slice;
        this.worker = worker;
    } // SliceRoiThread constructor


    /**
     * Finds the ROIs for this slice and sets their slice number.
     * <p>
     * This is the run() method of the thread.
     */
    public void run()
    {
        try
        {
            // Each thread handles exactly one slice. The size limits filter which ROIs are
            // returned.
            this.rois = this.inputFunction.getROIs(this.minSize,
                                                    this.maxSize,
                                                    this.slice,
                                                    this.worker);

            // now we need to set the slice number on each ROI
            for (ROI roi : this.rois)
            {
                // The ROIs come from a single slice, so each is tagged with that slice number.
                roi.setSlice(this.slice);
            } // each roi

            // In verbose mode one dot is printed per finished slice, giving crude progress output.
            if (this.worker.verbose)
                System.out.print(".");
        } // normal return
        catch (ROIException e)
        {
            // run() cannot throw checked exceptions, so both kinds are kept and re-thrown by
            // getRois().
            this.roiException = e;
        }
        catch (CancelledException e)
        {
            this.cancelledException = e;
        }
    } // run method


    /**
     * Gets the list of ROIs identified in this slice.
     *
     * @return a list of {@link com.velsavia.multisliceimage.roi.ROI}s.
     * @throws ROIException       for problems with ROI calculation.
     * @throws CancelledException if the calculation has been cancelled.
     */
    List<ROI> getRois()
        throws ROIException, CancelledException
    {
        // An ROI failure is reported in preference to a cancellation, though only one of them can
        // be set by run().
        if (this.roiException != null)
            throw this.roiException;

        if (this.cancelledException != null)
            throw this.cancelledException;

        // This is null if run() has not completed. Callers should join the thread first.
        return this.rois;
    } // getRois method

} // SliceRoiThread class
