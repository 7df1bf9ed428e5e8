package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener that responds to changes in the number of time points (columns) of the
 * ImageGrid by showing or hiding the options that apply to more than two time points.
 */
class NColumnsChangeListener implements ActionListener
{
    /** The brain follow-up frame. */
    final BrainFollowUpFrame frame;

    /**
     * Constructor.
     *
     * @param frame the brain follow-up frame.
     */
    NColumnsChangeListener(final BrainFollowUpFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.frame.updateOptionVisibility();
    }
}
