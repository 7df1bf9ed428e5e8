package com.velsavia.apps.mask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that changes the state of displayed items based on events to do with the mask image or ROIs.
 */
final class MaskSourceActionListener implements ActionListener
{
    /**
     * Masking frame to listen for.
     */
    final ImageMaskingFrame maskFrame;


    /**
     * Constructor.
     *
     * @param maskFrame the masking frame to listen for.
     */
    MaskSourceActionListener(final ImageMaskingFrame maskFrame)
    {
        this.maskFrame = maskFrame;

    } // constructor


    /**
     * Change the state of displayed items based on events to do with the mask image or ROIs.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Exactly one of the mask image panel and the ROI panel is visible, matching the selected
        // source.
        if (this.maskFrame.maskImageButton.isSelected())
        {
            this.maskFrame.maskImagePanel.setVisible(true);
            this.maskFrame.roiFilePanel.setVisible(false);
        }
        else
        {
            this.maskFrame.maskImagePanel.setVisible(false);
            this.maskFrame.roiFilePanel.setVisible(true);
        }
        // pack() resizes the frame, because the two source panels differ in height.
        this.maskFrame.pack();

    } // actionPerformed()

} // end of class MaskSourceActionListener
