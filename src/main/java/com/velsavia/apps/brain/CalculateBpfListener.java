package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the "Calculate BPF" button of the brain finder frame. Starts the calculation of the brain parenchymal fraction.
 */
final class CalculateBpfListener implements ActionListener
{
    private final BrainFinderFrame frame;

    CalculateBpfListener(final BrainFinderFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.frame.startBpfCalculation();
    }
}
