package com.velsavia.apps.brainfu;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener for the specifyTemplate check box.
 */
class TemplateEnableListener implements ActionListener
{
    final BrainFollowUpFrame frame;

    TemplateEnableListener(BrainFollowUpFrame frame)
    {
        this.frame = frame;
    } // constructor

    /**
     * Resets the enabled state of the template panel.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Keeps the template image panel usable only while "specify initial registration target
        // image" is selected, matching its initial state.
        this.frame.templateImagePanel.setEnabled(this.frame.specifyTemplateCheckBox.isSelected());
    }
}
