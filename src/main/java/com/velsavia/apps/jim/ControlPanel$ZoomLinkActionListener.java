/*
 * Handles the zoom link toggle: switching it on makes the frame link zoom and scroll across all
 * slices, and either way the status bar reports the linking mode.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

/**
 * Zoom link button toggled. When selected, link the zoom and scroll of all slices.
 */
class ControlPanel$ZoomLinkActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$ZoomLinkActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        // The source must be a JToggleButton; switching off only updates the status and leaves
        // slices unchanged.
        if (((JToggleButton)actionEvent.getSource()).isSelected())
        {
            ((MainDisplayFrame)this.controlPanel.frame).linkZoomAndScroll();
            this.controlPanel.frame.showStatus("zoom and scroll are auto-linked between slices");
        }
        else
            this.controlPanel.frame.showStatus("zoom and scroll are set for slices individually");
    }
}
