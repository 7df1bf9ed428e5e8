package com.velsavia.apps.picture;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables the field-of-view fields or the pixel-size fields of a PictureConverterFrame, as its
 * size-mode buttons select.
 */
class SizeModeListener implements ActionListener
{
	private final PictureConverterFrame frame;

	SizeModeListener(final PictureConverterFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		final boolean fovMode = this.frame.fovRadioButton.isSelected();
		this.frame.horizFovField.setEnabled(fovMode);
		this.frame.vertFovField.setEnabled(fovMode);
		this.frame.pixelWidthField.setEnabled(!fovMode);
		this.frame.pixelHeightField.setEnabled(!fovMode);
	}
}
