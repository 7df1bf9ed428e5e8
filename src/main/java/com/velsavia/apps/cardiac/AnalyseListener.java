/*
 * Forwards each analyse-button action to CardiacAnalysisFrame.analyse, which collects the ROIs and
 * starts a CardiacAnalysisWorker while the frame is disabled.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the analyse button.
 */
class AnalyseListener implements ActionListener {
    final CardiacAnalysisFrame frame;

    AnalyseListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        this.frame.analyse();
    }
}
