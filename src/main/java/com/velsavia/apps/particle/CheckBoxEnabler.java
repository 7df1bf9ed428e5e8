package com.velsavia.apps.particle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Keeps two check boxes that share one text field exclusive: selecting one clears the other, and
 * the field is enabled while either is selected.
 */
class CheckBoxEnabler implements ActionListener
{
	private final JCheckBox first;
	private final JCheckBox second;
	private final JTextField field;

	CheckBoxEnabler(final JCheckBox first, final JCheckBox second, final JTextField field)
	{
		this.first = first;
		this.second = second;
		this.field = field;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		if (event.getSource() == this.first && this.first.isSelected())
			this.second.setSelected(false);
		else if (event.getSource() == this.second && this.second.isSelected())
			this.first.setSelected(false);
		this.field.setEnabled(this.first.isSelected() || this.second.isSelected());
	}
}
