package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the "Find Brain" button of the brain finder frame. Starts finding the brain in the image.
 */
final class FindBrainListener implements ActionListener
{
    private final BrainFinderFrame frame;

    FindBrainListener(final BrainFinderFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.frame.startBrainFinding();
    }
}
