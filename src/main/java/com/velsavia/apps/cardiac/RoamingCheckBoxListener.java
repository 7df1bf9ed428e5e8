/*
 * Enables the roaming slider and label to match the roaming checkbox, refreshing the frame's image
 * state before and after that change.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for changes to the roaming checkbox.
 */
class RoamingCheckBoxListener implements ActionListener {
    final CardiacAnalysisFrame frame;
    final SliceRoiPanel panel;

    RoamingCheckBoxListener(final SliceRoiPanel panel,
                            final CardiacAnalysisFrame frame) {
        this.panel = panel;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        // updateImageState re-reads the displayed image, resets the slice locations, and enables
        // or disables the frame according to whether an image is loaded.
        this.panel.frame.updateImageState();
        this.panel.roamingSlider.setEnabled(this.panel.roamingCheckBox.isSelected());
        this.panel.roamingLabel.setEnabled(this.panel.roamingCheckBox.isSelected());
        this.panel.frame.updateImageState();
    }
}
