package com.velsavia.preset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for Manage Presets menu item being selected.
 */
class ManagePresetsListener implements ActionListener
{
	final PresetMenu menu;

	ManagePresetsListener(final PresetMenu menu)
	{
		this.menu = menu;
	}

	public void actionPerformed(final ActionEvent event)
	{
		// Returns once the modal dialog closes and the result is saved or the failure reported.
		this.menu.managePresets();
	} // actionPerformed()

} // class ManagePresetsListener
