/*
 * Handles the template check box. The initial-guess panel takes its mode from the grey/white fit
 * option and its enabled state from the box, and the manual threshold entry is locked off while
 * the box is ticked.
 */
package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class TemplateToggleListener implements ActionListener
{
	final BrainFinderFrame panel;

	TemplateToggleListener(final BrainFinderFrame panel)
    {
        this.panel = panel;
    }

	@Override
	public void actionPerformed(final ActionEvent e)
    {
        final boolean selected = ((JCheckBox)e.getSource()).isSelected();
        // The mode comes from the frame's grey/white setting, not from this box, so it is
        // reapplied on every toggle.
        if (this.panel.isFitGreyWhite())
            this.panel.initialGuessPanel.setMode(true);
        else
            this.panel.initialGuessPanel.setMode(false);
        this.panel.initialGuessPanel.setEnabled(selected);

        if (selected)
        {
            // disable manual selection if the template option is selected
            this.panel.thresholdLabel.setEnabled(false);
            this.panel.thresholdField.setEnabled(false);
        }
        else
        {
            // template is unselected: enable manual option if manual is selected
            this.panel.thresholdLabel.setEnabled(this.panel.manualThresholdCheckBox.isSelected());
            this.panel.thresholdField.setEnabled(this.panel.manualThresholdCheckBox.isSelected());
        }

    }
}
