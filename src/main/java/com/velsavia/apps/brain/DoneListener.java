package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the "Done" button of the brain finder frame. Closes the brain finder frame.
 */
final class DoneListener implements ActionListener
{
    private final BrainFinderFrame frame;

    DoneListener(final BrainFinderFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.frame.closeFrame();
    }
}
