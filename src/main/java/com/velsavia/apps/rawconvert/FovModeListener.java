package com.velsavia.apps.rawconvert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables the field-of-view fields or the pixel-size fields of a RawConverterFrame, as its mode
 * buttons select.
 */
class FovModeListener implements ActionListener
{
	private final RawConverterFrame frame;

	FovModeListener(final RawConverterFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		final boolean fovMode = this.frame.fovModeButton.isSelected();
		this.frame.horizFovField.setEnabled(fovMode);
		this.frame.vertFovField.setEnabled(fovMode);
		this.frame.horizPixelSizeField.setEnabled(!fovMode);
		this.frame.vertPixelSizeField.setEnabled(!fovMode);
	}
}
