/*
 * Handles the expand contrast range button: the two current contrast level values become the new
 * slider limits as well, so the levels then sit at the ends of the range.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.PixelDataType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Expand contrast range button clicked. Set the contrast range to the current
 * contrast level values.
 */
class ControlPanel$ExpandContrastRangeActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$ExpandContrastRangeActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    public void actionPerformed(ActionEvent ae)
    {
        final ViewableImage viewedImage = this.controlPanel.frame.getViewableImage();
        if (viewedImage != null)
        {
            double contrastMin = controlPanel.contrastPanel.contrastMinAdj.getValue();
            double contrastMax = controlPanel.contrastPanel.contrastMaxAdj.getValue();
            // Equal or reversed levels would make an empty or inverted range, so an error is shown
            // and the sliders stay as they are.
            if (contrastMin >= contrastMax)
                this.controlPanel.frame.showError(new String[]{"cannot expand this contrast range.",
                                                               "Minimum value must be less than than maximum value"});
            else
            {
                PixelDataType pixelDataType = viewedImage.getPresentationPixelDataType();
                // Example: levels 20 and 80 give slider limits 20 to 80 with levels still 20 and
                // 80.
                controlPanel.contrastPanel.reset(contrastMin, contrastMax, contrastMin, contrastMax, pixelDataType);
            }
        }
    }
}
