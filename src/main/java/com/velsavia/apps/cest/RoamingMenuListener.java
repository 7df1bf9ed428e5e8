package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listen to menu events from the "View" menu.
 */
final class RoamingMenuListener implements ActionListener
{
	final CestAnalysisFrame owner;

	RoamingMenuListener(final CestAnalysisFrame owner)
	{
		this.owner = owner;
	}

	/**
	 * Responds to selection from the View menu.
	 *
	 * @param e the ActionEvent to be processed.
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final String command = e.getActionCommand();
		// Case labels must equal the action commands set on the View menu items in
		// CestAnalysisFrame. Any other command is only reported on standard error.
		switch (command)
		{
			case "Roaming response" -> this.owner.showRoamingDialog();
			default -> System.err.println(command + " is not implemented");
		}
	}

}
