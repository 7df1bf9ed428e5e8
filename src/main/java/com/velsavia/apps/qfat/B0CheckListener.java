package com.velsavia.apps.qfat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Enables the components of a QFatFrame that enter the B<sub>0</sub> field strength by hand, while the frame is not set to
 * read them from the image.
 */
class B0CheckListener implements ActionListener
{
	private final QFatFrame frame;

	B0CheckListener(final QFatFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent event)
	{
		final boolean byHand = !this.frame.b0FromImageCheckBox.isSelected();
		this.frame.b0Label.setEnabled(byHand);
		this.frame.b0Field.setEnabled(byHand);
		this.frame.teslaLabel.setEnabled(byHand);
	}
}
