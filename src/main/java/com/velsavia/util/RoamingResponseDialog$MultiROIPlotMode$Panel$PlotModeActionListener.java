/*
 * Handles a click on one of the plot-mode radio buttons: it saves the panel's selected mode as the
 * user's preferred mode, then passes the same event on to each listener registered on the owning
 * panel.
 */
package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RoamingResponseDialog$MultiROIPlotMode$Panel$PlotModeActionListener implements ActionListener
{
	private final RoamingResponseDialog.MultiROIPlotMode.Panel panel;

	// the panel whose registered listeners are notified
	final RoamingResponseDialog.MultiROIPlotMode.Panel owner;

	RoamingResponseDialog$MultiROIPlotMode$Panel$PlotModeActionListener(RoamingResponseDialog.MultiROIPlotMode.Panel owner,
																		RoamingResponseDialog.MultiROIPlotMode.Panel panel)
	{
		this.owner = owner;
		this.panel = panel;
	} // PlotModeActionListener() constructor

	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Saving comes before forwarding, so any listener that reads the stored preference already
		// sees the new choice.
		RoamingResponseDialog.MultiROIPlotMode.savePreferredMode(this.panel.getMultiROIPlotMode());
		for (ActionListener l : owner.registeredListeners)
			l.actionPerformed(event);
	} // actionPerformed()

} // class PlotModeActionListener
