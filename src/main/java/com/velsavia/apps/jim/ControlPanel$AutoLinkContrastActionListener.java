/*
 * Reacts to the auto-link contrast toggle: when switched on with a selected slice, it applies the
 * current contrast across slices through the frame, showing busy cursors meanwhile, and in every
 * case it reports the new linking mode in the status bar.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * "Auto-link contrast" button toggled. Enable or disable the auto-link contrast scheme based on the button state.
 */
class ControlPanel$AutoLinkContrastActionListener
        implements ActionListener {

    final ControlPanel controlPanel;

    ControlPanel$AutoLinkContrastActionListener(ControlPanel controlpanel)
    {
        this.controlPanel = controlpanel;
    }

    public void actionPerformed(ActionEvent ae)
    {
        // The source is cast to AutoLinkContrastToggleButton, so this listener must only be added
        // to such a button.
        if (((AutoLinkContrastToggleButton)ae.getSource()).isSelected())
        {
            final ViewableImage viewedImage = this.controlPanel.frame.getViewableImage();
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
                        // Kept in finally so the cursors are restored even if applying contrast
                        // throws.
                        this.controlPanel.frame.readyCursors();
                    }
                }
            // Shown whenever the toggle is on, even with no image or no selected slice, when
            // nothing was applied.
            this.controlPanel.frame.showStatus("contrast is auto-linked between slices");
        }
        else
            this.controlPanel.frame.showStatus("contrast is set for slices individually");
    }
}
