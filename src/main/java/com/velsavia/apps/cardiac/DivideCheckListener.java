/*
 * Keeps the split slider and its label enabled only while the divide checkbox is ticked, and
 * pushes the resulting split onto every slice ROI.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the "divide endo/epi" checkbox.
 */
class DivideCheckListener implements ActionListener {
    final CardiacAnalysisFrame frame;

    DivideCheckListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        final boolean isSelected = this.frame.divideCheckBox.isSelected();
        this.frame.splitSlider.setEnabled(isSelected);
        this.frame.splitLabel.setEnabled(isSelected);
        // The frame builds a ROI panel only when it has an image displayer, so without one only
        // the controls change.
        if (this.frame.imageDisplayer != null) {
            // Once the box is cleared, the split passed on is null.
            for (SliceSettings s : this.frame.roiPanel.sliceSettings)
                s.roi.setEndoEpicardiumSplitPercent(this.frame.getEndoEpicardiumSplitPercent());
            this.frame.imageDisplayer.refreshDisplay();
        }
    }
}
