/*
 * Forwards each automatic-propagation action to CardiacAnalysisFrame.propagateROIs, which saves
 * the current ROIs so they can be undone, then starts an ROIPropagator across the time points.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the automatic propagation button.
 */
class AutoPropagateListener implements ActionListener {
    final CardiacAnalysisFrame frame;

    AutoPropagateListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        this.frame.propagateROIs();
    }
}
