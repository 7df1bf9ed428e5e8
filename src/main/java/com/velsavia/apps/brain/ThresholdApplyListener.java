/*
 * Applies the threshold typed into the frame when the action fires, and shows an invalid value
 * through the frame's error display instead of throwing.
 */
package com.velsavia.apps.brain;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Threshold Apply Listener.
 */
final class ThresholdApplyListener implements ActionListener
{
    final BrainFinderFrame panel;

    ThresholdApplyListener(final BrainFinderFrame panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        try
        {
            final Float bpfThreshold = this.panel.getBpfThreshold();
            // On null, setBpfThreshold is skipped and the frame's current threshold stays
            // unchanged.
            if (bpfThreshold != null)
                this.panel.setBpfThreshold(bpfThreshold);
        }
        catch (InvalidArgumentException iae)
        {
            this.panel.showError(iae.getMessage());
        }
    }
}
