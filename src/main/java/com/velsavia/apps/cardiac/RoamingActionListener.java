/*
 * Asks the ROI panel's roaming control to recompute its roaming response, passing true, whenever a
 * roaming control this listener is registered on fires an action.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Updates the roaming response when a roaming control is actioned.
 */
class RoamingActionListener implements ActionListener {
    final CardiacAnalysisFrame frame;
    final SliceRoiPanel panel;

    RoamingActionListener(final SliceRoiPanel panel,
                          final CardiacAnalysisFrame frame) {
        this.panel = panel;
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        this.panel.roamingControl.updateRoamingResponse(true);
    }
}
