/*
 * Asks the ROI panel's roaming control to recompute its roaming response, passing true, whenever a
 * roaming control this listener is registered on reports a state change.
 */
package com.velsavia.apps.cardiac;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Updates the roaming response when a roaming control changes.
 */
class RoamingChangeListener implements ChangeListener {
    final CardiacAnalysisFrame frame;
    final SliceRoiPanel panel;

    RoamingChangeListener(final SliceRoiPanel panel,
                          final CardiacAnalysisFrame frame) {
        this.panel = panel;
        this.frame = frame;
    }

    @Override
    public void stateChanged(final ChangeEvent evt) {
        this.panel.roamingControl.updateRoamingResponse(true);
    }
}
