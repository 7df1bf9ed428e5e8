/*
 * Enables or disables a PerfusionSpecifierPanel's tissue lag panel to match its manual-lag check
 * box each time the box is toggled.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener to enable/disable tissueLagPanel dependent on state of tissueLagCheckBox.
 */
class TissueLagActionListener implements ActionListener
{
    final PerfusionSpecifierPanel panel;

    TissueLagActionListener(PerfusionSpecifierPanel owner)
    {
        this.panel = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The constructor sets the box with setSelected, which fires no action event, so it
        // enables the lag panel itself once.
        this.panel.tissueLagPanel.setEnabled(this.panel.tissueLagCheckBox.isSelected());
    }
}
