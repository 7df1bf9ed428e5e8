/*
 * Handles the previous page button by shifting the shown slices back by the image's group size.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * "Previous page" button pressed
 */
class ControlPanel$PreviousPageActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$PreviousPageActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    public void actionPerformed(ActionEvent ae)
    {
        ViewableImage viewedImage = this.controlPanel.frame.getViewableImage();
        if (viewedImage != null)
        {
            // A group size of 4 gives a shift of -4; with no image the press is ignored.
            int groupSize = viewedImage.getGroupSize();
            ((MainDisplayFrame)this.controlPanel.frame).shiftSlices(-1 * groupSize);
        }
    }
}
