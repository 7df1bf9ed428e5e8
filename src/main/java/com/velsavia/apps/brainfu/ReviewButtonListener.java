package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for input on the review button, and shows the last computed results.
 */
class ReviewButtonListener implements ActionListener
{
    /** The brain follow-up frame. */
    final BrainFollowUpFrame frame;

    /**
     * Constructor.
     *
     * @param frame the brain follow-up frame.
     */
    ReviewButtonListener(final BrainFollowUpFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.frame.reviewLastResults();
    }
}
