/*
 * Restores the ROIs saved before the last propagation when undo is pressed; nothing happens if
 * none are saved, and undo is disabled after a successful restore.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the 'undo' button.
 */
class UndoListener implements ActionListener {
    final CardiacAnalysisFrame frame;

    UndoListener(final CardiacAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        this.frame.restorePrePropagatedROIs();
    }
}
