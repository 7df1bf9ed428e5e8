/*
 * Switches the frame between manual and automatic thresholding: the manual entry controls follow
 * the clicked check box, while the automatic options and the slider take the opposite state.
 */
package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class ManualToggleListener implements ActionListener
{
	final BrainFinderFrame panel;

	ManualToggleListener(final BrainFinderFrame panel)
    {
        this.panel = panel;
    }

	@Override
	public void actionPerformed(final ActionEvent e)
    {
        // The source must be a JCheckBox, and reading it once keeps every control below
        // consistent.
        final boolean selected = ((JCheckBox)e.getSource()).isSelected();

        // enable the manual threshold entry
        this.panel.thresholdLabel.setEnabled(selected);
        this.panel.thresholdField.setEnabled(selected);

        // disable the automatic options
        this.panel.greyWhiteCheckBox.setEnabled(!selected);
        this.panel.initialGuessCheckBox.setEnabled(!selected);
        // Disabling only the check box would leave the initial-guess panel itself editable.
        this.panel.initialGuessPanel.setEnabled(!selected);

        // disable the threshold slider
        this.panel.thresholdSlider.setEnabled(!selected);
        this.panel.thresholdText.setEnabled(!selected);
    }
}
