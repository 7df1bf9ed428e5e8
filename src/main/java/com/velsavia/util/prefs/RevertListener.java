package com.velsavia.util.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for a click on a button of the {@link PreferencesDialog}, and reverts the selected tab to the saved settings.
 */
class RevertListener implements ActionListener
{
	/** The dialog. */
	final PreferencesDialog dialog;

	RevertListener(final PreferencesDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.dialog.revert();
	}
} // class RevertListener
