package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the 'copy forwards' button, and copies the ROIs of the selected slice in the
 * forward direction in time.
 */
class CopyForwardsListener implements ActionListener {
    final CardiacAnalysisFrame frame;

    CopyForwardsListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        this.frame.copyROIs(CopyDirection.FORWARD);
    }
}
