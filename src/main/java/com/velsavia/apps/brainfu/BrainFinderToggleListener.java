package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for the useBrainFinder check box.
 */
class BrainFinderToggleListener implements ActionListener
{
    final BrainFollowUpFrame frame;

    BrainFinderToggleListener(BrainFollowUpFrame frame)
    {
        this.frame = frame;
    } // constructor

    /**
     * Resets the enabled state of the template panel and the mask check box.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The weighting options and the mask option both depend on Brain Finder, so both follow
        // the check box together.
        this.frame.templatePanel.setEnabled(this.frame.useBrainFinderCheckBox.isSelected());
        this.frame.maskCheckBox.setEnabled(this.frame.useBrainFinderCheckBox.isSelected());
    }
}
