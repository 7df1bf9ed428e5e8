/*
 * Handles the link button: when an image has a selected slice, applies that contrast to all slices
 * through the frame, with busy cursors shown meanwhile.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * "Set all slices to this contrast" button pressed. Apply the contrast on the
 * currently selected slice to all slices.
 */
class ControlPanel$LinkContrastActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$LinkContrastActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    public void actionPerformed(ActionEvent ae)
    {
        final ViewableImage viewedImage = this.controlPanel.frame.getViewableImage();
        // With no image or no selected slice the press does nothing, not even a status message.
        if (viewedImage != null)
            if (viewedImage.hasSelectedSlice())
            {
                this.controlPanel.frame.showStatus("wait ...");
                try
                {
                    this.controlPanel.frame.busyCursors();
                    this.controlPanel.contrastPanel.setEnabled(true);
                    this.controlPanel.frame.applyContrast(true);
                }
                finally
                {
                    // In finally so the cursors are restored even if applying contrast throws.
                    this.controlPanel.frame.readyCursors();
                }
                // Only reached after a successful apply; an exception skips this message.
                this.controlPanel.frame.showStatus("all slices have same contrast");
            }
    }
}
