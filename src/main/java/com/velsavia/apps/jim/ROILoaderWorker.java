package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A worker to load one or more ROIs from a file.
 */
class ROILoaderWorker extends MonitorWorker
{
    private final MainDisplayFrame frame;
    private final ViewableImage image;
    private final File file;

    /**
     * This is set by doInBackground() and added to the image in done() whenever it is not null or empty.
     */
    List<ROI> rois = null;

    /**
     * Constructor.
     * <p>
     * @param frame the MainDisplayFrame calling this worker.
     * @param file  the file to load the ROIs from.
     * @throws com.velsavia.util.InvalidArgumentException
     *          if there are no images loaded, or the file does not exist or cannot be read.
     */
    ROILoaderWorker(final MainDisplayFrame frame, final File file)
            throws InvalidArgumentException
    {
        // All checks run on the calling thread before any background work, so a bad request fails
        // at construction.
        super(frame, "Jim");
        this.frame = frame;

        this.image = frame.getViewableImage();
        if (this.image == null)
        {
            frame.roiToolkit.setStatus("no image loaded");
            throw new InvalidArgumentException("can't load ROIs - no image is loaded");
        }

        if (!file.exists())
        {
            frame.roiToolkit.setStatus("ROI file does not exist");
            throw new InvalidArgumentException("ROI file " + file.toString() + " does not exist");
        }

        if (!file.canRead())
        {
            frame.roiToolkit.setStatus("ROI file cannot be read");
            throw new InvalidArgumentException("ROI file " + file.toString() + " cannot be read");
        }

        this.file = file;

        // ROIs are switched on and the ROI controls are disabled for the length of the load. The
        // controls are re-enabled in the finally block of doInBackground().
        frame.setRoiEditing(true);
        frame.beginRoiTask();
    }


    @Override
    public ExitStatus doInBackground()
    {
        try
        {
            this.frame.busyCursors();
            this.frame.roiToolkit.setStatus(this.file.toString());

            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame.roiToolkit,
                                                                         "Loading ROIs ...",
                                                                         "Loading ROIs");

            try
            {
                // This worker is passed in as the progress monitor, and a cancellation surfaces
                // here as a CancelledException.
                this.rois = ROI.getROIs(this.file,
                                        this.image.getPixelXSize(),
                                        this.image.getPixelYSize(),
                                        this.image.getNCols(),
                                        this.image.getNRows(),
                                        this);

                // A null or empty result counts as an error, not as a successful load of nothing.
                if ((this.rois == null) || (this.rois.size() == 0))
                {
                    this.errorMessage = "no ROIs in file";
                    return ExitStatus.ROI_ERROR;
                }
            }
            finally
            {
                // The monitor is closed even when reading throws, so the status panel is not left
                // showing progress.
                this.indeterminateMonitor.close();
                this.indeterminateMonitor = null;
            }

        }
        catch (IOException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.IO_ERROR;
        }
        catch (CancelledException ignored)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (Throwable e)
        {
            // Anything unexpected is reported to the error console and turned into an exit status
            // instead of being propagated.
            ErrorConsole.report(e);
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            this.frame.endRoiTask();
            // check whether we need to disable ROIs again
            ViewableImage currentImage = this.frame.getViewableImage();
            // ROIs stay on only if the same image is still displayed and its load count is at
            // least 1. Otherwise they are switched off again, undoing the constructor's
            // setROIsEnabled(true).
            if (currentImage == null || !this.image.equals(currentImage) || this.image.loadCount.get() < 1)
            {
                this.frame.setRoiEditing(false);
            }
        }
        return ExitStatus.NORMAL;
    } // doInBackground() method

    @Override
    public void done()
    {
        super.done();
        try
        {
            if (this.isCancelled())
            {
                frame.roiToolkit.setStatus("cancelled");
            }
            else if (this.errorMessage != null)
            {
                frame.roiToolkit.setStatus(this.errorMessage);
                frame.showError(this.errorMessage);
            }
        }
        finally
        {
            // apply the new ROIs to the image:
            if ((this.rois != null) && !this.rois.isEmpty())
            {
                try
                {
                    // This runs whenever a non-empty list was read, even after an error message has been
                    // shown. The status uses the count that addROIs returns; for example, 3 gives
                    // "3 ROIs loaded from" followed by the file name.
                    int nROIsAdded = this.image.addROIs(rois);
                    // set the status message:
                    if (nROIsAdded == 1)
                    {
                        frame.roiToolkit.setStatus("one ROI loaded from " + this.file.getName());
                    }
                    else
                    {
                        frame.roiToolkit.setStatus(Integer.toString(nROIsAdded) + " ROIs loaded from " + this.file.getName());
                    }
                }
                catch (ROIException | IOException e)
                {
                    frame.showError(e.getMessage());
                    frame.roiToolkit.setStatus(e.getMessage());
                }
            }
            // These calls always run, so the ROI display, menus and cursors are restored whatever
            // happened.
            frame.refreshAll();
            frame.refreshRoiToolkitState();
            frame.readyCursors();
        }
    } // done() method

} // ROILoaderWorker class
