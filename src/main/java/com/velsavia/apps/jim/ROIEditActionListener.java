/*
 * Passes each ROI edit action's command string to the main frame, then hands focus back to it, or
 * reports on the status line when no image is loaded.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener for ROI edit actions.
 */
final class ROIEditActionListener implements ActionListener {
    private final MainDisplayFrame mainFrame;

    public ROIEditActionListener(MainDisplayFrame mainFrame) {
        this.mainFrame = mainFrame;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Without an image, the action command is dropped rather than kept for later.
        if (this.mainFrame.getImage() != null) {
            this.mainFrame.editAction(event.getActionCommand());
            this.mainFrame.requestFocus();
        } else {
            this.mainFrame.showStatus("no image is loaded");
        }
    }

}
