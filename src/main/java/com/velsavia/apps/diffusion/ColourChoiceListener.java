package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the colouring choice of the {@link TractColourPanel}: only the control of the
 * selected colouring (the flat colour, or the FA colour mapping) is enabled.
 */
class ColourChoiceListener implements ActionListener
{
	final TractColourPanel panel;

	ColourChoiceListener(final TractColourPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		final boolean uniform = this.panel.uniformButton.isSelected();
		this.panel.colourButton.setEnabled(uniform);
		this.panel.colourMappingCombo.setEnabled(!uniform);
		this.panel.colourLabel.setEnabled(!uniform);
	}

} // class ColourChoiceListener
