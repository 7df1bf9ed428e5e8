package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the 'copy backwards' button, and copies the ROIs of the selected slice in the
 * backward direction in time.
 */
class CopyBackwardsListener implements ActionListener {
    final CardiacAnalysisFrame frame;

    CopyBackwardsListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        this.frame.copyROIs(CopyDirection.BACKWARD);
    }
}
