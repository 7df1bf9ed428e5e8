package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Called by the StorageServer service to edit the port number.
 */
final class EditPortAction
	implements ActionListener
{
	/** Reference to the owner StorageServerFrame. */
	final StorageServerFrame owner;

	/** Constructor. */
	EditPortAction(final StorageServerFrame owner)
	{
		this.owner = owner;
	}

	@Override
	/** Prompt user for a new port number for the storage server to listen on. */
	public void actionPerformed(final ActionEvent e)
	{
		final String newPortNumberString = JOptionPane.showInputDialog(this.owner,
																	   "Enter a new Port number:");
		// A null result means the dialog was cancelled.
		if (newPortNumberString != null)
		{
			int newPortNumber;
			try
			{
				newPortNumber = Integer.parseInt(newPortNumberString);
				// Zero is accepted; negative values and values above 65535 are rejected.
				if (newPortNumber >= 0 && newPortNumber <= 65535)
				{
					this.owner.port = newPortNumber;
					this.owner.portLabel.setText(Integer.toString(this.owner.port));
					// The owner's port is set before the restart. The preference is stored after
					// the restart.
					this.owner.restartIfRunning();
					StorageServer.setPort(this.owner.port);
					this.owner.showStatus("port number set to " + this.owner.port);
				}
				else
					this.owner.showError(Integer.toString(newPortNumber) + " is an invalid port number - should be between 0 and 65535");
			}
			catch (NumberFormatException ex)
			{
				this.owner.showError("\"" + newPortNumberString + "\" is an invalid port number - should be an integer");
			}
		}
		else
			this.owner.showStatus("cancelled");

	} // actionPerformed()

} // EditPortAction
