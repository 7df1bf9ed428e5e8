package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for changes to the "get timing from image" check box of a TimingPanel, and enables the
 * interval controls only when the timing is set by hand.
 */
class ToggleListener implements ActionListener
{
	final TimingPanel owner;

	ToggleListener(final TimingPanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final boolean manual = !this.owner.getTimingCheckBox.isSelected();
		this.owner.rrIntervalButton.setEnabled(manual);
		this.owner.frameIntervalButton.setEnabled(manual);
		this.owner.rrIntervalField.setEnabled(manual && this.owner.rrIntervalButton.isSelected());
		this.owner.frameIntervalField.setEnabled(manual && this.owner.frameIntervalButton.isSelected());
	}
}
