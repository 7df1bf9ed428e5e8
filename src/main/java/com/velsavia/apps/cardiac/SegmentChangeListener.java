package com.velsavia.apps.cardiac;

import com.velsavia.apps.jim.ViewableImage;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener for the segment spinner.
 */
class SegmentChangeListener implements ChangeListener
{
    final SliceRoiPanel owner;
    final SliceSettings settings;

    /**
     * Constructs a SegmentChangeListener.
     *
     * @param settings the SliceSettings to use.
     * @param panel    the SliceRoiPanel to use.
     */
    SegmentChangeListener(final SliceSettings settings, final SliceRoiPanel panel)
    {
        this.settings = settings;
        this.owner = panel;
    }

    @Override
    public void stateChanged(final ChangeEvent e)
    {
        // The segment count is copied from the settings into the ROI before the redraw below, so
        // the second viewer draws the new number of segments.
        this.settings.roi.setNSegments(this.settings.getNSegments());
        // mark the displayed image as modified
        if (this.settings.roiPanel.viewer.imageDisplayer.getImage() instanceof ViewableImage image)
            image.setModified(true);
        // The second viewer is redrawn even when the displayed image is not a ViewableImage.
        this.settings.roiPanel.secondViewer.imageDisplayer.refreshDisplay();
    }
}
