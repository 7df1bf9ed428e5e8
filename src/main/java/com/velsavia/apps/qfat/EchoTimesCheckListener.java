package com.velsavia.apps.qfat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables the components of a QFatFrame that enter the echo times by hand, while the frame is not set to
 * read them from the image.
 */
class EchoTimesCheckListener implements ActionListener
{
	private final QFatFrame frame;

	EchoTimesCheckListener(final QFatFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		final boolean byHand = !this.frame.echoTimesFromImageCheckBox.isSelected();
		this.frame.echoTimesLabel.setEnabled(byHand);
		this.frame.echoTimesField.setEnabled(byHand);
	}
}
