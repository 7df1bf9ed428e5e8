/*
 * Handles the next page button by shifting the shown slices forward by the image's group size, one
 * page at a time.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * "Next page" button presed
 */
class ControlPanel$NextPageActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$NextPageActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    public void actionPerformed(ActionEvent ae)
    {
        ViewableImage viewedImage = this.controlPanel.frame.getViewableImage();
        if (viewedImage != null)
        {
            // With a group size of 4, for example, the slices shift by +4; with no image the press
            // is ignored.
            int groupSize = viewedImage.getGroupSize();
            ((MainDisplayFrame)this.controlPanel.frame).shiftSlices(groupSize);
        }
    }
}
