package com.velsavia.preset;

import com.velsavia.util.InvalidComponentStateException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Listens for Save Preset menu item being selected.
 */
class SavePresetListener implements ActionListener
{
	final PresetMenu menu;

	SavePresetListener(final PresetMenu menu)
	{
		this.menu = menu;
	}

    public void actionPerformed(final ActionEvent event)
    {
		try
		{
			// The host builds the preset from its current settings, and savePreset then asks for a
			// title. On failure nothing is saved.
			menu.savePreset(menu.host.createPreset());
		}
		catch (final InvalidComponentStateException e)
		{
			// the host could not create a preset from its current settings
			JOptionPane.showMessageDialog(this.menu.host.getJFrame(),
				"Error saving preset: " + e.getMessage() + ".",
				"Error saving preset",
				JOptionPane.ERROR_MESSAGE);
		}
    } // actionPerformed()

} // class SavePresetListener
