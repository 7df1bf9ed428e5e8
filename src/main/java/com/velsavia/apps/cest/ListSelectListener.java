/*
 * Keeps FrequencyOffsetPanel's list and range sub-panels in step with its list radio button: on
 * each action from the button it is attached to, it shows the list panel when listRadio is
 * selected and the range panel otherwise.
 */
package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A class to handle showing the list vs. range/number panels
 */
class ListSelectListener implements ActionListener
{
	final FrequencyOffsetPanel owner;
	final JPanel listPanel;
	final JPanel rangePanel;

	ListSelectListener(final FrequencyOffsetPanel owner,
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

} // ListSelectListener
