/*
 * Masks every slice of the image in the background, using the mask settings read when the worker
 * is built. doInBackground loops over the slices and publishes each index. process runs on the
 * event thread, moves the progress monitor, and turns a user cancel into the shared flag that the
 * loop checks before each slice. done then closes the monitor, clears the masking state, marks the
 * image changed and restores the cursors.
 */
package com.velsavia.apps.jim;

import com.velsavia.display.AnalysisDisplayer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;

import java.util.List;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

/**
 * A SwingWorker to mask all slices of an image.
 */
class ROIToolkitDialog$MaskAllSlicesWorker extends SwingWorker {

    public ROIToolkitDialog$MaskAllSlicesWorker(ROIToolkitDialog dialog, AnalysisDisplayer imageFrame, ViewableImage image, ROIToolkitDialog parentDialog) {
        this.dialog = dialog;
        this.cancelFlag = new CancellableThread.Flag();
        this.errorMessage = null;
        this.imageFrame  = imageFrame;
        this.image       = image;
        this.parentDialog = parentDialog;

        // The settings are read once here, so edits made in the dialog while the job runs do not
        // affect it.
        this.maskAction  = parentDialog.getMaskAction();
        this.maskValue   = parentDialog.getMaskValue();
        this.combineMode = parentDialog.getCombineMode();

        this.totalSlices = this.image.getTotalNSlices();

        // The range 0 to totalSlices - 1 matches the slice indices later passed to setProgress.
        this.progressMonitor = new ProgressMonitor(parentDialog, "Masking ...", "", 0, this.totalSlices - 1);
    }

//------------------------------------------------------------------------------

    public Void maskAllSlices() {

        try {
            this.imageFrame.busyCursors();

            for(int i = 0; i < this.totalSlices; ++i) {
                this.publishSlice(i);

                List ROIs = ((CanAddROIToFrame)this.imageFrame).getROIs(i);
                // A slice whose ROI list is null or empty is skipped and left unmasked.
                if(ROIs != null && ROIs.size() > 0)
                    ((CanAddROIToFrame)this.imageFrame).maskImage(i, ROIs, this.maskAction, this.maskValue, this.combineMode);
            }

            this.parentDialog.showStatus("masks applied");
        } catch (ROIException e) {
            this.errorMessage = e.getMessage();
        } catch (CancelledException e) {
            this.dialog.showStatus("cancelled");
        } catch (OutOfMemoryError e) {
            this.dialog.showStatus("not enough memory");
        } catch (Throwable e) {
            ErrorConsole.report(e);
            this.dialog.showStatus(e.toString());
        }

        return null;
    }

//------------------------------------------------------------------------------

    void publishSlice(int sliceIndex) throws CancelledException {
        // The flag is set only in process, so a cancel takes effect at the next slice after the
        // event thread notices it. The CancelledException leaves the loop and is caught in
        // maskAllSlices.
        if(this.cancelFlag.isSet())
            throw new CancelledException("cancelled");
        else
            this.publish(new Integer[]{sliceIndex});
    }

//------------------------------------------------------------------------------

    protected void process(List sliceIndices) {
        // Published indices can arrive in batches, so only the newest one is used. For example,
        // with 10 slices and indices 3 and 4 delivered together, the note reads "Masked 5 slices"
        // and progress becomes 4 of 9.
        int sliceIndex = ((Integer)sliceIndices.get(sliceIndices.size() - 1)).intValue();
        if(!this.progressMonitor.isCanceled() && !this.isCancelled()) {
            this.progressMonitor.setNote("Masked " + (sliceIndex + 1) + " slices");
            this.progressMonitor.setProgress(sliceIndex);
        } else {
            this.cancelFlag.set();
        }

    }

//------------------------------------------------------------------------------

    public void done() {
        // Runs after doInBackground whether it finished, was cancelled or failed, so in every case
        // the image is flagged changed and the busy cursors are undone.
        this.progressMonitor.close();
        this.imageFrame.setMasking(false);
        this.imageFrame.setImageChanged(true);
        this.imageFrame.readyCursors();
        if(this.errorMessage != null)
            this.imageFrame.showError(this.errorMessage);

    }

//------------------------------------------------------------------------------

    public Object doInBackground() {
        return this.maskAllSlices();
    }

    private final MaskAction maskAction;
    private final double maskValue;
    private final CombineMode combineMode;
    AnalysisDisplayer imageFrame;
    ViewableImage image;
    ROIToolkitDialog parentDialog;
    private final int totalSlices;
    private final ProgressMonitor progressMonitor;
    private final CancellableThread.Flag cancelFlag;
    private String errorMessage;
    final ROIToolkitDialog dialog;
}
