package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Replot the response based on the options in the GUI.
 */
class ReplotActionListener
	implements ActionListener
{
	final CestAnalysisFrame owner;

	ReplotActionListener(final CestAnalysisFrame owner)
	{
		this.owner = owner;
	}

	/**
	 * Replot the response of the current selection.
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// Replotting passes silent as true, so errors reach only the status bar and no alert
		// dialog is shown.
		this.owner.updateRoamingResponse(true);
	}
}
