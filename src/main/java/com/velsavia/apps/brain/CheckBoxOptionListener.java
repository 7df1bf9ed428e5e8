/*
 * Sets the initial-guess panel's mode from a check box's state each time that box is clicked.
 */
package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

final class CheckBoxOptionListener implements ActionListener
{
	final BrainFinderFrame panel;

	CheckBoxOptionListener(final BrainFinderFrame panel)
    {
        this.panel = panel;
    }

	@Override
	public void actionPerformed(final ActionEvent e)
    {
        // The cast assumes the event source is a JCheckBox.
        final boolean selected = ((JCheckBox)e.getSource()).isSelected();
        this.panel.initialGuessPanel.setMode(selected);
    }
}
