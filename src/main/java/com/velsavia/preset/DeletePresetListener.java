package com.velsavia.preset;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the button to delete a preset being pressed.
 */
class DeletePresetListener implements ActionListener
{
	private final PresetManagerDialog dialog;
	private final Preset preset;
	final PresetRow row;

	DeletePresetListener(final PresetRow row, final PresetManagerDialog dialog, final Preset preset)
	{
		this.row = row;
		this.dialog = dialog;
		this.preset = preset;
	}

    public void actionPerformed(final ActionEvent event)
    {
		// Removal is by Preset.equals, which ignores titles, so the first preset in the dialog
		// with the same settings is removed.
		this.dialog.removePreset(this.preset);
    } // actionPerformed()

} // class DeletePresetListener
