package com.velsavia.util.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for a click on a button of the {@link PreferencesDialog}, and sets the settings of the selected tab to their defaults.
 */
class SetDefaultsListener implements ActionListener
{
	/** The dialog. */
	final PreferencesDialog dialog;

	SetDefaultsListener(final PreferencesDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.dialog.setDefaults();
	}
} // class SetDefaultsListener
