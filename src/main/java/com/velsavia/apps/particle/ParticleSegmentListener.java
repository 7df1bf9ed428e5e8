package com.velsavia.apps.particle;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

/**
 * An action listener that starts particle segmentation in a {@link ParticleAnalysisFrame}.
 *
 */
final class ParticleSegmentListener
    implements ActionListener
{
    /**
     * This object's particle analysis frame.
     */
    final ParticleAnalysisFrame frame;

    /**
     * Creates a given ParticleSegmentListener.
     *
     * @param frame the ParticleAnalysisFrame for the particle analysis application.
     */
    ParticleSegmentListener(final ParticleAnalysisFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Method that implements the ActionListener interface to action segmentation requests from the user.
     * <p>
     * The commands "Apply" and "Apply to All" set the multi-slice flag for the worker.
     *
     * @param event the event causing the button to be pushed.
     */
    public void actionPerformed(final ActionEvent event)
    {
        ReadableImage inputImage = null; // will need to close it when done
        final String actionCommand = event.getActionCommand();
        try
        {
            // The finally block treats a null worker as failure, so clearing it first makes every
            // early return below report "particle analysis failed".
            this.frame.worker = null; // make sure worker is unset until we get it successfully

            this.frame.busyCursors();
            boolean multiSlice = false;
            // Only "Apply" sets the flag here. "Apply to All" sets it further down, once the
            // settings exist. Any other command leaves it false.
            if (actionCommand.equals("Apply"))
                multiSlice = true;

            ParticleSettings particleSettings = null;
            try
            {
                // A null multi-slice image means single-image mode. The image is then read from
                // the input panel, and the finally block must close it.
                if (this.frame.multiSliceImage == null)
                    try
                    {
                        // single image mode
                        inputImage = this.frame.inputImagePanel.getReadableImage();
                        particleSettings = new ParticleSettings(this.frame, inputImage);
                    }
                    catch (UnsetImageException ue)
                    {
                        this.frame.showError("the input image is not set");
                        this.frame.showStatus(ue.getMessage());
                        // Returning here still runs the finally block, which restores the cursors
                        // and reports the failure.
                        return;
                    }
                    catch (InvalidImageException ie)
                    {
                        this.frame.showError("couldn't segment input image: " + ie.getMessage());
                        this.frame.showStatus(ie.getMessage());
                        return;
                    }
                else
                    // multi-image mode
                    particleSettings = new ParticleSettings(this.frame, this.frame.multiSliceImage);
            }
            catch (InvalidArgumentException e)
            {
                this.frame.showError("couldn't segment image: " + e.getMessage());
                this.frame.showStatus(e.getMessage());
                return;
            }

            if (actionCommand.equals("Apply to All"))
            {
                multiSlice = true;
                // The settings are never null here, because every path above that fails to build
                // them returns.
                particleSettings.clearImageCount();
            }

            try
            {
                File roiFile = null;
                // With the box unselected the ROI file stays null. An unset file name only throws
                // when ROI output is requested.
                if (this.frame.outputRoisBox.isSelected())
                    roiFile = this.frame.roiFileSelectionPanel.getFile(); // may throw UnsetFileException

                if (this.frame.multiSliceImage == null)
                    this.frame.worker = new ParticleWorker(this.frame,
                                                           particleSettings,
                                                           roiFile,
                                                           inputImage); // segmentation of single image
                else // multi-slice image
                    this.frame.worker = new ParticleWorker(this.frame,
                                                           this.frame.multiSliceImage,
                                                           particleSettings,
                                                           this.frame.pendingSegmentation,
                                                           roiFile,
                                                           multiSlice);     // segmentation of current image(s)
            }
            catch (InvalidArgumentException e)
            {
                this.frame.showError("couldn't segment image: " + e.getMessage());
                this.frame.showStatus(e.getMessage());
                return;
            }
            catch (IOException e)
            {
                this.frame.showError("couldn't segment image: " + e.getMessage());
                this.frame.showStatus(e.getMessage());
                return;
            }
            catch (UnsetFileException f)
            {
                this.frame.showError("select an ROI file name for output");
                this.frame.showStatus("select ROI file");
                return;
            }

            // if we get here, we've successfully constructed the worker

            this.frame.pendingSegmentation = null; // no longer needed
            this.frame.showStatus("particle analysis in progress ...");
            this.frame.worker.execute(); // start the worker to do the segmentation
        }
        finally // runs on normal completion and on early return
        {
            // always try and close the input image
            if (inputImage != null) // we previously got an input readable image
                try
                {
                    // Errors on close are swallowed so that the finally block itself never throws.
                    inputImage.close();
                }
                catch (InvalidImageException ignored)
                {
                }
                catch (IOException ignored)
                {
                }
            // In multi-slice mode the cursors are left busy here when a worker was started. They
            // are reset only by the failure branch below.
            if (this.frame.multiSliceImage == null)
                this.frame.readyCursors();

            if (this.frame.worker == null) // exception occurred
            {
                this.frame.readyCursors();
                this.frame.showStatus("particle analysis failed");
            }
        }
    }
}
