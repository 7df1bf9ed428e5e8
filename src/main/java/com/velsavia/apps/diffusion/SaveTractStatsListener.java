package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for a save check box of the {@link TractOutputPanel}: the output options are shown only
 * while something is to be saved.
 */
class SaveTractStatsListener implements ActionListener
{
	final TractOutputPanel panel;

	SaveTractStatsListener(final TractOutputPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.panel.updateVisibility();
	}

} // class SaveTractStatsListener
