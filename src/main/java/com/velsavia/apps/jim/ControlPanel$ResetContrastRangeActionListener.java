/*
 * Handles the reset contrast range button: sets the slider limits back to the image's minimum and
 * maximum pixel values for the frame's complex mode, keeping the present contrast levels.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reset contrast range button clicked. Set the contrast range to the min and max
 * pixel values in the image, keeping the current contrast levels.
 */
class ControlPanel$ResetContrastRangeActionListener implements ActionListener
{
    final ControlPanel controlPanel;

    ControlPanel$ResetContrastRangeActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    public void actionPerformed(ActionEvent ae)
    {
        final ViewableImage viewedImage = this.controlPanel.frame.getViewableImage();
        if (viewedImage != null)
        {
            {
                double contrastMin = this.controlPanel.contrastPanel.contrastMinAdj.getValue();
                double contrastMax = this.controlPanel.contrastPanel.contrastMaxAdj.getValue();

                // The image's min and max depend on the complex mode, so the frame's current mode
                // is used to match what is shown.
                ComplexMode complexMode = this.controlPanel.frame.complexMode;
                PixelDataType pixelDataType = viewedImage.getPresentationPixelDataType();
                double imageMin = viewedImage.getMinPixelValue(complexMode);
                double imageMax = viewedImage.getMaxPixelValue(complexMode);

                // Example: an image spanning 0 to 4095 with levels 100 and 900 gives limits 0 to
                // 4095 and levels still 100 and 900.
                this.controlPanel.contrastPanel.reset(imageMin, imageMax, contrastMin, contrastMax, pixelDataType);
            }
        }
    }

}
