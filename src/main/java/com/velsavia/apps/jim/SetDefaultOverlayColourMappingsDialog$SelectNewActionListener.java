package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ColourScaleSelectionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

class SetDefaultOverlayColourMappingsDialog$SelectNewActionListener implements ActionListener
{
	private final SetDefaultOverlayColourMappingsDialog dialog;
	private final SetDefaultOverlayColourMappingsDialog$ColourMappingSelectionPanel panel;

	SetDefaultOverlayColourMappingsDialog$SelectNewActionListener(final SetDefaultOverlayColourMappingsDialog dialog, final SetDefaultOverlayColourMappingsDialog$ColourMappingSelectionPanel panel)
	{
		this.dialog = dialog;
		this.panel = panel;
	} // constructor

	/**
	 * Let the user choose a new Colour Mapping for the overlay, and store it as a preference.
	 *
	 * @param event the event causing the action.
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		try
		{
			// The current mapping is offered as the starting choice. Cancelling throws
			// CancelledException and leaves both the panel and the preferences unchanged.
			final ColourMapping mapping = ColourScaleSelectionDialog.showDialog(dialog, this.panel.getMapping());

			this.panel.setMapping(mapping);
			final Preferences prefsNode =  Preferences.userRoot().node("/com/velsavia/apps/jim");
			// A null choice removes the key, so loadMapping returns null and the overlay falls
			// back to its native colour scale.
			if (mapping != null)
				prefsNode.put("overlayColourMapping" + Integer.toString(this.panel.index), mapping.toString());
			else
				prefsNode.remove("overlayColourMapping" + Integer.toString(this.panel.index));
		}
		catch (final CancelledException e)
		{
			// do nothing
		}
	} // actionPerformed()

} // class SelectNewActionListener
