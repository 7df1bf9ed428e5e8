/*
 * Enables the connect dialog's server name field or its address picker, whichever matches the
 * selected address-mode radio button, and disables the other.
 */
package com.velsavia.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the address mode buttons.
 *
 */
class AddressModeListener implements ActionListener
{
	final ServerConnectDialog dialog;

	AddressModeListener(ServerConnectDialog dialog)
	{
		this.dialog = dialog;
	}

	/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		// Only two radio buttons share the group, so any state other than by-name means
		// by-address.
		if (dialog.byNameButton.isSelected())
		{
			dialog.serverField.setEnabled(true);
			dialog.addressPicker.setEnabled(false);
		}
		else
		{
			dialog.serverField.setEnabled(false);
			dialog.addressPicker.setEnabled(true);
		}
	} // actionPerformed()
}
