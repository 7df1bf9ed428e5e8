/*
 * Applies the chosen preset to the menu's host when its menu item fires, then reports on the
 * host's status line if the host can show messages.
 */
package com.velsavia.preset;

import com.velsavia.util.MessageShower;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for a Preset menu item being selected.
 */
class PresetSelectListener implements ActionListener
{
	private final Preset preset;
	final PresetMenu menu;

	PresetSelectListener(final PresetMenu menu, final Preset preset)
	{
		this.menu = menu;
		this.preset = preset;
	}

    public void actionPerformed(final ActionEvent event)
    {
		this.menu.host.applyPreset(this.preset);
		// A description, when set, replaces the default "set up preset <title>" status text; hosts
		// that are not a MessageShower get no status at all.
		final String description = this.preset.getDescription();
		if (menu.host instanceof MessageShower)
		{
			final MessageShower messageShower = (MessageShower) menu.host;
			if (description == null)
				messageShower.showStatus("set up preset " + this.preset.getTitle());
			else
				messageShower.showStatus(description);
		}
	}

} // class PresetSelectListener
