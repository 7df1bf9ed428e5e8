package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the "Mask Brain" button of the brain finder frame. Starts masking out everything except the brain.
 */
final class MaskBrainListener implements ActionListener
{
    private final BrainFinderFrame frame;

    MaskBrainListener(final BrainFinderFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.frame.startMasking();
    }
}
