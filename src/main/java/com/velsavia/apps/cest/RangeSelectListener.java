/*
 * Does the same visibility update as ListSelectListener but is attached to the range button; it
 * reads listRadio rather than its own button, which works because both buttons share a ButtonGroup
 * and exactly one is selected.
 */
package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A class to handle showing the range vs. list panels
 */
class RangeSelectListener implements ActionListener
{
	final FrequencyOffsetPanel owner;
	final JPanel listPanel;
	final JPanel rangePanel;

	RangeSelectListener(final FrequencyOffsetPanel owner,
						final JPanel listPanel,
						final JPanel rangePanel)
	{
		this.owner = owner;
		this.listPanel = listPanel;
		this.rangePanel = rangePanel;

	} // Constructor

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.listPanel.setVisible(this.owner.listRadio.isSelected());
		this.rangePanel.setVisible(!this.owner.listRadio.isSelected());
	} // actionPerformed

} // RangeSelectListener
