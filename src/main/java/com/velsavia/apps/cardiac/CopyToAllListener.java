package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the 'copy to all time-points' button, and copies the ROIs of the selected slice to all
 * other time points.
 */
class CopyToAllListener implements ActionListener {
    final CardiacAnalysisFrame frame;

    CopyToAllListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        this.frame.copyROIs(CopyDirection.FORWARD_AND_BACKWARD);
    }
}
