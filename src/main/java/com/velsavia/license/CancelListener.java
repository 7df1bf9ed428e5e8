package com.velsavia.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The ActionListener for the "Cancel" button press.
 *
 */
class CancelListener implements ActionListener
{

	final ServerConnectDialog dialog;

	/**
	 * Constructor.
	 */
	CancelListener(ServerConnectDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		// indicate that the dialog was cancelled
		dialog.confirmed = true;

		// hide the dialog
		dialog.setVisible(false);
	} // actionPerformed()

} // class CancelListener
