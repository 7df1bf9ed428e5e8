package com.velsavia.apps.qfat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables the fat spectrum file selector of a QFatFrame while the default spectrum is not used.
 */
class DefaultSpectrumListener implements ActionListener
{
	private final QFatFrame frame;

	DefaultSpectrumListener(final QFatFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		this.frame.spectrumFileSelector.setEnabled(!this.frame.defaultSpectrumCheckBox.isSelected());
	}
}
