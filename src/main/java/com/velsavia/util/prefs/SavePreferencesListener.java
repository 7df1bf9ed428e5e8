package com.velsavia.util.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * Listens for a click on a button of the {@link PreferencesDialog}, and saves the settings of the selected tab.
 */
class SavePreferencesListener implements ActionListener
{
	/** The dialog. */
	final PreferencesDialog dialog;

	SavePreferencesListener(final PreferencesDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.dialog.savePreferences(Preferences.userRoot());
	}
} // class SavePreferencesListener
