/*
 * Redraws the image in a SliceRoiPanel's main viewer whenever a component this listener is
 * attached to reports a state change.
 */
package com.velsavia.apps.cardiac;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener to refresh the frame.
 */
class RefreshOnChangeListener implements ChangeListener
{
    final CardiacAnalysisFrame parentFrame;
    final SliceRoiPanel parentPanel;

    RefreshOnChangeListener(final SliceRoiPanel parentPanel,
                            final CardiacAnalysisFrame parentFrame)
    {
        this.parentPanel = parentPanel;
        this.parentFrame = parentFrame;
    }

    @Override
    public void stateChanged(final ChangeEvent e)
    {
        // Redraws on every change event, whatever its source or contents.
        this.parentPanel.viewer.imageDisplayer.refreshDisplay();
    }
}
