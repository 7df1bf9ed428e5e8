/*
 * Supplies the concatenation-specific parts of an organiser tool window by overriding hooks of
 * OrganiserToolFrame: the status prefix, the button text and tooltips, the process name and the
 * worker that carries out the job. Unlike DeMosaicFrame, it adds no option controls and hands the
 * input images straight to its worker.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.MonitorWorker;

/**
 * The image concatenator.
 *
 */
public class ConcatenatorFrame extends OrganiserToolFrame
{
    /**
     * Constructs a ConcatenatorFrame with no pre-supplied ImageViewer.
     */
    ConcatenatorFrame()
    {
        // Casting null picks the ImageViewer constructor, so the frame opens with no pre-supplied
        // images.
        this((ImageViewer)null);
    }

    /**
     * Constructs a ConcatenatorFrame that will concatenate the images that are currently in
     * the given ImageViewer.
     *
     * @param imageViewer the input ImageViewer.
     */
    public ConcatenatorFrame(ImageViewer imageViewer)
    {
        super(imageViewer, "Image Concatenator");
        this.setIconImages(ConcatenatorIcons.getIconImages());
        // Sizing comes last, after the base constructor has built the components.
        this.pack();
    }

    @Override
    public synchronized void showStatus(String message)
    {
        // The null branch keeps the prefix alone; plain string concatenation would print
        // "Concatenator: null".
        if (message != null)
            this.statusText.setText("Concatenator: " + message);
        else
            this.statusText.setText("Concatenator: ");
    }

    @Override
    MonitorWorker createWorker(ReadableImage[] inputImages,
                               OrganiserToolFrame frame,
                               ImageViewer viewer,
                               boolean display)
            throws com.velsavia.util.CancelledException,
            com.velsavia.util.InvalidArgumentException
    {
        // The input array is not checked here, so any rejection of bad input comes from the
        // worker's constructor through the declared exceptions.
        return new ConcatenatorWorker(inputImages, frame, viewer, display);
    }

    @Override
    String getProcessName()
    {
        return "concatenation";
    }

    @Override
    String getDoItText()
    {
        return "Concatenate";
    }

    @Override
    String getDoItToolTip()
    {
        return "Concatenate multiple images to create a new image";
    }

    @Override
    String getDoneToolTip()
    {
        return "Finish with Image Concatenator";
    }
}
