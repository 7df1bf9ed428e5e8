package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the choice between the R-R interval and the time between frames in a TimingPanel,
 * and enables the text field of the selected mode only.
 */
class RadioListener implements ActionListener
{
	final TimingPanel owner;

	RadioListener(final TimingPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.owner.rrIntervalField.setEnabled(this.owner.rrIntervalButton.isSelected());
		this.owner.frameIntervalField.setEnabled(this.owner.frameIntervalButton.isSelected());
	}
}
