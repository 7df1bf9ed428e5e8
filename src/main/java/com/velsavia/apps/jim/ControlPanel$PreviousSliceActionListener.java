/*
 * Handles the previous slice button by shifting the shown slices back by one through the frame.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Previous slice button pressed
 */
class ControlPanel$PreviousSliceActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$PreviousSliceActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    /**
     * Unlike the page listeners, no image check is made before shifting.
     */
    public void actionPerformed(ActionEvent ae)
    {
        ((MainDisplayFrame)this.controlPanel.frame).shiftSlices(-1);
    }
}
