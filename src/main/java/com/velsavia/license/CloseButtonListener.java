package com.velsavia.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener class for reacting to the OK button in the license notice.
 */
class CloseButtonListener implements ActionListener
{
	private final LicenseNoticeFrame frame;

	CloseButtonListener(final LicenseNoticeFrame frame)
	{
		this.frame = frame;
	} // constructor

	@Override
	public void actionPerformed(final ActionEvent actionEvent)
	{
		this.frame.setVisible(false);
		this.frame.dispose();
	}
} // class CloseButtonListener
