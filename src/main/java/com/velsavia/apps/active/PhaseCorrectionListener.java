package com.velsavia.apps.active;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for changes to the stationary tissue phase correction check box of a FlowRatePanel.
 */
class PhaseCorrectionListener implements ActionListener
{
	final FlowRatePanel owner;

	PhaseCorrectionListener(final FlowRatePanel owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.owner.updateRoiControls();
	}
}
