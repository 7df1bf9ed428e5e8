/*
 * Handles the next slice button by shifting the shown slices forward by one through the frame.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Next slice button pressed
 */
class ControlPanel$NextSliceActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$NextSliceActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    /**
     * The cast assumes the frame is a MainDisplayFrame.
     */
    public void actionPerformed(ActionEvent ae)
    {
        ((MainDisplayFrame)this.controlPanel.frame).shiftSlices(1);
    }
}
